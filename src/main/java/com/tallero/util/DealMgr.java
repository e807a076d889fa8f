/*
 * Maintains deal entries through the shared manager base class, with one instance per session and
 * inactive-entry lifetime. Every deal is reported as inactive, and its trade time is given as the
 * start of its inactive period. Queries select deals traded at or after the last change time,
 * optionally limited to a node set, and the processing comparator orders updates by trade time.
 * Added, changed and expired entries are forwarded to registered listeners, and while any listener
 * is registered, garbage collection is switched off.
 */
package com.tallero.util;

import com.tallero.deal.Deal;
import com.tallero.deal.DealDelta;
import com.tallero.deal.DealPK;
import com.tallero.deal.DealQuery;
import com.tallero.node.NodePKSet;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.gui.Perishable;
import com.sydatro.util.ExceptionUtil;

import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subscribes to deals and manages their entries.
 */

public class DealMgr extends AbstractMgr<DealPK, Deal, DealDelta, DealMgr.Entry> {
    /**
     * One hour in milliseconds.
     */
    public static final long DEFAULT_INACTIVE_ENTRY_LIFETIME = 3600000L;

    private static final AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<DealPK, Deal, DealDelta, Entry>> singletonHolder = new AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<DealPK, Deal, DealDelta, Entry>>() {

        @Override
        protected DealMgr newInstance(MgrInstanceKey mgrInstanceKey, InstanceHolder<MgrInstanceKey, AbstractMgr<DealPK, Deal, DealDelta, Entry>> holder) {
            return new DealMgr(mgrInstanceKey, this);
        }
    };

    public static DealMgr getInstance(Session session, long inactiveEntryLifetime) {
        // Builds a key from the session and lifetime and asks the shared holder for the matching
        // instance.
        return (DealMgr) singletonHolder.getInstance(new MgrInstanceKey(session, inactiveEntryLifetime));
    }

    public static DealMgr getInstance(Session session) {
        return getInstance(session, DEFAULT_INACTIVE_ENTRY_LIFETIME);
    }

    public static DealMgr getInstance() {
        return getInstance(Session.getInstance());
    }

    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

    protected DealMgr(MgrInstanceKey mgrInstanceKey, InstanceHolder<MgrInstanceKey, AbstractMgr<DealPK, Deal, DealDelta, Entry>> instanceHolder) {
        super(mgrInstanceKey, instanceHolder);
        // Both constructors allow inactive entries to be updated, and every deal entry is inactive
        // here.
        setInactiveEntryUpdateAllowed(true);
    }

    public DealMgr(Session session, long inactiveLifetime) {
        // Passes no instance holder, unlike the getInstance path.
        super(new MgrInstanceKey(session, inactiveLifetime), null);
        setInactiveEntryUpdateAllowed(true);
    }

    public Entry getEntryForPK(final DealPK pk) {
        return getAbstractEntryForPK(pk);
    }

    @Override
    protected Entry newEntryInstance(boolean active, int state, Deal value, long changeTimeMillis, long inactiveExpirationDelay, CommandTask commandTask, Entry oldEntry) {
        // oldEntry is ignored, and a new Entry is always built from the given values.
        return new Entry(this, active, state, value, changeTimeMillis, inactiveExpirationDelay, commandTask);
    }

    @Override
    protected boolean isActive(Deal value) {
        // deals are always treated as inactive
        return false;
    }

    @Override
    protected long getInactiveBeginTime(Deal value) {
        // consider inactive timeout starting from trade time
        return value.getTradeTime();
    }

    @Override
    protected Query getQuery(final long lastChangeTimeMillis) {
        // With lastChangeTimeMillis 1000, a deal traded at exactly 1000 still matches.
        final Query query = DealQuery.tradeTime().isGreaterThanOrEqual(lastChangeTimeMillis);
        final NodePKSet nodes = getNodes();
        if (nodes == null) {
            return query;
        } else {
            // A deal matches when any given node is among its client nodes or host nodes, or is
            // its aggressor node.
            return query.and(DealQuery.clientNodes().containsOneOf(nodes).or(DealQuery.hostNodes().containsOneOf(nodes)).or(DealQuery.aggressorNode().isIn(nodes)));
        }
    }

    @Override
    protected boolean isIndeterminateMatch(Deal lastValue, Deal newValue) {
        return false;
    }

    /**
     * Sorts by ascending trade time, with ties going to the inherited null-key-last comparator;
     * comparing with < avoids the overflow a long subtraction cast to int could cause.
     */
    private static final Comparator<Deal> PROCESSING_CMP = new Comparator<Deal>() {
        @Override
        public int compare(Deal deal1, Deal deal2) {
            final long tradeTime1 = deal1.getTradeTime();
            final long tradeTime2 = deal2.getTradeTime();
            if (tradeTime1 != tradeTime2) {
                return (tradeTime1 < tradeTime2) ? -1 : 1;
            } else {
                return CMP_NULL_PK_LAST.compare(deal1, deal2);
            }
        }
    };

    @Override
    protected Comparator<Deal> getProcessingCmp() {
        return PROCESSING_CMP;
    }

    public static interface Listener {
        public void dealEntryAdded(DealMgr dealMgr, DealMgr.Entry entry);

        public void dealEntryChanged(DealMgr dealMgr, int oldStateMask, DealMgr.Entry entry);

        public void dealEntryExpired(DealMgr dealMgr, DealMgr.Entry entry);

    }

    public void addDealMgrListener(final Listener listener) {
        this._listeners.add(listener);
        setAllowsGC(false);
    }

    public void removeDealMgrListener(final Listener listener) {
        this._listeners.remove(listener);
        // Garbage collection is allowed again only once both listener lists are empty.
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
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
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    @Override
    protected void fireEntryAdded(Entry entry) {
        log.debugCall("fireEntryAdded", entry);
        // A RuntimeException from one listener is handled or logged and does not stop the others;
        // the changed and expired events work the same way.
        for (final Listener listener : this._listeners) {
            try {
                listener.dealEntryAdded(this, entry);
            } catch (final RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }
    }

    @Override
    protected void fireEntryChanged(int oldStateMask, Entry entry) {
        // The guard skips computing the state name when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debugCall("fireEntryChanged", Entry.getStateName(oldStateMask), entry);
        }
        for (final Listener listener : this._listeners) {
            try {
                listener.dealEntryChanged(this, oldStateMask, entry);
            } catch (final RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }
    }

    @Override
    protected void fireEntryExpired(Entry entry) {
        log.debugCall("fireEntryExpired", entry);
        for (final Listener listener : this._listeners) {
            try {
                listener.dealEntryExpired(this, entry);
            } catch (final RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }
    }

    /**
     * Adds no members; this is the entry type that listeners receive.
     */
    public static class Entry extends AbstractEntry<Deal> {
        protected Entry(AbstractMgr mgr, boolean active, int state, Deal value, long changeTimeMillis, long inactiveExpirationDelay, CommandTask commandTask) {
            super(mgr, active, state, value, changeTimeMillis, inactiveExpirationDelay, commandTask);
        }
    }
}
