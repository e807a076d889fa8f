/*
 * Contract for running tasks now, urgently or after a delay in milliseconds, cancelling pending
 * tasks and exposing a shared Timer.
 */
package com.sydatro.util;

import java.util.Collection;
import java.util.Timer;

public interface Executor
{
    void execute(Runnable r);
    void executeUrgent(Runnable r);
    Cancelable executeLater(Runnable r, int delayMillis);
    Collection<Runnable> cancelAll();
    Timer getSharedTimer();
}
