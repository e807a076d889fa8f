package com.tallero.quote;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.deal.ParticipantInfo;
import com.tallero.edge.EdgePKList;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.node.NodePKSet;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableDecimalValueList;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;

import java.text.Format;

/**
 * A quote answering a quote request. Per the state constants, it goes from STATE_ACTIVE, possibly
 * through STATE_PENDING_CONFIRMATION, to STATE_FROZEN. A frozen quote can never be accepted again.
 */
public interface Quote extends BusinessObject {
    /**
     * Length limits for the string fields with matching names: 50 for the encoded requester ID and
     * 100 for each of the others.
     */
    public static final int MAX_ENCODED_REQUESTER_ID_LENGTH = 50;
    public static final int MAX_REQUESTER_ALLOCATION_STRATEGY_LENGTH = 100;
    public static final int MAX_QUOTER_ALLOCATION_STRATEGY_LENGTH = 100;
    public static final int MAX_MESSAGE_LENGTH = 100;
    public static final int MAX_CUSTOM_REQUESTER_INFO_LENGTH = 100;
    public static final int MAX_CUSTOM_QUOTER_INFO_LENGTH = 100;

    /**
     * The quote is available for acceptance or acceptance confirmation.
     */
    public static final char STATE_ACTIVE = 'A';

    /**
     * The quote is pending the requester's confirmation of the accepted quote in order to actually "take". Until this
     * confirmation is received, the quote can still be accepted by other requesters.
     */
    public static final char STATE_PENDING_CONFIRMATION = 'P';

    /**
     * The quote has frozen and cannot (under any circumstance) be accepted by any requester or held in abeyance
     * pending confirmation by any other requester.
     */
    public static final char STATE_FROZEN = 'F';

    /**
     * Quote was not frozen.
     */
    public static final char FREEZE_REASON_NOT_YET_FROZEN = ' ';
    /**
     * User canceled the quote request, which caused all quotes pending for this request to be canceled.
     */
    public static final char FREEZE_REASON_USER_CANCELED = 'u';
    /**
     * User declined the quote request, which caused all quotes pending for this request to be canceled.
     */
    public static final char FREEZE_REASON_DECLINE = 'd';
    /**
     * Request frozen, thus all quotes pending for this request must be canceled.
     */
    public static final char FREEZE_REASON_REQUEST_FROZEN = 'r';
    /**
     * The quote confirmation was refused for whatever reason.
     */
    public static final char FREEZE_REASON_CONFIRMATION_DENIED = 'c';
    /**
     * The quote confirmation was not received within the allotted time.
     */
    public static final char FREEZE_REASON_CONFIRMATION_EXPIRATION = 'p';
    /**
     * The quote was accepted (the final "terminal" reason, so to speak).
     */
    public static final char FREEZE_REASON_ACCEPTED = 'a';
    /**
     * The accepted quote was never actually confirmed and acceptance expired.
     */
    public static final char FREEZE_REASON_ACCEPTANCE_EXPIRATION = 'x';
    /**
     * The quote was frozen due to a significant communication delay on the way back to the quoter.
     */
    public static final char FREEZE_REASON_SLOW_LINK = 's';
    /**
     * The quote was frozen due to a logout during confirmation held in abeyance.
     */
    public static final char FREEZE_REASON_LOGOUT = 'l';

    /**
     * Quotes can only be confirmed within 1 minute of being frozen.
     */
    public static final int CONFIRMATION_INTERVAL = 60000;

    /**
     * A quote with a type of tradeable is a quote that we recognize as one that can be accepted by the requester
     * and will have an ID assigned.
     */
    public static final char QUOTE_TYPE_TRADEABLE = 'T';
    /**
     * An indicative quote is a quote that can only be viewed by the requesting and quoting users and may not be
     * accepted by either.
     */
    public static final char QUOTE_TYPE_INDICATIVE = 'I';
    /**
     * A quote with type DECLINE is a rather unique type of quote initiated by the user receiving the quote request
     * (so it is sort of a dark horse special). The DECLINE quote will have rate and settlement fields, but they should
     * never be viewed for the basic fact that the quote is not the "final word" in the world.
     */
    public static final char QUOTE_TYPE_DECLINE = 'D';

    /**
     * Values for getSourceType.
     */
    public static final char SOURCE_TYPE_MANUAL = 'M';
    public static final char SOURCE_TYPE_AUTOMATED = 'A';

