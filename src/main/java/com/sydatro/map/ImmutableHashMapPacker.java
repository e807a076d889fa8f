/*
 * Extends MapPacker so that packed maps come back as ImmutableHashMap instances. It also supplies
 * P, which packs the packer itself and recreates it from the decoded key and value packers and
 * their nullability flags.
 */
package com.sydatro.map;

import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.MapPacker;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;

import java.io.IOException;
import java.util.Map;

/**
 * A Packer for our specialized ImmutableHashMap.
 */
public class ImmutableHashMapPacker extends MapPacker
{
    /**
     * Default packer returned by ImmutableHashMap.getPacker, using generic packers and allowing
     * nulls for both keys and values.
     */
    public static final ImmutableHashMapPacker GENERIC =
        new ImmutableHashMapPacker(
            GenericPacker.INSTANCE, true,
            GenericPacker.INSTANCE, true);

    /**
     * Constructor.
     */
    public ImmutableHashMapPacker (
        Packer keyPacker, boolean nullableKeys,
        Packer valuePacker, boolean nullableValues)
    {
        super(keyPacker, nullableKeys, valuePacker, nullableValues);
    }

    // from MapPacker
    @Override
    protected Map newMutableMap (int size, PackedDataSource source)
        throws IOException, ClassNotFoundException
    {
        // A zero-size map becomes the shared EMPTY instance; for any other size no mutable map is
        // returned here.
        return (size == 0) ? ImmutableHashMap.EMPTY : null;
    }

    // from MapPacker
    @Override
    protected Map newImmutableMap (Map map)
    {
        // The copying constructor reuses the buckets when given an ImmutableHashMap and copies any
        // other map.
        return new ImmutableHashMap(map);
    }

    // the packer used to pack this packer
    private static final Packer PACKER_PACKER = new P();

    public static class P extends MapPacker.MapPackerPacker
    {
        // from MapPacker.MapPackerPacker
        @Override
        protected MapPacker newMapPacker (
            Packer keyPacker, boolean nullableKeys,
            Packer valuePacker, boolean nullableValues,
            PackedDataSource source)
            throws IOException, ClassNotFoundException
        {
            // Rebuilds a packer of this class, so unpacked maps are again ImmutableHashMap
            // instances.
            return new ImmutableHashMapPacker(
                keyPacker, nullableKeys, valuePacker, nullableValues);
        }
    }

    // from Packable
    public Packer getPacker ()
    {
        // Every packer of this class is itself packed by the one shared P instance.
        return PACKER_PACKER;
    }
}
