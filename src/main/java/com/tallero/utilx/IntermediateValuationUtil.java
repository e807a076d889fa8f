package com.tallero.utilx;

import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;

/**
 * Provides methods for constructing intermediate currency exchange rates, using
 * a preferred set of intermediate currencies: USD and EUR, in that order.
 */
public class IntermediateValuationUtil {
  
  private IntermediateValuationUtil() {}
  
  /**
   * Return null when no rate exists; getRate then tries the intermediate currencies.
   */
  public static interface Callback {
    DecimalValue getRate(Currency fromCurrency, Currency toCurrency, DecimalValue asOf);
  }

  
  public static final Currency[] INTERMEDIATE_CURRENCIES = new Currency[] { Currency.get("USD"), Currency.get("EUR") };

  /**
   * Order: identity, direct, then USD and EUR crosses using forward quotes only. Returns null if
   * all fail.
   */
  public static DecimalValue getRate(Callback callback, Currency fromPrice, Currency toPrice, DecimalValue asOf) {
    // trivial case
    if (fromPrice.equals(toPrice)) return DecimalValue.ONE_IDENTITY_UNITS;

      // direct case
      DecimalValue rate = callback.getRate(fromPrice, toPrice, asOf);
      if (rate != null) return rate;

      // indirect case
      for (int i = 0; i < IntermediateValuationUtil.INTERMEDIATE_CURRENCIES.length; i++) {
        final Currency x = IntermediateValuationUtil.INTERMEDIATE_CURRENCIES[i];
        DecimalValue rateFromX = callback.getRate(fromPrice, x, asOf);
        if (rateFromX != null) {
          DecimalValue rateXto = callback.getRate(x, toPrice, asOf);
          if (rateXto != null) {
            // Example: GBP->USD 1.25 and USD->JPY 150 give GBP->JPY 187.5.
            return rateFromX.multiply(rateXto);
          }
        }
      }
      return null;
  }
}
