/*
 * Reads length-prefixed chunks from a DataInput and hands each one to the ByteBufferListDataSource
 * base as a ByteBuffer. hasMoreBuffers reads a new length only when none is pending, so calling it
 * repeatedly never consumes extra ints. nextBuffer reads exactly that many bytes and clears the
 * pending size. A length of -1 ends the stream, and closing drains every remaining chunk up to it.
 */
package com.sydatro.nio;

import java.io.DataInput;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

/**
 * A PackedDataSource that reads data from a {@link DataInput}.  The data is
 * expected in length-prefixed chunks as written by {@link DataOutputWritingDataSink},
 * terminated by a length of <tt>-1</tt>.
 *
 */
public class DataInputReadingDataSource extends ByteBufferListDataSource {
    private final DataInput _xi;
    private final ByteOrder _endianness;
    /**
     * Zero means no length has been read yet, and a positive value is the size of the next chunk.
     * -1 means the end marker was read, so later hasMoreBuffers calls skip the read and keep
     * returning false.
     */
    private int _pendingSize = 0;

    /**
     * Constructs an instance around the given source.
     *
     * @param  xi the source to wrap.
     * @param  endianness the endianness to apply to buffers read through this object
     */
    public DataInputReadingDataSource(DataInput xi, ByteOrder endianness) {
        // the iterator isn't used; buffers come from the DataInput
        super((Iterator)null);
        _xi = xi;
        _endianness = endianness;
    }

    /**
     * Constructs an instance around the given source.  The endianness is assumed
     * to be {@link ByteOrder#LITTLE_ENDIAN}.
     *
     * @param  xi the source to wrap.
     */
    public DataInputReadingDataSource(DataInput xi) {
        this(xi, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * For completeness.
     *
     * @return the DataInput backing this object
     */
    public DataInput getDataInput() {return _xi;}

    @Override
    protected boolean hasMoreBuffers() throws IOException {
        if (_pendingSize == 0) {
            _pendingSize = _xi.readInt();
            // Zero and negative lengths other than the -1 marker are rejected, so an empty chunk
            // is never a valid frame.
            if (_pendingSize <= 0 && _pendingSize != -1) {throw new StreamCorruptedException();}
        }
        return (_pendingSize > 0);
    }

    @Override
    protected ByteBuffer nextBuffer() throws IOException {
        if (!hasMoreBuffers()) {throw new IllegalStateException();}
        byte[] bytes = new byte[_pendingSize];
        // Cleared before the bytes are read so the next hasMoreBuffers call reads a fresh length
        // rather than reusing this one.
        _pendingSize = 0;
        _xi.readFully(bytes);
        // Every chunk gets the configured byte order, because ByteBuffer.wrap alone would give
        // big-endian.
        return ByteBuffer.wrap(bytes).order(_endianness);
    }

    protected void closeImpl(ByteBuffer currentBuffer) throws IOException {
        // consume the remaining chunks up to the end marker
        while (hasMoreBuffers()) {nextBuffer();}
    }
}
