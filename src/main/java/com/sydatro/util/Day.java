package com.sydatro.util;

import com.sydatro.nio.Packable;
import com.sydatro.nio.Packer;
import com.sydatro.text.NonReentrantCalendar;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * WARNING: Day expects a reasonable process time zone (e.g. US/Eastern, US/Pacific, etc.)
 * and may not function as expected in some weird time zones (e.g. 30 minute offsets from UTC).
 *
 * The public no-argument constructor exists only for Externalizable deserialization;
 * use the static factory methods to obtain Day instances.
 */
public class Day implements Immutable, Comparable<Day>, WireCompatible, Externalizable, Packable, DOMCustomRecreatable {

    private static final long serialVersionUID = SerialVersionHelper.getUID(Day.class);

    public static final TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");

    public static final TimeZone TZ_NEWYORK = TimeZone.getTimeZone("America/New_York");

    // should contain only ASCII chars to avoid trouble in ASCII-based text file formats
    public static final String YMD_SEP_CHARS = "-/."; // can be used by caller to parse a data string

    public static final String YMD_NO_SEP = "";

    /**
     * Evaluated in int arithmetic as 86,400,000, which fits; because the constant is long, every
     * product with a day count is computed in long.
     */
    protected static final long MILLIS_PER_DAY = 1000 * 24 * 60 * 60;

    public static final int MIN_YEAR = 1970;
    /**
     * Built with the private constructor rather than valueOf, because DayCache reads MIN_VALUE and
     * MAX_VALUE while initializing.
     */
    public static final Day MIN_VALUE = new Day(1970, 0, 1);

    public static final int MIN_DAY_COUNT = MIN_VALUE._dayCount; // satisfies: == MIN_TIME / MILLIS_PER_DAY
    public static final long MIN_TIME = MIN_VALUE.getTime(); // satisfies: == MIN_DAY_COUNT * MILLIS_PER_DAY

    public static final int MAX_YEAR = 2100;
    public static final Day MAX_VALUE = new Day(2100, 11, 31);

    public static final int MAX_DAY_COUNT = MAX_VALUE._dayCount; // satisfies: == MAX_VALUE.getTime() / MILLIS_PER_DAY
    public static final long MAX_TIME = (MAX_VALUE.getTime() + MILLIS_PER_DAY - 1); // last millisecond of Dec 31, 2100

    /**
     * Gets a valid Day instance.
     * @throws DayOutOfRangeException if not in expected range.
     */
    public static Day get(long time) {
        // The range is checked on the instant before dividing, e.g. 1,209,600,000,001 ms gives day
        // count 14000.
        checkTime(time);
        return valueOf((int) (time / MILLIS_PER_DAY));
    }

    /**
     * Gets a valid Day instance.
     * @throws DayOutOfRangeException if not in expected range.
     */
    public static Day valueOf(int dayCount) {
        // Cached instances are returned first, so common days share one instance; equals still
        // compares day counts, so identity must not be relied on.
        if (dayCount >= DayCache.firstDay &&
            dayCount <= DayCache.lastDay)
        {
            return DayCache.cache[dayCount - DayCache.firstDay];
        }
        // Boundary day counts return the constants before the range check.
        if (dayCount == MIN_DAY_COUNT) return MIN_VALUE; // trap input that is at the limit of expected range
        if (dayCount == MAX_DAY_COUNT) return MAX_VALUE;
        checkDayCount(dayCount); // check the generic reason this may have happened
        // An int times a long multiplies in long, so no day count overflows here.
        long time = (dayCount * MILLIS_PER_DAY);
        final Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
        cal.setTimeInMillis(time); // canonical calendar sets UTC
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int dayOfMonth = cal.get(Calendar.DATE);
        final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return new Day(time, dayCount, year, month, dayOfMonth, dayOfWeek);
    }

