/*
 * Records which properties of a Quote differ between two snapshots, and the new values of only
 * those properties. Presence is kept as one bit per property in the long mask _changed, with one
 * field per property holding the value. A delta is built in one of four ways: by comparing two
 * Quote objects, by chained withSet copies, by merging with join, or by reading one of three wire
 * forms. Those forms are Java externalization, a versioned packed binary form and DOM elements.
 * applyTo pushes the recorded values onto a Quote through its setters. Every reader, writer,
 * comparer and merger walks the properties in the same fixed flag order and touches a value field
 * only while its bit is set.
 */
package com.tallero.quote;

import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.edge.EdgePKList;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.node.NodePKSet;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableDecimalValueList;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Currency;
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
 * Apart from readExternal, which refills an instance in place, no public method changes a delta
 * after it is built. The withSet methods and both joins return new instances. This is what lets
 * hashCode cache its result and lets NO_CHANGE be shared.
 */
public class QuoteDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {
    /**
     * Derived from the class by SerialVersionHelper when the class loads, rather than written as a
     * literal. Externalizable streams still carry a class descriptor with this UID, so both ends
     * must compute the same value for a stream to read back.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteDelta.class);
    /**
     * First int of every non-null packed delta. _readPackedImpl accepts only this value or the
     * separate null marker and throws on anything else. A change to the field set, order or
     * encoding of the packed form therefore needs a new value here, so that old and new bytes are
     * not confused.
     */
    static final int PACKED_FORM_VERSION = -1780987060;
    
    /**
     * Shared empty delta whose _changed is 0. _changed is package-visible and mutable, so any
     * package code that wrote to this instance would alter it for every holder. Deriving a delta
     * from it through withSet is fine, because withSet copies into a new object.
     */
    public static final QuoteDelta NO_CHANGE = new QuoteDelta();
    
    /**
     * One bit per Quote property. Each flag's position in this list is also the order in which the
     * constructor, applyTo, cloneSubset, join, equals, hashCode and every wire form visit the
     * properties. A new property needs the next free bit and the same position in each of those
     * walks.
     */
    public static final long PK_CHANGED = 1L;
    public static final long QUOTE_REQUEST_CHANGED = 2L;
    public static final long REQUESTING_NODE_CHANGED = 4L;
    public static final long ENCODED_REQUESTER_ID_CHANGED = 8L;
    public static final long REQUESTER_ALLOCATION_STRATEGY_CHANGED = 16L;
    public static final long SETTLEMENT_TIME_CHANGED = 32L;
    public static final long AMOUNT_CURRENCY_CHANGED = 64L;
    public static final long COUNTER_CURRENCY_CHANGED = 128L;
    public static final long RATE_INVERTED_CHANGED = 256L;
    public static final long AMOUNT_CHANGED = 512L;
    public static final long EDGES_CHANGED = 1024L;
    public static final long HOST_NODES_CHANGED = 2048L;
    public static final long CLIENT_NODES_CHANGED = 4096L;
    public static final long QUOTE_FROM_CLIENT_MASK_CHANGED = 8192L;
    public static final long BID_RATES_CHANGED = 16384L;
    public static final long BID_COUNTER_AMOUNTS_CHANGED = 32768L;
    public static final long BEST_BID_CHANGED = 65536L;
    public static final long BID_ACCEPTED_CHANGED = 131072L;
    public static final long OFFER_RATES_CHANGED = 262144L;
    public static final long OFFER_COUNTER_AMOUNTS_CHANGED = 524288L;
    public static final long BEST_OFFER_CHANGED = 1048576L;
    public static final long OFFER_ACCEPTED_CHANGED = 2097152L;
    public static final long MARKUP_BASE_CURRENCY_CHANGED = 4194304L;
    public static final long MARKUPS_CHANGED = 8388608L;
    public static final long STATE_CHANGED = 16777216L;
    public static final long FREEZE_REASON_CHANGED = 33554432L;
    public static final long FROZEN_TIME_CHANGED = 67108864L;
    public static final long REQUESTER_ACCEPTED_TIME_CHANGED = 134217728L;
    public static final long ACCEPTANCE_EXPIRATION_TIME_CHANGED = 268435456L;
    public static final long CONFIRMATION_EXPIRATION_TIME_CHANGED = 536870912L;
    public static final long SESSION_CHANGED = 1073741824L;
    /**
     * From this flag on, the values exceed Integer.MAX_VALUE. That is why the mask is a long and
     * these literals need the L suffix. Narrowing _changed to int anywhere would silently drop
     * this property and every later one.
     */
    public static final long USER_CHANGED = 2147483648L;
    public static final long NODE_CHANGED = 4294967296L;
    public static final long ENCODED_QUOTER_ID_CHANGED = 8589934592L;
    public static final long QUOTER_ALLOCATION_STRATEGY_CHANGED = 17179869184L;
    public static final long QUOTE_TYPE_CHANGED = 34359738368L;
    public static final long SOURCE_TYPE_CHANGED = 68719476736L;
    public static final long CREATED_TIME_CHANGED = 137438953472L;
    public static final long MESSAGE_CHANGED = 274877906944L;
    public static final long CUSTOM_REQUESTER_INFO_CHANGED = 549755813888L;
    public static final long CUSTOM_QUOTER_INFO_CHANGED = 1099511627776L;
    public static final long FLAGS_CHANGED = 2199023255552L;
    /**
     * The highest flag, bit 42, so 43 of the 64 bits of the mask are in use and 21 remain free for
     * new properties.
     */
    public static final long ALLOWED_VIEWING_NODES_CHANGED = 4398046511104L;
    /**
     * A fixed subset of the flags above that nothing in this class reads. It can be passed as the
     * fs argument of cloneSubset, appendFieldNames or appendFieldValues to act on just that
     * subset.
     */
    public static final long CONST_PROPERTIES = 3838908891111L;
    /**
     * Same value as ALL_PROPERTIES, so every property counts as persistent.
     */
    public static final long PERSISTENT_PROPERTIES = 8796093022207L;
    /**
     * 2^43 - 1, the union of all 43 single-bit flags from PK_CHANGED through
     * ALLOWED_VIEWING_NODES_CHANGED. For example, cloneSubset(ALL_PROPERTIES) copies every
     * recorded change.
     */
    public static final long ALL_PROPERTIES = 8796093022207L;

    /**
     * Cache for hashCode: 0 means not computed yet, which is why hashCode stores 70 when the real
     * result is 0. It is transient so it never reaches a stream. readExternal clears it because it
     * refills the fields of an existing object.
     */
    private transient int _hash;
    
    /**
     * OR of the flags for the properties this delta carries; 0 means an empty delta. The static
     * builders in this class set it directly on fresh instances, which is why it is
     * package-visible. Equality, hashing and every wire form start from this mask.
     */
    long _changed;
    /**
     * Value fields, one per flag, meaningful only while the matching bit is set. A set bit with a
     * null here records that the property became null, which differs from the property not being
     * recorded at all.
     */
    private QuotePK _pk;
    private QuoteRequestPK _quoteRequest;
    private NodePK _requestingNode;
    private String _encodedRequesterID;
    private String _requesterAllocationStrategy;
    /**
     * Primitive fields cannot be null, so only the bit tells "changed to 0" apart from "not
     * recorded". Every reader goes through the bit first for this reason.
     */
    private long _settlementTime;
    private Currency _amountCurrency;
    private Currency _counterCurrency;
    private boolean _rateInverted;
    private DecimalValue _amount;
    private EdgePKList _edges;
    private NodePKList _hostNodes;
    private NodePKList _clientNodes;
    /**
     * An int compared and stored as a whole: a change to any of its bits sets the single
     * QUOTE_FROM_CLIENT_MASK_CHANGED flag. Externalization writes it packed, the packed form as
     * four fixed bytes.
     */
    private int _quoteFromClientMask;
    private ImmutableDecimalValueList _bidRates;
    private ImmutableDecimalValueList _bidCounterAmounts;
    private boolean _bestBid;
    private BalanceAdjustmentPK _bidAccepted;
    private ImmutableDecimalValueList _offerRates;
    private ImmutableDecimalValueList _offerCounterAmounts;
    private boolean _bestOffer;
    private BalanceAdjustmentPK _offerAccepted;
    private Currency _markupBaseCurrency;
    private ImmutableDecimalValueList _markups;
    /**
     * The char properties (state, freezeReason, quoteType, sourceType) are written as packed
     * unsigned ints by writeExternal and as two-byte chars by _writePackedImpl. Each path's reader
     * reverses its own encoding.
     */
    private char _state;
    private char _freezeReason;
    private long _frozenTime;
    private long _requesterAcceptedTime;
    private long _acceptanceExpirationTime;
    private long _confirmationExpirationTime;
    private SessionRecordPK _session;
    private UserPK _user;
    private NodePK _node;
    private String _encodedQuoterID;
    private String _quoterAllocationStrategy;
    private char _quoteType;
    private char _sourceType;
    private long _createdTime;
    private String _message;
    private String _customRequesterInfo;
    private String _customQuoterInfo;
    private int _flags;
    private NodePKSet _allowedViewingNodes;
    
    /**
     * Creates an empty delta. Externalizable requires this public no-argument constructor to make
     * the instance that readExternal fills. cloneSubset, join, _readPackedImpl and
     * decodeFromElement also start from it and set fields directly.
     */
    public QuoteDelta() {
        
    }
    
    /**
     * Compares every property: -1L has all 64 bits set, so each (deltaMask & flag) test passes.
     */
    public QuoteDelta(Quote prev, Quote curr) {
        this(prev, curr, -1L);
    }
    
