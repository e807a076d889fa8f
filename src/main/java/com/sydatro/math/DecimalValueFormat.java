/*
 * Formats and parses DecimalValue numbers, held as a long whole part plus a fraction of up to nine
 * decimal digits, with optional grouping, plus sign, units suffix, currency precision, padding and
 * a compact k/m/b form. Settings are fixed at construction. The withSet methods return this when
 * nothing changes and a new instance otherwise, so shared constants such as DEFAULT can be handed
 * out freely. format converts the supported Number types to a whole part and a fraction and passes
 * them to formatImpl, which builds the digits outward from a fixed point in a char buffer and
 * reports field spans through FieldPosition. parseObject hands number reading to DecimalValue and
 * accepts only ungrouped text whose units, if any, use units format 3.
 */
package com.sydatro.math;

import com.sydatro.util.Currency;
import com.sydatro.util.Immutable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/** DecimalValueFormat is an "immutable" Format subclass that formats and parses DecimalValue values. */
public class DecimalValueFormat extends Format implements Immutable {
	
	/**
	 * Each flag is a distinct power of two, so every value from zero to MAX_FLAGS_VAL (31) is a
	 * valid combination, which the constructor checks.
	 */
	final static int FLAG_GROUPING_USED = 1;
	final static int FLAG_SHOWING_UNITS = 2;
	final static int FLAG_MONEY_PRECISION = 4;
	final static int FLAG_SHOWING_PLUS_SIGN = 8;
	final static int FLAG_COMPACT_FORM = 16;
	final static int MAX_FLAGS_VAL = (FLAG_GROUPING_USED|FLAG_SHOWING_UNITS|FLAG_MONEY_PRECISION|FLAG_SHOWING_PLUS_SIGN|FLAG_COMPACT_FORM);
		
	/**
	 * Static initializers run in textual order, so DEFAULT must stay above every constant derived
	 * from it through withSet calls; otherwise they would call methods on null. Integer.MAX_VALUE
	 * as maximum fraction digits means no cap below the nine digits a fraction holds.
	 */
	public final static DecimalValueFormat DEFAULT = new DecimalValueFormat(0,0,Integer.MAX_VALUE, Locale.US);
	/**
	 * Built with the default locale as read at class initialization; getInstance returns it
	 * whenever the requested locale equals the current default.
	 */
	private final static DecimalValueFormat DEFAULT_FOR_LOCALE = new DecimalValueFormat(0,0,Integer.MAX_VALUE,Locale.getDefault());

	/**
	 * Units shown in units format 3 with no grouping, the only combination with units that
	 * parseObject accepts, so its output can be read back.
	 */
	public final static DecimalValueFormat PARSEABLE=DEFAULT.withSetSpecificUnitsFormat(3);
	/** Grouping (comma separators), no units */
	public final static DecimalValueFormat GROUPED=DEFAULT.withSetGroupingUsed(true);
	/** No grouping, units, whole-ended values free of spurious zero fraction */
	public final static DecimalValueFormat WITH_UNITS=DEFAULT.withSetShowingUnits(true);
	/** Grouping (comma separators), units, whole-ended values free of spurious zero fraction */
	public final static DecimalValueFormat GROUPED_WITH_UNITS=GROUPED.withSetShowingUnits(true);
	/**
	 * Exactly zero fraction digits; formatImpl rounds the fraction half-even into the last whole
	 * digit.
	 */
	public final static DecimalValueFormat WHOLE=DEFAULT.withSetFractionDigits(0,0);
	/** Grouping (comma separators), units, currency precision */
	public final static DecimalValueFormat MONEY_WITH_UNITS=GROUPED_WITH_UNITS.withSetMoneyPrecision(true);
	/** No grouping, no units, currency precision */
	public final static DecimalValueFormat MONEY_NO_GROUPING_OR_UNITS=DEFAULT.withSetMoneyPrecision(true);
	/** Grouping (comma separators), currency precision, no units */
	public final static DecimalValueFormat MONEY_NO_UNITS=GROUPED.withSetMoneyPrecision(true);

	/**
	 * Compact form writes a scaled amount with a k, m or b suffix and ignores width, plus-sign and
	 * integer and fraction FieldPosition settings.
	 */
	public final static DecimalValueFormat COMPACT=DEFAULT.withSetCompactForm(true);
	public static final DecimalValueFormat COMPACT_WITH_UNITS = COMPACT.withSetShowingUnits(true);
		
