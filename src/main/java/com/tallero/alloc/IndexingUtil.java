/*
 * Rewrites int arrays of list indices so they stay correct after one entry of the list they point
 * into is inserted, removed or moved; each method returns a new array, except withMoveIndex, which
 * returns the input array when the two indices are equal.
 */
package com.tallero.alloc;

class IndexingUtil
{
  private IndexingUtil()
  {
  }
  
  public static int[] withNewIndex( int[] v, int nidx )
  {
    int[] r = new int[ v.length ];
    for ( int i = 0; i < r.length; ++i )
    {
      // Example: v {0,2,3} with nidx 2 becomes {0,3,4}.
      r[i] = ( v[i] >= nidx ) ? v[i]+1 : v[i];
    }
    return r;
  }
  
  public static int[] withRemoveIndex( int[] v, int ridx )
  {
    int[] r = new int[ v.length ];
    for ( int i = 0; i < r.length; ++i )
    {
      // An index that still refers to the removed entry cannot be remapped, so it is rejected.
      if ( v[i] == ridx )
        throw new IllegalArgumentException( "Specified index is in use" );
      r[i] = ( v[i] > ridx ) ? v[i]-1 : v[i];
    }
    return r;
  }
  
  public static int[] withMoveIndex( int[] v, int oldidx, int newidx )
  {
    if ( oldidx == newidx ) return v;
    int[] r = new int[ v.length ];
    for ( int i = 0; i < r.length; ++i )
    {
      r[i] = v[i];
      if ( v[i] == oldidx ) r[i] = newidx;
      if ( oldidx < newidx )
      {
        // Example: v {1,3}, moving 1 to 3, gives {3,2}: the moved index takes newidx and those in
        // between shift down.
        if ( v[i] > oldidx && v[i] <= newidx ) r[i] = v[i]-1;
      }
      else
      {
        if ( v[i] < oldidx && v[i] >= newidx ) r[i] = v[i]+1;
      }
    }
    return r;
  }
}
