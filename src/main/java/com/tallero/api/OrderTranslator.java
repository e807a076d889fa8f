/*
 * Places one order and turns its OrderMgr events into OrderListener callbacks. The constructor
 * validates the symbol, quantities, side and properties, registers this object as a listener, and
 * creates the order. update() then records the order ID, the deals already reported, and a frozen
 * reason or unknown status under this object's lock. waitUntilCompleted blocks on that lock until
 * one of those outcomes appears. Callbacks run outside the lock, and the listener is removed once
 * the order freezes or waitUntilCompleted exits.
 */
package com.tallero.api;

import com.tallero.deal.DealPK;
import com.tallero.deal.DealPKSet;
import com.tallero.order.FIXOrderProperties;
import com.tallero.order.Order;
import com.tallero.order.OrderExpiredException;
import com.tallero.order.OrderImpl;
import com.tallero.util.OrderMgr;
import com.sydatro.gui.Disposable;
import com.sydatro.log.LoggingContext;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.ExceptionUtil;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

class OrderTranslator implements OrderMgr.Listener, Disposable {
  private static final LoggingContext log = LoggingContext.Factory.create(OrderTranslator.class);

  private final String _symbol;
  private final String _side;
  private final BigDecimal _orderQty;
  private final BigDecimal _cashOrderQty;
  private final BigDecimal _limitPrice;
  private final FIXOrderProperties _properties;
  private final TalleroApiImpl _parent;
  private final OrderListener _target;
  private final OrderMgr _orderMgr;
  private final OrderMgr.Entry _entry;
  /**
   * These four fields are guarded by this object's monitor: update writes them and
   * waitUntilCompleted reads them.
   */
  private boolean _statusUnknown;
  private String _orderID;
  /**
   * Starts empty, so the first deal seen triggers a match notification.
   */
  private DealPKSet _dealsReported = DealPKSet.EMPTY;
  private String _frozenText;

  OrderTranslator(String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, String advancedProperties, TalleroApiImpl parent, OrderListener target, OrderMgr orderMgr) throws ApiUsageException {
    log.debugCall("<init>", symbol, side, orderQty, cashOrderQty, limitPrice, advancedProperties);
    _symbol = symbol;
    _side   = side;
    _orderQty    = orderQty;
    _cashOrderQty    = cashOrderQty;
    _limitPrice = limitPrice;
    _properties = FIXOrderProperties.parse(advancedProperties);
    _parent = parent;
    _target = target;
    _orderMgr = orderMgr;

    final DecimalValue q, cq, p;
    try {
      // validates both currencies of the symbol
      Currency.get(symbol.substring(0, 3));
      Currency.get(symbol.substring(3, 6));
      q = orderQty == null? null : new DecimalValue(orderQty);
      cq = cashOrderQty == null? null : new DecimalValue(cashOrderQty);
      p = limitPrice == null? null : new DecimalValue(limitPrice);
    } catch (Exception e) {
      throw new ApiUsageException("API USAGE ERROR: " + e.getMessage(), e);
    }
    // Exactly one quantity is accepted. For example, both null or both set is an error, while qty
    // 1000000 with a null cash quantity passes.
    if (q != null && cq != null || q == null && cq == null) throw new ApiUsageException("API USAGE ERROR: Exactly one of OrderQty or CashOrderQty may be specified (the other must be null)");

    // Zero and negative quantities are rejected.
    if ((q != null && q.signum() <= 0 || cq != null && cq.signum() <= 0)) throw new ApiUsageException("API USAGE ERROR: Quantity must be positive");
    final int vside;
    final DecimalValue qLotCcy;
    final DecimalValue qQuotedCcy;
    // The direction is encoded by sign. A buy keeps the lot quantity positive and negates the cash
    // quantity, and a sell does the opposite. For example, selling qty 1000000 gives a qLotCcy of
    // -1000000.
    if ("buy".equalsIgnoreCase(side)) {
      vside = 0; // buy
      qLotCcy = q;
      qQuotedCcy = cq == null? null : cq.negate();
    } else if ("sell".equalsIgnoreCase(side)) {
      vside = 1; // sell
      qLotCcy = q == null? null : q.negate();
      qQuotedCcy = cq;
    } else {
      throw new ApiUsageException("API USAGE ERROR: Side should be BUY or SELL");
    }

    // Only definite problems are checked, and only after side and quantity have passed.
    switch (_properties.getDefiniteProblems().size()) {
      case 0 : break;
      case 1 : throw new ApiUsageException("API USAGE ERROR: " + _properties.getDefiniteProblems().get(0));
      default: throw new ApiUsageException("API USAGE ERROR: " + _properties.getDefiniteProblems());
    }

    _orderMgr.addOrderMgrListener(this);
    try {
      _entry = _orderMgr.createOrder(_symbol, vside, qLotCcy, qQuotedCcy, p, _properties);
    } catch (RuntimeException e) {
      throw new ApiUsageException("API USAGE ERROR", e);
    }
  }

