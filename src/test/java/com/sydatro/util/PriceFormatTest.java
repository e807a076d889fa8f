/*
 * Checks PriceFormat output and parsing for 32nds, where %Q is the whole part and %F the tick
 * count after a '-'. It also checks how a failed parse reports its position, through ParsePosition
 * or ParseException.
 */
package com.sydatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.ParsePosition;

import org.junit.Test;

public class PriceFormatTest {

    @Test
    public void formatsWholeAndPaddedTicks() {
        PriceFormat f = new PriceFormat("%Q-%0F", 32);
        // 0.999 times 32 is 31.968, which rounds to 32 ticks and carries, giving 102-00; -2.25
        // keeps its sign and 0.25 times 32 gives 8 ticks, padded to 08.
        assertEquals("102-00", f.format(101.999));
        assertEquals("-2-08", f.format(-2.25));
        // tick decimals: up to n, or exactly n
        assertEquals("101-16.5", new PriceFormat("%Q-%0.1F", 32).format(101 + 16.5 / 32));
        assertEquals("101-16", new PriceFormat("%Q-%0.1F", 32).format(101.5));
        assertEquals("101-16.0", new PriceFormat("%Q-%0.01F", 32).format(101.5));
    }

    @Test
    public void parsesTicksAndSetsErrorIndexOnBadInput() throws ParseException {
        PriceFormat f = new PriceFormat("%Q-%0.1F", 32);
        assertEquals(101 + 16.5 / 32, f.parse("101-16.5").doubleValue(), 0);
        assertEquals(-2.25, f.parse("-2-08").doubleValue(), 0);

        ParsePosition pos = new ParsePosition(0);
        // The whole part "x" fails at once, so the result is null and the error index is 0.
        assertNull(f.parse("x-16", pos));
        assertEquals(0, pos.getErrorIndex());
        try {
            // 40 ticks is not below 32, so parsing fails at offset 4, the start of the tick field
            // after "101-".
            f.parse("101-40");
            fail();
        } catch (ParseException e) {
            assertEquals(4, e.getErrorOffset());
        }
    }

}
