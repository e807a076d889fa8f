/*
 * Formats a double as a whole part and a count of 1/denominator ticks, and parses that text back.
 * The constructor splits the pattern once into a separator, a tick width and a decimal range, and
 * both format and parse read those final fields. A formatted value is rounded to whole units of
 * 1/(denominator * 10^maxDecimals) and then split into whole, ticks and decimals. Parsing reads
 * the whole digits, then the separator, then decimal ticks, and returns their sum as a Double.
 */
package com.sydatro.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats a price as its whole part and its fraction counted in ticks of 1/denominator,
 * for example 101.5 with denominator 32 as "101-16". The pattern is "%Q", a separator and
 * "%[0][.[0]n]F": %Q is the whole part, F the ticks; 0 pads the ticks with zeros to the
 * width of denominator - 1, and .n gives up to n decimals of a tick (.0n exactly n).
 */
public class PriceFormat extends NumberFormat {

    /**
     * Group 1 is the separator, and it is greedy, so it takes any text up to the last '%' that is
     * followed by the tick spec. Group 2 is the padding flag, group 3 the exact-decimals flag and
     * group 4 the decimal count.
     */
    private static final Pattern PATTERN = Pattern.compile("%Q(.*)%(0?)(?:\\.(0?)(\\d+))?F");

    private final int denominator;
    private final String separator;
    private final int tickWidth;
    private final int minDecimals;
    private final int maxDecimals;

    public PriceFormat(String pattern, int denominator) {
        Matcher m = PATTERN.matcher(pattern);
        if (!m.matches()) {
            throw new IllegalArgumentException("bad price pattern " + pattern);
        }
        this.denominator = denominator;
        this.separator = m.group(1);
        // Without the '0' flag the width is 1, so nothing is padded, because the tick text always
        // has at least one digit. With it, denominator 32 gives the width of "31", which is 2, so
        // 5 ticks print as "05".
        this.tickWidth = m.group(2).length() == 0 ? 1 : String.valueOf(denominator - 1).length();
        this.maxDecimals = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        // The '0' after the '.' makes the minimum equal to the maximum, so trailing zeros are
        // kept. Without it, minDecimals is 0 and every trailing zero may be trimmed.
        this.minDecimals = m.group(3) != null && m.group(3).length() > 0 ? maxDecimals : 0;
    }

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        if (Double.isNaN(number)) {
            return toAppendTo.append("NaN");
        }
        // The scale is 1 when there are no decimals. Otherwise ticks are counted in tenths,
        // hundredths and so on of a tick.
        long scale = (long) Math.pow(10, maxDecimals);
        double abs = Math.abs(number);
        long whole = (long) Math.floor(abs);
        // For 101.5 with denominator 32 and scale 1, the fraction 0.5 times 32 rounds to 16 ticks.
        long ticks = Math.round((abs - whole) * denominator * scale);
        // Rounding can reach a whole unit. With denominator 32, 101.999 gives round(31.968) = 32,
        // which carries into whole 102 with ticks 0.
        if (ticks >= denominator * scale) {
            whole++;
            ticks -= denominator * scale;
        }
        // A negative number that rounds to zero gets no sign, so it prints as zero rather than as
        // "-0".
        if (number < 0 && (whole != 0 || ticks != 0)) {
            toAppendTo.append('-');
        }
        toAppendTo.append(whole).append(separator);
        // Dividing by the scale leaves the whole ticks. With scale 100, 1650 gives 16, and the
        // remainder 50 is the decimals of a tick.
        String tickText = String.valueOf(ticks / scale);
        for (int i = tickText.length(); i < tickWidth; i++) {
            toAppendTo.append('0');
        }
        toAppendTo.append(tickText);
        if (maxDecimals > 0) {
            // Adding the scale before dropping its leading '1' pads the remainder to maxDecimals
            // digits. For example, 100 + 5 gives "105", which becomes "05".
            StringBuilder decimals = new StringBuilder(String.valueOf(scale + ticks % scale).substring(1));
            // Trailing zeros are trimmed only down to minDecimals, so "50" becomes "5" when the
            // minimum is 0. If everything is trimmed, the '.' is left out as well.
            while (decimals.length() > minDecimals && decimals.charAt(decimals.length() - 1) == '0') {
                decimals.setLength(decimals.length() - 1);
            }
            if (decimals.length() > 0) {
                toAppendTo.append('.').append(decimals);
            }
        }
        return toAppendTo;
    }

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double) number, toAppendTo, pos);
    }

    /**
     * Reads an optional '-', the whole digits, then optionally the separator and the ticks
     * (digits with an optional '.' and decimals). Without whole digits, or with ticks of a
     * whole unit or more, returns null and sets the error index.
     */
    public Number parse(String text, ParsePosition pos) {
        int i = pos.getIndex();
        // Only a leading '-' is recognised. The sign is applied after the ticks are added, so
        // "-0-16" with denominator 32 gives -0.5.
        boolean negative = i < text.length() && text.charAt(i) == '-';
        if (negative) {
            i++;
        }
        int start = i;
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        if (i == start) {
            pos.setErrorIndex(i);
            return null;
        }
        // The whole part is read as a long. A run of digits too long for a long throws
        // NumberFormatException instead of setting the error index.
        double value = Long.parseLong(text.substring(start, i));
        // With an empty separator the ticks are never read, so parsing stops after the whole
        // digits.
        if (separator.length() > 0 && text.startsWith(separator, i)) {
            i += separator.length();
            int tickStart = i;
            // Digits are accepted, and so is a '.' only if it is the first '.' after tickStart.
            // This means "16.5.1" stops before the second '.'.
            while (i < text.length() && (Character.isDigit(text.charAt(i))
                    || (text.charAt(i) == '.' && text.indexOf('.', tickStart) == i))) {
                i++;
            }
            // A lone "." would make parseDouble throw, so it is not converted. The index has
            // already moved past it, though.
            if (i > tickStart && !".".equals(text.substring(tickStart, i))) {
                double ticks = Double.parseDouble(text.substring(tickStart, i));
                // Ticks must be less than the denominator. With denominator 32, "101-32" fails,
                // and the error index points at the first tick digit.
                if (ticks >= denominator) {
                    pos.setErrorIndex(tickStart);
                    return null;
                }
                value += ticks / denominator;
            }
        }
        pos.setIndex(i);
        return Double.valueOf(negative ? -value : value);
    }

}
