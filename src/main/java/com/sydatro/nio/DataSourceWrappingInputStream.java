/*
 * Adapts a PackedDataSource to the InputStream interface. A BufferUnderflowException from the
 * source is reported as end of stream (-1) instead of being thrown. available and close go
 * straight to the source.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;

/**
 * Wraps a PackedDataSource as an InputStream.
 *
 */
public class DataSourceWrappingInputStream extends InputStream {
    private PackedDataSource _source;

    /**
     * Wraps the given source.
     *
     * @param source the source to wrap
     */
    public DataSourceWrappingInputStream(PackedDataSource source) {_source = source;}

    /**
     * For completeness.
     *
     * @return the underlying PackedDataSource
     */
    public PackedDataSource getSource() {return _source;}
    
    /**
     * Sets the instance to wrap.
     *
     * @param source the new source to wrap
     */
    public void setSource(PackedDataSource source) {
        _source = source;
    }

    public int read() throws IOException {
        try {
            // return values between 0 and 255, not -128 and +127
            return _source.readByte() & 0xFF;
        } catch (BufferUnderflowException bue) {
            // Turning underflow into -1 lets ordinary InputStream readers see end of data instead
            // of an unchecked exception.
            return -1;  // EOF
        }
    }

    public int read(byte[] bytes, int offset, int length) throws IOException {
        try {
            // The count from readPartially is passed back as the number of bytes read.
            return _source.readPartially(bytes,offset,length);
        } catch (BufferUnderflowException bue) {
            return -1;
        }
    }

    public int available() throws IOException {
        // ensure(0) asks for no minimum, so the answer is what is left in the source's current
        // buffer.
        return _source.ensure(0).remaining();
    }

    public void close() throws IOException {
        _source.close();
    }
}
