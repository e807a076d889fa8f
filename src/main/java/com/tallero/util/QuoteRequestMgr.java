/*
 * Tracks QuoteRequest entries for one Session and inactive-entry lifetime on top of AbstractMgr,
 * creating requests through a create command and cancelling them by setting their freeze reason.
 * Instances come either from a weak singleton holder keyed by Session and lifetime, or from a
 * public constructor that bypasses the holder. A cancel runs in the session's thread model: cancel
 * marks the entry, then cancelImpl sends an update and retries on failure, waits for logon when
 * disconnected, and, for an entry with no PK yet, stops its running command and waits for its next
 * change through a temporary listener. Type-specific listeners hear of added, changed and expired
 * entries, and adding any listener calls setAllowsGC(false) until both listener lists are empty
 * again.
 */
package com.tallero.util;

import com.tallero.node.NodePKSet;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.quotereq.QuoteRequestDelta;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.quotereq.QuoteRequestQuery;
import com.tallero.quotereq.cmds.CreateQuoteRequestCmd;
import com.tallero.quotereq.cmds.UpdateQuoteRequestCmd;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.gui.Perishable;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.xml.DOMEncoder;

import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * Use to manage requests by a user to recieve quotes on a currency transaction (RFQs).
 */
public class QuoteRequestMgr extends AbstractMgr<QuoteRequestPK,QuoteRequest,QuoteRequestDelta,QuoteRequestMgr.Entry> {


  /**
   * Builds managers for the getInstance methods; each key pairs a Session with an inactive-entry
   * lifetime.
   */
  private static final AbstractWeakSingleton.InstanceHolder<AbstractMgr.MgrInstanceKey,AbstractMgr<QuoteRequestPK,QuoteRequest,QuoteRequestDelta,Entry>>
  singletonHolder = new AbstractWeakSingleton.InstanceHolder<AbstractMgr.MgrInstanceKey,AbstractMgr<QuoteRequestPK,QuoteRequest,QuoteRequestDelta,Entry>>() {

    protected QuoteRequestMgr newInstance(AbstractMgr.MgrInstanceKey key,
                                          AbstractWeakSingleton.InstanceHolder<AbstractMgr.MgrInstanceKey,AbstractMgr<QuoteRequestPK,QuoteRequest,QuoteRequestDelta,Entry>> holder) {
      // Passes the holder itself to the protected constructor, which hands it to AbstractMgr.
      return new QuoteRequestMgr(key,this);
    }

  };


  /**
   * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
   */
  public static final long DEFAULT_INACTIVE_ENTRY_LIFETIME = 60L * 60 * 1000;


  /**
   * A Singleton instance with the given inactive Entry lifetime.
   */
  public static QuoteRequestMgr getInstance (Session session,long inactiveEntryLifetime) {
    // The key holds both arguments, so the same session with two different lifetimes is looked up
    // under two different keys.
    return (QuoteRequestMgr)singletonHolder.getInstance(new AbstractMgr.MgrInstanceKey(session,
		                                                                               inactiveEntryLifetime));
  }


  /**
   * A Singleton instance with inactive Entries persisting {@linkplain #DEFAULT_INACTIVE_ENTRY_LIFETIME by default}.
   */
  public static QuoteRequestMgr getInstance (Session session) {
    return getInstance(session,DEFAULT_INACTIVE_ENTRY_LIFETIME);
  }


  /**
   * A Singleton instance for the {@linkplain Session#getInstance default Session} with inactive Entries
   * persisting {@linkplain #DEFAULT_INACTIVE_ENTRY_LIFETIME by default}.
   */
  public static QuoteRequestMgr getInstance () {
    return getInstance(Session.getInstance());
  }


  /**
   * Listener interface, if you want to get informed of QuoteRequestMgr events.
   * Add listeners using the addQuoteRequestMgrListener() method.
   */
  public static interface Listener {

    /**
     * Called when an Entry is added.
     */
    public void quoteRequestEntryAdded (QuoteRequestMgr source,Entry quotereqentry);

    /**
     * Called when an Entry changed.
     */
    public void quoteRequestEntryChanged (QuoteRequestMgr source,int deltaFlags,Entry quotereqentry);

    /**
     * Called when an Entry expired.
     */
    public void quoteRequestEntryExpired (QuoteRequestMgr source,Entry quotereqentry);

  }


  /**
   * Represents a QuoteRequest in QuoteRequestMgr, and tracks whether it is being canceled.
   */
  public static class Entry extends AbstractMgr.AbstractEntry<QuoteRequest> {

    protected Entry (AbstractMgr mgr,boolean possiblyActive,int flags,QuoteRequest value,long maxAge,long maxAgeInactive,CommandTask executingCommandTask) {
      super(mgr,possiblyActive,flags,value,maxAge,maxAgeInactive,executingCommandTask);
    }

