package com.tallero.api;

/**
 * Immutable connection status of the session. A connected status carries the round trip time and clock skew; a
 * disconnected status carries the disconnect cause (if known) and the time of the next connection attempt.
 */
class ConnectionStatusImpl implements ConnectionStatus
{
    /**
     * Fields that do not apply to the current state hold 0, 0L or null. This keeps equals and
     * hashCode consistent between two statuses of the same state.
     */
    private final boolean _connected;

    private final int _roundTripMillis;
    private final long _clockSkewMillis;

    private final Throwable _disconnectCause;

    private final long _nextAttempt;


    /**
     * Constructor for a connected status.
     *
     * @param roundTripMillis The round trip time in milliseconds (between the client and host)
     * @param clockSkewMillis The clock skew time in milliseconds (between the client and host)
     */
    ConnectionStatusImpl(int roundTripMillis, long clockSkewMillis)
    {
        _connected = true;

        _roundTripMillis = roundTripMillis;
        _clockSkewMillis = clockSkewMillis;

        _disconnectCause = null;

        // A connected status always has next attempt 0L and a null cause.
        _nextAttempt = 0L;
    }


    /**
     * Constructor for a disconnected status.
     *
     * @param disconnectCause The exception that caused the disconnect (if known)
     * @param nextAttempt     The time at which the next connect attempt will occur
     */
    ConnectionStatusImpl(Throwable disconnectCause, long nextAttempt)
    {
        _connected = false;

        _roundTripMillis = 0;
        _clockSkewMillis = 0L;

        _disconnectCause = disconnectCause;

        _nextAttempt = nextAttempt;
    }


    /** {@inheritDoc} */
    public boolean isConnected()
    {
        return _connected;
    }


    /** {@inheritDoc} */
    public int getRoundTripMillis()
    {
        return _roundTripMillis;
    }


    /** {@inheritDoc} */
    public long getClockSkewMillis()
    {
        return _clockSkewMillis;
    }


    /** {@inheritDoc} */
    public Throwable getDisconnectCause()
    {
        return _disconnectCause;
    }


    /** {@inheritDoc} */
    public long getNextAttempt()
    {
        return _nextAttempt;
    }


    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // 80 is only an initial capacity; the builder grows if the cause text is longer.
        final StringBuilder sb = new StringBuilder(80);
        sb.append("connected{").append(_connected);
        if (_connected)
        {
            sb.append("} roundTripMillis{").append(_roundTripMillis);
            sb.append("} clockSkewMillis{").append(_clockSkewMillis);
        }
        else
        {
            sb.append("} nextAttempt{").append(_nextAttempt);
        }
        // Only the disconnected constructor can set a cause. For example, connected(40, 5L) prints
        // "connected{true} roundTripMillis{40} clockSkewMillis{5}".
        if (_disconnectCause != null)
        {
            sb.append("} disconnectCause{").append(_disconnectCause);
        }
        return sb.append("}").toString();
    }


    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ConnectionStatusImpl that = (ConnectionStatusImpl)o;

        if (_clockSkewMillis != that._clockSkewMillis)
        {
            return false;
        }
        if (_connected != that._connected)
        {
            return false;
        }
        if (_nextAttempt != that._nextAttempt)
        {
            return false;
        }
        if (_roundTripMillis != that._roundTripMillis)
        {
            return false;
        }
        // Throwable does not override equals, so two causes match only if they are the same
        // instance or a subclass defines equality.
        if (_disconnectCause != null ? !_disconnectCause.equals(that._disconnectCause) : that._disconnectCause != null)
        {
            return false;
        }

        return true;
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        int result = (_connected ? 1 : 0);
        result = 31 * result + _roundTripMillis;
        // Folds the 64-bit value into 32 bits in the same way as Long.hashCode, so that the high
        // bits still count.
        result = 31 * result + (int)(_clockSkewMillis ^ (_clockSkewMillis >>> 32));
        result = 31 * result + (_disconnectCause != null ? _disconnectCause.hashCode() : 0);
        result = 31 * result + (int)(_nextAttempt ^ (_nextAttempt >>> 32));
        return result;
    }
}
