/*
 * Holds one book entry for an order or feed quote: its identity keys, time and generation
 * priorities, an optional price, signed sizes, routing data and a flag word. Only the constructors
 * and readExternal set fields, and each with... method returns a new copy with some fields
 * replaced, so callers change an entry by swapping the reference. Every non-transient field
 * travels through two encodings, Externalizable via IOUtil and Packable via P, and each reader
 * must take fields in its writer's order. The feed item holder, custom quote data and cached side
 * are never encoded, so after decoding they are null or recomputed.
 */
package com.tallero.gbook;

import com.tallero.feed.FeedPK;
import com.tallero.house.HousePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.node.RoutingRole;
import com.tallero.order.OrderPK;
import com.tallero.user.UserPK;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMRecreatable;
import com.sydatro.xml.DecodedBeanProperties;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.RoundingMode;
import java.text.FieldPosition;

public final class GlobalBookEntry implements MatchableEntry, WireCompatible, Externalizable, Packable, DOMRecreatable
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(GlobalBookEntry.class);
  /**
   * Shared zero-length array that callers can return instead of allocating a new empty one.
   */
  public static final GlobalBookEntry[] EMPTY_LIST = new GlobalBookEntry[0];


  /**
   * Placed time also feeds hashCode, and every copy method except withValues keeps it.
   */
  private long _placedTime;
  private int _placedGeneration;
  /**
   * Only withValues and withNewPriorities replace the time priority.
   */
  private long _timePriority;
  private long _expirationTime;
  private OrderPK _order;
  private FeedPK _feed;
  private UserPK _user;
  private RoutingRole _routingRole;
  private String _nodeName;
  private NodePK _node;
  private HousePK _house;
  /**
   * 0 marks spot, 1 through 2^32-1 holds a forward day in the low 32 bits, and 2^32 or more holds
   * a near/far day pair; a negative value passes none of isSpot, isForward or isSwap.
   */
  private long _encodedSwapSpec;

  private DecimalValue _price;
  /**
   * These sizes are signed, and getSide derives the side from their signs rather than from a
   * separate field.
   */
  private DecimalValue _availableSize;
  private DecimalValue _availableCashSize;
  private DecimalValue _matchSizeIncrement;
  private DecimalValue _minimumMatchSize;
  /**
   * Only withNewRoutingGroupMask replaces the mask; every other copy carries it over.
   */
  private int _routingGroupMask;

  private NodePKSet _targetNodes;
  private char _sourceType;
  private char _processingType;
  /**
   * Bit word read by the is... tests (bits worth 2, 4, 8, 16, 64 and OFF_SITE_FLAG), with the
   * scope held in the bits covered by SCOPE_BITS.
   */
  private int _flags;


  /**
   * Transient and absent from both encodings, so deserialized or XML-built entries carry null
   * here.
   */
  private transient Object _feedItemHolder;
  private transient Object _customQuoteData;

  // cached side, computed lazily from the sign of the sizes
  private transient int _side = -1;

  /**
   * Public no-argument constructor that Externalizable requires; readExternal then fills every
   * encoded field.
   */
  public GlobalBookEntry()
  {
  }

  public GlobalBookEntry(long placedTime,
                  int placedGeneration,
                  long timePriority,
                  long expirationTime,
                  OrderPK order,
                  FeedPK feed,
                  UserPK user,
                  RoutingRole routingRole,
                  String nodeName,
                  NodePK node,
                  HousePK house,
                  long encodedSwapSpec,
                  DecimalValue price,
                  DecimalValue availableSize,
                  DecimalValue availableCashSize,
                  DecimalValue matchSizeIncrement,
                  DecimalValue minimumMatchSize,
                  int routingGroupMask,
                  NodePKSet targetNodes,
                  char sourceType,
                  char processingType,
                  int flags,
                  Object feedItemHolder,
                  Object customQuoteData)
  {
    _placedTime = placedTime;
    _placedGeneration = placedGeneration;
    _timePriority = timePriority;
    _expirationTime = expirationTime;
    _order = order;
    _feed = feed;
    _user = user;
    _routingRole = routingRole;
    _nodeName = nodeName;
    _node = node;
    _house = house;
    _encodedSwapSpec = encodedSwapSpec;
    _price = price;
    _availableSize = availableSize;
    _availableCashSize = availableCashSize;
    _matchSizeIncrement = matchSizeIncrement;
    _minimumMatchSize = minimumMatchSize;
    _routingGroupMask = routingGroupMask;
    _targetNodes = targetNodes;
    _sourceType = sourceType;
    _processingType = processingType;
    _flags = flags;
    _feedItemHolder = feedItemHolder;
    _customQuoteData = customQuoteData;
  }

  /**
   * Rebuilds an entry from decoded XML bean properties on the DOMRecreatable path, using property
   * names equal to the field names; both transient objects start as null.
   */
  public GlobalBookEntry(DecodedBeanProperties p)
  {
    // The casts assume each property already decodes to the matching key type; a property of
    // another type throws ClassCastException here.
    this(p.getLong("placedTime"),
         p.getInt("placedGeneration"),
         p.getLong("timePriority"),
         p.getLong("expirationTime"),
         (OrderPK) p.get("order"),
         (FeedPK) p.get("feed"),
         (UserPK) p.get("user"),
         (RoutingRole) p.get("routingRole"),
         p.getString("nodeName"),
         (NodePK) p.get("node"),
         (HousePK) p.get("house"),
         p.getLong("encodedSwapSpec"),
         (DecimalValue) p.get("price"),
         (DecimalValue) p.get("availableSize"),
         (DecimalValue) p.get("availableCashSize"),
         (DecimalValue) p.get("matchSizeIncrement"),
         (DecimalValue) p.get("minimumMatchSize"),
         p.getInt("routingGroupMask"),
         (NodePKSet) p.get("targetNodes"),
         p.getChar("sourceType"),
         p.getChar("processingType"),
         p.getInt("flags"),
         null,
         null);
  }

  /**
   * Rebinds the entry to a new feed, user, node and house and attaches units, keeping expiration,
   * order, swap spec, routing mask, target nodes, both types and custom quote data. The price is
   * rounded using this entry's side: with a tick of 0.5, a price of 1.3 becomes 1.0 on side 0
   * (FLOOR) and 1.5 on side 1 (CEILING).
   */
  public GlobalBookEntry withValues(Object feedItemHolder,
                                    long placedTime,
                                    int placedGeneration,
                                    long timePriority,
                                    FeedPK feed,
                                    UserPK user,
                                    RoutingRole routingRole,
                                    String nodeName,
                                    NodePK node,
                                    HousePK house,
                                    Units sizeUnits,
                                    Units cashUnits,
                                    Units priceUnits,
                                    DecimalValue tickSize,
                                    int flags)
  {
    // round the price to a multiple of the tick size if it's non-null
    final DecimalValue price = _price == null ? null : _price.
        roundToMultiple(tickSize, getSide() == 0 ? RoundingMode.FLOOR : RoundingMode.CEILING).
        joinUnits(priceUnits);

    // The null checks leave an absent price or size null instead of joining units onto it, and the
    // new entry computes its own side from the unit-joined sizes.
    return new GlobalBookEntry(placedTime,
                               placedGeneration,
                               timePriority,
                               _expirationTime,
                               _order,
                               feed,
                               user,
                               routingRole,
                               nodeName,
                               node,
                               house,
                               _encodedSwapSpec,
                               price,
                               _availableSize == null ? null : _availableSize.joinUnits(sizeUnits),
                               _availableCashSize == null ? null : _availableCashSize.joinUnits(cashUnits),
                               _matchSizeIncrement == null ? null : _matchSizeIncrement.joinUnits(sizeUnits),
                               _minimumMatchSize == null ? null : _minimumMatchSize.joinUnits(sizeUnits),
                               _routingGroupMask,
                               _targetNodes,
                               _sourceType,
                               _processingType,
                               flags,
                               feedItemHolder,
                               _customQuoteData);

  }


  /**
   * Copy with only the two sizes replaced; because the side is recomputed from the sizes, a sign
   * change in the new values can flip the copy's side.
   */
  public GlobalBookEntry withNewSize(DecimalValue availableSize,
                                     DecimalValue availableCashSize)
  {
    return new GlobalBookEntry(_placedTime,
                               _placedGeneration,
                               _timePriority,
                               _expirationTime,
                               _order,
                               _feed,
                               _user,
                               _routingRole,
                               _nodeName,
                               _node,
                               _house,
                               _encodedSwapSpec,
                               _price,
                               availableSize,
                               availableCashSize,
                               _matchSizeIncrement,
                               _minimumMatchSize,
                               _routingGroupMask,
                               _targetNodes,
                               _sourceType,
                               _processingType,
                               _flags,
                               _feedItemHolder,
                               _customQuoteData);
  }


  /**
   * Copy with a new price, sizes and custom quote data. extraFlags replaces the whole flag word
   * instead of being combined with the old one, so callers must pass every bit they want to keep.
   */
  public GlobalBookEntry withCustomizedValues(DecimalValue price,
                                              DecimalValue availableSize,
                                              DecimalValue availableCashSize,
                                              int extraFlags,
                                              Object customQuoteData)
  {
    return new GlobalBookEntry(_placedTime,
                               _placedGeneration,
                               _timePriority,
                               _expirationTime,
                               _order,
                               _feed,
                               _user,
                               _routingRole,
                               _nodeName,
                               _node,
                               _house,
                               _encodedSwapSpec,
                               price,
                               availableSize,
                               availableCashSize,
                               _matchSizeIncrement,
                               _minimumMatchSize,
                               _routingGroupMask,
                               _targetNodes,
                               _sourceType,
                               _processingType,
                               extraFlags,
                               _feedItemHolder,
                               customQuoteData);
  }


  /**
   * Copy with new sizes, time priority and placed generation; the placed time is kept, so the time
   * part of hashCode does not change.
   */
  public GlobalBookEntry withNewPriorities(DecimalValue availableSize,
                                           DecimalValue availableCashSize,
                                           long timePriority,
                                           int generation)
  {
    return new GlobalBookEntry(_placedTime,
                               generation,
                               timePriority,
                               _expirationTime,
                               _order,
                               _feed,
                               _user,
                               _routingRole,
                               _nodeName,
                               _node,
                               _house,
                               _encodedSwapSpec,
                               _price,
                               availableSize,
                               availableCashSize,
                               _matchSizeIncrement,
                               _minimumMatchSize,
                               _routingGroupMask,
                               _targetNodes,
                               _sourceType,
                               _processingType,
                               _flags,
                               _feedItemHolder,
                               _customQuoteData);
  }

  /**
   * Copy with new sizes and a new routing group mask; flags, target nodes and every other field
   * carry over.
   */
  public GlobalBookEntry withNewRoutingGroupMask(DecimalValue availableSize,
                                                 DecimalValue availableCashSize,
                                                 int routingGroupMask)
  {
    return new GlobalBookEntry(_placedTime,
                               _placedGeneration,
                               _timePriority,
                               _expirationTime,
                               _order,
                               _feed,
                               _user,
                               _routingRole,
                               _nodeName,
                               _node,
                               _house,
                               _encodedSwapSpec,
                               _price,
                               availableSize,
                               availableCashSize,
                               _matchSizeIncrement,
                               _minimumMatchSize,
                               routingGroupMask,
                               _targetNodes,
                               _sourceType,
                               _processingType,
                               _flags,
                               _feedItemHolder,
                               _customQuoteData);
  }

  /**
   * Copy with only the target node set replaced; the new entry holds the same set reference the
   * caller passed in.
   */
  public GlobalBookEntry withNewTargetNodes(NodePKSet targetNodes)
  {
    return new GlobalBookEntry(_placedTime,
                               _placedGeneration,
                               _timePriority,
                               _expirationTime,
                               _order,
                               _feed,
                               _user,
                               _routingRole,
                               _nodeName,
                               _node,
                               _house,
                               _encodedSwapSpec,
                               _price,
                               _availableSize,
                               _availableCashSize,
                               _matchSizeIncrement,
                               _minimumMatchSize,
                               _routingGroupMask,
                               targetNodes,
                               _sourceType,
                               _processingType,
                               _flags,
                               _feedItemHolder,
                               _customQuoteData);
  }


  /**
   * Replaces the scope bits of the given flags with the given scope.
   */
  public static int encodeFlags(int flags, int scope)
  {
    // SCOPE_BITS is 12 << 10 = 0x3000 (bits 12 and 13) and SCOPE_SHIFT is 12. So
    // encodeFlags(0x0806, 2) clears bits 12-13 and ORs in 0x2000, giving 0x2806. A scope above 3
    // would set bits outside the mask, and getScope never reads those.
    return (flags & ~SCOPE_BITS) | (scope << SCOPE_SHIFT);
  }

  // known flags
  static final int OFF_SITE_FLAG = 2048;
  /**
   * OFF_SITE_FLAG (2048) is bit 11, just below these two scope bits, so encodeFlags leaves it
   * untouched.
   */
  static final int SCOPE_BITS = 12 << 10;
  static final int SCOPE_SHIFT = 10 + 2;

  public long getPlacedTime()
  {
    return _placedTime;
  }

  public int getPlacedGeneration()
  {
    return _placedGeneration;
  }

  public long getTimePriority()
  {
    return _timePriority;
  }

  public long getExpirationTime()
  {
    return _expirationTime;
  }

  /**
   * Numeric id: the order's when one is present, else the feed's, else 0 when the entry has
   * neither key.
   */
  public long longValue()
  {
    return _order != null
           ? _order.longValue()
           : _feed != null
             ? _feed.longValue()
             : 0;
  }

  public OrderPK getOrder()
  {
    return _order;
  }

  public FeedPK getFeed()
  {
    return _feed;
  }

  public UserPK getUser()
  {
    return _user;
  }

  public RoutingRole getRoutingRole()
  {
    return _routingRole;
  }

  public String getNodeName()
  {
    return _nodeName;
  }

  public NodePK getNode()
  {
    return _node;
  }

  public HousePK getHouse()
  {
    return _house;
  }

  public boolean isSpot()
  {
    return _encodedSwapSpec == 0;
  }

  // forwards encode a single day in the lower 32 bits, swaps a day pair
  public boolean isForward()
  {
    // 4294967296 is 2^32. A forward must fit its day number in the low 32 bits with nothing above,
    // and any higher bit marks a packed day pair.
    return (_encodedSwapSpec > 0) && (_encodedSwapSpec < 4294967296L);
  }

  public boolean isSwap()
  {
    return _encodedSwapSpec >= 4294967296L;
  }

  public Day getForwardDay()
  {
    // The cast keeps the low 32 bits, which isForward has already shown make up the whole value.
    return isForward() ? Day.valueOf((int) _encodedSwapSpec) : null;
  }

  public Day getSwapNearDay()
  {
    // The near and far days are unpacked from the pair by Day's helpers; spot and forward entries
    // return null.
    return isSwap() ? Day.dayPairFirst(_encodedSwapSpec) : null;
  }

  public Day getSwapFarDay()
  {
    return isSwap() ? Day.dayPairSecond(_encodedSwapSpec) : null;
  }

  /**
   * Computed lazily and cached in _side. With no cash size, a positive size gives 0 and a zero or
   * negative size gives 1. With a cash size the sign reads the other way, so cash +100 gives 1 and
   * cash -100 gives 0. The cash size decides whenever it is non-null.
   */
  public int getSide()
  {
    if (_side < 0)
    {
      if (_availableCashSize == null)
      {
        // cash size null
        // available size positive gives side 0, otherwise side 1
        _side = _availableSize.signum() > 0 ? 0 : 1;
      }
      else
      {
        // cash size not null, positive cash size gives side 1, otherwise side 0
        _side = _availableCashSize.signum() > 0 ? 1 : 0;
      }
    }
    return _side;
  }

  public DecimalValue getPrice()
  {
    return _price;
  }

  /**
   * Always null here, since this entry holds no linked spot price.
   */
  public DecimalValue getLinkedSpotPrice()
  {
    return null;
  }


  public DecimalValue getAvailableSize()
  {
    return _availableSize;
  }

  public DecimalValue getAvailableCashSize()
  {
    return _availableCashSize;
  }

  public DecimalValue getMatchSizeIncrement()
  {
    return _matchSizeIncrement;
  }

  public DecimalValue getMinimumMatchSize()
  {
    return _minimumMatchSize;
  }


  public int getRoutingGroupMask()
  {
    return _routingGroupMask;
  }

  public NodePKSet getTargetNodes()
  {
    return _targetNodes;
  }

  public char getSourceType()
  {
    return _sourceType;
  }

  public char getProcessingType()
  {
    return _processingType;
  }

  public int getFlags()
  {
    return _flags;
  }

  /**
   * The flag tests use fixed bits: 2 strict limit, 4 all-or-none, 8 support price, 16 crobar
   * permitted, 64 external routing not allowed.
   */
  public boolean isStrictLimit()
  {
    return ((_flags & 2) != 0);
  }

  public boolean isAllOrNone()
  {
    return ((_flags & 4) != 0);
  }

  public boolean isSupportPrice()
  {
    return ((_flags & 8) != 0);
  }

  public boolean isCrobarPermitted()
  {
    return ((_flags & 16) != 0);
  }

  public boolean isExternalRoutingNotAllowed()
  {
    return ((_flags & 64) != 0);
  }

  public boolean isOffSite()
  {
    return ((_flags & OFF_SITE_FLAG) != 0);
  }

  /**
   * Masking with 0x3000 and shifting by 12 yields a value from 0 to 3; flags 0x2806 give scope 2.
   */
  public int getScope()
  {
    return (_flags & SCOPE_BITS) >> SCOPE_SHIFT;
  }


  public Object getFeedItemHolder()
  {
    return _feedItemHolder;
  }

  public Object getCustomQuoteData()
  {
    return _customQuoteData;
  }

  /**
   * Used by serialization
   */
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
  {
    // Fields are read in exactly the order writeExternal writes them, as packed numbers, strings
    // and objects. Change both methods together, or streams written earlier will be misread.
    _placedTime = IOUtil.readPackedLong(in);
    _placedGeneration = IOUtil.readPackedInt(in);
    _timePriority = IOUtil.readPackedLong(in);
    _expirationTime = IOUtil.readPackedLong(in);
    _order = (OrderPK) IOUtil.readObject(in);
    _feed = (FeedPK) IOUtil.readObject(in);
    _user = (UserPK) IOUtil.readObject(in);
    // The routing role travels as its unsigned int code and is mapped back through
    // RoutingRole.valueOf.
    _routingRole = RoutingRole.valueOf(IOUtil.readPackedUnsignedInt(in));
    _nodeName = IOUtil.readPackedString(in);
    _node = (NodePK) IOUtil.readObject(in);
    _house = (HousePK) IOUtil.readObject(in);
    _encodedSwapSpec = IOUtil.readPackedLong(in);
    _price = (DecimalValue) IOUtil.readObject(in);
    _availableSize = (DecimalValue) IOUtil.readObject(in);
    _availableCashSize = (DecimalValue) IOUtil.readObject(in);
    _matchSizeIncrement = (DecimalValue) IOUtil.readObject(in);
    _minimumMatchSize = (DecimalValue) IOUtil.readObject(in);
    _routingGroupMask = IOUtil.readPackedInt(in);
    _targetNodes = (NodePKSet) IOUtil.readObject(in);

    // 'char' is unsigned
    _sourceType = IOUtil.readPackedChar(in);
    _processingType = IOUtil.readPackedChar(in);

    _flags = IOUtil.readPackedInt(in);
  }

  public void writeExternal(ObjectOutput out)
      throws IOException
  {
    // Mirror of readExternal; the transient holder, the custom quote data and the cached side are
    // not written.
    IOUtil.writePackedLong(out, _placedTime);
    IOUtil.writePackedInt(out, _placedGeneration);
    IOUtil.writePackedLong(out, _timePriority);
    IOUtil.writePackedLong(out, _expirationTime);
    IOUtil.writeObject(out, _order);
    IOUtil.writeObject(out, _feed);
    IOUtil.writeObject(out, _user);
    IOUtil.writePackedUnsignedInt(out, _routingRole.intValue());
    IOUtil.writePackedString(out, _nodeName);
    IOUtil.writeObject(out, _node);
    IOUtil.writeObject(out, _house);
    IOUtil.writePackedLong(out, _encodedSwapSpec);
    IOUtil.writeObject(out, _price);
    IOUtil.writeObject(out, _availableSize);
    IOUtil.writeObject(out, _availableCashSize);
    IOUtil.writeObject(out, _matchSizeIncrement);
    IOUtil.writeObject(out, _minimumMatchSize);
    IOUtil.writePackedInt(out, _routingGroupMask);
    IOUtil.writeObject(out, _targetNodes);
    // 'char' is unsigned
    IOUtil.writePackedChar(out, _sourceType);
    IOUtil.writePackedChar(out, _processingType);
    IOUtil.writePackedInt(out, _flags);
  }

  /**
   * Single packer returned by every getPacker call; P has no fields, so one instance serves all
   * entries.
   */
  public static final P PACKER = new P();

  public Packer getPacker()
  {
    return PACKER;
  }

  /**
   * Package-private reader that P calls after it has consumed the presence flag; its field order
   * must match writePackedImpl exactly.
   */
  GlobalBookEntry(PackedDataSource source)
      throws IOException, ClassNotFoundException
  {
    _placedTime = source.readLong();
    _placedGeneration = source.readInt();
    _timePriority = source.readLong();
    _expirationTime = source.readLong();
    _order = (OrderPK) OrderPK.PACKER.readPacked(source);
    _feed = (FeedPK) FeedPK.PACKER.readPacked(source);
    _user = (UserPK) UserPK.PACKER.readPacked(source);
    _routingRole = (RoutingRole) RoutingRole.PACKER.readPacked(source);
    _nodeName = (String) StringPacker.INSTANCE.readPacked(source);
    _node = (NodePK) NodePK.PACKER.readPacked(source);
    _house = (HousePK) HousePK.PACKER.readPacked(source);
    _encodedSwapSpec = source.readLong();
    _price = (DecimalValue) DecimalValue.PACKER.readPacked(source);
    _availableSize = (DecimalValue) DecimalValue.PACKER.readPacked(source);
    _availableCashSize = (DecimalValue) DecimalValue.PACKER.readPacked(source);
    _matchSizeIncrement = (DecimalValue) DecimalValue.PACKER.readPacked(source);
    _minimumMatchSize = (DecimalValue) DecimalValue.PACKER.readPacked(source);
    _routingGroupMask = source.readInt();
    _targetNodes = (NodePKSet) NodePKSet.PACKER.readPacked(source);
    _sourceType = source.readChar();
    _processingType = source.readChar();

    _flags = source.readInt();
  }

  /**
   * Writes fields only; P.writePacked writes the leading presence boolean, so call this through
   * the packer.
   */
  void writePackedImpl(PackedDataSink sink)
      throws IOException
  {
    sink.writeLong(_placedTime);
    sink.writeInt(_placedGeneration);
    sink.writeLong(_timePriority);
    sink.writeLong(_expirationTime);
    OrderPK.PACKER.writePacked(sink, _order);
    FeedPK.PACKER.writePacked(sink, _feed);
    UserPK.PACKER.writePacked(sink, _user);
    RoutingRole.PACKER.writePacked(sink, _routingRole);
    StringPacker.INSTANCE.writePacked(sink, _nodeName);
    NodePK.PACKER.writePacked(sink, _node);
    HousePK.PACKER.writePacked(sink, _house);
    sink.writeLong(_encodedSwapSpec);
    DecimalValue.PACKER.writePacked(sink, _price);
    DecimalValue.PACKER.writePacked(sink, _availableSize);
    DecimalValue.PACKER.writePacked(sink, _availableCashSize);
    DecimalValue.PACKER.writePacked(sink, _matchSizeIncrement);
    DecimalValue.PACKER.writePacked(sink, _minimumMatchSize);
    sink.writeInt(_routingGroupMask);
    NodePKSet.PACKER.writePacked(sink, _targetNodes);
    sink.writeChar(_sourceType);
    sink.writeChar(_processingType);
    sink.writeInt(_flags);
  }

  /**
   * Frames each entry with a boolean: false stands for null with nothing after it, and true is
   * followed by the fields.
   */
  public static class P extends AbstractPacker
  {
    @Override
    public Object readPacked(PackedDataSource source)
        throws IOException, ClassNotFoundException
    {
      return source.readBoolean()
             ? new GlobalBookEntry(source)
             : null;
    }

    @Override
    public void writePacked(PackedDataSink sink, Object o)
        throws IOException
    {
      if (o == null)
      {
        sink.writeBoolean(false);
      }
      else
      {
        sink.writeBoolean(true);
        ((GlobalBookEntry) o).writePackedImpl(sink);
      }
    }
  }


  /**
   * Delegates ordering to the CMP_BY_PRICE_THEN_TIME comparator.
   */
  public int compareTo(MatchableEntry e)
  {
    return CMP_BY_PRICE_THEN_TIME.compare(this, e);
  }

  /**
   * Compares every encoded field, using null-tolerant checks for object fields and identity for
   * the routing role; the transient holder, quote data and cached side play no part.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof GlobalBookEntry))
      return false;
    if (this == o)
      return true;
    GlobalBookEntry that = (GlobalBookEntry) o;
    return (_placedTime == that._placedTime
            && _placedGeneration == that._placedGeneration
            && _timePriority == that._timePriority
            && _expirationTime == that._expirationTime
            && (_order == that._order || (_order != null && _order.equals(that._order)))
            && (_feed == that._feed || (_feed != null && _feed.equals(that._feed)))
            && (_user == that._user || (_user != null && _user.equals(that._user)))
            && _routingRole == that._routingRole
            & (_nodeName == that._nodeName || (_nodeName != null && _nodeName.equals(that._nodeName)))
            & (_node == that._node || (_node != null && _node.equals(that._node)))
            && (_house == that._house || (_house != null && _house.equals(that._house)))
            && _encodedSwapSpec == that._encodedSwapSpec
            && (_price == that._price || (_price != null && _price.equals(that._price)))
            && (_availableSize == that._availableSize || (_availableSize != null && _availableSize.equals(that._availableSize)))
            && (_availableCashSize == that._availableCashSize || (_availableCashSize != null && _availableCashSize.equals(that._availableCashSize)))
            && (_matchSizeIncrement == that._matchSizeIncrement || (_matchSizeIncrement != null && _matchSizeIncrement.equals(that._matchSizeIncrement)))
            && (_minimumMatchSize == that._minimumMatchSize || (_minimumMatchSize != null && _minimumMatchSize.equals(that._minimumMatchSize)))
            && _routingGroupMask == that._routingGroupMask
            && (_targetNodes == that._targetNodes || (_targetNodes != null && _targetNodes.equals(that._targetNodes)))
            && _sourceType == that._sourceType
            && _processingType == that._processingType
            && _flags == that._flags
    );
  }

  @Override
  public int hashCode()
  {
    // Mixes a subset of the fields that equals checks: the price, the low 32 bits of the placed
    // time, and the available size or, when that is null, the cash size. Equal entries therefore
    // always hash alike.
    return (_price != null ? _price.hashCode() : 0)
           ^ (int) _placedTime // assume placed time is roughly unique
           ^ (_availableSize != null ? _availableSize.hashCode() : _availableCashSize.hashCode());
  }

  public String toShortString()
  {
    // Formats the cash size when present, else the size, with units, then appends " @ " and the
    // price, or " @ mkt" when there is no price.
    StringBuffer sb = DecimalValueFormat.WITH_UNITS.
        format(_availableCashSize == null ? _availableSize : _availableCashSize,
               new StringBuffer(),
               new FieldPosition(0));
    if (_price == null)
      sb.append(" @ mkt");
    else
      sb.append(" @ ").append(_price);
    return sb.toString();
  }


  @Override
  public String toString()
  {
    // Full field dump through XMLUtil's debug rendering with argument 2; toShortString gives the
    // one-line size and price instead.
    return XMLUtil.toDebugString(this, 2);
  }
}
