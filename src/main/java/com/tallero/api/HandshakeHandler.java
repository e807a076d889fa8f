/*
 * A callback that receives each handshake along with the feed API that produced it.
 */
package com.tallero.api;

public interface HandshakeHandler {
  public void onHandshake(ExternalFeedApi api, Handshake handshakeInfo);
}
