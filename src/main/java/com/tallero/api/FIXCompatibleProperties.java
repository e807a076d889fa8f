package com.tallero.api;

import com.tallero.book.FIXBookProperties;
import com.tallero.order.FIXOrderProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base class for defining sets of FIX-like properties with names and values, supporting translations and some
 * additional decorations such as prettifying values as value-description pairs at some or all tags, etc.
 */
public abstract class FIXCompatibleProperties implements Cloneable
{
    /** Factory method for new instances */
    public static FIXCompatibleProperties newBookPropertiesInstance()
    {
        return new FIXBookProperties();
    }


    /** Factory method for new instances */
    public static FIXCompatibleProperties newOrderPropertiesInstance()
    {
        return new FIXOrderProperties();
    }


    /**
     * Maps each tag to its field name. _tagsByName is the reverse mapping, and _prettyTagValues is
     * keyed by "tag=value".
     */
    private final Map<String, String> _tagNames;

    private final Map<String, String> _tagsByName;

    private final Map<String, String> _prettyTagValues;

    private final Normalizer _normalizer;

    /**
     * Not final because clone() replaces it with a copy. Keys are ordered by TagStringComparator.
     */
    private SortedMap<String, String> _fieldMap;

    /** if not null, descriptions of problems that might be mistakes, or might be okay */
    private ArrayList<String> _possibleProblems;

    /** if not null, descriptions of problems that are definite mistakes */
    private ArrayList<String> _definiteProblems;

    private String _originalString;


    /** Null normalizer, return value unchanged */
    protected static final Normalizer NO_OP_NORMALIZER = new Normalizer()
    {
        public String getNormalizedForm(String tag, String value)
        {
            return value;
        }
    };


    /** Interface for normalizers, which just normalize individual values */
    protected static interface Normalizer
    {
        String getNormalizedForm(String tag, String value);
    }


    protected FIXCompatibleProperties(Map<String, String> tagNames, Map<String, String> tagsByName, Map<String, String> prettyTagValues, String str, Pattern splitRegex, Normalizer normalizer)
    {
        this._normalizer = normalizer;
        this._prettyTagValues = prettyTagValues;
        this._tagsByName = tagsByName;
        this._tagNames = tagNames;
        this._fieldMap = new TreeMap<String, String>(new TagStringComparator());
        this._originalString = str;
        // Must run last, because put() uses the normalizer and the field map assigned above.
        putFields(str, splitRegex);
    }


    @Override
    public FIXCompatibleProperties clone()
    {
        try
        {
            FIXCompatibleProperties other = (FIXCompatibleProperties)super.clone();
            // The field map and problem lists are copied so that a put on the clone leaves this
            // object unchanged. The TreeMap copy keeps the same comparator. The tag tables and the
            // normalizer are shared.
            other._fieldMap = new TreeMap(this._fieldMap);
            other._possibleProblems = _possibleProblems == null ? null : (ArrayList)_possibleProblems.clone();
            other._definiteProblems = _definiteProblems == null ? null : (ArrayList)_definiteProblems.clone();
            return other;
        }
        catch (CloneNotSupportedException ex)
        {
            // Cannot happen while this class implements Cloneable.
            throw new RuntimeException(ex);
        }
    }


    /**
     * Removes the substring matched by the argument from the string, widening the removed range by one adjacent
     * character, the preceding one or else the following one, if that character is one of the given characters.
     *
     * @param str    The source string
     * @param match  The (successful) matcher
     * @param delete Adjacent characters to remove, if present.
     * @return The resulting string.
     */
    protected static String removeMatchedSubstring(String str, Matcher match, String delete)
    {
        int start = match.start();
        int end = match.end();
        if (start > 0 && delete.indexOf(str.charAt(start - 1)) >= 0) --start; // include a preceding delimiter
        else if (end < str.length() && delete.indexOf(str.charAt(end)) >= 0) ++end; // include a following delimiter
        return str.substring(0, start) + (end >= str.length() ? "" : str.substring(end, str.length()));
    }


