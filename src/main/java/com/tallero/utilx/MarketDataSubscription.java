package com.tallero.utilx;

import com.tallero.book.Book;
import com.tallero.book.BookDelta;
import com.tallero.book.BookEntry;
import com.tallero.book.BookPK;
import com.tallero.book.MarketDataKey;
import com.tallero.room.Room;
import com.tallero.util.AbstractWeakSingleton;
import com.sydatro.client.ClientTask;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Perishable;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.ExceptionUtil;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MarketDataSubscription provides an efficient shared market data subscription through a 
 * <code>TableSubscription</code> on the <code>Book</code> data table, optimized for listeners for
 * book-top changes and full book depth changes.
 * <p>
 * There is at most one shared <code>MarketDataSubscription</code> for unique pairs of
 * (Session, MarketDataKey). After all referencing objects have been garbage-collected,
 * the subscription will be automatically disconnected.
 * <p>
 * Event dispatches are performed synchronously in the context of client callbacks, and event 
 * listeners should return quickly.
 * <p>
 * Synchronous accessor methods provide a snapshot of the current best bid/offer prices.
 * 
 * @see Book 
 * @see MarketDataKey
 */
public class MarketDataSubscription extends AbstractWeakSingleton<MarketDataSubscription.MDInstanceKey, MarketDataSubscription> {

  
  /**
   * Creates the shared instance for a key, handing it this holder.
   */
  @SuppressWarnings({"unchecked"})
  private static final AbstractWeakSingleton.InstanceHolder<MDInstanceKey, MarketDataSubscription> singletonHolder = new AbstractWeakSingleton.InstanceHolder<MDInstanceKey, MarketDataSubscription>() {
    @Override
    @SuppressWarnings("unchecked")
    protected MarketDataSubscription newInstance(MDInstanceKey key, AbstractWeakSingleton.InstanceHolder singletonHolder) {
      return new MarketDataSubscription(key, this);
    }
  };

  /**
   * Returns a shared MarketDataSubscription for the given session and market data key. If the 
   * subscription is garbage-collected, the subscription is automatically disconnected.
   * 
   * @param session the Session to use for the subscription
   * @param marketDataKey the key describing the market data to subscribe to
   * @return a shared MarketDataSubscription for the given session and market data key
   */
  public static MarketDataSubscription getSharedInstance(Session session, MarketDataKey marketDataKey) {
    return singletonHolder.getInstance(new MDInstanceKey(session, marketDataKey));
  }

  /**
   * A convenience variant on {@link #getSharedInstance(Session, MarketDataKey)} that uses the
   * default Session.
   *
   * @param marketDataKey
   * @return a shared MarketDataSubscription for the default session and the given market data key
   */
  public static MarketDataSubscription getSharedInstance(MarketDataKey marketDataKey) {
    // Equal (session, key) pairs share one instance, per MDInstanceKey.equals.
    return singletonHolder.getInstance(new MDInstanceKey(Session.getInstance(), marketDataKey));
  }

  private final Session _session;
  private final MarketDataKey _marketDataKey;
  private final TableSubscription<BookPK, Book, BookDelta> _bookSubscription;
  private final WeakListener _weakListener;
  private final CopyOnWriteArrayList<BookDepthListener> _bookDepthListeners = new CopyOnWriteArrayList<BookDepthListener>();
  private final CopyOnWriteArrayList<BBOListener> _bboListeners = new CopyOnWriteArrayList<BBOListener>();

  private long _lastUpdate;
  private Book _bookValue;
  private DecimalValue _bidPrice;
  private DecimalValue _offerPrice;
  private DecimalValue _midPrice;

  /**
   * Constructs a Subscription for market-data on the given session and market data key.
   *
   * @param session
   * @param marketDataKey
   */
  public MarketDataSubscription(Session session, MarketDataKey marketDataKey) {
    // No holder is passed, unlike the instances returned by getSharedInstance.
    this(new MDInstanceKey(session, marketDataKey), null);
  }

  MarketDataSubscription(MDInstanceKey key, AbstractWeakSingleton.InstanceHolder<MDInstanceKey, MarketDataSubscription> singletonHolder) {
    super(key, singletonHolder, true);
    this._session = key.getSession();
    this._marketDataKey = key.getMarketDataKey();
    // The task listener holds only a weak reference, so registering it with the session does not
    // keep this instance reachable. This is what lets an unreferenced subscription be collected
    // and disconnected.
    this._weakListener = new WeakListener(this); 
    this._bookSubscription = new TableSubscription<BookPK, Book, BookDelta>(null, _marketDataKey.getDataSpec(), _marketDataKey.getQuery(), 1);
    _bookSubscription.addClientTaskListener(_weakListener);
    _session.execute(_bookSubscription, Integer.MAX_VALUE);
  }

