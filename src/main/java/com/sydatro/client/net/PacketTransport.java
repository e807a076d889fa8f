/*
 * Declares a transport that is started once and then sends and receives whole packets as byte
 * buffers. Slow-link detection is optional and is reported to registered listeners.
 */
package com.sydatro.client.net;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface PacketTransport {
    void start() throws IOException;
    TransportFeatures getFeatures();
    boolean isSecure();
    boolean isSlowLinkDetectionAvailable();
    /**
     * The threshold is in milliseconds; NetConnection sets 30000 only when
     * isSlowLinkDetectionAvailable returns true.
     */
    void setSlowLinkThreshold(int millis);
    boolean isSlowLinkDetected();
    void addSlowLinkListener(SlowLinkListener l);

    boolean isClosed();
    void close();

    ByteBuffer receive(IncomingStatsCollector stats) throws IOException;

    void send(ByteBuffer buffer) throws IOException;

    interface SlowLinkListener {
        /** Called when the slow link status changes */
        void packetTransportSlowLinkStatusChanged(PacketTransport transport, boolean slow);
    }
}
