package com.tallero.order;

import com.tallero.deal.DealPKSet;
import com.tallero.feed.FeedPK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.Packable;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMCustomRecreatable;

import java.io.Externalizable;

/**
 * Holds pending changes to an Order. Each field has one bit in _changed, and its value counts only
 * while that bit is set. The bits run from 0x1 for PK up to 0x200000000000 for fragmentPriorities.
 * applyTo, cloneSubset and appendFieldNames must all use the same bit for a field.
 */
public class OrderDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {

	private String _allocationStrategy;
	/**
	 * Bit mask of the fields this delta carries. Zero means an empty delta, which applyTo treats
	 * as a no-op.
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
	private int _flags;
	private String _fragmentPriorities;

	public String getNewAllocationStrategy() {
		// Throws unless this delta carries allocationStrategy, so an unset field is never mistaken
		// for a null value.
		if ((_changed & 0x80000000000L) == 0)
			throw new IllegalStateException("no new allocationStrategy value available");
		return _allocationStrategy;
	}

	/**
	 * Returns a new delta and leaves this one as it was. null is accepted, and strings longer than
	 * 100 characters are rejected.
	 */
	public OrderDelta withSetAllocationStrategy(String allocationStrategy) {
		// The length is checked before anything is copied, so a rejected value leaves no partial
		// delta behind.
		if (allocationStrategy != null && allocationStrategy.length() > 100)
			throw new IllegalArgumentException("string '" + allocationStrategy + "' is too long, max allowed length is " + 100);
		
		// The mask is every bit except 0x80000000000, so the copy keeps all other changes and then
		// takes the new value below.
		OrderDelta ret = (OrderDelta)cloneSubset(0xfffff7ffffffffffL);
		ret._changed |= 0x80000000000L;
		ret._allocationStrategy = allocationStrategy;
		return ret;
	}

	public boolean isFlagsChanged() {
		return (_changed & 0x100000000000L) != 0;
	}

	/**
	 * Throws if flags is not part of this delta. Call isFlagsChanged first when the bit may be
	 * absent.
	 */
	public int getNewFlags() {
		if ((_changed & 0x100000000000L) == 0)
			throw new IllegalStateException("no new flags value available");
		return _flags;
	}

	/**
	 * Copies every change except flags (mask with 0x100000000000 cleared), then sets the new
	 * value. This delta is not modified.
	 */
	public OrderDelta withSetFlags(int flags) {
		OrderDelta ret = (OrderDelta)cloneSubset(0xffffefffffffffffL);
		ret._changed |= 0x100000000000L;
		ret._flags = flags;
		return ret;
	}

	public boolean isFragmentPrioritiesChanged() {
		return (_changed & 0x200000000000L) != 0;
	}

	/**
	 * Throws unless fragmentPriorities is flagged in this delta.
	 */
	public String getNewFragmentPriorities() {
		if ((_changed & 0x200000000000L) == 0)
			throw new IllegalStateException("no new fragmentPriorities value available");
		return _fragmentPriorities;
	}

	/**
	 * Same pattern as the other setters. null is allowed, and more than 4000 characters is
	 * rejected before any copy is made.
	 */
	public OrderDelta withSetFragmentPriorities(String fragmentPriorities) {
		if (fragmentPriorities != null && fragmentPriorities.length() > 4000)
			throw new IllegalArgumentException("string '" + fragmentPriorities + "' is too long, max allowed length is " + 4000);
		
		// Mask with only 0x200000000000 cleared, so every other change carries over into the copy.
		OrderDelta ret = (OrderDelta)cloneSubset(0xffffdfffffffffffL);
		ret._changed |= 0x200000000000L;
		ret._fragmentPriorities = fragmentPriorities;
		return ret;
	}

	@Override
	public BusinessObjectDelta join(BusinessObjectDelta delta) {
		return join(new OrderDelta[]{this, (OrderDelta)delta});
	}

