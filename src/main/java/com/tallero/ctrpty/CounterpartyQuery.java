/*
 * Builds typed queries over Counterparty objects. ACCESSORS holds one accessor per property, and
 * each accessor's index is its slot. Each static method, such as owningNode(), pairs a fresh
 * CounterpartyQuery with one accessor inside a field constrainer. Accessors are never written as
 * themselves: Java serialization swaps each one for a Slot carrying its index, and the
 * AbstractAccessor packer writes a version int plus a slot byte. Both read paths hand back the
 * shared ACCESSORS entry. The serialVersionUID mixes in the accessor list's hash, so changing the
 * property set changes it.
 */
package com.tallero.ctrpty;

import com.tallero.alloc.ImmutableAccountList;
import com.tallero.edge.EdgePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sublic.SublicensePK;
import com.sydatro.client.Query;
import com.sydatro.map.ImmutableIntList;
import com.sydatro.map.ImmutableLongTreeMap;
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

public class CounterpartyQuery
	extends Query
{
	/**
	 * @exclude
	 * @REMOVE_FIELD
	 */
	protected Query newInstance()
	{
		// Supplies a fresh, empty CounterpartyQuery whenever a new instance of this query type is
		// requested.
		return new CounterpartyQuery();
	}

	/**
	 * Written at the head of each non-null packed accessor; readPacked rejects any other value
	 * except the null marker.
	 */
	static final int PACKED_FORM_VERSION = -746296261;

	public static final CounterpartyQuery TRUE;
	static
	{
		// TRUE is a single shared instance, set up once at class load as a constant operation.
		TRUE = new CounterpartyQuery();
		TRUE.initConstantOp( '1' );
	}

	/**
	 * @dontcode
	 */
	public static class Slot
		implements WireCompatible, Externalizable
	{
		private static final long serialVersionUID = SerialVersionHelper.getUID( Slot.class );

		/**
		 * Index into ACCESSORS, and the only state a Slot carries.
		 */
		private int _slot;

		/**
		 * Externalizable needs this public no-argument constructor; the object is created empty
		 * and readExternal then fills _slot.
		 */
		public Slot()
		{
		}

		public Slot( int slot )
		{
			_slot = slot;
		}

		protected Object readResolve()
		{
			// Replaces the deserialized Slot with the shared accessor at that index, so readers
			// get the same ACCESSORS object rather than a copy; an index past the array end throws
			// ArrayIndexOutOfBoundsException.
			return ACCESSORS[_slot];
		}

		public void readExternal( ObjectInput i )
			throws ClassNotFoundException, IOException
		{
			// Reads the index in the same packed unsigned form that writeExternal writes; the two
			// encodings must stay in step.
			_slot = IOUtil.readPackedUnsignedInt( i );
		}

		public void writeExternal( ObjectOutput o )
			throws IOException
		{
			IOUtil.writePackedUnsignedInt( o, _slot );
		}
	}

	/**
	 * @exclude
	 */
	private static abstract class AbstractAccessor
		implements Query.Accessor, Serializable
	{
		private final int _slot;
		private final String _propertyName;
		private final Class _propertyType;
		/**
		 * Template from which getConstrainer makes a new constrainer; its class matches the one
		 * returned by the public static factory method for the same property.
		 */
		private final FieldConstrainer _constrainerPrototype;

		protected AbstractAccessor( int slot, String name, Class propertyType, FieldConstrainer proto )
		{
			_slot = slot;
			_propertyName = name;
			_propertyType = propertyType;
			_constrainerPrototype = proto;
		}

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
			// Each call asks the prototype for a new constrainer bound to a fresh empty query and
			// to this accessor.
			return _constrainerPrototype.newInstance( new CounterpartyQuery(),
																		 (Query.Accessor) this );
		}

		public Object writeReplace()
		{
			// Java serialization writes a Slot holding only the index instead of the accessor;
			// Slot.readResolve turns it back into the shared instance.
			return new Slot( _slot );
		}

		public int hashCode()
		{
			// Multiplication binds tighter than XOR, so this is (nameHash * 37) ^ typeNameHash.
			// Because the ACCESSORS list hash feeds serialVersionUID, changing a property's name
			// or type changes the UID.
			return _propertyName.hashCode() * 37 ^ _propertyType.getName().hashCode();
		}

		public final static P PACKER = new P();

		/**
		 * @exclude
		 */
		public Packer getPacker()
		{
			return PACKER;
		}

		/**
		 * @exclude Packer for AbstractAccessor objects.
		 */
		public static class P
			extends AbstractPacker
		{
			public Object readPacked( PackedDataSource in )
				throws IOException
			{
				// The first int is either the null marker 746296260 or PACKED_FORM_VERSION; any
				// other value means the stream does not hold a packed accessor, and it is
				// rejected.
				int version = in.readInt();
				if( version == 746296260 )
				{
					return null;
				}
				else
				{
					if( version != PACKED_FORM_VERSION )
					{
						throw new StreamCorruptedException( "expected version " + PACKED_FORM_VERSION + " got "
															+ version );
					}

					// readByte yields a signed byte, so only slots up to 127 round-trip; the
					// accessors here use 0 to 21. The result is the shared ACCESSORS entry, not a
					// new object.
					int slot = in.readByte();
					return ACCESSORS[slot];
				}
			}

			public void writePacked( PackedDataSink out, Object object )
				throws IOException
			{
				// Null gets only the marker int, with no slot byte, matching the early return in
				// readPacked.
				if( object == null )
				{
					out.writeInt( 746296260 );
				}
				else
				{
					out.writeInt( PACKED_FORM_VERSION );
					// The slot is narrowed to one byte; it must equal the accessor's position in
					// ACCESSORS for readPacked to find it.
					out.writeByte( (byte) ( (AbstractAccessor) object )._slot );
				}
			}
		}
	}

	/**
	 * The accessors.
	 */
	public static final Query.Accessor[] ACCESSORS = { new AbstractAccessor( 0, "PK", CounterpartyPK.class, new FieldConstrainer( null,
																																	null ) )
	{
		// Each accessor's slot number equals its position in this array, and both the packed and
		// serialized forms rely on that, so entries must not be reordered or removed. Each
		// getPropertyValue casts the business object to Counterparty, so any other object throws
		// ClassCastException.
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getPK();
		}
	} , new AbstractAccessor( 1, "edge", EdgePK.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getEdge();
		}
	} , new AbstractAccessor( 2, "edgeSuspended", Boolean.TYPE, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			// Primitive boolean properties are declared with Boolean.TYPE but returned boxed.
			// edgeSuspended, edgeClosed, boundedLimitRequired and client all follow this pattern.
			return Boolean.valueOf( ( (Counterparty) bo ).isEdgeSuspended() );
		}
	} , new AbstractAccessor( 3, "edgeClosed", Boolean.TYPE, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return Boolean.valueOf( ( (Counterparty) bo ).isEdgeClosed() );
		}
	} , new AbstractAccessor( 4, "sublicense", SublicensePK.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getSublicense();
		}
	} , new AbstractAccessor( 5, "relationshipType", Character.TYPE, new ComparableFieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			// relationshipType is boxed as a Character and paired with a comparable constrainer
			// prototype, matching relationshipType() below.
			return Character.valueOf( ( (Counterparty) bo ).getRelationshipType() );
		}
	} , new AbstractAccessor( 6, "owningNode", NodePK.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getOwningNode();
		}
	} , new AbstractAccessor( 7, "counterpartyNode", NodePK.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getCounterpartyNode();
		}
	} , new AbstractAccessor( 8, "shortName", String.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getShortName();
		}
	} , new AbstractAccessor( 9, "longName", String.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getLongName();
		}
	} , new AbstractAccessor( 10, "customData", String.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getCustomData();
		}
	} , new AbstractAccessor( 11, "boundedLimitRequired", Boolean.TYPE, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return Boolean.valueOf( ( (Counterparty) bo ).isBoundedLimitRequired() );
		}
	} , new AbstractAccessor( 12, "client", Boolean.TYPE, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return Boolean.valueOf( ( (Counterparty) bo ).isClient() );
		}
	} , new AbstractAccessor( 13, "routingGroups", ImmutableIntList.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getRoutingGroups();
		}
	} , new AbstractAccessor( 14, "accounts", ImmutableAccountList.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getAccounts();
		}
	} , new AbstractAccessor( 15, "limitProgram", String.class, new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getLimitProgram();
		}
	} , new AbstractAccessor( 16,
							  "limitsByRoom",
							  ImmutableLongTreeMap.class,
							  new FieldConstrainer( null, null ) )
	{
		public Object getPropertyValue( Object bo )
		{
			return ( (Counterparty) bo ).getLimitsByRoom();
		}
	} ,

		new AbstractAccessor( 17,
							  "allowedViewingNodes",
							  NodePKSet.class,
							  new ContainingFieldConstrainer( null, null ) )
		{
			// allowedViewingNodes is the only property with a containing constrainer, matching
			// allowedViewingNodes() below.
			public Object getPropertyValue( Object bo )
			{
				return ( (Counterparty) bo ).getAllowedViewingNodes();
			}
		} ,

		new AbstractAccessor( 18,
							  "firstReportableDay",
							  Day.class,
							  new ComparableFieldConstrainer( null, null ) )
		{
			// Both reportable-day properties use comparable constrainers, as do their static
			// factory methods.
			public Object getPropertyValue( Object bo )
			{
				return ( (Counterparty) bo ).getFirstReportableDay();
			}
		} ,

		new AbstractAccessor( 19,
							  "lastReportableDay",
							  Day.class,
							  new ComparableFieldConstrainer( null, null ) )
		{
			public Object getPropertyValue( Object bo )
			{
				return ( (Counterparty) bo ).getLastReportableDay();
			}
		} ,

		new AbstractAccessor( 20,
							  "superProperties",
							  ImmutableProperties.class,
							  new FieldConstrainer( null, null ) )
		{
			public Object getPropertyValue( Object bo )
			{
				return ( (Counterparty) bo ).getSuperProperties();
			}
		} ,

		new AbstractAccessor( 21,
							  "businessProperties",
							  ImmutableProperties.class,
							  new FieldConstrainer( null, null ) )
		{
			public Object getPropertyValue( Object bo )
			{
				return ( (Counterparty) bo ).getBusinessProperties();
			}
		} };

	/**
	 * Mixes the class UID with the ACCESSORS list hash and a fixed mask. The list hash is
	 * order-sensitive and built from each accessor's hashCode, so adding, removing, reordering,
	 * renaming or retyping a property yields a different UID.
	 */
	private static final long serialVersionUID = SerialVersionHelper.getUID( CounterpartyQuery.class )
												 ^ ( Arrays.asList( ACCESSORS ).hashCode()
													 ^ 0xf35fbf5f );

	/**
	 * Constructor.
	 */
	public CounterpartyQuery()
	{
	}

	/**
	 * @exclude
	 * @REMOVE_FIELD
	 */
	public Class getMatchingClass()
	{
		return Counterparty.class;
	}

	public static FieldConstrainer PK()
	{
		// Each factory method builds a new constrainer on a new empty query with a fixed ACCESSORS
		// index. That index must match the accessor's slot, and the constrainer class must match
		// its prototype's.
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[0] );
	}

	public static FieldConstrainer edge()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[1] );
	}

	public static FieldConstrainer edgeSuspended()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[2] );
	}

	public static FieldConstrainer edgeClosed()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[3] );
	}

	public static FieldConstrainer sublicense()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[4] );
	}

	public static ComparableFieldConstrainer relationshipType()
	{
		// relationshipType, firstReportableDay and lastReportableDay return a comparable
		// constrainer, unlike the plain FieldConstrainer used by most properties.
		return new ComparableFieldConstrainer( new CounterpartyQuery(), ACCESSORS[5] );
	}

	public static FieldConstrainer owningNode()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[6] );
	}

	public static FieldConstrainer counterpartyNode()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[7] );
	}

	public static FieldConstrainer shortName()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[8] );
	}

	public static FieldConstrainer longName()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[9] );
	}

	public static FieldConstrainer customData()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[10] );
	}

	public static FieldConstrainer boundedLimitRequired()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[11] );
	}

	public static FieldConstrainer client()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[12] );
	}

	public static FieldConstrainer routingGroups()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[13] );
	}

	public static FieldConstrainer accounts()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[14] );
	}

	public static FieldConstrainer limitProgram()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[15] );
	}

	public static FieldConstrainer limitsByRoom()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[16] );
	}

	public static ContainingFieldConstrainer allowedViewingNodes()
	{
		// Returns the containing kind of constrainer, for the NodePKSet of viewing nodes.
		return new ContainingFieldConstrainer( new CounterpartyQuery(), ACCESSORS[17] );
	}

	public static ComparableFieldConstrainer firstReportableDay()
	{
		return new ComparableFieldConstrainer( new CounterpartyQuery(), ACCESSORS[18] );
	}

	public static ComparableFieldConstrainer lastReportableDay()
	{
		return new ComparableFieldConstrainer( new CounterpartyQuery(), ACCESSORS[19] );
	}

	public static FieldConstrainer superProperties()
	{
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[20] );
	}

	public static FieldConstrainer businessProperties()
	{
		// Index 21 is the last accessor; a new property needs a new array entry with slot 22 and a
		// matching method here.
		return new FieldConstrainer( new CounterpartyQuery(), ACCESSORS[21] );
	}

}
