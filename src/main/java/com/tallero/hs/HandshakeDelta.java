/*
 * Records which properties of a Handshake changed and carries the new value of each, with one bit
 * per property in the long mask _changed and one field per property holding that property's new
 * value. Deltas come from comparing two Handshake states, from the withSet methods (each returns a
 * copy with one property replaced), from join (later deltas win property by property), or from one
 * of three encodings: Java Externalizable streams, the packed form behind PACKER, and XML
 * elements. Every reader, writer, comparison and printer walks the properties in the same bit
 * order and touches a field only when its bit is set. applyTo writes the flagged values into a
 * Handshake through its setters.
 */
package com.tallero.hs;

import com.tallero.feed.FeedPK;
import com.tallero.node.NodePK;
import com.tallero.order.OrderPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The delta for {@link Handshake}.
 *
 * @see Handshake
 */
public class HandshakeDelta
    implements
      com.sydatro.cbo.BusinessObjectDelta,
      Externalizable,
      com.sydatro.nio.Packable,
      com.sydatro.xml.DOMCustomRecreatable
{

    /**
     * Java serialization compares this value on the writing and the reading side. It is not a
     * literal: SerialVersionHelper computes it for this class when the class is initialised, so it
     * changes only when that helper's result for HandshakeDelta changes.
     */
    private static final long serialVersionUID = com.sydatro.util.SerialVersionHelper.getUID(HandshakeDelta.class);
    /**
     * Written as the first int of every non-null packed delta and checked by _readPackedImpl,
     * which throws StreamCorruptedException on any other value except the separate null marker. A
     * change to the order or width of the packed fields needs a new value here, so that a reader
     * expecting the old layout stops at the header instead of reading fields from the wrong bytes.
     */
    static final int PACKED_FORM_VERSION = -396844420;



    /**
     * The 'no change' delta.
     */
    public static final HandshakeDelta NO_CHANGE = new HandshakeDelta();

    //
    // For each field, an enumerated value that identifies the
    // field for the purposes of determining whether it has changed
    // and for applying the delta to an event object.
    //

    /** the mask for setting or checking whether 'PK' has changed */
    public static final long PK_CHANGED = 1;
 
  /** the mask for setting or checking whether 'feed' has changed */
    public static final long FEED_CHANGED = 2;
 
  /** the mask for setting or checking whether 'order' has changed */
    public static final long ORDER_CHANGED = 4;
 
  /** the mask for setting or checking whether 'feedNode' has changed */
    public static final long FEED_NODE_CHANGED = 8;
 
  /** the mask for setting or checking whether 'feedUser' has changed */
    public static final long FEED_USER_CHANGED = 16;
 
  /** the mask for setting or checking whether 'feedSession' has changed */
    public static final long FEED_SESSION_CHANGED = 32;
 
  /** the mask for setting or checking whether 'feedTraderID' has changed */
    public static final long FEED_TRADER_ID_CHANGED = 64;
 
  /** the mask for setting or checking whether 'orderNode' has changed */
    public static final long ORDER_NODE_CHANGED = 128;
 
  /** the mask for setting or checking whether 'orderUser' has changed */
    public static final long ORDER_USER_CHANGED = 256;
 
  /** the mask for setting or checking whether 'orderSession' has changed */
    public static final long ORDER_SESSION_CHANGED = 512;
 
  /** the mask for setting or checking whether 'orderTraderID' has changed */
    public static final long ORDER_TRADER_ID_CHANGED = 1024;
 
  /** the mask for setting or checking whether 'room' has changed */
    public static final long ROOM_CHANGED = 2048;
 
  /** the mask for setting or checking whether 'symbol' has changed */
    public static final long SYMBOL_CHANGED = 4096;
 
  /** the mask for setting or checking whether 'swapSpec' has changed */
    public static final long SWAP_SPEC_CHANGED = 8192;
 
  /** the mask for setting or checking whether 'tradeDay' has changed */
    public static final long TRADE_DAY_CHANGED = 16384;
 
  /** the mask for setting or checking whether 'spotDay' has changed */
    public static final long SPOT_DAY_CHANGED = 32768;
 
  /** the mask for setting or checking whether 'feedAggressor' has changed */
    public static final long FEED_AGGRESSOR_CHANGED = 65536;
 
  /** the mask for setting or checking whether 'feedBuying' has changed */
    public static final long FEED_BUYING_CHANGED = 131072;
 
  /** the mask for setting or checking whether 'proposedFinancials' has changed */
    public static final long PROPOSED_FINANCIALS_CHANGED = 262144;
 
  /** the mask for setting or checking whether 'dealType' has changed */
    public static final long DEAL_TYPE_CHANGED = 524288;
 
  /** the mask for setting or checking whether 'dealRHS' has changed */
    public static final long DEAL_RHS_CHANGED = 1048576;
 
  /** the mask for setting or checking whether 'lastFeedUpdateTime' has changed */
    public static final long LAST_FEED_UPDATE_TIME_CHANGED = 2097152;
 
  /** the mask for setting or checking whether 'matchTime' has changed */
    public static final long MATCH_TIME_CHANGED = 4194304;
 
  /** the mask for setting or checking whether 'feedItemNum' has changed */
    public static final long FEED_ITEM_NUM_CHANGED = 8388608;
 
  /** the mask for setting or checking whether 'entryNum' has changed */
    public static final long ENTRY_NUM_CHANGED = 16777216;
 
  /** the mask for setting or checking whether 'matchNum' has changed */
    public static final long MATCH_NUM_CHANGED = 33554432;
 
  /** the mask for setting or checking whether 'fixData' has changed */
    public static final long FIX_DATA_CHANGED = 67108864;
 
  /** the mask for setting or checking whether 'packedParties' has changed */
    public static final long PACKED_PARTIES_CHANGED = 134217728;
 
  /** the mask for setting or checking whether 'competingFeeds' has changed */
    public static final long COMPETING_FEEDS_CHANGED = 268435456;
 
  /** the mask for setting or checking whether 'respondByTime' has changed */
    public static final long RESPOND_BY_TIME_CHANGED = 536870912;
 
  /** the mask for setting or checking whether 'responseTime' has changed */
    public static final long RESPONSE_TIME_CHANGED = 1073741824;
 
  /** the mask for setting or checking whether 'deals' has changed */
    public static final long DEALS_CHANGED = 2147483648L;
 
  /** the mask for setting or checking whether 'responseOrders' has changed */
    public static final long RESPONSE_ORDERS_CHANGED = 4294967296L;
 
  /** the mask for setting or checking whether 'rejectDetails' has changed */
    public static final long REJECT_DETAILS_CHANGED = 8589934592L;
 
  /** the mask for setting or checking whether 'verbalResolutionRequest' has changed */
    public static final long VERBAL_RESOLUTION_REQUEST_CHANGED = 17179869184L;
 
  /** the mask for setting or checking whether 'edges' has changed */
    public static final long EDGES_CHANGED = 34359738368L;
 
  /** the mask for setting or checking whether 'hostNodes' has changed */
    public static final long HOST_NODES_CHANGED = 68719476736L;
 
  /** the mask for setting or checking whether 'clientNodes' has changed */
    public static final long CLIENT_NODES_CHANGED = 137438953472L;
 
  /** the mask for setting or checking whether 'clientNearerNonAggressorMask' has changed */
    public static final long CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED = 274877906944L;
 
  /** the mask for setting or checking whether 'superProperties' has changed */
    public static final long SUPER_PROPERTIES_CHANGED = 549755813888L;
 
  /** the mask for setting or checking whether 'feedBusinessProperties' has changed */
    public static final long FEED_BUSINESS_PROPERTIES_CHANGED = 1099511627776L;
 
  /** the mask for setting or checking whether 'orderBusinessProperties' has changed */
    public static final long ORDER_BUSINESS_PROPERTIES_CHANGED = 2199023255552L;
 

    //
    // Masks
    //

    /** The mask for all constant properties. */
    public static final long CONST_PROPERTIES =
            4363955208191L;

    /** The mask for all persistent properties. */
    public static final long PERSISTENT_PROPERTIES =
            4397778075647L;

    /** The mask for all defined properties. */
    public static final long ALL_PROPERTIES =
            4398046511103L;

    //
    // Data
    //

    private transient int _hash;

    /**
     * Bit set of changed properties, one *_CHANGED mask per property. A field below means
     * something only while its bit is set: the getters throw when it is clear, and equals,
     * hashCode, the writers, the XML encoder and applyTo all skip clear bits. It is
     * package-private and mutable, and join and the decoders build their results by OR-ing bits
     * into it directly; code that does so must set the matching field in the same step, or the
     * delta would report a null or default value as the new one.
     */
    long _changed;

    /**
     * New value of 'PK'. Like every field below, it is read through the public methods only while
     * its bit in _changed is set, so whatever a field holds behind a clear bit is never visible
     * outside. The fields are written only by the comparing constructor, the withSet methods,
     * cloneSubset, join and the three decoders.
     */
    private HandshakePK _pk;
    private FeedPK _feed;
    private OrderPK _order;
    private NodePK _feedNode;
    private UserPK _feedUser;
    private com.tallero.sess.SessionRecordPK _feedSession;
    /**
     * The limit Handshake.MAX_FEED_TRADER_ID_LENGTH is enforced only in withSetFeedTraderID;
     * values copied from a Handshake by the comparing constructor or read by any of the decoders
     * are stored without that length check.
     */
    private String _feedTraderID;
    private NodePK _orderNode;
    private UserPK _orderUser;
    private com.tallero.sess.SessionRecordPK _orderSession;
    private String _orderTraderID;
    private com.tallero.room.RoomPK _room;
    /**
     * Null is a legal new value for this and every other object field: the comparisons treat two
     * nulls as equal, hashCode folds a null in as 0, and applyTo passes the null on to the
     * Handshake setter.
     */
    private String _symbol;
    private String _swapSpec;
    private com.sydatro.util.Day _tradeDay;
    private com.sydatro.util.Day _spotDay;
    /**
     * Primitive fields like this boolean hold false in an empty delta. That default is not a new
     * value; getNewFeedAggressor throws until FEED_AGGRESSOR_CHANGED is set, which is the only way
     * to tell a recorded false from no change.
     */
    private boolean _feedAggressor;
    private boolean _feedBuying;
    private com.tallero.deal.ImmutableDealFinancialsList _proposedFinancials;
    /**
     * Kept as a char. The Externalizable form widens it to int for writePackedUnsignedInt and
     * narrows it back when reading, the packed form uses writeChar and readChar, and hashCode
     * mixes in its numeric code.
     */
    private char _dealType;
    private boolean _dealRHS;
    /**
     * Long properties such as this one are hashed by XOR of their upper and lower 32 bits, the
     * same folding Long.hashCode uses, and compared with == in equals.
     */
    private long _lastFeedUpdateTime;
    private long _matchTime;
    /**
     * Int properties are compared with == and mixed into the hash as their raw value.
     */
    private int _feedItemNum;
    private int _entryNum;
    private int _matchNum;
    /**
     * One of the two largest string fields; withSetFixData checks it against
     * Handshake.MAX_FIX_DATA_LENGTH, and the same check style guards packedParties below.
     */
    private String _fixData;
    private String _packedParties;
    /**
     * The delta holds this list as one whole value; it never records which entries were added or
     * removed, and applyTo replaces the Handshake's list with it.
     */
    private com.sydatro.map.ImmutableStringList _competingFeeds;
    private long _respondByTime;
    private long _responseTime;
    /**
     * Collection values are compared with the collection type's own equals, so whether two sets
     * with the same members count as equal depends on DealPKSet, not on this class.
     */
    private com.tallero.deal.DealPKSet _deals;
    private com.tallero.order.OrderPKSet _responseOrders;
    private String _rejectDetails;
    private String _verbalResolutionRequest;
    private com.tallero.edge.EdgePKList _edges;
    private com.tallero.node.NodePKList _hostNodes;
    private com.tallero.node.NodePKList _clientNodes;
    /**
     * An int that equals and hashCode treat as one number; the delta never looks at its individual
     * bits.
     */
    private int _clientNearerNonAggressorMask;
    private com.sydatro.map.ImmutableProperties _superProperties;
    private com.sydatro.map.ImmutableProperties _feedBusinessProperties;
    /**
     * Last property, at the highest bit ORDER_BUSINESS_PROPERTIES_CHANGED. A new property needs
     * the next free bit and a block in every per-bit walk of this class, including all three
     * encoders and decoders, placed at the same position in each so writer and reader stay in
     * step.
     */
    private com.sydatro.map.ImmutableProperties _orderBusinessProperties;

    //
    // Construction
    //

    /**
     * Constructs an empty delta.
     */
    public HandshakeDelta() {}

    /**
     * Constructs the delta between two events.
     */
    public HandshakeDelta(Handshake oldState, Handshake newState) {
        // Passing all 64 bits asks for every property. Bits above the 42 defined masks are never
        // tested, so they have no effect on the result.
        this(oldState, newState, 0xffffffffffffffffL);
    }

    /**
     * Constructs the delta between two events but
     * within a mask of changed properties.
     */
    public HandshakeDelta(Handshake oldState, Handshake newState, long interestedIn) {
        // Identical non-null references cannot differ, so the delta stays empty and isEmpty
        // returns true. When oldState is null, every block whose bit is in interestedIn takes its
        // first branch and records newState's value, giving a full snapshot. newState must be
        // non-null whenever any such block is reached, because its getter is called in both
        // branches.
        if (oldState == newState && newState != null) return;

        // A property counts as changed when oldState is null, or when the two values are different
        // references and either is null or equals reports them different. The reference test comes
        // first so an identical instance skips equals, and the null tests keep equals from being
        // called on null. Example: old PK null and new PK p is a change; both null is not; two
        // distinct keys that are equal are not.
        if ((interestedIn & PK_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getPK() != newState.getPK() &&
                  (oldState.getPK() == null ||
                   newState.getPK() == null ||
                   !oldState.getPK().equals(newState.getPK())))))
        {
            // A bit is set only for a property that both passes interestedIn and differs, so a
            // delta built here never has bits outside interestedIn.
            _changed |= PK_CHANGED;
            // Stores the value exactly as newState's getter returned it; when it is null, the
            // delta records a change to null, which is different from no change.
            _pk = newState.getPK();
        }
        // Every object-valued property below uses the same four-part test as PK; only the getter
        // and the bit differ.
        if ((interestedIn & FEED_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getFeed() != newState.getFeed() &&
                  (oldState.getFeed() == null ||
                   newState.getFeed() == null ||
                   !oldState.getFeed().equals(newState.getFeed())))))
        {
            _changed |= FEED_CHANGED;
            // Fields of properties that did not change are never assigned here, so they keep null
            // or the primitive default, hidden behind their clear bit.
            _feed = newState.getFeed();
        }
        if ((interestedIn & ORDER_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getOrder() != newState.getOrder() &&
                  (oldState.getOrder() == null ||
                   newState.getOrder() == null ||
                   !oldState.getOrder().equals(newState.getOrder())))))
        {
            _changed |= ORDER_CHANGED;
            _order = newState.getOrder();
        }
        if ((interestedIn & FEED_NODE_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getFeedNode() != newState.getFeedNode() &&
                  (oldState.getFeedNode() == null ||
                   newState.getFeedNode() == null ||
                   !oldState.getFeedNode().equals(newState.getFeedNode())))))
        {
            _changed |= FEED_NODE_CHANGED;
            _feedNode = newState.getFeedNode();
        }
        if ((interestedIn & FEED_USER_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getFeedUser() != newState.getFeedUser() &&
                  (oldState.getFeedUser() == null ||
                   newState.getFeedUser() == null ||
                   !oldState.getFeedUser().equals(newState.getFeedUser())))))
        {
            _changed |= FEED_USER_CHANGED;
            _feedUser = newState.getFeedUser();
        }
        // SessionRecordPK appears here under its fully qualified name but is the same imported
        // type; a change is decided by its equals.
        if ((interestedIn & FEED_SESSION_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getFeedSession() != newState.getFeedSession() &&
                  (oldState.getFeedSession() == null ||
                   newState.getFeedSession() == null ||
                   !oldState.getFeedSession().equals(newState.getFeedSession())))))
        {
            _changed |= FEED_SESSION_CHANGED;
            _feedSession = newState.getFeedSession();
        }
        if ((interestedIn & FEED_TRADER_ID_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getFeedTraderID() != newState.getFeedTraderID() &&
                  (oldState.getFeedTraderID() == null ||
                   newState.getFeedTraderID() == null ||
                   !oldState.getFeedTraderID().equals(newState.getFeedTraderID())))))
        {
            _changed |= FEED_TRADER_ID_CHANGED;
            _feedTraderID = newState.getFeedTraderID();
        }
        if ((interestedIn & ORDER_NODE_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getOrderNode() != newState.getOrderNode() &&
                  (oldState.getOrderNode() == null ||
                   newState.getOrderNode() == null ||
                   !oldState.getOrderNode().equals(newState.getOrderNode())))))
        {
            _changed |= ORDER_NODE_CHANGED;
            _orderNode = newState.getOrderNode();
        }
        if ((interestedIn & ORDER_USER_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getOrderUser() != newState.getOrderUser() &&
                  (oldState.getOrderUser() == null ||
                   newState.getOrderUser() == null ||
                   !oldState.getOrderUser().equals(newState.getOrderUser())))))
        {
            _changed |= ORDER_USER_CHANGED;
            _orderUser = newState.getOrderUser();
        }
        if ((interestedIn & ORDER_SESSION_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getOrderSession() != newState.getOrderSession() &&
                  (oldState.getOrderSession() == null ||
                   newState.getOrderSession() == null ||
                   !oldState.getOrderSession().equals(newState.getOrderSession())))))
        {
            _changed |= ORDER_SESSION_CHANGED;
            _orderSession = newState.getOrderSession();
        }
        if ((interestedIn & ORDER_TRADER_ID_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getOrderTraderID() != newState.getOrderTraderID() &&
                  (oldState.getOrderTraderID() == null ||
                   newState.getOrderTraderID() == null ||
                   !oldState.getOrderTraderID().equals(newState.getOrderTraderID())))))
        {
            _changed |= ORDER_TRADER_ID_CHANGED;
            _orderTraderID = newState.getOrderTraderID();
        }
        if ((interestedIn & ROOM_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getRoom() != newState.getRoom() &&
                  (oldState.getRoom() == null ||
                   newState.getRoom() == null ||
                   !oldState.getRoom().equals(newState.getRoom())))))
        {
            _changed |= ROOM_CHANGED;
            _room = newState.getRoom();
        }
        if ((interestedIn & SYMBOL_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getSymbol() != newState.getSymbol() &&
                  (oldState.getSymbol() == null ||
                   newState.getSymbol() == null ||
                   !oldState.getSymbol().equals(newState.getSymbol())))))
        {
            _changed |= SYMBOL_CHANGED;
            _symbol = newState.getSymbol();
        }
        if ((interestedIn & SWAP_SPEC_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getSwapSpec() != newState.getSwapSpec() &&
                  (oldState.getSwapSpec() == null ||
                   newState.getSwapSpec() == null ||
                   !oldState.getSwapSpec().equals(newState.getSwapSpec())))))
        {
            _changed |= SWAP_SPEC_CHANGED;
            _swapSpec = newState.getSwapSpec();
        }
        // Day values are compared with Day.equals, so two separate Day objects count as unchanged
        // whenever Day.equals says they match.
        if ((interestedIn & TRADE_DAY_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getTradeDay() != newState.getTradeDay() &&
                  (oldState.getTradeDay() == null ||
                   newState.getTradeDay() == null ||
                   !oldState.getTradeDay().equals(newState.getTradeDay())))))
        {
            _changed |= TRADE_DAY_CHANGED;
            _tradeDay = newState.getTradeDay();
        }
        if ((interestedIn & SPOT_DAY_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getSpotDay() != newState.getSpotDay() &&
                  (oldState.getSpotDay() == null ||
                   newState.getSpotDay() == null ||
                   !oldState.getSpotDay().equals(newState.getSpotDay())))))
        {
            _changed |= SPOT_DAY_CHANGED;
            _spotDay = newState.getSpotDay();
        }
        // A primitive boolean cannot be null, so plain != decides the change; oldState == null
        // still forces the value into the delta.
        if ((interestedIn & FEED_AGGRESSOR_CHANGED) != 0 &&
            (oldState == null ||
             oldState.isFeedAggressor() !=
                 newState.isFeedAggressor()))
        {
            _changed |= FEED_AGGRESSOR_CHANGED;
            _feedAggressor = newState.isFeedAggressor();
        }
        if ((interestedIn & FEED_BUYING_CHANGED) != 0 &&
            (oldState == null ||
             oldState.isFeedBuying() !=
                 newState.isFeedBuying()))
        {
            _changed |= FEED_BUYING_CHANGED;
            _feedBuying = newState.isFeedBuying();
        }
        // Same reference, then null, then equals test as PK, only laid out across more lines.
        if ((interestedIn & PROPOSED_FINANCIALS_CHANGED) != 0 &&
            (oldState == null ||
             (oldState.getProposedFinancials() !=
                 newState.getProposedFinancials() &&
                 (oldState.getProposedFinancials() == null ||
                  newState.getProposedFinancials() == null ||
                  !oldState.getProposedFinancials().equals(
                      newState.getProposedFinancials())))))
        {
            _changed |= PROPOSED_FINANCIALS_CHANGED;
            _proposedFinancials = newState.getProposedFinancials();
        }
        // The char is compared by its code value; any different character is a change.
        if ((interestedIn & DEAL_TYPE_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getDealType() !=
                 newState.getDealType()))
        {
            _changed |= DEAL_TYPE_CHANGED;
            _dealType = newState.getDealType();
        }
        if ((interestedIn & DEAL_RHS_CHANGED) != 0 &&
            (oldState == null ||
             oldState.isDealRHS() !=
                 newState.isDealRHS()))
        {
            _changed |= DEAL_RHS_CHANGED;
            _dealRHS = newState.isDealRHS();
        }
        // Long values are compared with != and no tolerance, so a difference of a single unit
        // counts as a change.
        if ((interestedIn & LAST_FEED_UPDATE_TIME_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getLastFeedUpdateTime() !=
                 newState.getLastFeedUpdateTime()))
        {
            _changed |= LAST_FEED_UPDATE_TIME_CHANGED;
            _lastFeedUpdateTime = newState.getLastFeedUpdateTime();
        }
        if ((interestedIn & MATCH_TIME_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getMatchTime() !=
                 newState.getMatchTime()))
        {
            _changed |= MATCH_TIME_CHANGED;
            _matchTime = newState.getMatchTime();
        }
        // Int properties follow the primitive pattern: any difference, including a sign change,
        // records the new value.
        if ((interestedIn & FEED_ITEM_NUM_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getFeedItemNum() !=
                 newState.getFeedItemNum()))
        {
            _changed |= FEED_ITEM_NUM_CHANGED;
            _feedItemNum = newState.getFeedItemNum();
        }
        if ((interestedIn & ENTRY_NUM_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getEntryNum() !=
                 newState.getEntryNum()))
        {
            _changed |= ENTRY_NUM_CHANGED;
            _entryNum = newState.getEntryNum();
        }
        if ((interestedIn & MATCH_NUM_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getMatchNum() !=
                 newState.getMatchNum()))
        {
            _changed |= MATCH_NUM_CHANGED;
            _matchNum = newState.getMatchNum();
        }
        // Strings are compared with String.equals, so differences in case or whitespace count as
        // changes.
        if ((interestedIn & FIX_DATA_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getFixData() != newState.getFixData() &&
                  (oldState.getFixData() == null ||
                   newState.getFixData() == null ||
                   !oldState.getFixData().equals(newState.getFixData())))))
        {
            _changed |= FIX_DATA_CHANGED;
            _fixData = newState.getFixData();
        }
        if ((interestedIn & PACKED_PARTIES_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getPackedParties() != newState.getPackedParties() &&
                  (oldState.getPackedParties() == null ||
                   newState.getPackedParties() == null ||
                   !oldState.getPackedParties().equals(newState.getPackedParties())))))
        {
            _changed |= PACKED_PARTIES_CHANGED;
            _packedParties = newState.getPackedParties();
        }
        // The list is compared as a whole through ImmutableStringList.equals; a change to any
        // entry records the entire new list.
        if ((interestedIn & COMPETING_FEEDS_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getCompetingFeeds() != newState.getCompetingFeeds() &&
                  (oldState.getCompetingFeeds() == null ||
                   newState.getCompetingFeeds() == null ||
                   !oldState.getCompetingFeeds().equals(newState.getCompetingFeeds())))))
        {
            _changed |= COMPETING_FEEDS_CHANGED;
            _competingFeeds = newState.getCompetingFeeds();
        }
        if ((interestedIn & RESPOND_BY_TIME_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getRespondByTime() !=
                 newState.getRespondByTime()))
        {
            _changed |= RESPOND_BY_TIME_CHANGED;
            _respondByTime = newState.getRespondByTime();
        }
        if ((interestedIn & RESPONSE_TIME_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getResponseTime() !=
                 newState.getResponseTime()))
        {
            _changed |= RESPONSE_TIME_CHANGED;
            _responseTime = newState.getResponseTime();
        }
        // When both states return the same collection instance, the reference test alone calls it
        // unchanged, without looking at its contents.
        if ((interestedIn & DEALS_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getDeals() != newState.getDeals() &&
                  (oldState.getDeals() == null ||
                   newState.getDeals() == null ||
                   !oldState.getDeals().equals(newState.getDeals())))))
        {
            _changed |= DEALS_CHANGED;
            _deals = newState.getDeals();
        }
        if ((interestedIn & RESPONSE_ORDERS_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getResponseOrders() != newState.getResponseOrders() &&
                  (oldState.getResponseOrders() == null ||
                   newState.getResponseOrders() == null ||
                   !oldState.getResponseOrders().equals(newState.getResponseOrders())))))
        {
            _changed |= RESPONSE_ORDERS_CHANGED;
            _responseOrders = newState.getResponseOrders();
        }
        if ((interestedIn & REJECT_DETAILS_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getRejectDetails() != newState.getRejectDetails() &&
                  (oldState.getRejectDetails() == null ||
                   newState.getRejectDetails() == null ||
                   !oldState.getRejectDetails().equals(newState.getRejectDetails())))))
        {
            _changed |= REJECT_DETAILS_CHANGED;
            _rejectDetails = newState.getRejectDetails();
        }
        if ((interestedIn & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getVerbalResolutionRequest() != newState.getVerbalResolutionRequest() &&
                  (oldState.getVerbalResolutionRequest() == null ||
                   newState.getVerbalResolutionRequest() == null ||
                   !oldState.getVerbalResolutionRequest().equals(newState.getVerbalResolutionRequest())))))
        {
            _changed |= VERBAL_RESOLUTION_REQUEST_CHANGED;
            _verbalResolutionRequest = newState.getVerbalResolutionRequest();
        }
        // Lists such as edges are compared and later applied as whole values; there is no
        // per-element difference.
        if ((interestedIn & EDGES_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getEdges() != newState.getEdges() &&
                  (oldState.getEdges() == null ||
                   newState.getEdges() == null ||
                   !oldState.getEdges().equals(newState.getEdges())))))
        {
            _changed |= EDGES_CHANGED;
            _edges = newState.getEdges();
        }
        if ((interestedIn & HOST_NODES_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getHostNodes() != newState.getHostNodes() &&
                  (oldState.getHostNodes() == null ||
                   newState.getHostNodes() == null ||
                   !oldState.getHostNodes().equals(newState.getHostNodes())))))
        {
            _changed |= HOST_NODES_CHANGED;
            _hostNodes = newState.getHostNodes();
        }
        if ((interestedIn & CLIENT_NODES_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getClientNodes() != newState.getClientNodes() &&
                  (oldState.getClientNodes() == null ||
                   newState.getClientNodes() == null ||
                   !oldState.getClientNodes().equals(newState.getClientNodes())))))
        {
            _changed |= CLIENT_NODES_CHANGED;
            _clientNodes = newState.getClientNodes();
        }
        // Compared as a single int, so a change to any of its bits marks the whole property
        // changed.
        if ((interestedIn & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0 &&
            (oldState == null ||
             oldState.getClientNearerNonAggressorMask() !=
                 newState.getClientNearerNonAggressorMask()))
        {
            _changed |= CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED;
            _clientNearerNonAggressorMask = newState.getClientNearerNonAggressorMask();
        }
        // Property maps are likewise compared as whole values through ImmutableProperties.equals.
        if ((interestedIn & SUPER_PROPERTIES_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getSuperProperties() != newState.getSuperProperties() &&
                  (oldState.getSuperProperties() == null ||
                   newState.getSuperProperties() == null ||
                   !oldState.getSuperProperties().equals(newState.getSuperProperties())))))
        {
            _changed |= SUPER_PROPERTIES_CHANGED;
            _superProperties = newState.getSuperProperties();
        }
        if ((interestedIn & FEED_BUSINESS_PROPERTIES_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getFeedBusinessProperties() != newState.getFeedBusinessProperties() &&
                  (oldState.getFeedBusinessProperties() == null ||
                   newState.getFeedBusinessProperties() == null ||
                   !oldState.getFeedBusinessProperties().equals(newState.getFeedBusinessProperties())))))
        {
            _changed |= FEED_BUSINESS_PROPERTIES_CHANGED;
            _feedBusinessProperties = newState.getFeedBusinessProperties();
        }
        // Last comparison. Each block writes only its own field and bit, so the order of the
        // blocks does not affect the resulting delta.
        if ((interestedIn & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0 &&
                (oldState == null ||
                 (oldState.getOrderBusinessProperties() != newState.getOrderBusinessProperties() &&
                  (oldState.getOrderBusinessProperties() == null ||
                   newState.getOrderBusinessProperties() == null ||
                   !oldState.getOrderBusinessProperties().equals(newState.getOrderBusinessProperties())))))
        {
            _changed |= ORDER_BUSINESS_PROPERTIES_CHANGED;
            _orderBusinessProperties = newState.getOrderBusinessProperties();
        }
    }

    /**
     * Returns whether this delta is empty, that is, if there are no
     * changes.
     */
    public boolean isEmpty()
    {
        // True for NO_CHANGE, for a delta between identical non-null states, and for one whose
        // interest mask matched no differing property; applyTo returns at once for such a delta.
        return _changed == 0;
    }

    /**
     * Gets the mask that indicates which properties have changed.
     *
     * <p/>If the property has changed, you may read its value using
     * <code>getNewXXX</code> where XXX may be
     * <code>PK</code>,
     * <code>feed</code>,
     * <code>order</code>,
     * <code>feedNode</code>,
     * <code>feedUser</code>,
     * <code>feedSession</code>,
     * <code>feedTraderID</code>,
     * <code>orderNode</code>,
     * <code>orderUser</code>,
     * <code>orderSession</code>,
     * <code>orderTraderID</code>,
     * <code>room</code>,
     * <code>symbol</code>,
     * <code>swapSpec</code>,
     * <code>tradeDay</code>,
     * <code>spotDay</code>,
     * <code>feedAggressor</code>,
     * <code>feedBuying</code>,
     * <code>proposedFinancials</code>,
     * <code>dealType</code>,
     * <code>dealRHS</code>,
     * <code>lastFeedUpdateTime</code>,
     * <code>matchTime</code>,
     * <code>feedItemNum</code>,
     * <code>entryNum</code>,
     * <code>matchNum</code>,
     * <code>fixData</code>,
     * <code>packedParties</code>,
     * <code>competingFeeds</code>,
     * <code>respondByTime</code>,
     * <code>responseTime</code>,
     * <code>deals</code>,
     * <code>responseOrders</code>,
     * <code>rejectDetails</code>,
     * <code>verbalResolutionRequest</code>,
     * <code>edges</code>,
     * <code>hostNodes</code>,
     * <code>clientNodes</code>,
     * <code>clientNearerNonAggressorMask</code>,
     * <code>superProperties</code>,
     * <code>feedBusinessProperties</code> or
     * <code>orderBusinessProperties</code>.
     *
     * @return the bit-wise combination of the masks of all changed properties.
     */
    public long getChanged() {
        // Callers test the returned value against the *_CHANGED constants; for example,
        // (getChanged() & SYMBOL_CHANGED) != 0 is the same test that isSymbolChanged makes.
        // equals, join and cloneSubset also read the mask through this method.
        return _changed;
    }




    /**
     * Returns whether 'PK' has changed.
     */
    public boolean isPKChanged()
    {
        // A single bit test against the shared mask; every isXChanged method below follows this
        // pattern with its own constant.
        return (_changed & PK_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'PK' property.
     */
    public HandshakePK getNewPK()
    {
        // Reading a value whose bit is clear is an error rather than returning the field, because
        // an unset field still holds null or a default that would be mistaken for a real new
        // value.
        if ((_changed & PK_CHANGED) == 0)
        {
            throw new IllegalStateException("no new PK value available");
        }
        // May return null when the recorded change was to null.
        return _pk;
    }

    /**
     * Returns a new delta, replacing the PK with the given value. In
     * addition, the <code>PK_CHANGED</code> flag is set.
     * @param PK the new value for 'PK'.
     */
    public HandshakeDelta withSetPK(HandshakePK PK) 
    {
        // cloneSubset with every bit except PK_CHANGED copies all other changed properties into a
        // fresh delta and leaves this one untouched; the next lines add PK. Example: a delta with
        // FEED and SYMBOL changed yields a copy with FEED, SYMBOL and PK changed.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~PK_CHANGED);
        // OR-ing the bit makes the copy report PK as changed whether or not this delta had it, and
        // whatever a Handshake already holds; no comparison is made here.
        b._changed |= PK_CHANGED;
        // Null is stored like any other value, and applyTo will then pass null to Handshake.setPK.
        b._pk = PK;
        return b;
    }



    /**
     * Returns whether 'feed' has changed.
     */
    public boolean isFeedChanged()
    {
        return (_changed & FEED_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feed' property.
     */
    public FeedPK getNewFeed()
    {
        if ((_changed & FEED_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feed value available");
        }
        return _feed;
    }

    /**
     * Returns a new delta, replacing the feed with the given value. In
     * addition, the <code>FEED_CHANGED</code> flag is set.
     * @param feed the new value for 'feed'.
     */
    public HandshakeDelta withSetFeed(FeedPK feed) 
    {
        // Each withSet method repeats this copy-then-set sequence, so a chain such as
        // withSetFeed(f).withSetOrder(o) creates one new delta per call and leaves every earlier
        // delta as it was.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_CHANGED);
        b._changed |= FEED_CHANGED;
        b._feed = feed;
        return b;
    }



    /**
     * Returns whether 'order' has changed.
     */
    public boolean isOrderChanged()
    {
        return (_changed & ORDER_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'order' property.
     */
    public OrderPK getNewOrder()
    {
        if ((_changed & ORDER_CHANGED) == 0)
        {
            throw new IllegalStateException("no new order value available");
        }
        return _order;
    }

    /**
     * Returns a new delta, replacing the order with the given value. In
     * addition, the <code>ORDER_CHANGED</code> flag is set.
     * @param order the new value for 'order'.
     */
    public HandshakeDelta withSetOrder(OrderPK order) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~ORDER_CHANGED);
        b._changed |= ORDER_CHANGED;
        b._order = order;
        return b;
    }



    /**
     * Returns whether 'feedNode' has changed.
     */
    public boolean isFeedNodeChanged()
    {
        return (_changed & FEED_NODE_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feedNode' property.
     */
    public NodePK getNewFeedNode()
    {
        if ((_changed & FEED_NODE_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feedNode value available");
        }
        return _feedNode;
    }

    /**
     * Returns a new delta, replacing the feedNode with the given value. In
     * addition, the <code>FEED_NODE_CHANGED</code> flag is set.
     * @param feedNode the new value for 'feedNode'.
     */
    public HandshakeDelta withSetFeedNode(NodePK feedNode) 
    {
        // Any NodePK or null is accepted; the delta checks nothing about the key.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_NODE_CHANGED);
        b._changed |= FEED_NODE_CHANGED;
        b._feedNode = feedNode;
        return b;
    }



    /**
     * Returns whether 'feedUser' has changed.
     */
    public boolean isFeedUserChanged()
    {
        return (_changed & FEED_USER_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feedUser' property.
     */
    public UserPK getNewFeedUser()
    {
        if ((_changed & FEED_USER_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feedUser value available");
        }
        return _feedUser;
    }

    /**
     * Returns a new delta, replacing the feedUser with the given value. In
     * addition, the <code>FEED_USER_CHANGED</code> flag is set.
     * @param feedUser the new value for 'feedUser'.
     */
    public HandshakeDelta withSetFeedUser(UserPK feedUser) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_USER_CHANGED);
        b._changed |= FEED_USER_CHANGED;
        b._feedUser = feedUser;
        return b;
    }



    /**
     * Returns whether 'feedSession' has changed.
     */
    public boolean isFeedSessionChanged()
    {
        return (_changed & FEED_SESSION_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feedSession' property.
     */
    public SessionRecordPK getNewFeedSession()
    {
        if ((_changed & FEED_SESSION_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feedSession value available");
        }
        return _feedSession;
    }

    /**
     * Returns a new delta, replacing the feedSession with the given value. In
     * addition, the <code>FEED_SESSION_CHANGED</code> flag is set.
     * @param feedSession the new value for 'feedSession'.
     */
    public HandshakeDelta withSetFeedSession(SessionRecordPK feedSession) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_SESSION_CHANGED);
        b._changed |= FEED_SESSION_CHANGED;
        b._feedSession = feedSession;
        return b;
    }



    /**
     * Returns whether 'feedTraderID' has changed.
     */
    public boolean isFeedTraderIDChanged()
    {
        return (_changed & FEED_TRADER_ID_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feedTraderID' property.
     */
    public String getNewFeedTraderID()
    {
        if ((_changed & FEED_TRADER_ID_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feedTraderID value available");
        }
        return _feedTraderID;
    }

    /**
     * Returns a new delta, replacing the feedTraderID with the given value. In
     * addition, the <code>FEED_TRADER_ID_CHANGED</code> flag is set.
     * @param feedTraderID the new value for 'feedTraderID'.
     */
    public HandshakeDelta withSetFeedTraderID(String feedTraderID) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_TRADER_ID_CHANGED);
        // The length check runs after the copy is made but before its bit is set, so an overlong
        // value throws IllegalArgumentException and the partly built copy is simply dropped; null
        // skips the check. The limit used is Handshake.MAX_FEED_TRADER_ID_LENGTH, while the number
        // in the message is literal text.
        if (feedTraderID != null &&
                feedTraderID.length() > Handshake.MAX_FEED_TRADER_ID_LENGTH)
            throw new IllegalArgumentException("string '" + feedTraderID + "' is too long, max allowed length is 50");
        b._changed |= FEED_TRADER_ID_CHANGED;
        b._feedTraderID = feedTraderID;
        return b;
    }



    /**
     * Returns whether 'orderNode' has changed.
     */
    public boolean isOrderNodeChanged()
    {
        return (_changed & ORDER_NODE_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'orderNode' property.
     */
    public NodePK getNewOrderNode()
    {
        if ((_changed & ORDER_NODE_CHANGED) == 0)
        {
            throw new IllegalStateException("no new orderNode value available");
        }
        return _orderNode;
    }

    /**
     * Returns a new delta, replacing the orderNode with the given value. In
     * addition, the <code>ORDER_NODE_CHANGED</code> flag is set.
     * @param orderNode the new value for 'orderNode'.
     */
    public HandshakeDelta withSetOrderNode(NodePK orderNode) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~ORDER_NODE_CHANGED);
        b._changed |= ORDER_NODE_CHANGED;
        b._orderNode = orderNode;
        return b;
    }



    /**
     * Returns whether 'orderUser' has changed.
     */
    public boolean isOrderUserChanged()
    {
        return (_changed & ORDER_USER_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'orderUser' property.
     */
    public UserPK getNewOrderUser()
    {
        if ((_changed & ORDER_USER_CHANGED) == 0)
        {
            throw new IllegalStateException("no new orderUser value available");
        }
        return _orderUser;
    }

    /**
     * Returns a new delta, replacing the orderUser with the given value. In
     * addition, the <code>ORDER_USER_CHANGED</code> flag is set.
     * @param orderUser the new value for 'orderUser'.
     */
    public HandshakeDelta withSetOrderUser(UserPK orderUser) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~ORDER_USER_CHANGED);
        b._changed |= ORDER_USER_CHANGED;
        b._orderUser = orderUser;
        return b;
    }



    /**
     * Returns whether 'orderSession' has changed.
     */
    public boolean isOrderSessionChanged()
    {
        return (_changed & ORDER_SESSION_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'orderSession' property.
     */
    public SessionRecordPK getNewOrderSession()
    {
        if ((_changed & ORDER_SESSION_CHANGED) == 0)
        {
            throw new IllegalStateException("no new orderSession value available");
        }
        return _orderSession;
    }

    /**
     * Returns a new delta, replacing the orderSession with the given value. In
     * addition, the <code>ORDER_SESSION_CHANGED</code> flag is set.
     * @param orderSession the new value for 'orderSession'.
     */
    public HandshakeDelta withSetOrderSession(SessionRecordPK orderSession) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~ORDER_SESSION_CHANGED);
        b._changed |= ORDER_SESSION_CHANGED;
        b._orderSession = orderSession;
        return b;
    }



    /**
     * Returns whether 'orderTraderID' has changed.
     */
    public boolean isOrderTraderIDChanged()
    {
        return (_changed & ORDER_TRADER_ID_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'orderTraderID' property.
     */
    public String getNewOrderTraderID()
    {
        if ((_changed & ORDER_TRADER_ID_CHANGED) == 0)
        {
            throw new IllegalStateException("no new orderTraderID value available");
        }
        return _orderTraderID;
    }

    /**
     * Returns a new delta, replacing the orderTraderID with the given value. In
     * addition, the <code>ORDER_TRADER_ID_CHANGED</code> flag is set.
     * @param orderTraderID the new value for 'orderTraderID'.
     */
    public HandshakeDelta withSetOrderTraderID(String orderTraderID) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~ORDER_TRADER_ID_CHANGED);
        // Same guard as withSetFeedTraderID, against Handshake.MAX_ORDER_TRADER_ID_LENGTH; a
        // string exactly at the limit is accepted because the test is strictly greater-than.
        if (orderTraderID != null &&
                orderTraderID.length() > Handshake.MAX_ORDER_TRADER_ID_LENGTH)
            throw new IllegalArgumentException("string '" + orderTraderID + "' is too long, max allowed length is 50");
        b._changed |= ORDER_TRADER_ID_CHANGED;
        b._orderTraderID = orderTraderID;
        return b;
    }



    /**
     * Returns whether 'room' has changed.
     */
    public boolean isRoomChanged()
    {
        return (_changed & ROOM_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'room' property.
     */
    public com.tallero.room.RoomPK getNewRoom()
    {
        if ((_changed & ROOM_CHANGED) == 0)
        {
            throw new IllegalStateException("no new room value available");
        }
        return _room;
    }

    /**
     * Returns a new delta, replacing the room with the given value. In
     * addition, the <code>ROOM_CHANGED</code> flag is set.
     * @param room the new value for 'room'.
     */
    public HandshakeDelta withSetRoom(com.tallero.room.RoomPK room) 
    {
        // No check is made on the room key; any RoomPK or null is accepted.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~ROOM_CHANGED);
        b._changed |= ROOM_CHANGED;
        b._room = room;
        return b;
    }



    /**
     * Returns whether 'symbol' has changed.
     */
    public boolean isSymbolChanged()
    {
        return (_changed & SYMBOL_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'symbol' property.
     */
    public String getNewSymbol()
    {
        if ((_changed & SYMBOL_CHANGED) == 0)
        {
            throw new IllegalStateException("no new symbol value available");
        }
        return _symbol;
    }

    /**
     * Returns a new delta, replacing the symbol with the given value. In
     * addition, the <code>SYMBOL_CHANGED</code> flag is set.
     * @param symbol the new value for 'symbol'.
     */
    public HandshakeDelta withSetSymbol(String symbol) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~SYMBOL_CHANGED);
        // Symbol strings are limited by Handshake.MAX_SYMBOL_LENGTH. String.length counts UTF-16
        // code units, so a character outside the basic plane uses two of the allowed units.
        if (symbol != null &&
                symbol.length() > Handshake.MAX_SYMBOL_LENGTH)
            throw new IllegalArgumentException("string '" + symbol + "' is too long, max allowed length is 20");
        b._changed |= SYMBOL_CHANGED;
        b._symbol = symbol;
        return b;
    }



    /**
     * Returns whether 'swapSpec' has changed.
     */
    public boolean isSwapSpecChanged()
    {
        return (_changed & SWAP_SPEC_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'swapSpec' property.
     */
    public String getNewSwapSpec()
    {
        if ((_changed & SWAP_SPEC_CHANGED) == 0)
        {
            throw new IllegalStateException("no new swapSpec value available");
        }
        return _swapSpec;
    }

    /**
     * Returns a new delta, replacing the swapSpec with the given value. In
     * addition, the <code>SWAP_SPEC_CHANGED</code> flag is set.
     * @param swapSpec the new value for 'swapSpec'.
     */
    public HandshakeDelta withSetSwapSpec(String swapSpec) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~SWAP_SPEC_CHANGED);
        // Null passes, an empty string passes, and only a length above
        // Handshake.MAX_SWAP_SPEC_LENGTH throws; only the argument is checked, not any value
        // already in this delta.
        if (swapSpec != null &&
                swapSpec.length() > Handshake.MAX_SWAP_SPEC_LENGTH)
            throw new IllegalArgumentException("string '" + swapSpec + "' is too long, max allowed length is 20");
        b._changed |= SWAP_SPEC_CHANGED;
        b._swapSpec = swapSpec;
        return b;
    }



    /**
     * Returns whether 'tradeDay' has changed.
     */
    public boolean isTradeDayChanged()
    {
        return (_changed & TRADE_DAY_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'tradeDay' property.
     */
    public com.sydatro.util.Day getNewTradeDay()
    {
        if ((_changed & TRADE_DAY_CHANGED) == 0)
        {
            throw new IllegalStateException("no new tradeDay value available");
        }
        return _tradeDay;
    }

    /**
     * Returns a new delta, replacing the tradeDay with the given value. In
     * addition, the <code>TRADE_DAY_CHANGED</code> flag is set.
     * @param tradeDay the new value for 'tradeDay'.
     */
    public HandshakeDelta withSetTradeDay(com.sydatro.util.Day tradeDay) 
    {
        // The Day is stored as given; nothing here relates it to spotDay or checks its range.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~TRADE_DAY_CHANGED);
        b._changed |= TRADE_DAY_CHANGED;
        b._tradeDay = tradeDay;
        return b;
    }



    /**
     * Returns whether 'spotDay' has changed.
     */
    public boolean isSpotDayChanged()
    {
        return (_changed & SPOT_DAY_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'spotDay' property.
     */
    public com.sydatro.util.Day getNewSpotDay()
    {
        if ((_changed & SPOT_DAY_CHANGED) == 0)
        {
            throw new IllegalStateException("no new spotDay value available");
        }
        return _spotDay;
    }

    /**
     * Returns a new delta, replacing the spotDay with the given value. In
     * addition, the <code>SPOT_DAY_CHANGED</code> flag is set.
     * @param spotDay the new value for 'spotDay'.
     */
    public HandshakeDelta withSetSpotDay(com.sydatro.util.Day spotDay) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~SPOT_DAY_CHANGED);
        b._changed |= SPOT_DAY_CHANGED;
        b._spotDay = spotDay;
        return b;
    }



    /**
     * Returns whether 'feedAggressor' has changed.
     */
    public boolean isFeedAggressorChanged()
    {
        return (_changed & FEED_AGGRESSOR_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feedAggressor' property.
     */
    public boolean getNewFeedAggressor()
    {
        // For primitive properties the guard matters most: false is both the unset default and a
        // legal new value, and only the bit tells them apart.
        if ((_changed & FEED_AGGRESSOR_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feedAggressor value available");
        }
        return _feedAggressor;
    }

    /**
     * Returns a new delta, replacing the feedAggressor with the given value. In
     * addition, the <code>FEED_AGGRESSOR_CHANGED</code> flag is set.
     * @param feedAggressor the new value for 'feedAggressor'.
     */
    public HandshakeDelta withSetFeedAggressor(boolean feedAggressor) 
    {
        // Booleans need no validation; the copy gains FEED_AGGRESSOR_CHANGED with the given value
        // even if it matches the value already recorded.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_AGGRESSOR_CHANGED);
        b._changed |= FEED_AGGRESSOR_CHANGED;
        b._feedAggressor = feedAggressor;
        return b;
    }



    /**
     * Returns whether 'feedBuying' has changed.
     */
    public boolean isFeedBuyingChanged()
    {
        return (_changed & FEED_BUYING_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feedBuying' property.
     */
    public boolean getNewFeedBuying()
    {
        if ((_changed & FEED_BUYING_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feedBuying value available");
        }
        return _feedBuying;
    }

    /**
     * Returns a new delta, replacing the feedBuying with the given value. In
     * addition, the <code>FEED_BUYING_CHANGED</code> flag is set.
     * @param feedBuying the new value for 'feedBuying'.
     */
    public HandshakeDelta withSetFeedBuying(boolean feedBuying) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_BUYING_CHANGED);
        b._changed |= FEED_BUYING_CHANGED;
        b._feedBuying = feedBuying;
        return b;
    }



    /**
     * Returns whether 'proposedFinancials' has changed.
     */
    public boolean isProposedFinancialsChanged()
    {
        return (_changed & PROPOSED_FINANCIALS_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'proposedFinancials' property.
     */
    public com.tallero.deal.ImmutableDealFinancialsList getNewProposedFinancials()
    {
        if ((_changed & PROPOSED_FINANCIALS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new proposedFinancials value available");
        }
        return _proposedFinancials;
    }

    /**
     * Returns a new delta, replacing the proposedFinancials with the given value. In
     * addition, the <code>PROPOSED_FINANCIALS_CHANGED</code> flag is set.
     * @param proposedFinancials the new value for 'proposedFinancials'.
     */
    public HandshakeDelta withSetProposedFinancials(com.tallero.deal.ImmutableDealFinancialsList proposedFinancials) 
    {
        // The given list replaces any earlier proposedFinancials in the copy whole; nothing is
        // merged.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~PROPOSED_FINANCIALS_CHANGED);
        b._changed |= PROPOSED_FINANCIALS_CHANGED;
        b._proposedFinancials = proposedFinancials;
        return b;
    }



    /**
     * Returns whether 'dealType' has changed.
     */
    public boolean isDealTypeChanged()
    {
        return (_changed & DEAL_TYPE_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'dealType' property.
     */
    public char getNewDealType()
    {
        // An unset char field holds the zero char; the guard keeps that default from being read as
        // a new deal type.
        if ((_changed & DEAL_TYPE_CHANGED) == 0)
        {
            throw new IllegalStateException("no new dealType value available");
        }
        return _dealType;
    }

    /**
     * Returns a new delta, replacing the dealType with the given value. In
     * addition, the <code>DEAL_TYPE_CHANGED</code> flag is set.
     * @param dealType the new value for 'dealType'.
     */
    public HandshakeDelta withSetDealType(char dealType) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~DEAL_TYPE_CHANGED);
        b._changed |= DEAL_TYPE_CHANGED;
        b._dealType = dealType;
        return b;
    }



    /**
     * Returns whether 'dealRHS' has changed.
     */
    public boolean isDealRHSChanged()
    {
        return (_changed & DEAL_RHS_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'dealRHS' property.
     */
    public boolean getNewDealRHS()
    {
        if ((_changed & DEAL_RHS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new dealRHS value available");
        }
        return _dealRHS;
    }

    /**
     * Returns a new delta, replacing the dealRHS with the given value. In
     * addition, the <code>DEAL_RHS_CHANGED</code> flag is set.
     * @param dealRHS the new value for 'dealRHS'.
     */
    public HandshakeDelta withSetDealRHS(boolean dealRHS) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~DEAL_RHS_CHANGED);
        b._changed |= DEAL_RHS_CHANGED;
        b._dealRHS = dealRHS;
        return b;
    }



    /**
     * Returns whether 'lastFeedUpdateTime' has changed.
     */
    public boolean isLastFeedUpdateTimeChanged()
    {
        return (_changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'lastFeedUpdateTime' property.
     */
    public long getNewLastFeedUpdateTime()
    {
        if ((_changed & LAST_FEED_UPDATE_TIME_CHANGED) == 0)
        {
            throw new IllegalStateException("no new lastFeedUpdateTime value available");
        }
        return _lastFeedUpdateTime;
    }

    /**
     * Returns a new delta, replacing the lastFeedUpdateTime with the given value. In
     * addition, the <code>LAST_FEED_UPDATE_TIME_CHANGED</code> flag is set.
     * @param lastFeedUpdateTime the new value for 'lastFeedUpdateTime'.
     */
    public HandshakeDelta withSetLastFeedUpdateTime(long lastFeedUpdateTime) 
    {
        // The long is stored as given; negative values are kept and written as such by both stream
        // encoders.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~LAST_FEED_UPDATE_TIME_CHANGED);
        b._changed |= LAST_FEED_UPDATE_TIME_CHANGED;
        b._lastFeedUpdateTime = lastFeedUpdateTime;
        return b;
    }



    /**
     * Returns whether 'matchTime' has changed.
     */
    public boolean isMatchTimeChanged()
    {
        return (_changed & MATCH_TIME_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'matchTime' property.
     */
    public long getNewMatchTime()
    {
        // Zero is both the unset default and a possible real value, which is why a bit, not a
        // sentinel value, marks whether the property is set.
        if ((_changed & MATCH_TIME_CHANGED) == 0)
        {
            throw new IllegalStateException("no new matchTime value available");
        }
        return _matchTime;
    }

    /**
     * Returns a new delta, replacing the matchTime with the given value. In
     * addition, the <code>MATCH_TIME_CHANGED</code> flag is set.
     * @param matchTime the new value for 'matchTime'.
     */
    public HandshakeDelta withSetMatchTime(long matchTime) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~MATCH_TIME_CHANGED);
        b._changed |= MATCH_TIME_CHANGED;
        b._matchTime = matchTime;
        return b;
    }



    /**
     * Returns whether 'feedItemNum' has changed.
     */
    public boolean isFeedItemNumChanged()
    {
        return (_changed & FEED_ITEM_NUM_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feedItemNum' property.
     */
    public int getNewFeedItemNum()
    {
        if ((_changed & FEED_ITEM_NUM_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feedItemNum value available");
        }
        return _feedItemNum;
    }

    /**
     * Returns a new delta, replacing the feedItemNum with the given value. In
     * addition, the <code>FEED_ITEM_NUM_CHANGED</code> flag is set.
     * @param feedItemNum the new value for 'feedItemNum'.
     */
    public HandshakeDelta withSetFeedItemNum(int feedItemNum) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_ITEM_NUM_CHANGED);
        b._changed |= FEED_ITEM_NUM_CHANGED;
        b._feedItemNum = feedItemNum;
        return b;
    }



    /**
     * Returns whether 'entryNum' has changed.
     */
    public boolean isEntryNumChanged()
    {
        return (_changed & ENTRY_NUM_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'entryNum' property.
     */
    public int getNewEntryNum()
    {
        if ((_changed & ENTRY_NUM_CHANGED) == 0)
        {
            throw new IllegalStateException("no new entryNum value available");
        }
        return _entryNum;
    }

    /**
     * Returns a new delta, replacing the entryNum with the given value. In
     * addition, the <code>ENTRY_NUM_CHANGED</code> flag is set.
     * @param entryNum the new value for 'entryNum'.
     */
    public HandshakeDelta withSetEntryNum(int entryNum) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~ENTRY_NUM_CHANGED);
        b._changed |= ENTRY_NUM_CHANGED;
        b._entryNum = entryNum;
        return b;
    }



    /**
     * Returns whether 'matchNum' has changed.
     */
    public boolean isMatchNumChanged()
    {
        return (_changed & MATCH_NUM_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'matchNum' property.
     */
    public int getNewMatchNum()
    {
        if ((_changed & MATCH_NUM_CHANGED) == 0)
        {
            throw new IllegalStateException("no new matchNum value available");
        }
        return _matchNum;
    }

    /**
     * Returns a new delta, replacing the matchNum with the given value. In
     * addition, the <code>MATCH_NUM_CHANGED</code> flag is set.
     * @param matchNum the new value for 'matchNum'.
     */
    public HandshakeDelta withSetMatchNum(int matchNum) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~MATCH_NUM_CHANGED);
        b._changed |= MATCH_NUM_CHANGED;
        b._matchNum = matchNum;
        return b;
    }



    /**
     * Returns whether 'fixData' has changed.
     */
    public boolean isFixDataChanged()
    {
        return (_changed & FIX_DATA_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'fixData' property.
     */
    public String getNewFixData()
    {
        if ((_changed & FIX_DATA_CHANGED) == 0)
        {
            throw new IllegalStateException("no new fixData value available");
        }
        return _fixData;
    }

    /**
     * Returns a new delta, replacing the fixData with the given value. In
     * addition, the <code>FIX_DATA_CHANGED</code> flag is set.
     * @param fixData the new value for 'fixData'.
     */
    public HandshakeDelta withSetFixData(String fixData) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FIX_DATA_CHANGED);
        // Checked against Handshake.MAX_FIX_DATA_LENGTH; the exception message embeds the whole
        // rejected string, which for this field can run to thousands of characters.
        if (fixData != null &&
                fixData.length() > Handshake.MAX_FIX_DATA_LENGTH)
            throw new IllegalArgumentException("string '" + fixData + "' is too long, max allowed length is 4000");
        b._changed |= FIX_DATA_CHANGED;
        b._fixData = fixData;
        return b;
    }



    /**
     * Returns whether 'packedParties' has changed.
     */
    public boolean isPackedPartiesChanged()
    {
        return (_changed & PACKED_PARTIES_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'packedParties' property.
     */
    public String getNewPackedParties()
    {
        if ((_changed & PACKED_PARTIES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new packedParties value available");
        }
        return _packedParties;
    }

    /**
     * Returns a new delta, replacing the packedParties with the given value. In
     * addition, the <code>PACKED_PARTIES_CHANGED</code> flag is set.
     * @param packedParties the new value for 'packedParties'.
     */
    public HandshakeDelta withSetPackedParties(String packedParties) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~PACKED_PARTIES_CHANGED);
        // Only the length is checked, against Handshake.MAX_PACKED_PARTIES_LENGTH; the content of
        // the string is not inspected.
        if (packedParties != null &&
                packedParties.length() > Handshake.MAX_PACKED_PARTIES_LENGTH)
            throw new IllegalArgumentException("string '" + packedParties + "' is too long, max allowed length is 4000");
        b._changed |= PACKED_PARTIES_CHANGED;
        b._packedParties = packedParties;
        return b;
    }



    /**
     * Returns whether 'competingFeeds' has changed.
     */
    public boolean isCompetingFeedsChanged()
    {
        return (_changed & COMPETING_FEEDS_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'competingFeeds' property.
     */
    public com.sydatro.map.ImmutableStringList getNewCompetingFeeds()
    {
        if ((_changed & COMPETING_FEEDS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new competingFeeds value available");
        }
        return _competingFeeds;
    }

    /**
     * Returns a new delta, replacing the competingFeeds with the given value. In
     * addition, the <code>COMPETING_FEEDS_CHANGED</code> flag is set.
     * @param competingFeeds the new value for 'competingFeeds'.
     */
    public HandshakeDelta withSetCompetingFeeds(com.sydatro.map.ImmutableStringList competingFeeds) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~COMPETING_FEEDS_CHANGED);
        b._changed |= COMPETING_FEEDS_CHANGED;
        b._competingFeeds = competingFeeds;
        return b;
    }



    /**
     * Returns whether 'respondByTime' has changed.
     */
    public boolean isRespondByTimeChanged()
    {
        return (_changed & RESPOND_BY_TIME_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'respondByTime' property.
     */
    public long getNewRespondByTime()
    {
        if ((_changed & RESPOND_BY_TIME_CHANGED) == 0)
        {
            throw new IllegalStateException("no new respondByTime value available");
        }
        return _respondByTime;
    }

    /**
     * Returns a new delta, replacing the respondByTime with the given value. In
     * addition, the <code>RESPOND_BY_TIME_CHANGED</code> flag is set.
     * @param respondByTime the new value for 'respondByTime'.
     */
    public HandshakeDelta withSetRespondByTime(long respondByTime) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~RESPOND_BY_TIME_CHANGED);
        b._changed |= RESPOND_BY_TIME_CHANGED;
        b._respondByTime = respondByTime;
        return b;
    }



    /**
     * Returns whether 'responseTime' has changed.
     */
    public boolean isResponseTimeChanged()
    {
        return (_changed & RESPONSE_TIME_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'responseTime' property.
     */
    public long getNewResponseTime()
    {
        if ((_changed & RESPONSE_TIME_CHANGED) == 0)
        {
            throw new IllegalStateException("no new responseTime value available");
        }
        return _responseTime;
    }

    /**
     * Returns a new delta, replacing the responseTime with the given value. In
     * addition, the <code>RESPONSE_TIME_CHANGED</code> flag is set.
     * @param responseTime the new value for 'responseTime'.
     */
    public HandshakeDelta withSetResponseTime(long responseTime) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~RESPONSE_TIME_CHANGED);
        b._changed |= RESPONSE_TIME_CHANGED;
        b._responseTime = responseTime;
        return b;
    }



    /**
     * Returns whether 'deals' has changed.
     */
    public boolean isDealsChanged()
    {
        return (_changed & DEALS_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'deals' property.
     */
    public com.tallero.deal.DealPKSet getNewDeals()
    {
        if ((_changed & DEALS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new deals value available");
        }
        return _deals;
    }

    /**
     * Returns a new delta, replacing the deals with the given value. In
     * addition, the <code>DEALS_CHANGED</code> flag is set.
     * @param deals the new value for 'deals'.
     */
    public HandshakeDelta withSetDeals(com.tallero.deal.DealPKSet deals) 
    {
        // The set is stored as the given reference, not copied; equals and hashCode later consult
        // that same instance.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~DEALS_CHANGED);
        b._changed |= DEALS_CHANGED;
        b._deals = deals;
        return b;
    }



    /**
     * Returns whether 'responseOrders' has changed.
     */
    public boolean isResponseOrdersChanged()
    {
        return (_changed & RESPONSE_ORDERS_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'responseOrders' property.
     */
    public com.tallero.order.OrderPKSet getNewResponseOrders()
    {
        if ((_changed & RESPONSE_ORDERS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new responseOrders value available");
        }
        return _responseOrders;
    }

    /**
     * Returns a new delta, replacing the responseOrders with the given value. In
     * addition, the <code>RESPONSE_ORDERS_CHANGED</code> flag is set.
     * @param responseOrders the new value for 'responseOrders'.
     */
    public HandshakeDelta withSetResponseOrders(com.tallero.order.OrderPKSet responseOrders) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~RESPONSE_ORDERS_CHANGED);
        b._changed |= RESPONSE_ORDERS_CHANGED;
        b._responseOrders = responseOrders;
        return b;
    }



    /**
     * Returns whether 'rejectDetails' has changed.
     */
    public boolean isRejectDetailsChanged()
    {
        return (_changed & REJECT_DETAILS_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'rejectDetails' property.
     */
    public String getNewRejectDetails()
    {
        if ((_changed & REJECT_DETAILS_CHANGED) == 0)
        {
            throw new IllegalStateException("no new rejectDetails value available");
        }
        return _rejectDetails;
    }

    /**
     * Returns a new delta, replacing the rejectDetails with the given value. In
     * addition, the <code>REJECT_DETAILS_CHANGED</code> flag is set.
     * @param rejectDetails the new value for 'rejectDetails'.
     */
    public HandshakeDelta withSetRejectDetails(String rejectDetails) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~REJECT_DETAILS_CHANGED);
        // Limit from Handshake.MAX_REJECT_DETAILS_LENGTH. The eight withSet methods taking a
        // String are the only ones that validate; the object and primitive setters accept any
        // value.
        if (rejectDetails != null &&
                rejectDetails.length() > Handshake.MAX_REJECT_DETAILS_LENGTH)
            throw new IllegalArgumentException("string '" + rejectDetails + "' is too long, max allowed length is 200");
        b._changed |= REJECT_DETAILS_CHANGED;
        b._rejectDetails = rejectDetails;
        return b;
    }



    /**
     * Returns whether 'verbalResolutionRequest' has changed.
     */
    public boolean isVerbalResolutionRequestChanged()
    {
        return (_changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'verbalResolutionRequest' property.
     */
    public String getNewVerbalResolutionRequest()
    {
        if ((_changed & VERBAL_RESOLUTION_REQUEST_CHANGED) == 0)
        {
            throw new IllegalStateException("no new verbalResolutionRequest value available");
        }
        return _verbalResolutionRequest;
    }

    /**
     * Returns a new delta, replacing the verbalResolutionRequest with the given value. In
     * addition, the <code>VERBAL_RESOLUTION_REQUEST_CHANGED</code> flag is set.
     * @param verbalResolutionRequest the new value for 'verbalResolutionRequest'.
     */
    public HandshakeDelta withSetVerbalResolutionRequest(String verbalResolutionRequest) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~VERBAL_RESOLUTION_REQUEST_CHANGED);
        // Validated against Handshake.MAX_VERBAL_RESOLUTION_REQUEST_LENGTH before the copy is
        // marked changed; the copy from cloneSubset is discarded when the check throws.
        if (verbalResolutionRequest != null &&
                verbalResolutionRequest.length() > Handshake.MAX_VERBAL_RESOLUTION_REQUEST_LENGTH)
            throw new IllegalArgumentException("string '" + verbalResolutionRequest + "' is too long, max allowed length is 400");
        b._changed |= VERBAL_RESOLUTION_REQUEST_CHANGED;
        b._verbalResolutionRequest = verbalResolutionRequest;
        return b;
    }



    /**
     * Returns whether 'edges' has changed.
     */
    public boolean isEdgesChanged()
    {
        return (_changed & EDGES_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'edges' property.
     */
    public com.tallero.edge.EdgePKList getNewEdges()
    {
        if ((_changed & EDGES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new edges value available");
        }
        return _edges;
    }

    /**
     * Returns a new delta, replacing the edges with the given value. In
     * addition, the <code>EDGES_CHANGED</code> flag is set.
     * @param edges the new value for 'edges'.
     */
    public HandshakeDelta withSetEdges(com.tallero.edge.EdgePKList edges) 
    {
        // edges, hostNodes and clientNodes are set independently; the delta enforces no
        // consistency between them.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~EDGES_CHANGED);
        b._changed |= EDGES_CHANGED;
        b._edges = edges;
        return b;
    }



    /**
     * Returns whether 'hostNodes' has changed.
     */
    public boolean isHostNodesChanged()
    {
        return (_changed & HOST_NODES_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'hostNodes' property.
     */
    public com.tallero.node.NodePKList getNewHostNodes()
    {
        if ((_changed & HOST_NODES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new hostNodes value available");
        }
        return _hostNodes;
    }

    /**
     * Returns a new delta, replacing the hostNodes with the given value. In
     * addition, the <code>HOST_NODES_CHANGED</code> flag is set.
     * @param hostNodes the new value for 'hostNodes'.
     */
    public HandshakeDelta withSetHostNodes(com.tallero.node.NodePKList hostNodes) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~HOST_NODES_CHANGED);
        b._changed |= HOST_NODES_CHANGED;
        b._hostNodes = hostNodes;
        return b;
    }



    /**
     * Returns whether 'clientNodes' has changed.
     */
    public boolean isClientNodesChanged()
    {
        return (_changed & CLIENT_NODES_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'clientNodes' property.
     */
    public com.tallero.node.NodePKList getNewClientNodes()
    {
        if ((_changed & CLIENT_NODES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new clientNodes value available");
        }
        return _clientNodes;
    }

    /**
     * Returns a new delta, replacing the clientNodes with the given value. In
     * addition, the <code>CLIENT_NODES_CHANGED</code> flag is set.
     * @param clientNodes the new value for 'clientNodes'.
     */
    public HandshakeDelta withSetClientNodes(com.tallero.node.NodePKList clientNodes) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~CLIENT_NODES_CHANGED);
        b._changed |= CLIENT_NODES_CHANGED;
        b._clientNodes = clientNodes;
        return b;
    }



    /**
     * Returns whether 'clientNearerNonAggressorMask' has changed.
     */
    public boolean isClientNearerNonAggressorMaskChanged()
    {
        return (_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'clientNearerNonAggressorMask' property.
     */
    public int getNewClientNearerNonAggressorMask()
    {
        if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) == 0)
        {
            throw new IllegalStateException("no new clientNearerNonAggressorMask value available");
        }
        return _clientNearerNonAggressorMask;
    }

    /**
     * Returns a new delta, replacing the clientNearerNonAggressorMask with the given value. In
     * addition, the <code>CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED</code> flag is set.
     * @param clientNearerNonAggressorMask the new value for 'clientNearerNonAggressorMask'.
     */
    public HandshakeDelta withSetClientNearerNonAggressorMask(int clientNearerNonAggressorMask) 
    {
        // Any int is accepted for the mask; no bits are filtered or checked.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED);
        b._changed |= CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED;
        b._clientNearerNonAggressorMask = clientNearerNonAggressorMask;
        return b;
    }



    /**
     * Returns whether 'superProperties' has changed.
     */
    public boolean isSuperPropertiesChanged()
    {
        return (_changed & SUPER_PROPERTIES_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'superProperties' property.
     */
    public com.sydatro.map.ImmutableProperties getNewSuperProperties()
    {
        if ((_changed & SUPER_PROPERTIES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new superProperties value available");
        }
        return _superProperties;
    }

    /**
     * Returns a new delta, replacing the superProperties with the given value. In
     * addition, the <code>SUPER_PROPERTIES_CHANGED</code> flag is set.
     * @param superProperties the new value for 'superProperties'.
     */
    public HandshakeDelta withSetSuperProperties(com.sydatro.map.ImmutableProperties superProperties) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~SUPER_PROPERTIES_CHANGED);
        b._changed |= SUPER_PROPERTIES_CHANGED;
        b._superProperties = superProperties;
        return b;
    }



    /**
     * Returns whether 'feedBusinessProperties' has changed.
     */
    public boolean isFeedBusinessPropertiesChanged()
    {
        return (_changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'feedBusinessProperties' property.
     */
    public com.sydatro.map.ImmutableProperties getNewFeedBusinessProperties()
    {
        if ((_changed & FEED_BUSINESS_PROPERTIES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new feedBusinessProperties value available");
        }
        return _feedBusinessProperties;
    }

    /**
     * Returns a new delta, replacing the feedBusinessProperties with the given value. In
     * addition, the <code>FEED_BUSINESS_PROPERTIES_CHANGED</code> flag is set.
     * @param feedBusinessProperties the new value for 'feedBusinessProperties'.
     */
    public HandshakeDelta withSetFeedBusinessProperties(com.sydatro.map.ImmutableProperties feedBusinessProperties) 
    {
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~FEED_BUSINESS_PROPERTIES_CHANGED);
        b._changed |= FEED_BUSINESS_PROPERTIES_CHANGED;
        b._feedBusinessProperties = feedBusinessProperties;
        return b;
    }



    /**
     * Returns whether 'orderBusinessProperties' has changed.
     */
    public boolean isOrderBusinessPropertiesChanged()
    {
        return (_changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0;
    }

    /**
     * Gets the new value for the 'orderBusinessProperties' property.
     */
    public com.sydatro.map.ImmutableProperties getNewOrderBusinessProperties()
    {
        if ((_changed & ORDER_BUSINESS_PROPERTIES_CHANGED) == 0)
        {
            throw new IllegalStateException("no new orderBusinessProperties value available");
        }
        return _orderBusinessProperties;
    }

    /**
     * Returns a new delta, replacing the orderBusinessProperties with the given value. In
     * addition, the <code>ORDER_BUSINESS_PROPERTIES_CHANGED</code> flag is set.
     * @param orderBusinessProperties the new value for 'orderBusinessProperties'.
     */
    public HandshakeDelta withSetOrderBusinessProperties(com.sydatro.map.ImmutableProperties orderBusinessProperties) 
    {
        // The copy is a new object, so its cached hash starts at zero and is computed on its first
        // hashCode call.
        HandshakeDelta b = (HandshakeDelta) cloneSubset(~ORDER_BUSINESS_PROPERTIES_CHANGED);
        b._changed |= ORDER_BUSINESS_PROPERTIES_CHANGED;
        b._orderBusinessProperties = orderBusinessProperties;
        return b;
    }




    /**
     * joins this delta with another delta (the other delta takes precedence).
     * @return the joined delta.
     */
    public com.sydatro.cbo.BusinessObjectDelta join(com.sydatro.cbo.BusinessObjectDelta other)
    {
        // Casts other to HandshakeDelta, so a delta of another type raises ClassCastException. The
        // array puts other last, and join(HandshakeDelta[]) lets the last entry win for every
        // property both changed. Example: this changes symbol to A and matchNum to 3, other
        // changes symbol to B; the result has symbol B and matchNum 3.
        return join(new HandshakeDelta[] { this, (HandshakeDelta) other });
    }

    /**
     * Applies this delta to a <code>Handshake</code>
     * @param o the object to change.
     */
    public void applyTo(com.sydatro.cbo.BusinessObject o)
    {
        // An empty delta neither touches the object nor calls its interceptor, and o is not even
        // cast, so the before and after notifications happen only when there is something to set.
        if (_changed == 0) return;
        // From here on o must be a Handshake; any other BusinessObject raises ClassCastException
        // before anything is changed.
        Handshake h = (Handshake) o;
        // The interceptor is read before it is detached so that the finally block can restore it.
        com.sydatro.cbo.BusinessObject.Interceptor in = h._getInterceptor();
        // With the interceptor removed, the object carries none while the setters below run; the
        // interceptor sees the whole batch through one before call and one after call instead.
        h._setInterceptor(null);
        // Whatever the before call returns is held in sub and handed back unchanged to the after
        // call, letting the interceptor pair the two. With no interceptor, sub stays null and
        // neither call is made.
        Object sub = in == null ? null : in.businessObjectBeforeTransientChange(o);
        try
        {
            // Setters run in bit order, PK first; if a Handshake setter depends on another
            // property already being set, this order decides which value it sees. Properties whose
            // bit is clear are not written, so h keeps its current values for them.
            if ((_changed & PK_CHANGED) != 0)
            {
                h.setPK(_pk);
            }
            if ((_changed & FEED_CHANGED) != 0)
            {
                h.setFeed(_feed);
            }
            if ((_changed & ORDER_CHANGED) != 0)
            {
                h.setOrder(_order);
            }
            if ((_changed & FEED_NODE_CHANGED) != 0)
            {
                h.setFeedNode(_feedNode);
            }
            if ((_changed & FEED_USER_CHANGED) != 0)
            {
                h.setFeedUser(_feedUser);
            }
            if ((_changed & FEED_SESSION_CHANGED) != 0)
            {
                h.setFeedSession(_feedSession);
            }
            if ((_changed & FEED_TRADER_ID_CHANGED) != 0)
            {
                h.setFeedTraderID(_feedTraderID);
            }
            if ((_changed & ORDER_NODE_CHANGED) != 0)
            {
                h.setOrderNode(_orderNode);
            }
            if ((_changed & ORDER_USER_CHANGED) != 0)
            {
                h.setOrderUser(_orderUser);
            }
            if ((_changed & ORDER_SESSION_CHANGED) != 0)
            {
                h.setOrderSession(_orderSession);
            }
            if ((_changed & ORDER_TRADER_ID_CHANGED) != 0)
            {
                h.setOrderTraderID(_orderTraderID);
            }
            if ((_changed & ROOM_CHANGED) != 0)
            {
                h.setRoom(_room);
            }
            if ((_changed & SYMBOL_CHANGED) != 0)
            {
                h.setSymbol(_symbol);
            }
            if ((_changed & SWAP_SPEC_CHANGED) != 0)
            {
                h.setSwapSpec(_swapSpec);
            }
            if ((_changed & TRADE_DAY_CHANGED) != 0)
            {
                h.setTradeDay(_tradeDay);
            }
            if ((_changed & SPOT_DAY_CHANGED) != 0)
            {
                h.setSpotDay(_spotDay);
            }
            if ((_changed & FEED_AGGRESSOR_CHANGED) != 0)
            {
                h.setFeedAggressor(_feedAggressor);
            }
            if ((_changed & FEED_BUYING_CHANGED) != 0)
            {
                h.setFeedBuying(_feedBuying);
            }
            if ((_changed & PROPOSED_FINANCIALS_CHANGED) != 0)
            {
                h.setProposedFinancials(_proposedFinancials);
            }
            if ((_changed & DEAL_TYPE_CHANGED) != 0)
            {
                // The char is passed to setDealType unchanged, including the zero char if that was
                // recorded.
                h.setDealType(_dealType);
            }
            if ((_changed & DEAL_RHS_CHANGED) != 0)
            {
                h.setDealRHS(_dealRHS);
            }
            if ((_changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
            {
                h.setLastFeedUpdateTime(_lastFeedUpdateTime);
            }
            if ((_changed & MATCH_TIME_CHANGED) != 0)
            {
                h.setMatchTime(_matchTime);
            }
            if ((_changed & FEED_ITEM_NUM_CHANGED) != 0)
            {
                h.setFeedItemNum(_feedItemNum);
            }
            if ((_changed & ENTRY_NUM_CHANGED) != 0)
            {
                h.setEntryNum(_entryNum);
            }
            if ((_changed & MATCH_NUM_CHANGED) != 0)
            {
                h.setMatchNum(_matchNum);
            }
            if ((_changed & FIX_DATA_CHANGED) != 0)
            {
                h.setFixData(_fixData);
            }
            if ((_changed & PACKED_PARTIES_CHANGED) != 0)
            {
                h.setPackedParties(_packedParties);
            }
            if ((_changed & COMPETING_FEEDS_CHANGED) != 0)
            {
                h.setCompetingFeeds(_competingFeeds);
            }
            if ((_changed & RESPOND_BY_TIME_CHANGED) != 0)
            {
                h.setRespondByTime(_respondByTime);
            }
            if ((_changed & RESPONSE_TIME_CHANGED) != 0)
            {
                h.setResponseTime(_responseTime);
            }
            if ((_changed & DEALS_CHANGED) != 0)
            {
                h.setDeals(_deals);
            }
            if ((_changed & RESPONSE_ORDERS_CHANGED) != 0)
            {
                h.setResponseOrders(_responseOrders);
            }
            if ((_changed & REJECT_DETAILS_CHANGED) != 0)
            {
                h.setRejectDetails(_rejectDetails);
            }
            if ((_changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
            {
                h.setVerbalResolutionRequest(_verbalResolutionRequest);
            }
            if ((_changed & EDGES_CHANGED) != 0)
            {
                h.setEdges(_edges);
            }
            if ((_changed & HOST_NODES_CHANGED) != 0)
            {
                h.setHostNodes(_hostNodes);
            }
            if ((_changed & CLIENT_NODES_CHANGED) != 0)
            {
                h.setClientNodes(_clientNodes);
            }
            if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
            {
                h.setClientNearerNonAggressorMask(_clientNearerNonAggressorMask);
            }
            if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
            {
                h.setSuperProperties(_superProperties);
            }
            if ((_changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
            {
                h.setFeedBusinessProperties(_feedBusinessProperties);
            }
            if ((_changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
            {
                // Last setter; all flagged properties have now been written to h.
                h.setOrderBusinessProperties(_orderBusinessProperties);
            }
        } finally {
            // Runs even when a setter throws, so the interceptor gets its after call for the
            // before call it received and is restored to the object; the exception then propagates
            // to the caller.
            if (in != null)
            {
                h._setInterceptor(in);
                in.businessObjectAfterTransientChange(o, sub);
            }
        }
    }

    /**
     * Builds a new delta holding only the properties present both in this delta's mask and in
     * properties; each withSet method calls it with a mask that excludes its own bit. Example:
     * changed FEED|SYMBOL (4098) and properties ~FEED_CHANGED give interest 4096, so only symbol
     * is copied.
     */
    public com.sydatro.cbo.BusinessObjectDelta cloneSubset(long properties)
    {
        // A fresh instance has _hash 0, so the copy never inherits a cached hash from this delta.
        HandshakeDelta _c = new HandshakeDelta();

        // Bits in properties that this delta never set drop out here, so asking for more
        // properties than changed is harmless.
        long interest = getChanged() & properties;

        _c._changed = interest;

        if ((interest & PK_CHANGED) != 0)
        {
            // The getter cannot throw here because interest only holds bits that are present in
            // _changed.
            _c._pk = getNewPK();
        }
        if ((interest & FEED_CHANGED) != 0)
        {
            _c._feed = getNewFeed();
        }
        if ((interest & ORDER_CHANGED) != 0)
        {
            _c._order = getNewOrder();
        }
        if ((interest & FEED_NODE_CHANGED) != 0)
        {
            _c._feedNode = getNewFeedNode();
        }
        if ((interest & FEED_USER_CHANGED) != 0)
        {
            _c._feedUser = getNewFeedUser();
        }
        if ((interest & FEED_SESSION_CHANGED) != 0)
        {
            _c._feedSession = getNewFeedSession();
        }
        if ((interest & FEED_TRADER_ID_CHANGED) != 0)
        {
            _c._feedTraderID = getNewFeedTraderID();
        }
        if ((interest & ORDER_NODE_CHANGED) != 0)
        {
            _c._orderNode = getNewOrderNode();
        }
        if ((interest & ORDER_USER_CHANGED) != 0)
        {
            _c._orderUser = getNewOrderUser();
        }
        if ((interest & ORDER_SESSION_CHANGED) != 0)
        {
            _c._orderSession = getNewOrderSession();
        }
        if ((interest & ORDER_TRADER_ID_CHANGED) != 0)
        {
            _c._orderTraderID = getNewOrderTraderID();
        }
        if ((interest & ROOM_CHANGED) != 0)
        {
            _c._room = getNewRoom();
        }
        if ((interest & SYMBOL_CHANGED) != 0)
        {
            _c._symbol = getNewSymbol();
        }
        if ((interest & SWAP_SPEC_CHANGED) != 0)
        {
            _c._swapSpec = getNewSwapSpec();
        }
        if ((interest & TRADE_DAY_CHANGED) != 0)
        {
            _c._tradeDay = getNewTradeDay();
        }
        if ((interest & SPOT_DAY_CHANGED) != 0)
        {
            _c._spotDay = getNewSpotDay();
        }
        if ((interest & FEED_AGGRESSOR_CHANGED) != 0)
        {
            _c._feedAggressor = getNewFeedAggressor();
        }
        if ((interest & FEED_BUYING_CHANGED) != 0)
        {
            _c._feedBuying = getNewFeedBuying();
        }
        if ((interest & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            _c._proposedFinancials = getNewProposedFinancials();
        }
        if ((interest & DEAL_TYPE_CHANGED) != 0)
        {
            _c._dealType = getNewDealType();
        }
        if ((interest & DEAL_RHS_CHANGED) != 0)
        {
            _c._dealRHS = getNewDealRHS();
        }
        if ((interest & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            _c._lastFeedUpdateTime = getNewLastFeedUpdateTime();
        }
        if ((interest & MATCH_TIME_CHANGED) != 0)
        {
            _c._matchTime = getNewMatchTime();
        }
        if ((interest & FEED_ITEM_NUM_CHANGED) != 0)
        {
            _c._feedItemNum = getNewFeedItemNum();
        }
        if ((interest & ENTRY_NUM_CHANGED) != 0)
        {
            _c._entryNum = getNewEntryNum();
        }
        if ((interest & MATCH_NUM_CHANGED) != 0)
        {
            _c._matchNum = getNewMatchNum();
        }
        if ((interest & FIX_DATA_CHANGED) != 0)
        {
            _c._fixData = getNewFixData();
        }
        if ((interest & PACKED_PARTIES_CHANGED) != 0)
        {
            _c._packedParties = getNewPackedParties();
        }
        if ((interest & COMPETING_FEEDS_CHANGED) != 0)
        {
            _c._competingFeeds = getNewCompetingFeeds();
        }
        if ((interest & RESPOND_BY_TIME_CHANGED) != 0)
        {
            _c._respondByTime = getNewRespondByTime();
        }
        if ((interest & RESPONSE_TIME_CHANGED) != 0)
        {
            _c._responseTime = getNewResponseTime();
        }
        if ((interest & DEALS_CHANGED) != 0)
        {
            _c._deals = getNewDeals();
        }
        if ((interest & RESPONSE_ORDERS_CHANGED) != 0)
        {
            _c._responseOrders = getNewResponseOrders();
        }
        if ((interest & REJECT_DETAILS_CHANGED) != 0)
        {
            _c._rejectDetails = getNewRejectDetails();
        }
        if ((interest & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            _c._verbalResolutionRequest = getNewVerbalResolutionRequest();
        }
        if ((interest & EDGES_CHANGED) != 0)
        {
            _c._edges = getNewEdges();
        }
        if ((interest & HOST_NODES_CHANGED) != 0)
        {
            _c._hostNodes = getNewHostNodes();
        }
        if ((interest & CLIENT_NODES_CHANGED) != 0)
        {
            _c._clientNodes = getNewClientNodes();
        }
        if ((interest & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            _c._clientNearerNonAggressorMask = getNewClientNearerNonAggressorMask();
        }
        if ((interest & SUPER_PROPERTIES_CHANGED) != 0)
        {
            _c._superProperties = getNewSuperProperties();
        }
        if ((interest & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            _c._feedBusinessProperties = getNewFeedBusinessProperties();
        }
        if ((interest & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            _c._orderBusinessProperties = getNewOrderBusinessProperties();
        }

        // Values are shared by reference with this delta; no property value is copied.
        return _c;
    }

    /**
     * Writes the names of the properties in mask, in bit order, joined by separator; this delta's
     * own mask and values are ignored. any is true until the first name is written and false
     * afterwards, so the separator goes before every name but the first. Example: mask
     * FEED_CHANGED | SYMBOL_CHANGED with separator ',' appends feed,symbol. A zero mask appends
     * nothing.
     */
    public StringBuilder appendFieldNames(StringBuilder _b, long mask, String separator)
    {
        boolean any = true;

        if ((mask & PK_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            // These names are the same strings used as element names by encodeToElement and
            // decodeFromElement.
            _b.append("PK");
        }
        if ((mask & FEED_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feed");
        }
        if ((mask & ORDER_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("order");
        }
        if ((mask & FEED_NODE_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedNode");
        }
        if ((mask & FEED_USER_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedUser");
        }
        if ((mask & FEED_SESSION_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedSession");
        }
        if ((mask & FEED_TRADER_ID_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedTraderID");
        }
        if ((mask & ORDER_NODE_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderNode");
        }
        if ((mask & ORDER_USER_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderUser");
        }
        if ((mask & ORDER_SESSION_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderSession");
        }
        if ((mask & ORDER_TRADER_ID_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderTraderID");
        }
        if ((mask & ROOM_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("room");
        }
        if ((mask & SYMBOL_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("symbol");
        }
        if ((mask & SWAP_SPEC_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("swapSpec");
        }
        if ((mask & TRADE_DAY_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("tradeDay");
        }
        if ((mask & SPOT_DAY_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("spotDay");
        }
        if ((mask & FEED_AGGRESSOR_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedAggressor");
        }
        if ((mask & FEED_BUYING_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedBuying");
        }
        if ((mask & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("proposedFinancials");
        }
        if ((mask & DEAL_TYPE_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("dealType");
        }
        if ((mask & DEAL_RHS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("dealRHS");
        }
        if ((mask & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("lastFeedUpdateTime");
        }
        if ((mask & MATCH_TIME_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("matchTime");
        }
        if ((mask & FEED_ITEM_NUM_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedItemNum");
        }
        if ((mask & ENTRY_NUM_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("entryNum");
        }
        if ((mask & MATCH_NUM_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("matchNum");
        }
        if ((mask & FIX_DATA_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("fixData");
        }
        if ((mask & PACKED_PARTIES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("packedParties");
        }
        if ((mask & COMPETING_FEEDS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("competingFeeds");
        }
        if ((mask & RESPOND_BY_TIME_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("respondByTime");
        }
        if ((mask & RESPONSE_TIME_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("responseTime");
        }
        if ((mask & DEALS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("deals");
        }
        if ((mask & RESPONSE_ORDERS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("responseOrders");
        }
        if ((mask & REJECT_DETAILS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("rejectDetails");
        }
        if ((mask & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("verbalResolutionRequest");
        }
        if ((mask & EDGES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("edges");
        }
        if ((mask & HOST_NODES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("hostNodes");
        }
        if ((mask & CLIENT_NODES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("clientNodes");
        }
        if ((mask & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("clientNearerNonAggressorMask");
        }
        if ((mask & SUPER_PROPERTIES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("superProperties");
        }
        if ((mask & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedBusinessProperties");
        }
        if ((mask & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderBusinessProperties");
        }


        // Returns the builder it was given, so calls can be chained.
        return _b;
    }

    /**
     * Like appendFieldNames but writes name, valueSeparator and value for each property in mask.
     * Values come from the getNewX methods, so mask must be a subset of getChanged(); a bit in
     * mask but not in this delta makes that getter throw IllegalStateException, after earlier
     * entries were appended. Example: symbol B and feedItemNum 7 with separator ', ' and
     * valueSeparator '=' give symbol=B, feedItemNum=7.
     */
    public StringBuilder appendFieldValues(StringBuilder _b, long mask, String separator, String valueSeparator)
    {
        boolean any = true;

        if ((mask & PK_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            // StringBuilder.append(Object) writes null for a null value and otherwise the value's
            // toString.
            _b.append("PK").append(valueSeparator).append(getNewPK());
        }
        if ((mask & FEED_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feed").append(valueSeparator).append(getNewFeed());
        }
        if ((mask & ORDER_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("order").append(valueSeparator).append(getNewOrder());
        }
        if ((mask & FEED_NODE_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedNode").append(valueSeparator).append(getNewFeedNode());
        }
        if ((mask & FEED_USER_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedUser").append(valueSeparator).append(getNewFeedUser());
        }
        if ((mask & FEED_SESSION_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedSession").append(valueSeparator).append(getNewFeedSession());
        }
        if ((mask & FEED_TRADER_ID_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedTraderID").append(valueSeparator).append(getNewFeedTraderID());
        }
        if ((mask & ORDER_NODE_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderNode").append(valueSeparator).append(getNewOrderNode());
        }
        if ((mask & ORDER_USER_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderUser").append(valueSeparator).append(getNewOrderUser());
        }
        if ((mask & ORDER_SESSION_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderSession").append(valueSeparator).append(getNewOrderSession());
        }
        if ((mask & ORDER_TRADER_ID_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderTraderID").append(valueSeparator).append(getNewOrderTraderID());
        }
        if ((mask & ROOM_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("room").append(valueSeparator).append(getNewRoom());
        }
        if ((mask & SYMBOL_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("symbol").append(valueSeparator).append(getNewSymbol());
        }
        if ((mask & SWAP_SPEC_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("swapSpec").append(valueSeparator).append(getNewSwapSpec());
        }
        if ((mask & TRADE_DAY_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("tradeDay").append(valueSeparator).append(getNewTradeDay());
        }
        if ((mask & SPOT_DAY_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("spotDay").append(valueSeparator).append(getNewSpotDay());
        }
        if ((mask & FEED_AGGRESSOR_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            // Booleans print as true or false through the primitive append overload.
            _b.append("feedAggressor").append(valueSeparator).append(getNewFeedAggressor());
        }
        if ((mask & FEED_BUYING_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedBuying").append(valueSeparator).append(getNewFeedBuying());
        }
        if ((mask & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("proposedFinancials").append(valueSeparator).append(getNewProposedFinancials());
        }
        if ((mask & DEAL_TYPE_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            // The char overload appends the character itself, not its numeric code.
            _b.append("dealType").append(valueSeparator).append(getNewDealType());
        }
        if ((mask & DEAL_RHS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("dealRHS").append(valueSeparator).append(getNewDealRHS());
        }
        if ((mask & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("lastFeedUpdateTime").append(valueSeparator).append(getNewLastFeedUpdateTime());
        }
        if ((mask & MATCH_TIME_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("matchTime").append(valueSeparator).append(getNewMatchTime());
        }
        if ((mask & FEED_ITEM_NUM_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedItemNum").append(valueSeparator).append(getNewFeedItemNum());
        }
        if ((mask & ENTRY_NUM_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("entryNum").append(valueSeparator).append(getNewEntryNum());
        }
        if ((mask & MATCH_NUM_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("matchNum").append(valueSeparator).append(getNewMatchNum());
        }
        if ((mask & FIX_DATA_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("fixData").append(valueSeparator).append(getNewFixData());
        }
        if ((mask & PACKED_PARTIES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("packedParties").append(valueSeparator).append(getNewPackedParties());
        }
        if ((mask & COMPETING_FEEDS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("competingFeeds").append(valueSeparator).append(getNewCompetingFeeds());
        }
        if ((mask & RESPOND_BY_TIME_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("respondByTime").append(valueSeparator).append(getNewRespondByTime());
        }
        if ((mask & RESPONSE_TIME_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("responseTime").append(valueSeparator).append(getNewResponseTime());
        }
        if ((mask & DEALS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("deals").append(valueSeparator).append(getNewDeals());
        }
        if ((mask & RESPONSE_ORDERS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("responseOrders").append(valueSeparator).append(getNewResponseOrders());
        }
        if ((mask & REJECT_DETAILS_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("rejectDetails").append(valueSeparator).append(getNewRejectDetails());
        }
        if ((mask & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("verbalResolutionRequest").append(valueSeparator).append(getNewVerbalResolutionRequest());
        }
        if ((mask & EDGES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("edges").append(valueSeparator).append(getNewEdges());
        }
        if ((mask & HOST_NODES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("hostNodes").append(valueSeparator).append(getNewHostNodes());
        }
        if ((mask & CLIENT_NODES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("clientNodes").append(valueSeparator).append(getNewClientNodes());
        }
        if ((mask & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("clientNearerNonAggressorMask").append(valueSeparator).append(getNewClientNearerNonAggressorMask());
        }
        if ((mask & SUPER_PROPERTIES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("superProperties").append(valueSeparator).append(getNewSuperProperties());
        }
        if ((mask & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("feedBusinessProperties").append(valueSeparator).append(getNewFeedBusinessProperties());
        }
        if ((mask & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            if (!any)
                _b.append(separator);

            any = false;
            _b.append("orderBusinessProperties").append(valueSeparator).append(getNewOrderBusinessProperties());
        }

        // Returns the builder it was given.
        return _b;
    }
    /**
     * Joins an array of <code>HandshakeDeltas</code>. 
     * @param deltas an array of deltas.
     * @return a new delta representing all the components.
     */
    public static HandshakeDelta join(HandshakeDelta[] deltas)
    {
        // Joins the whole array; an empty array yields an empty delta, and a null element raises
        // NullPointerException when its mask is read.
        return join(deltas, 0, deltas.length);
    }
    

    /**
     * Joins an array of <code>HandshakeDeltas</code>. 
     * @param deltas an array of deltas.
     * @param start the first index in the array to consider.
     * @param length the number of elements.
     * @return a new delta representing all the components.
     */
    public static HandshakeDelta join(HandshakeDelta[] deltas, int start, int length)
    {
        // b starts empty and only gains bits, so each property is filled at most once.
        HandshakeDelta b = new HandshakeDelta();

        // Walks from the last element of the range back to start. Each property is taken from the
        // first delta met that changed it, which is the one with the highest index. Example:
        // deltas[0] changes symbol to A and feedItemNum to 1, deltas[1] changes symbol to B; at
        // i=1 symbol becomes B, at i=0 only feedItemNum is new, giving symbol B and feedItemNum 1.
        for (int i = start + length - 1; i >= start; i--)
        {
            HandshakeDelta d = deltas[i];
            // Masking out bits b already holds stops a lower-index delta from overwriting a value
            // taken from a higher-index one.
            long interest = d.getChanged() & ~b._changed;

            if ((interest & PK_CHANGED) != 0)
            {
                // The getters on d cannot throw because interest only holds bits that are set in
                // d.
                b._pk = d.getNewPK();
            }

            if ((interest & FEED_CHANGED) != 0)
            {
                b._feed = d.getNewFeed();
            }

            if ((interest & ORDER_CHANGED) != 0)
            {
                b._order = d.getNewOrder();
            }

            if ((interest & FEED_NODE_CHANGED) != 0)
            {
                b._feedNode = d.getNewFeedNode();
            }

            if ((interest & FEED_USER_CHANGED) != 0)
            {
                b._feedUser = d.getNewFeedUser();
            }

            if ((interest & FEED_SESSION_CHANGED) != 0)
            {
                b._feedSession = d.getNewFeedSession();
            }

            if ((interest & FEED_TRADER_ID_CHANGED) != 0)
            {
                b._feedTraderID = d.getNewFeedTraderID();
            }

            if ((interest & ORDER_NODE_CHANGED) != 0)
            {
                b._orderNode = d.getNewOrderNode();
            }

            if ((interest & ORDER_USER_CHANGED) != 0)
            {
                b._orderUser = d.getNewOrderUser();
            }

            if ((interest & ORDER_SESSION_CHANGED) != 0)
            {
                b._orderSession = d.getNewOrderSession();
            }

            if ((interest & ORDER_TRADER_ID_CHANGED) != 0)
            {
                b._orderTraderID = d.getNewOrderTraderID();
            }

            if ((interest & ROOM_CHANGED) != 0)
            {
                b._room = d.getNewRoom();
            }

            if ((interest & SYMBOL_CHANGED) != 0)
            {
                b._symbol = d.getNewSymbol();
            }

            if ((interest & SWAP_SPEC_CHANGED) != 0)
            {
                b._swapSpec = d.getNewSwapSpec();
            }

            if ((interest & TRADE_DAY_CHANGED) != 0)
            {
                b._tradeDay = d.getNewTradeDay();
            }

            if ((interest & SPOT_DAY_CHANGED) != 0)
            {
                b._spotDay = d.getNewSpotDay();
            }

            if ((interest & FEED_AGGRESSOR_CHANGED) != 0)
            {
                b._feedAggressor = d.getNewFeedAggressor();
            }

            if ((interest & FEED_BUYING_CHANGED) != 0)
            {
                b._feedBuying = d.getNewFeedBuying();
            }

            if ((interest & PROPOSED_FINANCIALS_CHANGED) != 0)
            {
                b._proposedFinancials = d.getNewProposedFinancials();
            }

            if ((interest & DEAL_TYPE_CHANGED) != 0)
            {
                b._dealType = d.getNewDealType();
            }

            if ((interest & DEAL_RHS_CHANGED) != 0)
            {
                b._dealRHS = d.getNewDealRHS();
            }

            if ((interest & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
            {
                b._lastFeedUpdateTime = d.getNewLastFeedUpdateTime();
            }

            if ((interest & MATCH_TIME_CHANGED) != 0)
            {
                b._matchTime = d.getNewMatchTime();
            }

            if ((interest & FEED_ITEM_NUM_CHANGED) != 0)
            {
                b._feedItemNum = d.getNewFeedItemNum();
            }

            if ((interest & ENTRY_NUM_CHANGED) != 0)
            {
                b._entryNum = d.getNewEntryNum();
            }

            if ((interest & MATCH_NUM_CHANGED) != 0)
            {
                b._matchNum = d.getNewMatchNum();
            }

            if ((interest & FIX_DATA_CHANGED) != 0)
            {
                b._fixData = d.getNewFixData();
            }

            if ((interest & PACKED_PARTIES_CHANGED) != 0)
            {
                b._packedParties = d.getNewPackedParties();
            }

            if ((interest & COMPETING_FEEDS_CHANGED) != 0)
            {
                b._competingFeeds = d.getNewCompetingFeeds();
            }

            if ((interest & RESPOND_BY_TIME_CHANGED) != 0)
            {
                b._respondByTime = d.getNewRespondByTime();
            }

            if ((interest & RESPONSE_TIME_CHANGED) != 0)
            {
                b._responseTime = d.getNewResponseTime();
            }

            if ((interest & DEALS_CHANGED) != 0)
            {
                b._deals = d.getNewDeals();
            }

            if ((interest & RESPONSE_ORDERS_CHANGED) != 0)
            {
                b._responseOrders = d.getNewResponseOrders();
            }

            if ((interest & REJECT_DETAILS_CHANGED) != 0)
            {
                b._rejectDetails = d.getNewRejectDetails();
            }

            if ((interest & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
            {
                b._verbalResolutionRequest = d.getNewVerbalResolutionRequest();
            }

            if ((interest & EDGES_CHANGED) != 0)
            {
                b._edges = d.getNewEdges();
            }

            if ((interest & HOST_NODES_CHANGED) != 0)
            {
                b._hostNodes = d.getNewHostNodes();
            }

            if ((interest & CLIENT_NODES_CHANGED) != 0)
            {
                b._clientNodes = d.getNewClientNodes();
            }

            if ((interest & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
            {
                b._clientNearerNonAggressorMask = d.getNewClientNearerNonAggressorMask();
            }

            if ((interest & SUPER_PROPERTIES_CHANGED) != 0)
            {
                b._superProperties = d.getNewSuperProperties();
            }

            if ((interest & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
            {
                b._feedBusinessProperties = d.getNewFeedBusinessProperties();
            }

            if ((interest & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
            {
                b._orderBusinessProperties = d.getNewOrderBusinessProperties();
            }


            // Recording these bits makes every remaining, lower-index delta skip the properties
            // just copied.
            b._changed |= interest;

            // early termination is not valid because there may
            // be an overlap and the delta with greater index
            // must be applied last.
        }

        // A new delta; none of the inputs is changed, and its values are shared with the deltas
        // they came from.
        return b;
    }

    //
    // Streaming
    //

    /**
     * Reads this delta from the stream.
     */
    public void readExternal(ObjectInput in)
        throws ClassNotFoundException, IOException
    {
        // Clears the cached hash, because this instance may have been hashed before its contents
        // are replaced from the stream.
        _hash = 0;

        // The mask comes first and decides which values follow. The reads below must stay in
        // exactly the order writeExternal uses, or every later field would be read from the wrong
        // bytes.
        _changed = com.sydatro.util.IOUtil.readPackedLong(in);

        // Fields whose bit is clear are neither read nor reset, so on a reused instance they keep
        // older values, which stay hidden behind the clear bit.
        if ((_changed & PK_CHANGED) != 0)
        {
            // Object values go through IOUtil.readObject and are cast to the field type; an object
            // of another type in the stream raises ClassCastException.
            _pk = (HandshakePK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & FEED_CHANGED) != 0)
        {
            _feed = (FeedPK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & ORDER_CHANGED) != 0)
        {
            _order = (OrderPK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & FEED_NODE_CHANGED) != 0)
        {
            _feedNode = (NodePK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & FEED_USER_CHANGED) != 0)
        {
            _feedUser = (UserPK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & FEED_SESSION_CHANGED) != 0)
        {
            _feedSession = (com.tallero.sess.SessionRecordPK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & FEED_TRADER_ID_CHANGED) != 0)
        {
            // Strings in this form are read as objects through IOUtil, not with a string-specific
            // reader as in the packed form.
            _feedTraderID = (String) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & ORDER_NODE_CHANGED) != 0)
        {
            _orderNode = (NodePK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & ORDER_USER_CHANGED) != 0)
        {
            _orderUser = (UserPK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & ORDER_SESSION_CHANGED) != 0)
        {
            _orderSession = (com.tallero.sess.SessionRecordPK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & ORDER_TRADER_ID_CHANGED) != 0)
        {
            _orderTraderID = (String) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & ROOM_CHANGED) != 0)
        {
            _room = (com.tallero.room.RoomPK) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & SYMBOL_CHANGED) != 0)
        {
            _symbol = (String) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & SWAP_SPEC_CHANGED) != 0)
        {
            _swapSpec = (String) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & TRADE_DAY_CHANGED) != 0)
        {
            _tradeDay = (com.sydatro.util.Day) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & SPOT_DAY_CHANGED) != 0)
        {
            _spotDay = (com.sydatro.util.Day) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & FEED_AGGRESSOR_CHANGED) != 0)
        {
            // Booleans are read with readBoolean, matching writeBoolean in writeExternal.
            _feedAggressor = in.readBoolean();
        }

        if ((_changed & FEED_BUYING_CHANGED) != 0)
        {
            _feedBuying = in.readBoolean();
        }

        if ((_changed & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            _proposedFinancials = (com.tallero.deal.ImmutableDealFinancialsList) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & DEAL_TYPE_CHANGED) != 0)
        {
            // dealType arrives as a packed unsigned int and is narrowed back to char;
            // writeExternal widens it the same way, so every char value round-trips.
            _dealType = (char) com.sydatro.util.IOUtil.readPackedUnsignedInt(in);
        }

        if ((_changed & DEAL_RHS_CHANGED) != 0)
        {
            _dealRHS = in.readBoolean();
        }

        if ((_changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            // Long and int properties use IOUtil's packed readers here, while _readPackedImpl
            // reads them with plain readLong and readInt; the two layouts are not interchangeable.
            _lastFeedUpdateTime = com.sydatro.util.IOUtil.readPackedLong(in);
        }

        if ((_changed & MATCH_TIME_CHANGED) != 0)
        {
            _matchTime = com.sydatro.util.IOUtil.readPackedLong(in);
        }

        if ((_changed & FEED_ITEM_NUM_CHANGED) != 0)
        {
            _feedItemNum = com.sydatro.util.IOUtil.readPackedInt(in);
        }

        if ((_changed & ENTRY_NUM_CHANGED) != 0)
        {
            _entryNum = com.sydatro.util.IOUtil.readPackedInt(in);
        }

        if ((_changed & MATCH_NUM_CHANGED) != 0)
        {
            _matchNum = com.sydatro.util.IOUtil.readPackedInt(in);
        }

        if ((_changed & FIX_DATA_CHANGED) != 0)
        {
            _fixData = (String) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & PACKED_PARTIES_CHANGED) != 0)
        {
            _packedParties = (String) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & COMPETING_FEEDS_CHANGED) != 0)
        {
            _competingFeeds = (com.sydatro.map.ImmutableStringList) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & RESPOND_BY_TIME_CHANGED) != 0)
        {
            _respondByTime = com.sydatro.util.IOUtil.readPackedLong(in);
        }

        if ((_changed & RESPONSE_TIME_CHANGED) != 0)
        {
            _responseTime = com.sydatro.util.IOUtil.readPackedLong(in);
        }

        if ((_changed & DEALS_CHANGED) != 0)
        {
            _deals = (com.tallero.deal.DealPKSet) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & RESPONSE_ORDERS_CHANGED) != 0)
        {
            _responseOrders = (com.tallero.order.OrderPKSet) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & REJECT_DETAILS_CHANGED) != 0)
        {
            _rejectDetails = (String) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            _verbalResolutionRequest = (String) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & EDGES_CHANGED) != 0)
        {
            _edges = (com.tallero.edge.EdgePKList) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & HOST_NODES_CHANGED) != 0)
        {
            _hostNodes = (com.tallero.node.NodePKList) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & CLIENT_NODES_CHANGED) != 0)
        {
            _clientNodes = (com.tallero.node.NodePKList) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            _clientNearerNonAggressorMask = com.sydatro.util.IOUtil.readPackedInt(in);
        }

        if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
        {
            _superProperties = (com.sydatro.map.ImmutableProperties) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            _feedBusinessProperties = (com.sydatro.map.ImmutableProperties) com.sydatro.util.IOUtil.readObject(in);
        }

        if ((_changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            // Last field of the Externalizable layout; nothing more is read for this delta.
            _orderBusinessProperties = (com.sydatro.map.ImmutableProperties) com.sydatro.util.IOUtil.readObject(in);
        }


    }

    /**
     * Writes this object out to the stream.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The full mask is written first so readExternal knows which fields follow; nothing is
        // written for clear bits, so an empty delta costs only the mask.
        com.sydatro.util.IOUtil.writePackedLong(out, _changed);

        if ((_changed & PK_CHANGED) != 0)
        {
            // Each flagged value is written, null included, because readExternal reads exactly one
            // value for every set bit and would fall out of step if one were skipped.
            com.sydatro.util.IOUtil.writeObject(out, _pk);
        }

        if ((_changed & FEED_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _feed);
        }

        if ((_changed & ORDER_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _order);
        }

        if ((_changed & FEED_NODE_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _feedNode);
        }

        if ((_changed & FEED_USER_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _feedUser);
        }

        if ((_changed & FEED_SESSION_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _feedSession);
        }

        if ((_changed & FEED_TRADER_ID_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _feedTraderID);
        }

        if ((_changed & ORDER_NODE_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _orderNode);
        }

        if ((_changed & ORDER_USER_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _orderUser);
        }

        if ((_changed & ORDER_SESSION_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _orderSession);
        }

        if ((_changed & ORDER_TRADER_ID_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _orderTraderID);
        }

        if ((_changed & ROOM_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _room);
        }

        if ((_changed & SYMBOL_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _symbol);
        }

        if ((_changed & SWAP_SPEC_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _swapSpec);
        }

        if ((_changed & TRADE_DAY_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _tradeDay);
        }

        if ((_changed & SPOT_DAY_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _spotDay);
        }

        if ((_changed & FEED_AGGRESSOR_CHANGED) != 0)
        {
            // Primitive booleans use ObjectOutput.writeBoolean directly rather than IOUtil.
            out.writeBoolean(_feedAggressor);
        }

        if ((_changed & FEED_BUYING_CHANGED) != 0)
        {
            out.writeBoolean(_feedBuying);
        }

        if ((_changed & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _proposedFinancials);
        }

        if ((_changed & DEAL_TYPE_CHANGED) != 0)
        {
            // The char is widened to int for writePackedUnsignedInt; readExternal casts it back to
            // char.
            com.sydatro.util.IOUtil.writePackedUnsignedInt(out, (int) _dealType);
        }

        if ((_changed & DEAL_RHS_CHANGED) != 0)
        {
            out.writeBoolean(_dealRHS);
        }

        if ((_changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writePackedLong(out, _lastFeedUpdateTime);
        }

        if ((_changed & MATCH_TIME_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writePackedLong(out, _matchTime);
        }

        if ((_changed & FEED_ITEM_NUM_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writePackedInt(out, _feedItemNum);
        }

        if ((_changed & ENTRY_NUM_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writePackedInt(out, _entryNum);
        }

        if ((_changed & MATCH_NUM_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writePackedInt(out, _matchNum);
        }

        if ((_changed & FIX_DATA_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _fixData);
        }

        if ((_changed & PACKED_PARTIES_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _packedParties);
        }

        if ((_changed & COMPETING_FEEDS_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _competingFeeds);
        }

        if ((_changed & RESPOND_BY_TIME_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writePackedLong(out, _respondByTime);
        }

        if ((_changed & RESPONSE_TIME_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writePackedLong(out, _responseTime);
        }

        if ((_changed & DEALS_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _deals);
        }

        if ((_changed & RESPONSE_ORDERS_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _responseOrders);
        }

        if ((_changed & REJECT_DETAILS_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _rejectDetails);
        }

        if ((_changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _verbalResolutionRequest);
        }

        if ((_changed & EDGES_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _edges);
        }

        if ((_changed & HOST_NODES_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _hostNodes);
        }

        if ((_changed & CLIENT_NODES_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _clientNodes);
        }

        if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writePackedInt(out, _clientNearerNonAggressorMask);
        }

        if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _superProperties);
        }

        if ((_changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            com.sydatro.util.IOUtil.writeObject(out, _feedBusinessProperties);
        }

        if ((_changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            // Last field; the order of these writes is the contract readExternal depends on.
            com.sydatro.util.IOUtil.writeObject(out, _orderBusinessProperties);
        }

    }

    //
    // Packing
    //

    /**
     * The packer for <code>HandshakeDelta</code>.
     */
    public static final P PACKER = new P();

    /**
     * Returns the single static P instance shared by every delta.
     */
    public com.sydatro.nio.Packer getPacker()
    {
        return PACKER;
    }

    /**
     * Adapts the static _readPackedImpl and _writePackedImpl methods to the packer interface of
     * the sydatro nio library.
     */
    public static class P extends com.sydatro.nio.AbstractPacker
    {
        public Object readPacked(com.sydatro.nio.PackedDataSource in)
            throws IOException, ClassNotFoundException
        {
            // May return null when the stream holds the marker written for a null delta.
            return HandshakeDelta._readPackedImpl(in);
        }

        public void writePacked(com.sydatro.nio.PackedDataSink out, Object o)
            throws IOException
        {
            // The cast lets a null argument through, and _writePackedImpl writes it as the null
            // marker.
            HandshakeDelta._writePackedImpl(out, (HandshakeDelta) o);
        }
    }

    /**
     * For use by <code>HandshakeDelta.P</code>
     */
    static HandshakeDelta _readPackedImpl(com.sydatro.nio.PackedDataSource in)
        throws IOException, ClassNotFoundException
    {
        // The first int is either the null marker, the expected PACKED_FORM_VERSION, or an error;
        // it is checked before any field is read.
        int version = in.readInt();
        // marker written for a null delta
        if (version == 396844419) return null;
        // Any other header stops the read with StreamCorruptedException naming both values, before
        // any field bytes are consumed.
        if (version != PACKED_FORM_VERSION)
            throw new java.io.StreamCorruptedException(
                "expected version " + PACKED_FORM_VERSION +
                    " got " + version);

        HandshakeDelta a = new HandshakeDelta();

        // The mask is a plain long here, unlike the packed long of writeExternal, and is stored
        // exactly as read.
        long changed = in.readLong();
        a._changed = changed;

        if ((changed & PK_CHANGED) != 0)
        {
            // Each property is read with its type's own PACKER, or StringPacker for strings, in
            // the same order _writePackedImpl writes them.
            a._pk = (HandshakePK) HandshakePK.PACKER.readPacked(in);
        }

        if ((changed & FEED_CHANGED) != 0)
        {
            a._feed = (FeedPK) FeedPK.PACKER.readPacked(in);
        }

        if ((changed & ORDER_CHANGED) != 0)
        {
            a._order = (OrderPK) OrderPK.PACKER.readPacked(in);
        }

        if ((changed & FEED_NODE_CHANGED) != 0)
        {
            a._feedNode = (NodePK) NodePK.PACKER.readPacked(in);
        }

        if ((changed & FEED_USER_CHANGED) != 0)
        {
            a._feedUser = (UserPK) UserPK.PACKER.readPacked(in);
        }

        if ((changed & FEED_SESSION_CHANGED) != 0)
        {
            a._feedSession = (com.tallero.sess.SessionRecordPK) com.tallero.sess.SessionRecordPK.PACKER.readPacked(in);
        }

        if ((changed & FEED_TRADER_ID_CHANGED) != 0)
        {
            // All string fields share StringPacker.INSTANCE in this form.
            a._feedTraderID = (String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        }

        if ((changed & ORDER_NODE_CHANGED) != 0)
        {
            a._orderNode = (NodePK) NodePK.PACKER.readPacked(in);
        }

        if ((changed & ORDER_USER_CHANGED) != 0)
        {
            a._orderUser = (UserPK) UserPK.PACKER.readPacked(in);
        }

        if ((changed & ORDER_SESSION_CHANGED) != 0)
        {
            a._orderSession = (com.tallero.sess.SessionRecordPK) com.tallero.sess.SessionRecordPK.PACKER.readPacked(in);
        }

        if ((changed & ORDER_TRADER_ID_CHANGED) != 0)
        {
            a._orderTraderID = (String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        }

        if ((changed & ROOM_CHANGED) != 0)
        {
            a._room = (com.tallero.room.RoomPK) com.tallero.room.RoomPK.PACKER.readPacked(in);
        }

        if ((changed & SYMBOL_CHANGED) != 0)
        {
            a._symbol = (String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        }

        if ((changed & SWAP_SPEC_CHANGED) != 0)
        {
            a._swapSpec = (String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        }

        if ((changed & TRADE_DAY_CHANGED) != 0)
        {
            a._tradeDay = (com.sydatro.util.Day) com.sydatro.util.Day.PACKER.readPacked(in);
        }

        if ((changed & SPOT_DAY_CHANGED) != 0)
        {
            a._spotDay = (com.sydatro.util.Day) com.sydatro.util.Day.PACKER.readPacked(in);
        }

        if ((changed & FEED_AGGRESSOR_CHANGED) != 0)
        {
            // Booleans are read with readBoolean, matching writeBoolean in _writePackedImpl.
            a._feedAggressor = in.readBoolean();
        }

        if ((changed & FEED_BUYING_CHANGED) != 0)
        {
            a._feedBuying = in.readBoolean();
        }

        if ((changed & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            a._proposedFinancials = (com.tallero.deal.ImmutableDealFinancialsList) com.tallero.deal.ImmutableDealFinancialsList.PACKER.readPacked(in);
        }

        if ((changed & DEAL_TYPE_CHANGED) != 0)
        {
            // dealType is read as a char here, matching writeChar in _writePackedImpl.
            a._dealType = in.readChar();
        }

        if ((changed & DEAL_RHS_CHANGED) != 0)
        {
            a._dealRHS = in.readBoolean();
        }

        if ((changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            // Longs and ints are read with plain readLong and readInt in this form, matching the
            // writer below.
            a._lastFeedUpdateTime = in.readLong();
        }

        if ((changed & MATCH_TIME_CHANGED) != 0)
        {
            a._matchTime = in.readLong();
        }

        if ((changed & FEED_ITEM_NUM_CHANGED) != 0)
        {
            a._feedItemNum = in.readInt();
        }

        if ((changed & ENTRY_NUM_CHANGED) != 0)
        {
            a._entryNum = in.readInt();
        }

        if ((changed & MATCH_NUM_CHANGED) != 0)
        {
            a._matchNum = in.readInt();
        }

        if ((changed & FIX_DATA_CHANGED) != 0)
        {
            a._fixData = (String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        }

        if ((changed & PACKED_PARTIES_CHANGED) != 0)
        {
            a._packedParties = (String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        }

        if ((changed & COMPETING_FEEDS_CHANGED) != 0)
        {
            a._competingFeeds = (com.sydatro.map.ImmutableStringList) com.sydatro.map.ImmutableStringList.PACKER.readPacked(in);
        }

        if ((changed & RESPOND_BY_TIME_CHANGED) != 0)
        {
            a._respondByTime = in.readLong();
        }

        if ((changed & RESPONSE_TIME_CHANGED) != 0)
        {
            a._responseTime = in.readLong();
        }

        if ((changed & DEALS_CHANGED) != 0)
        {
            a._deals = (com.tallero.deal.DealPKSet) com.tallero.deal.DealPKSet.PACKER.readPacked(in);
        }

        if ((changed & RESPONSE_ORDERS_CHANGED) != 0)
        {
            a._responseOrders = (com.tallero.order.OrderPKSet) com.tallero.order.OrderPKSet.PACKER.readPacked(in);
        }

        if ((changed & REJECT_DETAILS_CHANGED) != 0)
        {
            a._rejectDetails = (String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        }

        if ((changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            a._verbalResolutionRequest = (String) com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        }

        if ((changed & EDGES_CHANGED) != 0)
        {
            a._edges = (com.tallero.edge.EdgePKList) com.tallero.edge.EdgePKList.PACKER.readPacked(in);
        }

        if ((changed & HOST_NODES_CHANGED) != 0)
        {
            a._hostNodes = (com.tallero.node.NodePKList) com.tallero.node.NodePKList.PACKER.readPacked(in);
        }

        if ((changed & CLIENT_NODES_CHANGED) != 0)
        {
            a._clientNodes = (com.tallero.node.NodePKList) com.tallero.node.NodePKList.PACKER.readPacked(in);
        }

        if ((changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            // The mask property is read as one plain int.
            a._clientNearerNonAggressorMask = in.readInt();
        }

        if ((changed & SUPER_PROPERTIES_CHANGED) != 0)
        {
            a._superProperties = (com.sydatro.map.ImmutableProperties) com.sydatro.map.ImmutableProperties.PACKER.readPacked(in);
        }

        if ((changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            a._feedBusinessProperties = (com.sydatro.map.ImmutableProperties) com.sydatro.map.ImmutableProperties.PACKER.readPacked(in);
        }

        if ((changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            a._orderBusinessProperties = (com.sydatro.map.ImmutableProperties) com.sydatro.map.ImmutableProperties.PACKER.readPacked(in);
        }


        // The new delta has _hash 0, so hashCode computes it on first use.
        return a;
    }

    /**
     * For use by <code>HandshakeDelta.P</code>
     */
    static void _writePackedImpl(com.sydatro.nio.PackedDataSink out, HandshakeDelta a)
        throws IOException
    {
        // A null delta is encoded as the marker int alone, which _readPackedImpl turns back into
        // null.
        if (a == null)
        {
            out.writeInt(396844419);
            return;
        }

        // The version header precedes every non-null delta so that a reader can reject a layout it
        // does not expect.
        out.writeInt(PACKED_FORM_VERSION);

        // The mask is read once into a local, and both the write below and every field test use
        // that same value.
        long changed = a._changed;

        out.writeLong(changed);

        if ((changed & PK_CHANGED) != 0)
        {
            // Writes use the same per-type packers as the reader, in the same order, and write a
            // value for every set bit even when it is null.
            HandshakePK.PACKER.writePacked(out, a._pk);
        }

        if ((changed & FEED_CHANGED) != 0)
        {
            FeedPK.PACKER.writePacked(out, a._feed);
        }

        if ((changed & ORDER_CHANGED) != 0)
        {
            OrderPK.PACKER.writePacked(out, a._order);
        }

        if ((changed & FEED_NODE_CHANGED) != 0)
        {
            NodePK.PACKER.writePacked(out, a._feedNode);
        }

        if ((changed & FEED_USER_CHANGED) != 0)
        {
            UserPK.PACKER.writePacked(out, a._feedUser);
        }

        if ((changed & FEED_SESSION_CHANGED) != 0)
        {
            com.tallero.sess.SessionRecordPK.PACKER.writePacked(out, a._feedSession);
        }

        if ((changed & FEED_TRADER_ID_CHANGED) != 0)
        {
            // Strings are written through the shared StringPacker, the counterpart of the reads in
            // _readPackedImpl.
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, a._feedTraderID);
        }

        if ((changed & ORDER_NODE_CHANGED) != 0)
        {
            NodePK.PACKER.writePacked(out, a._orderNode);
        }

        if ((changed & ORDER_USER_CHANGED) != 0)
        {
            UserPK.PACKER.writePacked(out, a._orderUser);
        }

        if ((changed & ORDER_SESSION_CHANGED) != 0)
        {
            com.tallero.sess.SessionRecordPK.PACKER.writePacked(out, a._orderSession);
        }

        if ((changed & ORDER_TRADER_ID_CHANGED) != 0)
        {
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, a._orderTraderID);
        }

        if ((changed & ROOM_CHANGED) != 0)
        {
            com.tallero.room.RoomPK.PACKER.writePacked(out, a._room);
        }

        if ((changed & SYMBOL_CHANGED) != 0)
        {
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, a._symbol);
        }

        if ((changed & SWAP_SPEC_CHANGED) != 0)
        {
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, a._swapSpec);
        }

        if ((changed & TRADE_DAY_CHANGED) != 0)
        {
            com.sydatro.util.Day.PACKER.writePacked(out, a._tradeDay);
        }

        if ((changed & SPOT_DAY_CHANGED) != 0)
        {
            com.sydatro.util.Day.PACKER.writePacked(out, a._spotDay);
        }

        if ((changed & FEED_AGGRESSOR_CHANGED) != 0)
        {
            out.writeBoolean(a._feedAggressor);
        }

        if ((changed & FEED_BUYING_CHANGED) != 0)
        {
            out.writeBoolean(a._feedBuying);
        }

        if ((changed & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            com.tallero.deal.ImmutableDealFinancialsList.PACKER.writePacked(out, a._proposedFinancials);
        }

        if ((changed & DEAL_TYPE_CHANGED) != 0)
        {
            // writeChar here, whereas writeExternal uses writePackedUnsignedInt; the two encodings
            // of dealType differ.
            out.writeChar(a._dealType);
        }

        if ((changed & DEAL_RHS_CHANGED) != 0)
        {
            out.writeBoolean(a._dealRHS);
        }

        if ((changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            out.writeLong(a._lastFeedUpdateTime);
        }

        if ((changed & MATCH_TIME_CHANGED) != 0)
        {
            out.writeLong(a._matchTime);
        }

        if ((changed & FEED_ITEM_NUM_CHANGED) != 0)
        {
            out.writeInt(a._feedItemNum);
        }

        if ((changed & ENTRY_NUM_CHANGED) != 0)
        {
            out.writeInt(a._entryNum);
        }

        if ((changed & MATCH_NUM_CHANGED) != 0)
        {
            out.writeInt(a._matchNum);
        }

        if ((changed & FIX_DATA_CHANGED) != 0)
        {
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, a._fixData);
        }

        if ((changed & PACKED_PARTIES_CHANGED) != 0)
        {
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, a._packedParties);
        }

        if ((changed & COMPETING_FEEDS_CHANGED) != 0)
        {
            com.sydatro.map.ImmutableStringList.PACKER.writePacked(out, a._competingFeeds);
        }

        if ((changed & RESPOND_BY_TIME_CHANGED) != 0)
        {
            out.writeLong(a._respondByTime);
        }

        if ((changed & RESPONSE_TIME_CHANGED) != 0)
        {
            out.writeLong(a._responseTime);
        }

        if ((changed & DEALS_CHANGED) != 0)
        {
            com.tallero.deal.DealPKSet.PACKER.writePacked(out, a._deals);
        }

        if ((changed & RESPONSE_ORDERS_CHANGED) != 0)
        {
            com.tallero.order.OrderPKSet.PACKER.writePacked(out, a._responseOrders);
        }

        if ((changed & REJECT_DETAILS_CHANGED) != 0)
        {
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, a._rejectDetails);
        }

        if ((changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, a._verbalResolutionRequest);
        }

        if ((changed & EDGES_CHANGED) != 0)
        {
            com.tallero.edge.EdgePKList.PACKER.writePacked(out, a._edges);
        }

        if ((changed & HOST_NODES_CHANGED) != 0)
        {
            com.tallero.node.NodePKList.PACKER.writePacked(out, a._hostNodes);
        }

        if ((changed & CLIENT_NODES_CHANGED) != 0)
        {
            com.tallero.node.NodePKList.PACKER.writePacked(out, a._clientNodes);
        }

        if ((changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            out.writeInt(a._clientNearerNonAggressorMask);
        }

        if ((changed & SUPER_PROPERTIES_CHANGED) != 0)
        {
            com.sydatro.map.ImmutableProperties.PACKER.writePacked(out, a._superProperties);
        }

        if ((changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            com.sydatro.map.ImmutableProperties.PACKER.writePacked(out, a._feedBusinessProperties);
        }

        if ((changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            com.sydatro.map.ImmutableProperties.PACKER.writePacked(out, a._orderBusinessProperties);
        }

    }

    //
    // General methods
    //

    public boolean equals(Object o)
    {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof HandshakeDelta))
            return false;
        HandshakeDelta b = (HandshakeDelta) o;

        // The masks must match exactly, so two deltas that change different properties are never
        // equal even where their shared values agree; after that only flagged values are compared.
        if (this.getChanged() != b.getChanged())
            return false;

        if ((_changed & PK_CHANGED) != 0)
        {
            HandshakePK a1 =
                this.getNewPK();
            HandshakePK a2 = b.getNewPK();
            // Null-aware test: two nulls or the same reference match, a single null does not, and
            // otherwise equals decides. Every object-valued property below uses the same test.
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & FEED_CHANGED) != 0)
        {
            FeedPK a1 =
                this.getNewFeed();
            FeedPK a2 = b.getNewFeed();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & ORDER_CHANGED) != 0)
        {
            OrderPK a1 =
                this.getNewOrder();
            OrderPK a2 = b.getNewOrder();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & FEED_NODE_CHANGED) != 0)
        {
            NodePK a1 =
                this.getNewFeedNode();
            NodePK a2 = b.getNewFeedNode();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & FEED_USER_CHANGED) != 0)
        {
            UserPK a1 =
                this.getNewFeedUser();
            UserPK a2 = b.getNewFeedUser();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & FEED_SESSION_CHANGED) != 0)
        {
            com.tallero.sess.SessionRecordPK a1 =
                this.getNewFeedSession();
            com.tallero.sess.SessionRecordPK a2 = b.getNewFeedSession();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & FEED_TRADER_ID_CHANGED) != 0)
        {
            String a1 =
                this.getNewFeedTraderID();
            String a2 = b.getNewFeedTraderID();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & ORDER_NODE_CHANGED) != 0)
        {
            NodePK a1 =
                this.getNewOrderNode();
            NodePK a2 = b.getNewOrderNode();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & ORDER_USER_CHANGED) != 0)
        {
            UserPK a1 =
                this.getNewOrderUser();
            UserPK a2 = b.getNewOrderUser();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & ORDER_SESSION_CHANGED) != 0)
        {
            com.tallero.sess.SessionRecordPK a1 =
                this.getNewOrderSession();
            com.tallero.sess.SessionRecordPK a2 = b.getNewOrderSession();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & ORDER_TRADER_ID_CHANGED) != 0)
        {
            String a1 =
                this.getNewOrderTraderID();
            String a2 = b.getNewOrderTraderID();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & ROOM_CHANGED) != 0)
        {
            com.tallero.room.RoomPK a1 =
                this.getNewRoom();
            com.tallero.room.RoomPK a2 = b.getNewRoom();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & SYMBOL_CHANGED) != 0)
        {
            String a1 =
                this.getNewSymbol();
            String a2 = b.getNewSymbol();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & SWAP_SPEC_CHANGED) != 0)
        {
            String a1 =
                this.getNewSwapSpec();
            String a2 = b.getNewSwapSpec();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & TRADE_DAY_CHANGED) != 0)
        {
            com.sydatro.util.Day a1 =
                this.getNewTradeDay();
            com.sydatro.util.Day a2 = b.getNewTradeDay();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & SPOT_DAY_CHANGED) != 0)
        {
            com.sydatro.util.Day a1 =
                this.getNewSpotDay();
            com.sydatro.util.Day a2 = b.getNewSpotDay();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & FEED_AGGRESSOR_CHANGED) != 0)
        {
            boolean a1 =
                this.getNewFeedAggressor();
            boolean a2 = b.getNewFeedAggressor();
            // Primitive values are compared with ==.
            if (!(a1 == a2)) return false;
        }

        if ((_changed & FEED_BUYING_CHANGED) != 0)
        {
            boolean a1 =
                this.getNewFeedBuying();
            boolean a2 = b.getNewFeedBuying();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            com.tallero.deal.ImmutableDealFinancialsList a1 =
                this.getNewProposedFinancials();
            com.tallero.deal.ImmutableDealFinancialsList a2 = b.getNewProposedFinancials();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & DEAL_TYPE_CHANGED) != 0)
        {
            char a1 =
                this.getNewDealType();
            char a2 = b.getNewDealType();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & DEAL_RHS_CHANGED) != 0)
        {
            boolean a1 =
                this.getNewDealRHS();
            boolean a2 = b.getNewDealRHS();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            long a1 =
                this.getNewLastFeedUpdateTime();
            long a2 = b.getNewLastFeedUpdateTime();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & MATCH_TIME_CHANGED) != 0)
        {
            long a1 =
                this.getNewMatchTime();
            long a2 = b.getNewMatchTime();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & FEED_ITEM_NUM_CHANGED) != 0)
        {
            int a1 =
                this.getNewFeedItemNum();
            int a2 = b.getNewFeedItemNum();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & ENTRY_NUM_CHANGED) != 0)
        {
            int a1 =
                this.getNewEntryNum();
            int a2 = b.getNewEntryNum();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & MATCH_NUM_CHANGED) != 0)
        {
            int a1 =
                this.getNewMatchNum();
            int a2 = b.getNewMatchNum();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & FIX_DATA_CHANGED) != 0)
        {
            String a1 =
                this.getNewFixData();
            String a2 = b.getNewFixData();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & PACKED_PARTIES_CHANGED) != 0)
        {
            String a1 =
                this.getNewPackedParties();
            String a2 = b.getNewPackedParties();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & COMPETING_FEEDS_CHANGED) != 0)
        {
            com.sydatro.map.ImmutableStringList a1 =
                this.getNewCompetingFeeds();
            com.sydatro.map.ImmutableStringList a2 = b.getNewCompetingFeeds();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & RESPOND_BY_TIME_CHANGED) != 0)
        {
            long a1 =
                this.getNewRespondByTime();
            long a2 = b.getNewRespondByTime();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & RESPONSE_TIME_CHANGED) != 0)
        {
            long a1 =
                this.getNewResponseTime();
            long a2 = b.getNewResponseTime();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & DEALS_CHANGED) != 0)
        {
            com.tallero.deal.DealPKSet a1 =
                this.getNewDeals();
            com.tallero.deal.DealPKSet a2 = b.getNewDeals();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & RESPONSE_ORDERS_CHANGED) != 0)
        {
            com.tallero.order.OrderPKSet a1 =
                this.getNewResponseOrders();
            com.tallero.order.OrderPKSet a2 = b.getNewResponseOrders();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & REJECT_DETAILS_CHANGED) != 0)
        {
            String a1 =
                this.getNewRejectDetails();
            String a2 = b.getNewRejectDetails();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            String a1 =
                this.getNewVerbalResolutionRequest();
            String a2 = b.getNewVerbalResolutionRequest();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & EDGES_CHANGED) != 0)
        {
            com.tallero.edge.EdgePKList a1 =
                this.getNewEdges();
            com.tallero.edge.EdgePKList a2 = b.getNewEdges();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & HOST_NODES_CHANGED) != 0)
        {
            com.tallero.node.NodePKList a1 =
                this.getNewHostNodes();
            com.tallero.node.NodePKList a2 = b.getNewHostNodes();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & CLIENT_NODES_CHANGED) != 0)
        {
            com.tallero.node.NodePKList a1 =
                this.getNewClientNodes();
            com.tallero.node.NodePKList a2 = b.getNewClientNodes();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            int a1 =
                this.getNewClientNearerNonAggressorMask();
            int a2 = b.getNewClientNearerNonAggressorMask();
            if (!(a1 == a2)) return false;
        }

        if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
        {
            com.sydatro.map.ImmutableProperties a1 =
                this.getNewSuperProperties();
            com.sydatro.map.ImmutableProperties a2 = b.getNewSuperProperties();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            com.sydatro.map.ImmutableProperties a1 =
                this.getNewFeedBusinessProperties();
            com.sydatro.map.ImmutableProperties a2 = b.getNewFeedBusinessProperties();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }

        if ((_changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            com.sydatro.map.ImmutableProperties a1 =
                this.getNewOrderBusinessProperties();
            com.sydatro.map.ImmutableProperties a2 = b.getNewOrderBusinessProperties();
            if (!(a1 == a2 || (a1 != null &&
                    a2 != null &&
                    a1.equals(a2)))) return false;
        }


        // All flagged values matched. Fields behind clear bits are never compared, which keeps
        // equals consistent with hashCode, which also ignores them.
        return true;
    }

    /**
     * Computes the hash once and caches it in _hash; 0 marks a hash not yet computed, so the
     * stored result is never 0.
     */
    public int hashCode()
    {
        if (_hash == 0)
        {
            // Seeds the hash from the mask. By Java precedence the upper 32 bits are multiplied by
            // 29 before the XOR, then the result is cut to an int. Example: only SYMBOL_CHANGED
            // set gives _changed 4096, upper half 0, seed 4096.
            int hash = (int) (_changed ^ (_changed >>> 32) * 29);

            if ((_changed & PK_CHANGED) != 0)
            {
                // Each flagged property is mixed in: multiply the running hash by 137 as a long,
                // fold the upper half into the lower with XOR, cut to an int, then XOR in the
                // value's hash, with null counting as 0.
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewPK() == null ? 0 : getNewPK().hashCode()));
            }
            if ((_changed & FEED_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFeed() == null ? 0 : getNewFeed().hashCode()));
            }
            if ((_changed & ORDER_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewOrder() == null ? 0 : getNewOrder().hashCode()));
            }
            if ((_changed & FEED_NODE_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFeedNode() == null ? 0 : getNewFeedNode().hashCode()));
            }
            if ((_changed & FEED_USER_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFeedUser() == null ? 0 : getNewFeedUser().hashCode()));
            }
            if ((_changed & FEED_SESSION_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFeedSession() == null ? 0 : getNewFeedSession().hashCode()));
            }
            if ((_changed & FEED_TRADER_ID_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFeedTraderID() == null ? 0 : getNewFeedTraderID().hashCode()));
            }
            if ((_changed & ORDER_NODE_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewOrderNode() == null ? 0 : getNewOrderNode().hashCode()));
            }
            if ((_changed & ORDER_USER_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewOrderUser() == null ? 0 : getNewOrderUser().hashCode()));
            }
            if ((_changed & ORDER_SESSION_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewOrderSession() == null ? 0 : getNewOrderSession().hashCode()));
            }
            if ((_changed & ORDER_TRADER_ID_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewOrderTraderID() == null ? 0 : getNewOrderTraderID().hashCode()));
            }
            if ((_changed & ROOM_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewRoom() == null ? 0 : getNewRoom().hashCode()));
            }
            if ((_changed & SYMBOL_CHANGED) != 0)
            {
                // Example: seed 4096 times 137 is 561152, whose upper half is 0; with symbol A
                // (String hash 65) the result is 561152 XOR 65 = 561217.
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewSymbol() == null ? 0 : getNewSymbol().hashCode()));
            }
            if ((_changed & SWAP_SPEC_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewSwapSpec() == null ? 0 : getNewSwapSpec().hashCode()));
            }
            if ((_changed & TRADE_DAY_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewTradeDay() == null ? 0 : getNewTradeDay().hashCode()));
            }
            if ((_changed & SPOT_DAY_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewSpotDay() == null ? 0 : getNewSpotDay().hashCode()));
            }
            if ((_changed & FEED_AGGRESSOR_CHANGED) != 0)
            {
                // Booleans contribute 1 or 0.
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFeedAggressor() ? 1 : 0));
            }
            if ((_changed & FEED_BUYING_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFeedBuying() ? 1 : 0));
            }
            if ((_changed & PROPOSED_FINANCIALS_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewProposedFinancials() == null ? 0 : getNewProposedFinancials().hashCode()));
            }
            if ((_changed & DEAL_TYPE_CHANGED) != 0)
            {
                // The char contributes its numeric code.
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        ((int) getNewDealType()));
            }
            if ((_changed & DEAL_RHS_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewDealRHS() ? 1 : 0));
            }
            if ((_changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
            {
                // Longs are folded to an int by XOR of their two halves before being mixed in.
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        ((int) (getNewLastFeedUpdateTime() ^ (getNewLastFeedUpdateTime() >>> 32))));
            }
            if ((_changed & MATCH_TIME_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        ((int) (getNewMatchTime() ^ (getNewMatchTime() >>> 32))));
            }
            if ((_changed & FEED_ITEM_NUM_CHANGED) != 0)
            {
                // Ints are mixed in directly.
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        getNewFeedItemNum());
            }
            if ((_changed & ENTRY_NUM_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        getNewEntryNum());
            }
            if ((_changed & MATCH_NUM_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        getNewMatchNum());
            }
            if ((_changed & FIX_DATA_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFixData() == null ? 0 : getNewFixData().hashCode()));
            }
            if ((_changed & PACKED_PARTIES_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewPackedParties() == null ? 0 : getNewPackedParties().hashCode()));
            }
            if ((_changed & COMPETING_FEEDS_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewCompetingFeeds() == null ? 0 : getNewCompetingFeeds().hashCode()));
            }
            if ((_changed & RESPOND_BY_TIME_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        ((int) (getNewRespondByTime() ^ (getNewRespondByTime() >>> 32))));
            }
            if ((_changed & RESPONSE_TIME_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        ((int) (getNewResponseTime() ^ (getNewResponseTime() >>> 32))));
            }
            if ((_changed & DEALS_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewDeals() == null ? 0 : getNewDeals().hashCode()));
            }
            if ((_changed & RESPONSE_ORDERS_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewResponseOrders() == null ? 0 : getNewResponseOrders().hashCode()));
            }
            if ((_changed & REJECT_DETAILS_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewRejectDetails() == null ? 0 : getNewRejectDetails().hashCode()));
            }
            if ((_changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewVerbalResolutionRequest() == null ? 0 : getNewVerbalResolutionRequest().hashCode()));
            }
            if ((_changed & EDGES_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewEdges() == null ? 0 : getNewEdges().hashCode()));
            }
            if ((_changed & HOST_NODES_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewHostNodes() == null ? 0 : getNewHostNodes().hashCode()));
            }
            if ((_changed & CLIENT_NODES_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewClientNodes() == null ? 0 : getNewClientNodes().hashCode()));
            }
            if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
            {
                // The mask property is mixed in as its raw int value.
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        getNewClientNearerNonAggressorMask());
            }
            if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewSuperProperties() == null ? 0 : getNewSuperProperties().hashCode()));
            }
            if ((_changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewFeedBusinessProperties() == null ? 0 : getNewFeedBusinessProperties().hashCode()));
            }
            if ((_changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
            {
                hash = ((int) ((hash * 137L) ^ ((hash * 137L) >>> 32)) ^
                        (getNewOrderBusinessProperties() == null ? 0 : getNewOrderBusinessProperties().hashCode()));
            }

            // A computed 0 would look uncomputed and be recomputed on every call, so it is stored
            // as 42; equal deltas still get equal hashes because the replacement is the same for
            // all.
            _hash = hash == 0 ? 42 : hash;
        }

        // Later calls return the cached value without walking the properties again.
        return _hash;
    }

    public String toString()
    {
        // The string is produced by the sydatro XML utility rather than from a field list;
        // appendFieldValues gives a plain-text form instead.
        return com.sydatro.xml.XMLUtil.getXMLFragment(this);
    }

    //
    // XML
    //

    /**
     * Returns the default encoded element name.
     */
    public String defaultElementName()
    {
        // Returns null, so the delta supplies no element name of its own to the XML layer.
        return null;
    }

    /**
     * Appends one child per flagged property, in bit order, each built by encodeBeanProperty from
     * the Handshake class and the property name. Clear bits produce no child, so a missing child
     * means unchanged, which is exactly how decodeFromElement reads it.
     */
    public void encodeToElement(com.sydatro.xml.DOMEncoder encoder, org.w3c.dom.Element e)
    {
        if ((_changed & PK_CHANGED) != 0)
        {
            // The same property names are used here, in appendFieldNames and in decodeFromElement,
            // so changing one requires changing all three.
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "PK", _pk));
        }
        if ((_changed & FEED_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feed", _feed));
        }
        if ((_changed & ORDER_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "order", _order));
        }
        if ((_changed & FEED_NODE_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feedNode", _feedNode));
        }
        if ((_changed & FEED_USER_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feedUser", _feedUser));
        }
        if ((_changed & FEED_SESSION_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feedSession", _feedSession));
        }
        if ((_changed & FEED_TRADER_ID_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feedTraderID", _feedTraderID));
        }
        if ((_changed & ORDER_NODE_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "orderNode", _orderNode));
        }
        if ((_changed & ORDER_USER_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "orderUser", _orderUser));
        }
        if ((_changed & ORDER_SESSION_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "orderSession", _orderSession));
        }
        if ((_changed & ORDER_TRADER_ID_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "orderTraderID", _orderTraderID));
        }
        if ((_changed & ROOM_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "room", _room));
        }
        if ((_changed & SYMBOL_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "symbol", _symbol));
        }
        if ((_changed & SWAP_SPEC_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "swapSpec", _swapSpec));
        }
        if ((_changed & TRADE_DAY_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "tradeDay", _tradeDay));
        }
        if ((_changed & SPOT_DAY_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "spotDay", _spotDay));
        }
        if ((_changed & FEED_AGGRESSOR_CHANGED) != 0)
        {
            // The boolean is autoboxed to Boolean for the encoder.
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feedAggressor", _feedAggressor));
        }
        if ((_changed & FEED_BUYING_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feedBuying", _feedBuying));
        }
        if ((_changed & PROPOSED_FINANCIALS_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "proposedFinancials", _proposedFinancials));
        }
        if ((_changed & DEAL_TYPE_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "dealType", _dealType));
        }
        if ((_changed & DEAL_RHS_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "dealRHS", _dealRHS));
        }
        if ((_changed & LAST_FEED_UPDATE_TIME_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "lastFeedUpdateTime", _lastFeedUpdateTime));
        }
        if ((_changed & MATCH_TIME_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "matchTime", _matchTime));
        }
        if ((_changed & FEED_ITEM_NUM_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feedItemNum", _feedItemNum));
        }
        if ((_changed & ENTRY_NUM_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "entryNum", _entryNum));
        }
        if ((_changed & MATCH_NUM_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "matchNum", _matchNum));
        }
        if ((_changed & FIX_DATA_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "fixData", _fixData));
        }
        if ((_changed & PACKED_PARTIES_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "packedParties", _packedParties));
        }
        if ((_changed & COMPETING_FEEDS_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "competingFeeds", _competingFeeds));
        }
        if ((_changed & RESPOND_BY_TIME_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "respondByTime", _respondByTime));
        }
        if ((_changed & RESPONSE_TIME_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "responseTime", _responseTime));
        }
        if ((_changed & DEALS_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "deals", _deals));
        }
        if ((_changed & RESPONSE_ORDERS_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "responseOrders", _responseOrders));
        }
        if ((_changed & REJECT_DETAILS_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "rejectDetails", _rejectDetails));
        }
        if ((_changed & VERBAL_RESOLUTION_REQUEST_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "verbalResolutionRequest", _verbalResolutionRequest));
        }
        if ((_changed & EDGES_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "edges", _edges));
        }
        if ((_changed & HOST_NODES_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "hostNodes", _hostNodes));
        }
        if ((_changed & CLIENT_NODES_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "clientNodes", _clientNodes));
        }
        if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "clientNearerNonAggressorMask", _clientNearerNonAggressorMask));
        }
        if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "superProperties", _superProperties));
        }
        if ((_changed & FEED_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "feedBusinessProperties", _feedBusinessProperties));
        }
        if ((_changed & ORDER_BUSINESS_PROPERTIES_CHANGED) != 0)
        {
            e.appendChild(encoder.encodeBeanProperty(Handshake.class, "orderBusinessProperties", _orderBusinessProperties));
        }
    }

    /**
     * Rebuilds a delta from child elements named as encodeToElement writes them. Each name found
     * is decoded to its type, removed from el and marks its bit; a name not found leaves its bit
     * clear. Elements with any other name are left in el.
     */
    public static Object decodeFromElement(com.sydatro.xml.DOMDecoder decoder,
                                      com.sydatro.xml.DOMDecoder.ElementList el)
    {
        HandshakeDelta b = new HandshakeDelta();

        // peek is checked before remove is called, so an absent name leaves both el and the mask
        // untouched.
        if (el.peek("PK") != null)
        {
            // The decoded object is cast to HandshakePK; a decoder result of another type raises
            // ClassCastException.
            b._pk = (HandshakePK) decoder.decode(el.remove("PK"), HandshakePK.class);
            b._changed |= PK_CHANGED;
        }

        if (el.peek("feed") != null)
        {
            b._feed = (FeedPK) decoder.decode(el.remove("feed"), FeedPK.class);
            b._changed |= FEED_CHANGED;
        }

        if (el.peek("order") != null)
        {
            b._order = (OrderPK) decoder.decode(el.remove("order"), OrderPK.class);
            b._changed |= ORDER_CHANGED;
        }

        if (el.peek("feedNode") != null)
        {
            b._feedNode = (NodePK) decoder.decode(el.remove("feedNode"), NodePK.class);
            b._changed |= FEED_NODE_CHANGED;
        }

        if (el.peek("feedUser") != null)
        {
            b._feedUser = (UserPK) decoder.decode(el.remove("feedUser"), UserPK.class);
            b._changed |= FEED_USER_CHANGED;
        }

        if (el.peek("feedSession") != null)
        {
            b._feedSession = (com.tallero.sess.SessionRecordPK) decoder.decode(el.remove("feedSession"), com.tallero.sess.SessionRecordPK.class);
            b._changed |= FEED_SESSION_CHANGED;
        }

        if (el.peek("feedTraderID") != null)
        {
            // Strings are decoded with String.class and stored without the length check that
            // withSetFeedTraderID applies.
            b._feedTraderID = (String) decoder.decode(el.remove("feedTraderID"), String.class);
            b._changed |= FEED_TRADER_ID_CHANGED;
        }

        if (el.peek("orderNode") != null)
        {
            b._orderNode = (NodePK) decoder.decode(el.remove("orderNode"), NodePK.class);
            b._changed |= ORDER_NODE_CHANGED;
        }

        if (el.peek("orderUser") != null)
        {
            b._orderUser = (UserPK) decoder.decode(el.remove("orderUser"), UserPK.class);
            b._changed |= ORDER_USER_CHANGED;
        }

        if (el.peek("orderSession") != null)
        {
            b._orderSession = (com.tallero.sess.SessionRecordPK) decoder.decode(el.remove("orderSession"), com.tallero.sess.SessionRecordPK.class);
            b._changed |= ORDER_SESSION_CHANGED;
        }

        if (el.peek("orderTraderID") != null)
        {
            b._orderTraderID = (String) decoder.decode(el.remove("orderTraderID"), String.class);
            b._changed |= ORDER_TRADER_ID_CHANGED;
        }

        if (el.peek("room") != null)
        {
            b._room = (com.tallero.room.RoomPK) decoder.decode(el.remove("room"), com.tallero.room.RoomPK.class);
            b._changed |= ROOM_CHANGED;
        }

        if (el.peek("symbol") != null)
        {
            b._symbol = (String) decoder.decode(el.remove("symbol"), String.class);
            b._changed |= SYMBOL_CHANGED;
        }

        if (el.peek("swapSpec") != null)
        {
            b._swapSpec = (String) decoder.decode(el.remove("swapSpec"), String.class);
            b._changed |= SWAP_SPEC_CHANGED;
        }

        if (el.peek("tradeDay") != null)
        {
            b._tradeDay = (com.sydatro.util.Day) decoder.decode(el.remove("tradeDay"), com.sydatro.util.Day.class);
            b._changed |= TRADE_DAY_CHANGED;
        }

        if (el.peek("spotDay") != null)
        {
            b._spotDay = (com.sydatro.util.Day) decoder.decode(el.remove("spotDay"), com.sydatro.util.Day.class);
            b._changed |= SPOT_DAY_CHANGED;
        }

        if (el.peek("feedAggressor") != null)
        {
            // Primitive properties are decoded with the primitive TYPE class and unboxed from the
            // wrapper returned.
            b._feedAggressor = (Boolean) decoder.decode(el.remove("feedAggressor"), Boolean.TYPE);
            b._changed |= FEED_AGGRESSOR_CHANGED;
        }

        if (el.peek("feedBuying") != null)
        {
            b._feedBuying = (Boolean) decoder.decode(el.remove("feedBuying"), Boolean.TYPE);
            b._changed |= FEED_BUYING_CHANGED;
        }

        if (el.peek("proposedFinancials") != null)
        {
            b._proposedFinancials = (com.tallero.deal.ImmutableDealFinancialsList) decoder.decode(el.remove("proposedFinancials"), com.tallero.deal.ImmutableDealFinancialsList.class);
            b._changed |= PROPOSED_FINANCIALS_CHANGED;
        }

        if (el.peek("dealType") != null)
        {
            // dealType is decoded as Character.TYPE and unboxed into the char field.
            b._dealType = (Character) decoder.decode(el.remove("dealType"), Character.TYPE);
            b._changed |= DEAL_TYPE_CHANGED;
        }

        if (el.peek("dealRHS") != null)
        {
            b._dealRHS = (Boolean) decoder.decode(el.remove("dealRHS"), Boolean.TYPE);
            b._changed |= DEAL_RHS_CHANGED;
        }

        if (el.peek("lastFeedUpdateTime") != null)
        {
            b._lastFeedUpdateTime = (Long) decoder.decode(el.remove("lastFeedUpdateTime"), Long.TYPE);
            b._changed |= LAST_FEED_UPDATE_TIME_CHANGED;
        }

        if (el.peek("matchTime") != null)
        {
            b._matchTime = (Long) decoder.decode(el.remove("matchTime"), Long.TYPE);
            b._changed |= MATCH_TIME_CHANGED;
        }

        if (el.peek("feedItemNum") != null)
        {
            b._feedItemNum = (Integer) decoder.decode(el.remove("feedItemNum"), Integer.TYPE);
            b._changed |= FEED_ITEM_NUM_CHANGED;
        }

        if (el.peek("entryNum") != null)
        {
            b._entryNum = (Integer) decoder.decode(el.remove("entryNum"), Integer.TYPE);
            b._changed |= ENTRY_NUM_CHANGED;
        }

        if (el.peek("matchNum") != null)
        {
            b._matchNum = (Integer) decoder.decode(el.remove("matchNum"), Integer.TYPE);
            b._changed |= MATCH_NUM_CHANGED;
        }

        if (el.peek("fixData") != null)
        {
            b._fixData = (String) decoder.decode(el.remove("fixData"), String.class);
            b._changed |= FIX_DATA_CHANGED;
        }

        if (el.peek("packedParties") != null)
        {
            b._packedParties = (String) decoder.decode(el.remove("packedParties"), String.class);
            b._changed |= PACKED_PARTIES_CHANGED;
        }

        if (el.peek("competingFeeds") != null)
        {
            b._competingFeeds = (com.sydatro.map.ImmutableStringList) decoder.decode(el.remove("competingFeeds"), com.sydatro.map.ImmutableStringList.class);
            b._changed |= COMPETING_FEEDS_CHANGED;
        }

        if (el.peek("respondByTime") != null)
        {
            b._respondByTime = (Long) decoder.decode(el.remove("respondByTime"), Long.TYPE);
            b._changed |= RESPOND_BY_TIME_CHANGED;
        }

        if (el.peek("responseTime") != null)
        {
            b._responseTime = (Long) decoder.decode(el.remove("responseTime"), Long.TYPE);
            b._changed |= RESPONSE_TIME_CHANGED;
        }

        if (el.peek("deals") != null)
        {
            b._deals = (com.tallero.deal.DealPKSet) decoder.decode(el.remove("deals"), com.tallero.deal.DealPKSet.class);
            b._changed |= DEALS_CHANGED;
        }

        if (el.peek("responseOrders") != null)
        {
            b._responseOrders = (com.tallero.order.OrderPKSet) decoder.decode(el.remove("responseOrders"), com.tallero.order.OrderPKSet.class);
            b._changed |= RESPONSE_ORDERS_CHANGED;
        }

        if (el.peek("rejectDetails") != null)
        {
            b._rejectDetails = (String) decoder.decode(el.remove("rejectDetails"), String.class);
            b._changed |= REJECT_DETAILS_CHANGED;
        }

        if (el.peek("verbalResolutionRequest") != null)
        {
            b._verbalResolutionRequest = (String) decoder.decode(el.remove("verbalResolutionRequest"), String.class);
            b._changed |= VERBAL_RESOLUTION_REQUEST_CHANGED;
        }

        if (el.peek("edges") != null)
        {
            b._edges = (com.tallero.edge.EdgePKList) decoder.decode(el.remove("edges"), com.tallero.edge.EdgePKList.class);
            b._changed |= EDGES_CHANGED;
        }

        if (el.peek("hostNodes") != null)
        {
            b._hostNodes = (com.tallero.node.NodePKList) decoder.decode(el.remove("hostNodes"), com.tallero.node.NodePKList.class);
            b._changed |= HOST_NODES_CHANGED;
        }

        if (el.peek("clientNodes") != null)
        {
            b._clientNodes = (com.tallero.node.NodePKList) decoder.decode(el.remove("clientNodes"), com.tallero.node.NodePKList.class);
            b._changed |= CLIENT_NODES_CHANGED;
        }

        if (el.peek("clientNearerNonAggressorMask") != null)
        {
            b._clientNearerNonAggressorMask = (Integer) decoder.decode(el.remove("clientNearerNonAggressorMask"), Integer.TYPE);
            b._changed |= CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED;
        }

        if (el.peek("superProperties") != null)
        {
            b._superProperties = (com.sydatro.map.ImmutableProperties) decoder.decode(el.remove("superProperties"), com.sydatro.map.ImmutableProperties.class);
            b._changed |= SUPER_PROPERTIES_CHANGED;
        }

        if (el.peek("feedBusinessProperties") != null)
        {
            b._feedBusinessProperties = (com.sydatro.map.ImmutableProperties) decoder.decode(el.remove("feedBusinessProperties"), com.sydatro.map.ImmutableProperties.class);
            b._changed |= FEED_BUSINESS_PROPERTIES_CHANGED;
        }

        if (el.peek("orderBusinessProperties") != null)
        {
            b._orderBusinessProperties = (com.sydatro.map.ImmutableProperties) decoder.decode(el.remove("orderBusinessProperties"), com.sydatro.map.ImmutableProperties.class);
            b._changed |= ORDER_BUSINESS_PROPERTIES_CHANGED;
        }

        // The result carries bits only for the names that were present, so it is empty when el
        // held none of them.
        return b;
    }

}
