/*
 * Writes buffered bytes to a DataOutput as frames. addToList writes each buffer it is given as an
 * int count of its remaining bytes followed by those bytes. Closing lets the base class finish its
 * pending buffer first, then writes -1, the end marker that DataInputReadingDataSource stops at.
 */
package com.sydatro.nio;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A entirely simple DataSink implementation wrapping a DataOutput, such as DataOutputStream
 * or RandomAccessFile.  Data is sent in chunks, each preceded by its length as an int,
 * and the stream is terminated by a length of <tt>-1</tt>.
 * The output can be re-read using DataInputReadingDataSource.
 *
 */
public class DataOutputWritingDataSink extends ByteBufferListDataSink {
    private final DataOutput _xo;

    /**
     * Constructs an instance using the given endianness and buffer size.
     *
     * @param xo the sink to wrap
     * @param endianness data written into this object will be written with the given endianness by default
     * @param initialBufferSize the size to start the buffer out with
     */
    public DataOutputWritingDataSink(DataOutput xo, ByteOrder endianness, int initialBufferSize) {
        super(null, initialBufferSize, endianness, false);
        _xo = xo;
    }

    /**
     * Constructs an instance using {@link ByteOrder#LITTLE_ENDIAN} endianness and a buffer
     * size of 8192.
     *
     * @param xo the sink to wrap
     */
    public DataOutputWritingDataSink(DataOutput xo) {
        this(xo,ByteOrder.LITTLE_ENDIAN,8192);
    }

    /**
     * For completeness.
     *
     * @return the DataOutput backing this object
     */
    public DataOutput getDataOutput() {return _xo;}

    // write the buffer's remaining bytes to the DataOutput, preceded by their length
    protected void addToList(ByteBuffer bb) throws IOException {
        _xo.writeInt(bb.remaining());
        // This reads the backing array directly, so bb must be array-backed. The offset adds
        // arrayOffset and position so only the unread part is sent; for example, position 3 and
        // limit 10 write 7 bytes, matching the count written just before.
        _xo.write(bb.array(),bb.arrayOffset()+bb.position(),bb.remaining());
    }

    protected void closeImpl(ByteBuffer bb) throws IOException {
        // The base close runs first so any last buffered data is framed before the marker;
        // reversed, that data would follow -1 and the reader would never see it.
        super.closeImpl(bb);
        // end marker
        _xo.writeInt(-1);
    }
}
