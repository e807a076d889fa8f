/*
 * Primary key for TimeSeries objects, built on AbstractPrimaryKey from the fixed lock-order major
 * 222 and an int value. Keys are obtained from the nested Factory: through the static get methods,
 * through readResolve after Java deserialization, and through the packer when reading packed
 * streams. The packer stores a key as one int, with -1234 written in place of a null key.
 */
package com.tallero.ts;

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
 *  Primary key for objects of type TimeSeries
 */
public class TimeSeriesPK
    extends AbstractPrimaryKey
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(TimeSeriesPK.class);
    
    /**
     * Passed to the superclass constructor and returned by getLockOrderMajor, so every key of this
     * type reports the same major lock order.
     */
    public static final int LOCK_ORDER_MAJOR = 222;
    
    public static class Factory
        extends AbstractFactory
    {
        /**
         * Factory hook that builds a key from the int value alone through the package-private
         * constructor.
         */
        protected AbstractPrimaryKey newInstance(int packedValue)
        {
            return new TimeSeriesPK(packedValue);
        }
    }
    public static final Factory FACTORY = new Factory();
    
    /**
     *  Get a unique immutable primary key object for the specified value
     */
    public static TimeSeriesPK get(int packedValue)
    {
        // Passes null as the second argument, unlike readResolve, which passes the deserialized
        // instance.
        return (TimeSeriesPK)FACTORY.get(packedValue, null);
    }
    
    /**
     *  Get a unique immutable primary key object for the given xml representation of a value.
     */
    public static TimeSeriesPK get(String xmlRepresentation)
        throws NumberFormatException
    {
        return (TimeSeriesPK)FACTORY.get(xmlRepresentation);
    }
    
    /**
     *  Construct a primary key with given value.
     */
    TimeSeriesPK(int packedValue)
    {
        super(LOCK_ORDER_MAJOR, packedValue);
    }
    
    /**
     *  Do not call directly.
     */
    public TimeSeriesPK()
    {
    }
    
    public int getLockOrderMajor()
    {
        return LOCK_ORDER_MAJOR;
    }

    /**
     * Replaces an instance produced by Java deserialization with what FACTORY returns for the same
     * value narrowed to int, handing over the deserialized object as the second argument.
     */
    public Object readResolve()
    {
        return FACTORY.get((int)_packed, this);
    }
    
    public static final P PACKER = new P();
    public static class P
        extends AbstractPacker
    {
        public Object readPacked(PackedDataSource in)
            throws IOException, ClassNotFoundException
        {
            final int val = in.readInt();
            return val != -1234 ? TimeSeriesPK.FACTORY.get(val, null) : null;
        }

        public void writePacked(PackedDataSink out, Object val)
            throws IOException
        {
            // Writes a single int with no version header; null becomes -1234, which readPacked
            // turns back into null.
            out.writeInt(val == null ? -1234 : (int)((TimeSeriesPK)val)._packed);
        }
    }
    
    public Packer getPacker()
    {
        return PACKER;
    }

    public String toString()
    {
        // For example, a key with value 42 prints as "TimeSeries:42".
        return "TimeSeries:"+(int)_packed;
    }
    
    public static Object decodeFromElement(DOMDecoder decoder, Element element)
    {
        // Takes the element's child text and parses it through get(String), which declares
        // NumberFormatException for text that is not a number.
        return get(decoder.getChildTextValue(element));
    }
}
