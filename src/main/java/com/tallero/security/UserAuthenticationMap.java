/*
 * Sorted map from authentication type to setting, parsed from and written back to comma-separated
 * text in which each entry is a key or key=value. The overridden put guards every insertion,
 * including those from the constructor, so no stored key or value contains ',' or '='. Because of
 * that, toString output parses back to the same map. The query methods test for known type keys,
 * and changePassword keeps the password entry in step with a new password.
 */
package com.tallero.security;

import com.sydatro.client.security.PasswordAuthenticationModule;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class UserAuthenticationMap
    extends TreeMap<String, String>
{
    public static final String AUTH_TYPE_PASSWORD       = "pw";
    public static final String AUTH_TYPE_PUBKEY         = "pubkey";
    public static final String AUTH_TYPE_SMARTCARD      = "smartcard";
    public static final String AUTH_TYPE_RADIUS_PAP     = "radius-pap";
    public static final String AUTH_TYPE_CRYPTOCARD     = "CRYPTOCard";
    public static final String AUTH_TYPE_RSA_SECURID    = "RSASecurID";

    public static final String AUTH_TYPE_LOCALHOST      = "localhost";
    public static final String AUTH_TYPE_IP             = "ip";
    public static final String AUTH_TYPE_NO_LOGIN       = "nologin";

    public UserAuthenticationMap(
        final String text)
    {
        // StringTokenizer drops empty tokens, so ",,pw=x," parses as a single entry. Example:
        // "pw=abc,localhost" gives pw mapped to "abc" and localhost mapped to "".
        StringTokenizer st = new StringTokenizer(text, ",");
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken();
            String key = entry;
            String value = "";
            // Splits at the first '='; a second '=' stays in the value and makes put throw.
            int eqPos = key.indexOf('=');
            if (eqPos >=0)
            {
                value = key.substring(eqPos+1);
                key = key.substring(0, eqPos);
            }
            put(key, value);
        }
    }
    @Override
    public final String put(
        final String key,
        final String val)
    {
        // Only ',' and '=' are refused, since they delimit the text form; a null key or value
        // fails with NullPointerException from indexOf.
        if (key.indexOf(',') >= 0 || key.indexOf('=') >= 0 ||
            val.indexOf(',') >= 0 || val.indexOf('=') >= 0)
        {
            throw new IllegalArgumentException("key and value must be non-null alphanumeric strings");
        }

        return super.put(key, val);
    }
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        // Entries come out in the TreeMap's sorted key order, and an empty value is written as a
        // bare key, matching how the constructor parses it.
        for(final Map.Entry<String,String> me : entrySet())
        {
            if (b.length() > 0) b.append(',');
            final String key = me.getKey();
            final String val = me.getValue();
            if (val.length() > 0)
            {
                b.append(key).append("=").append(val);
            }
            else
            {
                b.append(key);
            }
        }
        return b.toString();
    }
    public boolean isKnownTypeSpecified()
    {
        return
            containsKey(AUTH_TYPE_PASSWORD) ||
            containsKey(AUTH_TYPE_PUBKEY) ||
            containsKey(AUTH_TYPE_SMARTCARD) ||
            containsKey(AUTH_TYPE_RADIUS_PAP) ||
            containsKey(AUTH_TYPE_CRYPTOCARD) ||
            containsKey(AUTH_TYPE_RSA_SECURID) ||
            containsKey(AUTH_TYPE_LOCALHOST) ||
            containsKey(AUTH_TYPE_IP) ||
            containsKey(AUTH_TYPE_NO_LOGIN);
    }
    public boolean isTwoFactorType()
    {
        // Only the public key, smart card, CRYPTOCard and SecurID keys count; password, RADIUS PAP
        // and host-based types do not.
        return
            containsKey(AUTH_TYPE_PUBKEY) ||
            containsKey(AUTH_TYPE_SMARTCARD) ||
            containsKey(AUTH_TYPE_CRYPTOCARD) ||
            containsKey(AUTH_TYPE_RSA_SECURID);
    }
    public boolean isLocalHostRequired()
    {
        return containsKey(AUTH_TYPE_LOCALHOST);
    }
    public void changePassword(
        final String loginName,
        final char[] password)
    {
        // An empty password removes password authentication entirely.
        if (password.length == 0)
        {
            remove(AUTH_TYPE_PASSWORD);
        }
        else
        {
            final String authenticationInfo = get(AUTH_TYPE_PASSWORD);
            // Stored info is regenerated only when it is missing or does not match, so setting the
            // same password again keeps the existing entry.
            if (authenticationInfo == null || !PasswordAuthenticationModule.checkPassword(authenticationInfo, password))
            {
                put(AUTH_TYPE_PASSWORD, PasswordAuthenticationModule.generateAuthenticationInfo(password));
            }
        }
    }
}
