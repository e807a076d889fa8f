/*
 * Records which properties of a BalanceAdjustment differ between two states, along with the new
 * values of just those properties, so that a change can be stored, shipped, merged and replayed. A
 * long bitmask, _changed, holds one flag per property. Each value field means something only while
 * its flag is set, and every method that walks the properties visits them in the same fixed order.
 * Deltas come from diffing two objects, from decoding, or from withSet copies; they are merged
 * with join, narrowed with cloneSubset and finally written into a live object by applyTo. The same
 * flag-driven layout is serialized three ways: Java externalization, a tagged packed binary form,
 * and DOM child elements named after bean properties.
 */
package com.tallero.adj;

import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.quote.QuotePK;
import com.tallero.user.UserPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableProperties;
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

import org.w3c.dom.Element;

/**
 * Each instance is also a value: equality and the hash cover only the mask and the values behind
 * set flags. Two deltas that changed the same properties to equal values therefore compare equal,
 * whatever their other fields hold.
 */
public class BalanceAdjustmentDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {

    /**
     * The stream identifier comes from a helper keyed on this class, not from a literal, and is
     * computed once when the class initializes.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(BalanceAdjustmentDelta.class);

    /**
     * Written as the first int of every packed delta and checked on read, while its bitwise
     * complement marks a null delta. Changing this value makes data packed under the old value
     * fail in _readPackedImpl with StreamCorruptedException.
     */
    static final int PACKED_FORM_VERSION = 182946506;
    /**
     * Shared empty delta whose mask is zero. isEmpty is true for it, applyTo returns at once, and
     * join takes nothing from it.
     */
    public static final BalanceAdjustmentDelta NO_CHANGE = new BalanceAdjustmentDelta();


    /**
     * Each flag below is a distinct power of two, from 1 up to 262144 (bits 0 to 18), so any set
     * of changed properties fits in one long and is tested with a single AND. This flag order is
     * also the order in which every method here visits the properties, and both binary forms
     * depend on that order.
     */
    public static final long PK_CHANGED
     = 1;
    public static final long EDGES_CHANGED
     = 2;
    public static final long HOST_NODES_CHANGED
     = 4;
    public static final long CLIENT_NODES_CHANGED
     = 8;
    /**
     * This flag and ENTRY_TIME_CHANGED are the only two that guard primitives, a char and a long.
     * Throughout the class those two values are compared with == or != instead of equals and are
     * never null.
     */
    public static final long ADJUSTMENT_TYPE_CHANGED
     = 16;
    public static final long QUOTE_CHANGED
     = 32;
    public static final long AGGREGATION_INSTRUCTION_CHANGED
     = 64;
    public static final long REQUESTER_ALLOCATION_INSTRUCTION_CHANGED
     = 128;
    public static final long RESPONDER_ALLOCATION_INSTRUCTION_CHANGED
     = 256;
    public static final long ENTRY_NODE_CHANGED
     = 512;
    public static final long ENTRY_USER_CHANGED
     = 1024;
    public static final long ENTRY_TIME_CHANGED
     = 2048;
    public static final long TRADE_DAY_CHANGED
     = 4096;
    public static final long CREATED_FLOWS_CHANGED
     = 8192;
    public static final long CANCELED_FLOWS_CHANGED
     = 16384;
    public static final long INFO_CHANGED
     = 32768;
    public static final long SUPER_PROPERTIES_CHANGED
     = 65536;
    public static final long HOST_PROPERTIES_CHANGED
     = 131072;
    public static final long CLIENT_PROPERTIES_CHANGED
     = 262144;

    /**
     * Fourteen of the nineteen flags, with numeric value 65151. It covers everything except the
     * requester and responder allocation instructions and the super, host and client property
     * maps.
     */
    public static final long CONST_PROPERTIES = PK_CHANGED | EDGES_CHANGED | HOST_NODES_CHANGED | CLIENT_NODES_CHANGED | ADJUSTMENT_TYPE_CHANGED | QUOTE_CHANGED | AGGREGATION_INSTRUCTION_CHANGED | ENTRY_NODE_CHANGED | ENTRY_USER_CHANGED | ENTRY_TIME_CHANGED | TRADE_DAY_CHANGED | CREATED_FLOWS_CHANGED | CANCELED_FLOWS_CHANGED | INFO_CHANGED;

    /**
     * All nineteen flags, numeric value 524287 (2^19 − 1): the constant set plus the five
     * properties left out of it.
     */
    public static final long PERSISTENT_PROPERTIES = CONST_PROPERTIES | REQUESTER_ALLOCATION_INSTRUCTION_CHANGED | RESPONDER_ALLOCATION_INSTRUCTION_CHANGED | SUPER_PROPERTIES_CHANGED | HOST_PROPERTIES_CHANGED | CLIENT_PROPERTIES_CHANGED;

    /**
     * Same value as PERSISTENT_PROPERTIES, so both masks select the same nineteen properties. The
     * two-argument constructor passes -1 instead, which also sets the unused bits above bit 18; no
     * method here reads those bits.
     */
    public static final long ALL_PROPERTIES = PERSISTENT_PROPERTIES;
     /**
      * Cached result of hashCode, where 0 means not yet computed. None of the writers shown here
      * outputs it, and readExternal resets it because it overwrites the fields the hash was built
      * from.
      */
     private transient int _hash;
    /**
     * Bitmask of the properties this delta carries. The getNew methods throw unless the property's
     * flag is set here, and equals, hashCode and every serializer skip fields whose flag is clear.
     */
    long _changed;



    /**
     * Each value field holds the new value for its property. A reference field may be null while
     * its flag is set, which records that the property changed to null.
     */
    private BalanceAdjustmentPK _pk;
    private EdgePKList _edges;
    private NodePKList _hostNodes;
    private NodePKList _clientNodes;
    private char _adjustmentType;
    private QuotePK _quote;
    private PostTradeInstructionPK _aggregationInstruction;
    private PostTradeInstructionPK _requesterAllocationInstruction;
    private PostTradeInstructionPK _responderAllocationInstruction;
    private NodePK _entryNode;
    private UserPK _entryUser;
    private long _entryTime;
    private Day _tradeDay;
    private FlowPKList _createdFlows;
    private FlowPKList _canceledFlows;
    private String _info;
    private ImmutableProperties _superProperties;
    private ImmutableProperties _hostProperties;
    private ImmutableProperties _clientProperties;


    /**
     * Creates an empty delta. The decoders, join and cloneSubset start from this and then set
     * flags and fields themselves.
     */
    public BalanceAdjustmentDelta(){
    }

    /**
     * Diffs every property: -1 has all 64 bits set, so every include test in the three-argument
     * constructor passes.
     */
    public BalanceAdjustmentDelta(BalanceAdjustment oldObj, BalanceAdjustment newObj) {
        this(oldObj, newObj, -1);
    }