    /**
     * Sets a bit and stores curr's value for each property selected by deltaMask whose value
     * differs between prev and curr. A null prev counts every selected property as changed, which
     * gives a full snapshot of curr. curr must be non-null unless deltaMask selects nothing,
     * because every selected test reads from it. Example: deltaMask = STATE_CHANGED |
     * AMOUNT_CHANGED, prev state 'A', curr state 'B', equal amounts: only STATE_CHANGED is set,
     * and _state is 'B'.
     */
    public QuoteDelta(Quote prev, Quote curr, long deltaMask) {
        // Two null arguments do not take this exit, since curr != null fails. They fall through to
        // the first selected property test, which reads from curr.
        if (prev == curr && curr != null) {
            // nothing could be possibly different
            return;
        }
        
        // Object-valued properties use a three-step test. First, the same reference (or both null)
        // means unchanged. Next, a null on exactly one side means changed. Only two distinct
        // non-null objects fall through to equals, so a separate but equal key does not count as a
        // change. Every object-valued block below follows this pattern.
        if ((deltaMask & PK_CHANGED) != 0
                && (prev == null || ((prev.getPK() != (curr.getPK())) && (prev.getPK() == null || curr.getPK() == null || !(prev.getPK().equals(curr.getPK())))))) {
            // mark delta
            _changed |= PK_CHANGED;
            // store value
            _pk = curr.getPK();
        }
        // Only the deltaMask bit decides whether this property is looked at. Properties left out
        // of the mask are never compared, even if they differ, so a narrow deltaMask gives a delta
        // that covers only part of the differences.
        if ((deltaMask & QUOTE_REQUEST_CHANGED) != 0
                && (prev == null || ((prev.getQuoteRequest() != (curr.getQuoteRequest())) && (prev.getQuoteRequest() == null || curr.getQuoteRequest() == null || !(prev.getQuoteRequest().equals(curr.getQuoteRequest())))))) {
            // mark delta
            _changed |= QUOTE_REQUEST_CHANGED;
            // store value
            _quoteRequest = curr.getQuoteRequest();
        }
        if ((deltaMask & REQUESTING_NODE_CHANGED) != 0
                && (prev == null || ((prev.getRequestingNode() != (curr.getRequestingNode())) && (prev.getRequestingNode() == null || curr.getRequestingNode() == null || !(prev.getRequestingNode().equals(curr.getRequestingNode())))))) {
            // mark delta
            _changed |= REQUESTING_NODE_CHANGED;
            // store value
            _requestingNode = curr.getRequestingNode();
        }
        // Strings compare by content through String.equals, so a different instance with the same
        // characters is not a change. The value copied from curr is not checked against the
        // 50-character limit that withSetEncodedRequesterID enforces.
        if ((deltaMask & ENCODED_REQUESTER_ID_CHANGED) != 0
                && (prev == null || ((prev.getEncodedRequesterID() != (curr.getEncodedRequesterID())) && (prev.getEncodedRequesterID() == null || curr.getEncodedRequesterID() == null || !(prev.getEncodedRequesterID().equals(curr.getEncodedRequesterID())))))) {
            // mark delta
            _changed |= ENCODED_REQUESTER_ID_CHANGED;
            // store value
            _encodedRequesterID = curr.getEncodedRequesterID();
        }
        if ((deltaMask & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0
                && (prev == null || ((prev.getRequesterAllocationStrategy() != (curr.getRequesterAllocationStrategy())) && (prev.getRequesterAllocationStrategy() == null || curr.getRequesterAllocationStrategy() == null || !(prev.getRequesterAllocationStrategy().equals(curr.getRequesterAllocationStrategy())))))) {
            // mark delta
            _changed |= REQUESTER_ALLOCATION_STRATEGY_CHANGED;
            // store value
            _requesterAllocationStrategy = curr.getRequesterAllocationStrategy();
        }
        // Primitive longs compare with !=, so no null handling is needed. With a null prev the
        // value is recorded even when it is 0, because the bit alone marks it as present.
        if ((deltaMask & SETTLEMENT_TIME_CHANGED) != 0
                && (prev == null || prev.getSettlementTime() != curr.getSettlementTime())) {
            // mark delta
            _changed |= SETTLEMENT_TIME_CHANGED;
            // store value
            _settlementTime = curr.getSettlementTime();
        }
        if ((deltaMask & AMOUNT_CURRENCY_CHANGED) != 0
                && (prev == null || ((prev.getAmountCurrency() != (curr.getAmountCurrency())) && (prev.getAmountCurrency() == null || curr.getAmountCurrency() == null || !(prev.getAmountCurrency().equals(curr.getAmountCurrency())))))) {
            // mark delta
            _changed |= AMOUNT_CURRENCY_CHANGED;
            // store value
            _amountCurrency = curr.getAmountCurrency();
        }
        if ((deltaMask & COUNTER_CURRENCY_CHANGED) != 0
                && (prev == null || ((prev.getCounterCurrency() != (curr.getCounterCurrency())) && (prev.getCounterCurrency() == null || curr.getCounterCurrency() == null || !(prev.getCounterCurrency().equals(curr.getCounterCurrency())))))) {
            // mark delta
            _changed |= COUNTER_CURRENCY_CHANGED;
            // store value
            _counterCurrency = curr.getCounterCurrency();
        }
        // Booleans have only two values, so a set RATE_INVERTED_CHANGED with a non-null prev
        // always means the flag flipped. With a null prev it may simply restate curr's value.
        if ((deltaMask & RATE_INVERTED_CHANGED) != 0
                && (prev == null || prev.isRateInverted() != curr.isRateInverted())) {
            // mark delta
            _changed |= RATE_INVERTED_CHANGED;
            // store value
            _rateInverted = curr.isRateInverted();
        }
        // Whether two DecimalValue amounts count as equal is decided entirely by
        // DecimalValue.equals. Whatever it reports decides whether an amount change is recorded.
        if ((deltaMask & AMOUNT_CHANGED) != 0
                && (prev == null || ((prev.getAmount() != (curr.getAmount())) && (prev.getAmount() == null || curr.getAmount() == null || !(prev.getAmount().equals(curr.getAmount())))))) {
            // mark delta
            _changed |= AMOUNT_CHANGED;
            // store value
            _amount = curr.getAmount();
        }
        // The delta keeps the reference that getEdges returns, not a copy it makes itself. The
        // list is compared as a single object, so a change to any one edge marks the whole list as
        // changed, and the whole list is stored.
        if ((deltaMask & EDGES_CHANGED) != 0
                && (prev == null || ((prev.getEdges() != (curr.getEdges())) && (prev.getEdges() == null || curr.getEdges() == null || !(prev.getEdges().equals(curr.getEdges())))))) {
            // mark delta
            _changed |= EDGES_CHANGED;
            // store value
            _edges = curr.getEdges();
        }
        // Host and client node lists are tracked by separate bits, so a change to one list never
        // causes the other to be carried.
        if ((deltaMask & HOST_NODES_CHANGED) != 0
                && (prev == null || ((prev.getHostNodes() != (curr.getHostNodes())) && (prev.getHostNodes() == null || curr.getHostNodes() == null || !(prev.getHostNodes().equals(curr.getHostNodes())))))) {
            // mark delta
            _changed |= HOST_NODES_CHANGED;
            // store value
            _hostNodes = curr.getHostNodes();
        }
        if ((deltaMask & CLIENT_NODES_CHANGED) != 0
                && (prev == null || ((prev.getClientNodes() != (curr.getClientNodes())) && (prev.getClientNodes() == null || curr.getClientNodes() == null || !(prev.getClientNodes().equals(curr.getClientNodes())))))) {
            // mark delta
            _changed |= CLIENT_NODES_CHANGED;
            // store value
            _clientNodes = curr.getClientNodes();
        }
        // The whole int is compared. For example, prev 0b0101 and curr 0b0111 differ in one bit,
        // yet the full new value 0b0111 is stored.
        if ((deltaMask & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0
                && (prev == null || prev.getQuoteFromClientMask() != curr.getQuoteFromClientMask())) {
            // mark delta
            _changed |= QUOTE_FROM_CLIENT_MASK_CHANGED;
            // store value
            _quoteFromClientMask = curr.getQuoteFromClientMask();
        }
        // Bid rates and bid counter amounts are separate lists with separate bits. One can be
        // recorded without the other when only one list differs.
        if ((deltaMask & BID_RATES_CHANGED) != 0
                && (prev == null || ((prev.getBidRates() != (curr.getBidRates())) && (prev.getBidRates() == null || curr.getBidRates() == null || !(prev.getBidRates().equals(curr.getBidRates())))))) {
            // mark delta
            _changed |= BID_RATES_CHANGED;
            // store value
            _bidRates = curr.getBidRates();
        }
        if ((deltaMask & BID_COUNTER_AMOUNTS_CHANGED) != 0
                && (prev == null || ((prev.getBidCounterAmounts() != (curr.getBidCounterAmounts())) && (prev.getBidCounterAmounts() == null || curr.getBidCounterAmounts() == null || !(prev.getBidCounterAmounts().equals(curr.getBidCounterAmounts())))))) {
            // mark delta
            _changed |= BID_COUNTER_AMOUNTS_CHANGED;
            // store value
            _bidCounterAmounts = curr.getBidCounterAmounts();
        }
        // The primitive best-bid flag, compared with != like the other booleans.
        if ((deltaMask & BEST_BID_CHANGED) != 0
                && (prev == null || prev.isBestBid() != curr.isBestBid())) {
            // mark delta
            _changed |= BEST_BID_CHANGED;
            // store value
            _bestBid = curr.isBestBid();
        }
        // Accepted-bid keys go through the null-aware object test. A key set on curr where prev
        // had null counts as a change and stores the new key.
        if ((deltaMask & BID_ACCEPTED_CHANGED) != 0
                && (prev == null || ((prev.getBidAccepted() != (curr.getBidAccepted())) && (prev.getBidAccepted() == null || curr.getBidAccepted() == null || !(prev.getBidAccepted().equals(curr.getBidAccepted())))))) {
            // mark delta
            _changed |= BID_ACCEPTED_CHANGED;
            // store value
            _bidAccepted = curr.getBidAccepted();
        }
        // Offer-side lists mirror the bid-side ones, each with its own bit and the same object
        // comparison.
        if ((deltaMask & OFFER_RATES_CHANGED) != 0
                && (prev == null || ((prev.getOfferRates() != (curr.getOfferRates())) && (prev.getOfferRates() == null || curr.getOfferRates() == null || !(prev.getOfferRates().equals(curr.getOfferRates())))))) {
            // mark delta
            _changed |= OFFER_RATES_CHANGED;
            // store value
            _offerRates = curr.getOfferRates();
        }
        if ((deltaMask & OFFER_COUNTER_AMOUNTS_CHANGED) != 0
                && (prev == null || ((prev.getOfferCounterAmounts() != (curr.getOfferCounterAmounts())) && (prev.getOfferCounterAmounts() == null || curr.getOfferCounterAmounts() == null || !(prev.getOfferCounterAmounts().equals(curr.getOfferCounterAmounts())))))) {
            // mark delta
            _changed |= OFFER_COUNTER_AMOUNTS_CHANGED;
            // store value
            _offerCounterAmounts = curr.getOfferCounterAmounts();
        }
        if ((deltaMask & BEST_OFFER_CHANGED) != 0
                && (prev == null || prev.isBestOffer() != curr.isBestOffer())) {
            // mark delta
            _changed |= BEST_OFFER_CHANGED;
            // store value
            _bestOffer = curr.isBestOffer();
        }
        if ((deltaMask & OFFER_ACCEPTED_CHANGED) != 0
                && (prev == null || ((prev.getOfferAccepted() != (curr.getOfferAccepted())) && (prev.getOfferAccepted() == null || curr.getOfferAccepted() == null || !(prev.getOfferAccepted().equals(curr.getOfferAccepted())))))) {
            // mark delta
            _changed |= OFFER_ACCEPTED_CHANGED;
            // store value
            _offerAccepted = curr.getOfferAccepted();
        }
        // The markup base currency and the markups list are separate properties. A delta can carry
        // new markups while leaving the base currency unrecorded.
        if ((deltaMask & MARKUP_BASE_CURRENCY_CHANGED) != 0
                && (prev == null || ((prev.getMarkupBaseCurrency() != (curr.getMarkupBaseCurrency())) && (prev.getMarkupBaseCurrency() == null || curr.getMarkupBaseCurrency() == null || !(prev.getMarkupBaseCurrency().equals(curr.getMarkupBaseCurrency())))))) {
            // mark delta
            _changed |= MARKUP_BASE_CURRENCY_CHANGED;
            // store value
            _markupBaseCurrency = curr.getMarkupBaseCurrency();
        }
        if ((deltaMask & MARKUPS_CHANGED) != 0
                && (prev == null || ((prev.getMarkups() != (curr.getMarkups())) && (prev.getMarkups() == null || curr.getMarkups() == null || !(prev.getMarkups().equals(curr.getMarkups())))))) {
            // mark delta
            _changed |= MARKUPS_CHANGED;
            // store value
            _markups = curr.getMarkups();
        }
        // Chars compare by code unit with !=, so states that differ only in letter case count as
        // different.
        if ((deltaMask & STATE_CHANGED) != 0
                && (prev == null || prev.getState() != curr.getState())) {
            // mark delta
            _changed |= STATE_CHANGED;
            // store value
            _state = curr.getState();
        }
        if ((deltaMask & FREEZE_REASON_CHANGED) != 0
                && (prev == null || prev.getFreezeReason() != curr.getFreezeReason())) {
            // mark delta
            _changed |= FREEZE_REASON_CHANGED;
            // store value
            _freezeReason = curr.getFreezeReason();
        }
        // The four time properties that follow are independent longs. Each is recorded only when
        // its own value differs, even if the others changed at the same moment.
        if ((deltaMask & FROZEN_TIME_CHANGED) != 0
                && (prev == null || prev.getFrozenTime() != curr.getFrozenTime())) {
            // mark delta
            _changed |= FROZEN_TIME_CHANGED;
            // store value
            _frozenTime = curr.getFrozenTime();
        }
        if ((deltaMask & REQUESTER_ACCEPTED_TIME_CHANGED) != 0
                && (prev == null || prev.getRequesterAcceptedTime() != curr.getRequesterAcceptedTime())) {
            // mark delta
            _changed |= REQUESTER_ACCEPTED_TIME_CHANGED;
            // store value
            _requesterAcceptedTime = curr.getRequesterAcceptedTime();
        }
        if ((deltaMask & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0
                && (prev == null || prev.getAcceptanceExpirationTime() != curr.getAcceptanceExpirationTime())) {
            // mark delta
            _changed |= ACCEPTANCE_EXPIRATION_TIME_CHANGED;
            // store value
            _acceptanceExpirationTime = curr.getAcceptanceExpirationTime();
        }
        if ((deltaMask & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0
                && (prev == null || prev.getConfirmationExpirationTime() != curr.getConfirmationExpirationTime())) {
            // mark delta
            _changed |= CONFIRMATION_EXPIRATION_TIME_CHANGED;
            // store value
            _confirmationExpirationTime = curr.getConfirmationExpirationTime();
        }
        // Session, user and node keys each take the null-aware object test, so clearing one of
        // them to null is recorded as a change with a null value.
        if ((deltaMask & SESSION_CHANGED) != 0
                && (prev == null || ((prev.getSession() != (curr.getSession())) && (prev.getSession() == null || curr.getSession() == null || !(prev.getSession().equals(curr.getSession())))))) {
            // mark delta
            _changed |= SESSION_CHANGED;
            // store value
            _session = curr.getSession();
        }
        if ((deltaMask & USER_CHANGED) != 0
                && (prev == null || ((prev.getUser() != (curr.getUser())) && (prev.getUser() == null || curr.getUser() == null || !(prev.getUser().equals(curr.getUser())))))) {
            // mark delta
            _changed |= USER_CHANGED;
            // store value
            _user = curr.getUser();
        }
        if ((deltaMask & NODE_CHANGED) != 0
                && (prev == null || ((prev.getNode() != (curr.getNode())) && (prev.getNode() == null || curr.getNode() == null || !(prev.getNode().equals(curr.getNode())))))) {
            // mark delta
            _changed |= NODE_CHANGED;
            // store value
            _node = curr.getNode();
        }
        if ((deltaMask & ENCODED_QUOTER_ID_CHANGED) != 0
                && (prev == null || ((prev.getEncodedQuoterID() != (curr.getEncodedQuoterID())) && (prev.getEncodedQuoterID() == null || curr.getEncodedQuoterID() == null || !(prev.getEncodedQuoterID().equals(curr.getEncodedQuoterID())))))) {
            // mark delta
            _changed |= ENCODED_QUOTER_ID_CHANGED;
            // store value
            _encodedQuoterID = curr.getEncodedQuoterID();
        }
        if ((deltaMask & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0
                && (prev == null || ((prev.getQuoterAllocationStrategy() != (curr.getQuoterAllocationStrategy())) && (prev.getQuoterAllocationStrategy() == null || curr.getQuoterAllocationStrategy() == null || !(prev.getQuoterAllocationStrategy().equals(curr.getQuoterAllocationStrategy())))))) {
            // mark delta
            _changed |= QUOTER_ALLOCATION_STRATEGY_CHANGED;
            // store value
            _quoterAllocationStrategy = curr.getQuoterAllocationStrategy();
        }
        // quoteType and sourceType are chars compared like state.
        if ((deltaMask & QUOTE_TYPE_CHANGED) != 0
                && (prev == null || prev.getQuoteType() != curr.getQuoteType())) {
            // mark delta
            _changed |= QUOTE_TYPE_CHANGED;
            // store value
            _quoteType = curr.getQuoteType();
        }
        if ((deltaMask & SOURCE_TYPE_CHANGED) != 0
                && (prev == null || prev.getSourceType() != curr.getSourceType())) {
            // mark delta
            _changed |= SOURCE_TYPE_CHANGED;
            // store value
            _sourceType = curr.getSourceType();
        }
        if ((deltaMask & CREATED_TIME_CHANGED) != 0
                && (prev == null || prev.getCreatedTime() != curr.getCreatedTime())) {
            // mark delta
            _changed |= CREATED_TIME_CHANGED;
            // store value
            _createdTime = curr.getCreatedTime();
        }
        // message and the two custom info strings compare by content. Copying from curr applies
        // none of the length limits of their withSet methods.
        if ((deltaMask & MESSAGE_CHANGED) != 0
                && (prev == null || ((prev.getMessage() != (curr.getMessage())) && (prev.getMessage() == null || curr.getMessage() == null || !(prev.getMessage().equals(curr.getMessage())))))) {
            // mark delta
            _changed |= MESSAGE_CHANGED;
            // store value
            _message = curr.getMessage();
        }
        if ((deltaMask & CUSTOM_REQUESTER_INFO_CHANGED) != 0
                && (prev == null || ((prev.getCustomRequesterInfo() != (curr.getCustomRequesterInfo())) && (prev.getCustomRequesterInfo() == null || curr.getCustomRequesterInfo() == null || !(prev.getCustomRequesterInfo().equals(curr.getCustomRequesterInfo())))))) {
            // mark delta
            _changed |= CUSTOM_REQUESTER_INFO_CHANGED;
            // store value
            _customRequesterInfo = curr.getCustomRequesterInfo();
        }
        if ((deltaMask & CUSTOM_QUOTER_INFO_CHANGED) != 0
                && (prev == null || ((prev.getCustomQuoterInfo() != (curr.getCustomQuoterInfo())) && (prev.getCustomQuoterInfo() == null || curr.getCustomQuoterInfo() == null || !(prev.getCustomQuoterInfo().equals(curr.getCustomQuoterInfo())))))) {
            // mark delta
            _changed |= CUSTOM_QUOTER_INFO_CHANGED;
            // store value
            _customQuoterInfo = curr.getCustomQuoterInfo();
        }
        // flags is an int compared as a whole, like quoteFromClientMask.
        if ((deltaMask & FLAGS_CHANGED) != 0
                && (prev == null || prev.getFlags() != curr.getFlags())) {
            // mark delta
            _changed |= FLAGS_CHANGED;
            // store value
            _flags = curr.getFlags();
        }
        // Last in flag order; a new property would be added after this block and in the same place
        // in every other walk.
        if ((deltaMask & ALLOWED_VIEWING_NODES_CHANGED) != 0
                && (prev == null || ((prev.getAllowedViewingNodes() != (curr.getAllowedViewingNodes())) && (prev.getAllowedViewingNodes() == null || curr.getAllowedViewingNodes() == null || !(prev.getAllowedViewingNodes().equals(curr.getAllowedViewingNodes())))))) {
            // mark delta
            _changed |= ALLOWED_VIEWING_NODES_CHANGED;
            // store value
            _allowedViewingNodes = curr.getAllowedViewingNodes();
        }
    }
    
    /**
     * True for NO_CHANGE, for a delta built from identical snapshots, and for a join of empty
     * deltas. applyTo returns at once for such a delta.
     */
    public boolean isEmpty() {
        return _changed == 0;
    }
    
    /**
     * Raw mask; a single property can be tested with (getChanged() & STATE_CHANGED) != 0, which is
     * what each isXChanged method does. cloneSubset, join and equals read the mask through this
     * method.
     */
    public long getChanged() {
        return _changed;
    }
    
    public boolean isPKChanged() {
        return (_changed & PK_CHANGED) != 0;
    }
    
    /**
     * Throws IllegalStateException when PK_CHANGED is clear. A null result therefore always means
     * the new PK is null, never that the PK was not recorded. Every getNew method below applies
     * the same rule, so callers check the matching isChanged method first.
     */
    public QuotePK getNewPK() {
        if ((_changed & PK_CHANGED) == 0)
            throw new IllegalStateException("no new PK value available");
        return _pk;
    }
    
    /**
     * Returns a new delta and leaves this one unchanged. cloneSubset(~PK_CHANGED) copies every
     * other recorded change and drops any old PK, then the PK bit and value are set. Example:
     * NO_CHANGE.withSetPK(k) yields a delta whose mask is exactly PK_CHANGED.
     */
    public QuoteDelta withSetPK(QuotePK val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~PK_CHANGED);
        d._changed |= PK_CHANGED;
        d._pk = val;
        return d;
    }
    public boolean isQuoteRequestChanged() {
        return (_changed & QUOTE_REQUEST_CHANGED) != 0;
    }
    
    /**
     * Returns whatever value was recorded, including null. Code that treats null as "no request"
     * must first call isQuoteRequestChanged, or it will get an exception instead of a null.
     */
    public QuoteRequestPK getNewQuoteRequest() {
        if ((_changed & QUOTE_REQUEST_CHANGED) == 0)
            throw new IllegalStateException("no new quoteRequest value available");
        return _quoteRequest;
    }
    
    /**
     * Replaces any quoteRequest value already in this delta; the cloneSubset mask removes the old
     * bit before the new one is set.
     */
    public QuoteDelta withSetQuoteRequest(QuoteRequestPK val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~QUOTE_REQUEST_CHANGED);
        d._changed |= QUOTE_REQUEST_CHANGED;
        d._quoteRequest = val;
        return d;
    }
    public boolean isRequestingNodeChanged() {
        return (_changed & REQUESTING_NODE_CHANGED) != 0;
    }
    
    public NodePK getNewRequestingNode() {
        if ((_changed & REQUESTING_NODE_CHANGED) == 0)
            throw new IllegalStateException("no new requestingNode value available");
        return _requestingNode;
    }
    
    /**
     * Each withSet call copies every recorded value into a fresh delta. A chain of n calls on a
     * delta with m recorded properties therefore does about n*m copies.
     */
    public QuoteDelta withSetRequestingNode(NodePK val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~REQUESTING_NODE_CHANGED);
        d._changed |= REQUESTING_NODE_CHANGED;
        d._requestingNode = val;
        return d;
    }
    public boolean isEncodedRequesterIDChanged() {
        return (_changed & ENCODED_REQUESTER_ID_CHANGED) != 0;
    }
    
    public String getNewEncodedRequesterID() {
        if ((_changed & ENCODED_REQUESTER_ID_CHANGED) == 0)
            throw new IllegalStateException("no new encodedRequesterID value available");
        return _encodedRequesterID;
    }
    
    /**
     * Strings longer than 50 characters are rejected with IllegalArgumentException before anything
     * is copied; null and strings of exactly 50 characters pass. String.length counts UTF-16
     * units, so characters outside the Basic Multilingual Plane use two of the 50.
     */
    public QuoteDelta withSetEncodedRequesterID(String val) {
        if (val != null && val.length() > 50)
            throw new IllegalArgumentException("string '" + val + "' is too long, max allowed length is " + 50);
        
        QuoteDelta d = (QuoteDelta)cloneSubset(~ENCODED_REQUESTER_ID_CHANGED);
        d._changed |= ENCODED_REQUESTER_ID_CHANGED;
        d._encodedRequesterID = val;
        return d;
    }
    public boolean isRequesterAllocationStrategyChanged() {
        return (_changed & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0;
    }
    
    public String getNewRequesterAllocationStrategy() {
        if ((_changed & REQUESTER_ALLOCATION_STRATEGY_CHANGED) == 0)
            throw new IllegalStateException("no new requesterAllocationStrategy value available");
        return _requesterAllocationStrategy;
    }
    
    /**
     * Same check with a limit of 100. For example, a 101-character string throws, while an empty
     * string is accepted and recorded as a change to "".
     */
    public QuoteDelta withSetRequesterAllocationStrategy(String val) {
        if (val != null && val.length() > 100)
            throw new IllegalArgumentException("string '" + val + "' is too long, max allowed length is " + 100);
        
        QuoteDelta d = (QuoteDelta)cloneSubset(~REQUESTER_ALLOCATION_STRATEGY_CHANGED);
        d._changed |= REQUESTER_ALLOCATION_STRATEGY_CHANGED;
        d._requesterAllocationStrategy = val;
        return d;
    }
    public boolean isSettlementTimeChanged() {
        return (_changed & SETTLEMENT_TIME_CHANGED) != 0;
    }
    
    /**
     * Returns 0 both when the new time is 0 and, through the exception path, never when the time
     * was not recorded. isSettlementTimeChanged is the only way to tell.
     */
    public long getNewSettlementTime() {
        if ((_changed & SETTLEMENT_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new settlementTime value available");
        return _settlementTime;
    }
    
    /**
     * Calls chain. For example, NO_CHANGE.withSetState('A').withSetSettlementTime(t) carries both
     * STATE_CHANGED and SETTLEMENT_TIME_CHANGED, because each step copies the mask built so far.
     */
    public QuoteDelta withSetSettlementTime(long val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~SETTLEMENT_TIME_CHANGED);
        d._changed |= SETTLEMENT_TIME_CHANGED;
        d._settlementTime = val;
        return d;
    }
    public boolean isAmountCurrencyChanged() {
        return (_changed & AMOUNT_CURRENCY_CHANGED) != 0;
    }
    
    public Currency getNewAmountCurrency() {
        if ((_changed & AMOUNT_CURRENCY_CHANGED) == 0)
            throw new IllegalStateException("no new amountCurrency value available");
        return _amountCurrency;
    }
    
    /**
     * Amount currency and counter currency are separate properties, so setting one here leaves any
     * recorded value of the other as it was.
     */
    public QuoteDelta withSetAmountCurrency(Currency val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~AMOUNT_CURRENCY_CHANGED);
        d._changed |= AMOUNT_CURRENCY_CHANGED;
        d._amountCurrency = val;
        return d;
    }
    public boolean isCounterCurrencyChanged() {
        return (_changed & COUNTER_CURRENCY_CHANGED) != 0;
    }
    
    public Currency getNewCounterCurrency() {
        if ((_changed & COUNTER_CURRENCY_CHANGED) == 0)
            throw new IllegalStateException("no new counterCurrency value available");
        return _counterCurrency;
    }
    
    public QuoteDelta withSetCounterCurrency(Currency val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~COUNTER_CURRENCY_CHANGED);
        d._changed |= COUNTER_CURRENCY_CHANGED;
        d._counterCurrency = val;
        return d;
    }
    public boolean isRateInvertedChanged() {
        return (_changed & RATE_INVERTED_CHANGED) != 0;
    }
    
    public boolean getNewRateInverted() {
        if ((_changed & RATE_INVERTED_CHANGED) == 0)
            throw new IllegalStateException("no new rateInverted value available");
        return _rateInverted;
    }
    
    /**
     * Setting false is a real change: the bit is set and false is stored. applyTo will then call
     * setRateInverted(false).
     */
    public QuoteDelta withSetRateInverted(boolean val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~RATE_INVERTED_CHANGED);
        d._changed |= RATE_INVERTED_CHANGED;
        d._rateInverted = val;
        return d;
    }
    public boolean isAmountChanged() {
        return (_changed & AMOUNT_CHANGED) != 0;
    }
    
    public DecimalValue getNewAmount() {
        if ((_changed & AMOUNT_CHANGED) == 0)
            throw new IllegalStateException("no new amount value available");
        return _amount;
    }
    
    /**
     * Stores the given reference as it is, without copying or validating it. The same DecimalValue
     * object will later reach the Quote through applyTo.
     */
    public QuoteDelta withSetAmount(DecimalValue val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~AMOUNT_CHANGED);
        d._changed |= AMOUNT_CHANGED;
        d._amount = val;
        return d;
    }
    public boolean isEdgesChanged() {
        return (_changed & EDGES_CHANGED) != 0;
    }
    
