/*
 * Tracks post-trade instructions for one session and drives their creation, cancellation,
 * acceptance and rejection through session commands. Instances are shared through a weak singleton
 * holder keyed by session and inactive-entry lifetime, and the inherited manager keeps an Entry
 * per instruction. Public operations move themselves onto the session's thread model with
 * invokeLater before building an UpdatePostTradeInstructionCmd or CreatePostTradeInstructionCmd.
 * Cancellation sets freeze reason 'w' and retries through command failures, reconnects and entry
 * changes until its retry budget runs out. Registered listeners hear about added, changed and
 * expired entries and failed cancels, and their presence blocks the GC allowance.
 */
package com.tallero.util;

import com.tallero.adj.BalanceAdjustmentPKSet;
import com.tallero.alloc.Allocation;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.deal.DealPKSet;
import com.tallero.node.NodePK;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.pti.PostTradeInstructionDelta;
import com.tallero.pti.PostTradeInstructionImpl;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.pti.PostTradeInstructionQuery;
import com.tallero.pti.cmds.CreatePostTradeInstructionCmd;
import com.tallero.pti.cmds.UpdatePostTradeInstructionCmd;
import com.tallero.security.UserPrincipal;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.gui.Perishable;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.xml.DOMEncoder;

import java.util.Comparator;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

public class PostTradeInstructionMgr extends AbstractMgr<PostTradeInstructionPK, PostTradeInstruction, PostTradeInstructionDelta, PostTradeInstructionMgr.Entry>
{
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so by default inactive entries live for one hour.
     */
    public static final long DEFAULT_INACTIVE_ENTRY_LIFETIME = 60L * 60L * 1000L;

    // === begin static section ===

    public static interface Listener extends EventListener
    {
        /**
         * Called from fireEntryAdded, on whatever thread fires it; an exception thrown here is
         * logged and does not stop the other listeners.
         */
        public void instructionEntryAdded(PostTradeInstructionMgr mgr, Entry entry);

        /**
         * oldState is the entry's state before the change; cancelImpl's one-shot listener relies
         * on this event to retry a cancel.
         */
        public void instructionEntryChanged(PostTradeInstructionMgr mgr, int oldState, Entry entry);

        public void instructionEntryExpired(PostTradeInstructionMgr mgr, Entry entry);

        /**
         * Fired when cancelImpl exhausts its retries for a cancel that has an Entry; cancels
         * issued by PK alone never produce this event.
         */
        public void instructionCancelFailed(PostTradeInstructionMgr mgr, Entry entry);
    }

    /**
     * Manager entry that adds a canceling flag, guarded by the entry's own monitor, to the
     * inherited state and value, plus shortcuts that route cancel, accept and reject to the owning
     * manager.
     */
    public static class Entry extends AbstractMgr.AbstractEntry<PostTradeInstruction>
    {
        /**
         * Set by cancel(Entry) to block duplicate cancel attempts; cleared by cancelImpl when it
         * gives up after running out of retries.
         */
        private boolean _canceling;

        /**
         * Built by newEntryInstance, which passes its expirationTime argument through as date.
         */
        protected Entry(AbstractMgr abstractMgr, boolean active, int state, PostTradeInstruction value, long creationTime, long date, CommandTask executingCommandTask)
        {
            super(abstractMgr, active, state, value, creationTime, date, executingCommandTask);
        }

        public PostTradeInstructionMgr getPostTradeInstructionMgr()
        {
            return (PostTradeInstructionMgr) _mgr;
        }

        public synchronized boolean isCanceling()
        {
            return _canceling;
        }

        /**
         * Package-private, so only code in this package can change the flag; synchronized to match
         * the check-and-set block in cancel(Entry).
         */
        synchronized void setCanceling(boolean isCanceling)
        {
            _canceling = isCanceling;
        }

        public void cancel()
        {
            getPostTradeInstructionMgr().cancel(this);
        }

