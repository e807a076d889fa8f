/*
 * A MapPacker whose unpacked maps are HashMaps; GENERIC uses GenericPacker for keys and values and
 * passes true for both flags. The nested P builds a HashMapPacker from the key and value packers
 * and flags given to newMapPacker, and getPacker returns a shared P.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Packs Maps, unpacking them as {@link HashMap}s.
 *
 */
public class HashMapPacker extends MapPacker {
    /**
     * HashMapPacker using GenericPacker for both keys and values.
     */
    public static final HashMapPacker GENERIC = new HashMapPacker(GenericPacker.INSTANCE,true,GenericPacker.INSTANCE,true);
 
    public HashMapPacker(Packer kp, boolean nk, Packer vp, boolean nv) {
        super(kp,nk,vp,nv);
    }

    // the initial capacity is capped so a corrupt size can't force a huge allocation
    protected Map newMutableMap(int size, PackedDataSource xi) throws IOException, ClassNotFoundException {
        // For example, a size of 5,000,000 gives capacity 100000; the HashMap still grows as more
        // entries are added.
        return new HashMap(Math.min(size, 100000));
    }

    public static class P extends MapPackerPacker {
        protected MapPacker newMapPacker(Packer keyPacker, boolean nullKeys, Packer valuePacker, boolean nullValues, PackedDataSource xi) throws IOException, ClassNotFoundException {
            return new HashMapPacker(keyPacker, nullKeys, valuePacker, nullValues);
        }
    }

    private static final Packer PACKER_PACKER = new P();
    public Packer getPacker() {return PACKER_PACKER;}
}
