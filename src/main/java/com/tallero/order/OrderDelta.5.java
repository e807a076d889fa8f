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
import com.sydatro.xml.DOMCustomRecreatable;

import java.io.Externalizable;

/**
 * Changes to an order: each field below has one bit in _changed, assigned in declaration order
 * from 1L for the PK up to 0x200000000000L for fragmentPriorities, so 46 of the 64 bits are in
 * use. appendFieldValues and join must use the same bit for each field; a mismatch would print or
 * merge the wrong member.
 */
public class OrderDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {
	/**
	 * Bitmask of the fields this delta carries. A field whose bit is clear holds no change, and
	 * join leaves such fields at the Java default (null, 0, '\0' or false).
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

	/**
	 * Appends name, assignmentString and value for each bit set in fields, always in bit order.
	 * Bits outside the 46 in use are ignored, and fields == 0 leaves sb untouched. The bits are
	 * read from the fields argument, not _changed, so values can be printed for fields this delta
	 * does not carry. For example, fields 0x900 with prefix ", " and "=" gives "size=<size>,
	 * price=<price>".
	 */
	public StringBuilder appendFieldValues(StringBuilder sb, long fields, String prefix, String assignmentString)
	{
		// Members get added one-by-one; the separator goes before every member
		// except the first one written:
		boolean append = true;

		// The flag is true only until the first member is written.
		if((fields & 1L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("PK").append(assignmentString).append(getNewPK());
			append = false;
		}

		if((fields & 2L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("symbol").append(assignmentString).append(getNewSymbol());
			append = false;
		}

		if((fields & 4L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("swapSpec").append(assignmentString).append(getNewSwapSpec());
			append = false;
		}

		if((fields & 8L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("room").append(assignmentString).append(getNewRoom());
			append = false;
		}

		if((fields & 0x10L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("lotCurrency").append(assignmentString).append(getNewLotCurrency());
			append = false;
		}

		if((fields & 0x20L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("quotedCurrency").append(assignmentString).append(getNewQuotedCurrency());
			append = false;
		}

		if((fields & 0x40L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("tradeDay").append(assignmentString).append(getNewTradeDay());
			append = false;
		}

		if((fields & 0x80L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("spotDay").append(assignmentString).append(getNewSpotDay());
			append = false;
		}

		if((fields & 0x100L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("size").append(assignmentString).append(getNewSize());
			append = false;
		}

		if((fields & 0x200L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("sizeToShow").append(assignmentString).append(getNewSizeToShow());
			append = false;
		}

		if((fields & 0x400L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("cashSize").append(assignmentString).append(getNewCashSize());
			append = false;
		}

		if((fields & 0x800L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("price").append(assignmentString).append(getNewPrice());
			append = false;
		}

		if((fields & 0x1000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("stopPrice").append(assignmentString).append(getNewStopPrice());
			append = false;
		}

		if((fields & 0x2000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("matchSizeIncrement").append(assignmentString).append(getNewMatchSizeIncrement());
			append = false;
		}

		if((fields & 0x4000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("minimumMatchSize").append(assignmentString).append(getNewMinimumMatchSize());
			append = false;
		}

		if((fields & 0x8000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("routingGroupMask").append(assignmentString).append(getNewRoutingGroupMask());
			append = false;
		}

		if((fields & 0x10000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("targetNodes").append(assignmentString).append(getNewTargetNodes());
			append = false;
		}

		if((fields & 0x20000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("session").append(assignmentString).append(getNewSession());
			append = false;
		}

		if((fields & 0x40000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("user").append(assignmentString).append(getNewUser());
			append = false;
		}

		if((fields & 0x80000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("node").append(assignmentString).append(getNewNode());
			append = false;
		}

		if((fields & 0x100000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("timeInForce").append(assignmentString).append(getNewTimeInForce());
			append = false;
		}

		if((fields & 0x200000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("sourceType").append(assignmentString).append(getNewSourceType());
			append = false;
		}

		if((fields & 0x400000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("ocos").append(assignmentString).append(getNewOcos());
			append = false;
		}

		if((fields & 0x800000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("killedOnDisconnect").append(assignmentString).append(getNewKilledOnDisconnect());
			append = false;
		}

		if((fields & 0x1000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("state").append(assignmentString).append(getNewState());
			append = false;
		}

		if((fields & 0x2000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("freezeReason").append(assignmentString).append(getNewFreezeReason());
			append = false;
		}

		if((fields & 0x4000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("createdTime").append(assignmentString).append(getNewCreatedTime());
			append = false;
		}

		if((fields & 0x8000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("expirationTime").append(assignmentString).append(getNewExpirationTime());
			append = false;
		}

		if((fields & 0x10000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("placedTime").append(assignmentString).append(getNewPlacedTime());
			append = false;
		}

		if((fields & 0x20000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("frozenTime").append(assignmentString).append(getNewFrozenTime());
			append = false;
		}

		if((fields & 0x40000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("filledSize").append(assignmentString).append(getNewFilledSize());
			append = false;
		}

		// From here on the L suffix is required. Without it, 0x80000000 is a negative int that
		// sign-extends to 0xFFFFFFFF80000000 and would also match bits 32 to 63. Masks above 32
		// bits would not compile as ints at all.
		if((fields & 0x80000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("filledCashSize").append(assignmentString).append(getNewFilledCashSize());
			append = false;
		}

		if((fields & 0x100000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("averageFillPrice").append(assignmentString).append(getNewAverageFillPrice());
			append = false;
		}

		if((fields & 0x200000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("deals").append(assignmentString).append(getNewDeals());
			append = false;
		}

		if((fields & 0x400000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("handshakeData").append(assignmentString).append(getNewHandshakeData());
			append = false;
		}

		if((fields & 0x800000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("feed").append(assignmentString).append(getNewFeed());
			append = false;
		}

		if((fields & 0x1000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("clientOrderID").append(assignmentString).append(getNewClientOrderID());
			append = false;
		}

		if((fields & 0x2000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("replacedOrder").append(assignmentString).append(getNewReplacedOrder());
			append = false;
		}

		if((fields & 0x4000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("replacedByOrder").append(assignmentString).append(getNewReplacedByOrder());
			append = false;
		}

		if((fields & 0x8000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("ifDoneParent").append(assignmentString).append(getNewIfDoneParent());
			append = false;
		}

		if((fields & 0x10000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("ifDoneChildren").append(assignmentString).append(getNewIfDoneChildren());
			append = false;
		}

		if((fields & 0x20000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("fixData").append(assignmentString).append(getNewFixData());
			append = false;
		}

		if((fields & 0x40000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("customOrderInfo").append(assignmentString).append(getNewCustomOrderInfo());
			append = false;
		}

		if((fields & 0x80000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("allocationStrategy").append(assignmentString).append(getNewAllocationStrategy());
			append = false;
		}

		if((fields & 0x100000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("flags").append(assignmentString).append(getNewFlags());
			append = false;
		}

		if((fields & 0x200000000000L) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("fragmentPriorities").append(assignmentString).append(getNewFragmentPriorities());
			append = false;
		}

		// The caller's builder is returned, so calls can be chained.
		return sb;
	}

	/**
	 * Merges the whole array, treating a higher index as a newer delta.
	 */
	public static OrderDelta join(OrderDelta[] deltas) {
		return join(deltas, 0, deltas.length);
	}

	/**
	 * Merges deltas[start] through deltas[start + len - 1] into one new delta. Every index in that
	 * range must be inside the array and non-null. When len is 0 the result carries no changes.
	 */
	public static OrderDelta join(OrderDelta[] deltas, int start, int len) {
		// A fresh result starts with _changed == 0, so the first delta visited contributes every
		// field it carries.
		OrderDelta result = new OrderDelta();
		// Walk from the newest delta back, taking each field only from the latest delta that changed it
		for(int i = start + len - 1; i >= start; --i) {
			OrderDelta od = deltas[i];
			// Only the bits still clear in result are taken, which keeps a newer value from being
			// overwritten by an older one. For example, if deltas[1] changed price (0x800) and
			// deltas[0] changed price and size (0x900), then price comes from deltas[1] and size
			// from deltas[0].
			long mask = (~result._changed) & od.getChanged();
			if((mask & 1L) != 0) result._pk = od.getNewPK();
			if((mask & 2L) != 0) result._symbol = od.getNewSymbol();
			if((mask & 4L) != 0) result._swapSpec = od.getNewSwapSpec();
			if((mask & 8L) != 0) result._room = od.getNewRoom();
			if((mask & 0x10L) != 0) result._lotCurrency = od.getNewLotCurrency();
			if((mask & 0x20L) != 0) result._quotedCurrency = od.getNewQuotedCurrency();
			if((mask & 0x40L) != 0) result._tradeDay = od.getNewTradeDay();
			if((mask & 0x80L) != 0) result._spotDay = od.getNewSpotDay();
			if((mask & 0x100L) != 0) result._size = od.getNewSize();
			if((mask & 0x200L) != 0) result._sizeToShow = od.getNewSizeToShow();
			if((mask & 0x400L) != 0) result._cashSize = od.getNewCashSize();
			if((mask & 0x800L) != 0) result._price = od.getNewPrice();
			if((mask & 0x1000L) != 0) result._stopPrice = od.getNewStopPrice();
			if((mask & 0x2000L) != 0) result._matchSizeIncrement = od.getNewMatchSizeIncrement();
			if((mask & 0x4000L) != 0) result._minimumMatchSize = od.getNewMinimumMatchSize();
			if((mask & 0x8000L) != 0) result._routingGroupMask = od.getNewRoutingGroupMask();
			if((mask & 0x10000L) != 0) result._targetNodes = od.getNewTargetNodes();
			if((mask & 0x20000L) != 0) result._session = od.getNewSession();
			if((mask & 0x40000L) != 0) result._user = od.getNewUser();
			if((mask & 0x80000L) != 0) result._node = od.getNewNode();
			if((mask & 0x100000L) != 0) result._timeInForce = od.getNewTimeInForce();
			if((mask & 0x200000L) != 0) result._sourceType = od.getNewSourceType();
			if((mask & 0x400000L) != 0) result._ocos = od.getNewOcos();
			if((mask & 0x800000L) != 0) result._killedOnDisconnect = od.getNewKilledOnDisconnect();
			if((mask & 0x1000000L) != 0) result._state = od.getNewState();
			if((mask & 0x2000000L) != 0) result._freezeReason = od.getNewFreezeReason();
			if((mask & 0x4000000L) != 0) result._createdTime = od.getNewCreatedTime();
			if((mask & 0x8000000L) != 0) result._expirationTime = od.getNewExpirationTime();
			if((mask & 0x10000000L) != 0) result._placedTime = od.getNewPlacedTime();
			if((mask & 0x20000000L) != 0) result._frozenTime = od.getNewFrozenTime();
			if((mask & 0x40000000L) != 0) result._filledSize = od.getNewFilledSize();
			if((mask & 0x80000000L) != 0) result._filledCashSize = od.getNewFilledCashSize();
			if((mask & 0x100000000L) != 0) result._averageFillPrice = od.getNewAverageFillPrice();
			if((mask & 0x200000000L) != 0) result._deals = od.getNewDeals();
			if((mask & 0x400000000L) != 0) result._handshakeData = od.getNewHandshakeData();
			if((mask & 0x800000000L) != 0) result._feed = od.getNewFeed();
			if((mask & 0x1000000000L) != 0) result._clientOrderID = od.getNewClientOrderID();
			if((mask & 0x2000000000L) != 0) result._replacedOrder = od.getNewReplacedOrder();
			if((mask & 0x4000000000L) != 0) result._replacedByOrder = od.getNewReplacedByOrder();
			if((mask & 0x8000000000L) != 0) result._ifDoneParent = od.getNewIfDoneParent();
			if((mask & 0x10000000000L) != 0) result._ifDoneChildren = od.getNewIfDoneChildren();
			if((mask & 0x20000000000L) != 0) result._fixData = od.getNewFixData();
			if((mask & 0x40000000000L) != 0) result._customOrderInfo = od.getNewCustomOrderInfo();
			if((mask & 0x80000000000L) != 0) result._allocationStrategy = od.getNewAllocationStrategy();
			if((mask & 0x100000000000L) != 0) result._flags = od.getNewFlags();
			if((mask & 0x200000000000L) != 0) result._fragmentPriorities = od.getNewFragmentPriorities();
			// Marks these fields as taken so that older deltas visited later skip them.
			result._changed |= mask;
		}
		// _changed is the union of the inputs' masks; 0x900 in the example above.
		return result;
	}
}
