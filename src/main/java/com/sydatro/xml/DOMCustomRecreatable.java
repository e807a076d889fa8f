package com.sydatro.xml;

/**
 * Denotes that a {@link DOMCustomPrintable} class also implements
 * {@link DOMCustomCreatable} as well.
 */
public interface DOMCustomRecreatable extends DOMCustomCreatable,
                                              DOMCustomPrintable
{

}
