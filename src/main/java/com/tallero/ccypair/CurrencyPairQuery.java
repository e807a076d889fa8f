/*
 * Builds queries over CurrencyPair objects from a fixed table of fifteen accessors, each tying a
 * slot number, property name and type to one getter of CurrencyPair. Static methods such as
 * baseCurrency() pair a fresh query with an accessor to start a constraint, and TRUE is a shared
 * constant query. Accessors never travel by value: Java serialization replaces each with a Slot
 * holding its index, and the packer writes a version int plus the index as a byte, so both paths
 * resolve back to the shared ACCESSORS entry. The serialVersionUID is derived from the accessor
 * table.
 */
package com.tallero.ccypair;

import com.sydatro.client.Query;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableProperties;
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

/** Query support for CurrencyPair business objects. */

public class CurrencyPairQuery
	extends Query
{

	/**
	 * Written before each packed accessor and checked on read; a mismatch raises
	 * StreamCorruptedException, so changing it breaks reading data packed with the old value.
	 */
	static final int PACKED_FORM_VERSION = -778587735;

	/**
	 * Serialized form of an accessor: only its index in ACCESSORS, which readResolve turns back
	 * into the shared accessor object, so deserialized accessors are the same instances as the
	 * table's.
	 */
	public static class Slot implements WireCompatible, Externalizable
	{
		private static final long serialVersionUID =
			SerialVersionHelper.getUID(Slot.class);
		private int _slot;
		
		/**
		 * Needed by Externalizable; readExternal then fills in _slot.
		 */
		public Slot()
		{
			super();
		}
		
		public Slot(int i)
		{
			_slot = i;
		}
		
		protected Object readResolve()
		{
			// An index outside 0 to 14 throws ArrayIndexOutOfBoundsException here.
			return ACCESSORS[_slot];
		}
	
		public void readExternal(ObjectInput in)
			throws ClassNotFoundException, IOException
		{
			// Written and read as a packed unsigned int, so the two methods must stay in step.
			_slot = IOUtil.readPackedUnsignedInt(in);
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			IOUtil.writePackedUnsignedInt(out, _slot);
		}
	}
	
	/**
	 * Base for the table entries; each subclass supplies getPropertyValue, while this class holds
	 * the metadata and handles serialization and packing.
	 */
	private abstract static class AbstractAccessor
		implements Query.Accessor, Serializable
	{
        // instance state
		private final int _slot;
		private final String _propertyName;
		private final Class _propertyType;
		private final Query.FieldConstrainer _constrainerPrototype;
		
		/**
		 * slot must equal the entry's index in ACCESSORS, since both Slot.readResolve and the
		 * packer look the accessor up by that number.
		 */
		protected AbstractAccessor(
                int slot,
                String propertyName,
                Class propertyType,
                Query.FieldConstrainer constrainerPrototype)
		{
			_slot = slot;
			_propertyName = propertyName;
			_propertyType = propertyType;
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
			// Asks the prototype for a constrainer bound to a brand-new CurrencyPairQuery and this
			// accessor.
			return _constrainerPrototype.newInstance(
				new CurrencyPairQuery(), this);
		}
		
		public Object writeReplace()
		{
			return new Slot(_slot);
		}
	
		public int hashCode()
		{
			// Multiplication binds tighter than XOR, so this is (name hash * 37) ^ type-name hash;
			// it feeds the list hash used in serialVersionUID.
			return _propertyName.hashCode() * 37 ^
						_propertyType.getName().hashCode();
		}
	
		public static final P PACKER = new P();
		
		public Packer getPacker()
		{
			return PACKER;
		}

		public static class P extends AbstractPacker
		{
			@Override
			public Object readPacked(PackedDataSource packedData)
				throws IOException
			{
				// Reads the int that writePacked wrote first: either the null marker or
				// PACKED_FORM_VERSION.
				int protocol = packedData.readInt();
				
				// 778587734 marks a null accessor
				if (protocol == 778587734)
					return null;
					
				if (protocol != PACKED_FORM_VERSION)
					throw new StreamCorruptedException(
							"expected version " +
							PACKED_FORM_VERSION + " got " + protocol);
				
				// The slot is one signed byte, which covers slots 0 to 14, and it indexes
				// ACCESSORS directly.
				byte slot = packedData.readByte();
				return ACCESSORS[slot];
			}

			@Override
			public void writePacked(PackedDataSink packedData,
					Object payload) throws IOException
			{
				if (payload == null) {
					packedData.writeInt(778587734);
					return;
				}
				
				packedData.writeInt(PACKED_FORM_VERSION);
				// Narrowing to byte keeps the low eight bits, enough for the current slot numbers.
				packedData.writeByte((byte) ((AbstractAccessor)payload)._slot);
			}
		}
	}
	
	/**
	 * Order is fixed: each entry's position must equal its slot, and the static factory methods
	 * below index this array by number. Int-valued properties come back boxed as Integer from
	 * getPropertyValue.
	 */
	public static final Query.Accessor[] ACCESSORS = new Query.Accessor[] {
			new AbstractAccessor(0, "PK", CurrencyPairPK.class,
							new Query.FieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getPK();
					}
				},
			new AbstractAccessor(1, "baseCurrency", Currency.class,
							new Query.FieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getBaseCurrency();
					}
				},
			new AbstractAccessor(2, "counterCurrency", Currency.class,
							new Query.FieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getCounterCurrency();
					}
				},
			new AbstractAccessor(3, "daysToSpot", int.class,
							new Query.ComparableFieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getDaysToSpot();
					}
				},
			new AbstractAccessor(4, "spotDisplayPrecision", int.class,
							new Query.ComparableFieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getSpotDisplayPrecision();
					}
				},
			new AbstractAccessor(5, "onePip", DecimalValue.class,
							new Query.ComparableFieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getOnePip();
					}
				},
			new AbstractAccessor(6, "forwardPointScaling", int.class,
							new Query.ComparableFieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getForwardPointScaling();
					}
				},
			new AbstractAccessor(7, "invertedDisplayPrecision", int.class,
							new Query.ComparableFieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getInvertedDisplayPrecision();
					}
				},
			new AbstractAccessor(8, "roomByName", ImmutableHashMap.class,
							new Query.FieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getRoomByName();
					}
				},
			new AbstractAccessor(9, "valuationPrice", DecimalValue.class,
							new Query.ComparableFieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getValuationPrice();
					}
				},
			new AbstractAccessor(10, "softLimitRatio", DecimalValue.class,
							new Query.ComparableFieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getSoftLimitRatio();
					}
				},
			new AbstractAccessor(11, "offMarketWarningPips", int.class,
							new Query.ComparableFieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getOffMarketWarningPips();
					}
				},
			new AbstractAccessor(12, "viewerData", ViewerData.class,
							new Query.FieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getViewerData();
					}
				},
			new AbstractAccessor(13, "superProperties", ImmutableProperties.class,
							new Query.FieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getSuperProperties();
					}
				},
			new AbstractAccessor(14, "businessProperties", ImmutableProperties.class,
							new Query.FieldConstrainer(null, null))
				{
					public Object getPropertyValue(Object obj) {
						return ((CurrencyPair)obj).getBusinessProperties();
					}
				},
		
	};

	public static final CurrencyPairQuery TRUE =
		new CurrencyPairQuery();

	/**
	 * Static initializers run in textual order, so TRUE is already built when this configures it.
	 */
	static
    {
        TRUE.initConstantOp('1');
	}
	
	@Override
	protected Query newInstance()
	{
		return new CurrencyPairQuery();
	}
	
	/**
	 * Names CurrencyPair as the type these queries match, which is also the type every accessor
	 * casts its argument to.
	 */
	public Class getMatchingClass()
	{
		return CurrencyPair.class;
	}

	/**
	 * Each factory below starts a constraint on a new query; the constrainer kind matches the
	 * prototype in the accessor's table entry, comparable ones for int and DecimalValue fields,
	 * e.g. daysToSpot() uses slot 3.
	 */
	public static Query.FieldConstrainer PK()
	{
		return new Query.FieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[0]);
	}
	public static Query.FieldConstrainer baseCurrency()
	{
		return new Query.FieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[1]);
	}
	public static Query.FieldConstrainer counterCurrency()
	{
		return new Query.FieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[2]);
	}
	public static Query.ComparableFieldConstrainer daysToSpot()
	{
		return new Query.ComparableFieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[3]);
	}
	public static Query.ComparableFieldConstrainer spotDisplayPrecision()
	{
		return new Query.ComparableFieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[4]);
	}
	public static Query.ComparableFieldConstrainer onePip()
	{
		return new Query.ComparableFieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[5]);
	}
	public static Query.ComparableFieldConstrainer forwardPointScaling()
	{
		return new Query.ComparableFieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[6]);
	}
	public static Query.ComparableFieldConstrainer invertedDisplayPrecision()
	{
		return new Query.ComparableFieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[7]);
	}
	public static Query.FieldConstrainer roomByName()
	{
		return new Query.FieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[8]);
	}
	public static Query.ComparableFieldConstrainer valuationPrice() {
		return new Query.ComparableFieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[9]);
	}
	public static Query.ComparableFieldConstrainer softLimitRatio()
	{
		return new Query.ComparableFieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[10]);
	}
	public static Query.ComparableFieldConstrainer offMarketWarningPips()
	{
		return new Query.ComparableFieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[11]);
	}
	public static Query.FieldConstrainer viewerData()
	{
		return new Query.FieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[12]);
	}
	public static Query.FieldConstrainer superProperties()
	{
		return new Query.FieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[13]);
	}
	public static Query.FieldConstrainer businessProperties()
	{
		return new Query.FieldConstrainer(
			new CurrencyPairQuery(),
			ACCESSORS[14]);
	}
	
	/**
	 * Declared after ACCESSORS because static fields initialize in textual order and this reads
	 * the array; the accessor list's hash is mixed in, so adding, renaming, retyping or reordering
	 * accessors changes the UID.
	 */
	private static final long serialVersionUID =
		SerialVersionHelper.getUID(CurrencyPairQuery.class)
			^ Arrays.asList(ACCESSORS).hashCode() ^ 0xF9B82E88;
}
