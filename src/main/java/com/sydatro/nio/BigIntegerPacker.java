/*
 * Packs a BigInteger as its two's-complement byte array through ByteArrayPacker. A null value
 * travels as that packer's null marker and is decoded back to null.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.math.BigInteger;

public class BigIntegerPacker extends AbstractPacker {

  public static final BigIntegerPacker INSTANCE = new BigIntegerPacker();

  @Override
  public Object readPacked(final PackedDataSource source) throws IOException {
    final byte[] b = (byte[]) ByteArrayPacker.INSTANCE.readPacked(source);
    return ((b == null) ? null : new BigInteger(b));
  }

  @Override
  public void writePacked(PackedDataSink sink, Object nonNull) throws IOException {
    ByteArrayPacker.INSTANCE.writePacked(sink, ((BigInteger) nonNull == null) ? null : ((BigInteger) nonNull).toByteArray());
  }

}
