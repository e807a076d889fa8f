/*
 * Set of user authorization keys, typed for UserAuthorizationPK and reporting the same lock order
 * major as those keys. Members rebuilt from packed ints come from UserAuthorizationPK.get, and the
 * packer hands its base class either the shared EMPTY set or a new instance.
 */
package com.tallero.userauth;

import com.sydatro.locks.AbstractPrimaryKeyCollection;
import com.sydatro.locks.AbstractPrimaryKeySet;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;

public class UserAuthorizationPKSet extends AbstractPrimaryKeySet<UserAuthorizationPK> {

    private static final long serialVersionUID = SerialVersionHelper.getUID(UserAuthorizationPKSet.class);

    public UserAuthorizationPKSet() {
        super();
    }

    public UserAuthorizationPKSet(String packedForm) {
        super(packedForm);
    }

    public UserAuthorizationPKSet(UserAuthorizationPK uniquePK) {
        super(uniquePK);
    }

    public Class<UserAuthorizationPK> getPrimaryKeyClass() {
        return UserAuthorizationPK.class;
    }

    public int getLockOrderMajor() {
        return UserAuthorizationPK.LOCK_ORDER_MAJOR;
    }

    protected UserAuthorizationPK newPrimaryKeyInstance(int packed) {
        // Goes through the key's factory, so members are the factory's instances, not fresh
        // objects.
        return UserAuthorizationPK.get(packed);
    }

    public static final P PACKER = new P();
    public Packer getPacker() {
        return PACKER;
    }

    public static class P extends AbstractPKCollectionPacker {

        protected AbstractPrimaryKeyCollection empty() {
            // Returns the shared EMPTY instance rather than building a new set.
            return EMPTY;
        }
        
        protected AbstractPrimaryKeyCollection newInstance() {
            return new UserAuthorizationPKSet();
        }
    }

    /**
     * Created during class initialization after PACKER. P.empty reads it only when called, by
     * which point the field is set.
     */
    public static final UserAuthorizationPKSet EMPTY = new UserAuthorizationPKSet();

}
