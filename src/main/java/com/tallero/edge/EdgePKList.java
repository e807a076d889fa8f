/*
 * Holds an ordered list of edge keys on top of AbstractPrimaryKeyList, filling in what that base
 * class needs: the element class, the lock-order major shared with EdgePK, and how to turn an int
 * into a key. Elements are made through EdgePK.get, so they come from the same factory as other
 * edge keys. Serialization goes through a collection packer that is given a shared EMPTY list and
 * a way to make fresh ones.
 */
package com.tallero.edge;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeyList;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

/** A (one-dimensional) list of Edge primary keys.
 *
 */ 
public class EdgePKList
    extends AbstractPrimaryKeyList<EdgePK>
{
    static final private long serialVersionUID
        = SerialVersionHelper.getUID(EdgePKList.class);

    // ----------------------------------------------------------------------
    //
    // Construction
    //
    // ----------------------------------------------------------------------

    public EdgePKList()
    {
    }
    public EdgePKList(String encoded)
    {
        super(encoded);
    }
    public EdgePKList(EdgePK value)
    {
        super(value);
    }
    public EdgePKList(EdgePK [] values)
    {
        super(values);
    }

    /**
     * Shared instance that the packer's empty() hands out; built with the no-arg constructor.
     */
    public static final EdgePKList EMPTY = new EdgePKList();

    // ----------------------------------------------------------------------
    //
    // Properties of the EdgePKList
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
        return EdgePK.LOCK_ORDER_MAJOR;
    }

    // ----------------------------------------------------------------------
    //
    // Needed by AbstractPrimaryKeyList
    // 
    // ----------------------------------------------------------------------

    protected EdgePK newPrimaryKeyInstance(int value)
    {
        // Routes through EdgePK.get rather than a constructor, so a list element for value 14 is
        // whatever FACTORY.get(14, null) returns.
        return EdgePK.get(value);
    }

    // ----------------------------------------------------------------------
    //
    // Same as get(int)
    //
    // ----------------------------------------------------------------------

    public EdgePK getPK(int index)
    {
        // Returns the element at the given position already typed as EdgePK, so callers need no
        // cast.
        return get(index);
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
            return EdgePKList.EMPTY;
        }
        protected AbstractPrimaryKeyCollection newInstance()
        {
            // Returns a new list on each call, unlike empty(), which always yields the one shared
            // EMPTY.
            return new EdgePKList();
        }
    }
    public com.sydatro.nio.Packer getPacker()
    {
        return PACKER;
    }
}
