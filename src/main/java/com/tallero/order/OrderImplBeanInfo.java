/*
 * Hands the JavaBeans introspector OrderImpl's properties with decodedSwapSpec removed. The
 * Introspector finds this class by the BeanInfo naming convention.
 */
package com.tallero.order;

import com.sydatro.cbo.EncodedPropertiesBeanInfo;

/**
 * The properties JavaBean encoding sees on OrderImpl: its own, less the derived ones that cannot be
 * encoded (decodedSwapSpec: SwapSpec has no XML form; swapSpec is encoded).
 */
public class OrderImplBeanInfo
extends EncodedPropertiesBeanInfo
{
    public OrderImplBeanInfo()
    {
        // The names after the class are the properties left out; every other OrderImpl property is
        // encoded.
        super(OrderImpl.class, "decodedSwapSpec");
    }
}
