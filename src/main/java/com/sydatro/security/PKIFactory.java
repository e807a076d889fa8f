/*
 * Holds the one process-wide PKIFactory, which reports PKI tokens and notifies listeners of token
 * events. The instance is either set explicitly or created on the first getFactoryInstance call
 * from a class named by a property. If that fails, it falls back on a do-nothing StubFactory, so
 * callers never get null. All static accessors synchronize on the class, and setFactoryInstance
 * must run before the first getFactoryInstance for its choice to take effect.
 */
package com.sydatro.security;

import com.sydatro.client.ThreadModel;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ReflectedSingletonHolder;

public abstract class PKIFactory
{
	public static synchronized void setFactoryInstance(PKIFactory factoryToUse)
	{
		// Replacing an installed factory with a different one only logs a warning and keeps the
		// old one; passing the same instance again is accepted, and passing null when none is
		// installed installs a StubFactory.
		if (factoryInstance != null && factoryInstance != factoryToUse)
			log.warn("setFactoryInstance: an instance of " + factoryInstance.getClass().getName() +
			         " is already installed");
		else
		{
			factoryInstance = factoryToUse != null ? factoryToUse : new StubFactory();
			log.debug("setFactoryInstance: using a " + factoryInstance.getClass().getName());
		}
	}

	public static synchronized PKIFactory getFactoryInstance()
	{
		if (factoryInstance == null)
		{
			// The holder is given FACTORY_PROPERTY_KEY and the default class name; a null result
			// is treated as failure and logged along with holder.getFailure().
			ReflectedSingletonHolder<PKIFactory> holder = new ReflectedSingletonHolder<PKIFactory>(
				FACTORY_PROPERTY_KEY, FACTORY_PROPERTY_DEFAULT, PKIFactory.class);
			factoryInstance = holder.getInstance();
			if (factoryInstance == null)
			{
				log.debug("getFactoryInstance: failed, falling back on StubFactory", holder.getFailure());
				factoryInstance = new StubFactory();
			}			
			log.debug("getFactoryInstance: created a new " + factoryInstance.getClass().getName());
		}
		
		return factoryInstance;
	}
	
	public static synchronized void setListenerThreadModel(ThreadModel threadModel)
	{
		// Only stored here for getListenerThreadModel to return; it stays null until set.
		listenerThreadModel = threadModel;
	}
	
	public static synchronized ThreadModel getListenerThreadModel()
	{
		return listenerThreadModel;
	}
	
	public abstract void addListener(PKIToken.Listener listener, boolean includeExistingState, boolean inThreadCallbacks);
	public abstract void removeListener(PKIToken.Listener listener);

	public abstract Object getConfigDialog();
    public abstract Object getConfigPane();

    public abstract boolean isConfigured();
    public abstract boolean isReady();

	public abstract PKIToken[] getTokens();

	/**
	 * Gives empty or negative answers everywhere: no tokens, never configured or ready, no config
	 * UI, and listeners are ignored.
	 */
	private static class StubFactory		//	to avoid the null semantic trap
	extends PKIFactory
	{
		StubFactory() {}

		public void addListener(PKIToken.Listener listener, boolean includeExistingState, boolean inThreadCallbacks) {}
		public void removeListener(PKIToken.Listener listener) {}
        public Object getConfigDialog() { return null; }
        public Object getConfigPane() { return null; }
		public boolean isConfigured() { return false; }
        public boolean isReady() { return false; }
		public PKIToken[] getTokens() { return new PKIToken[0]; }
	}
	
	public static final String FACTORY_PROPERTY_KEY = "PKIFactory.impl";
	public static final String FACTORY_PROPERTY_DEFAULT = "com.sydatro.security.pkcs11.IAIKFactory";
	        
	private static PKIFactory factoryInstance;
	private static ThreadModel listenerThreadModel;
	
	private final static LoggingContext log = LoggingContext.Factory.create(PKIFactory.class);
}
