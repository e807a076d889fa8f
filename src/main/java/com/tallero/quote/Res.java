/*
 * A ResourceBundle whose entries are registered by makeRes while the static constants initialize.
 * Each public constant holds a key; the default text for that key sits in _values and is served by
 * handleGetObject.
 */
package com.tallero.quote;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res extends ResourceBundle
{
    // must be initialized before any makeRes call below
    private final static LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName()); 

    /**
     * Must also be initialized before the makeRes calls, which put into it.
     */
    private static final Map<String, Object> _values = new HashMap<String, Object>();

    public static final String DEFAULT_TIME_FMT_TZ = "UTC";

    public static ResourceBundle getBundle () {
        return ResourceBundle.getBundle(Res.class.getName());
    }

    /**
     * Time format timezone.
     */
    public static final String TIME_FMT_TZ
        = makeRes("quote.time.fmt.tz", DEFAULT_TIME_FMT_TZ);

    /**
     * This is a MessageFormat pattern over indexed arguments. Its choice segments print text only
     * past a threshold: for example, argument 13 equal to 1 appends ", INVERTED" and 0 appends
     * nothing.
     */
    public static final String DEFAULT_SUMMARY_FMT =
        "quote #{0} created at {45,time,yyyy-MM-dd HH:mm:ss zzz} " +
            "in response to quotereq #{1} from node #{3} \"{4}\" for {10} from {14} " +
            "for val.date {6,date,yyyy-MM-dd}{13,choice,0#|1#, INVERTED}{30,choice,0#|1#, FROZEN}" +
            "{34,choice,0#|0<, expires at {35,time,yyyy-MM-dd HH:mm:ss zzz}}" +
            "{17,choice,0#|0<, bid counter: {18} using rate {16}}" +
            "{24,choice,0#|0<, offer counter: {25} using rate {23}}" +
            "{21,choice,-1#|0<, BID ACCEPTED}{28,choice,-1#|0<, OFFER ACCEPTED}";

    /**
     * Holds the key "quote.summary", not the pattern; look the pattern up through getBundle().
     */
    public static final String SUMMARY_FMT = makeRes("quote.summary", DEFAULT_SUMMARY_FMT);

    /**
     * {@inheritDoc}
     */
    public Object handleGetObject (String key)
    {
        return _values.get(key);
    }

    /**
     * {@inheritDoc}
     */
    public Enumeration<String> getKeys ()
    {
        return Iterators.asEnumeration(_values.keySet());
    }

    protected static String makeRes (String key, Object value)
    {
        log.debug("makeRes: " + key + "=" + value);
        // A repeated key replaces the earlier value, so the later definition wins; a warning is
        // logged and no exception is thrown.
        if (_values.put(key, value) != null) {
            log.warn("makeRes: duplicate definition for " + key);
        }
        return key;
    }
}
