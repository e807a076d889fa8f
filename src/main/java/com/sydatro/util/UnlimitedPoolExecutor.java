package com.sydatro.util;

import com.sydatro.log.Escalator;
import com.sydatro.log.LoggingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Simple unbounded thread pool, which tries to keep idle threads alive
 * for a while and reuse them for speed, but lets excess idle threads exit.
 * 
 *     <p>discardWorkers() makes every existing worker exit instead of taking
 *     further tasks, so later tasks run on fresh workers.
 */
public final class UnlimitedPoolExecutor extends AbstractExecutor
{
    private static final UnlimitedPoolExecutor instance = new UnlimitedPoolExecutor();
    public static UnlimitedPoolExecutor getInstance () {
        return instance;
    }
    
    /**
     * Parsed once at class load; a non-numeric property throws NumberFormatException and class
     * initialization fails.
     */
    static final int IDLE_TIMEOUT_MILLIS =
        Integer.parseInt(System.getProperty("mainpool.idle.timeout", "30000"));
    
    static final int MIN_AVAILABLE_WORKERS =
        Integer.parseInt(System.getProperty("mainpool.workers.min", "6"));
    
    static final int MAX_TASKS_PER_THREAD =
        Integer.parseInt(System.getProperty("mainpool.reuse.count", "500"));
    
    static final int CLEAN_SHUTDOWN_MILLIS =
        Integer.parseInt(System.getProperty("mainpool.clean.shutdown", "2000")); 
    
    private class Worker implements Runnable
    {
        private Runnable _initialTask;
        private Runnable _assignedTask;
        private final int _workerSerialNumber;
        /**
         * Set only through discard(), which is called from workerAvailable() and workerStillIdle()
         * on this worker's own thread.
         */
        private boolean _shouldQuit;
        
        Worker (Runnable task, int workerSerialNumber)
        {
            _initialTask = task;
            _workerSerialNumber = workerSerialNumber;
        }
        
        void discard ()
        {
            _shouldQuit = true;
        }
        
        private Runnable getTask ()
        {
            if (_initialTask != null) {
                Runnable task = _initialTask;
                _initialTask = null;
                return task;
            }
            
            // Either returns a queued task or parks this worker in _availableWorkers for execute()
            // to assign.
            Runnable task = workerAvailable(this, _workerSerialNumber);
            if (task != null) {
                return task;
            }
            
            // Wait for an assigned task; after each idle timeout the executor
            // decides whether this worker should quit.
            while (!_shouldQuit) {
                task = waitForAssignment();
                if (task != null) {
                    return task;
                }
                
                // May discard this worker, which ends the loop.
                workerStillIdle(this, _workerSerialNumber);
            }
            return null;
        }
        
        synchronized void assign (Runnable task)
        {
            // execute() assigns only a worker it removed from _availableWorkers under the pool
            // lock, so each parking gets at least one task.
            if (_assignedTask != null) {
                throw new IllegalStateException("worker is already assigned");
            }
            _assignedTask = task;
            notifyAll();
        }
        
        private synchronized Runnable waitForAssignment ()
        {
            // Checked before waiting, because assign() may have run and notified before this
            // thread got here.
            if (_assignedTask != null) {
                final Runnable task = _assignedTask;
                _assignedTask = null;
                return task;
            }
            
            try {
                wait(IDLE_TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt is treated like an idle timeout.
                LoggingContext.Factory.create(getClass(), this).warn("waitForAssignment: got interrupt while idle");
            }
            
            if (_assignedTask != null) {
                final Runnable task = _assignedTask;
                _assignedTask = null;
                return task;
            }
            return null;
        }
        
        public void run ()
        {
            // After this many tasks the thread exits, and execute() starts fresh workers as
            // needed.
            for (int i = 0; i < MAX_TASKS_PER_THREAD; i++) {
                Runnable task = getTask();
                if (task == null) {
                    return;
                }
                
                try {
                    task.run();
                } catch (Exception e) {
                    ExceptionUtil.handleExceptionOrLog(
                            e, LoggingContext.Factory.create(getClass(),this ));
                            
                } catch (Error e) {
                    final LoggingContext log = LoggingContext.Factory.create(getClass(), this);
                    ExceptionUtil.handleExceptionOrLog(e, log);
                    // An Error ends this thread. Exceptions are logged and the worker goes on.
                    log.error("run: terminating worker");
                    return;
                }
                // Keeps an interrupt raised by one task from reaching the next.
                Thread.interrupted();  // clear any stale interrupt status
            }
        }
        
        @Override
        public String toString ()
        {
            return "mainpool-thread-" + _workerSerialNumber;
        }
    }
    
    private final ArrayList<Worker> _availableWorkers = new ArrayList<Worker>();
    private final LinkedList<Runnable> _availableTasks = new LinkedList<Runnable>();
    private int _busyWorkers;
    private int _nextWorkerSerialNumber;
    private int _discardSerial;
    private boolean _shuttingDown;
    
    
    private UnlimitedPoolExecutor ()
    {
        ShutdownUtil.addShutdownHook(
                new Runnable()
                 {
                     public void run ()
                     { 
                         attemptCleanShutdown();
                     }
                 },
                 8 );
    }
    
