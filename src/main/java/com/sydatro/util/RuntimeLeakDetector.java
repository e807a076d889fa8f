package com.sydatro.util;

import com.sydatro.log.LoggingContext;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * very crude tool that helps identify potential resource leaks in long-running
 * systems. callers declare instances that they expect to be garbage
 * collected; the detector watches, via WeakReferences, for evidence that
 * those instances are still reachable after several generations. enabled by
 * the "debug.leaks" system property.
 * 
 * an auxiliary service is provided for reporting listener-leaks.
 */
public class RuntimeLeakDetector {

    private LoggingContext log = LoggingContext.Factory.create(getClass());

    private final static RuntimeLeakDetector instance = new RuntimeLeakDetector();

    public static RuntimeLeakDetector getInstance() {
        return instance;
    }

    /**
     * At 5000 ms per generation, a survivor is reported as leaked after about 7 × 5 = 35 s. Full
     * GCs are requested once it has aged 3 generations, about 15 s.
     */
    private static final int GENERATION_AGE = 5000; // millis
    private static final int LEAKED_GENERATION = 7;
    private static final int FORCE_GC_GENERATION = 3;

    private static class Task implements Runnable {

        Task() {
        }

        public void run() {
            try {
                // The Task refers to the static instance. It first runs GENERATION_AGE ms after
                // construction, by which time the field is assigned.
                instance.advanceGenerations();
            }
            finally {
                // Rescheduling is in finally, so an exception in one pass does not stop detection.
                UnlimitedPoolExecutor.getInstance().executeLater(this,
                        GENERATION_AGE);
            }
        }

    }

    private RuntimeLeakDetector() {
        boolean isEnabled = getProperty("debug.leaks", "false")
                .equalsIgnoreCase("true");
        if (isEnabled) {
            _generations = new List[LEAKED_GENERATION];
            UnlimitedPoolExecutor.getInstance().executeLater(new Task(),
                    GENERATION_AGE);
        }
        else
            _generations = null;
    }

    public boolean isEnabled() {
        return _generations != null;
    }

    private static String getProperty(String key, String defaultValue) {
        try {
            return System.getProperty(key, defaultValue);
        }
        catch (SecurityException e) {
            return defaultValue;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    // one list of WeakReferences per generation; null when detection is
    // disabled.

    private final List[] _generations;

    ///////////////////////////////////////////////////////////////////////////

    /**
     * call the gcExpected method for all instances that should be gc-ed, as
     * soon as possible after they should no longer be used. in general, the
     * use of an indeterminate-lifetime cache will trigger false alarms, and
     * make the use of this detector harder.
     */
    public void gcExpected(Object expiredInstance) {
        if (_generations != null) {
            synchronized (_generations) {
                // New references always enter generation 0. The list is created lazily, because
                // advanceGenerations leaves the slot null.
                if (_generations[0] == null)
                    _generations[0] = new LinkedList();
                _generations[0].add(new WeakReference(expiredInstance));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * ages all generations by one, drops cleared references, forces a GC if
     * references have survived to FORCE_GC_GENERATION or beyond, and logs
     * instances that are still reachable after LEAKED_GENERATION generations
     * as likely leaks.
     */
    void advanceGenerations() {
        int advise = 0;
        List leaked = null;
        synchronized (_generations) {
            // The oldest list is taken out before the shift overwrites it. Each other list moves
            // one slot older.
            leaked = _generations[LEAKED_GENERATION - 1];
            System.arraycopy(_generations, 0, _generations, 1, (LEAKED_GENERATION - 1));

            _generations[0] = null;
        }

        // This scan runs outside the lock. gcExpected only touches slot 0, and the scan starts at
        // 1.
        for (int i = 1; i < LEAKED_GENERATION; i++) {
            List list = _generations[i];
            if (list != null) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    if (((WeakReference)iterator.next()).get() == null)
                        iterator.remove();
                    else if (i >= FORCE_GC_GENERATION)
                        advise++;
                }
                // Empty lists are released so that slots stay null until refilled.
                if (list.isEmpty())
                    _generations[i] = null;
            }
        }
        if (advise > 0) {
            log
                    .info("advanceGenerations: triggering full GC to try to reclaim "
                            + advise + " reference(s)");
            System.gc();
        }
        // The oldest references are checked after the GC request, so any it cleared are not
        // reported.
        if (leaked != null) {
            Iterator iterator = leaked.iterator();
            while (iterator.hasNext()) {
                Object o = ((WeakReference)iterator.next()).get();
                if (o != null) {
                    log.info("advanceGenerations: detected likely"
                            + " memory leak of " + o.getClass().getName()
                            + " instance @"
                            + Integer.toHexString(System.identityHashCode(o)));
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // listener/handler detection

    /**
     * prints a warning listing the number of listeners of each class in the
     * specified listener list. this does not detect leaks itself -- it's
     * simply an accounting job.
     */
    public <T> void reportListenerLeak(String method, List<T> listeners) {
        StringBuilder sb = new StringBuilder();
        sb.append("Warning: possible listener leak in ").append(method);
        sb.append("; listeners are: ");
        // The TreeMap orders the report by class string.
        Map<String, int[]> listenerClassCount = new TreeMap<String, int[]>();
        for (T listener : listeners) {
            int[] tmp = new int[] { 1 };
            // Each put replaces the count, and the previous total is added back. Three listeners
            // of one class give 3.
            int[] orig = listenerClassCount.put(listener.getClass().toString(),
                    tmp);
            if (orig != null)
                tmp[0] += orig[0];
        }
        for (Map.Entry<String, int[]> je : listenerClassCount.entrySet()) {
            sb.append(je.getValue()[0]).append(" x ").append(je.getKey());
            sb.append(", ");
        }
        // This removes the trailing ", ". With an empty list it instead trims ": " from the
        // header.
        sb.delete(sb.length() - 2, sb.length());
        System.out.println(sb);
    }

}
