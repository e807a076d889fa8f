/*
 * Runs tasks on the Swing event dispatch thread, either at once or through a one-shot Swing Timer,
 * and manages a global wait cursor. A QueuePusher, pushed onto the system event queue, watches
 * every event the dispatch thread takes. Before each take, an empty queue or a pending paint event
 * clears the wait deadline. After each take, a new deadline is set one second past the event's
 * time. ensureFollowup turns deadlines into delayed runs of followup on a pool. followup installs
 * the wait cursor once the deadline has passed, and removes it once the deadline is cleared. All
 * wait-cursor timing state is guarded by _waitCursorLock.
 */
package com.sydatro.client;

import com.sydatro.gui.AccessibleContextUtil;
import com.sydatro.gui.ManagedFrame;
import com.sydatro.util.LimitedPoolExecutor;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InvocationEvent;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SwingThreadModel extends AbstractThreadModel {

    /**
     * Event queue that tracks how long the event dispatch thread has been busy,
     * to drive the wait cursor.
     */
    private static class QueuePusher extends EventQueue {

        QueuePusher() {
        }

        @Override
        public AWTEvent getNextEvent() throws InterruptedException {
            AWTEvent event;
            // This check happens before blocking for the next event. An empty queue means the
            // dispatch thread is idle, and a pending paint means it is repainting, so either case
            // clears the wait deadline.
            if (instance.isWaitCursorEnabled()) {
                event = peekEvent();
                if (event == null || event.getID() == 800 // PaintEvent.PAINT
                        || event.getID() == 801) { // PaintEvent.UPDATE
                    instance.notWaiting();
                }
            }

            event = super.getNextEvent();

            if (instance.isWaitCursorEnabled()) {
                // Use the event's own time where available.
                long when1 = System.currentTimeMillis();
                long when = 0;
                if (event instanceof InputEvent) {
                    when = ((InputEvent) event).getWhen();
                } else if (event instanceof InputMethodEvent) {
                    when = ((InputMethodEvent) event).getWhen();
                } else if (event instanceof ActionEvent) {
                    when = ((ActionEvent) event).getWhen();
                } else if (event instanceof InvocationEvent) {
                    when = ((InvocationEvent) event).getWhen();
                }
                // if the event time is missing or far off, start the clock from now
                if (when < when1 - 1000000 || when > when1 + 1000000) {
                    when = when1;
                }
                // The deadline is the event time plus one second. An input event stamped 300 ms
                // ago gives a deadline 700 ms from now; one stamped 1500 ms ago is already
                // overdue.
                instance.waitingAfter(when1, when + WAIT_ON_THRESHOLD);
            }

            AccessibleContextUtil.fixAccessibleContext(event);

            return event;
        }
    }
    /**
     * Created before the static block below runs, since that block uses it.
     */
    protected final static SwingThreadModel instance = new SwingThreadModel();
    private boolean _rethrowExceptions = false;
    private boolean _waitCursorEnabled = false;
    private final Object _waitCursorLock = new Object();
    private boolean _waitCursorInstalled = false;
    private long _waitCursorEnableTime = Long.MAX_VALUE;
    /**
     * Time of the earliest followup already scheduled, or Long.MAX_VALUE when none is pending.
     * ensureFollowup uses it to drop requests that the pending run already covers.
     */
    private long _nextPendingFollowup = Long.MAX_VALUE;
    private final LimitedPoolExecutor _followupPool = new LimitedPoolExecutor(1);
    private final Runnable _followupTask = new Runnable() {

        @Override
        public void run() {
            followup();
        }
    };

    static {
        instance.setQueueMonitoringEnabled(true);
        // install the QueuePusher on the system event queue
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    // The push runs as a task on the dispatch thread. If it throws
                    // SecurityException, the default queue stays in place and no wait-cursor
                    // tracking happens.
                    Toolkit.getDefaultToolkit().getSystemEventQueue().push(new QueuePusher());
                } catch (SecurityException ex) {
                    System.err.println("Unable to push event queue for SwingThreadModel");
                    ex.printStackTrace();
                }
            }
        });
    }

    private SwingThreadModel() {
    }

    /**
     * Returns the singleton instance.
     */
    public static SwingThreadModel getInstance() {
        return instance;
    }

    /**
     * Runs the task on the event dispatch thread, after the delay if one is given.
     */
    @Override
    public void invokeLater(Runnable r, int milliDelay) {

        final Runnable wrappedTask = wrap(r, milliDelay);

        // A zero or negative delay goes straight to the event queue. Otherwise a non-repeating
        // Swing Timer fires once, on the dispatch thread, after the delay.
        if (milliDelay <= 0) {
            SwingUtilities.invokeLater(wrappedTask);
        } else {
            Timer timer = new Timer(milliDelay, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    wrappedTask.run();
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    @Override
    public boolean isInThreadModel() {
        return SwingUtilities.isEventDispatchThread();
    }

    /**
     * If true, RuntimeExceptions and Errors from tasks are rethrown instead of
     * being passed to the default exception handling.
     */
    public void setExceptionRethrown(boolean rethrow) {
        _rethrowExceptions = rethrow;
    }

    public boolean isExceptionRethrown() {
        return _rethrowExceptions;
    }

    @Override
    protected void handleException(Throwable reason) {
        // With rethrowing on, runtime exceptions and errors propagate out of the task; checked
        // throwables match neither branch.
        if (!_rethrowExceptions) {
            super.handleException(reason);
        } else if (reason instanceof RuntimeException) {
            throw (RuntimeException) reason;
        } else if (reason instanceof Error) {
            throw (Error) reason;
        }
    }

    //===========<editor-fold defaultstate="collapsed" desc="Wait Cursor Logic">
    /**
     * Sets the enable state for wait cursor management.
     * 
     * When enabled, a wait cursor is shown if the event dispatch thread has
     * been busy for about a second.
     */
    public void setWaitCursorEnabled(final boolean enable) {
        // Calls from other threads are reposted to the dispatch thread, so the flag is only
        // written there, which is also where QueuePusher reads it.
        if (!isInThreadModel()) {
            invokeLater(new Runnable() {

                @Override
                public void run() {
                    setWaitCursorEnabled(enable);
                }
            });
        } else {
            _waitCursorEnabled = enable;
            if (!_waitCursorEnabled) {
                // Turning the feature off clears the deadline, so a cursor that is already shown
                // gets removed.
                notWaiting();
            }
        }
    }

    boolean isWaitCursorEnabled() {
        return _waitCursorEnabled;
    }

    private void notWaiting() {
        synchronized (_waitCursorLock) {
            _waitCursorEnableTime = Long.MAX_VALUE;
            if (_waitCursorInstalled) {
                // Only a shown cursor needs a followup here; with none shown, clearing the
                // deadline is enough.
                ensureFollowup(System.currentTimeMillis(), 0);
            }
        }
    }

    void waitingAfter(long timeNow, long timeWait) {
        synchronized (_waitCursorLock) {
            _waitCursorEnableTime = timeWait;
            // There are three cases. An overdue deadline with no cursor shown asks for the
            // earliest followup, 100 ms. A future deadline with the cursor shown also asks for
            // one, so the cursor comes down. Otherwise a followup is timed for the deadline, for
            // example 700 ms ahead.
            if (timeWait <= timeNow) {
                // already overdue: make sure the cursor gets installed soon
                if (!_waitCursorInstalled) {
                    ensureFollowup(timeNow, 0);
                }
            } else {
                if (_waitCursorInstalled) {
                    ensureFollowup(timeNow, 0);
                } else {
                    ensureFollowup(timeNow, (int) (timeWait - timeNow));
                }
            }
        }
    }

    private void ensureFollowup(long time, int delay) {
        // followups are never scheduled less than 100 ms ahead
        if (delay < WAIT_OFF_THRESHOLD) {
            delay = WAIT_OFF_THRESHOLD;
        }
        synchronized (_waitCursorLock) {
            // A run is scheduled only if it comes earlier than the one pending. With a run pending
            // at now+700, a 100 ms request schedules another one. A 900 ms request is dropped,
            // because the earlier run schedules again if the deadline is still ahead.
            if (_nextPendingFollowup > time + delay) {
                _nextPendingFollowup = time + delay;
                _followupPool.executeLater(_followupTask, delay);
            }
        }
    }

    void followup() {
        long now = System.currentTimeMillis();
        boolean oldWaitCursorInstalled;
        boolean newWaitCursorInstalled;
        synchronized (_waitCursorLock) {
            // Cleared first, so that any ensureFollowup from this point on, including the one
            // below, is not blocked by the run now in progress.
            _nextPendingFollowup = Long.MAX_VALUE;
            oldWaitCursorInstalled = _waitCursorInstalled;
            // The cursor is due once now reaches the deadline; the cleared value, Long.MAX_VALUE,
            // is never reached.
            newWaitCursorInstalled = now >= _waitCursorEnableTime;
            _waitCursorInstalled = newWaitCursorInstalled;
            // The deadline is still ahead, so another check is scheduled for the moment it
            // arrives.
            if (!newWaitCursorInstalled && _waitCursorEnableTime != Long.MAX_VALUE) {
                ensureFollowup(now, (int) (_waitCursorEnableTime - now));
            }
        }
        // The global cursor is changed outside the lock, and only when the state flips; null is
        // passed when the wait cursor is taken off.
        if (oldWaitCursorInstalled != newWaitCursorInstalled) {
            ManagedFrame.setGlobalCursor(newWaitCursorInstalled ? WAIT_CURSOR : null);
        }
    }
    //=============</editor-fold>
    private static final int WAIT_ON_THRESHOLD = 1000;
    /**
     * Minimum delay, in milliseconds, for any followup run.
     */
    private static final int WAIT_OFF_THRESHOLD = 100;
    private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
}
