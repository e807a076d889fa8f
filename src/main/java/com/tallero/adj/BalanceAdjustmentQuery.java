/*
 * Builds search criteria over BalanceAdjustment fields. ACCESSORS holds one accessor per field;
 * each reads its value from a BalanceAdjustment and carries a prototype constrainer. The static
 * field methods, such as entryTime(), pair a fresh query with the accessor at a fixed index.
 * Accessors travel by position: Java serialization replaces one with a Slot holding its index and
 * resolves that back to the array entry, while AccessorPacker writes a version marker plus the
 * index as one byte. The class serialVersionUID mixes in the hash of the accessor list, so
 * changing any field's name, type or position changes it.
 */
package com.tallero.adj;

import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.quote.QuotePK;
import com.tallero.user.UserPK;
import com.sydatro.client.Query;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Day;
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
 * I am a Query to get BalanceAdjustments that satisfy certain search criteria.
 * 
 */
public class BalanceAdjustmentQuery extends com.sydatro.client.Query {

    /**
     * I am the version marker of the packed accessor form.
     */
    static final int PACKED_FORM_VERSION = 0x7f7f1c48;

    /**
     * This query becomes a constant only in the static block below, through initConstantOp('1').
     * It is created before ACCESSORS, which that static block also uses.
     */
    public final static BalanceAdjustmentQuery TRUE = new BalanceAdjustmentQuery();

    /**
     * I am the serialized form of an accessor: I carry its index into
     * BalanceAdjustmentQuery.ACCESSORS and resolve back to that accessor.
     */
    public static class Slot implements WireCompatible, Externalizable {

        private final static long serialVersionUID = SerialVersionHelper
                .getUID(Slot.class);

        /**
         * Position in ACCESSORS; with the current array only 0 to 18 resolve, and any other value
         * makes readResolve throw ArrayIndexOutOfBoundsException.
         */
        private int               _slot;

        /**
         * Required for Externalizable.
         */
        public Slot() {
        }

        /**
         * I am the constructor.
         * 
         * @param slot
         *            I am the index into BalanceAdjustmentQuery.ACCESSORS
         */
        public Slot(int slot) {
            _slot = slot;
        }

        /**
         * Turns the deserialized Slot back into the local array entry, so a received accessor is
         * the very same object as the one in ACCESSORS.
         */
        protected Object readResolve() {
            return BalanceAdjustmentQuery.ACCESSORS[_slot];
        }

        @Override
        public void readExternal(ObjectInput in) throws ClassNotFoundException,
                IOException {
            // Reads the index in IOUtil's packed unsigned form; this must mirror writeExternal.
            _slot = IOUtil.readPackedUnsignedInt(in);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes only the index, never the accessor's name or type.
            IOUtil.writePackedUnsignedInt(out, _slot);
        }

    }

