/*
 * Holds one handshake record: a feed side and an order side, each with node, user, session and
 * trader ID, plus room, symbol, days, a list of proposed financials, response data and the path of
 * edges and nodes between them. Every persistent field is written through a setter. The setter
 * runs a lock check, validates or normalizes the value, and wraps the assignment in before/after
 * change notifications. The same fields leave and re-enter through three forms: Externalizable
 * streams, a versioned packed form, and Java-bean XML. Equality and the cached hash cover all
 * persistent fields. Decoded swap spec, trader info and parties are transient caches that the
 * matching setters invalidate.
 */
package com.tallero.hs;

import com.tallero.api.FIXPartyRole;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealImpl;
import com.tallero.deal.DealPKSet;
import com.tallero.deal.ImmutableDealFinancialsList;
import com.tallero.deal.ParticipantInfo;
import com.tallero.edge.EdgePKList;
import com.tallero.feed.FeedPK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.order.OrderPK;
import com.tallero.order.OrderPKSet;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.swap.SwapSpec;
import com.tallero.user.UserPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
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
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Splits properties into two groups. Constant ones are guarded by checkConstPropertyWrite.
 * Non-constant ones, from competingFeeds through verbalResolutionRequest, are guarded by
 * checkNonConstPropertyRead/Write, so even plain reads of those can be refused.
 */
