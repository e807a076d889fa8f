/*
 * Identifies a feed by a packed int under lock order major 35, the value getLockOrderMajor
 * reports. Instances come from the shared FACTORY, either by number or by parsing a string, and
 * readResolve passes deserialized copies back through it. The packer writes the packed int, or
 * -1234 for null, and the XML decoder parses the element's text through get(String).
 */
package com.tallero.feed;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import org.w3c.dom.Element;

public class FeedPK
	extends AbstractPrimaryKey
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(FeedPK.class);

	public static class Factory
		extends AbstractPrimaryKey.AbstractFactory
	{
		protected AbstractPrimaryKey newInstance(int packed)
		{
			return new FeedPK(packed);
		}
	}

	/**
	 * The second argument to get is null for plain lookups; readResolve passes the deserialized
	 * instance in that position.
	 */
	public static final Factory FACTORY = new Factory();

    public static FeedPK get(int packed)
    {
        return (FeedPK)FACTORY.get(packed, null);
    }

	public static FeedPK get(String str)
		throws NumberFormatException
	{
		return (FeedPK)FACTORY.get(str);
	}

	/**
	 * Constructor.  Should only be called by Factory class.
	 */
	FeedPK(int packed_)
	{
		super(LOCK_ORDER_MAJOR, packed_);
	}

    /**
     * Zero-arg constructor.
     */
    public FeedPK()
    {
    }

    public static final int LOCK_ORDER_MAJOR = 35;

    public int getLockOrderMajor()
    {
		return LOCK_ORDER_MAJOR;
    }

    /**
     * Resolves to single instantiation.
     */
    public Object readResolve()
    {
		return FACTORY.get((int)_packed, this);
    }

	public static final P PACKER = new P();
	public static class P
		extends com.sydatro.nio.AbstractPacker
	{
        public Object readPacked(PackedDataSource packedSrc)
            throws java.io.IOException, ClassNotFoundException
        {
            int packed = packedSrc.readInt();
            // A packed value of -1234 always reads back as null, since that value is the null
            // marker.
            return packed == -1234
				? null
				: FeedPK.FACTORY.get(packed, null);
        }

        public void writePacked(PackedDataSink packedSink, Object object)
            throws java.io.IOException
        {
            packedSink.writeInt(
				object == null
				? -1234
				: (int)((FeedPK)object)._packed);
        }
	}

	public Packer getPacker()
	{
		return PACKER;
	}

	/********************* end PACKER ********************/


	public String toString()
	{
    	// For example, a key packed as 7 prints as Feed:7.
    	return "Feed:" + (int)_packed;
	}

	public static Object decodeFromElement(
		DOMDecoder decoder_,
		Element element_)
	{
		String strValue_ = decoder_.getChildTextValue(element_);
		// Text that does not parse throws NumberFormatException, as get(String) declares.
		return FeedPK.get(strValue_);
	}
}
