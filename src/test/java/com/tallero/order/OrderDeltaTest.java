/*
 * Checks OrderDelta from end to end. A delta taken between an order and a changed clone flags
 * exactly the changed properties, and applying it to a copy of the first order reproduces the
 * clone. Joining it with a newer delta merges both sets of flags, and the newer value wins where
 * both deltas set one. The joined delta then comes back equal after packing, Java serialization
 * and DOM encoding.
 */
package com.tallero.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tallero.cbo.TalleroIOUtil;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.ByteBufferDataSink;
import com.sydatro.nio.ByteBufferDataSource;
import com.sydatro.util.IOUtil;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.nio.ByteBuffer;

import org.junit.Test;

public class OrderDeltaTest
{
	@Test
	public void deltaBetweenOrdersAppliesJoinsAndRoundTrips() throws Exception
	{
		TalleroIOUtil.initialize();
		OrderImpl first = new OrderImpl();
		first.setPK(OrderPK.get(7));
		first.setSymbol("EUR/USD");
		first.setSize(new DecimalValue("1000000"));
		first.setPrice(new DecimalValue("1.2345"));
		// a server update changes only non-const properties of a WRITE-level copy
		Order second = first.clone();
		second.setState('P');
		second.setFilledSize(new DecimalValue("400000"));

		OrderDelta delta = new OrderDelta(first, second);
		// getChanged is a bit mask, so this exact match also proves that no other property was
		// flagged, even though symbol, size and price are present on both orders.
		assertEquals(OrderDelta.STATE_CHANGED | OrderDelta.FILLED_SIZE_CHANGED, delta.getChanged());
		Order applied = first.clone();
		// applyTo writes into the order it is given, so a fresh clone of first is used and first
		// stays untouched for the join below.
		delta.applyTo(applied);
		assertEquals(second, applied);

		// the newer delta wins for state, the older one still carries the filled size
		OrderDelta joined = (OrderDelta) delta.join(OrderDelta.NO_CHANGE
			.withSetState('F').withSetAverageFillPrice(new DecimalValue("1.2350")));
		// The joined mask is the union of both deltas' masks: state and filled size from the older
		// delta, plus average fill price from the newer one.
		assertEquals(OrderDelta.STATE_CHANGED | OrderDelta.FILLED_SIZE_CHANGED
			| OrderDelta.AVERAGE_FILL_PRICE_CHANGED, joined.getChanged());
		assertEquals('F', joined.getNewState());
		assertEquals(new DecimalValue("400000"), joined.getNewFilledSize());
		assertFalse(joined.equals(delta));

		ByteBufferDataSink sink = new ByteBufferDataSink(ByteBuffer.allocate(16), true);
		OrderDelta.PACKER.writePacked(sink, joined);
		ByteBuffer packed = sink.getBuffer();
		// The flip turns the written bytes into readable ones, setting the limit to the written
		// position and the position to zero, so readPacked sees exactly what writePacked produced.
		packed.flip();
		assertEquals(joined, OrderDelta.PACKER.readPacked(new ByteBufferDataSource(packed)));

		assertEquals(joined, IOUtil.deserialize(IOUtil.serialize(joined)));

		Object decoded = DOMDecoder.decode(DOMEncoder.encodeToDocument(joined));
		assertEquals(joined, decoded);
	}
}
