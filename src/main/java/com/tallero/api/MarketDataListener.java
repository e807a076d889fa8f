package com.tallero.api;

import java.util.List;

/**
 * Entries arrive bids first, then offers, each side numbered from one. The list cannot be
 * modified.
 */
public interface MarketDataListener {
  /**
   * Notification that the market data has changed.  This may be called multiple times with no change
   * between these calls.
   * @param api - the instance of this API.
   * @param symbol - the symbol, as specified by the client.
   * @param advancedBookProperties - the filtering string, as specified by the client.
   * @param params - the room parameters.
   * @param entries - the book including filtering and truncation, as specified by the client.
   */
  public void marketDataChanged(TalleroApi api, String symbol, String advancedBookProperties, MarketParameters params, List<MarketDataEntry> entries);
}
