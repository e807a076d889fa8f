/*
 * A persistent set of long values, stored as keys in the same RBNode tree the map uses, with null
 * values and insertion flag 2. Each with* method runs an RBNode operation with mutableGen() and
 * returns this when the root object is unchanged, otherwise a new set from newInstance carrying
 * the new root. Bulk operations against another set or a map's keys copy this root into a fresh
 * set and apply the inherited *Impl methods to that copy. P packs a presence boolean and then the
 * tree with no value packer, and reading an empty tree yields EMPTY.
 */
package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;

import java.io.IOException;

public final class ImmutableLongTreeSet extends AbstractLongTreeSet implements Immutable  {

    /**
     * The serial UID is computed by SerialVersionHelper when the class is initialized, instead of
     * being written as a literal.
     */
    private final static long serialVersionUID = SerialVersionHelper.getUID(ImmutableLongTreeSet.class);

    public ImmutableLongTreeSet() {
        _root = RBNode.NIL;
    }

    public ImmutableLongTreeSet(LongTreeSet treeSet) {
        if (treeSet instanceof MutableLongTreeSet) {
            _root = ((MutableLongTreeSet)treeSet).shareRoot();
        } else if (treeSet instanceof ImmutableLongTreeSet) {
            ImmutableLongTreeSet immutableLongTreeSet = (ImmutableLongTreeSet) treeSet;
            _root = immutableLongTreeSet.shareRoot();
        } else {
            // Can't access treeSet._root directly, since we don't know its implementation.
            _root = RBNode.NIL;
            for (LongIterator iter = treeSet.iterator(); iter.hasNext();) {
                long key = iter.next();
                // Each key is inserted with a null value, since set nodes carry only keys.
                _root = _root.put(1,key, null, (byte) 2, null);
            }
        }
    }

    public ImmutableLongTreeSet(long[] vals) {
        this(vals,0,vals.length);
    }

    public ImmutableLongTreeSet(long vals[], int from, int toExcl) {
        // Uses indices from up to, but not including, toExcl, with a null value array; the
        // single-array overload passes 0 and vals.length.
        _root = RBNode.NIL.putAll(1,vals,null,from,toExcl,(byte) 2);
    }

    ImmutableLongTreeSet(RBNode root) { _root = root; }

    /**
     * Returns a new instance which is different from 'this'.
     */
    private ImmutableLongTreeSet newInstance() { return new ImmutableLongTreeSet(); }

    /**
     * Returns the shared EMPTY set; the retain shortcuts below return it for empty results.
     */
    private ImmutableLongTreeSet emptyInstance() { return EMPTY; }

    /**
     * Returns the root so that it can be shared with another instance.
     */
    RBNode shareRoot() {
        this.mutableGen();
        return _root;
    }

    int mutableGen() {
        // If the root's generation is -1, reset the generations to zero first; the next mutable generation is the
        // root's generation plus one.
        if (_root._gen == -1)
            _root.zeroGen();
        return _root._gen + 1;
    }

    /**
     * A new root always gets a fresh instance from newInstance, so setting _root never touches
     * this set or EMPTY.
     */
    private ImmutableLongTreeSet withRoot(RBNode newRoot) {
        if (newRoot == _root) return this;
        ImmutableLongTreeSet newImmutableLongTreeSet = newInstance();
        newImmutableLongTreeSet._root = newRoot;
        return newImmutableLongTreeSet;
    }

    /**
     * Keeps this when the mutated copy ended up with the same root object.
     */
    private ImmutableLongTreeSet withRoot(ImmutableLongTreeSet newImmutableLongTreeSet) { return newImmutableLongTreeSet._root == _root ? this : newImmutableLongTreeSet; }

    @Override
    public ImmutableLongTreeSet clone() {
        return this;
    }

    public MutableLongTreeSet mutableClone() { return new MutableLongTreeSet(this); }

    public ImmutableLongTreeSet withAdd(long key) {
        return withRoot(_root.put(this.mutableGen(), key, null, (byte) 2, null));
    }

    public ImmutableLongTreeSet withAddAll(long keys[]) {
        return withAddAll(keys,0,keys.length);
    }

    public ImmutableLongTreeSet withAddAll(long vals[], int from, int toExcl) {
        return withRoot(_root.putAll(this.mutableGen(),vals,null,from,toExcl,(byte) 2));
    }

