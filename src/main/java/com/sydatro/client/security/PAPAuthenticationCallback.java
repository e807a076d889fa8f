/*
 * Produces the response to a radius-pap challenge: compute encodes the password as UTF-8,
 * zero-pads it to whole 16-byte blocks and hands it to hide, which masks it block by block with
 * the class-wide secret set through setSharedSecret.
 */
package com.sydatro.client.security;

import com.sydatro.client.Session;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The RADIUS PAP ("radius-pap") authentication scheme. The response is the password hidden as
 * a RADIUS User-Password attribute (RFC 2865, 5.2): padded with zeros to a multiple of 16 bytes
 * and XORed with MD5(shared secret + challenge), then MD5(shared secret + previous block).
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
		// Rounds the byte count up to a multiple of BLOCK_LEN with at least one block: 20 bytes
		// give (20 + 15) / 16 * 16 = 32, an empty password gives 16.
		byte[] data = new byte[Math.max(BLOCK_LEN, (bb.remaining() + BLOCK_LEN - 1) / BLOCK_LEN * BLOCK_LEN)];
		bb.get(data, 0, bb.remaining());
		return hide(data, challenge);
	}

	//	———————————————————————————————————————— Static Methods

	public static void setSharedSecret(byte[] secret)
	{
		// Static and copied, so one secret applies to every callback in the VM and later changes
		// to the caller's array have no effect; it must be set before compute runs.
		_sharedSecret = secret.clone();
	}

	//	———————————————————————————————————————— Class Methods

	/**
	 * XORs each 16-byte block with MD5(secret + previous hidden block), the first with
	 * MD5(secret + challenge).
	 */
	private static byte[] hide(byte[] data, byte[] challenge)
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
				// The next block chains on this block's masked output, not on its plain bytes;
				// digest() has already reset md5 for the next round.
				previous = Arrays.copyOfRange(result, i, i + BLOCK_LEN);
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
}
