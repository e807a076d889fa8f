/*
 * Builds typed query constraints over Order objects. Each static factory pairs a new OrderQuery
 * with one entry of the ACCESSORS table, and the constrainer kind (plain, comparable or
 * containing) is fixed per field. Every accessor reads one Order property by casting its argument
 * to Order, and carries a slot number equal to its index in ACCESSORS. That slot is all that
 * crosses the wire: Java serialization swaps an accessor for a Slot and resolves it back to the
 * local table entry, and the packer writes a version int followed by the slot byte. The
 * serialVersionUID folds in the hash of the accessor list, so changes to the table change it.
 */
package com.tallero.order;

import com.tallero.deal.DealPKSet;
import com.tallero.feed.FeedPK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.client.Query;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Currency;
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
 * Each factory call and each getConstrainer call builds its own OrderQuery, while TRUE is a single
 * shared instance created at class initialization.
 */
public class OrderQuery
	extends Query
{
	/**
	 * Written ahead of every non-null accessor by the packer and checked on read; any other value,
	 * apart from the separate null marker, makes readPacked throw StreamCorruptedException, so
	 * changing this number stops earlier packed accessors from being read.
	 */
	static final int PACKED_FORM_VERSION = -492164261;
	
	/**
	 * Every accessor below casts its argument to Order, so evaluating a constraint against an
	 * object of another class fails with ClassCastException.
	 */
	public Class getMatchingClass()
	{
		return Order.class;
	}
	
	
	/**
	 * Each factory binds a new OrderQuery to a fixed ACCESSORS index, here slot 0 for PK; the
	 * index must name the same property as the method, and the constrainer kind matches the
	 * prototype stored in that slot, so this route and getConstrainer give the same kind.
	 */
	public static Query.ComparableFieldConstrainer PK()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[0]);
	}
	
	/**
	 * A plain constrainer; string fields such as this one get no comparable variant in this table.
	 */
	public static Query.FieldConstrainer symbol()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[1]);
	}
	
	public static Query.FieldConstrainer swapSpec()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[2]);
	}
	
	public static Query.FieldConstrainer room()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[3]);
	}
	
	public static Query.FieldConstrainer lotCurrency()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[4]);
	}
	
	public static Query.FieldConstrainer quotedCurrency()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[5]);
	}
	
	public static Query.ComparableFieldConstrainer tradeDay()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[6]);
	}
	
	public static Query.ComparableFieldConstrainer spotDay()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[7]);
	}
	
	public static Query.ComparableFieldConstrainer size()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[8]);
	}
	
	public static Query.ComparableFieldConstrainer sizeToShow()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[9]);
	}
	
	public static Query.ComparableFieldConstrainer cashSize()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[10]);
	}
	
	public static Query.ComparableFieldConstrainer price()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[11]);
	}
	
	public static Query.ComparableFieldConstrainer stopPrice()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[12]);
	}
	
	public static Query.ComparableFieldConstrainer matchSizeIncrement()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[13]);
	}
	
	public static Query.ComparableFieldConstrainer minimumMatchSize()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[14]);
	}
	
	public static Query.ComparableFieldConstrainer routingGroupMask()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[15]);
	}
	
	/**
	 * A containing constrainer; slots 16, 22, 33 and 40, all set-typed fields, are the only ones
	 * built this way.
	 */
	public static Query.ContainingFieldConstrainer targetNodes()
	{
		return new Query.ContainingFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[16]);
	}
	
	public static Query.FieldConstrainer session()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[17]);
	}
	
	public static Query.FieldConstrainer user()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[18]);
	}
	
	public static Query.FieldConstrainer node()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[19]);
	}
	
	/**
	 * Comparable even though the value is a single char, which accessor 20 returns boxed as
	 * Character.
	 */
	public static Query.ComparableFieldConstrainer timeInForce()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[20]);
	}
	
	public static Query.ComparableFieldConstrainer sourceType()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[21]);
	}
	
	public static Query.ContainingFieldConstrainer ocos()
	{
		return new Query.ContainingFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[22]);
	}
	
	public static Query.FieldConstrainer killedOnDisconnect()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[23]);
	}
	
	public static Query.ComparableFieldConstrainer state()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[24]);
	}
	
	public static Query.ComparableFieldConstrainer freezeReason()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[25]);
	}
	
	public static Query.ComparableFieldConstrainer createdTime()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[26]);
	}
	
	public static Query.ComparableFieldConstrainer expirationTime()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[27]);
	}
	
	public static Query.ComparableFieldConstrainer placedTime()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[28]);
	}
	
	public static Query.ComparableFieldConstrainer frozenTime()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[29]);
	}
	
	public static Query.ComparableFieldConstrainer filledSize()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[30]);
	}
	
	public static Query.ComparableFieldConstrainer filledCashSize()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[31]);
	}
	
	public static Query.ComparableFieldConstrainer averageFillPrice()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[32]);
	}
	
	public static Query.ContainingFieldConstrainer deals()
	{
		return new Query.ContainingFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[33]);
	}
	
	public static Query.FieldConstrainer handshakeData()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[34]);
	}
	
	public static Query.FieldConstrainer feed()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[35]);
	}
	
	public static Query.FieldConstrainer clientOrderID()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[36]);
	}
	
	/**
	 * A plain constrainer although the type is OrderPK, which slot 0 exposes as comparable; the
	 * kind is chosen per field, not per property type.
	 */
	public static Query.FieldConstrainer replacedOrder()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[37]);
	}
	
	public static Query.FieldConstrainer replacedByOrder()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[38]);
	}
	
	public static Query.FieldConstrainer ifDoneParent()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[39]);
	}
	
	public static Query.ContainingFieldConstrainer ifDoneChildren()
	{
		return new Query.ContainingFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[40]);
	}
	
	public static Query.FieldConstrainer fixData()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[41]);
	}
	
	public static Query.FieldConstrainer customOrderInfo()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[42]);
	}
	
	public static Query.FieldConstrainer allocationStrategy()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[43]);
	}
	
	public static Query.ComparableFieldConstrainer flags()
	{
		return new Query.ComparableFieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[44]);
	}
	
	/**
	 * The last slot, 45; a field appended after it must use index 46 both in ACCESSORS and in its
	 * factory.
	 */
	public static Query.FieldConstrainer fragmentPriorities()
	{
		return new Query.FieldConstrainer
			(new OrderQuery(),
			 ACCESSORS[45]);
	}
	
	
