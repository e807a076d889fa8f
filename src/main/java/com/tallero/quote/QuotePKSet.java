/*
 * Set of quote primary keys whose members are made through QuotePK.get, so they come from the same
 * factory, and which reports the quote lock-order major. Packing uses a packer whose empty()
 * returns the shared EMPTY set and whose newInstance() returns a fresh set.
 */
package com.tallero.quote;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public class QuotePKSet extends AbstractPrimaryKeySet<QuotePK> {
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuotePKSet.class);

    /**
     * One shared instance, handed out by the packer's empty() as well as to direct users.
     */
    public static final QuotePKSet EMPTY = new QuotePKSet();

    public QuotePKSet() {
        super();
    }

    public QuotePKSet(String str) {
        super(str);
    }

    public QuotePKSet(QuotePK default_value) {
        super(default_value);
    }

    public Class<QuotePK> getPrimaryKeyClass() {
        return QuotePK.class;
    }

    public int getLockOrderMajor() {
        return QuotePK.LOCK_ORDER_MAJOR;
    }

    /**
     * Routes IDs through QuotePK.get rather than the constructor, so members are the factory's
     * keys.
     */
    protected QuotePK newPrimaryKeyInstance(int id) {
        return QuotePK.get(id);
    }

    public static final P PACKER = new P();

    public static class P extends AbstractPKCollectionPacker {
        protected AbstractPrimaryKeyCollection empty() {
            return EMPTY;
        }
        protected AbstractPrimaryKeyCollection newInstance() {
            return new QuotePKSet();
        }
    }

    public Packer getPacker() {
        return PACKER;
    }
}
