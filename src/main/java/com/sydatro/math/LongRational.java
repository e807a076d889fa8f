/*
 * Represents a fraction as two longs: a reduced numerator and a positive denominator, with zero
 * held as 0/1. The constructor does not reduce. It trusts its callers and checks the form only
 * when VERIFY is set. Operations with another Rational use double dispatch: add, subtract,
 * multiply, divide and compareTo call the matching xxxFrom method on the other operand, passing
 * this. The xxxFrom method then knows both concrete types and hands the long or BigInteger fields
 * to the shared addImpl, subtractImpl, multiplyImpl and compareImpl helpers.
 */
package com.sydatro.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Implementation of Rational for cases where the numerator and denominator
 * (reduced to lowest terms) both fit in longs.  Results that do not fit
 * are produced as BigIntegerRational values.
 *
 * @see BigIntegerRational
 */
public class LongRational extends Rational {
    final long _numerator;
    final long _denominator;

    /**
     * Callers must pass values already in lowest terms with a positive denominator; nothing here
     * normalizes them.
     */
    LongRational(long numerator, long denominator) {
        this._numerator = numerator;
        this._denominator = denominator;

        if(VERIFY) {
            if(_numerator == 0 && _denominator != 1) {
                throw new RuntimeException("denominator should be 1 with 0 numerator: " + this);
            }
            // Long.MIN_VALUE is excluded because negate, invert and the divide paths negate these
            // fields, and -Long.MIN_VALUE overflows.
            if(numerator == Long.MIN_VALUE ||
               denominator == Long.MIN_VALUE) {
                throw new IllegalArgumentException(
                    "Long.MIN_VALUE should not be a numerator or denominator: " + this);
            }
            if(denominator <= 0) {
                throw new IllegalArgumentException("denominator should be positive: " +
                    this);
            }
            if(gcd(Math.abs(numerator), denominator) != 1) {
                throw new IllegalArgumentException(
                    "gcd of numerator and denominator should be 1: " + this);
            }
        }
    }

    @Override
    public Rational add(Rational aThat) {
        // Adding to zero returns the other operand itself.
        if(_numerator == 0) return aThat;
        return aThat.addFrom(this);
    }

    @Override
    public Rational add(long lvalue) {
        if(lvalue == 0) return this;

        // Adding a whole number L to n/d gives (n + L*d)/d, and gcd(n + L*d, d) = gcd(n, d) = 1,
        // so this result needs no reduction.
        if(productFitsIn63Bits(_denominator, lvalue)) {
            lvalue *= _denominator;

            if(sumFitsIn63Bits(_numerator, lvalue)) {
                return new LongRational(_numerator + lvalue, _denominator);
            }

            return new BigIntegerRational(
                BigInteger.valueOf(_numerator).add(BigInteger.valueOf(lvalue)),
                BigInteger.valueOf(_denominator));
        }

        BigInteger denom = BigInteger.valueOf(_denominator);
        BigInteger numO = BigInteger.valueOf(lvalue).multiply(denom);
        // Used when lvalue times the denominator may overflow; the sum is rebuilt from BigIntegers
        // through valueOf.
        return valueOf(BigInteger.valueOf(_numerator).add(numO), denom);
    }

    @Override
    public Rational subtract(Rational aThat) {
        if(_numerator == 0) {
            return aThat.negate();
        }

        return aThat.subtractFrom(this);
    }

    @Override
    public Rational multiply(Rational aThat) {
        // Shortcuts for the whole numbers 0, 1 and -1 avoid the general product.
        if(_denominator == 1) {
            if(_numerator == 0) return ZERO;
            if(_numerator == 1) return aThat;
            if(_numerator == -1) return aThat.negate();
        }

        return aThat.multiplyFrom(this);
    }

    @Override
    public Rational multiply(long aThat) {
        if(_numerator == 0 || aThat == 0) return ZERO;
        if(aThat == 1) return this;
        if(aThat == -1) return negate();

        // Assumes we can write this * that == that * this.
        return multiplyImpl(_numerator, _denominator, aThat, 1);
    }

    @Override
    public Rational divide(Rational aThat) {
        // Division by zero is rejected here, so divideFrom never sees a zero divisor.
        if(aThat.signum() == 0) {
            throw new ArithmeticException("Division by zero error");
        }

        if(_denominator == 1) {
            if(_numerator == 0) return ZERO;
            if(_numerator == 1) return aThat.invert();
            if(_numerator == -1) return aThat.invert().negate();
        }

        return aThat.divideFrom(this);
    }

