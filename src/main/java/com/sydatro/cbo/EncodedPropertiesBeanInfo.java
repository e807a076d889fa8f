/*
 * Builds the property list on each call by introspecting the bean class afresh while skipping this
 * BeanInfo, then dropping every descriptor whose name is in the hidden list.
 */
package com.sydatro.cbo;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * EncodedPropertiesBeanInfo - The properties JavaBean encoding sees on a business object class: its
 * own, less the named derived ones that cannot be encoded or that throw. A subclass named by the
 * JavaBeans rule (<tt>XImplBeanInfo</tt> beside <tt>XImpl</tt>) names the class and those properties.
 */
public abstract class EncodedPropertiesBeanInfo
extends SimpleBeanInfo
{
    private final Class<?> _beanClass;
    private final List<String> _hidden;

    protected EncodedPropertiesBeanInfo(Class<?> beanClass, String... hidden)
    {
        _beanClass = beanClass;
        // Names are matched exactly against PropertyDescriptor.getName, so they must be the bean's
        // decapitalized property names; names that match no property are simply ignored.
        _hidden = Arrays.asList(hidden);
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        List<PropertyDescriptor> descs = new ArrayList<PropertyDescriptor>();
        try
        {
            // IGNORE_IMMEDIATE_BEANINFO keeps the Introspector from using this BeanInfo for the
            // bean class, which would call back into this method; BeanInfo of superclasses is
            // still used.
            for (PropertyDescriptor desc : Introspector.getBeanInfo(_beanClass,
                    Introspector.IGNORE_IMMEDIATE_BEANINFO).getPropertyDescriptors())
            {
                if (!_hidden.contains(desc.getName()))
                {
                    descs.add(desc);
                }
            }
        }
        catch (IntrospectionException e)
        {
            throw new RuntimeException("unable to introspect " + _beanClass, e);
        }
        return descs.toArray(new PropertyDescriptor[descs.size()]);
    }
}
