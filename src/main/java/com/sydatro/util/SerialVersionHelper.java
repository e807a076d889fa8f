package com.sydatro.util;

import java.io.Externalizable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * generates a serial version UID for the specified class from a SHA hash of
 * its name and its non-static, non-transient field types; the names of
 * public, protected and (unless the class is Externalizable) private fields
 * are included as well.
 */
public class SerialVersionHelper {

    private static final boolean debugSerialVersion = false;

    private SerialVersionHelper() {
        // prevent instantiation
    }

    /**
     * returns the generated UID.
     */
    public static long getUID(final Class c) {
        // The warning does not stop the UID from being computed.
        if (!WireCompatible.class.isAssignableFrom(c))
            System.err.println("SerialVersionHelper: " + c
                    + " should be tagged as WireCompatible for serialized version management");
        Field[] f = c.getDeclaredFields();
        String[] temp = new String[f.length];
        int count = 0;
        for (int i = 0; i < f.length; i++) {
            int modifiers = f[i].getModifiers();
            // Static and transient fields are skipped because they are not serialized state.
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                temp[count] = f[i].getType().getName();
                // Package-private fields contribute their type only. Private field names are left
                // out when the class is Externalizable.
                if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)
                        || (Modifier.isPrivate(modifiers) && !Externalizable.class.isAssignableFrom(c)))
                    temp[count] += " " + f[i].getName();
                count++;
            }
        }

        // Sorting makes the result independent of getDeclaredFields order.
        Arrays.sort(temp, 0, count);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA");
        }
        catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e.getMessage());
        }
        // Bytes come from the platform default charset. The zero separators keep "ab"+"c" distinct
        // from "a"+"bc".
        md.update(c.getName().getBytes());
        md.update((byte)0);
        for (int i = 0; i < count; i++) {
            md.update(temp[i].getBytes());
            md.update((byte)0);
        }
        byte[] hash = md.digest();
        long serialVersionUID = 0;
        // The first eight hash bytes are taken little-endian. A hash beginning 01 02 contributes
        // 0x0201 to the low bits.
        for (int i = Math.min(7, hash.length - 1); i >= 0; i--) {
            serialVersionUID += ((long)(hash[i] & 0xff) << (i * 8));
        }

        return serialVersionUID;
    }

}
