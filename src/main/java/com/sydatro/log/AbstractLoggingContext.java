/*
 * Base logger that holds a replaceable identity object and layout hint and routes every severity
 * shortcut into one abstract logWithIdentity. The convenience methods pass a null identity string;
 * subclasses supply getName, isEnabled and the actual output. The debugCall overloads check
 * isDebugEnabled first and only then build a text of the form name(arg, arg), which is logged at
 * DEBUG level.
 */
package com.sydatro.log;

public abstract class AbstractLoggingContext implements LoggingContext {
	
	/**
	 * May be any object, or null; it is turned into text only through getLoggingIdentityString.
	 */
	private Object _loggingIdentity;
	
	private Object _layoutHint;
	
	protected AbstractLoggingContext(Object aLoggingIdentity) {
		// Without an explicit hint, LAYOUT_HINT_METHOD_IN_MESSAGE is used.
		this(aLoggingIdentity, LoggingContext.LAYOUT_HINT_METHOD_IN_MESSAGE);
	}

	protected AbstractLoggingContext(Object aLoggingIdentity, Object aLayoutHint) {
		_loggingIdentity = aLoggingIdentity;
		_layoutHint = aLayoutHint;
	}
	
	public abstract String getName();
	
	public Object getLoggingIdentity() {
		return _loggingIdentity;
	}

	public void setLoggingIdentity(Object aNewLoggingIdentity) {
		_loggingIdentity = aNewLoggingIdentity;
	}

	public Object getLayoutHint() {
		return _layoutHint;
	}

	public void setLayoutHint(Object aNewLayoutHint) {
		_layoutHint = aNewLayoutHint;
	}

	public abstract boolean isEnabled(Severity aSeverity);
	
	/**
	 * These checks delegate to isEnabled, so a subclass only has to implement that one method.
	 */
	public boolean isTraceEnabled() {
		return isEnabled(TRACE);
	}
	public boolean isDebugEnabled() {
		return isEnabled(DEBUG);
	}
	public boolean isInfoEnabled() {
		return isEnabled(INFO);
	}
	
	/**
	 * Null gives an empty string, an Identity supplies its own text, and anything else uses
	 * toString. Any Exception thrown while doing this yields "#err", so a broken identity object
	 * cannot make a log call fail; Errors are not caught.
	 */
	protected String getLoggingIdentityString() {
		try {
			if (_loggingIdentity == null) return "";
			if (_loggingIdentity instanceof Identity) {
				return ((Identity)_loggingIdentity).getLoggingIdentityString();
			}
			return _loggingIdentity.toString();
		} catch (Exception e) {
			// Anything could happen here.
			return "#err";
		}
	}

	public final void log(Severity aSeverity, Object aMessage) {
		// The identity and throwable are passed as null; how a null identity is shown is up to the
		// subclass.
		logWithIdentity(aSeverity, null, aMessage, null);
	}

	public final void log(Severity aSeverity, Object aMessage, Throwable aThrowable) {
		logWithIdentity(aSeverity, null, aMessage, aThrowable);
	}

	public final void logWithIdentity(Severity aSeverity, String aLoggingIdentity, Object aMessage) {
		logWithIdentity(aSeverity, aLoggingIdentity, aMessage, null);
	}

	/**
	 * Every other log method of this class ends up here.
	 */
	public abstract void logWithIdentity(Severity theSeverity, String loggingIdentity, Object message, Throwable throwable);

	public final void trace(Object aMessage) {
		logWithIdentity(TRACE, null, aMessage, null);
	}

	public final void trace(Object aMessage, Throwable aThrowable) {
		logWithIdentity(TRACE, null, aMessage, aThrowable);
	}

	public final void debug(Object aMessage) {
		logWithIdentity(DEBUG, null, aMessage, null);
	}

	public final void debug(Object aMessage, Throwable aThrowable) {
		logWithIdentity(DEBUG, null, aMessage, aThrowable);
	}

