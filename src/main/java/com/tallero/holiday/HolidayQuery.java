/*
 * Builds typed query constraints over Holiday objects by pairing each queryable property with an
 * accessor that reads it from a Holiday and a constrainer prototype that can refine it. The
 * factory methods hand out constrainers bound to a fresh query, one per property. Accessors are
 * shared singletons held in one static array. Both serialized forms, the Java form via Slot and
 * the packed form, carry only the slot index and resolve back to the shared array entry, so a slot
 * must equal its array index.
 */
package com.tallero.holiday;

import com.sydatro.client.Query;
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

public class HolidayQuery
		extends Query
{
	/**
	 * Written before every packed accessor; its bitwise complement is written instead to mark a
	 * null accessor.
	 */
	static final int PACKED_FORM_VERSION = 1287995501;

	/**
	 * A shared query with no field constraints; the static block gives it the constant op that
	 * marks it as non-constraining.
	 */
	public static final HolidayQuery TRUE = new HolidayQuery();

	/**
	 * Java-serialized form of an accessor: only the slot index is written, and readResolve maps it
	 * back to the shared ACCESSORS entry.
	 */
	public static class Slot
			implements WireCompatible, Externalizable
	{
		private static final long serialVersionUID
				= SerialVersionHelper.getUID(Slot.class);
		/**
		 * Index into ACCESSORS; an out-of-range value makes readResolve throw
		 * ArrayIndexOutOfBoundsException.
		 */
		private int _slot;

		/**
		 * Public no-arg constructor is required by Externalizable before readExternal fills the
		 * slot.
		 */
		public Slot()
		{
		}

		public Slot(int slot)
		{
			_slot = slot;
		}

		protected Object readResolve()
		{
			return ACCESSORS[_slot];
		}

		public void readExternal(ObjectInput in)
				throws ClassNotFoundException, IOException
		{
			_slot = IOUtil.readPackedUnsignedInt(in);
		}

		public void writeExternal(ObjectOutput out)
				throws IOException
		{
			IOUtil.writePackedUnsignedInt(out, _slot);
		}
	}

	protected Query newInstance()
	{
		return new HolidayQuery();
	}

	public Class getMatchingClass()
	{
		return Holiday.class;
	}

	private static abstract class AbstractAccessor
			implements Accessor, Serializable
	{
		private final int _slot;
		private final String _propertyName;
		private final Class _propertyType;
		/**
		 * Used only as a prototype for newInstance, never as a constrainer of its own.
		 */
		private final FieldConstrainer _constrainerPrototype;

		protected AbstractAccessor(int slot,
		                           String propertyName, Class propertyType,
		                           FieldConstrainer constrainerPrototype)
		{
			_slot = slot;
			_propertyName = propertyName;
			_propertyType = propertyType;
			_constrainerPrototype = constrainerPrototype;
		}

		/**
		 * @return the name of the field whose value is to be fetched via this Accessor.
		 */
		public String getPropertyName()
		{
			return _propertyName;
		}

		/**
		 * @return the Class of the field whose value is to be fetched via this Accessor.
		 */
		public Class getPropertyType()
		{
			return _propertyType;
		}

		/**
		 * @return a FieldConstrainer capable of refining our field.
		 */
		public FieldConstrainer getConstrainer()
		{
			// Each call returns a new constrainer of the prototype's kind, bound to a new
			// unconstrained query and to this accessor.
			return _constrainerPrototype.newInstance(new HolidayQuery(), this);
		}

		public Object writeReplace()
		{
			// The accessor itself is not written; its slot is written and resolved back on read.
			return new Slot(_slot);
		}

		public int hashCode()
		{
			// Combines property name and type name; the accessor list's hash, and so
			// serialVersionUID, depends on this.
			return _propertyName.hashCode() * 37 ^ _propertyType.getName().hashCode();
		}

		public static final P PACKER = new P();

		public Packer getPacker()
		{
			return PACKER;
		}

		public static class P
				extends AbstractPacker
		{
			public Object readPacked(PackedDataSource source)
					throws IOException
			{
				int packed = source.readInt();
				// A complemented version marks null; any other value besides the version is
				// treated as a corrupt stream.
				if (packed == ~PACKED_FORM_VERSION)
				{
					return null;
				}
				else if (packed != PACKED_FORM_VERSION)
				{
					throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + packed);
				}

				// The slot travels as one signed byte, so only indices 0 to 127 round-trip.
				byte slot = source.readByte();

				return ACCESSORS[slot];
			}

			public void writePacked(PackedDataSink sink, Object toBeWritten)
					throws IOException
			{
				if (toBeWritten == null)
				{
					sink.writeInt(~PACKED_FORM_VERSION);
				}
				else
				{
					sink.writeInt(PACKED_FORM_VERSION);
					sink.writeByte((byte) ((AbstractAccessor) toBeWritten)._slot);
				}
			}
		}
	}

	/**
	 * Each entry's slot argument equals its array index, for example "day" is slot 1 and
	 * ACCESSORS[1].
	 */
	public static final Accessor[] ACCESSORS = new Accessor[]
			{
					new AbstractAccessor(0, "PK", HolidayPK.class,
					                     new FieldConstrainer(null, null))
					{
						public Object getPropertyValue(Object instance)
						{
							return ((Holiday) instance).getPK();
						}
					},
					new AbstractAccessor(1, "day", Day.class,
					                     new ComparableFieldConstrainer(null, null))
					{
						public Object getPropertyValue(Object instance)
						{
							return ((Holiday) instance).getDay();
						}
					},
					new AbstractAccessor(2, "currency", Currency.class,
					                     new FieldConstrainer(null, null))
					{
						public Object getPropertyValue(Object instance)
						{
							return ((Holiday) instance).getCurrency();
						}
					},
			};

	/**
	 * Starts a constraint on the primary key, bound to a new empty query.
	 */
	public static FieldConstrainer PK()
	{
		return new FieldConstrainer(new HolidayQuery(), ACCESSORS[0]);
	}

	/**
	 * Returns a comparable constrainer, since Day values can be range-compared.
	 */
	public static ComparableFieldConstrainer day()
	{
		return new ComparableFieldConstrainer(new HolidayQuery(), ACCESSORS[1]);
	}

	public static FieldConstrainer currency()
	{
		return new FieldConstrainer(new HolidayQuery(), ACCESSORS[2]);
	}

	private static final long serialVersionUID;

	static
	{
		// constantOp for a non-constraining query must be '1'.
		TRUE.initConstantOp('1');

		// Mixing in the accessor list's hash changes the UID whenever a property name or type
		// changes.
		serialVersionUID = SerialVersionHelper.getUID(HolidayQuery.class)
				^ (Arrays.asList(ACCESSORS).hashCode() ^ 0x0e03367a);
	}

	public HolidayQuery()
	{
	}
}
