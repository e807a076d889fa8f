package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.sydatro.util.Currency;

/**
 * Common base for FX events having a currency pair.
 */
public interface CcyPairEvent extends FlowCreationEvent
{
   Currency getAmountCurrency ();
   Currency getCounterCurrency ();
   CurrencyPair getCurrencyPairValue ();
   boolean isCurrencyPairInverted();
   /**
    * Decimal places for rates; implementations here use the pair's spot display precision.
    */
   int getMinRatePrecision ();
}
