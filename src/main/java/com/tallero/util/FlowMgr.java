/*
 * Caches Flow records for a session through AbstractMgr, keeps an index of cached entries by deal,
 * and passes added, changed and expired entries on to registered listeners. Shared instances come
 * from a holder keyed by session and inactive-entry lifetime. Every Flow counts as inactive, and
 * its inactive period starts at its creation time. The server query selects flows created at or
 * after a cutoff, and optionally only flows touching a node set. Each fire method updates the deal
 * index before it notifies listeners, so listeners see an index that already reflects the event.
 */
package com.tallero.util;

import com.tallero.deal.DealPK;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowDelta;
import com.tallero.flow.FlowPK;
import com.tallero.flow.FlowQuery;
import com.tallero.node.NodePKSet;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.gui.Perishable;
import com.sydatro.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlowMgr extends AbstractMgr<FlowPK, Flow, FlowDelta, FlowMgr.Entry> {
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000, which is one hour if read as milliseconds.
     */
    public static final long DEFAULT_INACTIVE_ENTRY_LIFETIME = 1 * 60 * 60 * 1000;

    //
    // static
    //

    private static final InstanceHolder<MgrInstanceKey,AbstractMgr<FlowPK,Flow,FlowDelta,Entry>>
        singletonHolder = new InstanceHolder<MgrInstanceKey,AbstractMgr<FlowPK,Flow,FlowDelta,Entry>>() {
        @Override
        protected FlowMgr newInstance(MgrInstanceKey instanceKey,
                                      InstanceHolder<MgrInstanceKey,AbstractMgr<FlowPK,Flow,FlowDelta,Entry>> holder) {
            // This is the only factory the holder uses, so the cast in getInstance(Session, long)
            // always yields a FlowMgr.
            return new FlowMgr(instanceKey, this);
        }
    };

    public static FlowMgr getInstance(Session session, long inactiveEntryLifetime) {
        return (FlowMgr) singletonHolder.getInstance(new MgrInstanceKey(session, inactiveEntryLifetime));
    }

    public static FlowMgr getInstance(Session session) {
        return getInstance(session, DEFAULT_INACTIVE_ENTRY_LIFETIME);
    }

    public static FlowMgr getInstance() {
        // Uses the process-wide Session and the one-hour default lifetime.
        return getInstance(Session.getInstance());
    }

    //
    // class
    //

    public interface Listener {
        public void flowEntryAdded(FlowMgr mgr, Entry entry);
        public void flowEntryChanged(FlowMgr mgr, int flags, Entry entry);
        public void flowEntryExpired(FlowMgr mgr, Entry entry);
    }
    
    public static class Entry extends AbstractEntry<Flow> {
        protected Entry(AbstractMgr mgr, boolean fRecord, int state, Flow value, long updatedTime, long expiredTime,
                        CommandTask command) {
            super(mgr, fRecord, state, value, updatedTime, expiredTime, command);
        }
    }

    //
    // Instance data
    //

    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Holds only entries whose Flow has a non-null deal, and no list is kept once it is empty.
     * getEntriesForDeal returns these lists themselves, so any change a caller makes alters the
     * index.
     */
    private final Map<DealPK,List<Entry>> _entryListByDealPK = new HashMap<DealPK,List<Entry>>();

    //
    // Constructor
    //

    protected FlowMgr(MgrInstanceKey instanceKey,
                      InstanceHolder<MgrInstanceKey,AbstractMgr<FlowPK,Flow,FlowDelta,Entry>> holder) {
        super(instanceKey, holder);
        // Both constructors set this, which matters here because isActive treats every Flow as
        // inactive.
        setInactiveEntryUpdateAllowed(true);
    }

    public FlowMgr(Session session, long inactiveEntryLifetime) {
        // A null holder means this instance is not registered, so getInstance never returns it.
        super(new MgrInstanceKey(session, inactiveEntryLifetime), null);
        setInactiveEntryUpdateAllowed(true);
    }

    //
    // Public methods
    //

    public Entry getEntryForPK(FlowPK pk) {
        return getAbstractEntryForPK(pk);
    }

    @Override
    protected Entry newEntryInstance(boolean fRecord, int state, Flow value, long updatedTime, long expiredTime,
                                     CommandTask task, Entry entry) {
        return new Entry(this, fRecord, state, value, updatedTime, expiredTime, task);
    }

    @Override
    protected boolean isActive(Flow rec) {
        return false;
    }

    @Override
    protected long getInactiveBeginTime(Flow rec) {
        return rec.getCreatedTime();
    }

    @Override
    protected Query getQuery(long minCreatedTime) {
        // For example, a cutoff of 1000 with nodes {A, B} gives createdTime >= 1000 AND
        // (clientNode in {A, B} OR hostNode in {A, B}); with no node set, only the time condition
        // applies.
        Query query = FlowQuery.createdTime().isGreaterThanOrEqual(minCreatedTime);

        // Filter by node?
        NodePKSet nodePKSet = getNodes();
        if (nodePKSet != null) {
            query = query.and(FlowQuery.clientNode().isIn(nodePKSet).or(FlowQuery.hostNode().isIn(nodePKSet)));
        }

        return query;
    }

    @Override
    protected boolean isIndeterminateMatch(Flow live, Flow offline) {
        // A null client or host node on the live record matches any offline value, but a null on
        // the offline side does not. Edge, currency and size are compared with equals() on the
        // live value, so those must be non-null.
        return (live.getEdge().equals(offline.getEdge()) && 
                (live.getClientNode() == null || live.getClientNode().equals(offline.getClientNode())) &&
                live.getCurrency().equals(offline.getCurrency()) && 
                (live.getHostNode() == null || live.getHostNode().equals(offline.getHostNode())) &&
                live.getSettlementTime() == offline.getSettlementTime() && live.getSize().equals(offline.getSize()));
    }

    private static final Comparator<Flow> PROCESSING_CMP = new Comparator<Flow> () {
        public int compare(Flow rec1, Flow rec2) {
            // order by createdTime
            if (rec1.getCreatedTime() != rec2.getCreatedTime()){
                // Compares the values rather than subtracting them, so the result cannot overflow;
                // for example, 5 against 9 gives -1. Equal times fall through to the PK order,
                // which puts null PKs last.
                return rec1.getCreatedTime() < rec2.getCreatedTime() ? -1 : 1;
            }
            
            // then order by PK, nulls last
            return CMP_NULL_PK_LAST.compare(rec1, rec2);
        }
    };
    
    @Override
    protected Comparator<Flow> getProcessingCmp() {
        return PROCESSING_CMP;
    }

    public List<Entry> getEntriesForDeal(DealPK dealPK) {
        List<Entry> list = _entryListByDealPK.get(dealPK);
        return list == null ? Collections.<Entry>emptyList() : list;
    }

    private void addToIndex(Entry entry) {
        Flow value = entry.getValue();
        DealPK dealPK = value.getDeal();
        if (dealPK == null) {
            return;
        }

        List<Entry> entryList = _entryListByDealPK.get(dealPK);

        if (entryList == null) {
            entryList = new ArrayList<Entry>(4);
            _entryListByDealPK.put(dealPK, entryList);
        } else if (entryList.contains(entry)) {
            return;
        }

        entryList.add(entry);
    }

    private void removeFromIndex(Entry entry) {
        Flow value = entry.getValue();
        DealPK dealPK = value.getDeal();
        if (dealPK == null) {
            return;
        }

        List<Entry> entryList = _entryListByDealPK.get(dealPK);

        if (entryList == null) {
            return;
        }

        // Dropping the emptied list stops deal keys from staying in the map after their last entry
        // expires.
        if (entryList.remove(entry) && entryList.isEmpty() ) {
            _entryListByDealPK.remove(dealPK);
        }
    }

    public void addFlowMgrListener(Listener listener) {
        _listeners.add(listener);
        setAllowsGC(false); // FlowMgr won't be garbage collected if listeners are added
    }

    /**
     * GC is allowed again only when both this listener list and the perishable listeners are
     * empty.
     */
    public void removeFlowMgrListener(Listener listener) {
        _listeners.remove(listener);
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty()); // FlowMgr will be GC'd if no listeners
    }

    @Override
    public void addPerishableListener(Perishable.Listener listener) {
        super.addPerishableListener(listener);
        setAllowsGC(false); // FlowMgr won't be garbage collected if listeners are added
    }

    @Override
    public void removePerishableListener(Perishable.Listener listener) {
        super.removePerishableListener(listener);
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty()); // FlowMgr will be GC'd if no listeners
    }

    @Override
    protected void fireEntryAdded(Entry entry) {
        log.debugCall("fireEntryAdded", entry);
        // Indexing first means a listener that calls getEntriesForDeal already finds the new
        // entry.
        addToIndex(entry);
        // The copy-on-write list iterates over a snapshot, so a listener that adds or removes
        // listeners during this loop does not disturb it.
        for (Listener listener : _listeners) {
            try {
                listener.flowEntryAdded(this, entry);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    @Override
    protected void fireEntryChanged(int flags, Entry entry) {
        if (log.isDebugEnabled()) {
            log.debugCall("fireEntryChanged", Entry.getStateName(flags), entry);
        }
        addToIndex(entry);
        for (Listener listener : _listeners) {
            try {
                listener.flowEntryChanged(this, flags, entry);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    @Override
    protected void fireEntryExpired(Entry entry) {
        log.debugCall("fireEntryExpired", entry);
        // Removal happens before notification, so listeners no longer find the expired entry
        // through getEntriesForDeal.
        removeFromIndex(entry);
        for (Listener listener : _listeners) {
            try {
                listener.flowEntryExpired(this, entry);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }
}