    /**
     * Gets a valid Day instance for the date that the given time falls on in the specified timezone.
     * @throws DayOutOfRangeException if not in expected range.
     */
    public static Day get(long time, TimeZone tz) {
        checkTime(time);
        // A time inside the range can still fall on a date outside it in the given zone: the first
        // hours of 1970 UTC are still 1969 in New York, so get(int, int, int) throws.
        Calendar ctimNYC = NonReentrantCalendar.getInstanceForLocalUseOnly(tz, Locale.US);
        ctimNYC.setTimeInMillis(time);
        return get(ctimNYC.get(Calendar.YEAR), ctimNYC.get(Calendar.MONTH), ctimNYC.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Gets a valid Day instance or throws exception trying.
     * @param year must be between MIN_YEAR..MAX_YEAR (inclusive)
     * @param month must be 0..11 as expected by Calendar
     * @param day must be 1..31 as expected by Calendar
     * @throws DayOutOfRangeException if not in expected range.
     */
    public static Day get(int year, int month, int day) {
        // These two inputs map to MIN_VALUE and MAX_VALUE before any validation, so they skip the
        // year range check.
        if (year == 0 && month == 0 && day == 1) return MIN_VALUE;
        if (year == 9999 && month == 11 && day == 31) return MAX_VALUE;
        // Month and day errors are IllegalArgumentException, but an out-of-range year is
        // DayOutOfRangeException; parseYMD relies on that split.
        if (month < 0 || month > 11) throw new IllegalArgumentException("illegal month " + month + " (expected 0..11)");
        if (day < 1 || day > 31) throw new IllegalArgumentException("illegal day " + day + " (expected 1..31)");
        if (year < MIN_YEAR || year > MAX_YEAR) {
            throw new DayOutOfRangeException("illegal year " + year + " (expected " + MIN_YEAR + ".." + MAX_YEAR + ")");
        }

        final Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
        cal.set(year, month, day, 0, 0, 0); // 0th hour, midnight UTC
        // set with hour, minute and second leaves MILLISECOND as it was on the shared calendar, so
        // it is cleared separately to land exactly on midnight.
        cal.set(Calendar.MILLISECOND, 0);
        long time = cal.getTimeInMillis();

        int dayCount = (int) (time / MILLIS_PER_DAY);
        if (dayCount >= DayCache.firstDay &&
            dayCount <= DayCache.lastDay)
        {
            return DayCache.cache[dayCount - DayCache.firstDay];
        }
        final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return new Day(time, dayCount, year, month, day, dayOfWeek);
    }

    /**
     * Interprets a string in a format like 2010-05-13 (yyyy-mm-dd) and returns object.
     * @throws ParseException in the event the input string is not parseable
     * @throws DayOutOfRangeException if not in expected range.
     */
    public static Day get(String ymd) throws ParseException {
        return parseYMD(ymd, "-");
    }

    /**
     * Interprets a correctly-formatted ISO yyyy?mm?dd -- where the separator is one of the provided characters and computes day.
     * Without any separator in the input, an 8 character yyyymmdd string is accepted.
     */
    public static Day parseYMD(String ymd, String separatorChars) throws ParseException {
        int year, month, day;
        int idxYearEnd = 4;
        int idxMonthStart = 4;
        int idxMonthEnd = 6;
        int idxDayStart = 6;
        int idxDayEnd = 8;
        // With separators, the first occurrence of any separator character ends the year and the
        // next one ends the month, so mixed input like "2010/05-13" is accepted.
        if (separatorChars.length() > 0) {
            char firstSepChar = separatorChars.charAt(0);

            // end of year is first separator
            idxYearEnd = -1;
            for (int i = 0; i < separatorChars.length(); i++) {
                int idx = ymd.indexOf(separatorChars.charAt(i), 0);
                if (idx >= 0 && (idxYearEnd < 0 || idx < idxYearEnd)) {
                    idxYearEnd = idx;
                }
            }
            if (idxYearEnd >= 0) {
                // end of month is second separator
                idxMonthStart = idxYearEnd + 1;
                idxMonthEnd = -1;
                for (int i = 0; i < separatorChars.length(); i++) {
                    int idx = ymd.indexOf(separatorChars.charAt(i), idxMonthStart);
                    if (idx >= 0 && (idxMonthEnd < 0 || idx < idxMonthEnd)) {
                        idxMonthEnd = idx;
                    }
                }

                idxDayStart = idxMonthEnd + 1;
                idxDayEnd = idxDayStart + 1;
                // A missing second separator leaves idxMonthEnd at -1 and an empty month leaves it
                // at idxMonthStart; both, like nothing after the second separator, raise
                // ParseException at the month start.
                if (idxMonthEnd < idxMonthStart + 1 || ymd.length() < idxDayEnd) {
                    throw new ParseException("expected an ISO date i.e. YYYY" + firstSepChar + "MM" + firstSepChar + "DD", idxMonthStart);
                }
                // day ends at a non-digit, after two characters or at the end of the input
                while (true) {
                    char ch = ymd.charAt(idxDayEnd - 1);
                    // At most two day digits are read and anything after them is ignored, so
                    // "2010-05-13T10:00" parses as May 13 and "2010-5-3" as May 3.
                    if (ch < '0' || ch > '9' || idxDayEnd >= idxDayStart + 2 || idxDayEnd >= ymd.length()) break;
                    idxDayEnd++;
                }
            } else if (ymd.length() == 8) {
                // maybe it's a "number" formatted date like 20100816, use the default positions
                idxYearEnd = 4;
            } else {
                throw new ParseException("expected an ISO date i.e. YYYY" + firstSepChar + "MM" + firstSepChar + "DD", 0);
            }
        }
        
        // parse ISO vector pieces
        try {
            // With no separator characters the fixed positions 0-4, 4-6 and 6-8 are used, e.g.
            // "20100816" gives 2010, 08, 16.
            year = Integer.parseInt(ymd.substring(0, idxYearEnd));
        }
        catch (NumberFormatException nfe) {
            throw new ParseException("unable to parse year as integer '" + ymd.substring(0, idxYearEnd) + "'", 0);
        }
        try {
            month = Integer.parseInt(ymd.substring(idxMonthStart, idxMonthEnd));
        }
        catch (NumberFormatException nfe) {
            throw new ParseException("unable to parse month as integer '" + ymd.substring(idxMonthStart, idxMonthEnd) + "'", idxMonthStart);
        }
        try {
            day = Integer.parseInt(ymd.substring(idxDayStart, idxDayEnd));
        }
        catch (NumberFormatException nfe) {
            throw new ParseException("unable to parse day as integer '" + ymd.substring(idxDayStart, idxDayEnd) + "'", idxDayStart);
        }
        try {
            // Month text is 1-based and is converted to Calendar's 0-based month here.
            return Day.get(year, month - 1, day);
        }
        catch (DayOutOfRangeException dare) {
            // Range failures pass through unchanged; other runtime errors, such as a month of 13,
            // become ParseException.
            throw dare;
        }
        catch (RuntimeException re) {
            throw new ParseException("input '" + ymd + "' is not a valid ISO date", 0);
        }
    }

    /**
     * Gets the business day for the given time in the New York timezone.
     * Times at or after 5pm New York time roll over to the next day.
     */
    public static Day getNewYorkBusinessDay(long time) {
        return getNewYorkBusinessDay(time, null);
    }

    public static Day getNewYorkBusinessDay(long time, HolidayTable holidays) {
        checkTime(time);
        Calendar ctimNYC = NonReentrantCalendar.getInstanceForLocalUseOnly(Day.TZ_NEWYORK, Locale.US);
        ctimNYC.setTimeInMillis(time); // set time
        // Before 17:00 New York time the instant is at most 21:59 UTC, so its UTC day is already
        // the New York date.
        if (ctimNYC.get(Calendar.HOUR_OF_DAY) >= 17) {
            // Noon in New York is 16:00 or 17:00 UTC of the same date, so after adding a day
            // Day.get lands on the next New York date.
            ctimNYC.set(Calendar.HOUR_OF_DAY, 12);          
            ctimNYC.add(Calendar.DATE, 1);
        }
        return getBusinessDay(ctimNYC.getTime().getTime(), holidays);
    }

    /**
     * Returns the given day if it is a business day, otherwise the next business day after it.
     */
    public static Day getBusinessDay(Day d) {
        return getBusinessDay(d, null);
    }
    public static Day getBusinessDay(Day d, HolidayTable holidays) {
        Day dd = d;
        // A business day is returned unchanged; weekends and listed holidays step forward one day
        // at a time, and stepping past MAX_VALUE throws DayOutOfRangeException.
        while (! dd.isBusinessDay(holidays)) {
            dd = dd.add(1);
        }
        return dd;
    }

    public static Day getBusinessDay(long time) {
        return getBusinessDay(Day.get(time), null);
    }

    public static Day getBusinessDay(long time, HolidayTable holidays) {
        return getBusinessDay(Day.get(time), holidays);
    }

    public static Day getFromTPlusNString(String tPlusNstring, Day tday) {
        // "T+2" moves two business days forward and "T-1" one back; a non-numeric count throws
        // NumberFormatException from parseInt.
        if (tPlusNstring.startsWith("T+")) {
            // do settling date stuff
            return tday.addBusinessDays(Integer.parseInt(tPlusNstring.substring(2/*"T+"*/)), null);
        }
        else if (tPlusNstring.startsWith("T-")) {
            // do expiring date stuff
            return tday.addBusinessDays(-1 * Integer.parseInt(tPlusNstring.substring(2/*"T-"*/)), null);
        }
        else {
            throw new IllegalArgumentException("expected T+n day format");
        }
    }

    public static Day getFromTPlusNString(String tPlusNstring, Day tday, HolidayTable holidays) {
        if (tPlusNstring.startsWith("T+")) {
            // do settling date stuff
            return tday.addBusinessDays(Integer.parseInt(tPlusNstring.substring(2/*"T+"*/)), holidays);
        }
        else if (tPlusNstring.startsWith("T-")) {
            // do expiring date stuff
            return tday.addBusinessDays(-1 * Integer.parseInt(tPlusNstring.substring(2/*"T-"*/)), holidays);
        }
        else {
            throw new IllegalArgumentException("expected T+n day format");
        }
    }

    /**
     * Gets the futures value date for the given refday
     * @param monthsBetweenExpiry e.g. 1 for a monthly expiry and 3 for quarterly expiring futures
     */
    public static Day getNextMonthFuturesValueDay(int monthsBetweenExpiry, Day refday) {
        Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
        cal.setTimeInMillis(refday.getTime());
        int month = cal.get(Calendar.MONTH);
        // An expiry month is one where month % monthsBetweenExpiry equals monthsBetweenExpiry - 1;
        // with 3 that is March, June, September and December (2, 5, 8, 11).
        if ((month % monthsBetweenExpiry) == (monthsBetweenExpiry - 1)) {
            Calendar thirdWednesday = (Calendar) cal.clone();
            setToThirdWednesday(thirdWednesday);
            // A refday on the third Wednesday itself rolls to the next expiry.
            if (cal.before(thirdWednesday)) { // refday < third Wed of (this) expiring contract month
                cal = thirdWednesday;
            } else { // refday >= third Wed of (this) expiring contract month
                cal.add(Calendar.MONTH, monthsBetweenExpiry); // i.e April to July
                setToThirdWednesday(cal);
            }
        } else {
            // Moves forward to the next expiry month, e.g. with 3 a May refday (4) gets 2 - 1 = 1
            // month, landing in June.
            cal.add(Calendar.MONTH, (monthsBetweenExpiry - 1) - (month % monthsBetweenExpiry));
            setToThirdWednesday(cal);
        }
        return Day.get(cal.getTimeInMillis());
    }
    
    public static Day getPreviousMonthFuturesValueDay(int monthsBetweenExpiry, Day refday) {
        Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
        cal.setTimeInMillis(refday.getTime());
        int month = cal.get(Calendar.MONTH);
        if ((month % monthsBetweenExpiry) == (monthsBetweenExpiry - 1)) {
            Calendar thirdWednesday = (Calendar) cal.clone();
            setToThirdWednesday(thirdWednesday);
            // A refday on the third Wednesday itself goes back to the previous expiry.
            if (cal.after(thirdWednesday)) { // refday > third Wed of (this) expiring contract month
                cal = thirdWednesday;
            } else { // refday <= third Wed of (this) expiring contract month
                cal.add(Calendar.MONTH, -monthsBetweenExpiry); // i.e move back from July to April
                setToThirdWednesday(cal);
            }
        } else {
            cal.add(Calendar.MONTH, -((month % monthsBetweenExpiry) + 1));
            setToThirdWednesday(cal);
        }
        return Day.get(cal.getTimeInMillis());
    }
    
    private static void checkTime(long time) {
        if (time < MIN_TIME) throw new DayOutOfRangeException("Dates earlier than 1970 are not supported");
        if (time > MAX_TIME) throw new DayOutOfRangeException("Dates later than 2100 are not supported");
    }

    private static void checkDayCount(int dayCount) {
        if (dayCount < MIN_DAY_COUNT) throw new DayOutOfRangeException("Dates earlier than 1970 are not supported");
        if (dayCount > MAX_DAY_COUNT) throw new DayOutOfRangeException("Dates later than 2100 are not supported");
    }

    private static void setToThirdWednesday(Calendar cal) {
        // Both fields are set so the calendar resolves to the third Wednesday of its current month
        // when next read.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 3);
    }

    ///
    /// -- END STATIC
    ///

    private long _time;
    transient int _dayCount; // is the number of days (in UTC) until this time
    private transient int _year;
    private transient int _month;
    private transient int _dayOfMonth;
    private transient int _dayOfWeek;
    private transient SoftReference<Date> _dateMidnightUTC = null;
    private transient SoftReference<Date> _dateNoonUTC = null;

    // required by Externalizable -- do not construct an actual Day instance with this
    public Day() {}

    // used only by class to avoid heavy calendar use on subtraction op
    Day(long time, int dayCount, int year, int month, int dayOfMonth, int dayOfWeek) {
        // Callers must pass fields consistent with time and dayCount; nothing is recomputed here.
        _time = time;
        _dayCount = dayCount;
        _year = year;
        _month = month;
        _dayOfMonth = dayOfMonth;
        _dayOfWeek = dayOfWeek;
    }

    // convention gives a time of midnight for given date in timezone "UTC" that is milliseconds from January 1, 1970 00:00:00.000 UTC
    private Day(int y, int m, int d) {
        GregorianCalendar cal = new GregorianCalendar(y, m, d);
        cal.setTimeZone(TZ_UTC);
        _time = cal.getTimeInMillis();
        _dayCount = (int) (_time / MILLIS_PER_DAY);
        _year = cal.get(Calendar.YEAR);
        _month = cal.get(Calendar.MONTH);
        _dayOfMonth = cal.get(Calendar.DATE);
        _dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    }

    ///
    /// -- DOM Encoding Support
    ///

    @Override
    public String defaultElementName() { return "day"; }

    /**
     * Encodes Day as a custom element holding its yyyy-mm-dd text.
     */
    @Override
    public void encodeToElement(DOMEncoder encoder, Element e) {
        e.appendChild(encoder.createTextNode(toString()));
    }

    public static Object decodeFromElement(DOMDecoder decoder, Element e) throws ParseException {
        return Day.parseYMD(decoder.getChildTextValue(e), "-");
    }

    public static long encodeDayPair(Day d1, Day d2) {
        // The first count fills the high 32 bits and the second the low 32, e.g. days 10 and 20
        // encode as 42,949,672,980.
        return (((long) d1._dayCount) << 32) | d2._dayCount;
    }

    public static Day dayPairFirst(long dayPair) {
        // The unsigned shift then int cast recovers the high half; dayPairSecond's cast keeps the
        // low half.
        return Day.valueOf((int) (dayPair >>> 32));
    }

    public static Day dayPairSecond(long dayPair) {
        return Day.valueOf((int) (dayPair));
    }

    ///
    /// -- END DOM Encoding Support
    ///
    
    public int getDayCount() {
        return _dayCount;
    }
    
    public long getTime() {
        return _time; // essentially the UTC midnight timestamp
    }

    public long getTimeNoonUTC() { // sometimes it is helpful to use noon as the default date-time
        // Half a day is 43,200,000 ms, so this is 12:00 UTC on the same date.
        return _time + MILLIS_PER_DAY / 2;
    }

    public Date getDate() {
        Date date = null;
        // The Date is rebuilt whenever the soft reference has been cleared; with no
        // synchronization two threads may each build an equal Date.
        if (_dateMidnightUTC != null) date = _dateMidnightUTC.get();
        if (date == null) {
            date = new Date(_time);
            _dateMidnightUTC = new SoftReference<>(date);
        }
        return date;
    }

    public Date getDateNoonUTC() { // sometimes it is helpful to use noon as the default date-time
        Date date = null;
        if (_dateNoonUTC != null) date = _dateNoonUTC.get();
        if (date == null) {
            date = new Date(getTimeNoonUTC());
            _dateNoonUTC = new SoftReference<>(date);
        }
        return date;
    }

    /**
     * ex. Day.get(2001, 0, 1).getYMD("-") -> "2001-01-01"
     * ex. Day.get(2001, 0, 2).getYMD(null) -> "20010102"
     */
    public String getYMD(String sep) {
        StringBuilder sb = new StringBuilder(12);
        // The year is not padded and has four digits within 1970..2100; the 0-based month is
        // printed 1-based with a leading zero.
        sb.append(_year);
        if (sep != null) sb.append(sep);
        if ((_month + 1) < 10) sb.append('0');
        sb.append(_month + 1);
        if (sep != null) sb.append(sep);
        if (_dayOfMonth < 10) sb.append('0');
        sb.append(_dayOfMonth);
        return sb.toString();
    }

    public int getYear() {
        return _year; // e.g. 2010
    }

    public int getMonth() {
        return _month;
    }

    public int getDayOfMonth() {
        return _dayOfMonth;
    }

    public int getDayOfWeek() {
        return _dayOfWeek;
    }

    public Day add(int numDays) {
        // Delegates to valueOf, so stepping outside MIN_VALUE..MAX_VALUE throws
        // DayOutOfRangeException.
        return Day.valueOf(_dayCount + numDays);
    }
    
    public int subtract(Day other) {
        // Plain calendar-day difference, positive when this is later.
        return _dayCount - other._dayCount;
    }

    // -- Business Day ----------------------------------------------------------------------------

    public Day addBusinessDays(int numBusinessDays) {
        return addBusinessDays(numBusinessDays, null);
    }

    public Day addBusinessDays(int numBusinessDays, HolidayTable holidays) {
        // advance in time until the first business day
        // advance number-of-days
        Day curr = this;
        // A weekend start is first rolled forward, so from a Saturday, 0 gives Monday and -1 gives
        // the Friday before.
        while (! curr.isBusinessDay(holidays)) {
            curr = curr.add(1);
        }
        if (numBusinessDays > 0) {
            while (numBusinessDays-- > 0) {
                while (true) {
                    curr = curr.add(1);
                    if (curr.isBusinessDay(holidays)) break;
                }
            }
        }
        else if (numBusinessDays < 0) {
            while (numBusinessDays++ < 0) {
                while (true) {
                    curr = curr.add(-1);
                    if (curr.isBusinessDay(holidays)) break;
                }
            }
        }
        return curr;
    }

    public int subtractBusinessDays(Day other) {
        return subtractBusinessDays(other, null);
    }

    /**
     * Returns number of business days between this and other day,
     * positive if this is later than other and negative otherwise.
     */
    public int subtractBusinessDays(Day other, HolidayTable holidays) {
        int count = 0;
        Day min = min(other), max = max(other);

        // advance to the first business day to this
        while (! min.isBusinessDay(holidays)) {
            min = min.add(1);
        }
        // Both ends roll forward, so Saturday to Monday counts 0 and Friday to Monday counts 1.
        while (! max.isBusinessDay(holidays)) {
            max = max.add(1);
        }

        while (true) {
            int cmp = min.compareTo(max);
            if (cmp >= 0) break;
            count++;

            while (true) {
                min = min.add(1);
                if (min.isBusinessDay(holidays)) break;
            }
        }

        // The sign comes from comparing the original days, so equal days give 0.
        return (compareTo(other) > 0 ? count : count * -1);
    }

    public Day min(Day other) {
        return compareTo(other) <= 0 ? this : other;
    }

    public Day max(Day other) {
        return compareTo(other) >= 0 ? this : other;
    }

    /**
     * Saturdays and Sundays are never business days; other days are unless the holiday table lists them.
     */
    public boolean isBusinessDay() {
        return isBusinessDay(null);
    }

    public boolean isBusinessDay(HolidayTable holidays) {
        // Weekends are decided first; the holiday table is consulted only for weekdays.
        if (_dayOfWeek == Calendar.SATURDAY ||
            _dayOfWeek == Calendar.SUNDAY) return false;
        if (holidays == null) return true;
        return ! holidays.isHoliday(this);
    }

    public static boolean isBusinessDay(long time) {
        return Day.get(time).isBusinessDay(null);
    }

    public static boolean isBusinessDay(long time, HolidayTable holidays) {
        return Day.get(time).isBusinessDay(holidays);
    }

    public static String computeTPlusNString(Day tday, Day sday) {
        int n = sday.subtractBusinessDays(tday);
        // A negative n already carries its minus sign, giving "T-2"; zero gives "T+0", which
        // getFromTPlusNString reads back.
        return n < 0 ? "T" + n : "T+" + n;
    }

    public static String computeTPlusNString(Day tday, Day sday, HolidayTable holidays) {
        int n = sday.subtractBusinessDays(tday, holidays);
        return n < 0 ? "T" + n : "T+" + n;
    }

    ///
    /// -- INTERNAL IMPL
    ///
    
    @Override
    public String toString() {
        return getYMD("-");
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only the day count, so instances built by different paths
        // still match.
        if (! (obj instanceof Day)) return false;
        return _dayCount == ((Day) obj)._dayCount;
    }

    @Override
    public int hashCode() {
        return _dayCount;
    }

    @Override
    public int compareTo(Day other) {
        // null compares as day count 0
        int otherVal = other == null ? 0 : other._dayCount;
        return _dayCount == otherVal ? 0 : (_dayCount < otherVal ? -1 : 1);
    }

    /**
     * Writes externalized representation of the object.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // the day count is written as -3 - dayCount so readers can tell it apart from a plain time value
        out.writeLong(-3 - _dayCount); // the calendar fields follow so readers need no calendar calculation
        IOUtil.writePackedInt(out, _year);
        IOUtil.writePackedInt(out, _month);
        IOUtil.writePackedInt(out, _dayOfMonth);
        IOUtil.writePackedInt(out, _dayOfWeek);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // when we interpret, avoid heavy calendar usage, in order to reduce CPU utilization
        this._time = in.readLong();
        // Written day counts map to -3 and below, e.g. day 14000 is stored as -14003; any larger
        // value is read as a plain millisecond time.
        if (this._time <= -3) {
            // This is a typical case. writeExternal() writes the calendar fields too, to avoid calendar calculation for each Day.
            this._dayCount = (int) (-3 - this._time);
            // The time is rebuilt from the count, so it is always UTC midnight.
            this._time = _dayCount * MILLIS_PER_DAY;
            this._year = IOUtil.readPackedInt(in);
            this._month = IOUtil.readPackedInt(in);
            this._dayOfMonth = IOUtil.readPackedInt(in);
            this._dayOfWeek = IOUtil.readPackedInt(in);
        } else {
            // Only a time value was written, so compute the calendar fields from it.
            final Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
            cal.setTimeInMillis(_time);
            // Division truncates to the UTC day count, as in get(long).
            this._dayCount = (int) (_time / MILLIS_PER_DAY);
            this._year = cal.get(Calendar.YEAR);
            this._month = cal.get(Calendar.MONTH);
            this._dayOfMonth = cal.get(Calendar.DATE);
            this._dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        }
    }

    /**
     * Returns the cached instance for this day when there is one.
     */
    public Object readResolve() {
        // Deserialized days inside the cache window resolve to the shared instance; others keep
        // the new object.
        if (_dayCount >= DayCache.firstDay &&
            _dayCount <= DayCache.lastDay)
        {
            return DayCache.cache[_dayCount - DayCache.firstDay];
        }
        return this;
    }

    ///
    /// -- PACKING
    ///

    public final static DayPacker PACKER = DayPacker.INSTANCE;

    public Packer getPacker() {
        return PACKER;
    }

    // cache holds days[-20:+900] around the JVM start day, clipped to the supported range
    private static class DayCache {

        /**
         * The window is centred on the day this holder class is first initialized, not on a fixed
         * date.
         */
        static final int jvmStartDay = (int) (System.currentTimeMillis() / MILLIS_PER_DAY);

        /**
         * Clipping keeps the window inside MIN_VALUE..MAX_VALUE; unclipped it holds 921 days.
         */
        static final int firstDay = Math.max(jvmStartDay - 20, Day.MIN_VALUE._dayCount);
        static final int lastDay = Math.min(jvmStartDay + 900, Day.MAX_VALUE._dayCount);

        /**
         * Index kk is dayCount - firstDay, the same offset that valueOf, get and readResolve use.
         */
        static final Day cache[] = new Day[lastDay - firstDay + 1];
        static {
            final Calendar cal = Calendar.getInstance(TZ_UTC, Locale.US);
            long time = firstDay * MILLIS_PER_DAY;
            for (int ii = firstDay, kk = 0; ii <= lastDay; ii++, kk++, time += MILLIS_PER_DAY) {
                cal.setTimeInMillis(time);
                final int year = cal.get(Calendar.YEAR);
                final int month = cal.get(Calendar.MONTH);
                final int dayOfMonth = cal.get(Calendar.DATE);
                final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                cache[kk] = new Day(time, ii, year, month, dayOfMonth, dayOfWeek);
            }
        }
    }

}
