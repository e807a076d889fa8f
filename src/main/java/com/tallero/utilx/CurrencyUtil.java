package com.tallero.utilx;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.limit.ValuationMissingException;
import com.tallero.util.CurrencyPairSubscription;
import com.tallero.util.SubscriptionNotReadyException;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.Dimension;
import com.sydatro.util.Currency;

import java.math.RoundingMode;

/**
 * A collection of useful utility methods related to Currency.
 */
public class CurrencyUtil {

  private CurrencyUtil() {}

  /**
   * Implementations return null when they have no rate for the pair; getValuationRate treats null
   * as "try the next route", not as an error.
   */
  public static interface ValuationRateCallback {
    DecimalValue getRate(Currency fromCurrency, Currency toCurrency, DecimalValue asOf);
  }

  /**
   * Converts the given currency amount to the given target currency, using the prior day
   * valuation rates (crossing through USD or EUR when no direct valuation rate is available).
   *  
   * @param currencyAmount the source amount to be converted
   * @param targetCurrency the currency to which the amount is to be converted
   * @return the converted currency amount
   * @throws ValuationMissingException
   * @throws SubscriptionNotReadyException 
   */
  public static DecimalValue convertAmountToCurrency(DecimalValue currencyAmount, Currency targetCurrency) throws ValuationMissingException, SubscriptionNotReadyException {
    return convertAmountToCurrency(currencyAmount, targetCurrency, PRIOR_DAY_VALUATION);
  }

  /**
   * Converts the given currency amount to the given target currency, using the given
   * valuation rate callback (crossing through USD or EUR when no direct valuation rate is available).
   * 
   * @param currencyAmount the source amount to be converted
   * @param targetCurrency the currency to which the amount is to be converted
   * @param valuationRateCallback the valuation rate callback to use
   * @return the converted currency amount
   * @throws ValuationMissingException
   * @throws SubscriptionNotReadyException 
   */
  public static DecimalValue convertAmountToCurrency(DecimalValue currencyAmount, Currency targetCurrency, ValuationConversionCallback valuationRateCallback) throws ValuationMissingException, SubscriptionNotReadyException {
    final Currency sourceCurrency = getCurrency(currencyAmount);
    if (sourceCurrency == null) throw new IllegalArgumentException("Amount does not have valid currency units");
    if (targetCurrency == null) throw new IllegalArgumentException("Target currency cannot be null");

    // identity or direct conversion
    DecimalValue exchangeAmount = getConvertedAmount(sourceCurrency, targetCurrency, currencyAmount, valuationRateCallback);
    if (exchangeAmount != null) return exchangeAmount;

    // indirect conversion
    for (Currency cross : new Currency[] { Currency.get("USD"), Currency.get("EUR") }) {
      exchangeAmount = getConvertedAmount(sourceCurrency, cross, currencyAmount, valuationRateCallback);
      // The second leg converts the amount already expressed in the cross currency, not the
      // original amount.
      if (exchangeAmount != null) exchangeAmount = getConvertedAmount(cross, targetCurrency, exchangeAmount, valuationRateCallback);
      if (exchangeAmount != null) return exchangeAmount;
    }

    // Sorry, can't be done.
    throw new ValuationMissingException("No exchange rate available between " + sourceCurrency + " and " + targetCurrency, sourceCurrency, targetCurrency);
  }

  /**
   * Returns the Currency entity represented by the units of the given number,
   * or null if the units do not represent a currency.
   *
   * @param quantity
   * @return the Currency entity represented by the units of the given number,
   * or null if the units do not represent a currency.
   */
  public static Currency getCurrency(DecimalValue quantity) {
    if (quantity == null || quantity.getUnits() == null) {
      return null;
    }
    // Only a single currency dimension with exponent 1 qualifies. For example, USD^2 or USD*EUR
    // units both yield null.
    final Dimension[] dimensions = quantity.getUnits().getDimensions();
    if (dimensions.length != 1 || !(dimensions[0] instanceof Currency)) {
      return null;
    }
    if (quantity.getUnits().getExponents()[0] != 1) { // must be constrained to Dimension exponent of 1
      return null;
    }
    return (Currency) dimensions[0];

  }

