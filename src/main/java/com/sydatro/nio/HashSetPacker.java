/*
 * A CollectionPacker whose unpacked collections are HashSets; GENERIC uses GenericPacker for
 * elements and passes true for the flag. The nested P builds a HashSetPacker from the element
 * packer and flag given to newCollectionPacker, and getPacker returns a shared P.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * Packs Collections, unpacking them as {@link HashSet}s.
 *
 */
public class HashSetPacker extends CollectionPacker {
    /**
     * HashSetPacker using GenericPacker as an element packer.
     */
    public final static HashSetPacker GENERIC = new HashSetPacker(GenericPacker.INSTANCE,true);
 
    public HashSetPacker(Packer p, boolean nullOkay) {super(p,nullOkay);}

    // the initial capacity is capped so a corrupt size can't force a huge allocation
    protected Collection newCollection(int size, PackedDataSource xi) throws IOException, ClassNotFoundException {
        // For example, a size of 50 gives capacity 50, and 1,000,000 gives 100000; the HashSet
        // grows past that as elements are added.
        return new HashSet(Math.min(size, 100000));
    }

    public static class P extends CollectionPackerPacker {
        protected Packer newCollectionPacker(Packer colItemPacker, boolean nullsPermitted, PackedDataSource xi) throws IOException, ClassNotFoundException {
            return new HashSetPacker(colItemPacker, nullsPermitted);
        }
    }

    private static final Packer PACKER_PACKER = new P();
    public Packer getPacker() {return PACKER_PACKER;}
}
