/*
 * Marker for immutable types, together with a fixed list of JDK classes that Helper also counts as
 * immutable.
 */
package com.sydatro.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Interface marker indicating an object is immutable.
 */
public interface Immutable
{
    /**
     * Copied into Helper's set; only these exact classes match, not subclasses.
     */
    final static Class[] IMMUTABLE_SYSTEM_CLASSES =
        new Class[] { Boolean.class,
                      Byte.class,
                      Short.class,
                      Character.class,
                      Integer.class,
                      Float.class,
                      Long.class,
                      Double.class,
                      Date.class,
                      BigInteger.class,
                      BigDecimal.class,
                      String.class,
                      Class.class };

    class Helper
    {
        private static final Set<Class> immutableClassSet =
            new HashSet<Class>(Arrays.asList(IMMUTABLE_SYSTEM_CLASSES));

        public static boolean
        isImmutable(Object obj)
        {
            // Null counts as immutable; otherwise only the object's runtime class is tested.
            return (obj == null) || isImmutableClass(obj.getClass());
        }

        public static boolean
        isImmutableClass(Class cls)
        {
            // True for any Immutable implementor, any primitive type such as int.class, or an
            // exact member of the system class list.
            return Immutable.class.isAssignableFrom(cls) ||
                   cls.isPrimitive() ||
                   immutableClassSet.contains(cls);
        }
    }
}
