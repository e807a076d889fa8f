/*
 * Primary key for user authorizations: a packed int with lock order major 250. Keys are obtained
 * through FACTORY by get, readResolve and the packer, so a key read from a stream is replaced by
 * the factory's result.
 */
package com.tallero.userauth;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;

import java.io.IOException;

import org.w3c.dom.Element;

public class UserAuthorizationPK extends AbstractPrimaryKey {

    private static final long serialVersionUID = SerialVersionHelper.getUID(UserAuthorizationPK.class);

    public static class Factory extends AbstractFactory {

        protected AbstractPrimaryKey newInstance(int packed) {
            return new UserAuthorizationPK(packed);
        }

    }

    public static final Factory FACTORY = new Factory();

    public static UserAuthorizationPK get(int packed) {
        return (UserAuthorizationPK) FACTORY.get(packed, null);
    }

    public static UserAuthorizationPK get(String string) throws NumberFormatException {
        return (UserAuthorizationPK) FACTORY.get(string);
    }

    /**
     * Package-private, so outside code obtains keys through get or FACTORY.
     */
    UserAuthorizationPK(int i) {
        super(LOCK_ORDER_MAJOR, i);
    }

    public UserAuthorizationPK() {
        super();
    }

    public int getLockOrderMajor() {
        return LOCK_ORDER_MAJOR;
    }

    public Object readResolve() {
        // Passes this object to the factory along with the packed value narrowed to int.
        return FACTORY.get((int) _packed, this);
    }

    public static final P PACKER = new P();
    public Packer getPacker() {
        return PACKER;
    }

    public static class P extends AbstractPacker {

        public Object readPacked(PackedDataSource is) throws IOException, ClassNotFoundException {
            int x = is.readInt();
            // -1234 marks null, so a key's packed value must not be -1234 or it reads back as
            // null.
            return x == -1234 ? null : FACTORY.get(x, null);

        }

        public void writePacked(PackedDataSink os, Object o) throws IOException {
            // Writes the packed value narrowed to int, or -1234 for null; a value of another class
            // throws ClassCastException.
            os.writeInt((o == null) ? -1234 : (int) ((UserAuthorizationPK) o)._packed);
        }

    }

    public String toString() {
        // Example: packed value 42 prints as UserAuthorization:42.
        return "UserAuthorization:" + (int) _packed;
    }


    public static Object decodeFromElement(DOMDecoder decoder, Element e) {
        // Parses the element's child text through get(String), which throws NumberFormatException
        // on text that is not a number.
        return get(decoder.getChildTextValue(e));
    }

    public static final int LOCK_ORDER_MAJOR = 250;

}
