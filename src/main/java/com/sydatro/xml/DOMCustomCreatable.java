package com.sydatro.xml;

/**
 * Marks classes that are specifically decodable from xml into a custom object.
 */
public interface DOMCustomCreatable
{

}
