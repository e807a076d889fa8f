package com.tallero.pti;

import com.sydatro.client.CommandUsageException;
import com.sydatro.util.SerialVersionHelper;

/**
 * UnknownAccountException is thrown when no account can be found for an
 * entity referenced by a post trade instruction.
 */
public class UnknownAccountException
    extends CommandUsageException
{
    /**
     * Extends CommandUsageException, so handlers of general usage errors also catch a missing
     * account.
     */
    public UnknownAccountException ()
    {
        super ();
    }

    public UnknownAccountException (final String message)
    {
        super (message);
    }

    public UnknownAccountException (final String message, final Throwable cause)
    {
        super (message, cause);
    }

    public UnknownAccountException (final Throwable cause)
    {
        super (cause);
    }

    private final static long serialVersionUID =
        SerialVersionHelper.getUID (UnknownAccountException.class);
}
