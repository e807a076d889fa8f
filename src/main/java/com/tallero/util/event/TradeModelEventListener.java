/*
 * Callbacks through which a TradeModel reports its starting events in one batch, then each event
 * as it is added, updated or expired.
 */
package com.tallero.util.event;

import com.tallero.util.TradeModel;

import java.util.SortedSet;

public interface TradeModelEventListener {

  /**
   * Receives the starting events together as a SortedSet rather than in one call per event.
   */
  public void tradeModelInitialFresh(TradeModel tradeModel,
      SortedSet<TradeModelEvent> freshEvents);

  public void tradeModelEventAdded(TradeModel tradeModel,
      TradeModelEvent tradeModelEvent);

  public void tradeModelEventUpdated(TradeModel tradeModel,
      TradeModelEvent tradeModelEvent);

  public void tradeModelEventExpired(TradeModel tradeModel,
      TradeModelEvent tradeModelEvent);
}
