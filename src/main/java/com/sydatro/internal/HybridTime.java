/*
 * Produces microsecond absolute time that never falls below a value already returned to any
 * thread, by adding a per-thread offset (epoch) to a monotonic reading. Each thread takes its
 * offset from the absolute source on its first call. A shared atomic holds the latest value handed
 * out, and a compare-and-set loop publishes each result. The absolute source is read again only
 * when results cross a coarse boundary, and the offset is reset when the two sources disagree by
 * more than a set limit.
 */
package com.sydatro.internal;

import com.sydatro.log.LoggingContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A combination of an absolute time source with a high-accuracy monotonic time source,
 * this hybrid provides absolute time that never runs backwards and only re-synchronises
 * with the absolute "wall clock" of the machine when the two drift apart noticeably.
 */
public final class HybridTime extends Time
{
    private final Time _absoluteTimeImpl;
    private final Time _monotonicTimeImpl;

    /**
     * Latest value returned by any thread, shared so that results stay non-decreasing across
     * threads; it starts at zero, so the first call passes the ordering check.
     */
    private final AtomicLong _lastMicros = new AtomicLong(0);
    /**
     * Per-thread offset that turns a monotonic reading into absolute time; null until this
     * thread's first call.
     */
    private final ThreadLocal<Long> _epochMicros   = new ThreadLocal<Long>();

    public HybridTime(Time absoluteTimeImpl, Time monotonicTimeImpl)
    {
        super(TimeUnit.MICROSECONDS);

        _absoluteTimeImpl  = absoluteTimeImpl;
        _monotonicTimeImpl = monotonicTimeImpl;
    }

    @Override
    public long current()
    {
        long nowMicros;
        String logMessage;
        long startMicros;

        final long monotonicNow   = _monotonicTimeImpl.currentMicroseconds();
        final Long theEpochMicros = _epochMicros.get();
        final long epochMicros;

        if (theEpochMicros == null)
        {
            nowMicros = _absoluteTimeImpl.currentMicroseconds();

            // Chosen so that the offset plus the monotonic reading reproduces the absolute reading
            // just taken.
            epochMicros = nowMicros - monotonicNow;

            _epochMicros.set(epochMicros);
        }
        else
        {
            epochMicros = theEpochMicros;

            nowMicros = epochMicros + monotonicNow;
        }

        do
        {
            startMicros = _lastMicros.get();

            logMessage = null;

            // Clamping also shifts this thread's offset, so later readings continue from the
            // clamped value instead of being clamped again.
            if (nowMicros < startMicros)
            {
                // never hand out a time earlier than one already returned
                nowMicros = startMicros;

                final long adjust = nowMicros - monotonicNow - epochMicros;

                if (adjust > MAX_ADJUST)
                    logMessage = "current: adjusting epoch by " + (adjust / 1000000.0) + " s";
                
                _epochMicros.set(nowMicros - monotonicNow);
            }
            else if ((startMicros & DRIFT_CHECK_MASK) != (nowMicros & DRIFT_CHECK_MASK))
            {
                final long absoluteNow = _absoluteTimeImpl.currentMicroseconds();
                final long adjust = absoluteNow - monotonicNow - epochMicros;

                // MAX_ADJUST is 100000 µs, so an absolute clock 0.3 s ahead of the extrapolated
                // time gives adjust 300000 and a forward step to absoluteNow.
                if (adjust > MAX_ADJUST)
                {
                    logMessage = "current: stepping forward " + (adjust / 1000000.0)
                        + " s to catch up with real time";
                
                    _epochMicros.set(absoluteNow - monotonicNow);

                    nowMicros = absoluteNow;
                }
                else if (adjust < -MAX_ADJUST)
                {
                    logMessage = "current: stepping backward " + (-adjust / 1000000.0)
                        + " s to re-synch with real time";
                
                    _epochMicros.set(absoluteNow - monotonicNow);

                    // A backward resync still never returns less than the last value handed out.
                    nowMicros = Math.max(absoluteNow, startMicros);
                }
            }
        }
        while (!_lastMicros.compareAndSet(startMicros, nowMicros));

        if (logMessage != null)
            LoggingContext.Factory.create(getClass()).info(logMessage);

        return nowMicros;
    }

    @Override
    public String toString()
    {
        return "ABSOLUTE[hybrid]";
    }

    private static final long DRIFT_CHECK_MASK = (~0x3ffffL);
    private static final long MAX_ADJUST = 100000L;
}
