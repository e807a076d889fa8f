package com.tallero.sess;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The properties JavaBean encoding sees on SessionRecordImpl: its own, less the derived ones that
 * throw (boundConnectionOpenTime throws unless the session is connected, boundConnectionCloseTime
 * unless it is not; both are read from boundConnection, which is encoded).
 */
public class SessionRecordImplBeanInfo extends SimpleBeanInfo {

   private static final List<String> HIDDEN =
      Arrays.asList("boundConnectionOpenTime", "boundConnectionCloseTime");

   public PropertyDescriptor[] getPropertyDescriptors() {
      List<PropertyDescriptor> descs = new ArrayList<PropertyDescriptor>();
      try {
         for (PropertyDescriptor desc : Introspector.getBeanInfo(SessionRecordImpl.class,
               Introspector.IGNORE_IMMEDIATE_BEANINFO).getPropertyDescriptors()) {
            if (!HIDDEN.contains(desc.getName())) {
               descs.add(desc);
            }
         }
      } catch (IntrospectionException e) {
         throw new RuntimeException("unable to introspect " + SessionRecordImpl.class, e);
      }
      return descs.toArray(new PropertyDescriptor[descs.size()]);
   }
}
