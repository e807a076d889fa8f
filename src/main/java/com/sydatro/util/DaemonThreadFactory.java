/*
 * Delegates thread creation to the default thread factory, keeping its naming and thread group,
 * and marks each new thread daemon before returning it unstarted.
 */
package com.sydatro.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A ThreadFactory whose threads are daemon threads, so they do not keep the VM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final ThreadFactory factory = Executors.defaultThreadFactory();

    public Thread newThread(Runnable r) {
        Thread t = factory.newThread(r);
        t.setDaemon(true);
        return t;
    }

}
