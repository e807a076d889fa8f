package com.sydatro.log;

import com.sydatro.internal.Time;
import com.sydatro.util.ProcessUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A <code>LogMessage</code> encapsulates the information to be logged in a single event.
 */

public class LogMessage {

	/**
	 * Not final: setLoggingDomain replaces it after the expanded property value is set at class
	 * load.
	 */
	static String loggingDomain = ProcessUtil.expandPattern(getProperty("logging.domain", ""));
	
	static final boolean useColors = getProperty("logging.color", "false").equalsIgnoreCase("true");

	static final boolean useLongForm = getProperty("logging.long", "false").equalsIgnoreCase("true");
	
	// ANSI Terminal escape sequences (VT100 Graphics Mode).
	// This is a sample of possible codes, but the ones actually used are defined later
	static final String NORMAL =        "00";
	static final String BOLD =          "01";
	static final String UNDERSCORE =    "04";
	static final String REVERSE =       "07";
	static final String FG_BLACK =      "30";	
	static final String FG_RED =        "31";	
	static final String FG_GREEN =      "32";	
	static final String FG_YELLOW =     "33";	
	static final String FG_BLUE =       "34";	
	static final String FG_MAGENTA =    "35";	
	static final String FG_CYAN =       "36";	
	static final String FG_WHITE =      "37";	
	static final String BG_BLACK =      "40";									
	static final String BG_RED =        "41";
	static final String BG_GREEN =      "42";	
	static final String BG_YELLOW =     "43";	
	static final String BG_BLUE =       "44";	
	static final String BG_MAGENTA =    "45";	
	static final String BG_CYAN =       "46";	
	static final String BG_WHITE =      "47";
	
	/**
	 * Under a security manager that denies the read, the default is used instead of failing class
	 * initialization.
	 */
	private static String getProperty(String aName, String aDefault) {
		try {
			return System.getProperty(aName, aDefault);
		} catch (SecurityException e) {
			return aDefault;
		}
	}
	
	static String ansiCode(String aCode) {
		return "\033[" + aCode + 'm';
	}

	static String ansiCode(String aCode, String aCode2) {
		return "\033[" + aCode + ';' + aCode2 + 'm';
	}

	static String ansiCode(String aCode, String aCode2, String aCode3) {
		return "\033[" + aCode + ';' + aCode2 + ';' + aCode3 + 'm';
	}

	static final String NORMAL_ESCAPE = ansiCode(NORMAL);
	
	static final String DOMAIN_ESCAPE = ansiCode(BOLD);
	static final String ID_ESCAPE = ansiCode(BOLD, FG_BLUE);
	static final String METHOD_ESCAPE = ansiCode(BOLD);
	
	/**
	 * Indexed by Severity.intValue(), so there must be an entry for every severity value.
	 */
	static final String[] SEVERITY_ESCAPES = {
		ansiCode(NORMAL), ansiCode(FG_GREEN), ansiCode(BOLD, FG_GREEN), ansiCode(BOLD, FG_CYAN),
		ansiCode(BOLD, FG_MAGENTA), ansiCode(FG_RED), ansiCode(FG_RED), ansiCode(BOLD, FG_RED),
		ansiCode(BOLD, FG_RED)
		};
	
	/**
	 * Same as SEVERITY_ESCAPES except index 4, which is not bold for stack traces.
	 */
	static final String[] EXCEPTION_ESCAPES = {
		ansiCode(NORMAL), ansiCode(FG_GREEN), ansiCode(BOLD, FG_GREEN), ansiCode(BOLD, FG_CYAN),
		ansiCode(FG_MAGENTA), ansiCode(FG_RED), ansiCode(FG_RED), ansiCode(BOLD, FG_RED),
		ansiCode(BOLD, FG_RED)
		};
	
		
	/** Severity of the logging event. */
	private final LoggingContext.Severity _severity;
	
	private final String _loggerName;
	
	private final long _timeMicros;
	
	/** Identity as a String for use in the logged message */
	private final String _identity;
	
	private final String _message;
	
	private final Throwable _exception;
	
	private final Object _layoutHint;
		
	public LogMessage(LoggingContext.Severity aSeverity, String aLoggerName, String anIdentity, String aMessage, Throwable anException, Object aLayoutHint) {
		_severity = aSeverity;
		_loggerName = aLoggerName;
		// The timestamp is taken when the message is built, not when it is rendered.
		_timeMicros = Time.ABSOLUTE.currentMicroseconds();
		_identity = anIdentity;
		_message = aMessage;
		_exception = anException;
		_layoutHint = aLayoutHint;
	}
	
	public LoggingContext.Severity getSeverity() {
		return _severity;
	}

