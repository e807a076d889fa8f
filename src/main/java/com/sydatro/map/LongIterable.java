package com.sydatro.map;

/**
 * Yields primitive long values, so callers avoid boxing to Long.
 */
public interface LongIterable
{
  /**
   * Create an iterator: may only be used to quick-iterate the LongTree contents.
   * Note that the remove() method of the returned iterator is not necessarily supported.
   */
  LongIterator iterator();
}
