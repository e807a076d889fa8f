/*
 * Holds one order's full state as a mutable business object whose setters validate input, attach
 * currency units to amounts and wrap every write in before/after change notifications. The same
 * fields travel through Java externalization (via the setters, so checks and unit joining run
 * again), a versioned packed binary form (direct field access, cached hash included) and JavaBean
 * XML, and OrderDelta compares or copies them between orders. Amounts depend on the currencies, so
 * lot and quoted currency must be set before size, cash size and prices, an order both the public
 * constructor and readExternal keep. Side and decoded swap spec are cached lazily and reset by the
 * setters that feed them; the hash is cached once computed. A static message format turns the
 * fields into a readable summary.
 */
package com.tallero.order;

import com.tallero.alloc.ClientAllocationStrategy;
import com.tallero.deal.DealPKSet;
import com.tallero.feed.FeedPK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.room.Room;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.swap.SwapSpec;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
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
import java.text.Format;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * An order record that implements three serialization contracts: Externalizable for Java streams,
 * Packable for the versioned packed form through PACKER, and DOMCustomRecreatable for XML. Sixteen
 * properties (ocos, state, freeze reason, placed and frozen times, fill amounts, deals, handshake,
 * replaced-by, if-done links, fix data, custom info and fragment priorities) are guarded by
 * checkNonConstPropertyRead in their getters and checkNonConstPropertyWrite in their setters.
 * Every other setter calls checkConstPropertyWrite, and its getter performs no check.
 */
