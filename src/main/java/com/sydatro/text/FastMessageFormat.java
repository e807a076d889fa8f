package com.sydatro.text;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Immutable;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.text.ChoiceFormat;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>A replacement for MessageFormat which uses FastDateFormat for dates and
 * FastChoiceFormat for choices with nested messages.
 * Instances are treated as immutable: the modifying methods return a modified copy.
 * </p>
 */
public class FastMessageFormat extends Format implements Immutable {
	public static LoggingContext log = LoggingContext.Factory.create(FastMessageFormat.class);

	////////////////////////////////////////////////////////////////////////// CONSTRUCTION

	/**
	 * Constructor. Parses the pattern like MessageFormat.
	 */
	public FastMessageFormat(String pattern) {
		this(pattern, TimeZone.getDefault(), Locale.getDefault());
	}
	/**
	 * Constructor. Parses the pattern like MessageFormat.
	 */
	public FastMessageFormat(String pattern, TimeZone timezone) {
		this(pattern, timezone, Locale.getDefault());
	}
	/**
	 * Constructor. Parses the pattern like MessageFormat.
	 */
	public FastMessageFormat(String pattern, Locale locale) {
		this(pattern, TimeZone.getDefault(), locale);
	}
	/**
	 * Constructor. Parses the pattern like MessageFormat.
	 */
	public FastMessageFormat(String pattern, TimeZone timezone, Locale locale) {
		this.timezone = timezone;
		this.locale = locale;
		// The four buffers collect, in order, literal text, argument number, type and modifier,
		// indexed by the ST_ constants.
		StringBuilder[] segments = new StringBuilder[4];

		for (int i = 0; i < segments.length; ++i) segments[i] = new StringBuilder();
		int part = ST_MSG_START;
		int formatNumber = 0;
		boolean inQuote = false;
		int braceStack = 0;
		// -1 means that no format element has been read yet.
		maxOffset = -1;
		for (int i = 0; i < pattern.length(); ++i) {
			char ch = pattern.charAt(i);
			if (part == ST_MSG_START) {
				if (ch == '\'') {
					// A doubled quote in literal text gives one quote and leaves quoting
					// unchanged. For example "it''s" gives "it's".
					if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
						segments[part].append(ch);  // handle doubles
						++i;
					} else {
						inQuote = !inQuote;
					}
				} else if (ch == '{' && !inQuote) {
					// The brace itself is not stored. The element's offset becomes the length of
					// the literal text so far.
					part = ST_OFFSET;
				} else {
					segments[part].append(ch);  // append quoted text to constant section
				}
				continue;
			}
			// Inside an element, quoted text is kept together with its quotes. This lets a nested
			// choice pattern receive it unchanged.
			if (inQuote) {  // just scan to end of quoted section
				segments[part].append(ch);
				if (ch == '\'') inQuote = false;
				continue;
			}
			switch (ch) {
				case ',': {
					// Commas after the type belong to the modifier. This keeps patterns such as
					// "{0,number,#,##0}" and choice patterns intact.
					if (part < ST_FORMAT_MODIFIER) {
						++part;
					}  else {
						segments[part].append(ch);
					}
					break;
				}
				case '{': {
					// Braces of a nested message are counted so that only the matching '}' closes
					// the outer element.
					++braceStack;
					segments[part].append(ch);
					break;
				}
				case '}': {
					if (braceStack == 0) {
						part = ST_MSG_START;
						// makeFormat clears segments 1 to 3 but keeps segment 0. The literal text
						// keeps growing, and each element's offset is its position within it.
						makeFormat(i, formatNumber, segments);
						++formatNumber;
					}  else {
						--braceStack;
						segments[part].append(ch);
					}
					break;
				}
				case '\'': {
					inQuote = true;
					// Fall through so we keep quotes in other parts...
				}
				default: {
					segments[part].append(ch);
					break;
				}
			}
		}
		// A pattern that ends inside a top-level element, for example "a {0", is rejected.
		if (braceStack == 0 && part != ST_MSG_START) {
			maxOffset = -1;
			throw new IllegalArgumentException("Unmatched braces in the pattern.");
		}
		// Only literal text is kept. The offsets array points into this string.
		this.pattern = segments[0].toString();
	}
	
	/**
	 * As in the Format superclass, FastMessageFormat instances are immutable. Instead of
	 * changing this object, the method returns a MODIFIED CLONE of the object.
	 */
	public FastMessageFormat withSetFormatByArgumentIndex(int argumentIndex,	Format newFormat) {
		// The change is applied to a clone. clone() copies the format arrays, so this instance
		// stays unchanged.
		FastMessageFormat copy = (FastMessageFormat) clone();
		copy.setFormatByArgumentIndex(argumentIndex, newFormat);
		return copy;
	}

	public FastMessageFormat withSetFormatsByArgumentIndex(Format[] newFormats) {
		// The change is applied to a clone. clone() copies the format arrays, so this instance
		// stays unchanged.
		FastMessageFormat copy = (FastMessageFormat) clone();
		copy.setFormatsByArgumentIndex(newFormats);
		return copy;
	}

	////////////////////////////////////////////////////////////////////////// INTERNAL STORAGE
	/** locale used for numbers and dates */
	private final Locale   locale;
	/** timezone used for dates, also in embedded message formats */
	private final TimeZone timezone;

	/**
	 * The literal text of the pattern with the format elements removed.
	 */
	private final String pattern;

	////////////////////////////////////////////////////////////////////////// ATTRIBUTES
	/**
	 * Formats.
	 * @serial
	 */
	private Format[] formats;

	/**
	* Formats by argument number. The indexing is IMPORTANT!
	*
	* @serial
	*/
	private Format[] formatsByArgumentIndex;

	/** Positions of the format elements within the literal pattern text. */
	private int[] offsets = new int[10];

	/** Argument numbers of the format elements. */
	private int[] argumentNumbers = new int[10];

	/** Index of the last format element, -1 if there is none. */
	private int maxOffset = -1;

	/**
	 * Defines a field within MessageFormat text.
	 */
	public static class Field extends Format.Field {
		////////////////////////////////////////////////////////////////////////// CONSTRUCTION
		/**   Use serialVersionUID for interoperability. */
		private static final long serialVersionUID = 7899943957617360810L;

		/**
		* Creates a Field with the specified name.
		*
		* @param name Name of the attribute
		*/
		protected Field(String name) {
			super(name);
		}
		////////////////////////////////////////////////////////////////////////// SINGLETON
		/**
		 *  Resolves instances being deserialized to the predefined constants.
		 *
		 * @return resolved object.
		 * @throws InvalidObjectException if the object to resolve is not recognized.
		 */
		@Override
		protected Object readResolve() throws InvalidObjectException {
			// Only Field itself resolves to ARGUMENT. Subclasses must supply their own
			// readResolve.
			if (this.getClass() != Field.class) {
				throw new InvalidObjectException
				("subclass didn't correctly implement readResolve");
			}
			return ARGUMENT;
		}
		////////////////////////////////////////////////////////////////////////// CONSTANTS
		/**  Constant identifying a MessageFormat argument. */
		public final static Field ARGUMENT = new Field("message argument field");
	}


	////////////////////////////////////////////////////////////////////////// GETTER
	/**  Returns the timezone to be used. */
	public TimeZone getTimeZone() {
		return this.timezone;
	}

	/**  Returns the locale to be used. */
	public Locale getLocale() {
		return this.locale;
	}

	public String toPattern() {
		int lastOffset = 0;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i <= this.maxOffset; ++i) {
			// Literal text is re-quoted so that toPattern output can be parsed again into the same
			// literal text.
			copyAndFixQuotes(this.pattern, lastOffset, this.offsets[i], result);
			lastOffset = this.offsets[i];
			result.append('{').append(this.argumentNumbers[i]);
			if (this.formats != null  &&  this.formats[i] != null) {
				Format fmt = this.formats[i];
				if (fmt instanceof DecimalFormat) {
					// Formats are compared with fresh locale instances to recover the keyword. The
					// first equal instance decides the keyword that is written.
					if (fmt.equals(NumberFormat.getInstance(this.locale))) {
						result.append(",number");
					}  else  if (fmt.equals(NumberFormat.getCurrencyInstance(this.locale))) {
						result.append(",number,currency");
					}  else  if (fmt.equals(NumberFormat.getPercentInstance(this.locale))) {
						result.append(",number,percent");
					}  else  if (fmt.equals(NumberFormat.getIntegerInstance(this.locale))) {
						result.append(",number,integer");
					}  else {
						result.append(",number," + ((DecimalFormat)fmt).toPattern());
					}
				}  else  if (fmt instanceof FastDateFormat) {
					if (fmt.equals(FastDateFormat.getDateInstance(DateFormat.DEFAULT, timezone, locale))) {
						result.append(",date");
					}  else  if (fmt.equals(FastDateFormat.getDateInstance(DateFormat.SHORT, timezone, locale))) {
						result.append(",date,short");
					}  else  if (fmt.equals(FastDateFormat.getDateInstance(DateFormat.DEFAULT, timezone, locale))) {
						result.append(",date,medium");
					}  else  if (fmt.equals(FastDateFormat.getDateInstance(DateFormat.LONG, timezone, locale))) {
						result.append(",date,long");
					}  else  if (fmt.equals(FastDateFormat.getDateInstance(DateFormat.FULL, timezone, locale))) {
						result.append(",date,full");
					}  else  if (fmt.equals(FastDateFormat.getTimeInstance(DateFormat.DEFAULT, timezone, locale))) {
						result.append(",time");
					}  else  if (fmt.equals(FastDateFormat.getTimeInstance(DateFormat.SHORT, timezone, locale))) {
						result.append(",time,short");
					}  else  if (fmt.equals(FastDateFormat.getTimeInstance(DateFormat.DEFAULT, timezone, locale))) {
						result.append(",time,medium");
					}  else  if (fmt.equals(FastDateFormat.getTimeInstance(DateFormat.LONG, timezone, locale))) {
						result.append(",time,long");
					}  else  if (fmt.equals(FastDateFormat.getTimeInstance(DateFormat.FULL, timezone, locale))) {
						result.append(",time,full");
					}  else {
						// A date format not equal to any predefined instance is written by its
						// pattern.
						result.append(",date," + ((FastDateFormat)fmt).getPattern());
					}
				}  else  if (fmt instanceof ChoiceFormat) {
					result.append(",choice," + ((ChoiceFormat)fmt).toPattern());
				}
			}
			result.append('}');
		}
		copyAndFixQuotes(this.pattern, lastOffset, this.pattern.length(), result);
		return result.toString();
	}

	/**
	 * Sets the formats by argument index: <code>newFormats[j]</code> is used
	 * for all format elements with argument number <code>j</code>.
	 * Format elements whose argument number is not covered by
	 * <code>newFormats</code> keep their format.
	 *
	 * @param newFormats the new formats to use
	 * @exception NullPointerException if <code>newFormats</code> is null
	 * @see #setFormatByArgumentIndex
	 */
	private void setFormatsByArgumentIndex(Format[] newFormats) {
		// The array is replaced only when newFormats is longer. A shorter array overwrites the
		// leading entries and keeps the later ones.
		if (formatsByArgumentIndex == null  ||  newFormats.length > formatsByArgumentIndex.length) {
			formatsByArgumentIndex = newFormats.clone();
		}  else {
			System.arraycopy(newFormats, 0, formatsByArgumentIndex, 0, newFormats.length);
		}
		for (int i = 0; i <= maxOffset; i++) {
			int j = argumentNumbers[i];
			// Elements whose argument number lies beyond newFormats keep their current format.
			if (j < newFormats.length) {
				if (formats == null && newFormats[j] != null) {
					// The formats array is created lazily and sized like argumentNumbers, so it
					// stays aligned with the offsets.
					formats = new Format[argumentNumbers.length];
				}
				if (formats != null) {
					formats[i] = newFormats[j];
				}
			}
		}
	}

	/**
	 * Sets the format to use for the format elements within the
	 * previously set pattern string that use the given argument
	 * index.
	 * The argument index is part of the format element definition and
	 * represents an index into the <code>arguments</code> array passed
	 * to the <code>format</code> methods or the result array returned
	 * by the <code>parse</code> methods.
	 * <p>
	 * If the argument index is used for more than one format element
	 * in the pattern string, then the new format is used for all such
	 * format elements. If the argument index is not used for any format
	 * element in the pattern string, then the new format is ignored.
	 *
	 * @param argumentIndex the argument index for which to use the new format
	 * @param newFormat the new format to use
	 * @see #setFormatsByArgumentIndex
	 */
	private void setFormatByArgumentIndex(int argumentIndex, Format newFormat) {
		// The array grows to argumentIndex + 1. A negative argumentIndex throws.
		if (formatsByArgumentIndex == null) {
			formatsByArgumentIndex = new Format[argumentIndex + 1];
		}  else  if (argumentIndex >= formatsByArgumentIndex.length) {
			Format[] tmpFormats = new Format[argumentIndex + 1];
			System.arraycopy(formatsByArgumentIndex, 0, tmpFormats, 0, formatsByArgumentIndex.length);
			formatsByArgumentIndex = tmpFormats;
		}
		formatsByArgumentIndex[argumentIndex] = newFormat;

		for (int i = 0; i <= maxOffset; i++) {
			if (argumentNumbers[i] == argumentIndex) {
				// Setting null on an instance without a formats array needs no array, because the
				// elements already use the defaults.
				if (formats == null  &&  newFormat != null) {
					formats = new Format[argumentNumbers.length];
				}
				if (formats != null) {
					formats[i] = newFormat;
				}
			} else  if (formats != null  &&  formats[i] instanceof FastChoiceFormat) {
				// nested choice messages get the new format as well
				formats[i] = ((FastChoiceFormat)formats[i]).withSetFormatByArgumentIndex(argumentIndex, newFormat);
			}
		}
	}



	/**
	* Returns the formats by argument index, or <code>null</code> if none were set.
	*
	* @see #setFormatByArgumentIndex
	*/
	public Format[] getFormatsByArgumentIndex() {
		return formatsByArgumentIndex;
	}

	/**
	 * Gets the formats used for the values passed into
	 * <code>format</code> methods or returned from <code>parse</code>
	 * methods. The indices of elements in the returned array
	 * must be mapped to the indices of elements in
	 * <code>argumentIndex</code> by some external means.
	 *
	 * @return an array of Formats.
	 * @see #setFormatsByArgumentIndex
	 */
	public Format[] getFormats() {
		// The returned array always has maxOffset + 1 entries and is empty when there are no
		// elements. Entries are null when no sub-format was set.
		Format[] re = new Format[this.maxOffset +1];
		if ( this.formats != null ) {
			System.arraycopy(this.formats, 0, re, 0, maxOffset +1);
		}
		return re;
	}


	////////////////////////////////////////////////////////////////////////// FORMATTING - AS DONE IN THE ORIGINAL MessageFormat.

	/**
	 * <p>Formats an array of objects and appends the <code>MessageFormat</code>'s
	 * pattern string, with format elements replaced by the formatted
	 * objects, to the provided <code>StringBuffer</code>.
	 * </p>
	 * <p>The text substituted for the individual format elements is derived from
	 * the current subformat of the format element and the
	 * <code>arguments</code> element at the format element's argument index
	 * as indicated by the first matching line of the following table. An
	 * argument is <i>unavailable</i> if <code>arguments</code> is
	 * <code>null</code> or has fewer than argumentIndex+1 elements.
	 *
	 * <p><table border=1>
	 * <tr>
	 *     <th bgcolor="#ccccff">Subformat
	 *     <th bgcolor="#ccccff">Argument
	 *     <th bgcolor="#ccccff">Formatted Text
	 * <tr>
	 *     <td bgcolor="#eeeeff"><i>any</i>
	 *     <td bgcolor="#eeeeff"><i>unavailable</i>
	 *     <td bgcolor="#eeeeff">"<code>{</code><i>argumentIndex</i><code>}</code>"
	 * <tr>
	 *     <td bgcolor="#eeeeff"><i>any</i>
	 *     <td bgcolor="#eeeeff"><code>null</code>
	 *     <td bgcolor="#eeeeff"><code>"null"</code>
	 * <tr>
	 *     <td bgcolor="#ffffff"><code>null</code>
	 *     <td bgcolor="#ffffff"><i>instanceof Number</i>
	 *     <td bgcolor="#ffffff"><code>NumberFormat.getInstance(getLocale()).format(</code><i>argument</i><code>)</code>
	 * <tr>
	 *     <td bgcolor="#eeeeff"><code>null</code>
	 *     <td bgcolor="#eeeeff"><i>instanceof Date</i>
	 *     <td bgcolor="#eeeeff"><code>FastDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getTimeZone(), getLocale()).format(</code><i>argument</i><code>)</code>
	 * <tr>
	 *     <td bgcolor="#ffffff"><code>null</code>
	 *     <td bgcolor="#ffffff"><i>instanceof String</i>
	 *     <td bgcolor="#ffffff"><i>argument</i>
	 * <tr>
	 *     <td bgcolor="#eeeeff"><code>null</code>
	 *     <td bgcolor="#eeeeff"><i>any</i>
	 *     <td bgcolor="#eeeeff"><code><i>argument</i>.toString()</code>
	 *
	 * </table>
	 * <p>If <code>pos</code> is non-null, and refers to
	 *    <code>Field.ARGUMENT</code>, the location of the first formatted
	 *    string will be returned.
	 *
	 * @param arguments an array of objects to be formatted and substituted.
	 * @param result where text is appended.
	 * @param pos on input: an alignment field, if desired.
	 * On output: the offsets of the alignment field.
	 * @return the string buffer passed in as <code>result</code>, with formatted
	 * text appended
	 * @exception IllegalArgumentException if an argument in the
	 *            <code>arguments</code> array is not of the type
	 *            expected by the format element(s) that use it.
	 */
	public final StringBuffer format(Object[] arguments, StringBuffer result, FieldPosition pos) {
		return subformat(arguments, result, pos, null);
	}


	/**
	 * Specialization of format.
	 *
	 * @see java.text.Format#format
	 */
	@Override
	public final StringBuffer format(Object arguments, StringBuffer result, FieldPosition pos) {
		// A non-array argument throws ClassCastException.
		return subformat((Object[])arguments, result, pos, null);
	}


	/**
	 * Parses the string.
	 *
	 * <p>Caveats: The parse may fail in a number of circumstances.
	 * For example:
	 * If one of the arguments does not occur in the pattern.
	 * If the format of an argument loses information, such as
	 * with a choice format where a large number formats to "many".
	 * If the same argument is repeated in the pattern, but different 
	 * matching strings are used in the text.
	 * If there are two adjacent Strings with Format.none formats.
	 *
	 * @param text The string to parse.
	 * @param pos  Input: The position in the string to start parsing.  Output: The position
	 *             after the parsed text, or the error index if the parse fails.
	 * @return     An array of parsed objects.  This is null if the parse fails.
	 */
	public Object[] parse(String text, ParsePosition pos) {
		// Null text gives an empty array, not null, and pos is left untouched.
		if (text == null) return new Object[0];
		int maximumArgumentNumber = -1;
		for (int i = 0; i <= maxOffset; i++) {
			if (argumentNumbers[i] > maximumArgumentNumber) {
				maximumArgumentNumber = argumentNumbers[i];
			}
		}
		// The result is sized by the highest argument number. Arguments that do not occur in the
		// pattern stay null.
		Object[] result = new Object[maximumArgumentNumber + 1];
		int patOffset = 0;
		int textOffset = pos.getIndex();
		ParsePosition tempStatus = new ParsePosition(0);
		for (int i = 0; i <= maxOffset; ++i) {
			// match up to format
			int len = offsets[i] - patOffset;
			// Literal text must match exactly, character for character.
			if (len != 0 && !pattern.regionMatches(patOffset, text, textOffset, len)) {
				pos.setErrorIndex(textOffset);
				return null;
			}
			textOffset += len;
			patOffset += len;

			// no format: take the text up to the next literal section
			if (formats == null  ||  formats[i] == null) {
				// The end of the format element. Could be the end of
				// the pattern or the beginning of the next element
				int next;
				if (i != maxOffset) {
					next = offsets[i+1];
				}  else {
					next = pattern.length();
				}
				int end;
				if (patOffset >= next) {
					end = text.length();
				} else {
					// An element without a sub-format takes the text up to the next occurrence of
					// the following literal. For pattern "{0} and {1}" and text "a and b",
					// argument 0 is "a". The last element takes the rest of the text.
					end = text.indexOf(pattern.substring(patOffset, next), textOffset);
				}
				if (end < 0) {
					pos.setErrorIndex(textOffset);
					return null;
				}
				String strValue = text.substring(textOffset, end);
				// The "{n}" text written for a missing argument parses back to null instead of to
				// that text.
				if (!strValue.equals("{" + argumentNumbers[i] + "}")) {
					result[argumentNumbers[i]] = text.substring(textOffset, end);
				}
				textOffset = end;
			} else {
				Format fmt  = formats[i];

				tempStatus.setIndex(textOffset);
				result[argumentNumbers[i]] = fmt.parseObject(text, tempStatus);
				// Taking no characters counts as failure, even for a sub-format that could validly
				// match empty text.
				if (tempStatus.getIndex() == textOffset) {
					pos.setErrorIndex(textOffset);
					return null; // leave index as is to signal error
				}
				textOffset = tempStatus.getIndex();
			}
		}
		int len = pattern.length() - patOffset;
		if (len != 0 && !pattern.regionMatches(patOffset, text, textOffset, len)) {
			pos.setErrorIndex(textOffset);
			return null;
		}
		pos.setIndex(textOffset + len);
		return result;
	}   
	
	/**
	 * Parses text from the beginning of a string to produce an object array.
	 * The semantics of the returned values are those for {@link #parse(String text, ParsePosition pos)}.
	 *
	 * @param text the string to parse
	 * @return an array of parsed objects
	 * @exception ParseException if the beginning of the specified string
	 *            cannot be parsed.
	 */
	public Object[] parse(String text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Object[] result = parse(text, pos);
		// An index still at 0 is reported as an error. This includes a successful match of zero
		// characters, such as an empty pattern against empty text.
		if (pos.getIndex() == 0) { // unchanged, returned object is null
			throw new ParseException("MessageFormat parse error!", pos.getErrorIndex());
		}
		return result;
	}
	
	/**
	 * Parses text from a string to produce an object array.
	 * <p>
	 * The method attempts to parse text starting at the index given by
	 * <code>pos</code>.
	 * If parsing succeeds, then the index of <code>pos</code> is updated
	 * to the index after the last character used (parsing does not necessarily
	 * use all characters up to the end of the string), and the parsed
	 * array is returned. The updated <code>pos</code> can be used to
	 * indicate the starting point for the next call to this method.
	 * If an error occurs, then the index of <code>pos</code> is not
	 * changed, the error index of <code>pos</code> is set to the index of
	 * the character where the error occurred, and null is returned.
	 * <p>
	 * The semantics of the returned values are those for {@link #parse(String text, ParsePosition pos)}.
	 *
	 * @param text     the string to parse
	 * @param pos      A <code>ParsePosition</code>, input and output
	 * @return         An array of parsed objects, or null if parse fails.
	 */
	@Override
	public Object parseObject(String text, ParsePosition pos) {
		return parse(text, pos);
	}
	
	////////////////////////////////////////////////////////////////////////// HELPERS

	@Override
	public Object clone() {
		// Format arrays and each contained Format are copied. The with... methods can then change
		// the copy without touching formats shared with this instance.
		FastMessageFormat other = (FastMessageFormat) super.clone(); // shallow copy of the remaining fields.
		if (this.formats != null) {
			other.formats = this.formats.clone();
			for (int i=0; i<formats.length; i++) {
				if (formats[i] != null) {
					other.formats[i] = (Format) formats[i].clone();
				}
			}
		}
		if (this.formatsByArgumentIndex != null) {
			other.formatsByArgumentIndex = this.formatsByArgumentIndex.clone();
			for (int i=0; i<formatsByArgumentIndex.length; i++) {
				if (formatsByArgumentIndex[i] != null) {
					other.formatsByArgumentIndex[i] = (Format) formatsByArgumentIndex[i].clone();
				}
			}
		}
		// Copied so that growing or changing elements in the clone never writes into this
		// instance's arrays.
		other.offsets         = this.offsets.clone();
		other.argumentNumbers = this.argumentNumbers.clone();
		return other;
	}
	
	@Override
	public boolean equals (Object other) {
		if (this == other) return true;
		if (other == null  ||  getClass() != other.getClass()) return false;

		FastMessageFormat that = (FastMessageFormat) other;
		// Whole arrays are compared, including unused slots beyond maxOffset.
		return 
			this.maxOffset                == that.maxOffset   &&
			this.pattern.equals(that.pattern)                 &&
			Utility_objectEquals(this.timezone, that.timezone)&&
			Utility_objectEquals(this.locale, that.locale)    &&
			Utility_arrayEquals(this.offsets, that.offsets)   &&
			Utility_arrayEquals(this.argumentNumbers, that.argumentNumbers) &&
			Utility_arrayEquals(this.formats, that.formats)   &&
			Utility_arrayEquals(this.formatsByArgumentIndex, that.formatsByArgumentIndex);
	}
	
	private static boolean Utility_objectEquals(Object obj1, Object obj2) {
		return (obj1 == null ? obj2 == null : obj1.equals(obj2));
	}

	private static boolean Utility_arrayEquals(Object[] source, Object[] target) {
		return Arrays.equals(source, target);
	}

	private static boolean Utility_arrayEquals(int[] source, int[] target) {
		return Arrays.equals(source, target);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, because equal instances always have equal literal text.
		return pattern.hashCode(); // enough
	}
	
	
	////////////////////////////////////////////////////////////////////////// FORMATTING, STRIPPED DOWN
	/**
	 * Formats an array of objects and appends the <code>MessageFormat</code>'s
	 * pattern string, with format elements replaced by the formatted
	 * objects, to the provided <code>StringBuffer</code>.
	 *
	 * <p>A non-null <code>alignments</code> list is not supported and leads to an
	 * UnsupportedOperationException.
	 *
	 * @param arguments an array of objects to be formatted and substituted.
	 * @param result where text is appended.
	 * @param pos on input: an alignment field, if desired.	On output: the offsets of the alignment field.
	 * @return the string buffer passed in as <code>result</code>, with formatted text appended
	 */
	private StringBuffer subformat(Object[] arguments, StringBuffer result, FieldPosition pos, List alignments) {
		int patOffset = 0;
		int prevResultLen = result.length();
		for (int i = 0; i <= maxOffset; ++i) {
			// Append the literal text before the format element.
	        result.append(pattern.substring(patOffset, offsets[i]));			
			patOffset = offsets[i];
			Format fmt = null;
			Object arg = null;
			String argText = null;
			int argumentNumber = argumentNumbers[i];
			// A missing argument is written back as "{n}", which parse recognizes as absent.
			if (arguments == null  ||  argumentNumber >= arguments.length) {
				result.append("{" + argumentNumber + "}");
				continue;
			}
			arg = arguments[argumentNumber];
			if (arg == null) {
				argText = "null";
			}  else  if (this.formats == null  ||  this.formats[i] == null) {
				if (arg instanceof Number) {
					fmt = NumberFormat.getInstance(this.locale);
				}  else  if (arg instanceof Date) {
					fmt = FastDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, this.timezone, this.locale);
				}  else  if (arg instanceof String) {
					argText = (String)arg;
				}  else {
					argText = arg.toString();
					if (argText == null) argText = "null";
				}
			}  else {
				fmt = this.formats[i];
				if (fmt instanceof FastChoiceFormat) {
					FastChoiceFormat cf = (FastChoiceFormat) formats[i];
					// A choice element needs a Number argument. Any other type throws
					// ClassCastException here.
					double d = ((Number) arg).doubleValue();
					// a nested message is formatted with the whole argument array
					arg = arguments;
					fmt = cf.getFormatter(d);
					// The entry has no nested message, so the plain choice text is used.
					if (fmt == null) {
						argText = cf.format(d);
					}
				}  else  if (fmt instanceof ChoiceFormat) {
					argText = this.formats[i].format(arg);
					// A plain ChoiceFormat result that contains '{' is parsed again as a message
					// on every call, with the full argument array.
					if (argText.indexOf('{') >= 0) {
						fmt = new FastMessageFormat(argText, timezone, locale);
						arg = arguments;
						argText = null;
					}
				}

			}

			// Both public format methods pass null, so this check only affects other callers.
			if (alignments != null) {
				throw new UnsupportedOperationException("Sorry, have to use java.text.MessageFormat instead");
			}

			if (fmt != null) {
				argText = fmt.format(arg);
			}
			int secondArrPos = result.length();
			result.append(argText);
			// Only element 0, the first in pattern order, is reported through pos.
			if (i==0 && pos != null  &&  Field.ARGUMENT.equals(pos.getFieldAttribute())) {
				pos.setBeginIndex(secondArrPos);
				pos.setEndIndex(result.length());
			}				
			prevResultLen = result.length();
		}
		result.append(pattern.substring(patOffset, this.pattern.length()));		
		if (alignments != null) {
			if (prevResultLen != result.length()) {
				throw new UnsupportedOperationException("Sorry, have to use java.text.MessageFormat instead");
			}
		}
		return result;
	}	
	
	
	////////////////////////////////////////////////////////////////////////// INTERNALS

	/**
	 * List of field types.
	 */
	private static final String[] typeList = {
		"", "", "number",
			"", "date", "", "time", "", "choice" };

  /**
   * List of number modifiers.
   */
	private static final String[] modifierList = {
			"", "", "currency", "", "percent", "", "integer" };

	/**
	 * List of date modifiers.
	 */
	private static final String[] dateModifierList = {
			"", "", "short", "", "medium", "", "long", "", "full" };

	/**
	 * Field position indices for parsing format elements.
	 */
	private static final int ST_MSG_START        = 0;
	private static final int ST_OFFSET           = 1;
	private static final int ST_FORMAT_TYPE      = 2;
	private static final int ST_FORMAT_MODIFIER  = 3;
	
	/**
	 * Creates a format element according to the elements in the element buffers.
	 * The argument, type and modifier buffers are cleared afterwards.
	 */
	private void makeFormat(int position, int offsetNumber, StringBuilder[] textSegments) {
		String[] segments = new String[textSegments.length];
		for (int i = 0; i < segments.length; ++i) {
			segments[i] = textSegments[i].toString();
		}
		int argNumber;
		try {
			// The argument number must be a plain decimal integer. Integer.parseInt does not trim,
			// so "{ 0}" is rejected.
			argNumber = Integer.parseInt(segments[1]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("can't parse argument number " + segments[1] + " in position " + position);
		}
		if (argNumber < 0) {
			throw new IllegalArgumentException("negative argument number " + argNumber + " in position " + position);
		}
		// All three arrays are doubled together so that their indexes stay aligned. The 11th
		// element grows them from 10 to 20.
		if (offsetNumber >= offsets.length) {
			int newLength = offsets.length * 2;
			Format[] newFormats = (this.formats == null ? null : new Format[newLength]);
			int[] newOffsets = new int[newLength];
			int[] newArgumentNumbers = new int[newLength];
			if (this.formats != null) {
				System.arraycopy(this.formats, 0, newFormats, 0, maxOffset + 1);
			}
			System.arraycopy(offsets, 0, newOffsets, 0, maxOffset + 1);
			System.arraycopy(argumentNumbers, 0, newArgumentNumbers, 0, maxOffset + 1);
			this.formats = newFormats;
			offsets = newOffsets;
			argumentNumbers = newArgumentNumbers;
		}
		// Kept so that a rejected type or choice pattern can restore the previous element count
		// before throwing.
		int oldMaxOffset = maxOffset;
		maxOffset = offsetNumber;
		offsets[offsetNumber] = segments[0].length();
		argumentNumbers[offsetNumber] = argNumber;
		Format newFormat = null;
		// An empty or missing type matches index 0 and gets no format. Keywords sit at even
		// indices of the list.
		switch (FastMessageFormat.findKeyword(segments[2], FastMessageFormat.typeList)) {
			case 0: {
				break;
			}
			case 1:
			case 2: {  // number
				switch (FastMessageFormat.findKeyword(segments[3], FastMessageFormat.modifierList)) {
					case 0: { // default
						newFormat = NumberFormat.getInstance(locale);
						break;
					}
					case 1:
					case 2: { // currency
						newFormat = NumberFormat.getCurrencyInstance(locale);
						break;
					}
					case 3:
					case 4: { // percent
						newFormat = NumberFormat.getPercentInstance(locale);
						break;
					}
					case 5:
					case 6: { // integer
						newFormat = NumberFormat.getIntegerInstance(locale);
						break;
					}
					// A modifier that is not a keyword (index -1) is used as a DecimalFormat
					// pattern in the element's locale.
					default: { // pattern
						newFormat = new DecimalFormat(segments[3], new DecimalFormatSymbols(locale));
						break;
					}
				}
				break;
			}
			case 3:
			case 4: {  // date
				switch (FastMessageFormat.findKeyword(segments[3], FastMessageFormat.dateModifierList)) {
					case 0: { // default
						newFormat = FastDateFormat.getDateInstance(DateFormat.DEFAULT, timezone, locale);
						break;
					}
					case 1:
					case 2: { // short
						newFormat = FastDateFormat.getDateInstance(DateFormat.SHORT, timezone, locale);
						break;
					}
					case 3:
					case 4: { // medium
						newFormat = FastDateFormat.getDateInstance(DateFormat.DEFAULT, timezone, locale);
						break;
					}
					case 5:
					case 6: { // long
						newFormat = FastDateFormat.getDateInstance(DateFormat.LONG, timezone, locale);
						break;
					}
					case 7:
					case 8: { // full
						newFormat = FastDateFormat.getDateInstance(DateFormat.FULL, timezone, locale);
						break;
					}
					// A modifier that is not a keyword is used as a date pattern in the element's
					// time zone and locale.
					default: { // SimpleDateFormat pattern
						newFormat = FastDateFormat.getInstance(segments[3], timezone, locale);
						break;
					}
				}
				break;
			}
			case 5:
			case 6: {  // time
				switch (FastMessageFormat.findKeyword(segments[3], FastMessageFormat.dateModifierList)) {
					case 0: {// default
						newFormat = FastDateFormat.getTimeInstance(DateFormat.DEFAULT, timezone, locale);
						break;
					}
					case 1:
					case 2: {// short
						newFormat = FastDateFormat.getTimeInstance(DateFormat.SHORT, timezone, locale);
						break;
					}
					case 3:
					case 4: {// medium
						newFormat = FastDateFormat.getTimeInstance(DateFormat.DEFAULT, timezone, locale);
						break;
					}
					case 5:
					case 6: {// long
						newFormat = FastDateFormat.getTimeInstance(DateFormat.LONG, timezone, locale);
						break;
					}
					case 7:
					case 8: {// full
						newFormat = FastDateFormat.getTimeInstance(DateFormat.FULL, timezone, locale);
						break;
					}
					default: { // SimpleDateFormat pattern
						newFormat = FastDateFormat.getInstance(segments[3], timezone, locale);
						break;
					}
				}
				break;
			}
			case 7:
			case 8: {  // choice
				try {
					// Any failure while building the choice format is logged and rethrown as
					// IllegalArgumentException.
					newFormat = new FastChoiceFormat(segments[3], timezone, locale);
				}  catch (Exception e) {
					log.info("makeFormat: pattern incorrect", e);
					maxOffset = oldMaxOffset;
					throw new IllegalArgumentException("Choice Pattern incorrect");
				}
				break;
			}
			default: {
				maxOffset = oldMaxOffset;
				throw new IllegalArgumentException("unknown format type at position " + position);
			}
		}
		// The formats array is created only when the first real format appears. While it is null,
		// every element is formatted by the type of its argument.
		if (formats == null  &&  newFormat != null) {
			formats = new Format[offsets.length];
		}
		if (formats != null) {
			formats[offsetNumber] = newFormat;
		}
		// Segment 0 is left alone because it accumulates the literal text of the whole pattern.
		textSegments[1].setLength(0);   // throw away other segments
		textSegments[2].setLength(0);
		textSegments[3].setLength(0);
	}

	/** Returns the index of the trimmed, lower-cased keyword in the list, or -1. */
	private static final int findKeyword(String s, String[] list) {
		// Matching ignores case and surrounding blanks, so " Short " matches "short".
		s = s.trim().toLowerCase();
		for (int i = 0; i < list.length; ++i) {
			if (s.equals(list[i])) return i;
		}
		return -1;
	}

	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {

		in.defaultReadObject();

		// Deserialized state is rejected when the arrays are too short for maxOffset.
		boolean isValid = maxOffset >= -1 && formats == null
				|| formats.length > maxOffset && offsets.length > maxOffset && argumentNumbers.length > maxOffset;
		if (isValid) {
			int lastOffset = pattern.length() + 1;
			// Offsets are checked from the last element backwards. Each must be non-negative and
			// no larger than the next one.
			for (int i = maxOffset; i >= 0; --i) {
				if ((offsets[i] < 0) || (offsets[i] > lastOffset)) {
					isValid = false;
					break;
				} else {
					lastOffset = offsets[i];
				}
			}
		}
		if (!isValid) {
			throw new InvalidObjectException
					("Could not reconstruct MessageFormat from corrupt stream.");
		}
	}

	/**
	 * Copies chars from the source to the target, quoting braces and single quotes.
	 */
	private static final void copyAndFixQuotes(String source, int start, int end, StringBuffer target) {
		// Braces and apostrophes are quoted so that the output parses back to the same literal
		// text. For example "it's {x}" becomes "it''s '{'x'}'".
		for (int i = start; i < end; ++i) {
			char ch = source.charAt(i);
			if (ch == '{') {
				target.append("'{'");
			}  else  if (ch == '}') {
				target.append("'}'");
			}  else  if (ch == '\'') {
				target.append("''");
			}  else {
				target.append(ch);
			}
		}
	}
}
