/*
 * Runs a challenge-response login with an RSA key held on a token. The verifying side calls
 * generateChallenge for random bytes and later checkResponse. checkResponse decodes the base64
 * X.509 public key and checks a SHA1withRSA signature over the challenge. The signing side,
 * through AuthCallback, hashes the challenge with SHA-1, prefixes the DER DigestInfo header and
 * has the token sign that block raw, which gives the same signature SHA1withRSA would. selfTest
 * runs both sides locally against the token's own public key.
 */
package com.sydatro.security;

import com.sydatro.client.Session;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.IOUtil;
import com.sydatro.util.StringUtil;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SmartCardAuthenticationModule
{
	//	———————————————————————————————————————————— Instance Methods

	public SmartCardAuthenticationModule()
	{
		try {
			// Without these algorithms the module cannot work, so the checked exception becomes a
			// RuntimeException at construction.
			_prng = SecureRandom.getInstance("SHA1PRNG");
			_rsaKeyFactory = KeyFactory.getInstance("RSA");
			_rsaSignature = Signature.getInstance("SHA1withRSA");
		}
		catch (NoSuchAlgorithmException e)
		{ throw new RuntimeException("failed to initialize Smart Card authentication module", e); }
	}

	public String getSchemeName()
	{
		return "pubkey";
	}
	
	/**
	 * login and userAgent are only logged; each call returns CHALLENGE_LEN fresh bytes from the
	 * shared generator.
	 */
	public synchronized byte[] generateChallenge(String login, String userAgent)
	{
		log.debugCall("generateChallenge", login, userAgent);

		byte[] randBytes = new byte[CHALLENGE_LEN];
		_prng.nextBytes(randBytes);

		return randBytes;
	}

    /**
     * returns true if the response is a valid SHA1withRSA signature of the challenge
     * under the base64-encoded public key.
     */
	public synchronized boolean checkResponse(
		String login,
		String encodedPublicKeyText,
		byte[] challenge,
		byte[] response)
	{
		// Synchronized because the single Signature object goes through initVerify, update and
		// verify in turn, and overlapping calls would mix their states.
		log.debugCall("checkResponse", login, encodedPublicKeyText, challenge, response);
		
		// Bad base64 text, a bad key encoding or a failed verification step all throw inside this
		// try and are reported as false rather than as an error.
		try {
			byte[] keyBytes = IOUtil.decodeBase64Line(encodedPublicKeyText);
			X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(keyBytes);
			PublicKey publicKey = _rsaKeyFactory.generatePublic(x509Spec);
			
			_rsaSignature.initVerify(publicKey);
			_rsaSignature.update(challenge);
			return _rsaSignature.verify(response);
		}
		catch (Exception e) { log.debug("checkResponse: failed", e); return false; }
	}

	//	———————————————————————————————————————— Static Methods
	
	public static class AuthCallback
	implements Session.AuthenticationCallback
	{
		public AuthCallback(PKIToken token) { _token = token; }
		
		/**
		 * The same scheme name the module's getSchemeName returns.
		 */
		public String getSchemeName() { return "pubkey"; }
		public Object getInitialData() { return null; }
		public PKIToken getToken() { return _token; }

		public byte[] compute(String login, byte[] challenge)
		{
			// The login is not used; only the challenge is signed.
			return computeResponse(challenge, _token);
		}
		
		public void selfTest() throws Exception
		{
			// A fresh module instance plays the verifying side locally.
			SmartCardAuthenticationModule data = new SmartCardAuthenticationModule();

			byte[] pk = _token.getPublicKey();
			if (pk == null)
				throw new Exception("no public key available for signature self-test");
			String encoded = IOUtil.encodeBase64Line(pk);

			String dummyLogin = "login";
			
			// The encoded key is passed as the userAgent argument, which generateChallenge only
			// logs.
			byte[] challenge = data.generateChallenge(dummyLogin, encoded);
			byte[] response = compute(dummyLogin, challenge);

			if (log.isDebugEnabled())
				log.debug("refresh:\nchallenge=" + new String(StringUtil.getHexCharsFromByteArray(challenge)) +
					"\nresponse=" + new String(StringUtil.getHexCharsFromByteArray(response)));
			
			if (!data.checkResponse(dummyLogin, encoded, challenge, response))
				throw new Exception("self-test signature verification failed");
		}

		private final PKIToken _token;
	}
	
	public static AuthCallback createCallback(PKIToken token)
	{
		return new AuthCallback(token);
	}

	//	———————————————————————————————————————— Class Methods

	protected static byte[] computeResponse(byte[] data, PKIToken token)
	{
		log.debugCall("computeResponse", data, token);
		
		// RuntimeExceptions pass through unchanged, while checked ones from the digest lookup or
		// the token are wrapped, so callers see only unchecked exceptions.
		try {
			// "SHA" is the standard JCA alias for SHA-1, whose 20-byte output the next check
			// confirms.
			MessageDigest digest = MessageDigest.getInstance("SHA");
			byte[] digestBytes = digest.digest(data);

			// 160 bits means 20 bytes, the digest size the fixed DigestInfo prefix is built for.
			if (digestBytes.length * 8 != 160)
				throw new Exception("expected 160-bit SHA digest, got " + (digestBytes.length * 8));
			
			// Sized for the prefix followed by the 20 digest bytes.
			byte[] digestInfo = new byte[ALGO_ID_SHA1.length + digestBytes.length];

			//	ALGO_ID_SHA1 is the DER prefix of a DigestInfo structure for SHA1:
			//	the SHA-1 OID with NULL parameters, followed by the header of the
			//	digest octet string; the digest itself is appended here.
			System.arraycopy(ALGO_ID_SHA1, 0, digestInfo, 0, ALGO_ID_SHA1.length);
			System.arraycopy(digestBytes, 0, digestInfo, ALGO_ID_SHA1.length, digestBytes.length);

            // checkResponse verifies with SHA1withRSA, which hashes the challenge and rebuilds
            // this same DigestInfo, so the signature matches only if the token signs these bytes
            // without hashing them.
            final byte[] signature = token.signRaw(digestInfo);

			if (log.isDebugEnabled())
			{
				log.debug("computeResponse: digest bytes " + new String(StringUtil.getHexCharsFromByteArray(digestBytes)));
				log.debug("computeResponse: digest DER " + new String(StringUtil.getHexCharsFromByteArray(digestInfo)));
				log.debug("computeResponse: signature " + new String(StringUtil.getHexCharsFromByteArray(signature)));
			}

			return signature;
		}
		catch (RuntimeException e) { log.debug("computeResponse: failed, rethrowing: " + e); throw e; }
		catch (Exception e) { log.debug("computeResponse: failed", e); throw new RuntimeException("signature failed", e); }
	}

	//	
	//	DER prefix of a SHA-1 DigestInfo: an AlgorithmIdentifier (id-sha1 with
	//	NULL parameters) followed by the header of the digest octet string.
	//	The definition of AlgorithmIndentifier is:
	//	
	//	   AlgorithmIdentifier ::= Sequence {
	//	        oid AlgorithmOID,
	//	        parameters Any Optional}
	//	
	//	   AlgorithmOID ::= Oid
	//	
	//	and the definition of DigestInfo is:
	//	
	//	    DigestInfo ::= Sequence {
	//	        algorithm AlgorithmIdentifier,
	//	        digest Digest }
	//	
	
	private static final byte[] ALGO_ID_SHA1 = StringUtil.getByteArrayFromHexChars(
		("3021"			//	tag, 33(dec) octets following, sequence,
			+ "3009"	//	tag, 9, sequence,
				+ "0605"					//	tag, length, value
					+ "2b0e03021a"			//	5 octet id-sha1
				+ "0500"					//	tag, null, zero size
			+ "0414").toCharArray());				//	tag 4 (OCTET STRING), length 20
	
	/**
	 * generateChallenge draws this many random bytes; checkResponse itself accepts a challenge of
	 * any length.
	 */
	public static final int CHALLENGE_LEN = 30;

	//	———————————————————————————————————————— Private Data

	private final SecureRandom _prng;
        
	private final KeyFactory	_rsaKeyFactory;
	/**
	 * Shared by every checkResponse call; Signature keeps state between calls, which is why the
	 * methods that use it are synchronized.
	 */
	private final Signature		_rsaSignature;

	private static final LoggingContext log = LoggingContext.Factory.create(SmartCardAuthenticationModule.class);
}