	/**
	 * A log file message typically starts with the name of the file in which the logger was
	 * used. By default, the name is trimmed by removing the package prefix from the class name.
	 * For example, "com.mycompany.MyApp" is trimmed to "MyApp".
	 */
	public String getLoggerName() {
		// Drops the leading all-lowercase dotted segments. The scan stops at any character outside
		// a-z, so "com.v2.Foo" becomes "v2.Foo".
		if (useLongForm) return _loggerName;
		int lastDot = 0;
		int len = _loggerName.length();
		for (int i = 0; i < len; i++) {
			char c = _loggerName.charAt(i);
			if (c == '.') {
				lastDot = i+1;
			} else if (c < 'a' || c > 'z') {
				break;
			}
		}
		return _loggerName.substring(lastDot);
	}
	
	/**
	 * The time at which the logging event occurred, in microseconds.
	 * @return time in microseconds.
	 */
	public long getTimeMicros() {
		return _timeMicros;
	}

	/** Returns the identity as a String for use in the logged message. */
	public String getIdentity() {
		return _identity;
	}

	/**
	 * Returns the message to be logged.
	 */
	public String getMessage() {
		return _message;
	}

	/**
	 * Returns any <code>Exception</code> that accompanied the logging 
	 * event, as a <code>Throwable</code>.
	 */
	public Throwable getException() {
		return _exception;
	}
	
	public Object getLayoutHint() {
		return _layoutHint;
	}

	/**
	 * Creates a <code>String</code> representation of the message.
	 */
	@Override
	public final String toString() {
		return toString(useColors);
	}
	
	/**
	 * Create a String rendering, specifying whether to use colors.
	 * @param aUseColors Ignoring environmental defaults, specify whether to use
	 * ANSI escapes to encode colors
	 * @return Rendered String
	 */
	public String toString(boolean aUseColors) {
		// Undecorated output is the bare message, with no domain, severity or exception.
		if (LoggingContext.LAYOUT_HINT_UNDECORATED.equals(_layoutHint)) {
			return (_message == null ? "null" : _message);
		}
		StringBuilder sb = new StringBuilder();
		
		if (loggingDomain.length() != 0) {
			if (aUseColors) {
				sb.append(DOMAIN_ESCAPE).append(loggingDomain).append(NORMAL_ESCAPE);
			} else {
				sb.append(loggingDomain);
			}
			sb.append(' ');
		}
		
		if (aUseColors) {
			sb.append(SEVERITY_ESCAPES[_severity.intValue()]).append(_severity).append(NORMAL_ESCAPE);
		} else {
			sb.append(_severity);
		}
		// Pads the severity name to 5 characters; longer names get no padding.
		for (int l = 5 - _severity.getName().length(); l > 0; l--) sb.append(' ');

		if (LoggingContext.LAYOUT_HINT_NO_METHOD_IN_MESSAGE.equals(_layoutHint)) {
			sb.append(" [").append(getLoggerName()).append(']');
		} else {
			sb.append(' ').append(getLoggerName());
		}
		
		if (_identity != null && _identity.length() > 0) {
			sb.append('[');
			if (aUseColors) sb.append(ID_ESCAPE);
			sb.append(_identity);
			if (aUseColors) sb.append(NORMAL_ESCAPE);
			sb.append(']');
		}

		if (_message != null) {
			int x = _message.length();
			while (x > 0 && Character.isWhitespace(_message.charAt(x-1))) x--;
			
			if (_exception != null && x > 0 && _message.charAt(x-1) == ':') {
				// Drop a trailing colon, since ":\n\t" is appended before the exception.
				// This convention allows the exception to be printed nicely in the event of a nested throw.
				x--;
			}
			
			if (LoggingContext.LAYOUT_HINT_NO_METHOD_IN_MESSAGE.equals(_layoutHint)) {
				sb.append(' ').append(_message.substring(0, x));
			} else {
				if (aUseColors) {
					// The leading run of identifier characters, '<', '>' and '-' is taken to be
					// the method name and highlighted. For "open failed", that run is "open".
					int i = 0;
					while (i < _message.length()) {
						char c = _message.charAt(i);
						if (! (Character.isJavaIdentifierPart(c)
								|| c == '<' || c == '>' || c == '-'))
							break;
						i++;
					}
					sb.append('.').append(METHOD_ESCAPE).append(_message.substring(0, i)).append(NORMAL_ESCAPE)
					        .append(_message.substring(i, x));
				} else {
					sb.append('.').append(_message.substring(0, x));
				}
			}
			if (_exception != null) sb.append(":\n\t");
		}

		if (_exception != null) {
			if (aUseColors) {
				sb.append(EXCEPTION_ESCAPES[_severity.intValue()]);
			}
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			_exception.printStackTrace(writer);
			writer.flush();
			// Drops the final character printStackTrace writes, the newline ending its last line,
			// so the output ends without a line break.
			stringWriter.getBuffer().setLength(stringWriter.getBuffer().length() - 1);
			sb.append(stringWriter.getBuffer());
			if (aUseColors) {
				sb.append(NORMAL_ESCAPE);
			}
		}

		return sb.toString();
	}

	public static String getLoggingDomain() {
		return loggingDomain;
	}

	public static void setLoggingDomain(String aLoggingDomain) {
		loggingDomain = aLoggingDomain;
	}

}
