package com.tallero.api;

import java.math.BigDecimal;

/**
 * One entry on one side of a book, as delivered in MarketDataListener.marketDataChanged.
 */
public interface MarketDataEntry {
  /**
   * Values returned by getSide.
   */
  public static final int BID_SIDE   = 0;
  public static final int OFFER_SIDE = 1;

  /**
   * Values returned by getScope, from narrowest to widest visibility.
   */
  public static final int SCOPE_LOCAL    = 1;
  public static final int SCOPE_NATIONAL = 2;
  public static final int SCOPE_GLOBAL   = 3;

  /**
   * Gets the side of the book this entry is on.
   * @return Zero for bid, one for offer.
   */
  public int getSide();

  /**
   * Gets the price of this entry.
   * @return The price.
   */
  public BigDecimal getPrice();

  /**
   * Gets the size of this entry.
   * @return The size.
   */
  public BigDecimal getSize();

  /**
   * Gets the match increment of this entry.
   * @return The match increment, or <tt>null</tt> if not supported.
   */
  public BigDecimal getMatchIncrement();

  /**
   * Gets the minimum quantity of this entry.
   * @return The minimum quantity, or <tt>null</tt> if not supported.
   */
  public BigDecimal getMinQty();

  /**
   * Gets the order ID, if available.
   * @return The order ID, or <tt>null</tt> if not supported or not available.
   */
  public String getOrderID();

  /**
   * Gets the entering firm, or <tt>null</tt> if there is none.
   * @return The entering firm, or <tt>null</tt> if there is none.
   */
  public String getEnteringFirmName();

  /**
   * Gets the entering user ID.
   * @return The entering user ID, or <tt>null</tt> if not available.
   */
  public String getEnteringUserName();

  /**
   * @return True if this entry would not match back if completely matched as-is, due to self-deal rules.
   */
  public boolean isRestrictedBySelfDealRule();

  /**
   * @return True if this entry must match all, otherwise false.
   */
  public boolean isAON();

  /**
   * Tells if this entry is visible locally, nationally (to one of parent firm's client firms), or globally.
   * @return One of SCOPE_LOCAL, SCOPE_NATIONAL, or SCOPE_GLOBAL.
   */
  public int getScope();

  /**
   * Gets the position # this entry is in within this side of the book for this session (top is one).
   * @return The position #.
   */
  public int getPositionNum();

  /**
   * Swap near and far dates, or <tt>null</tt> if not available.
   */
  public String getSwapNearDate();
  /**
   * Null under the same rule as getSwapNearDate.
   */
  public String getSwapFarDate(); 
}
