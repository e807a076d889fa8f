/*
 * Typed primary key for quote requests, holding a packed int and reporting lock order major 60.
 * Instances come from the shared FACTORY, either by packed int or by parsing a string, and
 * readResolve maps a deserialized key back through that factory. The nested packer writes a key as
 * one int, and DOM decoding parses an element's child text the same way get(String) does.
 */
package com.tallero.quotereq;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class QuoteRequestPK extends AbstractPrimaryKey {
    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteRequestPK.class);

    public static class Factory extends AbstractFactory {
        @Override
        protected AbstractPrimaryKey newInstance(int packed) {
            return new QuoteRequestPK(packed);
        }
    }

    public static final Factory FACTORY = new Factory();

    public static QuoteRequestPK get(int packed) {
        return (QuoteRequestPK) FACTORY.get(packed, null);
    }

    public static QuoteRequestPK get(String packedString) throws NumberFormatException {
        return (QuoteRequestPK) FACTORY.get(packedString);
    }

    QuoteRequestPK(int packed) {
        // Passes this key's lock order major to the base class together with the packed value.
        super(LOCK_ORDER_MAJOR, packed);
    }

    /**
     * Need to have empty constructor for reflective instantiation by
     * deserializer.
     */
    public QuoteRequestPK() {
    }

    @Override
    public int getLockOrderMajor() {
        return LOCK_ORDER_MAJOR;
    }

    public static final int LOCK_ORDER_MAJOR = 60;

    /**
     * Resolve a deserialized key to the factory's instance for the same packed value.
     */
    public Object readResolve() {
        // The packed value is narrowed to int before lookup, matching the int the key was built
        // from.
        return FACTORY.get((int) _packed, this);
    }

    public static final P PACKER = new P();

    public static class P extends AbstractPacker {
        @Override
        public Object readPacked(PackedDataSource input) throws IOException, ClassNotFoundException {
            int packed = input.readInt();
            // -1234 marks a null key
            return packed == -1234 ? null : (QuoteRequestPK) QuoteRequestPK.FACTORY.get(packed, null);
        }

        @Override
        public void writePacked(PackedDataSink output, Object object) throws IOException {
            // Null is written as -1234, the value readPacked turns back into null; any other key
            // is written as its packed int.
            output.writeInt(object == null ? -1234 : (int) ((QuoteRequestPK) object)._packed);
        }
    }

    public Packer getPacker() {
        return PACKER;
    }

    @Override
    public String toString() {
        // For packed value 42 this yields QuoteRequest:42.
        return "QuoteRequest:" + (int)_packed;
    }

    public static Object decodeFromElement(DOMDecoder decoder, Element element) {
        // A non-numeric child text makes get(String) throw NumberFormatException.
        return QuoteRequestPK.get(decoder.getChildTextValue(element));
    }

}