    public List<String> getPossibleProblems()
    {
        // The returned view wraps the current list. A later put or remove replaces the list
        // instead of clearing it, so a view taken earlier keeps showing the old results.
        recomputeProblemCache();
        return Collections.unmodifiableList(_possibleProblems);
    }


    /**
     * If not empty, the list of messages each describing a serious problem with the data. Use with
     * {@code getPossibleProblems()}
     *
     * @return a list of messages describing serious problems with the data, never null, maybe empty list
     */
    public List<String> getDefiniteProblems()
    {
        recomputeProblemCache();
        return Collections.unmodifiableList(_definiteProblems);
    }


    /**
     * Recomputes the cached problem lists, if they are currently dirty, which occurs after 'put' etc methods are
     * called.
     */
    private void recomputeProblemCache()
    {
        // Both lists null means the caches are dirty. Both are created before the loop, so check()
        // appends to fresh lists.
        if (_definiteProblems != null && _possibleProblems != null) return;
        _definiteProblems = new ArrayList<String>();
        _possibleProblems = new ArrayList<String>();
        for (Map.Entry<String, String> e : this._fieldMap.entrySet())
        {
            // Each field is checked once, in tag order.
            this.check(e.getKey(), e.getValue());
        }
    }


    /**
     * Checks a single field, registering any problems found (eg by addDefiniteProblem).
     */
    protected abstract void check(String tag, String value);


    /**
     * Checks that the value length does not exceed the maximum and, if mandatory, is not empty.
     */
    protected void checkLength(String tag, String value, int max, boolean isMandatory)
    {
        // value must be non-null. For example, with max 10 and not mandatory, a 12-char value
        // gives "... cannot exceed 10 chars". When mandatory, an empty value is also reported.
        int n = value.length();
        if (n > max || (isMandatory && n < 1))
        {
            addDefiniteProblem(tagDesc(tag) + (isMandatory ? " must be 1 to " : " cannot exceed ") + max + (isMandatory ? " chars ln length" : " chars"));
        }
    }


    /**
     * Checks if in a set of allowed characters for this attribute
     */
    protected void checkSingleCharValue(String tag, String value, String allow)
    {
        // This only raises a possible problem. For example, allow "12" with value "3", or with any
        // value longer than one character, gets flagged.
        if (value.length() != 1 || allow.indexOf(value.charAt(0)) < 0)
        {
            addPossibleProblem("Unrecognized " + tagDesc(tag) + " value '" + value + "', might be okay");
        }
    }


    /** Checks YNness */
    protected void checkYN(String tag, String value)
    {
        // Case-sensitive: only "N" or "Y" pass, so "y" is a definite problem.
        if (value.length() != 1 || "NY".indexOf(value.charAt(0)) < 0)
        {
            addDefiniteProblem("Invalid " + tagDesc(tag));
        }
    }


    /**
     * Checks numericness, and optionally positiveness
     */
    protected void checkNumeric(String tag, String value, boolean requirePositive)
    {
        try
        {
            // Any parse failure counts as not a number. With requirePositive, zero fails as well
            // as negatives.
            DecimalValue d = new DecimalValue(value);
            if (requirePositive && d.signum() <= 0)
            {
                addDefiniteProblem(tagDesc(tag) + " must be positive");
            }
        }
        catch (Exception ex)
        {
            addDefiniteProblem(tagDesc(tag) + " must be a number");
        }
    }


    /**
     * Returns the upper-case form of {@code s} if it is a recognised currency code, or the original string otherwise.
     *
     * @return the normalized string, or the original string.
     */
    protected static String normalizeAsCurrencyCode(String s)
    {
        try
        {
            // Used only to validate the code; the returned currency is discarded. Any exception
            // means the code is not recognised.
            Currency.get(s);
            return s.toUpperCase();
        }
        catch (Exception ex)
        {
            return s;
        }
    }


    /** Unmodifiable view of the map of name=value properties */
    public Map<String, String> getFieldMap()
    {
        return Collections.unmodifiableMap(_fieldMap);
    }


