/*
 * An ordered primary-key collection adding index and last-index lookups by minor, minor lookup by
 * position, and with-style add, insert-at-index and remove operations whose results are typed as
 * PrimaryKeyList.
 */
package com.sydatro.locks;

import java.util.Collection;
import java.util.List;

public interface PrimaryKeyList<K extends PrimaryKey>
        extends List<K>, PrimaryKeyCollection<K>
{
    int indexOfLockOrderMinor(int aLockOrderMinor);

    int lastIndexOfLockOrderMinor(int aLockOrderMinor);

    int getLockOrderMinor(int aIndex);

    PrimaryKeyList<K> withAdd(PrimaryKey aKey);

    PrimaryKeyList<K> withAdd(int aIndex, PrimaryKey aKey);

    PrimaryKeyList<K> withAddAll(Collection<? extends PrimaryKey> aCollection);

    PrimaryKeyList<K> withRemove(int aIndex);

    PrimaryKeyList<K> withRemove(PrimaryKey aKey);

    PrimaryKeyList<K> withRemoveAll(Collection<? extends PrimaryKey> aCollection);

    PrimaryKeyList<K> withRetainAll(Collection<? extends PrimaryKey> aCollection);
}
