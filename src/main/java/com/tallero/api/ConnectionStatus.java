package com.tallero.api;

/**
 * The connection status of the session.<br>
 * Note that this interface does not provide the means to connect or disconnect.
 */
public interface ConnectionStatus
{
    /**
     * Returns {@code true} if connected.
     *
     * @return {@code true} if connected
     */
    boolean isConnected();

    /**
     * Returns the round trip time between the client and the host, in milliseconds; only valid if connected.
     *
     * @return the round trip time in milliseconds
     */
    int getRoundTripMillis();

    /**
     * Returns the clock skew between the client and the host, in milliseconds; only valid if connected.
     *
     * @return the clock skew in milliseconds
     */
    long getClockSkewMillis();

    /**
     * Returns the time at which the next reconnection will be attempted; only valid if not connected.
     *
     * @return The time of the next attempt
     */
    long getNextAttempt();

    /**
     * Returns the exception that caused the disconnect, if known; only valid if not connected.
     *
     * @return The disconnect cause, as an exception, if known.
     */
    Throwable getDisconnectCause();
}