        public void accept()
        {
            // Uses the current value's PK, so accept works only once the value carries its PK.
            getPostTradeInstructionMgr().acceptInstruction(getValue().getPK());
        }

        public void reject()
        {
            getPostTradeInstructionMgr().rejectInstruction(getValue().getPK());
        }

        /**
         * Synchronized so the canceling flag is read under the same lock that setCanceling uses.
         */
        public synchronized void encodeToElement(DOMEncoder encoder, Element parent)
        {
            super.encodeToElement(encoder, parent);
            parent.appendChild(encoder.encodeBoolean("canceling", _canceling));
        }
    }

    // while the connection is down, cancels wait until logon to run again;
    // this timestamp limits the rate at which we warn about that
    private static long lastCancelNotice = 0L;

    /**
     * Holder shared by every getInstance call; it creates managers through newInstance below when
     * it needs a new one.
     */
    private static final AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<PostTradeInstructionPK, PostTradeInstruction, PostTradeInstructionDelta, Entry>> singletonHolder = new AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<PostTradeInstructionPK, PostTradeInstruction, PostTradeInstructionDelta, Entry>>()
    {
        protected PostTradeInstructionMgr newInstance(MgrInstanceKey key, AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<PostTradeInstructionPK, PostTradeInstruction, PostTradeInstructionDelta, Entry>> holder)
        {
            // Passes the holder itself so the manager is tied to this shared holder, unlike the
            // public constructor, which passes null.
            return new PostTradeInstructionMgr(key, this);
        }
    };

    public static PostTradeInstructionMgr getInstance()
    {
        // Uses the session from Session.getInstance() and the one-hour default lifetime.
        return getInstance(Session.getInstance());
    }

    public static PostTradeInstructionMgr getInstance(Session session)
    {
        return getInstance(session, DEFAULT_INACTIVE_ENTRY_LIFETIME);
    }

    public static PostTradeInstructionMgr getInstance(Session session, long inactiveEntryLifetime)
    {
        // A fresh key is built from the session and lifetime on every call, and the holder decides
        // which instance goes with it.
        return (PostTradeInstructionMgr) singletonHolder.getInstance(new MgrInstanceKey(session, inactiveEntryLifetime));
    }

    // === end static section ===

    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Entries for which cancel(Entry) was called, read by entryCancelWasRequested; both access it
     * under this manager's monitor.
     */
    private final Set<Entry> _userRequestedCancelEntries = new HashSet<Entry>();

    protected PostTradeInstructionMgr(MgrInstanceKey key, AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<PostTradeInstructionPK, PostTradeInstruction, PostTradeInstructionDelta, Entry>> holder)
    {
        super(key, holder);
        // Both constructors allow updates to inactive entries, so values that are already frozen
        // can still be refreshed.
        setInactiveEntryUpdateAllowed(true);
    }

    public PostTradeInstructionMgr(Session session, long inactiveEntryLifetime)
    {
        // Builds a manager outside the shared holder, so getInstance never hands this instance
        // out.
        super(new MgrInstanceKey(session, inactiveEntryLifetime), null);
        setInactiveEntryUpdateAllowed(true);
    }

    public Entry getEntryForPK(PostTradeInstructionPK pk)
    {
        return getAbstractEntryForPK(pk);
    }

    protected Entry newEntryInstance(boolean active, int state, PostTradeInstruction value, long creationTime, long expirationTime, CommandTask executingCommandTask, Entry previousEntry)
    {
        return new Entry(this, active, state, value, creationTime, expirationTime, executingCommandTask);
    }