    public ImmutableLongTreeSet withAddAll(LongTreeSet treeSet) {
        if (treeSet.isEmpty())
            return this;
        ImmutableLongTreeSet newTreeSet = newInstance();
        newTreeSet._root = this.shareRoot();
        newTreeSet.addAllImpl(treeSet);
        // If addAllImpl left the size unchanged, every key was already present, so the copy is
        // dropped; for example {1,2} plus {2} returns this.
        return newTreeSet.size() == size() ? this : withRoot(newTreeSet);
    }

    public ImmutableLongTreeSet withRemove(long key) {
        return withRoot(_root.remove(this.mutableGen(), key, null));
    }

    public ImmutableLongTreeSet withRemoveAll(long keys[]) {
        return withRemoveAll(keys,0,keys.length);
    }

    public ImmutableLongTreeSet withRemoveAll(long keys[], int from, int toExcl) {
        return withRoot(_root.removeAll(mutableGen(), keys, from, toExcl));
    }

    public ImmutableLongTreeSet withRemoveAll(LongTreeSet treeSet) {
        if (treeSet.isEmpty())
            return this;
        ImmutableLongTreeSet newTreeSet = newInstance();
        newTreeSet._root = this.shareRoot();
        newTreeSet.removeAllImpl(treeSet);
        return withRoot(newTreeSet);
    }

    public ImmutableLongTreeSet withRemoveAllKeys(LongTreeMap treeMap) {
        return withRemoveAll(tempKeySet(treeMap));
    }

    public ImmutableLongTreeSet withRemoveRange(long keyLo, long keyHi) {
        return withRoot(RBNode.removeRange(_root, this.mutableGen(), keyLo, keyHi));
    }


    public ImmutableLongTreeSet withRetainAll(long[] keys) {
        return withRetainAll(keys,0,keys.length);
    }

    /**
     * An empty set or a range with no indices keeps nothing, so the result is EMPTY at once.
     */
    public ImmutableLongTreeSet withRetainAll(long[] keys, int from, int toExcl) {
        if (isEmpty() || from >= toExcl)
            return this.emptyInstance();
        ImmutableLongTreeSet newTreeSet = this.newInstance();
        newTreeSet._root = this.shareRoot();
        newTreeSet.retainAllImpl(keys,from,toExcl);
        return withRoot(newTreeSet);
    }

    public ImmutableLongTreeSet withRetainAll(LongTreeSet treeSet) {
        if (this.isEmpty() || treeSet.isEmpty())
            return this.emptyInstance();
        ImmutableLongTreeSet newTreeSet = this.newInstance();
        newTreeSet._root = this.shareRoot();
        newTreeSet.retainAllImpl(treeSet);
        return withRoot(newTreeSet);
    }

    /**
     * Retains only the elements that are keys of the given map.
     */
    public ImmutableLongTreeSet withRetainAllKeys(LongTreeMap treeMap) {
        // tempKeySet presents the map's keys as a set so they can go through the LongTreeSet
        // overload.
        return withRetainAll(tempKeySet(treeMap));
    }

    public ImmutableLongTreeSet withRetainRange(long keyLo, long keyHi) {
        return withRoot(RBNode.retainRange(_root, this.mutableGen(), keyLo, keyHi));
    }

    /**
     * Shared packer instance returned by getPacker for every set.
     */
    public static final P PACKER = new P();

    public Packer getPacker() {
        return PACKER;
    }

    public static class P extends AbstractPacker {

        public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
            if (!source.readBoolean())
                return null;
            // Passes a null value packer and false, because set nodes have no values to read.
            RBNode rb = RBNode.readPacked(source,null,false);
            return rb == RBNode.NIL ? ImmutableLongTreeSet.EMPTY : new ImmutableLongTreeSet(rb);
        }

        public void writePacked(PackedDataSink sink, Object o) throws IOException {
            if (o == null) {
                sink.writeBoolean(false);
            } else {
                sink.writeBoolean(true);
                ((ImmutableLongTreeSet)o)._root.writePacked(sink,null,false);
            }
        }

    }

    /**
     * EMPTY is initialized after PACKER; P.readPacked reads it only at call time, so the
     * declaration order does not matter.
     */
    public static final ImmutableLongTreeSet EMPTY = new ImmutableLongTreeSet();
}
