/*
 * Records which properties of a Deal differ between two snapshots and holds the new value of each,
 * so the change can be applied to another Deal, merged with other deltas, compared, and written as
 * Externalizable, packed or DOM data. A long bit set marks the changed properties, and each bit
 * has one field holding its new value. Every method walks the bits in the same fixed order, from
 * PK_CHANGED up to AGGRESSOR_PROPERTIES_CHANGED. The getNewX getters throw when their bit is
 * clear, so callers test isXChanged first. The withSet methods, cloneSubset and join build new
 * deltas and leave the receiver untouched.
 */
package com.tallero.deal;

import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.edge.EdgePKList;
import com.tallero.flow.FlowPKList;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.order.OrderPK;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.room.RoomPK;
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
 * The four interfaces give four entry points. BusinessObjectDelta is served by join, applyTo and
 * cloneSubset. Externalizable is served by readExternal and writeExternal. Packable is served by
 * getPacker and the static packed pair. DOMCustomRecreatable is served by encodeToElement and
 * decodeFromElement. Each of these entry points reads or writes only the fields whose bits are set
 * in _changed.
 */
public class DealDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {
/**
 * The serialization id comes from SerialVersionHelper for this class rather than from a literal.
 * Java serialization rejects a stream whose id differs from the id of the loading class, so both
 * ends must compute the same value.
 */
private static final long serialVersionUID = SerialVersionHelper.getUID(DealDelta.class);

    /**
     * Built by the no-arg constructor, so _changed is 0, isEmpty() is true and applyTo returns at
     * once. It is one shared instance and _changed is package-visible, so a write to that field
     * through this constant would be seen by every holder of NO_CHANGE.
     */
    public static final DealDelta NO_CHANGE = new DealDelta();

/**
 * Each flag is a distinct single bit, from 1L << 0 up to 1L << 28, which gives 29 properties. The
 * numeric order of the bits is also the order in which the constructor, applyTo, the codecs,
 * equals and hashCode visit the fields. Bits 29 to 63 have no meaning here.
 */
public static final long PK_CHANGED = 1L << 0;
public static final long TRADE_TIME_CHANGED = 1L << 1;
public static final long TRADE_DAY_CHANGED = 1L << 2;
public static final long SPOT_DAY_CHANGED = 1L << 3;
public static final long TYPE_CHANGED = 1L << 4;
public static final long SYMBOL_CHANGED = 1L << 5;
public static final long SWAP_SPEC_CHANGED = 1L << 6;
public static final long CURRENCY_PAIR_CHANGED = 1L << 7;
public static final long CURRENCY_PAIR_INVERTED_CHANGED = 1L << 8;
public static final long ROOM_CHANGED = 1L << 9;
public static final long AGGRESSOR_ORDER_CHANGED = 1L << 10;
public static final long AGGRESSOR_NODE_CHANGED = 1L << 11;
public static final long ENCODED_AGGRESSOR_ID_CHANGED = 1L << 12;
public static final long AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED = 1L << 13;
public static final long NON_AGGRESSOR_ORDER_CHANGED = 1L << 14;
public static final long NON_AGGRESSOR_NODE_CHANGED = 1L << 15;
public static final long ENCODED_NON_AGGRESSOR_ID_CHANGED = 1L << 16;
public static final long NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED = 1L << 17;
public static final long AGGRESSOR_BUYING_CHANGED = 1L << 18;
public static final long FINANCIALS_CHANGED = 1L << 19;
public static final long FIX_DATA_CHANGED = 1L << 20;
public static final long EDGES_CHANGED = 1L << 21;
public static final long HOST_NODES_CHANGED = 1L << 22;
public static final long CLIENT_NODES_CHANGED = 1L << 23;
public static final long CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED = 1L << 24;
public static final long FLOWS_CHANGED = 1L << 25;
public static final long SUPER_PROPERTIES_CHANGED = 1L << 26;
public static final long NON_AGGRESSOR_PROPERTIES_CHANGED = 1L << 27;
public static final long AGGRESSOR_PROPERTIES_CHANGED = 1L << 28;

    /**
     * Covers 24 of the 29 bits. It leaves out AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED (bit 13),
     * NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED (bit 17) and the three properties bits (26 to
     * 28). For example, cloneSubset(CONST_PROPERTIES) on a delta holding symbol and
     * superProperties returns a delta holding only symbol.
     */
    public static final long CONST_PROPERTIES = DealDelta.PK_CHANGED | DealDelta.TRADE_TIME_CHANGED | DealDelta.TRADE_DAY_CHANGED | DealDelta.SPOT_DAY_CHANGED | DealDelta.TYPE_CHANGED | DealDelta.SYMBOL_CHANGED | DealDelta.SWAP_SPEC_CHANGED | DealDelta.CURRENCY_PAIR_CHANGED | DealDelta.CURRENCY_PAIR_INVERTED_CHANGED | DealDelta.ROOM_CHANGED | DealDelta.AGGRESSOR_ORDER_CHANGED | DealDelta.AGGRESSOR_NODE_CHANGED | DealDelta.ENCODED_AGGRESSOR_ID_CHANGED | DealDelta.NON_AGGRESSOR_ORDER_CHANGED | DealDelta.NON_AGGRESSOR_NODE_CHANGED | DealDelta.ENCODED_NON_AGGRESSOR_ID_CHANGED | DealDelta.AGGRESSOR_BUYING_CHANGED | DealDelta.FINANCIALS_CHANGED | DealDelta.FIX_DATA_CHANGED | DealDelta.EDGES_CHANGED | DealDelta.HOST_NODES_CHANGED | DealDelta.CLIENT_NODES_CHANGED | DealDelta.CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED | DealDelta.FLOWS_CHANGED;

    /**
     * Sets every bit from 0 to 28, so its value is (1L << 29) - 1 = 536870911. Passing it as the
     * constructor mask compares every property, which gives the same result as the -1L default,
     * because bits above 28 select nothing.
     */
    public static final long PERSISTENT_PROPERTIES = DealDelta.PK_CHANGED | DealDelta.TRADE_TIME_CHANGED | DealDelta.TRADE_DAY_CHANGED | DealDelta.SPOT_DAY_CHANGED | DealDelta.TYPE_CHANGED | DealDelta.SYMBOL_CHANGED | DealDelta.SWAP_SPEC_CHANGED | DealDelta.CURRENCY_PAIR_CHANGED | DealDelta.CURRENCY_PAIR_INVERTED_CHANGED | DealDelta.ROOM_CHANGED | DealDelta.AGGRESSOR_ORDER_CHANGED | DealDelta.AGGRESSOR_NODE_CHANGED | DealDelta.ENCODED_AGGRESSOR_ID_CHANGED | DealDelta.AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED | DealDelta.NON_AGGRESSOR_ORDER_CHANGED | DealDelta.NON_AGGRESSOR_NODE_CHANGED | DealDelta.ENCODED_NON_AGGRESSOR_ID_CHANGED | DealDelta.NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED | DealDelta.AGGRESSOR_BUYING_CHANGED | DealDelta.FINANCIALS_CHANGED | DealDelta.FIX_DATA_CHANGED | DealDelta.EDGES_CHANGED | DealDelta.HOST_NODES_CHANGED | DealDelta.CLIENT_NODES_CHANGED | DealDelta.CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED | DealDelta.FLOWS_CHANGED | DealDelta.SUPER_PROPERTIES_CHANGED | DealDelta.NON_AGGRESSOR_PROPERTIES_CHANGED | DealDelta.AGGRESSOR_PROPERTIES_CHANGED;

    /**
     * Same value as PERSISTENT_PROPERTIES, so a mask written with either name selects all 29
     * properties.
     */
    public static final long ALL_PROPERTIES = DealDelta.PERSISTENT_PROPERTIES;

/**
 * Caches hashCode. The value 0 means "not computed yet", which is why hashCode never stores 0 and
 * why readExternal clears it before loading new fields.
 */
private transient int _hash;

    /**
     * Bit set of the properties this delta carries. A set bit means the matching field below holds
     * the new value, even when that value is null, 0 or false. A clear bit means the field is
     * ignored by applyTo, equals, hashCode and every codec. The field is package-visible, unlike
     * the value fields.
     */
    long _changed;

    private DealPK _pk;
    private long _tradeTime;
    private Day _tradeDay;
    private Day _spotDay;
    /**
     * A char compared with != in the constructor and in equals. It is written as a packed unsigned
     * int in Externalizable form and as a raw char in packed form.
     */
    private char _type;
    private String _symbol;
    private String _swapSpec;
    private CurrencyPairPK _currencyPair;
    private boolean _currencyPairInverted;
    private RoomPK _room;
    private OrderPK _aggressorOrder;
    private NodePK _aggressorNode;
    private String _encodedAggressorID;
    private PostTradeInstructionPK _aggressorAllocationInstruction;
    private OrderPK _nonAggressorOrder;
    private NodePK _nonAggressorNode;
    private String _encodedNonAggressorID;
    private PostTradeInstructionPK _nonAggressorAllocationInstruction;
    /**
     * Compared with != in the constructor and equals. Its clear-bit default of false means
     * nothing; only the flag says whether it changed.
     */
    private boolean _aggressorBuying;
    private ImmutableDealFinancialsList _financials;
    private String _fixData;
    private EdgePKList _edges;
    private NodePKList _hostNodes;
    private NodePKList _clientNodes;
    /**
     * An int compared with != rather than equals. It is written as a packed signed int in
     * Externalizable form and as a plain 4-byte int in packed form.
     */
    private int _clientNearerNonAggressorMask;
    private FlowPKList _flows;
    private ImmutableProperties _superProperties;
    private ImmutableProperties _nonAggressorProperties;
    private ImmutableProperties _aggressorProperties;

    /**
     * Creates an empty delta with _changed 0. Externalizable needs a public no-arg constructor to
     * create the instance that readExternal then fills. cloneSubset, join and both decoders also
     * start from it and then set bits one by one.
     */
    public DealDelta() {
    }

    /**
     * Passes -1L, whose 64 set bits select every property the three-argument constructor checks.
     */
    public DealDelta(final Deal oldValue, final Deal newValue) {
        this(oldValue, newValue, -1L);
    }

