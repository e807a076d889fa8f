/*
 * Marker interface with no methods; it only tags implementing classes.
 */
package com.sydatro.xml;

public interface DOMCreatable
{
}
