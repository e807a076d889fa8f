/*
 * Builds queries over Edge objects from thirteen field accessors, one per Edge property, held in
 * the ACCESSORS array. Each accessor reads its property off an Edge instance and can hand out a
 * constrainer bound to a fresh EdgeQuery; static methods such as hostNode() do the same for a
 * fixed array position. Accessors never travel in full: Java serialization swaps them for a Slot
 * holding their index, and the packer writes a version int plus a byte index. Both sides read them
 * back by indexing ACCESSORS, so each accessor's slot number must equal its array position.
 */
package com.tallero.edge;

import com.tallero.bal.BalancePKSet;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sublic.SublicensePK;
import com.sydatro.client.Query;
import com.sydatro.map.ImmutableHashMap;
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

public class EdgeQuery
    extends Query
{
    /**
     * Written ahead of every non-null packed accessor and checked on read; any other value makes
     * readPacked throw StreamCorruptedException.
     */
    static final int PACKED_FORM_VERSION = -713811587;

    // ----------------------------------------------------------------------
    //
    // Code to make an Accessor externalizable
    //
    // ----------------------------------------------------------------------

    static public class Slot
        implements WireCompatible, Externalizable
    {
        static final private long serialVersionUID
            = SerialVersionHelper.getUID(Slot.class);

        private int _slot;
        public Slot() { }
        public Slot(int slot) { _slot = slot; }
        /**
         * Turns the decoded index back into the shared accessor, so a deserialized Slot(2) becomes
         * ACCESSORS[2], the hostNode accessor; an index outside 0 to 12 throws
         * ArrayIndexOutOfBoundsException.
         */
        protected Object readResolve() { return ACCESSORS[_slot]; }
        public void readExternal(ObjectInput oi)
            throws ClassNotFoundException, IOException
        {
            // Uses the same packed unsigned encoding as writeExternal, so the two must stay
            // paired.
            _slot = IOUtil.readPackedUnsignedInt(oi);
        }
        public void writeExternal(ObjectOutput oo) throws IOException
        {
            IOUtil.writePackedUnsignedInt(oo, _slot);
        }
    }


    // ----------------------------------------------------------------------
    //
    // Construction of Query, assisted by abstract inner classes
    //
    // ----------------------------------------------------------------------

    protected Query newInstance()
    {
        // Returns a fresh, unconfigured EdgeQuery on each call.
        return new EdgeQuery();
    }

    public Class getMatchingClass()
    {
        // Queries built here match Edge instances; every accessor casts its argument to Edge.
        return com.tallero.edge.Edge.class;
    }
        
    /**
     * Common base for the thirteen anonymous accessors: it keeps the slot, property name, property
     * type and a constrainer prototype, and subclasses only supply getPropertyValue.
     */
    private static abstract
    class AbstractAccessor
        implements Query.Accessor, Serializable
    {
        private final int _slot;
        private final String _propertyName;
        private final Class _propertyType;
        private final Query.FieldConstrainer _constrainerPrototype;

        protected AbstractAccessor(int slot,
                                   String propertyName,
                                   Class propertyType,
                                   Query.FieldConstrainer
                                       constrainerPrototype)
        {
            _slot                 = slot;
            _propertyName         = propertyName;
            _propertyType         = propertyType;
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

        public Query.FieldConstrainer getConstrainer()
        {
            // Each call yields a new constrainer from the prototype, tied to a new EdgeQuery and
            // to this accessor.
            return _constrainerPrototype.newInstance(new EdgeQuery(), this);
        }

        public Object writeReplace()
        {
            // Serializes just the slot index, so the receiving side resolves to its own ACCESSORS
            // entry rather than a copy of this object.
            return new Slot(_slot);
        }

        public int hashCode()
        {
            // Multiplication binds before XOR, so for slot 0 the left side is "PK".hashCode() 2555
            // times 37, giving 94535, which is XORed with the hash of the type's class name; these
            // hashes feed the serialVersionUID below, so renaming a property or changing its type
            // changes that UID.
            return _propertyName.hashCode() * 37
                    ^ _propertyType.getName().hashCode();
        }

        /**
         * One shared packer for all accessors, returned by every getPacker call.
         */
        public static final P PACKER = new P();
        public Packer getPacker()
        {
            return PACKER;
        }
        public static class P
            extends com.sydatro.nio.AbstractPacker
        {
            public Object readPacked(PackedDataSource buf)
                throws IOException
            {
                int versionMarker = buf.readInt();
                // Checked before the version test, so the null marker never triggers
                // StreamCorruptedException.
                if (versionMarker == 713811586) {
                    // null marker
                    return null;
                }
                if (versionMarker != PACKED_FORM_VERSION) {
                    throw new java.io.StreamCorruptedException(
                        "expected version -713811587 got " + versionMarker);
                }
                // Read as a single byte to match writePacked; the value indexes ACCESSORS
                // directly.
                byte slot = buf.readByte();
                return ACCESSORS[slot];
            }
    
            public void writePacked(PackedDataSink buf, Object object)
                throws IOException
            {
                // A null accessor is written as the marker alone, with no slot byte, and
                // readPacked returns null on seeing it.
                if (object == null) {
                    buf.writeInt(713811586);   // null marker
                } else {
                    buf.writeInt(PACKED_FORM_VERSION);
                    // The cast keeps only the low eight bits, which holds every slot here since
                    // the highest is 12.
                    buf.writeByte((byte) ((AbstractAccessor) object)._slot);
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    //
    // Define the Accessors and the Constrainers for the Query Fields.
    //
    // ----------------------------------------------------------------------

    public static final Query.Accessor[] ACCESSORS =
        {
        new AbstractAccessor(0,"PK",EdgePK.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                // Slot 0 reads the Edge's key; an argument that is not an Edge makes the cast
                // throw ClassCastException.
                return ((Edge)instance).getPK();
            }
        },
        new AbstractAccessor(1,"sublicense",SublicensePK.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getSublicense();
            }
        },
        new AbstractAccessor(2,"hostNode",NodePK.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getHostNode();
            }
        },
        new AbstractAccessor(3,"clientNode",NodePK.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getClientNode();
            }
        },
        new AbstractAccessor(4,"suspended",boolean.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                // Boxes the primitive into the Boolean constants, since accessors return Object.
                return ((Edge)instance).isSuspended()
                           ? (Object)Boolean.TRUE
                           : (Object)Boolean.FALSE
                           ;
            }
        },
        new AbstractAccessor(5,"closed",boolean.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).isClosed()
                           ? (Object)Boolean.TRUE
                           : (Object)Boolean.FALSE
                           ;
            }
        },
        new AbstractAccessor(6,"homeCurrency",Currency.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getHomeCurrency();
            }
        },
        new AbstractAccessor(7,"hostCounterparty",CounterpartyPK.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getHostCounterparty();
            }
        },
        new AbstractAccessor(8,"clientCounterparty",CounterpartyPK.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getClientCounterparty();
            }
        },
        new AbstractAccessor(9,"balances",BalancePKSet.class,new Query.ContainingFieldConstrainer(null,null))
        {
            // Unlike most fields, balances and allowedViewingNodes use ContainingFieldConstrainer,
            // and the balances() and allowedViewingNodes() factories below match that.
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getBalances();
            }
        },
        new AbstractAccessor(10,"balanceByCurrency",ImmutableHashMap.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getBalanceByCurrency();
            }
        },
        new AbstractAccessor(11,"comment",String.class,new Query.FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getComment();
            }
        },
        new AbstractAccessor(12,"allowedViewingNodes",NodePKSet.class,new Query.ContainingFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object instance)
            {
                return ((Edge)instance).getAllowedViewingNodes();
            }
        },
        };

    // Depends on the accessor list, so it must follow ACCESSORS
    static final private long serialVersionUID
        = SerialVersionHelper.getUID(EdgeQuery.class)
            ^ (java.util.Arrays.asList(ACCESSORS).hashCode()
               ^ 0x6cfd91a0
              );

    /**
     * A shared query object; the static block below calls initConstantOp('1') on it once, when the
     * class loads.
     */
    public static final EdgeQuery TRUE = new EdgeQuery();

    static
    {
        TRUE.initConstantOp('1');
    }

    // ----------------------------------------------------------------------
    //
    // Static Methods used to generate the Constrainers for the Fields!
    //
    // ----------------------------------------------------------------------

    public static Query.FieldConstrainer PK() {
        // Each factory method pairs a fresh EdgeQuery with the accessor at a fixed position; the
        // index must match the property named, as PK uses ACCESSORS[0].
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[0]);
    }
    public static Query.FieldConstrainer sublicense() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[1]);
    }
    public static Query.FieldConstrainer hostNode() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[2]);
    }
    public static Query.FieldConstrainer clientNode() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[3]);
    }
    public static Query.FieldConstrainer suspended() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[4]);
    }
    public static Query.FieldConstrainer closed() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[5]);
    }
    public static Query.FieldConstrainer homeCurrency() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[6]);
    }
    public static Query.FieldConstrainer hostCounterparty() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[7]);
    }
    public static Query.FieldConstrainer clientCounterparty() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[8]);
    }
    /**
     * Returns a ContainingFieldConstrainer, matching the prototype kind given to slot 9.
     */
    public static Query.ContainingFieldConstrainer balances() {
        return new Query.ContainingFieldConstrainer(new EdgeQuery(), ACCESSORS[9]);
    }
    public static Query.FieldConstrainer balanceByCurrency() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[10]);
    }
    public static Query.FieldConstrainer comment() {
        return new Query.FieldConstrainer(new EdgeQuery(), ACCESSORS[11]);
    }
    public static Query.ContainingFieldConstrainer allowedViewingNodes() {
        // Same pattern for slot 12, the last entry in ACCESSORS.
        return new Query.ContainingFieldConstrainer(new EdgeQuery(), ACCESSORS[12]);
    }

}
