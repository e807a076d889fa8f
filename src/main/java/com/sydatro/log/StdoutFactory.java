/*
 * Creates StdoutLoggingContext instances and offers runtime configuration that writes straight
 * into that class's static fields, so each change applies to every such context, including ones
 * already created. setMinimumSeverity notifies registered listeners, but setPrintStream does not.
 * Listeners are kept per factory in a copy-on-write list, so a listener may add or remove
 * listeners during notification; that change only takes effect from the next notification.
 */
package com.sydatro.log;

import java.io.PrintStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates StdoutLoggingContext instances, which write all logging output to stdout
 * or to the configured PrintStream.
 */
public class StdoutFactory extends LoggingContext.Factory implements RuntimeLoggingConfig
{
	/* (non-Javadoc)
	 * @see com.sydatro.log.LoggingContext.Factory#factoryCreate(java.lang.String, java.lang.Object)
	 */
	public LoggingContext factoryCreate(String name, Object loggingIdentity)
	{
		return new StdoutLoggingContext(name, loggingIdentity);
	}

	public StdoutFactory()
	{
		super();
	}

	public boolean isMinimumSeverityMutable()
	{
		return true;
	}

	public void setMinimumSeverity(LoggingContext.Severity newMinimumSeverity)
	{
		StdoutLoggingContext.minimumSeverity = newMinimumSeverity;
		fireConfigChanged();
	}
				
	public LoggingContext.Severity getMinimumSeverity()
	{
		return StdoutLoggingContext.minimumSeverity;
	}
	
	public boolean isPrintStreamMutable()
	{
		return true;
	}

	public void setPrintStream(PrintStream newPrintStream)
	{
		// Passing null sends output back to System.out, because logWithIdentity falls back to it
		// when this field is null.
		StdoutLoggingContext.out = newPrintStream;
	}
	
	public PrintStream getPrintStream()
	{
		return StdoutLoggingContext.out;
	}

	public void addConfigListener(Listener configListener)
	{
		_listeners.add(configListener);
	}

	public void removeConfigListener(Listener configListener)
	{
		_listeners.remove(configListener);
	}

	protected void fireConfigChanged()
	{
		for(Listener listener : _listeners)
		{
			listener.configChanged();
		}
	}
	private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
}
