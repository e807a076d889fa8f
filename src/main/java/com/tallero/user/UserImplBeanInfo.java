/*
 * Gives the JavaBeans introspector UserImpl's properties without quotaMap. The Introspector finds
 * this class by its name in the same package.
 */
package com.tallero.user;

import com.sydatro.cbo.EncodedPropertiesBeanInfo;

/**
 * The properties JavaBean encoding sees on UserImpl: its own, less the derived ones that cannot be
 * encoded or that throw (quotaMap: an immutable map parsed from quotaXML, which is encoded; it
 * throws when that XML is broken).
 */
public class UserImplBeanInfo
extends EncodedPropertiesBeanInfo
{
    public UserImplBeanInfo()
    {
        // Leaving quotaMap out means a user with broken quota XML can still be encoded.
        super(UserImpl.class, "quotaMap");
    }
}
