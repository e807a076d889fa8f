package com.sydatro.util;

import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

import org.w3c.dom.Element;

public final class ProxyConfig implements Cloneable, DOMCustomRecreatable
{
    //
    // Types of proxies that are supported
    //
    public enum ProxyType {
	NONE,        // No proxy configuration
	HTTP_PROXY,  // HTTP proxy
	HTTP_CONNECT,// HTTP proxy with HTTP CONNECT to create a tunnel
	SOCKS4,      // Socks4 proxy, only the username is forwarded
	SOCKS5,      // Socks5 proxy, username and password is forwarded, if needed
    }

    private static final LoggingContext log = LoggingContext.Factory.create(ProxyConfig.class);

    //
    // Property names from Java that are used to set the proxy configuration
    //

    // Generic proxy host and port configuration
    public static final String GENERIC_PROXY_HOST_RESOURCE = "proxyHost";
    public static final String GENERIC_PROXY_PORT_RESOURCE = "proxyPort";

    // HTTP proxy host and port configuration
    public static final String HTTP_PROXY_HOST_RESOURCE = "http.proxyHost";
    public static final String HTTP_PROXY_PORT_RESOURCE = "http.proxyPort";
	
    // HTTPS proxy host and port configuration              
    public static final String HTTPS_PROXY_HOST_RESOURCE = "https.proxyHost";
    public static final String HTTPS_PROXY_PORT_RESOURCE = "https.proxyPort";
                        
    // SOCKS proxy host and port configuration
    public static final String SOCKS_PROXY_HOST_RESOURCE = "socksProxyHost"; 
    public static final String SOCKS_PROXY_PORT_RESOURCE = "socksProxyPort"; 
    public static final String SOCKS_PROXY_VERSION_RESOURCE = "socksProxyVersion"; 
	
    // Resource name to indicate that CONNECT tunneling should be used with
    public static final String HTTP_CONNECT_TUNNEL_RESOURCE = "http.connect.tunnel";

    // Indicates that a username/password needs to be transmitted too
    public static final String PROXY_AUTH_REQUIRED_RESOURCE = "proxy.auth.required";

    private static ProxyConfig instance = null;

    //
    // Instance data
    //
    private ProxyType _type = ProxyType.NONE;
    private String _proxyHost;
    private int    _proxyPort;
    /**
     * Zero means the hash has not been computed yet. A hash that happens to come out as 0 is
     * recomputed on every call.
     */
    private int _hash;
    private boolean _sendUsernamePassphrase = false;
    private String _username;
    private String _passphrase;
    private String _startupConfig;

    //
    // Parse the configuration from the current system properties
    //
    public ProxyConfig() {
	try {
	    // If reading user.name throws, init is skipped and every field keeps its default, so the
	    // type is NONE.
	    _username = System.getProperty("user.name");
	    init(System.getProperties());
	} catch (SecurityException ex) {
	    // keep the defaults
	}
    }

    //
    // ProxyConfig constructor that is derived from DOM
    //
    public ProxyConfig(DOMDecoder decoder, DOMDecoder.ElementList elements)
    {
	try {
	    _username = System.getProperty("user.name");
	} catch (SecurityException ex) {
	    // keep the defaults
	}

        // passphrase is a special property that is encoded differently
        Element passphraseElement = elements.removeIfPresent("proxy.passphrase");
        if (passphraseElement != null) {
            setPassphrase(new String(decoder.decodeByteArray(passphraseElement)));
        }

        // all other properties just use string decoding
	Properties properties = new Properties();
        for (Element element : elements.getRemainingElements()) {
	    // Each tag name becomes a property key, so only tags that match the resource constants
	    // affect the parsed settings.
	    properties.setProperty(element.getTagName(), decoder.decodeString(element));
        }
        elements.removeAll();

	// parse user specified properties
	init(properties);
    }

    public String defaultElementName() {
        return null;
    }

