package com.sydatro.xml;

import org.w3c.dom.Element;

/**
 * Interface for custom encoding of objects into elements.  Classes
 * that implement this interface are responsible for encoding their
 * own {@link Element}'s.
 */
public interface DOMCustomPrintable extends DOMPrintable
{

  /**
   * Returns the default element name for this instance.
   */
  String defaultElementName();

  /**
   * Encodes this instance into the given element, using the given
   * encoder to create sub elements and values as necessary.
   */
  void encodeToElement(DOMEncoder encoder, Element element);

}
