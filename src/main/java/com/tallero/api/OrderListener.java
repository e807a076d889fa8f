package com.tallero.api;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Callbacks for one order, each echoing the original request arguments. orderStatusUnknown arrives
 * at most once. orderMatched carries every deal ID so far and cumulative filled sizes and average
 * price, not just the latest fill.
 */
public interface OrderListener {
  /**
   * Notification that order status is unknown to client - check GUI or contact Support to determine order status.
   */
  public void orderStatusUnknown(TalleroApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, FIXCompatibleProperties oppProperties);

  /**
   * Notification that a working order has been accepted.
   */
  public void orderAccepted(TalleroApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, FIXCompatibleProperties oppProperties, String internalOrderID);

  /**
   * Notification that an order has traded.
   */
  public void orderMatched(TalleroApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, FIXCompatibleProperties oppProperties, String internalOrderID, Set<String> dealIDs, BigDecimal lotSize, BigDecimal cashSize, BigDecimal avgP);

  /**
   * Notification that an order has been frozen; review frozenReason for details.
   */
  public void orderFrozen(TalleroApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, FIXCompatibleProperties oppProperties, String internalOrderID, String frozenReason);
}
