/*
 * Holds a copy of named property values, returns them by name through typed getters that unbox the
 * stored wrappers, and prints them through DOMEncoder as one child element per property.
 */
package com.sydatro.xml;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A representation of arbitrary bean properties, that can be emitted with literal fidelity via DOM.
 */
public class DecodedBeanProperties implements DOMCustomPrintable {
    private final Map<String, Object> _values;

    public DecodedBeanProperties(Map<String, Object> values) {
        // The HashMap copy keeps later changes to the caller's map out of these values.
        _values = new HashMap<>(values);
    }

    public Object get(String propertyName) {
        final Object out = _values.get(propertyName);
        // A key stored with a null value returns null, and only a key never stored throws.
        if (out == null && !_values.containsKey(propertyName)) {
            throw new IllegalArgumentException("property '" + propertyName + "' not decoded");
        }
        return out;
    }

    public boolean getBoolean(String propertyName) {
        // The typed getters cast without converting, so getInt on a stored Long throws
        // ClassCastException.
        return ((Boolean) get(propertyName)).booleanValue();
    }

    public byte getByte(String propertyName) {
        return ((Byte) get(propertyName)).byteValue();
    }

    public short getShort(String propertyName) {
        return ((Short) get(propertyName)).shortValue();
    }

    public char getChar(String propertyName) {
        return ((Character) get(propertyName)).charValue();
    }

    public int getInt(String propertyName) {
        return ((Integer) get(propertyName)).intValue();
    }

    public float getFloat(String propertyName) {
        return ((Float) get(propertyName)).floatValue();
    }

    public long getLong(String propertyName) {
        return ((Long) get(propertyName)).longValue();
    }

    public double getDouble(String propertyName) {
        return ((Double) get(propertyName)).doubleValue();
    }

    public String getString(String propertyName) {
        return (String) get(propertyName);
    }

    @Override
    public String toString() {
        return XMLUtil.toDebugString(this, 2);
    }

    public String defaultElementName() {
        // With no name passed, DOMEncoder then derives the element name from getDefaultName.
        return null;
    }

    public void encodeToElement(DOMEncoder encoder, Element target) {
        final String[] keys = _values.keySet().toArray(new String[_values.size()]);
        // Sorting gives the same child order on every encoding, whatever the HashMap's iteration
        // order.
        Arrays.sort(keys);

        for (String key : keys) {
            // Each value is encoded against Object, so DOMEncoder adds a class attribute where the
            // decoder's guess would differ.
            target.appendChild(encoder.encode(key, _values.get(key)));
        }
    }
}
