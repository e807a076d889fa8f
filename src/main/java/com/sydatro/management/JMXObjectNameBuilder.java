/*
 * Assembles a JMX ObjectName string of the form domain:key=value,key=value in a shared buffer and
 * parses it with ObjectName.getInstance. It can also decode a name from a DOM element, either as
 * one text value or as a domain attribute plus child elements whose tag names become property
 * keys. Encoding to an element is not supported.
 */
package com.sydatro.management;

import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.w3c.dom.Element;

/**
 * Builder for JMX ObjectName instances.
 * 
 * @see javax.management.ObjectName
 */
public class JMXObjectNameBuilder implements DOMCustomRecreatable {

	private final StringBuilder _buf = new StringBuilder();

	/**
	 * ObjectName domain should not contain special character.
	 */
	public JMXObjectNameBuilder(String domain) {
		_buf.append(domain).append(':');
	}

	/**
	 * Special characters in value will be quoted. Null or empty values are skipped.
	 */
	public JMXObjectNameBuilder addProperty(String name, String value) {
		if (value != null && value.length() > 0) {
			// A comma goes before every property but the first, so adding type=Cache then name=a
			// to domain app yields app:type=Cache,name=a.
			if (_buf.charAt(_buf.length() - 1) != ':') {
				_buf.append(',');
			}
			_buf.append(name).append('=');
			// A value containing a comma, equals sign, colon, double quote, asterisk or question
			// mark is passed through ObjectName.quote; any other value is appended unchanged.
			if (value.matches(".*[,=:\"\\*\\?].*")) {
				_buf.append(ObjectName.quote(value));
			} else {
				_buf.append(value);
			}
		}
		return this;
	}

	/**
	 * The builder can be reused.
	 * 
	 * @see javax.management.ObjectName
	 */
	public ObjectName createName() throws MalformedObjectNameException {
		// The buffer is not cleared, so later addProperty calls extend the same name.
		return ObjectName.getInstance(_buf.toString());
	}

	public static ObjectName decodeFromElement(DOMDecoder decoder, Element element) {
		try {
			// A text-only element is parsed as a complete name string.
			if (DOMDecoder.isParentOfTextValue(element)) {
				return ObjectName.getInstance(decoder.getChildTextValue(element));
			}
			JMXObjectNameBuilder builder = new JMXObjectNameBuilder(element.getAttribute("domain"));
			for (Element child : decoder.getElementChildren(element)) {
				builder.addProperty(child.getTagName(), decoder.decodeString(child));
			}
			return builder.createName();
		} catch (MalformedObjectNameException e) {
			// The checked exception is wrapped, so callers see an unchecked failure.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void encodeToElement(DOMEncoder encoder, Element element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String defaultElementName() {
		return null;
	}
}
