/*
 * Declares the read-only view of a matched quote (a handshake) that an external feed reports. Each
 * one carries its identity and symbol, which of spot, forward or swap it is, the dates and rates
 * for each kind, the match price and amounts, and the feed, entry and match numbers and times. It
 * also carries the parties by FIX role and the competing feeds. The getters are grouped by deal
 * type, so a caller checks the type flags before reading the date and rate getters for that type.
 */
package com.tallero.api;

import com.sydatro.util.SplitTimeLog;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

public interface Handshake {
  public String getHandshakeID();
  public String getSymbol();
  public boolean isSpot();
  public boolean isForward();
  public boolean isSwap();
  public String getTradeDate();
  public String getSpotDate();
  public String getForwardDate();
  public String getSwapNearDate();
  public String getSwapFarDate();
  public BigDecimal getSpotRate();
  public BigDecimal getSwapRate();
  public BigDecimal getForwardPoints();
  public BigDecimal getSwapNearRate();
  public BigDecimal getSwapFarRate();
  public BigDecimal getPreMarkupPrice();
  public BigDecimal getMatchPrice();
  public BigDecimal getMatchAmount();
  public BigDecimal getMatchCounterAmount();
  public boolean isFeedBuying();
  public BigDecimal getAmount();
  public BigDecimal getCounterAmount();
  public BigDecimal getFarAmount();
  public BigDecimal getFarCounterAmount();
  public boolean isDealRHS();
  public int getFeedItemNum();
  public int getEntryNum();
  public int getMatchNum();
  public long getMatchTime();
  public long getLastFeedUpdateTime();
  public Map<FIXPartyRole,String> getParties();
  public Set<String> getCompetingFeeds();
  public Object getCustomQuoteData();
  public SplitTimeLog getSplitTimes();
  public String toString();
  public String getLoggingIdentityString();
}
