/*
 * Tracks balance adjustments as entries managed by AbstractMgr and sends entry events to this
 * manager's own listeners. Shared instances come from a weak singleton holder keyed by session and
 * inactive-entry lifetime. acceptQuote sends an accept-quote command and registers the adjustment
 * it expects as an entry. The hooks below tell AbstractMgr which adjustments to load, how to order
 * them and when a loaded one matches an expected one. Every adjustment is reported as inactive, so
 * its entry time drives the query window.
 */
package com.tallero.util;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentDelta;
import com.tallero.adj.BalanceAdjustmentImpl;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.adj.BalanceAdjustmentQuery;
import com.tallero.edge.EdgePK;
import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.NodePKSet;
import com.tallero.quote.QuotePK;
import com.tallero.quote.cmds.AcceptQuoteCmd;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.gui.Perishable;
import com.sydatro.log.PlannedObsolescence;
import com.sydatro.util.ExceptionUtil;

import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

public class BalanceAdjustmentMgr extends AbstractMgr<BalanceAdjustmentPK, BalanceAdjustment, BalanceAdjustmentDelta, BalanceAdjustmentMgr.Entry> {

    /**
     * One hour in milliseconds: 60*60*1000 = 3,600,000; used as the default inactive-entry
     * lifetime.
     */
    public static final long DEFAULT_INACTIVE_ENTRY_LIFETIME = 60*60*1000L;

    public interface Listener {
        void balanceAdjustmentEntryAdded(BalanceAdjustmentMgr mgr, Entry entry);
        void balanceAdjustmentEntryChanged(BalanceAdjustmentMgr mgr, int entryStatus, Entry entry);
        void balanceAdjustmentEntryExpired(BalanceAdjustmentMgr mgr, Entry entry);
    }

    /**
     * Adds no state; it gives listeners and callers an entry type specific to this manager.
     */
    public static class Entry extends AbstractEntry<BalanceAdjustment> {
        protected Entry(AbstractMgr mgr, boolean isInactive, int stateId, BalanceAdjustment businessObject, long expirationTime, long statusChangeTime, CommandTask commandTask) {
            super(mgr, isInactive, stateId, businessObject, expirationTime, statusChangeTime, commandTask);
        }
    }

    /////////////////// singleton support //////////////////////////////////////////

    private static AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<BalanceAdjustmentPK, BalanceAdjustment, BalanceAdjustmentDelta, Entry>>
        singletonHolder
        = new AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<BalanceAdjustmentPK, BalanceAdjustment, BalanceAdjustmentDelta, Entry>>(){
            // Called by InstanceHolder.getInstance, under its lock, when no live and connected
            // manager exists for the key.
            @Override
            protected BalanceAdjustmentMgr newInstance(MgrInstanceKey key, InstanceHolder<MgrInstanceKey, AbstractMgr<BalanceAdjustmentPK, BalanceAdjustment, BalanceAdjustmentDelta, Entry>> holder) {
                return new BalanceAdjustmentMgr(key, this);
            }

    };

    public static BalanceAdjustmentMgr getInstance(Session session, long inactiveEntryLifetime) {
        // Looks up or builds the shared manager for this MgrInstanceKey; the cast is needed
        // because the holder is typed to AbstractMgr.
        return (BalanceAdjustmentMgr)singletonHolder.getInstance(
           new MgrInstanceKey(session, inactiveEntryLifetime));
    }

    public static BalanceAdjustmentMgr getInstance(Session session) {
        return getInstance(session, DEFAULT_INACTIVE_ENTRY_LIFETIME);
    }

    public static BalanceAdjustmentMgr getInstance() {
        // Uses Session.getInstance() and the one-hour default.
        return getInstance(Session.getInstance());
    }

    /////////////////// listener support //////////////////////////////////////

    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

    protected BalanceAdjustmentMgr(MgrInstanceKey instanceKey, AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<BalanceAdjustmentPK, BalanceAdjustment, BalanceAdjustmentDelta, BalanceAdjustmentMgr.Entry>> holder) {
        super(instanceKey, holder);
        // Allows entries for inactive adjustments to be updated, which matters here because
        // isActive reports every adjustment as inactive.
        setInactiveEntryUpdateAllowed(true);
    }