    // I am the base class for all accessors. I:
    //
    // 1) replace myself with a Slot when serialized, so accessors
    // are sent by index;
    //
    // 2) create constrainers for my field from a prototype;
    //
    // 3) hold the property name/type given to my constructor.
    //
    private static abstract class AbstractAccessor implements Query.Accessor,
            Serializable {

        /**
         * Must equal this accessor's position in ACCESSORS, because writeReplace and
         * AccessorPacker send only this number and the reader indexes the array with it.
         */
        private final int                _slot;

        private final String             _propertyName;

        private final Class              _propertyType;

        /**
         * Built with a null query and a null accessor; it serves only as a template for
         * getConstrainer.
         */
        private final Query.FieldConstrainer _constrainerPrototype;

        /**
         * I am the constructor for a field in a domain object.
         * 
         * @param slot
         *            I am the index into the ACCESSORS array
         * @param propertyName
         *            I am the name of the field
         * @param propertyType
         *            I am the type of the field
         * @param constrainerPrototype
         *            I am a prototype of the constrainer for the field.
         */
        protected AbstractAccessor(int slot, String propertyName,
                Class propertyType, FieldConstrainer constrainerPrototype) {
            _slot = slot;
            _propertyName = propertyName;
            _propertyType = propertyType;
            _constrainerPrototype = constrainerPrototype;
        }

        public String getPropertyName() {
            return _propertyName;
        }

        public Class getPropertyType() {
            return _propertyType;
        }

        public Query.FieldConstrainer getConstrainer() {
            // Each call asks the prototype for a constrainer tied to a brand-new
            // BalanceAdjustmentQuery and to this accessor.
            return _constrainerPrototype.newInstance(new BalanceAdjustmentQuery(), this);
        }

        public Object writeReplace() {
            // Java serialization writes this Slot in place of the accessor, so only the index
            // travels.
            return new Slot(_slot);
        }

        public int hashCode() {
            // Uses only the name and type, not the slot: for example, name "PK" with type
            // BalanceAdjustmentPK gives ("PK".hashCode() * 37) XOR the hash of the type's full
            // class name. These hashes feed the class serialVersionUID.
            return (_propertyName.hashCode() * 37)
                    ^ _propertyType.getName().hashCode();
        }

        /**
         * I pack an accessor to a version marker and its slot byte.
         */
        public static final AccessorPacker PACKER = new AccessorPacker();

        public Packer getPacker() {
            return PACKER;
        }

        public static class AccessorPacker extends AbstractPacker {

            public Object readPacked(PackedDataSource source)
                    throws IOException {
                // The first int is either the null marker or PACKED_FORM_VERSION; any other value
                // means the stream is not in this form.
                int version = source.readInt();

                // This is the null marker that writePacked writes for a null accessor; no slot
                // byte follows it.
                if (version == -2139036745)
                    return null;

                if (version != PACKED_FORM_VERSION)
                    throw new StreamCorruptedException("expected version "
                            + PACKED_FORM_VERSION + " got " + (version));

                // The slot is a signed byte, so only indexes 0 to 127 round-trip; the current
                // accessors, 0 to 18, fit.
                byte slot = source.readByte();

                return ACCESSORS[slot];
            }

            public void writePacked(PackedDataSink sink, Object object)
                    throws IOException {
                if (object == null) {
                    // Marks null, so readPacked returns null without reading a slot byte.
                    sink.writeInt(-2139036745);
                    return;
                }

                sink.writeInt(PACKED_FORM_VERSION);
                // The cast keeps only the low 8 bits of the slot.
                sink.writeByte((byte) ((AbstractAccessor) object)._slot);
            }
        }

    }

    /**
     * Entry order is part of the wire form. Each entry's slot number equals its index, and Slot
     * and AccessorPacker send only that index. The list hash in serialVersionUID also depends on
     * order. So inserting or reordering entries changes what a stored index means and changes
     * serialVersionUID.
     */
    public static final Query.Accessor[] ACCESSORS = {
            // field *PK
            new AbstractAccessor(0, "PK",
                    BalanceAdjustmentPK.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    // Casts without a check, so an object that is not a BalanceAdjustment throws
                    // ClassCastException.
                    return ((BalanceAdjustment) forObject).getPK();
                }
            },

