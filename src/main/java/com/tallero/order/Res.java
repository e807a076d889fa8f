/*
 * Supplies default order message patterns as a class-based ResourceBundle. Each public constant at
 * the end is registered through makeRes into one static map, and the bundle answers its lookups
 * from that map. Because makeRes returns its key, those constants hold lookup keys, while the
 * patterns themselves are the stored values.
 */
package com.tallero.order;

import com.sydatro.log.LoggingContext;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res
    extends ResourceBundle
{
    private static final LoggingContext log =
        LoggingContext.Factory.create("i18n", Res.class.getName());

    /**
     * Shared by every instance of the bundle. Static fields initialize in textual order, so this
     * map must stay declared above the makeRes calls at the end of the class, or those calls would
     * find it still null.
     */
    private static final Map<String,Object> _values =
        new HashMap<>();
        
    /**
     * Loads by this class's own name, so the standard lookup can resolve to this class-based
     * bundle through its implicit public constructor.
     */
    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(Res.class.getName());
    }

    public static final String DEFAULT_TIME_FMT_TZ = "UTC";
    
    /**
     * Arguments are picked by position inside nested choice and time formats, so callers must keep
     * those positions; for example, index 11 gives buy for 0 and sell for 1.
     */
    public static final String DEFAULT_SUMMARY_FMT = "{4,choice,0#|1#frozen |2#ONHOLD |3#WAITING |4#PENDING_CANCEL }order #{0} {5}:{8} {22,choice,-1#|0#stop @ {21}-bid |1#stop @ {21}-offer }{31,choice,0#|1#IOC |2#FOK }{11,choice,0#buy |1#sell }{12,choice,1#{13} |2#'{5} (to {11,choice,0#sell|1#buy} {13}) '}@ {19}{16,choice,0#|0< show only {17}}{40,choice,0#|0< filled {39} @ {41}}{23,choice,-1#|0# target mask {24}} created {33,time,yyyy-MM-dd HH:mm:ss zzz}{34,choice,0#|1# good-til {35,time,HH:mm:ss}}{36,choice,0#|1# placed {37,time,HH:mm:ss}|2# placed {37,time,HH:mm:ss} frozen {38,time,HH:mm:ss}} [{43}]";
    public static final String DEFAULT_STATELESS_SUMMARY_FMT = "#{0}: {5}:{8} {22,choice,-1#|0#stop @ {21}-bid |1#stop @ {21}-offer }{31,choice,0#|1#IOC |2#FOK }{11,choice,0#buy |1#sell }{12,choice,1#{13} |2#'{5} (to {11,choice,0#sell|1#buy} {13}) '}@ {19}{16,choice,0#|0< show only {17}}{23,choice,-1#|0# target mask {24}} created {33,time,yyyy-MM-dd HH:mm:ss zzz}{34,choice,0#|1# good-til {35,time,HH:mm:ss}} [{43}]";
    public static final String DEFAULT_IF_DONE_SUMMARY_FMT = "{22,choice,-1#|0#stop @ {21}-bid |1#stop @ {21}-offer }{31,choice,0#|1#IOC |2#FOK }{11,choice,0#buy |1#sell }{12,choice,1#{13} |2#'{5} (to {11,choice,0#sell|1#buy} {13}) '}@ {19}{16,choice,0#|0< show only {17}}{23,choice,-1#|0# target mask {24}}";

    
    /**
     * Returns null for an unknown key, which lets ResourceBundle try a parent bundle before
     * reporting the key as missing.
     */
    public Object handleGetObject(String key)  {
        return _values.get(key);
    }
    
    public Enumeration<String> getKeys() {
        return Iterators.asEnumeration(_values.keySet());
    }
    
    /**
     * A repeated key keeps the later value and only logs a warning.
     */
    protected static String makeRes(String key, Object value) {
        log.debug("makeRes: " + key + "=" + value);
        if (_values.put(key, value) != null) {
            log.warn("makeRes: duplicate definition for " + key);
        }
        return key;
    }
    
    // testing only
    public static void main(String[] argv) {
        FastMessageFormat fmt =
            new FastMessageFormat("{0,choice,1#{1} |2#{2} (to '{3,choice,0#sell|1#buy}' {1}) }");
        System.out.println(fmt.format(new Object[] {
            new Integer(2), "50000 USD", "EUR", new Integer(1) }));
    }

    public static final String TIME_FMT_TZ =
        makeRes("order.time.fmt.tz", DEFAULT_TIME_FMT_TZ);
    
    public static final String SUMMARY_FMT =
        makeRes("order.summary", DEFAULT_SUMMARY_FMT);

    public static final String STATELESS_SUMMARY_FMT =
        makeRes("order.stateless.summary", DEFAULT_STATELESS_SUMMARY_FMT);

    public static final String IF_DONE_SUMMARY_FMT =
        makeRes("order.if.done.summary", DEFAULT_IF_DONE_SUMMARY_FMT);
}
