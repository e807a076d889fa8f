package com.tallero.api;

/**
 * Exception in the TalleroApi caused by usage problems.
 */
public class ApiUsageException extends ApiException
{
    /** Constructs a new {@code ApiUsageException} with the specified detail message. */
    public ApiUsageException(String message)
    {
        // Unlike the other API exceptions, these constructors are public, so code outside this
        // package can throw it.
        super(message);
    }


    /**
     * Constructs a new {@code ApiUsageException} with the specified detail message and cause.
     */
    public ApiUsageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
