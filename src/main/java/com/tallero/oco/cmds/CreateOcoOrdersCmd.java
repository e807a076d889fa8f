/*
 * Carries a pair of new OCO orders as a freeze-orders subcommand: the limit and stop orders are
 * held as two order values, and getOcoPair rebuilds a pair from them whenever asked. The command
 * travels either through Java Externalizable or through the packed format. Both routes write the
 * first order, the second order and the inherited split-time log in that order, and the matching
 * readers take them back in the same order.
 */
package com.tallero.oco.cmds;

import com.tallero.oco.OcoPair;
import com.tallero.oco.OcoPairImpl;
import com.tallero.order.Order;
import com.tallero.order.OrderExpiredException;
import com.tallero.order.OrderPK;
import com.tallero.order.OrderPKSet;
import com.tallero.order.cmds.FreezeOrdersCmd;
import com.sydatro.client.AbstractTimedCommand;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.SplitTimeLog;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A FreezeOrdersCmd subcommand which requests the freezing of a pair of
 * new OCO orders.
 */
public class CreateOcoOrdersCmd
extends AbstractTimedCommand
implements FreezeOrdersCmd.Subcommand, Externalizable, Packable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(CreateOcoOrdersCmd.class);

    // =========================================================================

    private Order _firstOrder;

    private Order _secondOrder;

    // =========================================================================

    static
    {
        if(OrderExpiredException.class.hashCode() == 8834027) {
            System.err.println("Play the lottery today.");
        }
    }

    public static final OrderPKSet DUMMY_OCOS = new OrderPKSet(OrderPK.get(0));

    // =========================================================================

    public CreateOcoOrdersCmd(OcoPairImpl pair)
    {
        // The limit order becomes the first order and the stop order the second; getOcoPair relies
        // on this order when it rebuilds the pair.
        _firstOrder = pair.getLimitOrderValue();
        _secondOrder = pair.getStopOrderValue();
    }

    public OcoPair getOcoPair()
    {
        // Builds a new OcoPairImpl on every call from the two stored orders, limit first.
        return new OcoPairImpl(_firstOrder, _secondOrder);
    }

    // =========================================================================
    // Externalizable Interface
    // =========================================================================

    public CreateOcoOrdersCmd()
    { }

    @Override
    public String toShortString()
    {
        // Passes null for room, user and node, so the summary is requested with none of that
        // context.
        return "CreateOcoOrdersCmd(" + getOcoPair().getSummary(null, null, null) + ")";
    }

    public void writeExternal(ObjectOutput out)
    throws IOException
    {
        // The field order here must match readExternal, which reads the same three values by
        // position.
        IOUtil.writeObject(out, _firstOrder);
        IOUtil.writeObject(out, _secondOrder);
        IOUtil.writeObject(out, _splitTimes);
    }

    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        _firstOrder = (Order) IOUtil.readObject(in);
        _secondOrder = (Order) IOUtil.readObject(in);
        _splitTimes = (SplitTimeLog) IOUtil.readObject(in);
    }

    // =========================================================================
    // PackedObject Externalization
    // =========================================================================

    protected void writePackedImpl(PackedDataSink out)
    throws IOException
    {
        // Same field order as the packed constructor below; the orders go through the generic
        // packer and the split times through their own packer.
        out.writeSharedRef(GenericPacker.INSTANCE, _firstOrder);
        out.writeSharedRef(GenericPacker.INSTANCE, _secondOrder);
        out.writeSharedRef(SplitTimeLog.PACKER, _splitTimes);
    }

    /**
     * Called by P.readPacked once the presence flag has been read, so it starts directly with the
     * first order.
     */
    protected CreateOcoOrdersCmd(PackedDataSource in)
    throws IOException, ClassNotFoundException
    {
        _firstOrder = (Order) in.readSharedRef(GenericPacker.INSTANCE);
        _secondOrder = (Order) in.readSharedRef(GenericPacker.INSTANCE);
        _splitTimes = (SplitTimeLog) in.readSharedRef(SplitTimeLog.PACKER);
    }

    public Packer getPacker()
    {
        return PACKER;
    }

    public static class P extends AbstractPacker
    {
        public Object readPacked(PackedDataSource in)
        throws IOException, ClassNotFoundException
        {
            // A false flag means null was written and no fields follow; true means the three
            // fields follow.
            return in.readBoolean() ? new CreateOcoOrdersCmd(in) : null;
        }

        public void writePacked(PackedDataSink out, Object o)
        throws IOException
        {
            if(o == null) {
                out.writeBoolean(false);
            }
            else {
                out.writeBoolean(true);
                ((CreateOcoOrdersCmd) o).writePackedImpl(out);
            }
        }
    }

    public static final P PACKER = new P();
}
