/*
 * Stores a signed fixed-point decimal as a long whole part plus an int count of billionths
 * (10^-9), both carrying the same sign, with optional Units attached. Text, BigDecimal and double
 * inputs all go through parseDecimalValue, which fills the two fields and rounds any digits past
 * the ninth decimal place. Arithmetic is done by the static helpers doAdd, doMultiply and
 * doDivide, which work on raw field pairs and write into a freshly made result instance. Whenever
 * digits below 10^-9 must be dropped, those helpers share roundFraction. Units are checked with
 * checkUnits or combined through Units.forMultiply and Units.forDivide. Externalizable output
 * packs the fraction with its trailing zeros stripped, and the DECIMAL_NUMBER_VERIFY flag
 * cross-checks most results against BigDecimal.
 */
package com.sydatro.math;

import com.sydatro.nio.Packable;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.LocaleUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParsePosition;

import org.w3c.dom.Element;

/** A Class representing a fixed-precision decimal number. The range
 *  of representable numbers is limited to:<br>
 *  
 *  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;999999999999999999.999999999<br>
 *
 *  and<br>
 *
 *  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-999999999999999999.999999999.<br>
 *
 *  Numbers with more decimal places than this will be truncated/rounded
 *  depending on the method used.
 *
 * @see BigDecimal
 * @see Rational
 */

