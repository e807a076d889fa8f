package com.sydatro.log;

/**
 * An API implemented by all Logging contexts.
 * A Logging context is used to log messages with different severities.
 */
public interface LoggingContext
{
	/**
	 * Logging severity level for verbose messages -- those which should only be generated for dire debugging purposes.
	 */
    public static final int TRACE_INT		= 0;
    
	/**
	 * Logging severity level for debugging messages -- those which should only be generated for development purposes.
	 */
    public static final int DEBUG_INT		= 1;
    
	/**
	 * Logging severity level for informational messages -- those which record normal operation.
	 */
    public static final int INFO_INT		= 2;
    
    /**
     * Logging severity level between INFO and WARN, for unusual but normal conditions.
     */
    public static final int NOTICE_INT		= 3;

    /**
	 * Logging severity level for warning messages -- those which are generated when an unexpected situation has been handled and processing should continue. 
	 */
    public static final int WARN_INT		= NOTICE_INT+1;
    
	/**
	 * Logging severity level for error messages -- those which are generated when an unexpected situation could not be handled.  
	 */
    public static final int ERROR_INT		= WARN_INT+1;
    
	/**
	 * Logging severity level for critical messages, more severe than ERROR. 
	 */
    public static final int CRIT_INT		= ERROR_INT+1;
    
	/**
	 * Logging severity level for alert messages, more severe than CRIT. 
	 */
    public static final int ALERT_INT		= CRIT_INT+1;
    
	/**
	 * Logging severity level for fatal messages, the most severe level. 
	 */
    public static final int FATAL_INT		= ALERT_INT+1;

	/**
	 * the Severity of TRACE messages
	 * @see #TRACE_INT
	 */
    public static final Severity TRACE	= new Severity("TRACE", TRACE_INT);

	/**
	 * the Severity of DEBUG messages 
	 * @see #DEBUG_INT
	 */
   public static final Severity DEBUG	= new Severity("DEBUG", DEBUG_INT);

	/**
	 * the Severity of INFO messages
	 * @see #INFO_INT
	 */
    public static final Severity INFO	= new Severity("INFO", INFO_INT);

	/**
	 * the Severity of NOTICE messages
	 * @see #NOTICE_INT
	 */
    public static final Severity NOTICE	= new Severity("NOTICE", NOTICE_INT);

	/**
	 * the Severity of WARNING messages
	 * @see #WARN_INT
	 */
    public static final Severity WARN	= new Severity("WARN", WARN_INT);

	/**
	 * the Severity of ERROR messages
	 * @see #ERROR_INT
	 */
    public static final Severity ERROR	= new Severity("ERROR", ERROR_INT);

	/**
	 * the Severity of CRIT messages
	 * @see #CRIT_INT
	 */
    public static final Severity CRIT	= new Severity("CRIT", CRIT_INT);

	/**
	 * the Severity of ALERT messages
	 * @see #ALERT_INT
	 */
    public static final Severity ALERT	= new Severity("ALERT", ALERT_INT);

	/**
	 * the Severity of FATAL messages
	 * @see #FATAL_INT
	 */
    public static final Severity FATAL	= new Severity("FATAL", FATAL_INT);
	
	/**
	 * Value for the LayoutHint property that specifies that logged messages are prefixed with the method name they were logged from
	 */
	public static final Object LAYOUT_HINT_METHOD_IN_MESSAGE 	= "method";

	/**
	 * Value for the LayoutHint property that specifies that logged messages are NOT prefixed with the method name they were logged from
	 */
	public static final Object LAYOUT_HINT_NO_METHOD_IN_MESSAGE = "noMethod";

	/**
	 * Value for the LayoutHint property that specifies that logged messages are formatted as given, without decoration.
	 */
	public static final Object LAYOUT_HINT_UNDECORATED = "undecorated";

	
	/**
	 * All Objects that can be passed to a LoggingContext should implement this interface so that they return a meaningfull name the LoggingContext will attach to their logging messages.
	 */
	public interface Identity
	{
		/**
		 * @return the valid printable String that accurately represents who is conducting the logging; should not be null or ""
		 */
		public abstract String getLoggingIdentityString();
	}
	
	
	
	
	
