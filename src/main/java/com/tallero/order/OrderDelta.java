package com.tallero.order;

import com.tallero.deal.DealPKSet;
import com.tallero.feed.FeedPK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.Packable;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;

import java.io.Externalizable;

/**
 * Holds one bit per Order property in _changed, set when that property differs. Externalizable
 * needs the public no-arg constructor.
 */
public class OrderDelta
implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
	//--------------------------------------------------------------------

    private static final long serialVersionUID = SerialVersionHelper.getUID (OrderDelta.class);
	static final int PACKED_FORM_VERSION = 129085513;

	/**
	 * The no-arg constructor leaves _changed at 0, so no flag bit is set here.
	 */
	public final static OrderDelta NO_CHANGE = new OrderDelta();

	/**
	 * Each flag is a single bit, from PK at 1L<<0 up to FRAGMENT_PRIORITIES at 1L<<45. New flags
	 * must stay distinct powers of two.
	 */
	public static final long PK_CHANGED = 1L;
	public static final long SYMBOL_CHANGED = 2L;
	public static final long SWAP_SPEC_CHANGED = 4L;
	public static final long ROOM_CHANGED = 8L;
	public static final long LOT_CURRENCY_CHANGED = 16L;
	public static final long QUOTED_CURRENCY_CHANGED = 32L;
	public static final long TRADE_DAY_CHANGED = 64L;
	public static final long SPOT_DAY_CHANGED = 128L;
	public static final long SIZE_CHANGED = 256L;
	public static final long SIZE_TO_SHOW_CHANGED = 512L;
	public static final long CASH_SIZE_CHANGED = 1024L;
	public static final long PRICE_CHANGED = 2048L;
	public static final long STOP_PRICE_CHANGED = 4096L;
	public static final long MATCH_SIZE_INCREMENT_CHANGED = 8192L;
	public static final long MINIMUM_MATCH_SIZE_CHANGED = 16384L;
	public static final long ROUTING_GROUP_MASK_CHANGED = 32768L;
	public static final long TARGET_NODES_CHANGED = 65536L;
	public static final long SESSION_CHANGED = 131072L;
	public static final long USER_CHANGED = 262144L;
	public static final long NODE_CHANGED = 524288L;
	public static final long TIME_IN_FORCE_CHANGED = 1048576L;
	public static final long SOURCE_TYPE_CHANGED = 2097152L;
	public static final long OCOS_CHANGED = 4194304L;
	public static final long KILLED_ON_DISCONNECT_CHANGED = 8388608L;
	public static final long STATE_CHANGED = 16777216L;
	public static final long FREEZE_REASON_CHANGED = 33554432L;
	public static final long CREATED_TIME_CHANGED = 67108864L;
	public static final long EXPIRATION_TIME_CHANGED = 134217728L;
	public static final long PLACED_TIME_CHANGED = 268435456L;
	public static final long FROZEN_TIME_CHANGED = 536870912L;
	public static final long FILLED_SIZE_CHANGED = 1073741824L;
	/**
	 * 2147483648 is 2^31 and does not fit in an int, so these literals and any mask built from
	 * them must stay long.
	 */
	public static final long FILLED_CASH_SIZE_CHANGED = 2147483648L;
	public static final long AVERAGE_FILL_PRICE_CHANGED = 4294967296L;
	public static final long DEALS_CHANGED = 8589934592L;
	public static final long HANDSHAKE_DATA_CHANGED = 17179869184L;
	public static final long FEED_CHANGED = 34359738368L;
	public static final long CLIENT_ORDER_ID_CHANGED = 68719476736L;
	public static final long REPLACED_ORDER_CHANGED = 137438953472L;
	public static final long REPLACED_BY_ORDER_CHANGED = 274877906944L;
	public static final long IF_DONE_PARENT_CHANGED = 549755813888L;
	public static final long IF_DONE_CHILDREN_CHANGED = 1099511627776L;
	public static final long FIX_DATA_CHANGED = 2199023255552L;
	public static final long CUSTOM_ORDER_INFO_CHANGED = 4398046511104L;
	public static final long ALLOCATION_STRATEGY_CHANGED = 8796093022208L;
	public static final long FLAGS_CHANGED = 17592186044416L;
	public static final long FRAGMENT_PRIORITIES_CHANGED = 35184372088832L;

	/**
	 * Bits 0-5, 9, 14, 16-19, 22, 23, 26, 27, 35-37, 43 and 44. FRAGMENT_PRIORITIES_CHANGED and
	 * the TRADE_DAY and SPOT_DAY flags are not included.
	 */
	public static final long CONST_PROPERTIES = 26629011144703L;
	/**
	 * 2^46 - 1, which covers every one of the 46 flags. A new flag means updating this value and
	 * ALL_PROPERTIES.
	 */
	public static final long PERSISTENT_PROPERTIES = 70368744177663L;
	public static final long ALL_PROPERTIES = 70368744177663L;

	//--------------------------------------------------------------------

	private transient int _hash;

	/**
	 * Bitmask of the *_CHANGED flags. The fields below follow the same order as the flag bits.
	 */
	long _changed;
	private OrderPK _pk;
	private String _symbol;
	private String _swapSpec;
	private RoomPK _room;
	private Currency _lotCurrency;
	private Currency _quotedCurrency;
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
	private String _handshakeData;
	private FeedPK _feed;
	private String _clientOrderID;
	private OrderPK _replacedOrder;
	private OrderPK _replacedByOrder;
	private OrderPK _ifDoneParent;
	private OrderPKSet _ifDoneChildren;
	private String _fixData;
	private String _customOrderInfo;
	private String _allocationStrategy;
	private int _flags;
	private String _fragmentPriorities;

	//--------------------------------------------------------------------
	// Init members

	public OrderDelta()
	{
	}

	/**
	 * -1L is a superset of ALL_PROPERTIES. Bits 46-63 have no flag defined.
	 */
	public
	OrderDelta(Order oldOrder, Order newOrder)
	{
		// -1L: mask with all bits set
		this(oldOrder, newOrder, -1L);
	}

}

// OrderDelta
