package com.sydatro.exception;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

import java.io.IOException;

/**
 * Network-related exception, thrown when a network failure prevents the client
 * or server from communicating with the other.
 */
public class NetworkFailureException
	extends IOException
	implements WireCompatible {

    private static final long serialVersionUID = SerialVersionHelper.getUID(NetworkFailureException.class);

    /**
     * The default exception message.
     */
    public final static String DEFAULT_MESSAGE = "Network failure";


    /**
     * Constructor with initial cause, if any.
     *
     *@param cause  initial cause of exception, or null
     */
    public NetworkFailureException(Throwable cause) {
        // CommandStatusUnknownException reaches this chain as well, so its cause is set the same
        // way.
        this(DEFAULT_MESSAGE, cause);
    }


    /**
     * Constructor with default message.
     */
    public NetworkFailureException() {
        this(DEFAULT_MESSAGE, null);
    }


    /**
     * Constructor with explicit exception message.
     *
     *@param msg  explicit exception message
     */
    public NetworkFailureException(String msg) {
        this(msg, null);
    }


    /**
     * Constructor with initial cause, if any, and explicit exception message.
     *
     *@param cause  initial cause of exception, or null
     *@param msg    explicit exception message
     */
    public NetworkFailureException(String msg, Throwable cause) {
        // IOException is built from the message alone; the cause is attached in the next step.
        super(msg);
        // initCause runs once per Throwable; after this, even with a null cause, another initCause
        // call throws IllegalStateException.
        initCause(cause);
    }
}
