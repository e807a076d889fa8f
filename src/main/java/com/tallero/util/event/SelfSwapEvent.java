package com.tallero.util.event;

import com.tallero.deal.DealFinancials;
import com.tallero.user.User;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Day;

/**
 * A trade model event for when a trade involves one company on both sides of
 * the transaction for a swap CCY pair, such as a user trading with itself or
 * matching its own order against itself.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 * 
 */
public interface SelfSwapEvent extends SelfEvent, DealEvent, SwapEvent {

  /**
   * First is the non-aggressor order's user and second is the aggressor order's user, as in the
   * spot/forward self event.
   */
  User getFirstUserValue();

  User getSecondUserValue();

  DealFinancials getFirstFinancials();

  DealFinancials getSecondFinancials();

  DecimalValue getSelfMarkup();

  DecimalValue getSelfMarkupAmount();

  boolean isPaidVsGiven();

  /**
   * The legs run in opposite directions. Near is the negation of the deal's aggressor-buying flag
   * and far equals it.
   */
  boolean isAggressorBuyingNear();

  boolean isAggressorBuyingFar();

  Day getTradeDay();

  Day getSpotDay();

  /**
   * Taken from the deal's swap near and far days.
   */
  Day getNearValueDay();

  Day getFarValueDay();
}
