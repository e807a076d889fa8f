/*
 * Query type for House records. Each property has one accessor, held in the ACCESSORS array in
 * slot order. The static factories return constrainers that bind a fresh HouseQuery to one
 * accessor, the starting point for building a condition on that property. Accessors never
 * serialize themselves: Java serialization swaps in a Slot, and the packed form writes a byte
 * index. Both map back to the same array entries, so array positions must match each accessor's
 * slot number.
 */
package com.tallero.house;

import com.tallero.node.NodePKSet;
import com.sydatro.client.Query;
import com.sydatro.map.ImmutableProperties;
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

public class HouseQuery extends Query {
	static final int PACKED_FORM_VERSION = -571732610;

	/**
	 * A query whose operation is the constant '1', set once in the static block below.
	 */
	public static final HouseQuery TRUE = new HouseQuery();
	static {
		TRUE.initConstantOp('1');
	}

	/*
	 * Used to identify ACCESSORS items in serialization only
	 */
	public static class Slot implements WireCompatible, Externalizable {
		private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

		private int _slot;

		public Slot() {
			// needed for Externalizable
		}

		/**
		 * Holds an accessor's array index in place of the accessor, written as a packed unsigned
		 * int.
		 */
		public Slot(int slot) {
			_slot = slot;
		}

		protected Object readResolve() {
			// Resolves to the shared accessor at that index, so a deserialized accessor is the
			// same instance as the static one.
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
	 * Keeps an accessor's slot, property name and type, plus a prototype constrainer. Its hashCode
	 * and serial form depend only on the slot, name and type.
	 */
	private static abstract class AbstractAccessor implements Accessor, Serializable {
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
			// Each call builds a new constrainer from the prototype, bound to a new HouseQuery and
			// to this accessor.
			return _constrainerPrototype.newInstance(new HouseQuery(), this);
		}

		public Object writeReplace() {
			// Serializes as its slot number instead of its own fields.
			return new Slot(_slot);
		}

		public int hashCode() {
			// Uses only the name and the type's name, so the value is the same in every JVM. This
			// keeps the serialVersionUID below stable.
			return _propertyName.hashCode() * 37 ^ _propertyType.getName().hashCode();
		}

		public static final P PACKER = new P();

		public Packer getPacker() {
			return PACKER;
		}

		public static class P extends AbstractPacker {
			public Object readPacked(PackedDataSource in) throws IOException {
				int ver = in.readInt();
				switch (ver) {
				case 571732609:
					return null;
				case PACKED_FORM_VERSION:
					break;
				default:
					throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + ver);
				}
				// The slot is read as a signed byte and used directly as an array index, matching
				// the byte cast in writePacked, which gives 127 slots at most.
				byte slot = in.readByte();
				return ACCESSORS[slot];
			}

			public void writePacked(PackedDataSink out, Object obj) throws IOException {
				AbstractAccessor accessor = (AbstractAccessor) obj;
				if (obj == null) {
					out.writeInt(571732609);
				} else {
					out.writeInt(PACKED_FORM_VERSION);
					out.writeByte((byte) accessor._slot);
				}
			}
		}
	}

	/**
	 * Index i must hold the accessor created with slot i. nodes and allowedViewingNodes use
	 * ContainingFieldConstrainer because they hold sets of keys.
	 */
	public static final Accessor ACCESSORS[] = {

	new AbstractAccessor(0, "PK", HousePK.class, new FieldConstrainer(null, null)) {
		public Object getPropertyValue(Object obj) {
			return ((House) obj).getPK();
		}
	}

	, new AbstractAccessor(1, "shortName", String.class, new FieldConstrainer(null, null)) {
		public Object getPropertyValue(Object obj) {
			return ((House) obj).getShortName();
		}
	}

	, new AbstractAccessor(2, "longName", String.class, new FieldConstrainer(null, null)) {
		public Object getPropertyValue(Object obj) {
			return ((House) obj).getLongName();
		}
	}

	, new AbstractAccessor(3, "nodes", NodePKSet.class, new ContainingFieldConstrainer(null, null)) {
		public Object getPropertyValue(Object obj) {
			return ((House) obj).getNodes();
		}
	}

	, new AbstractAccessor(4, "allowedViewingNodes", NodePKSet.class, new ContainingFieldConstrainer(null, null)) {
		public Object getPropertyValue(Object obj) {
			return ((House) obj).getAllowedViewingNodes();
		}
	}

	, new AbstractAccessor(5, "superProperties", ImmutableProperties.class, new FieldConstrainer(null, null)) {
		public Object getPropertyValue(Object obj) {
			return ((House) obj).getSuperProperties();
		}
	}

	, new AbstractAccessor(6, "businessProperties", ImmutableProperties.class, new FieldConstrainer(null, null)) {
		public Object getPropertyValue(Object obj) {
			return ((House) obj).getBusinessProperties();
		}
	}

	};

	/**
	 * Mixes in the order-dependent hash of the accessor list, so renaming, retyping, adding or
	 * reordering accessors changes the serial version.
	 */
	private static final long serialVersionUID = SerialVersionHelper.getUID(HouseQuery.class) ^ Arrays.asList(
			ACCESSORS).hashCode();

	protected Query newInstance() {
		return new HouseQuery();
	}

	public Class getMatchingClass() {
		return House.class;
	}

	public static FieldConstrainer PK() {
		// Starts a condition on the key; the other factories differ only in the accessor index
		// and, for the two set properties, the constrainer type.
		return new FieldConstrainer(new HouseQuery(), ACCESSORS[0]);
	}

	public static FieldConstrainer shortName() {
		return new FieldConstrainer(new HouseQuery(), ACCESSORS[1]);
	}

	public static FieldConstrainer longName() {
		return new FieldConstrainer(new HouseQuery(), ACCESSORS[2]);
	}

	/**
	 * Returns a ContainingFieldConstrainer because the nodes property is a NodePKSet.
	 */
	public static ContainingFieldConstrainer nodes() {
		return new ContainingFieldConstrainer(new HouseQuery(), ACCESSORS[3]);
	}

	public static ContainingFieldConstrainer allowedViewingNodes() {
		return new ContainingFieldConstrainer(new HouseQuery(), ACCESSORS[4]);
	}

	public static FieldConstrainer superProperties() {
		return new FieldConstrainer(new HouseQuery(), ACCESSORS[5]);
	}

	public static FieldConstrainer businessProperties() {
		return new FieldConstrainer(new HouseQuery(), ACCESSORS[6]);
	}

}