public class HandshakeImpl
extends AbstractBusinessObject
implements Handshake, Externalizable, Packable, DOMCustomRecreatable
{
	/**
	 * XOR with 0L leaves the helper's value unchanged, so the UID is whatever SerialVersionHelper
	 * derives for this class.
	 */
	private static final long serialVersionUID = SerialVersionHelper.getUID(HandshakeImpl.class) ^ 0L;
	/**
	 * Packed instance version.
	 */
	static final int PACKED_FORM_VERSION = 1320555332;

	// Persistent data
	private HandshakePK _pk;
	/**
	 * Feed-side identity group; the order side below mirrors it field for field, and each trader
	 * ID must be non-empty and within its maximum length once set through its setter.
	 */
	private FeedPK _feed;
	private OrderPK _order;
	private NodePK _feedNode;
	private UserPK _feedUser;
	private SessionRecordPK _feedSession;
	private String _feedTraderID;
	private NodePK _orderNode;
	private UserPK _orderUser;
	private SessionRecordPK _orderSession;
	private String _orderTraderID;
	private RoomPK _room;
	private String _symbol;
	/**
	 * Null stands for spot. setSwapSpec turns "SPOT" into null, so values set through it compare
	 * and hash the same whichever of the two was passed in.
	 */
	private String _swapSpec;
	private Day _tradeDay;
	private Day _spotDay;
	private boolean _feedAggressor;
	private boolean _feedBuying;
	/**
	 * Ordered list of financials along the path. Which end belongs to the feed depends on
	 * _feedAggressor (see getFeedFinancials). The setter stores EMPTY instead of null.
	 */
	private ImmutableDealFinancialsList _proposedFinancials;
	private char _dealType;
	private boolean _dealRHS;
	/**
	 * Times are compared exactly in equals; the deltaTo/deltaFrom variants pass a tolerance to
	 * HandshakeDelta instead.
	 */
	private long _lastFeedUpdateTime;
	private long _matchTime;
	private int _feedItemNum;
	private int _entryNum;
	private int _matchNum;
	/**
	 * Never null after setFixData, which stores "" for null and rejects strings longer than
	 * MAX_FIX_DATA_LENGTH.
	 */
	private String _fixData;
	private String _packedParties; // PARTIES_SEP_CHAR separated list of role=id pairs
	/**
	 * First of the non-constant properties; reads and writes of this field through respondByTime,
	 * responseTime, deals, responseOrders, rejectDetails and verbalResolutionRequest go through
	 * the non-const lock checks.
	 */
	private ImmutableStringList _competingFeeds;
	private long _respondByTime;
	private long _responseTime;
	private DealPKSet _deals;
	private OrderPKSet _responseOrders;
	private String _rejectDetails;
	private String _verbalResolutionRequest;
	/**
	 * At most MAX_HOPS entries; its size is the bound on the edge index accepted by
	 * isClientNearerNonAggressor.
	 */
	private EdgePKList _edges;
	private NodePKList _hostNodes; // additional Node PK-s along the path
	private NodePKList _clientNodes; // additional Node PK-s along the path
	/**
	 * Bit i (value 1 << i) is the answer for edge i in isClientNearerNonAggressor; the setter
	 * stores any int without checking it against the edge count.
	 */
	private int _clientNearerNonAggressorMask;
	/**
	 * Three property maps, each replaced by ImmutableProperties.EMPTY when null is set through its
	 * setter.
	 */
	private ImmutableProperties _superProperties;
	private ImmutableProperties _feedBusinessProperties;
	private ImmutableProperties _orderBusinessProperties;

	/**
	 * Constructor.
	 */
	public HandshakeImpl()
	{}

	/**
	 * Constructor.
	 */
	public HandshakeImpl(
		HandshakePK pk,
		FeedPK feed,
		OrderPK order,
		NodePK feedNode,
		UserPK feedUser,
		SessionRecordPK feedSession,
		String feedTraderID,
		NodePK orderNode,
		UserPK orderUser,
		SessionRecordPK orderSession,
		String orderTraderID,
		RoomPK room,
		String symbol,
		String swapSpec, // null means SPOT
		Day tradeDay,
		Day spotDay,
		boolean feedAggressor, // is the feed an aggressor (or responder)?
		boolean feedBuying,
		ImmutableDealFinancialsList proposedFinancials,
		char dealType,
		boolean dealRHS,
		long lastFeedUpdateTime,
		long matchTime,
		int feedItemNum,
		int entryNum,
		int matchNum,
		String fixData,
		String packedParties,
		ImmutableStringList competingFeeds,
		long respondByTime,
		long responseTime,
		DealPKSet deals,
		OrderPKSet responseOrders,
		String rejectDetails,
		String verbalResolutionRequest,
		EdgePKList edges,
		NodePKList hostNodes,
		NodePKList clientNodes,
		int clientNearerNonAggressorMask, // one bit per edge along the path
		ImmutableProperties superProperties,
		ImmutableProperties feedBusinessProperties,
		ImmutableProperties orderBusinessProperties
	)
	{
		// Every value goes through its setter, so construction gets the same lock checks,
		// validation, null-to-empty normalization and change notifications as a later update. A
		// null or empty trader ID, or an over-long symbol, fix data or reject text, throws
		// IllegalArgumentException here.
		setPK(pk);
		setFeed(feed);
		setOrder(order);
		setFeedNode(feedNode);
		setFeedUser(feedUser);
		setFeedSession(feedSession);
		setFeedTraderID(feedTraderID);
		setOrderNode(orderNode);
		setOrderUser(orderUser);
		setOrderSession(orderSession);
		setOrderTraderID(orderTraderID);
		setRoom(room);
		setSymbol(symbol);
		setSwapSpec(swapSpec);
		setTradeDay(tradeDay);
		setSpotDay(spotDay);
		setFeedAggressor(feedAggressor);
		setFeedBuying(feedBuying);
		setProposedFinancials(proposedFinancials); // cannot be null
		setDealType(dealType);
		setDealRHS(dealRHS);
		setLastFeedUpdateTime(lastFeedUpdateTime);
		setMatchTime(matchTime);
		setFeedItemNum(feedItemNum);
		setEntryNum(entryNum);
		setMatchNum(matchNum);
		setFixData(fixData);
		setPackedParties(packedParties);
		setCompetingFeeds(competingFeeds); // cannot be null
		setRespondByTime(respondByTime);
		setResponseTime(responseTime);
		setDeals(deals);
		setResponseOrders(responseOrders);
		setRejectDetails(rejectDetails);
		setVerbalResolutionRequest(verbalResolutionRequest);
		setEdges(edges); // cannot be null
		setHostNodes(hostNodes); // cannot be null
		setClientNodes(clientNodes); // cannot be null
		setClientNearerNonAggressorMask(clientNearerNonAggressorMask);
		setSuperProperties(superProperties);
		setFeedBusinessProperties(feedBusinessProperties);
		setOrderBusinessProperties(orderBusinessProperties);
		// A freshly built object leaves at locking level 3; clone sets the same level, while both
		// deserializers set 1.
		_setLockingLevel(3);
	}

	/**
	 * Constructor.
	 *
	 * @param hash int hash code
	 */
	HandshakeImpl(
		HandshakePK pk,
		FeedPK feed,
		OrderPK order,
		NodePK feedNode,
		UserPK feedUser,
		SessionRecordPK feedSession,
		String feedTraderID,
		NodePK orderNode,
		UserPK orderUser,
		SessionRecordPK orderSession,
		String orderTraderID,
		RoomPK room,
		String symbol,
		String swapSpec,
		Day tradeDay,
		Day spotDay,
		boolean feedAggressor,
		boolean feedBuying,
		ImmutableDealFinancialsList proposedFinancials,
		char dealType,
		boolean dealRHS,
		long lastFeedUpdateTime,
		long matchTime,
		int feedItemNum,
		int entryNum,
		int matchNum,
		String fixData,
		String packedParties,
		ImmutableStringList competingFeeds,
		long respondByTime,
		long responseTime,
		DealPKSet deals,
		OrderPKSet responseOrders,
		String rejectDetails,
		String verbalResolutionRequest,
		EdgePKList edges,
		NodePKList hostNodes,
		NodePKList clientNodes,
		int clientNearerNonAggressorMask,
		ImmutableProperties superProperties,
		ImmutableProperties feedBusinessProperties,
		ImmutableProperties orderBusinessProperties,
		int hash
	)
	{
		// Assigns fields directly, with no lock checks, no validation, no null-to-empty
		// normalization and no change events. The caller must supply values that the setters would
		// already accept.
		_pk = pk;
		_feed = feed;
		_order = order;
		_feedNode = feedNode;
		_feedUser = feedUser;
		_feedSession = feedSession;
		_feedTraderID = feedTraderID;
		_orderNode = orderNode;
		_orderUser = orderUser;
		_orderSession = orderSession;
		_orderTraderID = orderTraderID;
		_room = room;
		_symbol = symbol;
		_swapSpec = swapSpec;
		_tradeDay = tradeDay;
		_spotDay = spotDay;
		_feedAggressor = feedAggressor;
		_feedBuying = feedBuying;
		_proposedFinancials = proposedFinancials;
		_dealType = dealType;
		_dealRHS = dealRHS;
		_lastFeedUpdateTime = lastFeedUpdateTime;
		_matchTime = matchTime;
		_feedItemNum = feedItemNum;
		_entryNum = entryNum;
		_matchNum = matchNum;
		_fixData = fixData;
		_packedParties = packedParties;
		_competingFeeds = competingFeeds;
		_respondByTime = respondByTime;
		_responseTime = responseTime;
		_deals = deals;
		_responseOrders = responseOrders;
		_rejectDetails = rejectDetails;
		_verbalResolutionRequest = verbalResolutionRequest;
		_edges = edges;
		_hostNodes = hostNodes;
		_clientNodes = clientNodes;
		_clientNearerNonAggressorMask = clientNearerNonAggressorMask;
		_superProperties = superProperties;
		_feedBusinessProperties = feedBusinessProperties;
		_orderBusinessProperties = orderBusinessProperties;
		// The given value becomes the cached hash. It must equal what hashCodeImpl computes for
		// these fields, or be 0 to have hashCode compute it on first use.
		_hash = hash;
	}

	/**
	 * @see com.sydatro.cbo.BusinessObject#copyFrom
	 */
	public void copyFrom(BusinessObject other)
	{
		// Builds a HandshakeDelta between this object and other and applies it to this object, so
		// copying follows the delta logic rather than field assignment. A non-Handshake argument
		// fails the cast with ClassCastException.
		new HandshakeDelta(this, (Handshake)other).applyTo(this);
	}

	/**
	 * Clones the object, carrying over the cached custom quote data.
	 */
	public Handshake clone()
	{
		// Reading non-constant properties must be allowed before a copy that holds them is taken.
		checkNonConstPropertyRead();

		// super.clone() makes the copy. The custom quote data is then assigned to it explicitly,
		// so the copy refers to the same object rather than a new one.
		HandshakeImpl impl = (HandshakeImpl)super.clone();
		// carry over the custom quote data
		impl._customQuoteData = _customQuoteData;

		// The copy gets level 3, as a newly constructed object does, regardless of the level this
		// object has.
		impl._setLockingLevel(3);

		return(impl);
	}

	/**
	 * @see com.sydatro.cbo.BusinessObject#getPrimaryKey
	 */
	public PrimaryKey getPrimaryKey()
	{
		// The primary key is simply the HandshakePK; null if none was set.
		return(getPK());
	}

	/**
	 * deltaTo puts this object first and other second in the HandshakeDelta constructor; the
	 * deltaFrom variants below swap that order.
	 */
	public BusinessObjectDelta deltaTo(BusinessObject other)
	{
		return(new HandshakeDelta(this, (Handshake)other));
	}

	/**
	 * The caller's tolerance is passed through unchanged.
	 */
	public BusinessObjectDelta deltaTo(BusinessObject other, long maxNanosTolerance)
	{
		return(new HandshakeDelta(this, (Handshake)other, maxNanosTolerance));
	}

	public BusinessObjectDelta deltaTo(BusinessObject other, boolean useExactTimeEquality)
	{
		// Chooses between two fixed tolerance values; the first is used when exact time equality
		// is requested.
		return(new HandshakeDelta(this, (Handshake)other, useExactTimeEquality ? 0xFFFFFFFFFFFFFFFFL : -4363955208192L));
	}

	public BusinessObjectDelta deltaFrom(BusinessObject other)
	{
		// Reverse direction of deltaTo: other first, this second.
		return(new HandshakeDelta((Handshake)other, this));
	}

	public BusinessObjectDelta deltaFrom(BusinessObject other, long maxNanosTolerance)
	{
		return(new HandshakeDelta((Handshake)other, this, maxNanosTolerance));
	}

	public BusinessObjectDelta deltaFrom(BusinessObject other, boolean useExactTimeEquality)
	{
		// Same two fixed tolerances as deltaTo(BusinessObject, boolean), with the argument order
		// reversed.
		return(new HandshakeDelta((Handshake)other, this, useExactTimeEquality ? 0xFFFFFFFFFFFFFFFFL : -4363955208192L));
	}


	public HandshakePK getPK()
	{
		return(_pk);
	}

	/**
	 * Like every constant setter, the lock check runs before any notification, so a refused write
	 * fires no change events.
	 */
	public void setPK(HandshakePK pk)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		// The token pairs the before and after notifications. The finally block fires the after
		// event even when the body throws, so every before event is matched.
		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_pk = pk;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public FeedPK getFeed()
	{
		return(_feed);
	}

	public void setFeed(FeedPK feed)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_feed = feed;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public OrderPK getOrder()
	{
		return(_order);
	}

	public void setOrder(OrderPK order)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_order = order;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public NodePK getFeedNode()
	{
		return(_feedNode);
	}

	public void setFeedNode(NodePK feedNode)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_feedNode = feedNode;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public UserPK getFeedUser()
	{
		return(_feedUser);
	}

	public void setFeedUser(UserPK feedUser)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_feedUser = feedUser;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public SessionRecordPK getFeedSession()
	{
		return(_feedSession);
	}

	public void setFeedSession(SessionRecordPK feedSession)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_feedSession = feedSession;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public String getFeedTraderID()
	{
		return(_feedTraderID);
	}

	public void setFeedTraderID(String feedTraderID)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Null, "" and IDs longer than MAX_FEED_TRADER_ID_LENGTH are rejected. When this
			// throws, the old ID and its cached info stay in place because the assignments below
			// are skipped.
			if(
				feedTraderID == null ||
				feedTraderID.length() == 0 ||
				feedTraderID.length() > MAX_FEED_TRADER_ID_LENGTH
			)
			{
				throw new IllegalArgumentException("invalid traderID " + feedTraderID);
			}

			_feedTraderID = feedTraderID;
			// Drops the parsed ParticipantInfo so getFeedTraderInfo rebuilds it from the new ID.
			_feedTraderInfo = null;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public NodePK getOrderNode()
	{
		return(_orderNode);
	}

	public void setOrderNode(NodePK orderNode)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_orderNode = orderNode;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public UserPK getOrderUser()
	{
		return(_orderUser);
	}

	public void setOrderUser(UserPK orderUser)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_orderUser = orderUser;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public SessionRecordPK getOrderSession()
	{
		return(_orderSession);
	}

	public void setOrderSession(SessionRecordPK orderSession)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_orderSession = orderSession;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public String getOrderTraderID()
	{
		return(_orderTraderID);
	}

	public void setOrderTraderID(String orderTraderID)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Same rule as the feed side, with MAX_ORDER_TRADER_ID_LENGTH as the limit.
			if(
				orderTraderID == null ||
				orderTraderID.length() == 0 ||
				orderTraderID.length() > MAX_ORDER_TRADER_ID_LENGTH
			)
			{
				throw new IllegalArgumentException("invalid traderID " + orderTraderID);
			}

			_orderTraderID = orderTraderID;
			// Invalidates the order-side ParticipantInfo cache.
			_orderTraderInfo = null;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public RoomPK getRoom()
	{
		return(_room);
	}

	public void setRoom(RoomPK room)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_room = room;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public String getSymbol()
	{
		return(_symbol);
	}

	public void setSymbol(String symbol)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Null is accepted and only the length is capped. getSummary, however, needs a symbol
			// of at least six characters.
			if(symbol != null && symbol.length() > MAX_SYMBOL_LENGTH)
			{
				throw new IllegalArgumentException("string '" + symbol + "' is too long, max allowed length is " + MAX_SYMBOL_LENGTH);
			}

			_symbol = symbol;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public String getSwapSpec()
	{
		return(_swapSpec);
	}

	public void setSwapSpec(String swapSpec)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Stores null for "SPOT" and keeps every other string, including "", as given.
			_swapSpec = "SPOT".equals(swapSpec) ? null : swapSpec; // normalizing value
			// Cleared so getDecodedSwapSpec parses the new value on its next call.
			_decodedSwapSpec = null; // invalidating cache
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public Day getTradeDay()
	{
		return(_tradeDay);
	}

	public void setTradeDay(Day tradeDay)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_tradeDay = tradeDay;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public Day getSpotDay()
	{
		return(_spotDay);
	}

	public void setSpotDay(Day spotDay)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_spotDay = spotDay;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public boolean isFeedAggressor()
	{
		return(_feedAggressor);
	}

	public void setFeedAggressor(boolean feedAggressor)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_feedAggressor = feedAggressor;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public boolean isFeedBuying()
	{
		return(_feedBuying);
	}

	public void setFeedBuying(boolean feedBuying)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_feedBuying = feedBuying;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public ImmutableDealFinancialsList getProposedFinancials()
	{
		return(_proposedFinancials);
	}

	public void setProposedFinancials(ImmutableDealFinancialsList proposedFinancials)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// After this step the list is never null, though it may be empty. The financials
			// accessors index into it without a null check.
			if(proposedFinancials == null)
			{
				proposedFinancials = ImmutableDealFinancialsList.EMPTY; // fixing null value into the empty collection
			}

			_proposedFinancials = proposedFinancials;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public char getDealType()
	{
		return(_dealType);
	}

	public void setDealType(char dealType)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_dealType = dealType;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public boolean isDealRHS()
	{
		return(_dealRHS);
	}

	public void setDealRHS(boolean dealRHS)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_dealRHS = dealRHS;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public long getLastFeedUpdateTime()
	{
		return(_lastFeedUpdateTime);
	}

	public void setLastFeedUpdateTime(long lastFeedUpdateTime)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_lastFeedUpdateTime = lastFeedUpdateTime;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public long getMatchTime()
	{
		return(_matchTime);
	}

	public void setMatchTime(long matchTime)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_matchTime = matchTime;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public int getFeedItemNum()
	{
		return(_feedItemNum);
	}

	public void setFeedItemNum(int feedItemNum)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_feedItemNum = feedItemNum;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public int getEntryNum()
	{
		return(_entryNum);
	}

	public void setEntryNum(int entryNum)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_entryNum = entryNum;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public int getMatchNum()
	{
		return(_matchNum);
	}

	public void setMatchNum(int matchNum)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_matchNum = matchNum;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public String getFixData()
	{
		return(_fixData);
	}

	public void setFixData(String fixData)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Null becomes "" before the length check, so only an over-long string throws.
			if(fixData == null)
			{
				fixData = ""; // fixing null value into the empty string
			}

			if(fixData != null && fixData.length() > MAX_FIX_DATA_LENGTH)
			{
				throw new IllegalArgumentException("string '" + fixData + "' is too long, max allowed length is " + MAX_FIX_DATA_LENGTH);
			}

			_fixData = fixData;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public String getPackedParties()
	{
		return(_packedParties);
	}

	public void setPackedParties(String packedParties)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Null becomes "", which getParties parses into an empty map.
			if(packedParties == null)
			{
				packedParties = ""; // fixing null value into the empty string
			}

			_packedParties = packedParties;
			// Forces getParties to re-split the new string on its next call.
			_parties = null; // invalidating cache
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	/**
	 * Every read goes through the non-constant lock check, including reads made by equals,
	 * hashCodeImpl and clone.
	 */
	public ImmutableStringList getCompetingFeeds()
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyRead();
		return(_competingFeeds);
	}

	public void setCompetingFeeds(ImmutableStringList competingFeeds)
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// A null list is stored as ImmutableStringList.EMPTY.
			if(competingFeeds == null)
			{
				competingFeeds = ImmutableStringList.EMPTY; // fixing null value into the empty list
			}

			_competingFeeds = competingFeeds;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public long getRespondByTime()
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyRead();
		return(_respondByTime);
	}

	public void setRespondByTime(long respondByTime)
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_respondByTime = respondByTime;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public long getResponseTime()
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyRead();
		return(_responseTime);
	}

	public void setResponseTime(long responseTime)
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_responseTime = responseTime;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public DealPKSet getDeals()
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyRead();
		return(_deals);
	}

	public void setDeals(DealPKSet deals)
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Stored as given, null included; equals and hashCodeImpl both handle a null set.
			_deals = deals;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public OrderPKSet getResponseOrders()
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyRead();
		return(_responseOrders);
	}

	public void setResponseOrders(OrderPKSet responseOrders)
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			_responseOrders = responseOrders;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public String getRejectDetails()
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyRead();
		return(_rejectDetails);
	}

	public void setRejectDetails(String rejectDetails)
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Null becomes "" first; only text longer than MAX_REJECT_DETAILS_LENGTH throws.
			if(rejectDetails == null)
			{
				rejectDetails = ""; // fixing null value into the empty string
			}

			if(rejectDetails != null && rejectDetails.length() > MAX_REJECT_DETAILS_LENGTH)
			{
				throw new IllegalArgumentException("string '" + rejectDetails + "' is too long, max allowed length is " + MAX_REJECT_DETAILS_LENGTH);
			}

			_rejectDetails = rejectDetails;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public String getVerbalResolutionRequest()
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyRead();
		return(_verbalResolutionRequest);
	}

	public void setVerbalResolutionRequest(String verbalResolutionRequest)
	{
		// check-lock for non-constant (protected) property
		checkNonConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Same null-to-"" and length rule, with MAX_VERBAL_RESOLUTION_REQUEST_LENGTH as the
			// limit.
			if(verbalResolutionRequest == null)
			{
				verbalResolutionRequest = ""; // fixing null value into the empty string
			}

			if(verbalResolutionRequest != null && verbalResolutionRequest.length() > MAX_VERBAL_RESOLUTION_REQUEST_LENGTH)
			{
				throw new IllegalArgumentException("string '" + verbalResolutionRequest + "' is too long, max allowed length is " + MAX_VERBAL_RESOLUTION_REQUEST_LENGTH);
			}

			_verbalResolutionRequest = verbalResolutionRequest;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public EdgePKList getEdges()
	{
		return(_edges);
	}

	public void setEdges(EdgePKList edges)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Null becomes EMPTY before the size check, so it passes as zero hops.
			if(edges == null)
			{
				edges = EdgePKList.EMPTY; // fixing null value into the empty collection
			}

			// A list of 31 edges throws, while 30 is accepted. Keeping the count at or below 30
			// keeps every edge index within the bits of the int mask.
			if(edges.size() > MAX_HOPS)
			{
				throw new IllegalArgumentException("Handshake cannot have more than " + MAX_HOPS + " hops");
			}

			_edges = edges;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public NodePKList getHostNodes()
	{
		return(_hostNodes);
	}

	public void setHostNodes(NodePKList hostNodes)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			if(hostNodes == null)
			{
				hostNodes = NodePKList.EMPTY; // fixing null value into the empty collection
			}

			// Host nodes share the MAX_HOPS limit, with null stored as EMPTY.
			if(hostNodes.size() > MAX_HOPS)
			{
				throw new IllegalArgumentException("Handshake cannot have more than " + MAX_HOPS + " hops");
			}

			_hostNodes = hostNodes;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public NodePKList getClientNodes()
	{
		return(_clientNodes);
	}

	public void setClientNodes(NodePKList clientNodes)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			if(clientNodes == null)
			{
				clientNodes = NodePKList.EMPTY; // fixing null value into the empty collection
			}

			// Client nodes follow the same null and size rules as host nodes.
			if(clientNodes.size() > MAX_HOPS)
			{
				throw new IllegalArgumentException("Handshake cannot have more than " + MAX_HOPS + " hops");
			}

			_clientNodes = clientNodes;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public int getClientNearerNonAggressorMask()
	{
		return(_clientNearerNonAggressorMask);
	}

	public void setClientNearerNonAggressorMask(int clientNearerNonAggressorMask)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// No range check. Bits at or above the edge count are never read, because
			// isClientNearerNonAggressor rejects those indices.
			_clientNearerNonAggressorMask = clientNearerNonAggressorMask;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public ImmutableProperties getSuperProperties()
	{
		return(_superProperties);
	}

	public void setSuperProperties(ImmutableProperties superProperties)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			// Null becomes ImmutableProperties.EMPTY, as for the feed and order property maps
			// below.
			if(superProperties == null)
			{
				superProperties = ImmutableProperties.EMPTY; // fixing null value into the empty collection
			}

			_superProperties = superProperties;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public ImmutableProperties getFeedBusinessProperties()
	{
		return(_feedBusinessProperties);
	}

	public void setFeedBusinessProperties(ImmutableProperties feedBusinessProperties)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			if(feedBusinessProperties == null)
			{
				feedBusinessProperties = ImmutableProperties.EMPTY; // fixing null value into the empty collection
			}

			_feedBusinessProperties = feedBusinessProperties;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}

	public ImmutableProperties getOrderBusinessProperties()
	{
		return(_orderBusinessProperties);
	}

	public void setOrderBusinessProperties(ImmutableProperties orderBusinessProperties)
	{
		// check-lock for constant property
		checkConstPropertyWrite();

		Object token = fireBusinessObjectBeforeTransientChange();
		try {
			if(orderBusinessProperties == null)
			{
				orderBusinessProperties = ImmutableProperties.EMPTY; // fixing null value into the empty collection
			}

			_orderBusinessProperties = orderBusinessProperties;
		}
		finally {
			fireBusinessObjectAfterTransientChange(token);
		}
	}


	/**
	 * Read data from external source.
	 */
	public void readExternal(ObjectInput in)
	throws ClassNotFoundException, IOException
	{
		// Clears the cached hash so hashCode recomputes it from the fields read below.
		_hash = 0; // resetting hash

		// reading persistent fields in the order they are written

		setPK((HandshakePK)IOUtil.readObject(in));
		// Each value goes through its setter, so validation, normalization, lock checks and change
		// events all apply. A stream carrying a null trader ID or an over-long string stops with
		// IllegalArgumentException partway through, leaving some fields already replaced. The read
		// order must match writeExternal exactly.
		setFeed((FeedPK)IOUtil.readObject(in));
		setOrder((OrderPK)IOUtil.readObject(in));
		setFeedNode((NodePK)IOUtil.readObject(in));
		setFeedUser((UserPK)IOUtil.readObject(in));
		setFeedSession((SessionRecordPK)IOUtil.readObject(in));
		setFeedTraderID((String)IOUtil.readObject(in));
		setOrderNode((NodePK)IOUtil.readObject(in));
		setOrderUser((UserPK)IOUtil.readObject(in));
		setOrderSession((SessionRecordPK)IOUtil.readObject(in));
		setOrderTraderID((String)IOUtil.readObject(in));
		setRoom((RoomPK)IOUtil.readObject(in));
		setSymbol((String)IOUtil.readObject(in));
		setSwapSpec((String)IOUtil.readObject(in));
		setTradeDay((Day)IOUtil.readObject(in));
		setSpotDay((Day)IOUtil.readObject(in));
		// Booleans are read raw from the ObjectInput, matching out.writeBoolean in writeExternal.
		setFeedAggressor(in.readBoolean());
		setFeedBuying(in.readBoolean());
		setProposedFinancials((ImmutableDealFinancialsList)IOUtil.readObject(in));
		// Read as a packed unsigned int and narrowed to char, which mirrors the 16-bit mask
		// applied when writing.
		setDealType((char)IOUtil.readPackedUnsignedInt(in));
		setDealRHS(in.readBoolean());
		// Longs and ints use IOUtil's packed encodings here, unlike the fixed-width fields of the
		// packed form below.
		setLastFeedUpdateTime(IOUtil.readPackedLong(in));
		setMatchTime(IOUtil.readPackedLong(in));
		setFeedItemNum(IOUtil.readPackedInt(in));
		setEntryNum(IOUtil.readPackedInt(in));
		setMatchNum(IOUtil.readPackedInt(in));
		setFixData((String)IOUtil.readObject(in));
		setPackedParties((String)IOUtil.readObject(in));
		setCompetingFeeds((ImmutableStringList)IOUtil.readObject(in));
		setRespondByTime(IOUtil.readPackedLong(in));
		setResponseTime(IOUtil.readPackedLong(in));
		setDeals((DealPKSet)IOUtil.readObject(in));
		setResponseOrders((OrderPKSet)IOUtil.readObject(in));
		setRejectDetails((String)IOUtil.readObject(in));
		setVerbalResolutionRequest((String)IOUtil.readObject(in));
		setEdges((EdgePKList)IOUtil.readObject(in));
		setHostNodes((NodePKList)IOUtil.readObject(in));
		setClientNodes((NodePKList)IOUtil.readObject(in));
		setClientNearerNonAggressorMask(IOUtil.readPackedInt(in));
		setSuperProperties((ImmutableProperties)IOUtil.readObject(in));
		setFeedBusinessProperties((ImmutableProperties)IOUtil.readObject(in));
		setOrderBusinessProperties((ImmutableProperties)IOUtil.readObject(in));

		// Objects read from a stream end at locking level 1, not the level 3 a constructor sets.
		_setLockingLevel(1);
	}

	/**
	 * Write data to external source.
	 */
	public void writeExternal(ObjectOutput out)
	throws IOException
	{
		// writing persistent fields

		IOUtil.writeObject(out, _pk);
		// This order defines the stream layout that readExternal consumes. Adding or moving a
		// field needs the same change in both methods. The cached hash is not written.
		IOUtil.writeObject(out, _feed);
		IOUtil.writeObject(out, _order);
		IOUtil.writeObject(out, _feedNode);
		IOUtil.writeObject(out, _feedUser);
		IOUtil.writeObject(out, _feedSession);
		IOUtil.writeObject(out, _feedTraderID);
		IOUtil.writeObject(out, _orderNode);
		IOUtil.writeObject(out, _orderUser);
		IOUtil.writeObject(out, _orderSession);
		IOUtil.writeObject(out, _orderTraderID);
		IOUtil.writeObject(out, _room);
		IOUtil.writeObject(out, _symbol);
		IOUtil.writeObject(out, _swapSpec);
		IOUtil.writeObject(out, _tradeDay);
		IOUtil.writeObject(out, _spotDay);
		out.writeBoolean(_feedAggressor);
		out.writeBoolean(_feedBuying);
		IOUtil.writeObject(out, _proposedFinancials);
		// Masking with 0xFFFF keeps exactly the 16 bits of a char, so the packed value is never
		// negative; for example, 'x' is written as 120.
		IOUtil.writePackedUnsignedInt(out, (int)_dealType & 0xFFFF);
		out.writeBoolean(_dealRHS);
		IOUtil.writePackedLong(out, _lastFeedUpdateTime);
		IOUtil.writePackedLong(out, _matchTime);
		IOUtil.writePackedInt(out, _feedItemNum);
		IOUtil.writePackedInt(out, _entryNum);
		IOUtil.writePackedInt(out, _matchNum);
		IOUtil.writeObject(out, _fixData);
		IOUtil.writeObject(out, _packedParties);
		IOUtil.writeObject(out, _competingFeeds);
		IOUtil.writePackedLong(out, _respondByTime);
		IOUtil.writePackedLong(out, _responseTime);
		IOUtil.writeObject(out, _deals);
		IOUtil.writeObject(out, _responseOrders);
		IOUtil.writeObject(out, _rejectDetails);
		IOUtil.writeObject(out, _verbalResolutionRequest);
		IOUtil.writeObject(out, _edges);
		IOUtil.writeObject(out, _hostNodes);
		IOUtil.writeObject(out, _clientNodes);
		IOUtil.writePackedInt(out, _clientNearerNonAggressorMask);
		IOUtil.writeObject(out, _superProperties);
		IOUtil.writeObject(out, _feedBusinessProperties);
		IOUtil.writeObject(out, _orderBusinessProperties);
	}

	/**
	 * One shared packer instance, returned by getPacker for every object of this class.
	 */
	public static final P PACKER = new P();

	@Override
	public Packer getPacker() {
		return PACKER;
	}

	// packedObj Packer implementation
	public static class P extends AbstractPacker {

		@Override
		public Object readPacked(PackedDataSource source)
				throws IOException, ClassNotFoundException {
			// Delegates to the static reader, which also handles the null marker.
			return _readPackedImpl(source);
		}

		@Override
		public void writePacked(PackedDataSink sink, Object o)
				throws IOException {
			// Anything other than a HandshakeImpl, apart from null, fails the cast with
			// ClassCastException.
			_writePackedImpl(sink, (HandshakeImpl) o);
		}
	}

	// packedObj Packing implementation
	static HandshakeImpl _readPackedImpl(PackedDataSource source)
			throws IOException, ClassNotFoundException {
		// The first int is the null marker, the version, or anything else, which is rejected as a
		// corrupted stream. The marker and PACKED_FORM_VERSION are different values, so the two
		// cases cannot be confused.
		int v = source.readInt();
		if (v == -1320555333) return null; // null marker
		if (v != PACKED_FORM_VERSION) throw new StreamCorruptedException(
				"expected version " + PACKED_FORM_VERSION + " got " + v);
		// Fields are assigned directly on a fresh instance, bypassing every setter. There is no
		// validation, normalization, lock check or change event, so values come back exactly as
		// written, nulls included.
		HandshakeImpl obj = new HandshakeImpl();
		// reading persistent fields in the order they are written

		obj._pk = (HandshakePK)HandshakePK.PACKER.readPacked(source);
		obj._feed = (FeedPK)FeedPK.PACKER.readPacked(source);
		obj._order = (OrderPK)OrderPK.PACKER.readPacked(source);
		obj._feedNode = (NodePK)NodePK.PACKER.readPacked(source);
		obj._feedUser = (UserPK)UserPK.PACKER.readPacked(source);
		obj._feedSession = (SessionRecordPK)SessionRecordPK.PACKER.readPacked(source);
		obj._feedTraderID = (String)StringPacker.INSTANCE.readPacked(source);
		obj._orderNode = (NodePK)NodePK.PACKER.readPacked(source);
		obj._orderUser = (UserPK)UserPK.PACKER.readPacked(source);
		obj._orderSession = (SessionRecordPK)SessionRecordPK.PACKER.readPacked(source);
		obj._orderTraderID = (String)StringPacker.INSTANCE.readPacked(source);
		obj._room = (RoomPK)RoomPK.PACKER.readPacked(source);
		obj._symbol = (String)StringPacker.INSTANCE.readPacked(source);
		obj._swapSpec = (String)StringPacker.INSTANCE.readPacked(source);
		obj._tradeDay = (Day)Day.PACKER.readPacked(source);
		obj._spotDay = (Day)Day.PACKER.readPacked(source);
		obj._feedAggressor = source.readBoolean();
		obj._feedBuying = source.readBoolean();
		obj._proposedFinancials = (ImmutableDealFinancialsList)ImmutableDealFinancialsList.PACKER.readPacked(source);
		// Fixed-width char, long and int reads must match the writeChar, writeLong and writeInt
		// calls in _writePackedImpl.
		obj._dealType = source.readChar();
		obj._dealRHS = source.readBoolean();
		obj._lastFeedUpdateTime = source.readLong();
		obj._matchTime = source.readLong();
		obj._feedItemNum = source.readInt();
		obj._entryNum = source.readInt();
		obj._matchNum = source.readInt();
		obj._fixData = (String)StringPacker.INSTANCE.readPacked(source);
		obj._packedParties = (String)StringPacker.INSTANCE.readPacked(source);
		obj._competingFeeds = (ImmutableStringList)ImmutableStringList.PACKER.readPacked(source);
		obj._respondByTime = source.readLong();
		obj._responseTime = source.readLong();
		obj._deals = (DealPKSet)DealPKSet.PACKER.readPacked(source);
		obj._responseOrders = (OrderPKSet)OrderPKSet.PACKER.readPacked(source);
		obj._rejectDetails = (String)StringPacker.INSTANCE.readPacked(source);
		obj._verbalResolutionRequest = (String)StringPacker.INSTANCE.readPacked(source);
		obj._edges = (EdgePKList)EdgePKList.PACKER.readPacked(source);
		obj._hostNodes = (NodePKList)NodePKList.PACKER.readPacked(source);
		obj._clientNodes = (NodePKList)NodePKList.PACKER.readPacked(source);
		obj._clientNearerNonAggressorMask = source.readInt();
		obj._superProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(source);
		obj._feedBusinessProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(source);
		obj._orderBusinessProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(source);
		// The hash stored by the writer becomes the cache, so hashCode returns it without
		// recomputing; a stored 0 means it is computed on first use.
		obj._hash = source.readInt();
		// Same level as after readExternal.
		obj._setLockingLevel(1);
		return obj;
	}

	// packedObj Packing implementation
	static void _writePackedImpl(PackedDataSink sink, HandshakeImpl obj)
			throws IOException {
		// A null object is written as the marker alone, with no version and no fields.
		if (obj == null) {
			sink.writeInt(-1320555333); // null marker
			return;
		}
		// The version goes first so the reader can reject a mismatched layout before reading any
		// field.
		sink.writeInt(PACKED_FORM_VERSION);
		// writing persistent fields

		HandshakePK.PACKER.writePacked(sink, obj._pk);
		FeedPK.PACKER.writePacked(sink, obj._feed);
		OrderPK.PACKER.writePacked(sink, obj._order);
		NodePK.PACKER.writePacked(sink, obj._feedNode);
		UserPK.PACKER.writePacked(sink, obj._feedUser);
		SessionRecordPK.PACKER.writePacked(sink, obj._feedSession);
		StringPacker.INSTANCE.writePacked(sink, obj._feedTraderID);
		NodePK.PACKER.writePacked(sink, obj._orderNode);
		UserPK.PACKER.writePacked(sink, obj._orderUser);
		SessionRecordPK.PACKER.writePacked(sink, obj._orderSession);
		StringPacker.INSTANCE.writePacked(sink, obj._orderTraderID);
		RoomPK.PACKER.writePacked(sink, obj._room);
		StringPacker.INSTANCE.writePacked(sink, obj._symbol);
		StringPacker.INSTANCE.writePacked(sink, obj._swapSpec);
		Day.PACKER.writePacked(sink, obj._tradeDay);
		Day.PACKER.writePacked(sink, obj._spotDay);
		sink.writeBoolean(obj._feedAggressor);
		sink.writeBoolean(obj._feedBuying);
		ImmutableDealFinancialsList.PACKER.writePacked(sink, obj._proposedFinancials);
		sink.writeChar(obj._dealType);
		sink.writeBoolean(obj._dealRHS);
		sink.writeLong(obj._lastFeedUpdateTime);
		sink.writeLong(obj._matchTime);
		sink.writeInt(obj._feedItemNum);
		sink.writeInt(obj._entryNum);
		sink.writeInt(obj._matchNum);
		StringPacker.INSTANCE.writePacked(sink, obj._fixData);
		StringPacker.INSTANCE.writePacked(sink, obj._packedParties);
		ImmutableStringList.PACKER.writePacked(sink, obj._competingFeeds);
		sink.writeLong(obj._respondByTime);
		sink.writeLong(obj._responseTime);
		DealPKSet.PACKER.writePacked(sink, obj._deals);
		OrderPKSet.PACKER.writePacked(sink, obj._responseOrders);
		StringPacker.INSTANCE.writePacked(sink, obj._rejectDetails);
		StringPacker.INSTANCE.writePacked(sink, obj._verbalResolutionRequest);
		EdgePKList.PACKER.writePacked(sink, obj._edges);
		NodePKList.PACKER.writePacked(sink, obj._hostNodes);
		NodePKList.PACKER.writePacked(sink, obj._clientNodes);
		sink.writeInt(obj._clientNearerNonAggressorMask);
		ImmutableProperties.PACKER.writePacked(sink, obj._superProperties);
		ImmutableProperties.PACKER.writePacked(sink, obj._feedBusinessProperties);
		ImmutableProperties.PACKER.writePacked(sink, obj._orderBusinessProperties);
		// The raw cached field is written and hashCode is not called, so 0 is written when no hash
		// has been computed yet.
		sink.writeInt(obj._hash);
	}


	/**
	 * Two Handshake objects are considered equal if and only if all their
	 * persistent properties are equal.
	 * Non-persistent fields are ignored.
	 */
	public boolean equals(Object other)
	{
		// Same instance is always equal, without computing any hash.
		if(other == this) return(true);
		if(other != null)
		{
			// both must be not null at this point
			if(this.hashCode() == other.hashCode())
			{
				// hash code were equal
				return(this.equalsImpl(other));
			}
		}

		// at least one was null or the hash codes were different...
		return(false);
	}

	/**
	 * Helper equals() implementation, called when hash code were equal.
	 */
	private boolean equalsImpl(Object obj)
	{
		Handshake rhs;
		// Objects that are not Handshakes are never equal, even when their hash happens to match.
		if(obj instanceof Handshake)
		{
			rhs = (Handshake)obj;
		}
		else
		{
			return(false);
		}

		// Fields are compared through the Handshake getters, so other implementations can take
		// part. For object fields, two nulls count as equal and a null against a non-null does
		// not. Getters of non-constant properties run their lock read checks during this
		// comparison.
		Handshake lhs = this;
		if(
			(
				(lhs.getPK() == (rhs.getPK())) ||
				(lhs.getPK() != null && rhs.getPK() != null && lhs.getPK().equals(rhs.getPK()))
			)
			&&

			(
				(lhs.getFeed() == (rhs.getFeed())) ||
				(lhs.getFeed() != null && rhs.getFeed() != null && lhs.getFeed().equals(rhs.getFeed()))
			)
			&&

			(
				(lhs.getOrder() == (rhs.getOrder())) ||
				(lhs.getOrder() != null && rhs.getOrder() != null && lhs.getOrder().equals(rhs.getOrder()))
			)
			&&

			(
				(lhs.getFeedNode() == (rhs.getFeedNode())) ||
				(lhs.getFeedNode() != null && rhs.getFeedNode() != null && lhs.getFeedNode().equals(rhs.getFeedNode()))
			)
			&&

			(
				(lhs.getFeedUser() == (rhs.getFeedUser())) ||
				(lhs.getFeedUser() != null && rhs.getFeedUser() != null && lhs.getFeedUser().equals(rhs.getFeedUser()))
			)
			&&

			(
				(lhs.getFeedSession() == (rhs.getFeedSession())) ||
				(lhs.getFeedSession() != null && rhs.getFeedSession() != null && lhs.getFeedSession().equals(rhs.getFeedSession()))
			)
			&&

			(
				(lhs.getFeedTraderID() == (rhs.getFeedTraderID())) ||
				(lhs.getFeedTraderID() != null && rhs.getFeedTraderID() != null && lhs.getFeedTraderID().equals(rhs.getFeedTraderID()))
			)
			&&

			(
				(lhs.getOrderNode() == (rhs.getOrderNode())) ||
				(lhs.getOrderNode() != null && rhs.getOrderNode() != null && lhs.getOrderNode().equals(rhs.getOrderNode()))
			)
			&&

			(
				(lhs.getOrderUser() == (rhs.getOrderUser())) ||
				(lhs.getOrderUser() != null && rhs.getOrderUser() != null && lhs.getOrderUser().equals(rhs.getOrderUser()))
			)
			&&

			(
				(lhs.getOrderSession() == (rhs.getOrderSession())) ||
				(lhs.getOrderSession() != null && rhs.getOrderSession() != null && lhs.getOrderSession().equals(rhs.getOrderSession()))
			)
			&&

			(
				(lhs.getOrderTraderID() == (rhs.getOrderTraderID())) ||
				(lhs.getOrderTraderID() != null && rhs.getOrderTraderID() != null && lhs.getOrderTraderID().equals(rhs.getOrderTraderID()))
			)
			&&

			(
				(lhs.getRoom() == (rhs.getRoom())) ||
				(lhs.getRoom() != null && rhs.getRoom() != null && lhs.getRoom().equals(rhs.getRoom()))
			)
			&&

			(
				(lhs.getSymbol() == (rhs.getSymbol())) ||
				(lhs.getSymbol() != null && rhs.getSymbol() != null && lhs.getSymbol().equals(rhs.getSymbol()))
			)
			&&

			(
				(lhs.getSwapSpec() == (rhs.getSwapSpec())) ||
				(lhs.getSwapSpec() != null && rhs.getSwapSpec() != null && lhs.getSwapSpec().equals(rhs.getSwapSpec()))
			)
			&&

			(
				(lhs.getTradeDay() == (rhs.getTradeDay())) ||
				(lhs.getTradeDay() != null && rhs.getTradeDay() != null && lhs.getTradeDay().equals(rhs.getTradeDay()))
			)
			&&

			(
				(lhs.getSpotDay() == (rhs.getSpotDay())) ||
				(lhs.getSpotDay() != null && rhs.getSpotDay() != null && lhs.getSpotDay().equals(rhs.getSpotDay()))
			)
			&&

			(
				(lhs.isFeedAggressor()) == (rhs.isFeedAggressor())
			)
			&&

			(
				(lhs.isFeedBuying()) == (rhs.isFeedBuying())
			)
			&&

			(
				(lhs.getProposedFinancials() == (rhs.getProposedFinancials())) ||
				(lhs.getProposedFinancials() != null && rhs.getProposedFinancials() != null && lhs.getProposedFinancials().equals(rhs.getProposedFinancials()))
			)
			&&

			(
				(lhs.getDealType()) == (rhs.getDealType())
			)
			&&

			(
				(lhs.isDealRHS()) == (rhs.isDealRHS())
			)
			&&

			(
				(lhs.getLastFeedUpdateTime()) == (rhs.getLastFeedUpdateTime())
			)
			&&

			(
				(lhs.getMatchTime()) == (rhs.getMatchTime())
			)
			&&

			(
				(lhs.getFeedItemNum()) == (rhs.getFeedItemNum())
			)
			&&

			(
				(lhs.getEntryNum()) == (rhs.getEntryNum())
			)
			&&

			(
				(lhs.getMatchNum()) == (rhs.getMatchNum())
			)
			&&

			(
				(lhs.getFixData() == (rhs.getFixData())) ||
				(lhs.getFixData() != null && rhs.getFixData() != null && lhs.getFixData().equals(rhs.getFixData()))
			)
			&&

			(
				(lhs.getPackedParties() == (rhs.getPackedParties())) ||
				(lhs.getPackedParties() != null && rhs.getPackedParties() != null && lhs.getPackedParties().equals(rhs.getPackedParties()))
			)
			&&

			(
				(lhs.getCompetingFeeds() == (rhs.getCompetingFeeds())) ||
				(lhs.getCompetingFeeds() != null && rhs.getCompetingFeeds() != null && lhs.getCompetingFeeds().equals(rhs.getCompetingFeeds()))
			)
			&&

			(
				(lhs.getRespondByTime()) == (rhs.getRespondByTime())
			)
			&&

			(
				(lhs.getResponseTime()) == (rhs.getResponseTime())
			)
			&&

			(
				(lhs.getDeals() == (rhs.getDeals())) ||
				(lhs.getDeals() != null && rhs.getDeals() != null && lhs.getDeals().equals(rhs.getDeals()))
			)
			&&

			(
				(lhs.getResponseOrders() == (rhs.getResponseOrders())) ||
				(lhs.getResponseOrders() != null && rhs.getResponseOrders() != null && lhs.getResponseOrders().equals(rhs.getResponseOrders()))
			)
			&&

			(
				(lhs.getRejectDetails() == (rhs.getRejectDetails())) ||
				(lhs.getRejectDetails() != null && rhs.getRejectDetails() != null && lhs.getRejectDetails().equals(rhs.getRejectDetails()))
			)
			&&

			(
				(lhs.getVerbalResolutionRequest() == (rhs.getVerbalResolutionRequest())) ||
				(lhs.getVerbalResolutionRequest() != null && rhs.getVerbalResolutionRequest() != null && lhs.getVerbalResolutionRequest().equals(rhs.getVerbalResolutionRequest()))
			)
			&&

			(
				(lhs.getEdges() == (rhs.getEdges())) ||
				(lhs.getEdges() != null && rhs.getEdges() != null && lhs.getEdges().equals(rhs.getEdges()))
			)
			&&

			(
				(lhs.getHostNodes() == (rhs.getHostNodes())) ||
				(lhs.getHostNodes() != null && rhs.getHostNodes() != null && lhs.getHostNodes().equals(rhs.getHostNodes()))
			)
			&&

			(
				(lhs.getClientNodes() == (rhs.getClientNodes())) ||
				(lhs.getClientNodes() != null && rhs.getClientNodes() != null && lhs.getClientNodes().equals(rhs.getClientNodes()))
			)
			&&

			(
				(lhs.getClientNearerNonAggressorMask()) == (rhs.getClientNearerNonAggressorMask())
			)
			&&

			(
				(lhs.getSuperProperties() == (rhs.getSuperProperties())) ||
				(lhs.getSuperProperties() != null && rhs.getSuperProperties() != null && lhs.getSuperProperties().equals(rhs.getSuperProperties()))
			)
			&&

			(
				(lhs.getFeedBusinessProperties() == (rhs.getFeedBusinessProperties())) ||
				(lhs.getFeedBusinessProperties() != null && rhs.getFeedBusinessProperties() != null && lhs.getFeedBusinessProperties().equals(rhs.getFeedBusinessProperties()))
			)
			&&

			(
				(lhs.getOrderBusinessProperties() == (rhs.getOrderBusinessProperties())) ||
				(lhs.getOrderBusinessProperties() != null && rhs.getOrderBusinessProperties() != null && lhs.getOrderBusinessProperties().equals(rhs.getOrderBusinessProperties()))
			)
		)
		{
			// we are good
			return(true);
		}

		// not good
		return(false);
	}

	/**
	 * Overriding hashCode() since we overrode equals().
	 *
	 * The hash code is computed once and cached; it is never zero.
	 */
	public int hashCode()
	{
		// 0 marks the hash as not yet computed. hashCodeImpl never returns 0, so the computation
		// runs at most once until something resets the cache.
		if(_hash == 0)
		{
			_hash = hashCodeImpl();
		}

		return(_hash);
	}

	/**
	 * Helper hashCode() implementation, called only if the cached hash code value is zero.
	 *
	 * Combines all persistent properties; longs contribute via (int)(v ^ (v >>> 32)).
	 */
	private int hashCodeImpl()
	{
		// Starts from 42. Each step multiplies by 29 and XORs in the next field's value; long
		// overflow simply wraps.
		long hash = 42L;
		HandshakePK pk;
		FeedPK feed;
		OrderPK order;
		NodePK feedNode;
		UserPK feedUser;
		SessionRecordPK feedSession;
		String feedTraderID;
		NodePK orderNode;
		UserPK orderUser;
		SessionRecordPK orderSession;
		String orderTraderID;
		RoomPK room;
		String symbol;
		String swapSpec;
		Day tradeDay;
		Day spotDay;
		ImmutableDealFinancialsList proposedFinancials;
		long lastFeedUpdateTime;
		long matchTime;
		String fixData;
		String packedParties;
		ImmutableStringList competingFeeds;
		long respondByTime;
		long responseTime;
		DealPKSet deals;
		OrderPKSet responseOrders;
		String rejectDetails;
		String verbalResolutionRequest;
		EdgePKList edges;
		NodePKList hostNodes;
		NodePKList clientNodes;
		ImmutableProperties superProperties;
		ImmutableProperties feedBusinessProperties;
		ImmutableProperties orderBusinessProperties;

		// calculating hash code based on persistent fields

		hash = 29L * hash ^ ((pk = getPK()) == null ? 0 : pk.hashCode());
		// Null fields contribute 0, consistent with equals treating two nulls as equal.
		hash = 29L * hash ^ ((feed = getFeed()) == null ? 0 : feed.hashCode());
		hash = 29L * hash ^ ((order = getOrder()) == null ? 0 : order.hashCode());
		hash = 29L * hash ^ ((feedNode = getFeedNode()) == null ? 0 : feedNode.hashCode());
		hash = 29L * hash ^ ((feedUser = getFeedUser()) == null ? 0 : feedUser.hashCode());
		hash = 29L * hash ^ ((feedSession = getFeedSession()) == null ? 0 : feedSession.hashCode());
		hash = 29L * hash ^ ((feedTraderID = getFeedTraderID()) == null ? 0 : feedTraderID.hashCode());
		hash = 29L * hash ^ ((orderNode = getOrderNode()) == null ? 0 : orderNode.hashCode());
		hash = 29L * hash ^ ((orderUser = getOrderUser()) == null ? 0 : orderUser.hashCode());
		hash = 29L * hash ^ ((orderSession = getOrderSession()) == null ? 0 : orderSession.hashCode());
		hash = 29L * hash ^ ((orderTraderID = getOrderTraderID()) == null ? 0 : orderTraderID.hashCode());
		hash = 29L * hash ^ ((room = getRoom()) == null ? 0 : room.hashCode());
		hash = 29L * hash ^ ((symbol = getSymbol()) == null ? 0 : symbol.hashCode());
		hash = 29L * hash ^ ((swapSpec = getSwapSpec()) == null ? 0 : swapSpec.hashCode());
		hash = 29L * hash ^ ((tradeDay = getTradeDay()) == null ? 0 : tradeDay.hashCode());
		hash = 29L * hash ^ ((spotDay = getSpotDay()) == null ? 0 : spotDay.hashCode());
		// Booleans contribute 1 or 0, and the deal type contributes its char code.
		hash = 29L * hash ^ (isFeedAggressor() ? 1 : 0);
		hash = 29L * hash ^ (isFeedBuying() ? 1 : 0);
		hash = 29L * hash ^ ((proposedFinancials = getProposedFinancials()) == null ? 0 : proposedFinancials.hashCode());
		hash = 29L * hash ^ (int)getDealType();
		hash = 29L * hash ^ (isDealRHS() ? 1 : 0);
		// A long is folded to an int by XOR of its halves. For example, 0x100000002 gives
		// 0x100000003, which truncates to 3.
		hash = 29L * hash ^ (int)((lastFeedUpdateTime = getLastFeedUpdateTime()) ^ (lastFeedUpdateTime >>> 32));
		hash = 29L * hash ^ (int)((matchTime = getMatchTime()) ^ (matchTime >>> 32));
		hash = 29L * hash ^ getFeedItemNum();
		hash = 29L * hash ^ getEntryNum();
		hash = 29L * hash ^ getMatchNum();
		hash = 29L * hash ^ ((fixData = getFixData()) == null ? 0 : fixData.hashCode());
		hash = 29L * hash ^ ((packedParties = getPackedParties()) == null ? 0 : packedParties.hashCode());
		hash = 29L * hash ^ ((competingFeeds = getCompetingFeeds()) == null ? 0 : competingFeeds.hashCode());
		hash = 29L * hash ^ (int)((respondByTime = getRespondByTime()) ^ (respondByTime >>> 32));
		hash = 29L * hash ^ (int)((responseTime = getResponseTime()) ^ (responseTime >>> 32));
		hash = 29L * hash ^ ((deals = getDeals()) == null ? 0 : deals.hashCode());
		hash = 29L * hash ^ ((responseOrders = getResponseOrders()) == null ? 0 : responseOrders.hashCode());
		hash = 29L * hash ^ ((rejectDetails = getRejectDetails()) == null ? 0 : rejectDetails.hashCode());
		hash = 29L * hash ^ ((verbalResolutionRequest = getVerbalResolutionRequest()) == null ? 0 : verbalResolutionRequest.hashCode());
		hash = 29L * hash ^ ((edges = getEdges()) == null ? 0 : edges.hashCode());
		hash = 29L * hash ^ ((hostNodes = getHostNodes()) == null ? 0 : hostNodes.hashCode());
		hash = 29L * hash ^ ((clientNodes = getClientNodes()) == null ? 0 : clientNodes.hashCode());
		hash = 29L * hash ^ getClientNearerNonAggressorMask();
		hash = 29L * hash ^ ((superProperties = getSuperProperties()) == null ? 0 : superProperties.hashCode());
		hash = 29L * hash ^ ((feedBusinessProperties = getFeedBusinessProperties()) == null ? 0 : feedBusinessProperties.hashCode());
		hash = 29L * hash ^ ((orderBusinessProperties = getOrderBusinessProperties()) == null ? 0 : orderBusinessProperties.hashCode());

		// folding the long number into an int
		int h = (int)(hash ^ (hash >>> 32));
		// A fold that comes out as 0 is replaced by 42, so the result never matches the "not
		// computed" marker in hashCode.
		return(h == 0 ? 42 : h);
	}

	/**
	 * @see java.lang.Object#toString
	 */
	public String toString()
	{
		// The string form is the object's XML fragment from XMLUtil, not a hand-built field list.
		return(XMLUtil.getXMLFragment(this));
	}

	/**
	 * Default XML element name.
	 */
	public String defaultElementName()
	{
		return("Handshake");
	}

	/**
	 * Encodes this object into the element as a Java bean.
	 */
	public void encodeToElement(DOMEncoder encoder, Element element)
	{
		// Encodes the object through its bean properties, so what appears in the XML follows the
		// getters.
		encoder.encodeAsJavaBean(element, this);
	}

	/**
	 * Recreates the object from the element as a Java bean.
	 */
	public static Object decodeFromElement(DOMDecoder decoder, Element element)
	{
		// Decodes from a bean-style element into a new HandshakeImpl.
		return(decoder.decodeAsJavaBean(element, HandshakeImpl.class));
	}

	// Non-persistent transient field, do not use in equals() or hashCode()
	private transient SwapSpec _decodedSwapSpec;
	/**
	 * Helper method to get back the decoded swap spec.
	 *
	 * @return SwapSpec swapSpec object, never null
	 */
	public SwapSpec getDecodedSwapSpec()
	{
		// Built on first call and reused. A null _swapSpec maps to the SwapSpec.SPOT constant; any
		// other value is parsed by the SwapSpec constructor. setSwapSpec clears the cache.
		if(_decodedSwapSpec == null)
		{
			_decodedSwapSpec = _swapSpec == null ? SwapSpec.SPOT : new SwapSpec(_swapSpec);
		}

		return(_decodedSwapSpec);
	}


	public static final String ALLOWED_DEAL_TYPES = "xyz";
	/**
	 * Upper bound checked by setEdges, setHostNodes and setClientNodes.
	 */
	public static final int MAX_HOPS = 30;
	/**
	 * Char that separates parties in the packedParties string
	 */
	public static final char PARTIES_SEP_CHAR = '\u001e';

	// Non-persistent transient field, do not use in equals() or hashCode()
	private transient Object _customQuoteData;
	/**
	 * Transient: not serialized, packed, compared or hashed, though clone carries the reference to
	 * the copy.
	 */
	public void setCustomQuoteData( Object data )
	{
		_customQuoteData = data;
	}
	public Object getCustomQuoteData()
	{
		return _customQuoteData;
	}

	/**
	 * Wrapping the separator in a character class makes the pattern match that single character
	 * literally.
	 */
	private static final Pattern PARTIES_SPLIT_PATTERN = Pattern.compile("[" + PARTIES_SEP_CHAR + "]");
	/**
	 * Digits, then '=', then the rest. Only the first '=' after the digits splits, so "12=a=b"
	 * gives "12" and "a=b". Because '.' does not match line terminators, a value containing one
	 * fails to match.
	 */
	private static final Pattern PARTY_ID_PATTERN = Pattern.compile("^(\\d+)=(.*)$");
	// Non-persistent transient fields, do not use in equals() or hashCode()
	private transient ParticipantInfo _feedTraderInfo;
	private transient ParticipantInfo _orderTraderInfo;
	/**
	 * Parsed form of _packedParties, rebuilt lazily after setPackedParties clears it.
	 */
	private transient Map<FIXPartyRole, String> _parties;

	public static String getDealTypeName( char dealType )
	{
		// Delegates name lookup to DealImpl.getTypeName.
		return DealImpl.getTypeName( dealType );
	}

	/**
	 * Returns the feed's financials before markup (the feed's end of the proposed list).
	 */
	public DealFinancials getFeedPreMarkupFinancials()
	{
		ImmutableDealFinancialsList list = getProposedFinancials();
		// Takes the last entry when the feed is the aggressor, otherwise the first. With four
		// entries, that is index 3 for an aggressor feed and index 0 for a responder. The list
		// must not be empty.
		return list.get( isFeedAggressor() ? list.size() - 1 : 0 );
	}

	public DealFinancials getFeedFinancials()
	{
		ImmutableDealFinancialsList list = getProposedFinancials();
		// One entry is shared by both sides. With four entries, an aggressor feed gets index 2 and
		// a responder feed gets index 1, the entry just inside the feed's own end.
		return list.get( list.size() == 1 ? 0 : isFeedAggressor() ? list.size() - 2 : 1 );
	}

	public DealFinancials getOrderFinancials()
	{
		ImmutableDealFinancialsList list = getProposedFinancials();
		// Mirror of getFeedFinancials. With four entries and an aggressor feed the order gets
		// index 1, otherwise index 2; with one entry, index 0.
		return list.get( list.size() == 1 ? 0 : isFeedAggressor() ? 1 : list.size() - 2 );
	}

	public ParticipantInfo getFeedTraderInfo()
	{
		// Parsed on first use from the trader ID current at that time, then kept until the ID changes.
		if( _feedTraderInfo == null )
		{
			// Parsed from the trader ID current on first use, then kept until setFeedTraderID
			// clears it.
			_feedTraderInfo = new ParticipantInfo( getFeedTraderID() );
		}
		return _feedTraderInfo;
	}

	public ParticipantInfo getOrderTraderInfo()
	{
		if( _orderTraderInfo == null )
		{
			// Same lazy cache for the order side, cleared by setOrderTraderID.
			_orderTraderInfo = new ParticipantInfo( getOrderTraderID() );
		}
		return _orderTraderInfo;
	}

	public Map<FIXPartyRole, String> getParties()
	{
		if( _parties == null )
		{
			// EnumMap iterates in the enum's declaration order, which fixes the order used by
			// getSummary and by packedParties on a round trip.
			_parties = new EnumMap<FIXPartyRole, String>(FIXPartyRole.class);
			// Splitting "" yields one empty part that fails the pattern, so an empty packed string
			// produces an empty map.
			for( String part : PARTIES_SPLIT_PATTERN.split(_packedParties) )
			{
				Matcher matcher = PARTY_ID_PATTERN.matcher(part);
				if( matcher.matches() )
				{
					String partyNum = matcher.group(1);
					// Linear search for the role whose number string matches. Parts with an
					// unknown number, or that fail the pattern, are silently dropped. A repeated
					// role keeps the last value seen.
					for( FIXPartyRole role : FIXPartyRole.values() )
					{
						if( role.getNumStr().equals(partyNum) )
						{
							_parties.put(role, matcher.group(2));
							break;
						}
					}
				}
			}
		}
		return _parties;
	}

	public static String packedParties( Map<FIXPartyRole, String> parties )
	{
		// Inverse of getParties: entries become "num=value" joined by PARTIES_SEP_CHAR. An empty
		// map gives "". A value containing the separator would split into extra parts when parsed
		// back.
		StringBuilder sb = new StringBuilder(80);
		for( Map.Entry<FIXPartyRole, String> entry : parties.entrySet() )
		{
			if( sb.length() != 0 )
			{
				sb.append(PARTIES_SEP_CHAR);
			}
			sb.append(entry.getKey().getNumStr()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}

	/********************************************************************
	 * Handshake path metadata
	 *******************************************************************/

	public boolean isClientNearerNonAggressor( int edgeIdx )
	{
		// The index must lie within the current edge list. With no edges, every index throws
		// IllegalArgumentException.
		if( edgeIdx < 0 || edgeIdx >= getEdges().size() )
		{
			throw new IllegalArgumentException( "index out of range" );
		}

		int val = getClientNearerNonAggressorMask();
		// Shifts the edge's bit down to position 0. For example, mask 5 (binary 101) gives true
		// for edges 0 and 2 and false for edge 1.
		val >>>= edgeIdx;
		return (val & 1) == 1;
	}

	public NodePK getPathNode(int nodeIdx)
	{
		// An empty host list yields null without reading the mask or the client list.
		NodePKList hosts = getHostNodes();
		if( hosts.size() == 0 )
		{
			return null;
		}

		NodePKList clients = getClientNodes();
		if( nodeIdx == 0 )
		{
			// Node 0 is decided by edge 0: the client list's first node if that edge's bit is set,
			// otherwise the host list's.
			return isClientNearerNonAggressor(0) ? clients.get(0) : hosts.get(0);
		}
		else
		{
			// Node k > 0 is decided by edge k-1 and picks the opposite list from node 0's rule.
			// For example, with bit 1 set, node 2 is hosts.get(1), otherwise clients.get(1).
			return isClientNearerNonAggressor(nodeIdx - 1) ? hosts.get(nodeIdx - 1) : clients.get(nodeIdx - 1);
		}
	}

	public String getSummary()
	{
		StringBuffer sb = new StringBuffer(200);
		sb.append(getPK()).append(' ').append(getFeed()).append(' ');
		// The symbol is split into two 3-character parts. It must be non-null and at least six
		// characters long, or substring throws.
		String ccy1 = getSymbol().substring(0,3);
		String ccy2 = getSymbol().substring(3,6);
		boolean buy = isFeedBuying();
		// The RHS form shows the feed's counter amount beside the second code. The other form
		// shows the feed's amount beside the first code. For example, "EURUSD" with the feed
		// buying and not RHS gives "-<amount>EUR +USD".
		if( isDealRHS() )
		{
			sb.append(buy ? "-" : "+").append(ccy1).append(buy ? " +" : " -");
			DecimalValueFormat.appendCompactAmount(sb, getFeedFinancials().getCounterAmount());
			sb.append(ccy2);
		}
		else
		{
			sb.append(buy ? "-" : "+");
			DecimalValueFormat.appendCompactAmount(sb, getFeedFinancials().getAmount());
			sb.append(ccy1).append(buy ? " +" : " -").append(ccy2);
		}
		// The price comes from the same feed financials entry that supplied the amount.
		sb.append( " @ " ).append( getFeedFinancials().getPrice() );
		// Parties are appended as " ROLE{value}" in the map's enum order, parsing _packedParties
		// first if not yet cached.
		for( Map.Entry<FIXPartyRole, String> party : getParties().entrySet() )
		{
			sb.append(' ').append(party.getKey()).append('{').append(party.getValue()).append('}');
		}
		return sb.toString();
	}
}
