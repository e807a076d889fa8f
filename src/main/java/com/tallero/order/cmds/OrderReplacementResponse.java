/*
 * Holds the outcome of an order replacement: the previous order values and the replacement order
 * value. Externalization writes and reads both fields. The packed codec writes only a presence
 * flag and the replacement order, using OrderImpl's packer. A packed round trip therefore restores
 * only the replacement order and leaves the previous values as the empty list set by the field
 * initializer.
 */
package com.tallero.order.cmds;

import com.tallero.order.Order;
import com.tallero.order.OrderImpl;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMPrintable;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Response of an order replacement, holding the previous order values and the replacement
 * order value.
 *
 */
public class OrderReplacementResponse implements WireCompatible, Externalizable, DOMPrintable, Packable {
	private static final long serialVersionUID = SerialVersionHelper.getUID(OrderReplacementResponse.class);

	/**
	 * Starting from an empty list means instances from either constructor return an empty view
	 * rather than failing on null; readExternal replaces this list.
	 */
	private Collection<Order> _previousOrderValues = new ArrayList<Order>();
	private Order _replacementOrderValue;

	/**
	 * Constructs a new response with the given replacement order value.
	 * 
	 * @param replacementOrderValue
	 *            The replacement order value.
	 */
	public OrderReplacementResponse(Order replacementOrderValue) {
		_replacementOrderValue = replacementOrderValue;
	}

	/**
	 * @return the previous order values.
	 */
	public Collection<Order> getPreviousOrderValues() {
		// The cast relies on the field holding a List, which holds for the initializer; whatever
		// readExternal installs must be a List too, or this cast fails.
		return Collections.unmodifiableList((List<Order>) _previousOrderValues);
	}

	/**
	 * @return the replacement order value.
	 */
	public Order getReplacementOrderValue() {
		return _replacementOrderValue;
	}

	/**
	 * Constructor used only by deserialization codecs.
	 */
	public OrderReplacementResponse() {
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		IOUtil.writeObject(out, _previousOrderValues);
		IOUtil.writeObject(out, _replacementOrderValue);
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the same order writeExternal wrote: previous values, then the replacement
		// order.
		_previousOrderValues = (Collection<Order>) IOUtil.readObject(in);
		_replacementOrderValue = (Order) IOUtil.readObject(in);
	}

	public static class P extends AbstractPacker {
		@Override
		public Object readPacked(PackedDataSource packedDataSource) throws IOException, ClassNotFoundException {
			if (!packedDataSource.readBoolean()) {
				return null;
			}
			// Instances come from the protected newInstance hook, so a subclass packer can return
			// its own response type.
			OrderReplacementResponse replacementResponse = newInstance();
			replacementResponse._replacementOrderValue = (Order) OrderImpl.PACKER.readPacked(packedDataSource);
			return replacementResponse;
		}

		protected OrderReplacementResponse newInstance() {
			return new OrderReplacementResponse();
		}

		protected void verifyExactClass(Object obj) {
			verifyExactClass(obj, OrderReplacementResponse.class);
		}

		@Override
		public void writePacked(PackedDataSink packedDataSink, Object obj) throws IOException {
			if (obj == null) {
				packedDataSink.writeBoolean(false);
				return;
			}
			packedDataSink.writeBoolean(true);
			OrderReplacementResponse replacementResponse = (OrderReplacementResponse) obj;
			// Only the replacement value is packed, so previous order values never reach the
			// packed stream.
			OrderImpl.PACKER.writePacked(packedDataSink, replacementResponse.getReplacementOrderValue());
		}
	}

	public static final P PACKER = new P();

	public Packer getPacker() {
		return PACKER;
	}

	@Override
	public String toString() {
		return XMLUtil.toDebugString(this, 2);
	}

}
