package com.sydatro.client.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthenticationSchemesTest
{
	@Test
	public void responseChecks()
	{
		char[] password = "s3cret".toCharArray();
		String info = PasswordAuthenticationModule.generateAuthenticationInfo(password);
		assertFalse(info.contains(",") || info.contains("="));

		// password scheme: challenge-response keyed from the stored hash
		PasswordAuthenticationModule module = new PasswordAuthenticationModule();
		byte[] challenge = module.generateChallenge("user", info);
		byte[] response = PasswordAuthenticationModule.createCallback(password).compute("user", challenge);
		assertTrue(module.checkResponse("user", info, challenge, response));
		assertFalse(module.checkResponse("user", info, challenge,
			PasswordAuthenticationModule.createCallback("wrong".toCharArray()).compute("user", challenge)));
		assertFalse(module.checkResponse("user", info, module.generateChallenge("user", info), response));

		// radius-pap scheme: password hidden with the shared secret and the challenge
		PAPAuthenticationCallback.setSharedSecret(new byte[16]);
		byte[] papChallenge = PAPAuthenticationCallback.generateChallenge();
		byte[] papResponse = new PAPAuthenticationCallback(password).compute("user", papChallenge);
		assertFalse(new String(papResponse, java.nio.charset.StandardCharsets.ISO_8859_1).contains("s3cret"));
		assertTrue(PAPAuthenticationCallback.checkResponse(info, papChallenge, papResponse));
		assertFalse(PAPAuthenticationCallback.checkResponse(info, papChallenge,
			new PAPAuthenticationCallback("wrong".toCharArray()).compute("user", papChallenge)));
		assertFalse(PAPAuthenticationCallback.checkResponse(info, PAPAuthenticationCallback.generateChallenge(), papResponse));
	}
}
