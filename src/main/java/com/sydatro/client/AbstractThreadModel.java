/*
 * Base thread model that runs submitted Runnables strictly one at a time. Subclasses implement
 * invokeLater with a delay and pass each task through wrap, which picks an error-handling wrapper
 * or, when queue monitoring is on, a wrapper that also times the task. runWithErrorHandling
 * records the running thread in _currentProcessingThread under the model's lock and refuses a
 * second concurrent run; that field backs isInThreadModel, the verify checks and
 * interruptProcessingThread. Monitoring compares queue wait and execution time with info and warn
 * thresholds and writes to a shared STALL log, at most once per 30 seconds per level.
 */
package com.sydatro.client;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.StringUtil;

abstract class AbstractThreadModel implements ThreadModel
{
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private final LoggingContext log = LoggingContext.Factory.create ( getClass () );

    /**
     * Shared by every instance; the layout hint keeps the method name out of stall messages.
     */
    private static final LoggingContext STALL_LOG = LoggingContext.Factory.create ( "STALL" );
    static
    {
        STALL_LOG.setLayoutHint ( LoggingContext.LAYOUT_HINT_NO_METHOD_IN_MESSAGE );
    }

    // whether a thread model contract violation has already been explained in the log
    private static boolean explainedContractViolation = false;
    /**
     * Read only when a task is wrapped, so toggling it affects tasks submitted afterwards, not
     * ones already queued.
     */
    private boolean _queueMonitoringEnabled;
    /**
     * Thresholds in milliseconds: a wait of 5000 or more is logged at info and 20000 or more at
     * warn; the execution thresholds below work the same way with 1000 and 10000.
     */
    private int _timeInQueueForInfo = 5000;
    private int _timeInQueueForWarn = 20000;
    private int _executionTimeForInfo = 1000;
    private int _executionTimeForWarn = 10000;

    // used to control output rate of stall messages
    private final Object _lastMsgTimeLock = new byte[0];
    /**
     * Shared by queue and execution messages, so a queue warning also holds back execution
     * warnings for the next MESSAGE_SEPARATION milliseconds.
     */
    private long _lastInfoTime;
    private long _lastWarnTime;
    /**
     * Minimum gap in milliseconds between two messages of the same level.
     */
    private final static int MESSAGE_SEPARATION = 30000;

    // non-null when in task execution
    private Thread _currentProcessingThread;
    // identify currently executing runnable
    private int _currentRunnableID;

    // -------------------------------------------------------------------------
    // ThreadModel methods
    // -------------------------------------------------------------------------

    public void invokeLater ( Runnable r )
    {
        invokeLater ( r, 0 );
    }

    public abstract void invokeLater ( Runnable r, int delayMilliseconds );

    /**
     * The wrapper is chosen at submission time from the current monitoring flag.
     */
    protected Runnable wrap ( Runnable r, int delayMilliseconds )
    {
        if ( _queueMonitoringEnabled )
        {
            return new QueueMonitoringWrapper ( r, delayMilliseconds );
        }
        else
        {
            return new ErrorHandlingWrapper ( r );
        }
    }

    /**
     * The check and the claim of _currentProcessingThread happen in one synchronized block, so two
     * threads cannot both start a task. On a violation the field is left alone because it belongs
     * to the task still running, and the IllegalStateException reaches the caller instead of
     * handleException. The static flag makes only the first violation in the process log a full
     * stack trace with the banner; later violations log a single line.
     */
    protected void runWithErrorHandling ( Runnable r )
    {
        synchronized ( this )
        {
            // verify that we are always operating in a non-reentrant way
            if ( _currentProcessingThread != null )
            {
                String explain =
                    "";

                if ( !explainedContractViolation )
                {
                    explain +=
                        "\n####################################################################" +
                        "\n####################################################################" +
                        "\n##" +
                        "\n## Attempt detected to execute a ThreadModel task while another was" +
                        "\n## still running.  This may be caused by using a modal dialog from" +
                        "\n## an event callback (modal dialogs should be run directly from a" +
                        "\n## SwingUtilities.invokeLater).  This may also be caused by a switch" +
                        "\n## to a new AWT Event thread while the previous one is still running," +
                        "\n## or by a SwingUtilities.invokeLater implementation that assigns" +
                        "\n## tasks to multiple AWT Event threads (WebStart bugs?)." +
                        "\n##" +
                        "\n####################################################################" +
                        "\n####################################################################";
                }

                IllegalStateException ex = new IllegalStateException (
                    "thread model contract violated, _currentProcessingThread="
                    + _currentProcessingThread + " for " + r + explain );

                if ( !explainedContractViolation )
                {
                    log.error ( "runWithErrorHandling", ex );
                }
                else
                {
                    log.error ( "runWithErrorHandling: " + ex );
                }

                explainedContractViolation = true;
                throw ex;
            }

            // remember who the current processing thread is
            _currentProcessingThread = Thread.currentThread ();
        }

        try
        {
            // increment the current runnable id
            _currentRunnableID++;
            r.run ();
        }
        catch ( RuntimeException ex )
        {
            // RuntimeException and Error are handed to handleException and do not escape to the
            // caller.
            handleException ( ex );
        }
        catch ( Error ex )
        {
            handleException ( ex );
        }
        finally
        {
            // The slot is released even when the task failed; the interrupted flag is then
            // cleared, so an interrupt aimed at this task by interruptProcessingThread does not
            // reach the next one.
            synchronized ( this )
            {
                _currentProcessingThread = null;
            }
            // clear any interrupted status
            Thread.interrupted ();
        }
    }

