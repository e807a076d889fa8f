package com.sydatro.map;

import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * Red-black tree node. Two invariants are maintained:
 * 
 *    1. No red node has a red parent.
 *    2. Every path from a node to a leaf has the same black depth.
 * 
 * A node is either the "sentinel" (there is only one of these) or has
 * zero, one or two children.
 * 
 * All persisting structural changes are performed copy-on-write. This
 * applies to insertion, removal, clearing, and replacing the value at
 * any given key.
 * 
 * Nodes that belong to the current "generation" may be changed in-place.
 * Nodes of other generations are never changed; they are copied instead.
 * 
 * A gen value of zero means the node belongs to no generation and is
 * never changed in place.
 */
final class RBNode<V> implements LongTreeMap.Entry<V> {
	/**
	 * The sentinel links to itself and has size 0, gen 0 and black colour, so reads such as
	 * NIL._left._size or n._right._right._black need no null checks, and no valid gen ever matches
	 * it for an in-place write.
	 */
	static final RBNode<?> NIL = new RBNode<>();

	/**
	 * REPLACE_YES keeps the old value only when it is the same reference, REPLACE_IF_NOT_EQUAL
	 * also keeps it when equals() holds, and REPLACE_NO always keeps it.
	 */
	static final byte REPLACE_YES = 0;
	static final byte REPLACE_IF_NOT_EQUAL = 1;
	static final byte REPLACE_NO = 2;

	/**
	 * A node may be changed in place only when _gen equals the gen passed in. _size counts the
	 * nodes of this subtree and is 0 for NIL.
	 */
	int		_gen;
	int		_size;

	private boolean _black;

	final long	_key;
	V			_value;
	private RBNode<V>	_left;
	private RBNode<V>			_right;

	/* constructs the sentinel */
	private RBNode() {
		/* NIL has 0 size */
		_black = true;
		_key = 0L;
		_left = this;
		_right = this;
	}

	private RBNode(int gen, int size, boolean black, long key, V value, RBNode<V> left, RBNode<V> right) {
		_gen = gen;
		_size = size;
		_black = black;
		_key = key;
		_value = value;
		_left = left;
		_right = right;
	}

	@Override
	public long getKey() {
		return _key;
	}

