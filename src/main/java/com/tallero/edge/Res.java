/*
 * Serves display strings for edges through Java's ResourceBundle, backed by one static map that
 * makeRes fills as constants are initialized. SUMMARY_FMT keeps the key edge.summary, not the
 * format text.
 */
package com.tallero.edge;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/** Language-specific resource values -- especially string values for display
 *  in the clients.
 */
public class Res
    extends ResourceBundle
{
    private static final LoggingContext log
        = com.sydatro.log.LoggingContext.Factory.create
                (
                "i18n",
                Res.class.getName()
                );

    /**
     * Static and declared before the resource constants, so it exists when their initializers call
     * makeRes; every Res instance reads this one map.
     */
    private static final Map<String,Object> _values  = new HashMap<String,Object>();

    public static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle(com.tallero.edge.Res.class.getName());
    }

    public Object handleGetObject(String key)
    {
       // Returns null for an unknown key, letting ResourceBundle fall back to a parent bundle or
       // throw MissingResourceException.
       return _values.get(key);
    }

    public Enumeration<String> getKeys()
    {
       return com.sydatro.util.Iterators.asEnumeration(_values.keySet());
    }

    protected static String makeRes(String aKey, Object aValue)
    {
        log.debug("makeRes: " + aKey + "=" + aValue);
        Object oldValue = _values.put(aKey, aValue);
        // A repeated key keeps the newer value; the older one is replaced and only a warning is
        // logged.
        if (oldValue != null) {
            // Duplicate resource name!
            log.warn("makeRes: duplicate definition for " + aKey);
        }
        return aKey;
    }

    // ----------------------------------------------------------------------
    //
    // Application-specific resources
    //
    // ----------------------------------------------------------------------

    /** Text of result from summaryString method.
     */
    public static final String DEFAULT_SUMMARY_FMT =
            "edge #{0}{1,choice,0#|1# suspended}{2,choice,0#|1# CLOSED} [{3}]"
            + ", home ccy {4}"
            + ", between node #{5}{6,choice,0#|1# \"{7}\"}{14,choice,0#|1# (our {16})}"
            + " and client node #{9}{10,choice,0#|1# \"{11}\"}{18,choice,0#|1# (our {20})}"
            ;

    /**
     * MessageFormat pattern reading arguments 0 to 7, 9 to 11, 14, 16, 18 and 20; each choice part
     * prints nothing for 0 and its text for 1, so argument 1 set to 1 adds " suspended".
     */
    public static final String SUMMARY_FMT = makeRes( "edge.summary",
                                              DEFAULT_SUMMARY_FMT );

}