    @Override
    public Rational divide(long aThat) {
        if(aThat == 0) {
            throw new ArithmeticException("Division by zero error");
        }

        // For a zero numerator, returning this is the same as returning zero.
        if(_numerator == 0 || aThat == 1) return this;
        if(aThat == -1) return negate();
        // Long.MIN_VALUE cannot be negated in a long, so it takes the general Rational path.
        if(aThat == Long.MIN_VALUE) {
            return divide(Rational.valueOf(aThat));
        }

        long numerator = 1;
        // Any negative sign moves to the numerator of 1/aThat so the denominator passed on stays
        // positive; e.g. dividing by -6 multiplies by -1/6.
        if(aThat < 0) {
            aThat = -aThat;
            numerator = -1;
        }

        return multiplyImpl(_numerator, _denominator,
            numerator, aThat);
    }

    @Override
    public Rational negate() {
        if(_numerator == 0) return this;
        return new LongRational(-_numerator, _denominator);
    }

    @Override
    public Rational invert() {
        if(_numerator == 0) {
            throw new ArithmeticException("division by zero");
        }

        // In reduced form this holds only for 1/1, which is its own inverse.
        if(_numerator == _denominator)  return this;

        // The sign moves to the new numerator; e.g. -2/3 becomes -3/2.
        if(_numerator < 0) {
            return new LongRational(-_denominator, -_numerator);
        }

        return new LongRational(_denominator, _numerator);
    }

    @Override
    public int signum() { return signum(_numerator); }

    @Override
    public BigInteger getNumerator() {
        return BigInteger.valueOf(_numerator);
    }

    @Override
    public BigInteger getDenominator() {
        return BigInteger.valueOf(_denominator);
    }

    @Override
    public DecimalValue decimalValue(RoundingMode rm, Units units) {
        // Whole numbers need no fraction digits; 0 and 1 reuse shared constants with the units
        // swapped in.
        if(_denominator == 1) {
            if(_numerator == 0) {
                return DV_ZERO.overrideUnits(units);
            } else if(_numerator == 1) {
                return DV_ONE.overrideUnits(units);
            }

            return new DecimalValue(_numerator, units);
        }

        // Work on the magnitude and reapply the sign at the end; rounding
        // decisions take the sign into account.
        long n = _numerator;
        int signum = 1;
        if(n < 0) {
            signum = -1;
            n = -n;
        }

        // Example: 7/3 gives whole 2 and remainder 1. The scaled remainder 10^9 divided by 3 then
        // gives fraction 333333333 with remainder 1 left.
        long whole = n / _denominator;
        long remainder = n - whole * _denominator;
        if(VERIFY && remainder == 0L) throw new RuntimeException("logic error");

        int fraction;

        // Scale the remainder by 10^9 to get the nine fraction digits, using
        // BigInteger when the product could overflow a long.
        if(remainder < 9223372035L &&
            remainder > -9223372035L) {
            long nm = remainder * DecimalValue.INT_MAX_10_POWER;
            fraction = (int)(nm / _denominator);
            // fraction is widened to long by the multiply with _denominator, so this product
            // cannot overflow an int.
            remainder = nm - (fraction * _denominator);
        } else {
            BigInteger[] bi = BigInteger.valueOf(remainder).multiply(
                BI_INT_MAX_10_POWER).divideAndRemainder(BigInteger.valueOf(_denominator));
            fraction = bi[0].intValue();
            remainder = bi[1].longValue();
        }

        // Apply rounding rules.
        boolean up;
        switch(rm) {
            // Rounding works on the magnitude, so FLOOR rounds the magnitude up only for
            // negatives; e.g. -7/3 with FLOOR gives -2.333333334.
            case CEILING: up = signum > 0 && remainder > 0; break;
            case DOWN:  up = false; break;
            case FLOOR: up = signum < 0 && remainder > 0; break;
            case HALF_DOWN: up = remainder > _denominator >> 1; break;
            // A remainder equal to half the denominator is possible only when the denominator is
            // even; the tie then goes up only if the last fraction digit is odd.
            case HALF_EVEN:
                long midpoint = _denominator >> 1;
                up = remainder > midpoint ||
                    ((_denominator & 1) == 0 && remainder == midpoint && (fraction & 1) ==  1);
                break;
            case HALF_UP:
                midpoint = _denominator >> 1;
                // For 7/3 the remainder is 1 and the midpoint is 1, with an odd denominator, so
                // there is no tie and it does not round up, giving 2.333333333.
                up = remainder > midpoint ||
                    ((_denominator & 1) == 0 && remainder == midpoint);
                break;
            case UP: up = remainder > 0; break;
            case UNNECESSARY:
                if(remainder != 0) {
                    throw new ArithmeticException(
                        "rounding required but disallowed for Rational -> DecimalValue conversion: " +
                        this);
                }
                up = false;
                break;
            default: throw new UnsupportedOperationException("unhandled rounding mode: " + rm);
        }

        // Round the magnitude up, carrying into the whole part if needed.
        if(up) {
            fraction += 1;

            // Roll over.
            if(fraction == DecimalValue.INT_MAX_10_POWER) {
                fraction = 0;
                whole += 1;
            }
        }

        // Both parts carry the sign, so a value such as -1/3 has whole 0 and a negative fraction.
        DecimalValue dv = new DecimalValue(signum * whole, signum * fraction, units);

        if(VERIFY) {
            // Cross-checks the result against BigDecimal division at nine decimal places with the
            // same rounding mode.
            BigDecimal bd = new BigDecimal(String.valueOf(_numerator)
                ).setScale(9).divide(
                new BigDecimal(String.valueOf(_denominator)), rm);
            DecimalValue check = new DecimalValue(bd.toString(), rm, units);
            if(!check.equals(dv)) {
                throw new RuntimeException(this + ".decimalValue(" + rm + ", " + units + ") = " +
                    dv + ", check gives " + check);
            }
        }

        return dv;
    }

