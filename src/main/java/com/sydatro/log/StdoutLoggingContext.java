package com.sydatro.log;

import java.io.PrintStream;

/**
 * An implementation of {@link LoggingContext} that simply writes all messages to stdout,
 * or to the configured PrintStream if one is set.
 */

public class StdoutLoggingContext extends AbstractLoggingContext
{
	/**
	 * Lets "com.sydatro.log.StdoutLoggingContext.Factory" be configured as the factory class;
	 * newInstance resolves it through the '$' fallback.
	 */
	public static class Factory extends StdoutFactory
	{
	}

	/** the name of this Context */
	private String _name;
	
	/** the PrintStream to write all log messages to; stdout when null */
	static PrintStream out = null;
	
	/** the Severity below which all messages will not be logged */
	static LoggingContext.Severity minimumSeverity = LoggingContext.INFO;
	
	static
	{
		try//attempt to read the initial minimum severity from the system properties
		{
		 // Parsed by first letter. An unparsable value gives INFO, with a warning printed to
		 // stderr.
		 String systemSeverity = System.getProperty("logging.minimum.severity");
		 if(systemSeverity != null)
		   minimumSeverity = LoggingContext.Severity.get(systemSeverity);
		}
		catch(SecurityException e) {}
	}
	
	public StdoutLoggingContext(String name, Object loggingIdentity)
	{
		super(loggingIdentity);
		_name = name;
	}

	/** Returns the initialized logging context's name */
	public String getName()
	{
		return _name;
	}

	/**
	 * @param severity the severity of any requested log message
	 * @return if the given severity is enabled (ie: logging at that status should be done)
	 */
	public boolean isEnabled(LoggingContext.Severity severity)
	{
		// With the default minimum INFO (2), DEBUG (1) compares -1 and is dropped, while WARN (4)
		// compares 2 and is logged.
		return severity.compareTo(minimumSeverity) >=0;
	}
	
	@Override
	public void logWithIdentity(LoggingContext.Severity severity, String loggedIdentity, Object message, Throwable throwable)
	{
		if(!isEnabled(severity))
			return;
			
		// A null identity falls back to the context's own identity string.
		if(loggedIdentity == null)
		  loggedIdentity = getLoggingIdentityString();
		
		// String.valueOf turns a null message into "null" instead of throwing.
		LogMessage logMessage = new LogMessage(severity, getName(), loggedIdentity, String.valueOf(message), throwable, getLayoutHint());

		if(out == null) System.out.println(logMessage);
		else			out.println(logMessage);
	}
}
