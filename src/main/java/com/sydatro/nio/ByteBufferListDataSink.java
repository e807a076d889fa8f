/*
 * Splits output into a list of fixed-size heap buffers: when the current buffer runs short,
 * drainImpl flips it onto the list and starts a new one. With exactFill, a buffer that still has
 * free space is held back as _partial while a temporary buffer takes the next value. Later bytes
 * are copied back into _partial, so every listed buffer except the last is exactly bufferSize
 * long. Listed buffers are already flipped for reading, and close must be called to emit the final
 * data.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A write-only bytes sink that is backed by a list of byte buffers.
 */
public class ByteBufferListDataSink extends PackedDataSink {

  private final List<ByteBuffer> _target;
  private final int _bufferSize;
  private final ByteOrder _order;
  private final boolean _exactFill;
  /**
   * Set only in exactFill mode; it holds a short buffer that must be topped up before it can join
   * the list.
   */
  private ByteBuffer _partial;

  /**
   * Creates a new output data source for the specified list, using the requested buffer size and order.
   *
   * @param target the target list for the allocated buffers
   * @param bufferSize the number of bytes per buffer
   * @param order the byte order for the data
   * @param exactFill if true exactly bufferSize bytes will be written to each buffer except the final, which will be
   *                  only the remainder; if false then buffers may be only partly filled
   */
  public ByteBufferListDataSink(List<ByteBuffer> target, int bufferSize, ByteOrder order, boolean exactFill) {
    // Starting with the shared empty buffer makes the first write call drainImpl, which sees
    // EMPTY_BYTE_BUFFER and allocates the first real buffer.
    super(EMPTY_BYTE_BUFFER);
    _target = target;
    _bufferSize = bufferSize;
    _order = order;
    _exactFill = exactFill;
  }

  /**
   * Creates a new output data source using the specified buffer size and order.
   *
   * @param bufferSize the number of bytes per buffer
   * @param order the byte order for the data
   */
  public ByteBufferListDataSink(int bufferSize, ByteOrder order) {
    this(new ArrayList<ByteBuffer>(4), bufferSize, order, false);
  }

  /**
   * Gets the target list.
   *
   * @return the target buffer list, as buffers are filled they are added to this list
   */
  public List<ByteBuffer> getList() {
    return _target;
  }

  /**
   * Gets the buffer size.
   *
   * @return the number of bytes per buffer
   */
  public int getBufferSize() {
    return _bufferSize;
  }

  /**
   * Gets the byte order.
   *
   * @return the byte order required for each and every buffer
   */
  public ByteOrder getOrder() {
    return _order;
  }

  /**
   * Gets the exact fill flag.
   *
   * @return whether each buffer is exactly filled
   */
  public boolean isExactFill() {
    return _exactFill;
  }

  protected ByteBuffer createBuffer() {
    return createBuffer(_bufferSize);
  }

  private ByteBuffer createBuffer(final int size) {
    return ByteBuffer.allocate(size).order(_order);
  }

  protected void addToList(ByteBuffer populated) throws IOException {
    _target.add(populated);
  }

  @Override
  protected ByteBuffer drainImpl(final ByteBuffer data, int minRemaining) throws IOException {
    // Temporary buffers are sized minRemaining, and their bytes must fit into _partial plus one
    // new bufferSize buffer, so larger requests are refused.
    if (minRemaining > _bufferSize) {
      throw new IllegalArgumentException("minRemaining of " + minRemaining + " cannot be satisfied by "
                                         + ByteBufferListDataSink.class.getSimpleName() + " with buffer size of " + _bufferSize);
    }
    if (data == EMPTY_BYTE_BUFFER) {
      return createBuffer();
    }
    if (_partial != null) {
      // Tops up the waiting buffer from the temporary one. Example with bufferSize 8: after 6
      // bytes, an int needs 4, so the 6-byte buffer became _partial and a 4-byte buffer was
      // returned. Here 2 of the int's bytes fill _partial, which is listed, and the other 2 move
      // into a fresh 8-byte buffer that has 6 bytes free.
      ByteBufferUtil.copy((ByteBuffer) data.flip(), _partial);
      if (!_partial.hasRemaining()) {
        addToList((ByteBuffer) _partial.flip());
        _partial = null;
        final ByteBuffer buffer = createBuffer().put(data);
        // If the carried-over bytes leave too little room, the fresh buffer becomes the new
        // _partial and another temporary buffer takes the next value.
        if (buffer.remaining() < minRemaining) {
          _partial = buffer;
          return createBuffer(minRemaining);
        } else {
          return buffer;
        }
      } else if (data.capacity() >= minRemaining) {
        return (ByteBuffer) data.clear();
      } else {
        return createBuffer(minRemaining);
      }
    } else if (_exactFill && data.hasRemaining()) {
      _partial = data;
      return createBuffer(minRemaining);
    } else {
      addToList((ByteBuffer) data.flip());
      return createBuffer();
    }
  }

  @Override
  protected ByteBuffer flushImpl(final ByteBuffer data) throws IOException {
    // In exactFill mode a short buffer must not be listed early, and an empty buffer has nothing
    // to list.
    if (_exactFill || (data.position() == 0)) {
      return data;
    } else {
      addToList((ByteBuffer) data.flip());
      return createBuffer();
    }
  }

  @Override
  protected void closeImpl(final ByteBuffer data) throws IOException {
    // Uses the same order as drainImpl: fill _partial first, then put any leftover into one more
    // buffer, which may be short because it is the last.
    if (_partial != null) {
      ByteBufferUtil.copy((ByteBuffer) data.flip(), _partial);
      addToList((ByteBuffer) _partial.flip());
      _partial = null;
      if (data.hasRemaining()) {
        addToList((ByteBuffer) createBuffer().put(data).flip());
      }
    } else if (data.position() > 0) {
      addToList((ByteBuffer) data.flip());
    }
  }

}
