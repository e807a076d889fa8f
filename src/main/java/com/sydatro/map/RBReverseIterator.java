/*
 * Iterates a red-black tree in descending key order, using RBNode.pred over a saved root-to-node
 * path. It starts from startKey and stops once a key falls below _minKey. The node at the end of
 * the path is held in _pending, and next() returns it before stepping back one more node.
 */
package com.sydatro.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RBReverseIterator<V>
   implements Iterator<LongTreeMap.Entry<V> >
{
   final RBNode<V> _iterRoot;
   final long _minKey;
   final RBNode<V>[] _path;
   int _pathLength;
   RBNode<V> _pending;

   RBReverseIterator (RBNode<V> root, long minKey, long startKey) {
      _iterRoot = root;
      _minKey = minKey;
      _path = new RBNode[root.maxDepth()];
      advance (startKey);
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
         "remove() is not supported");
   }

   final void advance (long startKey) {
      _pathLength = RBNode.pred (_iterRoot, _path, _pathLength, startKey);
      RBNode<V> result = null;
      if (_pathLength != 0) {
         result = _path[_pathLength-1];
         // A node below the lower bound ends iteration even when the tree still holds smaller
         // keys.
         if (result._key < _minKey)
            result = null;
      }
      _pending = result;
   }

   void advance() {
      _pathLength = RBNode.pred (_iterRoot, _path, _pathLength);
      RBNode<V> result = null;
      if (_pathLength != 0) {
         result = _path[_pathLength-1];
         if (result._key < _minKey)
            result = null;
      }
      _pending = result;
   }
}