    /**
     * A bit inside getFlags. Test it with (getFlags() & ACCEPTED_INDICATIVE_BID_FLAG) != 0 so that
     * other bits do not affect the result.
     */
    public static final int ACCEPTED_INDICATIVE_BID_FLAG = 0x01;

    /**
     * Declared to return Quote, so callers need no cast.
     */
    public Quote clone();

    public QuotePK getPK();
    public void setPK(QuotePK quotePK);

    public QuoteRequestPK getQuoteRequest();
    public void setQuoteRequest(QuoteRequestPK quoteRequestPK);

    /**
     * This is the host of the requester (thus the direction the host accepts the quote). The node
     * may be downstream from the sending node (if it is the original host), but a node cannot be upstream.
     */
    public NodePK getRequestingNode();
    /**
     * Per the getter's rule, this may be a node downstream of the sending node but never one
     * upstream of it.
     */
    public void setRequestingNode(NodePK nodePK);

    public String getEncodedRequesterID();
    public void setEncodedRequesterID(String encodedRequesterID);
    
    public String getRequesterAllocationStrategy();
    public void setRequesterAllocationStrategy(String allocationStrategy);

    public long getSettlementTime();
    public void setSettlementTime(long settlementTime);

    public Currency getAmountCurrency();
    public void setAmountCurrency(Currency currency);

    public Currency getCounterCurrency();
    public void setCounterCurrency(Currency currency);

    public boolean isRateInverted();
    public void setRateInverted(boolean inverted);

    public DecimalValue getAmount();
    public void setAmount(DecimalValue amount);

    public EdgePKList getEdges();
    public void setEdges(EdgePKList edgePKList);

    public NodePKList getHostNodes();
    public void setHostNodes(NodePKList nodePKList);

    public NodePKList getClientNodes();
    public void setClientNodes(NodePKList nodePKList);

    /**
     * The bit mask that isQuoteFromClient uses to tell which side of an edge sent an indicative
     * quote.
     */
    public int getQuoteFromClientMask();
    public void setQuoteFromClientMask(int mask);

    /**
     * Bid rates and bid counter amounts are kept as two separate immutable lists. The offer side
     * uses the same layout below.
     */
    public ImmutableDecimalValueList getBidRates();
    public void setBidRates(ImmutableDecimalValueList immutableDecimalValueList);

    public ImmutableDecimalValueList getBidCounterAmounts();
    public void setBidCounterAmounts(ImmutableDecimalValueList immutableDecimalValueList);

    public boolean isBestBid();
    public void setBestBid(boolean b);

    public BalanceAdjustmentPK getBidAccepted();
    public void setBidAccepted(BalanceAdjustmentPK balanceAdjustmentPK);

    public ImmutableDecimalValueList getOfferRates();
    public void setOfferRates(ImmutableDecimalValueList immutableDecimalValueList);

    public ImmutableDecimalValueList getOfferCounterAmounts();
    public void setOfferCounterAmounts(ImmutableDecimalValueList immutableDecimalValueList);

    public boolean isBestOffer();
    public void setBestOffer(boolean b);

    public BalanceAdjustmentPK getOfferAccepted();
    public void setOfferAccepted(BalanceAdjustmentPK balanceAdjustmentPK);

    public Currency getMarkupBaseCurrency();
    public void setMarkupBaseCurrency(Currency currency);

    public ImmutableDecimalValueList getMarkups();
    public void setMarkups(ImmutableDecimalValueList immutableDecimalValueList);

    /**
     * Holds one of STATE_ACTIVE ('A'), STATE_PENDING_CONFIRMATION ('P') or STATE_FROZEN ('F').
     */
    public char getState();
    public void setState(char state);

    /**
     * If the quote is PENDING-CONFIRMATION, this field indicates the reason it is pending and, once frozen,
     * the reason it was frozen. If the quote is ACTIVE, this field will usually be SPACE.
     */
    public char getFreezeReason();
    /**
     * Takes a FREEZE_REASON_ constant. FREEZE_REASON_NOT_YET_FROZEN is a space, which matches the
     * SPACE that an active quote usually carries.
     */
    public void setFreezeReason(char c);

    /**
     * CONFIRMATION_INTERVAL is 60000 ms. A quote frozen at time T can therefore be confirmed only
     * until T + 60000, which is one minute later.
     */
    public long getFrozenTime();
    public void setFrozenTime(long frozenTime);

    public long getRequesterAcceptedTime();
    public void setRequesterAcceptedTime(long t);

