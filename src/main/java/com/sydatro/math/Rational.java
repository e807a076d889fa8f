/*
 * Represents exact fractions as an abstract number type with two concrete forms: a long-backed one
 * used when numerator and denominator both fit in 63 bits, and a BigInteger-backed one used
 * otherwise. The static factories make the denominator positive, reduce by the gcd and pick the
 * form, and parseRational turns decimal, exponent and slash text into values by recursing on the
 * pieces and calling those factories. The static helpers do overflow-checked long arithmetic
 * (high-word multiply, unsigned compare, fit tests) and fall back to BigInteger when a product or
 * sum would not fit. When VERIFY is set, parsing and each helper recompute their result with
 * BigInteger or BigDecimal and throw on a mismatch. Values are also written as text into DOM
 * elements and as tagged bytes by the nested packer.
 */
package com.sydatro.math;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.BigIntegerPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Immutable;
import com.sydatro.util.LocaleUtil;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;

/**
 * An immutable fraction with a long or BigInteger numerator and denominator.
 */
public abstract class Rational
    extends Number
    implements Immutable,Comparable,Packable,DOMCustomRecreatable {

  //------------------------------------------------------------------
  // Public interface. Implementation follows.
  //------------------------------------------------------------------

  /**
   * Public constants
   */

  public static final Rational ZERO;
  /**
   * ZERO and ONE are assigned in the static block at the end of the class. The factories return
   * these shared instances for 0 and 1, and the packer recognises them by reference.
   */
  public static final Rational ONE;

  /**
   * Parses a decimal number, optionally with an exponent, or a '/'-separated
   * numerator and denominator.
   * The locale's decimal separator is accepted when no '.' is present.
   *
   * @param rat Characters to be parsed. Redundant leading zeroes are permitted.
   */
  public static Rational parseRational( String rat ) {
    // Any exception other than NumberFormatException, such as the index error that
    // trimLeadingZeros raises on an empty string, is rethrown as NumberFormatException naming the
    // trimmed text.
    try {
      // The untrimmed text is kept for the VERIFY cross-check.
      final String origRat = rat;
      Rational ret;
      // Trimming lets fitsIn63Bits judge size by length, e.g. "007.5" becomes "7.5" and "-00"
      // becomes "-0".
      rat = trimLeadingZeros( rat );

      // Comparing the first and last index finds a second '/' without scanning twice.
      int slash = rat.indexOf( '/' );
      if ( slash != rat.lastIndexOf( '/' ) )
        throw new NumberFormatException( rat + " contains multiple '/' characters" );

      if ( slash > 0 ) {
        final String numer = rat.substring( 0,slash );
        // Only the start of the whole string was trimmed, so the denominator is trimmed on its
        // own, e.g. "1/007" gives "7".
        final String denom = trimLeadingZeros( rat.substring( slash+1 ) );

        // When neither side has a point or an exponent, both are parsed as integers directly.
        // Otherwise each side is parsed recursively and divided, e.g. "1.5/2" gives 3/2 divided by
        // 2, which is 3/4.
        if ( numer.indexOf( '.' ) < 0 &&
             numer.indexOf( 'e' ) < 0 &&
             numer.indexOf( 'E' ) < 0 &&
             denom.indexOf( '.' ) < 0 &&
             denom.indexOf( 'e' ) < 0 &&
             denom.indexOf( 'E' ) < 0 ) {
          // Special case for '/'-separated integers.
          if ( fitsIn63Bits( numer ) &&
               fitsIn63Bits( denom ) ) ret = valueOf( Long.parseLong( numer ), Long.parseLong( denom ) );
          else                         ret = valueOf( new BigInteger( numer ), new BigInteger( denom ) );
        }
        else ret = parseRational( numer ).divide( parseRational( denom ) );
      }

      else {
        int e = rat.indexOf( 'e' );
        // Lowercase 'e' is looked for first; 'E' is used only if no 'e' is present.
        if ( e < 0 ) e = rat.indexOf( 'E' );

        if ( e >= 0 ) {
          // The mantissa is parsed recursively, so it may itself be a decimal: "1.5e3" gives 3/2
          // as the mantissa.
          final Rational mant = parseRational( rat.substring( 0,e ) );
          String expsnt = rat.substring( e+1 );
          // A leading '+' is removed before parsing, so "2e+3" and "2e3" give the same exponent.
          if ( expsnt.length()>0 && expsnt.charAt( 0 ) == '+' ) expsnt = expsnt.substring( 1 );

          final int exp = Integer.parseInt( expsnt );
          if ( exp >= 0 ) {
            // Exponents 0 to 18 use the long table, e.g. "1.5e3" is 3/2 times 1000, which is 1500.
            // Larger exponents use a BigInteger power of ten.
            if ( exp < LONG_10_POWER.length ) {
              ret = mant.multiply( LONG_10_POWER[exp] );
            }
            else {
              ret = mant.multiply( valueOf( BI_TEN.pow( exp ),BI_ONE ) );
            }
          }
          else {
            // Negative exponents divide by the table entry, e.g. "25e-2" is 25 divided by 100.
            // Beyond 18 the mantissa is multiplied by 1 over 10^-exp.
            if ( -exp < LONG_10_POWER.length ) {
              ret = mant.divide( LONG_10_POWER[-exp] );
            }
            else {
              ret = mant.multiply( valueOf( BI_ONE, BI_TEN.pow( -exp ) ) );
            }
          }
        }
        else {
          int dp = rat.indexOf( '.' );
          // A '.' always takes precedence; the locale separator is consulted only when no '.' is
          // present.
          if ( dp < 0 ) dp = rat.indexOf( LocaleUtil.getDecimalSeparator() );

          if ( dp >= 0 ) {
            String whole = rat.substring( 0,dp );
            // B moves back over trailing zeros, so "2.500" keeps only "5" as the fraction. When
            // nothing but zeros follows the point, as in "3.00" or "3.", B ends just after the
            // point.
            int B = rat.length();
            while ( rat.charAt( B-1 ) == '0' ) --B;

            if ( B == dp+1 ) {
              // A whole-valued decimal is built directly as an integer over 1.
              if ( fitsIn63Bits( whole ) ) ret = new LongRational( Long.parseLong( whole ),1 );
              else                         ret = new BigIntegerRational( new BigInteger( whole ), BI_ONE );
            }
            else {
              final String frac = rat.substring( dp+1,B );
              final String digits;
              // A whole part of "0" or "-0" is dropped so the combined digit string does not carry
              // a zero that the length-based fit test would count, e.g. "-0.25" gives digits "-25"
              // over 100, which is -1/4.
              if ( whole.equals( "0" ) ) digits = frac;
              else if ( whole.equals( "-0" ) ) digits = '-' + frac;
              else digits = whole + frac;

              // The value is the digit string read as an integer over 10 raised to the fraction
              // length. The long path needs the digits to fit and the fraction to be at most 18
              // digits long.
              if ( fitsIn63Bits( digits ) && frac.length() < LONG_10_POWER.length ) {
                ret = valueOf( Long.parseLong( digits ), LONG_10_POWER[frac.length()] );
              }
              else {
                BigInteger tenPow;
                if ( frac.length() < LONG_10_POWER.length ) {
                  tenPow = BigInteger.valueOf( LONG_10_POWER[frac.length()] );
                }
                else tenPow = BI_TEN.pow( frac.length() );

                ret = valueOf( new BigInteger( digits ), tenPow );
              }
            }
          }
          else {
            // For plain integers, 0 and 1 map to the shared constants.
            if ( "0".equals( rat ) ) ret = ZERO;
            else if ( "1".equals( rat ) ) ret = ONE;
            else if ( fitsIn63Bits( rat ) ) ret = new LongRational( Long.parseLong( rat ), 1 );
            else ret = new BigIntegerRational( new BigInteger( rat ), BI_ONE );
          }
        }
      }

      // Rebuilds the value from BigDecimal unscaled values and scales. For "1.5/2": the numerator
      // is 15 with scale 1 and the denominator is 2 with scale 0, so the check is (15*1)/(10*2) =
      // 3/4.
      if ( VERIFY ) {
        final BigDecimal numer, denom;
        final int p = origRat.indexOf( '/' );
        if ( p >= 0 ) {
          numer = new BigDecimal( origRat.substring( 0,p ) );
          denom = new BigDecimal( origRat.substring( p+1 ) );
        }
        else {
          numer = new BigDecimal( origRat );
          denom = new BigDecimal( "1" );
        }

        // A negative scale, as in "1E3" with scale -3, multiplies the unscaled value by 10^3; a
        // positive scale goes into the check denominator.
        final BigInteger checkNumer = numer.unscaledValue().multiply( BI_TEN.pow( Math.max( 0, -numer.scale() ) ) );
        final BigInteger checkDenom = BI_TEN.pow( Math.max( 0, numer.scale() ) );
        final BigInteger checkNumer2 = denom.unscaledValue().multiply( BI_TEN.pow( Math.max( 0, -denom.scale() ) ) );

        // The denominator's own scale moves into the numerator, and its integer value moves into
        // the check denominator.
        final Rational check = valueOf( checkNumer.multiply( BI_TEN.pow( Math.max( 0,denom.scale() ) ) ),
                                        checkDenom.multiply( checkNumer2 ) );
        if ( ! ret.equals( check ) ) {
          throw new RuntimeException( "parseRational(\"" + origRat + "\") = " + ret + ", check gives " + check );
        }
      }

      return ret;
    }
    catch ( NumberFormatException e ) {throw e;}
    catch ( Exception e ) {throw new NumberFormatException( rat + " is an invalid rational number" );}
  }

  /**
   * Create Rational with a long numerator and unit denominator.
   */
  public static Rational valueOf( long num ) {
    // Long.MIN_VALUE is kept out of the long form. The BigInteger factory rejects it in
    // fitsIn63Bits and so returns the BigInteger form.
    if ( num == Long.MIN_VALUE )
      return valueOf(new BigInteger("" + num), BigInteger.ONE);
    else if ( num == 0 ) return ZERO;
    else if ( num == 1 ) return ONE;
    else return new LongRational( num, 1 );
  }

  /**
   * Create Rational with long numerator and denominator.
   */
  public static Rational valueOf( long numerator, long denominator ) {
    // Either argument being Long.MIN_VALUE goes through BigInteger, because the sign flip below
    // could not negate it in a long.
    if ( numerator == Long.MIN_VALUE || denominator == Long.MIN_VALUE )
      return valueOf( new BigInteger( "" + numerator ), new BigInteger( "" + denominator ) );

    if ( denominator == 0 ) throw new IllegalArgumentException( "Rational cannot have a zero denominator" );
    if ( numerator == 0 ) return ZERO;
    // This test runs before sign normalisation, so (-3,-3) also returns ONE.
    if ( numerator == denominator ) return ONE;

    // Invariant: the denominator is positive and the sign lives in the numerator.
    if ( denominator < 0 ) {
      numerator = -numerator;
      denominator = -denominator;
    }

    // gcd needs non-negative arguments, and the denominator is positive by now. Example: (6,-4)
    // becomes (-6,4), the gcd of 6 and 4 is 2, and the result is -3/2.
    final long gcd = gcd( numerator < 0 ? -numerator : numerator, denominator );
    return new LongRational( numerator/gcd, denominator/gcd );
  }

  /**
   * Create Rational with BigInteger numerator and denominator.
   */
  public static Rational valueOf( BigInteger numerator, BigInteger denominator ) {
    if ( denominator.signum() == 0 ) throw new IllegalArgumentException( "Rational cannot have a zero denominator" );
    if ( numerator.signum() == 0 ) return ZERO;
    if ( numerator.equals( denominator ) ) return ONE;

    // Small values always end up in the long form by delegating to the long factory.
    if ( fitsIn63Bits( numerator ) && fitsIn63Bits( denominator ) ) {
      return valueOf( numerator.longValue(), denominator.longValue() );
    }

    // The sign flip cannot change whether a part fits, because the 63-bit range is symmetric.
    if ( denominator.signum() < 0 ) {
      numerator = numerator.negate();
      denominator = denominator.negate();
    }

    // BigInteger.gcd is non-negative, so dividing by it keeps the denominator positive.
    final BigInteger g = numerator.gcd( denominator );
    if ( ! g.equals( BI_ONE ) ) {
      numerator = numerator.divide( g );
      denominator = denominator.divide( g );

      // Reduction can bring both parts back into long range, e.g. 2^70 over 2^68 gives 4/1.
      if ( fitsIn63Bits( numerator ) && fitsIn63Bits( denominator ) )
        return new LongRational( numerator.longValue(), denominator.longValue() );
    }

    // Reached only when at least one reduced part needs more than 63 bits.
    return new BigIntegerRational( numerator, denominator );
  }

  /**
   * Create Rational from DecimalValue, attempting to retain full precision.
   */
  public static Rational valueOf( DecimalValue dv ) {
    // fraction counts units of 1/DecimalValue.INT_MAX_10_POWER. Inside the tested range of whole,
    // the value is formed as one long numerator over that power. Outside it, whole and fraction
    // are converted separately and added with Rational arithmetic.
    if ( dv.fraction == 0 ) return valueOf( dv.whole );
    if ( dv.whole >= -9223372035L && dv.whole <= 9223372035L ) {
      return valueOf( DecimalValue.INT_MAX_10_POWER*dv.whole + dv.fraction, DecimalValue.INT_MAX_10_POWER );
    }

    return valueOf( dv.whole ).add( valueOf( dv.fraction, DecimalValue.INT_MAX_10_POWER ) );
  }

  /**
   * Arithmetic operations.
   */

  public abstract Rational add( Rational that );

  public abstract Rational add( long that );

  public abstract Rational subtract( Rational that );

  public Rational subtract( long that ) {
    // Long.MIN_VALUE cannot be negated in a long, so it is subtracted as a Rational.
    if ( that == Long.MIN_VALUE ) return subtract( valueOf( that ) );
    return add( -that );
  }

  public abstract Rational multiply( Rational that );

  public abstract Rational multiply( long that );

  public abstract Rational divide( Rational that );

  public abstract Rational divide( long d );

  /**
   * On equal values min returns r, while max returns this.
   */
  public Rational min( Rational r ) { return compareTo( r ) < 0 ? this : r; }

  public Rational max( Rational r ) { return compareTo( r ) < 0 ? r : this; }

  public Rational abs() { return signum() >= 0 ? this : negate(); }

  public abstract Rational negate();

  public abstract Rational invert();

  public abstract int signum();

  public abstract BigInteger getNumerator();

  public abstract BigInteger getDenominator();

  /**
   * Conversions to and export to primitive types.
   */

  public abstract DecimalValue decimalValue( RoundingMode rMode, Units dvUnits );

  public int intValue() {
    final long v = longValue();
    // Values outside int range throw instead of truncating.
    if ( v < Integer.MIN_VALUE || v > Integer.MAX_VALUE )
      throw new ArithmeticException( "Rational(" + this + ") does not fit in an int" );
    return (int) v;
  }

  public abstract long longValue();

  /**
   * The result is rounded twice: first to double, then to float.
   */
  public float floatValue() { return (float) doubleValue(); }

  public abstract double doubleValue();

  /**
   * Output.
   */

  public abstract String toString();

  /**
   * Comparable
   */

  public abstract boolean equals( Object o );

  public abstract int hashCode();

  public abstract int compareTo( Object o );

  public abstract int compareTo( long i );

  //------------------------------------------------------------------
  // Implementation part.
  //------------------------------------------------------------------

  abstract Rational addFrom( LongRational that );

  abstract Rational addFrom( BigIntegerRational that );

  abstract Rational subtractFrom( LongRational that );

  abstract Rational subtractFrom( BigIntegerRational that );

  abstract Rational multiplyFrom( LongRational that );

  abstract Rational multiplyFrom( BigIntegerRational that );

  abstract Rational divideFrom( LongRational that );

  abstract Rational divideFrom( BigIntegerRational that );

  abstract int compareFrom( LongRational that );

  abstract int compareFrom( BigIntegerRational that );

  /**
   * A mutable flag that is off by default. When it is set, parsing and the helpers below
   * cross-check every result with BigInteger or BigDecimal and throw a RuntimeException on a
   * mismatch.
   */
  static boolean VERIFY = false;

  static final BigInteger BI_ONE = BigInteger.valueOf( 1 );

  static final BigInteger BI_NEGATIVE_ONE = BigInteger.valueOf( -1 );

  static final BigInteger BI_TEN = BigInteger.valueOf( 10 );

  /**
   * 10^9 and 10^18 are the largest powers of ten below the int and long maximums.
   */
  static final BigInteger BI_INT_MAX_10_POWER = BigInteger.valueOf( 1000000000L );

  static final BigInteger BI_LONG_MAX_10_POWER = BigInteger.valueOf( 1000000000000000000L );

  static final BigDecimal BD_INT_MAX_10_POWER = new BigDecimal( BI_INT_MAX_10_POWER );

  static final BigDecimal BD_LONG_MAX_10_POWER = new BigDecimal( BI_LONG_MAX_10_POWER );

  static final BigInteger BI_NEGATIVE_LONG_MAX_10_POWER = BI_LONG_MAX_10_POWER.negate();

  static final BigDecimal BD_NEGATIVE_LONG_MAX_10_POWER = BD_LONG_MAX_10_POWER.negate();

  /**
   * These are the decimal forms of Long.MAX_VALUE and its negation, Long.MIN_VALUE + 1. The string
   * fit test compares against them.
   */
  static final String STR_MAX_63BIT = "9223372036854775807";

  static final String STR_MIN_63BIT = "-9223372036854775807";

  static final DecimalValue DV_ZERO = DecimalValue.ZERO;

  static final DecimalValue DV_ONE = DecimalValue.ONE;

  /**
   * Index i holds 10^i for i from 0 to 18. 10^19 would overflow a long, so callers check the index
   * against the length before using the table.
   */
  static final long[] LONG_10_POWER = new long[] {
      1L,
      10L,
      100L,
      1000L,
      10000L,
      100000L,
      1000000L,
      10000000L,
      100000000L,
      1000000000L,
      10000000000L,
      100000000000L,
      1000000000000L,
      10000000000000L,
      100000000000000L,
      1000000000000000L,
      10000000000000000L,
      100000000000000000L,
      1000000000000000000L,
  };

  /**
   * A bit length of 63 covers the range from -2^63 to 2^63-1. Excluding Long.MIN_VALUE leaves a
   * symmetric range, so negating any accepted value stays in a long.
   */
  static boolean fitsIn63Bits( BigInteger i ) { return i.bitLength() <= 63 && i.longValue() != Long.MIN_VALUE; }

  static String trimLeadingZeros( final String x ) {
    // Strips redundant leading zeroes, keeping a leading '-' and the last digit before a non-digit.
    int B = x.length()-1;
    // B is the last index, so the lookahead at b+1 stays in range. A zero is kept when the
    // character after it is not a digit, e.g. "000" gives "0" and "-00.5" gives "-0.5".
    if ( x.charAt( 0 ) == '-' ) {
      int b=1;
      while ( b < B && x.charAt( b ) == '0' && Character.isDigit( x.charAt( b+1 ) ) ) ++b;
      // When nothing was stripped, the same String is returned.
      if ( b == 1 ) return x;
      return '-' + x.substring( b );
    }
    else {
      int b=0;
      while ( b < B && x.charAt( b ) == '0' && Character.isDigit( x.charAt( b+1 ) ) ) ++b;
      if ( b == 0 ) return x;
      return x.substring( b );
    }
  }

  /**
   * Size is judged by length first and then by lexicographic order against the limit string.
   * Because of this, the input must hold only an optional '-' and digits with no leading zeros.
   * Example: "9223372036854775808" has the same length as the maximum but sorts after it, so it
   * does not fit.
   */
  static boolean fitsIn63Bits( String s ) {
    if ( s.length() == 0 ) throw new IllegalArgumentException( "empty string is not a valid integral value" );
    // The limit strings begin with a '-' and a digit respectively, so the first character chooses
    // the matching bound.
    final String maxString = s.charAt( 0 ) == STR_MIN_63BIT.charAt( 0 ) ? STR_MIN_63BIT : STR_MAX_63BIT;
    int dl = s.length() - maxString.length();
    return dl < 0 || ( dl == 0 && s.compareTo( maxString ) <= 0 );
  }

  static long gcd( long x, long y ) {
    // Assumes the caller passes non-negative arguments.
    while ( y != 0 ) {
      // Euclid's algorithm: (12,18) becomes (18,12), then (12,6), then (6,0), giving 6. A zero y
      // returns x unchanged.
      final long z = x % y;
      x = y;
      y = z;
    }
    return x;
  }

  static int signum( final long x ) { return x > 0 ? 1 : ( x == 0 ? 0 : -1 ); }

  /**
   * High 64 bits of the product of two non-negative longs.
   */

  static long multHi( final long x, final long y ) {
    if ( VERIFY ) if ( x < 0 || y < 0 ) throw new IllegalArgumentException();

    // Both inputs are below 2^63, so the high halves are below 2^31. That keeps mid1 + mid2 + loHi
    // under 2^64, and >>> reads its upper part correctly even when the signed sum is negative.
    final long xHi = x >>> 32;
    final long xLo = x & 0xffffffffL;
    final long yHi = y >>> 32;
    final long yLo = y & 0xffffffffL;

    // The product of two 32-bit halves fits in 64 unsigned bits; >>> 32 takes the carry into the
    // middle word.
    final long lo = xLo * yLo;
    final long loHi = lo >>> 32;

    final long mid1 = xHi * yLo;
    final long mid2 = xLo * yHi;
    final long mid = mid1 + mid2 + loHi;
    final long midHi = mid >>> 32;

    final long hi = xHi * yHi;
    // Example: with x = y = 2^32 only the high halves are 1, so the result is 1, which is 2^64
    // shifted right by 64.
    final long result = hi + midHi;

    if ( VERIFY ) {
      final BigInteger bx = BigInteger.valueOf( x );
      final BigInteger by = BigInteger.valueOf( y );
      final long check = bx.multiply( by ).shiftRight( 64 ).longValue();
      if ( check != result ) {
        throw new RuntimeException( "multHi(" + x + ", " + y + ") = " + result + ", check = " + check );
      }
    }

    return result;
  }

  // Ordering helper for unsigned longs
  static int compareUnsignedLong( final long x, final long y ) {
    // A negative long read as unsigned is at least 2^63, so it beats any non-negative value. Two
    // values of the same sign compare as signed. Example: -1 (that is, 2^64-1) against 5 gives 1.
    final int ret;
    if ( x == y ) ret = 0;
    else if ( x < 0 ) {
      if ( y < 0 ) ret = x < y ? -1 : 1;
      else ret = 1;
    }
    else if ( y < 0 ) ret = -1;
    else ret = x < y ? -1 : 1;

    if ( VERIFY ) {
      // The unsigned value is rebuilt as (x >>> 1) * 2 plus the low bit, so it stays non-negative
      // in BigInteger.
      final BigInteger bx = BigInteger.valueOf( x >>> 1 ).shiftLeft( 1 ).add( BigInteger.valueOf( x & 1 ) );
      final BigInteger by = BigInteger.valueOf( y >>> 1 ).shiftLeft( 1 ).add( BigInteger.valueOf( y & 1 ) );
      final int check = bx.compareTo( by );
      if ( signum( check ) != signum( ret ) ) {
        throw new RuntimeException( "compareUnsignedLong(" + x + ", " + y + ") = " + ret + ", check = " + check );
      }
    }

    return ret;
  }

  static boolean productFitsIn63Bits( long x, long y ) {
    final boolean ret;

    if ( x == 0 ) ret = true;
    else if ( y == 0 ) ret = true;
    else if ( x == Long.MIN_VALUE || y == Long.MIN_VALUE ) ret = false;
    else if ( x != 1 && y != 1 && x != -1 && y != -1 ) {
      // Long.MIN_VALUE was ruled out above, so taking magnitudes cannot overflow.
      if ( x < 0 ) x = -x;
      if ( y < 0 ) y = -y;

      // A nonzero high word means the product is at least 2^64. Otherwise the low word is the
      // exact product, which fits only if it is below 2^63. Example: 2^32 times 2^31 wraps to a
      // negative low word, so it does not fit.
      final long hi = multHi( x, y );
      if ( hi != 0 ) ret = false;
      else ret = x*y >= 0;
    }
    else {
      // One of the args is +-1.
      ret = true;
    }

    if ( VERIFY ) {
      final boolean check = fitsIn63Bits( BigInteger.valueOf( x ).multiply( BigInteger.valueOf( y ) ) );
      if ( check != ret ) {
        throw new RuntimeException( "productFitsIn63Bits(" + x + ", " + y + ") = " + ret + ", check = " + check );
      }
    }

    return ret;
  }

  // True if x + y fits in a long other than Long.MIN_VALUE.
  static boolean sumFitsIn63Bits( long x, long y ) {
    final boolean ret;

    // When the signs differ the magnitude shrinks, so no wrap is possible. Two positives that wrap
    // become negative. Two negatives may land exactly on Long.MIN_VALUE, e.g. -2^62 plus -2^62,
    // which is rejected.
    if ( x == 0 ) ret = true;
    else if ( x > 0 ) {
      if ( y <= 0 ) ret = true;
      else ret = x + y > 0;
    }
    else {
      if ( y >= 0 ) ret = true;
      else {
        final long sum = x + y;
        ret = sum < 0 && sum != Long.MIN_VALUE;
      }
    }

    if ( VERIFY ) {
      final boolean check = fitsIn63Bits( BigInteger.valueOf( x ).add( BigInteger.valueOf( y ) ) );
      if ( check != ret ) {
        throw new RuntimeException( "sumFitsIn63Bits(" + x + ", " + y + ") = " + ret + ", check = " + check );
      }
    }

    return ret;
  }

  /**
   * Default LongRational operations.
   */

  static Rational addImpl( long n1, long d1, long n2, long d2 ) {
    // Adds over the lcm of the denominators instead of their product, relying on positive
    // denominators for gcd. Example 1/6 + 1/4: the gcd is 2, so x = 1*2 and y = 1*3, giving 5 over
    // 6*2, which is 5/12.
    final long gcd = gcd(d1,d2);
    final long d2r = d2/gcd;
    final long d = d1/gcd;

    final boolean nfits1 = productFitsIn63Bits( n1, d2r );
    // The product is computed even if it wrapped; it is used only when the fit test above passed.
    final long x = n1*d2r;

    final boolean nfits2 = productFitsIn63Bits( n2, d );
    final long y = n2*d;

    final boolean nfits = nfits1 && nfits2 && sumFitsIn63Bits( x, y );
    final boolean dfits = productFitsIn63Bits( d1, d2r );

    final Rational ret;
    // valueOf reduces further when needed, e.g. 1/6 + 1/3 gives 3/6, which becomes 1/2.
    if ( nfits && dfits ) ret = valueOf( x + y, d1*d2r );
    else {
      // Products that fit in a long are reused; only the ones that overflowed are redone in
      // BigInteger.
      final BigInteger bigx = nfits1 ? BigInteger.valueOf( x ) : BigInteger.valueOf( n1 ).multiply( BigInteger.valueOf( d2r ) );
      final BigInteger bigy = nfits2 ? BigInteger.valueOf( y ) : BigInteger.valueOf( n2 ).multiply( BigInteger.valueOf( d ) );
      final BigInteger bigd = dfits ? BigInteger.valueOf( d1*d2r ) : BigInteger.valueOf( d1 ).multiply( BigInteger.valueOf( d2r ) );
      ret = valueOf( bigx.add( bigy ), bigd );
    }

    if ( VERIFY ) {
      final BigInteger bx = BigInteger.valueOf( n1 ).multiply( BigInteger.valueOf( d2 ) );
      final BigInteger by = BigInteger.valueOf( n2 ).multiply( BigInteger.valueOf( d1 ) );
      final BigInteger bd = BigInteger.valueOf( d1 ).multiply( BigInteger.valueOf( d2 ) );
      final Rational check = valueOf( bx.add( by ), bd );
      if ( ! check.equals( ret ) ) {
        throw new RuntimeException( "addImpl(" + n1 + ", " + d1 + ", " + n2 + ", " + d2 + ") = " + ret + ", check = " + check );
      }
    }

    return ret;
  }

  static Rational multiplyImpl( long n1, long d1, long n2, long d2 ) {
    // Long.MIN_VALUE cannot be negated, so such inputs use the BigInteger overload.
    if ( n1 == Long.MIN_VALUE || d1 == Long.MIN_VALUE ||
         n2 == Long.MIN_VALUE || d2 == Long.MIN_VALUE ) {
      return multiplyImpl( BigInteger.valueOf( n1 ), BigInteger.valueOf( d1 ),
                           BigInteger.valueOf( n2 ), BigInteger.valueOf( d2 ) );
    }

    // Signs are taken off the numerators so gcd and the fit tests see non-negative values; the
    // denominators are taken as positive.
    int sign = 1;
    if ( n1 < 0 ) {
      n1 = -n1;
      sign = -sign;
    }
    if ( n2 < 0 ) {
      n2 = -n2;
      sign = -sign;
    }

    // Cancels each numerator against the other denominator before multiplying. Example 4/9 * 3/8:
    // gcd(4,8) = 4 and gcd(3,9) = 3, giving 1/3 * 1/2, which is 1/6.
    final long g1 = gcd( n1, d2 );
    final long g2 = gcd( n2, d1 );

    final long rn1 = n1/g1;
    final long rn2 = n2/g2;

    final long rd1 = d1/g2;
    final long rd2 = d2/g1;

    final boolean nfits = productFitsIn63Bits( rn1, rn2 );
    final boolean dfits = productFitsIn63Bits( rd1, rd2 );

    final Rational ret;
    if ( nfits && dfits ) {
      // No valueOf is needed here: when both inputs are in lowest terms, cross-cancellation leaves
      // the product in lowest terms too.
      ret = new LongRational( sign*(rn1*rn2), rd1*rd2 );
    }
    else {
      // Because rn1 is at most n1, which is below 2^63, sign * rn1 cannot overflow.
      final BigInteger bigNum = nfits ?
                                BigInteger.valueOf( sign * (rn1*rn2) ) :
                                BigInteger.valueOf( sign * rn1 ).multiply( BigInteger.valueOf( rn2 ) );

      final BigInteger bigDenom = dfits ? BigInteger.valueOf( rd1*rd2 ) : BigInteger.valueOf( rd1 ).multiply( BigInteger.valueOf( rd2 ) );
      ret = new BigIntegerRational( bigNum, bigDenom );
    }

    if ( VERIFY ) {
      final BigInteger bx = BigInteger.valueOf( sign * n1 ).multiply( BigInteger.valueOf( n2 ) );
      final BigInteger by = BigInteger.valueOf( d1 ).multiply( BigInteger.valueOf( d2 ) );
      final Rational check = valueOf( bx, by );
      if ( ! check.equals( ret ) ) {
        throw new RuntimeException( "multiplyImpl(" + n1 + ", " + d1 + ", " + n2 + ", " + d2 + ") = " + ret + ", check = " + check );
      }
    }

    return ret;
  }

  static int compareImpl( long n1, long d1, long n2, long d2 ) {
    if ( n1 == Long.MIN_VALUE || d1 == Long.MIN_VALUE ||
         n2 == Long.MIN_VALUE || d2 == Long.MIN_VALUE ) {
      return compareImpl( BigInteger.valueOf( n1 ), BigInteger.valueOf( d1 ),
                          BigInteger.valueOf( n2 ), BigInteger.valueOf( d2 ) );
    }

    int sign = 1;
    // Signs that differ decide the result at once, e.g. -1/2 against 0 gives -1 - 0 = -1.
    final int signDelta = signum( n1 ) - signum( n2 );

    final int ret;
    if ( signDelta != 0 ) ret = signDelta;
    else if ( d1 == d2 ) ret = n1 == n2 ? 0 : n1 < n2 ? -1 : 1;
    else {
      // Signs are equal here. Both numerators are negated so multHi gets non-negative arguments,
      // and sign reverses the final answer.
      if ( n1 < 0 ) {
        n1 = -n1;
        n2 = -n2;
        sign = -1;
      }

      // Compares the 128-bit cross products n1*d2 and n2*d1: first by their high words, then by
      // their low words read as unsigned. Example 1/3 against 2/5 compares 5 with 6, giving -1.
      final long hi1 = multHi( n1, d2 );
      final long hi2 = multHi( n2, d1 );
      if ( hi1 != hi2 ) ret = hi1 < hi2 ? -sign : sign;
      else {
        final long x = n1*d2;
        final long y = n2*d1;
        if ( VERIFY ) if ( x == y ) throw new RuntimeException( "logic error" );
        // The low 64 bits of a 128-bit product can have the top bit set, so a signed comparison
        // would misorder them.
        ret = sign * compareUnsignedLong( x, y );
      }
    }

    if ( VERIFY ) {
      final BigInteger bx = BigInteger.valueOf( sign * n1 ).multiply( BigInteger.valueOf( d2 ) );
      final BigInteger by = BigInteger.valueOf( sign * n2 ).multiply( BigInteger.valueOf( d1 ) );
      final int check = bx.compareTo( by );
      if ( signum( check ) != signum( ret ) ) {
        throw new RuntimeException( "compareImpl(" + sign*n1 + ", " + d1 + ", " + sign*n2 + ", " + d2 + ") = " + ret + ", check = " + check );
      }
    }

    return ret;
  }

  /**
   * Default BigInteger Rational operations.
   */

  static Rational addImpl(
      BigInteger n1, BigInteger d1,
      BigInteger n2, BigInteger d2 ) {
    // Equal denominators skip cross-multiplication; valueOf reduces and normalises either result.
    if ( d1.equals( d2 ) ) return valueOf( n1.add( n2 ), d1 );
    else return valueOf( n1.multiply( d2 ).add( n2.multiply( d1 ) ), d1.multiply( d2 ) );
  }

  static Rational subtractImpl(
      BigInteger n1, BigInteger d1,
      BigInteger n2, BigInteger d2 ) {
    if ( d1.equals( d2 ) ) return valueOf( n1.subtract( n2 ), d1 );
    else return valueOf( n1.multiply( d2 ).subtract( n2.multiply( d1 ) ), d1.multiply( d2 ) );
  }

  static Rational multiplyImpl(
      BigInteger n1, BigInteger d1,
      BigInteger n2, BigInteger d2
  ) {
    return valueOf( n1.multiply( n2 ), d1.multiply( d2 ) );
  }

  static int compareImpl(
      BigInteger n1, BigInteger d1,
      BigInteger n2, BigInteger d2 ) {
    // Positive denominators make cross-multiplication preserve the order.
    if ( d1.equals( d2 ) ) return n1.compareTo( n2 );
    return n1.multiply( d2 ).compareTo( n2.multiply( d1 ) );
  }

  static {
    // The constants are built directly rather than through valueOf, because valueOf returns ZERO
    // and ONE, which are still null during this initialisation.
    ZERO = new LongRational( 0, 1 );
    ONE = new LongRational( 1, 1 );
  }

  public String defaultElementName() { return "rational"; }

  public void encodeToElement( DOMEncoder encoder, Element element ) {
    // The decoder feeds this text back through parseRational, so a round trip needs toString
    // output that parseRational accepts.
    element.appendChild( encoder.createTextNode( toString() ) );
  }

  public static Object decodeFromElement( DOMDecoder decoder, Element element ) {
    return Rational.parseRational( decoder.getChildTextValue( element ) );
  }

  public static class P extends AbstractPacker {
    @Override
    public Object readPacked( PackedDataSource source )
        throws IOException, ClassNotFoundException {
      // One tag byte selects the form: null, the ZERO or ONE constant, two longs, or two packed
      // BigIntegers. Any other tag throws StreamCorruptedException.
      byte b = source.readByte();
      if ( b == 'n' ) return null;
      else if ( b == '0' ) return Rational.ZERO;
      else if ( b == '1' ) return Rational.ONE;
      else if ( b == 'L' ) {
        long n = source.readLong();
        long d = source.readLong();
        // The parts are used exactly as read, with no reduction or sign normalisation.
        return new LongRational( n, d );
      }
      else if ( b == 'B' ) {
        BigInteger n = (BigInteger) BigIntegerPacker.INSTANCE.readPacked( source );
        BigInteger d = (BigInteger) BigIntegerPacker.INSTANCE.readPacked( source );
        return new BigIntegerRational( n, d );
      }
      else throw new StreamCorruptedException();
    }

    @Override
    public void writePacked( PackedDataSink sink, Object i )
        throws IOException {
      if ( i == null ) {
        sink.writeByte( (byte) 'n' );
        return;
      }

      // This is an identity test: only the shared constants get one-byte tags. An equal value held
      // in another instance is written in full.
      if ( i == Rational.ONE ) {
        sink.writeByte( (byte) '1' );
        return;
      }

      if ( i == Rational.ZERO ) {
        sink.writeByte( (byte) '0' );
        return;
      }

      Class ii = i.getClass();
      // The class must match exactly, so any other Rational subclass causes a ClassCastException.
      if ( ii == LongRational.class ) {
        LongRational r = (LongRational) i;
        // 17 bytes are requested: one tag byte plus two 8-byte longs.
        ByteBuffer buffer = sink.ensure( 17 );
        buffer.put( (byte) 'L' );
        buffer.putLong( r._numerator );
        buffer.putLong( r._denominator );
      }
      else if ( ii == BigIntegerRational.class ) {
        BigIntegerRational r = (BigIntegerRational) i;
        sink.writeByte( (byte) 'B' );
        BigIntegerPacker.INSTANCE.writePacked( sink, r._numerator );
        BigIntegerPacker.INSTANCE.writePacked( sink, r._denominator );
      }
      else throw new ClassCastException( "Rational.PACKER expected LongRational or BigDecimalRational, got " + ii );
    }
  }

  /**
   * A single shared packer instance, returned by getPacker for every value.
   */
  public static final P PACKER = new P();

  @Override
  public Packer getPacker() { return PACKER; }
}