	/**
	 * An implementation of this class is supplied to the LoggingContext static class 
	 * factory in order to create LoggingContext instances attached to the underlying
	 * logging implementation of the developers choice.
	 */
	public abstract class Factory
	{

		/**
		* Make sure we are initialized now.  Static Factory methods might be called in
		* a class's static block, and we need our state before we call Factory.getInstance().
		*/
		static
		{
			// Runs once, when Factory is first initialized, so a factory is installed before any
			// static create() call, even one made from another class's static block.
			FactoryManager.initialize();
		}
		
		/**
		 * The name of the system property that is expected to hold the class name of the 
		 * LoggingContext.Factory to be used.
		 */
		public static final String FACTORY_PROPERTY_KEY = "logging.context.factory";

		/**
		 * The name of the property that is expected to hold the logging configuration file.
		 */
		public static final String CONFIG_FILE_PROPERTY_KEY = "logging.context.config";
	
	    /**
	     * Where we keep track of the last time we warned about CPD.
	     */
	    private static long lastCPDMessage = 0L;
	
		/**
		 * Implementations of this method should create and initialize and return the 
		 * LoggingContext linked to the implementation of underlying 
		 * logging mechanism.
		 *   
		 * @param loggingContextName		the name of the logging context; this is usually the name of the "recording" class.
		 * @param loggingIdentity  			the Object that can be turned into a String that identifies, at runtime, the exact instance being 
		 * 									"logged by".
		 * @return	the context implementation that uses the
		 * 			underlying logging mechanism.
		 */
		public abstract LoggingContext factoryCreate(String loggingContextName, Object loggingIdentity);

	
		/**
		 * If a factory's constructor calls create() while initialize() is running, it gets null
		 * here, because factoryInstance is assigned only after construction finishes.
		 */
		public static Factory getInstance()
		{
			return FactoryManager.factoryInstance;
		}

        /**
         * Returns true if critical path debugging is enabled through the system property.
         * A notice is logged at most once a day while it is enabled.
         *
         * @return true if we're logging CPD messages
         */
public static boolean isCriticalPathDebugEnabled()
{
    // Boolean.parseBoolean treats an unset property as false and accepts "true" in any case. The
    // property is read again on every call, so it can be changed at runtime.
    if(Boolean.parseBoolean(System.getProperty(FactoryManager.CRITICAL_PATH_DEBUG_KEY)))
    {
    	long now = System.currentTimeMillis();

        // 86400000 ms is 24 hours. lastCPDMessage starts at 0, so the first enabled call always
        // logs the notice.
        if(now - lastCPDMessage > 86400000L)
    	{
    		// Logged at NOTICE through a context named after Factory, so a minimum severity above
    		// NOTICE hides it, although the timestamp is still updated.
    		create(LoggingContext.Factory.class).notice("isCriticalPathDebugEnabled() = true; " +
    			"please restart with " + FactoryManager.CRITICAL_PATH_DEBUG_KEY + "=false for best performance");
    
    		lastCPDMessage = now;
    	}
    	
    	return true;
    }

    return false;
}

		/**
		 * A convenience wrapper around LoggingContext.Factory.getInstance().factoryCreate(...)
		 * @param name  the name of the LoggingContext -- usually the class itself
		 */
		public static LoggingContext create(String name)
		{
			return create(name, null);
		}
		
		/**
		 * A convenience wrapper around LoggingContext.Factory.getInstance().factoryCreate(...)
		 * @param loggingContextName the name of the LoggingContext
		 * @param loggingIdentity  		the Object that can be turned into a String that identifies, at runtime, the exact instance being 
		 * 								"logged by".
		 */
		public static LoggingContext create(String loggingContextName, Object loggingIdentity)
		{
			// Every create overload ends here, so they all use the single factory installed by
			// FactoryManager.
			return getInstance().factoryCreate(loggingContextName, loggingIdentity);
		}
		
		/**
		 * Obtains a LoggingContext named after the given class, without a LoggingIdentity.
		 * 
		 * @param loggingContextClass	the class whose name is used for the LoggingContext
		 * @return				the LoggingContext instance to use for this class
		 */
		public static LoggingContext create(Class<?> loggingContextClass)
           {
			return create(loggingContextClass, null);
		}

