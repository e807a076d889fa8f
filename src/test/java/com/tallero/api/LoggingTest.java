/*
 * Installs a global log listener and checks that a successful login is logged at INFO. With the
 * minimum severity raised to WARN, that message must be dropped while a refused login still
 * arrives at ERROR. Both global settings are restored at the end.
 */
package com.tallero.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallero.api.log.LogListener;
import com.tallero.api.log.TalleroLogging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;

public class LoggingTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void logListenerGetsTheApiMessagesAtOrAboveTheMinimumSeverity() throws Exception
    {
        // CopyOnWriteArrayList lets the listener add from session threads while the test iterates
        // in contains.
        final List<String> messages = new CopyOnWriteArrayList<String>();
        TalleroLogging.setLogListener(new LogListener()
        {
            public void onLogMessage(long epochMillis, int level, String name, Object msg, Throwable e)
            {
                // Each entry is the level number, a space and the message, so contains can match
                // on the level as a prefix.
                messages.add(level + " " + msg);
            }
        });
        try
        {
            TalleroApi api = server.createApi("trader1", "secret1");
            assertTrue(api.connect());
            // the session thread logs the authentication right after connect() is released
            for (int i = 0; i < 100 && !contains(messages, "", "connect: authenticated"); i++)
                Thread.sleep(50);
            api.dispose();
            // Only an INFO-level entry with that text counts.
            assertTrue(messages.toString(), contains(messages, LogListener.INFO + " ", "connect: authenticated"));

            messages.clear();
            // Raising the minimum to WARN drops INFO messages, so the successful login below must
            // leave no "authenticated" entry.
            TalleroLogging.setMinimumSeverity(LogListener.WARN);
            for (String password : new String[] {"secret1", "wrong"})
            {
                api = server.createApi("trader1", password);
                api.connect();
                api.dispose();
            }
            assertFalse(messages.toString(), contains(messages, "", "connect: authenticated"));
            // The refused login is still logged, at ERROR.
            assertTrue(messages.toString(), contains(messages, LogListener.ERROR + " ", "login refused"));
        }
        finally
        {
            // These settings are global through static calls, so they are reset here to keep them
            // from reaching later tests.
            TalleroLogging.setMinimumSeverity(LogListener.INFO);
            TalleroLogging.setLogListener(null);
        }
    }

    private static boolean contains(List<String> messages, String prefix, String text)
    {
        for (String m : messages)
            if (m.startsWith(prefix) && m.contains(text))
                return true;
        return false;
    }
}
