package com.tallero.util;

import com.tallero.utilx.BasketType;
import com.sydatro.util.Currency;

/**
 * Contains utility methods for converting or examining relationships between currencies and symbols.
 */
public class SymbolUtil {

  private SymbolUtil(){}

  /**
   * Plain concatenation: names "EUR" and "USD" give "EURUSD".
   */
  public static String toSymbol ( Currency firstCurrency, Currency secondCurrency ) {
    return firstCurrency.getName() + secondCurrency.getName();
  }

  public static String toSymbol ( BasketType basketType ) {
    return basketType.getSymbol();
  }

  /**
   * Checks the shape first, then both three-character halves must resolve to a Currency. An
   * IllegalArgumentException from Currency.get counts as not a pair.
   */
  public static boolean isCurrencyPairSymbol ( String symbol ) {
    try {
      return looksLikeCurrencyPairSymbol ( symbol )
       && Currency.get ( symbol.substring ( 0, 3 ) ) != null
       && Currency.get ( symbol.substring ( 3, 6 ) ) != null;
    } catch ( IllegalArgumentException e ) {
      return false;
    }
  }

  public static boolean looksLikeCurrencyPairSymbol ( String symbol ) {
    // assume SYM = AAAAAA where A = upper alpha
    if ( symbol == null || symbol.length() != 6 ) {
      return false;
    }
    for ( int ii = 0; ii < 6; ii++ ) {
      if ( ! Character.isUpperCase ( symbol.charAt ( ii ) ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param symbol symbol
   * @return The first Currency in the Currency Pair Symbol, or null
   */
  public static Currency getFirstCurrencyOf ( String symbol ) {
    try {
      return looksLikeCurrencyPairSymbol ( symbol ) ? Currency.get ( symbol.substring ( 0, 3 ) ) : null;
    } catch ( IllegalArgumentException e ) {
      return null;
    }
  }

  /**
   * @param symbol symbol
   * @return The second Currency in the Currency Pair Symbol, or null
   */
  public static Currency getSecondCurrencyOf ( String symbol ) {
    try {
      return looksLikeCurrencyPairSymbol ( symbol ) ? Currency.get ( symbol.substring ( 3, 6 ) ) : null;
    } catch ( IllegalArgumentException e ) {
      return null;
    }
  }

  /**
   * @param symbol the symbol for which to find the inverse
   * @return the inverse for the given symbol, if symbol looks like a currency pair symbol, else null
   * @see #looksLikeCurrencyPairSymbol(String)
   */
  public static String getInverseSymbol(String symbol) {
    // Swaps the halves: "EURUSD" becomes "USDEUR". Neither half is checked against known
    // currencies.
    return looksLikeCurrencyPairSymbol(symbol) ? symbol.substring(3,6) + symbol.substring(0,3) : null;
  }

  /**
   * Only baskets known to BasketType count, unlike the shape-only looksLikeBasketSymbol.
   */
  public static boolean isBasketSymbol ( String symbol ) {
    return BasketType.bySymbol ( symbol ) != null;
  }

  public static boolean looksLikeBasketSymbol ( String symbol ) {
    // Needs '^' followed by an upper-case letter, then any letters or digits: "^A" is the shortest
    // that passes.
    if ( symbol == null || symbol.length() < 2 || symbol.charAt(0) != '^' || ! Character.isUpperCase ( symbol.charAt ( 1 ) ) ) {
      return false;
    }

    for ( int i = 2, n = symbol.length(); i < n; i++ ) {
      final char ch = symbol.charAt(i);
      if ( ! Character.isLetterOrDigit(ch)) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param symbol a prospective symbol
   * @return true if this is a known basket symbol or a currency pair symbol, otherwise false
   */
  public static boolean isValidSymbol ( String symbol ) {
    return isBasketSymbol ( symbol ) || isCurrencyPairSymbol ( symbol );
  }

}
