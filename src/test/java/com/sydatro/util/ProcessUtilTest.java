/*
 * Runs ProcessUtil.main in child JVMs, because it calls System.exit. One test lets --massacre end
 * a shell and the sleep it started and checks that both are gone. The other checks the message and
 * exit status for an unknown option. runMain is also used by ClassPreloaderTest.
 */
package com.sydatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessUtilTest {

    /** Runs ProcessUtil.main in a child JVM, since it calls System.exit. */
    static Process runMain(String... args) throws Exception {
        // The first four slots are the java binary, -cp, the current classpath and the main class;
        // the caller's args are copied after them.
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = ProcessUtil.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr is merged into stdout, so callers read every message from getInputStream.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    @Test
    public void massacreKillsTheTreeItStarted() throws Exception {
        // The shell prints its own pid ($$) and then the background sleep's pid ($!), so pids[0]
        // is the shell and pids[1] the sleep.
        Process tree = new ProcessBuilder("sh", "-c", "sleep 60 & echo $$ $!; wait").start();
        String[] pids = new BufferedReader(new InputStreamReader(tree.getInputStream())).readLine().split(" ");

        Process killer = runMain("--massacre", pids[0]);
        // The killer must exit with 0, and the shell must end within 10 s instead of waiting out
        // the 60 s sleep.
        assertEquals(0, killer.waitFor());
        assertTrue(tree.waitFor(10, TimeUnit.SECONDS));
        String sleepState = ProcessUtil.backtick("ps -o stat= -p " + pids[1]).trim();
        // ps prints nothing once the sleep is gone, or a state starting with Z while it is a
        // zombie not yet reaped; either means it was killed.
        assertTrue(sleepState, sleepState.length() == 0 || sleepState.startsWith("Z"));
    }

    @Test
    public void wrongArgumentSaysWhy() throws Exception {
        Process p = runMain("--bogus");
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        assertEquals("Unrecognized option --bogus", out.readLine());
        assertEquals("Try 'com.sydatro.util.ProcessUtil --help' for more information.", out.readLine());
        // An unknown option ends main with exit status 1.
        assertEquals(1, p.waitFor());
    }
}
