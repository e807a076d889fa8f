/*
 * Serves localizable strings for the pti package as a ResourceBundle backed by one static map.
 * Each public constant is registered through makeRes during class initialization, so the map is
 * filled before any static method of Res, getBundle included, can run. A constant's value is its
 * lookup key, and the text itself lives in the map.
 */
package com.tallero.pti;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res
    extends ResourceBundle
{
    private final static LoggingContext log =
        LoggingContext.Factory.create ("i18n", Res.class.getName ());

    public static ResourceBundle getBundle ()
    {
        return ResourceBundle.getBundle (Res.class.getName ());
    }

    /**
     * Declared before the makeRes calls because static initializers run in textual order;
     * otherwise makeRes would find this map still null.
     */
    private final static Map<String,Object> _values = 
        new HashMap<String,Object> ();

    public Object handleGetObject (final String sym)
    {
        return _values.get (sym);
    }

    public Enumeration<String> getKeys ()
    {
        return Iterators.asEnumeration (_values.keySet ());
    }

    protected static String makeRes (final String sym, final Object value)
    {
        log.debug ("makeRes: " + sym + "=" + value);

        // put returns the previous value, so a second registration under the same key replaces the
        // first and only logs a warning.
        if (_values.put (sym, value) != null) {
            log.warn ("makeRes: duplicate definition for " + sym);
        }
        // Returns the key, not the value, so TIME_FMT_TZ holds "pti.time.fmt.tz" and the text must
        // be fetched from the bundle.
        return sym;
    }

    /**
     * Specifies the default time zone used by timestamp formatters.
     */
    public static final String DEFAULT_TIME_FMT_TZ = "UTC";

    /**
     * Registers "UTC" under pti.time.fmt.tz; the field itself holds only the key.
     */
    public static final String TIME_FMT_TZ =
        makeRes ("pti.time.fmt.tz", DEFAULT_TIME_FMT_TZ);
    
    /**
     * Specifies the default summary format.
     * See PostTradeInstruction#getSummary
     */
    public static final String DEFAULT_SUMMARY_FMT =
        "post trade instruction #{0} to {4} for {25,choice,0#aggregation of {14} trades totaling |1#reallocation of a trade of }{16} for {18}{23,choice,0#|1#, FROZEN}{15,choice,0#|1#, ACCEPTED}{20,choice,-1#|0< as adj '#'{20}}";

    /**
     * Specifies the summary format.
     * See PostTradeInstruction#getSummary
     */
    public static final String SUMMARY_FMT =
        makeRes ("pti.summary",
                 "post trade instruction #{0} to {4} for {25,choice,0#aggregation of {14} trades totaling |1#reallocation of a trade of }{16} for {18}{23,choice,0#|1#, FROZEN}{15,choice,0#|1#, ACCEPTED}{20,choice,-1#|0< as adj '#'{20}}"
                 );
}