  private static DecimalValue getConvertedAmount(Currency sourceCurrency, Currency targetCurrency, DecimalValue currencyAmount, ValuationConversionCallback valuationRateCallback) throws ValuationMissingException, SubscriptionNotReadyException {
    if (sourceCurrency.equals(targetCurrency))
      return currencyAmount;
    else
      return valuationRateCallback.getConvertedAmountUsingValuationRate(sourceCurrency, targetCurrency, currencyAmount);
  }

  /**
   * Return null when no rate exists for the pair, so that crossing is attempted. Throw only for
   * conditions that should abort the whole conversion.
   */
  public static interface ValuationConversionCallback {
    DecimalValue getConvertedAmountUsingValuationRate(Currency sourceCurrency, Currency targetCurrency, DecimalValue currencyAmount) throws ValuationMissingException, SubscriptionNotReadyException;
  }


  public static ValuationConversionCallback PRIOR_DAY_VALUATION = new ValuationConversionCallback() {
    public DecimalValue getConvertedAmountUsingValuationRate(Currency sourceCurrency, Currency targetCurrency, DecimalValue currencyAmount) throws SubscriptionNotReadyException {
      CurrencyPairSubscription currencyPairSubscription = CurrencyPairSubscription.getInstance();
      // A missing result map is reported as an exception rather than null. Otherwise the caller
      // would read it as "no pair" and go on to the crosses.
      if (currencyPairSubscription.getResultMap() == null) {
        throw new SubscriptionNotReadyException("Currency pair subscription is not ready");
      }

      // The pair found may be quoted in either direction, so its base currency decides below
      // whether to multiply or divide.
      final CurrencyPair valuationPair = currencyPairSubscription.getCurrencyPair(sourceCurrency, targetCurrency);
      if (valuationPair == null) return null;
      DecimalValue valuationRate = valuationPair.getPreviousDayValuationRate();

      // Example: with EUR/USD at 1.10, 100 EUR becomes 110 USD by multiplying, and 110 USD becomes
      // 100 EUR by dividing.
      if (valuationPair.getBaseCurrency().equals(sourceCurrency)) {
        return currencyAmount.multiply(valuationRate);
      } else {
        return currencyAmount.divide(valuationRate, RoundingMode.HALF_EVEN);
      }
    }
  };

  /**
   * isFwdRateAvailable reports whether a rate quoted exactly fromCurrency->toCurrency exists. The
   * indirect path below relies on getFwdRate returning null when it does not.
   */
  public static interface DirectionalValuationRateCallback extends ValuationRateCallback {
    boolean isFwdRateAvailable(Currency fromCurrency, Currency toCurrency, DecimalValue asOf);
    DecimalValue getFwdRate(Currency fromCurrency, Currency toCurrency, DecimalValue asOf);
  }
  
  public static final Currency[] INTERMEDIATE_CURRENCIES = new Currency[] { Currency.get("USD"), Currency.get("EUR") };

