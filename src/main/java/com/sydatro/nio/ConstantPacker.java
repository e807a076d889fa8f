/*
 * Packs nothing: every read returns the value given at construction, and a write only checks that
 * its value equals that one. The packer itself carries the value, so getPacker returns P. P writes
 * a presence flag and the value as a shared reference, and reads them back into a new
 * ConstantPacker. Equality and hashing follow the fixed value, as AbstractPacker.equals requires
 * of any packer with its own getPacker.
 */
package com.sydatro.nio;

import java.io.IOException;

public class ConstantPacker extends AbstractPacker {

  private final Object _fixed;

  public ConstantPacker(Object fixed) {
    _fixed = fixed;
  }

  @Override
  public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
    return _fixed;
  }

  @Override
  public void writePacked(PackedDataSink sink, Object value) throws IOException {
    // The stream holds no bytes for the value, so any other value could not be recovered and is
    // rejected here.
    if (value == null ? _fixed != null : !value.equals(_fixed)) {
      throw new IllegalArgumentException("ConstantPacker asked to pack wrong value");
    }
  }

  @Override
  public boolean mergesSharedRefs() {
    return true;
  }

  private static final Packer PACKER_PACKER = new P();

  @Override
  public Packer getPacker() {
    return PACKER_PACKER;
  }

  public static class P extends AbstractPacker {

    @Override
    public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
      if (!source.readBoolean()) {
        return null;
      }
      Object fixed = source.readSharedRef(GenericPacker.INSTANCE);
      return new ConstantPacker(fixed);
    }

    @Override
    public void writePacked(PackedDataSink sink, Object value) throws IOException {
      if (value == null) {
        sink.writeBoolean(false);
        return;
      }
      sink.writeBoolean(true);
      sink.writeSharedRef(GenericPacker.INSTANCE, ((ConstantPacker) value)._fixed);
    }

  }

  @Override
  public int hashCode() {
    // A null fixed value leaves the seed unchanged, consistent with equals, where two null values
    // are equal.
    int hc = 523582950;
    if (_fixed != null) {
      hc ^= _fixed.hashCode();
    }
    return hc;
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj == null) || (obj.getClass() != getClass())) {
      return false;
    }
    ConstantPacker other = (ConstantPacker) obj;
    return (_fixed == null) ? (other._fixed == null) : _fixed.equals(other._fixed);
  }

  @Override
  public String toString() {
    return "ConstantPacker(" + _fixed + ")";
  }

}
