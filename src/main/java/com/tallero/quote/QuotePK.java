/*
 * Primary key for a quote: an integer ID with lock-order major 70, with instances obtained through
 * a shared factory. Lookup by int or string, Java deserialization through readResolve, the packed
 * binary format and DOM decoding all go back through that same factory.
 */
package com.tallero.quote;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class QuotePK extends AbstractPrimaryKey {
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuotePK.class);

    public static final int LOCK_ORDER_MAJOR = 70;

    public static class Factory extends AbstractFactory {
        protected AbstractPrimaryKey newInstance(int id) {
            return new QuotePK(id);
        }
    }

    public static final Factory FACTORY = new Factory();

    /**
     * Goes through the factory rather than the package-private constructor, so callers get the
     * factory's instance for the ID.
     */
    public static QuotePK get(int id) {
        return (QuotePK)FACTORY.get(id, null);
    }
    /**
     * Parses the ID from text; a non-numeric string gives NumberFormatException.
     */
    public static QuotePK get(String id) throws NumberFormatException  {
        return (QuotePK)FACTORY.get(id);
    }

    QuotePK(int id) {
        super(LOCK_ORDER_MAJOR, id);
    }

    public QuotePK() {
        super();
    }

    public int getLockOrderMajor() {
        return LOCK_ORDER_MAJOR;
    }

    /**
     * Passes the deserialized key and its ID to the factory, so deserialization yields whatever
     * the factory returns for that ID.
     */
    public Object readResolve() {
        return FACTORY.get((int)_packed, this);
    }

    public static final P PACKER = new P();

    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            int i = in.readInt();
            // The ID is written as one int, and -1234 marks a null key, so any key whose ID is
            // -1234 also reads back as null.
            return ((i == -1234) ? null : FACTORY.get(i, null));
        }
        public void writePacked(PackedDataSink out, Object object) throws IOException {
            out.writeInt( object == null ? -1234 : (int)((QuotePK)object)._packed );
        }
    }

    public Packer getPacker() {
        return PACKER;
    }

    public String toString() {
        return "Quote:" + (int)_packed;
    }

    /**
     * Takes the element's child text as the ID and resolves it through get(String).
     */
    public static Object decodeFromElement(DOMDecoder decoder, Element element) {
        return get(decoder.getChildTextValue(element));
    }
}
