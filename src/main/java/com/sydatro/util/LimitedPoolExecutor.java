package com.sydatro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Executes tasks via a target Executor, up to a concurrency limit.
 * <p>
 * Normal tasks run with at most <code>maxConcurrency</code> at a time; urgent
 * tasks may raise the total up to <code>maxUrgentConcurrency</code>.  When the
 * target executor is an {@link UnlimitedPoolExecutor}, each worker handles
 * several tasks before finishing.</p><p>
 * The single-arg constructor uses {@link UnlimitedPoolExecutor#getInstance()}
 * as the target executor.</p>
 */
public class LimitedPoolExecutor extends AbstractExecutor {
    private class Worker implements Runnable {
        Worker() {
        }

        public void run() {
            try {
                // This one-element array acts as an out parameter: getTask records which counter
                // the later taskFinished call must decrement.
                final boolean[] urgentFlag = new boolean[1];
                // Each worker handles up to _maxTasksPerWorker tasks before finishing.
                for (int i = _maxTasksPerWorker - 1; i >= 0; i--) {
                    final Runnable tind = getTask(urgentFlag);
                    if (tind == null) {
                        // this is normal behavior -- we are just done
                        return;
                    }
                    try {
                        tind.run();
                    }
                    finally {
                        // This sits in finally so the pending count drops even when the task
                        // throws. Otherwise its concurrency slot would stay taken.
                        taskFinished(urgentFlag[0]);
                    }
                }
            }
            finally {
                // This runs even on an exception, so _workerCount falls and checkQueue can start a
                // replacement while tasks remain queued.
                workerFinished();
            }
        }
    }

    private final LinkedList<Runnable> _queue = new LinkedList<Runnable>();
    private final LinkedList<Runnable> _urgentQueue = new LinkedList<Runnable>();
    private final int _maxConcurrency;
    private final int _maxUrgentConcurrency;
    private final Executor _targetExecutor;
    private final int _maxTasksPerWorker;
    private int _workerCount;
    private int _pendingTasks;
    private int _pendingUrgentTasks;

    /**
     * Constructs an instance with the given number of max concurrency
     * and max urgent-task concurrency.
     *
     * @param maxConcurrency      max concurrency of this executor; must be positive.
     * @param maxUrgentConcurrency max concurrency of urgent tasks.
     *                            Must be &gt;= <code>maxConcurrency</code>.
     * @param targetExecutor      executes tasks on behalf of this LimitedPoolExecutor.
     */
    public LimitedPoolExecutor(final int maxConcurrency,
                               final int maxUrgentConcurrency,
                               final Executor targetExecutor) {
        super(targetExecutor.getSharedTimer());
        if (maxConcurrency <= 0)
            throw new IllegalArgumentException("maxConcurrency should positive, was " + maxConcurrency);
        if (maxUrgentConcurrency < maxConcurrency)
            throw new IllegalArgumentException("maxUrgentConcurrency must be >= maxConcurrency");
        _maxConcurrency = maxConcurrency;
        _maxUrgentConcurrency = maxUrgentConcurrency;
        _targetExecutor = targetExecutor;
        // Workers on an UnlimitedPoolExecutor take up to 1000 tasks each. On any other target,
        // each submitted worker runs exactly one task.
        _maxTasksPerWorker = (targetExecutor instanceof UnlimitedPoolExecutor) ? 1000 : 1;
    }

    /**
     * Constructs an instance with the given number of max concurrency,
     * using an unlimited executor.
     *
     * @param maxConcurrency max concurrency of this executor
     */
    public LimitedPoolExecutor(final int maxConcurrency) {
        // The default urgent limit is maxConcurrency times 1.5, rounded up. For example, 4 gives
        // 13 / 2 = 6 and 1 gives 2, so it stays at or above maxConcurrency.
        this(maxConcurrency,
             (maxConcurrency * 3 + 1) / 2,
             UnlimitedPoolExecutor.getInstance());
    }

    public synchronized void execute(final Runnable th) {
        _queue.addLast(th);
        checkQueue();
    }

    public synchronized void executeUrgent(final Runnable th) {
        _urgentQueue.addLast(th);
        checkQueue();
    }

    @Override
    public synchronized Collection<Runnable> cancelAll() {
        final Collection<Runnable> back = super.cancelAll();
        // This returns the superclass's tasks plus every queued task no worker has taken. Running
        // tasks and the pending counts are left untouched.
        final ArrayList<Runnable> out = new ArrayList<Runnable>(back.size() + _queue.size() + _urgentQueue.size());
        out.addAll(back);
        out.addAll(_queue);
        out.addAll(_urgentQueue);
        _queue.clear();
        _urgentQueue.clear();
        return out;
    }

    synchronized Runnable getTask(final boolean[] urgentFlag) {
        // Urgent tasks are served first. If urgent work is waiting but the total limit is reached,
        // null is returned even when normal tasks are queued, and the worker ends.
        if (!_urgentQueue.isEmpty()) {
            if (_pendingTasks + _pendingUrgentTasks < _maxUrgentConcurrency) {
                _pendingUrgentTasks++;
                urgentFlag[0] = true;
                return _urgentQueue.removeFirst();
            }
        } else if (!_queue.isEmpty()) {
            // Normal tasks must fit under both limits, while urgent tasks only need to fit under
            // the total limit.
            if ((_pendingTasks + _pendingUrgentTasks < _maxUrgentConcurrency) &&
                (_pendingTasks < _maxConcurrency)) {
                _pendingTasks++;
                urgentFlag[0] = false;
                return _queue.removeFirst();
            }
        }
        return null;
    }

    synchronized void taskFinished(final boolean urgent) {
        if (urgent) {
            _pendingUrgentTasks--;
        } else {
            _pendingTasks--;
        }
    }

    /**
     * Counts worker after completion.  Checks for more work to do.
     */
    synchronized void workerFinished() {
        _workerCount--;
        checkQueue();
    }

    private void checkQueue() {
        final int maxWorkers;
        // Pending tasks count toward the worker target because their workers still exist. For
        // example, with maxConcurrency 4, one queued task and two running gives min(4, 3) = 3
        // workers.
        if (!_urgentQueue.isEmpty() || _pendingUrgentTasks != 0) {
            // we have urgent tasks to process, so we can use that many workers
            maxWorkers = Math.min(_maxUrgentConcurrency,
                                  _queue.size() + _urgentQueue.size() +
                                  _pendingTasks + _pendingUrgentTasks);
        } else {
            maxWorkers = Math.min(_maxConcurrency,
                                  _queue.size() + _pendingTasks);
        }
        // Every caller holds the lock. The count is raised before submission, so it already
        // includes workers that have not started yet.
        while (_workerCount < maxWorkers) {
            _workerCount++;
            _targetExecutor.execute(new Worker());
        }
    }

    public Executor getTargetExecutor() {
        return _targetExecutor;
    }

    public int getMaxConcurrency() {
        return _maxConcurrency;
    }

    public int getMaxUrgentConcurrency() {
        return _maxUrgentConcurrency;
    }


}
