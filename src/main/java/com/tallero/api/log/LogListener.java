package com.tallero.api.log;

/**
 * msg is a LogMessage without the throwable, which arrives separately as e.
 */
public interface LogListener {

	/**
	 * Levels arrive as Severity.intValue(). The default threshold of 2 equals INFO.
	 */
	public static final int TRACE = 0;
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int NOTICE = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;
	public static final int CRIT = 6;
	public static final int ALERT = 7;
	public static final int FATAL = 8;

	/**
	 * @param epochMillis milliseconds since the epoch
	 * @param level one of the severity constants above
	 */
	void onLogMessage (long epochMillis, int level, String name, Object msg, Throwable e);
}