    /**
     * Acceptance and confirmation expire separately. FREEZE_REASON_ACCEPTANCE_EXPIRATION and
     * FREEZE_REASON_CONFIRMATION_EXPIRATION record which of the two ran out.
     */
    public long getAcceptanceExpirationTime();
    public void setAcceptanceExpirationTime(long expirationTime);

    public long getConfirmationExpirationTime();
    public void setConfirmationExpirationTime(long t);

    public SessionRecordPK getSession();
    public void setSession(SessionRecordPK sessionPK);

    public UserPK getUser();
    public void setUser(UserPK userPK);

    public NodePK getNode();
    public void setNode(NodePK nodePK);

    public String getEncodedQuoterID();
    public void setEncodedQuoterID(String encodedQuoterID);
    
    public String getQuoterAllocationStrategy();
    public void setQuoterAllocationStrategy(String allocationStrategy);

    /**
     * Quotes are either tradeable (the norm) or indicative. Indicative quotes are similar
     * to tradeable quotes except that they (1) have an ID of 0, (2) cannot be accepted, and (3) can only
     * be sent to the user requesting and the user who is quoting (not to their counterparties and they
     * never expire).
     * Declined indicative quotes are of type DECLINE.
     *
     * @see #QUOTE_TYPE_DECLINE
     * @see #QUOTE_TYPE_INDICATIVE
     * @see #QUOTE_TYPE_TRADEABLE
     */
    public char getQuoteType();
    /**
     * Per the getter's rules, QUOTE_TYPE_INDICATIVE means an ID of 0, no acceptance and no expiry.
     * A declined indicative quote takes QUOTE_TYPE_DECLINE instead.
     */
    public void setQuoteType(char quoteType);

    /**
     * The quote may have come from a client or a host system.
     *
     * @see #SOURCE_TYPE_MANUAL
     * @see #SOURCE_TYPE_AUTOMATED
     */
    public char getSourceType();
    public void setSourceType(char sourceType);

    /**
     * This is the time the quote record was created. The mapped date is the same as the quote request's date.
     */
    public long getCreatedTime();
    public void setCreatedTime(long createdTime);

    public String getMessage();
    public void setMessage(String message);

    public String getCustomRequesterInfo();
    public void setCustomRequesterInfo(String customRequesterInfo);

    public String getCustomQuoterInfo();
    public void setCustomQuoterInfo(String customQuoterInfo);

    /**
     * @see #ACCEPTED_INDICATIVE_BID_FLAG
     */
    public int getFlags();
    /**
     * Replaces all bits at once. To set a single flag, OR it into the current getFlags() value.
     */
    public void setFlags(int flags);

    public NodePKSet getAllowedViewingNodes();
    public void setAllowedViewingNodes(NodePKSet allowedViewingNodes);

    /**
     * Returns a ParticipantInfo that describes the requester of the quote.
     * Requester is the owner or indicative node.
     *
     * @see ParticipantInfo
     */
    public ParticipantInfo getRequesterInfo();

    /**
     * Indicative quotes are sent from a user on a node to another
     * user on the other side of the edge. This method returns
     * whether or not the quote was sent by the <code>QuoteFromClient</code>
     * side of the edge or not.
     *
     * @param quoteFromClientMask This mask is usually retrieved from
     * <code>QuoteRequest#getQuoteFromClientMask</code>
     */
    public boolean isQuoteFromClient(int quoteFromClientMask);

    public NodePK getNodeNearerQuoter(NodePK requesterSideEdge);

    public NodePK getNodeNearerRequester(NodePK requesterSideEdge);

    /**
     * This method will either return the owner node or
     * an indicative node on the host edge.
     *
     * @return ParticipantInfo object describing the quoter
     * @see ParticipantInfo
     */
    public ParticipantInfo getQuoterInfo();

    /**
     * Get English representation of quote and amount.
     */
    public String getSummary(
        QuoteRequest quoteRequest,
        Node requesterNode, User requestingUser, BalanceAdjustment amount,
        Node quoterNode, User quotingUser);

    /**
     * Get formatted representation of quote and amount.
     * The format should describe this Quote object and it should
     * be mindful that the first argument of the MessageFormat
     * object to be populated with this value is zero.
     */
    public String format(Format messageFormat,
        QuoteRequest quoteRequest,
        Node requesterNode, User requestingUser, BalanceAdjustment amount,
        Node quoterNode, User quotingUser);
}
