package com.tallero.ctrpty;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The properties JavaBean encoding sees on CounterpartyImpl: its own, less the derived ones that
 * cannot be encoded (roomLimitGenerator, compiled from limitProgram, which is encoded, has no XML
 * form).
 */
public class CounterpartyImplBeanInfo extends SimpleBeanInfo {

    private static final List<String> HIDDEN = Arrays.asList("roomLimitGenerator");

    public PropertyDescriptor[] getPropertyDescriptors() {
        List<PropertyDescriptor> descs = new ArrayList<PropertyDescriptor>();
        try {
            for (PropertyDescriptor desc : Introspector.getBeanInfo(CounterpartyImpl.class,
                    Introspector.IGNORE_IMMEDIATE_BEANINFO).getPropertyDescriptors()) {
                if (!HIDDEN.contains(desc.getName())) {
                    descs.add(desc);
                }
            }
        } catch (IntrospectionException e) {
            throw new RuntimeException("unable to introspect " + CounterpartyImpl.class, e);
        }
        return descs.toArray(new PropertyDescriptor[descs.size()]);
    }
}
