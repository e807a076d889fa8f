/*
 * Writes an int[] as its length (-1 for null) followed by every element, and reads it back the
 * same way. Arrays longer than 500000 are read in pieces of up to 20000 ints and then joined.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Packs an int[] array.  This is not run-length encoded--the length is sent
 * as an int (<tt>-1</tt> for <tt>null</tt>), followed by all the ints.
 *
 */
public class IntArrayPacker extends AbstractPacker {
    public static final IntArrayPacker INSTANCE = new IntArrayPacker();

    // javadoc is in superclass
    public Object readPacked(PackedDataSource xi) throws IOException {
        int len = xi.readInt();
        int[] ret;
        // Only -1 means null; any other negative length reaches new int[len], which throws
        // NegativeArraySizeException.
        if (len == -1) {return null;}
        if (len <= 500000) {
            ret = new int[len];
            xi.readFully(ret);
        } else {
            // large arrays are read in chunks so the full array is only allocated
            // once the data has actually arrived
            ArrayList pieces = new ArrayList();
            for (int offset = 0; offset < len;) {
                // For example, len 500001 gives 25 pieces of 20000 followed by one piece of 1.
                int chunk = Math.min(20000, len - offset);
                int[] piece = new int[chunk];
                xi.readFully(piece);
                pieces.add(piece);
                offset += chunk;
            }

            ret = new int[len];
            // offset grows by each piece's length, so the pieces land back to back in the order
            // they were read.
            for (int offset = 0, i = 0; i < pieces.size(); i++) {
                int[] piece = (int[])pieces.get(i);
                System.arraycopy(piece, 0, ret, offset, piece.length);
                offset += piece.length;
            }
        }

        return ret;
    }


    public void writePacked(PackedDataSink xo, Object o) throws IOException {
        if (o == null) {xo.writeInt(-1); return;}
        int[] ret = (int[])o;

        xo.writeInt(ret.length);
        xo.writeFully(ret);
    }
}
