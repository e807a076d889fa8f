/*
 * Ordered collection of FlowPK values on top of the generic primary key list. It fixes the key
 * class and lock order to FlowPK's and creates keys through FlowPK.get, so they come from the
 * shared factory. Its packer gives the base packer the shared EMPTY list or a new list to fill.
 */
package com.tallero.flow;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeyList;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public class FlowPKList
    extends AbstractPrimaryKeyList<FlowPK>
{
    private static final long serialVersionUID =
            SerialVersionHelper.getUID(FlowPKList.class);


    public FlowPKList()
    {
    }


    public FlowPKList(String packed)
    {
        super(packed);
    }


    public FlowPKList(FlowPK pk)
    {
        super(pk);
    }


    public FlowPKList(FlowPK[] pks)
    {
        super(pks);
    }


    public static final FlowPKList EMPTY = new FlowPKList();


    // AbstractPrimaryKeyList overrides

    public Class<FlowPK> getPrimaryKeyClass()
    {
        return FlowPK.class;
    }


    public int getLockOrderMajor()
    {
        return FlowPK.LOCK_ORDER_MAJOR;
    }


    /**
     * Keys are obtained from FlowPK's factory rather than constructed directly.
     */
    protected FlowPK newPrimaryKeyInstance(int packed)
    {
        return FlowPK.get(packed);
    }


    // method with slightly more appropriate name

    public FlowPK getPK(int i)
    {
        return get(i);
    }


    public static final P PACKER = new P();


    public static class P
        extends AbstractPrimaryKeyCollection.AbstractPKCollectionPacker
    {
        protected AbstractPrimaryKeyCollection empty()
        {
            return FlowPKList.EMPTY;
        }


        protected AbstractPrimaryKeyCollection newInstance()
        {
            return new FlowPKList();
        }

    } // P

    public Packer getPacker()
    {
        return PACKER;
    }


} // FlowPKList
