/*
 * Records changes to a Room as a bit mask in _changed plus one value slot per Room field. A delta
 * can be computed from two Room snapshots, built up field by field, merged with others, written
 * onto a Room, or carried in one of three encodings: Externalizable, the version-tagged packed
 * form behind PACKER, and DOM elements. Each flag constant owns one bit and one slot. A slot's
 * value counts only while its bit is set, and every reader checks the bit first. New deltas come
 * from the constructors, withSetX, cloneSubset, join and the decoders; readExternal alone refills
 * an existing instance and clears its cached hash.
 */
package com.tallero.room;

import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.gbook.GlobalBookPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Currency;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;

import org.w3c.dom.Element;

/**
 * Stores every modified field of a {@link Room} object.
 */
public class RoomDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
  /**
   * Computed by SerialVersionHelper from the class when the class loads, not written as a literal.
   * publicSerialVersionUID at the end of the class exposes the same value.
   */
  private static final long serialVersionUID = SerialVersionHelper.getUID(RoomDelta.class);
  /**
   * Written as the first int of the packed form. _readPackedImpl rejects every other value except
   * its bitwise complement, which marks a null delta, so changing this number makes earlier packed
   * deltas unreadable.
   */
  static final int PACKED_FORM_VERSION = 1658093905;
  /**
   * Shared empty delta: the no-arg constructor leaves _changed at 0, so isEmpty is true and
   * applyTo returns at once. Every withSetX returns a new instance, so deriving from NO_CHANGE
   * never alters it.
   */
  public static final RoomDelta NO_CHANGE = new RoomDelta();
  /**
   * One bit per Room field, bits 0 to 21, in the order every per-field method below follows.
   * CONST_PROPERTIES adds twelve distinct powers of two, which equals OR-ing them: PK, symbol,
   * currencyPair, currencyPairInverted, globalBook, fixedName, lotCurrency, quotedCurrency,
   * lotSize, onePip, settlementTime and tradingSessionRule. PERSISTENT_PROPERTIES is (1 << 22) -
   * 1, all 22 bits set, and ALL_PROPERTIES equals it. A new field needs a new bit here and a
   * matching step in each per-field method.
   */
  public static final long
      PK_CHANGED = 1L << 0,
      SYMBOL_CHANGED = 1L << 1,
      TENOR_CHANGED = 1L << 2,
      CURRENCY_PAIR_CHANGED = 1L << 3,
      CURRENCY_PAIR_INVERTED_CHANGED = 1L << 4,
      GLOBAL_BOOK_CHANGED = 1L << 5,
      FIXED_NAME_CHANGED = 1L << 6,
      RELATIVE_NAME_CHANGED = 1L << 7,
      LOT_CURRENCY_CHANGED = 1L << 8,
      QUOTED_CURRENCY_CHANGED = 1L << 9,
      LOT_SIZE_CHANGED = 1L << 10,
      PRICE_INCREMENT_CHANGED = 1L << 11,
      ONE_PIP_CHANGED = 1L << 12,
      DISPLAY_PRECISION_CHANGED = 1L << 13,
      SETTLEMENT_TIME_CHANGED = 1L << 14,
      TRADING_SESSION_RULE_CHANGED = 1L << 15,
      TRADING_SESSION_TIME_CHANGED = 1L << 16,
      BUSINESS_DAYS_FROM_NOW_CHANGED = 1L << 17,
      CALENDAR_DAYS_FROM_NOW_CHANGED = 1L << 18,
      BUSINESS_DAYS_FROM_SPOT_CHANGED = 1L << 19,
      CALENDAR_DAYS_FROM_SPOT_CHANGED = 1L << 20,
      ACTIVE_CHANGED = 1L << 21,
      CONST_PROPERTIES = (1L << 0) + (1L << 1) + (1L << 3) + (1L << 4) + (1L << 5) + (1L << 6) + (1L << 8)
          + (1L << 9) + (1L << 10) + (1L << 12) + (1L << 14) + (1L << 15),
      PERSISTENT_PROPERTIES = (1L << 22) - 1,
      ALL_PROPERTIES = PERSISTENT_PROPERTIES;

  /**
   * Cached hashCode, where 0 means not yet computed; hashCode therefore never stores 0.
   * writeExternal does not write it, and readExternal resets it because it refills this instance.
   */
  private transient int _hash;

  /** Bitwise set of all modified fields of this delta. */
  long _changed;
  /**
   * Holds a meaningful value only while PK_CHANGED is set; otherwise it may hold a default or
   * leftover value. The same rule binds every slot below.
   */
  private RoomPK _pk; // PK_CHANGED
  /**
   * withSetSymbol caps it at 20 characters and accepts null as an explicit change to null.
   */
  private String _symbol; // SYMBOL_CHANGED
  /**
   * withSetTenor caps it at 20 characters, as for symbol.
   */
  private String _tenor; // TENOR_CHANGED
  private CurrencyPairPK _currencyPair; // CURRENCY_PAIR_CHANGED
  /**
   * A primitive slot cannot be null, so false or 0 is a real new value once the bit is set; only
   * the bit says whether the slot holds a change.
   */
  private boolean _currencyPairInverted; // CURRENCY_PAIR_INVERTED_CHANGED
  private GlobalBookPK _globalBook; // GLOBAL_BOOK_CHANGED
  /**
   * withSetFixedName caps it at 40 characters.
   */
  private String _fixedName; // FIXED_NAME_CHANGED
  /**
   * withSetRelativeName caps it at 40 characters.
   */
  private String _relativeName; // RELATIVE_NAME_CHANGED
  private Currency _lotCurrency; // LOT_CURRENCY_CHANGED
  private Currency _quotedCurrency; // QUOTED_CURRENCY_CHANGED
  private DecimalValue _lotSize; // LOT_SIZE_CHANGED
  private DecimalValue _priceIncrement; // PRICE_INCREMENT_CHANGED
  private DecimalValue _onePip; // ONE_PIP_CHANGED
  /**
   * The Externalizable form writes this through IOUtil's packed int helper; the packed form writes
   * it with a plain writeInt.
   */
  private int _displayPrecision; // DISPLAY_PRECISION_CHANGED
  /**
   * Written with IOUtil.writePackedLong in the Externalizable form and with writeLong in the
   * packed form.
   */
  private long _settlementTime; // SETTLEMENT_TIME_CHANGED
  /**
   * withSetTradingSessionRule caps it at 200 characters, the widest limit among the string fields.
   */
  private String _tradingSessionRule; // TRADING_SESSION_RULE_CHANGED
  private long _tradingSessionTime; // TRADING_SESSION_TIME_CHANGED
  private int _businessDaysFromNow; // BUSINESS_DAYS_FROM_NOW_CHANGED
  private int _calendarDaysFromNow; // CALENDAR_DAYS_FROM_NOW_CHANGED
  private int _businessDaysFromSpot; // BUSINESS_DAYS_FROM_SPOT_CHANGED
  private int _calendarDaysFromSpot; // CALENDAR_DAYS_FROM_SPOT_CHANGED
  private boolean _active; // ACTIVE_CHANGED

  /**
   * Empty delta with every bit clear. The decoders, cloneSubset and join start from this before
   * filling in bits.
   */
  public RoomDelta()
  {
  }

  /**
   * Compares every field: the mask -1L has all 64 bits set, so each per-field mask test passes.
   */
  public RoomDelta(Room before, Room after)
  {
    this(before, after, -1L);
  }

  /**
   * Builds the changes that turn before into after, limited to the fields whose bits are in mask.
   * A null before gives no baseline, so each masked field is recorded from after. after is read
   * for any masked field that differs, so it must be non-null whenever mask selects a field.
   * Example: mask = SYMBOL_CHANGED | TENOR_CHANGED with differing symbols and equal tenors sets
   * only SYMBOL_CHANGED, so _changed is 2 and _symbol holds after's symbol.
   */
  public RoomDelta(final Room before, final Room after, final long mask)
  {
    // One non-null instance on both sides can hold no difference, so the per-field comparisons are
    // skipped and the delta stays empty.
    if (before == after && after != null)
      return; // special case of NO_CHANGE
    // The null check on before comes first, so a missing before short-circuits the comparison and
    // before is never dereferenced.
    if ((mask & PK_CHANGED) != 0
        && (before == null || !objEQ(before.getPK(), after.getPK())))
    {
      // Bit and slot are set together, which keeps the rule that a set bit means a valid slot.
      _changed |= PK_CHANGED;
      // Takes the value from after.
      _pk = after.getPK();
    }
    // Object-valued fields go through objEQ, so null on both sides counts as equal and null on one
    // side counts as a change.
    if ((mask & SYMBOL_CHANGED) != 0
        && (before == null || !objEQ(before.getSymbol(), after.getSymbol())))
    {
      _changed |= SYMBOL_CHANGED;
      _symbol = after.getSymbol();
    }
    if ((mask & TENOR_CHANGED) != 0
        && (before == null || !objEQ(before.getTenor(), after.getTenor())))
    {
      _changed |= TENOR_CHANGED;
      _tenor = after.getTenor();
    }
    if ((mask & CURRENCY_PAIR_CHANGED) != 0
        && (before == null || !objEQ(before.getCurrencyPair(), after.getCurrencyPair())))
    {
      _changed |= CURRENCY_PAIR_CHANGED;
      _currencyPair = after.getCurrencyPair();
    }
    // Primitive fields compare with != directly, since they have no null case.
    if ((mask & CURRENCY_PAIR_INVERTED_CHANGED) != 0
        && (before == null || before.isCurrencyPairInverted() != after.isCurrencyPairInverted()))
    {
      _changed |= CURRENCY_PAIR_INVERTED_CHANGED;
      _currencyPairInverted = after.isCurrencyPairInverted();
    }
    if ((mask & GLOBAL_BOOK_CHANGED) != 0
        && (before == null || !objEQ(before.getGlobalBook(), after.getGlobalBook())))
    {
      _changed |= GLOBAL_BOOK_CHANGED;
      _globalBook = after.getGlobalBook();
    }
    if ((mask & FIXED_NAME_CHANGED) != 0
        && (before == null || !objEQ(before.getFixedName(), after.getFixedName())))
    {
      _changed |= FIXED_NAME_CHANGED;
      _fixedName = after.getFixedName();
    }
    if ((mask & RELATIVE_NAME_CHANGED) != 0
        && (before == null || !objEQ(before.getRelativeName(), after.getRelativeName())))
    {
      _changed |= RELATIVE_NAME_CHANGED;
      _relativeName = after.getRelativeName();
    }
    if ((mask & LOT_CURRENCY_CHANGED) != 0
        && (before == null || !objEQ(before.getLotCurrency(), after.getLotCurrency())))
    {
      _changed |= LOT_CURRENCY_CHANGED;
      _lotCurrency = after.getLotCurrency();
    }
    if ((mask & QUOTED_CURRENCY_CHANGED) != 0
        && (before == null || !objEQ(before.getQuotedCurrency(), after.getQuotedCurrency())))
    {
      _changed |= QUOTED_CURRENCY_CHANGED;
      _quotedCurrency = after.getQuotedCurrency();
    }
    if ((mask & LOT_SIZE_CHANGED) != 0
        && (before == null || !objEQ(before.getLotSize(), after.getLotSize())))
    {
      _changed |= LOT_SIZE_CHANGED;
      _lotSize = after.getLotSize();
    }
    if ((mask & PRICE_INCREMENT_CHANGED) != 0
        && (before == null || !objEQ(before.getPriceIncrement(), after.getPriceIncrement())))
    {
      _changed |= PRICE_INCREMENT_CHANGED;
      _priceIncrement = after.getPriceIncrement();
    }
    if ((mask & ONE_PIP_CHANGED) != 0
        && (before == null || !objEQ(before.getOnePip(), after.getOnePip())))
    {
      _changed |= ONE_PIP_CHANGED;
      _onePip = after.getOnePip();
    }
    if ((mask & DISPLAY_PRECISION_CHANGED) != 0
        && (before == null || before.getDisplayPrecision() != after.getDisplayPrecision()))
    {
      _changed |= DISPLAY_PRECISION_CHANGED;
      _displayPrecision = after.getDisplayPrecision();
    }
    if ((mask & SETTLEMENT_TIME_CHANGED) != 0
        && (before == null || before.getSettlementTime() != after.getSettlementTime()))
    {
      _changed |= SETTLEMENT_TIME_CHANGED;
      _settlementTime = after.getSettlementTime();
    }
    if ((mask & TRADING_SESSION_RULE_CHANGED) != 0
        && (before == null || !objEQ(before.getTradingSessionRule(), after.getTradingSessionRule())))
    {
      _changed |= TRADING_SESSION_RULE_CHANGED;
      _tradingSessionRule = after.getTradingSessionRule();
    }
    if ((mask & TRADING_SESSION_TIME_CHANGED) != 0
        && (before == null || before.getTradingSessionTime() != after.getTradingSessionTime()))
    {
      _changed |= TRADING_SESSION_TIME_CHANGED;
      _tradingSessionTime = after.getTradingSessionTime();
    }
    if ((mask & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0
        && (before == null || before.getBusinessDaysFromNow() != after.getBusinessDaysFromNow()))
    {
      _changed |= BUSINESS_DAYS_FROM_NOW_CHANGED;
      _businessDaysFromNow = after.getBusinessDaysFromNow();
    }
    if ((mask & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0
        && (before == null || before.getCalendarDaysFromNow() != after.getCalendarDaysFromNow()))
    {
      _changed |= CALENDAR_DAYS_FROM_NOW_CHANGED;
      _calendarDaysFromNow = after.getCalendarDaysFromNow();
    }
    if ((mask & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0
        && (before == null || before.getBusinessDaysFromSpot() != after.getBusinessDaysFromSpot()))
    {
      _changed |= BUSINESS_DAYS_FROM_SPOT_CHANGED;
      _businessDaysFromSpot = after.getBusinessDaysFromSpot();
    }
    if ((mask & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0
        && (before == null || before.getCalendarDaysFromSpot() != after.getCalendarDaysFromSpot()))
    {
      _changed |= CALENDAR_DAYS_FROM_SPOT_CHANGED;
      _calendarDaysFromSpot = after.getCalendarDaysFromSpot();
    }
    if ((mask & ACTIVE_CHANGED) != 0
        && (before == null || before.isActive() != after.isActive()))
    {
      _changed |= ACTIVE_CHANGED;
      _active = after.isActive();
    }
  }

  /** Null-safe equality of two values. */
  private static boolean objEQ(final Object a, final Object b)
  {
    // a == b covers the same instance and the both-null case. equals runs only when both sides are
    // non-null, so a null never reaches an equals method.
    return a == b || a != null && b != null && a.equals(b);
  }

  /**
   * True only when no bit is set; values left in slots do not count.
   */
  public boolean isEmpty()
  {
    return _changed == 0;
  }

  /** Bitwise set of all modified fields of this delta. */
  public long getChanged()
  {
    return _changed;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isPKChanged()
  {
    return (_changed & PK_CHANGED) != 0;
  }

  /** Gets the new PK value, if changed. */
  public RoomPK getNewPK()
  {
    // With the bit clear, the slot may hold a default or leftover value, so the call throws
    // IllegalStateException rather than return it. With the bit set, null is a valid result and
    // means the field changes to null.
    if ((_changed & PK_CHANGED) == 0)
      throw new IllegalStateException("no new PK value available");
    return _pk;
  }

  /**
   * Creates a new delta instance from this by adding a PK property change.
   */
  public RoomDelta withSetPK(final RoomPK pk)
  {
    // ~PK_CHANGED keeps every other change and drops any earlier PK change, which the next two
    // lines replace. The receiver is left untouched, so calls chain, as in
    // delta.withSetPK(a).withSetSymbol(b).
    final RoomDelta delta = (RoomDelta)cloneSubset(~PK_CHANGED);
    delta._changed |= PK_CHANGED;
    delta._pk = pk;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isSymbolChanged()
  {
    return (_changed & SYMBOL_CHANGED) != 0;
  }

  /** Gets the new symbol value, if changed. */
  public String getNewSymbol()
  {
    if ((_changed & SYMBOL_CHANGED) == 0)
      throw new IllegalStateException("no new symbol value available");
    return _symbol;
  }

  /**
   * Creates a new delta instance from this by adding a symbol property change.
   */
  public RoomDelta withSetSymbol(String symbol)
  {
    // The length is checked before any copy is made, so a rejected value creates no delta. At most
    // 20 characters are allowed, so 21 throws; null passes as a change to null.
    if (symbol != null && symbol.length() > 20)
      throw new IllegalArgumentException("string '" + symbol + "' is too long, max allowed length is " +
          20);
    // Example: on a delta holding TENOR_CHANGED, the mask ~SYMBOL_CHANGED keeps tenor, and the
    // result carries SYMBOL_CHANGED | TENOR_CHANGED.
    final RoomDelta delta = (RoomDelta)cloneSubset(~SYMBOL_CHANGED);
    delta._changed |= SYMBOL_CHANGED;
    delta._symbol = symbol;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isTenorChanged()
  {
    return (_changed & TENOR_CHANGED) != 0;
  }

  /** Gets the new tenor value, if changed. */
  public String getNewTenor()
  {
    if ((_changed & TENOR_CHANGED) == 0)
      throw new IllegalStateException("no new tenor value available");
    return _tenor;
  }

  /**
   * Creates a new delta instance from this by adding a tenor property change.
   */
  public RoomDelta withSetTenor(String tenor)
  {
    // Same 20-character limit as symbol, checked before cloning.
    if (tenor != null && tenor.length() > 20)
      throw new IllegalArgumentException("string '" + tenor + "' is too long, max allowed length is " +
          20);
    final RoomDelta delta = (RoomDelta)cloneSubset(~TENOR_CHANGED);
    delta._changed |= TENOR_CHANGED;
    delta._tenor = tenor;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isCurrencyPairChanged()
  {
    return (_changed & CURRENCY_PAIR_CHANGED) != 0;
  }

  /** Gets the new currencyPair value, if changed. */
  public CurrencyPairPK getNewCurrencyPair()
  {
    if ((_changed & CURRENCY_PAIR_CHANGED) == 0)
      throw new IllegalStateException("no new currencyPair value available");
    return _currencyPair;
  }

  /**
   * Creates a new delta instance from this by adding a currencyPair property change.
   */
  public RoomDelta withSetCurrencyPair(final CurrencyPairPK pk)
  {
    // No validation here, so a null pk is stored as a change to null.
    final RoomDelta delta = (RoomDelta)cloneSubset(~CURRENCY_PAIR_CHANGED);
    delta._changed |= CURRENCY_PAIR_CHANGED;
    delta._currencyPair = pk;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isCurrencyPairInvertedChanged()
  {
    return (_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0;
  }

  /** Gets the new currencyPairInverted value, if changed. */
  public boolean getNewCurrencyPairInverted()
  {
    // Boolean getters keep the same guard. With the bit clear, the slot's false could pass for a
    // change, so the call throws instead.
    if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) == 0)
      throw new IllegalStateException("no new currencyPairInverted value available");
    return _currencyPairInverted;
  }

  /**
   * Creates a new delta instance from this by adding a currencyPairInverted property change.
   */
  public RoomDelta withSetCurrencyPairInverted(final boolean currencyPairInverted)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~CURRENCY_PAIR_INVERTED_CHANGED);
    delta._changed |= CURRENCY_PAIR_INVERTED_CHANGED;
    delta._currencyPairInverted = currencyPairInverted;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isGlobalBookChanged()
  {
    return (_changed & GLOBAL_BOOK_CHANGED) != 0;
  }

  /** Gets the new globalBook value, if changed. */
  public GlobalBookPK getNewGlobalBook()
  {
    if ((_changed & GLOBAL_BOOK_CHANGED) == 0)
      throw new IllegalStateException("no new globalBook value available");
    return _globalBook;
  }

  /**
   * Creates a new delta instance from this by adding a globalBook property change.
   */
  public RoomDelta withSetGlobalBook(final GlobalBookPK pk)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~GLOBAL_BOOK_CHANGED);
    delta._changed |= GLOBAL_BOOK_CHANGED;
    delta._globalBook = pk;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isFixedNameChanged()
  {
    return (_changed & FIXED_NAME_CHANGED) != 0;
  }

  /** Gets the new fixedName value, if changed. */
  public String getNewFixedName()
  {
    if ((_changed & FIXED_NAME_CHANGED) == 0)
      throw new IllegalStateException("no new fixedName value available");
    return _fixedName;
  }

  /**
   * Creates a new delta instance from this by adding a fixedName property change.
   */
  public RoomDelta withSetFixedName(String fixedName)
  {
    // The 40-character limit counts String.length(), which is UTF-16 code units, not visible
    // characters.
    if (fixedName != null && fixedName.length() > 40)
      throw new IllegalArgumentException("string '" + fixedName + "' is too long, max allowed length is " +
          40);
    final RoomDelta delta = (RoomDelta)cloneSubset(~FIXED_NAME_CHANGED);
    delta._changed |= FIXED_NAME_CHANGED;
    delta._fixedName = fixedName;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isRelativeNameChanged()
  {
    return (_changed & RELATIVE_NAME_CHANGED) != 0;
  }

  /** Gets the new relativeName value, if changed. */
  public String getNewRelativeName()
  {
    if ((_changed & RELATIVE_NAME_CHANGED) == 0)
      throw new IllegalStateException("no new relativeName value available");
    return _relativeName;
  }

  /**
   * Creates a new delta instance from this by adding a relativeName property change.
   */
  public RoomDelta withSetRelativeName(String relativeName)
  {
    // Same 40-character limit as fixedName, checked before cloning.
    if (relativeName != null && relativeName.length() > 40)
      throw new IllegalArgumentException("string '" + relativeName + "' is too long, max allowed length is " +
          40);
    final RoomDelta delta = (RoomDelta)cloneSubset(~RELATIVE_NAME_CHANGED);
    delta._changed |= RELATIVE_NAME_CHANGED;
    delta._relativeName = relativeName;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isLotCurrencyChanged()
  {
    return (_changed & LOT_CURRENCY_CHANGED) != 0;
  }

  /** Gets the new lotCurrency value, if changed. */
  public Currency getNewLotCurrency()
  {
    if ((_changed & LOT_CURRENCY_CHANGED) == 0)
      throw new IllegalStateException("no new lotCurrency value available");
    return _lotCurrency;
  }

  /**
   * Creates a new delta instance from this by adding a lotCurrency property change.
   */
  public RoomDelta withSetLotCurrency(Currency currency)
  {
    // No checks here, so any Currency, null included, becomes the new value.
    final RoomDelta delta = (RoomDelta)cloneSubset(~LOT_CURRENCY_CHANGED);
    delta._changed |= LOT_CURRENCY_CHANGED;
    delta._lotCurrency = currency;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isQuotedCurrencyChanged()
  {
    return (_changed & QUOTED_CURRENCY_CHANGED) != 0;
  }

  /** Gets the new quotedCurrency value, if changed. */
  public Currency getNewQuotedCurrency()
  {
    if ((_changed & QUOTED_CURRENCY_CHANGED) == 0)
      throw new IllegalStateException("no new quotedCurrency value available");
    return _quotedCurrency;
  }

  /**
   * Creates a new delta instance from this by adding a quotedCurrency property change.
   */
  public RoomDelta withSetQuotedCurrency(Currency currency)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~QUOTED_CURRENCY_CHANGED);
    delta._changed |= QUOTED_CURRENCY_CHANGED;
    delta._quotedCurrency = currency;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isLotSizeChanged()
  {
    return (_changed & LOT_SIZE_CHANGED) != 0;
  }

  /** Gets the new lotSize value, if changed. */
  public DecimalValue getNewLotSize()
  {
    if ((_changed & LOT_SIZE_CHANGED) == 0)
      throw new IllegalStateException("no new lotSize value available");
    return _lotSize;
  }

  /**
   * Creates a new delta instance from this by adding a lotSize property change.
   */
  public RoomDelta withSetLotSize(DecimalValue value)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~LOT_SIZE_CHANGED);
    delta._changed |= LOT_SIZE_CHANGED;
    delta._lotSize = value;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isPriceIncrementChanged()
  {
    return (_changed & PRICE_INCREMENT_CHANGED) != 0;
  }

  /** Gets the new priceIncrement value, if changed. */
  public DecimalValue getNewPriceIncrement()
  {
    if ((_changed & PRICE_INCREMENT_CHANGED) == 0)
      throw new IllegalStateException("no new priceIncrement value available");
    return _priceIncrement;
  }

  /**
   * Creates a new delta instance from this by adding a priceIncrement property change.
   */
  public RoomDelta withSetPriceIncrement(DecimalValue value)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~PRICE_INCREMENT_CHANGED);
    delta._changed |= PRICE_INCREMENT_CHANGED;
    delta._priceIncrement = value;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isOnePipChanged()
  {
    return (_changed & ONE_PIP_CHANGED) != 0;
  }

  /** Gets the new onePip value, if changed. */
  public DecimalValue getNewOnePip()
  {
    if ((_changed & ONE_PIP_CHANGED) == 0)
      throw new IllegalStateException("no new onePip value available");
    return _onePip;
  }

  /**
   * Creates a new delta instance from this by adding a onePip property change.
   */
  public RoomDelta withSetOnePip(DecimalValue value)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~ONE_PIP_CHANGED);
    delta._changed |= ONE_PIP_CHANGED;
    delta._onePip = value;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isDisplayPrecisionChanged()
  {
    return (_changed & DISPLAY_PRECISION_CHANGED) != 0;
  }

  /** Gets the new displayPrecision value, if changed. */
  public int getNewDisplayPrecision()
  {
    // 0 is a valid new precision once the bit is set; the guard is what tells it apart from an
    // unset slot.
    if ((_changed & DISPLAY_PRECISION_CHANGED) == 0)
      throw new IllegalStateException("no new displayPrecision value available");
    return _displayPrecision;
  }

  /**
   * Creates a new delta instance from this by adding a displayPrecision property change.
   */
  public RoomDelta withSetDisplayPrecision(int displayPrecision)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~DISPLAY_PRECISION_CHANGED);
    delta._changed |= DISPLAY_PRECISION_CHANGED;
    delta._displayPrecision = displayPrecision;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isSettlementTimeChanged()
  {
    return (_changed & SETTLEMENT_TIME_CHANGED) != 0;
  }

  /** Gets the new settlementTime value, if changed. */
  public long getNewSettlementTime()
  {
    if ((_changed & SETTLEMENT_TIME_CHANGED) == 0)
      throw new IllegalStateException("no new settlementTime value available");
    return _settlementTime;
  }

  /**
   * Creates a new delta instance from this by adding a settlementTime property change.
   */
  public RoomDelta withSetSettlementTime(long settlementTime)
  {
    // Stored as given, with no range check.
    final RoomDelta delta = (RoomDelta)cloneSubset(~SETTLEMENT_TIME_CHANGED);
    delta._changed |= SETTLEMENT_TIME_CHANGED;
    delta._settlementTime = settlementTime;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isTradingSessionRuleChanged()
  {
    return (_changed & TRADING_SESSION_RULE_CHANGED) != 0;
  }

  /** Gets the new tradingSessionRule value, if changed. */
  public String getNewTradingSessionRule()
  {
    if ((_changed & TRADING_SESSION_RULE_CHANGED) == 0)
      throw new IllegalStateException("no new tradingSessionRule value available");
    return _tradingSessionRule;
  }

  /**
   * Creates a new delta instance from this by adding a tradingSessionRule property change.
   */
  public RoomDelta withSetTradingSessionRule(String tradingSessionRule)
  {
    // 200 characters, the widest of the string limits; null passes.
    if (tradingSessionRule != null && tradingSessionRule.length() > 200)
      throw new IllegalArgumentException("string '" + tradingSessionRule + "' is too long, max allowed length is " +
          200);
    final RoomDelta delta = (RoomDelta)cloneSubset(~TRADING_SESSION_RULE_CHANGED);
    delta._changed |= TRADING_SESSION_RULE_CHANGED;
    delta._tradingSessionRule = tradingSessionRule;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isTradingSessionTimeChanged()
  {
    return (_changed & TRADING_SESSION_TIME_CHANGED) != 0;
  }

  /** Gets the new tradingSessionTime value, if changed. */
  public long getNewTradingSessionTime()
  {
    if ((_changed & TRADING_SESSION_TIME_CHANGED) == 0)
      throw new IllegalStateException("no new tradingSessionTime value available");
    return _tradingSessionTime;
  }

  /**
   * Creates a new delta instance from this by adding a tradingSessionTime property change.
   */
  public RoomDelta withSetTradingSessionTime(long tradingSessionTime)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~TRADING_SESSION_TIME_CHANGED);
    delta._changed |= TRADING_SESSION_TIME_CHANGED;
    delta._tradingSessionTime = tradingSessionTime;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isBusinessDaysFromNowChanged()
  {
    return (_changed & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0;
  }

  /** Gets the new businessDaysFromNow value, if changed. */
  public int getNewBusinessDaysFromNow()
  {
    if ((_changed & BUSINESS_DAYS_FROM_NOW_CHANGED) == 0)
      throw new IllegalStateException("no new businessDaysFromNow value available");
    return _businessDaysFromNow;
  }

  /**
   * Creates a new delta instance from this by adding a businessDaysFromNow property change.
   */
  public RoomDelta withSetBusinessDaysFromNow(int businessDaysFromNow)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~BUSINESS_DAYS_FROM_NOW_CHANGED);
    delta._changed |= BUSINESS_DAYS_FROM_NOW_CHANGED;
    delta._businessDaysFromNow = businessDaysFromNow;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isCalendarDaysFromNowChanged()
  {
    return (_changed & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0;
  }

  /** Gets the new calendarDaysFromNow value, if changed. */
  public int getNewCalendarDaysFromNow()
  {
    if ((_changed & CALENDAR_DAYS_FROM_NOW_CHANGED) == 0)
      throw new IllegalStateException("no new calendarDaysFromNow value available");
    return _calendarDaysFromNow;
  }

  /**
   * Creates a new delta instance from this by adding a calendarDaysFromNow property change.
   */
  public RoomDelta withSetCalendarDaysFromNow(int calendarDaysFromNow)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~CALENDAR_DAYS_FROM_NOW_CHANGED);
    delta._changed |= CALENDAR_DAYS_FROM_NOW_CHANGED;
    delta._calendarDaysFromNow = calendarDaysFromNow;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isBusinessDaysFromSpotChanged()
  {
    return (_changed & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0;
  }

  /** Gets the new businessDaysFromSpot value, if changed. */
  public int getNewBusinessDaysFromSpot()
  {
    if ((_changed & BUSINESS_DAYS_FROM_SPOT_CHANGED) == 0)
      throw new IllegalStateException("no new businessDaysFromSpot value available");
    return _businessDaysFromSpot;
  }

  /**
   * Creates a new delta instance from this by adding a businessDaysFromSpot property change.
   */
  public RoomDelta withSetBusinessDaysFromSpot(int businessDaysFromSpot)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~BUSINESS_DAYS_FROM_SPOT_CHANGED);
    delta._changed |= BUSINESS_DAYS_FROM_SPOT_CHANGED;
    delta._businessDaysFromSpot = businessDaysFromSpot;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isCalendarDaysFromSpotChanged()
  {
    return (_changed & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0;
  }

  /** Gets the new calendarDaysFromSpot value, if changed. */
  public int getNewCalendarDaysFromSpot()
  {
    if ((_changed & CALENDAR_DAYS_FROM_SPOT_CHANGED) == 0)
      throw new IllegalStateException("no new calendarDaysFromSpot value available");
    return _calendarDaysFromSpot;
  }

  /**
   * Creates a new delta instance from this by adding a calendarDaysFromSpot property change.
   */
  public RoomDelta withSetCalendarDaysFromSpot(int calendarDaysFromSpot)
  {
    final RoomDelta delta = (RoomDelta)cloneSubset(~CALENDAR_DAYS_FROM_SPOT_CHANGED);
    delta._changed |= CALENDAR_DAYS_FROM_SPOT_CHANGED;
    delta._calendarDaysFromSpot = calendarDaysFromSpot;
    return delta;
  }

  /** Tells whether the field value is changed in this delta. */
  public boolean isActiveChanged()
  {
    return (_changed & ACTIVE_CHANGED) != 0;
  }

  /** Gets the new active value, if changed. */
  public boolean getNewActive()
  {
    if ((_changed & ACTIVE_CHANGED) == 0)
      throw new IllegalStateException("no new active value available");
    return _active;
  }

  /**
   * Creates a new delta instance from this by adding a active property change.
   */
  public RoomDelta withSetActive(final boolean active)
  {
    // Each with-setter follows the same clone-then-set pattern. The new delta holds the same value
    // object references as this one, not copies.
    final RoomDelta delta = (RoomDelta)cloneSubset(~ACTIVE_CHANGED);
    delta._changed |= ACTIVE_CHANGED;
    delta._active = active;
    return delta;
  }

  @Override
  public BusinessObjectDelta join(BusinessObjectDelta delta)
  {
    // Argument order matters because the static join lets later entries win. A field changed in
    // both deltas takes the argument's value over this delta's. The argument must be a non-null
    // RoomDelta: any other type throws ClassCastException at the cast.
    return join(
        new RoomDelta[] {
          this,
          (RoomDelta)delta,
    });
  }

  @Override
  public void applyTo(BusinessObject object)
  {
    // Nothing to write, so the Room and its interceptor are not touched.
    if (_changed == 0)
      return;
    // Throws ClassCastException for any object that is not a Room.
    final Room payload = (Room)object;
    BusinessObject.Interceptor i = payload._getInterceptor();
    // Cleared before the setters run, so the setters find no interceptor on the object. The whole
    // batch is reported once, through the before and after callbacks.
    payload._setInterceptor(null);
    // The token from the before callback is handed back unchanged to the after callback. With no
    // interceptor, both callbacks are skipped.
    Object dirtySave = i == null ? null : i.businessObjectBeforeTransientChange(payload);
    try
    {
      // Setters run in bit order and only for set bits, so fields of the Room that this delta does
      // not change keep their values.
      if ((_changed & PK_CHANGED) != 0) payload.setPK(_pk);
      if ((_changed & SYMBOL_CHANGED) != 0) payload.setSymbol(_symbol);
      if ((_changed & TENOR_CHANGED) != 0) payload.setTenor(_tenor);
      if ((_changed & CURRENCY_PAIR_CHANGED) != 0) payload.setCurrencyPair(_currencyPair);
      if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0) payload.setCurrencyPairInverted(_currencyPairInverted);
      if ((_changed & GLOBAL_BOOK_CHANGED) != 0) payload.setGlobalBook(_globalBook);
      if ((_changed & FIXED_NAME_CHANGED) != 0) payload.setFixedName(_fixedName);
      if ((_changed & RELATIVE_NAME_CHANGED) != 0) payload.setRelativeName(_relativeName);
      if ((_changed & LOT_CURRENCY_CHANGED) != 0) payload.setLotCurrency(_lotCurrency);
      if ((_changed & QUOTED_CURRENCY_CHANGED) != 0) payload.setQuotedCurrency(_quotedCurrency);
      if ((_changed & LOT_SIZE_CHANGED) != 0) payload.setLotSize(_lotSize);
      if ((_changed & PRICE_INCREMENT_CHANGED) != 0) payload.setPriceIncrement(_priceIncrement);
      if ((_changed & ONE_PIP_CHANGED) != 0) payload.setOnePip(_onePip);
      if ((_changed & DISPLAY_PRECISION_CHANGED) != 0) payload.setDisplayPrecision(_displayPrecision);
      if ((_changed & SETTLEMENT_TIME_CHANGED) != 0) payload.setSettlementTime(_settlementTime);
      if ((_changed & TRADING_SESSION_RULE_CHANGED) != 0) payload.setTradingSessionRule(_tradingSessionRule);
      if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0) payload.setTradingSessionTime(_tradingSessionTime);
      if ((_changed & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0) payload.setBusinessDaysFromNow(_businessDaysFromNow);
      if ((_changed & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0) payload.setCalendarDaysFromNow(_calendarDaysFromNow);
      if ((_changed & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0) payload.setBusinessDaysFromSpot(_businessDaysFromSpot);
      if ((_changed & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0) payload.setCalendarDaysFromSpot(_calendarDaysFromSpot);
      if ((_changed & ACTIVE_CHANGED) != 0) payload.setActive(_active);
    }
    finally
    {
      // Runs even if a setter throws, so a Room that had an interceptor gets it back and the after
      // callback still fires. A Room that had none stays without one.
      if (i != null)
      {
        // Reattached before the after callback, so the callback sees the object with its
        // interceptor in place.
        payload._setInterceptor(i);
        i.businessObjectAfterTransientChange(payload, dirtySave);
      }
    }
  }

  /**
   * Copies only the changes selected by mask. Example: a delta with SYMBOL_CHANGED |
   * ACTIVE_CHANGED and mask = ACTIVE_CHANGED gives a copy with _changed = ACTIVE_CHANGED and only
   * _active filled. Mask 0 yields an empty delta. Value objects are copied by reference.
   */
  public BusinessObjectDelta cloneSubset(final long mask)
  {
    final RoomDelta delta = new RoomDelta();
    // Intersecting first means each getter below runs only for a set bit, so none of them throws.
    final long changedSubset = getChanged() & mask;
    delta._changed = changedSubset;
    if ((changedSubset & PK_CHANGED) != 0) delta._pk = getNewPK();
    if ((changedSubset & SYMBOL_CHANGED) != 0) delta._symbol = getNewSymbol();
    if ((changedSubset & TENOR_CHANGED) != 0) delta._tenor = getNewTenor();
    if ((changedSubset & CURRENCY_PAIR_CHANGED) != 0) delta._currencyPair = getNewCurrencyPair();
    if ((changedSubset & CURRENCY_PAIR_INVERTED_CHANGED) != 0) delta._currencyPairInverted = getNewCurrencyPairInverted();
    if ((changedSubset & GLOBAL_BOOK_CHANGED) != 0) delta._globalBook = getNewGlobalBook();
    if ((changedSubset & FIXED_NAME_CHANGED) != 0) delta._fixedName = getNewFixedName();
    if ((changedSubset & RELATIVE_NAME_CHANGED) != 0) delta._relativeName = getNewRelativeName();
    if ((changedSubset & LOT_CURRENCY_CHANGED) != 0) delta._lotCurrency = getNewLotCurrency();
    if ((changedSubset & QUOTED_CURRENCY_CHANGED) != 0) delta._quotedCurrency = getNewQuotedCurrency();
    if ((changedSubset & LOT_SIZE_CHANGED) != 0) delta._lotSize = getNewLotSize();
    if ((changedSubset & PRICE_INCREMENT_CHANGED) != 0) delta._priceIncrement = getNewPriceIncrement();
    if ((changedSubset & ONE_PIP_CHANGED) != 0) delta._onePip = getNewOnePip();
    if ((changedSubset & DISPLAY_PRECISION_CHANGED) != 0) delta._displayPrecision = getNewDisplayPrecision();
    if ((changedSubset & SETTLEMENT_TIME_CHANGED) != 0) delta._settlementTime = getNewSettlementTime();
    if ((changedSubset & TRADING_SESSION_RULE_CHANGED) != 0) delta._tradingSessionRule = getNewTradingSessionRule();
    if ((changedSubset & TRADING_SESSION_TIME_CHANGED) != 0) delta._tradingSessionTime = getNewTradingSessionTime();
    if ((changedSubset & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0) delta._businessDaysFromNow = getNewBusinessDaysFromNow();
    if ((changedSubset & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0) delta._calendarDaysFromNow = getNewCalendarDaysFromNow();
    if ((changedSubset & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0) delta._businessDaysFromSpot = getNewBusinessDaysFromSpot();
    if ((changedSubset & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0) delta._calendarDaysFromSpot = getNewCalendarDaysFromSpot();
    if ((changedSubset & ACTIVE_CHANGED) != 0) delta._active = getNewActive();
    return delta;
  }

  /**
   * Appends the names of the fields whose bits are in mask, in bit order, with separator between
   * them. It reads only mask, not this delta's changes, so it can label any mask. Example: mask =
   * SYMBOL_CHANGED | TENOR_CHANGED with ", " gives "symbol, tenor". Mask 0 appends nothing.
   */
  public StringBuilder appendFieldNames(final StringBuilder builder, final long mask, final String separator)
  {
    // first suppresses the separator before the first name appended, whichever bit that turns out
    // to be.
    boolean first = true;
    if ((mask & PK_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("PK");
    }
    if ((mask & SYMBOL_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("symbol");
    }
    if ((mask & TENOR_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("tenor");
    }
    if ((mask & CURRENCY_PAIR_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("currencyPair");
    }
    if ((mask & CURRENCY_PAIR_INVERTED_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("currencyPairInverted");
    }
    if ((mask & GLOBAL_BOOK_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("globalBook");
    }
    if ((mask & FIXED_NAME_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("fixedName");
    }
    if ((mask & RELATIVE_NAME_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("relativeName");
    }
    if ((mask & LOT_CURRENCY_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("lotCurrency");
    }
    if ((mask & QUOTED_CURRENCY_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("quotedCurrency");
    }
    if ((mask & LOT_SIZE_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("lotSize");
    }
    if ((mask & PRICE_INCREMENT_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("priceIncrement");
    }
    if ((mask & ONE_PIP_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("onePip");
    }
    if ((mask & DISPLAY_PRECISION_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("displayPrecision");
    }
    if ((mask & SETTLEMENT_TIME_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("settlementTime");
    }
    if ((mask & TRADING_SESSION_RULE_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("tradingSessionRule");
    }
    if ((mask & TRADING_SESSION_TIME_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("tradingSessionTime");
    }
    if ((mask & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("businessDaysFromNow");
    }
    if ((mask & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("calendarDaysFromNow");
    }
    if ((mask & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("businessDaysFromSpot");
    }
    if ((mask & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("calendarDaysFromSpot");
    }
    if ((mask & ACTIVE_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("active");
    }
    return builder;
  }

  /**
   * Works like appendFieldNames but adds each new value after nameValueSeparator. Each value comes
   * through its guarded getter, so mask must be a subset of getChanged(); any extra bit throws
   * IllegalStateException. Example: symbol changed to "X", mask = SYMBOL_CHANGED, and separators
   * ", " and "=" give "symbol=X".
   */
  public StringBuilder appendFieldValues(final StringBuilder builder, final long mask, final String separator, final String nameValueSeparator)
  {
    boolean first = true;
    if ((mask & PK_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      // StringBuilder.append(Object) writes "null" for a null value, so a change to null still
      // prints.
      builder.append("PK").append(nameValueSeparator).append(this.getNewPK());
    }
    if ((mask & SYMBOL_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("symbol").append(nameValueSeparator).append(this.getNewSymbol());
    }
    if ((mask & TENOR_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("tenor").append(nameValueSeparator).append(this.getNewTenor());
    }
    if ((mask & CURRENCY_PAIR_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("currencyPair").append(nameValueSeparator).append(this.getNewCurrencyPair());
    }
    if ((mask & CURRENCY_PAIR_INVERTED_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("currencyPairInverted").append(nameValueSeparator).append(this.getNewCurrencyPairInverted());
    }
    if ((mask & GLOBAL_BOOK_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("globalBook").append(nameValueSeparator).append(this.getNewGlobalBook());
    }
    if ((mask & FIXED_NAME_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("fixedName").append(nameValueSeparator).append(this.getNewFixedName());
    }
    if ((mask & RELATIVE_NAME_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("relativeName").append(nameValueSeparator).append(this.getNewRelativeName());
    }
    if ((mask & LOT_CURRENCY_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("lotCurrency").append(nameValueSeparator).append(this.getNewLotCurrency());
    }
    if ((mask & QUOTED_CURRENCY_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("quotedCurrency").append(nameValueSeparator).append(this.getNewQuotedCurrency());
    }
    if ((mask & LOT_SIZE_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("lotSize").append(nameValueSeparator).append(this.getNewLotSize());
    }
    if ((mask & PRICE_INCREMENT_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("priceIncrement").append(nameValueSeparator).append(this.getNewPriceIncrement());
    }
    if ((mask & ONE_PIP_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("onePip").append(nameValueSeparator).append(this.getNewOnePip());
    }
    if ((mask & DISPLAY_PRECISION_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("displayPrecision").append(nameValueSeparator).append(this.getNewDisplayPrecision());
    }
    if ((mask & SETTLEMENT_TIME_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("settlementTime").append(nameValueSeparator).append(this.getNewSettlementTime());
    }
    if ((mask & TRADING_SESSION_RULE_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("tradingSessionRule").append(nameValueSeparator).append(this.getNewTradingSessionRule());
    }
    if ((mask & TRADING_SESSION_TIME_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("tradingSessionTime").append(nameValueSeparator).append(this.getNewTradingSessionTime());
    }
    if ((mask & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("businessDaysFromNow").append(nameValueSeparator).append(this.getNewBusinessDaysFromNow());
    }
    if ((mask & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("calendarDaysFromNow").append(nameValueSeparator).append(this.getNewCalendarDaysFromNow());
    }
    if ((mask & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("businessDaysFromSpot").append(nameValueSeparator).append(this.getNewBusinessDaysFromSpot());
    }
    if ((mask & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("calendarDaysFromSpot").append(nameValueSeparator).append(this.getNewCalendarDaysFromSpot());
    }
    if ((mask & ACTIVE_CHANGED) != 0)
    {
      if (!first) builder.append(separator); else first = false;
      builder.append("active").append(nameValueSeparator).append(this.getNewActive());
    }
    return builder;
  }

  /**
   * Joins the whole array; a zero-length array yields an empty delta.
   */
  public static RoomDelta join(RoomDelta[] deltas)
  {
    return join(deltas, 0, deltas.length);
  }

  /**
   * Merges deltas[offset] through deltas[offset + count - 1] into one new delta. Each field takes
   * its value from the highest-index delta that changes it. Example: [A: symbol X, tenor 1M] then
   * [B: symbol Y] gives symbol Y from B and tenor 1M from A, with _changed = SYMBOL_CHANGED |
   * TENOR_CHANGED. Elements in the range must be non-null.
   */
  public static RoomDelta join(RoomDelta[] deltas, int offset, int count)
  {
    final RoomDelta delta = new RoomDelta();
    // --i >= offset decrements before testing, so the first pass reads index offset + count - 1
    // and the last reads offset. count 0 skips the body.
    for (int i = offset + count; --i >= offset;)
    {
      final RoomDelta subset = deltas[i];
      // Drops bits a later delta already supplied, so older values never overwrite them.
      final long changedSubset = subset.getChanged() & ~delta._changed;
      if ((changedSubset & PK_CHANGED) != 0) delta._pk = subset.getNewPK();
      if ((changedSubset & SYMBOL_CHANGED) != 0) delta._symbol = subset.getNewSymbol();
      if ((changedSubset & TENOR_CHANGED) != 0) delta._tenor = subset.getNewTenor();
      if ((changedSubset & CURRENCY_PAIR_CHANGED) != 0) delta._currencyPair = subset.getNewCurrencyPair();
      if ((changedSubset & CURRENCY_PAIR_INVERTED_CHANGED) != 0) delta._currencyPairInverted = subset.getNewCurrencyPairInverted();
      if ((changedSubset & GLOBAL_BOOK_CHANGED) != 0) delta._globalBook = subset.getNewGlobalBook();
      if ((changedSubset & FIXED_NAME_CHANGED) != 0) delta._fixedName = subset.getNewFixedName();
      if ((changedSubset & RELATIVE_NAME_CHANGED) != 0) delta._relativeName = subset.getNewRelativeName();
      if ((changedSubset & LOT_CURRENCY_CHANGED) != 0) delta._lotCurrency = subset.getNewLotCurrency();
      if ((changedSubset & QUOTED_CURRENCY_CHANGED) != 0) delta._quotedCurrency = subset.getNewQuotedCurrency();
      if ((changedSubset & LOT_SIZE_CHANGED) != 0) delta._lotSize = subset.getNewLotSize();
      if ((changedSubset & PRICE_INCREMENT_CHANGED) != 0) delta._priceIncrement = subset.getNewPriceIncrement();
      if ((changedSubset & ONE_PIP_CHANGED) != 0) delta._onePip = subset.getNewOnePip();
      if ((changedSubset & DISPLAY_PRECISION_CHANGED) != 0) delta._displayPrecision = subset.getNewDisplayPrecision();
      if ((changedSubset & SETTLEMENT_TIME_CHANGED) != 0) delta._settlementTime = subset.getNewSettlementTime();
      if ((changedSubset & TRADING_SESSION_RULE_CHANGED) != 0) delta._tradingSessionRule = subset.getNewTradingSessionRule();
      if ((changedSubset & TRADING_SESSION_TIME_CHANGED) != 0) delta._tradingSessionTime = subset.getNewTradingSessionTime();
      if ((changedSubset & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0) delta._businessDaysFromNow = subset.getNewBusinessDaysFromNow();
      if ((changedSubset & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0) delta._calendarDaysFromNow = subset.getNewCalendarDaysFromNow();
      if ((changedSubset & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0) delta._businessDaysFromSpot = subset.getNewBusinessDaysFromSpot();
      if ((changedSubset & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0) delta._calendarDaysFromSpot = subset.getNewCalendarDaysFromSpot();
      if ((changedSubset & ACTIVE_CHANGED) != 0) delta._active = subset.getNewActive();
      // Marks the fields just copied as taken, so deltas further back in the loop skip them.
      delta._changed |= changedSubset;
    }
    return delta;
  }

  /**
   * Reads the layout writeExternal produces: the mask first, then one value per set bit in bit
   * order. Slots whose bit is clear are not reset, but every reader checks the bit first, so
   * leftovers from a reused instance stay out of sight.
   */
  public void readExternal(ObjectInput input) throws ClassNotFoundException, IOException
  {
    // This instance's fields are about to change, so any cached hash is dropped.
    _hash = 0;
    // The mask must come first because it decides which values follow.
    _changed = IOUtil.readPackedLong(input);
    if ((_changed & PK_CHANGED) != 0)
      _pk = (RoomPK)IOUtil.readObject(input);
    if ((_changed & SYMBOL_CHANGED) != 0)
      _symbol = (String)IOUtil.readObject(input);
    if ((_changed & TENOR_CHANGED) != 0)
      _tenor = (String)IOUtil.readObject(input);
    if ((_changed & CURRENCY_PAIR_CHANGED) != 0)
      _currencyPair = (CurrencyPairPK)IOUtil.readObject(input);
    // Booleans use the stream's own readBoolean, matching writeBoolean in writeExternal.
    if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0)
      _currencyPairInverted = input.readBoolean();
    if ((_changed & GLOBAL_BOOK_CHANGED) != 0)
      _globalBook = (GlobalBookPK)IOUtil.readObject(input);
    if ((_changed & FIXED_NAME_CHANGED) != 0)
      _fixedName = (String)IOUtil.readObject(input);
    if ((_changed & RELATIVE_NAME_CHANGED) != 0)
      _relativeName = (String)IOUtil.readObject(input);
    if ((_changed & LOT_CURRENCY_CHANGED) != 0)
      _lotCurrency = (Currency)IOUtil.readObject(input);
    if ((_changed & QUOTED_CURRENCY_CHANGED) != 0)
      _quotedCurrency = (Currency)IOUtil.readObject(input);
    if ((_changed & LOT_SIZE_CHANGED) != 0)
      _lotSize = (DecimalValue)IOUtil.readObject(input);
    if ((_changed & PRICE_INCREMENT_CHANGED) != 0)
      _priceIncrement = (DecimalValue)IOUtil.readObject(input);
    if ((_changed & ONE_PIP_CHANGED) != 0)
      _onePip = (DecimalValue)IOUtil.readObject(input);
    // Ints and longs go through IOUtil's packed helpers here, unlike the plain readInt and
    // readLong in _readPackedImpl.
    if ((_changed & DISPLAY_PRECISION_CHANGED) != 0)
      _displayPrecision = IOUtil.readPackedInt(input);
    if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
      _settlementTime = IOUtil.readPackedLong(input);
    if ((_changed & TRADING_SESSION_RULE_CHANGED) != 0)
      _tradingSessionRule = (String)IOUtil.readObject(input);
    if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
      _tradingSessionTime = IOUtil.readPackedLong(input);
    if ((_changed & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0)
      _businessDaysFromNow = IOUtil.readPackedInt(input);
    if ((_changed & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0)
      _calendarDaysFromNow = IOUtil.readPackedInt(input);
    if ((_changed & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0)
      _businessDaysFromSpot = IOUtil.readPackedInt(input);
    if ((_changed & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0)
      _calendarDaysFromSpot = IOUtil.readPackedInt(input);
    if ((_changed & ACTIVE_CHANGED) != 0)
      _active = input.readBoolean();
  }

  /**
   * Mirror of readExternal. Each write must keep its position and use the helper that matches its
   * read there; otherwise every later field is read from the wrong bytes.
   */
  public void writeExternal(ObjectOutput output) throws IOException
  {
    // _hash is not written; the reader recomputes it on demand.
    IOUtil.writePackedLong(output, _changed);
    if ((_changed & PK_CHANGED) != 0)
      IOUtil.writeObject(output, _pk);
    if ((_changed & SYMBOL_CHANGED) != 0)
      IOUtil.writeObject(output, _symbol);
    if ((_changed & TENOR_CHANGED) != 0)
      IOUtil.writeObject(output, _tenor);
    if ((_changed & CURRENCY_PAIR_CHANGED) != 0)
      IOUtil.writeObject(output, _currencyPair);
    if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0)
      output.writeBoolean(_currencyPairInverted);
    if ((_changed & GLOBAL_BOOK_CHANGED) != 0)
      IOUtil.writeObject(output, _globalBook);
    if ((_changed & FIXED_NAME_CHANGED) != 0)
      IOUtil.writeObject(output, _fixedName);
    if ((_changed & RELATIVE_NAME_CHANGED) != 0)
      IOUtil.writeObject(output, _relativeName);
    if ((_changed & LOT_CURRENCY_CHANGED) != 0)
      IOUtil.writeObject(output, _lotCurrency);
    if ((_changed & QUOTED_CURRENCY_CHANGED) != 0)
      IOUtil.writeObject(output, _quotedCurrency);
    if ((_changed & LOT_SIZE_CHANGED) != 0)
      IOUtil.writeObject(output, _lotSize);
    if ((_changed & PRICE_INCREMENT_CHANGED) != 0)
      IOUtil.writeObject(output, _priceIncrement);
    if ((_changed & ONE_PIP_CHANGED) != 0)
      IOUtil.writeObject(output, _onePip);
    if ((_changed & DISPLAY_PRECISION_CHANGED) != 0)
      IOUtil.writePackedInt(output, _displayPrecision);
    if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
      IOUtil.writePackedLong(output, _settlementTime);
    if ((_changed & TRADING_SESSION_RULE_CHANGED) != 0)
      IOUtil.writeObject(output, _tradingSessionRule);
    if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
      IOUtil.writePackedLong(output, _tradingSessionTime);
    if ((_changed & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0)
      IOUtil.writePackedInt(output, _businessDaysFromNow);
    if ((_changed & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0)
      IOUtil.writePackedInt(output, _calendarDaysFromNow);
    if ((_changed & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0)
      IOUtil.writePackedInt(output, _businessDaysFromSpot);
    if ((_changed & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0)
      IOUtil.writePackedInt(output, _calendarDaysFromSpot);
    if ((_changed & ACTIVE_CHANGED) != 0)
      output.writeBoolean(_active);
  }

  /**
   * Packer handed out through PACKER and getPacker. Both directions delegate to the static methods
   * below, so the packed layout is defined in one place.
   */
  public static class P extends AbstractPacker
  {
    @Override
    public Object readPacked(PackedDataSource input) throws IOException, ClassNotFoundException
    {
      return RoomDelta._readPackedImpl(input);
    }
    @Override
    public void writePacked(PackedDataSink output, Object value) throws IOException
    {
      // The cast throws ClassCastException for anything but a RoomDelta. A null value passes the
      // cast and is written as the null marker.
      RoomDelta._writePackedImpl(output, (RoomDelta)value);
    }
  }

  /**
   * One shared instance; P declares no fields, so sharing it carries no state between calls.
   */
  public static final P PACKER = new P();

  /**
   * Returns the shared PACKER rather than a new instance.
   */
  public Packer getPacker()
  {
    return PACKER;
  }

  /**
   * Layout: an int version, a long mask, then one value per set bit in bit order. Object fields go
   * through their own type's packer, and primitives through readInt, readLong and readBoolean.
   */
  static RoomDelta _readPackedImpl(PackedDataSource input) throws IOException, ClassNotFoundException
  {
    // Read before anything else, to tell a null marker, a valid delta and unknown data apart.
    final int version = input.readInt();
    // The complement of PACKED_FORM_VERSION is what _writePackedImpl writes for a null delta, so
    // null round-trips.
    if (version == ~PACKED_FORM_VERSION)
      return null;
    // Any other number means this is not a packed delta of this form, and decoding stops before
    // reading further.
    if (version != PACKED_FORM_VERSION)
      throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
    final RoomDelta result = new RoomDelta();
    // Read as a full long here, while the Externalizable form uses IOUtil's packed helper.
    final long changedSubset = input.readLong();
    result._changed = changedSubset;
    if ((changedSubset & PK_CHANGED) != 0)
      result._pk = (RoomPK)RoomPK.PACKER.readPacked(input);
    if ((changedSubset & SYMBOL_CHANGED) != 0)
      result._symbol = (String)StringPacker.INSTANCE.readPacked(input);
    if ((changedSubset & TENOR_CHANGED) != 0)
      result._tenor = (String)StringPacker.INSTANCE.readPacked(input);
    if ((changedSubset & CURRENCY_PAIR_CHANGED) != 0)
      result._currencyPair = (CurrencyPairPK)CurrencyPairPK.PACKER.readPacked(input);
    if ((changedSubset & CURRENCY_PAIR_INVERTED_CHANGED) != 0)
      result._currencyPairInverted = input.readBoolean();
    if ((changedSubset & GLOBAL_BOOK_CHANGED) != 0)
      result._globalBook = (GlobalBookPK)GlobalBookPK.PACKER.readPacked(input);
    if ((changedSubset & FIXED_NAME_CHANGED) != 0)
      result._fixedName = (String)StringPacker.INSTANCE.readPacked(input);
    if ((changedSubset & RELATIVE_NAME_CHANGED) != 0)
      result._relativeName = (String)StringPacker.INSTANCE.readPacked(input);
    if ((changedSubset & LOT_CURRENCY_CHANGED) != 0)
      result._lotCurrency = (Currency)Currency.PACKER.readPacked(input);
    if ((changedSubset & QUOTED_CURRENCY_CHANGED) != 0)
      result._quotedCurrency = (Currency)Currency.PACKER.readPacked(input);
    if ((changedSubset & LOT_SIZE_CHANGED) != 0)
      result._lotSize = (DecimalValue)DecimalValue.PACKER.readPacked(input);
    if ((changedSubset & PRICE_INCREMENT_CHANGED) != 0)
      result._priceIncrement = (DecimalValue)DecimalValue.PACKER.readPacked(input);
    if ((changedSubset & ONE_PIP_CHANGED) != 0)
      result._onePip = (DecimalValue)DecimalValue.PACKER.readPacked(input);
    if ((changedSubset & DISPLAY_PRECISION_CHANGED) != 0)
      result._displayPrecision = input.readInt();
    if ((changedSubset & SETTLEMENT_TIME_CHANGED) != 0)
      result._settlementTime = input.readLong();
    if ((changedSubset & TRADING_SESSION_RULE_CHANGED) != 0)
      result._tradingSessionRule = (String)StringPacker.INSTANCE.readPacked(input);
    if ((changedSubset & TRADING_SESSION_TIME_CHANGED) != 0)
      result._tradingSessionTime = input.readLong();
    if ((changedSubset & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0)
      result._businessDaysFromNow = input.readInt();
    if ((changedSubset & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0)
      result._calendarDaysFromNow = input.readInt();
    if ((changedSubset & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0)
      result._businessDaysFromSpot = input.readInt();
    if ((changedSubset & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0)
      result._calendarDaysFromSpot = input.readInt();
    if ((changedSubset & ACTIVE_CHANGED) != 0)
      result._active = input.readBoolean();
    return result;
  }

  /**
   * Writes the layout _readPackedImpl expects, so the two must change together.
   */
  static void _writePackedImpl(PackedDataSink output, RoomDelta value) throws IOException
  {
    // A null delta is only the marker int, with no mask or fields after it.
    if (value == null)
    {
      output.writeInt(~PACKED_FORM_VERSION);
      return;
    }
    output.writeInt(PACKED_FORM_VERSION);
    // Read once, so the mask written and the fields chosen below come from the same value.
    final long changedSubset = value._changed;
    output.writeLong(changedSubset);
    if ((changedSubset & PK_CHANGED) != 0)
      RoomPK.PACKER.writePacked(output, value._pk);
    if ((changedSubset & SYMBOL_CHANGED) != 0)
      StringPacker.INSTANCE.writePacked(output, value._symbol);
    if ((changedSubset & TENOR_CHANGED) != 0)
      StringPacker.INSTANCE.writePacked(output, value._tenor);
    if ((changedSubset & CURRENCY_PAIR_CHANGED) != 0)
      CurrencyPairPK.PACKER.writePacked(output, value._currencyPair);
    if ((changedSubset & CURRENCY_PAIR_INVERTED_CHANGED) != 0)
      output.writeBoolean(value._currencyPairInverted);
    if ((changedSubset & GLOBAL_BOOK_CHANGED) != 0)
      GlobalBookPK.PACKER.writePacked(output, value._globalBook);
    if ((changedSubset & FIXED_NAME_CHANGED) != 0)
      StringPacker.INSTANCE.writePacked(output, value._fixedName);
    if ((changedSubset & RELATIVE_NAME_CHANGED) != 0)
      StringPacker.INSTANCE.writePacked(output, value._relativeName);
    if ((changedSubset & LOT_CURRENCY_CHANGED) != 0)
      Currency.PACKER.writePacked(output, value._lotCurrency);
    if ((changedSubset & QUOTED_CURRENCY_CHANGED) != 0)
      Currency.PACKER.writePacked(output, value._quotedCurrency);
    if ((changedSubset & LOT_SIZE_CHANGED) != 0)
      DecimalValue.PACKER.writePacked(output, value._lotSize);
    if ((changedSubset & PRICE_INCREMENT_CHANGED) != 0)
      DecimalValue.PACKER.writePacked(output, value._priceIncrement);
    if ((changedSubset & ONE_PIP_CHANGED) != 0)
      DecimalValue.PACKER.writePacked(output, value._onePip);
    if ((changedSubset & DISPLAY_PRECISION_CHANGED) != 0)
      output.writeInt(value._displayPrecision);
    if ((changedSubset & SETTLEMENT_TIME_CHANGED) != 0)
      output.writeLong(value._settlementTime);
    if ((changedSubset & TRADING_SESSION_RULE_CHANGED) != 0)
      StringPacker.INSTANCE.writePacked(output, value._tradingSessionRule);
    if ((changedSubset & TRADING_SESSION_TIME_CHANGED) != 0)
      output.writeLong(value._tradingSessionTime);
    if ((changedSubset & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0)
      output.writeInt(value._businessDaysFromNow);
    if ((changedSubset & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0)
      output.writeInt(value._calendarDaysFromNow);
    if ((changedSubset & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0)
      output.writeInt(value._businessDaysFromSpot);
    if ((changedSubset & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0)
      output.writeInt(value._calendarDaysFromSpot);
    if ((changedSubset & ACTIVE_CHANGED) != 0)
      output.writeBoolean(value._active);
  }

  /**
   * Two deltas are equal when they change the same fields to equal values. Slots whose bits are
   * clear are ignored, so leftover values never affect the result. Subclass instances pass the
   * instanceof test too.
   */
  @Override
  public boolean equals(final Object obj)
  {
    // instanceof is false for null, so equals(null) returns false.
    if (!(obj instanceof RoomDelta))
      return false;
    final RoomDelta other = (RoomDelta)obj;
    // Checked first, so that once the masks match, calling other's getters for this mask can never
    // throw.
    if (getChanged() != other.getChanged())
      return false;
    // Object fields use objEQ, so null equals null; primitives use ==. The chain stops at the
    // first field that differs.
    return
        ((_changed & PK_CHANGED) == 0
            || objEQ(this.getNewPK(), other.getNewPK()))
        && ((_changed & SYMBOL_CHANGED) == 0
            || objEQ(this.getNewSymbol(), other.getNewSymbol()))
        && ((_changed & TENOR_CHANGED) == 0
            || objEQ(this.getNewTenor(), other.getNewTenor()))
        && ((_changed & CURRENCY_PAIR_CHANGED) == 0
            || objEQ(this.getNewCurrencyPair(), other.getNewCurrencyPair()))
        && ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) == 0
            || this.getNewCurrencyPairInverted() == other.getNewCurrencyPairInverted())
        && ((_changed & GLOBAL_BOOK_CHANGED) == 0
            || objEQ(this.getNewGlobalBook(), other.getNewGlobalBook()))
        && ((_changed & FIXED_NAME_CHANGED) == 0
            || objEQ(this.getNewFixedName(), other.getNewFixedName()))
        && ((_changed & RELATIVE_NAME_CHANGED) == 0
            || objEQ(this.getNewRelativeName(), other.getNewRelativeName()))
        && ((_changed & LOT_CURRENCY_CHANGED) == 0
            || objEQ(this.getNewLotCurrency(), other.getNewLotCurrency()))
        && ((_changed & QUOTED_CURRENCY_CHANGED) == 0
            || objEQ(this.getNewQuotedCurrency(), other.getNewQuotedCurrency()))
        && ((_changed & LOT_SIZE_CHANGED) == 0
            || objEQ(this.getNewLotSize(), other.getNewLotSize()))
        && ((_changed & PRICE_INCREMENT_CHANGED) == 0
            || objEQ(this.getNewPriceIncrement(), other.getNewPriceIncrement()))
        && ((_changed & ONE_PIP_CHANGED) == 0
            || objEQ(this.getNewOnePip(), other.getNewOnePip()))
        && ((_changed & DISPLAY_PRECISION_CHANGED) == 0
            || this.getNewDisplayPrecision() == other.getNewDisplayPrecision())
        && ((_changed & SETTLEMENT_TIME_CHANGED) == 0
            || this.getNewSettlementTime() == other.getNewSettlementTime())
        && ((_changed & TRADING_SESSION_RULE_CHANGED) == 0
            || objEQ(this.getNewTradingSessionRule(), other.getNewTradingSessionRule()))
        && ((_changed & TRADING_SESSION_TIME_CHANGED) == 0
            || this.getNewTradingSessionTime() == other.getNewTradingSessionTime())
        && ((_changed & BUSINESS_DAYS_FROM_NOW_CHANGED) == 0
            || this.getNewBusinessDaysFromNow() == other.getNewBusinessDaysFromNow())
        && ((_changed & CALENDAR_DAYS_FROM_NOW_CHANGED) == 0
            || this.getNewCalendarDaysFromNow() == other.getNewCalendarDaysFromNow())
        && ((_changed & BUSINESS_DAYS_FROM_SPOT_CHANGED) == 0
            || this.getNewBusinessDaysFromSpot() == other.getNewBusinessDaysFromSpot())
        && ((_changed & CALENDAR_DAYS_FROM_SPOT_CHANGED) == 0
            || this.getNewCalendarDaysFromSpot() == other.getNewCalendarDaysFromSpot())
        && ((_changed & ACTIVE_CHANGED) == 0
            || this.getNewActive() == other.getNewActive());
  }

  /**
   * Mixes the mask and then, in bit order, each changed value into h, and caches the result in
   * _hash.
   */
  @Override
  public int hashCode()
  {
    // 0 marks the hash as not yet computed, and a computed 0 is stored as 0x78. This branch
    // therefore runs once per instance, or again after readExternal clears the cache.
    if (_hash == 0)
    {
      // Casts bind tighter than *, and * tighter than ^, so only the high 32 bits are multiplied
      // by 29 before the XOR with the low 32. Masks built from these flags use bits 0 to 21, so
      // their high half is 0 and h starts equal to the mask.
      int h = (int)_changed ^ (int)(_changed >>> 32) * 29;
      if ((_changed & PK_CHANGED) != 0)
      {
        // Per field: h is multiplied by 137 in long arithmetic, the high half is folded back into
        // the low half, and the field's hash (0 for null) is XORed in. Example: _changed =
        // SYMBOL_CHANGED (2) with a null symbol gives h = 2, then v = 274, then h = 274.
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewPK() == null ? 0 : getNewPK().hashCode());
      }
      if ((_changed & SYMBOL_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewSymbol() == null ? 0 : getNewSymbol().hashCode());
      }
      if ((_changed & TENOR_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewTenor() == null ? 0 : getNewTenor().hashCode());
      }
      if ((_changed & CURRENCY_PAIR_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewCurrencyPair() == null ? 0 : getNewCurrencyPair().hashCode());
      }
      if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0)
      {
        long v = h * 137L;
        // Booleans contribute 1 or 0.
        h = (int)v ^ (int)(v >>> 32) ^ (getNewCurrencyPairInverted() ? 1 : 0);
      }
      if ((_changed & GLOBAL_BOOK_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewGlobalBook() == null ? 0 : getNewGlobalBook().hashCode());
      }
      if ((_changed & FIXED_NAME_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewFixedName() == null ? 0 : getNewFixedName().hashCode());
      }
      if ((_changed & RELATIVE_NAME_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewRelativeName() == null ? 0 : getNewRelativeName().hashCode());
      }
      if ((_changed & LOT_CURRENCY_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewLotCurrency() == null ? 0 : getNewLotCurrency().hashCode());
      }
      if ((_changed & QUOTED_CURRENCY_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewQuotedCurrency() == null ? 0 : getNewQuotedCurrency().hashCode());
      }
      if ((_changed & LOT_SIZE_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewLotSize() == null ? 0 : getNewLotSize().hashCode());
      }
      if ((_changed & PRICE_INCREMENT_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewPriceIncrement() == null ? 0 : getNewPriceIncrement().hashCode());
      }
      if ((_changed & ONE_PIP_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewOnePip() == null ? 0 : getNewOnePip().hashCode());
      }
      if ((_changed & DISPLAY_PRECISION_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ getNewDisplayPrecision();
      }
      if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
      {
        long v = h * 137L;
        // Java evaluates operands left to right. The first two terms fold h * 137, and only then
        // is v reassigned to the settlement time, whose low and high halves are folded in.
        // Example: a time of 1L << 32 adds 0 ^ 1.
        h = (int)v ^ (int)(v >>> 32) ^ (int)(v = getNewSettlementTime()) ^ (int)(v >>> 32);
      }
      if ((_changed & TRADING_SESSION_RULE_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewTradingSessionRule() == null ? 0 : getNewTradingSessionRule().hashCode());
      }
      if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
      {
        long v = h * 137L;
        // Same reuse of v as for settlementTime.
        h = (int)v ^ (int)(v >>> 32) ^ (int)(v = getNewTradingSessionTime()) ^ (int)(v >>> 32);
      }
      if ((_changed & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ getNewBusinessDaysFromNow();
      }
      if ((_changed & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ getNewCalendarDaysFromNow();
      }
      if ((_changed & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ getNewBusinessDaysFromSpot();
      }
      if ((_changed & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ getNewCalendarDaysFromSpot();
      }
      if ((_changed & ACTIVE_CHANGED) != 0)
      {
        long v = h * 137L;
        h = (int)v ^ (int)(v >>> 32) ^ (getNewActive() ? 1 : 0);
      }
     // Keeps the cached value non-zero. An empty delta reaches here with h = 0 and caches 0x78,
     // which is 120.
     _hash = h == 0 ? 0x78 : h;
    }
    return _hash;
  }

  @Override
  public String toString()
  {
    return XMLUtil.getXMLFragment(this);
  }

  public String defaultElementName()
  {
    return null;
  }

  /**
   * Appends one child per set bit, in bit order, named after the matching Room property. Fields
   * whose bits are clear produce no child, which is how decodeFromElement tells a change from no
   * change. An empty delta leaves ele without children.
   */
  public void encodeToElement(final DOMEncoder converter, final Element ele)
  {
    // Each property is described against Room.class, the type the delta applies to, under the same
    // name decodeFromElement looks for.
    if ((_changed & PK_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "PK", _pk));
    if ((_changed & SYMBOL_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "symbol", _symbol));
    if ((_changed & TENOR_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "tenor", _tenor));
    if ((_changed & CURRENCY_PAIR_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "currencyPair", _currencyPair));
    if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "currencyPairInverted", _currencyPairInverted));
    if ((_changed & GLOBAL_BOOK_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "globalBook", _globalBook));
    if ((_changed & FIXED_NAME_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "fixedName", _fixedName));
    if ((_changed & RELATIVE_NAME_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "relativeName", _relativeName));
    if ((_changed & LOT_CURRENCY_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "lotCurrency", _lotCurrency));
    if ((_changed & QUOTED_CURRENCY_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "quotedCurrency", _quotedCurrency));
    if ((_changed & LOT_SIZE_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "lotSize", _lotSize));
    if ((_changed & PRICE_INCREMENT_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "priceIncrement", _priceIncrement));
    if ((_changed & ONE_PIP_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "onePip", _onePip));
    if ((_changed & DISPLAY_PRECISION_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "displayPrecision", _displayPrecision));
    if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "settlementTime", _settlementTime));
    if ((_changed & TRADING_SESSION_RULE_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "tradingSessionRule", _tradingSessionRule));
    if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "tradingSessionTime", _tradingSessionTime));
    if ((_changed & BUSINESS_DAYS_FROM_NOW_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "businessDaysFromNow", _businessDaysFromNow));
    if ((_changed & CALENDAR_DAYS_FROM_NOW_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "calendarDaysFromNow", _calendarDaysFromNow));
    if ((_changed & BUSINESS_DAYS_FROM_SPOT_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "businessDaysFromSpot", _businessDaysFromSpot));
    if ((_changed & CALENDAR_DAYS_FROM_SPOT_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "calendarDaysFromSpot", _calendarDaysFromSpot));
    if ((_changed & ACTIVE_CHANGED) != 0)
      ele.appendChild(converter.encodeBeanProperty(Room.class, "active", _active));
  }

  /**
   * Rebuilds a delta from children named after Room properties. Each name found is taken out of
   * list with remove, decoded to the field's type, and its bit is set; a name not found leaves the
   * bit clear. Names are checked in bit order.
   */
  public static Object decodeFromElement(final DOMDecoder converter, final DOMDecoder.ElementList list)
  {
    final RoomDelta payload = new RoomDelta();
    // peek only tests for the element; remove then returns the element that is decoded.
    if (list.peek("PK") != null)
    {
      // Bit and slot are set together, as in the constructor, so a decoded field always reads as
      // changed.
      payload._pk = (RoomPK)converter.decode(list.remove("PK"), RoomPK.class);
      payload._changed |= PK_CHANGED;
    }
    if (list.peek("symbol") != null)
    {
      payload._symbol = (String)converter.decode(list.remove("symbol"), String.class);
      payload._changed |= SYMBOL_CHANGED;
    }
    if (list.peek("tenor") != null)
    {
      payload._tenor = (String)converter.decode(list.remove("tenor"), String.class);
      payload._changed |= TENOR_CHANGED;
    }
    if (list.peek("currencyPair") != null)
    {
      payload._currencyPair = (CurrencyPairPK)converter.decode(list.remove("currencyPair"), CurrencyPairPK.class);
      payload._changed |= CURRENCY_PAIR_CHANGED;
    }
    if (list.peek("currencyPairInverted") != null)
    {
      // Primitive fields are decoded with the primitive class and then unboxed through the wrapper
      // cast.
      payload._currencyPairInverted = (Boolean)converter.decode(list.remove("currencyPairInverted"), boolean.class);
      payload._changed |= CURRENCY_PAIR_INVERTED_CHANGED;
    }
    if (list.peek("globalBook") != null)
    {
      payload._globalBook = (GlobalBookPK)converter.decode(list.remove("globalBook"), GlobalBookPK.class);
      payload._changed |= GLOBAL_BOOK_CHANGED;
    }
    if (list.peek("fixedName") != null)
    {
      payload._fixedName = (String)converter.decode(list.remove("fixedName"), String.class);
      payload._changed |= FIXED_NAME_CHANGED;
    }
    if (list.peek("relativeName") != null)
    {
      payload._relativeName = (String)converter.decode(list.remove("relativeName"), String.class);
      payload._changed |= RELATIVE_NAME_CHANGED;
    }
    if (list.peek("lotCurrency") != null)
    {
      payload._lotCurrency = (Currency)converter.decode(list.remove("lotCurrency"), Currency.class);
      payload._changed |= LOT_CURRENCY_CHANGED;
    }
    if (list.peek("quotedCurrency") != null)
    {
      payload._quotedCurrency = (Currency)converter.decode(list.remove("quotedCurrency"), Currency.class);
      payload._changed |= QUOTED_CURRENCY_CHANGED;
    }
    if (list.peek("lotSize") != null)
    {
      payload._lotSize = (DecimalValue)converter.decode(list.remove("lotSize"), DecimalValue.class);
      payload._changed |= LOT_SIZE_CHANGED;
    }
    if (list.peek("priceIncrement") != null)
    {
      payload._priceIncrement = (DecimalValue)converter.decode(list.remove("priceIncrement"), DecimalValue.class);
      payload._changed |= PRICE_INCREMENT_CHANGED;
    }
    if (list.peek("onePip") != null)
    {
      payload._onePip = (DecimalValue)converter.decode(list.remove("onePip"), DecimalValue.class);
      payload._changed |= ONE_PIP_CHANGED;
    }
    if (list.peek("displayPrecision") != null)
    {
      // Int fields decode with int.class and unbox through Integer; long fields do the same with
      // long.class and Long.
      payload._displayPrecision = (Integer)converter.decode(list.remove("displayPrecision"), int.class);
      payload._changed |= DISPLAY_PRECISION_CHANGED;
    }
    if (list.peek("settlementTime") != null)
    {
      payload._settlementTime = (Long)converter.decode(list.remove("settlementTime"), long.class);
      payload._changed |= SETTLEMENT_TIME_CHANGED;
    }
    if (list.peek("tradingSessionRule") != null)
    {
      payload._tradingSessionRule = (String)converter.decode(list.remove("tradingSessionRule"), String.class);
      payload._changed |= TRADING_SESSION_RULE_CHANGED;
    }
    if (list.peek("tradingSessionTime") != null)
    {
      payload._tradingSessionTime = (Long)converter.decode(list.remove("tradingSessionTime"), long.class);
      payload._changed |= TRADING_SESSION_TIME_CHANGED;
    }
    if (list.peek("businessDaysFromNow") != null)
    {
      payload._businessDaysFromNow = (Integer)converter.decode(list.remove("businessDaysFromNow"), int.class);
      payload._changed |= BUSINESS_DAYS_FROM_NOW_CHANGED;
    }
    if (list.peek("calendarDaysFromNow") != null)
    {
      payload._calendarDaysFromNow = (Integer)converter.decode(list.remove("calendarDaysFromNow"), int.class);
      payload._changed |= CALENDAR_DAYS_FROM_NOW_CHANGED;
    }
    if (list.peek("businessDaysFromSpot") != null)
    {
      payload._businessDaysFromSpot = (Integer)converter.decode(list.remove("businessDaysFromSpot"), int.class);
      payload._changed |= BUSINESS_DAYS_FROM_SPOT_CHANGED;
    }
    if (list.peek("calendarDaysFromSpot") != null)
    {
      payload._calendarDaysFromSpot = (Integer)converter.decode(list.remove("calendarDaysFromSpot"), int.class);
      payload._changed |= CALENDAR_DAYS_FROM_SPOT_CHANGED;
    }
    if (list.peek("active") != null)
    {
      payload._active = (Boolean)converter.decode(list.remove("active"), boolean.class);
      payload._changed |= ACTIVE_CHANGED;
    }
    return payload;
  }

  /**
   * Public copy of the private serialVersionUID, so other code can read the value this class uses.
   */
  public static final long
    publicSerialVersionUID = serialVersionUID;
}
