package com.tallero.api;

/**
 * Factory interface for obtaining external feed API's. 
 */
public interface ExternalFeedApiFactory extends FeedApiFactory
{
    /**
     * Creates an API for an external feed.
     *
     * @param externalAlpID The external organisation ID
     * @param streamKey     A key, unique within this external organisation, that identifies this particular feed.
     * @param handler       The HandshakeHandler that will be called each time a handshake is requested.
     */
    ExternalFeedApi createExternalFeedApi(String externalAlpID, int streamKey, HandshakeHandler handler);
}
