/*
 * Builds typesafe queries over PostTradeInstruction objects by pairing each of its twenty
 * properties with an accessor in the ACCESSORS table. Each static method named after a property,
 * such as user or deals, returns a constrainer bound to a new empty query and to that property's
 * accessor. The constrainer kind decides which tests apply: plain for single keys, the allocation
 * and the applied flag, comparable for chars, times and decimal amounts, and containing for the
 * key sets. Accessors are not serialized whole. Java serialization swaps each one for a Slot
 * holding its index, and the packer writes a version word plus that index, so both paths resolve
 * back to the shared instance in ACCESSORS.
 */
package com.tallero.pti;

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

/**
 * PostTradeInstructionQuery implements a typesafe query for PostTradeInstruction.
 */
public class PostTradeInstructionQuery
    extends Query
{
    /**
     * Gives the base Query a way to make a new, empty query of this same subclass.
     */
    protected Query newInstance ()
    {
        return new PostTradeInstructionQuery ();
    }

    /**
     * Names the type the accessors read from; each getPropertyValue below casts its argument to
     * PostTradeInstruction, so an object of another type fails with ClassCastException.
     */
    public Class getMatchingClass ()
    {
        return PostTradeInstruction.class;
    }

    //////////////////////////////////////////////////////////////////////
    // for Externalizable
    static final int PACKED_FORM_VERSION = 656936341;

    /**
     * Serialized form of an accessor: it carries only the accessor's index into ACCESSORS and
     * turns back into the shared accessor when it is read.
     */
    public static class Slot
        implements WireCompatible, Externalizable
    {
        /**
         * Java requires a public no-argument constructor on Externalizable classes; readExternal
         * then fills in the slot.
         */
        public Slot () {
        }

        public Slot (int slot) {
            _slot = slot;
        }

        /**
         * Swaps the Slot that was just read for the accessor at that index, so deserialization
         * yields the very instance held in ACCESSORS rather than a copy; an index outside 0 to 19
         * throws ArrayIndexOutOfBoundsException.
         */
        protected Object readResolve ()
        {
            return PostTradeInstructionQuery.ACCESSORS[_slot];
        }

        public void readExternal (ObjectInput in) throws ClassNotFoundException, IOException
        {
            _slot = IOUtil.readPackedUnsignedInt (in);
        }

        /**
         * Pairs with readExternal: both use IOUtil's packed unsigned int form, so the two must
         * change together.
         */
        public void writeExternal (ObjectOutput out) throws IOException
        {
            IOUtil.writePackedUnsignedInt (out, _slot);
        }

        /**
         * Index into ACCESSORS; it stays zero until the int constructor or readExternal sets it.
         */
        private int _slot;

        private final static long serialVersionUID =
            SerialVersionHelper.getUID (Slot.class);
    }

    /**
     * Base for the per-property accessors in ACCESSORS: each anonymous subclass adds only
     * getPropertyValue, while this class holds the slot, name, type and constrainer prototype.
     */
    private static abstract class AbstractAccessor
        implements Query.Accessor, Serializable
    {
        /**
         * The slot must equal the accessor's position in ACCESSORS, because Slot.readResolve and
         * P.readPacked both look the accessor up by that index.
         */
        protected AbstractAccessor (int slot, String propertyName, Class propertyType,
                                    Query.FieldConstrainer constrainerPrototype)
        {
            _slot = slot;
            _propertyName = propertyName;
            _propertyType = propertyType;
            _constrainerPrototype = constrainerPrototype;
        }

        public String getPropertyName ()
        {
            return _propertyName;
        }

        public Class getPropertyType ()
        {
            return _propertyType;
        }

        /**
         * Each call makes a fresh constrainer from the prototype, bound to a new empty query and
         * to this accessor, so every caller gets its own constrainer rather than the prototype.
         */
        public Query.FieldConstrainer getConstrainer ()
        {
            return _constrainerPrototype.newInstance (new PostTradeInstructionQuery (), this);
        }

        /**
         * Java serialization writes the returned Slot in place of this accessor, so neither the
         * anonymous subclass nor its constrainer prototype is written out.
         */
        public Object writeReplace ()
        {
            return new Slot (_slot);
        }

        /**
         * Multiplication binds tighter than XOR, so the hash is (name hash times 37) XOR the hash
         * of the type's class name; for PK the name hash is 80 * 31 + 75 = 2555, and 2555 * 37 =
         * 94535. equals is not overridden, so accessors compare by identity, and both readResolve
         * paths keep that identity.
         */
        public int hashCode ()
        {
            return _propertyName.hashCode () * 37 ^ _propertyType.getName ().hashCode ();
        }

        /**
         * Position in ACCESSORS and the only thing that either serialized form carries.
         */
        private final int _slot;

        private final String _propertyName;

        private final Class _propertyType;

        /**
         * The prototype field constrainer for this queried property name
         */
        private final Query.FieldConstrainer _constrainerPrototype;

        //////////////////////////////////////////////////////////////////////
        // for Packable
        public Packer getPacker ()
        {
            // Returns the one packer instance of the nested P class, shared by every accessor.
            return PACKER;
        }

        /**
         * Packs an accessor as a version int followed by a one-byte slot, or as a marker int alone
         * when the accessor is null.
         */
        public static class P extends AbstractPacker
        {
            @Override
            public Object readPacked (PackedDataSource in) throws IOException
            {
                // The leading int serves both as a null marker and as a format check.
                final int packedFormVersion = in.readInt ();
                // -656936342 is the negative of PACKED_FORM_VERSION minus one (-656936341 - 1),
                // the marker that writePacked emits for a null accessor.
                if (packedFormVersion == -656936342) return null;
                // Any other leading value means the data was not written in this format, so
                // reading stops with StreamCorruptedException instead of misreading the slot.
                if (packedFormVersion != 656936341) throw new StreamCorruptedException ("expected version 656936341 got " + packedFormVersion);
                // The slot arrives as a signed byte, so only indices 0 to 127 survive the round
                // trip; all twenty current slots fit in that range.
                final byte slot = in.readByte ();
                // Returns the shared instance, not a copy, which matches what Slot.readResolve
                // does for Java serialization.
                return PostTradeInstructionQuery.ACCESSORS[slot];
            }

            @Override
            public void writePacked (PackedDataSink out, Object obj)
                throws IOException
            {
                // A null accessor writes only the marker int, with no slot byte after it.
                if (obj == null) {
                    out.writeInt (-656936342);
                    return;
                }
                // Writes the class-level constant, which must stay equal to the literal that
                // readPacked checks.
                out.writeInt (PACKED_FORM_VERSION);
                // The cast to byte keeps only the low eight bits of the slot, which is exact for
                // slots 0 to 127.
                out.writeByte ((byte) (((AbstractAccessor) obj)._slot));
            }
        }

        /**
         * A single packer shared by every accessor; P declares no fields, so the instance holds no
         * state.
         */
        public static final P PACKER = new P ();

        // end for Packable
        //////////////////////////////////////////////////////////////////////

    }

    /**
     * Indexed by slot: the number passed to each accessor's constructor equals its position here,
     * and the static methods below and both decoders rely on that order. The prototype constrainer
     * kind in each entry is the same kind its static method below constructs.
     */
    public static final Query.Accessor[] ACCESSORS = {
        // 0: PK
        new AbstractAccessor (0, "PK", com.tallero.pti.PostTradeInstructionPK.class, 
                              new Query.FieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getPK (); }
        },
        // 1: user
        new AbstractAccessor (1, "user", com.tallero.user.UserPK.class, 
                              new Query.FieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getUser (); }
        },
        // 2: node
        new AbstractAccessor (2, "node", com.tallero.node.NodePK.class, 
                              new Query.FieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getNode (); }
        },
        // 3: respondingUser
        new AbstractAccessor (3, "respondingUser", com.tallero.user.UserPK.class, 
                              new Query.FieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getRespondingUser (); }
        },
        // 4: targetNode
        new AbstractAccessor (4, "targetNode", com.tallero.node.NodePK.class, 
                              new Query.FieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getTargetNode (); }
        },
        // 5: instructionType
        new AbstractAccessor (5, "instructionType", char.class, 
                              new Query.ComparableFieldConstrainer (null, null))
        {
            // Primitive properties are boxed so they can be returned as Object; instructionType
            // becomes a Character.
            public Object getPropertyValue (Object m) { return Character.valueOf (((PostTradeInstruction) m).getInstructionType ()); }
        },
        // 6: currencyPair
        new AbstractAccessor (6, "currencyPair", com.tallero.ccypair.CurrencyPairPK.class, 
                              new Query.FieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getCurrencyPair (); }
        },
        // 7: tradingSessionTime
        new AbstractAccessor (7, "tradingSessionTime", long.class, 
                              new Query.ComparableFieldConstrainer (null, null))
        {
            // The long times are boxed with Long.valueOf and use a comparable constrainer.
            public Object getPropertyValue (Object m) { return Long.valueOf (((PostTradeInstruction) m).getTradingSessionTime ()); }
        },
        // 8: settlementTime
        new AbstractAccessor (8, "settlementTime", long.class, 
                              new Query.ComparableFieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return Long.valueOf (((PostTradeInstruction) m).getSettlementTime ()); }
        },
        // 9: allocation
        new AbstractAccessor (9, "allocation", com.tallero.alloc.Allocation.class, 
                              new Query.FieldConstrainer (null, null))
        {
            // Returns the Allocation object itself, not a key, because that is what
            // PostTradeInstruction stores.
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getAllocation (); }
        },
        // 10: deals
        new AbstractAccessor (10, "deals", com.tallero.deal.DealPKSet.class, 
                              new Query.ContainingFieldConstrainer (null, null))
        {
            // The key sets use a containing constrainer, unlike the single keys above, which use
            // the plain one.
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getDeals (); }
        },
        // 11: balanceAdjustments
        new AbstractAccessor (11, "balanceAdjustments", com.tallero.adj.BalanceAdjustmentPKSet.class, 
                              new Query.ContainingFieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getBalanceAdjustments (); }
        },
        // 12: flows
        new AbstractAccessor (12, "flows", com.tallero.flow.FlowPKSet.class, 
                              new Query.ContainingFieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getFlows (); }
        },
        // 13: totalBaseAmount
        new AbstractAccessor (13, "totalBaseAmount", com.sydatro.math.DecimalValue.class, 
                              new Query.ComparableFieldConstrainer (null, null))
        {
            // The decimal amounts use a comparable constrainer, as the char and time fields do.
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getTotalBaseAmount (); }
        },
        // 14: totalCounterAmount
        new AbstractAccessor (14, "totalCounterAmount", com.sydatro.math.DecimalValue.class, 
                              new Query.ComparableFieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getTotalCounterAmount (); }
        },
        // 15: createdAdjustment
        new AbstractAccessor (15, "createdAdjustment", com.tallero.adj.BalanceAdjustmentPK.class, 
                              new Query.FieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).getCreatedAdjustment (); }
        },
        // 16: applied
        new AbstractAccessor (16, "applied", boolean.class, 
                              new Query.FieldConstrainer (null, null))
        {
            // The flag maps to the shared Boolean.TRUE or Boolean.FALSE; unlike the other
            // primitives it gets only a plain constrainer, not a comparable one.
            public Object getPropertyValue (Object m) { return ((PostTradeInstruction) m).isApplied () ? Boolean.TRUE : Boolean.FALSE; }
        },
        // 17: freezeReason
        new AbstractAccessor (17, "freezeReason", char.class, 
                              new Query.ComparableFieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return Character.valueOf (((PostTradeInstruction) m).getFreezeReason ()); }
        },
        // 18: createdTime
        new AbstractAccessor (18, "createdTime", long.class, 
                              new Query.ComparableFieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return Long.valueOf (((PostTradeInstruction) m).getCreatedTime ()); }
        },
        // 19: frozenTime
        new AbstractAccessor (19, "frozenTime", long.class, 
                              new Query.ComparableFieldConstrainer (null, null))
        {
            public Object getPropertyValue (Object m) { return Long.valueOf (((PostTradeInstruction) m).getFrozenTime ()); }
        },
    };

    // end for Externalizable
    //////////////////////////////////////////////////////////////////////

    /**
     * TRUE is the constant-true query for PostTradeInstruction.
     */
    public static final PostTradeInstructionQuery TRUE = new PostTradeInstructionQuery ();
    static {
        // initialize the TRUE constant
        TRUE.initConstantOp ('1');
    }

    //////////////////////////////////////////////////////////////////////
    // property constrainers
    // 0: PK
    public static FieldConstrainer PK ()
    {
        // Each call starts from a new empty query paired with the PK accessor; the index here must
        // agree with that entry's slot in ACCESSORS.
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[0]);
    }

    // 1: user
    public static FieldConstrainer user ()
    {
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[1]);
    }

    // 2: node
    public static FieldConstrainer node ()
    {
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[2]);
    }

    // 3: respondingUser
    public static FieldConstrainer respondingUser ()
    {
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[3]);
    }

    // 4: targetNode
    public static FieldConstrainer targetNode ()
    {
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[4]);
    }

    // 5: instructionType
    public static ComparableFieldConstrainer instructionType ()
    {
        // Returns a comparable constrainer, the same kind as the prototype in slot 5.
        return new ComparableFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[5]);
    }

    // 6: currencyPair
    public static FieldConstrainer currencyPair ()
    {
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[6]);
    }

    // 7: tradingSessionTime
    public static ComparableFieldConstrainer tradingSessionTime ()
    {
        return new ComparableFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[7]);
    }

    // 8: settlementTime
    public static ComparableFieldConstrainer settlementTime ()
    {
        return new ComparableFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[8]);
    }

    // 9: allocation
    public static FieldConstrainer allocation ()
    {
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[9]);
    }

    // 10: deals
    public static ContainingFieldConstrainer deals ()
    {
        // Returns a containing constrainer over the deal key set in slot 10.
        return new ContainingFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[10]);
    }

    // 11: balanceAdjustments
    public static ContainingFieldConstrainer balanceAdjustments ()
    {
        return new ContainingFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[11]);
    }

    // 12: flows
    public static ContainingFieldConstrainer flows ()
    {
        return new ContainingFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[12]);
    }

    // 13: totalBaseAmount
    public static ComparableFieldConstrainer totalBaseAmount ()
    {
        return new ComparableFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[13]);
    }

    // 14: totalCounterAmount
    public static ComparableFieldConstrainer totalCounterAmount ()
    {
        return new ComparableFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[14]);
    }

    // 15: createdAdjustment
    public static FieldConstrainer createdAdjustment ()
    {
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[15]);
    }

    // 16: applied
    public static FieldConstrainer applied ()
    {
        // applied gets a plain FieldConstrainer, the same kind as its prototype in slot 16.
        return new FieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[16]);
    }

    // 17: freezeReason
    public static ComparableFieldConstrainer freezeReason ()
    {
        return new ComparableFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[17]);
    }

    // 18: createdTime
    public static ComparableFieldConstrainer createdTime ()
    {
        return new ComparableFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[18]);
    }

    // 19: frozenTime
    public static ComparableFieldConstrainer frozenTime ()
    {
        // Last property, slot 19; a new property needs an accessor appended to ACCESSORS and a
        // method here that uses the same index.
        return new ComparableFieldConstrainer (new PostTradeInstructionQuery (), ACCESSORS[19]);
    }


    /**
     * Computed from the class by SerialVersionHelper when the class loads.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID (PostTradeInstructionQuery.class);
}
