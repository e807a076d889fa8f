/*
 * Packs a byte array as an int length, with -1 meaning null, followed by the raw bytes written
 * with writeFully. The reader reverses those steps in the same order.
 */
package com.sydatro.nio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteArrayPacker extends AbstractPacker {

  public static final ByteArrayPacker INSTANCE = new ByteArrayPacker();

  @Override
  public Object readPacked(PackedDataSource source) throws IOException {
    final int n = source.readInt();
    if (n == -1) {
      return null;
    } else if (n <= 500000) {
      byte[] array = new byte[n];
      source.readFully(array);
      return array;
    }
    // large length may be corrupt, so grow as bytes arrive instead of allocating the whole array up front
    final ByteArrayOutputStream bs = new ByteArrayOutputStream();
    for (int j = 0; j < n; j++) {
      bs.write(source.readByte());
    }
    return bs.toByteArray();
  }

  @Override
  public void writePacked(PackedDataSink sink, Object ruleObject) throws IOException {
    if (ruleObject == null) {
      sink.writeInt(-1);
    } else {
      final byte[] array = (byte[]) ruleObject;
      sink.writeInt(array.length);
      sink.writeFully(array);
    }
  }

}
