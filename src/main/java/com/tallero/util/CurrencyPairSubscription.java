/*
 * Keeps one live subscription per session to every currency pair and answers lookups from
 * unmodifiable snapshots. When the subscription task enters state 4, reloadMappings copies the
 * result into a map by key and a sorted map by "base:counter" name. It swaps both in under the
 * object's lock, marks the instance fresh and notifies listeners; leaving that state marks it not
 * fresh. Snapshot readers synchronize on the same lock, while getResultMap and isChanging read the
 * live subscription and must run in the session's thread model.
 */
package com.tallero.util;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.ccypair.CurrencyPairDelta;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.ccypair.CurrencyPairQuery;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Perishable;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.Currency;
import com.sydatro.util.ExceptionUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CurrencyPairSubscription extends AbstractWeakSingleton<Session, CurrencyPairSubscription> {
    private final LoggingContext log = LoggingContext.Factory.create(getClass());

    /**
     * Creates an instance for a session on demand; getInstance(Session) goes through this holder.
     */
    private static final AbstractWeakSingleton.InstanceHolder<Session, CurrencyPairSubscription> singletonHolder = new AbstractWeakSingleton.InstanceHolder<Session, CurrencyPairSubscription>() {
        @Override
        protected CurrencyPairSubscription newInstance(Session session, InstanceHolder<Session, CurrencyPairSubscription> holder) {
            return new CurrencyPairSubscription(session, this);
        }
    };

    public static CurrencyPairSubscription getInstance(Session session) {
        return singletonHolder.getInstance(session);
    }

    public static CurrencyPairSubscription getInstance() {
        return getInstance(Session.getInstance());
    }

    private TableSubscription<CurrencyPairPK, CurrencyPair, CurrencyPairDelta> _subscription;
    /**
     * Empty until the first reload, so lookups before then return null.
     */
    private Map<CurrencyPairPK, CurrencyPair> _valuesByKey = Collections.emptyMap();
    private SortedMap<String, CurrencyPair> _valuesByColonForm = Collections.unmodifiableSortedMap(new TreeMap<String, CurrencyPair>());
    private final CopyOnWriteArrayList<CurrencyPairSubscription.Listener> _listeners = new CopyOnWriteArrayList<CurrencyPairSubscription.Listener>();

    CurrencyPairSubscription(Session session, final InstanceHolder<Session, CurrencyPairSubscription> instanceHolder) {
        super(session, instanceHolder, true);
        log.debugCall("<init>", session);
        // CurrencyPairQuery.TRUE subscribes to every currency pair.
        _subscription = new TableSubscription<CurrencyPairPK, CurrencyPair, CurrencyPairDelta>(CurrencyPairQuery.TRUE, Integer.MAX_VALUE) {
            @Override
            public void clientTaskStateChanged(int oldState, int newState) {
                waitUntilFullyInitialized();
                if (newState == 4) {
                    reloadMappings();
                } else if (oldState == 4) {
                    setFresh(false);
                }
            }
        };
        // Started in the constructor, so updates begin as soon as an instance exists.
        session.execute(_subscription, Integer.MAX_VALUE);
    }

    @Override
    public void disconnect() {
        log.debugCall("disconnect");
        _subscription.disconnect();
        super.disconnect();
    }

    public Session getSession() {
        return getInstanceKey();
    }

    /**
     * When a PerishableListener is added, set allowsGC to false.
     */
    @Override
    public void addPerishableListener(final Perishable.Listener listener) {
        super.addPerishableListener(listener);
        setAllowsGC(false);
    }

    /**
     * When a PerishableListener is removed, set allowsGC to true if there are no other listeners.
     */
    @Override
    public void removePerishableListener(final Perishable.Listener listener) {
        super.removePerishableListener(listener);
        // Garbage collection is allowed again only when neither the pair listeners nor the
        // perishable listeners remain.
        setAllowsGC(_listeners.isEmpty() && (getPerishableListeners().isEmpty()));
    }

    void reloadMappings() {
        log.debugCall("reloadMappings");
        // The new maps are built outside the lock and only the two field swaps are synchronized,
        // so a reader never sees one map updated without the other.
        final Map<CurrencyPairPK, CurrencyPair> valuesByKey = _subscription.getResultMap();
        final SortedMap<String, CurrencyPair> valuesByName = new TreeMap<String, CurrencyPair>();
        for (final CurrencyPair value : valuesByKey.values()) {
            // If two pairs produce the same name, the later one in iteration order overwrites the
            // earlier.
            valuesByName.put(value.getBaseCurrency() + ":" + value.getCounterCurrency(), value);
        }
        boolean isFresh;
        synchronized (this) {
            isFresh = isFresh();
            // The copy keeps later changes to the live result map out of the snapshot.
            this._valuesByKey = Collections.unmodifiableMap(new HashMap<CurrencyPairPK, CurrencyPair>(valuesByKey));
            this._valuesByColonForm = Collections.unmodifiableSortedMap(valuesByName);
        }
        // setFresh is called only when the flag changes.
        if (!isFresh) {
            setFresh(true);
        }
        fireCurrencyPairsUpdated();
    }

    public CurrencyPair getCurrencyPair(final Currency ccy1, final Currency ccy2) {
        if (ccy1 == null || ccy2 == null) {
            return null;
        }
        CurrencyPair ccyPair;
        // The given order is tried first and then the reverse, so (USD, EUR) still finds a pair
        // stored under "EUR:USD".
        String colonForm = ccy1.getName() + ':' + ccy2.getName();
        synchronized (this) {
            ccyPair = this._valuesByColonForm.get(colonForm);
            if (ccyPair == null) {
                final String reverseColonForm = ccy2.getName() + ':' + ccy1.getName();
                ccyPair = this._valuesByColonForm.get(reverseColonForm);
            }
        }
        return ccyPair;
    }

    public synchronized CurrencyPair getCurrencyPair(final CurrencyPairPK ccyPairPK) {
        return this._valuesByKey.get(ccyPairPK);
    }

    /**
     * Returns the snapshot itself, which a reload replaces rather than changes, so callers keep a
     * stable view.
     */
    public synchronized Map<String, CurrencyPair> getCurrencyPairs() {
        return this._valuesByColonForm;
    }

    public synchronized Set<CurrencyPairPK> getKeys() {
        return this._valuesByKey.keySet();
    }

    public synchronized Set<String> getNames() {
        return this._valuesByColonForm.keySet();
    }

    /**
     * Unlike the snapshot getters, this returns the subscription's live map.
     */
    public Map<CurrencyPairPK, CurrencyPair> getResultMap() {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return this._subscription.getResultMap();
    }

    /**
     * Pending inserts or removals always count as a change. Otherwise a delta counts only if its
     * changed bits overlap mask: mask 0b0110 matches 0b0100 but not 0b1001, and a mask of 0
     * ignores deltas.
     */
    public boolean isChanging(final long mask) {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        if (_subscription.getInsertMap() != null || _subscription.getRemoveSet() != null) {
            return true;
        }
        if (mask == 0 || _subscription.getDeltaMap() == null) {
            return false;
        }
        for (final CurrencyPairDelta delta : _subscription.getDeltaMap().values()) {
            if ((delta.getChanged() & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    public static interface Listener {
        public void currencyPairsUpdated(final CurrencyPairSubscription sms);
    }

    public void addListener(final Listener listener) {
        this._listeners.add(listener);
        setAllowsGC(false);
    }

    /**
     * Only the new listener gets this extra call, delivered later on the session with the current
     * state.
     */
    public void addAndFireListener(final Listener listener) {
        this.addListener(listener);
        getSession().invokeLater(new Runnable() {
            public void run() {
                listener.currencyPairsUpdated(CurrencyPairSubscription.this);
            }
        });
    }

    public void removeListener(final Listener listener) {
        this._listeners.remove(listener);
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    void fireCurrencyPairsUpdated() {
        log.debugCall("fireCurrencyPairsUpdated");
        // The copy-on-write list tolerates listeners added or removed during notification; a
        // failure is handled per listener, so later listeners still run.
        for (final Listener listener : this._listeners) {
            try {
                listener.currencyPairsUpdated(this);
            } catch (final RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }
    }

}
