/*
 * An iterator with no elements: hasNext is always false, next throws NoSuchElementException and
 * remove throws IllegalStateException, and one raw INSTANCE is shared across element types.
 */
package com.sydatro.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class EmptyIterator<T> implements Iterator<T> {
    
    public static final EmptyIterator INSTANCE=new EmptyIterator<>();

    public static<T> EmptyIterator<T> instance() {
	return INSTANCE;
    }

    @Override
    public boolean hasNext() {
	return false;
    }

    @Override
    public T next() {
	throw new NoSuchElementException("next() is not valid if !hasNext()");
    }

    @Override
    public void remove() {
	throw new IllegalStateException("remove() may be called only after next()");
    }
}
