package com.sydatro.util;

import com.sydatro.log.LoggingContext;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread that periodically fires a tick event to registered callbacks every 500ms.
 * There are two control variants: either call {@link Thread#sleep} in between ticks,
 * or use {@link Object#wait}.
 *
 * @see java.util.Timer
 */
public class ClockTickThread
        extends Thread {

    private final LoggingContext log = LoggingContext.Factory.create(getClass());

    /** how long to wait between calls to fire callbacks */
    public static final int TICK_INTERVAL_MILLIS = 500;

    // how to handle tick events
    public static final int USE_THREAD_SLEEP = 0;
    public static final int USE_OBJECT_WAIT = 1;

    // singletons
    private static ClockTickThread sleepInstance;
    private static ClockTickThread waitInstance;

    /** get the shared instance of a clock tick thread for the given tick policy */
    public static synchronized ClockTickThread getInstance(int tickPolicy) {
        // One thread per policy, created and started on first request. The method is synchronized
        // so concurrent first calls cannot start two threads for the same policy.
        if (tickPolicy == USE_THREAD_SLEEP) {
            if (sleepInstance==null) {
                sleepInstance = new ClockTickThread(USE_THREAD_SLEEP);
                sleepInstance.start();
            }
            return sleepInstance;
        }

        else if (tickPolicy == USE_OBJECT_WAIT) {
            if (waitInstance==null) {
                waitInstance = new ClockTickThread(USE_OBJECT_WAIT);
                waitInstance.start();
            }
            return waitInstance;
        }

        else {
            throw new IllegalArgumentException("Unknown tick policy "+tickPolicy);
        }
    }


    /**
     * Copy-on-write lets callbacks be added or removed while a tick is firing. A loop in progress
     * keeps iterating its snapshot.
     */
    private final CopyOnWriteArrayList<Callback> _callbacks = new CopyOnWriteArrayList<Callback>();
    private final int _tickPolicy;
    /**
     * This lock is static, so both instances share it. It is never notified in this class, so each
     * wait ends on its timeout or a spurious wakeup.
     */
    private static final Object _waitLock = new Object();

    /** construct with the given tick policy */
    private ClockTickThread(int tickPolicy) {
        super("ClockTickThread");
        _tickPolicy = tickPolicy;
        // As a daemon, this thread does not keep the JVM alive on its own.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        log.debugCall("run");
        // The loop never exits, and interrupts are swallowed below, so an interrupt cannot stop
        // the thread. Each period is 500ms plus the time the callbacks take, so ticks drift.
        do {
            fireCallbacks();
            if (_tickPolicy==USE_THREAD_SLEEP) {
                threadSleep();
            }
            else {
                objectWait();
            }
        }
        while (true);
    }

    private void threadSleep() {
        try { Thread.sleep(TICK_INTERVAL_MILLIS); } catch (InterruptedException e) {}
    }

    private void objectWait() {
        synchronized (_waitLock) {
            try { _waitLock.wait(TICK_INTERVAL_MILLIS); } catch (InterruptedException e) {}
        }
    }

    /** fire all registered callbacks */
    private void fireCallbacks() {
        // Callbacks run one after another on this thread, so a slow one delays the rest. Catching
        // Throwable keeps one failing callback from killing the thread.
        for (Callback c : _callbacks) {
            try {
                c.clockTickElapsed(this);
            }
            catch (Throwable e) {
                log.warn("fireCallbacks: discarding exception and continuing", e);
            }
        }
    }

    /**
     * Duplicates are kept, so a callback added twice fires twice per tick. Remove drops one
     * occurrence.
     */
    public void addClockTickCallback(Callback c) { _callbacks.add(c); }
    
    public void removeClockTickCallback(Callback c) { _callbacks.remove(c); }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Usage: ClockTickThread <tickPolicy>");
            return;
        }

        ClockTickThread.getInstance(Integer.parseInt(args[0]))
                .addClockTickCallback(new ClockTickThread.Callback() {
                    @Override
                    public void clockTickElapsed(ClockTickThread th) {
                        System.out.println("TICK: "+StringUtil.getUTCTimeOfDayMillis(System.currentTimeMillis()));
                    }
                });

        // never return
        Object waitObj = new Object();
        // Keeps main alive, since the daemon tick thread would not.
        do {
            synchronized (waitObj) {
                try { waitObj.wait(); } catch (InterruptedException e) { }
            }
        }
        while(true);
    }

    /** callback used to receive clock tick events */
    public interface Callback {
        void clockTickElapsed(ClockTickThread ctt);
    }

}
