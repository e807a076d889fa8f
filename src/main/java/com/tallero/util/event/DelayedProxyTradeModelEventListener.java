/*
 * Wraps a TradeModelEventListener and holds back its added, updated and expired callbacks for a
 * fixed delay, while the initial fresh snapshot passes straight through. Each intercepted callback
 * becomes a BufferedDelivery stamped with its arrival time and stored in an insertion-ordered map
 * under its merging key, so a repeat for a key already queued is dropped. A single check task,
 * posted through the session's invokeLater, delivers the oldest entry once it is due and then
 * reschedules itself, with a flag keeping at most one check pending. A delivery about an automated
 * order, or about an order from the user's own sessions, flushes the whole queue at once in queue
 * order.
 */
package com.tallero.util.event;

import com.tallero.order.Order;
import com.tallero.order.OrderPK;
import com.tallero.security.UserPrincipal;
import com.tallero.sess.SessionRecordPKSet;
import com.tallero.util.SessionRecordTracker;
import com.tallero.util.TradeModel;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.client.Session;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.AsymmetricComparator;
import com.sydatro.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;

/**
 * Proxies TradeModelEventListeners and delays the delivery of events
 * by a specified amount of time. Queued deliveries are merged by their
 * merging key.
 */
class DelayedProxyTradeModelEventListener
  implements TradeModelEventListener {

  private static final LoggingContext log = LoggingContext.Factory.create(DelayedProxyTradeModelEventListener.class);

  /**
   * Receives every delivery, and is also the identity that hashCode and equals follow.
   */
  private final TradeModelEventListener _underlying;
  /**
   * Milliseconds each queued delivery waits after it arrived; the constructor keeps this above
   * zero.
   */
  private final int _deliveryDelayMillis;

  /**
   * Captures one intercepted callback with its model and event so it can be replayed later on the
   * underlying listener.
   */
  private abstract static class BufferedDelivery {

    /**
     * Set when the delivery is built, which is when the callback arrived; checkAndReschedule
     * measures the due time from here.
     */
    private final long _originalTime = System.currentTimeMillis();
    private final TradeModel _tradeModel;
    private final TradeModelEvent _event;

    protected BufferedDelivery(final TradeModel tradeModel, final TradeModelEvent event) {
      _tradeModel = tradeModel;
      _event = event;
    }

    public long getOriginalTime() {
      return _originalTime;
    }

    public TradeModel getTradeModel() {
      return _tradeModel;
    }

    public TradeModelEvent getEvent() {
      return _event;
    }

    /**
     * Key under which the delivery is queued; a later delivery with an equal key finds the first
     * one still queued and is discarded.
     */
    abstract Object getMergingKey();


//----------------------------------------------------------------------------
// delivers itself to the specified listener.
//----------------------------------------------------------------------------

    public abstract void deliver(final TradeModelEventListener listener);

    public String toString() {
      return StringUtil.getShortClassNameForInstance(this) + "[" + StringUtil.getUTCTimeOfDayMillis(_originalTime) + ", " + TradeModelImpl.getEventDesc(_event) + "]";
    }

  }

  private static class BufferedEventAddedDelivery
    extends BufferedDelivery {

    BufferedEventAddedDelivery(final TradeModel tradeModel, final TradeModelEvent event) {
      super(tradeModel, event);
    }

    /**
     * Keyed by the event, so an add or an update for an equal event merges with whichever of the
     * two is already queued, and that queued one keeps its type, time and position.
     */
    Object getMergingKey() {
      return getEvent();
    }

    public void deliver(final TradeModelEventListener listener) {
      if (log.isDebugEnabled()) {
        log.debug("deliver: " + toString());
      }
      listener.tradeModelEventAdded(getTradeModel(), getEvent());
    }

  }

  private static class BufferedEventUpdatedDelivery
    extends BufferedDelivery {

    BufferedEventUpdatedDelivery(final TradeModel tradeModel, final TradeModelEvent event) {
      super(tradeModel, event);
    }

    /**
     * Shares its key space with added deliveries, so an update arriving while an add for the same
     * event is queued is dropped.
     */
    Object getMergingKey() {
      return getEvent();
    }

    public void deliver(final TradeModelEventListener listener) {
      if (log.isDebugEnabled()) {
        log.debug("deliver: " + toString());
      }
      listener.tradeModelEventUpdated(getTradeModel(), getEvent());
    }

  }

  private static class BufferedEventExpiredDelivery
    extends BufferedDelivery {

    BufferedEventExpiredDelivery(final TradeModel tradeModel, final TradeModelEvent event) {
      super(tradeModel, event);
    }

    /**
     * Keyed by the delivery itself, which uses identity equality, so each expiry is queued on its
     * own and never merged into an earlier entry.
     */
    Object getMergingKey() {
      return this;
    }

    public void deliver(final TradeModelEventListener listener) {
      if (log.isDebugEnabled()) {
        log.debug("deliver: " + toString());
      }
      listener.tradeModelEventExpired(getTradeModel(), getEvent());
    }

  }

  /**
   * Pending deliveries by merging key; LinkedHashMap iterates in insertion order and an existing
   * key is never re-put, so the first entry is the earliest-inserted one still waiting.
   */
  private final LinkedHashMap<Object, BufferedDelivery> _queue = new LinkedHashMap<Object, BufferedDelivery>();

  /**
   * One Runnable reused for every scheduled check and handed to the session's invokeLater.
   */
  private final Runnable _checkTask = new Runnable() {
    public void run() {
      checkAndReschedule();
    }
  };

  /**
   * True while a check is pending; scheduleCheck ignores requests while it is set, and
   * checkAndReschedule clears it first.
   */
  private boolean _checkScheduled = false;


//----------------------------------------------------------------------------
// constructor.
//----------------------------------------------------------------------------

  DelayedProxyTradeModelEventListener(final TradeModelEventListener underlying, final int deliveryDelayMillis) {
    if (log.isDebugEnabled()) {
      log.debugCall("<init>", underlying, Integer.valueOf(deliveryDelayMillis));
    }
    // A non-positive delay is refused with IllegalArgumentException before any field is assigned.
    if (deliveryDelayMillis <= 0) {
      throw new IllegalArgumentException("deliveryDelayMillis must be > 0");
    }
    _underlying = underlying;
    _deliveryDelayMillis = deliveryDelayMillis;
  }

  public TradeModelEventListener getUnderlying() {
    return _underlying;
  }

  public int getDeliveryDelayMillis() {
    return _deliveryDelayMillis;
  }


//----------------------------------------------------------------------------
// passes through the initial fresh data. No need to delay that.
//----------------------------------------------------------------------------

  public void tradeModelInitialFresh(final TradeModel source, final SortedSet<TradeModelEvent> events) {
    if (log.isDebugEnabled()) {
      log.debugCall("tradeModelInitialFresh", "..", StringUtil.getShortClassNameForInstance(events) + "<" + events.size() + ">");
    }
    // Forwarded at once without queueing; deliveries already queued are not flushed first, so they
    // can reach the underlying listener after this snapshot.
    _underlying.tradeModelInitialFresh(source, events);
  }


//----------------------------------------------------------------------------
// intercept the individual update callback events.
//----------------------------------------------------------------------------

  public void tradeModelEventAdded(final TradeModel source, final TradeModelEvent event) {
    if (log.isDebugEnabled()) {
      log.debugCall("tradeModelEventAdded", "..", TradeModelImpl.getEventDesc(event));
    }
    enqueue(new BufferedEventAddedDelivery(source, event));
  }

  public void tradeModelEventUpdated(final TradeModel source, final TradeModelEvent event) {
    if (log.isDebugEnabled()) {
      log.debugCall("tradeModelEventUpdated", "..", TradeModelImpl.getEventDesc(event));
    }
    enqueue(new BufferedEventUpdatedDelivery(source, event));
  }

  public void tradeModelEventExpired(final TradeModel source, final TradeModelEvent event) {
    if (log.isDebugEnabled()) {
      log.debugCall("tradeModelEventExpired", "..", TradeModelImpl.getEventDesc(event));
    }
    enqueue(new BufferedEventExpiredDelivery(source, event));
  }


//----------------------------------------------------------------------------
// adds the delivery to the queue and schedules a check.
//----------------------------------------------------------------------------

  protected void enqueue(final BufferedDelivery delivery) {
    log.debugCall("enqueue", delivery);
    // Decided before the merge check, so even a delivery that is dropped as a duplicate can still
    // force a flush of everything queued.
    final boolean flushRequired = isImmediateDeliveryRequired(delivery);
    if (_queue.containsKey(delivery.getMergingKey())) {
      log.debug("enqueue: new delivery merged with existing");
      if (flushRequired) {
        log.debug("enqueue: new delivery triggers flush");
        flush();
      }
    } else {
      // A new key is appended at the tail, behind every older delivery.
      _queue.put(delivery.getMergingKey(), delivery);
      if (flushRequired) {
        flush();
      } else {
        // If a check is already pending this call does nothing; that check reschedules against the
        // oldest entry, which is due no later than this one.
        scheduleCheck(delivery.getTradeModel().getSession(), _deliveryDelayMillis);
      }
    }
  }


//----------------------------------------------------------------------------
// Call me on the session thread to check if any queued events can be delivered
// and reschedule for the oldest remaining.
//----------------------------------------------------------------------------

  void checkAndReschedule() {
    // Runs on the session thread through _checkTask; each run delivers at most one entry and
    // chains another run for the rest.
    log.debugCall("checkAndReschedule");
    // reset flag so schedulings during delivery will act.
    _checkScheduled = false;

    // a flush could have emptied the queue in the meantime.
    if (_queue.isEmpty()) {
      return;
    }
    final Iterator<Map.Entry<Object, BufferedDelivery>> i = _queue.entrySet().iterator();
    BufferedDelivery oldest = i.next().getValue();
    final long now = System.currentTimeMillis();
    // Remaining wait for the oldest entry: created at 10,000 ms with a 500 ms delay and checked at
    // 10,200 ms gives 300, so the check is reposted 300 ms out; checked at 10,600 ms it gives -100
    // and the entry is delivered.
    final long delay = oldest.getOriginalTime() + _deliveryDelayMillis - now;
    // deliver the oldest if due, otherwise reschedule for it.
    if (delay > 0) {
      scheduleCheck(oldest.getTradeModel().getSession(), (int)delay);
    } else {
      // Removed before delivery, so the entry is gone from the queue even if the underlying
      // listener throws.
      i.remove();
      // The follow-up check uses delay 0 for an immediate run; if the queue is empty by then, that
      // run returns early.
      oldest.deliver(_underlying);
      // schedule an immediate check for the next queued delivery.
      scheduleCheck(oldest.getTradeModel().getSession(), 0);
    }
  }


//----------------------------------------------------------------------------
// schedules a check after the given delay in milliseconds, unless one is
// already scheduled.
//----------------------------------------------------------------------------

  private void scheduleCheck(final Session session, final int delayMillis) {
    if (log.isDebugEnabled()) {
      log.debugCall("scheduleCheck", session, Integer.valueOf(delayMillis));
    }
    if (!_checkScheduled) {
      _checkScheduled = true;
      // A zero delay is posted with the plain invokeLater rather than as a timed call.
      if (delayMillis == 0) {
        session.invokeLater(_checkTask);
      } else {
        session.invokeLater(_checkTask, delayMillis);
      }
    }
  }


//----------------------------------------------------------------------------
// forces delivery of any cached events.
//----------------------------------------------------------------------------

  protected void flush() {
    log.debugCall("flush");
    // Drains every queued delivery in insertion order, whether or not each has waited out its
    // delay; a pending check later finds the queue empty and stops.
    final Iterator<Map.Entry<Object, BufferedDelivery>> i = _queue.entrySet().iterator();
    while (i.hasNext()) {
      final BufferedDelivery delivery = i.next().getValue();
      i.remove();
      delivery.deliver(_underlying);
    }
  }

  public void cancel() {
    // Drops queued deliveries without delivering them; a pending check still runs but finds
    // nothing to do.
    _queue.clear();
  }


//----------------------------------------------------------------------------
// returns whether the delivery must be delivered immediately, rather than
// queued, because it pertains to an automated Order or an Order originating
// from one of our sessions.
//----------------------------------------------------------------------------

  protected boolean isImmediateDeliveryRequired(final BufferedDelivery queued) {
    log.debugCall("isImmediateDeliveryRequired", "..");

    // expired deliveries never require immediate delivery.
    if (queued instanceof BufferedEventExpiredDelivery) {
      return false;
    }

    final Session session = queued.getTradeModel().getSession();
    // A session without a UserPrincipal among its principals never triggers an immediate flush.
    final UserPrincipal uPrinc = UserPrincipal.getUserPrincipal(session.getPrincipals());
    if (uPrinc == null) {    // not a regular user?
      return false;
    }

    // Does the event pertain to an Order belonging to our User?
    final TradeModelEvent event = queued.getEvent();
    // The cast requires every event reaching this listener to be an AbstractTradeModelEvent,
    // otherwise a ClassCastException is thrown.
    final BusinessObject[] boArray = ((AbstractTradeModelEvent)event).getAssociatedValues();
    // The associated values are searched by key under BO_TO_KEY_CMP for OrderPK.get(1), giving its
    // position or insertion point; the scan below treats that as the start of the Order values.
    int boArrayIndex = AsymmetricComparator.Util.binarySearch(boArray, OrderPK.get(1), AbstractTradeModelEvent.BO_TO_KEY_CMP);
    if (boArrayIndex < 0) {
      // A miss returns minus the insertion point minus one, so -3 becomes index 2.
      boArrayIndex = -boArrayIndex - 1;
    }
    // Landing past the end or on a non-Order means no orders to inspect, so no flush.
    if (boArrayIndex == boArray.length || (!(boArray[boArrayIndex] instanceof Order))) {
      return false;
    }
    // Session records the tracker holds for this session; an order whose session is among them
    // counts as one of ours.
    final SessionRecordPKSet ourSessionsSet = SessionRecordTracker.getInstance(session).getSessionRecords();
    // Walks the consecutive run of Orders from that position and stops at the first value of
    // another type.
    for (int i = boArrayIndex; i < boArray.length; i++) {
      final BusinessObject bo = boArray[i];
      if (bo instanceof Order) {
        final Order order = (Order) bo;

        // auto-trading generated events
        if (order.getSourceType() == 'F') {
          if (log.isDebugEnabled()) {
            log.debug("isImmediateDeliveryRequired: returning true for " + TradeModelImpl.getEventDesc(event) + " because of AUTOMATED " + order.getSummary(null, null, null));
          }
          return true;
        }

        // originated from one of our sessions?
        if (ourSessionsSet.contains(order.getSession())) {
          if (log.isDebugEnabled()) {
            log.debug("isImmediateDeliveryRequired: returning true for " + TradeModelImpl.getEventDesc(event) + " because of our " + order.getSummary(null, null, null));
          }
          return true;
        }
      } else {
        break;
      }
    }
    return false;
  }


//------------------------------------------------------------------------------
// for object registration purposes, behave like the listener underlying.
//------------------------------------------------------------------------------

  public int hashCode() {
    // Same hash as the underlying listener, so hash-based registries place the proxy and the
    // listener it wraps together.
    return _underlying.hashCode();
  }

  public boolean equals(final Object obj) {
    // Equal to itself or to the exact underlying instance, so a lookup or removal with the
    // underlying listener matches this proxy.
    return obj == this || obj == _underlying;
  }

  public String toString() {
    return "DelayedProxyTradeModelEventListener[" + _deliveryDelayMillis + ": " + _underlying + "]";
  }

}
