package com.sydatro.log;

import java.io.PrintStream;

/**
 * An interface programmatically defining methods available on StdoutFactory to allow
 * at-runtime logging configrations.
 */
public interface RuntimeLoggingConfig 
{
	/**
	 * Notified after a logging configuration change.
	 */
	public static interface Listener
	{
		/** Called when a logging configuration change is made */
		public abstract void configChanged();
	}
	
	/** @return if the minimumSeverity can be mutated */
	public boolean isMinimumSeverityMutable();

	/** sets the minimum severity of log messages, ie only messages of this severity or higher are logged */
	public void setMinimumSeverity(LoggingContext.Severity newMinimumSeverity);
	
	/** @return the minimum severity of log messages, ie only messages of this severity or higher are logged */
	public LoggingContext.Severity getMinimumSeverity();

	/** @return if the PrintStream can be mutated */
	public boolean isPrintStreamMutable();

	/** sets the PrintStream log messages are written to */
	public void setPrintStream(PrintStream newPrintStream);
	
	/** @return the PrintStream log messages are written to */
	public PrintStream getPrintStream();
	
	/**
	 * Listeners are told only through configChanged. In StdoutFactory, only setMinimumSeverity
	 * notifies them.
	 */
	public void addConfigListener(Listener configListener);
	
	/**
	 * Removing a listener that was never added has no effect.
	 */
	public void removeConfigListener(Listener configListener);
}
