/*
 * Typed primary key for a currency pair, wrapping a packed int and handing out instances through a
 * shared FACTORY. Keys come from get(int), get(String), readResolve after Java serialization, or
 * PACKER when reading packed data. PACKER writes the int back, using a sentinel for null. XML
 * decoding parses an element's text the same way get(String) does.
 */
package com.tallero.ccypair;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class CurrencyPairPK 
	extends AbstractPrimaryKey
{
	private static final long serialVersionUID = SerialVersionHelper.getUID(CurrencyPairPK.class);
	
	public static final int LOCK_ORDER_MAJOR = 130;


	// a normal factory for packed PKs.
	public static class Factory extends AbstractFactory
	{
		 @Override
		protected AbstractPrimaryKey newInstance(int packed)
		{
			return new CurrencyPairPK(packed);
		}
	}
	public static final Factory FACTORY = new Factory();

	public static CurrencyPairPK get(final int packed)
	{
		return (CurrencyPairPK) FACTORY.get(packed, null);
	}

	public static CurrencyPairPK get(String packed)
		throws NumberFormatException
	{
		return (CurrencyPairPK) FACTORY.get(packed);
	}
	
	/** Package-private - use get() and/or FACTORY */
	CurrencyPairPK(final int packed)
	{
		// The same LOCK_ORDER_MAJOR is passed here and returned by getLockOrderMajor, so both
		// views of the key agree.
		super(LOCK_ORDER_MAJOR, packed);
	}
	
	// no-arg constructor for Externalizable
	public CurrencyPairPK()
	{
		super();
	}
	
	@Override
	public int getLockOrderMajor()
	{
		return LOCK_ORDER_MAJOR;
	}
	
	/**
	 * Swaps the deserialized object for whatever FACTORY.get returns for its packed value,
	 * narrowed to int, with this instance as the second argument.
	 */
	public Object readResolve()
	{
		return FACTORY.get((int)_packed, this);
	}

	public static final P PACKER = new P();
	
	public static class P extends AbstractPacker
	{
		@Override
		public Object readPacked(PackedDataSource packedData)
			throws IOException, ClassNotFoundException
		{
			int packed = packedData.readInt();
			
			// -1234 marks a null key
			return packed == -1234 ? null : FACTORY.get(packed, null);
		}
	
		@Override
		public void writePacked(PackedDataSink packedData, Object payload) 
			throws IOException
		{
			packedData.writeInt(payload == null ? -1234 : (int)((CurrencyPairPK)payload)._packed);
		}
	}

	public Packer getPacker()
	{
		return PACKER;
	}

	@Override
	public String toString()
	{
		// For a packed value of 7 this yields CurrencyPair:7.
		return "CurrencyPair:" + ((int)_packed);
	}
	
	public static Object decodeFromElement(DOMDecoder decoder, Element elt) {
		// Reads the element's child text and parses it through get(String), so non-numeric text
		// raises NumberFormatException.
		return get(decoder.getChildTextValue(elt));
	}
}
