/*
 * Writes a Map as an int entry count followed by each key and then its value, and reads it back in
 * the same order. Keys and values each go through their own Packer, either inline or through the
 * stream's shared-reference calls. A count of -45 stands for a null map. A subclass supplies the
 * map to fill through newMutableMap. If that returns null, the entries are collected into a
 * HashMap and passed to newImmutableMap. The nested MapPackerPacker writes a packer's own setup:
 * one flag byte for the two sharing switches, then both element packers.
 */
package com.sydatro.nio;

import com.sydatro.util.StringUtil;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MapPacker implements Packer
{
    private final Packer _keyPacker;
    /**
     * When true, keys go through readSharedRef/writeSharedRef, so the same key object seen again
     * is written as a back-reference id instead of in full. _sharedValues does the same for
     * values.
     */
    private final boolean _sharedKeys;
    private final Packer _valuePacker;
    private final boolean _sharedValues;

    protected MapPacker(Packer keyPacker, boolean sharedKeys,
            Packer valuePacker, boolean sharedValues)
    {
        _keyPacker = keyPacker;
        _sharedKeys = sharedKeys;
        _valuePacker = valuePacker;
        _sharedValues = sharedValues;
    }
    
    /**
     * Called right after the count is read, at the same point where writeExtra wrote its data, so
     * a subclass can read that data from in here. Returning null selects the path that collects
     * into a HashMap and then calls newImmutableMap.
     */
    @SuppressWarnings("unchecked")
    protected abstract Map newMutableMap(int size, PackedDataSource in)
            throws IOException, ClassNotFoundException;

    /**
     * Reached only when newMutableMap returned null. The base version throws, so a subclass that
     * returns null must override this.
     */
    @SuppressWarnings("unchecked")
    protected Map newImmutableMap(Map m)
    {
        throw new UnsupportedOperationException();
    }
    
    @SuppressWarnings("unchecked")
    public Object readPacked(PackedDataSource in)
            throws IOException, ClassNotFoundException
    {
        return readPackedImpl(in, false, 0);
    }
    
    /**
     * The indexed form registers the mutable map with the source under index before any entry is
     * read, not after.
     */
    @SuppressWarnings("unchecked")
    public Object readPacked(PackedDataSource in, int index)
            throws IOException, ClassNotFoundException
    {
        return readPackedImpl(in, true, index);
    }

    @SuppressWarnings("unchecked")
    private Object readPackedImpl(PackedDataSource in,
            boolean install, int index)
            throws IOException, ClassNotFoundException
    {
        int n = in.readInt();
        // A null map was never registered, so a null arriving as an installed object means the
        // stream is inconsistent.
        if (n == -45) {
            if (install) {
                throw new StreamCorruptedException("null back ref should not exist");
            }
            return null;
        }
        Map m = newMutableMap(n, in);
        boolean immutable;
        if (m == null) {
            // The starting capacity is capped so that a huge or corrupt count cannot force a large
            // table up front. For n = 5,000,000 the map starts sized for 10000 and grows as
            // entries arrive. No install happens on this path, because the final map does not
            // exist yet.
            m = new HashMap(Math.min(n, 10000));
            immutable = true;
        } else {
            immutable = false;
            if (install) {
                in.install(index, m);
            }
        }

        Object key, value;
        // Each entry is read as key then value, the same order writePacked uses.
        for (int i = 0; i < n; i++) {
            if (_sharedKeys) {
                key = in.readSharedRef(_keyPacker);
            } else {
                key = _keyPacker.readPacked(in);
            }
            if (_sharedValues) {
                value = in.readSharedRef(_valuePacker);
            } else {
                value = _valuePacker.readPacked(in);
            }
            // A repeated key replaces the earlier value, so the result can hold fewer than n
            // entries.
            m.put(key, value);
        }
        
        if (immutable) {
            m = newImmutableMap(m);
        }
        return m;
    }
    
    /**
     * Hook that writes after the count and before the entries. The base version adds no bytes.
     */
    protected void writeExtra(PackedDataSink out, Map m) throws IOException
    {
        // nothing
    }
    
    @SuppressWarnings("unchecked")
    public void writePacked(PackedDataSink out, Object obj)
            throws IOException
    {
        if (obj == null) {
            out.writeInt(-45);
            return;
        }
        // A non-Map argument fails here with ClassCastException.
        Map m = (Map) obj;
        int n = m.size();
        out.writeInt(n);
        writeExtra(out, m);
        Iterator it = m.entrySet().iterator();
        // The loop runs on the size already written, not on hasNext. This keeps the count and the
        // number of entries in step. If the iterator yields fewer entries, next() throws
        // NoSuchElementException.
        for (int i = 0; i < n; i++) {
            Map.Entry me = (Map.Entry) it.next();
            if (_sharedKeys) {
                out.writeSharedRef(_keyPacker, me.getKey());
            } else {
                _keyPacker.writePacked(out, me.getKey());
            }
            if (_sharedValues) {
                out.writeSharedRef(_valuePacker, me.getValue());
            } else {
                _valuePacker.writePacked(out, me.getValue());
            }
        }
        // Catches an iterator that yields more entries than size() reported, which would otherwise
        // leave them unwritten without any error.
        if (it.hasNext()) {
            throw new IllegalStateException(
                    "Map.size disagrees with iterator");
        }
    }
    
    /**
     * Returning false makes writeSharedRef assign an id to each map. The same map instance written
     * again through a shared reference costs only its id.
     */
    public boolean mergesSharedRefs()
    {
        return false;
    }
    
    protected static abstract class MapPackerPacker extends AbstractPacker
    {
        protected abstract MapPacker newMapPacker(
                Packer keyPacker, boolean sharedKeys,
                Packer valuePacker, boolean sharedValues,
                PackedDataSource in)
                    throws IOException, ClassNotFoundException;

        public Object readPacked(PackedDataSource in)
                throws IOException, ClassNotFoundException
        {
            // The flag byte is -1 for a null packer. Otherwise only the low two bits may be set:
            // bit 1 for shared keys, bit 2 for shared values. So 3 means both are shared, and 4 is
            // rejected.
            int flags = in.readByte();
            if (flags == -1) return null;
            if ((flags&~3) != 0) {
                throw new StreamCorruptedException("invalid flag byte");
            }
            // The key packer is read before the value packer, in the order writePacked emits them.
            Packer keyPacker = (Packer) in.readSharedRef(GenericPacker.INSTANCE);
            Packer valuePacker = (Packer) in.readSharedRef(GenericPacker.INSTANCE);
            // The source is passed on so a subclass can read any setup data of its own after the
            // two packers.
            return newMapPacker(keyPacker, (flags&1) != 0, valuePacker, (flags&2) != 0, in);
        }

        public void writePacked(PackedDataSink out, Object obj)
                throws IOException
        {
            if (obj == null) {
                out.writeByte((byte) -1);
            } else {
                MapPacker packer = (MapPacker) obj;
                out.writeByte((byte)
                        ((packer._sharedKeys ? 1 : 0) |
                                (packer._sharedValues ? 2 : 0)));
                out.writeSharedRef(GenericPacker.INSTANCE, packer._keyPacker);
                out.writeSharedRef(GenericPacker.INSTANCE, packer._valuePacker);
            }
        }
    }

    public String toString()
    {
        return StringUtil.getShortClassName(getClass()) +
                '(' + _keyPacker + ',' + _sharedKeys +
                ',' + _valuePacker + ',' + _sharedValues + ')';
    }
    
    public int hashCode()
    {
        int h = 0;
        // Each flag adds a different constant. The value packer's hash is multiplied by 137 so
        // that, when keys and values use equal packers, their hashes do not cancel each other
        // under XOR.
        h ^= (_sharedKeys ? 72502 : 2123234);
        h ^= _keyPacker.hashCode();
        h ^= (_sharedValues ? 85285282 : 284282181);
        h ^= _valuePacker.hashCode() * 137;
        return h;
    }

    public boolean equals(Object o)
    {
        // Requires the exact same runtime class, so two different subclasses with identical
        // settings are never equal.
        if (o == null || getClass() != o.getClass()) return false;
        MapPacker other = (MapPacker) o;
        return _sharedKeys == other._sharedKeys &&
               _sharedValues == other._sharedValues &&
               _keyPacker.equals(other._keyPacker) &&
               _valuePacker.equals(other._valuePacker);
    }
}