  /**
   * Removes all listeners on the given Subscription instance, and disconnects the underlying
   * Subscription from its Session.
   */
  public void disconnect() {
    // The listener is detached first, so later state changes of the table subscription are no
    // longer forwarded here.
    _bookSubscription.removeClientTaskListener(_weakListener);
    _bookSubscription.disconnect();
    super.disconnect();
  }

  /**
   * Returns the session associated with this subscription instance.
   * @see com.sydatro.client.Session
   *
   * @return the session associated with this subscription instance
   */
  public Session getSession() {
    return _session;
  }

  public MarketDataKey getMarketDataKey() {
    return _marketDataKey;
  }
  
  /**
   * Keys with an amount take bid/offer from the book's sweep averages instead of its aggregated
   * best prices.
   */
  public boolean isXAS() {
    return _marketDataKey.getAmount() != null;
  }

  /**
   * Swap keys never produce bid, offer or mid prices; they stay null.
   */
  public boolean isSwap() {
    return _marketDataKey.getSwapTenorList() != null;
  }


  /**
   * Returns the time in milliseconds of the most recent update that was received for this
   * subscription.
   */
  synchronized public long getLastUpdate() {
    return _lastUpdate;
  }

  synchronized public Room getRoomValue() {
    return _bookValue == null ? null : _bookValue.getRoomValue();
  }

  synchronized public Book getBookValue() { return _bookValue; }

  synchronized public DecimalValue getBidPrice() { return _bidPrice; }

  synchronized public DecimalValue getOfferPrice() { return _offerPrice; }

  synchronized public DecimalValue getMidPrice() { return _midPrice; }

  public Throwable getFailure() {
    return _bookSubscription.getFailure();
  }

  /**
   * Adds a BBOListener to this instance, so that it will receive best-bid/offer
   * change events. 
   * Once a listener is added to this instance, it will no longer be eligible 
   * for garbage collection until all listeners have been removed.
   */
  public void addBBOListener(BBOListener bboListener) {
    _bboListeners.add(bboListener);
    // Any registered listener pins the instance. GC is re-allowed only when all three listener
    // lists are empty again.
    setAllowsGC(false);
  }

  /**
   * Removes a previously-registered BBOListener from this instance, so that
   * it will no longer receive best-bid/offer change events.
   */
  public void removeBBOListener(BBOListener bboListener) {
    _bboListeners.remove(bboListener);
    setAllowsGC(_bboListeners.isEmpty() && _bookDepthListeners.isEmpty() && getPerishableListeners().isEmpty());
 }

  /**
   * Adds a BookDepthListener to this instance, so that it will receive whole-book
   * change events. 
   * Once a listener is added to this instance, it will no longer be eligible 
   * for garbage collection until all listeners have been removed.
   */
  public void addBookDepthListener(BookDepthListener bookDepthListener) {
    _bookDepthListeners.add(bookDepthListener);
    setAllowsGC(false);
  }

  /**
   * Removes a previously-registered BookDepthListener from this instance, so that
   * it will no longer receive whole-book change events.
   */
  public void removeBookDepthListener(BookDepthListener bookDepthListener) {
    _bookDepthListeners.remove(bookDepthListener);
    setAllowsGC(_bboListeners.isEmpty() && _bookDepthListeners.isEmpty() && getPerishableListeners().isEmpty());
  }

  /**
   * Adds a Perishable Listener to this instance, so that it will receive freshness
   * change events.
   * Once a listener is added to this instance, it will no longer be eligible 
   * for garbage collection until all listeners have been removed.
   */
  public void addPerishableListener(Perishable.Listener listener) {
    super.addPerishableListener(listener);
    setAllowsGC(false);
  }

  /**
   * Removes a previously-registered Perishable.Listener from this instance, so that
   * it will no longer receive freshness change events.
   */
  public void removePerishableListener(Perishable.Listener listener) {
     super.removePerishableListener(listener);
    setAllowsGC(_bboListeners.isEmpty() && _bookDepthListeners.isEmpty() && getPerishableListeners().isEmpty());
  }

