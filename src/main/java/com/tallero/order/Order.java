/*
 * Declares the contract for an order business object: bounded string fields, side, price and size
 * values, routing, and codes for time in force, processing, source, state and freeze reason, plus
 * a bit set of flags. Related objects are held by primary key (room, user, node, session, feed,
 * deals, OCO and if-done orders), so getSummary and format need the resolved objects passed in.
 * Spot, forward and swap queries and the decoded swap spec sit beside the raw day and swap-spec
 * fields. The interface stores and checks nothing itself, so the length limits and code sets are
 * left to implementations and callers.
 */
package com.tallero.order;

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
import com.sydatro.cbo.BusinessObject;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.text.Format;

public interface Order extends BusinessObject
{
  /**
   * Upper bounds on the lengths of the matching string properties below; nothing in this interface
   * applies them, so whatever stores or validates an order has to.
   */
  public static final int MAX_SYMBOL_LENGTH = 20;
  public static final int MAX_SWAP_SPEC_LENGTH = 20;
  public static final int MAX_HANDSHAKE_DATA_LENGTH = 4000;
  public static final int MAX_CLIENT_ORDER_ID_LENGTH = 100;
  public static final int MAX_FIX_DATA_LENGTH = 400;
  public static final int MAX_CUSTOM_ORDER_INFO_LENGTH = 100;
  public static final int MAX_ALLOCATION_STRATEGY_LENGTH = 100;
  public static final int MAX_FRAGMENT_PRIORITIES_LENGTH = 4000;

  /**
   * Values for getSide, which returns an int rather than a char like the state and type codes.
   */
  public static final int BUY = 0;
  public static final int SELL = 1; 
  
  public static final DecimalValue MATCH_SIZE_INCREMENT_MULTIPLE = new DecimalValue(1L);  

  /**
   * As an int mask, -1 has all 32 bits set in two's complement, so any bit tested against it is
   * present.
   */
  public static final int ROUTING_UNLIMITED = -1;
  public static final int ROUTING_SELF_ONLY = 3;

  //
  // Time-in-force values.
  //
  public static final char TIME_IN_FORCE_DAY = '0';
  /**
   * The codes are sparse, with no '2', '5', '7' or '8', so a switch on getTimeInForce cannot
   * assume a contiguous range.
   */
  public static final char TIME_IN_FORCE_GTC = '1';
  public static final char TIME_IN_FORCE_IOC = '3';
  public static final char TIME_IN_FORCE_FOK = '4';
  public static final char TIME_IN_FORCE_GTD = '6';
  public static final char TIME_IN_FORCE_GTE = '9';
  
  //
  // Processing specification for an order.
  //
  // PROCESSING_TYPE_NORMAL: an order for normal processing
  // PROCESSING_TYPE_IOC: an order for immediate-or-cancel execution
  // PROCESSING_TYPE_FOK: an order for fill-or-kill execution
  //
  public static final char PROCESSING_TYPE_NORMAL = ' ';
  /**
   * These use different characters from the time-in-force IOC and FOK codes ('I' and 'K' against
   * '3' and '4'), so a processing type cannot be compared directly with a time in force.
   */
  public static final char PROCESSING_TYPE_IOC = 'I';
  public static final char PROCESSING_TYPE_FOK = 'K';

  //
  // Source types for orders.
  //
  public static final char SOURCE_TYPE_MANUAL = ' ';
  /**
   * MANUAL and NORMAL share ' ', and AUTOMATED and RESTRICTED_FEED share 'F', so getSourceType
   * cannot tell the members of either pair apart.
   */
  public static final char SOURCE_TYPE_NORMAL = ' ';
  public static final char SOURCE_TYPE_AUTOMATED = 'F';
  public static final char SOURCE_TYPE_RESTRICTED_FEED = 'F';

  //
  // Possible order states.
  // 
  public static final char STATE_WAITING_FOR_STOP_PRICE = 'S';
  public static final char STATE_ON_HOLD = 'G';
  public static final char STATE_PLACED = 'P';
  /**
   * 'F' is also the value of SOURCE_TYPE_AUTOMATED; the two live in separate fields, so compare
   * each only with its own getter.
   */
  public static final char STATE_FROZEN = 'F';
  public static final char STATE_PENDING_CANCEL = '6';
  
