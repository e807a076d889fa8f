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
 * Records which Order fields changed between two versions, and holds the new values of only those
 * fields.
 */
public class OrderDelta
implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
    /**
     * One bit per field, using the same bit values as the constructor mask: 0x1 for the PK up to
     * 0x200000000000 (bit 45) for fragment priorities, which is why this is a long. For example,
     * with mask 0x3 and only the symbol differing, this ends as 0x2.
     */
    long _changed;

	// Records every field selected by mask whose value differs between oldOrder and newOrder
	// (all selected fields when oldOrder is null).
	public OrderDelta( Order oldOrder, Order newOrder, long mask )
	{
		// Passing the same non-null instance twice leaves _changed at zero, so the delta is empty.
		// In every other case newOrder is dereferenced for each selected field, so it must not be
		// null.
		if(oldOrder == newOrder && newOrder != null)
		{
			return;
		}
		
		final Order prev = oldOrder;
		final Order next = newOrder;

		// A field is compared only when its bit is set in mask. Unselected fields are never
		// recorded, even when they differ.
		if((mask & 0x1L) != 0) {
			OrderPK oldValue;
			OrderPK newValue;
			// Both values are assigned inside the condition. The same reference, including both
			// null, counts as unchanged; exactly one null counts as changed; otherwise equals
			// decides. When prev is null the check short-circuits before either value is assigned.
			if(prev == null || ((oldValue = prev.getPK()) != (newValue = next.getPK())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x1L;
				// newOrder is read again rather than newValue, because newValue is unassigned when
				// prev is null.
				_pk = newOrder.getPK();
			}
		}

		if((mask & 0x2L) != 0) {
			String oldValue;
			String newValue;
			if(prev == null || ((oldValue = prev.getSymbol()) != (newValue = next.getSymbol())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x2L;
				_symbol = newOrder.getSymbol();
			}
		}

		if((mask & 0x4L) != 0) {
			String oldValue;
			String newValue;
			if(prev == null || ((oldValue = prev.getSwapSpec()) != (newValue = next.getSwapSpec())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x4L;
				_swapSpec = newOrder.getSwapSpec();
			}
		}

		if((mask & 0x8L) != 0) {
			RoomPK oldValue;
			RoomPK newValue;
			if(prev == null || ((oldValue = prev.getRoom()) != (newValue = next.getRoom())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x8L;
				_room = newOrder.getRoom();
			}
		}

		if((mask & 0x10L) != 0) {
			Currency oldValue;
			Currency newValue;
			if(prev == null || ((oldValue = prev.getLotCurrency()) != (newValue = next.getLotCurrency())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x10L;
				_lotCurrency = newOrder.getLotCurrency();
			}
		}

		if((mask & 0x20L) != 0) {
			Currency oldValue;
			Currency newValue;
			if(prev == null || ((oldValue = prev.getQuotedCurrency()) != (newValue = next.getQuotedCurrency())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x20L;
				_quotedCurrency = newOrder.getQuotedCurrency();
			}
		}

		if((mask & 0x40L) != 0) {
			Day oldValue;
			Day newValue;
			if(prev == null || ((oldValue = prev.getTradeDay()) != (newValue = next.getTradeDay())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x40L;
				_tradeDay = newOrder.getTradeDay();
			}
		}

		if((mask & 0x80L) != 0) {
			Day oldValue;
			Day newValue;
			if(prev == null || ((oldValue = prev.getSpotDay()) != (newValue = next.getSpotDay())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x80L;
				_spotDay = newOrder.getSpotDay();
			}
		}

		if((mask & 0x100L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getSize()) != (newValue = next.getSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x100L;
				_size = newOrder.getSize();
			}
		}

		if((mask & 0x200L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getSizeToShow()) != (newValue = next.getSizeToShow())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x200L;
				_sizeToShow = newOrder.getSizeToShow();
			}
		}

		if((mask & 0x400L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getCashSize()) != (newValue = next.getCashSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x400L;
				_cashSize = newOrder.getCashSize();
			}
		}

		if((mask & 0x800L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getPrice()) != (newValue = next.getPrice())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x800L;
				_price = newOrder.getPrice();
			}
		}

		if((mask & 0x1000L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getStopPrice()) != (newValue = next.getStopPrice())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x1000L;
				_stopPrice = newOrder.getStopPrice();
			}
		}

		if((mask & 0x2000L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getMatchSizeIncrement()) != (newValue = next.getMatchSizeIncrement())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x2000L;
				_matchSizeIncrement = newOrder.getMatchSizeIncrement();
			}
		}

		if((mask & 0x4000L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getMinimumMatchSize()) != (newValue = next.getMinimumMatchSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x4000L;
				_minimumMatchSize = newOrder.getMinimumMatchSize();
			}
		}

		if((mask & 0x8000L) != 0) {
			// Primitive fields are compared with != directly, so there is no null case to handle.
			if(prev == null || prev.getRoutingGroupMask() != next.getRoutingGroupMask() ) {
				_changed |= 0x8000L;
				_routingGroupMask = newOrder.getRoutingGroupMask();
			}
		}

		if((mask & 0x10000L) != 0) {
			NodePKSet oldValue;
			NodePKSet newValue;
			if(prev == null || ((oldValue = prev.getTargetNodes()) != (newValue = next.getTargetNodes())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x10000L;
				_targetNodes = newOrder.getTargetNodes();
			}
		}

		if((mask & 0x20000L) != 0) {
			SessionRecordPK oldValue;
			SessionRecordPK newValue;
			if(prev == null || ((oldValue = prev.getSession()) != (newValue = next.getSession())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x20000L;
				_session = newOrder.getSession();
			}
		}

		if((mask & 0x40000L) != 0) {
			UserPK oldValue;
			UserPK newValue;
			if(prev == null || ((oldValue = prev.getUser()) != (newValue = next.getUser())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x40000L;
				_user = newOrder.getUser();
			}
		}

		if((mask & 0x80000L) != 0) {
			NodePK oldValue;
			NodePK newValue;
			if(prev == null || ((oldValue = prev.getNode()) != (newValue = next.getNode())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x80000L;
				_node = newOrder.getNode();
			}
		}

		if((mask & 0x100000L) != 0) {
			if(prev == null || prev.getTimeInForce() != next.getTimeInForce() ) {
				_changed |= 0x100000L;
				_timeInForce = newOrder.getTimeInForce();
			}
		}

		if((mask & 0x200000L) != 0) {
			if(prev == null || prev.getSourceType() != next.getSourceType() ) {
				_changed |= 0x200000L;
				_sourceType = newOrder.getSourceType();
			}
		}

		if((mask & 0x400000L) != 0) {
			OrderPKSet oldValue;
			OrderPKSet newValue;
			if(prev == null || ((oldValue = prev.getOcos()) != (newValue = next.getOcos())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x400000L;
				_ocos = newOrder.getOcos();
			}
		}

		if((mask & 0x800000L) != 0) {
			if(prev == null || prev.isKilledOnDisconnect() != next.isKilledOnDisconnect() ) {
				_changed |= 0x800000L;
				_killedOnDisconnect = newOrder.isKilledOnDisconnect();
			}
		}

		if((mask & 0x1000000L) != 0) {
			if(prev == null || prev.getState() != next.getState() ) {
				_changed |= 0x1000000L;
				_state = newOrder.getState();
			}
		}

		if((mask & 0x2000000L) != 0) {
			if(prev == null || prev.getFreezeReason() != next.getFreezeReason() ) {
				_changed |= 0x2000000L;
				_freezeReason = newOrder.getFreezeReason();
			}
		}

		if((mask & 0x4000000L) != 0) {
			// Times are longs compared by value, so any difference, even one unit, marks the field
			// changed.
			if(prev == null || prev.getCreatedTime() != next.getCreatedTime() ) {
				_changed |= 0x4000000L;
				_createdTime = newOrder.getCreatedTime();
			}
		}

		if((mask & 0x8000000L) != 0) {
			if(prev == null || prev.getExpirationTime() != next.getExpirationTime() ) {
				_changed |= 0x8000000L;
				_expirationTime = newOrder.getExpirationTime();
			}
		}

		if((mask & 0x10000000L) != 0) {
			if(prev == null || prev.getPlacedTime() != next.getPlacedTime() ) {
				_changed |= 0x10000000L;
				_placedTime = newOrder.getPlacedTime();
			}
		}

		if((mask & 0x20000000L) != 0) {
			if(prev == null || prev.getFrozenTime() != next.getFrozenTime() ) {
				_changed |= 0x20000000L;
				_frozenTime = newOrder.getFrozenTime();
			}
		}

		if((mask & 0x40000000L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getFilledSize()) != (newValue = next.getFilledSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x40000000L;
				_filledSize = newOrder.getFilledSize();
			}
		}

		// The L suffix matters from here on. As an int literal, 0x80000000 is negative, and
		// widening it to long gives 0xFFFFFFFF80000000, so the test would hit bits 31 to 63
		// instead of bit 31 alone.
		if((mask & 0x80000000L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getFilledCashSize()) != (newValue = next.getFilledCashSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x80000000L;
				_filledCashSize = newOrder.getFilledCashSize();
			}
		}

		if((mask & 0x100000000L) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(prev == null || ((oldValue = prev.getAverageFillPrice()) != (newValue = next.getAverageFillPrice())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x100000000L;
				_averageFillPrice = newOrder.getAverageFillPrice();
			}
		}

		if((mask & 0x200000000L) != 0) {
			DealPKSet oldValue;
			DealPKSet newValue;
			if(prev == null || ((oldValue = prev.getDeals()) != (newValue = next.getDeals())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x200000000L;
				_deals = newOrder.getDeals();
			}
		}

		if((mask & 0x400000000L) != 0) {
			String oldValue;
			String newValue;
			if(prev == null || ((oldValue = prev.getHandshakeData()) != (newValue = next.getHandshakeData())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x400000000L;
				_handshakeData = newOrder.getHandshakeData();
			}
		}

		if((mask & 0x800000000L) != 0) {
			FeedPK oldValue;
			FeedPK newValue;
			if(prev == null || ((oldValue = prev.getFeed()) != (newValue = next.getFeed())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x800000000L;
				_feed = newOrder.getFeed();
			}
		}

		if((mask & 0x1000000000L) != 0) {
			String oldValue;
			String newValue;
			if(prev == null || ((oldValue = prev.getClientOrderID()) != (newValue = next.getClientOrderID())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x1000000000L;
				_clientOrderID = newOrder.getClientOrderID();
			}
		}

		if((mask & 0x2000000000L) != 0) {
			OrderPK oldValue;
			OrderPK newValue;
			if(prev == null || ((oldValue = prev.getReplacedOrder()) != (newValue = next.getReplacedOrder())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x2000000000L;
				_replacedOrder = newOrder.getReplacedOrder();
			}
		}

		if((mask & 0x4000000000L) != 0) {
			OrderPK oldValue;
			OrderPK newValue;
			if(prev == null || ((oldValue = prev.getReplacedByOrder()) != (newValue = next.getReplacedByOrder())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x4000000000L;
				_replacedByOrder = newOrder.getReplacedByOrder();
			}
		}

		if((mask & 0x8000000000L) != 0) {
			OrderPK oldValue;
			OrderPK newValue;
			if(prev == null || ((oldValue = prev.getIfDoneParent()) != (newValue = next.getIfDoneParent())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x8000000000L;
				_ifDoneParent = newOrder.getIfDoneParent();
			}
		}

		if((mask & 0x10000000000L) != 0) {
			OrderPKSet oldValue;
			OrderPKSet newValue;
			if(prev == null || ((oldValue = prev.getIfDoneChildren()) != (newValue = next.getIfDoneChildren())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x10000000000L;
				_ifDoneChildren = newOrder.getIfDoneChildren();
			}
		}

		if((mask & 0x20000000000L) != 0) {
			String oldValue;
			String newValue;
			if(prev == null || ((oldValue = prev.getFixData()) != (newValue = next.getFixData())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x20000000000L;
				_fixData = newOrder.getFixData();
			}
		}

		if((mask & 0x40000000000L) != 0) {
			String oldValue;
			String newValue;
			if(prev == null || ((oldValue = prev.getCustomOrderInfo()) != (newValue = next.getCustomOrderInfo())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x40000000000L;
				_customOrderInfo = newOrder.getCustomOrderInfo();
			}
		}

		if((mask & 0x80000000000L) != 0) {
			String oldValue;
			String newValue;
			if(prev == null || ((oldValue = prev.getAllocationStrategy()) != (newValue = next.getAllocationStrategy())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x80000000000L;
				_allocationStrategy = newOrder.getAllocationStrategy();
			}
		}

		if((mask & 0x100000000000L) != 0) {
			if(prev == null || prev.getFlags() != next.getFlags() ) {
				_changed |= 0x100000000000L;
				_flags = newOrder.getFlags();
			}
		}

		if((mask & 0x200000000000L) != 0) {
			String oldValue;
			String newValue;
			if(prev == null || ((oldValue = prev.getFragmentPriorities()) != (newValue = next.getFragmentPriorities())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= 0x200000000000L;
				_fragmentPriorities = newOrder.getFragmentPriorities();
			}
		}
	}

	/**
	 * True when no selected field differed, or when the constructor was given the same non-null
	 * instance twice.
	 */
	public boolean isEmpty()
	{
		return( _changed == 0 );
	}

	/**
	 * The bits match the constructor mask, so a caller can test a field by and-ing with the same
	 * constant used there.
	 */
	public long getChanged()
	{
		return( _changed );
	}

	public boolean isPKChanged( )
	{
		return( ( _changed & 0x1L ) != 0 );
	}

	public OrderPK getNewPK( )
	{
		// The getter checks its bit rather than the field, so a null return means the new value
		// really is null, never that the field was left unchanged.
		if( ( _changed & 0x1L ) == 0 ) throw new IllegalStateException( "no new PK value available" );
		return( _pk );
	}

	/**
	 * Returns a delta with the PK recorded as changed to value. Changes already recorded for other
	 * fields are carried over.
	 */
	public OrderDelta withSetPK( OrderPK value )
	{
		// keep every change except the PK one
		final OrderDelta clone = (OrderDelta)cloneSubset( ~0x1L );
		// The PK bit is set again whatever the old delta held, so the returned delta always
		// carries value as its new PK, even when value is null.
		clone._changed |= 0x1L;
		clone._pk = value;
		return( clone );
	}

	public boolean isSymbolChanged( )
	{
		return( ( _changed & 0x2L ) != 0 );
	}

	public String getNewSymbol( )
	{
		if( ( _changed & 0x2L ) == 0 ) throw new IllegalStateException( "no new symbol value available" );
		return( _symbol );
	}

	public OrderDelta withSetSymbol( String value )
	{
		// Symbols longer than 20 characters are rejected, so a 21-character string throws. Null is
		// accepted and recorded as the new value.
		if( value != null && value.length() > 20 ) {
			throw new IllegalArgumentException( "string '" + value + "' is too long, max allowed length is " + 20 );
		}
		final OrderDelta clone = (OrderDelta)cloneSubset( ~0x2L );
		clone._changed |= 0x2L;
		clone._symbol = value;
		return( clone );
	}

	public boolean isSwapSpecChanged( )
	{
		return( ( _changed & 0x4L ) != 0 );
	}

	public String getNewSwapSpec( )
	{
		if( ( _changed & 0x4L ) == 0 ) throw new IllegalStateException( "no new swapSpec value available" );
		return( _swapSpec );
	}

	public OrderDelta withSetSwapSpec( String value )
	{
		// Same 20-character limit as the symbol; null is accepted.
		if( value != null && value.length() > 20 ) {
			throw new IllegalArgumentException( "string '" + value + "' is too long, max allowed length is " + 20 );
		}
		final OrderDelta clone = (OrderDelta)cloneSubset( ~0x4L );
		clone._changed |= 0x4L;
		clone._swapSpec = value;
		return( clone );
	}

	public boolean isRoomChanged( )
	{
		return( ( _changed & 0x8L ) != 0 );
	}

	public RoomPK getNewRoom( )
	{
		if( ( _changed & 0x8L ) == 0 ) throw new IllegalStateException( "no new room value available" );
		return( _room );
	}

	public OrderDelta withSetRoom( RoomPK value )
	{
		// No length or null check applies here, so any room value, including null, is recorded as
		// changed.
		final OrderDelta clone = (OrderDelta)cloneSubset( ~0x8L );
		clone._changed |= 0x8L;
		clone._room = value;
		return( clone );
	}

	public boolean isLotCurrencyChanged( )
	{
		return( ( _changed & 0x10L ) != 0 );
	}

	public Currency getNewLotCurrency( )
	{
		if( ( _changed & 0x10L ) == 0 ) throw new IllegalStateException( "no new lotCurrency value available" );
		return( _lotCurrency );
	}

	public OrderDelta withSetLotCurrency( Currency value )
	{
		final OrderDelta clone = (OrderDelta)cloneSubset( ~0x10L );
		clone._changed |= 0x10L;
		clone._lotCurrency = value;
		return( clone );
	}

	public boolean isQuotedCurrencyChanged( )
	{
		return( ( _changed & 0x20L ) != 0 );
	}

	public Currency getNewQuotedCurrency( )
	{
		if( ( _changed & 0x20L ) == 0 ) throw new IllegalStateException( "no new quotedCurrency value available" );
		return( _quotedCurrency );
	}

	public OrderDelta withSetQuotedCurrency( Currency value )
	{
		final OrderDelta clone = (OrderDelta)cloneSubset( ~0x20L );
		clone._changed |= 0x20L;
		clone._quotedCurrency = value;
		return( clone );
	}

	/**
	 * Each field holds a new value only while its bit in _changed is set. Otherwise it keeps the
	 * Java default (null, 0 or false), and getNewPK and the like throw instead of returning it.
	 */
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
}