    /**
     * Gets an unmodifiable map of tags to field names of all supported tags.
     *
     * @return an unmodifiable map of tags to field names
     */
    public Map<String, String> getTagNames()
    {
        return Collections.unmodifiableMap(_tagNames);
    }


    /**
     * Gets an unmodifiable map of field names to corresponding tags of all supported tags.
     *
     * @return an unmodifiable map of field names to tags
     */
    public Map<String, String> getTagsByName()
    {
        return Collections.unmodifiableMap(_tagsByName);
    }


    /**
     * Given a FIX field tag or name, returns the tag as a string, or the original arg if it can't be translated.
     *
     * @param tagOrName The tag or name as used by FIX
     * @return The canonical tag
     */
    public String canonicalTag(String tagOrName)
    {
        // Only names are translated. Tags and unknown names pass through unchanged.
        String tag = _tagsByName.get(tagOrName);
        return tag != null ? tag : tagOrName;
    }


    /**
     * Given a FIX field tag or name, returns the corresponding field value in the current object by first calling
     * {@code canonicalTag(String)} to resolve the field name to a tag and returning the value of the corresponding
     * field, if any, or null otherwise.
     *
     * @param tagOrName A FIX field tag or name.
     * @return the corresponding field value, or null otherwise.
     */
    public final String getField(String tagOrName)
    {
        return this.get(canonicalTag(tagOrName));
    }


    public String get(String tag)
    {
        return this._fieldMap.get(tag);
    }


    /**
     * Adds fields from the given string of {@code "[tag][=[value]]"} entries separated by the splitter. Tags may also
     * be given as names.
     *
     * @param str      String as described above
     * @param splitter Regex pattern, such as Pattern.compile("\\.") to split by period
     */
    public final void putFields(String str, Pattern splitter)
    {
        // A null or blank string adds nothing and leaves the caches untouched.
        if (str == null) return;
        str = str.trim();
        if (str.length() == 0) return;
        String[] s = splitter.split(str);
        for (String tagAndValue : s)
        {
            int eq = -1;
            String value = "";
            // The entry is split at the first '='. For example, "44=1=2" gives tag "44" with value
            // "1=2", and a bare "54" gives tag "54" with an empty value.
            if ((eq = tagAndValue.indexOf('=')) >= 0)
            {
                value = tagAndValue.substring(eq + 1);
                tagAndValue = tagAndValue.substring(0, eq);
            }
            putField(tagAndValue, value);
        }
    }


    public final Object putField(String tagOrName, String value)
    {
        return put(canonicalTag(tagOrName), value);
    }


    public Object put(String tag, String value)
    {
        // Any put drops the cached original string and both problem lists. The value is normalized
        // before it is stored, and the previous stored value, or null, is returned.
        this._originalString = null; // invalidate this
        this._definiteProblems = null;
        this._possibleProblems = null;
        return this._fieldMap.put(tag, _normalizer.getNormalizedForm(tag, value));
    }


    public final Object removeField(String tagOrName)
    {
        return remove(canonicalTag(tagOrName));
    }


    public Object remove(String tag)
    {
        // Clears the problem caches so the next query rechecks the remaining fields.
        this._definiteProblems = null;
        this._possibleProblems = null;
        return this._fieldMap.remove(tag);
    }


    /** Adds a message describing a definite problem with the data */
    protected void addDefiniteProblem(String msg)
    {
        if (this._definiteProblems == null) this._definiteProblems = new ArrayList<String>();
        this._definiteProblems.add(msg);
    }


    /** Adds a problem message, presumably the kind that's acceptable if it's what the client intended */
    protected void addPossibleProblem(String msg)
    {
        if (this._possibleProblems == null) this._possibleProblems = new ArrayList<String>();
        this._possibleProblems.add(msg);
    }


    /** Given a field tag or name, returns a description of the form "Name(tag)" */
    public String tagDesc(String tagOrName)
    {
        // A known tag gives "Name(tag)", a known name also gives "Name(tag)", and anything else
        // gives "x(?)".
        String name = this._tagNames.get(tagOrName);
        if (name != null) return name + "(" + tagOrName + ")";
        String tag = this._tagsByName.get(tagOrName);
        if (tag != null) return tagOrName + "(" + tag + ")";
        return tagOrName + "(?)"; // unknown tag or name
    }