    /**
     * Set under the entry's lock by cancel so that repeated cancels are coalesced; the only place
     * that clears it is cancelImpl, when it runs out of retries.
     */
    private boolean _canceling;

    public synchronized boolean isCanceling () { return _canceling; }
    synchronized void setCanceling (boolean c) {
      _canceling = c;
    }


    /**
     * Appends the canceling flag as a boolean child element after whatever the base class encodes.
     */
    public synchronized void encodeToElement (DOMEncoder enc,Element e) {
      super.encodeToElement(enc,e);
      e.appendChild(enc.encodeBoolean("canceling",_canceling));
    }

  }


  protected QuoteRequestMgr (AbstractMgr.MgrInstanceKey k,AbstractWeakSingleton.InstanceHolder<AbstractMgr.MgrInstanceKey,AbstractMgr<QuoteRequestPK,QuoteRequest,QuoteRequestDelta,Entry>> h) {
    super(k,h);
  }


  /**
   * Constructs a QuoteRequestMgr which does not participate in the Singleton pattern.
   */
  public QuoteRequestMgr (Session session,long inactiveEntryLifetime) {
    // A null holder keeps this instance out of the singleton holder, so getInstance never returns
    // it.
    super(new AbstractMgr.MgrInstanceKey(session,inactiveEntryLifetime),null);
  }


  public Entry getEntryForPK (QuoteRequestPK pk) { return getAbstractEntryForPK(pk); }


  /**
   * Each call builds a fresh Entry whose canceling flag starts false, whatever oldEntry held.
   */
  protected Entry newEntryInstance (boolean possiblyActive,int flags,QuoteRequest value,long maxAge,long maxAgeInactive,CommandTask executingCommandTask,Entry oldEntry) {
    return new Entry(this,possiblyActive,flags,value,maxAge,maxAgeInactive,executingCommandTask);
  }


  /**
   * Adds a QuoteRequest.
   *
   * <p>Its initial contents are determined by the parameters passed in.</p>
   */
  public Entry createQuoteRequest (Currency amountCurrency,Currency counterCurrency,DecimalValue amount,long settlementTime,
                                   boolean requestBuyQuote,boolean requestSellQuote,int requestedDuration,NodePKSet targetNodes,
                                   String clientQuoteRequestInfo) {
    final CreateQuoteRequestCmd cmd = new CreateQuoteRequestCmd(amountCurrency,counterCurrency,amount,settlementTime,
                                                                requestBuyQuote,requestSellQuote,requestedDuration,targetNodes,clientQuoteRequestInfo);
    final CommandTask task = new CommandTask(cmd);
    // Registers the command's QuoteRequest as the value expected from this task, so the returned
    // Entry exists before the command runs; the function only casts the result back to
    // QuoteRequest.
    final Entry qreentry = (Entry)addExpectedValue(task,cmd.getQuoteRequest(),new AbstractMgr.BusinessObjectFunction<QuoteRequest>() {
        public QuoteRequest run (Object value) {
          return (QuoteRequest)value;
        }
      });

    // Execution starts only after the expected value is registered.
    getSession().execute(task);
    return qreentry;
  }


  // *******************************
  // Implementation of AbstractMgr
  // *******************************

  protected boolean isActive (QuoteRequest qr) {
    // A blank freeze reason means active; any other character, such as the 'u' that cancelImpl
    // sets, counts as inactive.
    return qr.getFreezeReason() == ' ';
  }


  protected long getInactiveBeginTime (QuoteRequest qr) {
    return qr.getFrozenTime();
  }


  protected Query getQuery (long beginTime) {
    // Loads every active request plus those that became inactive at or after beginTime.
    return QuoteRequestQuery.frozenTime().isEqual(0L) // 0 means not frozen, i.e. active
      .or(QuoteRequestQuery.frozenTime().isGreaterThanOrEqual(beginTime));
  }


  protected boolean isIndeterminateMatch (QuoteRequest qr,QuoteRequest test) {
    // Compares the two values field by field; node and user are checked only when qr has them, and
    // test's session must be one of this manager's session records.
    return   qr.getAmount().equals(test.getAmount())
      && qr.getAmountCurrency().equals(test.getAmountCurrency())
      && qr.getClientQuoteRequestInfo().equals(test.getClientQuoteRequestInfo())
      && qr.getCounterCurrency().equals(test.getCounterCurrency())
      && (qr.getNode() == null || qr.getNode().equals(test.getNode()))
      && qr.isRequestBuyQuote() == test.isRequestBuyQuote()
      && qr.isRequestSellQuote() == test.isRequestSellQuote()
      && qr.getRequestedDuration() == test.getRequestedDuration()
      && getSessionRecords().contains(test.getSession())
      && qr.getSettlementTime() == test.getSettlementTime()
      && qr.getTargetNodes().equals(test.getTargetNodes())
      && (qr.getUser() == null || qr.getUser().equals(test.getUser()));
  }


