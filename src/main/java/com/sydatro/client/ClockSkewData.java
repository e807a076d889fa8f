/*
 * Keeps the session's estimate of client-server clock correction, folded in from reported skew
 * samples, and drives pinging of the active connection. A pinger is a runnable that re-posts
 * itself through the session's invokeLater and enqueues one ping conversation item per run. Only
 * the runnable currently stored in _pinger keeps going, so startNewPinger replaces the loop and
 * any older one stops at its next run. A quick ping sequence uses its own interval for a set
 * number of pings before falling back to the regular interval. Mutable fields are guarded by this
 * object's monitor.
 */
package com.sydatro.client;

/**
 * Maintains client-server clock roundtrip ping state.
 *
 */
class ClockSkewData
{
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private final Session _session;

    private Runnable _pinger;

    private long _timeMilliCorrection = 0;
    private int _timeMilliCorrectionSamples = 0;

    private int _quickPingsLeft = 0;
    private int _quickPingInterval = 1000;
    private long _nextPingTime = 0;
    private int _pingInterval = Session.INITIAL_PING_INTERVAL;

    /**
     * Incremented for each ping sent and passed as the first PingImpl argument.
     */
    private int _nextSlot = 987654;

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    ClockSkewData ( Session session )
    {
        _session = session;
    }

    public synchronized int getPingInterval ()
    {
        return _pingInterval;
    }

    // -------------------------------------------------------------------------
    // Skew estimation methods
    // -------------------------------------------------------------------------

    /**
     * @return the current estimated clock correction in milliseconds
     */
    public synchronized long getTimeMilliCorrection ()
    {
        return _timeMilliCorrection;
    }

    /**
     * Weights the stored correction by the sample count, capped at 9, and adds half the divisor to
     * round. With no samples, a first skew of 100 becomes the correction; a following skew of 103
     * gives (206 + 200 + 2) / 4 = 102. Integer division truncates toward zero, so negative values
     * round differently.
     */
    public synchronized void reportSkewDataPoint ( long skew )
    {
        // rounded running average over at most the last ten samples
        long effectiveSamples = Math.min ( _timeMilliCorrectionSamples, 9 );
        _timeMilliCorrection = ( 2L * skew + 2L * _timeMilliCorrection * effectiveSamples +
                                 effectiveSamples + 1L ) /
                               ( 2L * ( effectiveSamples + 1L ) );
        _timeMilliCorrectionSamples++;
    }

    // -------------------------------------------------------------------------
    // Ping transmission methods
    // -------------------------------------------------------------------------

    public void setPingInterval ( int interval )
    {
        if ( interval <= 0 )
        {
            throw new IllegalArgumentException ( "ping interval must be positive" );
        }

        int oldInterval;
        long nextPingTime;

        synchronized ( this )
        {
            oldInterval = _pingInterval;
            _pingInterval = interval;
            nextPingTime = _nextPingTime;
        }

        // A pinger is restarted only when the interval shrinks on an open connection and the next
        // ping is more than two new intervals away. For a ping due in 50000 ms, a new interval of
        // 5000 restarts it at once; otherwise the new interval applies from the next cycle.
        Connection active = _session.getActiveConnection ();
        // if open, then adjust automatic pinger
        if ( ( active != null ) &&
             ( !active.isClosed () ) &&
             ( interval < oldInterval ) )
        {
            long now = System.currentTimeMillis ();
            // if currently initialized and over two intervals from now
            if ( ( nextPingTime > 0 ) &&
                 ( nextPingTime > now + interval * 2 ) )
            {
                // cancel existing automatic pinger by changing reference and start a new one
                startNewPinger ( active );
            }
        }

        // otherwise changes will be activated on next pinger cycle
    }

    public void beginQuickPingSequence ( int interval, int count, boolean rekey )
    {
        if ( interval <= 0 )
        {
            throw new IllegalArgumentException ( "ping interval must be positive" );
        }

        synchronized ( this )
        {
            _quickPingInterval = interval;
            // A count of zero or less gives no quick pings.
            _quickPingsLeft = count;

            // Rekeying drops the current estimate, so the next sample replaces it outright.
            if ( rekey )
            {
                _timeMilliCorrection = 0;
                _timeMilliCorrectionSamples = 0;
            }
        }

        Connection active = _session.getActiveConnection ();
        // if open, then start a new pinger
        if ( ( active != null ) &&
             ( !active.isClosed () ) )
        {
            startNewPinger ( active );
        }
    }

    /**
     * Replacing _pinger retires the previous runnable, and setting _nextPingTime to now marks the
     * pinger as started for setPingInterval's check; the first ping is posted with no delay.
     */
    public synchronized void startNewPinger ( final Connection conn )
    {
        Runnable runnable = new Runnable ()
            {
                public String toString ()
                {
                    return "ClockSkewData ping transmitter";
                }

                public void run ()
                {
                    // A pinger bound to a connection that is no longer active stops without
                    // rescheduling.
                    Connection current = _session.getActiveConnection ();

                    // bail if connection does not match
                    if ( current != conn )
                    {
                        return;
                    }

                    int delay;
                    long now;

                    synchronized ( ClockSkewData.this )
                    {
                        // allow changes in interval, but check to see if still the main pinger
                        if ( this != _pinger )
                        {
                            return;
                        }

                        delay = _pingInterval;
                        // Quick pings take priority until their count runs out.
                        if ( _quickPingsLeft > 0 )
                        {
                            delay = _quickPingInterval;
                            _quickPingsLeft--;
                        }

                        // do calculations in lock
                        now = System.currentTimeMillis ();
                        _nextPingTime = now + delay;
                    }

                    // Sent outside the lock; the runnable then schedules itself again after the
                    // chosen delay.
                    current.enqueueConversationItem ( new AbstractConnection.PingImpl (
                        _nextSlot++, now, 0, 0, 0 ) );
                    _session.invokeLater ( this, delay );
                }
            };

        _pinger = runnable;
        _nextPingTime = System.currentTimeMillis ();

        _session.invokeLater ( runnable );
    }
}