  /**
   * Only state 4 with exactly one result book sets prices. Any other state, or a result count
   * other than one, clears them. State 3 additionally disconnects.
   */
  void clientTaskStateChanged(int oldState, int newState) {
    Book bookUpdate = null; 
    BookDelta bookDeltaUpdate = null; 
    final DecimalValue oldBidPrice, bidPrice;
    final DecimalValue oldOfferPrice, offerPrice;
    final DecimalValue oldMidPrice, midPrice;
    final boolean isSwap = isSwap();
    final boolean sweep = isXAS();

    final boolean register;
    final boolean unregister;
    final boolean freshness;

    // Old and new prices are captured under the lock, and listeners are called after it is
    // released. This keeps the monitor free during callbacks, and the accessors always see a
    // consistent bid/offer/mid set.
    synchronized (this) {
      oldBidPrice = this._bidPrice;
      oldOfferPrice = this._offerPrice;
      oldMidPrice = this._midPrice;
      freshness = isFresh();
      register = (newState == 4);
      unregister = newState == 3;

      if (register && _bookSubscription.getResultMap().size() == 1) {
        _lastUpdate = System.currentTimeMillis();
        bookUpdate = this._bookValue = _bookSubscription.getResultMap().values().iterator().next();
        // The delta map may be absent, in which case depth listeners receive a null delta.
        if (_bookSubscription.getDeltaMap() != null) {
          bookDeltaUpdate = _bookSubscription.getDeltaMap().values().iterator().next();
        }
        else {
          bookDeltaUpdate = null;
        }
        final BookEntry bid, offer; // from book
        // Sweep average index 0 is the bid side, 1 is the offer side.
        bid = isSwap ? null : sweep ? bookUpdate.getSweepAverage(0) : bookUpdate.getAggregatedBestBid();
        offer = isSwap ? null : sweep ? bookUpdate.getSweepAverage(1) : bookUpdate.getAggregatedBestOffer();
        bidPrice = this._bidPrice = bid == null ? null : bid.getPrice();
        offerPrice = this._offerPrice = offer == null ? null : offer.getPrice();
        // With one side missing, mid equals the other side. Example: bid 1.1000, offer 1.1002
        // gives mid 1.1001.
        midPrice = this._midPrice = bidPrice == null ? offerPrice : offerPrice == null ? bidPrice : bidPrice.add(offerPrice).divide(2L, RoundingMode.HALF_EVEN);
      } else {
        // _bookValue is not cleared here, so getBookValue keeps returning the last book received.
        bidPrice = this._bidPrice = null;
        offerPrice = this._offerPrice = null;
        midPrice = this._midPrice = null;
      }
    }

    // Disconnect happens before notification, so listeners still receive the final cleared prices.
    if (unregister) disconnect();

    // Freshness follows state 4 and is only set when it actually changes.
    if (freshness != register) setFresh(register);
    
    // Depth listeners are notified only when a new book arrived, not when prices were cleared.
    if (bookUpdate != null) {
      for (BookDepthListener listener : _bookDepthListeners) {
        // A failing listener is reported and skipped so the rest still run. Errors are not caught.
        try {
          listener.bookDepthChanged(this, bookUpdate, bookDeltaUpdate);
        } catch (RuntimeException e) {
          ExceptionUtil.handleExceptionOrPrintOOPS(e);
        }
      }
    }
      
    // BBO listeners fire only if bid, offer or mid changed; eq treats two nulls as equal.
    if (!eq(oldBidPrice, bidPrice) || !eq(oldOfferPrice, offerPrice) || !eq(oldMidPrice, midPrice)) {
      for (BBOListener listener : _bboListeners) {
        try {
          listener.bboChanged(this, oldBidPrice, oldOfferPrice, oldMidPrice, bidPrice, offerPrice, midPrice);
        } catch (RuntimeException e) {
          ExceptionUtil.handleExceptionOrPrintOOPS(e);
        }
      }
    }
  }

  private static <T> boolean eq(T a, T b) {
    return (a == b || (a != null && a.equals(b)));
  }

  private static class WeakListener implements ClientTask.Listener {
    private final WeakReference<MarketDataSubscription> _targetRef;
    WeakListener(MarketDataSubscription target) { _targetRef = new WeakReference<MarketDataSubscription>(target); }
    public void clientTaskStateChanged(ClientTask task, int oldState, int newState) {
      MarketDataSubscription target = _targetRef.get();
      // The subscription has been collected, so the listener detaches itself and stops receiving
      // callbacks.
      if (target == null) {
        task.removeClientTaskListener(this);
      }
      else {
        target.clientTaskStateChanged(oldState, newState);
      }
    }    
  }
  
  /**
   * Key type used to key shared instances
   */
  static class MDInstanceKey {
    private final Session _session;
    private final MarketDataKey _marketDataKey;
    /**
     * Both fields are used in equals and hashCode, so a null session or key makes those calls
     * throw.
     */
    MDInstanceKey(Session session, MarketDataKey marketDataKey) {
      this._session = session;
      this._marketDataKey = marketDataKey;
    }

    public Session getSession() {
      return _session;
    }

    public MarketDataKey getMarketDataKey() {
      return _marketDataKey;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final MDInstanceKey mdInstanceKey = (MDInstanceKey) o;

      if (!_marketDataKey.equals(mdInstanceKey._marketDataKey)) return false;
      if (!_session.equals(mdInstanceKey._session)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result;
      result = _session.hashCode();
      result = 31 * result + _marketDataKey.hashCode();
      return result;
    }
  }

}
