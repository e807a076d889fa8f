/*
 * Declares the data held for one feed–order match as get/set pairs, grouped into feed-only fields,
 * order-only fields, timing, FIX, response and other fields, followed by values derived from the
 * stored ones and a few utility lookups. The length constants and match-type codes at the top give
 * the limits and allowed codes for several string and char fields, but the interface itself checks
 * none of them; an implementation or its caller must. Derived getters such as the decoded swap
 * spec have no setter, so they can only be recomputed from other fields.
 */
package com.tallero.hs;

import com.tallero.api.FIXPartyRole;
import com.tallero.deal.DealFinancials;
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
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.util.Day;

import java.util.Map;

/**
 * Handshake: a match between a Feed and an Order.
 */
public interface Handshake extends BusinessObject
{
	/**
	 * Upper bounds, in characters, for the string fields whose names match; for example, a feed
	 * trader ID of 51 characters exceeds MAX_FEED_TRADER_ID_LENGTH.
	 */
	public static final int	MAX_FEED_TRADER_ID_LENGTH	= 50;
	public static final int	MAX_ORDER_TRADER_ID_LENGTH	= 50;
	public static final int	MAX_SYMBOL_LENGTH			= 20;
	public static final int	MAX_SWAP_SPEC_LENGTH		= 20;
	public static final int	MAX_FIX_DATA_LENGTH			= 4000;
	public static final int	MAX_PACKED_PARTIES_LENGTH	= 4000;
	public static final int	MAX_REJECT_DETAILS_LENGTH	= 200;

	/**
	 * Bound for the string passed to setVerbalResolutionRequest.
	 */
	public static final int	MAX_VERBAL_RESOLUTION_REQUEST_LENGTH	= 400;

	/**
	 * The three codes that getDealType and setDealType are meant to carry.
	 */
	public static final char	TYPE_MATCHED_EXPLICIT			= 'x';
	public static final char	TYPE_MATCHED_SYNTH_TAKER		= 'y';
	public static final char	TYPE_MATCHED_SYNTH_MAKER		= 'z';


	/**
	 * Narrows the return type to Handshake, so callers get a copy without a cast.
	 */
	Handshake clone();

	// Primary Key

	public HandshakePK getPK();
	/**
	 * The key is settable, so a record can be created first and given its HandshakePK afterwards.
	 */
	public void				setPK(HandshakePK pk);

	// Feed side

	public FeedPK getFeed();
	/**
	 * Feed and order references sit together because a match needs both sides.
	 */
	public void setFeed(FeedPK feed);

	public OrderPK getOrder();
	public void				setOrder(OrderPK order);



	// Exclusive to Feed side:
	public NodePK getFeedNode();
	/**
	 * Each feed-side setter has an order-side twin below; a change to one side's fields should be
	 * mirrored when both sides are updated.
	 */
	public void				setFeedNode(NodePK feedNode);
	public UserPK getFeedUser();
	public void				setFeedUser(UserPK feedUser);
	public SessionRecordPK getFeedSession();
	public void				setFeedSession(SessionRecordPK feedSession);
	/**
	 * Subject to MAX_FEED_TRADER_ID_LENGTH.
	 */
	public String getFeedTraderID();
	public void				setFeedTraderID(String feedTraderID);

	// Exclusive to Order side:
	public NodePK getOrderNode();
	public void				setOrderNode(NodePK orderNode);
	public UserPK getOrderUser();
	public void				setOrderUser(UserPK orderUser);
	public SessionRecordPK getOrderSession();
	public void				setOrderSession(SessionRecordPK orderSession);
	/**
	 * Subject to MAX_ORDER_TRADER_ID_LENGTH.
	 */
	public String getOrderTraderID();
	public void				setOrderTraderID(String orderTraderID);


	public RoomPK getRoom();
	public void				setRoom(RoomPK room);

	public String getSymbol();
	/**
	 * Subject to MAX_SYMBOL_LENGTH.
	 */
	public void				setSymbol(String symbol);

	public String getSwapSpec();
	/**
	 * Holds the swap spec in encoded string form, up to MAX_SWAP_SPEC_LENGTH; getDecodedSwapSpec
	 * gives the decoded form.
	 */
	public void				setSwapSpec(String swapSpec);

	/** Day the deal occurred. */
	public Day getTradeDay();
	public void				setTradeDay(Day tradeDay);

	public Day getSpotDay();
	public void				setSpotDay(Day spotDay);


	// --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --  --

	public boolean isFeedAggressor();
	public void				setFeedAggressor(boolean feedAggressor);

