package com.sydatro.client;

import com.sydatro.util.ExceptionUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of logon hooks for a Session. A hook added while the Session is not
 * logged in is run once the Session logs in; a hook added while logged in is
 * scheduled right away. Once a hook has been run, it is removed.
 */
public class LogonHooks {
  private final Session _session;
  /**
   * Insertion order sets the run order, and a hook added twice is held only once.
   */
  private final Set<Runnable> _hooks = new LinkedHashSet<>();

  // Package private - no other way to get one.
  LogonHooks(Session session) {
    _session = session;
  }

  /**
   * Add a logon hook with the semantics specified by the class comment.
   * Immediately schedule the hook if we are currently logged in.
   */
  public void addLogonHook(Runnable hook) {
    // The session's lock is taken first, in the order SessionImpl.handleSessionAuthenticated takes both.
    synchronized (_session) {
      synchronized (this) {
        // Logged in means both an active connection and principals are present.
        if (_session.getActiveConnection() == null || _session.getPrincipals() == null) {
          _hooks.add(hook);
        } else {
          _session.invokeLater(hook);
        }
      }
    }
  }

  public synchronized void removeLogonHook(Runnable hook) {
    _hooks.remove(hook);
  }

  /** Run the hooks - may be invoked multiple times. */
  void runHooks() {
    Runnable[] hooks;
    // Snapshot and clear under the lock, then run outside it. Hooks can then add or remove hooks,
    // and ones added meanwhile wait for the next call.
    synchronized (this) {
      hooks = _hooks.toArray(new Runnable[0]);
      _hooks.clear();
    }
    for (Runnable hook: hooks) {
      try {
        hook.run();
      } catch (Throwable e) {
        ExceptionUtil.handleExceptionOrPrintOOPS(e);
      }
    }
  }
}
