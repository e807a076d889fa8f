package com.sydatro.map;

/**
 * Primitive <code>int</code> value iterator.
 */
public interface IntIterator { 

    /**
     * Returns <code>true</code> if the iterator has more values.
     *
     * @return  <code>true</code> if the iterator has more values.
     */
    boolean hasNext();

    /**
     * Returns the next <code>int</code> value.
     *
     * @return the next <code>int</code> value.
     * @throws java.util.NoSuchElementException if the iteration has
     *         no more values.
     */
    int next();

    /**
     * Removes from the underlying collection the last element
     * returned by the iterator (optional operation).
     *
     * @throws UnsupportedOperationException if the <tt>remove</tt>
     *         operation is not supported by this Iterator.
     */
    void remove();
}