    public Entry createPostTradeInstruction(NodePK targetNode, char instructionType, CurrencyPairPK currencyPair, long tradingSessionTime, long settlementTime, Allocation allocation, DealPKSet deals, BalanceAdjustmentPKSet balanceAdjustments)
    {
        // The value is built locally from the caller's fields; every other field stays null,
        // false, ' ' or 0L until the server's version arrives.
        PostTradeInstructionImpl pti = new PostTradeInstructionImpl
                (
                        null, null, null, null,
                        targetNode, instructionType, currencyPair, tradingSessionTime, settlementTime, allocation, deals, balanceAdjustments,
                        null, null, null, null,
                        false, ' ',
                        0L, 0L
                );

        CreatePostTradeInstructionCmd command = new CreatePostTradeInstructionCmd(pti);
        CommandTask task = new CommandTask(command);
        // The entry is registered before the task runs, so it is already tracked when results
        // arrive. The function only casts its argument to PostTradeInstruction.
        final Entry entry = (Entry) addExpectedValue(task, pti, new BusinessObjectFunction<PostTradeInstruction>()
        {
            public PostTradeInstruction run(Object toRun)
            {
                return (PostTradeInstruction) toRun;
            }
        });

        // Runs asynchronously; the caller gets the pending entry at once and learns of progress
        // through listener events.
        getSession().execute(task);

        return entry;
    }

    // === begin AbstractMgr implementation ===

    protected boolean isActive(PostTradeInstruction value)
    {
        // A blank freeze reason means active; 'w', 'a' or any other character makes the
        // instruction inactive.
        return value.getFreezeReason() == ' ';
    }

    protected long getInactiveBeginTime(PostTradeInstruction value)
    {
        // The frozen time is the moment from which an inactive instruction's lifetime is counted.
        return value.getFrozenTime();
    }

    protected Query getQuery(long minFrozenTime)
    {
        // Selects unfrozen instructions (frozenTime 0) plus those frozen at or after
        // minFrozenTime. For example, with minFrozenTime 1000, times 0 and 1500 match and 900 does
        // not.
        return PostTradeInstructionQuery.frozenTime().isEqual(0L).or(PostTradeInstructionQuery.frozenTime().isGreaterThanOrEqual(minFrozenTime));
    }

    protected boolean isIndeterminateMatch(PostTradeInstruction value, PostTradeInstruction test)
    {
        // for a more restricted principal, restrict the query further here
        UserPrincipal aUserPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
        // With a user principal, a candidate from another node or user never matches, whatever its
        // other fields.
        if (aUserPrincipal != null)
        {
            if (!aUserPrincipal.getNode().equals(test.getNode()) ||
                    !aUserPrincipal.getUser().equals(test.getUser()))
            {
                return false;
            }

        }

        // Each reference field matches when both are the same reference, both null included, or
        // when value's field equals test's. A null in value therefore fails against a non-null in
        // test. The two total amounts are the exception: a null total in value matches any total
        // in test.
        return
                (
                        value.getTargetNode() == test.getTargetNode() ||
                                (value.getTargetNode() != null && value.getTargetNode().equals(test.getTargetNode()))
                )
                &&
                        (
                                value.getInstructionType() == test.getInstructionType()
                        )
                &&
                        (
                                value.getCurrencyPair() == test.getCurrencyPair() ||
                                        (value.getCurrencyPair() != null && value.getCurrencyPair().equals(test.getCurrencyPair()))
                        )
                &&
                        (
                                value.getTradingSessionTime() == test.getTradingSessionTime()
                        )
                &&
                        (
                                value.getSettlementTime() == test.getSettlementTime()
                        )
                &&
                        (
                                value.getDeals() == test.getDeals() ||
                                        (value.getDeals() != null && value.getDeals().equals(test.getDeals()))
                        )
                &&
                        (
                                value.getBalanceAdjustments() == test.getBalanceAdjustments() ||
                                        (value.getBalanceAdjustments() != null && value.getBalanceAdjustments().equals(test.getBalanceAdjustments()))
                        )
                &&
                        (
                                value.getTotalBaseAmount() == null ||
                                        value.getTotalBaseAmount().equals(test.getTotalBaseAmount())
                        )
                &&
                        (
                                value.getTotalCounterAmount() == null ||
                                        value.getTotalCounterAmount().equals(test.getTotalCounterAmount())
                        );
    }

