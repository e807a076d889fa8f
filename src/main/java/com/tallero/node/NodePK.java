package com.tallero.node;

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
 * A globally unique identifier for a {@link Node}.
 */
public class NodePK extends AbstractPrimaryKey
{
    /** for Serializable */
    private static final long serialVersionUID = SerialVersionHelper.getUID(NodePK.class);

    /** LockOrderMajor for NodePK */
    public static final int LOCK_ORDER_MAJOR = 160;

    //
    //  Factory
    //

    /**
     * Factory for creating NodePK instances directly from int
     * pks.
     */
    public static class Factory extends AbstractPrimaryKey.AbstractFactory
    {
        @Override
        protected AbstractPrimaryKey newInstance (int pk)
        {
            return new NodePK(pk);
        }
    }

    /**
     * The singular NodePK Factory.
     */
    public static final Factory FACTORY = new Factory();

    //
    //  Construction
    //

    /**
     * Constructs a NodePK instance for any int packed into this key's
     * internal representation.
     */
    NodePK (int packed)
    {
        // Package-private; callers use get or FACTORY so one instance per int pk is shared.
        super(LOCK_ORDER_MAJOR, packed);
    }

    /** Construct an uninitialized PrimaryKey whose state will be set elsewhere. */
    public NodePK ()
    {
        super();
    }

    //
    // AbstractPrimaryKey
    //

    @Override
    public int getLockOrderMajor ()
    {
        return LOCK_ORDER_MAJOR;
    }

    /**
     * Returns a possibly shared instance rather that this one.
     */
    public Object readResolve ()
    {
        // Swaps a deserialized copy for the shared instance held by the factory.
        return FACTORY.get((int) _packed, this);
    }

    //
    // Packable
    //

    /** Efficient packer for this type. */
    public static final P PACKER = new P();

    /** Efficient packer for NodePK instances; -1234 stands for null. */
    public static class P extends AbstractPacker
    {
        @Override
        public Object readPacked(PackedDataSource in_) throws IOException, ClassNotFoundException
        {
            // -1234 is reserved for null, so a key whose value is -1234 cannot round-trip through
            // the packer.
            final int pk = in_.readInt();
            return (pk == -1234) ? null : FACTORY.get(pk, null);
        }

        @Override
        public void writePacked(PackedDataSink out, Object obj) throws IOException
        {
            // Must write the same sentinel readPacked tests for, or null keys come back as real
            // ones.
            out.writeInt((obj == null) ? -1234 : (int) ((NodePK) obj)._packed);
        }
    }

    @Override
    public Packer getPacker()
    {
        return PACKER;
    }

    //
    // Object
    //

    @Override
    public String toString ()
    {
        return "Node:" + (int) _packed;
    }

    //
    // DOM
    //

    public static Object decodeFromElement (DOMDecoder decoder, Element element)
    {
        // The child text is parsed as an int pk; non-numeric text throws NumberFormatException.
        return NodePK.get(decoder.getChildTextValue(element));
    }
    
    //
    //  Accessors
    //

    /**
     * The singular NodePK Factory - get NodePK for an int pk.
     * Ensures that a single instance per int pk is shared.
     */
    public static NodePK get (int pk)
    {
        return (NodePK) FACTORY.get(pk, null);
    }

    /**
     * The singular NodePK Factory - get NodePK for a String pk.
     */
    public static NodePK get (String str) throws NumberFormatException
    {
        return (NodePK) FACTORY.get(str);
    }
}
