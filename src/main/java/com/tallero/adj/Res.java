/*
 * Supplies this package's localizable strings as a ResourceBundle backed by a static map. Each
 * constant is initialized through makeRes, which stores the default value under a key and returns
 * the key, so the constants hold keys rather than text. handleGetObject and getKeys both read that
 * map.
 */
package com.tallero.adj;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res extends ResourceBundle {
    private static final LoggingContext log = LoggingContext.Factory.create("i18n",Res.class.getName());

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(Res.class.getName());
    }

    /**
     * Must be declared above the makeRes calls, since static fields initialize in text order and
     * an earlier call would find this map null.
     */
    private static final Map<String, Object> _values = new HashMap<String, Object>();
    
    @Override
    public Object handleGetObject(String key) {
        return _values.get(key);
    }

    

    @Override
    public Enumeration<String> getKeys() {
        return Iterators.asEnumeration(_values.keySet());
    }

    protected static String makeRes (String key, Object value) {
        log.debug("makeRes: " +key+"="+value);
        // A repeated key keeps the newer value and only logs a warning.
        if (_values.put(key, value) != null)
            log.warn("makeRes: duplicate definition for "+key);
        return key;
    }
 
    public static final String DEFAULT_TIME_FMT_TZ                  = "UTC";
    public static final String TIME_FMT_TZ                          = makeRes("adj.time.fmt.tz", DEFAULT_TIME_FMT_TZ);
    /**
     * A MessageFormat pattern. An argument 5 of 1 prefixes "canceling ". An argument 3 of 0 or -1
     * drops the booked-by part, while any value above 0 adds it. Argument 8 is shown as a time.
     */
    public static final String DEFAULT_SUMMARY_FMT                  = "{5,choice,0#|1#canceling }adj #{0} at {8,time,yyyy-MM-dd HH:mm:ss zzz}: {3,choice,-1#|0<booked by {4}, }{6,choice,0#|1#accepted {7}} [{9}]";
    public static final String SUMMARY_FMT                          = makeRes("adj.summary", DEFAULT_SUMMARY_FMT);
 }
