package com.tallero.api;

/**
 * Management operations exposed once TalleroApi.registerMBean has been called.
 */
public interface TalleroApiMBean
{
    /** Starts acquiring resources to connect. */
    public void beginConnect();
    
    /** Starts closing all connections. */
    public void beginDisconnect();

    /** Disconnects and clean up resources.
     * Non reversible, object should not be used after calling this method.
     */
    public void dispose();
}
