/*
 * A sorted primary-key set whose with-style operations are typed to return a PrimaryKeySet, so
 * chained calls keep set typing.
 */
package com.sydatro.locks;

import java.util.Collection;
import java.util.SortedSet;

public interface PrimaryKeySet<K extends PrimaryKey>
        extends SortedSet<K>, PrimaryKeyCollection<K>
{
    PrimaryKeySet<K> withAdd(PrimaryKey aKey);

    PrimaryKeySet<K> withAddAll(Collection<? extends PrimaryKey> aCollection);

    PrimaryKeySet<K> withRemove(PrimaryKey aKey);

    PrimaryKeySet<K> withRemoveAll(Collection<? extends PrimaryKey> aCollection);

    PrimaryKeySet<K> withRetainAll(Collection<? extends PrimaryKey> aCollection);
}