	public void applyTo(BusinessObject obj) {
		// An empty delta returns before the interceptor is touched, so it gets no before/after
		// notification.
		if (_changed == 0)
			return;
		
		Order ret = (Order)obj;
		BusinessObject.Interceptor interceptor = ret._getInterceptor();
		// The interceptor is detached while the setters run, so it sees one before/after pair for
		// the whole delta instead of a call per field.
		ret._setInterceptor(null);
		// The state returned here is passed back unchanged to businessObjectAfterTransientChange
		// in the finally block.
		Object transientChangeState = interceptor == null ? null : interceptor.businessObjectBeforeTransientChange(ret);
		try {
			// Fields are applied in bit order, starting with PK. Only flagged fields are written,
			// and the rest of the order keeps its current values.
			if ((_changed & 0x1L) != 0)
				ret.setPK(_pk);
			if ((_changed & 0x2L) != 0)
				ret.setSymbol(_symbol);
			if ((_changed & 0x4L) != 0)
				ret.setSwapSpec(_swapSpec);
			if ((_changed & 0x8L) != 0)
				ret.setRoom(_room);
			if ((_changed & 0x10L) != 0)
				ret.setLotCurrency(_lotCurrency);
			if ((_changed & 0x20L) != 0)
				ret.setQuotedCurrency(_quotedCurrency);
			if ((_changed & 0x40L) != 0)
				ret.setTradeDay(_tradeDay);
			if ((_changed & 0x80L) != 0)
				ret.setSpotDay(_spotDay);
			if ((_changed & 0x100L) != 0)
				ret.setSize(_size);
			if ((_changed & 0x200L) != 0)
				ret.setSizeToShow(_sizeToShow);
			if ((_changed & 0x400L) != 0)
				ret.setCashSize(_cashSize);
			if ((_changed & 0x800L) != 0)
				ret.setPrice(_price);
			if ((_changed & 0x1000L) != 0)
				ret.setStopPrice(_stopPrice);
			if ((_changed & 0x2000L) != 0)
				ret.setMatchSizeIncrement(_matchSizeIncrement);
			if ((_changed & 0x4000L) != 0)
				ret.setMinimumMatchSize(_minimumMatchSize);
			if ((_changed & 0x8000L) != 0)
				ret.setRoutingGroupMask(_routingGroupMask);
			if ((_changed & 0x10000L) != 0)
				ret.setTargetNodes(_targetNodes);
			if ((_changed & 0x20000L) != 0)
				ret.setSession(_session);
			if ((_changed & 0x40000L) != 0)
				ret.setUser(_user);
			if ((_changed & 0x80000L) != 0)
				ret.setNode(_node);
			if ((_changed & 0x100000L) != 0)
				ret.setTimeInForce(_timeInForce);
			if ((_changed & 0x200000L) != 0)
				ret.setSourceType(_sourceType);
			if ((_changed & 0x400000L) != 0)
				ret.setOcos(_ocos);
			if ((_changed & 0x800000L) != 0)
				ret.setKilledOnDisconnect(_killedOnDisconnect);
			if ((_changed & 0x1000000L) != 0)
				ret.setState(_state);
			if ((_changed & 0x2000000L) != 0)
				ret.setFreezeReason(_freezeReason);
			if ((_changed & 0x4000000L) != 0)
				ret.setCreatedTime(_createdTime);
			if ((_changed & 0x8000000L) != 0)
				ret.setExpirationTime(_expirationTime);
			if ((_changed & 0x10000000L) != 0)
				ret.setPlacedTime(_placedTime);
			if ((_changed & 0x20000000L) != 0)
				ret.setFrozenTime(_frozenTime);
			if ((_changed & 0x40000000L) != 0)
				ret.setFilledSize(_filledSize);
			if ((_changed & 0x80000000L) != 0)
				ret.setFilledCashSize(_filledCashSize);
			if ((_changed & 0x100000000L) != 0)
				ret.setAverageFillPrice(_averageFillPrice);
			if ((_changed & 0x200000000L) != 0)
				ret.setDeals(_deals);
			if ((_changed & 0x400000000L) != 0)
				ret.setHandshakeData(_handshakeData);
			if ((_changed & 0x800000000L) != 0)
				ret.setFeed(_feed);
			if ((_changed & 0x1000000000L) != 0)
				ret.setClientOrderID(_clientOrderID);
			if ((_changed & 0x2000000000L) != 0)
				ret.setReplacedOrder(_replacedOrder);
			if ((_changed & 0x4000000000L) != 0)
				ret.setReplacedByOrder(_replacedByOrder);
			if ((_changed & 0x8000000000L) != 0)
				ret.setIfDoneParent(_ifDoneParent);
			if ((_changed & 0x10000000000L) != 0)
				ret.setIfDoneChildren(_ifDoneChildren);
			if ((_changed & 0x20000000000L) != 0)
				ret.setFixData(_fixData);
			if ((_changed & 0x40000000000L) != 0)
				ret.setCustomOrderInfo(_customOrderInfo);
			if ((_changed & 0x80000000000L) != 0)
				ret.setAllocationStrategy(_allocationStrategy);
			if ((_changed & 0x100000000000L) != 0)
				ret.setFlags(_flags);
			if ((_changed & 0x200000000000L) != 0)
				ret.setFragmentPriorities(_fragmentPriorities);
		} finally {
			// Runs even if a setter throws, so the order gets its interceptor back and the
			// after-call pairs with the before-call. With no interceptor, the order is left with
			// none.
			if (interceptor != null) {
				ret._setInterceptor(interceptor);
				interceptor.businessObjectAfterTransientChange(ret, transientChangeState);
			}
		}
	}

