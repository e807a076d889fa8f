/*
 * A collection of one key class sharing a single lock-order major, with lookups by minor and an
 * iterator over long values. It extends Immutable while still redeclaring the Collection mutators.
 */
package com.sydatro.locks;

import com.sydatro.map.LongIterator;
import com.sydatro.util.Immutable;
import com.sydatro.util.WireCompatible;

import java.util.Collection;

public interface PrimaryKeyCollection<K extends PrimaryKey>
        extends Collection<K>, Immutable, WireCompatible {

    Class<K> getPrimaryKeyClass();

    int getLockOrderMajor();

    boolean containsLockOrderMinor(int aLockOrderMinor);

    void clear();

    boolean add(K aPrimaryKey);

    boolean remove(Object aPrimaryKey);

	boolean addAll(Collection<? extends K> c);
    boolean removeAll(Collection<?> c);
    boolean retainAll(Collection<?> c);

	LongIterator longValueIterator();
}
