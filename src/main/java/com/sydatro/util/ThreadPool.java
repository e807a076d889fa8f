/*
 * Hands each task to the shared UnlimitedPoolExecutor instance, which decides when it runs.
 */
package com.sydatro.util;

/**
 * Runs tasks on the shared unlimited general-purpose executor.
 */
public class ThreadPool {

  private ThreadPool() { }

  /**
   * Executes the given task, preferably asynchronously.
   */
  public static void run(Runnable r) {
    UnlimitedPoolExecutor.getInstance().execute(r);
  }

}
