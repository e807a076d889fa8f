/*
 * Base for commands that keep an optional split time log for timing, report Object as the default
 * response type, and identify themselves in logs by short class name and identity hash.
 */
package com.sydatro.client;

import com.sydatro.internal.Time;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.StringUtil;

/**
 * Implements common functionality for Commands.
 *
 */
public abstract class AbstractCommand implements Command
{
    private static final long serialVersionUID = SerialVersionHelper.getUID ( AbstractCommand.class );

    /**
     * Log used to Log Split Times of the Command
     */
    protected transient SplitTimeLog _splitTimes;

    public Class getResponseType ()
    {
        return Object.class;
    }

    public SplitTimeLog getSplitTimeLog ()
    {
        return _splitTimes;
    }

    public void setSplitTimeLog ( SplitTimeLog log )
    {
        _splitTimes = log;
    }

    /**
     * The log field is transient, so after deserialization it is null and appends do nothing until
     * setSplitTimeLog is called again.
     */
    public void appendSplitTime ( String label, long millisecs )
    {
        if ( _splitTimes != null )
        {
            _splitTimes.append ( label, millisecs );
        }
    }

    public void appendCurrentTime ( String label )
    {
        if ( _splitTimes != null )
        {
            _splitTimes.appendCurrent ( label, Time.ABSOLUTE );
        }
    }

    public String toShortString ()
    {
        StringBuilder result = new StringBuilder ( 200 );
        StringUtil.appendShortClassName ( result, getClass (), null );
        result.append ( '@' );
        result.append ( "0x" );
        StringUtil.appendHexValue ( result,
            System.identityHashCode ( this ) );
        return result.toString ();
    }

    @Override
    public String toString ()
    {
        return toShortString ();
    }
}
