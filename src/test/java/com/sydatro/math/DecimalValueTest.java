/*
 * Tests DecimalValue parsing and printing, including signs and exponents. It also checks where
 * DecimalValueFormat starts and stops parsing, that it formats a BigInteger only within the long
 * range, and that a Rational packed into a byte buffer by its packer reads back equal.
 */
package com.sydatro.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydatro.nio.ByteBufferDataSink;
import com.sydatro.nio.ByteBufferDataSource;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.ParsePosition;

import org.junit.Test;

public class DecimalValueTest {

    @Test
    public void parsesAndPrintsSignedDecimals() {
        assertEquals("-12.5", new DecimalValue("-12.5").toString());
        assertEquals("3.25", new DecimalValue("+3.25").toString());
        // An exponent only moves the point, so -1e-3 prints in plain notation as -0.001.
        assertEquals("-0.001", new DecimalValue("-1e-3").toString());
        try {
            // A sign is accepted only in front, so a minus between digits must raise
            // NumberFormatException.
            new DecimalValue("1-2");
            fail();
        } catch (NumberFormatException e) {
        }
    }

    @Test
    public void parsesExponentsOfMinusTenAndBelow() {
        assertEquals("0.000000001", new DecimalValue("10e-10").toString());
        // 100000000000 is 10^11, and 10^11 times 10^-20 is 10^-9, so this prints with nine
        // fractional digits, just as 10e-10 does.
        assertEquals("-0.000000001", new DecimalValue("-100000000000e-20").toString());
    }

    @Test
    public void parseObjectStartsAtTheGivenIndex() {
        ParsePosition pos = new ParsePosition(4);
        // Parsing begins at index 4, just after the slash in "1.1/1.25", reads the four characters
        // 1.25 and leaves the index at the end of the string, 8.
        assertEquals(new DecimalValue("1.25"), DecimalValueFormat.DEFAULT.parseObject("1.1/1.25", pos));
        assertEquals(8, pos.getIndex());
    }

    @Test
    public void formatsBigIntegerOnlyWithinTheLongRange() {
        assertEquals("9223372036854775807", DecimalValueFormat.DEFAULT.format(BigInteger.valueOf(Long.MAX_VALUE)));
        try {
            // 2^64 + 5 lies beyond Long.MAX_VALUE, so formatting it must throw
            // ArithmeticException.
            DecimalValueFormat.DEFAULT.format(BigInteger.ONE.shiftLeft(64).add(BigInteger.valueOf(5)));
            fail();
        } catch (ArithmeticException e) {
        }
    }

    @Test
    public void rationalComesBackFromPacker() throws Exception {
        Rational r = Rational.valueOf(2, 3);
        ByteBufferDataSink sink = new ByteBufferDataSink(ByteBuffer.allocate(16), true);
        Rational.PACKER.writePacked(sink, r);
        ByteBuffer packed = sink.getBuffer();
        // flip limits the buffer to the bytes just written and rewinds it to 0, so the source
        // reads exactly the packed value.
        packed.flip();
        assertEquals(r, Rational.PACKER.readPacked(new ByteBufferDataSource(packed)));
    }

}
