/*
 * Tests the ProxyConfig instance that is installed. With an HTTP proxy set to send a user name and
 * passphrase, the default Authenticator gives credentials only to a proxy request for the
 * configured host and port. A SOCKS4 setting installed as the instance is read back by a fresh
 * ProxyConfig. setInstance changes static state that outlives each test.
 */
package com.sydatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.URL;

import org.junit.Test;

public class ProxyConfigTest {

    @Test
    public void proxyCredentialsGoOnlyToTheProxy() throws Exception {
        ProxyConfig config = new ProxyConfig();
        config.setType(ProxyConfig.ProxyType.HTTP_PROXY);
        config.setProxyHost("proxy.example");
        config.setProxyPort(3128);
        config.setSendUsernamePassphrase(true);
        config.setUsername("trader1");
        config.setPassphrase("secret1");
        ProxyConfig.setInstance(config);
        // A server request to another host must get no credentials, so the proxy passphrase never
        // goes to the site being visited.
        assertNull(Authenticator.requestPasswordAuthentication("www.example", null, 80, "http", "realm", "basic",
                new URL("http://www.example/"), Authenticator.RequestorType.SERVER));
        assertEquals("trader1", Authenticator.requestPasswordAuthentication("proxy.example", null, 3128, "http", "realm",
                "basic", new URL("http://www.example/"), Authenticator.RequestorType.PROXY).getUserName());
    }

    @Test
    public void socks4ConfigReadsBackAsSocks4() {
        ProxyConfig config = new ProxyConfig();
        config.setType(ProxyConfig.ProxyType.SOCKS4);
        config.setProxyHost("socks.example");
        config.setProxyPort(1080);
        ProxyConfig.setInstance(config);
        // The check goes through a new ProxyConfig, so it passes only if that object takes its
        // type from the instance installed above.
        assertEquals(ProxyConfig.ProxyType.SOCKS4, new ProxyConfig().getType());
    }
}
