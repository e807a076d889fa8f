/*
 * A persistent map from long keys to values, held as a tree of RBNode under _root. Each with*
 * method passes mutableGen() to the RBNode operation and returns this when the resulting root is
 * the same object, otherwise a new map around the new root. shareRoot lets another map, mutable or
 * immutable, start from this root. Bulk operations that take another map or set build a fresh
 * instance on the shared root and run the inherited *Impl mutation on it. Java serialization swaps
 * a map for an EmptyMap, LeafNode or Node proxy by size, and packing uses
 * ImmutableLongTreeMapPacker.GENERIC.
 */
package com.sydatro.map;

import com.sydatro.nio.Packer;
import com.sydatro.util.Immutable;

public class ImmutableLongTreeMap<V> extends AbstractLongTreeMap<V> implements Immutable {

    private static final long serialVersionUID = 5307718154077981854L;

    public interface DeltaProcessor<V> {
        void immutableLongTreeMapDelta(LongTreeMap.Entry<V> leftEntry, LongTreeMap.Entry<V> rightEntry);
    }

    /**
     * Hands back the raw EMPTY singleton under any V through an unchecked conversion.
     */
    public static<V> ImmutableLongTreeMap<V> empty() { return EMPTY; }

    public ImmutableLongTreeMap() {
        _root = RBNode.nil();
    }

    /**
     * Mutable and immutable sources give up their root through shareRoot; any other LongTreeMap is
     * copied entry by entry, starting from the nil node with generation 1.
     */
    public ImmutableLongTreeMap(LongTreeMap<V> treeMap) {
        if (treeMap instanceof MutableLongTreeMap) {
            _root = ((MutableLongTreeMap<V>) treeMap).shareRoot();
        } else if (treeMap instanceof ImmutableLongTreeMap) {
            _root = ((ImmutableLongTreeMap<V>) treeMap).shareRoot();
        } else {
            _root = RBNode.nil();
            // Can't access treeMap._root directly, since we don't know its implementation.
            for (LongTreeMap.Entry<V> entry : treeMap.entrySet())
                _root = _root.put(1, entry.getKey(), entry.getValue(), (byte) 0, null);
        }
    }

    public ImmutableLongTreeMap(long[] keys, V[] vals) {
        this(keys,vals,0,keys.length);
    }

    public ImmutableLongTreeMap(long keys[], V vals[], int from, int toExcl) {
        // Inserts keys and vals from index from up to, but not including, toExcl; the array
        // overloads pass 0 and keys.length.
        _root = RBNode.<V>nil().putAll(1,keys,vals,from,toExcl,(byte) 0);
    }

    ImmutableLongTreeMap(RBNode<V> root) {
        _root = root;
    }

    /**
     * Calls mutableGen only for its side effect: a root generation of -1 is passed through zeroGen
     * before the root is handed out.
     */
    RBNode<V> shareRoot() {
        this.mutableGen();
        return _root;
    }

    /**
     * Returns one more than the root's generation, so a root at _gen 4 yields 5; a root at -1 is
     * first reset by zeroGen.
     */
    int mutableGen() {
        if (_root._gen == -1)
            _root.zeroGen();
        return _root._gen+1;
    }

    /**
     * Returns this when the operation left the root object unchanged, so an edit that changes
     * nothing allocates no new map.
     */
    private ImmutableLongTreeMap<V> withRoot(RBNode<V> newRoot) { return newRoot == _root ? this : new ImmutableLongTreeMap<V>(newRoot); }
    private ImmutableLongTreeMap<V> withRoot(ImmutableLongTreeMap<V> newImmutableLongTreeMap) {
        return newImmutableLongTreeMap._root == _root ? this : newImmutableLongTreeMap;
    }

    /**
     * Returns this, because nothing in this class modifies an instance after construction.
     */
    public ImmutableLongTreeMap<V> clone() { return this; }

    public final MutableLongTreeMap<V> mutableClone() { return new MutableLongTreeMap<V>(this); }

    public final <R> ImmutableLongTreeMap<R> withApplyMapper(EntryMapper<V,R> mapper) {
        return new ImmutableLongTreeMap<R>(_root.applyMapper(mutableGen(),mapper));
    }

    public final ImmutableLongTreeMap<V> withPut(long key, V value) {
        return withRoot(_root.put(this.mutableGen(), key, value, (byte) 1, null));
    }

    public final ImmutableLongTreeMap<V> withPutAll(long keys[], V vals[]) {
        return withPutAll(keys,vals,0,keys.length);
    }

    public final ImmutableLongTreeMap<V> withPutAll(long keys[], V vals[], int from, int toExcl) {
        return withRoot(_root.putAll(this.mutableGen(),keys,vals,from,toExcl,(byte) 1));
    }

    public final ImmutableLongTreeMap<V> withPutAll(LongTreeMap<V> treeMap) {
        // An empty source returns this at once, without calling shareRoot.
        if (treeMap.isEmpty())
            return this;
        // The copy starts on this map's root; putAllImpl changes only the copy's _root, and
        // withRoot discards the copy if its root ends up identical.
        ImmutableLongTreeMap<V> newTreeMap = new ImmutableLongTreeMap<V>(this.shareRoot());
        newTreeMap.putAllImpl(treeMap);
        return withRoot(newTreeMap);
    }

    public final ImmutableLongTreeMap<V> withRemove(long key) {
        return withRoot(_root.remove(this.mutableGen(), key, null));
    }

    public final ImmutableLongTreeMap<V> withRemoveAll(long keys[]) {
        return withRemoveAll(keys,0,keys.length);
    }

    public final ImmutableLongTreeMap<V> withRemoveAll(long keys[], int from, int toExcl) {
        return withRoot(_root.removeAll(mutableGen(), keys, from, toExcl));
    }