  public void dispose() {
    _orderMgr.removeOrderMgrListener(this);
  }

  /**
   * Blocks until the order is accepted, frozen or its status becomes unknown.
   * @return - orderID
   * @throws ApiException - if the order is frozen.
   * @throws ApiStatusUnknownException - if the order status cannot be determined.
   */
  public String waitUntilCompleted() throws ApiException {
    // Must be called from outside the session's thread model, which this line verifies.
    _orderMgr.getSession().getThreadModel().verifyNotInThreadModel();
    try {
      while (true) {
        synchronized (this) {
          // The order ID is checked first, so an order that has been accepted returns even if
          // frozen text appeared later.
          if (_orderID != null) return _orderID;
          if (_frozenText != null) throw new ApiException("ORDER FAILED: " + _frozenText);
          if (_statusUnknown) throw new ApiStatusUnknownException("STATUS UNKNOWN: check GUI or contact Support to determine order status");
          try {
            // Waits at most one second before checking again, and wakes early on notifyAll from
            // update. Interrupts are swallowed and the loop continues.
            wait(1000);
          } catch (InterruptedException ie) {}
        }
      }
    } finally {
      // Runs on every exit, so after this returns or throws no later matches or freezes reach the
      // target.
      _orderMgr.removeOrderMgrListener(this);
    }
  }

  public void orderEntryAdded(OrderMgr orderMgr, OrderMgr.Entry entry) {
    // Only events for this translator's own entry are acted on.
    if (entry == _entry) update();
  }

  public void orderEntryChanged(OrderMgr orderMgr, int changeType, OrderMgr.Entry entry) {
    if (entry == _entry) update();
  }

  /**
   * Expiry events are ignored here.
   */
  public void orderEntryExpired(OrderMgr orderMgr, OrderMgr.Entry entry) {
  }

