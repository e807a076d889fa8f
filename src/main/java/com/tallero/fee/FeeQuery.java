/*
 * Describes queries over Fee objects. A fixed table of accessors reads each Fee property, and
 * static factories pair one accessor with a fresh FeeQuery inside a constrainer that callers use
 * to build conditions. Each accessor's slot equals its index in ACCESSORS. Both Java serialization
 * (through Slot) and the packed form write only that slot, so reading back yields the same shared
 * accessor instance. The serialVersionUID mixes in the accessors' hash codes, so changing a
 * property's name or type changes it.
 */
package com.tallero.fee;

import com.tallero.node.NodePK;
import com.tallero.user.UserPK;
import com.sydatro.client.Query;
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

public class FeeQuery extends Query
{
  /**
   * Written ahead of each non-null accessor in packed form. readPacked rejects any other leading
   * value except the null marker, so this must change whenever the packed layout changes.
   */
  static final int PACKED_FORM_VERSION = -1244407703;
  /**
   * Shared constant query; the static block at the end calls initConstantOp('1') on it.
   */
  public static final FeeQuery TRUE = new FeeQuery();

  /**
   * Each entry's slot argument must equal its index here, because Slot.readResolve and
   * P.readPacked look accessors up by slot; reordering or inserting entries changes what stored
   * slots resolve to. Time, amount and type use comparable constrainer prototypes, and the other
   * properties use plain ones.
   */
  static final public Query.Accessor[] ACCESSORS =
  {
      new AbstractAccessor(0, "PK", FeePK.class, new Query.FieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return ((Fee) o).getPK();
        }
      },
      new AbstractAccessor(1, "startTime", long.class, new Query.ComparableFieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          // Primitive values are boxed so that every accessor returns an Object.
          return Long.valueOf(((Fee) o).getStartTime());
        }
      },
      new AbstractAccessor(2, "endTime", long.class, new Query.ComparableFieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return Long.valueOf(((Fee) o).getEndTime());
        }
      },
      new AbstractAccessor(3, "eligibleForDeletion", boolean.class, new Query.FieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return Boolean.valueOf(((Fee) o).isEligibleForDeletion());
        }
      },
      new AbstractAccessor(4, "feeName", String.class, new Query.FieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return ((Fee) o).getFeeName();
        }
      },
      new AbstractAccessor(5, "feeAmount", DecimalValue.class, new Query.ComparableFieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return ((Fee) o).getFeeAmount();
        }
      },
      new AbstractAccessor(6, "feeCurrency", Currency.class, new Query.FieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return ((Fee) o).getFeeCurrency();
        }
      },
      new AbstractAccessor(7, "type", char.class, new Query.ComparableFieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return Character.valueOf(((Fee) o).getType());
        }
      },
      new AbstractAccessor(8, "payingNode", NodePK.class, new Query.FieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return ((Fee) o).getPayingNode();
        }
      },
      new AbstractAccessor(9, "payingUser", UserPK.class, new Query.FieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return ((Fee) o).getPayingUser();
        }
      },
      new AbstractAccessor(10, "collectingNode", NodePK.class, new Query.FieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return ((Fee) o).getCollectingNode();
        }
      },
      new AbstractAccessor(11, "feeProperties", ImmutableProperties.class, new Query.FieldConstrainer(null, null))
      {
        public Object getPropertyValue(Object o)
        {
          return ((Fee) o).getFeeProperties();
        }
      },
  };


  /**
   * Serializable base for the accessors. The constrainer passed in is a prototype with null query
   * and accessor, and it is only used to make new bound instances.
   */
  private static abstract class AbstractAccessor implements Query.Accessor, Serializable
  {
    private final int _slot;
    private final String _propertyName;
    private final Class _propertyType;
    private final Query.FieldConstrainer _constrainerPrototype;

    protected AbstractAccessor(int slot, String propertyName, Class propertyType, Query.FieldConstrainer constrainer)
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

    public Query.FieldConstrainer getConstrainer()
    {
      // Asks the prototype for a new constrainer bound to a new FeeQuery and this accessor, so
      // each call starts a separate query.
      return _constrainerPrototype.newInstance(new FeeQuery(), this);
    }

    public Object writeReplace()
    {
      // Java serialization writes a Slot holding only the index in place of the accessor;
      // Slot.readResolve maps it back to the shared ACCESSORS entry.
      return new Slot(_slot);
    }

    @Override
    public int hashCode()
    {
      // Multiplication binds tighter than XOR, so this is (nameHash * 37) ^ typeNameHash. It feeds
      // the list hash used in FeeQuery's serialVersionUID.
      return _propertyName.hashCode() * 37 ^ _propertyType.getName().hashCode();
    }

    /**
     * "Packer" for the <code>AbstractAccessor</code> class. Persists an accessor
     * object by storing its slot number and does a simple array lookup to
     * restore an accessor from a slot number at read time.
     *
     * @see    FeeQuery
     */
    public static final P PACKER = new P();

    public Packer getPacker()
    {
      return PACKER;
    }

    public static class P extends AbstractPacker
    {
      @Override
      public Object readPacked(PackedDataSource source)
      throws IOException
      {
        // The leading int is either the null marker or PACKED_FORM_VERSION. The two values differ,
        // so a reader can tell them apart, and anything else is reported as a corrupt stream.
        final int version = source.readInt();
        // marker written for a null accessor
        if (version == 1244407702)
          return null;

        if (version != PACKED_FORM_VERSION)
          throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);

        // The slot comes back as a signed byte, so only slots 0 to 127 round-trip. Indexing
        // ACCESSORS returns the shared instance, and an out-of-range slot throws
        // ArrayIndexOutOfBoundsException.
        final byte slot = source.readByte();
        return ACCESSORS[slot];
      }

      @Override
      public void writePacked(PackedDataSink sink, Object o)
      throws IOException
      {
        // A null accessor is written as the marker alone with no slot byte. readPacked mirrors
        // this by returning null before it reads a slot.
        if (o == null)
          sink.writeInt(1244407702);
        else
        {
          sink.writeInt(PACKED_FORM_VERSION);
          // The byte cast keeps only the low 8 bits; slot 11, for example, is written as byte 11.
          sink.writeByte((byte) (((AbstractAccessor) o)._slot));
        }
      }
    }
  }

  @Override
  protected Query newInstance()
  {
    return new FeeQuery();
  }

  @Override
  public Class getMatchingClass()
  {
    return Fee.class;
  }

  /**
   * Each factory builds a constrainer on a new FeeQuery for one ACCESSORS entry, whose index must
   * match the property the method names. The comparable factories return
   * ComparableFieldConstrainer, matching the prototype held in that entry.
   */
  public static Query.FieldConstrainer PK()
  {
    return new Query.FieldConstrainer(new FeeQuery(), ACCESSORS[0]);
  }

  public static Query.ComparableFieldConstrainer startTime()
  {
    return new Query.ComparableFieldConstrainer(new FeeQuery(), ACCESSORS[1]);
  }

  public static Query.ComparableFieldConstrainer endTime()
  {
    return new Query.ComparableFieldConstrainer(new FeeQuery(), ACCESSORS[2]);
  }

  public static Query.FieldConstrainer eligibleForDeletion()
  {
    return new Query.FieldConstrainer(new FeeQuery(), ACCESSORS[3]);
  }

  public static Query.FieldConstrainer feeName()
  {
    return new Query.FieldConstrainer(new FeeQuery(), ACCESSORS[4]);
  }

  public static Query.ComparableFieldConstrainer feeAmount()
  {
    return new Query.ComparableFieldConstrainer(new FeeQuery(), ACCESSORS[5]);
  }

  public static Query.FieldConstrainer feeCurrency()
  {
    return new Query.FieldConstrainer(new FeeQuery(), ACCESSORS[6]);
  }

  public static Query.ComparableFieldConstrainer type()
  {
    return new Query.ComparableFieldConstrainer(new FeeQuery(), ACCESSORS[7]);
  }

  public static Query.FieldConstrainer payingNode()
  {
    return new Query.FieldConstrainer(new FeeQuery(), ACCESSORS[8]);
  }

  public static Query.FieldConstrainer payingUser()
  {
    return new Query.FieldConstrainer(new FeeQuery(), ACCESSORS[9]);
  }

  public static Query.FieldConstrainer collectingNode()
  {
    return new Query.FieldConstrainer(new FeeQuery(), ACCESSORS[10]);
  }

  public static Query.FieldConstrainer feeProperties()
  {
    return new Query.FieldConstrainer(new FeeQuery(), ACCESSORS[11]);
  }

  /**
   * Serialized form of an accessor, produced by AbstractAccessor.writeReplace. It carries only the
   * slot index and resolves back to the shared accessor on read.
   */
  public static class Slot implements WireCompatible, Externalizable
  {
    private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);
    private int _slot;

    // required no-arg constructor
    public Slot()
    {
    }

    public Slot(int slot)
    {
      _slot = slot;
    }

    protected Object readResolve()
    {
      // Java serialization calls this after readExternal and replaces the Slot with
      // ACCESSORS[_slot], so identity comparisons against the shared accessors hold after a round
      // trip.
      return ACCESSORS[_slot];
    }

    public void readExternal
    (ObjectInput input)
    throws ClassNotFoundException, IOException
    {
      // Here the slot travels as a packed unsigned int, unlike the one-byte form in P; both forms
      // depend on ACCESSORS keeping its order.
      _slot = IOUtil.readPackedUnsignedInt(input);
    }

    public void writeExternal
    (ObjectOutput output)
    throws IOException
    {
      IOUtil.writePackedUnsignedInt(output, _slot);
    }
  }

  static
  {
    // Static initializers run in textual order, so ACCESSORS is already set when this runs.
    TRUE.initConstantOp('1');
  }


  /**
   * Arrays.asList(...).hashCode() combines the accessors' hashCode values. Renaming a property or
   * changing its type therefore changes this UID, and FeeQuery data serialized before the change
   * can no longer be read.
   */
  private static final long serialVersionUID = SerialVersionHelper.getUID(FeeQuery.class) ^ Arrays.asList(ACCESSORS).hashCode();
}
