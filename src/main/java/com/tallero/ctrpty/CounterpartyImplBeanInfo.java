/*
 * Supplies the JavaBeans introspector with CounterpartyImpl's property list, which the
 * Introspector finds by this class's name in the same package.
 */
package com.tallero.ctrpty;

import com.sydatro.cbo.EncodedPropertiesBeanInfo;

/**
 * The properties JavaBean encoding sees on CounterpartyImpl: its own, less the derived ones that
 * cannot be encoded (roomLimitGenerator, compiled from limitProgram, which is encoded, has no XML
 * form).
 */
public class CounterpartyImplBeanInfo
extends EncodedPropertiesBeanInfo
{
    public CounterpartyImplBeanInfo()
    {
        // The names after the class are the properties left out of encoding. Another derived
        // property would need its name added here.
        super(CounterpartyImpl.class, "roomLimitGenerator");
    }
}
