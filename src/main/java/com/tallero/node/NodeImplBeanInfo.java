/*
 * Hands the JavaBeans introspector NodeImpl's properties minus facilities. The Introspector finds
 * this class by its name in NodeImpl's package.
 */
package com.tallero.node;

import com.sydatro.cbo.EncodedPropertiesBeanInfo;

/**
 * The properties JavaBean encoding sees on NodeImpl: its own, less the derived ones that cannot be
 * encoded (facilities: an immutable map parsed from facilitiesXML, which is encoded).
 */
public class NodeImplBeanInfo
extends EncodedPropertiesBeanInfo
{
    public NodeImplBeanInfo()
    {
        // The strings after the class are property names to exclude. Other derived properties need
        // listing here too.
        super(NodeImpl.class, "facilities");
    }
}