    /**
     * Orders items by created time; unset created times go last, ties are broken with null PKs last.
     */
    private static final Comparator<PostTradeInstruction> PROCESSING_CMP = new Comparator<PostTradeInstruction>()
    {
        public int compare(PostTradeInstruction a, PostTradeInstruction b)
        {
            // An unset time (zero or negative) sorts as Long.MAX_VALUE. For example, createdTime
            // 500 against 0 gives 500 against MAX_VALUE, so the first comes first (-1).
            long aCreatedTime = a.getCreatedTime() <= 0L ? Long.MAX_VALUE : a.getCreatedTime();
            long bCreatedTime = b.getCreatedTime() <= 0L ? Long.MAX_VALUE : b.getCreatedTime();
            if (aCreatedTime != bCreatedTime)
                return aCreatedTime < bCreatedTime ? -1 : 1;
            // Equal effective times, including two unset ones, are ordered by the inherited
            // null-PK-last comparator.
            return CMP_NULL_PK_LAST.compare(a, b);
        }
    };


    public Comparator<PostTradeInstruction> getProcessingCmp()
    {
        return PROCESSING_CMP;
    }

    // === end AbstractMgr implementation ====

    public void cancel(final PostTradeInstructionPK instruction)
    {
        log.debugCall("cancel", instruction);

        // Off the thread model the call re-queues itself unchanged, so the lookup below always
        // runs on the session's thread.
        if (!getSession().getThreadModel().isInThreadModel())
        {
            getSession().invokeLater(new Runnable()
            {
                public void run()
                {
                    cancel(instruction);
                }
            });
        }
        else
        {
            // A known entry goes through cancel(Entry) so it gets the duplicate-cancel guard and
            // is recorded as user-requested.
            final Entry entry = getEntryForPK(instruction);
            if (entry != null)
            {
                cancel(entry);
            }
            else
            {
                // With no cached entry, the cancel works from the PK alone with the same budget of
                // 10 retries; running out only logs an error.
                cancelImpl(null, instruction, 10);
            }
        }
    }

    public void cancel(final Entry entry)
    {
        log.debugCall("cancel", entry);

        if (getSession().getThreadModel().isInThreadModel())
        {

            // prevent concurrent attempts to cancel the entry
            synchronized (entry)
            {
                if (entry.isCanceling())
                {
                    // already canceling, nothing more to do
                    return;
                }
                entry.setCanceling(true);
            }

            synchronized (this)
            {
                // Recorded before any command is sent, so entryCancelWasRequested is already true
                // while the cancel is in flight.
                _userRequestedCancelEntries.add(entry);
            }

            // A budget of 10 allows 11 attempts: it counts 10, 9, ... 0 and gives up when a
            // failure takes it to -1.
            cancelImpl(entry, null, 10);
        }
        else
        {
            getSession().invokeLater(new Runnable()
            {
                public void run()
                {
                    cancel(entry);
                }
            });
        }
    }

    public synchronized boolean entryCancelWasRequested(Entry entry)
    {
        return _userRequestedCancelEntries.contains(entry);
    }

