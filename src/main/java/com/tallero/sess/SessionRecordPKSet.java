package com.tallero.sess;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

/**
 * The SessionRecordPKSet class represents an immutable set of
 * SessionRecordPKs.
 *
 */

public class SessionRecordPKSet
  extends AbstractPrimaryKeySet<SessionRecordPK>
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(SessionRecordPKSet.class);

  /** an empty SessionRecordPKSet */

  public static final SessionRecordPKSet EMPTY = new SessionRecordPKSet();

  /**
   * the default constructor -- only needed by the externalizable
   * interface.
   */

  public SessionRecordPKSet()
  {
    // This is only for Externalizable. The shared empty set is EMPTY.
    super();
  }

  /**
   * construct a set from a packed representation.
   *
   * @param packed the set's packed representation.
   */

  public SessionRecordPKSet(String packed)
  {
    super(packed);
  }

  /**
   * construct a set from a single SessionRecordPK
   *
   * @param pk the single SessionRecordPK from which the set will be formed.
   */

  public SessionRecordPKSet(SessionRecordPK pk)
  {
    super(pk);
  }

  /**
   * get class of primary keys.
   *
   * @return class of primary keys.
   */

  public Class<SessionRecordPK> getPrimaryKeyClass()
  {
    return SessionRecordPK.class;
  }

  /**
   * get lock order.
   *  
   * @return lock order.
   */

  public int getLockOrderMajor()
  {
    // This must stay equal to SessionRecordPK.LOCK_ORDER_MAJOR so the set locks in the same order
    // as its keys.
    return SessionRecordPK.LOCK_ORDER_MAJOR;
  }

  /**
   * create properly initialized primary key instance.
   *
   * @param packed new primary key value.
   * 
   * @return new primary key.
   */

  @Override
  protected SessionRecordPK newPrimaryKeyInstance(int packed)
  {
    // Keys are obtained through SessionRecordPK.get, which goes through the shared factory.
    return SessionRecordPK.get(packed);
  }

  /** get a packer instance for our class */

  public final static P PACKER = new P();

  /** packer/unpacker for SessionRecordPKSet instances */

  public static class P
    extends AbstractPrimaryKeyCollection.AbstractPKCollectionPacker
  {
    @Override
    protected AbstractPrimaryKeyCollection empty()
    {
      // The set is immutable, so the shared EMPTY instance can be returned for every empty
      // unpacked set.
      return EMPTY;
    }

    @Override
    protected AbstractPrimaryKeyCollection newInstance()
    {
      // This is a fresh set for the packer to fill. It is not the shared EMPTY.
      return new SessionRecordPKSet();
    }
  }

  /**
   * @return PACKER
   */

  public Packer getPacker()
  {
    return PACKER;
  }

}
