/*
 * A little-endian ByteBufferDataSink whose writes begin after a reserved number of leading bytes.
 */
package com.sydatro.client.net;

import com.sydatro.nio.ByteBufferDataSink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A data sink that keeps extra room at the start of its buffer.
 */
class DataSinkWithExtraRoom extends ByteBufferDataSink {
    private final int _leadingBytes;
    
    DataSinkWithExtraRoom(int size,int leadingBytes) {
        super(initialBuffer(size, leadingBytes),true);
        _leadingBytes=leadingBytes;
    }

    public ByteBuffer getBufferForWrite() {
        final ByteBuffer bb=getBuffer();
        // The flip ends the buffer at the last written byte, and the position then skips the
        // reserved bytes: with 4 reserved and 20 written, the result has position 4 and limit 20.
        bb.flip();
        bb.position(_leadingBytes);
        return bb;
    }

    static ByteBuffer initialBuffer(int size,int leadingBytes) {
        final ByteBuffer bb=ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(leadingBytes);
        return bb;
    }
}