    /**
     * Exactly one of entry and instruction is expected. The entry path prefers the entry's current
     * PK; a null PK means no server-side instruction to update yet, so the pending command is
     * stopped instead.
     */
    private void cancelImpl(final Entry entry, final PostTradeInstructionPK instruction, final int retriesRemaining)
    {
        if (log.isDebugEnabled())
            log.debugCall("cancelImpl", entry, instruction, retriesRemaining);

        // Every caller must already be on the thread model; the public cancel methods hop there
        // before calling in.
        getSession().getThreadModel().verifyInThreadModel();

        // An entry in state 70 or 2 gets no cancel command, and its canceling flag is left as it
        // is.
        if (entry != null && (entry.getState() == 70 || entry.getState() == 2))
        {
            // nothing to do for an entry in these states
        }
        else if (retriesRemaining < 0)
        {
            if (entry != null)
            {
                log.error("cancel: out of retries attempting to cancel PostTradeInstruction, giving up: " + entry.getValue());

                // Listeners are told first, then the flag is cleared so a later cancel(Entry) can
                // try again.
                fireCancelFailed(entry);
                entry.setCanceling(false);

            }
            else
            {
                log.error("cancel: out of retries attempting to cancel PostTradeInstruction " + instruction.getLockOrderMinor() + ", giving up");
            }
        }
        else
        {
            // The PK is re-read from the entry on each attempt, so a retry after the entry changes
            // can use a PK that was absent before.
            final PostTradeInstructionPK instructionPK = entry == null ? instruction : entry.getValue().getPK();

            if (instructionPK != null)
            {
                final Session session = getSession();
                // Only an open connection gets the command; otherwise the attempt is deferred
                // until logon without using up a retry.
                if (session.getConnection() != null && !session.getConnection().isClosed())
                {
                    UpdatePostTradeInstructionCmd command = new UpdatePostTradeInstructionCmd
                            (
                                    instructionPK,
                                    PostTradeInstructionDelta.NO_CHANGE
                                            .withSetFreezeReason('w')
                            );

                    // Only failure is handled: it retries with one fewer attempt. Success needs
                    // nothing here, because the freeze arrives as an ordinary entry change.
                    CommandTask task = new CommandTask(command, null)
                    {
                        // retry with one attempt fewer
                        public void commandFailed(Throwable e)
                        {
                            log.info("cancelImpl: failed, retrying cancel of " + instructionPK);
                            cancelImpl(entry, instruction, retriesRemaining - 1);
                        }
                    };

                    if (log.isDebugEnabled())
                        log.debug("cancelImpl: UpdatePostTradeInstructionCmd on " + instructionPK);
                    getSession().execute(task);
                }
                else
                {
                    long currentTime = System.currentTimeMillis();
                    // Rate-limits the warning to one per second across all managers, since
                    // lastCancelNotice is static. For example, calls at t, t+400 and t+1200 warn
                    // at t and t+1200 only.
                    if (currentTime - lastCancelNotice > 1000L)
                    {
                        lastCancelNotice = currentTime;
                        log.warn
                                (
                                        "Cancel request will execute on reconnect"
                                );
                    }
                    // try again when we come back online
                    session.invokeAfterLogon(new Runnable()
                    {
                        public void run()
                        {
                            cancelImpl(entry, instruction, retriesRemaining);
                        }
                    });
                }
            }
            else
            {
                if (entry == null)
                {
                    // Reached when the caller passed no entry and no PK, or when the entry's value
                    // has no PK and no entry was given.
                    throw new NullPointerException("need either an Entry or an PostTradeInstructionPK to cancel a PostTradeInstruction");
                }
                else
                {
                    // With no PK yet, the entry's still-running command, such as its create, is
                    // stopped if there is one.
                    CommandTask toCancel = entry.getExecutingCommandTask();
                    if (toCancel != null)
                    {
                        if (log.isDebugEnabled())
                            log.debug("cancelImpl: canceling " + entry.getExecutingCommandTask().getCommand().getClass());

                        getSession().stop(toCancel, null, Integer.MAX_VALUE);
                    }

                    // retry once the entry changes
                    addPostTradeInstructionMgrListener(new Listener()
                    {
                        public void instructionEntryAdded(PostTradeInstructionMgr byAccountMgr, Entry newEntry)
                        {
                        }

                        public void instructionEntryChanged(PostTradeInstructionMgr byAccountMgr, int oldState, Entry changedEntry)
                        {
                            if (changedEntry == entry)
                            {
                                // Removing itself during iteration is fine because _listeners is a
                                // CopyOnWriteArrayList, whose iterators work on a snapshot.
                                byAccountMgr.removePostTradeInstructionMgrListener(this);
                                cancelImpl(entry, instruction, retriesRemaining - 1);
                            }


                        }

                        public void instructionEntryExpired(PostTradeInstructionMgr byAccountMgr, Entry expiredEntry)
                        {
                        }

                        public void instructionCancelFailed(PostTradeInstructionMgr byAccountMgr, Entry failedEntry)
                        {
                        }
                    });
                }
            }
        }
    }

