package com.sydatro.client.compat;

/**
 *  Converts an object into an equivalent instance of a class defined by the
 *  given class loader.
 */
public interface Translator
{
	/**
	 * Implementations may throw any exception. The serializer and deserializer wrap it as
	 * InvalidClassException.
	 */
	public Object translate(Object currentVersion, ClassLoader loader) throws Exception;
}