  //
  // Possible order freeze reasons.
  //
  public static final char FREEZE_REASON_NOT_YET_FROZEN = ' ';   // order is not in the frozen state
  /**
   * The freeze reasons are distinct lower-case letters plus a space, while states are upper-case
   * letters and a digit, so no freeze reason equals any state value.
   */
  public static final char FREEZE_REASON_FILLED = 'f';
  public static final char FREEZE_REASON_IOC = 'i';
  public static final char FREEZE_REASON_OCO_FILL = 'o';
  public static final char FREEZE_REASON_OCO_STOP_TRIGGER = 'g';
  public static final char FREEZE_REASON_REPLACED = 'r';
  public static final char FREEZE_REASON_EXPIRATION = 'x';
  public static final char FREEZE_REASON_USER_REQUEST = 'u';
  public static final char FREEZE_REASON_SLOW_LINK = 's';
  public static final char FREEZE_REASON_LOGOUT = 'c';
  public static final char FREEZE_REASON_NO_LONGER_VALID = 'v';
  public static final char FREEZE_REASON_MINIMUM_MATCH_SIZE = 'm';
  public static final char FREEZE_REASON_DEAL_COUNT = 'd';
  public static final char FREEZE_REASON_UNMATCHABLE = 't';

  //
  // Maximum number of deals for one order.
  // 
  public static final int MAX_DEAL_COUNT = 140;
  
  //
  // Maximum length of the client order info string.
  // 
  public static final int MAX_CLIENT_ORDER_INFO_LENGTH = 100;

  //
  // Flag definitions.
  // 
  public static final int WRONG_SIDE_STOP_FLAG = 1 << 0;
  public static final int STRICT_LIMIT_FLAG = 1 << 1;
  /**
   * An alias rather than a separate bit: both names set bit 1 (value 2), so a flags value cannot
   * say which of the two was meant.
   */
  public static final int NO_PRICE_IMPROVEMENT_FLAG = STRICT_LIMIT_FLAG;
  /**
   * Each flag takes one bit, giving the values 1 through 128, and flags combine with a bitwise OR
   * in getFlags; for example, ALL_OR_NONE_FLAG | STRICT_LIMIT_FLAG is 4 | 2 = 6.
   */
  public static final int ALL_OR_NONE_FLAG = 1 << 2;
  public static final int SUPPORT_PRICE_FLAG = 1 << 3;
  public static final int CROBAR_PERMITTED_FLAG = 1 << 4;
  public static final int TRIGGER_SERIALIZABLE_FLAG = 1 << 5;
  public static final int EXTERNAL_ROUTING_NOT_ALLOWED_FLAG = 1 << 6;
  public static final int AVERAGE_PRICE_LIMIT_FLAG = 1 << 7;
  
  /**
   * Read-only here; its bound is MAX_CLIENT_ORDER_INFO_LENGTH, a separate constant from
   * MAX_CUSTOM_ORDER_INFO_LENGTH even though both are 100.
   */
  public String getClientOrderInfo();

  /**
   * Overrides clone with Order as the return type, so callers need no cast.
   */
  public Order clone();

  public OrderPK getPK();
  
  public void setPK(OrderPK pk);

  public String getSymbol();
  
  public void setSymbol(String symbol);
  
  public String getSwapSpec();
  
  public void setSwapSpec(String swapSpec);
  
  public RoomPK getRoom();

  public void setRoom(RoomPK room);

  public Currency getLotCurrency();

  public void setLotCurrency(Currency lotCurrency);

  public Currency getQuotedCurrency();

  public void setQuotedCurrency(Currency quotedCurrency);

  public Day getTradeDay();

  public void setTradeDay(Day trade);

  public Day getSpotDay();

  public void setSpotDay(Day spot);
  
  public DecimalValue getSize();

  public void setSize(DecimalValue size);

  public DecimalValue getSizeToShow();

  public void setSizeToShow(DecimalValue sizeToShow);
  
  public DecimalValue getCashSize();

  public void setCashSize(DecimalValue cashSize);
  
  public DecimalValue getPrice();

  public void setPrice(DecimalValue price);

  public DecimalValue getStopPrice();

  public void setStopPrice(DecimalValue stopPrice);
  
  public DecimalValue getMatchSizeIncrement();

  public void setMatchSizeIncrement(DecimalValue matchSizeIncrement);

  public DecimalValue getMinimumMatchSize();

  public void setMinimumMatchSize(DecimalValue minimumMatchSize);

  /**
   * ROUTING_UNLIMITED and ROUTING_SELF_ONLY are the routing values declared in this interface.
   */
  public int getRoutingGroupMask();
  
