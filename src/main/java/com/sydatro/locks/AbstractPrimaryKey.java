package com.sydatro.locks;

import com.sydatro.nio.Packable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Element;

/**
 * Simple abstract class implementing PrimaryKey.
 *
 */
public abstract class AbstractPrimaryKey
    implements PrimaryKey, Externalizable, DOMCustomRecreatable,
        Packable
{

    /**
     * The factory manages the concrete instances provided
     * by this abstract class.
     */
    public abstract static class AbstractFactory
    {
        /**
         * Direct-mapped cache of 71 slots indexed by id % 71. A hit needs a matching minor, so ids
         * 5 and 76 evict each other. On a miss, unique (or a new instance) takes the slot; on a
         * hit, unique is ignored.
         */
        public AbstractPrimaryKey get(int id, AbstractPrimaryKey unique)
        {
            // Negative ids are rejected because % would yield a negative index.
            if (id < 0)
                throw new IllegalArgumentException("lockOrderMinor must be non-negative, was " + id);

            final int e = id % _cache.length;

            AbstractPrimaryKey key = _cache[e];

            if (key == null || lockOrderMinor(key._packed) != id)
            {
                if (unique == null)
                    unique = newInstance(id);

                _cache[e] = unique;

                key = unique;
            }

            return key;
        }

        /**
             * Shortcut for {@code this.get(Integer.parseInt(removePrefix(s)), null)}.
             *
             * @see #get
             * @see #removePrefix
             * @see #toString
             */
            public AbstractPrimaryKey get(String s)
            {
                // Accepts the "Name:minor" form from toString or a bare number; anything else
                // throws NumberFormatException.
                return get(Integer.parseInt(removePrefix(s)), null);
            }

            protected abstract AbstractPrimaryKey newInstance(int minor);

        private static final int HASH_SIZE = 71;
        private final AbstractPrimaryKey _cache[] = new AbstractPrimaryKey[HASH_SIZE];
    }

    /**
     * Needed by Externalizable; _packed stays 0 until readExternal fills it.
     */
    public AbstractPrimaryKey()
    {
    }

    protected AbstractPrimaryKey(int minor)
    {
        // getLockOrderMajor() runs before subclass fields are initialised, so it must not depend
        // on them.
        _packed = longValue(getLockOrderMajor(), minor);
    }

    protected AbstractPrimaryKey(int major, int minor)
    {
        _packed = longValue(major, minor);
    }

    /** 
     * Returns the portion of s after (non-inclusive)
     * the prefix separator, or s itself if s does not
     * have a prefix.
     *
     * @see #SEPARATOR
     */
    static String removePrefix(String s)
    {
        final int d = s.indexOf(SEPARATOR);

        return d < 0 ? s : s.substring(d + 1);
    }

    public abstract int getLockOrderMajor();

    public int getLockOrderMinor()
    {
        return (int) _packed;
    }

    // PrimaryKey implementation

    public long longValue()
    {
        return _packed;
    }

    // packing helpers

    public static long longValue(int major, int minor)
    {
        // Example: longValue(2, 5) is 0x0000000200000005. A negative minor sign-extends over the
        // major half, e.g. longValue(1, -1) is -1L.
        return ((long) major << 32) | minor;
    }

    public static int lockOrderMajor(long code)
    {
        return (int) (code >>> 32);
    }

    public static int lockOrderMinor(long code)
    {
        return (int) code;
    }

    static public StringBuffer appendMinor(StringBuffer sb, PrimaryKey key, String ifNone)
    {
        if (key == null)
            sb.append(ifNone);
        else
            sb.append(key.getLockOrderMinor());

        return sb;
    }

    // for Externalizable and Serializable

    public void readExternal(ObjectInput stream)
        throws IOException, ClassNotFoundException
    {
        // devise the major portion from the class, not the persisted data
        _packed = ((long) getLockOrderMajor()) << 32 | stream.readInt();
    }

    /**
     * Only 4 bytes are written. readExternal takes the major from getLockOrderMajor(), so a major
     * passed to the two-argument constructor is not preserved.
     */
    public void writeExternal(ObjectOutput stream)
        throws IOException
    {
        // only store the minor portion
        stream.writeInt((int) _packed);
    }

    // override Object

    @Override
    public int hashCode()
    {
        return hashCode((int) (_packed >>> 32), (int) _packed);
    }

    static protected int hashCode(int major, int minor)
    {
        return major * 137 ^ minor;
    }

    @Override
    public String toString()
    {
        // the simple name of this key's sub-class, then the minor portion

        final String name = getClass().getName();
        
        return name.substring(name.lastIndexOf('.') + 1)
            + SEPARATOR
            + (int) _packed;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
            return true;

        if (!(other instanceof PrimaryKey))
            return false;

        final PrimaryKey that = (PrimaryKey) other;

        // Keys of different classes are equal when their packed values match.
        return this._packed == that.longValue();
    }

    public int compareTo(PrimaryKey key)
    {
        final long a = this._packed;
        final long b = key.longValue();

        // Signed comparison of the packed value orders by major first, then by non-negative minor.
        return a < b ? -1 : a == b ? 0 : 1;
    }

    public String defaultElementName()
    {
        return null;
    }

    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        // the text from toString() identifies this object

        element.appendChild(encoder.createTextNode(toString()));
    }

    // instance data

    public final static char SEPARATOR = ':';

    protected long _packed;

    // SerialVersionUID

    private static final long serialVersionUID = SerialVersionHelper.getUID(AbstractPrimaryKey.class)
        ^ 0xb7639a0150fc25f3L ^ 0x50dfe1b69de1a12aL;
}
