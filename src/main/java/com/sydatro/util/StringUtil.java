/*
 * Static helpers that turn values into text and back: short class names, hex values and dumps,
 * date and time strings at milli, micro or nano precision, rounded numbers, and small string edits
 * such as flatten, join and trimming. Most renderers come in pairs: an append method writes into
 * the caller's StringBuilder and returns it so calls can be chained, and a get or to method wraps
 * it around a fresh builder. Calendar-based dates read their fields from the calendar handed out
 * by NonReentrantCalendar, which is cleared or reset before each use. The shared static state is
 * fixed lookup tables plus one cached DecimalFormat per fraction-digit count, which formatRounded
 * locks before use.
 */
package com.sydatro.util;

import com.sydatro.text.FastDateFormat;
import com.sydatro.text.NonReentrantCalendar;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General utilities for converting to/from strings.
 */
public class StringUtil {
    private StringUtil() { } // static methods only
    
    /**
     * Indexed by a nibble value 0 to 15, so every hex string built here is lowercase.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    /**
     * Source for the leading zeros inserted by the fixed-width fraction renderers; every caller
     * here inserts fewer than ten.
     */
    private static final char[] ZEROS = "0000000000".toCharArray();
    /**
     * Groups 1 to 3 are an optional yyyyMMdd date followed by '-', 'T' or a space; groups 4 to 6
     * are HH:mm:ss; group 7 holds one to three optional fraction digits.
     */
    private static final Pattern FIX_TIME_PATTERN =
        Pattern.compile(
            "^(?:(\\d{4})(\\d{2})(\\d{2})[-T ])?(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?$");
    /**
     * Built once for the default locale when the class loads, so weekday and month names follow
     * that locale rather than the caller's.
     */
    private static final DateFormatSymbols DATE_FORMAT_SYMBOLS =
        new DateFormatSymbols();
    /**
     * Entry i formats with at most i fraction digits; formatRounded uses these for 0 to 9 digits.
     */
    private static final DecimalFormat[] DECIMAL_FORMATS =
        new DecimalFormat[10];

    static {
        for (int i = 0; i < DECIMAL_FORMATS.length; i++) {
            // Pattern "#" has no grouping, so large values print without thousands separators.
            DECIMAL_FORMATS[i] = new DecimalFormat("#");
            DECIMAL_FORMATS[i].setMaximumFractionDigits(i);
        }
    }

    private static final TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");

    public static final char DEFAULT_ROW_PACKING_SEP = '|';
    public static final char DEFAULT_COL_PACKING_SEP = '=';

    /**
     * Return a short class name, without a package component (but including
     * inner classes).  For arrays, reorder so the brackets are at the end
     * and include the array length, so they line up in most tabular
     * situations: "byte[512]" instead of "[B".
     */
    public static StringBuilder appendShortClassName(
        StringBuilder buf, Class clazz, Object obj
    ) {
        // A null class renders as "null" rather than throwing.
        if (clazz == null) {
            return buf.append("null");
        }
        char[] chars = clazz.getName().toCharArray();
        int offset = 0;
        int length = chars.length;
        StringBuffer bufSuffix = null;
        // Array binary names put one '[' per dimension before the element code, so the suffix is
        // rebuilt in source order, with the length only in the first bracket.
        if (chars[0] == '[') { // binary name of an array type
            bufSuffix = new StringBuffer("[");
            if (obj != null) {
                bufSuffix.append(Array.getLength(obj));
            }
            bufSuffix.append(']');
            // Each further '[' adds an empty "[]", so a 3-by-4 int array ("[[I") becomes
            // "int[3][]".
            for (offset = 1; chars[offset] == '['; ++offset) {
                bufSuffix.append("[]");
            }
            String primitiveType = null;
            switch (chars[offset]) {
            case 'B':
                primitiveType = "byte"; break;
            case 'C':
                primitiveType = "char"; break;
            case 'D':
                primitiveType = "double"; break;
            case 'F':
                primitiveType = "float"; break;
            case 'I':
                primitiveType = "int"; break;
            case 'J':
                primitiveType = "long"; break;
            // Object arrays look like "[Ljava.lang.String;"; length drops the ';' and the loop
            // below shortens the element class name.
            case 'L':
                if (chars[--length] != ';') {
                    throw new RuntimeException(
                        "unable to parse object type " + chars
                    );
                }
                break;
            case 'S':
                primitiveType = "short"; break;
            case 'Z':
                primitiveType = "boolean"; break;
            default:
                throw new RuntimeException(
                    "unable to parse object type " + chars
                );
            }
            // Primitive elements need no package stripping, so the result is complete here.
            if (primitiveType != null) {
                return buf.append(primitiveType).append(bufSuffix);
            }
        }
        // Scans from the end back to the last '.', which moves offset and ends the loop, and turns
        // each '$' after it into '.', so "java.util.Map$Entry" renders as "Map.Entry".
        for (int i = length - 1; i >= offset; --i) {
            if (chars[i] == '.') {
                offset = i + 1;
            } else if (chars[i] == '$') {
                chars[i] = '.';
            }
        }
        buf.append(chars, offset, length - offset);
        if (bufSuffix != null) {
            buf.append(bufSuffix);
        }
        return buf;
    }

