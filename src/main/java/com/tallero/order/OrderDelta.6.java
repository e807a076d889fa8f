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
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
import com.sydatro.xml.DOMCustomRecreatable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;

/**
 * Sparse update of an order. Each field travels only when its bit in _changed is set: bits run
 * from 0x1 for _pk up to 0x200000000000 for _fragmentPriorities, 46 in all. To add a field, give
 * it the next unused bit and handle it at the same position in readExternal, writeExternal and
 * both packed routines, because each format is read strictly in ascending bit order.
 */
public class OrderDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {
	/**
	 * Never serialized. readExternal sets it to 0 before any field is replaced, so nothing held
	 * from earlier contents carries over.
	 */
	private transient int _hash;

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
	 * Set bits name the fields this delta carries. A clear bit means the field is absent, not that
	 * it holds its default. Bits above 0x200000000000 map to no field: they are kept and written
	 * back, but no data follows them.
	 */
	long _changed;

	/**
	 * Fills this instance in place. Fields whose bit is clear keep whatever they held before, so a
	 * reused instance can end up holding a mix of old and new values.
	 */
	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
		_hash = 0;
		// Every later read depends on this mask, so it must come first, and the field order below
		// must match writeExternal exactly.
		_changed = IOUtil.readPackedLong(in);
		if ((_changed & 0x1L) != 0) {
			_pk = (OrderPK) IOUtil.readObject(in);
		}
		if ((_changed & 0x2L) != 0) {
			_symbol = (String) IOUtil.readObject(in);
		}
		if ((_changed & 0x4L) != 0) {
			_swapSpec = (String) IOUtil.readObject(in);
		}
		if ((_changed & 0x8L) != 0) {
			_room = (RoomPK) IOUtil.readObject(in);
		}
		if ((_changed & 0x10L) != 0) {
			_lotCurrency = (Currency) IOUtil.readObject(in);
		}
		if ((_changed & 0x20L) != 0) {
			_quotedCurrency = (Currency) IOUtil.readObject(in);
		}
		if ((_changed & 0x40L) != 0) {
			_tradeDay = (Day) IOUtil.readObject(in);
		}
		if ((_changed & 0x80L) != 0) {
			_spotDay = (Day) IOUtil.readObject(in);
		}
		if ((_changed & 0x100L) != 0) {
			_size = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x200L) != 0) {
			_sizeToShow = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x400L) != 0) {
			_cashSize = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x800L) != 0) {
			_price = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x1000L) != 0) {
			_stopPrice = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x2000L) != 0) {
			_matchSizeIncrement = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x4000L) != 0) {
			_minimumMatchSize = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x8000L) != 0) {
			_routingGroupMask = IOUtil.readPackedInt(in);
		}
		if ((_changed & 0x10000L) != 0) {
			_targetNodes = (NodePKSet) IOUtil.readObject(in);
		}
		if ((_changed & 0x20000L) != 0) {
			_session = (SessionRecordPK) IOUtil.readObject(in);
		}
		if ((_changed & 0x40000L) != 0) {
			_user = (UserPK) IOUtil.readObject(in);
		}
		if ((_changed & 0x80000L) != 0) {
			_node = (NodePK) IOUtil.readObject(in);
		}
		if ((_changed & 0x100000L) != 0) {
			// The writer masks the char to 16 bits, so the cast back loses nothing.
			_timeInForce = (char) IOUtil.readPackedUnsignedInt(in);
		}
		if ((_changed & 0x200000L) != 0) {
			_sourceType = (char) IOUtil.readPackedUnsignedInt(in);
		}
		if ((_changed & 0x400000L) != 0) {
			_ocos = (OrderPKSet) IOUtil.readObject(in);
		}
		if ((_changed & 0x800000L) != 0) {
			// Booleans go as a plain byte, not in packed form.
			_killedOnDisconnect = in.readBoolean();
		}
		if ((_changed & 0x1000000L) != 0) {
			_state = (char) IOUtil.readPackedUnsignedInt(in);
		}
		if ((_changed & 0x2000000L) != 0) {
			_freezeReason = (char) IOUtil.readPackedUnsignedInt(in);
		}
		if ((_changed & 0x4000000L) != 0) {
			_createdTime = IOUtil.readPackedLong(in);
		}
		if ((_changed & 0x8000000L) != 0) {
			_expirationTime = IOUtil.readPackedLong(in);
		}
		if ((_changed & 0x10000000L) != 0) {
			_placedTime = IOUtil.readPackedLong(in);
		}
		if ((_changed & 0x20000000L) != 0) {
			_frozenTime = IOUtil.readPackedLong(in);
		}
		if ((_changed & 0x40000000L) != 0) {
			_filledSize = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x80000000L) != 0) {
			_filledCashSize = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x100000000L) != 0) {
			_averageFillPrice = (DecimalValue) IOUtil.readObject(in);
		}
		if ((_changed & 0x200000000L) != 0) {
			_deals = (DealPKSet) IOUtil.readObject(in);
		}
		if ((_changed & 0x400000000L) != 0) {
			_handshakeData = (String) IOUtil.readObject(in);
		}
		if ((_changed & 0x800000000L) != 0) {
			_feed = (FeedPK) IOUtil.readObject(in);
		}
		if ((_changed & 0x1000000000L) != 0) {
			_clientOrderID = (String) IOUtil.readObject(in);
		}
		if ((_changed & 0x2000000000L) != 0) {
			_replacedOrder = (OrderPK) IOUtil.readObject(in);
		}
		if ((_changed & 0x4000000000L) != 0) {
			_replacedByOrder = (OrderPK) IOUtil.readObject(in);
		}
		if ((_changed & 0x8000000000L) != 0) {
			_ifDoneParent = (OrderPK) IOUtil.readObject(in);
		}
		if ((_changed & 0x10000000000L) != 0) {
			_ifDoneChildren = (OrderPKSet) IOUtil.readObject(in);
		}
		if ((_changed & 0x20000000000L) != 0) {
			_fixData = (String) IOUtil.readObject(in);
		}
		if ((_changed & 0x40000000000L) != 0) {
			_customOrderInfo = (String) IOUtil.readObject(in);
		}
		if ((_changed & 0x80000000000L) != 0) {
			_allocationStrategy = (String) IOUtil.readObject(in);
		}
		if ((_changed & 0x100000000000L) != 0) {
			_flags = IOUtil.readPackedInt(in);
		}
		if ((_changed & 0x200000000000L) != 0) {
			_fragmentPriorities = (String) IOUtil.readObject(in);
		}
	}

	/**
	 * The mask goes first, then each flagged field in ascending bit order, which readExternal
	 * relies on. Absent fields write nothing, so a zero mask produces a stream holding only the
	 * mask.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		IOUtil.writePackedLong(out, _changed);
		if ((_changed & 0x1L) != 0) {
			IOUtil.writeObject(out, _pk);
		}
		if ((_changed & 0x2L) != 0) {
			IOUtil.writeObject(out, _symbol);
		}
		if ((_changed & 0x4L) != 0) {
			IOUtil.writeObject(out, _swapSpec);
		}
		if ((_changed & 0x8L) != 0) {
			IOUtil.writeObject(out, _room);
		}
		if ((_changed & 0x10L) != 0) {
			IOUtil.writeObject(out, _lotCurrency);
		}
		if ((_changed & 0x20L) != 0) {
			IOUtil.writeObject(out, _quotedCurrency);
		}
		if ((_changed & 0x40L) != 0) {
			IOUtil.writeObject(out, _tradeDay);
		}
		if ((_changed & 0x80L) != 0) {
			IOUtil.writeObject(out, _spotDay);
		}
		if ((_changed & 0x100L) != 0) {
			IOUtil.writeObject(out, _size);
		}
		if ((_changed & 0x200L) != 0) {
			IOUtil.writeObject(out, _sizeToShow);
		}
		if ((_changed & 0x400L) != 0) {
			IOUtil.writeObject(out, _cashSize);
		}
		if ((_changed & 0x800L) != 0) {
			IOUtil.writeObject(out, _price);
		}
		if ((_changed & 0x1000L) != 0) {
			IOUtil.writeObject(out, _stopPrice);
		}
		if ((_changed & 0x2000L) != 0) {
			IOUtil.writeObject(out, _matchSizeIncrement);
		}
		if ((_changed & 0x4000L) != 0) {
			IOUtil.writeObject(out, _minimumMatchSize);
		}
		if ((_changed & 0x8000L) != 0) {
			IOUtil.writePackedInt(out, _routingGroupMask);
		}
		if ((_changed & 0x10000L) != 0) {
			IOUtil.writeObject(out, _targetNodes);
		}
		if ((_changed & 0x20000L) != 0) {
			IOUtil.writeObject(out, _session);
		}
		if ((_changed & 0x40000L) != 0) {
			IOUtil.writeObject(out, _user);
		}
		if ((_changed & 0x80000L) != 0) {
			IOUtil.writeObject(out, _node);
		}
		if ((_changed & 0x100000L) != 0) {
			// A char is always in 0..65535; the mask keeps the int non-negative for the unsigned
			// encoding.
			IOUtil.writePackedUnsignedInt(out, _timeInForce & 0xffff);
		}
		if ((_changed & 0x200000L) != 0) {
			IOUtil.writePackedUnsignedInt(out, _sourceType & 0xffff);
		}
		if ((_changed & 0x400000L) != 0) {
			IOUtil.writeObject(out, _ocos);
		}
		if ((_changed & 0x800000L) != 0) {
			out.writeBoolean(_killedOnDisconnect);
		}
		if ((_changed & 0x1000000L) != 0) {
			IOUtil.writePackedUnsignedInt(out, _state & 0xffff);
		}
		if ((_changed & 0x2000000L) != 0) {
			IOUtil.writePackedUnsignedInt(out, _freezeReason & 0xffff);
		}
		if ((_changed & 0x4000000L) != 0) {
			IOUtil.writePackedLong(out, _createdTime);
		}
		if ((_changed & 0x8000000L) != 0) {
			IOUtil.writePackedLong(out, _expirationTime);
		}
		if ((_changed & 0x10000000L) != 0) {
			IOUtil.writePackedLong(out, _placedTime);
		}
		if ((_changed & 0x20000000L) != 0) {
			IOUtil.writePackedLong(out, _frozenTime);
		}
		if ((_changed & 0x40000000L) != 0) {
			IOUtil.writeObject(out, _filledSize);
		}
		if ((_changed & 0x80000000L) != 0) {
			IOUtil.writeObject(out, _filledCashSize);
		}
		if ((_changed & 0x100000000L) != 0) {
			IOUtil.writeObject(out, _averageFillPrice);
		}
		if ((_changed & 0x200000000L) != 0) {
			IOUtil.writeObject(out, _deals);
		}
		if ((_changed & 0x400000000L) != 0) {
			IOUtil.writeObject(out, _handshakeData);
		}
		if ((_changed & 0x800000000L) != 0) {
			IOUtil.writeObject(out, _feed);
		}
		if ((_changed & 0x1000000000L) != 0) {
			IOUtil.writeObject(out, _clientOrderID);
		}
		if ((_changed & 0x2000000000L) != 0) {
			IOUtil.writeObject(out, _replacedOrder);
		}
		if ((_changed & 0x4000000000L) != 0) {
			IOUtil.writeObject(out, _replacedByOrder);
		}
		if ((_changed & 0x8000000000L) != 0) {
			IOUtil.writeObject(out, _ifDoneParent);
		}
		if ((_changed & 0x10000000000L) != 0) {
			IOUtil.writeObject(out, _ifDoneChildren);
		}
		if ((_changed & 0x20000000000L) != 0) {
			IOUtil.writeObject(out, _fixData);
		}
		if ((_changed & 0x40000000000L) != 0) {
			IOUtil.writeObject(out, _customOrderInfo);
		}
		if ((_changed & 0x80000000000L) != 0) {
			IOUtil.writeObject(out, _allocationStrategy);
		}
		if ((_changed & 0x100000000000L) != 0) {
			IOUtil.writePackedInt(out, _flags);
		}
		if ((_changed & 0x200000000000L) != 0) {
			IOUtil.writeObject(out, _fragmentPriorities);
		}
	}

	/**
	 * Stateless adapter from the Packer interface to the static packed routines. The single PACKER
	 * instance serves all callers.
	 */
	public static class P extends AbstractPacker {

		public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
			return _readPackedImpl(in);
		}

		/**
		 * Any object that is not an OrderDelta fails here with ClassCastException.
		 */
		public void writePacked(PackedDataSink out, Object obj) throws IOException {
			_writePackedImpl(out, (OrderDelta) obj);
		}
	}

	public static final P PACKER = new P();

	public Packer getPacker() {
		return PACKER;
	}

	/**
	 * The packed form differs from the Externalizable one. Here the mask, ints, chars and longs
	 * are fixed width, and nested values go through their own packers, so bytes from one format
	 * cannot be read by the other.
	 */
	static OrderDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		// The null marker is the bitwise complement of the version: ~129085513 == -129085514. A
		// null delta therefore costs only this one int.
		if (version == -129085514) {
			return null;
		} else if (version != 129085513) {
			throw new StreamCorruptedException("expected version 129085513 got " + version);
		}
		// Unlike readExternal, this always builds a fresh object. Absent fields therefore keep
		// Java defaults: null, 0, false or '\0'.
		OrderDelta result = new OrderDelta();
		long changed = in.readLong();
		result._changed = changed;
		if ((changed & 0x1L) != 0) {
			result._pk = (OrderPK) OrderPK.PACKER.readPacked(in);
		}
		if ((changed & 0x2L) != 0) {
			result._symbol = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & 0x4L) != 0) {
			result._swapSpec = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & 0x8L) != 0) {
			result._room = (RoomPK) RoomPK.PACKER.readPacked(in);
		}
		if ((changed & 0x10L) != 0) {
			result._lotCurrency = (Currency) Currency.PACKER.readPacked(in);
		}
		if ((changed & 0x20L) != 0) {
			result._quotedCurrency = (Currency) Currency.PACKER.readPacked(in);
		}
		if ((changed & 0x40L) != 0) {
			result._tradeDay = (Day) Day.PACKER.readPacked(in);
		}
		if ((changed & 0x80L) != 0) {
			result._spotDay = (Day) Day.PACKER.readPacked(in);
		}
		if ((changed & 0x100L) != 0) {
			result._size = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x200L) != 0) {
			result._sizeToShow = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x400L) != 0) {
			result._cashSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x800L) != 0) {
			result._price = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x1000L) != 0) {
			result._stopPrice = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x2000L) != 0) {
			result._matchSizeIncrement = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x4000L) != 0) {
			result._minimumMatchSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x8000L) != 0) {
			// Here the value is a fixed four bytes, where readExternal uses the packed int form.
			result._routingGroupMask = in.readInt();
		}
		if ((changed & 0x10000L) != 0) {
			result._targetNodes = (NodePKSet) NodePKSet.PACKER.readPacked(in);
		}
		if ((changed & 0x20000L) != 0) {
			result._session = (SessionRecordPK) SessionRecordPK.PACKER.readPacked(in);
		}
		if ((changed & 0x40000L) != 0) {
			result._user = (UserPK) UserPK.PACKER.readPacked(in);
		}
		if ((changed & 0x80000L) != 0) {
			result._node = (NodePK) NodePK.PACKER.readPacked(in);
		}
		if ((changed & 0x100000L) != 0) {
			result._timeInForce = in.readChar();
		}
		if ((changed & 0x200000L) != 0) {
			result._sourceType = in.readChar();
		}
		if ((changed & 0x400000L) != 0) {
			result._ocos = (OrderPKSet) OrderPKSet.PACKER.readPacked(in);
		}
		if ((changed & 0x800000L) != 0) {
			result._killedOnDisconnect = in.readBoolean();
		}
		if ((changed & 0x1000000L) != 0) {
			result._state = in.readChar();
		}
		if ((changed & 0x2000000L) != 0) {
			result._freezeReason = in.readChar();
		}
		if ((changed & 0x4000000L) != 0) {
			result._createdTime = in.readLong();
		}
		if ((changed & 0x8000000L) != 0) {
			result._expirationTime = in.readLong();
		}
		if ((changed & 0x10000000L) != 0) {
			result._placedTime = in.readLong();
		}
		if ((changed & 0x20000000L) != 0) {
			result._frozenTime = in.readLong();
		}
		if ((changed & 0x40000000L) != 0) {
			result._filledSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x80000000L) != 0) {
			result._filledCashSize = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x100000000L) != 0) {
			result._averageFillPrice = (DecimalValue) DecimalValue.PACKER.readPacked(in);
		}
		if ((changed & 0x200000000L) != 0) {
			result._deals = (DealPKSet) DealPKSet.PACKER.readPacked(in);
		}
		if ((changed & 0x400000000L) != 0) {
			result._handshakeData = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & 0x800000000L) != 0) {
			result._feed = (FeedPK) FeedPK.PACKER.readPacked(in);
		}
		if ((changed & 0x1000000000L) != 0) {
			result._clientOrderID = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & 0x2000000000L) != 0) {
			result._replacedOrder = (OrderPK) OrderPK.PACKER.readPacked(in);
		}
		if ((changed & 0x4000000000L) != 0) {
			result._replacedByOrder = (OrderPK) OrderPK.PACKER.readPacked(in);
		}
		if ((changed & 0x8000000000L) != 0) {
			result._ifDoneParent = (OrderPK) OrderPK.PACKER.readPacked(in);
		}
		if ((changed & 0x10000000000L) != 0) {
			result._ifDoneChildren = (OrderPKSet) OrderPKSet.PACKER.readPacked(in);
		}
		if ((changed & 0x20000000000L) != 0) {
			result._fixData = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & 0x40000000000L) != 0) {
			result._customOrderInfo = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & 0x80000000000L) != 0) {
			result._allocationStrategy = (String) StringPacker.INSTANCE.readPacked(in);
		}
		if ((changed & 0x100000000000L) != 0) {
			result._flags = in.readInt();
		}
		if ((changed & 0x200000000000L) != 0) {
			result._fragmentPriorities = (String) StringPacker.INSTANCE.readPacked(in);
		}
		// Bits with no matching field stay in _changed but consume no input.
		return result;
	}

}