    /**
     * Compares the two objects property by property and, for each property in includeProperties
     * that differs, records the value from newObj. Properties outside the mask are left out even
     * if they changed. A null oldObj records every included property, as for a new object. When
     * oldObj is non-null and differs from newObj, newObj must be non-null, because each included
     * comparison calls its getter.
     */
    public BalanceAdjustmentDelta(BalanceAdjustment oldObj, BalanceAdjustment newObj, long includeProperties) {
        // Passing the same object twice, or two nulls, yields an empty delta.
        if (oldObj == newObj)
            return;

        // Every reference property uses this test: the flag is included, and either there is no
        // old object, or the two values are different references and are not both non-null and
        // equal. Example: old PK null, new PK p → the references differ and old is null → changed.
        // Two distinct but equal PKs → the references differ, both are non-null, equals is true →
        // unchanged.
        if ((includeProperties & PK_CHANGED) != 0 &&
            (oldObj == null || oldObj.getPK() != newObj.getPK() && (oldObj.getPK() == null || newObj.getPK() == null || !oldObj.getPK().equals(newObj.getPK())))) {
            _changed |= PK_CHANGED;
            _pk = newObj.getPK();
        }
        // Lists are compared through their own equals, so two separate list objects count as
        // unchanged whenever that equals reports a match.
        if ((includeProperties & EDGES_CHANGED) != 0 &&
            (oldObj == null || oldObj.getEdges() != newObj.getEdges() && (oldObj.getEdges() == null || newObj.getEdges() == null || !oldObj.getEdges().equals(newObj.getEdges())))) {
            _changed |= EDGES_CHANGED;
            _edges = newObj.getEdges();
        }
        if ((includeProperties & HOST_NODES_CHANGED) != 0 &&
            (oldObj == null || oldObj.getHostNodes() != newObj.getHostNodes() && (oldObj.getHostNodes() == null || newObj.getHostNodes() == null || !oldObj.getHostNodes().equals(newObj.getHostNodes())))) {
            _changed |= HOST_NODES_CHANGED;
            _hostNodes = newObj.getHostNodes();
        }
        if ((includeProperties & CLIENT_NODES_CHANGED) != 0 &&
            (oldObj == null || oldObj.getClientNodes() != newObj.getClientNodes() && (oldObj.getClientNodes() == null || newObj.getClientNodes() == null || !oldObj.getClientNodes().equals(newObj.getClientNodes())))) {
            _changed |= CLIENT_NODES_CHANGED;
            _clientNodes = newObj.getClientNodes();
        }
        // The char is compared by value: going from 'B' to 'B' records nothing, and going from 'B'
        // to 'C' records 'C'.
        if ((includeProperties & ADJUSTMENT_TYPE_CHANGED) != 0 &&
            (oldObj == null || oldObj.getAdjustmentType() != newObj.getAdjustmentType())) {
            _changed |= ADJUSTMENT_TYPE_CHANGED;
            _adjustmentType = newObj.getAdjustmentType();
        }
        if ((includeProperties & QUOTE_CHANGED) != 0 &&
            (oldObj == null || oldObj.getQuote() != newObj.getQuote() && (oldObj.getQuote() == null || newObj.getQuote() == null || !oldObj.getQuote().equals(newObj.getQuote())))) {
            _changed |= QUOTE_CHANGED;
            _quote = newObj.getQuote();
        }
        if ((includeProperties & AGGREGATION_INSTRUCTION_CHANGED) != 0 &&
            (oldObj == null || oldObj.getAggregationInstruction() != newObj.getAggregationInstruction() && (oldObj.getAggregationInstruction() == null || newObj.getAggregationInstruction() == null || !oldObj.getAggregationInstruction().equals(newObj.getAggregationInstruction())))) {
            _changed |= AGGREGATION_INSTRUCTION_CHANGED;
            _aggregationInstruction = newObj.getAggregationInstruction();
        }
        // The two allocation instructions and the three property maps are outside
        // CONST_PROPERTIES, so passing that mask skips these five comparisons entirely.
        if ((includeProperties & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0 &&
            (oldObj == null || oldObj.getRequesterAllocationInstruction() != newObj.getRequesterAllocationInstruction() && (oldObj.getRequesterAllocationInstruction() == null || newObj.getRequesterAllocationInstruction() == null || !oldObj.getRequesterAllocationInstruction().equals(newObj.getRequesterAllocationInstruction())))) {
            _changed |= REQUESTER_ALLOCATION_INSTRUCTION_CHANGED;
            _requesterAllocationInstruction = newObj.getRequesterAllocationInstruction();
        }
        if ((includeProperties & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0 &&
            (oldObj == null || oldObj.getResponderAllocationInstruction() != newObj.getResponderAllocationInstruction() && (oldObj.getResponderAllocationInstruction() == null || newObj.getResponderAllocationInstruction() == null || !oldObj.getResponderAllocationInstruction().equals(newObj.getResponderAllocationInstruction())))) {
            _changed |= RESPONDER_ALLOCATION_INSTRUCTION_CHANGED;
            _responderAllocationInstruction = newObj.getResponderAllocationInstruction();
        }
        if ((includeProperties & ENTRY_NODE_CHANGED) != 0 &&
            (oldObj == null || oldObj.getEntryNode() != newObj.getEntryNode() && (oldObj.getEntryNode() == null || newObj.getEntryNode() == null || !oldObj.getEntryNode().equals(newObj.getEntryNode())))) {
            _changed |= ENTRY_NODE_CHANGED;
            _entryNode = newObj.getEntryNode();
        }
        if ((includeProperties & ENTRY_USER_CHANGED) != 0 &&
            (oldObj == null || oldObj.getEntryUser() != newObj.getEntryUser() && (oldObj.getEntryUser() == null || newObj.getEntryUser() == null || !oldObj.getEntryUser().equals(newObj.getEntryUser())))) {
            _changed |= ENTRY_USER_CHANGED;
            _entryUser = newObj.getEntryUser();
        }
        // Primitive long, compared by value like adjustmentType; 0 is an ordinary value here, not
        // a marker.
        if ((includeProperties & ENTRY_TIME_CHANGED) != 0 &&
            (oldObj == null || oldObj.getEntryTime() != newObj.getEntryTime())) {
            _changed |= ENTRY_TIME_CHANGED;
            _entryTime = newObj.getEntryTime();
        }
        if ((includeProperties & TRADE_DAY_CHANGED) != 0 &&
            (oldObj == null || oldObj.getTradeDay() != newObj.getTradeDay() && (oldObj.getTradeDay() == null || newObj.getTradeDay() == null || !oldObj.getTradeDay().equals(newObj.getTradeDay())))) {
            _changed |= TRADE_DAY_CHANGED;
            _tradeDay = newObj.getTradeDay();
        }
        if ((includeProperties & CREATED_FLOWS_CHANGED) != 0 &&
            (oldObj == null || oldObj.getCreatedFlows() != newObj.getCreatedFlows() && (oldObj.getCreatedFlows() == null || newObj.getCreatedFlows() == null || !oldObj.getCreatedFlows().equals(newObj.getCreatedFlows())))) {
            _changed |= CREATED_FLOWS_CHANGED;
            _createdFlows = newObj.getCreatedFlows();
        }
        if ((includeProperties & CANCELED_FLOWS_CHANGED) != 0 &&
            (oldObj == null || oldObj.getCanceledFlows() != newObj.getCanceledFlows() && (oldObj.getCanceledFlows() == null || newObj.getCanceledFlows() == null || !oldObj.getCanceledFlows().equals(newObj.getCanceledFlows())))) {
            _changed |= CANCELED_FLOWS_CHANGED;
            _canceledFlows = newObj.getCanceledFlows();
        }
        if ((includeProperties & INFO_CHANGED) != 0 &&
            (oldObj == null || oldObj.getInfo() != newObj.getInfo() && (oldObj.getInfo() == null || newObj.getInfo() == null || !oldObj.getInfo().equals(newObj.getInfo())))) {
            _changed |= INFO_CHANGED;
            _info = newObj.getInfo();
        }
        // The property maps are compared with equals like the other references, so equal maps held
        // in different objects record no change.
        if ((includeProperties & SUPER_PROPERTIES_CHANGED) != 0 &&
            (oldObj == null || oldObj.getSuperProperties() != newObj.getSuperProperties() && (oldObj.getSuperProperties() == null || newObj.getSuperProperties() == null || !oldObj.getSuperProperties().equals(newObj.getSuperProperties())))) {
            _changed |= SUPER_PROPERTIES_CHANGED;
            _superProperties = newObj.getSuperProperties();
        }
        if ((includeProperties & HOST_PROPERTIES_CHANGED) != 0 &&
            (oldObj == null || oldObj.getHostProperties() != newObj.getHostProperties() && (oldObj.getHostProperties() == null || newObj.getHostProperties() == null || !oldObj.getHostProperties().equals(newObj.getHostProperties())))) {
            _changed |= HOST_PROPERTIES_CHANGED;
            _hostProperties = newObj.getHostProperties();
        }
        if ((includeProperties & CLIENT_PROPERTIES_CHANGED) != 0 &&
            (oldObj == null || oldObj.getClientProperties() != newObj.getClientProperties() && (oldObj.getClientProperties() == null || newObj.getClientProperties() == null || !oldObj.getClientProperties().equals(newObj.getClientProperties())))) {
            _changed |= CLIENT_PROPERTIES_CHANGED;
            _clientProperties = newObj.getClientProperties();
        }
    }

    /**
     * True only when no flag is set, as for NO_CHANGE or a delta diffed from the same object, from
     * two nulls, or from objects whose included properties all match.
     */
    public boolean isEmpty() {
        return _changed == 0;
    }

    /**
     * Raw mask, to be tested against the flag constants or passed, whole or in part, to
     * cloneSubset, appendFieldNames and appendFieldValues.
     */
    public long getChanged() {
        return _changed;
    }


    public boolean isPKChanged(){
        return (_changed & PK_CHANGED) != 0;
    }

    /**
     * Throws instead of returning null when the PK did not change, because null is itself a valid
     * new value; check isPKChanged first. Every getNew method below keeps the same contract.
     */
    public BalanceAdjustmentPK getNewPK(){
        if ((_changed & PK_CHANGED) == 0)
            throw new IllegalStateException("no new PK value available");
        return _pk;
    }

    /**
     * Builds a copy that carries every other change of this delta, using cloneSubset with all bits
     * except PK_CHANGED, and then sets the PK on that copy. This delta is left as it was, and the
     * copy starts with no cached hash. Replacing a PK change already present works the same way.
     * Every withSet method below follows this pattern.
     */
    public BalanceAdjustmentDelta withSetPK(BalanceAdjustmentPK value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~PK_CHANGED);
        result._changed |= PK_CHANGED;
        result._pk = value;
        return result;
    }


    public boolean isEdgesChanged(){
        return (_changed & EDGES_CHANGED) != 0;
    }

    public EdgePKList getNewEdges(){
        if ((_changed & EDGES_CHANGED) == 0)
            throw new IllegalStateException("no new edges value available");
        return _edges;
    }

    public BalanceAdjustmentDelta withSetEdges(EdgePKList value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~EDGES_CHANGED);
        result._changed |= EDGES_CHANGED;
        result._edges = value;
        return result;
    }


    public boolean isHostNodesChanged(){
        return (_changed & HOST_NODES_CHANGED) != 0;
    }

    public NodePKList getNewHostNodes(){
        if ((_changed & HOST_NODES_CHANGED) == 0)
            throw new IllegalStateException("no new hostNodes value available");
        return _hostNodes;
    }

