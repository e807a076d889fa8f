/*
 * Holds one viewer's snapshot of a room's order book: bid and offer entry lists plus buy/sell
 * limits, network best prices and aggregated best entries, keyed by a BookPK derived from the
 * room's PK. getSweepAverage averages a side's entries up to a requested size. getBestSwap answers
 * best-swap queries by side, near day, far day and optional node from a transient map that is
 * built on first use and cleared by copyFrom. Deltas go through BookDelta. Externalizable and DOM
 * encoding both rebuild the PK from the room rather than trusting a stored one.
 */
package com.tallero.book;

import com.tallero.house.HousePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.room.Room;
import com.tallero.room.RoomImpl;
import com.tallero.room.RoomPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.map.MutableLongTreeMap;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class Book extends AbstractBusinessObject implements Externalizable, DOMCustomRecreatable {

	/**
	 * The UID comes from the helper XORed with two fixed constants; changing either constant
	 * changes the UID, and streams written under the old UID then fail to deserialize.
	 */
	private static final long serialVersionUID = SerialVersionHelper.getUID(Book.class) ^ 0x43a5ad3b9190d815L ^ 0xfedc6d16ccfdcf7cL;

	/**
	 * Side values double as loop indexes (0 and 1) and as the top bit of the swap key, so only 0
	 * and 1 fit; any other value is treated as the offer side by the side-based accessors.
	 */
	public static final int BID_SIDE = 0;
	public static final int OFFER_SIDE = 1;
	
	/**
	 * Swap legs reuse the bid/offer lists, so a left-hand swap entry lives in the bid list and a
	 * right-hand one in the offer list.
	 */
	public static final int SWAP_LEFT_HAND_SIDE = BID_SIDE;
	public static final int SWAP_RIGHT_HAND_SIDE = OFFER_SIDE;

	/**
	 * Always derived from the room PK's lock-order minor in the constructor and readExternal; only
	 * copyFrom takes it directly from another book.
	 */
	private BookPK _pk;

	private UserPK _viewingUser;

	private NodePK _viewingNode;

	private HousePK _viewingHouse;

	private Room _roomValue;

	private DecimalValue _totalBuyLimit;

	private DecimalValue _totalSellLimit;

	private DecimalValue _networkBestBid;

	private DecimalValue _networkBestOffer;

	private BookEntry _aggregatedBestBid;

	private BookEntry _aggregatedBestOffer;

	/**
	 * Package-private so package code can reach the lists; getSweepAverage consumes them in stored
	 * order, so their ordering decides which prices a sweep takes first.
	 */
	ArrayList<BookEntry> _bids, _offers;
	
	/**
	 * Not serialized, so it is null after readExternal and is rebuilt by the next getBestSwap;
	 * copyFrom nulls it, and it is not refreshed if package code edits the lists in place.
	 */
	transient ImmutableLongTreeMap<BookEntry> _bestSwapEntries;

	/**
	 * Transient and not touched by copyFrom, so timing data never travels with the book.
	 */
	public transient SplitTimeLog splitTimes;

	/**
	 * Needed by Externalizable; readExternal then fills every persisted field, including the PK.
	 */
	public Book() {
	}

	/**
	 * roomValue must be non-null because the PK is read from its PK; the bid and offer lists are
	 * copied into new ArrayLists, so later changes to the caller's lists do not reach the book.
	 */
	public Book(UserPK viewingUser, NodePK viewingNode, HousePK viewingHouse, Room roomValue,
			DecimalValue totalBuyLimit, DecimalValue totalSellLimit, DecimalValue networkBestBid,
			DecimalValue networkBestOffer, BookEntry aggregatedBestBid, BookEntry aggregatedBestOffer,
			List<BookEntry> bids, List<BookEntry> offers) {
		_pk = BookPK.get(roomValue.getPK().getLockOrderMinor());
		_viewingUser = viewingUser;
		_viewingNode = viewingNode;
		_viewingHouse = viewingHouse;
		_roomValue = roomValue;
		_totalBuyLimit = totalBuyLimit;
		_totalSellLimit = totalSellLimit;
		_networkBestBid = networkBestBid;
		_networkBestOffer = networkBestOffer;
		_aggregatedBestBid = aggregatedBestBid;
		_aggregatedBestOffer = aggregatedBestOffer;
		_bids = new ArrayList<BookEntry>(bids);
		_offers = new ArrayList<BookEntry>(offers);
	}

	/**
	 * Clones the room and the two list containers, while the entries themselves and all other
	 * fields stay shared with the original.
	 */
	@Override
	public Book clone() {
		Book book = (Book) super.clone();
		book._roomValue = _roomValue.clone();
		book._bids = (ArrayList<BookEntry>) _bids.clone();
		book._offers = (ArrayList<BookEntry>) _offers.clone();
		return book;
	}

	/**
	 * Shares the other book's room reference but clones its list containers, then drops the swap
	 * cache because it was built from the old lists.
	 */
	public void copyFrom(BusinessObject bo) {
		Book that = (Book) bo;
		this._pk = that.getPK();
		this._viewingUser = that.getViewingUser();
		this._viewingNode = that.getViewingNode();
		this._viewingHouse = that.getViewingHouse();
		this._roomValue = that.getRoomValue();
		this._totalBuyLimit = that.getTotalBuyLimit();
		this._totalSellLimit = that.getTotalSellLimit();
		this._networkBestBid = that.getNetworkBestBid();
		this._networkBestOffer = that.getNetworkBestOffer();
		this._aggregatedBestBid = that.getAggregatedBestBid();
		this._aggregatedBestOffer = that.getAggregatedBestOffer();
		this._bids = (ArrayList<BookEntry>) that._bids.clone();
		this._offers = (ArrayList<BookEntry>) that._offers.clone();
		this._bestSwapEntries = null;
	}

	public PrimaryKey getPrimaryKey() {
		return _pk;
	}

	public BusinessObjectDelta deltaTo(BusinessObject other) {
		return new BookDelta(this, (Book) other);
	}

	public BusinessObjectDelta deltaTo(BusinessObject other, long maxAge) {
		return new BookDelta(this, (Book) other, maxAge);
	}

	/**
	 * The includePK flag is ignored; the result is the same as deltaTo(other).
	 */
	public BusinessObjectDelta deltaTo(BusinessObject other, boolean includePK) {
		return deltaTo(other);
	}

	public BusinessObjectDelta deltaFrom(BusinessObject other) {
		return new BookDelta((Book) other, this);
	}

	public BusinessObjectDelta deltaFrom(BusinessObject other, long maxAge) {
		return new BookDelta((Book) other, this, maxAge);
	}

	/**
	 * The includePK flag is ignored here as well.
	 */
	public BusinessObjectDelta deltaFrom(BusinessObject other, boolean includePK) {
		return deltaFrom(other);
	}

	public BookPK getPK() {
		return _pk;
	}

	public UserPK getViewingUser() {
		return _viewingUser;
	}

	public NodePK getViewingNode() {
		return _viewingNode;
	}

	public HousePK getViewingHouse() {
		return _viewingHouse;
	}

	public RoomPK getRoom() {
		return _roomValue.getPK();
	}

	public Room getRoomValue() {
		return _roomValue;
	}

	public void setRoomValue(Room roomValue) {
		_roomValue = roomValue;
	}

	public DecimalValue getTotalBuyLimit() {
		return _totalBuyLimit;
	}

	void setTotalBuyLimit(DecimalValue totalBuyLimit) {
		_totalBuyLimit = totalBuyLimit;
	}

	public DecimalValue getTotalSellLimit() {
		return _totalSellLimit;
	}

	void setTotalSellLimit(DecimalValue totalSellLimit) {
		_totalSellLimit = totalSellLimit;
	}

	public DecimalValue getNetworkBestBid() {
		return _networkBestBid;
	}

	void setNetworkBestBid(DecimalValue networkBestBid) {
		_networkBestBid = networkBestBid;
	}

	public DecimalValue getNetworkBestOffer() {
		return _networkBestOffer;
	}

	void setNetworkBestOffer(DecimalValue networkBestOffer) {
		_networkBestOffer = networkBestOffer;
	}

	public BookEntry getAggregatedBestBid() {
		return _aggregatedBestBid;
	}

	void setAggregatedBestBid(BookEntry aggregatedBestBid) {
		_aggregatedBestBid = aggregatedBestBid;
	}

	public BookEntry getAggregatedBestOffer() {
		return _aggregatedBestOffer;
	}

	void setAggregatedBestOffer(BookEntry aggregatedBestOffer) {
		_aggregatedBestOffer = aggregatedBestOffer;
	}

	public int getBidCount() {
		return _bids.size();
	}

	public BookEntry getBid(int i) {
		return _bids.get(i);
	}

	public List<BookEntry> getBids() {
		return Collections.unmodifiableList(_bids);
	}

	public int getOfferCount() {
		return _offers.size();
	}

	public BookEntry getOffer(int i) {
		return _offers.get(i);
	}

	public List<BookEntry> getOffers() {
		return Collections.unmodifiableList(_offers);
	}

	/**
	 * Any side other than BID_SIDE selects the offers.
	 */
	public int getEntryCount(int side) {
		return (side == BID_SIDE ? _bids : _offers).size();
	}

	public BookEntry getEntry(int side, int i) {
		return (side == BID_SIDE ? _bids : _offers).get(i);
	}

	public List<BookEntry> getEntries(int side) {
		return Collections.unmodifiableList(side == BID_SIDE ? _bids : _offers);
	}

	/**
	 * A null size means the loop never trims and walks every entry on the side.
	 */
	public BookEntry getSweepAverage(int side) {
		return getSweepAverage(side, null); // sweep all available size
	}

	/**
	 * Returns the best average price available by "sweeping" the specified side
	 * of the book for the specified size.
	 * 
	 * @param side - side of book
	 * @param size - number of lots to sweep - null means sweep all available size
	 * @return the averaged entry, or null if the side of the book is empty
	 */
	public BookEntry getSweepAverage(int side, DecimalValue size) {
		// Bids round down and offers round up, so the averaged price is never rounded in the
		// taker's favour.
		RoundingMode coercionSide = side == BID_SIDE ? RoundingMode.FLOOR : RoundingMode.CEILING;
		DecimalValue totalSize = DecimalValue.ZERO;
		DecimalValue totalCost = DecimalValue.ZERO;
		DecimalValue linkedSize = DecimalValue.ZERO;
		DecimalValue linkedCost = DecimalValue.ZERO;
		int count = 0;
		NodePK node = null;
		for (BookEntry entry : getEntries(side)) {
			DecimalValue nSize = entry.getSize();
			// trim total size to the requested size if necessary
			DecimalValue newTotalSize = totalSize.add(nSize);
			// Once the running total would reach or pass the requested size, only the remainder is
			// taken. For example, size 5 with entries of 3 and 4: first total 3; second gives 7 ≥
			// 5, so nSize = 2 and total = 5. An exact hit (compareTo == 0) also takes the else
			// branch, which sets totalSize to the very size object, so the identity test below
			// ends the loop.
			if (size == null || newTotalSize.compareTo(size) < 0)
				totalSize = newTotalSize;
			else {
				nSize = size.subtract(totalSize);
				totalSize = size;
			}
			// Cost is size times price summed, e.g. 3 at 1.10 plus 2 at 1.20 gives 5.70.
			totalCost = totalCost.add(nSize.multiply(entry.getPrice()));
			// Linked spot is averaged only over entries that carry one, using their own size
			// total.
			if (entry.getLinkedSpotPrice() != null) {
				linkedSize = linkedSize.add(nSize);
				linkedCost = linkedCost.add(nSize.multiply(entry.getLinkedSpotPrice()));
			}
			// The node survives only while every consumed entry has the same node; the first
			// mismatch sets it to null and it stays null.
			if (count++ == 0)
				node = entry.getNode();
			else if (node != null && !node.equals(entry.getNode()))
				node = null;
			// if appropriate, terminate loop once size has been attained
			if (totalSize == size)
				break;
		}
		// Reached with count 0 only when the side has no entries.
		if (count == 0)
			return null;
		// Prices are rounded to a hundredth of a pip, e.g. a pip of 0.0001 gives a step of
		// 0.000001.
		DecimalValue roundingAmount = _roomValue.getOnePip().divide(100L, RoundingMode.UNNECESSARY);
		// Continuing the example, 5.70 / 5 = 1.14, then rounded in the side's direction to the pip
		// step.
		DecimalValue averagePrice = totalCost.divide(totalSize, coercionSide).roundToMultiple(roundingAmount,
				coercionSide);
		// Null when no consumed entry had a linked spot price, which avoids dividing by a zero
		// size.
		DecimalValue linkedSpotPrice = linkedSize.signum() == 0 ? null : linkedCost.divide(linkedSize, coercionSide)
				.roundToMultiple(roundingAmount, coercionSide);
		// The result carries only the averaged price, total size, linked spot and common node; all
		// other entry fields are null or 0.
		return new BookEntry(averagePrice, totalSize, null, null, linkedSpotPrice, null, node, null, null, null, 0);
	}
	
	public BookEntry getBestSwap(int side, Day nearDay, Day farDay) {
		// A null target selects the node-less key, which holds the best entry across all nodes.
		return getBestSwap(side, nearDay, farDay, null); // best across all nodes
	}

	/**
	 * Get the best bid or offer for the tenor supplied. If a node is supplied,
	 * only the entries from that node are considered.
	 * 
	 * @param side - side (buy or sell)
	 * @param nearDay - sale day for the near leg of the swap
	 * @param farDay - sale day for the far leg of the swap
	 * @param target - node whose best price is wanted, or null for the best
	 *        price from any node
	 * @return - the best bid or offer for the requested tenor.
	 */
	public BookEntry getBestSwap(int side, Day nearDay, Day farDay, NodePK target) {
		// look up the best price in the pre-calculated map
		long key = encodeSwapKey(side, nearDay, farDay, target);
		// build the best swap entries lazily
		if (_bestSwapEntries == null)
			_bestSwapEntries = bestSwapEntries();
		// nearDay and farDay must be non-null because their day counts build the key; a tenor or
		// node with no swap entry yields null.
		return _bestSwapEntries.get(key);
	}
	
	/**
	 * Any entry with a near day counts as a swap, on either side; its node is added to the set.
	 */
	public NodePKSet getSwapPriceMakers() {
		NodePKSet nodes = NodePKSet.EMPTY;
		for (int side = 0; side < 2; side++) // bids & offers
			for (BookEntry e : getEntries(side))
				if (e.getSwapNearDay() != null)
					nodes = (NodePKSet) nodes.withAdd(e.getNode());
		return nodes;
	}
	
	/**
	 * Each swap entry is stored under two keys, one with no node and one with its own node.
	 * Repeated keys keep whichever of the stored and new entry better() returns, so one pass
	 * yields both the overall and the per-node best. Entries with a near day must also have a far
	 * day.
	 */
	private ImmutableLongTreeMap<BookEntry> bestSwapEntries() {
		MutableLongTreeMap<BookEntry> m = new MutableLongTreeMap<BookEntry>();
		for (int side = 0; side < 2; side++) { // bids & offers
			for (BookEntry e : getEntries(side)) {
				if (e.getSwapNearDay() != null) {
					long key = encodeSwapKey(side, e.getSwapNearDay(), e.getSwapFarDay(), null);
					BookEntry best = m.get(key);
					m.put(key, best == null ? e : best.better(e));
					key = encodeSwapKey(side, e.getSwapNearDay(), e.getSwapFarDay(), e.getNode());
					best = m.get(key);
					m.put(key, best == null ? e : best.better(e));
				}
			}
		}
		// Returns an immutable copy, so the cached map cannot change after it is built.
		return m.immutableClone();	
	}
	
	/**
	 * Layout: bit 63 holds the side, bits 47–62 the near day count, bits 31–46 the far day count,
	 * and bits 0–30 the node's lock-order minor. Day counts are not masked, so each must fit in 16
	 * bits or it spills into the neighbouring field. Example: side 1, near 10, far 40, no node
	 * gives (1<<63)|(10<<47)|(40<<31), with the low 31 bits zero.
	 */
	private long encodeSwapKey(int side, Day nearDay, Day farDay, NodePK target) {
		return (((long) side) << 63) // highest bit is just to represent side
				| (((long) nearDay.getDayCount() << 47)) // 16 bits for near day count
				| (((long) farDay.getDayCount() << 31)) // 16 bits for far day count
				| ((target == null) ? 0 : (target.getLockOrderMinor() & 0x7FFFFFFF)); // 31 lowest bits left
	}

	/**
	 * Reads fields in exactly the order writeExternal writes them. The PK is never written; it is
	 * rebuilt from the room right after the room is read, so the room must come before the PK is
	 * needed.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		_viewingUser = (UserPK) IOUtil.readObject(input);
		_viewingNode = (NodePK) IOUtil.readObject(input);
		_viewingHouse = (HousePK) IOUtil.readObject(input);
		_roomValue = (Room) IOUtil.readObject(input);
		_pk = BookPK.get(_roomValue.getPK().getLockOrderMinor());
		_totalBuyLimit = (DecimalValue) IOUtil.readObject(input);
		_totalSellLimit = (DecimalValue) IOUtil.readObject(input);
		_networkBestBid = (DecimalValue) IOUtil.readObject(input);
		_networkBestOffer = (DecimalValue) IOUtil.readObject(input);
		_aggregatedBestBid = (BookEntry) IOUtil.readObject(input);
		_aggregatedBestOffer = (BookEntry) IOUtil.readObject(input);
		_bids = (ArrayList<BookEntry>) IOUtil.readObject(input);
		_offers = (ArrayList<BookEntry>) IOUtil.readObject(input);
	}

	/**
	 * Field order here is the wire format; any change must be mirrored in readExternal.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		IOUtil.writeObject(output, _viewingUser);
		IOUtil.writeObject(output, _viewingNode);
		IOUtil.writeObject(output, _viewingHouse);
		IOUtil.writeObject(output, _roomValue);
		IOUtil.writeObject(output, _totalBuyLimit);
		IOUtil.writeObject(output, _totalSellLimit);
		IOUtil.writeObject(output, _networkBestBid);
		IOUtil.writeObject(output, _networkBestOffer);
		IOUtil.writeObject(output, _aggregatedBestBid);
		IOUtil.writeObject(output, _aggregatedBestOffer);
		IOUtil.writeObject(output, _bids);
		IOUtil.writeObject(output, _offers);
	}

	/**
	 * Compares the PK, the room and every persisted field with null-safe equality, plus both
	 * lists; the swap cache and timing log are ignored. _pk must be non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Book))
			return false;
		Book that = (Book) obj;
		return this._pk.equals(that.getPK())
				&& (this._roomValue == that.getRoomValue() || this._roomValue != null
						&& this._roomValue.equals(that.getRoomValue()))
				&& (this._viewingUser == that.getViewingUser() || this._viewingUser != null
						&& this._viewingUser.equals(that.getViewingUser()))
				&& (this._viewingNode == that.getViewingNode() || this._viewingNode != null
						&& this._viewingNode.equals(that.getViewingNode()))
				&& (this._viewingHouse == that.getViewingHouse() || this._viewingHouse != null
						&& this._viewingHouse.equals(that.getViewingHouse()))
				&& (this._totalBuyLimit == that.getTotalBuyLimit() || this._totalBuyLimit != null
						&& this._totalBuyLimit.equals(that.getTotalBuyLimit()))
				&& (this._totalSellLimit == that.getTotalSellLimit() || this._totalSellLimit != null
						&& this._totalSellLimit.equals(that.getTotalSellLimit()))
				&& (this._networkBestBid == that.getNetworkBestBid() || this._networkBestBid != null
						&& this._networkBestBid.equals(that.getNetworkBestBid()))
				&& (this._networkBestOffer == that.getNetworkBestOffer() || this._networkBestOffer != null
						&& this._networkBestOffer.equals(that.getNetworkBestOffer()))
				&& (this._aggregatedBestBid == that.getAggregatedBestBid() || this._aggregatedBestBid != null
						&& this._aggregatedBestBid.equals(that.getAggregatedBestBid()))
				&& (this._aggregatedBestOffer == that.getAggregatedBestOffer() || this._aggregatedBestOffer != null
						&& this._aggregatedBestOffer.equals(that.getAggregatedBestOffer()))
				&& this._bids.equals(that._bids) && this._offers.equals(that._offers);
	}

	/**
	 * Uses only the PK and the lists, which equals also compares, so equal books hash alike.
	 */
	@Override
	public int hashCode() {
		return _pk.hashCode() ^ _bids.hashCode() ^ _offers.hashCode();
	}

	/**
	 * Returning null leaves element naming to the encoder.
	 */
	public String defaultElementName() {
		return null;
	}

	/**
	 * The PK is written alongside the room even though decoding derives it; decodeFromElement uses
	 * it only as a consistency check.
	 */
	public void encodeToElement(DOMEncoder domEncoder, Element element) {
		element.appendChild(domEncoder.encode("PK", BookPK.class, _pk));
		element.appendChild(domEncoder.encode("viewingUser", UserPK.class, _viewingUser));
		element.appendChild(domEncoder.encode("viewingNode", NodePK.class, _viewingNode));
		element.appendChild(domEncoder.encode("viewingHouse", HousePK.class, _viewingHouse));
		element.appendChild(domEncoder.encode("roomValue", RoomImpl.class, _roomValue));
		element.appendChild(domEncoder.encode("totalBuyLimit", DecimalValue.class, _totalBuyLimit));
		element.appendChild(domEncoder.encode("totalSellLimit", DecimalValue.class, _totalSellLimit));
		element.appendChild(domEncoder.encode("networkBestBid", DecimalValue.class, _networkBestBid));
		element.appendChild(domEncoder.encode("networkBestOffer", DecimalValue.class, _networkBestOffer));
		element.appendChild(domEncoder.encode("aggregatedBestBid", BookEntry.class, _aggregatedBestBid));
		element.appendChild(domEncoder.encode("aggregatedBestOffer", BookEntry.class, _aggregatedBestOffer));
		element.appendChild(domEncoder.encode("bids", ArrayList.class, _bids));
		element.appendChild(domEncoder.encode("offers", ArrayList.class, _offers));
	}

	/**
	 * Builds the book through the constructor, which derives the PK from the decoded room, then
	 * compares the encoded PK against it and throws IllegalArgumentException on mismatch. Each
	 * remove consumes the named element from the list.
	 */
	public static Object decodeFromElement(DOMDecoder domDecoder, DOMDecoder.ElementList elementList) {
		Book result = new Book((UserPK) domDecoder.decode(elementList.remove("viewingUser"), UserPK.class),
				(NodePK) domDecoder.decode(elementList.remove("viewingNode"), NodePK.class),
				(HousePK) domDecoder.decode(elementList.remove("viewingHouse"), HousePK.class),
				(Room) domDecoder.decode(elementList.remove("roomValue"), RoomImpl.class),
				(DecimalValue) domDecoder.decode(elementList.remove("totalBuyLimit"), DecimalValue.class),
				(DecimalValue) domDecoder.decode(elementList.remove("totalSellLimit"), DecimalValue.class),
				(DecimalValue) domDecoder.decode(elementList.remove("networkBestBid"), DecimalValue.class),
				(DecimalValue) domDecoder.decode(elementList.remove("networkBestOffer"), DecimalValue.class),
				(BookEntry) domDecoder.decode(elementList.remove("aggregatedBestBid"), BookEntry.class),
				(BookEntry) domDecoder.decode(elementList.remove("aggregatedBestOffer"), BookEntry.class),
				(ArrayList) domDecoder.decode(elementList.remove("bids"), ArrayList.class),
				(ArrayList) domDecoder.decode(elementList.remove("offers"), ArrayList.class));
		if (!((BookPK) domDecoder.decode(elementList.remove("PK"), BookPK.class)).equals(result.getPK()))
			throw new IllegalArgumentException("book PK and room PK must correspond");
		return result;
	}
}
