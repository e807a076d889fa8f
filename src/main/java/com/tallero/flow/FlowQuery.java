/*
 * Query over Flow objects built from a fixed table of fifteen accessors, one per Flow property,
 * each reading its value by casting the object to Flow. The static factory methods each return a
 * constrainer tied to a new FlowQuery and one table entry. Accessors cross the wire only as their
 * table index: Java serialization replaces each with a Slot, and the packer writes a version
 * header and one byte, so both sides must share the same table order.
 */
package com.tallero.flow;

import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.deal.DealPK;
import com.tallero.edge.EdgePK;
import com.tallero.node.NodePK;
import com.sydatro.client.Query;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Currency;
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

public class FlowQuery
    extends Query
{
    /**
     * Serialized form of an accessor holding only its index; on reading it resolves to the shared
     * table entry, so an accessor read from a stream is the same instance as the local one.
     */
    public static class Slot
        implements WireCompatible,Externalizable
    {
        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

        private int _slot;

        public Slot()
        {
        }

        public Slot(int slot)
        {
            _slot = slot;
        }

        /**
         * readExternal has already checked the index range, so the lookup cannot go out of bounds.
         */
        protected Object readResolve()
        {
            return ACCESSORS[_slot];
        }

        /**
         * The index travels as a packed unsigned int; with 15 entries, any value from 15 upward is
         * rejected before the cast to int.
         */
        public void readExternal(ObjectInput in)
            throws ClassNotFoundException,IOException
        {
            long slot = IOUtil.readPackedUnsignedInt(in);

            if (slot < 0 || slot >= ACCESSORS.length)
                throw new StreamCorruptedException("invalid slot " + slot);

            _slot = (int)slot;
        }

        public void writeExternal(ObjectOutput out)
            throws IOException
        {
            IOUtil.writePackedUnsignedInt(out,
                                          _slot);
        }
    }

    /**
     * Base of every table entry, holding its index, property name, type and prototype constrainer;
     * each subclass only supplies getPropertyValue.
     */
    private abstract static class AbstractAccessor
        implements Accessor,Serializable
    {
        /**
         * Must equal the entry's position in ACCESSORS, since Slot and the packer both resolve by
         * indexing the table with it.
         */
        private final int _slot;
        private final String _propertyName;
        private final Class _propertyType;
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

        /**
         * Each call asks the prototype for a new constrainer bound to a fresh FlowQuery and this
         * accessor.
         */
        public FieldConstrainer getConstrainer()
        {
            return _constrainerPrototype.newInstance(new FlowQuery(),
                                                     this);
        }

        /**
         * Serialization writes a Slot carrying this entry's index instead of its fields.
         */
        public Object writeReplace()
        {
            return new Slot(_slot);
        }

        /**
         * Built only from the property name and type name. The table's list hash combines these
         * values in order and feeds FlowQuery's serialVersionUID, so renaming or retyping a
         * property, or reordering the table, changes that UID.
         */
        public int hashCode()
        {
            return ((_propertyName.hashCode() * 37) ^
                    _propertyType.getName().hashCode());
        }

        public static final P PACKER = new P();

        public Packer getPacker()
        {
            return PACKER;
        }

        /**
         * Packed form is an int header, either the "any" marker with no body or
         * PACKED_FORM_VERSION followed by one byte holding the index.
         */
        public static class P
            extends AbstractPacker
        {
            public Object readPacked(PackedDataSource in)
                throws IOException
            {
                int version = in.readInt();

                // 1525984161 marks "any" (a null accessor)
                if (version == 1525984161)
                    return null;
                else if (version != PACKED_FORM_VERSION)
                    throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION +
                                                       " got " + version);

                // readByte is signed, so the check below also covers negative values.
                int slot = in.readByte();

                if (slot < 0 || slot >= ACCESSORS.length)
                    throw new StreamCorruptedException("invalid slot " + slot);

                return ACCESSORS[slot];
            }

            public void writePacked(PackedDataSink out,
                                    Object object)
                throws IOException
            {
                if (object == null)
                {
                    out.writeInt(1525984161);

                    return;  // No body is written in the case of "any".
                }
                else
                    out.writeInt(PACKED_FORM_VERSION);

                // The index is narrowed to one byte; all 15 current entries fit.
                out.writeByte((byte) ((AbstractAccessor)object)._slot);
            }
        }
    }

    /**
     * Header written before each non-null packed accessor; it differs from the "any" marker, so
     * the reader can tell the two apart.
     */
    final static int PACKED_FORM_VERSION = -1525984162;

    /**
     * Order is part of the wire format: each entry's index argument matches its position, and the
     * factory methods below index this array directly.
     */
    public final static Accessor[] ACCESSORS =
        new Accessor[] {
               new AbstractAccessor(0,
                                    "PK",
                                    FlowPK.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getPK();
            }
        },

        new AbstractAccessor(1,
                                    "edge",
                                    EdgePK.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getEdge();
            }
        },

        new AbstractAccessor(2,
                                    "hostNode",
                                    NodePK.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getHostNode();
            }
        },

        new AbstractAccessor(3,
                                    "clientNode",
                                    NodePK.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getClientNode();
            }
        },

        new AbstractAccessor(4,
                                    "type",
                                    char.class,
                                    new ComparableFieldConstrainer(null,
                                                                   null))
        {
            // Primitive values are boxed (char here, booleans and longs below), so constrainers
            // always work on objects.
            public Object getPropertyValue(Object object)
            {
                return Character.valueOf(((Flow)object).getType());
            }
        },

        new AbstractAccessor(5,
                                    "deal",
                                    DealPK.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getDeal();
            }
        },

        new AbstractAccessor(6,
                                    "balanceAdjustment",
                                    BalanceAdjustmentPK.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getBalanceAdjustment();
            }
        },

        new AbstractAccessor(7,
                                    "cancelingBalanceAdjustment",
                                    BalanceAdjustmentPK.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getCancelingBalanceAdjustment();
            }
        },

        new AbstractAccessor(8,
                                    "primary",
                                    boolean.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return Boolean.valueOf(((Flow)object).isPrimary());
            }
        },

        new AbstractAccessor(9,
                                    "aggregated",
                                    boolean.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return Boolean.valueOf(((Flow)object).isAggregated());
            }
        },

        new AbstractAccessor(10,
                                    "createdTime",
                                    long.class,
                                    new ComparableFieldConstrainer(null,
                                                                   null))
        {
            public Object getPropertyValue(Object object)
            {
                return Long.valueOf(((Flow)object).getCreatedTime());
            }
        },

        new AbstractAccessor(11,
                                    "tradingSessionTime",
                                    long.class,
                                    new ComparableFieldConstrainer(null,
                                                                   null))
        {
            public Object getPropertyValue(Object object)
            {
                return Long.valueOf(((Flow)object).getTradingSessionTime());
            }
        },

        new AbstractAccessor(12,
                                    "settlementTime",
                                    long.class,
                                    new ComparableFieldConstrainer(null,
                                                                   null))
        {
            public Object getPropertyValue(Object object)
            {
                return Long.valueOf(((Flow)object).getSettlementTime());
            }
        },

        new AbstractAccessor(13,
                                    "currency",
                                    Currency.class,
                                    new FieldConstrainer(null,
                                                         null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getCurrency();
            }
        },

        new AbstractAccessor(14,
                                    "size",
                                    DecimalValue.class,
                                    new ComparableFieldConstrainer(null,
                                                                   null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Flow)object).getSize();
            }
        },
    };

    /**
     * Declared after ACCESSORS because static initializers run in textual order; placed above it,
     * the array would still be null when Arrays.asList is called. The list hash is XORed with the
     * class UID and a fixed constant.
     */
    private static final long serialVersionUID =
            (SerialVersionHelper.getUID(FlowQuery.class) ^
                (Arrays.asList(ACCESSORS).hashCode() ^ 0xbb3dd449));

    public FlowQuery()
    {
    }

    protected Query newInstance()
    {
        return new FlowQuery();
    }

    /**
     * Matches the cast to Flow that every accessor makes.
     */
    public Class getMatchingClass()
    {
        return Flow.class;
    }


    /**
     * Shared instance whose constant operation is set to '1' once, in the static block right after
     * it.
     */
    public final static FlowQuery TRUE = new FlowQuery();
    static
    {
        TRUE.initConstantOp('1');
    }

    /**
     * Each factory builds a new constrainer on a fresh FlowQuery for the accessor at a fixed
     * index, which must stay in step with that property's table entry.
     */
    public static FieldConstrainer PK()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[0]);
    }

    public static FieldConstrainer edge()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[1]);
    }

    public static FieldConstrainer hostNode()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[2]);
    }

    public static FieldConstrainer clientNode()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[3]);
    }

    /**
     * The type, the three times and the size get comparable constrainers, matching the prototypes
     * given in their table entries.
     */
    public static ComparableFieldConstrainer type()
    {
        return new ComparableFieldConstrainer(new FlowQuery(),
                                              ACCESSORS[4]);
    }

    public static FieldConstrainer deal()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[5]);
    }

    public static FieldConstrainer balanceAdjustment()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[6]);
    }

    public static FieldConstrainer cancelingBalanceAdjustment()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[7]);
    }

    public static FieldConstrainer primary()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[8]);
    }

    public static FieldConstrainer aggregated()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[9]);
    }

    public static ComparableFieldConstrainer createdTime()
    {
        return new ComparableFieldConstrainer(new FlowQuery(),
                                              ACCESSORS[10]);
    }

    public static ComparableFieldConstrainer tradingSessionTime()
    {
        return new ComparableFieldConstrainer(new FlowQuery(),
                                              ACCESSORS[11]);
    }

    public static ComparableFieldConstrainer settlementTime()
    {
        return new ComparableFieldConstrainer(new FlowQuery(),
                                              ACCESSORS[12]);
    }

    public static FieldConstrainer currency()
    {
        return new FieldConstrainer(new FlowQuery(),
                                    ACCESSORS[13]);
    }

    public static ComparableFieldConstrainer size()
    {
        return new ComparableFieldConstrainer(new FlowQuery(),
                                              ACCESSORS[14]);
    }
}
