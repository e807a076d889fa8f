package com.sydatro.exception;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

/**
 * Service-related exception, thrown when the client cancels a request, whether
 * explicitly or by closing a network connection.
 */
public class CancelByClientException
     extends InterruptedException
     implements WireCompatible {
     
    /**
     * Standard exception identifier.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(CancelByClientException.class);


    /**
     * The default exception message.
     */
    public final static String DEFAULT_MESSAGE = "Operation cancelled by user request";


    /**
     * Constructor with default message.
     */
    public CancelByClientException() {
        // Routes the default message through the message constructor so both paths build the
        // exception the same way.
        this(DEFAULT_MESSAGE);
    }


    /**
     * Constructor with explicit exception message.
     *
     *@param msg  explicit exception message
     */
    public CancelByClientException(String msg) {
        // InterruptedException takes only a message, so no cause is recorded; handlers that catch
        // InterruptedException will also catch this.
        super(msg);
    }
}