	public boolean isFeedBuying();
	public void				setFeedBuying(boolean feedBuying);


	public ImmutableDealFinancialsList getProposedFinancials();
	public void				setProposedFinancials(ImmutableDealFinancialsList proposedFinancials);


	/**
	 * One of the TYPE_MATCHED_xxx values.
	 */
	public char getDealType();
	/**
	 * Expects one of TYPE_MATCHED_EXPLICIT, TYPE_MATCHED_SYNTH_TAKER or TYPE_MATCHED_SYNTH_MAKER;
	 * any other char is accepted by the signature.
	 */
	public void				setDealType(char dealType);

	public boolean isDealRHS();
	public void				setDealRHS(boolean rhs);



	//-----------------------------------------------------------------------//


	// -- time fields...

	public long getLastFeedUpdateTime();
	/**
	 * The time setters in this group take a long named utcTime.
	 */
	public void				setLastFeedUpdateTime(long utcTime);

	public long getMatchTime();
	public void				setMatchTime(long utcTime);


	// -- FIX-related fields...

	public int getFeedItemNum();
	public void				setFeedItemNum(int feedItemNum);

	public int getEntryNum();
	public void				setEntryNum(int entryNum);

	public int getMatchNum();
	public void				setMatchNum(int matchNum);


	public String getFixData();
	/**
	 * Subject to MAX_FIX_DATA_LENGTH.
	 */
	public void				setFixData(String fixData);

	/** Parties stored as one packed string. */
	public String getPackedParties();
	/**
	 * Subject to MAX_PACKED_PARTIES_LENGTH; getParties below returns the parties as a role-keyed
	 * map.
	 */
	public void				setPackedParties(String packedParties);

	public ImmutableStringList getCompetingFeeds();
	public void				setCompetingFeeds(ImmutableStringList competingFeeds);


	// -- response fields...

	public long getRespondByTime();
	public void				setRespondByTime(long utcTime);

	public long getResponseTime();
	public void				setResponseTime(long utcTime);


	public DealPKSet getDeals();
	public void				setDeals(DealPKSet deals);

	public OrderPKSet getResponseOrders();
	public void				setResponseOrders(OrderPKSet responseOrders);



	/** A short summary of why the feed has not been accepted. */
	public String getRejectDetails();
	/**
	 * Subject to MAX_REJECT_DETAILS_LENGTH.
	 */
	public void				setRejectDetails(String rejectDetails);

	public String getVerbalResolutionRequest();
	/**
	 * Subject to MAX_VERBAL_RESOLUTION_REQUEST_LENGTH; the parameter is named summary.
	 */
	public void				setVerbalResolutionRequest(String summary);





	// -- other fields...

	public EdgePKList getEdges();
	public void				setEdges(EdgePKList edges);

	public NodePKList getHostNodes();
	public void setHostNodes(NodePKList hostNodes);


	public NodePKList				getClientNodes();
	public void						setClientNodes(NodePKList nodes);
	public int				getClientNearerNonAggressorMask();
	/**
	 * A single int mask, queried per index through isClientNearerNonAggressor.
	 */
	public void						setClientNearerNonAggressorMask(int mask);


	// Both sides separately:

	public ImmutableProperties getSuperProperties();
	/**
	 * Three separate property sets: one shared, one for each side.
	 */
	public void				setSuperProperties(ImmutableProperties superProperties);

	public ImmutableProperties getFeedBusinessProperties();
	public void						setFeedBusinessProperties(ImmutableProperties feedBusinessProperties);

	public ImmutableProperties getOrderBusinessProperties();
	public void						setOrderBusinessProperties(ImmutableProperties orderBusinessProperties);



	// -- derived values...

	/** The swap spec in decoded form. */
	public SwapSpec getDecodedSwapSpec();

	/**
	 * Untyped slot; callers must know what type they stored to cast it back.
	 */
	public void		setCustomQuoteData(Object obj);
	public Object	getCustomQuoteData();

	public DealFinancials getFeedPreMarkupFinancials();

	public DealFinancials getFeedFinancials();

	public DealFinancials getOrderFinancials();

	public ParticipantInfo getFeedTraderInfo();

	public ParticipantInfo getOrderTraderInfo();



	// Utility methods...

	public Map<FIXPartyRole,String> getParties();

	/**
	 * Takes an index and answers from stored state; the int mask above is the only field in this
	 * interface with a matching name.
	 */
	public boolean isClientNearerNonAggressor(int index);


	/**
	 * Returns a String describing the whole handshake.
	 */
	public String getSummary();
}
