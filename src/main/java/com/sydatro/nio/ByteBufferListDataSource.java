/*
 * fillImpl keeps taking buffers, first _pending and then the iterator, until the current buffer
 * holds minRemaining unread bytes or the input ends. Unread bytes are joined to the next buffer in
 * one of two ways. If there is room, they are written into the already-read space just before the
 * next buffer's position. Otherwise both are copied into a new buffer of size minRemaining.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * A read only bytes source via a list of existing byte buffers. Buffers are taken in order, if the remainder in a buffer
 * is insufficient then it will be merged into a new, larger buffer. Any excess data is retained for the next fill.
 * There is no further input after all buffers are exhausted.
 */
public class ByteBufferListDataSource extends PackedDataSource {

  private final Iterator<ByteBuffer> _source;
  /**
   * Holds a buffer whose bytes did not all fit into the last concatenated buffer; it is used
   * before the iterator.
   */
  private ByteBuffer _pending;

  /**
   * Creates a new input source of data that will read from each buffer in turn.
   *
   * @param source the buffer source
   */
  public ByteBufferListDataSource(List<ByteBuffer> source) {
    this(source.iterator());
  }

  /**
   * Creates a new input source of data that will read from each buffer in turn.
   *
   * @param source the buffer source iterator
   */
  public ByteBufferListDataSource(Iterator<ByteBuffer> source) {
    super(EMPTY_BYTE_BUFFER);
    _source = source;
  }

  /**
   * Tests if there are buffers available in the input.
   *
   * @return false if no more buffers exist
   * @throws IOException if unable to provide the next buffer
   */
  protected boolean hasMoreBuffers() throws IOException {
    return _source.hasNext();
  }

  /**
   * Fetches the next buffer to process.
   *
   * @return the next buffer
   * @throws IOException if unable to provide the next buffer
   */
  protected ByteBuffer nextBuffer() throws IOException {
    return _source.next();
  }

  @Override
  protected ByteBuffer fillImpl(ByteBuffer data, int minRemaining) throws IOException {
    while (data.remaining() < minRemaining) {
      ByteBuffer next;
      if (_pending != null) {
        next = _pending;
        _pending = null;
      } else {
        if (hasMoreBuffers()) {
          next = nextBuffer();
        } else {
          // Input is exhausted, so the buffer is returned with fewer than minRemaining bytes.
          return data;
        }
      }
      // p is where data's unread bytes would start if placed just before next's position. p >= 0
      // means next has at least that many already-consumed bytes in front of its position.
      final int p = next.position() - data.remaining();
      if (p >= 0) {
        // Re-use the next buffer as data; the unread data is placed just before next's position
        if (data.hasRemaining()) {
          // Overwrites consumed bytes of next with data's leftover, then moves the position back
          // so the leftover is read first.
          next.position(p);
          next.put(data);
          next.position(p);
        }
        data = next;
      } else {
        // Concatenate as much of both as possible
        final ByteBuffer concat = ByteBuffer.allocate(minRemaining).order(data.order());
        concat.put(data);
        ByteBufferUtil.copy(next, concat);
        concat.flip();
        if (next.hasRemaining()) {
          // Data left in next, retain this for future requests
          _pending = next;
        }
        data = concat;
      }
    }
    return data;
  }

  @Override
  protected void closeImpl(final ByteBuffer buffer) throws IOException {
    // do nothing
  }

}
