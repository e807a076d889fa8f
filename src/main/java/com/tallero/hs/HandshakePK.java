/*
 * Keys a Handshake by a single int, handed out by the FACTORY singleton rather than by the
 * package-private int constructor. Deserialized keys pass through readResolve back into the same
 * factory, and the nested packer writes each key as one int, using -1234 in place of a null key.
 * Lock ordering uses the fixed major value 42.
 */
package com.tallero.hs;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Primary key for a Handshake.
 */
public class HandshakePK extends AbstractPrimaryKey
{
	/**
	 * The UID is computed by SerialVersionHelper from the class rather than written as a literal.
	 */
	private static final long serialVersionUID = SerialVersionHelper.getUID(HandshakePK.class);

    /**
     * Subclass whose only job is to make the shared factory create HandshakePK instances.
     */
    public static class Factory extends AbstractFactory // type-safe Factory
    {
        @Override
		protected AbstractPrimaryKey newInstance(final int packed)	{ return new HandshakePK(packed); }
    }

    public static final Factory FACTORY = new Factory();

    // value-acquiring static accessors
    @SuppressWarnings("AssignmentForReturnParameter")
	public static HandshakePK get(final int packed) { return (HandshakePK) FACTORY.get(packed, null); }
    /**
     * Parses the text into a key; text that is not a number throws NumberFormatException.
     */
    @SuppressWarnings("AssignmentForReturnParameter")
	public static HandshakePK get(final String text) throws NumberFormatException { return (HandshakePK) FACTORY.get(text); }

    // constructors
    HandshakePK(final int packed) { super(LOCK_ORDER_MAJOR, packed); }
	/**
	 * Public no-argument constructor, which leaves the packed value to the superclass.
	 */
	public HandshakePK() {}


	
	/**
	 * Passed to the superclass in the int constructor and returned by getLockOrderMajor, so both
	 * report the same value.
	 */
	public static final int LOCK_ORDER_MAJOR	= 42;

	@Override
	public int getLockOrderMajor()	{ return LOCK_ORDER_MAJOR; }

	/**
	 * Replaces a freshly deserialized key with what FACTORY.get returns for its packed value,
	 * passing this instance along.
	 */
	public Object readResolve()		{ return FACTORY.get((int) _packed, this); }



	public static final P PACKER = new P();

	// -1234 marks a null key in packed form
	public static class P extends AbstractPacker
	{
		@Override
		public Object readPacked(final PackedDataSource s) throws IOException,ClassNotFoundException
		{
			final int keypk = s.readInt();
			if( keypk == -1234 )
				return null;
			return FACTORY.get(keypk, null);
		}

		@Override
		public void writePacked(final PackedDataSink s, final Object key) throws IOException
		{
			// A null key is written as the -1234 sentinel; otherwise the packed value is cast to
			// int, matching readInt on the read side.
			final int value = key==null ? -1234 : (int) ((HandshakePK) key)._packed;
			s.writeInt(value);
		}
	}

	public Packer getPacker()	{ return PACKER; }
    @Override
	public String toString()	{ return new StringBuilder().append("Handshake:").append((int) _packed).toString(); }



	//-----------------------------------------------------------------------//
	// only here for XML save/restore...

	public static Object decodeFromElement( final DOMDecoder decoder, final Element e )
	{
		// Reads the element's child text and parses it through get(String), so non-numeric text
		// throws NumberFormatException.
		return get( decoder.getChildTextValue(e) );
	}
}
