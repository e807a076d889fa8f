/*
 * Forward in-order iterator over a red-black tree that keeps the current root-to-node path in
 * _path, so RBNode.succ can continue from it rather than searching from the root each time. The
 * node at the end of the path becomes _pending unless its key exceeds _maxKey, which caps the
 * range. The join iterators read _pending directly and call advance() or advance(key) to step or
 * seek.
 */
package com.sydatro.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RBIterator<V>
   implements Iterator<LongTreeMap.Entry<V> >
{
   final RBNode<V> _iterRoot;
   final long _maxKey;
   final RBNode<V>[] _path;
   int _pathLength;
   long _maxChildKey;
   RBNode<V> _pending;

   RBIterator (RBNode<V> root) {
      this (root, Long.MIN_VALUE, Long.MAX_VALUE);
   }

   RBIterator (RBNode<V> root, long startKey, long maxKey) {
      _iterRoot = root;
      _maxKey = maxKey;
      _path = new RBNode[root.maxDepth()];
      // Long.MIN_VALUE means start at the first node with a plain step rather than a seek to a
      // key.
      if (startKey == Long.MIN_VALUE) {
         advance();
      } else {
         advance (startKey);
      }
   }

   public boolean hasNext () {
      return _pending != null;
   }

   public LongTreeMap.Entry<V> next () {
      RBNode<V> result = _pending;
      if (result == null) {
         throw new NoSuchElementException (
            "next() is not valid if !hasNext()");
      }
      advance();
      return result;
   }

   public void remove () {
      throw new UnsupportedOperationException (
         "remove() not supported");
   }

   final void advance (long key) {
      _pathLength = RBNode.succ (_iterRoot, _path, _pathLength, key);
      RBNode<V> result = null;
      if (_pathLength != 0) {
         result = _path[_pathLength-1];
         if (result._key > _maxKey)
            result = null;
      }
      _pending = result;
   }

   final void advance () {
      _pathLength = RBNode.succ (_iterRoot, _path, _pathLength);
      RBNode<V> result = null;
      if (_pathLength != 0) {
         result = _path[_pathLength-1];
         if (result._key > _maxKey)
            result = null;
      }
      _pending = result;
   }
}
