/*
 * Static factories for composite iterators and enumerations. MergingIterator merges two sorted
 * inputs by looking one element ahead on each side. ChainingIterator walks a series of iterators
 * one after another. IteratorToEnumerationAdapter presents an iterator as an Enumeration that
 * continues into an optional parent Enumeration once the iterator is drained.
 */
package com.sydatro.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator helper functions.
 */
public class Iterators
{
    private Iterators() { }

    /**
     * Merges two sorted Comparable iterators.
     *
     * @param   left    one of the iterators to merge
     * @param   right   the other iterator to merge
     * @return  an Iterator composed of all the elements of the two
     *          underlying iterators in sorted order
     */
    public static <E extends Comparable<E>>
    Iterator<E>
    merge(Iterator<? extends E> left, Iterator<? extends E> right)
    {
        return new MergingIterator<E>(left, right);
    }

    /**
     * Merges two sorted iterators.
     *
     * @param   left    one of the iterators to merge
     * @param   right   the other iterator to merge
     * @param   cmp     a Comparator
     * @return  an Iterator composed of all the elements of the two
     *          underlying iterators in sorted order
     */
    public static <E extends Comparable<E>>
    Iterator<E>
    merge(Iterator<? extends E> left,
          Iterator<? extends E> right,
          Comparator<? super E> cmp)
    {
        return new MergingIterator<E>(left, right, cmp);
    }

    /**
     * Returns an iterator that chains together the given iterators.
     *
     * @param   iterators   varargs array of Iterators
     * @return              an Iterator that goes through each of the
     *                      elements of the input iterators in order.
     */
    public static <E>
    Iterator<E>
    chain(Iterator<? extends E>... iterators)
    {
        return new ChainingIterator<E>(iterators);
    }

    public static <E>
    Enumeration<E>
    asEnumeration(Iterator<E> it)
    {
        return new IteratorToEnumerationAdapter<E>(it);
    }

    public static <E>
    Enumeration<E>
    asEnumeration(Iterator<E> it, Enumeration<E> parent)
    {
        return new IteratorToEnumerationAdapter<E>(it, parent);
    }

    public static <E>
    Enumeration<E>
    asEnumeration(Collection<E> coll)
    {
        return new IteratorToEnumerationAdapter<E>(coll);
    }

    public static <E>
    Enumeration<E>
    asEnumeration(Collection<E> coll, Enumeration<E> parent)
    {
        return new IteratorToEnumerationAdapter<E>(coll, parent);
    }

    /**
     * Holds one look-ahead element per side, with null meaning that side is used up. A null
     * element read from an input therefore ends that input early.
     */
    private static final class MergingIterator<E extends Comparable<E>>
        implements Iterator<E>
    {
        private final Iterator<? extends E> _leftIter;
        private final Iterator<? extends E> _rightIter;
        private final Comparator<? super E> _cmp;
        private E _leftNext;
        private E _rightNext;

        MergingIterator(Iterator<? extends E> left,
                        Iterator<? extends E> right)
        {
            this(left, right, null);
        }

        MergingIterator(Iterator<? extends E> left,
                        Iterator<? extends E> right,
                        Comparator<? super E> cmp)
        {
            _leftIter = left;
            _rightIter = right;
            _cmp = cmp;
            // Both look-ahead elements are pulled here, so each input's first next() runs at
            // construction time.
            advanceLeft();
            advanceRight();
        }

        private void
        advanceLeft()
        {
            _leftNext = _leftIter.hasNext() ? _leftIter.next() : null;
        }

        private void
        advanceRight()
        {
            _rightNext = _rightIter.hasNext() ? _rightIter.next() : null;
        }

        private boolean
        leftIsNext()
        {
            // Only a strictly smaller left element wins, so ties go to the right. For example,
            // with left 3 and right 3, the right 3 is returned first.
            if (_rightNext == null) return true;
            if (_leftNext == null) return false;
            if (_cmp == null) {
                return _leftNext.compareTo(_rightNext) < 0;
            } else {
                return _cmp.compare(_leftNext, _rightNext) < 0;
            }
        }

        public boolean
        hasNext()
        {
            return _leftNext != null || _rightNext != null;
        }

        public E
        next()
        {
            if (_leftNext == null && _rightNext == null)
                throw new NoSuchElementException();
            E next;
            if (leftIsNext()) {
                next = _leftNext;
                advanceLeft();
            } else {
                next = _rightNext;
                advanceRight();
            }
            return next;
        }

        public void
        remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * _current is the index of the iterator now being drained; it starts at 0 and only moves
     * forward.
     */
    private static final class ChainingIterator<E>
        implements Iterator<E>
    {
        private final Iterator<? extends E>[] _iterators;
        private int _current;

        ChainingIterator(Iterator<? extends E>... iterators)
        {
            _iterators = iterators;
        }

        public boolean
        hasNext()
        {
            if (_current < _iterators.length && _iterators[_current].hasNext()) return true;
            // Steps _current past empty iterators until one has elements; if none does, _current
            // ends on the last iterator. An empty array gives false at once.
            while (_current < _iterators.length-1) {
                if (_iterators[++_current].hasNext()) return true;
            }
            return false;
        }

        public E
        next()
        {
            if (!hasNext()) throw new NoSuchElementException();
            // hasNext has already moved _current onto an iterator that has an element.
            return _iterators[_current].next();
        }

        public void
        remove()
        {
            _iterators[_current].remove();
        }
    }

    /**
     * Enumeration over an iterator that, once the iterator is used up, goes on to the parent
     * Enumeration when one is given.
     */
    private static class IteratorToEnumerationAdapter<T> implements Enumeration<T>
    {
        private final Iterator<T> _iter;
        private final Enumeration<T> _parent;

        IteratorToEnumerationAdapter(Collection<T> c)
        {
            this(c.iterator(), null);
        }

        IteratorToEnumerationAdapter(Collection<T> c, Enumeration<T> parent)
        {
            this(c.iterator(), parent);
        }

        IteratorToEnumerationAdapter(Iterator<T> iter)
        {
            this(iter, null);
        }

        IteratorToEnumerationAdapter(Iterator<T> iter, Enumeration<T> parent)
        {
            _iter = iter;
            _parent = parent;
        }

        public boolean
        hasMoreElements()
        {
            return _iter.hasNext() || (_parent != null && _parent.hasMoreElements());
        }

        public T
        nextElement()
        {
            // Always drains the iterator before touching the parent; NoSuchElementException is
            // thrown only when both are used up.
            if (_iter.hasNext()) return _iter.next();
            if (_parent != null && _parent.hasMoreElements())
                return _parent.nextElement();
            throw new NoSuchElementException();
        }
    }
}
