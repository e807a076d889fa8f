package com.sydatro.exception;

import com.sydatro.util.SerialVersionHelper;

/**
 * Network-related exception, thrown when network failure prevented return result
 * from server and command status is unknown.
 */
public class CommandStatusUnknownException extends NetworkFailureException {
                 
    /**
     * Standard exception identifier.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(CommandStatusUnknownException.class);


    /**
     * The default exception message.
     */
    public final static String DEFAULT_MESSAGE = "Command status unknown";


    /**
     * Constructor with initial cause, if any.
     *
     *@param cause  initial cause of exception, or null
     */
    public CommandStatusUnknownException(Throwable cause) {
        // Every constructor funnels into the two-argument form, so the default message and a null
        // cause are handled in one place.
        this(DEFAULT_MESSAGE, cause);
    }


    /**
     * Constructor with default message.
     */
    public CommandStatusUnknownException() {
        // A null cause means none is recorded.
        this(DEFAULT_MESSAGE, null);
    }


    /**
     * Constructor with explicit exception message.
     *
     *@param msg  explicit exception message
     */
    public CommandStatusUnknownException(String msg) {
        this(msg, null);
    }


    /**
     * Constructor with initial cause, if any, and explicit exception message.
     *
     *@param cause  initial cause of exception, or null
     *@param msg    explicit exception message
     */
    public CommandStatusUnknownException(String msg, Throwable cause) {
        // The superclass attaches the cause with initCause, so a later initCause call on this
        // exception throws IllegalStateException, even when the cause was null.
        super(msg, cause);
    }
}
