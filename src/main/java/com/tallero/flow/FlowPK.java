/*
 * Integer primary key for flows. Instances come from FACTORY, whose Factory.newInstance builds a
 * FlowPK for a packed int, and the int, text, XML and deserialization entry points all go through
 * that factory. The packer writes the key as a single int with a reserved value for null. The lock
 * order major is shared with the flow key list and set classes.
 */
package com.tallero.flow;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class FlowPK
    extends AbstractPrimaryKey
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(FlowPK.class);

    public static class Factory
        extends AbstractFactory
    {
        protected AbstractPrimaryKey newInstance(int packed)
        {
            return new FlowPK(packed);
        }
    } // Factory

    public static final Factory FACTORY = new Factory();

    public static FlowPK get(int packed)
    {
        return (FlowPK) FACTORY.get(packed, null);
    }

    public static FlowPK get(String text)
        throws NumberFormatException
    {
        return (FlowPK) FACTORY.get(text);
    }


    public static final int LOCK_ORDER_MAJOR = 90; // whichever order major we should use for this pk


    FlowPK(int packed)
    {
        super(LOCK_ORDER_MAJOR, packed);
    }


    public FlowPK()
    {
    }


    public int getLockOrderMajor()
    {
        return LOCK_ORDER_MAJOR;
    }


    /**
     * Replaces the deserialized object with what the factory returns for the same packed value,
     * offering this instance to the factory as the candidate.
     */
    public Object readResolve()
    {
        return FACTORY.get((int) _packed, this);
    }


    public static final P PACKER = new P();  // packs with "compile-time" type knowledge


    public static class P
        extends AbstractPacker
    {
        public Object readPacked(PackedDataSource in)
            throws IOException, ClassNotFoundException
        {
            int packed = in.readInt();

            // -1234 marks a null key
            return (packed == -1234 ?
                    null :
                    FlowPK.FACTORY.get(packed, null));
        }


        /**
         * Mirrors readPacked: a null key is written as the same reserved int, any other key as its
         * packed value.
         */
        public void writePacked(PackedDataSink out, Object object)
            throws IOException
        {
            out.writeInt(object == null ?
                         -1234 :
                         (int) ((FlowPK) object)._packed);
        }

    } // P


    public Packer getPacker()
    {
        return PACKER;
    }


    /**
     * E.g. packed value 42 prints as Flow:42.
     */
    public String toString()
    {
        return "Flow:" + (int) _packed;
    }


    /**
     * Parses the element's child text through get(String), so non-numeric text raises
     * NumberFormatException.
     */
    public static Object decodeFromElement(DOMDecoder decoder, Element e)
    {
        return get(decoder.getChildTextValue(e));
    }


} // FlowPK
