/*
 * Builds typed query constraints over Feed objects and gives each Feed property a fixed slot
 * number that is used to serialize and pack references to it. ACCESSORS is the shared table: each
 * entry reads one property from a Feed and carries a constrainer prototype, and the static
 * constrainer methods pair a fresh FeedQuery with the entry at a fixed index. Accessors never
 * travel whole. Java serialization swaps each one for a Slot holding its index, and the packer
 * writes a version int plus a slot byte. Both read paths resolve back to the same ACCESSORS entry,
 * so slot numbers and array positions must stay in step.
 */
package com.tallero.feed;

import com.tallero.node.NodePK;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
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
 * A Query for objects of type {@link Feed}.
 *
 * @see Feed
 */
public class FeedQuery extends Query
{
    /**
     * Public no-argument constructor; newInstance, getConstrainer and every constrainer method
     * build their empty queries through it.
     */
    public FeedQuery() {
    }

    /** Version marker of the packed form of FeedQuery accessors. */
    static final int PACKED_FORM_VERSION = -1643711611;

    /** Fixed constant which returns all objects of its associated type. */
    public static final FeedQuery TRUE = new FeedQuery();

    static {
        // Runs once during class initialization, right after TRUE is built, so TRUE is already in
        // its constant form before other code can read it.
        TRUE.initConstantOp('1');
    }

    /** Implements <TT>{@link Query#newInstance}</TT>. */
    protected Query newInstance() {
        // Lets the Query base class create fresh instances of this exact subclass.
        return new FeedQuery();
    }


    /** Returns <TT>{@link Feed}.class</TT>. */
    public Class getMatchingClass() {
        return Feed.class;
    }


    /********************************************************************************
     * Per-field accessors.
     */

