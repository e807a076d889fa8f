/*
 * Exception type for credit limit breaches that adds no state of its own; its four constructors
 * only forward a message and a cause to CommandUsageException.
 */
package com.tallero.limit;

import com.sydatro.client.CommandUsageException;
import com.sydatro.util.SerialVersionHelper;

public class CreditLimitExceededException extends CommandUsageException
{
    /**
     * The serial version id comes from a helper rather than a literal.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(CreditLimitExceededException.class);

    public CreditLimitExceededException()
    {
        super();
    }

    public CreditLimitExceededException(String message)
    {
        super(message);
    }

    public CreditLimitExceededException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CreditLimitExceededException(Throwable cause)
    {
        super(cause);
    }
}
