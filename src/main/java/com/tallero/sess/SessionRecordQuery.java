/*
 * SessionRecordQuery builds predicates over SessionRecord objects from a fixed table of eighteen
 * accessors, one per record property. Each accessor reads its value from a record and carries a
 * prototype constrainer whose kind (plain, comparable or containing) sets which constraints the
 * property supports. The static property methods pair a fresh query with one of these accessors to
 * start a constraint. Accessors cross the wire only as their slot index, either through Java
 * serialization (writeReplace to Slot, then readResolve) or through the packer, so each accessor's
 * slot must equal its position in ACCESSORS. TRUE is created before ACCESSORS exists, and its
 * constant op is set only in the static block that follows the array.
 */
package com.tallero.sess;

import com.tallero.node.NodePK;
import com.tallero.order.OrderPKSet;
import com.tallero.quote.QuotePKSet;
import com.tallero.quotereq.QuoteRequestPKSet;
import com.tallero.room.RoomPKSet;
import com.tallero.user.UserPK;
import com.tallero.user.UserPermissions;
import com.sydatro.client.Query;
import com.sydatro.map.ImmutableLongTreeMap;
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

/** Describes a predicate which can be used for querying or matching {@link SessionRecord} objects. */
@SuppressWarnings({"unchecked", "unused"})
public
class SessionRecordQuery
    extends Query
{
    /** That instance of this class that always matches all objects. */
    public static final SessionRecordQuery TRUE = new SessionRecordQuery ();

    /** See {@link Query#newInstance}. */
    protected
    Query newInstance ()
    {
        // Returns a SessionRecordQuery rather than a plain Query, so instances made through this
        // hook keep this class's matching class and accessors.
        return new SessionRecordQuery ();
    }

    /** See {@link Query#getMatchingClass}. */
    public
    Class getMatchingClass ()
    {
        // Every accessor's getPropertyValue casts its argument to SessionRecord, so objects of any
        // other class would fail that cast.
        return SessionRecord.class;
    }

    /**
     * Serialized form of an accessor; resolves back to the static accessor object
     * (see {@link #ACCESSORS}).
     */
    public static
    class Slot
        implements WireCompatible,
                   Externalizable
    {
        /**
         * The UID comes from the helper rather than a literal, so writer and reader must compute
         * it the same way.
         */
        private static final long serialVersionUID = SerialVersionHelper.getUID (Slot.class);

        /**
         * Externalizable needs a public no-arg constructor; _slot stays 0 until readExternal fills
         * it.
         */
        public
        Slot ()
        {
        }


        /**
         * The slot is the index of the accessor in ACCESSORS, taken from
         * AbstractAccessor.writeReplace.
         */
        public
        Slot (int slot)
        {
            _slot = slot;
        }


        private
        int _slot;


        protected
        Object readResolve ()
        {
            // Swaps the deserialized Slot for the shared static accessor at that index, so decoded
            // queries point at the same accessor objects; an index outside 0..17 throws
            // ArrayIndexOutOfBoundsException.
            return ACCESSORS [_slot];
        }


        /** For {@link Externalizable}. */
        public
        void readExternal (ObjectInput input)
            throws ClassNotFoundException,
                   IOException
        {
            // Must mirror writeExternal, which writes the index in the same packed unsigned form.
            _slot = IOUtil.readPackedUnsignedInt (input);
        }


        /** For {@link Externalizable}. */
        public
        void writeExternal (ObjectOutput output)
            throws IOException
        {
            IOUtil.writePackedUnsignedInt (output, _slot);
        }
    }


    // Base of the anonymous accessors in ACCESSORS; it holds slot, name, type and constrainer
    // prototype, and each subclass adds only getPropertyValue.
    private
    static
    abstract
    class AbstractAccessor
        implements Accessor,
                   Serializable
    {
        protected
        AbstractAccessor (int slot,
                          String propertyName,
                          Class propertyType,
                          FieldConstrainer constrainerPrototype)
        {
            // The slot must match this accessor's position in ACCESSORS, because both writeReplace
            // and the packer send only the slot and readers look it up there.
            _slot = slot;
            _propertyName = propertyName;
            _propertyType = propertyType;
            _constrainerPrototype = constrainerPrototype;
        }


        private final
        int _slot;

        private final
        String _propertyName;

        private final
        Class _propertyType;

        /**
         * Built with a null query and accessor; it is only a template that getConstrainer copies,
         * never used directly.
         */
        private final
        FieldConstrainer _constrainerPrototype;


        /** See {@link Accessor#getPropertyName}. */
        public
        String getPropertyName ()
        {
            return _propertyName;
        }

        /** See {@link Accessor#getPropertyType}. */
        public
        Class getPropertyType ()
        {
            return _propertyType;
        }

        /** See {@link Accessor#getConstrainer}. */
        public
        FieldConstrainer getConstrainer ()
        {
            // Delegates to the prototype's newInstance with a new query and this accessor, so the
            // kind of constrainer returned follows the prototype chosen in ACCESSORS.
            return _constrainerPrototype.newInstance
                (
                    new SessionRecordQuery (),
                    this
                );
        }

        /** Replaces this accessor with its {@link Slot} for serialization. */
        public
        Object writeReplace ()
        {
            // Only the slot index goes into the stream; Slot.readResolve maps it back to the
            // static accessor on the reading side.
            return new Slot (_slot);
        }


        public
        int hashCode ()
        {
            // Multiplication binds tighter than XOR, so this is (name hash times 37) XOR the type
            // name's hash; the slot takes no part, and the serialVersionUID below depends on these
            // hashes.
            return _propertyName.hashCode () * 37 ^ _propertyType.getName ().hashCode ();
        }


        /**
         * One stateless packer shared by all accessors; getPacker returns it for each of them.
         */
        public static final P PACKER = new P ();
        public
        Packer getPacker ()
        {
            return PACKER;
        }

        /** Packs an accessor as its slot index in {@link #ACCESSORS}. */
        public static
        class P
            extends AbstractPacker
        {
            /**
             * Header markers: NULL_VERSION stands for a null accessor, VERSION for a present one;
             * VERSION has the same value as PACKED_FORM_VERSION.
             */
            private static final int NULL_VERSION = 260806170;
            private static final int VERSION = -260806171;


            public
            Object readPacked
                (PackedDataSource source)
                throws IOException
            {
                // The header is read first, exactly as writePacked writes it; any value other than
                // the two markers is treated as a corrupt stream.
                int version = source.readInt ();

                if (version == NULL_VERSION) {
                    return null;
                } else if (version != VERSION) {
                    throw new StreamCorruptedException (
                        "expected version "+VERSION+" got " + version);
                }

                // The slot is a signed byte, so indices must stay within 0..127 to round-trip; the
                // current eighteen slots, 0..17, fit.
                byte slot = source.readByte ();

                return ACCESSORS [slot];
            }


            public
            void writePacked
                (PackedDataSink sink,
                 Object o)
                throws IOException
            {
                // A null writes only the marker and no slot byte, matching readPacked, which
                // returns null without reading further.
                if (o == null) {
                    sink.writeInt (NULL_VERSION);
                    return;
                }
                sink.writeInt (VERSION);
                // The cast assumes every packed accessor is an AbstractAccessor; the int slot is
                // narrowed to a byte, so slots above 127 would not survive.
                sink.writeByte ((byte) ((AbstractAccessor) o)._slot);
            }
        }
    }

    /** Array of accessors for the properties of {@link SessionRecord}. */
    public static final Accessor[] ACCESSORS =
        {
            new AbstractAccessor (0, "PK", SessionRecordPK.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    // Returns the record's key as-is; the cast throws ClassCastException for
                    // anything that is not a SessionRecord.
                    return ((SessionRecord) pojo).getPK ();
                }
            },

            new AbstractAccessor (1, "loginName", String.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getLoginName ();
                }
            },

            new AbstractAccessor (2, "userAgent", String.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getUserAgent ();
                }
            },

            new AbstractAccessor (3, "inetAddress", String.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getInetAddress ();
                }
            },

            new AbstractAccessor (4, "user", UserPK.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getUser ();
                }
            },

            new AbstractAccessor (5, "node", NodePK.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getNode ();
                }
            },

            new AbstractAccessor (6, "permissions", UserPermissions.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getPermissions ();
                }
            },

            new AbstractAccessor (7, "connectTime", long.class, new ComparableFieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    // The primitive long is autoboxed to a Long, giving the comparable constrainer
                    // for this slot a Comparable value.
                    return ((SessionRecord) pojo).getConnectTime ();
                }
            },

            new AbstractAccessor (8, "disconnectTime", long.class, new ComparableFieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getDisconnectTime ();
                }
            },

            new AbstractAccessor (9, "lastActiveTime", long.class, new ComparableFieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getLastActiveTime ();
                }
            },

            new AbstractAccessor (10, "status", char.class, new ComparableFieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    // The char status is autoboxed to a Character so it can be compared like the
                    // time fields.
                    return ((SessionRecord) pojo).getStatus ();
                }
            },

            new AbstractAccessor (11, "activeSessionOrders", OrderPKSet.class, new ContainingFieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    // A set-valued property, so its prototype is a containing constrainer that
                    // tests membership in the returned set.
                    return ((SessionRecord) pojo).getActiveSessionOrders ();
                }
            },

            new AbstractAccessor (12, "activeSessionQuoteRequests", QuoteRequestPKSet.class, new ContainingFieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getActiveSessionQuoteRequests ();
                }
            },

            new AbstractAccessor (13, "activeSessionQuotes", QuotePKSet.class, new ContainingFieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getActiveSessionQuotes ();
                }
            },

            new AbstractAccessor (14, "recentDeals", ImmutableLongTreeMap.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    // The map-valued properties use a plain FieldConstrainer, not the containing
                    // kind used for the PK sets.
                    return ((SessionRecord) pojo).getRecentDeals ();
                }
            },

            new AbstractAccessor (15, "recentAcceptedQuotes", ImmutableLongTreeMap.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getRecentAcceptedQuotes ();
                }
            },

            new AbstractAccessor (16, "boundConnection", String.class, new FieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    return ((SessionRecord) pojo).getBoundConnection ();
                }
            },

            new AbstractAccessor (17, "subscribedRooms", RoomPKSet.class, new ContainingFieldConstrainer (null, null))
            {
                public
                Object getPropertyValue (Object pojo)
                {
                    // Slot 17 is the last one; adding a property means appending with the next
                    // slot and adding a matching static method.
                    return ((SessionRecord) pojo).getSubscribedRooms ();
                }
            },

        };
    static { TRUE.initConstantOp ('1'); }


    /** Returns a descriptor for the "PK" property. */
    public static
    FieldConstrainer PK ()
    {
        // Each call builds a new SessionRecordQuery, so two calls never return constrainers tied
        // to the same query object.
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [0]);
    }


    /** Returns a descriptor for the "loginName" property. */
    public static
    FieldConstrainer loginName ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [1]);
    }


    /** Returns a descriptor for the "userAgent" property. */
    public static
    FieldConstrainer userAgent ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [2]);
    }


    /** Returns a descriptor for the "inetAddress" property. */
    public static
    FieldConstrainer inetAddress ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [3]);
    }


    /** Returns a descriptor for the "user" property. */
    public static
    FieldConstrainer user ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [4]);
    }


    /** Returns a descriptor for the "node" property. */
    public static
    FieldConstrainer node ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [5]);
    }


    /** Returns a descriptor for the "permissions" property. */
    public static
    FieldConstrainer permissions ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [6]);
    }


    /** Returns a descriptor for the "connectTime" property. */
    public static
    ComparableFieldConstrainer connectTime ()
    {
        // The constrainer kind here must match the prototype at ACCESSORS[7]; both are comparable
        // so the time can be range-tested.
        return new ComparableFieldConstrainer (new SessionRecordQuery (), ACCESSORS [7]);
    }


    /** Returns a descriptor for the "disconnectTime" property. */
    public static
    ComparableFieldConstrainer disconnectTime ()
    {
        return new ComparableFieldConstrainer (new SessionRecordQuery (), ACCESSORS [8]);
    }


    /** Returns a descriptor for the "lastActiveTime" property. */
    public static
    ComparableFieldConstrainer lastActiveTime ()
    {
        return new ComparableFieldConstrainer (new SessionRecordQuery (), ACCESSORS [9]);
    }


    /** Returns a descriptor for the "status" property. */
    public static
    ComparableFieldConstrainer status ()
    {
        // Status uses the comparable kind, the same as the prototype at index 10.
        return new ComparableFieldConstrainer (new SessionRecordQuery (), ACCESSORS [10]);
    }


    /** Returns a descriptor for the "activeSessionOrders" property. */
    public static
    ContainingFieldConstrainer activeSessionOrders ()
    {
        // Index 11 pairs with OrderPKSet; the containing kind matches that slot's prototype.
        return new ContainingFieldConstrainer (new SessionRecordQuery (), ACCESSORS [11]);
    }


    /** Returns a descriptor for the "activeSessionQuoteRequests" property. */
    public static
    ContainingFieldConstrainer activeSessionQuoteRequests ()
    {
        return new ContainingFieldConstrainer (new SessionRecordQuery (), ACCESSORS [12]);
    }


    /** Returns a descriptor for the "activeSessionQuotes" property. */
    public static
    ContainingFieldConstrainer activeSessionQuotes ()
    {
        return new ContainingFieldConstrainer (new SessionRecordQuery (), ACCESSORS [13]);
    }


    /** Returns a descriptor for the "recentDeals" property. */
    public static
    FieldConstrainer recentDeals ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [14]);
    }


    /** Returns a descriptor for the "recentAcceptedQuotes" property. */
    public static
    FieldConstrainer recentAcceptedQuotes ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [15]);
    }


    /** Returns a descriptor for the "boundConnection" property. */
    public static
    FieldConstrainer boundConnection ()
    {
        return new FieldConstrainer (new SessionRecordQuery (), ACCESSORS [16]);
    }


    /** Returns a descriptor for the "subscribedRooms" property. */
    public static
    ContainingFieldConstrainer subscribedRooms ()
    {
        // Returns the containing kind for the room set, the same as the prototype at index 17.
        return new ContainingFieldConstrainer (new SessionRecordQuery (), ACCESSORS [17]);
    }


    // Same value as AbstractAccessor.P.VERSION; it is package-private, so only this package can
    // read it.
    static final int PACKED_FORM_VERSION = -260806171;

    // XORs the class UID with the hash of the accessor list and a constant; because each accessor
    // hashes its name and type, renaming a property or changing its type changes this UID, and
    // streams written earlier no longer deserialize. ACCESSORS is declared above, so it is already
    // filled when this runs.
    private static final long serialVersionUID =
        SerialVersionHelper.getUID (SessionRecordQuery.class)
        ^
        (
            Arrays.asList (ACCESSORS).hashCode ()
            ^
            0xfb8d7d21
        );
}
