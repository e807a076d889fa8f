/*
 * Yields the left iterator's nodes in order, skipping any node whose key appears in a slice of a
 * key array. The constructor copies longs[start, stop) and sorts the copy, so the caller's array
 * is not reordered and _rhsIndex can sweep it once alongside the left iterator. advance() keeps
 * one node pending and steps the left iterator past it.
 */
package com.sydatro.map;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class RBMinusArrayIterator<V>
   implements Iterator<RBNode<V> >
{
   private final RBIterator<V> _lhsIter;
   private final long[] _rhsKeys;
   private int _rhsIndex;

   RBNode<V> _pending;

   public RBMinusArrayIterator (RBIterator<V> lhsIter, long[] longs,
         int start, int stop)
   {
      _lhsIter = lhsIter;
      if (start > stop)
         throw new IllegalArgumentException (
            "RBMinusArrayIterator needs non-empty remove list");
      _rhsKeys = new long[stop-start];
      System.arraycopy (longs, start, _rhsKeys, 0, stop-start);
      Arrays.sort (_rhsKeys);
      advance();
   }

   final void advance () {

      if (_lhsIter._pending == null) {
         _pending = null;
         return;
      }

      long lhsKey = _lhsIter._pending._key;

      // Example: left keys {1,4,6}, removed [4]. 1 < 4, so 1 becomes pending. On the next call 4
      // == 4, which skips the left to 6 and moves the index past the end of the array, so 6
      // becomes pending.
      while (true) {
         if (_rhsIndex == _rhsKeys.length)
            break;
         long rhsKey = _rhsKeys[_rhsIndex];
         if (lhsKey < rhsKey)
            break;

         if (lhsKey == rhsKey) {
            _lhsIter.advance();
            if (_lhsIter._pending == null) {
               _pending = null;
               return;
            }

            lhsKey = _lhsIter._pending._key;
            ++_rhsIndex;
         } else {
            // When the left key is larger, binary search jumps the index to that key's position,
            // or to its insertion point, instead of stepping one by one.
            int result = RBNode.binarySearch (_rhsKeys, lhsKey, _rhsIndex+1,
               _rhsKeys.length);
            _rhsIndex = (result > 0) ? result : (-(result+1));
         }
      }

      _pending = _lhsIter._pending;
      _lhsIter.advance();
   }

   public boolean hasNext () {
      return _pending != null;
   }

   public RBNode<V> next () {
      RBNode<V> result = _pending;
      if (result == null)
         throw new NoSuchElementException (
            "next() not valid unless hasNext()");
      advance();
      return result;
   }

   public void remove () {
      throw new UnsupportedOperationException();
   }
}