    /**
     * Long division truncates toward zero, so -7/3 gives -2.
     */
    @Override
    public long longValue() { return _numerator / _denominator; }

    @Override
    public double doubleValue() {
        // Both parts are converted to double before dividing, so numbers above 2^53 lose precision
        // first.
        return (double)_numerator / (double)_denominator;
    }

    @Override
    public String toString() {
        if(_denominator == 1) {
            return String.valueOf(_numerator);
        }

        return String.valueOf(_numerator) + '/' + String.valueOf(_denominator);
    }

    @Override
    public boolean equals(Object aOther) {
        // Because the reduced form is unique, equal fields mean equal values. A BigIntegerRational
        // is never equal to this, even when it has the same value.
        if(!(aOther instanceof LongRational)) return false;
        LongRational lr = ((LongRational)aOther);
        return _numerator == lr._numerator && _denominator == lr._denominator;
    }

    @Override
    public int hashCode() {
        // Mixes the high and low 32 bits of both fields.
        return (((((int)(_numerator >>> 32)) * 29 + (int)_numerator) * 29 +
            (int)(_denominator >>> 32)) * 29 + (int)_denominator);
    }

    @Override
    public int compareTo(Object aThat) {
        if(!(aThat instanceof Rational)) {
            throw new IllegalArgumentException("cannot compare Rational to " +
                aThat.getClass());
        }

        Rational r =  (Rational)aThat;
        // Differing signs decide the order at once, which can give 2 or -2. Only equal signs reach
        // compareFrom, which gets this as the left operand.
        int result = signum() - r.signum();
        if(result == 0) result = r.compareFrom(this);

        if(VERIFY) {
            int check = subtract(r).signum();
            if(signum(result) != signum(check)) {
                throw new RuntimeException(this + ".compareTo(" + r + ") = " + result +
                    ", check gives " + check);
            }
        }

        // The result is not normalized to -1, 0 or 1.
        return result;
    }

    @Override
    public int compareTo(long aThat) {
        // Compare the whole parts first; if they are equal the sign of the
        // remainder decides.
        long quotient = _numerator / _denominator;
        final int result;

        // The quotient truncates toward zero, so an equal quotient leaves the remainder's sign to
        // decide; e.g. -7/3 against -2 has remainder -1 and gives -1.
        if(quotient == aThat) {
            result = signum(_numerator - quotient * _denominator);
        } else {
            // The value lies strictly between the quotient and the next whole number away from
            // zero, so a different quotient alone fixes the order.
            result = quotient < aThat ? -1 : 1;
        }

        if(VERIFY) {
            int check = compareTo(Rational.valueOf(aThat));
            if(check != result) {
                throw new RuntimeException(this + ".compareTo(" + aThat + ") = " +
                    result + ", check = " + check);
            }
        }

        return result;
    }