	/** Instances with an exact number of fraction digits, indexed by that number */
	public final static DecimalValueFormat FRACTION_DIGITS[] = {
	DEFAULT.withSetFractionDigits(0),
	DEFAULT.withSetFractionDigits(1),
	DEFAULT.withSetFractionDigits(2),
	DEFAULT.withSetFractionDigits(3),
	DEFAULT.withSetFractionDigits(4),
	DEFAULT.withSetFractionDigits(5),
	DEFAULT.withSetFractionDigits(6),
	DEFAULT.withSetFractionDigits(7),
	DEFAULT.withSetFractionDigits(8),
	DEFAULT.withSetFractionDigits(9),
	};
	/** Instances with a minimum number of fraction digits, indexed by that number */
	public final static DecimalValueFormat MINIMUM_FRACTION_DIGITS[] = {
	DEFAULT.withSetMinimumFractionDigits(0),
	DEFAULT.withSetMinimumFractionDigits(1),
	DEFAULT.withSetMinimumFractionDigits(2),
	DEFAULT.withSetMinimumFractionDigits(3),
	DEFAULT.withSetMinimumFractionDigits(4),
	DEFAULT.withSetMinimumFractionDigits(5),
	DEFAULT.withSetMinimumFractionDigits(6),
	DEFAULT.withSetMinimumFractionDigits(7),
	DEFAULT.withSetMinimumFractionDigits(8),
	DEFAULT.withSetMinimumFractionDigits(9),
	};
	/** Instances with a maximum number of fraction digits, indexed by that number */
	public final static DecimalValueFormat MAXIMUM_FRACTION_DIGITS[] = {
	DEFAULT.withSetMaximumFractionDigits(0),
	DEFAULT.withSetMaximumFractionDigits(1),
	DEFAULT.withSetMaximumFractionDigits(2),
	DEFAULT.withSetMaximumFractionDigits(3),
	DEFAULT.withSetMaximumFractionDigits(4),
	DEFAULT.withSetMaximumFractionDigits(5),
	DEFAULT.withSetMaximumFractionDigits(6),
	DEFAULT.withSetMaximumFractionDigits(7),
	DEFAULT.withSetMaximumFractionDigits(8),
	DEFAULT.withSetMaximumFractionDigits(9),
	};
	
	public static DecimalValueFormat getInstance() {
		return getInstance(Locale.getDefault());
	}
	
	/**
	 * US and the current default locale map to shared instances, and any other locale gets a new
	 * instance on each call. A null locale matches neither and reaches the constructor, which
	 * throws NullPointerException.
	 */
	public static DecimalValueFormat getInstance(Locale locale) {
		if (Locale.US.equals(locale))
			return DEFAULT;
		else if (Locale.getDefault().equals(locale))
			return DEFAULT_FOR_LOCALE;
		else
			return new DecimalValueFormat(0,0,Integer.MAX_VALUE,0,0,locale,-1);
	}
	
	/**
	 * Delegates with zero widths and units format -1, meaning no specific units format is chosen.
	 */
	DecimalValueFormat(final int flags,final int minimumFractionDigits,final int maximumFractionDigits,final Locale locale) {
		this(flags,minimumFractionDigits,maximumFractionDigits,0,0,locale,-1);
	}
	
	DecimalValueFormat(final int flags,final int minimumFractionDigits,final int maximumFractionDigits,final Locale locale,final int specificUnitsFormat) {
		this(flags,minimumFractionDigits,maximumFractionDigits,0,0,locale,specificUnitsFormat);
	}
	
