/*
 * Serves the package's strings as a ResourceBundle backed by one static map that makeRes fills at
 * class load. makeRes logs each entry, warns on a repeated key and returns the key, so SUMMARY_FMT
 * holds the lookup key and not the pattern.
 */
package com.tallero.feed;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A {@link java.util.ResourceBundle} implementation that provides the
 * English-language string resources used by the objects in
 * <code>com.tallero.feed</code>, and uses logging statements to
 * record calls to {@link #makeRes}.
 */
public class Res extends ResourceBundle {

    private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());

    /**
     * Loads the bundle whose base name is this class.
     */
    public static ResourceBundle getBundle() {
        return getBundle(Res.class.getName());
    }

    /**
     * Must stay above SUMMARY_FMT and the static block, because static fields initialize in order
     * and makeRes writes here.
     */
    private static final Map<String, Object> values = new HashMap<String, Object>();

    public Object handleGetObject(String key) {
        return values.get(key);
    }

    public Enumeration<String> getKeys() {
        return Iterators.asEnumeration(values.keySet());
    }

    public static final String DEFAULT_SUMMARY_FMT = "feed #{0} {4} {8} {7} from sess #{3} key {5} prio {6}";
    /**
     * Registers DEFAULT_SUMMARY_FMT under "feed.summary"; callers fetch the pattern through the
     * bundle.
     */
    public static final String SUMMARY_FMT = makeRes("feed.summary", DEFAULT_SUMMARY_FMT);

    private static final String[][] browserProps = {
        { "Feed.PK.name", "Primary Key" },
        { "Feed.PK.desc", "<html>The number that uniquely identifies a single Feed item<br>inside the server.</html>" },
        { "Feed.PK.hidden", "true" },
        { "Feed.symbol.name", "Symbol" },
        { "Feed.symbol.desc", "<html>The symbol to which the streamed data applies.</html>" },
    };

    static {
        for (String[] kvPair : browserProps) {
            makeRes(kvPair[0], kvPair[1]);
        }
    }

    protected static String makeRes(String key, Object value) {
        log.debug("makeRes: " + key + "=" + value);
        // The later value replaces the earlier one.
        if (values.put(key, value) != null)
            log.warn("makeRes: duplicate definition for " + key);
        return key;
    }

}
