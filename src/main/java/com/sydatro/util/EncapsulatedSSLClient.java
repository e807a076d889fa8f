/*
 * Creates one SSLSocketFactory on the first request and returns that same one afterwards.
 */
package com.sydatro.util;

import javax.net.ssl.SSLSocketFactory;

/**
 * the SSL socket factory that client transports layer over their own sockets.
 */
public class EncapsulatedSSLClient {

    private static SSLSocketFactory _factory;

    private EncapsulatedSSLClient() {
    }

    /**
     * returns a factory with the default key and trust managers (the javax.net.ssl settings).
     */
    public static synchronized SSLSocketFactory getSSLSocketFactory() {
        // The check and the assignment run under the class lock, so concurrent first calls create
        // one factory; if creation throws, the field stays null and the next call tries again.
        if (_factory == null) {
            try {
                _factory = SSLUtil.getSSLSocketFactory(null, null, null);
            }
            catch (Exception e) {
                throw new RuntimeException("SSL socket factory init failed", e);
            }
        }
        return _factory;
    }

}
