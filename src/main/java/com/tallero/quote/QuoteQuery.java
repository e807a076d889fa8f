/*
 * Builds typed query constraints over Quote objects, with one accessor per queryable Quote
 * property held at a fixed index in ACCESSORS. Each static factory method wraps a fresh QuoteQuery
 * and the accessor at its index in a constrainer of the kind that property allows: plain,
 * comparable or containing. Accessors cross the wire only as their index. Java serialization swaps
 * each one for a Slot that resolves back to the shared array entry, and the packed form writes a
 * version int and then one slot byte. The array order is therefore part of every serialized form,
 * and it also feeds this class's serialVersionUID.
 */
package com.tallero.quote;

import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.edge.EdgePKList;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.node.NodePKSet;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.client.Query;
import com.sydatro.map.ImmutableDecimalValueList;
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

/**
 * Query subclass whose matching class is Quote; the TRUE constant is created first and then set up
 * through initConstantOp in the static block directly after it.
 */
public class QuoteQuery extends Query
{
    /**
     * Serialized form of an accessor that carries only its index, written as a packed unsigned
     * int. readResolve maps the index back to ACCESSORS[_slot], so a deserialized accessor is the
     * same object as the local array entry rather than a new copy.
     */
    public static class Slot
        implements WireCompatible, Externalizable
    {
        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

        /**
         * Externalizable needs this public no-arg constructor: the instance is created through it
         * and then filled by readExternal.
         */
        public Slot () {}
        public Slot (int slot) { _slot = slot; }
        /**
         * The index must lie in 0..42 (the size of ACCESSORS); a larger index read from the stream
         * throws ArrayIndexOutOfBoundsException here.
         */
        protected Object readResolve () { return ACCESSORS[_slot]; }

        public void readExternal (ObjectInput ois) throws ClassNotFoundException, IOException
        { _slot = IOUtil.readPackedUnsignedInt(ois); }

        public void writeExternal (ObjectOutput oos) throws IOException
        { IOUtil.writePackedUnsignedInt(oos, _slot); }

        private int _slot;
    }

    /**
     * Base for the anonymous accessors in ACCESSORS, each of which adds only getPropertyValue.
     * That method casts its argument to Quote, so passing any other object throws
     * ClassCastException.
     */
    private static abstract class AbstractAccessor
        implements Query.Accessor, Serializable
    {
        protected AbstractAccessor (int slot, String propertyName,
                                    Class propertyType, Query.FieldConstrainer constrainerPrototype)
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
         * The prototypes in ACCESSORS are built with null query and null accessor; here the stored
         * prototype is turned into a constrainer bound to a new QuoteQuery and to this accessor.
         */
        public Query.FieldConstrainer getConstrainer ()
        {
            return _constrainerPrototype.newInstance(new QuoteQuery(), this);
        }

        /**
         * Called by Java serialization, so only the index is written; the name, type and prototype
         * are restored from the local ACCESSORS on the reading side.
         */
        public Object writeReplace ()
        {
           return new Slot(_slot);
        }

        /**
         * Multiplication binds tighter than XOR, so this is (nameHash * 37) ^ typeNameHash.
         * Because the serialVersionUID below hashes the accessor list, renaming a property or
         * changing its type changes that UID.
         */
        public int hashCode ()
        {
            return _propertyName.hashCode() * 37 ^ _propertyType.getName().hashCode();
        }


        public Packer getPacker ()
        {
            return PACKER;
        }

        /**
         * One shared packer instance, returned by getPacker for every accessor.
         */
        public static final P PACKER = new P();
        public static class P extends AbstractPacker
        {
            @Override
            public Object readPacked (PackedDataSource dsrc) throws IOException {
                // The first int tells null apart from a present accessor: NULL_VERSION yields
                // null, and any value other than PACKED_FORM_VERSION is rejected as a corrupt
                // stream before any slot byte is read.
                int version = dsrc.readInt();
                if (version == NULL_VERSION) {
                    return null;
                } else if (version != PACKED_FORM_VERSION) {
                    throw new StreamCorruptedException(
                        "expected version "
                            + PACKED_FORM_VERSION + " got " + version);
                }

                // A single byte indexes ACCESSORS directly; it must match the byte writePacked
                // produced by narrowing _slot.
                byte slot = dsrc.readByte();
                return ACCESSORS[slot];
            }
            
            @Override
            public void writePacked (PackedDataSink dsnk, Object value) throws IOException {
            	// Null is written as the NULL_VERSION int alone, with no slot byte after it, which
            	// matches the early return in readPacked.
            	if (value == null) {
            		dsnk.writeInt(NULL_VERSION);
            		return;
            	}
            	
            	dsnk.writeInt(PACKED_FORM_VERSION);
            	// The value must be an AbstractAccessor or the cast throws ClassCastException.
            	// Indices 0..42 fit in a byte unchanged.
            	byte slot = (byte)((AbstractAccessor)value)._slot;
            	dsnk.writeByte(slot);
            }
            
            /**
             * Differs from PACKED_FORM_VERSION, so readPacked can decide between null and an
             * accessor from the first int alone.
             */
            private static final int NULL_VERSION = -1218607199;
        }
        
        private final int _slot;
        private final String _propertyName;
        private final Class _propertyType;
        private final Query.FieldConstrainer _constrainerPrototype;
    }