		/**
		 * A convenience wrapper around create(String, Object); nested class names
		 * use '.' instead of '$'.
		 */
		public static LoggingContext create(Class<?> loggingContextClass, Object loggingIdentity)
		{
			// Nested classes are named with '.', e.g. "com.sydatro.Outer$Inner" becomes
			// "com.sydatro.Outer.Inner". A null class throws NullPointerException.
			return create(loggingContextClass.getName().replace('$', '.'), loggingIdentity);
		}
	}











	/**
	 * Wraps an integer log severity value with a name.
	 * Severities are equal when their values are equal.
	 * The higher the integer value of the Severity, the more severe the reported log message.
	 */
	public class Severity implements Comparable<Severity>
	{
		  /**
		   * Get the existing {@link Severity} by the first letter (case-insensitive) of the given name.
		   *
		   * @param severityName the log level string
		   * @return the {@link Severity} instance specified by the given <code>severityName</code>,
		   * or INFO (with a warning printed) if it cannot be parsed
		   */
		  public static Severity get(String severityName)
		  {
		   return get(severityName, LoggingContext.INFO);
		  }
		  
		  /**
		   * Get the existing {@link Severity} by the first letter (case-insensitive) of the given name.
		   *
		   * @param severityName the log level string
		   * @param defaultSeverity the {@link Severity} to return if the given String is not parsable 
		   * @return the exact {@link Severity} instance specified by the given <code>severityName</code>
		   * If the specified <code>severityName</code> cannot be parsed, then it will also print the warning
		   * (unless <code>defaultSeverity</code> is null) and return the given <code>defaultSeverity</code>
		   */
		  public static Severity get(String severityName, Severity defaultSeverity)
		  {
		   // Only the first character matters. "warning", "W" and "whatever" all give WARN. A null
		   // or empty name maps to ' ' and takes the default branch.
		   char first = (severityName != null && severityName.length() != 0)? Character.toLowerCase(severityName.charAt(0)) : ' ';
		   switch(first)
		   {
		     // "0" gives TRACE, matching TRACE_INT = 0. No other digit is recognised, so "1" falls
		     // to the default rather than DEBUG.
		     case '0': //[FALL THRU]
		     case 't': return TRACE;
		     case 'd': return DEBUG;
		     case 'i': return INFO;
		     case 'n': return NOTICE;
		     case 'w': return WARN;
		     case 'e': return ERROR;
		     case 'c': return CRIT;
		     case 'a': return ALERT;
		     case 'f': return FATAL;
		     default: 
		     {
		    	 // With a null default nothing is printed and null is returned, so callers passing
		    	 // null must handle a null result.
		    	 if(defaultSeverity != null)
		    		 System.err.println("Unable to parse severity '" + severityName + "', using default " + defaultSeverity.getName());
		    	 return defaultSeverity;
		     }
		   }
		  }
		  
		  private final String	name;
		  private final int	  	value;
		  int messageCount;
		  
		  /**
		   * Protected, so only subclasses can add levels. Equality uses the value alone, so a
		   * Severity built with value 4 equals WARN whatever its name.
		   */
		  protected Severity(String name, int value)
		  {
		   this.name = name;
		   this.value = value;
		  }
		  
		  public String getName() {return name;}
		  public int intValue() {return value;}
		  public Escalator escalateTo(Severity newSeverity)
		  {
				return Escalator.create(this, newSeverity);
		  }
		  
		  @Override public boolean equals(Object other)
		  {
		   // A null or non-Severity argument makes the cast or call throw, and the catch turns
		   // that into false.
		   try {return ((Severity)other).intValue() == value;}
		   catch(Exception e) {return false;}
		  }
		  
		  @Override
		  public int hashCode()
		  {
		    // Hashes by value alone, to stay consistent with equals.
		    return value;
		  }
		  
		  public int compareTo(Severity other)
		  {
		   // The shown levels run from 0 to 8, so the difference always fits in an int. Values far
		   // enough apart to overflow would give the wrong sign.
		   return value - other.intValue();
		  }
		  
		  @Override public String toString() {return name;}

	}







	public abstract String getName();

	public abstract Object getLoggingIdentity();
	public void setLoggingIdentity(Object loggingIdentity);
	public abstract Object getLayoutHint();
	public abstract void setLayoutHint(Object hint);
	
