/*
 * Packs a collection as an int size, then any header a subclass writes through writeExtra, then
 * each element through one element packer, either inline or as shared references. Subclasses
 * create the concrete collection in newCollection, which receives the source right after the size
 * so it can read back what writeExtra wrote. The nested CollectionPackerPacker packs a packer of
 * this kind as a tristate shared-elements flag plus its element packer. Equality uses class, flag
 * and element packer.
 */
package com.sydatro.nio;

import com.sydatro.util.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public abstract class CollectionPacker implements Packer {

  private final Packer _elementPacker;
  /**
   * When true, elements go through the source's and sink's shared-reference calls instead of being
   * packed inline.
   */
  private final boolean _sharedElements;

  protected CollectionPacker(Packer elementPacker, boolean sharedElements) {
    _elementPacker = elementPacker;
    _sharedElements = sharedElements;
  }

  protected abstract Collection<? extends Object> newCollection(int size, PackedDataSource source) throws IOException, ClassNotFoundException;

  public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
    return readPackedImpl(source, false, 0);
  }

  public Object readPacked(PackedDataSource source, int label) throws IOException, ClassNotFoundException {
    return readPackedImpl(source, true, label);
  }

  private Object readPackedImpl(PackedDataSource source, boolean shared, int label) throws IOException, ClassNotFoundException {
    // n also bounds the element loops; the null marker -83 is negative, so no elements are read
    // for it.
    int n = source.readInt();
    // -83 marks a null collection
    Collection<Object> result = (n == -83) ? null : (Collection<Object>) newCollection(n, source);
    // Installing the collection before reading its elements lets an element's shared reference
    // point back to this collection.
    if (shared) {
      source.install(label, result);
    }
    if (_sharedElements) {
      for (int i = 0; i < n; i++) {
        result.add(source.readSharedRef(_elementPacker));
      }
    } else {
      for (int i = 0; i < n; i++) {
        result.add(_elementPacker.readPacked(source));
      }
    }
    return result;
  }

  /**
   * Hook for subclass header data, written after the size and before the elements; the default
   * writes nothing. newCollection must read exactly what an override writes.
   */
  protected void writeExtra(PackedDataSink sink, Collection<? extends Object> collection) throws IOException {
  }

  public void writePacked(PackedDataSink sink, Object value) throws IOException {
    if (value == null) {
      sink.writeInt(-83);
    } else {
      Collection<? extends Object> collection = (Collection<? extends Object>) value;
      int n = collection.size();
      sink.writeInt(n);
      writeExtra(sink, collection);
      // Random-access lists are walked by index; every other collection uses a single iterator.
      if ((collection instanceof List) && (collection instanceof RandomAccess)) {
        List<? extends Object> list = (List<? extends Object>) collection;
        if (_sharedElements) {
          for (int i = 0; i < n; i++) {
            sink.writeSharedRef(_elementPacker, list.get(i));
          }
        } else {
          for (int i = 0; i < n; i++) {
            _elementPacker.writePacked(sink, list.get(i));
          }
        }
      } else {
        Iterator<? extends Object> iterator = collection.iterator();
        if (_sharedElements) {
          // Exactly n elements are written to match the count already written. A shorter iterator
          // throws NoSuchElementException from next, and a longer one is caught by the check
          // below.
          for (int i = 0; i < n; i++) {
            sink.writeSharedRef(_elementPacker, iterator.next());
          }
        } else {
          for (int i = 0; i < n; i++) {
            _elementPacker.writePacked(sink, iterator.next());
          }
        }
        if (iterator.hasNext()) {
          throw new IllegalStateException("collection size disagrees with iterator");
        }
      }
    }
  }

  @Override
  public boolean mergesSharedRefs() {
    return false;
  }

  protected abstract static class CollectionPackerPacker extends AbstractPacker {

    protected abstract Packer newCollectionPacker(Packer elementPacker, boolean sharedElements, PackedDataSource source) throws IOException, ClassNotFoundException;

    @Override
    public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
      // A null tristate marks a null packer; true or false is the shared-elements flag.
      Boolean sharedElements = source.readTristate();
      if (sharedElements == null) {
        return null;
      }
      // The element packer is read as a shared reference through GenericPacker, matching how
      // writePacked emits it.
      Packer elementPacker = (Packer) source.readSharedRef(GenericPacker.INSTANCE);
      return newCollectionPacker(elementPacker, sharedElements, source);
    }

    @Override
    public void writePacked(PackedDataSink sink, Object value) throws IOException {
      if (value == null) {
        sink.writeTristate((Boolean) null);
      } else {
        CollectionPacker collectionPacker = (CollectionPacker) value;
        sink.writeTristate(collectionPacker._sharedElements);
        sink.writeSharedRef(GenericPacker.INSTANCE, collectionPacker._elementPacker);
      }
    }

  }

  @Override
  public String toString() {
    return StringUtil.getShortClassName(getClass()) + "(" + _elementPacker + "," + _sharedElements + ")";
  }

  @Override
  public int hashCode() {
    // Using different constants for the two flag values keeps a shared and an inline packer with
    // the same element packer from hashing alike.
    return ((_sharedElements ? 72502 : 2123234) ^ _elementPacker.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    CollectionPacker other = (CollectionPacker) obj;
    return (_sharedElements == other._sharedElements)
           && _elementPacker.equals(other._elementPacker);
  }

}
