package com.tallero.util.event;

import com.tallero.deal.DealFinancials;
import com.tallero.user.User;
import com.sydatro.math.DecimalValue;

/**
 * A trade model event for when a trade involves one company on both sides of
 * the transaction, such as a user trading with itself or matching its own order
 * against itself.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface SelfEvent extends TradeModelEvent {

  /**
   * The shown implementations take the first user from the non-aggressor order and the second from
   * the aggressor order.
   */
  User getFirstUserValue();

  User getSecondUserValue();

  DealFinancials getFirstFinancials();

  DealFinancials getSecondFinancials();

  /**
   * Implementations read this as the net financials price, and the amount as the net counter
   * amount.
   */
  DecimalValue getSelfMarkup();

  DecimalValue getSelfMarkupAmount();

  boolean isPaidVsGiven();
}