    public static class Slot implements WireCompatible, Externalizable {
        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);
        /**
         * Index into ACCESSORS, and the only state that crosses the stream.
         */
        private int _slot;
        /**
         * Externalizable needs this public no-argument constructor to build the object before it
         * calls readExternal.
         */
        public Slot() {
        }
        public Slot(int slot) {
            _slot = slot;
        }
        /**
         * Replaces the freshly read Slot with the shared accessor at that index, so deserialized
         * queries refer to the very same ACCESSORS entries.
         */
        protected Object readResolve() {
            return ACCESSORS[_slot];
        }
        public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
            _slot = IOUtil.readPackedUnsignedInt(in);
        }
        public void writeExternal(ObjectOutput out) throws IOException {
            IOUtil.writePackedUnsignedInt(out, _slot);
        }
    }

    /**
     * Base for the per-property accessors; it holds the slot index, the property name and type,
     * and a constrainer prototype of the same kind that the matching static method returns.
     */
    private static abstract class AbstractAccessor implements Accessor, Serializable
    {
        private final int _slot;
        private final String _propertyName;
        private final Class _propertyType;
        private final FieldConstrainer _constrainerPrototype;

        protected AbstractAccessor(int slot, String propertyName, Class propertyType, FieldConstrainer constrainer) {
            _slot = slot;
            _propertyName = propertyName;
            _propertyType = propertyType;
            _constrainerPrototype = constrainer;
        }
        public String getPropertyName() {
            return _propertyName;
        }
        public Class getPropertyType() {
            return _propertyType;
        }
        public FieldConstrainer getConstrainer() {
            // Builds a new constrainer from the prototype, tied to a fresh FeedQuery and this
            // accessor; the prototypes in ACCESSORS are made with a null query and accessor, so
            // here they only serve as templates.
            return _constrainerPrototype.newInstance(new FeedQuery(), this);
        }
        public Object writeReplace() {
            // Serialization writes only a Slot carrying this index, and Slot.readResolve maps it
            // back on the reading side.
            return new Slot(_slot);
        }
        public int hashCode() {
            // Multiplication binds tighter than XOR, so this is (name hash * 37) ^ type-name hash;
            // for slot 0, "PK".hashCode() is 2555, which gives 94535 on the left. These hashes
            // feed FeedQuery's serialVersionUID.
            return _propertyName.hashCode() * 0x25 ^ _propertyType.getName().hashCode();
        }
        public static final P PACKER = new P();
        public Packer getPacker() {
            return PACKER;
        }
        public static class P extends AbstractPacker {
            public Object readPacked(PackedDataSource in) throws IOException {
                // The leading int tells a packed null apart from a packed accessor.
                int version = in.readInt();
                if (version == 1643711610) {
                    return null;
                } else if (version != FeedQuery.PACKED_FORM_VERSION) {
                    throw new StreamCorruptedException("expected version "+FeedQuery.PACKED_FORM_VERSION+" got "+version);
                } else {
                    byte slot = in.readByte();
                    // The byte is used directly as the array index, so it must be one of the slots
                    // 0 through 12 that writePacked produces.
                    return ACCESSORS[slot];
                }
            }
            public void writePacked(PackedDataSink out, Object obj) throws IOException {
                if (obj == null) {
                    // Null is written as a lone marker int, with no slot byte after it.
                    out.writeInt(1643711610);
                } else {
                    out.writeInt(FeedQuery.PACKED_FORM_VERSION);
                    // The slot is narrowed to a byte; the current 13 slots, 0 through 12, all fit.
                    out.writeByte((byte) ((AbstractAccessor) obj)._slot);
                }
            }
        }
    }

    /**
     * Each entry's slot argument must equal its array position, because readResolve, the packer
     * and the constrainer methods all index this array by slot. Primitive properties are boxed on
     * read, and the char and int ones get ComparableFieldConstrainer prototypes.
     */
    public static final Accessor[] ACCESSORS = {
        /*slot0*/ new AbstractAccessor(0, "PK", FeedPK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getPK();
            }
        },
        /*slot1*/ new AbstractAccessor(1, "feedType", char.class, new ComparableFieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return Character.valueOf(((Feed) obj).getFeedType());
            }
        },
        /*slot2*/ new AbstractAccessor(2, "symbol", String.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getSymbol();
            }
        },
        /*slot3*/ new AbstractAccessor(3, "node", NodePK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getNode();
            }
        },
        /*slot4*/ new AbstractAccessor(4, "streamKey", int.class, new ComparableFieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return Integer.valueOf(((Feed) obj).getStreamKey());
            }
        },
        /*slot5*/ new AbstractAccessor(5, "streamPriority", int.class, new ComparableFieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return Integer.valueOf(((Feed) obj).getStreamPriority());
            }
        },
        /*slot6*/ new AbstractAccessor(6, "highestPriority", boolean.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return Boolean.valueOf(((Feed) obj).isHighestPriority());
            }
        },
        /*slot7*/ new AbstractAccessor(7, "session", SessionRecordPK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getSession();
            }
        },
        /*slot8*/ new AbstractAccessor(8, "user", UserPK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getUser();
            }
        },
        /*slot9*/ new AbstractAccessor(9, "room", RoomPK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getRoom();
            }
        },
        /*slot10*/ new AbstractAccessor(10, "lastItemUploaded", Object.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getLastItemUploaded();
            }
        },
        /*slot11*/ new AbstractAccessor(11, "stateObject", Object.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getStateObject();
            }
        },
        /*slot12*/ new AbstractAccessor(12, "handshakeData", Object.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object obj) {
                return ((Feed) obj).getHandshakeData();
            }
        },
    };


    /********************************************************************************
     * Constrainer methods.
     */

    /**
     * Adds a constraint on the <TT>{@link Feed#PK}</TT> property.
     */
    public static FieldConstrainer PK() {
        // Each call returns a new constrainer on its own new FeedQuery, and the index must match
        // the slot of the accessor it names.
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[0]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#feedType}</TT> property.
     */
    public static ComparableFieldConstrainer feedType() {
        // Returns the comparable kind because feedType is a char, which matches the prototype in
        // slot 1.
        return new ComparableFieldConstrainer(new FeedQuery(), ACCESSORS[1]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#symbol}</TT> property.
     */
    public static FieldConstrainer symbol() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[2]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#node}</TT> property.
     */
    public static FieldConstrainer node() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[3]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#streamKey}</TT> property.
     */
    public static ComparableFieldConstrainer streamKey() {
        return new ComparableFieldConstrainer(new FeedQuery(), ACCESSORS[4]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#streamPriority}</TT> property.
     */
    public static ComparableFieldConstrainer streamPriority() {
        return new ComparableFieldConstrainer(new FeedQuery(), ACCESSORS[5]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#highestPriority}</TT> property.
     */
    public static FieldConstrainer highestPriority() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[6]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#session}</TT> property.
     */
    public static FieldConstrainer session() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[7]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#user}</TT> property.
     */
    public static FieldConstrainer user() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[8]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#room}</TT> property.
     */
    public static FieldConstrainer room() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[9]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#lastItemUploaded}</TT> property.
     */
    public static FieldConstrainer lastItemUploaded() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[10]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#stateObject}</TT> property.
     */
    public static FieldConstrainer stateObject() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[11]);
    }
    /**
     * Adds a constraint on the <TT>{@link Feed#handshakeData}</TT> property.
     */
    public static FieldConstrainer handshakeData() {
        return new FieldConstrainer(new FeedQuery(), ACCESSORS[12]);
    }

    /**
     * Mixes the class UID with the order-sensitive hash of the accessor list, so renaming,
     * retyping, adding or reordering properties alters the input to the UID. It depends on
     * ACCESSORS being initialized first, which its earlier position in the class guarantees.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(FeedQuery.class) ^
        Arrays.asList(ACCESSORS).hashCode();

}
