/*
 * Callback for a subscription's changed best bid, ask and trader values with their volumes.
 */
package com.tallero.utilx;

import com.sydatro.math.DecimalValue;

public interface BBOListener
  {
  void bboChanged(MarketDataSubscription sub, DecimalValue bid, DecimalValue bidVol, DecimalValue ask, DecimalValue askVol, DecimalValue trader, DecimalValue traderVol);
  }
