package com.sydatro.exception;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

/**
 * Service-related exception, thrown when an operation times out.
 */
public class TimeoutException
     extends InterruptedException
     implements WireCompatible {
     
    /**
     * Standard exception identifier.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(TimeoutException.class);


    /**
     * The default exception message.
     */
    public final static String DEFAULT_MESSAGE = "Operation timed out";


    /**
     * Constructor with default message.
     */
    public TimeoutException() {
        // This shares its simple name with java.util.concurrent.TimeoutException, so check imports
        // where both could apply.
        this(DEFAULT_MESSAGE);
    }


    /**
     * Constructor with explicit exception message.
     *
     *@param msg  explicit exception message
     */
    public TimeoutException(String msg) {
        // As an InterruptedException it is caught by thread-interruption handlers too; no cause is
        // recorded.
        super(msg);
    }
}