public class OrderImpl
   extends
      AbstractBusinessObject
   implements
      Order,
      Externalizable,
      Packable,
      DOMCustomRecreatable
{
   /**
    * Derived from the class by SerialVersionHelper; the XOR with 0L leaves the helper's value
    * unchanged.
    */
   private static final long serialVersionUID = SerialVersionHelper.getUID(OrderImpl.class) ^ 0L;

   /**
    * Written first in every non-null packed record and compared on read. Apart from the null
    * marker, a record with any other leading int is rejected as corrupt, so changing the packed
    * field list without changing this value would let old and new layouts be read as each other.
    */
   static final int PACKED_FORM_VERSION = 2009960025;

   /**
    * Identity of the order; getPrimaryKey returns it, and it is the first field hashed, compared
    * and serialized.
    */
   private OrderPK _pk;

   /**
    * Instrument symbol, at most 20 characters and possibly null; when null, format shows the room
    * key in its place.
    */
   private String _symbol;

   /**
    * Swap specification text. Null stands for spot, because setSwapSpec stores "SPOT" as null and
    * getDecodedSwapSpec maps null back to SwapSpec.SPOT.
    */
   private String _swapSpec;

   private RoomPK _room;

   /**
    * When non-null, setSize, setSizeToShow, setMatchSizeIncrement, setMinimumMatchSize and
    * setFilledSize join units built from this currency onto their values.
    */
   private Currency _lotCurrency;

   /**
    * Units source for cash size and filled cash size, and the numerator of the price units used by
    * the price, stop price and average fill price setters.
    */
   private Currency _quotedCurrency;

   private Day _tradeDay;

   private Day _spotDay;

   /**
    * Signed lot amount, never zero when set through setSize. When there is no cash size, its sign
    * decides getSide.
    */
   private DecimalValue _size;

   private DecimalValue _sizeToShow;

   /**
    * Signed amount in the quoted currency, never zero when set through setCashSize; when present
    * it outranks size both in getSide and in the summary's size arguments.
    */
   private DecimalValue _cashSize;

   /**
    * Limit price; a null price is shown as "mkt" in the summary.
    */
   private DecimalValue _price;

   /**
    * Optional stop price; when it is null, format reports the stop side as -1.
    */
   private DecimalValue _stopPrice;

   private DecimalValue _matchSizeIncrement;

   private DecimalValue _minimumMatchSize;

   /**
    * Bit mask that setRoutingGroupMask never lets be 0; the summary shows it both as a number and
    * as a binary string.
    */
   private int _routingGroupMask;

   private NodePKSet _targetNodes;

   private SessionRecordPK _session;

   private UserPK _user;

   private NodePK _node;

   /**
    * Time-in-force code; getProcessingType derives a processing type from it and
    * getTimeInForceName names the known codes.
    */
   private char _timeInForce;

   /**
    * Source code; ALLOWED_SOURCE_TYPES lists the two recognized values and getSourceTypeName names
    * them.
    */
   private char _sourceType;

   /**
    * Never null once set through setOcos, which replaces null with OrderPKSet.EMPTY.
    */
   private OrderPKSet _ocos;

   private boolean _killedOnDisconnect;

   /**
    * State code; ALLOWED_STATES lists the recognized values, and format maps them to small
    * integers for the summary pattern.
    */
   private char _state;

   /**
    * Freeze reason code; 'f' makes isFilled return true, and ' ' is named not yet frozen.
    */
   private char _freezeReason;

   /**
    * Milliseconds passed straight to new Date by format.
    */
   private long _createdTime;

   /**
    * 0 is treated by format as never expiring; any other value is shown as a date.
    */
   private long _expirationTime;

   /**
    * 0 means not placed for format's timing code; nonzero adds 1 to that code.
    */
   private long _placedTime;

   /**
    * 0 means not frozen for format's timing code; nonzero adds 2 to that code.
    */
   private long _frozenTime;

   /**
    * Cumulative filled lot amount; the summary shows its absolute value both formatted and as a
    * double.
    */
   private DecimalValue _filledSize;

   private DecimalValue _filledCashSize;

   private DecimalValue _averageFillPrice;

   /**
    * Never null once set through setDeals, which replaces null with DealPKSet.EMPTY.
    */
   private DealPKSet _deals;

   /**
    * Stored as "" rather than null by its setter, and at most 4000 characters.
    */
   private String _handshakeData;

   private FeedPK _feed;

   /**
    * Stored as "" rather than null by its setter, and at most 100 characters.
    */
   private String _clientOrderID;

   private OrderPK _replacedOrder;

   private OrderPK _replacedByOrder;

   private OrderPK _ifDoneParent;

   /**
    * Never null once set through setIfDoneChildren, which replaces null with OrderPKSet.EMPTY.
    */
   private OrderPKSet _ifDoneChildren;

   /**
    * Stored as "" rather than null by its setter, and at most 400 characters.
    */
   private String _fixData;

   /**
    * Stored as "" rather than null by its setter, and at most 100 characters; getClientOrderInfo
    * returns the same value.
    */
   private String _customOrderInfo;

   /**
    * Null or a name that passed ClientAllocationStrategy.checkStrategyName when set.
    */
   private String _allocationStrategy;

   /**
    * Bit set read by the flag accessors: 1, 2, 4, 8, 0x10, 0x20, 0x40 and 0x80 each belong to
    * exactly one accessor.
    */
   private int _flags;

   /**
    * Stored as "" rather than null and at most 4000 characters; a decoded form of it may be cached
    * in _decodedFragmentPriorities.
    */
   private String _fragmentPriorities;

   /**
    * Leaves every field at its Java default and sets no locking level. Externalizable needs this
    * public no-arg constructor, and _readPackedImpl also uses it before filling the fields itself.
    */
   public OrderImpl()
   {
   }

   /**
    * Builds an order through the public setters, so each value is validated, normalized and
    * unit-joined. Order matters: size, cash size and the price setters read the currencies set
    * just before them. An invalid argument, such as a zero size or a 21-character symbol, throws
    * IllegalArgumentException before the locking level is set.
    */
   public OrderImpl(
      OrderPK pk, String symbol, String swapSpec, RoomPK room, Currency lotCurrency, Currency quotedCurrency,
      Day tradeDay, Day spotDay, DecimalValue size, DecimalValue sizeToShow, DecimalValue cashSize, DecimalValue price,
      DecimalValue stopPrice, DecimalValue matchSizeIncrement, DecimalValue minimumMatchSize, int routingGroupMask,
      NodePKSet targetNodes, SessionRecordPK session, UserPK user, NodePK node, char timeInForce, char sourceType,
      OrderPKSet ocos, boolean killedOnDisconnect, char state, char freezeReason, long createdTime, long expirationTime,
      long placedTime, long frozenTime, DecimalValue filledSize, DecimalValue filledCashSize,
      DecimalValue averageFillPrice, DealPKSet deals, String handshakeData, FeedPK feed, String clientOrderID,
      OrderPK replacedOrder, OrderPK replacedByOrder, OrderPK ifDoneParent, OrderPKSet ifDoneChildren, String fixData,
      String customOrderInfo, String allocationStrategy, int flags, String fragmentPriorities)
   {
      setPK(pk);
      setSymbol(symbol);
      setSwapSpec(swapSpec);
      setRoom(room);
      setLotCurrency(lotCurrency);
      setQuotedCurrency(quotedCurrency);
      setTradeDay(tradeDay);
      setSpotDay(spotDay);
      // Both currencies are already set at this point, so the size picks up lot-currency units;
      // calling this before setLotCurrency would store a size without units.
      setSize(size);
      setSizeToShow(sizeToShow);
      setCashSize(cashSize);
      setPrice(price);
      setStopPrice(stopPrice);
      setMatchSizeIncrement(matchSizeIncrement);
      setMinimumMatchSize(minimumMatchSize);
      setRoutingGroupMask(routingGroupMask);
      setTargetNodes(targetNodes);
      setSession(session);
      setUser(user);
      setNode(node);
      setTimeInForce(timeInForce);
      setSourceType(sourceType);
      // From here on the setters use the non-const write check, as each matching getter uses the
      // non-const read check.
      setOcos(ocos);
      setKilledOnDisconnect(killedOnDisconnect);
      setState(state);
      setFreezeReason(freezeReason);
      setCreatedTime(createdTime);
      setExpirationTime(expirationTime);
      setPlacedTime(placedTime);
      setFrozenTime(frozenTime);
      setFilledSize(filledSize);
      setFilledCashSize(filledCashSize);
      setAverageFillPrice(averageFillPrice);
      setDeals(deals);
      setHandshakeData(handshakeData);
      setFeed(feed);
      setClientOrderID(clientOrderID);
      setReplacedOrder(replacedOrder);
      setReplacedByOrder(replacedByOrder);
      setIfDoneParent(ifDoneParent);
      setIfDoneChildren(ifDoneChildren);
      setFixData(fixData);
      setCustomOrderInfo(customOrderInfo);
      setAllocationStrategy(allocationStrategy);
      setFlags(flags);
      setFragmentPriorities(fragmentPriorities);
      // Set only after every field is filled. clone gives copies the same level 3, while both
      // deserialization paths set level 1.
      _setLockingLevel(3);
   }

   /**
    * Package-private path that assigns fields directly, skipping validation, unit joining,
    * null-to-empty replacement and change notifications, and installs a precomputed hash. Callers
    * must pass values already in normalized form and a hash that matches hashCodeImpl, because
    * equals rejects objects whose hashes differ.
    */
   OrderImpl(
      OrderPK pk, String symbol, String swapSpec, RoomPK room, Currency lotCurrency, Currency quotedCurrency,
      Day tradeDay, Day spotDay, DecimalValue size, DecimalValue sizeToShow, DecimalValue cashSize, DecimalValue price,
      DecimalValue stopPrice, DecimalValue matchSizeIncrement, DecimalValue minimumMatchSize, int routingGroupMask,
      NodePKSet targetNodes, SessionRecordPK session, UserPK user, NodePK node, char timeInForce, char sourceType,
      OrderPKSet ocos, boolean killedOnDisconnect, char state, char freezeReason, long createdTime, long expirationTime,
      long placedTime, long frozenTime, DecimalValue filledSize, DecimalValue filledCashSize,
      DecimalValue averageFillPrice, DealPKSet deals, String handshakeData, FeedPK feed, String clientOrderID,
      OrderPK replacedOrder, OrderPK replacedByOrder, OrderPK ifDoneParent, OrderPKSet ifDoneChildren, String fixData,
      String customOrderInfo, String allocationStrategy, int flags, String fragmentPriorities, int hash)
   {
      _pk = pk;
      _symbol = symbol;
      _swapSpec = swapSpec;
      _room = room;
      _lotCurrency = lotCurrency;
      _quotedCurrency = quotedCurrency;
      _tradeDay = tradeDay;
      _spotDay = spotDay;
      _size = size;
      _sizeToShow = sizeToShow;
      _cashSize = cashSize;
      _price = price;
      _stopPrice = stopPrice;
      _matchSizeIncrement = matchSizeIncrement;
      _minimumMatchSize = minimumMatchSize;
      _routingGroupMask = routingGroupMask;
      _targetNodes = targetNodes;
      _session = session;
      _user = user;
      _node = node;
      _timeInForce = timeInForce;
      _sourceType = sourceType;
      _ocos = ocos;
      _killedOnDisconnect = killedOnDisconnect;
      _state = state;
      _freezeReason = freezeReason;
      _createdTime = createdTime;
      _expirationTime = expirationTime;
      _placedTime = placedTime;
      _frozenTime = frozenTime;
      _filledSize = filledSize;
      _filledCashSize = filledCashSize;
      _averageFillPrice = averageFillPrice;
      _deals = deals;
      _handshakeData = handshakeData;
      _feed = feed;
      _clientOrderID = clientOrderID;
      _replacedOrder = replacedOrder;
      _replacedByOrder = replacedByOrder;
      _ifDoneParent = ifDoneParent;
      _ifDoneChildren = ifDoneChildren;
      _fixData = fixData;
      _customOrderInfo = customOrderInfo;
      _allocationStrategy = allocationStrategy;
      _flags = flags;
      _fragmentPriorities = fragmentPriorities;
      // A 0 here means not yet computed, so hashCode computes it on first use.
      _hash = hash;
   }

   public void copyFrom(BusinessObject other)
   {
      // OrderDelta(this, other) describes how to turn this order into other; applying it to this
      // copies other's values in. A non-Order argument fails the cast with ClassCastException.
      new OrderDelta(this, (Order) other).applyTo(this);
   }

   public Order clone()
   {
      // Cloning reads the guarded properties, so the non-const read check runs before the copy is
      // made.
      checkNonConstPropertyRead();
      final OrderImpl copy = (OrderImpl) super.clone();
      // The copy gets level 3 regardless of this order's own level.
      copy._setLockingLevel(3);
      return copy;
   }

   public PrimaryKey getPrimaryKey()
   {
      return getPK();
   }

   /**
    * Delta that turns this order into other; the two overloads below add a tolerance, given
    * directly or chosen by strict.
    */
   public BusinessObjectDelta deltaTo(BusinessObject other)
   {
      return new OrderDelta(this, (Order) other);
   }

   public BusinessObjectDelta deltaTo(BusinessObject other, long tolerance)
   {
      return new OrderDelta(this, (Order) other, tolerance);
   }

   public BusinessObjectDelta deltaTo(BusinessObject other, boolean strict)
   {
      // strict passes a tolerance of -1; otherwise the fixed non-strict constant is passed.
      // OrderDelta interprets both.
      return new OrderDelta(this, (Order) other, strict ? -1L : -26629011144704L);
   }

   public BusinessObjectDelta deltaFrom(BusinessObject other)
   {
      // Same as deltaTo with the roles swapped: the delta runs from other to this.
      return new OrderDelta((Order) other, this);
   }

   public BusinessObjectDelta deltaFrom(BusinessObject other, long tolerance)
   {
      return new OrderDelta((Order) other, this, tolerance);
   }

   public BusinessObjectDelta deltaFrom(BusinessObject other, boolean strict)
   {
      // Same tolerance choice as deltaTo(other, strict).
      return new OrderDelta((Order) other, this, strict ? -1L : -26629011144704L);
   }

   public OrderPK getPK()
   {
      return _pk;
   }

   /**
    * Every setter has this shape: check the write against the property's group, capture the
    * before-change token, update, and fire the after-change event in finally, so listeners always
    * get a matched pair even when validation throws.
    */
   public void setPK(OrderPK pk)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _pk = pk;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public String getSymbol()
   {
      return _symbol;
   }

   public void setSymbol(String symbol)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // A 21-character symbol throws here, inside the try, so the after-change event still
         // fires and the old value stays; null is accepted.
         if (symbol != null && symbol.length() > 20)
         {
            throw new IllegalArgumentException(
               "string '" + symbol + "' is too long, max allowed length is " + 20);
         }
         _symbol = symbol;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public String getSwapSpec()
   {
      return _swapSpec;
   }

   public void setSwapSpec(String swapSpec)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Only the exact string "SPOT" is normalized to null; "spot" or any other text is stored
         // unchanged.
         _swapSpec = "SPOT".equals(swapSpec) ? null : swapSpec;
         // Drop the cached decoding so getDecodedSwapSpec rebuilds it from the new text.
         _decodedSwapSpec = null;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public RoomPK getRoom()
   {
      return _room;
   }

   public void setRoom(RoomPK room)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _room = room;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public Currency getLotCurrency()
   {
      return _lotCurrency;
   }

   public void setLotCurrency(Currency lotCurrency)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _lotCurrency = lotCurrency;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public Currency getQuotedCurrency()
   {
      return _quotedCurrency;
   }

   public void setQuotedCurrency(Currency quotedCurrency)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _quotedCurrency = quotedCurrency;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public Day getTradeDay()
   {
      return _tradeDay;
   }

   public void setTradeDay(Day tradeDay)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _tradeDay = tradeDay;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public Day getSpotDay()
   {
      return _spotDay;
   }

   public void setSpotDay(Day spotDay)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _spotDay = spotDay;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getSize()
   {
      return _size;
   }

   public void setSize(DecimalValue size)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         if (size != null)
         {
            // Zero is refused; null, by contrast, clears the size.
            if (size.signum() == 0)
            {
               throw new IllegalArgumentException("size must be null or non-zero");
            }
            if (getLotCurrency() != null)
            {
               // Units come from the one-argument Units.get on the lot currency; with no lot
               // currency the value is stored as given.
               size = size.joinUnits(Units.get(getLotCurrency()));
            }
            // The sign may have changed, so the cached side is reset; setting null skips this and
            // leaves the cached side as it was.
            _side = -1;
         }
         _size = size;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getSizeToShow()
   {
      return _sizeToShow;
   }

   public void setSizeToShow(DecimalValue sizeToShow)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // There is no zero or sign check here; units use Units.get(lotCurrency, 1) rather than
         // the one-argument form used by setSize.
         if (sizeToShow != null && getLotCurrency() != null)
         {
            sizeToShow = sizeToShow.joinUnits(Units.get(getLotCurrency(), 1));
         }
         _sizeToShow = sizeToShow;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getCashSize()
   {
      return _cashSize;
   }

   public void setCashSize(DecimalValue cashSize)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Mirrors setSize for the quoted currency: zero throws, units come from the quoted
         // currency, and a non-null value resets the cached side.
         if (cashSize != null)
         {
            if (cashSize.signum() == 0)
            {
               throw new IllegalArgumentException("cashSize must be null or non-zero");
            }
            if (getQuotedCurrency() != null)
            {
               cashSize = cashSize.joinUnits(Units.get(getQuotedCurrency()));
            }
            _side = -1;
         }
         _cashSize = cashSize;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getPrice()
   {
      return _price;
   }

   public void setPrice(DecimalValue price)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Units are the quoted currency to the power 1 times the lot currency to the power -1,
         // e.g. USD per EUR for a EUR lot quoted in USD. If either currency is null, the price is
         // stored without units.
         if (price != null && getQuotedCurrency() != null && getLotCurrency() != null)
         {
            price = price.joinUnits(Units.get(getQuotedCurrency(), 1, getLotCurrency(), -1));
         }
         _price = price;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getStopPrice()
   {
      return _stopPrice;
   }

   public void setStopPrice(DecimalValue stopPrice)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Same units rule as setPrice; both currencies are needed, or the value is kept as given.
         if (stopPrice != null && getQuotedCurrency() != null && getLotCurrency() != null)
         {
            stopPrice = stopPrice.joinUnits(Units.get(getQuotedCurrency(), 1, getLotCurrency(), -1));
         }
         _stopPrice = stopPrice;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getMatchSizeIncrement()
   {
      return _matchSizeIncrement;
   }

   public void setMatchSizeIncrement(DecimalValue matchSizeIncrement)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Only negatives are refused; zero passes this signum test and is stored.
         if (matchSizeIncrement != null && matchSizeIncrement.signum() < 0)
         {
            throw new IllegalArgumentException("match size increment must be null or positive");
         }
         // Units use Units.get(lotCurrency, 1), like setSizeToShow.
         if (matchSizeIncrement != null && getLotCurrency() != null)
         {
            matchSizeIncrement = matchSizeIncrement.joinUnits(Units.get(getLotCurrency(), 1));
         }
         _matchSizeIncrement = matchSizeIncrement;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getMinimumMatchSize()
   {
      return _minimumMatchSize;
   }

   public void setMinimumMatchSize(DecimalValue minimumMatchSize)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Same checks as setMatchSizeIncrement: negatives throw, zero and positives pass, and lot
         // units are joined when the lot currency is known.
         if (minimumMatchSize != null && minimumMatchSize.signum() < 0)
         {
            throw new IllegalArgumentException("minimum match size must be null or positive");
         }
         if (minimumMatchSize != null && getLotCurrency() != null)
         {
            minimumMatchSize = minimumMatchSize.joinUnits(Units.get(getLotCurrency(), 1));
         }
         _minimumMatchSize = minimumMatchSize;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public int getRoutingGroupMask()
   {
      return _routingGroupMask;
   }

   public void setRoutingGroupMask(int routingGroupMask)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Any other int, negative included, is stored; the summary prints it in binary too, so a
         // mask of 5 appears as "101".
         if (routingGroupMask == 0)
         {
            throw new IllegalArgumentException("invalid routingGroupMask: 0");
         }
         _routingGroupMask = routingGroupMask;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public NodePKSet getTargetNodes()
   {
      return _targetNodes;
   }

   public void setTargetNodes(NodePKSet targetNodes)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _targetNodes = targetNodes;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public SessionRecordPK getSession()
   {
      return _session;
   }

   public void setSession(SessionRecordPK session)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _session = session;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public UserPK getUser()
   {
      return _user;
   }

   public void setUser(UserPK user)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _user = user;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public NodePK getNode()
   {
      return _node;
   }

   public void setNode(NodePK node)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _node = node;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public char getTimeInForce()
   {
      return _timeInForce;
   }

   public void setTimeInForce(char timeInForce)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _timeInForce = timeInForce;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public char getSourceType()
   {
      return _sourceType;
   }

   public void setSourceType(char sourceType)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _sourceType = sourceType;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public OrderPKSet getOcos()
   {
      checkNonConstPropertyRead();
      return _ocos;
   }

   public void setOcos(OrderPKSet ocos)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Null becomes OrderPKSet.EMPTY, so getOcos never returns null for a value set here.
         if (ocos == null)
         {
            ocos = OrderPKSet.EMPTY;
         }
         _ocos = ocos;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public boolean isKilledOnDisconnect()
   {
      return _killedOnDisconnect;
   }

   public void setKilledOnDisconnect(boolean killedOnDisconnect)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _killedOnDisconnect = killedOnDisconnect;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public char getState()
   {
      checkNonConstPropertyRead();
      return _state;
   }

   public void setState(char state)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _state = state;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public char getFreezeReason()
   {
      checkNonConstPropertyRead();
      return _freezeReason;
   }

   public void setFreezeReason(char freezeReason)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _freezeReason = freezeReason;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public long getCreatedTime()
   {
      return _createdTime;
   }

   public void setCreatedTime(long createdTime)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _createdTime = createdTime;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public long getExpirationTime()
   {
      return _expirationTime;
   }

   public void setExpirationTime(long expirationTime)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _expirationTime = expirationTime;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public long getPlacedTime()
   {
      checkNonConstPropertyRead();
      return _placedTime;
   }

   public void setPlacedTime(long placedTime)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _placedTime = placedTime;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public long getFrozenTime()
   {
      checkNonConstPropertyRead();
      return _frozenTime;
   }

   public void setFrozenTime(long frozenTime)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _frozenTime = frozenTime;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getFilledSize()
   {
      checkNonConstPropertyRead();
      return _filledSize;
   }

   public void setFilledSize(DecimalValue filledSize)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Joins lot-currency units when the lot currency is known; unlike setSize there is no
         // zero check, so zero is accepted.
         if (getLotCurrency() != null)
         {
            filledSize = filledSize.joinUnits(Units.get(getLotCurrency()));
         }
         _filledSize = filledSize;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getFilledCashSize()
   {
      checkNonConstPropertyRead();
      return _filledCashSize;
   }

   public void setFilledCashSize(DecimalValue filledCashSize)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Same rule as setFilledSize, using the quoted currency.
         if (getQuotedCurrency() != null)
         {
            filledCashSize = filledCashSize.joinUnits(Units.get(getQuotedCurrency()));
         }
         _filledCashSize = filledCashSize;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DecimalValue getAverageFillPrice()
   {
      checkNonConstPropertyRead();
      return _averageFillPrice;
   }

   public void setAverageFillPrice(DecimalValue averageFillPrice)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Same quoted-per-lot units as setPrice; null stays null, and the summary then shows "".
         if (averageFillPrice != null && getQuotedCurrency() != null && getLotCurrency() != null)
         {
            averageFillPrice = averageFillPrice.joinUnits(Units.get(getQuotedCurrency(), 1,
               getLotCurrency(), -1));
         }
         _averageFillPrice = averageFillPrice;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public DealPKSet getDeals()
   {
      checkNonConstPropertyRead();
      return _deals;
   }

   public void setDeals(DealPKSet deals)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Null becomes DealPKSet.EMPTY, so getDeals never returns null for a value set here.
         if (deals == null)
         {
            deals = DealPKSet.EMPTY;
         }
         _deals = deals;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public String getHandshakeData()
   {
      checkNonConstPropertyRead();
      return _handshakeData;
   }

   public void setHandshakeData(String handshakeData)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Null becomes "" before the 4000-character check, so a value stored here is never null;
         // a longer string throws and the old value stays.
         if (handshakeData == null)
         {
            handshakeData = "";
         }
         if (handshakeData != null && handshakeData.length() > 4000)
         {
            throw new IllegalArgumentException("string '" + handshakeData + "' is too long, max allowed length is " +
               4000);
         }
         _handshakeData = handshakeData;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public FeedPK getFeed()
   {
      return _feed;
   }

   public void setFeed(FeedPK feed)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _feed = feed;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public String getClientOrderID()
   {
      return _clientOrderID;
   }

   public void setClientOrderID(String clientOrderID)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Null becomes "" before the 100-character limit is checked.
         if (clientOrderID == null)
         {
            clientOrderID = "";
         }
         if (clientOrderID != null && clientOrderID.length() > 100)
         {
            throw new IllegalArgumentException("string '" + clientOrderID + "' is too long, max allowed length is " +
               100);
         }
         _clientOrderID = clientOrderID;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public OrderPK getReplacedOrder()
   {
      return _replacedOrder;
   }

   public void setReplacedOrder(OrderPK replacedOrder)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _replacedOrder = replacedOrder;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public OrderPK getReplacedByOrder()
   {
      checkNonConstPropertyRead();
      return _replacedByOrder;
   }

   public void setReplacedByOrder(OrderPK replacedByOrder)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _replacedByOrder = replacedByOrder;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public OrderPK getIfDoneParent()
   {
      checkNonConstPropertyRead();
      return _ifDoneParent;
   }

   public void setIfDoneParent(OrderPK ifDoneParent)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _ifDoneParent = ifDoneParent;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public OrderPKSet getIfDoneChildren()
   {
      checkNonConstPropertyRead();
      return _ifDoneChildren;
   }

   public void setIfDoneChildren(OrderPKSet ifDoneChildren)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Null becomes OrderPKSet.EMPTY, the same rule as ocos.
         if (ifDoneChildren == null)
         {
            ifDoneChildren = OrderPKSet.EMPTY;
         }
         _ifDoneChildren = ifDoneChildren;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public String getFixData()
   {
      checkNonConstPropertyRead();
      return _fixData;
   }

   public void setFixData(String fixData)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Null becomes "" before the 400-character limit is checked.
         if (fixData == null)
         {
            fixData = "";
         }
         if (fixData != null && fixData.length() > 400)
         {
            throw new IllegalArgumentException("string '" + fixData + "' is too long, max allowed length is " +
               400);
         }
         _fixData = fixData;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public String getCustomOrderInfo()
   {
      checkNonConstPropertyRead();
      return _customOrderInfo;
   }

   public void setCustomOrderInfo(String customOrderInfo)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Null becomes "" before the 100-character limit is checked.
         if (customOrderInfo == null)
         {
            customOrderInfo = "";
         }
         if (customOrderInfo != null && customOrderInfo.length() > 100)
         {
            throw new IllegalArgumentException("string '" + customOrderInfo +
               "' is too long, max allowed length is " + 100);
         }
         _customOrderInfo = customOrderInfo;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public String getAllocationStrategy()
   {
      return _allocationStrategy;
   }

   public void setAllocationStrategy(String allocationStrategy)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // A null name skips the check; any other name goes to
         // ClientAllocationStrategy.checkStrategyName before it is stored.
         if (allocationStrategy != null)
         {
            ClientAllocationStrategy.checkStrategyName(allocationStrategy);
         }
         _allocationStrategy = allocationStrategy;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public int getFlags()
   {
      return _flags;
   }

   public void setFlags(int flags)
   {
      checkConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         _flags = flags;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   public String getFragmentPriorities()
   {
      checkNonConstPropertyRead();
      return _fragmentPriorities;
   }

   public void setFragmentPriorities(String fragmentPriorities)
   {
      checkNonConstPropertyWrite();
      final Object valueToFire = fireBusinessObjectBeforeTransientChange();
      try
      {
         // Text over 4000 characters is refused with a message about too many fragments, and null
         // is stored as "".
         if (fragmentPriorities != null)
         {
            if (fragmentPriorities.length() > 4000)
            {
               throw new IllegalArgumentException("order split into too many fragments");
            }
         }
         else
         {
            fragmentPriorities = "";
         }
         // Cleared on every successful call, so a cached decoding never outlives the text it came
         // from.
         _decodedFragmentPriorities = null;
         _fragmentPriorities = fragmentPriorities;
      }
      finally
      {
         fireBusinessObjectAfterTransientChange(valueToFire);
      }
   }

   /**
    * Reads fields in exactly the order writeExternal writes them and sends each through its
    * setter, so values are checked again and units joined again. The currencies come before the
    * amounts, so unit joining sees them. A value a setter refuses, such as a zero size in the
    * stream, aborts the read with IllegalArgumentException.
    */
   public void readExternal(ObjectInput input)
      throws ClassNotFoundException, IOException
   {
      // Drop any cached hash; the setters never touch it, and the restored fields may hash
      // differently.
      _hash = 0;
      setPK((OrderPK) IOUtil.readObject(input));
      setSymbol((String) IOUtil.readObject(input));
      setSwapSpec((String) IOUtil.readObject(input));
      setRoom((RoomPK) IOUtil.readObject(input));
      setLotCurrency((Currency) IOUtil.readObject(input));
      setQuotedCurrency((Currency) IOUtil.readObject(input));
      setTradeDay((Day) IOUtil.readObject(input));
      setSpotDay((Day) IOUtil.readObject(input));
      setSize((DecimalValue) IOUtil.readObject(input));
      setSizeToShow((DecimalValue) IOUtil.readObject(input));
      setCashSize((DecimalValue) IOUtil.readObject(input));
      setPrice((DecimalValue) IOUtil.readObject(input));
      setStopPrice((DecimalValue) IOUtil.readObject(input));
      setMatchSizeIncrement((DecimalValue) IOUtil.readObject(input));
      setMinimumMatchSize((DecimalValue) IOUtil.readObject(input));
      // Read as a signed packed int and passed through setRoutingGroupMask, so a stream holding 0
      // throws here.
      setRoutingGroupMask(IOUtil.readPackedInt(input));
      setTargetNodes((NodePKSet) IOUtil.readObject(input));
      setSession((SessionRecordPK) IOUtil.readObject(input));
      setUser((UserPK) IOUtil.readObject(input));
      setNode((NodePK) IOUtil.readObject(input));
      // Chars travel as packed unsigned ints and are cast back, matching writePackedUnsignedInt in
      // writeExternal.
      setTimeInForce((char) IOUtil.readPackedUnsignedInt(input));
      setSourceType((char) IOUtil.readPackedUnsignedInt(input));
      setOcos((OrderPKSet) IOUtil.readObject(input));
      // The boolean is written plainly, not packed.
      setKilledOnDisconnect(input.readBoolean());
      setState((char) IOUtil.readPackedUnsignedInt(input));
      setFreezeReason((char) IOUtil.readPackedUnsignedInt(input));
      setCreatedTime(IOUtil.readPackedLong(input));
      setExpirationTime(IOUtil.readPackedLong(input));
      setPlacedTime(IOUtil.readPackedLong(input));
      setFrozenTime(IOUtil.readPackedLong(input));
      setFilledSize((DecimalValue) IOUtil.readObject(input));
      setFilledCashSize((DecimalValue) IOUtil.readObject(input));
      setAverageFillPrice((DecimalValue) IOUtil.readObject(input));
      setDeals((DealPKSet) IOUtil.readObject(input));
      setHandshakeData((String) IOUtil.readObject(input));
      setFeed((FeedPK) IOUtil.readObject(input));
      setClientOrderID((String) IOUtil.readObject(input));
      setReplacedOrder((OrderPK) IOUtil.readObject(input));
      setReplacedByOrder((OrderPK) IOUtil.readObject(input));
      setIfDoneParent((OrderPK) IOUtil.readObject(input));
      setIfDoneChildren((OrderPKSet) IOUtil.readObject(input));
      setFixData((String) IOUtil.readObject(input));
      setCustomOrderInfo((String) IOUtil.readObject(input));
      setAllocationStrategy((String) IOUtil.readObject(input));
      setFlags(IOUtil.readPackedInt(input));
      setFragmentPriorities((String) IOUtil.readObject(input));
      // Deserialized orders get level 1, unlike the level 3 set by the public constructor and by
      // clone.
      _setLockingLevel(1);
   }

   /**
    * Writes the raw fields rather than getter results, so no read checks run. The hash and the
    * transient caches are not written. Any change to this sequence must be mirrored in
    * readExternal.
    */
   public void writeExternal(ObjectOutput output)
      throws IOException
   {
      IOUtil.writeObject(output, _pk);
      IOUtil.writeObject(output, _symbol);
      IOUtil.writeObject(output, _swapSpec);
      IOUtil.writeObject(output, _room);
      IOUtil.writeObject(output, _lotCurrency);
      IOUtil.writeObject(output, _quotedCurrency);
      IOUtil.writeObject(output, _tradeDay);
      IOUtil.writeObject(output, _spotDay);
      IOUtil.writeObject(output, _size);
      IOUtil.writeObject(output, _sizeToShow);
      IOUtil.writeObject(output, _cashSize);
      IOUtil.writeObject(output, _price);
      IOUtil.writeObject(output, _stopPrice);
      IOUtil.writeObject(output, _matchSizeIncrement);
      IOUtil.writeObject(output, _minimumMatchSize);
      IOUtil.writePackedInt(output, _routingGroupMask);
      IOUtil.writeObject(output, _targetNodes);
      IOUtil.writeObject(output, _session);
      IOUtil.writeObject(output, _user);
      IOUtil.writeObject(output, _node);
      IOUtil.writePackedUnsignedInt(output, _timeInForce);
      IOUtil.writePackedUnsignedInt(output, _sourceType);
      IOUtil.writeObject(output, _ocos);
      output.writeBoolean(_killedOnDisconnect);
      IOUtil.writePackedUnsignedInt(output, _state);
      IOUtil.writePackedUnsignedInt(output, _freezeReason);
      IOUtil.writePackedLong(output, _createdTime);
      IOUtil.writePackedLong(output, _expirationTime);
      IOUtil.writePackedLong(output, _placedTime);
      IOUtil.writePackedLong(output, _frozenTime);
      IOUtil.writeObject(output, _filledSize);
      IOUtil.writeObject(output, _filledCashSize);
      IOUtil.writeObject(output, _averageFillPrice);
      IOUtil.writeObject(output, _deals);
      IOUtil.writeObject(output, _handshakeData);
      IOUtil.writeObject(output, _feed);
      IOUtil.writeObject(output, _clientOrderID);
      IOUtil.writeObject(output, _replacedOrder);
      IOUtil.writeObject(output, _replacedByOrder);
      IOUtil.writeObject(output, _ifDoneParent);
      IOUtil.writeObject(output, _ifDoneChildren);
      IOUtil.writeObject(output, _fixData);
      IOUtil.writeObject(output, _customOrderInfo);
      IOUtil.writeObject(output, _allocationStrategy);
      IOUtil.writePackedInt(output, _flags);
      IOUtil.writeObject(output, _fragmentPriorities);
   }

   /**
    * Single shared packer, returned by getPacker for every order.
    */
   public static final P PACKER = new P();

   public Packer getPacker()
   {
      return PACKER;
   }

   /**
    * Adapter from the Packer interface to the static packed read and write routines; writePacked
    * casts its argument to OrderImpl.
    */
   public static class P
      extends
         AbstractPacker
   {
      public Object readPacked(PackedDataSource in)
         throws IOException, ClassNotFoundException
      {
         return _readPackedImpl(in);
      }

      public void writePacked(PackedDataSink out, Object obj)
         throws IOException
      {
         _writePackedImpl(out, (OrderImpl) obj);
      }
   }

   /**
    * Reads one packed order. The first int is either the null marker, giving null, or must equal
    * PACKED_FORM_VERSION, otherwise StreamCorruptedException is thrown. Fields are then assigned
    * directly, in the order _writePackedImpl writes them, bypassing the setters, so no validation,
    * unit joining or change events take place.
    */
   static OrderImpl _readPackedImpl(PackedDataSource in)
      throws IOException, ClassNotFoundException
   {
      final int version = in.readInt();
      // marker written for a null order
      if (version == -2009960026)
      {
         return null;
      }
      if (version != PACKED_FORM_VERSION)
      {
         throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
      }

      // Made with the no-arg constructor, so the transient caches start empty: side -1 and no
      // decoded swap spec or fragment priorities.
      final OrderImpl obj = new OrderImpl();

      obj._pk = (OrderPK) OrderPK.PACKER.readPacked(in);
      obj._symbol = (String) StringPacker.INSTANCE.readPacked(in);
      obj._swapSpec = (String) StringPacker.INSTANCE.readPacked(in);
      obj._room = (RoomPK) RoomPK.PACKER.readPacked(in);
      obj._lotCurrency = (Currency) Currency.PACKER.readPacked(in);
      obj._quotedCurrency = (Currency) Currency.PACKER.readPacked(in);
      obj._tradeDay = (Day) Day.PACKER.readPacked(in);
      obj._spotDay = (Day) Day.PACKER.readPacked(in);
      obj._size = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._sizeToShow = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._cashSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._price = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._stopPrice = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._matchSizeIncrement = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._minimumMatchSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      // Primitives in this form use fixed-width readInt, readChar and readLong rather than
      // IOUtil's packed forms used by readExternal.
      obj._routingGroupMask = in.readInt();
      obj._targetNodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
      obj._session = (SessionRecordPK) SessionRecordPK.PACKER.readPacked(in);
      obj._user = (UserPK) UserPK.PACKER.readPacked(in);
      obj._node = (NodePK) NodePK.PACKER.readPacked(in);
      obj._timeInForce = in.readChar();
      obj._sourceType = in.readChar();
      obj._ocos = (OrderPKSet) OrderPKSet.PACKER.readPacked(in);
      obj._killedOnDisconnect = in.readBoolean();
      obj._state = in.readChar();
      obj._freezeReason = in.readChar();
      obj._createdTime = in.readLong();
      obj._expirationTime = in.readLong();
      obj._placedTime = in.readLong();
      obj._frozenTime = in.readLong();
      obj._filledSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._filledCashSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._averageFillPrice = (DecimalValue) DecimalValue.PACKER.readPacked(in);
      obj._deals = (DealPKSet) DealPKSet.PACKER.readPacked(in);
      obj._handshakeData = (String) StringPacker.INSTANCE.readPacked(in);
      obj._feed = (FeedPK) FeedPK.PACKER.readPacked(in);
      obj._clientOrderID = (String) StringPacker.INSTANCE.readPacked(in);
      obj._replacedOrder = (OrderPK) OrderPK.PACKER.readPacked(in);
      obj._replacedByOrder = (OrderPK) OrderPK.PACKER.readPacked(in);
      obj._ifDoneParent = (OrderPK) OrderPK.PACKER.readPacked(in);
      obj._ifDoneChildren = (OrderPKSet) OrderPKSet.PACKER.readPacked(in);
      obj._fixData = (String) StringPacker.INSTANCE.readPacked(in);
      obj._customOrderInfo = (String) StringPacker.INSTANCE.readPacked(in);
      obj._allocationStrategy = (String) StringPacker.INSTANCE.readPacked(in);
      obj._flags = in.readInt();
      obj._fragmentPriorities = (String) StringPacker.INSTANCE.readPacked(in);
      // Restores the hash as it was written; a stored 0 leaves hashCode to compute it on first
      // call.
      obj._hash = in.readInt();

      // Same level 1 as readExternal.
      obj._setLockingLevel(1);
      return obj;
   }

   /**
    * Writes the null marker for a null order and returns. Otherwise it writes the version, then
    * every field in the order _readPackedImpl expects, and last the cached hash, which is 0 if
    * hashCode was never called.
    */
   static void _writePackedImpl(PackedDataSink out, OrderImpl obj)
      throws IOException
   {
      if (obj == null)
      {
         out.writeInt(-2009960026);
         return;
      }

      out.writeInt(PACKED_FORM_VERSION);
      OrderPK.PACKER.writePacked(out, obj._pk);
      StringPacker.INSTANCE.writePacked(out, obj._symbol);
      StringPacker.INSTANCE.writePacked(out, obj._swapSpec);
      RoomPK.PACKER.writePacked(out, obj._room);
      Currency.PACKER.writePacked(out, obj._lotCurrency);
      Currency.PACKER.writePacked(out, obj._quotedCurrency);
      Day.PACKER.writePacked(out, obj._tradeDay);
      Day.PACKER.writePacked(out, obj._spotDay);
      DecimalValue.PACKER.writePacked(out, obj._size);
      DecimalValue.PACKER.writePacked(out, obj._sizeToShow);
      DecimalValue.PACKER.writePacked(out, obj._cashSize);
      DecimalValue.PACKER.writePacked(out, obj._price);
      DecimalValue.PACKER.writePacked(out, obj._stopPrice);
      DecimalValue.PACKER.writePacked(out, obj._matchSizeIncrement);
      DecimalValue.PACKER.writePacked(out, obj._minimumMatchSize);
      out.writeInt(obj._routingGroupMask);
      NodePKSet.PACKER.writePacked(out, obj._targetNodes);
      SessionRecordPK.PACKER.writePacked(out, obj._session);
      UserPK.PACKER.writePacked(out, obj._user);
      NodePK.PACKER.writePacked(out, obj._node);
      out.writeChar(obj._timeInForce);
      out.writeChar(obj._sourceType);
      OrderPKSet.PACKER.writePacked(out, obj._ocos);
      out.writeBoolean(obj._killedOnDisconnect);
      out.writeChar(obj._state);
      out.writeChar(obj._freezeReason);
      out.writeLong(obj._createdTime);
      out.writeLong(obj._expirationTime);
      out.writeLong(obj._placedTime);
      out.writeLong(obj._frozenTime);
      DecimalValue.PACKER.writePacked(out, obj._filledSize);
      DecimalValue.PACKER.writePacked(out, obj._filledCashSize);
      DecimalValue.PACKER.writePacked(out, obj._averageFillPrice);
      DealPKSet.PACKER.writePacked(out, obj._deals);
      StringPacker.INSTANCE.writePacked(out, obj._handshakeData);
      FeedPK.PACKER.writePacked(out, obj._feed);
      StringPacker.INSTANCE.writePacked(out, obj._clientOrderID);
      OrderPK.PACKER.writePacked(out, obj._replacedOrder);
      OrderPK.PACKER.writePacked(out, obj._replacedByOrder);
      OrderPK.PACKER.writePacked(out, obj._ifDoneParent);
      OrderPKSet.PACKER.writePacked(out, obj._ifDoneChildren);
      StringPacker.INSTANCE.writePacked(out, obj._fixData);
      StringPacker.INSTANCE.writePacked(out, obj._customOrderInfo);
      StringPacker.INSTANCE.writePacked(out, obj._allocationStrategy);
      out.writeInt(obj._flags);
      StringPacker.INSTANCE.writePacked(out, obj._fragmentPriorities);
      out.writeInt(obj._hash);
   }

   /**
    * Checks identity first, then compares hashes, which is cheap because hashCode is cached. Equal
    * orders always hash equally, so a hash mismatch proves inequality, and only objects with
    * matching hashes reach the field-by-field comparison.
    */
   public boolean equals(Object object)
   {
      if (object == this)
      {
         return true;
      }
      // The null test comes before object.hashCode so that a null argument returns false instead
      // of throwing.
      if (object == null || hashCode() != object.hashCode())
      {
         return false;
      }
      return equalsImpl(object);
   }

   /**
    * Accepts any Order implementation and compares through getters, so the sixteen guarded getters
    * run their read checks on both objects. Object fields match when both are null or equals
    * holds; primitives and chars use ==. Adding a property means adding it here, in hashCodeImpl
    * and in both serialization paths.
    */
   private boolean equalsImpl(Object object)
   {
      if (!(object instanceof Order))
      {
         return false;
      }

      final Order other = (Order) object;
      return (// pk
      (this.getPK() == other.getPK()) || (this.getPK() != null && other.getPK() != null && this.getPK().equals(other
         .getPK()))) && (// symbol
      (this.getSymbol() == other.getSymbol()) || (this.getSymbol() != null && other.getSymbol() != null && this
         .getSymbol().equals(other.getSymbol()))) && (// swapSpec
      (this.getSwapSpec() == other.getSwapSpec()) || (this.getSwapSpec() != null && other.getSwapSpec() != null && this
         .getSwapSpec().equals(other.getSwapSpec()))) && (// room
      (this.getRoom() == other.getRoom()) || (this.getRoom() != null && other.getRoom() != null && this.getRoom()
         .equals(other.getRoom()))) && (// lotCurrency
      (this.getLotCurrency() == other.getLotCurrency()) || (this.getLotCurrency() != null && other.getLotCurrency() !=
         null && this.getLotCurrency().equals(other.getLotCurrency()))) && (// quotedCurrency
      (this.getQuotedCurrency() == other.getQuotedCurrency()) || (this.getQuotedCurrency() != null && other
         .getQuotedCurrency() != null && this.getQuotedCurrency().equals(other.getQuotedCurrency()))) && (// tradeDay
      (this.getTradeDay() == other.getTradeDay()) || (this.getTradeDay() != null && other.getTradeDay() != null &&
         this.getTradeDay().equals(other.getTradeDay()))) && (// spotDay
      (this.getSpotDay() == other.getSpotDay()) || (this.getSpotDay() != null && other.getSpotDay() != null && this
         .getSpotDay().equals(other.getSpotDay()))) && (// size
      (this.getSize() == other.getSize()) || (this.getSize() != null && other.getSize() != null && this.getSize()
         .equals(other.getSize()))) && (// sizeToShow
      (this.getSizeToShow() == other.getSizeToShow()) || (this.getSizeToShow() != null && other.getSizeToShow() !=
         null && this.getSizeToShow().equals(other.getSizeToShow()))) && (// cashSize
      (this.getCashSize() == other.getCashSize()) || (this.getCashSize() != null && other.getCashSize() != null && this
         .getCashSize().equals(other.getCashSize()))) && (// price
      (this.getPrice() == other.getPrice()) || (this.getPrice() != null && other.getPrice() != null && this.getPrice()
         .equals(other.getPrice()))) && (// stopPrice
      (this.getStopPrice() == other.getStopPrice()) || (this.getStopPrice() != null && other.getStopPrice() != null &&
         this.getStopPrice().equals(other.getStopPrice()))) && (// matchSizeIncrement
      (this.getMatchSizeIncrement() == other.getMatchSizeIncrement()) || (this.getMatchSizeIncrement() != null &&
         other.getMatchSizeIncrement() != null && this.getMatchSizeIncrement().equals(other.getMatchSizeIncrement())))
         && (// minimumMatchSize
         (this.getMinimumMatchSize() == other.getMinimumMatchSize()) || (this.getMinimumMatchSize() != null && other
            .getMinimumMatchSize() != null && this.getMinimumMatchSize().equals(other.getMinimumMatchSize()))) && (// routingGroupMask
      this.getRoutingGroupMask() == other.getRoutingGroupMask()) && (// targetNodes
      (this.getTargetNodes() == other.getTargetNodes()) || (this.getTargetNodes() != null && other.getTargetNodes() !=
         null && this.getTargetNodes().equals(other.getTargetNodes()))) && (// session
      (this.getSession() == other.getSession()) || (this.getSession() != null && other.getSession() != null && this
         .getSession().equals(other.getSession()))) && (// user
      (this.getUser() == other.getUser()) || (this.getUser() != null && other.getUser() != null && this.getUser()
         .equals(other.getUser()))) && (// node
      (this.getNode() == other.getNode()) || (this.getNode() != null && other.getNode() != null && this.getNode()
         .equals(other.getNode()))) && (// timeInForce
      this.getTimeInForce() == other.getTimeInForce()) && (// sourceType
      this.getSourceType() == other.getSourceType()) && (// ocos
      (this.getOcos() == other.getOcos()) || (this.getOcos() != null && other.getOcos() != null && this.getOcos()
         .equals(other.getOcos()))) && (// killedOnDisconnect
      this.isKilledOnDisconnect() == other.isKilledOnDisconnect()) && (// state
      this.getState() == other.getState()) && (// freezeReason
      this.getFreezeReason() == other.getFreezeReason()) && (// createdTime
      this.getCreatedTime() == other.getCreatedTime()) && (// expirationTime
      this.getExpirationTime() == other.getExpirationTime()) && (// placedTime
      this.getPlacedTime() == other.getPlacedTime()) && (// frozenTime
      this.getFrozenTime() == other.getFrozenTime()) && (// filledSize
      (this.getFilledSize() == other.getFilledSize()) || (this.getFilledSize() != null && other.getFilledSize() !=
         null && this.getFilledSize().equals(other.getFilledSize()))) && (// filledCashSize
      (this.getFilledCashSize() == other.getFilledCashSize()) || (this.getFilledCashSize() != null && other
         .getFilledCashSize() != null && this.getFilledCashSize().equals(other.getFilledCashSize()))) && (// averageFillPrice
      (this.getAverageFillPrice() == other.getAverageFillPrice()) || (this.getAverageFillPrice() != null && other
         .getAverageFillPrice() != null && this.getAverageFillPrice().equals(other.getAverageFillPrice()))) && (// deals
      (this.getDeals() == other.getDeals()) || (this.getDeals() != null && other.getDeals() != null && this.getDeals()
         .equals(other.getDeals()))) && (// handshakeData
      (this.getHandshakeData() == other.getHandshakeData()) || (this.getHandshakeData() != null && other
         .getHandshakeData() != null && this.getHandshakeData().equals(other.getHandshakeData()))) && (// feed
      (this.getFeed() == other.getFeed()) || (this.getFeed() != null && other.getFeed() != null && this.getFeed()
         .equals(other.getFeed()))) && (// clientOrderID
      (this.getClientOrderID() == other.getClientOrderID()) || (this.getClientOrderID() != null && other
         .getClientOrderID() != null && this.getClientOrderID().equals(other.getClientOrderID()))) && (// replacedOrder
      (this.getReplacedOrder() == other.getReplacedOrder()) || (this.getReplacedOrder() != null && other
         .getReplacedOrder() != null && this.getReplacedOrder().equals(other.getReplacedOrder()))) && (// replacedByOrder
      (this.getReplacedByOrder() == other.getReplacedByOrder()) || (this.getReplacedByOrder() != null && other
         .getReplacedByOrder() != null && this.getReplacedByOrder().equals(other.getReplacedByOrder()))) && (// ifDoneParent
      (this.getIfDoneParent() == other.getIfDoneParent()) || (this.getIfDoneParent() != null && other
         .getIfDoneParent() != null && this.getIfDoneParent().equals(other.getIfDoneParent()))) && (// ifDoneChildren
      (this.getIfDoneChildren() == other.getIfDoneChildren()) || (this.getIfDoneChildren() != null && other
         .getIfDoneChildren() != null && this.getIfDoneChildren().equals(other.getIfDoneChildren()))) && (// fixData
      (this.getFixData() == other.getFixData()) || (this.getFixData() != null && other.getFixData() != null && this
         .getFixData().equals(other.getFixData()))) && (// customOrderInfo
      (this.getCustomOrderInfo() == other.getCustomOrderInfo()) || (this.getCustomOrderInfo() != null && other
         .getCustomOrderInfo() != null && this.getCustomOrderInfo().equals(other.getCustomOrderInfo()))) && (// allocationStrategy
      (this.getAllocationStrategy() == other.getAllocationStrategy()) || (this.getAllocationStrategy() != null && other
         .getAllocationStrategy() != null && this.getAllocationStrategy().equals(other.getAllocationStrategy()))) && (// flags
      this.getFlags() == other.getFlags()) && (// fragmentPriorities
      (this.getFragmentPriorities() == other.getFragmentPriorities()) || (this.getFragmentPriorities() != null && other
         .getFragmentPriorities() != null && this.getFragmentPriorities().equals(other.getFragmentPriorities())));
   }

   /**
    * Computes the hash lazily and caches it in the inherited _hash field. hashCodeImpl never
    * returns 0, so after the first call the cached value is reused until something sets _hash back
    * to 0.
    */
   public int hashCode()
   {
      // 0 means "not computed yet"
      if (_hash == 0)
      {
         _hash = hashCodeImpl();
      }
      return _hash;
   }

   /**
    * Folds all fields into a long: start at 40, then for each field multiply by 29 and XOR in its
    * hash, with null counting as 0. Long times are first folded to int by XORing their halves, so
    * a time of 0x100000001 contributes (int)(0x100000001 ^ 0x1), which is 0. Reordering these
    * lines changes every hash, including hashes stored in packed records.
    */
   private int hashCodeImpl()
   {
      long maybeHash = 40L;
      maybeHash = maybeHash * 29L ^ (this.getPK() == null ? 0 : this.getPK().hashCode()); // pk
      maybeHash = maybeHash * 29L ^ (this.getSymbol() == null ? 0 : this.getSymbol().hashCode()); // symbol
      maybeHash = maybeHash * 29L ^ (this.getSwapSpec() == null ? 0 : this.getSwapSpec().hashCode()); // swapSpec
      maybeHash = maybeHash * 29L ^ (this.getRoom() == null ? 0 : this.getRoom().hashCode()); // room
      maybeHash = maybeHash * 29L ^ (this.getLotCurrency() == null ? 0 : this.getLotCurrency().hashCode()); // lotCurrency
      maybeHash = maybeHash * 29L ^ (this.getQuotedCurrency() == null ? 0 : this.getQuotedCurrency().hashCode()); // quotedCurrency
      maybeHash = maybeHash * 29L ^ (this.getTradeDay() == null ? 0 : this.getTradeDay().hashCode()); // tradeDay
      maybeHash = maybeHash * 29L ^ (this.getSpotDay() == null ? 0 : this.getSpotDay().hashCode()); // spotDay
      maybeHash = maybeHash * 29L ^ (this.getSize() == null ? 0 : this.getSize().hashCode()); // size
      maybeHash = maybeHash * 29L ^ (this.getSizeToShow() == null ? 0 : this.getSizeToShow().hashCode()); // sizeToShow
      maybeHash = maybeHash * 29L ^ (this.getCashSize() == null ? 0 : this.getCashSize().hashCode()); // cashSize
      maybeHash = maybeHash * 29L ^ (this.getPrice() == null ? 0 : this.getPrice().hashCode()); // price
      maybeHash = maybeHash * 29L ^ (this.getStopPrice() == null ? 0 : this.getStopPrice().hashCode()); // stopPrice
      maybeHash = maybeHash * 29L
         ^ (this.getMatchSizeIncrement() == null ? 0 : this.getMatchSizeIncrement().hashCode()); // matchSizeIncrement
      maybeHash = maybeHash * 29L
         ^ (this.getMinimumMatchSize() == null ? 0 : this.getMinimumMatchSize().hashCode()); // minimumMatchSize
      maybeHash = maybeHash * 29L ^ this.getRoutingGroupMask(); // routingGroupMask
      maybeHash = maybeHash * 29L ^ (this.getTargetNodes() == null ? 0 : this.getTargetNodes().hashCode()); // targetNodes
      maybeHash = maybeHash * 29L ^ (this.getSession() == null ? 0 : this.getSession().hashCode()); // session
      maybeHash = maybeHash * 29L ^ (this.getUser() == null ? 0 : this.getUser().hashCode()); // user
      maybeHash = maybeHash * 29L ^ (this.getNode() == null ? 0 : this.getNode().hashCode()); // node
      maybeHash = maybeHash * 29L ^ this.getTimeInForce(); // timeInForce
      maybeHash = maybeHash * 29L ^ this.getSourceType(); // sourceType
      maybeHash = maybeHash * 29L ^ (this.getOcos() == null ? 0 : this.getOcos().hashCode()); // ocos
      // The boolean counts as 1 or 0.
      maybeHash = maybeHash * 29L ^ (this.isKilledOnDisconnect() ? 1 : 0); // killedOnDisconnect
      maybeHash = maybeHash * 29L ^ this.getState(); // state
      maybeHash = maybeHash * 29L ^ this.getFreezeReason(); // freezeReason
      maybeHash = maybeHash * 29L ^ (int) (this.getCreatedTime() ^ (this.getCreatedTime() >>> 32)); // createdTime
      maybeHash = maybeHash * 29L ^ (int) (this.getExpirationTime() ^ (this.getExpirationTime() >>> 32)); // expirationTime
      maybeHash = maybeHash * 29L ^ (int) (this.getPlacedTime() ^ (this.getPlacedTime() >>> 32)); // placedTime
      maybeHash = maybeHash * 29L ^ (int) (this.getFrozenTime() ^ (this.getFrozenTime() >>> 32)); // frozenTime
      maybeHash = maybeHash * 29L ^ (this.getFilledSize() == null ? 0 : this.getFilledSize().hashCode()); // filledSize
      maybeHash = maybeHash * 29L ^ (this.getFilledCashSize() == null ? 0 : this.getFilledCashSize().hashCode()); // filledCashSize
      maybeHash = maybeHash * 29L
         ^ (this.getAverageFillPrice() == null ? 0 : this.getAverageFillPrice().hashCode()); // averageFillPrice
      maybeHash = maybeHash * 29L ^ (this.getDeals() == null ? 0 : this.getDeals().hashCode()); // deals
      maybeHash = maybeHash * 29L ^ (this.getHandshakeData() == null ? 0 : this.getHandshakeData().hashCode()); // handshakeData
      maybeHash = maybeHash * 29L ^ (this.getFeed() == null ? 0 : this.getFeed().hashCode()); // feed
      maybeHash = maybeHash * 29L ^ (this.getClientOrderID() == null ? 0 : this.getClientOrderID().hashCode()); // clientOrderID
      maybeHash = maybeHash * 29L ^ (this.getReplacedOrder() == null ? 0 : this.getReplacedOrder().hashCode()); // replacedOrder
      maybeHash = maybeHash * 29L
         ^ (this.getReplacedByOrder() == null ? 0 : this.getReplacedByOrder().hashCode()); // replacedByOrder
      maybeHash = maybeHash * 29L ^ (this.getIfDoneParent() == null ? 0 : this.getIfDoneParent().hashCode()); // ifDoneParent
      maybeHash = maybeHash * 29L ^ (this.getIfDoneChildren() == null ? 0 : this.getIfDoneChildren().hashCode()); // ifDoneChildren
      maybeHash = maybeHash * 29L ^ (this.getFixData() == null ? 0 : this.getFixData().hashCode()); // fixData
      maybeHash = maybeHash * 29L
         ^ (this.getCustomOrderInfo() == null ? 0 : this.getCustomOrderInfo().hashCode()); // customOrderInfo
      maybeHash = maybeHash * 29L
         ^ (this.getAllocationStrategy() == null ? 0 : this.getAllocationStrategy().hashCode()); // allocationStrategy
      maybeHash = maybeHash * 29L ^ this.getFlags(); // flags
      maybeHash = maybeHash * 29L
         ^ (this.getFragmentPriorities() == null ? 0 : this.getFragmentPriorities().hashCode()); // fragmentPriorities

      // Fold the 64-bit accumulator into 32 bits by XORing its high and low halves.
      final int hash = (int) (maybeHash ^ (maybeHash >>> 32));
      // 0 is reserved to mean not yet computed, so a result of 0 is replaced by 0x28, which is 40.
      return hash == 0 ? 0x28 : hash;
   }

   /**
    * Renders the order as an XML fragment through XMLUtil.
    */
   public String toString()
   {
      return XMLUtil.getXMLFragment(this);
   }

   public String defaultElementName()
   {
      return "Order";
   }

   /**
    * Encodes the bean properties through the encoder; decodeFromElement reverses this by building
    * an OrderImpl from the element as a JavaBean.
    */
   public void encodeToElement(DOMEncoder encoder, Element elt)
   {
      encoder.encodeAsJavaBean(elt, this);
   }

   public static Object decodeFromElement(DOMDecoder decoder, Element elt)
   {
      return decoder.decodeAsJavaBean(elt, OrderImpl.class);
   }

   /**
    * The spot, forward and swap tests and their days all come from the lazily decoded swap spec; a
    * null swap spec string decodes to SwapSpec.SPOT.
    */
   public boolean isSpot()
   {
      return getDecodedSwapSpec().isSpot();
   }

   public boolean isForward()
   {
      return getDecodedSwapSpec().isForward();
   }

   public boolean isSwap()
   {
      return getDecodedSwapSpec().isSwap();
   }

   public Day getForwardDay()
   {
      return getDecodedSwapSpec().getForwardDay();
   }

   public Day getSwapNearDay()
   {
      return getDecodedSwapSpec().getSwapNearDay();
   }

   public Day getSwapFarDay()
   {
      return getDecodedSwapSpec().getSwapFarDay();
   }

   /**
    * Returns the decoded spec's longValue, so a null swap spec string gives SwapSpec.SPOT's long
    * form.
    */
   public long getEncodedSwapSpec()
   {
      return getDecodedSwapSpec().longValue();
   }

   /**
    * Builds the SwapSpec on first call and keeps it until setSwapSpec clears it. A null string
    * gives SwapSpec.SPOT; any other string goes through the SwapSpec constructor each time the
    * cache is rebuilt.
    */
   public SwapSpec getDecodedSwapSpec()
   {
      if (_decodedSwapSpec == null)
      {
         _decodedSwapSpec = _swapSpec == null ? SwapSpec.SPOT : new SwapSpec(_swapSpec);
      }
      return _decodedSwapSpec;
   }

   /**
    * Cached side, with -1 meaning not computed. Being transient, it starts at -1 after Java
    * deserialization, and a non-null size or cash size resets it.
    */
   private transient int _side = -1;

   /**
    * Cache for getDecodedSwapSpec; null means rebuild from _swapSpec on next use.
    */
   private transient SwapSpec _decodedSwapSpec;

   /** Recognized order source types. */
   public static final String ALLOWED_SOURCE_TYPES = " F";

   /** Recognized order states. */
   public static final String ALLOWED_STATES = "SPFG6";

   /** Recognized freeze reasons. */
   public static final String ALLOWED_FREEZE_REASONS = " fiogrxuscvmdt";

   /**
    * Cache held for package code through the package-private accessors; setFragmentPriorities sets
    * it back to null.
    */
   private transient Object _decodedFragmentPriorities;

   /** Format used by {@link #getSummary}. */
   private static final FastMessageFormat summaryFmt;

   /**
    * Boxed zero reused for numeric summary arguments whose source value is null.
    */
   private static final Double DBL_ZERO = 0.0;

   /**
    * Builds the shared summary format once when the class loads. The time zone id comes from the
    * resource bundle, where "default" means the JVM default. Any runtime failure prints the stack
    * trace and falls back to UTC. If the pattern cannot be loaded or parsed, a placeholder format
    * naming the bad resource is used, so class initialization does not fail over it.
    */
   static
   {
      TimeZone zone = null;
      try
      {
         final String zoneID = Res.getBundle().getString(Res.TIME_FMT_TZ);
         zone = "default".equals(zoneID) ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);
      }
      catch (RuntimeException e)
      {
         e.printStackTrace();
         zone = TimeZone.getTimeZone("UTC");
      }

      FastMessageFormat format;
      try
      {
         format = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT), zone);
      }
      catch (RuntimeException e)
      {
         e.printStackTrace();
         format = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
      }
      summaryFmt = format;
   }

   /**
    * Returns the order side: 0 if when the order is executed you will receive the lot currency; 1 if the <i>price</i>
    * currency is received.
    * @return the order side
    */
   public int getSide()
   {
      // Computed once and cached until a size setter resets it. With no cash size, the sign of the
      // lot size decides: size 1000 gives 0 and size -1000 gives 1. With a cash size the mapping
      // is reversed: cash size 500 gives 1 and -500 gives 0.
      if (_side < 0)
      {
         if (_cashSize == null)
            // Lot
            _side = _size.signum() > 0 ? 0 : 1;
         else
            // Money
            _side = _cashSize.signum() > 0 ? 1 : 0;
      }
      return _side;
   }

   /**
    * Returns a human-readable name for <i>timeInForce</i>. If <i>timeInForce</i> is unknown, the string will include
    * <code>[0x<i>hex-code</i>]</code>.
    * @param timeInForce time in force
    * @return a human-readable name for <i>timeInForce</i>
    */
   public static String getTimeInForceName(char timeInForce)
   {
      switch (timeInForce)
      {
         case '0':
            return "DAY";
         case '1':
            return "GTC";
         case '3':
            return "IOC";
         case '4':
            return "FOK";
         case '6':
            return "GTD";
         case '9':
            return "GTE";
         default:
            // Unknown codes are shown in hex; for example 'Z' gives "TIME_IN_FORCE_UNKNOWN[0x5a]".
            return "TIME_IN_FORCE_UNKNOWN[0x" + Integer.toHexString(timeInForce) + "]";
      }
   }

   /**
    * Returns a human-readable name for <i>processingType</i>. If <i>processingType</i> is unknown, the string will
    * include <code>[0x<i>hex-code</i>]</code>.
    * @param processingType <code>'&#x20;'</code> (normal), <code>'I'</code> (immediate or cancel) or
    * <code>'K'</code> (fill or kill)
    * @return a human-readable name for <i>processingType</i>
    */
   public static String getProcessingTypeName(char processingType)
   {
      switch (processingType)
      {
         case ' ':
            return "PROCESSING_TYPE_NORMAL";
         case 'I':
            return "PROCESSING_TYPE_IOC";
         case 'K':
            return "PROCESSING_TYPE_FOK";
         default:
            return "PROCESSING_TYPE_UNKNOWN[0x" + Integer.toHexString(processingType) + "]";
      }
   }

   /**
    * Returns Order's <i>processingType</i>, derived from its time-in-force.
    * @return <code>'I'</code>, <code>'K'</code> or <code>'&#x20;'</code>
    */
   public char getProcessingType()
   {
      // Only '4' and '3' map to processing types; every other time in force, including '0' (DAY)
      // and '6' (GTD), reports normal.
      switch (_timeInForce)
      {
         case '4':
            return 'K';
         case '3':
            return 'I';
         default:
            return ' ';
      }
   }

   /**
    * Sets Order's <i>processingType</i>. Unrecognized <i>processingType</i>s will cause the corresponding
    * time-in-force to be set to <code>'1'</code> (GTC).
    * @param processingType processing type
    * @see #setTimeInForce
    */
   public void setProcessingType(char processingType)
   {
      // The round trip can change the value: an order with time in force '0' reports ' ', and
      // setting ' ' back stores '1'.
      setTimeInForce(convertProcessingTypeToTimeInForce(processingType));
   }

   /**
    * Converts <i>processingType</i> to a corresponding time-in-force. Unrecognized <i>processingType</i>s map to
    * <code>'1'</code> (GTC).
    * @param processingType processing type
    * @return time-in-force
    * @see #setTimeInForce
    */
   public static char convertProcessingTypeToTimeInForce(char processingType)
   {
      switch (processingType)
      {
         case 'K':
            return '4';
         case 'I':
            return '3';
         default:
            return '1';
      }
   }

   /**
    * Returns a human-readable name for <i>sourceType</i>. If <i>sourceType</i> is unknown, the string will include
    * <code>[0x<i>hex-code</i>]</code>.
    * @param sourceType source type
    * @return a human-readable name for <i>sourceType</i>
    */
   public static String getSourceTypeName(char sourceType)
   {
      switch (sourceType)
      {
         case ' ':
            return "SOURCE_TYPE_MANUAL";
         case 'F':
            return "SOURCE_TYPE_AUTOMATED";
         default:
            return "SOURCE_TYPE_UNKNOWN[0x" + Integer.toHexString(sourceType) + "]";
      }
   }

   /**
    * Returns a human-readable name for <i>state</i>. If <i>state</i> is unknown, the string will include
    * <code>[0x<i>hex-code</i>]</code>.
    * @param state order state
    * @return a human-readable name for <i>state</i>
    */
   public static String getStateName(char state)
   {
      // Each of the five codes in ALLOWED_STATES (S, P, F, G and 6) has a case here.
      switch (state)
      {
         case 'F':
            return "STATE_FROZEN";
         case 'G':
            return "STATE_ON_HOLD";
         case '6':
            return "STATE_PENDING_CANCEL";
         case 'P':
            return "STATE_PLACED";
         case 'S':
            return "STATE_WAITING_FOR_STOP_PRICE";
         default:
            return "STATE_UNKNOWN[0x" + Integer.toHexString(state) + "]";
      }
   }

   /**
    * Returns a human-readable name for <i>freezeReason</i>. If <i>freezeReason</i> is unknown, the string will include
    * <code>[0x<i>hex-code</i>]</code>.
    * @param freezeReason freeze reason
    * @return a human-readable name for <i>freezeReason</i>
    */
   public static String getFreezeReasonName(char freezeReason)
   {
      // Each of the fourteen codes in ALLOWED_FREEZE_REASONS, the space included, has a case here.
      switch (freezeReason)
      {
         case ' ':
            return "FREEZE_REASON_NOT_YET_FROZEN";
         case 'u':
            return "FREEZE_REASON_USER_REQUEST";
         case 'o':
            return "FREEZE_REASON_OCO_FILL";
         case 'r':
            return "FREEZE_REASON_REPLACED";
         case 'x':
            return "FREEZE_REASON_EXPIRATION";
         case 'i':
            return "FREEZE_REASON_IOC";
         case 's':
            return "FREEZE_REASON_SLOW_LINK";
         case 't':
            return "FREEZE_REASON_UNMATCHABLE";
         case 'm':
            return "FREEZE_REASON_MINIMUM_MATCH_SIZE";
         case 'f':
            return "FREEZE_REASON_FILLED";
         case 'g':
            return "FREEZE_REASON_OCO_STOP_TRIGGER";
         case 'd':
            return "FREEZE_REASON_DEAL_COUNT";
         case 'c':
            return "FREEZE_REASON_LOGOUT";
         case 'v':
            return "FREEZE_REASON_NO_LONGER_VALID";
         default:
            return "FREEZE_REASON_UNKNOWN[0x" + Integer.toHexString(freezeReason) + "]";
      }
   }

   /**
    * Returns whether the order has been filled completely.
    * @return <code>true</code> if the order has been filled completely.
    */
   public boolean isFilled()
   {
      // Depends only on the freeze reason, not on comparing the filled size with the size.
      return _freezeReason == 'f';
   }

   /**
    * Alias for {@link #getCustomOrderInfo}.
    * @return {@link #getCustomOrderInfo}
    */
   public String getClientOrderInfo()
   {
      return getCustomOrderInfo();
   }

   // flags

   public boolean isWrongSideStop()
   {
      // Each flag accessor tests one bit of _flags; for example, flags 0x82 make isStrictLimit and
      // isAveragePriceLimit true and all the others false. This bit also flips the stop side
      // reported by format.
      return (_flags & 1) != 0;
   }

   public boolean isStrictLimit()
   {
      return (_flags & 2) != 0;
   }

   public boolean isAveragePriceLimit()
   {
      return (_flags & 0x80) != 0;
   }

   public boolean isAllOrNone()
   {
      return (_flags & 4) != 0;
   }

   public boolean isSupportPrice()
   {
      return (_flags & 8) != 0;
   }

   public boolean isCrobarPermitted()
   {
      return (_flags & 0x10) != 0;
   }

   public boolean isTriggerSerializable()
   {
      return (_flags & 0x20) != 0;
   }

   public boolean isExternalRoutingNotAllowed()
   {
      return (_flags & 0x40) != 0;
   }

   /**
    * Package-private. Callers decide the stored object's type and content, and
    * setFragmentPriorities discards it.
    */
   void setDecodedFragmentPriorities(Object decodedFragmentPriorities)
   {
      _decodedFragmentPriorities = decodedFragmentPriorities;
   }

   Object getDecodedFragmentPriorities()
   {
      return _decodedFragmentPriorities;
   }

   /**
    * Returns a summary of this order.
    * @param room Room instance (or <code>null</code>) for the property named <i>symbolOrRoom</i>
    * @param user User instance (or <code>null</code>) for the property named <i>user</i>
    * @param node Node instance (or <code>null</code>) for the property named <i>node</i>
    * @return a summary of this order
    */
   public String getSummary(Room room, User user, Node node)
   {
      // Uses the shared static format, so format locks on it unless it is Immutable.
      return format(summaryFmt, room, user, node);
   }

   /**
    * Returns a customized format of this order.
    * @param format formatting object
    * @param room Room instance (or <code>null</code>) for the property named <i>symbolOrRoom</i>
    * @param user User instance (or <code>null</code>) for the property named <i>user</i>
    * @param node Node instance (or <code>null</code>) for the property named <i>node</i>
    * @return a customized format of this order
    */
   public String format(Format format, Room room, User user, Node node)
   {
      // Builds the 44-element argument array whose indexes the format pattern refers to, then
      // formats it. Room, user and node are optional and only improve the text; when they are
      // null, names fall back to the keys' toString.
      final OrderPK pk = getPK();
      final RoomPK roomPK = getRoom();
      // With no symbol, String.valueOf of the room key is used, which gives "null" when the room
      // is null as well.
      final String symbolOrRoom = getSymbol() != null ? getSymbol() : String.valueOf(getRoom());
      // A given room selects a fraction-digit format by its display precision; without one the
      // default decimal format is used for prices.
      final DecimalValueFormat quoteFmt =
         room == null ? DecimalValueFormat.DEFAULT : DecimalValueFormat.MINIMUM_FRACTION_DIGITS[room.getDisplayPrecision()];
      // Derived entries: the state index maps P to 0, F to 1, G to 2, S to 3 and anything else to
      // 4. The timing code adds 1 if placed and 2 if frozen, so a placed order later frozen gives
      // 3. The stop side is -1 with no stop price and is flipped by the wrong-side flag, so side 0
      // with flag bit 1 set gives 1. The size type is 2 whenever a cash size exists.
      final Object[] args =
         new Object[] {
            // 00 lock order, minor
            pk == null ? -1 : pk.getLockOrderMinor(),
            // 01 room lock order, minor
            roomPK == null ? -1 : roomPK.getLockOrderMinor(),
            // 02 symbol ("EURUSD")
            (room == null ? symbolOrRoom : room.getFixedName()),
            // 03 symbol ("EUR/USD")
            (room == null ? symbolOrRoom : room.getName()),
            // 04 state# 0=STATE_PLACED, 1=STATE_FROZEN, 2=STATE_ON_HOLD, 3=STATE_WAITING_FOR_STOP_PRICE, 4=other
            (getState() == 'F' ? 1 : getState() == 'G' ? 2 : getState() == 'P' ? 0
               : getState() == 'S' ? 3 : 4),
            // 05 lot currency ("EUR")
            getLotCurrency() == null ? "???" : getLotCurrency().getName(),
            // 06, 07 unused
            null,
            null,
            // 08 quoted currency ("USD")
            getQuotedCurrency() == null ? "???" : getQuotedCurrency().getName(),
            // 09, 10 unused
            null,
            null,
            // 11 side# 0 = buy, 1 = sell
            getSide(),
            // 12 size type#: 1 = Lot, 2 = Money
            getCashSize() == null ? 1 : 2,
            // 13 size, formatted with units
            getCashSize() == null ? DecimalValueFormat.MONEY_WITH_UNITS.format(getSize().abs()) : DecimalValueFormat.MONEY_WITH_UNITS.format(getCashSize()
               .abs()),
            // 14 size (lots)
            getSize() == null ? DBL_ZERO : Math.abs(getSize().doubleValue()),
            // 15 money size
            getCashSize() == null ? DBL_ZERO : Math.abs(getCashSize().doubleValue()),
            // 16 show size#: 0 = same as size, 1 = different
            getSizeToShow() != null && !getSizeToShow().equals(getSize()) ? 1 : 0,
            // 17 size to show (lots), formatted
            getSizeToShow() == null ? "n/a" : DecimalValueFormat.MONEY_NO_UNITS.format(getSizeToShow().abs()),
            // 18 size to show (lots)
            getSizeToShow() == null ? DBL_ZERO : Math.abs(getSizeToShow().doubleValue()),
            // 19 price, formatted
            getPrice() == null ? "mkt" : getPrice().toString(quoteFmt),
            // 20 price
            getPrice() == null ? DBL_ZERO : getPrice().doubleValue(),
            // 21 stop price, formatted
            getStopPrice() == null ? "none" : getStopPrice().toString(quoteFmt),
            // 22 stop side# 0 = buy, 1 = sell, -1 = no stop
            getStopPrice() == null ? -1 : (isWrongSideStop() ? 1 - getSide() : getSide()),
            // 23 routing group
            getRoutingGroupMask(),
            // 24 routing group binary string
            Integer.toBinaryString(getRoutingGroupMask()),
            // 25 session lock order, minor
            getSession() == null ? -1 : getSession().getLockOrderMinor(),
            // 26 user lock order, minor
            getUser() == null ? -1 : getUser().getLockOrderMinor(),
            // 27 user loginName
            (getUser() == null ? "" : user == null ? getUser().toString() : user.getLoginName()),
            // 28 node lock order, minor
            getNode() == null ? -1 : getNode().getLockOrderMinor(),
            // 29 node shortName
            (getNode() == null ? "" : node == null ? getNode().toString() : node.getShortName()),
            // 30 node longName
            (getNode() == null ? "" : node == null ? getNode().toString() : node.getLongName()),
            // 31 processingTypeCode# 0 = N, 1 = IOC, 2 = FOK, -1 = UNKNOWN
            (getProcessingType() == ' ' ? 0
               : getProcessingType() == 'I' ? 1 : getProcessingType() == 'K' ? 2
                  : -1),
            // 32 killedOnDisconnect
            (isKilledOnDisconnect() ? 1 : 0),
            // 33 createdTime
            new Date(getCreatedTime()),
            // 34 expires#: 0=never, 1=expires
            (getExpirationTime() == 0 ? 0 : 1),
            // 35 expirationTime
            new Date(getExpirationTime()),
            // 36 timingCode# 0 = neither placed nor frozen, 1 = placed, 2 = frozen without being placed,
            // 3 = placed and frozen
            ((getPlacedTime() != 0 ? 1 : 0) + (getFrozenTime() != 0 ? 2 : 0)),
            // 37 placedTime
            new Date(getPlacedTime()),
            // 38 frozenTime
            new Date(getFrozenTime()),
            // 39 filledSize, formatted
            getFilledSize().abs().toString(DecimalValueFormat.MONEY_NO_UNITS),
            // 40 filledSize
            Math.abs(getFilledSize().doubleValue()),
            // 41 averageFillPrice, formatted
            getAverageFillPrice() == null ? "" : getAverageFillPrice().toString(quoteFmt),
            // 42 averageFillPrice
            getAverageFillPrice() == null ? DBL_ZERO : getAverageFillPrice().doubleValue(),
            // 43 customOrderInfo (aka clientOrderInfo); see getClientOrderInfo()
            getCustomOrderInfo(),};
      // java.text.Format instances are not generally thread-safe, and summaryFmt is static and
      // shared by all orders, so a format is locked for the call unless it is Immutable.
      if (format instanceof Immutable)
      {
         return format.format(args);
      }
      else
      {
         synchronized (format)
         {
            return format.format(args);
         }
      }
   }
}
