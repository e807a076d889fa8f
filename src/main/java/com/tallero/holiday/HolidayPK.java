package com.tallero.holiday;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class HolidayPK
		extends AbstractPrimaryKey
{
	private static final long serialVersionUID
			= SerialVersionHelper.getUID(HolidayPK.class);

	/**
	 * Used both in the constructor and by getLockOrderMajor(); the two must stay equal.
	 */
	public static final int LOCK_ORDER_MAJOR = 230;

	public static class Factory
			extends AbstractFactory
	{
		protected AbstractPrimaryKey newInstance(int packed)
		{
			return new HolidayPK(packed);
		}
	}

	public static final Factory FACTORY = new Factory();

	public static HolidayPK get(int packed)
	{
		return (HolidayPK) FACTORY.get(packed, null);
	}

	public static HolidayPK get(final String asString)
			throws NumberFormatException
	{
		return (HolidayPK) FACTORY.get(asString);
	}

	HolidayPK(int packed)
	{
		super(LOCK_ORDER_MAJOR, packed);
	}

	// implement AbstractPrimaryKey.getLockOrderMajor().
	@SuppressWarnings({"DuplicateStringLiteralInspection"})
	public int getLockOrderMajor()
	{
		return LOCK_ORDER_MAJOR;
	}

	// do not change this signature, it must be public.
	//
	public Object readResolve()
	{
		// Returns what FACTORY holds for the same packed value in place of the freshly
		// deserialized object, passing this one along.
		return FACTORY.get((int) _packed, this);
	}

	public static final P PACKER = new P();

	public static class P
			extends AbstractPacker
	{
		public Object readPacked(PackedDataSource source)
				throws IOException, ClassNotFoundException
		{
			int packed = source.readInt();
			// -1234 stands for null in both directions, so a key whose packed value is -1234 reads
			// back as null.
			return (packed == -1234) ? null : FACTORY.get(packed, null);
		}

		public void writePacked(PackedDataSink sink, Object toBeWritten)
				throws IOException
		{
			sink.writeInt((toBeWritten == null) ? -1234 : (int) (((HolidayPK) toBeWritten)._packed));
		}
	}

	public Packer getPacker()
	{
		return PACKER;
	}

	// dumps nothing but the packed value.
	//
	public String toString()
	{
		// For example, packed value 17 prints as "Holiday:17".
		return "Holiday:" + ((int) _packed);
	}

	/**
	 * Decode an instance of this class from an element in a DOM node.
	 *
	 * @param decoder     current DOMDecoder.
	 * @param currElement the Element to use in decoding, from which this class's
	 *                    value should be extracted.
	 *
	 * @return the decoded value, an instance of this class.
	 */
	public static Object decodeFromElement(DOMDecoder decoder,
	                                       Element currElement)
	{
		// The child text is parsed as the packed value, so non-numeric text throws
		// NumberFormatException.
		return get(decoder.getChildTextValue(currElement));
	}

	public HolidayPK()
	{
	}
}
