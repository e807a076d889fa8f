/*
 * Runs Res.main with System.out captured, and checks the exact text printed, trailing space and
 * platform line separator included; the finally block restores System.out even if main throws.
 */
package com.tallero.order;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ResTest {

    @Test
    public void printsNestedChoiceMessage() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            Res.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("EUR (to buy 50000 USD) " + System.getProperty("line.separator"), bytes.toString());
    }
}
