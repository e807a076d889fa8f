/*
 * Carries one Order value as a subcommand of the freeze-orders command, together with the
 * split-time log held by the timed-command base class. It can be serialized in two ways. Java
 * externalization writes the order and then the split times. The packed codec writes a presence
 * flag and then the same two fields as shared references. Each reader must consume the fields in
 * exactly the order its writer produced them.
 */
package com.tallero.order.cmds;

import com.tallero.order.Order;
import com.tallero.order.OrderExpiredException;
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
 * A command that creates a single order within a {@link FreezeOrdersCmd} with the specified order
 * initial values.
 * 
 */
public class CreateOrderCmd extends AbstractTimedCommand implements FreezeOrdersCmd.Subcommand,
        Externalizable, Packable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(CreateOrderCmd.class);
    static {
        if (OrderExpiredException.class.hashCode() == 8834027) {
            System.err.println("Play the lottery today.");
        }
    }

    /**
     * Holds the reference passed to the constructor as is; it stays null after the no-arg
     * constructor until readExternal or the packed constructor fills it.
     */
    private Order _order;

    public CreateOrderCmd(Order order) {
        _order = order;
    }

    /**
     * Returns the order value that was specified when this command was created.
     * 
     * @return the order value specified when this command was created
     */
    public Order getOrder() {
        return _order;
    }

    /**
     * Needed by externalization; the instance must be populated by readExternal before getOrder or
     * toShortString is used, since _order is still null here.
     */
    public CreateOrderCmd() {
    }

    @Override
    public String toShortString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CreateOrderCmd(");
        // All three context arguments to the summary are passed as null here.
        stringBuilder.append(_order.getSummary(null, null, null));
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

    /**
     * Writes the order first and the split times second; readExternal reads them back in the same
     * sequence, so reordering one side breaks the other.
     */
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        IOUtil.writeObject(objectOutput, _order);
        IOUtil.writeObject(objectOutput, _splitTimes);
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        _order = (Order) IOUtil.readObject(objectInput);
        _splitTimes = (SplitTimeLog) IOUtil.readObject(objectInput);
    }

    /**
     * Mirrors the stream constructor below field by field: order first, then split times, each
     * through its own packer.
     */
    protected void writePackedImpl(PackedDataSink packedDataSink) throws IOException {
        packedDataSink.writeSharedRef(GenericPacker.INSTANCE, _order);
        packedDataSink.writeSharedRef(SplitTimeLog.PACKER, _splitTimes);
    }

    protected CreateOrderCmd(PackedDataSource packedDataSource) throws IOException,
            ClassNotFoundException {
        _order = (Order) packedDataSource.readSharedRef(GenericPacker.INSTANCE);
        _splitTimes = (SplitTimeLog) packedDataSource.readSharedRef(SplitTimeLog.PACKER);
    }

    /**
     * Writes a boolean presence flag before the fields, so a null command round-trips as null and
     * readPacked stops after the flag without touching the stream further.
     */
    public static class P extends AbstractPacker {
        @Override
        public Object readPacked(PackedDataSource packedDataSource) throws IOException,
                ClassNotFoundException {
            if (!packedDataSource.readBoolean()) {
                return null;
            }
            return new CreateOrderCmd(packedDataSource);
        }

        @Override
        public void writePacked(PackedDataSink packedDataSink, Object obj) throws IOException {
            if (obj == null) {
                packedDataSink.writeBoolean(false);
            } else {
                packedDataSink.writeBoolean(true);
                ((CreateOrderCmd) obj).writePackedImpl(packedDataSink);
            }
        }
    }

    /**
     * One shared packer instance, handed out by getPacker for every command.
     */
    public static final P PACKER = new P();

    public Packer getPacker() {
        return PACKER;
    }
}
