/*
 * Serves as a ResourceBundle whose entries live in a static map that is filled while the class
 * initializes. Each public constant registers a default value through makeRes and holds the
 * returned key, not the value.
 */
package com.tallero.deal;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res
 extends ResourceBundle
{
    private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());

    /**
     * Declared before the constants that call makeRes, so static initialization creates this map
     * and log before they are used.
     */
    private static final Map<String, Object> _values = new HashMap<String, Object>();

    public static ResourceBundle getBundle() 
    { return getBundle(Res.class.getName()); }

    // default timezone applied when generating strings that contain timezone
    // information.
    public static final String DEFAULT_TIME_FMT_TZ = "UTC";
    /**
     * Holds the key "deal.time.fmt.tz"; the UTC value is reached through the bundle.
     */
    public static final String TIME_FMT_TZ
     = makeRes("deal.time.fmt.tz", DEFAULT_TIME_FMT_TZ);
        
    public static final String DEFAULT_SUMMARY_FMT
     = "deal #{0} at {11,time,yyyy-MM-dd HH:mm:ss zzz} {3} {14} {5} {4,choice,-1#GIVEN|0#PAID} {8} vs {10}";
    public static final String SUMMARY_FMT
     = makeRes("deal.summary",
               "deal #{0} at {11,time,yyyy-MM-dd HH:mm:ss zzz} {3} {14} {5} {4,choice,-1#GIVEN|0#PAID} {8} vs {10}");

    public Object handleGetObject(String key_)
    {
        return _values.get(key_);
    }

    public Enumeration<String> getKeys()
    {
        return Iterators.asEnumeration(_values.keySet());
    }
    
    /**
     * A repeated key is logged as a warning, and the later value replaces the earlier one.
     */
    protected static String makeRes(String key_, Object value_)
    {
        log.debug("makeRes: "+key_+"="+value_);
        if (_values.put(key_, value_) != null)
        {
            log.warn("makeRes: duplicate definition for "+key_);
        }
        return key_;
    }
}
