/*
 * Builds queries over Book objects and turns them into queries over rooms. Static factory methods
 * return field constrainers bound to entries of the ACCESSORS table, and each accessor reads one
 * property of a Book, either from the book itself or from its room value. An accessor's slot
 * number is its identity everywhere in this class: the factories index ACCESSORS by it, the packer
 * writes it as one byte, and Java serialization carries it in a Slot that resolves back to the
 * same table entry. getRoomQuery walks a BookQuery expression tree and rebuilds it as the matching
 * RoomQuery, limited to active rooms. The serialVersionUID is derived from the accessor table, so
 * changing the set of properties changes it.
 */
package com.tallero.book;

import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.room.RoomPK;
import com.tallero.room.RoomQuery;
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
import java.util.Arrays;
import java.util.Collection;

/**
 * Query subclass whose accessors all read from a Book; every constraint built through the
 * factories below carries one of the ACCESSORS entries.
 */
public class BookQuery
    extends Query
{


    public BookQuery()
    {
    }


    /**
     * Internal constructor used by newInstance, the TRUE and FALSE constants and every factory
     * method; each call in this class passes 0.
     */
    private BookQuery(byte ignore)
    {
        if (ignore != 0)
        {
            throw new java.lang.IllegalArgumentException();
        }
    }


    /**
     * Hands the Query base class a new, unconstrained BookQuery of the same concrete type.
     */
    @Override
    protected Query newInstance()
    {
        return new BookQuery((byte) 0);
    }


    @Override
    public Class getMatchingClass()
    {
        return Book.class;
    }


    /**
     * TRUE and FALSE are separate instances whose only difference is the constant op set in the
     * static block; getRoomQueryInternal maps op '1' to RoomQuery.TRUE and op '0' to its negation.
     */
    public static final BookQuery TRUE = new BookQuery((byte) 0);
    public static final BookQuery FALSE = new BookQuery((byte) 0);
    static
    {
        // Runs immediately after the two fields above are assigned, since static initializers run
        // in source order, so the constants carry their ops before any other code can reach them.
        TRUE.initConstantOp('1');
        FALSE.initConstantOp('0');
    }


    /**
     * Each factory pairs a fresh BookQuery with the accessor at one index, and that index must
     * equal the slot the accessor was built with, because the packer and Slot resolve accessors by
     * slot; PK through quotedCurrency (slots 0 to 7) get a plain FieldConstrainer.
     */
    public static FieldConstrainer PK()
    {
        return new FieldConstrainer(new BookQuery((byte) 0), ACCESSORS[0]);
    }


    public static FieldConstrainer room()
    {
        return new FieldConstrainer(new BookQuery((byte) 0), ACCESSORS[1]);
    }


    public static FieldConstrainer currencyPair()
    {
        return new FieldConstrainer(new BookQuery((byte) 0), ACCESSORS[2]);
    }


    public static FieldConstrainer currencyPairInverted()
    {
        return new FieldConstrainer(new BookQuery((byte) 0), ACCESSORS[3]);
    }


    public static FieldConstrainer roomFixedName()
    {
        return new FieldConstrainer(new BookQuery((byte) 0), ACCESSORS[4]);
    }


    public static FieldConstrainer roomRelativeName()
    {
        return new FieldConstrainer(new BookQuery((byte) 0), ACCESSORS[5]);
    }


    public static FieldConstrainer lotCurrency()
    {
        return new FieldConstrainer(new BookQuery((byte) 0), ACCESSORS[6]);
    }


    public static FieldConstrainer quotedCurrency()
    {
        return new FieldConstrainer(new BookQuery((byte) 0), ACCESSORS[7]);
    }


    /**
     * Slots 8 to 20 get a ComparableFieldConstrainer, which adds ordering comparisons;
     * getRoomQueryInternal casts to this type for the ops '<', '>', '[' and ']'.
     */
    public static ComparableFieldConstrainer lotSize()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[8]);
    }


    public static ComparableFieldConstrainer priceIncrement()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[9]);
    }


    public static ComparableFieldConstrainer onePip()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[10]);
    }


    public static ComparableFieldConstrainer displayPrecision()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[11]);
    }


    public static ComparableFieldConstrainer settlementTime()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[12]);
    }


    public static ComparableFieldConstrainer tradingSessionRule()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[13]);
    }


    public static ComparableFieldConstrainer tradingSessionTime()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[14]);
    }


    public static ComparableFieldConstrainer businessDaysFromNow()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[15]);
    }


    public static ComparableFieldConstrainer calendarDaysFromNow()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[16]);
    }


    public static ComparableFieldConstrainer businessDaysFromSpot()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[17]);
    }


    public static ComparableFieldConstrainer calendarDaysFromSpot()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[18]);
    }


    public static ComparableFieldConstrainer symbol()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[19]);
    }


    public static ComparableFieldConstrainer tenor()
    {
        return new ComparableFieldConstrainer(new BookQuery((byte) 0), ACCESSORS[20]);
    }



    /**
     * Base for every entry in ACCESSORS; it holds the slot and supplies the hash, packing and
     * serialization behaviour shared by all of them.
     */
    private abstract static class AbstractAccessor
        implements Accessor, Serializable
    {

        /**
         * The slot is the accessor's index in ACCESSORS, so ACCESSORS[_slot] is always this
         * object.
         */
        protected AbstractAccessor(int accessorSlot)
        {
            _slot = accessorSlot;
        }

        private int _slot;

        /**
         * Java serialization calls writeReplace, so only a Slot holding the index is written;
         * Slot.readResolve swaps it back to the ACCESSORS entry, and a deserialized accessor is
         * the same instance as the local one.
         */
        public Object writeReplace()
        {
            return new Slot(_slot);
        }

        @Override
        public int hashCode()
        {
            // Depends only on the property name and the type's class name, not on the slot or
            // object identity; the serialVersionUID of BookQuery folds these hashes together.
            return ((getPropertyName().hashCode() * 37)
                    ^ getPropertyType().getName().hashCode());
        }

        /**
         * One shared, stateless packer instance serves every accessor.
         */
        public static final P PACKER = new P();

        public Packer getPacker()
        {
            return PACKER;
        }

        public static class P extends AbstractPacker
        {
            // -34 marks a null accessor on the wire
            @Override
            public Object readPacked(PackedDataSource source)
                throws IOException
            {
                // Exactly one byte is read; any value other than -34 is used directly as an index,
                // so a byte outside 0 to 20 throws ArrayIndexOutOfBoundsException.
                byte b = source.readByte();
                return (b == -34
                        ? null
                        : ACCESSORS[b]);
            }
            @Override
            public void writePacked(PackedDataSink sink, Object v)
                throws IOException
            {
                // Slots run from 0 to 20, so the cast to byte keeps them intact; a non-null value
                // that is not an AbstractAccessor throws ClassCastException.
                sink.writeByte((byte) (v == null ? -34 : ((AbstractAccessor) v)._slot));
            }
        }
    }


    /**
     * Serialized form of an accessor that carries only its index into ACCESSORS.
     */
    public static class Slot
        implements WireCompatible, Externalizable
    {
        /**
         * Taken from the helper for Slot.class alone, so unlike BookQuery's UID it does not change
         * with the accessor table.
         */
        private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);

        /**
         * Externalizable needs a public no-argument constructor; deserialization creates the
         * object through it and then calls readExternal to fill _slot.
         */
        public Slot()
        {
        }

        public Slot(int slot)
        {
            _slot = slot;
        }

        private int _slot;

        /**
         * Returns the shared table entry instead of this object, so identity comparisons against
         * ACCESSORS entries keep working after a round trip.
         */
        public Object readResolve()
        {
            return ACCESSORS[_slot];
        }

        @Override
        public void readExternal(ObjectInput in)
            throws ClassNotFoundException, IOException
        {
            // Reads the same packed unsigned encoding that writeExternal writes; the index is the
            // only field on the stream.
            _slot = IOUtil.readPackedUnsignedInt(in);
        }

        public void writeExternal(ObjectOutput out)
            throws IOException
        {
            IOUtil.writePackedUnsignedInt(out, _slot);
        }
    }


    /**
     * Entry i is built with slot i; since the packer and Slot send only these indices, inserting
     * or reordering entries changes what existing packed or serialized data resolves to, and it
     * also changes serialVersionUID.
     */
    public static final Accessor[] ACCESSORS =
    {
        new AbstractAccessor(0) {
            public String getPropertyName() {
                return "PK";
            }
            public Class getPropertyType() {
                return BookPK.class;
            }
            public Object getPropertyValue(Object target) {
                // PK and room are read straight from the Book; every accessor from slot 2 on reads
                // through getRoomValue(), so those properties describe the book's room.
                return ((Book) target).getPK();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.PK();
            }
        },
        new AbstractAccessor(1) {
            public String getPropertyName() {
                return "room";
            }
            public Class getPropertyType() {
                return RoomPK.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoom();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.room();
            }
        },
        new AbstractAccessor(2) {
            public String getPropertyName() {
                return "currencyPair";
            }
            public Class getPropertyType() {
                return CurrencyPairPK.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getCurrencyPair();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.currencyPair();
            }
        },
        new AbstractAccessor(3) {
            public String getPropertyName() {
                return "currencyPairInverted";
            }
            public Class getPropertyType() {
                // The declared type is the primitive boolean class, while getPropertyValue returns
                // the autoboxed Boolean; the int and long accessors below work the same way.
                return boolean.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().isCurrencyPairInverted();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.currencyPairInverted();
            }
        },
        new AbstractAccessor(4) {
            public String getPropertyName() {
                return "roomFixedName";
            }
            public Class getPropertyType() {
                return String.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getFixedName();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.roomFixedName();
            }
        },
        new AbstractAccessor(5) {
            public String getPropertyName() {
                return "roomRelativeName";
            }
            public Class getPropertyType() {
                return String.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getRelativeName();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.roomRelativeName();
            }
        },
        new AbstractAccessor(6) {
            public String getPropertyName() {
                return "lotCurrency";
            }
            public Class getPropertyType() {
                return Currency.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getLotCurrency();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.lotCurrency();
            }
        },
        new AbstractAccessor(7) {
            public String getPropertyName() {
                return "quotedCurrency";
            }
            public Class getPropertyType() {
                return Currency.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getQuotedCurrency();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.quotedCurrency();
            }
        },
        new AbstractAccessor(8) {
            public String getPropertyName() {
                return "lotSize";
            }
            public Class getPropertyType() {
                return DecimalValue.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getLotSize();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.lotSize();
            }
        },
        new AbstractAccessor(9) {
            public String getPropertyName() {
                return "priceIncrement";
            }
            public Class getPropertyType() {
                return DecimalValue.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getPriceIncrement();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.priceIncrement();
            }
        },
        new AbstractAccessor(10) {
            public String getPropertyName() {
                return "onePip";
            }
            public Class getPropertyType() {
                return DecimalValue.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getOnePip();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.onePip();
            }
        },
        new AbstractAccessor(11) {
            public String getPropertyName() {
                return "displayPrecision";
            }
            public Class getPropertyType() {
                return int.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getDisplayPrecision();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.displayPrecision();
            }
        },
        new AbstractAccessor(12) {
            public String getPropertyName() {
                return "settlementTime";
            }
            public Class getPropertyType() {
                return long.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getSettlementTime();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.settlementTime();
            }
        },
        new AbstractAccessor(13) {
            public String getPropertyName() {
                return "tradingSessionRule";
            }
            public Class getPropertyType() {
                return String.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getTradingSessionRule();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.tradingSessionRule();
            }
        },
        new AbstractAccessor(14) {
            public String getPropertyName() {
                return "tradingSessionTime";
            }
            public Class getPropertyType() {
                return long.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getTradingSessionTime();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.tradingSessionTime();
            }
        },
        new AbstractAccessor(15) {
            public String getPropertyName() {
                return "businessDaysFromNow";
            }
            public Class getPropertyType() {
                return int.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getBusinessDaysFromNow();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.businessDaysFromNow();
            }
        },
        new AbstractAccessor(16) {
            public String getPropertyName() {
                return "calendarDaysFromNow";
            }
            public Class getPropertyType() {
                return int.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getCalendarDaysFromNow();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.calendarDaysFromNow();
            }
        },
        new AbstractAccessor(17) {
            public String getPropertyName() {
                return "businessDaysFromSpot";
            }
            public Class getPropertyType() {
                return int.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getBusinessDaysFromSpot();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.businessDaysFromSpot();
            }
        },
        new AbstractAccessor(18) {
            public String getPropertyName() {
                return "calendarDaysFromSpot";
            }
            public Class getPropertyType() {
                return int.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getCalendarDaysFromSpot();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.calendarDaysFromSpot();
            }
        },
        new AbstractAccessor(19) {
            public String getPropertyName() {
                return "symbol";
            }
            public Class getPropertyType() {
                return String.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getSymbol();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.symbol();
            }
        },
        new AbstractAccessor(20) {
            public String getPropertyName() {
                return "tenor";
            }
            public Class getPropertyType() {
                return String.class;
            }
            public Object getPropertyValue(Object target) {
                return ((Book) target).getRoomValue().getTenor();
            }
            public Query.FieldConstrainer getConstrainer() {
                return BookQuery.tenor();
            }
        },
    };



    /**
     * Arrays.asList(...).hashCode() combines the element hashes in order, starting at 1 and
     * computing 31 * h + element hash for each, so renaming, retyping, adding or reordering
     * accessors changes the UID; this field must stay below ACCESSORS because static initializers
     * run in source order and ACCESSORS would still be null above it.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(BookQuery.class)
        ^ Arrays.asList(ACCESSORS).hashCode();



    /**
     * Translates the whole tree and then ANDs on a room-level active = TRUE constraint, so the
     * result only matches active rooms even when the book query was TRUE.
     */
    public static Query getRoomQuery(Query bookQuery)
    {
        return getRoomQueryInternal(bookQuery, true).and(RoomQuery.active().isEqual(Boolean.TRUE));
    }


    /**
     * Recursive translation of one query node: constants, negation, AND and OR keep their shape,
     * and each leaf constraint is rebuilt on the room property that the book accessor reads; the
     * inclusive flag flips at each negation and passes unchanged through AND and OR.
     */
    private static Query getRoomQueryInternal(Query bookQuery, boolean inclusive)
    {
        switch(bookQuery.getOp())
        {
            case '1':
                return RoomQuery.TRUE;
            case '0':
                return RoomQuery.TRUE.not();
            case '~':
                // The inner query is translated first and then negated, so NOT(lotSize < x)
                // becomes NOT(RoomQuery lotSize < x).
                return getRoomQueryInternal(bookQuery.getUnaryInput(), !inclusive).not();
            default:
                {
                    // Leaves must be value or membership constraints; any other node type with an
                    // unrecognised op ends here with a RuntimeException.
                    if (!bookQuery.isMembershipConstraint() && !bookQuery.isValueConstraint())
                    {
                        throw new RuntimeException(
                            "BookManager.getRoomQuery: unexpected query type: " +
                            bookQuery);
                    }

                    FieldConstrainer constrainer;
                    // For the ops that compare against a value this is a single value; for 'n' it
                    // is the collection that is cast below.
                    Object value = bookQuery.getValueConstraintRhs();
                    String propertyName = bookQuery.getPropertyName();

                    // The names tested here match the getPropertyName results in ACCESSORS, so
                    // adding an accessor without a branch here makes the final else throw.
                    if (propertyName.equals("PK"))
                    {
                        constrainer = RoomQuery.PK();
                        // A book key becomes a room key built from its lock-order minor part, so a
                        // PK constraint on the book becomes a PK constraint on its room.
                        value = RoomPK.get(((BookPK) value).getLockOrderMinor());
                    }
                    else if (propertyName.equals("room"))
                    {
                        // The room property already holds a RoomPK, so the value passes through
                        // unchanged against the room's PK.
                        constrainer = RoomQuery.PK();
                    }
                    else if (propertyName.equals("currencyPair"))
                    {
                        // From here on each branch maps the book property to the room property its
                        // accessor reads through getRoomValue; roomFixedName and roomRelativeName
                        // map to fixedName and relativeName without the prefix.
                        constrainer = RoomQuery.currencyPair();
                    }
                    else if (propertyName.equals("currencyPairInverted"))
                    {
                        constrainer = RoomQuery.currencyPairInverted();
                    }
                    else if (propertyName.equals("roomFixedName"))
                    {
                        constrainer = RoomQuery.fixedName();
                    }
                    else if (propertyName.equals("roomRelativeName"))
                    {
                        constrainer = RoomQuery.relativeName();
                    }
                    else if (propertyName.equals("lotCurrency"))
                    {
                        constrainer = RoomQuery.lotCurrency();
                    }
                    else if (propertyName.equals("quotedCurrency"))
                    {
                        constrainer = RoomQuery.quotedCurrency();
                    }
                    else if (propertyName.equals("lotSize"))
                    {
                        constrainer = RoomQuery.lotSize();
                    }
                    else if (propertyName.equals("priceIncrement"))
                    {
                        constrainer = RoomQuery.priceIncrement();
                    }
                    else if (propertyName.equals("onePip"))
                    {
                        constrainer = RoomQuery.onePip();
                    }
                    else if (propertyName.equals("displayPrecision"))
                    {
                        constrainer = RoomQuery.displayPrecision();
                    }
                    else if (propertyName.equals("settlementTime"))
                    {
                        constrainer = RoomQuery.settlementTime();
                    }
                    else if (propertyName.equals("tradingSessionRule"))
                    {
                        constrainer = RoomQuery.tradingSessionRule();
                    }
                    else if (propertyName.equals("tradingSessionTime"))
                    {
                        constrainer = RoomQuery.tradingSessionTime();
                    }
                    else if (propertyName.equals("businessDaysFromNow"))
                    {
                        constrainer = RoomQuery.businessDaysFromNow();
                    }
                    else if (propertyName.equals("calendarDaysFromNow"))
                    {
                        constrainer = RoomQuery.calendarDaysFromNow();
                    }
                    else if (propertyName.equals("businessDaysFromSpot"))
                    {
                        constrainer = RoomQuery.businessDaysFromSpot();
                    }
                    else if (propertyName.equals("calendarDaysFromSpot"))
                    {
                        constrainer = RoomQuery.calendarDaysFromSpot();
                    }
                    else if (propertyName.equals("symbol"))
                    {
                        constrainer = RoomQuery.symbol();
                    }
                    else if (propertyName.equals("tenor"))
                    {
                        constrainer = RoomQuery.tenor();
                    }
                    else
                    {
                        throw new RuntimeException(
                            "BookManager.getRoomQuery cannot translate BookQuery property to RoomQuery property: " +
                            propertyName);
                    }


                    // Re-dispatches on the same op so the room query makes the same comparison: a
                    // leaf on lotSize with op '<' and value v becomes
                    // RoomQuery.lotSize().isLessThan(v).
                    switch(bookQuery.getOp())
                    {
                        case '=':
                            return constrainer.isEqual(value);
                        case '!':
                            return constrainer.isNotEqual(value);
                        case '<':
                            // The four ordering ops cast to ComparableFieldConstrainer; if the
                            // room constrainer is not of that type the cast throws
                            // ClassCastException.
                            return ((ComparableFieldConstrainer) constrainer).isLessThan(value);
                        case '>':
                            return ((ComparableFieldConstrainer) constrainer).isGreaterThan(value);
                        case '[':
                            return ((ComparableFieldConstrainer) constrainer).isLessThanOrEqual(value);
                        case ']':
                            return ((ComparableFieldConstrainer) constrainer).isGreaterThanOrEqual(value);
                        case 'n':
                            // Membership ('n') expects the right-hand side to be a Collection and
                            // passes it through as is.
                            return constrainer.isIn((java.util.Collection) value);
                        default:
                            throw new RuntimeException(
                                "BookManager.getRoomQuery cannot understand bookQuery: " +
                                bookQuery);
                    }
                }
            // Placed after default, but the default block always returns or throws, so it never
            // falls through into these cases; both operands are translated with the same inclusive
            // flag.
            case '&':
                return getRoomQueryInternal(bookQuery.getBinaryLeftInput(), inclusive).
                        and(getRoomQueryInternal(bookQuery.getBinaryRightInput(), inclusive));
            case '|':
                return getRoomQueryInternal(bookQuery.getBinaryLeftInput(), inclusive).
                        or(getRoomQueryInternal(bookQuery.getBinaryRightInput(), inclusive));
        }
    }
}
