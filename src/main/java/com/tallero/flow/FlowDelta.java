package com.tallero.flow;

import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.deal.DealPK;
import com.tallero.edge.EdgePK;
import com.tallero.node.NodePK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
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
 * A change set for one Flow. Each property has one flag bit, from PK_CHANGED (1) up to
 * SIZE_CHANGED (16384), and a value field that means something only while its flag is set.
 * ALL_PROPERTIES and PERSISTENT_PROPERTIES are 32767, all fifteen bits. CONST_PROPERTIES is 32127,
 * which is 32767 - 128 - 512, so it leaves out cancelingBalanceAdjustment and aggregated. The
 * withSet methods, cloneSubset and join build new deltas and leave the receiver as it was. Every
 * codec below writes values in flag order after the mask, so a new property must take the same
 * position in all of them.
 */
public class FlowDelta
        implements
        BusinessObjectDelta,
        Externalizable,
        Packable,
        DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(FlowDelta.class);
    //-----------------------------------------------------------------------------
    // Delta mask flags.

    /**
     * Flag mask indicating a change to this flow's PK property.
     */
    public static final long PK_CHANGED = 1L;

    /**
     * Flag mask indicating a change to this flow's edge property.
     */
    public static final long EDGE_CHANGED = 2L;

    /**
     * Flag mask indicating a change to this flow's hostNode property.
     */
    public static final long HOST_NODE_CHANGED = 4L;

    /**
     * Flag mask indicating a change to this flow's clientNode property.
     */
    public static final long CLIENT_NODE_CHANGED = 8L;

    /**
     * Flag mask indicating a change to this flow's type property.
     */
    public static final long TYPE_CHANGED = 16L;

    /**
     * Flag mask indicating a change to this flow's deal property.
     */
    public static final long DEAL_CHANGED = 32L;

    /**
     * Flag mask indicating a change to this flow's balanceAdjustment property.
     */
    public static final long BALANCE_ADJUSTMENT_CHANGED = 64L;

    /**
     * Flag mask indicating a change to this flow's cancelingBalanceAdjustment property.
     */
    public static final long CANCELING_BALANCE_ADJUSTMENT_CHANGED = 128L;

    /**
     * Flag mask indicating a change to this flow's primary property.
     */
    public static final long PRIMARY_CHANGED = 256L;

    /**
     * Flag mask indicating a change to this flow's aggregated property.
     */
    public static final long AGGREGATED_CHANGED = 512L;

    /**
     * Flag mask indicating a change to this flow's createdTime property.
     */
    public static final long CREATED_TIME_CHANGED = 1024L;

    /**
     * Flag mask indicating a change to this flow's tradingSessionTime property.
     */
    public static final long TRADING_SESSION_TIME_CHANGED = 2048L;

    /**
     * Flag mask indicating a change to this flow's settlementTime property.
     */
    public static final long SETTLEMENT_TIME_CHANGED = 4096L;

    /**
     * Flag mask indicating a change to this flow's currency property.
     */
    public static final long CURRENCY_CHANGED = 8192L;

    /**
     * Flag mask indicating a change to this flow's size property.
     */
    public static final long SIZE_CHANGED = 16384L;

    /**
     * Flag mask indicating changes to the const properties of this flow.
     */
    public static final long CONST_PROPERTIES = 32127L;

    /**
     * Flag mask indicating changes to the persistent properties of this flow.
     */
    public static final long PERSISTENT_PROPERTIES = 32767L;

    /**
     * Flag mask indicating changes to any properties of this flow.
     */
    public static final long ALL_PROPERTIES = 32767L;

    //-----------------------------------------------------------------------------
    // Implementation fields.

    /**
     * The empty flow delta instance.
     */
    public static final FlowDelta NO_CHANGE = new FlowDelta();
    /**
     * Cached hash. 0 means not yet computed, since hashCode never stores 0. Being transient, it is
     * not written and is cleared on read.
     */
    private transient int _hash;
    /**
     * The bit mask of properties modified in this delta.
     */
    long _changed;
    /**
     * Modified property value for the <b>PK</b> JavaBeans property.
     */
    private FlowPK _pk;
    /**
     * Modified property value for the <b>edge</b> JavaBeans property.
     */
    private EdgePK _edge;
    /**
     * Modified property value for the <b>hostNode</b> JavaBeans property.
     */
    private NodePK _hostNode;
    /**
     * Modified property value for the <b>clientNode</b> JavaBeans property.
     */
    private NodePK _clientNode;
    /**
     * Modified property value for the <b>type</b> JavaBeans property.
     */
    private char _type;
    /**
     * Modified property value for the <b>deal</b> JavaBeans property.
     */
    private DealPK _deal;
    /**
     * Modified property value for the <b>balanceAdjustment</b> JavaBeans property.
     */
    private BalanceAdjustmentPK _balanceAdjustment;
    /**
     * Modified property value for the <b>cancelingBalanceAdjustment</b> JavaBeans property.
     */
    private BalanceAdjustmentPK _cancelingBalanceAdjustment;
    /**
     * Modified property value for the <b>primary</b> JavaBeans property.
     */
    private boolean _primary;
    /**
     * Modified property value for the <b>aggregated</b> JavaBeans property.
     */
    private boolean _aggregated;
    /**
     * Modified property value for the <b>createdTime</b> JavaBeans property.
     */
    private long _createdTime;
    /**
     * Modified property value for the <b>tradingSessionTime</b> JavaBeans property.
     */
    private long _tradingSessionTime;
    /**
     * Modified property value for the <b>settlementTime</b> JavaBeans property.
     */
    private long _settlementTime;
    /**
     * Modified property value for the <b>currency</b> JavaBeans property.
     */
    private Currency _currency;
    /**
     * Modified property value for the <b>size</b> JavaBeans property.
     */
    private DecimalValue _size;

    /**
     * Externalizable needs a public no-arg constructor. Every factory path in this class also
     * starts from the empty mask it gives.
     */
    public FlowDelta()
    {
    }

    public FlowDelta(final Flow previous, final Flow current)
    {
        // Compares every property, since ALL_PROPERTIES covers all fifteen flags.
        this(previous, current, ALL_PROPERTIES);
    }

    public FlowDelta(final Flow previous, final Flow current, final long changed)
    {
        // The same non-null instance on both sides cannot differ, so the delta stays empty
        // whatever mask was passed.
        if ((previous == current) && (current != null))
        {
            return;
        }
        // Each property follows the same rule. It is skipped unless its flag is in changed. It is
        // flagged unconditionally when previous is null, so a delta from null carries every
        // requested property of current. Otherwise it is flagged only if the references differ and
        // the values are not equal, with a null on exactly one side counting as a change. Equality
        // uses the property type's own equals.
        if (((changed & PK_CHANGED) != 0)
                && ((previous == null) || ((previous.getPK() != current.getPK()) && ((previous.getPK() == null)
                || (current.getPK() == null) || !previous.getPK().equals(current.getPK())))))
        {
            _changed |= PK_CHANGED;
            // The new value is taken from current and may be null. A flagged null means the
            // property is set to null, not left alone.
            _pk = current.getPK();
        }
        if (((changed & EDGE_CHANGED) != 0)
                && ((previous == null) || ((previous.getEdge() != current.getEdge()) && ((previous.getEdge() == null)
                || (current.getEdge() == null) || !previous.getEdge().equals(current.getEdge())))))
        {
            _changed |= EDGE_CHANGED;
            _edge = current.getEdge();
        }
        if (((changed & HOST_NODE_CHANGED) != 0)
                && ((previous == null) || ((previous.getHostNode() != current.getHostNode()) && ((previous.getHostNode() == null)
                || (current.getHostNode() == null) || !previous.getHostNode().equals(current.getHostNode())))))
        {
            _changed |= HOST_NODE_CHANGED;
            _hostNode = current.getHostNode();
        }
        if (((changed & CLIENT_NODE_CHANGED) != 0)
                && ((previous == null) || ((previous.getClientNode() != current.getClientNode()) && ((previous
                .getClientNode() == null) || (current.getClientNode() == null) || !previous.getClientNode().equals(
                current.getClientNode())))))
        {
            _changed |= CLIENT_NODE_CHANGED;
            _clientNode = current.getClientNode();
        }
        // type, primary, aggregated and the three times are primitives and are compared by value
        // with !=.
        if (((changed & TYPE_CHANGED) != 0)
                && ((previous == null) || ((previous.getType() != current.getType()) &&
                        (previous.getType() != current.getType()))))
        {
            _changed |= TYPE_CHANGED;
            _type = current.getType();
        }
        if (((changed & DEAL_CHANGED) != 0)
                && ((previous == null) || ((previous.getDeal() != current.getDeal()) && ((previous.getDeal() == null)
                || (current.getDeal() == null) || !previous.getDeal().equals(current.getDeal())))))
        {
            _changed |= DEAL_CHANGED;
            _deal = current.getDeal();
        }
        if (((changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
                && ((previous == null) || ((previous.getBalanceAdjustment() != current.getBalanceAdjustment()) && ((previous
                        .getBalanceAdjustment() == null) || (current.getBalanceAdjustment() == null) || !previous
                        .getBalanceAdjustment().equals(current.getBalanceAdjustment())))))
        {
            _changed |= BALANCE_ADJUSTMENT_CHANGED;
            _balanceAdjustment = current.getBalanceAdjustment();
        }
        if (((changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
                && ((previous == null) || ((previous.getCancelingBalanceAdjustment() != current
                        .getCancelingBalanceAdjustment()) && ((previous.getCancelingBalanceAdjustment() == null)
                        || (current.getCancelingBalanceAdjustment() == null) || !previous.getCancelingBalanceAdjustment()
                        .equals(current.getCancelingBalanceAdjustment())))))
        {
            _changed |= CANCELING_BALANCE_ADJUSTMENT_CHANGED;
            _cancelingBalanceAdjustment = current.getCancelingBalanceAdjustment();
        }
        if (((changed & PRIMARY_CHANGED) != 0)
                && ((previous == null) || ((previous.isPrimary() != current.isPrimary()) &&
                        (previous.isPrimary() != current.isPrimary()))))
        {
            _changed |= PRIMARY_CHANGED;
            _primary = current.isPrimary();
        }
        if (((changed & AGGREGATED_CHANGED) != 0)
                && ((previous == null) || ((previous.isAggregated() != current.isAggregated()) &&
                        (previous.isAggregated() != current.isAggregated()))))
        {
            _changed |= AGGREGATED_CHANGED;
            _aggregated = current.isAggregated();
        }
        if (((changed & CREATED_TIME_CHANGED) != 0)
                && ((previous == null) || ((previous.getCreatedTime() != current.getCreatedTime()) &&
                        (previous.getCreatedTime() != current.getCreatedTime()))))
        {
            _changed |= CREATED_TIME_CHANGED;
            _createdTime = current.getCreatedTime();
        }
        if (((changed & TRADING_SESSION_TIME_CHANGED) != 0)
                && ((previous == null) || ((previous.getTradingSessionTime() != current.getTradingSessionTime()) &&
                        (previous.getTradingSessionTime() != current.getTradingSessionTime()))))
        {
            _changed |= TRADING_SESSION_TIME_CHANGED;
            _tradingSessionTime = current.getTradingSessionTime();
        }
        if (((changed & SETTLEMENT_TIME_CHANGED) != 0)
                && ((previous == null) || ((previous.getSettlementTime() != current.getSettlementTime()) &&
                        (previous.getSettlementTime() != current.getSettlementTime()))))
        {
            _changed |= SETTLEMENT_TIME_CHANGED;
            _settlementTime = current.getSettlementTime();
        }
        if (((changed & CURRENCY_CHANGED) != 0)
                && ((previous == null) || ((previous.getCurrency() != current.getCurrency()) && ((previous
                        .getCurrency() == null) || (current.getCurrency() == null) || !previous.getCurrency().equals(
                        current.getCurrency())))))
        {
            _changed |= CURRENCY_CHANGED;
            _currency = current.getCurrency();
        }
        // Whether two sizes count as the same is left to DecimalValue.equals.
        if (((changed & SIZE_CHANGED) != 0)
                && ((previous == null) || ((previous.getSize() != current.getSize()) && ((previous.getSize() == null)
                        || (current.getSize() == null) || !previous.getSize().equals(current.getSize())))))
        {
            _changed |= SIZE_CHANGED;
            _size = current.getSize();
        }
    }

    /**
     * Answer whether this delta is empty, that is, whether it has no changed
     * properties.
     * 
     * @return <code>true</code> if this is an empty delta, <code>false</code>
     *         if there is at least one property changed in this delta.
     */
    public boolean isEmpty()
    {
        // Tests the mask only; values left in unflagged fields are ignored.
        return _changed == 0;
    }

    /**
     * Answer the bit mask of properties modified in this delta.
     * 
     * @return the changed property flags for this delta.
     */
    public long getChanged()
    {
        return _changed;
    }

    //-----------------------------------------------------------------------------
    // PK property.

    /**
     * Answer whether this delta represents a change to the <b>PK</b> property.
     * 
     * @return <code>true</code> if the <b>PK</b> property value has
     *         changed, otherwise <code>false</code>
     */
    public boolean isPKChanged()
    {
        return (_changed & PK_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>PK</b> property.
     * 
     * @return the new value of the <b>PK</b> property
     * @exception IllegalStateException
     *                if the <b>PK</b> property value is unchanged by this
     *                delta
     */
    public FlowPK getNewPK()
    {
        // A set flag can still carry null. Only the flag tells a change to null apart from no
        // change at all.
        if ((_changed & PK_CHANGED) == 0)
            throw new IllegalStateException("no new PK value available");
        return _pk;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>PK</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ PK_CHANGED</code>. However, this method is
     * provided for clarity, and is a lot more readable than the equivalent code
     * using the generic <code>cloneSubset</code> method.
     * 
     * @param pk
     *                the new value for the <b>PK</b> property
     * @return a equivalent copy of the current delta with the <b>PK</b>
     *         property overwritten
     */
    public FlowDelta withSetPK(final FlowPK pk)
    {
        // cloneSubset drops the PK flag and its old value, then the flag is set again with the new
        // one; the receiver is unchanged. Example: a delta with mask 16400 (type and size) yields
        // a delta with mask 16401.
        final FlowDelta that = (FlowDelta) cloneSubset(~PK_CHANGED);
        that._changed = that._changed | PK_CHANGED;
        that._pk = pk;
        return that;
    }

    //-----------------------------------------------------------------------------
    // edge property.

    /**
     * Answer whether this delta represents a change to the <b>edge</b>
     * property.
     * 
     * @return <code>true</code> if the <b>edge</b> property value has
     *         changed, otherwise <code>false</code>
     */
    public boolean isEdgeChanged()
    {
        return (_changed & EDGE_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>edge</b> property.
     * 
     * @return the new value of the <b>edge</b> property
     * @exception IllegalStateException
     *                if the <b>edge</b> property value is unchanged by this
     *                delta
     */
    public EdgePK getNewEdge()
    {
        if ((_changed & EDGE_CHANGED) == 0)
            throw new IllegalStateException("no new edge value available");
        return _edge;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>edge</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ EDGE_CHANGED</code>. However, this method
     * is provided for clarity, and is a lot more readable than the equivalent
     * code using the generic <code>cloneSubset</code> method.
     * 
     * @param edge
     *                the new value for the <b>edge</b> property
     * @return a equivalent copy of the current delta with the <b>edge</b>
     *         property overwritten
     */
    public FlowDelta withSetEdge(final EdgePK edge)
    {
        // The same clone-then-set pattern as withSetPK; the new value may be null, which flags a
        // change to null.
        final FlowDelta that = (FlowDelta) cloneSubset(~EDGE_CHANGED);
        that._changed = that._changed | EDGE_CHANGED;
        that._edge = edge;
        return that;
    }

    //-----------------------------------------------------------------------------
    // hostNode property.

    /**
     * Answer whether this delta represents a change to the <b>hostNode</b>
     * property.
     * 
     * @return <code>true</code> if the <b>hostNode</b> property value has
     *         changed, otherwise <code>false</code>
     */
    public boolean isHostNodeChanged()
    {
        return (_changed & HOST_NODE_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>hostNode</b> property.
     * 
     * @return the new value of the <b>hostNode</b> property
     * @exception IllegalStateException
     *                if the <b>hostNode</b> property value is unchanged by
     *                this delta
     */
    public NodePK getNewHostNode()
    {
        if ((_changed & HOST_NODE_CHANGED) == 0)
            throw new IllegalStateException("no new hostNode value available");
        return _hostNode;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>hostNode</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ HOST_NODE_CHANGED</code>. However, this
     * method is provided for clarity, and is a lot more readable than the
     * equivalent code using the generic <code>cloneSubset</code> method.
     * 
     * @param hostNode
     *                the new value for the <b>hostNode</b> property
     * @return a equivalent copy of the current delta with the <b>hostNode</b>
     *         property overwritten
     */
    public FlowDelta withSetHostNode(final NodePK hostNode)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~HOST_NODE_CHANGED);
        that._changed = that._changed | HOST_NODE_CHANGED;
        that._hostNode = hostNode;
        return that;
    }

    //-----------------------------------------------------------------------------
    // clientNode property.

    /**
     * Answer whether this delta represents a change to the <b>clientNode</b>
     * property.
     * 
     * @return <code>true</code> if the <b>clientNode</b> property value
     *         has changed, otherwise <code>false</code>
     */
    public boolean isClientNodeChanged()
    {
        return (_changed & CLIENT_NODE_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>clientNode</b> property.
     * 
     * @return the new value of the <b>clientNode</b> property
     * @exception IllegalStateException
     *                if the <b>clientNode</b> property value is unchanged
     *                by this delta
     */
    public NodePK getNewClientNode()
    {
        if ((_changed & CLIENT_NODE_CHANGED) == 0)
            throw new IllegalStateException("no new clientNode value available");
        return _clientNode;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>clientNode</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ CLIENT_NODE_CHANGED</code>. However, this
     * method is provided for clarity, and is a lot more readable than the
     * equivalent code using the generic <code>cloneSubset</code> method.
     * 
     * @param clientNode
     *                the new value for the <b>clientNode</b> property
     * @return a equivalent copy of the current delta with the <b>clientNode</b>
     *         property overwritten
     */
    public FlowDelta withSetClientNode(final NodePK clientNode)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~CLIENT_NODE_CHANGED);
        that._changed = that._changed | CLIENT_NODE_CHANGED;
        that._clientNode = clientNode;
        return that;
    }

    //-----------------------------------------------------------------------------
    // type property.

    /**
     * Answer whether this delta represents a change to the <b>type</b>
     * property.
     * 
     * @return <code>true</code> if the <b>type</b> property value has
     *         changed, otherwise <code>false</code>
     */
    public boolean isTypeChanged()
    {
        return (_changed & TYPE_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>type</b> property.
     * 
     * @return the new value of the <b>type</b> property
     * @exception IllegalStateException
     *                if the <b>type</b> property value is unchanged by this
     *                delta
     */
    public char getNewType()
    {
        if ((_changed & TYPE_CHANGED) == 0)
            throw new IllegalStateException("no new type value available");
        // Without this check, an unset type would read as the char with code 0.
        return _type;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>type</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ TYPE_CHANGED</code>. However, this method
     * is provided for clarity, and is a lot more readable than the equivalent
     * code using the generic <code>cloneSubset</code> method.
     * 
     * @param type
     *                the new value for the <b>type</b> property
     * @return a equivalent copy of the current delta with the <b>type</b>
     *         property overwritten
     */
    public FlowDelta withSetType(final char type)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~TYPE_CHANGED);
        that._changed = that._changed | TYPE_CHANGED;
        that._type = type;
        return that;
    }

    //-----------------------------------------------------------------------------
    // deal property.

    /**
     * Answer whether this delta represents a change to the <b>deal</b>
     * property.
     * 
     * @return <code>true</code> if the <b>deal</b> property value has
     *         changed, otherwise <code>false</code>
     */
    public boolean isDealChanged()
    {
        return (_changed & DEAL_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>deal</b> property.
     * 
     * @return the new value of the <b>deal</b> property
     * @exception IllegalStateException
     *                if the <b>deal</b> property value is unchanged by this
     *                delta
     */
    public DealPK getNewDeal()
    {
        if ((_changed & DEAL_CHANGED) == 0)
            throw new IllegalStateException("no new deal value available");
        return _deal;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>deal</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ DEAL_CHANGED</code>. However, this method
     * is provided for clarity, and is a lot more readable than the equivalent
     * code using the generic <code>cloneSubset</code> method.
     * 
     * @param deal
     *                the new value for the <b>deal</b> property
     * @return a equivalent copy of the current delta with the <b>deal</b>
     *         property overwritten
     */
    public FlowDelta withSetDeal(final DealPK deal)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~DEAL_CHANGED);
        that._changed = that._changed | DEAL_CHANGED;
        that._deal = deal;
        return that;
    }

    //-----------------------------------------------------------------------------
    // balanceAdjustment property.

    /**
     * Answer whether this delta represents a change to the <b>balanceAdjustment</b>
     * property.
     * 
     * @return <code>true</code> if the <b>balanceAdjustment</b> property
     *         value has changed, otherwise <code>false</code>
     */
    public boolean isBalanceAdjustmentChanged()
    {
        return (_changed & BALANCE_ADJUSTMENT_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>balanceAdjustment</b> property.
     * 
     * @return the new value of the <b>balanceAdjustment</b> property
     * @exception IllegalStateException
     *                if the <b>balanceAdjustment</b> property value is
     *                unchanged by this delta
     */
    public BalanceAdjustmentPK getNewBalanceAdjustment()
    {
        if ((_changed & BALANCE_ADJUSTMENT_CHANGED) == 0)
            throw new IllegalStateException("no new balanceAdjustment value available");
        return _balanceAdjustment;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>balanceAdjustment</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ BALANCE_ADJUSTMENT_CHANGED</code>. However,
     * this method is provided for clarity, and is a lot more readable than
     * the equivalent code using the generic <code>cloneSubset</code> method.
     * 
     * @param balanceAdjustment
     *                the new value for the <b>balanceAdjustment</b> property
     * @return a equivalent copy of the current delta with the <b>balanceAdjustment</b>
     *         property overwritten
     */
    public FlowDelta withSetBalanceAdjustment(final BalanceAdjustmentPK balanceAdjustment)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~BALANCE_ADJUSTMENT_CHANGED);
        that._changed = that._changed | BALANCE_ADJUSTMENT_CHANGED;
        that._balanceAdjustment = balanceAdjustment;
        return that;
    }

    //-----------------------------------------------------------------------------
    // cancelingBalanceAdjustment property.

    /**
     * Answer whether this delta represents a change to the <b>cancelingBalanceAdjustment</b>
     * property.
     * 
     * @return <code>true</code> if the <b>cancelingBalanceAdjustment</b>
     *         property value has changed, otherwise <code>false</code>
     */
    public boolean isCancelingBalanceAdjustmentChanged()
    {
        return (_changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>cancelingBalanceAdjustment</b>
     * property.
     * 
     * @return the new value of the <b>cancelingBalanceAdjustment</b> property
     * @exception IllegalStateException
     *                if the <b>cancelingBalanceAdjustment</b> property
     *                value is unchanged by this delta
     */
    public BalanceAdjustmentPK getNewCancelingBalanceAdjustment()
    {
        if ((_changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) == 0)
            throw new IllegalStateException("no new cancelingBalanceAdjustment value available");
        return _cancelingBalanceAdjustment;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>cancelingBalanceAdjustment</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ CANCELING_BALANCE_ADJUSTMENT_CHANGED</code>.
     * However, this method is provided for clarity, and is a lot more readable
     * than the equivalent code using the generic <code>cloneSubset</code>
     * method.
     * 
     * @param cancelingBalanceAdjustment
     *                the new value for the <b>cancelingBalanceAdjustment</b>
     *                property
     * @return a equivalent copy of the current delta with the <b>cancelingBalanceAdjustment</b>
     *         property overwritten
     */
    public FlowDelta withSetCancelingBalanceAdjustment(final BalanceAdjustmentPK cancelingBalanceAdjustment)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~CANCELING_BALANCE_ADJUSTMENT_CHANGED);
        that._changed = that._changed | CANCELING_BALANCE_ADJUSTMENT_CHANGED;
        that._cancelingBalanceAdjustment = cancelingBalanceAdjustment;
        return that;
    }

    //-----------------------------------------------------------------------------
    // primary property.

    /**
     * Answer whether this delta represents a change to the <b>primary</b>
     * property.
     * 
     * @return <code>true</code> if the <b>primary</b> property value has
     *         changed, otherwise <code>false</code>
     */
    public boolean isPrimaryChanged()
    {
        return (_changed & PRIMARY_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>primary</b> property.
     * 
     * @return the new value of the <b>primary</b> property
     * @exception IllegalStateException
     *                if the <b>primary</b> property value is unchanged by
     *                this delta
     */
    public boolean getNewPrimary()
    {
        // A primitive cannot mark its own absence. Without this check, an unset primary would read
        // as false.
        if ((_changed & PRIMARY_CHANGED) == 0)
            throw new IllegalStateException("no new primary value available");
        return _primary;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>primary</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ PRIMARY_CHANGED</code>. However, this method
     * is provided for clarity, and is a lot more readable than the equivalent
     * code using the generic <code>cloneSubset</code> method.
     * 
     * @param primary
     *                the new value for the <b>primary</b> property
     * @return a equivalent copy of the current delta with the <b>primary</b>
     *         property overwritten
     */
    public FlowDelta withSetPrimary(final boolean primary)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~PRIMARY_CHANGED);
        that._changed = that._changed | PRIMARY_CHANGED;
        that._primary = primary;
        return that;
    }

    //-----------------------------------------------------------------------------
    // aggregated property.

    /**
     * Answer whether this delta represents a change to the <b>aggregated</b>
     * property.
     * 
     * @return <code>true</code> if the <b>aggregated</b> property value
     *         has changed, otherwise <code>false</code>
     */
    public boolean isAggregatedChanged()
    {
        return (_changed & AGGREGATED_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>aggregated</b> property.
     * 
     * @return the new value of the <b>aggregated</b> property
     * @exception IllegalStateException
     *                if the <b>aggregated</b> property value is unchanged
     *                by this delta
     */
    public boolean getNewAggregated()
    {
        if ((_changed & AGGREGATED_CHANGED) == 0)
            throw new IllegalStateException("no new aggregated value available");
        return _aggregated;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>aggregated</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ AGGREGATED_CHANGED</code>. However, this
     * method is provided for clarity, and is a lot more readable than the
     * equivalent code using the generic <code>cloneSubset</code> method.
     * 
     * @param aggregated
     *                the new value for the <b>aggregated</b> property
     * @return a equivalent copy of the current delta with the <b>aggregated</b>
     *         property overwritten
     */
    public FlowDelta withSetAggregated(final boolean aggregated)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~AGGREGATED_CHANGED);
        that._changed = that._changed | AGGREGATED_CHANGED;
        that._aggregated = aggregated;
        return that;
    }

    //-----------------------------------------------------------------------------
    // createdTime property.

    /**
     * Answer whether this delta represents a change to the <b>createdTime</b>
     * property.
     * 
     * @return <code>true</code> if the <b>createdTime</b> property value
     *         has changed, otherwise <code>false</code>
     */
    public boolean isCreatedTimeChanged()
    {
        return (_changed & CREATED_TIME_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>createdTime</b> property.
     * 
     * @return the new value of the <b>createdTime</b> property
     * @exception IllegalStateException
     *                if the <b>createdTime</b> property value is unchanged
     *                by this delta
     */
    public long getNewCreatedTime()
    {
        // Likewise, without this check an unset time would read as 0.
        if ((_changed & CREATED_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new createdTime value available");
        return _createdTime;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>createdTime</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ CREATED_TIME_CHANGED</code>. However, this
     * method is provided for clarity, and is a lot more readable than the
     * equivalent code using the generic <code>cloneSubset</code> method.
     * 
     * @param createdTime
     *                the new value for the <b>createdTime</b> property
     * @return a equivalent copy of the current delta with the <b>createdTime</b>
     *         property overwritten
     */
    public FlowDelta withSetCreatedTime(final long createdTime)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~CREATED_TIME_CHANGED);
        that._changed = that._changed | CREATED_TIME_CHANGED;
        that._createdTime = createdTime;
        return that;
    }

    //-----------------------------------------------------------------------------
    // tradingSessionTime property.

    /**
     * Answer whether this delta represents a change to the <b>tradingSessionTime</b>
     * property.
     * 
     * @return <code>true</code> if the <b>tradingSessionTime</b> property
     *         value has changed, otherwise <code>false</code>
     */
    public boolean isTradingSessionTimeChanged()
    {
        return (_changed & TRADING_SESSION_TIME_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>tradingSessionTime</b> property.
     * 
     * @return the new value of the <b>tradingSessionTime</b> property
     * @exception IllegalStateException
     *                if the <b>tradingSessionTime</b> property value is
     *                unchanged by this delta
     */
    public long getNewTradingSessionTime()
    {
        if ((_changed & TRADING_SESSION_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new tradingSessionTime value available");
        return _tradingSessionTime;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>tradingSessionTime</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ TRADING_SESSION_TIME_CHANGED</code>. However,
     * this method is provided for clarity, and is a lot more readable than the
     * equivalent code using the generic <code>cloneSubset</code> method.
     * 
     * @param tradingSessionTime
     *                the new value for the <b>tradingSessionTime</b> property
     * @return a equivalent copy of the current delta with the <b>tradingSessionTime</b>
     *         property overwritten
     */
    public FlowDelta withSetTradingSessionTime(final long tradingSessionTime)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~TRADING_SESSION_TIME_CHANGED);
        that._changed = that._changed | TRADING_SESSION_TIME_CHANGED;
        that._tradingSessionTime = tradingSessionTime;
        return that;
    }

    //-----------------------------------------------------------------------------
    // settlementTime property.

    /**
     * Answer whether this delta represents a change to the <b>settlementTime</b>
     * property.
     * 
     * @return <code>true</code> if the <b>settlementTime</b> property value
     *         has changed, otherwise <code>false</code>
     */
    public boolean isSettlementTimeChanged()
    {
        return (_changed & SETTLEMENT_TIME_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>settlementTime</b> property.
     * 
     * @return the new value of the <b>settlementTime</b> property
     * @exception IllegalStateException
     *                if the <b>settlementTime</b> property value is unchanged
     *                by this delta
     */
    public long getNewSettlementTime()
    {
        if ((_changed & SETTLEMENT_TIME_CHANGED) == 0)
            throw new IllegalStateException("no new settlementTime value available");
        return _settlementTime;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>settlementTime</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ SETTLEMENT_TIME_CHANGED</code>. However,
     * this method is provided for clarity, and is a lot more readable than the
     * equivalent code using the generic <code>cloneSubset</code> method.
     * 
     * @param settlementTime
     *                the new value for the <b>settlementTime</b> property
     * @return a equivalent copy of the current delta with the <b>settlementTime</b>
     *         property overwritten
     */
    public FlowDelta withSetSettlementTime(final long settlementTime)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~SETTLEMENT_TIME_CHANGED);
        that._changed = that._changed | SETTLEMENT_TIME_CHANGED;
        that._settlementTime = settlementTime;
        return that;
    }

    //-----------------------------------------------------------------------------
    // currency property.

    /**
     * Answer whether this delta represents a change to the <b>currency</b>
     * property.
     * 
     * @return <code>true</code> if the <b>currency</b> property value has
     *         changed, otherwise <code>false</code>
     */
    public boolean isCurrencyChanged()
    {
        return (_changed & CURRENCY_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>currency</b> property.
     * 
     * @return the new value of the <b>currency</b> property
     * @exception IllegalStateException
     *                if the <b>currency</b> property value is unchanged by
     *                this delta
     */
    public Currency getNewCurrency()
    {
        if ((_changed & CURRENCY_CHANGED) == 0)
            throw new IllegalStateException("no new currency value available");
        return _currency;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>currency</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ CURRENCY_CHANGED</code>. However, this
     * method is provided for clarity, and is a lot more readable than the
     * equivalent code using the generic <code>cloneSubset</code> method.
     * 
     * @param currency
     *                the new value for the <b>currency</b> property
     * @return a equivalent copy of the current delta with the <b>currency</b>
     *         property overwritten
     */
    public FlowDelta withSetCurrency(final Currency currency)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~CURRENCY_CHANGED);
        that._changed = that._changed | CURRENCY_CHANGED;
        that._currency = currency;
        return that;
    }

    //-----------------------------------------------------------------------------
    // size property.

    /**
     * Answer whether this delta represents a change to the <b>size</b>
     * property.
     * 
     * @return <code>true</code> if the <b>size</b> property value has
     *         changed, otherwise <code>false</code>
     */
    public boolean isSizeChanged()
    {
        return (_changed & SIZE_CHANGED) != 0;
    }

    /**
     * Answer the proposed new value of the <b>size</b> property.
     * 
     * @return the new value of the <b>size</b> property
     * @exception IllegalStateException
     *                if the <b>size</b> property value is unchanged by
     *                this delta
     */
    public DecimalValue getNewSize()
    {
        if ((_changed & SIZE_CHANGED) == 0)
            throw new IllegalStateException("no new size value available");
        return _size;
    }

    /**
     * Answer a new delta as the current delta modified to change the value of
     * the <b>size</b> property to the parameter object.
     * <p>
     * This is a convenience method for constructing a new delta. In general,
     * you could simply use the <code>FlowDelta.cloneSubset</code> method
     * with a bit mask of <code>~ SIZE_CHANGED</code>. However, this method
     * is provided for clarity, and is a lot more readable than the equivalent
     * code using the generic <code>cloneSubset</code> method.
     * 
     * @param size
     *                the new value for the <b>size</b> property
     * @return a equivalent copy of the current delta with the <b>size</b>
     *         property overwritten
     */
    public FlowDelta withSetSize(final DecimalValue size)
    {
        final FlowDelta that = (FlowDelta) cloneSubset(~SIZE_CHANGED);
        that._changed = that._changed | SIZE_CHANGED;
        that._size = size;
        return that;
    }

    //-----------------------------------------------------------------------------
    // Delta methods.

    /**
     * Join the parameter delta to the current delta and answer the result, a
     * new delta in which the changes of the parameter delta prevail over those
     * of the current delta.
     * 
     * @param delta
     *                the delta to join with the receiver, which must be a
     *                <code>FlowDelta</code>
     * @return the joined delta, never null.
     * @throws NullPointerException
     *                 if the delta parameter is null.
     * @throws ClassCastException
     *                 if the delta parameter is not a <code>FlowDelta</code>.
     */
    public BusinessObjectDelta join(final BusinessObjectDelta delta)
    {
        // The receiver goes first and the parameter last, so where both change a property the
        // parameter's value wins. A null parameter fails inside the static join.
        return join(new FlowDelta[] { this, (FlowDelta) delta });
    }

    /**
     * Apply the changes represented by this delta to the parameter flow. The
     * flow's interceptor is deactivated while the changes are made, and is
     * notified before and after them.
     * 
     * @param object
     *                the flow to which to apply this delta.
     * @exception ClassCastException
     *                    if the parameter object is not a <code>Flow</code>.
     */
    public void applyTo(final BusinessObject object)
    {
        // An empty delta returns before the cast, so it accepts any object and leaves the
        // interceptor untouched.
        if (_changed == 0)
        {
            return;
        }
        // A non-empty delta throws ClassCastException here for a non-Flow object, before the
        // interceptor is touched.
        final Flow flow = ((Flow) object);
        final BusinessObject.Interceptor interceptor = flow._getInterceptor();
        flow._setInterceptor(null); // deactivate for our changes.
        // The before hook runs once, with the interceptor already removed, so the individual
        // setter calls below are not reported to it. Whatever the hook returns is passed unchanged
        // to the after hook.
        final Object state = (interceptor == null) ? null : interceptor.businessObjectBeforeTransientChange(flow);
        try
        {
            // Setters run in flag order, PK first. Only flagged properties are set, and a flagged
            // null value is written to the flow as null.
            if ((_changed & PK_CHANGED) != 0)
            {
                flow.setPK(_pk);
            }
            if ((_changed & EDGE_CHANGED) != 0)
            {
                flow.setEdge(_edge);
            }
            if ((_changed & HOST_NODE_CHANGED) != 0)
            {
                flow.setHostNode(_hostNode);
            }
            if ((_changed & CLIENT_NODE_CHANGED) != 0)
            {
                flow.setClientNode(_clientNode);
            }
            if ((_changed & TYPE_CHANGED) != 0)
            {
                flow.setType(_type);
            }
            if ((_changed & DEAL_CHANGED) != 0)
            {
                flow.setDeal(_deal);
            }
            if ((_changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
            {
                flow.setBalanceAdjustment(_balanceAdjustment);
            }
            if ((_changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
            {
                flow.setCancelingBalanceAdjustment(_cancelingBalanceAdjustment);
            }
            if ((_changed & PRIMARY_CHANGED) != 0)
            {
                flow.setPrimary(_primary);
            }
            if ((_changed & AGGREGATED_CHANGED) != 0)
            {
                flow.setAggregated(_aggregated);
            }
            if ((_changed & CREATED_TIME_CHANGED) != 0)
            {
                flow.setCreatedTime(_createdTime);
            }
            if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
            {
                flow.setTradingSessionTime(_tradingSessionTime);
            }
            if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
            {
                flow.setSettlementTime(_settlementTime);
            }
            if ((_changed & CURRENCY_CHANGED) != 0)
            {
                flow.setCurrency(_currency);
            }
            if ((_changed & SIZE_CHANGED) != 0)
            {
                flow.setSize(_size);
            }
        }
        finally
        {
            // Runs even if a setter throws, so an interceptor that was present is always put back
            // and told of the change. With no interceptor there is nothing to restore, because the
            // flow already had none.
            if (interceptor != null)
            {
                flow._setInterceptor(interceptor);
                interceptor.businessObjectAfterTransientChange(flow, state);
            }
        }
    }

    /**
     * Answer a new delta that keeps only the flags present both in this delta and in mask, with
     * the same values. Reference values are shared, not copied. A mask of 0 gives an empty delta,
     * and ALL_PROPERTIES gives a full copy whose hash is recomputed on demand.
     */
    public BusinessObjectDelta cloneSubset(final long mask)
    {
        final FlowDelta that = new FlowDelta();
        final long changed = _changed & mask;
        that._changed = changed;
        if ((changed & PK_CHANGED) != 0)
        {
            // Cannot throw: every flag in changed is also in _changed.
            that._pk = getNewPK();
        }
        if ((changed & EDGE_CHANGED) != 0)
        {
            that._edge = getNewEdge();
        }
        if ((changed & HOST_NODE_CHANGED) != 0)
        {
            that._hostNode = getNewHostNode();
        }
        if ((changed & CLIENT_NODE_CHANGED) != 0)
        {
            that._clientNode = getNewClientNode();
        }
        if ((changed & TYPE_CHANGED) != 0)
        {
            that._type = getNewType();
        }
        if ((changed & DEAL_CHANGED) != 0)
        {
            that._deal = getNewDeal();
        }
        if ((changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
        {
            that._balanceAdjustment = getNewBalanceAdjustment();
        }
        if ((changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
        {
            that._cancelingBalanceAdjustment = getNewCancelingBalanceAdjustment();
        }
        if ((changed & PRIMARY_CHANGED) != 0)
        {
            that._primary = getNewPrimary();
        }
        if ((changed & AGGREGATED_CHANGED) != 0)
        {
            that._aggregated = getNewAggregated();
        }
        if ((changed & CREATED_TIME_CHANGED) != 0)
        {
            that._createdTime = getNewCreatedTime();
        }
        if ((changed & TRADING_SESSION_TIME_CHANGED) != 0)
        {
            that._tradingSessionTime = getNewTradingSessionTime();
        }
        if ((changed & SETTLEMENT_TIME_CHANGED) != 0)
        {
            that._settlementTime = getNewSettlementTime();
        }
        if ((changed & CURRENCY_CHANGED) != 0)
        {
            that._currency = getNewCurrency();
        }
        if ((changed & SIZE_CHANGED) != 0)
        {
            that._size = getNewSize();
        }
        return that;
    }

    /**
     * Append to the parameter builder the property names corresponding to the
     * properties represented by the parameter flag mask, separated by the
     * specified delimiter string.
     * 
     * @param s
     *                the builder to append to.
     * @param mask
     *                a <code>long</code> value representing the
     *                {@link #getChanged changed fields mask}.
     * @param sep
     *                the separator <code>String</code> between field names.
     * @return the parameter builder.
     */
    public StringBuilder appendFieldNames(final StringBuilder s, final long mask, final String sep)
    {
        // Works from the mask argument, not this delta's flags, so it can name properties this
        // delta does not change. Bits above 14 are ignored, and a mask of 0 appends nothing. The
        // separator goes only between names: mask 17 with ", " gives "PK, type".
        boolean firstTime = true;
        if ((mask & PK_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("PK");
        }
        if ((mask & EDGE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("edge");
        }
        if ((mask & HOST_NODE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("hostNode");
        }
        if ((mask & CLIENT_NODE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("clientNode");
        }
        if ((mask & TYPE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("type");
        }
        if ((mask & DEAL_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("deal");
        }
        if ((mask & BALANCE_ADJUSTMENT_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("balanceAdjustment");
        }
        if ((mask & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("cancelingBalanceAdjustment");
        }
        if ((mask & PRIMARY_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("primary");
        }
        if ((mask & AGGREGATED_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("aggregated");
        }
        if ((mask & CREATED_TIME_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("createdTime");
        }
        if ((mask & TRADING_SESSION_TIME_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("tradingSessionTime");
        }
        if ((mask & SETTLEMENT_TIME_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("settlementTime");
        }
        if ((mask & CURRENCY_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("currency");
        }
        if ((mask & SIZE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("size");
        }
        return s;
    }

    /**
     * Append to the parameter builder the field names and values corresponding
     * to the properties represented by the parameter flag mask, separated by
     * the specified delimiter string.
     * 
     * @param s
     *                the builder to append to.
     * @param mask
     *                a <code>long</code> value representing the
     *                {@link #getChanged changed fields mask}.
     * @param sep
     *                the separator <code>String</code> between field names.
     * @param nameVal
     *                the separator <code>String</code> between field names
     *                and their values.
     * @return the parameter builder.
     */
    public StringBuilder appendFieldValues(final StringBuilder s, final long mask, final String sep, final String nameVal)
    {
        // The mask must be a subset of getChanged(). Each getter throws IllegalStateException for
        // a property this delta does not change, possibly after earlier pairs have already been
        // appended to the builder. Values go through StringBuilder.append, so a flagged null
        // prints as "null".
        boolean firstTime = true;
        if ((mask & PK_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            // This getter is the check that the mask bit is also set in this delta.
            s.append("PK").append(nameVal).append(getNewPK());
        }
        if ((mask & EDGE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("edge").append(nameVal).append(getNewEdge());
        }
        if ((mask & HOST_NODE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("hostNode").append(nameVal).append(getNewHostNode());
        }
        if ((mask & CLIENT_NODE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("clientNode").append(nameVal).append(getNewClientNode());
        }
        if ((mask & TYPE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("type").append(nameVal).append(getNewType());
        }
        if ((mask & DEAL_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("deal").append(nameVal).append(getNewDeal());
        }
        if ((mask & BALANCE_ADJUSTMENT_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("balanceAdjustment").append(nameVal).append(getNewBalanceAdjustment());
        }
        if ((mask & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("cancelingBalanceAdjustment").append(nameVal).append(getNewCancelingBalanceAdjustment());
        }
        if ((mask & PRIMARY_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("primary").append(nameVal).append(getNewPrimary());
        }
        if ((mask & AGGREGATED_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("aggregated").append(nameVal).append(getNewAggregated());
        }
        if ((mask & CREATED_TIME_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("createdTime").append(nameVal).append(getNewCreatedTime());
        }
        if ((mask & TRADING_SESSION_TIME_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("tradingSessionTime").append(nameVal).append(getNewTradingSessionTime());
        }
        if ((mask & SETTLEMENT_TIME_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("settlementTime").append(nameVal).append(getNewSettlementTime());
        }
        if ((mask & CURRENCY_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("currency").append(nameVal).append(getNewCurrency());
        }
        if ((mask & SIZE_CHANGED) != 0)
        {
            if (!firstTime)
            {
                s.append(sep);
            }
            firstTime = false;
            s.append("size").append(nameVal).append(getNewSize());
        }
        return s;
    }

    /**
     * Given an array of FlowDeltas in ascending time stamp order, return the
     * result of their joint application.
     * 
     * @param deltas
     *                an array of deltas to join
     * @return the joined delta, never null.
     */
    public static FlowDelta join(final FlowDelta[] deltas)
    {
        // Joins the whole array; a null array throws NullPointerException on the length read.
        return join(deltas, 0, deltas.length);
    }

    /**
     * Given a contiguous portion of an array of FlowDeltas in ascending time
     * stamp order, return the result of their joint application.
     * 
     * @param deltas
     *                a subarray of deltas to join
     * @param offset
     *                the start index of deltas to include
     * @param length
     *                the number of contiguous deltas to include
     * @return the joined delta, never null.
     */
    public static FlowDelta join(final FlowDelta[] deltas, final int offset, final int length)
    {
        // An empty range (length 0) yields a new empty delta, not NO_CHANGE. A null element throws
        // NullPointerException. A range outside the array throws ArrayIndexOutOfBoundsException.
        final FlowDelta that = new FlowDelta();
        // Walks from the last delta back to the first. For each property, the latest delta that
        // changes it supplies the value, and earlier deltas only fill properties no later one
        // touched. Example: with [A: type='x', size=1; B: size=2], B gives size=2 and A then adds
        // only type='x'. The result's mask is the OR of all masks in the range.
        for (int i = offset + length - 1; i >= offset; i--)
        {
            final FlowDelta temp = deltas[i];
            // use only the changes not already taken from a later delta
            final long changed = temp.getChanged() & ~that._changed;
            if ((changed & PK_CHANGED) != 0)
            {
                that._pk = temp.getNewPK();
            }
            if ((changed & EDGE_CHANGED) != 0)
            {
                that._edge = temp.getNewEdge();
            }
            if ((changed & HOST_NODE_CHANGED) != 0)
            {
                that._hostNode = temp.getNewHostNode();
            }
            if ((changed & CLIENT_NODE_CHANGED) != 0)
            {
                that._clientNode = temp.getNewClientNode();
            }
            if ((changed & TYPE_CHANGED) != 0)
            {
                that._type = temp.getNewType();
            }
            if ((changed & DEAL_CHANGED) != 0)
            {
                that._deal = temp.getNewDeal();
            }
            if ((changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
            {
                that._balanceAdjustment = temp.getNewBalanceAdjustment();
            }
            if ((changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
            {
                that._cancelingBalanceAdjustment = temp.getNewCancelingBalanceAdjustment();
            }
            if ((changed & PRIMARY_CHANGED) != 0)
            {
                that._primary = temp.getNewPrimary();
            }
            if ((changed & AGGREGATED_CHANGED) != 0)
            {
                that._aggregated = temp.getNewAggregated();
            }
            if ((changed & CREATED_TIME_CHANGED) != 0)
            {
                that._createdTime = temp.getNewCreatedTime();
            }
            if ((changed & TRADING_SESSION_TIME_CHANGED) != 0)
            {
                that._tradingSessionTime = temp.getNewTradingSessionTime();
            }
            if ((changed & SETTLEMENT_TIME_CHANGED) != 0)
            {
                that._settlementTime = temp.getNewSettlementTime();
            }
            if ((changed & CURRENCY_CHANGED) != 0)
            {
                that._currency = temp.getNewCurrency();
            }
            if ((changed & SIZE_CHANGED) != 0)
            {
                that._size = temp.getNewSize();
            }
            // The mask is merged only after this delta's values are copied. The next, earlier
            // delta then sees these properties as already taken.
            that._changed = that._changed | changed;
        }
        return that;
    }

    //-----------------------------------------------------------------------------
    // Externalizable methods and fields

    public void readExternal(final ObjectInput input) throws ClassNotFoundException, IOException
    {
        // _hash is transient and is cleared so that a hash cached before the read is not reused
        // for the new contents.
        _hash = 0;
        // The mask comes first and decides which values follow. Properties whose flag is clear are
        // not read and keep whatever value the instance held.
        _changed = IOUtil.readPackedLong(input);
        if ((_changed & PK_CHANGED) != 0)
            _pk = (FlowPK) IOUtil.readObject(input);
        if ((_changed & EDGE_CHANGED) != 0)
            _edge = (EdgePK) IOUtil.readObject(input);
        if ((_changed & HOST_NODE_CHANGED) != 0)
            _hostNode = (NodePK) IOUtil.readObject(input);
        if ((_changed & CLIENT_NODE_CHANGED) != 0)
            _clientNode = (NodePK) IOUtil.readObject(input);
        // The type was written as an unsigned int in 0..65535, and the cast restores the char.
        if ((_changed & TYPE_CHANGED) != 0)
            _type = (char) IOUtil.readPackedUnsignedInt(input);
        if ((_changed & DEAL_CHANGED) != 0)
            _deal = (DealPK) IOUtil.readObject(input);
        if ((_changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
            _balanceAdjustment = (BalanceAdjustmentPK) IOUtil.readObject(input);
        if ((_changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
            _cancelingBalanceAdjustment = (BalanceAdjustmentPK) IOUtil.readObject(input);
        if ((_changed & PRIMARY_CHANGED) != 0)
            _primary = input.readBoolean();
        if ((_changed & AGGREGATED_CHANGED) != 0)
            _aggregated = input.readBoolean();
        if ((_changed & CREATED_TIME_CHANGED) != 0)
            _createdTime = IOUtil.readPackedLong(input);
        if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
            _tradingSessionTime = IOUtil.readPackedLong(input);
        if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
            _settlementTime = IOUtil.readPackedLong(input);
        if ((_changed & CURRENCY_CHANGED) != 0)
            _currency = (Currency) IOUtil.readObject(input);
        if ((_changed & SIZE_CHANGED) != 0)
            _size = (DecimalValue) IOUtil.readObject(input);
    }

    public void writeExternal(final ObjectOutput output) throws IOException
    {
        // Values follow the mask in flag order, and readExternal reads them in the same order. A
        // property added to one method must be added at the same position in the other.
        IOUtil.writePackedLong(output, _changed);
        if ((_changed & PK_CHANGED) != 0)
            IOUtil.writeObject(output, _pk);
        if ((_changed & EDGE_CHANGED) != 0)
            IOUtil.writeObject(output, _edge);
        if ((_changed & HOST_NODE_CHANGED) != 0)
            IOUtil.writeObject(output, _hostNode);
        if ((_changed & CLIENT_NODE_CHANGED) != 0)
            IOUtil.writeObject(output, _clientNode);
        if ((_changed & TYPE_CHANGED) != 0)
            IOUtil.writePackedUnsignedInt(output, (int) _type & 0xffff);
        if ((_changed & DEAL_CHANGED) != 0)
            IOUtil.writeObject(output, _deal);
        if ((_changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
            IOUtil.writeObject(output, _balanceAdjustment);
        if ((_changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
            IOUtil.writeObject(output, _cancelingBalanceAdjustment);
        if ((_changed & PRIMARY_CHANGED) != 0)
            output.writeBoolean(_primary);
        if ((_changed & AGGREGATED_CHANGED) != 0)
            output.writeBoolean(_aggregated);
        if ((_changed & CREATED_TIME_CHANGED) != 0)
            IOUtil.writePackedLong(output, _createdTime);
        if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
            IOUtil.writePackedLong(output, _tradingSessionTime);
        if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
            IOUtil.writePackedLong(output, _settlementTime);
        if ((_changed & CURRENCY_CHANGED) != 0)
            IOUtil.writeObject(output, _currency);
        if ((_changed & SIZE_CHANGED) != 0)
            IOUtil.writeObject(output, _size);
    }

    //-----------------------------------------------------------------------------
    // Packable implementation.

    static final int PACKED_FORM_VERSION = -1103135012;

    public static final P PACKER = new P();

    public Packer getPacker()
    {
        return PACKER;
    }

    /**
     * Adapts the static packed read and write methods to the Packer interface. It holds no fields,
     * so the single PACKER instance is shared by all deltas.
     */
    public static class P extends AbstractPacker
    {
        @Override
        public Object readPacked(final PackedDataSource input) throws IOException, ClassNotFoundException
        {
            // May return null when the stream holds the null marker.
            return _readPackedImpl(input);
        }

        @Override
        public void writePacked(final PackedDataSink output, final Object object) throws IOException
        {
            // The cast throws ClassCastException for any other type. A null object passes the cast
            // and is written as the null marker.
            _writePackedImpl(output, (FlowDelta) object);
        }
    }

    /**
     * Read a packed delta; the complement of the version marks a null delta.
     */
    static FlowDelta _readPackedImpl(final PackedDataSource input) throws IOException, ClassNotFoundException
    {
        final int version = input.readInt();
        // The null marker is checked before the version, so a null written by _writePackedImpl is
        // not reported as corrupt. PACKED_FORM_VERSION is -1103135012, so the marker
        // ~PACKED_FORM_VERSION is 1103135011, and the two can never be equal.
        if (version == ~PACKED_FORM_VERSION)
        {
            return null;
        }
        // Any other leading int fails here before the mask is read, so no field of a foreign
        // layout is ever decoded.
        if (version != PACKED_FORM_VERSION)
            throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
        final FlowDelta that = new FlowDelta();
        // Unlike writeExternal, the packed form writes the mask and the three times as full 8-byte
        // longs and the type as a char. The packed and Externalizable streams are therefore not
        // interchangeable.
        final long changed = input.readLong();
        that._changed = changed;
        // Reads must follow exactly the flag order used by _writePackedImpl. The stream carries no
        // field tags, so one field out of order misreads every field after it.
        if ((changed & PK_CHANGED) != 0)
            that._pk = (FlowPK) FlowPK.PACKER.readPacked(input);
        if ((changed & EDGE_CHANGED) != 0)
            that._edge = (EdgePK) EdgePK.PACKER.readPacked(input);
        if ((changed & HOST_NODE_CHANGED) != 0)
            that._hostNode = (NodePK) NodePK.PACKER.readPacked(input);
        if ((changed & CLIENT_NODE_CHANGED) != 0)
            that._clientNode = (NodePK) NodePK.PACKER.readPacked(input);
        if ((changed & TYPE_CHANGED) != 0)
            that._type = input.readChar();
        if ((changed & DEAL_CHANGED) != 0)
            that._deal = (DealPK) DealPK.PACKER.readPacked(input);
        if ((changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
            that._balanceAdjustment = (BalanceAdjustmentPK) BalanceAdjustmentPK.PACKER.readPacked(input);
        if ((changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
            that._cancelingBalanceAdjustment = (BalanceAdjustmentPK) BalanceAdjustmentPK.PACKER.readPacked(input);
        if ((changed & PRIMARY_CHANGED) != 0)
            that._primary = input.readBoolean();
        if ((changed & AGGREGATED_CHANGED) != 0)
            that._aggregated = input.readBoolean();
        if ((changed & CREATED_TIME_CHANGED) != 0)
            that._createdTime = input.readLong();
        if ((changed & TRADING_SESSION_TIME_CHANGED) != 0)
            that._tradingSessionTime = input.readLong();
        if ((changed & SETTLEMENT_TIME_CHANGED) != 0)
            that._settlementTime = input.readLong();
        if ((changed & CURRENCY_CHANGED) != 0)
            that._currency = (Currency) Currency.PACKER.readPacked(input);
        if ((changed & SIZE_CHANGED) != 0)
            that._size = (DecimalValue) DecimalValue.PACKER.readPacked(input);
        return that;
    }

    /**
     * Write a packed delta; a null delta is written as the complement of the
     * version.
     */
    static void _writePackedImpl(final PackedDataSink output, final FlowDelta flowchange) throws IOException
    {
        // A null delta is written as a single int with no mask, and reads back as null rather than
        // as an empty delta.
        if (flowchange == null)
        {
            output.writeInt(~PACKED_FORM_VERSION);
            return;
        }
        output.writeInt(PACKED_FORM_VERSION);
        final long changed = flowchange._changed;
        // The mask goes out before any value, and the reader uses it to decide which values to
        // expect.
        output.writeLong(changed);
        if ((changed & PK_CHANGED) != 0)
            FlowPK.PACKER.writePacked(output, flowchange._pk);
        if ((changed & EDGE_CHANGED) != 0)
            EdgePK.PACKER.writePacked(output, flowchange._edge);
        if ((changed & HOST_NODE_CHANGED) != 0)
            NodePK.PACKER.writePacked(output, flowchange._hostNode);
        if ((changed & CLIENT_NODE_CHANGED) != 0)
            NodePK.PACKER.writePacked(output, flowchange._clientNode);
        if ((changed & TYPE_CHANGED) != 0)
            output.writeChar(flowchange._type);
        if ((changed & DEAL_CHANGED) != 0)
            DealPK.PACKER.writePacked(output, flowchange._deal);
        if ((changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
            BalanceAdjustmentPK.PACKER.writePacked(output, flowchange._balanceAdjustment);
        if ((changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
            BalanceAdjustmentPK.PACKER.writePacked(output, flowchange._cancelingBalanceAdjustment);
        if ((changed & PRIMARY_CHANGED) != 0)
            output.writeBoolean(flowchange._primary);
        if ((changed & AGGREGATED_CHANGED) != 0)
            output.writeBoolean(flowchange._aggregated);
        if ((changed & CREATED_TIME_CHANGED) != 0)
            output.writeLong(flowchange._createdTime);
        if ((changed & TRADING_SESSION_TIME_CHANGED) != 0)
            output.writeLong(flowchange._tradingSessionTime);
        if ((changed & SETTLEMENT_TIME_CHANGED) != 0)
            output.writeLong(flowchange._settlementTime);
        if ((changed & CURRENCY_CHANGED) != 0)
            Currency.PACKER.writePacked(output, flowchange._currency);
        if ((changed & SIZE_CHANGED) != 0)
            DecimalValue.PACKER.writePacked(output, flowchange._size);
    }

    //-----------------------------------------------------------------------------
    // Object methods.

    public boolean equals(final Object object)
    {
        if (!(object instanceof FlowDelta))
            return false;
        final FlowDelta that = (FlowDelta) object;
        // Masks must match first. After that, every flag set in this delta is also set in that
        // one, so the getters on that cannot throw.
        if (getChanged() != that.getChanged())
            return false;
        // Only flagged properties take part, matching hashCode, so stale values in unflagged
        // fields never affect equality. Reference values compare null-safely, with two nulls
        // equal, and primitives compare with ==.
        return (((_changed & PK_CHANGED) == 0) || (getNewPK() == that.getNewPK())
                || ((getNewPK() != null) && (that.getNewPK() != null) && getNewPK().equals(that.getNewPK())))
                && (((_changed & EDGE_CHANGED) == 0) || (getNewEdge() == that.getNewEdge())
                        || ((getNewEdge() != null) && (that.getNewEdge() != null) && getNewEdge().equals(
                                that.getNewEdge())))
                && (((_changed & HOST_NODE_CHANGED) == 0) || (getNewHostNode() == that.getNewHostNode())
                        || ((getNewHostNode() != null) && (that.getNewHostNode() != null) && getNewHostNode().equals(
                                that.getNewHostNode())))
                && (((_changed & CLIENT_NODE_CHANGED) == 0) || (getNewClientNode() == that.getNewClientNode())
                        || ((getNewClientNode() != null) && (that.getNewClientNode() != null) && getNewClientNode()
                                .equals(that.getNewClientNode())))
                && (((_changed & TYPE_CHANGED) == 0) || (getNewType() == that.getNewType()))
                && (((_changed & DEAL_CHANGED) == 0) || (getNewDeal() == that.getNewDeal())
                        || ((getNewDeal() != null) && (that.getNewDeal() != null) && getNewDeal().equals(
                                that.getNewDeal())))
                && (((_changed & BALANCE_ADJUSTMENT_CHANGED) == 0)
                        || (getNewBalanceAdjustment() == that.getNewBalanceAdjustment())
                        || ((getNewBalanceAdjustment() != null) && (that.getNewBalanceAdjustment() != null) && getNewBalanceAdjustment()
                                .equals(that.getNewBalanceAdjustment())))
                && (((_changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) == 0)
                        || (getNewCancelingBalanceAdjustment() == that.getNewCancelingBalanceAdjustment())
                        || ((getNewCancelingBalanceAdjustment() != null) && (that
                                .getNewCancelingBalanceAdjustment() != null) && getNewCancelingBalanceAdjustment()
                                .equals(that.getNewCancelingBalanceAdjustment())))
                && (((_changed & PRIMARY_CHANGED) == 0) || (getNewPrimary() == that.getNewPrimary()))
                && (((_changed & AGGREGATED_CHANGED) == 0) || (getNewAggregated() == that.getNewAggregated()))
                && (((_changed & CREATED_TIME_CHANGED) == 0) || (getNewCreatedTime() == that.getNewCreatedTime()))
                && (((_changed & TRADING_SESSION_TIME_CHANGED) == 0) || (getNewTradingSessionTime() == that
                        .getNewTradingSessionTime()))
                && (((_changed & SETTLEMENT_TIME_CHANGED) == 0) || (getNewSettlementTime() == that
                        .getNewSettlementTime()))
                && (((_changed & CURRENCY_CHANGED) == 0) || (getNewCurrency() == that.getNewCurrency())
                        || ((getNewCurrency() != null) && (that.getNewCurrency() != null) && getNewCurrency().equals(
                                that.getNewCurrency())))
                && (((_changed & SIZE_CHANGED) == 0) || (getNewSize() == that.getNewSize())
                        || ((getNewSize() != null) && (that.getNewSize() != null) && getNewSize().equals(
                                that.getNewSize())))
                ;
    }

    public int hashCode()
    {
        if (_hash == 0)
        {
            // Precedence makes this (int) _changed ^ ((int) (_changed >>> 32) * 29). All flags sit
            // in the low 15 bits, so the high half is 0 and the seed equals the mask. For a
            // size-only delta the seed is 16384.
            int hash = (int) _changed ^ (int) (_changed >>> 32) * 29;
            if ((_changed & PK_CHANGED) != 0)
            {
                // The running hash is widened to long before the multiply by 137 so the overflow
                // bits survive. The high and low halves are then folded together before the
                // property hash is mixed in. For a seed of 16384 the product is 2244608, which
                // fits in 32 bits, so the fold leaves it as is and the size hash is XORed onto
                // 2244608. Properties mix in flag order, so reordering these blocks changes every
                // hash value. Only flagged properties take part and a null value adds 0, which
                // keeps this in step with equals.
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32) ^ ((getNewPK() == null) ? 0 : getNewPK().hashCode());
            }
            if ((_changed & EDGE_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32) ^ ((getNewEdge() == null) ? 0 : getNewEdge().hashCode());
            }
            if ((_changed & HOST_NODE_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32)
                        ^ ((getNewHostNode() == null) ? 0 : getNewHostNode().hashCode());
            }
            if ((_changed & CLIENT_NODE_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32)
                        ^ ((getNewClientNode() == null) ? 0 : getNewClientNode().hashCode());
            }
            if ((_changed & TYPE_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                // The char widens to its code in 0..65535 before mixing.
                hash = (int) bits ^ (int) (bits >>> 32) ^ getNewType();
            }
            if ((_changed & DEAL_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32) ^ ((getNewDeal() == null) ? 0 : getNewDeal().hashCode());
            }
            if ((_changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32)
                        ^ ((getNewBalanceAdjustment() == null) ? 0 : getNewBalanceAdjustment().hashCode());
            }
            if ((_changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32)
                        ^ ((getNewCancelingBalanceAdjustment() == null) ? 0 : getNewCancelingBalanceAdjustment()
                                .hashCode());
            }
            if ((_changed & PRIMARY_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                // A boolean contributes 1 for true and 0 for false, as does aggregated below.
                hash = (int) bits ^ (int) (bits >>> 32) ^ (getNewPrimary() ? 1 : 0);
            }
            if ((_changed & AGGREGATED_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32) ^ (getNewAggregated() ? 1 : 0);
            }
            if ((_changed & CREATED_TIME_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                // ^ binds more loosely than >>>, so this is value ^ (value >>> 32), the same fold
                // Long.hashCode uses. The two time properties below are folded the same way.
                hash = (int) bits ^ (int) (bits >>> 32) ^ (int) (getNewCreatedTime() ^ getNewCreatedTime() >>> 32);
            }
            if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32)
                        ^ (int) (getNewTradingSessionTime() ^ getNewTradingSessionTime() >>> 32);
            }
            if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32)
                        ^ (int) (getNewSettlementTime() ^ getNewSettlementTime() >>> 32);
            }
            if ((_changed & CURRENCY_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32) ^ ((getNewCurrency() == null) ? 0 : getNewCurrency()
                        .hashCode());
            }
            if ((_changed & SIZE_CHANGED) != 0)
            {
                final long bits = hash * 137L;
                hash = (int) bits ^ (int) (bits >>> 32) ^ ((getNewSize() == null) ? 0 : getNewSize().hashCode());
            }
            // hashCode caches its result in _hash and treats 0 as "not yet computed", so a
            // computed hash of 0 is stored as 90. Without this, a delta whose hash came out as 0
            // would be recomputed on every call. Every shown path that changes the fields either
            // works on a fresh instance or clears _hash first, as readExternal does.
            _hash = (hash == 0) ? 90 : hash; // ensure that _hash is always
                                             // non-zero
        }
        return _hash;
    }

    /**
     * Answer a default, human-readable representation of this delta instance as
     * an XML fragment.
     * 
     * @return a String representation of this instance.
     */
    public String toString()
    {
        return XMLUtil.getXMLFragment(this);
    }

    //-----------------------------------------------------------------------------
    // DOMCustomRecreatable implementation

    /**
     * The default element name to use if no specific tag is supplied when
     * encoding this type of object; this delta supplies none.
     * 
     * @return <code>null</code>
     * @see com.sydatro.xml.DOMCustomRecreatable
     */
    public String defaultElementName()
    {
        return null;
    }

    /**
     * Encode the changed properties of this delta as child elements of the
     * supplied element, via the supplied encoder.
     * 
     * @param encoder
     *                the DOM encoder being used to create the DOM tree
     * @param element
     *                the element to which the property elements are appended
     * @see com.sydatro.xml.DOMCustomRecreatable
     */
    public void encodeToElement(final DOMEncoder encoder, final Element element)
    {
        // Only flagged properties are written, each under its Flow bean property name. These names
        // must match the ones decodeFromElement looks for, or the value is lost on the way back.
        if ((_changed & PK_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "PK", _pk));
        if ((_changed & EDGE_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "edge", _edge));
        if ((_changed & HOST_NODE_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "hostNode", _hostNode));
        if ((_changed & CLIENT_NODE_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "clientNode", _clientNode));
        if ((_changed & TYPE_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "type", _type));
        if ((_changed & DEAL_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "deal", _deal));
        if ((_changed & BALANCE_ADJUSTMENT_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "balanceAdjustment", _balanceAdjustment));
        if ((_changed & CANCELING_BALANCE_ADJUSTMENT_CHANGED) != 0)
            element
                    .appendChild(encoder.encodeBeanProperty(Flow.class, "cancelingBalanceAdjustment",
                            _cancelingBalanceAdjustment));
        if ((_changed & PRIMARY_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "primary", _primary));
        if ((_changed & AGGREGATED_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "aggregated", _aggregated));
        if ((_changed & CREATED_TIME_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "createdTime", _createdTime));
        if ((_changed & TRADING_SESSION_TIME_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "tradingSessionTime", _tradingSessionTime));
        if ((_changed & SETTLEMENT_TIME_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "settlementTime", _settlementTime));
        if ((_changed & CURRENCY_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "currency", _currency));
        if ((_changed & SIZE_CHANGED) != 0)
            element.appendChild(encoder.encodeBeanProperty(Flow.class, "size", _size));
    }

    /**
     * Recreate an instance of this encodable object type from the supplied XML
     * elements. Each property present in the element list is decoded by name
     * using the supplied decoder and marked as changed.
     * 
     * @param decoder
     *                the DOM decoder used to resolve non-recreatable types
     * @param elementList
     *                the child elements of the root element for this object.
     *                Decoded elements are removed from the list.
     * @return the decoded instance.
     */
    public static Object decodeFromElement(final DOMDecoder decoder, final DOMDecoder.ElementList elementList)
    {
        // An element's presence, not its value, sets the flag. Properties with no element stay
        // unflagged, and elements not named here are left in the list for the caller.
        final FlowDelta that = new FlowDelta();
        if (elementList.peek("PK") != null)
        {
            that._pk = (FlowPK) decoder.decode(elementList.remove("PK"), FlowPK.class);
            that._changed |= PK_CHANGED;
        }
        if (elementList.peek("edge") != null)
        {
            that._edge = (EdgePK) decoder.decode(elementList.remove("edge"), EdgePK.class);
            that._changed |= EDGE_CHANGED;
        }
        if (elementList.peek("hostNode") != null)
        {
            that._hostNode = (NodePK) decoder.decode(elementList.remove("hostNode"), NodePK.class);
            that._changed |= HOST_NODE_CHANGED;
        }
        if (elementList.peek("clientNode") != null)
        {
            that._clientNode = (NodePK) decoder.decode(elementList.remove("clientNode"), NodePK.class);
            that._changed |= CLIENT_NODE_CHANGED;
        }
        if (elementList.peek("type") != null)
        {
            // The decoder returns a boxed Character that unboxes into the char field. Boolean and
            // Long work the same way for primary, aggregated and the times below.
            that._type = (Character) decoder.decode(elementList.remove("type"), char.class);
            that._changed |= TYPE_CHANGED;
        }
        if (elementList.peek("deal") != null)
        {
            that._deal = (DealPK) decoder.decode(elementList.remove("deal"), DealPK.class);
            that._changed |= DEAL_CHANGED;
        }
        if (elementList.peek("balanceAdjustment") != null)
        {
            that._balanceAdjustment = (BalanceAdjustmentPK) decoder.decode(elementList.remove("balanceAdjustment"),
                    BalanceAdjustmentPK.class);
            that._changed |= BALANCE_ADJUSTMENT_CHANGED;
        }
        if (elementList.peek("cancelingBalanceAdjustment") != null)
        {
            that._cancelingBalanceAdjustment = (BalanceAdjustmentPK) decoder.decode(elementList
                    .remove("cancelingBalanceAdjustment"), BalanceAdjustmentPK.class);
            that._changed |= CANCELING_BALANCE_ADJUSTMENT_CHANGED;
        }
        if (elementList.peek("primary") != null)
        {
            that._primary = (Boolean) decoder.decode(elementList.remove("primary"), boolean.class);
            that._changed |= PRIMARY_CHANGED;
        }
        if (elementList.peek("aggregated") != null)
        {
            that._aggregated = (Boolean) decoder.decode(elementList.remove("aggregated"), boolean.class);
            that._changed |= AGGREGATED_CHANGED;
        }
        if (elementList.peek("createdTime") != null)
        {
            that._createdTime = (Long) decoder.decode(elementList.remove("createdTime"), long.class);
            that._changed |= CREATED_TIME_CHANGED;
        }
        if (elementList.peek("tradingSessionTime") != null)
        {
            that._tradingSessionTime = (Long) decoder
                    .decode(elementList.remove("tradingSessionTime"), long.class);
            that._changed |= TRADING_SESSION_TIME_CHANGED;
        }
        if (elementList.peek("settlementTime") != null)
        {
            that._settlementTime = (Long) decoder.decode(elementList.remove("settlementTime"), long.class);
            that._changed |= SETTLEMENT_TIME_CHANGED;
        }
        if (elementList.peek("currency") != null)
        {
            that._currency = (Currency) decoder.decode(elementList.remove("currency"), Currency.class);
            that._changed |= CURRENCY_CHANGED;
        }
        if (elementList.peek("size") != null)
        {
            that._size = (DecimalValue) decoder.decode(elementList.remove("size"), DecimalValue.class);
            that._changed |= SIZE_CHANGED;
        }
        return that;
    }
}
