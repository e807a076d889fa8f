/*
 * Static helpers for allocating buffers with a chosen order and kind, and for copying between
 * buffers.
 */
package com.sydatro.nio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferUtil {

  private ByteBufferUtil() {
    // not allowed
  }

  public static ByteBuffer create(ByteOrder bo, boolean direct, int capacity) {
    return ((direct) ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity)).order(bo);
  }

  /**
   * Copies as much as possible from the specified source byte buffer to the target.
   *
   * @param src the source buffer
   * @param dst the target buffer
   * @return the number of bytes copied
   */
  public static int copy(final ByteBuffer src, final ByteBuffer dst) {
    // When src holds more than dst can take, src's limit is cut to its position plus dst's free
    // space for the put. The old limit is restored in finally. For example, copying 10 bytes into
    // 4 free copies 4, returns 4, and leaves src with 6 remaining.
    int pr1;
    int pr2 = dst.remaining();
    if ((pr1 = src.remaining()) <= pr2) {
      dst.put(src);
      return pr1;
    } else {
      int p1limit = src.position();
      src.limit(p1limit + pr2);
      try {
        dst.put(src);
      } finally {
        src.limit(p1limit + pr1);
      }
      return pr2;
    }
  }

}
