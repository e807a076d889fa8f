/*
 * Set of FlowPK values on top of the generic primary key set, mirroring the flow key list. Key
 * class and lock order come from FlowPK, keys are created through FlowPK.get, and the packer
 * supplies the shared EMPTY set or a new set. Unlike the list it has no array constructor.
 */
package com.tallero.flow;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public class FlowPKSet
    extends AbstractPrimaryKeySet<FlowPK>
{
    private static final long serialVersionUID =
            SerialVersionHelper.getUID(FlowPKSet.class);


    public FlowPKSet()
    {
    }


    public FlowPKSet(String packed)
    {
        super(packed);
    }


    public FlowPKSet(FlowPK pk)
    {
        super(pk);
    }


    public static final FlowPKSet EMPTY = new FlowPKSet();


    // AbstractPrimaryKeySet overrides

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


    public static final P PACKER = new P();


    public static class P
        extends AbstractPrimaryKeyCollection.AbstractPKCollectionPacker
    {
        protected AbstractPrimaryKeyCollection empty()
        {
            return FlowPKSet.EMPTY;
        }


        protected AbstractPrimaryKeyCollection newInstance()
        {
            return new FlowPKSet();
        }

    } // P

    public Packer getPacker()
    {
        return PACKER;
    }


} // FlowPKSet
