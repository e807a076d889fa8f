/*
 * Collects written data in one ByteBuffer. When a write needs more room than remains, drainImpl
 * either swaps in a larger copy or throws EOFException, depending on the flag fixed at
 * construction. Growth replaces the buffer passed to the constructor, so callers must read the
 * result through getBuffer. Flushing and closing leave the buffer as it is.
 */
package com.sydatro.nio;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A write-only bytes sink via a single, optionally growable buffer
 */
public class ByteBufferDataSink extends PackedDataSink {

  /**
   * This is always the buffer most recently returned by drainImpl.
   */
  private ByteBuffer _buffer;
  private final boolean _growAsNeeded;

  /**
   * Creates a new output source of data that will write to the specified buffer
   *
   * @param buffer the backing buffer
   * @param growAsNeeded if true, the buffer will be replaced with a transparently larger one as needed. If false then
   *                     running out of space raises an EOFException.
   */
  public ByteBufferDataSink(ByteBuffer buffer, boolean growAsNeeded) {
    super(buffer);
    _buffer = buffer;
    _growAsNeeded = growAsNeeded;
  }

  /**
   * Gets the buffer that will contain the data written into this sink.
   *
   * @return the buffer
   */
  public ByteBuffer getBuffer() {
    return _buffer;
  }

  /**
   * Gets a flag indicating whether the buffer is growing as needed or not.
   *
   * @return true if the buffer can grow on demand
   */
  public boolean isGrowAsNeeded() {
    return _growAsNeeded;
  }

  @Override
  protected ByteBuffer drainImpl(final ByteBuffer buffer, final int minRemaining) throws IOException {
    if (_growAsNeeded) {
      // Doubles the capacity until the new free space (the added capacity plus what was already
      // free) reaches minRemaining. For example, capacity 16 with 2 bytes free and minRemaining 40
      // tries 32, giving 18 free, and then 64, giving 50 free.
      int n = buffer.capacity() * 2;
      while (n - buffer.capacity() + buffer.remaining() < minRemaining) {
        n *= 2; // expand as far as needed
      }
      _buffer = reallocate(buffer, n);
    } else {
      throw new EOFException("non-growing ByteBufferDataSink ran out of space, capacity is " + buffer.capacity());
    }
    return _buffer;
  }

  protected ByteBuffer reallocate(final ByteBuffer buffer, final int size) {
    // The new buffer keeps the old byte order and the old direct-or-heap kind. Flipping the old
    // buffer copies exactly the bytes written so far, which leaves newBuffer positioned just after
    // them.
    ByteBuffer newBuffer = ByteBufferUtil.create(buffer.order(), buffer.isDirect(), size);
    buffer.flip();
    newBuffer.put(buffer);
    // The old buffer is cleared because the sink no longer writes to it.
    buffer.clear();
    return newBuffer;
  }

  @Override
  protected ByteBuffer flushImpl(final ByteBuffer buffer) throws IOException {
    return buffer;
  }

  @Override
  protected void closeImpl(final ByteBuffer buffer) throws IOException {
    // do nothing
  }

}
