/*
 * A mutable set of long keys, held as an RBNode tree whose values are all null. Like
 * MutableLongTreeMap, it shares nodes with clones and other sets through generation numbers. Every
 * mutation passes _gen to an RBNode operation, stores the new root, and reports a change by
 * comparing the root size before and after. shareRoot raises _gen above the root's gen before the
 * root is handed out, and clone and the copying constructor depend on that. The nested P packs the
 * set as a presence flag followed by the tree, with no value packer.
 */
package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

import java.io.IOException;

public final class MutableLongTreeSet extends AbstractLongTreeSet
{
  private static final long serialVersionUID = SerialVersionHelper.getUID( MutableLongTreeSet.class );

  /**
   * Generation handed to every RBNode mutation: 1 when fresh or cleared, the root's gen plus one
   * after sharing, or a given value.
   */
  private int _gen;

  public MutableLongTreeSet()
  {
    // Uses the shared NIL constant, which clear later compares by identity.
    _root = RBNode.NIL; // important to have a node instance and NOT null (for mutable)
    _gen = 1; // self-gen (root) value starts at 1 (so sharing an empty root will work)
  }

  public MutableLongTreeSet( LongTreeSet set )
  {
    // Mutable and immutable sets share their nodes through shareRoot; any other LongTreeSet is
    // copied key by key.
    if( set instanceof MutableLongTreeSet ) {
      // our internals are compatible with this instance:
      // if possible, get a copy-on-write handle to the immutable nodes from the incoming instance...
      MutableLongTreeSet immutable = (MutableLongTreeSet)set;

      _root = immutable.shareRoot(); // increments immutable.shareRoot() to set cow gen
      _gen = (_root._gen + 1); // _gen > _root._gen => transient
    }
    else if( set instanceof ImmutableLongTreeSet ) {
      // our internals are compatible with this instance:
      ImmutableLongTreeSet immutable = (ImmutableLongTreeSet)set;

      _root = immutable.shareRoot(); // increments shareRoot() to set cow gen
      _gen = (_root._gen + 1); // _gen > _root._gen => transient
    }
    else {
      // incompatible type: construct our own instance of the set contents...
      RBNode newRoot = RBNode.NIL;

      for( LongIterator it = set.iterator(); it.hasNext(); ) {
        // Each key is inserted with gen 1 and a null value, matching the _gen set below.
        newRoot = newRoot.put( 1, it.next(), null, (byte)2, null );
      }

      _root = newRoot;
      _gen = 1;
    }
  }

  public MutableLongTreeSet( long[] values )
  {
    this( values, 0, values.length );
  }

  public MutableLongTreeSet( long[] values, int fromIndex, int toIndex )
  {
    // this() sets the empty root and gen 1 before addAll writes into it.
    this();
    addAll( values, fromIndex, toIndex );
  }

  /**
   * Used by clone and by the packer to wrap an existing root with a chosen gen.
   */
  MutableLongTreeSet( RBNode root, int gen )
  {
    _root = root;
    _gen = gen;
  }

  @Override
  RBNode shareRoot()
  {
    if( _root._gen == -1 ) {
      _root.zeroGen();
    }

    // Example: a root gen of 2 leaves this set at _gen 3.
    _gen = (_root._gen + 1); // _gen > _root._gen => transient
    return _root;
  }

  @Override
  int mutableGen()
  {
    return _gen;
  }

  @Override
  void setRoot( RBNode newRoot, int rootGen )
  {
    _root = newRoot;
    _gen = rootGen;
  }

  @Override
  public MutableLongTreeSet clone()
  {
    // Because shareRoot runs first, this set and the clone both hold the root's gen plus one.
    shareRoot(); // share the root so that both instances copy on write

    // make a copy-on-write clone:
    return new MutableLongTreeSet( _root, _gen );
  }

  public ImmutableLongTreeSet immutableClone()
  {
    // Unlike the map's immutableClone, an empty set still produces a new immutable instance.
    return new ImmutableLongTreeSet( this );
  }

  public boolean add( long key )
  {
    final int tmpSize = _root._size;

    _root = _root.put( _gen, key, null, (byte)2, null );
    // A change is found by size; for example, adding a key that is already present leaves the size
    // at 4 and returns false.
    return (_root._size != tmpSize);
  }

