package com.tallero.api;

import java.math.BigDecimal;

/**
 * Room-level values for the book whose entries accompany them. Dates are strings. The buy and sell
 * limits use Long.MAX_VALUE, never null, to mean no limit.
 */
public interface MarketParameters {
  /**
   * Gets the symbol.
   * @return The symbol.
   */
  public String getSymbol();

  /**
   * Gets the trade date.
   * @return The trade date.
   */
  public String getTradeDate();

  /**
   * Gets the value date.
   * @return The value date.
   */
  public String getValueDate();

  /**
   * Gets the display precision, or the number of decimal places of precision displayed in the UI.
   * @return The display precision.
   */
  public int getDisplayPrecision();

  /**
   * Gets the size of one pip for the currency pair.
   * @return The size of one pip.
   */
  public BigDecimal getOnePip();

  /**
   * Gets the price increment for bids/offers.
   * @return The price increment.
   */
  public BigDecimal getPriceIncrement();

  /**
   * Gets the viewing firm.
   * @return The viewing firm ID.
   */
  public String getViewingFirmName();

  /**
   * Gets the viewing user.
   * @return The viewing user ID.
   */
  public String getViewingUserName();

  /**
   * Gets the buy limit, or Long.MAX_VALUE if none.
   * @return The buy limit, or Long.MAX_VALUE if none.
   */
  public long getMaxBuyAmount();

  /**
   * Gets the sell limit, or Long.MAX_VALUE if none.
   * @return The sell limit, or Long.MAX_VALUE if none.
   */
  public long getMaxSellAmount();
}
