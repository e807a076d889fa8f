package com.sydatro.client;

import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMPrintable;

/**
 * A Command is any entry that is sent to the server.
 *
 */
public interface Command
    extends WireCompatible, DOMPrintable
{
    /**
     * Used to determine what the response type should be for this command.
     *
     * @return the type returned by the server in response to this
     *      Command
     */
    Class getResponseType ();

    /**
     * @return the currently associated split time log
     */
    SplitTimeLog getSplitTimeLog ();

    /**
     * Sets the split time log for this command.
     */
    void setSplitTimeLog ( SplitTimeLog log );

    /**
     * Append a split time to the user's split time log in milliseconds.
     * This method has no effect if no log is set for this command.
     */
    void appendSplitTime ( String label, long millisecs );

    /**
     * Append the current time to the user's split time log.
     * This method has no effect if no log is set for this command.
     */
    void appendCurrentTime ( String label );

    // forces all implementations to provide a short form for logging
    String toShortString ();
}
