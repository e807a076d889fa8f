/*
 * Tests TalleroApi sessions against a stub server that StubServerRule sets up around each test.
 * One session connects and registers its MBean, then disconnects and is disposed; the test checks
 * the listener and the MBean count. Logins with a wrong password or an unknown user are refused
 * with a cause message. Disposing after a disconnect must return, and createInstance must use the
 * URL passed to it.
 */
package com.tallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;

public class ConnectTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void logsInWithTheRightPasswordAndIsRefusedWithAWrongOne() throws Exception
    {
        TalleroApi api = server.createApi("trader1", "secret1");
        // Access is synchronized on the list, because the listener adds to it on the API's thread
        // while the test reads it.
        final List<Boolean> seen = new ArrayList<Boolean>();
        api.addConnectionStatusListener(new ConnectionStatusListener()
        {
            public void connectionStatusChanged(TalleroApi source, ConnectionStatus oldStatus, ConnectionStatus newStatus)
            {
                synchronized (seen)
                {
                    seen.add(newStatus.isConnected());
                }
            }
        });
        // The trailing * lets the pattern match a TalleroApi MBean for trader1 whatever other key
        // properties it has.
        ObjectName pattern = new ObjectName("com.tallero.api:type=TalleroApi,username=trader1,*");
        try
        {
            assertTrue(api.connect());
            assertTrue(api.getConnectionStatus().isConnected());
            api.registerMBean(); // before anything asks for the platform MBean server
            assertEquals(1, ManagementFactory.getPlatformMBeanServer().queryNames(pattern, null).size());
            assertTrue(api.disconnect());
            assertFalse(api.getConnectionStatus().isConnected());
            synchronized (seen)
            {
                // the listener hears of changes on the API's own thread
                for (long end = System.currentTimeMillis() + 5000;
                     !seen.get(seen.size() - 1).equals(Boolean.FALSE) && System.currentTimeMillis() < end; )
                    seen.wait(50);
                // At least one connected status must have been heard before the final disconnected
                // one.
                assertTrue(seen.contains(Boolean.TRUE));
                assertEquals(Boolean.FALSE, seen.get(seen.size() - 1));
            }
        }
        finally
        {
            api.dispose();
        }
        // Once disposed, no MBean matches, so dispose also unregisters it.
        assertEquals(0, ManagementFactory.getPlatformMBeanServer().queryNames(pattern, null).size());

        // A wrong password and an unknown user both get the same refusal message.
        for (String[] login : new String[][] { {"trader1", "wrong"}, {"nobody", "secret1"} })
        {
            TalleroApi refused = server.createApi(login[0], login[1]);
            try
            {
                assertFalse(refused.connect());
                ConnectionStatus status = refused.getConnectionStatus();
                assertFalse(status.isConnected());
                assertEquals("login refused: unknown user name or wrong password",
                             status.getDisconnectCause().getMessage());
            }
            finally
            {
                refused.dispose();
            }
        }
    }

    /**
     * The timeout fails the test if dispose blocks after a disconnect.
     */
    @Test(timeout = 10000)
    public void disposeAfterDisconnectReturns() throws Exception
    {
        TalleroApi api = server.createApi("trader1", "secret1");
        assertTrue(api.connect());
        // The stub server holds two trades for that day.
        assertEquals(2, api.downloadTrades("20261211").length);
        assertTrue(api.disconnect());
        api.dispose();
    }

    @Test
    public void connectsToTheServerUrlGivenToCreateInstance() throws Exception
    {
        Properties props = server.properties("trader1", "secret1");
        // Without SERVER_URL in the properties, the URL passed to createInstance is the only one
        // the session can use.
        props.remove(TalleroApi.SERVER_URL);
        TalleroApi api = TalleroApi.createInstance(server.getUrl(), props);
        try
        {
            assertTrue(api.connect());
        }
        finally
        {
            api.dispose();
        }
    }
}
