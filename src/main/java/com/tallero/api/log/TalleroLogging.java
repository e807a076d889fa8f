/*
 * Points the logging framework at ApiLogFactory and lets callers change where messages go and the
 * lowest severity kept. Both settings live in static fields of ApiLoggingContext and take effect
 * for every context.
 */
package com.tallero.api.log;

import com.sydatro.log.LoggingContext;

public class TalleroLogging {
	static { initialize(); }

	public static void initialize() {
		try {
			// Any Throwable here is printed and swallowed, so a failure cannot stop the class from
			// initializing.
			LoggingContext.FactoryManager.setDefaultFactoryClassName(
				ApiLogFactory.class.getName());
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private TalleroLogging () {}

	public static void setLogListener(LogListener target) {
		// The listener is set first, so the notice logged below already goes to the new
		// destination.
		ApiLoggingContext.target = target;
		LoggingContext ec = LoggingContext.Factory.create(TalleroLogging.class);
		ec.setLayoutHint(LoggingContext.LAYOUT_HINT_NO_METHOD_IN_MESSAGE);
		ec.info("new log message destination");
	}

	/**
	 * Get the log message minimum severity threshold.
	 *
	 * @see #setMinimumSeverity
	 * @see com.sydatro.log.LoggingContext.Severity
	 */
	public static int getMinimumSeverity() {
		return ApiLoggingContext.minimumSeverityInt;
	}

	public static void setMinimumSeverity (int levelint) {
		// No range check is made: the value is compared with each message's severity intValue, so
		// a value above FATAL drops every message.
		ApiLoggingContext.minimumSeverityInt = levelint;
	}


}
