package com.tallero.deal;

import com.sydatro.math.DecimalValue;
import com.sydatro.util.Immutable;

/**
 * Immutable financial details regarding the price of exchanging one ccy for another in a deal.
 */
public interface DealFinancials extends Immutable
{
  /**
   * Decimal places of one pip of the price; for example 4 when one pip is 0.0001.
   */
  public abstract int getPipDecimals();

  public abstract DecimalValue getPrice();

  public abstract DecimalValue getLinkedSpotPrice();

  public abstract DecimalValue getNearSwapRate();

  public abstract DecimalValue getFarSwapRate();

  public abstract DecimalValue getAmount();

  public abstract DecimalValue getCounterAmount();

  public abstract DecimalValue getFarAmount();

  public abstract DecimalValue getFarCounterAmount();

  public abstract String toShortString();
}