	DecimalValueFormat(final int flags,final int minimumFractionDigits,final int maximumFractionDigits,
			final int minimumTotalWidth,final int minimumIntegerWidth,final Locale locale,final int specificUnitsFormat) {
		// All arguments are checked before anything is stored, and the locale's symbols are looked
		// up once here and reused by every format call.
		if (flags<0 || flags>MAX_FLAGS_VAL)
			throw new IllegalArgumentException("flags value of "+flags+" is invalid");
		if (minimumFractionDigits<0 || maximumFractionDigits<0 || minimumTotalWidth<0 || minimumIntegerWidth<0)
			throw new IllegalArgumentException("precision and width values must be nonnegative");
		if (locale==null)
			throw new NullPointerException("locale must be non-null");
		this.flags=flags;
		this.minimumFractionDigits=minimumFractionDigits;
		this.maximumFractionDigits=maximumFractionDigits;
		this.minimumTotalWidth=minimumTotalWidth;
		this.minimumIntegerWidth=minimumIntegerWidth;
		this.locale=locale;
		this.unitsFormat=specificUnitsFormat;
		_dfs=new DecimalFormatSymbols(locale);
	}
	
	/**
	 * Instances never change after construction, so returning the same object serves as a copy.
	 */
	@Override public Object clone() {
		return this;
	}
	
	/**
	 * Returning this when the flags already match avoids allocating on repeated setter calls;
	 * otherwise every other setting is copied unchanged. New flags are checked only by the
	 * constructor.
	 */
	DecimalValueFormat withSetFlags(final int newFlags) {
		if (flags==newFlags)
			return this;
		else
			return new DecimalValueFormat(newFlags,minimumFractionDigits,maximumFractionDigits,minimumTotalWidth,minimumIntegerWidth,locale,unitsFormat);
	}
	
	public DecimalValueFormat withSetGroupingUsed(final boolean grouping) {
		return withSetFlags(grouping?flags|FLAG_GROUPING_USED:flags&~FLAG_GROUPING_USED);
	}
	
	public DecimalValueFormat withSetMoneyPrecision(final boolean money) {
		return withSetFlags(money?flags|FLAG_MONEY_PRECISION:flags&~FLAG_MONEY_PRECISION);
	}

	public DecimalValueFormat withSetShowingUnits(final boolean showing) {
		final int newFlags=showing?flags|FLAG_SHOWING_UNITS:flags&~FLAG_SHOWING_UNITS;
		// Both enabling and disabling reset the units format to -1, so turning units on this way
		// drops any format chosen with withSetSpecificUnitsFormat.
		final int newSpecificUnitsFormat=-1;
		if (flags==newFlags && unitsFormat==newSpecificUnitsFormat)
			return this;
		else
			return new DecimalValueFormat(newFlags,minimumFractionDigits,maximumFractionDigits,minimumTotalWidth,minimumIntegerWidth,locale,newSpecificUnitsFormat);
	}
	
	public DecimalValueFormat withSetSpecificUnitsFormat(final int specificUnitsFormat) {
		// Choosing a units format always turns on units display; it cannot set a format while
		// units stay hidden.
		final int newFlags=flags|FLAG_SHOWING_UNITS;
		if (flags==newFlags && unitsFormat==specificUnitsFormat)
			return this;
		else
			return new DecimalValueFormat(newFlags,minimumFractionDigits,maximumFractionDigits,minimumTotalWidth,minimumIntegerWidth,locale,specificUnitsFormat);
	}

	public DecimalValueFormat withSetShowingPlusSign(final boolean showing) {
		final int newFlags=showing?flags|FLAG_SHOWING_PLUS_SIGN:flags&~FLAG_SHOWING_PLUS_SIGN;
		// Unlike withSetShowingUnits, the current units format is kept.
		final int newSpecificUnitsFormat=unitsFormat;
		if (flags==newFlags && unitsFormat==newSpecificUnitsFormat)
			return this;
		else
			return new DecimalValueFormat(newFlags,minimumFractionDigits,maximumFractionDigits,minimumTotalWidth,minimumIntegerWidth,locale,newSpecificUnitsFormat);
	}
	
	public DecimalValueFormat withSetCompactForm(final boolean compact) {
		return withSetFlags(compact?flags|FLAG_COMPACT_FORM:flags&~FLAG_COMPACT_FORM);
	}
	
	public DecimalValueFormat withSetFractionDigits(final int newMinimumFractionDigits,final int newMaximumFractionDigits) {
		if (minimumFractionDigits==newMinimumFractionDigits && maximumFractionDigits==newMaximumFractionDigits)
			return this;
		else
			return new DecimalValueFormat(flags,newMinimumFractionDigits,newMaximumFractionDigits,minimumTotalWidth,minimumIntegerWidth,locale,unitsFormat);
	}

