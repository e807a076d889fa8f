package com.sydatro.exception;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

/**
 * Service-related exception, thrown when client can only make generic assertion
 * of service failure.
 */
public class ServiceFailureException
     extends RuntimeException
     implements WireCompatible {
     
    /**
     * Standard exception identifier.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(ServiceFailureException.class);


    /**
     * The default exception message.
     */
    public final static String DEFAULT_MESSAGE = "Unclassified failure";


    /**
     * Constructor with initial cause, if any.
     *
     *@param cause  initial cause of exception, or null
     */
    public ServiceFailureException(Throwable cause) {
        // Unchecked, so callers need not declare it. Every constructor funnels into the
        // two-argument form.
        this(DEFAULT_MESSAGE, cause);
    }


    /**
     * Constructor with default message.
     */
    public ServiceFailureException() {
        this(DEFAULT_MESSAGE, null);
    }


    /**
     * Constructor with explicit exception message.
     *
     *@param msg  explicit exception message
     */
    public ServiceFailureException(String msg) {
        this(msg, null);
    }


    /**
     * Constructor with initial cause, if any, and explicit exception message.
     *
     *@param cause  initial cause of exception, or null
     *@param msg    explicit exception message
     */
    public ServiceFailureException(String msg, Throwable cause) {
        // The cause goes to RuntimeException directly, so a later initCause call throws
        // IllegalStateException, even when the cause was null.
        super(msg, cause);
    }
}
