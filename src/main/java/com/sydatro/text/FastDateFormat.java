/*
 * Holds one configured SimpleDateFormat as a template and clones it for every format and parse, so
 * concurrent callers never share the mutable state a SimpleDateFormat keeps while working. Each
 * factory call builds a new instance; the style-based factories first ask DateFormat for a locale
 * pattern and then go through the same constructor.
 */
package com.sydatro.text;

import com.sydatro.util.Immutable;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>A thread-safe, immutable date formatter with SimpleDateFormat patterns. Each call works
 * on its own copy of a SimpleDateFormat that is never changed after construction.
 * Instances are equal when pattern, time zone and locale are equal.
 * </p>
 */
public class FastDateFormat extends Format implements Immutable {
	////////////////////////////////////////////////////////////////////////// CONSTRUCTION

	public static FastDateFormat getInstance(String pattern, TimeZone timezone) {
		return getInstance(pattern, timezone, Locale.getDefault());
	}

	public static FastDateFormat getInstance(String pattern, TimeZone timezone, Locale locale) {
		return new FastDateFormat(pattern, timezone, locale);
	}

	public static FastDateFormat getDateInstance(int style, TimeZone timezone, Locale locale) {
		// Relies on DateFormat's factories returning a SimpleDateFormat; any other DateFormat
		// makes toPattern throw ClassCastException.
		return getInstance(toPattern(DateFormat.getDateInstance(style, locale)), timezone, locale);
	}

	public static FastDateFormat getTimeInstance(int style, TimeZone timezone, Locale locale) {
		return getInstance(toPattern(DateFormat.getTimeInstance(style, locale)), timezone, locale);
	}

	public static FastDateFormat getDateTimeInstance(int dateStyle, int timeStyle, TimeZone timezone, Locale locale) {
		return getInstance(toPattern(DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale)), timezone, locale);
	}

	private static String toPattern(DateFormat format) {
		return ((SimpleDateFormat) format).toPattern();
	}

	private FastDateFormat(String pattern, TimeZone timezone, Locale locale) {
		this.pattern = pattern;
		this.timezone = timezone;
		this.locale = locale;
		this.format = new SimpleDateFormat(pattern, locale);
		// The time zone is fixed here and carried into every clone.
		this.format.setTimeZone(timezone);
	}

	////////////////////////////////////////////////////////////////////////// FORMATTING

	public String format(long millis) {
		// Boxed to a Long, which SimpleDateFormat formats as milliseconds since the epoch.
		return format(Long.valueOf(millis));
	}

	/**
	 * Formats a Date or a Number of milliseconds.
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A clone per call costs an allocation but leaves the template unchanged for other
		// threads.
		return ((Format) format.clone()).format(obj, toAppendTo, pos);
	}

	public Object parseObject(String source, ParsePosition pos) {
		// When parsing fails this returns null and records the error index in pos, as
		// Format.parseObject does.
		return ((Format) format.clone()).parseObject(source, pos);
	}

	public String getPattern() {
		return pattern;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof FastDateFormat)) {
			return false;
		}
		FastDateFormat other = (FastDateFormat) obj;
		return pattern.equals(other.pattern) && timezone.equals(other.timezone) && locale.equals(other.locale);
	}

	public int hashCode() {
		// Works out to p + 13 * t + 169 * l over the three hash codes, so equal pattern, zone and
		// locale give equal hashes, matching equals.
		return pattern.hashCode() + 13 * (timezone.hashCode() + 13 * locale.hashCode());
	}

	////////////////////////////////////////////////////////////////////////// INTERNALS

	private final String pattern;
	private final TimeZone timezone;
	private final Locale locale;
	/** Never used directly, only cloned, so it is never changed after construction. */
	private final SimpleDateFormat format;
}
