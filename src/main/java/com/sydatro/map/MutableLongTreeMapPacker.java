/*
 * Packs a MutableLongTreeMap as a presence flag followed by its root tree, which RBNode writes
 * using the configured value packer and sharing flag. Reading rebuilds the tree and wraps it in a
 * map at gen 1. The nested P packs the packer itself: the sharing flag as a tristate, then the
 * value packer as a shared reference, so a packer configuration can travel with the data.
 */
package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;

import java.io.IOException;

public class MutableLongTreeMapPacker extends AbstractPacker
{
  /**
   * The default instance, returned by MutableLongTreeMap.getPacker.
   */
  public static final MutableLongTreeMapPacker GENERIC = new MutableLongTreeMapPacker( GenericPacker.INSTANCE, true );

  private final Packer _valuePacker;
  private final boolean _sharedValues;

  public MutableLongTreeMapPacker( Packer valuePacker, boolean sharedValues )
  {
    _valuePacker = valuePacker;
    _sharedValues = sharedValues;
  }

  @Override
  @SuppressWarnings("unchecked") // raw root node
  public Object readPacked( PackedDataSource in ) throws IOException, ClassNotFoundException
  {
    // A false flag marks a null map, matching what writePacked writes for null.
    if( !in.readBoolean() ) {
      return null;
    }

    RBNode root = RBNode.readPacked( in, _valuePacker, _sharedValues );
    // A tree just read is held by this map alone, so it starts at gen 1 like a new map.
    return new MutableLongTreeMap<Object>( root, 1 );
  }

  @Override
  public void writePacked( PackedDataSink out, Object src ) throws IOException
  {
    if( src == null ) {
      out.writeBoolean( false );
      return;
    }

    out.writeBoolean( true );
    ((MutableLongTreeMap<?>)src)._root.writePacked( out, _valuePacker, _sharedValues );
  }

  private static final P PACKER_PACKER = new P();

  public static class P extends AbstractPacker
  {
    @Override
    public Object readPacked( PackedDataSource in ) throws IOException, ClassNotFoundException
    {
      Boolean sharedValues = in.readTristate();

      // A null tristate stands for a null packer; otherwise it is the sharing flag, which is read
      // before the value packer in the same order writePacked uses.
      if( sharedValues == null ) {
        return null;
      }

      Packer valuePacker = (Packer)in.readSharedRef( GenericPacker.INSTANCE );

      return new MutableLongTreeMapPacker( valuePacker, sharedValues );
    }

    @Override
    public void writePacked( PackedDataSink out, Object src ) throws IOException
    {
      if( src == null ) {
        out.writeTristate( null );
      }
      else {
        MutableLongTreeMapPacker instance = (MutableLongTreeMapPacker)src;

        out.writeTristate( instance._sharedValues );
        out.writeSharedRef( GenericPacker.INSTANCE, instance._valuePacker );
      }
    }
  }

  @Override
  public Packer getPacker()
  {
    return PACKER_PACKER;
  }

  @Override
  public String toString()
  {
    return "MutableLongTreeMapPacker(" + _valuePacker + "," + _sharedValues + ")";
  }

  @Override
  public int hashCode()
  {
    // The two constants keep the sharing flag in the hash; packers that are equal always hash
    // alike, since equals compares the same two fields.
    return _valuePacker.hashCode() ^ (_sharedValues ? 4241342 : 24213352);
  }

  @Override
  public boolean equals( Object o )
  {
    // getClass is compared rather than using instanceof, so an instance of a subclass never equals
    // an instance of this class.
    if( (o == null) || (getClass() != o.getClass()) ) {
      return false;
    }

    MutableLongTreeMapPacker other = (MutableLongTreeMapPacker)o;
    return ((_sharedValues == other._sharedValues) &&
            _valuePacker.equals( other._valuePacker ));
  }
}
