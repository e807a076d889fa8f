/*
 * Holds one quote as a mutable business object: its keys, currencies, amount, per-hop rate and
 * counter-amount lists, path nodes, lifecycle codes and timestamps. Each public setter checks
 * write permission, validates the value, turns nulls into empty values, joins the expected decimal
 * units, and wraps the write in before/after change notifications. The public constructor and Java
 * deserialization send every value through those setters, in an order that sets the currencies and
 * rateInverted before the amounts and lists that depend on them. A packed binary form and a
 * package-private constructor assign fields directly and carry a precomputed hash. Equality
 * compares every property and uses a cached hash as a fast reject, while helper methods walk the
 * hop path, pick list ends and build a summary from a resource-driven format.
 */
package com.tallero.quote;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.alloc.ClientAllocationStrategy;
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
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableDecimalValueList;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Currency;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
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
import java.text.Format;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Implements Quote with three serialization paths: Externalizable through the validating setters,
 * Packable through the static P packer writing raw fields, and DOM XML through JavaBean encoding.
 * When a property is added, all three paths, equalsImpl, hashCodeImpl and both constructors must
 * be updated in the same order.
 */
public class QuoteImpl
    extends AbstractBusinessObject
    implements Quote, Externalizable, Packable,
        DOMCustomRecreatable
{

    /**
     * Java serialization compares this value between writer and reader. It is the
     * SerialVersionHelper value for this class XORed with a fixed constant.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID( QuoteImpl.class ) ^ 0xffffffffdeadbeefL;

    /**
     * Property storage. The setters below write these fields, but the package-private constructor
     * and the packed reader assign them directly and skip all validation.
     */
    private QuotePK _pk;
    private QuoteRequestPK _quoteRequest;
    private NodePK _requestingNode;
    /**
     * Kept in encoded form. getRequesterInfo parses it lazily into the transient _requesterInfo,
     * and the setter clears that cache on every change.
     */
    private String _encodedRequesterID;
    private String _requesterAllocationStrategy;
    private long _settlementTime;
    private Currency _amountCurrency;
    private Currency _counterCurrency;
    private boolean _rateInverted;
    private DecimalValue _amount;
    private EdgePKList _edges;
    private NodePKList _hostNodes;
    private NodePKList _clientNodes;
    /**
     * Bit i is set when hop i is quoted from the client side. isQuoteFromClient reads the bit, and
     * getPathNode uses it to choose between the host and client lists. Being an int, it can
     * describe hops 0 to 31.
     */
    private int _quoteFromClientMask;
    /**
     * Per-hop rates. Index 0 is read by the NearestMaker helpers, and the last index by the
     * NearestTaker helpers and by format as the summary's best bid rate.
     */
    private ImmutableDecimalValueList _bidRates;
    private ImmutableDecimalValueList _bidCounterAmounts;
    private boolean _bestBid;
    /**
     * Non-null once the bid side is accepted. The rate helpers check it before _offerAccepted, so
     * a bid acceptance takes precedence when both are set.
     */
    private BalanceAdjustmentPK _bidAccepted;
    private ImmutableDecimalValueList _offerRates;
    private ImmutableDecimalValueList _offerCounterAmounts;
    private boolean _bestOffer;
    private BalanceAdjustmentPK _offerAccepted;
    private Currency _markupBaseCurrency;
    /**
     * Markup values, in units built from the markup base currency and whichever of the amount or
     * counter currency is not the base; see setMarkups.
     */
    private ImmutableDecimalValueList _markups;
    /**
     * Single-char code that setState accepts only when it appears in ALLOWED_STATES. freezeReason,
     * quoteType and sourceType follow the same pattern with their own strings.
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
    /**
     * Never null after its setter runs, because null is replaced by NodePKSet.EMPTY.
     */
    private NodePKSet _allowedViewingNodes;


    /**
     * Required by Externalizable and used by the packed reader. Every field stays at its Java
     * default, so references are null and the char codes are 0 until set.
     */
    public QuoteImpl()
    {
    }


    /**
     *   Creates a quote, setting each property through its validating setter.
     *
     *   @param pk primary key
     *   @param quoteRequest value to set
     *   @param requestingNode value to set
     *   @param encodedRequesterID value to set
     *   @param requesterAllocationStrategy value to set
     *   @param settlementTime value to set
     *   @param amountCurrency value to set
     *   @param counterCurrency value to set
     *   @param rateInverted value to set
     *   @param amount value to set
     *   @param edges value to set
     *   @param hostNodes value to set
     *   @param clientNodes value to set
     *   @param quoteFromClientMask value to set
     *   @param bidRates value to set
     *   @param bidCounterAmounts value to set
     *   @param bestBid value to set
     *   @param bidAccepted value to set
     *   @param offerRates value to set
     *   @param offerCounterAmounts value to set
     *   @param bestOffer value to set
     *   @param offerAccepted value to set
     *   @param markupBaseCurrency value to set
     *   @param markups value to set
     *   @param state value to set
     *   @param freezeReason value to set
     *   @param frozenTime value to set
     *   @param requesterAcceptedTime value to set
     *   @param acceptanceExpirationTime value to set
     *   @param confirmationExpirationTime value to set
     *   @param session value to set
     *   @param user value to set
     *   @param node value to set
     *   @param encodedQuoterID value to set
     *   @param quoterAllocationStrategy value to set
     *   @param quoteType value to set
     *   @param sourceType value to set
     *   @param createdTime value to set
     *   @param message value to set
     *   @param customRequesterInfo value to set
     *   @param customQuoterInfo value to set
     *   @param flags value to set
     *   @param allowedViewingNodes value to set
     *
     */
    public QuoteImpl(
        QuotePK pk, QuoteRequestPK quoteRequest,
            NodePK requestingNode, String encodedRequesterID,
                String requesterAllocationStrategy, long settlementTime,
                    Currency amountCurrency, Currency counterCurrency,
                        boolean rateInverted, DecimalValue amount,
                            EdgePKList edges, NodePKList hostNodes,
                                NodePKList clientNodes, int quoteFromClientMask,
                                    ImmutableDecimalValueList bidRates,
                                        ImmutableDecimalValueList
                                            bidCounterAmounts,
                                                boolean bestBid,
                                                    BalanceAdjustmentPK
                                                        bidAccepted,
                                                            ImmutableDecimalValueList
                                                                offerRates,
                                                                    ImmutableDecimalValueList
                                                                        offerCounterAmounts,
                                                                            boolean bestOffer,
                                                                                BalanceAdjustmentPK
                                                                                    offerAccepted,
                                                                                        Currency
                                                                                            markupBaseCurrency,
                                                                                                ImmutableDecimalValueList
                                                                                                    markups,
                                                                                                        char state,
                                                                                                            char
                                                                                                                freezeReason,
                                                                                                                    long
                                                                                                                        frozenTime,
                                                                                                                            long
                                                                                                                                requesterAcceptedTime,
                                                                                                                                    long
                                                                                                                                        acceptanceExpirationTime,
                                                                                                                                            long
                                                                                                                                                confirmationExpirationTime,
                                                                                                                                                    SessionRecordPK
                                                                                                                                                        session,
                                                                                                                                                            UserPK
                                                                                                                                                                user,
                                                                                                                                                                    NodePK
                                                                                                                                                                        node,
                                                                                                                                                                            String
                                                                                                                                                                                encodedQuoterID,
                                                                                                                                                                                    String
                                                                                                                                                                                        quoterAllocationStrategy,
                                                                                                                                                                                            char
                                                                                                                                                                                                quoteType,
                                                                                                                                                                                                    char
                                                                                                                                                                                                        sourceType,
                                                                                                                                                                                                            long
                                                                                                                                                                                                                createdTime,
                                                                                                                                                                                                                    String
                                                                                                                                                                                                                        message,
                                                                                                                                                                                                                            String
                                                                                                                                                                                                                                customRequesterInfo,
                                                                                                                                                                                                                                    String
                                                                                                                                                                                                                                        customQuoterInfo,
                                                                                                                                                                                                                                            int
                                                                                                                                                                                                                                                flags,
                                                                                                                                                                                                                                                    NodePKSet
                                                                                                                                                                                                                                                        allowedViewingNodes )
    {

        // The setter order matters. setAmount needs amountCurrency, fixRates needs both currencies
        // and rateInverted, fixCtrAmts needs counterCurrency, and setMarkups needs
        // markupBaseCurrency. Moving a currency setter below a value that depends on it throws
        // IllegalStateException.
        super();
        setPK( pk );
        setQuoteRequest( quoteRequest );
        setRequestingNode( requestingNode );
        setEncodedRequesterID( encodedRequesterID );
        setRequesterAllocationStrategy( requesterAllocationStrategy );
        setSettlementTime( settlementTime );
        setAmountCurrency( amountCurrency );
        setCounterCurrency( counterCurrency );
        setRateInverted( rateInverted );
        setAmount( amount );
        setEdges( edges );
        setHostNodes( hostNodes );
        setClientNodes( clientNodes );
        setQuoteFromClientMask( quoteFromClientMask );
        setBidRates( bidRates );
        setBidCounterAmounts( bidCounterAmounts );
        setBestBid( bestBid );
        setBidAccepted( bidAccepted );
        setOfferRates( offerRates );
        setOfferCounterAmounts( offerCounterAmounts );
        setBestOffer( bestOffer );
        setOfferAccepted( offerAccepted );
        setMarkupBaseCurrency( markupBaseCurrency );
        setMarkups( markups );
        setState( state );
        setFreezeReason( freezeReason );
        setFrozenTime( frozenTime );
        setRequesterAcceptedTime( requesterAcceptedTime );
        setAcceptanceExpirationTime( acceptanceExpirationTime );
        setConfirmationExpirationTime( confirmationExpirationTime );
        setSession( session );
        setUser( user );
        setNode( node );
        setEncodedQuoterID( encodedQuoterID );
        setQuoterAllocationStrategy( quoterAllocationStrategy );
        setQuoteType( quoteType );
        setSourceType( sourceType );
        setCreatedTime( createdTime );
        setMessage( message );
        setCustomRequesterInfo( customRequesterInfo );
        setCustomQuoterInfo( customQuoterInfo );
        setFlags( flags );
        setAllowedViewingNodes( allowedViewingNodes );
        // Level 3 is also what clone gives its copy. Both deserializers assign level 1 instead.
        _setLockingLevel( 3 );

    }


    /**
     *   Creates a quote from raw property values and a precomputed hash
     *   code, without validation.
     *
     *   @param pk primary key
     *   @param quoteRequest value to set
     *   @param requestingNode value to set
     *   @param encodedRequesterID value to set
     *   @param requesterAllocationStrategy value to set
     *   @param settlementTime value to set
     *   @param amountCurrency value to set
     *   @param counterCurrency value to set
     *   @param rateInverted value to set
     *   @param amount value to set
     *   @param edges value to set
     *   @param hostNodes value to set
     *   @param clientNodes value to set
     *   @param quoteFromClientMask value to set
     *   @param bidRates value to set
     *   @param bidCounterAmounts value to set
     *   @param bestBid value to set
     *   @param bidAccepted value to set
     *   @param offerRates value to set
     *   @param offerCounterAmounts value to set
     *   @param bestOffer value to set
     *   @param offerAccepted value to set
     *   @param markupBaseCurrency value to set
     *   @param markups value to set
     *   @param state value to set
     *   @param freezeReason value to set
     *   @param frozenTime value to set
     *   @param requesterAcceptedTime value to set
     *   @param acceptanceExpirationTime value to set
     *   @param confirmationExpirationTime value to set
     *   @param session value to set
     *   @param user value to set
     *   @param node value to set
     *   @param encodedQuoterID value to set
     *   @param quoterAllocationStrategy value to set
     *   @param quoteType value to set
     *   @param sourceType value to set
     *   @param createdTime value to set
     *   @param message value to set
     *   @param customRequesterInfo value to set
     *   @param customQuoterInfo value to set
     *   @param flags value to set
     *   @param allowedViewingNodes value to set
     *   @param hashCode precomputed hash code
     *
     */
    QuoteImpl(
        QuotePK pk, QuoteRequestPK quoteRequest,
            NodePK requestingNode, String encodedRequesterID,
                String requesterAllocationStrategy, long settlementTime,
                    Currency amountCurrency, Currency counterCurrency,
                        boolean rateInverted, DecimalValue amount,
                            EdgePKList edges, NodePKList hostNodes,
                                NodePKList clientNodes, int quoteFromClientMask,
                                    ImmutableDecimalValueList bidRates,
                                        ImmutableDecimalValueList
                                            bidCounterAmounts,
                                                boolean bestBid,
                                                    BalanceAdjustmentPK
                                                        bidAccepted,
                                                            ImmutableDecimalValueList
                                                                offerRates,
                                                                    ImmutableDecimalValueList
                                                                        offerCounterAmounts,
                                                                            boolean bestOffer,
                                                                                BalanceAdjustmentPK
                                                                                    offerAccepted,
                                                                                        Currency
                                                                                            markupBaseCurrency,
                                                                                                ImmutableDecimalValueList
                                                                                                    markups,
                                                                                                        char state,
                                                                                                            char
                                                                                                                freezeReason,
                                                                                                                    long
                                                                                                                        frozenTime,
                                                                                                                            long
                                                                                                                                requesterAcceptedTime,
                                                                                                                                    long
                                                                                                                                        acceptanceExpirationTime,
                                                                                                                                            long
                                                                                                                                                confirmationExpirationTime,
                                                                                                                                                    SessionRecordPK
                                                                                                                                                        session,
                                                                                                                                                            UserPK
                                                                                                                                                                user,
                                                                                                                                                                    NodePK
                                                                                                                                                                        node,
                                                                                                                                                                            String
                                                                                                                                                                                encodedQuoterID,
                                                                                                                                                                                    String
                                                                                                                                                                                        quoterAllocationStrategy,
                                                                                                                                                                                            char
                                                                                                                                                                                                quoteType,
                                                                                                                                                                                                    char
                                                                                                                                                                                                        sourceType,
                                                                                                                                                                                                            long
                                                                                                                                                                                                                createdTime,
                                                                                                                                                                                                                    String
                                                                                                                                                                                                                        message,
                                                                                                                                                                                                                            String
                                                                                                                                                                                                                                customRequesterInfo,
                                                                                                                                                                                                                                    String
                                                                                                                                                                                                                                        customQuoterInfo,
                                                                                                                                                                                                                                            int
                                                                                                                                                                                                                                                flags,
                                                                                                                                                                                                                                                    NodePKSet
                                                                                                                                                                                                                                                        allowedViewingNodes,
                                                                                                                                                                                                                                                            int
                                                                                                                                                                                                                                                                hashCode )
    {

        // Assigns fields without calling any setter, so there is no null normalization, unit
        // joining, range check or change notification. Callers must pass values already in
        // setter-normalized form, such as EMPTY lists rather than null, because the path helpers
        // call size() on those lists.
        super();
        _pk = pk;
        _quoteRequest = quoteRequest;
        _requestingNode = requestingNode;
        _encodedRequesterID = encodedRequesterID;
        _requesterAllocationStrategy = requesterAllocationStrategy;
        _settlementTime = settlementTime;
        _amountCurrency = amountCurrency;
        _counterCurrency = counterCurrency;
        _rateInverted = rateInverted;
        _amount = amount;
        _edges = edges;
        _hostNodes = hostNodes;
        _clientNodes = clientNodes;
        _quoteFromClientMask = quoteFromClientMask;
        _bidRates = bidRates;
        _bidCounterAmounts = bidCounterAmounts;
        _bestBid = bestBid;
        _bidAccepted = bidAccepted;
        _offerRates = offerRates;
        _offerCounterAmounts = offerCounterAmounts;
        _bestOffer = bestOffer;
        _offerAccepted = offerAccepted;
        _markupBaseCurrency = markupBaseCurrency;
        _markups = markups;
        _state = state;
        _freezeReason = freezeReason;
        _frozenTime = frozenTime;
        _requesterAcceptedTime = requesterAcceptedTime;
        _acceptanceExpirationTime = acceptanceExpirationTime;
        _confirmationExpirationTime = confirmationExpirationTime;
        _session = session;
        _user = user;
        _node = node;
        _encodedQuoterID = encodedQuoterID;
        _quoterAllocationStrategy = quoterAllocationStrategy;
        _quoteType = quoteType;
        _sourceType = sourceType;
        _createdTime = createdTime;
        _message = message;
        _customRequesterInfo = customRequesterInfo;
        _customQuoterInfo = customQuoterInfo;
        _flags = flags;
        _allowedViewingNodes = allowedViewingNodes;
        // hashCode returns a non-zero value here as-is. Passing 0 makes the first hashCode call
        // compute the hash. The locking level is left as the superclass constructor set it.
        _hash = hashCode;

    }


    /**
     *  Copies contents from another object of this type.
     *
     *  @param object object to be copied from
     */
    public void copyFrom( final BusinessObject object )
    {
        // The cast throws ClassCastException for any BusinessObject that is not a Quote. A delta
        // from this object to other, applied back to this object, carries over every property in
        // which they differ.
        Quote other = (Quote) object;
        new QuoteDelta(this, other).applyTo(this);
        //_setLockingLevel is NOT changed!
    }


    public Quote clone()
    {
        // Checked before copying, so a clone is made only when a non-constant read is permitted.
        // The copy then gets locking level 3, like a newly constructed object, whatever level this
        // object has.
        checkNonConstPropertyRead();
        QuoteImpl clone = (QuoteImpl) super.clone();
        clone._setLockingLevel( 3 );
        return clone;
    }


    public PrimaryKey getPrimaryKey()
    {
        // Exposes the QuotePK as the generic PrimaryKey type used by the locking package.
        return getPK();
    }


    /**
     *  Creates a delta that can transform the current object into the target one
     */
    public BusinessObjectDelta deltaTo( BusinessObject target )
    {
        // Source is this object and target is the argument, so applying the result to this object
        // turns it into the target. A non-Quote target throws ClassCastException.
        return new QuoteDelta( this, (Quote) target );
    }


    /**
     *  Creates a delta that can transform the current object into the target one
     *
     *  @param timeTolerance tolerance passed to the delta
     */
    public BusinessObjectDelta deltaTo(
        BusinessObject target, long timeTolerance )
    {
        // The tolerance is passed unchanged to QuoteDelta, which decides how it affects
        // comparisons.
        return new QuoteDelta( this, (Quote) target, timeTolerance );
    }


    /**
     *  Creates a delta that can transform the current object into the target one
     *
     *  @param toleranceConstProps selects the tolerance passed to the delta
     */
    public BusinessObjectDelta deltaTo(
        BusinessObject target, boolean toleranceConstProps )
    {
        // true maps to tolerance -1 and false to the fixed negative constant. Both go to the same
        // three-argument QuoteDelta constructor that deltaTo(target, long) uses.
        return new QuoteDelta( this, (Quote) target,
            toleranceConstProps ? -1L : -3838908891112L );
    }


    /**
     *  Creates a delta that can transform the given object into the current one
     */
    public BusinessObjectDelta deltaFrom( BusinessObject target )
    {
        // Mirror of deltaTo: the argument is the source and this object the target, so the delta
        // turns the argument into a copy of this object.
        return new QuoteDelta( (Quote) target, this );
    }


    /**
     *  Creates a delta that can transform the given object into the current one
     *
     *  @param timeTolerance tolerance passed to the delta
     */
    public BusinessObjectDelta deltaFrom(
        BusinessObject target, long timeTolerance )
    {
        // Same tolerance pass-through as deltaTo(target, long), with source and target swapped.
        return new QuoteDelta( (Quote) target, this, timeTolerance );
    }


    /**
     *  Creates a delta that can transform the given object into the current one
     *
     *  @param toleranceConstProps selects the tolerance passed to the delta
     */
    public BusinessObjectDelta deltaFrom(
        BusinessObject target, boolean toleranceConstProps )
    {
        // Same choice between -1 and the fixed constant as deltaTo(target, boolean), with this
        // object as the target.
        return new QuoteDelta( (Quote) target, this,
            toleranceConstProps ? -1L : -3838908891112L );
    }


    public QuotePK getPK()
    {
        return _pk;
    }


    public void setPK( QuotePK pk )
    {
        // Every setter follows this pattern. The permission check runs before the change is
        // announced, so a refused write fires no notification. The token from
        // fireBusinessObjectBeforeTransientChange is handed back in finally, so the
        // after-notification still runs when validation throws.
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._pk = pk;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public QuoteRequestPK getQuoteRequest()
    {
        return _quoteRequest;
    }


    public void setQuoteRequest( QuoteRequestPK quoteRequest )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._quoteRequest = quoteRequest;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public NodePK getRequestingNode()
    {
        return _requestingNode;
    }


    public void setRequestingNode( NodePK requestingNode )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._requestingNode = requestingNode;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public String getEncodedRequesterID()
    {
        // Unlike the constant properties, this getter calls checkNonConstPropertyRead first.
        // equalsImpl and hashCodeImpl read through such getters too, so those checks also run
        // there.
        checkNonConstPropertyRead();
        return _encodedRequesterID;
    }


    public void setEncodedRequesterID( String strEncodedRequesterID )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // null is accepted and clears the ID. A non-null value must have 1 to 50 characters,
            // so an empty string or a 51-character string throws IllegalArgumentException before
            // the field changes.
            if (strEncodedRequesterID != null &&
                (strEncodedRequesterID.length() == 0 ||
                    strEncodedRequesterID.length() > 50))
            {
                throw new IllegalArgumentException("invalid requester " +
                    strEncodedRequesterID);
            }

            this._encodedRequesterID = strEncodedRequesterID;
            // Drops the cached ParticipantInfo, so the next getRequesterInfo call parses the new
            // value instead of returning one built from the old ID.
            _requesterInfo = null;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public String getRequesterAllocationStrategy()
    {
        checkNonConstPropertyRead();
        return _requesterAllocationStrategy;
    }


    public void setRequesterAllocationStrategy(
        String requesterAllocationStrategy )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // null skips validation. A non-null name goes to
            // ClientAllocationStrategy.checkStrategyName, and if that throws, the old value stays
            // in place.
            if (requesterAllocationStrategy != null)
            {
                ClientAllocationStrategy.checkStrategyName(
                    requesterAllocationStrategy );
            }
            this._requesterAllocationStrategy = requesterAllocationStrategy;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public long getSettlementTime()
    {
        return _settlementTime;
    }


    public void setSettlementTime( long settlementTime )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Stored as a raw long. format turns it into a Date, so it is read there as
            // milliseconds since the epoch.
            this._settlementTime = settlementTime;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public Currency getAmountCurrency()
    {
        return _amountCurrency;
    }


    public void setAmountCurrency( Currency amountCurrency )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Changing this currency does not re-convert the amount, rates or markups already
            // stored. Their units were fixed when they were set.
            this._amountCurrency = amountCurrency;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public Currency getCounterCurrency()
    {
        return _counterCurrency;
    }


    public void setCounterCurrency( Currency counterCurrency )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // fixRates, fixCtrAmts and setMarkups use this currency to build the expected units.
            // Values already stored keep the units they had.
            this._counterCurrency = counterCurrency;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public boolean isRateInverted()
    {
        return _rateInverted;
    }


    public void setRateInverted( boolean rateInverted )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Decides which currency gets -1 and which gets 1 in the rate units that fixRates
            // builds, so it must be set before bidRates and offerRates.
            this._rateInverted = rateInverted;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public DecimalValue getAmount()
    {
        return _amount;
    }


    public void setAmount( DecimalValue amount )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // null is stored as-is. Otherwise a zero or negative amount throws
            // IllegalArgumentException, and a missing amountCurrency throws IllegalStateException.
            if (amount != null)
            {
                if (amount.signum() <= 0)
                    throw new IllegalArgumentException
                        ("amount must be positive");
                if (getAmountCurrency() == null)
                    throw new IllegalStateException
                        ("amountCurrency must be set before amount");
                // Stores the joinUnits result for Units.get(amountCurrency, 1) instead of the
                // caller's value.
                amount = amount.joinUnits( Units.get( getAmountCurrency(), 1 ) );
            }
            this._amount = amount;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public EdgePKList getEdges()
    {
        return _edges;
    }


    public void setEdges( EdgePKList edges )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // null becomes EdgePKList.EMPTY, so getEdges never returns null after this setter;
            // isQuoteFromClient relies on that when it calls size(). Up to 30 edges are accepted,
            // and 31 throws.
            if( edges == null ) edges = EdgePKList.EMPTY;
            if( edges.size() > 30 )
                throw new IllegalArgumentException
                    ("Quote cannot have more than 30 hops");
            this._edges = edges;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public NodePKList getHostNodes()
    {
        return _hostNodes;
    }


    public void setHostNodes( NodePKList hostNodes )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same null-to-EMPTY rule and 30-entry limit as edges. getPathNode returns null while
            // this list is empty, and its size sets how far the path helpers walk.
            if( hostNodes == null ) hostNodes = NodePKList.EMPTY;
            if( hostNodes.size() > 30 )
                throw new IllegalArgumentException
                    ("Quote cannot have more than 30 hops");
            this._hostNodes = hostNodes;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public NodePKList getClientNodes()
    {
        return _clientNodes;
    }


    public void setClientNodes( NodePKList clientNodes )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same null and size rules. getPathNode indexes this list by hop, so it needs an entry
            // for every hop that takes a node from it.
            if( clientNodes == null ) clientNodes = NodePKList.EMPTY;
            if( clientNodes.size() > 30 )
                throw new IllegalArgumentException
                    ("Quote cannot have more than 30 hops");
            this._clientNodes = clientNodes;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public int getQuoteFromClientMask()
    {
        return _quoteFromClientMask;
    }


    public void setQuoteFromClientMask( int quoteFromClientMask )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // No range check. Bits at or above the edge count are kept but never read, because
            // isQuoteFromClient rejects hops outside the edge list.
            this._quoteFromClientMask = quoteFromClientMask;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public ImmutableDecimalValueList getBidRates()
    {
        return _bidRates;
    }


    public void setBidRates( ImmutableDecimalValueList bidRates )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // null becomes the empty list, which fixRates still checks. An empty list therefore
            // also throws if either currency is unset.
            if( bidRates == null ) bidRates = ImmutableDecimalValueList.EMPTY;
            // fixRates allows at most 32 entries, requires strictly positive values, and returns
            // either the same list or a copy with the rate units joined.
            this._bidRates = fixRates( bidRates );
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public ImmutableDecimalValueList getBidCounterAmounts()
    {
        return _bidCounterAmounts;
    }


    public void setBidCounterAmounts( ImmutableDecimalValueList bidCounterAmounts )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // As with rates, even an empty list needs counterCurrency, because fixCtrAmts checks
            // the currency before it looks at any entry.
            if( bidCounterAmounts == null ) bidCounterAmounts = ImmutableDecimalValueList.EMPTY;
            this._bidCounterAmounts = fixCtrAmts( bidCounterAmounts );
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public boolean isBestBid()
    {
        // Read-checked as a non-constant property, like the other getters that call
        // checkNonConstPropertyRead.
        checkNonConstPropertyRead();
        return _bestBid;
    }


    public void setBestBid( boolean bestBid )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Plain flag with no validation. format passes it to the summary as 1 or 0.
            this._bestBid = bestBid;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public BalanceAdjustmentPK getBidAccepted()
    {
        checkNonConstPropertyRead();
        return _bidAccepted;
    }


    public void setBidAccepted( BalanceAdjustmentPK bidAccepted )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Not checked against _offerAccepted, so both may be set. In that case
            // getRateNearestMaker and getRateNearestTaker use the bid side, and format renders
            // both.
            this._bidAccepted = bidAccepted;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public ImmutableDecimalValueList getOfferRates()
    {
        return _offerRates;
    }


    public void setOfferRates( ImmutableDecimalValueList offerRates )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same normalization as the bid rates, with the same units, because fixRates depends
            // only on the currencies and rateInverted.
            if( offerRates == null ) offerRates = ImmutableDecimalValueList.EMPTY;
            this._offerRates = fixRates( offerRates );
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public ImmutableDecimalValueList getOfferCounterAmounts()
    {
        return _offerCounterAmounts;
    }


    public void setOfferCounterAmounts(
        ImmutableDecimalValueList offerCounterAmounts )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same rules as the bid counter amounts: counterCurrency must be set, and zero or
            // negative entries throw.
            if( offerCounterAmounts == null ) offerCounterAmounts = ImmutableDecimalValueList.EMPTY;
            this._offerCounterAmounts = fixCtrAmts( offerCounterAmounts );
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public boolean isBestOffer()
    {
        checkNonConstPropertyRead();
        return _bestOffer;
    }


    public void setBestOffer( boolean bestOffer )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._bestOffer = bestOffer;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public BalanceAdjustmentPK getOfferAccepted()
    {
        checkNonConstPropertyRead();
        return _offerAccepted;
    }


    public void setOfferAccepted( BalanceAdjustmentPK offerAccepted )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._offerAccepted = offerAccepted;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public Currency getMarkupBaseCurrency()
    {
        return _markupBaseCurrency;
    }


    public void setMarkupBaseCurrency( Currency markupBaseCurrency )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Must be set before any non-empty markups. It need not match the amount or counter
            // currency; if it matches neither, setMarkups pairs it with the amount currency.
            this._markupBaseCurrency = markupBaseCurrency;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public ImmutableDecimalValueList getMarkups()
    {
        return _markups;
    }


    public void setMarkups( ImmutableDecimalValueList markups )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            if( markups == null ) markups = ImmutableDecimalValueList.EMPTY;
            // An empty or null list is stored at once, skipping the size and currency checks. The
            // return inside try still runs the finally notification.
            if( markups.isEmpty() )
            {
                _markups = markups;
                return;
            }
            // Accepts at most 31 entries; 32 entries throw IllegalArgumentException.
            if( markups.size() > 31 )
                throw new IllegalArgumentException
                    ("Quote cannot have more than 30 hops");
            // All three currencies must be set, although only two of them go into the units.
            if( getAmountCurrency() == null ||
                getCounterCurrency() == null ||
                getMarkupBaseCurrency() == null )
                throw new IllegalStateException
                    ("amountCurrency, counterCurrency, and markupBaseCurrency" +
                        " must be set before markups");
            Currency base = getMarkupBaseCurrency();
            // The non-base currency gets 1 and the base gets -1. With amount A, counter C and base
            // A the units are Units.get(C, 1, A, -1); with base C they become Units.get(A, 1, C,
            // -1).
            Units units = Units.get
                ( base.equals( getAmountCurrency() ) ? getCounterCurrency() : getAmountCurrency(), 1,
                    base, -1 );
            // Zero markups pass because canBeZero is true, but negative markups throw. Entries are
            // rebuilt with the units above only if some entry lacks them.
            _markups = getList( markups, units, true, "Markups cannot be negative" );
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public char getState()
    {
        checkNonConstPropertyRead();
        return _state;
    }


    public void setState( char state )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // indexOf accepts only the characters of the allowed string. Any other char, including
            // the 0 default of a new object, throws IllegalArgumentException.
            if( ALLOWED_STATES.indexOf( state ) < 0 )
                throw new IllegalArgumentException
                    ("invalid state: " + state );
            this._state = state;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public char getFreezeReason()
    {
        checkNonConstPropertyRead();
        return _freezeReason;
    }


    public void setFreezeReason( char freezeReason )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same membership check against ALLOWED_FREEZE_REASONS. Its first character is a
            // space, so a space is a valid reason, but the 0 default is not.
            if( ALLOWED_FREEZE_REASONS.indexOf( freezeReason ) < 0 )
                throw new IllegalArgumentException
                    ("invalid freeze reason: " + freezeReason );
            this._freezeReason = freezeReason;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public long getFrozenTime()
    {
        checkNonConstPropertyRead();
        return _frozenTime;
    }


    public void setFrozenTime( long frozenTime )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Not linked to freezeReason or state here. format always renders it as a Date, even
            // when it is 0.
            this._frozenTime = frozenTime;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public long getRequesterAcceptedTime()
    {
        checkNonConstPropertyRead();
        return _requesterAcceptedTime;
    }


    public void setRequesterAcceptedTime( long requesterAcceptedTime )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // format passes both this raw long and a Date built from it.
            this._requesterAcceptedTime = requesterAcceptedTime;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public long getAcceptanceExpirationTime()
    {
        // No read check, unlike confirmationExpirationTime, which is handled as a non-constant
        // property.
        return _acceptanceExpirationTime;
    }


    public void setAcceptanceExpirationTime( long acceptanceExpirationTime )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._acceptanceExpirationTime = acceptanceExpirationTime;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public long getConfirmationExpirationTime()
    {
        checkNonConstPropertyRead();
        return _confirmationExpirationTime;
    }


    public void setConfirmationExpirationTime( long confirmationExpirationTime )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._confirmationExpirationTime = confirmationExpirationTime;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public SessionRecordPK getSession()
    {
        return _session;
    }


    public void setSession( SessionRecordPK session )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._session = session;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public UserPK getUser()
    {
        return _user;
    }


    public void setUser( UserPK user )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._user = user;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public NodePK getNode()
    {
        return _node;
    }


    public void setNode( NodePK node )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Separate from the hop path: format takes the quoter node values from
            // getNodeNearestQuoter, not from this field.
            this._node = node;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public String getEncodedQuoterID()
    {
        checkNonConstPropertyRead();
        return _encodedQuoterID;
    }


    public void setEncodedQuoterID( String strEncodedQuoterID )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same rule as the requester ID: null is allowed, otherwise 1 to 50 characters.
            if (strEncodedQuoterID != null &&
                (strEncodedQuoterID.length() == 0 ||
                    strEncodedQuoterID.length() > 50))
            {
                throw new IllegalArgumentException(
                    "invalid quoter " + strEncodedQuoterID);
            }

            this._encodedQuoterID = strEncodedQuoterID;
            // Clears the cached quoter ParticipantInfo so getQuoterInfo rebuilds it from the new
            // ID.
            _quoterInfo = null;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public String getQuoterAllocationStrategy()
    {
        // No read check, although the requester strategy getter has one.
        return _quoterAllocationStrategy;
    }


    public void setQuoterAllocationStrategy( String quoterAllocationStrategy )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same name validation as the requester strategy, but this property is written under
            // the constant-property check.
            if (quoterAllocationStrategy != null)
            {
                ClientAllocationStrategy.checkStrategyName(
                    quoterAllocationStrategy );
            }
            this._quoterAllocationStrategy = quoterAllocationStrategy;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public char getQuoteType()
    {
        return _quoteType;
    }


    public void setQuoteType( char quoteType )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Only characters of ALLOWED_QUOTE_TYPES pass. format maps the three Quote type
            // constants to 0, 1 and 2, and anything else to -1.
            if( ALLOWED_QUOTE_TYPES.indexOf( quoteType ) < 0 )
                throw new IllegalArgumentException
                    ("invalid quote type: " + quoteType );
            this._quoteType = quoteType;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public char getSourceType()
    {
        return _sourceType;
    }


    public void setSourceType( char sourceType )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Only the two characters of ALLOWED_SOURCE_TYPES pass; the 0 default of a new object
            // does not.
            if( ALLOWED_SOURCE_TYPES.indexOf( sourceType ) < 0 )
                throw new IllegalArgumentException
                    ("invalid source type: " + sourceType );
            this._sourceType = sourceType;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public long getCreatedTime()
    {
        return _createdTime;
    }


    public void setCreatedTime( long createdTime )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            this._createdTime = createdTime;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public String getMessage()
    {
        return _message;
    }


    public void setMessage( String message )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // null becomes the empty string, so getMessage returns "" rather than null after this
            // setter. Up to 100 characters are accepted; 101 throw IllegalArgumentException
            // quoting the rejected text.
            if (message == null)
                message = "";
            if (message != null && message.length() > 100)
            {
                throw new IllegalArgumentException
                    ("string '" + message + "' is too long, " +
                        "max allowed length is " + 100);
            }
            this._message = message;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public String getCustomRequesterInfo()
    {
        checkNonConstPropertyRead();
        return _customRequesterInfo;
    }


    public void setCustomRequesterInfo( String customRequesterInfo )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same null-to-empty and 100-character rules as the message, but under the
            // non-constant write check.
            if (customRequesterInfo == null)
                customRequesterInfo = "";
            if (customRequesterInfo != null && customRequesterInfo.length() > 100)
            {
                throw new IllegalArgumentException
                    ("string '" + customRequesterInfo + "' is too long, " +
                        "max allowed length is " +
                            100);
            }
            this._customRequesterInfo = customRequesterInfo;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public String getCustomQuoterInfo()
    {
        // No read check, unlike getCustomRequesterInfo.
        return _customQuoterInfo;
    }


    public void setCustomQuoterInfo( String customQuoterInfo )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Same null-to-empty and 100-character rules, under the constant write check.
            if (customQuoterInfo == null)
                customQuoterInfo = "";
            if (customQuoterInfo != null && customQuoterInfo.length() > 100)
            {
                throw new IllegalArgumentException
                    ("string '" + customQuoterInfo + "' is too long, " +
                        "max allowed length is " +
                            100);
            }
            this._customQuoterInfo = customQuoterInfo;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public int getFlags()
    {
        return _flags;
    }


    public void setFlags( int flags )
    {
        checkConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Stored with no validation and included in equality and hashing.
            this._flags = flags;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public NodePKSet getAllowedViewingNodes()
    {
        checkNonConstPropertyRead();
        return _allowedViewingNodes;
    }


    public void setAllowedViewingNodes( NodePKSet allowedViewingNodes )
    {
        checkNonConstPropertyWrite();
        Object lock = fireBusinessObjectBeforeTransientChange();
        try
        {
            // null becomes NodePKSet.EMPTY, so equality never sees a null here after the setter
            // runs.
            if( allowedViewingNodes == null )
                allowedViewingNodes = NodePKSet.EMPTY;
            this._allowedViewingNodes = allowedViewingNodes;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange( lock );
        }
    }


    public void readExternal( ObjectInput in )
        throws ClassNotFoundException, IOException
    {
        // Resets the cached hash so that hashCode recomputes it from the values read. The packed
        // reader instead restores the stored hash.
        _hash = 0;
        // Values are read in exactly the order writeExternal writes them, and they go through the
        // setters, so stored data is validated again. An invalid state char, a 51-character ID, or
        // a rate list with a null currency would throw here.
        setPK( (QuotePK) IOUtil.readObject( in ) );
        setQuoteRequest( (QuoteRequestPK) IOUtil.readObject( in ) );
        setRequestingNode( (NodePK) IOUtil.readObject( in ) );
        setEncodedRequesterID( (String) IOUtil.readObject( in ) );
        setRequesterAllocationStrategy( (String) IOUtil.readObject( in ) );
        setSettlementTime( IOUtil.readPackedLong( in ) );
        setAmountCurrency( (Currency) IOUtil.readObject( in ) );
        setCounterCurrency( (Currency) IOUtil.readObject( in ) );
        setRateInverted( in.readBoolean() );
        setAmount( (DecimalValue) IOUtil.readObject( in ) );
        setEdges( (EdgePKList) IOUtil.readObject( in ) );
        setHostNodes( (NodePKList) IOUtil.readObject( in ) );
        setClientNodes( (NodePKList) IOUtil.readObject( in ) );
        setQuoteFromClientMask( IOUtil.readPackedInt( in ) );
        setBidRates( (ImmutableDecimalValueList) IOUtil.readObject( in ) );
        setBidCounterAmounts( (ImmutableDecimalValueList) IOUtil.readObject( in ) );
        setBestBid( in.readBoolean() );
        setBidAccepted( (BalanceAdjustmentPK) IOUtil.readObject( in ) );
        setOfferRates( (ImmutableDecimalValueList) IOUtil.readObject( in ) );
        setOfferCounterAmounts( (ImmutableDecimalValueList) IOUtil.readObject( in ) );
        setBestOffer( in.readBoolean() );
        setOfferAccepted( (BalanceAdjustmentPK) IOUtil.readObject( in ) );
        setMarkupBaseCurrency( (Currency) IOUtil.readObject( in ) );
        setMarkups( (ImmutableDecimalValueList) IOUtil.readObject( in ) );
        // Char properties travel as packed unsigned ints and are narrowed back to char with a
        // cast.
        setState( (char) IOUtil.readPackedUnsignedInt( in ) );
        setFreezeReason( (char) IOUtil.readPackedUnsignedInt( in ) );
        setFrozenTime( IOUtil.readPackedLong( in ) );
        setRequesterAcceptedTime( IOUtil.readPackedLong( in ) );
        setAcceptanceExpirationTime( IOUtil.readPackedLong( in ) );
        setConfirmationExpirationTime( IOUtil.readPackedLong( in ) );
        setSession( (SessionRecordPK) IOUtil.readObject( in ) );
        setUser( (UserPK) IOUtil.readObject( in ) );
        setNode( (NodePK) IOUtil.readObject( in ) );
        setEncodedQuoterID( (String) IOUtil.readObject( in ) );
        setQuoterAllocationStrategy( (String) IOUtil.readObject( in ) );
        setQuoteType( (char) IOUtil.readPackedUnsignedInt( in ) );
        setSourceType( (char) IOUtil.readPackedUnsignedInt( in ) );
        setCreatedTime( IOUtil.readPackedLong( in ) );
        setMessage( (String) IOUtil.readObject( in ) );
        setCustomRequesterInfo( (String) IOUtil.readObject( in ) );
        setCustomQuoterInfo( (String) IOUtil.readObject( in ) );
        setFlags( IOUtil.readPackedInt( in ) );
        setAllowedViewingNodes( (NodePKSet) IOUtil.readObject( in ) );
        // Ends at locking level 1, the same as the packed reader.
        _setLockingLevel( 1 );

    }


    public void writeExternal( ObjectOutput out )
        throws IOException
    {
        // Writes raw fields rather than calling getters, so no read checks run. Each write must
        // stay paired with the read at the same position in readExternal. The cached hash is not
        // written.
        IOUtil.writeObject( out, _pk );
        IOUtil.writeObject( out, _quoteRequest );
        IOUtil.writeObject( out, _requestingNode );
        IOUtil.writeObject( out, _encodedRequesterID );
        IOUtil.writeObject( out, _requesterAllocationStrategy );
        IOUtil.writePackedLong( out, _settlementTime );
        IOUtil.writeObject( out, _amountCurrency );
        IOUtil.writeObject( out, _counterCurrency );
        out.writeBoolean( _rateInverted );
        IOUtil.writeObject( out, _amount );
        IOUtil.writeObject( out, _edges );
        IOUtil.writeObject( out, _hostNodes );
        IOUtil.writeObject( out, _clientNodes );
        IOUtil.writePackedInt( out, _quoteFromClientMask );
        IOUtil.writeObject( out, _bidRates );
        IOUtil.writeObject( out, _bidCounterAmounts );
        out.writeBoolean( _bestBid );
        IOUtil.writeObject( out, _bidAccepted );
        IOUtil.writeObject( out, _offerRates );
        IOUtil.writeObject( out, _offerCounterAmounts );
        out.writeBoolean( _bestOffer );
        IOUtil.writeObject( out, _offerAccepted );
        IOUtil.writeObject( out, _markupBaseCurrency );
        IOUtil.writeObject( out, _markups );
        IOUtil.writePackedUnsignedInt( out, _state );
        IOUtil.writePackedUnsignedInt( out, _freezeReason );
        IOUtil.writePackedLong( out, _frozenTime );
        IOUtil.writePackedLong( out, _requesterAcceptedTime );
        IOUtil.writePackedLong( out, _acceptanceExpirationTime );
        IOUtil.writePackedLong( out, _confirmationExpirationTime );
        IOUtil.writeObject( out, _session );
        IOUtil.writeObject( out, _user );
        IOUtil.writeObject( out, _node );
        IOUtil.writeObject( out, _encodedQuoterID );
        IOUtil.writeObject( out, _quoterAllocationStrategy );
        IOUtil.writePackedUnsignedInt( out, _quoteType );
        IOUtil.writePackedUnsignedInt( out, _sourceType );
        IOUtil.writePackedLong( out, _createdTime );
        IOUtil.writeObject( out, _message );
        IOUtil.writeObject( out, _customRequesterInfo );
        IOUtil.writeObject( out, _customQuoterInfo );
        IOUtil.writePackedInt( out, _flags );
        IOUtil.writeObject( out, _allowedViewingNodes );

    }


    /**
     * Shared packer returned by getPacker. It delegates to the static read and write methods
     * below.
     */
    public static final P PACKER = new P();


    /**
     * Written first in every packed record. Its bitwise complement, written alone, stands for a
     * null quote.
     */
    static final int PACKED_FORM_VERSION = 1869488636;


    public Packer getPacker()
    {
        return PACKER;
    }


    /**
     * Adapts the static packed methods to the Packer interface. writePacked casts its argument, so
     * anything other than a QuoteImpl throws ClassCastException.
     */
    public static class P
        extends AbstractPacker
    {
        public Object readPacked( PackedDataSource in )
            throws IOException, ClassNotFoundException
        {
            return _readPackedImpl( in );
        }


        public void writePacked( PackedDataSink out, Object object )
            throws IOException
        {
            _writePackedImpl( out, (QuoteImpl) object );
        }
    }


    static QuoteImpl _readPackedImpl( PackedDataSource in )
        throws IOException, ClassNotFoundException
    {
        // The leading int selects the case: ~PACKED_FORM_VERSION returns null, the exact version
        // goes on, and any other value throws StreamCorruptedException naming both numbers.
        int version = in.readInt();
        if( version == ~PACKED_FORM_VERSION ) return null;
        if( version != PACKED_FORM_VERSION )
        {
            throw new StreamCorruptedException( "expected version " +
                PACKED_FORM_VERSION + " got " + version );
        }
        // Fields are assigned directly from the nested packers, bypassing the setters, so nothing
        // is validated or normalized and no change events fire. The order must match
        // _writePackedImpl field for field.
        QuoteImpl object = new QuoteImpl();
        object._pk = (QuotePK) QuotePK.PACKER.readPacked( in );
        object._quoteRequest = (QuoteRequestPK) QuoteRequestPK.PACKER.readPacked( in );
        object._requestingNode = (NodePK) NodePK.PACKER.readPacked( in );
        object._encodedRequesterID = (String) StringPacker.INSTANCE.readPacked( in );
        object._requesterAllocationStrategy = (String) StringPacker.INSTANCE.readPacked( in );
        object._settlementTime = in.readLong();
        object._amountCurrency = (Currency) Currency.PACKER.readPacked( in );
        object._counterCurrency = (Currency) Currency.PACKER.readPacked( in );
        object._rateInverted = in.readBoolean();
        object._amount = (DecimalValue) DecimalValue.PACKER.readPacked( in );
        object._edges = (EdgePKList) EdgePKList.PACKER.readPacked( in );
        object._hostNodes = (NodePKList) NodePKList.PACKER.readPacked( in );
        object._clientNodes = (NodePKList) NodePKList.PACKER.readPacked( in );
        object._quoteFromClientMask = in.readInt();
        object._bidRates = (ImmutableDecimalValueList) ImmutableDecimalValueList.PACKER.readPacked( in );
        object._bidCounterAmounts = (ImmutableDecimalValueList) ImmutableDecimalValueList.PACKER.readPacked( in );
        object._bestBid = in.readBoolean();
        object._bidAccepted = (BalanceAdjustmentPK) BalanceAdjustmentPK.PACKER.readPacked( in );
        object._offerRates = (ImmutableDecimalValueList) ImmutableDecimalValueList.PACKER.readPacked( in );
        object._offerCounterAmounts = (ImmutableDecimalValueList) ImmutableDecimalValueList.PACKER.readPacked( in );
        object._bestOffer = in.readBoolean();
        object._offerAccepted = (BalanceAdjustmentPK) BalanceAdjustmentPK.PACKER.readPacked( in );
        object._markupBaseCurrency = (Currency) Currency.PACKER.readPacked( in );
        object._markups = (ImmutableDecimalValueList) ImmutableDecimalValueList.PACKER.readPacked( in );
        // Chars, longs and ints are fixed-width here, unlike the packed integer encoding used by
        // writeExternal.
        object._state = in.readChar();
        object._freezeReason = in.readChar();
        object._frozenTime = in.readLong();
        object._requesterAcceptedTime = in.readLong();
        object._acceptanceExpirationTime = in.readLong();
        object._confirmationExpirationTime = in.readLong();
        object._session = (SessionRecordPK) SessionRecordPK.PACKER.readPacked( in );
        object._user = (UserPK) UserPK.PACKER.readPacked( in );
        object._node = (NodePK) NodePK.PACKER.readPacked( in );
        object._encodedQuoterID = (String) StringPacker.INSTANCE.readPacked( in );
        object._quoterAllocationStrategy = (String) StringPacker.INSTANCE.readPacked( in );
        object._quoteType = in.readChar();
        object._sourceType = in.readChar();
        object._createdTime = in.readLong();
        object._message = (String) StringPacker.INSTANCE.readPacked( in );
        object._customRequesterInfo = (String) StringPacker.INSTANCE.readPacked( in );
        object._customQuoterInfo = (String) StringPacker.INSTANCE.readPacked( in );
        object._flags = in.readInt();
        object._allowedViewingNodes = (NodePKSet) NodePKSet.PACKER.readPacked( in );
        // Restores the writer's cached hash as-is. If the writer had not computed it yet, it is 0,
        // and hashCode computes it lazily on the first call.
        object._hash = in.readInt();
        object._setLockingLevel( 1 );

        return object;
    }


    static void _writePackedImpl( PackedDataSink out, QuoteImpl object )
        throws IOException
    {
        // A null object is encoded as just the complemented version int, which the reader maps
        // back to null.
        if( object == null )
        {
            out.writeInt( ~PACKED_FORM_VERSION );
            return;
        }
        out.writeInt( PACKED_FORM_VERSION );
        QuotePK.PACKER.writePacked( out, object._pk );
        QuoteRequestPK.PACKER.writePacked( out, object._quoteRequest );
        NodePK.PACKER.writePacked( out, object._requestingNode );
        StringPacker.INSTANCE.writePacked( out, object._encodedRequesterID );
        StringPacker.INSTANCE.writePacked( out, object._requesterAllocationStrategy );
        out.writeLong( object._settlementTime );
        Currency.PACKER.writePacked( out, object._amountCurrency );
        Currency.PACKER.writePacked( out, object._counterCurrency );
        out.writeBoolean( object._rateInverted );
        DecimalValue.PACKER.writePacked( out, object._amount );
        EdgePKList.PACKER.writePacked( out, object._edges );
        NodePKList.PACKER.writePacked( out, object._hostNodes );
        NodePKList.PACKER.writePacked( out, object._clientNodes );
        out.writeInt( object._quoteFromClientMask );
        ImmutableDecimalValueList.PACKER.writePacked( out, object._bidRates );
        ImmutableDecimalValueList.PACKER.writePacked( out, object._bidCounterAmounts );
        out.writeBoolean( object._bestBid );
        BalanceAdjustmentPK.PACKER.writePacked( out, object._bidAccepted );
        ImmutableDecimalValueList.PACKER.writePacked( out, object._offerRates );
        ImmutableDecimalValueList.PACKER.writePacked( out, object._offerCounterAmounts );
        out.writeBoolean( object._bestOffer );
        BalanceAdjustmentPK.PACKER.writePacked( out, object._offerAccepted );
        Currency.PACKER.writePacked( out, object._markupBaseCurrency );
        ImmutableDecimalValueList.PACKER.writePacked( out, object._markups );
        out.writeChar( object._state );
        out.writeChar( object._freezeReason );
        out.writeLong( object._frozenTime );
        out.writeLong( object._requesterAcceptedTime );
        out.writeLong( object._acceptanceExpirationTime );
        out.writeLong( object._confirmationExpirationTime );
        SessionRecordPK.PACKER.writePacked( out, object._session );
        UserPK.PACKER.writePacked( out, object._user );
        NodePK.PACKER.writePacked( out, object._node );
        StringPacker.INSTANCE.writePacked( out, object._encodedQuoterID );
        StringPacker.INSTANCE.writePacked( out, object._quoterAllocationStrategy );
        out.writeChar( object._quoteType );
        out.writeChar( object._sourceType );
        out.writeLong( object._createdTime );
        StringPacker.INSTANCE.writePacked( out, object._message );
        StringPacker.INSTANCE.writePacked( out, object._customRequesterInfo );
        StringPacker.INSTANCE.writePacked( out, object._customQuoterInfo );
        out.writeInt( object._flags );
        NodePKSet.PACKER.writePacked( out, object._allowedViewingNodes );
        // The cached hash goes last, after all properties, and may be 0 if it was never computed.
        out.writeInt( object._hash );

    }


    public boolean equals( Object object )
    {
        // Identity returns true first. Unequal hash codes then reject quickly, which depends on
        // hashCode agreeing with equalsImpl for any Quote being compared.
        if (object == this)
            return true;

        if (object == null || hashCode() != object.hashCode())
            return false;

        return equalsImpl( object );
    }


    private boolean equalsImpl( Object object )
    {
        // Any Quote implementation is accepted, not only QuoteImpl. Properties are compared
        // through getters in declaration order: two nulls count as equal and a single null as
        // unequal. Getters with read checks run those checks during the comparison.
        if ( !(object instanceof Quote) )
            return false;
        Quote obj = (Quote) object;

        QuotePK pk = this.getPK();
        QuotePK pk_obj = obj.getPK();
        if (pk != pk_obj && (pk == null ||
            pk_obj == null || !pk.equals( pk_obj ))) return false;
        QuoteRequestPK quoteRequest = this.getQuoteRequest();
        QuoteRequestPK quoteRequest_obj = obj.getQuoteRequest();
        if (quoteRequest != quoteRequest_obj && (quoteRequest == null ||
            quoteRequest_obj == null || !quoteRequest.equals( quoteRequest_obj ))) return false;
        NodePK requestingNode = this.getRequestingNode();
        NodePK requestingNode_obj = obj.getRequestingNode();
        if (requestingNode != requestingNode_obj && (requestingNode == null ||
            requestingNode_obj == null || !requestingNode.equals( requestingNode_obj ))) return false;
        String encodedRequesterID = this.getEncodedRequesterID();
        String encodedRequesterID_obj = obj.getEncodedRequesterID();
        if (encodedRequesterID != encodedRequesterID_obj && (encodedRequesterID == null ||
            encodedRequesterID_obj == null || !encodedRequesterID.equals( encodedRequesterID_obj ))) return false;
        String requesterAllocationStrategy = this.getRequesterAllocationStrategy();
        String requesterAllocationStrategy_obj = obj.getRequesterAllocationStrategy();
        if (requesterAllocationStrategy != requesterAllocationStrategy_obj && (requesterAllocationStrategy == null ||
            requesterAllocationStrategy_obj == null || !requesterAllocationStrategy.equals( requesterAllocationStrategy_obj ))) return false;
        // Primitive properties are compared with !=, and reference properties with equals after
        // the null tests.
        long settlementTime = this.getSettlementTime();
        long settlementTime_obj = obj.getSettlementTime();
        if( settlementTime != settlementTime_obj ) return false;
        Currency amountCurrency = this.getAmountCurrency();
        Currency amountCurrency_obj = obj.getAmountCurrency();
        if (amountCurrency != amountCurrency_obj && (amountCurrency == null ||
            amountCurrency_obj == null || !amountCurrency.equals( amountCurrency_obj ))) return false;
        Currency counterCurrency = this.getCounterCurrency();
        Currency counterCurrency_obj = obj.getCounterCurrency();
        if (counterCurrency != counterCurrency_obj && (counterCurrency == null ||
            counterCurrency_obj == null || !counterCurrency.equals( counterCurrency_obj ))) return false;
        boolean rateInverted = this.isRateInverted();
        boolean rateInverted_obj = obj.isRateInverted();
        if( rateInverted != rateInverted_obj ) return false;
        DecimalValue amount = this.getAmount();
        DecimalValue amount_obj = obj.getAmount();
        if (amount != amount_obj && (amount == null ||
            amount_obj == null || !amount.equals( amount_obj ))) return false;
        EdgePKList edges = this.getEdges();
        EdgePKList edges_obj = obj.getEdges();
        if (edges != edges_obj && (edges == null ||
            edges_obj == null || !edges.equals( edges_obj ))) return false;
        NodePKList hostNodes = this.getHostNodes();
        NodePKList hostNodes_obj = obj.getHostNodes();
        if (hostNodes != hostNodes_obj && (hostNodes == null ||
            hostNodes_obj == null || !hostNodes.equals( hostNodes_obj ))) return false;
        NodePKList clientNodes = this.getClientNodes();
        NodePKList clientNodes_obj = obj.getClientNodes();
        if (clientNodes != clientNodes_obj && (clientNodes == null ||
            clientNodes_obj == null || !clientNodes.equals( clientNodes_obj ))) return false;
        int quoteFromClientMask = this.getQuoteFromClientMask();
        int quoteFromClientMask_obj = obj.getQuoteFromClientMask();
        if( quoteFromClientMask != quoteFromClientMask_obj ) return false;
        ImmutableDecimalValueList bidRates = this.getBidRates();
        ImmutableDecimalValueList bidRates_obj = obj.getBidRates();
        if (bidRates != bidRates_obj && (bidRates == null ||
            bidRates_obj == null || !bidRates.equals( bidRates_obj ))) return false;
        ImmutableDecimalValueList bidCounterAmounts = this.getBidCounterAmounts();
        ImmutableDecimalValueList bidCounterAmounts_obj = obj.getBidCounterAmounts();
        if (bidCounterAmounts != bidCounterAmounts_obj && (bidCounterAmounts == null ||
            bidCounterAmounts_obj == null || !bidCounterAmounts.equals( bidCounterAmounts_obj ))) return false;
        boolean bestBid = this.isBestBid();
        boolean bestBid_obj = obj.isBestBid();
        if( bestBid != bestBid_obj ) return false;
        BalanceAdjustmentPK bidAccepted = this.getBidAccepted();
        BalanceAdjustmentPK bidAccepted_obj = obj.getBidAccepted();
        if (bidAccepted != bidAccepted_obj && (bidAccepted == null ||
            bidAccepted_obj == null || !bidAccepted.equals( bidAccepted_obj ))) return false;
        ImmutableDecimalValueList offerRates = this.getOfferRates();
        ImmutableDecimalValueList offerRates_obj = obj.getOfferRates();
        if (offerRates != offerRates_obj && (offerRates == null ||
            offerRates_obj == null || !offerRates.equals( offerRates_obj ))) return false;
        ImmutableDecimalValueList offerCounterAmounts = this.getOfferCounterAmounts();
        ImmutableDecimalValueList offerCounterAmounts_obj = obj.getOfferCounterAmounts();
        if (offerCounterAmounts != offerCounterAmounts_obj && (offerCounterAmounts == null ||
            offerCounterAmounts_obj == null || !offerCounterAmounts.equals( offerCounterAmounts_obj ))) return false;
        boolean bestOffer = this.isBestOffer();
        boolean bestOffer_obj = obj.isBestOffer();
        if( bestOffer != bestOffer_obj ) return false;
        BalanceAdjustmentPK offerAccepted = this.getOfferAccepted();
        BalanceAdjustmentPK offerAccepted_obj = obj.getOfferAccepted();
        if (offerAccepted != offerAccepted_obj && (offerAccepted == null ||
            offerAccepted_obj == null || !offerAccepted.equals( offerAccepted_obj ))) return false;
        Currency markupBaseCurrency = this.getMarkupBaseCurrency();
        Currency markupBaseCurrency_obj = obj.getMarkupBaseCurrency();
        if (markupBaseCurrency != markupBaseCurrency_obj && (markupBaseCurrency == null ||
            markupBaseCurrency_obj == null || !markupBaseCurrency.equals( markupBaseCurrency_obj ))) return false;
        ImmutableDecimalValueList markups = this.getMarkups();
        ImmutableDecimalValueList markups_obj = obj.getMarkups();
        if (markups != markups_obj && (markups == null ||
            markups_obj == null || !markups.equals( markups_obj ))) return false;
        char state = this.getState();
        char state_obj = obj.getState();
        if( state != state_obj ) return false;
        char freezeReason = this.getFreezeReason();
        char freezeReason_obj = obj.getFreezeReason();
        if( freezeReason != freezeReason_obj ) return false;
        long frozenTime = this.getFrozenTime();
        long frozenTime_obj = obj.getFrozenTime();
        if( frozenTime != frozenTime_obj ) return false;
        long requesterAcceptedTime = this.getRequesterAcceptedTime();
        long requesterAcceptedTime_obj = obj.getRequesterAcceptedTime();
        if( requesterAcceptedTime != requesterAcceptedTime_obj ) return false;
        long acceptanceExpirationTime = this.getAcceptanceExpirationTime();
        long acceptanceExpirationTime_obj = obj.getAcceptanceExpirationTime();
        if( acceptanceExpirationTime != acceptanceExpirationTime_obj ) return false;
        long confirmationExpirationTime = this.getConfirmationExpirationTime();
        long confirmationExpirationTime_obj = obj.getConfirmationExpirationTime();
        if( confirmationExpirationTime != confirmationExpirationTime_obj ) return false;
        SessionRecordPK session = this.getSession();
        SessionRecordPK session_obj = obj.getSession();
        if (session != session_obj && (session == null ||
            session_obj == null || !session.equals( session_obj ))) return false;
        UserPK user = this.getUser();
        UserPK user_obj = obj.getUser();
        if (user != user_obj && (user == null ||
            user_obj == null || !user.equals( user_obj ))) return false;
        NodePK node = this.getNode();
        NodePK node_obj = obj.getNode();
        if (node != node_obj && (node == null ||
            node_obj == null || !node.equals( node_obj ))) return false;
        String encodedQuoterID = this.getEncodedQuoterID();
        String encodedQuoterID_obj = obj.getEncodedQuoterID();
        if (encodedQuoterID != encodedQuoterID_obj && (encodedQuoterID == null ||
            encodedQuoterID_obj == null || !encodedQuoterID.equals( encodedQuoterID_obj ))) return false;
        String quoterAllocationStrategy = this.getQuoterAllocationStrategy();
        String quoterAllocationStrategy_obj = obj.getQuoterAllocationStrategy();
        if (quoterAllocationStrategy != quoterAllocationStrategy_obj && (quoterAllocationStrategy == null ||
            quoterAllocationStrategy_obj == null || !quoterAllocationStrategy.equals( quoterAllocationStrategy_obj ))) return false;
        char quoteType = this.getQuoteType();
        char quoteType_obj = obj.getQuoteType();
        if( quoteType != quoteType_obj ) return false;
        char sourceType = this.getSourceType();
        char sourceType_obj = obj.getSourceType();
        if( sourceType != sourceType_obj ) return false;
        long createdTime = this.getCreatedTime();
        long createdTime_obj = obj.getCreatedTime();
        if( createdTime != createdTime_obj ) return false;
        String message = this.getMessage();
        String message_obj = obj.getMessage();
        if (message != message_obj && (message == null ||
            message_obj == null || !message.equals( message_obj ))) return false;
        String customRequesterInfo = this.getCustomRequesterInfo();
        String customRequesterInfo_obj = obj.getCustomRequesterInfo();
        if (customRequesterInfo != customRequesterInfo_obj && (customRequesterInfo == null ||
            customRequesterInfo_obj == null || !customRequesterInfo.equals( customRequesterInfo_obj ))) return false;
        String customQuoterInfo = this.getCustomQuoterInfo();
        String customQuoterInfo_obj = obj.getCustomQuoterInfo();
        if (customQuoterInfo != customQuoterInfo_obj && (customQuoterInfo == null ||
            customQuoterInfo_obj == null || !customQuoterInfo.equals( customQuoterInfo_obj ))) return false;
        int flags = this.getFlags();
        int flags_obj = obj.getFlags();
        if( flags != flags_obj ) return false;
        NodePKSet allowedViewingNodes = this.getAllowedViewingNodes();
        NodePKSet allowedViewingNodes_obj = obj.getAllowedViewingNodes();
        if (allowedViewingNodes != allowedViewingNodes_obj && (allowedViewingNodes == null ||
            allowedViewingNodes_obj == null || !allowedViewingNodes.equals( allowedViewingNodes_obj ))) return false;

        return true;
    }


    public int hashCode()
    {
        // 0 marks a hash that has not been computed yet, which is why hashCodeImpl never returns
        // 0.
        if (_hash == 0)
            _hash = hashCodeImpl();
        return _hash;
    }


    private int hashCodeImpl()
    {
        // Folds each property into a 64-bit accumulator as h = (h * 29) ^ propertyHash, in the
        // same property order as equalsImpl. Nulls count as 0, booleans as 1 or 0, and chars by
        // their code. Starting from 70 with a null PK, the first step gives 70 * 29 ^ 0 = 2030.
        int prime = 29;
        long h = 70;
        // Values are read through getters, so computing the hash also runs the non-constant read
        // checks.
        QuotePK pk = getPK();
        h = h * prime ^ (pk == null ? 0 : pk.hashCode());
        QuoteRequestPK quoteRequest = getQuoteRequest();
        h = h * prime ^ (quoteRequest == null ? 0 : quoteRequest.hashCode());
        NodePK requestingNode = getRequestingNode();
        h = h * prime ^ (requestingNode == null ? 0 : requestingNode.hashCode());
        String encodedRequesterID = getEncodedRequesterID();
        h = h * prime ^ (encodedRequesterID == null ? 0 : encodedRequesterID.hashCode());
        String requesterAllocationStrategy = getRequesterAllocationStrategy();
        h = h * prime ^ (requesterAllocationStrategy == null ? 0 : requesterAllocationStrategy.hashCode());
        long settlementTime = getSettlementTime();
        // A long contributes (int)(v ^ (v >>> 32)). For v = 2^32 + 5, v >>> 32 is 1, so the
        // contribution is the low half of v ^ 1, which is 4.
        h = h * prime ^ (int)(settlementTime ^ (settlementTime >>> 32));
        Currency amountCurrency = getAmountCurrency();
        h = h * prime ^ (amountCurrency == null ? 0 : amountCurrency.hashCode());
        Currency counterCurrency = getCounterCurrency();
        h = h * prime ^ (counterCurrency == null ? 0 : counterCurrency.hashCode());
        boolean rateInverted = isRateInverted();
        h = h * prime ^ (rateInverted ? 1 : 0);
        DecimalValue amount = getAmount();
        h = h * prime ^ (amount == null ? 0 : amount.hashCode());
        EdgePKList edges = getEdges();
        h = h * prime ^ (edges == null ? 0 : edges.hashCode());
        NodePKList hostNodes = getHostNodes();
        h = h * prime ^ (hostNodes == null ? 0 : hostNodes.hashCode());
        NodePKList clientNodes = getClientNodes();
        h = h * prime ^ (clientNodes == null ? 0 : clientNodes.hashCode());
        int quoteFromClientMask = getQuoteFromClientMask();
        h = h * prime ^ quoteFromClientMask;
        ImmutableDecimalValueList bidRates = getBidRates();
        h = h * prime ^ (bidRates == null ? 0 : bidRates.hashCode());
        ImmutableDecimalValueList bidCounterAmounts = getBidCounterAmounts();
        h = h * prime ^ (bidCounterAmounts == null ? 0 : bidCounterAmounts.hashCode());
        boolean bestBid = isBestBid();
        h = h * prime ^ (bestBid ? 1 : 0);
        BalanceAdjustmentPK bidAccepted = getBidAccepted();
        h = h * prime ^ (bidAccepted == null ? 0 : bidAccepted.hashCode());
        ImmutableDecimalValueList offerRates = getOfferRates();
        h = h * prime ^ (offerRates == null ? 0 : offerRates.hashCode());
        ImmutableDecimalValueList offerCounterAmounts = getOfferCounterAmounts();
        h = h * prime ^ (offerCounterAmounts == null ? 0 : offerCounterAmounts.hashCode());
        boolean bestOffer = isBestOffer();
        h = h * prime ^ (bestOffer ? 1 : 0);
        BalanceAdjustmentPK offerAccepted = getOfferAccepted();
        h = h * prime ^ (offerAccepted == null ? 0 : offerAccepted.hashCode());
        Currency markupBaseCurrency = getMarkupBaseCurrency();
        h = h * prime ^ (markupBaseCurrency == null ? 0 : markupBaseCurrency.hashCode());
        ImmutableDecimalValueList markups = getMarkups();
        h = h * prime ^ (markups == null ? 0 : markups.hashCode());
        char state = getState();
        h = h * prime ^ state;
        char freezeReason = getFreezeReason();
        h = h * prime ^ freezeReason;
        long frozenTime = getFrozenTime();
        h = h * prime ^ (int)(frozenTime ^ (frozenTime >>> 32));
        long requesterAcceptedTime = getRequesterAcceptedTime();
        h = h * prime ^ (int)(requesterAcceptedTime ^ (requesterAcceptedTime >>> 32));
        long acceptanceExpirationTime = getAcceptanceExpirationTime();
        h = h * prime ^ (int)(acceptanceExpirationTime ^ (acceptanceExpirationTime >>> 32));
        long confirmationExpirationTime = getConfirmationExpirationTime();
        h = h * prime ^ (int)(confirmationExpirationTime ^ (confirmationExpirationTime >>> 32));
        SessionRecordPK session = getSession();
        h = h * prime ^ (session == null ? 0 : session.hashCode());
        UserPK user = getUser();
        h = h * prime ^ (user == null ? 0 : user.hashCode());
        NodePK node = getNode();
        h = h * prime ^ (node == null ? 0 : node.hashCode());
        String encodedQuoterID = getEncodedQuoterID();
        h = h * prime ^ (encodedQuoterID == null ? 0 : encodedQuoterID.hashCode());
        String quoterAllocationStrategy = getQuoterAllocationStrategy();
        h = h * prime ^ (quoterAllocationStrategy == null ? 0 : quoterAllocationStrategy.hashCode());
        char quoteType = getQuoteType();
        h = h * prime ^ quoteType;
        char sourceType = getSourceType();
        h = h * prime ^ sourceType;
        long createdTime = getCreatedTime();
        h = h * prime ^ (int)(createdTime ^ (createdTime >>> 32));
        String message = getMessage();
        h = h * prime ^ (message == null ? 0 : message.hashCode());
        String customRequesterInfo = getCustomRequesterInfo();
        h = h * prime ^ (customRequesterInfo == null ? 0 : customRequesterInfo.hashCode());
        String customQuoterInfo = getCustomQuoterInfo();
        h = h * prime ^ (customQuoterInfo == null ? 0 : customQuoterInfo.hashCode());
        int flags = getFlags();
        h = h * prime ^ flags;
        NodePKSet allowedViewingNodes = getAllowedViewingNodes();
        h = h * prime ^ (allowedViewingNodes == null ? 0 : allowedViewingNodes.hashCode());

        // Folds the upper 32 bits into the lower 32 before truncating. A result of 0 is replaced
        // by 70, so it can never be taken for an empty cache.
        h= (h >>> 32) ^ h;
        return (int) h != 0 ? (int) h : 70;

    }


    /**
     *  Prints this object's value as XML
     *
     *  @return value of this object as XML
     */
    public String toString()
    {
        return XMLUtil.getXMLFragment( this );
    }


    public String defaultElementName()
    {
        return "Quote";
    }


    public void encodeToElement( DOMEncoder encoder, Element element )
    {
        encoder.encodeAsJavaBean( element, this );
    }


    public static Object decodeFromElement(
        DOMDecoder decoder, Element element )
    {
        // Static counterpart of encodeToElement. It asks the decoder to build a QuoteImpl as a
        // JavaBean.
        return decoder.decodeAsJavaBean( element, QuoteImpl.class );
    }

    /**
     * Transient cache, so it is not kept by Java serialization. It is rebuilt on first use.
     */
    private transient ParticipantInfo _requesterInfo;


    public ParticipantInfo getRequesterInfo() {
        // Built on the first call from the encoded ID. It stays null while the ID is null, so
        // callers must handle a null result. setEncodedRequesterID clears it.
        if( _requesterInfo == null && getEncodedRequesterID() != null ) {
	        _requesterInfo = new ParticipantInfo( getEncodedRequesterID() );
        }
        return _requesterInfo;
    }


    public boolean isQuoteFromClient( int hop ) {
        // Valid hops run from 0 to edges.size() - 1, and any other hop throws. With mask 5 (binary
        // 101), hops 0 and 2 are true and hop 1 is false.
        if( hop < 0 || hop >= getEdges().size() ) {
            throw new IllegalArgumentException( "index out of range" );
        }
        return ((getQuoteFromClientMask() >>> hop) & 1) == 1;
    }


    /**
     * Membership string for setState. getStateName gives names for the Quote state constants.
     */
    public static final String ALLOWED_STATES = "APF";


    /**
     * Membership string for setFreezeReason. Its ten characters, including the leading space, are
     * the only codes accepted.
     */
    public static final String ALLOWED_FREEZE_REASONS = " udrcpaxsl";



    private ImmutableDecimalValueList fixRates( ImmutableDecimalValueList rates )
    {
        // Accepts at most 32 rates and needs both currencies, even for an empty list.
        if( rates.size() > 32 )
            throw new IllegalArgumentException
                ("Quote cannot have more than 30 hops");
        if( getAmountCurrency() == null || getCounterCurrency() == null )
            throw new IllegalStateException
                ("amountCurrency and counterCurrency must be set before rates");
        // Non-inverted rates get Units.get(amount, -1, counter, 1), and inverted rates swap the
        // two currencies. With amount A and counter C, inverting turns Units.get(A, -1, C, 1) into
        // Units.get(C, -1, A, 1).
        Units units = isRateInverted() ?
            Units.get( getCounterCurrency(), -1, getAmountCurrency(), 1 ) :
            Units.get( getAmountCurrency(), -1, getCounterCurrency(), 1 );
        // Rates must be strictly positive, so zero throws just like a negative value.
        return getList( rates, units, false, "All rates must be positive" );
    }

    private ImmutableDecimalValueList getList
        ( ImmutableDecimalValueList list, Units units, boolean canBeZero,
        String messageIfNegative)
    {
        // Works in two passes. The first validates signs and notes whether any entry's units are
        // missing or differ from the expected ones. Only then is a new list built, so a list whose
        // entries already match is returned unchanged, without copying.
        boolean needToFixUnits = false;
        int n = list.size();
        for( int i = 0; i < n; i++ )
        {
            DecimalValue value = list.get( i );
            // A negative value always throws. Zero throws only when canBeZero is false, which
            // holds for rates and counter amounts but not for markups.
            if( (value.signum() < 0 ) || (!canBeZero && value.signum()==0) )
            {
                throw new IllegalArgumentException(messageIfNegative);
            }
            Units quoteUnits = value.getUnits();
            if( quoteUnits == null || !quoteUnits.equals( units ) )
            {
                // missing or different units: values get the expected units joined
                needToFixUnits = true;
            }
        }
        if( !needToFixUnits ) return list;
        DecimalValue[] array = new DecimalValue[ n ];
        for( int i = 0; i < n; i++ )
        {
            DecimalValue value = list.get( i );
            // Once any entry needs fixing, every entry goes through joinUnits, including entries
            // whose units already matched.
            array[ i ] = value.joinUnits( units );
        }
        return new ImmutableDecimalValueList( array );
    }



    /**
     * Returns index 0 of the bid rates, or null for an empty list. The Taker variant reads the
     * last index, so for a one-entry list both return the same value.
     */
    public DecimalValue getBidRateNearestMaker() {
        ImmutableDecimalValueList rates = getBidRates();
        if( rates.isEmpty() ) return null;
        return rates.get( 0 );
    }


    /**
     * Returns the last bid rate, the same entry that format shows as the best bid rate.
     */
    public DecimalValue getBidRateNearestTaker() {
        ImmutableDecimalValueList rates = getBidRates();
        if( rates.isEmpty() ) return null;
        return rates.get( rates.size() - 1 );
    }


    private ImmutableDecimalValueList fixCtrAmts
        ( ImmutableDecimalValueList amounts )
    {
        // Counter amounts are limited to 32 entries and carry counter-currency units. Zero or
        // negative amounts throw.
        if( amounts.size() > 32 )
        {
            throw new IllegalArgumentException
                ("Quote cannot have more than 30 hops");
        }
        if( getCounterCurrency() == null )
        {
            throw new IllegalStateException
                ("counterCurrency must be set before bidCounterAmounts and " +
                    "offerCounterAmounts");
        }
        return getList( amounts, Units.get( getCounterCurrency(), 1), false,
            "All counter amounts must be positive");
    }


    /**
     * Returns index 0 of the bid counter amounts, or null when the list is empty.
     */
    public DecimalValue getBidCounterAmountNearestMaker() {
        ImmutableDecimalValueList amts = getBidCounterAmounts();
        if( amts.isEmpty() ) return null;
        return amts.get( 0 );
    }


    /**
     * Returns the last bid counter amount, which format also uses as the best bid counter amount.
     */
    public DecimalValue getBidCounterAmountNearestTaker() {
        ImmutableDecimalValueList amts = getBidCounterAmounts();
        if( amts.isEmpty() ) return null;
        return amts.get( amts.size() - 1 );
    }


    /**
     * Returns index 0 of the offer rates, or null when the list is empty.
     */
    public DecimalValue getOfferRateNearestMaker() {
        ImmutableDecimalValueList rates = getOfferRates();
        if( rates.isEmpty() ) return null;
        return rates.get( 0 );
    }


    /**
     * Returns the last offer rate, which format shows as the best offer rate.
     */
    public DecimalValue getOfferRateNearestTaker() {
        ImmutableDecimalValueList rates = getOfferRates();
        if( rates.isEmpty() ) return null;
        return rates.get( rates.size() - 1 );
    }


    public DecimalValue getRateNearestMaker() {
        // Chooses the side by acceptance: bid if bidAccepted is set, otherwise offer if
        // offerAccepted is set, otherwise null. An accepted side with an empty rate list also
        // yields null.
        if (getBidAccepted() != null)
            return getBidRateNearestMaker();
        if (getOfferAccepted() != null)
            return getOfferRateNearestMaker();
        return null;
    }


    public DecimalValue getRateNearestTaker() {
        // Same side choice as getRateNearestMaker, but returns the last entry of the chosen rate
        // list.
        if (getBidAccepted() != null)
            return getBidRateNearestTaker();
        if (getOfferAccepted() != null)
            return getOfferRateNearestTaker();
        return null;
    }


    public DecimalValue getOfferCounterAmountNearestMaker() {
        // Returns index 0 of the offer counter amounts, or null when the list is empty.
        ImmutableDecimalValueList amts = getOfferCounterAmounts();
        if( amts.isEmpty() ) return null;
        return amts.get( 0 );
    }


    public DecimalValue getOfferCounterAmountNearestTaker() {
        // Returns the last offer counter amount, the one format uses as the best offer counter
        // amount.
        ImmutableDecimalValueList amts = getOfferCounterAmounts();
        if( amts.isEmpty() ) return null;
        return amts.get( amts.size() - 1 );
    }


    public static String getStateName( char s ) {
        String result;
        // Maps the three Quote state constants to their names. An unmatched char gets its hex code
        // appended, so an unmatched code 255 gives STATE_UNKNOWN[0xff].
        switch( s ) {
            case Quote.STATE_PENDING_CONFIRMATION:
                result = "STATE_PENDING_CONFIRMATION";
                break;
            case Quote.STATE_ACTIVE:
                result = "STATE_ACTIVE";
                break;
            case Quote.STATE_FROZEN:
                result = "STATE_FROZEN";
                break;
            default:
                result = "STATE_UNKNOWN[0x" + Integer.toHexString( s ) + ']';
        }
        return result;
    }


    public static String getFreezeReasonName( char freezeReason )
    {
        String result;
        // Same scheme for the ten freeze-reason constants, giving FREEZE_REASON_UNKNOWN with the
        // hex code for anything else.
        switch( freezeReason ) {
            case Quote.FREEZE_REASON_NOT_YET_FROZEN:
                result = "FREEZE_REASON_NOT_YET_FROZEN";
                break;
            case Quote.FREEZE_REASON_USER_CANCELED:
                result = "FREEZE_REASON_USER_CANCELED";
                break;
            case Quote.FREEZE_REASON_DECLINE:
                result = "FREEZE_REASON_DECLINE";
                break;
            case Quote.FREEZE_REASON_REQUEST_FROZEN:
                result = "FREEZE_REASON_REQUEST_FROZEN";
                break;
            case Quote.FREEZE_REASON_CONFIRMATION_DENIED:
                result = "FREEZE_REASON_CONFIRMATION_DENIED";
                break;
            case Quote.FREEZE_REASON_CONFIRMATION_EXPIRATION:
                result = "FREEZE_REASON_CONFIRMATION_EXPIRATION";
                break;
            case Quote.FREEZE_REASON_ACCEPTED:
                result = "FREEZE_REASON_ACCEPTED";
                break;
            case Quote.FREEZE_REASON_ACCEPTANCE_EXPIRATION:
                result = "FREEZE_REASON_ACCEPTANCE_EXPIRATION";
                break;
            case Quote.FREEZE_REASON_SLOW_LINK:
                result = "FREEZE_REASON_SLOW_LINK";
                break;
            case Quote.FREEZE_REASON_LOGOUT:
                result = "FREEZE_REASON_LOGOUT";
                break;
            default:
                result = "FREEZE_REASON_UNKNOWN[0x" +
                    Integer.toHexString( freezeReason ) + ']';
        }
        return result;
    }


    public NodePK getNodeNearerQuoter( NodePK node ) {
        // Searches path indices from the requester end (hosts.size()) down to 1 and returns the
        // node one step toward index 0. A node at index 0, or one not on the path, gives null.
        // Because the search runs downward, the match nearest the requester wins if a node appears
        // twice.
        int nodes = getHostNodes().size();
        for( int i = nodes; i >= 1; i-- )
            if( getPathNode( i ).equals( node ) )
                return getPathNode( i - 1 );
        return null;
    }


    public NodePK getNodeNearerRequester( NodePK node ) {
        // Searches indices 0 to hosts.size() - 1 and returns the node at the next index. The node
        // at the requester end, or one not on the path, gives null, and the match nearest the
        // quoter wins.
        int nodes = getHostNodes().size();
        for( int i = 0; i < nodes; i++ )
            if( getPathNode( i ).equals( node ) )
                return getPathNode( i + 1 );
        return null;
    }


    public NodePK getNodeNearestQuoter() {
        // Path index 0. It is null when there are no host nodes.
        return getPathNode( 0 );
    }


    public NodePK getNodeNearestRequester() {
        // Last path index, equal to the number of host nodes, so a path with n host entries has n
        // + 1 positions.
        int nodes = getHostNodes().size();
        return getPathNode( nodes );
    }


    public NodePK getPathNode( int index )
    {
        // Index 0 takes hop 0's client node when that hop is quoted from the client, and its host
        // node otherwise. Index k > 0 reads hop k-1 from the opposite list. Example: hosts [H0,
        // H1], clients [C0, C1] and mask binary 01 give the path C0, H0, C1.
        NodePKList hosts = getHostNodes();
        // An empty host list returns null before any mask lookup. Otherwise isQuoteFromClient
        // throws if the edge list is shorter than the hop being read.
        if( hosts.size() == 0 ) return null;
        NodePKList clients = getClientNodes();
        if( index == 0 )
        {
            return (isQuoteFromClient( 0 ) ? clients : hosts).get( 0 );
        }
        else
        {
            return (isQuoteFromClient( index - 1 ) ? hosts : clients)
                .get( index - 1 );
        }
    }


    /**
     * Transient cache of the parsed quoter ID. setEncodedQuoterID clears it, and it is not kept by
     * Java serialization.
     */
    private transient ParticipantInfo _quoterInfo;


    public ParticipantInfo getQuoterInfo() {
        // Built on first use from the encoded quoter ID. It stays null while that ID is null.
        if( _quoterInfo == null && getEncodedQuoterID() != null ) {
	        _quoterInfo = new ParticipantInfo( getEncodedQuoterID() );
        }
        return _quoterInfo;
    }


    /**
     * Membership string for setQuoteType. It has three accepted codes, matching the three that
     * getQuoteTypeName and format recognize.
     */
    public static final String ALLOWED_QUOTE_TYPES = "TID";


    public static String getQuoteTypeName( char q ) {
        String result;
        // An unmatched char produces QUOTE_TYPE_UNKNOWN with its hex code, following the same
        // scheme as getStateName.
        switch( q ) {
            case Quote.QUOTE_TYPE_TRADEABLE:
                result = "QUOTE_TYPE_TRADEABLE";
                break;
            case Quote.QUOTE_TYPE_INDICATIVE:
                result = "QUOTE_TYPE_INDICATIVE";
                break;
            case Quote.QUOTE_TYPE_DECLINE:
                result = "QUOTE_TYPE_DECLINE";
                break;
            default:
                result = "QUOTE_TYPE_UNKNOWN[0x" + Integer.toHexString( q ) + ']';
        }
        return result;
    }


    /**
     * Membership string for setSourceType, with two accepted codes.
     */
    public static final String ALLOWED_SOURCE_TYPES = "MA";

    public static String getSourceTypeName(char s)
    {
        String result;
        // Names the two source-type constants; anything else becomes SOURCE_TYPE_UNKNOWN with its
        // hex code.
        switch( s ) {
            case Quote.SOURCE_TYPE_MANUAL:
                result = "SOURCE_TYPE_MANUAL";
                break;
            case Quote.SOURCE_TYPE_AUTOMATED:
                result = "SOURCE_TYPE_AUTOMATED";
                break;
            default:
                result = "SOURCE_TYPE_UNKNOWN[0x" +
                    Integer.toHexString( s ) + ']';
        }
        return result;
    }


    /**
     * Built once in the static block below. format synchronizes on it unless it implements
     * Immutable.
     */
    private static final FastMessageFormat summaryFmt;

    static
    {
        {
            TimeZone tz;
            try
            {
                // The time zone name comes from the Res bundle. The literal "default" selects the
                // JVM default zone, and any other name goes to TimeZone.getTimeZone, which returns
                // GMT for IDs it does not recognize.
                String tzName = Res.getBundle().getString( Res.TIME_FMT_TZ );
                tz = "default".equals( tzName ) ? TimeZone.getDefault() :
                    TimeZone.getTimeZone( tzName );
            }
            catch( RuntimeException re )
            {
                // A lookup failure shows up as a RuntimeException. The stack trace is printed and
                // UTC is used, so class initialization still completes.
                re.printStackTrace();
                tz = TimeZone.getTimeZone( "UTC" );
            }
            FastMessageFormat msgFmt;
            try
            {
                // The pattern also comes from the bundle, and it receives the positional arguments
                // built in format.
                String pattern =
                    Res.getBundle().getString( Res.SUMMARY_FMT );
                msgFmt = new FastMessageFormat( pattern, tz );
            }
            catch( RuntimeException re )
            {
                // On failure the format falls back to a fixed text naming the bad resource key, so
                // summaries still render and class initialization does not fail.
                re.printStackTrace();
                msgFmt = new FastMessageFormat
                    ("resource '" + Res.SUMMARY_FMT + "' invalid" );
            }
            summaryFmt = msgFmt;
        }
    }


    /**
     * Boxed placeholders in format's argument array: 0.0 where a rate or counter amount is
     * missing, and -1.0 where the amount is missing.
     */
    private static final Double DOUBLE_ZERO = 0d;
    private static final Double DOUBLE_MINUS_ONE = -1d;

    public String getSummary( QuoteRequest qr, Node requesterNode,
        User requesterUser, BalanceAdjustment acceptorCashTransfer,
        Node quoterNode, User quoterUser )
    {
        // Uses the shared summaryFmt. The entity arguments may be null, in which case format falls
        // back to keys, toString values or empty strings.
        return format( summaryFmt, qr, requesterNode, requesterUser,
            acceptorCashTransfer, quoterNode, quoterUser );
    }


    /**
     * Formats this quote's properties with the given format; a format that
     * is not immutable is used while holding its lock.
     */
    public String format( Format fmt, QuoteRequest qr, Node requesterNode,
        User requesterUser, BalanceAdjustment acceptorCashTransfer,
        Node quoterNode, User quoterUser )
    {
        int typeInt;
        {
            // Quote type becomes 0, 1 or 2 for the tradeable, indicative and decline constants,
            // and -1 for any other char.
            char qt = getQuoteType();
            switch( qt )
            {
                case Quote.QUOTE_TYPE_TRADEABLE:
                    typeInt = 0;
                    break;
                case Quote.QUOTE_TYPE_INDICATIVE:
                    typeInt = 1;
                    break;
                case Quote.QUOTE_TYPE_DECLINE:
                    typeInt = 2;
                    break;
                default:
                    typeInt = -1;
            }
        }
        // The best values shown are the last entries of each list, the ones the NearestTaker
        // helpers return. An empty list leaves the value null, which later becomes "" in the text
        // position and 0.0 in the numeric one.
        DecimalValue bestBidRate = null;
        {
            ImmutableDecimalValueList lst = getBidRates();
            if( !lst.isEmpty() ) bestBidRate = lst.get( lst.size() - 1 );
        }
        DecimalValue bestBidCounterAmt = null;
        {
            ImmutableDecimalValueList lst = getBidCounterAmounts();
            if( !lst.isEmpty() )
                bestBidCounterAmt = lst.get( lst.size() - 1 );
        }
        DecimalValue bestOfferRate = null;
        {
            ImmutableDecimalValueList lst = getOfferRates();
            if( !lst.isEmpty() ) bestOfferRate = lst.get( lst.size() - 1 );
        }
        DecimalValue bestOfferCounterAmt = null;
        {
            ImmutableDecimalValueList lst = getOfferCounterAmounts();
            if( !lst.isEmpty() )
                bestOfferCounterAmt = lst.get( lst.size() - 1 );
        }
        // Both acceptance strings use the acceptor cash-transfer summary when one is given, and
        // the key's toString otherwise. A side that is not accepted stays "".
        String bidAccepted = "";
        if( getBidAccepted() != null ) {
            if( acceptorCashTransfer != null )
                bidAccepted = acceptorCashTransfer.getSummary( null, null, null );
            else
                bidAccepted = getBidAccepted().toString();
        }
        String offerAccepted = "";
        if( getOfferAccepted() != null ) {
            if( acceptorCashTransfer != null )
                offerAccepted = acceptorCashTransfer.getSummary( null, null, null );
            else
                offerAccepted = getOfferAccepted().toString();
        }
        // The 49 positions, 0 to 48, are fixed: the summary pattern refers to them by index, so
        // inserting or reordering an entry shifts every later reference. Position 1 dereferences
        // the quote request key without a null check, and the amount and counter currencies are
        // also dereferenced, so all three must be set. Position 30 is 1 only while freezeReason is
        // FREEZE_REASON_NOT_YET_FROZEN.
        Object[] tempArgs = {
                getPK() == null ? -1 : getPK().getLockOrderMinor(),
                getQuoteRequest().getLockOrderMinor(),
                qr == null ? getQuoteRequest().toString() :
                    qr.getSummary( requesterNode, requesterUser ),
                getNodeNearestRequester() == null ? -1 :
                    getNodeNearestRequester().getLockOrderMinor(),
                requesterNode == null ?
                    (getNodeNearestRequester() == null ? "" :
                        getNodeNearestRequester().toString() ) : requesterNode.getShortName(),
                requesterNode == null ?
                    (getNodeNearestRequester() == null ? "" :
                        getNodeNearestRequester().toString() ) : requesterNode.getLongName(),
                new Date( getSettlementTime() ),
                getAmountCurrency().getName(),
                getAmountCurrency().getLongName(),
                getAmountCurrency().getCountryName(),
                getCounterCurrency().getName(),
                getCounterCurrency().getLongName(),
                getCounterCurrency().getCountryName(),
                isRateInverted() ? 1 : 0,
                getAmount() == null ? "??" :
                    getAmount().toString( DecimalValueFormat.MONEY_WITH_UNITS ),
                getAmount() == null ? DOUBLE_MINUS_ONE : getAmount().doubleValue(),
                bestBidRate == null ? "" :
                    bestBidRate.toString( DecimalValueFormat.WITH_UNITS ),
                bestBidRate == null ? DOUBLE_ZERO : bestBidRate.doubleValue(),
                bestBidCounterAmt == null ? "" :
                    bestBidCounterAmt.toString( DecimalValueFormat.MONEY_WITH_UNITS ),
                bestBidCounterAmt == null ? DOUBLE_ZERO : bestBidCounterAmt.doubleValue(),
                isBestBid() ? 1 : 0,
                getBidAccepted() == null ? -1 : getBidAccepted().getLockOrderMinor(),
                bidAccepted,
                bestOfferRate == null ? "" :
                    bestOfferRate.toString( DecimalValueFormat.WITH_UNITS ),
                bestOfferRate == null ? DOUBLE_ZERO : bestOfferRate.doubleValue(),
                bestOfferCounterAmt == null ? "" :
                    bestOfferCounterAmt.toString( DecimalValueFormat.MONEY_WITH_UNITS ),
                bestOfferCounterAmt == null ? DOUBLE_ZERO : bestOfferCounterAmt.doubleValue(),
                isBestOffer() ? 1 : 0,
                getOfferAccepted() == null ? -1 : getOfferAccepted().getLockOrderMinor(),
                offerAccepted,
                getFreezeReason() == Quote.FREEZE_REASON_NOT_YET_FROZEN ? 1 : 0,
                new Date( getFrozenTime() ),
                getRequesterAcceptedTime(),
                new Date( getRequesterAcceptedTime() ),
                getAcceptanceExpirationTime(),
                new Date( getAcceptanceExpirationTime() ),
                getConfirmationExpirationTime(),
                new Date( getConfirmationExpirationTime() ),
                getSession() == null ? -1 : getSession().getLockOrderMinor(),
                getUser() == null ? -1 : getUser().getLockOrderMinor(),
                quoterUser == null ? (getUser() == null ? "" : getUser().toString()) : quoterUser.getLoginName(),
                getNodeNearestQuoter() == null ? -1 : getNodeNearestQuoter().getLockOrderMinor(),
                quoterNode == null ?
                    (getNodeNearestQuoter() == null ? "" : getNodeNearestQuoter().toString()) : quoterNode.getShortName(),
                quoterNode == null ?
                    (getNodeNearestQuoter() == null ? "" : getNodeNearestQuoter().toString()) : quoterNode.getLongName(),
                typeInt,
                new Date( getCreatedTime() ),
                getMessage(),
                getCustomRequesterInfo(),
                getCustomQuoterInfo(),};
        // A format marked Immutable is used directly. Other formats, such as java.text formats,
        // are not synchronized, so the call locks on the format object itself and every caller
        // sharing it is serialized.
        if( fmt instanceof Immutable )
            return fmt.format(tempArgs);
        String result;
        synchronized( fmt )
        {
            result = fmt.format(tempArgs);
        }
        return result;
    }
}
