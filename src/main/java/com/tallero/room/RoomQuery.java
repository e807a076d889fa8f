/*
 * Describes queries over Room objects. A fixed, ordered table of accessors reads each Room
 * property, and static factories hand out constrainers that bind a fresh RoomQuery to one
 * accessor. An accessor's slot number is its index in ACCESSORS. Java serialization (through Slot)
 * and the packed form (through P) both send only that index, so the reading side gets back the
 * shared accessor object. The table's contents are also folded into the serial version UID, so
 * changing a property's name, type or position changes the class's wire identity.
 */
package com.tallero.room;

import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.gbook.GlobalBookPK;
import com.sydatro.client.Query;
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

public class RoomQuery extends Query
{
  /**
   * Shared constant query. Static initializers run in textual order, so this is built and set up
   * before ACCESSORS is assigned.
   */
  public static final RoomQuery TRUE = new RoomQuery();

  static
  {
    TRUE.initConstantOp('1');
  }

  /**
   * Serialized form of an accessor: only the slot index crosses the stream, and readResolve swaps
   * it for the table entry on the reading side.
   */
  public static class Slot implements WireCompatible, Externalizable
  {
    private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

    private int _slot;

    /**
     * Externalizable requires a public no-argument constructor, because it builds the object
     * before calling readExternal.
     */
    public Slot() {}
    public Slot(int slot) { _slot = slot; }

    /**
     * Returns the shared accessor at the index read, so deserialized accessors are the same
     * objects as those in ACCESSORS; an index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Object readResolve() { return ACCESSORS[_slot]; }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
    {
      // Must mirror writeExternal: one packed unsigned int and nothing else.
      _slot = IOUtil.readPackedUnsignedInt(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      IOUtil.writePackedUnsignedInt(out, _slot);
    }

  } // end class Slot

  /**
   * Each entry's slot argument must equal its array index, because Slot, the packer and the static
   * factories all index this array by slot. Decimal, int and long fields carry a
   * ComparableFieldConstrainer prototype; the rest carry a plain FieldConstrainer.
   */
  public static final Accessor[] ACCESSORS =
  {

    new AbstractAccessor(0, "PK", RoomPK.class, new FieldConstrainer(null, null))
    {
      // Casts the argument to Room, so any other type throws ClassCastException; every accessor
      // below follows the same pattern.
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getPK();
      }
    },

    new AbstractAccessor(1, "symbol", String.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getSymbol();
      }
    },

