/*
 * Packs ImmutableLongTreeMap values as a presence boolean followed, for a non-null map, by the
 * tree in RBNode's own packed form, using the configured value packer and sharing flag. Reading a
 * tree that is the nil node returns ImmutableLongTreeMap.EMPTY, so empty maps read back as the
 * singleton. The nested P class packs this packer's configuration so it can be rebuilt from a
 * stream.
 */
package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;

import java.io.IOException;

public class ImmutableLongTreeMapPacker extends AbstractPacker {

    /**
     * This is the packer returned by ImmutableLongTreeMap.getPacker.
     */
    public static final ImmutableLongTreeMapPacker GENERIC = new ImmutableLongTreeMapPacker(GenericPacker.INSTANCE,true);
    private final Packer _valuePacker;
    private final boolean _sharedValues;

    public ImmutableLongTreeMapPacker(Packer valuePacker, boolean sharedValues) {
        _valuePacker = valuePacker;
        _sharedValues = sharedValues;
    }

    public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
        if (!source.readBoolean())
            return null; // is null
        RBNode rb = RBNode.readPacked(source,_valuePacker,_sharedValues);
        // An identity check against RBNode.NIL maps every empty tree to the shared EMPTY map.
        return rb == RBNode.NIL ? ImmutableLongTreeMap.EMPTY : new ImmutableLongTreeMap(rb);
    }

    public void writePacked(PackedDataSink sink, Object o) throws IOException {
        if (o == null) {
            sink.writeBoolean(false);
        } else {
            sink.writeBoolean(true);
            ((ImmutableLongTreeMap)o)._root.writePacked(sink,_valuePacker,_sharedValues);
        }
    }

    private static final P PACKER_PACKER = new P();

    public static class P extends AbstractPacker {

        public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
            // A null tristate means the packer itself was null; otherwise the boolean is
            // sharedValues, followed by the value packer.
            Boolean sharedValues = source.readTristate();
            if (sharedValues == null) return null;
            Packer valPackPacker = (Packer) source.readSharedRef(GenericPacker.INSTANCE);
            return new ImmutableLongTreeMapPacker(valPackPacker, sharedValues);
        }

        public void writePacked(PackedDataSink sink, Object o) throws IOException {
            if (o == null) {
                sink.writeTristate(null);
            } else {
                ImmutableLongTreeMapPacker p = (ImmutableLongTreeMapPacker) o;
                sink.writeTristate(p._sharedValues);
                sink.writeSharedRef(GenericPacker.INSTANCE,p._valuePacker);
            }
        }

    }

    public Packer getPacker() { return PACKER_PACKER; }

    public String toString() {
        return "ImmutableLongTreeMapPacker(" + _valuePacker + "," + _sharedValues + ")";
    }
    /**
     * Mixes the value packer's hash with one of two constants chosen by the sharing flag, using
     * the same fields that equals compares.
     */
    public int hashCode() { return _valuePacker.hashCode() ^ (_sharedValues ? 4241342 : 24213352); }
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        ImmutableLongTreeMapPacker p = (ImmutableLongTreeMapPacker) o;
        return _sharedValues == p._sharedValues && _valuePacker.equals(p._valuePacker);
    }
}
