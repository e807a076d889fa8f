package com.sydatro.text;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Extension of GregorianCalendar whose configuration setters (time zone,
 * leniency, week settings and Gregorian change date) throw
 * UnsupportedOperationException when they would change the calendar's
 * settings.  This allows us to keep a per-thread cache of Calendar
 * objects to use for our convenience methods without concerning
 * ourselves with others changing how those objects are configured.
 */
public class NonReentrantCalendar extends GregorianCalendar {

    /**
     * One cache map per thread, keyed by zone and locale, so a cached calendar is handed out only
     * to callers on the thread that created it. It must not be passed to another thread.
     */
    private static final TL threadLocalData = new TL();
    private static final TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");

    public static Calendar getInstance() {
        return Calendar.getInstance();
    }

    public static Calendar getInstance(TimeZone zone) {
        return Calendar.getInstance(zone);
    }

    public static Calendar getInstance(Locale locale) {
        return Calendar.getInstance(locale);
    }

    public static Calendar getInstance(TimeZone zone, Locale locale) {
        return Calendar.getInstance(zone, locale);
    }

    /**
     * Fixed UTC zone and US locale, so results do not depend on the host's default zone or locale.
     */
    public static Calendar getCanonicalInstanceForLocalUseOnly() {
        return getInstanceForLocalUseOnly(TZ_UTC, Locale.US);
    }

    public static Calendar getInstanceForLocalUseOnly() {
        return getInstanceForLocalUseOnly(TimeZone.getDefault(), Locale.getDefault());
    }

    public static Calendar getInstanceForLocalUseOnly(TimeZone zone) {
        return getInstanceForLocalUseOnly(zone, Locale.getDefault());
    }

    public static Calendar getInstanceForLocalUseOnly(Locale locale) {
        return getInstanceForLocalUseOnly(TimeZone.getDefault(), locale);
    }

    /**
     * Every later caller on this thread with an equal key gets the same object, and any of them
     * may change its time and fields. Read results before calling code that may fetch the same
     * calendar. Zones with different IDs but the same rules share one entry.
     */
    public static Calendar getInstanceForLocalUseOnly(TimeZone zone, Locale locale) {
        CacheKey key = new CacheKey(zone, locale);
        Map<CacheKey, Calendar> calMap = threadLocalData.get();
        Calendar retval = calMap.get(key);
        if (retval == null) {
            retval = new NonReentrantCalendar(zone, locale);
            calMap.put(key, retval);
        }
        return retval;
    }

    //------------------------------------------------------------
    // impl of NonReentrantCalendar
    //------------------------------------------------------------

    NonReentrantCalendar(TimeZone zone, Locale locale) {
        super(zone, locale);
    }

    /**
     * Always throws, even when the argument equals the current change date.
     */
    public void setGregorianChange(Date gregorianChange) {
        throw new UnsupportedOperationException();
    }

    /**
     * Accepts any zone whose rules match the current one, which is the same test CacheKey equality
     * uses. The zone is not replaced, so getTimeZone() keeps returning the original object.
     */
    public void setTimeZone(TimeZone zone) {
        if (!(zone.hasSameRules(getTimeZone())))
            throw new UnsupportedOperationException();
    }

    /**
     * Only accepts the current leniency; any other value throws
     * UnsupportedOperationException.
     * @param lenient If true, out-of-range fields will be normalized.
     */
    public void setLenient(boolean lenient) {
        if (lenient != isLenient()) throw new UnsupportedOperationException();
    }

    /**
     * Only accepts the current first day of the week; any other value
     * throws UnsupportedOperationException.
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        if (firstDayOfWeek != getFirstDayOfWeek()) throw new UnsupportedOperationException();
    }

    /**
     * Only accepts the current minimum number of days in the first
     * week; any other value throws UnsupportedOperationException.
     */
    public void setMinimalDaysInFirstWeek(int minimalDays) {
        if (minimalDays != getMinimalDaysInFirstWeek()) throw new UnsupportedOperationException();
    }

    //------------------------------------------------------------
    // Static types
    //------------------------------------------------------------

    static private class CacheKey {
        private final TimeZone _timeZone;
        private final Locale _locale;

        CacheKey(TimeZone timeZone, Locale locale) {
            _timeZone = timeZone;
            _locale = locale;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if ((obj == null) || (getClass() != obj.getClass()))
                return false;
            CacheKey that = (CacheKey)obj;
            if (!_locale.equals(that._locale))
                return false;
            // Compares zones by rules, not by ID, so a lookup with a differently named zone of
            // identical rules finds the existing calendar.
            if (!_timeZone.hasSameRules(that._timeZone))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 31 * _timeZone.hashCode() + _locale.hashCode();
        }
    }

    static private class TL extends ThreadLocal<Map<CacheKey, Calendar>> {
        @Override
        protected Map<CacheKey, Calendar> initialValue() {
            // Creates each thread's map on its first get(). A map is only ever touched by its own
            // thread, so it needs no locking.
            return new HashMap<CacheKey, Calendar>();
        }
    }

}
