/*
 * Signals that a post trade instruction cannot be carried out; its four constructors only pass an
 * optional message and cause through to CommandUsageException.
 */
package com.tallero.pti;

import com.sydatro.client.CommandUsageException;
import com.sydatro.util.SerialVersionHelper;

/**
 * IneligibleInstructionException is thrown when a post trade instruction
 * is not eligible to be carried out.
 */
public class IneligibleInstructionException
    extends CommandUsageException
{
    public IneligibleInstructionException ()
    {
        super ();
    }

    public IneligibleInstructionException (final String message)
    {
        super (message);
    }

    public IneligibleInstructionException (final String message, final Throwable cause)
    {
        super (message, cause);
    }

    public IneligibleInstructionException (final Throwable cause)
    {
        super (cause);
    }

    /**
     * The serial UID is computed from the class by SerialVersionHelper when the class loads, not
     * written as a literal.
     */
    private final static long serialVersionUID =
        SerialVersionHelper.getUID (IneligibleInstructionException.class);
}