	@Override
	public BusinessObjectDelta cloneSubset(long changed) {
		OrderDelta ret = new OrderDelta();
		long flags = getChanged() & changed;
		ret._changed = flags;
		// Each getter is called only when its bit is set, so the getters' IllegalStateException
		// cannot fire here.
		if ((flags & 0x1L) != 0)
			ret._pk = getNewPK();
		if ((flags & 0x2L) != 0)
			ret._symbol = getNewSymbol();
		if ((flags & 0x4L) != 0)
			ret._swapSpec = getNewSwapSpec();
		if ((flags & 0x8L) != 0)
			ret._room = getNewRoom();
		if ((flags & 0x10L) != 0)
			ret._lotCurrency = getNewLotCurrency();
		if ((flags & 0x20L) != 0)
			ret._quotedCurrency = getNewQuotedCurrency();
		if ((flags & 0x40L) != 0)
			ret._tradeDay = getNewTradeDay();
		if ((flags & 0x80L) != 0)
			ret._spotDay = getNewSpotDay();
		if ((flags & 0x100L) != 0)
			ret._size = getNewSize();
		if ((flags & 0x200L) != 0)
			ret._sizeToShow = getNewSizeToShow();
		if ((flags & 0x400L) != 0)
			ret._cashSize = getNewCashSize();
		if ((flags & 0x800L) != 0)
			ret._price = getNewPrice();
		if ((flags & 0x1000L) != 0)
			ret._stopPrice = getNewStopPrice();
		if ((flags & 0x2000L) != 0)
			ret._matchSizeIncrement = getNewMatchSizeIncrement();
		if ((flags & 0x4000L) != 0)
			ret._minimumMatchSize = getNewMinimumMatchSize();
		if ((flags & 0x8000L) != 0)
			ret._routingGroupMask = getNewRoutingGroupMask();
		if ((flags & 0x10000L) != 0)
			ret._targetNodes = getNewTargetNodes();
		if ((flags & 0x20000L) != 0)
			ret._session = getNewSession();
		if ((flags & 0x40000L) != 0)
			ret._user = getNewUser();
		if ((flags & 0x80000L) != 0)
			ret._node = getNewNode();
		if ((flags & 0x100000L) != 0)
			ret._timeInForce = getNewTimeInForce();
		if ((flags & 0x200000L) != 0)
			ret._sourceType = getNewSourceType();
		if ((flags & 0x400000L) != 0)
			ret._ocos = getNewOcos();
		if ((flags & 0x800000L) != 0)
			ret._killedOnDisconnect = getNewKilledOnDisconnect();
		if ((flags & 0x1000000L) != 0)
			ret._state = getNewState();
		if ((flags & 0x2000000L) != 0)
			ret._freezeReason = getNewFreezeReason();
		if ((flags & 0x4000000L) != 0)
			ret._createdTime = getNewCreatedTime();
		if ((flags & 0x8000000L) != 0)
			ret._expirationTime = getNewExpirationTime();
		if ((flags & 0x10000000L) != 0)
			ret._placedTime = getNewPlacedTime();
		if ((flags & 0x20000000L) != 0)
			ret._frozenTime = getNewFrozenTime();
		if ((flags & 0x40000000L) != 0)
			ret._filledSize = getNewFilledSize();
		if ((flags & 0x80000000L) != 0)
			ret._filledCashSize = getNewFilledCashSize();
		if ((flags & 0x100000000L) != 0)
			ret._averageFillPrice = getNewAverageFillPrice();
		if ((flags & 0x200000000L) != 0)
			ret._deals = getNewDeals();
		if ((flags & 0x400000000L) != 0)
			ret._handshakeData = getNewHandshakeData();
		if ((flags & 0x800000000L) != 0)
			ret._feed = getNewFeed();
		if ((flags & 0x1000000000L) != 0)
			ret._clientOrderID = getNewClientOrderID();
		if ((flags & 0x2000000000L) != 0)
			ret._replacedOrder = getNewReplacedOrder();
		if ((flags & 0x4000000000L) != 0)
			ret._replacedByOrder = getNewReplacedByOrder();
		if ((flags & 0x8000000000L) != 0)
			ret._ifDoneParent = getNewIfDoneParent();
		if ((flags & 0x10000000000L) != 0)
			ret._ifDoneChildren = getNewIfDoneChildren();
		if ((flags & 0x20000000000L) != 0)
			ret._fixData = getNewFixData();
		if ((flags & 0x40000000000L) != 0)
			ret._customOrderInfo = getNewCustomOrderInfo();
		if ((flags & 0x80000000000L) != 0)
			ret._allocationStrategy = getNewAllocationStrategy();
		if ((flags & 0x100000000000L) != 0)
			ret._flags = getNewFlags();
		if ((flags & 0x200000000000L) != 0)
			ret._fragmentPriorities = getNewFragmentPriorities();
		return ret;
	}

