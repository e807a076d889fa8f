/*
 * Describes the queryable properties of User objects and offers a static entry point for each one.
 * ACCESSORS holds one accessor per property; each reads its value from a User and carries a
 * prototype constrainer of the kind that suits the value. Static methods such as loginName() pair
 * a fresh UserQuery with the accessor at a fixed index. Accessors travel only as their index: Java
 * serialization goes through Slot, the packed form goes through AbstractAccessor.P, and both map
 * the index back to the shared ACCESSORS entry. The serial version UID mixes in a hash of the
 * accessor list.
 */
package com.tallero.user;

import com.tallero.house.HousePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sess.SessionRecordPK;
import com.tallero.sess.SessionRecordPKSet;
import com.tallero.userauth.UserAuthorizationPKSet;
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

public class UserQuery extends Query {


    /**
     * Shared instance whose constant operation is set by the static block right after it is built.
     * Static initializers run in textual order, so this object exists before ACCESSORS is filled
     * in.
     */
    public static final UserQuery TRUE = new UserQuery();

    static {
        TRUE.initConstantOp('1');
    }

    /**
     * Factory hook for the Query base class; whatever it creates is a UserQuery and so matches
     * User.
     */
    protected Query newInstance() {
        return new UserQuery();
    }


    /**
     * Serialization proxy for an accessor. AbstractAccessor.writeReplace writes a Slot that holds
     * only the index, and on reading readResolve swaps it for ACCESSORS[_slot], so a deserialized
     * accessor is the very object in the local array. An index outside the array fails with
     * ArrayIndexOutOfBoundsException in readResolve.
     */
    public static class Slot implements WireCompatible, Externalizable {

        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

        private int _slot;

        /**
         * Externalizable needs a public no-arg constructor; it builds the object and then
         * readExternal fills in _slot.
         */
        public Slot() {}

        public Slot(int slot) {
            _slot = slot;
        }

        protected Object readResolve() {
            return ACCESSORS[_slot];
        }

