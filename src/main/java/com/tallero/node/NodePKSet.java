package com.tallero.node;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

/**
 * Set of {@link NodePK} objects.
 */
public class NodePKSet extends AbstractPrimaryKeySet<NodePK>
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(NodePKSet.class);

    /** Empty constant instance. */
    public static final NodePKSet EMPTY = new NodePKSet();

    /**
     * Creates an empty set.
     */
    public NodePKSet()
    {
        super();
    }

    /**
     * Construct this object from a string representation.
     */
    public NodePKSet(String str)
    {
        super(str);
    }

    /**
     * Create a new set, containing the single element provided.
     */
    public NodePKSet(NodePK pk)
    {
        super(pk);
    }

    //
    // AbstractPrimaryKeySet
    //

    @Override
    public Class<NodePK> getPrimaryKeyClass()
    {
        return NodePK.class;
    }

    @Override
    public int getLockOrderMajor()
    {
        return NodePK.LOCK_ORDER_MAJOR;
    }

    @Override
    protected NodePK newPrimaryKeyInstance(int pk)
    {
        // Elements come from the shared factory, so equal pks map to the same instance.
        return NodePK.get(pk);
    }

    //
    // Packable
    //

    /** Efficient packer for this type. */
    public static final P PACKER = new P();

    /** Efficient packer for NodePKSet instances. */
    public static class P extends AbstractPrimaryKeyCollection.AbstractPKCollectionPacker
    {
        @Override
        protected AbstractPrimaryKeyCollection empty ()
        {
            // Empty results reuse the shared EMPTY constant; newInstance gives a fresh set to
            // fill.
            return NodePKSet.EMPTY;
        }

        @Override
        protected AbstractPrimaryKeyCollection newInstance ()
        {
            return new NodePKSet();
        }
    }

    @Override
    public Packer getPacker ()
    {
        return PACKER;
    }
}