    public EdgePKList getNewEdges() {
        if ((_changed & EDGES_CHANGED) == 0)
            throw new IllegalStateException("no new edges value available");
        return _edges;
    }
    
    /**
     * The whole edge list replaces any earlier one in this delta; lists are never merged element
     * by element, here or in join.
     */
    public QuoteDelta withSetEdges(EdgePKList val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~EDGES_CHANGED);
        d._changed |= EDGES_CHANGED;
        d._edges = val;
        return d;
    }
    public boolean isHostNodesChanged() {
        return (_changed & HOST_NODES_CHANGED) != 0;
    }
    
    public NodePKList getNewHostNodes() {
        if ((_changed & HOST_NODES_CHANGED) == 0)
            throw new IllegalStateException("no new hostNodes value available");
        return _hostNodes;
    }
    
    public QuoteDelta withSetHostNodes(NodePKList val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~HOST_NODES_CHANGED);
        d._changed |= HOST_NODES_CHANGED;
        d._hostNodes = val;
        return d;
    }
    public boolean isClientNodesChanged() {
        return (_changed & CLIENT_NODES_CHANGED) != 0;
    }
    
    public NodePKList getNewClientNodes() {
        if ((_changed & CLIENT_NODES_CHANGED) == 0)
            throw new IllegalStateException("no new clientNodes value available");
        return _clientNodes;
    }
    
    public QuoteDelta withSetClientNodes(NodePKList val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~CLIENT_NODES_CHANGED);
        d._changed |= CLIENT_NODES_CHANGED;
        d._clientNodes = val;
        return d;
    }
    public boolean isQuoteFromClientMaskChanged() {
        return (_changed & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0;
    }
    
    public int getNewQuoteFromClientMask() {
        if ((_changed & QUOTE_FROM_CLIENT_MASK_CHANGED) == 0)
            throw new IllegalStateException("no new quoteFromClientMask value available");
        return _quoteFromClientMask;
    }
    
    /**
     * Stores the whole int. To change a single bit of the mask, the caller must build the full new
     * int itself.
     */
    public QuoteDelta withSetQuoteFromClientMask(int val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~QUOTE_FROM_CLIENT_MASK_CHANGED);
        d._changed |= QUOTE_FROM_CLIENT_MASK_CHANGED;
        d._quoteFromClientMask = val;
        return d;
    }
    public boolean isBidRatesChanged() {
        return (_changed & BID_RATES_CHANGED) != 0;
    }
    
    public ImmutableDecimalValueList getNewBidRates() {
        if ((_changed & BID_RATES_CHANGED) == 0)
            throw new IllegalStateException("no new bidRates value available");
        return _bidRates;
    }
    
    /**
     * Bid rates and counter amounts are independent here. Setting one does not set or clear the
     * other, so keeping them the same length is left to the caller.
     */
    public QuoteDelta withSetBidRates(ImmutableDecimalValueList val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~BID_RATES_CHANGED);
        d._changed |= BID_RATES_CHANGED;
        d._bidRates = val;
        return d;
    }
    public boolean isBidCounterAmountsChanged() {
        return (_changed & BID_COUNTER_AMOUNTS_CHANGED) != 0;
    }
    
    public ImmutableDecimalValueList getNewBidCounterAmounts() {
        if ((_changed & BID_COUNTER_AMOUNTS_CHANGED) == 0)
            throw new IllegalStateException("no new bidCounterAmounts value available");
        return _bidCounterAmounts;
    }
    
    public QuoteDelta withSetBidCounterAmounts(ImmutableDecimalValueList val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~BID_COUNTER_AMOUNTS_CHANGED);
        d._changed |= BID_COUNTER_AMOUNTS_CHANGED;
        d._bidCounterAmounts = val;
        return d;
    }
    public boolean isBestBidChanged() {
        return (_changed & BEST_BID_CHANGED) != 0;
    }
    
    public boolean getNewBestBid() {
        if ((_changed & BEST_BID_CHANGED) == 0)
            throw new IllegalStateException("no new bestBid value available");
        return _bestBid;
    }
    
    /**
     * Like all withSet methods, this returns a fresh object even when the value equals one already
     * recorded. Equality of the two deltas is then decided by equals.
     */
    public QuoteDelta withSetBestBid(boolean val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~BEST_BID_CHANGED);
        d._changed |= BEST_BID_CHANGED;
        d._bestBid = val;
        return d;
    }
    public boolean isBidAcceptedChanged() {
        return (_changed & BID_ACCEPTED_CHANGED) != 0;
    }
    
    public BalanceAdjustmentPK getNewBidAccepted() {
        if ((_changed & BID_ACCEPTED_CHANGED) == 0)
            throw new IllegalStateException("no new bidAccepted value available");
        return _bidAccepted;
    }
    
    /**
     * A null key is accepted and recorded as a change to null, unlike an unrecorded property,
     * which applyTo leaves untouched.
     */
    public QuoteDelta withSetBidAccepted(BalanceAdjustmentPK val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~BID_ACCEPTED_CHANGED);
        d._changed |= BID_ACCEPTED_CHANGED;
        d._bidAccepted = val;
        return d;
    }
    public boolean isOfferRatesChanged() {
        return (_changed & OFFER_RATES_CHANGED) != 0;
    }
    
    public ImmutableDecimalValueList getNewOfferRates() {
        if ((_changed & OFFER_RATES_CHANGED) == 0)
            throw new IllegalStateException("no new offerRates value available");
        return _offerRates;
    }
    
    public QuoteDelta withSetOfferRates(ImmutableDecimalValueList val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~OFFER_RATES_CHANGED);
        d._changed |= OFFER_RATES_CHANGED;
        d._offerRates = val;
        return d;
    }
    public boolean isOfferCounterAmountsChanged() {
        return (_changed & OFFER_COUNTER_AMOUNTS_CHANGED) != 0;
    }
    
    public ImmutableDecimalValueList getNewOfferCounterAmounts() {
        if ((_changed & OFFER_COUNTER_AMOUNTS_CHANGED) == 0)
            throw new IllegalStateException("no new offerCounterAmounts value available");
        return _offerCounterAmounts;
    }
    
    public QuoteDelta withSetOfferCounterAmounts(ImmutableDecimalValueList val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~OFFER_COUNTER_AMOUNTS_CHANGED);
        d._changed |= OFFER_COUNTER_AMOUNTS_CHANGED;
        d._offerCounterAmounts = val;
        return d;
    }
    public boolean isBestOfferChanged() {
        return (_changed & BEST_OFFER_CHANGED) != 0;
    }
    
    public boolean getNewBestOffer() {
        if ((_changed & BEST_OFFER_CHANGED) == 0)
            throw new IllegalStateException("no new bestOffer value available");
        return _bestOffer;
    }
    
    public QuoteDelta withSetBestOffer(boolean val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~BEST_OFFER_CHANGED);
        d._changed |= BEST_OFFER_CHANGED;
        d._bestOffer = val;
        return d;
    }
    public boolean isOfferAcceptedChanged() {
        return (_changed & OFFER_ACCEPTED_CHANGED) != 0;
    }
    
    public BalanceAdjustmentPK getNewOfferAccepted() {
        if ((_changed & OFFER_ACCEPTED_CHANGED) == 0)
            throw new IllegalStateException("no new offerAccepted value available");
        return _offerAccepted;
    }
    
    public QuoteDelta withSetOfferAccepted(BalanceAdjustmentPK val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~OFFER_ACCEPTED_CHANGED);
        d._changed |= OFFER_ACCEPTED_CHANGED;
        d._offerAccepted = val;
        return d;
    }
    public boolean isMarkupBaseCurrencyChanged() {
        return (_changed & MARKUP_BASE_CURRENCY_CHANGED) != 0;
    }
    
    public Currency getNewMarkupBaseCurrency() {
        if ((_changed & MARKUP_BASE_CURRENCY_CHANGED) == 0)
            throw new IllegalStateException("no new markupBaseCurrency value available");
        return _markupBaseCurrency;
    }
    
    /**
     * Only the base currency bit is touched; recorded markups stay as they are.
     */
    public QuoteDelta withSetMarkupBaseCurrency(Currency val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~MARKUP_BASE_CURRENCY_CHANGED);
        d._changed |= MARKUP_BASE_CURRENCY_CHANGED;
        d._markupBaseCurrency = val;
        return d;
    }
    public boolean isMarkupsChanged() {
        return (_changed & MARKUPS_CHANGED) != 0;
    }
    
    public ImmutableDecimalValueList getNewMarkups() {
        if ((_changed & MARKUPS_CHANGED) == 0)
            throw new IllegalStateException("no new markups value available");
        return _markups;
    }
    
    public QuoteDelta withSetMarkups(ImmutableDecimalValueList val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~MARKUPS_CHANGED);
        d._changed |= MARKUPS_CHANGED;
        d._markups = val;
        return d;
    }
    public boolean isStateChanged() {
        return (_changed & STATE_CHANGED) != 0;
    }
    
    public char getNewState() {
        if ((_changed & STATE_CHANGED) == 0)
            throw new IllegalStateException("no new state value available");
        return _state;
    }
    
    /**
     * Any char is accepted; no set of valid states is checked here, so a state the Quote does not
     * expect passes straight through to applyTo.
     */
    public QuoteDelta withSetState(char val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~STATE_CHANGED);
        d._changed |= STATE_CHANGED;
        d._state = val;
        return d;
    }
    public boolean isFreezeReasonChanged() {
        return (_changed & FREEZE_REASON_CHANGED) != 0;
    }
    
    public char getNewFreezeReason() {
        if ((_changed & FREEZE_REASON_CHANGED) == 0)
            throw new IllegalStateException("no new freezeReason value available");
        return _freezeReason;
    }
    
    public QuoteDelta withSetFreezeReason(char val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~FREEZE_REASON_CHANGED);
        d._changed |= FREEZE_REASON_CHANGED;
        d._freezeReason = val;
        return d;
    }
    public boolean isFrozenTimeChanged() {
        return (_changed & FROZEN_TIME_CHANGED) != 0;
    }
    
    public long getNewFrozenTime() {
        if ((_changed & FROZEN_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new frozenTime value available");
        return _frozenTime;
    }
    
    /**
     * The four time setters that follow take raw longs with no range check. Negative values are
     * stored and written like any other.
     */
    public QuoteDelta withSetFrozenTime(long val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~FROZEN_TIME_CHANGED);
        d._changed |= FROZEN_TIME_CHANGED;
        d._frozenTime = val;
        return d;
    }
    public boolean isRequesterAcceptedTimeChanged() {
        return (_changed & REQUESTER_ACCEPTED_TIME_CHANGED) != 0;
    }
    
    public long getNewRequesterAcceptedTime() {
        if ((_changed & REQUESTER_ACCEPTED_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new requesterAcceptedTime value available");
        return _requesterAcceptedTime;
    }
    
    public QuoteDelta withSetRequesterAcceptedTime(long val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~REQUESTER_ACCEPTED_TIME_CHANGED);
        d._changed |= REQUESTER_ACCEPTED_TIME_CHANGED;
        d._requesterAcceptedTime = val;
        return d;
    }
    public boolean isAcceptanceExpirationTimeChanged() {
        return (_changed & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0;
    }
    
    public long getNewAcceptanceExpirationTime() {
        if ((_changed & ACCEPTANCE_EXPIRATION_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new acceptanceExpirationTime value available");
        return _acceptanceExpirationTime;
    }
    
    public QuoteDelta withSetAcceptanceExpirationTime(long val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~ACCEPTANCE_EXPIRATION_TIME_CHANGED);
        d._changed |= ACCEPTANCE_EXPIRATION_TIME_CHANGED;
        d._acceptanceExpirationTime = val;
        return d;
    }
    public boolean isConfirmationExpirationTimeChanged() {
        return (_changed & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0;
    }
    
    public long getNewConfirmationExpirationTime() {
        if ((_changed & CONFIRMATION_EXPIRATION_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new confirmationExpirationTime value available");
        return _confirmationExpirationTime;
    }
    
    public QuoteDelta withSetConfirmationExpirationTime(long val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~CONFIRMATION_EXPIRATION_TIME_CHANGED);
        d._changed |= CONFIRMATION_EXPIRATION_TIME_CHANGED;
        d._confirmationExpirationTime = val;
        return d;
    }
    public boolean isSessionChanged() {
        return (_changed & SESSION_CHANGED) != 0;
    }
    
    public SessionRecordPK getNewSession() {
        if ((_changed & SESSION_CHANGED) == 0)
            throw new IllegalStateException("no new session value available");
        return _session;
    }
    
    /**
     * Session, user and node keys follow the same copy-then-set pattern, with no validation of the
     * key objects.
     */
    public QuoteDelta withSetSession(SessionRecordPK val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~SESSION_CHANGED);
        d._changed |= SESSION_CHANGED;
        d._session = val;
        return d;
    }
    public boolean isUserChanged() {
        return (_changed & USER_CHANGED) != 0;
    }
    
    public UserPK getNewUser() {
        if ((_changed & USER_CHANGED) == 0)
            throw new IllegalStateException("no new user value available");
        return _user;
    }
    
    public QuoteDelta withSetUser(UserPK val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~USER_CHANGED);
        d._changed |= USER_CHANGED;
        d._user = val;
        return d;
    }
    public boolean isNodeChanged() {
        return (_changed & NODE_CHANGED) != 0;
    }
    
    public NodePK getNewNode() {
        if ((_changed & NODE_CHANGED) == 0)
            throw new IllegalStateException("no new node value available");
        return _node;
    }
    
    public QuoteDelta withSetNode(NodePK val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~NODE_CHANGED);
        d._changed |= NODE_CHANGED;
        d._node = val;
        return d;
    }
    public boolean isEncodedQuoterIDChanged() {
        return (_changed & ENCODED_QUOTER_ID_CHANGED) != 0;
    }
    
    public String getNewEncodedQuoterID() {
        if ((_changed & ENCODED_QUOTER_ID_CHANGED) == 0)
            throw new IllegalStateException("no new encodedQuoterID value available");
        return _encodedQuoterID;
    }
    
    /**
     * Stores the string with no length check, unlike the other string setters in this class.
     */
    public QuoteDelta withSetEncodedQuoterID(String val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~ENCODED_QUOTER_ID_CHANGED);
        d._changed |= ENCODED_QUOTER_ID_CHANGED;
        d._encodedQuoterID = val;
        return d;
    }
    public boolean isQuoterAllocationStrategyChanged() {
        return (_changed & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0;
    }
    
    public String getNewQuoterAllocationStrategy() {
        if ((_changed & QUOTER_ALLOCATION_STRATEGY_CHANGED) == 0)
            throw new IllegalStateException("no new quoterAllocationStrategy value available");
        return _quoterAllocationStrategy;
    }
    
    /**
     * Limit of 100 characters, the same as requesterAllocationStrategy.
     */
    public QuoteDelta withSetQuoterAllocationStrategy(String val) {
        if (val != null && val.length() > 100)
            throw new IllegalArgumentException("string '" + val + "' is too long, max allowed length is " + 100);
        
        QuoteDelta d = (QuoteDelta)cloneSubset(~QUOTER_ALLOCATION_STRATEGY_CHANGED);
        d._changed |= QUOTER_ALLOCATION_STRATEGY_CHANGED;
        d._quoterAllocationStrategy = val;
        return d;
    }
    public boolean isQuoteTypeChanged() {
        return (_changed & QUOTE_TYPE_CHANGED) != 0;
    }
    
    public char getNewQuoteType() {
        if ((_changed & QUOTE_TYPE_CHANGED) == 0)
            throw new IllegalStateException("no new quoteType value available");
        return _quoteType;
    }
    
    public QuoteDelta withSetQuoteType(char val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~QUOTE_TYPE_CHANGED);
        d._changed |= QUOTE_TYPE_CHANGED;
        d._quoteType = val;
        return d;
    }
    public boolean isSourceTypeChanged() {
        return (_changed & SOURCE_TYPE_CHANGED) != 0;
    }
    
    public char getNewSourceType() {
        if ((_changed & SOURCE_TYPE_CHANGED) == 0)
            throw new IllegalStateException("no new sourceType value available");
        return _sourceType;
    }
    
    public QuoteDelta withSetSourceType(char val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~SOURCE_TYPE_CHANGED);
        d._changed |= SOURCE_TYPE_CHANGED;
        d._sourceType = val;
        return d;
    }
    public boolean isCreatedTimeChanged() {
        return (_changed & CREATED_TIME_CHANGED) != 0;
    }
    
    public long getNewCreatedTime() {
        if ((_changed & CREATED_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new createdTime value available");
        return _createdTime;
    }
    
    public QuoteDelta withSetCreatedTime(long val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~CREATED_TIME_CHANGED);
        d._changed |= CREATED_TIME_CHANGED;
        d._createdTime = val;
        return d;
    }
    public boolean isMessageChanged() {
        return (_changed & MESSAGE_CHANGED) != 0;
    }
    
    public String getNewMessage() {
        if ((_changed & MESSAGE_CHANGED) == 0)
            throw new IllegalStateException("no new message value available");
        return _message;
    }
    
    /**
     * message and the two custom info setters share the 100-character limit. The exception text
     * includes the rejected string itself.
     */
    public QuoteDelta withSetMessage(String val) {
        if (val != null && val.length() > 100)
            throw new IllegalArgumentException("string '" + val + "' is too long, max allowed length is " + 100);
        
        QuoteDelta d = (QuoteDelta)cloneSubset(~MESSAGE_CHANGED);
        d._changed |= MESSAGE_CHANGED;
        d._message = val;
        return d;
    }
    public boolean isCustomRequesterInfoChanged() {
        return (_changed & CUSTOM_REQUESTER_INFO_CHANGED) != 0;
    }
    
    public String getNewCustomRequesterInfo() {
        if ((_changed & CUSTOM_REQUESTER_INFO_CHANGED) == 0)
            throw new IllegalStateException("no new customRequesterInfo value available");
        return _customRequesterInfo;
    }
    
    public QuoteDelta withSetCustomRequesterInfo(String val) {
        if (val != null && val.length() > 100)
            throw new IllegalArgumentException("string '" + val + "' is too long, max allowed length is " + 100);
        
        QuoteDelta d = (QuoteDelta)cloneSubset(~CUSTOM_REQUESTER_INFO_CHANGED);
        d._changed |= CUSTOM_REQUESTER_INFO_CHANGED;
        d._customRequesterInfo = val;
        return d;
    }
    public boolean isCustomQuoterInfoChanged() {
        return (_changed & CUSTOM_QUOTER_INFO_CHANGED) != 0;
    }
    
    public String getNewCustomQuoterInfo() {
        if ((_changed & CUSTOM_QUOTER_INFO_CHANGED) == 0)
            throw new IllegalStateException("no new customQuoterInfo value available");
        return _customQuoterInfo;
    }
    
    public QuoteDelta withSetCustomQuoterInfo(String val) {
        if (val != null && val.length() > 100)
            throw new IllegalArgumentException("string '" + val + "' is too long, max allowed length is " + 100);
        
        QuoteDelta d = (QuoteDelta)cloneSubset(~CUSTOM_QUOTER_INFO_CHANGED);
        d._changed |= CUSTOM_QUOTER_INFO_CHANGED;
        d._customQuoterInfo = val;
        return d;
    }
    public boolean isFlagsChanged() {
        return (_changed & FLAGS_CHANGED) != 0;
    }
    
    public int getNewFlags() {
        if ((_changed & FLAGS_CHANGED) == 0)
            throw new IllegalStateException("no new flags value available");
        return _flags;
    }
    
    /**
     * Replaces the whole flags int, as withSetQuoteFromClientMask does for its mask.
     */
    public QuoteDelta withSetFlags(int val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~FLAGS_CHANGED);
        d._changed |= FLAGS_CHANGED;
        d._flags = val;
        return d;
    }
    public boolean isAllowedViewingNodesChanged() {
        return (_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0;
    }
    
    public NodePKSet getNewAllowedViewingNodes() {
        if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) == 0)
            throw new IllegalStateException("no new allowedViewingNodes value available");
        return _allowedViewingNodes;
    }
    
    /**
     * Last of the setters. The set-valued property follows the same copy-then-set pattern as the
     * list properties.
     */
    public QuoteDelta withSetAllowedViewingNodes(NodePKSet val) {
        QuoteDelta d = (QuoteDelta)cloneSubset(~ALLOWED_VIEWING_NODES_CHANGED);
        d._changed |= ALLOWED_VIEWING_NODES_CHANGED;
        d._allowedViewingNodes = val;
        return d;
    }
    
    /**
     * Merges this delta with another, with the argument's values winning for properties both
     * record. The argument must be a QuoteDelta: another delta type fails the cast with
     * ClassCastException, and null fails inside the static join with NullPointerException.
     */
    public BusinessObjectDelta join(BusinessObjectDelta delta) {
        return join(new QuoteDelta[] { this, (QuoteDelta)delta });
    }
    
    /**
     * Writes each recorded value onto the bean through its setter, in flag order, and leaves
     * unrecorded properties alone. The bean must be a Quote, or the cast throws
     * ClassCastException. An empty delta returns before the cast, so even a non-Quote bean passes
     * without error in that case.
     */
    public void applyTo(BusinessObject bean) {
        if (_changed == 0)
            return;
        
        Quote o = (Quote)bean;
        // The bean's interceptor is detached before any setter runs. The setters therefore run
        // with no interceptor attached, and the interceptor is told about the whole batch once,
        // through the before and after calls.
        BusinessObject.Interceptor inter = o._getInterceptor();
        o._setInterceptor(null);
        // The object returned by the before call is handed unchanged to the after call in the
        // finally block. The interceptor can use it to carry state across the batch.
        Object savedState = inter == null ? null : inter.businessObjectBeforeTransientChange(o);
        try {
            // Setters run in flag order, so if one setter depends on another property already
            // being set, that property must come earlier in flag order.
            if ((_changed & PK_CHANGED) != 0) {
                o.setPK(_pk);
            }
            if ((_changed & QUOTE_REQUEST_CHANGED) != 0) {
                o.setQuoteRequest(_quoteRequest);
            }
            if ((_changed & REQUESTING_NODE_CHANGED) != 0) {
                o.setRequestingNode(_requestingNode);
            }
            if ((_changed & ENCODED_REQUESTER_ID_CHANGED) != 0) {
                o.setEncodedRequesterID(_encodedRequesterID);
            }
            if ((_changed & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
                o.setRequesterAllocationStrategy(_requesterAllocationStrategy);
            }
            if ((_changed & SETTLEMENT_TIME_CHANGED) != 0) {
                o.setSettlementTime(_settlementTime);
            }
            if ((_changed & AMOUNT_CURRENCY_CHANGED) != 0) {
                o.setAmountCurrency(_amountCurrency);
            }
            if ((_changed & COUNTER_CURRENCY_CHANGED) != 0) {
                o.setCounterCurrency(_counterCurrency);
            }
            if ((_changed & RATE_INVERTED_CHANGED) != 0) {
                o.setRateInverted(_rateInverted);
            }
            if ((_changed & AMOUNT_CHANGED) != 0) {
                o.setAmount(_amount);
            }
            if ((_changed & EDGES_CHANGED) != 0) {
                o.setEdges(_edges);
            }
            if ((_changed & HOST_NODES_CHANGED) != 0) {
                o.setHostNodes(_hostNodes);
            }
            if ((_changed & CLIENT_NODES_CHANGED) != 0) {
                o.setClientNodes(_clientNodes);
            }
            if ((_changed & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0) {
                o.setQuoteFromClientMask(_quoteFromClientMask);
            }
            if ((_changed & BID_RATES_CHANGED) != 0) {
                o.setBidRates(_bidRates);
            }
            if ((_changed & BID_COUNTER_AMOUNTS_CHANGED) != 0) {
                o.setBidCounterAmounts(_bidCounterAmounts);
            }
            if ((_changed & BEST_BID_CHANGED) != 0) {
                o.setBestBid(_bestBid);
            }
            if ((_changed & BID_ACCEPTED_CHANGED) != 0) {
                o.setBidAccepted(_bidAccepted);
            }
            if ((_changed & OFFER_RATES_CHANGED) != 0) {
                o.setOfferRates(_offerRates);
            }
            if ((_changed & OFFER_COUNTER_AMOUNTS_CHANGED) != 0) {
                o.setOfferCounterAmounts(_offerCounterAmounts);
            }
            if ((_changed & BEST_OFFER_CHANGED) != 0) {
                o.setBestOffer(_bestOffer);
            }
            if ((_changed & OFFER_ACCEPTED_CHANGED) != 0) {
                o.setOfferAccepted(_offerAccepted);
            }
            if ((_changed & MARKUP_BASE_CURRENCY_CHANGED) != 0) {
                o.setMarkupBaseCurrency(_markupBaseCurrency);
            }
            if ((_changed & MARKUPS_CHANGED) != 0) {
                o.setMarkups(_markups);
            }
            if ((_changed & STATE_CHANGED) != 0) {
                o.setState(_state);
            }
            if ((_changed & FREEZE_REASON_CHANGED) != 0) {
                o.setFreezeReason(_freezeReason);
            }
            if ((_changed & FROZEN_TIME_CHANGED) != 0) {
                o.setFrozenTime(_frozenTime);
            }
            if ((_changed & REQUESTER_ACCEPTED_TIME_CHANGED) != 0) {
                o.setRequesterAcceptedTime(_requesterAcceptedTime);
            }
            if ((_changed & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0) {
                o.setAcceptanceExpirationTime(_acceptanceExpirationTime);
            }
            if ((_changed & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0) {
                o.setConfirmationExpirationTime(_confirmationExpirationTime);
            }
            if ((_changed & SESSION_CHANGED) != 0) {
                o.setSession(_session);
            }
            if ((_changed & USER_CHANGED) != 0) {
                o.setUser(_user);
            }
            if ((_changed & NODE_CHANGED) != 0) {
                o.setNode(_node);
            }
            if ((_changed & ENCODED_QUOTER_ID_CHANGED) != 0) {
                o.setEncodedQuoterID(_encodedQuoterID);
            }
            if ((_changed & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
                o.setQuoterAllocationStrategy(_quoterAllocationStrategy);
            }
            if ((_changed & QUOTE_TYPE_CHANGED) != 0) {
                o.setQuoteType(_quoteType);
            }
            if ((_changed & SOURCE_TYPE_CHANGED) != 0) {
                o.setSourceType(_sourceType);
            }
            if ((_changed & CREATED_TIME_CHANGED) != 0) {
                o.setCreatedTime(_createdTime);
            }
            if ((_changed & MESSAGE_CHANGED) != 0) {
                o.setMessage(_message);
            }
            if ((_changed & CUSTOM_REQUESTER_INFO_CHANGED) != 0) {
                o.setCustomRequesterInfo(_customRequesterInfo);
            }
            if ((_changed & CUSTOM_QUOTER_INFO_CHANGED) != 0) {
                o.setCustomQuoterInfo(_customQuoterInfo);
            }
            if ((_changed & FLAGS_CHANGED) != 0) {
                o.setFlags(_flags);
            }
            if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
                o.setAllowedViewingNodes(_allowedViewingNodes);
            }
        } finally {
            // Runs even if a setter throws, so the interceptor is reattached and its after call
            // still fires. The Quote may then hold only some of the values. With no interceptor,
            // nothing is restored, which matches the null that was there before.
            if (inter != null) {
                o._setInterceptor(inter);
                inter.businessObjectAfterTransientChange(o, savedState);
            }
        }
    }
    
    /**
     * Copies the changes whose bits are set in both this delta's mask and fs into a fresh delta.
     * Because cf never has a bit that _changed lacks, the getNew calls below cannot throw.
     * Example: a delta with STATE_CHANGED | AMOUNT_CHANGED and fs = ~AMOUNT_CHANGED gives a delta
     * with only the state. Values are shared by reference, and fs = 0 gives an empty delta.
     */
    public BusinessObjectDelta cloneSubset(long fs) {
        QuoteDelta m = new QuoteDelta();
        // Bits in fs that this delta did not record, or that match no property, are dropped here,
        // so the new mask never claims a value that was not copied.
        final long cf = getChanged() & fs;
        m._changed = cf;
        if ((cf & PK_CHANGED) != 0)
            m._pk = this.getNewPK();
        if ((cf & QUOTE_REQUEST_CHANGED) != 0)
            m._quoteRequest = this.getNewQuoteRequest();
        if ((cf & REQUESTING_NODE_CHANGED) != 0)
            m._requestingNode = this.getNewRequestingNode();
        if ((cf & ENCODED_REQUESTER_ID_CHANGED) != 0)
            m._encodedRequesterID = this.getNewEncodedRequesterID();
        if ((cf & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0)
            m._requesterAllocationStrategy = this.getNewRequesterAllocationStrategy();
        if ((cf & SETTLEMENT_TIME_CHANGED) != 0)
            m._settlementTime = this.getNewSettlementTime();
        if ((cf & AMOUNT_CURRENCY_CHANGED) != 0)
            m._amountCurrency = this.getNewAmountCurrency();
        if ((cf & COUNTER_CURRENCY_CHANGED) != 0)
            m._counterCurrency = this.getNewCounterCurrency();
        if ((cf & RATE_INVERTED_CHANGED) != 0)
            m._rateInverted = this.getNewRateInverted();
        if ((cf & AMOUNT_CHANGED) != 0)
            m._amount = this.getNewAmount();
        if ((cf & EDGES_CHANGED) != 0)
            m._edges = this.getNewEdges();
        if ((cf & HOST_NODES_CHANGED) != 0)
            m._hostNodes = this.getNewHostNodes();
        if ((cf & CLIENT_NODES_CHANGED) != 0)
            m._clientNodes = this.getNewClientNodes();
        if ((cf & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0)
            m._quoteFromClientMask = this.getNewQuoteFromClientMask();
        if ((cf & BID_RATES_CHANGED) != 0)
            m._bidRates = this.getNewBidRates();
        if ((cf & BID_COUNTER_AMOUNTS_CHANGED) != 0)
            m._bidCounterAmounts = this.getNewBidCounterAmounts();
        if ((cf & BEST_BID_CHANGED) != 0)
            m._bestBid = this.getNewBestBid();
        if ((cf & BID_ACCEPTED_CHANGED) != 0)
            m._bidAccepted = this.getNewBidAccepted();
        if ((cf & OFFER_RATES_CHANGED) != 0)
            m._offerRates = this.getNewOfferRates();
        if ((cf & OFFER_COUNTER_AMOUNTS_CHANGED) != 0)
            m._offerCounterAmounts = this.getNewOfferCounterAmounts();
        if ((cf & BEST_OFFER_CHANGED) != 0)
            m._bestOffer = this.getNewBestOffer();
        if ((cf & OFFER_ACCEPTED_CHANGED) != 0)
            m._offerAccepted = this.getNewOfferAccepted();
        if ((cf & MARKUP_BASE_CURRENCY_CHANGED) != 0)
            m._markupBaseCurrency = this.getNewMarkupBaseCurrency();
        if ((cf & MARKUPS_CHANGED) != 0)
            m._markups = this.getNewMarkups();
        if ((cf & STATE_CHANGED) != 0)
            m._state = this.getNewState();
        if ((cf & FREEZE_REASON_CHANGED) != 0)
            m._freezeReason = this.getNewFreezeReason();
        if ((cf & FROZEN_TIME_CHANGED) != 0)
            m._frozenTime = this.getNewFrozenTime();
        if ((cf & REQUESTER_ACCEPTED_TIME_CHANGED) != 0)
            m._requesterAcceptedTime = this.getNewRequesterAcceptedTime();
        if ((cf & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0)
            m._acceptanceExpirationTime = this.getNewAcceptanceExpirationTime();
        if ((cf & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0)
            m._confirmationExpirationTime = this.getNewConfirmationExpirationTime();
        if ((cf & SESSION_CHANGED) != 0)
            m._session = this.getNewSession();
        if ((cf & USER_CHANGED) != 0)
            m._user = this.getNewUser();
        if ((cf & NODE_CHANGED) != 0)
            m._node = this.getNewNode();
        if ((cf & ENCODED_QUOTER_ID_CHANGED) != 0)
            m._encodedQuoterID = this.getNewEncodedQuoterID();
        if ((cf & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0)
            m._quoterAllocationStrategy = this.getNewQuoterAllocationStrategy();
        if ((cf & QUOTE_TYPE_CHANGED) != 0)
            m._quoteType = this.getNewQuoteType();
        if ((cf & SOURCE_TYPE_CHANGED) != 0)
            m._sourceType = this.getNewSourceType();
        if ((cf & CREATED_TIME_CHANGED) != 0)
            m._createdTime = this.getNewCreatedTime();
        if ((cf & MESSAGE_CHANGED) != 0)
            m._message = this.getNewMessage();
        if ((cf & CUSTOM_REQUESTER_INFO_CHANGED) != 0)
            m._customRequesterInfo = this.getNewCustomRequesterInfo();
        if ((cf & CUSTOM_QUOTER_INFO_CHANGED) != 0)
            m._customQuoterInfo = this.getNewCustomQuoterInfo();
        if ((cf & FLAGS_CHANGED) != 0)
            m._flags = this.getNewFlags();
        if ((cf & ALLOWED_VIEWING_NODES_CHANGED) != 0)
            m._allowedViewingNodes = this.getNewAllowedViewingNodes();
        return m;
    }
    
    /**
     * Appends the property names for the bits of fs, not of this delta's mask, in flag order.
     * separator goes between names but not before the first or after the last. Example: fs =
     * PK_CHANGED | STATE_CHANGED with separator ", " appends "PK, state". fs = 0 appends nothing.
     * The names match the element names used by the XML methods.
     */
    public StringBuilder appendFieldNames(StringBuilder buf, long fs, String separator) {
        // Set false by the first name appended; every later name is preceded by separator. Without
        // this flag the output would start with a separator.
        boolean first = true;
        if ((fs & PK_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            // The primary key is listed as "PK", matching the element name used by encodeToElement
            // and decodeFromElement.
            buf.append("PK");
        }
        if ((fs & QUOTE_REQUEST_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("quoteRequest");
        }
        if ((fs & REQUESTING_NODE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("requestingNode");
        }
        if ((fs & ENCODED_REQUESTER_ID_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("encodedRequesterID");
        }
        if ((fs & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("requesterAllocationStrategy");
        }
        if ((fs & SETTLEMENT_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("settlementTime");
        }
        if ((fs & AMOUNT_CURRENCY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("amountCurrency");
        }
        if ((fs & COUNTER_CURRENCY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("counterCurrency");
        }
        if ((fs & RATE_INVERTED_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("rateInverted");
        }
        if ((fs & AMOUNT_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("amount");
        }
        if ((fs & EDGES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("edges");
        }
        if ((fs & HOST_NODES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("hostNodes");
        }
        if ((fs & CLIENT_NODES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("clientNodes");
        }
        if ((fs & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("quoteFromClientMask");
        }
        if ((fs & BID_RATES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bidRates");
        }
        if ((fs & BID_COUNTER_AMOUNTS_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bidCounterAmounts");
        }
        if ((fs & BEST_BID_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bestBid");
        }
        if ((fs & BID_ACCEPTED_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bidAccepted");
        }
        if ((fs & OFFER_RATES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("offerRates");
        }
        if ((fs & OFFER_COUNTER_AMOUNTS_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("offerCounterAmounts");
        }
        if ((fs & BEST_OFFER_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bestOffer");
        }
        if ((fs & OFFER_ACCEPTED_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("offerAccepted");
        }
        if ((fs & MARKUP_BASE_CURRENCY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("markupBaseCurrency");
        }
        if ((fs & MARKUPS_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("markups");
        }
        if ((fs & STATE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("state");
        }
        if ((fs & FREEZE_REASON_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("freezeReason");
        }
        if ((fs & FROZEN_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("frozenTime");
        }
        if ((fs & REQUESTER_ACCEPTED_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("requesterAcceptedTime");
        }
        if ((fs & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("acceptanceExpirationTime");
        }
        if ((fs & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("confirmationExpirationTime");
        }
        if ((fs & SESSION_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("session");
        }
        if ((fs & USER_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("user");
        }
        if ((fs & NODE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("node");
        }
        if ((fs & ENCODED_QUOTER_ID_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("encodedQuoterID");
        }
        if ((fs & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("quoterAllocationStrategy");
        }
        if ((fs & QUOTE_TYPE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("quoteType");
        }
        if ((fs & SOURCE_TYPE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("sourceType");
        }
        if ((fs & CREATED_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("createdTime");
        }
        if ((fs & MESSAGE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("message");
        }
        if ((fs & CUSTOM_REQUESTER_INFO_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("customRequesterInfo");
        }
        if ((fs & CUSTOM_QUOTER_INFO_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("customQuoterInfo");
        }
        if ((fs & FLAGS_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("flags");
        }
        if ((fs & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("allowedViewingNodes");
        }
        return buf;
    }
    
    /**
     * Like appendFieldNames, but each name is followed by assignment and the new value. Every
     * value comes from a getNew method, so any bit of fs that this delta did not record throws
     * IllegalStateException part-way, leaving partial text in buf. Pass getChanged() or a subset
     * of it. Example: state 'B' and flags 3 with fs = STATE_CHANGED | FLAGS_CHANGED, separator ";"
     * and assignment "=" append "state=B;flags=3".
     */
    public StringBuilder appendFieldValues(StringBuilder buf, long fs, String separator, String assignment) {
        boolean first = true;
        if ((fs & PK_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            // StringBuilder.append(Object) writes a null value as the text "null", so a recorded
            // null PK shows as "PK" + assignment + "null".
            buf.append("PK").append(assignment).append(this.getNewPK());
        }
        if ((fs & QUOTE_REQUEST_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("quoteRequest").append(assignment).append(this.getNewQuoteRequest());
        }
        if ((fs & REQUESTING_NODE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("requestingNode").append(assignment).append(this.getNewRequestingNode());
        }
        if ((fs & ENCODED_REQUESTER_ID_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("encodedRequesterID").append(assignment).append(this.getNewEncodedRequesterID());
        }
        if ((fs & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("requesterAllocationStrategy").append(assignment).append(this.getNewRequesterAllocationStrategy());
        }
        if ((fs & SETTLEMENT_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("settlementTime").append(assignment).append(this.getNewSettlementTime());
        }
        if ((fs & AMOUNT_CURRENCY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("amountCurrency").append(assignment).append(this.getNewAmountCurrency());
        }
        if ((fs & COUNTER_CURRENCY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("counterCurrency").append(assignment).append(this.getNewCounterCurrency());
        }
        if ((fs & RATE_INVERTED_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            // Booleans print as "true" or "false", and chars such as state print as the character
            // itself, not its code.
            buf.append("rateInverted").append(assignment).append(this.getNewRateInverted());
        }
        if ((fs & AMOUNT_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("amount").append(assignment).append(this.getNewAmount());
        }
        if ((fs & EDGES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("edges").append(assignment).append(this.getNewEdges());
        }
        if ((fs & HOST_NODES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("hostNodes").append(assignment).append(this.getNewHostNodes());
        }
        if ((fs & CLIENT_NODES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("clientNodes").append(assignment).append(this.getNewClientNodes());
        }
        if ((fs & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("quoteFromClientMask").append(assignment).append(this.getNewQuoteFromClientMask());
        }
        if ((fs & BID_RATES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bidRates").append(assignment).append(this.getNewBidRates());
        }
        if ((fs & BID_COUNTER_AMOUNTS_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bidCounterAmounts").append(assignment).append(this.getNewBidCounterAmounts());
        }
        if ((fs & BEST_BID_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bestBid").append(assignment).append(this.getNewBestBid());
        }
        if ((fs & BID_ACCEPTED_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bidAccepted").append(assignment).append(this.getNewBidAccepted());
        }
        if ((fs & OFFER_RATES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("offerRates").append(assignment).append(this.getNewOfferRates());
        }
        if ((fs & OFFER_COUNTER_AMOUNTS_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("offerCounterAmounts").append(assignment).append(this.getNewOfferCounterAmounts());
        }
        if ((fs & BEST_OFFER_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("bestOffer").append(assignment).append(this.getNewBestOffer());
        }
        if ((fs & OFFER_ACCEPTED_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("offerAccepted").append(assignment).append(this.getNewOfferAccepted());
        }
        if ((fs & MARKUP_BASE_CURRENCY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("markupBaseCurrency").append(assignment).append(this.getNewMarkupBaseCurrency());
        }
        if ((fs & MARKUPS_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("markups").append(assignment).append(this.getNewMarkups());
        }
        if ((fs & STATE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("state").append(assignment).append(this.getNewState());
        }
        if ((fs & FREEZE_REASON_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("freezeReason").append(assignment).append(this.getNewFreezeReason());
        }
        if ((fs & FROZEN_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("frozenTime").append(assignment).append(this.getNewFrozenTime());
        }
        if ((fs & REQUESTER_ACCEPTED_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("requesterAcceptedTime").append(assignment).append(this.getNewRequesterAcceptedTime());
        }
        if ((fs & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("acceptanceExpirationTime").append(assignment).append(this.getNewAcceptanceExpirationTime());
        }
        if ((fs & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("confirmationExpirationTime").append(assignment).append(this.getNewConfirmationExpirationTime());
        }
        if ((fs & SESSION_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("session").append(assignment).append(this.getNewSession());
        }
        if ((fs & USER_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("user").append(assignment).append(this.getNewUser());
        }
        if ((fs & NODE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("node").append(assignment).append(this.getNewNode());
        }
        if ((fs & ENCODED_QUOTER_ID_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("encodedQuoterID").append(assignment).append(this.getNewEncodedQuoterID());
        }
        if ((fs & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("quoterAllocationStrategy").append(assignment).append(this.getNewQuoterAllocationStrategy());
        }
        if ((fs & QUOTE_TYPE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("quoteType").append(assignment).append(this.getNewQuoteType());
        }
        if ((fs & SOURCE_TYPE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("sourceType").append(assignment).append(this.getNewSourceType());
        }
        if ((fs & CREATED_TIME_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("createdTime").append(assignment).append(this.getNewCreatedTime());
        }
        if ((fs & MESSAGE_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("message").append(assignment).append(this.getNewMessage());
        }
        if ((fs & CUSTOM_REQUESTER_INFO_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("customRequesterInfo").append(assignment).append(this.getNewCustomRequesterInfo());
        }
        if ((fs & CUSTOM_QUOTER_INFO_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("customQuoterInfo").append(assignment).append(this.getNewCustomQuoterInfo());
        }
        if ((fs & FLAGS_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("flags").append(assignment).append(this.getNewFlags());
        }
        if ((fs & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            if (!first) {
                buf.append(separator);
            } else {
                first = false;
            }
            buf.append("allowedViewingNodes").append(assignment).append(this.getNewAllowedViewingNodes());
        }
        return buf;
    }
    
    /**
     * Merges the whole array, with later entries winning. An empty array gives an empty delta, and
     * a null array throws when its length is read.
     */
    public static QuoteDelta join(QuoteDelta[] d) {
        return join(d, 0, d.length);
    }
    
    /**
     * Walks from the last index back to fromIndex and takes from each delta only the properties
     * not already taken from a later one. For each property the highest-index delta that records
     * it therefore wins. Example: d[0] records state 'A' and amount X, and d[1] records state 'B'.
     * At i=1 state 'B' is taken; at i=0 only amount X is taken. length 0 gives an empty delta, and
     * null entries throw NullPointerException.
     */
    public static QuoteDelta join(QuoteDelta[] d, int fromIndex, int length) {
        QuoteDelta m = new QuoteDelta();
        for (int i = fromIndex + length - 1; i >= fromIndex; i--) {
            QuoteDelta join = d[i];
            // Masks out properties already filled by a later delta. The getNew calls below read
            // only bits present in this delta, so they cannot throw.
            final long cf = join.getChanged() & ~m._changed;
            if ((cf & PK_CHANGED) != 0)
                m._pk = join.getNewPK();
            if ((cf & QUOTE_REQUEST_CHANGED) != 0)
                m._quoteRequest = join.getNewQuoteRequest();
            if ((cf & REQUESTING_NODE_CHANGED) != 0)
                m._requestingNode = join.getNewRequestingNode();
            if ((cf & ENCODED_REQUESTER_ID_CHANGED) != 0)
                m._encodedRequesterID = join.getNewEncodedRequesterID();
            if ((cf & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0)
                m._requesterAllocationStrategy = join.getNewRequesterAllocationStrategy();
            if ((cf & SETTLEMENT_TIME_CHANGED) != 0)
                m._settlementTime = join.getNewSettlementTime();
            if ((cf & AMOUNT_CURRENCY_CHANGED) != 0)
                m._amountCurrency = join.getNewAmountCurrency();
            if ((cf & COUNTER_CURRENCY_CHANGED) != 0)
                m._counterCurrency = join.getNewCounterCurrency();
            if ((cf & RATE_INVERTED_CHANGED) != 0)
                m._rateInverted = join.getNewRateInverted();
            if ((cf & AMOUNT_CHANGED) != 0)
                m._amount = join.getNewAmount();
            if ((cf & EDGES_CHANGED) != 0)
                m._edges = join.getNewEdges();
            if ((cf & HOST_NODES_CHANGED) != 0)
                m._hostNodes = join.getNewHostNodes();
            if ((cf & CLIENT_NODES_CHANGED) != 0)
                m._clientNodes = join.getNewClientNodes();
            if ((cf & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0)
                m._quoteFromClientMask = join.getNewQuoteFromClientMask();
            if ((cf & BID_RATES_CHANGED) != 0)
                m._bidRates = join.getNewBidRates();
            if ((cf & BID_COUNTER_AMOUNTS_CHANGED) != 0)
                m._bidCounterAmounts = join.getNewBidCounterAmounts();
            if ((cf & BEST_BID_CHANGED) != 0)
                m._bestBid = join.getNewBestBid();
            if ((cf & BID_ACCEPTED_CHANGED) != 0)
                m._bidAccepted = join.getNewBidAccepted();
            if ((cf & OFFER_RATES_CHANGED) != 0)
                m._offerRates = join.getNewOfferRates();
            if ((cf & OFFER_COUNTER_AMOUNTS_CHANGED) != 0)
                m._offerCounterAmounts = join.getNewOfferCounterAmounts();
            if ((cf & BEST_OFFER_CHANGED) != 0)
                m._bestOffer = join.getNewBestOffer();
            if ((cf & OFFER_ACCEPTED_CHANGED) != 0)
                m._offerAccepted = join.getNewOfferAccepted();
            if ((cf & MARKUP_BASE_CURRENCY_CHANGED) != 0)
                m._markupBaseCurrency = join.getNewMarkupBaseCurrency();
            if ((cf & MARKUPS_CHANGED) != 0)
                m._markups = join.getNewMarkups();
            if ((cf & STATE_CHANGED) != 0)
                m._state = join.getNewState();
            if ((cf & FREEZE_REASON_CHANGED) != 0)
                m._freezeReason = join.getNewFreezeReason();
            if ((cf & FROZEN_TIME_CHANGED) != 0)
                m._frozenTime = join.getNewFrozenTime();
            if ((cf & REQUESTER_ACCEPTED_TIME_CHANGED) != 0)
                m._requesterAcceptedTime = join.getNewRequesterAcceptedTime();
            if ((cf & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0)
                m._acceptanceExpirationTime = join.getNewAcceptanceExpirationTime();
            if ((cf & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0)
                m._confirmationExpirationTime = join.getNewConfirmationExpirationTime();
            if ((cf & SESSION_CHANGED) != 0)
                m._session = join.getNewSession();
            if ((cf & USER_CHANGED) != 0)
                m._user = join.getNewUser();
            if ((cf & NODE_CHANGED) != 0)
                m._node = join.getNewNode();
            if ((cf & ENCODED_QUOTER_ID_CHANGED) != 0)
                m._encodedQuoterID = join.getNewEncodedQuoterID();
            if ((cf & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0)
                m._quoterAllocationStrategy = join.getNewQuoterAllocationStrategy();
            if ((cf & QUOTE_TYPE_CHANGED) != 0)
                m._quoteType = join.getNewQuoteType();
            if ((cf & SOURCE_TYPE_CHANGED) != 0)
                m._sourceType = join.getNewSourceType();
            if ((cf & CREATED_TIME_CHANGED) != 0)
                m._createdTime = join.getNewCreatedTime();
            if ((cf & MESSAGE_CHANGED) != 0)
                m._message = join.getNewMessage();
            if ((cf & CUSTOM_REQUESTER_INFO_CHANGED) != 0)
                m._customRequesterInfo = join.getNewCustomRequesterInfo();
            if ((cf & CUSTOM_QUOTER_INFO_CHANGED) != 0)
                m._customQuoterInfo = join.getNewCustomQuoterInfo();
            if ((cf & FLAGS_CHANGED) != 0)
                m._flags = join.getNewFlags();
            if ((cf & ALLOWED_VIEWING_NODES_CHANGED) != 0)
                m._allowedViewingNodes = join.getNewAllowedViewingNodes();
            // The mask is updated only after this delta's values are copied. Earlier deltas
            // visited next see these bits as taken and skip them.
            m._changed |= cf;
        }
        return m;
    }
    
    /**
     * Reads what writeExternal wrote: the mask as a packed long, then one value for each set bit
     * in flag order. Any change to the order or encoding on one side must be matched on the other,
     * or every later field is read from the wrong bytes. Fields whose bit is clear are not
     * touched, so on a reused instance they keep their old values.
     */
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        // The fields are about to be replaced, so a hash cached from earlier contents would no
        // longer match.
        _hash = 0;
        _changed = IOUtil.readPackedLong(in);
        if ((_changed & PK_CHANGED) != 0) {
             // Object values go through IOUtil.readObject and are cast to the property type. A
             // stream holding another type fails here with ClassCastException.
             _pk = (QuotePK)IOUtil.readObject(in);
        }
        if ((_changed & QUOTE_REQUEST_CHANGED) != 0) {
             _quoteRequest = (QuoteRequestPK)IOUtil.readObject(in);
        }
        if ((_changed & REQUESTING_NODE_CHANGED) != 0) {
             _requestingNode = (NodePK)IOUtil.readObject(in);
        }
        if ((_changed & ENCODED_REQUESTER_ID_CHANGED) != 0) {
             _encodedRequesterID = (String)IOUtil.readObject(in);
        }
        if ((_changed & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
             _requesterAllocationStrategy = (String)IOUtil.readObject(in);
        }
        if ((_changed & SETTLEMENT_TIME_CHANGED) != 0) {
             // Longs use IOUtil's packed encoding, the same one used for the mask. The four later
             // time fields and createdTime follow suit.
             _settlementTime = IOUtil.readPackedLong(in);
        }
        if ((_changed & AMOUNT_CURRENCY_CHANGED) != 0) {
             _amountCurrency = (Currency)IOUtil.readObject(in);
        }
        if ((_changed & COUNTER_CURRENCY_CHANGED) != 0) {
             _counterCurrency = (Currency)IOUtil.readObject(in);
        }
        if ((_changed & RATE_INVERTED_CHANGED) != 0) {
             // Booleans are one raw byte each, read with DataInput.readBoolean, in both this form
             // and the packed form.
             _rateInverted = in.readBoolean();
        }
        if ((_changed & AMOUNT_CHANGED) != 0) {
             _amount = (DecimalValue)IOUtil.readObject(in);
        }
        if ((_changed & EDGES_CHANGED) != 0) {
             _edges = (EdgePKList)IOUtil.readObject(in);
        }
        if ((_changed & HOST_NODES_CHANGED) != 0) {
             _hostNodes = (NodePKList)IOUtil.readObject(in);
        }
        if ((_changed & CLIENT_NODES_CHANGED) != 0) {
             _clientNodes = (NodePKList)IOUtil.readObject(in);
        }
        if ((_changed & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0) {
             // Ints use IOUtil's packed int encoding, matching writePackedInt in writeExternal;
             // flags uses it too.
             _quoteFromClientMask = IOUtil.readPackedInt(in);
        }
        if ((_changed & BID_RATES_CHANGED) != 0) {
             _bidRates = (ImmutableDecimalValueList)IOUtil.readObject(in);
        }
        if ((_changed & BID_COUNTER_AMOUNTS_CHANGED) != 0) {
             _bidCounterAmounts = (ImmutableDecimalValueList)IOUtil.readObject(in);
        }
        if ((_changed & BEST_BID_CHANGED) != 0) {
             _bestBid = in.readBoolean();
        }
        if ((_changed & BID_ACCEPTED_CHANGED) != 0) {
             _bidAccepted = (BalanceAdjustmentPK)IOUtil.readObject(in);
        }
        if ((_changed & OFFER_RATES_CHANGED) != 0) {
             _offerRates = (ImmutableDecimalValueList)IOUtil.readObject(in);
        }
        if ((_changed & OFFER_COUNTER_AMOUNTS_CHANGED) != 0) {
             _offerCounterAmounts = (ImmutableDecimalValueList)IOUtil.readObject(in);
        }
        if ((_changed & BEST_OFFER_CHANGED) != 0) {
             _bestOffer = in.readBoolean();
        }
        if ((_changed & OFFER_ACCEPTED_CHANGED) != 0) {
             _offerAccepted = (BalanceAdjustmentPK)IOUtil.readObject(in);
        }
        if ((_changed & MARKUP_BASE_CURRENCY_CHANGED) != 0) {
             _markupBaseCurrency = (Currency)IOUtil.readObject(in);
        }
        if ((_changed & MARKUPS_CHANGED) != 0) {
             _markups = (ImmutableDecimalValueList)IOUtil.readObject(in);
        }
        if ((_changed & STATE_CHANGED) != 0) {
             // A packed unsigned int narrowed to char keeps the low 16 bits. That holds the whole
             // value for anything writeExternal wrote from a char.
             _state = (char)IOUtil.readPackedUnsignedInt(in);
        }
        if ((_changed & FREEZE_REASON_CHANGED) != 0) {
             _freezeReason = (char)IOUtil.readPackedUnsignedInt(in);
        }
        if ((_changed & FROZEN_TIME_CHANGED) != 0) {
             _frozenTime = IOUtil.readPackedLong(in);
        }
        if ((_changed & REQUESTER_ACCEPTED_TIME_CHANGED) != 0) {
             _requesterAcceptedTime = IOUtil.readPackedLong(in);
        }
        if ((_changed & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0) {
             _acceptanceExpirationTime = IOUtil.readPackedLong(in);
        }
        if ((_changed & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0) {
             _confirmationExpirationTime = IOUtil.readPackedLong(in);
        }
        if ((_changed & SESSION_CHANGED) != 0) {
             _session = (SessionRecordPK)IOUtil.readObject(in);
        }
        if ((_changed & USER_CHANGED) != 0) {
             _user = (UserPK)IOUtil.readObject(in);
        }
        if ((_changed & NODE_CHANGED) != 0) {
             _node = (NodePK)IOUtil.readObject(in);
        }
        if ((_changed & ENCODED_QUOTER_ID_CHANGED) != 0) {
             _encodedQuoterID = (String)IOUtil.readObject(in);
        }
        if ((_changed & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
             _quoterAllocationStrategy = (String)IOUtil.readObject(in);
        }
        if ((_changed & QUOTE_TYPE_CHANGED) != 0) {
             _quoteType = (char)IOUtil.readPackedUnsignedInt(in);
        }
        if ((_changed & SOURCE_TYPE_CHANGED) != 0) {
             _sourceType = (char)IOUtil.readPackedUnsignedInt(in);
        }
        if ((_changed & CREATED_TIME_CHANGED) != 0) {
             _createdTime = IOUtil.readPackedLong(in);
        }
        if ((_changed & MESSAGE_CHANGED) != 0) {
             _message = (String)IOUtil.readObject(in);
        }
        if ((_changed & CUSTOM_REQUESTER_INFO_CHANGED) != 0) {
             _customRequesterInfo = (String)IOUtil.readObject(in);
        }
        if ((_changed & CUSTOM_QUOTER_INFO_CHANGED) != 0) {
             _customQuoterInfo = (String)IOUtil.readObject(in);
        }
        if ((_changed & FLAGS_CHANGED) != 0) {
             _flags = IOUtil.readPackedInt(in);
        }
        if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
             _allowedViewingNodes = (NodePKSet)IOUtil.readObject(in);
        }
    }
    
    /**
     * Writes the mask, then the value of each set bit in flag order. Objects go through
     * IOUtil.writeObject, longs and ints in IOUtil's packed encodings, chars widened to int for
     * the packed unsigned writer, and booleans as one byte each. Fields behind clear bits are not
     * written at all, so an empty delta costs only the packed mask.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtil.writePackedLong(out, _changed);
        if ((_changed & PK_CHANGED) != 0) {
            // Null object values are passed to IOUtil.writeObject as they are; recording a change
            // to null depends on it accepting them.
            IOUtil.writeObject(out, _pk);
        }
        if ((_changed & QUOTE_REQUEST_CHANGED) != 0) {
            IOUtil.writeObject(out, _quoteRequest);
        }
        if ((_changed & REQUESTING_NODE_CHANGED) != 0) {
            IOUtil.writeObject(out, _requestingNode);
        }
        if ((_changed & ENCODED_REQUESTER_ID_CHANGED) != 0) {
            IOUtil.writeObject(out, _encodedRequesterID);
        }
        if ((_changed & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
            IOUtil.writeObject(out, _requesterAllocationStrategy);
        }
        if ((_changed & SETTLEMENT_TIME_CHANGED) != 0) {
            IOUtil.writePackedLong(out, _settlementTime);
        }
        if ((_changed & AMOUNT_CURRENCY_CHANGED) != 0) {
            IOUtil.writeObject(out, _amountCurrency);
        }
        if ((_changed & COUNTER_CURRENCY_CHANGED) != 0) {
            IOUtil.writeObject(out, _counterCurrency);
        }
        if ((_changed & RATE_INVERTED_CHANGED) != 0) {
            out.writeBoolean(_rateInverted);
        }
        if ((_changed & AMOUNT_CHANGED) != 0) {
            IOUtil.writeObject(out, _amount);
        }
        if ((_changed & EDGES_CHANGED) != 0) {
            IOUtil.writeObject(out, _edges);
        }
        if ((_changed & HOST_NODES_CHANGED) != 0) {
            IOUtil.writeObject(out, _hostNodes);
        }
        if ((_changed & CLIENT_NODES_CHANGED) != 0) {
            IOUtil.writeObject(out, _clientNodes);
        }
        if ((_changed & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0) {
            IOUtil.writePackedInt(out, _quoteFromClientMask);
        }
        if ((_changed & BID_RATES_CHANGED) != 0) {
            IOUtil.writeObject(out, _bidRates);
        }
        if ((_changed & BID_COUNTER_AMOUNTS_CHANGED) != 0) {
            IOUtil.writeObject(out, _bidCounterAmounts);
        }
        if ((_changed & BEST_BID_CHANGED) != 0) {
            out.writeBoolean(_bestBid);
        }
        if ((_changed & BID_ACCEPTED_CHANGED) != 0) {
            IOUtil.writeObject(out, _bidAccepted);
        }
        if ((_changed & OFFER_RATES_CHANGED) != 0) {
            IOUtil.writeObject(out, _offerRates);
        }
        if ((_changed & OFFER_COUNTER_AMOUNTS_CHANGED) != 0) {
            IOUtil.writeObject(out, _offerCounterAmounts);
        }
        if ((_changed & BEST_OFFER_CHANGED) != 0) {
            out.writeBoolean(_bestOffer);
        }
        if ((_changed & OFFER_ACCEPTED_CHANGED) != 0) {
            IOUtil.writeObject(out, _offerAccepted);
        }
        if ((_changed & MARKUP_BASE_CURRENCY_CHANGED) != 0) {
            IOUtil.writeObject(out, _markupBaseCurrency);
        }
        if ((_changed & MARKUPS_CHANGED) != 0) {
            IOUtil.writeObject(out, _markups);
        }
        if ((_changed & STATE_CHANGED) != 0) {
            // The cast widens the char to a non-negative int, so the unsigned packed writer
            // receives values from 0 to 65535.
            IOUtil.writePackedUnsignedInt(out, (int)_state);
        }
        if ((_changed & FREEZE_REASON_CHANGED) != 0) {
            IOUtil.writePackedUnsignedInt(out, (int)_freezeReason);
        }
        if ((_changed & FROZEN_TIME_CHANGED) != 0) {
            IOUtil.writePackedLong(out, _frozenTime);
        }
        if ((_changed & REQUESTER_ACCEPTED_TIME_CHANGED) != 0) {
            IOUtil.writePackedLong(out, _requesterAcceptedTime);
        }
        if ((_changed & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0) {
            IOUtil.writePackedLong(out, _acceptanceExpirationTime);
        }
        if ((_changed & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0) {
            IOUtil.writePackedLong(out, _confirmationExpirationTime);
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
        if ((_changed & ENCODED_QUOTER_ID_CHANGED) != 0) {
            IOUtil.writeObject(out, _encodedQuoterID);
        }
        if ((_changed & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
            IOUtil.writeObject(out, _quoterAllocationStrategy);
        }
        if ((_changed & QUOTE_TYPE_CHANGED) != 0) {
            IOUtil.writePackedUnsignedInt(out, (int)_quoteType);
        }
        if ((_changed & SOURCE_TYPE_CHANGED) != 0) {
            IOUtil.writePackedUnsignedInt(out, (int)_sourceType);
        }
        if ((_changed & CREATED_TIME_CHANGED) != 0) {
            IOUtil.writePackedLong(out, _createdTime);
        }
        if ((_changed & MESSAGE_CHANGED) != 0) {
            IOUtil.writeObject(out, _message);
        }
        if ((_changed & CUSTOM_REQUESTER_INFO_CHANGED) != 0) {
            IOUtil.writeObject(out, _customRequesterInfo);
        }
        if ((_changed & CUSTOM_QUOTER_INFO_CHANGED) != 0) {
            IOUtil.writeObject(out, _customQuoterInfo);
        }
        if ((_changed & FLAGS_CHANGED) != 0) {
            IOUtil.writePackedInt(out, _flags);
        }
        if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            IOUtil.writeObject(out, _allowedViewingNodes);
        }
    }
    
    /**
     * Shared packer for the packed binary form. It holds no state, so one instance serves every
     * caller.
     */
    public static final P PACKER = new P();
    
    /**
     * Returns the shared PACKER, so every delta of this class reports the same packer.
     */
    public Packer getPacker() {
        return PACKER;
    }
    
    /**
     * Thin adapter that routes the packer calls to the static _readPackedImpl and
     * _writePackedImpl. writePacked casts its argument, so passing a non-QuoteDelta throws
     * ClassCastException; null reaches the null-marker branch.
     */
    public static class P extends AbstractPacker {
        @Override
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            return _readPackedImpl(in);
        }
        
        @Override
        public void writePacked(PackedDataSink out, Object bean) throws IOException {
            _writePackedImpl(out, (QuoteDelta)bean);
        }
    }
    
    /**
     * Reads the form written by _writePackedImpl: an int header, then, for a non-null delta, the
     * mask as a plain long and each set field through its type's PACKER or as a fixed-width
     * primitive. The null marker returns null. Any header other than PACKED_FORM_VERSION throws
     * StreamCorruptedException before the mask is read.
     */
    static QuoteDelta _readPackedImpl(PackedDataSource in)  throws IOException, ClassNotFoundException {
        int pfVersion = in.readInt();
        // marker written in place of a null delta
        if (pfVersion == 1780987059)
            return null;
        // The message includes both the expected and the received header, which helps tell a wrong
        // stream position from a form change.
        if (pfVersion != PACKED_FORM_VERSION)
            throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + pfVersion);
        
        QuoteDelta m = new QuoteDelta();
        // Unlike writeExternal, this form writes the mask and primitive numbers at fixed width, so
        // bytes from one form cannot be read by the other.
        final long cf = in.readLong();
        m._changed = cf;
        if ((cf & PK_CHANGED) != 0) {
           // Each object-valued field is read by the PACKER of its declared type, which must
           // mirror the PACKER used by _writePackedImpl for the same bit.
           m._pk = (QuotePK)QuotePK.PACKER.readPacked(in);
        }
        if ((cf & QUOTE_REQUEST_CHANGED) != 0) {
           m._quoteRequest = (QuoteRequestPK)QuoteRequestPK.PACKER.readPacked(in);
        }
        if ((cf & REQUESTING_NODE_CHANGED) != 0) {
           m._requestingNode = (NodePK)NodePK.PACKER.readPacked(in);
        }
        if ((cf & ENCODED_REQUESTER_ID_CHANGED) != 0) {
           // Strings of all six string properties use the shared StringPacker.INSTANCE, whether or
           // not the property has a length limit.
           m._encodedRequesterID = (String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((cf & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
           m._requesterAllocationStrategy = (String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((cf & SETTLEMENT_TIME_CHANGED) != 0) {
           m._settlementTime = in.readLong();
        }
        if ((cf & AMOUNT_CURRENCY_CHANGED) != 0) {
           m._amountCurrency = (Currency)Currency.PACKER.readPacked(in);
        }
        if ((cf & COUNTER_CURRENCY_CHANGED) != 0) {
           m._counterCurrency = (Currency)Currency.PACKER.readPacked(in);
        }
        if ((cf & RATE_INVERTED_CHANGED) != 0) {
           m._rateInverted = in.readBoolean();
        }
        if ((cf & AMOUNT_CHANGED) != 0) {
           m._amount = (DecimalValue)DecimalValue.PACKER.readPacked(in);
        }
        if ((cf & EDGES_CHANGED) != 0) {
           m._edges = (EdgePKList)EdgePKList.PACKER.readPacked(in);
        }
        if ((cf & HOST_NODES_CHANGED) != 0) {
           m._hostNodes = (NodePKList)NodePKList.PACKER.readPacked(in);
        }
        if ((cf & CLIENT_NODES_CHANGED) != 0) {
           m._clientNodes = (NodePKList)NodePKList.PACKER.readPacked(in);
        }
        if ((cf & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0) {
           m._quoteFromClientMask = in.readInt();
        }
        if ((cf & BID_RATES_CHANGED) != 0) {
           m._bidRates = (ImmutableDecimalValueList)ImmutableDecimalValueList.PACKER.readPacked(in);
        }
        if ((cf & BID_COUNTER_AMOUNTS_CHANGED) != 0) {
           m._bidCounterAmounts = (ImmutableDecimalValueList)ImmutableDecimalValueList.PACKER.readPacked(in);
        }
        if ((cf & BEST_BID_CHANGED) != 0) {
           m._bestBid = in.readBoolean();
        }
        if ((cf & BID_ACCEPTED_CHANGED) != 0) {
           m._bidAccepted = (BalanceAdjustmentPK)BalanceAdjustmentPK.PACKER.readPacked(in);
        }
        if ((cf & OFFER_RATES_CHANGED) != 0) {
           m._offerRates = (ImmutableDecimalValueList)ImmutableDecimalValueList.PACKER.readPacked(in);
        }
        if ((cf & OFFER_COUNTER_AMOUNTS_CHANGED) != 0) {
           m._offerCounterAmounts = (ImmutableDecimalValueList)ImmutableDecimalValueList.PACKER.readPacked(in);
        }
        if ((cf & BEST_OFFER_CHANGED) != 0) {
           m._bestOffer = in.readBoolean();
        }
        if ((cf & OFFER_ACCEPTED_CHANGED) != 0) {
           m._offerAccepted = (BalanceAdjustmentPK)BalanceAdjustmentPK.PACKER.readPacked(in);
        }
        if ((cf & MARKUP_BASE_CURRENCY_CHANGED) != 0) {
           m._markupBaseCurrency = (Currency)Currency.PACKER.readPacked(in);
        }
        if ((cf & MARKUPS_CHANGED) != 0) {
           m._markups = (ImmutableDecimalValueList)ImmutableDecimalValueList.PACKER.readPacked(in);
        }
        if ((cf & STATE_CHANGED) != 0) {
           // Chars are two fixed bytes here, while readExternal reads them as packed unsigned
           // ints.
           m._state = in.readChar();
        }
        if ((cf & FREEZE_REASON_CHANGED) != 0) {
           m._freezeReason = in.readChar();
        }
        if ((cf & FROZEN_TIME_CHANGED) != 0) {
           m._frozenTime = in.readLong();
        }
        if ((cf & REQUESTER_ACCEPTED_TIME_CHANGED) != 0) {
           m._requesterAcceptedTime = in.readLong();
        }
        if ((cf & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0) {
           m._acceptanceExpirationTime = in.readLong();
        }
        if ((cf & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0) {
           m._confirmationExpirationTime = in.readLong();
        }
        if ((cf & SESSION_CHANGED) != 0) {
           m._session = (SessionRecordPK)SessionRecordPK.PACKER.readPacked(in);
        }
        if ((cf & USER_CHANGED) != 0) {
           m._user = (UserPK)UserPK.PACKER.readPacked(in);
        }
        if ((cf & NODE_CHANGED) != 0) {
           m._node = (NodePK)NodePK.PACKER.readPacked(in);
        }
        if ((cf & ENCODED_QUOTER_ID_CHANGED) != 0) {
           m._encodedQuoterID = (String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((cf & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
           m._quoterAllocationStrategy = (String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((cf & QUOTE_TYPE_CHANGED) != 0) {
           m._quoteType = in.readChar();
        }
        if ((cf & SOURCE_TYPE_CHANGED) != 0) {
           m._sourceType = in.readChar();
        }
        if ((cf & CREATED_TIME_CHANGED) != 0) {
           m._createdTime = in.readLong();
        }
        if ((cf & MESSAGE_CHANGED) != 0) {
           m._message = (String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((cf & CUSTOM_REQUESTER_INFO_CHANGED) != 0) {
           m._customRequesterInfo = (String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((cf & CUSTOM_QUOTER_INFO_CHANGED) != 0) {
           m._customQuoterInfo = (String)StringPacker.INSTANCE.readPacked(in);
        }
        if ((cf & FLAGS_CHANGED) != 0) {
           m._flags = in.readInt();
        }
        if ((cf & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
           m._allowedViewingNodes = (NodePKSet)NodePKSet.PACKER.readPacked(in);
        }
        return m;
    }
    
    /**
     * Writes the header, the mask as a plain long, then each set field in flag order. A null bean
     * writes only the null marker, which _readPackedImpl turns back into null.
     */
    static void _writePackedImpl(PackedDataSink out, QuoteDelta bean)  throws IOException {
        if (bean == null) {
            out.writeInt(1780987059);
            return;
        }
        // Written before the mask so a reader can reject a foreign or outdated form before
        // interpreting any further bytes.
        out.writeInt(PACKED_FORM_VERSION);
        
        // The mask is read directly from the field rather than through getChanged; the same bits
        // then drive both what is written and what the reader expects.
        final long cf = bean._changed;
        out.writeLong(cf);
        if ((cf & PK_CHANGED) != 0) {
            QuotePK.PACKER.writePacked(out, bean._pk);
        }
        if ((cf & QUOTE_REQUEST_CHANGED) != 0) {
            QuoteRequestPK.PACKER.writePacked(out, bean._quoteRequest);
        }
        if ((cf & REQUESTING_NODE_CHANGED) != 0) {
            NodePK.PACKER.writePacked(out, bean._requestingNode);
        }
        if ((cf & ENCODED_REQUESTER_ID_CHANGED) != 0) {
            StringPacker.INSTANCE.writePacked(out, bean._encodedRequesterID);
        }
        if ((cf & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
            StringPacker.INSTANCE.writePacked(out, bean._requesterAllocationStrategy);
        }
        if ((cf & SETTLEMENT_TIME_CHANGED) != 0) {
            out.writeLong(bean._settlementTime);
        }
        if ((cf & AMOUNT_CURRENCY_CHANGED) != 0) {
            Currency.PACKER.writePacked(out, bean._amountCurrency);
        }
        if ((cf & COUNTER_CURRENCY_CHANGED) != 0) {
            Currency.PACKER.writePacked(out, bean._counterCurrency);
        }
        if ((cf & RATE_INVERTED_CHANGED) != 0) {
            out.writeBoolean(bean._rateInverted);
        }
        if ((cf & AMOUNT_CHANGED) != 0) {
            DecimalValue.PACKER.writePacked(out, bean._amount);
        }
        if ((cf & EDGES_CHANGED) != 0) {
            EdgePKList.PACKER.writePacked(out, bean._edges);
        }
        if ((cf & HOST_NODES_CHANGED) != 0) {
            NodePKList.PACKER.writePacked(out, bean._hostNodes);
        }
        if ((cf & CLIENT_NODES_CHANGED) != 0) {
            NodePKList.PACKER.writePacked(out, bean._clientNodes);
        }
        if ((cf & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0) {
            out.writeInt(bean._quoteFromClientMask);
        }
        if ((cf & BID_RATES_CHANGED) != 0) {
            ImmutableDecimalValueList.PACKER.writePacked(out, bean._bidRates);
        }
        if ((cf & BID_COUNTER_AMOUNTS_CHANGED) != 0) {
            ImmutableDecimalValueList.PACKER.writePacked(out, bean._bidCounterAmounts);
        }
        if ((cf & BEST_BID_CHANGED) != 0) {
            out.writeBoolean(bean._bestBid);
        }
        if ((cf & BID_ACCEPTED_CHANGED) != 0) {
            BalanceAdjustmentPK.PACKER.writePacked(out, bean._bidAccepted);
        }
        if ((cf & OFFER_RATES_CHANGED) != 0) {
            ImmutableDecimalValueList.PACKER.writePacked(out, bean._offerRates);
        }
        if ((cf & OFFER_COUNTER_AMOUNTS_CHANGED) != 0) {
            ImmutableDecimalValueList.PACKER.writePacked(out, bean._offerCounterAmounts);
        }
        if ((cf & BEST_OFFER_CHANGED) != 0) {
            out.writeBoolean(bean._bestOffer);
        }
        if ((cf & OFFER_ACCEPTED_CHANGED) != 0) {
            BalanceAdjustmentPK.PACKER.writePacked(out, bean._offerAccepted);
        }
        if ((cf & MARKUP_BASE_CURRENCY_CHANGED) != 0) {
            Currency.PACKER.writePacked(out, bean._markupBaseCurrency);
        }
        if ((cf & MARKUPS_CHANGED) != 0) {
            ImmutableDecimalValueList.PACKER.writePacked(out, bean._markups);
        }
        if ((cf & STATE_CHANGED) != 0) {
            out.writeChar(bean._state);
        }
        if ((cf & FREEZE_REASON_CHANGED) != 0) {
            out.writeChar(bean._freezeReason);
        }
        if ((cf & FROZEN_TIME_CHANGED) != 0) {
            out.writeLong(bean._frozenTime);
        }
        if ((cf & REQUESTER_ACCEPTED_TIME_CHANGED) != 0) {
            out.writeLong(bean._requesterAcceptedTime);
        }
        if ((cf & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0) {
            out.writeLong(bean._acceptanceExpirationTime);
        }
        if ((cf & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0) {
            out.writeLong(bean._confirmationExpirationTime);
        }
        if ((cf & SESSION_CHANGED) != 0) {
            SessionRecordPK.PACKER.writePacked(out, bean._session);
        }
        if ((cf & USER_CHANGED) != 0) {
            UserPK.PACKER.writePacked(out, bean._user);
        }
        if ((cf & NODE_CHANGED) != 0) {
            NodePK.PACKER.writePacked(out, bean._node);
        }
        if ((cf & ENCODED_QUOTER_ID_CHANGED) != 0) {
            StringPacker.INSTANCE.writePacked(out, bean._encodedQuoterID);
        }
        if ((cf & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
            StringPacker.INSTANCE.writePacked(out, bean._quoterAllocationStrategy);
        }
        if ((cf & QUOTE_TYPE_CHANGED) != 0) {
            out.writeChar(bean._quoteType);
        }
        if ((cf & SOURCE_TYPE_CHANGED) != 0) {
            out.writeChar(bean._sourceType);
        }
        if ((cf & CREATED_TIME_CHANGED) != 0) {
            out.writeLong(bean._createdTime);
        }
        if ((cf & MESSAGE_CHANGED) != 0) {
            StringPacker.INSTANCE.writePacked(out, bean._message);
        }
        if ((cf & CUSTOM_REQUESTER_INFO_CHANGED) != 0) {
            StringPacker.INSTANCE.writePacked(out, bean._customRequesterInfo);
        }
        if ((cf & CUSTOM_QUOTER_INFO_CHANGED) != 0) {
            StringPacker.INSTANCE.writePacked(out, bean._customQuoterInfo);
        }
        if ((cf & FLAGS_CHANGED) != 0) {
            out.writeInt(bean._flags);
        }
        if ((cf & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
            NodePKSet.PACKER.writePacked(out, bean._allowedViewingNodes);
        }
    }
    
    /**
     * Two deltas are equal when they record the same properties with equal new values; values
     * behind clear bits are never compared. For example, NO_CHANGE equals every other empty delta.
     * Object values match when they are the same reference or both are non-null and equals agrees;
     * a null and a non-null value never match.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without any cast.
        if (!(obj instanceof QuoteDelta))
            return false;

        QuoteDelta o = (QuoteDelta)obj;
        // Once the masks match, testing this delta's bits covers the other's too, so the getNew
        // calls on b below cannot throw.
        if (getChanged() != o.getChanged()) {
            return false;
        } else {
            final QuoteDelta a = this, b = o;
            // The && chain stops at the first differing property in flag order, so later getters
            // are not called once a mismatch is found.
            return (((_changed & PK_CHANGED) == 0) || ((a.getNewPK() == b.getNewPK() || (a.getNewPK() != null && b.getNewPK() != null && a.getNewPK().equals(b.getNewPK()))))) &&
              (((_changed & QUOTE_REQUEST_CHANGED) == 0) || ((a.getNewQuoteRequest() == b.getNewQuoteRequest() || (a.getNewQuoteRequest() != null && b.getNewQuoteRequest() != null && a.getNewQuoteRequest().equals(b.getNewQuoteRequest()))))) &&
              (((_changed & REQUESTING_NODE_CHANGED) == 0) || ((a.getNewRequestingNode() == b.getNewRequestingNode() || (a.getNewRequestingNode() != null && b.getNewRequestingNode() != null && a.getNewRequestingNode().equals(b.getNewRequestingNode()))))) &&
              (((_changed & ENCODED_REQUESTER_ID_CHANGED) == 0) || ((a.getNewEncodedRequesterID() == b.getNewEncodedRequesterID() || (a.getNewEncodedRequesterID() != null && b.getNewEncodedRequesterID() != null && a.getNewEncodedRequesterID().equals(b.getNewEncodedRequesterID()))))) &&
              (((_changed & REQUESTER_ALLOCATION_STRATEGY_CHANGED) == 0) || ((a.getNewRequesterAllocationStrategy() == b.getNewRequesterAllocationStrategy() || (a.getNewRequesterAllocationStrategy() != null && b.getNewRequesterAllocationStrategy() != null && a.getNewRequesterAllocationStrategy().equals(b.getNewRequesterAllocationStrategy()))))) &&
              (((_changed & SETTLEMENT_TIME_CHANGED) == 0) || ((a.getNewSettlementTime() == b.getNewSettlementTime()))) &&
              (((_changed & AMOUNT_CURRENCY_CHANGED) == 0) || ((a.getNewAmountCurrency() == b.getNewAmountCurrency() || (a.getNewAmountCurrency() != null && b.getNewAmountCurrency() != null && a.getNewAmountCurrency().equals(b.getNewAmountCurrency()))))) &&
              (((_changed & COUNTER_CURRENCY_CHANGED) == 0) || ((a.getNewCounterCurrency() == b.getNewCounterCurrency() || (a.getNewCounterCurrency() != null && b.getNewCounterCurrency() != null && a.getNewCounterCurrency().equals(b.getNewCounterCurrency()))))) &&
              (((_changed & RATE_INVERTED_CHANGED) == 0) || ((a.getNewRateInverted() == b.getNewRateInverted()))) &&
              (((_changed & AMOUNT_CHANGED) == 0) || ((a.getNewAmount() == b.getNewAmount() || (a.getNewAmount() != null && b.getNewAmount() != null && a.getNewAmount().equals(b.getNewAmount()))))) &&
              (((_changed & EDGES_CHANGED) == 0) || ((a.getNewEdges() == b.getNewEdges() || (a.getNewEdges() != null && b.getNewEdges() != null && a.getNewEdges().equals(b.getNewEdges()))))) &&
              (((_changed & HOST_NODES_CHANGED) == 0) || ((a.getNewHostNodes() == b.getNewHostNodes() || (a.getNewHostNodes() != null && b.getNewHostNodes() != null && a.getNewHostNodes().equals(b.getNewHostNodes()))))) &&
              (((_changed & CLIENT_NODES_CHANGED) == 0) || ((a.getNewClientNodes() == b.getNewClientNodes() || (a.getNewClientNodes() != null && b.getNewClientNodes() != null && a.getNewClientNodes().equals(b.getNewClientNodes()))))) &&
              (((_changed & QUOTE_FROM_CLIENT_MASK_CHANGED) == 0) || ((a.getNewQuoteFromClientMask() == b.getNewQuoteFromClientMask()))) &&
              (((_changed & BID_RATES_CHANGED) == 0) || ((a.getNewBidRates() == b.getNewBidRates() || (a.getNewBidRates() != null && b.getNewBidRates() != null && a.getNewBidRates().equals(b.getNewBidRates()))))) &&
              (((_changed & BID_COUNTER_AMOUNTS_CHANGED) == 0) || ((a.getNewBidCounterAmounts() == b.getNewBidCounterAmounts() || (a.getNewBidCounterAmounts() != null && b.getNewBidCounterAmounts() != null && a.getNewBidCounterAmounts().equals(b.getNewBidCounterAmounts()))))) &&
              (((_changed & BEST_BID_CHANGED) == 0) || ((a.getNewBestBid() == b.getNewBestBid()))) &&
              (((_changed & BID_ACCEPTED_CHANGED) == 0) || ((a.getNewBidAccepted() == b.getNewBidAccepted() || (a.getNewBidAccepted() != null && b.getNewBidAccepted() != null && a.getNewBidAccepted().equals(b.getNewBidAccepted()))))) &&
              (((_changed & OFFER_RATES_CHANGED) == 0) || ((a.getNewOfferRates() == b.getNewOfferRates() || (a.getNewOfferRates() != null && b.getNewOfferRates() != null && a.getNewOfferRates().equals(b.getNewOfferRates()))))) &&
              (((_changed & OFFER_COUNTER_AMOUNTS_CHANGED) == 0) || ((a.getNewOfferCounterAmounts() == b.getNewOfferCounterAmounts() || (a.getNewOfferCounterAmounts() != null && b.getNewOfferCounterAmounts() != null && a.getNewOfferCounterAmounts().equals(b.getNewOfferCounterAmounts()))))) &&
              (((_changed & BEST_OFFER_CHANGED) == 0) || ((a.getNewBestOffer() == b.getNewBestOffer()))) &&
              (((_changed & OFFER_ACCEPTED_CHANGED) == 0) || ((a.getNewOfferAccepted() == b.getNewOfferAccepted() || (a.getNewOfferAccepted() != null && b.getNewOfferAccepted() != null && a.getNewOfferAccepted().equals(b.getNewOfferAccepted()))))) &&
              (((_changed & MARKUP_BASE_CURRENCY_CHANGED) == 0) || ((a.getNewMarkupBaseCurrency() == b.getNewMarkupBaseCurrency() || (a.getNewMarkupBaseCurrency() != null && b.getNewMarkupBaseCurrency() != null && a.getNewMarkupBaseCurrency().equals(b.getNewMarkupBaseCurrency()))))) &&
              (((_changed & MARKUPS_CHANGED) == 0) || ((a.getNewMarkups() == b.getNewMarkups() || (a.getNewMarkups() != null && b.getNewMarkups() != null && a.getNewMarkups().equals(b.getNewMarkups()))))) &&
              (((_changed & STATE_CHANGED) == 0) || ((a.getNewState() == b.getNewState()))) &&
              (((_changed & FREEZE_REASON_CHANGED) == 0) || ((a.getNewFreezeReason() == b.getNewFreezeReason()))) &&
              (((_changed & FROZEN_TIME_CHANGED) == 0) || ((a.getNewFrozenTime() == b.getNewFrozenTime()))) &&
              (((_changed & REQUESTER_ACCEPTED_TIME_CHANGED) == 0) || ((a.getNewRequesterAcceptedTime() == b.getNewRequesterAcceptedTime()))) &&
              (((_changed & ACCEPTANCE_EXPIRATION_TIME_CHANGED) == 0) || ((a.getNewAcceptanceExpirationTime() == b.getNewAcceptanceExpirationTime()))) &&
              (((_changed & CONFIRMATION_EXPIRATION_TIME_CHANGED) == 0) || ((a.getNewConfirmationExpirationTime() == b.getNewConfirmationExpirationTime()))) &&
              (((_changed & SESSION_CHANGED) == 0) || ((a.getNewSession() == b.getNewSession() || (a.getNewSession() != null && b.getNewSession() != null && a.getNewSession().equals(b.getNewSession()))))) &&
              (((_changed & USER_CHANGED) == 0) || ((a.getNewUser() == b.getNewUser() || (a.getNewUser() != null && b.getNewUser() != null && a.getNewUser().equals(b.getNewUser()))))) &&
              (((_changed & NODE_CHANGED) == 0) || ((a.getNewNode() == b.getNewNode() || (a.getNewNode() != null && b.getNewNode() != null && a.getNewNode().equals(b.getNewNode()))))) &&
              (((_changed & ENCODED_QUOTER_ID_CHANGED) == 0) || ((a.getNewEncodedQuoterID() == b.getNewEncodedQuoterID() || (a.getNewEncodedQuoterID() != null && b.getNewEncodedQuoterID() != null && a.getNewEncodedQuoterID().equals(b.getNewEncodedQuoterID()))))) &&
              (((_changed & QUOTER_ALLOCATION_STRATEGY_CHANGED) == 0) || ((a.getNewQuoterAllocationStrategy() == b.getNewQuoterAllocationStrategy() || (a.getNewQuoterAllocationStrategy() != null && b.getNewQuoterAllocationStrategy() != null && a.getNewQuoterAllocationStrategy().equals(b.getNewQuoterAllocationStrategy()))))) &&
              (((_changed & QUOTE_TYPE_CHANGED) == 0) || ((a.getNewQuoteType() == b.getNewQuoteType()))) &&
              (((_changed & SOURCE_TYPE_CHANGED) == 0) || ((a.getNewSourceType() == b.getNewSourceType()))) &&
              (((_changed & CREATED_TIME_CHANGED) == 0) || ((a.getNewCreatedTime() == b.getNewCreatedTime()))) &&
              (((_changed & MESSAGE_CHANGED) == 0) || ((a.getNewMessage() == b.getNewMessage() || (a.getNewMessage() != null && b.getNewMessage() != null && a.getNewMessage().equals(b.getNewMessage()))))) &&
              (((_changed & CUSTOM_REQUESTER_INFO_CHANGED) == 0) || ((a.getNewCustomRequesterInfo() == b.getNewCustomRequesterInfo() || (a.getNewCustomRequesterInfo() != null && b.getNewCustomRequesterInfo() != null && a.getNewCustomRequesterInfo().equals(b.getNewCustomRequesterInfo()))))) &&
              (((_changed & CUSTOM_QUOTER_INFO_CHANGED) == 0) || ((a.getNewCustomQuoterInfo() == b.getNewCustomQuoterInfo() || (a.getNewCustomQuoterInfo() != null && b.getNewCustomQuoterInfo() != null && a.getNewCustomQuoterInfo().equals(b.getNewCustomQuoterInfo()))))) &&
              (((_changed & FLAGS_CHANGED) == 0) || ((a.getNewFlags() == b.getNewFlags()))) &&
              (((_changed & ALLOWED_VIEWING_NODES_CHANGED) == 0) || ((a.getNewAllowedViewingNodes() == b.getNewAllowedViewingNodes() || (a.getNewAllowedViewingNodes() != null && b.getNewAllowedViewingNodes() != null && a.getNewAllowedViewingNodes().equals(b.getNewAllowedViewingNodes())))));
        }
    }
    
    /**
     * Consistent with equals: only the mask and the values behind set bits are mixed, with null
     * hashed as 0 and primitives by value. Deltas that equals treats as equal therefore hash the
     * same. The result is cached in _hash after the first call.
     */
    @Override
    public int hashCode() {
        if (_hash == 0) {
            // Multiplication binds tighter than XOR, so this is the low 32 bits of the mask XOR
            // (high 32 bits * 29). Example: for _changed = STATE_CHANGED, which is 2^24, the high
            // word is 0 and the seed is 16777216.
            int hash = (int)_changed ^ (int)(_changed >>> 32) * 29;
            if ((_changed & PK_CHANGED) != 0) {
                // For each recorded property the running hash is first multiplied by 137 as a
                // long, so no bits are lost. The high word is then folded into the low one, and
                // the result is XORed with the property's own hash.
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewPK() == null) ? 0 : getNewPK().hashCode());
            }
            if ((_changed & QUOTE_REQUEST_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewQuoteRequest() == null) ? 0 : getNewQuoteRequest().hashCode());
            }
            if ((_changed & REQUESTING_NODE_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewRequestingNode() == null) ? 0 : getNewRequestingNode().hashCode());
            }
            if ((_changed & ENCODED_REQUESTER_ID_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewEncodedRequesterID() == null) ? 0 : getNewEncodedRequesterID().hashCode());
            }
            if ((_changed & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewRequesterAllocationStrategy() == null) ? 0 : getNewRequesterAllocationStrategy().hashCode());
            }
            if ((_changed & SETTLEMENT_TIME_CHANGED) != 0) {
                long l = hash * 137L;
                // A long is folded to int as its high word XOR its low word, the same scheme
                // Long.hashCode uses. The same fold is used for the other time fields.
                hash = (int)l ^ (int)(l >>> 32) ^ (int)((getNewSettlementTime()) ^ (getNewSettlementTime() >>> 32));
            }
            if ((_changed & AMOUNT_CURRENCY_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewAmountCurrency() == null) ? 0 : getNewAmountCurrency().hashCode());
            }
            if ((_changed & COUNTER_CURRENCY_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewCounterCurrency() == null) ? 0 : getNewCounterCurrency().hashCode());
            }
            if ((_changed & RATE_INVERTED_CHANGED) != 0) {
                long l = hash * 137L;
                // Booleans contribute 1 or 0, so a change to false still alters the hash through
                // the multiply-and-fold step even though it XORs in nothing.
                hash = (int)l ^ (int)(l >>> 32) ^ (getNewRateInverted() ? 1 : 0);
            }
            if ((_changed & AMOUNT_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewAmount() == null) ? 0 : getNewAmount().hashCode());
            }
            if ((_changed & EDGES_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewEdges() == null) ? 0 : getNewEdges().hashCode());
            }
            if ((_changed & HOST_NODES_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewHostNodes() == null) ? 0 : getNewHostNodes().hashCode());
            }
            if ((_changed & CLIENT_NODES_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewClientNodes() == null) ? 0 : getNewClientNodes().hashCode());
            }
            if ((_changed & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ getNewQuoteFromClientMask();
            }
            if ((_changed & BID_RATES_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewBidRates() == null) ? 0 : getNewBidRates().hashCode());
            }
            if ((_changed & BID_COUNTER_AMOUNTS_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewBidCounterAmounts() == null) ? 0 : getNewBidCounterAmounts().hashCode());
            }
            if ((_changed & BEST_BID_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ (getNewBestBid() ? 1 : 0);
            }
            if ((_changed & BID_ACCEPTED_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewBidAccepted() == null) ? 0 : getNewBidAccepted().hashCode());
            }
            if ((_changed & OFFER_RATES_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewOfferRates() == null) ? 0 : getNewOfferRates().hashCode());
            }
            if ((_changed & OFFER_COUNTER_AMOUNTS_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewOfferCounterAmounts() == null) ? 0 : getNewOfferCounterAmounts().hashCode());
            }
            if ((_changed & BEST_OFFER_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ (getNewBestOffer() ? 1 : 0);
            }
            if ((_changed & OFFER_ACCEPTED_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewOfferAccepted() == null) ? 0 : getNewOfferAccepted().hashCode());
            }
            if ((_changed & MARKUP_BASE_CURRENCY_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewMarkupBaseCurrency() == null) ? 0 : getNewMarkupBaseCurrency().hashCode());
            }
            if ((_changed & MARKUPS_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewMarkups() == null) ? 0 : getNewMarkups().hashCode());
            }
            if ((_changed & STATE_CHANGED) != 0) {
                long l = hash * 137L;
                // Continuing the seed example, 16777216 * 137 = 2298478592, which fits in 32
                // unsigned bits. The fold therefore gives the int -1996488704, and XOR with state
                // 'A' (65) yields -1996488639.
                hash = (int)l ^ (int)(l >>> 32) ^ getNewState();
            }
            if ((_changed & FREEZE_REASON_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ getNewFreezeReason();
            }
            if ((_changed & FROZEN_TIME_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ (int)((getNewFrozenTime()) ^ (getNewFrozenTime() >>> 32));
            }
            if ((_changed & REQUESTER_ACCEPTED_TIME_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ (int)((getNewRequesterAcceptedTime()) ^ (getNewRequesterAcceptedTime() >>> 32));
            }
            if ((_changed & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ (int)((getNewAcceptanceExpirationTime()) ^ (getNewAcceptanceExpirationTime() >>> 32));
            }
            if ((_changed & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ (int)((getNewConfirmationExpirationTime()) ^ (getNewConfirmationExpirationTime() >>> 32));
            }
            if ((_changed & SESSION_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewSession() == null) ? 0 : getNewSession().hashCode());
            }
            if ((_changed & USER_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewUser() == null) ? 0 : getNewUser().hashCode());
            }
            if ((_changed & NODE_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewNode() == null) ? 0 : getNewNode().hashCode());
            }
            if ((_changed & ENCODED_QUOTER_ID_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewEncodedQuoterID() == null) ? 0 : getNewEncodedQuoterID().hashCode());
            }
            if ((_changed & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewQuoterAllocationStrategy() == null) ? 0 : getNewQuoterAllocationStrategy().hashCode());
            }
            if ((_changed & QUOTE_TYPE_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ getNewQuoteType();
            }
            if ((_changed & SOURCE_TYPE_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ getNewSourceType();
            }
            if ((_changed & CREATED_TIME_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ (int)((getNewCreatedTime()) ^ (getNewCreatedTime() >>> 32));
            }
            if ((_changed & MESSAGE_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewMessage() == null) ? 0 : getNewMessage().hashCode());
            }
            if ((_changed & CUSTOM_REQUESTER_INFO_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewCustomRequesterInfo() == null) ? 0 : getNewCustomRequesterInfo().hashCode());
            }
            if ((_changed & CUSTOM_QUOTER_INFO_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewCustomQuoterInfo() == null) ? 0 : getNewCustomQuoterInfo().hashCode());
            }
            if ((_changed & FLAGS_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ getNewFlags();
            }
            if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
                long l = hash * 137L;
                hash = (int)l ^ (int)(l >>> 32) ^ ((getNewAllowedViewingNodes() == null) ? 0 : getNewAllowedViewingNodes().hashCode());
            }
            // A real result of 0 is stored as 70; otherwise 0 would look like "not computed" and
            // every call would recompute.
            _hash = (hash == 0) ? 70 : hash;
        }
        return _hash;
    }
 
 
    /**
     * Renders the delta as an XML fragment through XMLUtil. The output depends on encodeToElement,
     * so only recorded properties appear.
     */
    @Override
    public String toString() {
        return XMLUtil.getXMLFragment(this);
    }
 
    /**
     * Returns null: this class supplies no default element name of its own.
     */
    public String defaultElementName() {
        return null;
    }
 
    /**
     * Appends one child element per set bit, in flag order. Each child is built by the encoder
     * from Quote.class and the property name. decodeFromElement looks up exactly these names, so
     * renaming a property here means renaming it there too. Unrecorded properties produce no
     * element.
     */
    public void encodeToElement(DOMEncoder encoder, Element into) {
        if ((_changed & PK_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "PK", _pk));
        if ((_changed & QUOTE_REQUEST_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "quoteRequest", _quoteRequest));
        if ((_changed & REQUESTING_NODE_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "requestingNode", _requestingNode));
        if ((_changed & ENCODED_REQUESTER_ID_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "encodedRequesterID", _encodedRequesterID));
        if ((_changed & REQUESTER_ALLOCATION_STRATEGY_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "requesterAllocationStrategy", _requesterAllocationStrategy));
        // Primitive values are autoboxed when passed to the encoder; the decoder later asks for
        // Long.TYPE to turn them back into a long.
        if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "settlementTime", _settlementTime));
        if ((_changed & AMOUNT_CURRENCY_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "amountCurrency", _amountCurrency));
        if ((_changed & COUNTER_CURRENCY_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "counterCurrency", _counterCurrency));
        if ((_changed & RATE_INVERTED_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "rateInverted", _rateInverted));
        if ((_changed & AMOUNT_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "amount", _amount));
        if ((_changed & EDGES_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "edges", _edges));
        if ((_changed & HOST_NODES_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "hostNodes", _hostNodes));
        if ((_changed & CLIENT_NODES_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "clientNodes", _clientNodes));
        if ((_changed & QUOTE_FROM_CLIENT_MASK_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "quoteFromClientMask", _quoteFromClientMask));
        if ((_changed & BID_RATES_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "bidRates", _bidRates));
        if ((_changed & BID_COUNTER_AMOUNTS_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "bidCounterAmounts", _bidCounterAmounts));
        if ((_changed & BEST_BID_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "bestBid", _bestBid));
        if ((_changed & BID_ACCEPTED_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "bidAccepted", _bidAccepted));
        if ((_changed & OFFER_RATES_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "offerRates", _offerRates));
        if ((_changed & OFFER_COUNTER_AMOUNTS_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "offerCounterAmounts", _offerCounterAmounts));
        if ((_changed & BEST_OFFER_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "bestOffer", _bestOffer));
        if ((_changed & OFFER_ACCEPTED_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "offerAccepted", _offerAccepted));
        if ((_changed & MARKUP_BASE_CURRENCY_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "markupBaseCurrency", _markupBaseCurrency));
        if ((_changed & MARKUPS_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "markups", _markups));
        if ((_changed & STATE_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "state", _state));
        if ((_changed & FREEZE_REASON_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "freezeReason", _freezeReason));
        if ((_changed & FROZEN_TIME_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "frozenTime", _frozenTime));
        if ((_changed & REQUESTER_ACCEPTED_TIME_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "requesterAcceptedTime", _requesterAcceptedTime));
        if ((_changed & ACCEPTANCE_EXPIRATION_TIME_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "acceptanceExpirationTime", _acceptanceExpirationTime));
        if ((_changed & CONFIRMATION_EXPIRATION_TIME_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "confirmationExpirationTime", _confirmationExpirationTime));
        if ((_changed & SESSION_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "session", _session));
        if ((_changed & USER_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "user", _user));
        if ((_changed & NODE_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "node", _node));
        if ((_changed & ENCODED_QUOTER_ID_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "encodedQuoterID", _encodedQuoterID));
        if ((_changed & QUOTER_ALLOCATION_STRATEGY_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "quoterAllocationStrategy", _quoterAllocationStrategy));
        if ((_changed & QUOTE_TYPE_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "quoteType", _quoteType));
        if ((_changed & SOURCE_TYPE_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "sourceType", _sourceType));
        if ((_changed & CREATED_TIME_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "createdTime", _createdTime));
        if ((_changed & MESSAGE_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "message", _message));
        if ((_changed & CUSTOM_REQUESTER_INFO_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "customRequesterInfo", _customRequesterInfo));
        if ((_changed & CUSTOM_QUOTER_INFO_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "customQuoterInfo", _customQuoterInfo));
        if ((_changed & FLAGS_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "flags", _flags));
        if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0)
            into.appendChild(encoder.encodeBeanProperty(Quote.class, "allowedViewingNodes", _allowedViewingNodes));
    }
 
    /**
     * Builds a delta from child elements. Each name that is found is removed from the list,
     * decoded as its property type, and its bit is set; absent names leave their bits clear.
     * Elements with other names stay in elements for the caller. Example: elements holding only
     * "state" and "flags" give a delta with STATE_CHANGED | FLAGS_CHANGED.
     */
    public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elements) {
        QuoteDelta bean = new QuoteDelta();
        // peek is checked before remove, so a missing name leaves the list untouched and the bit
        // clear. The presence of an element, not its content, is what marks the property as
        // changed.
        if (elements.peek("PK") != null) {
            bean._pk = (QuotePK)decoder.decode(elements.remove("PK"), QuotePK.class);
            bean._changed |= PK_CHANGED;
        }
        if (elements.peek("quoteRequest") != null) {
            bean._quoteRequest = (QuoteRequestPK)decoder.decode(elements.remove("quoteRequest"), QuoteRequestPK.class);
            bean._changed |= QUOTE_REQUEST_CHANGED;
        }
        if (elements.peek("requestingNode") != null) {
            bean._requestingNode = (NodePK)decoder.decode(elements.remove("requestingNode"), NodePK.class);
            bean._changed |= REQUESTING_NODE_CHANGED;
        }
        if (elements.peek("encodedRequesterID") != null) {
            bean._encodedRequesterID = (String)decoder.decode(elements.remove("encodedRequesterID"), String.class);
            bean._changed |= ENCODED_REQUESTER_ID_CHANGED;
        }
        if (elements.peek("requesterAllocationStrategy") != null) {
            bean._requesterAllocationStrategy = (String)decoder.decode(elements.remove("requesterAllocationStrategy"), String.class);
            bean._changed |= REQUESTER_ALLOCATION_STRATEGY_CHANGED;
        }
        if (elements.peek("settlementTime") != null) {
            // The decoded object is cast to Long and unboxed into the primitive field. The decoder
            // must return a non-null Long for a present element, or unboxing throws
            // NullPointerException.
            bean._settlementTime = (Long)decoder.decode(elements.remove("settlementTime"), Long.TYPE);
            bean._changed |= SETTLEMENT_TIME_CHANGED;
        }
        if (elements.peek("amountCurrency") != null) {
            bean._amountCurrency = (Currency)decoder.decode(elements.remove("amountCurrency"), Currency.class);
            bean._changed |= AMOUNT_CURRENCY_CHANGED;
        }
        if (elements.peek("counterCurrency") != null) {
            bean._counterCurrency = (Currency)decoder.decode(elements.remove("counterCurrency"), Currency.class);
            bean._changed |= COUNTER_CURRENCY_CHANGED;
        }
        if (elements.peek("rateInverted") != null) {
            // Booleans are decoded with Boolean.TYPE and unboxed the same way as the longs.
            bean._rateInverted = (Boolean)decoder.decode(elements.remove("rateInverted"), Boolean.TYPE);
            bean._changed |= RATE_INVERTED_CHANGED;
        }
        if (elements.peek("amount") != null) {
            bean._amount = (DecimalValue)decoder.decode(elements.remove("amount"), DecimalValue.class);
            bean._changed |= AMOUNT_CHANGED;
        }
        if (elements.peek("edges") != null) {
            bean._edges = (EdgePKList)decoder.decode(elements.remove("edges"), EdgePKList.class);
            bean._changed |= EDGES_CHANGED;
        }
        if (elements.peek("hostNodes") != null) {
            bean._hostNodes = (NodePKList)decoder.decode(elements.remove("hostNodes"), NodePKList.class);
            bean._changed |= HOST_NODES_CHANGED;
        }
        if (elements.peek("clientNodes") != null) {
            bean._clientNodes = (NodePKList)decoder.decode(elements.remove("clientNodes"), NodePKList.class);
            bean._changed |= CLIENT_NODES_CHANGED;
        }
        if (elements.peek("quoteFromClientMask") != null) {
            bean._quoteFromClientMask = (Integer)decoder.decode(elements.remove("quoteFromClientMask"), Integer.TYPE);
            bean._changed |= QUOTE_FROM_CLIENT_MASK_CHANGED;
        }
        if (elements.peek("bidRates") != null) {
            bean._bidRates = (ImmutableDecimalValueList)decoder.decode(elements.remove("bidRates"), ImmutableDecimalValueList.class);
            bean._changed |= BID_RATES_CHANGED;
        }
        if (elements.peek("bidCounterAmounts") != null) {
            bean._bidCounterAmounts = (ImmutableDecimalValueList)decoder.decode(elements.remove("bidCounterAmounts"), ImmutableDecimalValueList.class);
            bean._changed |= BID_COUNTER_AMOUNTS_CHANGED;
        }
        if (elements.peek("bestBid") != null) {
            bean._bestBid = (Boolean)decoder.decode(elements.remove("bestBid"), Boolean.TYPE);
            bean._changed |= BEST_BID_CHANGED;
        }
        if (elements.peek("bidAccepted") != null) {
            bean._bidAccepted = (BalanceAdjustmentPK)decoder.decode(elements.remove("bidAccepted"), BalanceAdjustmentPK.class);
            bean._changed |= BID_ACCEPTED_CHANGED;
        }
        if (elements.peek("offerRates") != null) {
            bean._offerRates = (ImmutableDecimalValueList)decoder.decode(elements.remove("offerRates"), ImmutableDecimalValueList.class);
            bean._changed |= OFFER_RATES_CHANGED;
        }
        if (elements.peek("offerCounterAmounts") != null) {
            bean._offerCounterAmounts = (ImmutableDecimalValueList)decoder.decode(elements.remove("offerCounterAmounts"), ImmutableDecimalValueList.class);
            bean._changed |= OFFER_COUNTER_AMOUNTS_CHANGED;
        }
        if (elements.peek("bestOffer") != null) {
            bean._bestOffer = (Boolean)decoder.decode(elements.remove("bestOffer"), Boolean.TYPE);
            bean._changed |= BEST_OFFER_CHANGED;
        }
        if (elements.peek("offerAccepted") != null) {
            bean._offerAccepted = (BalanceAdjustmentPK)decoder.decode(elements.remove("offerAccepted"), BalanceAdjustmentPK.class);
            bean._changed |= OFFER_ACCEPTED_CHANGED;
        }
        if (elements.peek("markupBaseCurrency") != null) {
            bean._markupBaseCurrency = (Currency)decoder.decode(elements.remove("markupBaseCurrency"), Currency.class);
            bean._changed |= MARKUP_BASE_CURRENCY_CHANGED;
        }
        if (elements.peek("markups") != null) {
            bean._markups = (ImmutableDecimalValueList)decoder.decode(elements.remove("markups"), ImmutableDecimalValueList.class);
            bean._changed |= MARKUPS_CHANGED;
        }
        if (elements.peek("state") != null) {
            // The char properties decode with Character.TYPE and unbox into the char field.
            bean._state = (Character)decoder.decode(elements.remove("state"), Character.TYPE);
            bean._changed |= STATE_CHANGED;
        }
        if (elements.peek("freezeReason") != null) {
            bean._freezeReason = (Character)decoder.decode(elements.remove("freezeReason"), Character.TYPE);
            bean._changed |= FREEZE_REASON_CHANGED;
        }
        if (elements.peek("frozenTime") != null) {
            bean._frozenTime = (Long)decoder.decode(elements.remove("frozenTime"), Long.TYPE);
            bean._changed |= FROZEN_TIME_CHANGED;
        }
        if (elements.peek("requesterAcceptedTime") != null) {
            bean._requesterAcceptedTime = (Long)decoder.decode(elements.remove("requesterAcceptedTime"), Long.TYPE);
            bean._changed |= REQUESTER_ACCEPTED_TIME_CHANGED;
        }
        if (elements.peek("acceptanceExpirationTime") != null) {
            bean._acceptanceExpirationTime = (Long)decoder.decode(elements.remove("acceptanceExpirationTime"), Long.TYPE);
            bean._changed |= ACCEPTANCE_EXPIRATION_TIME_CHANGED;
        }
        if (elements.peek("confirmationExpirationTime") != null) {
            bean._confirmationExpirationTime = (Long)decoder.decode(elements.remove("confirmationExpirationTime"), Long.TYPE);
            bean._changed |= CONFIRMATION_EXPIRATION_TIME_CHANGED;
        }
        if (elements.peek("session") != null) {
            bean._session = (SessionRecordPK)decoder.decode(elements.remove("session"), SessionRecordPK.class);
            bean._changed |= SESSION_CHANGED;
        }
        if (elements.peek("user") != null) {
            bean._user = (UserPK)decoder.decode(elements.remove("user"), UserPK.class);
            bean._changed |= USER_CHANGED;
        }
        if (elements.peek("node") != null) {
            bean._node = (NodePK)decoder.decode(elements.remove("node"), NodePK.class);
            bean._changed |= NODE_CHANGED;
        }
        if (elements.peek("encodedQuoterID") != null) {
            bean._encodedQuoterID = (String)decoder.decode(elements.remove("encodedQuoterID"), String.class);
            bean._changed |= ENCODED_QUOTER_ID_CHANGED;
        }
        if (elements.peek("quoterAllocationStrategy") != null) {
            bean._quoterAllocationStrategy = (String)decoder.decode(elements.remove("quoterAllocationStrategy"), String.class);
            bean._changed |= QUOTER_ALLOCATION_STRATEGY_CHANGED;
        }
        if (elements.peek("quoteType") != null) {
            bean._quoteType = (Character)decoder.decode(elements.remove("quoteType"), Character.TYPE);
            bean._changed |= QUOTE_TYPE_CHANGED;
        }
        if (elements.peek("sourceType") != null) {
            bean._sourceType = (Character)decoder.decode(elements.remove("sourceType"), Character.TYPE);
            bean._changed |= SOURCE_TYPE_CHANGED;
        }
        if (elements.peek("createdTime") != null) {
            bean._createdTime = (Long)decoder.decode(elements.remove("createdTime"), Long.TYPE);
            bean._changed |= CREATED_TIME_CHANGED;
        }
        if (elements.peek("message") != null) {
            bean._message = (String)decoder.decode(elements.remove("message"), String.class);
            bean._changed |= MESSAGE_CHANGED;
        }
        if (elements.peek("customRequesterInfo") != null) {
            bean._customRequesterInfo = (String)decoder.decode(elements.remove("customRequesterInfo"), String.class);
            bean._changed |= CUSTOM_REQUESTER_INFO_CHANGED;
        }
        if (elements.peek("customQuoterInfo") != null) {
            bean._customQuoterInfo = (String)decoder.decode(elements.remove("customQuoterInfo"), String.class);
            bean._changed |= CUSTOM_QUOTER_INFO_CHANGED;
        }
        if (elements.peek("flags") != null) {
            bean._flags = (Integer)decoder.decode(elements.remove("flags"), Integer.TYPE);
            bean._changed |= FLAGS_CHANGED;
        }
        if (elements.peek("allowedViewingNodes") != null) {
            bean._allowedViewingNodes = (NodePKSet)decoder.decode(elements.remove("allowedViewingNodes"), NodePKSet.class);
            bean._changed |= ALLOWED_VIEWING_NODES_CHANGED;
        }
        // A fresh object whose _hash is still 0, so its first hashCode call computes from the
        // decoded values.
        return bean;
    }
}