/**
 * Alias for customOrderInfo.
 */
	public static Query.FieldConstrainer clientOrderInfo()
	{
		// Both names yield a constrainer on slot 42, so they behave identically.
		return customOrderInfo();
	}
	
	
	/**
	 * Assigned before the static block below runs, because static initializers execute in textual
	 * order.
	 */
	public static final OrderQuery TRUE = new OrderQuery();
	
	static
	{
		// Runs once, during class initialization, so TRUE is configured before code outside this
		// class can obtain it.
		TRUE.initConstantOp('1');
	}
	
	
	/**
	 * Lets the Query base create instances of this subclass rather than of the base type.
	 */
	protected Query newInstance()
	{
		return new OrderQuery();
	}
	
	
    /**
     * Carries only an accessor's slot across Java serialization: the accessor's writeReplace
     * produces it, and readResolve maps it back to the local table, so a deserialized accessor is
     * the very object ACCESSORS[slot] and identity comparisons still hold.
     */
    public static class Slot
        implements WireCompatible, Externalizable
    {
        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);
        
        private int _slot;
        
        
        /**
         * Externalizable needs a public no-argument constructor; the slot is filled in afterwards
         * by readExternal.
         */
        public Slot()
            { ; }
        
        public Slot(int slot)
            { _slot = slot; }
        
        
        /**
         * Returns the shared table entry; a slot outside 0 to 45 throws
         * ArrayIndexOutOfBoundsException, so both ends must have the same table order.
         */
        protected Object readResolve()
            { return ACCESSORS[_slot]; }
        
        
        public void readExternal(ObjectInput in)
            throws ClassNotFoundException, IOException
        {
            // Mirrors writeExternal's packed unsigned encoding; slot 16, for example, is written
            // and read back as 16.
            _slot = IOUtil.readPackedUnsignedInt(in);
        }
        
        
        public void writeExternal(ObjectOutput out)
            throws IOException
        {
            IOUtil.writePackedUnsignedInt(out, _slot);
        }
    }
	
	
	/**
	 * Holds the metadata shared by every Order field, while each subclass supplies only
	 * getPropertyValue; because of writeReplace, none of these fields enter a Java serialization
	 * stream, only the slot does.
	 */
	private abstract static class AbstractAccessor
		implements Accessor, Serializable
	{
		private final int _slot;
		private final String _propertyName;
		private final Class _propertyType;
		/**
		 * Built with a null query and a null accessor and used only as a template whose
		 * newInstance fixes the constrainer kind.
		 */
		private final FieldConstrainer _constrainerPrototype;
		
		protected AbstractAccessor(int slot,
		                           String propertyName,
		                           Class propertyType,
		                           FieldConstrainer constrainer)
		{
			_slot = slot;
			_propertyName = propertyName;
			_propertyType = propertyType;
			_constrainerPrototype = constrainer;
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
		 * Each call returns a new constrainer bound to a new OrderQuery and to this accessor, the
		 * same pairing the static factory for this slot builds.
		 */
		public FieldConstrainer getConstrainer()
		{
			return _constrainerPrototype.newInstance(new OrderQuery(),
			                                         this);
		}
		
		/**
		 * Called by Java serialization before writing, so the anonymous subclass and its prototype
		 * constrainer are replaced in the stream by a small Slot.
		 */
		public Object writeReplace()
		{
			return new Slot(_slot);
		}
		
		/**
		 * Multiplication binds tighter than XOR, so this is (nameHash * 37) ^ typeNameHash; the
		 * result feeds the list hash in serialVersionUID, so renaming or retyping a property
		 * changes that UID.
		 */
		public int hashCode()
		{
			return
				_propertyName.hashCode() * 37 ^ _propertyType.getName().hashCode();
		}
        
        
        /**
         * One packer instance serves every accessor, since it keeps no per-accessor state.
         */
        public static final P PACKER = new P();
        
        public Packer getPacker()
            { return PACKER; }
        
        public static class P
            extends AbstractPacker
        {
            /**
             * Reads the int header first: the null marker yields null, PACKED_FORM_VERSION is
             * followed by exactly one slot byte, and any other header is rejected.
             */
            public Object readPacked(PackedDataSource src)
                throws IOException
            {
                int version = src.readInt();
                // marker written for a null accessor
                if ( version == 492164260 )
                    return null;
                // A header of 7, for example, matches neither value and throws, with both numbers
                // in the message.
                if ( version != PACKED_FORM_VERSION )
                    throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
                
                // The byte is signed, so slots round-trip intact only up to 127; the table
                // currently has 46 entries, 0 to 45.
                byte slot = src.readByte();
                return ACCESSORS[slot];
            }
            
            /**
             * Writes the same layout readPacked expects: a lone null-marker int for null,
             * otherwise the version int and one slot byte.
             */
            public void writePacked(PackedDataSink dst, Object obj)
                throws IOException
            {
                if ( obj == null )
                    dst.writeInt(492164260);
                else
                {
                    dst.writeInt(PACKED_FORM_VERSION);
                    
                    // Only AbstractAccessor instances can be packed; any other Accessor
                    // implementation throws ClassCastException here.
                    AbstractAccessor acc = (AbstractAccessor)obj;
                    
                    // The narrowing cast keeps the low 8 bits; slot 45 goes out as the single byte
                    // 45, and readPacked uses it directly as index 45.
                    dst.writeByte((byte)acc._slot);
                }
            }
        }
	}
	
	
	/**
	 * Order matters: each slot argument equals its array index, and Slot, the packer, the static
	 * factories and serialVersionUID all rely on positions, so inserting an entry shifts every
	 * later slot and breaks data serialized or packed against the old order.
	 */
	public static final Accessor[] ACCESSORS =
	{
		
		new AbstractAccessor(0,
		                     "PK",
		                     OrderPK.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			// Casts to Order, so any other object throws ClassCastException; the value is returned
			// as Object without conversion.
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getPK();
			}
		},
		
		new AbstractAccessor(1,
		                     "symbol",
		                     String.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getSymbol();
			}
		},
		
		new AbstractAccessor(2,
		                     "swapSpec",
		                     String.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getSwapSpec();
			}
		},
		
		new AbstractAccessor(3,
		                     "room",
		                     RoomPK.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getRoom();
			}
		},
		
		new AbstractAccessor(4,
		                     "lotCurrency",
		                     Currency.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getLotCurrency();
			}
		},
		
		new AbstractAccessor(5,
		                     "quotedCurrency",
		                     Currency.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getQuotedCurrency();
			}
		},
		
		new AbstractAccessor(6,
		                     "tradeDay",
		                     Day.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getTradeDay();
			}
		},
		
		new AbstractAccessor(7,
		                     "spotDay",
		                     Day.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getSpotDay();
			}
		},
		
		new AbstractAccessor(8,
		                     "size",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getSize();
			}
		},
		
		new AbstractAccessor(9,
		                     "sizeToShow",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getSizeToShow();
			}
		},
		
		new AbstractAccessor(10,
		                     "cashSize",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getCashSize();
			}
		},
		
		new AbstractAccessor(11,
		                     "price",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getPrice();
			}
		},
		
		new AbstractAccessor(12,
		                     "stopPrice",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getStopPrice();
			}
		},
		
		new AbstractAccessor(13,
		                     "matchSizeIncrement",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getMatchSizeIncrement();
			}
		},
		
		new AbstractAccessor(14,
		                     "minimumMatchSize",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getMinimumMatchSize();
			}
		},
		
		new AbstractAccessor(15,
		                     "routingGroupMask",
		                     Integer.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				// getPropertyType reports the primitive Integer.TYPE, but the value leaves as
				// Object, so callers receive an Integer.
				return ((Order)obj).getRoutingGroupMask();
			}
		},
		
		new AbstractAccessor(16,
		                     "targetNodes",
		                     NodePKSet.class,
		                     new Query.ContainingFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				// Returns the set-typed value that is paired with the containing constrainer of
				// slot 16.
				return ((Order)obj).getTargetNodes();
			}
		},
		
		new AbstractAccessor(17,
		                     "session",
		                     SessionRecordPK.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getSession();
			}
		},
		
		new AbstractAccessor(18,
		                     "user",
		                     UserPK.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getUser();
			}
		},
		
		new AbstractAccessor(19,
		                     "node",
		                     NodePK.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getNode();
			}
		},
		
		new AbstractAccessor(20,
		                     "timeInForce",
		                     Character.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getTimeInForce();
			}
		},
		
		new AbstractAccessor(21,
		                     "sourceType",
		                     Character.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getSourceType();
			}
		},
		
		new AbstractAccessor(22,
		                     "ocos",
		                     OrderPKSet.class,
		                     new Query.ContainingFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getOcos();
			}
		},
		
		new AbstractAccessor(23,
		                     "killedOnDisconnect",
		                     Boolean.TYPE,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				// Reads a boolean-style getter; callers receive a Boolean while getPropertyType
				// reports Boolean.TYPE.
				return ((Order)obj).isKilledOnDisconnect();
			}
		},
		
		new AbstractAccessor(24,
		                     "state",
		                     Character.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getState();
			}
		},
		
		new AbstractAccessor(25,
		                     "freezeReason",
		                     Character.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getFreezeReason();
			}
		},
		
		new AbstractAccessor(26,
		                     "createdTime",
		                     Long.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				// A long-typed time, reported as Long.TYPE and received by callers as a Long,
				// paired with a comparable constrainer.
				return ((Order)obj).getCreatedTime();
			}
		},
		
		new AbstractAccessor(27,
		                     "expirationTime",
		                     Long.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getExpirationTime();
			}
		},
		
		new AbstractAccessor(28,
		                     "placedTime",
		                     Long.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getPlacedTime();
			}
		},
		
		new AbstractAccessor(29,
		                     "frozenTime",
		                     Long.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getFrozenTime();
			}
		},
		
		new AbstractAccessor(30,
		                     "filledSize",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getFilledSize();
			}
		},
		
		new AbstractAccessor(31,
		                     "filledCashSize",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getFilledCashSize();
			}
		},
		
		new AbstractAccessor(32,
		                     "averageFillPrice",
		                     DecimalValue.class,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getAverageFillPrice();
			}
		},
		
		new AbstractAccessor(33,
		                     "deals",
		                     DealPKSet.class,
		                     new Query.ContainingFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getDeals();
			}
		},
		
		new AbstractAccessor(34,
		                     "handshakeData",
		                     String.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getHandshakeData();
			}
		},
		
		new AbstractAccessor(35,
		                     "feed",
		                     FeedPK.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getFeed();
			}
		},
		
		new AbstractAccessor(36,
		                     "clientOrderID",
		                     String.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getClientOrderID();
			}
		},
		
		new AbstractAccessor(37,
		                     "replacedOrder",
		                     OrderPK.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getReplacedOrder();
			}
		},
		
		new AbstractAccessor(38,
		                     "replacedByOrder",
		                     OrderPK.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getReplacedByOrder();
			}
		},
		
		new AbstractAccessor(39,
		                     "ifDoneParent",
		                     OrderPK.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getIfDoneParent();
			}
		},
		
		new AbstractAccessor(40,
		                     "ifDoneChildren",
		                     OrderPKSet.class,
		                     new Query.ContainingFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getIfDoneChildren();
			}
		},
		
		new AbstractAccessor(41,
		                     "fixData",
		                     String.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getFixData();
			}
		},
		
		new AbstractAccessor(42,
		                     "customOrderInfo",
		                     String.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getCustomOrderInfo();
			}
		},
		
		new AbstractAccessor(43,
		                     "allocationStrategy",
		                     String.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getAllocationStrategy();
			}
		},
		
		new AbstractAccessor(44,
		                     "flags",
		                     Integer.TYPE,
		                     new Query.ComparableFieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				return ((Order)obj).getFlags();
			}
		},
		
		new AbstractAccessor(45,
		                     "fragmentPriorities",
		                     String.class,
		                     new Query.FieldConstrainer(null, null))
		{
			public Object getPropertyValue(Object obj)
			{
				// The last entry; the trailing comma that follows is allowed in Java array
				// initializers and adds no element.
				return ((Order)obj).getFragmentPriorities();
			}
		},
		
	};
	
	
	/**
	 * Declared after ACCESSORS because static fields initialize in textual order; if placed
	 * earlier, ACCESSORS would still be null and Arrays.asList would throw. It XORs the helper's
	 * class UID with the list hash and two fixed constants, and a List hash depends on element
	 * order, so any change to an accessor's name, type or position changes the result.
	 */
	private static final long serialVersionUID = SerialVersionHelper.getUID(OrderQuery.class) ^ (Arrays.asList(ACCESSORS).hashCode() ^ 0x8a43a900f2282708L ^ 0x75bc56ff1d06bedbL);
}
