package com.tallero.pti;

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
 * PostTradeInstructionPK is the primary key type for a PostTradeInstruction
 * entity.
 */
public class PostTradeInstructionPK
    extends AbstractPrimaryKey
{
    public static class Factory extends AbstractFactory
    {
        protected AbstractPrimaryKey newInstance (int packed)
        {
            // Only the factory constructs keys. Callers go through get, so each value maps to one
            // canonical instance.
            return new PostTradeInstructionPK (packed);
        }
    }

    public static final Factory FACTORY = new Factory ();

    /**
     * get returns the canonical PK representing the given value.
     */
    public static PostTradeInstructionPK get (int packed)
    {
        return (PostTradeInstructionPK) FACTORY.get (packed, null);
    }

    /**
     * get returns the canonical PK representing the value specified by the
     * contents of the given string as a signed 32-bit integer
     */
    public static PostTradeInstructionPK get (String packed)
        throws NumberFormatException
    {
        return (PostTradeInstructionPK) FACTORY.get (packed);
    }

    /**
     * package-private constructor; use get to obtain an instance.
     */
    PostTradeInstructionPK (int packed)
    {
        // Every key of this type carries lock order major 45.
        super (LOCK_ORDER_MAJOR, packed);
    }

    /**
     * No-arg public constructor for serialization.
     */
    public PostTradeInstructionPK () {
    }

    /**
     * {@inheritDoc} overrides the default
     */
    public int getLockOrderMajor ()
    {
        return LOCK_ORDER_MAJOR;
    }

    public Object readResolve ()
    {
        // Swaps the deserialized copy for the canonical instance from FACTORY, so deserialized
        // keys are the same objects get returns.
        return FACTORY.get ((int) _packed, this);
    }

    //////////////////////////////////////////////////////////////////////
    // for Packable
    public static class P extends AbstractPacker
    {
        public Object readPacked (PackedDataSource in) throws IOException
        {
            final int v = in.readInt ();
            // -1234 is reserved. writePacked emits it for null, so that value always reads back as
            // null rather than as a key.
            if (v == -1234) return null;
            return PostTradeInstructionPK.FACTORY.get (v, null);
        }

        public void writePacked (PackedDataSink out, Object obj)
            throws IOException
        {
            // _packed is narrowed to int, matching the signed 32-bit range that get accepts.
            out.writeInt (((obj == null) ? -1234 : (int) ((PostTradeInstructionPK) obj)._packed));
        }
    }

    public Packer getPacker ()
    {
        return PACKER;
    }

    public static final P PACKER = new P ();

    // end for Packable
    //////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     * overrides the default to give us a "like" name.
     */
    public String toString ()
    {
        // For example, a key with packed value 17 prints as "PostTradeInstruction:17".
        return "PostTradeInstruction:" + (int) _packed;
    }

    public static Object decodeFromElement (DOMDecoder dec, Element el)
    {
        // The child text is parsed as a signed 32-bit integer. Non-numeric text throws
        // NumberFormatException.
        return get (dec.getChildTextValue (el));
    }

    /**
     * LOCK_ORDER_MAJOR is the lock order major ID of this key type.
     */
    public static final int LOCK_ORDER_MAJOR = 45;

    private static final long serialVersionUID =
        SerialVersionHelper.getUID (PostTradeInstructionPK.class);
}