    /**
     * enqueueTime is when the task became due. A task due at t=2000 that starts at t=8000 has
     * timeInQueue 6000, which is over the 5000 info limit but under the 20000 warn limit, so it
     * gets an info message if none was written in the last 30000 ms. Logging sits in finally, so
     * it also runs when runWithErrorHandling throws on a contract violation.
     */
    protected void runWithQueueMonitoring ( Runnable r, long enqueueTime )
    {
        long timeBefore = System.currentTimeMillis ();
        long timeInQueue = timeBefore - enqueueTime;

        try
        {
            // run the non-wrapped runnable, with error handling
            runWithErrorHandling ( r );
        }
        finally
        {
            long timeAfter = System.currentTimeMillis ();

            // if over limit, queue up a monitoring message
            if ( timeInQueue >= _timeInQueueForInfo )
            {
                synchronized ( _lastMsgTimeLock )
                {
                    // check for overrunning the info level
                    if ( timeInQueue >= _timeInQueueForWarn )
                    {
                        // check for time since last warn message
                        if (_lastWarnTime + MESSAGE_SEPARATION <= timeAfter )
                        {
                            _lastWarnTime = timeAfter;

                            // log at warn level
                            String msg = "queue slowdown " +
                                         StringUtil.formatDouble (
                                            timeInQueue / 1000.0, 3 ) +
                                         " seconds: " + r.toString ();

                            STALL_LOG.warn ( msg );
                        }
                    }
                    else
                    {
                        // check for time since last info message
                        if (_lastInfoTime +
                                MESSAGE_SEPARATION <= timeAfter )
                        {
                            _lastInfoTime = timeAfter;

                            // log at info level
                            String msg = "queue slowdown " +
                                         StringUtil.formatDouble (
                                            timeInQueue / 1000.0, 3 ) +
                                         " seconds: " + r.toString ();

                            STALL_LOG.info ( msg );
                        }
                    }
                }
            }

            // Measured around runWithErrorHandling, so it includes the time spent handling any
            // exception.
            long timeInProcessing = timeAfter - timeBefore;

            // if over limit, queue up a monitoring message
            if ( timeInProcessing >= _executionTimeForInfo )
            {
                synchronized ( _lastMsgTimeLock )
                {
                    // check for overrunning the info level
                    if ( timeInProcessing >= _executionTimeForWarn )
                    {
                        // check for time since last warn message
                        if (_lastWarnTime + MESSAGE_SEPARATION <= timeAfter )
                        {
                            _lastWarnTime = timeAfter;

                            // log at warn level
                            String msg = "execution slowdown " +
                                         StringUtil.formatDouble (
                                          timeInProcessing / 1000.0, 3 ) +
                                         " seconds: " + r.toString ();

                            STALL_LOG.warn ( msg );
                        }
                    }
                    else
                    {
                        // check for time since last info message
                        if (_lastInfoTime +
                                MESSAGE_SEPARATION <= timeAfter )
                        {
                            _lastInfoTime = timeAfter;

                            // log at info level
                            String msg = "execution slowdown " +
                                         StringUtil.formatDouble (
                                          timeInProcessing / 1000.0, 3 ) +
                                         " seconds: " + r.toString ();

                            STALL_LOG.info ( msg );
                        }
                    }
                }
            }
        }
    }

