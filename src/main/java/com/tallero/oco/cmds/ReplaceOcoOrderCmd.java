/*
 * Describes how to replace an existing OCO pair with a new one: each of the two orders is named
 * either by its PK or by the command task still creating it, and an OcoDelta lists the changes to
 * apply. computeReplacementOrderValues takes the current pair, checks that the two orders cancel
 * each other, and returns clones with the delta applied and their identity, timing and link fields
 * cleared. The command can be written through Java Externalizable, the nested packer or a DOM
 * element, and each route writes the same fields in the same order. Tasks are transient, so only
 * their slots travel; after reading, the slot getters return the stored slot.
 */
package com.tallero.oco.cmds;

import com.tallero.node.Node;
import com.tallero.oco.OcoDelta;
import com.tallero.oco.OcoPair;
import com.tallero.oco.OcoPairImpl;
import com.tallero.order.Order;
import com.tallero.order.OrderPK;
import com.tallero.order.OrderPKSet;
import com.tallero.order.cmds.FreezeOrdersCmd;
import com.tallero.room.Room;
import com.tallero.user.User;
import com.tallero.utilx.ManualSourceType;
import com.sydatro.client.AbstractCommand;
import com.sydatro.client.CommandTask;
import com.sydatro.client.CommandUsageException;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Element;

/**
 * A command allowing the user to simultaneously replace two orders with a new OCO pair.
 */
