/*
 * Stores a set of deal primary keys for the base set class. It gives that class the key type and
 * the lock order major shared with DealPK, and it turns packed ints into keys through DealPK's
 * shared factory. The packer below rebuilds sets by asking either for the shared EMPTY set or for
 * a new set.
 */
package com.tallero.deal;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public class DealPKSet
extends AbstractPrimaryKeySet<DealPK>
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(DealPKSet.class);

    public static final DealPKSet EMPTY = new DealPKSet();

    public DealPKSet()
    {
    }

    public DealPKSet(
        String commaDelimited)
    {
        super(commaDelimited);
    }

    public DealPKSet(
        DealPK sole)
    {
        super(sole);
    }

    public Class<DealPK> getPrimaryKeyClass()
    {
        return DealPK.class;
    }

    public int getLockOrderMajor()
    {
        return DealPK.LOCK_ORDER_MAJOR;
    }

    protected DealPK newPrimaryKeyInstance(
        int packed)
    {
        // Goes through DealPK.get, so a packed value gives the factory's instance for that value
        // and not a new key each time.
        return DealPK.get(packed);
    }

    public static final P PACKER = new P();

    public static class P
    extends AbstractPKCollectionPacker
    {
        /**
         * Returns the shared EMPTY instance and not a new set.
         */
        protected AbstractPrimaryKeyCollection empty()
        {
            return DealPKSet.EMPTY;
        }

        protected AbstractPrimaryKeyCollection newInstance()
        {
            return new DealPKSet();
        }
    }

    public Packer getPacker()
    {
        return PACKER;
    }
}
