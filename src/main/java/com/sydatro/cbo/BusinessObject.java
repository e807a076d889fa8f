package com.sydatro.cbo;

import com.sydatro.locks.PrimaryKey;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMRecreatable;

/**
 * BusinessObject - Main interface of all of the BusinessObject classes.  Business objects
 * have primary keys that identify them.
 */
public interface BusinessObject
extends WireCompatible, DOMRecreatable
{
    /**
     * Levels nest, each holding the bits of the one below: READ is 1, WRITE is 3 and SYSTEM is 7.
     * A check for one level therefore passes for every higher level.
     */
    public static interface LockingLevel
    {
        /**
         * No bits are set, so every property check in AbstractBusinessObject fails at this level.
         */
        public final static int NONE = 0;
        /**
         * Mask value used when read lock is specified.
         */
        public final static int READ = 1;

        /**
         * Mask value used when lock is specified only for the non-constant
         * properties.
         */
        public final static int WRITE = READ | 2;

        /**
         * Mask value used when the locking level specified by
         * <code>SYSTEM</code> is to be a full lock with access to the
         * business object internals.
         */
        public final static int SYSTEM = WRITE | 4;
    }

    /**
     * Makes a copy of <tt>this</tt> <tt>BusinessObject</tt>.
     */
    BusinessObject clone();

    /** Copies all of the non-const fields to another <tt>BusinessObject</tt>. */
    public void copyFrom(BusinessObject from);

    /**
     * Yields the primary key that identifies this <tt>BusinessObject</tt>.
     * @return primary key
     */
    public PrimaryKey getPrimaryKey();

    /**
     * Column flags, one bit each, combined with the | operator. For example, DEFAULT_COL_FLAGS is
     * PERSISTENT | MUTABLE, which is 1 | 2 = 3.
     */
    public static interface Properties
    {
        public final static int PERSISTENT = (1 << 0);
        public final static int MUTABLE = (1 << 1);
        public final static int PRIMARY_KEY = (1 << 2);
        public final static int MILLI_TO_SECOND_TRANSFORM = (1 << 3);
        public final static int NON_NORMAL = (1 << 4);
        public final static int UNLIMITED_SIZE = (1 << 5);
        public final static int URL_ENCODE = (1 << 6);
        public final static int DEFAULT_COL_FLAGS = PERSISTENT | MUTABLE;

        /**
         * String keys, separate from the bit flags above; keep the values stable, because they are
         * matched as text.
         */
        public final static String BEAN_INFO_PROP_ORDER = "proporder";
        public final static String BEAN_INFO_COL_FLAGS = "colflags";
        public final static String BEAN_INFO_CHANGED_MASK = "changedmask";
        public final static String BEAN_INFO_MNEMONIC = "mnemonic";
        public final static String BEAN_INFO_MAX_STRING_LENGTH = "maxstringlength";
    }

    /**
     * The overloads differ only in their last argument: none, a long mask, or the justAttemptLocks
     * flag.
     */
    public BusinessObjectDelta deltaTo(BusinessObject rhs);

    public BusinessObjectDelta deltaTo(BusinessObject rhs, long mask);

    public BusinessObjectDelta deltaTo(BusinessObject rhs, boolean justAttemptLocks);

    public BusinessObjectDelta deltaFrom(BusinessObject lhs);

    public BusinessObjectDelta deltaFrom(BusinessObject lhs, long mask);

    public BusinessObjectDelta deltaFrom(BusinessObject lhs, boolean justAttemptLocks);

    /**
     * Gets current write locking level.
     */
    public int _getLockingLevel();

    /**
     * Sets current write locking level.
     */
    public void _setLockingLevel(int lockingLevel);

    /**
     * Sets the <tt>Interceptor</tt> associated with this <tt>BusinessObject</tt>.
     *
     * @param interceptor the <tt>Interceptor</tt> associated with this <tt>BusinessObject</tt>
     */
    public void _setInterceptor(final Interceptor interceptor);

    /**
     * Gets the <tt>Interceptor</tt> associated with this <tt>BusinessObject</tt>.
     *
     * @return the <tt>Interceptor</tt> associated with this <tt>BusinessObject</tt> (which may be <tt>null</tt> if
     *         there is no <tt>Interceptor</tt>)
     */
    public Interceptor _getInterceptor();

    /**
     * Receives notifications of when this <tt>BusinessObject</tt> is changed in a transient fashion.
     */
    public interface Interceptor
    {
        /**
         * Method called when the <tt>BusinessObject</tt> is about to change in a transient manner.
         *
         * @param bo the pending changing <tt>BusinessObject</tt> (must not be <tt>null</tt>)
         * @return arbitrary data that is pass along to <tt>businessObjectAfterTransientChange()</tt>
         */
        Object businessObjectBeforeTransientChange(BusinessObject bo);

        /**
         * Method called when the <tt>BusinessObject</tt> has changed in a transient manner.
         *
         * @param bo   the <tt>BusinessObject</tt> with the changed state (must not be <tt>null</tt>)
         * @param data the reference of an arbitrary object that came from
         *             <tt>businessObjectBeforeTransientChange()</tt> (which may be <tt>null</tt>, if the latter
         *             returned <tt>null</tt>)
         */
        void businessObjectAfterTransientChange(BusinessObject bo, Object data);
    }
}
