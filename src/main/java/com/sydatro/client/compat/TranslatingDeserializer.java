package com.sydatro.client.compat;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Deserializer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;

/**
 * Classes that have an old-to-current translator are read through the previous version's loader.
 * Once the outermost such object is complete, it is converted to the current version.
 */
public class TranslatingDeserializer extends Deserializer implements LoggingContext.Identity
{
	private final LoggingContext log = LoggingContext.Factory.create(this.getClass(), this);

	public String getLoggingIdentityString()
	{
		return _support.getProtocolVersion();
	}

	/**
	 *  Set to -1 when not translating, otherwise set to the stack length at which
	 *  to continue translating (start by setting to the stack length when we
	 *  start to translate).
	 */
	private int _topTranslatableReaderStackDepth = -1;

	public TranslatingDeserializer(PreviousVersionSupport support)
	{
		super(support.getProtocolVersion(), support.getDictionary());

		_support = support;

		log.debugCall("<init>");
	}

	/*
	 *  Measures the depth of the nearest object reader frame
	 *  (ObjectInputStream.readObject0 or SerializationUtil.readExternal)
	 *  counted from the bottom of the current stack.
	 */
	private int getReaderStackDepth()
	{
		// The depth is counted from the bottom of the stack, so nested reads give larger numbers.
		// For example, a stack of 40 frames with the reader at index 5 gives 35, and a nested read
		// with 50 frames gives 45.
		StackTraceElement[] stackTrace = new Exception().getStackTrace();

		for (int i = 0; i < stackTrace.length; i++)
		{
			if ((
			stackTrace[i].getClassName().equals("java.io.ObjectInputStream") &&
			stackTrace[i].getMethodName().equals("readObject0")
			) ||
			(
			stackTrace[i].getClassName().equals("com.sydatro.util.SerializationUtil") &&
			stackTrace[i].getMethodName().equals("readExternal")
			))
			{
				return stackTrace.length - i;
			}
		}

		// Reading cannot continue if no reader frame is on the stack.
		throw new RuntimeException(
		"unsupported JVM, unable to find matching reader method in stack trace " +
		"(SerializationUtil.readExternal obfuscated?)");
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		log.debugCall("resolveClass", desc);

		String name = desc.getName();

		// nested classes of an object pending translation come from the previous version too
		if (_topTranslatableReaderStackDepth >= 0)
		{
			log.debug("resolveClass: [" + _support.getPreviousVersionLoader() + "] WILL BE USED DUE TO " +
					  "PENDING TRANSLATION");
			return Class.forName(name, false, _support.getPreviousVersionLoader());
		}
		// translatable class: load it from the previous version and remember where translation starts
		else if (_support.getOldToCurrentTranslator(name) != null)
		{
			log.debug("resolveClass: [" + _support.getPreviousVersionLoader() + "] WILL BE USED");
			// This records the depth of the read that started translation. resolveObject
			// translates only when it is back at this depth.
			_topTranslatableReaderStackDepth = getReaderStackDepth();
			return Class.forName(name, false, _support.getPreviousVersionLoader());
		}
		else // normal case
		{
			log.debug("resolveClass: NORMAL CLASS LOADER WILL BE USED");
			return super.resolveClass(desc);
		}
	} // end of resolveClass()

	/**
	 *  Translates an instance loaded by the previous version's class loader into
	 *  the current version once the outermost translatable object has been read.
	 */
	protected Object resolveObject(Object obj) throws IOException
	{
		log.debugCall("resolveObject", (obj == null ? null : obj.getClass()));
		if (obj != null && log.isDebugEnabled())
		{
			Class cls = obj.getClass();
			while (cls != null)
			{
				log.debug("resolveObject: [" + cls.getClassLoader() + "] extends " + cls);
				Class[] ifaces = cls.getInterfaces();
				for (int i = 0; i < ifaces.length; i++)
				{
					log.debug("resolveObject: [" + ifaces[i].getClassLoader() + "] implements " +
							  ifaces[i]);
				}

				cls = cls.getSuperclass();
			}

			log.debug("resolveObject: [" + obj.getClass().getClassLoader() + "] is CURRENT");
			log.debug("resolveObject: [" + this.getClass().getClassLoader() + "] is TARGET");
		}

		// If we are receiving a translatable object from the previous version's loader
		// without having seen its resolveClass call, that call was cached by
		// ObjectInputStream: fudge so we can commence translation
		if ((_topTranslatableReaderStackDepth < 0) &&
		         (obj != null) &&
		         (obj.getClass().getClassLoader() == _support.getPreviousVersionLoader()) &&
		         (_support.getOldToCurrentTranslator(obj.getClass().getName()) != null) &&
		         isResolveClassCached(obj.getClass()))
		{
			log.debug("resolveObject: detected missed resolveClass call (cached by " +
			"ObjectInputStream), fudging _topTranslatableReaderStackDepth");

			// MAX_VALUE makes the depth check below pass at once, so this same object is
			// translated.
			_topTranslatableReaderStackDepth = Integer.MAX_VALUE;
		}

		// If we're not translating then we're done.
		// If we are translating and we're not back to the top of the stack, we're not
		// ready to translate yet.
		if (_topTranslatableReaderStackDepth < 0 || getReaderStackDepth() > _topTranslatableReaderStackDepth)
		{
			return obj;
		}

		// The marker is cleared before translating, so a failed translation does not leave later
		// reads stuck in translation mode.
		_topTranslatableReaderStackDepth = -1;

		Translator translator = null;
		// re-write the object if necessary
		if (obj != null &&
		        obj.getClass().getClassLoader() == _support.getPreviousVersionLoader() &&
		        (translator = _support.getOldToCurrentTranslator(obj.getClass().getName())) != null)
		{
			try
			{
				log.debug("resolveObject: translating " + obj.getClass());
				// The target loader is the one that loaded this deserializer, which is the current
				// version.
				return translator.translate(obj, this.getClass().getClassLoader());
			}
			catch (Exception err)
			{
				log.debug("resolveObject", err);

				// A failure is reported as InvalidClassException, naming the class and protocol
				// version and keeping the original as its cause.
				IOException toThrow = new InvalidClassException(
				obj.getClass().getName(),
				"unable to translate from API protocol version " + _support.getProtocolVersion());

				toThrow.initCause(err);
				throw toThrow;
			}
		}
		else
		{
log.warn("resolveObject: expectations violated, top translatable stack popped by a non-translatable instance: " + obj, new Exception("stack trace"));
			// the depth marker has already been cleared, so reading continues normally
			return obj;
		}
	} // end of resolveObject()

	private final PreviousVersionSupport _support;
}