  /**
   * ignoreDirectRates skips both the identity and direct routes, forcing a cross through USD or
   * EUR. Returns null when no route is found.
   */
  public static DecimalValue getValuationRate(Currency fromPrice, Currency toPrice, DecimalValue asOf, ValuationRateCallback callback, boolean ignoreDirectRates) {
    // trivial case
    if (!ignoreDirectRates && fromPrice.equals(toPrice)) return DecimalValue.ONE_IDENTITY_UNITS;

    if (callback instanceof DirectionalValuationRateCallback) {
      DirectionalValuationRateCallback directionalCallback = (DirectionalValuationRateCallback)callback;
      
      // direct case
      if (!ignoreDirectRates) {
        if (directionalCallback.isFwdRateAvailable(fromPrice, toPrice, asOf)) {
          return directionalCallback.getFwdRate(fromPrice, toPrice, asOf);
        }
        // inverse direct case
        if (directionalCallback.isFwdRateAvailable(toPrice, fromPrice, asOf)) {
          // Only the reverse quote exists, so it is inverted. Example: USD:JPY 150 gives JPY:USD
          // 1/150.
          return directionalCallback.getFwdRate(toPrice, fromPrice, asOf).inverse();
        }
      }
      // indirect case
      for (int i = 0; i < INTERMEDIATE_CURRENCIES.length; i++) {
        final Currency x = INTERMEDIATE_CURRENCIES[i];
        DecimalValue rateFromX = directionalCallback.getFwdRate(fromPrice, x, asOf);
        DecimalValue rateXto = directionalCallback.getFwdRate(x, toPrice, asOf);
        final boolean forward1 = rateFromX != null;
        final boolean forward2 = rateXto != null;
        // The rounding mode is used only by the two division branches.
        RoundingMode round = DecimalValue.getDefaultRoundingMode();
        if (rateFromX == null) {
          rateFromX = directionalCallback.getFwdRate(x, fromPrice, asOf);
        }
        if (rateXto == null) {
          rateXto = directionalCallback.getFwdRate(toPrice, x, asOf);
        }
        if (rateFromX != null && rateXto != null) {
          // Both forward: from:X * X:to. Example: GBP:USD 1.25 * USD:JPY 150 = 187.5.
          if (forward1 && forward2) {
            return rateFromX.multiply(rateXto);
          }
          else if (forward1 && !forward2) {
            // rateXto holds to:X here, so from:X / to:X.
            return rateFromX.divide(rateXto, round);
          }
          else if (!forward1 && forward2) {
            // rateFromX holds X:from here, so X:to / X:from.
            return rateXto.divide(rateFromX, round);
          }
          else {
            // Both legs reversed (X:from and to:X), so the product is the exact inverse of the
            // wanted rate.
            return rateFromX.multiply(rateXto).inverse();
          }
        }
      }
      
    }
    else {
      // direct case
      DecimalValue rate = callback.getRate(fromPrice, toPrice, asOf);
      if (!ignoreDirectRates && rate != null) return rate;
      // indirect case
      for (int i = 0; i < INTERMEDIATE_CURRENCIES.length; i++) {
        final Currency x = INTERMEDIATE_CURRENCIES[i];
        DecimalValue rateFromX = callback.getRate(fromPrice, x, asOf);
        if (rateFromX != null) {
          DecimalValue rateXto = callback.getRate(x, toPrice, asOf);
          if (rateXto != null) {
            return rateFromX.multiply(rateXto);
          }
        }
      }
    }
    // Sorry, can't be done.
    return null;
  }
  
  /**
   * Builds a text form of the route getValuationRate's directional branch would take, checking in
   * the same order. It matches only while isFwdRateAvailable agrees with getFwdRate returning
   * non-null.
   */
  public static String getValuationRateMethodLabel(Currency fromPrice, Currency toPrice, DecimalValue asOf, DirectionalValuationRateCallback callback, boolean ignoreDirectRates) {
    String fromPriceName = fromPrice.getName();
    String toPriceName = toPrice.getName();
    
    // direct case
    if (!ignoreDirectRates) {
      // Same currency is labelled by its own name, and only when direct rates are allowed.
      if (fromPrice.equals(toPrice)) return fromPriceName;
      if (callback.isFwdRateAvailable(fromPrice, toPrice, asOf)) {
        return fromPriceName + ":" + toPriceName;
      }
      // inverse direct case
      if (callback.isFwdRateAvailable(toPrice, fromPrice, asOf)) {
        return "1/" + toPriceName + ":" + fromPriceName;
      }
    }
    for (int i = 0; i < INTERMEDIATE_CURRENCIES.length; i++) {
      final Currency x = INTERMEDIATE_CURRENCIES[i];
      String xName = x.getName();
      boolean fwd1 = callback.isFwdRateAvailable(fromPrice, x, asOf);
      boolean ok1 = fwd1 || callback.isFwdRateAvailable(x, fromPrice, asOf);
      boolean fwd2 = callback.isFwdRateAvailable(x, toPrice, asOf);
      boolean ok2 = fwd2 || callback.isFwdRateAvailable(toPrice, x, asOf);
      if (ok1 && ok2) {
        // Each label spells out the same formula as the matching branch of getValuationRate.
        if      ( fwd1 &&  fwd2)  return fromPriceName + ":" + xName + " * " + xName + ":" + toPriceName;
        else if ( fwd1 && !fwd2)  return fromPriceName + ":" + xName + " / " + toPriceName + ":" + xName;
        else if (!fwd1 &&  fwd2)  return  xName + ":" + toPriceName + " / " + xName + ":" + fromPriceName;
        else if (!fwd1 && !fwd2)  return  "1/(" +  xName + ":" + fromPriceName + " * " + toPriceName + ":" + xName + ")";
      }
    }
    // No route through either intermediate currency.
    return null;
  }

}
