/*
 * Logging context that filters messages by a shared severity threshold. It writes each kept
 * message either to standard output with a UTC timestamp or to a single registered LogListener.
 * The threshold and the listener are static volatile fields, so TalleroLogging can change them for
 * every context at once. The system property logging.minimum.severity can set the starting
 * threshold.
 */
package com.tallero.api.log;

import com.sydatro.log.AbstractLoggingContext;
import com.sydatro.log.LogMessage;
import com.sydatro.log.LoggingContext;
import com.sydatro.text.FastDateFormat;

import java.util.Locale;
import java.util.TimeZone;

public class ApiLoggingContext extends AbstractLoggingContext {
	// Destination of the log messages; null means standard output.
	static volatile LogListener target = null;

	/**
	 * Messages whose severity intValue is below this threshold are dropped.
	 */
	static volatile int minimumSeverityInt = LogListener.INFO;

	/**
	 * Millisecond precision, UTC and Locale.US keep the console timestamps the same whatever the
	 * machine's default zone or locale.
	 */
	private static FastDateFormat timestampFmt =
			FastDateFormat.getInstance(
					"yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"), Locale.US);

	static {
		try {
			String propertyName = "logging.minimum.severity";
			String lvarg = System.getProperty(propertyName);
			if (lvarg != null) {
				// The property value is parsed by Severity.get; a SecurityException while reading
				// it is ignored and the INFO default stays.
				LoggingContext.Severity lv = LoggingContext.Severity.get(lvarg);
				minimumSeverityInt = lv.intValue();
			}
		} catch (SecurityException ex) {}
	}

	private String _name;

	public ApiLoggingContext (String name, Object owner) {
		super(owner);
		_name = name;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public boolean isEnabled (LoggingContext.Severity level) {
		return (level.intValue() >= minimumSeverityInt);
	}

	@Override
	public void logWithIdentity (
			LoggingContext.Severity severity, String identity, Object message, Throwable thrown)
	{
		if (!isEnabled(severity))
			return;

		if (identity == null)
			identity = getLoggingIdentityString();

		// The volatile field is read once into a local, so the null check and the call below use
		// the same listener even if another thread changes it.
		LogListener target = ApiLoggingContext.target;

		if (target == null) {
			LogMessage lm =
					new LogMessage(severity, _name, identity, String.valueOf(message), thrown,
							getLayoutHint());
			// Converts microseconds to milliseconds by integer division; for example, 5,000,123
			// becomes 5,000.
			long time = lm.getTimeMicros() / 1000;
			System.out.println(
					timestampFmt.format(time) + " " + lm);
		}
		else {
			// The throwable is left out of the message and passed to the listener as its own
			// argument.
			LogMessage lm =
					new LogMessage(severity, _name, identity, String.valueOf(message), null, getLayoutHint());
			long time = lm.getTimeMicros() / 1000;
			target.onLogMessage(
					time, severity.intValue(), _name, lm, thrown);
		}
	}

}
