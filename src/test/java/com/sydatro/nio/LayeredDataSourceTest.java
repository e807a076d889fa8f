/*
 * Writes a DecimalValue through a LayeredDataSink on a little-endian buffer, closes the layer and
 * then writes a plain int after it. Reading back through a LayeredDataSource must give the same
 * value and must end exactly at the layer's end. The underlying source then has to continue with
 * the trailing int.
 */
package com.sydatro.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydatro.math.DecimalValue;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class LayeredDataSourceTest {

    @Test
    public void lastChunkKeepsByteOrderAndEndsAtMarker() throws Exception {
        // Little-endian order checks that the layered chunk follows the buffer's byte order, not a
        // fixed one.
        ByteBufferDataSink sink = new ByteBufferDataSink(ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN), true);
        LayeredDataSink layer = new LayeredDataSink(sink);
        DecimalValue.PACKER.writePacked(layer, new DecimalValue("258.5"));
        // Closing comes before the trailing int, so the 7 lands after the layer's end marker.
        layer.close();
        sink.writeInt(7);
        ByteBuffer packed = sink.getBuffer();
        packed.flip();

        ByteBufferDataSource source = new ByteBufferDataSource(packed);
        LayeredDataSource layered = new LayeredDataSource(source);
        assertEquals(new DecimalValue("258.5"), DecimalValue.PACKER.readPacked(layered));
        try {
            // Reading past the layer's end must throw BufferUnderflowException rather than return
            // the trailing bytes.
            layered.readByte();
            fail();
        } catch (BufferUnderflowException e) {
        }
        // The outer source is left just after the layer, so it reads the 7.
        assertEquals(7, source.readInt());
    }
}
