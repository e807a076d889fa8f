/*
 * Writes an Object array as an int length (-1 for null), then its component class unless the
 * packer is fixed to one, then each element through the element packer, either inline or as shared
 * references. GENERIC handles arrays of any component class with generic elements, and
 * STRING_ARRAY handles String arrays. Arrays longer than 200000 are read in chunks of 20000 and
 * joined only at the end. The nested ObjectArrayPackerPacker writes a packer's own setup, and
 * getPacker returns it.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class ObjectArrayPacker extends AbstractPacker
{
    /**
     * A null component class means the class of each array is written and read as a shared
     * reference next to its length.
     */
    public static final ObjectArrayPacker GENERIC = new ObjectArrayPacker(
            null, GenericPacker.INSTANCE, true);
    
    public static final ObjectArrayPacker STRING_ARRAY = new ObjectArrayPacker(
            String.class, StringPacker.INSTANCE, true);

    private final Class _componentClass;
    private final Packer _elementPacker;
    private final boolean _sharedElements;
    /**
     * Holds the zero-length array built for a fixed component class, so every later empty read
     * returns that same instance. It stays null while the component class is unset.
     */
    private Object _empty;
    
    public ObjectArrayPacker(Class componentClass,
            Packer elementPacker, boolean sharedElements)
    {
        _componentClass = componentClass;
        _elementPacker = elementPacker;
        _sharedElements = sharedElements;
    }

    public Object readPacked(PackedDataSource in)
            throws IOException, ClassNotFoundException
    {
        int length = in.readInt();
        if (length == -1) return null;
        Object empty = _empty;
        // Taken only after one empty array has been built. With no component class set, a length
        // of 0 still goes on to read the class reference.
        if (length == 0 && empty != null) return empty;
        return readPackedImpl(in, length);
    }

    @SuppressWarnings("unchecked")
    private Object readPackedImpl(PackedDataSource in, int length)
            throws IOException, ClassNotFoundException
    {
        // Any negative length other than the -1 null marker is rejected.
        if (length < 0) throw new StreamCorruptedException();

        Class componentClass;
        if (_componentClass != null) {
            componentClass = _componentClass;
            if (length == 0) {
                return _empty = Array.newInstance(componentClass, 0);
            }
        } else {
            componentClass = (Class) in.readSharedRef(ClassPacker.INSTANCE);
        }

        if (length <= 200000) {
            return fetch(in, componentClass, length);
        }

        // large arrays are read in chunks before the full array is allocated
        ArrayList arrs = new ArrayList();
        // Chunks are at most 20000 elements. For length 450000 that gives 22 full chunks and one
        // of 10000. The full-size array is allocated only once every element has been read from
        // the stream.
        for (int off = 0; off < length; ) {
            int lenOne = Math.min(20000, length - off);
            arrs.add(fetch(in, componentClass, lenOne));
            off += lenOne;
        }
        Object[] arr = (Object[]) Array.newInstance(componentClass, length);
        // The chunks are copied back-to-back in order. off tracks the write position in the final
        // array.
        for (int off = 0, i = 0; i < arrs.size(); i++) {
            Object[] arrOne = (Object[]) arrs.get(i);
            System.arraycopy(arrOne, 0, arr, off, arrOne.length);
            off += arrOne.length;
        }
        return arr;
    }

    private Object[] fetch(PackedDataSource in, Class componentClass, int length)
            throws IOException, ClassNotFoundException
    {
        Object[] arr = (Object[]) Array.newInstance(componentClass, length);
        // The sharing test sits outside the loop, so each branch is a plain loop over the
        // elements.
        if (_sharedElements) {
            for (int i = 0; i < length; i++) {
                arr[i] = in.readSharedRef(_elementPacker);
            }
        } else {
            for (int i = 0; i < length; i++) {
                arr[i] = _elementPacker.readPacked(in);
            }
        }
        return arr;
    }

    public void writePacked(PackedDataSink out, Object obj)
            throws IOException
    {
        if (obj == null) {
            out.writeInt(-1);
            return;
        }
        Object[] arr = (Object[]) obj;
        int n = arr.length;
        // The length is written before the component-class check below, so it is already in the
        // sink if that check throws.
        out.writeInt(n);

        Class cls = obj.getClass().getComponentType();
        if (_componentClass != null) {
            // Requires an exact match. A String[] given to a packer fixed to Object is rejected,
            // even though it is assignable.
            if (cls != _componentClass) {
                throw new ClassCastException(
                        "ObjectArrayPacker expected " +
                        _componentClass.getName() + " array, got " +
                        cls.getName() + " array");
            }
        } else {
            out.writeSharedRef(ClassPacker.INSTANCE, cls);
        }

        if (_sharedElements) {
            for (int i = 0; i < n; i++) {
                out.writeSharedRef(_elementPacker, arr[i]);
            }
        } else {
            for (int i = 0; i < n; i++) {
                _elementPacker.writePacked(out, arr[i]);
            }
        }
    }

    /**
     * One shared instance serves as the packer for every ObjectArrayPacker.
     */
    private static final Packer PACKER_PACKER = new ObjectArrayPackerPacker();
    
    public static class ObjectArrayPackerPacker extends AbstractPacker
    {
        public Object readPacked(PackedDataSource in)
                throws IOException, ClassNotFoundException
        {
            // The tristate carries both things: null for a null packer, otherwise the sharing
            // flag. The component class and element packer follow in the order writePacked emits
            // them.
            Boolean shared = in.readTristate();
            if (shared == null) return null;
            Class componentClass = (Class) in.readSharedRef(ClassPacker.INSTANCE);
            Packer elemPacker = (Packer) in.readSharedRef(GenericPacker.INSTANCE);
            return new ObjectArrayPacker(componentClass, elemPacker,
                    shared.booleanValue());
        }

        public void writePacked(PackedDataSink out, Object obj)
                throws IOException
        {
            if (obj == null) {
                out.writeTristate((Boolean) null);
            } else {
                ObjectArrayPacker packer = (ObjectArrayPacker) obj;
                out.writeTristate(packer._sharedElements);
                // A GENERIC-style packer has a null component class, and that null is passed to
                // the shared-reference write as it is.
                out.writeSharedRef(ClassPacker.INSTANCE, packer._componentClass);
                out.writeSharedRef(GenericPacker.INSTANCE, packer._elementPacker);
            }
        }
    }

    public Packer getPacker()
    {
        return PACKER_PACKER;
    }

    public String toString()
    {
        return "ObjectArrayPacker(" + (_componentClass == null ? "*" :
            _componentClass.getName()) + "," + _elementPacker + "," +
            _sharedElements + ")";
    }

    public int hashCode()
    {
        int h = 0;
        h ^= (_sharedElements ? 262344 : 8843982);
        // The component class hash is scaled by 137 before XOR. A null class contributes 0.
        h ^= (_componentClass == null ? 0 : _componentClass.hashCode() * 137);
        h ^= _elementPacker.hashCode();
        return h;
    }
    
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectArrayPacker other = (ObjectArrayPacker) o;
        // Component classes are compared by identity, and element packers by equals.
        return (_sharedElements == other._sharedElements &&
                _componentClass == other._componentClass &&
                _elementPacker.equals(other._elementPacker));
    }
}
