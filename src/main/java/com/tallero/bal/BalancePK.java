/*
 * Integer primary key for balances, with a fixed lock-order major that orders balance locks
 * against other key kinds. Instances come from the shared FACTORY, both when looked up by int or
 * string and when deserialized through readResolve. The nested packer writes the key as a single
 * int, with a reserved marker for null.
 */
package com.tallero.bal;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public
class BalancePK extends AbstractPrimaryKey
{
    private static final long serialVersionUID
        = SerialVersionHelper.getUID(BalancePK.class);

    public
    static
    class Factory extends AbstractFactory
    {
        @Override protected AbstractPrimaryKey
        newInstance(int packed) { return new BalancePK(packed); }
    }

    public static final Factory FACTORY = new Factory();

    /**
     * The second argument is null here, while readResolve passes the deserialized object itself.
     */
    public static BalancePK
    get(int packed) { return (BalancePK)FACTORY.get(packed, null); }

    public static BalancePK
    get(String string) throws NumberFormatException
    { return (BalancePK) FACTORY.get(string); }

    BalancePK(int packed) { super(LOCK_ORDER_MAJOR, packed); }

    public BalancePK() { }

    public int
    getLockOrderMajor() { return LOCK_ORDER_MAJOR; }

    // needed to deserialize static instances properly
    public Object
    readResolve() { return FACTORY.get((int)_packed, this); }

    // needed for proper packing
    public static class
    P extends AbstractPacker
    {
        @Override public Object
        readPacked(PackedDataSource source) throws IOException,
        ClassNotFoundException
        {
            int paid = source.readInt();

            // -1234 is the marker writePacked uses for a null key, so it decodes back to null.
            return (paid == -1234 ? null : FACTORY.get(paid, null));
        }

        @Override public void
        writePacked(PackedDataSink sink, Object packable) throws IOException
        {
            sink.writeInt(packable == null ? -1234
                                           : (int)((BalancePK)packable)._packed);
        }
    }

    public static final P PACKER = new P();

    public Packer
    getPacker() { return PACKER; }

    /**
     * For example, key 42 prints as Balance:42.
     */
    public String
    toString() { return "Balance:"+(int)_packed; }

    /**
     * Reads the element's child text and parses it via get(String), so non-numeric text throws
     * NumberFormatException.
     */
    public static Object
    decodeFromElement(DOMDecoder decoder, Element element)
    { return get(decoder.getChildTextValue(element)); }

    public static final int LOCK_ORDER_MAJOR = 110;
}
