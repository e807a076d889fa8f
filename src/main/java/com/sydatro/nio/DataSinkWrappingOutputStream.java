/*
 * Adapts a PackedDataSink to the OutputStream interface by forwarding single-byte and array writes
 * to it. A null sink turns every write into a no-op. close closes the sink and then drops it.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a PackedDataSink as an OutputStream.  An internally framed DataSink stream
 * such as a {@link DataOutputWritingDataSink} can be re-read using a simple
 * {@link DataSourceWrappingInputStream}.
 *
 */
public class DataSinkWrappingOutputStream extends OutputStream {
    private PackedDataSink _sink;

    /**
     * Wraps the given sink.
     *
     * @param sink the sink to wrap
     */
    public DataSinkWrappingOutputStream(PackedDataSink sink) {_sink = sink;}

    /**
     * For completeness.
     *
     * @return the underlying PackedDataSink
     */
    public PackedDataSink getSink() {return _sink;}

    /**
     * Sets the instance to wrap.  This can be sent <tt>null</tt> to have
     * this instance ignore write requests.
     *
     * @param sink the new sink to wrap, or <tt>null</tt> to ignore writes
     */
    public void setSink(PackedDataSink sink) {
        _sink = sink;
    }
    
    // javadoc in superclass
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // The whole range is handed to writeFully, so the stream adds no buffering of its own,
        // which is why flush has nothing to do.
        if (_sink != null) {_sink.writeFully(buffer,offset,length);}
    }

    // javadoc in superclass
    public void write(int b) throws IOException {
        // Only the low 8 bits of the int are kept, as OutputStream requires; for example, 0x1FF is
        // written as byte 0xFF.
        if (_sink != null) {_sink.writeByte((byte)b);}
    }

    // javadoc in superclass.  Does nothing
    public void flush() throws IOException {}

    // javadoc in superclass.  Closes the wrapped sink and then clears it
    public void close() throws IOException {
        if (_sink != null) {
            _sink.close();
            // Clearing the field after closing makes a second close harmless and silently discards
            // later writes.
            _sink = null;
        }
    }
}