	/**
	 * StdoutLoggingContext enables a severity when it compares at or above its minimum severity.
	 */
	public abstract boolean isEnabled(Severity severity);
	public abstract boolean isTraceEnabled();
	public abstract boolean isDebugEnabled();
	public abstract boolean isInfoEnabled();

	public abstract void log(Severity severity, Object message);
	public abstract void log(Severity severity, Object message, Throwable t);
	public abstract void logWithIdentity(Severity severity, String loggedIdentity, Object message);
	public abstract void logWithIdentity(Severity severity, String loggedIdentity, Object message, Throwable t);
	

	public abstract void trace(Object message);
	public abstract void trace(Object message, Throwable t);

	public abstract void debug(Object message);
	public abstract void debug(Object message, Throwable t);

	public abstract void info(Object message);
	public abstract void info(Object message, Throwable t);

	public abstract void notice(Object message);
	public abstract void notice(Object message, Throwable t);

	public abstract void warn(Object message);
	public abstract void warn(Object message, Throwable t);

	public abstract void error(Object message);
	public abstract void error(Object message, Throwable t);

	public abstract void crit(Object message);
	public abstract void crit(Object message, Throwable t);

	public abstract void alert(Object message);
	public abstract void alert(Object message, Throwable t);

	public abstract void fatal(Object message);
	public abstract void fatal(Object message, Throwable t);


	//
	// The following methods log the arguments of the current method call
	//
	public abstract void debugCall(String methodName);
	public abstract void debugCall(String methodName, Object arg1);
	public abstract void debugCall(String methodName, Object arg1, Object arg2);
	public abstract void debugCall(String methodName, Object arg1, Object arg2, Object arg3);
	public abstract void debugCall(String methodName, Object arg1, Object arg2, Object arg3, Object arg4);
	public abstract void debugCall(String methodName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5);
	public abstract void debugCall(String methodName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6);
	public abstract void debugCall(String methodName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7);
	public abstract void debugCall(String methodName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8);
	public abstract void debugCall(String methodName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9);
	public abstract void debugCall(Object[] args);






	/**
	 * Owns the single installed Factory. It is package-private, so it is reached only through
	 * Factory and setDefaultFactoryClassName.
	 */
	static class FactoryManager
	{
		/**
		 *  The name of the system property that is expected to hold the class name of the
		 *  LoggingContext.Factory to be used.
		 */
		public static final String FACTORY_PROPERTY_KEY = "logging.context.factory";

		/**
		* The name of the property that is expected to hold the logging configuration file.
		*/
		public static final String CONFIG_FILE_PROPERTY_KEY = "logging.context.config";

		/**
		 * Read by isCriticalPathDebugEnabled; any value other than "true", ignoring case, leaves
		 * it disabled.
		 */
		public static final String CRITICAL_PATH_DEBUG_KEY = "logging.critical.path.debug";

		// The default factory class name
		private static String defaultFactoryClassName = "com.sydatro.log.StdoutFactory";

		// Records where logging was first initialized; null until then
		private static Throwable initialized = null;

		// The singleton instance
		static Factory factoryInstance = null;

		/*
		 * All accesses of this class should be through static methods synchronized on
		 * the FactoryManager class.
		 * 
		 * Note that the static block in Factory calls initialize() in order to
		 * guarantee that exactly one Factory instance is ever installed.
		 */
		private FactoryManager()
		{
		} // Singleton

		/**
		 * Initializes the logging subsystem if it has not already been initialized.
		 * Called by the static block in Factory. This method is synchronized on FactoryManager.class.
		 */
		static synchronized void initialize()
		{
			// The Throwable is set before the factory is built. A re-entrant call from the
			// factory's own construction returns early here, and the stack trace later shows where
			// initialization first happened.
			if (FactoryManager.initialized != null)
			{
				// Already initialized
				return;
			}
			else
			{
				// Logging has not been initialized yet. Mark it as initialized and do it now.
				FactoryManager.initialized = new Throwable("This is where the logging subsystem was originally initialized");
			}

			// If we are here, we're initializing logging right now (only one thread should
			// be here).
			Factory factoryInstance = null;

			// Because of the finally, whatever was built is always installed. If constructing
			// StdoutFactory itself throws, factoryInstance stays null and the error leaves
			// Factory's static initializer.
			try
			{
				// Initialize from properties.
				try
				{
					// A missing class, a class that is not a Factory, a missing no-arg constructor
					// or a throwing constructor is printed and replaced by StdoutFactory.
					factoryInstance = FactoryManager.newInstance();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}

				if (factoryInstance == null)
				{
					// Create our own Factory. It won't hold any configuration, but at least it
					// won't blow stuff up.
					factoryInstance = new StdoutFactory();
				}
			}
			finally
			{
				// Set it as the factory instance.
				FactoryManager.setFactoryInstance(factoryInstance);
			}
		}