    public void execute (Runnable task)
    {
        // The wrapped reference is what gets queued, so the later remove(task) finds the same
        // object.
        task = Escalator.wrap(task);
        
        Worker worker = null;
        
        // Try to reserve an available worker, otherwise queue the task.

        synchronized (this) {
            // After shutdown starts, tasks are dropped without running.
            if (_shuttingDown) {
                return;
            }
            
            final int wc = _availableWorkers.size();
            if (wc > 0) {
                // Taking the most recently parked worker leaves older ones idle long enough to
                // time out.
                worker = _availableWorkers.remove(wc - 1);
                ++_busyWorkers;
            } else {
                _availableTasks.addLast(task);
            }
        }
        
        if (worker != null) {
            worker.assign(task);
            return;
        }
        
        // Without delivering a worker, we put the task in the queue and then yield
        // to give a finishing worker the chance to pick it up from the queue.
        Thread.yield();
        
        // Now we see if we are still in the queue.  If we are then we are *not*
        // scheduled yet.  If we are not in the queue then someone must be
        // working on us.
        
        boolean wantThread = false;
        synchronized (this) {
            // If remove fails, a finishing worker already took the task in workerAvailable() and
            // stays busy for it.
            if (!_availableTasks.remove(task) || _shuttingDown) {
                return;
            }
            final int wc = _availableWorkers.size();
            if (wc > 0) {
                worker = _availableWorkers.remove(wc - 1);
            } else {
                wantThread = true;
                // The new worker runs this task first, then comes back for queued tasks.
                worker = new Worker(task, _nextWorkerSerialNumber++);
            }
            ++_busyWorkers;
        }
        
        if (wantThread) {
            final Thread thread = new Thread(worker, worker.toString());
            // Daemon, so pool threads never keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        } else {
            worker.assign(task);
        }
    }
    
    /**
     * Same as execute(); this pool never makes a task wait for a free thread.
     */
    public void executeUrgent(Runnable task)
    {
        execute(task);
    }
    
    @Override
    public Cancelable executeLater (Runnable task, int aboutwhen)
    {
        return super.executeLater(task, aboutwhen);
    }
    
    public synchronized void discardWorkers()
    {
        _availableWorkers.clear();
        // Workers with serials below this quit the next time they finish a task or reach an idle
        // timeout. Parked ones are dropped from the list now, so they only wait out their timeout.
        _discardSerial = _nextWorkerSerialNumber;
    }
    
    final Runnable workerAvailable (Worker worker, int workerSerialNumber)
    {
        // Hands the worker a queued task, or parks it among the available
        // workers, or discards it when shutting down or discarded.
        boolean wasNotDiscarded;
        
        Runnable task;
        synchronized (this) {
            if (_shuttingDown || workerSerialNumber < _discardSerial) {
                --_busyWorkers;
                wasNotDiscarded = false;
                task = null;
            } else if (_availableTasks.isEmpty()) {
                --_busyWorkers;
                _availableWorkers.add(worker);
                wasNotDiscarded = true;
                task = null;
            } else {
                wasNotDiscarded = true;
                task = _availableTasks.removeFirst();
            }
        }
        
        if (!wasNotDiscarded) {
            worker.discard();
        }
        return task;
    }
    
    final void workerStillIdle (Worker worker, int workerSerialNumber)
    {
        // Called after a worker's idle timeout: it is discarded when shutting
        // down or discarded, or when more than MIN_AVAILABLE_WORKERS are idle.
        boolean wasDiscarded = false;
        synchronized (this) {
            if (_shuttingDown || workerSerialNumber < _discardSerial) {
                wasDiscarded = true;
            } else if (_availableWorkers.size() <= MIN_AVAILABLE_WORKERS){
                wasDiscarded = false;
            } else if (_availableWorkers.remove(worker)) {
                wasDiscarded = true;
            } else {
                // Already reserved by execute(); a task is on its way.
                wasDiscarded = false;
            }
        }
        if (wasDiscarded) {
            worker.discard();
        }
    }
    
    @Override
    public Collection<Runnable> cancelAll()
    {
        return super.cancelAll();
    }
    
    void attemptCleanShutdown()
    {
        synchronized (this) {
            // From here execute() drops tasks and returning workers are discarded.
            _shuttingDown = true;
        }
        
        final long windowStart = System.currentTimeMillis();
        long now = windowStart;
        do {
            synchronized (this) {
                if (_busyWorkers > 0) {
                    try {
                        // Waits only for what is left of the window. Example: with 2000 ms and
                        // 1500 ms gone, it waits 500. The loop condition keeps this positive,
                        // never wait(0).
                        wait((windowStart + CLEAN_SHUTDOWN_MILLIS) - now);
                    } catch (InterruptedException e) {
                        // keep waiting until the window closes
                    }
                }
                
                if (_busyWorkers == 0) {
                    return;
                }
            }
            now = System.currentTimeMillis();
        } while (now < windowStart + CLEAN_SHUTDOWN_MILLIS);
        
        LoggingContext.Factory.create(getClass())
                .info("attemptCleanShutdown: giving up waiting for running tasks to complete");
    }
    
}
