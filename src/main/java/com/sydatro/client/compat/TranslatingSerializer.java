/*
 * Serializes objects for a previous protocol version. Before each object is written, replaceObject
 * looks up a current-to-old translator by the object's class name and, if one exists, converts the
 * object using the previous version's loader. A translation failure surfaces as
 * InvalidClassException naming the protocol version and carrying the cause.
 */
package com.sydatro.client.compat;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Serializer;

import java.io.IOException;
import java.io.InvalidClassException;

public class TranslatingSerializer extends Serializer implements LoggingContext.Identity
{
 	private final LoggingContext log = LoggingContext.Factory.create(this.getClass(), this);

 	public String getLoggingIdentityString()
 	{
 		return _support.getProtocolVersion();
 	}

 	public TranslatingSerializer(PreviousVersionSupport support)
 	{
		super(support.getProtocolVersion(), support.getDictionary());

		_support = support;

 		log.debugCall("<init>");
 	}

	protected Object replaceObject(Object obj) throws IOException
	{
		log.debugCall("replaceObject", (obj == null ? null : obj.getClass()));

		Object toReturn = obj;

		if(obj != null)
		{
			Translator translator;

			String objectClassName = obj.getClass().getName();
			if ((translator = _support.getCurrentToOldTranslator(objectClassName)) != null)
			{
				try
				{
					if (log.isDebugEnabled()) log.debug("replaceObject: translating " + objectClassName);

					toReturn = translator.translate(
							toReturn,
							_support.getPreviousVersionLoader());
				}
				catch (Exception err)
				{
					log.debug("replaceObject", err);

					throw (InvalidClassException) (new InvalidClassException(
					objectClassName,
					"unable to translate to API protocol version " + _support.getProtocolVersion()))
						.initCause(err);
				}
			}
		}

		// Translated and untranslated objects alike still pass through the base Serializer
		// replacement.
		return super.replaceObject(toReturn);
	}

	private final PreviousVersionSupport _support;
}
