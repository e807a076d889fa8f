/*
 * A principal that carries a login name, user agent, authentication description and
 * weak-authentication flag, plus a client protocol version kept only in memory. It can be written
 * through Java externalization, where readExternal must read the fields in the order writeExternal
 * writes them. It can also be written as DOM, where decodeFromElement takes back the four elements
 * that encodeToElement appends. Neither form carries the protocol version, so a decoded principal
 * has it null.
 */
package com.sydatro.security;

import com.sydatro.client.security.AbstractPrincipal;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

import org.w3c.dom.Element;

public class LoginPrincipal
extends AbstractPrincipal
{
	//	——————————————————————————————————————————————————— Public Methods
	
	public static LoginPrincipal get(
		String username, String userAgent, String authenticationDesc, boolean weakAuthentication, String clientPrototolVersion)
	{
		return new LoginPrincipal(username, userAgent, authenticationDesc, weakAuthentication, clientPrototolVersion);
	}
	
	/**
	 * Returns the first LoginPrincipal met while iterating the set, so with several of them the
	 * pick depends on the set's order; a null set or no match gives null.
	 */
	public static LoginPrincipal getLoginPrincipal(Set principals)
	{
		if (principals == null)
			return null;
		for (Object principal : principals)
			if (principal instanceof LoginPrincipal)
				return (LoginPrincipal)principal;

		return null;
	}
	
	/**
	 * Externalization needs this constructor: it creates the object empty and then calls
	 * readExternal, so all string fields are null until then.
	 */
	public LoginPrincipal()
	{
	}
	
	public String getLogin()
	{
		return _login;
	}
	
	public String getUserAgent()
	{
		return _userAgent;
	}
	
	public String getAuthenticationDesc()
	{
		return _authenticationDesc;
	}

    public boolean isWeakAuthentication()
    {
        return _weakAuthentication;
    }

    public String getClientPrototolVersion()
	{
		return _clientPrototolVersion;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Superclass state comes first, the same order writeExternal uses.
		super.readExternal(in);

		_login = IOUtil.readPackedString(in);
		_userAgent = IOUtil.readPackedString(in);
		_authenticationDesc = IOUtil.readPackedString(in);
		_weakAuthentication = in.readBoolean();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);

		IOUtil.writePackedString(out, _login);
		IOUtil.writePackedString(out, _userAgent);
		IOUtil.writePackedString(out, _authenticationDesc);
		out.writeBoolean(_weakAuthentication);
	}

	/**
	 * Needs both objects to be built through the factory methods or readExternal, since it calls
	 * equals on _userAgent and _authenticationDesc; the protocol version plays no part.
	 */
	public boolean equals(Object object)
	{
		if (!super.equals(object))
			return false;
		LoginPrincipal theOther = (LoginPrincipal)object;
        return _userAgent.equals(theOther._userAgent) &&
			   _authenticationDesc.equals(theOther._authenticationDesc) &&
                _weakAuthentication == theOther._weakAuthentication;
	}

	public int hashCode()
	{
		// Leaves out the weak flag, which still keeps it consistent with equals, because equal
		// objects share every field hashed here.
		return super.hashCode() ^ _userAgent.hashCode() ^ _authenticationDesc.hashCode();
	}
	
	public void encodeToElement(DOMEncoder encoder, Element target)
	{
		target.appendChild(encoder.encode("login", _login));
		target.appendChild(encoder.encode("userAgent", _userAgent));
		target.appendChild(encoder.encode("authenticationDesc", _authenticationDesc));
		target.appendChild(encoder.encodeBoolean("weakAuthentication", _weakAuthentication));
	}
	
	public static LoginPrincipal decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList childElements)
		throws Exception
	{
		String login = decoder.decodeString(childElements.remove("login"));
		String userAgent = decoder.decodeString(childElements.remove("userAgent"));
		String authenticationDesc = decoder.decodeString(childElements.remove("authenticationDesc"));
        boolean weakAuthentication = decoder.decodeBoolean(childElements.remove("weakAuthentication"));
		
		return new LoginPrincipal(login, userAgent, authenticationDesc, weakAuthentication, null);
	}
	
	//	——————————————————————————————————————————————————— Private

	private LoginPrincipal(
		String username, String userAgent, String authenticationDesc, boolean weakAuthentication, String clientPrototolVersion)
	{
		// The principal name is built before the null check runs, so a null username reaches the
		// superclass call as "LoginPrincipal:null" before the exception is thrown.
		super("LoginPrincipal:" + username);
		// Only the protocol version may be null.
		if (username == null || userAgent == null || authenticationDesc == null)
			throw new NullPointerException("LoginPrincipal arguments must all be non-null");
		
		_login = username;
		_userAgent = userAgent;
		_authenticationDesc = authenticationDesc;
		_weakAuthentication = weakAuthentication;
		_clientPrototolVersion = clientPrototolVersion;
	}
	
	//	——————————————————————————————————————————————————— Private Data
	
	private	String            _login;
	private String            _userAgent;
	private String            _authenticationDesc;
	private boolean           _weakAuthentication;
	/**
	 * Externalizable ignores transient; this field stays out of the stream only because
	 * writeExternal never writes it.
	 */
	private transient String  _clientPrototolVersion;			//  not serialized

	private static final long   serialVersionUID = SerialVersionHelper.getUID(LoginPrincipal.class);
}
