/*
 * Runs registered Runnable cleanup tasks in ordered rounds 0 through 9, either from exit or from
 * one JVM shutdown hook that is installed when the first hook is added. Each round keeps an
 * identity-keyed set of hooks. runHooks runs at most once: it starts every hook of a round on its
 * own thread, waits for all of them, then moves to the next round. Once shutdown starts,
 * currentRound marks the round in progress, and hooks may be added only to later rounds, which are
 * still picked up.
 */
package com.sydatro.util;

import java.util.HashSet;
import java.util.Set;

public class ShutdownUtil {

	private ShutdownUtil() {}

	
	/**--------------------------------------------------------------------------*
	 * shutdown hooks
	 *--------------------------------------------------------------------------**/
  
	public static final int  FIRST_ROUND            = 0;
	public static final int  DEFAULT_ROUND          = 4;
	public static final int  LAST_ROUND             = 9;
	private static final Set<HookWrapper>[] hooks   = new Set[LAST_ROUND + 1];
	/**
	 * -1 until runHooks starts; after that, the round being run, guarded by the class lock.
	 */
	private static       int                currentRound = -1;

	private static class HookWrapper {
		public final Runnable hook;
		HookWrapper(Runnable _hook) { hook = _hook; }
		/**
		 * Identity hashing and == keep two distinct Runnables apart even when their own equals
		 * says they match, so the same instance is one hook per round.
		 */
		public int hashCode() { return System.identityHashCode(hook); }
		public boolean equals(Object other) {
			if (!(other instanceof HookWrapper)) return false;
			return ((HookWrapper)other).hook == hook;
		}
	}
  
	static public synchronized void addShutdownHook(Runnable task, int round) {
		HookWrapper wrapper = new HookWrapper(task);
		if (round < 0 || round > LAST_ROUND)
			throw new IllegalArgumentException("Shutdown round must be between 0 and " + LAST_ROUND);
		// Example: while round 4 runs, adding to round 4 throws, but adding to round 5 is accepted
		// and that hook will still run.
		if (round <= currentRound)
			throw new IllegalStateException("During shutdown round "
				+ currentRound + " you may only add new hooks to round "
				+ (currentRound+1) + " or later.");
		Set<HookWrapper> round_set = hooks[round];
		if (round_set == null) {
			round_set = new HashSet<HookWrapper>();
			hooks[round] = round_set;
		}
		if (round_set.contains(wrapper))
			throw new IllegalArgumentException("Hook previously registered");
		round_set.add(wrapper);
		installSystemShutdownHook();
	}

	static public synchronized void removeShutdownHook(Runnable task) {
		HookWrapper wrapper = new HookWrapper(task);
		for (Set<HookWrapper> round_set : hooks)
			if (round_set != null)
				round_set.remove(wrapper);
	}
  
	static public void exit(int statusCode) {
		// Hooks run on this thread before exit; the JVM hook that exit then triggers finds
		// currentRound set and returns.
		runHooks();
		Runtime.getRuntime().exit(statusCode);
	}
  
	static public void exitFromNewThread(final int statusCode) {
		Runnable nar = new Runnable() {
				public void run() { exit(statusCode); }
		};
		// The caller returns at once; the hooks and the exit run on this new thread.
		Thread t = new Thread(nar, "ShutdownUtil exit thread");
		t.start();
	}

	static private void runHooks() {
		// Hooks run only once; the lock is held only while taking each
		// round's hooks, not while waiting for them to complete.
		synchronized (ShutdownUtil.class) {
			// A second caller, such as the JVM hook after exit, returns at once without waiting
			// for the hooks to finish.
			if (currentRound >= 0)
				return;
			currentRound = FIRST_ROUND;
		}
		for (int round = FIRST_ROUND; round < hooks.length; round++) {
			HookWrapper[] wrappers;
			synchronized (ShutdownUtil.class) {
				currentRound = round;
				if (hooks[round] == null || hooks[round].isEmpty())
					continue;
				wrappers = hooks[round].toArray(new HookWrapper[0]);
				// Clearing under the lock means each hook runs once; removing it afterwards has no
				// effect.
				hooks[round].clear();
			}
			Thread[] threads = new Thread[wrappers.length];
			for (int i = 0; i < wrappers.length; i++) {
				String name = "ShutdownUtil round " + round + ": " + wrappers[i].hook;
				threads[i] = new Thread(wrappers[i].hook, name);
				threads[i].start();
			}
			for (Thread thread : threads)
				try { thread.join(); }
				catch (InterruptedException ie) { /* No action */ }
		}
	}

	static private Thread systemShutdownHook = null;
  
	static synchronized private void installSystemShutdownHook() {
		if (systemShutdownHook != null)
			return;
		Runnable systemShutdownTask = new Runnable() {
			public void run() {
				try { runHooks(); }
				catch (Throwable ex) {
					System.err.println("SystemShutdownHook failed:");
					ex.printStackTrace(System.err);
				}
			}
		};
		systemShutdownHook = new Thread(
			systemShutdownTask, "ShutdownUtil system shutdown thread");
		try {
			Runtime.getRuntime().addShutdownHook(systemShutdownHook);
		} catch (SecurityException e) {
			System.err.println("shutdownHook permission not available; this"
				+ " application must call ShutdownUtil.exit instead of"
				+ " System.exit for proper cleanup.");
		}
	}

}
