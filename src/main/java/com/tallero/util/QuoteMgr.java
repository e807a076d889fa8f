/*
 * Tracks Quote objects for a Session. It sends create and cancel commands and matches the quotes
 * the server reports against the ones it expects. getInstance asks a weak singleton holder for the
 * manager keyed by session and inactive-entry lifetime; the public constructor builds one with no
 * holder. A quote stays active while its freeze reason is blank, and getQuery loads quotes that
 * are unfrozen or were frozen recently. Cancels are moved onto the session's thread model and
 * flagged on the Entry so only one runs at a time. They are then sent as UpdateQuoteCmd with up to
 * ten retries, and listeners hear of every entry event, including a cancel that gave up.
 */
package com.tallero.util;

import com.tallero.node.NodePK;
import com.tallero.quote.Quote;
import com.tallero.quote.QuoteDelta;
import com.tallero.quote.QuotePK;
import com.tallero.quote.QuoteQuery;
import com.tallero.quote.cmds.CreateQuoteCmd;
import com.tallero.quote.cmds.UpdateQuoteCmd;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.security.UserPrincipal;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.gui.Perishable;
import com.sydatro.log.PlannedObsolescence;
import com.sydatro.map.ImmutableDecimalValueList;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.xml.DOMEncoder;

import java.util.Comparator;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * Manager for Quote entries.  It adds expected Quotes as they are
 * created and is also capable of cancelling Quotes.
 * <p>
 * Instances are shared per Session and inactive entry lifetime
 * through a weak singleton holder.
 */