    /**
     * Package-visible marker written before the slot byte of every non-null packed accessor.
     */
    static final int PACKED_FORM_VERSION = 1218607198;
    
    /**
     * Constant query created before the static block below, which must run initConstantOp on it
     * before the query is used.
     */
    public static final QuoteQuery TRUE = new QuoteQuery();
    static {
        TRUE.initConstantOp('1');
    }

    /**
     * The first constructor argument of each entry must equal its position in this array, because
     * Slot.readResolve and the packer resolve accessors by position. Inserting or reordering
     * entries breaks already serialized data and changes serialVersionUID. Prototype kinds:
     * ComparableFieldConstrainer for the long, char and int properties and for amount;
     * ContainingFieldConstrainer for the edge and node lists and for the node set; plain
     * FieldConstrainer for everything else.
     */
    public static final Query.Accessor[] ACCESSORS = new Query.Accessor[] {
        new AbstractAccessor(0, "PK", QuotePK.class,
              new Query.FieldConstrainer(null, null))
        {
            // Reads the property from a Quote; primitive-returning getters such as
            // getSettlementTime are autoboxed, so callers always receive an Object.
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getPK(); }
        },
        new AbstractAccessor(1, "quoteRequest", QuoteRequestPK.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getQuoteRequest(); }
        },
        new AbstractAccessor(2, "requestingNode", NodePK.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getRequestingNode(); }
        },
        new AbstractAccessor(3, "encodedRequesterID", String.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getEncodedRequesterID(); }
        },
        new AbstractAccessor(4, "requesterAllocationStrategy", String.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getRequesterAllocationStrategy(); }
        },
        new AbstractAccessor(5, "settlementTime", long.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            // The long is boxed to Long, which lets the comparable constrainer compare it as an
            // object.
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getSettlementTime(); }
        },
        new AbstractAccessor(6, "amountCurrency", Currency.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getAmountCurrency(); }
        },
        new AbstractAccessor(7, "counterCurrency", Currency.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getCounterCurrency(); }
        },
        new AbstractAccessor(8, "rateInverted", boolean.class,
              new Query.FieldConstrainer(null, null))
        {
            // The boolean is boxed to Boolean; its prototype is a plain FieldConstrainer, so no
            // ordering comparison is offered for it.
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).isRateInverted(); }
        },
        new AbstractAccessor(9, "amount", DecimalValue.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getAmount(); }
        },
        new AbstractAccessor(10, "edges", EdgePKList.class,
              new Query.ContainingFieldConstrainer(null, null))
        {
            // Returns the EdgePKList, which the containing constrainer looks inside rather than
            // treating as a single value.
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getEdges(); }
        },
        new AbstractAccessor(11, "hostNodes", NodePKList.class,
              new Query.ContainingFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getHostNodes(); }
        },
        new AbstractAccessor(12, "clientNodes", NodePKList.class,
              new Query.ContainingFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getClientNodes(); }
        },
        new AbstractAccessor(13, "quoteFromClientMask", int.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getQuoteFromClientMask(); }
        },
        new AbstractAccessor(14, "bidRates", ImmutableDecimalValueList.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getBidRates(); }
        },
        new AbstractAccessor(15, "bidCounterAmounts", ImmutableDecimalValueList.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getBidCounterAmounts(); }
        },
        new AbstractAccessor(16, "bestBid", boolean.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).isBestBid(); }
        },
        new AbstractAccessor(17, "bidAccepted", BalanceAdjustmentPK.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getBidAccepted(); }
        },
        new AbstractAccessor(18, "offerRates", ImmutableDecimalValueList.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getOfferRates(); }
        },
        new AbstractAccessor(19, "offerCounterAmounts", ImmutableDecimalValueList.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getOfferCounterAmounts(); }
        },
        new AbstractAccessor(20, "bestOffer", boolean.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).isBestOffer(); }
        },
        new AbstractAccessor(21, "offerAccepted", BalanceAdjustmentPK.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getOfferAccepted(); }
        },
        new AbstractAccessor(22, "markupBaseCurrency", Currency.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getMarkupBaseCurrency(); }
        },
        new AbstractAccessor(23, "markups", ImmutableDecimalValueList.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getMarkups(); }
        },
        new AbstractAccessor(24, "state", char.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getState(); }
        },
        new AbstractAccessor(25, "freezeReason", char.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getFreezeReason(); }
        },
        new AbstractAccessor(26, "frozenTime", long.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getFrozenTime(); }
        },
        new AbstractAccessor(27, "requesterAcceptedTime", long.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getRequesterAcceptedTime(); }
        },
        new AbstractAccessor(28, "acceptanceExpirationTime", long.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getAcceptanceExpirationTime(); }
        },
        new AbstractAccessor(29, "confirmationExpirationTime", long.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getConfirmationExpirationTime(); }
        },
        new AbstractAccessor(30, "session", SessionRecordPK.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getSession(); }
        },
        new AbstractAccessor(31, "user", UserPK.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getUser(); }
        },
        new AbstractAccessor(32, "node", NodePK.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getNode(); }
        },
        new AbstractAccessor(33, "encodedQuoterID", String.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getEncodedQuoterID(); }
        },
        new AbstractAccessor(34, "quoterAllocationStrategy", String.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getQuoterAllocationStrategy(); }
        },
        new AbstractAccessor(35, "quoteType", char.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getQuoteType(); }
        },
        new AbstractAccessor(36, "sourceType", char.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getSourceType(); }
        },
        new AbstractAccessor(37, "createdTime", long.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getCreatedTime(); }
        },
        new AbstractAccessor(38, "message", String.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getMessage(); }
        },
        new AbstractAccessor(39, "customRequesterInfo", String.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getCustomRequesterInfo(); }
        },
        new AbstractAccessor(40, "customQuoterInfo", String.class,
              new Query.FieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getCustomQuoterInfo(); }
        },
        new AbstractAccessor(41, "flags", int.class,
              new Query.ComparableFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getFlags(); }
        },
        new AbstractAccessor(42, "allowedViewingNodes", NodePKSet.class,
              new Query.ContainingFieldConstrainer(null, null))
        {
            public Object getPropertyValue (Object obj)
            { return ((Quote)obj).getAllowedViewingNodes(); }
        },
    };

    /**
     * Lets generic Query code obtain a new, empty query of this same type.
     */
    @Override
    protected Query newInstance ()
    {
        return new QuoteQuery();
    }

    /**
     * The Quote class is the type every accessor's getPropertyValue casts to.
     */
    public Class getMatchingClass () {
        return Quote.class;
    }

    /**
     * Each factory call creates a new QuoteQuery, so constraints from separate calls do not share
     * a query object. The constrainer class returned always matches the prototype kind stored at
     * that index, here a plain FieldConstrainer for ACCESSORS[0].
     */
    public static Query.FieldConstrainer PK () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[0]);
    }

    public static Query.FieldConstrainer quoteRequest () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[1]);
    }

    public static Query.FieldConstrainer requestingNode () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[2]);
    }

    public static Query.FieldConstrainer encodedRequesterID () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[3]);
    }

    public static Query.FieldConstrainer requesterAllocationStrategy () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[4]);
    }

    /**
     * Comparable kind, matching the ComparableFieldConstrainer prototype at index 5, for
     * constraints on settlementTime ordering.
     */
    public static Query.ComparableFieldConstrainer settlementTime () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[5]);
    }

    public static Query.FieldConstrainer amountCurrency () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[6]);
    }

    public static Query.FieldConstrainer counterCurrency () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[7]);
    }

    public static Query.FieldConstrainer rateInverted () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[8]);
    }

    public static Query.ComparableFieldConstrainer amount () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[9]);
    }

    /**
     * Containing kind for the edges list at index 10, matching that entry's prototype.
     */
    public static Query.ContainingFieldConstrainer edges () {
        return new Query.ContainingFieldConstrainer(new QuoteQuery(), ACCESSORS[10]);
    }

    public static Query.ContainingFieldConstrainer hostNodes () {
        return new Query.ContainingFieldConstrainer(new QuoteQuery(), ACCESSORS[11]);
    }

    public static Query.ContainingFieldConstrainer clientNodes () {
        return new Query.ContainingFieldConstrainer(new QuoteQuery(), ACCESSORS[12]);
    }

    public static Query.ComparableFieldConstrainer quoteFromClientMask () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[13]);
    }

    public static Query.FieldConstrainer bidRates () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[14]);
    }

    public static Query.FieldConstrainer bidCounterAmounts () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[15]);
    }

    public static Query.FieldConstrainer bestBid () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[16]);
    }

    public static Query.FieldConstrainer bidAccepted () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[17]);
    }

    public static Query.FieldConstrainer offerRates () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[18]);
    }

    public static Query.FieldConstrainer offerCounterAmounts () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[19]);
    }

    public static Query.FieldConstrainer bestOffer () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[20]);
    }

    public static Query.FieldConstrainer offerAccepted () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[21]);
    }

    public static Query.FieldConstrainer markupBaseCurrency () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[22]);
    }

    public static Query.FieldConstrainer markups () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[23]);
    }

    /**
     * Comparable constrainer over the char state value returned by accessor 24.
     */
    public static Query.ComparableFieldConstrainer state () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[24]);
    }

    public static Query.ComparableFieldConstrainer freezeReason () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[25]);
    }

    public static Query.ComparableFieldConstrainer frozenTime () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[26]);
    }

    public static Query.ComparableFieldConstrainer requesterAcceptedTime () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[27]);
    }

    public static Query.ComparableFieldConstrainer acceptanceExpirationTime () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[28]);
    }

    public static Query.ComparableFieldConstrainer confirmationExpirationTime () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[29]);
    }

    public static Query.FieldConstrainer session () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[30]);
    }

    public static Query.FieldConstrainer user () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[31]);
    }

    public static Query.FieldConstrainer node () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[32]);
    }

    public static Query.FieldConstrainer encodedQuoterID () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[33]);
    }

    public static Query.FieldConstrainer quoterAllocationStrategy () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[34]);
    }

    public static Query.ComparableFieldConstrainer quoteType () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[35]);
    }

    public static Query.ComparableFieldConstrainer sourceType () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[36]);
    }

    public static Query.ComparableFieldConstrainer createdTime () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[37]);
    }

    public static Query.FieldConstrainer message () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[38]);
    }

    public static Query.FieldConstrainer customRequesterInfo () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[39]);
    }

    public static Query.FieldConstrainer customQuoterInfo () {
        return new Query.FieldConstrainer(new QuoteQuery(), ACCESSORS[40]);
    }

    public static Query.ComparableFieldConstrainer flags () {
        return new Query.ComparableFieldConstrainer(new QuoteQuery(), ACCESSORS[41]);
    }

    /**
     * The last accessor, index 42; a new property added here needs a matching array entry at index
     * 43.
     */
    public static Query.ContainingFieldConstrainer allowedViewingNodes () {
        return new Query.ContainingFieldConstrainer(new QuoteQuery(), ACCESSORS[42]);
    }

    /**
     * XOR of three parts: the class-based UID, the list hash of ACCESSORS and a fixed constant.
     * List.hashCode folds each element's hash in order (31 * h + e.hashCode()), and each element's
     * hash comes from its name and type. Renaming, retyping, adding or reordering accessors
     * therefore changes the UID. This field is declared after ACCESSORS so the array is already
     * filled when the hash runs.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(QuoteQuery.class) ^ (Arrays.asList(ACCESSORS).hashCode() ^ 0xfea1497e);
}