  static private final Comparator<QuoteRequest> PROCESSING_CMP = new Comparator<QuoteRequest>() {

    /**
     * Processes older RFQs first.
     * RFQs with no createdTime are sorted last.
     */
    public int compare (QuoteRequest rfq0,QuoteRequest rfq1) {
      // Creation times of zero or less become Long.MAX_VALUE; for example, times 500 and 0 compare
      // as 500 and MAX, so the first sorts ahead. Two missing times tie and fall through to the PK
      // comparison.
      long t0 = rfq0.getCreatedTime() <= 0 ? Long.MAX_VALUE : rfq0.getCreatedTime();
      long t1 = rfq1.getCreatedTime() <= 0 ? Long.MAX_VALUE : rfq1.getCreatedTime();
      if (t0 != t1) {
        return t0 < t1 ? -1 : +1;
      }

      // Delegate to PK comparison
      return CMP_NULL_PK_LAST.compare(rfq0,rfq1);
    }

  };


  /**
   * Compared first by when it was created, then whatever the PK Comparator says for Entries with the same time.
   */
  public Comparator<QuoteRequest> getProcessingCmp () {
    return PROCESSING_CMP;
  }


  // ******************
  // Service methods.
  // ******************

  /**
   * Cancels a RFQ (a.k.a QuoteRequest).
   *
   * <p>Runs in the Session's thread model, getting there through invokeLater if needed.
   * Concurrent cancels of the same Entry are coalesced.</p>
   * @param entry The entry to cancel
   */
  public void cancel (final Entry entry) {
    // Outside the thread model the call re-posts itself with invokeLater, so the canceling check
    // and cancelImpl always run inside it.
    log.debugCall("cancel",entry);

    if (getSession().getThreadModel().isInThreadModel()) {
      // Coalesce concurrent cancels of the same entry.
      synchronized (entry) {
        // Locking on the entry matches Entry's synchronized accessors, so the check and the set
        // happen as one step; a second cancel returns here with nothing sent.
        if (entry.isCanceling()) {
          // alread cancelling
          return;
        }
        entry.setCanceling(true);
      }

      // Starts with 10 retries; each failed send or change-wait uses one, and the give-up branch
      // is reached at -1, so there are at most 11 attempts.
      cancelImpl(entry,null,10);
    } else {
      getSession().invokeLater(new Runnable() {
          public void run () {
            cancel(entry);
          }
        });
    }
  }


  private void cancelImpl (final Entry entry,final QuoteRequestPK pk,final int retriesLeft) {
    if (log.isDebugEnabled()) {
      log.debugCall("cancelImpl",entry,pk,new Integer(retriesLeft));
    }

    // Reached from cancel and from command, logon and listener callbacks; every path must already
    // be in the thread model.
    getSession().getThreadModel().verifyInThreadModel();

    if (entry != null && (entry.getState() == 70 || entry.getState() == 2)) {
      // No need to cancel.
      return;
    }

    // Clearing the flag on give-up lets a later cancel start over. With no entry, the PK is logged
    // instead.
    if (retriesLeft < 0) {
      if (entry != null) {
        log.info("cancel: out of retries attempting to cancel RFQ, giving up: " + entry.getValue());
        entry.setCanceling(false);
      } else {
        log.info("cancel: out of retries attempting to cancel RFQ " + pk.getLockOrderMinor() + ", giving up");
      }
      return;
    }

    // The entry's own PK wins; pk is used only when no entry is given.
    final QuoteRequestPK _pk = entry == null ? pk : entry.getValue().getPK();
    if (_pk != null) {
      final Session session = getSession();
      // Sends the update only over a connection that exists and is open; otherwise the attempt
      // waits for logon.
      if (session.getConnection() != null && !session.getConnection().isClosed()) {
        // That'll make the server cancel the QuoteRequest.
        final UpdateQuoteRequestCmd updateCmd = new UpdateQuoteRequestCmd(_pk,QuoteRequestDelta.NO_CHANGE.withSetFreezeReason('u'));
        // On failure the attempt is repeated with one fewer retry; entry and pk are passed through
        // unchanged.
        final CommandTask task = new CommandTask(updateCmd,null) {

          public void commandFailed (Throwable t) {
            log.info("cancelImpl: failed, retrying cancel of " + _pk);
            cancelImpl(entry,pk,retriesLeft-1);
          }

        };
        if (log.isDebugEnabled()) {
          log.debug("cancelImpl: UpdateQuoteCmd on " + _pk);
        }
        getSession().execute(task);
      } else {
        final long now = System.currentTimeMillis();
        // The timestamp is static, so across all managers this notice is logged at most once per
        // second. The retry count is not reduced while waiting for logon.
        if (now - lastCancelNotice > 1000) {
          lastCancelNotice = now;
          log.info("Cancel request will execute on reconnect");
        }
        // Run after reconnect.
        session.invokeAfterLogon(new Runnable() {
            public void run () {
              cancelImpl(entry,pk,retriesLeft);
            }
          });
      }
    } else if (entry == null) {
      throw new NullPointerException("need either an Entry or an QuoteRequestPK to cancel a QuoteRequest");
    } else {
      // Stop the executing command, and then try again once the Entry changes, using a listener on the Mgr.
      final CommandTask cancelTask = entry.getExecutingCommandTask();
      if (cancelTask != null) {
        if (log.isDebugEnabled()) {
          log.debug("cancelImpl: canceling " + entry.getExecutingCommandTask().getCommand().getClass());
        }
        getSession().stop(cancelTask,null,Integer.MAX_VALUE);
      }

      // One-shot listener: on the first change to this entry it removes itself and retries with
      // one fewer retry. Adding it also calls setAllowsGC(false) while the wait lasts.
      addQuoteRequestMgrListener(new QuoteRequestMgr.Listener() {

          public void quoteRequestEntryAdded (QuoteRequestMgr source,Entry entry) { }

          public void quoteRequestEntryChanged (QuoteRequestMgr source,int deltaFlags,Entry changedQuoteRequest) {
            if (changedQuoteRequest == entry) {
              removeQuoteRequestMgrListener(this);
              cancelImpl(entry,pk,retriesLeft-1);
            }
          }

          public void quoteRequestEntryExpired (QuoteRequestMgr source,Entry expiredQuoteRequestEntry) { }

        });
    }
  }


