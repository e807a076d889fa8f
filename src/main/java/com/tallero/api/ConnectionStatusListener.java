package com.tallero.api;

/**
 * Interface for classes that want to receive notifications of connection/disconnection status events.
 */
public interface ConnectionStatusListener
{
    /**
     * Called when the connection status changes.
     *
     * @param source    The API instance
     * @param oldStatus The old value
     * @param newStatus The new value
     */
    void connectionStatusChanged(TalleroApi source, ConnectionStatus oldStatus, ConnectionStatus newStatus);
}
