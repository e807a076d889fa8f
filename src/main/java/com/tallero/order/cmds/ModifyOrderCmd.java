/*
 * Modifies exactly one order, identified either directly by its PK or through the slot of a
 * command task that is still executing. The target and an OrderDelta are handed to the replacement
 * base class, which holds the existing orders, the executing tasks and the delta.
 * computeReplacementOrderValue takes the first previous order value and passes it to the base's
 * initial replacement logic. getEventSummary and toShortString render the target and the changed
 * delta fields. All serialization is delegated to the base: externalization directly, packing
 * through writePackedFields and readPackedFields behind a presence flag, and XML decoding through
 * startDecoding on a fresh instance.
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
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * A command that modifies a single existing order.
 *
 */
public class ModifyOrderCmd extends AbstractOrderReplacementCmd {
    private static final long serialVersionUID = SerialVersionHelper.getUID(ModifyOrderCmd.class);

    /**
     * Constructs an instance of this class applying the delta to the specified order.
     *
     * @param existingOrder specifies the {@link OrderPK} instance of the order to mutate
     * @param orderDelta    specifies the updates to apply to the {@code existingOrder}
     */
    public ModifyOrderCmd(OrderPK existingOrder, OrderDelta orderDelta) {
        // Wraps the single PK in a set and passes no executing tasks, so the target is known up
        // front.
        super(new OrderPKSet(existingOrder), Collections.emptyList(), orderDelta);
    }

    /**
     * Constructs an instance of this class that modifies the order of the given executing command task.
     *
     * @param createOrderCmd   specifies the executing command task whose order is modified.
     * @param modifyOrderDelta specifies the changes to the order's parameters like quantity or price.
     */
    public ModifyOrderCmd(CommandTask createOrderCmd, OrderDelta modifyOrderDelta) {
        // Passes an empty PK set and a single task, so the target order is reached through that
        // task rather than by PK.
        super(OrderPKSet.EMPTY, Collections.singleton(createOrderCmd), modifyOrderDelta);
    }

    @Override
    public long getMutableOrderProperties() {
        return 33054212071168L;
    }


    @Override
    public boolean isChainingOrders() {
        return true;
    }

    @Override
    public Order computeReplacementOrderValue(Collection<Order> previousOrderValues)
            throws CommandUsageException {
        // Uses only the first previous value, because both constructors target one order; an empty
        // collection makes iterator().next() throw NoSuchElementException, and any extra elements
        // are ignored.
        return getInitialReplacementOrderValue(previousOrderValues.iterator().next());
    }

    @Override
    public String getEventSummary(Collection<Order> previousOrderValues,
                                  Order replacementOrderValue, Room room, User user, Node destinationNode) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("modify order ");
        // Appends each lock-order minor with no separator, so two previous values 17 and 18 give
        // "modify order #17#18".
        for (Order orderValue : previousOrderValues) {
            stringBuilder.append('#');
            stringBuilder.append(orderValue.getPK().getLockOrderMinor());
        }
        // A changed mask of zero means no delta field was set, so no field list is appended;
        // otherwise the fields come out joined by ", " with "=" passed as the value separator.
        if (getOrderDelta().getChanged() != 0) {
            stringBuilder.append(", ");
            getOrderDelta().appendFieldValues(stringBuilder, getOrderDelta().getChanged(), ", ", "=");
        }
        // A null replacement value is reported as having no remaining unfrozen size and ends the
        // summary early, so the "; now" part is never built from null.
        if (replacementOrderValue == null) {
            stringBuilder.append("; no remaining unfrozen size");
            return stringBuilder.toString();
        }
        String currentTextualValue = replacementOrderValue.getSummary(room, user, destinationNode);
        stringBuilder.append("; now ");
        stringBuilder.append(currentTextualValue);
        return stringBuilder.toString();
    }

    @Override
    public String toShortString() {
        StringBuilder stringBuilder = new StringBuilder(200);
        stringBuilder.append("ModifyOrderCmd(");
        // An empty existing-order set means the command was built from a command task, so the
        // first executing slot is shown instead of a PK.
        if (getExistingOrders().isEmpty()) {
            stringBuilder.append("slot=").append(getExecutingCommandSlots()[0]);
        } else {
            stringBuilder.append(getExistingOrders().first().getLockOrderMinor());
        }
        stringBuilder.append(", ");
        getOrderDelta().appendFieldValues(stringBuilder, getOrderDelta().getChanged(), ",", "=");
        stringBuilder.append(")");
        stringBuilder.append("@0x");
        // The identity hash tells apart instances whose targets and deltas print identically.
        StringUtil.appendHexValue(stringBuilder, System.identityHashCode(this));
        return stringBuilder.toString();
    }

    /**
     * Constructor used only by deserialization codecs.
     */
    public ModifyOrderCmd() {
    }

    /**
     * No fields of its own exist, so the base class writes and reads the whole state.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }

    /**
     * Writes a presence flag before the base's packed fields; readPackedImpl reads the flag first
     * and returns null when it is false.
     */
    static void writePackedImpl(PackedDataSink out, ModifyOrderCmd obj) throws IOException {
        if (obj == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            obj.writePackedFields(out);
        }
    }

    static ModifyOrderCmd readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
        if (!in.readBoolean()) {
            return null;
        }
        // Builds through the no-arg constructor and lets the base fill every field from the
        // stream.
        ModifyOrderCmd obj = new ModifyOrderCmd();
        obj.readPackedFields(in);
        return obj;
    }

    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource packedDataSource)
                throws IOException, ClassNotFoundException {
            return readPackedImpl(packedDataSource);
        }

        public void writePacked(PackedDataSink packedDataSink, Object obj) throws IOException {
            writePackedImpl(packedDataSink, (ModifyOrderCmd) obj);
        }
    }

    public static final P PACKER = new P();

    public Packer getPacker() {
        return PACKER;
    }

    public void encodeToElement(DOMEncoder domEncoder, Element element) {
        super.encodeToElement(domEncoder, element);
    }

    /**
     * startDecoding on a fresh instance fills the base state from the element list.
     */
    public static ModifyOrderCmd decodeFromElement(DOMDecoder domDecoder, DOMDecoder.ElementList elementList) {
        ModifyOrderCmd instance = new ModifyOrderCmd();
        instance.startDecoding(domDecoder, elementList);
        return instance;
    }
}