    public void acceptInstruction(final PostTradeInstructionPK key)
    {
        log.debugCall("acceptInstruction", key);

        doUpdateCmd(key, true);
    }

    public void rejectInstruction(final PostTradeInstructionPK key)
    {
        log.debugCall("rejectInstruction", key);

        doUpdateCmd(key, false);
    }

    /**
     * Accept and reject share this path: it sets freeze reason 'a' or 'r' in a single command with
     * no retry and no failure handling.
     */
    private void doUpdateCmd(final PostTradeInstructionPK key, final boolean acceptInstruction)
    {
        // Re-queues itself on the session's thread, like the cancel methods, and returns so the
        // command is built only there.
        if (!getSession().getThreadModel().isInThreadModel())
        {
            getSession().invokeLater(new Runnable()
            {
                public void run()
                {
                    doUpdateCmd(key, acceptInstruction);
                }
            });
            return;
        }


        PostTradeInstructionDelta delta = acceptInstruction
                ? PostTradeInstructionDelta.NO_CHANGE.withSetFreezeReason('a')
                : PostTradeInstructionDelta.NO_CHANGE.withSetFreezeReason('r');

        UpdatePostTradeInstructionCmd command = new UpdatePostTradeInstructionCmd(key, delta);

        CommandTask task = new CommandTask(command);

        getSession().execute(task);
    }

    public void addPostTradeInstructionMgrListener(Listener listener)
    {
        _listeners.add(listener);
        // Any listener, of either kind, turns the GC allowance off.
        setAllowsGC(false);
    }

    public void removePostTradeInstructionMgrListener(Listener listener)
    {
        _listeners.remove(listener);
        // Allowance is restored only when both this manager's listeners and the inherited
        // perishable listeners are empty.
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    public void addPerishableListener(Perishable.Listener listener)
    {
        super.addPerishableListener(listener);
        setAllowsGC(false);
    }

    public void removePerishableListener(Perishable.Listener listener)
    {
        super.removePerishableListener(listener);
        // Same rule as removePostTradeInstructionMgrListener, so removing one kind never
        // re-enables GC while the other kind remains.
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    // === begin AbstractMgr events ================================

    protected void fireEntryAdded(Entry entry)
    {
        log.debugCall("fireEntryAdded", entry);

        // Iterates a snapshot, so listeners added or removed during dispatch do not disturb this
        // loop.
        for (Listener l : _listeners)
        {
            try
            {
                l.instructionEntryAdded(this, entry);
            }
            catch (RuntimeException e)
            {
                // A RuntimeException from one listener is handled or logged and the loop goes on
                // to the rest.
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    protected void fireEntryChanged(int oldState, Entry entry)
    {
        if (log.isDebugEnabled())
            log.debugCall("fireEntryChanged", AbstractMgr.AbstractEntry.getStateName(oldState), entry);

        for (Listener l : _listeners)
        {
            try
            {
                // This is the event that wakes cancelImpl's one-shot listeners waiting for an
                // entry to change.
                l.instructionEntryChanged(this, oldState, entry);
            }
            catch (RuntimeException e)
            {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    protected void fireEntryExpired(Entry entry)
    {
        log.debugCall("fireEntryExpired", entry);

        for (Listener l : _listeners)
        {
            try
            {
                l.instructionEntryExpired(this, entry);
            }
            catch (RuntimeException e)
            {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    protected void fireCancelFailed(Entry entry)
    {
        log.debugCall("fireCancelFailed", entry);

        // Listeners hear about the failure before cancelImpl clears the entry's canceling flag.
        for (Listener l : _listeners)
        {
            try
            {
                l.instructionCancelFailed(this, entry);
            }
            catch (RuntimeException e)
            {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    // === end AbstractMgr events ================================

}
