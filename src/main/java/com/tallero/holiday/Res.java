/*
 * Serves localized holiday strings through a ResourceBundle backed by one static map. Entries are
 * registered at class load through makeRes, first the summary format and then the browser property
 * pairs. Lookups and key enumeration read that map directly.
 */
package com.tallero.holiday;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res
		extends ResourceBundle
{
	private final static LoggingContext log = LoggingContext.Factory.create(
			"i18n", Res.class.getName());

	private static final Map<String, Object> _values =
			new HashMap<String, Object>();

	/**
	 * Format arguments: 0 is the holiday number, 1 the date, 2 the currency.
	 */
	public static final String DEFAULT_SUMMARY_FMT =
			"holiday #{0}, occurs on {1,date,yyyy-MM-dd (EEE)} for currency {2}";

	public static ResourceBundle getBundle()
	{
		return ResourceBundle.getBundle(Res.class.getName());
	}

	/**
	 * Holds the bundle key, not the format text, because makeRes returns its key.
	 */
	public static final String SUMMARY_FMT =
			makeRes("holiday.summary", DEFAULT_SUMMARY_FMT);
	
	/**
	 * Key and value pairs giving each Holiday field a display name, an HTML description, and for
	 * PK a hidden flag.
	 */
	private static final String[][] browserProps =
			{
					{
							"Holiday.PK.name",
							"Primary Key"
					},
					{
							"Holiday.PK.desc",
							"<html>The number that uniquely identifies a single Holiday<br>" +
							"inside the server.</html>"
					},
					{
							"Holiday.PK.hidden",
							"true"
					},
					{
							"Holiday.currency.name",
							"Currency"
					},
					{
							"Holiday.currency.desc",
							"<html>The currency associated with this holiday.</html>"
					},
					{
							"Holiday.day.name",
							"Day (YYYY-MM-DD)"
					},
					{
							"Holiday.day.desc",
							"<html>The calendar date of this holiday.</html>"
					},
			};

	static
	{
		for (final String[] entry : browserProps)
		{
			makeRes(entry[0], entry[1]);
		}
	}

	public Object handleGetObject(String key)
	{
		// Returns null for an unknown key, so ResourceBundle falls back to a parent bundle or
		// throws MissingResourceException.
		return _values.get(key);
	}

	public Enumeration<String> getKeys()
	{
		return Iterators.asEnumeration(_values.keySet());
	}

	protected static String makeRes(String key, Object value)
	{
		log.debug("makeRes: " + key + "=" + value);
		// A duplicate key keeps the newer value and only logs a warning.
		if (_values.put(key, value) != null)
		{
			log.warn("makeRes: duplicate definition for " + key);
		}
		return key;
	}
}
