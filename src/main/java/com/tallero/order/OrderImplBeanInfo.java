package com.tallero.order;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The properties JavaBean encoding sees on OrderImpl: its own, less the derived ones that cannot be
 * encoded (decodedSwapSpec: SwapSpec has no XML form; swapSpec is encoded).
 */
public class OrderImplBeanInfo extends SimpleBeanInfo
{
   private static final List<String> HIDDEN = Arrays.asList("decodedSwapSpec");

   public PropertyDescriptor[] getPropertyDescriptors()
   {
      List<PropertyDescriptor> descs = new ArrayList<PropertyDescriptor>();
      try
      {
         for (PropertyDescriptor desc : Introspector.getBeanInfo(OrderImpl.class,
               Introspector.IGNORE_IMMEDIATE_BEANINFO).getPropertyDescriptors())
         {
            if (!HIDDEN.contains(desc.getName()))
            {
               descs.add(desc);
            }
         }
      }
      catch (IntrospectionException e)
      {
         throw new RuntimeException("unable to introspect " + OrderImpl.class, e);
      }
      return descs.toArray(new PropertyDescriptor[descs.size()]);
   }
}
