/*
 * Describes replacing one order, addressed by key or by a running command task, with a copy that
 * takes the changes in the OrderDelta and optionally a new size whose magnitude never exceeds the
 * current one. computeReplacementOrderValue builds the copy from the inherited
 * getInitialReplacementOrderValue and adjustSize, returns null for a frozen result, and then
 * clamps the size toward the desired one; getEventSummary reports the outcome. The desired size is
 * carried after the inherited fields in the externalized, packed and DOM forms, and each reader
 * restores them in that same order.
 */
package com.tallero.order.cmds;

import com.tallero.node.Node;
import com.tallero.order.Order;
import com.tallero.order.OrderDelta;
import com.tallero.order.OrderPK;
import com.tallero.order.OrderPKSet;
import com.tallero.room.Room;
import com.tallero.user.User;
import com.sydatro.client.CommandTask;
import com.sydatro.client.CommandUsageException;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

public class ReplaceOrderCmd
    extends AbstractOrderReplacementCmd
{
    static private final long serialVersionUID =
        SerialVersionHelper.getUID (ReplaceOrderCmd.class);

    public static final long REUSE_ORIGINAL_EXPIRATION_TIME = -1;

    public static final int
        REUSE_ORIGINAL_ROUTING_GROUP_MASK = 0,
        REUSE_ORIGINAL_ROUTING_GROUP = 0;


    public ReplaceOrderCmd (OrderPK pk, DecimalValue desiredReplacementSize,
                            OrderDelta orderDelta)
    {
        // Unlike ReduceOrderCmd, nothing is checked here; a null size leaves the size as
        // adjustSize produced it, and sign and units are checked later in
        // computeReplacementOrderValue.
        super (new OrderPKSet (pk), Collections.<CommandTask>emptySet(), orderDelta);
        _desiredReplacementSize = desiredReplacementSize;
    }

    public ReplaceOrderCmd (CommandTask commandTask, DecimalValue desiredReplacementSize,
                            OrderDelta orderDelta)
    {
        // Addresses an executing command task instead of an order key, so the key set is empty.
        super (OrderPKSet.EMPTY,  Collections.<CommandTask>singleton (commandTask), orderDelta);
        _desiredReplacementSize = desiredReplacementSize;
    }

    // bitmask of the order properties this command may change
    public long getMutableOrderProperties()
    {
        return 33054212069888L;
    }

    public DecimalValue getDesiredReplacementSize()
    {
        return _desiredReplacementSize;
    }

    public Order computeReplacementOrderValue (Collection<Order> existingOrderValues)
        throws CommandUsageException
    {
        // Only the first existing order seeds the copy; adjustSize gets a zero delta, and a result
        // left in the frozen state 'F' yields null instead of a replacement.
        Order replacementOrderValue = getInitialReplacementOrderValue (existingOrderValues.iterator().next());
        adjustSize (existingOrderValues, DecimalValue.ZERO, replacementOrderValue);
        if (replacementOrderValue.getState() == 'F')
            return null;
        if (getDesiredReplacementSize() != null)
        {
            // An order with a null size cannot be resized here and is rejected.
            if (replacementOrderValue.getSize() == null)
                throw new CommandUsageException ("cash size orders must be repriced using CoalesceOrdersCmd");
            DecimalValue desiredNewOrderSize = getDesiredReplacementSize();
            DecimalValue desiredAbsReplorderSize;
            try {
                // joinUnits fits the desired size to the order's units; a mismatch becomes a
                // CommandUsageException naming the expected units.
                desiredAbsReplorderSize = desiredNewOrderSize.joinUnits (replacementOrderValue.getSize().getUnits());
            } catch (Units.UnitsMismatchException e) {
                throw new CommandUsageException ("new order size units must be null or equal to " +
                                                 replacementOrderValue.getSize().getUnits());
            }
            // A positive desired size against a negative order, or the reverse, is refused; a zero
            // on either side passes.
            if (desiredAbsReplorderSize.signum() * replacementOrderValue.getSize().signum() < 0)
                throw new CommandUsageException ("can't replace bid with offer or offer with bid");
            // Positive sizes are clamped between zero and the current size, so the order can only
            // shrink: current 100 with desired 60 gives 60, while desired 150 keeps 100. The shown
            // size is then lowered if it now exceeds the size.
            if (desiredAbsReplorderSize.signum() > 0)
            {
                replacementOrderValue.setSize
                    (replacementOrderValue.getSize().min (desiredAbsReplorderSize).max (DecimalValue.ZERO));
                if (replacementOrderValue.getSize().compareTo (replacementOrderValue.getSizeToShow()) < 0)
                    replacementOrderValue.setSizeToShow (replacementOrderValue.getSize());
            }
            else
            {
                // The mirror case for negative sizes: current -100 with desired -60 gives -60,
                // while desired -150 keeps -100. A desired size of zero also lands here and gives
                // zero on either side: current 100 gives max(100, 0) = 100, then min with zero =
                // 0.
                replacementOrderValue.setSize
                    (replacementOrderValue.getSize().max (desiredAbsReplorderSize).min (DecimalValue.ZERO));
                if (replacementOrderValue.getSize().compareTo (replacementOrderValue.getSizeToShow()) > 0)
                    replacementOrderValue.setSizeToShow (replacementOrderValue.getSize());
            }
        }
        return replacementOrderValue;
    }

    public String
    getEventSummary (Collection<Order> existingOrderValues,
                     Order unfilledReplacementOrderValue,
                     Room room, User user, Node contextNode)
    {
        // Exactly one existing order is accepted. A frozen existing order must come with a null
        // replacement; otherwise the text lists the desired size and changed fields when present,
        // then the resulting order or that there is none.
        if (existingOrderValues.size() != 1)
            throw new IllegalArgumentException
                ("ReplaceOrderCmd requires exactly one existing order, got " + existingOrderValues.size());
        Order existingOrderValue =  existingOrderValues.iterator().next();
        if (existingOrderValue.getState() == 'F')
        {
            if (unfilledReplacementOrderValue != null)
                throw new IllegalArgumentException
                    ("replacementOrderValue should be null if existingOrderValue was frozen");
            return "replace order #" + existingOrderValue.getPK().getLockOrderMinor() + ", was already frozen";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append ("replace order #").append (existingOrderValue.getPK().getLockOrderMinor());
            if (getDesiredReplacementSize() != null)
                sb.append (", desiredSize=").append (getDesiredReplacementSize());
            if (getOrderDelta().getChanged() != 0)
            {
                sb.append (", ");
                getOrderDelta().appendFieldValues (sb, getOrderDelta().getChanged(), ", ", "=");
            }
            if (unfilledReplacementOrderValue == null)
                sb.append ("; no replacement");
            else
                sb.append ("; now ").append (unfilledReplacementOrderValue.getSummary (room, user, contextNode));
            return sb.toString();
        }
    }

    public String toShortString()
    {
        StringBuilder sb = new StringBuilder (200);
        // Debug form: key and slot counts, the desired size (printed as null when unset), changed
        // delta fields, then the identity hash in hex to tell instances apart.
        sb.append ("ReplaceOrderCmd(PKs[").append (getExistingOrders().size()).append ("],");
        sb.append ("slots[").append (getExecutingCommandSlots().length).append ("],");
        sb.append ("desiredSize=").append (getDesiredReplacementSize()).append (",");
        getOrderDelta().appendFieldValues (sb, getOrderDelta().getChanged(), ",", "=");
        sb.append (")@0x");
        StringUtil.appendHexValue (sb, System.identityHashCode (this));
        return sb.toString();
    }

    /**
     * Leaves the desired size null until readPackedImpl or decodeFromElement assigns it.
     */
    public ReplaceOrderCmd()
    {
    }

    @Override
    public void writeExternal (ObjectOutput output)
        throws IOException
    {
        // Inherited fields first, desired size last, matching the order readExternal reads them
        // in.
        super.writeExternal (output);
        IOUtil.writeObject (output, _desiredReplacementSize);
    }

    @Override
    public void readExternal (ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal (input);
        _desiredReplacementSize = (DecimalValue) IOUtil.readObject (input);
    }

    static void writePackedImpl (PackedDataSink sink, ReplaceOrderCmd cmd)
        throws IOException
    {
        // A leading boolean marks presence; null writes only false, which readPackedImpl turns
        // back into null.
        if (cmd == null)
        {
            sink.writeBoolean (false);
            return;
        }
        sink.writeBoolean (true);
        cmd.writePackedFields (sink);
        DecimalValue.PACKER.writePacked (sink, cmd._desiredReplacementSize);
    }

    static ReplaceOrderCmd readPackedImpl (PackedDataSource source)
        throws IOException, ClassNotFoundException
    {
        if (!source.readBoolean())
            return null;
        // Reads back in write order: flag, inherited fields, desired size.
        ReplaceOrderCmd cmd = new ReplaceOrderCmd();
        cmd.readPackedFields (source);
        cmd._desiredReplacementSize = (DecimalValue) DecimalValue.PACKER.readPacked (source);
        return cmd;
    }

    /**
     * One shared, stateless packer that forwards to the static read and write methods.
     */
    public static final P PACKER = new P();

    @Override
    public Packer getPacker()
    {
        return PACKER;
    }

    public static class P extends AbstractPacker
    {
        @Override
        public Object readPacked (PackedDataSource source)
            throws IOException, ClassNotFoundException
        {
            return ReplaceOrderCmd.readPackedImpl (source);
        }

        @Override
        public void writePacked (PackedDataSink sink, Object o)
            throws IOException
        {
            // The cast makes an object of another type fail with ClassCastException.
            ReplaceOrderCmd.writePackedImpl (sink, (ReplaceOrderCmd) o);
        }
    }

    @Override
    public void encodeToElement (DOMEncoder encoder, Element element)
    {
        super.encodeToElement (encoder, element);
        // The child name must match the one decodeFromElement removes.
        element.appendChild (encoder.encodeDecimalValue ("desiredReplacementSize", _desiredReplacementSize));
    }

    public static ReplaceOrderCmd decodeFromElement (DOMDecoder decoder, DOMDecoder.ElementList e)
    {
        ReplaceOrderCmd cmd = new ReplaceOrderCmd();
        // Inherited fields are restored first; the desired size is then taken from the element
        // list by name.
        cmd.startDecoding (decoder, e);
        cmd._desiredReplacementSize = decoder.decodeDecimalValue (e.remove ("desiredReplacementSize"));
        return cmd;
    }

    private DecimalValue _desiredReplacementSize;

}
