/*
 * Wraps two Order objects as one OCO pair and keeps no state of its own beyond them. The
 * constructor sorts the orders into limit and stop roles by whether each has a stop price, and
 * rejects any other mix. Most fields the pair shares are read from the limit order and written to
 * both orders; fields specific to one order go to that order only; fill size, fill cash, average
 * price and deals combine both. The format method flattens both orders into a positional argument
 * array for a java.text.Format, and getSummary applies it with a static pattern built once from a
 * resource bundle when the class loads.
 */
package com.tallero.oco;

import com.tallero.deal.DealPKSet;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.order.Order;
import com.tallero.order.OrderPK;
import com.tallero.room.Room;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.Immutable;
import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMEncoder;

import java.math.RoundingMode;
import java.text.Format;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Besides OcoPair, it is an XML-printable bean through DOMCustomPrintable, and Cloneable so that
 * clone can call super.clone.
 */
public class OcoPairImpl
		implements OcoPair, DOMCustomPrintable, Cloneable
{
	public OcoPairImpl( Order[] orders )
	{
		// Only the first two elements are used; an array shorter than two throws
		// ArrayIndexOutOfBoundsException before any field is set.
		this( orders[0], orders[1] );
	}

	public OcoPairImpl( Order order0, Order order1 )
	{
		// The order with no stop price takes the limit role, whichever argument position it came
		// in, so callers need not sort the pair themselves.
		if ( order0.getStopPrice() == null )
		{
			_limitOrderValue = order0;
			_stopOrderValue = order1;
		}
		else
		{
			_stopOrderValue = order0;
			_limitOrderValue = order1;
		}

		// Checked after assignment: two limit orders or two stop orders leave one role holding the
		// wrong kind and throw here. Given a stop order and a limit order in either order, the
		// constructor succeeds.
		if ( _limitOrderValue.getStopPrice() != null || _stopOrderValue.getStopPrice() == null )
			throw new IllegalArgumentException(
					"OcoPair must be constructed from a limit order and a stop order" );

	}

	@Override
	public OcoPairImpl clone()
	{
		try
		{
			// super.clone copies only the two references, so both pairs would share the same Order
			// objects.
			final OcoPairImpl o = (OcoPairImpl) super.clone();

			// Replacing them with the orders' own clones keeps setters on the copy from reaching
			// this pair's orders, as far as Order.clone returns new objects.
			o._limitOrderValue = _limitOrderValue.clone();
			o._stopOrderValue = _stopOrderValue.clone();

			return o;
		}
		catch ( final CloneNotSupportedException e )
		{
			// Cannot happen, because the class implements Cloneable; it is wrapped only to satisfy
			// the checked exception.
			throw new RuntimeException( e );
		}
	}

	/**
	 * Returns the live Order, not a copy. Changes made through it bypass the pair's setters, so a
	 * shared field changed here on only one order will differ from its partner.
	 */
	public Order getLimitOrderValue()
	{
		return _limitOrderValue;
	}

	public Order getStopOrderValue()
	{
		return _stopOrderValue;
	}

	@Override
	public OrderPK getLimitOrder()
	{
		return _limitOrderValue.getPK();
	}

	@Override
	public OrderPK getStopOrder()
	{
		return _stopOrderValue.getPK();
	}

	/**
	 * @see #getRoom
	 */
	@Override
	public String getSymbol()
	{
		// Shared fields are always read from the limit order; the setters below write both orders
		// so that the stop order stays in step with what these getters report.
		return _limitOrderValue.getSymbol();
	}

	@Override
	public void setSymbol( String symbol )
	{
		_limitOrderValue.setSymbol( symbol );
		_stopOrderValue.setSymbol( symbol );
	}

	/**
	 * @see #getTradeDay
	 * @see #getSpotDay
	 */
	@Override
	public String getSwapSpec()
	{
		return _limitOrderValue.getSwapSpec();
	}

	@Override
	public void setSwapSpec( String swapSpec )
	{
		_limitOrderValue.setSwapSpec( swapSpec );
		_stopOrderValue.setSwapSpec( swapSpec );
	}

	@Override
	public RoomPK getRoom()
	{
		return _limitOrderValue.getRoom();
	}

	@Override
	public void setRoom( RoomPK pk )
	{
		_limitOrderValue.setRoom( pk );
		_stopOrderValue.setRoom( pk );
	}

	@Override
	public Currency getLotCurrency()
	{
		return _limitOrderValue.getLotCurrency();
	}

	/**
	 * @return the "money currency"
	 */
	@Override
	public Currency getQuotedCurrency()
	{
		return _limitOrderValue.getQuotedCurrency();
	}

	@Override
	public Day getTradeDay()
	{
		return _limitOrderValue.getTradeDay();
	}

	@Override
	public Day getSpotDay()
	{
		return _limitOrderValue.getSpotDay();
	}

	@Override
	public int getSide()
	{
		// The stop order's own side is not consulted; format derives a stop-side value separately,
		// using flag bit 1.
		return _limitOrderValue.getSide();
	}

	@Override
	public DecimalValue getSize()
	{
		return _limitOrderValue.getSize();
	}

	@Override
	public void setSize( DecimalValue value )
	{
		_limitOrderValue.setSize( value );
		_stopOrderValue.setSize( value );
	}

	/**
	 * @return null means getSize()
	 */
	@Override
	public DecimalValue getLimitOrderSizeToShow()
	{
		// Per-order values such as size-to-show, prices, state, times, client IDs, FIX data and
		// flags are read and written on one order only.
		return _limitOrderValue.getSizeToShow();
	}

	@Override
	public void setLimitOrderSizeToShow( DecimalValue value )
	{
		_limitOrderValue.setSizeToShow( value );
	}

	/**
	 * @return null means getSize()
	 */
	@Override
	public DecimalValue getStopOrderSizeToShow()
	{
		return _stopOrderValue.getSizeToShow();
	}

	@Override
	public void setStopOrderSizeToShow( DecimalValue value )
	{
		_stopOrderValue.setSizeToShow( value );
	}

	/**
	 * @return null means getSize() is quoted instead
	 */
	@Override
	public DecimalValue getCashSize()
	{
		return _limitOrderValue.getCashSize();
	}

	@Override
	public void setCashSize( DecimalValue value )
	{
		_limitOrderValue.setCashSize( value );
		_stopOrderValue.setCashSize( value );
	}

	/**
	 * @return positive means Limit, null means Market
	 * @see #getStopLimitPrice
	 */
	@Override
	public DecimalValue getLimitPrice()
	{
		return _limitOrderValue.getPrice();
	}

	@Override
	public void setLimitPrice( DecimalValue value )
	{
		_limitOrderValue.setPrice( value );
	}

	/**
	 * @see #getStopLimitPrice
	 */
	@Override
	public DecimalValue getStopPrice()
	{
		return _stopOrderValue.getStopPrice();
	}

	@Override
	public void setStopPrice( DecimalValue value )
	{
		_stopOrderValue.setStopPrice( value );
	}

	/**
	 * @return positive means Limit, null means Market
	 * @see #getStopPrice
	 */
	@Override
	public DecimalValue getStopLimitPrice()
	{
		// The stop order's ordinary price serves as the stop-limit price, while its stop price is
		// the trigger. The pair's limit price comes from the limit order's ordinary price instead.
		return _stopOrderValue.getPrice();
	}

	@Override
	public void setStopLimitPrice( DecimalValue value )
	{
		_stopOrderValue.setPrice( value );
	}

	/**
	 * @see #getSize
	 * @see #getMinimumMatchSize
	 */
	@Override
	public DecimalValue getMatchSizeIncrement()
	{
		return _limitOrderValue.getMatchSizeIncrement();
	}

	@Override
	public void setMatchSizeIncrement( DecimalValue value )
	{
		_limitOrderValue.setMatchSizeIncrement( value );
		_stopOrderValue.setMatchSizeIncrement( value );
	}

	@Override
	public DecimalValue getMinimumMatchSize()
	{
		return _limitOrderValue.getMinimumMatchSize();
	}

	@Override
	public void setMinimumMatchSize( DecimalValue value )
	{
		_limitOrderValue.setMinimumMatchSize( value );
		_stopOrderValue.setMinimumMatchSize( value );
	}

	/**
	 * A non-zero value ensures that the order is to be routed only to a
	 * particular group. The default zero value means no such enforcement is made.
	 */
	@Override
	public int getRoutingGroupMask()
	{
		return _limitOrderValue.getRoutingGroupMask();
	}

	@Override
	public void setRoutingGroupMask( int mask )
	{
		_limitOrderValue.setRoutingGroupMask( mask );
		_stopOrderValue.setRoutingGroupMask( mask );
	}

	/**
	 * @see #getNode
	 */
	@Override
	public NodePKSet getTargetNodes()
	{
		return _limitOrderValue.getTargetNodes();
	}

	@Override
	public void setTargetNodes( NodePKSet targetNodes )
	{
		_limitOrderValue.setTargetNodes( targetNodes );
		_stopOrderValue.setTargetNodes( targetNodes );
	}

	public void setSession( SessionRecordPK session )
	{
		_limitOrderValue.setSession( session );
	}

	@Override
	public SessionRecordPK getSession()
	{
		return _limitOrderValue.getSession();
	}

	@Override
	public UserPK getUser()
	{
		return _limitOrderValue.getUser();
	}

	/**
	 * @see #getTargetNodes
	 * @see #getUser
	 */
	@Override
	public NodePK getNode()
	{
		return _limitOrderValue.getNode();
	}

	@Override
	public char getTimeInForce()
	{
		return _limitOrderValue.getTimeInForce();
	}

	@Override
	public void setTimeInForce( char timeInForce )
	{
		_limitOrderValue.setTimeInForce( timeInForce );
	}

	@Override
	public char getSourceType()
	{
		return _limitOrderValue.getSourceType();
	}

	@Override
	public boolean isKilledOnDisconnect()
	{
		return _limitOrderValue.isKilledOnDisconnect();
	}

	@Override
	public void setKilledOnDisconnect( boolean killedOnDisconnect )
	{
		_limitOrderValue.setKilledOnDisconnect( killedOnDisconnect );
		_stopOrderValue.setKilledOnDisconnect( killedOnDisconnect );
	}

	@Override
	public int getLimitOrderState()
	{
		return _limitOrderValue.getState();
	}

	@Override
	public int getStopOrderState()
	{
		return _stopOrderValue.getState();
	}

	@Override
	public int getLimitOrderFreezeReason()
	{
		return _limitOrderValue.getFreezeReason();
	}

	@Override
	public int getStopOrderFreezeReason()
	{
		return _stopOrderValue.getFreezeReason();
	}

	/**
	 * @return a UTC timestamp
	 */
	@Override
	public long getCreatedTime()
	{
		return _limitOrderValue.getCreatedTime();
	}

	@Override
	public long getExpirationTime()
	{
		return _limitOrderValue.getExpirationTime();
	}

	@Override
	public void setExpirationTime( long expirationTime )
	{
		_limitOrderValue.setExpirationTime( expirationTime );
		_stopOrderValue.setExpirationTime( expirationTime );
	}

	@Override
	public long getLimitOrderPlacedTime()
	{
		return _limitOrderValue.getPlacedTime();
	}

	@Override
	public long getStopOrderPlacedTime()
	{
		return _stopOrderValue.getPlacedTime();
	}

	@Override
	public long getLimitOrderFrozenTime()
	{
		return _limitOrderValue.getFrozenTime();
	}

	@Override
	public long getStopOrderFrozenTime()
	{
		return _stopOrderValue.getFrozenTime();
	}

	/**
	 * @return zero means none filled yet
	 * @see #getCashSize
	 */
	@Override
	public DecimalValue getFilledSize()
	{
		// Sums both orders' fills. With a limit fill of 0 and a stop fill of 100, the result is
		// 100.
		return _limitOrderValue.getFilledSize().add( _stopOrderValue.getFilledSize() );
	}

	@Override
	public DecimalValue getFilledCashSize()
	{
		return _limitOrderValue.getFilledCashSize().add( _stopOrderValue.getFilledCashSize() );
	}

	@Override
	public DecimalValue getAverageFillPrice()
	{
		// When the limit order has no fills, the stop order's average is returned as is, even if
		// it also has none.
		if ( _limitOrderValue.getFilledSize().signum() == 0 )
			return _stopOrderValue.getAverageFillPrice();
		else if ( _stopOrderValue.getFilledSize().signum() == 0 )
			return _limitOrderValue.getAverageFillPrice();
		else
		{
			// Average over the fills of both orders
			final DecimalValue filledSize = getFilledSize();

			// Weighted by size across both orders. For example, a limit fill of 100 with cash 150
			// and a stop fill of 50 with cash 80 give 230 divided by 150, with HALF_EVEN rounding
			// applied by DecimalValue.divide.
			return getFilledCashSize().divide( filledSize,
					RoundingMode.HALF_EVEN );
		}
	}

	@Override
	public DealPKSet getDeals()
	{
		// Union of both orders' deal sets. The result of withAddAll is cast back to DealPKSet.
		return (DealPKSet) _limitOrderValue.getDeals().withAddAll( _stopOrderValue.getDeals() );
	}

	@Override
	public String getLimitOrderClientOrderID()
	{
		return _limitOrderValue.getClientOrderID();
	}

	@Override
	public void setLimitOrderClientOrderID( String clientOrderID )
	{
		_limitOrderValue.setClientOrderID( clientOrderID );
	}

	@Override
	public String getStopOrderClientOrderID()
	{
		return _stopOrderValue.getClientOrderID();
	}

	@Override
	public void setStopOrderClientOrderID( String clientOrderID )
	{
		_stopOrderValue.setClientOrderID( clientOrderID );
	}

	@Override
	public String getLimitOrderFixData()
	{
		return _limitOrderValue.getFixData();
	}

	@Override
	public void setLimitOrderFixData( String fixData )
	{
		_limitOrderValue.setFixData( fixData );
	}

	/**
	 * @see #getLimitOrderFixData
	 */
	@Override
	public String getStopOrderFixData()
	{
		return _stopOrderValue.getFixData();
	}

	@Override
	public void setStopOrderFixData( String fixData )
	{
		_stopOrderValue.setFixData( fixData );
	}

	@Override
	public String getLimitOrderCustomOrderInfo()
	{
		return _limitOrderValue.getCustomOrderInfo();
	}

	@Override
	public void setLimitOrderCustomOrderInfo( String customOrderInfo )
	{
		_limitOrderValue.setCustomOrderInfo( customOrderInfo );
	}

	@Override
	public String getStopOrderCustomOrderInfo()
	{
		return _stopOrderValue.getCustomOrderInfo();
	}

	@Override
	public void setStopOrderCustomOrderInfo( String customOrderInfo )
	{
		_stopOrderValue.setCustomOrderInfo( customOrderInfo );
	}

	@Override
	public String getAllocationStrategy()
	{
		return _limitOrderValue.getAllocationStrategy();
	}

	@Override
	public void setAllocationStrategy( String allocationStrategy )
	{
		_limitOrderValue.setAllocationStrategy( allocationStrategy );
		_stopOrderValue.setAllocationStrategy( allocationStrategy );
	}

	/**
	 * @return bitwise order flags
	 */
	@Override
	public int getLimitOrderFlags()
	{
		return _limitOrderValue.getFlags();
	}

	@Override
	public void setLimitOrderFlags( int flags )
	{
		_limitOrderValue.setFlags( flags );
	}

	/**
	 * @return see {@link #getLimitOrderFlags}
	 */
	@Override
	public int getStopOrderFlags()
	{
		return _stopOrderValue.getFlags();
	}

	@Override
	public void setStopOrderFlags( int flags )
	{
		_stopOrderValue.setFlags( flags );
	}

	@Override
	public boolean equals( Object that )
	{
		if ( ! ( that instanceof OcoPairImpl ) )
		{
			return false;
		}

		final OcoPairImpl oco = (OcoPairImpl) that;

		// Compared role by role. Because the constructor fixes the roles, two pairs built from the
		// same orders in either argument order compare equal.
		return _limitOrderValue.equals( oco._limitOrderValue )
				&& _stopOrderValue.equals( oco._stopOrderValue );
	}

	@Override
	public int hashCode()
	{
		// Weighting the stop order's hash by 17 makes the hash depend on role; it stays consistent
		// with equals because both use the same two orders.
		return _limitOrderValue.hashCode() + 17 * _stopOrderValue.hashCode();
	}

	@Override
	public String toString()
	{
		return "OcoPair[" + getLimitOrder() + "+" + getStopOrder() + "]";
	}

	@Override
	public String defaultElementName()
	{
		return "OcoPair";
	}

	@Override
	public void encodeToElement( DOMEncoder encoder, Element element )
	{
		// The encoder receives the whole pair and serializes it as a JavaBean, rather than through
		// hand-written element code.
		encoder.encodeAsJavaBean( element, this );
	}

	/**
	 * Built once and shared by every pair through getSummary, which is why format synchronizes on
	 * it.
	 */
	private static final FastMessageFormat summaryFmt;

	static
	{
		TimeZone tz;

		try
		{
			// The value "default" selects the JVM's default zone. Any other ID goes to
			// TimeZone.getTimeZone, which returns GMT for an ID it does not recognize.
			final String j2seId = Res.getBundle().getString( Res.TIME_FMT_TZ );

			if ( "default".equals( j2seId ) )
				tz = TimeZone.getDefault();
			else
				tz = TimeZone.getTimeZone( j2seId );
		}
		catch ( final RuntimeException e )
		{
			e.printStackTrace();
			// A lookup failure falls back to UTC instead of failing class initialization.
			tz = TimeZone.getTimeZone( "UTC" );
		}

		FastMessageFormat f;

		try
		{
			final String def = Res.getBundle().getString( Res.SUMMARY_FMT );

			f = new FastMessageFormat( def, tz );
		}
		catch ( final RuntimeException e )
		{
			e.printStackTrace();
			// On failure, the fallback pattern's text is an error message naming the resource key,
			// so getSummary still returns a string.
			f = new FastMessageFormat( "resource '" + Res.SUMMARY_FMT + "' invalid" );
		}

		summaryFmt = f;
	}

	/**
	 * Supplies 0.0 for the numeric argument slots whose value is null.
	 */
	private static final Double DBL_ZERO = 0.0;

	@Override
	public String getSummary( Room room, User user, Node node )
	{
		return format( summaryFmt, room, user, node );
	}

	@Override
	public String format( Format format, Room room, User user, Node node )
	{
		Integer limitState = null;

		// Maps the order state to a small index the pattern can choose on: 'P' gives 0, 'F' gives
		// 1, 'G' gives 2. Any other state gives -1 here, but 3 for the stop order below.
		switch ( _limitOrderValue.getState() )
		{
		case 'P':
			limitState = 0;
			break;
		case 'F':
			limitState = 1;
			break;
		case 'G':
			limitState = 2;
			break;
		default:
			limitState = -1;
			break;
		}

		Integer stopState = null;

		switch ( _stopOrderValue.getState() )
		{
		case 'P':
			stopState = 0;
			break;
		case 'F':
			stopState = 1;
			break;
		case 'G':
			stopState = 2;
			break;
		default:
			stopState = 3;
			break;
		}

		Integer limitTimeState = null;

		applyDateCase:
		{
			// Encodes two flags as bits: placed adds 1 and frozen adds 2. A placed but unfrozen
			// order gives 1, and both gives 3, which the default case covers. The pattern can use
			// this index to pick which of the dates are meaningful, since unset times still become
			// new Date(0).
			final int isPlaced = _limitOrderValue.getPlacedTime() != 0 ? 1 : 0;
			final int isFrozen = _limitOrderValue.getFrozenTime() != 0 ? 2 : 0;

			switch ( isPlaced + isFrozen )
			{
			case 0:
				limitTimeState = 0;
				break applyDateCase;
			case 1:
				limitTimeState = 1;
				break applyDateCase;
			case 2:
				limitTimeState = 2;
				break applyDateCase;
			default:
				limitTimeState = 3;
				break applyDateCase;
			}
		}

		Integer stopTimeState = null;

		applyDateCase:
		{
			final int isPlaced = _stopOrderValue.getPlacedTime() != 0 ? 1 : 0;
			final int isFrozen = _stopOrderValue.getFrozenTime() != 0 ? 2 : 0;

			switch ( isPlaced + isFrozen )
			{
			case 0:
				stopTimeState = 0;
				break applyDateCase;
			case 1:
				stopTimeState = 1;
				break applyDateCase;
			case 2:
				stopTimeState = 2;
				break applyDateCase;
			default:
				stopTimeState = 3;
				break applyDateCase;
			}
		}

		Integer side;

		// The constructor requires a stop price, so -1 arises only after setStopPrice(null).
		// Otherwise side starts from the limit order's side.
		if ( getStopPrice() == null )
			side = -1;
		else
			side = getSide();

		// flag bit 1 puts the stop order on the opposite side
		if ( ( getStopOrderFlags() & 1 ) != 0 )
			side = 1 - getSide();

		// With no symbol, the room key's string form is used, and String.valueOf yields "null" if
		// that is also missing.
		final String symbol = getSymbol() != null ? getSymbol() : String.valueOf( getRoom() );

		DecimalValueFormat df;

		// The room's display precision indexes the array directly. For example, precision 4 picks
		// element 4, and a precision beyond the array's length throws.
		if ( room == null )
			df = DecimalValueFormat.DEFAULT;
		else
			df = DecimalValueFormat.MINIMUM_FRACTION_DIGITS[room.getDisplayPrecision()];

		// Entries are positional. MessageFormat-style formats read an array argument by index, so
		// inserting or removing an entry shifts every later one in the pattern. For example,
		// limitState is element 4, and the stop order's values start right after the limit order's
		// custom info. The size-to-show flag is 1 only when a size-to-show is set and differs from
		// the size.
		Object[] args = { ( getLimitOrder() == null ) ? -1 : getLimitOrder().getLockOrderMinor(),
				( getRoom() == null ) ? -1 : getRoom().getLockOrderMinor(),
				( room == null ) ? symbol : room.getFixedName(),
				( room == null ) ? symbol : room.getName(), limitState,
				( getLotCurrency() == null ) ? "???" : getLotCurrency().getName(),
				null, null,
				( getQuotedCurrency() == null ) ? "???" : getQuotedCurrency().getName(),
				null, null,
				_limitOrderValue.getSide(), getCashSize() == null ? 1 : 2,
				( getCashSize() == null ) ? DecimalValueFormat.MONEY_WITH_UNITS.format( getSize()
						.abs() ) : DecimalValueFormat.MONEY_WITH_UNITS.format( getCashSize().abs() ),
				( getSize() == null ) ? DBL_ZERO.doubleValue() : Math.abs( getSize().doubleValue() ),
				( getCashSize() == null ) ? DBL_ZERO.doubleValue() : Math.abs( getCashSize()
						.doubleValue() ),
				( getLimitOrderSizeToShow() != null && ! getLimitOrderSizeToShow().equals(
						getSize() ) ) ? 1 : 0,
				( getLimitOrderSizeToShow() == null ) ? "n/a" : DecimalValueFormat.MONEY_NO_UNITS
						.format( getLimitOrderSizeToShow().abs() ),
				( getLimitOrderSizeToShow() == null ) ? DBL_ZERO.doubleValue() : Math
						.abs( getLimitOrderSizeToShow().doubleValue() ),
				( getLimitPrice() == null ) ? "mkt" : getLimitPrice().toString( df ),
				( getLimitPrice() == null ) ? DBL_ZERO.doubleValue() : getLimitPrice()
						.doubleValue(), "none",
				-1, getRoutingGroupMask(), Integer.toBinaryString( getRoutingGroupMask() ),
				_limitOrderValue.getSession() == null ? -1 : _limitOrderValue.getSession()
						.getLockOrderMinor(),
				_limitOrderValue.getUser() == null ? -1 : _limitOrderValue.getUser()
						.getLockOrderMinor(),
				_limitOrderValue.getUser() == null ? "" : ( user == null ? _limitOrderValue
						.getUser()
						.toString() : user.getLoginName() ),
				_limitOrderValue.getNode() == null ? -1 : _limitOrderValue.getNode()
						.getLockOrderMinor(),
				_limitOrderValue.getNode() == null ? "" : ( node == null ? _limitOrderValue
						.getNode()
						.toString() : node.getShortName() ),
				_limitOrderValue.getNode() == null ? "" : ( node == null ? _limitOrderValue
						.getNode()
						.toString() : node.getLongName() ),
				0, isKilledOnDisconnect() ? 1 : 0,
				new Date( _limitOrderValue.getCreatedTime() ), ( getExpirationTime() != 0 ) ? 1
						: 0,
				new Date( getExpirationTime() ), limitTimeState, new Date(
						_limitOrderValue.getPlacedTime() ),
				new Date( _limitOrderValue.getFrozenTime() ),
				_limitOrderValue.getFilledSize().abs().toString(
						DecimalValueFormat.MONEY_NO_UNITS ),
				Math.abs( _limitOrderValue.getFilledSize().doubleValue() ),
				( _limitOrderValue.getAverageFillPrice() == null ) ? "" : _limitOrderValue
						.getAverageFillPrice().toString( df ),
				( _limitOrderValue.getAverageFillPrice() == null ) ? DBL_ZERO.doubleValue()
						: _limitOrderValue.getAverageFillPrice().doubleValue(),
				_limitOrderValue.getCustomOrderInfo(),
				( getStopOrder() == null ) ? -1 : getStopOrder().getLockOrderMinor(),
				stopState, ( getStopPrice() == null ) ? "none" : getStopPrice().toString( df ),
				( getStopPrice() == null ) ? DBL_ZERO.doubleValue()
						: getStopPrice().doubleValue(),
				( getStopLimitPrice() == null ) ? "mkt" : getStopLimitPrice().toString( df ),
				( getStopLimitPrice() == null ) ? DBL_ZERO.doubleValue()
						: getStopLimitPrice().doubleValue(), side, stopTimeState, new Date(
						_stopOrderValue.getPlacedTime() ),
				new Date( _stopOrderValue.getFrozenTime() ) };

		// java.text.Format instances are generally not thread-safe, and summaryFmt is shared.
		// Formats marked Immutable skip the lock.
		if ( ! ( format instanceof Immutable ) )
			synchronized ( format )
			{
				return format.format( args );
			}
		return format.format( args );
	}

	/**
	 * The pair's only instance state. Roles are fixed by the constructor and are swapped only as
	 * whole references in clone.
	 */
	private Order _limitOrderValue;
	private Order _stopOrderValue;
}
