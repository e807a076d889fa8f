/*
 * Describes one currency of a basket: its weight, its quoting symbol, the units on each side and
 * how to print its prices. The constructor derives the base units and the invert flag from where
 * ccy sits in symbol, and builds the fixed description that toString returns.
 */
package com.tallero.utilx;

import com.tallero.util.BookUtil;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.util.Currency;

/**
 * Component of a currency basket.
 */
public class BasketComponent
  {
  public final String ccy;
  public final double weight;
  public final String symbol;
  public final boolean invert;
  private final int _lsd;
  private final int _lzd;
  public final Units baseUnits;
  public final Units counterUnits;
  private final String _desc;

  public BasketComponent(String ccy, double weight, String symbol, int lsd, int lzd)
    {
    this.ccy=ccy;
    this.weight=weight;
    this.symbol=symbol;
    _lsd=lsd;
    _lzd=lzd;

    // Calculate base/counter
    counterUnits=Units.get(ccy);
    // Symbol is read as two three-letter codes: if it starts with ccy, base is the second code and
    // invert is true, else base is the first; ccy EUR with symbol EURUSD gives base USD, inverted.
    // Symbol needs at least 6 or 3 characters respectively or substring throws.
    if (symbol.startsWith(ccy))
      {
      this.invert= true;
      this.baseUnits=Units.get(Currency.get(symbol.substring(3,6)));
      }
    else
      {
      this.invert=false;
      this.baseUnits=Units.get(Currency.get(symbol.substring(0,3)));
      }

    // Default description
    _desc=ccy+" "+DecimalValueFormat.FRACTION_DIGITS[1].format(new DecimalValue(weight*100))+"%";
    }

  public StringBuffer appendFormattedPrice(StringBuffer sb, DecimalValue price)
    {
    // A null price prints as ?? instead of being passed to BookUtil.
    if (price==null)
      sb.append("??");
    else
      sb.append(BookUtil.getPriceString(_lsd,price,_lzd));

    return sb;
    }

  @Override
  public String toString()
    { return _desc; }
  }
