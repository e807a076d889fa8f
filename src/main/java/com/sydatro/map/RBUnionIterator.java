/*
 * Merges two entry iterators, each expected in ascending key order, into one ascending stream with
 * no repeated keys. Each side's next entry is held one ahead in _lhsNext and _rhsNext. advance()
 * moves the side with the smaller key into the pending fields, or both sides when the keys are
 * equal, and refills whatever it took. next() prefers the left entry, so on a shared key the right
 * side's entry is consumed but not returned.
 */
package com.sydatro.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RBUnionIterator<V>
   implements Iterator<LongTreeMap.Entry<V> >
{
   private final Iterator<LongTreeMap.Entry<V> > _lhsIter;
   private final Iterator<LongTreeMap.Entry<V> > _rhsIter;

   private boolean _pending = true;
   LongTreeMap.Entry<V> _pendingLhsEntry;
   LongTreeMap.Entry<V> _pendingRhsEntry;
   private LongTreeMap.Entry<V> _lhsNext;
   private LongTreeMap.Entry<V> _rhsNext;

   RBUnionIterator (AbstractLongTreeSet lhsSet,
         AbstractLongTreeSet rhsSet)
   {
      this (new RBIterator<V> ((RBNode<V>) lhsSet.shareRoot()),
            new RBIterator<V> ((RBNode<V>) rhsSet.shareRoot()));
   }

   RBUnionIterator (Iterator<LongTreeMap.Entry<V> > lhsIter,
         Iterator<LongTreeMap.Entry<V> > rhsIter)
   {
      _lhsIter = lhsIter;
      // Both look-ahead slots must be primed before advance() runs. A null slot means that side is
      // exhausted.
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

   public LongTreeMap.Entry<V> next () {
      if (!_pending)
         throw new NoSuchElementException (
            "next() is not allowed unless hasNext()");

      LongTreeMap.Entry<V> result = (_pendingLhsEntry == null) ? _pendingRhsEntry
         : _pendingLhsEntry;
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
            // Example: left {1,3}, right {3,5}. First 1 <= 3, so only the left is taken. Then 3 ==
            // 3 sets both flags and both entries are taken. After that the left is empty, so 5
            // comes from the right.
            takeLhs = lhsKey <= rhsKey;
            takeRhs = lhsKey >= rhsKey;
         }
      }

      if (takeLhs) {
         _pendingLhsEntry = _lhsNext;
         _lhsNext = _lhsIter.hasNext() ? _lhsIter.next() : null;
      } else {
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