    /**
     * Passing the instance lets arrays show their length, e.g. "byte[512]"; a null instance
     * renders as "null".
     */
    public static String getShortClassNameForInstance(Object obj) {
        return appendShortClassName(
            new StringBuilder(30),
            obj != null ? obj.getClass() : null,
            obj
        ).toString();
    }

    /**
     * No instance is given, so arrays render with empty brackets, e.g. "byte[]".
     */
    public static String getShortClassName(Class clazz) {
        return appendShortClassName(
            new StringBuilder(30), clazz, null
        ).toString();
    }

    /**
     * The mask stops sign extension, so (short) -1 gives "ffff" rather than sixteen f's.
     */
    public static StringBuilder appendHexValue(StringBuilder buf, short n) {
        return fillHex(buf.append("0000"), n & 0xFFFFL);
    }

    public static StringBuilder appendHexValue(StringBuilder buf, int n) {
        return fillHex(buf.append("00000000"), n & 0xFFFFFFFFL);
    }

    public static StringBuilder appendHexValue(StringBuilder buf, long n) {
        return fillHex(buf.append("0000000000000000"), n);
    }

    /**
     * Overwrites the template from the end of buf, least significant nibble first, and stops once
     * the remaining value is zero, leaving the untouched template chars as '0'; the template must
     * therefore be the last thing in buf. For an int 0x1f the template "00000000" becomes
     * "0000001f".
     */
    private static StringBuilder fillHex(StringBuilder buf, long n) {
        for (int pos = buf.length(); n != 0; n >>>= 4) {
            buf.setCharAt(--pos, HEX_CHARS[(int) (n & 0xf)]);
        }
        return buf;
    }

    public static StringBuilder appendHexDump(
        StringBuilder buf, byte[] b, int offset, int len, String lineSeparator
    ) {
        // Each row covers 16 bytes: hex pairs, then the printable text; the separator goes between
        // rows, never after the last, and len 0 appends nothing.
        for (int i = 0; i < len; i += 16) {
            if (i > 0) {
                buf.append(lineSeparator);
            }
            // Past len, three spaces stand in for each missing byte so the text column of a short
            // final row lines up; two extra spaces follow every eighth column.
            for (int j = i; j < i + 16; ++j) {
                if (j < len) {
                    int v = b[offset + j] & 0xFF;
                    buf.append(HEX_CHARS[v >> 4]).append(HEX_CHARS[v & 0x0F]).
                        append(' ');
                } else {
                    buf.append("   ");
                }
                if (j % 8 == 7) {
                    buf.append("  ");
                }
            }
            // Only printable ASCII (0x20 to 0x7E) is shown as itself; any other byte prints as
            // '.'.
            for (int j = i; j < i + 16 && j < len; ++j) {
                int c = b[offset + j] & 0xFF;
                buf.append((char) (c >= 0x20 && c < 0x7F ? c : '.'));
            }
        }
        return buf;
    }

    public static String getHexDump(byte[] b) {
        return appendHexDump(
            new StringBuilder(), b, 0, b.length, "\n"
        ).toString();
    }

    /**
     * Dumps every remaining byte.
     */
    public static String getHexDump(ByteBuffer buf) {
        return getHexDump(buf, Integer.MAX_VALUE);
    }

    public static String getHexDump(ByteBuffer buf, int maxBytes) {
        // Copies at most maxBytes starting at the buffer's position; reading through slice()
        // leaves the caller's position unchanged.
        byte[] b = new byte[Math.min(maxBytes, buf.remaining())];
        buf.slice().get(b);
        return getHexDump(b);
    }

    /**
     * Two chars per byte, high nibble first: bytes 0x0a and 0xff give "0aff".
     */
    public static char[] getHexCharsFromByteArray(final byte[] b) {
        final char[] rval = new char[b.length * 2];
        int pos = 0;
        for (byte cur : b) {
            final int v = cur & 0xFF;
            rval[pos++] = HEX_CHARS[v >> 4];
            rval[pos++] = HEX_CHARS[v & 0x0F];
        }
        return rval;
    }

    public static byte[] getByteArrayFromHexChars(final char[] c) {
        // An odd-length input gets one extra byte: for "abc" the last digit pairs with an implied
        // 0, giving bytes 0xab and 0xc0.
        final byte[] rval = new byte[(c.length + 1) / 2];
        int pos = 0;
        for (int i = 0; i < rval.length; ++i) {
            int v1 = Character.digit(c[pos++], 16);
            int v2 = (pos == c.length) ? 0 : Character.digit(c[pos++], 16);
            // Character.digit returns -1 for a non-hex char; both upper and lower case digits are
            // accepted.
            if (v1 < 0 || v2 < 0) {
                throw new IllegalArgumentException(
                    "Unrecognized hex digit in input"
                );
            }
            rval[i] = (byte) ((v1 << 4) + v2);
        }
        return rval;
    }