	public DecimalValueFormat withSetFractionDigits(final int digits) {
		return withSetFractionDigits(digits,digits);
	}
	
	/**
	 * The maximum stays unbounded, so digits beyond the minimum appear only when nonzero: with
	 * minimum 2, a fraction of .5 prints as .50 and .125 stays .125.
	 */
	public DecimalValueFormat withSetMinimumFractionDigits(final int minimum) {
		return withSetFractionDigits(minimum,Integer.MAX_VALUE);
	}
	
	/**
	 * The minimum becomes zero, so trailing zeros may be dropped unless rounding happens.
	 */
	public DecimalValueFormat withSetMaximumFractionDigits(final int maximum) {
		return withSetFractionDigits(0,maximum);
	}
	
	/**
	 * Minimum width of the number text including its sign, made up with leading spaces; the units
	 * suffix is not counted.
	 */
	public DecimalValueFormat withSetMinimumTotalWidth(final int width) {
		if (minimumTotalWidth==width)
			return this;
		else
			return new DecimalValueFormat(flags,minimumFractionDigits,maximumFractionDigits,width,minimumIntegerWidth,locale,unitsFormat);
	}

	/**
	 * Minimum width of the part before the decimal separator, counting sign and grouping
	 * separators; leading spaces make up any shortfall.
	 */
	public DecimalValueFormat withSetMinimumIntegerWidth(final int width) {
		if (minimumIntegerWidth==width)
			return this;
		else
			return new DecimalValueFormat(flags,minimumFractionDigits,maximumFractionDigits,minimumTotalWidth,width,locale,unitsFormat);
	}

	/**
	 * Locale.equals with a null argument is false, so a null locale reaches the constructor and
	 * throws NullPointerException.
	 */
	public DecimalValueFormat withSetLocale(final Locale locale) {
		if (this.locale.equals(locale))
			return this;
		else
			return new DecimalValueFormat(flags,minimumFractionDigits,maximumFractionDigits,minimumTotalWidth,minimumIntegerWidth,locale,unitsFormat);
	}
	
	public boolean isGroupingUsed() {
		return (flags&FLAG_GROUPING_USED)!=0;
	}

	public boolean isShowingUnits() {
		return (flags&FLAG_SHOWING_UNITS)!=0;
	}
	
	public boolean isMoneyPrecision() {
		return (flags&FLAG_MONEY_PRECISION)!=0;
	}

	public boolean isShowingPlusSign() {
		return (flags&FLAG_SHOWING_PLUS_SIGN)!=0;
	}
	
	public boolean isCompactForm() {
		return (flags&FLAG_COMPACT_FORM)!=0;
	}
	
	public int getMinimumFractionDigits() {
		return minimumFractionDigits;
	}

