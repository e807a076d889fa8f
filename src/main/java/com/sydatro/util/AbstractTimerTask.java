package com.sydatro.util;

import com.sydatro.log.LoggingContext;

import java.util.TimerTask;

/**
 * Convenience base class for creating {@link TimerTask} subclasses.
 * Provides useful error logging, discarding exceptions from the task
 * while at the same time not compromising responsiveness to "really
 * important" errors such as {@link ThreadDeath}.
 */
public abstract class AbstractTimerTask extends TimerTask {

    //------------------------------------------------------------
    // interface TimerTask
    //------------------------------------------------------------

    public final void run() {
        // run is final so every subclass gets this handling. A Timer thread that dies from an
        // uncaught exception stops every other task on that Timer.
        try {
            runImpl();
        } catch (RuntimeException ex) {
            // Squelch RuntimeException, but log so we know about it
            LoggingContext.Factory.create(AbstractTimerTask.class)
                .warn("run: discarding exception", ex);
        } catch (ThreadDeath ex) {
            // let most important errors through
            LoggingContext.Factory.create(AbstractTimerTask.class)
                .fatal("run: Timer killed", ex);
            // Rethrown so the thread is allowed to stop.
            throw ex;
        } catch (Error ex) {
            // discard other errors and pause before continuing
            LoggingContext.Factory.create(AbstractTimerTask.class)
                .error("run: discarding error and pausing TimerTask execution for 30 seconds", ex);
            try {
                // This blocks the timer thread, delaying every other task on the same Timer by 30
                // s. An interrupt ends the pause early and is not restored.
                Thread.sleep(30000);
            } catch (InterruptedException ex2) {}
        }
    }

    /**
     * Perform the task's work.  Subclasses implement this method
     * to do work.
     */
    public abstract void runImpl();

}