		private static Factory newInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException
		{
			String factoryClassName = getDefaultFactoryClassName();

			Class factoryClass;

			try
			{
				factoryClass = Class.forName(factoryClassName);
			}
			catch (ClassNotFoundException ex)
			{
				// Distinguish between Foo.Bar and Foo$Bar.
				int lastDot = factoryClassName.lastIndexOf('.');

				// A name with no dot cannot refer to a nested class, so no '$' form is tried.
				if (lastDot < 0) // no dot anywhere -- rethrow the original
					// exception
					throw ex;

				// Only the last dot is replaced: "a.B.C" becomes "a.B$C". A class nested two
				// levels, "a.B.C.D", is tried only as "a.B.C$D".
				String altFactoryClassName = factoryClassName.substring(0, lastDot) + '$' + factoryClassName.substring(lastDot + 1);

				try
				{
					factoryClass = Class.forName(altFactoryClassName); // try with
					// $
				}
				catch (ClassNotFoundException ex2)
				{
					// Rethrowing the first exception keeps the error naming the class as it was
					// configured.
					throw ex; // report just the ORIGINAL issue
				}
			}

			// Checked before instantiation, so a class that is not a Factory is never constructed.
			if (! Factory.class.isAssignableFrom(factoryClass))
				throw new IllegalArgumentException(Factory.FACTORY_PROPERTY_KEY + "='" + factoryClass.getName() + "' class is not a " + Factory.class.getName());

			// Class.newInstance needs an accessible no-arg constructor and passes on any exception
			// that constructor throws.
			return (Factory) factoryClass.newInstance();
		}


		private static void setFactoryInstance(Factory newInstance)
		{
			FactoryManager.factoryInstance = newInstance;
		}


		private static synchronized String getDefaultFactoryClassName()
		{
			try
			{
				// Reads FactoryManager's copy of the key, while newInstance's error message names
				// Factory's copy; the two strings must stay identical. A set property always wins
				// over defaultFactoryClassName.
				return System.getProperty(FACTORY_PROPERTY_KEY, defaultFactoryClassName);
			}
			catch (SecurityException e)
			{
				return defaultFactoryClassName;
			}
		}

		/**
		 * Only takes effect if called before the Factory class is initialized. FactoryManager can
		 * be used without triggering that, but any create() call triggers it.
		 */
		public static synchronized void setDefaultFactoryClassName(String defaultFactory)
		{
			if (FactoryManager.initialized != null)
			{
				// See if an useful system property has been specified. If it has, never mind
				// the rest of this -- we're fine.
				try
				{
					// The property would override the default anyway, so the new value is dropped
					// without being stored.
					if (System.getProperty(FACTORY_PROPERTY_KEY) != null)
					{
						System.out.println("Warning: a call to setDefaultFactoryClassName occurred after logging was already initialized, but it is " + "o.k. this time since " + FACTORY_PROPERTY_KEY + " was set");
						return;
					}
				}
				catch (SecurityException e)
				{
					// If checking for the system property is prohibited, we don't care; just
					// hope we're not in trouble.
				}

				// defaultFactory must not be null, or this throws NullPointerException. Setting
				// the value already in use passes through silently.
				if (! defaultFactory.equals(getDefaultFactoryClassName()))
				{
					// The logging subsystem has already been initialized. This call cannot
					// succeed now; print an appropriate warning and continue.
					new IllegalStateException("The default LoggingContext.Factory could not be installed", FactoryManager.initialized).printStackTrace();
					// The cause is the Throwable recorded at first initialization, so the printed
					// trace shows both call sites.
					return;
				}
			}

			// Otherwise, either logging has not yet been initialized, or
			// the user attempted to set it to the current value.
			FactoryManager.defaultFactoryClassName = defaultFactory;
		}

	}
}