	public int getMaximumFractionDigits() {
		return maximumFractionDigits;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public int getUnitsFormat() {
		return unitsFormat;
	}
	
	/**
	 * Merges two formats toward the stricter settings: flags are OR'ed, fraction minimum and
	 * widths take the larger value, fraction maximum the smaller, and this instance's units format
	 * wins unless it is -1. The locale always comes from this instance. The result may have a
	 * maximum below its minimum, which formatImpl resolves by raising the maximum. A new instance
	 * is built even when nothing changes.
	 */
	public DecimalValueFormat combine(DecimalValueFormat format) {
		return new DecimalValueFormat(
				flags|format.flags,
				Math.max(minimumFractionDigits,format.minimumFractionDigits),
				Math.min(maximumFractionDigits,format.maximumFractionDigits),
				Math.max(minimumTotalWidth,format.minimumTotalWidth),
				Math.max(minimumIntegerWidth,format.minimumIntegerWidth),
				locale,
				unitsFormat!=-1?unitsFormat:format.unitsFormat);
	}

	/**
	 * Follows the Format contract: on failure the index is left unchanged, the error index marks
	 * the start and null is returned.
	 */
	@Override public Object parseObject(String source,ParsePosition pos) {
		final int startIndex = pos.getIndex();
		final int endIndex = source.length();
		final boolean unitsUsed = (flags&FLAG_SHOWING_UNITS)!=0;
		// Grouped text, and units in any format other than 3, are refused without reading
		// anything.
		if ((flags&FLAG_GROUPING_USED)!=0 || (unitsUsed && this.unitsFormat!=3)) {
			// a null return from parseObject is to be indicated by leaving the error index set to
			// the initial offset of the attempt and making no changes to the index.
			pos.setErrorIndex(startIndex);
			return null;
		}
		try {
			final DecimalValue val = new DecimalValue();
			// The parser's result is a count within the subsequence; adding startIndex gives the
			// absolute offset just past the number, where units may begin.
			final int unitsOffset = startIndex+val.parseDecimalValue(source.subSequence(startIndex,endIndex),RoundingMode.UNNECESSARY,false);
			// With units enabled, one space after the number marks units: everything from there to
			// the end of source is the units name, so nothing may follow the units. Without that
			// space, the index stops at the end of the number.
			if (unitsUsed && unitsOffset<endIndex && source.charAt(unitsOffset)==' ') {
				final String unitsName = source.substring(unitsOffset+1);
				// This marker text leaves the value's units unset.
				if (!unitsName.equals("[unspecified units]"))
					val.units=Units.get(unitsName);
				pos.setIndex(endIndex);			
			} else {
				pos.setIndex(unitsOffset);
			}						
			return val;			
		} catch (RuntimeException e) {
			// a null return from parseObject is to be indicated by leaving the error index set to
			// the initial offset of the attempt and making no changes to the index.
			pos.setErrorIndex(startIndex);
			return null;
		}
	}
	
	/** When formatting a decimal value, this Field identifies the portion of the representation that
	 * is before the decimal-separator character.
	 *  
	 *  @see FieldPosition
	 */
	public static final int INTEGER_FIELD = 0;										

	/** When formatting a decimal value, this Field identifies the portion of the representation that
	 * is after (and not including) the decimal-separator character.
	 *  
	 *  @see FieldPosition
	 */
	public static final int FRACTION_FIELD = 1;

	/** When formatting a decimal value, this Field identifies the portion of the representation that
	 * specifies the units.
	 * 
	 * @see FieldPosition
	 */
	public static final int UNITS_FIELD = 2;

	/**
	 * A null FieldPosition is tolerated: a stack trace is printed as a warning and a throwaway
	 * position is used. Only DecimalValue inputs carry units; other Number types are converted and
	 * formatted without units, and any other type throws IllegalArgumentException.
	 */
	@Override public StringBuffer format(final Object obj,final StringBuffer toAppendTo,FieldPosition pos) {
		if (pos==null) {
			new Throwable("WARNING: please provide a non-null FieldPosition").printStackTrace();
			pos=new FieldPosition(0); // keep going nonetheless
		}
		if (obj instanceof DecimalValue) { 
			final DecimalValue val = (DecimalValue)obj;
			return formatImpl(val.whole,val.fraction,val.units,toAppendTo,pos);
		} else if (obj instanceof BigDecimal) {
			final DecimalValue val = new DecimalValue((BigDecimal)obj);
			return formatImpl(val.whole,val.fraction,null,toAppendTo,pos);
		} else if (obj instanceof Double || obj instanceof Float) {
			final DecimalValue val = new DecimalValue(((Number)obj).doubleValue());
			return formatImpl(val.whole,val.fraction,null,toAppendTo,pos);
		} else if (obj instanceof Long || obj instanceof Integer || obj instanceof BigInteger || obj instanceof Short || obj instanceof Byte) {
			// Integral types are formatted through their long value with no fraction. A BigInteger
			// outside the long range throws ArithmeticException instead of losing its high bits.
			return formatImpl(obj instanceof BigInteger ? ((BigInteger)obj).longValueExact() : ((Number)obj).longValue(),0,null,toAppendTo,pos);
		} else {
			throw new IllegalArgumentException("DecimalValueFormat cannot format given Object");
		}		
	}

	/**
	 * String form that requests no field positions; the capacity is only an initial size.
	 */
	final String formatImpl(final long whole,final int fraction,final Units units) {
		return formatImpl(whole,fraction,units,new StringBuffer(34),null).toString();
	}

	/**
	 * Either part being negative makes the whole result negative; the fraction is read as nine
	 * decimal digits.
	 */
	StringBuffer formatImpl(final long whole,final int fraction,final Units units,final StringBuffer toAppendTo,final FieldPosition pos) {
		
		int maximumFractionDigits=this.maximumFractionDigits;
		int minimumFractionDigits=this.minimumFractionDigits;
		// Money precision fixes the fraction digits to those of the currency named by the units;
		// null units or any lookup failure falls back to two digits.
		if (isMoneyPrecision()) {
			try {
				final Currency c = Currency.get(units.toString());
				minimumFractionDigits=maximumFractionDigits=c.getNumDecimalDigits();
			} catch (Exception e) {
				minimumFractionDigits=maximumFractionDigits=2;
			}
		}
		// A maximum below the minimum, as combine can produce, is raised to the minimum.
		if (maximumFractionDigits<minimumFractionDigits)
			maximumFractionDigits=minimumFractionDigits;
		
		if (isCompactForm()) {
			// The sign is written here and only absolute values are passed on, so
			// appendCompactAmount sees nonnegative amounts; its digits use DEFAULT's US symbols
			// whatever this format's locale.
			if (whole<0 || fraction<0)
				toAppendTo.append(_dfs.getMinusSign());
			appendCompactAmount(toAppendTo,new DecimalValue(Math.abs(whole),Math.abs(fraction),units));
		} else {
			// Position 26 is where the decimal separator goes: whole digits, grouping separators
			// and sign are written leftwards from it, the separator and fraction digits
			// rightwards. A long's 19 digits, 6 separators and a sign fill the 26 slots on the
			// left; the separator and nine digits fill the 10 on the right.
			final char buf[] = new char[34+2];
			int index=26;
			final int sgn = whole<0||fraction<0?-1:+1;
			long wholeRemaining=Math.abs(whole);
			int fractionRemaining=Math.abs(fraction);
			// fraction digits
			if (maximumFractionDigits<=0) {
				// degenerate case: make sure rounding is handled appropriately
				int lsd=(int)(wholeRemaining%10L);
				// With no fraction digits allowed, the fraction is rounded half-even into the last
				// whole digit and the change added to the whole part, so 13.5 gives 14 and 12.5
				// gives 12.
				int roundedLastDigit=DecimalValue.roundFraction(RoundingMode.HALF_EVEN,sgn,lsd,fractionRemaining);
				wholeRemaining+=roundedLastDigit-lsd;
				fractionRemaining=0;
			}
			// A separator is written only for a nonzero fraction or when digits are required.
			if (fractionRemaining!=0 || minimumFractionDigits>0) {
				buf[index++]=_dfs.getDecimalSeparator();
				int digits=9;
				// Dropped digits are scaled back to full width and rounded half-even into the kept
				// quotient; after rounding, the minimum is raised to the maximum so trailing zeros
				// stay. Example with maximum 2: fraction 999000000 gives quotient 99 and remainder
				// 9000000, rounds to 100, which equals 10^2, so the fraction becomes 0, the whole
				// part gains one and .00 is printed.
				if (maximumFractionDigits<digits) {
					// handle rounding
					final int divisor=DecimalValue._pow10(digits-maximumFractionDigits);
					int remainder=fractionRemaining%divisor;
					if (remainder!=0) {
						remainder*=(DecimalValue.INT_MAX_10_POWER/divisor);
						fractionRemaining=DecimalValue.roundFraction(RoundingMode.HALF_EVEN,sgn,fractionRemaining/divisor,remainder);
						minimumFractionDigits=maximumFractionDigits;
						digits=maximumFractionDigits;
						if (fractionRemaining==DecimalValue._pow10(digits)) {
							fractionRemaining=0;
							wholeRemaining++;
						}
					} else {
						// The dropped digits are all zero, so the kept digits are exact and
						// trailing zeros may still be trimmed below.
						fractionRemaining/=divisor;
						digits=maximumFractionDigits;
					}
				}
				// Trims trailing zeros but keeps at least minimumFractionDigits digits.
				while (digits>minimumFractionDigits && fractionRemaining%10==0) {
					fractionRemaining/=10;
					--digits;
				}
				// Digits are filled right to left from the new end so leading zeros appear:
				// fraction 5 with three digits prints as 005.
				index+=digits;
				for (int i=0;i<digits;i++) {
					buf[index-i-1]=(char)('0'+fractionRemaining%10);
					fractionRemaining/=10;
				}
			}
			// whole digits, written backwards from the decimal separator
			final int end=index;
			index=26;
			// Three digits pass before the first separator; the check itself uses up one count, so
			// resetting to 2 keeps groups of three, as in 1,234,567.
			int digitsBeforeComma=3;
			// do-while writes at least one digit, so a zero whole part prints as 0.
			do {
				if (isGroupingUsed() && digitsBeforeComma--==0) {
					buf[--index]=_dfs.getGroupingSeparator();
					digitsBeforeComma=2;
				}
				buf[--index]=(char)('0'+wholeRemaining%10);
				wholeRemaining/=10;
			} while (wholeRemaining!=0);
			// sign
			if (whole<0 || fraction<0)
				buf[--index]=_dfs.getMinusSign();
			else if (isShowingPlusSign())
				buf[--index]='+';
			// width
			int len=end-index;
			// Padding is the larger of two shortfalls: total width against the whole text, and
			// integer width against the part left of the separator with its sign. Minimum total
			// width 6 and text -1.5 give two leading spaces.
			int width=0;
			if (minimumTotalWidth>0)
				width=Math.max(width,minimumTotalWidth-len);
			if (minimumIntegerWidth>0)
				width=Math.max(width,minimumIntegerWidth-(26-index));
			for (int i=width;i>0;i--)
				toAppendTo.append(' ');
			// Start of the number after padding, the base for the field positions.
			int opos=toAppendTo.length();
			toAppendTo.append(buf,index,len);
			// FieldPosition
			if (pos!=null) {
				// The integer field spans sign, grouping separators and whole digits; the fraction
				// field, reported only when a separator was written, excludes the separator.
				if (pos.getField()==INTEGER_FIELD) {
					pos.setBeginIndex(opos);
					pos.setEndIndex(opos+26-index);
				}
				if (end>26 && pos.getField()==FRACTION_FIELD) {
					pos.setBeginIndex(opos+26+1-index);
					pos.setEndIndex(toAppendTo.length());
				}
			}
			
			
			// Self-check: the text is read back with the locale's separator and minus mapped to
			// '.' and '-' and grouping dropped, then compared by value with the input rounded
			// half-even to the maximum fraction digits; a maximum at or above 1000000000 counts as
			// unbounded. compareTo ignores scale, so 1.50 matches 1.5; a mismatch throws.
			if (DecimalValue.DECIMAL_NUMBER_VERIFY) {
				// re-read the formatted number and compare it with the rounded input value
				final String s = new String(buf,index,end-index);
				BigDecimal decoded;
				if (_dfs.getDecimalSeparator()=='.' && _dfs.getMinusSign()=='-' && !isGroupingUsed()) {
					decoded=new BigDecimal(s);
				} else {
					StringBuffer ts=new StringBuffer();
					for (int j=0;j<s.length();j++) {
						char c=s.charAt(j);
						if (c==_dfs.getDecimalSeparator())
							ts.append('.');
						else if (c==_dfs.getMinusSign())
							ts.append('-');
						else if (c!=_dfs.getGroupingSeparator())
							ts.append(c);
					}
					decoded=new BigDecimal(ts.toString());
				}
				BigDecimal bd = DecimalValue.getBigDecimalValue(whole,fraction);
				if (maximumFractionDigits<1000000000) { 
					bd=bd.setScale(maximumFractionDigits,RoundingMode.HALF_EVEN);
				}
				if (decoded.compareTo(bd)!=0) {
					throw new RuntimeException("formatImpl("+whole+","+fraction+") yielded "+s+", reconstituted "+decoded+" != "+bd); 
				}
			}
		}
		// Units follow one space after the number in both layouts, only when display is on, units
		// are present and their text in unitsFormat is nonempty; the UNITS_FIELD span excludes the
		// space.
		if (isShowingUnits() && units!=null) {
			final String unitsString = units.toString(unitsFormat);
			if (unitsString.length()!=0) {
				toAppendTo.append(' ');
				if (pos!=null && pos.getField()==UNITS_FIELD)
					pos.setBeginIndex(toAppendTo.length());
				toAppendTo.append(unitsString);
				if (pos!=null && pos.getField()==UNITS_FIELD)
					pos.setEndIndex(toAppendTo.length());
			}
		}
		return toAppendTo;
	}
	
	/**
	 * Picks the scale from the place of the most significant digit: 10^9 and up as b, 10^6 as m,
	 * 10^3 as k, dividing half-even and cutting through appendTruncated. Below 1000 the value is
	 * written rounded to a whole number followed by a period. Returns whether digits were dropped;
	 * 1234567 divides to 1.234567, is cut to 1.23 and gets m.
	 */
	public static boolean appendCompactAmount(StringBuffer toAppendTo,DecimalValue val) {
		boolean truncated=false;
		int v = val.getMostSignificantDigitPlace();
		if (v>=9) {
			truncated|=appendTruncated(toAppendTo,3,val.divide(1000000000L,RoundingMode.HALF_EVEN));
			toAppendTo.append("b");
		} else if (v>=6) {
			truncated|=appendTruncated(toAppendTo,3,val.divide(1000000L,RoundingMode.HALF_EVEN));
			toAppendTo.append("m");
		} else if (v>=3) {
			truncated|=appendTruncated(toAppendTo,3,val.divide(1000L,RoundingMode.HALF_EVEN));
			toAppendTo.append("k");
		} else {
			WHOLE.format(val,toAppendTo,new FieldPosition(0)).append(".");
			truncated=val.getLeastSignificantDigitPlace()<0;
		}
		return truncated;
	}
	
	/**
	 * Formats val with DEFAULT, then cuts the appended text to truncatedLength characters plus the
	 * separator. The integer field end locates the separator: if it lands on the limit it is
	 * dropped too (123.456 becomes 123), and if the integer part alone exceeds the limit nothing
	 * is cut and false is returned. Digits are cut, not rounded; true means characters were
	 * removed.
	 */
	public static boolean appendTruncated(StringBuffer toAppendTo,int truncatedLength,DecimalValue val) {
		final int lim = toAppendTo.length()+truncatedLength+1;
		FieldPosition pos = new FieldPosition(0);
		DEFAULT.format(val,toAppendTo,pos);
		final int whole = pos.getEndIndex();
		final int len = whole+1;
		int effectiveLimit=lim;
		if (len==effectiveLimit)
			--effectiveLimit;
		else if (len>effectiveLimit)
			return false;
		if (toAppendTo.length()>effectiveLimit) {
			toAppendTo.setLength(effectiveLimit);
			return true;
		}
		return false;
	}

	/**
	 * Compares flags, fraction digits, units format, symbols and locale; the two minimum widths
	 * are not compared.
	 */
	@Override public boolean equals(Object v) {
		if (this==v)
			return true;
		if (!(v instanceof DecimalValueFormat))
			return false;
		final DecimalValueFormat other=(DecimalValueFormat)v; 
		if (flags!=other.flags)
			return false;
		if (maximumFractionDigits!=other.maximumFractionDigits)
			return false;
		if (minimumFractionDigits!=other.minimumFractionDigits)
			return false;
		if (unitsFormat!=other.unitsFormat)
			return false;
		if (!_dfs.equals(other._dfs))
			return false;
		if (!locale.equals(other.locale))
			return false;
		return true;
	}
	
	@Override public int hashCode() {
		// Hashes the same fields equals compares, so equal formats hash alike.
		int result=flags;
		result=29*result+minimumFractionDigits;
		result=29*result+maximumFractionDigits;
		result=29*result+unitsFormat;
		result=29*result+locale.hashCode();
		result=29*result+_dfs.hashCode();
		return result;
	}
	
	/**
	 * Bit set of the FLAG_ constants, within 0..MAX_FLAGS_VAL.
	 */
	final int flags;
	final int minimumFractionDigits;
	/**
	 * Integer.MAX_VALUE means no limit below nine digits; may sit below the minimum, which
	 * formatImpl corrects.
	 */
	final int maximumFractionDigits;
	final int minimumTotalWidth;
	final int minimumIntegerWidth;
	final Locale locale;
	/**
	 * Passed to Units.toString when writing units; -1 when no specific format was chosen.
	 */
	final int unitsFormat;
	/**
	 * Built from locale in the constructor; supplies the separator, grouping and minus characters.
	 */
	private final DecimalFormatSymbols _dfs;
}
