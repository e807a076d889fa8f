/*
 * Holds one bean property's descriptor plus encoding settings that the constructor works out once:
 * sort order, whether the property is encoded, formatting flags and an optional static naming
 * method. encode tries special text forms in order: millisecond timestamp, URL-encoded text, then
 * value with name. Otherwise it defers to the DOMEncoder's generic encode by name and type.
 */
package com.sydatro.xml;

import com.sydatro.log.LoggingContext;
import com.sydatro.nio.Packable;
import com.sydatro.util.StringUtil;

import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;

import org.w3c.dom.Element;

class BeanPropertyEncoderDecoder
  implements Comparable<BeanPropertyEncoderDecoder>
{

  private final PropertyDescriptor _desc;
  private final String _name;
  private final int _propOrder;
  private final Class _type;  // [prop] Class object for property type
  boolean _included;
  Method _nameMethod;  // [prop] method to obtain a String name for property value
  int _flags;

  BeanPropertyEncoderDecoder(Class clazz, PropertyDescriptor desc) {
    _desc = desc;
    _name = desc.getName();
    _type = _desc.getPropertyType();
    Object propOrder = desc.getValue("proporder");
    // A descriptor attribute proporder sets the sort key; without an Integer there, the key is
    // 1000.
    _propOrder = (propOrder instanceof Integer) ? ((Integer) propOrder).intValue() : 1000;

    // Each early return leaves _included false, _flags 0 and _nameMethod null.
    if (desc.getReadMethod() == null) {
      // write-only property, skip
      return;
    }

    if (_name.equals("class")) {
      // printing the class object seems silly
      return;
    }
    if (_name.equals("loggingIdentityString")
        && LoggingContext.Identity.class.isAssignableFrom(clazz)) {
      // omit loggingIdentityString property from encoding if it's
      // LoggingContext.Identity subclass
      return;
    }
    if (_name.equals("packer")
        && Packable.class.isAssignableFrom(clazz)) {
      // omit packer property if it's Packable subclass
      return;
    }
    _included = true;

    // An explicit colflags value wins; otherwise a long property named time or ending in Time gets
    // bit 8, as for startTime.
    Object flags = desc.getValue("colflags");
    if (flags instanceof Integer) {
      _flags = ((Integer) flags).intValue();
    } else if (_type.equals(Long.TYPE)
               && (_name.endsWith("Time") || _name.equals("time"))) {
      // millisecond timestamp flag
      _flags = 8;
    }
    // For int, short, byte and char properties, looks for a public static String method named
    // after the getter plus Name and taking that type. For example, getState pairs with
    // getStateName(int).
    if (_type.equals(Integer.TYPE)
        || _type.equals(Short.TYPE)
        || _type.equals(Byte.TYPE)
        || _type.equals(Character.TYPE)) {
      Method[] methods = clazz.getMethods();
      for (Method method : methods) {
        if (Modifier.isStatic(method.getModifiers())
            && method.getReturnType().equals(String.class)
            && method.getParameterTypes().length == 1
            && method.getParameterTypes()[0].equals(_type)
            && method.getName().equals(desc.getReadMethod().getName() + "Name")) {
          _nameMethod = method;
          break;
        }
      }
    }
  }

  public PropertyDescriptor getDescriptor() {
    return _desc;
  }

  public String getName() {
    return _name;
  }
  public Class getType() {
    return _type;
  }

  /**
   * Compares only by sort key, so two different properties with the same order compare as 0.
   */
  public int compareTo(BeanPropertyEncoderDecoder other) {
    return _propOrder == other._propOrder
      ? 0 : (_propOrder < other._propOrder) ? -1 : 1;
  }

  public boolean isIncluded() {
    return _included;
  }

  public Element encode(DOMEncoder encoder, Object val) {
    // 8: millisecond timestamp
    if (val != null && (_flags & 8) != 0) {
      // Bit 8 assumes the value is a Long. Long.MAX_VALUE prints as "(inf)", a positive value such
      // as 1000 gets its ISO time appended, and zero or negative values fall through to the later
      // forms.
      long t = ((Long)val).longValue();
      if (t == Long.MAX_VALUE) {
        Element element = encoder.createElement(_name);
        element.appendChild(encoder.createTextNode(val + " (inf)"));
        return element;
      } else if (t > 0) {
        Element element = encoder.createElement(_name);
        element.appendChild(encoder.createTextNode(val + " (" + StringUtil.milliToISOString(t) + ")"));
        return element;
      }
    }
    // 0x40: url-encoded value
    if (val != null && (_flags & 0x40) != 0) {
      try {
        // Adds a urlencoded attribute so the text can be told apart; "a b" becomes "a+b".
        val = URLEncoder.encode(String.valueOf(val), "UTF-8");
        Element element = encoder.createElement(_name);
        element.setAttribute("urlencoded", "true");
        element.appendChild(encoder.createTextNode(String.valueOf(val)));
        return element;
      } catch (UnsupportedEncodingException uee) {
        // can't occur
      }
    }
    if (val != null && _nameMethod != null) {
      String nameStr = null;
      try {
        // Any exception from the naming method, or an empty name, falls back to plain encoding. A
        // name OPEN for value 3 gives "3 (OPEN)", and a char gets quoted, as in "'x' (...)".
        nameStr = (String) _nameMethod.invoke(null, val);
      } catch (Exception e) {
      }
      if (nameStr != null && nameStr.length() > 0) {
        String str;
        if (val instanceof Character) {
          str = "'" + val + "' (" + nameStr + ")";
        } else {
          str = val + " (" + nameStr + ")";
        }
        Element element = encoder.createElement(_name);
        element.appendChild(encoder.createTextNode(str));
        return element;
      }
    }
    return encoder.encode(_name, _type, val);
  }

}
