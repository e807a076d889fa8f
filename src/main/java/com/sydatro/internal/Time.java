/*
 * Provides named time sources, each reporting in its own unit and convertible to any TimeUnit. The
 * class initializer tries to load a native library. For each source it then picks the first
 * candidate that returns a nonzero reading without throwing, falling back from native calls to the
 * JDK clocks. A hybrid absolute source is tried between the native and plain absolute clocks only
 * when the system property enable.hybrid.time is true. The CPU-time sources fall back to the
 * monotonic clock, so without native support they report elapsed time.
 */
package com.sydatro.internal;

import com.sydatro.log.LoggingContext;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

/**
 * A source of time from the OS, available to Java via JNI, with pure Java fallbacks.
 */
public abstract class Time
{
    public static final Time ABSOLUTE;
    public static final Time MONOTONIC;

    public static final Time CPU_PROCESS;
    public static final Time CPU_THREAD;

    static
    {
        String logMessage = "";

        try
        {
            // A failure here is recorded rather than thrown. Calls to the native methods then
            // throw UnsatisfiedLinkError, which bestSupported catches and skips.
            System.loadLibrary("time");
        }
        catch (Throwable t)
        {
            logMessage = "; could not load native versions: " + t;
        }

        final AbsoluteTime absoluteTimeImpl = new AbsoluteTime();
        final MonotonicTime monotonicTimeImpl = new MonotonicTime();

        // When the property is unset or false this is null; calling current() on it inside
        // bestSupported throws, is caught, and that candidate is skipped.
        final Time hybridTimeImpl =
            Boolean.parseBoolean(System.getProperty("enable.hybrid.time", "false"))
                ? new HybridTime(absoluteTimeImpl, monotonicTimeImpl)
                : null;

        ABSOLUTE = bestSupported(
            new AbsoluteTimeJNI(),
            hybridTimeImpl,
            absoluteTimeImpl);

        MONOTONIC = bestSupported(new MonotonicTimeJNI(), monotonicTimeImpl);

        // Must come after MONOTONIC is assigned, since MONOTONIC is the fallback here and for
        // CPU_THREAD.
        CPU_PROCESS = bestSupported(
            new CpuProcessTimeJNI(),
            MONOTONIC);

        CPU_THREAD = bestSupported(
            new CpuThreadTimeJNI(),
            MONOTONIC);

        LoggingContext.Factory.create(Time.class).debug("ABSOLUTE is " + ABSOLUTE.getClass() + logMessage);
    }

    /**
     * Returns the first choice whose current() is nonzero and does not throw, reading each choice
     * once. If none qualifies, the exception carries the last throwable as its cause, or null when
     * every choice merely returned zero.
     */
    public static Time bestSupported(Time... choices)
    {
        Throwable lastException = null;

        for (Time choice : choices)
        {
            try
            {
                if (choice.current() != 0)
                    return choice;
            }
            catch (Throwable t)
            {
                lastException = t;
            }
        }

        throw new RuntimeException("No suitable time implementation", lastException);
    }

    public static void describeAll()
    {
        final LoggingContext logger = LoggingContext.Factory.create(Time.class);

        logger.info(ABSOLUTE.describe());
        logger.info(MONOTONIC.describe());
        logger.info(CPU_PROCESS.describe());
        logger.info(CPU_THREAD.describe());
    }

    public String describe()
    {
        // Formats the raw reading in the source's native unit, using the default locale's digit
        // grouping.
        return this + ".current() = "
            + NumberFormat.getInstance().format(current()) + " " + getUnits();
    }

    Time(TimeUnit native_)
    {
        _units = native_;
    }

    public final long currentMicroseconds()
    {
        return current(TimeUnit.MICROSECONDS);
    }

    /**
     * Converts from the native unit with TimeUnit.convert, which truncates when coarsening and
     * saturates on overflow; for example, 1500 ms gives 1500000 µs and 1999 ns gives 1 µs.
     */
    public final long current(TimeUnit desired)
    {
        return desired.convert(current(), _units);
    }

    public abstract long current();

    public final TimeUnit getUnits()
    {
        return _units;
    }

    /**
     * Backed by the loaded native library and unavailable if loading failed.
     */
    static native long absoluteMicros();

    static native long monotonicNanos();

    static native long cpuProcessNanos();
    static native long cpuThreadNanos();

    static final class AbsoluteTime extends Time
    {
        AbsoluteTime()
        {
            // Millisecond resolution, so microsecond results from this source are multiples of
            // 1000.
            super(TimeUnit.MILLISECONDS);
        }

        @Override
        public long current()
        {
            return System.currentTimeMillis();
        }

        @Override
        public String toString()
        {
            return "ABSOLUTE[java]";
        }
    }

    static final class MonotonicTime extends Time
    {
        MonotonicTime()
        {
            super(TimeUnit.NANOSECONDS);
        }

        @Override
        public long current()
        {
            return System.nanoTime();
        }

        @Override
        public String toString()
        {
            return "MONOTONIC[java]";
        }
    }

    static final class AbsoluteTimeJNI extends Time
    {
        AbsoluteTimeJNI()
        {
            super(TimeUnit.MICROSECONDS);
        }

        @Override
        public long current()
        {
            return absoluteMicros();
        }

        @Override
        public String toString()
        {
            return "ABSOLUTE";
        }
    }

    static final class MonotonicTimeJNI extends Time
    {
        MonotonicTimeJNI()
        {
            super(TimeUnit.NANOSECONDS);
        }

        @Override
        public long current()
        {
            return monotonicNanos();
        }

        @Override
        public String toString()
        {
            return "MONOTONIC";
        }
    }

    static final class CpuProcessTimeJNI extends Time
    {
        CpuProcessTimeJNI()
        {
            super(TimeUnit.NANOSECONDS);
        }

        @Override
        public long current()
        {
            return cpuProcessNanos();
        }

        @Override
        public String toString()
        {
            return "CPU_PROCESS";
        }
    }

    static final class CpuThreadTimeJNI extends Time
    {
        CpuThreadTimeJNI()
        {
            super(TimeUnit.NANOSECONDS);
        }

        @Override
        public long current()
        {
            return cpuThreadNanos();
        }

        @Override
        public String toString()
        {
            return "CPU_THREAD";
        }
    }

    /**
     * Native unit fixed at construction; every reading from current() is in this unit.
     */
    private final TimeUnit _units;
}