  /**
   * Decides what to report while holding the lock, then calls the target after releasing it.
   */
  private void update() {
    final Order order = _entry.getValue();

    String orderID = null;
    boolean notifyOrderStatusUnknown = false, notifyOrderAccepted = false, notifyOrderMatched = false;
    String frozenText = null;
    synchronized (this) {
      switch (_entry.getState()) {
        case 2: { // frozen
            // Takes the root cause of the executing task's failure, or null if there is no task.
            final Throwable t0 = _entry.getExecutingCommandTask() == null? null : getRootCause(_entry.getExecutingCommandTask().getFailure());
            if (t0 instanceof OrderExpiredException) frozenText = "order expired before reaching market";
            else if (_entry.isCanceling()) frozenText = "order was canceled before reaching market";
            else frozenText = ExceptionUtil.getShortTypeAndMessage(t0);
            _frozenText = frozenText;
          }
          break;
        case 3: // send status unknown
            // An early return here skips notifyAll, so waiters keep polling on their one-second
            // timeout.
            if (_statusUnknown) return; // only send once
            notifyOrderStatusUnknown = _statusUnknown = true;
          break;
        default:
            // With no primary key yet there is nothing to report, and waiters are not woken.
            if (order.getPK() == null) return;
            // The order is reported as accepted only the first time a primary key appears.
            if (_orderID == null) {
              _orderID = String.valueOf(order.getPK().getLockOrderMinor());
              notifyOrderAccepted = true;
            }
            orderID = _orderID;
            // A match is reported only when the deal count grows. For example, with 0 reported and
            // 2 present it notifies and records 2, and a later update still at 2 stays silent.
            if (order.getDeals().size() > _dealsReported.size()) {
              _dealsReported = order.getDeals();
              notifyOrderMatched = true;
            }
            // A state of 'F' takes the freeze reason's name with its first 14 characters dropped
            // as the frozen text.
            if (order.getState() == 'F') _frozenText = frozenText = OrderImpl.getFreezeReasonName(order.getFreezeReason()).substring(14);
          break;
      }
      // Wakes threads blocked in waitUntilCompleted so they check the new state.
      notifyAll(); // for blocked calls to waitUntilCompleted
    }

    // With a null target the state is still tracked for waitUntilCompleted, but nothing is sent.
    if (_target != null) {
      // Each callback is guarded separately, so one failing listener method does not stop the ones
      // after it.
      if (notifyOrderStatusUnknown) try {
        _target.orderStatusUnknown(_parent, _symbol, _side, _orderQty, _cashOrderQty, _limitPrice, _properties);
      } catch (RuntimeException re) {
        ExceptionUtil.handleExceptionOrLog(re, log);
      }

      if (notifyOrderAccepted) try {
        _target.orderAccepted(_parent, _symbol, _side, _orderQty, _cashOrderQty, _limitPrice, _properties, orderID);
      } catch (RuntimeException re) {
        ExceptionUtil.handleExceptionOrLog(re, log);
      }

      if (notifyOrderMatched) try {
        final DealPKSet deals = order.getDeals();
        // A LinkedHashSet keeps the deal IDs in the order the deal set iterates them.
        final Set dealIDs = new LinkedHashSet(deals.size());
        for (final Object element : deals) {
          final DealPK pk = (DealPK)element;
          dealIDs.add(String.valueOf(pk.getLockOrderMinor()));
        }

        final int lotPrec = order.getLotCurrency().getNumDecimalDigits();
        final int cPrec   = order.getQuotedCurrency().getNumDecimalDigits();
        // abs() reports sizes as positive whatever sign the order stores. The lot size is scaled
        // to the lot currency's digits and the cash size to the quoted currency's digits.
        _target.orderMatched(_parent, _symbol, _side, _orderQty, _cashOrderQty, _limitPrice, _properties, orderID, dealIDs, order.getFilledSize().abs().bigDecimalValue(lotPrec), order.getFilledCashSize().abs().bigDecimalValue(cPrec), order.getAverageFillPrice().bigDecimalValue().stripTrailingZeros());
      } catch (RuntimeException re) {
        ExceptionUtil.handleExceptionOrLog(re, log);
      }

      if (frozenText != null) try {
        // In the state-2 path orderID is still null when this is called.
        _target.orderFrozen(_parent, _symbol, _side, _orderQty, _cashOrderQty, _limitPrice, _properties, orderID, frozenText);
      } catch (RuntimeException re) {
        ExceptionUtil.handleExceptionOrLog(re, log);
      }
    }

    // Once frozen, no further updates are expected, so the listener is removed.
    if (frozenText != null) _orderMgr.removeOrderMgrListener(this); // never called again by orderMgr
  }

  private static Throwable getRootCause(Throwable t) {
    while (t != null && t.getCause() != null) t = t.getCause();
    return t;
  }
}
