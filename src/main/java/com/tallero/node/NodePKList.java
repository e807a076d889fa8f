package com.tallero.node;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeyList;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

/**
 * List of Node Primary Keys.
 */
public class NodePKList extends AbstractPrimaryKeyList<NodePK>
{
    /** for Serializable */
    private static final long serialVersionUID = SerialVersionHelper.getUID(NodePKList.class);

    /** Empty constant instance. */
    public static final NodePKList EMPTY = new NodePKList();

    /**
     * Constructs an empty list.
     */
    public NodePKList()
    {}

    /**
     * Constructs from a string representation of the element items.
     */
    public NodePKList(String str)
    {
        super(str);
    }

    /**
     * Constructs from the specified NodePK.
     */
    public NodePKList(NodePK pks)
    {
        super(pks);
    }

    /**
     * Constructs from the specified NodePKs.
     */
    public NodePKList(NodePK[] pks)
    {
        super(pks);
    }

    //
    // AbstractPrimaryKeyList
    //

    /**
     * Return the {@link NodePK} class - subclasses of this class
     * will be constrained to contain items of whatever class is returned here.
     */
    @Override
    public Class<NodePK> getPrimaryKeyClass ()
    {
        // Items of this list are constrained to NodePK.
        return NodePK.class;
    }

    /**
     * Return the lockOrderMajor for this object.
     */
    @Override
    public int getLockOrderMajor ()
    {
        return NodePK.LOCK_ORDER_MAJOR;
    }

    @Override
    protected NodePK newPrimaryKeyInstance (int pk)
    {
        // Elements come from the shared factory, so equal pks in the list are the same instance.
        return NodePK.get(pk);
    }


    //
    //  Accessors
    //
    public NodePK getPK (int index)
    {
        return get(index);
    }

    //
    // Packable
    //

    /** Efficient packer for this type. */
    public static final P PACKER = new P();

    /** Efficient packer for NodePKList instances. */
    public static class P extends AbstractPrimaryKeyCollection.AbstractPKCollectionPacker
    {
        @Override
        protected AbstractPrimaryKeyCollection empty ()
        {
            // Empty results reuse the shared EMPTY constant; newInstance gives a fresh list to
            // fill.
            return NodePKList.EMPTY;
        }

        @Override
        protected AbstractPrimaryKeyCollection newInstance ()
        {
            return new NodePKList();
        }
    }

    @Override
    public Packer getPacker ()
    {
        return PACKER;
    }
}
