/*
 * Checks StringUtil.parseFIXTime with fractions of one, two and three digits, and formatDouble's
 * rounding.
 */
package com.sydatro.util;

import static org.junit.Assert.assertEquals;

import java.text.DecimalFormatSymbols;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void parsesOneAndTwoDigitFIXFractionsAsFractionsOfASecond() throws Exception {
        // 12:30:05 is 45005 s, which is 45005000 ms; ".5" adds 500 ms and ".25" adds 250, as does
        // ".250".
        assertEquals(45005500L, StringUtil.parseFIXTime("12:30:05.5"));
        // An all-zero date before the '-' gives the same millis as the time alone.
        assertEquals(45005250L, StringUtil.parseFIXTime("00000000-12:30:05.25"));
        assertEquals(45005250L, StringUtil.parseFIXTime("12:30:05.250"));
    }

    @Test
    public void formatsDoubleBelowTenThatRoundsUpWithItsFraction() {
        char dot = new DecimalFormatSymbols().getDecimalSeparator();
        // The decimal separator comes from the default locale; 9.6 keeps its fraction and 1234.5
        // rounds up to 1235.
        assertEquals("9" + dot + "6", StringUtil.formatDouble(9.6, 2));
        assertEquals("1235", StringUtil.formatDouble(1234.5, 2));
    }
}
