package com.sydatro.client;

import com.sydatro.util.Executor;
import com.sydatro.util.LimitedPoolExecutor;

import java.util.Collection;

/**
 * Support class for {@link ThreadModel} implementations based on an underlying
 * {@link Executor}.
 * Tasks are run one at a time through a single-slot pool on the target
 * executor.
 */
public class ExecutorThreadModel extends AbstractThreadModel {
  private final String _name;

  private final LimitedPoolExecutor _ourExecutor;

  private boolean _closed;

  /**
   * Constructor. Activities to be executed in the thread model will be
   * executed against the given {@link Executor}.
   */
  public ExecutorThreadModel(Executor ex, String name) {
    _name = name;
    // One slot with a limit of one, so tasks run one at a time on the target executor.
    _ourExecutor = new LimitedPoolExecutor(1, 1, ex);
  }

  /** Return true iff this instance has been closed. */
  public synchronized boolean isClosed() {
    return _closed;
  }

  /** Close this instance, cancelling pending tasks. */
  public synchronized void close() {
    // invoke methods share this lock, so nothing is queued between the flag and the cancel.
    // Afterwards both invoke methods throw IllegalStateException.
    _closed = true;
    cleanupTasks(_ourExecutor.cancelAll());
    interruptProcessingThread();
  }

  /**
   * Hook for tasks cancelled on close; does nothing by default.
   */
  protected void cleanupTasks(Collection cancelled) {
  }

  // ThreadModel

  public synchronized void invokeUrgent(Runnable r) {
    if (_closed) {
      throw new IllegalStateException("ExecutorThreadModel already closed");
    }
    _ourExecutor.executeUrgent(wrap(r, 0));
  }

  public synchronized void invokeLater(Runnable r, int delay) {
    // The argument check comes first, so Integer.MAX_VALUE is rejected even on a closed instance.
    if (delay == Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "milliDelay should be less than Integer.MAX_VALUE");
    }
    if (_closed) {
      throw new IllegalStateException("ExecutorThreadModel already closed");
    }
    _ourExecutor.executeLater(wrap(r, delay), delay);
  }

  /**
   * Return the target Executor.
   */
  public Executor getTargetExecutor() {
    return _ourExecutor.getTargetExecutor();
  }

  public String toString() {
    return _name;
  }
}
