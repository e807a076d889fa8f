package com.tallero.gbook;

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
 * Key for a global book, identified by an int packed id and ordered for locking under
 * LOCK_ORDER_MAJOR.
 */
public class GlobalBookPK extends AbstractPrimaryKey {
	//======================================================================
	// Constants

	private static final long serialVersionUID = SerialVersionHelper.getUID(GlobalBookPK.class);

	/**
	 * Passed to the base constructor and also returned by getLockOrderMajor; the two must stay the
	 * same value.
	 */
	public static final int LOCK_ORDER_MAJOR = 200;
	
	//======================================================================
	// Factory and access by key

	public static class Factory extends AbstractFactory {
		@Override
		protected AbstractPrimaryKey newInstance(int n) {
			return new GlobalBookPK(n);
		}
	}

	public static final Factory FACTORY = new Factory();

    /** Retrieve or generate an interned PK handle for the given packed id.
     *
     * @param n the packed id
     * @return The resolved or created PK
     */
    public static GlobalBookPK get(int n) {
        return (GlobalBookPK)FACTORY.get(n, null);
    }

    /**
     * Retrieve or generate an interned PK handle for the given packed id.
     *
     * @param key the packed id
     * @return The resolved or created PK
     */
    public static GlobalBookPK get(String key)
    throws NumberFormatException {
        // Throws NumberFormatException when the key text is not a number.
        return (GlobalBookPK)FACTORY.get(key);
    }

    //======================================================================
	// Constructors
	
	GlobalBookPK(int n) {
		super(LOCK_ORDER_MAJOR, n);
	}

	public GlobalBookPK() {
		super();
	}

	//======================================================================
	// Interface implementations

	@Override
	public int getLockOrderMajor() {
		return LOCK_ORDER_MAJOR;
	}

	public Object readResolve() {
		// Deserialization resolves to the factory's handle for the same packed id, so identity
		// comparisons against get(n) keep holding.
		return FACTORY.get((int)_packed, this);
	}

	// Packing support; a null PK is written as -1234
	public static final P PACKER = new P();

	public static class P extends AbstractPacker {
		@Override
		public Object readPacked(PackedDataSource pds) throws IOException, ClassNotFoundException {
			int n = pds.readInt();
			// -1234 must match the sentinel in writePacked; a real key whose packed id is -1234
			// would read back as null.
			return (n == -1234)? null : GlobalBookPK.FACTORY.get(n, null);
		}

		@Override
		public void writePacked(PackedDataSink pds, Object obj) throws IOException {
			// Only the int part of the packed id is written, matching the readInt in readPacked.
			pds.writeInt((obj == null)? -1234 : (int)((GlobalBookPK)obj)._packed);
		}
	}

	public Packer getPacker() {
		return PACKER;
	}
	
	//======================================================================
	// Convenience methods

	@Override
	public String toString() {
		return new StringBuilder().append("GlobalBook:").append((int)_packed).toString();
	}

	public static Object decodeFromElement(DOMDecoder decoder, Element element)
	{
		// Non-numeric child text makes this throw NumberFormatException.
		return GlobalBookPK.get(decoder.getChildTextValue(element));
	}
	

}
