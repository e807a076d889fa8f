/*
 * Counting semaphore that hands permits to blocked threads strictly in arrival order. Waiters form
 * a singly linked queue: _lastGranted is its head and starts as a granted sentinel, and
 * _lastEnqueued is its tail. acquire takes a free permit, or appends a Waiter and blocks on that
 * Waiter's own monitor. release gives the permit straight to the next uncanceled waiter, skipping
 * waiters that were interrupted, and only increments _available when nobody is queued.
 */
package com.sydatro.util;

/**
 * An implementation of Semaphore that ensures FIFO ordering
 * of waiting threads.
 */
public class FIFOSemaphore
    implements Semaphore
{
    private static class Waiter
    {
        boolean _granted;
        boolean _canceled;
        Waiter  _next;
    }

    private final int _totalPermits;
    private int _available;
    private Waiter _lastGranted;
    private Waiter _lastEnqueued;

    public FIFOSemaphore(int permits)
    {
        _totalPermits = permits;
        _available = permits;
        _lastGranted = new Waiter();
        _lastGranted._granted = true;
        _lastEnqueued = _lastGranted;
    }

    public int
    getTotalPermits()
    {
        return _totalPermits;
    }

    public void
    acquire()
        throws InterruptedException
    {
        Waiter w = null;
        synchronized (this) {
            if (_available > 0) {
                _available--;
                return;
            }

            // Appended under the semaphore lock, so queue order matches the order in which threads
            // found no permit.
            w = new Waiter(); 
            _lastEnqueued._next = w;
            _lastEnqueued = w;
        }
        // Waiting on the waiter's own monitor lets release wake exactly this thread, and a grant
        // made before wait starts is seen through _granted.
        synchronized (w) {
            while (!w._granted) {
                try {
                    w.wait();
                } catch (InterruptedException e) {
                    if (w._granted) {
                        // caught interrupt, but we already have the permit:
                        // keep it and reassert the interrupt status.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // Marked canceled under w's lock, so a later release sees the flag and passes
                    // the permit on instead of losing it.
                    w._canceled = true;
                    throw e;
                }
            }
            return;
        }
    }

    public void
    release()
    {
        while (true) {
            Waiter w;
            synchronized (this) {
                if (_lastGranted._next == null) {
                    _available++;
                    break;
                }
                // The head moves past this waiter even if it turns out to be canceled, which
                // removes it from the queue.
                w = _lastGranted._next;
                _lastGranted = w;
            }
            // don't hold the queue lock while granting permit!
            synchronized (w) {
                // A canceled waiter gets nothing; the loop tries the next waiter, or returns the
                // permit to _available.
                if (w._canceled) continue;
                w._granted = true;
                w.notifyAll();
                break;
            }
        }
    }
}
