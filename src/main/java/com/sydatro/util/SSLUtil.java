/*
 * Builds a TLS SSLContext from an optional key store and an optional trust store, then hands out
 * its client or server socket factory. Both public methods log only whether each argument is null,
 * then delegate to getSSLContext. A missing algorithm is rethrown as an unchecked
 * RuntimeException, while key store and key management errors reach the caller as checked
 * exceptions.
 */
package com.sydatro.util;

import com.sydatro.log.LoggingContext;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * creates SSL socket factories from key and trust stores.
 */
public class SSLUtil {

    private static final LoggingContext log = LoggingContext.Factory
            .create(SSLUtil.class);

    private SSLUtil() {
    }

    public static SSLSocketFactory getSSLSocketFactory(KeyStore keyStore,
            char[] password, KeyStore trustStore) throws KeyStoreException,
            KeyManagementException, UnrecoverableKeyException {
        log.debugCall("getSSLSocketFactory", (keyStore == null ? "null"
                : "non-null"), (password == null ? "null" : "non-null"),
                (trustStore == null ? "null" : "non-null"));
        try {
            return getSSLContext(keyStore, password, trustStore)
                    .getSocketFactory();
        }
        catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is wrapped here, so callers of this method do not have to
            // declare or catch it.
            throw new RuntimeException("SSLContext init failed", e);
        }
    }

    public static SSLServerSocketFactory getSSLServerSocketFactory(
            KeyStore keyStore, char[] password, KeyStore trustStore)
            throws KeyStoreException, KeyManagementException,
            UnrecoverableKeyException {
        log.debugCall("getSSLServerSocketFactory", (keyStore == null ? "null"
                : "non-null"), (password == null ? "null" : "non-null"),
                (trustStore == null ? "null" : "non-null"));
        try {
            return getSSLContext(keyStore, password, trustStore)
                    .getServerSocketFactory();
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SSLContext init failed", e);
        }
    }

    private static SSLContext getSSLContext(KeyStore keyStore,
            char[] keyStorePass, KeyStore trustStore) throws KeyStoreException,
            KeyManagementException, UnrecoverableKeyException,
            NoSuchAlgorithmException {
        // Left null when no key store is given; SSLContext.init then falls back to the default key
        // managers from the installed providers.
        KeyManager[] keyManagers = null;
        if (keyStore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            // The password must recover the keys in the store; a wrong password makes init throw
            // UnrecoverableKeyException.
            kmf.init(keyStore, keyStorePass);
            keyManagers = kmf.getKeyManagers();
        }
        // As with the key managers, null here makes init use the default trust managers.
        TrustManager[] trustManagers = null;
        if (trustStore != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    "SunX509", Security.getProvider("SunJSSE"));
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();
        }
        // A fresh context is built on every call, so factories returned by separate calls do not
        // share one context or its session cache.
        SSLContext sContext = SSLContext.getInstance("TLS");
        // The null third argument makes the context use a default SecureRandom.
        sContext.init(keyManagers, trustManagers, null);
        return sContext;
    }

}
