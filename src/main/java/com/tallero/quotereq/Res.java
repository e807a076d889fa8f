/*
 * Resource bundle for the package, backed by a static map. Each makeRes call stores a default
 * value under its key during class initialization and returns the key. Constants such as
 * TIME_FMT_TZ and SUMMARY_FMT therefore hold the lookup key, not the text, while the DEFAULT_
 * constants hold the text itself.
 */
package com.tallero.quotereq;

/** Resources for the quotereq package. */
public class Res extends java.util.ResourceBundle {

    static private final com.sydatro.log.LoggingContext log = com.sydatro.log.LoggingContext.Factory.create("i18n",Res.class.getName());

    /** Return an instance of {@link com.tallero.quotereq.Res Res} bundle */
    static public java.util.ResourceBundle getBundle() {
        return getBundle(Res.class.getName());
    }

    /**
     * Declared before the makeRes constants because static initializers run in textual order; the
     * map and log must exist before the first makeRes call.
     */
    static private final java.util.Map<String, Object> _values = new java.util.HashMap<String, Object>();

    // Service interface

    /** {@inheritDoc} */
    public Object handleGetObject(String key) {
        // Returns null for an unknown key, which lets ResourceBundle.getObject fall back to a
        // parent bundle or throw MissingResourceException.
        return _values.get(key);
    }

    /** {@inheritDoc} */
    public java.util.Enumeration<String> getKeys() {
        return com.sydatro.util.Iterators.asEnumeration(_values.keySet());
    }

    ////////////////////////// [ tz ] /////////////////////////

    /**
     * Default TZ
     */
    static public final String DEFAULT_TIME_FMT_TZ = "UTC";
    /**
     * Text: TZ
     */
    static public final String TIME_FMT_TZ = makeRes("quotereq.time.fmt.tz",
        "UTC"
    );

    ////////////////////////// [ summary formats ] /////////////////////////

    /**
     * Default summary format
     */
    static public final String DEFAULT_SUMMARY_FMT = "{20,choice,0#|1#FROZEN }quote request #{0} created at {18,time,yyyy-MM-dd HH:mm:ss zzz} by {16}: amount {7}, requesting {4} for {10,choice,0#?|1#sell only |2#buy only |3#buy and sell }for val.date {9,date,yyyy-MM-dd} [{19}]"; 

    /**
     * summary format
     */
    static public final String SUMMARY_FMT = makeRes("quotereq.summary", 
        "{20,choice,0#|1#FROZEN }quote request #{0} created at {18,time,yyyy-MM-dd HH:mm:ss zzz} by {16}: amount {7}, requesting {4} for {10,choice,0#?|1#sell only |2#buy only |3#buy and sell }for val.date {9,date,yyyy-MM-dd} [{19}]"
    );

    //////////////////////////// [ helper ] /////////////////////////////

    /**
     * Define new resource.
     */
    static protected String makeRes(String label, Object r) {
        log.debug("makeRes: "+label+"="+r);
        // A duplicate label only logs a warning; the later value replaces the earlier one.
        if (_values.put(label, r) != null)
            log.warn("makeRes: duplicate definition for "+label);
        return label;
    }

}
