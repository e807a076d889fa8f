/*
 * Calls destroy on a Destroyable and catches and logs its failures, so callers never see a
 * DestroyFailedException or RuntimeException from it. When logLevel is enabled, the object is
 * logged before and after the call. DOMPrintable objects that lack DOMCustomPrintable are the
 * exception: for them only an info notice is logged.
 */
package com.sydatro.security;

import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMPrintable;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public class DestroyUtil
{
	private DestroyUtil()
	{
	}
	
	/**
	 *	This routine logs and protects callers from error conditions
	 *	that may arise out of a call to destroy.
	 */
	public static void destroy(Destroyable destroyable,
	                           LoggingContext.Severity logLevel, LoggingContext.Severity errorLevel)
	{
		boolean traceStuff = false;
		
		if ((destroyable instanceof DOMPrintable) && !(destroyable instanceof DOMCustomPrintable))
			log.info("destroy: Destroyable object should implement DOMCustomPrintable");
		else if (log.isEnabled(logLevel))
		{
			traceStuff = true;
			log.log(logLevel, "destroy(BEFORE): " + destroyable);		
		}

		// A null destroyable throws NullPointerException here, which is caught and logged as an
		// unexpected failure rather than passed on; Errors are not caught.
		try { destroyable.destroy(); }
		catch (DestroyFailedException e) { log.log(errorLevel, "destroy failed: " + e.getMessage()); log.debug("destroy", e); }
		catch (RuntimeException e) { log.warn("destroy: unexpected failure", e); }
			
		if (traceStuff)
			log.log(logLevel, "destroy(AFTER): " + destroyable);		
	}

	private final static LoggingContext log = LoggingContext.Factory.create(DestroyUtil.class);
}
