/*
 * Gives the JavaBeans introspector SessionRecordImpl's properties minus two connection-time
 * properties, so encoding a record never calls their getters.
 */
package com.tallero.sess;

import com.sydatro.cbo.EncodedPropertiesBeanInfo;

/**
 * The properties JavaBean encoding sees on SessionRecordImpl: its own, less the derived ones that
 * throw (boundConnectionOpenTime throws unless the session is connected, boundConnectionCloseTime
 * unless it is not; both are read from boundConnection, which is encoded).
 */
public class SessionRecordImplBeanInfo
extends EncodedPropertiesBeanInfo
{
    public SessionRecordImplBeanInfo()
    {
        // Both names are needed because each getter throws in the opposite connection state, so
        // one of them would fail on any record.
        super(SessionRecordImpl.class, "boundConnectionOpenTime", "boundConnectionCloseTime");
    }
}
