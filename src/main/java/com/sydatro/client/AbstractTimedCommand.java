package com.sydatro.client;

import com.sydatro.internal.Time;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.StringUtil;

/**
 * Implements common functionality for Timed Commands.
 *
 */
public abstract class AbstractTimedCommand implements Command
{
    /**
     * The UID is derived from the class by SerialVersionHelper.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID ( AbstractTimedCommand.class );

    /**
     * Log used to Log Split Times of the Command
     */
    protected SplitTimeLog _splitTimes;

    /**
     * The default response type is Object; subclasses override it when the server returns a
     * specific type.
     */
    public Class getResponseType ()
    {
        return Object.class;
    }

    /**
     * Unlike in AbstractCommand, the split time field here is not marked transient.
     */
    public SplitTimeLog getSplitTimeLog ()
    {
        return _splitTimes;
    }

    public void setSplitTimeLog ( SplitTimeLog log )
    {
        _splitTimes = log;
    }

    /**
     * Appends a labeled elapsed time split to the split time log.  This will only have
     * an effect if the method setSplitTimeLog () is called with a non-null log.
     */
    public void appendSplitTime ( String label, long millisecs )
    {
        if ( _splitTimes != null )
        {
            _splitTimes.append ( label, millisecs );
        }
    }

    /**
     * Appends a labeled absolute time split to the split time log.  This will only have
     * an effect if the method setSplitTimeLog () is called with a non-null log.
     */
    public void appendCurrentTime ( String label )
    {
        if ( _splitTimes != null )
        {
            _splitTimes.appendCurrent ( label, Time.ABSOLUTE );
        }
    }

    /**
     * Produces "ShortClassName@0x" followed by the identity hash in hex, e.g.
     * "FooCommand@0x1b6d3586".
     */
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
