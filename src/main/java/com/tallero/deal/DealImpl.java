/*
 * Holds one matched trade as a mutable business object: primary key, trade and spot days, a type
 * code, symbol and swap spec, the aggressor and non-aggressor sides, financial legs, and the
 * routing path made of edges, host nodes, client nodes and flows. Each setter checks access,
 * validates or normalises its input, and wraps the assignment in a before/after change
 * notification pair inherited from AbstractBusinessObject. The same fields travel through three
 * encodings that each list them in a fixed order: Externalizable streams, a versioned packed form
 * handled by the nested packer, and a JavaBean-style XML element. Equality compares every field
 * after a cached-hash shortcut, and the hash is computed lazily and cached. Derived helpers decode
 * the swap spec, build participant info from the encoded IDs, pick path nodes from a bit mask, and
 * format a summary with a shared, resource-configured message format.
 */
package com.tallero.deal;

import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.order.OrderPK;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.room.RoomPK;
import com.tallero.swap.SwapSpec;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Day;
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

public class DealImpl extends AbstractBusinessObject implements Deal, Externalizable, Packable, DOMCustomRecreatable
{
    /**
     * Taken from SerialVersionHelper for this class when the class loads; the XOR with 0L leaves
     * the helper's value unchanged.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(DealImpl.class)^0L;

    /**
     * Written as the first int of every packed non-null Deal; _readPackedImpl rejects any other
     * value except the separate null marker, so a change to the packed field list or order needs a
     * new value here.
     */
    static final int PACKED_FORM_VERSION = -840303979;

    private DealPK _pk;
    /**
     * Milliseconds value; format turns it into a java.util.Date for the summary, and hashCodeImpl
     * folds its two 32-bit halves together.
     */
    private long _tradeTime;
    private Day _tradeDay;
    private Day _spotDay;
    /**
     * One of the characters in ALLOWED_TYPES whenever it is assigned through setType; the package
     * constructor and the packed reader store it without that check.
     */
    private char _type;
    private String _symbol;
    /**
     * Null stands for spot: setSwapSpec turns "SPOT" into null and getDecodedSwapSpec turns null
     * back into SwapSpec.SPOT.
     */
    private String _swapSpec;
    private CurrencyPairPK _currencyPair;
    private boolean _currencyPairInverted;
    private RoomPK _room;
    private OrderPK _aggressorOrder;
    private NodePK _aggressorNode;
    /**
     * Through the setter this is non-null and 1 to 50 characters long; getAggressorInfo builds its
     * cached ParticipantInfo from it.
     */
    private String _encodedAggressorID;
    private PostTradeInstructionPK _aggressorAllocationInstruction;
    private OrderPK _nonAggressorOrder;
    private NodePK _nonAggressorNode;
    private String _encodedNonAggressorID;
    private PostTradeInstructionPK _nonAggressorAllocationInstruction;
    private boolean _aggressorBuying;
    /**
     * Never null after setFinancials, which substitutes the EMPTY list; the first entry is read as
     * the maker leg and the last as the taker leg.
     */
    private ImmutableDealFinancialsList _financials;
    private String _fixData;
    private EdgePKList _edges;
    private NodePKList _hostNodes;
    private NodePKList _clientNodes;
    /**
     * Bit i, counted from the least significant bit, tells whether the client node of edge i lies
     * nearer the non-aggressor; isClientNearerNonAggressor and getPathNode read it, and an int
     * holds bits for edge indexes 0 to 31.
     */
    private int _clientNearerNonAggressorMask;
    private FlowPKList _flows;
    /**
     * These three property maps, like the two allocation instructions, are read and written under
     * the non-const property checks, while every other field uses the const write check and an
     * unchecked getter.
     */
    private ImmutableProperties _superProperties;
    private ImmutableProperties _nonAggressorProperties;
    private ImmutableProperties _aggressorProperties;

    /**
     * Leaves every field at its Java default; readExternal and _readPackedImpl fill the instance
     * afterwards, and Externalizable requires this public no-argument form to recreate objects
     * from a stream.
     */
    public DealImpl()
    {
    }

    public DealImpl(
        final DealPK pk,
        final long tradeTime,
        final Day tradeDay,
        final Day spotDay,
        final char type,
        final String symbol,
        final String swapSpec,
        final CurrencyPairPK currencyPair,
        final boolean currencyPairInverted,
        final RoomPK room,
        final OrderPK aggressorOrder,
        final NodePK aggressorNode,
        final String encodedAggressorID,
        final PostTradeInstructionPK aggressorAllocationInstruction,
        final OrderPK nonAggressorOrder,
        final NodePK nonAggressorNode,
        final String encodedNonAggressorID,
        final PostTradeInstructionPK nonAggressorAllocationInstruction,
        final boolean aggressorBuying,
        final ImmutableDealFinancialsList financials,
        final String fixData,
        final EdgePKList edges,
        final NodePKList hostNodes,
        final NodePKList clientNodes,
        final int clientNearerNonAggressorMask,
        final FlowPKList flows,
        final ImmutableProperties superProperties,
        final ImmutableProperties nonAggressorProperties,
        final ImmutableProperties aggressorProperties)
    {
        // Runs each setter in turn, so construction gets the same validation and normalisation as
        // later updates: for example an empty encoded aggressor ID or a type outside ALLOWED_TYPES
        // throws IllegalArgumentException and no object is returned, while null lists become their
        // EMPTY forms.
        setPK(pk);
        setTradeTime(tradeTime);
        setTradeDay(tradeDay);
        setSpotDay(spotDay);
        setType(type);
        setSymbol(symbol);
        setSwapSpec(swapSpec);
        setCurrencyPair(currencyPair);
        setCurrencyPairInverted(currencyPairInverted);
        setRoom(room);
        setAggressorOrder(aggressorOrder);
        setAggressorNode(aggressorNode);
        setEncodedAggressorID(encodedAggressorID);
        setAggressorAllocationInstruction(aggressorAllocationInstruction);
        setNonAggressorOrder(nonAggressorOrder);
        setNonAggressorNode(nonAggressorNode);
        setEncodedNonAggressorID(encodedNonAggressorID);
        setNonAggressorAllocationInstruction(nonAggressorAllocationInstruction);
        setAggressorBuying(aggressorBuying);
        setFinancials(financials);
        setFixData(fixData);
        setEdges(edges);
        setHostNodes(hostNodes);
        setClientNodes(clientNodes);
        setClientNearerNonAggressorMask(clientNearerNonAggressorMask);
        setFlows(flows);
        setSuperProperties(superProperties);
        setNonAggressorProperties(nonAggressorProperties);
        setAggressorProperties(aggressorProperties);
        // Applied only after every field is set; clone also ends at level 3, while readExternal
        // and the packed reader leave their instances at level 1.
        _setLockingLevel(3);
    }

