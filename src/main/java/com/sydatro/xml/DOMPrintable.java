package com.sydatro.xml;

/**
 * An interface used to tag objects as printable and parsable using the generic {@link DOMEncoder}
 * interface.
 */
public interface DOMPrintable {}
