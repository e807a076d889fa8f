/*
 * Checks what ClassPreloader prints for an anchor class, what getReferences gives for array
 * descriptors and for a class holding a lambda, and the error text for an unknown option. main's
 * output is caught by swapping System.out; the exiting case runs in a child JVM through
 * ProcessUtilTest.runMain.
 */
package com.sydatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;

public class ClassPreloaderTest {

    @Test
    public void listsReferencesOfAnchor() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Output goes to a byte array so it can be compared; the finally block puts the old stream
        // back even if main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            // With -d 1, main lists the anchor, its outer class ClockTickThread and
            // java.lang.Object, one per line, in that order.
            ClassPreloader.main(new String[] { "-d", "1", "com.sydatro.util.ClockTickThread$Callback" });
        } finally {
            System.setOut(old);
        }
        // The expected text uses the platform line separator, because that is what the print
        // stream writes after each name.
        String nl = System.getProperty("line.separator");
        assertEquals("com.sydatro.util.ClockTickThread" + nl
                + "com.sydatro.util.ClockTickThread$Callback" + nl
                + "java.lang.Object" + nl, bytes.toString());

        // an array references its component class; a primitive array references none
        assertEquals(Collections.singleton("java.lang.String"), ClassPreloader.getReferences("[[Ljava.lang.String;"));
        assertEquals(Collections.emptySet(), ClassPreloader.getReferences("[B"));
    }

    /**
     * A nested class whose only field holds a lambda, so reading its references must cope with the
     * lambda's code.
     */
    static class WithLambda {
        Runnable _task = () -> {};
    }

    @Test
    public void readsReferencesOfClassWithLambda() throws Exception {
        // The references of a class include the class itself.
        assertTrue(ClassPreloader.getReferences(WithLambda.class.getName()).contains(WithLambda.class.getName()));
    }

    @Test
    public void wrongArgumentNamesTheClassInTheHint() throws Exception {
        // main exits, so it runs in a child JVM, chained by ProcessUtil
        BufferedReader out = new BufferedReader(new InputStreamReader(
            ProcessUtilTest.runMain(ClassPreloader.class.getName(), "--bogus").getInputStream()));
        // The first line names the unknown option; the second names ClassPreloader in the help
        // hint.
        assertEquals("Unrecognized option --bogus", out.readLine());
        assertEquals("Try 'com.sydatro.util.ClassPreloader --help' for more information.", out.readLine());
    }
}
