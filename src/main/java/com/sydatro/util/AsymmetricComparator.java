package com.sydatro.util;

import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * Analogue of {@link java.util.Comparator} for comparing one type of
 * element to another.  Asymmetric comparators are typically defined such
 * that <code>T</code> represents a more "complex" object type that
 * includes the <code>U</code> type as some subset of its data,
 * however it is important to understand that it is the implementing
 * class's responsibility to differentiate the two in whatever way
 * makes sense.  For example, an object of type <code>T</code> may
 * sort on all of its elements, while an object of the less-specific
 * type <code>U</code> may sort only on the first of a series of
 * those fields.
 */
public interface AsymmetricComparator<T, U> {

    /**
     * Compares its two arguments for order.  Returns a negative
     * integer, zero, or a positive integer as the first argument is
     * less than, equal to, or greater than the second.<p>
     *
     * This is the same contract offered by {@link java.util.Comparator},
     * and asymmetric comparators should adhere to it.
     *
     * @param lhs the first object to be compared.
     * @param rhs the second object to be compared.
     * @return a negative integer, zero, or a positive integer
     * as the first argument is less than, equal to, or greater than
     * the second.
     */
    int compare(T lhs, U rhs);

    static final public class Util {

        /**
         * For a list without random access, each get(i) may walk i nodes. Above this size the
         * iterator is moved only the distance between successive probes.
         */
        private static final int BINARY_SEARCH_THRESHOLD = 5000;

        private Util() {} // prevent instantiation

        /**
         * Searches the specified sorted list for the specified key
         * using an asymmetric comparator.  Returns the index of the
         * search object within the specified list or a negative number
         * indicating where in the list the item may be inserted so as
         * to preserve the list's sort order.
         *
         * @param list the list to be searched
         * @param key the object being searched for.
         * @param comparator compares the values in the list to the key.
         * @exception ClassCastException if <code>list</code> includes
         * elements that are not mutually comparable to <code>key</code>.
         * @return the index of the object if it is already present in the
         * list, or <code>-(insertion_point + 1)</code> if the item is not
         * present, where insertion_point is the index at which it may be inserted.
         */
        public static <T, U> int binarySearch(List<? extends T> list, U key, AsymmetricComparator<? super T, ? super U> comparator) {
            if (comparator == null) {
                throw new IllegalArgumentException("AsymmetricComparator.Util.binarySearch requires non-null comparator");
            }
            // The list must be sorted consistently with the comparator, which is called as
            // compare(element, key). With duplicates, whichever match is probed first is returned.
            if (list instanceof RandomAccess || list.size() < BINARY_SEARCH_THRESHOLD)
                return Util.indexedBinarySearch(list, key, comparator);
            else
                return Util.iteratorBinarySearch(list, key, comparator);
        }

        private static <T, U> int indexedBinarySearch(List<? extends T> list, U key, AsymmetricComparator<? super T, ? super U> comparator) {
            int low = 0;
            int high = list.size() - 1;

            while (low <= high) {
                int mid = (low + high) / 2;
                T midVal = list.get(mid);
                int cmp = comparator.compare(midVal, key);

                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            // low is the insertion point. For example, [10,20,30] with key 25 ends with low 2 and
            // returns -3. An empty list returns -1, so a miss is never confused with index 0.
            return -(low + 1); // key not found
        }

        private static <T, U> int iteratorBinarySearch(List<? extends T> list, U key, AsymmetricComparator<? super T, ? super U> comparator) {
            int low = 0;
            int high = list.size() - 1;
            ListIterator<? extends T> i = list.listIterator();

            while (low <= high) {
                int mid = (low + high) / 2;
                T midVal = get(i, mid);
                int cmp = comparator.compare(midVal, key);

                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            return -(low + 1); // key not found
        }

        /**
         * Returns the index'th element of a list by moving the
         * specified ListIterator forwards or backwards from its
         * current position.
         */
        private static <T> T get(ListIterator<? extends T> i, int index) {
            // nextIndex() is the index that next() would return. Example: from 3 to 5, next()
            // yields elements 3, 4, 5. From 3 to 1, previous() yields 2, then 1. Either way the
            // last element returned is the one at index.
            int pos = i.nextIndex();
            T retval = null;
            if (pos <= index) {
               while (pos++ <= index) retval = i.next();
            } else {
               while (pos-- > index) retval = i.previous();
            }
            return retval;
        }

        /**
         * Searches the specified sorted array for the specified key
         * using an asymmetric comparator.  Returns the index of the
         * search object within the specified array or a negative number
         * indicating where in the array the item may be inserted so as
         * to preserve the array's sort order.
         *
         * @param runs the array to be searched.
         * @param key the object being searched for.
         * @param comparator compares the values in the array to the key.
         * @exception ClassCastException if elements of <code>runs</code>
         * array are not mutually comparable to <code>key</code> using
         * <code>comparator</code>.
         * @return the index of the object if it is already present in the
         * array, or <code>-(insertion_point + 1)</code> if the item is not
         * present, where insertion_point is the index at which it may be inserted.
         */
        public static <T, U> int binarySearch(T[] runs, U key, AsymmetricComparator<? super T, ? super U> comparator) {
            if (comparator == null) {
                throw new IllegalArgumentException("AsymmetricComparator.Util.binarySearch requires non-null comparator");
            }

            int low = 0;
            int high = runs.length-1;

            while (low <= high) {
                // The same as dividing by 2, since both bounds are non-negative.
                int mid = (low + high) >> 1;
                T midVal = runs[mid];
                int cmp = comparator.compare(midVal, key);
                
                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            return -(low + 1);  // key not found.
        }
    }

}
