/*
 * Base for per-key singletons that a holder keeps only through weak references, so an instance can
 * be garbage collected once nothing else refers to it. InstanceHolder.getInstance hands out the
 * live instance for a key or builds a new one, replacing any instance that is disconnected. An
 * instance can pin itself by clearing allowsGC, which places it in a static identity map that
 * holds it strongly. When an unpinned instance is finalized, it disconnects and removes its
 * cleared holder entry.
 */
package com.tallero.util;

import com.sydatro.gui.AbstractPerishable;
import com.sydatro.log.LoggingContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class AbstractWeakSingleton<K, T extends AbstractWeakSingleton<K,T>>
    extends AbstractPerishable {

    protected abstract static class InstanceHolder<K, T extends AbstractWeakSingleton<K,T>> {

        private final Map<K, WeakReference<T>> _instanceWeakRefMap
            = new HashMap<K, WeakReference<T>>();

        /**
         * Synchronized, so concurrent callers for one key share a single construction. A cleared
         * reference and a disconnected instance both count as absent.
         */
        public synchronized T getInstance(K key) {

            WeakReference<T> tRef = _instanceWeakRefMap.get(key);
            T t = (tRef == null ? null : tRef.get());
            if (t != null && t.isDisconnected()) { t = null; }
            if (t == null) {
                t = newInstance(key, this);
                _instanceWeakRefMap.put(key, new WeakReference<T>(t));
                // Released only after newInstance has returned and the instance is stored, so
                // threads in waitUntilFullyInitialized proceed once construction has completed.
                t._latch.countDown();
            }
            return t;
        }
        
        protected abstract T newInstance(K key, InstanceHolder<K,T> holder);

        private synchronized void remove(K key) {
            WeakReference<T> ref = _instanceWeakRefMap.get(key);
            // Removes the entry only if its referent is gone; if a newer live instance has since
            // been stored under the key, that entry is kept.
            if (ref != null && ref.get() == null) {
                _instanceWeakRefMap.remove(key);
            }
        }
    }
    
    private static final LoggingContext log = LoggingContext.Factory.create(AbstractWeakSingleton.class);

    /**
     * Holds strong references to pinned instances. It is identity based, so instances with
     * overridden equals or hashCode do not collide; the values are always null.
     */
    private static final IdentityHashMap<AbstractWeakSingleton, Boolean>
            globalMap = new IdentityHashMap<AbstractWeakSingleton, Boolean>();

    private final K _instanceKey;
    private final InstanceHolder<K, T> _instanceHolder;
    private boolean _allowsGC;

    /**
     * Null when there is no holder; otherwise counted down once by InstanceHolder.getInstance.
     */
    final CountDownLatch _latch;

    protected AbstractWeakSingleton(K instanceKey,
                                    InstanceHolder<K,T> instanceHolder,
                                    boolean allowsGC)
    {
        if (log.isDebugEnabled()) {
            log.logWithIdentity(LoggingContext.DEBUG, getClass().getName(),
            "<init>(" + instanceKey + ", .., " + allowsGC + ")");
        }
        _instanceKey = instanceKey;
        _instanceHolder = instanceHolder;
        _allowsGC = allowsGC;
        if (! allowsGC){
            synchronized (globalMap) {
                // Pinned from construction when collection is not allowed.
                globalMap.put(this, null);
            }
        }
        _latch = (instanceHolder == null ? null :new CountDownLatch(1));
    }

    protected K getInstanceKey() {
        return _instanceKey;
    }

    protected InstanceHolder<K,T> getInstanceHolder() {
        return _instanceHolder;
    }

    protected void setAllowsGC(boolean allowsGC) {
        if (log.isDebugEnabled()) {
            log.logWithIdentity(LoggingContext.DEBUG, getClass().getName(),
                "setAllowsGC(" + allowsGC + ")");
         }
        // The flag and the map change together under globalMap's lock, and nothing happens when
        // the value is unchanged.
        synchronized (globalMap) {
            if (_allowsGC != allowsGC) {
                _allowsGC = allowsGC;
                if (allowsGC){
                    globalMap.remove(this);
                }else{
                    globalMap.put(this, null);
                }
            }
        }
    }

    protected boolean getAllowsGC() {
        return _allowsGC;
    }

    public final void waitUntilFullyInitialized() {
        if (_latch == null) { return; }
        if (log.isDebugEnabled()) {
            log.logWithIdentity(LoggingContext.DEBUG, getClass().getName(),
                "waitUntilFullyInitialized");
         }
        try {
            // Waits at most 2000 ms. After a timeout or an interrupt it logs and returns anyway,
            // so callers cannot assume the latch was released.
            if (_latch.await(2000, TimeUnit.MILLISECONDS)){
                return;
            }
            log.logWithIdentity(LoggingContext.INFO, getClass().getName(),
                "waitUntilFullyInitialized: proceeding after 2s; check constructor logic");
        } catch (InterruptedException e) {
            log.logWithIdentity(LoggingContext.INFO, getClass().getName(),
                "waitUntilFullyInitialized: interrupted");
        }
    }

    /**
     * Runs only once the instance is unreachable, which means it is not pinned. It disconnects
     * first, then drops the key's cleared entry from the holder even if disconnect throws.
     */
    protected final void finalize() throws Throwable {
        if (log.isDebugEnabled()) {
            log.logWithIdentity(LoggingContext.DEBUG, getClass().getName(),
                "finalize()");
         }
        try {
            disconnect();
        }finally{
            // Null for instances built without a holder, which have no map entry to drop.
            if (_instanceHolder != null) {
                _instanceHolder.remove(_instanceKey);
            }
            super.finalize();
        }
    }
}
