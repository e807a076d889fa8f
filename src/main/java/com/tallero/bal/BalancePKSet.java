/*
 * Set of balance keys that reports the same lock-order major as a single BalancePK and creates its
 * elements through BalancePK.get. Its packer supplies the shared EMPTY instance from empty() and a
 * new set from newInstance().
 */
package com.tallero.bal;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public
class BalancePKSet extends AbstractPrimaryKeySet<BalancePK>
{
    private static final long serialVersionUID
        = SerialVersionHelper.getUID(BalancePKSet.class);

    public
    BalancePKSet() { }

    public
    BalancePKSet(String string) { super(string);}

    public
    BalancePKSet(BalancePK balancePK) { super(balancePK); }

    // Methods from superclasses:
    public Class<BalancePK>
    getPrimaryKeyClass() { return BalancePK.class; }

    public int
    getLockOrderMajor() { return BalancePK.LOCK_ORDER_MAJOR; }

    /**
     * Going through BalancePK.get ties elements to BalancePK's factory instead of constructing
     * them directly.
     */
    protected BalancePK
    newPrimaryKeyInstance(int packed) { return BalancePK.get(packed); }

    // EMPTY singleton
    public static final BalancePKSet EMPTY = new BalancePKSet();

    // Specialized Packer and packing code for AbstractPrimaryKeySet
    public static class
    P extends AbstractPKCollectionPacker
    {
        protected AbstractPrimaryKeyCollection
        empty() { return EMPTY; }

        protected AbstractPrimaryKeyCollection
        newInstance() { return new BalancePKSet(); }
    }

    public static final P PACKER = new P();

    public Packer
    getPacker() { return PACKER; }
}
