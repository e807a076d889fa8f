/*
 * Gives the JavaBeans introspector DealImpl's properties, found by the BeanInfo naming convention,
 * with one derived property hidden.
 */
package com.tallero.deal;

import com.sydatro.cbo.EncodedPropertiesBeanInfo;

/**
 * The properties JavaBean encoding sees on DealImpl: its own, less the derived ones that cannot be
 * encoded (decodedSwapSpec: SwapSpec has no XML form; swapSpec is encoded).
 */
public class DealImplBeanInfo
extends EncodedPropertiesBeanInfo
{
    public DealImplBeanInfo()
    {
        // Each string after the class names a property the encoder must skip. The rest are taken
        // from DealImpl itself.
        super(DealImpl.class, "decodedSwapSpec");
    }
}
