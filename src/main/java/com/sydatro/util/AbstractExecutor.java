package com.sydatro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/**
 * Abstract base class for {@link Executor} implementations.  Assists
 * in providing an {@link #executeLater(Runnable, int) executeLater()}
 * implementation using a common {@link Timer}.
 * 
 * @see Executor
 */
public abstract class AbstractExecutor implements Executor {

    // returned for tasks that were executed immediately; there is
    // nothing left to cancel
    private static Cancelable UNCANCELABLE = new Cancelable() { public boolean cancel() {return false;} };

    /**
     * When this class creates the timer it is a daemon, so pending delayed tasks do not keep the
     * JVM running. This class never cancels either kind of timer.
     */
    private final Timer _sharedTimer;

    /**
     * Allow construction of subclasses.
     * Equivalent to specifying <code>null</code> as the sole argument
     * of {@link #AbstractExecutor(Timer)}, causing us to construct
     * our own Timer.
     */
    protected AbstractExecutor() {
        this(null);
    }

    /**
     * Allow construction of subclasses.  Constructs an AbstractExecutor
     * using the specified Timer for executing future tasks, or if the
     * specified Timer is null, constructing a new daemon Timer for
     * this executor.
     * @param sharedTimer explicit Timer instance to share with other
     * executors, or <code>null</code> if we should use our own
     * Timer
     */
    protected AbstractExecutor(Timer sharedTimer) {
        _sharedTimer = (sharedTimer != null)
            ? sharedTimer
            : new Timer("executor-shared-timer", true);
    }

    /**
     * Enqueues a task for execution after some delay.
     * The task is scheduled on the shared {@link Timer}; when the
     * delay expires it is passed to {@link #execute(Runnable)}.
     * A non-positive delay executes the task immediately.
     * @param task represents the operation to perform.
     * @param millis is how long to wait before attempting to execute
     *        the task.  The actual delay may be higher than what is
     *        requested.
     * @return a handle upon which we may cancel the later execution
     *         before it is fired.
     */
    public Cancelable executeLater(Runnable task, int millis) {
        // shortcut - execute.
        if (millis <= 0) {
            execute(task);
            // Nothing is left to cancel, so this handle's cancel() always returns false.
            return UNCANCELABLE; // no point in canceling
        }

        ScheduledTask retval = new ScheduledTask(this, task);
        // Registered before scheduling because the timer may fire at once, and firing removes the
        // entry. Adding it afterwards could leave an entry that is never removed.
        synchronized (_pendingTimerTask) {
            _pendingTimerTask.add(retval);
        }
        try {
            _sharedTimer.schedule(retval, millis);
        } catch (IllegalStateException ex) {
            synchronized (_pendingTimerTask) {
                if (_pendingTimerTask.remove(retval))
                    throw ex;
                // else we were already canceled by cancelAll(), so
                // squelch and emulate normal cancellation semantics
            }
        }

        return retval;
    }

    /**
     * Adapter for TimerTask functionality from which an
     * external caller may cancel the task.  Removes itself from the
     * pending timer table of its owning executor when run or canceled.
     */
    private static class ScheduledTask extends AbstractTimerTask
    implements Cancelable {
        private AbstractExecutor _owner;
        private Runnable _task;

        ScheduledTask(AbstractExecutor owner, Runnable task) {
            _owner = owner;
            _task = task;
        }
        
        /** Calls {@link AbstractExecutor#execute(Runnable)} on the task */
        public void runImpl() {
            AbstractExecutor owner;
            Runnable task;
            // Both fields are taken and cleared under the task's lock, so exactly one of run and
            // cancel receives the task. The other sees nulls and does nothing.
            synchronized (this) {
                owner = _owner;
                task = _task;
                _task = null;
                _owner = null;
            }
            if (owner != null)
                owner.execute(this, task);
        }

        Runnable cancelTask() {
            AbstractExecutor owner;
            Runnable task;
            synchronized (this) {
                owner = _owner;
                task = _task;
                _task = null;
                _owner = null;
            }
            // Stops any future firing. It is called even when run already claimed the task.
            super.cancel();
            if (owner != null) {
                owner.remove(this);
            }
            // Null when run or an earlier cancel already claimed the task.
            return task;
        }
        
        public boolean cancel() {
            // True only for the call that took the task before it ran.
            return cancelTask() != null;
        }
    }

    /** Table of kept references to scheduled tasks waiting to be executed. */
    private final Set<ScheduledTask> _pendingTimerTask = new HashSet<ScheduledTask>();
    
    /**
     * Callback from a {@link ScheduledTask} in a {@link #_sharedTimer}
     * when it is time to actually execute the task.
     * Discards the scheduled task and passes the specified task to
     * {@link #execute(Runnable)} for execution.
     * @param scheduled the task that has been scheduled
     * @param task to pass to {@link #execute(Runnable)} for execution.
     */
    void execute(ScheduledTask scheduled, Runnable task) {
        synchronized (_pendingTimerTask) {
            _pendingTimerTask.remove(scheduled);
        }
        this.execute(task);
    }
    
    /** Remove the specified task from the set of pending items. */
    void remove(ScheduledTask scheduled) {
        synchronized (_pendingTimerTask) {
            _pendingTimerTask.remove(scheduled);
        }
    }
    
    /** Cancel all pending, uncalled ScheduledTask objects */
    public Collection<Runnable> cancelAll() {
        synchronized (_pendingTimerTask) {
            if (_pendingTimerTask.isEmpty())
                return Collections.emptyList();

            Collection<Runnable> retval = new ArrayList<Runnable>();
            // The set is copied and cleared first, so the remove() inside cancelTask() finds
            // nothing and iteration is undisturbed. Relocking the monitor there is re-entrant.
            Collection<ScheduledTask> temp = new ArrayList<ScheduledTask>(_pendingTimerTask);
            _pendingTimerTask.clear();
            for (ScheduledTask task : temp) {
                // Tasks that already started running return null and are left out of the result.
                Runnable runnable = task.cancelTask();
                if (runnable != null) {
                    retval.add(runnable);
                }
            }
            return retval;
        }
    }

    public Timer getSharedTimer() {
        return _sharedTimer;
    }

}
