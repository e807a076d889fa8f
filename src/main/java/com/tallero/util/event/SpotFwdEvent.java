package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * A trade model event for either a spot exchange, a single forward period
 * exchange or a physical delivery CCY pair.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface SpotFwdEvent extends CcyPairEvent {

  /**
   * Spot/forward events have a single value day. Swaps use near and far days instead.
   */
  boolean isPaidVsGiven();

  Currency getAmountCurrency();

  Currency getCounterCurrency();

  CurrencyPair getCurrencyPairValue();

  public boolean isCurrencyPairInverted();

  /**
   * getSpotDay and getValueDay can differ for a forward.
   */
  public Day getTradeDay();

  public Day getSpotDay();

  public Day getValueDay();
}
