/*
 * Converts JavaBean objects to and from DOM elements by introspecting each class once and keeping
 * one property coder per descriptor, sorted by property order. Encoding walks the included
 * properties, reads each one through its getter and appends the child element that the property
 * coder builds. Decoding prefers a public constructor taking DecodedBeanProperties, which is
 * filled from child elements matched by property name. Without that constructor, it creates the
 * bean with a no-arg constructor, registers it with the decoder, and then calls setters. Any child
 * element left unmatched makes decoding fail.
 */
package com.sydatro.xml;

import com.sydatro.log.LoggingContext;
import com.sydatro.log.ThrottledLog;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * JavaBean encoder decoder
 */
class BeanEncoderDecoder
{

  private static final LoggingContext log =
    LoggingContext.Factory.create(BeanEncoderDecoder.class);
  /**
   * One coder per class, shared across threads; entries are never removed.
   */
  private static final Map<Class,BeanEncoderDecoder> encoderDecoderByClass =
    new ConcurrentHashMap<Class,BeanEncoderDecoder>();

  private Class _clazz;
  private BeanPropertyEncoderDecoder[] _propertyCoders;

  static BeanEncoderDecoder get(Class clazz) {
    BeanEncoderDecoder coder = encoderDecoderByClass.get(clazz);
    // The get-then-put is not atomic, so two threads may each build a coder and the last put wins;
    // both come from the same introspection, so either works.
    if (coder == null) {
      // we don't care if we lose a race to create
      coder = new BeanEncoderDecoder(clazz);
      encoderDecoderByClass.put(clazz, coder);
    }
    return coder;
  }

  private BeanEncoderDecoder(Class clazz) {
    BeanInfo beanInfo;
    try {
      // Introspection failure is rethrown unchecked, so callers of get see a RuntimeException.
      beanInfo = Introspector.getBeanInfo(clazz);
    } catch (IntrospectionException e) {
      throw new RuntimeException("unable to introspect " + clazz
                                 + " for BeanEncoderDecoder", e);
    }
    _clazz = clazz;
    PropertyDescriptor[] descs = beanInfo.getPropertyDescriptors();
    _propertyCoders = new BeanPropertyEncoderDecoder[descs.length];
    for (int i = 0; i < descs.length; i++) {
      PropertyDescriptor desc = descs[i];
      _propertyCoders[i] = new BeanPropertyEncoderDecoder(clazz, desc);
    }
    // Sorting an object array is stable, so properties with equal proporder keep the Introspector
    // order; a property marked 5 sorts before unmarked ones, which default to 1000.
    Arrays.sort(_propertyCoders);
  }

  /**
   * Getter failures and failures inside the property coder are both wrapped with the getter and
   * the runtime class named.
   */
  void encode(DOMEncoder encoder, Element element, Object obj) {
    for (BeanPropertyEncoderDecoder coder : _propertyCoders) {
      if (!coder.isIncluded()) {
        continue;
      }
      Method method = coder.getDescriptor().getReadMethod();
      try {
        Element propertyElement = coder.encode(encoder, method.invoke(obj));
        element.appendChild(propertyElement);
      } catch (Exception e) {
        throw new RuntimeException("while invoking " + method
                                   + " on " + obj.getClass(), e);
      }
    }
  }

  /**
   * Matches any property, including excluded ones such as class; obj here is the property value,
   * not the bean.
   */
  Element encodeProperty(DOMEncoder encoder, String propertyName, Object obj) {
    for (BeanPropertyEncoderDecoder coder : _propertyCoders) {
      if (coder.getName().equals(propertyName)) {
        return coder.encode(encoder, obj);
      }
    }
    throw new RuntimeException("unknown property '" + propertyName
                               + "' in " + _clazz);
  }

  Object decode(DOMDecoder decoder, Element element) {
    Constructor constructor;
    try {
      // The constructor is looked up on every decode call; a missing constructor switches to the
      // setter path.
      constructor =
        _clazz.getConstructor(new Class[] { DecodedBeanProperties.class });
    } catch (NoSuchMethodException e) {
      return decodeUsingSetters(decoder, element);
    }

    DecodedBeanProperties props = decodeIntoProperties(decoder, element);
    try {
      return constructor.newInstance(new Object[] { props });
    } catch (RuntimeException e) {
      // Unchecked exceptions pass through unchanged; checked reflection exceptions, including
      // InvocationTargetException wrapping whatever the constructor threw, are wrapped.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("unable to invoke constructor " + constructor,
                                 e);
    }
  }

  DecodedBeanProperties decodeIntoProperties(DOMDecoder decoder,
                                             Element element) {
    Map<String,Object> properties = new HashMap<String,Object>();
    DOMDecoder.ElementList elements = new DOMDecoder.ElementList(decoder, element);
    for (BeanPropertyEncoderDecoder coder : _propertyCoders) {
      PropertyDescriptor desc = coder.getDescriptor();
      // Each property element is removed as it is consumed, so whatever remains afterwards is
      // unknown; absent properties are simply left out of the map.
      Element propertyElem = elements.removeIfPresent(desc.getName());
      if (propertyElem != null) {
        properties.put(desc.getName(),
                       decoder.decode(propertyElem, desc.getPropertyType()));
      }
    }
    // Only the first leftover element is named in the error.
    if (!elements.isEmpty()) {
      throw new RuntimeException("unknown child element "
                                 + elements.getRemainingElements().get(0).getTagName()
                                 + " of element " + element.getTagName());
    }
    return new DecodedBeanProperties(properties);
  }

  Object decodeUsingSetters(DOMDecoder decoder, Element element) {
    Object obj;
    try {
      // Requires an accessible no-arg constructor.
      obj = _clazz.newInstance();
    } catch (Exception e) {
      throw new RuntimeException("unable to create " + _clazz
                                 + " instance through reflection for bean decoding",
                                 e);
    }
    // we register the decoding instance soon after it was created to
    // handle circular dependencies ...
    decoder.registerDecodingInstance(element, obj);
    // ... register only works if the object is created before the
    // bean is populated!
    DOMDecoder.ElementList elements = new DOMDecoder.ElementList(decoder, element);
    for (BeanPropertyEncoderDecoder coder : _propertyCoders) {
      PropertyDescriptor desc = coder.getDescriptor();
      Element propertyElem = elements.removeIfPresent(desc.getName());
      if (propertyElem != null) {
        Object propObj =
          decoder.decode(propertyElem, desc.getPropertyType());
        // The value is still decoded before being dropped, and the notice goes through a throttled
        // log so repeated skips are not logged each time.
        if (desc.getWriteMethod() == null) {
          ThrottledLog.log(log, LoggingContext.NOTICE, LoggingContext.DEBUG,
                           84600000,
                           "decode: skipping read-only property " + desc.getName()
                           + " of " + _clazz.getName() + " instance");
        } else {
          try {
            desc.getWriteMethod().invoke(obj, new Object[] { propObj });
          } catch (Exception e) {
            throw new RuntimeException("while invoking "
                                       + desc.getWriteMethod()
                                       + " on " + obj.getClass(), e);
          }
        }
      }
    }
    // Properties already set stay set on obj, but obj is not returned when an unknown element
    // remains.
    if (!elements.isEmpty()) {
      throw new RuntimeException("unknown child element "
                                 + elements.getRemainingElements().get(0).getTagName()
                                 + " of element " + element.getTagName());
    }
    return obj;
  }

}
