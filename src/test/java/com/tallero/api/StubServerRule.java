package com.tallero.api;

import com.tallero.api.log.TalleroLogging;

import java.io.FileInputStream;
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

    @Override
    protected void before() throws Throwable
    {
        TalleroLogging.initialize(); // the API's logging must be installed before the server logs
        _server = new StubServer(0, new FileInputStream(StubServer.DEFAULT_DATA_FILE));
    }

    @Override
    protected void after()
    {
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
}