  public boolean addAll( long[] sortedKeys )
  {
    return addAll( sortedKeys, 0, sortedKeys.length );
  }

  public boolean addAll( long[] sortedKeys, int sortedKeysFromIndex, int sortedKeysToIndex )
  {
    final int tmpSize = _root._size;

    _root = _root.putAll( _gen, sortedKeys, null, sortedKeysFromIndex, sortedKeysToIndex, (byte)2 );
    return (_root._size != tmpSize);
  }

  public boolean addAll( LongTreeSet keys )
  {
    final int tmpSize = _root._size;

    addAllImpl( keys );
    // The result depends on addAllImpl storing a new root in _root, since only the current root's
    // size is compared here.
    return (_root._size != tmpSize);
  }

  public boolean remove( final long key )
  {
    final int tmpSize = _root._size;

    // No holder for an old value is passed, because a set only tracks whether a key is present.
    _root = _root.remove( _gen, key, null );
    return (_root._size != tmpSize);
  }

  public boolean removeAll( long[] sortedKeys )
  {
    return removeAll( sortedKeys, 0, sortedKeys.length );
  }

  public boolean removeAll( long[] sortedKeys, int sortedKeysFromIndex, int sortedKeysToIndex )
  {
    final int tmpSize = _root._size;

    _root = _root.removeAll( _gen, sortedKeys, sortedKeysFromIndex, sortedKeysToIndex );
    return (_root._size != tmpSize);
  }

  public boolean removeAll( LongTreeSet keys )
  {
    final int tmpSize = _root._size;

    removeAllImpl( keys );
    return (_root._size != tmpSize);
  }

  public boolean removeAllKeys( LongTreeMap keys )
  {
    // tempKeySet lets the set-based removeAll handle the keys of another map.
    return removeAll( tempKeySet( keys ) );
  }

  public boolean removeRange( final long fromInclusive, final long toExclusive )
  {
    final int tmpSize = _root._size;

    _root = RBNode.removeRange( _root, _gen, fromInclusive, toExclusive );
    // Returns true only when at least one key fell inside the range and was removed.
    return (_root._size != tmpSize);
  }

  public boolean retainAll( long[] sortedKeys )
  {
    return retainAll( sortedKeys, 0, sortedKeys.length );
  }

  public boolean retainAll( long[] sortedKeys, int sortedKeysFromIndex, int sortedKeysToIndex )
  {
    final int tmpSize = _root._size;

    retainAllImpl( sortedKeys, sortedKeysFromIndex, sortedKeysToIndex );
    return (tmpSize != _root._size);
  }

  public boolean retainAll( LongTreeSet keys )
  {
    final int tmpSize = _root._size;

    retainAllImpl( keys );
    return (tmpSize != _root._size);
  }

  public boolean retainAllKeys( LongTreeMap keys )
  {
    return retainAll( tempKeySet( keys ) );
  }

  public boolean retainRange( final long fromInclusive, final long toExclusive )
  {
    final int tmpSize = _root._size;

    _root = RBNode.retainRange( _root, mutableGen(), fromInclusive, toExclusive );
    return (_root._size != tmpSize);
  }

  public boolean clear()
  {
    // Returns false only when the root is the NIL node itself; otherwise the set is reset to NIL
    // with gen 1, as in the no-arg constructor.
    if( _root == RBNode.NIL ) {
      return false;
    }

    _root = RBNode.NIL;
    _gen = 1;
    return true;
  }

  /**
   * Shared by all instances through getPacker.
   */
  public static final P PACKER = new P();

  public Packer getPacker()
  {
    return PACKER;
  }

  public static class P extends AbstractPacker
  {
    @Override
    public Object readPacked( PackedDataSource in ) throws IOException, ClassNotFoundException
    {
      if( !in.readBoolean() ) {
        return null;
      }

      // No value packer is passed and sharing is off, because set nodes carry only null values.
      RBNode root = RBNode.readPacked( in, null, false );
      return new MutableLongTreeSet( root, 1 );
    }

    @Override
    public void writePacked( PackedDataSink out, Object src ) throws IOException
    {
      if( src == null ) {
        out.writeBoolean( false );
        return;
      }

      // The true flag comes before the tree, matching the check in readPacked.
      out.writeBoolean( true );
      ((MutableLongTreeSet)src)._root.writePacked( out, null, false );
    }
  }
}
