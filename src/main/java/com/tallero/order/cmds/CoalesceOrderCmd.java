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
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * This command replaces one or more existing Orders with a single new Order
 * whose size is the combined remaining size plus a size delta.
 */
public class CoalesceOrderCmd
    extends AbstractOrderReplacementCmd
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(CoalesceOrderCmd.class);

    /**
     * Preset value for expirationTime or timeFrozen when it is to be copied
     * from the original order  
     */
    public static final long REUSE_ORIGINAL_EXPIRATION_TIME = -1;

    /** Positive values add size to the existing Order(s), negative values
      * subtract from it. Will change the order size.  */
    private DecimalValue _sizeDelta;

    /**
     * @param existingOrders all existing orders to replace, can be an empty
     *        set as long as <code>executingCommands</code> is not empty
     * @param executingCommands executing command tasks whose orders are
     *        replaced
     * @param sizeDelta amount the resting order size is to be increased (or
     *        decreased)
     * @param orderDelta other properties of the new order to be different
     *        from the same properties of each of the orders being replaced
     */
    public CoalesceOrderCmd(final OrderPKSet existingOrders,
                            final Collection<CommandTask> executingCommands,
                            final DecimalValue sizeDelta,
                            final OrderDelta orderDelta)
    {
        super(existingOrders, executingCommands, orderDelta);
        _sizeDelta = sizeDelta;
    }

    /**
     * Returns those Order properties that the order delta of this command
     * may change.
     */
    public long getMutableOrderProperties()
    {
        // Bitmask of properties the order delta may change; any other changed bit is rejected by
        // the base constructor.
        return 33054212069888L;
    }
    
    public DecimalValue getSizeDelta()
    {
        return _sizeDelta;
    }
    
    public Order computeReplacementOrderValue(final Collection<Order> orderValues)
        throws CommandUsageException
    {
        // The first order is the template. An empty collection fails here with
        // NoSuchElementException before adjustSize can check for it.
        Order result = getInitialReplacementOrderValue(orderValues.iterator().next());
        adjustSize(orderValues, _sizeDelta, result);
        return result;
    }
    
    public String getEventSummary(final Collection<Order> orderValues,
                                  final Order result,
                                  final Room room,
                                  final User accessUser,
                                  final Node node)
    {
        final StringBuilder sb = new StringBuilder();
        
        sb.append("coalesce orders ");
        
        for (Order order: orderValues) {
            // Keys are appended with no separator between them, for example "#12#15".
            sb.append('#').append(order.getPK().getLockOrderMinor());
        }
        if (getOrderDelta().getChanged() != 0) {
            sb.append(", ");
            
            getOrderDelta().appendFieldValues(sb, getOrderDelta().getChanged(), ", ", "=");
        }
        
        // A null result is reported as no remaining unfrozen size.
        if (result == null) {
            sb.append("; no remaining unfrozen size");
        } else {
            String info = result.getSummary(room, accessUser, node);
            sb.append("; now ").append(info);
        }
        
        return sb.toString();
    }
    
    @Override
    public String toShortString()
    {
        StringBuilder sb = new StringBuilder(200);
        sb.append("CoalesceOrderCmd(");
        sb.append("PKs[").append(getExistingOrders().size()).append("],");
        sb.append("slots[").append(getExecutingCommandSlots().length).append("],");
        sb.append("sizeDelta=").append(getSizeDelta()).append(",");
        getOrderDelta().appendFieldValues(sb, getOrderDelta().getChanged(), ",", "=");
        sb.append(")@0x");
        // The identity hash tells apart instances with equal contents.
        StringUtil.appendHexValue(sb, System.identityHashCode(this));
        return sb.toString();
    }

    /**
     * Required as public for Externalizable and used by the packer and DOM decoding.
     */
    public CoalesceOrderCmd()
    {
        // nothing to do
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Base fields come first, then the size delta, the same order readExternal uses.
        super.writeExternal(out);
        IOUtil.writeObject(out, _sizeDelta);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        _sizeDelta = (DecimalValue) IOUtil.readObject(in);
    }

    static void writePackedImpl(final PackedDataSink out, final CoalesceOrderCmd value)
        throws IOException
    {
        // The leading boolean marks null, so readPackedImpl returns null without reading any
        // fields.
        if (value == null) {
            out.writeBoolean(false);
            return;
        }
        out.writeBoolean(true);
        
        // Base fields come before the size delta, in the same order readPackedImpl reads them.
        value.writePackedFields(out);
        
        DecimalValue.PACKER.writePacked(out, value._sizeDelta);
    }
    
    static CoalesceOrderCmd readPackedImpl(final PackedDataSource in)
        throws IOException, ClassNotFoundException
    {
        if (!in.readBoolean()) {
            return null;
        }
        
        CoalesceOrderCmd result = new CoalesceOrderCmd();
        
        result.readPackedFields(in);
        
        result._sizeDelta = (DecimalValue) DecimalValue.PACKER.readPacked(in);
        
        return result;
    }
    
    public static final P PACKER = new P();
    
    public Packer getPacker() {
        return PACKER;
    }

    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource in)
            throws IOException, ClassNotFoundException
        {
            return CoalesceOrderCmd.readPackedImpl(in);
        }

        public void writePacked(PackedDataSink out, Object value)
            throws IOException
        {
            CoalesceOrderCmd.writePackedImpl(out, (CoalesceOrderCmd) value);
        }
    }

    @Override
    public void encodeToElement(DOMEncoder de, Element domElement)
    {
        super.encodeToElement(de, domElement);
        
        domElement.appendChild(de.encodeDecimalValue("sizeDelta", _sizeDelta));
    }
    
    public static CoalesceOrderCmd decodeFromElement(DOMDecoder de, DOMDecoder.ElementList fieldNodes)
    {
        CoalesceOrderCmd result = new CoalesceOrderCmd();
        // The base decoding removes its elements first, so only sizeDelta is left for this class.
        result.startDecoding(de, fieldNodes);
        
        result._sizeDelta = de.decodeDecimalValue(fieldNodes.remove("sizeDelta"));
        
        return result;
    }
}
