/*
 * Puts a one-boolean presence flag in front of a Serializer body: false stands for null with
 * nothing after it, and true is followed by the serialized object. readPacked must therefore read
 * the flag first, then hand the stream to Deserializer.
 */
package com.sydatro.nio;

import com.sydatro.util.Deserializer;
import com.sydatro.util.Serializer;

import java.io.IOException;

public class SerializablePacker extends AbstractPacker {
    public static final SerializablePacker INSTANCE = new SerializablePacker();

    @Override
    public Object readPacked(PackedDataSource dataSource) throws IOException, ClassNotFoundException {
        final boolean isNull = !dataSource.readBoolean();
        if (isNull) {
            return null;
        }
        return Deserializer.INSTANCE.deserialize(dataSource);
    }

    @Override
    public void writePacked(PackedDataSink dataSink, Object obj) throws IOException {
        if (obj == null) {
            dataSink.writeBoolean(false);
        } else {
            dataSink.writeBoolean(true);
            Serializer.INSTANCE.serialize(obj, dataSink);
        }
    }
}
