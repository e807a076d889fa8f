/*
 * Round-trips two immutable string lists and one int list through three encodings and checks that
 * each copy equals the original and keeps its exact class. The three encodings are the Packable
 * packer over a byte buffer, IOUtil serialization and DOM XML encoding. TalleroIOUtil.initialize
 * runs once before any of them.
 */
package com.sydatro.map;

import static org.junit.Assert.assertEquals;

import com.tallero.cbo.TalleroIOUtil;
import com.sydatro.nio.ByteBufferDataSink;
import com.sydatro.nio.ByteBufferDataSource;
import com.sydatro.nio.Packable;
import com.sydatro.util.IOUtil;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ImmutableListTest
{
	@Test
	public void listsComeBackEqualFromPackerSerializerAndXml() throws Exception
	{
		TalleroIOUtil.initialize();
		Object[] lists = {
			new ImmutableStringList(new String[] {"EUR/USD", "GBP/USD", "USD/JPY"}),
			new ImmutableStringList(new String[] {"EUR/USD"}),
			new ImmutableIntList().withSet(0, 3).withSet(2, 9)};
		for (Object list : lists) {
			ByteBufferDataSink sink = new ByteBufferDataSink(ByteBuffer.allocate(16), true);
			((Packable) list).getPacker().writePacked(sink, list);
			ByteBuffer packed = sink.getBuffer();
			// flip makes the written bytes the readable region, so the source starts at the first
			// packed byte instead of the write position.
			packed.flip();
			Object unpacked = ((Packable) list).getPacker().readPacked(new ByteBufferDataSource(packed));
			assertEquals(list, unpacked);
			// The class check catches a copy that compares equal but comes back as another list
			// type.
			assertEquals(list.getClass(), unpacked.getClass());

			Object deserialized = IOUtil.deserialize(IOUtil.serialize(list));
			assertEquals(list, deserialized);
			assertEquals(list.getClass(), deserialized.getClass());

			Object decoded = DOMDecoder.decode(DOMEncoder.encodeToDocument(list));
			assertEquals(list, decoded);
			assertEquals(list.getClass(), decoded.getClass());
		}
	}
}
