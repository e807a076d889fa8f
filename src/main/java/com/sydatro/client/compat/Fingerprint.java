/*
 * Reads a text fingerprint line by line, collecting numbered dictionary entries into an
 * IODictionary and class serialVersionUID declarations into a map from class name to UID. The
 * constructor does all the parsing, so an instance is fixed once loadFrom returns it. getUID and
 * getDictionary then answer lookups, giving 0 or null when nothing was recorded.
 */
package com.sydatro.client.compat;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.IODictionary;
import com.sydatro.util.IOUtil;
import com.sydatro.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Fingerprint
{
	private final static LoggingContext log = LoggingContext.Factory.create(Fingerprint.class);

	public static Fingerprint loadFrom(InputStream input) throws IOException
	{
		return new Fingerprint(input);
	}

	/**
	 * Matched at line start: an index, a colon and a space, then the entry text; for example "3:
	 * foo" gives index 3 and text "foo".
	 */
	private final static Pattern DICTIONARY_ENTRY_PATTERN = Pattern.compile("([0-9]+): (.*)");
	/**
	 * Captures the class name up to the first colon and a decimal UID, possibly negative, before
	 * the trailing L.
	 */
	private final static Pattern CLASS_VERSION_PATTERN = Pattern.compile(
			"class ([^:]*): static final long serialVersionUID = (-?[0-9]*)L");

	private final Map _serialVersionUIDByClassName = new HashMap();
	private final IODictionary _dictionary;

	/**
	 * Parses dictionary entries and serialVersionUID lines from the fingerprint stream.
	 */
	private Fingerprint(InputStream input)throws IOException
	{
		log.debugCall("<init>", input);
		
		final Vector dictionary = new Vector(200);
		boolean foundDictionary = false;
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		for (String nextLine = null; (nextLine = reader.readLine()) != null;)
		{
			Matcher dictionaryMatcher = DICTIONARY_ENTRY_PATTERN.matcher(nextLine);
			if (dictionaryMatcher.lookingAt())
			{
				foundDictionary = true;
				int entryIndex = Integer.parseInt(dictionaryMatcher.group(1));
				if (entryIndex >= dictionary.size())
				{
					// Pads with nulls so the index is valid; for example index 5 on a 2-element
					// vector adds 4 nulls, giving size 6.
					while (dictionary.size() < entryIndex + 1)
					{
						dictionary.addElement(null);
					}
				}
				// Slot 0 and entries marked [unmapped] stay null.
				if (entryIndex != 0 && ! "[unmapped]".equals(dictionaryMatcher.group(2)))
				{
					dictionary.set(entryIndex, dictionaryMatcher.group(2));
				}
			}
			else
			{
				// A line is tried as a class version only when it is not a dictionary entry.
				Matcher classVersionMatcher = CLASS_VERSION_PATTERN.matcher(nextLine);
				if (classVersionMatcher.lookingAt())
				{
					// A repeated class name keeps the last UID read.
					_serialVersionUIDByClassName.put(classVersionMatcher.group(1),
													 new Long(classVersionMatcher.group(2)));
				}
			}
		}

		// a fingerprint file may contain no dictionary entries
		if (foundDictionary)
		{
			// Slots never filled by the padding step become null entries in the array.
			_dictionary = IOUtil.newDictionaryInstance(
                        (String[])dictionary.toArray(new String[0]));
		}
		else
		{
			log.warn("<init>: dictionary is missing from fingerprint file");
			_dictionary = null;
		}
	}

	/**
	 * Returns the serialVersionUID recorded for the named class.
	 * 
	 * @return the recorded uid, or 0 if the class is not listed
	 */	
	public long getUID(String className)
	{
		Long uid = (Long)_serialVersionUIDByClassName.get(className);
		if (log.isDebugEnabled())
		{
			log.debug("getUID(" + className + "): got " + uid);	
		}		
		// An unlisted class yields 0, which cannot be told apart from a recorded UID of 0.
		return uid == null ? 0 : uid.longValue();
	}
	
	public IODictionary getDictionary()
	{
		return _dictionary;
	}

	public String toString()
	{
		return XMLUtil.getXMLFragment("fingerprint", new Object[][] {
			{"serialVersionUIDByClassName", HashMap.class, _serialVersionUIDByClassName},
			{"dictionary", null, _dictionary},
		});
	}
}
