package com.tallero.order.cmds;

import com.tallero.order.OrderPK;
import com.tallero.order.OrderPKSet;
import com.sydatro.client.AbstractCommand;
import com.sydatro.client.Command;
import com.sydatro.client.CommandTask;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.HashMapPacker;
import com.sydatro.nio.IntArrayPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.DOMPrintable;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Command that freezes the given orders while an enclosed subcommand executes.
 *
 */
public class FreezeOrdersCmd extends AbstractCommand implements Packable, Externalizable,
        DOMCustomRecreatable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(FreezeOrdersCmd.class);
    /**
     * The enclosed command to execute while all orders are frozen.
     */
    public static interface Subcommand extends Command {
    }

    /**
     * Rich response value including information about each modified order
     * and the original executed command's result.
     */
    public static class Response implements WireCompatible, Externalizable, Packable, DOMPrintable {
        private static final long serialVersionUID = SerialVersionHelper.getUID(Response.class);
        private Map<OrderPK, DecimalValue>
                _filledSizeByOrder;
        /**
         * This field is transient and no codec writes it, so every read path must rebuild it from
         * _filledSizeByOrder.
         */
        private transient Map<OrderPK,
                DecimalValue> _publicFilledSizeByOrder;
        private Object _subcommandResult;

        /**
         * Constructs a new response wrapping around the provided subcommand result.
         *
         * @param filledSizeByOrder specifies the new total quantity filled for each order affected
         *     by the command execution
         * @param subcommandResult specifies the result of the original command executed
         *     as subcommand
         */
        public Response(Map<OrderPK, DecimalValue> filledSizeByOrder, Object subcommandResult) {
            //make defensive copy from mutable instances
            _filledSizeByOrder = new HashMap<>(filledSizeByOrder);
            // This read-only view wraps the private copy. Callers of getFilledSizeByOrder cannot
            // change the response, and later changes to the caller's map do not show. A null map
            // makes the copy throw NullPointerException.
            _publicFilledSizeByOrder = Collections.unmodifiableMap(_filledSizeByOrder);
            _subcommandResult = subcommandResult;
        }

        /**
         * Returns the response of the subcommand executed while all previous orders
         * were frozen.
         *
         * @return the response of the subcommand executed while all previous orders
         *     were frozen
         */
        public Object getSubcommandResult() {
            return _subcommandResult;
        }

        /**
         * Returns the total filled sizes for all orders affected by the command execution.
         *
         * @return the total filled sizes for all orders affected by the command execution
         */
        public Map<OrderPK, DecimalValue> getFilledSizeByOrder() {
            return _publicFilledSizeByOrder;
        }

        @Override
        public String toString() {
            return XMLUtil.toDebugString(this, 2);
        }

        /**
         * Constructor used only by deserialization codecs.
         */
        public Response() {
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            IOUtil.writeObject(out, _filledSizeByOrder);
            IOUtil.writeObject(out, _subcommandResult);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            _filledSizeByOrder = (Map<OrderPK, DecimalValue>) IOUtil.readObject(in);
            // The view is rebuilt here because it is transient. The map read from the stream must
            // not be null.
            _publicFilledSizeByOrder = Collections.unmodifiableMap(_filledSizeByOrder);
            _subcommandResult = IOUtil.readObject(in);
        }

        private static final Packer
                mapPacker =
                new HashMapPacker(OrderPK.PACKER, false, DecimalValue.PACKER, false);

        /**
         * Packed form: the filled-size map first, then the subcommand result as a shared
         * reference. writePackedImpl writes the fields in the same order.
         */
        Response(PackedDataSource in) throws IOException, ClassNotFoundException {
            _filledSizeByOrder = (Map<OrderPK, DecimalValue>) mapPacker.readPacked(in);
            _publicFilledSizeByOrder = Collections.unmodifiableMap(_filledSizeByOrder);
            _subcommandResult = in.readSharedRef(GenericPacker.INSTANCE);
        }

        void writePackedImpl(PackedDataSink out) throws IOException {
            mapPacker.writePacked(out, _filledSizeByOrder);
            out.writeSharedRef(GenericPacker.INSTANCE, _subcommandResult);
        }

        public static class P extends AbstractPacker {
            public Object readPacked(PackedDataSource packedDataSource)
                    throws IOException, ClassNotFoundException {
                if (!packedDataSource.readBoolean()) {
                    return null;
                }
                return new Response(packedDataSource);
            }

            public void writePacked(PackedDataSink packedDataSink, Object obj) throws IOException {
                if (obj == null) {
                    packedDataSink.writeBoolean(false);
                } else {
                    packedDataSink.writeBoolean(true);
                    ((Response) obj).writePackedImpl(packedDataSink);
                }
            }
        }

        public static final P PACKER = new Response.P();

        public Packer getPacker() {
            return PACKER;
        }
    }

    private OrderPKSet _orders;
    /**
     * This field is transient and left out of both binary codecs, so after those it stays EMPTY.
     * Only the XML form carries it, and only when it is non-empty.
     */
    private transient OrderPKSet _ordersFromSlots = OrderPKSet.EMPTY;
    /**
     * Executing command tasks other than the one executing this command.
     */
    private transient Collection<CommandTask> _executingCommandTasks;
    /**
     * Set only by the three decode paths. While it is null, slots are taken from
     * _executingCommandTasks, which is itself null after decoding.
     */
    private int[] _executingCommandSlots;

    private Subcommand _subcommand;

    /**
     * Constructs an instance of this class with specifying the PKs of all orders to freeze.
     *
     * @param orders specifies all the {@link OrderPK} instances that must be frozen before
     *               the given subcommand is executed.
     * @param executingCommandTasks specifies the set of executing command tasks other than
     *                              the one that is currently on the call stack
     * @param subcommand the subcommand to execute once all previous orders have been frozen
     */
    public FreezeOrdersCmd(OrderPKSet orders, Collection<CommandTask> executingCommandTasks,
                           Subcommand subcommand) {
        // A null PK set is stored as EMPTY, so size and encoding calls need no null check.
        _orders = orders == null ? OrderPKSet.EMPTY : orders;
        // Tasks are copied into a new list, so later changes to the caller's collection do not
        // affect this command. Null or empty input becomes an empty set.
        if (executingCommandTasks == null || executingCommandTasks.size() == 0) {
            _executingCommandTasks = Collections.emptySet();
        } else {
            _executingCommandTasks = new ArrayList<CommandTask>(executingCommandTasks);
        }
        _subcommand = subcommand;
    }

    /**
     * Returns all the PKs of all orders specified as frozen
     * when this command executes.
     *
     * @return all the PKs of all orders specified as frozen
     * when this command executes
     */
    public OrderPKSet getOrders() {
        return _orders;
    }

    /**
     * Returns the orders frozen through the executing command slots.
     *
     * @return the orders frozen through the executing command slots
     */
    public OrderPKSet getOrdersFromSlots() {
        return _ordersFromSlots;
    }

    /**
     * Specifies the orders frozen through the executing command slots.
     *
     * @param ordersFromSlots the orders frozen through the executing command slots
     */
    public void setOrdersFromSlots(OrderPKSet ordersFromSlots) {
        _ordersFromSlots = ordersFromSlots;
    }

    /**
     * Returns the collection of executing command tasks other than the one that is executing this command
     *
     * @return the collection of executing command tasks other than the one that is executing this command
     */
    public Collection<CommandTask> getExecutingCommandTasks() {
        return _executingCommandTasks;
    }

    /**
     * Returns the array of slots of all executing command tasks other than the one that is executing
     * this command.
     *
     * @return the array of slots of all executing command tasks other than the one that is executing
     * this command.
     */
    public int[] getExecutingCommandSlots() {
        // An instance built from tasks derives the slots anew on every call, as a fresh array. A
        // decoded instance returns its decoded array itself. For example, tasks in slots 3 and 7
        // give {3, 7}.
        if (_executingCommandSlots == null) {
            int[] slots = new int[_executingCommandTasks.size()];
            if (slots.length > 0) {
                int i = 0;
                for (CommandTask commandTask : _executingCommandTasks) {
                    slots[i++] = commandTask.getSlot();
                }
            }
            return slots;
        } else {
            return _executingCommandSlots;
        }
    }

    /**
     * Returns the subcommand executed after all previous orders have been frozen.
     *
     * @return the subcommand executed after all previous orders have been frozen
     */
    public Subcommand getSubcommand() {
        return _subcommand;
    }

    /**
     * Constructor used only by deserialization codecs.
     */
    public FreezeOrdersCmd() {
    }

    /**
     * Slots are written in place of the transient tasks. readExternal reads orders, slots and
     * subcommand in this order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtil.writeObject(out, _orders);
        IOUtil.writeObject(out, getExecutingCommandSlots());
        IOUtil.writeObject(out, _subcommand);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        _orders = (OrderPKSet) IOUtil.readObject(in);
        _executingCommandSlots = (int[]) IOUtil.readObject(in);
        _subcommand = (Subcommand) IOUtil.readObject(in);
    }

    FreezeOrdersCmd(PackedDataSource in) throws IOException, ClassNotFoundException {
        _orders = (OrderPKSet) OrderPKSet.PACKER.readPacked(in);
        _executingCommandSlots = (int[]) in.readSharedRef(IntArrayPacker.INSTANCE);
        _subcommand = (Subcommand) in.readSharedRef(GenericPacker.INSTANCE);
    }

    void writePackedImpl(PackedDataSink out) throws IOException {
        OrderPKSet.PACKER.writePacked(out, _orders);
        out.writeSharedRef(IntArrayPacker.INSTANCE, getExecutingCommandSlots());
        out.writeSharedRef(GenericPacker.INSTANCE, _subcommand);
    }

    /**
     * A leading false flag stands for null. Only a true flag is followed by the fields.
     */
    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource packedDataSource)
                throws IOException, ClassNotFoundException {
            if (!packedDataSource.readBoolean()) {
                return null;
            }
            return new FreezeOrdersCmd(packedDataSource);
        }

        public void writePacked(PackedDataSink packedDataSink, Object obj) throws IOException {
            if (obj == null) {
                packedDataSink.writeBoolean(false);
            } else {
                packedDataSink.writeBoolean(true);
                ((FreezeOrdersCmd) obj).writePackedImpl(packedDataSink);
            }
        }
    }

    public static final P PACKER = new P();

    public Packer getPacker() {
        return PACKER;
    }

    public String defaultElementName() {
        return null;
    }

    public void encodeToElement(DOMEncoder domEncoder, Element element) {
        element.appendChild(domEncoder.encodeString("orders", _orders.toString()));
        // This element is left out when empty, and the decoder then keeps the EMPTY default.
        if (!_ordersFromSlots.isEmpty()) {
            element.appendChild(domEncoder.encodeString("ordersFromSlots", _ordersFromSlots.toString()));
        }
        // Slots are joined with commas: {3, 7} gives "3,7", and no slots give an empty string.
        StringBuilder commandSlotsList = new StringBuilder();
        int[] slots = getExecutingCommandSlots();
        for (int i = 0; i < slots.length; i++) {
            if (i > 0) {
                commandSlotsList.append(',');
            }
            commandSlotsList.append(slots[i]);
        }
        element.appendChild(domEncoder.encodeString("executingCommandSlots",
                commandSlotsList.toString()));
        element.appendChild(domEncoder.encode("subcommand", _subcommand));
    }

    public static FreezeOrdersCmd decodeFromElement(
            DOMDecoder domDecoder, DOMDecoder.ElementList elementList) {
        return new FreezeOrdersCmd(domDecoder, elementList);
    }

    FreezeOrdersCmd(DOMDecoder domDecoder, DOMDecoder.ElementList elementList) {
        _orders = new OrderPKSet(domDecoder.decodeString(elementList.remove("orders")));
        if (elementList.peek("ordersFromSlots") != null) {
            _ordersFromSlots = new OrderPKSet(domDecoder.decodeString(elementList.remove("ordersFromSlots")));
        }
        String commaSeparated = domDecoder.decodeString(elementList.remove("executingCommandSlots"));
        // An empty string must map to a zero-length array. "".split(",") yields one empty part,
        // which Integer.parseInt would reject.
        if (commaSeparated.length() == 0) {
            _executingCommandSlots = new int[0];
        } else {
            String[] parts = commaSeparated.split(",");
            int[] array = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // A part that is not a decimal integer throws NumberFormatException.
                array[i] = Integer.parseInt(parts[i]);
            }
            _executingCommandSlots = array;
        }
        _subcommand = (Subcommand) domDecoder.decode(elementList.remove("subcommand"));
    }

    @Override
    public String toShortString() {
        StringBuilder toString = new StringBuilder(200);
        toString.append("FreezeOrdersCmd(");
        toString.append("PKs[").append(getOrders().size()).append("],");
        toString.append("slots[").append(getExecutingCommandSlots().length).append("]");
        toString.append(")");
        toString.append("@0x");
        // The identity hash tells apart instances that print the same PK and slot counts.
        StringUtil.appendHexValue(toString, System.identityHashCode(this));
        toString.append("->").append(getSubcommand());
        return toString.toString();
    }
}