	@Override
	public StringBuilder appendFieldNames(StringBuilder sb, long changed, String separator) {
		// Stays true until the first name is written, so no separator comes before the first name.
		boolean first = true;
		if ((changed & 0x1L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("PK");
		}
		if ((changed & 0x2L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("symbol");
		}
		if ((changed & 0x4L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("swapSpec");
		}
		if ((changed & 0x8L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("room");
		}
		if ((changed & 0x10L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("lotCurrency");
		}
		if ((changed & 0x20L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("quotedCurrency");
		}
		if ((changed & 0x40L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("tradeDay");
		}
		if ((changed & 0x80L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("spotDay");
		}
		if ((changed & 0x100L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("size");
		}
		if ((changed & 0x200L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("sizeToShow");
		}
		if ((changed & 0x400L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("cashSize");
		}
		if ((changed & 0x800L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("price");
		}
		if ((changed & 0x1000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("stopPrice");
		}
		if ((changed & 0x2000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("matchSizeIncrement");
		}
		if ((changed & 0x4000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("minimumMatchSize");
		}
		if ((changed & 0x8000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("routingGroupMask");
		}
		if ((changed & 0x10000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("targetNodes");
		}
		if ((changed & 0x20000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("session");
		}
		if ((changed & 0x40000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("user");
		}
		if ((changed & 0x80000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("node");
		}
		if ((changed & 0x100000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("timeInForce");
		}
		if ((changed & 0x200000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("sourceType");
		}
		if ((changed & 0x400000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("ocos");
		}
		if ((changed & 0x800000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("killedOnDisconnect");
		}
		if ((changed & 0x1000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("state");
		}
		if ((changed & 0x2000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("freezeReason");
		}
		if ((changed & 0x4000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("createdTime");
		}
		if ((changed & 0x8000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("expirationTime");
		}
		if ((changed & 0x10000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("placedTime");
		}
		if ((changed & 0x20000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("frozenTime");
		}
		if ((changed & 0x40000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("filledSize");
		}
		if ((changed & 0x80000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("filledCashSize");
		}
		if ((changed & 0x100000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("averageFillPrice");
		}
		if ((changed & 0x200000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("deals");
		}
		if ((changed & 0x400000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("handshakeData");
		}
		if ((changed & 0x800000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("feed");
		}
		if ((changed & 0x1000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("clientOrderID");
		}
		if ((changed & 0x2000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("replacedOrder");
		}
		if ((changed & 0x4000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("replacedByOrder");
		}
		if ((changed & 0x8000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("ifDoneParent");
		}
		if ((changed & 0x10000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("ifDoneChildren");
		}
		if ((changed & 0x20000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("fixData");
		}
		if ((changed & 0x40000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("customOrderInfo");
		}
		if ((changed & 0x80000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("allocationStrategy");
		}
		if ((changed & 0x100000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("flags");
		}
		if ((changed & 0x200000000000L) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("fragmentPriorities");
		}
		// Returns the same builder that was passed in, so calls can be chained.
		return sb;
	}
}
