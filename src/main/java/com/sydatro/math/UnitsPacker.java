/*
 * Packs a Units value as a signed short dimension count, followed by three items per dimension:
 * its exponent, a one-byte index into Units.mapping, and the dimension's string form. The writer
 * finds the index by matching the dimension's class against column 0 of mapping. The reader uses
 * column 1 of the same row as a DimensionFactory to rebuild the dimension from its string, so both
 * sides must see the same mapping rows in the same order. A count of -1 means null, and 0 means
 * Units.IDENTITY.
 */
package com.sydatro.math;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.StringPacker;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

public class UnitsPacker extends AbstractPacker {

  public static final UnitsPacker INSTANCE = new UnitsPacker();

  @Override
  public Object readPacked(PackedDataSource source) throws IOException {
    final short n = source.readShort();
    // -1 is the null marker that writePacked emits; writePacked never produces any other negative
    // count, so those are reported as corruption.
    if (n == -1) {
      return null;
    } else if (n < 0) {
      throw new StreamCorruptedException("read invalid Units count of " + n);
    } else if (n == 0) {
      return Units.IDENTITY;
    } else if (n <= 2) {
      // get common case out of the way
      final ByteBuffer bb1 = source.ensure(5); // exponent, impl lookup
      final int e1 = bb1.getInt();
      final byte i1 = bb1.get();
      final String v1 = (String) StringPacker.INSTANCE.readPacked(source);
      if (n == 1) {
        // With one or two dimensions the value is built through Units.get, not through the array
        // constructor used for three or more.
        return Units.get(((Units.DimensionFactory) Units.mapping[i1][1]).get(v1), e1);
      }
      final ByteBuffer bb2 = source.ensure(5);
      final int e2 = bb2.getInt();
      final byte i2 = bb2.get();
      final String v2 = (String) StringPacker.INSTANCE.readPacked(source);
      return Units.get(((Units.DimensionFactory) Units.mapping[i1][1]).get(v1), e1,
                       ((Units.DimensionFactory) Units.mapping[i2][1]).get(v2), e2);
    } else {
      // Three or more dimensions are decoded into parallel arrays, where index i of the exponents
      // belongs to index i of the dimensions.
      final int[] e = new int[n];
      final Dimension[] u = new Dimension[n];
      for (int i = 0; i < n; i++) {
        ByteBuffer bb = source.ensure(5); // exponent, impl lookup
        e[i] = bb.getInt();
        final byte id = bb.get();
        final String v = (String) StringPacker.INSTANCE.readPacked(source);
        u[i] = ((Units.DimensionFactory) Units.mapping[id][1]).get(v);
      }
      return new Units(u, e);
    }
  }

  @Override
  public void writePacked(PackedDataSink sink, Object object) throws IOException {
    if (object == null) {
      sink.writeShort((short) -1);
    } else {
      final Units u = (Units) object;
      final Dimension[] dimensions = u.getDimensions();
      final int[] exponents = u.getExponents();
      // The cast to short matches the reader's readShort.
      sink.writeShort((short) dimensions.length);
      for (int i = 0; i < dimensions.length; i++) {
        sink.writeInt(exponents[i]);
        final Class<?> c = dimensions[i].getClass();
        byte id = -1;
        // Searches from the last row down, so if a class is registered twice the higher index is
        // written. A class with no row leaves id at -1.
        for (int j = Units.mapping.length - 1; j >= 0; j--) {
          if (Units.mapping[j][0].equals(c)) {
            id = (byte) j;
            break;
          }
        }
        if (id < 0) {
          throw new NotSerializableException("Dimension type " + c.getName() + " not registered with Units");
        }
        sink.writeByte(id);
        StringPacker.INSTANCE.writePacked(sink, dimensions[i].toString());
      }
    }
  }

}
