/*
 * Checked exception signalling that client and server cannot work together; each constructor
 * passes its message and cause straight to Exception.
 */
package com.sydatro.client;

/**
 * Signals that the client and the server are not compatible.
 */
public class ClientServerIncompatibilityException extends Exception {
    public ClientServerIncompatibilityException() {
        super();
    }
    public ClientServerIncompatibilityException(String message) {
        super(message);
    }
    public ClientServerIncompatibilityException(String message, Throwable cause) {
        super(message, cause);
    }
    public ClientServerIncompatibilityException(Throwable cause) {
        super(cause);
    }
}