    public BalanceAdjustmentMgr(Session session, long inactiveEntryLifetime) {
        // A standalone manager: with a null holder it has no initialization latch and is never
        // handed out by getInstance.
        super(new MgrInstanceKey(session, inactiveEntryLifetime), null);
        setInactiveEntryUpdateAllowed(true);
    }

    public BalanceAdjustmentMgr.Entry getEntryForPK(BalanceAdjustmentPK pk) {
        return getAbstractEntryForPK(pk);
    }

    ///////////////// methods required by AbstractMgr /////////////////////////////////////////////

    protected BalanceAdjustmentMgr.Entry newEntryInstance(boolean isInactive, int stateId, BalanceAdjustment businessObject, long expirationTime, long statusChangeTime, CommandTask commandTask, BalanceAdjustmentMgr.Entry priorEntryForSameBO) {
        return new BalanceAdjustmentMgr.Entry(this,isInactive, stateId, businessObject, expirationTime, statusChangeTime, commandTask);
    }

    public BalanceAdjustmentMgr.Entry acceptQuote(QuotePK quotePk, boolean isClient, String defaultEntryUserLocalname) {
        // Passes isClient as the hit flag, with no edge and no info.
        return acceptQuote(quotePk, isClient, null, null, defaultEntryUserLocalname);
    }

    /**
     * Issues an AcceptQuoteCmd and registers the expected balance adjustment
     * as a pending entry.
     */
    public BalanceAdjustmentMgr.Entry acceptQuote(QuotePK quotePk, boolean isHit, EdgePK edgePk, String info, String defaultEntryUserLocalname) {
        AcceptQuoteCmd cmd = new AcceptQuoteCmd(quotePk, isHit, edgePk, info, defaultEntryUserLocalname);
        CommandTask task = new CommandTask(cmd);
        // The expected adjustment is registered before the command runs, so the entry exists
        // before any result can come back. It carries only what is known up front: the edge if one
        // is given, the 'Q' code, the quote, an empty canceled-flow list and the user.
        Entry entry = (Entry)
            addExpectedValue(task,
                new BalanceAdjustmentImpl(
                    null,
                    edgePk == null ? new EdgePKList() : new EdgePKList(edgePk),
                    null,
                    null,
                    'Q',
                    quotePk,
                    null,
                    null,
                    null,
                    null,
                    null,
                    -1L,
                    null,
                    FlowPKList.EMPTY,
                    null,
                    defaultEntryUserLocalname,
                    null,
                    null,
                    null
                ),
                new AbstractMgr.BusinessObjectFunction<BalanceAdjustment>(){
                    public BalanceAdjustment run(Object result) {
                       // Turns the command's result into the business object; a result that is not
                       // a BalanceAdjustment makes this cast throw ClassCastException.
                       return (BalanceAdjustment) result;
                    }
                }
            );

        // Executed through the manager's session once the entry is in place; the method returns
        // without waiting for the result.
        getSession().execute(task);

        return entry;
    }

    /**
     * Older signature: it reports its planned obsolescence on each call, then delegates with null
     * info.
     */
    public BalanceAdjustmentMgr.Entry acceptQuote(QuotePK quotePk, boolean isHit, EdgePK edgePk, String defaultEntryUserLocalname) {
         PlannedObsolescence.fixBy("2005-12-31", "use of old BalanceAdjustmentMgr.acceptQuote()");
        return acceptQuote(quotePk, isHit, edgePk, null, defaultEntryUserLocalname);
     }


    /**
     * Reports every adjustment as inactive, so each entry goes through the inactive path, whose
     * begin time is the entry time below.
     */
    protected boolean isActive(BalanceAdjustment businessObject) {
        return false;
    }

    protected long getInactiveBeginTime(BalanceAdjustment inactiveBO) {
        return inactiveBO.getEntryTime();
    }

    protected Query getQuery(long earliestInactiveBeginTime) {
        // Loads adjustments entered at or after the cutoff. When a node set is configured, it
        // keeps only adjustments having any of those nodes as client or host. Example: nodes {N1}
        // keeps an adjustment with host nodes {N1, N2} even if its client nodes lack N1.
        Query query = BalanceAdjustmentQuery.entryTime().isGreaterThanOrEqual(earliestInactiveBeginTime);
        NodePKSet nodes = getNodes();
        if (nodes != null) {
            query = query.and(BalanceAdjustmentQuery.clientNodes().containsOneOf(nodes).or(BalanceAdjustmentQuery.hostNodes().containsOneOf(nodes)));
        }
        return query;
    }

