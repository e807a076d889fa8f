/*
 * Checks FastMessageFormat output for time arguments given as a Date and as a Long. It also checks
 * the pattern toPattern reports and FastDateFormat equality and hashCode by pattern, zone and
 * locale.
 */
package com.sydatro.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class FastDateFormatTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	@Test
	public void messageFormatsDateArguments() {
		// the order summary's form: a time pattern given a Date, and a Long of milliseconds
		FastMessageFormat fmt = new FastMessageFormat(
			"created {0,time,yyyy-MM-dd HH:mm:ss zzz} good-til {1,time,HH:mm:ss}", UTC, Locale.US);
		// 86400000 ms is one day after the epoch, so 1970-01-02 00:00:00 UTC; 3723000 ms is 3723
		// s, which is 1 h 2 min 3 s, printed 01:02:03.
		assertEquals("created 1970-01-02 00:00:00 UTC good-til 01:02:03",
			fmt.format(new Object[] { new Date(86400000L), Long.valueOf(3723000L) }));
	}

	@Test
	public void equalByPatternZoneAndLocale() {
		// toPattern finds the keywords by comparing with fresh instances
		assertEquals("{0,date,short} at {1,time,short} {2,date,HH:mm}",
			new FastMessageFormat("{0,date,short} at {1,time,short} {2,time,HH:mm}", UTC, Locale.US).toPattern());

		FastDateFormat f = FastDateFormat.getInstance("HH:mm", UTC, Locale.US);
		// Instances made with the same pattern, zone and locale are equal and hash alike; a
		// different pattern alone makes them unequal.
		assertEquals(FastDateFormat.getInstance("HH:mm", UTC, Locale.US), f);
		assertEquals(FastDateFormat.getInstance("HH:mm", UTC, Locale.US).hashCode(), f.hashCode());
		assertFalse(f.equals(FastDateFormat.getInstance("HH:mm:ss", UTC, Locale.US)));
	}
}
