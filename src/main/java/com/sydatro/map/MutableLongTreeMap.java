/*
 * A mutable map from long keys to values, held as a tree of RBNode with its root in _root. Every
 * mutation passes this map's _gen to an RBNode operation and stores the root that comes back.
 * shareRoot hands the current root to another holder and first sets _gen to one above the root's
 * gen. clone and the copying constructor both call it so that both holders leave the shared nodes
 * in copy-on-write state. The sorted-array bulk operations pass their index range straight through
 * to RBNode.
 */
package com.sydatro.map;

import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public final class MutableLongTreeMap<V> extends AbstractLongTreeMap<V>
{
  private static final long serialVersionUID = SerialVersionHelper.getUID( MutableLongTreeMap.class );

  public static <V> MutableLongTreeMap<V> newInstance()
  {
    return new MutableLongTreeMap<V>();
  }

  /**
   * Generation handed to every RBNode mutation. It is set to 1 for a fresh or cleared map, to the
   * root's gen plus one after sharing, or to a value given by a package-internal caller.
   */
  private int _gen;

  public MutableLongTreeMap()
  {
    _root = RBNode.nil(); // important to have a node instance and NOT null (for mutable)
    _gen = 1; // self-gen (root) value starts at 1 (so sharing an empty root will work)
  }

  public MutableLongTreeMap( LongTreeMap<V> map )
  {
    // Any AbstractLongTreeMap, mutable or immutable, shares its nodes with the new map; other
    // implementations are copied entry by entry.
    if( map instanceof AbstractLongTreeMap ) {
      // our internals are compatible with this instance:
      // if possible, get a copy-on-write handle to the immutable nodes from the incoming instance...
      @SuppressWarnings( "unchecked" ) // safe cast the instance
      AbstractLongTreeMap<V> immutable = (AbstractLongTreeMap<V>)map;

      _root = immutable.shareRoot(); // increments immutable.shareRoot() to set cow gen
      _gen = (_root._gen + 1); // _gen > _root._gen => transient
    }
    else {
      // incompatible type: construct our own instance of the map contents...
      RBNode<V> newRoot = RBNode.nil();

      for( Entry<V> e : map.entrySet() ) {
        // Each entry is inserted with gen 1, matching the _gen set below, and with no holder for
        // an old value since none is needed.
        newRoot = newRoot.put( 1, e.getKey(), e.getValue(), (byte)0, null );
      }

      _root = newRoot;
      _gen = 1;
    }
  }

  public MutableLongTreeMap( long[] keys, V[] values )
  {
    // The range ends at keys.length, so values must be at least as long as keys.
    this( keys, values, 0, keys.length );
  }

  public MutableLongTreeMap( long[] keys, V[] values, int fromIndex, int toIndex )
  {
    // this() installs the empty root and gen 1 before putAll writes into it.
    this();
    putAll( keys, values, fromIndex, toIndex );
  }

  /**
   * Used by clone and by the packer to wrap an existing root with a chosen gen.
   */
  MutableLongTreeMap( RBNode<V> root, int gen )
  {
    _root = root;
    _gen = gen;
  }

  @Override
  RBNode<V> shareRoot()
  {
    if( _root._gen == -1 ) {
      _root.zeroGen();
    }

    // Example: a root gen of 3 leaves this map at _gen 4.
    _gen = (_root._gen + 1); // _gen > _root._gen => transient
    return _root;
  }

  @Override
  int mutableGen()
  {
    return _gen;
  }

  @Override
  void setRoot( RBNode<V> newRoot, int rootGen )
  {
    _root = newRoot;
    _gen = rootGen;
  }

  @Override
  public final MutableLongTreeMap<V> clone()
  {
    // shareRoot runs before _gen is read, so the clone and this map both end with the root's gen
    // plus one; for example, root gen 0 leaves both at 1.
    return new MutableLongTreeMap<V>( shareRoot(), _gen );
  }

  public final ImmutableLongTreeMap<V> immutableClone()
  {
    // An empty map gives back the shared empty immutable instance instead of a new one.
    return isEmpty() ? ImmutableLongTreeMap.<V>empty() : new ImmutableLongTreeMap<V>( this );
  }

  public final void applyMapper( EntryMapper<V,V> mapper )
  {
    _root = _root.applyMapper( _gen, mapper );
  }

  @SuppressWarnings("unchecked") // cast
  public final V put( final long key, final V value )
  {
    // The one-slot array lets RBNode.put report the value it replaced. It stays null when the key
    // was absent, so a null result cannot tell an absent key from a stored null.
    V[] oldValue = (V[])new Object[1];

    _root = _root.put( _gen, key, value, (byte)0, oldValue );
    return oldValue[0];
  }

  public final void putAll( long[] sortedKeys, V[] values )
  {
    putAll( sortedKeys, values, 0, sortedKeys.length );
  }

  public final void putAll( long[] sortedKeys, V[] values, int sortedKeysFromIndex, int sortedKeysToIndex )
  {
    _root = _root.putAll( _gen, sortedKeys, values, sortedKeysFromIndex, sortedKeysToIndex, (byte)0 );
  }

  public final void putAll( LongTreeMap<V> map )
  {
    putAllImpl( map );
  }

  @SuppressWarnings("unchecked") // cast
  public final V putIfNotPresent( final long key, final V value )
  {
    V[] oldValue = (V[])new Object[1];

    // Uses the same one-slot holder as put and differs only in the flag byte passed to RBNode.put.
    _root = _root.put( _gen, key, value, (byte)2, oldValue );
    return oldValue[0];
  }

  @SuppressWarnings("unchecked") // cast
  public final V remove( final long key )
  {
    V[] oldValue = (V[])new Object[1];

    // Returns the removed value, or null when the key was not there.
    _root = _root.remove( _gen, key, oldValue );
    return oldValue[0];
  }

  public final boolean removeAll( long[] sortedKeys )
  {
    return removeAll( sortedKeys, 0, sortedKeys.length );
  }

  public final boolean removeAll( long[] sortedKeys, int sortedKeysFromIndex, int sortedKeysToIndex )
  {
    // A change is detected by comparing the root size before and after; for example, going from 5
    // to 3 returns true.
    final int tmpSize = _root._size;

    _root = _root.removeAll( _gen, sortedKeys, sortedKeysFromIndex, sortedKeysToIndex );
    return (_root._size != tmpSize);
  }

  public final boolean removeAll( LongTreeSet keys )
  {
    return removeAllImpl( keys );
  }

  public final boolean removeAllKeys( LongTreeMap<?> keys )
  {
    // tempKeySet lets the set-based removeAll handle the keys of another map.
    return removeAll( AbstractLongTreeSet.tempKeySet( keys ) );
  }

  public final boolean removeRange( final long fromInclusive, final long toExclusive )
  {
    final int tmpSize = _root._size;

    _root = RBNode.removeRange( _root, mutableGen(), fromInclusive, toExclusive );
    return (_root._size != tmpSize);
  }

  public final boolean retainAll( long[] sortedKeys )
  {
    return retainAllImpl( sortedKeys, 0, sortedKeys.length );
  }

  public final boolean retainAll( long[] sortedKeys, int sortedKeysFromIndex, int sortedKeysToIndex )
  {
    return retainAllImpl( sortedKeys, sortedKeysFromIndex, sortedKeysToIndex );
  }

  public final boolean retainAll( LongTreeSet keys )
  {
    return retainAllImpl( keys );
  }

  public final boolean retainAllKeys( LongTreeMap<?> keys )
  {
    return retainAll( AbstractLongTreeSet.tempKeySet( keys ) );
  }

  public final boolean retainRange( final long fromInclusive, final long toExclusive )
  {
    final int tmpSize = _root._size;

    _root = RBNode.retainRange( _root, mutableGen(), fromInclusive, toExclusive );
    return (_root._size != tmpSize);
  }

  /**
   * Resets to an empty root with gen 1, as in the no-arg constructor; clones keep their own root
   * references.
   */
  public final void clear()
  {
    _root = RBNode.nil();
    _gen = 1;
  }

  public Packer getPacker()
  {
    // Every instance returns the shared GENERIC packer, which packs values with GenericPacker and
    // with sharing enabled.
    return MutableLongTreeMapPacker.GENERIC;
  }
}