    new AbstractAccessor(2, "tenor", String.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getTenor();
      }
    },

    new AbstractAccessor(3, "currencyPair", CurrencyPairPK.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getCurrencyPair();
      }
    },

    new AbstractAccessor(4, "currencyPairInverted", boolean.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        // The boolean result is autoboxed because the method returns Object; the int and long
        // properties below are boxed the same way.
        return ((Room) instance).isCurrencyPairInverted();
      }
    },

    new AbstractAccessor(5, "globalBook", GlobalBookPK.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getGlobalBook();
      }
    },

    new AbstractAccessor(6, "fixedName", String.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getFixedName();
      }
    },

    new AbstractAccessor(7, "relativeName", String.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getRelativeName();
      }
    },

    new AbstractAccessor(8, "lotCurrency", Currency.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getLotCurrency();
      }
    },

    new AbstractAccessor(9, "quotedCurrency", Currency.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getQuotedCurrency();
      }
    },

    new AbstractAccessor(10, "lotSize", DecimalValue.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getLotSize();
      }
    },

    new AbstractAccessor(11, "priceIncrement", DecimalValue.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getPriceIncrement();
      }
    },

    new AbstractAccessor(12, "onePip", DecimalValue.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getOnePip();
      }
    },

    new AbstractAccessor(13, "displayPrecision", int.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getDisplayPrecision();
      }
    },

    new AbstractAccessor(14, "settlementTime", long.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getSettlementTime();
      }
    },

    new AbstractAccessor(15, "tradingSessionRule", String.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getTradingSessionRule();
      }
    },

    new AbstractAccessor(16, "tradingSessionTime", long.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getTradingSessionTime();
      }
    },

    new AbstractAccessor(17, "businessDaysFromNow", int.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getBusinessDaysFromNow();
      }
    },

    new AbstractAccessor(18, "calendarDaysFromNow", int.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getCalendarDaysFromNow();
      }
    },

    new AbstractAccessor(19, "businessDaysFromSpot", int.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getBusinessDaysFromSpot();
      }
    },

    new AbstractAccessor(20, "calendarDaysFromSpot", int.class, new ComparableFieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).getCalendarDaysFromSpot();
      }
    },

    new AbstractAccessor(21, "active", boolean.class, new FieldConstrainer(null, null))
    {
      @Override
      public Object getPropertyValue(Object instance)
      {
        return ((Room) instance).isActive();
      }
    }

  };

  /**
   * XORs the class UID with the list hash of the accessors. A List hash depends on element order,
   * and AbstractAccessor.hashCode depends on name and type name, so renaming, retyping or
   * reordering a property yields a different UID.
   */
  private static final long serialVersionUID = SerialVersionHelper.getUID(RoomQuery.class)
    ^ Arrays.asList(ACCESSORS).hashCode();

  /**
   * Returns a new RoomQuery for the base class to use as another instance of this concrete type.
   */
  protected Query newInstance() { return new RoomQuery(); }
  public Class getMatchingClass() { return Room.class; }

  /**
   * Each factory creates a new RoomQuery and pairs it with the accessor for its property. The
   * index used must match that accessor's slot; for example, symbol() uses ACCESSORS[1], whose
   * slot is 1.
   */
  public static FieldConstrainer PK() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[0]); }
  public static FieldConstrainer symbol() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[1]); }
  public static FieldConstrainer tenor() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[2]); }
  public static FieldConstrainer currencyPair() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[3]); }
  public static FieldConstrainer currencyPairInverted() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[4]); }
  public static FieldConstrainer globalBook() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[5]); }
  public static FieldConstrainer fixedName() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[6]); }
  public static FieldConstrainer relativeName() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[7]); }
  public static FieldConstrainer lotCurrency() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[8]); }
  public static FieldConstrainer quotedCurrency() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[9]); }
  /**
   * Decimal, int and long properties get a ComparableFieldConstrainer, matching the prototype
   * chosen in ACCESSORS for the same slot.
   */
  public static ComparableFieldConstrainer lotSize() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[10]); }
  public static ComparableFieldConstrainer priceIncrement() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[11]); }
  public static ComparableFieldConstrainer onePip() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[12]); }
  public static ComparableFieldConstrainer displayPrecision() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[13]); }
  public static ComparableFieldConstrainer settlementTime() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[14]); }
  public static FieldConstrainer tradingSessionRule() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[15]); }
  public static ComparableFieldConstrainer tradingSessionTime() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[16]); }
  public static ComparableFieldConstrainer businessDaysFromNow() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[17]); }
  public static ComparableFieldConstrainer calendarDaysFromNow() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[18]); }
  public static ComparableFieldConstrainer businessDaysFromSpot() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[19]); }
  public static ComparableFieldConstrainer calendarDaysFromSpot() { return new ComparableFieldConstrainer(new RoomQuery(), ACCESSORS[20]); }
  public static FieldConstrainer active() { return new FieldConstrainer(new RoomQuery(), ACCESSORS[21]); }

  // --- packing code --------------------------------------------------------

  static final int PACKED_FORM_VERSION = -1543969421;

  /**
   * Base for every entry in ACCESSORS. It holds a slot, name, type and constrainer prototype, and
   * serializes as its slot alone, both through writeReplace and through the packer P, which writes
   * the int header PACKED_FORM_VERSION before the slot byte.
   */
  private static abstract class AbstractAccessor implements Accessor, Serializable
  {
    private final int _slot;
    private final String _propertyName;
    private final Class _propertyType;
    private final FieldConstrainer _constrainerPrototype;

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

    @Override
    public String getPropertyName() { return _propertyName; }
    @Override
    public Class getPropertyType() { return _propertyType; }
    /**
     * The stored prototype is only a template built with a null query and accessor; each call asks
     * it for a new constrainer tied to a new RoomQuery and this accessor.
     */
    @Override
    public FieldConstrainer getConstrainer() { return _constrainerPrototype.newInstance(new RoomQuery(), this); }
    /**
     * Java serialization writes a Slot instead of this object, and Slot.readResolve maps it back
     * to the table entry.
     */
    public Object writeReplace() { return new Slot(_slot); }
    /**
     * Uses only the name and type name, which is why the accessor list hash in serialVersionUID
     * tracks those two values.
     */
    @Override
    public int hashCode() { return (_propertyName.hashCode() * 37) ^ _propertyType.getName().hashCode(); }

    /**
     * Single packer instance returned by every accessor's getPacker.
     */
    public static final P PACKER = new P();

    public Packer getPacker() { return PACKER; }

    public static class P extends AbstractPacker
    {
      @Override
      public Object readPacked(PackedDataSource in) throws IOException
      {
        // Reads the int header first. The separate null marker yields null, any other value
        // besides PACKED_FORM_VERSION fails with StreamCorruptedException, and only a match goes
        // on to read the slot.
        int version = in.readInt();
        if (version == 1543969420) return null;
        if (version != PACKED_FORM_VERSION)
          throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);

        // One signed byte indexes the 22-entry table, so byte 10, for example, returns the lotSize
        // accessor; an index past the end throws ArrayIndexOutOfBoundsException.
        byte slot = in.readByte();
        return ACCESSORS[slot];
      }

      @Override
      public void writePacked(PackedDataSink out, Object object) throws IOException
      {
        // Null is written as the marker int alone, with no slot byte, matching the early return in
        // readPacked.
        if (object == null)
        {
          out.writeInt(1543969420);
          return;
        }

        out.writeInt(PACKED_FORM_VERSION);
        // The cast throws ClassCastException for any object that is not an AbstractAccessor; slots
        // up to 127 survive the byte cast unchanged.
        out.writeByte((byte) ((AbstractAccessor) object)._slot);
      }
    }

  } // end static class AbstractAccessor

  // ------------------------------------------------------------------------

}
