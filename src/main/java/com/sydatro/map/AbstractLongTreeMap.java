/*
 * Implements the read, set-algebra and serialization logic shared by maps from long keys to
 * values, on top of a red-black tree of RBNode objects held in _root, with RBNode.NIL standing for
 * an empty map. Subclasses supply shareRoot() and mutableGen(), which decide the generation
 * numbers passed to RBNode edits, and may override setRoot to record a new root's generation.
 * Lookups and range walks go straight to RBNode's static helpers. The entry, value, intersection,
 * union and diff views are lazy collections that build a new iterator each time they are
 * traversed. The key set and values views are cached until the _root object changes. The map
 * writes itself as a packed count followed by key/value pairs through Externalizable, and as an
 * XML element of entry children whose key attribute carries each key.
 */
package com.sydatro.map;

import com.sydatro.nio.Packable;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Subclasses must implement shareRoot, mutableGen and clone; everything else here works from
 * _root.
 */
public abstract class AbstractLongTreeMap<V> implements LongTreeMap<V>, WireCompatible,
        Externalizable, Packable, DOMCustomRecreatable {
    /**
     * XOR of the helper's per-class value with two fixed constants; altering either constant
     * changes the UID, and with it the streams Java serialization will accept as this class.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(AbstractLongTreeMap.class) ^ 0x9C5FC14815DCA1D7L ^ 0xF25F2C409CDE858FL;

    /**
     * Turns an entry iterator into a value iterator; removal is refused, so the values view cannot
     * be used to shrink the map.
     */
    private static class ValuesIterator<V> implements Iterator<V> {
        private final Iterator<? extends Entry<V>> _underlying;

        ValuesIterator(Iterator<? extends Entry<V>> u) {
            _underlying = u;
        }

        public boolean hasNext() {
            return _underlying.hasNext();
        }

        public V next() {
            return _underlying.next().getValue();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Values view over one fixed root; size reads the root's stored _size, so it takes constant
     * time and always covers the whole tree.
     */
    private static class ValuesImpl<V> extends AbstractCollection<V>
            implements ImmutableCollection<V> {
        final RBNode<V> _root;

        ValuesImpl(RBNode<V> root) {
            _root = root;
        }

        @Override
        public int size() {
            return _root._size;
        }

        @Override
        public Iterator<V> iterator() {
            return new ValuesIterator<V>(new RBIterator<V>(_root));
        }
    }

    /**
     * Entry view limited to the key range minKey..maxKey of a fixed root.
     */
    private static class EntrySetImpl<V> extends AbstractExpensiveSizeCollection<Entry<V>> {
        final RBNode<V> _root;
        final long _minKey;
        final long _maxKey;

        EntrySetImpl(RBNode<V> root, long minKey, long maxKey) {
            _root = root;
            _minKey = minKey;
            _maxKey = maxKey;
        }

        @Override
        public Iterator<Entry<V>> iterator() {
            return new RBIterator<V>(_root, _minKey, _maxKey);
        }

        @Override
        public int size() {
            // Only the unbounded range can use the root's cached _size; with any bound some
            // entries may fall outside, so the count is left to the superclass.
            if (_minKey != Long.MIN_VALUE || _maxKey != Long.MAX_VALUE) {
                return super.size();
            } else {
                return _root._size;
            }
        }

        @Override
        public boolean remove(Object obj) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Lazy view of keys present in both maps, pairing the two entries; both sides must be
     * tree-backed, which intersection(LongTreeMap) ensures by copying other maps first.
     */
    private static class IntersectionPairSetImpl<L,R> extends AbstractExpensiveSizeCollection<EntryPair<L,R>> {
        final AbstractLongTreeMap<L> _lhs;
        final AbstractLongTreeMap<R> _rhs;

        IntersectionPairSetImpl(AbstractLongTreeMap<L> lhs, AbstractLongTreeMap<R> rhs) {
            _lhs = lhs;
            _rhs = rhs;
        }

        @Override
        public Iterator<EntryPair<L, R>> iterator() {
            return new RBIntersectionPairIterator<L,R>(_lhs, _rhs);
        }

        @Override
        public boolean remove(Object obj) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Lazy view of this map's entries whose keys are in a tree-backed key set.
     */
    private static class IntersectionEntrySetImpl<V> extends AbstractExpensiveSizeCollection<Entry<V>> {
        final AbstractLongTreeMap<V> _lhs;
        final AbstractLongTreeSet _rhsKeys;

        IntersectionEntrySetImpl(AbstractLongTreeMap<V> lhs, AbstractLongTreeSet rhsKeys) {
            _lhs = lhs;
            _rhsKeys = rhsKeys;
        }

        @Override
        public Iterator<Entry<V>> iterator() {
            return new RBIntersectionIterator<>(_lhs, _rhsKeys);
        }

        @Override
        public boolean remove(Object obj) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Lazy union view; unlike the intersection views, either side may be any LongTreeMap, and a
     * pair may lack one side's entry.
     */
    private static class UnionPairSetImpl<L,R> extends AbstractExpensiveSizeCollection<EntryPair<L,R>> {
        final LongTreeMap<L> _lhs;
        final LongTreeMap<R> _rhs;

        UnionPairSetImpl(LongTreeMap<L> lhs, LongTreeMap<R> rhs) {
            _lhs = lhs;
            _rhs = rhs;
        }

        @Override
        public Iterator<EntryPair<L, R>> iterator() {
            return new RBUnionPairIterator<L,R>(_lhs, _rhs);
        }

        @Override
        public boolean remove(Object obj) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Lazy view of the differences between two maps, produced by LTMDiffIterator.
     */
    private static class DiffPairSetImpl<L,R> extends AbstractExpensiveSizeCollection<EntryPair<L,R>> {
        final LongTreeMap<L> _lhs;
        final LongTreeMap<R> _rhs;

        DiffPairSetImpl(LongTreeMap<L> lhs, LongTreeMap<R> rhs) {
            _lhs = lhs;
            _rhs = rhs;
        }

        @Override
        public Iterator<EntryPair<L, R>> iterator() {
            return new LTMDiffIterator<L,R>(_lhs, _rhs);
        }

        @Override
        public boolean remove(Object obj) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Key set memo: _preNullRoot is the _root it was built from, and keySet() rebuilds whenever
     * _root is a different object, so any change that replaces the root invalidates it.
     */
    private static class CachedKeySet<V> {
        final RBNode<V> _preNullRoot;
        final ImmutableLongTreeSet _keySet;

        CachedKeySet(RBNode<V> preNullRoot, ImmutableLongTreeSet keySet) {
            _preNullRoot = preNullRoot;
            _keySet = keySet;
        }
    }

    /**
     * Callers that build a new tree from the returned root pass that root's _gen+1 as the
     * generation (keySet, putAllImpl), while edits to this map's own tree use mutableGen().
     */
    abstract RBNode<V> shareRoot();
    abstract int mutableGen();

    /**
     * Root of the red-black tree; RBNode.NIL marks an empty map, and size() reads this node's
     * _size.
     */
    RBNode<V> _root;

    /**
     * The base version ignores rootGen and only replaces the root.
     */
    void setRoot(RBNode<V> root, int rootGen) {
        _root = root;
    }

    @Override
    public abstract LongTreeMap<V> clone();

    /**
     * Both caches are checked against the identity of _root, not against its contents.
     */
    private CachedKeySet<V> _keySetCache;
    private ValuesImpl<V> _valuesCache;

    public ImmutableLongTreeSet keySet() {
        CachedKeySet<V> cache = _keySetCache;
        if (cache == null || cache._preNullRoot != _root) {
            // An empty map clears the cache and returns the shared EMPTY set instead of building a
            // tree.
            if (_root == RBNode.NIL) {
                _keySetCache = null;
                return ImmutableLongTreeSet.EMPTY;
            }
            RBNode<V> noRoot = shareRoot();
            // Built from the shared root's nullValues result under the generation one past that
            // root's _gen, and stored with the _root it reflects, so later calls reuse it until
            // the root object changes.
            cache = new CachedKeySet<V>(_root, new ImmutableLongTreeSet(
                        noRoot.nullValues(noRoot._gen+1)));
            _keySetCache = cache;
        }
        return cache._keySet;
    }

    public ImmutableCollection<V> values() {
        ValuesImpl<V> values = _valuesCache;
        // Rebuilt when no view exists yet or when its stored root is not the current _root; the
        // new view holds what shareRoot() returned.
        if (values == null || values._root != _root) {
            values = new ValuesImpl<V>(shareRoot());
            _valuesCache = values;
        }
        return values;
    }

    public int size() {
        return _root._size;
    }

    public boolean isEmpty() {
        return _root == RBNode.NIL;
    }

    public boolean containsKey(long key) {
        return RBNode.find(_root, key) != RBNode.NIL;
    }

    /**
     * A missing key is not signalled: find returns the NIL sentinel and its _value is returned, so
     * use get(key, defaultValue) or containsKey to tell absence apart from a stored value.
     */
    public V get(long key) {
        return RBNode.find(_root, key)._value;
    }

    /**
     * Checks for NIL explicitly, so a key mapped to null returns null while an absent key returns
     * defaultValue.
     */
    public V get(long key, V defaultValue) {
        RBNode<V> found = RBNode.find(_root, key);
        if (found == RBNode.NIL) {
            return defaultValue;
        } else {
            return found._value;
        }
    }

    public Entry<V> findAny(long[] a) {
        return findAny(a, 0, a.length);
    }

    /**
     * Searches a sorted copy of a[fromIndex, endExclusive), so the caller's array stays unchanged
     * and may be in any order; an empty range or an empty map gives null. The matching tree node
     * itself is returned as the Entry.
     */
    public Entry<V> findAny(long[] a, int fromIndex, int endExclusive) {
        if (fromIndex >= endExclusive || _root == RBNode.NIL) {
            return null;
        }
        long[] copy = new long[endExclusive-fromIndex];
        System.arraycopy(a, fromIndex, copy, 0, endExclusive-fromIndex);
        Arrays.sort(copy);
        RBNode<V> found = RBNode.findAny(_root, copy, 0, endExclusive-fromIndex);
        return found == RBNode.NIL ? null : found;
    }

    public Entry<V> findAny(LongTreeSet ltset) {
        RBNode<V> found;
        // Sets that are not tree-backed are copied into an array in iteration order, and each
        // chunk is passed to RBNode.findAny without sorting.
        if (!(ltset instanceof AbstractLongTreeSet)) {
            long[] a = new long[ltset.size()];
            int end = 0;
            int fromIndex = 0;
            found = RBNode.nil();
            // search in chunks that end at each power of two
            for (LongIterator it = ltset.iterator(); it.hasNext(); ) {
                a[end++] = it.next();
                // True when end is a power of two, so the searches cover [0,1), [1,2), [2,4),
                // [4,8) and so on. A hit in an early chunk stops the copying before the rest of
                // the set is read. Example: a six-key set is probed as [0,1), [1,2), [2,4), and
                // then the tail [4,6) below.
                if ((end & (end-1)) == 0) {
                    found = RBNode.findAny(_root, a, fromIndex, end);
                    if (found != RBNode.NIL) {
                        break;
                    }
                    fromIndex = end;
                }
            }
            // Searches the keys copied after the last power-of-two boundary; an empty set leaves
            // end at 0 and skips this, giving null.
            if (found == RBNode.NIL && fromIndex < end) {
                found = RBNode.findAny(_root, a, fromIndex, end);
            }
        } else {
            // Tree-backed sets are matched tree against tree, with no keys copied.
            RBNode<?> sr = ((AbstractLongTreeSet) ltset)._root;
            found = RBNode.findAny(_root, sr);
        }
        return found == RBNode.NIL ? null : found;
    }

    /**
     * Searches using the key-set view of map that tempKeySet builds.
     */
    public <R> Entry<V> findAnyKey(LongTreeMap<R> map) {
        return findAny(AbstractLongTreeSet.tempKeySet(map));
    }

    public Entry<V> firstEntry() {
        RBNode<V> n = RBNode.first(_root);
        return n == RBNode.NIL ? null : n;
    }

    public Entry<V> tailMapFirstEntry(long key) {
        RBNode<V> n = RBNode.first(_root, key);
        return n == RBNode.NIL ? null : n;
    }

    public Entry<V> lastEntry() {
        RBNode<V> n = RBNode.last(_root);
        return n == RBNode.NIL ? null : n;
    }

    /**
     * Finds the greatest key strictly below key by searching at key-1. Long.MIN_VALUE is handled
     * first because key-1 would wrap to Long.MAX_VALUE and return the last entry instead of none.
     */
    public Entry<V> headMapLastEntry(long key) {
        if (key == Long.MIN_VALUE) {
            return null;
        } else {
            RBNode<V> n = RBNode.last(_root, key-1);
            return n == RBNode.NIL ? null : n;
        }
    }

    public Iterator<Entry<V>> entrySetIterator() {
        return entrySet().iterator();
    }

    public Iterator<Entry<V>> entrySetIterator(long minKey, long maxKey) {
        return subMapEntrySet(minKey, maxKey).iterator();
    }

    public Collection<Entry<V>> entrySet() {
        return subMapEntrySet(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * An empty map returns a shared empty list; otherwise the view is bound to the root
     * shareRoot() returns at this call.
     */
    public Collection<Entry<V>> subMapEntrySet(long minKey, long maxKey) {
        if (_root == RBNode.NIL) {
            return Collections.emptyList();
        } else {
            return new EntrySetImpl<V>(shareRoot(), minKey, maxKey);
        }
    }

    /**
     * Both overloads walk the root shareRoot() returns, passing each entry, or each entry in the
     * key range, to the visitor.
     */
    public void visitEntries(EntryVisitor<V> visitor) {
        RBNode.visit(shareRoot(), visitor);
    }

    public void visitEntries(EntryVisitor<V> visitor, long minKey, long maxKey) {
        RBNode.visit(shareRoot(), visitor, minKey, maxKey);
    }

    public Iterator<Entry<V>> entrySetReverseIterator() {
        return entrySetReverseIterator(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public Iterator<Entry<V>> entrySetReverseIterator(long minKey, long maxKey) {
        // An empty map returns EmptyIterator's instance without calling shareRoot.
        if (_root == RBNode.NIL) {
            return EmptyIterator.instance();
        } else {
            RBNode<V> head = shareRoot();
            return new RBReverseIterator<V>(head, minKey, maxKey);
        }
    }
    
    public <R> Iterator<EntryPair<V,R>> intersectionIterator(LongTreeMap<R> rhs) {
        return intersection(rhs).iterator();
    }

    public <R> Collection<EntryPair<V,R>> intersection(LongTreeMap<R> rhs) {
        // If either map is empty, an empty list is returned at once. A rhs that is not tree-backed
        // is copied into an ImmutableLongTreeMap, because the pair iterator walks two
        // AbstractLongTreeMap instances.
        if (isEmpty() || rhs.isEmpty()) {
            return Collections.emptyList();
        }
        if (!(rhs instanceof AbstractLongTreeMap)) {
            rhs = new ImmutableLongTreeMap<R>(rhs);
        }
        return new IntersectionPairSetImpl<V,R>(this, (AbstractLongTreeMap<R>) rhs);
    }

    public <R> void visitIntersection(LongTreeMap<R> rhs, EntryPairVisitor<V,R> visitor) {
        if (isEmpty() || rhs.isEmpty()) {
            return;
        }
        if (!(rhs instanceof AbstractLongTreeMap)) {
            rhs = new ImmutableLongTreeMap<R>(rhs);
        }
        @SuppressWarnings({"unchecked"})
        RBIntersectionPairIterator<V,R> it = new RBIntersectionPairIterator<V,R>(this, (AbstractLongTreeMap<R>) rhs);
        // Reads the iterator's pending entries and steps with advance() rather than next(), so
        // each common key reaches the visitor as its key, the left entry and the right entry.
        while (it.hasNext()) {
            Entry<V> v = it._pendingLhsEntry;
            visitor.visitEntryPair(v.getKey(), v, it._pendingRhsEntry);
            it.advance();
        }
    }

    public Iterator<Entry<V>> intersectionIterator(LongTreeSet lhs) {
        return intersection(lhs).iterator();
    }

    /**
     * Same scheme as the map intersection: empty inputs short-circuit, and a set that is not
     * tree-backed is copied into an ImmutableLongTreeSet.
     */
    public Collection<Entry<V>> intersection(LongTreeSet rhs) {
        if (isEmpty() || rhs.isEmpty()) {
            return Collections.emptyList();
        } else if (!(rhs instanceof AbstractLongTreeSet)) {
            rhs = new ImmutableLongTreeSet(rhs);
        }
        return new IntersectionEntrySetImpl<V>(this, (AbstractLongTreeSet) rhs);
    }

    /**
     * Needs no empty check of its own, because intersection returns an empty list in that case.
     */
    public void visitIntersection(LongTreeSet rhs, EntryVisitor<V> visitor) {
        Iterator<Entry<V>> it = intersectionIterator(rhs);
        while (it.hasNext()) {
            visitor.visitEntry(it.next());
        }
    }

    public <R> Iterator<EntryPair<V,R>> unionIterator(LongTreeMap<R> rhs) {
        return union(rhs).iterator();
    }

    /**
     * No empty shortcut and no copying: the union iterator accepts any LongTreeMap on either side.
     */
    public <R> Collection<EntryPair<V,R>> union(LongTreeMap<R> rhs) {
        return new UnionPairSetImpl<V,R>(this, rhs);
    }

    public <R> void visitUnion(LongTreeMap<R> rhs, EntryPairVisitor<V,R> visitor) {
        RBUnionPairIterator<V,R> it = new RBUnionPairIterator<V,R>(this, rhs);
        while (it.hasNext()) {
            Entry<V> v = it._pendingLhsEntry;
            Entry<R> r = it._pendingRhsEntry;
            // At a key held by only one map, the other pending entry is null, so the key is read
            // from whichever side is present.
            visitor.visitEntryPair((v == null ? r : v).getKey(), v, r);
            it.advance();
        }
    }

    public Iterator<EntryPair<V,V>> diffIterator(LongTreeMap<V> rhs) {
        return diff(rhs).iterator();
    }

    public Collection<EntryPair<V,V>> diff(LongTreeMap<V> rhs) {
        return new DiffPairSetImpl<V,V>(this, rhs);
    }

    public void visitDiff(LongTreeMap<V> rhs, EntryPairVisitor<V,V> visitor) {
        // When rhs is tree-backed, both shared roots go to RBNode.visitDiff. Other maps fall back
        // to LTMDiffIterator, where, as in visitUnion, either side of a pair may be null.
        if (rhs instanceof AbstractLongTreeMap) {
            RBNode<V> rhsRoot = ((AbstractLongTreeMap<V>) rhs).shareRoot();
            RBNode.visitDiff(shareRoot(), rhsRoot, visitor);
        } else {
            LTMDiffIterator<V,V> it = new LTMDiffIterator<V,V>(this, rhs);
            while (it.hasNext()) {
                Entry<V> v = it._pendingLhsEntry;
                Entry<V> r = it._pendingRhsEntry;
                visitor.visitEntryPair((v == null ? r : v).getKey(), v, r);
                it.advance();
            }
        }
    }

    void putAllImpl(LongTreeMap<V> other) {
        if (other instanceof AbstractLongTreeMap) {
            AbstractLongTreeMap<V> atm = (AbstractLongTreeMap<V>) other;
            // Merging a map into itself, or into one that shares the same root, changes nothing.
            if (_root == atm._root) {
                return;
            }
            // The smaller tree is always the one inserted into the larger. When this map is
            // larger, its own nodes are edited under mutableGen(). Otherwise the other map's
            // shared root is extended under that root's _gen+1, the flag is 2 instead of 0 because
            // the roles are swapped, and setRoot receives the same generation. Example: sizes 10
            // and 1000 insert the 10 entries into the 1000-entry tree whichever map is this one.
            if (_root._size > atm._root._size) {
                _root = RBNode.putTree(_root, mutableGen(), atm._root, (byte) 0);
            } else {
                RBNode<V> thisRoot = atm.shareRoot();
                int gen = thisRoot._gen+1;
                setRoot(RBNode.putTree(thisRoot, gen, _root, (byte) 2),
                        gen);
            }
        } else {
            // Other maps are inserted one entry at a time into a local root, which is stored back
            // only after the loop.
            int mutableGen = mutableGen();
            RBNode<V> root = _root;
            for (Entry<V> entry : other.entrySet()) {
                root = root.put(mutableGen, entry.getKey(), entry.getValue(), (byte) 0, null);
            }
            _root = root;
        }
    }

    /**
     * Returns whether the size changed. If rhs shares this map's root, every key would be removed,
     * so the map is reset to NIL with generation 1 instead of walking the tree.
     */
    boolean removeAllImpl(LongTreeSet rhs) {
        int oldSize = _root._size;
        if (rhs instanceof AbstractLongTreeSet) {
            AbstractLongTreeSet ats = (AbstractLongTreeSet) rhs;
            if (_root == ats._root) {
                setRoot((RBNode<V>) RBNode.NIL, 1);
            } else {
                // The set's root is cast to RBNode<V> so that its whole tree can be removed from
                // ours in one call.
                _root = RBNode.removeTree(_root, mutableGen(), (RBNode<V>) ats._root);
            }
        } else {
            RBNode<V> root = _root;
            int mutableGen = mutableGen();
            for (LongIterator it = rhs.iterator(); it.hasNext(); ) {
                root = root.remove(mutableGen, it.next(), null);
            }
            _root = root;
        }
        return _root._size != oldSize;
    }

    /**
     * Chooses a strategy from smaller = min(map size, key count). Zero means the map or the key
     * range is empty, so the result is empty. When smaller is above half the map size, entries not
     * in keys are removed one by one; otherwise the survivors are collected and the tree is
     * rebuilt. Example: a 10-entry map with 8 keys gives 8 > 5 and removes entries; with 3 keys it
     * gives 3 <= 5 and rebuilds from at most 3 entries.
     */
    boolean retainAllImpl(long[] keys, int fromIndex, int endExclusive) {
        int oldSize = _root._size;
        int smaller = Math.min(_root._size, endExclusive-fromIndex);
        if (smaller == 0) {
            setRoot((RBNode<V>) RBNode.NIL, 1);
        } else if (smaller > size()/2) {
            RBNode<V> root = shareRoot();
            int mutableGen = mutableGen();
            RBIterator<V> lhs = new RBIterator<V>(root);
            RBMinusArrayIterator<V> it = new RBMinusArrayIterator<V>(lhs, keys, fromIndex, endExclusive);
            while (it.hasNext()) {
                root = root.remove(mutableGen, it._pending._key, null);
                it.advance();
            }
            _root = root;
        } else {
            retainAllByRebuilding(new ImmutableLongTreeSet(keys, fromIndex, endExclusive));
        }
        return _root._size != oldSize;
    }

    boolean retainAllImpl(LongTreeSet rhs) {
        int oldSize = _root._size;

        // Sets that are not tree-backed are copied first, so both paths can walk rhs._root.
        if (!(rhs instanceof AbstractLongTreeSet)) {
            rhs = new ImmutableLongTreeSet(rhs);
        }
        int smaller = Math.min(_root._size, rhs.size());
        // In the removal path, the keys to drop are gathered into a separate set and removed only
        // after the minus iterator has finished, so the tree is not edited while it is being
        // walked. An empty rhs gives smaller 0 and takes the rebuilding path, which empties the
        // map.
        if (smaller > size()/2) {
            MutableLongTreeSet toRemove = new MutableLongTreeSet();
            RBMinusTreeIterator lit = new RBMinusTreeIterator(
                    new AbstractLongTreeSet.LongIteratorAdapter(new RBIterator(shareRoot())),
                    new RBIterator<>(((AbstractLongTreeSet) rhs)._root));
            while (lit.hasNext()) {
                toRemove.add(lit.next());
            }
            removeAllImpl(toRemove);
        } else {
            retainAllByRebuilding((AbstractLongTreeSet) rhs);
        }
        return _root._size != oldSize;
    }

    /**
     * The arrays are sized to the smaller of the two sizes, the most entries an intersection can
     * hold. Common entries are collected in iteration order. The map is then left untouched if
     * every entry survives, reset to NIL if none do, or replaced by a tree that putAll builds at
     * generation 1.
     */
    private void retainAllByRebuilding(AbstractLongTreeSet rhs) {
        int smaller = Math.min(_root._size, rhs._root._size);
        long[] keys = new long[smaller];
        @SuppressWarnings({"unchecked"})
        V[] values = (V[])new Object[smaller];
        int valuesLen = 0;
        RBIntersectionIterator it = new RBIntersectionIterator<>(
                new RBIterator<V>(_root),
                new RBIterator<V>((RBNode<V>) rhs._root));
        while (it.hasNext()) {
            @SuppressWarnings({"unchecked"})
            Entry<V> common = it._pendingLhsEntry;
            keys[valuesLen] = common.getKey();
            values[valuesLen] = common.getValue();
            valuesLen++;
            it.advance();
        }
        if (valuesLen == _root._size) {
            return;
        }
        if (valuesLen == 0) {
            setRoot((RBNode<V>) RBNode.NIL, 1);
        } else {
            setRoot(RBNode.<V>nil().putAll(1, keys, values, 0, valuesLen, (byte) 0), 1);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof AbstractLongTreeMap) {
            return RBNode.entriesEqual(_root, ((AbstractLongTreeMap) o)._root);
        } else if (!(o instanceof LongTreeMap)) {
            return false;
        } else {
            // Other LongTreeMap implementations must match in size and then entry by entry in
            // iteration order; the equal sizes keep lit.next() from running past the end, provided
            // each size() matches its iteration count.
            LongTreeMap<?> l = (LongTreeMap<?>) o;
            if (_root._size != l.size()) {
                return false;
            }
            for (Iterator<?> mit = entrySetIterator(), lit = l.entrySetIterator();
                    mit.hasNext(); ) {
                if (!mit.next().equals(lit.next())) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        int size = size();
        int h = size;
        if (size < 8) {
            h = hashHead(h, entrySetIterator(), 8);
        } else {
            // hash only the first and last few entries
            Iterator<?> it = entrySetIterator();
            h = hashHead(h, it, 4);
            it = entrySetReverseIterator();
            h = hashHead(h, it, 4);
        }
        return h;
    }

    /**
     * Consumes up to limit elements from it and stops early if it runs out.
     */
    private static int hashHead(int h, Iterator<?> it, int limit) {
        while (limit-- > 0 && it.hasNext()) {
            h = h*37 ^ it.next().hashCode();
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append('[');
        int i = 0;
        for (Iterator<Entry<V>> it = entrySetIterator(); it.hasNext(); ) {
            if (i++ > 0) {
                b.append(", ");
            }
            Entry<V> e = it.next();
            b.append('[').append(e.getKey()).append(", ").append(e.getValue()).append(']');
        }
        b.append(']');
        return b.toString();
    }

    /**
     * Reads the format writeExternal writes: a packed unsigned count, then a packed key and a
     * value for each entry. Counts above 100000 are inserted one at a time, so no array is sized
     * from the stream's count; smaller counts are gathered into arrays and built with one putAll.
     * A count of 0 sets no root and leaves _root as it was.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = IOUtil.readPackedUnsignedInt(in);
        if (size > 100000) {
            RBNode<V> root = RBNode.nil();
            for (int i = 0; i < size; i++) {
                long key = IOUtil.readPackedLong(in);
                @SuppressWarnings({"unchecked"})
                V value = (V) IOUtil.readObject(in);
                root = root.put(1, key, value, (byte) 0, null);
            }
            setRoot(root, 1);
        } else if (size > 0) {
            long[] keys = new long[size];
            @SuppressWarnings({"unchecked"})
            V[] values = (V[]) new Object[size];
            for (int i = 0; i < size; i++) {
                keys[i] = IOUtil.readPackedLong(in);
                @SuppressWarnings({"unchecked"})
                V value = (V) IOUtil.readObject(in);
                values[i] = value;
            }
            setRoot(RBNode.<V>nil().putAll(1, keys, values, 0, keys.length, (byte) 0), 1);
        }
    }

    /**
     * Writes the count first, then the entries in entrySet order, which is what readExternal reads
     * back.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtil.writePackedUnsignedInt(out, size());
        for (Entry<V> entry : entrySet()) {
            IOUtil.writePackedLong(out, entry.getKey());
            IOUtil.writeObject(out, entry.getValue());
        }
    }

    public String defaultElementName() {
        return null;
    }

    /**
     * Writes a size attribute, but decodeFromElement counts the child elements instead of reading
     * it.
     */
    public void encodeToElement(DOMEncoder encoder, Element out) {
        out.setAttribute("size", String.valueOf(size()));
        for (Entry<V> entry : entrySet()) {
            long key = entry.getKey();
            Element elem = encoder.encode("entry", entry.getValue());
            // The key attribute is reserved for the map's key, so a value whose encoder already
            // set one makes encoding fail instead of being overwritten.
            if (elem.getAttributeNode("key") != null) {
                throw new RuntimeException("LongTreeMap.encode uses the key attribute for its own " +
                        "purposes, was set by " + entry.getValue().getClass() + " instance");
            }
            // Writes the decimal key followed by its unsigned high and low 32-bit halves. Example:
            // key 4294967301 becomes "4294967301 (1:5)" and -1 becomes "-1
            // (4294967295:4294967295)".
            elem.setAttribute("key", key + " (" + (key >>> 32) + ':' + (key & 0xFFFFFFFFL) + ')');
            out.appendChild(elem);
        }
    }

    /**
     * Counterpart of encodeToElement: each child element gives one value and its key attribute.
     * type must have an accessible no-argument constructor, since newInstance creates the map, and
     * a failure there is rethrown as a RuntimeException.
     */
    public static <V> Object decodeFromElement(DOMDecoder decoder, Class type, Element elem) {
        ArrayList<Element> children = decoder.getElementChildren(elem);
        long[] keys = new long[children.size()];
        @SuppressWarnings({"unchecked"})
        V[] values = (V[]) new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            Element child = children.get(i);
            @SuppressWarnings({"unchecked"})
            V v = (V) decoder.decode(child);
            values[i] = v;
            // Only the text before the first space is parsed, so the parenthesised halves written
            // by encodeToElement are ignored and a plain decimal key also parses.
            String key = child.getAttribute("key").trim();
            int space = key.indexOf(' ');
            if (space > 0) {
                key = key.substring(0, space);
            }
            keys[i] = Long.parseLong(key);
        }
        @SuppressWarnings({"unchecked"})
        AbstractLongTreeMap<V> tree;
        try {
            tree = (AbstractLongTreeMap<V>) type.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("unable to create " + type.getName() + " instance", e);
        }
        // Built with one putAll at generation 1, as in readExternal's small-count path.
        tree.setRoot(RBNode.<V>nil().putAll(1, keys, values, 0, keys.length, (byte) 0), 1);
        return tree;
    }

    /**
     * Null-safe equality: a null lhs equals only a null rhs, and equals is called only on a
     * non-null lhs.
     */
    static boolean eq(Object lhs, Object rhs) {
        return lhs == rhs || (lhs != null && lhs.equals(rhs));
    }
}
