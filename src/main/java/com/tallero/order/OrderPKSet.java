/*
 * Holds a set of order keys, giving the same key class and lock order major as OrderPK and
 * building each member through OrderPK.get, so members come from OrderPK's factory. The nested
 * packer moves sets through the packed stream, supplying the shared EMPTY instance from its
 * empty() hook and a fresh set from newInstance().
 */
package com.tallero.order;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public class OrderPKSet extends AbstractPrimaryKeySet<OrderPK>
{
  private static final long serialVersionUID =
    SerialVersionHelper.getUID(OrderPKSet.class);

  public static final OrderPKSet EMPTY = new OrderPKSet();

  public OrderPKSet()
  {
  }

  public OrderPKSet(String string)
  {
    super(string);
  }

  public OrderPKSet(OrderPK one)
  {
    super(one);
  }

  public Class<OrderPK> getPrimaryKeyClass()
  {
    return OrderPK.class;
  }

  public int getLockOrderMajor()
  {
    return OrderPK.LOCK_ORDER_MAJOR;
  }

  protected OrderPK newPrimaryKeyInstance(int packed)
  {
    return OrderPK.get(packed);
  }

  public static final P PACKER = new P();

  public static class P extends AbstractPKCollectionPacker
  {
    protected AbstractPrimaryKeyCollection empty()
    {
      return OrderPKSet.EMPTY;
    }

    protected AbstractPrimaryKeyCollection newInstance()
    {
      return new OrderPKSet();
    }
  }

  public Packer getPacker()
  {
    return PACKER;
  }
}
