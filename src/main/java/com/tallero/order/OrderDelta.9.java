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
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;

import org.w3c.dom.Element;

/**
 * Partial update for an Order. Each property has a slot in _changed, and only properties whose bit
 * is set are written to XML or read back. Bits follow field declaration order.
 */
public class OrderDelta implements    BusinessObjectDelta,
                                      Externalizable, Packable,
                                      DOMCustomRecreatable
{

	// one bit per property, set when this delta carries a value for it
	long _changed;

	/**
	 * _pk is bit 0. Each following field takes the next bit in declaration order, up to
	 * _fragmentPriorities at bit 45. Inserting a field in the middle shifts every later bit, so
	 * encodeToElement and decodeFromElement must be renumbered together.
	 */
	private OrderPK        _pk;
	private String         _symbol;
	private String         _swapSpec;
	private RoomPK         _room;
	private Currency       _lotCurrency;
	private Currency       _quotedCurrency;
	private Day            _tradeDay;
	private Day            _spotDay;
	private DecimalValue   _size;
	private DecimalValue   _sizeToShow;
	private DecimalValue   _cashSize;
	private DecimalValue   _price;
	private DecimalValue   _stopPrice;
	private DecimalValue   _matchSizeIncrement;
	private DecimalValue   _minimumMatchSize;
	/**
	 * Primitive fields such as this one default to 0, '\0' or false. Without the mask a carried
	 * zero would look the same as "not carried", which is why the bit, not the value, decides what
	 * gets written.
	 */
	private int            _routingGroupMask;
	private NodePKSet      _targetNodes;
	private SessionRecordPK _session;
	private UserPK         _user;
	private NodePK         _node;
	private char           _timeInForce;
	private char           _sourceType;
	private OrderPKSet     _ocos;
	private boolean        _killedOnDisconnect;
	private char           _state;
	private char           _freezeReason;
	private long           _createdTime;
	private long           _expirationTime;
	private long           _placedTime;
	private long           _frozenTime;
	private DecimalValue   _filledSize;
	private DecimalValue   _filledCashSize;
	private DecimalValue   _averageFillPrice;
	private DealPKSet      _deals;
	private String         _handshakeData;
	private FeedPK        _feed;
	private String         _clientOrderID;
	private OrderPK        _replacedOrder;
	private OrderPK        _replacedByOrder;
	private OrderPK        _ifDoneParent;
	private OrderPKSet     _ifDoneChildren;
	private String         _fixData;
	private String         _customOrderInfo;
	private String         _allocationStrategy;
	private int            _flags;
	private String         _fragmentPriorities;

	public
	void
	encodeToElement(
		final DOMEncoder encoder,
		final Element element

		)
	{

		// Properties are written in bit order, one child element per set bit, named after the
		// Order bean property. A delta with no bits set adds no children to element.
		if ( ( (_changed & (1L<<(0))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"PK",
					_pk ) );
		}
		if ( ( (_changed & (1L<<(1))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"symbol",
					_symbol ) );
		}
		if ( ( (_changed & (1L<<(2))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"swapSpec",
					_swapSpec ) );
		}
		if ( ( (_changed & (1L<<(3))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"room",
					_room ) );
		}
		if ( ( (_changed & (1L<<(4))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"lotCurrency",
					_lotCurrency ) );
		}
		if ( ( (_changed & (1L<<(5))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"quotedCurrency",
					_quotedCurrency ) );
		}
		if ( ( (_changed & (1L<<(6))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"tradeDay",
					_tradeDay ) );
		}
		if ( ( (_changed & (1L<<(7))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"spotDay",
					_spotDay ) );
		}
		if ( ( (_changed & (1L<<(8))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"size",
					_size ) );
		}
		if ( ( (_changed & (1L<<(9))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"sizeToShow",
					_sizeToShow ) );
		}
		if ( ( (_changed & (1L<<(10))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"cashSize",
					_cashSize ) );
		}
		if ( ( (_changed & (1L<<(11))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"price",
					_price ) );
		}
		if ( ( (_changed & (1L<<(12))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"stopPrice",
					_stopPrice ) );
		}
		if ( ( (_changed & (1L<<(13))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"matchSizeIncrement",
					_matchSizeIncrement ) );
		}
		if ( ( (_changed & (1L<<(14))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"minimumMatchSize",
					_minimumMatchSize ) );
		}
		if ( ( (_changed & (1L<<(15))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"routingGroupMask",
					_routingGroupMask ) );
		}
		if ( ( (_changed & (1L<<(16))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"targetNodes",
					_targetNodes ) );
		}
		if ( ( (_changed & (1L<<(17))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"session",
					_session ) );
		}
		if ( ( (_changed & (1L<<(18))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"user",
					_user ) );
		}
		if ( ( (_changed & (1L<<(19))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"node",
					_node ) );
		}
		if ( ( (_changed & (1L<<(20))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"timeInForce",
					_timeInForce ) );
		}
		if ( ( (_changed & (1L<<(21))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"sourceType",
					_sourceType ) );
		}
		if ( ( (_changed & (1L<<(22))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"ocos",
					_ocos ) );
		}
		if ( ( (_changed & (1L<<(23))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"killedOnDisconnect",
					_killedOnDisconnect ) );
		}
		if ( ( (_changed & (1L<<(24))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"state",
					_state ) );
		}
		if ( ( (_changed & (1L<<(25))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"freezeReason",
					_freezeReason ) );
		}
		if ( ( (_changed & (1L<<(26))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"createdTime",
					_createdTime ) );
		}
		if ( ( (_changed & (1L<<(27))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"expirationTime",
					_expirationTime ) );
		}
		if ( ( (_changed & (1L<<(28))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"placedTime",
					_placedTime ) );
		}
		if ( ( (_changed & (1L<<(29))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"frozenTime",
					_frozenTime ) );
		}
		if ( ( (_changed & (1L<<(30))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"filledSize",
					_filledSize ) );
		}
		if ( ( (_changed & (1L<<(31))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"filledCashSize",
					_filledCashSize ) );
		}
		// Bit 32 is the first that needs the long literal. With an int 1 the shift distance is
		// taken mod 32, so 1<<32 would be 1 and would test the _pk bit instead. The same holds for
		// every bit up to 45.
		if ( ( (_changed & (1L<<(32))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"averageFillPrice",
					_averageFillPrice ) );
		}
		if ( ( (_changed & (1L<<(33))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"deals",
					_deals ) );
		}
		if ( ( (_changed & (1L<<(34))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"handshakeData",
					_handshakeData ) );
		}
		if ( ( (_changed & (1L<<(35))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"feed",
					_feed ) );
		}
		if ( ( (_changed & (1L<<(36))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"clientOrderID",
					_clientOrderID ) );
		}
		if ( ( (_changed & (1L<<(37))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"replacedOrder",
					_replacedOrder ) );
		}
		if ( ( (_changed & (1L<<(38))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"replacedByOrder",
					_replacedByOrder ) );
		}
		if ( ( (_changed & (1L<<(39))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"ifDoneParent",
					_ifDoneParent ) );
		}
		if ( ( (_changed & (1L<<(40))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"ifDoneChildren",
					_ifDoneChildren ) );
		}
		if ( ( (_changed & (1L<<(41))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"fixData",
					_fixData ) );
		}
		if ( ( (_changed & (1L<<(42))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"customOrderInfo",
					_customOrderInfo ) );
		}
		if ( ( (_changed & (1L<<(43))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"allocationStrategy",
					_allocationStrategy ) );
		}
		if ( ( (_changed & (1L<<(44))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"flags",
					_flags ) );
		}
		// Bit 45 is the highest in use. Up to 64 properties fit in the long, and a 65th would need
		// a second mask.
		if ( ( (_changed & (1L<<(45))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"fragmentPriorities",
					_fragmentPriorities ) );
		}

	}

	
	/**
	 * Rebuilds a delta from the child elements named by the encoder. Each name must match the one
	 * encodeToElement writes, and each bit must match the one it tests. Otherwise a value is
	 * dropped or lands under another property's bit.
	 */
	public
	static
	Object
	decodeFromElement(
		final DOMDecoder decoder,
		final DOMDecoder.ElementList elements

		)
	{

		OrderDelta	delta;
		delta = new OrderDelta();

		// An absent name leaves both the field and its bit untouched, so a missing element reads
		// as "not changed" rather than as a null or zero value.
		if ( ( elements.peek( "PK" ) != null ) ){
			// remove takes the element out of the list, so after all checks only names this class
			// does not handle are left in elements.
			delta._pk = (OrderPK)decoder.decode(
					elements.remove( "PK" ),
					OrderPK.class );
			// The bit is set only after decode returns. If decode throws, the delta is not
			// returned at all.
			delta._changed |= (1L<<(0));
		}
		if ( ( elements.peek( "symbol" ) != null ) ){
			delta._symbol = (String)decoder.decode(
					elements.remove( "symbol" ),
					String.class );
			delta._changed |= (1L<<(1));
		}
		if ( ( elements.peek( "swapSpec" ) != null ) ){
			delta._swapSpec = (String)decoder.decode(
					elements.remove( "swapSpec" ),
					String.class );
			delta._changed |= (1L<<(2));
		}
		if ( ( elements.peek( "room" ) != null ) ){
			delta._room = (RoomPK)decoder.decode(
					elements.remove( "room" ),
					RoomPK.class );
			delta._changed |= (1L<<(3));
		}
		if ( ( elements.peek( "lotCurrency" ) != null ) ){
			delta._lotCurrency = (Currency)decoder.decode(
					elements.remove( "lotCurrency" ),
					Currency.class );
			delta._changed |= (1L<<(4));
		}
		if ( ( elements.peek( "quotedCurrency" ) != null ) ){
			delta._quotedCurrency = (Currency)decoder.decode(
					elements.remove( "quotedCurrency" ),
					Currency.class );
			delta._changed |= (1L<<(5));
		}
		if ( ( elements.peek( "tradeDay" ) != null ) ){
			delta._tradeDay = (Day)decoder.decode(
					elements.remove( "tradeDay" ),
					Day.class );
			delta._changed |= (1L<<(6));
		}
		if ( ( elements.peek( "spotDay" ) != null ) ){
			delta._spotDay = (Day)decoder.decode(
					elements.remove( "spotDay" ),
					Day.class );
			delta._changed |= (1L<<(7));
		}
		if ( ( elements.peek( "size" ) != null ) ){
			delta._size = (DecimalValue)decoder.decode(
					elements.remove( "size" ),
					DecimalValue.class );
			delta._changed |= (1L<<(8));
		}
		if ( ( elements.peek( "sizeToShow" ) != null ) ){
			delta._sizeToShow = (DecimalValue)decoder.decode(
					elements.remove( "sizeToShow" ),
					DecimalValue.class );
			delta._changed |= (1L<<(9));
		}
		if ( ( elements.peek( "cashSize" ) != null ) ){
			delta._cashSize = (DecimalValue)decoder.decode(
					elements.remove( "cashSize" ),
					DecimalValue.class );
			delta._changed |= (1L<<(10));
		}
		if ( ( elements.peek( "price" ) != null ) ){
			delta._price = (DecimalValue)decoder.decode(
					elements.remove( "price" ),
					DecimalValue.class );
			delta._changed |= (1L<<(11));
		}
		if ( ( elements.peek( "stopPrice" ) != null ) ){
			delta._stopPrice = (DecimalValue)decoder.decode(
					elements.remove( "stopPrice" ),
					DecimalValue.class );
			delta._changed |= (1L<<(12));
		}
		if ( ( elements.peek( "matchSizeIncrement" ) != null ) ){
			delta._matchSizeIncrement = (DecimalValue)decoder.decode(
					elements.remove( "matchSizeIncrement" ),
					DecimalValue.class );
			delta._changed |= (1L<<(13));
		}
		if ( ( elements.peek( "minimumMatchSize" ) != null ) ){
			delta._minimumMatchSize = (DecimalValue)decoder.decode(
					elements.remove( "minimumMatchSize" ),
					DecimalValue.class );
			delta._changed |= (1L<<(14));
		}
		if ( ( elements.peek( "routingGroupMask" ) != null ) ){
			// Primitive properties are decoded with the primitive TYPE and unboxed through the
			// cast. The decoder must return a non-null Integer here, since unboxing null throws
			// NullPointerException. The same applies to every Character, Boolean and Long property
			// below.
			delta._routingGroupMask = (Integer)decoder.decode(
					elements.remove( "routingGroupMask" ),
					Integer.TYPE );
			delta._changed |= (1L<<(15));
		}
		if ( ( elements.peek( "targetNodes" ) != null ) ){
			delta._targetNodes = (NodePKSet)decoder.decode(
					elements.remove( "targetNodes" ),
					NodePKSet.class );
			delta._changed |= (1L<<(16));
		}
		if ( ( elements.peek( "session" ) != null ) ){
			delta._session = (SessionRecordPK)decoder.decode(
					elements.remove( "session" ),
					SessionRecordPK.class );
			delta._changed |= (1L<<(17));
		}
		if ( ( elements.peek( "user" ) != null ) ){
			delta._user = (UserPK)decoder.decode(
					elements.remove( "user" ),
					UserPK.class );
			delta._changed |= (1L<<(18));
		}
		if ( ( elements.peek( "node" ) != null ) ){
			delta._node = (NodePK)decoder.decode(
					elements.remove( "node" ),
					NodePK.class );
			delta._changed |= (1L<<(19));
		}
		if ( ( elements.peek( "timeInForce" ) != null ) ){
			delta._timeInForce = (Character)decoder.decode(
					elements.remove( "timeInForce" ),
					Character.TYPE );
			delta._changed |= (1L<<(20));
		}
		if ( ( elements.peek( "sourceType" ) != null ) ){
			delta._sourceType = (Character)decoder.decode(
					elements.remove( "sourceType" ),
					Character.TYPE );
			delta._changed |= (1L<<(21));
		}
		if ( ( elements.peek( "ocos" ) != null ) ){
			delta._ocos = (OrderPKSet)decoder.decode(
					elements.remove( "ocos" ),
					OrderPKSet.class );
			delta._changed |= (1L<<(22));
		}
		if ( ( elements.peek( "killedOnDisconnect" ) != null ) ){
			// Decoded as Boolean.TYPE to match the boolean field. The field keeps false when the
			// element is absent.
			delta._killedOnDisconnect = (Boolean)decoder.decode(
					elements.remove( "killedOnDisconnect" ),
					Boolean.TYPE );
			delta._changed |= (1L<<(23));
		}
		if ( ( elements.peek( "state" ) != null ) ){
			delta._state = (Character)decoder.decode(
					elements.remove( "state" ),
					Character.TYPE );
			delta._changed |= (1L<<(24));
		}
		if ( ( elements.peek( "freezeReason" ) != null ) ){
			delta._freezeReason = (Character)decoder.decode(
					elements.remove( "freezeReason" ),
					Character.TYPE );
			delta._changed |= (1L<<(25));
		}
		// Times are decoded as long. The decoder must return a Long, because a cast from Integer
		// to Long throws ClassCastException rather than widening.
		if ( ( elements.peek( "createdTime" ) != null ) ){
			delta._createdTime = (Long)decoder.decode(
					elements.remove( "createdTime" ),
					Long.TYPE );
			delta._changed |= (1L<<(26));
		}
		if ( ( elements.peek( "expirationTime" ) != null ) ){
			delta._expirationTime = (Long)decoder.decode(
					elements.remove( "expirationTime" ),
					Long.TYPE );
			delta._changed |= (1L<<(27));
		}
		if ( ( elements.peek( "placedTime" ) != null ) ){
			delta._placedTime = (Long)decoder.decode(
					elements.remove( "placedTime" ),
					Long.TYPE );
			delta._changed |= (1L<<(28));
		}
		if ( ( elements.peek( "frozenTime" ) != null ) ){
			delta._frozenTime = (Long)decoder.decode(
					elements.remove( "frozenTime" ),
					Long.TYPE );
			delta._changed |= (1L<<(29));
		}
		if ( ( elements.peek( "filledSize" ) != null ) ){
			delta._filledSize = (DecimalValue)decoder.decode(
					elements.remove( "filledSize" ),
					DecimalValue.class );
			delta._changed |= (1L<<(30));
		}
		if ( ( elements.peek( "filledCashSize" ) != null ) ){
			delta._filledCashSize = (DecimalValue)decoder.decode(
					elements.remove( "filledCashSize" ),
					DecimalValue.class );
			delta._changed |= (1L<<(31));
		}
		if ( ( elements.peek( "averageFillPrice" ) != null ) ){
			delta._averageFillPrice = (DecimalValue)decoder.decode(
					elements.remove( "averageFillPrice" ),
					DecimalValue.class );
			delta._changed |= (1L<<(32));
		}
		if ( ( elements.peek( "deals" ) != null ) ){
			delta._deals = (DealPKSet)decoder.decode(
					elements.remove( "deals" ),
					DealPKSet.class );
			delta._changed |= (1L<<(33));
		}
		if ( ( elements.peek( "handshakeData" ) != null ) ){
			delta._handshakeData = (String)decoder.decode(
					elements.remove( "handshakeData" ),
					String.class );
			delta._changed |= (1L<<(34));
		}
		if ( ( elements.peek( "feed" ) != null ) ){
			delta._feed = (FeedPK)decoder.decode(
					elements.remove( "feed" ),
					FeedPK.class );
			delta._changed |= (1L<<(35));
		}
		if ( ( elements.peek( "clientOrderID" ) != null ) ){
			delta._clientOrderID = (String)decoder.decode(
					elements.remove( "clientOrderID" ),
					String.class );
			delta._changed |= (1L<<(36));
		}
		if ( ( elements.peek( "replacedOrder" ) != null ) ){
			delta._replacedOrder = (OrderPK)decoder.decode(
					elements.remove( "replacedOrder" ),
					OrderPK.class );
			delta._changed |= (1L<<(37));
		}
		if ( ( elements.peek( "replacedByOrder" ) != null ) ){
			delta._replacedByOrder = (OrderPK)decoder.decode(
					elements.remove( "replacedByOrder" ),
					OrderPK.class );
			delta._changed |= (1L<<(38));
		}
		if ( ( elements.peek( "ifDoneParent" ) != null ) ){
			delta._ifDoneParent = (OrderPK)decoder.decode(
					elements.remove( "ifDoneParent" ),
					OrderPK.class );
			delta._changed |= (1L<<(39));
		}
		if ( ( elements.peek( "ifDoneChildren" ) != null ) ){
			delta._ifDoneChildren = (OrderPKSet)decoder.decode(
					elements.remove( "ifDoneChildren" ),
					OrderPKSet.class );
			delta._changed |= (1L<<(40));
		}
		if ( ( elements.peek( "fixData" ) != null ) ){
			delta._fixData = (String)decoder.decode(
					elements.remove( "fixData" ),
					String.class );
			delta._changed |= (1L<<(41));
		}
		if ( ( elements.peek( "customOrderInfo" ) != null ) ){
			delta._customOrderInfo = (String)decoder.decode(
					elements.remove( "customOrderInfo" ),
					String.class );
			delta._changed |= (1L<<(42));
		}
		if ( ( elements.peek( "allocationStrategy" ) != null ) ){
			delta._allocationStrategy = (String)decoder.decode(
					elements.remove( "allocationStrategy" ),
					String.class );
			delta._changed |= (1L<<(43));
		}
		if ( ( elements.peek( "flags" ) != null ) ){
			delta._flags = (Integer)decoder.decode(
					elements.remove( "flags" ),
					Integer.TYPE );
			delta._changed |= (1L<<(44));
		}
		if ( ( elements.peek( "fragmentPriorities" ) != null ) ){
			delta._fragmentPriorities = (String)decoder.decode(
					elements.remove( "fragmentPriorities" ),
					String.class );
			delta._changed |= (1L<<(45));
		}

		// Returned as Object to fit the decode hook's signature. Callers cast back to OrderDelta.
		return delta;

	}

	/**
	 * There is no processing-type property in this delta. The value is converted with
	 * OrderImpl.convertProcessingTypeToTimeInForce and stored through the time-in-force setter, so
	 * it travels as timeInForce.
	 */
	public
	OrderDelta
	withSetProcessingType(
		final char v
		)
	{
		// Returns whatever withSetTimeInForce returns, so calls can be chained as with the other
		// setters.
		return withSetTimeInForce(
				OrderImpl.convertProcessingTypeToTimeInForce( v )
			);
	}

	/**
	 * Alias for customOrderInfo. The value is carried and encoded under that name, and no
	 * clientOrderInfo element is ever written or read.
	 */
	public
	OrderDelta
	withSetClientOrderInfo(
		final String v
		)
	{
		return withSetCustomOrderInfo( v );
	}

}
