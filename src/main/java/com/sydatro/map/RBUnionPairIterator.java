/*
 * Full outer join of two maps' entry iterators by key, each expected in ascending key order. It
 * yields one LTMEntryPairImpl per distinct key, holding the entry from each side, or null where a
 * side lacks that key. Both sides are read one entry ahead into _lhsNext and _rhsNext. advance()
 * takes the smaller key, or both sides on a tie, and stores the choice in the pending fields,
 * which next() pairs up before advancing again.
 */
package com.sydatro.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RBUnionPairIterator<L, R>
   implements Iterator<LongTreeMap.EntryPair<L, R> >
{
   private final Iterator<LongTreeMap.Entry<L> > _lhsIter;
   private final Iterator<LongTreeMap.Entry<R> > _rhsIter;

   private boolean _pending = true;
   LongTreeMap.Entry<L> _pendingLhsEntry;
   LongTreeMap.Entry<R> _pendingRhsEntry;
   private LongTreeMap.Entry<L> _lhsNext;
   private LongTreeMap.Entry<R> _rhsNext;

   RBUnionPairIterator (LongTreeMap<L> lhsMap, LongTreeMap<R> rhsMap)
   {
      this (lhsMap.entrySetIterator(), rhsMap.entrySetIterator());
   }


   RBUnionPairIterator (Iterator<LongTreeMap.Entry<L> > lhsIter,
         Iterator<LongTreeMap.Entry<R> > rhsIter)
   {
      _lhsIter = lhsIter;
      _lhsNext = _lhsIter.hasNext() ? _lhsIter.next() : null;

      _rhsIter = rhsIter;
      _rhsNext = _rhsIter.hasNext() ? _rhsIter.next() : null;

      advance();
   }

   public boolean hasNext () {
      return _pending;
   }

   public void remove () {
      throw new UnsupportedOperationException (
         "remove from individual instances, not joined interator");
   }

   public LongTreeMap.EntryPair<L,R> next () {
      if (!_pending)
         throw new NoSuchElementException (
            "next() is not allowed unless hasNext()");

      LongTreeMap.EntryPair<L,R> result =
         new LTMEntryPairImpl<L,R> (_pendingLhsEntry, _pendingRhsEntry);
      advance();
      return result;
   }

   final void advance () {
      boolean takeLhs;
      boolean takeRhs;

      if (_lhsNext == null) {
         if (_rhsNext == null) {
            _pending = false;
            return;
         }
         takeLhs = false;
         takeRhs = true;
      } else {
         if (_rhsNext == null) {
            takeLhs = true;
            takeRhs = false;
         } else {
            long lhsKey = _lhsNext.getKey();
            long rhsKey = _rhsNext.getKey();
            // Example: left {1,3}, right {3,5} gives the pairs (1,null), (3,3) and (null,5). The
            // side not taken stays in its look-ahead slot for the next comparison.
            takeLhs = lhsKey <= rhsKey;
            takeRhs = lhsKey >= rhsKey;
         }
      }

      if (takeLhs) {
         _pendingLhsEntry = _lhsNext;
         _lhsNext = _lhsIter.hasNext() ? _lhsIter.next() : null;
      } else {
         // Clearing the unused side is required. Otherwise a stale entry from an earlier step
         // would be paired with the wrong key.
         _pendingLhsEntry = null;
      }

      if (takeRhs) {
         _pendingRhsEntry = _rhsNext;
         _rhsNext = _rhsIter.hasNext() ? _rhsIter.next() : null;
      } else {
         _pendingRhsEntry = null;
      }
   }
}