    public BalanceAdjustmentDelta withSetHostNodes(NodePKList value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~HOST_NODES_CHANGED);
        result._changed |= HOST_NODES_CHANGED;
        result._hostNodes = value;
        return result;
    }


    public boolean isClientNodesChanged(){
        return (_changed & CLIENT_NODES_CHANGED) != 0;
    }

    public NodePKList getNewClientNodes(){
        if ((_changed & CLIENT_NODES_CHANGED) == 0)
            throw new IllegalStateException("no new clientNodes value available");
        return _clientNodes;
    }

    public BalanceAdjustmentDelta withSetClientNodes(NodePKList value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~CLIENT_NODES_CHANGED);
        result._changed |= CLIENT_NODES_CHANGED;
        result._clientNodes = value;
        return result;
    }


    public boolean isAdjustmentTypeChanged(){
        return (_changed & ADJUSTMENT_TYPE_CHANGED) != 0;
    }

    /**
     * A char has no spare value that could mean unchanged, so only the flag says whether the
     * returned char is meaningful. That is why this throws instead of returning the default.
     */
    public char getNewAdjustmentType(){
        if ((_changed & ADJUSTMENT_TYPE_CHANGED) == 0)
            throw new IllegalStateException("no new adjustmentType value available");
        return _adjustmentType;
    }

    public BalanceAdjustmentDelta withSetAdjustmentType(char value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~ADJUSTMENT_TYPE_CHANGED);
        result._changed |= ADJUSTMENT_TYPE_CHANGED;
        result._adjustmentType = value;
        return result;
    }


    public boolean isQuoteChanged(){
        return (_changed & QUOTE_CHANGED) != 0;
    }

    public QuotePK getNewQuote(){
        if ((_changed & QUOTE_CHANGED) == 0)
            throw new IllegalStateException("no new quote value available");
        return _quote;
    }

    public BalanceAdjustmentDelta withSetQuote(QuotePK value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~QUOTE_CHANGED);
        result._changed |= QUOTE_CHANGED;
        result._quote = value;
        return result;
    }


    public boolean isAggregationInstructionChanged(){
        return (_changed & AGGREGATION_INSTRUCTION_CHANGED) != 0;
    }

    public PostTradeInstructionPK getNewAggregationInstruction(){
        if ((_changed & AGGREGATION_INSTRUCTION_CHANGED) == 0)
            throw new IllegalStateException("no new aggregationInstruction value available");
        return _aggregationInstruction;
    }

    public BalanceAdjustmentDelta withSetAggregationInstruction(PostTradeInstructionPK value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~AGGREGATION_INSTRUCTION_CHANGED);
        result._changed |= AGGREGATION_INSTRUCTION_CHANGED;
        result._aggregationInstruction = value;
        return result;
    }


    public boolean isRequesterAllocationInstructionChanged(){
        return (_changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0;
    }

    public PostTradeInstructionPK getNewRequesterAllocationInstruction(){
        if ((_changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) == 0)
            throw new IllegalStateException("no new requesterAllocationInstruction value available");
        return _requesterAllocationInstruction;
    }

    public BalanceAdjustmentDelta withSetRequesterAllocationInstruction(PostTradeInstructionPK value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~REQUESTER_ALLOCATION_INSTRUCTION_CHANGED);
        result._changed |= REQUESTER_ALLOCATION_INSTRUCTION_CHANGED;
        result._requesterAllocationInstruction = value;
        return result;
    }


    public boolean isResponderAllocationInstructionChanged(){
        return (_changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0;
    }

    public PostTradeInstructionPK getNewResponderAllocationInstruction(){
        if ((_changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) == 0)
            throw new IllegalStateException("no new responderAllocationInstruction value available");
        return _responderAllocationInstruction;
    }

    public BalanceAdjustmentDelta withSetResponderAllocationInstruction(PostTradeInstructionPK value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~RESPONDER_ALLOCATION_INSTRUCTION_CHANGED);
        result._changed |= RESPONDER_ALLOCATION_INSTRUCTION_CHANGED;
        result._responderAllocationInstruction = value;
        return result;
    }


    public boolean isEntryNodeChanged(){
        return (_changed & ENTRY_NODE_CHANGED) != 0;
    }

    public NodePK getNewEntryNode(){
        if ((_changed & ENTRY_NODE_CHANGED) == 0)
            throw new IllegalStateException("no new entryNode value available");
        return _entryNode;
    }

    public BalanceAdjustmentDelta withSetEntryNode(NodePK value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~ENTRY_NODE_CHANGED);
        result._changed |= ENTRY_NODE_CHANGED;
        result._entryNode = value;
        return result;
    }


    public boolean isEntryUserChanged(){
        return (_changed & ENTRY_USER_CHANGED) != 0;
    }

    public UserPK getNewEntryUser(){
        if ((_changed & ENTRY_USER_CHANGED) == 0)
            throw new IllegalStateException("no new entryUser value available");
        return _entryUser;
    }

    public BalanceAdjustmentDelta withSetEntryUser(UserPK value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~ENTRY_USER_CHANGED);
        result._changed |= ENTRY_USER_CHANGED;
        result._entryUser = value;
        return result;
    }


    public boolean isEntryTimeChanged(){
        return (_changed & ENTRY_TIME_CHANGED) != 0;
    }

    /**
     * As with adjustmentType, no long value is reserved for unchanged, so the flag check is the
     * only guard.
     */
    public long getNewEntryTime(){
        if ((_changed & ENTRY_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new entryTime value available");
        return _entryTime;
    }

    /**
     * Accepts any long, including 0 and negative values; no range is checked.
     */
    public BalanceAdjustmentDelta withSetEntryTime(long value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~ENTRY_TIME_CHANGED);
        result._changed |= ENTRY_TIME_CHANGED;
        result._entryTime = value;
        return result;
    }


    public boolean isTradeDayChanged(){
        return (_changed & TRADE_DAY_CHANGED) != 0;
    }

    public Day getNewTradeDay(){
        if ((_changed & TRADE_DAY_CHANGED) == 0)
            throw new IllegalStateException("no new tradeDay value available");
        return _tradeDay;
    }

    public BalanceAdjustmentDelta withSetTradeDay(Day value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~TRADE_DAY_CHANGED);
        result._changed |= TRADE_DAY_CHANGED;
        result._tradeDay = value;
        return result;
    }


    public boolean isCreatedFlowsChanged(){
        return (_changed & CREATED_FLOWS_CHANGED) != 0;
    }

    public FlowPKList getNewCreatedFlows(){
        if ((_changed & CREATED_FLOWS_CHANGED) == 0)
            throw new IllegalStateException("no new createdFlows value available");
        return _createdFlows;
    }

    public BalanceAdjustmentDelta withSetCreatedFlows(FlowPKList value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~CREATED_FLOWS_CHANGED);
        result._changed |= CREATED_FLOWS_CHANGED;
        result._createdFlows = value;
        return result;
    }


    public boolean isCanceledFlowsChanged(){
        return (_changed & CANCELED_FLOWS_CHANGED) != 0;
    }

    public FlowPKList getNewCanceledFlows(){
        if ((_changed & CANCELED_FLOWS_CHANGED) == 0)
            throw new IllegalStateException("no new canceledFlows value available");
        return _canceledFlows;
    }

    public BalanceAdjustmentDelta withSetCanceledFlows(FlowPKList value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~CANCELED_FLOWS_CHANGED);
        result._changed |= CANCELED_FLOWS_CHANGED;
        result._canceledFlows = value;
        return result;
    }


    public boolean isInfoChanged(){
        return (_changed & INFO_CHANGED) != 0;
    }

    public String getNewInfo(){
        if ((_changed & INFO_CHANGED) == 0)
            throw new IllegalStateException("no new info value available");
        return _info;
    }

    /**
     * A null value passes. A string of 101 or more chars is rejected with IllegalArgumentException
     * before any copy is made, so on failure this delta and its info stay unchanged. Exactly 100
     * chars is accepted.
     */
    public BalanceAdjustmentDelta withSetInfo(String value){
        if (value != null && value.length() > 100)
            throw new IllegalArgumentException("string '"+value+"' is too long, max allowed length is "+100);
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~INFO_CHANGED);
        result._changed |= INFO_CHANGED;
        result._info = value;
        return result;
    }


    public boolean isSuperPropertiesChanged(){
        return (_changed & SUPER_PROPERTIES_CHANGED) != 0;
    }

    public ImmutableProperties getNewSuperProperties(){
        if ((_changed & SUPER_PROPERTIES_CHANGED) == 0)
            throw new IllegalStateException("no new superProperties value available");
        return _superProperties;
    }

    public BalanceAdjustmentDelta withSetSuperProperties(ImmutableProperties value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~SUPER_PROPERTIES_CHANGED);
        result._changed |= SUPER_PROPERTIES_CHANGED;
        result._superProperties = value;
        return result;
    }


    public boolean isHostPropertiesChanged(){
        return (_changed & HOST_PROPERTIES_CHANGED) != 0;
    }

    public ImmutableProperties getNewHostProperties(){
        if ((_changed & HOST_PROPERTIES_CHANGED) == 0)
            throw new IllegalStateException("no new hostProperties value available");
        return _hostProperties;
    }

    public BalanceAdjustmentDelta withSetHostProperties(ImmutableProperties value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~HOST_PROPERTIES_CHANGED);
        result._changed |= HOST_PROPERTIES_CHANGED;
        result._hostProperties = value;
        return result;
    }


    public boolean isClientPropertiesChanged(){
        return (_changed & CLIENT_PROPERTIES_CHANGED) != 0;
    }

    public ImmutableProperties getNewClientProperties(){
        if ((_changed & CLIENT_PROPERTIES_CHANGED) == 0)
            throw new IllegalStateException("no new clientProperties value available");
        return _clientProperties;
    }

    public BalanceAdjustmentDelta withSetClientProperties(ImmutableProperties value){
        BalanceAdjustmentDelta result = (BalanceAdjustmentDelta)cloneSubset(~CLIENT_PROPERTIES_CHANGED);
        result._changed |= CLIENT_PROPERTIES_CHANGED;
        result._clientProperties = value;
        return result;
    }



    /**
     * Treats this delta as the older one and the_other as the newer one, so for a property set in
     * both, the value from the_other wins. the_other must be a BalanceAdjustmentDelta or the cast
     * throws ClassCastException. A null the_other fails in the static join when its mask is read.
     */
    public BusinessObjectDelta join(BusinessObjectDelta the_other) {
        return join(new BalanceAdjustmentDelta[] {this, (BalanceAdjustmentDelta) the_other});
    }

    /**
     * Writes each flagged value into obj through its setter, in flag order, and leaves unflagged
     * properties as they are. An empty delta returns before the interceptor is touched. obj must
     * be a BalanceAdjustment or the cast throws ClassCastException.
     */
    public void applyTo(BusinessObject obj) {
        if (_changed == 0)
            return;

        BalanceAdjustment aObj = (BalanceAdjustment)obj;
        // The interceptor is taken off obj so that the setters below run with none installed. It
        // gets one before-callback and one after-callback around the whole batch instead.
        final BusinessObject.Interceptor interceptor = aObj._getInterceptor();
        aObj._setInterceptor(null);
        // Whatever the before-callback returns is handed back unchanged to the after-callback in
        // the finally block.
        final Object interceptorState = interceptor == null ? null : interceptor.businessObjectBeforeTransientChange(aObj);
        try {

            if ((_changed & PK_CHANGED) != 0)
                aObj.setPK(_pk);
            if ((_changed & EDGES_CHANGED) != 0)
                aObj.setEdges(_edges);
            if ((_changed & HOST_NODES_CHANGED) != 0)
                aObj.setHostNodes(_hostNodes);
            if ((_changed & CLIENT_NODES_CHANGED) != 0)
                aObj.setClientNodes(_clientNodes);
            if ((_changed & ADJUSTMENT_TYPE_CHANGED) != 0)
                aObj.setAdjustmentType(_adjustmentType);
            if ((_changed & QUOTE_CHANGED) != 0)
                aObj.setQuote(_quote);
            if ((_changed & AGGREGATION_INSTRUCTION_CHANGED) != 0)
                aObj.setAggregationInstruction(_aggregationInstruction);
            if ((_changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
                aObj.setRequesterAllocationInstruction(_requesterAllocationInstruction);
            if ((_changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
                aObj.setResponderAllocationInstruction(_responderAllocationInstruction);
            if ((_changed & ENTRY_NODE_CHANGED) != 0)
                aObj.setEntryNode(_entryNode);
            if ((_changed & ENTRY_USER_CHANGED) != 0)
                aObj.setEntryUser(_entryUser);
            if ((_changed & ENTRY_TIME_CHANGED) != 0)
                aObj.setEntryTime(_entryTime);
            if ((_changed & TRADE_DAY_CHANGED) != 0)
                aObj.setTradeDay(_tradeDay);
            if ((_changed & CREATED_FLOWS_CHANGED) != 0)
                aObj.setCreatedFlows(_createdFlows);
            if ((_changed & CANCELED_FLOWS_CHANGED) != 0)
                aObj.setCanceledFlows(_canceledFlows);
            if ((_changed & INFO_CHANGED) != 0)
                aObj.setInfo(_info);
            if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
                aObj.setSuperProperties(_superProperties);
            if ((_changed & HOST_PROPERTIES_CHANGED) != 0)
                aObj.setHostProperties(_hostProperties);
            if ((_changed & CLIENT_PROPERTIES_CHANGED) != 0)
                aObj.setClientProperties(_clientProperties);

        } finally {
            // Runs even if a setter throws, so the interceptor is reattached and told the change
            // is over. When obj had no interceptor it is left with none, as before.
            if (interceptor != null) {
                aObj._setInterceptor(interceptor);
                interceptor.businessObjectAfterTransientChange(aObj, interceptorState);
            }
        }
    }

    /**
     * Returns a new delta holding only the changes that are both in this delta and in
     * includeProperties. Example: changed = PK|QUOTE (33) and includeProperties = ~PK_CHANGED give
     * 33 & ~1 = 32, so only the quote is copied. The clone holds the same value references as this
     * delta, and no getNew call here can throw, since each runs only under a flag set in
     * getChanged().
     */
    public BusinessObjectDelta cloneSubset(long includeProperties) {
        BalanceAdjustmentDelta clone = new BalanceAdjustmentDelta();

        long changedProperties = getChanged() & includeProperties;

        // The intersection is stored first so the clone's mask and values agree. The values are
        // read from this delta, not from the clone.
        clone._changed = changedProperties;

        if ((changedProperties & PK_CHANGED) != 0)
            clone._pk = getNewPK();
        if ((changedProperties & EDGES_CHANGED) != 0)
            clone._edges = getNewEdges();
        if ((changedProperties & HOST_NODES_CHANGED) != 0)
            clone._hostNodes = getNewHostNodes();
        if ((changedProperties & CLIENT_NODES_CHANGED) != 0)
            clone._clientNodes = getNewClientNodes();
        if ((changedProperties & ADJUSTMENT_TYPE_CHANGED) != 0)
            clone._adjustmentType = getNewAdjustmentType();
        if ((changedProperties & QUOTE_CHANGED) != 0)
            clone._quote = getNewQuote();
        if ((changedProperties & AGGREGATION_INSTRUCTION_CHANGED) != 0)
            clone._aggregationInstruction = getNewAggregationInstruction();
        if ((changedProperties & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            clone._requesterAllocationInstruction = getNewRequesterAllocationInstruction();
        if ((changedProperties & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            clone._responderAllocationInstruction = getNewResponderAllocationInstruction();
        if ((changedProperties & ENTRY_NODE_CHANGED) != 0)
            clone._entryNode = getNewEntryNode();
        if ((changedProperties & ENTRY_USER_CHANGED) != 0)
            clone._entryUser = getNewEntryUser();
        if ((changedProperties & ENTRY_TIME_CHANGED) != 0)
            clone._entryTime = getNewEntryTime();
        if ((changedProperties & TRADE_DAY_CHANGED) != 0)
            clone._tradeDay = getNewTradeDay();
        if ((changedProperties & CREATED_FLOWS_CHANGED) != 0)
            clone._createdFlows = getNewCreatedFlows();
        if ((changedProperties & CANCELED_FLOWS_CHANGED) != 0)
            clone._canceledFlows = getNewCanceledFlows();
        if ((changedProperties & INFO_CHANGED) != 0)
            clone._info = getNewInfo();
        if ((changedProperties & SUPER_PROPERTIES_CHANGED) != 0)
            clone._superProperties = getNewSuperProperties();
        if ((changedProperties & HOST_PROPERTIES_CHANGED) != 0)
            clone._hostProperties = getNewHostProperties();
        if ((changedProperties & CLIENT_PROPERTIES_CHANGED) != 0)
            clone._clientProperties = getNewClientProperties();

        return clone;

    }


    /**
     * Appends the names of the properties whose flags are in includeProperties, with separator
     * between them and none before the first or after the last. Only the mask argument is
     * consulted, not what this delta changed. Example: PK_CHANGED|QUOTE_CHANGED with ", " appends
     * "PK, quote", and a mask with no known flag appends nothing.
     */
    public StringBuilder appendFieldNames(StringBuilder appendTo, long includeProperties, String separator) {
        // Starts true so that no separator is written before the first name; the first name
        // appended clears it.
        boolean _firstAppend = true;
        if ((includeProperties & PK_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            // These are the same property names used by the XML encoding, with PK in capitals.
            appendTo.append("PK");
        }
        if ((includeProperties & EDGES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("edges");
        }
        if ((includeProperties & HOST_NODES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("hostNodes");
        }
        if ((includeProperties & CLIENT_NODES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("clientNodes");
        }
        if ((includeProperties & ADJUSTMENT_TYPE_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("adjustmentType");
        }
        if ((includeProperties & QUOTE_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("quote");
        }
        if ((includeProperties & AGGREGATION_INSTRUCTION_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("aggregationInstruction");
        }
        if ((includeProperties & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("requesterAllocationInstruction");
        }
        if ((includeProperties & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("responderAllocationInstruction");
        }
        if ((includeProperties & ENTRY_NODE_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("entryNode");
        }
        if ((includeProperties & ENTRY_USER_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("entryUser");
        }
        if ((includeProperties & ENTRY_TIME_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("entryTime");
        }
        if ((includeProperties & TRADE_DAY_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("tradeDay");
        }
        if ((includeProperties & CREATED_FLOWS_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("createdFlows");
        }
        if ((includeProperties & CANCELED_FLOWS_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("canceledFlows");
        }
        if ((includeProperties & INFO_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("info");
        }
        if ((includeProperties & SUPER_PROPERTIES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("superProperties");
        }
        if ((includeProperties & HOST_PROPERTIES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("hostProperties");
        }
        if ((includeProperties & CLIENT_PROPERTIES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("clientProperties");
        }
        return appendTo;
    }

    /**
     * Works like appendFieldNames, but each entry is the name, then ls, then the value's text, for
     * example "quote" + ls + quote. Values come from the getNew methods, so every flag in
     * includeProperties must also be set in getChanged(). Otherwise IllegalStateException is
     * thrown part-way, after earlier entries have already been appended.
     */
    public StringBuilder appendFieldValues(StringBuilder appendTo, long includeProperties, String separator, String ls) {
        boolean _firstAppend = true;
        if ((includeProperties & PK_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            // A null value appears as the text null, which is how StringBuilder.append(Object)
            // prints null.
            appendTo.append("PK").append(ls).append(getNewPK());
        }
        if ((includeProperties & EDGES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("edges").append(ls).append(getNewEdges());
        }
        if ((includeProperties & HOST_NODES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("hostNodes").append(ls).append(getNewHostNodes());
        }
        if ((includeProperties & CLIENT_NODES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("clientNodes").append(ls).append(getNewClientNodes());
        }
        if ((includeProperties & ADJUSTMENT_TYPE_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            // The char is appended as the character itself, not as its numeric code.
            appendTo.append("adjustmentType").append(ls).append(getNewAdjustmentType());
        }
        if ((includeProperties & QUOTE_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("quote").append(ls).append(getNewQuote());
        }
        if ((includeProperties & AGGREGATION_INSTRUCTION_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("aggregationInstruction").append(ls).append(getNewAggregationInstruction());
        }
        if ((includeProperties & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("requesterAllocationInstruction").append(ls).append(getNewRequesterAllocationInstruction());
        }
        if ((includeProperties & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("responderAllocationInstruction").append(ls).append(getNewResponderAllocationInstruction());
        }
        if ((includeProperties & ENTRY_NODE_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("entryNode").append(ls).append(getNewEntryNode());
        }
        if ((includeProperties & ENTRY_USER_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("entryUser").append(ls).append(getNewEntryUser());
        }
        if ((includeProperties & ENTRY_TIME_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("entryTime").append(ls).append(getNewEntryTime());
        }
        if ((includeProperties & TRADE_DAY_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("tradeDay").append(ls).append(getNewTradeDay());
        }
        if ((includeProperties & CREATED_FLOWS_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("createdFlows").append(ls).append(getNewCreatedFlows());
        }
        if ((includeProperties & CANCELED_FLOWS_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("canceledFlows").append(ls).append(getNewCanceledFlows());
        }
        if ((includeProperties & INFO_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("info").append(ls).append(getNewInfo());
        }
        if ((includeProperties & SUPER_PROPERTIES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("superProperties").append(ls).append(getNewSuperProperties());
        }
        if ((includeProperties & HOST_PROPERTIES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("hostProperties").append(ls).append(getNewHostProperties());
        }
        if ((includeProperties & CLIENT_PROPERTIES_CHANGED) != 0) {
            if(!_firstAppend) {
                appendTo.append(separator);
            } else {
                _firstAppend = false;
            }
            appendTo.append("clientProperties").append(ls).append(getNewClientProperties());
        }
        return appendTo;
    }


    /**
     * Merges the whole array, oldest first; see the ranged overload.
     */
    public static BalanceAdjustmentDelta join(BalanceAdjustmentDelta [] deltas) {
        return join(deltas, 0, deltas.length);
    }

    /**
     * Folds deltas[offset] to deltas[offset+length-1] into one delta in which each property
     * carries the value from the last delta in the range that changed it. Example: A sets info to
     * "x", and the later B sets info to "y" and quote to q. B is visited first, giving info "y"
     * and quote q; A's info bit is then masked off, so the result is info "y" and quote q. A
     * length of 0 yields an empty delta, and a null element throws NullPointerException.
     */
    public static BalanceAdjustmentDelta join(BalanceAdjustmentDelta [] deltas, int offset, int length) {
        // Starts empty, so the first delta visited (the newest) supplies all of its changes.
        BalanceAdjustmentDelta accum = new BalanceAdjustmentDelta();

        // join most recent event first
        for(int idx = offset + length - 1; idx >= offset; --idx) {

            BalanceAdjustmentDelta delta = deltas[idx];

            // Bits this delta has that no newer delta has already supplied.
            long deltaChanged = delta.getChanged() & ~accum._changed;

            if ((deltaChanged & PK_CHANGED) != 0)
                accum._pk = delta.getNewPK();
            if ((deltaChanged & EDGES_CHANGED) != 0)
                accum._edges = delta.getNewEdges();
            if ((deltaChanged & HOST_NODES_CHANGED) != 0)
                accum._hostNodes = delta.getNewHostNodes();
            if ((deltaChanged & CLIENT_NODES_CHANGED) != 0)
                accum._clientNodes = delta.getNewClientNodes();
            if ((deltaChanged & ADJUSTMENT_TYPE_CHANGED) != 0)
                accum._adjustmentType = delta.getNewAdjustmentType();
            if ((deltaChanged & QUOTE_CHANGED) != 0)
                accum._quote = delta.getNewQuote();
            if ((deltaChanged & AGGREGATION_INSTRUCTION_CHANGED) != 0)
                accum._aggregationInstruction = delta.getNewAggregationInstruction();
            if ((deltaChanged & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
                accum._requesterAllocationInstruction = delta.getNewRequesterAllocationInstruction();
            if ((deltaChanged & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
                accum._responderAllocationInstruction = delta.getNewResponderAllocationInstruction();
            if ((deltaChanged & ENTRY_NODE_CHANGED) != 0)
                accum._entryNode = delta.getNewEntryNode();
            if ((deltaChanged & ENTRY_USER_CHANGED) != 0)
                accum._entryUser = delta.getNewEntryUser();
            if ((deltaChanged & ENTRY_TIME_CHANGED) != 0)
                accum._entryTime = delta.getNewEntryTime();
            if ((deltaChanged & TRADE_DAY_CHANGED) != 0)
                accum._tradeDay = delta.getNewTradeDay();
            if ((deltaChanged & CREATED_FLOWS_CHANGED) != 0)
                accum._createdFlows = delta.getNewCreatedFlows();
            if ((deltaChanged & CANCELED_FLOWS_CHANGED) != 0)
                accum._canceledFlows = delta.getNewCanceledFlows();
            if ((deltaChanged & INFO_CHANGED) != 0)
                accum._info = delta.getNewInfo();
            if ((deltaChanged & SUPER_PROPERTIES_CHANGED) != 0)
                accum._superProperties = delta.getNewSuperProperties();
            if ((deltaChanged & HOST_PROPERTIES_CHANGED) != 0)
                accum._hostProperties = delta.getNewHostProperties();
            if ((deltaChanged & CLIENT_PROPERTIES_CHANGED) != 0)
                accum._clientProperties = delta.getNewClientProperties();

            // Marked only after the values are copied, so the masking above this delta reflects
            // newer deltas alone.
            accum._changed |= deltaChanged;

        }

        return accum;

    }

    /**
     * Reads what writeExternal wrote: the packed mask, then one value for each set flag in flag
     * order. Fields whose flag is clear are not read and keep whatever they held before. Each cast
     * throws ClassCastException if the stream holds another type at that position.
     */
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        // The fields are about to be replaced, so any cached hash is dropped.
        _hash = 0;

        _changed = IOUtil.readPackedLong(in);

        if ((_changed & PK_CHANGED) != 0)
            _pk = (BalanceAdjustmentPK)IOUtil.readObject(in);
        if ((_changed & EDGES_CHANGED) != 0)
            _edges = (EdgePKList)IOUtil.readObject(in);
        if ((_changed & HOST_NODES_CHANGED) != 0)
            _hostNodes = (NodePKList)IOUtil.readObject(in);
        if ((_changed & CLIENT_NODES_CHANGED) != 0)
            _clientNodes = (NodePKList)IOUtil.readObject(in);
        // The char arrives as a packed unsigned int and is narrowed back to 16 bits, matching the
        // 0xFFFF mask used when writing.
        if ((_changed & ADJUSTMENT_TYPE_CHANGED) != 0)
            _adjustmentType = (char)IOUtil.readPackedUnsignedInt(in);
        if ((_changed & QUOTE_CHANGED) != 0)
            _quote = (QuotePK)IOUtil.readObject(in);
        if ((_changed & AGGREGATION_INSTRUCTION_CHANGED) != 0)
            _aggregationInstruction = (PostTradeInstructionPK)IOUtil.readObject(in);
        if ((_changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            _requesterAllocationInstruction = (PostTradeInstructionPK)IOUtil.readObject(in);
        if ((_changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            _responderAllocationInstruction = (PostTradeInstructionPK)IOUtil.readObject(in);
        if ((_changed & ENTRY_NODE_CHANGED) != 0)
            _entryNode = (NodePK)IOUtil.readObject(in);
        if ((_changed & ENTRY_USER_CHANGED) != 0)
            _entryUser = (UserPK)IOUtil.readObject(in);
        // Entry time uses IOUtil's packed long encoding here, the same as the mask.
        if ((_changed & ENTRY_TIME_CHANGED) != 0)
            _entryTime = IOUtil.readPackedLong(in);
        if ((_changed & TRADE_DAY_CHANGED) != 0)
            _tradeDay = (Day)IOUtil.readObject(in);
        if ((_changed & CREATED_FLOWS_CHANGED) != 0)
            _createdFlows = (FlowPKList)IOUtil.readObject(in);
        if ((_changed & CANCELED_FLOWS_CHANGED) != 0)
            _canceledFlows = (FlowPKList)IOUtil.readObject(in);
        if ((_changed & INFO_CHANGED) != 0)
            _info = (String)IOUtil.readObject(in);
        if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
            _superProperties = (ImmutableProperties)IOUtil.readObject(in);
        if ((_changed & HOST_PROPERTIES_CHANGED) != 0)
            _hostProperties = (ImmutableProperties)IOUtil.readObject(in);
        if ((_changed & CLIENT_PROPERTIES_CHANGED) != 0)
            _clientProperties = (ImmutableProperties)IOUtil.readObject(in);
    }

    /**
     * Writes the mask with IOUtil's packed long encoding, then each flagged value in flag order;
     * unflagged fields are not written at all. The stream carries no per-field tags, and the
     * reader relies on the mask alone, so this order must match readExternal exactly.
     */
    public void writeExternal(ObjectOutput out) throws IOException {

        IOUtil.writePackedLong(out, _changed);

        if ((_changed & PK_CHANGED) != 0)
            IOUtil.writeObject(out, _pk);
        if ((_changed & EDGES_CHANGED) != 0)
            IOUtil.writeObject(out, _edges);
        if ((_changed & HOST_NODES_CHANGED) != 0)
            IOUtil.writeObject(out, _hostNodes);
        if ((_changed & CLIENT_NODES_CHANGED) != 0)
            IOUtil.writeObject(out, _clientNodes);
        // A char widens to an int in 0..65535. The & 0xFFFF keeps exactly those 16 bits, so the
        // value fits an unsigned int and readExternal's char cast restores it.
        if ((_changed & ADJUSTMENT_TYPE_CHANGED) != 0)
            IOUtil.writePackedUnsignedInt(out, _adjustmentType & 0xFFFF);
        if ((_changed & QUOTE_CHANGED) != 0)
            IOUtil.writeObject(out, _quote);
        if ((_changed & AGGREGATION_INSTRUCTION_CHANGED) != 0)
            IOUtil.writeObject(out, _aggregationInstruction);
        if ((_changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            IOUtil.writeObject(out, _requesterAllocationInstruction);
        if ((_changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            IOUtil.writeObject(out, _responderAllocationInstruction);
        if ((_changed & ENTRY_NODE_CHANGED) != 0)
            IOUtil.writeObject(out, _entryNode);
        if ((_changed & ENTRY_USER_CHANGED) != 0)
            IOUtil.writeObject(out, _entryUser);
        if ((_changed & ENTRY_TIME_CHANGED) != 0)
            IOUtil.writePackedLong(out, _entryTime);
        if ((_changed & TRADE_DAY_CHANGED) != 0)
            IOUtil.writeObject(out, _tradeDay);
        if ((_changed & CREATED_FLOWS_CHANGED) != 0)
            IOUtil.writeObject(out, _createdFlows);
        if ((_changed & CANCELED_FLOWS_CHANGED) != 0)
            IOUtil.writeObject(out, _canceledFlows);
        if ((_changed & INFO_CHANGED) != 0)
            IOUtil.writeObject(out, _info);
        if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
            IOUtil.writeObject(out, _superProperties);
        if ((_changed & HOST_PROPERTIES_CHANGED) != 0)
            IOUtil.writeObject(out, _hostProperties);
        if ((_changed & CLIENT_PROPERTIES_CHANGED) != 0)
            IOUtil.writeObject(out, _clientProperties);
    }

    /**
     * Single shared packer; P declares no fields, so one instance serves every caller.
     */
    public static final P PACKER = new P();

    /**
     * Returns the shared instance; no new packer is created.
     */
    public Packer getPacker() {
        return PACKER;
    }

    /**
     * Adapts the static _readPackedImpl and _writePackedImpl to the packer API.
     */
    public static class P extends AbstractPacker {
        @Override
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            return _readPackedImpl(in);
        }

        @Override
        public void writePacked(PackedDataSink out, Object value) throws IOException {
            // A value that is not a BalanceAdjustmentDelta fails with ClassCastException. A null
            // passes through the cast and is written as the null tag.
            _writePackedImpl(out, (BalanceAdjustmentDelta) value);
        }
    }

    /**
     * Reads one delta from the packed form: an int tag, the mask read with readLong, then each
     * flagged value in flag order using the packer for that value's type. Returns null for the
     * null tag and throws StreamCorruptedException for any other unexpected tag. Unlike
     * readExternal, neither the mask nor the entry time uses IOUtil's packed long.
     */
    static BalanceAdjustmentDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // a null delta is tagged with the complemented version
        if (version == ~PACKED_FORM_VERSION)
            return null;
        // Any other tag means the data is not a delta in this layout, so reading stops before the
        // mask.
        if (version != PACKED_FORM_VERSION)
            throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got "+version);
        // Built fresh, so fields whose flag is clear keep their defaults and _hash starts at 0.
        BalanceAdjustmentDelta result = new BalanceAdjustmentDelta();

        // Stored as read. Bits above bit 18 would stay in the mask but cause no values to be read.
        long changed = in.readLong();
        result._changed = changed;


        if ((changed & PK_CHANGED) != 0)
            result._pk = (BalanceAdjustmentPK)BalanceAdjustmentPK.PACKER.readPacked(in);


        if ((changed & EDGES_CHANGED) != 0)
            result._edges = (EdgePKList)EdgePKList.PACKER.readPacked(in);


        if ((changed & HOST_NODES_CHANGED) != 0)
            result._hostNodes = (NodePKList)NodePKList.PACKER.readPacked(in);


        if ((changed & CLIENT_NODES_CHANGED) != 0)
            result._clientNodes = (NodePKList)NodePKList.PACKER.readPacked(in);


        // Read with readChar, matching writeChar in _writePackedImpl, not the packed int used by
        // externalization.
        if ((changed & ADJUSTMENT_TYPE_CHANGED) != 0)
            result._adjustmentType = in.readChar();


        if ((changed & QUOTE_CHANGED) != 0)
            result._quote = (QuotePK)QuotePK.PACKER.readPacked(in);


        if ((changed & AGGREGATION_INSTRUCTION_CHANGED) != 0)
            result._aggregationInstruction = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked(in);


        if ((changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            result._requesterAllocationInstruction = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked(in);


        if ((changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            result._responderAllocationInstruction = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked(in);


        if ((changed & ENTRY_NODE_CHANGED) != 0)
            result._entryNode = (NodePK)NodePK.PACKER.readPacked(in);


        if ((changed & ENTRY_USER_CHANGED) != 0)
            result._entryUser = (UserPK)UserPK.PACKER.readPacked(in);


        // Read with readLong, matching the writeLong in _writePackedImpl.
        if ((changed & ENTRY_TIME_CHANGED) != 0)
            result._entryTime = in.readLong();


        if ((changed & TRADE_DAY_CHANGED) != 0)
            result._tradeDay = (Day)Day.PACKER.readPacked(in);


        if ((changed & CREATED_FLOWS_CHANGED) != 0)
            result._createdFlows = (FlowPKList)FlowPKList.PACKER.readPacked(in);


        if ((changed & CANCELED_FLOWS_CHANGED) != 0)
            result._canceledFlows = (FlowPKList)FlowPKList.PACKER.readPacked(in);


        // Info is read through the shared StringPacker rather than a type-specific packer.
        if ((changed & INFO_CHANGED) != 0)
            result._info = (String)StringPacker.INSTANCE.readPacked(in);


        if ((changed & SUPER_PROPERTIES_CHANGED) != 0)
            result._superProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);


        if ((changed & HOST_PROPERTIES_CHANGED) != 0)
            result._hostProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);


        if ((changed & CLIENT_PROPERTIES_CHANGED) != 0)
            result._clientProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);

        return result;

    }

    /**
     * Mirror of _readPackedImpl: tag, mask, then the flagged values in the same order with the
     * same packers. Any change in the order, or in the packer used for a field, must be made in
     * both methods.
     */
    static void _writePackedImpl(PackedDataSink out, BalanceAdjustmentDelta value) throws IOException {
        // Null is encoded as the complemented tag alone, with no mask or values after it.
        if (value == null) {
            out.writeInt(~PACKED_FORM_VERSION);
            return;
        }
        // The tag comes first so the reader can recognise null and foreign data before anything
        // else.
        out.writeInt(PACKED_FORM_VERSION);
        long changed = value._changed;
        out.writeLong(changed);

        if ((changed & PK_CHANGED) != 0)
            BalanceAdjustmentPK.PACKER.writePacked(out, value._pk);


        if ((changed & EDGES_CHANGED) != 0)
            EdgePKList.PACKER.writePacked(out, value._edges);


        if ((changed & HOST_NODES_CHANGED) != 0)
            NodePKList.PACKER.writePacked(out, value._hostNodes);


        if ((changed & CLIENT_NODES_CHANGED) != 0)
            NodePKList.PACKER.writePacked(out, value._clientNodes);


        // writeChar here pairs with readChar in _readPackedImpl.
        if ((changed & ADJUSTMENT_TYPE_CHANGED) != 0)
            out.writeChar(value._adjustmentType);


        if ((changed & QUOTE_CHANGED) != 0)
            QuotePK.PACKER.writePacked(out, value._quote);


        if ((changed & AGGREGATION_INSTRUCTION_CHANGED) != 0)
            PostTradeInstructionPK.PACKER.writePacked(out, value._aggregationInstruction);


        if ((changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            PostTradeInstructionPK.PACKER.writePacked(out, value._requesterAllocationInstruction);


        if ((changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            PostTradeInstructionPK.PACKER.writePacked(out, value._responderAllocationInstruction);


        if ((changed & ENTRY_NODE_CHANGED) != 0)
            NodePK.PACKER.writePacked(out, value._entryNode);


        if ((changed & ENTRY_USER_CHANGED) != 0)
            UserPK.PACKER.writePacked(out, value._entryUser);


        // Entry time goes out as a plain writeLong here, while writeExternal uses the packed long
        // encoding; each reader matches its own writer.
        if ((changed & ENTRY_TIME_CHANGED) != 0)
            out.writeLong(value._entryTime);


        if ((changed & TRADE_DAY_CHANGED) != 0)
            Day.PACKER.writePacked(out, value._tradeDay);


        if ((changed & CREATED_FLOWS_CHANGED) != 0)
            FlowPKList.PACKER.writePacked(out, value._createdFlows);


        if ((changed & CANCELED_FLOWS_CHANGED) != 0)
            FlowPKList.PACKER.writePacked(out, value._canceledFlows);


        // A null info is passed to StringPacker like any other value.
        if ((changed & INFO_CHANGED) != 0)
            StringPacker.INSTANCE.writePacked(out, value._info);


        if ((changed & SUPER_PROPERTIES_CHANGED) != 0)
            ImmutableProperties.PACKER.writePacked(out, value._superProperties);


        if ((changed & HOST_PROPERTIES_CHANGED) != 0)
            ImmutableProperties.PACKER.writePacked(out, value._hostProperties);


        if ((changed & CLIENT_PROPERTIES_CHANGED) != 0)
            ImmutableProperties.PACKER.writePacked(out, value._clientProperties);
    }

    /**
     * Two deltas are equal when their masks match exactly and, for each set flag, their values are
     * both null, the same reference, or equal by equals. Fields behind clear flags are ignored.
     * Example: if both change only quote, to equal QuotePKs, they are equal; if one also changes
     * info, the masks differ and they are not.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BalanceAdjustmentDelta))
            return false;
        BalanceAdjustmentDelta other = (BalanceAdjustmentDelta)obj;
        // Checking the masks first also guarantees that each getNew call below finds its flag set
        // on both objects, so none of those calls can throw.
        if (getChanged() != other.getChanged())
            return false;

        // For the char and the long, value equality is the whole test. Each reference property
        // first tries ==, which also covers both being null, then falls back to equals when
        // neither is null.
        return ((_changed & PK_CHANGED) == 0 || ( this.getNewPK() == other.getNewPK()) || (this.getNewPK() != null && other.getNewPK() != null && this.getNewPK().equals(other.getNewPK()))) &&
               ((_changed & EDGES_CHANGED) == 0 || ( this.getNewEdges() == other.getNewEdges()) || (this.getNewEdges() != null && other.getNewEdges() != null && this.getNewEdges().equals(other.getNewEdges()))) &&
               ((_changed & HOST_NODES_CHANGED) == 0 || ( this.getNewHostNodes() == other.getNewHostNodes()) || (this.getNewHostNodes() != null && other.getNewHostNodes() != null && this.getNewHostNodes().equals(other.getNewHostNodes()))) &&
               ((_changed & CLIENT_NODES_CHANGED) == 0 || ( this.getNewClientNodes() == other.getNewClientNodes()) || (this.getNewClientNodes() != null && other.getNewClientNodes() != null && this.getNewClientNodes().equals(other.getNewClientNodes()))) &&
               ((_changed & ADJUSTMENT_TYPE_CHANGED) == 0 || ( this.getNewAdjustmentType() == other.getNewAdjustmentType())) &&
               ((_changed & QUOTE_CHANGED) == 0 || ( this.getNewQuote() == other.getNewQuote()) || (this.getNewQuote() != null && other.getNewQuote() != null && this.getNewQuote().equals(other.getNewQuote()))) &&
               ((_changed & AGGREGATION_INSTRUCTION_CHANGED) == 0 || ( this.getNewAggregationInstruction() == other.getNewAggregationInstruction()) || (this.getNewAggregationInstruction() != null && other.getNewAggregationInstruction() != null && this.getNewAggregationInstruction().equals(other.getNewAggregationInstruction()))) &&
               ((_changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) == 0 || ( this.getNewRequesterAllocationInstruction() == other.getNewRequesterAllocationInstruction()) || (this.getNewRequesterAllocationInstruction() != null && other.getNewRequesterAllocationInstruction() != null && this.getNewRequesterAllocationInstruction().equals(other.getNewRequesterAllocationInstruction()))) &&
               ((_changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) == 0 || ( this.getNewResponderAllocationInstruction() == other.getNewResponderAllocationInstruction()) || (this.getNewResponderAllocationInstruction() != null && other.getNewResponderAllocationInstruction() != null && this.getNewResponderAllocationInstruction().equals(other.getNewResponderAllocationInstruction()))) &&
               ((_changed & ENTRY_NODE_CHANGED) == 0 || ( this.getNewEntryNode() == other.getNewEntryNode()) || (this.getNewEntryNode() != null && other.getNewEntryNode() != null && this.getNewEntryNode().equals(other.getNewEntryNode()))) &&
               ((_changed & ENTRY_USER_CHANGED) == 0 || ( this.getNewEntryUser() == other.getNewEntryUser()) || (this.getNewEntryUser() != null && other.getNewEntryUser() != null && this.getNewEntryUser().equals(other.getNewEntryUser()))) &&
               ((_changed & ENTRY_TIME_CHANGED) == 0 || ( this.getNewEntryTime() == other.getNewEntryTime())) &&
               ((_changed & TRADE_DAY_CHANGED) == 0 || ( this.getNewTradeDay() == other.getNewTradeDay()) || (this.getNewTradeDay() != null && other.getNewTradeDay() != null && this.getNewTradeDay().equals(other.getNewTradeDay()))) &&
               ((_changed & CREATED_FLOWS_CHANGED) == 0 || ( this.getNewCreatedFlows() == other.getNewCreatedFlows()) || (this.getNewCreatedFlows() != null && other.getNewCreatedFlows() != null && this.getNewCreatedFlows().equals(other.getNewCreatedFlows()))) &&
               ((_changed & CANCELED_FLOWS_CHANGED) == 0 || ( this.getNewCanceledFlows() == other.getNewCanceledFlows()) || (this.getNewCanceledFlows() != null && other.getNewCanceledFlows() != null && this.getNewCanceledFlows().equals(other.getNewCanceledFlows()))) &&
               ((_changed & INFO_CHANGED) == 0 || ( this.getNewInfo() == other.getNewInfo()) || (this.getNewInfo() != null && other.getNewInfo() != null && this.getNewInfo().equals(other.getNewInfo()))) &&
               ((_changed & SUPER_PROPERTIES_CHANGED) == 0 || ( this.getNewSuperProperties() == other.getNewSuperProperties()) || (this.getNewSuperProperties() != null && other.getNewSuperProperties() != null && this.getNewSuperProperties().equals(other.getNewSuperProperties()))) &&
               ((_changed & HOST_PROPERTIES_CHANGED) == 0 || ( this.getNewHostProperties() == other.getNewHostProperties()) || (this.getNewHostProperties() != null && other.getNewHostProperties() != null && this.getNewHostProperties().equals(other.getNewHostProperties()))) &&
               ((_changed & CLIENT_PROPERTIES_CHANGED) == 0 || ( this.getNewClientProperties() == other.getNewClientProperties()) || (this.getNewClientProperties() != null && other.getNewClientProperties() != null && this.getNewClientProperties().equals(other.getNewClientProperties())));
    }

    /**
     * Computed once and cached in _hash. The mask is the seed. For each set flag, the running
     * value is multiplied by 137 in 64-bit arithmetic, the high and low 32-bit halves of that
     * product are XORed, and the field's hash (0 for null) is XORed in. Only flagged fields
     * contribute, matching equals.
     */
    @Override
    public int hashCode() {
        if (_hash == 0) {
            int result = 0;
            final int m = 137;
            // * binds tighter than ^, so this is the low word XOR (high word × 29). Masks built
            // from these flags stay below 2^19, so the high word is 0 and the seed equals the
            // mask; for PK|QUOTE it is 33.
            result += (int)_changed ^ (int)(_changed >>> 32) * 29;
        
            // Example with seed 33: 33 × 137 = 4521, whose high half is 0, so the new value is
            // 4521 XOR the PK's hash.
            if ((_changed & PK_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewPK() == null ? 0 : getNewPK().hashCode());
        
            if ((_changed & EDGES_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewEdges() == null ? 0 : getNewEdges().hashCode());
        
            if ((_changed & HOST_NODES_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewHostNodes() == null ? 0 : getNewHostNodes().hashCode());
        
            if ((_changed & CLIENT_NODES_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewClientNodes() == null ? 0 : getNewClientNodes().hashCode());
        
            // Uses the char's numeric code as its hash.
            if ((_changed & ADJUSTMENT_TYPE_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (int)getNewAdjustmentType();
        
            if ((_changed & QUOTE_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewQuote() == null ? 0 : getNewQuote().hashCode());
        
            if ((_changed & AGGREGATION_INSTRUCTION_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewAggregationInstruction() == null ? 0 : getNewAggregationInstruction().hashCode());
        
            if ((_changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewRequesterAllocationInstruction() == null ? 0 : getNewRequesterAllocationInstruction().hashCode());
        
            if ((_changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewResponderAllocationInstruction() == null ? 0 : getNewResponderAllocationInstruction().hashCode());
        
            if ((_changed & ENTRY_NODE_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewEntryNode() == null ? 0 : getNewEntryNode().hashCode());
        
            if ((_changed & ENTRY_USER_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewEntryUser() == null ? 0 : getNewEntryUser().hashCode());
        
            // Folds the long's two halves together with XOR, the same folding Long.hashCode uses.
            if ((_changed & ENTRY_TIME_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (int)(getNewEntryTime() ^ (getNewEntryTime() >>> 32));
        
            if ((_changed & TRADE_DAY_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewTradeDay() == null ? 0 : getNewTradeDay().hashCode());
        
            if ((_changed & CREATED_FLOWS_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewCreatedFlows() == null ? 0 : getNewCreatedFlows().hashCode());
        
            if ((_changed & CANCELED_FLOWS_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewCanceledFlows() == null ? 0 : getNewCanceledFlows().hashCode());
        
            if ((_changed & INFO_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewInfo() == null ? 0 : getNewInfo().hashCode());
        
            if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewSuperProperties() == null ? 0 : getNewSuperProperties().hashCode());
        
            if ((_changed & HOST_PROPERTIES_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewHostProperties() == null ? 0 : getNewHostProperties().hashCode());
        
            if ((_changed & CLIENT_PROPERTIES_CHANGED) != 0)
                result = (int)((result * (long)m)) ^ (int)((result * (long)m) >>> 32) ^ (getNewClientProperties() == null ? 0 : getNewClientProperties().hashCode());
        
            // A computed hash of 0 is stored as 80, because 0 in _hash means not yet computed and
            // would force a recompute on every call.
            _hash = result == 0 ? 80 : result;
        }
        return _hash;
    }

    /**
     * Renders the delta through XMLUtil as an XML fragment.
     */
    @Override
    public String toString() {
        return XMLUtil.getXMLFragment(this);
    }

    public String defaultElementName() {
        return null;
    }

    /**
     * Appends one child element per flagged property, in flag order, encoded as the
     * BalanceAdjustment bean property of the same name. Unflagged properties produce no child, so
     * a missing element is what marks a property as unchanged, and decodeFromElement looks for
     * exactly these names. A flagged null value is still passed to the encoder.
     */
    public void encodeToElement(DOMEncoder encoder, Element e) {

        if ((_changed & PK_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "PK", _pk));

        if ((_changed & EDGES_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "edges", _edges));

        if ((_changed & HOST_NODES_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "hostNodes", _hostNodes));

        if ((_changed & CLIENT_NODES_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "clientNodes", _clientNodes));

        if ((_changed & ADJUSTMENT_TYPE_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "adjustmentType", _adjustmentType));

        if ((_changed & QUOTE_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "quote", _quote));

        if ((_changed & AGGREGATION_INSTRUCTION_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "aggregationInstruction", _aggregationInstruction));

        if ((_changed & REQUESTER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "requesterAllocationInstruction", _requesterAllocationInstruction));

        if ((_changed & RESPONDER_ALLOCATION_INSTRUCTION_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "responderAllocationInstruction", _responderAllocationInstruction));

        if ((_changed & ENTRY_NODE_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "entryNode", _entryNode));

        if ((_changed & ENTRY_USER_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "entryUser", _entryUser));

        if ((_changed & ENTRY_TIME_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "entryTime", _entryTime));

        if ((_changed & TRADE_DAY_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "tradeDay", _tradeDay));

        if ((_changed & CREATED_FLOWS_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "createdFlows", _createdFlows));

        if ((_changed & CANCELED_FLOWS_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "canceledFlows", _canceledFlows));

        if ((_changed & INFO_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "info", _info));

        if ((_changed & SUPER_PROPERTIES_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "superProperties", _superProperties));

        if ((_changed & HOST_PROPERTIES_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "hostProperties", _hostProperties));

        if ((_changed & CLIENT_PROPERTIES_CHANGED) != 0)
            e.appendChild(encoder.encodeBeanProperty(BalanceAdjustment.class, "clientProperties", _clientProperties));
    }

    /**
     * Rebuilds a delta from child elements. For each property name found in elementList, the
     * element is removed, decoded to the property's type and its flag set; a name that is absent
     * leaves the flag clear. The names must match those written by encodeToElement, and elements
     * with other names stay in elementList.
     */
    public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elementList) {
        BalanceAdjustmentDelta result = new BalanceAdjustmentDelta();

        // peek only tests for the element; remove then takes it out of the list as it is decoded.
        if (elementList.peek("PK") != null) {
            result._pk = (BalanceAdjustmentPK) decoder.decode(elementList.remove("PK"), BalanceAdjustmentPK.class);
            result._changed |= PK_CHANGED;
        }

        if (elementList.peek("edges") != null) {
            result._edges = (EdgePKList) decoder.decode(elementList.remove("edges"), EdgePKList.class);
            result._changed |= EDGES_CHANGED;
        }

        if (elementList.peek("hostNodes") != null) {
            result._hostNodes = (NodePKList) decoder.decode(elementList.remove("hostNodes"), NodePKList.class);
            result._changed |= HOST_NODES_CHANGED;
        }

        if (elementList.peek("clientNodes") != null) {
            result._clientNodes = (NodePKList) decoder.decode(elementList.remove("clientNodes"), NodePKList.class);
            result._changed |= CLIENT_NODES_CHANGED;
        }

        if (elementList.peek("adjustmentType") != null) {
            // decode is asked for the primitive char type and its result is unboxed from
            // Character, so a null result would throw NullPointerException on the unbox.
            result._adjustmentType = ((Character) decoder.decode(elementList.remove("adjustmentType"), char.class)).charValue();
            result._changed |= ADJUSTMENT_TYPE_CHANGED;
        }

        if (elementList.peek("quote") != null) {
            result._quote = (QuotePK) decoder.decode(elementList.remove("quote"), QuotePK.class);
            result._changed |= QUOTE_CHANGED;
        }

        if (elementList.peek("aggregationInstruction") != null) {
            result._aggregationInstruction = (PostTradeInstructionPK) decoder.decode(elementList.remove("aggregationInstruction"), PostTradeInstructionPK.class);
            result._changed |= AGGREGATION_INSTRUCTION_CHANGED;
        }

        if (elementList.peek("requesterAllocationInstruction") != null) {
            result._requesterAllocationInstruction = (PostTradeInstructionPK) decoder.decode(elementList.remove("requesterAllocationInstruction"), PostTradeInstructionPK.class);
            result._changed |= REQUESTER_ALLOCATION_INSTRUCTION_CHANGED;
        }

        if (elementList.peek("responderAllocationInstruction") != null) {
            result._responderAllocationInstruction = (PostTradeInstructionPK) decoder.decode(elementList.remove("responderAllocationInstruction"), PostTradeInstructionPK.class);
            result._changed |= RESPONDER_ALLOCATION_INSTRUCTION_CHANGED;
        }

        if (elementList.peek("entryNode") != null) {
            result._entryNode = (NodePK) decoder.decode(elementList.remove("entryNode"), NodePK.class);
            result._changed |= ENTRY_NODE_CHANGED;
        }

        if (elementList.peek("entryUser") != null) {
            result._entryUser = (UserPK) decoder.decode(elementList.remove("entryUser"), UserPK.class);
            result._changed |= ENTRY_USER_CHANGED;
        }

        if (elementList.peek("entryTime") != null) {
            // Same unboxing as adjustmentType, here from Long, and a null result would likewise
            // throw NullPointerException.
            result._entryTime = ((Long) decoder.decode(elementList.remove("entryTime"), long.class)).longValue();
            result._changed |= ENTRY_TIME_CHANGED;
        }

        if (elementList.peek("tradeDay") != null) {
            result._tradeDay = (Day) decoder.decode(elementList.remove("tradeDay"), Day.class);
            result._changed |= TRADE_DAY_CHANGED;
        }

        if (elementList.peek("createdFlows") != null) {
            result._createdFlows = (FlowPKList) decoder.decode(elementList.remove("createdFlows"), FlowPKList.class);
            result._changed |= CREATED_FLOWS_CHANGED;
        }

        if (elementList.peek("canceledFlows") != null) {
            result._canceledFlows = (FlowPKList) decoder.decode(elementList.remove("canceledFlows"), FlowPKList.class);
            result._changed |= CANCELED_FLOWS_CHANGED;
        }

        if (elementList.peek("info") != null) {
            result._info = (String) decoder.decode(elementList.remove("info"), String.class);
            result._changed |= INFO_CHANGED;
        }

        if (elementList.peek("superProperties") != null) {
            result._superProperties = (ImmutableProperties) decoder.decode(elementList.remove("superProperties"), ImmutableProperties.class);
            result._changed |= SUPER_PROPERTIES_CHANGED;
        }

        if (elementList.peek("hostProperties") != null) {
            result._hostProperties = (ImmutableProperties) decoder.decode(elementList.remove("hostProperties"), ImmutableProperties.class);
            result._changed |= HOST_PROPERTIES_CHANGED;
        }

        if (elementList.peek("clientProperties") != null) {
            result._clientProperties = (ImmutableProperties) decoder.decode(elementList.remove("clientProperties"), ImmutableProperties.class);
            result._changed |= CLIENT_PROPERTIES_CHANGED;
        }

        return result;
    }

}
