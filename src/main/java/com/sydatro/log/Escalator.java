/*
 * Remaps log severities per thread. create attaches an escalator to a ThreadLocal set, applyAll
 * passes a severity through every attached escalator in HashSet iteration order, and end detaches
 * it. wrap copies the current thread's set into a Runnable, which attaches those escalators on the
 * thread that runs it and detaches them afterwards.
 */
package com.sydatro.log;

import java.util.HashSet;
import java.util.Set;

public class Escalator {

    private final static ThreadLocal<Set<Escalator>> localOverrides = new ThreadLocal<Set<Escalator>>();

    private final LoggingContext.Severity _fromSeverity, _toSeverity;
    private final boolean _up;

    static Escalator create(LoggingContext.Severity aFromSeverity, LoggingContext.Severity aToSeverity) {
        return attachToCurrentThread(new Escalator(aFromSeverity, aToSeverity));
    }

    Escalator(LoggingContext.Severity aFromSeverity, LoggingContext.Severity aToSeverity) {
        _fromSeverity = aFromSeverity;
        _toSeverity = aToSeverity;
        // Fixes the direction once. Raising from a lower to a higher severity moves anything at or
        // above from and below to up to to; lowering moves anything at or below from and above to
        // down to to; all other severities pass through unchanged.
        _up = _toSeverity.compareTo(_fromSeverity) > 0;
    }

    public void end() {
        detachFromCurrentThread(this);
    }

    LoggingContext.Severity apply(LoggingContext.Severity aSeverity) {
        if (_up) {
            if (aSeverity.compareTo(_fromSeverity) >= 0
                    && aSeverity.compareTo(_toSeverity) < 0) {
                return _toSeverity;
            }
        } else {
            if (aSeverity.compareTo(_fromSeverity) <= 0
                    && aSeverity.compareTo(_toSeverity) > 0) {
                return _toSeverity;
            }
        }
        return aSeverity;
    }

    static Escalator attachToCurrentThread(Escalator aEsc) {
        Set<Escalator> set = localOverrides.get();
        // The set is created only when the first escalator is attached.
        if (set == null) localOverrides.set(set = new HashSet<Escalator>());
        set.add(aEsc);
        return aEsc;
    }
    
    static void detachFromCurrentThread(Escalator aEsc) {
        Set<Escalator> set = localOverrides.get();
        if (set != null) {
            set.remove(aEsc);
            // The ThreadLocal entry is removed once the set is empty, so an idle thread keeps no
            // empty set, and wrap and applyAll see null again.
            if (set.isEmpty()) localOverrides.remove();
        }
    }

    static LoggingContext.Severity applyAll(LoggingContext.Severity aSeverity) {
        Set<Escalator> set = localOverrides.get();
        if (set != null) {
            for (Escalator esc : set) {
                aSeverity = esc.apply(aSeverity);
            }
        }
        return aSeverity;
    }

    public static Runnable wrap(Runnable aRunnable) {
        Set<Escalator> set = localOverrides.get();
        // With no escalators on this thread, the runnable is returned as it was, without a
        // wrapper.
        return set == null ? aRunnable : new EscalatedRunnable(aRunnable, set);
    }

    private static class EscalatedRunnable implements Runnable {
        private final Runnable _runnable;
        private final Set<Escalator> _inherited;
        EscalatedRunnable(Runnable aRunnable, Set<Escalator> aInherited) {
            _runnable = aRunnable;
            // Copying takes a snapshot, so attaching or ending escalators on the creating thread
            // later does not change what the task inherits.
            _inherited = new HashSet<Escalator>(aInherited);
        }

        public void run() {
            try {
                for (Escalator esc : _inherited) {
                    Escalator.attachToCurrentThread(esc); 
                }
                _runnable.run();
            } finally {
                // Detaching in finally removes the inherited escalators even if the task throws,
                // so they do not stay on a pooled thread.
                for (Escalator esc : _inherited) {
                    Escalator.detachFromCurrentThread(esc); 
                }
            }
        }
    }
}
