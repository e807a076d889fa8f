/*
 * Set of quote request keys built on the shared primary-key set base, starting empty, from one
 * key, or from a string of packed numbers. Members are made through QuoteRequestPK.get, so they
 * come from that key's factory, and the set reports the same lock order as the key. Its packer
 * supplies the shared EMPTY instance when the base packer asks for an empty collection and a fresh
 * set when it needs a new one.
 */
package com.tallero.quotereq;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

/**
 * Set of quote request primary keys.
 */
public class QuoteRequestPKSet extends AbstractPrimaryKeySet<QuoteRequestPK> {
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteRequestPKSet.class);

    /**
     * Starts off as the empty set.
     */
    public QuoteRequestPKSet() {
    }

    /**
     * Construct from a string of packed numbers.
     */
    public QuoteRequestPKSet(String packString) {
        super(packString);
    }

    public QuoteRequestPKSet(QuoteRequestPK x) {
        super(x);
    }

    @Override
    public Class<QuoteRequestPK> getPrimaryKeyClass() {
        return QuoteRequestPK.class;
    }

    @Override
    public int getLockOrderMajor() {
        return QuoteRequestPK.LOCK_ORDER_MAJOR;
    }

    @Override
    protected QuoteRequestPK newPrimaryKeyInstance(int packed) {
        // Going through QuoteRequestPK.get rather than the constructor keeps set members as the
        // factory's instances for each packed value.
        return QuoteRequestPK.get(packed);
    }

    public static final P PACKER = new P();

    public static class P extends AbstractPKCollectionPacker {
        @Override
        protected AbstractPrimaryKeyCollection empty() {
            return EMPTY;
        }

        @Override
        protected AbstractPrimaryKeyCollection newInstance() {
            return new QuoteRequestPKSet();
        }
    }

    public Packer getPacker() {
        return PACKER;
    }

    public static final QuoteRequestPKSet EMPTY = new QuoteRequestPKSet();
}