    protected void handleException ( Throwable ex )
    {
        ExceptionUtil.handleExceptionOrLog ( ex, log );
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public boolean isQueueMonitoringEnabled ()
    {
        return _queueMonitoringEnabled;
    }

    public void setQueueMonitoringEnabled ( boolean enabled )
    {
        _queueMonitoringEnabled = enabled;
    }

    public int getTimeInQueueForInfo ()
    {
        return _timeInQueueForInfo;
    }

    public void setTimeInQueueForInfo ( int info )
    {
        _timeInQueueForInfo = info;
    }

    public int getTimeInQueueForWarn ()
    {
        return _timeInQueueForWarn;
    }

    public void setTimeInQueueForWarn ( int warn )
    {
        _timeInQueueForWarn = warn;
    }

    public int getExecutionTimeForInfo ()
    {
        return _executionTimeForInfo;
    }

    public void setExecutionTimeForInfo ( int info )
    {
        _executionTimeForInfo = info;
    }

    public int getExecutionTimeForWarn ()
    {
        return _executionTimeForWarn;
    }

    public void setExecutionTimeForWarn ( int warn )
    {
        _executionTimeForWarn = warn;
    }

    /**
     * True only on the thread currently inside runWithErrorHandling; between tasks it is false for
     * every thread.
     */
    public synchronized boolean isInThreadModel ()
    {
        return _currentProcessingThread == Thread.currentThread ();
    }

    public void verifyInThreadModel ()
    {
        if ( !isInThreadModel () )
        {
            throw new IllegalStateException (
                "invocation from outside the single Session ThreadModel, use Session.invokeLater" );
        }
    }

    public void verifyNotInThreadModel ()
    {
        if ( isInThreadModel () )
        {
            throw new IllegalStateException (
                "cannot block the Session ThreadModel's main thread" );
        }
    }

    /**
     * Must be called from outside the model, because the processing thread would otherwise wait
     * for a marker it has to run itself. The array serves as both a mutable flag reachable from
     * the anonymous runnable and the monitor. The while loop covers the marker finishing before
     * wait starts, and spurious wakeups. An interrupt ends the wait with a RuntimeException, while
     * the marker still runs later.
     */
    public void flush ()
    {
        verifyNotInThreadModel ();

        final boolean [] doneRef = new boolean [1];

        invokeLater ( new Runnable ()
        {
            public String toString()
            {
                return "ThreadModel.flush completion marker";
            }

            public void run ()
            {
                synchronized ( doneRef )
                {
                    doneRef [0] = true;
                    doneRef.notifyAll ();
                }
            }
        } );

        synchronized ( doneRef )
        {
            while ( !doneRef [0] )
            {
                try
                {
                    doneRef.wait ();
                }
                catch ( InterruptedException ex )
                {
                    throw new RuntimeException (
                        "ThreadModel.flush was interrupted", ex );
                }
            }
        }
    }

    /**
     * Read without the lock; it is written only by the thread that has claimed the running slot.
     */
    public int getCurrentRunnableID ()
    {
        return _currentRunnableID;
    }

    /**
     * Never interrupts the calling thread itself and does nothing between tasks; the flag is
     * cleared when the running task finishes.
     */
    protected synchronized void interruptProcessingThread ()
    {
        // only interrupt a processing thread other than the calling one
        if ( _currentProcessingThread != null &&
             _currentProcessingThread != Thread.currentThread () )
        {
            _currentProcessingThread.interrupt ();
        }
    }

    // -------------------------------------------------------------------------
    // Wrapper
    // -------------------------------------------------------------------------

    private class ErrorHandlingWrapper implements Runnable
    {
        private final Runnable _task;

        protected ErrorHandlingWrapper ( Runnable r )
        {
            _task = r;
        }

        public void run ()
        {
            runWithErrorHandling ( _task );
        }

        /**
         * Combines the model's text with the wrapped task's, for log messages about this wrapper.
         */
        public String toString ()
        {
            return AbstractThreadModel.this.toString () + ": " + _task.toString ();
        }
    }

    /**
     * Stall messages use the inner task's text, since runWithQueueMonitoring receives the
     * unwrapped task.
     */
    private class QueueMonitoringWrapper implements Runnable
    {
        private final Runnable _task;
        private long _enqueueTime;

        protected QueueMonitoringWrapper ( Runnable r, int delayMilliseconds )
        {
            _task = r;
            // Counts from when the task becomes due, not from submission, so a requested delay is
            // not reported as queue slowdown; a negative delay counts as 0.
            _enqueueTime = System.currentTimeMillis () + Math.max (
                0, delayMilliseconds );
        }

        public void run ()
        {
            runWithQueueMonitoring ( _task, _enqueueTime );
        }
    }
}
