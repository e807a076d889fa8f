/*
 * Converts ImmutableList instances to and from the packed stream. writePacked emits the size (-1
 * for null), the list's class, and then each element, either as a shared reference or packed
 * inline; readPacked reads them back in exactly that order. Reading creates the list class through
 * its no-arg constructor, then fills in the size and either the single-value slot or a data array.
 * Empty lists are cached per class in a weak synchronized map, so later empty reads of a class can
 * return the cached object. The nested P packer writes this packer's own configuration so it can
 * be rebuilt from a stream.
 */
package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.ClassPacker;
import com.sydatro.nio.ConstantPacker;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ImmutableListPacker implements Packer {

    /**
     * Values go through GenericPacker as shared references, and the list class goes through
     * ClassPacker, so the concrete subclass is recorded on write and recreated on read.
     */
    public static final ImmutableListPacker GENERIC = new ImmutableListPacker(GenericPacker.INSTANCE, true, ClassPacker.INSTANCE);
    /**
     * Weak keys keep no list class reachable through this cache, and the synchronized wrapper
     * guards the get and put calls made from readPacked.
     */
    private static final Map<Class, ImmutableList> emptyByClass = Collections.synchronizedMap(new WeakHashMap<Class,ImmutableList>());

    public ImmutableListPacker(Packer valuePacker, boolean sharedValues, Packer listClassPacker) {
        _valuePacker = valuePacker;
        _sharedValues = sharedValues;
        _listClassPacker = listClassPacker;
    }

    public ImmutableListPacker(Packer valuePacker, boolean sharedValues) {
        // The list class is handled by a ConstantPacker of ImmutableList.class instead of the
        // ClassPacker used by GENERIC.
        this(valuePacker, sharedValues, new ConstantPacker(ImmutableList.class));
    }

    public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
        // A size of -1 is the null marker from writePacked; nothing follows it, so the method
        // returns before the class is read.
        int i, size = source.readInt();
        if (size == -1) return null;
        // The class is read even for empty lists, because writePacked always writes it and
        // skipping it would misalign the rest of the stream.
        final Class listClass = (Class) source.readSharedRef(_listClassPacker);
        if (size == 0) {
            // Empty lists are shared per list class.
            ImmutableList empty = emptyByClass.get(listClass);
            if (empty != null)
                return empty;
        }
        ImmutableList list;
        try {
            // Needs an accessible no-arg constructor; any reflective failure is rethrown as
            // ClassNotFoundException with the cause kept.
            list = (ImmutableList) listClass.newInstance();
        } catch (Exception x) {
            throw new ClassNotFoundException("unable to create instance of " + listClass, x);
        }
        if (size == 0) {
            // Caches the first empty list read for this class; later empty reads return it from
            // the lookup above instead of creating another.
            emptyByClass.put(listClass,list);
        } else {
            list._size = size;
            // A one-element list keeps its value in _singletonData and has no array; a size of 3
            // instead reads three values into a new Object[3].
            if (size == 1) {
                // The shared-or-inline choice must match the one writePacked made for the same
                // flag, or the following bytes are misread.
                list._singletonData = _sharedValues ? source.readSharedRef(_valuePacker) : _valuePacker.readPacked(source);
            } else {
                final Object[] data = new Object[size];
                for (i = 0; i < size; i++)
                    data[i] = _sharedValues ? source.readSharedRef(_valuePacker) : _valuePacker.readPacked(source);
                list._data = data;
            }
        }
        return list;
    }

    public Object readPacked(PackedDataSource source, int installAs) throws IOException, ClassNotFoundException {
        final Object result = readPacked(source);
        source.install(installAs, result);
        return result;
    }

    public void writePacked(PackedDataSink sink, Object from) throws IOException {
        if (from == null) {
            sink.writeInt(-1);
        } else {
            ImmutableList list = (ImmutableList) from;
            int i, size = list.size();
            sink.writeInt(size);
            // Goes through writeSharedRef with _listClassPacker to match the readSharedRef call in
            // readPacked.
            sink.writeSharedRef(_listClassPacker,list.getClass());
            for (i = 0; i < size; i++) {
                Object o = list.get(i);
                if (_sharedValues)
                    sink.writeSharedRef(_valuePacker, o);
                else
                    _valuePacker.writePacked(sink, o);
            }
        }
    }

    private final Packer _valuePacker;
    private final boolean _sharedValues;
    private final Packer _listClassPacker;

    private static final Packer PACKER_PACKER = new P();

    /**
     * Packs an ImmutableListPacker itself: a tristate holding sharedValues, where null stands for
     * a null packer, then the value packer and the list class packer as generic shared references.
     */
    public static class P extends AbstractPacker {

        public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
            // A null tristate means the packer was null; otherwise its boolean is the sharedValues
            // flag, and the two packers follow in write order.
            Boolean sharedValues = source.readTristate();
            if (sharedValues == null) return null;
            Packer valuePacker = (Packer) source.readSharedRef(GenericPacker.INSTANCE);
            Packer listClassPacker = (Packer) source.readSharedRef(GenericPacker.INSTANCE);
            return new ImmutableListPacker(valuePacker, sharedValues, listClassPacker);
        }

        public void writePacked(PackedDataSink sink, Object from) throws IOException {
            if (from == null) {
                sink.writeTristate(null);
            } else {
                ImmutableListPacker p = (ImmutableListPacker) from;
                sink.writeTristate(p._sharedValues);
                sink.writeSharedRef(GenericPacker.INSTANCE, p._valuePacker);
                sink.writeSharedRef(GenericPacker.INSTANCE, p._listClassPacker);
            }
        }

    }

    public Packer getPacker() { return PACKER_PACKER; }
    public boolean mergesSharedRefs() { return false; }

    public String toString() {
        return "ImmutableListPacker(" + _valuePacker + "," + _sharedValues + "," + _listClassPacker + ")";
    }
    /**
     * Leaves out _listClassPacker but stays consistent with equals, because packers that are equal
     * match on all three fields.
     */
    public int hashCode() { return (_sharedValues ? 72502 : 2123234) ^ _valuePacker.hashCode(); }
    public boolean equals(Object that0) {
        if (that0 == null || getClass() != that0.getClass())
            return false;
        ImmutableListPacker that = (ImmutableListPacker) that0;
        return _sharedValues == that._sharedValues && _valuePacker.equals(that._valuePacker) &&
                _listClassPacker.equals(that._listClassPacker);
    }

}
