package com.sydatro.cbo;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.XMLUtil;

/**
 * AbstractBusinessObject - Abstract utility implementation of <tt>BusinessObject</tt> that
 * implements clone and provides locking level and interceptor support.
 */
public abstract class AbstractBusinessObject
implements BusinessObject, Cloneable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(AbstractBusinessObject.class);

    /**
     * Cached hash code; if non-zero, this value will be used as hash code, must then be invalidated
     * on any of the properties being written to.
     */
    protected transient int _hash;

    /**
     * Calls <tt>Object.clone</tt> then reinitializes the locking level and interceptor
     * of the copy.
     */
    @Override
    public BusinessObject clone()
    {
        AbstractBusinessObject retval;
        try
        {
            // The shallow copy shares every field value, including the cached _hash.
            retval = (AbstractBusinessObject) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Unreachable as long as the class implements Cloneable.
            throw new RuntimeException("Can't happen", e);
        }
        // The copy starts with full SYSTEM access and no interceptor, whatever the original held.
        retval._lockingLevel = LockingLevel.SYSTEM;
        retval._interceptor = null;
        return retval;
    }

    /**
     * This value keeps track of what write locks the object currently has.
     */
    private transient int _lockingLevel = LockingLevel.SYSTEM;

    /**
     * Gets current write locking level.
     */
    public int _getLockingLevel()
    {
        return _lockingLevel;
    }

    /**
     * Sets current write locking level.
     */
    public void _setLockingLevel(int lockingLevel)
    {
        // There is no range check; any int is stored and later tested bitwise by the check
        // methods.
        _lockingLevel = lockingLevel;
    }

    /**
     * This method must be called in all corresponding writes of constant properties.
     * @throws IllegalStateException if insufficient locking levels
     */
    protected void checkConstPropertyWrite()
    {
        // Needs all SYSTEM bits (7), so WRITE (3) fails. Clearing _hash only after the check
        // passes makes the next hash recompute.
        if ((_lockingLevel & LockingLevel.SYSTEM) != LockingLevel.SYSTEM)
        {
            throw new IllegalStateException("insufficient locking level 0x" + Integer.toHexString(_lockingLevel));
        }
        _hash = 0;
    }

    /**
     * This method must be called in all corresponding reads of non-const properties
     * @throws IllegalStateException if insufficient locking levels
     */
    protected void checkNonConstPropertyRead()
    {
        // Only bit 1 is tested, so READ (1), WRITE (3) and SYSTEM (7) pass and NONE (0) fails.
        if ((_lockingLevel & LockingLevel.READ) != LockingLevel.READ)
        {
            throw new IllegalStateException("insufficient locking level 0x" + Integer.toHexString(_lockingLevel));
        }
    }

    /**
     * This method must be called in all corresponding writes of non-constant properties.
     * @throws IllegalStateException if insufficient locking levels
     */
    protected void checkNonConstPropertyWrite()
    {
        // Bits 1 and 2 are required: WRITE (3) and SYSTEM (7) pass, READ (1) fails. The cached
        // hash is cleared only when the write is allowed.
        if ((_lockingLevel & LockingLevel.WRITE) != LockingLevel.WRITE)
        {
            throw new IllegalStateException("insufficient locking level 0x" + Integer.toHexString(_lockingLevel));
        }
        _hash = 0;
    }

    /**
     * Used to notify interested people that a transient change is about to be made to this <tt>BusinessObject</tt>.
     *
     * @return the state data that the <tt>businessObjectBeforeTransientChange()</tt> method of the interceptor
     *         returned
     */
    protected Object fireBusinessObjectBeforeTransientChange()
    {
        // The field is read once, so the null test and the call use the same interceptor even if
        // it is replaced in between. With no interceptor, null is returned.
        Interceptor interceptor = _interceptor;
        return interceptor == null ? null : interceptor.businessObjectBeforeTransientChange(this);
    }

    /**
     * Used to notify interested people that a transient change has been made to this <tt>BusinessObject</tt>.
     *
     * @param data the state data that the <tt>businessObjectBeforeTransientChange()</tt> method of the interceptor
     *             returned
     */
    protected void fireBusinessObjectAfterTransientChange(final Object data)
    {
        Interceptor interceptor = _interceptor;
        if (interceptor != null)
        {
            interceptor.businessObjectAfterTransientChange(this, data);
        }
    }

    /**
     * the interceptor that is associated with this object
     */
    private transient Interceptor _interceptor;

    /**
     * Gets the <tt>Interceptor</tt> associated with this <tt>BusinessObject</tt>.
     *
     * @return the <tt>Interceptor</tt> associated with this <tt>BusinessObject</tt>
     */
    public Interceptor _getInterceptor()
    {
        return _interceptor;
    }

    /**
     * Sets the <tt>Interceptor</tt> associated with this <tt>BusinessObject</tt>.
     *
     * @param interceptor the <tt>Interceptor</tt> associated with this <tt>BusinessObject</tt>
     */
    public void _setInterceptor(Interceptor interceptor)
    {
        _interceptor = interceptor;
    }

    /**
     * Yields a tagged debug representation of this <tt>BusinessObject</tt>
     *
     * @return a representation of this <tt>BusinessObject</tt> (<tt>String</tt>)
     */
    @Override
    public String toString()
    {
        return XMLUtil.toDebugString(this, 2);
    }
}
