package com.tallero.order;

import com.tallero.deal.DealPKSet;
import com.tallero.feed.FeedPK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.Packable;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMCustomRecreatable;

import java.io.Externalizable;

/**
 * Delta of an order, one optional new value per property. Each property owns one bit of _changed,
 * from bit 6 for tradeDay up to bit 42 for customOrderInfo, in field order. A value field means
 * something only while its bit is set. The isXChanged, getNewX and withSetX methods of one
 * property must all use the same bit. If one of them used a different bit, a value set through
 * withSetX would read back as unchanged.
 */
public class OrderDelta
  implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {

  /**
   * Bit mask of changed properties. Bit n is tested as (1L << n), so the long holds up to 64 of
   * them. It has package access, so other classes in this package can read and write it directly.
   * Example: 320 = 64 + 256, meaning only tradeDay (bit 6) and size (bit 8) are changed.
   */
  long _changed;

  private Day _tradeDay;
  private Day _spotDay;
  private DecimalValue _size;
  private DecimalValue _sizeToShow;
  private DecimalValue _cashSize;
  private DecimalValue _price;
  private DecimalValue _stopPrice;
  private DecimalValue _matchSizeIncrement;
  private DecimalValue _minimumMatchSize;
  private int _routingGroupMask;
  private NodePKSet _targetNodes;
  private SessionRecordPK _session;
  private UserPK _user;
  private NodePK _node;
  private char _timeInForce;
  private char _sourceType;
  private OrderPKSet _ocos;
  private boolean _killedOnDisconnect;
  private char _state;
  private char _freezeReason;
  private long _createdTime;
  private long _expirationTime;
  private long _placedTime;
  private long _frozenTime;
  private DecimalValue _filledSize;
  private DecimalValue _filledCashSize;
  private DecimalValue _averageFillPrice;
  private DealPKSet _deals;
  /**
   * withSetHandshakeData refuses values longer than 4000 characters.
   */
  private String _handshakeData;
  private FeedPK _feed;
  /**
   * withSetClientOrderID refuses values longer than 100 characters.
   */
  private String _clientOrderID;
  private OrderPK _replacedOrder;
  private OrderPK _replacedByOrder;
  private OrderPK _ifDoneParent;
  private OrderPKSet _ifDoneChildren;
  /**
   * withSetFixData refuses values longer than 400 characters.
   */
  private String _fixData;
  /**
   * withSetCustomOrderInfo refuses values longer than 100 characters.
   */
  private String _customOrderInfo;

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isTradeDayChanged() {
    // Bit 6 is 64. Any _changed with that bit set, such as 320, reports true, whatever the other
    // bits are.
    return (_changed & (1L << 6)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public Day getNewTradeDay() {
    // The guard is what separates "changed to null" from "not changed": without it both would
    // return null. Every getNewX follows this rule.
    if ((_changed & (1L << 6)) == 0) {
      throw new IllegalStateException("no new tradeDay value available");
    }
    return _tradeDay;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetTradeDay(Day value) {
    // The mask passed is every bit except this property's own. ~(1L << 6) is -65, which is all 64
    // bits set but bit 6. The bit and the field are then written on the returned object, not on
    // this one.
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 6));
    // The bit is set after the copy, so the result always reports this property as changed, even
    // when value is null.
    result._changed |= 1L << 6;
    // A null value is stored as given. getNewTradeDay then returns null without throwing, because
    // the bit is set.
    result._tradeDay = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isSpotDayChanged() {
    return (_changed & (1L << 7)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public Day getNewSpotDay() {
    if ((_changed & (1L << 7)) == 0) {
      throw new IllegalStateException("no new spotDay value available");
    }
    return _spotDay;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetSpotDay(Day value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 7));
    result._changed |= 1L << 7;
    result._spotDay = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isSizeChanged() {
    return (_changed & (1L << 8)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewSize() {
    if ((_changed & (1L << 8)) == 0) {
      throw new IllegalStateException("no new size value available");
    }
    return _size;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetSize(DecimalValue value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 8));
    result._changed |= 1L << 8;
    result._size = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isSizeToShowChanged() {
    return (_changed & (1L << 9)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewSizeToShow() {
    if ((_changed & (1L << 9)) == 0) {
      throw new IllegalStateException("no new sizeToShow value available");
    }
    return _sizeToShow;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetSizeToShow(DecimalValue value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 9));
    result._changed |= 1L << 9;
    result._sizeToShow = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isCashSizeChanged() {
    return (_changed & (1L << 10)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewCashSize() {
    if ((_changed & (1L << 10)) == 0) {
      throw new IllegalStateException("no new cashSize value available");
    }
    return _cashSize;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetCashSize(DecimalValue value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 10));
    result._changed |= 1L << 10;
    result._cashSize = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isPriceChanged() {
    return (_changed & (1L << 11)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewPrice() {
    if ((_changed & (1L << 11)) == 0) {
      throw new IllegalStateException("no new price value available");
    }
    return _price;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetPrice(DecimalValue value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 11));
    result._changed |= 1L << 11;
    result._price = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isStopPriceChanged() {
    return (_changed & (1L << 12)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewStopPrice() {
    if ((_changed & (1L << 12)) == 0) {
      throw new IllegalStateException("no new stopPrice value available");
    }
    return _stopPrice;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetStopPrice(DecimalValue value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 12));
    result._changed |= 1L << 12;
    result._stopPrice = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isMatchSizeIncrementChanged() {
    return (_changed & (1L << 13)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewMatchSizeIncrement() {
    if ((_changed & (1L << 13)) == 0) {
      throw new IllegalStateException("no new matchSizeIncrement value available");
    }
    return _matchSizeIncrement;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetMatchSizeIncrement(DecimalValue value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 13));
    result._changed |= 1L << 13;
    result._matchSizeIncrement = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isMinimumMatchSizeChanged() {
    return (_changed & (1L << 14)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewMinimumMatchSize() {
    if ((_changed & (1L << 14)) == 0) {
      throw new IllegalStateException("no new minimumMatchSize value available");
    }
    return _minimumMatchSize;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetMinimumMatchSize(DecimalValue value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 14));
    result._changed |= 1L << 14;
    result._minimumMatchSize = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isRoutingGroupMaskChanged() {
    return (_changed & (1L << 15)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public int getNewRoutingGroupMask() {
    if ((_changed & (1L << 15)) == 0) {
      throw new IllegalStateException("no new routingGroupMask value available");
    }
    // Zero is a legal new mask here. It is only "no change" when bit 15 is clear.
    return _routingGroupMask;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetRoutingGroupMask(int value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 15));
    result._changed |= 1L << 15;
    // No range check: any int, including negative ones, is stored.
    result._routingGroupMask = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isTargetNodesChanged() {
    return (_changed & (1L << 16)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public NodePKSet getNewTargetNodes() {
    if ((_changed & (1L << 16)) == 0) {
      throw new IllegalStateException("no new targetNodes value available");
    }
    return _targetNodes;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetTargetNodes(NodePKSet value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 16));
    result._changed |= 1L << 16;
    result._targetNodes = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isSessionChanged() {
    return (_changed & (1L << 17)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public SessionRecordPK getNewSession() {
    if ((_changed & (1L << 17)) == 0) {
      throw new IllegalStateException("no new session value available");
    }
    return _session;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetSession(SessionRecordPK value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 17));
    result._changed |= 1L << 17;
    result._session = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isUserChanged() {
    return (_changed & (1L << 18)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public UserPK getNewUser() {
    if ((_changed & (1L << 18)) == 0) {
      throw new IllegalStateException("no new user value available");
    }
    return _user;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetUser(UserPK value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 18));
    result._changed |= 1L << 18;
    result._user = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isNodeChanged() {
    return (_changed & (1L << 19)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public NodePK getNewNode() {
    if ((_changed & (1L << 19)) == 0) {
      throw new IllegalStateException("no new node value available");
    }
    return _node;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetNode(NodePK value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 19));
    result._changed |= 1L << 19;
    result._node = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isTimeInForceChanged() {
    return (_changed & (1L << 20)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public char getNewTimeInForce() {
    if ((_changed & (1L << 20)) == 0) {
      throw new IllegalStateException("no new timeInForce value available");
    }
    return _timeInForce;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetTimeInForce(char value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 20));
    result._changed |= 1L << 20;
    result._timeInForce = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isSourceTypeChanged() {
    return (_changed & (1L << 21)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public char getNewSourceType() {
    if ((_changed & (1L << 21)) == 0) {
      throw new IllegalStateException("no new sourceType value available");
    }
    return _sourceType;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetSourceType(char value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 21));
    result._changed |= 1L << 21;
    result._sourceType = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isOcosChanged() {
    return (_changed & (1L << 22)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public OrderPKSet getNewOcos() {
    if ((_changed & (1L << 22)) == 0) {
      throw new IllegalStateException("no new ocos value available");
    }
    return _ocos;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetOcos(OrderPKSet value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 22));
    result._changed |= 1L << 22;
    result._ocos = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isKilledOnDisconnectChanged() {
    return (_changed & (1L << 23)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public boolean getNewKilledOnDisconnect() {
    if ((_changed & (1L << 23)) == 0) {
      throw new IllegalStateException("no new killedOnDisconnect value available");
    }
    // A false result means the new value is false, never "unchanged". That case throws instead.
    return _killedOnDisconnect;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetKilledOnDisconnect(boolean value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 23));
    result._changed |= 1L << 23;
    result._killedOnDisconnect = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isStateChanged() {
    return (_changed & (1L << 24)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public char getNewState() {
    if ((_changed & (1L << 24)) == 0) {
      throw new IllegalStateException("no new state value available");
    }
    return _state;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetState(char value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 24));
    result._changed |= 1L << 24;
    result._state = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isFreezeReasonChanged() {
    return (_changed & (1L << 25)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public char getNewFreezeReason() {
    if ((_changed & (1L << 25)) == 0) {
      throw new IllegalStateException("no new freezeReason value available");
    }
    return _freezeReason;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetFreezeReason(char value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 25));
    result._changed |= 1L << 25;
    result._freezeReason = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isCreatedTimeChanged() {
    return (_changed & (1L << 26)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public long getNewCreatedTime() {
    if ((_changed & (1L << 26)) == 0) {
      throw new IllegalStateException("no new createdTime value available");
    }
    // An unset long field holds 0. 0 is also a storable new value, so callers must not treat 0 as
    // "no time".
    return _createdTime;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetCreatedTime(long value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 26));
    result._changed |= 1L << 26;
    result._createdTime = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isExpirationTimeChanged() {
    return (_changed & (1L << 27)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public long getNewExpirationTime() {
    if ((_changed & (1L << 27)) == 0) {
      throw new IllegalStateException("no new expirationTime value available");
    }
    return _expirationTime;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetExpirationTime(long value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 27));
    result._changed |= 1L << 27;
    result._expirationTime = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isPlacedTimeChanged() {
    return (_changed & (1L << 28)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public long getNewPlacedTime() {
    if ((_changed & (1L << 28)) == 0) {
      throw new IllegalStateException("no new placedTime value available");
    }
    return _placedTime;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetPlacedTime(long value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 28));
    result._changed |= 1L << 28;
    result._placedTime = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isFrozenTimeChanged() {
    return (_changed & (1L << 29)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public long getNewFrozenTime() {
    if ((_changed & (1L << 29)) == 0) {
      throw new IllegalStateException("no new frozenTime value available");
    }
    return _frozenTime;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetFrozenTime(long value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 29));
    result._changed |= 1L << 29;
    result._frozenTime = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isFilledSizeChanged() {
    return (_changed & (1L << 30)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewFilledSize() {
    if ((_changed & (1L << 30)) == 0) {
      throw new IllegalStateException("no new filledSize value available");
    }
    return _filledSize;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetFilledSize(DecimalValue value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 30));
    result._changed |= 1L << 30;
    result._filledSize = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isFilledCashSizeChanged() {
    // Bit 31 needs the long shift. The int expression 1 << 31 is -2147483648, and widening it to
    // long sign-extends it, so it covers bits 31 through 63. 1L << 31 is 2147483648, only bit 31.
    return (_changed & (1L << 31)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewFilledCashSize() {
    if ((_changed & (1L << 31)) == 0) {
      throw new IllegalStateException("no new filledCashSize value available");
    }
    return _filledCashSize;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetFilledCashSize(DecimalValue value) {
    // With an int shift, ~(1 << 31) widened to long would clear bits 31 to 63 in the mask, not
    // just bit 31.
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 31));
    result._changed |= 1L << 31;
    result._filledCashSize = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isAverageFillPriceChanged() {
    // With an int shift, 1 << 32 equals 1, because Java uses only the low five bits of the shift
    // count. The test would then read bit 0. Every bit from 32 up depends on the 1L literal.
    return (_changed & (1L << 32)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DecimalValue getNewAverageFillPrice() {
    if ((_changed & (1L << 32)) == 0) {
      throw new IllegalStateException("no new averageFillPrice value available");
    }
    return _averageFillPrice;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetAverageFillPrice(DecimalValue value) {
    // ~(1L << 32) keeps every bit but 32, including the high bits 33 to 42 used by the later
    // properties.
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 32));
    result._changed |= 1L << 32;
    result._averageFillPrice = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isDealsChanged() {
    return (_changed & (1L << 33)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public DealPKSet getNewDeals() {
    if ((_changed & (1L << 33)) == 0) {
      throw new IllegalStateException("no new deals value available");
    }
    return _deals;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetDeals(DealPKSet value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 33));
    result._changed |= 1L << 33;
    result._deals = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isHandshakeDataChanged() {
    return (_changed & (1L << 34)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public String getNewHandshakeData() {
    if ((_changed & (1L << 34)) == 0) {
      throw new IllegalStateException("no new handshakeData value available");
    }
    return _handshakeData;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetHandshakeData(String value) {
    // Null skips the length check and is stored as the new value, so a delta can clear the string.
    if (value != null) {
      // The limit is inclusive. A string of exactly 4000 chars is accepted, and 4001 throws.
      // Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
      // counts as 2.
      if (value.length() > 4000) {
        // The check runs before cloneSubset, so a rejected value builds no result. The message
        // holds the whole rejected string, up to any length.
        throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is 4000");
      }
    }
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 34));
    result._changed |= 1L << 34;
    result._handshakeData = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isFeedChanged() {
    return (_changed & (1L << 35)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public FeedPK getNewFeed() {
    if ((_changed & (1L << 35)) == 0) {
      throw new IllegalStateException("no new feed value available");
    }
    return _feed;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetFeed(FeedPK value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 35));
    result._changed |= 1L << 35;
    result._feed = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isClientOrderIDChanged() {
    return (_changed & (1L << 36)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public String getNewClientOrderID() {
    if ((_changed & (1L << 36)) == 0) {
      throw new IllegalStateException("no new clientOrderID value available");
    }
    return _clientOrderID;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetClientOrderID(String value) {
    // Null passes through unchecked, like the other string setters.
    if (value != null) {
      // Inclusive limit of 100 UTF-16 code units; 101 throws.
      if (value.length() > 100) {
        throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is 100");
      }
    }
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 36));
    result._changed |= 1L << 36;
    result._clientOrderID = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isReplacedOrderChanged() {
    return (_changed & (1L << 37)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public OrderPK getNewReplacedOrder() {
    if ((_changed & (1L << 37)) == 0) {
      throw new IllegalStateException("no new replacedOrder value available");
    }
    return _replacedOrder;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetReplacedOrder(OrderPK value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 37));
    result._changed |= 1L << 37;
    result._replacedOrder = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isReplacedByOrderChanged() {
    return (_changed & (1L << 38)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public OrderPK getNewReplacedByOrder() {
    if ((_changed & (1L << 38)) == 0) {
      throw new IllegalStateException("no new replacedByOrder value available");
    }
    return _replacedByOrder;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetReplacedByOrder(OrderPK value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 38));
    result._changed |= 1L << 38;
    result._replacedByOrder = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isIfDoneParentChanged() {
    return (_changed & (1L << 39)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public OrderPK getNewIfDoneParent() {
    if ((_changed & (1L << 39)) == 0) {
      throw new IllegalStateException("no new ifDoneParent value available");
    }
    return _ifDoneParent;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetIfDoneParent(OrderPK value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 39));
    result._changed |= 1L << 39;
    result._ifDoneParent = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isIfDoneChildrenChanged() {
    return (_changed & (1L << 40)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public OrderPKSet getNewIfDoneChildren() {
    if ((_changed & (1L << 40)) == 0) {
      throw new IllegalStateException("no new ifDoneChildren value available");
    }
    return _ifDoneChildren;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetIfDoneChildren(OrderPKSet value) {
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 40));
    result._changed |= 1L << 40;
    result._ifDoneChildren = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isFixDataChanged() {
    return (_changed & (1L << 41)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public String getNewFixData() {
    if ((_changed & (1L << 41)) == 0) {
      throw new IllegalStateException("no new fixData value available");
    }
    return _fixData;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetFixData(String value) {
    // Null passes through unchecked and is stored.
    if (value != null) {
      // Inclusive limit of 400 UTF-16 code units; 401 throws before any copy is made.
      if (value.length() > 400) {
        throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is 400");
      }
    }
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 41));
    result._changed |= 1L << 41;
    result._fixData = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isCustomOrderInfoChanged() {
    return (_changed & (1L << 42)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public String getNewCustomOrderInfo() {
    if ((_changed & (1L << 42)) == 0) {
      throw new IllegalStateException("no new customOrderInfo value available");
    }
    return _customOrderInfo;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetCustomOrderInfo(String value) {
    // Null passes through unchecked and is stored.
    if (value != null) {
      // Inclusive limit of 100 UTF-16 code units, the same cap as clientOrderID.
      if (value.length() > 100) {
        throw new IllegalArgumentException("string '" + value + "' is too long, max allowed length is 100");
      }
    }
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 42));
    result._changed |= 1L << 42;
    result._customOrderInfo = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isAllocationStrategyChanged() {
    // Bit 43, the next after customOrderInfo's bit 42. This class has no field, getter or setter
    // for it, so the answer comes only from _changed as it was built or copied.
    return (_changed & (1L << 43)) != 0;
  }

}
