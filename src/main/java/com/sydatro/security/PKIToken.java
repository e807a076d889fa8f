/*
 * Describes a PKI token that can report whether it is inserted and give its ID, label and encoded
 * public key. It can also generate a key pair and sign raw data. A listener callback reports token
 * events, whose type codes are defined in Event.
 */
package com.sydatro.security;

public interface PKIToken
{
	public static interface Listener
	{
		public void tokenEvent(PKIFactory tokenFactory, int eventType, PKIToken token);
	}

	public static class Event
	{
	        public static final int READY_STATE_CHANGED       = 0;
	        public static final int TOKEN_INSERTED            = 1;
	        public static final int TOKEN_REMOVED             = 2;
	
	        /**
	         * Maps the three event codes to their names for logging; any other value gives
	         * "UNKNOWN_TYPE".
	         */
	        public static String  getTypeName(int eventType)
	        {
	                switch (eventType)
	                {
	                case READY_STATE_CHANGED:
	                        return "READY_STATE_CHANGED";
	                case TOKEN_INSERTED:
	                        return "TOKEN_INSERTED";
	                case TOKEN_REMOVED:
	                        return "TOKEN_REMOVED";
	                default:
	                        return "UNKNOWN_TYPE";
	                }
	        }
	}
	
	/**
	 * Check that a card token is still inserted.
	 */
	public boolean isInserted();
	/**
	 * return the ID of this token.
	 */
	public String getID();
	public String getLabel();

	/**
	 *	Returns the encoded public key of the token's key pair.
	 */
	public byte[] getPublicKey() throws Exception;
	
	public void generateKeyPair() throws Exception;
	/**
	 * SmartCardAuthenticationModule passes a complete SHA-1 DigestInfo here and verifies the
	 * result as SHA1withRSA, so the token must sign the bytes as given without hashing them again.
	 */
	public byte[] signRaw(byte[] data) throws Exception;
}
