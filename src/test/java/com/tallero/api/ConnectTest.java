package com.tallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        try
        {
            assertTrue(api.connect());
            assertTrue(api.getConnectionStatus().isConnected());
            assertTrue(api.disconnect());
            assertFalse(api.getConnectionStatus().isConnected());
        }
        finally
        {
            api.dispose();
        }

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
}