    /**
     * Join all lines into a single line separated by spaces, removing the
     * leading and trailing spaces of each line.
     */
    public static String flatten(String s) {
        // Only ' ' counts as a space and only '\n' ends a line, so tabs and '\r' are copied as
        // they are; "  a  \n  b" becomes "a b".
        final StringBuilder buf = new StringBuilder(s.length());
        boolean atStartOfLine = true;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (atStartOfLine) {
                if (c == ' ') {
                    continue;
                }
                atStartOfLine = false;
            }
            if (c == '\n') {
                int lineLength = buf.length();
                // Removes the spaces left before the newline; a blank line then collapses into the
                // single space already there, so "a\n\nb" gives "a b".
                while (lineLength > 0 && buf.charAt(lineLength - 1) == ' ') {
                    --lineLength;
                }
                buf.setLength(lineLength);
                // A newline that ends the input adds no space; trailing spaces on a last line with
                // no newline are kept.
                if (i + 1 < s.length()) {
                    buf.append(' ');
                }
                atStartOfLine = true;
                continue;
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public static String repeat(int length, char ch) {
        // Zero or a negative length gives "".
        if (length <= 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder(length);
        while (length-- > 0) {
            buf.append(ch);
        }
        return buf.toString();
    }

    public static String padding(int length) {
        return repeat(length, ' ');
    }

    public static String substituteProperties(String s)
        throws IllegalArgumentException
    {
        // With no default, any name that cannot be resolved throws.
        return substituteProperties(s, null);
    }

    // ${ENV:varName} for environment variables, ${pName} for properties
    public static String substituteProperties(String s, String defaultVal) {
        // Replaces each ${name} in turn, e.g. "${user.home}/x" becomes the user.home system
        // property followed by "/x"; the same default stands in for every missing name.
        StringBuilder sb = new StringBuilder(s);
        int start = 0;
        while ((start = sb.indexOf("${", start)) != -1) {
            int end = sb.indexOf("}", start+2);
            // An unterminated "${" ends the scan and the rest is left as written.
            if (end == -1) {
                break;
            }
            String pName = sb.substring(start + 2, end);
            String pVal;
            if (pName.startsWith("ENV:")) {
                // The name after "ENV:" is looked up in the process environment; if it is missing,
                // the default is used, or an exception is thrown when there is none.
                pVal = System.getenv(pName.substring(4));
                if (pVal == null) {
                    if (defaultVal == null) {
                        throw new IllegalArgumentException(
                            "Unable to substitute '" + pName + "' from environment"
                        );
                    }
                    pVal = defaultVal;
                }
            } else {
                // The default applies only when the property is unset; a property set to "" is
                // used as "".
                pVal = System.getProperty(pName, defaultVal);
                if (pVal == null) {
                    throw new IllegalArgumentException(
                        "Unable to substitute property '" + pName + "'"
                    );
                }
            }
            sb.replace(start, end + 1, pVal);
            // Resumes after the inserted value, so text it brings in, even "${x}", is never
            // substituted again.
            start += pVal.length();
        }
        return sb.toString();
    }

    /**
     * Converts a time in milliseconds to a string of seconds with three
     * fraction digits, e.g. 1234 to "1.234".
     *
     * @param value time in milliseconds
     * @return seconds with three fraction digits
     */
    public static String milliTimeToFractionalTz(long value) {
        // For non-negative input, pads to at least four digits and puts the dot before the last
        // three: 1234 gives "1.234", 5 gives "0005" and then "0.005", and 0 gives "0.000".
        StringBuilder buf = new StringBuilder();
        buf.append(value);
        int zeroCount = 4 - buf.length();
        if (zeroCount > 0) {
            buf.insert(0, ZEROS, 0, zeroCount);
        }
        buf.insert(buf.length() - 3, '.');
        return buf.toString();
    }

    /**
     * Converts a date to a string of seconds with three fraction digits.
     *
     * @param date the date, may be null
     * @return seconds with three fraction digits, or null for a null date
     */
    public static String dateToFractionalTz(Date date) {
        // A null date maps to null; otherwise its epoch milliseconds are formatted.
        return (date == null) ? null : milliTimeToFractionalTz(date.getTime());
    }

    public static long fractionalTzToMilliTime(String fractionalTz) {
        // With a dot, the part before it is whole seconds (an empty part counts as 0), so ".25"
        // gives 250 and "1.5" gives 1500.
        int dot = fractionalTz.indexOf('.');
        if (dot >= 0) {
            long timeZoneSeconds =
                dot == 0 ? 0 : Long.parseLong(fractionalTz.substring(0, dot));
            long timeZoneMillis = 0;
            // i takes the weights 100, 10 and 1 for the first three fraction digits; later digits
            // are ignored, so "1.2345" gives 1234.
            for (int i = 100; i > 0; i /= 10) {
                if (++dot < fractionalTz.length()) {
                    timeZoneMillis += i * (fractionalTz.charAt(dot) - '0');
                } else {
                    break;
                }
            }
            return (timeZoneSeconds * 1000) + timeZoneMillis;
        }
        // Without a dot the whole text is seconds: "12" gives 12000.
        return Long.parseLong(fractionalTz) * 1000;
    }

    public static Date fractionalTzToDate(String fractionalTz) {
        // null maps to null so optional values pass through.
        return (fractionalTz == null)
            ? null : new Date(fractionalTzToMilliTime(fractionalTz));
    }

    /**
     * Convert number of milliseconds since 1970 to yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String milliToISOString(long millis) {
        // Capacity 23 is the length of "yyyy-MM-dd HH:mm:ss.SSS".
        return appendISOString(
            new StringBuilder(23), millis, TimeUnit.MILLISECONDS,
            TimeUnit.MILLISECONDS
        ).toString();
    }

    /**
     * Same as toISOString(millis, TimeUnit.MILLISECONDS)
     */
    public static String toISOString(long millis) {
        // Same output as milliToISOString.
        return appendISOString(
            new StringBuilder(23), millis, TimeUnit.MILLISECONDS,
            TimeUnit.MILLISECONDS
        ).toString();
    }

    /**
     * Convert epoch time (from unit) to yyyy-MM-dd HH:mm:ss.SSS format.
     */
    public static String toISOString(long time, TimeUnit unit) {
        // Capacity 29 fits a nine-digit fraction.
        return appendISOString(
            new StringBuilder(29), time, unit, unit
        ).toString();
    }

    /**
     * Convert epoch time (from unit) to yyyy-MM-dd HH:mm:ss.SSS... format.
     *
     * @param time    epoch time in unit
     * @param unit    time's unit
     * @param output  unit that sets the number of fraction digits
     */
    public static String toISOString(long time, TimeUnit unit, TimeUnit output) {
        return appendISOString(
            new StringBuilder(29), time, unit, output
        ).toString();
    }

    /**
     * Append epoch time to a StringBuilder.
     */
    public static StringBuilder appendISOString(
        StringBuilder builder, long time, TimeUnit unit, TimeUnit output
    ) {
        // The date and time come from the value truncated to milliseconds, and the fraction comes
        // from a full-precision conversion. For example, 1500250 MICROSECONDS with output
        // MICROSECONDS renders the date and time of 1500 ms, then ".500250".
        long millis = unit.toMillis(time);
        switch(output) {
            case NANOSECONDS:
            {
                renderYMDHMS(builder, ' ', millis);
                appendDotNanos(builder, unit.toNanos(time));
                break;
            }
            case MICROSECONDS:
            {
                renderYMDHMS(builder, ' ', millis);
                appendDotMicros(builder, unit.toMicros(time));
                break;
            }
            case MILLISECONDS:
            {
                renderYMDHMS(builder, ' ', millis);
                appendDotMillis(builder, millis);
                break;
            }
            // SECONDS and coarser output units print no fraction at all.
            default:
            {
                renderYMDHMS(builder, ' ', millis);
                break;
            }
        }
        return builder;
    }

    /**
     * cursor is a one-element in/out parameter: digits are read from cursor[0] and it is left on
     * the first non-digit; at least one digit is required, and the error carries the start
     * position.
     */
    private static int parseInt(char[] inChars, int[] cursor)
        throws ParseException
    {
        final int length = inChars.length;
        int pos = cursor[0];
        int rval = 0;
        while (pos < length && inChars[pos] >= '0' && inChars[pos] <= '9') {
            rval = rval * 10 + inChars[pos++] - '0';
        }
        if (pos == cursor[0]) {
            throw new ParseException("expected decimal digit", cursor[0]);
        }
        cursor[0] = pos;
        return rval;
    }

    public static Date isoStringToDate(String isoString) throws ParseException {
        try {
            if (isoString == null) {
                return null;
            }
            // Fields are read in a fixed order, year-month-day hour:minute:second, with each
            // separator skipped as one char.
            int[] cursor = new int[] { 0 };
            char[] inChars = isoString.toCharArray();
            final int year = parseInt(inChars, cursor);
            // The skipped char is not checked, so any single char is accepted there; if the string
            // ends after the day, the next parseInt finds no digit and throws, so a time of day is
            // required.
            ++cursor[0]; // skip '-'
            final int month = parseInt(inChars, cursor);
            ++cursor[0]; // skip '-'
            final int day = parseInt(inChars, cursor);
            ++cursor[0]; // skip 'T' or ' '
            final int hour = parseInt(inChars, cursor);
            ++cursor[0]; // skip ':'
            final int minute = parseInt(inChars, cursor);
            ++cursor[0]; // skip ':'
            final int second = parseInt(inChars, cursor);
            int ms = 0;
            if (cursor[0] < inChars.length && inChars[cursor[0]] == '.') {
                // frac marks the first fraction digit; the digit count is then scaled to
                // milliseconds: ".5" gives 500 and ".12345" gives 123.
                final int frac = ++cursor[0]; // skip '.'
                ms = parseInt(inChars, cursor);
                int diff = cursor[0] - frac;
                while (diff < 3) {
                    ms *= 10;
                    ++diff;
                }
                while (diff > 3) {
                    ms /= 10;
                    --diff;
                }
            }
            // handle timezone adjustment, if present
            int hourOffset = 0;
            // Only a whole-hour offset is read: "+05" works, but "+05:30" leaves ":30", which is
            // then rejected as extra characters.
            if (cursor[0] < inChars.length) {
                if (inChars[cursor[0]] == '+') {
                    ++cursor[0];
                    hourOffset = parseInt(inChars, cursor);
                } else if (inChars[cursor[0]] == '-') {
                    ++cursor[0];
                    hourOffset = -parseInt(inChars, cursor);
                }
            }
            if (cursor[0] < inChars.length) {
                throw new ParseException(
                    "extra characters after date: " + isoString, cursor[0]
                );
            }
            Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
            // Clearing drops every earlier field, including milliseconds, before the parsed fields
            // are set.
            cal.clear();
            // The offset is subtracted from the hour, so "2020-01-02 10:00:00+02" sets hour 8;
            // without an offset the fields are read in the calendar's own zone.
            cal.set(year, month - 1, day, hour - hourOffset, minute, second);
            Date d = cal.getTime();
            if (ms != 0) {
                // Milliseconds are added to the epoch value because Calendar.set above has no
                // millisecond argument.
                d.setTime(d.getTime() + ms);
            }
            return d;
        } catch (NumberFormatException e) {
            throw new ParseException(e + ": " + isoString, 0);
        }
    }

    /**
     * Returns epoch milliseconds when a non-zero date is present; otherwise milliseconds since
     * midnight.
     */
    public static long parseFIXTime(String fixTime) throws ParseException {
        try {
            final Matcher m = FIX_TIME_PATTERN.matcher(fixTime);
            if (!m.matches()) {
                throw new ParseException(
                    "expected yyyyMMdd-HH:mm:ss[.SSS]: " + fixTime, 0
                );
            }
            int hour = Integer.parseInt(m.group(4));
            int minute = Integer.parseInt(m.group(5));
            int second = Integer.parseInt(m.group(6));
            // The fraction is right-padded to three digits before parsing, so ".5" is 500 and
            // ".12" is 120.
            int millis = (m.group(7) == null) ? 0 : Integer.parseInt((m.group(7) + "00").substring(0, 3));
            if (m.group(1) != null) {
                int year = Integer.parseInt(m.group(1));
                int month = Integer.parseInt(m.group(2));
                int day = Integer.parseInt(m.group(3));
                // A date of all zeros, "00000000", is treated like no date.
                if (year != 0 || month != 0 || day != 0) {
                    Calendar cal =
                        NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
                    cal.clear();
                    cal.set(year, month - 1, day, hour, minute, second);
                    return cal.getTimeInMillis() + millis;
                }
            }
            // For "12:30:05.5" this gives ((12 * 60 + 30) * 60 + 5) * 1000 + 500 = 45005500.
            return ((((hour * 60) + minute) * 60) + second) * 1000L + millis;
        } catch (NumberFormatException e) {
            throw new ParseException(e + ": " + fixTime, 0);
        }
    }

    public static String getUTCTimeOfDayMinutes(long millis) {
        return appendUTCTimeOfDayMinutes(new StringBuilder(5), millis).toString();
    }

    public static StringBuilder appendUTCTimeOfDayMinutes(
        StringBuilder buf, long millis
    ) {
        // Uses plain epoch arithmetic, with 86400000 ms per day, and no calendar: 45005500 gives
        // hour 12 and minute 750 % 60 = 30, so "12:30".
        int day = (int) (millis % (24 * 60 * 60 * 1000L));
        int hour = day / (60 * 60 * 1000);
        int minute = (day / (60 * 1000)) % 60;
        if (hour < 10) {
            buf.append('0');
        }
        buf.append(hour).append(':');
        if (minute < 10) {
            buf.append('0');
        }
        buf.append(minute);
        return buf;
    }

    public static String getUTCTimeOfDay(long millis) {
        return appendUTCTimeOfDay(new StringBuilder(8), millis).toString();
    }

    public static StringBuilder appendUTCTimeOfDay(
        StringBuilder buf, long millis
    ) {
        // Same arithmetic as the minutes variant plus seconds, rendered by appendHMS as
        // "HH:mm:ss".
        int day = (int) (millis % (24 * 60 * 60 * 1000L));
        int hour = day / (60 * 60 * 1000);
        int minute = (day / (60 * 1000)) % 60;
        int second = (day / 1000) % 60;
        return appendHMS(buf, hour, minute, second);
    }

    public static String getUTCTimeOfDayMillis(long millis) {
        return appendUTCTimeOfDayMillis(new StringBuilder(12), millis).toString();
    }

    public static StringBuilder appendUTCTimeOfDayMillis(
        StringBuilder buf, long millis
    ) {
        appendUTCTimeOfDay(buf, millis);
        // appendDotMillis keeps only millis % 1000, so the fraction matches the same instant.
        appendDotMillis(buf, millis);
        return buf;
    }

    public static String getUTCTimeOfDayMicros(long micros) {
        return appendUTCTimeOfDayMicros(new StringBuilder(15), micros).toString();
    }

    public static StringBuilder appendUTCTimeOfDayMicros(
        StringBuilder buf, long micros
    ) {
        // Whole seconds come from the value cut to milliseconds; the six-digit fraction comes from
        // the full micros.
        appendUTCTimeOfDay(buf, micros / 1000);
        appendDotMicros(buf, micros);
        return buf;
    }

    public static String getUTCTimeOfDayNanos(long nanos) {
        return appendUTCTimeOfDayNanos(new StringBuilder(18), nanos).toString();
    }

    public static StringBuilder appendUTCTimeOfDayNanos(
        StringBuilder buf, long nanos
    ) {
        // Nanos are cut to milliseconds for HH:mm:ss and keep all nine digits for the fraction.
        appendUTCTimeOfDay(buf, nanos / 1000000);
        appendDotNanos(buf, nanos);
        return buf;
    }

    public static String getShortUTCDate(long millis) {
        // Zero, negative values and anything from Long.MAX_VALUE / 2 upward render as "-".
        if (millis <= 0 || millis >= Long.MAX_VALUE / 2) {
            return "-";
        }
        long now = System.currentTimeMillis();
        long msPerDay = 24 * 60 * 60 * 1000L;
        // Compares whole epoch days: a time on today's day shows only HH:mm:ss.
        if (millis / msPerDay == now / msPerDay) {
            return getUTCTimeOfDay(millis);
        }
        // SECONDS output gives "yyyy-MM-dd HH:mm:ss" with no fraction.
        return toISOString(millis, TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
    }

    public static String getUTCDayOfWeekShortString(long millis) {
        // Unlike its siblings, this accepts 0.
        if (millis < 0 || millis >= Long.MAX_VALUE / 2) {
            return "-";
        }
        Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
        cal.setTimeInMillis(millis);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs 1 to 7, which matches the getShortWeekdays layout, where index 0 is
        // unused.
        return DATE_FORMAT_SYMBOLS.getShortWeekdays()[dayOfWeek];
    }

    public static String getUTCDateWithWeekday(long millis) {
        if (millis <= 0 || millis >= Long.MAX_VALUE / 2) {
            return "-";
        }
        // The pattern, UTC and the US locale are passed on each call.
        return FastDateFormat.getInstance(
            "yyyy-MM-dd (EEE)", TZ_UTC, Locale.US
        ).format(millis);
    }

    /**
     * Format the given time as a short date, excluding any time of day.
     */
    public static String getShortUTCDateNoTime(long millis) {
        if (millis <= 0 || millis >= Long.MAX_VALUE / 2) {
            return "-";
        }
        // The calendar is reused below, so all date fields are read before it is reset to the
        // current time.
        Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
        cal.setTimeInMillis(millis);
        int epochYear = cal.get(Calendar.YEAR);
        int epochMonth = cal.get(Calendar.MONTH);
        int epochDay = cal.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        cal.setTimeInMillis(System.currentTimeMillis());
        int currentYear = cal.get(Calendar.YEAR);
        StringBuilder builder = new StringBuilder();
        // In the current year the result is weekday, day, month (e.g. "Tue 5 Mar" in an English
        // locale); otherwise day, month, year. The day is not zero-padded, and both MONTH and the
        // getShortMonths array are 0-based.
        if (epochYear == currentYear) {
            builder.append(DATE_FORMAT_SYMBOLS.getShortWeekdays()[dayOfWeek]);
            builder.append(' ');
            builder.append(epochDay);
            builder.append(' ');
            builder.append(DATE_FORMAT_SYMBOLS.getShortMonths()[epochMonth]);
        } else {
            builder.append(epochDay);
            builder.append(' ');
            builder.append(DATE_FORMAT_SYMBOLS.getShortMonths()[epochMonth]);
            builder.append(' ');
            builder.append(epochYear);
        }
        return builder.toString();
    }

    private static StringBuilder renderYMDHMS(
        StringBuilder buf, char timeSep, long time
    ) {
        // The date and the time are read from one calendar set once, so they describe the same
        // instant.
        Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
        cal.setTimeInMillis(time);
        renderYMD(buf, cal);
        buf.append(timeSep);
        renderHMS(buf, cal);
        return buf;
    }

    private static StringBuilder renderYMD(StringBuilder buf, Calendar cal) {
        // Calendar.MONTH is 0-based, so 1 is added to get month numbers 1 to 12.
        return appendYMD(
            buf,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        );
    }

    private static StringBuilder renderHMS(StringBuilder buf, Calendar cal) {
        return appendHMS(
            buf,
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND)
        );
    }

    private static StringBuilder appendYMD(
        StringBuilder buf, int year, int month, int day
    ) {
        // Pads the year to four digits: 987 gives "0987" and 5 gives "0005".
        if (year < 1000) {
            buf.append(year < 100 ? (year < 10 ? "000" : "00") : "0");
        }
        buf.append(year).append('-');
        if (month < 10) {
            buf.append('0');
        }
        buf.append(month).append('-');
        if (day < 10) {
            buf.append('0');
        }
        buf.append(day);
        return buf;
    }

    private static StringBuilder appendHMS(
        StringBuilder buf, int hour, int minute, int second
    ) {
        if (hour < 10) {
            buf.append('0');
        }
        buf.append(hour).append(':');
        if (minute < 10) {
            buf.append('0');
        }
        buf.append(minute).append(':');
        if (second < 10) {
            buf.append('0');
        }
        buf.append(second);
        return buf;
    }

    public static StringBuilder appendDotMillis(StringBuilder buf, long millis) {
        // Only the sub-second part is kept and then padded to three digits: 1234 gives ".234" and
        // 7 gives ".007".
        if (millis >= 1000) {
            millis %= 1000;
        }
        buf.append(millis < 100 ? (millis < 10 ? ".00" : ".0") : ".");
        buf.append(millis);
        return buf;
    }

    public static StringBuilder appendDotMicros(StringBuilder buf, long micros) {
        // Keeps the sub-second part, padded to six digits: 1000042 gives ".000042".
        if (micros >= 1000000) {
            micros %= 1000000;
        }
        buf.append(micros < 100000 ? (micros < 10000 ? (micros < 1000 ?
                (micros < 100 ? (micros < 10 ? ".00000" : ".0000") : ".000") :
                ".00") : ".0") : ".");
        buf.append(micros);
        return buf;
    }

    public static StringBuilder appendDotNanos(StringBuilder buf, long nanos) {
        // Keeps the sub-second part, padded to nine digits: 1000000042 gives ".000000042".
        if (nanos >= 1000000000) {
            nanos %= 1000000000;
        }
        buf.append(nanos < 100000000 ? (nanos < 10000000 ? (nanos < 1000000 ?
                (nanos < 100000 ? (nanos < 10000 ? (nanos < 1000 ? (nanos < 100 ?
                        (nanos < 10 ? ".00000000" : ".0000000") :
                    ".000000") : ".00000") : ".0000") : ".000") : ".00") :
                    ".0") : ".");
        buf.append(nanos);
        return buf;
    }

    public static StringBuilder appendCommaMillis(StringBuilder buf, long millis) {
        // Same as appendDotMillis but with a ',' before the digits.
        if (millis >= 1000) {
            millis %= 1000;
        }
        buf.append(millis < 100 ? (millis < 10 ? ",00" : ",0") : ",");
        buf.append(millis);
        return buf;
    }

    public static StringBuilder appendCommaMicros(StringBuilder buf, long micros) {
        // Same as appendDotMicros but with a ',' before the digits.
        if (micros >= 1000000) {
            micros %= 1000000;
        }
        buf.append(micros < 100000 ? (micros < 10000 ? (micros < 1000 ?
                (micros < 100 ? (micros < 10 ? ",00000" : ",0000") : ",000") :
                    ",00") : ",0") : ",");
        buf.append(micros);
        return buf;
    }

    public static StringBuilder appendCommaMillisDotMicros(
        StringBuilder buf, long micros
    ) {
        if (micros >= 1000000) {
            micros %= 1000000;
        }
        buf.append(',');

        // The six sub-second digits are zero-padded after the comma, then a dot splits
        // milliseconds from microseconds: 1234567 gives ",234.567" and 5 gives ",000.005".
        int startLength = buf.length();
        buf.append(micros);
        int zeroCount = (startLength + 6) - buf.length();
        if (zeroCount > 0) {
            buf.insert(startLength, ZEROS, 0, zeroCount);
        }
        buf.insert(buf.length() - 3, '.');

        return buf;
    }

    public static StringBuilder appendCommaMillisDotNanos(
        StringBuilder buf, long nanos
    ) {
        if (nanos >= 1000000000) {
            nanos %= 1000000000;
        }
        buf.append(',');
        // Nine zero-padded digits split with the dot before the last six: 123456789 gives
        // ",123.456789".
        int startLength = buf.length();
        buf.append(nanos);
        int zeroCount = (startLength + 9) - buf.length();
        if (zeroCount > 0) {
            buf.insert(startLength, ZEROS, 0, zeroCount);
        }
        buf.insert(buf.length() - 6, '.');
        return buf;
    }

    public static StringBuilder appendMillisDotMicros(
        StringBuilder buf, long micros
    ) {
        // No modulo here, so whole milliseconds of any size stay; pads to at least four digits:
        // 1234567 gives "1234.567" and 5 gives "0.005".
        int startLength = buf.length();
        buf.append(micros);
        int zeroCount = (startLength + 4) - buf.length();
        if (zeroCount > 0) {
            buf.insert(startLength, ZEROS, 0, zeroCount);
        }
        buf.insert(buf.length() - 3, '.');
        return buf;
    }

    public static StringBuilder appendMillisDotNanos(
        StringBuilder buf, long nanos
    ) {
        // Pads to at least seven digits with the dot before the last six: 1500000 gives "1.500000"
        // and 42 gives "0.000042".
        int startLength = buf.length();
        buf.append(nanos);
        int zeroCount = (startLength + 7) - buf.length();
        if (zeroCount > 0) {
            buf.insert(startLength, ZEROS, 0, zeroCount);
        }
        buf.insert(buf.length() - 6, '.');
        return buf;
    }

    private static int log10floor(double x) {
        // Works on the magnitude, so the sign has no effect.
        if (x < 0) {
            x = -x;
        }
        if (x >= 1.0) { // x >= 1.0
            // The 1e-9 nudge lets a value a hair below a whole number count as that number before
            // the digits are counted; 1234.5 gives 3.
            long l = (long) (x + 1.0e-9);
            int r = 0;
            while (l >= 10) {
                ++r;
                l /= 10;
            }
            return r;
        }
        if (x > 0.0) { // x < 1.0
            long l = 1;
            int r = 0;
            // Scales up until the value reaches 1: for 0.05, 0.5 is still below 1 and 5 is not, so
            // the result is -2.
            while (l * x < 1.0) {
                --r;
                l *= 10;
            }
            return r;
        }
        // Zero has no logarithm, so a sentinel is returned that formatDouble checks for.
        return Integer.MIN_VALUE; // x == 0.0
    }

    /** return string format for d with s significant digits */
    public static String formatDouble(double d, int s) {
        // At least one significant digit is always used.
        s = Math.max(1, s);
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        int log10 = log10floor(d);
        // Zero, or an integer part already wider than s digits, is rounded to a whole number and
        // may keep more than s digits: (12345.6, 3) gives "12346".
        if (log10 == Integer.MIN_VALUE || log10 >= s) {
            return Long.toString(Math.round(d + 1.0e-9));
        }
        // Fraction digits are s - log10 - 1: (3.14159, 3) gives "3.14" and (0.012345, 2) gives
        // "0.012". This default-locale format may add grouping, e.g. "1,234.50" in a US locale.
        DecimalFormat f = new DecimalFormat();
        f.setMinimumFractionDigits(s - log10 - 1);
        f.setMaximumFractionDigits(s - log10 - 1);
        return f.format(d);
    }

    /** return string format for d with a fixed number of fraction digits */
    public static String formatRounded(double d, int numFractionDigits) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        // The cached formats set only a maximum, so trailing zeros drop: (2.50, 2) gives "2.5".
        // DecimalFormat's default half-even rounding makes (2.5, 0) give "2".
        if (numFractionDigits >= 0 && numFractionDigits < DECIMAL_FORMATS.length) {
            DecimalFormat f = DECIMAL_FORMATS[numFractionDigits];
            // A DecimalFormat keeps mutable state while formatting, so the shared cached instance
            // is used by one thread at a time.
            synchronized (f) {
                return f.format(d);
            }
        }
        // Counts outside 0 to 9 get a new, unshared format on each call.
        DecimalFormat f = new DecimalFormat("#"); // no grouping
        f.setMaximumFractionDigits(numFractionDigits);
        return f.format(d);
    }

    /**
     * The reluctant match with DOTALL removes everything from each '<' to the next '>', even
     * across line breaks: "<b>x</b>" gives "x".
     */
    private static final Pattern XML_TAG_PATTERN =
        Pattern.compile("<.+?>", Pattern.DOTALL);

    public static String stripTags(String html) {
        return (html == null) ? null :
            XML_TAG_PATTERN.matcher(html).replaceAll("");
    }

    public static String toToolTipString(String s) {
        // Blank or whitespace-only text becomes null.
        return (s == null || s.trim().length() == 0) ? null : s;
    }

    public static String join(final Collection c, final String separator) {
        // Same as join(separator, c) with the arguments swapped.
        return join(separator, c);
    }

    public static String join(
        final String separator, final Collection c
    ) {
        StringBuilder sb = new StringBuilder();
        // Elements are appended through StringBuilder.append(Object), so a null element shows as
        // "null".
        for (Object s : c) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static String join(
        final String separator, final Object[] objs
    ) {
        StringBuilder sb = new StringBuilder();
        for (Object s : objs) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Only the first char is upper-cased; null and "" are returned as given.
     */
    public static String capitalize(final String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        char[] chars = s.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }

    public static String substring(String s, int begin, int end) {
        int len = s.length();
        // Out-of-range bounds are clamped instead of throwing: ("hello", -2, 3) gives "hel", and
        // an empty or reversed range gives "".
        if (begin >= end || begin >= len || end <= 0) {
            return "";
        }
        return s.substring(Math.max(0, begin), Math.min(len, end));
    }

    public static String left(String s, int len) {
        return substring(s, 0, len);
    }

    /**
     * size - len may be negative and is clamped by substring, so right("abc", 5) gives "abc".
     */
    public static String right(String s, int len) {
        int size = s.length();
        return substring(s, size - len, size);
    }

    public static String stripTrailing(String target, String chars) {
        // chars is a set of characters removed from the end in any order: stripTrailing("2.500",
        // "0.") gives "2.5", and "2.00" gives "2".
        int size = target.length() - 1;
        while (size >= 0 && chars.indexOf(target.charAt(size)) >= 0) {
            --size;
        }
        return target.substring(0, size + 1);
    }

    public static final Comparator<String> CASE_INSENSITIVE_COMPARATOR =
        new Comparator<String>() {
            public int compare(String s1, String s2) {
                // Orders by compareToIgnoreCase, so strings differing only in case compare as
                // equal.
                return s1.compareToIgnoreCase(s2);
            }
        };

    public static int[] toIntArray(final String s) {
        int[] rval = new int[0];
        if (s != null && s.length() != 0) {
            // Runs of commas and spaces separate the numbers, so "1, 2,3" gives {1, 2, 3}; a
            // leading separator yields an empty first token, which Integer.parseInt rejects. Null
            // or "" gives an empty array.
            final String[] strings = s.split("[, ]+");
            rval = new int[strings.length];
            for (int i = 0; i < strings.length; ++i) {
                rval[i] = Integer.parseInt(strings[i]);
            }
        }
        return rval;
    }

    public static String pad(String s, int width) {
        // Pads on the right with spaces up to width and never truncates longer text.
        StringBuilder sb = new StringBuilder(Math.max(s.length(), width));
        sb.append(s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Convert a double like 2.5 to "2½", 2.0 to "2", and 2.3 to "2.3".
     */
    public static String formatHalfDouble(double x) {
        // Whole numbers print without a fraction, and a fractional part of exactly 0.5 becomes
        // "½": 2.5 gives "2½", -2.5 gives "-2½", and 2.3 falls through to Double.toString as
        // "2.3".
        if (Double.compare(x, (int) x) == 0) {
            return Integer.toString((int) x);
        }
        if (Double.compare(Math.abs(x - (int) x), 0.5) == 0) {
            return (int) x == 0 ? "\u00BD" : ((int) x) + "\u00BD";
        }
        return Double.toString(x);
    }

}
