package com.tallero.deal;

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
 * This is the definition of the primary key of a deal. There is a
 * string representation which may be used to serialize the key to and
 * from XML.
 */
public class DealPK
extends AbstractPrimaryKey
{
    /**
     * The serial version is taken from SerialVersionHelper rather than fixed by hand, so streams
     * read and written by the same build agree.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(DealPK.class);

    /**
     * The lockOrderMajor for all DealPKs
     */

    public static final int LOCK_ORDER_MAJOR = 50;

    /**
     * Supplies the instances that FACTORY hands out, built through the package constructor.
     */
    public static class Factory
    extends AbstractFactory
    {
        protected AbstractPrimaryKey newInstance(
            int packed)
        {
            return new DealPK(packed);
        }
    }

    public static final Factory FACTORY = new Factory();

    public static DealPK get(
        int packed)
    {
        // A null second argument means there is no existing instance to offer FACTORY, unlike
        // readResolve.
        return (DealPK) FACTORY.get(packed,null);
    }

    public static DealPK get(
        String text)
    throws
        NumberFormatException
    {
        // Text that is not a valid key may raise NumberFormatException.
        return (DealPK) FACTORY.get(text);
    }

    /**
     * constructs an unnormalized DealPK which contains the given packed
     * data.
     */

    DealPK(int packed) { super(LOCK_ORDER_MAJOR,packed); }

    /**
     * constructs a new DealPK.
     */

    public DealPK() { super(); }

    //
    // implementation of Primary key methods
    //

    public int getLockOrderMajor() { return LOCK_ORDER_MAJOR; }

    public Object readResolve()
    {
        // Swaps the deserialized copy for the instance FACTORY returns, passing this as the
        // candidate.
        return FACTORY.get((int) _packed,this);
    }

    public static final P PACKER = new P();

    public static class P
    extends AbstractPacker
    {
        public Object readPacked(
            PackedDataSource in)
        throws
            IOException,ClassNotFoundException
        {
            int packed = in.readInt();
            // -1234 is reserved as the null marker, so no key may pack to it.
            return packed == -1234
                ?  null
                :  FACTORY.get(packed,null);
        }
        
        public void writePacked(
            PackedDataSink out,
            Object value) 
        throws
            IOException
        {
            out.writeInt(value == null ? -1234 : (int) ((DealPK) value)._packed );            
        }
    }
            
    public Packer getPacker()
    {
        return PACKER;
    }

    public String toString()
    {
        // A packed value of 42 prints as "Deal:42".
        return "Deal:" + ((int) _packed);
    }

    /**
     * Decodes a DealPK from the text of the given element.
     */

    public static Object decodeFromElement(
        DOMDecoder scanner,
        Element root)
    {
        // Malformed child text fails in get(String) with NumberFormatException.
        return DealPK.get(scanner.getChildTextValue(root));
    }    
}
