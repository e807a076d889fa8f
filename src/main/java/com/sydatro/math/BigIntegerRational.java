/*
 * Represents a rational number whose numerator and denominator are BigIntegers, with a reduced
 * fraction and a positive denominator. Operations whose argument is another Rational use double
 * dispatch: add, subtract, multiply, divide and compareTo call the argument's matching xxxFrom
 * method with this object. Each xxxFrom method passes the left operand's parts first and its own
 * parts second to shared helpers such as addImpl and compareImpl. When VERIFY is set, the
 * constructor and several methods recheck their invariants and results at runtime.
 */
package com.sydatro.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * The class BigIntegerRational extends the class Rational for rational numbers
 * with a BigInteger numerator and denominator
 */
public class BigIntegerRational extends Rational {

	/**
	 * Callers must keep these fields reduced with a positive denominator; equals and hashCode
	 * compare them field by field and rely on that.
	 */
	final BigInteger _numerator, _denominator;

	/**
	 * Stores its arguments without reducing or normalizing them. Under VERIFY it rejects a pair
	 * that both fit in 63 bits, a denominator that is not positive, or a gcd other than 1.
	 */
	BigIntegerRational(BigInteger numerator, BigInteger denominator) {
		_numerator = numerator;
		_denominator = denominator;
		if (VERIFY) {
			if (fitsIn63Bits(numerator) && fitsIn63Bits(denominator)) {
				throw new IllegalArgumentException("should have been a LongRational: " + this);
			}
			if (denominator.signum() <= 0) {
				throw new IllegalArgumentException("denominator should be positive: " + this);
			}
			if (!numerator.gcd(denominator).equals(BigInteger.valueOf(1L))) {
				throw new IllegalArgumentException("gcd of numerator and denominator should be 1: " + this);
			}
		}
	}

	@Override
	public Rational add(Rational val) {
		return val.addFrom(this);
	}

	@Override
	public Rational add(long val) {
		if (val == 0) {
			return this;
		}
		// The long is treated as the fraction val/1.
		return addImpl(_numerator, _denominator, BigInteger.valueOf(val), BI_ONE);
	}

	@Override
	public Rational subtract(Rational val) {
		return val.subtractFrom(this);
	}

	@Override
	public Rational multiply(Rational val) {
		return val.multiplyFrom(this);
	}

	@Override
	public Rational multiply(long val) {
		if (val == 0) {
			return ZERO;
		}
		if (val == 1) {
			return this;
		}
		if (val == -1) {
			return negate();
		}
		return multiplyImpl(_numerator, _denominator, BigInteger.valueOf(val), BI_ONE);
	}

	@Override
	public Rational divide(Rational val) {
		if (val.signum() == 0) {
			throw new ArithmeticException("Division by zero error");
		}
		return val.divideFrom(this);
	}

	@Override
	public Rational divide(long val) {
		if (val == 0) {
			throw new ArithmeticException("Division by zero error");
		}
		if (val == 1) {
			return this;
		}
		if (val == -1) {
			return negate();
		}
		// Negating Long.MIN_VALUE overflows back to itself, so this value goes through the general
		// Rational division instead.
		if (val == Long.MIN_VALUE) {
			return divide(Rational.valueOf(val));
		}
		// Dividing by val is multiplying by signum/|val|, which keeps the second denominator
		// positive. For example, dividing by -3 multiplies by -1/3.
		long signum = 1;
		if (val < 0) {
			val = -val;
			signum = -1;
		}
		return multiplyImpl(_numerator, _denominator, BigInteger.valueOf(signum), BigInteger.valueOf(val));
	}

	@Override
	public Rational negate() {
		// Negating only the numerator keeps the denominator positive and the gcd unchanged.
		return new BigIntegerRational(_numerator.negate(), _denominator);
	}
	
	@Override
	public Rational invert() {
		// Swapping the parts would put a negative numerator into the denominator, so both are
		// negated. For example, -3/b becomes -b/3.
		if(_numerator.signum()<0) {
			return new BigIntegerRational(_denominator.negate(), _numerator.negate());
		} else {
			return new BigIntegerRational(_denominator, _numerator);
		}
	}

	@Override
	public int signum() {
		return _numerator.signum();
	}

	@Override
	public BigInteger getNumerator() {
		return _numerator;
	}

	@Override
	public BigInteger getDenominator() {
		return _denominator;
	}

	@Override
	public DecimalValue decimalValue(RoundingMode roundingMode, Units resultUnits) {
		// BigDecimal.divide with a rounding mode keeps the dividend's scale, so the quotient has
		// exactly 9 fractional digits. For example, 1/3 with HALF_UP gives 0.333333333.
		BigDecimal result = new BigDecimal(_numerator).setScale(9).divide(new BigDecimal(_denominator), roundingMode);
		// Only quotients strictly between the two bounds become a DecimalValue; any other quotient
		// throws ArithmeticException.
		if (result.compareTo(BD_LONG_MAX_10_POWER) < 0 && result.compareTo(BD_NEGATIVE_LONG_MAX_10_POWER) > 0) {
			DecimalValue decValue = new DecimalValue(result.toString(), roundingMode, resultUnits);
			if (VERIFY) {
				// Checks that this value lies strictly within one DecimalValue(0L, 1, null) of the
				// result. If a conversion throws ArithmeticException, that side of the check is
				// skipped.
				try {
					if (valueOf(decValue.subtract(new DecimalValue(0L, 1, null))).compareTo(this) >= 0) {
						throw new RuntimeException(this + ".decimalValue(" + roundingMode + ", " + resultUnits
								+ ") = " + decValue + ", not in result-epsilon ... result+epsilon");
					}
				} catch (ArithmeticException ae) {
				}
				try {
					if (this.compareTo(valueOf(decValue.add(new DecimalValue(0L, 1, null)))) >= 0) {
						throw new RuntimeException(this + ".decimalValue(" + roundingMode + ", " + resultUnits
								+ ") = " + decValue + ", not in result-epsilon ... result+epsilon");
					}
				} catch (ArithmeticException ae) {
				}
			}
			return decValue;
		} else {
			throw new ArithmeticException("Rational(" + this + ") does not fit in a DecimalValue using the specified rounding mode");
		}
	}

