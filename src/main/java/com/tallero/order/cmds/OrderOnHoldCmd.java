package com.tallero.order.cmds;

import com.tallero.order.OrderPK;
import com.sydatro.client.AbstractCommand;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Puts an order on hold or releases it from hold.
 *
 */
public class OrderOnHoldCmd extends AbstractCommand implements FreezeOrdersCmd.Subcommand, Packable, Externalizable {
	private static final long serialVersionUID = SerialVersionHelper.getUID(OrderOnHoldCmd.class);

	private OrderPK _order;
	private boolean _onHold;

	/**
	 * Constructs an instance of this class with specifying the PK of the order to be put on-hold
	 * or not.
	 * 
	 * @param order
	 *            specifies the {@link OrderPK} of the order to hold or not.
     * @param onHold specifies whether the order must be on-hold or not.
	 */
	public OrderOnHoldCmd(OrderPK order, boolean onHold) {
		// Only this constructor rejects a null PK. Both decode paths assign the fields directly.
		if (order == null) {
			throw new IllegalArgumentException("At least one order PK is required");
		}
		_order = order;
		_onHold = onHold;
	}

	/**
	 * Returns the {@link OrderPK} from the order to put on-hold/release from hold.
     *
	 * @return the {@link OrderPK} from the order to put on-hold/release from hold.
	 */
	public OrderPK getOrder() {
		return _order;
	}

	/**
	 * Returns whether to put the order on-hold or not.
     *
	 * @return the new on-hold state
	 */
	public boolean getOnHold() {
		return _onHold;
	}

	@Override
	public String toShortString() {
		StringBuilder stringBuilder = new StringBuilder(200);
		StringUtil.appendShortClassName(stringBuilder, getClass(), null);
		stringBuilder.append('[').append(_order).append(',').append(_onHold);
		stringBuilder.append("]");
		stringBuilder.append("@0x");
		StringUtil.appendHexValue(stringBuilder, System.identityHashCode(this));
		return stringBuilder.toString();
	}

	/**
	 * Constructor used only by deserialization codecs.
	 */
	public OrderOnHoldCmd() {
	}

	/**
	 * The PK is written first, then the flag, and readExternal must read them in the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		IOUtil.writeObject(out, _order);
		out.writeBoolean(_onHold);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		_order = (OrderPK) IOUtil.readObject(in);
		_onHold = in.readBoolean();
	}

	public static class P extends AbstractPacker {
		public Object readPacked(PackedDataSource packedDataSource) throws IOException, ClassNotFoundException {
			return readPackedImpl(packedDataSource);
		}

		public void writePacked(PackedDataSink packedDataSink, Object obj) throws IOException {
			writePackedImpl(packedDataSink, (OrderOnHoldCmd) obj);
		}
	}

	/**
	 * Packed form: a presence flag, then the PK through OrderPK.PACKER, then the on-hold flag.
	 */
	static void writePackedImpl(PackedDataSink out, OrderOnHoldCmd obj) throws IOException {
		if (obj == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			OrderPK.PACKER.writePacked(out, obj._order);
			out.writeBoolean(obj._onHold);
		}
	}

	static OrderOnHoldCmd readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
		if (!in.readBoolean()) {
			return null;
		}
		// The no-arg constructor skips the null check, so the PK is set straight from the stream.
		OrderOnHoldCmd obj = new OrderOnHoldCmd();
		obj._order = (OrderPK) OrderPK.PACKER.readPacked(in);
		obj._onHold = in.readBoolean();
		return obj;
	}

	public static final P PACKER = new P();

	public Packer getPacker() {
		return PACKER;
	}
}
