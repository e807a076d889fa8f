package com.tallero.sublic;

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
 * Entity PK class.
 */
@SuppressWarnings({"unchecked", "unused"})
public
class SublicensePK
    extends AbstractPrimaryKey
{
    public static
    class Factory
        extends AbstractPrimaryKey.AbstractFactory
    {
        protected
        AbstractPrimaryKey newInstance (int packed)
        {
            // The factory is the only caller of this constructor; the package-private constructor
            // below keeps direct creation inside this package.
            return new SublicensePK (packed);
        }
    }

    /** The factory that creates and resolves instances of this class. */
    public static final Factory FACTORY = new Factory ();


    /** Returns the instance for a given packed value. */
    public
    static
    SublicensePK get (int packed)
    {
        // Goes through the factory instead of the constructor, so callers get whatever instance
        // the factory resolves for this packed value.
        return (SublicensePK) FACTORY.get (packed, null);
    }


    public
    static
    SublicensePK get (String value)
        throws NumberFormatException
    {
        // Parsing is done by the factory; text that is not a number surfaces as
        // NumberFormatException.
        return (SublicensePK) FACTORY.get (value);
    }


    SublicensePK (int packed)
    {
        // The first argument has to stay equal to LOCK_ORDER_MAJOR (240).
        super (240, packed);
    }


    public
    SublicensePK ()
    {
    }


    private static final long serialVersionUID =
        SerialVersionHelper.getUID (SublicensePK.class);

    /** Used to establish the ranking ordering of locked entities. */
    public static final int LOCK_ORDER_MAJOR = 240;

    /** See {@link AbstractPrimaryKey#getLockOrderMajor}. */
    public
    int getLockOrderMajor ()
    {
        return LOCK_ORDER_MAJOR;
    }


    public
    Object readResolve ()
    {
        // Replaces the deserialized copy with the factory's instance for the same packed value,
        // passing this object as the candidate.
        return FACTORY.get ((int) _packed, this);
    }


    public static final P PACKER = new P ();

    public static
    class P
        extends AbstractPacker
    {
        /** Packed value written in place of a null key. */
        private static final int NULL_PACKED = -1234;

        public
        Object readPacked
            (PackedDataSource source)
            throws IOException,
                   ClassNotFoundException
        {
            int packed = source.readInt ();

            // A packed value equal to NULL_PACKED (-1234) always reads back as null, so that value
            // cannot stand for a real key in packed form.
            return packed == NULL_PACKED ? null : SublicensePK.FACTORY.get (packed, null);
        }


        public
        void writePacked
            (PackedDataSink sink,
             Object object)
            throws IOException
        {
            // The packed value is narrowed to int to match readPacked's readInt.
            sink.writeInt (object == null ? NULL_PACKED : (int) ((SublicensePK) object)._packed);
        }
    }

    /** Returns a {@link Packer} that packs instances of this class. */
    public
    Packer getPacker ()
    {
        return PACKER;
    }


    public
    String toString ()
    {
        // Produces text such as "Sublicense:42" for a packed value of 42.
        return "Sublicense" + ':' + (int) _packed;
    }


    /** Constructs an entity PK from a {@link DOMDecoder} element. */
    public static
    Object decodeFromElement (DOMDecoder decoder,
                              Element element)
    {
        // The element's child text is parsed by get(String), so non-numeric content throws
        // NumberFormatException.
        return get (decoder.getChildTextValue (element));
    }

}
