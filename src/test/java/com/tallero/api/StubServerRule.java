/*
 * A JUnit rule that, around each test, installs the API's logging, starts a StubServer with the
 * sample data file and, afterwards, disposes every API instance handed out by connect before
 * closing the server. Tests get the server's address from getUrl, login properties from
 * properties, an unconnected instance from createApi, or a logged-in instance from connect. Only
 * the instances from connect are tracked and disposed by the rule; those from createApi are left
 * to the caller.
 */
package com.tallero.api;

import static org.junit.Assert.assertTrue;

import com.tallero.api.log.TalleroLogging;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Starts the stand-in server of stubs/ in-process on a free port with the sample data
 * (stubs/data/sample.xml) before each test and stops it after.
 * <pre>
 *   &#64;Rule public StubServerRule server = new StubServerRule();
 *   TalleroApi api = server.createApi("trader1", "secret1");
 * </pre>
 */
public class StubServerRule extends ExternalResource
{
    private StubServer _server;
    /**
     * Filled only by connect and emptied by after(), so each tracked instance is disposed exactly
     * once.
     */
    private final List<TalleroApi> _apis = new ArrayList<TalleroApi>();

    @Override
    protected void before() throws Throwable
    {
        TalleroLogging.initialize(); // the API's logging must be installed before the server logs
        // Port 0 lets the server pick a free port; getUrl reads the real one back through getPort,
        // so the URL is valid only after before() has run.
        _server = new StubServer(0, new FileInputStream(StubServer.DEFAULT_DATA_FILE));
    }

    @Override
    protected void after()
    {
        // remove(i) also empties the list, so a second run of after() has nothing left to dispose.
        for (int i = _apis.size() - 1; i >= 0; i--) // the APIs connect() gave out, last first, before the server
            _apis.remove(i).dispose();
        try
        {
            _server.close();
        }
        catch (Exception e)
        {
            // the test is over
        }
    }

    public StubServer getServer()
    {
        return _server;
    }

    public String getUrl()
    {
        return "http://localhost:" + _server.getPort();
    }

    /** The properties TalleroApi.createInstance needs to log in to this server. */
    public Properties properties(String username, String password)
    {
        Properties props = new Properties();
        props.setProperty(TalleroApi.USERNAME, username);
        props.setProperty(TalleroApi.PASSWORD, password);
        props.setProperty(TalleroApi.SERVER_URL, getUrl());
        return props;
    }

    /** A new, not yet connected, API instance for this server. */
    public TalleroApi createApi(String username, String password) throws ApiException
    {
        return TalleroApi.createInstance(getUrl(), properties(username, password));
    }

    /** A new API instance, asserted connected to this server; disposed after the test. */
    public TalleroApi connect(String username, String password) throws ApiException
    {
        TalleroApi api = createApi(username, password);
        // Added before the assertion, so the instance is still disposed when connect() returns
        // false and the test fails here.
        _apis.add(api);
        assertTrue(api.connect());
        return api;
    }
}