        public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
            // Reads the index as a packed unsigned int, in the same encoding writeExternal uses,
            // so any non-negative slot round-trips.
            _slot = IOUtil.readPackedUnsignedInt(in);
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            IOUtil.writePackedUnsignedInt(out, _slot);
        }
    }

    /**
     * Base for every entry in ACCESSORS; each subclass supplies only getPropertyValue. _slot must
     * equal the entry's position in ACCESSORS, because Slot.readResolve and P.readPacked both look
     * the accessor up by that number.
     */
    private static abstract class AbstractAccessor implements Accessor, Serializable {

        private final int _slot;
        private final String _propertyName;
        private final Class _propertyType;
        /**
         * Built with a null query and a null accessor, and used only as a template by
         * getConstrainer.
         */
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

        /**
         * Asks the prototype for a new constrainer bound to a fresh UserQuery and to this
         * accessor. The prototype itself stays unbound.
         */
        public FieldConstrainer getConstrainer() {
            return _constrainerPrototype.newInstance(new UserQuery(), this);
        }

        public Object writeReplace() {
            return new Slot(_slot);
        }

        /**
         * The multiplication binds before the XOR, so this is (name hash × 37) XOR the hash of the
         * type's name. It rests on strings, not on object identity, so the list hash used for
         * serialVersionUID comes out the same in every JVM.
         */
        public int hashCode() {
            return _propertyName.hashCode() * 37 ^ _propertyType.getName().hashCode();
        }

        public static final P PACKER = new P();
        public Packer getPacker() {
            return PACKER;
        }

        public static class P extends AbstractPacker {

            /**
             * Reads an int marker first. ~PACKED_FORM_VERSION (−1043962262) means a null accessor;
             * the exact version means a slot byte follows; any other value throws
             * StreamCorruptedException. Example: 1043962261 followed by byte 5 decodes to
             * ACCESSORS[5], the userAuthorizations accessor.
             */
            public Object readPacked(PackedDataSource is) throws IOException {
                int version = is.readInt();
                if (version == ~PACKED_FORM_VERSION) {
                    return null;
                } else if (version != PACKED_FORM_VERSION) {
                    throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
                } else {
                    // The byte is signed, so slots must stay within 0..127 to read back as the
                    // same index; the current 18 entries fit.
                    byte slot = is.readByte();
                    return ACCESSORS[slot];
                }
            }

            /**
             * Mirror of readPacked: null writes only the complemented version, and any other value
             * writes the version and then its slot narrowed to one byte. A value that is not an
             * AbstractAccessor throws ClassCastException.
             */
            public void writePacked(PackedDataSink os, Object value) throws IOException {
                if (value == null) {
                    os.writeInt(~PACKED_FORM_VERSION);
                } else {
                    os.writeInt(PACKED_FORM_VERSION);
                    os.writeByte((byte) ((AbstractAccessor) value)._slot);
                }
            }
        }

    }

    /**
     * Marker written ahead of every packed accessor; its bitwise complement marks null.
     */
    static final int PACKED_FORM_VERSION = 1043962261;

    /**
     * Every accessor casts its bean to User, so a bean of another class fails with
     * ClassCastException in getPropertyValue.
     */
    public Class getMatchingClass() {
        return User.class;
    }

    /**
     * Each static method pairs a fresh UserQuery with one accessor by a fixed index, here 0 for
     * PK. That index must match the slot given in ACCESSORS below, or the method constrains a
     * different property.
     */
    public static FieldConstrainer PK() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[0]);
    }

    public static FieldConstrainer loginName() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[1]);
    }

    public static FieldConstrainer customData() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[2]);
    }

    public static FieldConstrainer userAuthenticationInfo() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[3]);
    }

    public static FieldConstrainer superAuthenticationInfo() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[4]);
    }

    /**
     * The set-valued properties, at indexes 5, 10 and 13, use ContainingFieldConstrainer, the same
     * kind as their accessors' prototypes.
     */
    public static ContainingFieldConstrainer userAuthorizations() {
        return new ContainingFieldConstrainer(new UserQuery(), ACCESSORS[5]);
    }

    public static FieldConstrainer active() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[6]);
    }

    public static FieldConstrainer node() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[7]);
    }

    public static FieldConstrainer house() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[8]);
    }

    public static FieldConstrainer permissions() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[9]);
    }

    public static ContainingFieldConstrainer connectedSessionRecords() {
        return new ContainingFieldConstrainer(new UserQuery(), ACCESSORS[10]);
    }

    public static FieldConstrainer lastConnectedSessionRecord() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[11]);
    }

    public static FieldConstrainer quotaXML() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[12]);
    }

    public static ContainingFieldConstrainer allowedViewingNodes() {
        return new ContainingFieldConstrainer(new UserQuery(), ACCESSORS[13]);
    }

    /**
     * The two Day properties, at indexes 14 and 15, use ComparableFieldConstrainer, the same kind
     * as their accessor prototypes.
     */
    public static ComparableFieldConstrainer firstReportableDay() {
        return new ComparableFieldConstrainer(new UserQuery(), ACCESSORS[14]);
    }

    public static ComparableFieldConstrainer lastReportableDay() {
        return new ComparableFieldConstrainer(new UserQuery(), ACCESSORS[15]);
    }

    public static FieldConstrainer superProperties() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[16]);
    }

    public static FieldConstrainer businessProperties() {
        return new FieldConstrainer(new UserQuery(), ACCESSORS[17]);
    }


    /**
     * Order is fixed: an entry's array position equals its slot and the index the static methods
     * use, and the list's hash feeds serialVersionUID. The trailing comma after the last entry is
     * allowed in Java array initializers and adds no element.
     */
    public static final Accessor[] ACCESSORS = {

        new AbstractAccessor(0, "PK", UserPK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getPK();
            }
        }

        ,

        new AbstractAccessor(1, "loginName", String.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getLoginName();
            }
        }

        ,

        new AbstractAccessor(2, "customData", String.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getCustomData();
            }
        }

        ,

        new AbstractAccessor(3, "userAuthenticationInfo", String.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getUserAuthenticationInfo();
            }
        }

        ,

        new AbstractAccessor(4, "superAuthenticationInfo", String.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getSuperAuthenticationInfo();
            }
        }

        ,

        new AbstractAccessor(5, "userAuthorizations", UserAuthorizationPKSet.class, new ContainingFieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getUserAuthorizations();
            }
        }

        ,

        new AbstractAccessor(6, "active", boolean.class, new FieldConstrainer(null, null)) {
            // isActive returns a primitive, boxed here because getPropertyValue returns Object;
            // the declared property type stays boolean.class.
            public Object getPropertyValue(Object bean) {
                return Boolean.valueOf(((User) bean).isActive());
            }
        }

        ,

        new AbstractAccessor(7, "node", NodePK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getNode();
            }
        }

        ,

        new AbstractAccessor(8, "house", HousePK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getHouse();
            }
        }

        ,

        new AbstractAccessor(9, "permissions", UserPermissions.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getPermissions();
            }
        }

        ,

        new AbstractAccessor(10, "connectedSessionRecords", SessionRecordPKSet.class, new ContainingFieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getConnectedSessionRecords();
            }
        }

        ,

        new AbstractAccessor(11, "lastConnectedSessionRecord", SessionRecordPK.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getLastConnectedSessionRecord();
            }
        }

        ,

        new AbstractAccessor(12, "quotaXML", String.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getQuotaXML();
            }
        }

        ,

        new AbstractAccessor(13, "allowedViewingNodes", NodePKSet.class, new ContainingFieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getAllowedViewingNodes();
            }
        }

        ,

        new AbstractAccessor(14, "firstReportableDay", Day.class, new ComparableFieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getFirstReportableDay();
            }
        }

        ,

        new AbstractAccessor(15, "lastReportableDay", Day.class, new ComparableFieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getLastReportableDay();
            }
        }

        ,

        new AbstractAccessor(16, "superProperties", ImmutableProperties.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getSuperProperties();
            }
        }

        ,

        new AbstractAccessor(17, "businessProperties", ImmutableProperties.class, new FieldConstrainer(null, null)) {
            public Object getPropertyValue(Object bean) {
                return ((User) bean).getBusinessProperties();
            }
        }

        ,

    };

    /**
     * Assigned in the static block below. That block must stay after ACCESSORS, because static
     * initializers run in textual order and an earlier run would find ACCESSORS still null.
     */
    private static final long serialVersionUID;

    // The serial version also depends on the accessor list.
    static {
        // List.hashCode folds the element hashes in order, so renaming a property, changing its
        // type, or reordering, adding or removing entries all change this UID.
        serialVersionUID = SerialVersionHelper.getUID(UserQuery.class)
                ^ (Arrays.asList(ACCESSORS).hashCode() ^ 0xbb799f8c);
    }
}
