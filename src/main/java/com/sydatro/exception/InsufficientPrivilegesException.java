package com.sydatro.exception;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

/**
 * Service-related exception, thrown when the caller lacks privileges to perform
 * a requested operation.
 */
public class InsufficientPrivilegesException
     extends SecurityException
     implements WireCompatible {

    /**
     * Standard exception identifier.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(InsufficientPrivilegesException.class);


    /**
     * The default exception message.
     */
    public final static String DEFAULT_MESSAGE = "Insufficient privileges to perform requested operation";


    /**
     * Constructor with initial cause, if any.
     *
     *@param cause  initial cause of exception, or null
     */
    public InsufficientPrivilegesException(Throwable cause) {
        this(DEFAULT_MESSAGE, cause);
    }


    /**
     * Constructor with default message.
     */
    public InsufficientPrivilegesException() {
        this(DEFAULT_MESSAGE, null);
    }


    /**
     * Constructor with explicit exception message.
     *
     *@param msg  explicit exception message
     */
    public InsufficientPrivilegesException(String msg) {
        // RowCountExceededException comes through here, so it never carries a cause.
        this(msg, null);
    }


    /**
     * Constructor with initial cause, if any, and explicit exception message.
     *
     *@param cause  initial cause of exception, or null
     *@param msg    explicit exception message
     */
    public InsufficientPrivilegesException(String msg, Throwable cause) {
        // The cause is attached in a separate step below rather than passed to the superclass
        // constructor.
        super(msg);
        // initCause runs once per Throwable; after this, even with a null cause, another initCause
        // call throws IllegalStateException.
        initCause(cause);
    }
}