  public void setRoutingGroupMask(int routingGroupMask);
  
  public NodePKSet getTargetNodes();
  
  public void setTargetNodes(NodePKSet targetNodes);
  
  public SessionRecordPK getSession();

  public void setSession(SessionRecordPK session);
  
  public UserPK getUser();

  public void setUser(UserPK user);
  
  public NodePK getNode();

  public void setNode(NodePK node);
  
  public char getTimeInForce();

  public void setTimeInForce(char timeInForce);

  public char getSourceType();

  public void setSourceType(char sourceType);

  /**
   * Holds the keys of the linked OCO orders, not the orders themselves.
   */
  public OrderPKSet getOcos();

  public void setOcos(OrderPKSet ocos);

  public boolean isKilledOnDisconnect();  

  public void setKilledOnDisconnect(boolean killedOnDisconnect);  

  public char getState();
  
  public void setState(char state);
  
  public char getFreezeReason();
  
  public void setFreezeReason(char freezeReason);
  
  public long getCreatedTime();
  
  public void setCreatedTime(long createdTime);
  
  public long getExpirationTime();
  
  public void setExpirationTime(long expirationTime);
  
  public long getPlacedTime();
  
  public void setPlacedTime(long placedTime);
  
  public long getFrozenTime();
  
  public void setFrozenTime(long frozenTime);
  
  public DecimalValue getFilledSize();
  
  public void setFilledSize(DecimalValue size);
  
  public DecimalValue getFilledCashSize();
  
  public void setFilledCashSize(DecimalValue cashSize);
  
  public DecimalValue getAverageFillPrice();
  
  public void setAverageFillPrice(DecimalValue averageFillPrice);
  
  public DealPKSet getDeals();

  public void setDeals(DealPKSet deals);

  public String getHandshakeData();
  
  public void setHandshakeData(String handshakeData);
  
  public FeedPK getFeed();

  public void setFeed(FeedPK feed);
  
  public String getClientOrderID();

  public void setClientOrderID(String clientOrderId);
  
  /**
   * A replacement chain is linked by keys in both directions: getReplacedOrder points back to the
   * earlier order and getReplacedByOrder forward to the later one.
   */
  public OrderPK getReplacedOrder();

  public void setReplacedOrder(OrderPK replacedOrder);
  
  public OrderPK getReplacedByOrder();
  
  public void setReplacedByOrder(OrderPK replacedByOrder);
  
  /**
   * An order has at most one if-done parent key but a set of child keys.
   */
  public OrderPK getIfDoneParent();
  
  public void setIfDoneParent(OrderPK ifDoneParent);
  
  public OrderPKSet getIfDoneChildren();
  
  public void setIfDoneChildren(OrderPKSet children);
  
  public String getFixData();
  
  public void setFixData(String fixData);

  public String getCustomOrderInfo();
  
  public void setCustomOrderInfo(String customOrderInfo);
  
  public String getAllocationStrategy();
  
  public void setAllocationStrategy(String allocationStrategy);  
  
  public int getFlags();
  
  public void setFlags(int flags);
  
  public String getFragmentPriorities();
  
  public void setFragmentPriorities(String fragmentPriorities);
  
  public boolean isSpot();

  public boolean isForward();

  public boolean isSwap();

  public Day getForwardDay();
  
  public Day getSwapNearDay();

  public Day getSwapFarDay();

  public SwapSpec getDecodedSwapSpec();
    
  /**
   * Has no setter here; compare the result with BUY and SELL.
   */
  public int getSide();
  
  public char getProcessingType();
  
  public void setProcessingType(char processingType);
  
  public boolean isFilled();
  
  public boolean isWrongSideStop();

  public boolean isStrictLimit();
  
  public boolean isAveragePriceLimit();

  public boolean isAllOrNone();
  
  public boolean isSupportPrice();
  
  public boolean isCrobarPermitted();
  
  public boolean isTriggerSerializable();

  public boolean isExternalRoutingNotAllowed();
  
  /**
   * The Room, User and Node are passed in because the order keeps only their keys, as getRoom,
   * getUser and getNode return RoomPK, UserPK and NodePK.
   */
  public String getSummary(Room room, User user, Node node);
  
  /**
   * Takes the same resolved objects as getSummary, plus a java.text.Format passed as
   * dateTimeFormat.
   */
  public String format(Format dateTimeFormat, Room room, User user, Node node);
}
