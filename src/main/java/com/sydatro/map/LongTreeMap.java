package com.sydatro.map;

import java.util.Collection;
import java.util.Iterator;

/**
 * A map keyed by primitive long, ordered by key. Every range argument is half-open: fromInclusive
 * is included, toExclusive is excluded.
 */
public interface LongTreeMap<V>
{
  ImmutableLongTreeSet keySet();

  ImmutableCollection<V> values();

  int size();

  boolean isEmpty();

  boolean containsKey( final long key );

  V get( long key );

  V get( long key, final V defaultValue );

  Entry<V> findAny( long[] sortedKeys );

  /**
   * Searches only sortedKeys[sortedKeysFromIndex, sortedKeysToIndex), with the end index excluded.
   */
  Entry<V> findAny( long[] sortedKeys, int sortedKeysFromIndex, int sortedKeysToIndex );

  Entry<V> findAny( LongTreeSet keys );

  /**
   * Returns the first key-present map entry sharing the same key as <var>map</var>, or
   * null if no keys are shared.
   *
   * @param map The map to check for keys contained.
   * @return The first contained entry, or null.
   */
  <R> Entry<V> findAnyKey( LongTreeMap<R> map );

  Entry<V> firstEntry();

  Entry<V> tailMapFirstEntry( long fromInclusive );

  Entry<V> lastEntry();

  Entry<V> headMapLastEntry( long toExclusive );

  Iterator<Entry<V>> entrySetIterator();

  Iterator<Entry<V>> entrySetIterator( long fromInclusive, long toExclusive );

  Collection<Entry<V>> entrySet();

  Collection<Entry<V>> subMapEntrySet( long fromInclusive, long toExclusive );

  void visitEntries( EntryVisitor<V> visitor );

  /**
   * Visitors walk the same entries as the iterators without the caller holding an iterator.
   */
  void visitEntries( EntryVisitor<V> visitor, long fromInclusive, long toExclusive );

  Iterator<Entry<V>> entrySetReverseIterator();

  /**
   * A reverse walk still takes the same half-open bounds; only the order changes.
   */
  Iterator<Entry<V>> entrySetReverseIterator( long fromInclusive, long toExclusive );

  <R> Iterator<EntryPair<V,R>> intersectionIterator( LongTreeMap<R> map );

  <R> Collection<EntryPair<V,R>> intersection( LongTreeMap<R> map );

  <R> void visitIntersection( LongTreeMap<R> map, EntryPairVisitor<V,R> visitor );

  Iterator<Entry<V>> intersectionIterator( LongTreeSet keys );

  Collection<Entry<V>> intersection( LongTreeSet keys );

  void visitIntersection( LongTreeSet keys, EntryVisitor<V> visitor );

  <R> Iterator<EntryPair<V,R>> unionIterator( LongTreeMap<R> map );

  <R> Collection<EntryPair<V,R>> union( LongTreeMap<R> map );

  <R> void visitUnion( LongTreeMap<R> map, EntryPairVisitor<V,R> visitor );

  /**
   * Diff needs the same value type on both sides, so the two entries for one key hold comparable
   * values.
   */
  Iterator<EntryPair<V,V>> diffIterator( LongTreeMap<V> map );

  Collection<EntryPair<V,V>> diff( LongTreeMap<V> map );

  void visitDiff( LongTreeMap<V> map, EntryPairVisitor<V,V> visitor );

  public static interface Entry<V>
  {
    long getKey();

    V getValue();
  }

  /**
   * In the shown implementation, getKey comes from whichever side is non-null. Either side entry
   * may be null.
   */
  public static interface EntryPair<L,R>
  {
    long getKey();

    Entry<L> getLhsEntry();

    Entry<R> getRhsEntry();
  }

  public static interface EntryVisitor<V>
  {
    void visitEntry( Entry<V> entry );
  }

  public static interface EntryPairVisitor<L,R>
  {
    /**
     * The key is passed separately, so the visitor can read it even when one of the entries is
     * null.
     */
    void visitEntryPair( long key, Entry<L> lhsEntry, Entry<R> rhsEntry );
  }

  /**
   * The EntryMapper interface provides a method to map the original values to new values.
   */
  public static interface EntryMapper<L,R>
  {
    /**
     * @param entry An Entry from the original map
     * @return The value that should be used for this entry's value in the mapped map
     */
    R entryReplacementValue( Entry<L> entry );
  }
}
