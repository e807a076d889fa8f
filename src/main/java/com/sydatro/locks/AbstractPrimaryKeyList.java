/*
 * Gives the immutable primary key collection a List view. Position-based lookups read _minors
 * directly, get and the iterators go through the lazily built keys, and each with... method
 * forwards to the matching base Impl method and casts the result, which holds because newInstance
 * creates the same runtime class. The java.util mutators throw, and the hash code is computed once
 * and cached.
 */
package com.sydatro.locks;

import com.sydatro.util.SerialVersionHelper;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/** An immutable list of primary keys sharing one lock order major.
 */
public abstract class AbstractPrimaryKeyList<K extends PrimaryKey>
	extends AbstractPrimaryKeyCollection<K> implements PrimaryKeyList<K>
{
	private static final long serialVersionUID = SerialVersionHelper.getUID(
		AbstractPrimaryKeyList.class);

	/**
	 * Integer.MIN_VALUE marks the hash as not yet computed; a real hash equal to it is simply
	 * recomputed on each call. Being transient, it is not written out when serialized.
	 */
	private transient int _hash = Integer.MIN_VALUE;
	
	protected AbstractPrimaryKeyList()
	{
		super();
	}
	
	protected AbstractPrimaryKeyList(final String pk_string)
	{ 
		super(pk_string);
	}

	protected AbstractPrimaryKeyList(final K key)
	{ 
		super(key);
	}

	protected AbstractPrimaryKeyList(final K[] keys)
	{ 
		super(keys);
	}
	
	// from PrimaryKeyList
	public int indexOfLockOrderMinor(final int lockorderminor)
	{
		return indexOfLockOrderMinorImpl(lockorderminor);
	}
	
	public int lastIndexOfLockOrderMinor(final int lockorderminor)
	{
		return lastIndexOfLockOrderMinorImpl(lockorderminor);
	}
	
	public int getLockOrderMinor(final int index)
	{
		// Reads the minor at index without building a key.
		return _minors[index];
	}
	
	public PrimaryKeyList<K> withAdd(final PrimaryKey pk)
	{
		// Appending is insertion at position _size.
		return withAdd(_size, pk);
	}
	
	public PrimaryKeyList<K> withAdd(final int index, final PrimaryKey pk)
	{
		return (AbstractPrimaryKeyList<K>)withAddImpl(index, pk);
	}
	
	public PrimaryKeyList<K> withAddAll(final Collection<? extends PrimaryKey> c)
	{
		return (AbstractPrimaryKeyList<K>)withAddAllImpl(c);
	}
	
	public PrimaryKeyList<K> withRemove(final int index)
	{
		return (AbstractPrimaryKeyList<K>)withRemoveImpl(index);
	}
	
	public PrimaryKeyList<K> withRemove(final PrimaryKey pk)
	{
		return (AbstractPrimaryKeyList<K>)withRemoveImpl(pk);
	}
	
	public PrimaryKeyList<K> withRemoveAll(final Collection<? extends PrimaryKey> c)
	{
		return (AbstractPrimaryKeyList<K>)withRemoveAllImpl(c);
	}
	
	public PrimaryKeyList<K> withRetainAll(final Collection<? extends PrimaryKey> c)
	{
		return (AbstractPrimaryKeyList<K>)withRetainAllImpl(c);
	}

	// immutable methods
	public K get(int index)
	{
		createKeys();
		return _keys[index];
	}
	
	public K remove(int index)
	{
		throw new UnsupportedOperationException("remove not supported on Immutable list");
	}
	public void add(int index, K element)
	{
		throw new UnsupportedOperationException("add not supported on Immutable list");
	}
	public int indexOf(final Object o)
	{
		if (!(o instanceof PrimaryKey))
			return -1;
		
		PrimaryKey pk = (PrimaryKey)o;
		// A key of another major never matches, whatever its minor; the scan returns the first
		// position, and lastIndexOf the last.
		if (pk.getLockOrderMajor() != getLockOrderMajor())
			return -1;
		
		for (int i = 0; i < _size; ++i)
			if (_minors[i] == pk.getLockOrderMinor())
				return i;
		
		return -1;
	}
	
	public int lastIndexOf(Object o)
	{
		if (!(o instanceof PrimaryKey))
			return -1;
		
		PrimaryKey pk = (PrimaryKey)o;
		if (pk.getLockOrderMajor() != getLockOrderMajor())
			return -1;
		
		for (int i = _size-1; i >= 0; --i)
			if (_minors[i] == pk.getLockOrderMinor())
				return i;
		
		return -1;
	}
	public boolean addAll(int index, Collection<? extends K> c)
	{
		throw new UnsupportedOperationException("addAll not supported on Immutable list");
	}
	
	public List<K> subList(int fromIndex, int toIndex)
	{
		// Returns a copy of the range, or this list itself for the full range, rather than a live
		// view; as lists never change, the copy behaves like one.
		return (AbstractPrimaryKeyList)slice(fromIndex, toIndex);
	}
	
	public ListIterator<K> listIterator(int index)
	{
		return listIteratorImpl(index);
	}
	
	public ListIterator<K> listIterator()
	{
		return listIteratorImpl(0);
	}
	
	public K set(int index, K element)
	{
		throw new UnsupportedOperationException("set not supported on Immutable list");
	}
	
	public int hashCode()
	{
		// Follows the List.hashCode formula, h = 31*h + element hash starting from 1, but takes
		// each element hash from AbstractPrimaryKey.hashCode on major and minor, so no keys are
		// built. An empty list hashes to 1.
		if (_hash == Integer.MIN_VALUE)
		{
			int h = 1;
			for (int i = 0; i < _size; ++i)
				h = (31 * h) + AbstractPrimaryKey.hashCode(getLockOrderMajor(), _minors[i]);
			_hash = h;
		}
		return _hash;
	}
}