public class DecimalValue
 extends Number 
         implements Immutable, Comparable, WireCompatible, Externalizable,
                    Packable, DOMCustomRecreatable
{
    //
    // Serialization support
    public static final long serialVersionUID = SerialVersionHelper.getUID(DecimalValue.class) ^ Units.publicSerialVersionUID ^ 0xee75d9839596da10L;

    // If this is enabled, results are cross-checked against BigDecimal's
    // direct arithmetic. EXTREMELY HEAVY WEIGHT.
    static boolean DECIMAL_NUMBER_VERIFY = false;

    /** Number of decimal digits available for the whole part. */
    public static final int            LONG_MAX_VALUE_LOG_10 = 18;
    /**
     * Exclusive bound on the magnitude of whole: checkFields, doAdd and the parser all reject a
     * whole part of 10^18 or more, which leaves 18 decimal digits for it.
     */
    public static final long           LONG_MAX_10_POWER = 1000000000000000000L;

    /**
     * Largest whole part that can be stored, eighteen nines.
     */
    public static final long           MAX_REPRESENTABLE_LONG_VALUE = LONG_MAX_10_POWER - 1;
    public static final double         MAX_REPRESENTABLE_DOUBLE_VALUE = 9.999999999999999E17;

    /**
     * Number of decimal places held in fraction; the parser reads at most this many digits into
     * fraction before collecting rounding digits.
     */
    public static final int            INT_MAX_VALUE_LOG_10 = 9;
    /**
     * Scale of fraction: one whole unit equals 10^9 billionths, so 2.5 is stored as whole 2 and
     * fraction 500000000, and -2.5 as whole -2 and fraction -500000000.
     */
    public static final int            INT_MAX_10_POWER = 1000000000;
    /**
     * Exactly one half of a unit on the 10^9 scale; roundFraction and round() compare dropped
     * digits against it to tell below-half, tie and above-half apart.
     */
    private static final int           HALF_EPSILON = 500000000;

    /**
     * Thrown when rounding mode UNNECESSARY meets digits that would have to be dropped. The
     * arithmetic helpers fill their result with the un-rounded, truncated digits before throwing,
     * so callers can still recover a value.
     */
    public static class PrecisionLostException extends ArithmeticException
                                               implements WireCompatible {
     private static final long serialVersionUID = SerialVersionHelper.getUID(PrecisionLostException.class);
     /**
      * The result instance that was being built when rounding failed; its fraction keeps the
      * digits cut off at 10^-9, with the sign already applied.
      */
     private DecimalValue truncatedValue;

     public PrecisionLostException(String detail, DecimalValue t) {
         super(detail);
         truncatedValue = t;
     }

     public DecimalValue getTruncatedValue() {
         return truncatedValue;
     }
    }


    //
    // Internal fields
    private static int         ROUNDING_FAILED = -1;
    /**
     * 10^9 as a BigInteger, used to scale a whole part into billionths in the BigDecimal and
     * BigInteger code paths.
     */
    private static final BigInteger INT_MAX_10_POWER_BI = BigInteger.valueOf(INT_MAX_10_POWER);
    /**
     * The value 1 as unscaled 10^9 at scale 9, so that it has the same scale 9 that
     * getBigDecimalValue gives every other value.
     */
    private static final BigDecimal ONE_BD = new BigDecimal(INT_MAX_10_POWER_BI, 9);

    public static final double INT_MAX_10_POWER_INV =
     1d / ((double)INT_MAX_10_POWER);

    // Public constants
    public static final DecimalValue
        ZERO = new DecimalValue(0, 0, null),
        ONE = new DecimalValue(1, 0, null),
        ONE_IDENTITY_UNITS = new DecimalValue(1, 0, Units.IDENTITY),
        EPSILON = new DecimalValue(0, 1, null),
        MIN_VALUE = new DecimalValue(-MAX_REPRESENTABLE_LONG_VALUE,
                                     -INT_MAX_10_POWER + 1, null),
        MAX_VALUE = new DecimalValue(MAX_REPRESENTABLE_LONG_VALUE,
                                     INT_MAX_10_POWER - 1, null);

    // Verifies that whole and fraction are in range and do not have opposite signs
    private void checkFields() {
        // Enforces the representation rules: |whole| < 10^18, |fraction| < 10^9, and the two
        // fields never of opposite sign. For example, -2.5 must be (-2, -500000000); the pair (-2,
        // 500000000) is rejected.
        if ((whole >= LONG_MAX_10_POWER) ||
            (whole <= -LONG_MAX_10_POWER) ||
            (fraction >= INT_MAX_10_POWER) ||
            (fraction <= -INT_MAX_10_POWER) ||
            ((whole > 0) && (fraction < 0)) ||
            ((whole < 0) && (fraction > 0)))
            throw new RuntimeException("Bad DecimalValue detected: " +
                                                           toDebugString());
    }

    /** <code>whole</code> is the whole number part of this decimal number ,
     *  when combined with the <code>fraction</code> forms the decimal value
     * @see #fraction
     * <br>
     */
    long whole = 0l;
    /** <code>fraction</code> is the fractional part of this decimal number ,
     * when combined with the <code>whole</code> forms the decimal value
     * @see #whole
     * <br>
     */
    int fraction = 0;

    /**
     * Null means the value has no units; checkUnits treats null as compatible with any
     * counterpart.
     */
    Units units = null;

    /**
     * Rounding mode used when none is specified.
     */
    public static RoundingMode getDefaultRoundingMode() {
        // DOWN truncates toward zero; every method in this class that accepts a null RoundingMode
        // substitutes this mode.
        return RoundingMode.DOWN;
    }

    // Constructors
    public DecimalValue() { }

    /*package*/ DecimalValue(Units units) { this.units = units; }

    /**
     * Parses in strict mode, so any character that is not part of the number is an error. The
     * units are assigned only after parsing succeeds.
     */
    public DecimalValue(final CharSequence val, RoundingMode rounding, Units units)
        throws NumberFormatException, PrecisionLostException {
        parseDecimalValue(val, rounding, true);
        this.units = units;
    }

    public DecimalValue(final CharSequence val, Units units)
        throws NumberFormatException, PrecisionLostException {
        this(val, null, units);
    }


    public DecimalValue(final CharSequence val)
        throws NumberFormatException, PrecisionLostException {
        this(val, null, null);
    }

    public DecimalValue(final String val)
        throws NumberFormatException, PrecisionLostException {
        this(val, null, null);
    }

    public DecimalValue(final BigDecimal val, RoundingMode rounding, Units units)
        throws NumberFormatException, PrecisionLostException {
        // toPlainString never uses exponent notation, so the parser sees plain digits. More than
        // nine fraction digits are rounded with the given mode, and more than eighteen significant
        // whole digits raise ArithmeticException.
        this(val.toPlainString(), rounding, units);
    }

    public DecimalValue(final BigDecimal val, Units units)
        throws NumberFormatException, PrecisionLostException {
        this(val.toPlainString(), null, units);
    }

    public DecimalValue(final BigDecimal val)
        throws NumberFormatException, PrecisionLostException {
        this(val.toPlainString(), null, null);
    }

    /** Parses val into this number's whole and fraction; returns the index where parsing stopped. */
    final int parseDecimalValue(final CharSequence val, RoundingMode rounding, final boolean strictParsing)
        throws NumberFormatException, PrecisionLostException {
        // Null and empty input are rejected before any field is touched.
        if (val == null)
            throw new NumberFormatException("null");

        // A null mode falls back to DOWN, so digits past the ninth decimal place are truncated by
        // default.
        if (rounding == null)
            rounding = getDefaultRoundingMode();

        final int length = val.length();
        if (length==0)
            throw new NumberFormatException("empty string");

        // Allow locale-specific decimal separator
        char localeDec = LocaleUtil.getDecimalSeparator();
        // The fields are reset here because this method also runs on instances that already hold a
        // value: doDivide's BigDecimal branch and the large negative exponent case below both
        // reparse into the same object.
        boolean isneg = false;
        whole = 0l;
        fraction = 0;
        // rnd collects the fraction digits after the ninth, up to nine more. It is later scaled to
        // 10^9 so it can serve as the roundy argument of roundFraction.
        int rnd = 0;                // fraction digits beyond the ninth, used for rounding
        boolean expneg = false;
        int exponentValue = 0;
        int expIndex = -1;          // position of the exponent marker
        int decimalIndex = -1;      // position of the decimal separator
        boolean foundavalidfirst = false;
        // numdigits counts whole digits after any leading zeros, decdigits counts fraction digits,
        // and rcount counts the digits stored in rnd.
        int numdigits = 0, decdigits = 0, rcount = 0;
        boolean foundExponentDigit = false;     // an exponent digit was found
        int expcount = 0;
        int endIndex = length;

        // Reads the text in a single pass: an optional sign, whole digits, one decimal separator,
        // fraction digits, then an 'e' or 'E' marker followed by an optional sign and exponent
        // digits.
        for (int y=0;y<length;y++) {
            char c = val.charAt(y);
            // A sign is accepted only at position 0. Any other non-digit there falls through, so
            // ".5" is read as a separator followed by the fraction digit 5.
            if(y==0&&(c<'0'||c>'9')) {
                if(c=='-'||c==LocaleUtil.getMinusSign()) {
                    isneg = true;
                    continue;
                }
                else if(c=='+'||c==LocaleUtil.getPlusSign()) 
                    continue;
            }

            // Once the exponent marker has been seen, every later character is read as part of the
            // exponent.
            if(expIndex>=0) {
                // The exponent sign is accepted only directly after the marker, as in "1.5e-3" or
                // "2E+4".
                if(y==expIndex+1) {
                    if(c=='-'||c==LocaleUtil.getMinusSign()) {
                        expneg = true;
                        continue;
                    }
                    else if(c=='+'||c==LocaleUtil.getPlusSign()) 
                        continue;
                }
                // Leading zeros of the exponent mark that a digit was seen but do not count toward
                // the four-digit limit, so "1e0002" is read as exponent 2.
                if(expcount==0&&c=='0') {
                    foundExponentDigit = true;
                } else {
                    // In non-strict mode the scan stops at the first non-digit once both a
                    // mantissa digit and an exponent digit have been read, and endIndex records
                    // that position.
                    if(c<'0'||c>'9') {
                        if (!strictParsing && foundavalidfirst && foundExponentDigit) {
                            endIndex = y;
                            break; // ignore trailing garbage characters after valid exponent digits
                        }
                        throw new NumberFormatException("invalid exponent digit '"+c+"' in '"+val+"'");                
                    }

                    // check for overflow in the exponent value
                    if (++expcount>=5) {
                        // Only exponents with at most four significant digits get past this check;
                        // a fifth significant digit raises ArithmeticException.
                        throw new ArithmeticException("exponent overflow in '"+val+"'");
                    }
                    foundExponentDigit = true;
                    // optimization instead of: exponentValue = exponentValue * 10 + (int) (c-'0');
                    exponentValue = (c-'0') + (exponentValue<<3) + (exponentValue<<1);
                }
            } else if(c!='e'&&c!='E') {
                // No separator has been seen yet, so digits here belong to the whole part.
                if(decimalIndex<0) {
                    // Zeros before the first non-zero whole digit count as a valid digit but not
                    // toward the 18-digit limit, so "000123" is accepted.
                    if(numdigits==0&&c=='0') {
                        foundavalidfirst = true;
                    } else if(c!='.'&&c!=localeDec) {
                        // Strict mode rejects the character; non-strict mode ends the number
                        // there, provided at least one digit has already been read.
                        if(c<'0'||c>'9') {
                            if (!strictParsing && foundavalidfirst) {
                                endIndex = y;
                                break; // ignore trailing garbage characters after valid decimal digit
                            }
                            throw new NumberFormatException("invalid decimal digit '"+c+"' in '"+val+"'");
                        }

                        // check for overflow in the decimal value
                        if (++numdigits>LONG_MAX_VALUE_LOG_10)  {
                            // A nineteenth significant whole digit would make whole 10^18 or more,
                            // so it is refused before whole is updated.
                            throw new ArithmeticException("overflow for '"+val+"'");
                        }
                        foundavalidfirst = true;
                        // optimization:  whole = whole * 10 + (long) (c-'0');
                        whole = (c - '0') + (whole<<3) + (whole<<1);
                    } else {
                        // Both '.' and the locale's separator are accepted. A second separator
                        // arrives in the fraction branch as a non-digit and is handled like any
                        // other invalid character.
                        decimalIndex = y;
                    }
                } else {
                    // A separator has been seen, so every further character must be a fraction
                    // digit.
                    if(c<'0'||c>'9') {
                        if (!strictParsing && foundavalidfirst) {
                            endIndex = y;
                            break; // ignore trailing garbage characters after valid decimal digit
                        }
                        throw new NumberFormatException("invalid decimal digit '"+c+"' in '"+val+"'");
                    }
                    foundavalidfirst = true;
                    // The first nine fraction digits go into fraction and the next nine into rnd.
                    // Digits after the eighteenth fraction digit are read and validated but stored
                    // in neither.
                    if(++decdigits<=INT_MAX_VALUE_LOG_10) {
                        // fraction = fraction *10 + (int) (c - '0');
                        fraction = (c - '0') + (fraction<<3) + (fraction<<1);
                    } else if(++rcount<=INT_MAX_VALUE_LOG_10) {
                        // rnd = rnd * 10 + (int) (c-'0');
                        rnd = (c - '0') + (rnd<<3) + (rnd<<1);
                    }
                }
            } else {
                // Records where the exponent marker is. If no mantissa digit precedes it, as in
                // "e5", the foundavalidfirst check below rejects the input.
                expIndex = y;
            }
        }
        // A marker with no digits after it, such as "1e" or "1e-", is rejected.
        if(expIndex>=0&&!foundExponentDigit) {
            throw new NumberFormatException("no exponent digits found in '"+val+"'");
        }
        // Input with no mantissa digits at all, such as "-" or ".", is rejected.
        if(!foundavalidfirst) {
            throw new NumberFormatException("no decimal digits found in '"+val+"'");
        }

        // Pads fraction to exactly nine digits: "1.25" reads fraction 25 with decdigits 2 and
        // becomes 250000000.
        if(fraction!=0) {
            while(decdigits<INT_MAX_VALUE_LOG_10) {
                ++decdigits;
                fraction = (fraction<<3) + (fraction<<1);
            }
        }
        // Pads rnd to nine digits in the same way: "0.1234567891" gives rnd 1 with rcount 1, which
        // becomes 100000000, a tenth of the last kept unit.
        if(rnd!=0) {
            while(rcount<INT_MAX_VALUE_LOG_10) {
                ++rcount;
                rnd = (rnd<<3) + (rnd<<1);
            }
        }

        // The exponent is applied to the magnitude, since the sign is attached only afterwards.
        // The helpers write their result back into this instance.
        if(exponentValue!=0) {
            if(expneg) {
                // For exponents up to 18, the value is divided by 10^exp through doDivide, which
                // uses its integer path only for divisors below 10^9.
                if (exponentValue <= LONG_MAX_VALUE_LOG_10) {
                    long factor = _pow10long(exponentValue);
                    doDivide(whole, fraction, factor, 0, this, rounding);
                } else {
                    // Larger negative exponents go through BigDecimal and then reparse the plain
                    // string. That string has no exponent, so the recursion stops after one level.
                    BigDecimal scaled = getBigDecimalValue(whole, fraction).divide(BigDecimal.TEN.pow(exponentValue), rounding);
                    parseDecimalValue(scaled.toPlainString(), rounding, true);
                }
            } else {
                // A positive exponent multiplies; doMultiply raises ArithmeticException if the
                // whole part would reach 10^18.
                long factor = _pow10long(exponentValue);
                doMultiply(whole, fraction, factor, 0, this, rounding);
                if(rnd!=0) {
                    // The rounding digits stand for rnd×10^-18, so they must be scaled too. (0,
                    // rnd)×factor gives whole W and fraction F; W splits into W/10^9 whole and
                    // W%10^9 billionths, and F becomes the new rounding digits. For example,
                    // "1.0000000005e1" gives rounder (5, 0), which adds 0.000000005 to 10.
                    DecimalValue rounder = doMultiply(0l, rnd, factor, 0, new DecimalValue(), rounding);
                    doAdd(whole, fraction, rounder.whole / DecimalValue.INT_MAX_10_POWER,
                          (int)(rounder.whole % DecimalValue.INT_MAX_10_POWER), this);
                    rnd = rounder.fraction;
                }
            }
        }

        boolean didround = false;
        if(rnd!=0) {
            // roundFraction works on magnitudes, so the sign is passed only for CEILING and FLOOR.
            int roundcheck = roundFraction(rounding, isneg?-1:1, fraction, rnd);
            // UNNECESSARY with non-zero dropped digits: the exception is thrown later, after the
            // sign is applied, so the truncated value it carries has the right sign.
            if (roundcheck == ROUNDING_FAILED) {
                didround = true;
            } else if (roundcheck == INT_MAX_10_POWER) { // rounding carried into the whole part
                ++whole;
                fraction = 0;
                if (whole>=LONG_MAX_10_POWER)
                        throw new ArithmeticException("overflow for '"+val+"'");
            } else
                fraction = roundcheck;
        }

        // The sign goes onto both fields, which keeps the rule that they never have opposite
        // signs.
        if (isneg) {
            whole = -whole;
            fraction = -fraction;
        }

        if (didround) {
            throw new PrecisionLostException("precision lost while parsing: "+val, this);
        }

        // In verify mode the parsed result is compared with BigDecimal's reading of the consumed
        // prefix, rounded to nine places with the same mode.
        if (DECIMAL_NUMBER_VERIFY) {

            checkFields();

            // alternate method to verify results
            BigDecimal ours = bigDecimalValue();

            String scannedStr = val.subSequence(0, endIndex).toString();
            BigDecimal direct = new BigDecimal(scannedStr);
            direct = direct.setScale(9, rounding);
            if (ours.compareTo(direct) != 0)
                throw new RuntimeException("ours("+ours+") != direct("+direct+") for val="+val+" and rounding mode "+rounding);
        }

        // Equal to the input length when the whole text was consumed; in non-strict mode it can be
        // the index of the first ignored character.
        return endIndex; // return char we stopped on
    }

    /**
     * Converts through String.valueOf, which gives the shortest decimal text for the double. So
     * 0.1 becomes exactly 100000000 billionths instead of the longer exact binary value. Exponent
     * forms such as "1.0E-5" go through the parser's exponent handling.
     */
    public DecimalValue(double d, RoundingMode rounding, Units units)
        throws NumberFormatException, PrecisionLostException {
        if (rounding == null)
                rounding = getDefaultRoundingMode();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new NumberFormatException("Cannot make a DecimalValue from NaN or infinity");
        }
        // Use double->String method to avoid roundoff
        String val = String.valueOf(d);
        parseDecimalValue(val, rounding, true);
        this.units = units;

        if (DECIMAL_NUMBER_VERIFY) {  // Validate results against alternate method, more weight
            BigDecimal ours = bigDecimalValue();
            BigDecimal direct = new BigDecimal(String.valueOf(d));
            direct = direct.setScale(9, rounding);
            if (ours.compareTo(direct) != 0) {
                throw new RuntimeException("ours("+ours+") != direct("+direct+") for double " + d);
            }
        }
    }

    public DecimalValue(double d, Units units)
        throws NumberFormatException, PrecisionLostException {
        this(d, null, units);
    }

    public DecimalValue(double d)
        throws NumberFormatException, PrecisionLostException {
        this(d, null, null);
    }

    /** Creates a new instance of DecimalValue */
    public DecimalValue(long l, Units units) {
        // The range check has to come after this(...), because a constructor call must be the
        // first statement. The delegate constructor checks ranges only in verify mode.
        this(l, 0, units);
        if (l>=LONG_MAX_10_POWER || l<=-LONG_MAX_10_POWER)
                throw new ArithmeticException("whole number "+l+" is out of representable range");
    }

    public DecimalValue(long l) {
        this(l, null);
    }

    /**
     * Stores the fields as given and validates only in verify mode. Callers must supply |whole| <
     * 10^18, |fraction| < 10^9 and matching signs.
     */
    protected DecimalValue(long l, int f, Units units) {
        if (DECIMAL_NUMBER_VERIFY) {

            // Bounds checking for DecimalValues, heavyweight
            if (l>=LONG_MAX_10_POWER || l<=-LONG_MAX_10_POWER) {
                throw new ArithmeticException("whole number "+l+" is out of representable range");
            }
            if (f>=INT_MAX_10_POWER || f<=-INT_MAX_10_POWER) {
                throw new IllegalArgumentException("fraction " + f + " is out of range");
            }
            if (l>0 && f<0 || l<0 && f>0) {
                throw new IllegalArgumentException("whole number "+l+" and fraction "+f+" may not have opposite sign");
            }
        }
        whole = l;
        fraction = f;
        this.units = units;
    }

    /**
     * "0" and "1" return the shared ZERO and ONE constants. Any other text is parsed strictly with
     * the default DOWN mode, so extra fraction digits are truncated.
     */
    public static DecimalValue parseDecimalValue(final String val) {
        if ("0".equals(val)) {
            return ZERO; // short cut for string
        } else if ("1".equals(val)) {
            return ONE;
        } else {
            return new DecimalValue(val, (RoundingMode)null, null);
        }
    }

    /**
     * Null text gives null. The one-character shortcut applies only without units, because ZERO
     * and ONE carry no units.
     */
    public static DecimalValue fromString(final String val, Units u) {
        if (val == null) {
            return null;
        } else if ((u == null) && (val.length() == 1)) {
            // Shortcut for ZERO and ONE when no units involved
            if (val.charAt(0)=='0') {
                return ZERO;
            } else if (val.charAt(0)=='1') {
                return ONE;
            }
        }
        // Use default rounding
        return new DecimalValue(val, (RoundingMode)null, u);
    }

    /**
     * Builds scaledNumber/denominator, where denominator must divide 10^9 exactly. For example,
     * (12345, 100) gives inverseDenominator 10^7, w = 123 and f = (12345×10^7) % 10^9 = 450000000,
     * which is 123.45.
     */
    public static DecimalValue fromScaledLong(long scaledNumber, int denominator, Units units) {

        
        // Handle negative cases
        if (denominator < 0) {
            // A negative denominator is moved onto the numerator, so the denominator is positive
            // from here on.
            scaledNumber *= -1l;
            denominator *= -1;
        }
        // A negative numerator is handled by converting its magnitude and negating both fields,
        // which keeps them of equal sign.
        if (scaledNumber<0l) {
            DecimalValue d = fromScaledLong(-scaledNumber, denominator, units);
            d.whole *= -1l;
            d.fraction *= -1;
            return d;
        }
        // now scaledNumber and denominator are positive only

        // Calculate
        int inverseDenominator = INT_MAX_10_POWER / denominator;
        // Rejects denominators that do not divide 10^9. For example, 3 gives 333333333, and
        // 333333333×3 is not 10^9; any denominator above 10^9 gives 0 and fails the same test.
        if ((inverseDenominator * denominator) != INT_MAX_10_POWER) {
            throw new IllegalArgumentException(denominator+" is not an integral divisor of INT_MAX_10_POWER");
        }
        long w = scaledNumber / denominator;
        // Reducing mod 10^9 first keeps the product below 10^18. Multiples of 10^9 in scaledNumber
        // only add multiples of 10^9 after scaling, so the final %10^9 result is unchanged.
        int f = (int) (((scaledNumber%INT_MAX_10_POWER)*inverseDenominator) % INT_MAX_10_POWER);

        // Only the upper bound is tested, since scaledNumber is non-negative at this point.
        if (w>=LONG_MAX_10_POWER) {
            throw new ArithmeticException("DecimalValue overflow in fromScaledLong");
        }

        DecimalValue rv = new DecimalValue(w, f, units);
        if (DECIMAL_NUMBER_VERIFY) {
            rv.checkFields();

            // slower cross-check
            DecimalValue direct = new DecimalValue(scaledNumber, units);
            // The cross-check divides with UNNECESSARY, so an inexact result from the fast formula
            // would surface here as well.
            direct = direct.divide(denominator, RoundingMode.UNNECESSARY, Units.IDENTITY);
            if (!rv.equals(direct)) {
                throw new RuntimeException("ours " + rv.toDebugString() + " != direct " + direct.toDebugString());
            }
        }
        return rv;
    }

    // Helper methods
    /** 'me has its sign adjusted to match the sign of 'that' */
    public final DecimalValue withSign(int sign) {
        // Zero counts as non-negative, so withSign(-1) on zero calls negate, which returns the
        // zero instance itself.
        return ((sign >= 0) == (signum() >= 0)) ? this : negate();
    }

    public final Units getUnits() { return units; }

    /**
     * Replaces the units without any compatibility check. The same instance is returned when the
     * units are identical or equal.
     */
    public final DecimalValue overrideUnits(Units u) {
        if (units == u || (units != null && u != null && units.equals(u))) {
            return this;
        } else {
            return new DecimalValue(whole, fraction, u);
        }
    }

    /**
     * Unlike overrideUnits, this throws when both sides have different units, and it adopts u only
     * when this value has none.
     */
    public final DecimalValue joinUnits(Units u) {
        checkUnits("join", u);
        if (units == null && u != null) {
            return new DecimalValue(whole, fraction, u);
        } else {
            return this;
        }
    }

    /**
     * Null units on either side are compatible with anything; only two non-null, unequal units
     * make a mismatch.
     */
    void checkUnits(String oper, Units counterpartUnits) {
        if (units != null && counterpartUnits != null &&
            units != counterpartUnits && !units.equals(counterpartUnits)) {
            throw new Units.UnitsMismatchException("cannot "+oper+" "+units+" and "+counterpartUnits);
        }
    }

    /** implementation of Number class's main method */
    public final double doubleValue() {
        // Whole numbers convert directly. Otherwise the default-format text is handed to
        // Double.parseDouble rather than adding whole and fraction/10^9 as doubles.
        double rv = fraction==0l
                    ?(double) whole
                    : Double.parseDouble(toString());

        if (DECIMAL_NUMBER_VERIFY) {
            // alternate method to verify results
            BigDecimal direct = bigDecimalValue();
            if (Double.compare(rv, direct.doubleValue()) != 0) {
                throw new RuntimeException("ours " + rv + " != via BigDecimal " +direct.doubleValue());
            }
        }

        return rv;
    }

    /** implementation of Number class's main method */
    public final float floatValue() {
        return (float) doubleValue();
    }

    /** Round down to the nearest whole number */
    public final long floor() {
        // For a negative fraction, whole is the value truncated toward zero, so one is subtracted:
        // (-2, -500000000) floors to -3.
        return fraction >= 0
               ? whole
               : whole - 1l;
    }

    /** Round up to the nearest whole number */
    public final long ceil() {
        // For a positive fraction, (2, 500000000) ceils to 3; zero and negative fractions are
        // already at or above their ceiling.
        return fraction <= 0
               ? whole
               : whole + 1l;
    }

    /** Rounds to the nearest whole number, ties going to the even neighbour */
    public final long round() {
        if (fraction >= 0) {
            // positive number
            if (fraction < HALF_EPSILON) {
                return whole; // we're like 2.3333; return low of 2
            } else if (fraction == HALF_EPSILON && whole % 2l==0l) {
                return whole; // we're like 2.5, whole is even (2), so round down
            }
            return whole + 1l; // we're like 2.7, or 3.5 with odd whole, round up
        } else {
            // negative number
            if (fraction > -HALF_EPSILON) {
                return whole; // we're like -2.3333; return -2
            } else if (fraction == -HALF_EPSILON && whole % 2l==0l) {
                return whole; // we're like -2.5, whole is even (-2), so keep it
            }
            return whole - 1l; // we're like -2.7, or -3.5 with odd whole, round to -4
        }
    }

    /**
     * Truncates toward zero, since whole carries the sign: -2.7 gives -2.
     */
    public final long longValue() {
        return whole;
    }

    /** Returns this value multiplied by iOther, rounded towards negative infinity */
    public final long getScaledLong(final int iOther) {
        long result = 0l;

        // In verify mode, an overflow the direct multiplication does not reproduce becomes a
        // RuntimeException. If the direct method also fails, the inner catch drops its exception
        // and the original is rethrown.
        try {
            result = getScaledLong(whole, fraction, iOther);
        } catch (ArithmeticException e) {
            if (DECIMAL_NUMBER_VERIFY) {
                // cross-check the ArithmeticException against direct multiplication
                try {
                    long cross = multiply(new DecimalValue(iOther)).floor();
                    throw new RuntimeException("ours=" + e  + " direct=" + cross + " for scale=" + iOther + " this="+this.toDebugString());
                } catch (ArithmeticException x) { }
            }
            // rethrow the exception if direct also fails
            throw e;
        }

        if (DECIMAL_NUMBER_VERIFY) {
            // slower cross-check
            long direct = multiply(new DecimalValue(iOther)).floor();
            if (result != direct) {
                throw new RuntimeException("ours=" + result + " direct=" + direct + " for scale=" + iOther + " this="+this.toDebugString());
            }
        }

        return result;
    }

    /**
     * Negating all three inputs leaves the product unchanged and makes the scale non-negative, so
     * only the sign of the value varies below.
     */
    private static long getScaledLong(long whole, int fraction, int scale) {

        // Normalize
        if (scale < 0) {
            whole *= -1l;
            fraction *= -1;
            scale *= -1;
        }
        
        // Check for whole-times-scale overflow condition
        if (!((whole>=-Integer.MAX_VALUE && whole<=Integer.MAX_VALUE)
              || Rational.productFitsIn63Bits(whole,scale))
           ) {
                throw new ArithmeticException("overflow in DecimalValue.getScaledLong for DecimalValue ("+whole+","+fraction+") and scale "+scale);
        }

        // The check above keeps whole×scale within a long. fraction×scale stays below 10^9×2^31,
        // well inside the long range.
        final long productOfWhole = whole * scale;
        final long productOfFraction = fraction*(long)scale;

        // Calculate the sum of whole and fraction components
        long fractionProducts = productOfFraction/INT_MAX_10_POWER;
        // Java division truncates toward zero, so an inexact negative quotient is decremented to
        // floor it. For example, fraction -500000000 times 3 gives -1500000000, which divides to
        // -1 and becomes -2, the floor of -1.5.
        if (fraction<0 && fractionProducts*INT_MAX_10_POWER!=productOfFraction) {
                // negative values round away from 0
                fractionProducts--;
        }
        // After normalisation both products share the value's sign, so a sum whose sign bit
        // differs from productOfWhole can only come from overflow.
        final long sum = productOfWhole + fractionProducts;

        // overflow for the sum is okay when the parts are of opposite sign
        if ((int)(sum>>>63) != (int)(productOfWhole>>>63) &&
            productOfWhole!=0l && fractionProducts!=0) {
            throw new ArithmeticException("overflow in DecimalValue.getScaledLong for DecimalValue ("+whole+","+fraction+") and scale "+scale);
        }
        return sum;
    }

    /** Returns the power of ten of the least significant non-zero digit (0 for zero) */
    public final int getLeastSignificantDigitPlace() {
        // With no fraction, trailing zeros of the whole part are counted: 1200 gives 2. The loop
        // ends because a non-zero whole below 10^18 has a non-zero digit within reach of ten.
        if (fraction==0l) {
            if (whole==0l) // avoid "0" special case
                return 0;

            long w = Math.abs(whole);
            long ten = 10l;
            int exponent = 0; // assume no digits found
            for (; (w%ten)==0l; ++exponent, ten=((ten<<3) + (ten<<1))) { }
            return exponent;
        }
        int f = Math.abs(fraction);
        int ten = 10;
        int exponent = -INT_MAX_VALUE_LOG_10; // assume no less significant digits found
        // The count starts at -9, and each trailing zero of the billionths raises it by one: 0.25
        // is 250000000, which has seven trailing zeros and gives -2.
        for (; (f%ten)==0; ++exponent, ten=((ten<<3) + (ten<<1))) { }
        return exponent;
    }

    /** Returns the power of ten of the most significant digit (0 for zero) */
    public final int getMostSignificantDigitPlace() {
        if (whole!=0l) {
            // Counts whole digits minus one: 1234 gives 3.
            long w = Math.abs(whole);
            long ten = 10l;
            int exponent = 0;
            for ( ; (w>=ten); ++exponent, ten=((ten<<3) + (ten<<1))) { }
            return exponent;
        }
        if (fraction!=0) {
            int f = Math.abs(fraction);
            int ten = 1;
            // Starting at -10 and adding one per digit of fraction gives the place of its leading
            // digit: 0.25 (nine digits) gives -1, and 0.005 (5000000, seven digits) gives -3.
            int exponent = -INT_MAX_VALUE_LOG_10 - 1; // assume no higher values found
            for (;(f>=ten);++exponent, ten=((ten<<3) + (ten<<1))) { }
            return exponent;
        }
        return 0;  // return default case
    }

    /** Returns the number of significant digits in this number. */
    public final int getSignificantDigits() {
        // For 12.5, the most significant place is 1 and the least is -1, giving 3 digits; zero
        // gives 0 - 0 + 1 = 1.
        return ( getMostSignificantDigitPlace() -
                 getLeastSignificantDigitPlace() + 1 );
    }

    public final int intValue() {
        // Clamps to the int range instead of wrapping the way a narrowing cast would; the fraction
        // is dropped.
        return (whole>Integer.MAX_VALUE)
          ? Integer.MAX_VALUE:((whole<Integer.MIN_VALUE)
               ?Integer.MIN_VALUE:(int)whole);
    }

    public final short shortValue() {
        // Clamps to the short range first, so the intValue() cast only ever sees values that fit.
        return (whole>Short.MAX_VALUE)
          ?Short.MAX_VALUE:((whole<Short.MIN_VALUE)
               ?Short.MIN_VALUE:(short)intValue());
    }

    public final byte byteValue() {
        // Clamps to the byte range first, as shortValue does.
        return (whole>Byte.MAX_VALUE)
          ?Byte.MAX_VALUE:((whole<Byte.MIN_VALUE)
               ?Byte.MIN_VALUE:(byte)intValue());
    }

    /**
     * Returns the unscaled value w×10^9+f at scale 9 in every branch. Because w and f share a
     * sign, the sum is the exact value.
     */
    static BigDecimal getBigDecimalValue(long w, int f) {
        BigDecimal bd;
        // The constant ONE_BD is reused for 1.0 to avoid allocating.
        if (w==1 && f==0l) {
            bd = ONE_BD;
        } else {
            BigInteger biw;
            // When |w| < 10^9, w×10^9+f stays below 10^18 and fits in a long, so no BigInteger
            // arithmetic is needed.
            if (w>-INT_MAX_10_POWER && w<INT_MAX_10_POWER) {
                // fits into a single long
                biw = BigInteger.valueOf(w*INT_MAX_10_POWER + f);
            } else {
                // Otherwise do the chain
                biw = BigInteger.valueOf(w);
                biw = biw.multiply(INT_MAX_10_POWER_BI);
                if (f!=0) {
                    BigInteger bif = BigInteger.valueOf(f);
                    biw = biw.add(bif);
                }
            }
            bd = new BigDecimal(biw,9);
        }

        if (DECIMAL_NUMBER_VERIFY) {
            BigDecimal direct = BigDecimal.valueOf(w).add(BigDecimal.valueOf(f,9));
            if (!bd.equals(direct))
                throw new RuntimeException("ours="+bd+" direct="+direct+" for "+w+", "+f);
        }

        return bd;
    }

    public final BigDecimal bigDecimalValue() {
          return getBigDecimalValue(whole, fraction);
    }

    /**
     * Trailing zeros are stripped and the scale is only ever raised, never lowered, so no rounding
     * happens. For example, 1.5 with noDecimals 2 gives 1.50, 1.125 stays 1.125, and 100 (stripped
     * to 1E+2) becomes 100 at scale 0.
     */
    public final BigDecimal bigDecimalValue(int noDecimals) {
        // normalize the value 
        final BigDecimal bdv = getBigDecimalValue(whole, fraction).stripTrailingZeros();

        // While the BigDecimal.setScale() returns the same instance if the scale
        // is the same, stripTrailingZeros() in any case creates a new BigDecimal,
        // so this allocation cannot be avoided anyway.
        return bdv.scale() >= noDecimals ? bdv : bdv.setScale(noDecimals);
    }

    public final boolean equals(final Object o) {
        // Equality includes units, so 1 with units and 1 without are unequal, even though
        // compareTo(Object) reports them as equal.
        if (!(o instanceof DecimalValue))
                return false;
        DecimalValue other = (DecimalValue)o;
        return ((whole==other.whole)&&(fraction==other.fraction)&&
                ((units==other.units)||(units!=null&&other.units!=null&&units.equals(other.units))));
    }

    public static boolean equals(final DecimalValue v1, final DecimalValue v2) {
        // Two nulls are equal; a null and a non-null value are not.
        return ((v1!=null)&&(v2!=null))?v1.equals(v2):v1==v2;
    }

    /** Implementation of interface Comparable */
    public int compareTo(Object anotherDecimalValue) {
        // Units are ignored here. An argument that is not a DecimalValue fails with
        // ClassCastException.
        return compareTo(anotherDecimalValue, true);
    }
    public int compareToIgnoreUnits(Object anotherDecimalValue) {
        return compareTo(anotherDecimalValue);
    }
    public int compareTo(Object anotherDecimalValue, boolean ignoreUnits) {
        // Comparing whole first and then fraction is valid because the two fields share a sign:
        // -1.5 is (-1, -500000000) and -1.2 is (-1, -200000000), and the lower fraction correctly
        // ranks -1.5 first.
        DecimalValue other = (DecimalValue)anotherDecimalValue;
        if (!ignoreUnits) {
            // With ignoreUnits false, a units mismatch throws UnitsMismatchException before any
            // comparison is made.
            checkUnits("compare", other.units);
        }

        if (whole!=other.whole) {
            return whole>other.whole?1:-1;
        } else if (fraction!=other.fraction) {
            return fraction>other.fraction?1:-1;
        } else {
            return 0;
        }

    }

    public final int hashCode() {
        // fold the most significant bits of whole into the low bits
        return (int)whole ^ (int)(whole>>32) ^ (fraction);
    }

    // returns 10 raised to the power val
    static int _pow10(int val) {
        // The result fits in an int only for val up to 9; each step multiplies by ten using
        // shifts.
        int result = 1;
        for (int x = val;(x-- > 0);result = (result<<3) + (result<<1));
        return result;
    }

    // returns 10 raised to the power val, as a long
    static long _pow10long(int val) {
        // The result fits in a long only for val up to 18.
        long result = 1l;
        for (int x = val;(x-- > 0);result = (result<<3) + (result<<1));
        return result;
    }

    /**
     * Formats this number with the default format.
     *
     * @return String with visual representation of object's properties
     */
    public final String toString() {
        // Formatting is delegated to DecimalValueFormat.DEFAULT, which also receives the units.
        return DecimalValueFormat.DEFAULT.formatImpl(whole, fraction, units);
    }

    public final String toString(DecimalValueFormat fmt) {
        return fmt.formatImpl(whole, fraction, units);
    }

    /**
     * dump the internals of this object in debug format
     * @return String debug string showing the internals
     */
    private String toDebugString() {
        // Shows the raw field pair and units, for example (-2,-500000000,null), which the
        // formatted text would not show.
        return "("+whole+","+fraction+","+units+")";
    }

    /** ********* Arithmetic functions ********** **/
    // implementation of add
    private static DecimalValue doAdd(final long w1,
                                      final int f1,
                                      final long w2,
                                      final int f2,
                                      DecimalValue result) {

        // With both operands valid, |f| stays below 2×10^9, so the int cannot overflow, and one
        // adjustment restores the rules. For example, (1, 700000000) + (0, 600000000) gives f =
        // 1300000000, which carries to (2, 300000000). Likewise, (2, 0) + (0, -500000000) borrows
        // to (1, 500000000).
        long w = w1 + w2;
        int f = f1 + f2;
        // |f| can reach 10^9 only when both fractions share that sign, in which case both wholes
        // are zero or of that sign too, so the carry cannot leave opposite signs.
        if (f>=INT_MAX_10_POWER) {
            ++w;
            f -= INT_MAX_10_POWER;
        } else if (f<=-INT_MAX_10_POWER) {
            --w;
            f += INT_MAX_10_POWER;
        } else if ((w>0) && (f<0)) {
            --w;
            f += INT_MAX_10_POWER;
        } else if ((w<0) && (f>0)) {
            ++w;
            f -= INT_MAX_10_POWER;
        }

        // The result instance is written only when the whole part is in range; on overflow it is
        // left untouched and ArithmeticException is thrown.
        if ((w>-LONG_MAX_10_POWER)&&(w<LONG_MAX_10_POWER)) {
            result.whole = w;
            result.fraction = f;

            // Sanity checks: heavyweight
            if (DECIMAL_NUMBER_VERIFY) {
                if ((w>0) && (f<0) || (w<0) && (f>0)) {
                    throw new RuntimeException("w("+w+") opposite sign of f("+f+")");
                } else if ((f<=-INT_MAX_10_POWER)||(f>=INT_MAX_10_POWER)) {
                    throw new RuntimeException("f("+f+") too large");
                } else {
                    result.checkFields();

                    // slower cross-check
                    BigDecimal ourResult = result.bigDecimalValue();
                    BigDecimal direct = BigDecimal.valueOf(w1).add(BigDecimal.valueOf(f1,9));
                    BigDecimal direct2 = BigDecimal.valueOf(w2).add(BigDecimal.valueOf(f2,9));
                    direct = direct.add(direct2);
                    if (ourResult.compareTo(direct)!=0)
                        throw new RuntimeException("ours("+ourResult+") != direct("+direct+")");
                }
            }
        } else {
            throw new ArithmeticException("DecimalValue overflow during addition");
        }
        return result;
    }

    /**
     * Multiplies the magnitudes in base-10^9 limbs: each operand is high×10^9 + low + f×10^-9.
     * Products are grouped by their power of ten (10^-18, 10^-9, 10^0, 10^9, 10^18), and carries
     * are propagated upward. Every limb is below 10^9, so each partial sum of three products plus
     * a carry stays under 3×10^18 and fits in a long.
     */
    private static DecimalValue doMultiply(long w1,
                                           int f1,
                                           long w2,
                                           int f2,
                                           DecimalValue result,
                                           RoundingMode rounding) {
        if (rounding == null)
                rounding = getDefaultRoundingMode();

        int sign = 1;

        // The two fields share a sign, so either being negative marks a negative operand.
        if ((w1<0) || (f1<0)) {
            sign = -sign;

            //make positive
            w1 = -w1;
            f1 = -f1;
        }

        if ((w2<0) || (f2<0)) {
            sign = -sign;

            //make positive
            w2 = -w2;
            f2 = -f2;
        }

        // split the whole parts into base 10^9 digits
        long high1 = w1 / INT_MAX_10_POWER;
        long low1 = w1 % INT_MAX_10_POWER;
        long high2 = w2 / INT_MAX_10_POWER;
        long low2 = w2 % INT_MAX_10_POWER;

        // fraction*fraction: the part below 10^-9 is only used for rounding
        long fractProduct = ((long)f1)*f2;
        // fractPart is the 10^-9 column plus the carry from f1×f2. roundy is the part of f1×f2
        // below 10^-9, which only decides rounding.
        long fractPart = f2*low1 + low2*f1 + fractProduct/INT_MAX_10_POWER;
        long roundy = fractProduct%INT_MAX_10_POWER;

        boolean didround = false;
        if (roundy!=0) {
            // The rounded digit may reach 10^9; adding it back into fractPart lets the carry chain
            // below move it into the whole part. On ROUNDING_FAILED, fractPart stays truncated.
            long roundcheck = roundFraction(rounding, sign, (int)(fractPart%INT_MAX_10_POWER), (int)roundy);
            if (roundcheck == ROUNDING_FAILED) {
                didround = true;
            } else {
                fractPart = roundcheck + INT_MAX_10_POWER*(fractPart/INT_MAX_10_POWER);
            }
        }

        // propagate carries upwards through the base 10^9 digits
        long lowWhole = f2*high1 + low2*low1 + high2*f1 + fractPart/INT_MAX_10_POWER;
        // For example, 1.5×1.5: fractPart = 500000000 + 500000000 + 250000000 = 1250000000, so
        // lowWhole = 1 + 1 = 2 and fractionDigits = 250000000, which is 2.25.
        long fractionDigits = fractPart%INT_MAX_10_POWER;
        long midWhole = low2*high1 + high2*low1 + lowWhole/INT_MAX_10_POWER;
        long lowDigits = lowWhole%INT_MAX_10_POWER;
        long highWhole = high2*high1 + midWhole/INT_MAX_10_POWER;
        long midDigits = midWhole%INT_MAX_10_POWER;

        // A non-zero 10^18 limb means the product is at least 10^18. Otherwise
        // midDigits×10^9+lowDigits is below 10^18 and fits the whole part.
        if (highWhole>0l) {
            throw new ArithmeticException("DecimalValue overflow during multiply");
        }

        // The sign is applied to both fields, so they match.
        result.whole = sign*((midDigits*INT_MAX_10_POWER)+lowDigits);
        result.fraction = sign*(int) fractionDigits;

        if (didround) {
            // Thrown after the result is filled, so the exception carries the truncated product.
            throw new PrecisionLostException("precision lost during multiply", result);
        }

        if (DECIMAL_NUMBER_VERIFY) {
            if ((result.whole>0) && (result.fraction<0) || (result.whole<0) && (result.fraction>0)) {
                throw new RuntimeException("w("+result.whole+") opposite sign of f("+result.fraction+")");

            } else if ((result.fraction<=-INT_MAX_10_POWER)||(result.fraction>=INT_MAX_10_POWER)) {
                throw new RuntimeException("f("+result.fraction+") too large");

            } else {
                result.checkFields();

                // slower cross-check
                BigDecimal ourResult = result.bigDecimalValue();
                BigDecimal direct = BigDecimal.valueOf(w1).add(BigDecimal.valueOf(f1,9));
                BigDecimal direct2 = BigDecimal.valueOf(w2).add(BigDecimal.valueOf(f2,9));
                direct = direct.multiply(direct2);
                if (sign<0) {
                    direct = direct.negate();
                }
                direct = direct.setScale(9,rounding);
                if (ourResult.compareTo(direct)!=0)
                    throw new RuntimeException("ours("+ourResult+") != direct("+direct+")");
            }
        }

        return result;
    }

    /**
     * When the divisor is a whole number below 10^9 in magnitude, the division is done as long
     * division in base 10^9. Otherwise both operands are converted to BigDecimal at scale 9,
     * divided, and the quotient is reparsed into result. A zero divisor takes the integer path,
     * where Java's integer division raises ArithmeticException.
     */
    private static DecimalValue doDivide(long whole,
                                         int fract,
                                         long wholeDivisor,
                                         final int fractDivisor,
                                         DecimalValue result,
                                         RoundingMode rounding) {

        if (rounding == null)
            rounding = getDefaultRoundingMode();

        // The original operands are kept for the exception message, because the integer path
        // negates its inputs.
        final long origWhole = whole;
        final int origFract = fract;
        final long origDivisor = wholeDivisor;

        boolean usingIntegerScheme =
                (fractDivisor==0 && wholeDivisor>-INT_MAX_10_POWER && wholeDivisor<INT_MAX_10_POWER);

        int sign = 1;
        boolean didRound;

        // First, try the easy integer division method, which avoids a BigDecimal
        if (usingIntegerScheme) {
            if (wholeDivisor<0l) {
                sign = -sign;
                wholeDivisor = -wholeDivisor;
            }
            if (whole<0l || fract<0) {
                sign = -sign;
                whole = -whole;
                fract = -fract;
            }

            // The long division runs on magnitudes: the whole remainder times 10^9 plus the
            // fraction gives the billionths, and what is left, scaled by 10^9/divisor, becomes
            // roundy. For example, 2/3 gives f 666666666 and roundy 666666666, which HALF_EVEN
            // rounds up to 666666667.
            int divisor = (int) wholeDivisor;
            long wTotal = whole/divisor;
            long remainder = fract + ((int)(whole%divisor))*(long)INT_MAX_10_POWER;
            long fractQuotient = remainder/divisor;
            wTotal += fractQuotient/INT_MAX_10_POWER;
            int f = (int)(fractQuotient%INT_MAX_10_POWER);
            // digits below 10^-9, scaled to 10^9, used for rounding
            int roundy = (int)(((int)(remainder%divisor))*(long)INT_MAX_10_POWER/divisor);

            didRound = false;
            if (roundy!=0) {
                int roundcheck = roundFraction(rounding, sign, f, roundy);
                if (roundcheck == ROUNDING_FAILED) {
                    didRound = true;
                } else {
                    // roundFraction may return 10^9, which is split here into a carry into wTotal
                    // and a zero fraction.
                    f = roundcheck%INT_MAX_10_POWER;
                    wTotal += (long)(roundcheck/INT_MAX_10_POWER);
                }
            }

            result.whole = sign*wTotal;
            result.fraction = sign*f;
        } else {
            // Drop down to BigDecimal
            BigDecimal bd = getBigDecimalValue(whole, fract);
            BigDecimal bdd = getBigDecimalValue(wholeDivisor, fractDivisor);

            BigDecimal bdResult = bd.divide(bdd, rounding);

            // The BigDecimal quotient is checked only for UNNECESSARY, by multiplying it back by
            // the divisor.
            didRound = !checkBigDecimalDivide(rounding, bd, bdd, bdResult);
            result.parseDecimalValue(bdResult.toPlainString(), rounding, true);
        }

        if (didRound) {
            throw new PrecisionLostException("precision lost during divide ("+
                                             new DecimalValue(origWhole,origFract, null)+" by "+
                                             new DecimalValue(origDivisor,fractDivisor, null)+")",
                                             result);
        }

        if (DECIMAL_NUMBER_VERIFY) {
            // consistency checks - verify against alternate method
            if ((result.whole>0) && (result.fraction<0) || (result.whole<0) && (result.fraction>0)) {
                throw new RuntimeException("w("+result.whole+") opposite sign of f("+result.fraction+")");
            } else if ((result.fraction<=-INT_MAX_10_POWER)||(result.fraction>=INT_MAX_10_POWER)) {
                throw new RuntimeException("f("+result.fraction+") too large");
            } else {

                result.checkFields();

                // slower cross-check
                BigDecimal ourResult = result.bigDecimalValue();
                BigDecimal direct = BigDecimal.valueOf(whole).add(BigDecimal.valueOf(fract,9));
                BigDecimal direct2 = BigDecimal.valueOf(wholeDivisor).add(BigDecimal.valueOf(fractDivisor,9));
                if (sign>=0) {
                    direct = direct.divide(direct2, rounding);
                } else {
                    // The integer path divides magnitudes, so the expected value is built the same
                    // way, and the directional modes CEILING and FLOOR have to be swapped before
                    // negating.
                    if (rounding == RoundingMode.CEILING) {
                        direct = direct.divide(direct2, RoundingMode.FLOOR);
                        direct = direct.negate();
                    } else if (rounding == RoundingMode.FLOOR) {
                        direct = direct.divide(direct2, RoundingMode.CEILING);
                        direct = direct.negate();
                    } else {
                        direct = direct.divide(direct2, rounding);
                        direct = direct.negate();
                    }
                }
                direct = direct.setScale(9,rounding);

                if (ourResult.compareTo(direct)!=0) {

                    throw new RuntimeException("ours("+ourResult+") != direct("+
                            direct+"), "+
                            DecimalValueFormat.DEFAULT.formatImpl(whole, fract, null)+
                            "/"+
                            DecimalValueFormat.DEFAULT.formatImpl(wholeDivisor, fractDivisor, null)+
                            (usingIntegerScheme?", division done with integer arithmetic":"")+
                            ", rounding mode "+
                            rounding);
                }
            }
        }

        return result;
    }


    /** returns -1 if this number is less than zero, 1 if greater and 0 if equal to zero */
    public final int signum() {
        // When whole is non-zero it decides the sign, since the fraction shares it.
        if (whole!=0l)
            return whole>0l?1:-1;
        else if (fraction!=0)
            return fraction>0?1:-1;
        return 0;
    }

    /** Arithmetic functions
      */

    // returns the same value
    public final DecimalValue plus() {
        return this;
    }

    // returns a new DecimalValue - that inverses whole and fraction
    public final DecimalValue negate() {
        // Zero is returned as it is, together with its units.
        if (whole==0l && fraction==0l) {
            return this;
        } else {
            return new DecimalValue(-whole, -fraction, units);
        }
    }

    public final DecimalValue add(DecimalValue other) {
        checkUnits("add", other.units);
        // Returns this unchanged only if doing so cannot lose units: either this has units or the
        // zero operand has none. The same reasoning applies when this value is zero.
        if (other.whole==0l && other.fraction==0l && (units!=null || other.units==null))
            return this;
        if (whole==0l && fraction==0l && (other.units!=null || units==null)) {
            return other;
        }
        // The result takes this value's units, or the other operand's when this has none.
        DecimalValue result = new DecimalValue(units==null?other.units:units);
        return doAdd(whole, fraction, other.whole, other.fraction, result);
    }

    public final DecimalValue add(long other){
        if (other==0l) {
            return this;
        }
        // The long operand has no units, so the result keeps this value's units. doAdd throws if
        // the sum leaves the range.
        DecimalValue result = new DecimalValue(units);
        return doAdd(whole, fraction, other, 0, result);
    }

    public final DecimalValue add(double other) {
        if(other == 0) {
            return this;
        }

        // The double goes through the double constructor with the default DOWN mode and no units,
        // so at most nine of its decimal places are kept.
        return add(new DecimalValue(other));
    }

    public final DecimalValue subtract(DecimalValue other) {
        checkUnits("subtract", other.units);
        if (other.whole==0l && other.fraction==0l && (units!=null || other.units==null))
            return this;
        DecimalValue result = new DecimalValue(units==null?other.units:units);
        // Negating both fields of other keeps a valid operand. There is no shortcut for this being
        // zero, because that result would have to be negated.
        return doAdd(whole, fraction, -other.whole, -other.fraction, result);
    }

    public final DecimalValue subtract(long other) {
        if (other==0l) {
            return this;
        }
        DecimalValue result = new DecimalValue(units);
        return doAdd(whole, fraction, -other, 0, result);
    }

    public final DecimalValue subtract(double other)
    {
        if(other == 0)
            return this;

        return subtract(new DecimalValue(other));
    }

    public final DecimalValue multiply(DecimalValue other) {
        // Null rounding makes doMultiply use DOWN, truncating product digits below 10^-9.
        return multiply(other, null);
    }

    public final DecimalValue multiply(DecimalValue other, RoundingMode rounding) {
    	// The result units come from Units.forMultiply on both operands' units.
    	final Units mulUnits = Units.forMultiply(units, other.units);
        final DecimalValue result = new DecimalValue(mulUnits);
        return doMultiply(whole,fraction,other.whole,other.fraction,result, rounding);
    }

    public final DecimalValue multiply(DecimalValue other, RoundingMode rounding, Units units) {
        // The given units are used as they are, with no check against either operand.
        final DecimalValue result = new DecimalValue(units);
        return doMultiply(whole,fraction,other.whole,other.fraction,result, rounding);
    }

    public final DecimalValue multiply(final long other) {
        return multiply(other, null);
    }

    public final DecimalValue multiply(final long other, Units units) {
        final Units mulUnits = Units.forMultiply(this.units, units);
        // The factors 1, 0 and -1 skip doMultiply but still apply the combined units.
        if (other == 1) {
            return overrideUnits(mulUnits);
        } else if (other == 0) {
            return ZERO.overrideUnits(mulUnits);
        } else if (other == -1) {
            return negate().overrideUnits(mulUnits);
        } else {
            final DecimalValue result = new DecimalValue(mulUnits);
            return doMultiply(whole, fraction, other, 0, result, null);
        }
    }

    public final DecimalValue multiply(final int other) {
        return multiply(other, null);
    }

    public final DecimalValue multiply(final int other, Units units) {
    	final Units mulUnits = Units.forMultiply(this.units, units);
        if (other == 1) {
            return overrideUnits(mulUnits);
        } else if (other == 0) {
            return ZERO.overrideUnits(mulUnits);
        } else if (other == -1) {
            return negate().overrideUnits(mulUnits);
        } else {
            final DecimalValue result = new DecimalValue(mulUnits);
            // Pre-checks that whole×other stays within 10^18. For example, whole 10^12 times 10^7:
            // 10^18/10^12 = 10^6 < 10^7, so it throws.
            if ((whole!=0l) && (LONG_MAX_10_POWER/Math.abs(whole)<Math.abs(other))) {
                throw new ArithmeticException("DecimalValue overflow during multiply");
            }
            if (whole<=0l && fraction<=0) {
                // non-positive number
                long lval = -((long) fraction * other);
                result.fraction = -(((int)(lval%INT_MAX_10_POWER)));
                result.whole = (whole * other - lval/INT_MAX_10_POWER);
            } else {
                // Same split for a non-negative value. For example, 1.5×-3 gives rval -1500000000,
                // fraction -500000000 and whole -3 + -1, which is -4.5.
                long rval = ((long)fraction) * (long)other;
                result.fraction = (int) (rval%INT_MAX_10_POWER);
                result.whole = (whole * other + rval/INT_MAX_10_POWER);
            }

            if ((result.whole>=LONG_MAX_10_POWER || result.whole<=-LONG_MAX_10_POWER)) {
                throw new ArithmeticException("DecimalValue overflow during multiply");
            }
            if (DECIMAL_NUMBER_VERIFY) {
                result.checkFields();
            }

            return result;
        }
    }

    public final DecimalValue multiply(double other, RoundingMode rounding, Units units) {
        // The same mode rounds both the conversion of the double and the product.
        DecimalValue otherAsDecVal = new DecimalValue(other, rounding, units);
        return multiply(otherAsDecVal, rounding);
    }

    public final DecimalValue multiply(double other, Units units) {
        // Uses the default DOWN mode for the conversion and for the product.
        DecimalValue otherAsDecVal = new DecimalValue(other, units);
        return multiply(otherAsDecVal);
    }

    public final DecimalValue multiply(double other) {
        DecimalValue otherAsDecVal = new DecimalValue(other);
        return multiply(otherAsDecVal);
    }

    public final DecimalValue divide(DecimalValue other, RoundingMode rounding) {
    	// The result units come from Units.forDivide; a null mode divides with DOWN.
    	final Units divUnits = Units.forDivide(units, other.units);
        final DecimalValue result = new DecimalValue(divUnits);
        return doDivide(whole,fraction,other.whole,other.fraction,result, rounding);
    }

    public final DecimalValue divide(DecimalValue other, RoundingMode rounding, Units units) {
        final DecimalValue result = new DecimalValue(units);
        return doDivide(whole,fraction,other.whole,other.fraction,result, rounding);
    }

    public final DecimalValue divide(long other, RoundingMode rounding) {
        return divide(other, rounding, null);
    }
    public final DecimalValue divide(long other, RoundingMode rounding, Units units) {
    	// The long divisor's units are the units parameter, combined with this value's units
    	// through Units.forDivide.
    	final Units divUnits = Units.forDivide(this.units, units);
        final DecimalValue result = new DecimalValue(divUnits);
        return doDivide(whole,fraction,other,0,result, rounding);
    }

    public final DecimalValue divide(double other, RoundingMode rounding, Units units)
    {
        // The converted divisor carries the given units, and divide then combines them with
        // Units.forDivide.
        DecimalValue otherAsDecVal = new DecimalValue(other, rounding, units);
        return divide(otherAsDecVal, rounding);
    }

    public final DecimalValue divide(double other, RoundingMode rounding)
    {
        DecimalValue otherAsDecVal = new DecimalValue(other, rounding, null);
        return divide(otherAsDecVal, rounding);
    }
    /** Shifts the decimal point iPow places to the left; precision may not be lost */
    public final DecimalValue movePointLeft(final int iPow) {
        if (iPow==0)
            return this;
        else if(iPow<0)
            return movePointRight(-iPow);
        // UNNECESSARY turns any digit pushed below 10^-9 into an exception instead of dropping it.
        // For example, 0.000000005 shifted left by one place throws.
        final int divide = _pow10(iPow);
        return doDivide(whole, fraction, divide, 0, new DecimalValue(units), RoundingMode.UNNECESSARY);
    }

    public final DecimalValue movePointRight(final int iPow) {
        if (iPow==0)
            return this;
        else if(iPow<0)
            return movePointLeft(-iPow);
        // Multiplying by 10^iPow leaves nothing below 10^-9, so only overflow of the whole part
        // can fail here.
        final long multiply = _pow10long(iPow);
        return doMultiply(whole, fraction, multiply, 0, new DecimalValue(units), RoundingMode.UNNECESSARY);
    }

    public final DecimalValue scaleByPowerOfTen(final int iPow) {
      return movePointRight(iPow);
    }

    public final DecimalValue inverse() {
         // Computes 1/this with HALF_EVEN; the units come from Units.forDivide of the identity
         // units and this value's units.
         return ONE_IDENTITY_UNITS.divide(this,RoundingMode.HALF_EVEN);
    }

    public final DecimalValue max(DecimalValue other) {
		// Units are ignored, and on a tie this value is returned.
		return (compareTo(other)>=0 ? this : other);
	}

    public static DecimalValue max(DecimalValue other, DecimalValue other2) {
		// A null argument yields the other argument, so two nulls give null.
		return (other==null) ? other2 : (other2==null ? other : other.max(other2));
	}

    public final DecimalValue min(DecimalValue other) {
    	// On a tie this value is returned; units are ignored as in max.
    	return (compareTo(other)<=0 ? this : other);
    }

    public static DecimalValue min(DecimalValue other, DecimalValue other2) {
    	return (other==null) ? other2 : (other2==null ? other : other.min(other2));
    }

    public final DecimalValue abs() {
        // A value with neither field negative is returned as it is.
        return (whole>=0l && fraction>=0)
               ? this
               : negate();
    }

    /**
     * Returns a DecimalValue that is the truncated (NOT rounded) value of this
     * number with the specified number of digits after the decimal point. Specifying
     * a digit count lower than zero or higher than 8 causes this number to be returned
     * unmodified.
     */
    public final DecimalValue truncateToFractionDigits(int digits) {
        // Return doing nothing
        if (this.fraction==0 || digits<0 || digits>=INT_MAX_VALUE_LOG_10)
                return this;

        // digCeiling is the size of one unit in the last kept place. For example, with digits 2 it
        // is 10^9/100 = 10^7, and 0.123456789 loses rem 3456789 to become 0.12; the sign is
        // restored afterwards.
        int sign = (this.fraction>0 ? 1 : -1);
        int testfraction = Math.abs(this.fraction);

        int digCeiling = (INT_MAX_10_POWER / _pow10(digits));
        int newfraction;
        {
            int rem = testfraction % digCeiling;
            if (rem==0)
                return this; // nothing to truncate
            newfraction = testfraction - rem;
        }

        return new DecimalValue(whole, (sign * newfraction), units);
    }

    /**
     * Returns this number rounded (half-even) to the specified number of digits
     * after the decimal point. Specifying a digit count lower than zero or higher
     * than 8 causes this number to be returned unmodified.
     */
    public final DecimalValue roundToFractionDigits(int digits) {
        // Return doing nothing
        if (this.fraction==0 || digits<0 || digits>=INT_MAX_VALUE_LOG_10)
                return this;

        int sign = (this.fraction>0 ? 1 : -1);
        int testfraction = Math.abs(this.fraction);

        // cfraction becomes the kept digits as an integer and rem is rescaled to the 10^9 range
        // that roundFraction expects. For example, 0.123456789 to 2 digits gives cfraction 12 and
        // rem 345678900, which rounds to 12 and then becomes 120000000.
        int digCeiling = (INT_MAX_10_POWER / _pow10(digits));
        int cfraction = testfraction;
        int newfraction;
        {
            int rem = cfraction % digCeiling;
            if (rem==0)
                return this; // exit early (unneeded since no rounding necessary)


            cfraction /= digCeiling;

            // scale the dropped digits up to 10^9 for roundFraction()
            rem = rem * (INT_MAX_10_POWER / digCeiling);
            newfraction = roundFraction(RoundingMode.HALF_EVEN, sign, cfraction, rem);
            newfraction *= digCeiling;
        }
        long wholeFract = whole;
        if (newfraction==INT_MAX_10_POWER || newfraction==-INT_MAX_10_POWER) {
            // The carry adds the sign to the whole part. For example, 0.995 to 2 digits gives
            // cfraction 99 with a tie; odd 99 rounds to 100, which times 10^7 is 10^9, giving
            // 1.00. -0.995 gives -1.00 the same way.
            wholeFract = wholeFract + sign;
            newfraction = 0;
            if (wholeFract>=LONG_MAX_10_POWER || wholeFract<=-LONG_MAX_10_POWER) {
                throw new ArithmeticException("DecimalValue overflow during rounding");
            }
        }
        // newfraction is a magnitude here, so multiplying by sign restores a fraction that matches
        // the whole part.
        DecimalValue result = new DecimalValue(wholeFract, (sign * newfraction), units);
        if (DECIMAL_NUMBER_VERIFY) {
            BigDecimal ourResult = result.bigDecimalValue();
            BigDecimal direct = bigDecimalValue().setScale(digits, BigDecimal.ROUND_HALF_EVEN);
            if (direct.compareTo(ourResult)!=0) {
                throw new RuntimeException("result "+result.toDebugString()+" does not equal alternate method result "+direct+" for roundToFractionDigits("+digits+")");
            }
            checkFields();
        }
        return result;
    }

    /**
     * Rounds this value down to a multiple of base.
     */
    public final DecimalValue roundDownToMultiple(DecimalValue base) {
        checkUnits("roundToMultiple", base.units);
        DecimalValue result;
        // The result uses this value's units, or the base's when this has none.
        Units u = units == null ? base.units : units;

        // fast path for a whole-number base and a positive value
            long w = whole;
            // Fast path for a whole-number base and a whole part above zero: the whole part is
            // floored to a multiple and the fraction dropped. For example, 17.3 with base 5 gives
            // 17 - 2 = 15. When nothing changes, this is returned.
            if (base.fraction==0 && w > 0L) {
                // remainder version
                long wr = Math.abs(base.whole);
                w = w - (w%wr);
                result = (w!=whole || fraction!=0 || u!=units)?new DecimalValue(w, u):this;
            } else {
                // Other cases, including values below 1 and fractional bases, are handled by
                // DivisionResult in its round-down mode.
                result = new DivisionResult(this, base, true).getNearest().overrideUnits(u);
            }

        if (DECIMAL_NUMBER_VERIFY) {
            result.checkFields();
            try {
                // should divide perfectly(!!)
                DecimalValue divResult = result.divide(base, RoundingMode.HALF_EVEN);
                int fr = divResult.fraction;
                if (fr>1 && fr<999999998) {
                    throw new RuntimeException("fraction of "+fraction+" after dividing result " + result.toDebugString() + " by base " + base.toDebugString());
                }
            }
            catch (ArithmeticException ex) {
            }
            if (this.compareTo(result)<0) {
                throw new RuntimeException("roundDownToMultiple result "+result.toDebugString()+" is > original "+this);
            }
            DecimalValue diff = subtract(result);

            if (diff.compareTo(base.abs())>=0) {
                throw new RuntimeException("roundDownToMultiple result "+result.toDebugString()+" is more than base abs "+base.abs().toDebugString()+" from original "+toDebugString());
            }
        }
        return result;
    }

    /**
     * Rounds this value up to a multiple of base.
     */
    public final DecimalValue roundUpToMultiple(DecimalValue base) {
        checkUnits("roundUpToMultiple", base.getUnits());
        DecimalValue result;
        Units u = units == null ? base.units : units;

        // fast path for a whole-number base and a positive value
            long w = whole;
            if (base.fraction==0 && w > 0L) {
                // Any positive fraction first lifts w to the next integer; the smallest multiple
                // at or above w is then found from w-1. For example, 17.3 with base 5: w = 18,
                // newFloor 17, giving 17 - 2 + 5 = 20, while 15.0 stays 15.
                if (fraction>0) ++w;

                // remainder version
                long wr = Math.abs(base.whole);
                long newFloor = w-1;
                w = newFloor - (newFloor%wr) + wr;
                result = (w!=whole || fraction!=0 || u!=units)?new DecimalValue(w, u):this;
            } else {
                result = new DivisionResult(this, base, false).getNearest().overrideUnits(u);
            }
        if (DECIMAL_NUMBER_VERIFY) {
            result.checkFields();
            try {
                // should divide perfectly(!!)
                DecimalValue divResult = result.divide(base, RoundingMode.HALF_EVEN);
                int fr = divResult.fraction;
                if (fr>1 && fr<999999998) {
                    throw new RuntimeException("fraction of "+fraction+" after dividing result " + result.toDebugString() + " by base " + base.toDebugString());
                }
            } catch (ArithmeticException ex) {
            }
            if (this.compareTo(result)>0) {
                throw new RuntimeException("roundUpToMultiple result "+result.toDebugString()+" is < original "+this);
            }
            DecimalValue diff = result.subtract(this);

            if (diff.compareTo(base.abs())>=0) {
                throw new RuntimeException("roundUpToMultiple result "+result.toDebugString()+" is more than base abs "+base.abs().toDebugString()+" from original "+toDebugString());
            }
        }
        return result;
    }

    private DecimalValue roundToNearestMultiple(DecimalValue guideValue, RoundingMode rounding) {
        checkUnits("roundToNearestMultiple", guideValue.getUnits());
        DecimalValue result;
        Units u = units == null ? guideValue.units : units;

        DecimalValue answer;
        // Computes both neighbouring multiples: div1 in the round-down mode used by
        // roundDownToMultiple, and div2 in the round-up mode used by roundUpToMultiple.
        DivisionResult div1 = new DivisionResult(this, guideValue, true);
        DivisionResult div2 = new DivisionResult(this, guideValue, false);
        // compare the distances to the lower and upper multiples
        int diff = div1.getRemainder().compareTo(div2.getRemainder().negate());
        if (diff<0) {
            answer = div1.getNearest();
        } else if (diff>0) {
            answer = div2.getNearest();
        } else if (rounding == RoundingMode.HALF_UP) {
            answer = signum() > 0 ? div2.getNearest() : div1.getNearest();
        } else if (rounding == RoundingMode.HALF_DOWN) {
            // HALF_DOWN takes the multiple toward zero instead.
            answer = signum() > 0 ? div1.getNearest() : div2.getNearest();
        } else {
            // Any other mode reaching this point, namely HALF_EVEN from roundToMultiple, takes the
            // multiple whose quotient div1 reports as even.
            answer = div1.isQuotientEven() ? div1.getNearest() : div2.getNearest();
        }
        result = answer.overrideUnits(u);

        return result;
    }

    public boolean isMultipleOf(final DecimalValue guideValue) {
        final DecimalValue result;
        // A whole-number base is tested with integer remainder; a zero base raises
        // ArithmeticException from the % operator.
        if (guideValue.fraction==0) {
            // use special case for integer multiples
            if (fraction!=0 || whole%guideValue.whole!=0) {
                return false;
            }
            result = this;
        } else {
            // generic method
            result = (new DivisionResult(this, guideValue, true)).getNearest();
        }
        return result.compareTo(this)==0;
    }

    /**
     *  Calculates the least common multiple of 'this' {@link DecimalValue} and its
     *  argument. The LCM of two numbers is the smallest number which is a
     *  multiple of both numbers. If any of the two numbers are equal to
     *  zero, the lcm of this operation is zero.
     */
    public DecimalValue lcm(final DecimalValue val) {

        DecimalValue lcm;

        // Normalize
        checkUnits("lcm", val.units);
        // Negative operands are handled by recursing on their magnitudes, so the arithmetic
        // branches below only see non-negative values.
        if (signum()<0) {
            lcm = negate().lcm(val);

        } else if (val.signum()<0) {
            lcm = lcm(val.negate());

        } else if (whole==val.whole && fraction==val.fraction) {
            // LCM - same number, return unmodified
            lcm = joinUnits(val.units);
        } else if (signum()==0) {
            // this is zero
            lcm = joinUnits(units);
        } else if (val.signum()==0) {
            // val is zero
            lcm = val.joinUnits(units);

        // scaled values fit into a long
        } else if (whole<9223372036L && val.whole<9223372036L) {
            // A whole part below 9223372036 (Long.MAX_VALUE/10^9, truncated) keeps
            // whole×10^9+fraction inside a long.
            long myScaledVal = whole*1000000000l + fraction;
            long valScaledVal = val.whole*1000000000l + val.fraction;

            // Uses lcm(a, b) = b×(a/gcd) on billionth counts; multiplying val by the integer a/gcd
            // gives the result back in DecimalValue form. For example, 1.5 and 2.5 give a/gcd =
            // 1500000000/500000000 = 3, and 2.5×3 = 7.5.
            lcm = val.multiply(myScaledVal / gcd(myScaledVal, valScaledVal));

        // larger values use BigInteger arithmetic
        } else {
            BigInteger myBigVal, valBigVal;

            myBigVal = BigInteger.valueOf(whole).multiply(INT_MAX_10_POWER_BI).add(BigInteger.valueOf(fraction));
            valBigVal = BigInteger.valueOf(val.whole).multiply(INT_MAX_10_POWER_BI).add(BigInteger.valueOf(val.fraction));

            BigInteger finlcm = myBigVal.divide(myBigVal.gcd(valBigVal)).multiply(valBigVal);

            // Splits the BigInteger count of billionths back into its whole part and its fraction.
            BigInteger[] division = finlcm.divideAndRemainder(INT_MAX_10_POWER_BI);

            if (division[0].compareTo(BigInteger.valueOf(Long.MAX_VALUE))<=0) {
                lcm = new DecimalValue(division[0].longValue(),division[1].intValue(), (units!=null)?units:val.units);
            } else {
                throw new ArithmeticException("DecimalValue overflow during lcm of "+toDebugString()+" and "+val.toDebugString());
            }
        }

        if (DECIMAL_NUMBER_VERIFY) {
            // alternate method to verify results
            BigInteger biMine = bigDecimalValue().unscaledValue().abs();
            BigInteger biVal = val.bigDecimalValue().unscaledValue().abs();
            BigInteger biGcd = biMine.gcd(biVal).max(BigInteger.valueOf(1));
            BigInteger biLcmCheck = biMine.multiply(biVal).divide(biGcd);
            BigDecimal invertLcm = new BigDecimal(biLcmCheck, 9);
            if (!invertLcm.equals(lcm.bigDecimalValue())) {
                throw new RuntimeException("lcm result was "+lcm+", otherWay = "+invertLcm+" for "+toDebugString()+" and "+val.toDebugString());
            }
        }

        // Return the LCM
        return lcm;
    }

    public static DecimalValue lcm(final DecimalValue v1, final DecimalValue v2) {
       // A null on either side yields the other argument unchanged.
       return (v1==null)             // lcm of null is null
                    ? v2
                    : ( (v2==null)   // lcm of {this} and null is {this}
                        ? v1         // normal case
                        : v1.lcm(v2)
                      );
    }

    /**
     * Euclid's algorithm. With a zero first argument it returns b. For example, gcd(1500000000,
     * 2500000000) steps through remainders 1000000000 and 500000000 and returns 500000000.
     */
    private static long gcd(long a, long b) {
      long t;
      while (a!=0) {
           t = b % a;
           b = a;
           a = t;
      }
      return b;
    }

    public final DecimalValue roundToMultiple(DecimalValue base, RoundingMode rounding) {
        DecimalValue result;
        // A null mode fails with NullPointerException, as any switch on a null enum does.
        switch (rounding) {
            case UP:

                // If (-), then DOWN is away from zero
                result = signum()>=0
                    ? roundUpToMultiple(base)
                    : roundDownToMultiple(base);
                break;

            case DOWN:
                // If (-), then UP is towards zero
                result = signum()>=0
                    ? roundDownToMultiple(base)
                    : roundUpToMultiple(base);
                break;

            case CEILING:
                result = roundUpToMultiple(base);
                break;

            case FLOOR:
                result = roundDownToMultiple(base);
                break;

            case UNNECESSARY:
                // throws an ArithmeticException if rounding would be needed
                if (isMultipleOf(base)) {
                    result = this;
                } else {
                    throw new ArithmeticException("Operand "+this+" is not an exact multiple of "+base);
                }
                break;

            default:
                // The HALF_UP, HALF_DOWN and HALF_EVEN modes end up here and pick the nearest
                // multiple.
                result = roundToNearestMultiple(base,rounding);
                break;
        }

        return result;
    }

    /**
     * Callers pass the magnitude of the last kept digits in fraction and the dropped part scaled
     * to the 0..10^9-1 range in roundy, where HALF_EPSILON means exactly one half. The result is
     * fraction, fraction+1 (which may equal 10^9, left for the caller to carry) or
     * ROUNDING_FAILED. sign matters only for CEILING and FLOOR.
     */
    static int roundFraction(RoundingMode rounding, int sign, int fraction, int roundy) {
        int roundcheck;
        if (rounding == RoundingMode.HALF_UP) {
            roundcheck = roundy<HALF_EPSILON ? fraction : (fraction+1);
        } else if (rounding == RoundingMode.HALF_DOWN) {
            roundcheck = roundy<=HALF_EPSILON ? fraction : (fraction+1);
        } else if (rounding == RoundingMode.UP) {
            roundcheck = roundy==0 ? fraction : (fraction+1);
        } else if (rounding == RoundingMode.DOWN) {
            roundcheck = fraction;
        } else if (rounding == RoundingMode.CEILING) {
            // round up towards positive inifity
            roundcheck = roundy==0 ? fraction : (sign>0 ? (fraction+1) : fraction);
        } else if (rounding == RoundingMode.FLOOR) {
            // round down towards negative infinity
            roundcheck = roundy==0 ? fraction : (sign>0 ? fraction : (fraction+1));

        // UNNECESSARY fails if any rounding is required
        } else if (rounding == RoundingMode.UNNECESSARY) {
            roundcheck = roundy==0 ? fraction : ROUNDING_FAILED;
        } else {
            // HALF_EVEN
            roundcheck = (roundy>=HALF_EPSILON && (roundy!=HALF_EPSILON || (fraction%2!=0)))?(fraction+1):fraction;
        }
        return roundcheck;
    }

    static boolean checkBigDecimalDivide(RoundingMode rounding, BigDecimal bd, BigDecimal bdd, BigDecimal result) {
        // Other modes are taken as given, since BigDecimal.divide has already rounded the quotient
        // with them.
        if (rounding == RoundingMode.UNNECESSARY) {
            // the division is exact only if quotient * divisor gives back the dividend
            return result.multiply(bdd).compareTo(bd)==0;
        }
        return true;
    }

    // Externalizable support
    public void readExternal(ObjectInput in) throws IOException {
        // Read so-called scale byte
        int flags = in.readByte();

        // Read units in if they are there
        if ((flags&1)==0) {
            // Bit 0 of the flags byte marks that units follow; the instance returned by
            // readResolve is stored rather than the one just read.
            units = null;
        } else {
            units = new Units();
            units.readExternal(in);
            units = (Units)units.readResolve();
        }

        // Combine flags back into 'scale' value
        int scale = flags >> 1;

        // The remaining flag bits hold the scale; the arithmetic shift keeps -1, written as byte
        // -2, intact. The whole part follows as a packed long.
        whole = IOUtil.readPackedLong(in);
        // Scale -1 means a zero fraction, for which no fraction was written.
        if (scale==-1) {
            fraction = 0;
        } else if (scale>=0 && scale<INT_MAX_VALUE_LOG_10) {
            // The fraction was written with its trailing zeros stripped, so they are restored
            // here: 1.25 arrives as 25 with scale 7 and becomes 250000000.
            fraction = IOUtil.readPackedInt(in);
            while (scale>0) {
                // optimization: fraction *= 10; (same number)
                fraction = (fraction<<3) + (fraction<<1);
                --scale;
            }
        } else {
            // Any scale outside -1..8 cannot come from writeExternal and is treated as corrupt
            // data.
            throw new StreamCorruptedException("Error deserializing DecimalValue, scale found: "+scale);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        int scale;

        // Strip trailing zeros from the fraction, counting them as the scale
        int fraction = this.fraction;
        if (fraction==0) {
            scale = -1;
        } else {
            // Each trailing zero of the non-zero fraction moves into the scale, so 250000000 is
            // written as 25 with scale 7. The loop ends because a non-zero fraction has a non-zero
            // digit.
            for (scale = 0; (fraction%10)==0; ++scale) {
                fraction /= 10;
            }
        }
        if (scale>=INT_MAX_VALUE_LOG_10) {
                throw new RuntimeException("DecimalValue serialization error: calculated scale "+scale+" for DecimalValue "+toDebugString());
        }

        if (units == null) {
            // only a single byte when there are no Units
            out.writeByte(scale<<1);
        } else {
            // Units follow
            out.writeByte((scale<<1)+1);
            // The units are written between the flags byte and the whole part, which is the order
            // readExternal reads them back.
            units.writeExternal(out);
        }

        IOUtil.writePackedLong(out, whole);
        // This is the stripped local copy of the fraction, written only when the scale is not -1.
        if(fraction != 0)
        {
            IOUtil.writePackedInt(out, fraction);
        }
    }


    // Packable support
    public static final Packer PACKER = DecimalValuePacker.INSTANCE;
    /**
     * Packed encoding is delegated to the shared DecimalValuePacker instance.
     */
    public Packer getPacker() { return PACKER; }

    // DOMCustomRecreatable support
    public String defaultElementName() { return "dv"; }

    public void encodeToElement(DOMEncoder encoder, Element myEl) {
        // The value is written as text in the PARSEABLE format, which decodeFromElement reads back
        // with the same format.
        myEl.appendChild(encoder.createTextNode(DecimalValueFormat.PARSEABLE.format(this)));
    }

    public static Object decodeFromElement(DOMDecoder decoder, Element el) {
        String textVal = decoder.getChildTextValue(el).trim();
        ParsePosition pos = new ParsePosition(0);
        Object obj = DecimalValueFormat.PARSEABLE.parseObject(textVal, pos);
        // An index still at 0 means the format consumed nothing, so the text is reported as
        // unparseable.
        if (pos.getIndex()==0) {
            // error
            throw new RuntimeException("Unable to parse decimal value '"+textVal+"'");
        }
        return obj;
    }


}
