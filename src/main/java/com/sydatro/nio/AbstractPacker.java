/*
 * Base for packers that hold no per-instance settings. Subclasses supply only readPacked and
 * writePacked, and getPacker reports TypeOnlyPacker, so the packer's class alone is enough to
 * recreate it. Hashing and equality follow from that: any two instances of the same class are
 * equal.
 */
package com.sydatro.nio;

import com.sydatro.util.StringUtil;

import java.io.IOException;

public abstract class AbstractPacker implements Packer {

  protected static final boolean VERIFY_EXACT_CLASS = false;

  protected void verifyExactClass(final Object o, final Class<?> c) {
  }

  @Override
  public abstract Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException;

  @Override
  public Object readPacked(PackedDataSource source, int index) throws IOException, ClassNotFoundException {
    // The value is read completely before it is installed under index, so a shared reference to it
    // can only be resolved after this read returns.
    Object u = readPacked(source);
    source.install(index, u);
    return u;
  }

  @Override
  public abstract void writePacked(PackedDataSink sink, Object object) throws IOException;

  @Override
  public Packer getPacker() {
    return TypeOnlyPacker.INSTANCE;
  }

  @Override
  public boolean mergesSharedRefs() {
    return false;
  }

  @Override
  public String toString() {
    // The "(?)" suffix marks a subclass that supplies its own packer and so has state the class
    // name does not show.
    return getPacker() == TypeOnlyPacker.INSTANCE
           ? StringUtil.getShortClassName(getClass())
           : StringUtil.getShortClassName(getClass()) + "(?)";
  }

  @Override
  public int hashCode() {
    return getClass().getName().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Instances are equal by class alone. A subclass that overrides getPacker carries state, so it
    // must also override equals, and this throw enforces that.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    } else if (getPacker() != TypeOnlyPacker.INSTANCE) {
      throw new UnsupportedOperationException(".equals() should be overriden if getPacker() is overriden");
    }
    return true;
  }

}
