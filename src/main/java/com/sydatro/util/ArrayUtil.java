package com.sydatro.util;

import java.lang.reflect.Array;

/**
 * Useful utility methods that extend the <code>Array</code>
 * class.  Basic functionality like
 * {@linkplain #add(Object,Object) adding to} or
 * {@linkplain #remove(Object,Object) removing from} primitive
 * arrays is not intrinsically available under Java.
 */
public class ArrayUtil {
    
    private ArrayUtil() {} // prevent instantiation

    /**
     * Add an element to the end of an array.
     *
     * <code>
     *     String[] foo = new String[0];
     *     foo = (String[])ArrayUtil.add(foo, "bar");
     * </code>
     *
     * @param array to add to.
     * @param elem the item to add to the list.
     * @return a new array of the same type with result of adding
     * <code>elem</code> to the specified array.
     */
    public static Object add(Object array, Object elem) {
        // Reflection lets this work for primitive arrays too. A boxed elem is unwrapped, e.g. an
        // Integer into an int[], and a mismatched type makes Array.set throw
        // IllegalArgumentException. A new array is always returned.
        int len = Array.getLength(array);
        Object retval =
            Array.newInstance(array.getClass().getComponentType(), len + 1);
        System.arraycopy(array, 0, retval, 0, len);
        Array.set(retval, len, elem);
        return retval;
    }

    /**
     * Add an element at the specified index in the array.
     *
     * <code>
     *     String[] foo = {"one", "three"};
     *     foo = (String[])ArrayUtil.add(foo, "two", 1);
     * </code>
     *
     * @param array to add to.
     * @param elem the item to add to the list.
     * @param index location where the object is to be inserted.
     * @return a new array of the same type with result of adding
     * <code>elem</code> to the specified array.
     * @throws IllegalArgumentException if <code>index</code>
     * is &lt; 0 or &gt; the length of <code>array</code>.
     */
    public static Object add(Object array, Object elem, int index) {
        int len = Array.getLength(array);
        if (index < 0 || index > len) {
            throw new IllegalArgumentException("Illegal insertion point "
                + index + "; array has " + len + " elements");
        }
        Object retval =
        Array.newInstance(array.getClass().getComponentType(), len + 1);
        // Example: {"one","three"} with index 1 copies "one", sets "two" at 1, then copies "three"
        // to 2. An index equal to the length appends.
        System.arraycopy(array, 0, retval, 0, index);
        Array.set(retval, index, elem);
        System.arraycopy(array, index, retval, index + 1, len - index);
        return retval;
    }

    /**
     * Remove all occurrences of the specified
     * <code>elem</code> from the given <code>array</code> and
     * return the array that results from the removal.
     *
     * @param array to remove from.
     * @param elem the element that will be removed.
     * @return a newer, smaller copy of the specified array, or the
     * specified array itself if it does not contain <code>elem</code>.
     */
    public static Object remove(Object array, Object elem) {
        int len = Array.getLength(array);
        int count = 0;
        // A first pass counts matches so the result can be sized exactly. null matches only null.
        // Primitive elements are boxed before equals, so an Integer elem matches an int[] value
        // but a Long does not.
        for (int i = len - 1; i >= 0; --i) {
            Object curElem = Array.get(array, i);
            if ((curElem == elem)
                || (curElem != null && elem != null && curElem.equals(elem)))
            {
                ++count;
            }
        }
        // When nothing matches, the same array is returned, not a copy.
        if (count == 0) return array; // nothing to do

        Object retval =
            Array.newInstance(array.getClass().getComponentType(), len - count);

        int ptr = 0;
        for (int i = 0; i < len; ++i) {
            Object curElem = Array.get(array, i);
            if ((curElem != elem)
                && (curElem == null || elem == null || !curElem.equals(elem)))
            {
                Array.set(retval, ptr++, curElem);
            }
        }
        return retval;
    }

    /**
     * Compares two arrays of comparable objects, returning a
     * value of 0 if the two arrays are equal, a negative
     * value if the left-hand array is "less than" the right-hand
     * array, and a positive value if the left-hand array is
     * "greater than" the right-hand array.  This method has
     * the same result semantics as <code>String.compareTo()</code>.
     *
     * @param lhs left-hand array.
     * @param rhs right-hand array.
     * @return result of comparison.
     */
    public static <T extends Comparable<? super T>> int compare(T[] lhs, T[] rhs) {
        // A null array counts as empty, so compare(null, new String[0]) is 0. Elements of lhs must
        // be non-null up to the shorter length.
        if (lhs == rhs) return 0;
        int lhsLen = (lhs == null) ? 0 : lhs.length;
        int rhsLen = (rhs == null) ? 0 : rhs.length;
        int len = Math.min(lhsLen, rhsLen);
        for (int i = 0; i < len; ++i) {
            int retval = lhs[i].compareTo(rhs[i]);
            if (retval != 0)
                return retval;
        }
        // A shorter prefix sorts first: {"a"} versus {"a","b"} gives -1.
        return lhsLen - rhsLen;
    }

}
