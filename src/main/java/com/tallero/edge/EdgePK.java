/*
 * Defines the primary key for an edge: a packed int value wrapped in an AbstractPrimaryKey with
 * lock-order major 100. New keys are obtained through the shared FACTORY, whose get methods accept
 * either the packed int or its string form. Java deserialization routes back through that factory
 * in readResolve. The nested packer writes the key as a single int, and toString and
 * decodeFromElement give text and XML forms built on the same packed value.
 */
package com.tallero.edge;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class EdgePK
    extends AbstractPrimaryKey
{
    static final private long serialVersionUID
        = SerialVersionHelper.getUID(EdgePK.class);

    // ----------------------------------------------------------------------
    //
    // Class-specific definitions
    // 
    // ----------------------------------------------------------------------

    static public class Factory
        extends AbstractPrimaryKey.AbstractFactory
    {
        /**
         * Hook the inherited factory calls to build a key; only this package-private constructor
         * sets a packed value, so outside this package such keys come only from FACTORY.
         */
        protected AbstractPrimaryKey newInstance(int packed) { return new EdgePK(packed); }
    }
    final static public Factory FACTORY = new Factory();

    // Convenience method -- delegate to Factory
    static public EdgePK get(int packed)
    {
        return (EdgePK) FACTORY.get(packed, null);
    }

    // Convenience method -- delegate to Factory
    static public EdgePK get(String string)
        throws NumberFormatException
    {
        // Parses the text through the factory; a string that is not a number surfaces as the
        // declared NumberFormatException.
        return (EdgePK) FACTORY.get(string);
    }

    // Constructor
    EdgePK(int packedValue)
    {
        super(LOCK_ORDER_MAJOR, packedValue);
    }

    // Constructor used only for Java deserialization
    public EdgePK()
    {
    }

    // ----------------------------------------------------------------------
    //
    // Properties of the PK
    // 
    // ----------------------------------------------------------------------

    /** Value used for ordering Locks.
     */
    final static public int LOCK_ORDER_MAJOR = 100;

    public int getLockOrderMajor() { return LOCK_ORDER_MAJOR; }

    // ----------------------------------------------------------------------
    //
    // Methods to support Java Serialization
    //
    // ----------------------------------------------------------------------

    public Object readResolve()
    {
        // Hands the factory the packed value together with this freshly deserialized instance, and
        // Java serialization then uses the returned key in place of this object.
        return FACTORY.get((int)_packed, this);
    }

    /**
     * Our external form is simply the packed PK value, or -1234 for null
     */
    static public final P PACKER = new P();
    static public class P 
        extends com.sydatro.nio.AbstractPacker
    {
        public Object readPacked(PackedDataSource buffer)
            throws java.io.IOException, ClassNotFoundException
        {
            int packed = buffer.readInt();
            // Reads back the single int written by writePacked; for example 14 yields whatever
            // FACTORY.get(14, null) returns.
            return (packed == -1234) ? null : EdgePK.FACTORY.get(packed, null);
        }

        public void writePacked(PackedDataSink buffer, Object object)
            throws java.io.IOException
        {
            buffer.writeInt(object == null ? -1234
                                           : (int) ((EdgePK) object)._packed);
        }
    }

    public Packer getPacker()
    {
        return PACKER;
    }

    // ----------------------------------------------------------------------
    //
    // Printable representation of the packed value (_packed)
    //
    // ----------------------------------------------------------------------

    /** Nicer printable representation.
     *         e.g. 'Edge:14' rather than just '14'
     */
    public String toString()
    {
        return "Edge:" + (int) _packed;
    }

    // ----------------------------------------------------------------------
    //
    // Methods to support XML serialization
    //
    // ----------------------------------------------------------------------

    public static Object decodeFromElement(DOMDecoder decoder, Element element)
    {
        // Takes the element's child text and parses it via get(String), so non-numeric text throws
        // NumberFormatException.
        return get(decoder.getChildTextValue(element));
    }
}