    @Override
    Rational addFrom(LongRational lradd) {
        // lradd is the left operand of the original add; when this right operand is zero, the left
        // one is returned unchanged.
        if(_numerator == 0) return lradd;
        return addImpl(lradd._numerator, lradd._denominator, _numerator, _denominator);
    }

    @Override
    Rational addFrom(BigIntegerRational biadd) {
        if(_numerator == 0) return biadd;
        return addImpl(biadd._numerator, biadd._denominator,
            BigInteger.valueOf(_numerator), BigInteger.valueOf(_denominator));
    }

    @Override
    Rational subtractFrom(LongRational lrsubtrahend) {
        if(_numerator == 0) return lrsubtrahend;
        // lrsubtrahend is the left operand of the original subtract, so adding this negated
        // computes left minus this.
        return addImpl(lrsubtrahend._numerator, lrsubtrahend._denominator,
            -_numerator, _denominator);
    }

    @Override
    Rational subtractFrom(BigIntegerRational bisubtraend) {
        if(_numerator == 0) return bisubtraend;
        return subtractImpl(bisubtraend._numerator, bisubtraend._denominator,
            BigInteger.valueOf(_numerator), BigInteger.valueOf(_denominator));
    }

    @Override
    Rational multiplyFrom(LongRational lrmultiplicand) {
        // Same whole-number shortcuts as multiply, with the roles of the operands swapped.
        if(_denominator == 1) {
            if(_numerator == 0) return ZERO;
            if(_numerator == 1) return lrmultiplicand;
            if(_numerator == -1) return lrmultiplicand.negate();
        }

        return multiplyImpl(lrmultiplicand._numerator, lrmultiplicand._denominator,
            _numerator, _denominator);
    }

    @Override
    Rational multiplyFrom(BigIntegerRational bimultiplicand) {
        if(_denominator == 1) {
            if(_numerator == 0) return ZERO;
            if(_numerator == 1) return bimultiplicand;
            if(_numerator == -1) return bimultiplicand.negate();
        }

        return multiplyImpl(bimultiplicand._numerator, bimultiplicand._denominator,
            BigInteger.valueOf(_numerator), BigInteger.valueOf(_denominator));
    }

    @Override
    Rational divideFrom(LongRational lrdividend) {
        // This is the divisor; divide has already rejected zero, so no zero check is needed here.
        if(_denominator == 1) {
            if(_numerator == 1) return lrdividend;
            if(_numerator == -1) return lrdividend.negate();
        }

        // X / (N/D) = X * D / N, keeping the new denominator positive.
        long denominator = this._numerator;
        long numerator = this._denominator;
        if(denominator < 0) {
            denominator = -denominator;
            numerator = -numerator;
        }


        return multiplyImpl(lrdividend._numerator, lrdividend._denominator,
            numerator, denominator);
    }

    @Override
    Rational divideFrom(BigIntegerRational bidividend) {
        if(_denominator == 1) {
            if(_numerator == 1) return bidividend;
            if(_numerator == -1) return bidividend.negate();
        }

        // X / (N/D) = X * D / N, keeping the new denominator positive.
        long denominator = this._numerator;
        long numerator = this._denominator;
        if(denominator < 0) {
            denominator = -denominator;
            numerator = -numerator;
        }

        // Computes X * D / N as in the LongRational case, with the values widened to BigInteger.
        return multiplyImpl(bidividend._numerator,
            bidividend._denominator,
            BigInteger.valueOf(numerator),
            BigInteger.valueOf(denominator));
    }

    @Override
    int compareFrom(LongRational lrcomp) {
        // The argument goes first, to match the r.compareFrom(this) call in compareTo, so the
        // result orders the original left operand against this.
        return compareImpl(lrcomp._numerator, lrcomp._denominator,
            _numerator, _denominator);
    }

    @Override
    int compareFrom(BigIntegerRational bicomp) {
        return compareImpl(bicomp._numerator, bicomp._denominator,
            BigInteger.valueOf(_numerator), BigInteger.valueOf(_denominator));
    }
}
