package com.sydatro.client.security;

import com.sydatro.client.Session;
import com.sydatro.log.LoggingContext;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The RADIUS PAP ("radius-pap") authentication scheme. The response is the password hidden as
 * a RADIUS User-Password attribute (RFC 2865, 5.2): padded with zeros to a multiple of 16 bytes
 * and XORed with MD5(shared secret + challenge), then MD5(shared secret + previous block).
 * <p>
 * Server half: {@link #generateChallenge()} gives a random 16-byte challenge;
 * {@link #checkResponse(String, byte[], byte[])} recovers the password with the same shared
 * secret and checks it against password authentication info
 * (see PasswordAuthenticationModule.generateAuthenticationInfo).
 */
public class PAPAuthenticationCallback
implements Session.AuthenticationCallback
{
	//	———————————————————————————————————————————— Instance Methods

	public PAPAuthenticationCallback(char[] password)
	{
		_password = password.clone();
	}

	public String getSchemeName() { return "radius-pap"; }
	public Object getInitialData() { return null; }

	public byte[] compute(String login, byte[] challenge)
	{
		ByteBuffer bb = UTF8.encode(CharBuffer.wrap(_password));
		byte[] data = new byte[Math.max(BLOCK_LEN, (bb.remaining() + BLOCK_LEN - 1) / BLOCK_LEN * BLOCK_LEN)];
		bb.get(data, 0, bb.remaining());
		return hide(data, challenge, true);
	}

	//	———————————————————————————————————————— Static Methods

	public static void setSharedSecret(byte[] secret)
	{
		_sharedSecret = secret.clone();
	}

	public static byte[] generateChallenge()
	{
		byte[] challenge = new byte[BLOCK_LEN];
		new SecureRandom().nextBytes(challenge);
		return challenge;
	}

	/**
	 * returns the password hidden in the response to the challenge.
	 */
	public static char[] recoverPassword(byte[] challenge, byte[] response)
	{
		byte[] data = hide(response, challenge, false);
		int len = data.length;
		while (len > 0 && data[len - 1] == 0)
			len--;
		CharBuffer cb = UTF8.decode(ByteBuffer.wrap(data, 0, len));
		char[] password = new char[cb.remaining()];
		cb.get(password);
		return password;
	}

	/**
	 * returns true if the password hidden in the response matches the password authentication info.
	 */
	public static boolean checkResponse(String authenticationInfo, byte[] challenge, byte[] response)
	{
		log.debugCall("checkResponse", challenge);

		try {
			return PasswordAuthenticationModule.checkPassword(authenticationInfo, recoverPassword(challenge, response));
		}
		catch (Exception e) { log.debug("checkResponse: failed", e); return false; }
	}

	//	———————————————————————————————————————— Class Methods

	/**
	 * XORs each 16-byte block with MD5(secret + previous hidden block), the first with
	 * MD5(secret + challenge). hiding says whether data is the clear text or the hidden text.
	 */
	private static byte[] hide(byte[] data, byte[] challenge, boolean hiding)
	{
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] result = new byte[data.length];
			byte[] previous = challenge;
			for (int i = 0; i < data.length; i += BLOCK_LEN)
			{
				md5.update(_sharedSecret);
				md5.update(previous);
				byte[] b = md5.digest();
				for (int j = 0; j < BLOCK_LEN; j++)
					result[i + j] = (byte)(data[i + j] ^ b[j]);
				previous = Arrays.copyOfRange(hiding ? result : data, i, i + BLOCK_LEN);
			}
			return result;
		}
		catch (Exception e) { throw new RuntimeException("PAP password hiding failed", e); }
	}

	private static final int BLOCK_LEN = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	//	———————————————————————————————————————— Private Data

	private final char[] _password;

	private static byte[] _sharedSecret = new byte[0];

	private static final LoggingContext log = LoggingContext.Factory.create(PAPAuthenticationCallback.class);
}