    /**
     * Compares each property selected by mask, in flag order. A bit is set and the value copied
     * from newValue when oldValue is null, or when the two values differ. Properties outside the
     * mask stay unset even if they differ, so mask 0 always gives an empty delta. oldValue is only
     * read, never changed.
     */
    public DealDelta(final Deal oldValue, final Deal newValue, long mask) {
        // The same non-null instance passed twice cannot differ from itself, so the delta stays
        // empty without calling any getter.
        if (oldValue == newValue && newValue != null) return;

        DealPK pk1, pk2;
        // This is the pattern every reference-typed property follows. A null oldValue counts as a
        // change. Otherwise, identical references or two nulls count as equal; a single null, or
        // equals returning false, counts as a change. Example: old symbol "ABC" and new symbol
        // null gives different references with s2 null, so SYMBOL_CHANGED is set and _symbol
        // becomes null.
        if ((mask & PK_CHANGED) != 0 && (oldValue == null || (pk1 = oldValue.getPK()) != (pk2 = newValue.getPK()) && (pk1 == null || pk2 == null || !pk1.equals(pk2)))) {
            _changed |= PK_CHANGED; _pk = newValue.getPK();
        }
        // Primitive properties such as the long trade time are compared with != directly, with no
        // null handling.
        if ((mask & TRADE_TIME_CHANGED) != 0 && (oldValue == null || oldValue.getTradeTime() != newValue.getTradeTime())) {
            _changed |= TRADE_TIME_CHANGED; _tradeTime = newValue.getTradeTime();
        }
        // The locals are shared by the two day checks and assigned inside the condition. When
        // oldValue is null, short-circuiting skips those assignments, so the body reads the value
        // again from newValue instead of using a local.
        Day day1, day2;
        if ((mask & TRADE_DAY_CHANGED) != 0 && (oldValue == null || (day1 = oldValue.getTradeDay()) != (day2 = newValue.getTradeDay()) && (day1 == null || day2 == null || !day1.equals(day2)))) {
            _changed |= TRADE_DAY_CHANGED; _tradeDay = newValue.getTradeDay();
        }
        if ((mask & SPOT_DAY_CHANGED) != 0 && (oldValue == null || (day1 = oldValue.getSpotDay()) != (day2 = newValue.getSpotDay()) && (day1 == null || day2 == null || !day1.equals(day2)))) {
            _changed |= SPOT_DAY_CHANGED; _spotDay = newValue.getSpotDay();
        }
        // A char compare. If both values are the same character the bit stays clear, even if
        // newValue is a different Deal instance.
        if ((mask & TYPE_CHANGED) != 0 && (oldValue == null || oldValue.getType() != newValue.getType())) {
            _changed |= TYPE_CHANGED; _type = newValue.getType();
        }
        String s1, s2;
        // Strings go through String.equals after the reference test. Two separate "ABC" instances
        // are equal, so no change is recorded; only a change in content or in nullness sets the
        // bit.
        if ((mask & SYMBOL_CHANGED) != 0 && (oldValue == null || (s1 = oldValue.getSymbol()) != (s2 = newValue.getSymbol()) && (s1 == null || s2 == null || !s1.equals(s2)))) {
            _changed |= SYMBOL_CHANGED; _symbol = newValue.getSymbol();
        }
        if ((mask & SWAP_SPEC_CHANGED) != 0 && (oldValue == null || (s1 = oldValue.getSwapSpec()) != (s2 = newValue.getSwapSpec()) && (s1 == null || s2 == null || !s1.equals(s2)))) {
            _changed |= SWAP_SPEC_CHANGED; _swapSpec = newValue.getSwapSpec();
        }
        CurrencyPairPK curp1, curp2;
        // Currency pair keys rely on CurrencyPairPK.equals once the references differ and neither
        // is null.
        if ((mask & CURRENCY_PAIR_CHANGED) != 0 && (oldValue == null || (curp1 = oldValue.getCurrencyPair()) != (curp2 = newValue.getCurrencyPair()) && (curp1 == null || curp2 == null || !curp1.equals(curp2)))) {
            _changed |= CURRENCY_PAIR_CHANGED; _currencyPair = newValue.getCurrencyPair();
        }
        // Boolean flags are compared with !=. For example, a change from false to true sets
        // CURRENCY_PAIR_INVERTED_CHANGED and stores true.
        if ((mask & CURRENCY_PAIR_INVERTED_CHANGED) != 0 && (oldValue == null || oldValue.isCurrencyPairInverted() != newValue.isCurrencyPairInverted())) {
            _changed |= CURRENCY_PAIR_INVERTED_CHANGED; _currencyPairInverted = newValue.isCurrencyPairInverted();
        }
        RoomPK room1, room2;
        // Same null-aware pattern, applied to the RoomPK key.
        if ((mask & ROOM_CHANGED) != 0 && (oldValue == null || (room1= oldValue.getRoom()) != (room2 = newValue.getRoom()) && (room1 == null || room2 == null || !room1.equals(room2)))) {
            _changed |= ROOM_CHANGED; _room = newValue.getRoom();
        }
        OrderPK order1, order2;
        // The order locals are reused below for the non-aggressor order, in the same way the node
        // and pti locals are reused for the non-aggressor node and allocation instruction.
        if ((mask & AGGRESSOR_ORDER_CHANGED) != 0 && (oldValue == null || (order1 = oldValue.getAggressorOrder()) != (order2 = newValue.getAggressorOrder()) && (order1 == null || order2 == null || !order1.equals(order2)))) {
            _changed |= AGGRESSOR_ORDER_CHANGED; _aggressorOrder = newValue.getAggressorOrder();
        }
        NodePK node1, node2;
        if ((mask & AGGRESSOR_NODE_CHANGED) != 0 && (oldValue == null || (node1 = oldValue.getAggressorNode()) != (node2 = newValue.getAggressorNode()) && (node1== null || node2 == null || !node1.equals(node2)))) {
            _changed |= AGGRESSOR_NODE_CHANGED; _aggressorNode = newValue.getAggressorNode();
        }
        if ((mask & ENCODED_AGGRESSOR_ID_CHANGED) != 0 && (oldValue == null || (s1 = oldValue.getEncodedAggressorID()) != (s2 = newValue.getEncodedAggressorID()) && (s1== null || s2 == null || !s1.equals(s2)))) {
            _changed |= ENCODED_AGGRESSOR_ID_CHANGED; _encodedAggressorID = newValue.getEncodedAggressorID();
        }
        PostTradeInstructionPK pti1, pti2;
        // The allocation instruction bits are compared like the other keys, but they are not part
        // of CONST_PROPERTIES, unlike most of the neighbouring properties.
        if ((mask & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0 && (oldValue == null || (pti1 = oldValue.getAggressorAllocationInstruction()) != (pti2 = newValue.getAggressorAllocationInstruction()) && (pti1== null || pti2 == null || !pti1.equals(pti2)))) {
            _changed |= AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED; _aggressorAllocationInstruction = newValue.getAggressorAllocationInstruction();
        }
        if ((mask & NON_AGGRESSOR_ORDER_CHANGED) != 0 && (oldValue == null || (order1 = oldValue.getNonAggressorOrder()) != (order2 = newValue.getNonAggressorOrder()) && (order1== null || order2 == null || !order1.equals(order2)))) {
            _changed |= NON_AGGRESSOR_ORDER_CHANGED; _nonAggressorOrder = newValue.getNonAggressorOrder();
        }
        if ((mask & NON_AGGRESSOR_NODE_CHANGED) != 0 && (oldValue == null || (node1 = oldValue.getNonAggressorNode()) != (node2 = newValue.getNonAggressorNode()) && (node1== null || node2 == null || !node1.equals(node2)))) {
            _changed |= NON_AGGRESSOR_NODE_CHANGED; _nonAggressorNode = newValue.getNonAggressorNode();
        }
        if ((mask & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0 && (oldValue == null || (s1 = oldValue.getEncodedNonAggressorID()) != (s2 = newValue.getEncodedNonAggressorID()) && (s1== null || s2 == null || !s1.equals(s2)))) {
            _changed |= ENCODED_NON_AGGRESSOR_ID_CHANGED; _encodedNonAggressorID = newValue.getEncodedNonAggressorID();
        }
        if ((mask & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0 && (oldValue == null || (pti1 = oldValue.getNonAggressorAllocationInstruction()) != (pti2 = newValue.getNonAggressorAllocationInstruction()) && (pti1== null || pti2 == null || !pti1.equals(pti2)))) {
            _changed |= NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED; _nonAggressorAllocationInstruction = newValue.getNonAggressorAllocationInstruction();
        }
        // Another primitive boolean compared with !=, so there is no null case to handle.
        if ((mask & AGGRESSOR_BUYING_CHANGED) != 0 && (oldValue == null || oldValue.isAggressorBuying() != newValue.isAggressorBuying())) {
            _changed |= AGGRESSOR_BUYING_CHANGED; _aggressorBuying = newValue.isAggressorBuying();
        }
        ImmutableDealFinancialsList finl1, finl2;
        // The financials list counts as unchanged when it is the same reference or when
        // ImmutableDealFinancialsList.equals reports the lists equal. Whatever that equals method
        // treats as equal never sets FINANCIALS_CHANGED.
        if ((mask & FINANCIALS_CHANGED) != 0 && (oldValue == null || (finl1 = oldValue.getFinancials()) != (finl2 = newValue.getFinancials()) && (finl1== null || finl2 == null || !finl1.equals(finl2)))) {
            _changed |= FINANCIALS_CHANGED; _financials = newValue.getFinancials();
        }
        if ((mask & FIX_DATA_CHANGED) != 0 && (oldValue == null || (s1 = oldValue.getFixData()) != (s2 = newValue.getFixData()) && (s1== null || s2 == null || !s1.equals(s2)))) {
            _changed |= FIX_DATA_CHANGED; _fixData = newValue.getFixData();
        }
        EdgePKList edglist1, edglist2;
        // Edge, node and flow key lists use the same test, so a list rebuilt with content its
        // equals accepts does not set the bit.
        if ((mask & EDGES_CHANGED) != 0 && (oldValue == null || (edglist1 = oldValue.getEdges()) != (edglist2 = newValue.getEdges()) && (edglist1== null || edglist2 == null || !edglist1.equals(edglist2)))) {
            _changed |= EDGES_CHANGED; _edges = newValue.getEdges();
        }
        NodePKList nodelist1, nodelist2;
        if ((mask & HOST_NODES_CHANGED) != 0 && (oldValue == null || (nodelist1 = oldValue.getHostNodes()) != (nodelist2 = newValue.getHostNodes()) && (nodelist1== null || nodelist2 == null || !nodelist1.equals(nodelist2)))) {
            _changed |= HOST_NODES_CHANGED; _hostNodes = newValue.getHostNodes();
        }
        if ((mask & CLIENT_NODES_CHANGED) != 0 && (oldValue == null || (nodelist1 = oldValue.getClientNodes()) != (nodelist2 = newValue.getClientNodes()) && (nodelist1== null || nodelist2 == null || !nodelist1.equals(nodelist2)))) {
            _changed |= CLIENT_NODES_CHANGED; _clientNodes = newValue.getClientNodes();
        }
        // The mask is a plain int, so any value difference counts, including a change to or from
        // 0.
        if ((mask & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0 && (oldValue == null || oldValue.getClientNearerNonAggressorMask() != newValue.getClientNearerNonAggressorMask())) {
            _changed |= CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED; _clientNearerNonAggressorMask = newValue.getClientNearerNonAggressorMask();
        }
        FlowPKList flowlist1, flowlist2;
        if ((mask & FLOWS_CHANGED) != 0 && (oldValue == null || (flowlist1 = oldValue.getFlows()) != (flowlist2 = newValue.getFlows()) && (flowlist1== null || flowlist2 == null || !flowlist1.equals(flowlist2)))) {
            _changed |= FLOWS_CHANGED; _flows = newValue.getFlows();
        }
        ImmutableProperties prop1, prop2;
        // The three ImmutableProperties values share the prop locals and depend on
        // ImmutableProperties.equals when references differ.
        if ((mask & SUPER_PROPERTIES_CHANGED) != 0 && (oldValue == null || (prop1 = oldValue.getSuperProperties()) != (prop2 = newValue.getSuperProperties()) && (prop1== null || prop2 == null || !prop1.equals(prop2)))) {
            _changed |= SUPER_PROPERTIES_CHANGED; _superProperties = newValue.getSuperProperties();
        }
        if ((mask & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0 && (oldValue == null || (prop1 = oldValue.getNonAggressorProperties()) != (prop2 = newValue.getNonAggressorProperties()) && (prop1== null || prop2 == null || !prop1.equals(prop2)))) {
            _changed |= NON_AGGRESSOR_PROPERTIES_CHANGED; _nonAggressorProperties = newValue.getNonAggressorProperties();
        }
        if ((mask & AGGRESSOR_PROPERTIES_CHANGED) != 0 && (oldValue == null || (prop1 = oldValue.getAggressorProperties()) != (prop2 = newValue.getAggressorProperties()) && (prop1== null || prop2 == null || !prop1.equals(prop2)))) {
            _changed |= AGGRESSOR_PROPERTIES_CHANGED; _aggressorProperties = newValue.getAggressorProperties();
        }

    }

    /**
     * True for NO_CHANGE, for a delta built from the same Deal twice, and for any delta built with
     * mask 0.
     */
    public boolean isEmpty() { return _changed == 0L; }

    /**
     * The raw bit set. cloneSubset, join and equals read it through this method, and callers can
     * test several flags at once with it, such as getChanged() & CONST_PROPERTIES.
     */
    public long getChanged() { return _changed; }

    /**
     * Tests the flag only. When it is true, the value from getNewPK may still be null.
     */
    public boolean isPKChanged() { return (_changed & PK_CHANGED) != 0L; }

    /**
     * The throw separates "PK not part of this delta" from "PK changed to null". With the bit set
     * and the field null, the method returns null instead of throwing.
     */
    public DealPK getNewPK() {
        if ((_changed & PK_CHANGED) == 0L) throw new IllegalStateException("no new PK value available");
        return _pk;
    }

    /**
     * cloneSubset(~PK_CHANGED) copies every other set field into a new delta, and then the PK bit
     * and value are set on that copy. The receiver is not changed. Example: on a delta holding PK
     * p1 and symbol "ABC", withSetPK(p2) returns a delta holding PK p2 and symbol "ABC".
     */
    public DealDelta withSetPK(DealPK pk) {
        final DealDelta delta = (DealDelta)cloneSubset(~PK_CHANGED);
        delta._changed |= PK_CHANGED; delta._pk = pk;
        return delta;
    }

    public boolean isTradeTimeChanged() { return (_changed & TRADE_TIME_CHANGED) != 0L; }

    /**
     * Returns the stored long. The throw keeps 0 from being read as a real trade time when the bit
     * is clear.
     */
    public long getNewTradeTime() {
        if ((_changed & TRADE_TIME_CHANGED) == 0L) throw new IllegalStateException("no new tradeTime value available");
        return _tradeTime;
    }

    /**
     * Works like every withSetX: the old trade time is dropped by the mask, the new one is added,
     * and all other carried fields are copied unchanged.
     */
    public DealDelta withSetTradeTime(long tradeTime) {
        final DealDelta delta = (DealDelta)cloneSubset(~TRADE_TIME_CHANGED);
        delta._changed |= TRADE_TIME_CHANGED; delta._tradeTime = tradeTime;
        return delta;
    }

    public boolean isTradeDayChanged() { return (_changed & TRADE_DAY_CHANGED) != 0L; }

    /**
     * May return null when the trade day was set to null. Only a clear bit throws.
     */
    public Day getNewTradeDay() {
        if ((_changed & TRADE_DAY_CHANGED) == 0L) throw new IllegalStateException("no new tradeDay value available");
        return _tradeDay;
    }

    /**
     * Any Day, including null, is accepted with no validation.
     */
    public DealDelta withSetTradeDay(Day tradeDay) {
        final DealDelta delta = (DealDelta)cloneSubset(~TRADE_DAY_CHANGED);
        delta._changed |= TRADE_DAY_CHANGED; delta._tradeDay = tradeDay;
        return delta;
    }

    public boolean isSpotDayChanged() { return (_changed & SPOT_DAY_CHANGED) != 0L; }

    /**
     * Same contract as getNewTradeDay, applied to the spot day field.
     */
    public Day getNewSpotDay() {
        if ((_changed & SPOT_DAY_CHANGED) == 0L) throw new IllegalStateException("no new spotDay value available");
        return _spotDay;
    }

    /**
     * Returns a new delta, so calls chain: d.withSetSpotDay(a).withSetTradeDay(b) carries both
     * days plus everything d already held.
     */
    public DealDelta withSetSpotDay(Day spotDay) {
        final DealDelta delta = (DealDelta)cloneSubset(~SPOT_DAY_CHANGED);
        delta._changed |= SPOT_DAY_CHANGED; delta._spotDay = spotDay;
        return delta;
    }

    public boolean isTypeChanged() { return (_changed & TYPE_CHANGED) != 0L; }

    public char getNewType() {
        if ((_changed & TYPE_CHANGED) == 0L) throw new IllegalStateException("no new type value available");
        return _type;
    }

    /**
     * No range check is done on the char. Whatever value is passed is stored and later written by
     * the codecs.
     */
    public DealDelta withSetType(char type) {
        final DealDelta delta = (DealDelta)cloneSubset(~TYPE_CHANGED);
        delta._changed |= TYPE_CHANGED; delta._type = type;
        return delta;
    }

    public boolean isSymbolChanged() { return (_changed & SYMBOL_CHANGED) != 0L; }

    /**
     * The returned string is whatever was stored. Values from the constructor or decoders have not
     * passed the length check in withSetSymbol.
     */
    public String getNewSymbol() {
        if ((_changed & SYMBOL_CHANGED) == 0L) throw new IllegalStateException("no new symbol value available");
        return _symbol;
    }

    /**
     * Read only by withSetSymbol in this class. The constructor, readExternal and both decoders
     * store symbols without checking their length.
     */
    static final int SYMBOL_MAX_LENGTH = 20;

    /**
     * The check runs before cloning, so an invalid call builds no delta. A 20-character symbol
     * passes, a 21-character symbol throws IllegalArgumentException, and null passes because
     * length is never read.
     */
    public DealDelta withSetSymbol(String symbol) {
        if (symbol != null && symbol.length() > SYMBOL_MAX_LENGTH) throw new IllegalArgumentException("string '" + symbol + "' is too long, max allowed length is " + SYMBOL_MAX_LENGTH);
        final DealDelta delta = (DealDelta)cloneSubset(~SYMBOL_CHANGED);
        delta._changed |= SYMBOL_CHANGED; delta._symbol = symbol;
        return delta;
    }

    public boolean isSwapSpecChanged() { return (_changed & SWAP_SPEC_CHANGED) != 0L; }

    /**
     * Same contract as getNewSymbol, applied to the swap spec.
     */
    public String getNewSwapSpec() {
        if ((_changed & SWAP_SPEC_CHANGED) == 0L) throw new IllegalStateException("no new swapSpec value available");
        return _swapSpec;
    }

    /**
     * Also 20 characters. It is checked only in withSetSwapSpec.
     */
    static final int SWAP_SPEC_MAX_LENGTH = 20;

    /**
     * Throws for a string longer than 20 characters. A null or shorter value replaces any swap
     * spec the receiver carried.
     */
    public DealDelta withSetSwapSpec(String swapSpec) {
        if (swapSpec != null && swapSpec.length() > SWAP_SPEC_MAX_LENGTH) throw new IllegalArgumentException("string '" + swapSpec + "' is too long, max allowed length is " + SWAP_SPEC_MAX_LENGTH);
        final DealDelta delta = (DealDelta)cloneSubset(~SWAP_SPEC_CHANGED);
        delta._changed |= SWAP_SPEC_CHANGED; delta._swapSpec = swapSpec;
        return delta;
    }

    public boolean isCurrencyPairChanged() { return (_changed & CURRENCY_PAIR_CHANGED) != 0L; }

    /**
     * Returns the CurrencyPairPK stored for the change, which may be null.
     */
    public CurrencyPairPK getNewCurrencyPair() {
        if ((_changed & CURRENCY_PAIR_CHANGED) == 0L) throw new IllegalStateException("no new currencyPair value available");
        return _currencyPair;
    }

    /**
     * No validation is done here. Only the string properties have length limits.
     */
    public DealDelta withSetCurrencyPair(CurrencyPairPK currencyPair) {
        final DealDelta delta = (DealDelta)cloneSubset(~CURRENCY_PAIR_CHANGED);
        delta._changed |= CURRENCY_PAIR_CHANGED; delta._currencyPair = currencyPair;
        return delta;
    }

    public boolean isCurrencyPairInvertedChanged() { return (_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L; }

    /**
     * Named getNew rather than isNew because it returns the new flag value, not whether the flag
     * changed; isCurrencyPairInvertedChanged answers that.
     */
    public boolean getNewCurrencyPairInverted() {
        if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) == 0L) throw new IllegalStateException("no new currencyPairInverted value available");
        return _currencyPairInverted;
    }

    /**
     * Passing false still sets the bit, so applyTo will call setCurrencyPairInverted(false).
     * Setting a property to its default value is still a recorded change.
     */
    public DealDelta withSetCurrencyPairInverted(boolean currencyPairInverted) {
        final DealDelta delta = (DealDelta)cloneSubset(~CURRENCY_PAIR_INVERTED_CHANGED);
        delta._changed |= CURRENCY_PAIR_INVERTED_CHANGED; delta._currencyPairInverted = currencyPairInverted;
        return delta;
    }

    public boolean isRoomChanged() { return (_changed & ROOM_CHANGED) != 0L; }

    /**
     * Returns the RoomPK stored for the change, which may be null.
     */
    public RoomPK getNewRoom() {
        if ((_changed & ROOM_CHANGED) == 0L) throw new IllegalStateException("no new room value available");
        return _room;
    }

    /**
     * Returns a new delta carrying the given room plus all other fields the receiver carried.
     */
    public DealDelta withSetRoom(RoomPK room) {
        final DealDelta delta = (DealDelta)cloneSubset(~ROOM_CHANGED);
        delta._changed |= ROOM_CHANGED; delta._room = room;
        return delta;
    }

    public boolean isAggressorOrderChanged() { return (_changed & AGGRESSOR_ORDER_CHANGED) != 0L; }

    /**
     * The aggressor and non-aggressor order getters share the OrderPK type but use separate bits
     * and fields.
     */
    public OrderPK getNewAggressorOrder() {
        if ((_changed & AGGRESSOR_ORDER_CHANGED) == 0L) throw new IllegalStateException("no new aggressorOrder value available");
        return _aggressorOrder;
    }

    /**
     * Only the aggressor order bit is replaced. A non-aggressor order already in the delta is
     * kept.
     */
    public DealDelta withSetAggressorOrder(OrderPK aggressorOrder) {
        final DealDelta delta = (DealDelta)cloneSubset(~AGGRESSOR_ORDER_CHANGED);
        delta._changed |= AGGRESSOR_ORDER_CHANGED; delta._aggressorOrder = aggressorOrder;
        return delta;
    }

    public boolean isAggressorNodeChanged() { return (_changed & AGGRESSOR_NODE_CHANGED) != 0L; }

    /**
     * Returns the NodePK stored for the aggressor node, which may be null.
     */
    public NodePK getNewAggressorNode() {
        if ((_changed & AGGRESSOR_NODE_CHANGED) == 0L) throw new IllegalStateException("no new aggressorNode value available");
        return _aggressorNode;
    }

    /**
     * Returns a new delta with the aggressor node set and every other carried field copied.
     */
    public DealDelta withSetAggressorNode(NodePK aggressorNode) {
        final DealDelta delta = (DealDelta)cloneSubset(~AGGRESSOR_NODE_CHANGED);
        delta._changed |= AGGRESSOR_NODE_CHANGED; delta._aggressorNode = aggressorNode;
        return delta;
    }

    public boolean isEncodedAggressorIDChanged() { return (_changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L; }

    /**
     * Returns the stored string. Only values that came through withSetEncodedAggressorID are known
     * to be at most 50 characters.
     */
    public String getNewEncodedAggressorID() {
        if ((_changed & ENCODED_AGGRESSOR_ID_CHANGED) == 0L) throw new IllegalStateException("no new encodedAggressorID value available");
        return _encodedAggressorID;
    }

    /**
     * Used only by withSetEncodedAggressorID in this class.
     */
    static final int ENCODED_AGGRESSOR_ID_MAX_LENGTH = 50;

    /**
     * Example: a 51-character ID throws IllegalArgumentException, with the full rejected string in
     * the message. A 50-character ID is accepted.
     */
    public DealDelta withSetEncodedAggressorID(String encodedAggressorID) {
        if (encodedAggressorID != null && encodedAggressorID.length() > ENCODED_AGGRESSOR_ID_MAX_LENGTH) throw new IllegalArgumentException("string '" + encodedAggressorID + "' is too long, max allowed length is " + ENCODED_AGGRESSOR_ID_MAX_LENGTH);
        final DealDelta delta = (DealDelta)cloneSubset(~ENCODED_AGGRESSOR_ID_CHANGED);
        delta._changed |= ENCODED_AGGRESSOR_ID_CHANGED; delta._encodedAggressorID = encodedAggressorID;
        return delta;
    }

    public boolean isAggressorAllocationInstructionChanged() { return (_changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L; }

    /**
     * The allocation instruction key may be null. Only a clear bit throws.
     */
    public PostTradeInstructionPK getNewAggressorAllocationInstruction() {
        if ((_changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) == 0L) throw new IllegalStateException("no new aggressorAllocationInstruction value available");
        return _aggressorAllocationInstruction;
    }

    /**
     * Replaces only AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED. Because that bit is outside
     * CONST_PROPERTIES, a later cloneSubset(CONST_PROPERTIES) would drop it again.
     */
    public DealDelta withSetAggressorAllocationInstruction(PostTradeInstructionPK aggressorAllocationInstruction) {
        final DealDelta delta = (DealDelta)cloneSubset(~AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED);
        delta._changed |= AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED; delta._aggressorAllocationInstruction = aggressorAllocationInstruction;
        return delta;
    }

    public boolean isNonAggressorOrderChanged() { return (_changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L; }

    /**
     * Returns the non-aggressor order key stored for the change.
     */
    public OrderPK getNewNonAggressorOrder() {
        if ((_changed & NON_AGGRESSOR_ORDER_CHANGED) == 0L) throw new IllegalStateException("no new nonAggressorOrder value available");
        return _nonAggressorOrder;
    }

    /**
     * Returns a new delta with the non-aggressor order set and every other carried field copied.
     */
    public DealDelta withSetNonAggressorOrder(OrderPK nonAggressorOrder) {
        final DealDelta delta = (DealDelta)cloneSubset(~NON_AGGRESSOR_ORDER_CHANGED);
        delta._changed |= NON_AGGRESSOR_ORDER_CHANGED; delta._nonAggressorOrder = nonAggressorOrder;
        return delta;
    }

    public boolean isNonAggressorNodeChanged() { return (_changed & NON_AGGRESSOR_NODE_CHANGED) != 0L; }

    /**
     * Returns the non-aggressor node key stored for the change, which may be null.
     */
    public NodePK getNewNonAggressorNode() {
        if ((_changed & NON_AGGRESSOR_NODE_CHANGED) == 0L) throw new IllegalStateException("no new nonAggressorNode value available");
        return _nonAggressorNode;
    }

    /**
     * Returns a new delta with the non-aggressor node set and every other carried field copied.
     */
    public DealDelta withSetNonAggressorNode(NodePK nonAggressorNode) {
        final DealDelta delta = (DealDelta)cloneSubset(~NON_AGGRESSOR_NODE_CHANGED);
        delta._changed |= NON_AGGRESSOR_NODE_CHANGED; delta._nonAggressorNode = nonAggressorNode;
        return delta;
    }

    public boolean isEncodedNonAggressorIDChanged() { return (_changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L; }

    /**
     * Returns the stored non-aggressor ID string, with the same 50-character limit caveat as the
     * aggressor ID.
     */
    public String getNewEncodedNonAggressorID() {
        if ((_changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) == 0L) throw new IllegalStateException("no new encodedNonAggressorID value available");
        return _encodedNonAggressorID;
    }

    /**
     * Same 50-character limit as ENCODED_AGGRESSOR_ID_MAX_LENGTH, but a separate constant.
     */
    static final int ENCODED_NON_AGGRESSOR_ID_MAX_LENGTH = 50;

    /**
     * Rejects strings longer than 50 characters before cloning. Null is accepted.
     */
    public DealDelta withSetEncodedNonAggressorID(String encodedNonAggressorID) {
        if (encodedNonAggressorID != null && encodedNonAggressorID.length() > ENCODED_NON_AGGRESSOR_ID_MAX_LENGTH) throw new IllegalArgumentException("string '" + encodedNonAggressorID + "' is too long, max allowed length is " + ENCODED_NON_AGGRESSOR_ID_MAX_LENGTH);
        final DealDelta delta = (DealDelta)cloneSubset(~ENCODED_NON_AGGRESSOR_ID_CHANGED);
        delta._changed |= ENCODED_NON_AGGRESSOR_ID_CHANGED; delta._encodedNonAggressorID = encodedNonAggressorID;
        return delta;
    }

    public boolean isNonAggressorAllocationInstructionChanged() { return (_changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L; }

    /**
     * Returns the non-aggressor allocation instruction key, which may be null.
     */
    public PostTradeInstructionPK getNewNonAggressorAllocationInstruction() {
        if ((_changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) == 0L) throw new IllegalStateException("no new nonAggressorAllocationInstruction value available");
        return _nonAggressorAllocationInstruction;
    }

    /**
     * Like the aggressor variant, this bit is outside CONST_PROPERTIES.
     */
    public DealDelta withSetNonAggressorAllocationInstruction(PostTradeInstructionPK nonAggressorAllocationInstruction) {
        final DealDelta delta = (DealDelta)cloneSubset(~NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED);
        delta._changed |= NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED; delta._nonAggressorAllocationInstruction = nonAggressorAllocationInstruction;
        return delta;
    }

    public boolean isAggressorBuyingChanged() { return (_changed & AGGRESSOR_BUYING_CHANGED) != 0L; }

    /**
     * Returns the new buy or sell flag. The throw keeps the clear-bit default of false from being
     * read as a real value.
     */
    public boolean getNewAggressorBuying() {
        if ((_changed & AGGRESSOR_BUYING_CHANGED) == 0L) throw new IllegalStateException("no new aggressorBuying value available");
        return _aggressorBuying;
    }

    /**
     * Either boolean value sets the bit.
     */
    public DealDelta withSetAggressorBuying(boolean aggressorBuying) {
        final DealDelta delta = (DealDelta)cloneSubset(~AGGRESSOR_BUYING_CHANGED);
        delta._changed |= AGGRESSOR_BUYING_CHANGED; delta._aggressorBuying = aggressorBuying;
        return delta;
    }

    public boolean isFinancialsChanged() { return (_changed & FINANCIALS_CHANGED) != 0L; }

    /**
     * Returns the list reference held by the delta. Both the constructor and this setter store the
     * caller's reference as given.
     */
    public ImmutableDealFinancialsList getNewFinancials() {
        if ((_changed & FINANCIALS_CHANGED) == 0L) throw new IllegalStateException("no new financials value available");
        return _financials;
    }

    /**
     * Stores the given list reference in the new delta with no copying or validation.
     */
    public DealDelta withSetFinancials(ImmutableDealFinancialsList financials) {
        final DealDelta delta = (DealDelta)cloneSubset(~FINANCIALS_CHANGED);
        delta._changed |= FINANCIALS_CHANGED; delta._financials = financials;
        return delta;
    }

    public boolean isFixDataChanged() { return (_changed & FIX_DATA_CHANGED) != 0L; }

    /**
     * Returns the stored FIX data string, which may be null.
     */
    public String getNewFixData() {
        if ((_changed & FIX_DATA_CHANGED) == 0L) throw new IllegalStateException("no new fixData value available");
        return _fixData;
    }

    /**
     * The largest length limit in the class. It is checked only in withSetFixData.
     */
    static final int FIX_DATA_MAX_LENGTH = 4000;

    /**
     * A string of 4000 characters passes and one of 4001 throws. The exception message includes
     * the whole rejected string.
     */
    public DealDelta withSetFixData(String fixData) {
        if (fixData != null && fixData.length() > FIX_DATA_MAX_LENGTH) throw new IllegalArgumentException("string '" + fixData + "' is too long, max allowed length is " + FIX_DATA_MAX_LENGTH);
        final DealDelta delta = (DealDelta)cloneSubset(~FIX_DATA_CHANGED);
        delta._changed |= FIX_DATA_CHANGED; delta._fixData = fixData;
        return delta;
    }

    public boolean isEdgesChanged() { return (_changed & EDGES_CHANGED) != 0L; }

    /**
     * Returns the edge key list stored for the change.
     */
    public EdgePKList getNewEdges() {
        if ((_changed & EDGES_CHANGED) == 0L) throw new IllegalStateException("no new edges value available");
        return _edges;
    }

    /**
     * Returns a new delta with the edges set and every other carried field copied.
     */
    public DealDelta withSetEdges(EdgePKList edges) {
        final DealDelta delta = (DealDelta)cloneSubset(~EDGES_CHANGED);
        delta._changed |= EDGES_CHANGED; delta._edges = edges;
        return delta;
    }

    public boolean isHostNodesChanged() { return (_changed & HOST_NODES_CHANGED) != 0L; }

    /**
     * The host and client node getters share the NodePKList type but use separate bits.
     */
    public NodePKList getNewHostNodes() {
        if ((_changed & HOST_NODES_CHANGED) == 0L) throw new IllegalStateException("no new hostNodes value available");
        return _hostNodes;
    }

    /**
     * Replaces only the host node list. A client node list already in the delta is kept.
     */
    public DealDelta withSetHostNodes(NodePKList hostNodes) {
        final DealDelta delta = (DealDelta)cloneSubset(~HOST_NODES_CHANGED);
        delta._changed |= HOST_NODES_CHANGED; delta._hostNodes = hostNodes;
        return delta;
    }

    public boolean isClientNodesChanged() { return (_changed & CLIENT_NODES_CHANGED) != 0L; }

    /**
     * Returns the client node list stored for the change.
     */
    public NodePKList getNewClientNodes() {
        if ((_changed & CLIENT_NODES_CHANGED) == 0L) throw new IllegalStateException("no new clientNodes value available");
        return _clientNodes;
    }

    /**
     * Returns a new delta with the client nodes set and every other carried field copied.
     */
    public DealDelta withSetClientNodes(NodePKList clientNodes) {
        final DealDelta delta = (DealDelta)cloneSubset(~CLIENT_NODES_CHANGED);
        delta._changed |= CLIENT_NODES_CHANGED; delta._clientNodes = clientNodes;
        return delta;
    }

    public boolean isClientNearerNonAggressorMaskChanged() { return (_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L; }

    /**
     * Returns the int stored for the change. Because of the throw, a clear bit cannot be confused
     * with a real value of 0.
     */
    public int getNewClientNearerNonAggressorMask() {
        if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) == 0L) throw new IllegalStateException("no new clientNearerNonAggressorMask value available");
        return _clientNearerNonAggressorMask;
    }

    /**
     * Any int is accepted, including negative values. All 32 bits are kept and later written by
     * the codecs.
     */
    public DealDelta withSetClientNearerNonAggressorMask(int clientNearerNonAggressorMask) {
        final DealDelta delta = (DealDelta)cloneSubset(~CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED);
        delta._changed |= CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED; delta._clientNearerNonAggressorMask = clientNearerNonAggressorMask;
        return delta;
    }

    public boolean isFlowsChanged() { return (_changed & FLOWS_CHANGED) != 0L; }

    /**
     * Returns the flow key list stored for the change.
     */
    public FlowPKList getNewFlows() {
        if ((_changed & FLOWS_CHANGED) == 0L) throw new IllegalStateException("no new flows value available");
        return _flows;
    }

    /**
     * Returns a new delta with the flows set and every other carried field copied.
     */
    public DealDelta withSetFlows(FlowPKList flows) {
        final DealDelta delta = (DealDelta)cloneSubset(~FLOWS_CHANGED);
        delta._changed |= FLOWS_CHANGED; delta._flows = flows;
        return delta;
    }

    public boolean isSuperPropertiesChanged() { return (_changed & SUPER_PROPERTIES_CHANGED) != 0L; }

    /**
     * The three properties getters return ImmutableProperties values kept under bits 26 to 28.
     */
    public ImmutableProperties getNewSuperProperties() {
        if ((_changed & SUPER_PROPERTIES_CHANGED) == 0L) throw new IllegalStateException("no new superProperties value available");
        return _superProperties;
    }

    /**
     * Replaces only SUPER_PROPERTIES_CHANGED. The aggressor and non-aggressor properties carried
     * by the receiver are copied unchanged.
     */
    public DealDelta withSetSuperProperties(ImmutableProperties superProperties) {
        final DealDelta delta = (DealDelta)cloneSubset(~SUPER_PROPERTIES_CHANGED);
        delta._changed |= SUPER_PROPERTIES_CHANGED; delta._superProperties = superProperties;
        return delta;
    }

    public boolean isNonAggressorPropertiesChanged() { return (_changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L; }

    /**
     * Returns the non-aggressor properties stored for the change.
     */
    public ImmutableProperties getNewNonAggressorProperties() {
        if ((_changed & NON_AGGRESSOR_PROPERTIES_CHANGED) == 0L) throw new IllegalStateException("no new nonAggressorProperties value available");
        return _nonAggressorProperties;
    }

    /**
     * Returns a new delta with the non-aggressor properties set and every other carried field
     * copied.
     */
    public DealDelta withSetNonAggressorProperties(ImmutableProperties nonAggressorProperties) {
        final DealDelta delta = (DealDelta)cloneSubset(~NON_AGGRESSOR_PROPERTIES_CHANGED);
        delta._changed |= NON_AGGRESSOR_PROPERTIES_CHANGED; delta._nonAggressorProperties = nonAggressorProperties;
        return delta;
    }

    public boolean isAggressorPropertiesChanged() { return (_changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L; }

    /**
     * Returns the aggressor properties stored for the change. This is the last property in flag
     * order.
     */
    public ImmutableProperties getNewAggressorProperties() {
        if ((_changed & AGGRESSOR_PROPERTIES_CHANGED) == 0L) throw new IllegalStateException("no new aggressorProperties value available");
        return _aggressorProperties;
    }

    /**
     * Returns a new delta with the aggressor properties set and every other carried field copied.
     */
    public DealDelta withSetAggressorProperties(ImmutableProperties aggressorProperties) {
        final DealDelta delta = (DealDelta)cloneSubset(~AGGRESSOR_PROPERTIES_CHANGED);
        delta._changed |= AGGRESSOR_PROPERTIES_CHANGED; delta._aggressorProperties = aggressorProperties;
        return delta;
    }

    /**
     * Delegates to the static join with this delta first and other second, so other's values win
     * where both carry a property. Example: this = {symbol "A", type 'x'} and other = {symbol "B"}
     * give {symbol "B", type 'x'}. other must be a DealDelta or the cast throws.
     */
    public BusinessObjectDelta join(BusinessObjectDelta other) { return join(new DealDelta[] {this, (DealDelta)other}); }

    /**
     * Calls the Deal setter for each set bit, in flag order, and leaves properties with clear bits
     * untouched. The target must be a Deal, or the cast throws ClassCastException.
     */
    public void applyTo(final BusinessObject businessObject) {
        // An empty delta returns before the interceptor is read or detached, so the interceptor
        // sees no before or after callback.
        if (_changed == 0L) return;
        final Deal bo = (Deal)businessObject;
        // The interceptor is detached while the setters run and told about the change once, as a
        // whole. The token from businessObjectBeforeTransientChange is handed back to
        // businessObjectAfterTransientChange.
        final BusinessObject.Interceptor interceptor = bo._getInterceptor();
        bo._setInterceptor(null);
        final Object state = interceptor == null ? null : interceptor.businessObjectBeforeTransientChange(bo);
        try {
            // The setter order follows the flag order. Code that depends on one property being set
            // before another relies on this sequence.
            if ((_changed & PK_CHANGED) != 0L) bo.setPK(_pk);
            if ((_changed & TRADE_TIME_CHANGED) != 0L) bo.setTradeTime(_tradeTime);
            if ((_changed & TRADE_DAY_CHANGED) != 0L) bo.setTradeDay(_tradeDay);
            if ((_changed & SPOT_DAY_CHANGED) != 0L) bo.setSpotDay(_spotDay);
            if ((_changed & TYPE_CHANGED) != 0L) bo.setType(_type);
            if ((_changed & SYMBOL_CHANGED) != 0L) bo.setSymbol(_symbol);
            if ((_changed & SWAP_SPEC_CHANGED) != 0L) bo.setSwapSpec(_swapSpec);
            if ((_changed & CURRENCY_PAIR_CHANGED) != 0L) bo.setCurrencyPair(_currencyPair);
            if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) bo.setCurrencyPairInverted(_currencyPairInverted);
            if ((_changed & ROOM_CHANGED) != 0L) bo.setRoom(_room);
            if ((_changed & AGGRESSOR_ORDER_CHANGED) != 0L) bo.setAggressorOrder(_aggressorOrder);
            if ((_changed & AGGRESSOR_NODE_CHANGED) != 0L) bo.setAggressorNode(_aggressorNode);
            if ((_changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) bo.setEncodedAggressorID(_encodedAggressorID);
            if ((_changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) bo.setAggressorAllocationInstruction(_aggressorAllocationInstruction);
            if ((_changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L) bo.setNonAggressorOrder(_nonAggressorOrder);
            if ((_changed & NON_AGGRESSOR_NODE_CHANGED) != 0L) bo.setNonAggressorNode(_nonAggressorNode);
            if ((_changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) bo.setEncodedNonAggressorID(_encodedNonAggressorID);
            if ((_changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) bo.setNonAggressorAllocationInstruction(_nonAggressorAllocationInstruction);
            if ((_changed & AGGRESSOR_BUYING_CHANGED) != 0L) bo.setAggressorBuying(_aggressorBuying);
            if ((_changed & FINANCIALS_CHANGED) != 0L) bo.setFinancials(_financials);
            if ((_changed & FIX_DATA_CHANGED) != 0L) bo.setFixData(_fixData);
            if ((_changed & EDGES_CHANGED) != 0L) bo.setEdges(_edges);
            if ((_changed & HOST_NODES_CHANGED) != 0L) bo.setHostNodes(_hostNodes);
            if ((_changed & CLIENT_NODES_CHANGED) != 0L) bo.setClientNodes(_clientNodes);
            if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) bo.setClientNearerNonAggressorMask(_clientNearerNonAggressorMask);
            if ((_changed & FLOWS_CHANGED) != 0L) bo.setFlows(_flows);
            if ((_changed & SUPER_PROPERTIES_CHANGED) != 0L) bo.setSuperProperties(_superProperties);
            if ((_changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) bo.setNonAggressorProperties(_nonAggressorProperties);
            if ((_changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L) bo.setAggressorProperties(_aggressorProperties);
        } finally {
            // Runs even when a setter throws, so the interceptor is always reattached and given
            // its after callback. When there was no interceptor, nothing is restored.
            if (interceptor != null) {
                bo._setInterceptor(interceptor);
                interceptor.businessObjectAfterTransientChange(bo, state);
            }
        }
    }

    /**
     * Keeps only the bits present in both getChanged() and mask. Example: a delta with PK and
     * symbol, and mask ~PK_CHANGED, gives a new delta with only symbol. The getters called here
     * cannot throw, because every bit tested comes from getChanged().
     */
    public BusinessObjectDelta cloneSubset(long mask) {
        final DealDelta delta = new DealDelta();
        final long changed = delta._changed = getChanged() & mask;
        if ((changed & PK_CHANGED) != 0L) delta._pk = getNewPK();
        if ((changed & TRADE_TIME_CHANGED) != 0L) delta._tradeTime = getNewTradeTime();
        if ((changed & TRADE_DAY_CHANGED) != 0L) delta._tradeDay = getNewTradeDay();
        if ((changed & SPOT_DAY_CHANGED) != 0L) delta._spotDay = getNewSpotDay();
        if ((changed & TYPE_CHANGED) != 0L) delta._type = getNewType();
        if ((changed & SYMBOL_CHANGED) != 0L) delta._symbol = getNewSymbol();
        if ((changed & SWAP_SPEC_CHANGED) != 0L) delta._swapSpec = getNewSwapSpec();
        if ((changed & CURRENCY_PAIR_CHANGED) != 0L) delta._currencyPair = getNewCurrencyPair();
        if ((changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) delta._currencyPairInverted = getNewCurrencyPairInverted();
        if ((changed & ROOM_CHANGED) != 0L) delta._room = getNewRoom();
        if ((changed & AGGRESSOR_ORDER_CHANGED) != 0L) delta._aggressorOrder = getNewAggressorOrder();
        if ((changed & AGGRESSOR_NODE_CHANGED) != 0L) delta._aggressorNode = getNewAggressorNode();
        if ((changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) delta._encodedAggressorID = getNewEncodedAggressorID();
        if ((changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) delta._aggressorAllocationInstruction = getNewAggressorAllocationInstruction();
        if ((changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L) delta._nonAggressorOrder = getNewNonAggressorOrder();
        if ((changed & NON_AGGRESSOR_NODE_CHANGED) != 0L) delta._nonAggressorNode = getNewNonAggressorNode();
        if ((changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) delta._encodedNonAggressorID = getNewEncodedNonAggressorID();
        if ((changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) delta._nonAggressorAllocationInstruction = getNewNonAggressorAllocationInstruction();
        if ((changed & AGGRESSOR_BUYING_CHANGED) != 0L) delta._aggressorBuying = getNewAggressorBuying();
        if ((changed & FINANCIALS_CHANGED) != 0L) delta._financials = getNewFinancials();
        if ((changed & FIX_DATA_CHANGED) != 0L) delta._fixData = getNewFixData();
        if ((changed & EDGES_CHANGED) != 0L) delta._edges = getNewEdges();
        if ((changed & HOST_NODES_CHANGED) != 0L) delta._hostNodes = getNewHostNodes();
        if ((changed & CLIENT_NODES_CHANGED) != 0L) delta._clientNodes = getNewClientNodes();
        if ((changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) delta._clientNearerNonAggressorMask = getNewClientNearerNonAggressorMask();
        if ((changed & FLOWS_CHANGED) != 0L) delta._flows = getNewFlows();
        if ((changed & SUPER_PROPERTIES_CHANGED) != 0L) delta._superProperties = getNewSuperProperties();
        if ((changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) delta._nonAggressorProperties = getNewNonAggressorProperties();
        if ((changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L) delta._aggressorProperties = getNewAggressorProperties();
        return delta;
    }

    /**
     * Lists property names for the mask argument, not for _changed, so it works on any delta. The
     * first flag puts the separator only between names: TYPE_CHANGED | SYMBOL_CHANGED with ", "
     * appends "type, symbol". A mask of 0 appends nothing.
     */
    public StringBuilder appendFieldNames(StringBuilder sb, long mask, String separator) {
        boolean first = true;
        // The names written here are the same names that encodeToElement and decodeFromElement
        // use.
        if ((mask & PK_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("PK"); }
        if ((mask & TRADE_TIME_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("tradeTime"); }
        if ((mask & TRADE_DAY_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("tradeDay"); }
        if ((mask & SPOT_DAY_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("spotDay"); }
        if ((mask & TYPE_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("type"); }
        if ((mask & SYMBOL_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("symbol"); }
        if ((mask & SWAP_SPEC_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("swapSpec"); }
        if ((mask & CURRENCY_PAIR_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("currencyPair"); }
        if ((mask & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("currencyPairInverted"); }
        if ((mask & ROOM_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("room"); }
        if ((mask & AGGRESSOR_ORDER_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorOrder"); }
        if ((mask & AGGRESSOR_NODE_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorNode"); }
        if ((mask & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("encodedAggressorID"); }
        if ((mask & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorAllocationInstruction"); }
        if ((mask & NON_AGGRESSOR_ORDER_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("nonAggressorOrder"); }
        if ((mask & NON_AGGRESSOR_NODE_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("nonAggressorNode"); }
        if ((mask & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("encodedNonAggressorID"); }
        if ((mask & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("nonAggressorAllocationInstruction"); }
        if ((mask & AGGRESSOR_BUYING_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorBuying"); }
        if ((mask & FINANCIALS_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("financials"); }
        if ((mask & FIX_DATA_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("fixData"); }
        if ((mask & EDGES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("edges"); }
        if ((mask & HOST_NODES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("hostNodes"); }
        if ((mask & CLIENT_NODES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("clientNodes"); }
        if ((mask & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("clientNearerNonAggressorMask"); }
        if ((mask & FLOWS_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("flows"); }
        if ((mask & SUPER_PROPERTIES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("superProperties"); }
        if ((mask & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("nonAggressorProperties"); }
        if ((mask & AGGRESSOR_PROPERTIES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorProperties"); }
        return sb;
    }

    /**
     * Each selected bit is read through its getNewX, so a mask bit missing from getChanged()
     * throws IllegalStateException. Pass getChanged() or a subset of it. Null values are appended
     * as "null" by StringBuilder.append(Object).
     */
    public StringBuilder appendFieldValues(StringBuilder sb, long mask, String separator, String valueDelimiter) {
        boolean first = true;
        if ((mask & PK_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("PK").append(valueDelimiter).append(getNewPK()); }
        if ((mask & TRADE_TIME_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("tradeTime").append(valueDelimiter).append(getNewTradeTime()); }
        if ((mask & TRADE_DAY_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("tradeDay").append(valueDelimiter).append(getNewTradeDay()); }
        if ((mask & SPOT_DAY_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("spotDay").append(valueDelimiter).append(getNewSpotDay()); }
        if ((mask & TYPE_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("type").append(valueDelimiter).append(getNewType()); }
        if ((mask & SYMBOL_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("symbol").append(valueDelimiter).append(getNewSymbol()); }
        if ((mask & SWAP_SPEC_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("swapSpec").append(valueDelimiter).append(getNewSwapSpec()); }
        if ((mask & CURRENCY_PAIR_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("currencyPair").append(valueDelimiter).append(getNewCurrencyPair()); }
        if ((mask & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("currencyPairInverted").append(valueDelimiter).append(getNewCurrencyPairInverted()); }
        if ((mask & ROOM_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("room").append(valueDelimiter).append(getNewRoom()); }
        if ((mask & AGGRESSOR_ORDER_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorOrder").append(valueDelimiter).append(getNewAggressorOrder()); }
        if ((mask & AGGRESSOR_NODE_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorNode").append(valueDelimiter).append(getNewAggressorNode()); }
        if ((mask & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("encodedAggressorID").append(valueDelimiter).append(getNewEncodedAggressorID()); }
        if ((mask & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorAllocationInstruction").append(valueDelimiter).append(getNewAggressorAllocationInstruction()); }
        if ((mask & NON_AGGRESSOR_ORDER_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("nonAggressorOrder").append(valueDelimiter).append(getNewNonAggressorOrder()); }
        if ((mask & NON_AGGRESSOR_NODE_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("nonAggressorNode").append(valueDelimiter).append(getNewNonAggressorNode()); }
        if ((mask & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("encodedNonAggressorID").append(valueDelimiter).append(getNewEncodedNonAggressorID()); }
        if ((mask & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("nonAggressorAllocationInstruction").append(valueDelimiter).append(getNewNonAggressorAllocationInstruction()); }
        if ((mask & AGGRESSOR_BUYING_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorBuying").append(valueDelimiter).append(getNewAggressorBuying()); }
        if ((mask & FINANCIALS_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("financials").append(valueDelimiter).append(getNewFinancials()); }
        if ((mask & FIX_DATA_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("fixData").append(valueDelimiter).append(getNewFixData()); }
        if ((mask & EDGES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("edges").append(valueDelimiter).append(getNewEdges()); }
        if ((mask & HOST_NODES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("hostNodes").append(valueDelimiter).append(getNewHostNodes()); }
        if ((mask & CLIENT_NODES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("clientNodes").append(valueDelimiter).append(getNewClientNodes()); }
        if ((mask & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("clientNearerNonAggressorMask").append(valueDelimiter).append(getNewClientNearerNonAggressorMask()); }
        if ((mask & FLOWS_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("flows").append(valueDelimiter).append(getNewFlows()); }
        if ((mask & SUPER_PROPERTIES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("superProperties").append(valueDelimiter).append(getNewSuperProperties()); }
        if ((mask & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("nonAggressorProperties").append(valueDelimiter).append(getNewNonAggressorProperties()); }
        if ((mask & AGGRESSOR_PROPERTIES_CHANGED) != 0L) { if (!first) sb.append(separator); else first = false; sb.append("aggressorProperties").append(valueDelimiter).append(getNewAggressorProperties()); }
        return sb;
    }

    /**
     * Merges the whole array; later entries win over earlier ones.
     */
    public static DealDelta join(DealDelta[] deltas) { return join(deltas, 0, deltas.length); }

    /**
     * fromIndex is inclusive and toIndex exclusive. An empty range (fromIndex == toIndex) returns
     * an empty delta. The inputs are only read.
     */
    public static DealDelta join(DealDelta[] deltas, int fromIndex, int toIndex) {
        final DealDelta join = new DealDelta();
        long changed = 0L;
        // later deltas take precedence, so walk backwards and only take fields not yet set
        for (int i = toIndex - 1; i >= fromIndex; --i) {
            // Example for [d0 = {symbol "A", type 'x'}, d1 = {symbol "B"}]. At i = 1, changed is
            // SYMBOL and symbol "B" is taken. At i = 0, changed is (SYMBOL | TYPE) & ~SYMBOL =
            // TYPE, so only 'x' is taken.
            final DealDelta delta = deltas[i];
            // Masking with ~join._changed skips bits a later delta already supplied. Without it,
            // earlier deltas would overwrite later values.
            changed = delta.getChanged() & ~join._changed;
            if ((changed & PK_CHANGED) != 0L) join._pk = delta.getNewPK();
            if ((changed & TRADE_TIME_CHANGED) != 0L) join._tradeTime = delta.getNewTradeTime();
            if ((changed & TRADE_DAY_CHANGED) != 0L) join._tradeDay = delta.getNewTradeDay();
            if ((changed & SPOT_DAY_CHANGED) != 0L) join._spotDay = delta.getNewSpotDay();
            if ((changed & TYPE_CHANGED) != 0L) join._type = delta.getNewType();
            if ((changed & SYMBOL_CHANGED) != 0L) join._symbol = delta.getNewSymbol();
            if ((changed & SWAP_SPEC_CHANGED) != 0L) join._swapSpec = delta.getNewSwapSpec();
            if ((changed & CURRENCY_PAIR_CHANGED) != 0L) join._currencyPair = delta.getNewCurrencyPair();
            if ((changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) join._currencyPairInverted = delta.getNewCurrencyPairInverted();
            if ((changed & ROOM_CHANGED) != 0L) join._room = delta.getNewRoom();
            if ((changed & AGGRESSOR_ORDER_CHANGED) != 0L) join._aggressorOrder = delta.getNewAggressorOrder();
            if ((changed & AGGRESSOR_NODE_CHANGED) != 0L) join._aggressorNode = delta.getNewAggressorNode();
            if ((changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) join._encodedAggressorID = delta.getNewEncodedAggressorID();
            if ((changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) join._aggressorAllocationInstruction = delta.getNewAggressorAllocationInstruction();
            if ((changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L) join._nonAggressorOrder = delta.getNewNonAggressorOrder();
            if ((changed & NON_AGGRESSOR_NODE_CHANGED) != 0L) join._nonAggressorNode = delta.getNewNonAggressorNode();
            if ((changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) join._encodedNonAggressorID = delta.getNewEncodedNonAggressorID();
            if ((changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) join._nonAggressorAllocationInstruction = delta.getNewNonAggressorAllocationInstruction();
            if ((changed & AGGRESSOR_BUYING_CHANGED) != 0L) join._aggressorBuying = delta.getNewAggressorBuying();
            if ((changed & FINANCIALS_CHANGED) != 0L) join._financials = delta.getNewFinancials();
            if ((changed & FIX_DATA_CHANGED) != 0L) join._fixData = delta.getNewFixData();
            if ((changed & EDGES_CHANGED) != 0L) join._edges = delta.getNewEdges();
            if ((changed & HOST_NODES_CHANGED) != 0L) join._hostNodes = delta.getNewHostNodes();
            if ((changed & CLIENT_NODES_CHANGED) != 0L) join._clientNodes = delta.getNewClientNodes();
            if ((changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) join._clientNearerNonAggressorMask = delta.getNewClientNearerNonAggressorMask();
            if ((changed & FLOWS_CHANGED) != 0L) join._flows = delta.getNewFlows();
            if ((changed & SUPER_PROPERTIES_CHANGED) != 0L) join._superProperties = delta.getNewSuperProperties();
            if ((changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) join._nonAggressorProperties = delta.getNewNonAggressorProperties();
            if ((changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L) join._aggressorProperties = delta.getNewAggressorProperties();
            // Records the bits this round claimed, so earlier deltas in the loop cannot supply
            // them again.
            join._changed |= changed;
        }
        return join;
    }

    /**
     * Reads fields in exactly the order writeExternal writes them: the bit set first, then one
     * value per set bit in flag order. Any reordering on one side breaks the other.
     */
    public void readExternal(final ObjectInput in) throws ClassNotFoundException, IOException {
        // Clears the cached hash so a value computed before the fields were loaded is not reused.
        _hash = 0;
        // The bit set tells the reader which values follow. Fields with clear bits have nothing in
        // the stream and keep their current values.
        final long changedRef = _changed = IOUtil.readPackedLong(in);
        if ((changedRef & PK_CHANGED) != 0L) this._pk = (DealPK)IOUtil.readObject(in);
        if ((changedRef & TRADE_TIME_CHANGED) != 0L) this._tradeTime = IOUtil.readPackedLong(in);
        if ((changedRef & TRADE_DAY_CHANGED) != 0L) this._tradeDay = (Day)IOUtil.readObject(in);
        if ((changedRef & SPOT_DAY_CHANGED) != 0L) this._spotDay = (Day)IOUtil.readObject(in);
        // The char was written as a packed unsigned int, so it is cast back to char. Writing and
        // reading the type with different methods would shift every field after it.
        if ((changedRef & TYPE_CHANGED) != 0L) this._type = (char)IOUtil.readPackedUnsignedInt(in);
        if ((changedRef & SYMBOL_CHANGED) != 0L) this._symbol = (String)IOUtil.readObject(in);
        if ((changedRef & SWAP_SPEC_CHANGED) != 0L) this._swapSpec = (String)IOUtil.readObject(in);
        if ((changedRef & CURRENCY_PAIR_CHANGED) != 0L) this._currencyPair = (CurrencyPairPK)IOUtil.readObject(in);
        if ((changedRef & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) this._currencyPairInverted = in.readBoolean();
        if ((changedRef & ROOM_CHANGED) != 0L) this._room = (RoomPK)IOUtil.readObject(in);
        if ((changedRef & AGGRESSOR_ORDER_CHANGED) != 0L) this._aggressorOrder = (OrderPK)IOUtil.readObject(in);
        if ((changedRef & AGGRESSOR_NODE_CHANGED) != 0L) this._aggressorNode = (NodePK)IOUtil.readObject(in);
        if ((changedRef & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) this._encodedAggressorID = (String)IOUtil.readObject(in);
        if ((changedRef & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) this._aggressorAllocationInstruction = (PostTradeInstructionPK)IOUtil.readObject(in);
        if ((changedRef & NON_AGGRESSOR_ORDER_CHANGED) != 0L) this._nonAggressorOrder = (OrderPK)IOUtil.readObject(in);
        if ((changedRef & NON_AGGRESSOR_NODE_CHANGED) != 0L) this._nonAggressorNode = (NodePK)IOUtil.readObject(in);
        if ((changedRef & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) this._encodedNonAggressorID = (String)IOUtil.readObject(in);
        if ((changedRef & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) this._nonAggressorAllocationInstruction = (PostTradeInstructionPK)IOUtil.readObject(in);
        if ((changedRef & AGGRESSOR_BUYING_CHANGED) != 0L) this._aggressorBuying = in.readBoolean();
        if ((changedRef & FINANCIALS_CHANGED) != 0L) this._financials = (ImmutableDealFinancialsList)IOUtil.readObject(in);
        if ((changedRef & FIX_DATA_CHANGED) != 0L) this._fixData = (String)IOUtil.readObject(in);
        if ((changedRef & EDGES_CHANGED) != 0L) this._edges = (EdgePKList)IOUtil.readObject(in);
        if ((changedRef & HOST_NODES_CHANGED) != 0L) this._hostNodes = (NodePKList)IOUtil.readObject(in);
        if ((changedRef & CLIENT_NODES_CHANGED) != 0L) this._clientNodes = (NodePKList)IOUtil.readObject(in);
        // Read as a packed signed int, matching writePackedInt, so negative masks survive the
        // round trip.
        if ((changedRef & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) this._clientNearerNonAggressorMask = IOUtil.readPackedInt(in);
        if ((changedRef & FLOWS_CHANGED) != 0L) this._flows = (FlowPKList)IOUtil.readObject(in);
        if ((changedRef & SUPER_PROPERTIES_CHANGED) != 0L) this._superProperties = (ImmutableProperties)IOUtil.readObject(in);
        if ((changedRef & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) this._nonAggressorProperties = (ImmutableProperties)IOUtil.readObject(in);
        if ((changedRef & AGGRESSOR_PROPERTIES_CHANGED) != 0L) this._aggressorProperties = (ImmutableProperties)IOUtil.readObject(in);
    }

    /**
     * Writes the bit set and then only the set fields. Example: a delta carrying only TYPE_CHANGED
     * (16) writes the packed long 16 followed by the type char as a packed unsigned int, and
     * nothing else.
     */
    public void writeExternal(final ObjectOutput out) throws IOException {
        final long changed;
        // Written first because readExternal must know the bits before it can read any value.
        IOUtil.writePackedLong(out, changed = _changed);
        if ((changed & PK_CHANGED) != 0L) IOUtil.writeObject(out, this._pk);
        if ((changed & TRADE_TIME_CHANGED) != 0L) IOUtil.writePackedLong(out, this._tradeTime);
        if ((changed & TRADE_DAY_CHANGED) != 0L) IOUtil.writeObject(out, this._tradeDay);
        if ((changed & SPOT_DAY_CHANGED) != 0L) IOUtil.writeObject(out, this._spotDay);
        if ((changed & TYPE_CHANGED) != 0L) IOUtil.writePackedUnsignedInt(out, this._type);
        if ((changed & SYMBOL_CHANGED) != 0L) IOUtil.writeObject(out, this._symbol);
        if ((changed & SWAP_SPEC_CHANGED) != 0L) IOUtil.writeObject(out, this._swapSpec);
        if ((changed & CURRENCY_PAIR_CHANGED) != 0L) IOUtil.writeObject(out, this._currencyPair);
        // Booleans are written raw through ObjectOutput and read back with readBoolean.
        if ((changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) out.writeBoolean(this._currencyPairInverted);
        if ((changed & ROOM_CHANGED) != 0L) IOUtil.writeObject(out, this._room);
        if ((changed & AGGRESSOR_ORDER_CHANGED) != 0L) IOUtil.writeObject(out, this._aggressorOrder);
        if ((changed & AGGRESSOR_NODE_CHANGED) != 0L) IOUtil.writeObject(out, this._aggressorNode);
        if ((changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) IOUtil.writeObject(out, this._encodedAggressorID);
        if ((changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) IOUtil.writeObject(out, this._aggressorAllocationInstruction);
        if ((changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L) IOUtil.writeObject(out, this._nonAggressorOrder);
        if ((changed & NON_AGGRESSOR_NODE_CHANGED) != 0L) IOUtil.writeObject(out, this._nonAggressorNode);
        if ((changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) IOUtil.writeObject(out, this._encodedNonAggressorID);
        if ((changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) IOUtil.writeObject(out, this._nonAggressorAllocationInstruction);
        if ((changed & AGGRESSOR_BUYING_CHANGED) != 0L) out.writeBoolean(this._aggressorBuying);
        if ((changed & FINANCIALS_CHANGED) != 0L) IOUtil.writeObject(out, this._financials);
        if ((changed & FIX_DATA_CHANGED) != 0L) IOUtil.writeObject(out, this._fixData);
        if ((changed & EDGES_CHANGED) != 0L) IOUtil.writeObject(out, this._edges);
        if ((changed & HOST_NODES_CHANGED) != 0L) IOUtil.writeObject(out, this._hostNodes);
        if ((changed & CLIENT_NODES_CHANGED) != 0L) IOUtil.writeObject(out, this._clientNodes);
        if ((changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) IOUtil.writePackedInt(out, this._clientNearerNonAggressorMask);
        if ((changed & FLOWS_CHANGED) != 0L) IOUtil.writeObject(out, this._flows);
        if ((changed & SUPER_PROPERTIES_CHANGED) != 0L) IOUtil.writeObject(out, this._superProperties);
        if ((changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) IOUtil.writeObject(out, this._nonAggressorProperties);
        if ((changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L) IOUtil.writeObject(out, this._aggressorProperties);
    }

    /**
     * A tag written before the packed fields. Any other leading int makes _readPackedImpl throw
     * StreamCorruptedException, so data in another layout is rejected before any field is read.
     */
    static final int PACKED_FORM_VERSION = -578228299;
    /**
     * A second leading tag, different from PACKED_FORM_VERSION, that on its own stands for a null
     * DealDelta.
     */
    static final int PACKED_NULL = 578228298;

    /**
     * A single shared packer. P holds no fields, so one instance serves every call.
     */
    public static final DealDelta.P PACKER = new DealDelta.P();

    /**
     * Returns the shared PACKER. Every DealDelta returns the same object.
     */
    public Packer getPacker() { return PACKER; }

    /**
     * Adapts the static packed methods to the AbstractPacker API. Each call delegates straight to
     * _readPackedImpl or _writePackedImpl.
     */
    public static class P extends AbstractPacker {
        public P() { }
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException { return _readPackedImpl(in); }
        /**
         * The cast means passing anything other than a DealDelta or null throws
         * ClassCastException.
         */
        public void writePacked(PackedDataSink out, Object o) throws IOException { _writePackedImpl(out, (DealDelta)o); }
    }

    /**
     * Reads the leading tag. PACKED_NULL returns null, and any value other than
     * PACKED_FORM_VERSION throws. It then reads a raw 8-byte bit set and one value per set bit, in
     * flag order, each through that type's PACKER.
     */
    static DealDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
        // The tag must be read before anything else, because it decides whether any fields follow
        // at all.
        final int version = in.readInt();
        if (version == PACKED_NULL) return null;
        else if (version != PACKED_FORM_VERSION) throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
        final DealDelta bo = new DealDelta();
        // A full 8-byte long, unlike the packed long used in Externalizable form. The two formats
        // are not interchangeable.
        final long changed = bo._changed = in.readLong();
        if ((changed & PK_CHANGED) != 0L) bo._pk = (DealPK)DealPK.PACKER.readPacked(in);
        if ((changed & TRADE_TIME_CHANGED) != 0L) bo._tradeTime = in.readLong();
        if ((changed & TRADE_DAY_CHANGED) != 0L) bo._tradeDay = (Day)Day.PACKER.readPacked(in);
        if ((changed & SPOT_DAY_CHANGED) != 0L) bo._spotDay = (Day)Day.PACKER.readPacked(in);
        // A raw 2-byte char, matching out.writeChar in _writePackedImpl.
        if ((changed & TYPE_CHANGED) != 0L) bo._type = in.readChar();
        if ((changed & SYMBOL_CHANGED) != 0L) bo._symbol = (String)StringPacker.INSTANCE.readPacked(in);
        if ((changed & SWAP_SPEC_CHANGED) != 0L) bo._swapSpec = (String)StringPacker.INSTANCE.readPacked(in);
        if ((changed & CURRENCY_PAIR_CHANGED) != 0L) bo._currencyPair = (CurrencyPairPK)CurrencyPairPK.PACKER.readPacked(in);
        if ((changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) bo._currencyPairInverted = in.readBoolean();
        if ((changed & ROOM_CHANGED) != 0L) bo._room = (RoomPK)RoomPK.PACKER.readPacked(in);
        if ((changed & AGGRESSOR_ORDER_CHANGED) != 0L) bo._aggressorOrder = (OrderPK)OrderPK.PACKER.readPacked(in);
        if ((changed & AGGRESSOR_NODE_CHANGED) != 0L) bo._aggressorNode = (NodePK)NodePK.PACKER.readPacked(in);
        if ((changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) bo._encodedAggressorID = (String)StringPacker.INSTANCE.readPacked(in);
        if ((changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) bo._aggressorAllocationInstruction = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked(in);
        if ((changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L) bo._nonAggressorOrder = (OrderPK)OrderPK.PACKER.readPacked(in);
        if ((changed & NON_AGGRESSOR_NODE_CHANGED) != 0L) bo._nonAggressorNode = (NodePK)NodePK.PACKER.readPacked(in);
        if ((changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) bo._encodedNonAggressorID = (String)StringPacker.INSTANCE.readPacked(in);
        if ((changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) bo._nonAggressorAllocationInstruction = (PostTradeInstructionPK)PostTradeInstructionPK.PACKER.readPacked(in);
        if ((changed & AGGRESSOR_BUYING_CHANGED) != 0L) bo._aggressorBuying = in.readBoolean();
        if ((changed & FINANCIALS_CHANGED) != 0L) bo._financials = (ImmutableDealFinancialsList)ImmutableDealFinancialsList.PACKER.readPacked(in);
        if ((changed & FIX_DATA_CHANGED) != 0L) bo._fixData = (String)StringPacker.INSTANCE.readPacked(in);
        if ((changed & EDGES_CHANGED) != 0L) bo._edges = (EdgePKList)EdgePKList.PACKER.readPacked(in);
        if ((changed & HOST_NODES_CHANGED) != 0L) bo._hostNodes = (NodePKList)NodePKList.PACKER.readPacked(in);
        if ((changed & CLIENT_NODES_CHANGED) != 0L) bo._clientNodes = (NodePKList)NodePKList.PACKER.readPacked(in);
        // A raw 4-byte int here, whereas the Externalizable path uses a packed int for the same
        // field.
        if ((changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) bo._clientNearerNonAggressorMask = in.readInt();
        if ((changed & FLOWS_CHANGED) != 0L) bo._flows = (FlowPKList)FlowPKList.PACKER.readPacked(in);
        if ((changed & SUPER_PROPERTIES_CHANGED) != 0L) bo._superProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);
        if ((changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) bo._nonAggressorProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);
        if ((changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L) bo._aggressorProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(in);
        return bo;
    }

    /**
     * Mirrors _readPackedImpl step for step: the tag, the bit set, then each set field through the
     * same PACKER the reader uses.
     */
    static void _writePackedImpl(PackedDataSink out, DealDelta bo) throws IOException {
        // A null delta writes only the PACKED_NULL tag. Nothing else follows, and the reader
        // returns null when it sees that tag.
        if (bo == null) { out.writeInt(PACKED_NULL); return; }
        out.writeInt(PACKED_FORM_VERSION);
        final long changed;
        // The bit set is written raw so the reader can use in.readLong without decoding.
        out.writeLong(changed = bo._changed);
        if ((changed & PK_CHANGED) != 0L) DealPK.PACKER.writePacked(out, bo._pk);
        if ((changed & TRADE_TIME_CHANGED) != 0L) out.writeLong(bo._tradeTime);
        if ((changed & TRADE_DAY_CHANGED) != 0L) Day.PACKER.writePacked(out, bo._tradeDay);
        if ((changed & SPOT_DAY_CHANGED) != 0L) Day.PACKER.writePacked(out, bo._spotDay);
        if ((changed & TYPE_CHANGED) != 0L) out.writeChar(bo._type);
        if ((changed & SYMBOL_CHANGED) != 0L) StringPacker.INSTANCE.writePacked(out, bo._symbol);
        if ((changed & SWAP_SPEC_CHANGED) != 0L) StringPacker.INSTANCE.writePacked(out, bo._swapSpec);
        if ((changed & CURRENCY_PAIR_CHANGED) != 0L) CurrencyPairPK.PACKER.writePacked(out, bo._currencyPair);
        if ((changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) out.writeBoolean(bo._currencyPairInverted);
        if ((changed & ROOM_CHANGED) != 0L) RoomPK.PACKER.writePacked(out, bo._room);
        if ((changed & AGGRESSOR_ORDER_CHANGED) != 0L) OrderPK.PACKER.writePacked(out, bo._aggressorOrder);
        if ((changed & AGGRESSOR_NODE_CHANGED) != 0L) NodePK.PACKER.writePacked(out, bo._aggressorNode);
        if ((changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) StringPacker.INSTANCE.writePacked(out, bo._encodedAggressorID);
        if ((changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) PostTradeInstructionPK.PACKER.writePacked(out, bo._aggressorAllocationInstruction);
        if ((changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L) OrderPK.PACKER.writePacked(out, bo._nonAggressorOrder);
        if ((changed & NON_AGGRESSOR_NODE_CHANGED) != 0L) NodePK.PACKER.writePacked(out, bo._nonAggressorNode);
        if ((changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) StringPacker.INSTANCE.writePacked(out, bo._encodedNonAggressorID);
        if ((changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) PostTradeInstructionPK.PACKER.writePacked(out, bo._nonAggressorAllocationInstruction);
        if ((changed & AGGRESSOR_BUYING_CHANGED) != 0L) out.writeBoolean(bo._aggressorBuying);
        if ((changed & FINANCIALS_CHANGED) != 0L) ImmutableDealFinancialsList.PACKER.writePacked(out, bo._financials);
        if ((changed & FIX_DATA_CHANGED) != 0L) StringPacker.INSTANCE.writePacked(out, bo._fixData);
        if ((changed & EDGES_CHANGED) != 0L) EdgePKList.PACKER.writePacked(out, bo._edges);
        if ((changed & HOST_NODES_CHANGED) != 0L) NodePKList.PACKER.writePacked(out, bo._hostNodes);
        if ((changed & CLIENT_NODES_CHANGED) != 0L) NodePKList.PACKER.writePacked(out, bo._clientNodes);
        if ((changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) out.writeInt(bo._clientNearerNonAggressorMask);
        if ((changed & FLOWS_CHANGED) != 0L) FlowPKList.PACKER.writePacked(out, bo._flows);
        if ((changed & SUPER_PROPERTIES_CHANGED) != 0L) ImmutableProperties.PACKER.writePacked(out, bo._superProperties);
        if ((changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) ImmutableProperties.PACKER.writePacked(out, bo._nonAggressorProperties);
        if ((changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L) ImmutableProperties.PACKER.writePacked(out, bo._aggressorProperties);
    }

    /**
     * Two deltas are equal when they carry the same bits and, for each set bit, equal new values.
     * Fields under clear bits are ignored, so leftover values never affect the result. Any
     * non-DealDelta, including null, returns false.
     */
    public boolean equals(Object other) {
        if (!(other instanceof DealDelta)) return false;
        final DealDelta delta = (DealDelta)other;
        // Checking the bit sets first means every getter called below is valid on both sides, so
        // none can throw.
        if (this.getChanged() != delta.getChanged()) return false;
        {
        DealPK pk1, pk2;
            // Same null-aware test as the constructor: identical references or two nulls match, a
            // single null does not, and otherwise equals decides.
            if ((_changed & PK_CHANGED) != 0L &&
            (pk1 = getNewPK()) != (pk2 = delta.getNewPK()) && (pk1 == null || pk2 == null || !pk1.equals(pk2))
) return false;
            // Primitive values are compared with != after the bit test.
            if ((_changed & TRADE_TIME_CHANGED) != 0L && this.getNewTradeTime() != delta.getNewTradeTime()) return false;
            Day day1, day2;
            if ((_changed & TRADE_DAY_CHANGED) != 0L &&
            (day1 = getNewTradeDay()) != (day2 = delta.getNewTradeDay()) && (day1 == null || day2 == null || !day1.equals(day2))
) return false;
            if ((_changed & SPOT_DAY_CHANGED) != 0L &&
            (day1 = getNewSpotDay()) != (day2 = delta.getNewSpotDay()) && (day1 == null || day2 == null || !day1.equals(day2))
) return false;
            if ((_changed & TYPE_CHANGED) != 0L && this.getNewType() != delta.getNewType()) return false;
            String s1, s2;
            if ((_changed & SYMBOL_CHANGED) != 0L &&
            (s1 = getNewSymbol()) != (s2 = delta.getNewSymbol()) && (s1 == null || s2 == null || !s1.equals(s2))
) return false;
            if ((_changed & SWAP_SPEC_CHANGED) != 0L &&
            (s1 = getNewSwapSpec()) != (s2 = delta.getNewSwapSpec()) && (s1 == null || s2 == null || !s1.equals(s2))
) return false;
            CurrencyPairPK curp1, curp2;
            if ((_changed & CURRENCY_PAIR_CHANGED) != 0L &&
            (curp1 = getNewCurrencyPair()) != (curp2 = delta.getNewCurrencyPair()) && (curp1 == null || curp2 == null || !curp1.equals(curp2))
) return false;
            if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L && this.getNewCurrencyPairInverted() != delta.getNewCurrencyPairInverted()) return false;
            RoomPK room1, room2;
            if ((_changed & ROOM_CHANGED) != 0L &&
            (room1 = getNewRoom()) != (room2 = delta.getNewRoom()) && (room1 == null || room2 == null || !room1.equals(room2))
) return false;
            OrderPK order1, order2;
            if ((_changed & AGGRESSOR_ORDER_CHANGED) != 0L &&
            (order1 = getNewAggressorOrder()) != (order2 = delta.getNewAggressorOrder()) && (order1 == null || order2 == null || !order1.equals(order2))
) return false;
            NodePK node1, node2;
            if ((_changed & AGGRESSOR_NODE_CHANGED) != 0L &&
            (node1 = getNewAggressorNode()) != (node2 = delta.getNewAggressorNode()) && (node1 == null || node2 == null || !node1.equals(node2))
) return false;
            if ((_changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L &&
            (s1 = getNewEncodedAggressorID()) != (s2 = delta.getNewEncodedAggressorID()) && (s1 == null || s2 == null || !s1.equals(s2))
) return false;
            PostTradeInstructionPK pti1, pti2;
            if ((_changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L &&
            (pti1 = getNewAggressorAllocationInstruction()) != (pti2 = delta.getNewAggressorAllocationInstruction()) && (pti1 == null || pti2 == null || !pti1.equals(pti2))
) return false;
            if ((_changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L &&
            (order1 = getNewNonAggressorOrder()) != (order2 = delta.getNewNonAggressorOrder()) && (order1 == null || order2 == null || !order1.equals(order2))
) return false;
            if ((_changed & NON_AGGRESSOR_NODE_CHANGED) != 0L &&
            (node1 = getNewNonAggressorNode()) != (node2 = delta.getNewNonAggressorNode()) && (node1 == null || node2 == null || !node1.equals(node2))
) return false;
            if ((_changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L &&
            (s1 = getNewEncodedNonAggressorID()) != (s2 = delta.getNewEncodedNonAggressorID()) && (s1 == null || s2 == null || !s1.equals(s2))
) return false;
            if ((_changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L &&
            (pti1 = getNewNonAggressorAllocationInstruction()) != (pti2 = delta.getNewNonAggressorAllocationInstruction()) && (pti1 == null || pti2 == null || !pti1.equals(pti2))
) return false;
            if ((_changed & AGGRESSOR_BUYING_CHANGED) != 0L && this.getNewAggressorBuying() != delta.getNewAggressorBuying()) return false;
            ImmutableDealFinancialsList finl1, finl2;
            if ((_changed & FINANCIALS_CHANGED) != 0L &&
            (finl1 = getNewFinancials()) != (finl2 = delta.getNewFinancials()) && (finl1 == null || finl2 == null || !finl1.equals(finl2))
) return false;
            if ((_changed & FIX_DATA_CHANGED) != 0L &&
            (s1 = getNewFixData()) != (s2 = delta.getNewFixData()) && (s1 == null || s2 == null || !s1.equals(s2))
) return false;
            EdgePKList edglist1, edglist2;
            if ((_changed & EDGES_CHANGED) != 0L &&
            (edglist1 = getNewEdges()) != (edglist2 = delta.getNewEdges()) && (edglist1 == null || edglist2 == null || !edglist1.equals(edglist2))
) return false;
            NodePKList nodelist1, nodelist2;
            if ((_changed & HOST_NODES_CHANGED) != 0L &&
            (nodelist1 = getNewHostNodes()) != (nodelist2 = delta.getNewHostNodes()) && (nodelist1 == null || nodelist2 == null || !nodelist1.equals(nodelist2))
) return false;
            if ((_changed & CLIENT_NODES_CHANGED) != 0L &&
            (nodelist1 = getNewClientNodes()) != (nodelist2 = delta.getNewClientNodes()) && (nodelist1 == null || nodelist2 == null || !nodelist1.equals(nodelist2))
) return false;
            if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L && this.getNewClientNearerNonAggressorMask() != delta.getNewClientNearerNonAggressorMask()) return false;
            FlowPKList flowlist1, flowlist2;
            if ((_changed & FLOWS_CHANGED) != 0L &&
            (flowlist1 = getNewFlows()) != (flowlist2 = delta.getNewFlows()) && (flowlist1 == null || flowlist2 == null || !flowlist1.equals(flowlist2))
) return false;
            ImmutableProperties prop1, prop2;
            if ((_changed & SUPER_PROPERTIES_CHANGED) != 0L &&
            (prop1 = getNewSuperProperties()) != (prop2 = delta.getNewSuperProperties()) && (prop1 == null || prop2 == null || !prop1.equals(prop2))
) return false;
            if ((_changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L &&
            (prop1 = getNewNonAggressorProperties()) != (prop2 = delta.getNewNonAggressorProperties()) && (prop1 == null || prop2 == null || !prop1.equals(prop2))
) return false;
            if ((_changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L &&
            (prop1 = getNewAggressorProperties()) != (prop2 = delta.getNewAggressorProperties()) && (prop1 == null || prop2 == null || !prop1.equals(prop2))
) return false;
        }
        return true;
    }

    /**
     * Mixes _changed and then each set field, in flag order, matching what equals compares, so
     * equal deltas hash alike. The result is computed once and cached in _hash.
     */
    public int hashCode() {
        if (_hash == 0) {
            // By Java precedence, * applies before ^, so the seed is the low word of _changed XOR
            // (high word * 29). Example: _changed = TYPE_CHANGED = 16 gives 16 ^ 0 = 16.
            long result = _changed; int hash = (int)result ^ (int)(result >>> 32) * 29;
            // Each step multiplies the running hash by 137 as a long, folds the high and low words
            // together, and XORs in the field's hash, using 0 for null. Continuing the example,
            // with _type 'B' (66): 137 * 16 = 2192, and 2192 ^ 66 = 2258.
            if ((_changed & PK_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._pk == null ? 0 : this._pk.hashCode()); }
            // The long trade time is folded to an int by XOR-ing its high and low 32 bits.
            if ((_changed & TRADE_TIME_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (int)(this._tradeTime ^ (this._tradeTime >>> 32)); }
            if ((_changed & TRADE_DAY_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._tradeDay == null ? 0 : this._tradeDay.hashCode()); }
            if ((_changed & SPOT_DAY_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._spotDay == null ? 0 : this._spotDay.hashCode()); }
            if ((_changed & TYPE_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ this._type; }
            if ((_changed & SYMBOL_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._symbol == null ? 0 : this._symbol.hashCode()); }
            if ((_changed & SWAP_SPEC_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._swapSpec == null ? 0 : this._swapSpec.hashCode()); }
            if ((_changed & CURRENCY_PAIR_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._currencyPair == null ? 0 : this._currencyPair.hashCode()); }
            // Booleans contribute 1 for true and 0 for false.
            if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._currencyPairInverted ? 1 : 0); }
            if ((_changed & ROOM_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._room == null ? 0 : this._room.hashCode()); }
            if ((_changed & AGGRESSOR_ORDER_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._aggressorOrder == null ? 0 : this._aggressorOrder.hashCode()); }
            if ((_changed & AGGRESSOR_NODE_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._aggressorNode == null ? 0 : this._aggressorNode.hashCode()); }
            if ((_changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._encodedAggressorID == null ? 0 : this._encodedAggressorID.hashCode()); }
            if ((_changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._aggressorAllocationInstruction == null ? 0 : this._aggressorAllocationInstruction.hashCode()); }
            if ((_changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._nonAggressorOrder == null ? 0 : this._nonAggressorOrder.hashCode()); }
            if ((_changed & NON_AGGRESSOR_NODE_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._nonAggressorNode == null ? 0 : this._nonAggressorNode.hashCode()); }
            if ((_changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._encodedNonAggressorID == null ? 0 : this._encodedNonAggressorID.hashCode()); }
            if ((_changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._nonAggressorAllocationInstruction == null ? 0 : this._nonAggressorAllocationInstruction.hashCode()); }
            if ((_changed & AGGRESSOR_BUYING_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._aggressorBuying ? 1 : 0); }
            if ((_changed & FINANCIALS_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._financials == null ? 0 : this._financials.hashCode()); }
            if ((_changed & FIX_DATA_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._fixData == null ? 0 : this._fixData.hashCode()); }
            if ((_changed & EDGES_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._edges == null ? 0 : this._edges.hashCode()); }
            if ((_changed & HOST_NODES_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._hostNodes == null ? 0 : this._hostNodes.hashCode()); }
            if ((_changed & CLIENT_NODES_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._clientNodes == null ? 0 : this._clientNodes.hashCode()); }
            if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ this._clientNearerNonAggressorMask; }
            if ((_changed & FLOWS_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._flows == null ? 0 : this._flows.hashCode()); }
            if ((_changed & SUPER_PROPERTIES_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._superProperties == null ? 0 : this._superProperties.hashCode()); }
            if ((_changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._nonAggressorProperties == null ? 0 : this._nonAggressorProperties.hashCode()); }
            if ((_changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L) { result = 137L * hash; hash = (int)result ^ (int)(result >>> 32) ^ (this._aggressorProperties == null ? 0 : this._aggressorProperties.hashCode()); }
            // A result of 0 is replaced by 50. Without this, a delta that hashes to 0 would be
            // recomputed on every call, because 0 means "not computed yet".
            _hash = hash != 0 ? hash : 50;
        }
        return _hash;
    }

    /**
     * Renders the delta through XMLUtil.getXMLFragment, so the text layout is decided there.
     */
    public String toString() { return XMLUtil.getXMLFragment(this); }

    /**
     * Returns null, so this class supplies no element name of its own.
     */
    public String defaultElementName() { return null; }

    /**
     * Appends one child element for each set bit, in flag order, encoded as the matching bean
     * property of Deal. Clear bits produce no element, so the XML lists only the changed
     * properties.
     */
    public void encodeToElement(DOMEncoder encoder, Element element) {
        // The property names used here must match the names decodeFromElement peeks for, or the
        // property is lost on the way back.
        if ((_changed & PK_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "PK", _pk));
        if ((_changed & TRADE_TIME_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "tradeTime", _tradeTime));
        if ((_changed & TRADE_DAY_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "tradeDay", _tradeDay));
        if ((_changed & SPOT_DAY_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "spotDay", _spotDay));
        if ((_changed & TYPE_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "type", _type));
        if ((_changed & SYMBOL_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "symbol", _symbol));
        if ((_changed & SWAP_SPEC_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "swapSpec", _swapSpec));
        if ((_changed & CURRENCY_PAIR_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "currencyPair", _currencyPair));
        if ((_changed & CURRENCY_PAIR_INVERTED_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "currencyPairInverted", _currencyPairInverted));
        if ((_changed & ROOM_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "room", _room));
        if ((_changed & AGGRESSOR_ORDER_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "aggressorOrder", _aggressorOrder));
        if ((_changed & AGGRESSOR_NODE_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "aggressorNode", _aggressorNode));
        if ((_changed & ENCODED_AGGRESSOR_ID_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "encodedAggressorID", _encodedAggressorID));
        if ((_changed & AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "aggressorAllocationInstruction", _aggressorAllocationInstruction));
        if ((_changed & NON_AGGRESSOR_ORDER_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "nonAggressorOrder", _nonAggressorOrder));
        if ((_changed & NON_AGGRESSOR_NODE_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "nonAggressorNode", _nonAggressorNode));
        if ((_changed & ENCODED_NON_AGGRESSOR_ID_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "encodedNonAggressorID", _encodedNonAggressorID));
        if ((_changed & NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "nonAggressorAllocationInstruction", _nonAggressorAllocationInstruction));
        if ((_changed & AGGRESSOR_BUYING_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "aggressorBuying", _aggressorBuying));
        if ((_changed & FINANCIALS_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "financials", _financials));
        if ((_changed & FIX_DATA_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "fixData", _fixData));
        if ((_changed & EDGES_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "edges", _edges));
        if ((_changed & HOST_NODES_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "hostNodes", _hostNodes));
        if ((_changed & CLIENT_NODES_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "clientNodes", _clientNodes));
        if ((_changed & CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "clientNearerNonAggressorMask", _clientNearerNonAggressorMask));
        if ((_changed & FLOWS_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "flows", _flows));
        if ((_changed & SUPER_PROPERTIES_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "superProperties", _superProperties));
        if ((_changed & NON_AGGRESSOR_PROPERTIES_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "nonAggressorProperties", _nonAggressorProperties));
        if ((_changed & AGGRESSOR_PROPERTIES_CHANGED) != 0L) element.appendChild(encoder.encodeBeanProperty(Deal.class, "aggressorProperties", _aggressorProperties));
    }

    /**
     * Rebuilds a delta by looking for each property's element by name. A found element is decoded,
     * removed from the list, and its bit set. A missing element leaves the bit clear, so an empty
     * list gives an empty delta.
     */
    public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList list) {
        final DealDelta bo = new DealDelta();
        // peek tests for the element without taking it, and remove then takes it for decoding, so
        // each element is used once.
        if (list.peek("PK") != null) { bo._pk = (DealPK)decoder.decode(list.remove("PK"), DealPK.class); bo._changed |= PK_CHANGED; }
        // Primitive properties are decoded as their wrapper type and unboxed. The returned object
        // must be a Long here, or the cast throws.
        if (list.peek("tradeTime") != null) { bo._tradeTime = ((Long)decoder.decode(list.remove("tradeTime"), long.class)).longValue(); bo._changed |= TRADE_TIME_CHANGED; }
        if (list.peek("tradeDay") != null) { bo._tradeDay = (Day)decoder.decode(list.remove("tradeDay"), Day.class); bo._changed |= TRADE_DAY_CHANGED; }
        if (list.peek("spotDay") != null) { bo._spotDay = (Day)decoder.decode(list.remove("spotDay"), Day.class); bo._changed |= SPOT_DAY_CHANGED; }
        // The type is decoded as a Character and unboxed into the char field.
        if (list.peek("type") != null) { bo._type = ((Character)decoder.decode(list.remove("type"), char.class)).charValue(); bo._changed |= TYPE_CHANGED; }
        if (list.peek("symbol") != null) { bo._symbol = (String)decoder.decode(list.remove("symbol"), String.class); bo._changed |= SYMBOL_CHANGED; }
        if (list.peek("swapSpec") != null) { bo._swapSpec = (String)decoder.decode(list.remove("swapSpec"), String.class); bo._changed |= SWAP_SPEC_CHANGED; }
        if (list.peek("currencyPair") != null) { bo._currencyPair = (CurrencyPairPK)decoder.decode(list.remove("currencyPair"), CurrencyPairPK.class); bo._changed |= CURRENCY_PAIR_CHANGED; }
        if (list.peek("currencyPairInverted") != null) { bo._currencyPairInverted = ((Boolean)decoder.decode(list.remove("currencyPairInverted"), boolean.class)).booleanValue(); bo._changed |= CURRENCY_PAIR_INVERTED_CHANGED; }
        if (list.peek("room") != null) { bo._room = (RoomPK)decoder.decode(list.remove("room"), RoomPK.class); bo._changed |= ROOM_CHANGED; }
        if (list.peek("aggressorOrder") != null) { bo._aggressorOrder = (OrderPK)decoder.decode(list.remove("aggressorOrder"), OrderPK.class); bo._changed |= AGGRESSOR_ORDER_CHANGED; }
        if (list.peek("aggressorNode") != null) { bo._aggressorNode = (NodePK)decoder.decode(list.remove("aggressorNode"), NodePK.class); bo._changed |= AGGRESSOR_NODE_CHANGED; }
        if (list.peek("encodedAggressorID") != null) { bo._encodedAggressorID = (String)decoder.decode(list.remove("encodedAggressorID"), String.class); bo._changed |= ENCODED_AGGRESSOR_ID_CHANGED; }
        if (list.peek("aggressorAllocationInstruction") != null) { bo._aggressorAllocationInstruction = (PostTradeInstructionPK)decoder.decode(list.remove("aggressorAllocationInstruction"), PostTradeInstructionPK.class); bo._changed |= AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED; }
        if (list.peek("nonAggressorOrder") != null) { bo._nonAggressorOrder = (OrderPK)decoder.decode(list.remove("nonAggressorOrder"), OrderPK.class); bo._changed |= NON_AGGRESSOR_ORDER_CHANGED; }
        if (list.peek("nonAggressorNode") != null) { bo._nonAggressorNode = (NodePK)decoder.decode(list.remove("nonAggressorNode"), NodePK.class); bo._changed |= NON_AGGRESSOR_NODE_CHANGED; }
        if (list.peek("encodedNonAggressorID") != null) { bo._encodedNonAggressorID = (String)decoder.decode(list.remove("encodedNonAggressorID"), String.class); bo._changed |= ENCODED_NON_AGGRESSOR_ID_CHANGED; }
        if (list.peek("nonAggressorAllocationInstruction") != null) { bo._nonAggressorAllocationInstruction = (PostTradeInstructionPK)decoder.decode(list.remove("nonAggressorAllocationInstruction"), PostTradeInstructionPK.class); bo._changed |= NON_AGGRESSOR_ALLOCATION_INSTRUCTION_CHANGED; }
        if (list.peek("aggressorBuying") != null) { bo._aggressorBuying = ((Boolean)decoder.decode(list.remove("aggressorBuying"), boolean.class)).booleanValue(); bo._changed |= AGGRESSOR_BUYING_CHANGED; }
        if (list.peek("financials") != null) { bo._financials = (ImmutableDealFinancialsList)decoder.decode(list.remove("financials"), ImmutableDealFinancialsList.class); bo._changed |= FINANCIALS_CHANGED; }
        if (list.peek("fixData") != null) { bo._fixData = (String)decoder.decode(list.remove("fixData"), String.class); bo._changed |= FIX_DATA_CHANGED; }
        if (list.peek("edges") != null) { bo._edges = (EdgePKList)decoder.decode(list.remove("edges"), EdgePKList.class); bo._changed |= EDGES_CHANGED; }
        if (list.peek("hostNodes") != null) { bo._hostNodes = (NodePKList)decoder.decode(list.remove("hostNodes"), NodePKList.class); bo._changed |= HOST_NODES_CHANGED; }
        if (list.peek("clientNodes") != null) { bo._clientNodes = (NodePKList)decoder.decode(list.remove("clientNodes"), NodePKList.class); bo._changed |= CLIENT_NODES_CHANGED; }
        // The int mask is decoded as an Integer and unboxed.
        if (list.peek("clientNearerNonAggressorMask") != null) { bo._clientNearerNonAggressorMask = ((Integer)decoder.decode(list.remove("clientNearerNonAggressorMask"), int.class)).intValue(); bo._changed |= CLIENT_NEARER_NON_AGGRESSOR_MASK_CHANGED; }
        if (list.peek("flows") != null) { bo._flows = (FlowPKList)decoder.decode(list.remove("flows"), FlowPKList.class); bo._changed |= FLOWS_CHANGED; }
        if (list.peek("superProperties") != null) { bo._superProperties = (ImmutableProperties)decoder.decode(list.remove("superProperties"), ImmutableProperties.class); bo._changed |= SUPER_PROPERTIES_CHANGED; }
        if (list.peek("nonAggressorProperties") != null) { bo._nonAggressorProperties = (ImmutableProperties)decoder.decode(list.remove("nonAggressorProperties"), ImmutableProperties.class); bo._changed |= NON_AGGRESSOR_PROPERTIES_CHANGED; }
        if (list.peek("aggressorProperties") != null) { bo._aggressorProperties = (ImmutableProperties)decoder.decode(list.remove("aggressorProperties"), ImmutableProperties.class); bo._changed |= AGGRESSOR_PROPERTIES_CHANGED; }
        // The new delta has gone through no withSet length check, so decoded strings keep whatever
        // length the XML held.
        return bo;
    }
}
