/*
 * Records which properties of an OcoPair have changed, using a bit mask in _changed plus one field
 * for each property's new value. A delta can be built by comparing two pairs, by the withSet*
 * copies, or by decoding one of three forms: Externalizable, the packed form through PACKER, or
 * DOM elements. Each of these paths sets a bit exactly when it stores the matching field. Callers
 * must test isXChanged before getNewX, because every getter throws when its bit is clear; this is
 * how a change to null, zero or false is told apart from no change. join merges deltas so that
 * later ones win per property, cloneSubset keeps only masked properties, and applyTo writes the
 * values into a pair while both orders' interceptors are detached.
 */
package com.tallero.oco;

import com.tallero.node.NodePKSet;
import com.tallero.order.Order;
import com.tallero.order.OrderImpl;
import com.tallero.room.RoomPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;
import com.sydatro.util.WireCompatible;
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
 * Implements five interfaces so one delta can travel over Java serialization, the packed codec and
 * XML, and be handled generically as a BusinessObjectDelta.
 */
public class OcoDelta implements WireCompatible, BusinessObjectDelta,
	Externalizable, Packable, DOMCustomRecreatable
{
	/**
	 * Serialization id computed by SerialVersionHelper from the class, not written as a literal.
	 */
	private static final long serialVersionUID =
		SerialVersionHelper.getUID(OcoDelta.class);
	/**
	 * Leading int of every non-null packed form. _readPackedImpl rejects any other value except
	 * the null marker -126633309, which is the bitwise complement of this one (~126633308).
	 */
	static final int PACKED_FORM_VERSION = 126633308;
	/**
	 * Cached hashCode, where 0 means not yet computed; this is why hashCode stores 40 instead of a
	 * computed 0. The field is transient, and readExternal zeroes it because it refills an
	 * existing instance.
	 */
	private transient int _hash;
	/**
	 * Set of recorded properties, one flag per constant below. A value field is meaningful only
	 * while its bit is set; otherwise the field keeps its default and the matching getNew* throws.
	 * Within this class it is written only while a delta is being built: in the constructors,
	 * withSet*, cloneSubset, join and the decoders.
	 */
	long _changed = 0L;
	/**
	 * The flags are consecutive powers of two, from 1 for symbol to 33554432 for stop order flags,
	 * which makes 26 bits. This declaration order is the order used by the codecs, equals,
	 * hashCode and the string builders.
	 */
	public static final long SYMBOL_CHANGED = 1L;
	public static final long SWAP_SPEC_CHANGED = 2L;
	public static final long ROOM_CHANGED = 4L;
	public static final long SIZE_CHANGED = 8L;
	public static final long LIMIT_ORDER_SIZE_TO_SHOW_CHANGED = 16L;
	public static final long STOP_ORDER_SIZE_TO_SHOW_CHANGED = 32L;
	public static final long CASH_SIZE_CHANGED = 64L;
	public static final long LIMIT_PRICE_CHANGED = 128L;
	public static final long STOP_PRICE_CHANGED = 256L;
	public static final long STOP_LIMIT_PRICE_CHANGED = 512L;
	public static final long MATCH_SIZE_INCREMENT_CHANGED = 1024L;
	public static final long MINIMUM_MATCH_SIZE_CHANGED = 2048L;
	public static final long ROUTING_GROUP_MASK_CHANGED = 4096L;
	public static final long TARGET_NODES_CHANGED = 8192L;
	public static final long TIME_IN_FORCE_CHANGED = 16384L;
	public static final long KILLED_ON_DISCONNECT_CHANGED = 32768L;
	public static final long EXPIRATION_TIME_CHANGED = 65536L;
	public static final long LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED = 131072L;
	public static final long STOP_ORDER_CLIENT_ORDER_ID_CHANGED = 262144L;
	public static final long LIMIT_ORDER_FIX_DATA_CHANGED = 524288L;
	public static final long STOP_ORDER_FIX_DATA_CHANGED = 1048576L;
	public static final long LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED = 2097152L;
	public static final long STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED = 4194304L;
	public static final long ALLOCATION_STRATEGY_CHANGED = 8388608L;
	public static final long LIMIT_ORDER_FLAGS_CHANGED = 16777216L;
	public static final long STOP_ORDER_FLAGS_CHANGED = 33554432L;
	/**
	 * Shared delta with no bits set, so isEmpty is true and applyTo returns at once.
	 */
	public static final OcoDelta NO_CHANGE = new OcoDelta();
	/**
	 * 67108863 is 2^26 - 1, which is all 26 flag bits from 1 through 33554432 ORed together.
	 */
	public static final long CONST_PROPERTIES = 67108863L;
	/**
	 * Same value as CONST_PROPERTIES: every property bit.
	 */
	public static final long ALL_PROPERTIES = 67108863L;
	/**
	 * New values, one per flag. Reference fields may hold null as a genuine new value, which only
	 * _changed distinguishes from an unrecorded property.
	 */
	private String _symbol;
	private String _swapSpec;
	private RoomPK _room;
	private DecimalValue _size;
	private DecimalValue _limitOrderSizeToShow;
	private DecimalValue _stopOrderSizeToShow;
	private DecimalValue _cashSize;
	private DecimalValue _limitPrice;
	private DecimalValue _stopPrice;
	private DecimalValue _stopLimitPrice;
	private DecimalValue _matchSizeIncrement;
	private DecimalValue _minimumMatchSize;
	/**
	 * Primitive fields default to 0, the zero char and false. Those defaults look the same as a
	 * real new value of 0, the zero char or false, except through _changed.
	 */
	private int _routingGroupMask;
	private NodePKSet _targetNodes;
	private char _timeInForce;
	private boolean _killedOnDisconnect;
	private long _expirationTime;
	private String _limitOrderClientOrderID;
	private String _stopOrderClientOrderID;
	private String _limitOrderFixData;
	private String _stopOrderFixData;
	private String _limitOrderCustomOrderInfo;
	private String _stopOrderCustomOrderInfo;
	private String _allocationStrategy;
	private int _limitOrderFlags;
	private int _stopOrderFlags;
	/**
	 * Starts with _changed at 0. cloneSubset, join, the decoders and NO_CHANGE all start from this
	 * constructor, and Externalizable needs a public no-argument constructor for readExternal to
	 * fill.
	 */
	public OcoDelta() {
		return;
	}
	/**
	 * -1L has all 64 bits set, so every mask test in the three-argument constructor passes and
	 * every property is compared.
	 */
	public OcoDelta(OcoPair oldPair,OcoPair newPair) {
		// Delegates so that the comparison logic lives in one constructor.
		this(oldPair,newPair,-1L);
		return;
	}
	/**
	 * Builds the changes from oldPair to newPair for the properties whose bit is in mask. With
	 * oldPair null, every masked property is recorded from newPair, so newPair must be non-null
	 * whenever mask selects anything. A reference property is unchanged when both sides are the
	 * same object, or both are non-null and equals; a null on exactly one side counts as changed.
	 * Example: old symbol null and new symbol "ABC" records SYMBOL_CHANGED with "ABC"; both null
	 * records nothing.
	 */
	public OcoDelta(OcoPair oldPair,OcoPair newPair,long mask) {
		// Scratch slots for the assign-and-compare conditions below. They are assigned only when
		// oldPair is non-null, because the || short-circuits on oldPair == null.
		String oldSymbol;
		String newSymbol;
		String oldSwapSpec;
		String newSwapSpec;
		RoomPK oldRoom;
		RoomPK newRoom;
		DecimalValue oldSize;
		DecimalValue newSize;
		DecimalValue oldLimitOrderSizeToShow;
		DecimalValue newLimitOrderSizeToShow;
		DecimalValue oldStopOrderSizeToShow;
		DecimalValue newStopOrderSizeToShow;
		DecimalValue oldCashSize;
		DecimalValue newCashSize;
		DecimalValue oldLimitPrice;
		DecimalValue newLimitPrice;
		DecimalValue oldStopPrice;
		DecimalValue newStopPrice;
		DecimalValue oldStopLimitPrice;
		DecimalValue newStopLimitPrice;
		DecimalValue oldMatchSizeIncrement;
		DecimalValue newMatchSizeIncrement;
		DecimalValue oldMinimumMatchSize;
		DecimalValue newMinimumMatchSize;
		NodePKSet oldTargetNodes;
		NodePKSet newTargetNodes;
		String oldLimitOrderClientOrderID;
		String newLimitOrderClientOrderID;
		String oldStopOrderClientOrderID;
		String newStopOrderClientOrderID;
		String oldLimitOrderFixData;
		String newLimitOrderFixData;
		String oldStopOrderFixData;
		String newStopOrderFixData;
		String oldLimitOrderCustomOrderInfo;
		String newLimitOrderCustomOrderInfo;
		String oldStopOrderCustomOrderInfo;
		String newStopOrderCustomOrderInfo;
		String oldAllocationStrategy;
		String newAllocationStrategy;
		// A non-null pair compared with itself has no differences, so the delta stays empty and no
		// getter is called.
		if (oldPair == newPair && newPair != null) {
			return;
		}
		// Each block has the same shape: skip unless mask selects the property, then record it
		// when oldPair is null or the values differ. The stored value is fetched again from
		// newPair rather than taken from the local, which also covers the oldPair == null path,
		// where the locals were never assigned.
		if ((mask & SYMBOL_CHANGED) != 0L) {
			if (oldPair == null || ((oldSymbol = oldPair.getSymbol()) != (newSymbol =
				newPair.getSymbol()) && (oldSymbol == null ||
				newSymbol == null || !oldSymbol.equals(newSymbol))))
			{
				// The bit is set together with the field, which keeps the rule that a field counts
				// only while its bit is set.
				this._changed |= SYMBOL_CHANGED;
				this._symbol = newPair.getSymbol();
			}
		}
		if ((mask & SWAP_SPEC_CHANGED) != 0L) {
			if (oldPair == null || ((oldSwapSpec = oldPair.getSwapSpec()) !=
				(newSwapSpec = newPair.getSwapSpec()) && (oldSwapSpec == null ||
				newSwapSpec == null || !oldSwapSpec.equals(newSwapSpec))))
			{
				this._changed |= SWAP_SPEC_CHANGED;
				this._swapSpec = newPair.getSwapSpec();
			}
		}
		// The room test is parenthesised differently from the symbol test. Because && binds
		// tighter than ||, it still reads as oldPair == null || (different references && (a null
		// side || !equals)).
		if ((mask & ROOM_CHANGED) != 0L) {
			if (oldPair == null || ((oldRoom = oldPair.getRoom()) !=
				(newRoom = newPair.getRoom())) && (oldRoom == null ||
				newRoom == null || !oldRoom.equals(newRoom)))
			{
				this._changed |= ROOM_CHANGED;
				this._room = newPair.getRoom();
			}
		}
		// Decimal properties are compared with DecimalValue.equals, so what counts as the same
		// number is decided there.
		if ((mask & SIZE_CHANGED) != 0L) {
			if (oldPair == null || ((oldSize = oldPair.getSize()) != (newSize =
				newPair.getSize())) && (oldSize == null ||
				newSize == null || !oldSize.equals(newSize)))
			{
				this._changed |= SIZE_CHANGED;
				this._size = newPair.getSize();
			}
		}
		// The limit and stop orders have separate bits for size to show. Changing only the stop
		// order's value leaves LIMIT_ORDER_SIZE_TO_SHOW_CHANGED clear.
		if ((mask & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			if (oldPair == null || ((oldLimitOrderSizeToShow = oldPair.getLimitOrderSizeToShow()) !=
				(newLimitOrderSizeToShow = newPair.getLimitOrderSizeToShow()))
				&& (oldLimitOrderSizeToShow == null || newLimitOrderSizeToShow ==
				null || !oldLimitOrderSizeToShow.equals(newLimitOrderSizeToShow)))
			{
				this._changed |= LIMIT_ORDER_SIZE_TO_SHOW_CHANGED;
				this._limitOrderSizeToShow = newPair.getLimitOrderSizeToShow();
			}
		}
		if ((mask & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			if (oldPair == null || ((oldStopOrderSizeToShow = oldPair.getStopOrderSizeToShow()) !=
				(newStopOrderSizeToShow = newPair.getStopOrderSizeToShow()))
				&& (oldStopOrderSizeToShow == null || newStopOrderSizeToShow ==
				null || !oldStopOrderSizeToShow.equals(newStopOrderSizeToShow)))
			{
				this._changed |= STOP_ORDER_SIZE_TO_SHOW_CHANGED;
				this._stopOrderSizeToShow = newPair.getStopOrderSizeToShow();
			}
		}
		// Cash size follows the same null and equals rule as the other decimals. Example: old 100
		// and a new equal DecimalValue record nothing, while old null and new 100 record
		// CASH_SIZE_CHANGED.
		if ((mask & CASH_SIZE_CHANGED) != 0L) {
			if (oldPair == null || ((oldCashSize = oldPair.getCashSize()) !=
				(newCashSize = newPair.getCashSize())) && (oldCashSize == null ||
				newCashSize == null || !oldCashSize.equals(newCashSize)))
			{
				this._changed |= CASH_SIZE_CHANGED;
				this._cashSize = newPair.getCashSize();
			}
		}
		// The three prices (limit, stop, stop limit) each have their own bit, so a delta can carry
		// any combination of them.
		if ((mask & LIMIT_PRICE_CHANGED) != 0L) {
			if (oldPair == null || ((oldLimitPrice = oldPair.getLimitPrice()) !=
				(newLimitPrice = newPair.getLimitPrice())) && (oldLimitPrice == null ||
				newLimitPrice == null || !oldLimitPrice.equals(newLimitPrice)))
			{
				this._changed |= LIMIT_PRICE_CHANGED;
				this._limitPrice = newPair.getLimitPrice();
			}
		}
		if ((mask & STOP_PRICE_CHANGED) != 0L) {
			if (oldPair == null || ((oldStopPrice = oldPair.getStopPrice()) !=
				(newStopPrice = newPair.getStopPrice())) && (oldStopPrice == null ||
				newStopPrice == null || !oldStopPrice.equals(newStopPrice)))
			{
				this._changed |= STOP_PRICE_CHANGED;
				this._stopPrice = newPair.getStopPrice();
			}
		}
		if ((mask & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			if (oldPair == null || ((oldStopLimitPrice = oldPair.getStopLimitPrice()) !=
				(newStopLimitPrice = newPair.getStopLimitPrice())) && (oldStopLimitPrice ==
				null || newStopLimitPrice == null || !oldStopLimitPrice.equals(newStopLimitPrice)))
			{
				this._changed |= STOP_LIMIT_PRICE_CHANGED;
				this._stopLimitPrice = newPair.getStopLimitPrice();
			}
		}
		if ((mask & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			if (oldPair == null || ((oldMatchSizeIncrement = oldPair.getMatchSizeIncrement()) !=
				(newMatchSizeIncrement = newPair.getMatchSizeIncrement()))
				&& (oldMatchSizeIncrement == null || newMatchSizeIncrement == null ||
				!oldMatchSizeIncrement.equals(newMatchSizeIncrement)))
			{
				this._changed |= MATCH_SIZE_INCREMENT_CHANGED;
				this._matchSizeIncrement = newPair.getMatchSizeIncrement();
			}
		}
		if ((mask & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			if (oldPair == null || ((oldMinimumMatchSize = oldPair.getMinimumMatchSize()) !=
				(newMinimumMatchSize = newPair.getMinimumMatchSize()))
				&& (oldMinimumMatchSize == null || newMinimumMatchSize == null ||
				!oldMinimumMatchSize.equals(newMinimumMatchSize)))
			{
				this._changed |= MINIMUM_MATCH_SIZE_CHANGED;
				this._minimumMatchSize = newPair.getMinimumMatchSize();
			}
		}
		// Primitive properties are compared with != and have no null case. Example: an old mask of
		// 3 and a new mask of 7 record ROUTING_GROUP_MASK_CHANGED with 7.
		if ((mask & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			if (oldPair == null || oldPair.getRoutingGroupMask() !=
				newPair.getRoutingGroupMask())
			{
				this._changed |= ROUTING_GROUP_MASK_CHANGED;
				this._routingGroupMask = newPair.getRoutingGroupMask();
			}
		}
		// Two distinct NodePKSet objects that are equals count as unchanged. When a change is
		// recorded, the delta keeps the reference that newPair.getTargetNodes returns.
		if ((mask & TARGET_NODES_CHANGED) != 0L) {
			if (oldPair == null || ((oldTargetNodes = oldPair.getTargetNodes()) !=
				(newTargetNodes = newPair.getTargetNodes())) && (oldTargetNodes ==
				null || newTargetNodes == null || !oldTargetNodes.equals(newTargetNodes)))
			{
				this._changed |= TARGET_NODES_CHANGED;
				this._targetNodes = newPair.getTargetNodes();
			}
		}
		// Time in force is compared as a char, code unit by code unit.
		if ((mask & TIME_IN_FORCE_CHANGED) != 0L) {
			if (oldPair == null || oldPair.getTimeInForce() !=
				newPair.getTimeInForce())
			{
				this._changed |= TIME_IN_FORCE_CHANGED;
				this._timeInForce = newPair.getTimeInForce();
			}
		}
		// The boolean is recorded whenever it flips in either direction, and with a null oldPair
		// it is recorded even when it is false.
		if ((mask & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			if (oldPair == null || oldPair.isKilledOnDisconnect() !=
				newPair.isKilledOnDisconnect())
			{
				this._changed |= KILLED_ON_DISCONNECT_CHANGED;
				this._killedOnDisconnect = newPair.isKilledOnDisconnect();
			}
		}
		// Expiration time is compared as a raw long. Here 0 is an ordinary value like any other.
		if ((mask & EXPIRATION_TIME_CHANGED) != 0L) {
			if (oldPair == null || oldPair.getExpirationTime() !=
				newPair.getExpirationTime())
			{
				this._changed |= EXPIRATION_TIME_CHANGED;
				this._expirationTime = newPair.getExpirationTime();
			}
		}
		// Client order ids, FIX data and custom order info each have separate limit and stop bits,
		// so the two orders of the pair can change independently.
		if ((mask & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			if (oldPair == null || ((oldLimitOrderClientOrderID = oldPair.getLimitOrderClientOrderID()) !=
				(newLimitOrderClientOrderID = newPair.getLimitOrderClientOrderID()))
				&& (oldLimitOrderClientOrderID == null || newLimitOrderClientOrderID ==
				null || !oldLimitOrderClientOrderID.equals(newLimitOrderClientOrderID)))
			{
				this._changed |= LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED;
				this._limitOrderClientOrderID = newPair.getLimitOrderClientOrderID();
			}
		}
		if ((mask & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			if (oldPair == null || ((oldStopOrderClientOrderID = oldPair.getStopOrderClientOrderID()) !=
				(newStopOrderClientOrderID = newPair.getStopOrderClientOrderID()))
				&& (oldStopOrderClientOrderID == null || newStopOrderClientOrderID ==
				null || !oldStopOrderClientOrderID.equals(newStopOrderClientOrderID)))
			{
				this._changed |= STOP_ORDER_CLIENT_ORDER_ID_CHANGED;
				this._stopOrderClientOrderID = newPair.getStopOrderClientOrderID();
			}
		}
		if ((mask & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			if (oldPair == null || ((oldLimitOrderFixData = oldPair.getLimitOrderFixData()) !=
				(newLimitOrderFixData = newPair.getLimitOrderFixData())) &&
				(oldLimitOrderFixData == null || newLimitOrderFixData == null ||
				!oldLimitOrderFixData.equals(newLimitOrderFixData)))
			{
				this._changed |= LIMIT_ORDER_FIX_DATA_CHANGED;
				this._limitOrderFixData = newPair.getLimitOrderFixData();
			}
		}
		if ((mask & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			if (oldPair == null || ((oldStopOrderFixData = oldPair.getStopOrderFixData()) !=
				(newStopOrderFixData = newPair.getStopOrderFixData())) &&
				(oldStopOrderFixData == null || newStopOrderFixData == null ||
				!oldStopOrderFixData.equals(newStopOrderFixData)))
			{
				this._changed |= STOP_ORDER_FIX_DATA_CHANGED;
				this._stopOrderFixData = newPair.getStopOrderFixData();
			}
		}
		if ((mask & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			if (oldPair == null || ((oldLimitOrderCustomOrderInfo = oldPair.getLimitOrderCustomOrderInfo()) !=
				(newLimitOrderCustomOrderInfo = newPair.getLimitOrderCustomOrderInfo()))
				&& (oldLimitOrderCustomOrderInfo == null || newLimitOrderCustomOrderInfo ==
				null || !oldLimitOrderCustomOrderInfo.equals(newLimitOrderCustomOrderInfo)))
			{
				this._changed |= LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED;
				this._limitOrderCustomOrderInfo = newPair.getLimitOrderCustomOrderInfo();
			}
		}
		if ((mask & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			if (oldPair == null || ((oldStopOrderCustomOrderInfo = oldPair.getStopOrderCustomOrderInfo()) !=
				(newStopOrderCustomOrderInfo = newPair.getStopOrderCustomOrderInfo()))
				&& (oldStopOrderCustomOrderInfo == null || newStopOrderCustomOrderInfo ==
				null || !oldStopOrderCustomOrderInfo.equals(newStopOrderCustomOrderInfo)))
			{
				this._changed |= STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED;
				this._stopOrderCustomOrderInfo = newPair.getStopOrderCustomOrderInfo();
			}
		}
		if ((mask & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			if (oldPair == null || ((oldAllocationStrategy = oldPair.getAllocationStrategy()) !=
				(newAllocationStrategy = newPair.getAllocationStrategy()))
				&& (oldAllocationStrategy == null || newAllocationStrategy ==
				null || !oldAllocationStrategy.equals(newAllocationStrategy)))
			{
				this._changed |= ALLOCATION_STRATEGY_CHANGED;
				this._allocationStrategy = newPair.getAllocationStrategy();
			}
		}
		// Flags are compared as whole ints, so any single changed bit records the new int.
		if ((mask & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			if (oldPair == null || oldPair.getLimitOrderFlags() !=
				newPair.getLimitOrderFlags())
			{
				this._changed |= LIMIT_ORDER_FLAGS_CHANGED;
				this._limitOrderFlags = newPair.getLimitOrderFlags();
			}
		}
		if ((mask & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			if (oldPair == null || oldPair.getStopOrderFlags() !=
				newPair.getStopOrderFlags())
			{
				this._changed |= STOP_ORDER_FLAGS_CHANGED;
				this._stopOrderFlags = newPair.getStopOrderFlags();
			}
		}
		return;
	}
	/**
	 * True when a new symbol is recorded, including a new symbol of null.
	 */
	public boolean isSymbolChanged() {
		return (this._changed & SYMBOL_CHANGED) != 0L;
	}
	/**
	 * Throws IllegalStateException when the bit is clear, so a null return always means the symbol
	 * was changed to null.
	 */
	public String getNewSymbol() {
		if ((this._changed & SYMBOL_CHANGED) == 0L) {
			throw new IllegalStateException("no new symbol value available");
		}
		return this._symbol;
	}
	/**
	 * Returns a new delta with every other recorded property copied and the symbol set to
	 * newValue; this delta is left unchanged. -2L is ~1L, the mask of every bit except
	 * SYMBOL_CHANGED, so the old symbol is not copied before the new one is set.
	 */
	public OcoDelta withSetSymbol(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-2L);
		ret._changed |= SYMBOL_CHANGED;
		ret._symbol = newValue;
		return ret;
	}
	public boolean isSwapSpecChanged() {
		return (this._changed & SWAP_SPEC_CHANGED) != 0L;
	}
	/**
	 * As with every getNew*, the bit test comes first so that a default field value is never
	 * mistaken for a recorded one.
	 */
	public String getNewSwapSpec() {
		if ((this._changed & SWAP_SPEC_CHANGED) == 0L) {
			throw new IllegalStateException("no new swapSpec value available");
		}
		return this._swapSpec;
	}
	/**
	 * -3L is ~2L, which keeps every bit except SWAP_SPEC_CHANGED.
	 */
	public OcoDelta withSetSwapSpec(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-3L);
		ret._changed |= SWAP_SPEC_CHANGED;
		ret._swapSpec = newValue;
		return ret;
	}
	public boolean isRoomChanged() {
		return (this._changed & ROOM_CHANGED) != 0L;
	}
	public RoomPK getNewRoom() {
		if ((this._changed & ROOM_CHANGED) == 0L) {
			throw new IllegalStateException("no new room value available");
		}
		return this._room;
	}
	/**
	 * -5L is ~4L, which clears only ROOM_CHANGED in the copy before the room is set.
	 */
	public OcoDelta withSetRoom(RoomPK newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-5L);
		ret._changed |= ROOM_CHANGED;
		ret._room = newValue;
		return ret;
	}
	public boolean isSizeChanged() {
		return (this._changed & SIZE_CHANGED) != 0L;
	}
	public DecimalValue getNewSize() {
		if ((this._changed & SIZE_CHANGED) == 0L) {
			throw new IllegalStateException("no new size value available");
		}
		return this._size;
	}
	/**
	 * -9L is ~8L. Example: on a delta holding size 10 and limit price 5, withSetSize(20) gives
	 * size 20 and limit price 5, and the original still holds size 10.
	 */
	public OcoDelta withSetSize(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-9L);
		ret._changed |= SIZE_CHANGED;
		ret._size = newValue;
		return ret;
	}
	public boolean isLimitOrderSizeToShowChanged() {
		return (this._changed & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L;
	}
	public DecimalValue getNewLimitOrderSizeToShow() {
		if ((this._changed & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) == 0L) {
			throw new IllegalStateException("no new limit order size to show value available");
		}
		return this._limitOrderSizeToShow;
	}
	/**
	 * -17L is ~16L, which drops only the limit order size to show from the copy.
	 */
	public OcoDelta withSetLimitOrderSizeToShow(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-17L);
		ret._changed |= LIMIT_ORDER_SIZE_TO_SHOW_CHANGED;
		ret._limitOrderSizeToShow = newValue;
		return ret;
	}
	public boolean isStopOrderSizeToShowChanged() {
		return (this._changed & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L;
	}
	public DecimalValue getNewStopOrderSizeToShow() {
		if ((this._changed & STOP_ORDER_SIZE_TO_SHOW_CHANGED) == 0L) {
			throw new IllegalStateException("no new stop order size to show value available");
		}
		return this._stopOrderSizeToShow;
	}
	/**
	 * -33L is ~32L, which drops only the stop order size to show.
	 */
	public OcoDelta withSetStopOrderSizeToShow(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-33L);
		ret._changed |= STOP_ORDER_SIZE_TO_SHOW_CHANGED;
		ret._stopOrderSizeToShow = newValue;
		return ret;
	}
	public boolean isCashSizeChanged() {
		return (this._changed & CASH_SIZE_CHANGED) != 0L;
	}
	public DecimalValue getNewCashSize() {
		if ((this._changed & CASH_SIZE_CHANGED) == 0L) {
			throw new IllegalStateException("no new cashSize value available");
		}
		return this._cashSize;
	}
	/**
	 * -65L is ~64L, which drops only the cash size.
	 */
	public OcoDelta withSetCashSize(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-65L);
		ret._changed |= CASH_SIZE_CHANGED;
		ret._cashSize = newValue;
		return ret;
	}
	public boolean isLimitPriceChanged() {
		return (this._changed & LIMIT_PRICE_CHANGED) != 0L;
	}
	public DecimalValue getNewLimitPrice() {
		if ((this._changed & LIMIT_PRICE_CHANGED) == 0L) {
			throw new IllegalStateException("no new limit price value available");
		}
		return this._limitPrice;
	}
	/**
	 * -129L is ~128L, which drops only the limit price.
	 */
	public OcoDelta withSetLimitPrice(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-129L);
		ret._changed |= LIMIT_PRICE_CHANGED;
		ret._limitPrice = newValue;
		return ret;
	}
	public boolean isStopPriceChanged() {
		return (this._changed & STOP_PRICE_CHANGED) != 0L;
	}
	public DecimalValue getNewStopPrice() {
		if ((this._changed & STOP_PRICE_CHANGED) == 0L) {
			throw new IllegalStateException("no new stop price value available");
		}
		return this._stopPrice;
	}
	/**
	 * -257L is ~256L, which drops only the stop price.
	 */
	public OcoDelta withSetStopPrice(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-257L);
		ret._changed |= STOP_PRICE_CHANGED;
		ret._stopPrice = newValue;
		return ret;
	}
	public boolean isStopLimitPriceChanged() {
		return (this._changed & STOP_LIMIT_PRICE_CHANGED) != 0L;
	}
	public DecimalValue getNewStopLimitPrice() {
		if ((this._changed & STOP_LIMIT_PRICE_CHANGED) == 0L) {
			throw new IllegalStateException("no new stop limit price value available");
		}
		return this._stopLimitPrice;
	}
	/**
	 * -513L is ~512L, which drops only the stop limit price.
	 */
	public OcoDelta withSetStopLimitPrice(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-513L);
		ret._changed |= STOP_LIMIT_PRICE_CHANGED;
		ret._stopLimitPrice = newValue;
		return ret;
	}
	public boolean isMatchSizeIncrementChanged() {
		return (this._changed & MATCH_SIZE_INCREMENT_CHANGED) != 0L;
	}
	public DecimalValue getNewMatchSizeIncrement() {
		if ((this._changed & MATCH_SIZE_INCREMENT_CHANGED) == 0L) {
			throw new IllegalStateException("no new match size increment value available");
		}
		return this._matchSizeIncrement;
	}
	/**
	 * -1025L is ~1024L, which drops only the match size increment.
	 */
	public OcoDelta withSetMatchSizeIncrement(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-1025L);
		ret._changed |= MATCH_SIZE_INCREMENT_CHANGED;
		ret._matchSizeIncrement = newValue;
		return ret;
	}
	public boolean isMinimumMatchSizeChanged() {
		return (this._changed & MINIMUM_MATCH_SIZE_CHANGED) != 0L;
	}
	public DecimalValue getNewMinimumMatchSize() {
		if ((this._changed & MINIMUM_MATCH_SIZE_CHANGED) == 0L) {
			throw new IllegalStateException("no new minimum match value available");
		}
		return this._minimumMatchSize;
	}
	/**
	 * -2049L is ~2048L, which drops only the minimum match size.
	 */
	public OcoDelta withSetMinimumMatchSize(DecimalValue newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-2049L);
		ret._changed |= MINIMUM_MATCH_SIZE_CHANGED;
		ret._minimumMatchSize = newValue;
		return ret;
	}
	public boolean isRoutingGroupMaskChanged() {
		return (this._changed & ROUTING_GROUP_MASK_CHANGED) != 0L;
	}
	/**
	 * Returns the int exactly as recorded; this class does not interpret its bits.
	 */
	public int getNewRoutingGroupMask() {
		if ((this._changed & ROUTING_GROUP_MASK_CHANGED) == 0L) {
			throw new IllegalStateException("no new routing group mask value available");
		}
		return this._routingGroupMask;
	}
	/**
	 * -4097L is ~4096L, which drops only the routing group mask.
	 */
	public OcoDelta withSetRoutingGroupMask(int newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-4097L);
		ret._changed |= ROUTING_GROUP_MASK_CHANGED;
		ret._routingGroupMask = newValue;
		return ret;
	}
	public boolean isTargetNodesChanged() {
		return (this._changed & TARGET_NODES_CHANGED) != 0L;
	}
	public NodePKSet getNewTargetNodes() {
		if ((this._changed & TARGET_NODES_CHANGED) == 0L) {
			throw new IllegalStateException("no new target nodes value available");
		}
		return this._targetNodes;
	}
	/**
	 * -8193L is ~8192L, which drops only the target nodes. The new set is stored by reference.
	 */
	public OcoDelta withSetTargetNodes(NodePKSet newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-8193L);
		ret._changed |= TARGET_NODES_CHANGED;
		ret._targetNodes = newValue;
		return ret;
	}
	public boolean isTimeInForceChanged() {
		return (this._changed & TIME_IN_FORCE_CHANGED) != 0L;
	}
	/**
	 * encodeToElement renders this char together with a name from OrderImpl.getTimeInForceName.
	 */
	public char getNewTimeInForce() {
		if ((this._changed & TIME_IN_FORCE_CHANGED) == 0L) {
			throw new IllegalStateException("no new timeInForce value available");
		}
		return this._timeInForce;
	}
	/**
	 * -16385L is ~16384L, which drops only the time in force.
	 */
	public OcoDelta withSetTimeInForce(char newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-16385L);
		ret._changed |= TIME_IN_FORCE_CHANGED;
		ret._timeInForce = newValue;
		return ret;
	}
	public boolean isKilledOnDisconnectChanged() {
		return (this._changed & KILLED_ON_DISCONNECT_CHANGED) != 0L;
	}
	/**
	 * A recorded false is returned as false, while an unrecorded flag throws instead of defaulting
	 * to false.
	 */
	public boolean getNewKilledOnDisconnect() {
		if ((this._changed & KILLED_ON_DISCONNECT_CHANGED) == 0L) {
			throw new IllegalStateException("no new killed on disconnect value available");
		}
		return this._killedOnDisconnect;
	}
	/**
	 * -32769L is ~32768L, which drops only killed-on-disconnect.
	 */
	public OcoDelta withSetKilledOnDisconnect(boolean newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-32769L);
		ret._changed |= KILLED_ON_DISCONNECT_CHANGED;
		ret._killedOnDisconnect = newValue;
		return ret;
	}
	public boolean isExpirationTimeChanged() {
		return (this._changed & EXPIRATION_TIME_CHANGED) != 0L;
	}
	/**
	 * A recorded 0 is a real value; encodeToElement writes it as plain "0" without the ISO form.
	 */
	public long getNewExpirationTime() {
		if ((this._changed & EXPIRATION_TIME_CHANGED) == 0L) {
			throw new IllegalStateException("no new expiration time value available");
		}
		return this._expirationTime;
	}
	/**
	 * -65537L is ~65536L, which drops only the expiration time.
	 */
	public OcoDelta withSetExpirationTime(long newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-65537L);
		ret._changed |= EXPIRATION_TIME_CHANGED;
		ret._expirationTime = newValue;
		return ret;
	}
	public boolean isLimitOrderClientOrderIDChanged() {
		return (this._changed & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L;
	}
	public String getNewLimitOrderClientOrderID() {
		if ((this._changed & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) == 0L) {
			throw new IllegalStateException("no new limitOrderClientOrderID value available");
		}
		return this._limitOrderClientOrderID;
	}
	/**
	 * -131073L is ~131072L, which drops only the limit order's client order id.
	 */
	public OcoDelta withSetLimitOrderClientOrderID(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-131073L);
		ret._changed |= LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED;
		ret._limitOrderClientOrderID = newValue;
		return ret;
	}
	public boolean isStopOrderClientOrderIDChanged() {
		return (this._changed & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L;
	}
	public String getNewStopOrderClientOrderID() {
		if ((this._changed & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) == 0L) {
			throw new IllegalStateException("no new stopOrderClientOrdeID value available");
		}
		return this._stopOrderClientOrderID;
	}
	/**
	 * -262145L is ~262144L, which drops only the stop order's client order id.
	 */
	public OcoDelta withSetStopOrderClientOrderID(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-262145L);
		ret._changed |= STOP_ORDER_CLIENT_ORDER_ID_CHANGED;
		ret._stopOrderClientOrderID = newValue;
		return ret;
	}
	public boolean isLimitOrderFixDataChanged() {
		return (this._changed & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L;
	}
	public String getNewLimitOrderFixData() {
		if ((this._changed & LIMIT_ORDER_FIX_DATA_CHANGED) == 0L) {
			throw new IllegalStateException("no new limitOrderFixData value available");
		}
		return this._limitOrderFixData;
	}
	/**
	 * -524289L is ~524288L, which drops only the limit order's FIX data.
	 */
	public OcoDelta withSetLimitOrderFixData(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-524289L);
		ret._changed |= LIMIT_ORDER_FIX_DATA_CHANGED;
		ret._limitOrderFixData = newValue;
		return ret;
	}
	public boolean isStopOrderFixDataChanged() {
		return (this._changed & STOP_ORDER_FIX_DATA_CHANGED) != 0L;
	}
	public String getNewStopOrderFixData() {
		if ((this._changed & STOP_ORDER_FIX_DATA_CHANGED) == 0L) {
			throw new IllegalStateException("no new stopOrderFixData value available");
		}
		return this._stopOrderFixData;
	}
	/**
	 * -1048577L is ~1048576L, which drops only the stop order's FIX data.
	 */
	public OcoDelta withSetStopOrderFixData(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-1048577L);
		ret._changed |= STOP_ORDER_FIX_DATA_CHANGED;
		ret._stopOrderFixData = newValue;
		return ret;
	}
	public boolean isLimitOrderCustomOrderInfoChanged() {
		return (this._changed & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L;
	}
	public String getNewLimitOrderCustomOrderInfo() {
		if ((this._changed & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) == 0L) {
			throw new IllegalStateException("no new limitOrderCustomOrderInfo value available");
		}
		return this._limitOrderCustomOrderInfo;
	}
	/**
	 * -2097153L is ~2097152L, which drops only the limit order's custom order info.
	 */
	public OcoDelta withSetLimitOrderCustomOrderInfo(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-2097153L);
		ret._changed |= LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED;
		ret._limitOrderCustomOrderInfo = newValue;
		return ret;
	}
	public boolean isStopOrderCustomOrderInfoChanged() {
		return (this._changed & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L;
	}
	public String getNewStopOrderCustomOrderInfo() {
		if ((this._changed & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) == 0L) {
			throw new IllegalStateException("no new stopOrderCustomOrderInfo value available");
		}
		return this._stopOrderCustomOrderInfo;
	}
	/**
	 * -4194305L is ~4194304L, which drops only the stop order's custom order info.
	 */
	public OcoDelta withSetStopOrderCustomOrderInfo(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-4194305L);
		ret._changed |= STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED;
		ret._stopOrderCustomOrderInfo = newValue;
		return ret;
	}
	public boolean isAllocationStrategyChanged() {
		return (this._changed & ALLOCATION_STRATEGY_CHANGED) != 0L;
	}
	public String getNewAllocationStrategy() {
		if ((this._changed & ALLOCATION_STRATEGY_CHANGED) == 0L) {
			throw new IllegalStateException("no new allocation strategy value available");
		}
		return this._allocationStrategy;
	}
	/**
	 * -8388609L is ~8388608L, which drops only the allocation strategy.
	 */
	public OcoDelta withSetAllocationStrategy(String newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-8388609L);
		ret._changed |= ALLOCATION_STRATEGY_CHANGED;
		ret._allocationStrategy = newValue;
		return ret;
	}
	public boolean isLimitOrderFlagsChanged() {
		return (this._changed & LIMIT_ORDER_FLAGS_CHANGED) != 0L;
	}
	public int getNewLimitOrderFlags() {
		if ((this._changed & LIMIT_ORDER_FLAGS_CHANGED) == 0L) {
			throw new IllegalStateException("no new limit order flags value available");
		}
		return this._limitOrderFlags;
	}
	/**
	 * -16777217L is ~16777216L, which drops only the limit order flags.
	 */
	public OcoDelta withSetLimitOrderFlags(int newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-16777217L);
		ret._changed |= LIMIT_ORDER_FLAGS_CHANGED;
		ret._limitOrderFlags = newValue;
		return ret;
	}
	public boolean isStopOrderFlagsChanged() {
		return (this._changed & STOP_ORDER_FLAGS_CHANGED) != 0L;
	}
	public int getNewStopOrderFlags() {
		if ((this._changed & STOP_ORDER_FLAGS_CHANGED) == 0L) {
			throw new IllegalStateException("no new stop order flags value available");
		}
		return this._stopOrderFlags;
	}
	/**
	 * -33554433L is ~33554432L, the top flag, which drops only the stop order flags.
	 */
	public OcoDelta withSetStopOrderFlags(int newValue) {
		OcoDelta ret = (OcoDelta)this.cloneSubset(-33554433L);
		ret._changed |= STOP_ORDER_FLAGS_CHANGED;
		ret._stopOrderFlags = newValue;
		return ret;
	}
	/**
	 * Empty only when no bit is set. A delta whose recorded values happen to equal the target's
	 * current values is still non-empty.
	 */
	public boolean isEmpty() {
		return this._changed == 0L;
	}
	/**
	 * The generic overload always throws UnsupportedOperationException; changes are applied only
	 * through the OcoPair overload.
	 */
	public void applyTo(BusinessObject value) {
		throw new UnsupportedOperationException();
	}
	/**
	 * Writes each recorded value into target through its setters, in flag order. target must be an
	 * OcoPairImpl, because it is cast to reach its limit and stop Order objects. Both orders'
	 * interceptors are detached while the setters run. Each original interceptor gets one
	 * before-call and one after-call around the whole batch, with the scope object that its
	 * before-call returned passed back to the after-call.
	 */
	public void applyTo(OcoPair target) {
		BusinessObject.Interceptor oldLimitOrderInterceptor;
		BusinessObject.Interceptor oldStopOrderInterceptor;
		Object limitOrderScope;
		Object stopOrderScope;
		// An empty delta returns before touching the orders or their interceptors, so no callbacks
		// fire.
		if (this._changed == 0L) {
			return;
		}
		// These casts and the Order lookups happen outside the try, so a failure here leaves every
		// interceptor untouched.
		Order limitOrder = ((OcoPairImpl)target).getLimitOrderValue();
		Order stopOrder = ((OcoPairImpl)target).getStopOrderValue();
		// Saved so the finally block can put them back.
		oldLimitOrderInterceptor = limitOrder._getInterceptor();
		oldStopOrderInterceptor = stopOrder._getInterceptor();
		// Detached before the before-change callback, so that callback and every setter run with
		// no interceptor installed on either order.
		limitOrder._setInterceptor(null);
		stopOrder._setInterceptor(null);
		// The scope is opaque here and is only passed back to businessObjectAfterTransientChange.
		// With no interceptor there is no scope and nothing is called.
		limitOrderScope = oldLimitOrderInterceptor == null ? null : oldLimitOrderInterceptor.businessObjectBeforeTransientChange(limitOrder);
		stopOrderScope = oldStopOrderInterceptor == null ? null : oldStopOrderInterceptor.businessObjectBeforeTransientChange(stopOrder);
		// If a setter throws, the earlier properties stay applied and the later ones are not, but
		// the finally block still restores both interceptors and makes their after-calls.
		try {
			if ((this._changed & SYMBOL_CHANGED) != 0L) {
				target.setSymbol(this._symbol);
			}
			if ((this._changed & SWAP_SPEC_CHANGED) != 0L) {
				target.setSwapSpec(this._swapSpec);
			}
			if ((this._changed & ROOM_CHANGED) != 0L) {
				target.setRoom(this._room);
			}
			if ((this._changed & SIZE_CHANGED) != 0L) {
				target.setSize(this._size);
			}
			if ((this._changed & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
				target.setLimitOrderSizeToShow(this._limitOrderSizeToShow);
			}
			if ((this._changed & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
				target.setStopOrderSizeToShow(this._stopOrderSizeToShow);
			}
			if ((this._changed & CASH_SIZE_CHANGED) != 0L) {
				target.setCashSize(this._cashSize);
			}
			if ((this._changed & LIMIT_PRICE_CHANGED) != 0L) {
				target.setLimitPrice(this._limitPrice);
			}
			if ((this._changed & STOP_PRICE_CHANGED) != 0L) {
				target.setStopPrice(this._stopPrice);
			}
			if ((this._changed & STOP_LIMIT_PRICE_CHANGED) != 0L) {
				target.setStopLimitPrice(this._stopLimitPrice);
			}
			if ((this._changed & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
				target.setMatchSizeIncrement(this._matchSizeIncrement);
			}
			if ((this._changed & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
				target.setMinimumMatchSize(this._minimumMatchSize);
			}
			if ((this._changed & ROUTING_GROUP_MASK_CHANGED) != 0L) {
				target.setRoutingGroupMask(this._routingGroupMask);
			}
			if ((this._changed & TARGET_NODES_CHANGED) != 0L) {
				target.setTargetNodes(this._targetNodes);
			}
			if ((this._changed & TIME_IN_FORCE_CHANGED) != 0L) {
				target.setTimeInForce(this._timeInForce);
			}
			if ((this._changed & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
				target.setKilledOnDisconnect(this._killedOnDisconnect);
			}
			if ((this._changed & EXPIRATION_TIME_CHANGED) != 0L) {
				target.setExpirationTime(this._expirationTime);
			}
			if ((this._changed & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
				target.setLimitOrderClientOrderID(this._limitOrderClientOrderID);
			}
			if ((this._changed & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
				target.setStopOrderClientOrderID(this._stopOrderClientOrderID);
			}
			if ((this._changed & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
				target.setLimitOrderFixData(this._limitOrderFixData);
			}
			if ((this._changed & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
				target.setStopOrderFixData(this._stopOrderFixData);
			}
			if ((this._changed & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
				target.setLimitOrderCustomOrderInfo(this._limitOrderCustomOrderInfo);
			}
			if ((this._changed & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
				target.setStopOrderCustomOrderInfo(this._stopOrderCustomOrderInfo);
			}
			if ((this._changed & ALLOCATION_STRATEGY_CHANGED) != 0L) {
				target.setAllocationStrategy(this._allocationStrategy);
			}
			if ((this._changed & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
				target.setLimitOrderFlags(this._limitOrderFlags);
			}
			if ((this._changed & STOP_ORDER_FLAGS_CHANGED) != 0L) {
				target.setStopOrderFlags(this._stopOrderFlags);
			}
			return;
		} finally {
			// Restores only when there was an interceptor. If there was none, the order had none
			// before null was set, so nothing needs restoring. The interceptor is reattached
			// before its own after-callback runs.
			if (oldLimitOrderInterceptor != null) {
				limitOrder._setInterceptor(oldLimitOrderInterceptor);
				oldLimitOrderInterceptor.businessObjectAfterTransientChange(limitOrder,
					limitOrderScope);
			}
			// The stop order is restored the same way, independently of whether the limit order
			// had an interceptor.
			if (oldStopOrderInterceptor != null) {
				stopOrder._setInterceptor(oldStopOrderInterceptor);
				oldStopOrderInterceptor.businessObjectAfterTransientChange(stopOrder,
					stopOrderScope);
			}
		}
	}
	/**
	 * Raw flag set, read by cloneSubset, join and equals to compare or merge another delta's bits.
	 */
	public long getChanged() {
		return this._changed;
	}
	/**
	 * Returns a new delta holding only the recorded properties whose bits are also in mask; bits
	 * in mask that this delta lacks are ignored. Values are copied by reference. Example: with
	 * SIZE_CHANGED and LIMIT_PRICE_CHANGED recorded, mask 8L gives a delta with only SIZE_CHANGED
	 * and the same size value.
	 */
	public BusinessObjectDelta cloneSubset(long mask) {
		OcoDelta ret = new OcoDelta();
		long localChanged = this.getChanged();
		// Intersecting first means each getter below is called only for a bit that is set, so none
		// of them throws.
		long subsetChanged = localChanged & mask;
		ret._changed = subsetChanged;
		if ((subsetChanged & SYMBOL_CHANGED) != 0L) {
			ret._symbol = this.getNewSymbol();
		}
		if ((subsetChanged & SWAP_SPEC_CHANGED) != 0L) {
			ret._swapSpec = this.getNewSwapSpec();
		}
		if ((subsetChanged & ROOM_CHANGED) != 0L) {
			ret._room = this.getNewRoom();
		}
		if ((subsetChanged & SIZE_CHANGED) != 0L) {
			ret._size = this.getNewSize();
		}
		if ((subsetChanged & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			ret._limitOrderSizeToShow = this.getNewLimitOrderSizeToShow();
		}
		if ((subsetChanged & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			ret._stopOrderSizeToShow = this.getNewStopOrderSizeToShow();
		}
		if ((subsetChanged & CASH_SIZE_CHANGED) != 0L) {
			ret._cashSize = this.getNewCashSize();
		}
		if ((subsetChanged & LIMIT_PRICE_CHANGED) != 0L) {
			ret._limitPrice = this.getNewLimitPrice();
		}
		if ((subsetChanged & STOP_PRICE_CHANGED) != 0L) {
			ret._stopPrice = this.getNewStopPrice();
		}
		if ((subsetChanged & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			ret._stopLimitPrice = this.getNewStopLimitPrice();
		}
		if ((subsetChanged & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			ret._matchSizeIncrement = this.getNewMatchSizeIncrement();
		}
		if ((subsetChanged & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			ret._minimumMatchSize = this.getNewMinimumMatchSize();
		}
		if ((subsetChanged & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			ret._routingGroupMask = this.getNewRoutingGroupMask();
		}
		if ((subsetChanged & TARGET_NODES_CHANGED) != 0L) {
			ret._targetNodes = this.getNewTargetNodes();
		}
		if ((subsetChanged & TIME_IN_FORCE_CHANGED) != 0L) {
			ret._timeInForce = this.getNewTimeInForce();
		}
		if ((subsetChanged & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			ret._killedOnDisconnect = this.getNewKilledOnDisconnect();
		}
		if ((subsetChanged & EXPIRATION_TIME_CHANGED) != 0L) {
			ret._expirationTime = this.getNewExpirationTime();
		}
		if ((subsetChanged & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			ret._limitOrderClientOrderID = this.getNewLimitOrderClientOrderID();
		}
		if ((subsetChanged & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			ret._stopOrderClientOrderID = this.getNewStopOrderClientOrderID();
		}
		if ((subsetChanged & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			ret._limitOrderFixData = this.getNewLimitOrderFixData();
		}
		if ((subsetChanged & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			ret._stopOrderFixData = this.getNewStopOrderFixData();
		}
		if ((subsetChanged & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			ret._limitOrderCustomOrderInfo = this.getNewLimitOrderCustomOrderInfo();
		}
		if ((subsetChanged & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			ret._stopOrderCustomOrderInfo = this.getNewStopOrderCustomOrderInfo();
		}
		if ((subsetChanged & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			ret._allocationStrategy = this.getNewAllocationStrategy();
		}
		if ((subsetChanged & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			ret._limitOrderFlags = this.getNewLimitOrderFlags();
		}
		if ((subsetChanged & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			ret._stopOrderFlags = this.getNewStopOrderFlags();
		}
		return ret;
	}
	/**
	 * other must be an OcoDelta or the cast throws ClassCastException. Because it is placed
	 * second, other's values win for properties that both deltas record.
	 */
	public BusinessObjectDelta join(BusinessObjectDelta other) {
		return OcoDelta.join(new OcoDelta[] { this,
			(OcoDelta)other });
	}
	/**
	 * Joins the whole array in index order, so the last element has the highest priority.
	 */
	public static OcoDelta join(OcoDelta[] p) {
		return OcoDelta.join(p, 0, p.length);
	}
	/**
	 * Merges p[offset] through p[offset+length-1] into one new delta in which each property's
	 * value comes from the highest-indexed delta that records it. A length of 0 returns an empty
	 * delta. Example: p[0] holds size 10 and limit price 5, and p[1] holds size 20. i=1 records
	 * size 20, then i=0 adds only the limit price, giving size 20 and limit price 5.
	 */
	public static OcoDelta join(OcoDelta[] p,int offset,int length) {
		OcoDelta ret = new OcoDelta();
		int i;
		// Walking backwards lets later entries claim a property first; earlier entries then fill
		// only the bits that are still clear.
		for (i = offset + length - 1; i >= offset; i--) {
			OcoDelta jp = p[i];
			long jpChanged = jp.getChanged();
			// These are the bits jp records that no later delta has already supplied. Only these
			// are copied, so a value already taken from a later delta is never overwritten.
			long updateChanged = jpChanged & ~ret._changed;
			if ((updateChanged & SYMBOL_CHANGED) != 0L) {
				ret._symbol = jp.getNewSymbol();
			}
			if ((updateChanged & SWAP_SPEC_CHANGED) != 0L) {
				ret._swapSpec = jp.getNewSwapSpec();
			}
			if ((updateChanged & ROOM_CHANGED) != 0L) {
				ret._room = jp.getNewRoom();
			}
			if ((updateChanged & SIZE_CHANGED) != 0L) {
				ret._size = jp.getNewSize();
			}
			if ((updateChanged & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
				ret._limitOrderSizeToShow = jp.getNewLimitOrderSizeToShow();
			}
			if ((updateChanged & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
				ret._stopOrderSizeToShow = jp.getNewStopOrderSizeToShow();
			}
			if ((updateChanged & CASH_SIZE_CHANGED) != 0L) {
				ret._cashSize = jp.getNewCashSize();
			}
			if ((updateChanged & LIMIT_PRICE_CHANGED) != 0L) {
				ret._limitPrice = jp.getNewLimitPrice();
			}
			if ((updateChanged & STOP_PRICE_CHANGED) != 0L) {
				ret._stopPrice = jp.getNewStopPrice();
			}
			if ((updateChanged & STOP_LIMIT_PRICE_CHANGED) != 0L) {
				ret._stopLimitPrice = jp.getNewStopLimitPrice();
			}
			if ((updateChanged & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
				ret._matchSizeIncrement = jp.getNewMatchSizeIncrement();
			}
			if ((updateChanged & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
				ret._minimumMatchSize = jp.getNewMinimumMatchSize();
			}
			if ((updateChanged & ROUTING_GROUP_MASK_CHANGED) != 0L) {
				ret._routingGroupMask = jp.getNewRoutingGroupMask();
			}
			if ((updateChanged & TARGET_NODES_CHANGED) != 0L) {
				ret._targetNodes = jp.getNewTargetNodes();
			}
			if ((updateChanged & TIME_IN_FORCE_CHANGED) != 0L) {
				ret._timeInForce = jp.getNewTimeInForce();
			}
			if ((updateChanged & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
				ret._killedOnDisconnect = jp.getNewKilledOnDisconnect();
			}
			if ((updateChanged & EXPIRATION_TIME_CHANGED) != 0L) {
				ret._expirationTime = jp.getNewExpirationTime();
			}
			if ((updateChanged & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
				ret._limitOrderClientOrderID = jp.getNewLimitOrderClientOrderID();
			}
			if ((updateChanged & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
				ret._stopOrderClientOrderID = jp.getNewStopOrderClientOrderID();
			}
			if ((updateChanged & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
				ret._limitOrderFixData = jp.getNewLimitOrderFixData();
			}
			if ((updateChanged & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
				ret._stopOrderFixData = jp.getNewStopOrderFixData();
			}
			if ((updateChanged & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
				ret._limitOrderClientOrderID = jp.getNewLimitOrderClientOrderID();
			}
			if ((updateChanged & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
				ret._stopOrderClientOrderID = jp.getNewStopOrderClientOrderID();
			}
			if ((updateChanged & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
				ret._limitOrderFixData = jp.getNewLimitOrderFixData();
			}
			if ((updateChanged & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
				ret._stopOrderFixData = jp.getNewStopOrderFixData();
			}
			if ((updateChanged & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
				ret._limitOrderCustomOrderInfo = jp.getNewLimitOrderCustomOrderInfo();
			}
			if ((updateChanged & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
				ret._stopOrderCustomOrderInfo = jp.getNewStopOrderCustomOrderInfo();
			}
			if ((updateChanged & ALLOCATION_STRATEGY_CHANGED) != 0L) {
				ret._allocationStrategy = jp.getNewAllocationStrategy();
			}
			if ((updateChanged & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
				ret._limitOrderFlags = jp.getNewLimitOrderFlags();
			}
			if ((updateChanged & STOP_ORDER_FLAGS_CHANGED) != 0L) {
				ret._stopOrderFlags = jp.getNewStopOrderFlags();
			}
			// All of jp's bits are ORed in after the copying, so the exclusion above considers
			// only deltas processed before jp.
			ret._changed |= jpChanged;
		}
		return ret;
	}
	/**
	 * Appends the names of the properties whose bits are in which, not in _changed, in flag order
	 * and separated by optDelim, then returns buf for chaining. Example: which = SIZE_CHANGED |
	 * LIMIT_PRICE_CHANGED with optDelim ", " appends "size, limitPrice". A which of 0 leaves buf
	 * unchanged.
	 */
	public StringBuilder appendFieldNames(StringBuilder buf,long which,
		String optDelim)
	{
		boolean first;
		// first suppresses the delimiter before the first name, so no delimiter is added at the
		// start or the end.
		first = true;
		if ((which & SYMBOL_CHANGED) != 0L) {
			if (!first) {
				// StringBuilder appends a null optDelim as the text "null".
				buf.append(optDelim);
			}
			first = false;
			buf.append("symbol");
		}
		if ((which & SWAP_SPEC_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("swapSpec");
		}
		if ((which & ROOM_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("room");
		}
		if ((which & SIZE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("size");
		}
		if ((which & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderSizeToShow");
		}
		if ((which & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderSizeToShow");
		}
		if ((which & CASH_SIZE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("cashSize");
		}
		if ((which & LIMIT_PRICE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitPrice");
		}
		if ((which & STOP_PRICE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopPrice");
		}
		if ((which & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopLimitPrice");
		}
		if ((which & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("matchSizeIncrement");
		}
		if ((which & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("minimumMatchSize");
		}
		if ((which & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("routingGroupMask");
		}
		if ((which & TARGET_NODES_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("targetNodes");
		}
		if ((which & TIME_IN_FORCE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("timeInForce");
		}
		if ((which & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("killedOnDisconnect");
		}
		if ((which & EXPIRATION_TIME_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("expirationTime");
		}
		if ((which & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderClientOrderID");
		}
		if ((which & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderClientOrderID");
		}
		if ((which & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderFixData");
		}
		if ((which & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderFixData");
		}
		if ((which & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderCustomOrderInfo");
		}
		if ((which & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderCustomOrderInfo");
		}
		if ((which & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("allocationStrategy");
		}
		if ((which & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderFlags");
		}
		if ((which & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderFlags");
		}
		return buf;
	}
	/**
	 * Works like appendFieldNames, but each entry is the name, then optAfterFieldName, then the
	 * new value as StringBuilder renders it, with "null" for null. Values are read through the
	 * getters, so every bit in which must also be set in this delta. Otherwise
	 * IllegalStateException is thrown partway through, after the earlier entries have already been
	 * appended to buf.
	 */
	public StringBuilder appendFieldValues(StringBuilder buf,long which,
		String optDelim,String optAfterFieldName)
	{
		boolean first;
		first = true;
		if ((which & SYMBOL_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			// Example: with optAfterFieldName "=" and symbol "ABC" recorded, this appends
			// "symbol=ABC".
			buf.append("symbol").append(optAfterFieldName).append(this
					.getNewSymbol());
		}
		if ((which & SWAP_SPEC_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("swapSpec").append(optAfterFieldName).append(this
					.getNewSwapSpec());
		}
		if ((which & ROOM_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("room").append(optAfterFieldName).append(this
					.getNewRoom());
		}
		if ((which & SIZE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("size").append(optAfterFieldName).append(this
					.getNewSize());
		}
		if ((which & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderSizeToShow").append(optAfterFieldName)
				.append(this.getNewLimitOrderSizeToShow());
		}
		if ((which & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderSizeToShow").append(optAfterFieldName)
				.append(this.getNewStopOrderSizeToShow());
		}
		if ((which & CASH_SIZE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("cashSize").append(optAfterFieldName).append(this
					.getNewCashSize());
		}
		if ((which & LIMIT_PRICE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitPrice").append(optAfterFieldName).append(this
					.getNewLimitPrice());
		}
		if ((which & STOP_PRICE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopPrice").append(optAfterFieldName).append(this
					.getNewStopPrice());
		}
		if ((which & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopLimitPrice").append(optAfterFieldName).append(this
					.getNewStopLimitPrice());
		}
		if ((which & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("matchSizeIncrement").append(optAfterFieldName)
				.append(this.getNewMatchSizeIncrement());
		}
		if ((which & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("minimumMatchSize").append(optAfterFieldName).append(this
					.getNewMinimumMatchSize());
		}
		if ((which & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("routingGroupMask").append(optAfterFieldName).append(this
					.getNewRoutingGroupMask());
		}
		if ((which & TARGET_NODES_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("targetNodes").append(optAfterFieldName).append(this
					.getNewTargetNodes());
		}
		if ((which & TIME_IN_FORCE_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			// Appended as the character itself rather than its number, because
			// StringBuilder.append(char) is the overload chosen.
			buf.append("timeInForce").append(optAfterFieldName).append(this
					.getNewTimeInForce());
		}
		if ((which & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			// Appended as "true" or "false".
			buf.append("killedOnDisconnect").append(optAfterFieldName)
				.append(this.getNewKilledOnDisconnect());
		}
		if ((which & EXPIRATION_TIME_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			// Appended as the raw millisecond count, without the ISO form that encodeToElement
			// adds.
			buf.append("expirationTime").append(optAfterFieldName).append(this
					.getNewExpirationTime());
		}
		if ((which & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderClientOrderID").append(optAfterFieldName)
				.append(this.getNewLimitOrderClientOrderID());
		}
		if ((which & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderClientOrderID").append(optAfterFieldName)
				.append(this.getNewStopOrderClientOrderID());
		}
		if ((which & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderFixData").append(optAfterFieldName).append(this
					.getNewLimitOrderFixData());
		}
		if ((which & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderFixData").append(optAfterFieldName).append(this
					.getNewStopOrderFixData());
		}
		if ((which & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderCustomOrderInfo").append(optAfterFieldName)
				.append(this.getNewLimitOrderCustomOrderInfo());
		}
		if ((which & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderCustomOrderInfo").append(optAfterFieldName)
				.append(this.getNewStopOrderCustomOrderInfo());
		}
		if ((which & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("allocationStrategy").append(optAfterFieldName).append(this
					.getNewAllocationStrategy());
		}
		if ((which & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("limitOrderFlags").append(optAfterFieldName).append(this
					.getNewLimitOrderFlags());
		}
		if ((which & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			if (!first) {
				buf.append(optDelim);
			}
			first = false;
			buf.append("stopOrderFlags").append(optAfterFieldName).append(this
					.getNewStopOrderFlags());
		}
		return buf;
	}
	/**
	 * Refills an instance made with the public no-argument constructor. It reads the flag set
	 * first, then exactly the fields whose bits are set, in the order writeExternal wrote them.
	 * Reading any field out of that order would shift every later one.
	 */
	public void readExternal(ObjectInput input) throws IOException,ClassNotFoundException {
		// Reset because a hash cached from earlier contents would not match once the fields are
		// replaced.
		this._hash = 0;
		// The flag set comes first through IOUtil's packed long helper, mirroring writePackedLong
		// in writeExternal.
		this._changed = IOUtil.readPackedLong(input);
		if ((this._changed & SYMBOL_CHANGED) != 0L) {
			// Object-valued fields go through IOUtil.readObject and are cast, so a stream holding
			// another type throws ClassCastException here.
			this._symbol = (String)IOUtil.readObject(input);
		}
		if ((this._changed & SWAP_SPEC_CHANGED) != 0L) {
			this._swapSpec = (String)IOUtil.readObject(input);
		}
		if ((this._changed & ROOM_CHANGED) != 0L) {
			this._room = (RoomPK)IOUtil.readObject(input);
		}
		if ((this._changed & SIZE_CHANGED) != 0L) {
			this._size = (DecimalValue)IOUtil.readObject(input);
		}
		if ((this._changed & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			this._limitOrderSizeToShow = (DecimalValue)IOUtil
				.readObject(input);
		}
		if ((this._changed & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			this._stopOrderSizeToShow = (DecimalValue)IOUtil
				.readObject(input);
		}
		if ((this._changed & CASH_SIZE_CHANGED) != 0L) {
			this._cashSize = (DecimalValue)IOUtil.readObject(input);
		}
		if ((this._changed & LIMIT_PRICE_CHANGED) != 0L) {
			this._limitPrice = (DecimalValue)IOUtil.readObject(input);
		}
		if ((this._changed & STOP_PRICE_CHANGED) != 0L) {
			this._stopPrice = (DecimalValue)IOUtil.readObject(input);
		}
		if ((this._changed & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			this._stopLimitPrice = (DecimalValue)IOUtil.readObject(
					input);
		}
		if ((this._changed & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			this._matchSizeIncrement = (DecimalValue)IOUtil
				.readObject(input);
		}
		if ((this._changed & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			this._minimumMatchSize = (DecimalValue)IOUtil.readObject(
					input);
		}
		if ((this._changed & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			// Int properties use IOUtil's packed int helper instead of the object path used for
			// strings, decimals, rooms and node sets.
			this._routingGroupMask = IOUtil.readPackedInt(input);
		}
		if ((this._changed & TARGET_NODES_CHANGED) != 0L) {
			this._targetNodes = (NodePKSet)IOUtil.readObject(input);
		}
		if ((this._changed & TIME_IN_FORCE_CHANGED) != 0L) {
			// Read as an unsigned int and narrowed to char, matching the & 0xFFFF in
			// writeExternal. Example: 'A' goes out as 65 and comes back as 'A'.
			this._timeInForce = (char)IOUtil.readPackedUnsignedInt(
					input);
		}
		if ((this._changed & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			// The boolean goes through ObjectInput directly, matching output.writeBoolean.
			this._killedOnDisconnect = input.readBoolean();
		}
		if ((this._changed & EXPIRATION_TIME_CHANGED) != 0L) {
			// Uses the same packed long helper as the flag set.
			this._expirationTime = IOUtil.readPackedLong(input);
		}
		if ((this._changed & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			this._limitOrderClientOrderID = (String)IOUtil.readObject(
					input);
		}
		if ((this._changed & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			this._stopOrderClientOrderID = (String)IOUtil.readObject(
					input);
		}
		if ((this._changed & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			this._limitOrderFixData = (String)IOUtil.readObject(
					input);
		}
		if ((this._changed & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			this._stopOrderFixData = (String)IOUtil.readObject(
					input);
		}
		if ((this._changed & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			this._limitOrderCustomOrderInfo = (String)IOUtil.readObject(
					input);
		}
		if ((this._changed & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			this._stopOrderCustomOrderInfo = (String)IOUtil.readObject(
					input);
		}
		if ((this._changed & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			this._allocationStrategy = (String)IOUtil.readObject(input);
		}
		if ((this._changed & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			this._limitOrderFlags = IOUtil.readPackedInt(input);
		}
		if ((this._changed & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			this._stopOrderFlags = IOUtil.readPackedInt(input);
		}
		return;
	}
	/**
	 * Writes the flag set and then the recorded fields in flag order. Any change here must be
	 * mirrored in readExternal, because the reader finds each field only by its position after the
	 * flag set.
	 */
	public void writeExternal(ObjectOutput output) throws IOException  {
		IOUtil.writePackedLong(output, this._changed);
		if ((this._changed & SYMBOL_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._symbol);
		}
		if ((this._changed & SWAP_SPEC_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._swapSpec);
		}
		if ((this._changed & ROOM_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._room);
		}
		if ((this._changed & SIZE_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._size);
		}
		if ((this._changed & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._limitOrderSizeToShow);
		}
		if ((this._changed & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._stopOrderSizeToShow);
		}
		if ((this._changed & CASH_SIZE_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._cashSize);
		}
		if ((this._changed & LIMIT_PRICE_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._limitPrice);
		}
		if ((this._changed & STOP_PRICE_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._stopPrice);
		}
		if ((this._changed & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._stopLimitPrice);
		}
		if ((this._changed & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._matchSizeIncrement);
		}
		if ((this._changed & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._minimumMatchSize);
		}
		if ((this._changed & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			IOUtil.writePackedInt(output, this._routingGroupMask);
		}
		if ((this._changed & TARGET_NODES_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._targetNodes);
		}
		if ((this._changed & TIME_IN_FORCE_CHANGED) != 0L) {
			// Keeping only the low 16 bits matches the (char) cast in readExternal.
			IOUtil.writePackedUnsignedInt(output, (int)this._timeInForce &
				0xFFFF
				);
		}
		if ((this._changed & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			output.writeBoolean(this._killedOnDisconnect);
		}
		if ((this._changed & EXPIRATION_TIME_CHANGED) != 0L) {
			IOUtil.writePackedLong(output, this._expirationTime);
		}
		if ((this._changed & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._limitOrderClientOrderID);
		}
		if ((this._changed & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._stopOrderClientOrderID);
		}
		if ((this._changed & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._limitOrderFixData);
		}
		if ((this._changed & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._stopOrderFixData);
		}
		if ((this._changed & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._limitOrderCustomOrderInfo);
		}
		if ((this._changed & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._stopOrderCustomOrderInfo);
		}
		if ((this._changed & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			IOUtil.writeObject(output, this._allocationStrategy);
		}
		if ((this._changed & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			IOUtil.writePackedInt(output, this._limitOrderFlags);
		}
		if ((this._changed & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			IOUtil.writePackedInt(output, this._stopOrderFlags);
		}
	}
	/**
	 * Shared instance returned by getPacker for the packed codec.
	 */
	public static final OcoDelta.P PACKER = new OcoDelta.P();
	public Packer getPacker() {
		return PACKER;
	}
	/**
	 * Adapter that exposes _readPackedImpl and _writePackedImpl through the Packer interface.
	 */
	public static class P extends AbstractPacker {
		@Override
		public Object readPacked(PackedDataSource input) throws IOException,ClassNotFoundException {
			return OcoDelta._readPackedImpl(input);
		}
		public void writePacked(PackedDataSink output,Object value) throws
			IOException
		{
			// A value that is neither null nor an OcoDelta throws ClassCastException here. null
			// passes through and is written as the null marker.
			OcoDelta._writePackedImpl(output, (OcoDelta)value);
			return;
		}
	}
	/**
	 * Reads the packed form: an int version, then the flag set as a full long, then each recorded
	 * field in flag order. Unlike readExternal, it reads primitives at fixed widths (readInt,
	 * readChar, readBoolean, readLong) and objects through their own packers. A null marker
	 * returns null instead of a delta.
	 */
	static OcoDelta _readPackedImpl(PackedDataSource input) throws
		IOException,ClassNotFoundException
	{
		OcoDelta ret;
		long mask;
		mask = 0L;
		int version = input.readInt();
		// The complement of the version marks a packed null; _writePackedImpl writes it for a null
		// value.
		if (version == -126633309) {
			return null;
		}
		// Any other leading int means the data is not this packed form, so reading stops with
		// StreamCorruptedException instead of misreading the fields.
		if (version != 126633308) {
			throw new StreamCorruptedException("expected version 126633308 got " +
				version);
		}
		ret = new OcoDelta();
		mask = input.readLong();
		// The mask becomes _changed as read and decides which of the reads below happen.
		ret._changed = mask;
		if ((mask & SYMBOL_CHANGED) != 0L) {
			// Strings use StringPacker and rooms, decimals and node sets use their types' PACKER,
			// so each field's encoding is defined by that packer.
			ret._symbol = (String)StringPacker.INSTANCE.readPacked(input);
		}
		if ((mask & SWAP_SPEC_CHANGED) != 0L) {
			ret._swapSpec = (String)StringPacker.INSTANCE.readPacked(input);
		}
		if ((mask & ROOM_CHANGED) != 0L) {
			ret._room = (RoomPK)RoomPK.PACKER.readPacked(input);
		}
		if ((mask & SIZE_CHANGED) != 0L) {
			ret._size = (DecimalValue)DecimalValue.PACKER.readPacked(input);
		}
		if ((mask & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			ret._limitOrderSizeToShow = (DecimalValue)DecimalValue.PACKER
				.readPacked(input);
		}
		if ((mask & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			ret._stopOrderSizeToShow = (DecimalValue)DecimalValue.PACKER
				.readPacked(input);
		}
		if ((mask & CASH_SIZE_CHANGED) != 0L) {
			ret._cashSize = (DecimalValue)DecimalValue.PACKER.readPacked(
					input);
		}
		if ((mask & LIMIT_PRICE_CHANGED) != 0L) {
			ret._limitPrice = (DecimalValue)DecimalValue.PACKER.readPacked(
					input);
		}
		if ((mask & STOP_PRICE_CHANGED) != 0L) {
			ret._stopPrice = (DecimalValue)DecimalValue.PACKER.readPacked(
					input);
		}
		if ((mask & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			ret._stopLimitPrice = (DecimalValue)DecimalValue.PACKER
				.readPacked(input);
		}
		if ((mask & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			ret._matchSizeIncrement = (DecimalValue)DecimalValue.PACKER
				.readPacked(input);
		}
		if ((mask & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			ret._minimumMatchSize = (DecimalValue)DecimalValue.PACKER
				.readPacked(input);
		}
		if ((mask & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			// Read as a fixed four-byte int, unlike the packed int used in readExternal.
			ret._routingGroupMask = input.readInt();
		}
		if ((mask & TARGET_NODES_CHANGED) != 0L) {
			ret._targetNodes = (NodePKSet)NodePKSet.PACKER.readPacked(input);
		}
		if ((mask & TIME_IN_FORCE_CHANGED) != 0L) {
			// The char is read directly, with no masking needed.
			ret._timeInForce = input.readChar();
		}
		if ((mask & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			ret._killedOnDisconnect = input.readBoolean();
		}
		if ((mask & EXPIRATION_TIME_CHANGED) != 0L) {
			ret._expirationTime = input.readLong();
		}
		if ((mask & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			ret._limitOrderClientOrderID = (String)StringPacker.INSTANCE
				.readPacked(input);
		}
		if ((mask & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			ret._stopOrderClientOrderID = (String)StringPacker.INSTANCE
				.readPacked(input);
		}
		if ((mask & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			ret._limitOrderFixData = (String)StringPacker.INSTANCE.readPacked(
					input);
		}
		if ((mask & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			ret._stopOrderFixData = (String)StringPacker.INSTANCE.readPacked(
					input);
		}
		if ((mask & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			ret._limitOrderCustomOrderInfo = (String)StringPacker.INSTANCE
				.readPacked(input);
		}
		if ((mask & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			ret._stopOrderCustomOrderInfo = (String)StringPacker.INSTANCE
				.readPacked(input);
		}
		if ((mask & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			ret._allocationStrategy = (String)StringPacker.INSTANCE.readPacked(
					input);
		}
		if ((mask & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			ret._limitOrderFlags = input.readInt();
		}
		if ((mask & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			ret._stopOrderFlags = input.readInt();
		}
		return ret;
	}
	/**
	 * Writes the layout that _readPackedImpl reads. The two must list the fields in the same order
	 * and with the same widths.
	 */
	static void _writePackedImpl(PackedDataSink output,OcoDelta value) throws
		IOException
	{
		long mask;
		mask = 0L;
		// null is encoded as the version's complement alone, with no mask and no fields.
		if (value == null) {
			output.writeInt(-126633309);
			return;
		}
		output.writeInt(126633308);
		mask = value._changed;
		// The whole 64-bit mask is written, even though only the low 26 bits are used as flags.
		output.writeLong(mask);
		if ((mask & SYMBOL_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._symbol);
		}
		if ((mask & SWAP_SPEC_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._swapSpec);
		}
		if ((mask & ROOM_CHANGED) != 0L) {
			RoomPK.PACKER.writePacked(output, value._room);
		}
		if ((mask & SIZE_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._size);
		}
		if ((mask & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._limitOrderSizeToShow);
		}
		if ((mask & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._stopOrderSizeToShow);
		}
		if ((mask & CASH_SIZE_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._cashSize);
		}
		if ((mask & LIMIT_PRICE_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._limitPrice);
		}
		if ((mask & STOP_PRICE_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._stopPrice);
		}
		if ((mask & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._stopLimitPrice);
		}
		if ((mask & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._matchSizeIncrement);
		}
		if ((mask & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			DecimalValue.PACKER.writePacked(output, value._minimumMatchSize);
		}
		if ((mask & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			output.writeInt(value._routingGroupMask);
		}
		if ((mask & TARGET_NODES_CHANGED) != 0L) {
			NodePKSet.PACKER.writePacked(output, value._targetNodes);
		}
		if ((mask & TIME_IN_FORCE_CHANGED) != 0L) {
			// The char is written at fixed width, mirroring input.readChar.
			output.writeChar(value._timeInForce);
		}
		if ((mask & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			output.writeBoolean(value._killedOnDisconnect);
		}
		if ((mask & EXPIRATION_TIME_CHANGED) != 0L) {
			output.writeLong(value._expirationTime);
		}
		if ((mask & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._limitOrderClientOrderID);
		}
		if ((mask & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._stopOrderClientOrderID);
		}
		if ((mask & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._limitOrderFixData);
		}
		if ((mask & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._stopOrderFixData);
		}
		if ((mask & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._limitOrderCustomOrderInfo);
		}
		if ((mask & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._stopOrderCustomOrderInfo);
		}
		if ((mask & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			StringPacker.INSTANCE.writePacked(output, value._allocationStrategy);
		}
		if ((mask & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			output.writeInt(value._limitOrderFlags);
		}
		if ((mask & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			output.writeInt(value._stopOrderFlags);
		}
		return;
	}
	/**
	 * Two deltas are equal only when they record exactly the same properties with equal values;
	 * values of unrecorded fields are ignored. A null or non-OcoDelta argument gives false.
	 */
	public boolean equals(Object other) {
		OcoDelta theOther;
		if (!(other instanceof OcoDelta)) {
			return false;
		}
		theOther = (OcoDelta)other;
		// Matching flag sets are checked first so that every getter called on theOther below has
		// its bit set and cannot throw IllegalStateException.
		if (this.getChanged() != theOther.getChanged()) {
			return false;
		}
		OcoDelta self;
		String thisSymbol;
		String theOtherSymbol;
		String thisSwapSpec;
		String theOtherSwapSpec;
		RoomPK thisRoom;
		RoomPK theOtherRoom;
		DecimalValue thisSize;
		DecimalValue theOtherSize;
		DecimalValue thisLimitOrderSizeToShow;
		DecimalValue theOtherLimitOrderSizeToShow;
		DecimalValue thisStopOrderSizeToShow;
		DecimalValue theOtherStopOrderSizeToShow;
		DecimalValue thisCashSize;
		DecimalValue theOtherCashSize;
		DecimalValue thisLimitPrice;
		DecimalValue theOtherLimitPrice;
		DecimalValue thisStopPrice;
		DecimalValue theOtherStopPrice;
		DecimalValue thisStopLimitPrice;
		DecimalValue theOtherStopLimitPrice;
		DecimalValue thisMatchSizeIncrement;
		DecimalValue theOtherMatchSizeIncrement;
		DecimalValue thisMinimumMatchSize;
		DecimalValue theOtherMinimumMatchSize;
		NodePKSet thisTargetNodes;
		NodePKSet theOtherTargetNodes;
		String thisLimitOrderClientOrderID;
		String theOtherLimitOrderClientOrderID;
		String thisStopOrderClientOrderID;
		String theOtherStopOrderClientOrderID;
		String thisLimitOrderFixData;
		String theOtherLimitOrderFixData;
		String thisStopOrderFixData;
		String theOtherStopOrderFixData;
		String thisLimitOrderCustomOrderInfo;
		String theOtherLimitOrderCustomOrderInfo;
		String thisStopOrderCustomOrderInfo;
		String theOtherStopOrderCustomOrderInfo;
		String thisAllocationStrategy;
		String theOtherAllocationStrategy;
		self = this;
		// Each clause is true when the property is unrecorded, or both values are the same
		// reference, or both are non-null and equals. A null on only one side makes the deltas
		// unequal. Example: both record a symbol of null, which is the same reference, so they are
		// equal; one records null and the other "X", so they are not.
		return ((this._changed & SYMBOL_CHANGED) == 0L
				|| (thisSymbol = self.getNewSymbol()) == (theOtherSymbol = theOther.getNewSymbol())
				|| thisSymbol != null && theOtherSymbol != null && thisSymbol.equals(theOtherSymbol))
			&& ((this._changed & SWAP_SPEC_CHANGED) == 0L
				|| (thisSwapSpec = self.getNewSwapSpec()) == (theOtherSwapSpec = theOther.getNewSwapSpec())
				|| thisSwapSpec != null && theOtherSwapSpec != null && thisSwapSpec.equals(theOtherSwapSpec))
			&& ((this._changed & ROOM_CHANGED) == 0L
				|| (thisRoom = self.getNewRoom()) == (theOtherRoom = theOther.getNewRoom())
				|| thisRoom != null && theOtherRoom != null && thisRoom.equals(theOtherRoom))
			&& ((this._changed & SIZE_CHANGED) == 0L
				|| (thisSize = self.getNewSize()) == (theOtherSize = theOther.getNewSize())
				|| thisSize != null && theOtherSize != null && thisSize.equals(theOtherSize))
			&& ((this._changed & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) == 0L
				|| (thisLimitOrderSizeToShow = self.getNewLimitOrderSizeToShow())
					== (theOtherLimitOrderSizeToShow = theOther.getNewLimitOrderSizeToShow())
				|| thisLimitOrderSizeToShow != null && theOtherLimitOrderSizeToShow != null
					&& thisLimitOrderSizeToShow.equals(theOtherLimitOrderSizeToShow))
			&& ((this._changed & STOP_ORDER_SIZE_TO_SHOW_CHANGED) == 0L
				|| (thisStopOrderSizeToShow = self.getNewStopOrderSizeToShow())
					== (theOtherStopOrderSizeToShow = theOther.getNewStopOrderSizeToShow())
				|| thisStopOrderSizeToShow != null && theOtherStopOrderSizeToShow != null
					&& thisStopOrderSizeToShow.equals(theOtherStopOrderSizeToShow))
			&& ((this._changed & CASH_SIZE_CHANGED) == 0L
				|| (thisCashSize = self.getNewCashSize()) == (theOtherCashSize = theOther.getNewCashSize())
				|| thisCashSize != null && theOtherCashSize != null && thisCashSize.equals(theOtherCashSize))
			&& ((this._changed & LIMIT_PRICE_CHANGED) == 0L
				|| (thisLimitPrice = self.getNewLimitPrice()) == (theOtherLimitPrice = theOther.getNewLimitPrice())
				|| thisLimitPrice != null && theOtherLimitPrice != null && thisLimitPrice.equals(theOtherLimitPrice))
			&& ((this._changed & STOP_PRICE_CHANGED) == 0L
				|| (thisStopPrice = self.getNewStopPrice()) == (theOtherStopPrice = theOther.getNewStopPrice())
				|| thisStopPrice != null && theOtherStopPrice != null && thisStopPrice.equals(theOtherStopPrice))
			&& ((this._changed & STOP_LIMIT_PRICE_CHANGED) == 0L
				|| (thisStopLimitPrice = self.getNewStopLimitPrice())
					== (theOtherStopLimitPrice = theOther.getNewStopLimitPrice())
				|| thisStopLimitPrice != null && theOtherStopLimitPrice != null
					&& thisStopLimitPrice.equals(theOtherStopLimitPrice))
			&& ((this._changed & MATCH_SIZE_INCREMENT_CHANGED) == 0L
				|| (thisMatchSizeIncrement = self.getNewMatchSizeIncrement())
					== (theOtherMatchSizeIncrement = theOther.getNewMatchSizeIncrement())
				|| thisMatchSizeIncrement != null && theOtherMatchSizeIncrement != null
					&& thisMatchSizeIncrement.equals(theOtherMatchSizeIncrement))
			&& ((this._changed & MINIMUM_MATCH_SIZE_CHANGED) == 0L
				|| (thisMinimumMatchSize = self.getNewMinimumMatchSize())
					== (theOtherMinimumMatchSize = theOther.getNewMinimumMatchSize())
				|| thisMinimumMatchSize != null && theOtherMinimumMatchSize != null
					&& thisMinimumMatchSize.equals(theOtherMinimumMatchSize))
			&& ((this._changed & ROUTING_GROUP_MASK_CHANGED) == 0L
				|| self.getNewRoutingGroupMask() == theOther.getNewRoutingGroupMask())
			&& ((this._changed & TARGET_NODES_CHANGED) == 0L
				|| (thisTargetNodes = self.getNewTargetNodes()) == (theOtherTargetNodes = theOther.getNewTargetNodes())
				|| thisTargetNodes != null && theOtherTargetNodes != null && thisTargetNodes.equals(theOtherTargetNodes))
			&& ((this._changed & TIME_IN_FORCE_CHANGED) == 0L
				|| self.getNewTimeInForce() == theOther.getNewTimeInForce())
			&& ((this._changed & KILLED_ON_DISCONNECT_CHANGED) == 0L
				|| self.getNewKilledOnDisconnect() == theOther.getNewKilledOnDisconnect())
			&& ((this._changed & EXPIRATION_TIME_CHANGED) == 0L
				|| self.getNewExpirationTime() == theOther.getNewExpirationTime())
			&& ((this._changed & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) == 0L
				|| (thisLimitOrderClientOrderID = self.getNewLimitOrderClientOrderID())
					== (theOtherLimitOrderClientOrderID = theOther.getNewLimitOrderClientOrderID())
				|| thisLimitOrderClientOrderID != null && theOtherLimitOrderClientOrderID != null
					&& thisLimitOrderClientOrderID.equals(theOtherLimitOrderClientOrderID))
			&& ((this._changed & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) == 0L
				|| (thisStopOrderClientOrderID = self.getNewStopOrderClientOrderID())
					== (theOtherStopOrderClientOrderID = theOther.getNewStopOrderClientOrderID())
				|| thisStopOrderClientOrderID != null && theOtherStopOrderClientOrderID != null
					&& thisStopOrderClientOrderID.equals(theOtherStopOrderClientOrderID))
			&& ((this._changed & LIMIT_ORDER_FIX_DATA_CHANGED) == 0L
				|| (thisLimitOrderFixData = self.getNewLimitOrderFixData())
					== (theOtherLimitOrderFixData = theOther.getNewLimitOrderFixData())
				|| thisLimitOrderFixData != null && theOtherLimitOrderFixData != null
					&& thisLimitOrderFixData.equals(theOtherLimitOrderFixData))
			&& ((this._changed & STOP_ORDER_FIX_DATA_CHANGED) == 0L
				|| (thisStopOrderFixData = self.getNewStopOrderFixData())
					== (theOtherStopOrderFixData = theOther.getNewStopOrderFixData())
				|| thisStopOrderFixData != null && theOtherStopOrderFixData != null
					&& thisStopOrderFixData.equals(theOtherStopOrderFixData))
			&& ((this._changed & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) == 0L
				|| (thisLimitOrderCustomOrderInfo = self.getNewLimitOrderCustomOrderInfo())
					== (theOtherLimitOrderCustomOrderInfo = theOther.getNewLimitOrderCustomOrderInfo())
				|| thisLimitOrderCustomOrderInfo != null && theOtherLimitOrderCustomOrderInfo != null
					&& thisLimitOrderCustomOrderInfo.equals(theOtherLimitOrderCustomOrderInfo))
			&& ((this._changed & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) == 0L
				|| (thisStopOrderCustomOrderInfo = self.getNewStopOrderCustomOrderInfo())
					== (theOtherStopOrderCustomOrderInfo = theOther.getNewStopOrderCustomOrderInfo())
				|| thisStopOrderCustomOrderInfo != null && theOtherStopOrderCustomOrderInfo != null
					&& thisStopOrderCustomOrderInfo.equals(theOtherStopOrderCustomOrderInfo))
			&& ((this._changed & ALLOCATION_STRATEGY_CHANGED) == 0L
				|| (thisAllocationStrategy = self.getNewAllocationStrategy())
					== (theOtherAllocationStrategy = theOther.getNewAllocationStrategy())
				|| thisAllocationStrategy != null && theOtherAllocationStrategy != null
					&& thisAllocationStrategy.equals(theOtherAllocationStrategy))
			&& ((this._changed & LIMIT_ORDER_FLAGS_CHANGED) == 0L
				|| self.getNewLimitOrderFlags() == theOther.getNewLimitOrderFlags())
			&& ((this._changed & STOP_ORDER_FLAGS_CHANGED) == 0L
				|| self.getNewStopOrderFlags() == theOther.getNewStopOrderFlags());
	}
	/**
	 * Mixes the flag set with the hash of each recorded value in flag order and caches the result
	 * in _hash. Unrecorded fields contribute nothing, which keeps the hash consistent with equals.
	 */
	public int hashCode() {
		int localHash = this._hash;
		// Computed once and then served from the cache; withSet*, cloneSubset and join build new
		// instances, so each starts with an empty cache.
		if (localHash == 0) {
			// The multiply binds before the ^, so the seed is the low word XOR (high word * 29).
			// With only the 26 flag bits set the high word is 0, so the seed is just
			// (int)_changed.
			localHash = (int)this._changed ^ (int)(this._changed >> 32) * 29;
			long mask;
			long product;
			String thisSymbol;
			String thisSwapSpec;
			RoomPK thisRoom;
			DecimalValue thisSize;
			DecimalValue thisLimitOrderSizeToShow;
			DecimalValue thisStopOrderSizeToShow;
			DecimalValue thisCashSize;
			DecimalValue thisLimitPrice;
			DecimalValue thisStopPrice;
			DecimalValue thisStopLimitPrice;
			DecimalValue thisMatchSizeIncrement;
			DecimalValue thisMinimumMatchSize;
			NodePKSet thisTargetNodes;
			String thisLimitOrderClientOrderID;
			String thisStopOrderClientOrderID;
			String thisLimitOrderFixData;
			String thisStopOrderFixData;
			String thisLimitOrderCustomOrderInfo;
			String thisStopOrderCustomOrderInfo;
			String thisAllocationStrategy;
			mask = this._changed;
			if ((mask & SYMBOL_CHANGED) != 0L) {
				// Each step multiplies by 137 in long arithmetic, folds the 64-bit product back to
				// 32 bits by XORing its two halves, then XORs in the value's hash, which is 0 for
				// null.
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisSymbol = this.
						getNewSymbol()) ==
					null ? 0 : thisSymbol.hashCode());
			}
			if ((mask & SWAP_SPEC_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisSwapSpec = this.
						getNewSwapSpec()) ==
					null ? 0 : thisSwapSpec.hashCode());
			}
			if ((mask & ROOM_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisRoom = this.
						getNewRoom()) ==
					null ? 0 : thisRoom.hashCode());
			}
			if ((mask & SIZE_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisSize =
					this.getNewSize()) == null ? 0 : thisSize.hashCode());
			}
			if ((mask & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisLimitOrderSizeToShow =
					this.getNewLimitOrderSizeToShow
						()) == null ? 0 : thisLimitOrderSizeToShow.hashCode());
			}
			if ((mask & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisStopOrderSizeToShow =
					this.getNewStopOrderSizeToShow
						()) == null ? 0 : thisStopOrderSizeToShow.hashCode());
			}
			if ((mask & CASH_SIZE_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisCashSize =
					this.getNewCashSize()) == null ? 0 : thisCashSize.hashCode());
			}
			if ((mask & LIMIT_PRICE_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisLimitPrice =
					this.getNewLimitPrice()) == null ? 0 : thisLimitPrice.hashCode());
			}
			if ((mask & STOP_PRICE_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisStopPrice =
					this.getNewStopPrice()) == null ? 0 : thisStopPrice.hashCode());
			}
			if ((mask & STOP_LIMIT_PRICE_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisStopLimitPrice =
					this.getNewStopLimitPrice()) == null ? 0 : thisStopLimitPrice.hashCode());
			}
			if ((mask & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisMatchSizeIncrement =
					this.getNewMatchSizeIncrement
						()) == null ? 0 : thisMatchSizeIncrement.hashCode());
			}
			if ((mask & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisMinimumMatchSize =
					this.getNewMinimumMatchSize
						()) == null ? 0 : thisMinimumMatchSize.hashCode());
			}
			// Example: with only ROUTING_GROUP_MASK_CHANGED and a mask of 5, the seed is 4096.
			// 4096 * 137 = 561152 has a zero high word, and 561152 ^ 5 = 561157.
			if ((mask & ROUTING_GROUP_MASK_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ this.getNewRoutingGroupMask
					();
			}
			if ((mask & TARGET_NODES_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisTargetNodes =
					this.getNewTargetNodes
						()) == null ? 0 : thisTargetNodes.hashCode());
			}
			if ((mask & TIME_IN_FORCE_CHANGED) != 0L) {
				product = localHash * 137L;
				// The char widens to its numeric code before the XOR.
				localHash = (int)product ^ (int)(product >>> 32) ^ this.getNewTimeInForce();
			}
			if ((mask & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
				product = localHash * 137L;
				// A boolean contributes 1 or 0.
				localHash = (int)product ^ (int)(product >>> 32) ^ (this.getNewKilledOnDisconnect
					() ? 1 : 0);
			}
			if ((mask & EXPIRATION_TIME_CHANGED) != 0L) {
				long thisExpirationTime;
				product = localHash * 137L;
				// The long is folded by XORing its low word with its high word; >>> shifts in
				// zeros whatever the sign.
				localHash = (int)product ^ (int)(product >>> 32) ^ (int)((thisExpirationTime = this.
						getNewExpirationTime
						()) ^ thisExpirationTime >>> 32);
			}
			if ((mask & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisLimitOrderClientOrderID =
					this.getNewLimitOrderClientOrderID
						()) == null ? 0 : thisLimitOrderClientOrderID.hashCode());
			}
			if ((mask & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisStopOrderClientOrderID =
					this.getNewStopOrderClientOrderID
						()) == null ? 0 : thisStopOrderClientOrderID.hashCode());
			}
			if ((mask & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisLimitOrderFixData =
					this.getNewLimitOrderFixData
						()) == null ? 0 : thisLimitOrderFixData.hashCode());
			}
			if ((mask & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisStopOrderFixData =
					this.getNewStopOrderFixData
						()) == null ? 0 : thisStopOrderFixData.hashCode());
			}
			if ((mask & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisLimitOrderCustomOrderInfo =
					this.getNewLimitOrderCustomOrderInfo
						()) == null ? 0 : thisLimitOrderCustomOrderInfo.hashCode());
			}
			if ((mask & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisStopOrderCustomOrderInfo =
					this.getNewStopOrderCustomOrderInfo
						()) == null ? 0 : thisStopOrderCustomOrderInfo.hashCode());
			}
			if ((mask & ALLOCATION_STRATEGY_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ ((thisAllocationStrategy =
					this.getNewAllocationStrategy
						()) == null ? 0 : thisAllocationStrategy.hashCode());
			}
			if ((mask & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ this.getNewLimitOrderFlags
					();
			}
			if ((mask & STOP_ORDER_FLAGS_CHANGED) != 0L) {
				product = localHash * 137L;
				localHash = (int)product ^ (int)(product >>> 32) ^ this.getNewStopOrderFlags
					();
			}
			// A computed 0 is replaced by 40 so that 0 can keep meaning not yet computed.
			// Otherwise a delta hashing to 0 would be recomputed on every call.
			this._hash = localHash != 0 ? localHash : 40;
		}
		return this._hash;
	}
	public String toString() {

		// The text form comes from XMLUtil.toDebugString rather than from field-by-field code in
		// this class.
		return XMLUtil.toDebugString(this, 2);
	}
	public String defaultElementName() {
		// Returns null, so this class supplies no element name of its own.
		return null;
	}
	/**
	 * Appends one child per recorded property, named like the field, in flag order. Unrecorded
	 * properties produce no element, and decodeFromElement relies on that to decide which bits to
	 * set.
	 */
	public void encodeToElement(DOMEncoder enc,Element elem) {
		if ((this._changed & SYMBOL_CHANGED) != 0L) {
			// Passing String.class along with the value tells the encoder the declared type even
			// when the value is null.
			elem.appendChild(enc.encode("symbol", String.class, this._symbol));
		}
		if ((this._changed & SWAP_SPEC_CHANGED) != 0L) {
			elem.appendChild(enc.encode("swapSpec", String.class, this._swapSpec));
		}
		if ((this._changed & ROOM_CHANGED) != 0L) {
			elem.appendChild(enc.encode("room", RoomPK.class, this._room));
		}
		if ((this._changed & SIZE_CHANGED) != 0L) {
			elem.appendChild(enc.encode("size", DecimalValue.class, this._size));
		}
		if ((this._changed & LIMIT_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			elem.appendChild(enc.encode("limitOrderSizeToShow",
					DecimalValue.class, this._limitOrderSizeToShow));
		}
		if ((this._changed & STOP_ORDER_SIZE_TO_SHOW_CHANGED) != 0L) {
			elem.appendChild(enc.encode("stopOrderSizeToShow", DecimalValue.class,
					this._stopOrderSizeToShow));
		}
		if ((this._changed & CASH_SIZE_CHANGED) != 0L) {
			elem.appendChild(enc.encode("cashSize", DecimalValue.class, this.
					_cashSize));
		}
		if ((this._changed & LIMIT_PRICE_CHANGED) != 0L) {
			elem.appendChild(enc.encode("limitPrice", DecimalValue.class, this.
					_limitPrice));
		}
		if ((this._changed & STOP_PRICE_CHANGED) != 0L) {
			elem.appendChild(enc.encode("stopPrice", DecimalValue.class, this.
					_stopPrice));
		}
		if ((this._changed & STOP_LIMIT_PRICE_CHANGED) != 0L) {
			elem.appendChild(enc.encode("stopLimitPrice", DecimalValue.class, this.
					_stopLimitPrice));
		}
		if ((this._changed & MATCH_SIZE_INCREMENT_CHANGED) != 0L) {
			elem.appendChild(enc.encode("matchSizeIncrement", DecimalValue.class,
					this._matchSizeIncrement));
		}
		if ((this._changed & MINIMUM_MATCH_SIZE_CHANGED) != 0L) {
			elem.appendChild(enc.encode("minimumMatchSize", DecimalValue.class, this.
					_minimumMatchSize));
		}
		if ((this._changed & ROUTING_GROUP_MASK_CHANGED) != 0L) {
			elem.appendChild(enc.encode("routingGroupMask", int.class,
					this._routingGroupMask));
		}
		if ((this._changed & TARGET_NODES_CHANGED) != 0L) {
			elem.appendChild(enc.encode("targetNodes", NodePKSet.class, this.
					_targetNodes));
		}
		if ((this._changed & TIME_IN_FORCE_CHANGED) != 0L) {
			Element elemTimeInForce;
			// Built by hand instead of through enc.encode. The text is the char in single quotes
			// followed by its name from OrderImpl.getTimeInForceName in parentheses.
			elemTimeInForce = enc.createElement("timeInForce");
			elemTimeInForce.appendChild(enc.createTextNode("'" + this._timeInForce +
					"' (" + (OrderImpl.getTimeInForceName(this._timeInForce)) +
					")"));
			elem.appendChild(elemTimeInForce);
		}
		if ((this._changed & KILLED_ON_DISCONNECT_CHANGED) != 0L) {
			elem.appendChild(enc.encode("killedOnDisconnect", boolean.class,
					this._killedOnDisconnect));
		}
		if ((this._changed & EXPIRATION_TIME_CHANGED) != 0L) {
			Element elemExpirationTime;
			elemExpirationTime = enc.createElement("expirationTime");
			// 0 is written bare. Any other value is written as the millisecond number followed by
			// its StringUtil.milliToISOString rendering in parentheses.
			elemExpirationTime.appendChild(enc.createTextNode(this._expirationTime ==
					0L ? "0" : (this._expirationTime + " (" + StringUtil
						.milliToISOString(this._expirationTime) + ")")));
			elem.appendChild(elemExpirationTime);
		}
		if ((this._changed & LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			elem.appendChild(enc.encode("limitOrderClientOrderID", String.class, this
					._limitOrderClientOrderID));
		}
		if ((this._changed & STOP_ORDER_CLIENT_ORDER_ID_CHANGED) != 0L) {
			elem.appendChild(enc.encode("stopOrderClientOrderID", String.class, this
					._stopOrderClientOrderID));
		}
		if ((this._changed & LIMIT_ORDER_FIX_DATA_CHANGED) != 0L) {
			elem.appendChild(enc.encode("limitOrderFixData", String.class, this.
					_limitOrderFixData));
		}
		if ((this._changed & STOP_ORDER_FIX_DATA_CHANGED) != 0L) {
			elem.appendChild(enc.encode("stopOrderFixData", String.class, this.
					_stopOrderFixData));
		}
		if ((this._changed & LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			elem.appendChild(enc.encode("limitOrderCustomOrderInfo", String.class,
					this._limitOrderCustomOrderInfo));
		}
		if ((this._changed & STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED) != 0L) {
			elem.appendChild(enc.encode("stopOrderCustomOrderInfo", String.class,
					this._stopOrderCustomOrderInfo));
		}
		if ((this._changed & ALLOCATION_STRATEGY_CHANGED) != 0L) {
			elem.appendChild(enc.encode("allocationStrategy", String.class, this.
					_allocationStrategy));
		}
		if ((this._changed & LIMIT_ORDER_FLAGS_CHANGED) != 0L) {
			elem.appendChild(enc.encode("limitOrderFlags", int.class,
					this._limitOrderFlags));
		}
		if ((this._changed & STOP_ORDER_FLAGS_CHANGED) != 0L) {
			elem.appendChild(enc.encode("stopOrderFlags", int.class,
					this._stopOrderFlags));
		}
		return;
	}
	/**
	 * Builds a delta from child elements. For each property whose named child is present, the
	 * child is decoded, taken from elemChildren, and its bit is set; absent children leave their
	 * bits clear. Example: children named size and limitPrice only give a delta with SIZE_CHANGED
	 * | LIMIT_PRICE_CHANGED.
	 */
	public static Object decodeFromElement(DOMDecoder dec,
		DOMDecoder.ElementList elemChildren)
	{
		OcoDelta ret;
		ret = new OcoDelta();
		// peek tests for the child and remove then takes the same child for decoding; the bit is
		// set only after the value is stored.
		if (elemChildren.peek("symbol") != null) {
			ret._symbol = (String)dec.decode(elemChildren.remove("symbol"),
				String.class);
			ret._changed |= SYMBOL_CHANGED;
		}
		if (elemChildren.peek("swapSpec") != null) {
			ret._swapSpec = (String)dec.decode(elemChildren.remove("swapSpec"),
				String.class);
			ret._changed |= SWAP_SPEC_CHANGED;
		}
		if (elemChildren.peek("room") != null) {
			ret._room = (RoomPK)dec.decode(elemChildren.remove("room"), RoomPK.class);
			ret._changed |= ROOM_CHANGED;
		}
		if (elemChildren.peek("size") != null) {
			ret._size = (DecimalValue)dec.decode(elemChildren.remove("size"),
				DecimalValue.class);
			ret._changed |= SIZE_CHANGED;
		}
		if (elemChildren.peek("limitOrderSizeToShow") != null) {
			ret._limitOrderSizeToShow = (DecimalValue)dec.decode(elemChildren
					.remove("limitOrderSizeToShow"), DecimalValue.class);
			ret._changed |= LIMIT_ORDER_SIZE_TO_SHOW_CHANGED;
		}
		if (elemChildren.peek("stopOrderSizeToShow") != null) {
			ret._stopOrderSizeToShow = (DecimalValue)dec.decode(elemChildren
					.remove("stopOrderSizeToShow"), DecimalValue.class);
			ret._changed |= STOP_ORDER_SIZE_TO_SHOW_CHANGED;
		}
		if (elemChildren.peek("cashSize") != null) {
			ret._cashSize = (DecimalValue)dec.decode(elemChildren.remove("cashSize"),
				DecimalValue.class);
			ret._changed |= CASH_SIZE_CHANGED;
		}
		if (elemChildren.peek("limitPrice") != null) {
			ret._limitPrice = (DecimalValue)dec.decode(elemChildren.remove("limitPrice"),
				DecimalValue.class);
			ret._changed |= LIMIT_PRICE_CHANGED;
		}
		if (elemChildren.peek("stopPrice") != null) {
			ret._stopPrice = (DecimalValue)dec.decode(elemChildren.remove("stopPrice"),
				DecimalValue.class);
			ret._changed |= STOP_PRICE_CHANGED;
		}
		if (elemChildren.peek("stopLimitPrice") != null) {
			ret._stopLimitPrice = (DecimalValue)dec.decode(elemChildren
					.remove("stopLimitPrice"), DecimalValue.class);
			ret._changed |= STOP_LIMIT_PRICE_CHANGED;
		}
		if (elemChildren.peek("matchSizeIncrement") != null) {
			ret._matchSizeIncrement = (DecimalValue)dec.decode(elemChildren
					.remove("matchSizeIncrement"), DecimalValue.class);
			ret._changed |= MATCH_SIZE_INCREMENT_CHANGED;
		}
		if (elemChildren.peek("minimumMatchSize") != null) {
			ret._minimumMatchSize = (DecimalValue)dec.decode(elemChildren
					.remove("minimumMatchSize"), DecimalValue.class);
			ret._changed |= MINIMUM_MATCH_SIZE_CHANGED;
		}
		if (elemChildren.peek("routingGroupMask") != null) {
			// Primitive properties are decoded as their boxed types and then unboxed into the
			// fields.
			ret._routingGroupMask = ((Integer)dec.decode(elemChildren
						.remove("routingGroupMask"), int.class)).intValue();
			ret._changed |= ROUTING_GROUP_MASK_CHANGED;
		}
		if (elemChildren.peek("targetNodes") != null) {
			ret._targetNodes = (NodePKSet)dec.decode(elemChildren
					.remove("targetNodes"), NodePKSet.class);
			ret._changed |= TARGET_NODES_CHANGED;
		}
		if (elemChildren.peek("timeInForce") != null) {
			// Decoded as char.class, and the result is unboxed from Character.
			ret._timeInForce = ((Character)dec.decode(elemChildren
						.remove("timeInForce"), char.class)).charValue();
			ret._changed |= TIME_IN_FORCE_CHANGED;
		}
		if (elemChildren.peek("killedOnDisconnect") != null) {
			ret._killedOnDisconnect = ((Boolean)dec.decode(elemChildren
						.remove("killedOnDisconnect"), boolean.class)).booleanValue();
			ret._changed |= KILLED_ON_DISCONNECT_CHANGED;
		}
		if (elemChildren.peek("expirationTime") != null) {
			// Decoded as long.class and unboxed, so the element must decode to a Long for the cast
			// to succeed.
			ret._expirationTime = ((Long)dec.decode(elemChildren.remove(
							"expirationTime"), long.class)).longValue();
			ret._changed |= EXPIRATION_TIME_CHANGED;
		}
		if (elemChildren.peek("limitOrderClientOrderID") != null) {
			ret._limitOrderClientOrderID = (String)dec.decode(elemChildren
					.remove("limitOrderClientOrderID"), String.class);
			ret._changed |= LIMIT_ORDER_CLIENT_ORDER_ID_CHANGED;
		}
		if (elemChildren.peek("stopOrderClientOrderID") != null) {
			ret._stopOrderClientOrderID = (String)dec.decode(elemChildren
					.remove("stopOrderClientOrderID"), String.class);
			ret._changed |= STOP_ORDER_CLIENT_ORDER_ID_CHANGED;
		}
		if (elemChildren.peek("limitOrderFixData") != null) {
			ret._limitOrderFixData = (String)dec.decode(elemChildren
					.remove("limitOrderFixData"), String.class);
			ret._changed |= LIMIT_ORDER_FIX_DATA_CHANGED;
		}
		if (elemChildren.peek("stopOrderFixData") != null) {
			ret._stopOrderFixData = (String)dec.decode(elemChildren
					.remove("stopOrderFixData"), String.class);
			ret._changed |= STOP_ORDER_FIX_DATA_CHANGED;
		}
		if (elemChildren.peek("limitOrderCustomOrderInfo") != null) {
			ret._limitOrderCustomOrderInfo = (String)dec.decode(elemChildren
					.remove("limitOrderCustomOrderInfo"), String.class);
			ret._changed |= LIMIT_ORDER_CUSTOM_ORDER_INFO_CHANGED;
		}
		if (elemChildren.peek("stopOrderCustomOrderInfo") != null) {
			ret._stopOrderCustomOrderInfo = (String)dec.decode(elemChildren
					.remove("stopOrderCustomOrderInfo"), String.class);
			ret._changed |= STOP_ORDER_CUSTOM_ORDER_INFO_CHANGED;
		}
		if (elemChildren.peek("allocationStrategy") != null) {
			ret._allocationStrategy = (String)dec.decode(elemChildren
					.remove("allocationStrategy"), String.class);
			ret._changed |= ALLOCATION_STRATEGY_CHANGED;
		}
		if (elemChildren.peek("limitOrderFlags") != null) {
			ret._limitOrderFlags = ((Integer)dec.decode(elemChildren
						.remove("limitOrderFlags"), int.class)).intValue();
			ret._changed |= LIMIT_ORDER_FLAGS_CHANGED;
		}
		if (elemChildren.peek("stopOrderFlags") != null) {
			ret._stopOrderFlags = ((Integer)dec.decode(elemChildren.remove(
							"stopOrderFlags"), int.class)).intValue();
			ret._changed |= STOP_ORDER_FLAGS_CHANGED;
		}
		return ret;
	}
}
