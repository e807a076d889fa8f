/*
 * Runs posted tasks one at a time, in order, on a single daemon thread that drains a queue. A
 * delayed task waits on a shared daemon Timer and is then put onto the same queue, unless the
 * queue has been closed by then. When the sequential.thread.model property is true, the static
 * initializer builds one shared instance. Every instance created after it has no thread of its own
 * and forwards invokeLater and isInThreadModel to it. close closes the queue and interrupts the
 * thread, which then leaves its loop.
 */
package com.sydatro.client;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.AbstractTimerTask;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.Queue;

import java.util.Timer;

/**
 * A thread model that runs posted tasks on a single internal thread.
 * It has no relationship with Swing or the AWT event dispatch thread.
 */
public class SingleThreadModel extends AbstractThreadModel {

    /**
     * Set when the sequential.thread.model system property is true; instances
     * created afterwards have no processing thread of their own.
     */
    private static SingleThreadModel sharedThreadModel;
    private final static Timer sharedTimer;
    private final LoggingContext log = LoggingContext.Factory.create(getClass(), this);

    static {
        // The shared instance is built while sharedThreadModel is still null, so its own
        // constructor takes the branch that starts a thread.
        if (Boolean.parseBoolean(System.getProperty("sequential.thread.model"))) {
            sharedThreadModel = new SingleThreadModel("sharedThreadModel");
            LoggingContext.Factory.create(SingleThreadModel.class).warn("<clinit>: sequential worker dispatch enabled");
        } else {
            sharedThreadModel = null;
        }
        // One daemon Timer serves all instances, so pending delayed tasks never keep the JVM
        // alive.
        sharedTimer = new Timer(SingleThreadModel.class.getSimpleName() + "-shared-timer", true);
    }
    private final Queue<Runnable> _queue = new Queue<Runnable>();
    private final Thread _processingThread;

    public SingleThreadModel() {
        this(null);
    }

    public SingleThreadModel(String name) {
        if (sharedThreadModel == null) {
            String threadName = name;
            if (threadName == null) {
                threadName = SingleThreadModel.class.getSimpleName();
                threadName += "@" + Integer.toHexString(hashCode());
            }
            // A daemon thread, so an idle model does not hold the JVM open.
            _processingThread = new Thread(new ProcessQueue(_queue, name), threadName);
            _processingThread.setDaemon(true);
            _processingThread.start();
        } else {
            _processingThread = null;
        }
    }

    /**
     * Closes the queue and interrupts the processing thread.
     */
    public void close() {
        _queue.close();
        try {
            // The interrupt is skipped when close runs on the processing thread itself, for
            // example from inside a queued task.
            if (_processingThread != Thread.currentThread() && _processingThread != null) {
                _processingThread.interrupt();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public void invokeLater(Runnable r, final int milliDelay) {
        if (log.isDebugEnabled()) {
            log.debugCall("invokeLater", r, milliDelay);
        }
        if (_processingThread == null) {
            sharedThreadModel.invokeLater(r, milliDelay);
            return;
        }
        final Runnable wrappedTask = wrap(r, milliDelay);
        // A zero or negative delay enqueues the task directly. The timer path only moves the task
        // onto the queue once its delay has passed, so delayed tasks take their place in line by
        // firing time.
        if (milliDelay <= 0) {
            _queue.put(wrappedTask);
        } else if (milliDelay == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("milliDelay should be less than Integer.MAX_VALUE");
        } else {
            sharedTimer.schedule(new AbstractTimerTask() {

                @Override
                public void runImpl() {
                    // A task whose timer fires after close is dropped instead of being put on a
                    // closed queue.
                    putIfNotClosed(wrappedTask);
                }
            }, milliDelay);
        }
    }

    void putIfNotClosed(Runnable task) {
        if (!_queue.isClosed()) {
            _queue.put(task);
        }
    }

    @Override
    public synchronized boolean isInThreadModel() {
        // An instance without its own thread answers for the shared instance's thread.
        if (_processingThread == null) {
            return sharedThreadModel.isInThreadModel();
        } else {
            return Thread.currentThread() == _processingThread;
        }
    }
    
    private static class ProcessQueue implements Runnable {
        
        private final LoggingContext log;
        private final Queue<Runnable> _queue;

        ProcessQueue(Queue<Runnable> queue, String name) {
            log = LoggingContext.Factory.create(ProcessQueue.class, name);
            _queue = queue;
        }

        /**
         * Runs queued tasks until the queue is closed.
         */
        @Override
        public void run() {

            log.debugCall("run");

            while (true) {
                Runnable nextRunnable;
                try {
                    // An interrupt while waiting ends the loop only if the queue has been closed.
                    // Otherwise it is ignored and the loop waits again.
                    nextRunnable = _queue.get();
                } catch (InterruptedException ex) {
                    if (_queue.isClosed()) {
                        log.debug("run: finishing");
                        return;
                    }
                    continue;
                }

                try {
                    // A failing task is handed to the exception handler, so one bad task does not
                    // stop the thread.
                    nextRunnable.run();
                } catch (Throwable t) {
                    ExceptionUtil.handleExceptionOrLog(t, log);
                }
            }
        }
    }
}
