/*
 * Builds primary-key queries by mapping a key's class to the static no-argument PK() method of a
 * query class found by name, then calling that method for a FieldConstrainer. One key gives an
 * equality query and a set of keys gives a membership query. Resolved methods are cached per key
 * class in one map, shared through the single instance and guarded by locking on the map itself.
 */
package com.sydatro.client;

import com.sydatro.locks.PrimaryKey;
import com.sydatro.util.ReflectUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PKQueryFactory
{
    /**
     * Single shared instance; the constructor is private, so every caller shares one method cache.
     */
    private static final PKQueryFactory instance = new PKQueryFactory();

    public static PKQueryFactory getInstance()
    {
        return instance;
    }

    /**
     * Key class to its query class's PK() method. Entries are only ever added, and all access goes
     * through synchronized blocks on this map.
     */
    private final Map<Class, Method> _pkConstrainerMethodByClass;

    private PKQueryFactory()
    {
        _pkConstrainerMethodByClass = new HashMap<Class, Method>();
    }

    public Query getQuery(PrimaryKey pk)
    {
        return getFieldConstrainer(pk.getClass()).isEqual(pk);
    }

    Query.FieldConstrainer getFieldConstrainer(Class pkClass)
    {
        Method constrainer;
        synchronized (_pkConstrainerMethodByClass)
        {
            constrainer = _pkConstrainerMethodByClass.get(pkClass);
            if (constrainer == null)
            {
                try
                {
                    // the query class shares the key class name minus its two-character suffix
                    final String pkClassName = pkClass.getName();
                    // For example, a key class a.b.ItemPk resolves to a.b.ItemQuery; a class name
                    // shorter than two characters makes substring throw, which becomes the
                    // RuntimeException below.
                    final String queryClassName = pkClassName.substring(0, pkClassName.length() - 2) + "Query";
                    final Class queryClass = ReflectUtil.getClassForName(queryClassName);
                    // getMethod finds only a public method named PK with no parameters, and
                    // invoke(null) below needs it to be static.
                    constrainer = queryClass.getMethod("PK");
                    // Only successful lookups are cached, so a failing key class is looked up
                    // again on every call.
                    _pkConstrainerMethodByClass.put(pkClass, constrainer);
                }
                catch (Exception e)
                {
                    throw new RuntimeException("unable to locate query class for " + pkClass, e);
                }
            }
        }

        try
        {
            // Invoked outside the lock; only the cache lookup is serialized.
            return (Query.FieldConstrainer)constrainer.invoke(null);
        }
        catch (Exception e)
        {
            throw new RuntimeException("unable to get field constrainer for PK", e);
        }
    }

    public Query getQuery(Set<PrimaryKey> pks)
    {
        if (pks.isEmpty())
        {
            throw new IllegalArgumentException("can't determine query type for empty set");
        }

        // Classes are compared by identity, so a subclass of the first key's class is rejected as
        // a different type.
        Class pkClass = null;
        for (PrimaryKey pk : pks)
        {
            if (pkClass == null)
            {
                pkClass = pk.getClass();
            }

            if (pkClass != pk.getClass())
            {
                throw new IllegalArgumentException("all keys in pks should be of the same type");
            }
        }

        Query.FieldConstrainer fieldConstrainer = getFieldConstrainer(pkClass);
        return fieldConstrainer.isIn(pks);
    }
}