    // assigns the fields directly, without validation or change notification, and takes the hash as given
    DealImpl(
        final DealPK pk,
        final long tradeTime,
        final Day tradeDay,
        final Day spotDay,
        final char type,
        final String symbol,
        final String swapSpec,
        final CurrencyPairPK currencyPair,
        final boolean currencyPairInverted,
        final RoomPK room,
        final OrderPK aggressorOrder,
        final NodePK aggressorNode,
        final String encodedAggressorID,
        final PostTradeInstructionPK aggressorAllocationInstruction,
        final OrderPK nonAggressorOrder,
        final NodePK nonAggressorNode,
        final String encodedNonAggressorID,
        final PostTradeInstructionPK nonAggressorAllocationInstruction,
        final boolean aggressorBuying,
        final ImmutableDealFinancialsList financials,
        final String fixData,
        final EdgePKList edges,
        final NodePKList hostNodes,
        final NodePKList clientNodes,
        final int clientNearerNonAggressorMask,
        final FlowPKList flows,
        final ImmutableProperties superProperties,
        final ImmutableProperties nonAggressorProperties,
        final ImmutableProperties aggressorProperties,
        final int hash)
    {
        // Values bypass the setters, so callers must hand them over already normalised (null
        // rather than "SPOT", EMPTY lists and maps rather than null, non-null fixData, lengths
        // within the setter limits); otherwise equals and hashCode would differ from a deal built
        // through the public constructor with the same input.
        _pk = pk;
        _tradeTime = tradeTime;
        _tradeDay = tradeDay;
        _spotDay = spotDay;
        _type = type;
        _symbol = symbol;
        _swapSpec = swapSpec;
        _currencyPair = currencyPair;
        _currencyPairInverted = currencyPairInverted;
        _room = room;
        _aggressorOrder = aggressorOrder;
        _aggressorNode = aggressorNode;
        _encodedAggressorID = encodedAggressorID;
        _aggressorAllocationInstruction = aggressorAllocationInstruction;
        _nonAggressorOrder = nonAggressorOrder;
        _nonAggressorNode = nonAggressorNode;
        _encodedNonAggressorID = encodedNonAggressorID;
        _nonAggressorAllocationInstruction = nonAggressorAllocationInstruction;
        _aggressorBuying = aggressorBuying;
        _financials = financials;
        _fixData = fixData;
        _edges = edges;
        _hostNodes = hostNodes;
        _clientNodes = clientNodes;
        _clientNearerNonAggressorMask = clientNearerNonAggressorMask;
        _flows = flows;
        _superProperties = superProperties;
        _nonAggressorProperties = nonAggressorProperties;
        _aggressorProperties = aggressorProperties;
        // The hash is stored unchecked, so it must be the value hashCodeImpl would give for these
        // fields, or 0 to have hashCode compute it on first use; a wrong non-zero value makes
        // equals reject an otherwise identical deal.
        _hash = hash;
    }

    public void copyFrom(final BusinessObject object)
    {
        // Computes the field differences from this deal to the argument with DealDelta and applies
        // them back onto this deal, so afterwards it carries the argument's values; the cast
        // throws ClassCastException if the argument is not a Deal.
        new DealDelta(this, (Deal) object).applyTo(this);
    }

    public Deal clone()
    {
        // Runs the non-const read check before copying, since the replica will carry the non-const
        // fields too; the copy itself is made by the superclass.
        checkNonConstPropertyRead();
        final DealImpl replica = (DealImpl) super.clone();
        // The replica's locking level is set to 3 whatever level the source had, matching the
        // public constructor.
        replica._setLockingLevel(3);
        return replica;
    }

    public PrimaryKey getPrimaryKey()
    {
        // Exposes the DealPK as the generic key type the business-object framework works with.
        return getPK();
    }

    public BusinessObjectDelta deltaTo(final BusinessObject object)
    {
        // deltaTo describes the change from this deal to the argument; the deltaFrom methods below
        // build the same kind of delta with the two deals in the opposite order.
        return new DealDelta(this, (Deal) object);
    }

    public BusinessObjectDelta deltaTo(final BusinessObject object, final long guidelinePropertyMask)
    {
        // The guideline mask is handed to DealDelta unchanged.
        return new DealDelta(this, (Deal) object, guidelinePropertyMask);
    }

    public BusinessObjectDelta deltaTo(final BusinessObject object, final boolean mergeNestedDelta)
    {
        // true passes a mask with every bit set; false passes a fixed mask with some bits cleared,
        // which DealDelta then receives as its guideline property mask.
        return new DealDelta(this, (Deal) object, mergeNestedDelta?-1L:-66969600L);
    }

    public BusinessObjectDelta deltaFrom(final BusinessObject object)
    {
        // Same delta as deltaTo called on the argument with this deal, so a.deltaFrom(b) and
        // b.deltaTo(a) describe one change.
        return new DealDelta((Deal) object, this);
    }

    public BusinessObjectDelta deltaFrom(final BusinessObject object, final long guidelinePropertyMask)
    {
        return new DealDelta((Deal) object, this, guidelinePropertyMask);
    }

    public BusinessObjectDelta deltaFrom(final BusinessObject object, final boolean mergeNestedDelta)
    {
        // Uses the same two masks as the boolean deltaTo, with the deals in reverse order.
        return new DealDelta((Deal) object, this, mergeNestedDelta?-1L:-66969600L);
    }

    public DealPK getPK()
    {
        return _pk;
    }