	@Override
	public long longValue() {
		// BigInteger.divide truncates toward zero, so -7/2 gives -3.
		BigInteger biVal = _numerator.divide(_denominator);
		// Any quotient whose bit length is over 63 lies outside the long range, so it throws here.
		if (biVal.bitLength() > 63) {
			if (!BigInteger.valueOf(biVal.longValue()).equals(biVal)) {
				throw new ArithmeticException("Rational(" + this + ") does not fit in a long");
			}
		}
		return biVal.longValue();
	}

	@Override
	public double doubleValue() {
		// Each part is converted to double separately before the division.
		return _numerator.doubleValue() / _denominator.doubleValue();
	}

	@Override
	public String toString() {
		// Whole numbers print without the "/1" denominator.
		if (_denominator.equals(BI_ONE)) {
			return String.valueOf(_numerator);
		} else {
			return String.valueOf(_numerator) + '/' + String.valueOf(_denominator);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Instances of any other class, including other Rational types, are never equal to this
		// one.
		if (obj instanceof BigIntegerRational) {
			BigIntegerRational val = (BigIntegerRational) obj;
			return _numerator.equals(val._numerator) && _denominator.equals(val._denominator);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return _numerator.hashCode() * 29 + _denominator.hashCode();
	}

	@Override
	public int compareTo(Object o) {
		if (!(o instanceof Rational)) {
			throw new IllegalArgumentException("cannot compare Rational to " + o.getClass());
		}
		Rational val = (Rational) o;
		
		// When the signs differ, the difference of the signums already has the right sign; for
		// example, -1 - 1 gives -2. compareFrom runs only when the signs match.
		int result = signum() - val.signum();
		if (result == 0) {
			result = val.compareFrom(this);
		}
		if (VERIFY) {
			// Under VERIFY, the sign of this minus val must match the sign of the result.
			int checkResult = subtract(val).signum();

			if (signum(result) != signum(checkResult)) {
				throw new RuntimeException(this + ".compareTo(" + val + ") = " + result + ", check = " + checkResult);
			}
		}
		return result;
	}

	@Override
	public int compareTo(long val) {
		// The same sign shortcut applies to the long, which is then converted with valueOf for the
		// full comparison.
		int result = signum() - signum(val);
		if (result == 0) {
			result = compareTo(valueOf(val));
		}
		if (VERIFY) {
			int checkResult = subtract(val).signum();

			if (signum(result) != signum(checkResult)) {
				throw new RuntimeException(this + ".compareTo(" + val + ") = " + result + ", check = " + checkResult
						+ ", check value=" + subtract(val));
			}
		}
		return result;
	}

	@Override
	Rational addFrom(LongRational val) {
		// Here val is the left operand, so its parts come first.
		return addImpl(BigInteger.valueOf(val._numerator), BigInteger.valueOf(val._denominator), _numerator, _denominator);
	}

	@Override
	Rational addFrom(BigIntegerRational val) {
		return addImpl(val._numerator, val._denominator, _numerator, _denominator);
	}

	@Override
	Rational subtractFrom(LongRational val) {
		return subtractImpl(BigInteger.valueOf(val._numerator), BigInteger.valueOf(val._denominator), _numerator, _denominator);
	}

	@Override
	Rational subtractFrom(BigIntegerRational val) {
		return subtractImpl(val._numerator, val._denominator, _numerator, _denominator);
	}

	@Override
	Rational multiplyFrom(LongRational val) {
		return multiplyImpl(BigInteger.valueOf(val._numerator), BigInteger.valueOf(val._denominator), _numerator, _denominator);
	}

	@Override
	Rational multiplyFrom(BigIntegerRational val) {
		return multiplyImpl(val._numerator, val._denominator, _numerator, _denominator);
	}

	/**
	 * Dividing the left operand by this means multiplying it by the inverse, myDen/myNum. When the
	 * numerator is negative, both parts are negated first so that the new denominator stays
	 * positive.
	 */
	private Rational divideFrom(BigInteger numerator, BigInteger denominator) {
		BigInteger myNum = _numerator;
		BigInteger myDen = _denominator;
		if (myNum.signum() < 0) {
			myNum = myNum.negate();
			myDen = myDen.negate();
		}
		return multiplyImpl(numerator, denominator, myDen, myNum);
	}

	@Override
	Rational divideFrom(LongRational val) {
		return divideFrom(BigInteger.valueOf(val._numerator), BigInteger.valueOf(val._denominator));
	}

	@Override
	Rational divideFrom(BigIntegerRational val) {
		return divideFrom(val._numerator, val._denominator);
	}

	@Override
	int compareFrom(LongRational val) {
		// Returns the comparison of the left operand val against this object, with val's parts
		// passed first.
		return compareImpl(BigInteger.valueOf(val._numerator), BigInteger.valueOf(val._denominator), _numerator, _denominator);
	}

	@Override
	int compareFrom(BigIntegerRational val) {
		return compareImpl(val._numerator, val._denominator, _numerator, _denominator);
	}
}
