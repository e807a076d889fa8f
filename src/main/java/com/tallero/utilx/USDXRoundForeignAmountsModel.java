/*
 * Sizes each USDX basket component trade by rounding its counter-currency amount to a fixed number
 * of significant digits and deriving the base amount from that rounded figure. Both amount methods
 * scale the latest basket price by trade size, 1000 and the component weight, then convert it to
 * counter units with the component's spot or forward price. orderSize and orderCashSize pick which
 * counter-amount column feeds the order, switching on the component's invert flag.
 */
package com.tallero.utilx;

import com.tallero.util.OrderMgr;
import com.sydatro.client.Session;
import com.sydatro.math.DecimalValue;

import java.math.RoundingMode;

/**
 * Approximation of USDX index
 */
public class USDXRoundForeignAmountsModel extends USDXModel {

  private final int _significantDigits;
  private final String _basketName;

  public USDXRoundForeignAmountsModel(Session session, OrderMgr orderMgr, int significantDigits) {
   super(session, orderMgr);
    _significantDigits = significantDigits;
    _basketName = "USDXr"+ _significantDigits;
 }

  public String getBasketName() {
    return _basketName;
  }

  public String getBasketDescription() {
    return "<html>USDX index approximation using foreign amounts<br>rounded to " + _significantDigits + " significant digits" + "</html>";
  }

  public BasketType getBasketType() {
    return BasketType.bySymbol("^"+_basketName);
  }


  /**
   * Counts integer digits after the first, then zeroes the low N digits with half-even rounding.
   * Example: 1234567 with n=3 gives digits=6, N=4, x=10000 and remainder 4567, below 5000, so
   * 1230000. For 1235000 the remainder equals 5000 and 123 is odd, so the result rounds up to
   * 1240000.
   */
  private DecimalValue roundToSignificantDigits(DecimalValue value, int n) {
    long longValue = value.longValue();
    int sign = longValue > 0 ? 1 : -1;
    long longAbs = Math.abs(longValue);
    int digits = 0;
    for (long l = longAbs /10; l > 0; l /= 10) {
      digits++;
    }

    int N = (digits - n + 1);
    // When the integer part has fewer than n digits, the remaining precision moves to the
    // fraction. Example: 12.345 with n=4 gives N=-2 and rounds to two fraction digits.
    if (N <= 0)
      return value.roundToFractionDigits(-N);
    
    long x = 1;
    while (N-->0) x *= 10;

    // round-half-to-even
    long y = (longAbs % x);
    // An exact multiple of x is returned unchanged, fractional part included.
    if (y == 0) return value;
    long h = x/2;
    long z = longAbs - y;
    if ( (y > h) || (y == h && (1 == ((z/x) % 2))) ) {
      z += x;
    }

    return new DecimalValue(sign*z, value.getUnits());
  }


  @Override
  protected DecimalValue computeTradeAmount(final int sideNo, final int indexNo, final boolean forward) {
    if (log.isDebugEnabled()) log.debugCall("computeTradeAmount", sideNo, indexNo);
      final DecimalValue basketPrice = latestIndexPrice(sideNo, forward);
      if (basketPrice == null) return null;
      final DecimalValue indexPrice = (DecimalValue) getValueAt(indexNo, forward ? COL_FWD_PRICE[sideNo] : COL_SPOT_PRICE[sideNo]);
      if (indexPrice == null) return null;
      
      final DecimalValue targetPrice = basketPrice.multiply(_tradeSize * 1000.0 * _components[indexNo].weight).joinUnits(_components[indexNo].baseUnits);
      final DecimalValue targetCounterPrice = targetPrice.multiply(indexPrice).joinUnits(_components[indexNo].counterUnits);
      final DecimalValue roundedCounterPrice = roundToSignificantDigits(targetCounterPrice, _significantDigits);
      // The base amount is recomputed from the rounded counter amount so the two legs match the
      // same rounded figure, then cut to whole units.
      final DecimalValue roundedPrice = roundedCounterPrice.divide(indexPrice, RoundingMode.HALF_EVEN);
      final DecimalValue indexAmount = roundedPrice.roundToFractionDigits(0);
      // Side 0 returns a negative base amount, while computeTradeCounterAmount returns the counter
      // leg with the opposite sign.
      return sideNo == 0 ? indexAmount.negate() : indexAmount;
  }

  @Override
  protected DecimalValue computeTradeCounterAmount(final int sideNo, final int indexNo, final boolean forward) {
    if (log.isDebugEnabled()) log.debugCall("computeTradeCounterAmount", sideNo, indexNo);
    final DecimalValue basketPrice = latestIndexPrice(sideNo, forward);
      if (basketPrice == null) return null;
      final DecimalValue indexPrice = (DecimalValue) getValueAt(indexNo, forward ? COL_FWD_PRICE[sideNo] : COL_SPOT_PRICE[sideNo]);
    if (indexPrice == null) return null;

    final DecimalValue targetPrice = basketPrice.multiply(_tradeSize * 1000.0 * _components[indexNo].weight).joinUnits(_components[indexNo].baseUnits);
      final DecimalValue targetCounterPrice = targetPrice.multiply(indexPrice).joinUnits(_components[indexNo].counterUnits);
      final DecimalValue counterSide = roundToSignificantDigits(targetCounterPrice, _significantDigits);
      return sideNo == 0 ? counterSide : counterSide.negate();
  }

  @Override
    protected DecimalValue orderSize(final int sideNo, final int indexNo, final boolean forward) {
      // Inverted components are sized by the counter amount here and return null from
      // orderCashSize; other components do the reverse.
      if (_components[indexNo].invert) {
        final DecimalValue counterAmount = (DecimalValue) getValueAt(indexNo, forward ? COL_FWD_COUNTER_AMOUNT[sideNo] : COL_SPOT_COUNTER_AMOUNT[sideNo]);
        return counterAmount;
      } else {
        return null;
      }
    }

  @Override
    protected DecimalValue orderCashSize(final int sideNo, final int indexNo, final boolean forward) {
      if (_components[indexNo].invert) {
        return null;
      } else {
        final DecimalValue counterAmount = (DecimalValue)getValueAt(indexNo, forward ? COL_FWD_COUNTER_AMOUNT[sideNo] : COL_SPOT_COUNTER_AMOUNT[sideNo]);
        return counterAmount;
      }
    }

}