	public final void info(Object aMessage) {
		logWithIdentity(INFO, null, aMessage, null);
	}

	public final void info(Object aMessage, Throwable aThrowable) {
		logWithIdentity(INFO, null, aMessage, aThrowable);
	}

	public final void notice(Object aMessage) {
		logWithIdentity(NOTICE, null, aMessage, null);
	}

	public final void notice(Object aMessage, Throwable aThrowable) {
		logWithIdentity(NOTICE, null, aMessage, aThrowable);
	}

	public final void warn(Object aMessage) {
		logWithIdentity(WARN, null, aMessage, null);
	}

	public final void warn(Object aMessage, Throwable aThrowable) {
		logWithIdentity(WARN, null, aMessage, aThrowable);
	}

	public final void error(Object aMessage) {
		logWithIdentity(ERROR, null, aMessage, null);
	}

	public final void error(Object aMessage, Throwable aThrowable) {
		logWithIdentity(ERROR, null, aMessage, aThrowable);
	}

	public final void crit(Object aMessage) {
		logWithIdentity(CRIT, null, aMessage, null);
	}

	public final void crit(Object aMessage, Throwable aThrowable) {
		logWithIdentity(CRIT, null, aMessage, aThrowable);
	}

	public final void alert(Object aMessage) {
		logWithIdentity(ALERT, null, aMessage, null);
	}

	public final void alert(Object aMessage, Throwable aThrowable) {
		logWithIdentity(ALERT, null, aMessage, aThrowable);
	}

	public final void fatal(Object aMessage) {
		logWithIdentity(FATAL, null, aMessage, null);
	}

	public final void fatal(Object aMessage, Throwable aThrowable) {
		logWithIdentity(FATAL, null, aMessage, aThrowable);
	}

	public final void debugCall(String aMethod) {
		// The check comes first, so the concatenation is skipped when debug output is off.
		if (isDebugEnabled()) debug(aMethod+"()");
	}

	public final void debugCall(String aMethod, Object arg1) {
		// The guard avoids building the argument array when debug is off; the array overload
		// checks again before formatting.
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1});
	}

	public final void debugCall(String aMethod, Object arg1, Object arg2) {
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1, arg2});
	}

	public final void debugCall(String aMethod, Object arg1, Object arg2, Object arg3) {
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1, arg2, arg3});
	}

	public final void debugCall(String aMethod, Object arg1, Object arg2, Object arg3, Object arg4) {
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1, arg2, arg3, arg4});
	}

	public final void debugCall(String aMethod, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1, arg2, arg3, arg4, arg5});
	}

	public final void debugCall(String aMethod, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1, arg2, arg3, arg4, arg5, arg6});
	}

	public final void debugCall(String aMethod, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1, arg2, arg3, arg4, arg5, arg6, arg7});
	}

	public final void debugCall(String aMethod, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8});
	}

	public final void debugCall(String aMethod, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
		if (isDebugEnabled()) debugCall(new Object[] {aMethod, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9});
	}

	/**
	 * Element 0 is the method name and the rest become a comma-separated argument list, so
	 * {"open", "a", 3} logs "open(a, 3)". Null elements print as "null", and a null array logs
	 * "null".
	 */
	public final void debugCall(Object[] someArgs) {
		if (isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			if (someArgs != null) {
				for (int i = 0; i < someArgs.length; i++) {
					if (i == 1) {
						sb.append('(');
					} else if (i > 1) {
						sb.append(", ");
					}
					try {
						sb.append(someArgs[i]);
					} catch (RuntimeException e) {
						sb.append("#err ").append(e.getClass().getName());
						sb.append(": ").append(e.getMessage());
					}
					if (i == someArgs.length - 1) {
						sb.append(')');
					}
				}
			} else {
				sb.append("null");
			}
			// The builder itself is passed as the message object.
			debug(sb);
		}
	}

}
