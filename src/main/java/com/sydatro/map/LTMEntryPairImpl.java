/*
 * Holds the two entries that share one key when two LongTreeMap instances are walked side by side.
 * Either entry may be null. Two pairs are equal when their left entries are equal and their right
 * entries are equal, and hashCode combines the same two entries.
 */
package com.sydatro.map;

class LTMEntryPairImpl<L,R> implements LongTreeMap.EntryPair<L,R>
{
  final private LongTreeMap.Entry<L> _lhsEntry;
  final private LongTreeMap.Entry<R> _rhsEntry;

  LTMEntryPairImpl( LongTreeMap.Entry<L> lhsEntry, LongTreeMap.Entry<R> rhsEntry )
  {
    _lhsEntry = lhsEntry;
    _rhsEntry = rhsEntry;
  }

  public long getKey()
  {
    // The key comes from the left entry when there is one, otherwise from the right, so at least
    // one of the two must be non-null.
    return (_lhsEntry == null) ? _rhsEntry.getKey() : _lhsEntry.getKey();
  }
  public LongTreeMap.Entry<L> getLhsEntry()
  {
    return _lhsEntry;
  }
  public LongTreeMap.Entry<R> getRhsEntry()
  {
    return _rhsEntry;
  }

  @Override
  public String toString()
  {
    return "[" + _lhsEntry + ", " + _rhsEntry + "]";
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj ) {
      return true;
    }

    // Any EntryPair implementation can compare equal, not only this class; the unchecked cast only
    // feeds getLhsEntry and getRhsEntry into Object.equals.
    if( !(obj instanceof LongTreeMap.EntryPair) ) {
      return false;
    }

    @SuppressWarnings("unchecked") // cast
    LongTreeMap.EntryPair<L,R> other = (LongTreeMap.EntryPair<L,R>)obj;

    return (eq( _lhsEntry, other.getLhsEntry() ) && eq( _rhsEntry, other.getRhsEntry() ));
  }
  private static boolean eq( Object lhs, Object rhs )
  {
    return (lhs == null) ? (rhs == null) : lhs.equals( rhs );
  }

  @Override
  public int hashCode()
  {
    // Example: a left hash of 2 and a right hash of 5 give 29*2+5 = 63; a null side counts as 0,
    // matching how eq treats nulls.
    return (29 * ((_lhsEntry != null) ? _lhsEntry.hashCode() : 0)) +
            ((_rhsEntry != null) ? _rhsEntry.hashCode() : 0);
  }
}
