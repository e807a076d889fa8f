/*
 * Gives each balance adjustment a typed integer primary key. Keys come from the static get
 * methods, which ask FACTORY, and FACTORY's newInstance builds them with LOCK_ORDER_MAJOR.
 * readResolve sends deserialized keys back through that same factory. PKPacker turns keys to and
 * from a single int, and decodeFromElement reads one from XML text.
 */
package com.tallero.adj;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * I am a strongly typed PrimaryKey
 * 
 */
public class BalanceAdjustmentPK extends AbstractPrimaryKey {

    private final static long serialVersionUID = SerialVersionHelper
            .getUID(BalanceAdjustmentPK.class);

    /**
     * Passed to the superclass by the package-private constructor and returned by
     * getLockOrderMajor; BalanceAdjustmentPKSet reports the same value for its sets.
     */
    public static final int                     LOCK_ORDER_MAJOR  = 80;

    public static class Factory extends AbstractPrimaryKey.AbstractFactory {

        @Override
        protected AbstractPrimaryKey newInstance(int packedValue) {
            return new BalanceAdjustmentPK(packedValue);
        }
    }

    public static final Factory FACTORY = new Factory();

    public static BalanceAdjustmentPK get(int packedValue) {
        // Passes null as the second argument, where readResolve passes the key being read.
        return (BalanceAdjustmentPK) FACTORY.get(packedValue, null);
    }

    public static BalanceAdjustmentPK get(String displayedValue)
            throws NumberFormatException {
        return (BalanceAdjustmentPK) FACTORY.get(displayedValue);
    }

    BalanceAdjustmentPK(int packedValue) {
        super(LOCK_ORDER_MAJOR, packedValue);
    }

    public BalanceAdjustmentPK() {
    }

    @Override
    public int getLockOrderMajor() {
        return LOCK_ORDER_MAJOR;
    }

    public Object readResolve() {
        // Hands the deserialized key to the factory, with its packed value narrowed to int, and
        // the factory's result replaces it.
        return FACTORY.get((int) _packed, this);
    }

    /**
     * I pack a primary key to an int. A null key is packed as -1234.
     */
    public static final PKPacker PACKER = new PKPacker();

    public static class PKPacker extends AbstractPacker {

        @Override
        public Object readPacked(PackedDataSource source)
                throws IOException, ClassNotFoundException {
            int value = source.readInt();

            // -1234 is the null sentinel that writePacked writes, so both methods must keep the
            // same value.
            return value == -1234 ? null : FACTORY.get(value, null);
        }

        @Override
        public void writePacked(PackedDataSink sink, Object object)
                throws IOException {
            sink.writeInt(object == null ? -1234
                            : (int) ((BalanceAdjustmentPK) object)._packed);
        }
    }

    public Packer getPacker() {
        return PACKER;
    }

    @Override
    public String toString() {
        // A key with packed value 42 prints as BalanceAdjustment:42.
        return "BalanceAdjustment:" + (int) _packed;
    }

    /**
     * Load from XML element.
     * 
     * @param decoder
     *            DOMDecoder currently in use
     * @param element
     *            DOM element to decode
     * @return decoded primary key
     */
    public static Object decodeFromElement(DOMDecoder decoder, Element element) {
        // The element's child text goes to get(String), which declares NumberFormatException for
        // text that is not a number.
        return BalanceAdjustmentPK.get(decoder.getChildTextValue(element));
    }

}
