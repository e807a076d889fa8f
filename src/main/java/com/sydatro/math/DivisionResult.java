/*
 * Divides one DecimalValue by another to a whole-number quotient, rounded down or up, and keeps
 * the multiple of the divisor that quotient gives (the "nearest") along with the remainder. The
 * constructor first tries DecimalValue arithmetic. If that throws ArithmeticException, it redoes
 * the work in BigDecimal and fills only the big fields. Every getter tests whether a big field is
 * non-null to learn which path ran. The remainder is always the dividend minus the nearest value.
 */
package com.sydatro.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DivisionResult {
    private final DecimalValue _dividend;
    private final DecimalValue _divisor;
    private BigDecimal _bigQuotient;
    private long _quotient;
    private BigDecimal _bigNearest;
    private DecimalValue _nearest;

    DivisionResult(DecimalValue dividend, DecimalValue divisor, boolean ascending) {
        this._dividend = dividend;
        this._divisor = divisor;

        // Floor when ascending matches a non-negative divisor, ceiling otherwise; e.g. 7 / 2 gives
        // quotient 3 and remainder 1 when forward, and quotient 4 and remainder -1 when not.
        boolean forward = ascending == (divisor.signum() >= 0);

        try {
            if(forward) {
                this._quotient = dividend.divide(
                    divisor, RoundingMode.FLOOR, null).floor();
            } else {
                this._quotient = dividend.divide(
                    divisor, RoundingMode.CEILING, null).ceil();
            }

            // Nearest takes the dividend's units so that getRemainder subtracts like from like.
            this._nearest = divisor.multiply(
                _quotient).overrideUnits(dividend.getUnits());
        } catch(ArithmeticException ae) {
            BigDecimal vl = dividend.bigDecimalValue();
            BigDecimal vr = divisor.bigDecimalValue();

            if(forward) {
                // The first divide keeps vl's scale; setScale(0) then rounds in the same direction
                // to a whole number.
                this._bigQuotient = vl.divide(vr, BigDecimal.ROUND_FLOOR
                    ).setScale(0, BigDecimal.ROUND_FLOOR);
            } else {
                this._bigQuotient = vl.divide(vr, BigDecimal.ROUND_CEILING
                    ).setScale(0, BigDecimal.ROUND_CEILING);
            }

            this._bigNearest = vr.multiply(_bigQuotient);
        }
    }

    public DecimalValue getDividend() { return _dividend; }
    public DecimalValue getDivisor() { return _divisor; }

    /**
     * On the BigDecimal path a new DecimalValue is built from the big nearest on each call.
     */
    public DecimalValue getNearest() {
        if(this._bigNearest != null) {
            _nearest = new DecimalValue(_bigNearest.toString(),
                _dividend.getUnits());
        }

        return _nearest;
    }

    public boolean isQuotientEven() {
        if(_bigQuotient != null) {
            // This is exact because the quotient was set to scale 0; a clear low bit means even.
            return !_bigQuotient.toBigIntegerExact().testBit(0);
        }

        // For a negative odd quotient, % gives -1 rather than 0, so the test still works.
        return _quotient % 2 == 0;
    }

    public long getQuotient() throws ArithmeticException {
        // Throws ArithmeticException when the BigDecimal quotient does not fit in a long.
        if(_bigQuotient != null) return _bigQuotient.longValueExact();
        return _quotient;
    }

    public DecimalValue getRemainder() {
        if(_bigNearest != null) {
            BigDecimal remainder = _dividend.bigDecimalValue().subtract(_bigNearest);
            return new DecimalValue(remainder.toString(), _dividend.getUnits());
        }

        return _dividend.subtract(_nearest);
    }

    @Override
    public String toString() {
        final DecimalValue remainder = getRemainder();
        // Shown as dividend = quotient * divisor ± |remainder|.
        return "DivisionResult[" + _dividend + " = " +
            (_bigQuotient == null ? String.valueOf(_quotient) : _bigQuotient.toString()) +
            " * " + _divisor +
            (remainder.signum() < 0 ? " - " : " + ") +
            remainder.abs() +
            ", nearest=" +
            (_bigNearest == null ? _nearest.toString() : _bigNearest.toString()) +
            "]";
    }
}
