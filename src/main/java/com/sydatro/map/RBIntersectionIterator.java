/*
 * Walks two red-black trees in step and yields, in ascending key order, the entries whose keys
 * occur in both, returning the left tree's entry. The constructors wrap each map or set root in an
 * RBIterator. advance() leapfrogs: the lagging side seeks toward the other's key until both keys
 * match or one side runs out. Both matching entries are stored in the pending fields and both
 * iterators step past them, so next() returns the stored left entry and then looks ahead again.
 */
package com.sydatro.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RBIntersectionIterator<V>
   implements Iterator<LongTreeMap.Entry<V> >
{
   private final RBIterator<V> _lhsIter;
   private final RBIterator<V> _rhsIter;

   /**
    * True while a matched entry is stored. advance() sets it false first, so any early return from
    * there means the join is exhausted.
    */
   private boolean _pending = true;
   LongTreeMap.Entry<V> _pendingLhsEntry;
   LongTreeMap.Entry<V> _pendingRhsEntry;

   RBIntersectionIterator (AbstractLongTreeMap<V> lhsMap,
         AbstractLongTreeSet rhsSet)
   {
      this (new RBIterator<V>(lhsMap.shareRoot()),
            new RBIterator<V>((RBNode<V>) rhsSet.shareRoot()));
   }

   RBIntersectionIterator (AbstractLongTreeSet lhsSet,
         AbstractLongTreeSet rhsSet)
   {
      this (new RBIterator<V>((RBNode<V>) lhsSet.shareRoot()),
            new RBIterator<V>((RBNode<V>) rhsSet.shareRoot()));
   }

   RBIntersectionIterator (RBIterator<V> lhsIter, RBIterator<V> rhsIter)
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

   public LongTreeMap.Entry<V> next () {
      if (!_pending)
         throw new NoSuchElementException (
            "next() is not allowed unless hasNext()");

      LongTreeMap.Entry<V> result = _pendingLhsEntry;
      advance();
      return result;
   }

   final void advance () {
      _pending = false;

      if (_lhsIter._pending == null || _rhsIter._pending == null)
         return;

      long lhsKey = _lhsIter._pending._key;
      long rhsKey = _rhsIter._pending._key;

      // Each pass moves only the side with the smaller key, so neither iterator is ever pushed
      // past a key the other still holds.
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
