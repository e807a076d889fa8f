/*
 * Tests for SocketPacketTransportClient. One test feeds a canned proxy reply through a socket
 * whose streams live in memory and expects the proxy handshake to finish without an exception. The
 * other checks that asking a plain-socket feature set for encryption does not give a client that
 * reports itself secure.
 */
package com.sydatro.client.net;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class SocketPacketTransportClientTest {

    @Test
    public void proxyConnectAcceptsOtherReasonPhrase() throws Exception {
        final InputStream proxyReply = new ByteArrayInputStream("HTTP/1.1 200 OK\r\n\r\n".getBytes("US-ASCII"));
        final OutputStream request = new ByteArrayOutputStream();
        // The anonymous Socket is never connected and only its two stream getters are overridden,
        // so doProxyConnect reads the canned reply and writes its request into the byte buffer
        // without any network.
        Socket socket = new Socket() {
            @Override
            public InputStream getInputStream() {
                return proxyReply;
            }

            @Override
            public OutputStream getOutputStream() {
                return request;
            }
        };
        SocketPacketTransportClient client = new SocketPacketTransportClient(
                new TransportFeatures(TransportFeatures.PLAIN_SOCKET, "localhost", 47311));
        // No assertion follows: the test passes as long as a 200 status line with the reason
        // phrase OK, followed by the blank line, is accepted without throwing.
        client.doProxyConnect(socket, "localhost", 47311, null);
    }

    @Test
    public void encryptedPlainSocketIsNotReportedSecure() throws Exception {
        assertFalse(new TransportFeatures(TransportFeatures.PLAIN_SOCKET, "localhost", 47311)
                .getWithEncryption(true).newPacketTransportClientInstance().isSecure());
    }
}