    //
    // Calls the decorated ProxyConfig(DOMDecoder, ElementList)
    //
    public static ProxyConfig decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elements)
    {
        return new ProxyConfig(decoder, elements);
    }

    //
    // Encode this ProxyConfig object to DOM so it can be recreated using the decorated constructor
    //
    public void encodeToElement(DOMEncoder encoder, Element root)
    {
	// stringify all proxy settings
	switch (getType()) {
	case SOCKS4:
	case SOCKS5:
	    root.appendChild(encoder.encodeString(SOCKS_PROXY_HOST_RESOURCE, getProxyHost()));
	    root.appendChild(encoder.encodeString(SOCKS_PROXY_PORT_RESOURCE, String.valueOf(getProxyPort())));
	    root.appendChild(encoder.encodeString(SOCKS_PROXY_VERSION_RESOURCE, getType() == ProxyType.SOCKS4 ? "4" : "5"));
	    if (isSendUsernamePassphrase()) {
		root.appendChild(encoder.encodeString(PROXY_AUTH_REQUIRED_RESOURCE, "true"));
	    }
	    break;
	case HTTP_CONNECT:
	    // CONNECT writes the tunnel flag and then the same host and port as HTTP_PROXY. On
	    // decoding, init uses that flag to choose HTTP_CONNECT.
	    root.appendChild(encoder.encodeString(HTTP_CONNECT_TUNNEL_RESOURCE, "true"));
	    // fall through
	case HTTP_PROXY:
	    root.appendChild(encoder.encodeString(HTTP_PROXY_HOST_RESOURCE, getProxyHost()));
	    root.appendChild(encoder.encodeString(HTTP_PROXY_PORT_RESOURCE, String.valueOf(getProxyPort())));
	    if (isSendUsernamePassphrase()) {
		root.appendChild(encoder.encodeString(PROXY_AUTH_REQUIRED_RESOURCE, "true"));
	    }
	    break;
	case NONE:
	default:
	    break;
	}

	// The passphrase is written only for SOCKS5 and the HTTP types with the send flag set. The
	// username is never encoded; the decoding side takes its own user.name.
	if (isSendPassphrase()) {
	    if (getPassphrase() != null) {// do not send a missing passphrase
		root.appendChild(encoder.encodeByteArray("proxy.passphrase", getPassphrase().getBytes()));
	    }
	}
    }

    //
    // Parse the proxy settings from the provided source
    //
    private void init(Properties properties)
    {
	// Build a startup configuration flag string to help with debugging and support
	StringBuilder startupConfig = new StringBuilder();
	// One letter per property key present: p generic, h HTTP, s HTTPS, k SOCKS. For example,
	// http.proxyHost plus https.proxyHost gives "hs".
	if (properties.containsKey(GENERIC_PROXY_HOST_RESOURCE)) {
	    startupConfig.append('p');
	}
	if (properties.containsKey(HTTP_PROXY_HOST_RESOURCE)) {
	    startupConfig.append('h');
	}
	if (properties.containsKey(HTTPS_PROXY_HOST_RESOURCE)) {
	    startupConfig.append('s');
	}
	if (properties.containsKey(SOCKS_PROXY_HOST_RESOURCE)) {
	    startupConfig.append('k');
	}

	if (properties.containsKey("deployment.proxy.type")) {
	    startupConfig.append("/ws");
	    startupConfig.append(properties.getProperty("deployment.proxy.type"));
	    // The value of deployment.proxy.same must not be empty, or charAt(0) throws. For example,
	    // type "1", same "true" and an HTTP host give "/ws1th".
	    startupConfig.append(properties.getProperty("deployment.proxy.same", "?").charAt(0));
	    if (properties.containsKey("deployment.proxy.http.host")) {
		startupConfig.append('h');
	    }
	    if (properties.containsKey("deployment.proxy.https.host")) {
		startupConfig.append('s');
	    }
	    if (properties.containsKey("deployment.proxy.socks.host")) {
		startupConfig.append('k');
	    }
	}
	_startupConfig = startupConfig.toString();

	// While a user can theoretically configure multiple hosts we only support a single
	// set of host and port values, so the order in which we pick determines which does
	// get used.
	if (properties.containsKey(SOCKS_PROXY_HOST_RESOURCE)) {
	    setType("4".equals(properties.getProperty(SOCKS_PROXY_VERSION_RESOURCE)) ? ProxyType.SOCKS4 : ProxyType.SOCKS5);
	    setProxyHost(properties.getProperty(SOCKS_PROXY_HOST_RESOURCE));
	    // A port value that is not numeric throws NumberFormatException, and the constructors do
	    // not catch it.
	    setProxyPort(parseIntProperty(properties, SOCKS_PROXY_PORT_RESOURCE, 1080));
	    setSendUsernamePassphrase(parseBooleanProperty(properties, PROXY_AUTH_REQUIRED_RESOURCE));
	} else if (properties.containsKey(HTTPS_PROXY_HOST_RESOURCE)) {
	    setType(parseBooleanProperty(properties, HTTP_CONNECT_TUNNEL_RESOURCE) ? ProxyType.HTTP_CONNECT : ProxyType.HTTP_PROXY);
	    setProxyHost(properties.getProperty(HTTPS_PROXY_HOST_RESOURCE));
	    setProxyPort(parseIntProperty(properties, HTTPS_PROXY_PORT_RESOURCE, 3128));
	    setSendUsernamePassphrase(parseBooleanProperty(properties, PROXY_AUTH_REQUIRED_RESOURCE));
	} else if (properties.containsKey(HTTP_PROXY_HOST_RESOURCE)) {
	    setType(parseBooleanProperty(properties, HTTP_CONNECT_TUNNEL_RESOURCE) ? ProxyType.HTTP_CONNECT : ProxyType.HTTP_PROXY);
	    setProxyHost(properties.getProperty(HTTP_PROXY_HOST_RESOURCE));
	    setProxyPort(parseIntProperty(properties, HTTP_PROXY_PORT_RESOURCE, 3128));
	    setSendUsernamePassphrase(parseBooleanProperty(properties, PROXY_AUTH_REQUIRED_RESOURCE));
	} else if (properties.containsKey(GENERIC_PROXY_HOST_RESOURCE)) {
	    setType(parseBooleanProperty(properties, HTTP_CONNECT_TUNNEL_RESOURCE) ? ProxyType.HTTP_CONNECT : ProxyType.HTTP_PROXY);
	    setProxyHost(properties.getProperty(GENERIC_PROXY_HOST_RESOURCE));
	    setProxyPort(parseIntProperty(properties, GENERIC_PROXY_PORT_RESOURCE, 3128));
	    setSendUsernamePassphrase(parseBooleanProperty(properties, PROXY_AUTH_REQUIRED_RESOURCE));
	}
    }

    //
    // Return the global ProxyConfig singleton
    //
    public static synchronized ProxyConfig getInstance()
    {
	// Creation goes through setInstance so the system properties and the authenticator match the
	// singleton from its first use.
	if (instance == null) {
	    setInstance(new ProxyConfig());
	}
	return instance;
    }

    //
    // Update the global ProxyConfig singleton and apply it to the JVM system properties
    //
    public static synchronized void setInstance(final ProxyConfig instance)
    {
	try {
	    // The field is assigned before anything that can throw SecurityException, so the singleton
	    // changes even when the JVM properties cannot be rewritten. A null argument fails at
	    // getType() below with an exception that is not caught.
	    ProxyConfig.instance = instance;

	    // Reset the JVM network configuration and then set only the properties
	    // that belong to the new configuration.
	    Properties properties = System.getProperties();
	    // Every proxy key is cleared first so that keys from the previous configuration do not
	    // survive. For NONE the properties are left with all of them removed.
	    properties.remove(GENERIC_PROXY_HOST_RESOURCE);
	    properties.remove(GENERIC_PROXY_PORT_RESOURCE);
	    properties.remove(HTTP_PROXY_HOST_RESOURCE);
	    properties.remove(HTTP_PROXY_PORT_RESOURCE);
	    properties.remove(HTTPS_PROXY_HOST_RESOURCE);
	    properties.remove(HTTPS_PROXY_PORT_RESOURCE);
	    properties.remove(SOCKS_PROXY_HOST_RESOURCE);
	    properties.remove(SOCKS_PROXY_PORT_RESOURCE);
	    properties.remove(SOCKS_PROXY_VERSION_RESOURCE);     
	    properties.remove(HTTP_CONNECT_TUNNEL_RESOURCE);
	    properties.remove(PROXY_AUTH_REQUIRED_RESOURCE);
	    switch (ProxyConfig.instance.getType()) {
	    case NONE:
		break;
	    case SOCKS4:
	    case SOCKS5:
		properties.setProperty(SOCKS_PROXY_HOST_RESOURCE, instance.getProxyHost());
		properties.setProperty(SOCKS_PROXY_PORT_RESOURCE, String.valueOf(instance.getProxyPort()));
		properties.setProperty(SOCKS_PROXY_VERSION_RESOURCE, ProxyConfig.instance.getType() == ProxyType.SOCKS4 ? "4" : "5");
		if (ProxyConfig.instance.isSendUsernamePassphrase()) {
		    properties.setProperty(PROXY_AUTH_REQUIRED_RESOURCE, "true");
		}
		break;
	    case HTTP_CONNECT:
		properties.setProperty(HTTP_CONNECT_TUNNEL_RESOURCE, "true");
		// fall through
	    case HTTP_PROXY:
		// We set generic, http, and https here so that the same proxy is used
		// irrespective of which resource is being proxied.
		properties.setProperty(GENERIC_PROXY_HOST_RESOURCE, instance.getProxyHost());
		properties.setProperty(GENERIC_PROXY_PORT_RESOURCE, String.valueOf(instance.getProxyPort()));
		properties.setProperty(HTTP_PROXY_HOST_RESOURCE, instance.getProxyHost());
		properties.setProperty(HTTP_PROXY_PORT_RESOURCE, String.valueOf(instance.getProxyPort()));
		properties.setProperty(HTTPS_PROXY_HOST_RESOURCE, instance.getProxyHost());
		properties.setProperty(HTTPS_PROXY_PORT_RESOURCE, String.valueOf(instance.getProxyPort()));
		if (ProxyConfig.instance.isSendUsernamePassphrase()) {
		    properties.setProperty(PROXY_AUTH_REQUIRED_RESOURCE, "true");
		}
		break;
	    default:
		break;
	    }
        
	    // Install an authenticator that supplies the credentials of the current configuration
	    Authenticator.setDefault (new Authenticator () {
		    protected PasswordAuthentication getPasswordAuthentication () {
			if (log.isDebugEnabled()) {
			    log.debug("Authenticator, requesting scheme=" + getRequestingScheme()
					    + " protocol=" + getRequestingProtocol()
					    + " site=" + getRequestingSite()
					    + " port=" + getRequestingPort()
					    + " prompt=" + getRequestingPrompt());
			}
			// The credentials go only to a proxy: an HTTP proxy asks as PROXY, a SOCKS5 proxy as
			// protocol SOCKS5.
			if (getRequestorType() != RequestorType.PROXY && !"SOCKS5".equals(getRequestingProtocol())) {
			    return null;
			}
			return new PasswordAuthentication (
						   ProxyConfig.instance.isSendUsername() ? ProxyConfig.instance.getUsername() : null,
						   ProxyConfig.instance.isSendPassphrase() && ProxyConfig.instance.getPassphrase() != null ? ProxyConfig.instance.getPassphrase().toCharArray() : new char[0]);
		    }
		});
	} catch (SecurityException ex) {
	    // ignore
	}
    }

    /**
     * This is a field-by-field copy, including the cached hash and the startup flags.
     */
    public Object clone()
    {
	try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // Can never happen;
        }
    }

    //
    // Accessors
    //
    public ProxyType getType() {
	return _type;
    }

    public void setType(ProxyType type) {
	this._type = type;
    }

    public String getProxyHost() {
	return _proxyHost;
    }

    public void setProxyHost(String proxyHost) {
	this._proxyHost = proxyHost;
    }

    public int getProxyPort() {
	return _proxyPort;
    }

    public void setProxyPort(int proxyPort) {
	this._proxyPort = proxyPort;
    }

    public boolean isSendUsernamePassphrase() {
	return _sendUsernamePassphrase;
    }

    public void setSendUsernamePassphrase(boolean sendUsernamePassphrase) {
	this._sendUsernamePassphrase = sendUsernamePassphrase;
    }

    /**
     * SOCKS4 always forwards the username and never the passphrase. NONE sends neither. The other
     * types follow the send flag.
     */
    public boolean isSendUsername() {
	switch (_type) {
	case NONE:
	    return false;
	case SOCKS4:
	    return true;
	default:
	    return _sendUsernamePassphrase;
	}
    }

    public boolean isSendPassphrase() {
	switch (_type) {
	case NONE:
	    return false;
	case SOCKS4:
	    return false;
	default:
	    return _sendUsernamePassphrase;
	}
    }

    public String getUsername() {
	return _username;
    }

    public void setUsername(String username) {
	this._username = username;
    }

    public String getPassphrase() {
	return _passphrase;
    }

    public void setPassphrase(String passphrase) {
	this._passphrase = passphrase;
    }

    //
    // Comparison based on content
    //
    public boolean equals(Object other)
    {
	// _startupConfig and _hash are not compared. This matches the fields used by hashCode.
	if (other != null && other instanceof ProxyConfig) {
	    ProxyConfig that = (ProxyConfig)other;
	    return ((this._type == that.getType()) &&
		    (this._proxyHost == that.getProxyHost() || (this._proxyHost != null && that.getProxyHost() != null && this._proxyHost.equals(that.getProxyHost()))) &&
		    (this._proxyPort == that.getProxyPort()) &&
		    (this._sendUsernamePassphrase == that.isSendUsernamePassphrase()) &&
                    (this._username == that.getUsername() || (this._username != null && that.getUsername() != null && this._username.equals(that.getUsername()))) &&
                    (this._passphrase == that.getPassphrase() || (this._passphrase != null && that.getPassphrase() != null && this._passphrase.equals(that.getPassphrase()))));
        }
        return false;
    }

    //
    // Hash calculation, it should always just return the same value, so we cache
    //
    public int hashCode()
    {
        if (_hash == 0) {
            _hash = this._type.hashCode() ^
		(_sendUsernamePassphrase ? 15 : 0) ^
		(_username != null ? _username.hashCode() : 0) ^
		(_passphrase != null ? _passphrase.hashCode() : 0) ^
		_proxyPort ^
		(_proxyHost != null ? _proxyHost.hashCode() : 0);
        }
        return _hash;
    }

    //
    // Create a string that can be added to the User-Agent HTTP header
    //
    public String toUserAgentString()
    {
	// For example, http.proxyHost alone with auth required gives "PXY/h/HTTP_PROXY/auth".
	StringBuilder sb = new StringBuilder("PXY/");
	sb.append(_startupConfig);
	sb.append('/');
	sb.append(_type);
	if (isSendUsernamePassphrase()) {
	    sb.append("/auth");
	}
	return sb.toString();
    }

    //
    // Generate a string for a user/log
    //
    public String toShortString()
    {
	String user = isSendUsername() ? _username + "@" : "";
	switch (_type) {
	case NONE:
	    return "NONE";
	case SOCKS4:
	    return "SOCKS4 " + user + _proxyHost + ":" + _proxyPort;
	case SOCKS5:
	    return "SOCKS5 " + user + _proxyHost + ":" + _proxyPort;
	case HTTP_CONNECT:
	    // Port 0 is left out. For example, host "proxy" with port 3128 gives
	    // "proxy:3128[CONNECT]".
	    return user + _proxyHost + (_proxyPort == 0 ? "" : ":"+_proxyPort) + "[CONNECT]";
	case HTTP_PROXY:
	    return user + _proxyHost + (_proxyPort == 0 ? "" : ":"+_proxyPort);
	default:
	    return null;
	}
    }

    //
    // Print debug string
    //
    public String toString()
    {
	return XMLUtil.toDebugString(this);
    }

    //
    // Parse a property as an integer
    //
    private static int parseIntProperty(Properties properties, String name, int defaultValue)
    {
	String value = properties.getProperty(name);
	// A value that is empty or not numeric throws NumberFormatException.
	return value == null ? defaultValue : Integer.parseInt(value);
    }

    //
    // Parse a property as a boolean
    //
    private static boolean parseBooleanProperty(Properties properties, String name)
    {
	String value = properties.getProperty(name);
	// Only "true", in any letter case, gives true. A missing key gives false.
	return value != null && Boolean.valueOf(value).booleanValue();
    }
}
