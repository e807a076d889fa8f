package com.sydatro.gui;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.ExceptionUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class helper for {@link Perishable}.
 */
public class AbstractPerishable
    implements Perishable {

    /**
     * Static logging context for this class.
     */
    private static final LoggingContext log = LoggingContext.Factory.create(AbstractPerishable.class);


    /**
     * Object to lock.
     */
    private final Object _objectToLock;


    /**
     * Source.
     */
    private final Perishable _source;


    /**
     * Freshness flag.
     */
    private boolean _fresh;


    /**
     * Disconnected flag.
     */
    private boolean _disconnected;


    /**
     * Listeners.
     * <p>
     * Can't use normal list because if listener removes itself from the list during
     * notification, a {@link java.util.ConcurrentModificationException} is thrown.
     */
    private final CopyOnWriteArrayList<Perishable.Listener> _listeners = new CopyOnWriteArrayList<Listener>();


    /**
     * Constructor.
     */
    protected AbstractPerishable() {
        // By default, lock on this object and report itself as the event source.
        _objectToLock = this;
        _source = this;
    }


    /**
     * Constructor.
     *
     *@param objectToLock  object with which this object synchronizes
     *@param source        source
     */
    protected AbstractPerishable(Object objectToLock, Perishable source) {
        // This lets a helper share its owner's lock and appear to listeners as that owner.
        _objectToLock = objectToLock;
        _source = source;
    }


    /**
     * @see Perishable#disconnect
     */
    public void disconnect() {
        synchronized(_objectToLock) {
            // A repeat call returns without firing. After the first call _fresh stays false,
            // because setFresh ignores disconnected objects.
            if (_disconnected && !_fresh) {
                return;
            }
            _fresh = false;
            _disconnected = true;
        }
        // Listeners run after the lock is released, so callbacks into this object don't run while
        // _objectToLock is held.
        firePerishableStateChanged(false, true);
    }


    /**
     * @see Perishable#isFresh
     */
    public boolean isFresh() {
        synchronized(_objectToLock) {
            return _fresh;
        }
    }


    /**
     * Freshness flag mutator.
     *
     *@param  fresh  freshness flag
     */
    protected void setFresh(boolean fresh) {
        final boolean disconnected;
        synchronized(_objectToLock) {
            // Disconnection is permanent. Equal values are skipped, so listeners see only real
            // transitions.
            if (_disconnected || _fresh == fresh) {
                return;
            }
            _fresh = fresh;
            // This snapshot is taken under the lock; given the check above it is always false
            // here.
            disconnected = _disconnected;
        }
        firePerishableStateChanged(fresh, disconnected);
    }


    /**
     * @see Perishable#isDisconnected
     */
    public boolean isDisconnected() {
        synchronized(_objectToLock) {
            return _disconnected;
        }
    }


    /**
     * @see Perishable#addPerishableListener
     */
    public void addPerishableListener(Perishable.Listener listener) {
        _listeners.add(listener);
        if (log.isDebugEnabled()) {
            // The Exception is never thrown; it only records the caller's stack trace in the log.
            log.debug("addPerishableListener: " + _source.getClass().getName() + " now has " + _listeners.size() + " perishable listeners", new Exception());
        }
    }


    /**
     * @see Perishable#removePerishableListener
     */
    public void removePerishableListener(Perishable.Listener listener) {
        _listeners.remove(listener);
        if (log.isDebugEnabled()) {
            log.debug("removePerishableListener: " + _source.getClass().getName() + " now has " + _listeners.size() + " perishable listeners", new Exception());
        }
    }


    /**
     * Perishable listener accessor.
     *
     *@return  live list of perishable listeners
     */
    protected List<Perishable.Listener> getPerishableListeners() {
        // This is a read-only view of the live list, so it reflects later adds and removes.
        return Collections.unmodifiableList(_listeners);
    }


    /**
     * Fire perishable state changed event.
     *
     *@param fresh         fresh value
     *@param disconnected  disconnected value
     */
    protected void firePerishableStateChanged(boolean fresh, boolean disconnected) {
        // Iteration uses a snapshot, so a listener that removes itself during notification doesn't
        // disturb this pass.
        for (Perishable.Listener listener : _listeners) {
            try {
                listener.perishableStateChanged(_source, fresh, disconnected);
            } catch (RuntimeException e) {
                // A failing listener does not stop the rest from being notified; Errors are not
                // caught.
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }


    /**
     * Wait until perishable freshens.
     *
     *@param  perishable   perishable to wait for
     *@param  sleepMillis  maximum milliseconds to wait for freshening
     *@return              true if perishable freshened, false if timed out
     */
    public static boolean waitUntilFresh(
        Perishable perishable,
        int sleepMillis) {
        if (perishable.isFresh()) {
            return true;
        }
        // This private zero-length array serves only as the monitor for wait and notifyAll.
        final byte[] lock = new byte[0];
        perishable.addPerishableListener(new Perishable.Listener() {
            public void perishableStateChanged(Perishable source, boolean fresh, boolean disconnected) {
                if (fresh) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    // The listener removes itself after the first freshening it sees.
                    perishable.removePerishableListener(this);
                }
            }
        });
        // The deadline is checked after each slice and is inclusive. For example, sleepMillis 2500
        // returns false near 3000 ms, and 0 still waits one slice.
        long startTimestamp = System.currentTimeMillis();
        do {
            synchronized (lock) {
                // Re-checking under the lock closes the gap after registration; a notifyAll cannot
                // slip in between this check and wait.
                if (perishable.isFresh()) {
                    return true;
                }
                try {
                    // One-second slices let the deadline be re-checked. An interrupt just ends the
                    // slice early.
                    lock.wait(1000);
                } catch (java.lang.InterruptedException e) {
                }
            }
        } while (System.currentTimeMillis() <= startTimestamp + sleepMillis);
        return false;
    }
}
