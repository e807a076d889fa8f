/*
 * Reads from one fixed ByteBuffer. fillImpl cannot add data, so a request for more bytes than
 * remain gets back the same buffer with only what is left in it.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A read only bytes source via a single buffer. There is no further input after the buffer is exhausted.
 */
public class ByteBufferDataSource extends PackedDataSource {

  /**
   * Creates a new input source of data that will use the specified buffer
   *
   * @param buffer the backing buffer
   */
  public ByteBufferDataSource(ByteBuffer buffer) {
    super(buffer);
  }

  @Override
  protected ByteBuffer fillImpl(final ByteBuffer buffer, final int minRemaining) throws IOException {
    // Return the buffer as is with any requested minimum data
    return buffer;
  }

  @Override
  protected void closeImpl(final ByteBuffer buffer) throws IOException {
    // do nothing
  }

}
