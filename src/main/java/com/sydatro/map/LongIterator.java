/*
 * Walks a sequence of primitive long values without boxing them.
 */
package com.sydatro.map;

public interface LongIterator
{
  boolean hasNext();

  long next();

  void remove();
}
