/*
 * Describes repricing one or more orders, named by a key set and by executing command tasks, into
 * a single replacement that carries the OrderDelta changes. computeReplacementOrderValue seeds the
 * replacement from the first order and passes every existing order to the inherited adjustSize
 * with a zero delta, and getEventSummary reports whether one order was repriced or several
 * coalesced. It has no fields of its own, so each serialized form writes and reads only the
 * inherited fields.
 */
package com.tallero.order.cmds;

import com.tallero.node.Node;
import com.tallero.order.Order;
import com.tallero.order.OrderDelta;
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
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;

import org.w3c.dom.Element;

public class RepriceOrderCmd
    extends AbstractOrderReplacementCmd
{
    static private final long serialVersionUID =
        SerialVersionHelper.getUID (RepriceOrderCmd.class);

    public static final long REUSE_ORIGINAL_EXPIRATION_TIME = -1;

    public RepriceOrderCmd (OrderPKSet existingOrders, Collection<CommandTask> executingCommandTasks,
                            OrderDelta orderDelta)
    {
        // Unlike the single-order commands, both the key set and the task collection are taken as
        // given, so one command can cover several orders.
        super (existingOrders, executingCommandTasks, orderDelta);
    }

    // bitmask of the order properties this command may change
    public long getMutableOrderProperties()
    {
        return 33054212069888L;
    }

    public Order computeReplacementOrderValue (Collection<Order> existingOrderValues)
        throws CommandUsageException
    {
        // No size change is requested, so adjustSize gets zero, and unlike ReplaceOrderCmd there
        // is no frozen-state check here. An empty collection makes next() throw
        // NoSuchElementException.
        Order replacementOrderValue = getInitialReplacementOrderValue (existingOrderValues.iterator().next());
        adjustSize (existingOrderValues, DecimalValue.ZERO, replacementOrderValue);
        return replacementOrderValue;
    }

    public String
    getEventSummary (Collection<Order> existingOrderValues,
                     Order unfilledReplacementOrderValue,
                     Room room, User user, Node contextNode)
    {
        StringBuilder sb = new StringBuilder();
        // Each key's minor number is appended as '#' plus the number with no separator, so orders
        // 12 and 13 read "#12#13".
        sb.append (existingOrderValues.size() == 1 ? "reprice order " : "reprice and coalesce orders ");
        for (Order existingOrderValue : existingOrderValues)
            sb.append ('#').append (existingOrderValue.getPK().getLockOrderMinor());
        // The changed-field list is added only when the delta's changed mask is non-zero.
        if (getOrderDelta().getChanged() != 0)
        {
            sb.append (", ");
            getOrderDelta().appendFieldValues (sb, getOrderDelta().getChanged(), ", ", "=");
        }
        // A null replacement means no unfrozen size is left to reprice.
        if (unfilledReplacementOrderValue == null)
            return sb.append ("; no remaining unfrozen size").toString();
        else
        {
            String summary = unfilledReplacementOrderValue.getSummary (room, user, contextNode);
            return sb.append ("; now ").append (summary).toString();
        }
    }

    public String toShortString()
    {
        StringBuilder sb = new StringBuilder (200);
        // Debug form: key and slot counts, changed delta fields, then the identity hash in hex to
        // tell instances apart.
        sb.append ("RepriceOrderCmd(PKs[").append (getExistingOrders().size()).append ("],");
        sb.append ("slots[").append (getExecutingCommandSlots().length).append ("],");
        getOrderDelta().appendFieldValues (sb, getOrderDelta().getChanged(), ",", "=");
        sb.append (")@0x");
        StringUtil.appendHexValue (sb, System.identityHashCode (this));
        return sb.toString();
    }

    /**
     * readPackedImpl and decodeFromElement create instances here and fill in the inherited fields
     * afterwards.
     */
    public RepriceOrderCmd()
    {
    }

    @Override
    public void writeExternal (ObjectOutput output)
        throws IOException
    {
        super.writeExternal (output);
    }

    @Override
    public void readExternal (ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal (input);
    }

    static void writePackedImpl (PackedDataSink sink, RepriceOrderCmd cmd)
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
    }

    static RepriceOrderCmd readPackedImpl (PackedDataSource source)
        throws IOException, ClassNotFoundException
    {
        if (!source.readBoolean())
            return null;
        RepriceOrderCmd cmd = new RepriceOrderCmd();
        cmd.readPackedFields (source);
        return cmd;
    }

    /**
     * One shared, stateless packer that forwards to the static read and write methods; writePacked
     * casts, so an object of another type fails with ClassCastException.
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
            return RepriceOrderCmd.readPackedImpl (source);
        }

        @Override
        public void writePacked (PackedDataSink sink, Object o)
            throws IOException
        {
            RepriceOrderCmd.writePackedImpl (sink, (RepriceOrderCmd) o);
        }
    }

    @Override
    public void encodeToElement (DOMEncoder encoder, Element element)
    {
        super.encodeToElement (encoder, element);
    }

    public static RepriceOrderCmd decodeFromElement (DOMDecoder decoder, DOMDecoder.ElementList e)
    {
        RepriceOrderCmd cmd = new RepriceOrderCmd();
        cmd.startDecoding (decoder, e);
        return cmd;
    }
}
