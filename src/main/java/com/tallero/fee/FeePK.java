/*
 * Identifies a fee by a lock order made of the fixed major 226 and an int minor, built on
 * AbstractPrimaryKey. Keys are obtained from FACTORY, whose newInstance builds a FeePK from the
 * packed int. get(int), get(String), the packer and readResolve all route through that factory.
 * The packed form is just that int.
 */
package com.tallero.fee;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

//==============
public class FeePK extends AbstractPrimaryKey
//           ------
{
    private static final long serialVersionUID=SerialVersionHelper.getUID(FeePK.class);

    //
    // CONSTANT
    //

    public static final int LOCK_ORDER_MAJOR = 226;		// lockOrderMajor


    //
    // CONSTRUCTION
    //

    public static class Factory extends AbstractPrimaryKey.AbstractFactory
//                   -------
    {
        @Override
        protected AbstractPrimaryKey newInstance(int packed)
        //        ===========
        {
            // Called by the factory when it needs an instance for a packed value; uses the
            // package-private constructor, so the major part is always LOCK_ORDER_MAJOR.
            return new FeePK(packed);
        }
    }

	 
    public static final Factory FACTORY = new Factory();


    public static FeePK get(int packed)
//                               =====
    {
        // Passes null as the candidate instance, unlike readResolve, which offers this.
        return (FeePK)FACTORY.get(packed, null);
    }


    public static FeePK get(String str)
//                      =====
        throws NumberFormatException
    {
        // The factory parses the text; text that is not a number throws NumberFormatException.
        return (FeePK)FACTORY.get(str);
    }

	 
    /**
     * The argument becomes the minor part of the lock order.
     */
    FeePK(int lockOrderMinor)
//  =====
    {
        super(LOCK_ORDER_MAJOR, lockOrderMinor);
    }

	  
    /**
     * No-argument construction.
     */
    public FeePK()
//  =====
    {
	 }


    public int getLockOrderMajor()
//             ===============
    {
        return LOCK_ORDER_MAJOR;
    }


    /**
     * Java serialization replaces the deserialized object with whatever the factory returns for
     * its packed value.
     */
    public Object readResolve()
    {
        return FACTORY.get((int)_packed, this);
    }


    public static class P extends AbstractPacker
//                   =     ======
    {
        @Override
        public Object readPacked(PackedDataSource sds)
        //     ===========
            throws IOException, ClassNotFoundException
        {
            final int packed = sds.readInt();
            // -1234 marks a packed null
            return ((packed==-1234)
                    ? null
                    : FACTORY.get(packed, null));
        }

			 
        @Override
        public void writePacked(PackedDataSink sds, Object obj)
        //     ============
            throws IOException
        {
            // Writes only the int form of _packed, which readPacked turns back into a key through
            // FACTORY.get.
            sds.writeInt((obj==null) ? -1234 : (int)((FeePK)obj)._packed);
        }
	 }

	 
    public static final P PACKER = new P();


    public Packer getPacker()
    //     ==========
    {
        return PACKER;
    }

	 
    //
    // OBJECT
    //

    public String toString()
//                =========
    {
        // E.g. a packed value of 17 prints as Fee:17.
        return "Fee:" + ((int)_packed);
    }


    //
    // DOMCustomRecreatable
    //

    public static Object decodeFromElement(DOMDecoder  decoder,
                                           Element     element)
    {
        // Reads the element's child text and parses it through get(String).
        return get(decoder.getChildTextValue(element));
    }


}
