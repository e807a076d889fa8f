package com.sydatro.log;

import java.util.HashSet;

/**
 * Warnings intended to indicate that monitored code needs to be updated.
 */
public class PlannedObsolescence
{
    private static final LoggingContext log = LoggingContext.Factory.create(PlannedObsolescence.class);
    /**
     * One entry per distinct message, never removed.
     */
    private static final HashSet alreadyReported = new HashSet();

    /**
     * Logs a warning, once per distinct message, that the given instructions must be done by the given date.
     * 
     * @param yyyyMD a day by which instructions in the message should be accomplished.
     * @param message the instructions
     */
    public static void fixBy(String yyyyMD, String message)
    {
    	warnOnce("MUST FIX BY " + yyyyMD + ": " + message);
    }

    /**
     * If we haven't already logged <code>message</code>, log it.  
     * @param message the message to log as a warning
     */
    public static synchronized void warnOnce(String message)
    {
        // add returns false for an exact duplicate, so each string is logged once while this class
        // is loaded. The same instructions with a different date log again.
        if(alreadyReported.add(message))
        {
            log.warn(message);
        }
    }
}
