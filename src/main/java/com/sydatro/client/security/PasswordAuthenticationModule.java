/*
 * Both sides derive the same PBKDF2 hash from the password and a 16-byte salt:
 * generateAuthenticationInfo stores a fresh salt and hash, checkPassword recomputes the hash for a
 * given password and compares, and AuthCallback answers a challenge with an HMAC keyed by that
 * hash. The challenge must therefore start with the stored salt, and whoever holds only the stored
 * info can compute the same response with getHash and computeResponse.
 */
package com.sydatro.client.security;

import com.sydatro.client.Session;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.StringUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password ("pw") authentication scheme. The password never crosses the wire.
 * <p>
 * The stored authentication info is "&lt;salt hex&gt;.&lt;hash hex&gt;", hash being
 * PBKDF2WithHmacSHA256 of the password under the salt (see {@link #generateAuthenticationInfo});
 * it holds neither ',' nor '='.
 * <p>
 * The client's callback ({@link #createCallback}) derives the hash from the password and the
 * salt at the head of the challenge and answers with HmacSHA256(hash, challenge).
 */
public class PasswordAuthenticationModule
{
	//	———————————————————————————————————————— Static Methods

	public static class AuthCallback
	implements Session.AuthenticationCallback
	{
		public AuthCallback(char[] password) { _password = password.clone(); }

		public String getSchemeName() { return "pw"; }
		public Object getInitialData() { return null; }

		public byte[] compute(String login, byte[] challenge)
		{
			// The first SALT_LEN bytes of the challenge are taken as the salt; a shorter challenge
			// is padded with zero bytes by Arrays.copyOf. The whole challenge, salt included, is
			// then the HMAC input.
			byte[] salt = Arrays.copyOf(challenge, SALT_LEN);
			return computeResponse(hashPassword(_password, salt), challenge);
		}

		private final char[] _password;
	}

	public static AuthCallback createCallback(char[] password)
	{
		return new AuthCallback(password);
	}

	/**
	 * returns new authentication info (fresh salt and hash) for the password.
	 */
	public static String generateAuthenticationInfo(char[] password)
	{
		byte[] salt = new byte[SALT_LEN];
		// A new salt on every call, so the same password gives different info each time.
		new SecureRandom().nextBytes(salt);
		return new String(StringUtil.getHexCharsFromByteArray(salt)) + "."
			+ new String(StringUtil.getHexCharsFromByteArray(hashPassword(password, salt)));
	}

	public static boolean checkPassword(String authenticationInfo, char[] password)
	{
		try {
			// MessageDigest.isEqual compares without stopping at the first differing byte. Info
			// with no '.' makes getSalt's substring throw; that and any other RuntimeException is
			// logged at debug and reported as false.
			return MessageDigest.isEqual(getHash(authenticationInfo),
				hashPassword(password, getSalt(authenticationInfo)));
		}
		catch (RuntimeException e) { log.debug("checkPassword: failed", e); return false; }
	}

	//	———————————————————————————————————————— Class Methods

	protected static byte[] hashPassword(char[] password, byte[] salt)
	{
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			// A 256-bit key, so the hash is 32 bytes. ITERATIONS and the key length must match the
			// values used when the stored info was made, or every check fails.
			return factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
		}
		catch (Exception e) { throw new RuntimeException("password hash failed", e); }
	}

	protected static byte[] computeResponse(byte[] hash, byte[] challenge)
	{
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(hash, "HmacSHA256"));
			return mac.doFinal(challenge);
		}
		catch (Exception e) { throw new RuntimeException("password response failed", e); }
	}

	protected static byte[] getSalt(String authenticationInfo)
	{
		return StringUtil.getByteArrayFromHexChars(
			authenticationInfo.substring(0, authenticationInfo.indexOf('.')).toCharArray());
	}

	protected static byte[] getHash(String authenticationInfo)
	{
		return StringUtil.getByteArrayFromHexChars(
			authenticationInfo.substring(authenticationInfo.indexOf('.') + 1).toCharArray());
	}

	public static final int SALT_LEN = 16;
	private static final int ITERATIONS = 10000;

	private static final LoggingContext log = LoggingContext.Factory.create(PasswordAuthenticationModule.class);
}
