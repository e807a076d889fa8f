/*
 * Base for commands that wrap a Query and are logged as the query's matching class short name, a
 * colon, and the query text.
 */
package com.sydatro.client;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;

/**
 * Represents an abstract Query.
 *
 */
public abstract class AbstractQueryCommand extends AbstractCommand
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID ( AbstractQueryCommand.class ) ^
                0x2dca5e52e02b09cdL ^ 0xec44b130d9b33673L;

    public abstract Query getQuery ();

    @Override
    public String toShortString ()
    {
        // getQuery is called twice and must not return null.
        return StringUtil.getShortClassName (
            getQuery ().getMatchingClass () ) + ':' + getQuery ();
    }
}
