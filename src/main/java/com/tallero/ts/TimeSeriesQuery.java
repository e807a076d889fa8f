/*
 * Builds queries over TimeSeries objects from nine property accessors held in ACCESSORS, one per
 * property, each at the index equal to its slot (0 to 8). The static factory methods pair a new
 * empty query with one accessor and return the matching kind of constrainer: comparable for the
 * long properties, containing for the node set, and plain for the key and the strings. Accessors
 * travel as their slot number alone. Under Java serialization they are swapped for a Slot and
 * resolved back to the shared array entry, and in packed form they are written as a version int
 * followed by one byte. The serialVersionUID folds in the accessor list's hash, so it changes
 * whenever property names, types or order change.
 */
package com.tallero.ts;

import com.tallero.node.NodePKSet;
import com.sydatro.client.Query;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Arrays;

/**
 *  A query for a set of TimeSeries objects
 */
public class TimeSeriesQuery
    extends Query
{
    /**
     * Written ahead of each packed accessor; its bitwise complement is written instead when the
     * accessor is null.
     */
    static final int PACKED_FORM_VERSION = -1377336822;

    /**
     *  Singleton to match any object
     */
    public static final TimeSeriesQuery TRUE = new TimeSeriesQuery();

    /**
     *  TypeSafe wrapper for a slot integer
     */
    public static class Slot
        implements WireCompatible, Externalizable
    {
        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

        /**
         * Index into ACCESSORS; readResolve needs it to lie between 0 and 8.
         */
        private int _slot;

        public Slot()
        {
        }

        public Slot(int slot)
        {
            _slot = slot;
        }

        /**
         * Yields the instance already held in ACCESSORS rather than a new copy; a slot outside
         * 0..8 throws ArrayIndexOutOfBoundsException.
         */
        protected Object readResolve()
        {
            return ACCESSORS[_slot];
        }

        public void readExternal(ObjectInput in)
            throws ClassNotFoundException, IOException
        {
            // Uses the packed unsigned form, matching writeExternal.
            _slot = IOUtil.readPackedUnsignedInt(in);
        }

        public void writeExternal(ObjectOutput out)
            throws IOException
        {
            IOUtil.writePackedUnsignedInt(out, _slot);
        }
    }

    /**
     * Base for every entry in ACCESSORS; each anonymous subclass supplies only getPropertyValue.
     */
    private static abstract class AbstractAccessor
        implements Accessor, Serializable
    {
        private final int _slot;
        private final String _propertyName;
        private final Class _propertyType;
        /**
         * Kept only as a prototype: getConstrainer calls newInstance on it with a fresh query and
         * this accessor.
         */
        private final FieldConstrainer _constrainerPrototype;

        protected AbstractAccessor(int slot,
                                   String propertyName,
                                   Class propertyType,
                                   FieldConstrainer constrainerPrototype)
        {
            _slot = slot;
            _propertyName = propertyName;
            _propertyType = propertyType;
            _constrainerPrototype = constrainerPrototype;
        }

        public String getPropertyName()
        {
            return _propertyName;
        }

        public Class getPropertyType()
        {
            return _propertyType;
        }

        public FieldConstrainer getConstrainer()
        {
            return _constrainerPrototype.newInstance(new TimeSeriesQuery(), this);
        }

        /**
         * Serializes as a Slot that holds only the index, and Slot.readResolve maps it back to the
         * shared accessor.
         */
        public Object writeReplace()
        {
            return new Slot(_slot);
        }

        /**
         * Depends only on the property name and the type's name, for example "time0" and "long";
         * these hashes feed the serialVersionUID computed in the static block.
         */
        public int hashCode()
        {
            return _propertyName.hashCode() * 37 ^ _propertyType.getName().hashCode();
        }

        public static final P PACKER = new P();
        public Packer getPacker()
        {
            return PACKER;
        }
        public static class P
            extends AbstractPacker
        {
            public Object readPacked(PackedDataSource in)
                throws IOException
            {
                final int version = in.readInt();

                if( version == ~PACKED_FORM_VERSION ) return null;
                if( version != PACKED_FORM_VERSION ) throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);

                // Read as a signed byte, so this packed form only holds slots up to 127; the nine
                // used here run from 0 to 8.
                final byte slot = in.readByte();

                return ACCESSORS[slot];
            }

            public void writePacked(PackedDataSink out, Object val)
                throws IOException
            {
                if( val == null )
                {
                    out.writeInt(~PACKED_FORM_VERSION);
                    return;
                }

                final AbstractAccessor accessor = (AbstractAccessor)val;

                out.writeInt(PACKED_FORM_VERSION);
                // The slot is narrowed to one byte, matching the single readByte in readPacked.
                out.writeByte((byte)accessor._slot);
            }
        }
    }

    /**
     * Each accessor's array position must equal its slot, because Slot.readResolve and the packer
     * both look accessors up by slot; the order also feeds the serialVersionUID.
     */
    public static final Accessor ACCESSORS[] =
        {
            new AbstractAccessor(0, "PK", TimeSeriesPK.class, new FieldConstrainer(null, null))
            {
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getPK(); }
            },
            new AbstractAccessor(1, "time0", long.class, new ComparableFieldConstrainer(null, null))
            {
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getTime0(); }
            },
            new AbstractAccessor(2, "time1", long.class, new ComparableFieldConstrainer(null, null))
            {
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getTime1(); }
            },
            new AbstractAccessor(3, "time2", long.class, new ComparableFieldConstrainer(null, null))
            {
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getTime2(); }
            },
            new AbstractAccessor(4, "symbol", String.class, new FieldConstrainer(null, null))
            {
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getSymbol(); }
            },
            new AbstractAccessor(5, "seriesName", String.class, new FieldConstrainer(null, null))
            {
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getSeriesName(); }
            },
            new AbstractAccessor(6, "rawData", String.class, new FieldConstrainer(null, null))
            {
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getRawData(); }
            },
            new AbstractAccessor(7, "ageBracket", long.class, new ComparableFieldConstrainer(null, null))
            {
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getAgeBracket(); }
            },
            new AbstractAccessor(8, "allowedViewingNodes", com.tallero.node.NodePKSet.class, new ContainingFieldConstrainer(null, null))
            {
                // The only set-valued property, and the only one given a
                // ContainingFieldConstrainer.
                public Object getPropertyValue(Object obj) { return ((TimeSeries)obj).getAllowedViewingNodes(); }
            },
        };

    private static final long serialVersionUID;
    static
    {
        // Runs before serialVersionUID is assigned; TRUE is set up here as a constant query using
        // op '1'.
        TRUE.initConstantOp('1');
        // Arrays.asList hashes the accessors in order, so adding, removing, reordering, renaming
        // or retyping a property changes the UID and breaks reading streams written under a
        // different accessor list.
        serialVersionUID = SerialVersionHelper.getUID(TimeSeriesQuery.class) ^ java.util.Arrays.asList(ACCESSORS).hashCode();
    }
    
    /**
     *  Default constructor
     */
    public TimeSeriesQuery()
    {
    }
    
    /**
     *  Return a new constructed instance of some subclass of Query
     */
    protected Query newInstance()
    {
        // Gives the inherited Query code new instances of this subclass rather than of the base
        // class.
        return new TimeSeriesQuery();
    }
    
    /**
     *  Return the class of objects which this query may match
     */
    public Class getMatchingClass()
    {
        return TimeSeries.class;
    }

    public static FieldConstrainer PK()
    {
        // Each factory below builds on a new empty query rather than on TRUE, and picks the
        // accessor by its slot index.
        return new FieldConstrainer(new TimeSeriesQuery(), ACCESSORS[0]);
    }

    public static ComparableFieldConstrainer time0()
    {
        return new ComparableFieldConstrainer(new TimeSeriesQuery(), ACCESSORS[1]);
    }

    public static ComparableFieldConstrainer time1()
    {
        return new ComparableFieldConstrainer(new TimeSeriesQuery(), ACCESSORS[2]);
    }

    public static ComparableFieldConstrainer time2()
    {
        return new ComparableFieldConstrainer(new TimeSeriesQuery(), ACCESSORS[3]);
    }

    public static FieldConstrainer symbol()
    {
        return new FieldConstrainer(new TimeSeriesQuery(), ACCESSORS[4]);
    }

    public static FieldConstrainer seriesName()
    {
        return new FieldConstrainer(new TimeSeriesQuery(), ACCESSORS[5]);
    }

    public static FieldConstrainer rawData()
    {
        return new FieldConstrainer(new TimeSeriesQuery(), ACCESSORS[6]);
    }

    public static ComparableFieldConstrainer ageBracket()
    {
        return new ComparableFieldConstrainer(new TimeSeriesQuery(), ACCESSORS[7]);
    }

    public static ContainingFieldConstrainer allowedViewingNodes()
    {
        return new ContainingFieldConstrainer(new TimeSeriesQuery(), ACCESSORS[8]);
    }
}
