/*
 * Implements the read side of a sorted set of long keys held in a red-black tree of RBNode objects
 * rooted at _root, along with bulk add, remove and retain helpers and Java, packed and DOM
 * serialization. Queries walk _root directly or through RBNode static helpers, while iterators and
 * visitors start from shareRoot(), which subclasses supply. The mutating helpers pass a generation
 * number, from mutableGen() or freshly derived, into RBNode put, remove and merge calls, and then
 * store the root those calls return. When the other set is also an AbstractLongTreeSet, set-to-set
 * operations work tree against tree; otherwise they first copy it into an ImmutableLongTreeSet or
 * an array.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.w3c.dom.Element;

public abstract class AbstractLongTreeSet implements LongTreeSet, WireCompatible, Externalizable, Packable, DOMCustomRecreatable {

    private static final long serialVersionUID = SerialVersionHelper.getUID(AbstractLongTreeSet.class)
            ^ 0xff992475ad15280L ^ 0x52a032b8b6fc0637L;
    
    /**
     * An empty set is RBNode.NIL, which isEmpty, first, last and the iterator factories test for
     * by identity; size() reads the root node's _size directly.
     */
    RBNode<?> _root;
    
    /**
     * Turns an iterator over tree nodes into a LongIterator by returning each node's _key; remove
     * is passed straight through to the node iterator.
     */
    static class LongIteratorAdapter implements LongIterator {
	
	/**
	 * Shared iterator handed out for empty sets; it wraps EmptyIterator, so hasNext is false at
	 * once.
	 */
	static final LongIterator EMPTY = new LongIteratorAdapter(EmptyIterator.INSTANCE);
	
	final Iterator<RBNode<?>> _underlying;
	
	LongIteratorAdapter(Iterator<RBNode<?>> underlying) {
	    _underlying = underlying;
	}
	
	@Override
	public boolean hasNext() {
	    return _underlying.hasNext();
	}

	@Override
	public long next() {
	    return _underlying.next()._key;
	}

	@Override
	public void remove() {
	    _underlying.remove();
	}
    }

    /**
     * Subclasses supply the root given to iterators and visitors; addAllImpl also builds on the
     * source set's shareRoot() when that tree is the larger one.
     */
    abstract RBNode<?> shareRoot();
    
    /**
     * Generation number passed to RBNode put, remove and putTree calls when this set changes its
     * own tree.
     */
    abstract int mutableGen();

    /**
     * This base version stores the root and ignores rootGen. The helpers below call it with
     * generation 1 when they install a freshly built or empty tree.
     */
    void setRoot(RBNode<?> root, int rootGen) {
	_root = root;
    }

    @Override
    public abstract LongTreeSet clone();
    
    @Override
    public int size() {
        return _root._size;
    }

    @Override
    public boolean isEmpty() {
        return (_root == RBNode.NIL);
    }

    @Override
    public boolean contains(long key) {
        return (RBNode.find(_root, key) != RBNode.NIL);
    }

    @Override
    public boolean containsAny(long[] tlist) {
        return containsAny(tlist, 0, tlist.length);
    }

    @Override
    public boolean containsAny(long[] tlist, int off, int limit) {
	return findAnyNode(tlist, off, limit) != RBNode.NIL;
    }

    @Override
    public boolean containsAny(LongTreeSet tset) {
        return findAnyNode(tset) != RBNode.NIL;
    }

    /**
     * Gets a set view of a map's keys: EMPTY for an empty map, an ImmutableLongTreeSet over the
     * shared root for an AbstractLongTreeMap so that the tree-to-tree paths apply, and otherwise
     * the map's own keySet().
     */
    static ImmutableLongTreeSet tempKeySet(LongTreeMap jtm) {
        if (jtm.isEmpty()) {
            return ImmutableLongTreeSet.EMPTY;
        }
        if (jtm instanceof AbstractLongTreeMap) {
            return new ImmutableLongTreeSet(((AbstractLongTreeMap) jtm).shareRoot());
        }
        return jtm.keySet();
    }

    @Override
    public boolean containsAnyKey(LongTreeMap<?> jtm) {
        return containsAny(tempKeySet(jtm));
    }

    @Override
    public boolean containsAll(long[] tlist) {
        return containsAll(tlist, 0, tlist.length);
    }

    @Override
    public boolean containsAll(long[] tlist, int off, int limit) {
        // Probes each key in [off, limit) separately and stops at the first miss; an empty range
        // returns true.
        for (int i = off; i < limit; i++) {
	    long t = tlist[i];
            if (!contains(t)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(LongTreeSet tset) {
        if (tset.isEmpty()) {
            return true;
        }
        if (isEmpty()) {
            return false;
        }

	// The minus iterator yields the keys of tset that are not in this tree, so having nothing to
	// yield means every key of tset is here.
	RBMinusTreeIterator it = new RBMinusTreeIterator(tset.iterator(), new RBIterator(_root));
        return !it.hasNext();
    }

    @Override
    public boolean containsAllKeys(LongTreeMap<?> jtm) {
        return containsAll(tempKeySet(jtm));
    }

    @Override
    public Long findAny(long[] tlist) {
        return findAny(tlist, 0, tlist.length);
    }

    @Override
    public Long findAny(long[] tlist, int off, int limit) {
	RBNode n = findAnyNode(tlist, off, limit);
        return n == RBNode.NIL ? null : Long.valueOf(n._key);
    }

    @Override
    public Long findAny(LongTreeSet tset) {
	RBNode n = findAnyNode(tset);
        return n == RBNode.NIL ? null : Long.valueOf(n._key);
    }

    @Override
    public Long findAnyKey(LongTreeMap tm) {
        return findAny(tempKeySet(tm));
    }

    /**
     * Copies and sorts the range so that RBNode.findAny receives the keys in ascending order; the
     * caller's array is left unchanged. It returns NIL for an empty range or an empty set.
     */
    private RBNode<?> findAnyNode(long[] tlist, int off, int limit) {
	if (off < limit && _root != RBNode.NIL) {
	    long[] ka = new long[limit - off];
	    System.arraycopy(tlist, off, ka, 0, limit - off);
	    Arrays.sort(ka);
	    return RBNode.findAny(_root, ka, 0, limit - off);
	}
	return RBNode.NIL;
    }
    
    private RBNode<?> findAnyNode(LongTreeSet tset) {
        if (tset.isEmpty()) {
            return RBNode.NIL;
        }
	RBNode<?> n;
	// Another tree-backed set is matched tree against tree, with no copying of keys.
	if (tset instanceof AbstractLongTreeSet) {
	    n = ((AbstractLongTreeSet) tset)._root;
	    return RBNode.findAny(_root, n);
	}

	// Keys are probed in growing batches, so a match among the first keys read ends the scan
	// without reading the rest of tset.
	long[] keys = new long[tset.size()];
	int off = 0;
	int limit = 0;
	n = RBNode.NIL;
	for (LongIterator it = tset.iterator(); it.hasNext(); limit++) {
	    keys[limit] = it.next();
	    // The value (limit + 1) & limit is zero when limit + 1 is a power of two, so batches end
	    // at indices 0, 1, 3, 7 and so on. With 6 keys, for example, the probes cover [0,1), [1,2)
	    // and [2,4) inside the loop, and [4,6) after it.
	    if (((limit + 1) & limit) == 0) {
		// look up the pending batch each time the key count reaches a power of two
		n = RBNode.findAny(_root, keys, off, limit + 1);
		if (n != RBNode.NIL) {
		    return n;
		}
		off = limit + 1;
	    }
	}
	// Probes the keys read after the last power-of-two batch, which happens only when no earlier
	// batch matched.
	if (n == RBNode.NIL && off < limit) {
	    n = RBNode.findAny(_root, keys, off, limit);
	}
	return n;
    }

    @Override
    public Long findNotIn(long[] tlist) {
        return findNotIn(tlist, 0, tlist.length);
    }

    @Override
    public Long findNotIn(long[] tlist, int off, int limit) {
        // Returns the first absent key in list order, or null when every key is present or the
        // range is empty.
        for (int i = off; i < limit; i++) {
	    long t=tlist[i];
            if (!contains(t)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public Long findNotIn(LongTreeSet tset) {
        if (tset.isEmpty()) {
            return null;
        }
        if (isEmpty()) {
            // With nothing in this set, every key of tset is missing, so its smallest key is
            // returned.
            return tset.first();
        }

        // Returns the first key, in tset's iterator order, that this set lacks.
        RBMinusTreeIterator it = new RBMinusTreeIterator(tset.iterator(), new RBIterator<>(_root));
        return it.hasNext() ? Long.valueOf(it.next()) : null;
    }

    @Override
    public Long findNotInKeys(LongTreeMap jtm) {
        return findNotIn(tempKeySet(jtm));
    }

    @Override
    public long first() {
        if (_root == RBNode.NIL) {
            throw new IllegalStateException("set is empty");
        }
        return RBNode.first(_root)._key;
    }

    @Override
    public Long tailSetFirst(long k) {
        RBNode<?> n = RBNode.first(_root, k);
        return n == RBNode.NIL ? null : Long.valueOf(n._key);
    }

    @Override
    public long last() {
        if (_root == RBNode.NIL) {
            throw new IllegalStateException("set is empty");
        }
        return RBNode.last(_root)._key;
    }

    @Override
    public Long headSetLast(long k) {
	// Here k - 1 would wrap around to Long.MAX_VALUE, and no key lies below Long.MIN_VALUE, so the
	// method answers null at once.
	if (k == Long.MIN_VALUE) {
	    return null;
	}
	RBNode<?> n = RBNode.last(_root, k - 1);
	return n == RBNode.NIL ? null : Long.valueOf(n._key);
    }

    @Override
    public LongIterator iterator() {
        return iterator(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @Override
    public LongIterator iterator(long left, long right) {
        if (_root == RBNode.NIL) {
            return LongIteratorAdapter.EMPTY;
        }
        // Iterators walk the shareRoot() tree, limited to the left and right bounds.
        return new LongIteratorAdapter(new RBIterator(shareRoot(), left, right));
    }

    @Override
    public void visitElements(LongVisitor tv) {
        RBNode.visit(shareRoot(), tv);
    }

    @Override
    public void visitElements(LongVisitor tv, long left, long right) {
        RBNode.visit(shareRoot(), tv, left, right);
    }

    @Override
    public LongIterator reverseIterator() {
        return reverseIterator(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @Override
    public LongIterator reverseIterator(long left, long right) {
        if (_root == RBNode.NIL) {
            return LongIteratorAdapter.EMPTY;
        }
        return new LongIteratorAdapter(new RBReverseIterator(shareRoot(), left, right));
    }

    @Override
    public LongIterator intersectionIterator(LongTreeSet tset) {
        if (isEmpty() || tset.isEmpty()) {
            return LongIteratorAdapter.EMPTY;
        }

	// A set of any other type is copied into an ImmutableLongTreeSet so that both sides are trees
	// the intersection iterator can walk.
	return new LongIteratorAdapter(new RBIntersectionIterator(this, (tset instanceof AbstractLongTreeSet)
		? (AbstractLongTreeSet) tset : new ImmutableLongTreeSet(tset)));
    }

    @Override
    public void visitIntersection(LongTreeSet tset, LongVisitor tv) {
	for (LongIterator it=intersectionIterator(tset);it.hasNext();) {
	    tv.visitElement(it.next());
	}
    }
    
    @Override
    public LongIterator unionIterator(LongTreeSet tset) {
        if (isEmpty()) {
            // Returns the other set's own iterator, so the union is simply that set.
            return tset.iterator();
        }
        if (tset.isEmpty()) {
            return iterator();
        }

	LongTreeSet tset1;
	if (tset instanceof AbstractLongTreeSet) {
	    tset1 = tset;
	} else {
	    // Non-tree sets are copied so that the cast below always receives an AbstractLongTreeSet.
	    tset1 = new ImmutableLongTreeSet(tset);
	}
	return new LongIteratorAdapter(new RBUnionIterator(this, (AbstractLongTreeSet) tset1));
    }

    @Override
    public void visitUnion(LongTreeSet tset, LongVisitor tv) {
        if (isEmpty()) {
	    tset.visitElements(tv);
	    return;
        }
        if (tset.isEmpty()) {
            visitElements(tv);
	    return;
        }
	for (LongIterator it=unionIterator(tset);it.hasNext();) {
	    tv.visitElement(it.next());
	}
    }

    @Override
    public long[] toArray() {
        // The array is sized from size() and filled in iterator order.
        long[] v = new long[size()];
        int pos = 0;
        for (LongIterator it = iterator(); it.hasNext();) {
	    v[pos++] = it.next();
        }
        return v;
    }

    /**
     * Adds every key of tset. A tree source is merged with RBNode.putTree; any other set is
     * inserted one key at a time with put.
     */
    void addAllImpl(LongTreeSet tset) {
	if (tset instanceof AbstractLongTreeSet) {
	    AbstractLongTreeSet atset = (AbstractLongTreeSet) tset;
	    // The same root means the same keys.
	    if (_root == atset._root) {
		// same tree, nothing to add
		return;
	    }
	    // When this tree is larger, the source tree's nodes are put into it under this set's
	    // generation.
	    if (_root._size > atset._root._size) {
		// smaller set in src
		_root = RBNode.putTree((RBNode) _root, mutableGen(), atset._root, (byte) 2);
	    } else {
		// put this tree into a shared copy of the larger source tree
		RBNode r = atset.shareRoot();
		// The merged tree gets a generation one above the shared root's, and setRoot receives that
		// generation along with the new root.
		int gen = r._gen + 1;
		setRoot(RBNode.putTree(r, gen, _root, (byte) 2), gen);
	    }
	    return;
	}

	int mutableGen = mutableGen();
	RBNode newRoot = _root;

	for (LongIterator it=tset.iterator();it.hasNext();) {
	    newRoot = newRoot.put(mutableGen, it.next(), null, (byte) 2, null);
	}
	_root = newRoot;
    }
    
    /**
     * Removes every key of tset. A tree source takes a single RBNode.removeTree call; any other
     * set is removed key by key.
     */
    void removeAllImpl(LongTreeSet tset) {
	if (tset instanceof AbstractLongTreeSet) {
	    AbstractLongTreeSet atset = (AbstractLongTreeSet) tset;
	    RBNode r = atset._root;
	    // Removing a set from itself, or from a set that shares its root, empties it without
	    // walking the tree.
	    if (_root == r) {
		setRoot(RBNode.NIL, 1);
		return;
	    }
	    _root = RBNode.removeTree(_root, mutableGen(), r);
	    return;
	}

        int mutableGen = mutableGen();
	RBNode newRoot = _root;

	for (LongIterator it=tset.iterator();it.hasNext();) {
	    newRoot = newRoot.remove(mutableGen, it.next(), null);
	}
	_root = newRoot;
    }

    /**
     * Keeps only the keys found in tlist[off, limit). Here sz is the most keys that can remain,
     * and when it is zero the set is cleared.
     */
    void retainAllImpl(long[] tlist, int off, int limit) {
	int sz = Math.min(_root._size, limit - off);
	if (sz == 0) {
            setRoot(RBNode.NIL, 1);
	    return;
	}

	// When many keys may survive, the method deletes the ones missing from the list; otherwise it
	// rebuilds from the intersection. With 10 keys here and a 7-key list, sz = 7 > 5, so the
	// absent keys are removed one by one. With a 3-key list, 3 is not greater than 5, so the tree
	// is rebuilt.
	if (sz > (size() / 2)) {
	    RBNode newRoot = shareRoot();

	    int mutableGen = mutableGen();
	    // The iterator walks this set's keys and leaves pending each one missing from the list
	    // range; that key is removed from newRoot, and advance moves on to the next missing key.
	    RBMinusArrayIterator it = 
		new RBMinusArrayIterator(new RBIterator(newRoot), tlist, off, limit);
	    while (it.hasNext()) {
		newRoot = newRoot.remove(mutableGen, it._pending._key, null);
		it.advance();
	    }
	    _root = newRoot;
	    return;
	}

	// The list range becomes a tree set so that retainAllByRebuilding can intersect two trees.
	retainAllByRebuilding(new ImmutableLongTreeSet(tlist, off, limit));
    }

    void retainAllImpl(LongTreeSet tset) {
	// Same plan as the array version: clear when nothing can survive, delete misses when more than
	// half may survive, and rebuild otherwise.
	int sz = Math.min(_root._size, tset.size());
	if (sz == 0) {
            setRoot(RBNode.NIL, 1);
	    return;
	}

	AbstractLongTreeSet atset;
	if (tset instanceof AbstractLongTreeSet) {
	    atset = (AbstractLongTreeSet) tset;
	} else {
	    atset = new ImmutableLongTreeSet(tset);
	}

	if (sz > (size() / 2)) {
	    RBNode newRoot = shareRoot();

	    int mutableGen = mutableGen();
	    // Yields this set's keys that are absent from atset, and each one is removed from newRoot.
	    RBMinusTreeIterator it = 
		new RBMinusTreeIterator(iterator(), new RBIterator(atset._root));
	    while (it.hasNext()) {
		newRoot = newRoot.remove(mutableGen, it.next(), null);
	    }
	    _root = newRoot;
	    return;
	}

	retainAllByRebuilding(atset);
    }

    /**
     * Collects the keys the two trees share into an array sized to the smaller tree, since the
     * intersection can be no larger. The tree is rebuilt with putAll only when some key was
     * dropped; if i equals the current size, the tree is left as it is.
     */
    private void retainAllByRebuilding(AbstractLongTreeSet atset) {
	long[] keys = new long[Math.min(_root._size, atset._root._size)];
	int i = 0;
	RBIntersectionIterator it = new RBIntersectionIterator(new RBIterator(_root),
								new RBIterator(atset._root));

	while (it.hasNext()) {
	    // Takes the key from this tree's side of the current match before advance moves past it.
	    LongTreeMap.Entry e = it._pendingLhsEntry;
	    keys[i++] = e.getKey();

	    it.advance();
	}
	if (i != _root._size) {
	    if (i == 0) {
		setRoot(RBNode.NIL, 1);
		return;
	    }
	    setRoot(RBNode.NIL.putAll(1, keys, null, 0, i, (byte) 2), 1);
	}
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AbstractLongTreeSet) {
            // Two tree-backed sets are compared by keys through RBNode.keysEqual.
            return RBNode.keysEqual(_root, ((AbstractLongTreeSet) o)._root);
        }
        if (!(o instanceof LongTreeSet)) {
            return false;
        }
        LongTreeSet tset = (LongTreeSet) o;
        // Sizes must match first, because the loop then reads both iterators in step without
        // checking it2; equality also needs tset to iterate in the same order.
        if (_root._size != tset.size()) {
            return false;
        }
        for (LongIterator it = iterator(), it2 = tset.iterator(); it.hasNext();) {
	    long l1 = it.next();
	    long l2 = it2.next();
            if (l1 != l2) {
                return false;
            }
        }
	return true;
    }

    @Override
    public int hashCode() {
        // Mixes the size with at most seven keys: ++i reaches 8 on the eighth check and ends the
        // loop before that key is read. Each key's high and low 32-bit halves are combined before
        // being folded into h, so sets that differ only after their seventh key can share a hash
        // code.
        int h = size();
        int i = 0;
        for (LongIterator it = iterator(); it.hasNext() && ++i != 8;) {
	    long l = it.next();
            h = h * 37 ^ (((int) (l >>> 32)) * 137 ^ (int)l);
        }
        return h;
    }

    @Override
    public String toString() {
        // Prints the keys in iteration order; a set of 3, 7 and 9 gives [3, 7, 9], and an empty
        // set gives [].
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (LongIterator it = iterator(); it.hasNext();) {
	    long next = it.next();
            sb.append(next);
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        // Reads the count that writeExternal wrote, then that many packed longs. A count of zero
        // leaves the root as it was.
        int sz = IOUtil.readPackedUnsignedInt(oi);
	if (sz > 100000) {
	    // very large sets are inserted one key at a time
	    RBNode r = RBNode.NIL;
	    for (int i = 0; i < sz; i++) {
		r = r.put(1, IOUtil.readPackedLong(oi), null, (byte) 2, null);
	    }
	    setRoot(r, 1);
	} else if (sz > 0) {
            long[] keys = new long[sz];
            for (int i = 0; i < sz; i++) {
                keys[i] = IOUtil.readPackedLong(oi);
            }
            // Builds the whole tree from the array in one putAll call with generation 1.
            setRoot(RBNode.NIL.putAll(1, keys, null, 0, keys.length, (byte) 2), 1);
	}
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        // Writes the count first, then every key as a packed long in iteration order; readExternal
        // reads the same layout.
        IOUtil.writePackedUnsignedInt(oo, size());
        for (LongIterator it = iterator(); it.hasNext();) {
            IOUtil.writePackedLong(oo, it.next());
        }
    }

    @Override
    public String defaultElementName() {
        return null;
    }

    @Override
    public void encodeToElement(DOMEncoder de, Element elt) {
        // Writes a size attribute and one item child per key. Each item's text is the decimal key
        // followed by its high and low 32-bit halves as unsigned numbers, so 4294967298 becomes
        // "4294967298 (1:2)".
        elt.setAttribute("size", String.valueOf(size()));
        for (LongIterator it = iterator(); it.hasNext();) {
	    long next = it.next();
            elt.appendChild(de.encodeString("item", String.valueOf(next) + " (" +
                    String.valueOf(next >>> 32) + ":" + String.valueOf(next & 0xFFFFFFFFl) + ")"));
        }
    }

    /**
     * Reads each item child back into a key and ignores the size attribute. It then creates klass
     * through its no-argument constructor and installs a tree built with putAll at generation 1. A
     * failure creating the instance is rethrown as RuntimeException, and a malformed number throws
     * NumberFormatException from Long.parseLong.
     */
    public static Object decodeFromElement(DOMDecoder dd, Class klass, Element elt) {
        final ArrayList al = dd.getElementChildren(elt);
        long[] keys = new long[al.size()];
        for (int i = 0; i < keys.length; i++) {
            String sk = dd.decodeString((Element) al.get(i)).trim();
	    // only the leading decimal value is parsed; the "(hi:lo)" suffix is informational
	    int off = sk.indexOf(' ');
	    // The check off > 0 keeps text with no space, such as "42", whole.
	    if (off > 0) {
		sk = sk.substring(0, off);
	    }
            keys[i] = Long.parseLong(sk);
        }
	final AbstractLongTreeSet atset;
	try {
	    atset = (AbstractLongTreeSet)klass.newInstance();
	} catch (Exception e) {
	    throw new RuntimeException("unable to create " + klass.getName() + " instance", e);
	}
	atset.setRoot(RBNode.NIL.putAll(1, keys, null, 0, keys.length, (byte) 2), 1);
        return atset;
    }
}