    /**
     * Returns the value, followed by a parenthesized description of its meaning if one is known for the tag.
     *
     * @param tag   The FIX tag
     * @param value The value associated with tag
     * @return the value, with its meaning if known
     */
    public String prettyValue(String tag, String value)
    {
        return appendPrettyValue(new StringBuilder(), tag, value).toString();
    }


    /** Helper method to serialize prettified value settings by appending directly into a buffer */
    private StringBuilder appendPrettyValue(StringBuilder buf, String tag, String value)
    {
        buf.append(value);
        // The lookup key is the tag and value joined by '='. If no description exists, only the
        // raw value is appended.
        String s = this._prettyTagValues.get(tag + "=" + value);
        if (s != null) buf.append(" (").append(s).append(")");
        return buf;
    }


    @Override
    public String toString()
    {
        // The original input is returned only while no put has happened. Otherwise the fields are
        // joined with ";" in tag order.
        return _originalString != null ? _originalString : toDelimitedString(";");
    }



    @Override
    public int hashCode()
    {
        // Hash and equality use only the field map. The tag tables, normalizer, problems and
        // subclass are ignored, so book and order properties holding the same fields are equal.
        return this._fieldMap.hashCode();
    }


    @Override
    public boolean equals(Object o)
    {
        return o instanceof FIXCompatibleProperties
                && this._fieldMap.equals(((FIXCompatibleProperties)o)._fieldMap);
    }


    /**
     * Returns the delimited form of the map, as "key=value&lt;delim&gt;key=value".
     *
     * @return the delimited form of the map, as "key=value&lt;delim&gt;key=value"
     */
    public String toDelimitedString(String delim)
    {
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> e : this._fieldMap.entrySet())
        {
            // The delimiter goes only between entries, so an empty map gives "".
            if (buf.length() > 0) buf.append(delim);
            buf.append(e.getKey()).append('=').append(e.getValue());
        }
        return buf.toString();
    }


    /**
     * Creates an HTML table representation of this, followed by possible problems highlighted in yellow and definite
     * problems highlighted in red.
     *
     * @return the HTML table representation
     */
    public String toHTMLString()
    {
        StringBuilder bld = new StringBuilder();
        bld.append("<table border=0 cellpadding=1 cellspacing=0>" + "\n");
        for (Map.Entry<String, String> e : this._fieldMap.entrySet())
        {
            String key = e.getKey();
            String value = e.getValue();
            bld.append("<tr><td>").append(escapeHtml(tagDesc(key))).append("</td>\n<td>=</td>\n<td>");
            bld.append(escapeHtml(prettyValue(key, value))).append("</td></tr>" + "\n");
        }
        // Called after the rows are built; the rows do not depend on the problem lists.
        this.recomputeProblemCache(); // ensure this.possibleProblems and definiteProblems are current
        for (String msg : this._possibleProblems)
            bld.append("<tr><td colspan=3 bgcolor=\"yellow\">").append(escapeHtml(msg)).append("</td></tr>" + "\n");
        for (String msg : this._definiteProblems)
            bld.append("<tr><td colspan=3 bgcolor=\"red\">").append(escapeHtml(msg)).append("</td></tr>" + "\n");
        bld.append("</table>");
        return bld.toString();
    }


    /** Escapes the characters that are special in HTML text */
    private static String escapeHtml(String s)
    {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }


    /**
     * Compares strings first by increasing length, and then alphabetically within each length if two have equal length.
     */
    private static class TagStringComparator implements Comparator<String>
    {
        /** Compares first by string length, ascending, then alphabetically */
        public int compare(String s, String t)
        {
            // Subtracting lengths cannot overflow because both are non-negative. Numeric tags
            // without leading zeros sort numerically, for example "9", "11", "15", "110". Names
            // are sorted by length among them.
            int d = s.length() - t.length();
            if (d == 0) d = s.compareTo(t);
            return d;
        }
    }


}
