package com.sydatro.xml;

/**
 * An interface used to tag objects as both {@link DOMPrintable} and {@link DOMCreatable}.
 */
public interface DOMRecreatable extends DOMPrintable, DOMCreatable {}
