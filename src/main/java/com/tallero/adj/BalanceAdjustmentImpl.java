/*
 * Holds one balance adjustment record as a mutable business object and moves it between three
 * forms: Java externalization, a versioned packed binary form, and XML through the bean encoder.
 * Values enter in one of two ways. The validating setters, used by the public constructor and
 * readExternal, turn null lists, maps and strings into empty ones and wrap each write in
 * before/after change events. The package constructor and the packed reader instead write straight
 * into the fields, with no checks and no events. Equality and the cached hash cover every field,
 * deltas to or from another adjustment are built by BalanceAdjustmentDelta, and summary text comes
 * from a message format configured through resources.
 */
package com.tallero.adj;

import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.quote.Quote;
import com.tallero.quote.QuotePK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Currency;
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

/**
 * Impl for business object whose instances represent adjustments made to a balance.
 * This includes: accepting a quote, aggregation, balance reset, reversal, and external
 * credits and debits, spot/forward and swap entries.
 */
public class BalanceAdjustmentImpl
    extends    AbstractBusinessObject
    implements BalanceAdjustment, Externalizable, Packable, DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(BalanceAdjustmentImpl.class)^0L;

    /**
     * Version tag written first in the packed form. For a null object its bitwise complement is
     * written instead, with nothing after it, so the reader can tell the two cases apart and
     * reject any other value.
     */
    static final int PACKED_FORM_VERSION = ~505723885;

    /**
     * Key of this adjustment; getPrimaryKey returns it, and equals and hashCode include it like
     * every other field.
     */
    private BalanceAdjustmentPK _pk;
    /**
     * Edge keys; the setter replaces null with EdgePKList.EMPTY, rejects more than MAX_HOPS
     * entries and stores the list by reference.
     */
    private EdgePKList _edges;
    private NodePKList _hostNodes;
    private NodePKList _clientNodes;
    /**
     * One of the characters in ALLOWED_ADJUSTMENT_TYPES when set through setAdjustmentType; the
     * no-arg constructor leaves it as char zero until a value is assigned.
     */
    private char _adjustmentType;
    /**
     * Key of the quote, if any; format shows it, and shows the quote's own summary as well when a
     * Quote object is passed in.
     */
    private QuotePK _quote;
    private PostTradeInstructionPK _aggregationInstruction;
    private PostTradeInstructionPK _requesterAllocationInstruction;
    private PostTradeInstructionPK _responderAllocationInstruction;
    /**
     * Entry node and entry user keys feed argument slots 1 to 4 of format, as key minors and
     * summaries.
     */
    private NodePK _entryNode;
    private UserPK _entryUser;
    /**
     * Passed to new Date in format, so it is read there as milliseconds since the epoch.
     */
    private long _entryTime;
    private Day _tradeDay;
    private FlowPKList _createdFlows;
    private FlowPKList _canceledFlows;
    /**
     * At most 100 characters, and not null once set through setInfo.
     */
    private String _info;
    /**
     * Read and written with the non-const checks, like the host and client maps and the two
     * allocation instructions.
     */
    private ImmutableProperties _superProperties;
    private ImmutableProperties _hostProperties;
    private ImmutableProperties _clientProperties;

    /**
     * Leaves every field at its Java default; the packed reader and externalization use it and
     * then fill the fields.
     */
    public BalanceAdjustmentImpl () {
    }

    public BalanceAdjustmentImpl (BalanceAdjustmentPK pk,
                                  EdgePKList edges,
                                  NodePKList hostNodes,
                                  NodePKList clientNodes,
                                  char adjustmentType,
                                  QuotePK quote,
                                  PostTradeInstructionPK aggregationInstruction,
                                  PostTradeInstructionPK requesterAllocationInstruction,
                                  PostTradeInstructionPK responderAllocationInstruction,
                                  NodePK entryNode,
                                  UserPK entryUser,
                                  long entryTime,
                                  Day tradeDay,
                                  FlowPKList createdFlows,
                                  FlowPKList canceledFlows,
                                  String info,
                                  ImmutableProperties superProperties,
                                  ImmutableProperties hostProperties,
                                  ImmutableProperties clientProperties)
    {
        // Every value passes through its setter. Nulls become empty lists, maps or string, and an
        // over-long list, an unknown type or over-long info throws IllegalArgumentException before
        // construction finishes.
        setPK(pk);
        setEdges(edges);
        setHostNodes(hostNodes);
        setClientNodes(clientNodes);
        setAdjustmentType(adjustmentType);
        setQuote(quote);
        setAggregationInstruction(aggregationInstruction);
        setRequesterAllocationInstruction(requesterAllocationInstruction);
        setResponderAllocationInstruction(responderAllocationInstruction);
        setEntryNode(entryNode);
        setEntryUser(entryUser);
        setEntryTime(entryTime);
        setTradeDay(tradeDay);
        setCreatedFlows(createdFlows);
        setCanceledFlows(canceledFlows);
        setInfo(info);
        setSuperProperties(superProperties);
        setHostProperties(hostProperties);
        setClientProperties(clientProperties);
        // Set last, after all setters have run; clone gives its copy the same level, while both
        // readers use level 1.
        _setLockingLevel(3);
    }



    /**
     * a COB constructor that silently takes ownership of the passed arguments without cloning or validating
     */
    BalanceAdjustmentImpl (BalanceAdjustmentPK pk,
                           EdgePKList edges,
                           NodePKList hostNodes,
                           NodePKList clientNodes,
                           char adjustmentType,
                           QuotePK quote,
                           PostTradeInstructionPK aggregationInstruction,
                           PostTradeInstructionPK requesterAllocationInstruction,
                           PostTradeInstructionPK responderAllocationInstruction,
                           NodePK entryNode,
                           UserPK entryUser,
                           long entryTime,
                           Day tradeDay,
                           FlowPKList createdFlows,
                           FlowPKList canceledFlows,
                           String info,
                           ImmutableProperties superProperties,
                           ImmutableProperties hostProperties,
                           ImmutableProperties clientProperties,
                           int hash)
    {
        // Fields are assigned directly: no checks, no null normalization and no change events. The
        // getters therefore return exactly what the caller passed, nulls included.
        _pk = pk;
        _edges = edges;
        _hostNodes = hostNodes;
        _clientNodes = clientNodes;
        _adjustmentType = adjustmentType;
        _quote = quote;
        _aggregationInstruction = aggregationInstruction;
        _requesterAllocationInstruction = requesterAllocationInstruction;
        _responderAllocationInstruction = responderAllocationInstruction;
        _entryNode = entryNode;
        _entryUser = entryUser;
        _entryTime = entryTime;
        _tradeDay = tradeDay;
        _createdFlows = createdFlows;
        _canceledFlows = canceledFlows;
        _info = info;
        _superProperties = superProperties;
        _hostProperties = hostProperties;
        _clientProperties = clientProperties;
        // The supplied hash becomes the cached hashCode result; passing 0 makes hashCode compute
        // it on first use.
        _hash = hash;
    }

    public void copyFrom (BusinessObject bo) {
        // Builds the delta from this object to bo and applies it back onto this, so this takes
        // bo's values as far as the delta carries them. A bo that is not a BalanceAdjustment fails
        // the cast with ClassCastException.
        new BalanceAdjustmentDelta(this, (BalanceAdjustment)bo).applyTo(this);
    }

    public BalanceAdjustment clone () {
        // The read check runs on the source before the copy is made.
        checkNonConstPropertyRead();
        BalanceAdjustmentImpl e = (BalanceAdjustmentImpl)super.clone();
        // The copy gets locking level 3, the same as an object made with the public constructor.
        e._setLockingLevel(3);
        return e;
    }

    /**
     * The locking key is this adjustment's own PK.
     */
    public PrimaryKey getPrimaryKey () {
        return getPK();
    }

    /**
     * deltaTo treats this as the old value and the argument as the new one, and the deltaFrom
     * overloads below swap the two. So a.deltaTo(b) and b.deltaFrom(a) build the delta from the
     * same pair in the same order.
     */
    public BusinessObjectDelta deltaTo (BusinessObject newValue) {
        return new BalanceAdjustmentDelta(this, (BalanceAdjustment)newValue);
    }

    public BusinessObjectDelta deltaTo (BusinessObject newValue, long mask) {
        return new BalanceAdjustmentDelta(this, (BalanceAdjustment)newValue, mask);
    }

    public BusinessObjectDelta deltaTo (BusinessObject newValue, boolean isExternalFormat) {
        // External format passes -1L, every bit set, as the mask; otherwise the fixed mask -65152L
        // is passed, the same choice deltaFrom makes.
        return new BalanceAdjustmentDelta(this, (BalanceAdjustment)newValue, isExternalFormat ? -1L : -65152L);
    }

    public BusinessObjectDelta deltaFrom (BusinessObject newValue) {
        return new BalanceAdjustmentDelta((BalanceAdjustment)newValue, this);
    }

    public BusinessObjectDelta deltaFrom (BusinessObject newValue, long mask) {
        return new BalanceAdjustmentDelta((BalanceAdjustment)newValue, this, mask);
    }

    public BusinessObjectDelta deltaFrom (BusinessObject newValue, boolean isExternalFormat) {
        return new BalanceAdjustmentDelta((BalanceAdjustment)newValue, this, isExternalFormat ? -1L : -65152L);
    }

    public BalanceAdjustmentPK getPK() {
        return _pk;
    }

    public void setPK (BalanceAdjustmentPK pk) {
        checkConstPropertyWrite();
        // Each setter checks write permission, fires the before-change event, and fires the
        // after-change event in finally, so the pair stays matched even when validation throws
        // inside the try.
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _pk = pk;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public EdgePKList getEdges() {
        return _edges;
    }

    public void setEdges (EdgePKList edges) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            // Null becomes the shared empty list, so the getter does not return null after this
            // setter has run.
            if (edges == null) edges = EdgePKList.EMPTY;
            // At most MAX_HOPS (30) entries: a list of 31 throws and a list of 30 is kept. The
            // host and client node setters apply the same limit.
            if (edges.size() > MAX_HOPS) {
                throw new IllegalArgumentException("BalanceAdjustment cannot have more than " + MAX_HOPS + " hops");
            }
            _edges = edges; // assume edges is immutable
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public NodePKList getHostNodes() {
        return _hostNodes;
    }

    public void setHostNodes (NodePKList hostNodes) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            if (hostNodes == null) hostNodes = NodePKList.EMPTY;
            if (hostNodes.size() > MAX_HOPS) {
                throw new IllegalArgumentException("BalanceAdjustment cannot have more than " + MAX_HOPS + " hops");
            }
            _hostNodes = hostNodes; // assume hostNodes is immutable
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public NodePKList getClientNodes() {
        return _clientNodes;
    }

    public void setClientNodes (NodePKList clientNodes) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            if (clientNodes == null) clientNodes = NodePKList.EMPTY;
            if (clientNodes.size() > MAX_HOPS) {
                throw new IllegalArgumentException("BalanceAdjustment cannot have more than " + MAX_HOPS + " hops");
            }
            _clientNodes = clientNodes; // assume clientNodes is immutable
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public char getAdjustmentType() {
        return _adjustmentType;
    }

    public void setAdjustmentType (char adjustmentType) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            // indexOf returns -1 for any char not in ALLOWED_ADJUSTMENT_TYPES, such as 'X', which
            // throws; 'Q' is found at index 0 and passes.
            if (ALLOWED_ADJUSTMENT_TYPES.indexOf(adjustmentType) < 0) {
                throw new IllegalArgumentException("invalid adjustment type: " + adjustmentType);
            }
            _adjustmentType = adjustmentType;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public QuotePK getQuote() {
        return _quote;
    }

    public void setQuote (QuotePK quote) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _quote = quote;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public PostTradeInstructionPK getAggregationInstruction() {
        return _aggregationInstruction;
    }

    public void setAggregationInstruction (PostTradeInstructionPK aggregationInstruction) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _aggregationInstruction = aggregationInstruction;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public PostTradeInstructionPK getRequesterAllocationInstruction() {
        // This getter and the other non-const ones run the read check, which equals and
        // hashCodeImpl trigger as well because they read through the getters.
        checkNonConstPropertyRead();
        return _requesterAllocationInstruction;
    }

    public void setRequesterAllocationInstruction (PostTradeInstructionPK requesterAllocationInstruction) {
        // Uses the non-const write check, as do the responder instruction and the three property
        // setters; every other setter uses the const check.
        checkNonConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _requesterAllocationInstruction = requesterAllocationInstruction;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public PostTradeInstructionPK getResponderAllocationInstruction() {
        checkNonConstPropertyRead();
        return _responderAllocationInstruction;
    }

    public void setResponderAllocationInstruction (PostTradeInstructionPK responderAllocationInstruction) {
        checkNonConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _responderAllocationInstruction = responderAllocationInstruction;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public NodePK getEntryNode() {
        return _entryNode;
    }

    public void setEntryNode (NodePK entryNode) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _entryNode = entryNode;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public UserPK getEntryUser() {
        return _entryUser;
    }

    public void setEntryUser (UserPK entryUser) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _entryUser = entryUser;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public long getEntryTime() {
        return _entryTime;
    }

    public void setEntryTime (long entryTime) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _entryTime = entryTime;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public Day getTradeDay() {
        return _tradeDay;
    }

    public void setTradeDay (Day tradeDay) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            _tradeDay = tradeDay;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public FlowPKList getCreatedFlows() {
        return _createdFlows;
    }

    public void setCreatedFlows (FlowPKList createdFlows) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            // Null becomes FlowPKList.EMPTY; unlike the edge and node lists, the flow lists have
            // no size limit.
            if (createdFlows == null) createdFlows = FlowPKList.EMPTY;
            _createdFlows = createdFlows; // assume createdFlows is immutable
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public FlowPKList getCanceledFlows() {
        return _canceledFlows;
    }

    public void setCanceledFlows (FlowPKList canceledFlows) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            if (canceledFlows == null) canceledFlows = FlowPKList.EMPTY;
            _canceledFlows = canceledFlows; // assume canceledFlows is immutable
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public String getInfo() {
        return _info;
    }

    public void setInfo (String info) {
        checkConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            // Null becomes the empty string before the length is measured.
            if (info == null) info = "";
            // Length 100 is accepted and 101 throws; the message quotes the rejected string.
            if (info != null && info.length() > 100) {
                throw new IllegalArgumentException("string '"+info+"' is too long, max allowed length is "+100);
            }
            _info = info;
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public ImmutableProperties getSuperProperties() {
        checkNonConstPropertyRead();
        return _superProperties;
    }

    public void setSuperProperties (ImmutableProperties superProperties) {
        checkNonConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            // Null becomes ImmutableProperties.EMPTY, so an object built through the setters
            // writes an empty map rather than null in both serial forms.
            if (superProperties == null) superProperties = ImmutableProperties.EMPTY;
            _superProperties = superProperties; // assume superProperties is immutable
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public ImmutableProperties getHostProperties() {
        checkNonConstPropertyRead();
        return _hostProperties;
    }

    public void setHostProperties (ImmutableProperties hostProperties) {
        checkNonConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            if (hostProperties == null) hostProperties = ImmutableProperties.EMPTY;
            _hostProperties = hostProperties; // assume hostProperties is immutable
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public ImmutableProperties getClientProperties() {
        checkNonConstPropertyRead();
        return _clientProperties;
    }

    public void setClientProperties (ImmutableProperties clientProperties) {
        checkNonConstPropertyWrite();
        Object trans_id = fireBusinessObjectBeforeTransientChange();
        try {
            if (clientProperties == null) clientProperties = ImmutableProperties.EMPTY;
            _clientProperties = clientProperties; // assume clientProperties is immutable
        } finally { fireBusinessObjectAfterTransientChange(trans_id); }
    }

    public void readExternal (ObjectInput in)
        throws ClassNotFoundException, IOException
    {
        // The cached hash is cleared so hashCode recomputes it from the values read, because this
        // form does not carry it.
        _hash = 0;
        // Fields are read in exactly the order writeExternal writes them and go through the
        // setters. Each value is validated and normalized and fires change events, so a bad value
        // throws IllegalArgumentException partway through the read.
        setPK((BalanceAdjustmentPK) IOUtil.readObject(in));
        setEdges((EdgePKList) IOUtil.readObject(in));
        setHostNodes((NodePKList) IOUtil.readObject(in));
        setClientNodes((NodePKList) IOUtil.readObject(in));
        // The type travels as a packed unsigned int and is narrowed back to char here.
        setAdjustmentType((char) IOUtil.readPackedUnsignedInt(in));
        setQuote((QuotePK) IOUtil.readObject(in));
        setAggregationInstruction((PostTradeInstructionPK) IOUtil.readObject(in));
        setRequesterAllocationInstruction((PostTradeInstructionPK) IOUtil.readObject(in));
        setResponderAllocationInstruction((PostTradeInstructionPK) IOUtil.readObject(in));
        setEntryNode((NodePK) IOUtil.readObject(in));
        setEntryUser((UserPK) IOUtil.readObject(in));
        setEntryTime(IOUtil.readPackedLong(in));
        setTradeDay((Day) IOUtil.readObject(in));
        setCreatedFlows((FlowPKList) IOUtil.readObject(in));
        setCanceledFlows((FlowPKList) IOUtil.readObject(in));
        setInfo((String) IOUtil.readObject(in));
        setSuperProperties((ImmutableProperties) IOUtil.readObject(in));
        setHostProperties((ImmutableProperties) IOUtil.readObject(in));
        setClientProperties((ImmutableProperties) IOUtil.readObject(in));
        // Level 1 here, as in the packed reader, not the level 3 set by the public constructor.
        _setLockingLevel(1);
    }

    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        // Writes the raw field values in the order readExternal reads them; any change to this
        // sequence must be mirrored there. The cached hash is not written.
        IOUtil.writeObject(out, _pk);
        IOUtil.writeObject(out, _edges);
        IOUtil.writeObject(out, _hostNodes);
        IOUtil.writeObject(out, _clientNodes);
        // The char is widened to int and kept to its low 16 bits, matching the char cast on read.
        IOUtil.writePackedUnsignedInt(out, ((int)_adjustmentType) & 0xFFFF);
        IOUtil.writeObject(out, _quote);
        IOUtil.writeObject(out, _aggregationInstruction);
        IOUtil.writeObject(out, _requesterAllocationInstruction);
        IOUtil.writeObject(out, _responderAllocationInstruction);
        IOUtil.writeObject(out, _entryNode);
        IOUtil.writeObject(out, _entryUser);
        IOUtil.writePackedLong(out, _entryTime);
        IOUtil.writeObject(out, _tradeDay);
        IOUtil.writeObject(out, _createdFlows);
        IOUtil.writeObject(out, _canceledFlows);
        IOUtil.writeObject(out, _info);
        IOUtil.writeObject(out, _superProperties);
        IOUtil.writeObject(out, _hostProperties);
        IOUtil.writeObject(out, _clientProperties);
    }

    public Packer getPacker() {
        return PACKER;
    }

    /**
     * Stateless packer that forwards to the static read and write helpers; PACKER below is the one
     * instance that getPacker returns.
     */
    public static class P
        extends    AbstractPacker
    {
        public Object readPacked (PackedDataSource in)
            throws IOException, ClassNotFoundException
        {
            return BalanceAdjustmentImpl._readPackedImpl(in);
        }

        public void writePacked (PackedDataSink out, Object obj)
            throws IOException
        {
            // The cast throws ClassCastException for any object that is not a
            // BalanceAdjustmentImpl; null passes the cast and is written as the null marker.
            BalanceAdjustmentImpl._writePackedImpl(out, (BalanceAdjustmentImpl)obj);
        }
    }

    public static final P PACKER = new P();

    static BalanceAdjustmentImpl _readPackedImpl (PackedDataSource in)
        throws IOException, ClassNotFoundException
    {
        // The first int is the version tag. Its complement means a null object was written, and
        // any other value than the tag is rejected before a field is read.
        int version = in.readInt();
        if (version == ~PACKED_FORM_VERSION) return null;
        if (version != PACKED_FORM_VERSION) {
            throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
        }

        // Fields are filled directly, bypassing the setters: no validation, no null normalization
        // and no change events. The field order must match _writePackedImpl exactly.
        final BalanceAdjustmentImpl cob = new BalanceAdjustmentImpl();
        cob._pk = (BalanceAdjustmentPK)BalanceAdjustmentPK.PACKER.readPacked(in);
        cob._edges = (EdgePKList)EdgePKList.PACKER.readPacked(in);
        cob._hostNodes = (NodePKList)NodePKList.PACKER.readPacked(in);
        cob._clientNodes = (NodePKList)NodePKList.PACKER.readPacked(in);
        // A raw char here, unlike the packed unsigned int used by externalization.
        cob._adjustmentType = in.readChar();
        cob._quote = (QuotePK)QuotePK.PACKER.readPacked(in);
        cob._aggregationInstruction = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked(in);
        cob._requesterAllocationInstruction = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked(in);
        cob._responderAllocationInstruction = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked(in);
        cob._entryNode = (NodePK)NodePK.PACKER.readPacked(in);
        cob._entryUser = (UserPK)UserPK.PACKER.readPacked(in);
        cob._entryTime = in.readLong();
        cob._tradeDay = (Day)Day.PACKER.readPacked(in);
        cob._createdFlows = (FlowPKList)FlowPKList.PACKER.readPacked(in);
        cob._canceledFlows = (FlowPKList)FlowPKList.PACKER.readPacked(in);
        cob._info = (String)StringPacker.INSTANCE.readPacked(in);
        cob._superProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);
        cob._hostProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);
        cob._clientProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);
        // The packed form carries the cached hash. It may be 0 if hashCode was never called on the
        // writer's side, in which case hashCode computes it on first use.
        cob._hash = in.readInt();
        cob._setLockingLevel(1);
        return cob;
    }

    static void _writePackedImpl (PackedDataSink out, BalanceAdjustmentImpl obj)
        throws IOException
    {
        // A null object is written as only the complemented version tag, which _readPackedImpl
        // turns back into null.
        if (obj == null) {
            out.writeInt(~PACKED_FORM_VERSION);
            return;
        }

        out.writeInt(PACKED_FORM_VERSION);
        // Nested values are written by their own types' packers, in the same order the reader
        // expects.
        BalanceAdjustmentPK.PACKER.writePacked(out, obj._pk);
        EdgePKList.PACKER.writePacked(out, obj._edges);
        NodePKList.PACKER.writePacked(out, obj._hostNodes);
        NodePKList.PACKER.writePacked(out, obj._clientNodes);
        out.writeChar(obj._adjustmentType);
        QuotePK.PACKER.writePacked(out, obj._quote);
        PostTradeInstructionPK.PACKER.writePacked(out, obj._aggregationInstruction);
        PostTradeInstructionPK.PACKER.writePacked(out, obj._requesterAllocationInstruction);
        PostTradeInstructionPK.PACKER.writePacked(out, obj._responderAllocationInstruction);
        NodePK.PACKER.writePacked(out, obj._entryNode);
        UserPK.PACKER.writePacked(out, obj._entryUser);
        out.writeLong(obj._entryTime);
        Day.PACKER.writePacked(out, obj._tradeDay);
        FlowPKList.PACKER.writePacked(out, obj._createdFlows);
        FlowPKList.PACKER.writePacked(out, obj._canceledFlows);
        StringPacker.INSTANCE.writePacked(out, obj._info);
        ImmutableProperties.PACKER.writePacked(out, obj._superProperties);
        ImmutableProperties.PACKER.writePacked(out, obj._hostProperties);
        ImmutableProperties.PACKER.writePacked(out, obj._clientProperties);
        // The hash field is written as it stands; it is the last value written and the last one
        // read.
        out.writeInt(obj._hash);
    }

    public boolean equals (Object o) {
        if (o == this) return true;
        // Unequal hash codes end the comparison before any field is read, which relies on equal
        // adjustments always producing equal hash codes.
        if (o == null || hashCode() != o.hashCode()) return false;
        return equalsImpl(o);
    }
    private boolean equalsImpl (Object o) {
        // Accepts any BalanceAdjustment, not only this class, because values are read through the
        // interface getters.
        if (!(o instanceof BalanceAdjustment)) return false;
        final BalanceAdjustment left  = this;
        final BalanceAdjustment right = (BalanceAdjustment)o;
        {
            BalanceAdjustmentPK leftPK = left.getPK();
            BalanceAdjustmentPK rightPK = right.getPK();
            // Each block treats two nulls or the same reference as equal and a single null as
            // unequal, and otherwise calls equals. Fields are checked in declaration order, and
            // the first mismatch returns false.
            if (!(leftPK==rightPK || leftPK!=null && rightPK!=null && leftPK.equals(rightPK))) return false;
        }
        {
            EdgePKList leftEdges = left.getEdges();
            EdgePKList rightEdges = right.getEdges();
            if (!(leftEdges==rightEdges || leftEdges!=null && rightEdges!=null && leftEdges.equals(rightEdges))) return false;
        }
        {
            NodePKList leftHostNodes = left.getHostNodes();
            NodePKList rightHostNodes = right.getHostNodes();
            if (!(leftHostNodes==rightHostNodes || leftHostNodes!=null && rightHostNodes!=null && leftHostNodes.equals(rightHostNodes))) return false;
        }
        {
            NodePKList leftClientNodes = left.getClientNodes();
            NodePKList rightClientNodes = right.getClientNodes();
            if (!(leftClientNodes==rightClientNodes || leftClientNodes!=null && rightClientNodes!=null && leftClientNodes.equals(rightClientNodes))) return false;
        }
        {
            char leftAdjustmentType = left.getAdjustmentType();
            char rightAdjustmentType = right.getAdjustmentType();
            // Primitive fields are compared with ==.
            if (!(leftAdjustmentType==rightAdjustmentType)) return false;
        }
        {
            QuotePK leftQuote = left.getQuote();
            QuotePK rightQuote = right.getQuote();
            if (!(leftQuote==rightQuote || leftQuote!=null && rightQuote!=null && leftQuote.equals(rightQuote))) return false;
        }
        {
            PostTradeInstructionPK leftAggregationInstruction = left.getAggregationInstruction();
            PostTradeInstructionPK rightAggregationInstruction = right.getAggregationInstruction();
            if (!(leftAggregationInstruction==rightAggregationInstruction || leftAggregationInstruction!=null && rightAggregationInstruction!=null && leftAggregationInstruction.equals(rightAggregationInstruction))) return false;
        }
        {
            PostTradeInstructionPK leftRequesterAllocationInstruction = left.getRequesterAllocationInstruction();
            PostTradeInstructionPK rightRequesterAllocationInstruction = right.getRequesterAllocationInstruction();
            if (!(leftRequesterAllocationInstruction==rightRequesterAllocationInstruction || leftRequesterAllocationInstruction!=null && rightRequesterAllocationInstruction!=null && leftRequesterAllocationInstruction.equals(rightRequesterAllocationInstruction))) return false;
        }
        {
            PostTradeInstructionPK leftResponderAllocationInstruction = left.getResponderAllocationInstruction();
            PostTradeInstructionPK rightResponderAllocationInstruction = right.getResponderAllocationInstruction();
            if (!(leftResponderAllocationInstruction==rightResponderAllocationInstruction || leftResponderAllocationInstruction!=null && rightResponderAllocationInstruction!=null && leftResponderAllocationInstruction.equals(rightResponderAllocationInstruction))) return false;
        }
        {
            NodePK leftEntryNode = left.getEntryNode();
            NodePK rightEntryNode = right.getEntryNode();
            if (!(leftEntryNode==rightEntryNode || leftEntryNode!=null && rightEntryNode!=null && leftEntryNode.equals(rightEntryNode))) return false;
        }
        {
            UserPK leftEntryUser = left.getEntryUser();
            UserPK rightEntryUser = right.getEntryUser();
            if (!(leftEntryUser==rightEntryUser || leftEntryUser!=null && rightEntryUser!=null && leftEntryUser.equals(rightEntryUser))) return false;
        }
        {
            long leftEntryTime = left.getEntryTime();
            long rightEntryTime = right.getEntryTime();
            if (!(leftEntryTime==rightEntryTime)) return false;
        }
        {
            Day leftTradeDay = left.getTradeDay();
            Day rightTradeDay = right.getTradeDay();
            if (!(leftTradeDay==rightTradeDay || leftTradeDay!=null && rightTradeDay!=null && leftTradeDay.equals(rightTradeDay))) return false;
        }
        {
            FlowPKList leftCreatedFlows = left.getCreatedFlows();
            FlowPKList rightCreatedFlows = right.getCreatedFlows();
            if (!(leftCreatedFlows==rightCreatedFlows || leftCreatedFlows!=null && rightCreatedFlows!=null && leftCreatedFlows.equals(rightCreatedFlows))) return false;
        }
        {
            FlowPKList leftCanceledFlows = left.getCanceledFlows();
            FlowPKList rightCanceledFlows = right.getCanceledFlows();
            if (!(leftCanceledFlows==rightCanceledFlows || leftCanceledFlows!=null && rightCanceledFlows!=null && leftCanceledFlows.equals(rightCanceledFlows))) return false;
        }
        {
            String leftInfo = left.getInfo();
            String rightInfo = right.getInfo();
            if (!(leftInfo==rightInfo || leftInfo!=null && rightInfo!=null && leftInfo.equals(rightInfo))) return false;
        }
        {
            ImmutableProperties leftSuperProperties = left.getSuperProperties();
            ImmutableProperties rightSuperProperties = right.getSuperProperties();
            if (!(leftSuperProperties==rightSuperProperties || leftSuperProperties!=null && rightSuperProperties!=null && leftSuperProperties.equals(rightSuperProperties))) return false;
        }
        {
            ImmutableProperties leftHostProperties = left.getHostProperties();
            ImmutableProperties rightHostProperties = right.getHostProperties();
            if (!(leftHostProperties==rightHostProperties || leftHostProperties!=null && rightHostProperties!=null && leftHostProperties.equals(rightHostProperties))) return false;
        }
        {
            ImmutableProperties leftClientProperties = left.getClientProperties();
            ImmutableProperties rightClientProperties = right.getClientProperties();
            if (!(leftClientProperties==rightClientProperties || leftClientProperties!=null && rightClientProperties!=null && leftClientProperties.equals(rightClientProperties))) return false;
        }
        return true;
    }

    public int hashCode () {
        // 0 marks the cache as empty. hashCodeImpl never returns 0, so once computed the value is
        // kept.
        if (_hash==0) _hash = hashCodeImpl();
        return _hash;
    }
    private int hashCodeImpl () {
        // The hash is accumulated in a long: each step multiplies by 29 and then XORs in the
        // field's hash. With a null PK the first step gives 80*29 ^ 0 = 2320.
        long result = 80;

        final int prime = 29;
        {
            BalanceAdjustmentPK value = getPK();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            EdgePKList value = getEdges();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            NodePKList value = getHostNodes();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            NodePKList value = getClientNodes();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            char value = getAdjustmentType();
            // The char is widened and XORed in directly.
            result = result*prime ^ value;
        }
        {
            QuotePK value = getQuote();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            PostTradeInstructionPK value = getAggregationInstruction();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            PostTradeInstructionPK value = getRequesterAllocationInstruction();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            PostTradeInstructionPK value = getResponderAllocationInstruction();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            NodePK value = getEntryNode();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            UserPK value = getEntryUser();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            long value = getEntryTime();
            // The long is reduced to an int by XORing its high and low halves, as Long.hashCode
            // does.
            result = result*prime ^ (int)(value ^ (value >>> 32));
        }
        {
            Day value = getTradeDay();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            FlowPKList value = getCreatedFlows();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            FlowPKList value = getCanceledFlows();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            String value = getInfo();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            ImmutableProperties value = getSuperProperties();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            ImmutableProperties value = getHostProperties();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        {
            ImmutableProperties value = getClientProperties();
            result = result*prime ^ (value==null ? 0 : value.hashCode());
        }
        // The 64-bit accumulator is folded into an int the same way.
        final int hashCode = (int)(result>>>32) ^ (int)result;
        // A zero result is replaced by 80, the seed, so the 0 check in hashCode always means "not
        // yet computed".
        return hashCode==0 ? 80 : hashCode;
    }

    public String toString () {
        // The string form is XMLUtil's XML fragment for this object, not a list of fields.
        return XMLUtil.getXMLFragment(this);
    }

    public String defaultElementName () {
        // Element name used when this object is encoded as XML.
        return "BalanceAdjustment";
    }

    public void encodeToElement (DOMEncoder encoder, Element parent) {
        encoder.encodeAsJavaBean(parent, this);
    }

    /**
     * Static counterpart of encodeToElement; it rebuilds an instance of this class from the
     * element's bean form.
     */
    public static Object decodeFromElement (DOMDecoder decoder, Element parent) {
        return decoder.decodeAsJavaBean(parent, BalanceAdjustmentImpl.class);
    }

    public static String getAdjustmentTypeName (char t) {
        // Maps each type char to a constant-style name. '?' is accepted by setAdjustmentType but
        // has no case here, so it falls to the default: '?' yields ADJUSTMENT_TYPE_UNKNOWN[0x3f].
        switch (t) {
        case 'Q': return "ADJUSTMENT_TYPE_ACCEPTED_QUOTE";
        case 'C': return "ADJUSTMENT_TYPE_EXTERNAL_CREDIT_DEBIT";
        case 'S': return "ADJUSTMENT_TYPE_EXTERNAL_SPOT_FWD";
        case 'P': return "ADJUSTMENT_TYPE_EXTERNAL_SWAP";
        case 'B': return "ADJUSTMENT_TYPE_BALANCE_RESET";
        case 'R': return "ADJUSTMENT_TYPE_REVERSAL";
        case 'G': return "ADJUSTMENT_TYPE_AGGREGATION";
        default: return "ADJUSTMENT_TYPE_UNKNOWN[0x"+Integer.toHexString(t)+"]";
        }
    }

    /**
     * Upper bound on the size of the edge, host-node and client-node lists, checked by their
     * setters.
     */
    public static final int MAX_HOPS = 30;
    /**
     * Each char is one type accepted by setAdjustmentType; membership is tested with indexOf, so
     * the order of the chars does not matter.
     */
    public static final String ALLOWED_ADJUSTMENT_TYPES = "QCSPBRG?";

    /**
     * Max allowed value of a single manual adjustment (eg, balance reset hop)
     * */
    public static Currency        MANUAL_ADJUSTMENT_LIMIT_CURRENCY = Currency.get("USD");
    /**
     * Built from MANUAL_ADJUSTMENT_LIMIT_CURRENCY during class initialization, so that field must
     * stay declared above this one; neither of the two fields is final.
     */
    public static DecimalValue    MANUAL_ADJUSTMENT_LIMIT = new DecimalValue(20000000000L,
            Units.get(MANUAL_ADJUSTMENT_LIMIT_CURRENCY));

    /**
     * Shared by every instance through getSummary and assigned once by the static block below.
     */
    private static final FastMessageFormat summaryFmt;

    static {
        // The time zone is resolved first because the message format below is built with it.
        TimeZone tmpTz;
        try {
            final String id = Res.getBundle().getString(Res.TIME_FMT_TZ);
            // The literal value "default" selects the JVM's default zone; any other text goes to
            // TimeZone.getTimeZone, which returns GMT for an unknown ID.
            tmpTz = "default".equals(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A missing resource, or any other RuntimeException while reading the bundle, falls
            // back to UTC after the stack trace is printed.
            tmpTz = TimeZone.getTimeZone("UTC");
        }
        FastMessageFormat tmpFmt;
        try {
            tmpFmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT), tmpTz);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // If the pattern cannot be read or parsed, the fallback format's pattern is a notice
            // naming the resource key, so class initialization still completes.
            tmpFmt = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
        }
        summaryFmt = tmpFmt;
    }

    public String getSummary (Node host, User user, Quote q) {
        // Uses the shared resource format; host, user and q only enrich the summary text and may
        // each be null.
        return format(summaryFmt, host, user, q);
    }

    /**
     * Formats the fields of this adjustment with the given format.
     * Formats that are not Immutable are synchronized on while formatting.
     *
     * @param fmt format (backed by this object)
     */
    public String format (Format fmt, Node host, User user, Quote q) {
        // The quote key is read once and reused for both of its argument slots.
        final QuotePK qPK = getQuote();
        // Argument slots: 0 adjustment key minor, 1 entry node minor, 2 entry node summary, 3
        // entry user minor, 4 entry user summary, 5 reversal flag (1 only for type 'R'), 6 quote
        // minor, 7 quote summary, 8 entry time as a Date, 9 info. A missing key gives -1 in its
        // numeric slot.
        Object[] args = new Object[] {
            getPK() == null ? -1 : getPK().getLockOrderMinor(),
            getEntryNode() == null ? -1 : getEntryNode().getLockOrderMinor(),
            getSummary(getEntryNode(), host),
            getEntryUser() == null ? -1 : getEntryUser().getLockOrderMinor(),
            getSummary(getEntryUser(), user, host),
            getAdjustmentType() == 'R' ? 1 : 0,
            qPK == null ? -1 : qPK.getLockOrderMinor(),
            getSummary(qPK, q, this),
            new Date(getEntryTime()),
            getInfo(),
        };
        // Formats marked Immutable are used without locking.
        if (fmt instanceof Immutable) {
             return fmt.format(args);
        }
        // Other formats are locked for the call because java.text.Format instances are not safe
        // for concurrent use, and fmt may be the summaryFmt shared by every instance.
        synchronized (fmt) {
             return fmt.format(args);
        }
    }

    private static String getSummary (QuotePK qPK, Quote q, BalanceAdjustment e) {
        // Empty text when there is no quote key, and the key's own text when no Quote object was
        // supplied.
        if (qPK == null) return "";
        if (q == null) return qPK.toString();
        // The adjustment is passed to the quote's summary only when its key equals the quote's
        // accepted bid or accepted offer; otherwise null goes in that position.
        return q.getSummary(null, null, null,
            e!=null && e.getPK()!=null && (e.getPK().equals(q.getBidAccepted()) || e.getPK().equals(q.getOfferAccepted())) ?e:null,
            null, null);
    }

    private static String getSummary (UserPK uPK, User user, Node host) {
        // Same fallback order: empty text without a key, the key's text without the user object,
        // otherwise the user's summary in the context of host.
        if (uPK == null) return "";
        if (user == null) return uPK.toString();
        return user.getSummary(host, null);
    }

    private static String getSummary (NodePK nPK, Node host) {
        // When host is supplied its summary fills the entry-node slot; otherwise the slot gets the
        // key's text, or empty text when there is no key.
        if (nPK == null) return "";
        if (host == null) return nPK.toString();
        return host.getSummary(null);
    }

}
