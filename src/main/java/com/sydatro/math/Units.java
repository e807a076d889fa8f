package com.sydatro.math;

import com.sydatro.map.LRUHashMap;
import com.sydatro.nio.Packable;
import com.sydatro.nio.Packer;
import com.sydatro.util.Currency;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Describes units of measurement as a product of dimensions, each raised to an integer
 * power (eg, dollars/apple).<br><br>
 *
 * Units are described by dimensions.  A dimension is a unique name that can be used as a
 * unit of measure.  Examples of dimensions might be "inches", "centimeters", "feet", and so on.
 * The Units class doesn't come with a set list of dimensions.<br><br>
 *
 * The Units class may be thought of as a factory.  Units objects, once created, cannot be
 * changed.  Units with one or two dimensions are cached and shared.<br><br>
 *
 * This class is Externalizable.
 */
public class Units implements WireCompatible, Externalizable, Immutable, Packable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(Units.class);
    static final long publicSerialVersionUID = serialVersionUID;

    /**
     * This string means the units are not specified.
     */
    static final String UNSPECIFIED_UNITS_STRING = "[unspecified units]";

    /**
     * Format as each dimension prefers, or FMT_MATH if the dimensions prefer different formats.
     */
    static final int FMT_UNSPECIFIED = -1;
    public static final int FMT_MATH = 0;
    public static final int FMT_INVERTED_RATIO = 1;
    public static final int FMT_VERBOSE = 2;
    public static final int FMT_PACKED = 3;

    interface DimensionFactory
    {
        /**
         * Returns a new instance of an object that is (or implements) a Dimension.
         */
        Dimension get(String name);
    }

    static class StringDimensionFactory implements DimensionFactory
    {
        public Dimension get(String name) {
            return new StringDimension(name);
        }
    }

    static class CurrencyDimensionFactory implements DimensionFactory
    {
        public Dimension get(String name) {
            return Currency.get(name);
        }
    }

    /**
     * The row index of each entry is what writeExternal writes and readExternal reads back to
     * choose a factory. Reordering or inserting rows changes the meaning of existing streams;
     * append new rows only.
     */
    static final Object[][] mapping = {
        { StringDimension.class, new StringDimensionFactory() },
        { Currency.class, new CurrencyDimensionFactory() },
    };

    /**
     * Exception for operations with units that don't match.
     */
    public static class UnitsMismatchException extends ArithmeticException implements WireCompatible
    {
        private static final long serialVersionUID = SerialVersionHelper.getUID(UnitsMismatchException.class);
        public UnitsMismatchException(String s) {
            super(s);
        }
    }

    /**
     * Used for cache linked list
     */
    private static class CacheEntry
    {
        /**
         * next is volatile so that a chain cut made by one thread is seen by other threads walking
         * the same slot.
         */
        volatile CacheEntry next;
        final Units units;
        CacheEntry(CacheEntry next, Units units)
        {
            this.next = next;
            this.units = units;
        }
    }

    /**
     * Cache of Units parsed from packed strings.
     */
    private static final Map<String, Units> PACKED_STRING_CACHE = new LRUHashMap<>(100, 1000);
    
    /**
     * Shared empty arrays
     */
    private static final int[] EMPTY_INT_ARRAY = new int[0];
    /**
     * IDENTITY is built by the no-argument constructor, which reads these arrays, so they must
     * stay declared above IDENTITY; otherwise static initialization would hand it null arrays.
     */
    private static final Dimension[] EMPTY_DIMENSION_ARRAY = new Dimension[0];

    /**
     * This cache is for Units of a single dimension to an arbitrary power.  It is a fixed
     * number of slots, each holding a short chain of entries.
     */
    private static final int ONE_D_CACHE_SLOTS = 53;
    /**
     * Max number of entries per cache slot
     */
    private static final int ONE_D_CACHE_CHAIN_SIZE = 3;
    private static final CacheEntry[] oneDCacheHeads = new CacheEntry[ONE_D_CACHE_SLOTS];
    

    /**
     * This cache is for Units of two dimensions, each to an arbitrary power.
     */
    private static final int TWO_D_CACHE_SLOTS = 137;
    /**
     * Max number of entries per cache slot
     */
    private static final int TWO_D_CACHE_CHAIN_SIZE = 3;
    private static final CacheEntry[] twoDCacheHeads = new CacheEntry[TWO_D_CACHE_SLOTS];
    

    /**
     * Shared exponent arrays for one and two dimension Units with small exponents, indexed by
     * exponent - MIN_DIRECT_EXPONENT.  The slots for an exponent of 0 are null.
     */
    private static final int MIN_DIRECT_EXPONENT = -2;
    private static final int MAX_DIRECT_EXPONENT = 2;
    /**
     * These arrays are shared by every Units with small exponents, which is why getExponents()
     * results must never be written to. For example, exponent -1 maps to index -1 -
     * MIN_DIRECT_EXPONENT = 1, giving { -1 }.
     */
    private static final int[][] DIRECT_SINGLE_EXPONENT = { { -2 }, { -1 }, null, { 1 }, { 2 } };
    private static final int[][][] DIRECT_DOUBLE_EXPONENT = {
        { { -2, -2 }, { -2, -1 }, null, { -2, 1 }, { -2, 2 } },
        { { -1, -2 }, { -1, -1 }, null, { -1, 1 }, { -1, 2 } },
        null,
        { { 1, -2 }, { 1, -1 }, null, { 1, 1 }, { 1, 2 } },
        { { 2, -2 }, { 2, -1 }, null, { 2, 1 }, { 2, 2 } },
    };
    
    /**
     * Units object with no dimensions.  This can be changed into another Units object
     * by multiplying it with another object.  Units that have no dimensions could be
     * considered unitless.
     */
    public static final Units IDENTITY = new Units();

    private int[] _exponents;
    private Dimension[] _dimensions;
    private transient int _hash = 0;
    
    /**
     * Gets the Units object for a dimension raised to the 1st power
     */
    public static Units get(Dimension dimension)
    {
        return get(dimension, 1);
    }

    /**
     * Gets the Units object that is a dimension raised to the "exponent" power
     */
    public static Units get(Dimension dimension, int exponent)
    {
        // Any dimension to the power 0 is IDENTITY.
        if (exponent == 0) {
            return IDENTITY;
        }
        // Example: exponent 2 and a dimension hash of 10 give 2 * 137 + 10 = 284, and 284 % 53 =
        // 19.
        int hash = exponent * 137 + dimension.hashCode();
        if (hash < 0) {
            hash = -hash;
        }
        hash = hash % ONE_D_CACHE_SLOTS;

        CacheEntry prev = null;
        CacheEntry entry = oneDCacheHeads[hash];
        int count = 0;
        // Entries past the chain limit are unlinked while walking. New Units are prepended, so the
        // oldest fall off first.
        while (entry != null) {
            Units units = entry.units;
            if (units._exponents[0] == exponent && units._dimensions[0].equals(dimension)) {
                return units;
            }
            prev = entry;
            entry = entry.next;
            count++;
            if (count >= ONE_D_CACHE_CHAIN_SIZE) {
                // Make sure that the chain of entries stays short.
                prev.next = null;
            }
        }
        // It is not in the cache.  Put it there.
        Units units = new Units();
        units.init(dimension, exponent);
        // There is no lock, so two threads can each insert an equal Units and one entry may be
        // lost. Callers must compare Units with equals, not ==.
        oneDCacheHeads[hash] = new CacheEntry(oneDCacheHeads[hash], units);
        return units;
    }
    
    /**
     * Gets the Units object that is the 1st dimension to exponent1 power multiplied by
     * the 2nd dimension to the exponent2 power.  If both dimensions are the same, this
     * method may behave differently (to be most efficient).
     */
    public static Units get(Dimension dimension1, int exponent1, Dimension dimension2, int exponent2)
    {
        if (exponent1 == 0) {
            return get(dimension2, exponent2);
        }
        else if (exponent2 == 0) {
            return get(dimension1, exponent1);
        }
        // Putting the pair into compareTo order gives (a, b) and (b, a) the same slot and the same
        // stored arrays, matching the sorted order the rest of the class relies on.
        int compare = dimension1.compareTo(dimension2);
        if (compare == 0) {
            // Equal dimensions collapse to a single dimension. If the exponents sum to 0, this
            // yields IDENTITY.
            return get(dimension1, exponent1 + exponent2);
        }
        if (compare > 0) {
            // So dimension1 is always less than dimension2
            Dimension tempDimension = dimension1;
            dimension1 = dimension2;
            dimension2 = tempDimension;
            int tempExponent = exponent1;
            exponent1 = exponent2;
            exponent2 = tempExponent;
        }
        // The arithmetic may overflow; it only needs to be deterministic for the same ordered
        // pair.
        int hash = ((exponent1 * TWO_D_CACHE_SLOTS + dimension1.hashCode()) *
                    TWO_D_CACHE_SLOTS + exponent2) * TWO_D_CACHE_SLOTS + dimension2.hashCode();
        if (hash < 0) {
            hash = -hash;
        }
        hash = hash % TWO_D_CACHE_SLOTS;

        CacheEntry prev = null;
        CacheEntry entry = twoDCacheHeads[hash];
        int count = 0;
        while (entry != null) {
            Units units = entry.units;
            if (units._exponents[0] == exponent1 && units._exponents[1] == exponent2 &&
                units._dimensions[0].equals(dimension1) && units._dimensions[1].equals(dimension2)) {
                return units;
            }
            prev = entry;
            entry = entry.next;
            count++;
            if (count >= TWO_D_CACHE_CHAIN_SIZE) {
                // Make sure that the chain of entries stays short.
                prev.next = null;
            }
        }
        // It is not in the cache.  Put it there.
        Units units = new Units();
        units.init(dimension1, exponent1, dimension2, exponent2);
        twoDCacheHeads[hash] = new CacheEntry(twoDCacheHeads[hash], units);
        return units;
    }
    
    /**
     * dimensions is an array of dimensions with corresponding powers in exponents.
     * In other words, the Units objects that this returns is the product of all the
     * dimensions in individual Units objects.
     */
    public static Units get(Dimension[] dimensions, int[] exponents)
    {
        // Copies are made because getNoCopy sorts and compacts the arrays in place.
        return getNoCopy(dimensions.clone(), exponents.clone());
    }
    
    /**
     * Creates an instance of Units from the given string.  The string must be in the format
     * given from the Units.toString(Units.FMT_PACKED) call.  An exception will be thrown if this
     * is an invalid form.
     */
    public static Units get(String s)
    {
        // Results are cached by the exact string, so equal units written differently get separate
        // entries.
        Units units = PACKED_STRING_CACHE.get(s);
        if (units != null) {
            return units;
        }

        // Only create StringDimensions if the string starts with '^'
        boolean dontCreateStringDimensions = !(s.length() > 0 && s.charAt(0) == '^');

        // Delimiters are returned as tokens so that '/' can flip the sign of later exponents.
        // Dimension names therefore round-trip only if their toString has no space, '/' or '^' and
        // does not start with a digit.
        StringTokenizer st = new StringTokenizer(s, " /^", true);
        int direction = 1;
        units = Units.IDENTITY;
        Dimension dimension = null; // The current dimension being parsed
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals(" ") || token.equals("^")) {
                // This delimiter must be bracketing a number
                continue;
            }
            // Only one '/' is allowed; everything after it is in the denominator.
            if (token.equals("/")) {
                if (direction == -1) {
                    throw new IllegalArgumentException("Units string " + s + " has multiple / symbols");
                }
                direction = -1;
                continue;
            }
            // A number follows a dimension that was already multiplied in once, so only the
            // remaining power is added. For "a^3/b^2", a adds 1 and then 3 - 1 = 2; after '/', b
            // adds -1 and then (2 - 1) * -1 = -1, giving b^-2.
            if (Character.isDigit(token.charAt(0))) {
                // The dimension was already added once, so add the remaining power
                units = Units.forMultiply(units, Units.get(dimension, (Integer.parseInt(token) - 1)*direction));
            }
            else {
                try {
                    // Currency is tried first. Other names are accepted only when the string
                    // starts with '^', which is the prefix toString(FMT_PACKED) writes when not
                    // every dimension is a Currency.
                    dimension = Currency.get(token);
                }
                catch (IllegalArgumentException e) {
                    if (dontCreateStringDimensions) {
                        throw e;
                    }
                    dimension = new StringDimension(token);
                }
                units = Units.forMultiply(units, Units.get(dimension, direction));
            }
        }
        // An empty string or "/" parses to IDENTITY, and that result is cached too.
        PACKED_STRING_CACHE.put(s, units);
        return units;
    }

    /**
     * Used only by a factory to get an instance when arrays have already been cloned.
     * Note, the provided instances of the arrays are *not* cloned.  The dimensions
     * and exponents arrays will be reordered.
     */
    private static Units getNoCopy(Dimension[] dimensions, int[] exponents)
    {
        if (exponents.length != dimensions.length) {
            throw new IllegalArgumentException("exponents and dimensions arrays must be the same length");
        }
        // Sort the dimensions into order
        for (int i = dimensions.length; i >= 2; i--) {
            for (int j = 0; j + 1 < i; j++) {
                // This is a bubble sort by compareTo, which brings equal dimensions together for
                // the merge below.
                if (dimensions[j].compareTo(dimensions[j+1]) > 0) {
                    Dimension dimension = dimensions[j+1];
                    dimensions[j+1] = dimensions[j];
                    dimensions[j] = dimension;
                    int exponent = exponents[j+1];
                    exponents[j+1] = exponents[j];
                    exponents[j] = exponent;
                }
            }
        }

        // Now, any duplicate dimension must be adjacent and combined
        int len = 0;
        for (int i = 0; i < dimensions.length; i++) {
            // A combined exponent can reach 0; the next pass removes it.
            if (len > 0 && dimensions[len-1].equals(dimensions[i])) {
                // Combine the exponents
                exponents[len-1] = exponents[len-1] + exponents[i]; 
            }
            else {
                if (i != len) {
                    // Only move if an earlier slot was freed
                    exponents[len] = exponents[i];
                    dimensions[len] = dimensions[i];
                }
                len++;
            }
        }

        // Remove all zero exponents
        int tempLen = len;
        // This pass compacts in place, leaving only nonzero exponents in the first len slots.
        len = 0;
        for (int i = 0; i < tempLen; i++) {
            if (exponents[i] != 0) {
                if (i != len) {
                    exponents[len] = exponents[i];
                    dimensions[len] = dimensions[i];
                }
                len++;
            }
        }
        
        // Make the sizes of the arrays right
        if (len < dimensions.length) {
            int[] tempExponents = new int[len];
            System.arraycopy(exponents, 0, tempExponents, 0, len);
            exponents = tempExponents;
            Dimension[] tempDimensions = new Dimension[len];
            System.arraycopy(dimensions, 0, tempDimensions, 0, len);
            dimensions = tempDimensions;
        }
        // The result does not come from the one- or two-dimension caches, and an empty result is a
        // new instance rather than IDENTITY.
        return new Units(dimensions, exponents);
    }
    
    public Units()
    {
        _exponents = EMPTY_INT_ARRAY;
        _dimensions = EMPTY_DIMENSION_ARRAY;
    }
    
    /**
     * Initializes this Units instance with the given dimension and exponent
     */
    private void init(Dimension dimension, int exponent)
    {
        // Exponent 0 never reaches here from get(), so the null slot of the shared table is not
        // selected.
        if (exponent >= MIN_DIRECT_EXPONENT && exponent <= MAX_DIRECT_EXPONENT) {
            _exponents = DIRECT_SINGLE_EXPONENT[exponent - MIN_DIRECT_EXPONENT];
        }
        else {
            _exponents = new int[] { exponent };
        }
        _dimensions = new Dimension[] { dimension };
    }
    
    /**
     * Initializes this Units instance with a Units for dimension1 raised to exponent1 multiplied
     * by dimension2 raised to exponent2.  This is not the same as the sum of two dimensions.
     */
    private void init(Dimension dimension1, int exponent1, Dimension dimension2, int exponent2)
    {
        if (exponent1 >= MIN_DIRECT_EXPONENT && exponent1 <= MAX_DIRECT_EXPONENT &&
            exponent2 >= MIN_DIRECT_EXPONENT && exponent2 <= MAX_DIRECT_EXPONENT) {
            // Both exponents must lie within the direct range to use the shared pair table.
            _exponents = DIRECT_DOUBLE_EXPONENT[exponent1 - MIN_DIRECT_EXPONENT][exponent2 - MIN_DIRECT_EXPONENT];
        }
        else {
            _exponents = new int[] { exponent1, exponent2 };
        }
        _dimensions = new Dimension[] { dimension1, dimension2 };
    }
    
    /**
     * The given args must already be "cloned".  This is used only in factory settings.
     */
    Units(Dimension[] dimensions, int[] exponents)
    {
        // Callers must pass arrays that are sorted by compareTo, free of duplicates and zero
        // exponents, and not shared with anything that changes them. equals and weightedUnion
        // depend on this.
        _dimensions = dimensions;
        _exponents = exponents;
    }

    /**
     * Gets the Units instance that cancels out this one, so that multiplying this Units with the
     * inverse() Units results in no dimensions.
     */
    public Units inverse()
    {
        // Three or more dimensions keep their order when negated, so the dimensions array is
        // shared with the result.
        int len = _exponents.length;
        if (len == 0) {
            return this;
        }
        if (len == 1) {
            return get(_dimensions[0], -_exponents[0]);
        }
        else if (len == 2) {
            return get(_dimensions[0], -_exponents[0], _dimensions[1], -_exponents[1]);
        }
        int[] exponents = new int[len];
        for (int i = len - 1; i >= 0; i--) {
            exponents[i] = -_exponents[i];
        }
        return new Units(_dimensions, exponents);
    }
    
    /**
     * Returns the dimensions that this units object is made up of.  Do not change any element of
     * this array or else bad things will happen.  This array is not a copy, it will match
     * getExponents().  Never call this method within a loop, instead get a local reference to
     * it outside the loop and use that.
     */
    public Dimension[] getDimensions()
    {
        return _dimensions;
    }
    
    /**
     * Returns the exponents for each dimension of this units.  getDimensions()[i] is raised to
     * getExponents()[i].  Never change any element of this array.  Never call this method from
     * inside a loop, instead get a local reference to the array.
     */
    public int[] getExponents()
    {
        return _exponents;
    }
    
    public int hashCode()
    {
        // The hash is computed lazily, with 0 meaning not yet computed. Only the first four
        // dimensions are mixed in, each rotating the running value left by 7 bits.
        int h = _hash;
        if (h == 0) {
            for (int i = 0; i < 4 && i < _dimensions.length; i++) {
                h = ((h << 7) | (h >>> 25)) ^ (_dimensions[i].hashCode() ^ _exponents[i]);
            }
            _hash = h;
        }
        return h;
    }
    
    public boolean equals(Object other)
    {
        // equals compares arrays element by element, which depends on every instance holding its
        // dimensions in the same sorted order.
        try {
            Units otherUnits = (Units)other;
            return Arrays.equals(_exponents, otherUnits._exponents) &&
                Arrays.equals(_dimensions, otherUnits._dimensions);
        }
        catch (ClassCastException e) {
            return false;
        }
        catch (NullPointerException e) {
            return false;
        }
    }
    
    public String toString()
    {
        // -1 is FMT_UNSPECIFIED.
        return toString(-1);
    }
    
    /**
     * Creates a string that represents these units in the given format, one of:
     * <ul>
     *
     * <li><b>FMT_UNSPECIFIED</b> - Format as each dimension says it prefers, or use FMT_MATH
     * if the dimensions prefer different formats.
     *
     * <li><b>FMT_MATH</b> - Formats as "num/denom", or "1/denom" without a numerator.
     *
     * <li><b>FMT_INVERTED_RATIO</b> - Formats as "denom:num", or "per denom" without a numerator.
     *
     * <li><b>FMT_VERBOSE</b> - Formats as "num per denom", or "per denom" without a numerator.
     *
     * <li><b>FMT_PACKED</b> - The form read by get(String).
     *
     * </ul>
     * Numerators and denominators with several dimensions are parenthesized, except in FMT_PACKED.
     */
    public String toString(int format)
    {
        // -1 picks the format the dimensions agree on. Mixed preferences, or no dimensions, fall
        // back to FMT_MATH.
        if (format == FMT_UNSPECIFIED) {
            if (_dimensions.length == 0) {
                format = FMT_MATH;
            }
            else {
                format = _dimensions[0].getPreferredUnitsFormat();
                boolean allSame = true;
                for (int i = 1; i < _dimensions.length; i++) {
                    if (format != _dimensions[i].getPreferredUnitsFormat()) {
                        allSame = false;
                        break;
                    }
                }
                if (!allSame) {
                    format = FMT_MATH;
                }
            }
        }
        // Any code other than the four named formats is rejected, including FMT_UNSPECIFIED when a
        // dimension itself prefers it.
        if (format != FMT_MATH && format != FMT_INVERTED_RATIO && format != FMT_VERBOSE &&
            format != FMT_PACKED) {
            throw new IllegalArgumentException("Invalid units format code " + format);
        }
        StringBuilder buf = new StringBuilder();
        StringBuilder denomBuf = new StringBuilder();
        boolean allCurrency = true;
        
        boolean firstUnit = true;
        boolean addParens = false;
        for (int i = 0; i < _dimensions.length; i++) {
            // allCurrency only affects the '^' prefix of the packed form.
            allCurrency = allCurrency && _dimensions[i] instanceof Currency;
            if (_exponents[i] > 0) {
                if (firstUnit) {
                    firstUnit = false;
                }
                else {
                    addParens = true;
                    // For a^2 * b / c: FMT_MATH gives "(a^2 * b)/c", FMT_PACKED gives "^a^2 b/c"
                    // (non-currency), FMT_INVERTED_RATIO gives "c:(a^2 * b)", and FMT_VERBOSE
                    // gives "(a^2 * b) per c".
                    buf.append(format == FMT_PACKED ? " " : " * ");
                }
                buf.append(_dimensions[i]);
                if (_exponents[i] > 1) {
                    buf.append('^').append(_exponents[i]);
                }
            }
        }
        
        boolean firstDenomUnit = true;
        boolean denomAddParens = false;
        for (int i = 0; i < _dimensions.length; i++) {
            if (_exponents[i] < 0) {
                if (firstDenomUnit) {
                    firstDenomUnit = false;
                }
                else {
                    denomAddParens = true;
                    denomBuf.append(format == FMT_PACKED ? " " : " * ");
                }
                denomBuf.append(_dimensions[i]);
                if (_exponents[i] < -1) {
                    denomBuf.append('^').append(-_exponents[i]);
                }
            }
        }

        boolean displayNumUnits = !firstUnit;
        boolean displayDenomUnits = !firstDenomUnit;
        if (!displayNumUnits && !displayDenomUnits) {
            // The packed form of no dimensions is "/", which get(String) parses back to IDENTITY.
            return format == FMT_PACKED ? "/" : "";
        }
        if (displayNumUnits && !displayDenomUnits) {
            return format == FMT_PACKED && !allCurrency ? "^" + buf.toString() : buf.toString();
        }
        // Parentheses are added only when a side has more than one dimension, and never in the
        // packed form.
        String num = format != FMT_PACKED && addParens ? '(' + buf.toString() + ')' : buf.toString();
        String denom = format != FMT_PACKED && denomAddParens ? '(' + denomBuf.toString() + ')' : denomBuf.toString();
        if (!displayNumUnits && displayDenomUnits) {
            String displayFormat;
            if (format == FMT_MATH) {
                displayFormat = "1/";
            }
            else if (format == FMT_PACKED) {
                displayFormat = allCurrency ? "/" : "^/";
            }
            else {
                displayFormat = "per ";
            }
            return displayFormat + denom;
        }
        if (format == FMT_MATH) {
            return num + '/' + denom;
        }
        else if (format == FMT_PACKED) {
            String displayFormat = allCurrency ? "" : "^";
            return displayFormat + num + '/' + denom;
        }
        else if (format == FMT_INVERTED_RATIO) {
            return denom + ':' + num;
        }
        else {
            return num + " per " + denom;
        }
    }
    
    /**
     * Returns the Units that represent the numerator of this set of Units, or itself if this is
     * the numerator.
     */
    public Units getNumeratorUnits()
    {
        // index ends at the last positive exponent, where the copy loop below starts.
        int count = 0;
        int index = 0;
        for (int i = 0; i < _dimensions.length; i++) {
            if (_exponents[i] > 0) {
                count++;
                index = i;
            }
        }
        // If every exponent is positive, the numerator is this instance.
        if (count == _exponents.length) {
            return this;
        }
        if (count == 0) {
            return IDENTITY;
        }
        if (count == 1) {
            return get(_dimensions[index], _exponents[index]);
        }
        Dimension[] dimensions = new Dimension[count];
        int[] exponents = new int[count];
        // The loop fills from the end while walking backwards, so the sorted order is kept.
        for (int i = index; i >= 0; i--) {
            if (_exponents[i] > 0) {
                exponents[--count] = _exponents[i];
                dimensions[count] = _dimensions[i];
            }
        }
        return getNoCopy(dimensions, exponents);
    }
    
    public Units getDenominatorUnits()
    {
        int count = 0;
        int index = 0;
        for (int i = 0; i < _dimensions.length; i++) {
            if (_exponents[i] < 0) {
                count++;
                index = i;
            }
        }
        if (count == 0) {
            return IDENTITY;
        }
        if (count == 1) {
            return get(_dimensions[index], -_exponents[index]);
        }
        Dimension[] dimensions = new Dimension[count];
        int[] exponents = new int[count];
        // Exponents are negated, so the denominator is returned with positive powers.
        for (int i = index; i >= 0; i--) {
            if (_exponents[i] < 0) {
                exponents[--count] = -_exponents[i];
                dimensions[count] = _dimensions[i];
            }
        }
        return getNoCopy(dimensions, exponents);
    }
    
    /**
     * Creates a Units object that is the product of two other Units objects, or null if either
     * is null.
     */
    public static Units forMultiply(Units units1, Units units2)
    {
        // null in either operand propagates to the result.
        if (units1 == null || units2 == null) {
            return null;
        }

        int len1 = units1._exponents.length;
        int len2 = units2._exponents.length;
        // Multiplying by unitless units returns the other operand itself.
        if (len1 == 0) return units2;
        if (len2 == 0) return units1;
        // Two single dimensions go through the pair cache, which also merges them when they are
        // the same dimension.
        if (len1 == 1 && len2 == 1) {
            return Units.get(units1._dimensions[0],
                             units1._exponents[0],
                             units2._dimensions[0],
                             units2._exponents[0]);
        }
        return weightedUnion(units1, units2, 1);
    }
    
    /**
     * Creates a Units object that results from <i>units1 / units2</i>.
     */
    public static Units forDivide(Units units1, Units units2)
    {
        if (units1 == null || units2 == null) {
            return null;
        }

        int len1 = units1._exponents.length;
        int len2 = units2._exponents.length;
        // Dividing unitless units by units2 gives units2's inverse.
        if (len1 == 0) return units2.inverse();
        if (len2 == 0) return units1;
        if (len1 == 1 && len2 == 1) {
            return Units.get(units1._dimensions[0],
                             units1._exponents[0],
                             units2._dimensions[0],
                             -units2._exponents[0]);
        }
        return weightedUnion(units1, units2, -1);
    }
    
    /**
     * This essentially does a loose type of what merge sort does; simple matching of
     * dimension objects, combining exponents as required.  The exponents of the second
     * units are multiplied by "multiplier" (which can be -1, for a divide operation).
     */
    private static Units weightedUnion(Units units1, Units units2, int multiplier)
    {
        // Both operands must hold their dimensions sorted ascending by compareTo. The walk runs
        // from the end of each array and fills the result from its end, so the result keeps that
        // order.
        int unifiedDimensions = 0;
        int zeroDimensionsRemoved = 0;
        int i = units1._dimensions.length - 1;
        int j = units2._dimensions.length - 1;
        while (i >= 0 && j >= 0) {
            int comp = units1._dimensions[i].compareTo(units2._dimensions[j]);
            if (comp == 0) {
                unifiedDimensions++;
                if (units1._exponents[i] + multiplier*units2._exponents[j] == 0) {
                    zeroDimensionsRemoved++;
                }
                i--;
                j--;
            }
            else if (comp < 0) {
                if (multiplier*units2._exponents[j] == 0) {
                    zeroDimensionsRemoved++;
                }
                j--;
            }
            else {
                if (units1._exponents[i] == 0) {
                    zeroDimensionsRemoved++;
                }
                i--;
            }
        }
        // The first pass counts matches and cancellations so the arrays get their exact size. For
        // example, a*b^2 divided by b^2*c gives 2 + 2 - 1 matched - 1 cancelled = 2 slots, holding
        // a and c^-1.
        int newLen = units1._dimensions.length + units2._dimensions.length - unifiedDimensions - zeroDimensionsRemoved;
        Dimension[] newDimensions = new Dimension[newLen];
        int[] newExponents = new int[newLen];
        i = newLen - 1;
        int i1 = units1._dimensions.length - 1;
        int i2 = units2._dimensions.length - 1;
        while (i1 >= 0 && i2 >= 0 && i >= 0) {
            int comp = units1._dimensions[i1].compareTo(units2._dimensions[i2]);
            if (comp == 0) {
                // This dimension is in both units
                newDimensions[i] = units1._dimensions[i1];
                newExponents[i] = units1._exponents[i1] + multiplier*units2._exponents[i2];
                i1--;
                i2--;
            }
            else if (comp < 0) {
                // This dimension does not exist in units1, so take the one in units2
                newDimensions[i] = units2._dimensions[i2];
                newExponents[i] = multiplier * units2._exponents[i2];
                i2--;
            }
            else {
                // The current dimension isn't in units2, it must be in units1.
                newDimensions[i] = units1._dimensions[i1];
                newExponents[i] = units1._exponents[i1];
                i1--;
            }
            // A zero exponent leaves i in place, so the next dimension overwrites that slot. The
            // exact count from the first pass means no zero is left in the result.
            if (newExponents[i] != 0) {
                i--;
            }
        }
        // There are no units left from one units arg.  There may be left from the other.
        while (i1 >= 0 && i >= 0) {
            if (units1._exponents[i1] != 0) {
                newDimensions[i] = units1._dimensions[i1];
                newExponents[i] = units1._exponents[i1];
                i--;
            }
            i1--;
        }
        while (i2 >= 0 && i >= 0) {
            if (multiplier * units2._exponents[i2] != 0) {
                newDimensions[i] = units2._dimensions[i2];
                newExponents[i] = multiplier * units2._exponents[i2];
                i--;
            }
            i2--;
        }
        // If all the exponents were 0, use an instance of IDENTITY
        switch (newExponents.length) {
        // Results of one or two dimensions are returned from the caches, so they are shared
        // instances.
        case 0: return IDENTITY;
        case 1: return get(newDimensions[0], newExponents[0]);
        case 2: return get(newDimensions[0], newExponents[0], newDimensions[1], newExponents[1]);
        default: return new Units(newDimensions, newExponents);
        }
    }

    public Object readResolve()
    {
        // Swaps a deserialized instance for the shared cached one. Empty units become IDENTITY
        // itself.
        switch (_exponents.length) {
        case 0: return IDENTITY;
        case 1: return get(_dimensions[0], _exponents[0]);
        case 2: return get(_dimensions[0], _exponents[0], _dimensions[1], _exponents[1]);
        default: return this;
        }
    }

    public void readExternal(ObjectInput input)
        throws IOException
    {
        int count = IOUtil.readPackedInt(input);
        if (count < 0) {
            throw new StreamCorruptedException();
        }
        // Caps the array size taken from the stream, matching the limit in writeExternal.
        if (count > 1000) {
            throw new StreamCorruptedException(count + " dimension slots requested");
        }
        if (count == 0) {
            _dimensions = EMPTY_DIMENSION_ARRAY;
            _exponents = EMPTY_INT_ARRAY;
        }
        else if (count == 1) {
            // Read a fixed unit
            int exponent = IOUtil.readPackedInt(input);
            int mappingIndex = IOUtil.readPackedInt(input);
            String name = IOUtil.readPackedString(input);
            // The count-1 and count-2 branches build a fresh instance; readResolve then replaces
            // it with the cached one.
            init(((DimensionFactory)mapping[mappingIndex][1]).get(name), exponent);
        }
        else if (count == 2) {
            // Read a fixed unit
            int exponent = IOUtil.readPackedInt(input);
            int mappingIndex = IOUtil.readPackedInt(input);
            String name = IOUtil.readPackedString(input);
            int exponent2 = IOUtil.readPackedInt(input);
            int mappingIndex2 = IOUtil.readPackedInt(input);
            String name2 = IOUtil.readPackedString(input);
            init(((DimensionFactory)mapping[mappingIndex][1]).get(name), exponent,
                 ((DimensionFactory)mapping[mappingIndex2][1]).get(name2), exponent2);
        }
        else {
            // Read a variable amount of exponents and dimensions.
            int[] exponents = new int[count];
            Dimension[] dimensions = new Dimension[count];
            // Fields are read in the order writeExternal writes them: exponent, factory row, name.
            // The arrays are not re-sorted, so they keep the order in which they were written.
            for (int i = 0; i < count; i++) {
                exponents[i] = IOUtil.readPackedInt(input);
                int mappingIndex = IOUtil.readPackedInt(input);
                String name = IOUtil.readPackedString(input);
                dimensions[i] = ((DimensionFactory)mapping[mappingIndex][1]).get(name);
            }
            _exponents = exponents;
            _dimensions = dimensions;
        }
    }
    
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The count is written before the size check.
        IOUtil.writePackedInt(output, _dimensions.length);
        if (_dimensions.length > 1000) {
            // Sanity check
            throw new RuntimeException("Dimension count " + _dimensions.length + " in units too large");
        }
        for (int i = 0; i < _dimensions.length; i++) {
            IOUtil.writePackedInt(output, _exponents[i]);
            // The class must match a mapping row exactly; a subclass of a registered type is
            // rejected.
            Class cls = _dimensions[i].getClass();
            int clsIndex = -1;
            for (int j = mapping.length - 1; j >= 0; j--) {
                if (mapping[j][0].equals(cls)) {
                    clsIndex = j;
                    break;
                }
            }
            if (clsIndex < 0) {
                throw new NotSerializableException("Dimension type " + cls.getName() +
                                                   " not registered with Units");
            }
            IOUtil.writePackedInt(output, clsIndex);
            // The dimension is rebuilt from its toString through the factory, so that name must be
            // what the factory's get accepts.
            IOUtil.writePackedString(output, _dimensions[i].toString());
        }
    }

    public static final UnitsPacker PACKER = UnitsPacker.INSTANCE;

    public Packer getPacker() {
        return PACKER;
    }
}
