/*
 * Gives subclasses that supply only iterator() a size() that costs one full pass per call and an
 * isEmpty() that only asks whether a first element exists.
 */
package com.sydatro.map;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A collection whose size is not known without walking it: size() counts by iterating and
 * isEmpty() asks the iterator.
 */
abstract class AbstractExpensiveSizeCollection<E> extends AbstractCollection<E> {

    @Override
    public int size() {
        int size = 0;
        for (Iterator<E> it = iterator(); it.hasNext(); it.next()) {
            size++;
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        return !iterator().hasNext();
    }
}
