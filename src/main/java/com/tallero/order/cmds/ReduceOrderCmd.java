/*
 * Describes a request to shrink one order, addressed either by its key or by a running command
 * task, by a positive absolute amount. computeReplacementOrderValue turns that amount into a
 * signed change based on the order's side and hands it to the inherited adjustSize, and
 * getEventSummary turns the outcome into a log line. The amount is carried after the inherited
 * fields in the externalized, packed and DOM forms, and each reader restores them in that same
 * order.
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

public class ReduceOrderCmd extends AbstractOrderReplacementCmd
{
    static private final long serialVersionUID =
        SerialVersionHelper.getUID (ReduceOrderCmd.class);

    public static final long REUSE_ORIGINAL_EXPIRATION_TIME = -1;

    public ReduceOrderCmd (OrderPK pk,
                           DecimalValue absSizeDelta,
                           OrderDelta orderDelta)
    {
        // Targets one order by key with no executing task. The check can only follow the super
        // call because Java requires that call first; zero or negative amounts are rejected, and a
        // null amount fails with NullPointerException on signum.
        super (new OrderPKSet (pk), Collections.<CommandTask>emptySet(), orderDelta);
        if (absSizeDelta.signum() <= 0)
            throw new IllegalArgumentException ("absSizeDelta must be > 0");
        _absSizeDelta = absSizeDelta;
    }

    public ReduceOrderCmd (CommandTask commandTask,
                           DecimalValue absSizeDelta,
                           OrderDelta orderDelta)
    {
        // Targets an executing command task instead of an order key, so the key set is empty; the
        // amount rule matches the other constructor.
        super (OrderPKSet.EMPTY,  Collections.<CommandTask>singleton (commandTask), orderDelta);
        if (absSizeDelta.signum() <= 0)
            throw new IllegalArgumentException ("absSizeDelta must be > 0");
        _absSizeDelta = absSizeDelta;
    }

    // bitmask of the order properties this command may change
    public long getMutableOrderProperties()
    {
        return 13194282139648L;
    }

    public DecimalValue getAbsSizeDelta()
    {
        return _absSizeDelta;
    }

    public Order computeReplacementOrderValue (Collection<Order> existingOrderValues)
        throws CommandUsageException
    {
        // Only the first existing order seeds the replacement, while every existing value goes to
        // adjustSize; an empty collection makes next() throw NoSuchElementException. The amount is
        // negated when the side is 0: an amount of 5 passes -5 for side 0 and 5 for any other
        // side.
        Order replacementOrderValue = getInitialReplacementOrderValue (existingOrderValues.iterator().next());
        adjustSize (existingOrderValues, (replacementOrderValue.getSide() == 0) ? _absSizeDelta.negate() : _absSizeDelta,
                    replacementOrderValue);
        return replacementOrderValue;
    }

    public String
    getEventSummary (Collection<Order> existingOrderValues,
                     Order unfilledReplacementOrderValue,
                     Room room, User user, Node contextNode)
    {
        // Exactly one existing order is accepted. A null replacement means nothing is left, and
        // the frozen state 'F' picks which message explains why; a non-null replacement of a
        // frozen order throws.
        if (existingOrderValues.size() != 1)
            throw new IllegalArgumentException
            ("ReplaceOrderCmd requires exactly one existing order, got " + existingOrderValues.size());
        Order existingOrderValue =  existingOrderValues.iterator().next();
        if (unfilledReplacementOrderValue == null)
        {
            if (existingOrderValue.getState() == 'F')
                return "reduce order #" + existingOrderValue.getPK().getLockOrderMinor() + ", was already frozen";
            else
                return "reduce order #" + existingOrderValue.getPK().getLockOrderMinor() + ", no remaining size";
        }
        else
        {
            if (existingOrderValue.getState() == 'F')
                throw new IllegalArgumentException
                ("unfilledReplacementOrderValue != null should imply existingOrderValue was not frozen");
            return "reduce order #" + existingOrderValue.getPK().getLockOrderMinor() + ", now " +
                   unfilledReplacementOrderValue.getSummary (room, user, contextNode);
        }
    }

    public String toShortString()
    {
        StringBuilder sb = new StringBuilder (200);
        // Debug form: key and slot counts, the amount, changed delta fields, then the identity
        // hash in hex so commands with equal contents can be told apart.
        sb.append ("ReduceOrderCmd(PKs[").append (getExistingOrders().size()).append ("],");
        sb.append ("slots[").append (getExecutingCommandSlots().length).append ("],");
        sb.append ("absSizeDelta=").append (getAbsSizeDelta()).append (",");
        getOrderDelta().appendFieldValues (sb, getOrderDelta().getChanged(), ",", "=");
        sb.append (")@0x");
        StringUtil.appendHexValue (sb, System.identityHashCode (this));
        return sb.toString();
    }

    /**
     * Leaves the amount null; readPackedImpl and decodeFromElement create instances here and
     * assign it afterwards.
     */
    public ReduceOrderCmd()
    {
    }

    @Override
    public void writeExternal (ObjectOutput output)
        throws IOException
    {
        // Inherited fields first, amount last; readExternal reads in the same order, so both must
        // change together.
        super.writeExternal (output);
        IOUtil.writeObject (output, _absSizeDelta);
    }

    @Override
    public void readExternal (ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal (input);
        _absSizeDelta = (DecimalValue) IOUtil.readObject (input);
    }

    static void writePackedImpl (PackedDataSink sink, ReduceOrderCmd cmd)
        throws IOException
    {
        // A leading boolean marks presence; a null command writes only false, which readPackedImpl
        // turns back into null.
        if (cmd == null)
        {
            sink.writeBoolean (false);
            return;
        }
        sink.writeBoolean (true);
        cmd.writePackedFields (sink);
        DecimalValue.PACKER.writePacked (sink, cmd._absSizeDelta);
    }

    static ReduceOrderCmd readPackedImpl (PackedDataSource source)
        throws IOException, ClassNotFoundException
    {
        if (!source.readBoolean())
            return null;
        // Mirrors writePackedImpl: flag, inherited fields, then the amount.
        ReduceOrderCmd cmd = new ReduceOrderCmd();
        cmd.readPackedFields (source);
        cmd._absSizeDelta = (DecimalValue) DecimalValue.PACKER.readPacked (source);
        return cmd;
    }

    /**
     * One shared, stateless packer; P only forwards to the static implementations.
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
            return ReduceOrderCmd.readPackedImpl (source);
        }

        @Override
        public void writePacked (PackedDataSink sink, Object o)
            throws IOException
        {
            // The cast makes an object of another type fail with ClassCastException.
            ReduceOrderCmd.writePackedImpl (sink, (ReduceOrderCmd) o);
        }
    }

    @Override
    public void encodeToElement (DOMEncoder encoder, Element element)
    {
        super.encodeToElement (encoder, element);
        // The child name must match the one decodeFromElement removes.
        element.appendChild (encoder.encodeDecimalValue ("absSizeDelta", _absSizeDelta));
    }

    public static ReduceOrderCmd decodeFromElement (DOMDecoder decoder, DOMDecoder.ElementList e)
    {
        ReduceOrderCmd cmd = new ReduceOrderCmd();
        // Inherited fields are restored first; the amount is then taken from the element list by
        // name.
        cmd.startDecoding (decoder, e);
        cmd._absSizeDelta = decoder.decodeDecimalValue (e.remove ("absSizeDelta"));
        return cmd;
    }

    private DecimalValue _absSizeDelta;

}
