package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * A trade model event for a swap CCY pair, with a near and far date.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface SwapEvent extends CcyPairEvent {

  /**
   * Near and far value days replace the single value day of SpotFwdEvent.
   */
  Day getTradeDay();

  Day getSpotDay();

  Day getNearValueDay();

  Day getFarValueDay();

  /**
   * Swap events carry no paid-versus-given flag here. Passthrough and self swaps declare it
   * themselves.
   */
  Currency getAmountCurrency();

  Currency getCounterCurrency();

  public CurrencyPair getCurrencyPairValue();

  public boolean isCurrencyPairInverted();
}
