package com.sydatro.map;

/**
 * Ranges are half-open. Over {1,2,3,4}, iterator(1, 4) yields 1, 2, 3, and iterator(5, 5) yields
 * nothing.
 */
public interface LongRangeIterable extends LongIterable
{
  /**
   * Create an iterator: may only be used to quick-iterate the LongTree contents.
   * Note that the remove() method of the returned iterator is not necessarily supported.
   */
  LongIterator iterator();

  /**
   * Iterator from and including <var>fromElement</var> up to, but not
   * including <var>toElement</var>.
   * Note that the remove() method of the returned iterator is not necessarily supported.
   * @param fromElement A value representing the beginning of the range (inclusive).
   * @param toElement A value representing the end of the range (exclusive).
   * @return An <code>Iterator</code> containing the all of the elements from the
   *   underlying set that are ordinally within the provided range of elements.
   */
  LongIterator iterator( long fromElement, long toElement );
}
