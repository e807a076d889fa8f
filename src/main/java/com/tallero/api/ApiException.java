package com.tallero.api;

/**
 * Generic base class for exceptions in the TalleroApi.
 */
public class ApiException extends Exception
{
    /** Constructs a new {@code ApiException} with the specified detail message. */
    ApiException(String message)
    {
        // Constructors are package-private, so only classes in this package can create these
        // exceptions.
        super(message);
    }

    /**
     * Constructs a new {@code ApiException} with the specified detail message and cause.
     */
    ApiException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