    protected boolean isIndeterminateMatch(BalanceAdjustment objBO, BalanceAdjustment superset) {
        // objBO is the expected adjustment and superset a loaded one. Without canceled flows or a
        // quote there is nothing distinctive, so no match is reported. Otherwise each of objBO's
        // collections must be contained in superset's, quotes must be equal or both null, and
        // entry node, entry user and non-empty info must agree where objBO sets them. Example:
        // expected quote Q1 with edge E1 matches a loaded adjustment with Q1 and edges {E1, E2},
        // but not one with Q2.
        if (objBO.getCanceledFlows().isEmpty() && objBO.getQuote() == null) {
            return false; //nothing distinctive to match on
        } else {
            // superset can have extra edges, but must always include these entities:
            return superset.getEdges().containsAll(objBO.getEdges())
                    && superset.getHostNodes().containsAll(objBO.getHostNodes())
                    && superset.getClientNodes().containsAll(objBO.getClientNodes())
                    // quotes must both be null or be equal:
                    && (objBO.getQuote() == null
                            ? superset.getQuote() == null
                            : objBO.getQuote().equals(superset.getQuote()))
                    // entryNode, entryUser should match if we have any of these:
                    && (objBO.getEntryNode() == null || objBO.getEntryNode().equals(superset.getEntryNode()))
                    && (objBO.getEntryUser() == null || objBO.getEntryUser().equals(superset.getEntryUser()))
                    // superset must have those Flow references, but may have additional:
                    && superset.getCanceledFlows().containsAll(objBO.getCanceledFlows())
                    // non-empty info must match exactly.
                    && (objBO.getInfo() == null || objBO.getInfo().length() == 0 || objBO.getInfo().equals(superset.getInfo()));
        }

    }

    /**
     * Orders by entry time, earliest first. It compares rather than subtracts, so a large gap
     * cannot overflow an int, and equal times fall back to CMP_NULL_PK_LAST. Example: times 100
     * and 200 give -1, while 150 and 150 go to the PK comparison.
     */
    private static final Comparator<BalanceAdjustment> PROCESSING_CMP = new Comparator<BalanceAdjustment>(){
        public int compare(BalanceAdjustment bo1, BalanceAdjustment bo2) {
            long entryTime1 = bo1.getEntryTime();
            long entryTime2 = bo2.getEntryTime();
            if (entryTime1 != entryTime2) {
                return (entryTime1 < entryTime2 ? -1 : 1);
            }
            return CMP_NULL_PK_LAST.compare(bo1, bo2); //compare PKs on ties.
        }
    };

    protected Comparator<BalanceAdjustment> getProcessingCmp() {
         return PROCESSING_CMP;
    }

    /////////////////////////// capture listenners from superclasses ////////////////////////

    public void addBalanceAdjustmentMgrListener(Listener l) {
        _listeners.add(l);
        // Any listener pins the manager so it is not collected while someone is listening.
        setAllowsGC(false);
    }

    public void removeBalanceAdjustmentMgrListener(Listener l) {
        _listeners.remove(l);
        // Unpins only when neither this list nor the perishable listeners has anyone left.
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    public void addPerishableListener(Perishable.Listener l) {
        super.addPerishableListener(l);
        setAllowsGC(false);
    }

    public void removePerishableListener(Perishable.Listener l) {
        super.removePerishableListener(l);
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    //////////////////// crank handles of Listner members ////////////////////////////////////

    protected void fireEntryAdded(Entry entry) {
        log.debugCall("fireEntryAdded", entry);
        // Iterates a copy-on-write snapshot, and each listener is isolated: a RuntimeException is
        // handled or logged and the loop moves on.
        for (Listener l : _listeners) {
            try {
                l.balanceAdjustmentEntryAdded(this, entry);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    protected void fireEntryChanged(int entryState, Entry entry) {
        // Guarded so the state name is looked up only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debugCall("fireEntryChanged", AbstractEntry.getStateName(entryState), entry);
        }
        for (Listener l : _listeners) {
            try {
                l.balanceAdjustmentEntryChanged(this, entryState, entry);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    protected void fireEntryExpired(Entry entry) {
        log.debugCall("fireEntryExpired", entry);
        for (Listener l : _listeners) {
            try {
                l.balanceAdjustmentEntryExpired(this, entry);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

}
