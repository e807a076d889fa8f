/*
 * Records which properties of an Order differ between two snapshots, as a 64-bit mask with one bit
 * per property (bits 0 to 45) plus one slot per property that holds its new value. A delta is
 * built in one of four ways: by comparing two orders, by reading one of three encodings (the
 * Externalizable stream, the packed form through the nested packer, or DOM child elements), or by
 * chaining withSet calls, each of which returns a fresh copy. applyTo then writes the flagged
 * values into an Order in ascending bit order. join merges deltas so that for each bit the latest
 * delta wins, and cloneSubset narrows a delta to chosen bits. Every reader, writer, equals and
 * hashCode walks the bits in the same ascending order, so a new property needs a new bit and a
 * matching step in each of them.
 */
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
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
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

import org.w3c.dom.Element;

/**
 * Carries four contracts at once. BusinessObjectDelta covers join, cloneSubset, applyTo and the
 * field-naming helpers. Externalizable covers object streams, and Packable covers the compact form
 * through getPacker. DOMCustomRecreatable sits alongside encodeToElement and decodeFromElement. A
 * getter may read a value slot only while the slot's bit is set in _changed.
 */
public class OrderDelta
implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
	//--------------------------------------------------------------------

    private static final long serialVersionUID = SerialVersionHelper.getUID (OrderDelta.class);
	/**
	 * This int leads every non-null packed delta. _readPackedImpl and _writePackedImpl spell this
	 * value as a literal instead of reading the constant, so a change here has to be made there as
	 * well. Its bitwise complement, -129085514, marks a null delta in the same four-byte slot.
	 */
	static final int PACKED_FORM_VERSION = 129085513;

	/**
	 * Shared empty delta. Its mask is 0, so isEmpty returns true and applyTo returns before
	 * touching the order. join passes over it, because it contributes no bits.
	 */
	public final static OrderDelta NO_CHANGE = new OrderDelta();

	/**
	 * Flag n equals 1L << n, so PK is bit 0 and each later constant doubles the one before, up to
	 * FRAGMENT_PRIORITIES_CHANGED at bit 45. The accessors from tradeDay onward and the DOM
	 * methods write the same bits as 1L << n literals, so both spellings have to stay in step.
	 */
	public static final long PK_CHANGED = 1L;
	public static final long SYMBOL_CHANGED = 2L;
	public static final long SWAP_SPEC_CHANGED = 4L;
	public static final long ROOM_CHANGED = 8L;
	public static final long LOT_CURRENCY_CHANGED = 16L;
	public static final long QUOTED_CURRENCY_CHANGED = 32L;
	/**
	 * Bit 6, value 64. From this property up to customOrderInfo, the accessors test 1L << 6 and
	 * its neighbours directly instead of using the constant names.
	 */
	public static final long TRADE_DAY_CHANGED = 64L;
	public static final long SPOT_DAY_CHANGED = 128L;
	public static final long SIZE_CHANGED = 256L;
	public static final long SIZE_TO_SHOW_CHANGED = 512L;
	public static final long CASH_SIZE_CHANGED = 1024L;
	public static final long PRICE_CHANGED = 2048L;
	public static final long STOP_PRICE_CHANGED = 4096L;
	public static final long MATCH_SIZE_INCREMENT_CHANGED = 8192L;
	public static final long MINIMUM_MATCH_SIZE_CHANGED = 16384L;
	/**
	 * Bit 15, value 32768. routingGroupMask is an int, so the diff constructor and equals compare
	 * it with != rather than through equals().
	 */
	public static final long ROUTING_GROUP_MASK_CHANGED = 32768L;
	public static final long TARGET_NODES_CHANGED = 65536L;
	public static final long SESSION_CHANGED = 131072L;
	public static final long USER_CHANGED = 262144L;
	public static final long NODE_CHANGED = 524288L;
	public static final long TIME_IN_FORCE_CHANGED = 1048576L;
	public static final long SOURCE_TYPE_CHANGED = 2097152L;
	public static final long OCOS_CHANGED = 4194304L;
	public static final long KILLED_ON_DISCONNECT_CHANGED = 8388608L;
	/**
	 * Bit 24, value 16777216. State is a char code, compared by value and written as an unsigned
	 * int in the stream form and as a two-byte char in the packed form.
	 */
	public static final long STATE_CHANGED = 16777216L;
	public static final long FREEZE_REASON_CHANGED = 33554432L;
	public static final long CREATED_TIME_CHANGED = 67108864L;
	public static final long EXPIRATION_TIME_CHANGED = 134217728L;
	public static final long PLACED_TIME_CHANGED = 268435456L;
	public static final long FROZEN_TIME_CHANGED = 536870912L;
	public static final long FILLED_SIZE_CHANGED = 1073741824L;
	/**
	 * Bit 31, value 2147483648, one past Integer.MAX_VALUE. This flag and every higher one only
	 * fit in a long, which is why _changed, the masks and every flag test use long arithmetic and
	 * the 1L << n form.
	 */
	public static final long FILLED_CASH_SIZE_CHANGED = 2147483648L;
	/**
	 * Bit 32, the first flag in the upper half of the mask. hashCode folds this half in through
	 * (int)(_changed >>> 32) * 29, so flags from here up still affect the hash.
	 */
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
	/**
	 * Bit 45, the highest flag. Bits 46 to 63 of a mask name no property, and every per-bit loop
	 * in this class ends at this bit.
	 */
	public static final long FRAGMENT_PRIORITIES_CHANGED = 35184372088832L;

	/**
	 * Bits 0-21, 23, 26, 27, 35-37, 43 and 44: the properties OrderImpl writes through
	 * checkConstPropertyWrite. OCOS_CHANGED (bit 22) and FRAGMENT_PRIORITIES_CHANGED are not included.
	 */
	public static final long CONST_PROPERTIES = 26629011144703L;
	/**
	 * Equals 2^46 - 1, every bit from 0 to 45, so all 46 properties count as persistent.
	 * ALL_PROPERTIES below holds the same number.
	 */
	public static final long PERSISTENT_PROPERTIES = 70368744177663L;
	/**
	 * Also 2^46 - 1. Passed to cloneSubset, it copies every change this delta holds. Passed to
	 * appendFieldNames, it lists all 46 property names in bit order.
	 */
	public static final long ALL_PROPERTIES = 70368744177663L;

	//--------------------------------------------------------------------

	private transient int _hash;

	/**
	 * The change mask. A set bit means the matching slot below holds a new value, while a clear
	 * bit means the slot keeps its Java default and the getter throws. The field is
	 * package-private, so other classes in this package can read or write it directly, as
	 * decodeFromElement and join do here.
	 */
	long _changed;
	/**
	 * Value slots, one per flag and declared in bit order. Each slot is meaningful only while its
	 * bit is set. References are stored as handed in, with no copy made in this class.
	 */
	private OrderPK _pk;
	private String _symbol;
	private String _swapSpec;
	private RoomPK _room;
	private Currency _lotCurrency;
	private Currency _quotedCurrency;
	private Day _tradeDay;
	private Day _spotDay;
	/**
	 * The DecimalValue slots (size, sizeToShow, cashSize, price, stopPrice, the two match sizes
	 * and the three fill values) can each hold null as a real new value once their bit is set.
	 */
	private DecimalValue _size;
	private DecimalValue _sizeToShow;
	private DecimalValue _cashSize;
	private DecimalValue _price;
	private DecimalValue _stopPrice;
	private DecimalValue _matchSizeIncrement;
	private DecimalValue _minimumMatchSize;
	/**
	 * Primitive slots such as this int cannot hold null, so whether they are set can only be told
	 * by the bit. A value of 0 is a real new value once bit 15 is on.
	 */
	private int _routingGroupMask;
	private NodePKSet _targetNodes;
	private SessionRecordPK _session;
	private UserPK _user;
	private NodePK _node;
	/**
	 * Stored as one UTF-16 char. The Externalizable form sends it as an unsigned int from 0 to
	 * 65535, and the packed form as a two-byte char.
	 */
	private char _timeInForce;
	private char _sourceType;
	private OrderPKSet _ocos;
	/**
	 * Only the bit tells false-as-new-value apart from false-as-default, because a boolean slot
	 * has no empty state.
	 */
	private boolean _killedOnDisconnect;
	private char _state;
	private char _freezeReason;
	/**
	 * The four time slots are plain longs. writeExternal sends them as packed longs, while the
	 * packed form writes eight fixed bytes each.
	 */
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
	/**
	 * flags is an int at bit 44. It is written with writePackedInt in the stream form and writeInt
	 * in the packed form.
	 */
	private int _flags;
	private String _fragmentPriorities;

	//--------------------------------------------------------------------
	// Init members

	public OrderDelta()
	{
	}

	/**
	 * Compares every property. -1L has all 64 bits set, so each flag test in the three-argument
	 * constructor passes. With a null oldOrder, the result carries all 46 bits, with every value
	 * read from newOrder.
	 */
	public
	OrderDelta(Order oldOrder, Order newOrder)
	{
		// -1L: mask with all bits set
		this(oldOrder, newOrder, -1L);
	}

	// Records every field selected by mask whose value differs between oldOrder and newOrder
	// (all selected fields when oldOrder is null).
	public OrderDelta( Order oldOrder, Order newOrder, long mask )
	{
		// The same non-null order on both sides cannot differ, so construction stops with _changed
		// at 0 and no getter is called. Both arguments null does not take this exit, and the steps
		// below then read from newOrder.
		if(oldOrder == newOrder && newOrder != null)
		{
			// Leaves every slot at its default and the mask at 0, the same state as NO_CHANGE.
			return;
		}
		

		// Each step runs only if its flag is in mask. For mask = SIZE_CHANGED | PRICE_CHANGED (256
		// + 2048 = 2304), only size and price are compared, and every other bit stays 0 even where
		// those properties differ. A mask of 0 compares nothing and calls no getter.
		if((mask & PK_CHANGED) != 0) {
			OrderPK oldValue;
			OrderPK newValue;
			// Both values are assigned inside the condition. The same reference, including both
			// null, counts as unchanged; exactly one null counts as changed; otherwise equals
			// decides. When oldOrder is null the check short-circuits before either value is assigned.
			if(oldOrder == null || ((oldValue = oldOrder.getPK()) != (newValue = newOrder.getPK())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				// Sets the flag and stores only the new order's value. Nothing in the delta
				// records what the property held before.
				_changed |= PK_CHANGED;
				// newOrder is read again rather than newValue, because newValue is unassigned when
				// oldOrder is null.
				_pk = newOrder.getPK();
			}
		}

		// Uses the same null-aware test as the PK step. Two distinct String objects both holding
		// "ABC" pass the reference check, but equals returns true, so bit 1 stays clear. "ABC"
		// against null sets bit 1, and _symbol is stored as null.
		if((mask & SYMBOL_CHANGED) != 0) {
			String oldValue;
			String newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getSymbol()) != (newValue = newOrder.getSymbol())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= SYMBOL_CHANGED;
				_symbol = newOrder.getSymbol();
			}
		}

		// swapSpec is bit 2, value 4. No length check runs here, so a diff can carry a value that
		// withSetSwapSpec would refuse.
		if((mask & SWAP_SPEC_CHANGED) != 0) {
			String oldValue;
			String newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getSwapSpec()) != (newValue = newOrder.getSwapSpec())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= SWAP_SPEC_CHANGED;
				_swapSpec = newOrder.getSwapSpec();
			}
		}

		// Key types such as RoomPK are compared through their own equals, so two distinct key
		// objects naming the same room count as unchanged if that equals says so.
		if((mask & ROOM_CHANGED) != 0) {
			RoomPK oldValue;
			RoomPK newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getRoom()) != (newValue = newOrder.getRoom())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= ROOM_CHANGED;
				_room = newOrder.getRoom();
			}
		}

		// The lot currency is bit 4, value 16, and the quoted currency bit 5, value 32. Each is
		// diffed on its own, so a change to one never flags the other.
		if((mask & LOT_CURRENCY_CHANGED) != 0) {
			Currency oldValue;
			Currency newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getLotCurrency()) != (newValue = newOrder.getLotCurrency())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= LOT_CURRENCY_CHANGED;
				_lotCurrency = newOrder.getLotCurrency();
			}
		}

		if((mask & QUOTED_CURRENCY_CHANGED) != 0) {
			Currency oldValue;
			Currency newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getQuotedCurrency()) != (newValue = newOrder.getQuotedCurrency())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= QUOTED_CURRENCY_CHANGED;
				_quotedCurrency = newOrder.getQuotedCurrency();
			}
		}

		// The two Day properties, trade day at bit 6 and spot day at bit 7, follow the same test;
		// a null day on one side only counts as a change.
		if((mask & TRADE_DAY_CHANGED) != 0) {
			Day oldValue;
			Day newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getTradeDay()) != (newValue = newOrder.getTradeDay())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= TRADE_DAY_CHANGED;
				_tradeDay = newOrder.getTradeDay();
			}
		}

		if((mask & SPOT_DAY_CHANGED) != 0) {
			Day oldValue;
			Day newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getSpotDay()) != (newValue = newOrder.getSpotDay())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= SPOT_DAY_CHANGED;
				_spotDay = newOrder.getSpotDay();
			}
		}

		// The DecimalValue properties are compared through DecimalValue.equals, so whether two
		// equal amounts written with different scale count as a change depends on that class.
		if((mask & SIZE_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getSize()) != (newValue = newOrder.getSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= SIZE_CHANGED;
				_size = newOrder.getSize();
			}
		}

		if((mask & SIZE_TO_SHOW_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getSizeToShow()) != (newValue = newOrder.getSizeToShow())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= SIZE_TO_SHOW_CHANGED;
				_sizeToShow = newOrder.getSizeToShow();
			}
		}

		if((mask & CASH_SIZE_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getCashSize()) != (newValue = newOrder.getCashSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= CASH_SIZE_CHANGED;
				_cashSize = newOrder.getCashSize();
			}
		}

		// price is bit 11, value 2048. A diff that finds only the price changed yields
		// getChanged() == 2048.
		if((mask & PRICE_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getPrice()) != (newValue = newOrder.getPrice())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= PRICE_CHANGED;
				_price = newOrder.getPrice();
			}
		}

		if((mask & STOP_PRICE_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getStopPrice()) != (newValue = newOrder.getStopPrice())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= STOP_PRICE_CHANGED;
				_stopPrice = newOrder.getStopPrice();
			}
		}

		if((mask & MATCH_SIZE_INCREMENT_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getMatchSizeIncrement()) != (newValue = newOrder.getMatchSizeIncrement())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= MATCH_SIZE_INCREMENT_CHANGED;
				_matchSizeIncrement = newOrder.getMatchSizeIncrement();
			}
		}

		if((mask & MINIMUM_MATCH_SIZE_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getMinimumMatchSize()) != (newValue = newOrder.getMinimumMatchSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= MINIMUM_MATCH_SIZE_CHANGED;
				_minimumMatchSize = newOrder.getMinimumMatchSize();
			}
		}

		// Primitive properties skip the null handling and compare with !=. An old mask of 3
		// against a new mask of 5 sets bit 15 (32768) and stores 5.
		if((mask & ROUTING_GROUP_MASK_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getRoutingGroupMask() != newOrder.getRoutingGroupMask() ) {
				_changed |= ROUTING_GROUP_MASK_CHANGED;
				_routingGroupMask = newOrder.getRoutingGroupMask();
			}
		}

		// Target nodes are compared through NodePKSet.equals, and the set newOrder returns is the
		// one stored.
		if((mask & TARGET_NODES_CHANGED) != 0) {
			NodePKSet oldValue;
			NodePKSet newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getTargetNodes()) != (newValue = newOrder.getTargetNodes())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= TARGET_NODES_CHANGED;
				_targetNodes = newOrder.getTargetNodes();
			}
		}

		// The session, user and node keys (bits 17 to 19) follow the reference test, each on its
		// own.
		if((mask & SESSION_CHANGED) != 0) {
			SessionRecordPK oldValue;
			SessionRecordPK newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getSession()) != (newValue = newOrder.getSession())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= SESSION_CHANGED;
				_session = newOrder.getSession();
			}
		}

		if((mask & USER_CHANGED) != 0) {
			UserPK oldValue;
			UserPK newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getUser()) != (newValue = newOrder.getUser())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= USER_CHANGED;
				_user = newOrder.getUser();
			}
		}

		if((mask & NODE_CHANGED) != 0) {
			NodePK oldValue;
			NodePK newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getNode()) != (newValue = newOrder.getNode())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= NODE_CHANGED;
				_node = newOrder.getNode();
			}
		}

		// char values compare as UTF-16 code units, so any differing code sets bit 20 (1048576).
		if((mask & TIME_IN_FORCE_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getTimeInForce() != newOrder.getTimeInForce() ) {
				_changed |= TIME_IN_FORCE_CHANGED;
				_timeInForce = newOrder.getTimeInForce();
			}
		}

		// sourceType is bit 21, value 2097152. It is compared by code unit like timeInForce.
		if((mask & SOURCE_TYPE_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getSourceType() != newOrder.getSourceType() ) {
				_changed |= SOURCE_TYPE_CHANGED;
				_sourceType = newOrder.getSourceType();
			}
		}

		// ocos is bit 22, value 4194304. It is compared through OrderPKSet.equals, and the set
		// newOrder returns is stored as returned.
		if((mask & OCOS_CHANGED) != 0) {
			OrderPKSet oldValue;
			OrderPKSet newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getOcos()) != (newValue = newOrder.getOcos())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= OCOS_CHANGED;
				_ocos = newOrder.getOcos();
			}
		}

		// A plain boolean compare: true against false sets bit 23 (8388608) and stores the new
		// value.
		if((mask & KILLED_ON_DISCONNECT_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.isKilledOnDisconnect() != newOrder.isKilledOnDisconnect() ) {
				_changed |= KILLED_ON_DISCONNECT_CHANGED;
				_killedOnDisconnect = newOrder.isKilledOnDisconnect();
			}
		}

		// State at bit 24 and freeze reason at bit 25 are char codes compared directly. With
		// oldOrder null, both are recorded even when they hold the zero char.
		if((mask & STATE_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getState() != newOrder.getState() ) {
				_changed |= STATE_CHANGED;
				_state = newOrder.getState();
			}
		}

		if((mask & FREEZE_REASON_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getFreezeReason() != newOrder.getFreezeReason() ) {
				_changed |= FREEZE_REASON_CHANGED;
				_freezeReason = newOrder.getFreezeReason();
			}
		}

		// Times are compared as longs. Equal timestamps leave bit 26 clear whatever else about the
		// order changed.
		if((mask & CREATED_TIME_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getCreatedTime() != newOrder.getCreatedTime() ) {
				_changed |= CREATED_TIME_CHANGED;
				_createdTime = newOrder.getCreatedTime();
			}
		}

		// The expiration, placed and frozen times (bits 27 to 29) follow the same long compare.
		if((mask & EXPIRATION_TIME_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getExpirationTime() != newOrder.getExpirationTime() ) {
				_changed |= EXPIRATION_TIME_CHANGED;
				_expirationTime = newOrder.getExpirationTime();
			}
		}

		if((mask & PLACED_TIME_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getPlacedTime() != newOrder.getPlacedTime() ) {
				_changed |= PLACED_TIME_CHANGED;
				_placedTime = newOrder.getPlacedTime();
			}
		}

		if((mask & FROZEN_TIME_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getFrozenTime() != newOrder.getFrozenTime() ) {
				_changed |= FROZEN_TIME_CHANGED;
				_frozenTime = newOrder.getFrozenTime();
			}
		}

		// filledSize is bit 30, value 1073741824, the last flag below the int sign bit.
		if((mask & FILLED_SIZE_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getFilledSize()) != (newValue = newOrder.getFilledSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= FILLED_SIZE_CHANGED;
				_filledSize = newOrder.getFilledSize();
			}
		}

		// filledCashSize is bit 31. From here on the flags need the upper bits of the long mask.
		if((mask & FILLED_CASH_SIZE_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getFilledCashSize()) != (newValue = newOrder.getFilledCashSize())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= FILLED_CASH_SIZE_CHANGED;
				_filledCashSize = newOrder.getFilledCashSize();
			}
		}

		if((mask & AVERAGE_FILL_PRICE_CHANGED) != 0) {
			DecimalValue oldValue;
			DecimalValue newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getAverageFillPrice()) != (newValue = newOrder.getAverageFillPrice())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= AVERAGE_FILL_PRICE_CHANGED;
				_averageFillPrice = newOrder.getAverageFillPrice();
			}
		}

		// deals is bit 33. Only DealPKSet.equals decides, so a rebuilt set with the same members
		// counts as unchanged if that equals says so.
		if((mask & DEALS_CHANGED) != 0) {
			DealPKSet oldValue;
			DealPKSet newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getDeals()) != (newValue = newOrder.getDeals())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= DEALS_CHANGED;
				_deals = newOrder.getDeals();
			}
		}

		// The 4000-char bound on handshakeData is checked only in withSetHandshakeData, not in
		// this comparison.
		if((mask & HANDSHAKE_DATA_CHANGED) != 0) {
			String oldValue;
			String newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getHandshakeData()) != (newValue = newOrder.getHandshakeData())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= HANDSHAKE_DATA_CHANGED;
				_handshakeData = newOrder.getHandshakeData();
			}
		}

		if((mask & FEED_CHANGED) != 0) {
			FeedPK oldValue;
			FeedPK newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getFeed()) != (newValue = newOrder.getFeed())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= FEED_CHANGED;
				_feed = newOrder.getFeed();
			}
		}

		// clientOrderID is bit 36. The 100-char limit of withSetClientOrderInfo is not applied
		// here.
		if((mask & CLIENT_ORDER_ID_CHANGED) != 0) {
			String oldValue;
			String newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getClientOrderID()) != (newValue = newOrder.getClientOrderID())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= CLIENT_ORDER_ID_CHANGED;
				_clientOrderID = newOrder.getClientOrderID();
			}
		}

		// The replaced, replaced-by and if-done-parent links (bits 37 to 39) are single OrderPKs,
		// while the if-done children at bit 40 form an OrderPKSet.
		if((mask & REPLACED_ORDER_CHANGED) != 0) {
			OrderPK oldValue;
			OrderPK newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getReplacedOrder()) != (newValue = newOrder.getReplacedOrder())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= REPLACED_ORDER_CHANGED;
				_replacedOrder = newOrder.getReplacedOrder();
			}
		}

		if((mask & REPLACED_BY_ORDER_CHANGED) != 0) {
			OrderPK oldValue;
			OrderPK newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getReplacedByOrder()) != (newValue = newOrder.getReplacedByOrder())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= REPLACED_BY_ORDER_CHANGED;
				_replacedByOrder = newOrder.getReplacedByOrder();
			}
		}

		if((mask & IF_DONE_PARENT_CHANGED) != 0) {
			OrderPK oldValue;
			OrderPK newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getIfDoneParent()) != (newValue = newOrder.getIfDoneParent())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= IF_DONE_PARENT_CHANGED;
				_ifDoneParent = newOrder.getIfDoneParent();
			}
		}

		if((mask & IF_DONE_CHILDREN_CHANGED) != 0) {
			OrderPKSet oldValue;
			OrderPKSet newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getIfDoneChildren()) != (newValue = newOrder.getIfDoneChildren())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= IF_DONE_CHILDREN_CHANGED;
				_ifDoneChildren = newOrder.getIfDoneChildren();
			}
		}

		// fixData is bit 41. Like the other strings it is compared with String.equals, so the
		// content decides, not the identity.
		if((mask & FIX_DATA_CHANGED) != 0) {
			String oldValue;
			String newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getFixData()) != (newValue = newOrder.getFixData())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= FIX_DATA_CHANGED;
				_fixData = newOrder.getFixData();
			}
		}

		if((mask & CUSTOM_ORDER_INFO_CHANGED) != 0) {
			String oldValue;
			String newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getCustomOrderInfo()) != (newValue = newOrder.getCustomOrderInfo())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= CUSTOM_ORDER_INFO_CHANGED;
				_customOrderInfo = newOrder.getCustomOrderInfo();
			}
		}

		if((mask & ALLOCATION_STRATEGY_CHANGED) != 0) {
			String oldValue;
			String newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getAllocationStrategy()) != (newValue = newOrder.getAllocationStrategy())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= ALLOCATION_STRATEGY_CHANGED;
				_allocationStrategy = newOrder.getAllocationStrategy();
			}
		}

		// flags is an int compared with !=. Going from 0 to 4 sets bit 44 (17592186044416).
		if((mask & FLAGS_CHANGED) != 0) {
			if(oldOrder == null || oldOrder.getFlags() != newOrder.getFlags() ) {
				_changed |= FLAGS_CHANGED;
				_flags = newOrder.getFlags();
			}
		}

		// The last step, bit 45. After it, _changed holds exactly those selected bits whose values
		// differed.
		if((mask & FRAGMENT_PRIORITIES_CHANGED) != 0) {
			String oldValue;
			String newValue;
			if(oldOrder == null || ((oldValue = oldOrder.getFragmentPriorities()) != (newValue = newOrder.getFragmentPriorities())
					&& (oldValue == null || newValue == null || !oldValue.equals(newValue)))) {
				_changed |= FRAGMENT_PRIORITIES_CHANGED;
				_fragmentPriorities = newOrder.getFragmentPriorities();
			}
		}
	}

	/**
	 * Returns true only when no bit is set. That is the case for NO_CHANGE, for a same-order diff,
	 * for a diff whose mask selected nothing that differed, and for a join of empty deltas.
	 */
	public boolean isEmpty()
	{
		return( _changed == 0 );
	}

	/**
	 * Returns the raw mask. Callers test it against the constants: getChanged() & PRICE_CHANGED is
	 * 2048 when a new price is present and 0 otherwise.
	 */
	public long getChanged()
	{
		return( _changed );
	}

	/**
	 * A set bit means the delta carries a PK, which may itself be null.
	 */
	public boolean isPKChanged( )
	{
		return( ( _changed & PK_CHANGED ) != 0 );
	}

	public OrderPK getNewPK( )
	{
		// Throws when bit 0 is clear, so a null return always means the new PK is null, never that
		// it is missing.
		if( ( _changed & PK_CHANGED ) == 0 ) throw new IllegalStateException( "no new PK value available" );
		return( _pk );
	}

	/**
	 * Returns a new delta and leaves this one unchanged. On a delta with mask SYMBOL | PK (3),
	 * cloneSubset(~1) copies only the symbol (mask 2). The next lines add bit 0 back with the
	 * given value, so the mask is 3 again.
	 */
	public OrderDelta withSetPK( OrderPK value )
	{
		// keep every change except the PK one
		final OrderDelta clone = (OrderDelta)cloneSubset( ~PK_CHANGED );
		// OR rather than plain assignment keeps every bit that cloneSubset copied.
		clone._changed |= PK_CHANGED;
		// Stored as given. A null PK is allowed and still counts as a change.
		clone._pk = value;
		return( clone );
	}

	public boolean isSymbolChanged( )
	{
		return( ( _changed & SYMBOL_CHANGED ) != 0 );
	}

	public String getNewSymbol( )
	{
		// Checked against the same bit as isSymbolChanged, so a caller that checks first never
		// reaches the throw.
		if( ( _changed & SYMBOL_CHANGED ) == 0 ) throw new IllegalStateException( "no new symbol value available" );
		return( _symbol );
	}

	public OrderDelta withSetSymbol( String value )
	{
		// Rejects strings longer than 20 chars before anything is copied, so a failed call creates
		// no delta. A 21-char symbol throws IllegalArgumentException with the value in the
		// message. null passes and is stored as a change to null.
		if( value != null && value.length() > 20 ) {
			throw new IllegalArgumentException( "string '" + value + "' is too long, max allowed length is " + 20 );
		}
		// Copying every other bit first lets withSet calls chain.
		// d.withSetSymbol("A").withSetSymbol("B") yields one symbol bit holding "B", plus whatever
		// else d carried.
		final OrderDelta clone = (OrderDelta)cloneSubset( ~SYMBOL_CHANGED );
		clone._changed |= SYMBOL_CHANGED;
		clone._symbol = value;
		return( clone );
	}

	public boolean isSwapSpecChanged( )
	{
		return( ( _changed & SWAP_SPEC_CHANGED ) != 0 );
	}

	public String getNewSwapSpec( )
	{
		// Throws when bit 2 is clear. The slot holds null both when unset and when set to null, so
		// only the bit tells the two apart.
		if( ( _changed & SWAP_SPEC_CHANGED ) == 0 ) throw new IllegalStateException( "no new swapSpec value available" );
		return( _swapSpec );
	}

	public OrderDelta withSetSwapSpec( String value )
	{
		// The same 20-char bound as symbol. A value of exactly 20 chars passes because the test is
		// > 20.
		if( value != null && value.length() > 20 ) {
			throw new IllegalArgumentException( "string '" + value + "' is too long, max allowed length is " + 20 );
		}
		final OrderDelta clone = (OrderDelta)cloneSubset( ~SWAP_SPEC_CHANGED );
		clone._changed |= SWAP_SPEC_CHANGED;
		clone._swapSpec = value;
		return( clone );
	}

	public boolean isRoomChanged( )
	{
		return( ( _changed & ROOM_CHANGED ) != 0 );
	}

	public RoomPK getNewRoom( )
	{
		if( ( _changed & ROOM_CHANGED ) == 0 ) throw new IllegalStateException( "no new room value available" );
		return( _room );
	}

	public OrderDelta withSetRoom( RoomPK value )
	{
		// Key-typed values get no length or null check, so any RoomPK, null included, is stored.
		final OrderDelta clone = (OrderDelta)cloneSubset( ~ROOM_CHANGED );
		clone._changed |= ROOM_CHANGED;
		clone._room = value;
		return( clone );
	}

	public boolean isLotCurrencyChanged( )
	{
		return( ( _changed & LOT_CURRENCY_CHANGED ) != 0 );
	}

	public Currency getNewLotCurrency( )
	{
		// Throws for a clear bit 4. The lot and quoted currencies have separate bits, so one can
		// be present without the other.
		if( ( _changed & LOT_CURRENCY_CHANGED ) == 0 ) throw new IllegalStateException( "no new lotCurrency value available" );
		return( _lotCurrency );
	}

	public OrderDelta withSetLotCurrency( Currency value )
	{
		// Only bit 4 is replaced. A quoted currency already in this delta carries over unchanged.
		final OrderDelta clone = (OrderDelta)cloneSubset( ~LOT_CURRENCY_CHANGED );
		clone._changed |= LOT_CURRENCY_CHANGED;
		clone._lotCurrency = value;
		return( clone );
	}

	public boolean isQuotedCurrencyChanged( )
	{
		return( ( _changed & QUOTED_CURRENCY_CHANGED ) != 0 );
	}

	public Currency getNewQuotedCurrency( )
	{
		if( ( _changed & QUOTED_CURRENCY_CHANGED ) == 0 ) throw new IllegalStateException( "no new quotedCurrency value available" );
		return( _quotedCurrency );
	}

	public OrderDelta withSetQuotedCurrency( Currency value )
	{
		// Clears only bit 5, value 32. A lot currency set earlier stays in the copy.
		final OrderDelta clone = (OrderDelta)cloneSubset( ~QUOTED_CURRENCY_CHANGED );
		clone._changed |= QUOTED_CURRENCY_CHANGED;
		clone._quotedCurrency = value;
		return( clone );
	}

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isTradeDayChanged() {
    // 1L << 6 is TRADE_DAY_CHANGED, 64. The long literal keeps the shift 64-bit, which starts to
    // matter at bit 31.
    return (_changed & (1L << 6)) != 0;
  }

  /**
   * Returns an updated property value. If there is no updated value for the property
   * available, an <code>IllegalStateException</code> will be thrown.
   */
  public Day getNewTradeDay() {
    // Tests the same bit 6 as isTradeDayChanged, so checking first avoids the
    // IllegalStateException.
    if ((_changed & (1L << 6)) == 0) {
      throw new IllegalStateException("no new tradeDay value available");
    }
    return _tradeDay;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetTradeDay(Day value) {
    // ~(1L << 6) clears only bit 6, so every other change carries over into the copy.
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 6));
    // Adds bit 6 back after the copy. The copy is a fresh instance with _hash at 0, so its hash is
    // computed anew.
    result._changed |= 1L << 6;
    result._tradeDay = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isSpotDayChanged() {
    // 1L << 7 is SPOT_DAY_CHANGED, 128.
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
    // Clears only bit 7. A trade day already in this delta carries over, so trade and spot days
    // can be set one after the other.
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
    // 1L << 8 is SIZE_CHANGED, 256.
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
    // Keeps any price set earlier. Starting from mask 2048, the result mask is 2048 | 256 = 2304.
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 8));
    result._changed |= 1L << 8;
    // No range or sign check is made on the size. Any DecimalValue, null included, is stored.
    result._size = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isSizeToShowChanged() {
    // 1L << 9 is SIZE_TO_SHOW_CHANGED, 512.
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
    // Setting sizeToShow leaves the size bit, bit 8, as it was. The two are independent slots
    // here.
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
    // 1L << 10 is CASH_SIZE_CHANGED, 1024.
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
    // Clears only bit 10. A size in bit 8 is not cleared when a cash size is set.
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
    // 1L << 11 is PRICE_CHANGED, 2048.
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
    // On a delta with mask 2304 (size and price), cloneSubset(~2048) keeps size only (256). The
    // next line restores 2304, with the price replaced.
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
    // 1L << 12 is STOP_PRICE_CHANGED, 4096.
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
    // The stop price has its own bit, so setting it leaves a price in bit 11 as it was.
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
    // 1L << 13 is MATCH_SIZE_INCREMENT_CHANGED, 8192.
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
    // 1L << 14 is MINIMUM_MATCH_SIZE_CHANGED, 16384.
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
    // 1L << 15 is ROUTING_GROUP_MASK_CHANGED, 32768.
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
    // Returns the int as stored. 0 is a valid new mask once bit 15 is set.
    return _routingGroupMask;
  }

  /**
   * Returns a new delta based on this one with the property set to the given value.
   */
  public OrderDelta withSetRoutingGroupMask(int value) {
    // The int is stored without validation. A negative value is kept as is and written raw by both
    // encoders.
    OrderDelta result = (OrderDelta) cloneSubset(~(1L << 15));
    result._changed |= 1L << 15;
    result._routingGroupMask = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isTargetNodesChanged() {
    // 1L << 16 is TARGET_NODES_CHANGED, 65536.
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
    // 1L << 17 is SESSION_CHANGED, 131072.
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
    // 1L << 18 is USER_CHANGED, 262144.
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
    // 1L << 19 is NODE_CHANGED, 524288.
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
    // 1L << 20 is TIME_IN_FORCE_CHANGED, 1048576.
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
    // withSetProcessingType lands here too, so a processing type also ends up in bit 20.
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
    // 1L << 21 is SOURCE_TYPE_CHANGED, 2097152.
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
    // 1L << 22 is OCOS_CHANGED, 4194304.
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
    // 1L << 23 is KILLED_ON_DISCONNECT_CHANGED, 8388608.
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
    // With bit 23 set, false is a real new value, not an absent one.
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
    // 1L << 24 is STATE_CHANGED, 16777216.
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
    // Any char is accepted. No check limits the state to known codes.
    result._state = value;
    return result;
  }

  /**
   * Returns false if the corresponding property was not changed in the source object and
   * the update does not have to be communicated for this property.
   */
  public boolean isFreezeReasonChanged() {
    // 1L << 25 is FREEZE_REASON_CHANGED, 33554432.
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
    // 1L << 26 is CREATED_TIME_CHANGED, 67108864.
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
    // 1L << 27 is EXPIRATION_TIME_CHANGED, 134217728.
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
    // 1L << 28 is PLACED_TIME_CHANGED, 268435456.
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
    // 1L << 29 is FROZEN_TIME_CHANGED, 536870912.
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
    // 1L << 30 is FILLED_SIZE_CHANGED, 1073741824, the highest flag an int could hold.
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
    // 1L << 31 is 2147483648. Written as the int 1 << 31, it would be -2147483648, and widening it
    // to long would set bits 31 to 63.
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
    // 1L << 32 is 4294967296. With an int, Java masks a shift distance of 32 to 0, so 1 << 32
    // would be 1, which is bit 0.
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
    // ~(1L << 32) clears only bit 32. The lower 32 bits of the mask pass into the copy unchanged.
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
    // 1L << 33 is DEALS_CHANGED, 8589934592.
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
    // 1L << 34 is HANDSHAKE_DATA_CHANGED, 17179869184.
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
    // Rejects strings over 4000 chars before copying. null skips the check and is stored as a
    // change to null.
    if (value != null) {
      if (value.length() > 4000) {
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
    // 1L << 35 is FEED_CHANGED, 34359738368.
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
    // 1L << 36 is CLIENT_ORDER_ID_CHANGED, 68719476736.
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
    // The bound is 100 chars. A 100-char id passes and a 101-char id throws
    // IllegalArgumentException.
    if (value != null) {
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
    // 1L << 37 is REPLACED_ORDER_CHANGED, 137438953472.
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
    // 1L << 38 is REPLACED_BY_ORDER_CHANGED, 274877906944.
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
    // 1L << 39 is IF_DONE_PARENT_CHANGED, 549755813888.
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
    // 1L << 40 is IF_DONE_CHILDREN_CHANGED, 1099511627776.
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
    // 1L << 41 is FIX_DATA_CHANGED, 2199023255552.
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
    // The bound here is 400 chars, between the 100-char ids and the 4000-char handshake and
    // priority strings.
    if (value != null) {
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
    // 1L << 42 is CUSTOM_ORDER_INFO_CHANGED, 4398046511104.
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
    // The same 100-char limit guards withSetClientOrderInfo, which calls this method.
    if (value != null) {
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
    // Bit 43, the next after customOrderInfo's bit 42. The answer comes only from _changed as it
    // was built or copied.
    return (_changed & (1L << 43)) != 0;
  }

	/**
	 * From here the methods use the constant names again. ALLOCATION_STRATEGY_CHANGED is 1L << 43.
	 */
	public String getNewAllocationStrategy() {
		if ((_changed & ALLOCATION_STRATEGY_CHANGED) == 0)
			throw new IllegalStateException("no new allocationStrategy value available");
		return _allocationStrategy;
	}

	public OrderDelta withSetAllocationStrategy(String allocationStrategy) {
		// Rejects strings over 100 chars, using a single combined condition. null passes.
		if (allocationStrategy != null && allocationStrategy.length() > 100)
			throw new IllegalArgumentException("string '" + allocationStrategy + "' is too long, max allowed length is " + 100);
		
		// 0xfffff7ffffffffffL is ~(1L << 43). The hex digit 7 (0111) covers bits 40 to 43 and
		// clears only bit 43.
		OrderDelta ret = (OrderDelta)cloneSubset(0xfffff7ffffffffffL);
		ret._changed |= ALLOCATION_STRATEGY_CHANGED;
		ret._allocationStrategy = allocationStrategy;
		return ret;
	}

	public boolean isFlagsChanged() {
		// Bit 44, value 17592186044416.
		return (_changed & FLAGS_CHANGED) != 0;
	}

	public int getNewFlags() {
		if ((_changed & FLAGS_CHANGED) == 0)
			throw new IllegalStateException("no new flags value available");
		return _flags;
	}

	public OrderDelta withSetFlags(int flags) {
		// 0xffffefffffffffffL is ~(1L << 44). The hex digit e (1110) covers bits 44 to 47 and
		// clears only bit 44.
		OrderDelta ret = (OrderDelta)cloneSubset(0xffffefffffffffffL);
		ret._changed |= FLAGS_CHANGED;
		ret._flags = flags;
		return ret;
	}

	public boolean isFragmentPrioritiesChanged() {
		// Bit 45, the highest flag in use.
		return (_changed & FRAGMENT_PRIORITIES_CHANGED) != 0;
	}

	public String getNewFragmentPriorities() {
		if ((_changed & FRAGMENT_PRIORITIES_CHANGED) == 0)
			throw new IllegalStateException("no new fragmentPriorities value available");
		return _fragmentPriorities;
	}

	public OrderDelta withSetFragmentPriorities(String fragmentPriorities) {
		// The same 4000-char ceiling as handshakeData.
		if (fragmentPriorities != null && fragmentPriorities.length() > 4000)
			throw new IllegalArgumentException("string '" + fragmentPriorities + "' is too long, max allowed length is " + 4000);
		
		// 0xffffdfffffffffffL is ~(1L << 45). The hex digit d (1101) clears bit 45 and keeps bits
		// 44, 46 and 47.
		OrderDelta ret = (OrderDelta)cloneSubset(0xffffdfffffffffffL);
		ret._changed |= FRAGMENT_PRIORITIES_CHANGED;
		ret._fragmentPriorities = fragmentPriorities;
		return ret;
	}

	/**
	 * The argument is cast to OrderDelta, so another delta type raises ClassCastException. Because
	 * this delta goes first and the argument second, the argument wins on any bit both set: this
	 * with price 10 joined with a delta holding price 11 gives price 11.
	 */
	@Override
	public BusinessObjectDelta join(BusinessObjectDelta delta) {
		return join(new OrderDelta[]{this, (OrderDelta)delta});
	}

	/**
	 * Writes each flagged value into the order through its setter, in ascending bit order, so PK
	 * is set first and fragmentPriorities last.
	 */
	public void applyTo(BusinessObject obj) {
		// An empty delta returns before the cast, so obj is not checked to be an Order in that
		// case.
		if (_changed == 0)
			return;
		
		// A non-Order argument fails here with ClassCastException.
		Order ret = (Order)obj;
		// The order's interceptor is taken off for the whole run of setters and put back in the
		// finally block.
		BusinessObject.Interceptor interceptor = ret._getInterceptor();
		ret._setInterceptor(null);
		// The before hook runs once for the whole batch, not per setter. Whatever it returns is
		// handed to the after hook. With no interceptor, neither hook runs and the state stays
		// null.
		Object transientChangeState = interceptor == null ? null : interceptor.businessObjectBeforeTransientChange(ret);
		try {
			// Unflagged properties are skipped, so the order keeps its current values for them.
			if ((_changed & PK_CHANGED) != 0)
				ret.setPK(_pk);
			if ((_changed & SYMBOL_CHANGED) != 0)
				ret.setSymbol(_symbol);
			if ((_changed & SWAP_SPEC_CHANGED) != 0)
				ret.setSwapSpec(_swapSpec);
			if ((_changed & ROOM_CHANGED) != 0)
				ret.setRoom(_room);
			if ((_changed & LOT_CURRENCY_CHANGED) != 0)
				ret.setLotCurrency(_lotCurrency);
			if ((_changed & QUOTED_CURRENCY_CHANGED) != 0)
				ret.setQuotedCurrency(_quotedCurrency);
			if ((_changed & TRADE_DAY_CHANGED) != 0)
				ret.setTradeDay(_tradeDay);
			if ((_changed & SPOT_DAY_CHANGED) != 0)
				ret.setSpotDay(_spotDay);
			if ((_changed & SIZE_CHANGED) != 0)
				ret.setSize(_size);
			if ((_changed & SIZE_TO_SHOW_CHANGED) != 0)
				ret.setSizeToShow(_sizeToShow);
			if ((_changed & CASH_SIZE_CHANGED) != 0)
				ret.setCashSize(_cashSize);
			if ((_changed & PRICE_CHANGED) != 0)
				ret.setPrice(_price);
			if ((_changed & STOP_PRICE_CHANGED) != 0)
				ret.setStopPrice(_stopPrice);
			if ((_changed & MATCH_SIZE_INCREMENT_CHANGED) != 0)
				ret.setMatchSizeIncrement(_matchSizeIncrement);
			if ((_changed & MINIMUM_MATCH_SIZE_CHANGED) != 0)
				ret.setMinimumMatchSize(_minimumMatchSize);
			if ((_changed & ROUTING_GROUP_MASK_CHANGED) != 0)
				ret.setRoutingGroupMask(_routingGroupMask);
			if ((_changed & TARGET_NODES_CHANGED) != 0)
				ret.setTargetNodes(_targetNodes);
			if ((_changed & SESSION_CHANGED) != 0)
				ret.setSession(_session);
			if ((_changed & USER_CHANGED) != 0)
				ret.setUser(_user);
			if ((_changed & NODE_CHANGED) != 0)
				ret.setNode(_node);
			if ((_changed & TIME_IN_FORCE_CHANGED) != 0)
				ret.setTimeInForce(_timeInForce);
			if ((_changed & SOURCE_TYPE_CHANGED) != 0)
				ret.setSourceType(_sourceType);
			// Applied between sourceType and killedOnDisconnect, as its bit 22 places it. A setter
			// that depends on another property sees only the values set before it in this order.
			if ((_changed & OCOS_CHANGED) != 0)
				ret.setOcos(_ocos);
			if ((_changed & KILLED_ON_DISCONNECT_CHANGED) != 0)
				ret.setKilledOnDisconnect(_killedOnDisconnect);
			if ((_changed & STATE_CHANGED) != 0)
				ret.setState(_state);
			if ((_changed & FREEZE_REASON_CHANGED) != 0)
				ret.setFreezeReason(_freezeReason);
			if ((_changed & CREATED_TIME_CHANGED) != 0)
				ret.setCreatedTime(_createdTime);
			if ((_changed & EXPIRATION_TIME_CHANGED) != 0)
				ret.setExpirationTime(_expirationTime);
			if ((_changed & PLACED_TIME_CHANGED) != 0)
				ret.setPlacedTime(_placedTime);
			if ((_changed & FROZEN_TIME_CHANGED) != 0)
				ret.setFrozenTime(_frozenTime);
			if ((_changed & FILLED_SIZE_CHANGED) != 0)
				ret.setFilledSize(_filledSize);
			if ((_changed & FILLED_CASH_SIZE_CHANGED) != 0)
				ret.setFilledCashSize(_filledCashSize);
			if ((_changed & AVERAGE_FILL_PRICE_CHANGED) != 0)
				ret.setAverageFillPrice(_averageFillPrice);
			if ((_changed & DEALS_CHANGED) != 0)
				ret.setDeals(_deals);
			if ((_changed & HANDSHAKE_DATA_CHANGED) != 0)
				ret.setHandshakeData(_handshakeData);
			if ((_changed & FEED_CHANGED) != 0)
				ret.setFeed(_feed);
			if ((_changed & CLIENT_ORDER_ID_CHANGED) != 0)
				ret.setClientOrderID(_clientOrderID);
			if ((_changed & REPLACED_ORDER_CHANGED) != 0)
				ret.setReplacedOrder(_replacedOrder);
			if ((_changed & REPLACED_BY_ORDER_CHANGED) != 0)
				ret.setReplacedByOrder(_replacedByOrder);
			if ((_changed & IF_DONE_PARENT_CHANGED) != 0)
				ret.setIfDoneParent(_ifDoneParent);
			if ((_changed & IF_DONE_CHILDREN_CHANGED) != 0)
				ret.setIfDoneChildren(_ifDoneChildren);
			if ((_changed & FIX_DATA_CHANGED) != 0)
				ret.setFixData(_fixData);
			if ((_changed & CUSTOM_ORDER_INFO_CHANGED) != 0)
				ret.setCustomOrderInfo(_customOrderInfo);
			if ((_changed & ALLOCATION_STRATEGY_CHANGED) != 0)
				ret.setAllocationStrategy(_allocationStrategy);
			if ((_changed & FLAGS_CHANGED) != 0)
				ret.setFlags(_flags);
			if ((_changed & FRAGMENT_PRIORITIES_CHANGED) != 0)
				ret.setFragmentPriorities(_fragmentPriorities);
		} finally {
			// Runs whether or not a setter threw. The interceptor is reattached and the after hook
			// called even when only the setters before the failing one took effect.
			if (interceptor != null) {
				ret._setInterceptor(interceptor);
				interceptor.businessObjectAfterTransientChange(ret, transientChangeState);
			}
		}
	}

	/**
	 * Builds a fresh delta holding the changes present both in this delta and in the given mask.
	 * The copying goes through the getters, which cannot throw here because each tested bit is
	 * also in _changed.
	 */
	@Override
	public BusinessObjectDelta cloneSubset(long changed) {
		OrderDelta ret = new OrderDelta();
		// The intersection. This mask 2304 (size and price) with argument ~2048 gives 256, size
		// only. Bits in the argument that this delta lacks are dropped.
		long flags = getChanged() & changed;
		ret._changed = flags;
		if ((flags & PK_CHANGED) != 0)
			ret._pk = getNewPK();
		if ((flags & SYMBOL_CHANGED) != 0)
			ret._symbol = getNewSymbol();
		if ((flags & SWAP_SPEC_CHANGED) != 0)
			ret._swapSpec = getNewSwapSpec();
		if ((flags & ROOM_CHANGED) != 0)
			ret._room = getNewRoom();
		if ((flags & LOT_CURRENCY_CHANGED) != 0)
			ret._lotCurrency = getNewLotCurrency();
		if ((flags & QUOTED_CURRENCY_CHANGED) != 0)
			ret._quotedCurrency = getNewQuotedCurrency();
		if ((flags & TRADE_DAY_CHANGED) != 0)
			ret._tradeDay = getNewTradeDay();
		if ((flags & SPOT_DAY_CHANGED) != 0)
			ret._spotDay = getNewSpotDay();
		if ((flags & SIZE_CHANGED) != 0)
			ret._size = getNewSize();
		if ((flags & SIZE_TO_SHOW_CHANGED) != 0)
			ret._sizeToShow = getNewSizeToShow();
		if ((flags & CASH_SIZE_CHANGED) != 0)
			ret._cashSize = getNewCashSize();
		if ((flags & PRICE_CHANGED) != 0)
			ret._price = getNewPrice();
		if ((flags & STOP_PRICE_CHANGED) != 0)
			ret._stopPrice = getNewStopPrice();
		if ((flags & MATCH_SIZE_INCREMENT_CHANGED) != 0)
			ret._matchSizeIncrement = getNewMatchSizeIncrement();
		if ((flags & MINIMUM_MATCH_SIZE_CHANGED) != 0)
			ret._minimumMatchSize = getNewMinimumMatchSize();
		if ((flags & ROUTING_GROUP_MASK_CHANGED) != 0)
			ret._routingGroupMask = getNewRoutingGroupMask();
		if ((flags & TARGET_NODES_CHANGED) != 0)
			ret._targetNodes = getNewTargetNodes();
		if ((flags & SESSION_CHANGED) != 0)
			ret._session = getNewSession();
		if ((flags & USER_CHANGED) != 0)
			ret._user = getNewUser();
		if ((flags & NODE_CHANGED) != 0)
			ret._node = getNewNode();
		if ((flags & TIME_IN_FORCE_CHANGED) != 0)
			ret._timeInForce = getNewTimeInForce();
		if ((flags & SOURCE_TYPE_CHANGED) != 0)
			ret._sourceType = getNewSourceType();
		if ((flags & OCOS_CHANGED) != 0)
			ret._ocos = getNewOcos();
		if ((flags & KILLED_ON_DISCONNECT_CHANGED) != 0)
			ret._killedOnDisconnect = getNewKilledOnDisconnect();
		if ((flags & STATE_CHANGED) != 0)
			ret._state = getNewState();
		if ((flags & FREEZE_REASON_CHANGED) != 0)
			ret._freezeReason = getNewFreezeReason();
		if ((flags & CREATED_TIME_CHANGED) != 0)
			ret._createdTime = getNewCreatedTime();
		if ((flags & EXPIRATION_TIME_CHANGED) != 0)
			ret._expirationTime = getNewExpirationTime();
		if ((flags & PLACED_TIME_CHANGED) != 0)
			ret._placedTime = getNewPlacedTime();
		if ((flags & FROZEN_TIME_CHANGED) != 0)
			ret._frozenTime = getNewFrozenTime();
		if ((flags & FILLED_SIZE_CHANGED) != 0)
			ret._filledSize = getNewFilledSize();
		if ((flags & FILLED_CASH_SIZE_CHANGED) != 0)
			ret._filledCashSize = getNewFilledCashSize();
		if ((flags & AVERAGE_FILL_PRICE_CHANGED) != 0)
			ret._averageFillPrice = getNewAverageFillPrice();
		if ((flags & DEALS_CHANGED) != 0)
			ret._deals = getNewDeals();
		if ((flags & HANDSHAKE_DATA_CHANGED) != 0)
			ret._handshakeData = getNewHandshakeData();
		if ((flags & FEED_CHANGED) != 0)
			ret._feed = getNewFeed();
		if ((flags & CLIENT_ORDER_ID_CHANGED) != 0)
			ret._clientOrderID = getNewClientOrderID();
		if ((flags & REPLACED_ORDER_CHANGED) != 0)
			ret._replacedOrder = getNewReplacedOrder();
		if ((flags & REPLACED_BY_ORDER_CHANGED) != 0)
			ret._replacedByOrder = getNewReplacedByOrder();
		if ((flags & IF_DONE_PARENT_CHANGED) != 0)
			ret._ifDoneParent = getNewIfDoneParent();
		if ((flags & IF_DONE_CHILDREN_CHANGED) != 0)
			ret._ifDoneChildren = getNewIfDoneChildren();
		if ((flags & FIX_DATA_CHANGED) != 0)
			ret._fixData = getNewFixData();
		if ((flags & CUSTOM_ORDER_INFO_CHANGED) != 0)
			ret._customOrderInfo = getNewCustomOrderInfo();
		if ((flags & ALLOCATION_STRATEGY_CHANGED) != 0)
			ret._allocationStrategy = getNewAllocationStrategy();
		if ((flags & FLAGS_CHANGED) != 0)
			ret._flags = getNewFlags();
		if ((flags & FRAGMENT_PRIORITIES_CHANGED) != 0)
			ret._fragmentPriorities = getNewFragmentPriorities();
		// The values are the same references this delta holds, and the result's _hash starts at 0.
		return ret;
	}

	/**
	 * Lists property names for the bits of the given mask, not of this delta, so any mask works
	 * and no value is read. Example: changed = 2 | 2048 with separator ", " appends "symbol,
	 * price".
	 */
	@Override
	public StringBuilder appendFieldNames(StringBuilder sb, long changed, String separator) {
		// first stays true until a name is written, so the separator appears only between names,
		// never before the first or after the last.
		boolean first = true;
		if ((changed & PK_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			// Bit 0 appears as "PK" in capitals, the same name encodeToElement uses for the child
			// element.
			sb.append("PK");
		}
		if ((changed & SYMBOL_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("symbol");
		}
		if ((changed & SWAP_SPEC_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("swapSpec");
		}
		if ((changed & ROOM_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("room");
		}
		if ((changed & LOT_CURRENCY_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("lotCurrency");
		}
		if ((changed & QUOTED_CURRENCY_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("quotedCurrency");
		}
		if ((changed & TRADE_DAY_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("tradeDay");
		}
		if ((changed & SPOT_DAY_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("spotDay");
		}
		if ((changed & SIZE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("size");
		}
		if ((changed & SIZE_TO_SHOW_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("sizeToShow");
		}
		if ((changed & CASH_SIZE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("cashSize");
		}
		if ((changed & PRICE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("price");
		}
		if ((changed & STOP_PRICE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("stopPrice");
		}
		if ((changed & MATCH_SIZE_INCREMENT_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("matchSizeIncrement");
		}
		if ((changed & MINIMUM_MATCH_SIZE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("minimumMatchSize");
		}
		if ((changed & ROUTING_GROUP_MASK_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("routingGroupMask");
		}
		if ((changed & TARGET_NODES_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("targetNodes");
		}
		if ((changed & SESSION_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("session");
		}
		if ((changed & USER_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("user");
		}
		if ((changed & NODE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("node");
		}
		if ((changed & TIME_IN_FORCE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("timeInForce");
		}
		if ((changed & SOURCE_TYPE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("sourceType");
		}
		if ((changed & OCOS_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("ocos");
		}
		if ((changed & KILLED_ON_DISCONNECT_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("killedOnDisconnect");
		}
		if ((changed & STATE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("state");
		}
		if ((changed & FREEZE_REASON_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("freezeReason");
		}
		if ((changed & CREATED_TIME_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("createdTime");
		}
		if ((changed & EXPIRATION_TIME_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("expirationTime");
		}
		if ((changed & PLACED_TIME_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("placedTime");
		}
		if ((changed & FROZEN_TIME_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("frozenTime");
		}
		if ((changed & FILLED_SIZE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("filledSize");
		}
		if ((changed & FILLED_CASH_SIZE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("filledCashSize");
		}
		if ((changed & AVERAGE_FILL_PRICE_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("averageFillPrice");
		}
		if ((changed & DEALS_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("deals");
		}
		if ((changed & HANDSHAKE_DATA_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("handshakeData");
		}
		if ((changed & FEED_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("feed");
		}
		if ((changed & CLIENT_ORDER_ID_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("clientOrderID");
		}
		if ((changed & REPLACED_ORDER_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("replacedOrder");
		}
		if ((changed & REPLACED_BY_ORDER_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("replacedByOrder");
		}
		if ((changed & IF_DONE_PARENT_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("ifDoneParent");
		}
		if ((changed & IF_DONE_CHILDREN_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("ifDoneChildren");
		}
		if ((changed & FIX_DATA_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("fixData");
		}
		if ((changed & CUSTOM_ORDER_INFO_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("customOrderInfo");
		}
		if ((changed & ALLOCATION_STRATEGY_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("allocationStrategy");
		}
		if ((changed & FLAGS_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("flags");
		}
		if ((changed & FRAGMENT_PRIORITIES_CHANGED) != 0) {
			if (!first)
				sb.append(separator);
			first = false;
			sb.append("fragmentPriorities");
		}
		// Returns the same builder for chaining. With a mask of 0, nothing is appended.
		return sb;
	}

	/**
	 * Unlike appendFieldNames, this reads values through the getters, so each bit in fields has to
	 * be set in this delta too or that getter throws IllegalStateException. Example: with size and
	 * price present, fields = 256 | 2048, prefix "; " and assignmentString "=", it appends "size="
	 * plus the size, then "; price=" plus the price.
	 */
	public StringBuilder appendFieldValues(StringBuilder sb, long fields, String prefix, String assignmentString)
	{
		// Members get added one-by-one; the separator goes before every member
		// except the first one written:
		boolean append = true;

		if((fields & PK_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			// A null value appends as the text "null", as StringBuilder.append does for a null
			// object.
			sb.append("PK").append(assignmentString).append(getNewPK());
			append = false;
		}

		if((fields & SYMBOL_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("symbol").append(assignmentString).append(getNewSymbol());
			append = false;
		}

		if((fields & SWAP_SPEC_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("swapSpec").append(assignmentString).append(getNewSwapSpec());
			append = false;
		}

		if((fields & ROOM_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("room").append(assignmentString).append(getNewRoom());
			append = false;
		}

		if((fields & LOT_CURRENCY_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("lotCurrency").append(assignmentString).append(getNewLotCurrency());
			append = false;
		}

		if((fields & QUOTED_CURRENCY_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("quotedCurrency").append(assignmentString).append(getNewQuotedCurrency());
			append = false;
		}

		if((fields & TRADE_DAY_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("tradeDay").append(assignmentString).append(getNewTradeDay());
			append = false;
		}

		if((fields & SPOT_DAY_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("spotDay").append(assignmentString).append(getNewSpotDay());
			append = false;
		}

		if((fields & SIZE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("size").append(assignmentString).append(getNewSize());
			append = false;
		}

		if((fields & SIZE_TO_SHOW_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("sizeToShow").append(assignmentString).append(getNewSizeToShow());
			append = false;
		}

		if((fields & CASH_SIZE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("cashSize").append(assignmentString).append(getNewCashSize());
			append = false;
		}

		if((fields & PRICE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("price").append(assignmentString).append(getNewPrice());
			append = false;
		}

		if((fields & STOP_PRICE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("stopPrice").append(assignmentString).append(getNewStopPrice());
			append = false;
		}

		if((fields & MATCH_SIZE_INCREMENT_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("matchSizeIncrement").append(assignmentString).append(getNewMatchSizeIncrement());
			append = false;
		}

		if((fields & MINIMUM_MATCH_SIZE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("minimumMatchSize").append(assignmentString).append(getNewMinimumMatchSize());
			append = false;
		}

		if((fields & ROUTING_GROUP_MASK_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			// An int appends as its decimal digits.
			sb.append("routingGroupMask").append(assignmentString).append(getNewRoutingGroupMask());
			append = false;
		}

		if((fields & TARGET_NODES_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("targetNodes").append(assignmentString).append(getNewTargetNodes());
			append = false;
		}

		if((fields & SESSION_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("session").append(assignmentString).append(getNewSession());
			append = false;
		}

		if((fields & USER_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("user").append(assignmentString).append(getNewUser());
			append = false;
		}

		if((fields & NODE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("node").append(assignmentString).append(getNewNode());
			append = false;
		}

		if((fields & TIME_IN_FORCE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			// A char appends as the character itself, not its numeric code.
			sb.append("timeInForce").append(assignmentString).append(getNewTimeInForce());
			append = false;
		}

		if((fields & SOURCE_TYPE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("sourceType").append(assignmentString).append(getNewSourceType());
			append = false;
		}

		if((fields & OCOS_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("ocos").append(assignmentString).append(getNewOcos());
			append = false;
		}

		if((fields & KILLED_ON_DISCONNECT_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			// A boolean appends as true or false.
			sb.append("killedOnDisconnect").append(assignmentString).append(getNewKilledOnDisconnect());
			append = false;
		}

		if((fields & STATE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("state").append(assignmentString).append(getNewState());
			append = false;
		}

		if((fields & FREEZE_REASON_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("freezeReason").append(assignmentString).append(getNewFreezeReason());
			append = false;
		}

		if((fields & CREATED_TIME_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			// A long appends as decimal digits. No date formatting is applied to the time
			// properties.
			sb.append("createdTime").append(assignmentString).append(getNewCreatedTime());
			append = false;
		}

		if((fields & EXPIRATION_TIME_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("expirationTime").append(assignmentString).append(getNewExpirationTime());
			append = false;
		}

		if((fields & PLACED_TIME_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("placedTime").append(assignmentString).append(getNewPlacedTime());
			append = false;
		}

		if((fields & FROZEN_TIME_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("frozenTime").append(assignmentString).append(getNewFrozenTime());
			append = false;
		}

		if((fields & FILLED_SIZE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("filledSize").append(assignmentString).append(getNewFilledSize());
			append = false;
		}

		if((fields & FILLED_CASH_SIZE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("filledCashSize").append(assignmentString).append(getNewFilledCashSize());
			append = false;
		}

		if((fields & AVERAGE_FILL_PRICE_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("averageFillPrice").append(assignmentString).append(getNewAverageFillPrice());
			append = false;
		}

		if((fields & DEALS_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("deals").append(assignmentString).append(getNewDeals());
			append = false;
		}

		if((fields & HANDSHAKE_DATA_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("handshakeData").append(assignmentString).append(getNewHandshakeData());
			append = false;
		}

		if((fields & FEED_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("feed").append(assignmentString).append(getNewFeed());
			append = false;
		}

		if((fields & CLIENT_ORDER_ID_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("clientOrderID").append(assignmentString).append(getNewClientOrderID());
			append = false;
		}

		if((fields & REPLACED_ORDER_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("replacedOrder").append(assignmentString).append(getNewReplacedOrder());
			append = false;
		}

		if((fields & REPLACED_BY_ORDER_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("replacedByOrder").append(assignmentString).append(getNewReplacedByOrder());
			append = false;
		}

		if((fields & IF_DONE_PARENT_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("ifDoneParent").append(assignmentString).append(getNewIfDoneParent());
			append = false;
		}

		if((fields & IF_DONE_CHILDREN_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("ifDoneChildren").append(assignmentString).append(getNewIfDoneChildren());
			append = false;
		}

		if((fields & FIX_DATA_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("fixData").append(assignmentString).append(getNewFixData());
			append = false;
		}

		if((fields & CUSTOM_ORDER_INFO_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("customOrderInfo").append(assignmentString).append(getNewCustomOrderInfo());
			append = false;
		}

		if((fields & ALLOCATION_STRATEGY_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("allocationStrategy").append(assignmentString).append(getNewAllocationStrategy());
			append = false;
		}

		if((fields & FLAGS_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("flags").append(assignmentString).append(getNewFlags());
			append = false;
		}

		if((fields & FRAGMENT_PRIORITIES_CHANGED) != 0)
		{
			if(!append) sb.append(prefix);
			sb.append("fragmentPriorities").append(assignmentString).append(getNewFragmentPriorities());
			append = false;
		}

		// The prefix goes between entries only. A single selected field yields just "name" +
		// assignmentString + value.
		return sb;
	}

	/**
	 * Joins the whole array. An empty array yields an empty delta, and a null array fails on
	 * deltas.length.
	 */
	public static OrderDelta join(OrderDelta[] deltas) {
		return join(deltas, 0, deltas.length);
	}

	/**
	 * Merges deltas[start] through deltas[start + len - 1], with later entries taking priority.
	 * len 0 returns an empty delta, and a null entry in range fails when its mask is read.
	 */
	public static OrderDelta join(OrderDelta[] deltas, int start, int len) {
		OrderDelta result = new OrderDelta();
		// Walk from the newest delta back, taking each field only from the latest delta that changed it
		for(int i = start + len - 1; i >= start; --i) {
			OrderDelta od = deltas[i];
			// Bits already filled by a later delta are masked out, so each field is taken once.
			// Example, deltas {price 10 + size 5, price 11}: step i = 1 takes price 11; step i = 0
			// gets (~2048) & 2304 = 256 and takes size 5. The result has mask 2304 and price 11.
			long mask = (~result._changed) & od.getChanged();
			// References are taken as the source delta holds them. The result shares value objects
			// with its inputs.
			if((mask & PK_CHANGED) != 0) result._pk = od.getNewPK();
			if((mask & SYMBOL_CHANGED) != 0) result._symbol = od.getNewSymbol();
			if((mask & SWAP_SPEC_CHANGED) != 0) result._swapSpec = od.getNewSwapSpec();
			if((mask & ROOM_CHANGED) != 0) result._room = od.getNewRoom();
			if((mask & LOT_CURRENCY_CHANGED) != 0) result._lotCurrency = od.getNewLotCurrency();
			if((mask & QUOTED_CURRENCY_CHANGED) != 0) result._quotedCurrency = od.getNewQuotedCurrency();
			if((mask & TRADE_DAY_CHANGED) != 0) result._tradeDay = od.getNewTradeDay();
			if((mask & SPOT_DAY_CHANGED) != 0) result._spotDay = od.getNewSpotDay();
			if((mask & SIZE_CHANGED) != 0) result._size = od.getNewSize();
			if((mask & SIZE_TO_SHOW_CHANGED) != 0) result._sizeToShow = od.getNewSizeToShow();
			if((mask & CASH_SIZE_CHANGED) != 0) result._cashSize = od.getNewCashSize();
			if((mask & PRICE_CHANGED) != 0) result._price = od.getNewPrice();
			if((mask & STOP_PRICE_CHANGED) != 0) result._stopPrice = od.getNewStopPrice();
			if((mask & MATCH_SIZE_INCREMENT_CHANGED) != 0) result._matchSizeIncrement = od.getNewMatchSizeIncrement();
			if((mask & MINIMUM_MATCH_SIZE_CHANGED) != 0) result._minimumMatchSize = od.getNewMinimumMatchSize();
			if((mask & ROUTING_GROUP_MASK_CHANGED) != 0) result._routingGroupMask = od.getNewRoutingGroupMask();
			if((mask & TARGET_NODES_CHANGED) != 0) result._targetNodes = od.getNewTargetNodes();
			if((mask & SESSION_CHANGED) != 0) result._session = od.getNewSession();
			if((mask & USER_CHANGED) != 0) result._user = od.getNewUser();
			if((mask & NODE_CHANGED) != 0) result._node = od.getNewNode();
			if((mask & TIME_IN_FORCE_CHANGED) != 0) result._timeInForce = od.getNewTimeInForce();
			if((mask & SOURCE_TYPE_CHANGED) != 0) result._sourceType = od.getNewSourceType();
			if((mask & OCOS_CHANGED) != 0) result._ocos = od.getNewOcos();
			if((mask & KILLED_ON_DISCONNECT_CHANGED) != 0) result._killedOnDisconnect = od.getNewKilledOnDisconnect();
			if((mask & STATE_CHANGED) != 0) result._state = od.getNewState();
			if((mask & FREEZE_REASON_CHANGED) != 0) result._freezeReason = od.getNewFreezeReason();
			if((mask & CREATED_TIME_CHANGED) != 0) result._createdTime = od.getNewCreatedTime();
			if((mask & EXPIRATION_TIME_CHANGED) != 0) result._expirationTime = od.getNewExpirationTime();
			if((mask & PLACED_TIME_CHANGED) != 0) result._placedTime = od.getNewPlacedTime();
			if((mask & FROZEN_TIME_CHANGED) != 0) result._frozenTime = od.getNewFrozenTime();
			if((mask & FILLED_SIZE_CHANGED) != 0) result._filledSize = od.getNewFilledSize();
			if((mask & FILLED_CASH_SIZE_CHANGED) != 0) result._filledCashSize = od.getNewFilledCashSize();
			if((mask & AVERAGE_FILL_PRICE_CHANGED) != 0) result._averageFillPrice = od.getNewAverageFillPrice();
			if((mask & DEALS_CHANGED) != 0) result._deals = od.getNewDeals();
			if((mask & HANDSHAKE_DATA_CHANGED) != 0) result._handshakeData = od.getNewHandshakeData();
			if((mask & FEED_CHANGED) != 0) result._feed = od.getNewFeed();
			if((mask & CLIENT_ORDER_ID_CHANGED) != 0) result._clientOrderID = od.getNewClientOrderID();
			if((mask & REPLACED_ORDER_CHANGED) != 0) result._replacedOrder = od.getNewReplacedOrder();
			if((mask & REPLACED_BY_ORDER_CHANGED) != 0) result._replacedByOrder = od.getNewReplacedByOrder();
			if((mask & IF_DONE_PARENT_CHANGED) != 0) result._ifDoneParent = od.getNewIfDoneParent();
			if((mask & IF_DONE_CHILDREN_CHANGED) != 0) result._ifDoneChildren = od.getNewIfDoneChildren();
			if((mask & FIX_DATA_CHANGED) != 0) result._fixData = od.getNewFixData();
			if((mask & CUSTOM_ORDER_INFO_CHANGED) != 0) result._customOrderInfo = od.getNewCustomOrderInfo();
			if((mask & ALLOCATION_STRATEGY_CHANGED) != 0) result._allocationStrategy = od.getNewAllocationStrategy();
			if((mask & FLAGS_CHANGED) != 0) result._flags = od.getNewFlags();
			if((mask & FRAGMENT_PRIORITIES_CHANGED) != 0) result._fragmentPriorities = od.getNewFragmentPriorities();
			// The taken bits are marked only after the copies, so the next, older delta sees them
			// as filled.
			result._changed |= mask;
		}
		return result;
	}

	/**
	 * Reads the Externalizable form that writeExternal produces: a packed long mask, then the
	 * value of each set bit in ascending order. Slots whose bit is clear are not read and keep
	 * whatever they held.
	 */
	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
		// Clears the cached hash, since the fields are about to be replaced.
		_hash = 0;
		// The mask has to come first, because it alone decides which of the following reads
		// happen. Reader and writer must agree bit for bit, or every later value is read from the
		// wrong position.
		_changed = IOUtil.readPackedLong(in);
		if ((_changed & PK_CHANGED) != 0) {
			_pk = (OrderPK) IOUtil.readObject(in);
		}
		if ((_changed & SYMBOL_CHANGED) != 0) {
			_symbol = (String) IOUtil.readObject(in);
		}
		if ((_changed & SWAP_SPEC_CHANGED) != 0) {
			_swapSpec = (String) IOUtil.readObject(in);
		}
		if ((_changed & ROOM_CHANGED) != 0) {
			_room = (RoomPK) IOUtil.readObject(in);
		}
		if ((_changed & LOT_CURRENCY_CHANGED) != 0) {
			_lotCurrency = (Currency) IOUtil.readObject(in);
		}
		if ((_changed & QUOTED_CURRENCY_CHANGED) != 0) {
			_quotedCurrency = (Currency) IOUtil.readObject(in);
		}
		if ((_changed & TRADE_DAY_CHANGED) != 0) {
			_tradeDay = (Day) IOUtil.readObject(in);
		}
		if ((_changed & SPOT_DAY_CHANGED) != 0) {
			_spotDay = (Day) IOUtil.readObject(in);
		}
		if ((_changed & SIZE_CHANGED) != 0) {
			_size = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & SIZE_TO_SHOW_CHANGED) != 0) {
			_sizeToShow = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & CASH_SIZE_CHANGED) != 0) {
			_cashSize = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & PRICE_CHANGED) != 0) {
			_price = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & STOP_PRICE_CHANGED) != 0) {
			_stopPrice = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & MATCH_SIZE_INCREMENT_CHANGED) != 0) {
			_matchSizeIncrement = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & MINIMUM_MATCH_SIZE_CHANGED) != 0) {
			_minimumMatchSize = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & ROUTING_GROUP_MASK_CHANGED) != 0) {
			// Ints and longs use IOUtil's packed encoding here, unlike the fixed-width values of
			// the packed form.
			_routingGroupMask = IOUtil.readPackedInt(in);
		}
		if ((_changed & TARGET_NODES_CHANGED) != 0) {
			_targetNodes = (NodePKSet) IOUtil.readObject(in);
		}
		if ((_changed & SESSION_CHANGED) != 0) {
			_session = (SessionRecordPK) IOUtil.readObject(in);
		}
		if ((_changed & USER_CHANGED) != 0) {
			_user = (UserPK) IOUtil.readObject(in);
		}
		if ((_changed & NODE_CHANGED) != 0) {
			_node = (NodePK) IOUtil.readObject(in);
		}
		if ((_changed & TIME_IN_FORCE_CHANGED) != 0) {
			// Read back as an unsigned int and narrowed to char. writeExternal sends the code unit
			// in 0 to 65535, so the cast restores it exactly.
			_timeInForce = (char) IOUtil.readPackedUnsignedInt(in);
		}
		if ((_changed & SOURCE_TYPE_CHANGED) != 0) {
			_sourceType = (char) IOUtil.readPackedUnsignedInt(in);
		}
		if ((_changed & OCOS_CHANGED) != 0) {
			_ocos = (OrderPKSet) IOUtil.readObject(in);
		}
		if ((_changed & KILLED_ON_DISCONNECT_CHANGED) != 0) {
			// The boolean comes straight from ObjectInput.readBoolean, matching out.writeBoolean
			// on the write side.
			_killedOnDisconnect = in.readBoolean();
		}
		if ((_changed & STATE_CHANGED) != 0) {
			_state = (char) IOUtil.readPackedUnsignedInt(in);
		}
		if ((_changed & FREEZE_REASON_CHANGED) != 0) {
			_freezeReason = (char) IOUtil.readPackedUnsignedInt(in);
		}
		if ((_changed & CREATED_TIME_CHANGED) != 0) {
			// Each time field is a packed long. A time written by writeLong in the packed form
			// could not be read here.
			_createdTime = IOUtil.readPackedLong(in);
		}
		if ((_changed & EXPIRATION_TIME_CHANGED) != 0) {
			_expirationTime = IOUtil.readPackedLong(in);
		}
		if ((_changed & PLACED_TIME_CHANGED) != 0) {
			_placedTime = IOUtil.readPackedLong(in);
		}
		if ((_changed & FROZEN_TIME_CHANGED) != 0) {
			_frozenTime = IOUtil.readPackedLong(in);
		}
		if ((_changed & FILLED_SIZE_CHANGED) != 0) {
			_filledSize = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & FILLED_CASH_SIZE_CHANGED) != 0) {
			_filledCashSize = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & AVERAGE_FILL_PRICE_CHANGED) != 0) {
			_averageFillPrice = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & DEALS_CHANGED) != 0) {
			_deals = (DealPKSet) IOUtil.readObject(in);
		}
		if ((_changed & HANDSHAKE_DATA_CHANGED) != 0) {
			_handshakeData = (String) IOUtil.readObject(in);
		}
		if ((_changed & FEED_CHANGED) != 0) {
			_feed = (FeedPK) IOUtil.readObject(in);
		}
		if ((_changed & CLIENT_ORDER_ID_CHANGED) != 0) {
			_clientOrderID = (String) IOUtil.readObject(in);
		}
		if ((_changed & REPLACED_ORDER_CHANGED) != 0) {
			_replacedOrder = (OrderPK) IOUtil.readObject(in);
		}
		if ((_changed & REPLACED_BY_ORDER_CHANGED) != 0) {
			_replacedByOrder = (OrderPK) IOUtil.readObject(in);
		}
		if ((_changed & IF_DONE_PARENT_CHANGED) != 0) {
			_ifDoneParent = (OrderPK) IOUtil.readObject(in);
		}
		if ((_changed & IF_DONE_CHILDREN_CHANGED) != 0) {
			_ifDoneChildren = (OrderPKSet) IOUtil.readObject(in);
		}
		if ((_changed & FIX_DATA_CHANGED) != 0) {
			_fixData = (String) IOUtil.readObject(in);
		}
		if ((_changed & CUSTOM_ORDER_INFO_CHANGED) != 0) {
			_customOrderInfo = (String) IOUtil.readObject(in);
		}
		if ((_changed & ALLOCATION_STRATEGY_CHANGED) != 0) {
			_allocationStrategy = (String) IOUtil.readObject(in);
		}
		if ((_changed & FLAGS_CHANGED) != 0) {
			_flags = IOUtil.readPackedInt(in);
		}
		if ((_changed & FRAGMENT_PRIORITIES_CHANGED) != 0) {
			_fragmentPriorities = (String) IOUtil.readObject(in);
		}
	}

	/**
	 * The mirror of readExternal: the same mask first, then the same per-bit order and the same
	 * encodings. A change to either side has to be made to both.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Written as a packed long. A delta with only bit 0 set writes a small mask value followed
		// by the PK object.
		IOUtil.writePackedLong(out, _changed);
		if ((_changed & PK_CHANGED) != 0) {
			IOUtil.writeObject(out, _pk);
		}
		if ((_changed & SYMBOL_CHANGED) != 0) {
			IOUtil.writeObject(out, _symbol);
		}
		if ((_changed & SWAP_SPEC_CHANGED) != 0) {
			IOUtil.writeObject(out, _swapSpec);
		}
		if ((_changed & ROOM_CHANGED) != 0) {
			IOUtil.writeObject(out, _room);
		}
		if ((_changed & LOT_CURRENCY_CHANGED) != 0) {
			IOUtil.writeObject(out, _lotCurrency);
		}
		if ((_changed & QUOTED_CURRENCY_CHANGED) != 0) {
			IOUtil.writeObject(out, _quotedCurrency);
		}
		if ((_changed & TRADE_DAY_CHANGED) != 0) {
			IOUtil.writeObject(out, _tradeDay);
		}
		if ((_changed & SPOT_DAY_CHANGED) != 0) {
			IOUtil.writeObject(out, _spotDay);
		}
		if ((_changed & SIZE_CHANGED) != 0) {
			IOUtil.writeObject(out, _size);
		}
		if ((_changed & SIZE_TO_SHOW_CHANGED) != 0) {
			IOUtil.writeObject(out, _sizeToShow);
		}
		if ((_changed & CASH_SIZE_CHANGED) != 0) {
			IOUtil.writeObject(out, _cashSize);
		}
		if ((_changed & PRICE_CHANGED) != 0) {
			IOUtil.writeObject(out, _price);
		}
		if ((_changed & STOP_PRICE_CHANGED) != 0) {
			IOUtil.writeObject(out, _stopPrice);
		}
		if ((_changed & MATCH_SIZE_INCREMENT_CHANGED) != 0) {
			IOUtil.writeObject(out, _matchSizeIncrement);
		}
		if ((_changed & MINIMUM_MATCH_SIZE_CHANGED) != 0) {
			IOUtil.writeObject(out, _minimumMatchSize);
		}
		if ((_changed & ROUTING_GROUP_MASK_CHANGED) != 0) {
			// Written with writePackedInt, the counterpart of readPackedInt in readExternal.
			IOUtil.writePackedInt(out, _routingGroupMask);
		}
		if ((_changed & TARGET_NODES_CHANGED) != 0) {
			IOUtil.writeObject(out, _targetNodes);
		}
		if ((_changed & SESSION_CHANGED) != 0) {
			IOUtil.writeObject(out, _session);
		}
		if ((_changed & USER_CHANGED) != 0) {
			IOUtil.writeObject(out, _user);
		}
		if ((_changed & NODE_CHANGED) != 0) {
			IOUtil.writeObject(out, _node);
		}
		if ((_changed & TIME_IN_FORCE_CHANGED) != 0) {
			// & 0xffff widens the char to an int in 0 to 65535 for the unsigned packed writer. For
			// a char the mask leaves the value unchanged.
			IOUtil.writePackedUnsignedInt(out, _timeInForce & 0xffff);
		}
		if ((_changed & SOURCE_TYPE_CHANGED) != 0) {
			IOUtil.writePackedUnsignedInt(out, _sourceType & 0xffff);
		}
		if ((_changed & OCOS_CHANGED) != 0) {
			IOUtil.writeObject(out, _ocos);
		}
		if ((_changed & KILLED_ON_DISCONNECT_CHANGED) != 0) {
			// A single boolean written directly to the ObjectOutput.
			out.writeBoolean(_killedOnDisconnect);
		}
		if ((_changed & STATE_CHANGED) != 0) {
			IOUtil.writePackedUnsignedInt(out, _state & 0xffff);
		}
		if ((_changed & FREEZE_REASON_CHANGED) != 0) {
			IOUtil.writePackedUnsignedInt(out, _freezeReason & 0xffff);
		}
		if ((_changed & CREATED_TIME_CHANGED) != 0) {
			IOUtil.writePackedLong(out, _createdTime);
		}
		if ((_changed & EXPIRATION_TIME_CHANGED) != 0) {
			IOUtil.writePackedLong(out, _expirationTime);
		}
		if ((_changed & PLACED_TIME_CHANGED) != 0) {
			IOUtil.writePackedLong(out, _placedTime);
		}
		if ((_changed & FROZEN_TIME_CHANGED) != 0) {
			IOUtil.writePackedLong(out, _frozenTime);
		}
		if ((_changed & FILLED_SIZE_CHANGED) != 0) {
			IOUtil.writeObject(out, _filledSize);
		}
		if ((_changed & FILLED_CASH_SIZE_CHANGED) != 0) {
			IOUtil.writeObject(out, _filledCashSize);
		}
		if ((_changed & AVERAGE_FILL_PRICE_CHANGED) != 0) {
			IOUtil.writeObject(out, _averageFillPrice);
		}
		if ((_changed & DEALS_CHANGED) != 0) {
			IOUtil.writeObject(out, _deals);
		}
		if ((_changed & HANDSHAKE_DATA_CHANGED) != 0) {
			IOUtil.writeObject(out, _handshakeData);
		}
		if ((_changed & FEED_CHANGED) != 0) {
			IOUtil.writeObject(out, _feed);
		}
		if ((_changed & CLIENT_ORDER_ID_CHANGED) != 0) {
			IOUtil.writeObject(out, _clientOrderID);
		}
		if ((_changed & REPLACED_ORDER_CHANGED) != 0) {
			IOUtil.writeObject(out, _replacedOrder);
		}
		if ((_changed & REPLACED_BY_ORDER_CHANGED) != 0) {
			IOUtil.writeObject(out, _replacedByOrder);
		}
		if ((_changed & IF_DONE_PARENT_CHANGED) != 0) {
			IOUtil.writeObject(out, _ifDoneParent);
		}
		if ((_changed & IF_DONE_CHILDREN_CHANGED) != 0) {
			IOUtil.writeObject(out, _ifDoneChildren);
		}
		if ((_changed & FIX_DATA_CHANGED) != 0) {
			IOUtil.writeObject(out, _fixData);
		}
		if ((_changed & CUSTOM_ORDER_INFO_CHANGED) != 0) {
			IOUtil.writeObject(out, _customOrderInfo);
		}
		if ((_changed & ALLOCATION_STRATEGY_CHANGED) != 0) {
			IOUtil.writeObject(out, _allocationStrategy);
		}
		if ((_changed & FLAGS_CHANGED) != 0) {
			// flags uses the signed packed int writer, like routingGroupMask, not the unsigned one
			// used for chars.
			IOUtil.writePackedInt(out, _flags);
		}
		if ((_changed & FRAGMENT_PRIORITIES_CHANGED) != 0) {
			IOUtil.writeObject(out, _fragmentPriorities);
		}
	}

	/**
	 * An adapter exposed as PACKER. It forwards to the static pair below and casts the object to
	 * OrderDelta on write.
	 */
	public static class P extends AbstractPacker {

		public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
			// May return null when the stream holds the null marker instead of a delta.
			return _readPackedImpl(in);
		}

		public void writePacked(PackedDataSink out, Object obj) throws IOException {
			// A non-OrderDelta object fails the cast with ClassCastException. null passes the cast
			// and is written as the null marker.
			_writePackedImpl(out, (OrderDelta) obj);
		}
	}

	/**
	 * A single shared instance. P declares no fields of its own.
	 */
	public static final P PACKER = new P();

	/**
	 * Every delta hands out the same PACKER.
	 */
	public Packer getPacker() {
		return PACKER;
	}

	/**
	 * Reads the packed form: a version int, then a fixed 8-byte mask, then each flagged value in
	 * ascending bit order, using the same per-type packers the writer used.
	 */
	static OrderDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		// -129085514 is ~129085513, the marker the writer emits for a null delta, so the result
		// here is null.
		if (version == -129085514) {
			return null;
		} else if (version != 129085513) {
			// Any other leading int means the bytes are not this form or not this version. Reading
			// stops before any field is touched.
			throw new StreamCorruptedException("expected version 129085513 got " + version);
		}
		OrderDelta result = new OrderDelta();
		// readLong, unlike the packed long in readExternal, so neither form can be read with the
		// other's reader.
		long changed = in.readLong();
		result._changed = changed;
		if ((changed & PK_CHANGED) != 0) {
			// OrderPK reads through its own packer. Key and set types each bring their own PACKER,
			// while strings share StringPacker.INSTANCE.
			result._pk = (OrderPK) OrderPK.PACKER.readPacked(in);
		}
		if ((changed & SYMBOL_CHANGED) != 0) {
			result._symbol = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & SWAP_SPEC_CHANGED) != 0) {
			result._swapSpec = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & ROOM_CHANGED) != 0) {
			result._room = (RoomPK) RoomPK.PACKER.readPacked(in);
		}
		if ((changed & LOT_CURRENCY_CHANGED) != 0) {
			result._lotCurrency = (Currency) Currency.PACKER.readPacked(in);
		}
		if ((changed & QUOTED_CURRENCY_CHANGED) != 0) {
			result._quotedCurrency = (Currency) Currency.PACKER.readPacked(in);
		}
		if ((changed & TRADE_DAY_CHANGED) != 0) {
			result._tradeDay = (Day) Day.PACKER.readPacked(in);
		}
		if ((changed & SPOT_DAY_CHANGED) != 0) {
			result._spotDay = (Day) Day.PACKER.readPacked(in);
		}
		if ((changed & SIZE_CHANGED) != 0) {
			result._size = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & SIZE_TO_SHOW_CHANGED) != 0) {
			result._sizeToShow = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & CASH_SIZE_CHANGED) != 0) {
			result._cashSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & PRICE_CHANGED) != 0) {
			result._price = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & STOP_PRICE_CHANGED) != 0) {
			result._stopPrice = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & MATCH_SIZE_INCREMENT_CHANGED) != 0) {
			result._matchSizeIncrement = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & MINIMUM_MATCH_SIZE_CHANGED) != 0) {
			result._minimumMatchSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & ROUTING_GROUP_MASK_CHANGED) != 0) {
			// A fixed four-byte int, paired with out.writeInt.
			result._routingGroupMask = in.readInt();
		}
		if ((changed & TARGET_NODES_CHANGED) != 0) {
			result._targetNodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
		}
		if ((changed & SESSION_CHANGED) != 0) {
			result._session = (SessionRecordPK) SessionRecordPK.PACKER.readPacked(in);
		}
		if ((changed & USER_CHANGED) != 0) {
			result._user = (UserPK) UserPK.PACKER.readPacked(in);
		}
		if ((changed & NODE_CHANGED) != 0) {
			result._node = (NodePK) NodePK.PACKER.readPacked(in);
		}
		if ((changed & TIME_IN_FORCE_CHANGED) != 0) {
			// A fixed two-byte char, paired with out.writeChar.
			result._timeInForce = in.readChar();
		}
		if ((changed & SOURCE_TYPE_CHANGED) != 0) {
			result._sourceType = in.readChar();
		}
		if ((changed & OCOS_CHANGED) != 0) {
			result._ocos = (OrderPKSet) OrderPKSet.PACKER.readPacked(in);
		}
		if ((changed & KILLED_ON_DISCONNECT_CHANGED) != 0) {
			result._killedOnDisconnect = in.readBoolean();
		}
		if ((changed & STATE_CHANGED) != 0) {
			result._state = in.readChar();
		}
		if ((changed & FREEZE_REASON_CHANGED) != 0) {
			result._freezeReason = in.readChar();
		}
		if ((changed & CREATED_TIME_CHANGED) != 0) {
			// A fixed eight-byte long. All four time fields use this width.
			result._createdTime = in.readLong();
		}
		if ((changed & EXPIRATION_TIME_CHANGED) != 0) {
			result._expirationTime = in.readLong();
		}
		if ((changed & PLACED_TIME_CHANGED) != 0) {
			result._placedTime = in.readLong();
		}
		if ((changed & FROZEN_TIME_CHANGED) != 0) {
			result._frozenTime = in.readLong();
		}
		if ((changed & FILLED_SIZE_CHANGED) != 0) {
			result._filledSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & FILLED_CASH_SIZE_CHANGED) != 0) {
			result._filledCashSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & AVERAGE_FILL_PRICE_CHANGED) != 0) {
			result._averageFillPrice = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & DEALS_CHANGED) != 0) {
			result._deals = (DealPKSet) DealPKSet.PACKER.readPacked(in);
		}
		if ((changed & HANDSHAKE_DATA_CHANGED) != 0) {
			result._handshakeData = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & FEED_CHANGED) != 0) {
			result._feed = (FeedPK) FeedPK.PACKER.readPacked(in);
		}
		if ((changed & CLIENT_ORDER_ID_CHANGED) != 0) {
			result._clientOrderID = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & REPLACED_ORDER_CHANGED) != 0) {
			result._replacedOrder = (OrderPK) OrderPK.PACKER.readPacked(in);
		}
		if ((changed & REPLACED_BY_ORDER_CHANGED) != 0) {
			result._replacedByOrder = (OrderPK) OrderPK.PACKER.readPacked(in);
		}
		if ((changed & IF_DONE_PARENT_CHANGED) != 0) {
			result._ifDoneParent = (OrderPK) OrderPK.PACKER.readPacked(in);
		}
		if ((changed & IF_DONE_CHILDREN_CHANGED) != 0) {
			result._ifDoneChildren = (OrderPKSet) OrderPKSet.PACKER.readPacked(in);
		}
		if ((changed & FIX_DATA_CHANGED) != 0) {
			result._fixData = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & CUSTOM_ORDER_INFO_CHANGED) != 0) {
			result._customOrderInfo = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & ALLOCATION_STRATEGY_CHANGED) != 0) {
			result._allocationStrategy = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & FLAGS_CHANGED) != 0) {
			result._flags = in.readInt();
		}
		if ((changed & FRAGMENT_PRIORITIES_CHANGED) != 0) {
			result._fragmentPriorities = (String) StringPacker.INSTANCE.readPacked(in);
		}
		// A fresh instance, so _hash is already 0 and needs no reset as in readExternal.
		return result;
	}

    /** Writes a reference marker, the changed mask and then
      * the new value of every changed field, in bit order.
      */
    static void _writePackedImpl(PackedDataSink out,OrderDelta od)
            throws IOException

    {
        // A null delta writes only the marker int, four bytes, and nothing after it.
        if (od == null)
        {
            out.writeInt(-129085514);
        }
        else
        {
            // The same value as PACKED_FORM_VERSION, written here as a literal.
            out.writeInt(129085513);

            long changed = od._changed;

            // Always a full eight bytes, however few bits are set. A delta with only a price
            // writes 4 + 8 bytes and then the packed price.
            out.writeLong(changed);

            // Each value's position in the stream depends only on which lower bits are set, so the
            // reader has to test the bits in exactly this order.
            if ((changed & PK_CHANGED) != 0L)
                OrderPK.PACKER.
                    writePacked(out,od._pk);
                    
            if ((changed & SYMBOL_CHANGED) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._symbol);
                    
            if ((changed & SWAP_SPEC_CHANGED) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._swapSpec);
                    
            if ((changed & ROOM_CHANGED) != 0L)
                RoomPK.PACKER.
                    writePacked(out,od._room);
                    
            if ((changed & LOT_CURRENCY_CHANGED) != 0L)
                Currency.PACKER.
                    writePacked(out,od._lotCurrency);
                    
            if ((changed & QUOTED_CURRENCY_CHANGED) != 0L)
                Currency.PACKER.
                    writePacked(out,od._quotedCurrency);
                    
            if ((changed & TRADE_DAY_CHANGED) != 0L)
                Day.PACKER.
                    writePacked(out,od._tradeDay);
                    
            if ((changed & SPOT_DAY_CHANGED) != 0L)
                Day.PACKER.
                    writePacked(out,od._spotDay);
                    
            if ((changed & SIZE_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._size);
                    
            if ((changed & SIZE_TO_SHOW_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._sizeToShow);
                    
            if ((changed & CASH_SIZE_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._cashSize);
                    
            if ((changed & PRICE_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._price);
                    
            if ((changed & STOP_PRICE_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._stopPrice);
                    
            if ((changed & MATCH_SIZE_INCREMENT_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._matchSizeIncrement);
                    
            if ((changed & MINIMUM_MATCH_SIZE_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._minimumMatchSize);
                    
            // Written raw with writeInt to match in.readInt.
            if ((changed & ROUTING_GROUP_MASK_CHANGED) != 0L)
                out.writeInt(od._routingGroupMask);

            if ((changed & TARGET_NODES_CHANGED) != 0L)
                NodePKSet.PACKER.
                    writePacked(out,od._targetNodes);
                    
            if ((changed & SESSION_CHANGED) != 0L)
                SessionRecordPK.PACKER.
                    writePacked(out,od._session);
                    
            if ((changed & USER_CHANGED) != 0L)
                UserPK.PACKER.
                    writePacked(out,od._user);
                    
            if ((changed & NODE_CHANGED) != 0L)
                NodePK.PACKER.
                    writePacked(out,od._node);
                    
            // writeChar pairs with readChar in the reader.
            if ((changed & TIME_IN_FORCE_CHANGED) != 0L)
                out.writeChar(od._timeInForce);

            if ((changed & SOURCE_TYPE_CHANGED) != 0L)
                out.writeChar(od._sourceType);

            if ((changed & OCOS_CHANGED) != 0L)
                OrderPKSet.PACKER.
                    writePacked(out,od._ocos);
                    
            // A boolean. Its width is whatever PackedDataSink.writeBoolean uses, matched by
            // readBoolean.
            if ((changed & KILLED_ON_DISCONNECT_CHANGED) != 0L)
                out.writeBoolean(od._killedOnDisconnect);

            if ((changed & STATE_CHANGED) != 0L)
                out.writeChar(od._state);

            if ((changed & FREEZE_REASON_CHANGED) != 0L)
                out.writeChar(od._freezeReason);

            // writeLong pairs with readLong.
            if ((changed & CREATED_TIME_CHANGED) != 0L)
                out.writeLong(od._createdTime);

            if ((changed & EXPIRATION_TIME_CHANGED) != 0L)
                out.writeLong(od._expirationTime);

            if ((changed & PLACED_TIME_CHANGED) != 0L)
                out.writeLong(od._placedTime);

            if ((changed & FROZEN_TIME_CHANGED) != 0L)
                out.writeLong(od._frozenTime);

            if ((changed & FILLED_SIZE_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._filledSize);
                    
            if ((changed & FILLED_CASH_SIZE_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._filledCashSize);
                    
            if ((changed & AVERAGE_FILL_PRICE_CHANGED) != 0L)
                DecimalValue.PACKER.
                    writePacked(out,od._averageFillPrice);
                    
            if ((changed & DEALS_CHANGED) != 0L)
                DealPKSet.PACKER.
                    writePacked(out,od._deals);
                    
            if ((changed & HANDSHAKE_DATA_CHANGED) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._handshakeData);
                    
            if ((changed & FEED_CHANGED) != 0L)
                FeedPK.PACKER.
                    writePacked(out,od._feed);
                    
            if ((changed & CLIENT_ORDER_ID_CHANGED) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._clientOrderID);
                    
            if ((changed & REPLACED_ORDER_CHANGED) != 0L)
                OrderPK.PACKER.
                    writePacked(out,od._replacedOrder);
                    
            if ((changed & REPLACED_BY_ORDER_CHANGED) != 0L)
                OrderPK.PACKER.
                    writePacked(out,od._replacedByOrder);
                    
            if ((changed & IF_DONE_PARENT_CHANGED) != 0L)
                OrderPK.PACKER.
                    writePacked(out,od._ifDoneParent);
                    
            if ((changed & IF_DONE_CHILDREN_CHANGED) != 0L)
                OrderPKSet.PACKER.
                    writePacked(out,od._ifDoneChildren);
                    
            if ((changed & FIX_DATA_CHANGED) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._fixData);
                    
            if ((changed & CUSTOM_ORDER_INFO_CHANGED) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._customOrderInfo);
                    
            if ((changed & ALLOCATION_STRATEGY_CHANGED) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._allocationStrategy);
                    
            // flags goes out as a fixed int, as routingGroupMask does.
            if ((changed & FLAGS_CHANGED) != 0L)
                out.writeInt(od._flags);

            if ((changed & FRAGMENT_PRIORITIES_CHANGED) != 0L)
                StringPacker.INSTANCE.
                    writePacked(out,od._fragmentPriorities);
        }
    }
    /** Indicates whether or not this <code>OrderDelta</code>
      * is equal to the specified object.
      *
      * <p>Two <code>OrderDelta</code> instances are 
      * <i>equal</i> if they have the same changed mask and
      * the same new value for every changed field.
      *
      * @param o the object to which this <code>OrderDelta</code>
      *     is compared.
      * @return <code>true</code> if the specified object is equal 
      *     to this <code>OrderDelta</code>.
      */
    @Override
    public boolean equals(Object o)
    {
        // Other types and null fail the instanceof test and return false.
        if (!(o instanceof OrderDelta)) return(false);

        OrderDelta od = (OrderDelta)o;

        boolean result;
        Object newValL, newValR;

        // The do/while(false) lets each mismatch break straight out to the return.
        do
        {
            // Different masks mean the deltas are unequal even if every shared value matches. A
            // delta with only size 5 differs from one with size 5 and price 10.
            if (getChanged() != od.getChanged())
            {
                result = false;
                break;
            }

            // From here only the values of set bits are compared, so slots whose bit is clear are
            // ignored whatever they hold.
            result = true;

            if (((_changed & PK_CHANGED) != 0L))
            {
                // changed: pk
                newValL = getNewPK();
                newValR = od.getNewPK();

                // null against null is equal and one null is unequal. Otherwise the left value's
                // equals decides.
                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & SYMBOL_CHANGED) != 0L))
            {
                // changed: symbol
                newValL = getNewSymbol();
                newValR = od.getNewSymbol();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & SWAP_SPEC_CHANGED) != 0L))
            {
                // changed: swapSpec
                newValL = getNewSwapSpec();
                newValR = od.getNewSwapSpec();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & ROOM_CHANGED) != 0L))
            {
                // changed: room
                newValL = getNewRoom();
                newValR = od.getNewRoom();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & LOT_CURRENCY_CHANGED) != 0L))
            {
                // changed: lotCurrency
                newValL = getNewLotCurrency();
                newValR = od.getNewLotCurrency();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & QUOTED_CURRENCY_CHANGED) != 0L))
            {
                // changed: quotedCurrency
                newValL = getNewQuotedCurrency();
                newValR = od.getNewQuotedCurrency();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & TRADE_DAY_CHANGED) != 0L))
            {
                // changed: tradeDay
                newValL = getNewTradeDay();
                newValR = od.getNewTradeDay();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & SPOT_DAY_CHANGED) != 0L))
            {
                // changed: spotDay
                newValL = getNewSpotDay();
                newValR = od.getNewSpotDay();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & SIZE_CHANGED) != 0L))
            {
                // changed: size
                newValL = getNewSize();
                newValR = od.getNewSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & SIZE_TO_SHOW_CHANGED) != 0L))
            {
                // changed: sizeToShow
                newValL = getNewSizeToShow();
                newValR = od.getNewSizeToShow();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & CASH_SIZE_CHANGED) != 0L))
            {
                // changed: cashSize
                newValL = getNewCashSize();
                newValR = od.getNewCashSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & PRICE_CHANGED) != 0L))
            {
                // changed: price
                newValL = getNewPrice();
                newValR = od.getNewPrice();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & STOP_PRICE_CHANGED) != 0L))
            {
                // changed: stopPrice
                newValL = getNewStopPrice();
                newValR = od.getNewStopPrice();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & MATCH_SIZE_INCREMENT_CHANGED) != 0L))
            {
                // changed: matchSizeIncrement
                newValL = getNewMatchSizeIncrement();
                newValR = od.getNewMatchSizeIncrement();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & MINIMUM_MATCH_SIZE_CHANGED) != 0L))
            {
                // changed: minimumMatchSize
                newValL = getNewMinimumMatchSize();
                newValR = od.getNewMinimumMatchSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & ROUTING_GROUP_MASK_CHANGED) != 0L))
            {
                // changed: routingGroupMask
                if (getNewRoutingGroupMask() != 
                    od.getNewRoutingGroupMask())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & TARGET_NODES_CHANGED) != 0L))
            {
                // changed: targetNodes
                newValL = getNewTargetNodes();
                newValR = od.getNewTargetNodes();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & SESSION_CHANGED) != 0L))
            {
                // changed: session
                newValL = getNewSession();
                newValR = od.getNewSession();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & USER_CHANGED) != 0L))
            {
                // changed: user
                newValL = getNewUser();
                newValR = od.getNewUser();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & NODE_CHANGED) != 0L))
            {
                // changed: node
                newValL = getNewNode();
                newValR = od.getNewNode();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & TIME_IN_FORCE_CHANGED) != 0L))
            {
                // changed: timeInForce
                if (getNewTimeInForce() != 
                    od.getNewTimeInForce())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & SOURCE_TYPE_CHANGED) != 0L))
            {
                // changed: sourceType
                if (getNewSourceType() != 
                    od.getNewSourceType())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & OCOS_CHANGED) != 0L))
            {
                // changed: ocos
                newValL = getNewOcos();
                newValR = od.getNewOcos();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & KILLED_ON_DISCONNECT_CHANGED) != 0L))
            {
                // changed: killedOnDisconnect
                if (getNewKilledOnDisconnect() != 
                    od.getNewKilledOnDisconnect())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & STATE_CHANGED) != 0L))
            {
                // changed: state
                if (getNewState() != 
                    od.getNewState())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & FREEZE_REASON_CHANGED) != 0L))
            {
                // changed: freezeReason
                if (getNewFreezeReason() != 
                    od.getNewFreezeReason())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & CREATED_TIME_CHANGED) != 0L))
            {
                // changed: createdTime
                if (getNewCreatedTime() != 
                    od.getNewCreatedTime())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & EXPIRATION_TIME_CHANGED) != 0L))
            {
                // changed: expirationTime
                if (getNewExpirationTime() != 
                    od.getNewExpirationTime())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & PLACED_TIME_CHANGED) != 0L))
            {
                // changed: placedTime
                if (getNewPlacedTime() != 
                    od.getNewPlacedTime())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & FROZEN_TIME_CHANGED) != 0L))
            {
                // changed: frozenTime
                if (getNewFrozenTime() != 
                    od.getNewFrozenTime())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & FILLED_SIZE_CHANGED) != 0L))
            {
                // changed: filledSize
                newValL = getNewFilledSize();
                newValR = od.getNewFilledSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & FILLED_CASH_SIZE_CHANGED) != 0L))
            {
                // changed: filledCashSize
                newValL = getNewFilledCashSize();
                newValR = od.getNewFilledCashSize();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & AVERAGE_FILL_PRICE_CHANGED) != 0L))
            {
                // changed: averageFillPrice
                newValL = getNewAverageFillPrice();
                newValR = od.getNewAverageFillPrice();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & DEALS_CHANGED) != 0L))
            {
                // changed: deals
                newValL = getNewDeals();
                newValR = od.getNewDeals();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & HANDSHAKE_DATA_CHANGED) != 0L))
            {
                // changed: handshakeData
                newValL = getNewHandshakeData();
                newValR = od.getNewHandshakeData();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & FEED_CHANGED) != 0L))
            {
                // changed: feed
                newValL = getNewFeed();
                newValR = od.getNewFeed();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & CLIENT_ORDER_ID_CHANGED) != 0L))
            {
                // changed: clientOrderID
                newValL = getNewClientOrderID();
                newValR = od.getNewClientOrderID();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & REPLACED_ORDER_CHANGED) != 0L))
            {
                // changed: replacedOrder
                newValL = getNewReplacedOrder();
                newValR = od.getNewReplacedOrder();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & REPLACED_BY_ORDER_CHANGED) != 0L))
            {
                // changed: replacedByOrder
                newValL = getNewReplacedByOrder();
                newValR = od.getNewReplacedByOrder();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & IF_DONE_PARENT_CHANGED) != 0L))
            {
                // changed: ifDoneParent
                newValL = getNewIfDoneParent();
                newValR = od.getNewIfDoneParent();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & IF_DONE_CHILDREN_CHANGED) != 0L))
            {
                // changed: ifDoneChildren
                newValL = getNewIfDoneChildren();
                newValR = od.getNewIfDoneChildren();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & FIX_DATA_CHANGED) != 0L))
            {
                // changed: fixData
                newValL = getNewFixData();
                newValR = od.getNewFixData();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & CUSTOM_ORDER_INFO_CHANGED) != 0L))
            {
                // changed: customOrderInfo
                newValL = getNewCustomOrderInfo();
                newValR = od.getNewCustomOrderInfo();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & ALLOCATION_STRATEGY_CHANGED) != 0L))
            {
                // changed: allocationStrategy
                newValL = getNewAllocationStrategy();
                newValR = od.getNewAllocationStrategy();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }

            if (((_changed & FLAGS_CHANGED) != 0L))
            {
                // changed: flags
                if (getNewFlags() != 
                    od.getNewFlags())

                {
                    result = false;
                    break;
                }
            }

            if (((_changed & FRAGMENT_PRIORITIES_CHANGED) != 0L))
            {
                // changed: fragmentPriorities
                newValL = getNewFragmentPriorities();
                newValR = od.getNewFragmentPriorities();

                if (!(newValL == newValR || 
                      (newValL != null && 
                       newValR != null &&
                       newValL.equals(newValR))))
                {
                    result = false;
                    break;
                }
            }
        } while (false);

        // true only if the masks matched and no flagged value differed.
        return(result);
    }

    // Cached hash over the change mask and every changed value
    public int hashCode()
    {
        // 0 means not yet computed. The stored result is never 0, as the last step ensures, and
        // only readExternal clears it.
        if (_hash == 0)
        {
            {
                // Seeds from the mask. * binds tighter than ^, so this is low ^ (high * 29). For
                // _changed = 1 (PK only), low is 1 and high is 0, giving 1.
                int hash = (int)_changed ^ (int)(_changed>>>32) * 29;
                long h;
                if ((_changed & PK_CHANGED) != 0)
                {
                    // The mixing step before each field multiplies by 137 in 64 bits and folds the
                    // halves together. Continuing the PK-only example, 1 becomes 137 (high half
                    // 0), then is XORed with the PK's hashCode, or with 0 for a null PK.
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPK v_newPK = getNewPK();
                    hash ^= v_newPK == null ? 0 : v_newPK.hashCode();
                }
                if ((_changed & SYMBOL_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newSymbol = getNewSymbol();
                    hash ^= v_newSymbol == null ? 0 : v_newSymbol.hashCode();
                }
                if ((_changed & SWAP_SPEC_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newSwapSpec = getNewSwapSpec();
                    hash ^= v_newSwapSpec == null ? 0 : v_newSwapSpec.hashCode();
                }
                if ((_changed & ROOM_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    RoomPK v_newRoom = getNewRoom();
                    hash ^= v_newRoom == null ? 0 : v_newRoom.hashCode();
                }
                if ((_changed & LOT_CURRENCY_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    Currency v_newLotCurrency = getNewLotCurrency();
                    hash ^= v_newLotCurrency == null ? 0 : v_newLotCurrency.hashCode();
                }
                if ((_changed & QUOTED_CURRENCY_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    Currency v_newQuotedCurrency = getNewQuotedCurrency();
                    hash ^= v_newQuotedCurrency == null ? 0 : v_newQuotedCurrency.hashCode();
                }
                if ((_changed & TRADE_DAY_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    Day v_newTradeDay = getNewTradeDay();
                    hash ^= v_newTradeDay == null ? 0 : v_newTradeDay.hashCode();
                }
                if ((_changed & SPOT_DAY_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    Day v_newSpotDay = getNewSpotDay();
                    hash ^= v_newSpotDay == null ? 0 : v_newSpotDay.hashCode();
                }
                if ((_changed & SIZE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newSize = getNewSize();
                    hash ^= v_newSize == null ? 0 : v_newSize.hashCode();
                }
                if ((_changed & SIZE_TO_SHOW_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newSizeToShow = getNewSizeToShow();
                    hash ^= v_newSizeToShow == null ? 0 : v_newSizeToShow.hashCode();
                }
                if ((_changed & CASH_SIZE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newCashSize = getNewCashSize();
                    hash ^= v_newCashSize == null ? 0 : v_newCashSize.hashCode();
                }
                if ((_changed & PRICE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newPrice = getNewPrice();
                    hash ^= v_newPrice == null ? 0 : v_newPrice.hashCode();
                }
                if ((_changed & STOP_PRICE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newStopPrice = getNewStopPrice();
                    hash ^= v_newStopPrice == null ? 0 : v_newStopPrice.hashCode();
                }
                if ((_changed & MATCH_SIZE_INCREMENT_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newMatchSizeIncrement = getNewMatchSizeIncrement();
                    hash ^= v_newMatchSizeIncrement == null ? 0 : v_newMatchSizeIncrement.hashCode();
                }
                if ((_changed & MINIMUM_MATCH_SIZE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newMinimumMatchSize = getNewMinimumMatchSize();
                    hash ^= v_newMinimumMatchSize == null ? 0 : v_newMinimumMatchSize.hashCode();
                }
                if ((_changed & ROUTING_GROUP_MASK_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    // An int joins the hash unchanged.
                    hash ^= getNewRoutingGroupMask();
                }
                if ((_changed & TARGET_NODES_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    NodePKSet v_newTargetNodes = getNewTargetNodes();
                    hash ^= v_newTargetNodes == null ? 0 : v_newTargetNodes.hashCode();
                }
                if ((_changed & SESSION_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    SessionRecordPK v_newSession = getNewSession();
                    hash ^= v_newSession == null ? 0 : v_newSession.hashCode();
                }
                if ((_changed & USER_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    UserPK v_newUser = getNewUser();
                    hash ^= v_newUser == null ? 0 : v_newUser.hashCode();
                }
                if ((_changed & NODE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    NodePK v_newNode = getNewNode();
                    hash ^= v_newNode == null ? 0 : v_newNode.hashCode();
                }
                if ((_changed & TIME_IN_FORCE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    // A char joins as its code unit, widened to int.
                    hash ^= (int)getNewTimeInForce();
                }
                if ((_changed & SOURCE_TYPE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    hash ^= (int)getNewSourceType();
                }
                if ((_changed & OCOS_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPKSet v_newOcos = getNewOcos();
                    hash ^= v_newOcos == null ? 0 : v_newOcos.hashCode();
                }
                if ((_changed & KILLED_ON_DISCONNECT_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    // true adds 1 and false adds 0.
                    hash ^= getNewKilledOnDisconnect() ? 1 : 0;
                }
                if ((_changed & STATE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    hash ^= (int)getNewState();
                }
                if ((_changed & FREEZE_REASON_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    hash ^= (int)getNewFreezeReason();
                }
                if ((_changed & CREATED_TIME_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    long v_newCreatedTime = getNewCreatedTime();
                    // Folds a long into an int the way Long.hashCode does: the low 32 bits XOR the
                    // high 32 bits.
                    hash ^= (int)(v_newCreatedTime ^ (v_newCreatedTime>>>32));
                }
                if ((_changed & EXPIRATION_TIME_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    long v_newExpirationTime = getNewExpirationTime();
                    hash ^= (int)(v_newExpirationTime ^ (v_newExpirationTime>>>32));
                }
                if ((_changed & PLACED_TIME_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    long v_newPlacedTime = getNewPlacedTime();
                    hash ^= (int)(v_newPlacedTime ^ (v_newPlacedTime>>>32));
                }
                if ((_changed & FROZEN_TIME_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    long v_newFrozenTime = getNewFrozenTime();
                    hash ^= (int)(v_newFrozenTime ^ (v_newFrozenTime>>>32));
                }
                if ((_changed & FILLED_SIZE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newFilledSize = getNewFilledSize();
                    hash ^= v_newFilledSize == null ? 0 : v_newFilledSize.hashCode();
                }
                if ((_changed & FILLED_CASH_SIZE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newFilledCashSize = getNewFilledCashSize();
                    hash ^= v_newFilledCashSize == null ? 0 : v_newFilledCashSize.hashCode();
                }
                if ((_changed & AVERAGE_FILL_PRICE_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DecimalValue v_newAverageFillPrice = getNewAverageFillPrice();
                    hash ^= v_newAverageFillPrice == null ? 0 : v_newAverageFillPrice.hashCode();
                }
                if ((_changed & DEALS_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    DealPKSet v_newDeals = getNewDeals();
                    hash ^= v_newDeals == null ? 0 : v_newDeals.hashCode();
                }
                if ((_changed & HANDSHAKE_DATA_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newHandshakeData = getNewHandshakeData();
                    hash ^= v_newHandshakeData == null ? 0 : v_newHandshakeData.hashCode();
                }
                if ((_changed & FEED_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    FeedPK v_newFeed = getNewFeed();
                    hash ^= v_newFeed == null ? 0 : v_newFeed.hashCode();
                }
                if ((_changed & CLIENT_ORDER_ID_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newClientOrderID = getNewClientOrderID();
                    hash ^= v_newClientOrderID == null ? 0 : v_newClientOrderID.hashCode();
                }
                if ((_changed & REPLACED_ORDER_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPK v_newReplacedOrder = getNewReplacedOrder();
                    hash ^= v_newReplacedOrder == null ? 0 : v_newReplacedOrder.hashCode();
                }
                if ((_changed & REPLACED_BY_ORDER_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPK v_newReplacedByOrder = getNewReplacedByOrder();
                    hash ^= v_newReplacedByOrder == null ? 0 : v_newReplacedByOrder.hashCode();
                }
                if ((_changed & IF_DONE_PARENT_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPK v_newIfDoneParent = getNewIfDoneParent();
                    hash ^= v_newIfDoneParent == null ? 0 : v_newIfDoneParent.hashCode();
                }
                if ((_changed & IF_DONE_CHILDREN_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    OrderPKSet v_newIfDoneChildren = getNewIfDoneChildren();
                    hash ^= v_newIfDoneChildren == null ? 0 : v_newIfDoneChildren.hashCode();
                }
                if ((_changed & FIX_DATA_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newFixData = getNewFixData();
                    hash ^= v_newFixData == null ? 0 : v_newFixData.hashCode();
                }
                if ((_changed & CUSTOM_ORDER_INFO_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newCustomOrderInfo = getNewCustomOrderInfo();
                    hash ^= v_newCustomOrderInfo == null ? 0 : v_newCustomOrderInfo.hashCode();
                }
                if ((_changed & ALLOCATION_STRATEGY_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newAllocationStrategy = getNewAllocationStrategy();
                    hash ^= v_newAllocationStrategy == null ? 0 : v_newAllocationStrategy.hashCode();
                }
                if ((_changed & FLAGS_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    // flags joins as its raw int, like routingGroupMask.
                    hash ^= getNewFlags();
                }
                if ((_changed & FRAGMENT_PRIORITIES_CHANGED) != 0)
                {
                    h = 137L * hash;
                    hash = (int)h ^ (int)(h>>>32);
                    String v_newFragmentPriorities = getNewFragmentPriorities();
                    hash ^= v_newFragmentPriorities == null ? 0 : v_newFragmentPriorities.hashCode();
                }
                // A computed 0 is stored as 40, so the 0 sentinel keeps meaning not computed and
                // the work is not repeated on every call.
                _hash = hash != 0 ? hash : 40;
            }
        }
        return _hash;
    }

    /**
     * Delegates to XMLUtil.getXMLFragment. appendFieldValues gives a plain name-and-value listing
     * instead.
     */
    public String toString()
    {
        return XMLUtil.getXMLFragment(this);
    }

    /**
     * Returns null. This class supplies no default element name.
     */
    public String defaultElementName()
    {
        return null;
    }

	/**
	 * Appends one child element per set bit, in bit order, each built by encodeBeanProperty from
	 * Order.class and the property name. Unset properties produce no child, so decodeFromElement
	 * can rebuild the mask from which children exist.
	 */
	public
	void
	encodeToElement(
		final DOMEncoder encoder,
		final Element element

		)
	{

		// 1L<<(0) is PK_CHANGED. The shifts below run from 0 to 45 and match the constants one for
		// one.
		if ( ( (_changed & (1L<<(0))) != 0L ) ){
			// The slot is read directly, not through the getter, and a set bit with a null value
			// still passes null to encodeBeanProperty.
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
			// Primitive slots are boxed to Integer, Character, Boolean or Long when passed to
			// encodeBeanProperty.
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
		// The last child. The property names used here match those of appendFieldNames and
		// decodeFromElement.
		if ( ( (_changed & (1L<<(45))) != 0L ) ){
			element.appendChild(
				encoder.encodeBeanProperty(
					Order.class,
					"fragmentPriorities",
					_fragmentPriorities ) );
		}

	}

	
	/**
	 * Builds a delta from named child elements. For each property name found, the element is
	 * removed from the list, decoded to the property's type, stored, and its bit is set. Names
	 * that are absent leave their bit clear, and elements under other names are left in the list.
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
		// Starts empty, with mask 0. A list with none of the 46 names yields an empty delta.
		delta = new OrderDelta();

		// peek only looks. remove then takes that element out of the list and hands it to the
		// decoder.
		if ( ( elements.peek( "PK" ) != null ) ){
			delta._pk = (OrderPK)decoder.decode(
					elements.remove( "PK" ),
					OrderPK.class );
			// The bit is set after the value is stored. Each step ORs in only its own bit, so the
			// order of the name checks does not change the final mask.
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
			// Primitive properties ask for Integer.TYPE and the like, and the boxed result is
			// unboxed into the slot.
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

		// Returns an OrderDelta typed as Object. No length limit is checked on the decoded
		// strings.
		return delta;

	}

	/**
	 * Maps a processing-type code to a time-in-force code through
	 * OrderImpl.convertProcessingTypeToTimeInForce and stores that code. The result therefore
	 * carries bit 20, timeInForce, and there is no separate processing-type bit.
	 */
	public
	OrderDelta
	withSetProcessingType(
		final char v
		)
	{
		return withSetTimeInForce(
				OrderImpl.convertProcessingTypeToTimeInForce( v )
			);
	}

	/**
	 * Another name for withSetCustomOrderInfo. It sets bit 42 and is bound by the same 100-char
	 * limit.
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

// OrderDelta