    public final ImmutableLongTreeMap<V> withRemoveAll(LongTreeSet treeSet) {
        if (treeSet.isEmpty())
            return this;
        ImmutableLongTreeMap<V> newTreeMap = new ImmutableLongTreeMap<V>(this.shareRoot());
        newTreeMap.removeAllImpl(treeSet);
        return withRoot(newTreeMap);
    }

    public final ImmutableLongTreeMap<V> withRemoveAllKeys(LongTreeMap<?> treeMap) {
        return withRemoveAll(AbstractLongTreeSet.tempKeySet(treeMap));
    }

    public final ImmutableLongTreeMap<V> withRemoveRange(long keyLo, long keyHi) {
        return withRoot(RBNode.removeRange(_root, this.mutableGen(), keyLo, keyHi));
    }

    public final ImmutableLongTreeMap<V> withRetainAll(long[] keys) {
        return withRetainAll(keys,0,keys.length);
    }

    public final ImmutableLongTreeMap<V> withRetainAll(long[] keys, int from, int toExcl) {
        // If this map is empty or the range has no indices, the result is the EMPTY singleton
        // rather than a copy.
        if (isEmpty() || from >= toExcl)
            return empty();
        ImmutableLongTreeMap<V> newTreeMap = new ImmutableLongTreeMap<V>(this.shareRoot());
        newTreeMap.retainAllImpl(keys,from,toExcl);
        return withRoot(newTreeMap);
    }

    public final ImmutableLongTreeMap<V> withRetainAll(LongTreeSet treeSet) {
        if (isEmpty() || treeSet.isEmpty())
            return empty();
        ImmutableLongTreeMap<V> newTreeMap = new ImmutableLongTreeMap<V>(this.shareRoot());
        newTreeMap.retainAllImpl(treeSet);
        return withRoot(newTreeMap);
    }

    public final ImmutableLongTreeMap<V> withRetainAllKeys(LongTreeMap<?> treeMap) {
        return withRetainAll(AbstractLongTreeSet.tempKeySet(treeMap));
    }

    public final ImmutableLongTreeMap<V> withRetainRange(long keyLo, long keyHi) {
        return withRoot(RBNode.retainRange(_root,this.mutableGen(),keyLo,keyHi));
    }

    /**
     * Adapts visitDiff to DeltaProcessor: for each visited pair the key argument is dropped, and
     * only the two entries are passed on.
     */
    public final void processDeltaTo(LongTreeMap<V> treeMap, DeltaProcessor<V> processor) {
        visitDiff(treeMap,new EntryPairVisitor<V,V>() {
            public void visitEntryPair(long key, Entry<V> e1, Entry<V> e2) {
                processor.immutableLongTreeMapDelta(e1,e2);
            }
        });
    }

    public final ImmutableLongTreeMap<V> withDeltaMinimized(ImmutableLongTreeMap<V> ancestorLongTreeMap) {
        // Returns this unchanged when the ancestor is this same map, is null, or either side is
        // empty.
        if (ancestorLongTreeMap == this || isEmpty() || ancestorLongTreeMap == null || ancestorLongTreeMap.isEmpty())
            return this;
        // Both generations are widened with & 0xFFFFFFFFL, so the maximum compares them as
        // unsigned 32-bit values; for example -2 (0xFFFFFFFE) wins over 5. The result is cast back
        // to int.
        return withRoot(RBNode.cloneAFromB((int)Math.max(mutableGen() & 0xFFFFFFFFL, ancestorLongTreeMap.mutableGen() & 0xFFFFFFFFL), _root, ancestorLongTreeMap._root));
    }

    /**
     * Serialized form of an empty map; readResolve maps it back to EMPTY, so a deserialized empty
     * map is the singleton.
     */
    public static class EmptyMap extends ImmutableLongTreeMap {
        private static final long serialVersionUID = -8221828372881040283L;
        static final EmptyMap INSTANCE = new EmptyMap();
        public Object readResolve() { return EMPTY; }
        public Object writeReplace() { return this; }
    }

    /**
     * Proxy for maps of two or more entries; readResolve wraps it in a plain ImmutableLongTreeMap
     * that shares its root through the copy constructor.
     */
    public static class Node extends ImmutableLongTreeMap {
        private static final long serialVersionUID = -8439420950947044838L;
        public Node() {}
        public Node(ImmutableLongTreeMap immutableLongTreeMap) { super(immutableLongTreeMap); }
        public Object readResolve() { return new ImmutableLongTreeMap(this); }
        public Object writeReplace() { return this; }
    }

    /**
     * Proxy for single-entry maps; it resolves to a plain ImmutableLongTreeMap in the same way as
     * Node.
     */
    public static class LeafNode extends ImmutableLongTreeMap {
        private static final long serialVersionUID = 7265130459268359674L;
        public LeafNode() {}
        public LeafNode(ImmutableLongTreeMap immutableLongTreeMap) { super(immutableLongTreeMap); }
        public Object readResolve() { return new ImmutableLongTreeMap(this); }
        public Object writeReplace() { return this; }
    }

    /**
     * Picks the proxy by size: 0 gives EmptyMap.INSTANCE, 1 gives a LeafNode, and anything larger
     * gives a Node.
     */
    public Object writeReplace() {
        switch (size()) {
            case 0: return EmptyMap.INSTANCE; // Only one and only instance empty.
            case 1: return new LeafNode(this);
            default: return new Node(this);
        }
    }

    /**
     * EmptyMap.INSTANCE is a different empty object from EMPTY; only EMPTY is returned by empty()
     * and by deserialization.
     */
    public static final ImmutableLongTreeMap EMPTY = new ImmutableLongTreeMap();

    public Packer getPacker() { return ImmutableLongTreeMapPacker.GENERIC; }
}
