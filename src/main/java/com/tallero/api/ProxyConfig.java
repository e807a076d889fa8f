/*
 * Holds one process-wide set of proxy settings and passes every read and write through to a single
 * com.sydatro.util.ProxyConfig delegate. Proxy types cross between the two enums by constant name.
 * The static initializer runs logging setup before it builds the one instance.
 */
package com.tallero.api;

import com.tallero.api.log.TalleroLogging;

/**
 * Process-wide proxy settings. Every accessor forwards to one com.sydatro.util.ProxyConfig delegate.
 */
public final class ProxyConfig {
   public enum ProxyType {
      NONE, HTTP_PROXY, HTTP_CONNECT, SOCKS4, SOCKS5
   }

   /**
    * Assigned once, in the static initializer, and never reassigned, so getInstance always returns
    * the same object.
    */
   private static ProxyConfig instance;
   private final com.sydatro.util.ProxyConfig _delegate = new com.sydatro.util.ProxyConfig();

   static {
      // Runs before the constructor, so the default logging factory is already registered when the
      // delegate is created.
      TalleroLogging.initialize();
      instance = new ProxyConfig();
   }

   private ProxyConfig() { }

   public static ProxyConfig getInstance() { return instance; }

   /**
    * Maps the delegate's enum constant by name: a constant whose name is not in ProxyType makes
    * valueOf throw IllegalArgumentException.
    */
   public ProxyType getType ()                 { return ProxyType.valueOf(_delegate.getType().name()); }
   /**
    * A null type throws NullPointerException from name() before the delegate is touched.
    */
   public void setType (ProxyType type)        { _delegate.setType(com.sydatro.util.ProxyConfig.ProxyType.valueOf(type.name())); }
   public String getProxyHost ()               { return _delegate.getProxyHost(); }
   public void setProxyHost (String host)      { _delegate.setProxyHost(host); }
   public int getProxyPort ()                  { return _delegate.getProxyPort(); }
   public void setProxyPort (int port)         { _delegate.setProxyPort(port); }
   public boolean isSendUsernamePassphrase ()  { return _delegate.isSendUsernamePassphrase(); }
   public void setSendUsernamePassphrase (boolean flag) { _delegate.setSendUsernamePassphrase(flag); }
   public boolean isSendUsername ()            { return _delegate.isSendUsername(); }
   public boolean isSendPassphrase ()          { return _delegate.isSendPassphrase(); }
   public String getUsername ()                { return _delegate.getUsername(); }
   public void setUsername (String name)       { _delegate.setUsername(name); }
   public String getPassphrase ()              { return _delegate.getPassphrase(); }
   public void setPassphrase (String passwd)   { _delegate.setPassphrase(passwd); }
}
