/*
 * Builds queries that match Deal objects one property at a time. ACCESSORS is a fixed table of 29
 * accessors; each reads one Deal getter and carries a prototype constrainer of the kind suited to
 * that property. The static methods at the end return a constrainer bound to a fresh DealQuery for
 * one table entry. Accessors cross the wire only as their table position: Java serialization swaps
 * each one for a Slot and resolves it back to the shared entry, while the packer writes a version
 * marker and then the position as a byte.
 */
package com.tallero.deal;

import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.order.OrderPK;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.room.RoomPK;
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

public class DealQuery
    extends Query
{
    /**
     * Written ahead of every packed accessor and checked on read, so changing it makes data packed
     * under the old value unreadable here.
     */
    static final int PACKED_FORM_VERSION = 364702487;
    
    /**
     * Static initializers run in textual order, so this instance exists before ACCESSORS is built;
     * the static block further down configures it after the table is in place.
     */
    public static final DealQuery TRUE = new DealQuery();

    /**
     * Gives the Query base class a fresh, unconstrained query of this same type.
     */
    protected Query newInstance()
    {
        return new DealQuery();
    }

    public Class getMatchingClass()
    {
        return Deal.class;
    }

    /**
     * Stands in for an accessor during Java serialization, so that only the slot index is written
     * and the shared accessor object is never copied.
     */
    public static class Slot
        implements WireCompatible,Externalizable
    {
        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

        private int _slot;

        /**
         * Externalizable needs a public no-argument constructor; readExternal fills in the slot
         * afterwards.
         */
        public Slot() {}

        public Slot(
            int slot)
        {
            _slot = slot;
        }

        /**
         * Swaps the decoded Slot for the shared ACCESSORS entry. Callers therefore get the same
         * accessor object they would get locally, and a slot outside 0 to 28 throws
         * ArrayIndexOutOfBoundsException.
         */
        protected Object readResolve()
        {
            return DealQuery.ACCESSORS[_slot];
        }

        public void readExternal(
            ObjectInput in)
        throws
            ClassNotFoundException,IOException
        {
            // Reads the index in the same packed unsigned form that writeExternal uses; the two
            // must stay symmetric.
            _slot = IOUtil.readPackedUnsignedInt(in);
        }

        public void writeExternal(
            ObjectOutput out)
        throws
            IOException
        {
            IOUtil.writePackedUnsignedInt(out,_slot);
        }
    }

    /**
     * Base for the anonymous accessors in ACCESSORS. The slot given to the constructor must equal
     * the entry's position in that array, because both Slot and the packer resolve an accessor by
     * indexing the array with it.
     */
    private abstract static class AbstractAccessor
        implements Accessor,
                   Serializable
    {
        protected AbstractAccessor(
            int slot,
            String propertyName,
            Class propertyType,
            FieldConstrainer constrainerPrototype)
        {
            _slot = slot;
            _propertyName = propertyName;
            _propertyType = propertyType;
            _constrainerPrototype = constrainerPrototype;
        }

        private final int _slot;
        private final String _propertyName;
        private final Class _propertyType;
        /**
         * Template only: the table's prototypes are built with null query and accessor, and
         * getConstrainer uses each one to make bound copies.
         */
        private final FieldConstrainer _constrainerPrototype;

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
            // Each call makes a new constrainer of the prototype's kind, tied to a new empty
            // DealQuery and to this accessor, so constrainers never share query state.
            return _constrainerPrototype.newInstance(new DealQuery(),this);
        }

        public Object writeReplace()
        {
            // The serialization hook replaces this accessor with a Slot that holds its index;
            // Slot.readResolve turns it back into the shared entry on the receiving side.
            return new Slot(_slot);
        }

        public int hashCode()
        {
            // Mixes the property name hash times 37 with the type name hash, so the value follows
            // name and type rather than object identity; the class's serialVersionUID is built
            // from these hashes.
            return (_propertyName.hashCode() * 37) ^ _propertyType.getName().hashCode();
        }

        public static final P PACKER = new P();

        public Packer getPacker()
        {
            return PACKER;
        }

        public static class P
        extends AbstractPacker
        {
            public Object readPacked(
                PackedDataSource in)
            throws
                IOException
            {
                // The leading int is either the null marker or the version; any other value is
                // treated as corrupt input.
                int version = in.readInt();
                
                if(version == -364702488)
                {
                    // The null marker written by writePacked for a null accessor comes back as
                    // null.
                    return null;
                }
                
                if(version == PACKED_FORM_VERSION)
                {
                    // The slot is read as a signed byte. Positions 0 to 28 round-trip exactly, but
                    // a negative or too-large byte makes the array lookup below throw.
                    byte slot = in.readByte();
                    
                    // Returns the shared table entry, so packed accessors keep their identity just
                    // as serialized ones do.
                    return ACCESSORS[slot];
                }
                else
                {
                    // An unexpected version, for example data packed with a different
                    // PACKED_FORM_VERSION, fails here before any slot byte is consumed.
                    throw new StreamCorruptedException(
                        "expected version " + PACKED_FORM_VERSION + " got " + version);
                }
            }
            
            public void writePacked(
                PackedDataSink out,
                Object value) 
            throws
                IOException
            {
                if(value == null)
                {
                    // Writes only the null marker with no slot byte, which matches the early
                    // return in readPacked.
                    out.writeInt(-364702488); 
                }
                else
                {
                    // The version goes first and the slot byte second, in the same order
                    // readPacked consumes them.
                    out.writeInt(PACKED_FORM_VERSION);
                    // The slot is narrowed to a byte, which holds while the table stays within a
                    // signed byte's positive range.
                    out.writeByte((byte) (((AbstractAccessor) value)._slot));
                }
            }
        }
    }

    /**
     * The table order is the wire format. Each entry's slot equals its index, and reordering or
     * inserting entries changes which property an already encoded slot resolves to.
     * ComparableFieldConstrainer prototypes sit on ordered values such as times, days, type and
     * mask. ContainingFieldConstrainer prototypes sit on the list properties, and FieldConstrainer
     * covers the rest.
     */
    public static final Accessor[] ACCESSORS =
    {
        new AbstractAccessor(0,"PK",DealPK.class,new FieldConstrainer(null,null))
        {
            // Each getPropertyValue casts its argument to Deal, so passing any other object throws
            // ClassCastException.
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getPK();
            }
        },

        new AbstractAccessor(1,"tradeTime",long.class,new ComparableFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                // The long getter result is autoboxed to Long here, although the property type is
                // registered as long.class; the same boxing applies to the char, boolean and int
                // entries.
                return ((Deal) object).getTradeTime();
            }
        },

        new AbstractAccessor(2,"tradeDay",Day.class,new ComparableFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getTradeDay();
            }
        },

        new AbstractAccessor(3,"spotDay",Day.class,new ComparableFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getSpotDay();
            }
        },

        new AbstractAccessor(4,"type",char.class,new ComparableFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                // A char is returned boxed as Character, which is Comparable and so fits the
                // ComparableFieldConstrainer prototype.
                return ((Deal) object).getType();
            }
        },

        new AbstractAccessor(5,"symbol",String.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getSymbol();
            }
        },

        new AbstractAccessor(6,"swapSpec",String.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getSwapSpec();
            }
        },

        new AbstractAccessor(7,"currencyPair",CurrencyPairPK.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getCurrencyPair();
            }
        },

        new AbstractAccessor(8,"currencyPairInverted",boolean.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                // The boolean is boxed to Boolean, and this entry uses a plain FieldConstrainer,
                // not a comparable one.
                return ((Deal) object).isCurrencyPairInverted();
            }
        },

        new AbstractAccessor(9,"room",RoomPK.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getRoom();
            }
        },

        new AbstractAccessor(10,"aggressorOrder",OrderPK.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getAggressorOrder();
            }
        },

        new AbstractAccessor(11,"aggressorNode",NodePK.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getAggressorNode();
            }
        },

        new AbstractAccessor(12,"encodedAggressorID",String.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getEncodedAggressorID();
            }
        },

        new AbstractAccessor(13,"aggressorAllocationInstruction",PostTradeInstructionPK.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getAggressorAllocationInstruction();
            }
        },

        new AbstractAccessor(14,"nonAggressorOrder",OrderPK.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getNonAggressorOrder();
            }
        },

        new AbstractAccessor(15,"nonAggressorNode",NodePK.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getNonAggressorNode();
            }
        },

        new AbstractAccessor(16,"encodedNonAggressorID",String.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getEncodedNonAggressorID();
            }
        },

        new AbstractAccessor(17,"nonAggressorAllocationInstruction",PostTradeInstructionPK.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getNonAggressorAllocationInstruction();
            }
        },

        new AbstractAccessor(18,"aggressorBuying",boolean.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).isAggressorBuying();
            }
        },

        new AbstractAccessor(19,"financials",ImmutableDealFinancialsList.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getFinancials();
            }
        },

        new AbstractAccessor(20,"fixData",String.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getFixData();
            }
        },

        new AbstractAccessor(21,"edges",EdgePKList.class,new ContainingFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                // The list value is returned whole; the ContainingFieldConstrainer prototype pairs
                // with list-typed properties such as this one.
                return ((Deal) object).getEdges();
            }
        },

        new AbstractAccessor(22,"hostNodes",NodePKList.class,new ContainingFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getHostNodes();
            }
        },

        new AbstractAccessor(23,"clientNodes",NodePKList.class,new ContainingFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getClientNodes();
            }
        },

        new AbstractAccessor(24,"clientNearerNonAggressorMask",int.class,new ComparableFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                // The int is boxed to Integer, and its prototype is comparable, unlike the other
                // int-like flags in this table.
                return ((Deal) object).getClientNearerNonAggressorMask();
            }
        },

        new AbstractAccessor(25,"flows",FlowPKList.class,new ContainingFieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getFlows();
            }
        },

        new AbstractAccessor(26,"superProperties",ImmutableProperties.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getSuperProperties();
            }
        },

        new AbstractAccessor(27,"nonAggressorProperties",ImmutableProperties.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getNonAggressorProperties();
            }
        },

        new AbstractAccessor(28,"aggressorProperties",ImmutableProperties.class,new FieldConstrainer(null,null))
        {
            public Object getPropertyValue(Object object)
            {
                return ((Deal) object).getAggressorProperties();
            }
        },
    };

    /**
     * Runs after ACCESSORS is built, so TRUE is configured only once the accessor table exists.
     */
    static
    {
        TRUE.initConstantOp('1');
    }

    /**
     * Built after ACCESSORS because it reads the array. Arrays.asList's hashCode folds each
     * accessor's name-and-type hash in order, so renaming, retyping or reordering a property
     * changes this UID and older serialized queries no longer match.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(DealQuery.class) ^ Arrays.asList(ACCESSORS).hashCode();


    // Field Constrainers.

    public static FieldConstrainer PK()
    {
        // Every factory below builds a new DealQuery and binds a constrainer to one fixed
        // ACCESSORS index. The constrainer class returned must match the kind of that entry's
        // prototype, so that these methods and getConstrainer agree.
        return new FieldConstrainer(new DealQuery(),ACCESSORS[0]);
    }

    public static ComparableFieldConstrainer tradeTime()
    {
        // Index 1 is tradeTime, a comparable long, so a ComparableFieldConstrainer is returned,
        // the same as the prototype stored in that entry.
        return new ComparableFieldConstrainer(new DealQuery(),ACCESSORS[1]);
    }

    public static ComparableFieldConstrainer tradeDay()
    {
        return new ComparableFieldConstrainer(new DealQuery(),ACCESSORS[2]);
    }

    public static ComparableFieldConstrainer spotDay()
    {
        return new ComparableFieldConstrainer(new DealQuery(),ACCESSORS[3]);
    }

    public static ComparableFieldConstrainer type()
    {
        return new ComparableFieldConstrainer(new DealQuery(),ACCESSORS[4]);
    }

    public static FieldConstrainer symbol()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[5]);
    }

    public static FieldConstrainer swapSpec()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[6]);
    }

    public static FieldConstrainer currencyPair()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[7]);
    }

    public static FieldConstrainer currencyPairInverted()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[8]);
    }

    public static FieldConstrainer room()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[9]);
    }

    public static FieldConstrainer aggressorOrder()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[10]);
    }

    public static FieldConstrainer aggressorNode()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[11]);
    }

    public static FieldConstrainer encodedAggressorID()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[12]);
    }

    public static FieldConstrainer aggressorAllocationInstruction()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[13]);
    }

    public static FieldConstrainer nonAggressorOrder()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[14]);
    }

    public static FieldConstrainer nonAggressorNode()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[15]);
    }

    public static FieldConstrainer encodedNonAggressorID()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[16]);
    }

    public static FieldConstrainer nonAggressorAllocationInstruction()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[17]);
    }

    public static FieldConstrainer aggressorBuying()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[18]);
    }

    public static FieldConstrainer financials()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[19]);
    }

    public static FieldConstrainer fixData()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[20]);
    }

    public static ContainingFieldConstrainer edges()
    {
        // Index 21 is edges, a list property, so a containing constrainer is returned; hostNodes,
        // clientNodes and flows follow the same pattern at 22, 23 and 25.
        return new ContainingFieldConstrainer(new DealQuery(),ACCESSORS[21]);
    }

    public static ContainingFieldConstrainer hostNodes()
    {
        return new ContainingFieldConstrainer(new DealQuery(),ACCESSORS[22]);
    }

    public static ContainingFieldConstrainer clientNodes()
    {
        return new ContainingFieldConstrainer(new DealQuery(),ACCESSORS[23]);
    }

    public static ComparableFieldConstrainer clientNearerNonAggressorMask()
    {
        // Index 24 is the int mask; it is the only comparable factory here outside the time, day
        // and type entries.
        return new ComparableFieldConstrainer(new DealQuery(),ACCESSORS[24]);
    }

    public static ContainingFieldConstrainer flows()
    {
        return new ContainingFieldConstrainer(new DealQuery(),ACCESSORS[25]);
    }

    public static FieldConstrainer superProperties()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[26]);
    }

    public static FieldConstrainer nonAggressorProperties()
    {
        return new FieldConstrainer(new DealQuery(),ACCESSORS[27]);
    }

    public static FieldConstrainer aggressorProperties()
    {
        // Index 28 is the last entry. A property added to ACCESSORS needs a matching factory here
        // that uses its new index.
        return new FieldConstrainer(new DealQuery(),ACCESSORS[28]);
    }
}
