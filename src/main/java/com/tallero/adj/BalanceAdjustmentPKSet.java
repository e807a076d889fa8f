/*
 * Holds a set of BalanceAdjustmentPK values on top of the generic primary key set. It supplies the
 * key class, the lock order, and a packer that can hand back either the shared EMPTY set or a
 * fresh one.
 */
package com.tallero.adj;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

/**
 * I am a Set of BalanceAdjustmentPKs.
 * 
 */
public class BalanceAdjustmentPKSet extends AbstractPrimaryKeySet<BalanceAdjustmentPK> {

    private final static long serialVersionUID = SerialVersionHelper
            .getUID(BalanceAdjustmentPKSet.class);

    public static final BalanceAdjustmentPKSet    EMPTY             = new BalanceAdjustmentPKSet();

    public BalanceAdjustmentPKSet() {
    }

    public BalanceAdjustmentPKSet(String packedValues) {
        super(packedValues);
    }

    public BalanceAdjustmentPKSet(BalanceAdjustmentPK packedValuePrimaryKey) {
        super(packedValuePrimaryKey);
    }

    @Override
    public Class<BalanceAdjustmentPK> getPrimaryKeyClass() {
        return BalanceAdjustmentPK.class;
    }

    @Override
    public int getLockOrderMajor() {
        // Reuses the key's lock order, so a set and the keys in it report the same value.
        return BalanceAdjustmentPK.LOCK_ORDER_MAJOR;
    }

    @Override
    protected BalanceAdjustmentPK newPrimaryKeyInstance(int value) {
        // Builds elements through BalanceAdjustmentPK.get, so they come from the key factory
        // rather than from the constructor.
        return BalanceAdjustmentPK.get(value);
    }

    public static final PKSetPacker PACKER = new PKSetPacker();

    public static class PKSetPacker extends AbstractPrimaryKeyCollection.AbstractPKCollectionPacker {

        @Override
        protected AbstractPrimaryKeyCollection empty() {
            // Callers that ask for an empty set receive this one shared instance.
            return EMPTY;
        }

        @Override
        protected AbstractPrimaryKeyCollection newInstance() {
            return new BalanceAdjustmentPKSet();
        }
    }

    public Packer getPacker() {
        return PACKER;
    }
}