  /**
   * Static, so every manager instance shares one log throttle.
   */
  private static long lastCancelNotice = 0;


  // *****************************************
  // Type-specific listener stuff.
  // *****************************************

  private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();


  /**
   * Firing iterates a copy-on-write snapshot, so a listener such as the one in cancelImpl can
   * remove itself during a notification.
   */
  public void addQuoteRequestMgrListener (QuoteRequestMgr.Listener listener) {
    _listeners.add(listener);
    setAllowsGC(false);
  }


  public void removeQuoteRequestMgrListener (QuoteRequestMgr.Listener listener) {
    _listeners.remove(listener);
    // GC is allowed again only when both the type-specific and the perishable listener lists are
    // empty; the perishable overrides below apply the same rule.
    setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
  }


  public void addPerishableListener (Perishable.Listener listener) {
    super.addPerishableListener(listener);
    setAllowsGC(false);
  }


  public void removePerishableListener (Perishable.Listener listener) {
    super.removePerishableListener(listener);
    setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
  }


  protected void fireEntryAdded (QuoteRequestMgr.Entry entry) {
    log.debugCall("fireEntryAdded",entry);
    // Each listener's RuntimeException goes to ExceptionUtil, so one failing listener does not
    // stop the rest from being notified.
    for (Iterator<Listener> i = _listeners.iterator();i.hasNext();) {
      try {
        Listener listener = i.next();
        listener.quoteRequestEntryAdded(this,entry);
      } catch (RuntimeException e) {
        ExceptionUtil.handleExceptionOrLog(e,log);
      }
    }
  }


  protected void fireEntryChanged (int deltaFlags,QuoteRequestMgr.Entry entry) {
    if (log.isDebugEnabled()) {
      log.debugCall("fireEntryChanged",AbstractEntry.getStateName(deltaFlags),entry);
    }
    // Same isolation as fireEntryAdded; the one-shot cancel listener is driven from this loop.
    for (Iterator<Listener> i = _listeners.iterator();i.hasNext();) {
      try {
        Listener listener = i.next();
        listener.quoteRequestEntryChanged(this,deltaFlags,entry);
      } catch (RuntimeException e) {
        ExceptionUtil.handleExceptionOrLog(e,log);
      }
    }
  }


  protected void fireEntryExpired (QuoteRequestMgr.Entry entry) {
    log.debugCall("fireEntryExpired",entry);
    // Same isolation as fireEntryAdded; no cancel logic reacts to expiry.
    for (Iterator<Listener> i = _listeners.iterator();i.hasNext();) {
      try {
        Listener listener = i.next();
        listener.quoteRequestEntryExpired(this,entry);
      } catch (RuntimeException e) {
        ExceptionUtil.handleExceptionOrLog(e,log);
      }
    }
  }


}
