/*
 * Registers each message key with its default text in one static map while the key constants
 * initialise, and serves that map as a class-based ResourceBundle. The makeRes constants hold
 * keys, not text, while the DEFAULT_ constants hold the text directly.
 */
package com.tallero.oco;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res extends ResourceBundle
{
    private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());
    /**
     * Declared above the makeRes constants because static fields initialise in text order; placed
     * below them, makeRes would find this map still null.
     */
    private static final Map<String,Object> _values = new HashMap<String,Object>();

    public static ResourceBundle getBundle()
    {
        return getBundle(Res.class.getName());
    }

    public static final String TIME_FMT_TZ = makeRes(
       "oco.time.fmt.tz",
        "UTC");

    /**
     * MessageFormat pattern: {11,choice,0#buy |1#sell } renders argument 11 as 'buy ' for 0 and
     * 'sell ' for 1, and {49,choice,0#stop-mkt|0>stop-limit} gives stop-mkt for 0 and stop-limit
     * for any value above 0.
     */
    public static final String SUMMARY_FMT = makeRes(
        "oco.summary",
        "oco pair #{0}+{44} {5}:{8} {11,choice,0#buy |1#sell }{12,choice,1#{13} |2#'{5} (to {11,choice,0#sell|1#buy} {13}) '}limit order @ {19}{4,choice,0#|1# (KILLED)|2# (ONHOLD)} paired with {49,choice,0#stop-mkt|0>stop-limit} order triggered on {50,choice,0#{46}-bid|1#{46}-offer}{45,choice,0# (TRIGGERED)|1# (KILLED)|2# (ONHOLD)|3#}{23,choice,-1#|0# target mask {24}} created {33,time,yyyy-MM-dd HH:mm:ss zzz} [{43}]");

    public static final String IF_DONE_SUMMARY_FMT = makeRes(
        "oco.if.done.summary",
        "{11,choice,0#buy |1#sell }{12,choice,1#{13} |2#'{5} (to {11,choice,0#sell|1#buy} {13}) '}limit order @ {19} PAIRED WITH {49,choice,0#stop-mkt|0>stop-limit} order triggered on {50,choice,0#{46}-bid|1#{46}-offer}");

    public static final String DEFAULT_TIME_FMT_TZ =
        "UTC";

    public static final String DEFAULT_SUMMARY_FMT =
        "oco pair #{0}+{44} {5}:{8} {11,choice,0#buy |1#sell }{12,choice,1#{13} |2#'{5} (to {11,choice,0#sell|1#buy} {13}) '}limit order @ {19}{4,choice,0#|1# (KILLED)|2# (ONHOLD)} paired with {49,choice,0#stop-mkt|0>stop-limit} order triggered on {50,choice,0#{46}-bid|1#{46}-offer}{45,choice,0# (TRIGGERED)|1# (KILLED)|2# (ONHOLD)|3#}{23,choice,-1#|0# target mask {24}} created {33,time,yyyy-MM-dd HH:mm:ss zzz} [{43}]";

    public static final String DEFAULT_IF_DONE_SUMMARY_FMT =
        "{11,choice,0#buy |1#sell }{12,choice,1#{13} |2#'{5} (to {11,choice,0#sell|1#buy} {13}) '}limit order @ {19} PAIRED WITH {49,choice,0#stop-mkt|0>stop-limit} order triggered on {50,choice,0#{46}-bid|1#{46}-offer}";

    @Override
    public Object handleGetObject(String key)
    {
        // Null for an unregistered key, which ResourceBundle treats as not found in this bundle.
        return _values.get(key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
        return Iterators.asEnumeration(_values.keySet());
    }

    protected static String makeRes(String key, Object value)
    {
        log.debug("makeRes: " + key + "=" + value);

        // A repeated key replaces the earlier text, so the later definition wins and only a
        // warning results.
        if(_values.put(key, value) != null) {
            log.warn("makeRes: duplicate definition for " + key);
        }

        return key;
    }
}
