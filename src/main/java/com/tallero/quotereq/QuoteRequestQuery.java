/*
 * Describes how queries reach into QuoteRequest objects. ACCESSORS holds 21 accessors, one per
 * property. Each accessor reads its property from a QuoteRequest and carries a prototype that sets
 * which constrainer kind the property gets: plain, comparable or containing. The static methods at
 * the bottom start a constraint on one property by pairing a new QuoteRequestQuery with the
 * accessor at a fixed index. An accessor travels by slot number only: as a Slot under Java
 * serialization, or as a marker int plus one byte under the packed format of P. Both readers map
 * the number back through ACCESSORS, so the array order is part of the wire format.
 */
package com.tallero.quotereq;

import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.client.Query;
import com.sydatro.map.ImmutableHashMap;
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

// queryTarget is com.tallero.quotereq.QuoteRequest
public class QuoteRequestQuery extends Query {

    // packed form version marker; its bitwise complement marks a null value
    static final int PACKED_FORM_VERSION = -133838848;

    /**
     * Shared constant query. It is created before ACCESSORS exists and is set up only by the
     * static block further down, which runs after the array is filled because static initializers
     * run in textual order.
     */
    public static final QuoteRequestQuery TRUE = new QuoteRequestQuery();

    public static class Slot implements WireCompatible, Externalizable {

        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

        /**
         * Externalizable needs a public no-argument constructor to create the object before it
         * calls readExternal.
         */
        public Slot() {}

        public Slot(int n) {
            _slot = n;
        }

        /**
         * Return the shared accessor instance, rather than `this`
         */
        protected Object readResolve() {
            // Deserialized accessors are therefore identical (==) to the entries of ACCESSORS; a
            // slot outside 0 to 20 throws ArrayIndexOutOfBoundsException here.
            return ACCESSORS[_slot];
        }

        public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
            // Reads with the same packed unsigned encoding that writeExternal uses, so the two
            // must change together.
            _slot = IOUtil.readPackedUnsignedInt(in);
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            IOUtil.writePackedUnsignedInt(out, _slot);
        }

