package com.tallero.api;

/**
 * Exception in the TalleroApi indicating that a status is unknown.
 */
public class ApiStatusUnknownException extends ApiException
{
    /** Constructs a new {@code ApiStatusUnknownException} with the specified detail message. */
    ApiStatusUnknownException(String message)
    {
        // Package-private like the base class, so callers can catch this type but only this
        // package creates it.
        super(message);
    }

    /**
     * Constructs a new {@code ApiStatusUnknownException} with the specified detail message and cause.
     */
    ApiStatusUnknownException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
