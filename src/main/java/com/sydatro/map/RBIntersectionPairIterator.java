/*
 * Runs the same leapfrog join as RBIntersectionIterator, but over two maps whose value types
 * differ. For each key present in both it yields an LTMEntryPairImpl holding the left and right
 * entries. advance() finds the next common key and steps both RBIterators past it. next() must
 * therefore build the pair from the stored entries before calling advance() again, because that
 * call overwrites them.
 */
package com.sydatro.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RBIntersectionPairIterator<L, R>
   implements Iterator<LongTreeMap.EntryPair<L, R> >
{
   private final RBIterator<L> _lhsIter;
   private final RBIterator<R> _rhsIter;

   private boolean _pending = true;
   LongTreeMap.Entry<L> _pendingLhsEntry;
   LongTreeMap.Entry<R> _pendingRhsEntry;

   RBIntersectionPairIterator (AbstractLongTreeMap<L> lhsMap,
         AbstractLongTreeMap<R> rhsMap)
   {
      this (new RBIterator<L>(lhsMap.shareRoot()),
            new RBIterator<R>(rhsMap.shareRoot()));
   }


   RBIntersectionPairIterator (RBIterator<L> lhsIter, RBIterator<R> rhsIter)
   {
      _lhsIter = lhsIter;
      _rhsIter = rhsIter;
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
      _pending = false;
      if (_lhsIter._pending == null || _rhsIter._pending == null)
         return;
      long lhsKey = _lhsIter._pending._key;
      long rhsKey = _rhsIter._pending._key;
      // Example: left keys {2,5,9}, right {5,7,9}. 2 < 5, so the left seeks toward 5 and the keys
      // match. On the next call 9 > 7, so the right seeks toward 9 and they match again. A seek
      // that empties either side ends the join.
      while (lhsKey != rhsKey)
         if (lhsKey < rhsKey) {
            _lhsIter.advance(rhsKey);
            if (_lhsIter._pending == null)
               return;
            lhsKey = _lhsIter._pending._key;
         } else {
            _rhsIter.advance(lhsKey);
            if (_rhsIter._pending == null)
               return;
            rhsKey = _rhsIter._pending._key;
         }

      _pending = true;
      _pendingLhsEntry = _lhsIter._pending;
      _lhsIter.advance();
      _pendingRhsEntry = _rhsIter._pending;
      _rhsIter.advance();
   }
}
