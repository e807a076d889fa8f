/*
 * A packer for values that are always null. It writes no bytes, rejects any non-null object, and
 * reads back null without consuming input.
 */
package com.sydatro.nio;

import java.io.IOException;

public class NullPacker extends AbstractPacker
{
    public static final NullPacker INSTANCE = new NullPacker();

    public Object readPacked(PackedDataSource in)
            throws IOException, ClassNotFoundException
    {
        return null;
    }

    public void writePacked(PackedDataSink out, Object obj)
            throws IOException
    {
        if (obj != null) {
            throw new IllegalArgumentException(
                    "non-null value passed to NullPacker");
        }
    }
    
    public boolean mergesSharedRefs()
    {
        // Returning true means writeSharedRef writes no reference id for values of this packer.
        return true;
    }
}
