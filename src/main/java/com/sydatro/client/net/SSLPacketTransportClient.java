/*
 * Layers client-side TLS over the plain socket the superclass opens, handshaking before returning
 * it and keeping the underlying timing socket for getTimingSocket.
 */
package com.sydatro.client.net;

import com.sydatro.util.EncapsulatedSSLClient;
import com.sydatro.util.TimingSocket;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SSLPacketTransportClient extends SocketPacketTransportClient {
    private TimingSocket _timingSocket;

    public SSLPacketTransportClient(TransportFeatures features) throws IOException {
        super(features);
    }

    @Override
    protected synchronized Socket openSocket() throws IOException {
        // The cast requires the superclass to return a TimingSocket.
        _timingSocket = (TimingSocket) super.openSocket();

        // The last argument, true, makes closing the SSL socket also close the wrapped timing
        // socket.
        SSLSocket ss = (SSLSocket)
                EncapsulatedSSLClient.getSSLSocketFactory().createSocket(
                        _timingSocket, getFeatures().getHost(), _timingSocket.getPort(), true);

        log.debug("openSocket: Switching to SSL mode...");
        // Handshaking here makes TLS failures surface from openSocket and gives the session logged
        // below.
        ss.startHandshake();
        SSLSession session = ss.getSession();
        log.info("SSL: cipher suite: " + session.getCipherSuite());
        for (String name : session.getValueNames()) {
            log.info("SSL: " + name + ": " + session.getValue(name));
        }
        return ss;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    @Override
    protected synchronized TimingSocket getTimingSocket() {
        return _timingSocket;
    }
}
