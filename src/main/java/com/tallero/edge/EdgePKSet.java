/*
 * Holds a set of edge keys on top of AbstractPrimaryKeySet, supplying the element class, the
 * lock-order major taken from EdgePK, and a way to turn an int into a key via EdgePK.get.
 * Serialization uses a collection packer given the shared EMPTY set and fresh sets.
 */
package com.tallero.edge;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

/** A (one-dimensional) set of Edge primary keys.
 *
 */ 
public class EdgePKSet
    extends AbstractPrimaryKeySet<EdgePK>
{
    static final private long serialVersionUID
        = SerialVersionHelper.getUID(EdgePKSet.class);

    // ----------------------------------------------------------------------
    //
    // Construction
    //
    // ----------------------------------------------------------------------

    public EdgePKSet()
    {
    }
    public EdgePKSet(String encoded)
    {
        super(encoded);
    }
    public EdgePKSet(EdgePK value)
    {
        super(value);
    }

    /**
     * Shared instance returned by the packer's empty(); every caller of empty() gets this same
     * object.
     */
    public static final EdgePKSet EMPTY = new EdgePKSet();

    // ----------------------------------------------------------------------
    //
    // Properties of the set
    // 
    // ----------------------------------------------------------------------

    /** Returns class of element EdgePKs */
    public Class<EdgePK> getPrimaryKeyClass()
    {
        return EdgePK.class;
    }

    /** Value used for ordering Locks.
     */
    public int getLockOrderMajor()
    {
        // Keeps the set in the same lock-order group as individual EdgePK keys.
        return EdgePK.LOCK_ORDER_MAJOR;
    }

    // ----------------------------------------------------------------------
    //
    // Needed by AbstractPrimaryKeySet
    // 
    // ----------------------------------------------------------------------

    protected EdgePK newPrimaryKeyInstance(int value)
    {
        // Goes through EdgePK.get, so set members come from the same factory as other edge keys.
        return EdgePK.get(value);
    }

    // ----------------------------------------------------------------------
    //
    // Methods to support serialization
    //
    // ----------------------------------------------------------------------

    static public final P PACKER = new P(); 
    static public class P
        extends com.sydatro.locks.AbstractPrimaryKeyCollection.AbstractPKCollectionPacker
    {
        protected AbstractPrimaryKeyCollection empty() 
        {
            return EdgePKSet.EMPTY;
        }
        protected AbstractPrimaryKeyCollection newInstance()
        {
            // A new set on each call, in contrast to empty().
            return new EdgePKSet();
        }
    }
    public com.sydatro.nio.Packer getPacker()
    {
        return PACKER;
    }
}
