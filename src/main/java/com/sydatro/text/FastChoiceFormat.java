package com.sydatro.text;

import com.sydatro.util.Immutable;

import java.text.ChoiceFormat;
import java.text.Format;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>Almost drop in replacement for ChoiceFormat which supports pre-constructed messages inside the
 * choice entries.
 * </p>
 */
public class FastChoiceFormat extends ChoiceFormat implements Immutable {
	////////////////////////////////////////////////////////////////////////// CONSTRUCTION

	/**
	 * Create. Takes a choice pattern like the ChoiceFormat with the addition that the
	 * right side of the limit field of the choice pattern may contain message formats
	 * containing additional substitution arguments.
	 *
	 * @param timezone  the timezone to be applied to Dates inserted by a contained FastMessageFormat.
	 * @param locale    the locale to be applied to Numbers inserted by a contained FastMessageFormat.
	 */
	public FastChoiceFormat(String pattern, TimeZone timezone, Locale locale) {
		super(pattern);
		this.timezone = timezone;
		this.locale = locale;
		// Sized to the number of choice entries, so index i matches getLimits()[i] and
		// getFormats()[i].
		choiceFormatters = new FastMessageFormat[getFormats().length];
		applySubpatterns();
	}

	/**
	 * Creates. Same semantics as {@link #FastChoiceFormat(String,TimeZone,Locale)}
	 */
	public FastChoiceFormat(double[] limits, String[] messages, TimeZone timezone, Locale locale) {
		super(limits, messages);
		this.timezone = timezone;
		this.locale = locale;
		choiceFormatters = new FastMessageFormat[getFormats().length];
		applySubpatterns();
	}

	/**
	 * Same as in FastMessageFormat: Immutability of the object is emulated by
	 * creating and returning a MODIFIED COPY.
	 */
	public FastChoiceFormat withSetFormatByArgumentIndex(int argumentIndex, Format newFormat) {
		FastChoiceFormat copy = (FastChoiceFormat) clone();
		// The copy from clone() shares this array with the original. A fresh array lets the loop
		// replace entries without changing the original.
		copy.choiceFormatters = choiceFormatters.clone();

		for (int i = 0; i < choiceFormatters.length; i++) {
			if (choiceFormatters[i] != null) {
				copy.choiceFormatters[i] = choiceFormatters[i].withSetFormatByArgumentIndex(argumentIndex, newFormat);
			}
		}

		return copy;
	}
	////////////////////////////////////////////////////////////////////////// INTERNAL STATE
	private final Locale                locale;
	private final TimeZone              timezone;
	private FastMessageFormat[]         choiceFormatters;

	private void applySubpatterns() {
		for (int i = 0; i < getFormats().length; i++) {
			// The cast holds because ChoiceFormat keeps its entries as strings.
			String subPat = (String) getFormats()[i];
			// only entries containing an argument get a sub-formatter
			if (subPat.indexOf('{') >= 0) {
				choiceFormatters[i] = new FastMessageFormat(subPat, timezone, locale);
			}
		}
	}
	////////////////////////////////////////////////////////////////////////// FORMATTING.
	Format getFormatter(double value) {
		int idx = 0;
		// The scan stops at the first limit above value, and stepping back selects the entry whose
		// limit is the highest one not above value. For limits {0, 1, 2} and value 1.5 the loop
		// stops at 2 and the entry is 1.
		for (; idx<getLimits().length && value>=getLimits()[idx]; idx++);
		idx--;
		// A value below the first limit, or NaN, leaves -1 here and is mapped to the first entry.
		if (idx < 0) idx = 0;
		// Null when the selected entry holds no '{'. The caller then falls back to plain choice
		// formatting of the number.
		return choiceFormatters[idx];
	}
}
