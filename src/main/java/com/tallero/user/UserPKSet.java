package com.tallero.user;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

/**
 * An object-oriented set of primary keys of the given type.
 **/

public class UserPKSet extends AbstractPrimaryKeySet<UserPK>
{

  private static final long serialVersionUID = SerialVersionHelper.getUID(UserPKSet.class);

  /**
   * An empty set of primary keys.  This well-known instance should be used
   * wherever possible instead of allocating a new instance whenever it is
   * known (or suspected) that the set will remain empty.
   **/

  public static final UserPKSet EMPTY = new UserPKSet();

  /**
   * Constructs a new empty instance.
   **/

  public UserPKSet() {
  }

  /**
   * Converts the given string into a set of primary keys.
   * <p>
   * The input string must be a comma-separated sequence of primary keys.
   * For example, if the set had keys 4, 5, and 6, then the input string
   * would be "4,5,6".
   *
   * @see #toString
   **/

  public UserPKSet(String text) {
    // Example: "4,5,6" yields keys 4, 5 and 6.
    super(text);
  }

  /**
   * Constructs a UserPKSet that contains just the given primary key
   * as a prototype.
   **/

  public UserPKSet(
    UserPK protoUserPK
  ) {
    // The set starts with the one given key.
    super(protoUserPK);
  }

  /**
   * {@inheritDoc}
   **/

  public Class<UserPK> getPrimaryKeyClass() {
    return UserPK.class;
  }

  /**
   * {@inheritDoc}
   **/

  public int getLockOrderMajor() {
    // Must equal UserPK.LOCK_ORDER_MAJOR so that sets and single keys of users lock in the same
    // order.
    return UserPK.LOCK_ORDER_MAJOR;
  }

  /**
   * {@inheritDoc}
   **/

  protected UserPK newPrimaryKeyInstance(int packedUserPK) {
    // Goes through UserPK.get, so the elements are the factory's instances and not fresh objects.
    return UserPK.get(packedUserPK);
  }

  /**
   * Manages compressed storage of {@see UserPKSet}s.
   *
   * @see AbstractPrimaryKeyCollection.AbstractPKCollectionPacker
   **/

  public static final P PACKER = new P();

  public static class P extends AbstractPrimaryKeyCollection.AbstractPKCollectionPacker
  {
    protected AbstractPrimaryKeyCollection empty() {
      // The packer returns this one shared instance, so it must never gain members.
      return EMPTY;
    }

    protected AbstractPrimaryKeyCollection newInstance() {
      // Each non-empty set gets its own instance to fill.
      return new UserPKSet();
    }
  }

  /**
   * Returns the well-known static packer instance
   * to compress and de-compress objects of this class
   * suitable for {@see Packer} requests.
   **/

  public Packer getPacker() {
    // The same packer is shared by every UserPKSet.
    return PACKER;
  }

}

/* End of UserPKSet.java */
