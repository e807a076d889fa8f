/*
 * Yields the keys of a LongIterator that do not appear in a red-black tree, which it reads through
 * an RBIterator. One left key is buffered in _lhsPendingKey, and _lhsPending records whether that
 * key exists. advance() moves the tree iterator forward until its key is at least the left key. An
 * equal key drops both, while a greater one lets the left key through. The constructor fills the
 * left buffer before the first advance(), which reads it.
 */
package com.sydatro.map;

import java.util.NoSuchElementException;

public class RBMinusTreeIterator
   implements LongIterator
{
   private final LongIterator _lhsIter;
   private boolean _lhsPending = true;
   private long _lhsPendingKey;
   private final RBIterator<?> _rhsIter;

   private boolean _pending = true;
   long _pendingKey;

   public RBMinusTreeIterator (LongIterator lhsIter, RBIterator<?> rhsIter)
   {
      _lhsIter = lhsIter;
      advanceLhs();
      _rhsIter = rhsIter;
      advance();
   }

   private void advanceLhs () {
      if (_lhsIter.hasNext())
         _lhsPendingKey = _lhsIter.next();
      else
         _lhsPending = false;
   }

   final void advance () {
      if (!_lhsPending) {
         _pending = false;
         return;
      }

      long lhsKey = _lhsPendingKey;

      while (_rhsIter._pending != null) {
         long rhsKey = _rhsIter._pending._key;

         if (lhsKey < rhsKey)
            break;

         if (lhsKey == rhsKey) {
            advanceLhs();
            if (!_lhsPending) {
               _pending = false;
               return;
            }

            lhsKey = _lhsPendingKey;
            _rhsIter.advance();
         } else {
            _rhsIter.advance (lhsKey);
         }
      }

      _pendingKey = lhsKey;
      advanceLhs();
   }

   public boolean hasNext () {
      return _pending;
   }

   public long next () {
      if (!_pending) {
         throw new NoSuchElementException (
            "next() not valid unless hasNext()");
      }
      long result = _pendingKey;
      advance();
      return result;
   }

   public void remove () {
      throw new UnsupportedOperationException();
   }
}
