/*
 * Serves text from a static map that makeRes fills during class initialization; constants such as
 * SUMMARY_FMT hold the key, not the text.
 */
package com.tallero.ctrpty;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res extends ResourceBundle {
    private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());

    private static final Map<String, Object> _values = new HashMap<String, Object>();

    public static ResourceBundle getBundle() {
        return getBundle(Res.class.getName());
    }

    /**
     * Argument 13 selects the limit text: 0 gives argument 14 plus -char, 1 gives allow-none, and
     * 2 gives allow-all. Argument 11 equal to 0 adds client-specified.
     */
    public static final String DEFAULT_SUMMARY_FMT =
        "ctrpty #{0} \"{4}\" with {13,choice,0#{14}-char|1#allow-none|2#allow-all} " + "{11,choice,0#client-specified |1#}limit program";
    /**
     * Declared after log and _values, which makeRes uses, because static fields initialize in
     * textual order.
     */
    public static final String SUMMARY_FMT = makeRes("ctrpty.summary", DEFAULT_SUMMARY_FMT);

    public Object handleGetObject(String key) {
        return _values.get(key);
    }

    public Enumeration<String> getKeys() {
        return Iterators.asEnumeration(_values.keySet());
    }

    protected static String makeRes(String key, Object value) {
        log.debug("makeRes: " + key + "=" + value);
        // A duplicate key is logged, but the later value replaces the earlier one.
        if (_values.put(key, value) != null) {
            log.warn("makeRes: duplicate definition for " + key);
        }
        return key;
    }

}
