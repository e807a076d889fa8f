/*
 * Stores primary keys of one lock order major as a plain int array of lock order minors, building
 * key objects only on demand through newPrimaryKeyInstance and caching them in _keys. Instances do
 * not change after construction. The with...Impl methods build a fresh instance through the
 * reflective newInstance and fill its _minors directly, while the java.util mutators throw. The
 * string constructor and toString, Java externalization, the packed format of
 * AbstractPKCollectionPacker and the DOM decoder all read or write that minors array. Subclasses
 * supply the major, the key class, key creation and hashCode.
 */
package com.sydatro.locks;

import com.sydatro.map.LongIterator;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.IntArrayPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import org.w3c.dom.Element;

/** An immutable collection of primary keys sharing one lock order major.
 */
public abstract class AbstractPrimaryKeyCollection
	<K extends PrimaryKey>
	implements PrimaryKeyCollection<K>, Externalizable, DOMCustomRecreatable, Packable
{
	private static final long serialVersionUID = SerialVersionHelper.getUID(
		AbstractPrimaryKeyCollection.class);
	
	/** primary delimiter. */
	public static final char DELIM = '|';
	/** alternate delimiter. */
	public static final char ALT_DELIM = '/';
	
	/**
	 * Holds the minors in collection order; only the first _size entries count, and the array is
	 * null when the collection was built empty.
	 */
	protected int[] _minors;
	/**
	 * Key objects matching _minors position by position, filled by createKeys on first need and
	 * cleared by readExternal; stays null while the collection is empty.
	 */
	protected K[] _keys;
	protected int _size;

	/** for serialization. */
	protected AbstractPrimaryKeyCollection()
	{
	}
	
	private static boolean isDelim(char c)
	{
		return (c == DELIM) || (c == ALT_DELIM);
	}
	
	/**
	 * Parses text such as "|3|7/12|": one leading and one trailing delimiter are dropped, either
	 * delimiter splits tokens, and inside a token any text up to an AbstractPrimaryKey.SEPARATOR
	 * is skipped. For that text start=1, end=7, two inner delimiters give numdelims=3, and _minors
	 * becomes [3,7,12]. An empty string leaves _minors null and _size 0. A token that is not an
	 * int, such as the empty one between two adjacent delimiters, fails and is rethrown wrapped
	 * with the input text.
	 */
	protected AbstractPrimaryKeyCollection(final String pk_string)
	{
		try
		{
			final int len = pk_string.length();
	
			if (len > 0)
			{
				int start = isDelim(pk_string.charAt(0)) ? 1 : 0;
				int end = len - (isDelim(pk_string.charAt(len-1))? 1 : 0);
				
				// count delims
				int numdelims = 1;
				// Counting starts at 1 because n inner delimiters separate n+1 tokens, which sizes
				// _minors exactly.
				for (int i = start; i < end; i++)
					if (isDelim(pk_string.charAt(i)))
						++numdelims;
				
				_minors    = new int[numdelims];
				int token_start  = start;
				_size      = 0;
				for (int i = start; i < end; i++)
				{
					char c = pk_string.charAt(i);
					if (isDelim(c))
					{
						_minors[_size++] = 
							Integer.parseInt(pk_string.substring(token_start, i));
						
						token_start = i+1;
					}
					else if (c == AbstractPrimaryKey.SEPARATOR)
					{
						// set new token start.
						token_start = i+1;
					}
				}
				// The last token has no delimiter after it, so it is parsed here from token_start
				// up to end.
				_minors[_size++] = 
					Integer.parseInt(pk_string.substring(token_start, end));
			}
		}
		catch (RuntimeException ex)
		{
			throw new RuntimeException("bad PK collection: '"+pk_string+"'", ex);
		}
	}
	
	protected AbstractPrimaryKeyCollection(final K key)
	{
		// getLockOrderMajor is a virtual call made while the object is still being constructed, so
		// subclass fields are not yet initialized when it runs.
		if (key.getLockOrderMajor() != getLockOrderMajor())
			throw new IllegalArgumentException("lockOrderMajor mismatch");

		_size = 1;
		_minors = new int[] {key.getLockOrderMinor()};
	}

	protected AbstractPrimaryKeyCollection(final K[] keys)
	{
		// A null array yields an empty collection with _minors left null. Every element must share
		// this collection's major or IllegalArgumentException is thrown, and only the minors are
		// kept, not the key objects.
		if (keys != null)
		{
			_size = keys.length;
			_minors = new int[_size];
			for (int i = _size-1; i >= 0; --i)
			{
				final PrimaryKey key = keys[i];
				if (key.getLockOrderMajor() != getLockOrderMajor())
					throw new IllegalArgumentException("lockOrderMajor mismatch");
				_minors[i] = key.getLockOrderMinor();
			}
		}
	}
	
	public abstract Class<K> getPrimaryKeyClass();
	
	public abstract int getLockOrderMajor();
	
	@SuppressWarnings("unchecked")
	protected AbstractPrimaryKeyCollection<K> newInstance()
	{
		try
		{
			// Uses the runtime subclass's no-argument constructor, so each concrete subclass needs
			// an accessible one. This keeps results of slice and the with... methods the same
			// class as this instance.
			return (AbstractPrimaryKeyCollection)getClass().newInstance();
		}
		catch (InstantiationException ex)
		{
			// this is unexpected
			throw new RuntimeException("unexpected", ex);
		}
		catch (IllegalAccessException ex)
		{
			// this is unexpected
			throw new RuntimeException("unexpected", ex);
		}
	}
	
	protected abstract K newPrimaryKeyInstance(final int lockorderminor);

	// java.util.Collection implementation
	public int size()
	{
		return _size;
	}
	
	public boolean isEmpty()
	{
		return _size == 0;
	}
	
	protected AbstractPrimaryKeyCollection<K> slice(
		final int from, 
		final int to)
	{
		// Copies the half-open range [from, to) into a new instance, e.g. [4,5,6] with from=1,
		// to=3 gives [5,6]. The full range returns this unchanged, and to <= from gives an empty
		// instance.
		if ((from == 0) && (to == _size))
			return this;
		
		AbstractPrimaryKeyCollection<K> slice = newInstance();
		if (to > from)
		{
			slice._size = to - from;
			slice._minors = new int[slice._size];
			System.arraycopy(this._minors, from, slice._minors, 0, slice._size);
		}
		return slice;
	}
	
	public void clear()
	{
		throw new UnsupportedOperationException("clear not implemented for Immutable collection");
	}
	
	public boolean add(K pk)
	{
		// not allow on immutable...
		throw new UnsupportedOperationException("withAdd replaces add for Immutable collection");
	}
	public boolean addAll(final Collection<? extends K> c)
	{
		// not allow on immutable...
		throw new UnsupportedOperationException("withAddAll replaces addAll for Immutable collection");
	}
	public boolean remove(Object o)
	{
		// not allow on immutable...
		throw new UnsupportedOperationException("withRemove replaces remove for Immutable collection");
	}
	public boolean removeAll(final Collection<?> c)
	{
		// not allow on immutable...
		throw new UnsupportedOperationException("withRemoveAll replaces removeAll for Immutable collection");
	}
	public boolean retainAll(final Collection<?> c)
	{
		// not allow on immutable...
		throw new UnsupportedOperationException("withRetainAll replaces retainAll for Immutable collection");
	}
	
	// other methods
	@SuppressWarnings("unchecked")
	protected synchronized void createKeys()
	{
		// lazy load of keys...
		if ((_keys == null) && (_size > 0))
		{
			// Synchronized so concurrent readers do not build the cache twice. The keys are
			// derived from _minors, so the cache always matches them.
			_keys = (K[])new PrimaryKey[_size];
			for (int i = _size-1; i >= 0; --i)
				_keys[i] = newPrimaryKeyInstance(_minors[i]);
		}
	}
	
	public boolean contains(Object o)
	{
		// Membership requires a PrimaryKey argument with this collection's major and a matching
		// minor.
		return (lastIndexOfImpl(o) != -1);
	}
	
	public boolean containsLockOrderMinor(final int lockorderminor)
	{
		return (lastIndexOfLockOrderMinorImpl(lockorderminor) != -1);
	}
	
	protected int indexOfImpl(final Object o)
	{
		// Returns the first position with a matching minor, or -1 when o is not a PrimaryKey or
		// has another major; lastIndexOfImpl does the same scan from the end.
		if (!(o instanceof PrimaryKey))
			return -1;
		
		final PrimaryKey pk = (PrimaryKey)o;
		if (pk.getLockOrderMajor() != getLockOrderMajor())
			return -1;
		
		return indexOfLockOrderMinorImpl(pk.getLockOrderMinor());
	}
	
	protected int indexOfLockOrderMinorImpl(final int lockorderminor)
	{
		for (int i = 0; i < _size; ++i)
			if (_minors[i] == lockorderminor)
				return i;
		return -1;
	}
	
	protected int lastIndexOfImpl(final Object o)
	{
		if (!(o instanceof PrimaryKey))
			return -1;
		
		final PrimaryKey pk = (PrimaryKey)o;
		if (pk.getLockOrderMajor() != getLockOrderMajor())
			return -1;
		
		return lastIndexOfLockOrderMinorImpl(pk.getLockOrderMinor());
	}
	
	protected int lastIndexOfLockOrderMinorImpl(final int lockorderminor)
	{
		for (int i = _size-1; i >= 0; --i)
			if (_minors[i] == lockorderminor)
				return i;
		return -1;
	}
	
	public boolean containsAll(final Collection<?> c)
	{
		// A null or empty argument is contained trivially. An AbstractPrimaryKeySet is compared on
		// raw minors after one major check, a random-access List is walked by index, and any other
		// collection goes through contains per element; each lookup is a linear scan.
		if ((c == null) || c.isEmpty())
			return true;
		
		if (c instanceof AbstractPrimaryKeySet)
		{
			final AbstractPrimaryKeySet that = (AbstractPrimaryKeySet)c;
			if (getLockOrderMajor() != that.getLockOrderMajor())
				return false;

			for (int i = that._size-1; i >= 0; --i)
				if (!containsLockOrderMinor(that._minors[i]))
					return false;
			
			return true;
		}
		else if ((c instanceof RandomAccess) && (c instanceof List))
		{
			final List that = (List)c;
			for (int i = that.size()-1; i >= 0; --i)
				if (!contains(that.get(i)))
					return false;
			return true;
		}
		else
		{
			for (Object o: c)
				if (!contains(o))
					return false;
			return true;
		}
	}
	
	// Iterable
	// Iterator
	protected ListIterator<K> listIteratorImpl(final int index)
	{
		// generate keys when needed
		createKeys();
		
		// Keys are built first because next and previous read _keys directly. __index is the
		// cursor between elements: next returns _keys[__index] and then advances, previous steps
		// back and then returns, so after one next() from 0 the cursor is 1.
		return new ListIterator<K>()
		{
			int __index = index;
			
			public int nextIndex()
			{ return __index; }
			public int previousIndex()
			{ return __index-1; }

			public void remove()
			{
				throw new UnsupportedOperationException(
					"remove not supported for Immutable collection");
			}
			
			public boolean hasNext()
			{
				return (__index < _size);
			}
			
			public boolean hasPrevious()
			{
				return (__index > 0);
			}
			
			public K next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return _keys[__index++];
			}
			
			public K previous()
			{
				if (!hasPrevious())
					throw new NoSuchElementException();
				return _keys[--__index];
			}
			
			public void add(K o)
			{
				throw new UnsupportedOperationException(
					"add not supported for Immutable collection");
			}
			
			public void set(K o)
			{
				throw new UnsupportedOperationException(
					"set not supported for Immutable collection");
			}
		};
	}
	
	public Iterator<K> iterator()
	{
		return listIteratorImpl(0);
	}
	
	public LongIterator longValueIterator()
	{
		// Produces each element as a long from AbstractPrimaryKey.longValue of major and minor,
		// read straight from _minors without creating key objects. Major and size are captured
		// when the iterator is created.
		return new LongIterator()
		{
			private final int __major = getLockOrderMajor();
			private int __index = 0;
			private final int __size = _size;
			
			public void remove()
			{
				throw new UnsupportedOperationException(
					"remove not supported for Immutable collection");
			}
			
			public boolean hasNext()
			{
				return (__index < __size);
			}
			
			public long next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return AbstractPrimaryKey.longValue(__major, _minors[__index++]);
			}
		};
	}
	
	// array operations
	public Object[] toArray()
	{
		createKeys();
		// no keys are created for an empty collection
		if (this._keys == null)
			return new Object[0];
		// Returns a copy so that writes to the returned array do not reach _keys.
		return this._keys.clone();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a)
	{
		createKeys();
		// Follows the Collection.toArray(T[]) contract: a too-small array is replaced by a new one
		// of the same component type and exact size, and a larger one gets null right after the
		// last element.
		if (a.length < _size)
		{
			a = (T[])Array.newInstance(
				a.getClass().getComponentType(), _size);
			System.arraycopy(this._keys, 0, a, 0, _size);
		}
		else
		{
			// _keys is null when the collection is empty, so the copy is skipped then.
			if (_size > 0)
				System.arraycopy(this._keys, 0, a, 0, _size);
			if (a.length > _size)
				a[_size] = null;
		}
		return a;
	}

	// change operations
	@SuppressWarnings("unchecked")
	protected AbstractPrimaryKeyCollection<K> withAddImpl(
		final int index,
		final PrimaryKey pk)
	{
		// Inserts pk's minor at index and shifts later minors right: [4,6] with index=1 and minor
		// 5 gives [4,5,6]. index must lie in 0.._size; an empty collection ignores it. Duplicate
		// minors are not rejected.
		if (pk.getLockOrderMajor() != getLockOrderMajor())
			throw new IllegalArgumentException("lock order major mismatch");

		AbstractPrimaryKeyCollection<K> copy = newInstance();
		
		if (_size == 0)
		{
			copy._size = 1;
			copy._minors = new int[] {pk.getLockOrderMinor()};
		}
		else
		{
			copy._size = _size+1;
			copy._minors = new int[copy._size];
			System.arraycopy(this._minors, 0, copy._minors, 0, index);
			copy._minors[index] = pk.getLockOrderMinor();
			System.arraycopy(
				this._minors, index, copy._minors, index + 1, _size - index);
		}

		return copy;
	}

	@SuppressWarnings("unchecked")
	protected AbstractPrimaryKeyCollection<K> withAddAllImpl(
		final Collection<? extends PrimaryKey> c)
	{
		// An empty c returns this. When this is empty and c has the same class, c itself is
		// returned, since it cannot change.
		if (c.isEmpty())
			return this;
		boolean sameclass = (c.getClass() == getClass());

		if ((_size == 0) && sameclass)
		{
			// immutable, so the other collection can be returned as is
			AbstractPrimaryKeyCollection<K> that = (AbstractPrimaryKeyCollection<K>)c;
			if (getLockOrderMajor() != that.getLockOrderMajor())
				throw new IllegalArgumentException("lock order major mismatch");
			return that;
		}

		AbstractPrimaryKeyCollection<K> copy = newInstance();
		// The array is sized from c.size(), so the loop below must get exactly that many keys from
		// c.
		copy._size = _size + c.size();
		copy._minors = new int[copy._size];
		if (_size > 0)
			System.arraycopy(this._minors, 0, copy._minors, 0, this._size);
		
		// Same-class input is copied as one block of minors; any other collection is walked key by
		// key, and a key of another major aborts with IllegalArgumentException.
		if (sameclass)
		{
			AbstractPrimaryKeyCollection<K> that = (AbstractPrimaryKeyCollection<K>)c;
			if (getLockOrderMajor() != that.getLockOrderMajor())
				throw new IllegalArgumentException("lock order major mismatch");
			System.arraycopy(that._minors, 0, copy._minors, this._size, that._size);
		}
		else
		{
			int i = _size;
			for (PrimaryKey key: c)
			{
				if (key.getLockOrderMajor() != getLockOrderMajor())
					throw new IllegalArgumentException("lock order major mismatch");
				copy._minors[i++] = key.getLockOrderMinor();
			}
		}
		
		return copy;
	}

	@SuppressWarnings("unchecked")
	protected AbstractPrimaryKeyCollection<K> withRemoveImpl(
		final int index)
	{
		// Drops the minor at index by copying the parts before and after it. With one element only
		// index 0 is accepted and yields an empty instance; an empty collection also accepts only
		// 0.
		AbstractPrimaryKeyCollection<K> copy = newInstance();
		
		if (_size > 1)
		{
			copy._size = _size-1;
			copy._minors = new int[copy._size];
			System.arraycopy(this._minors, 0, copy._minors, 0, index);
			System.arraycopy(
				this._minors, index + 1, copy._minors, index, _size - index - 1);
		}
		else if (index != 0)
		{
			throw new IllegalArgumentException("index out of range");
		}

		return copy;
	}
	
	@SuppressWarnings("unchecked")
	protected AbstractPrimaryKeyCollection<K> withRemoveImpl(
		final PrimaryKey pk)
	{
		// Removes only the first match; a key that is absent or has another major returns this
		// unchanged.
		final int index = indexOfImpl(pk);
		if (index == -1)
			return this;
		
		return withRemoveImpl(index);
	}
	
	// returns count
	private int computeIntersection(
		final Collection<? extends PrimaryKey> c, final boolean[] active)
	{
		// Sets active[i] to whether minor i occurs in c and returns how many do. Another
		// AbstractPrimaryKeyCollection is compared by minors and matches nothing when its major
		// differs; any other collection is asked through contains with built keys. The assignment
		// inside each if both records the flag and tests it.
		int numdel = 0;
		if (c instanceof AbstractPrimaryKeyCollection)
		{
			AbstractPrimaryKeyCollection that = (AbstractPrimaryKeyCollection)c;
			if (that.getLockOrderMajor() == getLockOrderMajor())
			{
				for (int i = _size-1; i >= 0; --i)
					if (active[i] = that.containsLockOrderMinor(_minors[i]))
						++numdel;
			}
		}
		else
		{
			// take a 'slow' path
			createKeys();
			for (int i = _size-1; i >= 0; --i)
				if (active[i] = c.contains(_keys[i]))
					++numdel;
		}

		return numdel;
	}
	
	@SuppressWarnings("unchecked")
	protected AbstractPrimaryKeyCollection<K> withRemoveAllImpl(
		final Collection<? extends PrimaryKey> c)
	{
		// Keeps, in order, the minors that computeIntersection did not flag. No match returns
		// this, and all matched gives an empty instance.
		if ((_size == 0) || c.isEmpty())
			return this;
		
		boolean[] active = new boolean[_size];
		int numdel = computeIntersection(c, active);
		if (numdel == 0)
			return this;

		AbstractPrimaryKeyCollection<K> copy = newInstance();
		if (numdel < _size)
		{
			copy._size = _size - numdel;
			copy._minors = new int[copy._size];
			// Fills the copy from the back: [4,5,6] minus {5} has active=[F,T,F], so w=1 takes 6
			// at r=2, r=1 is skipped, and w=0 takes 4, giving [4,6].
			for (int r = _size-1, w = copy._size-1; w >= 0; --r)
				if (!active[r])
					copy._minors[w--] = _minors[r];
		}
		
		return copy;
	}
	
	@SuppressWarnings("unchecked")
	protected AbstractPrimaryKeyCollection<K> withRetainAllImpl(
		final Collection<? extends PrimaryKey> c)
	{
		// Mirrors withRemoveAllImpl but keeps the flagged minors, so numdel here is the kept
		// count: all kept returns this, none kept returns an empty instance, and an empty c
		// returns an empty instance straight away.
		if (_size == 0)
			return this;
		else if (c.isEmpty())
			return newInstance();

		boolean[] active = new boolean[_size];
		int numdel = computeIntersection(c, active);
		if (numdel == _size)
			return this;

		AbstractPrimaryKeyCollection<K> copy = newInstance();
		if (numdel > 0)
		{
			copy._size = numdel;
			copy._minors = new int[copy._size];
			for (int r = _size-1, w = copy._size-1; w >= 0; --r)
				if (active[r])
					copy._minors[w--] = _minors[r];
		}
		
		return copy;
	}

	// hashCode, equals.
	@Override
	public boolean equals(final Object o)
	{
		if (o == this)
			return true;
		if (o == null)
			return false;
		
		// A collection of another class equals this one when sizes match and its elements equal
		// the built keys in its own iteration order, so order counts even for collections that are
		// not lists.
		if (getClass() != o.getClass())
		{
			if (o instanceof Collection)
			{
				Collection c = (Collection)o;
				if (size() != c.size())
					return false;
				
				createKeys();
				
				int i = 0;
				for (Object e: c)
					if (!_keys[i++].equals(e))
						return false;
				
				return true;
			}
			
			return false;
		}
		
		AbstractPrimaryKeyCollection that = (AbstractPrimaryKeyCollection)o;

		// Same-class instances are equal when majors, sizes and minors match position by position,
		// with no key objects built.
		if ((that.getLockOrderMajor() != getLockOrderMajor()) ||
			(that._size != this._size))
		{
			return false;
		}

		for (int i = _size-1; i >= 0; --i)
			if (that._minors[i] != _minors[i])
				return false;

		return true;
	}
	
	@Override
	public abstract int hashCode();
	
	// Serialiable, Externalizable
	public void readExternal(final ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		_minors = (int[])IOUtil.readObject(in);
		// writeExternal writes null for an empty collection, so a null array means size 0.
		_size = (_minors == null) ? 0 : _minors.length;

		// regen keys if requested.
		synchronized(this)
		{
			// The cache is dropped under the same lock that createKeys uses, so keys are rebuilt
			// from the newly read minors.
			_keys = null;
		}
	}
	
	public void writeExternal(final ObjectOutput out) throws IOException
	{
		// Writes null for an empty collection, otherwise an array of exactly _size minors. When a
		// longer array has to be trimmed, the trimmed copy also replaces _minors.
		int[] minors = null;
		if ((_minors != null) && (_size != 0))
		{
			if (_minors.length == _size)
			{
				// keep.
				minors = _minors;
			}
			else
			{
				// trim
				minors = new int[_size];
				System.arraycopy(_minors, 0, minors, 0, _size);
				_minors = minors;
			}
		}
		IOUtil.writeObject(out, minors);
	}
	
	/**
	 * Packed format: an int size, where -1234 marks a null collection and 0 maps to empty(),
	 * followed for other sizes by the minors. Subclasses supply empty and fresh instances of their
	 * concrete class.
	 */
	protected static abstract class AbstractPKCollectionPacker extends AbstractPacker
	{
		protected abstract AbstractPrimaryKeyCollection empty();
		protected abstract AbstractPrimaryKeyCollection newInstance();
		
		public Object readPacked(final PackedDataSource in) 
			throws IOException, ClassNotFoundException
		{
			final int size = in.readInt();
			if (size == -1234)
				return null;
			if (size == 0)
				return empty();

			final int[] minors;
			// Reader and writer must agree on the 10000 cut-off: larger arrays go through
			// IntArrayPacker, smaller ones are raw ints of the given count.
			if (size > 10000)
			{
				minors = (int[])IntArrayPacker.INSTANCE.readPacked(in);
			}
			else
			{
				minors = new int[size];
				in.readFully(minors);
			}
			
			AbstractPrimaryKeyCollection collection = newInstance();
			collection._size = size;
			collection._minors = minors;
			return collection;
		}
		
		public void writePacked(final PackedDataSink out, final Object obj) 
			throws IOException
		{
			final AbstractPrimaryKeyCollection collection = (AbstractPrimaryKeyCollection)obj;
			if (collection == null)
			{
				out.writeInt(-1234);
			}
			else
			{
				final int size = collection._size;
				out.writeInt(size);
				
				if (size > 10000)
					IntArrayPacker.INSTANCE.writePacked(out, collection._minors);
				else
					out.writeFully(collection._minors, 0, size);
			}
		}
	}
	
	// toString
	public String toString()
	{ return toString(DELIM, true, true); }
	
	public String toString(final char delim, 
		final boolean prepend, final boolean append)
	{
		// Joins the minors with delim and adds optional delimiters at both ends: [3,7,12] gives
		// "|3|7|12|" by default, which the string constructor parses back. An empty collection
		// gives "" whatever the flags.
		if (_size == 0)
			return "";

		// pre-size for roughly 6 chars per entry.
		StringBuilder sb = new StringBuilder(6*_size + 1);
		
		if (prepend)
			sb.append(delim);
		
		sb.append(_minors[0]);
		for (int i = 1; i < _size; ++i)
			sb.append(delim).append(_minors[i]);
		
		if (append)
			sb.append(delim);
		
		return sb.toString();
	}
	
	public String defaultElementName()
	{ return null; }
	
	public void encodeToElement(
		final DOMEncoder encoder, 
		final Element element)
	{
		// Writes a size attribute and one pk child per key holding that key's toString text.
		element.setAttribute("size", String.valueOf(_size));
		createKeys();
		for (int i = 0; i < size(); ++i)
			element.appendChild(
				encoder.encodeString("pk", _keys[i].toString()));
	}
	
	@SuppressWarnings("unchecked")
	public static Object decodeFromElement(
		final DOMDecoder decoder, 
		final Class clazz, 
		final Element element)
	{
		// Creates clazz through its no-argument constructor and sets one minor per child element;
		// the size attribute is not read, and no children leave an empty instance. Each text is
		// cut after its first AbstractPrimaryKey.SEPARATOR, if there is one, and parsed as an int,
		// so text with or without a prefix is accepted.
		AbstractPrimaryKeyCollection collection = null;
		
		try
		{
			collection = (AbstractPrimaryKeyCollection)clazz.newInstance();
		}
		catch (Exception ex)
		{
			throw new RuntimeException(
				"unable to dynamically create "+clazz+" instance", ex);
		}

		ArrayList pkelements = decoder.getElementChildren(element);
		if (!pkelements.isEmpty())
		{
			collection._size = pkelements.size();
			collection._minors = new int[collection._size];
			for (int i = 0, len = pkelements.size(); i < len; ++i)
			{
				Element e = (Element)pkelements.get(i);
				String value = decoder.getChildTextValue(e);
				int separatorIndex = value.indexOf(AbstractPrimaryKey.SEPARATOR);
				if (separatorIndex >= 0)
					value = value.substring(separatorIndex+1);
				
				collection._minors[i] = Integer.parseInt(value);
			}
		}
		
		return collection;
	}

}
