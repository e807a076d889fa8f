package com.sydatro.map;

/**
 * An ordered set of primitive longs. Every range argument is half-open, as in LongRangeIterable.
 */
public interface LongTreeSet extends LongRangeIterable
{
  int size();

  boolean isEmpty();

  boolean contains( final long key );

  /**
   * Returns true if set contains any elements in <var>keys</var>.
   */
  boolean containsAny( long[] keys );

  /**
   * Returns true if set contains any elements in <var>keys</var>[<var>sortedKeysFromIndex</var>,<var>sortedKeysToIndex</var>).
   */
  boolean containsAny( long[] keys, int sortedKeysFromIndex, int sortedKeysToIndex );

  boolean containsAny( LongTreeSet keys );

  /**
   * Returns true if set contains any keys of the map <var>keys</var>.
   */
  boolean containsAnyKey( LongTreeMap<?> keys );

  boolean containsAll( long[] keys );

  /**
   * Checks only keys[sortedKeysFromIndex, sortedKeysToIndex); the end index is excluded.
   */
  boolean containsAll( long[] keys, int sortedKeysFromIndex, int sortedKeysToIndex );

  boolean containsAll( LongTreeSet keys );

  boolean containsAllKeys( LongTreeMap<?> keys );

  /**
   * These return a boxed Long, unlike first() and last(), which throw NoSuchElementException on an
   * empty set.
   */
  Long findAny( long[] keys );

  Long findAny( long[] keys, int sortedKeysFromIndex, int sortedKeysToIndex );

  Long findAny( LongTreeSet keys );

  Long findAnyKey( LongTreeMap<?> keys );

  /**
   * Looks for an element of this set that is absent from keys, the reverse of findAny.
   */
  Long findNotIn( long[] keys );

  Long findNotIn( long[] keys, int sortedKeysFromIndex, int sortedKeysToIndex );

  Long findNotIn( LongTreeSet keys );

  Long findNotInKeys( LongTreeMap<?> keys );

  /**
   * Returns the first (lowest) key currently in this set.
   * @throws NoSuchElementException If the set is empty
   */
  long first();

  /**
   * Returns the first (lowest) key greater than or equal to <var>fromInclusive</var>.
   */
  Long tailSetFirst( long fromInclusive );

  /**
   * Returns the last (highest) key currently in this set.
   * @throws NoSuchElementException If the set is empty
   */
  long last();

  /**
   * Returns the last (highest) key less than <var>toExclusive</var>.
   */
  Long headSetLast( long toExclusive );

  LongIterator iterator();

  LongIterator iterator( long fromInclusive, long toExclusive );

  void visitElements( LongVisitor visitor );

  void visitElements( LongVisitor visitor, long fromInclusive, long toExclusive );

  /**
   * Descending order; the bounds are still fromInclusive and toExclusive by value.
   */
  LongIterator reverseIterator();

  LongIterator reverseIterator( long fromInclusive, long toExclusive );

  LongIterator intersectionIterator( LongTreeSet set );

  void visitIntersection( LongTreeSet set, LongVisitor visitor );

  LongIterator unionIterator( LongTreeSet set );

  void visitUnion( LongTreeSet set, LongVisitor visitor );

  long[] toArray();

  /**
   * Receives each element as a primitive long, so no Long is boxed per element.
   */
  public static interface LongVisitor
  {
    void visitElement( long element );
  }
}
