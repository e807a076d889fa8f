/*
 * Keeps a sorted set of primary keys that share one lock-order major, stored as the int array
 * _minors with _size entries. Constructors that take a string or an array, and DOM decoding, sort
 * and deduplicate the minors through removeDups, so the array stays strictly ascending. Lookups
 * use the binary search in find, and the range views turn a found index or insertion point into
 * slice bounds. withAdd and withAddAll return this when nothing would change. The hash code is
 * computed once and cached.
 */
package com.sydatro.locks;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;

import org.w3c.dom.Element;

public abstract class AbstractPrimaryKeySet<K extends PrimaryKey>
        extends AbstractPrimaryKeyCollection<K>
        implements PrimaryKeySet<K> {

    private static final long serialVersionUID = SerialVersionHelper.getUID(AbstractPrimaryKeySet.class);

    protected AbstractPrimaryKeySet() {
        super();
    }

    protected AbstractPrimaryKeySet(K initialKey) {
        super(initialKey);
    }

    /**
     * Parsed keys may come in any order or repeat, so the minors are sorted and deduplicated
     * before the set is used.
     */
    protected AbstractPrimaryKeySet(String string) {
        super(string);
        removeDups();
    }

    protected AbstractPrimaryKeySet(K[] aKeys) {
        super(aKeys);
        removeDups();
    }

    /**
     * Sorts the first _size minors and compacts them in place, so find's binary search can work on
     * them; slots past the new _size are left as they were, and an empty set is not touched.
     */
    private void removeDups() {
        if (_size > 0) {
            Arrays.sort(_minors, 0, _size);
            _size = uniq(_minors, _size);
        }
    }

    /**
     * Needs sorted input. It scans to the first duplicate, then copies each value that differs
     * from its left neighbour down to j. Writes always land below the read position, so neighbours
     * are compared with their original values. For [1,2,2,3,3,4], the first loop stops at i=2, the
     * second writes 3 to index 2 and 4 to index 3, and the method returns 4. With no duplicates it
     * returns size unchanged.
     */
    private static int uniq(int[] aMinor, int size) {
        int i;
        for (i = 1; i < size; i++) {
            if (aMinor[i] == aMinor[i-1]) break;
        }
        int j = i;
        i++;
        for (; i < size; i++) {
            if (aMinor[i] != aMinor[i-1]) {
                aMinor[j++] = aMinor[i];
            }
        }
        return j;
    }

    /**
     * Binary search over the sorted minors, returning the index on a hit or -1-insertionPoint on a
     * miss, so a miss is always negative. For [2,5,9], searching 7 ends with lo=2 and returns -3;
     * callers recover 2 with -i-1.
     */
    private int find(int aLockOrderMinor) {
        int lo = 0;
        int hi = _size;   //item is not in [hi, _size).
        while (lo < hi) {
            int m = (lo+hi)/2;
            int mLockOrderMinor = _minors[m];
            if (mLockOrderMinor == aLockOrderMinor) return m;
            if (mLockOrderMinor < aLockOrderMinor) lo = m+1;
            else                         hi = m;        //item in [lo,mid).
        }
        // not found: lo is the insertion point
        return -1-lo;
    }

    @Override
    protected int indexOfLockOrderMinorImpl(int aLockOrderMinor) {
        // Each minor is held only once, so first and last index coincide; any miss maps to -1.
        int i = find(aLockOrderMinor);
        return i < 0 ? -1 : i;
    }

    @Override
    protected int lastIndexOfLockOrderMinorImpl(int aLockOrderMinor) {
        int i = find(aLockOrderMinor);
        return i < 0 ? -1 : i;
    }

    // SortedSet Interface

    public Comparator<? super K> comparator() {
        // Null tells SortedSet callers that the keys' natural ordering applies.
        return null;
    }

    public SortedSet<K> subSet(K aKeyA, K aKeyB) {
        // Only keys with this set's major can be located among the minors, so a key with another
        // major is rejected with IllegalArgumentException.
        if (aKeyA.getLockOrderMajor() != getLockOrderMajor()) {
            throw new IllegalArgumentException("lock order major mismatch");
        }
        // A missing bound is turned into its insertion point, so the bounds need not be members.
        // For example, with [2,5,9] and bounds 3 and 9, the slice runs over indexes 1 to 2,
        // holding only 5.
        int minByLockOrderMinor = find(aKeyA.getLockOrderMinor());
        if (minByLockOrderMinor < 0) {
            minByLockOrderMinor = -minByLockOrderMinor-1;
        }
        if (aKeyB.getLockOrderMajor() != getLockOrderMajor()) {
            throw new IllegalArgumentException("lock order major mismatch");
        }
        int maxByLockOrderMinor = find(aKeyB.getLockOrderMinor());
        if (maxByLockOrderMinor < 0) {
            maxByLockOrderMinor = -maxByLockOrderMinor-1;
        }
        return (AbstractPrimaryKeySet<K>)slice(minByLockOrderMinor, maxByLockOrderMinor);
    }

    public SortedSet<K> headSet(K toKey) {
        if (toKey.getLockOrderMajor() != getLockOrderMajor()) {
            throw new IllegalArgumentException("lock order major mismatch");
        }
        int maxByLockOrderMinor = find(toKey.getLockOrderMinor());
        if (maxByLockOrderMinor < 0) {
            maxByLockOrderMinor = -maxByLockOrderMinor-1;
        }
        return (AbstractPrimaryKeySet<K>)slice(0, maxByLockOrderMinor);
    }

    public SortedSet<K> tailSet(K fromKey) {
        if (fromKey.getLockOrderMajor() != getLockOrderMajor()) {
            throw new IllegalArgumentException("lock order major mismatch");
        }
        int minByLockOrderMinor = find(fromKey.getLockOrderMinor());
        if (minByLockOrderMinor < 0) {
            minByLockOrderMinor = -minByLockOrderMinor-1;
        }
        return (AbstractPrimaryKeySet<K>)slice(minByLockOrderMinor, _size);
    }

    public K first() {
        // createKeys must run before _keys is read here.
        createKeys();
        return _keys[0];
    }

    public K last() {
        createKeys();
        return _keys[_size-1];
    }

    // Set Interface

    public PrimaryKeySet<K> withAdd(PrimaryKey aKey) {
        // A key that is already present returns this unchanged. Otherwise the insertion point goes
        // to withAddImpl, so the sorted order is kept; adding 7 to [2,5,9] inserts at index 2.
        int i = find(aKey.getLockOrderMinor());
        if (i >= 0) return this;
        return (AbstractPrimaryKeySet<K>)withAddImpl(-i-1,aKey);
    }

    public PrimaryKeySet<K> withAddAll(Collection<? extends PrimaryKey> aCollection) {
        AbstractPrimaryKeySet<K> apks = (AbstractPrimaryKeySet<K>)withAddAllImpl(aCollection);
        // The merged result may repeat minors, so it is sorted and deduplicated before sizes are
        // compared.
        apks.removeDups();
        if (apks.size() == _size) return this;            //nothing added
        // When the argument has the same class and the merged set is the same size as it, the
        // argument instance is returned in place of the new copy.
        if (apks.size() == aCollection.size() && aCollection.getClass() == apks.getClass()) {
            return (AbstractPrimaryKeySet<K>)aCollection;
        } else {
            return apks;
        }
    }

    public PrimaryKeySet<K> withRemove(PrimaryKey aKey) {
        return (AbstractPrimaryKeySet<K>)withRemoveImpl(aKey);
    }

    public PrimaryKeySet<K> withRemoveAll(Collection<? extends PrimaryKey> aCollection) {
        return (AbstractPrimaryKeySet<K>)withRemoveAllImpl(aCollection);
    }

    public PrimaryKeySet<K> withRetainAll(Collection<? extends PrimaryKey> aCollection) {
        return (AbstractPrimaryKeySet<K>)withRetainAllImpl(aCollection);
    }

    @Override
    public int hashCode() {
        // cached; Integer.MIN_VALUE marks "not yet computed"
        if (_hash == Integer.MIN_VALUE) {
            int h = 0;
            for (int i = _size-1; i >= 0; i--) {
                h += AbstractPrimaryKey.hashCode(getLockOrderMajor(),_minors[i]);
            }
            _hash = h;
        }
        return _hash;
    }
    private transient int _hash = Integer.MIN_VALUE;

    public static Object decodeFromElement(DOMDecoder dec, Class theClass, Element elem) {
        // Decoded minors may arrive unsorted or repeated, so they are normalised the same way the
        // constructors do it.
        AbstractPrimaryKeySet<?> aps = (AbstractPrimaryKeySet<?>)AbstractPrimaryKeyCollection.decodeFromElement(dec, theClass, elem);
        aps.removeDups();
        return aps;
    }
}
