/*
 * Runs ClockTickThread.main in a child JVM once for each wait policy, parses the times of two
 * "TICK:" lines and checks that the gap between them is near half a second. The child is destroyed
 * afterwards, because main never returns.
 */
package com.sydatro.util;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class ClockTickThreadTest {

    /** Reads two ticks from ClockTickThread.main run in a child JVM (main never returns). */
    private static void assertTicks(String policy) throws Exception {
        // The java binary comes from java.home and the classpath from the current JVM, so the
        // child runs the same classes.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), ClockTickThread.class.getName(), policy).start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            long first = tickMillis(in.readLine());
            // Adding a day before the modulo covers ticks across midnight: 23:59:59.800 is
            // 86399800 and 00:00:00.300 is 300, so (300 - 86399800 + 86400000) % 86400000 = 500.
            long gap = (tickMillis(in.readLine()) - first + 86400000L) % 86400000L;
            // 400 to under 2000 ms allows for scheduling delay around a half-second tick.
            assertTrue(policy + ": " + gap, gap >= 400 && gap < 2000);
        } finally {
            p.destroy();
        }
    }

    private static long tickMillis(String line) {
        assertTrue(String.valueOf(line), line != null && line.matches("TICK: \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d"));
        // substring(6) drops "TICK: "; splitting on ':' or '.' gives hours, minutes, seconds and
        // millis, so 01:02:03.004 becomes 3723004.
        String[] f = line.substring(6).split("[:.]");
        return ((Long.parseLong(f[0]) * 60 + Long.parseLong(f[1])) * 60 + Long.parseLong(f[2])) * 1000 + Long.parseLong(f[3]);
    }

    @Test
    public void ticksEveryHalfSecondWithEitherPolicy() throws Exception {
        // Both policies must tick at the same rate.
        assertTicks(String.valueOf(ClockTickThread.USE_THREAD_SLEEP));
        assertTicks(String.valueOf(ClockTickThread.USE_OBJECT_WAIT));
    }
}