public class QuoteMgr
  extends AbstractMgr<QuotePK,Quote,QuoteDelta,QuoteMgr.Entry>
{

  /**
   * Equals 3,600,000 ms, one hour; getInstance(Session) uses it as the lifetime part of the key.
   */
  public static final long DEFAULT_INACTIVE_ENTRY_LIFETIME = 60 * 60 * 1000;

//--------------------------------------------------------------------------
// Instance
//--------------------------------------------------------------------------

  public interface Listener
    extends EventListener
  {
    /**
     * Called from fireEntryAdded in registration order. A RuntimeException from one listener goes
     * to ExceptionUtil, and the remaining listeners are still called.
     */
    public void quoteEntryAdded(QuoteMgr quoteMgr,Entry entry);
    /**
     * eventType is the state passed to fireEntryChanged. cancelImpl's one-shot listener relies on
     * this callback to retry a cancel after stopping a pending create.
     */
    public void quoteEntryChanged(QuoteMgr quoteMgr,int eventType,Entry entry);
    public void quoteEntryExpired(QuoteMgr quoteMgr,Entry entry);

    // fired when a cancel request ran out of retries
    public void quoteCancelFailed(QuoteMgr quoteMgr,Entry entry);
  }

//--------------------------------------------------------------------------
// Entry
//--------------------------------------------------------------------------

  /**
   * Entry for holding individual Quotes while they
   * remain active for a specified lifetime (once frozen
   * or canceled).
   */

  public static class Entry
     extends AbstractEntry<Quote>
  {
    /**
     * Fixed when the entry is built by newEntryInstance and never changed afterwards.
     */
    private final boolean _fromOurSession;
    /**
     * Guarded by the entry's monitor. cancel(Entry) sets it and cancelImpl clears it once retries
     * run out.
     */
    private boolean _canceling;

//--------------------------------------
// Constructors
//--------------------------------------

    protected Entry(AbstractMgr mgr,
                    boolean active,int state,
                    Quote quote,long beginTime,long endTime,
                    CommandTask task,boolean fromOurSession)
    {
      super(mgr,active,state,quote,beginTime,endTime,task);
      _fromOurSession = fromOurSession;
    }

//--------------------------------------
// Properties
//--------------------------------------

    public QuoteMgr getQuoteMgr()
    {
      // The cast holds because newEntryInstance always passes this QuoteMgr as the manager.
      return (QuoteMgr)_mgr;
    }

    /**
     * True when the quote had no PK at entry creation or its session was among this manager's
     * session records.
     */
    public boolean isFromOurSession()
    {
      return _fromOurSession;
    }


    /**
     * Indicates that user has requested that the Quote be canceled.
     *
     */

    public synchronized boolean isCanceling()
    {
      // Synchronized so a reader sees the value that cancel(Entry) set while holding the same
      // entry lock.
      return _canceling;
    }

    synchronized void setCanceling(boolean flag)
    {
      // Package-private so only the manager flips it; the method's own lock makes the reset from
      // cancelImpl visible to isCanceling.
      _canceling = flag;
    }

//--------------------------------------
// DOMable operations
//--------------------------------------

    public synchronized void encodeToElement(DOMEncoder encoder,Element element)
    {
      super.encodeToElement(encoder,element);

      // Appended after the superclass children; the method lock gives a consistent snapshot of the
      // canceling flag.
      element.appendChild(encoder.encodeBoolean("fromOurSession",_fromOurSession));
      element.appendChild(encoder.encodeBoolean("canceling",_canceling));
    }

  }

//--------------------------------------------------------------------------
// Locals
//--------------------------------------------------------------------------

  private static long lastCancelNotice = 0;

//--------------------------------------------------------------------------
// Statics
//--------------------------------------------------------------------------

  /**
   * Singleton instance management for QuoteMgr Objects.
   */

  private static final AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<QuotePK,Quote,QuoteDelta,Entry>>
    singletonHolder =
      new AbstractWeakSingleton.InstanceHolder<MgrInstanceKey, AbstractMgr<QuotePK,Quote,QuoteDelta,Entry>>()
      {
        protected QuoteMgr newInstance(
                                       MgrInstanceKey key,
                                       AbstractWeakSingleton.InstanceHolder<MgrInstanceKey,AbstractMgr<QuotePK,Quote,QuoteDelta,Entry>> holder)
        {
          // The holder passes itself in, so a manager built here is tied to the holder that handed
          // it out.
          return new QuoteMgr(key,this);
        }
      };

  public static QuoteMgr getInstance(Session session,
                                     long inactiveEntryLifetime)
  {
    // A new key is built on every call; the holder decides whether an existing manager for an
    // equal session and lifetime is returned.
    return (QuoteMgr)singletonHolder.getInstance(
      new MgrInstanceKey(session,inactiveEntryLifetime)
    );
  }

  public static QuoteMgr getInstance(Session session)
  {
    return getInstance(session,DEFAULT_INACTIVE_ENTRY_LIFETIME);
  }

  public static QuoteMgr getInstance()
  {
    // Uses the process-wide default Session and the one-hour default lifetime.
    return getInstance(Session.getInstance());
  }

  /**
   * Copy-on-write lets the fire methods iterate while a listener removes itself during a callback,
   * as cancelImpl's one-shot listener does, without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<Listener> _listeners
    = new CopyOnWriteArrayList<Listener>();

  // entries the user requested a cancel for - query with entryCancelWasRequested()
  final private Set<Entry> _userRequestedCancelEntries = new HashSet<Entry>();


//--------------------------------------------------------------------------
// Constructors
//--------------------------------------------------------------------------

  protected QuoteMgr(
                     MgrInstanceKey key,
                     AbstractWeakSingleton.InstanceHolder<MgrInstanceKey,AbstractMgr<QuotePK,Quote,QuoteDelta,Entry>> holder)
  {
    super(key,holder);
    // Both constructors set this, so managers from the holder and from the public constructor
    // behave the same.
    setInactiveEntryUpdateAllowed(true);
  }

  public QuoteMgr(Session session,
                  long inactiveEntryLifetime)
  {
    // No holder is passed, so this manager is built apart from getInstance.
    super(new MgrInstanceKey(session,inactiveEntryLifetime),null);
    setInactiveEntryUpdateAllowed(true);
  }

//--------------------------------------------------------------------------
// Actions
//--------------------------------------------------------------------------

  public Entry getEntryForPK(QuotePK pk)
  {
    // cancel(QuotePK) treats a null result as "no tracked entry" and cancels by PK alone.
    return getAbstractEntryForPK(pk);
  }

  protected Entry newEntryInstance(boolean explicit,int state,Quote value,
                                   long entryAdjustedCreationTime,long entryFinishedTime,
                                   CommandTask commandTask,Entry oldEntry)
  {
    // The entry counts as our session's when the quote has no PK yet or when its session is one of
    // this manager's session records.
    final boolean fromOurSession = value.getPK() == null
      || value.getSession() != null && getSessionRecords().contains(value.getSession());
    // For example, the quote built by CreateQuoteCmd before the server answers has no PK, so its
    // entry is marked as ours.
    return new Entry(this,explicit,state,value,entryAdjustedCreationTime,entryFinishedTime,
                     commandTask,fromOurSession);
  }

  /**
   * returns an Entry for a newly created, inactive Quote
   * object.
   *
   * @param pk for the QuoteRequest
   * @param nodePK for the Node
   * @param expiryTime for the Quote
   * @param amountCurrency of the Quote
   * @param counterCurrency of the Quote
   * @param buy of the Quote
   * @param bidRate of the Quote
   * @param offerRate of the Quote
   * @param settlementTime for the Quote
   * @param customQuoterInfo provider specific information for this quote
   * @param quoteType of the Quote
   * @param message for the Quote, truncated to 100 characters
   * @param note for the Quote
   * @param quantity the maximum quantity this Quote is good for
   */

  public Entry createQuote(QuoteRequestPK pk,
                           NodePK nodePK,
                           long expiryTime,
                           Currency amountCurrency,
                           Currency counterCurrency,
                           boolean buy,
                           DecimalValue amount,
                           DecimalValue bidRate,
                           DecimalValue offerRate,
                           long settlementTime,
                           String customQuoterInfo,
                           char quoteType,
                           String message,
                           String note,
                           int quantity)
  {
    // Both checks run before any command is built, so bad input leaves no expected entry behind.
    if (pk == null)
    {
      throw new IllegalArgumentException("Quote request may not be null");
    }
    if (amountCurrency == null || counterCurrency == null)
    {
      throw new IllegalArgumentException("Currencies may not be null");
    }

    // do not allow message to be longer than 100 chars

    if(message != null  && message.length() > 100)
      message = message.substring(0,100);

    // With no rates the quote is an RFQ, and the command gets 0 for settlement time and quantity.
    // For example, settlementTime 1234 and quantity 5 are sent as 0 and 0. isIndeterminateMatch
    // treats that 0 settlement time as a wildcard.
    final boolean rfq = bidRate == null && offerRate == null;

    final CreateQuoteCmd cmd = new CreateQuoteCmd(
      pk,
      expiryTime,
      amountCurrency,
      counterCurrency,
      buy,
      bidRate,
      offerRate,
      rfq ? 0 : settlementTime,
      customQuoterInfo,
      quoteType,
      message,
      note,
      rfq ? 0 : quantity
    );

    final CommandTask task = new CommandTask(cmd);
    // The expected entry is registered before the task is executed, so the caller gets an Entry
    // for the quote before the server answers. The function casts the command's result object back
    // to a Quote.
    final Entry entry = (Entry)addExpectedValue(task,cmd.getQuote(),
      new BusinessObjectFunction<Quote>()
      {
        public Quote run(Object o)
        {
          return (Quote)o;
        }
      });

    // Runs asynchronously through the session; failures show up through the entry, not as an
    // exception here.
    getSession().execute(task);
    return entry;
  }

  public Entry createQuote(QuoteRequestPK pk,
                           NodePK nodePK,
                           long expiryTime,
                           Currency amountCurrency,
                           Currency counterCurrency,
                           boolean buy,
                           DecimalValue amount,
                           DecimalValue bidRate,
                           DecimalValue offerRate,
                           long settlementTime,
                           String message,
                           String note,
                           int quantity)
  {
    // Logs use of this older overload, then delegates with no custom quoter info and quote type
    // 'T'.
    PlannedObsolescence.fixBy("2005-12-31","use of old QuoteMgr.createQuote()");
    return  createQuote(pk,
                        nodePK,
                        expiryTime,
                        amountCurrency,
                        counterCurrency,
                        buy,
                        amount,
                        bidRate,
                        offerRate,
                        settlementTime,
                        null,
                        'T',
                        message,
                        note,
                        quantity);

  }

  public Entry createQuote(QuoteRequestPK pk,
                           NodePK nodePK,
                           long expiryTime,
                           Currency amountCurrency,
                           Currency counterCurrency,
                           boolean buy,
                           DecimalValue amount,
                           DecimalValue bidRate,
                           DecimalValue offerRate,
                           long settlementTime,
                           String customQuoterInfo,
                           String message,
                           String note,
                           int quantity)
  {
    // Same as the shorter overload but keeps customQuoterInfo; quote type is again fixed at 'T'.
    PlannedObsolescence.fixBy("2006-06-30","use of old QuoteMgr.createQuote()");
    return  createQuote(pk,
      nodePK,
      expiryTime,
      amountCurrency,
      counterCurrency,
      buy,
      amount,
      bidRate,
      offerRate,
      settlementTime,
      customQuoterInfo,
      'T',
      message,
      note,
      quantity);

  }

  /**
   * Any non-blank freeze reason, such as the one cancelImpl sets, makes the quote inactive once
   * that change reaches the manager.
   */
  protected boolean isActive(Quote quote)
  {
    // a blank freeze reason means the Quote is not frozen
    return quote.getFreezeReason() == ' ';
  }

  protected long getInactiveBeginTime(Quote quote)
  {
    // The frozen time starts the inactive lifetime, one hour by default.
    return quote.getFrozenTime();
  }

  protected Query getQuery(long minFrozenTime)
  {
    // For example, with minFrozenTime 5000 a quote with frozen time 0 or 7000 matches, while one
    // frozen at 3000 does not.
    return QuoteQuery
      .frozenTime().isEqual(0L)
      .or(QuoteQuery.frozenTime().isGreaterThanOrEqual(minFrozenTime));
  }

  /**
   * Decides whether a server-reported quote is the one an expected, PK-less entry stands for. When
   * a user principal exists, the node and user must be that principal's. A null or zero expected
   * field acts as a wildcard, while message, quote request and session membership must always
   * match.
   */
  protected boolean isIndeterminateMatch(Quote expectedValue,Quote changedValue)
  {
    UserPrincipal userPrincipal =
      UserPrincipal.getUserPrincipal(getSession().getPrincipals());
    // Without a user principal the node and user check is skipped, and only the field-by-field
    // comparison below decides.
    if (userPrincipal != null)
    {
      if (!userPrincipal.getNode().equals(changedValue.getNode())
            || !userPrincipal.getUser().equals(changedValue.getUser()))
      {
        return false;
      }
    }
    // Rates are compared only by their first element through checkFirstRate. Settlement time 0
    // matches any value, which covers RFQ quotes created with settlement time 0.
    return (expectedValue.getAmount() == null
              || expectedValue.getAmount().equals(changedValue.getAmount()))
            && (expectedValue.getAmountCurrency() == null
              || expectedValue.getAmountCurrency().equals(changedValue.getAmountCurrency()))
            && checkFirstRate(expectedValue.getBidRates(),changedValue.getBidRates())
            && (expectedValue.getCustomQuoterInfo() == null
              || expectedValue.getCustomQuoterInfo().equals(changedValue.getCustomQuoterInfo()))
            && (expectedValue.getCounterCurrency() == null
              || expectedValue.getCounterCurrency().equals(changedValue.getCounterCurrency()))
            && expectedValue.getMessage().equals(changedValue.getMessage())
            && (expectedValue.getNode() == null
              || expectedValue.getNode().equals(changedValue.getNode()))
            && checkFirstRate(expectedValue.getOfferRates(),changedValue.getOfferRates())
            && expectedValue.getQuoteRequest().equals(changedValue.getQuoteRequest())
            && (expectedValue.getRequestingNode() == null
              || expectedValue.getRequestingNode().equals(changedValue.getRequestingNode()))
            && getSessionRecords().contains(changedValue.getSession())
            && (expectedValue.getSettlementTime() == 0
              || expectedValue.getSettlementTime() == changedValue.getSettlementTime())
            && (expectedValue.getUser() == null
              || expectedValue.getUser().equals(changedValue.getUser()));
  }

  /**
   * For example, expected [1.10, 1.20] and changed [1.10] match. Expected [] and changed [1.10] do
   * not, and neither do expected [1.10] and changed [].
   */
  private static boolean checkFirstRate(ImmutableDecimalValueList expectedRates,
                                        ImmutableDecimalValueList changedRates)
  {
    return expectedRates.isEmpty() ? changedRates.isEmpty()
      : (changedRates.isEmpty() ? false : expectedRates.get(0).equals(changedRates.get(0)));
  }

  /**
   * Orders quotes by creation time, earliest first. A non-positive time is treated as
   * Long.MAX_VALUE, so not-yet-created quotes sort after created ones.
   */
  private static final Comparator<Quote> PROCESSING_CMP = 
    new Comparator<Quote>()
    {
      public int compare(Quote quote1,Quote quote2)
      {
        long createdTime1 = quote1.getCreatedTime() <= 0 ? Long.MAX_VALUE : quote1.getCreatedTime();
        long createdTime2 = quote2.getCreatedTime() <= 0 ? Long.MAX_VALUE : quote2.getCreatedTime();
        if (createdTime1 != createdTime2)
        {
          // Compares instead of subtracting, because subtracting Long.MAX_VALUE from a normal time
          // would overflow. For example, times 500 and 0 become 500 and MAX, so the call returns
          // -1.
          return createdTime1 < createdTime2 ? -1 : 1;
        }
        // Equal creation times, including two non-positive ones, fall through to CMP_NULL_PK_LAST.
        return CMP_NULL_PK_LAST.compare(quote1,quote2);
      }
    };

  public Comparator<Quote> getProcessingCmp()
  {
    // One static comparator is shared by all managers, since it holds no per-manager state.
    return PROCESSING_CMP;
  }

  /**
   * Requests server to cancel the Quote matching
   * the passed in PK.
   * <p>
   * When called outside the Session's thread model the
   * request is re-posted to it.
   */

  public void cancel(final QuotePK quotePK)
  {
    log.debugCall("cancel",quotePK);

    // The posted runnable calls this same method again, so the thread check is repeated on the
    // session's thread.
    if (!getSession().getThreadModel().isInThreadModel())
    {
      getSession().invokeLater(
        new Runnable()
        {
          public void run()
          {
            cancel(quotePK);
          }
        }
      );
    }
    else
    {
      Entry entry = getEntryForPK(quotePK);
      if (entry != null)
      {
        // go through the Entry so the user's cancel request is tracked

        cancel(entry);
      }
      else
      {
        // Without an entry there is no canceling flag, so each call sends its own request with 10
        // retries.
        cancelImpl(null,quotePK,10);
      }
    }
  }


  /**
   * Requests server to cancel the Quote represented
   * by the passed in Entry.
   * <p>
   * When called outside the Session's thread model the
   * request is re-posted to it.  The canceling flag makes
   * sure the cancel request is only made once.
   */

  public void cancel(final Entry entry)
  {
    log.debugCall("cancel",entry);
    // Off the thread model, the runnable re-posts this call and the flag is checked only once it
    // runs on the session's thread.
    if (getSession().getThreadModel().isInThreadModel())
    {
      synchronized(entry)
      {
        // The check and the set happen under the entry lock, so a second cancel returns here until
        // cancelImpl clears the flag after running out of retries.
        if(entry.isCanceling())
        {
          return;
        }
        entry.setCanceling(true);
      }

      // remember that the user requested the cancel of this entry
      synchronized (this)
      {
        // Locked on the manager to match entryCancelWasRequested, which reads the set under the
        // same monitor.
        _userRequestedCancelEntries.add(entry);
      }

      // Starting at 10, failures count down to 0 and the call at -1 gives up, so at most 11
      // attempts are made.
      cancelImpl(entry,null,10);
    }
    else
    {
      getSession().invokeLater(
        new Runnable()
        {
          public void run()
          {
            cancel(entry);
          }
        }
      );
    }
  }

  /**
   * return whether User requested Cancel for Entry
   *
   * @param entry - the Entry
   * @return boolean
   *
   */

  synchronized public boolean entryCancelWasRequested(Entry entry) {
    // Reflects requests made through cancel(Entry) or through cancel(QuotePK) when an entry was
    // found. A PK-only cancel is never recorded.
    return _userRequestedCancelEntries.contains(entry);
  }


  private void cancelImpl(final Entry entry,final QuotePK quote,final int retriesRemaining)
  {
    if (log.isDebugEnabled())
    {
      log.debugCall("cancelImpl",entry,quote,new Integer(retriesRemaining));
    }
    // Every path back into this method must run on the session's thread, whether through
    // invokeLater, invokeAfterLogon, a command failure or a listener callback.
    getSession().getThreadModel().verifyInThreadModel();
    // nothing to do if the entry already reached state 70 or 2
    if (entry != null
          && (entry.getState() == 70
            || entry.getState() == 2))
    {
      return;
    }
    // A negative count means every allowed attempt has been used.
    if (retriesRemaining < 0)
    {
      if (entry != null)
      {
        // Listeners are told and the canceling flag is cleared, so the user can start a new cancel
        // for this entry.
        log.error("cancel: out of retries attempting to cancel quote, giving up: " + entry.getValue());

        // notify listeners that the cancel failed

        fireCancelFailed(entry);

        // enable canceling quote by user again

        entry.setCanceling(false);
      }
      else
      {
        // The quote is non-null here, because retries only drop through the PK branch, which
        // requires a PK.
        log.error("cancel: out of retries attempting to cancel quote "
          + quote.getLockOrderMinor() + ", giving up");
      }
      return;
    }
    // An entry uses its current quote's PK. A quote still being created has none and falls to the
    // branch that stops its command.
    final QuotePK pk = entry == null ? quote : entry.getValue().getPK();
    if (pk != null)
    {
      final Session session = getSession();
      // With no open connection the attempt waits for logon with the same retry count, so an
      // outage does not use up retries.
      if (session.getConnection() == null
            || session.getConnection().isClosed())
      {
        long now = System.currentTimeMillis();
        // lastCancelNotice is static, so managers share this throttle. Calls at times 0, 400 and
        // 1200 ms after a warning log again only at 1200.
        if (now - lastCancelNotice > 1000)
        {
          lastCancelNotice = now;
          log.warn("Cancel request will execute on reconnect");
        }
        session.invokeAfterLogon(
          new Runnable()
          {
            public void run()
            {
              cancelImpl(entry,quote,retriesRemaining);
            }
          }
        );
        return;
      }

      // Only the freeze reason changes; the delta leaves every other field as it is, and freezing
      // makes isActive false.
      final UpdateQuoteCmd cmd = new UpdateQuoteCmd(
        pk,
        QuoteDelta
          .NO_CHANGE
          .withSetFreezeReason('u')
      );
      // A failed command retries with one fewer attempt, and each retry builds a fresh
      // UpdateQuoteCmd.
      CommandTask retryTask = new CommandTask(cmd,null)
      {
        public void commandFailed(Throwable t)
        {
          QuoteMgr.this.log.info("cancelImpl: failed, retrying cancel of "  + pk);
          QuoteMgr.this.cancelImpl(entry,quote,retriesRemaining - 1);
        }
      };
      if (log.isDebugEnabled())
      {
        log.debug("cancelImpl: UpdateQuoteCmd on " + pk);
      }
      getSession().execute(retryTask);
    }
    else if (entry != null)
    {
      // The quote has no PK, so any command still running for the entry is stopped first.
      CommandTask executingCommandTask = entry.getExecutingCommandTask();
      if (executingCommandTask != null)
      {
        if (log.isDebugEnabled())
        {
          log.debug("cancelImpl: canceling " + entry.getExecutingCommandTask().getCommand().getClass());
        }
        getSession().stop(executingCommandTask,null,Integer.MAX_VALUE);
      }
      // A one-shot listener waits for the next change to this entry, then removes itself and
      // retries with one fewer attempt. By then the entry may have a PK or have reached a final
      // state.
      addQuoteMgrListener(
        new QuoteMgr.Listener()
        {
          public void quoteEntryAdded(QuoteMgr quoteMgr,Entry entry)
          {
          }
          public void quoteEntryChanged(QuoteMgr quoteMgr,int state,Entry changedEntry)
          {
            // Compared by identity, because the entry object itself is what the manager reports.
            if (changedEntry == entry)
            {
              removeQuoteMgrListener(this);
              cancelImpl(entry,quote,retriesRemaining - 1);
            }
          }
          public void quoteEntryExpired(QuoteMgr quoteMgr,Entry entry)
          {
          }

          public void quoteCancelFailed(QuoteMgr quoteMgr, Entry entry)
          {
          }
        }
      );
      return;
    }
    else
    {
      // Reached only from cancel(QuotePK) with a null PK and no entry.
      throw new NullPointerException("need either an Entry or an QuotePK to cancel a Quote");
    }
  }

//--------------------------------------------------------------------------
// Listeners
//--------------------------------------------------------------------------

  public void addQuoteMgrListener(Listener listener)
  {
    _listeners.add(listener);
    // Any registered listener keeps the manager from being garbage collected.
    setAllowsGC(false);
  }

  public void removeQuoteMgrListener(Listener listener)
  {
    _listeners.remove(listener);
    // GC is allowed again only when both this list and the perishable listeners are empty.
    setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
  }

  public void addPerishableListener(Perishable.Listener listener)
  {
    super.addPerishableListener(listener);
    // Perishable listeners hold the manager in the same way as Quote listeners.
    setAllowsGC(false);
  }

  public void removePerishableListener(Perishable.Listener listener)
  {
    super.removePerishableListener(listener);
    // Uses the same rule as removeQuoteMgrListener, so either kind of listener keeps the manager
    // alive.
    setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
  }

//--------------------------------------------------------------------------
// Events
//--------------------------------------------------------------------------

  protected void fireEntryAdded(Entry entry)
  {
    log.debugCall("fireEntryAdded",entry);
    for (Listener listener:_listeners)
    {
      try
      {
        // Each listener is called in its own try, so one failure does not skip the rest.
        listener.quoteEntryAdded(this,entry);
      }
      catch (RuntimeException t)
      {
        ExceptionUtil.handleExceptionOrLog(t,log);
      }
    }
  }

  protected void fireEntryChanged(int state,Entry entry)
  {
    if (log.isDebugEnabled())
    {
      // The state name is looked up only when debug logging is on.
      log.debugCall("fireEntryChanged",AbstractEntry.getStateName(state),entry);
    }
    for (Listener listener:_listeners)
    {
      try
      {
        listener.quoteEntryChanged(this,state,entry);
      }
      catch (RuntimeException t)
      {
        ExceptionUtil.handleExceptionOrLog(t,log);
      }
    }
  }

  protected void fireEntryExpired(Entry entry)
  {
    log.debugCall("fireEntryExpired",entry);
    for (Listener listener:_listeners)
    {
      try
      {
        listener.quoteEntryExpired(this,entry);
      }
      catch(RuntimeException e)
      {
        ExceptionUtil.handleExceptionOrLog(e,log);
      }
    }
  }

  protected void fireCancelFailed(Entry entry)
  {
    log.debugCall("fireCancelFailed",entry);

    for (Listener listener:_listeners)
    {
      try
      {
        // Called from cancelImpl just before the entry's canceling flag is cleared.
        listener.quoteCancelFailed(this,entry);
      }
      catch(RuntimeException e)
      {
        ExceptionUtil.handleExceptionOrLog(e,log);
      }
    }
  }

}
