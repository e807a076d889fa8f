package com.sydatro.log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A log util to prevent the duplicate logging of the same message at a high rate.
 */
public class ThrottledLog
{
	private static final int MAX_THROTTLED_LOG_MESSAGES = 500;
	private static final ConcurrentHashMap<Object, Long> lastThrottledLog = new ConcurrentHashMap<Object, Long>();

	private ThrottledLog()
	{}

	/**
	 * Logs {@code message} on {@code logger} at {@code severityIfNotDuplicate} but only if it has not been logged before or more than
	 * {@code throttleThresholdInMillis} have passed since the last time it was logged.
	 * @param logger the Context to log on
	 * @param severityIfNotDuplicate the normal severity this message is logged on
	 * @param severityIfDuplicate the less-severity this message is logged on when it is a duplicate and has been logged less than {@code throttleThresholdInMillis} since last logged; null to drop it
	 * @param throttleThresholdInMillis the number of Millis that must pass since the last time when this exact message was logged for it to be logged again at {@code severityIfNotDuplicate}
	 * @param message the message
	 */
	public static void log(LoggingContext logger, LoggingContext.Severity severityIfNotDuplicate, LoggingContext.Severity severityIfDuplicate, int throttleThresholdInMillis, Object message)
	{
	    // A disabled severity returns before touching the map, so such messages never take a slot.
	    if(!logger.isEnabled(severityIfNotDuplicate)) return; //optimization: dont even test the bucket if we dont need to log

	    long now = System.currentTimeMillis();
	    // The message itself is the key, compared by equals. Messages carrying changing text each
	    // get their own entry, and a null message throws in ConcurrentHashMap.
	    Long lastLoggedAt = lastThrottledLog.putIfAbsent(message, now);
	    if(lastLoggedAt == null)
	    {
	        logger.log(severityIfNotDuplicate, message);
	        // Going past 500 entries clears every entry, so all messages may log once more at full
	        // severity.
	        if(lastThrottledLog.size() > MAX_THROTTLED_LOG_MESSAGES) lastThrottledLog.clear();// drastic memory savings step
	    }
	    else if((now > lastLoggedAt+throttleThresholdInMillis) && lastThrottledLog.replace(message, lastLoggedAt, now))//only the thread that replaces the timestamp logs it
	    {
	        // replace succeeds only while the stored time is still lastLoggedAt, so exactly one
	        // racing thread logs at full severity. With a 1000 ms threshold and a last log at
	        // 5000, a call at 6001 logs but one at 6000 does not.
	        logger.log(severityIfNotDuplicate, message);
	    }
	    else if(severityIfDuplicate != null)
	        logger.log(severityIfDuplicate, message);
	}
}