        /**
         * Index into ACCESSORS; it stays zero until the int constructor or readExternal sets it.
         */
        private int _slot;
    }

    /**
     * Common base for the 21 anonymous accessors in ACCESSORS. Subclasses supply only
     * getPropertyValue; everything else comes from the constructor arguments.
     */
    private abstract static class AbstractAccessor implements Query.Accessor, Serializable {

        protected AbstractAccessor(
                int slot,
                String propertyName,
                Class propertyType,
                Query.FieldConstrainer constrainerPrototype) {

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
            // Hands a fresh QuoteRequestQuery and this accessor to the stored prototype's
            // newInstance. The prototypes in ACCESSORS are built with a null query and accessor,
            // and this is the only place the prototype is used.
            return _constrainerPrototype.newInstance(new QuoteRequestQuery(), this);
        }

        /**
         * Serialize as a Slot, which resolves back to the shared accessor instance
         */
        public Object writeReplace() {
            // Replacing the accessor with a Slot keeps the anonymous subclass and its constrainer
            // prototype out of the stream; Slot.readResolve then restores the shared instance.
            return new Slot(_slot);
        }

        public int hashCode() {
            // Built from the property name and the type's name rather than identity hashes, so the
            // value is the same in every JVM. The list hash that feeds serialVersionUID depends on
            // this.
            return (_propertyName.hashCode() * 37) ^ _propertyType.getName().hashCode();
        }

        public static final P PACKER = new P();

        public Packer getPacker() {
            return PACKER;
        }

        /**
         * Packed-format codec for accessors. It writes an int marker, PACKED_FORM_VERSION or its
         * complement for null, and when the value is not null it follows the marker with the slot
         * as one byte.
         */
        public static class P extends AbstractPacker {

            public Object readPacked(PackedDataSource in) throws IOException {
                int packedFormVersion = in.readInt();
                // Null marker: ~(-133838848) is 133838847, the same bitwise complement that
                // writePacked emits for null.
                if (packedFormVersion == 133838847)
                    return null;
                // Any other leading int means the stream is out of step or in another format; the
                // StreamCorruptedException reports both values.
                if (packedFormVersion != PACKED_FORM_VERSION)
                    throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + packedFormVersion);
                byte slot = in.readByte();
                // The byte is used directly as an array index, so it must be a slot from 0 to 20.
                return ACCESSORS[slot];
            }

            public void writePacked(PackedDataSink out, Object value) throws IOException {
                if (value == null) {
                    out.writeInt(133838847);
                }
                else {
                    out.writeInt(PACKED_FORM_VERSION);
                    // The byte cast keeps the slot intact because every slot in ACCESSORS is
                    // between 0 and 20; a value that is not an AbstractAccessor throws
                    // ClassCastException.
                    out.writeByte((byte) ((AbstractAccessor) value)._slot);
                }
            }
        }

        /**
         * Must equal this accessor's position in ACCESSORS, since Slot.readResolve and
         * P.readPacked look accessors up by it.
         */
        private final int _slot;
        private final String _propertyName;
        private final Class _propertyType;
        private final Query.FieldConstrainer _constrainerPrototype;
    }

    /**
     * Order is fixed. Each entry's slot argument equals its array position (0 to 20), and the
     * static factories below address entries by the same index. The list hash is also mixed into
     * serialVersionUID.
     */
    public static final Query.Accessor[] ACCESSORS = {
        // 0
        new AbstractAccessor(
            0,
            "PK",
            QuoteRequestPK.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            // Each accessor casts its target to QuoteRequest, so any other object throws
            // ClassCastException.
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getPK();
            }
        },
        // 1
        new AbstractAccessor(
            1,
            "amountCurrency",
            Currency.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getAmountCurrency();
            }
        },
        // 2
        new AbstractAccessor(
            2,
            "counterCurrency",
            Currency.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getCounterCurrency();
            }
        },
        // 3
        new AbstractAccessor(
            3,
            "amount",
            DecimalValue.class,
            new Query.ComparableFieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getAmount();
            }
        },
        // 4
        new AbstractAccessor(
            4,
            "settlementTime",
            long.class,
            new Query.ComparableFieldConstrainer(null,null)
        )
        {
            // Declared with a primitive type, but getPropertyValue returns Object, so the value
            // comes back boxed; the same holds for the boolean, int and char properties.
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getSettlementTime();
            }
        },
        // 5
        new AbstractAccessor(
            5,
            "requestSellQuote",
            boolean.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).isRequestSellQuote();
            }
        },
        // 6
        new AbstractAccessor(
            6,
            "requestBuyQuote",
            boolean.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).isRequestBuyQuote();
            }
        },
        // 7
        new AbstractAccessor(
            7,
            "requestedDuration",
            int.class,
            new Query.ComparableFieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getRequestedDuration();
            }
        },
        // 8
        new AbstractAccessor(
            8,
            "targetNodes",
            NodePKSet.class,
            new Query.ContainingFieldConstrainer(null,null)
        )
        {
            // The two NodePKSet properties are the only ones given a ContainingFieldConstrainer.
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getTargetNodes();
            }
        },
        // 9
        new AbstractAccessor(
            9,
            "receivingNodes",
            NodePKSet.class,
            new Query.ContainingFieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getReceivingNodes();
            }
        },
        // 10
        new AbstractAccessor(
            10,
            "connectivityStr",
            String.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getConnectivityStr();
            }
        },
        // 11
        new AbstractAccessor(
            11,
            "routeStr",
            String.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getRouteStr();
            }
        },
        // 12
        new AbstractAccessor(
            12,
            "session",
            SessionRecordPK.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getSession();
            }
        },
        // 13
        new AbstractAccessor(
            13,
            "user",
            UserPK.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getUser();
            }
        },
        // 14
        new AbstractAccessor(
            14,
            "node",
            NodePK.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getNode();
            }
        },
        // 15
        new AbstractAccessor(
            15,
            "sourceType",
            char.class,
            new Query.ComparableFieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getSourceType();
            }
        },
        // 16
        new AbstractAccessor(
            16,
            "createdTime",
            long.class,
            new Query.ComparableFieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getCreatedTime();
            }
        },
        // 17
        new AbstractAccessor(
            17,
            "clientQuoteRequestInfo",
            String.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getClientQuoteRequestInfo();
            }
        },
        // 18
        new AbstractAccessor(
            18,
            "quoteResponseByNode",
            ImmutableHashMap.class,
            new Query.FieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getQuoteResponseByNode();
            }
        },
        // 19
        new AbstractAccessor(
            19,
            "freezeReason",
            char.class,
            new Query.ComparableFieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getFreezeReason();
            }
        },
        // 20
        new AbstractAccessor(
            20,
            "frozenTime",
            long.class,
            new Query.ComparableFieldConstrainer(null,null)
        )
        {
            public Object getPropertyValue(Object onTarget) {
                return ((QuoteRequest) onTarget).getFrozenTime();
            }
        },
    };

    static {
        // Completes TRUE through the base class; this is the only place TRUE is configured.
        TRUE.initConstantOp('1');
    }

    /**
     * List.hashCode depends on element order and on each accessor's name-and-type hash. Renaming,
     * retyping, adding, removing or reordering a property therefore changes the UID, and older
     * serialized queries no longer match.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteRequestQuery.class)
                                               ^ (Arrays.asList(ACCESSORS).hashCode() ^ 0x309aa4ab);

    /**
     * Returns a new instance of this concrete type for the Query base class.
     */
    protected Query newInstance() {
        return new QuoteRequestQuery();
    }

    /**
     * Return the class which matches this.
     */
    public Class getMatchingClass() {
        // QuoteRequest is the type that every accessor casts its target to.
        return QuoteRequest.class;
    }

    /**
     * Each factory builds the same constrainer class as the prototype stored at its index in
     * ACCESSORS, bound to a new QuoteRequestQuery and that accessor.
     */
    public static Query.FieldConstrainer PK() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[0]);
    }

    public static Query.FieldConstrainer amountCurrency() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[1]);
    }

    public static Query.FieldConstrainer counterCurrency() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[2]);
    }

    public static Query.ComparableFieldConstrainer amount() {
        return new Query.ComparableFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[3]);
    }

    public static Query.ComparableFieldConstrainer settlementTime() {
        return new Query.ComparableFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[4]);
    }

    public static Query.FieldConstrainer requestSellQuote() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[5]);
    }

    public static Query.FieldConstrainer requestBuyQuote() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[6]);
    }

    public static Query.ComparableFieldConstrainer requestedDuration() {
        return new Query.ComparableFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[7]);
    }

    /**
     * Set-valued properties get a ContainingFieldConstrainer, matching the prototypes at slots 8
     * and 9.
     */
    public static Query.ContainingFieldConstrainer targetNodes() {
        return new Query.ContainingFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[8]);
    }

    public static Query.ContainingFieldConstrainer receivingNodes() {
        return new Query.ContainingFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[9]);
    }

    public static Query.FieldConstrainer connectivityStr() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[10]);
    }

    public static Query.FieldConstrainer routeStr() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[11]);
    }

    public static Query.FieldConstrainer session() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[12]);
    }

    public static Query.FieldConstrainer user() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[13]);
    }

    public static Query.FieldConstrainer node() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[14]);
    }

    public static Query.ComparableFieldConstrainer sourceType() {
        return new Query.ComparableFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[15]);
    }

    public static Query.ComparableFieldConstrainer createdTime() {
        return new Query.ComparableFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[16]);
    }

    public static Query.FieldConstrainer clientQuoteRequestInfo() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[17]);
    }

    public static Query.FieldConstrainer quoteResponseByNode() {
        return new Query.FieldConstrainer(new QuoteRequestQuery(), ACCESSORS[18]);
    }

    /**
     * freezeReason is a char property yet uses a ComparableFieldConstrainer, like sourceType at
     * slot 15.
     */
    public static Query.ComparableFieldConstrainer freezeReason() {
        return new Query.ComparableFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[19]);
    }

    public static Query.ComparableFieldConstrainer frozenTime() {
        return new Query.ComparableFieldConstrainer(new QuoteRequestQuery(), ACCESSORS[20]);
    }
}
