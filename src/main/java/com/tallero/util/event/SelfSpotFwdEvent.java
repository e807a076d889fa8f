package com.tallero.util.event;

import com.tallero.deal.DealFinancials;
import com.tallero.user.User;
import com.sydatro.math.DecimalValue;

/**
 * A trade model event for when a trade involves one company on both sides of
 * the transaction for a spot or forward CCY pair, such as a user trading with
 * itself or matching its own order against itself.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 * 
 */
public interface SelfSpotFwdEvent extends SelfEvent, SpotFwdEvent {

  /**
   * Same first/second rule as SelfEvent: first is the non-aggressor order's user and second is the
   * aggressor's.
   */
  User getFirstUserValue();

  User getSecondUserValue();

  /**
   * SelfDealEventImpl returns the maker here and the taker for second.
   */
  DealFinancials getFirstFinancials();

  DealFinancials getSecondFinancials();

  DecimalValue getSelfMarkup();

  DecimalValue getSelfMarkupAmount();

  boolean isPaidVsGiven();
}