    public void setPK(final DealPK pk)
    {
        // Every setter follows this shape: an access check, then a before-change notification
        // whose returned guard is handed to the after-change notification in a finally block, so
        // the pair always fires, even when validation throws and the field keeps its old value.
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _pk = pk;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public long getTradeTime()
    {
        return _tradeTime;
    }

    public void setTradeTime(final long tradeTime)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _tradeTime = tradeTime;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public Day getTradeDay()
    {
        return _tradeDay;
    }

    public void setTradeDay(final Day tradeDay)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _tradeDay = tradeDay;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public Day getSpotDay()
    {
        return _spotDay;
    }

    public void setSpotDay(final Day spotDay)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _spotDay = spotDay;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public char getType()
    {
        return _type;
    }

    public void setType(final char type)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Accepts only characters found in ALLOWED_TYPES, for example 'y'; for 'q' indexOf
            // returns -1 and the exception is thrown before the field is touched.
            if (ALLOWED_TYPES.indexOf(type) < 0)
                throw new IllegalArgumentException("invalid type: "+type);
            _type = type;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public String getSymbol()
    {
        return _symbol;
    }

    public void setSymbol(final String symbol)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null is allowed; a 21-character symbol throws, while a 20-character one is stored.
            if (symbol!=null&&symbol.length()>20)
                throw new IllegalArgumentException("string '"+symbol+"' is too long, max allowed length is "+20);
            _symbol = symbol;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public String getSwapSpec()
    {
        return _swapSpec;
    }

    public void setSwapSpec(final String swapSpec)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Normalises the literal "SPOT" to null, so a deal set with "SPOT" and one set with
            // null compare and hash the same; any other string, including lower-case "spot", is
            // stored as given.
            _swapSpec = "SPOT".equals(swapSpec)?null:swapSpec;
            // Drops the cached decoded form so the next getDecodedSwapSpec call parses the new
            // value instead of returning the old one.
            _decodedSwapSpec = null;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public CurrencyPairPK getCurrencyPair()
    {
        return _currencyPair;
    }

    public void setCurrencyPair(final CurrencyPairPK currencyPair)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _currencyPair = currencyPair;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public boolean isCurrencyPairInverted()
    {
        return _currencyPairInverted;
    }

    public void setCurrencyPairInverted(final boolean currencyPairInverted)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _currencyPairInverted = currencyPairInverted;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public RoomPK getRoom()
    {
        return _room;
    }

    public void setRoom(final RoomPK room)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _room = room;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public OrderPK getAggressorOrder()
    {
        return _aggressorOrder;
    }

    public void setAggressorOrder(final OrderPK aggressorOrder)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _aggressorOrder = aggressorOrder;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public NodePK getAggressorNode()
    {
        return _aggressorNode;
    }

    public void setAggressorNode(final NodePK aggressorNode)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _aggressorNode = aggressorNode;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public String getEncodedAggressorID()
    {
        return _encodedAggressorID;
    }

    public void setEncodedAggressorID(final String encodedAggressorID)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Rejects null, the empty string and anything longer than 50 characters; a
            // 50-character ID is accepted.
            if (encodedAggressorID==null||encodedAggressorID.length()==0||encodedAggressorID.length()>50)
                throw new IllegalArgumentException("invalid aggressorID "+encodedAggressorID);
            _encodedAggressorID = encodedAggressorID;
            // Clears the cached ParticipantInfo so getAggressorInfo rebuilds it from the new ID on
            // its next call.
            _aggressorInfo = null;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public PostTradeInstructionPK getAggressorAllocationInstruction()
    {
        // Unlike the plain getters, this one and the other non-const getters run an access check
        // first; equals and hashCodeImpl read through the getters, so they trigger this check as
        // well.
        checkNonConstPropertyRead();
        return _aggressorAllocationInstruction;
    }

    public void setAggressorAllocationInstruction(final PostTradeInstructionPK aggressorAllocationInstruction)
    {
        // Uses the non-const write check, the counterpart of the non-const read check in the
        // getter above.
        checkNonConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _aggressorAllocationInstruction = aggressorAllocationInstruction;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public OrderPK getNonAggressorOrder()
    {
        return _nonAggressorOrder;
    }

    public void setNonAggressorOrder(final OrderPK nonAggressorOrder)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _nonAggressorOrder = nonAggressorOrder;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public NodePK getNonAggressorNode()
    {
        return _nonAggressorNode;
    }

    public void setNonAggressorNode(final NodePK nonAggressorNode)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _nonAggressorNode = nonAggressorNode;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public String getEncodedNonAggressorID()
    {
        return _encodedNonAggressorID;
    }

    public void setEncodedNonAggressorID(final String encodedNonAggressorID)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (encodedNonAggressorID==null||encodedNonAggressorID.length()==0||encodedNonAggressorID.length()>50)
                throw new IllegalArgumentException("invalid nonAggressorID "+encodedNonAggressorID);
            _encodedNonAggressorID = encodedNonAggressorID;
            // Clears the cached non-aggressor ParticipantInfo for the same reason as the aggressor
            // setter.
            _nonAggressorInfo = null;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public PostTradeInstructionPK getNonAggressorAllocationInstruction()
    {
        checkNonConstPropertyRead();
        return _nonAggressorAllocationInstruction;
    }

    public void setNonAggressorAllocationInstruction(final PostTradeInstructionPK nonAggressorAllocationInstruction)
    {
        checkNonConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _nonAggressorAllocationInstruction = nonAggressorAllocationInstruction;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public boolean isAggressorBuying()
    {
        return _aggressorBuying;
    }

    public void setAggressorBuying(final boolean aggressorBuying)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            _aggressorBuying = aggressorBuying;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public ImmutableDealFinancialsList getFinancials()
    {
        return _financials;
    }

    public void setFinancials(ImmutableDealFinancialsList financials)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null becomes the shared EMPTY list, so getFinancials never returns null once this
            // setter has run.
            if (financials==null)
                financials = ImmutableDealFinancialsList.EMPTY;
            _financials = financials;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public String getFixData()
    {
        return _fixData;
    }

    public void setFixData(String fixData)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null is stored as the empty string, so getFixData returns "" rather than null; the
            // 4000-character limit is then checked on the value actually stored.
            if (fixData==null)
                fixData="";
            if (fixData!=null&&fixData.length()>4000)
                throw new IllegalArgumentException("string '"+fixData+"' is too long, max allowed length is "+4000);
            _fixData = fixData;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public EdgePKList getEdges()
    {
        return _edges;
    }

    public void setEdges(EdgePKList edges)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null edges, host nodes, client nodes and flows are each replaced by their EMPTY list
            // in the same way, which lets getPathNode and isClientNearerNonAggressor call size()
            // on them directly.
            if (edges==null)
                edges = EdgePKList.EMPTY;
            _edges = edges;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public NodePKList getHostNodes()
    {
        return _hostNodes;
    }

    public void setHostNodes(NodePKList hostNodes)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (hostNodes==null)
                hostNodes = NodePKList.EMPTY;
            _hostNodes = hostNodes;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public NodePKList getClientNodes()
    {
        return _clientNodes;
    }

    public void setClientNodes(NodePKList clientNodes)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (clientNodes==null)
                clientNodes = NodePKList.EMPTY;
            _clientNodes = clientNodes;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public int getClientNearerNonAggressorMask()
    {
        return _clientNearerNonAggressorMask;
    }

    public void setClientNearerNonAggressorMask(final int clientNearerNonAggressorMask)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Stored as given; no check ties the number of set bits to the number of edges.
            _clientNearerNonAggressorMask = clientNearerNonAggressorMask;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public FlowPKList getFlows()
    {
        return _flows;
    }

    public void setFlows(FlowPKList flows)
    {
        checkConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (flows==null)
                flows = FlowPKList.EMPTY;
            _flows = flows;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public ImmutableProperties getSuperProperties()
    {
        checkNonConstPropertyRead();
        return _superProperties;
    }

    public void setSuperProperties(ImmutableProperties superProperties)
    {
        checkNonConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            // Null is replaced by ImmutableProperties.EMPTY, as in the two other property setters
            // below.
            if (superProperties==null)
                superProperties = ImmutableProperties.EMPTY;
            _superProperties = superProperties;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public ImmutableProperties getNonAggressorProperties()
    {
        checkNonConstPropertyRead();
        return _nonAggressorProperties;
    }

    public void setNonAggressorProperties(ImmutableProperties nonAggressorProperties)
    {
        checkNonConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (nonAggressorProperties==null)
                nonAggressorProperties = ImmutableProperties.EMPTY;
            _nonAggressorProperties = nonAggressorProperties;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public ImmutableProperties getAggressorProperties()
    {
        checkNonConstPropertyRead();
        return _aggressorProperties;
    }

    public void setAggressorProperties(ImmutableProperties aggressorProperties)
    {
        checkNonConstPropertyWrite();
        final Object guard = fireBusinessObjectBeforeTransientChange();
        try
        {
            if (aggressorProperties==null)
                aggressorProperties = ImmutableProperties.EMPTY;
            _aggressorProperties = aggressorProperties;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(guard);
        }
    }

    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
    {
        _hash = 0; // reset the cached hash
        // Reads fields in exactly the order writeExternal writes them and passes each through its
        // setter, so stream data is validated and normalised like any other update, and a bad
        // value throws IllegalArgumentException part-way through the read.
        setPK((DealPK)IOUtil.readObject(in));
        setTradeTime(IOUtil.readPackedLong(in));
        setTradeDay((Day)IOUtil.readObject(in));
        setSpotDay((Day)IOUtil.readObject(in));
        // The type travels as a packed unsigned int and is narrowed back to char; since
        // writeExternal masks it to 16 bits, the round trip gives back the same character.
        setType((char) IOUtil.readPackedUnsignedInt(in));
        setSymbol((String) IOUtil.readObject(in));
        setSwapSpec((String) IOUtil.readObject(in));
        setCurrencyPair((CurrencyPairPK)IOUtil.readObject(in));
        setCurrencyPairInverted(in.readBoolean());
        setRoom((RoomPK)IOUtil.readObject(in));
        setAggressorOrder((OrderPK)IOUtil.readObject(in));
        setAggressorNode((NodePK)IOUtil.readObject(in));
        setEncodedAggressorID((String) IOUtil.readObject(in));
        setAggressorAllocationInstruction((PostTradeInstructionPK)IOUtil.readObject(in));
        setNonAggressorOrder((OrderPK)IOUtil.readObject(in));
        setNonAggressorNode((NodePK)IOUtil.readObject(in));
        setEncodedNonAggressorID((String) IOUtil.readObject(in));
        setNonAggressorAllocationInstruction((PostTradeInstructionPK)IOUtil.readObject(in));
        setAggressorBuying(in.readBoolean());
        setFinancials((ImmutableDealFinancialsList)IOUtil.readObject(in));
        setFixData((String) IOUtil.readObject(in));
        setEdges((EdgePKList)IOUtil.readObject(in));
        setHostNodes((NodePKList)IOUtil.readObject(in));
        setClientNodes((NodePKList)IOUtil.readObject(in));
        // Read as a packed int, matching writePackedInt in writeExternal; the packed binary form
        // stores it as a plain int instead.
        setClientNearerNonAggressorMask(IOUtil.readPackedInt(in));
        setFlows((FlowPKList)IOUtil.readObject(in));
        setSuperProperties((ImmutableProperties)IOUtil.readObject(in));
        setNonAggressorProperties((ImmutableProperties)IOUtil.readObject(in));
        setAggressorProperties((ImmutableProperties)IOUtil.readObject(in));
        // Set only after every field has been read; the constructor and clone use level 3 instead.
        _setLockingLevel(1);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes the raw fields rather than calling the getters, so no access checks run here;
        // each write must stay paired, in the same position, with its read in readExternal.
        IOUtil.writeObject(out, _pk);
        IOUtil.writePackedLong(out, _tradeTime);
        IOUtil.writeObject(out, _tradeDay);
        IOUtil.writeObject(out, _spotDay);
        // The mask keeps the char's 16-bit value, so it is written as a non-negative number.
        IOUtil.writePackedUnsignedInt(out, _type&0xFFFF/*char is UINT16*/);
        IOUtil.writeObject(out, _symbol);
        IOUtil.writeObject(out, _swapSpec);
        IOUtil.writeObject(out, _currencyPair);
        out.writeBoolean(_currencyPairInverted);
        IOUtil.writeObject(out, _room);
        IOUtil.writeObject(out, _aggressorOrder);
        IOUtil.writeObject(out, _aggressorNode);
        IOUtil.writeObject(out, _encodedAggressorID);
        IOUtil.writeObject(out, _aggressorAllocationInstruction);
        IOUtil.writeObject(out, _nonAggressorOrder);
        IOUtil.writeObject(out, _nonAggressorNode);
        IOUtil.writeObject(out, _encodedNonAggressorID);
        IOUtil.writeObject(out, _nonAggressorAllocationInstruction);
        out.writeBoolean(_aggressorBuying);
        IOUtil.writeObject(out, _financials);
        IOUtil.writeObject(out, _fixData);
        IOUtil.writeObject(out, _edges);
        IOUtil.writeObject(out, _hostNodes);
        IOUtil.writeObject(out, _clientNodes);
        IOUtil.writePackedInt(out, _clientNearerNonAggressorMask);
        IOUtil.writeObject(out, _flows);
        IOUtil.writeObject(out, _superProperties);
        IOUtil.writeObject(out, _nonAggressorProperties);
        IOUtil.writeObject(out, _aggressorProperties);
    }

    /**
     * Shared stateless packer returned by getPacker; it forwards to the static _readPackedImpl and
     * _writePackedImpl.
     */
    public static final P PACKER = new P();
    public static final int MAX_HOPS = 30;
    /**
     * Each character is a permitted type code; setType checks membership with indexOf, and
     * getTypeName gives a name for each of the three.
     */
    public static final String ALLOWED_TYPES = "xyz";

    /**
     * Caches derived from _swapSpec and the two encoded IDs; they are left out of every encoding
     * and of equals and hashCode, and are rebuilt on demand.
     */
    private transient SwapSpec _decodedSwapSpec;
    private transient ParticipantInfo _aggressorInfo, _nonAggressorInfo;

    public Packer getPacker()
    {
        return PACKER;
    }

    public static class P extends AbstractPacker
    {
        public P()
        {
        }

        public Object readPacked(final PackedDataSource source) throws IOException,ClassNotFoundException
        {
            return DealImpl._readPackedImpl(source);
        }

        public void writePacked(final PackedDataSink sink, final Object object) throws IOException
        {
            // The cast means writePacked accepts only DealImpl instances or null.
            DealImpl._writePackedImpl(sink,(DealImpl)object);
        }
    }

    static DealImpl _readPackedImpl(final PackedDataSource source) throws IOException,ClassNotFoundException
    {
        // Reads the layout _writePackedImpl produces: a version int, every field in declaration
        // order through each type's own packer, then the cached hash.
        final int version = source.readInt();
        // The null marker read in place of a version yields null, mirroring how the writer handles
        // a null object.
        if (version==840303978)
            return null;
        // Any other unknown version throws StreamCorruptedException before any field is read.
        if (version!=PACKED_FORM_VERSION)
            throw new StreamCorruptedException("expected version "+PACKED_FORM_VERSION+" got "+version);
        // Fields are assigned directly, so none of the setter checks, change notifications or
        // null-to-EMPTY substitutions happen here; the data is taken exactly as the writer held
        // it.
        final DealImpl result = new DealImpl();

        result._pk = (DealPK) DealPK.PACKER.readPacked(source);
        result._tradeTime = source.readLong();
        result._tradeDay = (Day) Day.PACKER.readPacked(source);
        result._spotDay = (Day) Day.PACKER.readPacked(source);
        result._type = source.readChar();
        result._symbol = (String) StringPacker.INSTANCE.readPacked(source);
        result._swapSpec = (String) StringPacker.INSTANCE.readPacked(source);
        result._currencyPair = (CurrencyPairPK) CurrencyPairPK.PACKER.readPacked(source);
        result._currencyPairInverted = source.readBoolean();
        result._room = (RoomPK) RoomPK.PACKER.readPacked(source);
        result._aggressorOrder = (OrderPK) OrderPK.PACKER.readPacked(source);
        result._aggressorNode = (NodePK) NodePK.PACKER.readPacked(source);
        result._encodedAggressorID = (String) StringPacker.INSTANCE.readPacked(source);
        result._aggressorAllocationInstruction = (PostTradeInstructionPK) PostTradeInstructionPK.PACKER.readPacked(source);
        result._nonAggressorOrder = (OrderPK) OrderPK.PACKER.readPacked(source);
        result._nonAggressorNode = (NodePK) NodePK.PACKER.readPacked(source);
        result._encodedNonAggressorID = (String) StringPacker.INSTANCE.readPacked(source);
        result._nonAggressorAllocationInstruction = (PostTradeInstructionPK) PostTradeInstructionPK.PACKER.readPacked(source);
        result._aggressorBuying = source.readBoolean();
        result._financials = (ImmutableDealFinancialsList) ImmutableDealFinancialsList.PACKER.readPacked(source);
        result._fixData = (String) StringPacker.INSTANCE.readPacked(source);
        result._edges = (EdgePKList) EdgePKList.PACKER.readPacked(source);
        result._hostNodes = (NodePKList) NodePKList.PACKER.readPacked(source);
        result._clientNodes = (NodePKList) NodePKList.PACKER.readPacked(source);
        result._clientNearerNonAggressorMask = source.readInt();
        result._flows = (FlowPKList) FlowPKList.PACKER.readPacked(source);
        result._superProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(source);
        result._nonAggressorProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(source);
        result._aggressorProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(source);
        result._hash = source.readInt(); // the cached hash is part of the packed form
        // Level 1 matches what readExternal leaves on a stream-read instance.
        result._setLockingLevel(1);
        return result;
    }

    static void _writePackedImpl(final PackedDataSink sink, final DealImpl object) throws IOException
    {
        // Writes null as the marker int alone; otherwise the version, each field in the order
        // _readPackedImpl expects, and last the cached hash, which is sent as 0 if it has not been
        // computed yet, so the reader then computes it on first hashCode call.
        if (object==null)
        {
            sink.writeInt(840303978);
            return;
        }
        sink.writeInt(PACKED_FORM_VERSION);
        DealPK.PACKER.writePacked(sink, object._pk);
        sink.writeLong(object._tradeTime);
        Day.PACKER.writePacked(sink, object._tradeDay);
        Day.PACKER.writePacked(sink, object._spotDay);
        sink.writeChar(object._type);
        StringPacker.INSTANCE.writePacked(sink, object._symbol);
        StringPacker.INSTANCE.writePacked(sink, object._swapSpec);
        CurrencyPairPK.PACKER.writePacked(sink, object._currencyPair);
        sink.writeBoolean(object._currencyPairInverted);
        RoomPK.PACKER.writePacked(sink, object._room);
        OrderPK.PACKER.writePacked(sink, object._aggressorOrder);
        NodePK.PACKER.writePacked(sink, object._aggressorNode);
        StringPacker.INSTANCE.writePacked(sink, object._encodedAggressorID);
        PostTradeInstructionPK.PACKER.writePacked(sink, object._aggressorAllocationInstruction);
        OrderPK.PACKER.writePacked(sink, object._nonAggressorOrder);
        NodePK.PACKER.writePacked(sink, object._nonAggressorNode);
        StringPacker.INSTANCE.writePacked(sink, object._encodedNonAggressorID);
        PostTradeInstructionPK.PACKER.writePacked(sink, object._nonAggressorAllocationInstruction);
        sink.writeBoolean(object._aggressorBuying);
        ImmutableDealFinancialsList.PACKER.writePacked(sink, object._financials);
        StringPacker.INSTANCE.writePacked(sink, object._fixData);
        EdgePKList.PACKER.writePacked(sink, object._edges);
        NodePKList.PACKER.writePacked(sink, object._hostNodes);
        NodePKList.PACKER.writePacked(sink, object._clientNodes);
        // Written as a plain int here, unlike the packed int used by writeExternal.
        sink.writeInt(object._clientNearerNonAggressorMask);
        FlowPKList.PACKER.writePacked(sink, object._flows);
        ImmutableProperties.PACKER.writePacked(sink, object._superProperties);
        ImmutableProperties.PACKER.writePacked(sink, object._nonAggressorProperties);
        ImmutableProperties.PACKER.writePacked(sink, object._aggressorProperties);
        sink.writeInt(object._hash); // the cached hash is part of the packed form
    }

    public boolean equals(final Object obj)
    {
        if (obj==this) return true;
        // Compares hash codes before any field as a cheap rejection; this relies on every equal
        // Deal, whatever its implementation, producing the same hash.
        if (obj==null||hashCode()!=obj.hashCode())
            return false;
        return equalsImpl(obj);
    }

    /**
     * Multiplier applied to the running value before each field's hash is XORed in.
     */
    static final int HASH_PRIME = 29;

    private boolean equalsImpl(final Object obj)
    {
        // Accepts any Deal implementation and compares all fields through their getters, in the
        // same order as hashCodeImpl, returning false at the first mismatch.
        if (!(obj instanceof Deal))
            return false;
        final Deal that = (Deal) obj;
        {
            final DealPK commonProperty = this.getPK();
            final DealPK thatProperty = that.getPK();
            // Each block is a null-safe equality test: both null or the same reference match,
            // exactly one null does not, otherwise the field's equals decides.
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        if (this.getTradeTime()!=that.getTradeTime())
            return false;
        {
            final Day commonProperty = this.getTradeDay();
            final Day thatProperty = that.getTradeDay();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final Day commonProperty = this.getSpotDay();
            final Day thatProperty = that.getSpotDay();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        if (this.getType()!=that.getType())
            return false;
        {
            final String commonProperty = this.getSymbol();
            final String thatProperty = that.getSymbol();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final String commonProperty = this.getSwapSpec();
            final String thatProperty = that.getSwapSpec();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final CurrencyPairPK commonProperty = this.getCurrencyPair();
            final CurrencyPairPK thatProperty = that.getCurrencyPair();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        if (this.isCurrencyPairInverted()!=that.isCurrencyPairInverted())
            return false;
        {
            final RoomPK commonProperty = this.getRoom();
            final RoomPK thatProperty = that.getRoom();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final OrderPK commonProperty = this.getAggressorOrder();
            final OrderPK thatProperty = that.getAggressorOrder();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final NodePK commonProperty = this.getAggressorNode();
            final NodePK thatProperty = that.getAggressorNode();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final String commonProperty = this.getEncodedAggressorID();
            final String thatProperty = that.getEncodedAggressorID();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            // Reading through the getter here runs the non-const read check on both deals.
            final PostTradeInstructionPK commonProperty = this.getAggressorAllocationInstruction();
            final PostTradeInstructionPK thatProperty = that.getAggressorAllocationInstruction();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final OrderPK commonProperty = this.getNonAggressorOrder();
            final OrderPK thatProperty = that.getNonAggressorOrder();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final NodePK commonProperty = this.getNonAggressorNode();
            final NodePK thatProperty = that.getNonAggressorNode();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final String commonProperty = this.getEncodedNonAggressorID();
            final String thatProperty = that.getEncodedNonAggressorID();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final PostTradeInstructionPK commonProperty = this.getNonAggressorAllocationInstruction();
            final PostTradeInstructionPK thatProperty = that.getNonAggressorAllocationInstruction();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        if (this.isAggressorBuying()!=that.isAggressorBuying())
            return false;
        {
            final ImmutableDealFinancialsList commonProperty = this.getFinancials();
            final ImmutableDealFinancialsList thatProperty = that.getFinancials();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final String commonProperty = this.getFixData();
            final String thatProperty = that.getFixData();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final EdgePKList commonProperty = this.getEdges();
            final EdgePKList thatProperty = that.getEdges();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final NodePKList commonProperty = this.getHostNodes();
            final NodePKList thatProperty = that.getHostNodes();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final NodePKList commonProperty = this.getClientNodes();
            final NodePKList thatProperty = that.getClientNodes();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        // The mask is compared as a whole int, so a difference in any bit, even one beyond the
        // number of edges, makes the deals unequal.
        if (this.getClientNearerNonAggressorMask()!=that.getClientNearerNonAggressorMask())
            return false;
        {
            final FlowPKList commonProperty = this.getFlows();
            final FlowPKList thatProperty = that.getFlows();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final ImmutableProperties commonProperty = this.getSuperProperties();
            final ImmutableProperties thatProperty = that.getSuperProperties();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final ImmutableProperties commonProperty = this.getNonAggressorProperties();
            final ImmutableProperties thatProperty = that.getNonAggressorProperties();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        {
            final ImmutableProperties commonProperty = this.getAggressorProperties();
            final ImmutableProperties thatProperty = that.getAggressorProperties();
            if (!(commonProperty==thatProperty||(commonProperty!=null&&thatProperty!=null&&commonProperty.equals(thatProperty))))
                return false;
        }
        return true;
    }

    // the 'transient' properties don't play any role in this
    public int hashCode()
    {
        // 0 marks the hash as not yet computed; since hashCodeImpl never returns 0, a computed
        // hash is cached in _hash and returned on later calls.
        if (_hash==0)
            _hash = hashCodeImpl();
        return _hash;
    }

    private int hashCodeImpl()
    {
        // Starts at 50 and, for each field in turn, multiplies the running long by 29 and XORs in
        // that field's hash, so field order matters; a null reference contributes 0 and a boolean
        // contributes 1 or 0.
        long result = 50L;
        {
            final DealPK commonProperty = getPK();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final long commonProperty = getTradeTime();
            // Folds the 64-bit trade time into an int the same way Long.hashCode does: upper half
            // XOR lower half.
            result = HASH_PRIME*result^(int)(commonProperty^(commonProperty>>>32));
        }
        {
            final Day commonProperty = getTradeDay();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final Day commonProperty = getSpotDay();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        // Masks the char to its 16-bit value, so its contribution is never negative.
        result = HASH_PRIME*result^(getType()&0xFFFF/*char is UINT16*/);
        {
            final String commonProperty = getSymbol();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final String commonProperty = getSwapSpec();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final CurrencyPairPK commonProperty = getCurrencyPair();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        result = HASH_PRIME*result^(isCurrencyPairInverted()?1:0);
        {
            final RoomPK commonProperty = getRoom();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final OrderPK commonProperty = getAggressorOrder();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final NodePK commonProperty = getAggressorNode();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final String commonProperty = getEncodedAggressorID();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final PostTradeInstructionPK commonProperty = getAggressorAllocationInstruction();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final OrderPK commonProperty = getNonAggressorOrder();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final NodePK commonProperty = getNonAggressorNode();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final String commonProperty = getEncodedNonAggressorID();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final PostTradeInstructionPK commonProperty = getNonAggressorAllocationInstruction();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        result = HASH_PRIME*result^(isAggressorBuying()?1:0);
        {
            final ImmutableDealFinancialsList commonProperty = getFinancials();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final String commonProperty = getFixData();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final EdgePKList commonProperty = getEdges();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final NodePKList commonProperty = getHostNodes();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final NodePKList commonProperty = getClientNodes();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final int commonProperty = getClientNearerNonAggressorMask();
            result = HASH_PRIME*result^commonProperty;
        }
        {
            final FlowPKList commonProperty = getFlows();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final ImmutableProperties commonProperty = getSuperProperties();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final ImmutableProperties commonProperty = getNonAggressorProperties();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        {
            final ImmutableProperties commonProperty = getAggressorProperties();
            result = HASH_PRIME*result^(commonProperty==null?0:commonProperty.hashCode());
        }
        // Folds the long accumulator to 32 bits: for example 0x0000000100000002 becomes 1 XOR 2 =
        // 3.
        result = ((int)(result>>>32))^(int)result;
        // Maps a folded 0 to 50 so 0 stays free as the not-computed marker that hashCode checks.
        return result==0?50:(int)result;
    }

    public String toString()
    {
        // Renders the deal as an XML fragment through XMLUtil.
        return XMLUtil.getXMLFragment(this);
    }

    public String defaultElementName()
    {
        return "Deal";
    }

    public void encodeToElement(final DOMEncoder encoder, final Element element)
    {
        // Encodes this deal's bean properties into the given element; decodeFromElement below
        // rebuilds an instance from such an element through the decoder's JavaBean handling.
        encoder.encodeAsJavaBean(element, this);
    }

    public static Object decodeFromElement(final DOMDecoder decoder, final Element element)
    {
        return decoder.decodeAsJavaBean(element, DealImpl.class);
    }

    public static String getTypeName(final char type)
    {
        // Maps each character in ALLOWED_TYPES to a constant-style name; any other character, such
        // as 'q', yields "TYPE_UNKNOWN[q]" rather than throwing.
        switch (type)
        {
            case 'x':
                return "TYPE_MATCHED_EXPLICIT";
            case 'y':
                return "TYPE_MATCHED_SYNTH_TAKER";
            case 'z':
                return "TYPE_MATCHED_SYNTH_MAKER";
            default:
                return "TYPE_UNKNOWN["+type+"]";
        }
    }

    public boolean isSpot()
    {
        // This and the other swap helpers below all delegate to getDecodedSwapSpec, so a null
        // _swapSpec reports spot behaviour through SwapSpec.SPOT.
        return getDecodedSwapSpec().isSpot();
    }

    public boolean isForward()
    {
        return getDecodedSwapSpec().isForward();
    }

    public boolean isSwap()
    {
        return getDecodedSwapSpec().isSwap();
    }

    public Day getForwardDay()
    {
        return getDecodedSwapSpec().getForwardDay();
    }

    public Day getSwapNearDay()
    {
        return getDecodedSwapSpec().getSwapNearDay();
    }

    public Day getSwapFarDay()
    {
        return getDecodedSwapSpec().getSwapFarDay();
    }

    public long getEncodedSwapSpec()
    {
        // Returns the long value of the decoded spec, parsing _swapSpec on first use if no decoded
        // form is cached.
        return getDecodedSwapSpec().longValue();
    }

    /** @return the decoded form of 'swapSpec' (or {@link SwapSpec#SPOT} if swapSpec is null) */
    public SwapSpec getDecodedSwapSpec()
    {
        // Parsed once and cached until setSwapSpec clears it; instances from the package
        // constructor and the packed reader start with it null, so it is also built on first call
        // there.
        if (_decodedSwapSpec==null)
            _decodedSwapSpec = _swapSpec==null?SwapSpec.SPOT:new SwapSpec(_swapSpec);
        return _decodedSwapSpec;
    }

    public ParticipantInfo getAggressorInfo()
    {
        // Built lazily from the encoded ID on first call and reused until the ID changes.
        if (_aggressorInfo==null)
            _aggressorInfo = new ParticipantInfo(getEncodedAggressorID());
        return _aggressorInfo;
    }

    public ParticipantInfo getNonAggressorInfo()
    {
        // Same lazy cache as the aggressor side; setEncodedNonAggressorID clears it so a changed
        // ID is picked up.
        if (_nonAggressorInfo==null)
            _nonAggressorInfo = new ParticipantInfo(getEncodedNonAggressorID());
        return _nonAggressorInfo;
    }

    // *** calculated attributes

    public DealFinancials getMakerFinancials()
    {
        // The maker leg is the first financials entry; with a one-entry list it is also the taker
        // leg.
        return getFinancials().get(0);
    }

    public DealFinancials getTakerFinancials()
    {
        final ImmutableDealFinancialsList financials = getFinancials();
        // The taker leg is the last entry: with three entries, index 2.
        return financials.get(financials.size()-1);
    }

    public boolean isClientNearerNonAggressor(final int edgeIndex)
    {
        // Only indexes of existing edges are accepted: with 3 edges, 0 to 2; the mask itself is
        // not consulted for the range.
        if (edgeIndex<0||edgeIndex>=getEdges().size())
            throw new IllegalArgumentException("index out of range");
        // Shifts the wanted bit down to position 0: mask 0b101 gives true for edges 0 and 2 and
        // false for edge 1.
        return ((getClientNearerNonAggressorMask()>>>edgeIndex)&1)==1;
    }

    public NodePK getPathNode(final int position)
    {
        // Walks the path one node per position: position 0 takes the end of edge 0 nearer the
        // non-aggressor, and position p takes the end of edge p-1 farther from it. With mask 0b01
        // and two edges, position 0 is client node 0, position 1 is host node 0 and position 2 is
        // client node 1; positions run from 0 to the edge count, and beyond that
        // isClientNearerNonAggressor throws.
        final NodePKList hostNodes = getHostNodes();

        // A deal without host nodes has no path, so every position returns null without touching
        // the mask.
        if (hostNodes.size()==0) return null;

        final NodePKList clientNodes = getClientNodes();

        if (position==0)
            return (isClientNearerNonAggressor(0)?clientNodes:hostNodes).get(0);

        return (isClientNearerNonAggressor(position-1)?hostNodes:clientNodes).get(position-1);
    }

    public int getFlowsPerHop()
    {
        // Returns 4 for a swap and 2 otherwise, following the decoded swap spec.
        return isSwap()?4:2;
    }

    // Human readable-type stuff

    public String getSummary(final Node aggressorNodeLabel, final Node nonAggressorNodeLabel)
    {
        // Formats with the shared summaryFmt; either label may be null, as described on format.
        return format(summaryFmt, aggressorNodeLabel, nonAggressorNodeLabel);
    }

    /** @param aggressorNodeLabel if null, the aggressor node's 'toString()' is used instead
     *  @param nonAggressorNodeLabel if null, the non-aggressor node's 'toString()' is used instead */
    public String format(final Format fmt, final Node aggressorNodeLabel, final Node nonAggressorNodeLabel)
    {
        // please keep in sync with summaryFmt pattern
        final Object[] args = new Object[]
        {
            getPK()==null?-1:getPK().getLockOrderMinor(),
            getCurrencyPair().getLockOrderMinor(),
            getRoom().getLockOrderMinor(),
            getSymbol(),
            isAggressorBuying()?1:-1,
            getTakerFinancials().toShortString(),
            getMakerFinancials().toShortString(),
            getAggressorNode()==null?-1:getAggressorNode().getLockOrderMinor(),
            getAggressorNode()==null?"":(aggressorNodeLabel==null?getAggressorNode().toString():aggressorNodeLabel.getShortName()),
            getNonAggressorNode()==null?-1:getNonAggressorNode().getLockOrderMinor(),
            getNonAggressorNode()==null?"":(nonAggressorNodeLabel==null?getNonAggressorNode().toString():nonAggressorNodeLabel.getShortName()),
            new Date(getTradeTime()),
            getTradeDay(),
            getSpotDay(),
            getDecodedSwapSpec().toShortString()
        };
        // The argument positions 0 to 14 are what the pattern refers to; currency pair and room
        // must be non-null here, while a null PK or node gives -1 and an empty label. A format
        // marked Immutable is used as is; any other is locked for the call, since java.text.Format
        // instances are not thread-safe and summaryFmt is shared by all deals.
        if (fmt instanceof Immutable)
            return fmt.format(args);
        synchronized (fmt)
        {
            return fmt.format(args);
        }
    }

    /**
     * Built once in the static initializer below; every getSummary call shares this instance.
     */
    private static final FastMessageFormat summaryFmt;
    static
    {
        TimeZone tsTimeZone = null;
        try
        {
            // The time zone comes from the resource bundle key Res.TIME_FMT_TZ.
            final String tzn = Res.getBundle().getString(Res.TIME_FMT_TZ);
            // "default" selects the JVM default zone; any other value is looked up by ID, and
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
            tsTimeZone = "default".equals(tzn)?TimeZone.getDefault():TimeZone.getTimeZone(tzn);
        }
        catch (RuntimeException ignored)
        {
            ignored.printStackTrace();
            // A runtime failure while reading the resource, such as a missing key, is printed and
            // UTC is used so class initialisation continues.
            tsTimeZone = TimeZone.getTimeZone("UTC");
        }

        FastMessageFormat tmpFmt = null;
        try
        {
            // The summary pattern also comes from the bundle and is parsed with the zone chosen
            // above.
            tmpFmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT), tsTimeZone);
        }
        catch (RuntimeException ignored)
        {
            ignored.printStackTrace();
            // On failure a fixed text naming the resource key is used, so summaries show that text
            // instead of the class failing to load.
            tmpFmt = new FastMessageFormat("resource '"+Res.SUMMARY_FMT+"' invalid");
        }
        finally
        {
            // The final field is assigned once here, from whichever format the try or catch
            // produced.
            summaryFmt = tmpFmt;
        }
    }
}
