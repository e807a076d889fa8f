/*
 * Resource bundle whose entries live in a static map filled by makeRes while the class
 * initializes; lookups and key listing read that map, and getBundle loads this class by name.
 */
package com.tallero.ccypair;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res extends ResourceBundle
{
	private static final LoggingContext log =
		LoggingContext.Factory.create("i18n", Res.class.getName());
	
	/**
	 * Declared before SUMMARY_FMT so the map exists when that field's makeRes call runs.
	 */
	private static final Map<String,Object> _values = new HashMap<String,Object>();
	
	public static ResourceBundle getBundle()
	{
		return ResourceBundle.getBundle(Res.class.getName());
	}
		
	public Object handleGetObject(String key)
	{
		return _values.get(key);
	}

	public Enumeration<String> getKeys()
	{
		return Iterators.asEnumeration(_values.keySet());
	}
	
	protected static String makeRes(String key, Object value)
	{
		log.debug("makeRes: " + key + "=" + value);
		
		// A repeated key is only logged; HashMap.put keeps the newer value.
		if (_values.put(key, value) != null)
			log.warn("makeRes: duplicate definition for " + key);
		return key;
	}

	public static final String DEFAULT_SUMMARY_FMT =
		 "{1}:{4} valued at {8} {4} per {1}, soft limit {10,number,percent}, (ccypair #{0})";
	
	/**
	 * Holds the key ccypair.summary, not the pattern; the pattern is what the bundle returns for
	 * that key.
	 */
	public static final String SUMMARY_FMT = makeRes("ccypair.summary", DEFAULT_SUMMARY_FMT);
}
