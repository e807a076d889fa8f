/*
 * Resource bundle backed by one static map. Each constant is set by makeRes, which stores a
 * default value and returns the key, so the constants hold keys and the bundle serves their
 * values.
 */
package com.tallero.house;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res extends ResourceBundle {
	private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());

	/**
	 * Declared before the constants that call makeRes, so the map exists when they are
	 * initialized.
	 */
	private static final Map<String, Object> _values = new HashMap<String, Object>();

	public static ResourceBundle getBundle() {
		return ResourceBundle.getBundle(Res.class.getName());
	}

	public Object handleGetObject(String key) {
		return _values.get(key);
	}

	public Enumeration<String> getKeys() {
		return Iterators.asEnumeration(_values.keySet());
	}

	protected static String makeRes(String key, Object value) {
		log.debug("makeRes: " + key + "=" + value);
		// A repeated key is only logged; the later value replaces the earlier one.
		if (_values.put(key, value) != null)
			log.warn("makeRes: duplicate definition for " + key);
		return key;
	}

	public static final String DEFAULT_SUMMARY_FMT = "house #{0} \"{1}\", {3} nodes";
	/**
	 * Holds the key, not the pattern. HouseImpl looks the pattern up by this key, and here {0} is
	 * the key number, {1} the short name and {3} the node count.
	 */
	public static final String SUMMARY_FMT = makeRes("house.summary", DEFAULT_SUMMARY_FMT);

}
