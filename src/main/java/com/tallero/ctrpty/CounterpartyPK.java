/*
 * Identifies a counterparty by a packed int and always reports a major lock order of 180. Keys are
 * obtained through the shared FACTORY, whose Factory subclass builds new instances. The P packer
 * writes the packed int to packed streams, using -1234 to mark a null key. readResolve and
 * decodeFromElement route deserialized or XML-read values back through the factory.
 */
package com.tallero.ctrpty;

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
 * The primary key of a counterparty.
 */
public class CounterpartyPK
	extends AbstractPrimaryKey
{
	private static final long serialVersionUID = SerialVersionHelper.getUID( CounterpartyPK.class );

	public static class Factory
		extends AbstractPrimaryKey.AbstractFactory
	{
		protected AbstractPrimaryKey newInstance( int packed )
		{
			return new CounterpartyPK( packed );
		}
	}

	public static final Factory FACTORY = new Factory();

	public static CounterpartyPK get( int packed )
	{
		return (CounterpartyPK) FACTORY.get( packed, null );
	}

	public static CounterpartyPK get( String stringRep )
		throws NumberFormatException
	{
		return (CounterpartyPK) FACTORY.get( stringRep );
	}

	/**
	 * @exclude
	 */
	CounterpartyPK( int packed )
	{
		// Every key built from a packed value carries LOCK_ORDER_MAJOR, the same value
		// getLockOrderMajor returns.
		super( LOCK_ORDER_MAJOR, packed );
	}

	/**
	 * Default constructor.
	 * 
	 * @exclude
	 */
	public CounterpartyPK()
	{}

	/**
	 * The major lock order.
	 * 
	 * @exclude
	 */
	public static final int LOCK_ORDER_MAJOR = 180;

	/**
	 * The major lock order.
	 * 
	 * @exclude
	 */
	public int getLockOrderMajor()
	{
		return LOCK_ORDER_MAJOR;
	}

	public Object readResolve()
	{
		// Deserialization yields whatever the factory returns for this packed value, with this
		// object offered as the candidate, rather than the raw deserialized copy.
		return FACTORY.get( (int) _packed, this );
	}

	/**
	 * @exclude
	 */
	public static final P PACKER = new P();

	/**
	 * @exclude
	 */
	public static class P
		extends AbstractPacker
	{
		public Object readPacked( PackedDataSource in )
			throws java.io.IOException, ClassNotFoundException
		{
			int ii = in.readInt();
			return ii == -1234 ? null : (Object) FACTORY.get( ii, null );
		}

		public void writePacked( PackedDataSink out, Object obj )
			throws java.io.IOException
		{
			// Null is written as the -1234 marker, which readPacked maps back to null.
			out.writeInt( obj == null ? -1234 : (int) ( (CounterpartyPK) obj )._packed );
		}
	}

	public Packer getPacker()
	{
		return PACKER;
	}

	/**
	 * @exclude
	 */
	public String toString()
	{
		// For example, packed value 42 prints as Counterparty:42.
		return "Counterparty:" + (int) _packed;
	}

	/**
	 * Gets the object as a value.
	 * 
	 * @exclude
	 */
	public static Object decodeFromElement( DOMDecoder decoder, Element node )
	{
		// The child text is parsed by get(String), so non-numeric text raises
		// NumberFormatException.
		return get( decoder.getChildTextValue( node ) );
	}
}
