package com.sydatro.map;

/**
 * Defines an object iterable by an <code>IntIterator</code>.
 */
public interface IntIterable {
    /** Returns a new iterator over the values. */
    IntIterator iterator();
}