            // field *edges
            new AbstractAccessor(1, "edges",
                    EdgePKList.class,
                    new com.sydatro.client.Query.ContainingFieldConstrainer(null, null)) {
                // The list-valued fields (edges, hostNodes, clientNodes, createdFlows and
                // canceledFlows) use a ContainingFieldConstrainer prototype, matching their static
                // methods.
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getEdges();
                }
            },

            // field *hostNodes
            new AbstractAccessor(2, "hostNodes",
                    NodePKList.class,
                    new com.sydatro.client.Query.ContainingFieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getHostNodes();
                }
            },

            // field *clientNodes
            new AbstractAccessor(3, "clientNodes",
                    NodePKList.class,
                    new com.sydatro.client.Query.ContainingFieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getClientNodes();
                }
            },

            // field *adjustmentType
            new AbstractAccessor(4, "adjustmentType",
                    char.class,
                    new com.sydatro.client.Query.ComparableFieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    // The char is autoboxed to Character. adjustmentType, entryTime and tradeDay
                    // are the fields given ComparableFieldConstrainer prototypes.
                    return ((BalanceAdjustment) forObject).getAdjustmentType();
                }
            },

            // field *quote
            new AbstractAccessor(5, "quote",
                    QuotePK.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getQuote();
                }
            },

            // field *aggregationInstruction
            new AbstractAccessor(6, "aggregationInstruction",
                    PostTradeInstructionPK.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getAggregationInstruction();
                }
            },

            // field *requesterAllocationInstruction
            new AbstractAccessor(7, "requesterAllocationInstruction",
                    PostTradeInstructionPK.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getRequesterAllocationInstruction();
                }
            },

            // field *responderAllocationInstruction
            new AbstractAccessor(8, "responderAllocationInstruction",
                    PostTradeInstructionPK.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getResponderAllocationInstruction();
                }
            },

            // field *entryNode
            new AbstractAccessor(9, "entryNode",
                    NodePK.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getEntryNode();
                }
            },

            // field *entryUser
            new AbstractAccessor(10, "entryUser",
                    UserPK.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getEntryUser();
                }
            },

            // field *entryTime
            new AbstractAccessor(11, "entryTime",
                    long.class,
                    new com.sydatro.client.Query.ComparableFieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    // The long entryTime is returned autoboxed as a Long.
                    return ((BalanceAdjustment) forObject).getEntryTime();
                }
            },

            // field *tradeDay
            new AbstractAccessor(12, "tradeDay",
                    Day.class,
                    new com.sydatro.client.Query.ComparableFieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getTradeDay();
                }
            },

            // field *createdFlows
            new AbstractAccessor(13, "createdFlows",
                    FlowPKList.class,
                    new com.sydatro.client.Query.ContainingFieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getCreatedFlows();
                }
            },

            // field *canceledFlows
            new AbstractAccessor(14, "canceledFlows",
                    FlowPKList.class,
                    new com.sydatro.client.Query.ContainingFieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getCanceledFlows();
                }
            },

            // field *info
            new AbstractAccessor(15, "info",
                    String.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getInfo();
                }
            },

            // field *superProperties
            new AbstractAccessor(16, "superProperties",
                    ImmutableProperties.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getSuperProperties();
                }
            },

            // field *hostProperties
            new AbstractAccessor(17, "hostProperties",
                    ImmutableProperties.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getHostProperties();
                }
            },

            // field *clientProperties
            new AbstractAccessor(18, "clientProperties",
                    ImmutableProperties.class,
                    new FieldConstrainer(null, null)) {
                public Object getPropertyValue(Object forObject) {
                    return ((BalanceAdjustment) forObject).getClientProperties();
                }
            },

    };

    /**
     * Declared without a value and assigned in the static block, once ACCESSORS exists.
     */
    private final static long serialVersionUID;

    static {
        // This block runs after ACCESSORS is built; any earlier, Arrays.asList would receive a
        // null array and throw. Adding, renaming, retyping or moving an accessor changes the list
        // hash and therefore the serialVersionUID, so streams written under the other layout fail
        // to deserialize.
        TRUE.initConstantOp('1');
        serialVersionUID = SerialVersionHelper
                .getUID(BalanceAdjustmentQuery.class)
                ^ Arrays.asList(ACCESSORS).hashCode();
    }

    /**
     * I am the constructor.
     */
    public BalanceAdjustmentQuery() {
    }

    /**
     * @see com.sydatro.client.Query#newInstance()
     */
    protected Query newInstance() {
        // Returns a fresh BalanceAdjustmentQuery, the same type that getConstrainer and the static
        // field methods build.
        return new BalanceAdjustmentQuery();
    }

    /**
     * @see com.sydatro.client.Query#getMatchingClass()
     */
    public Class getMatchingClass() {
        // Names the BalanceAdjustment interface, not an implementation, as the type whose
        // instances the accessors read.
        return BalanceAdjustment.class;
    }

    /**
     * Constrain searches on field PK.
     */
    public static Query.FieldConstrainer PK() {
        // Each static field method builds its constrainer directly from a new query and the
        // accessor at a fixed index, using the same constrainer kind as that accessor's prototype.
        // For example, entryTime() uses ACCESSORS[11] with a ComparableFieldConstrainer.
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[0]);
    }

    /**
     * Constrain searches on field edges.
     */
    public static Query.ContainingFieldConstrainer edges() {
        // ContainingFieldConstrainer, as for every list-valued field here.
        return new Query.ContainingFieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[1]);
    }

    /**
     * Constrain searches on field hostNodes.
     */
    public static Query.ContainingFieldConstrainer hostNodes() {
        return new Query.ContainingFieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[2]);
    }

    /**
     * Constrain searches on field clientNodes.
     */
    public static Query.ContainingFieldConstrainer clientNodes() {
        return new Query.ContainingFieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[3]);
    }

    /**
     * Constrain searches on field adjustmentType.
     */
    public static Query.ComparableFieldConstrainer adjustmentType() {
        // ACCESSORS[4] yields the char adjustment type boxed as a Character, for example 'Q' for
        // ADJUSTMENT_TYPE_ACCEPTED_QUOTE.
        return new Query.ComparableFieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[4]);
    }

    /**
     * Constrain searches on field quote.
     */
    public static Query.FieldConstrainer quote() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[5]);
    }

    /**
     * Constrain searches on field aggregationInstruction.
     */
    public static Query.FieldConstrainer aggregationInstruction() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[6]);
    }

    /**
     * Constrain searches on field requesterAllocationInstruction.
     */
    public static Query.FieldConstrainer requesterAllocationInstruction() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[7]);
    }

    /**
     * Constrain searches on field responderAllocationInstruction.
     */
    public static Query.FieldConstrainer responderAllocationInstruction() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[8]);
    }

    /**
     * Constrain searches on field entryNode.
     */
    public static Query.FieldConstrainer entryNode() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[9]);
    }

    /**
     * Constrain searches on field entryUser.
     */
    public static Query.FieldConstrainer entryUser() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[10]);
    }

    /**
     * Constrain searches on field entryTime.
     */
    public static Query.ComparableFieldConstrainer entryTime() {
        return new Query.ComparableFieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[11]);
    }

    /**
     * Constrain searches on field tradeDay.
     */
    public static Query.ComparableFieldConstrainer tradeDay() {
        return new Query.ComparableFieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[12]);
    }

    /**
     * Constrain searches on field createdFlows.
     */
    public static Query.ContainingFieldConstrainer createdFlows() {
        // createdFlows and canceledFlows, at indexes 13 and 14, are FlowPKList fields and so take
        // a ContainingFieldConstrainer.
        return new Query.ContainingFieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[13]);
    }

    /**
     * Constrain searches on field canceledFlows.
     */
    public static Query.ContainingFieldConstrainer canceledFlows() {
        return new Query.ContainingFieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[14]);
    }

    /**
     * Constrain searches on field info.
     */
    public static Query.FieldConstrainer info() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[15]);
    }

    /**
     * Constrain searches on field superProperties.
     */
    public static Query.FieldConstrainer superProperties() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[16]);
    }

    /**
     * Constrain searches on field hostProperties.
     */
    public static Query.FieldConstrainer hostProperties() {
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[17]);
    }

    /**
     * Constrain searches on field clientProperties.
     */
    public static Query.FieldConstrainer clientProperties() {
        // Index 18 is the last entry in ACCESSORS; a new accessor would take index 19 and have no
        // static method until one is added like these.
        return new Query.FieldConstrainer(new BalanceAdjustmentQuery(), ACCESSORS[18]);
    }

}
