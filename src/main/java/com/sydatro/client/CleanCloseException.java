package com.sydatro.client;

import java.io.EOFException;

/**
 * Represents a non-error shutdown for a stream
 */
public class CleanCloseException extends EOFException {
    /**
     * As an EOFException, it is caught by handlers for EOFException or IOException.
     */
    public CleanCloseException() {
        super();
    }
    public CleanCloseException(String reason) {
        super(reason);
    }
}