public class ReplaceOcoOrderCmd
extends AbstractCommand
implements FreezeOrdersCmd.Subcommand, Externalizable, Packable, DOMCustomRecreatable
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(ReplaceOcoOrderCmd.class);

    // =========================================================================

    /**
     * The first order to be replaced.
     * Null when the order is given by its executing command task instead.
     */
    private OrderPK _firstOrder;

    /**
     * The command creating the first order, if the order has no PK yet.
     */
    private transient CommandTask _firstExecutingCommandTask = null;

    /**
     * The slot of the command creating the first order.
     */
    private int _firstExecutingCommandSlot = Integer.MIN_VALUE;

    // =========================================================================

    /**
     * The second order to be replaced.
     * Null when the order is given by its executing command task instead.
     */
    private OrderPK _secondOrder;

    /**
     * The command creating the second order, if the order has no PK yet.
     */
    private transient CommandTask _secondExecutingCommandTask = null;

    /**
     * The slot of the command creating the second order.
     */
    private int _secondExecutingCommandSlot = Integer.MIN_VALUE;

    // =========================================================================

    /**
     * The changes to apply to the replacement pair.
     */
    private OcoDelta _ocoDelta;

    /**
     * Whether a manual source type was entered when this command was created.
     */
    private boolean _replacerIsManual;

    // =========================================================================

    public ReplaceOcoOrderCmd(
        OrderPK firstOrder, CommandTask firstExecutingCommandTask,
        OrderPK secondOrder, CommandTask secondExecutingCommandTask,
        OcoDelta ocoDelta)
    {
        // Each side accepts a PK or a creating task but not both; the count below then rejects a
        // side with neither.
        if((firstOrder != null) && (firstExecutingCommandTask != null)) {
            throw new IllegalArgumentException(
                "either firstOrder or firstExecutingCommandTask " +
                "must be specified - not both");
        }

        if((secondOrder != null) && (secondExecutingCommandTask != null)) {
            throw new IllegalArgumentException(
                "either secondOrder or secondExecutingCommandTask " +
                "must be specified - not both");
        }

        // For example a first PK with a second task counts 2 and passes, while a first PK with
        // nothing for the second counts 1 and throws.
        int orderCount = 0;
        if(firstOrder != null || firstExecutingCommandTask != null) {
            orderCount++;
        }

        if(secondOrder != null || secondExecutingCommandTask != null) {
            orderCount++;
        }

        if(orderCount != 2) {
            throw new IllegalArgumentException(
                "there must be exactly 2 orders");
        }

        // Only the PKs and tasks are stored here; the slot fields keep Integer.MIN_VALUE until a
        // read method sets them.
        _firstOrder = firstOrder;
        _firstExecutingCommandTask = firstExecutingCommandTask;
        _secondOrder = secondOrder;
        _secondExecutingCommandTask = secondExecutingCommandTask;

        _ocoDelta = ocoDelta;

        // reject deltas that touch fields this command may not change
        if((_ocoDelta.getChanged() & ~getMutableOrderProperties()) != 0) {
            // Reached when the delta marks a bit outside the mutable mask: that bit survives the
            // inverted mask, so the AND is non-zero. A null delta never gets here because
            // getChanged throws NullPointerException first.
            StringBuilder big = new StringBuilder(
                "this command can not change some Order properties: ");

            // Only the offending bits are named in the message, joined by commas.
            _ocoDelta.appendFieldNames(big, _ocoDelta.getChanged() & ~getMutableOrderProperties(), ", ");
            throw new IllegalArgumentException(big.toString());
        }

        // Captured now rather than when the replacement is computed, so reset sets the source type
        // by the context that created this command.
        _replacerIsManual = ManualSourceType.isEntered();
    }

    /**
     * @return A bitmask of OcoDelta field values indicating a set of mutable order fields.
     */
    public final long getMutableOrderProperties()
    {
        // Fixed mask shared by every instance; the constructor rejects any delta whose changed
        // bits are not all inside it.
        return 67105784L;
    }

    public OrderPK getFirstOrder()
    {
        return _firstOrder;
    }

    public void setFirstOrder(OrderPK pk)
    {
        // Setting a PK does not clear the task; appendPKorSlot prints the PK whenever it is
        // non-null.
        _firstOrder = pk;
    }

    public CommandTask getFirstExecutingCommandTask()
    {
        return _firstExecutingCommandTask;
    }

    public int getFirstExecutingCommandSlot()
    {
        // A live task reports its current slot; otherwise the stored slot is used, which stays
        // Integer.MIN_VALUE for a command built with a PK and never read from a stream.
        return (_firstExecutingCommandTask == null) ?
            _firstExecutingCommandSlot :
            _firstExecutingCommandTask.getSlot();
    }

    public OrderPK getSecondOrder()
    {
        return _secondOrder;
    }

    public void setSecondOrder(OrderPK pk)
    {
        _secondOrder = pk;
    }

    public CommandTask getSecondExecutingCommandTask()
    {
        return _secondExecutingCommandTask;
    }

    public int getSecondExecutingCommandSlot()
    {
        return (_secondExecutingCommandTask == null) ?
            _secondExecutingCommandSlot :
            _secondExecutingCommandTask.getSlot();
    }

    public OcoDelta getOcoDelta()
    {
        return _ocoDelta;
    }

    public boolean isReplacerManual()
    {
        return _replacerIsManual;
    }

    /**
     * Mark this command as the result of chaining orders.
     * When chaining, the fill state of the replacement orders is kept.
     *
     * @param chaining True if this command chains a fill.
     */
    public void setChainingOrders(boolean chaining)
    {
        // Stored in _optimizerHint as 1 or 0, so the flag travels with the other serialised
        // fields.
        _optimizerHint = (chaining ? 1 : 0);
    }

    /**
     * @return True if this command is chaining orders.
     */
    public boolean isChainingOrders()
    {
        // Any non-zero value counts, including one read from a stream.
        return _optimizerHint != 0;
    }

    /**
     * Defaults to 0, so a new command is not chaining until setChainingOrders is called.
     */
    private int _optimizerHint;

    /**
     * Computes the values of a new pair of orders from the original pair with
     * the delta applied.
     * <p>
     * Returns null if either original order is in state 'F'.
     */
    public OcoPairImpl computeReplacementOrderValues(OcoPairImpl pair)
    throws CommandUsageException
    {
        Order originalFirstOrder = pair.getLimitOrderValue();
        Order originalSecondOrder = pair.getStopOrderValue();

        // Each order's OCO set must hold exactly one PK, the other order's; a set of two, or one
        // naming a third order, fails here.
        if(originalFirstOrder.getOcos().size() != 1 ||
                !originalFirstOrder.getOcos().first().equals(originalSecondOrder.getPK())) {
            throw new CommandUsageException("firstOrder does not cancel the secondOrder");
        }

        if(originalSecondOrder.getOcos().size() != 1 ||
                !originalSecondOrder.getOcos().first().equals(originalFirstOrder.getPK())) {
            throw new CommandUsageException("secondOrder does not cancel the firstOrder");
        }

        // Checked only after the link checks, so an unlinked pair throws even when an order is in
        // state 'F'.
        if((originalFirstOrder.getState() == 'F') ||
                originalSecondOrder.getState() == 'F') {
            return null;
        }

        // The delta and reset work on clones, so the setters below are not called on the orders
        // inside the given pair.
        Order firstOrder = originalFirstOrder.clone();
        Order secondOrder = originalSecondOrder.clone();

        firstOrder._setLockingLevel(7);
        secondOrder._setLockingLevel(7);

        // Both clones drop their links to the original PKs and share this one set holding
        // OrderPK.get(0); the same instance is assigned to both.
        OrderPKSet ocos = new OrderPKSet(OrderPK.get(0));

        firstOrder.setOcos(ocos);
        secondOrder.setOcos(ocos);

        OcoPairImpl result = new OcoPairImpl(firstOrder, secondOrder);

        // The delta is applied before reset, so reset overwrites any field it clears even if the
        // delta had set it; the constructor's mask check limits what the delta may touch.
        _ocoDelta.applyTo(result);

        reset(firstOrder);
        reset(secondOrder);

        return result;
    }

    /**
     * Clears identity, session, timestamps, deals and order links so the clone carries none of the
     * original's. Source type becomes ' ' when the command was created manually and 'F' otherwise.
     */
    private Order reset(Order q)
    {
        q.setPK(null);
        q.setSession(null);
        q.setSourceType(_replacerIsManual ? ' ' : 'F');
        q.setCreatedTime(0);
        q.setPlacedTime(0);
        q.setFrozenTime(0);
        q.setDeals(null);
        q.setIfDoneParent(null);
        q.setReplacedOrder(null);
        q.setReplacedByOrder(null);

        // When chaining, the clone keeps the original's fill: an order filled 40 of 100 still
        // shows 40 filled and its average price, otherwise it shows 0 filled and a null average.
        if(!isChainingOrders()) {
            q.setFilledSize(DecimalValue.ZERO);
            q.setFilledCashSize(DecimalValue.ZERO);
            q.setAverageFillPrice(null);
        }

        return q;
    }

    public String getEventSummary(
        OcoPair originalPair, OcoPair replacementPair,
        final Room room, final User sourceUser, final Node sourceNode)
    {
        // Output looks like 'replace oco pair, field=value, ...; now <replacement summary>'; room,
        // user and node are only passed on to the replacement pair's summary.
        StringBuilder big = new StringBuilder();
        big.append("replace oco pair, ");
        getOcoDelta().appendFieldValues(big, getOcoDelta().getChanged(), ", ", "=");
        big.append("; now ");
        big.append(replacementPair.getSummary(room, sourceUser, sourceNode));
        return big.toString();
    }

    @Override
    public String toShortString()
    {
        // Shape: ReplaceOcoOrderCmd(firstOrder[PK ...],secondOrder[slot
        // n],field=value,...)@0x<identity hash>; the hash tells apart commands with the same
        // content.
        StringBuilder big = new StringBuilder(ReplaceOcoOrderCmd.class.getSimpleName() + "(");

        big.append("firstOrder[");
        appendPKorSlot(big, getFirstOrder(), getFirstExecutingCommandSlot()).append("]");

        big.append(",");

        big.append("secondOrder[");
        appendPKorSlot(big, getSecondOrder(), getSecondExecutingCommandSlot()).append("]");

        big.append(",");

        getOcoDelta().appendFieldValues(big, getOcoDelta().getChanged(), ",", "=");

        big.append(")");

        big.append("@0x");
        StringUtil.appendHexValue(big, System.identityHashCode(this));

        return big.toString();
    }

    private StringBuilder appendPKorSlot(StringBuilder big, OrderPK pk, int slot)
    {
        // The PK wins whenever it is set; otherwise the slot from the getter is printed, which may
        // be Integer.MIN_VALUE.
        if(pk != null) {
            return big.append("PK ").append(pk.getLockOrderMinor());
        }
        else {
            return big.append("slot ").append(slot);
        }
    }

    // =========================================================================
    // Externalizable Interface
    // =========================================================================

    public ReplaceOcoOrderCmd()
    { }

    /**
     * The transient tasks are not written; only their slots are. The order here must
     * match readExternal.
     */
    public void writeExternal(ObjectOutput out)
    throws IOException
    {
        IOUtil.writeObject(out, _firstOrder);
        // Written through the getter so a live task's current slot is captured in place of the
        // stored field.
        IOUtil.writePackedInt(out, getFirstExecutingCommandSlot());

        IOUtil.writeObject(out, _secondOrder);
        IOUtil.writePackedInt(out, getSecondExecutingCommandSlot());

        IOUtil.writeObject(out, _ocoDelta);

        out.writeBoolean(_replacerIsManual);

        IOUtil.writePackedInt(out, _optimizerHint);
    }

    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        // The tasks stay null after reading, so later slot getters return these stored values.
        _firstOrder = (OrderPK) IOUtil.readObject(in);
        _firstExecutingCommandSlot = IOUtil.readPackedInt(in);

        _secondOrder = (OrderPK) IOUtil.readObject(in);
        _secondExecutingCommandSlot = IOUtil.readPackedInt(in);

        _ocoDelta = (OcoDelta) IOUtil.readObject(in);

        _replacerIsManual = in.readBoolean();

        // Read last because writeExternal writes it last; every field here is read by position.
        _optimizerHint = IOUtil.readPackedInt(in);
    }

    // =========================================================================
    // PackedObject Externalization
    // =========================================================================

    void writePackedImpl(PackedDataSink out)
    throws IOException
    {
        OrderPK.PACKER.writePacked(out, _firstOrder);
        // Plain ints here while the Externalizable route uses packed ints, so each stream must be
        // read by its own route's reader.
        out.writeInt(getFirstExecutingCommandSlot());

        OrderPK.PACKER.writePacked(out, _secondOrder);
        out.writeInt(getSecondExecutingCommandSlot());

        OcoDelta.PACKER.writePacked(out, _ocoDelta);

        out.writeBoolean(_replacerIsManual);

        out.writeInt(_optimizerHint);
    }

    /**
     * Package-private; P.readPacked calls it once the presence flag shows a command follows.
     */
    ReplaceOcoOrderCmd(PackedDataSource in)
    throws IOException, ClassNotFoundException
    {
        _firstOrder = (OrderPK) OrderPK.PACKER.readPacked(in);
        _firstExecutingCommandSlot = in.readInt();

        _secondOrder = (OrderPK) OrderPK.PACKER.readPacked(in);
        _secondExecutingCommandSlot = in.readInt();

        _ocoDelta = (OcoDelta) OcoDelta.PACKER.readPacked(in);

        _replacerIsManual = in.readBoolean();

        _optimizerHint = in.readInt();
    }

    public static final P PACKER = new P();

    public Packer getPacker()
    {
        return PACKER;
    }

    public static class P extends AbstractPacker
    {
        public Object readPacked(PackedDataSource in)
        throws IOException, ClassNotFoundException
        {
            // A false flag means a null command was written and no fields follow.
            return in.readBoolean() ? new ReplaceOcoOrderCmd(in) : null;
        }

        public void writePacked(PackedDataSink out, Object o)
        throws IOException
        {
            if(o == null) {
                out.writeBoolean(false);
            }
            else {
                out.writeBoolean(true);
                ((ReplaceOcoOrderCmd) o).writePackedImpl(out);
            }
        }
    }

    // =========================================================================
    // DOMCustomRecreatable Implementation
    // =========================================================================

    public String defaultElementName()
    {
        return null;
    }

    /**
     * Element names written here must match the names the decoding constructor removes from the
     * element list.
     */
    public void encodeToElement(DOMEncoder encoder, Element e)
    {
        // A PK is null when its order is given by the executing command, whose slot is written.
        e.appendChild(encoder.encodeString("firstOrder", _firstOrder == null ? null : _firstOrder.toString()));
        e.appendChild(encoder.encodeInt("firstExecutingCommandSlot", getFirstExecutingCommandSlot()));

        e.appendChild(encoder.encodeString("secondOrder", _secondOrder == null ? null : _secondOrder.toString()));
        e.appendChild(encoder.encodeInt("secondExecutingCommandSlot", getSecondExecutingCommandSlot()));

        e.appendChild(encoder.encode("ocoDelta", OcoDelta.class, _ocoDelta));

        e.appendChild(encoder.encodeBoolean("replacerIsManual", _replacerIsManual));

        // The chaining flag is kept as the raw hint, so a decoded command keeps its
        // isChainingOrders result.
        e.appendChild(encoder.encodeInt("optimizerHint", _optimizerHint));
    }

    public static ReplaceOcoOrderCmd decodeFromElement(
        DOMDecoder decoder, DOMDecoder.ElementList elements)
    {
        return new ReplaceOcoOrderCmd(decoder, elements);
    }

    /**
     * Fields come back in the form encodeToElement wrote them; the tasks remain null.
     */
    ReplaceOcoOrderCmd(DOMDecoder decoder, DOMDecoder.ElementList elements)
    {
        // Rebuilds the PK from the string written by encodeToElement; a null string gives a null PK.
        final String firstOrder = decoder.decodeString(elements.remove("firstOrder"));
        // OrderPK.get must accept the string form produced by OrderPK.toString for this round trip
        // to work.
        _firstOrder = firstOrder == null ? null : OrderPK.get(firstOrder);
        _firstExecutingCommandSlot = decoder.decodeInt(
            elements.remove("firstExecutingCommandSlot"));

        final String secondOrder = decoder.decodeString(elements.remove("secondOrder"));
        _secondOrder = secondOrder == null ? null : OrderPK.get(secondOrder);
        _secondExecutingCommandSlot = decoder.decodeInt(
            elements.remove("secondExecutingCommandSlot"));

        _ocoDelta = (OcoDelta) decoder.decode(elements.remove("ocoDelta"), OcoDelta.class);

        _replacerIsManual = decoder.decodeBoolean(elements.remove("replacerIsManual"));

        _optimizerHint = decoder.decodeInt(elements.remove("optimizerHint"));
    }

    // =========================================================================
}