	@Override
	public V getValue() {
		return _value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LongTreeMap.Entry)) return false;
		LongTreeMap.Entry<?> e = (LongTreeMap.Entry<?>) o;
		// Any LongTreeMap.Entry with the same key and an equal value matches, and a null value
		// matches only null.
		return _key == e.getKey() && eq(_value, e.getValue());
	}

	private static boolean eq(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// The cast binds before the multiply, so the low and high 32 bits of the key are each
		// multiplied by 137. A null value adds nothing.
		int n = (int)_key*137 ^ (int)(_key >>> 32)*137;
		if (_value != null) {
			n ^= _value.hashCode();
		}
		return n;
	}

	@Override
	public String toString() {
		return '[' + String.valueOf(_key) + ", " + String.valueOf(_value) + ']';
	}

	/* releases the whole subtree from its generation so no later put or remove changes it in place */
	void zeroGen()
	{
		_gen = 0;
		if (_left != NIL) {
			_left.zeroGen();
		}
		if (_right != NIL) {
			_right.zeroGen();
		}
	}

	@SuppressWarnings("unchecked")
	static <V> RBNode<V> nil() {
		return (RBNode<V>) NIL;
	}

	static <V> RBNode<V> find(RBNode<V> node, long key) {
		// Returns NIL when the key is absent.
		while (node != NIL && key != node._key) {
			node = key < node._key ? node._left : node._right;
		}
		return node;
	}

	/**
	 * keys[i..end) must be sorted ascending. The result is the matching node with the smallest
	 * key, or NIL.
	 */
	static <V> RBNode<V> findAny(RBNode<V> node, long[] keys, int i, int end)
	{
		while (node != NIL && end != i) {
			/* this loop tail-recurses on #right */

			if (end == i+1) {
				return find(node, keys[i]);
			}

			final int m;
			// When the key is absent, m is the insertion point, so keys[m..end) are all greater
			// than node._key.
			final int len = binarySearch(keys, node._key, i, end);
			if (len < 0) {
				m = -(len+1);
			} else {
				m = len;
			}

			/* #(i,m) < #key < #(m,end) */

			final RBNode<V> n;
			if ((n = findAny(node._left, keys, i, m)) != NIL) {
				return n;
			}

			/* #key <= m */

			if (len >= 0) {
				return node;
			}

			/* #key > m */

			node = node._right;
			// Any match for keys[m] is node itself and was returned above, so only keys above
			// node._key remain.
			i = m;
		}
		return nil();
	}

	/**
	 * Returns the index of key, or -(insertion point + 1) when it is absent.
	 */
	static int binarySearch(long[] keys, long key, int start, int end)
	{
		int l = start;
		int h = end;

		while (l < h) {
			// Picks the lower middle: l=0 and h=4 give mid=1.
			int mid = (l + h - 1) >> 1;
			long k = keys[mid];
			if (k < key) {
				l = mid + 1;
			} else if (k > key) {
				h = mid;
			} else {
				return mid;
			}
		}
		return -(l + 1);
	}

	static <V> RBNode<V> findAny(RBNode<V> node, RBNode<?> keys) {
		while (node != NIL && keys != NIL) {
			/* this loop tail-recurses on #right --
			 * please maintain this invariant
			 */

			RBNode<V> n;

			/* tunnel down to the nearest point
			 * that could contain the left node
			 */

			if ((n = findAny(node._key >= keys._key ? node._left : node, keys._left)) != NIL) {
				return n;
			}

			/* the entry at the left node location
			 * matches, if one exists
			 */

			if ((n = find(node, keys._key)) != NIL) {
				return n;
			}

			/* follow the right pointer as we tunnel down
			 * to other nearest points.
			 */

			node = node._key <= keys._key ? node._right : node;
			keys = keys._right;
		}
		return nil();
	}

	static <V> RBNode<V> first(RBNode<V> node) {
		while (node._left != NIL) {
			node = node._left;
		}
		return node;
	}

	static <V> RBNode<V> last(RBNode<V> node) {
		while (node._right != NIL) {
			node = node._right;
		}
		return node;
	}

	/**
	 * Smallest key that is not less than key, or NIL.
	 */
	static <V> RBNode<V> first(RBNode<V> node, long key) {
		RBNode<V> n = nil();
		while (node != NIL) {
			if (node._key < key) {
				node = node._right;
			} else {
				n = node;
				if (node._key == key) {
					break;
				}
				node = node._left;
			}
		}
		return n;
	}

	/**
	 * Largest key that is not greater than key, or NIL.
	 */
	static <V> RBNode<V> last(RBNode<V> node, long key) {
		RBNode<V> n = nil();
		while (node != NIL) {
			if (node._key > key) {
				node = node._left;
			} else {
				n = node;
				if (node._key == key) {
					break;
				}
				node = node._right;
			}
		}
		return n;
	}

	static <V> void visit(final RBNode<V> node, LongTreeMap.EntryVisitor<V> visitor) {
		/* tail recursion on #right pointer: keep this true */

		RBNode<V> n = node;
		while (n != NIL) {
			visit(n._left, visitor);
			visitor.visitEntry(n);
			n = n._right;
		}
	}

	static <V> void visit(RBNode<V> node, LongTreeMap.EntryVisitor<V> visitor, long lo, long hi) {
		/* tail recursion on #right pointer: keep this true */

		RBNode<V> n = node;
		while (n != NIL) {
			final long k = n._key;
			if (k > lo) {
				/* there may be visitable nodes on the #left subtree */
				visit(n._left, visitor, lo, hi);
			}
			if (k >= lo && k <= hi) {
				visitor.visitEntry(n);
			}
			if (k >= hi) {
				/* no more visitable nodes further along our #right path */
				break;
			}
			n = n._right;
		}
	}

	static <V> void visit(RBNode<V> node, LongTreeSet.LongVisitor visitor) {
		/* tail recursion on #right pointer: keep this true */

		RBNode<V> n = node;
		while (n != NIL) {
			visit(n._left, visitor);
			visitor.visitElement(n._key);
			n = n._right;
		}
	}

	static <V> void visit(RBNode<V> node, LongTreeSet.LongVisitor visitor, long lo, long hi) {
		/* tail recursion on #right pointer: keep this true */

		RBNode<V> n = node;
		while (n != NIL) {
			final long k = n._key;
			if (k > lo) {
				/* there may be visitable nodes on the #left subtree */
				visit(n._left, visitor, lo, hi);
			}
			if (k >= lo && k <= hi) {
				visitor.visitElement(k);
			}
			if (k >= hi) {
				/* no more visitable nodes further along our #right path */
				break;
			}
			n = n._right;
		}
	}

	static <V> void visitDiff(RBNode<V> a, RBNode<V> b,
							LongTreeMap.EntryPairVisitor<V,V> visitor) {
		visitDiff(a, b, visitor, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	private static <V> void visitDiff(RBNode<V> a, RBNode<V> b,
							LongTreeMap.EntryPairVisitor<V,V> visitor, long lo, long hi)
	{
		// Identical subtrees are skipped without being walked, so diffing two copy-on-write
		// versions costs only their differing paths.
		if (a == b || lo > hi) {
			return;
		}

		long ak = a._key;
		long bk = b._key;

		if (a == NIL) {
			if (bk > lo) {
				/* there may be visitable nodes on the #left subtree */
				visitDiff(nil(), b._left, visitor, lo, hi);
			}
			if (bk >= lo && bk <= hi) {
				visitor.visitEntryPair(bk, null, b);
			}
			if (bk < hi) {
				/* have visitable nodes on #right subtree */
				visitDiff(nil(), b._right, visitor, lo, hi);
			}
			return;
		}

		if (b == NIL) {
			if (ak > lo) {
				/* there may be visitable nodes on the #left subtree */
				visitDiff(a._left, nil(), visitor, lo, hi);
			}
			if (ak >= lo && ak <= hi) {
				visitor.visitEntryPair(ak, a, null);
			}
			if (ak < hi) {
				/* have visitable nodes on #right subtree */
				visitDiff(a._right, nil(), visitor, lo, hi);
			}
			return;
		}

		if (ak == bk) {
			if (ak > lo) {
				/* there may be visitable nodes on the #left subtrees */
				visitDiff(a._left, b._left, visitor, lo, hi);
			}
			if (ak >= lo && ak <= hi && !eq(a._value, b._value)) {
				/* a[ak] != b[bk] */
				visitor.visitEntryPair(ak, a, b);
			}
			if (ak < hi) {
				/* have visitable nodes on #right subtree */
				visitDiff(a._right, b._right, visitor, lo, hi);
			}
		} else if (ak < bk) {
			// bk - 1 cannot wrap because bk > ak. a and b._left cover keys below bk, and a._right
			// and b cover the rest.
			visitDiff(a, b._left, visitor, lo, Math.min(hi, bk - 1));
			visitDiff(a._right, b, visitor, Math.max(lo, bk), hi);
		} else /* ak > bk */ {
			visitDiff(a._left, b, visitor, lo, Math.min(hi, ak - 1));
			visitDiff(a, b._right, visitor, Math.max(lo, ak), hi);
		}
	}

	static <V> boolean entriesEqual(RBNode<V> a0, RBNode<V> b0)
	{
		// Optimized for reuse of subtrees
		RBNode<V> a = a0;
		RBNode<V> b = b0;
		long ak;
		long bk;
		while (true) {
			if (a == b) {
				return true;
			}
			// Equal sizes are needed before any walk, so trees of different counts fail at once.
			if (a._size != b._size) {
				return false;
			}
			ak = a._key;
			bk = b._key;
			if (ak != bk) {
				break;
			}
			if (!eq(a._value, b._value)) {
				return false;
			}
			if (!entriesEqual(a._left, b._left)) {
				return false;
			}
			a = a._right;
			b = b._right;
		}
		// Once keys differ, the trees are compared by key ranges instead of by matching shape.
		return 	ak < bk ?
				entriesEqual(a, b._left, Long.MIN_VALUE, bk - 1) &&
				entriesEqual(a._right, b, bk, Long.MAX_VALUE)
				:
				entriesEqual(a._left,b,Long.MIN_VALUE,ak-1) &&
				entriesEqual(a,b._right,ak,Long.MAX_VALUE)
		;
	}

	private static <V> boolean entriesEqual(RBNode<V> a, RBNode<V> b, long lo, long hi)
	{
		// Optimized for reuse of subtrees
		while (a != b && lo <= hi) {
			if (a == NIL) return !containsAnyInRange(b, lo, hi);
			if (b == NIL) return !containsAnyInRange(a, lo, hi);
			long ak = a._key;
			long bk = b._key;
			if (ak == bk) {
				if (ak >= lo && ak <= hi && !eq(a._value, b._value)) {
					return false;
				}
				if (ak > lo && !entriesEqual(a._left,b._left,lo,hi)) {
					return false;
				}
				if (ak >= hi) {
					return true;
				}
				a = a._right;
				b = b._right;
			} else if (ak < bk) {
				if (!entriesEqual(a, b._left, lo, Math.min(hi, bk - 1))) {
					return false;
				}
				a = a._right;
				// Keys below bk were all checked by the call above.
				if (lo < bk) lo = bk;
			} else {
				if (!entriesEqual(a._left, b, lo, Math.min(hi, ak - 1))) {
					return false;
				}
				b = b._right;
				if (lo < ak) lo = ak;
			}
		}
		return true;
	}

	static boolean keysEqual(RBNode<?> a0, RBNode<?> b0)
	{
		// Optimized for reuse of subtrees
		RBNode<?> a = a0;
		RBNode<?> b = b0;
		long ak;
		long bk;
		while (true) {
			if (a == b) {
				return true;
			}
			if (a._size != b._size) {
				return false;
			}
			ak = a._key;
			bk = b._key;
			if (ak != bk) {
				break;
			}
			if (!keysEqual(a._left, b._left)) {
				return false;
			}
			a = a._right;
			b = b._right;
		}
		return	ak < bk ?
				keysEqual(a, b._left, Long.MIN_VALUE, bk - 1) &&
				keysEqual(a._right, b, bk, Long.MAX_VALUE)
				:
				keysEqual(a._left,b,Long.MIN_VALUE,ak-1) &&
				keysEqual(a,b._right,ak,Long.MAX_VALUE)
		;
	}

	private static boolean keysEqual(RBNode<?> a, RBNode<?> b, long lo, long hi)
	{
		// Optimized for reuse of subtrees
		while (a != b && lo <= hi) {
			if (a == NIL) return !containsAnyInRange(b, lo, hi);
			if (b == NIL) return !containsAnyInRange(a, lo, hi);
			long ak = a._key;
			long bk = b._key;
			if (ak == bk) {
				if (ak > lo && !keysEqual(a._left,b._left,lo,hi)) {
					return false;
				}
				if (ak >= hi) {
					return true;
				}
				a = a._right;
				b = b._right;
			} else if (ak < bk) {
				if (!keysEqual(a, b._left, lo, Math.min(hi, bk - 1))) {
					return false;
				}
				a = a._right;
				if (lo < bk) lo = bk;
			} else {
				if (!keysEqual(a._left, b, lo, Math.min(hi, ak - 1))) {
					return false;
				}
				b = b._right;
				if (lo < ak) lo = ak;
			}
		}
		return true;
	}

	private static boolean containsAnyInRange(RBNode<?> node, long lo, long hi) {
		while (node != NIL) {
			final boolean l;
			// Callers keep lo <= hi, so both tests agree only when the key lies in range.
			// Otherwise it moves left when the key is above hi and right when it is below lo.
			if ((l = node._key >= lo) == node._key <= hi) return l;
			node = l ? node._left : node._right;
		}
		return false;
	}

	/**
	 * Post-order pass: nodes of gen are cleared in place, and other nodes are copied only when a
	 * child or a non-null value changed.
	 */
	RBNode<V> nullValues(int gen)
	{
		RBNode<V> node;
		if (this == NIL) {
			node = this;
		} else {
			final RBNode<V> left = _left.nullValues(gen);
			final RBNode<V> right = _right.nullValues(gen);

			if (_gen != gen) {
				if (left == _left && right == _right && _value == null) {
					node = this;
				} else {
					node = new RBNode<V>(
							_gen, _size, _black,
							_key, null,
							left, right
							);
				}
			} else {
				node = this;
				node._left = left;
				node._right = right;
				node._value = null;
			}
		}
		return node;
	}

	<R> RBNode<R> applyMapper(int gen, final LongTreeMap.EntryMapper<V, R> mapper)
	{
		RBNode<R> node;
		if (this == NIL) {
			node = nil();
		} else {
			final RBNode<R> left = _left.applyMapper(gen, mapper);
			final RBNode<R> right = _right.applyMapper(gen, mapper);
			// The mapper runs after both subtrees are mapped, so entries are seen in post-order,
			// not key order.
			final R value = mapper.entryReplacementValue(this);

			if (_gen != gen) {
				if (left == _left && right == _right && eq(value,_value)) {
					@SuppressWarnings("unchecked")
					RBNode<R> n = (RBNode<R>)this;
					node = n;
				} else {
					node = new RBNode<R>(
							_gen, _size, _black,
							_key, value,
							left, right
					);
				}
			} else {
				@SuppressWarnings("unchecked")
				RBNode<R> n = (RBNode<R>)this;
				node = n;

				node._left = left;
				node._right = right;
				node._value = value;
			}
		}
		return node;
	}

	/*
	 * Sets the left pointer of the receiver node (SELF). If SELF is owned by
	 * the current generation, we update its left pointer in place. Otherwise,
	 * we clone SELF, returning the replacement value.
	 */
	private RBNode<V> setLeft(int gen, RBNode<V> n)
	{
		final int size = n._size + _right._size + 1;

		final RBNode<V> node;
		// The size check matters because a child of gen can change in place and keep its reference
		// while its size changes.
		if (n == _left && size == _size) {
			node = this; /* no change */
		} else if (_gen == gen) {
			/* node is owned by the current generation */
			node = this;
			node._left = n;
			/* update rank */
			node._size = size;
		} else {
			/* node belongs to another generation */
			node = new RBNode<V>(gen, size, _black, _key, _value, n, _right);
		}
		return node;
	}

	/*
	 * Same as above but for right pointer
	 */
	private RBNode<V> setRight(int gen, RBNode<V> n)
	{
		final RBNode<V> node;
		final int size = _left._size + n._size + 1;
		if (n == _right && size == _size) {
			node = this;
		} else if (_gen == gen) {
			node = this;
			node._right = n;
			node._size = size;
		} else {
			node = new RBNode<V>(gen, size, _black, _key, _value, _left, n);
		}
		return node;
	}

	/*
	 * Performs a left rotation (from the point of view of SELF)
	 * as part of insertion and removal.  Returns the new parent
	 * of the local subtree (the former right child of SELF)
	 */
	private RBNode<V> rotateLeft(int gen)
	{
		final RBNode<V> right = _right;
		// setRight runs first, so the outer setLeft sees the new size of this node. Both resulting
		// nodes always change size, which places them in gen, and callers rely on that to write
		// _black directly.
		return right.setLeft(gen, setRight(gen, right._left));
	}

	/*
	 * Same as above but right!
	 */
	private RBNode<V> rotateRight(int gen)
	{
		final RBNode<V> left = _left;
		return left.setRight(gen, setLeft(gen, left._right));
	}

	/**
	 * Keys are best given sorted ascending, since midpoints are inserted first. A null values
	 * array stores null for every key.
	 */
	RBNode<V> putAll(int gen, long keys[], V values[], int off, int end, final byte decision) {
		if (gen == 0) {
			throw new IllegalArgumentException("gen must be non-zero to cooperate with zeroGen()"); 
		}

		RBNode<V> node = this;

		// Ranges shorter than this are inserted in plain order.
		final int limit = 15;
		if (end - off < limit) {
			for (int i = off; i < end; i++) {
				node = node.put(gen, keys[i], values == null ? null : values[i], decision, null);
			}
		} else {
			/* insert midpoints first; each task packs a range as (end << 32) | start */
			long[] tasks = new long[(end - off - 1)];
			// tasks is a FIFO queue with read index t and write index h. Each stored task is a
			// nonempty range other than the first, so at most end-off-1 are ever stored.
			int h = 0;
			int t = 0;
			long task = ((long)end << 32) | off;
			while (true) {
				int l = (int)task;
				int r = (int)(task >>> 32);
				// For off=0 and end=20 the first put is keys[10], then the ranges [0,10) and
				// [11,20) are queued.
				int mid = (l + r) / 2;
				node = node.put(gen, keys[mid], values == null ? null : values[mid], decision, null);
				if (mid > l) {
					tasks[h++] = ((long)mid << 32) | l;
				}
				// The queue is empty only when no task was pushed in this step and none remain
				// unread.
				if (r > mid + 1) {
					tasks[h++] = ((long)r << 32) | (mid + 1);
				} else if (h == t) {
					break;
				}
				task = tasks[t++];
			}
		}

		return node;
	}

	/**
	 * Copies every entry of tree into node in breadth-first order. Re-adding a tree to itself
	 * changes nothing.
	 */
	static <V> RBNode<V> putTree(RBNode<V> node, int gen, RBNode<V> tree, final byte decision)
	{
		if (tree != NIL && tree != node) {
			// Every node except the root is queued exactly once, so size - 1 slots are enough.
			@SuppressWarnings("unchecked")
			RBNode<V>[] stack = new RBNode[tree._size - 1];
			int h = 0;
			for (int t = 0;; ) {
				node = node.put(gen, tree._key, tree._value, decision, null);
				if (tree._left != NIL) {
					stack[h++] = tree._left;
				}
				if (tree._right != NIL) {
					stack[h++] = tree._right;
				} else if (h == t) {
					break;
				}
				tree = stack[t++];
			}
		}
		return node;
	}

	/* 
	 * Inserts <key,value> into the tree rooted at SELF.  If the gen
	 * does not match that of SELF, the tree will be cloned, and the
	 * clone will be returned.  If the height of the tree must be
	 * increased to accommodate the new value, a new root node will
	 * be created.  The new root node will always be associated with
	 * the given gen.
	 */
	RBNode<V> put(final int gen, final long key, final V value, final byte decision, V[] returning) {
		if (gen == 0) {
			throw new IllegalArgumentException("gen must be non-zero to cooperate with zeroGen()"); 
		}

		final RBNode<V> node;
		if (this == NIL) {
			node = new RBNode<V>(gen, 1, true, key, value, nil(), nil());
		} else {
			final RBNode<V> n = putImpl(gen, key, value, decision, returning);
			// The root is always black, and putImpl can return a red root after an uncle recolour.
			node = n._black ? n : n.setBlack(gen, true);
		}

		return node;
	}

	private RBNode<V> putImpl(final int gen, final long k, final V value, final byte decision, V[] returning) {
		if (k == _key) {
			// returning[0] is written only when the key already exists, so callers must preset it.
			if (returning != null) returning[0] = _value;
			if (decision == REPLACE_NO || _value == value ||
					(decision == REPLACE_IF_NOT_EQUAL && eq(_value,value))) {
				return this;
			} else if (_gen == gen) {
				_value = value;
				return this;
			} else {
				return new RBNode<V>(gen, _size, _black, k, value, _left, _right);
			}
		} else if (k < _key) {
			if (_left == NIL) {
				return setLeft(gen, new RBNode<V>(gen, 1, false, k, value, nil(), nil()));
			} else {
				final int leftSize = _left._size;
				final RBNode<V> newLeft = _left.putImpl(gen, k, value, decision, returning);
				RBNode<V> node = setLeft(gen, newLeft);

				// An unchanged size means the key already existed, so the shape is the same and no
				// rebalance is needed.
				if (leftSize == newLeft._size) {
					// Nothing changed.  Quit.
					return node;
				}

				// Correct any red parent relationships which the node
				// may have created.

				if (newLeft._black || (newLeft._left._black && newLeft._right._black)) {
					return node;
				}

				// Both node and newLeft changed size here, so both belong to gen and their colours
				// may be written directly. The uncle may belong to another generation and
				// therefore goes through setBlack.
				if (!node._right._black) {
					// Uncle is red.
					newLeft._black = true;
					node._right = node._right.setBlack(gen, true);
					node._black = false;
					return node;
				}

				// [ parent is black, uncle is either nil or black, grandson(s) are red ]

				// We need to rotate to balance things out.

				if (!newLeft._right._black) {
					// Grandson is to the right of grandfather
					// Inner child, need to rotate.
					node._left = newLeft.rotateLeft(gen);
				}
				// Outer child, so we're OK

				node = node.rotateRight(gen);

				// After the rotation the old grandparent is node._right and is owned by gen.
				node._black = true;
				node._right._black = false;
				return node;
			}

		} else {
			if (_right == NIL) {
				return setRight(gen, new RBNode<V>(gen, 1, false, k, value, nil(), nil()));
			} else {
				final int rightSize = _right._size;
				final RBNode<V> newRight = _right.putImpl(gen, k, value, decision, returning);
				RBNode<V> node = setRight(gen, newRight);

				if (rightSize == newRight._size) {
					// Nothing changed.  Quit.
					return node;
				}

				// Correct any red parent relationships which the node
				// may have created.

				if (newRight._black || (newRight._left._black && newRight._right._black)) {
					return node;
				}

				if (!node._left._black) {
					// Uncle is red.
					newRight._black = true;
					node._left = node._left.setBlack(gen, true);
					node._black = false;
					return node;
				}

				// [ parent is black, uncle is either nil or black, grandson(s) are red ]

				// We need to rotate to balance things out.

				if (!newRight._left._black) {
					// Grandson is to the left of grandfather.
					// Inner child, need to rotate.
					node._right = newRight.rotateRight(gen);
				}
				// Outer child, so we're OK

				node = node.rotateLeft(gen);

				node._black = true;
				node._left._black = false;
				return node;
			}
		}
	}

	RBNode<V> removeAll(int gen, long[] keys, int off, int end)
	{
		if (gen == 0) {
			throw new IllegalArgumentException("gen must be non-zero to cooperate with zeroGen()"); 
		}

		RBNode<V> node = this;

		boolean[] fix = new boolean[1];
		// fix must be cleared before each key, because a fixup left over from one removal would
		// wrongly rebalance the next. The loop stops once the tree is empty.
		for (int i = off; i < end && node != NIL; i++, fix[0] = false) {
			node = node.removeImpl(gen, keys[i], fix, null);
		}

		return node;
	}

	/**
	 * Removes every key of b from a. Keys missing from a are ignored.
	 */
	static <V> RBNode<V> removeTree(RBNode<V> a, int gen, RBNode<V> b)
	{
		RBNode<V> node;
		if (a == b) {
			node = nil();
		} else {
			node = removeTreeImpl(a, gen, b, new boolean[1]);
		}
		return node;
	}

	private static <V> RBNode<V> removeTreeImpl(RBNode<V> a, int gen, RBNode<V> b, boolean[] fix) {
		while (b != NIL) {
			if (b._left != NIL) {
				a = removeTreeImpl(a, gen, b._left, fix);
			}
			fix[0] = false;
			a = a.removeImpl(gen, b._key, fix, null);
			b = b._right;
		}
		return a;
	}

	static <V> RBNode<V> removeRange(RBNode<V> node, int gen, final long lo, final long hi) {
		/*
		 * lo <= hi && { remove e : lo <= e && e <= hi } && size : N
		 */
		if (node == NIL) {
			return nil();
		} else if (lo > hi) {
			return node;
		}

		// l counts keys below lo and h counts keys at or below hi. The MIN_VALUE test keeps lo - 1
		// from wrapping.
		int l = lo == Long.MIN_VALUE ? 0 : countLE(node, lo - 1);
		int h = countLE(node, hi);
		int size = h - l;
		if (size <= 0) return node;
		if (size == node._size) return nil();

		/* retain cases */

		/* l == 0 : { retain e : hi < e && e <= Long.MAX_VALUE } && size : N - h */
		if (l == 0) {
			// hi + 1 cannot wrap because h < N proves some key exceeds hi.
			return retainRange(node, gen, hi + 1, Long.MAX_VALUE);
		}
		/* h == N : { retain e : Long.MIN_VALUE <= e && e < lo } && size : l */
		if (h == node._size) {
			return retainRange(node, gen, Long.MIN_VALUE, lo - 1);
		}

		/*
		 * l > 0 && h < N ==> lo > Long.MIN_VALUE && hi + 1 <= Long.MAX_VALUE
		 */

		final int k;
		// With N=100, removing 30 keys removes them one by one, while removing 70 rebuilds the
		// tree from the 30 kept keys.
		if (size < node._size/2) {
			/* remove selected range from entire set */
			k = size;

			final long[] keys = new long[k];
			LongTreeMap.EntryVisitor<V> visitor = new LongTreeMap.EntryVisitor<V>() {
				private int _dst = 0;
				@Override
				public void visitEntry(LongTreeMap.Entry<V> entry) {
					keys[_dst++] = entry.getKey();
				}
			};
			// Keys are collected before removing because removeAll can change nodes of gen in
			// place during a walk.
			visit(node, visitor, lo, hi);
			node = node.removeAll(gen, keys, 0, keys.length);
		} else {
			/* take the entire set, remove keys outside of retain range, replace */
			k = node._size - size;

			final long[] keys = new long[k];
			@SuppressWarnings("unchecked") final V[] values = (V[])new Object[k];
			LongTreeMap.EntryVisitor<V> visitor = new LongTreeMap.EntryVisitor<V>() {
				private int _dst = 0;
				@Override
				public void visitEntry(LongTreeMap.Entry<V> entry) {
					keys[_dst] = entry.getKey();
					values[_dst] = entry.getValue();
					++_dst;
				}
			};

			visit(node, visitor, Long.MIN_VALUE, lo-1);
			visit(node, visitor, hi+1, Long.MAX_VALUE);

			node = nil();
			// The kept keys arrive ascending, so putAll's midpoint insertion builds a balanced
			// tree.
			node = node.putAll(gen, keys, values, 0, keys.length, REPLACE_NO);
		}

		return node;
	}

	static <V> RBNode<V> retainRange(RBNode<V> node, int gen, final long lo, final long hi) {
		/*
		 * lo <= hi && { retain e : lo <= e && e <= hi } && size : N
		 */
		if (lo > hi) {
			return nil();
		}
		/* skip to what we know is the first node in retain range */
		while (true) {
			// Every key in [lo,hi] lies under the first node found in range, and the nodes passed
			// over on the way down are all out of range.
			if (node == NIL) {
				return nil();
			} else if (node._key > hi) {
				node = node._left;
			} else if (node._key >= lo) {
				break;
			} else {
				node = node._right;
			}
		}

		// Counts are relative to this subtree. A positive l proves lo > MIN_VALUE, and h < size
		// proves hi < MAX_VALUE, so the bounds below cannot wrap.
		int l = lo == Long.MIN_VALUE ? 0 : countLE(node, lo - 1);
		int h = countLE(node, hi);
		int size = h - l;
		if (size == node._size) return node;

		/* retain cases */

		int k;
		if (size > node._size/2) {
			/* remove range of elements outside of retain range from entire set */
			k = node._size - size;
			final long[] keys = new long[k];
			LongTreeMap.EntryVisitor<V> visitor = new LongTreeMap.EntryVisitor<V>() {
				private int _dst = 0;
				@Override
				public void visitEntry(LongTreeMap.Entry<V> entry) {
					keys[_dst++] = entry.getKey();
				}
			};
			if (l > 0) visit(node, visitor, Long.MIN_VALUE, lo-1);
			if (h < node._size) visit(node, visitor, hi+1, Long.MAX_VALUE);
			node = node.removeAll(gen, keys, 0, keys.length);
		} else {
			/* take selected range from entire set, replace */
			k = size;
			final long[] keys = new long[k];
			@SuppressWarnings("unchecked") final V[] values = (V[])new Object[k];
			LongTreeMap.EntryVisitor<V> visitor = new LongTreeMap.EntryVisitor<V>() {
				private int _dst = 0;
				@Override
				public void visitEntry(LongTreeMap.Entry<V> entry) {
					keys[_dst] = entry.getKey();
					values[_dst] = entry.getValue();
					++_dst;
				}
			};
			visit(node, visitor, lo, hi);

			node = nil();
			node = node.putAll(gen, keys, values, 0, keys.length, REPLACE_NO);
		}

		return node;
	}

	/**
	 * Returns the number of elements less or equal to #key
	 */
	private static <V> int countLE(RBNode<V> node, final long key) {
		// rank is the 1-based position of node in the subtree being searched. A root whose left
		// size is 3 starts at rank 4.
		int count = 0;
		int rank = 1 + node._left._size;
		while (node != NIL) {
			if (node._key > key) {
				node = node._left;
				// This reads the new node's right size. For NIL it is 0, so stepping onto NIL is
				// harmless.
				rank -= 1 + node._right._size;
			} else {
				count = rank;
				if (node._key == key) {
					break;
				}
				node = node._right;
				rank += 1 + node._left._size;
			}
		}
		return count;
	}

	/*
	 * removes <key,val> from the set rooted at SELF.  If key is not found,
	 * this method returns without changing the map.  If key is found, and
	 * GEN does not match that of SELF, a new tree is created, and the root
	 * node of the new tree is returned (with the shared parts shared).
	 * 
	 * Otherwise, if GEN matches that of SELF, the node is removed in-place
	 * and no new tree will be created.
	 */
	RBNode<V> remove(final int gen, final long key, final V[] oldvalue) {
		if (gen == 0) {
			throw new IllegalArgumentException("gen must be non-zero to cooperate with zeroGen()"); 
		}

		final RBNode<V> node;
		if (this == NIL) {
			node = nil();
		} else {
			boolean[] fix = new boolean[1];
			// oldvalue[0] is written only when the key is found.
			node = this.removeImpl(gen, key, fix, oldvalue);
		}

		return node;
	}

	/**
	 * Nodes outside gen, NIL included, are copied instead of being recoloured.
	 */
	private RBNode<V> setBlack(int gen, boolean black) {
		final RBNode<V> node;
		if (gen == _gen) {
			_black = black;
			node = this;
		} else {
			node = new RBNode<V>(gen, _size, black, _key, _value, _left, _right);
		}
		return node;
	}

	/*
	 *  fix[0] is set to ``true'' when we know we must restore red-black
	 *  black depth balance.  restoration happens the first time a node
	 *  is encountered whose black-depth has been decremented.
	 */
	private RBNode<V> removeImpl(final int gen, final long key, final boolean fix[], V[] oldvalue) {
		if (this == NIL) {
			return nil();
		}

		final RBNode<V> node;
		if (key == _key) {
			if (oldvalue != null) oldvalue[0] = _value;
			if (_left != NIL && _right != NIL) {
				// LHS and RHS present.  This node can be replaced by its immediate
				// successor.  The immediate successor of a node with a right child is guaranteed
				// to be a node without a left child.
				// Once we find the successor, we can copy its value and remove it from the RHS.
				{
					// Remove the found node and obtain the new tree rooted at _right
					RBNode<V> successor = first(_right);
					// The successor has no left child, so this removal is one of the simpler cases
					// below.
					RBNode<V> n = _right.removeImpl(gen, successor._key, fix, null);

					final RBNode<V> tmp;
					// The successor is already unlinked from n, so its object can take this node's
					// place.
					if (successor._gen == gen) {
						// Node was ours, so we can replace in-place
						successor._size = _size - 1;
						successor._black = _black;
						successor._left = _left;
						successor._right = n;
						tmp = successor;
					} else {
						// Node wasn't ours, so we need to recreate
						tmp = new RBNode<V>(gen, _size - 1, _black, successor._key, successor._value, _left, n);
					}
					// Removing the successor may have reduced the black depth of the right subtree.
					node = tmp.fixRight(gen, fix);
				}

			} else if (_left == NIL && _right == NIL) {
				// No LHS or RHS tree.  This node is to be replaced by NIL!
				// Removing a black leaf shortens the black depth, so set the fixup flag.
				{
					if (_black) {
						fix[0] = true;
					}

					node = nil();
				}
			} else {
				// Only one of the children is not NIL.  Get it and paint it black if the node
				// we're deleting is black.  By definition, the non-NIL child cannot have two
				// non-NIL children of its own so this serves as our base case.

				{
					RBNode<V> child = _left == NIL ? _right : _left;

					// If NODE is red, removing it does not change the black depth.
					if (_black) {
						// In order to maintain property 2 -- equal black counts along all paths --
						// we must replace a black node with a black node since this node is
						// removed.
						if (!child._black) {
							// NODE is black and has a red child.  Make it black, removing it from the
							// removal trace.
							child = child.setBlack(gen, true);
						} else {
							// NODE is black and has a black child.  No elimination, but fix it!
							fix[0] = true;
						}
					}
					// The only value left is node
					node = child;
				}
			}
		} else if (key < _key) {
			// Remove LHS.
			{
				final RBNode<V> newLeft = _left.removeImpl(gen, key, fix, oldvalue);
				// The following will handle the removefix case by seeing that the LHS's black-depth
				// has been reduced.
				node = setLeft(gen, newLeft).fixLeft(gen, fix);
			}
		} else {
			// Remove RHS.
			{
				final RBNode<V> newRight = _right.removeImpl(gen, key, fix, oldvalue);
				// Above
				node = setRight(gen, newRight).fixRight(gen, fix);
			}
		}

		return node;
	}

	/**
	 * While fix is set, the right subtree is one black short. The red-sibling case rotates first
	 * so that a black-sibling fix can follow.
	 */
	private RBNode<V> fixRight(int gen, boolean[] fix) {
		if (fix[0]) {
			return _left._black ? fixBX(gen, fix) : fixRX(gen, fix);
		}
		return this;
	}

	private RBNode<V> fixLeft(int gen, boolean[] fix) {
		if (fix[0]) {
			return _right._black ? fixXB(gen, fix) : fixXR(gen, fix);
		}
		return this;
	}

	/* right is red */
	private RBNode<V> fixXR(int gen, boolean[] fix)
	{
		// Every node reached here has already changed size, so it belongs to gen and the colour
		// writes stay within this generation.
		RBNode<V> node = this.rotateLeft(gen);
		node._left._black = false;
		node._black = true;
		node._left = node._left.fixXB(gen, fix);
		return node;
	}

	/* left is red */
	private RBNode<V> fixRX(int gen, boolean[] fix)
	{
		RBNode<V> node = this.rotateRight(gen);
		node._right._black = false;
		node._black = true;
		node._right = node._right.fixBX(gen, fix);
		return node;
	}

	/* left side is short, right is black */
	private RBNode<V> fixXB(int gen, boolean[] fix)
	{
		// The nephews of a NIL sibling read as black through the sentinel self-links.
		if (_right._right._black) {
			if (_right._left._black) {
				/* both nephews black: recolor the sibling, absorb the deficit if we are red */
				_right = _right.setBlack(gen, false);
				if (!_black) {
					_black = true;
					fix[0] = false;
				}
				return this;
			} else {
				/* inner nephew red: rotate it to the outside */
				_right = _right.rotateRight(gen);
				_right._black = true;
				_right._right._black = false;
			}
		}

		/* outer nephew red: rotate and recolor */
		{
			// The rotated-up sibling takes the old parent's colour, which restores the black count
			// on both sides and ends the fixup.
			final boolean prevBlack = _black;
			RBNode<V> node = this.rotateLeft(gen);
			node._left._black = true;
			node._right = node._right.setBlack(gen, true);
			node._black = prevBlack;
			fix[0] = false;
			return node;
		}
	}

	/* right side is short, left is black */
	private RBNode<V> fixBX(int gen, boolean[] fix)
	{
		if (_left._left._black) {
			if (_left._right._black) {
				/* both nephews black: recolor the sibling, absorb the deficit if we are red */
				_left = _left.setBlack(gen, false);
				if (!_black) {
					_black = true;
					fix[0] = false;
				}
				return this;
			} else {
				/* inner nephew red: rotate it to the outside */
				_left = _left.rotateLeft(gen);
				_left._black = true;
				_left._left._black = false;
			}
		}

		/* outer nephew red: rotate and recolor */
		{
			final boolean prevBlack = _black;
			RBNode<V> node = this.rotateRight(gen);
			node._right._black = true;
			node._left = node._left.setBlack(gen, true);
			node._black = prevBlack;
			fix[0] = false;
			return node;
		}
	}

	// Returns floor(log2(n)) for n > 0
	private static int floorLog2(int n) {
		// Example: n=5 leaves l=2 and a top bit of 0 after the shifts, so the result is 2. n must
		// be positive.
		int l = 30;

		/*
		 * Binary search for the highest set bit
		 */
		if (n >>> 16 == 0) {
			l -= 16;
			n <<= 16;
		}
		if (n >>> 24 == 0) {
			l -= 8;
			n <<= 8;
		}
		if (n >>> 28 == 0) {
			l -= 4;
			n <<= 4;
		}
		if (n >>> 30 == 0) {
			l -= 2;
			n <<= 2;
		}

		return l + (n >>> 31);
	}

	int maxDepth()
	{
		// For example, size 6 gives 2*floor(log2 7) = 4.
		return floorLog2(_size + 1) * 2;
	}

	/*
	 * Moves the path stack to the in-order successor of its top node, or to
	 * the first node when the stack is empty. Returns the new stack depth,
	 * 0 when there is no successor.
	 */
	static <V> int succ(final RBNode<V> node, final RBNode<V>[] pathStack, final int stackDepth)
	{
		// pathStack[0] is the root, and each entry is a child of the one before it. A result of 0
		// means the walk is finished.
		final int newDepth;
		if (stackDepth == 0) {
			newDepth = firstPath(node, pathStack, stackDepth);
		} else {
			final RBNode<V> r = pathStack[stackDepth - 1]._right;
			if (r != NIL) {
				newDepth = firstPath(r, pathStack, stackDepth);
			} else {
				// Climb while the current node is a right child. The first parent reached from a
				// left child is the successor.
				int h = stackDepth - 1;
				RBNode<V> s = pathStack[h]; 
				while (h > 0) {
					final RBNode<V> parent = pathStack[h - 1];
					if (parent._right == s) {
						s = parent;
						--h;
					} else /* parent._left == s */ {
						break;
					}
				}
				newDepth = h;
			}
		}
		return newDepth;
	}

	private static <V> int firstPath(RBNode<V> node, RBNode<V>[] pathStack, int stackDepth)
	{
		int h = stackDepth;
		while (node != NIL) {
			pathStack[h++] = node;
			node = node._left;
		}
		return h;
	}

	/*
	 * Like succ, but moves on to the first following node whose key is
	 * not less than #key.
	 */
	static <V> int succ(RBNode<V> node, RBNode<V>[] pathStack, int stackDepth, long key)
	{
		final int newDepth;
		if (stackDepth == 0) {
			// A result equal to the starting depth means no key is at or above key.
			int h = firstPath(node, pathStack, 0, key);
			newDepth = h != stackDepth ? h : 0;
		} else {
			int n = stackDepth;
			int h;
			outer:
			while (true) {
				if (n == 1) {
					h = firstPath(node._right, pathStack, 1, key);
					h = h != 1 ? h : 0;
					break;
				}
				RBNode<V> s = pathStack[n - 1];
				RBNode<V> parent = pathStack[n - 2];
				// A left child whose parent key is at most key has a right subtree lying wholly
				// below key, so that subtree is skipped.
				if (s != parent._left || parent._key > key) {
					h = firstPath(s._right, pathStack, n, key);
					if (h > n) {
						break;
					}
				}
				while (s != parent._left) {
					s = parent;
					if (--n == 1) {
						h = 0;
						break outer;
					}
					parent = pathStack[n - 2];
				}
				--n;
				// The parent follows its whole left subtree in order, so it is the answer once it
				// reaches key.
				if (parent._key >= key) {
					h = n;
					break;
				}
			}
			newDepth = h;
		}
		return newDepth;
	}

	/**
	 * The path is pushed down to the nearest key, but the returned depth ends at the last node
	 * whose key is not below key. Example: path 50, 30, 35 with key 40 returns depth 1, which ends
	 * at 50.
	 */
	private static <V> int firstPath(RBNode<V> node, RBNode<V>[] pathStack, int stackDepth, long key)
	{
		int h = stackDepth;
		int determinedAnswer = h;
		while (node != NIL) {
			pathStack[h++] = node;
			if (node._key < key) {
				node = node._right;
			} else {
				determinedAnswer = h;
				if (node._key == key) {
					break;
				}
				node = node._left;
			}
		}
		return determinedAnswer;
	}

	/*
	 * See succ
	 */
	static <V> int pred(RBNode<V> node, RBNode<V>[] pathStack, int stackDepth) {
		final int newDepth;
		// With an empty stack, node stays the root and the walk goes to its last node. Otherwise
		// node becomes the top's left child.
		if (stackDepth != 0 && (node = pathStack[stackDepth - 1]._left) == NIL) {
			int h = stackDepth - 1;
			RBNode<V> s = pathStack[h]; 
			while (h > 0) {
				final RBNode<V> parent = pathStack[h - 1];
				if (parent._left == s) { 
					s = parent;
					--h;
				} else /* parent._right == s */ {
					break;
				}
			}
			newDepth = h;
		} else {
			newDepth = lastPath(node, pathStack, stackDepth);
		}
		return newDepth;
	}

	private static <V> int lastPath(RBNode<V> node, RBNode<V>[] pathStack, int stackDepth)
	{
		int h = stackDepth;
		while (node != NIL) {
			pathStack[h++] = node;
			node = node._right;
		}
		return h;
	}

	static <V> int pred(RBNode<V> node, RBNode<V>[] pathStack, int stackDepth, long key)
	{
		final int newDepth;
		if (stackDepth == 0) {
			int h = lastPath(node, pathStack, 0, key);
			newDepth = h != stackDepth ? h : 0;
		} else {
			int n = stackDepth;
			int h;
			outer:
			while (true) {
				if (n == 1) {
					h = lastPath(node._left, pathStack, 1, key);
					h = h != 1 ? h : 0;
					break;
				}
				RBNode<V> s = pathStack[n - 1];
				RBNode<V> parent = pathStack[n - 2];
				if (s != parent._right || parent._key < key) {
					h = lastPath(s._left, pathStack, n, key);
					if (h > n) {
						break;
					}
				}
				while (s != parent._right) {
					s = parent;
					if (--n == 1) {
						h = 0;
						break outer;
					}
					parent = pathStack[n - 2];
				}
				--n;
				if (parent._key <= key) {
					h = n;
					break;
				}
			}
			newDepth = h;
		}
		return newDepth;
	}

	private static <V> int lastPath(RBNode<V> node, RBNode<V>[] pathStack, int stackDepth, long key)
	{
		int h = stackDepth;
		int determinedAnswer = h;
		while (node != NIL) {
			pathStack[h++] = node;
			if (node._key > key) {
				node = node._left;
			} else {
				determinedAnswer = h;
				if (node._key == key) {
					break;
				}
				node = node._right;
			}
		}
		return determinedAnswer;
	}

	// Returns a tree with a0's entries that reuses nodes and values of b0 wherever they are equal
	static <V> RBNode<V> cloneAFromB(final int gen, RBNode<V> a0, RBNode<V> b0) {
		if (a0 == NIL) {
			return nil();
		}
		// Only NIL has no first key, so the bounds are taken after that check.
		return cloneAFromB(gen, a0, first(a0)._key, last(a0)._key, b0);
	}

	/**
	 * the keys of a0 lie within lo..hi; use b0 data when keys and values match
	 */
	private static <V> RBNode<V> cloneAFromB(final int gen, RBNode<V> a0, final long lo, final long hi, RBNode<V> b0) {

		/* clone function is a NOP when nothing is found to copy */
		if (a0 == NIL) {
			return a0;
		}

		RBNode<V> a = a0;
		RBNode<V> b = b0;
		while (b != NIL) {
			if (a == b) {
				break;
			} else if (b._key > hi) {
				b = b._left;
				continue;
			} else if (b._key < lo) {
				b = b._right;
				continue;
			}

			final long k = a._key;
			// When k is MIN_VALUE, a._left is NIL and returns before the wrapped bound is used.
			// k+1 at MAX_VALUE works the same way.
			final RBNode<V> left = cloneAFromB(gen, a._left, lo, k-1, b);
			final RBNode<V> right = cloneAFromB(gen, a._right, k+1, hi, b);

			final V v;
			if (k == b._key) {
				if (eq(a._value, b._value)) {
					// The whole b subtree can be shared only when key, value, both rebuilt
					// children and colour all match.
					if (left == b._left && right == b._right && a._black == b._black) {
						return b;
					}
					v = b._value;
				} else {
					v = a._value;
				}
			} else {
				final RBNode<V> successor;
				// Reusing b's equal value object lets the two trees share value instances.
				if ((successor = find(b, k)) != NIL && eq(a._value, successor._value)) {
					v = successor._value;
				} else {
					v = a._value;
				}
			}

			if (v == a._value && left == a._left && right == a._right) {
				return a;
			}
			return new RBNode<V>(gen, a._size, a._black, k, v, left, right);
		}
		return a;
	}


	/**
	 * Nodes are read in pre-order: flags, a 2-, 4- or 8-byte key, then the value when packer is
	 * given, then the left and right subtrees when flagged.
	 */
	static <V> RBNode<V> readPacked(PackedDataSource buf, Packer packer, boolean shared) throws IOException, ClassNotFoundException {

		/* flags byte plus up to 8 key bytes */
		final ByteBuffer src = buf.ensure(9);
		byte flags = src.get();

		final RBNode<V> node;
		if (flags == FLAG_NIL) {
			node = RBNode.nil();
		} else {
			final boolean black = (flags & FLAG_BLACK) != 0;

			final long key;
			if ((flags & FLAG_KEY_IS_16BIT) != 0) {
				// 16- and 32-bit keys are stored unsigned, so they are masked back to non-negative
				// longs.
				key = src.getShort() & 0xFFFF;
			} else if ((flags & FLAG_KEY_IS_32BIT) != 0) {
				key = src.getInt() & 0xFFFFFFFFL;
			} else {
				key = src.getLong();
			}

			@SuppressWarnings("unchecked")
			V val = packer == null ? null : shared ? (V)buf.readSharedRef(packer) : (V)packer.readPacked(buf);

			final RBNode<V> left;
			if ((flags & FLAG_HAS_LEFT) == 0) {
				left = RBNode.nil();
			} else {
				left = readPacked(buf, packer, shared);
			}

			final RBNode<V> right;
			if ((flags & FLAG_HAS_RIGHT) == 0) {
				right = RBNode.nil();
			} else {
				right = readPacked(buf, packer, shared);
			}

			// Gen 0 means no put or remove will change these nodes in place, and sizes are rebuilt
			// from the children.
			node = new RBNode<V>(0, 1 + left._size + right._size, black, key, val, left, right);
		}
		return node;
	}

	/**
	 * A node always carries a key-size flag, so only an empty tree ever writes exactly FLAG_NIL.
	 */
	private static final int
			FLAG_NIL = 1,
			FLAG_BLACK = 1 << 1,
			FLAG_HAS_LEFT = 1 << 2,
			FLAG_HAS_RIGHT = 1 << 3,

			FLAG_KEY_IS_16BIT = 1 << 4,
			FLAG_KEY_IS_32BIT = 1 << 5,
			FLAG_KEY_IS_64BIT = 1 << 6;

	/**
	 * The loop moves to the right child instead of recursing, yet writes the same pre-order stream
	 * that readPacked expects, because the right subtree always comes last.
	 */
	void writePacked(PackedDataSink buf, Packer packer, boolean shared) throws IOException {

		if (this == NIL) {
			buf.writeByte((byte)FLAG_NIL);
		} else {
			RBNode<V> n = this;
			while (true) {
				/* flags byte plus up to 8 key bytes */
				final ByteBuffer buffer = buf.ensure(9);

				int flags = n._black ? FLAG_BLACK : 0;
				if (n._left != NIL) {
					flags |= FLAG_HAS_LEFT;
				}
				if (n._right != NIL) {
					flags |= FLAG_HAS_RIGHT;
				}

				final long k = n._key;
				// Only keys in [0, 2^32) use a short form, so negative keys always take 8 bytes.
				// 65535 fits in 16 bits, while 70000 needs 32.
				if (k == (k & 0xFFFFFFFFL)) {
					final int kLow32 = (int)k;
					if (kLow32 == (kLow32 & 0xFFFF)) {
						flags |= FLAG_KEY_IS_16BIT;
						buffer.put((byte)flags);
						buffer.putShort((short)kLow32);
					} else {
						flags |= FLAG_KEY_IS_32BIT;
						buffer.put((byte)flags);
						buffer.putInt(kLow32);
					}
				} else {
					flags |= FLAG_KEY_IS_64BIT;
					buffer.put((byte)flags);
					buffer.putLong(k);
				}

				if (packer != null) {
					if (shared) {
						buf.writeSharedRef(packer, n._value);
					} else {
						packer.writePacked(buf, n._value);
					}
				}

				if (n._left != NIL) {
					n._left.writePacked(buf, packer, shared);
				}

				if ((n = n._right) == NIL) {
					break;
				}
			}
		}
	}

}
