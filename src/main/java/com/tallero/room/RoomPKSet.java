/*
 * Holds a set of room primary keys, built on the shared primary-key set base. It ties the set to
 * RoomPK for its key class, its lock ordering and the creation of its members. It also supplies a
 * packer that hands the packing base either the shared EMPTY set or a new set to fill.
 */
package com.tallero.room;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public class RoomPKSet extends AbstractPrimaryKeySet<RoomPK> {
  
  private static final long serialVersionUID = SerialVersionHelper.getUID(RoomPKSet.class);
  
  /**
   * One shared instance, which is also what the packer's empty() returns.
   */
  public static final RoomPKSet EMPTY = new RoomPKSet();

  public RoomPKSet() {
    super();
  }

  public RoomPKSet(String serialized) {
    super(serialized);
  }

  public RoomPKSet(RoomPK primaryKey) {
    super(primaryKey);
  }
  
  public Class<RoomPK> getPrimaryKeyClass() {
    return RoomPK.class;
  }
  
  /**
   * This matches RoomPK.LOCK_ORDER_MAJOR (120), so the set and its keys share one major lock
   * order.
   */
  public int getLockOrderMajor() {
    return RoomPK.LOCK_ORDER_MAJOR;
  }
  
  protected RoomPK newPrimaryKeyInstance(int packed) {
    // Goes through RoomPK's factory, so members are the factory's instances, the same ones
    // deserialised keys resolve to.
    return RoomPK.get(packed);
  }

  // ------------------------------------------------------------------------
  
  public static final P PACKER = new P();

  public static class P extends AbstractPrimaryKeyCollection.AbstractPKCollectionPacker {
    /**
     * Supplies the shared EMPTY instance instead of creating a new one.
     */
    protected AbstractPrimaryKeyCollection empty() {
      return RoomPKSet.EMPTY;
    }
    protected AbstractPrimaryKeyCollection newInstance() {
      // Each call makes a new, separate set.
      return new RoomPKSet();
    }
  }

  public Packer getPacker() {return PACKER;}
  
}
