package com.sydatro.client;

import com.sydatro.client.net.TransportFeatures;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.StringUtil;
import com.sydatro.util.UnlimitedPoolExecutor;

import java.io.EOFException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This thread runs during the period when a Session has begun connecting to a
 * server, but
 * has not yet determined whether or not the connection attempt is successful.
 * There is one instance
 * of this thread per attempted connection, i.e. the thread will not re-try any
 * failed connection
 * attempts.
 */
class ConnectThread extends Thread {
  private final LoggingContext log = LoggingContext.Factory.create(getClass(),
      this);
  private final SessionImpl _owner;
  private final Connection.Factory _connectionFactory;
  private final String _url;
  private final boolean _followRedirect;

  /**
   * Constructor.
   *
   * @param owner
   *          The SessionImpl to whose Session this instance is related.
   * @param connectionFactory
   *          The Connection.Factory instance to use.
   * @param url
   *          The URL to which to connect.
   * @param followRedirect
   *          Whether to follow a redirect announced in the server's Hello.
   */
  ConnectThread(SessionImpl owner, Connection.Factory connectionFactory,
      String url, boolean followRedirect) {
    super("Connecting to " + url);
    // Daemon, so a pending connect attempt never keeps the JVM alive.
    setDaemon(true);
    _owner = owner;
    _connectionFactory = connectionFactory;
    _url = url;
    _followRedirect = followRedirect;
  }

  /**
   * Execute an operation with a timeout.
   *
   * @param timeoutMs
   *          The number of milliseconds to wait for the operation to complete.
   * @param op
   *          The operation.
   */
  private <T> T runWithTimeout(long timeoutMs, final Callable<T> op)
      throws Exception {
    // done is both the flag and the monitor shared with the pooled task. Once it is set, a task
    // that has not started yet returns without calling op.
    final boolean done[] = new boolean[] { false };
    final AtomicReference failure = new AtomicReference(), opThread = new AtomicReference();
    final AtomicReference res = new AtomicReference();

    UnlimitedPoolExecutor.getInstance().execute(new Runnable() {
      public void run() {
        // The caller may already have timed out before the pool ran this task; in that case op is
        // skipped.
        synchronized (done) {
          if (done[0])
            return;
        }
        // Recorded so the finally block below can interrupt an op still running after a timeout.
        opThread.set(Thread.currentThread());
        try {
          res.set(op.call());
        } catch (Throwable t) {
          failure.set(t);
        }
        opThread.set(null);
        synchronized (done) {
          done[0] = true;
          done.notifyAll();
        }
      }

      public String toString() {
        return timeoutMs + "ms timeout on " + op;
      }
    });
    try {
      // A timeout is reported as InterruptedException. The seconds in the message use integer
      // division, so 10000 ms reads "10 seconds" and 1500 ms reads "1 seconds".
      if (!waitFor(timeoutMs, done)) {
        throw new InterruptedException(op
            + " did not complete in " + (timeoutMs / 1000L) + " seconds");
      }
      maybeThrow((Throwable) failure.get());
      return (T) res.get();
    } finally {
      // Set on every path, including success and timeout, so a task that starts late skips op.
      synchronized (done) {
        done[0] = true;
      }
      maybeInterrupt((Thread) opThread.get());
    }
  }

  /**
   * Wall-clock wait on done's monitor. The remaining time is recomputed after every wake, because
   * wait can return early. Returns true only if done[0] was set. A timeout of zero or less returns
   * false unless done is already set.
   */
  boolean waitFor(long timeoutMs, boolean done[]) throws Exception {
    long now = System.currentTimeMillis();
    synchronized (done) {
      while (!done[0]) {
        long elapsed = System.currentTimeMillis() - now;
        if (elapsed >= timeoutMs) {
          return false;
        }
        done.wait(timeoutMs - elapsed);
      }
      return true;
    }
  }

  /**
   * Exceptions are rethrown as they are; any other Throwable is cast to Error.
   */
  private void maybeThrow(Throwable t) throws Exception {
    if (t != null) {
      if (t instanceof Exception)
        throw ((Exception) t);
      throw ((Error) t);
    }
  }

  private void maybeInterrupt(Thread opThread) {
    if (opThread != null) {
      // Best effort: a failure to interrupt is ignored.
      try {
        opThread.interrupt();
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Attempt to create a Connection.
   */
  private Connection createConnection(final String url) throws Exception {
    log.debugCall("createConnection");
    // Creating the connection may take at most 10 seconds.
    return runWithTimeout(10000L, new Callable<Connection>() {
      public Connection call() throws Exception {
        return _connectionFactory.createConnection(url);
      }

      public String toString() {
        return "connecting to " + url;
      }
    });
  }

  /**
   * Wait for the server to send us a {@link Connection.Hello}; used to determine
   * when the server has accepted our connection attempt.
   */
  private Connection.Hello waitForHello(Connection conn) throws Exception {
    // Only the first bundle counts, because the listener removes itself at once. Anything but a
    // single Hello leaves the result null, and null is returned unless the connection closes.
    log.debugCall("waitForHello", "..");
    final boolean[] done = new boolean[] { false };
    final AtomicReference res = new AtomicReference(), fail = new AtomicReference();
    conn.setConversationListener(new Connection.ConversationListener() {
      public void conversationBundleArrived(Connection cxn, Connection.ConversationItem[] items,
          SplitTimeLog stl) {
        cxn.setConversationListener(null);
        if (items.length == 1 && items[0] instanceof Connection.Hello) {
          Connection.Hello hello = (Connection.Hello)items[0];
          res.set(hello);
        } else {
          for (int i = 0; i < items.length; ++i) {
            log.info("waitForHello: expected a Connection.Hello, got "
                + StringUtil.getShortClassNameForInstance(items[i]));
          }
        }
        synchronized (done) {
          done[0] = true;
          done.notifyAll();
        }
      }
    });
    Connection.CloseListener closeListener = new Connection.CloseListener() {
      public void connectionClosed(Connection conn) {
      }

      public void connectionClosing(Connection conn, Throwable cause) {
        // compareAndSet keeps the first close cause. A null cause becomes EOFException so
        // maybeThrow still fails the attempt.
        fail.compareAndSet(null, (cause != null) ? ((Object) cause) : ((Object) new EOFException()));
        synchronized (done) {
          done[0] = true;
          done.notifyAll();
        }
      }
    };
    // Fires at once if a close is already in progress, so a close that began before registration
    // is still seen.
    conn.addOrFireCloseListener(closeListener);
    // The server must answer within 15 seconds.
    if (!waitFor(15000L, done)) {
      throw new InterruptedException("timeout waiting for response from server");
    }
    maybeThrow((Throwable) fail.get());
    conn.removeCloseListener(closeListener);
    log.debug("waitForHello: got Hello");
    return (Connection.Hello) res.get();
  }

  /**
   * Run the {@link ConnectThread}; ends when the connection attempt either
   * succeeds
   * or fails. This method is invoked by Thread.run. It calls one of the
   * connectThreadXxx
   * methods in the owning SessionImpl to indicate the outcome of the connection
   * attempt.
   */
  public void run() {
    Connection conn = null;
    Connection.Hello hello = null;
    try {
      if (log.isDebugEnabled())
        log.debug("run: connecting to " + _url);
      conn = createConnection(_url);
      conn.start();
      hello = waitForHello(conn);
    } catch (Exception e) {
      // Covers timeouts too. conn is null when createConnection itself failed.
      _owner.connectThreadFailed(this, conn, e);
      return;
    } catch (Error err) {
      // Errors are logged and rethrown; the owner is not called.
      ExceptionUtil.handleExceptionOrLog(err, log);
      throw err;
    }

    // If following redirects is enabled and the server's Hello names a
    // "redirect" host, try to connect to that host instead.
    String followURL = null;
    // hello is null when the first bundle was not a single Hello; no redirect is tried then.
    if (_followRedirect && hello != null)
      followURL = hello.getProperty("redirect",
          (String) null);
    if (followURL != null) {
      Connection redirect = null;
      try {
        // The redirect names only a host. The rest of the URL's transport settings come from the
        // original URL.
        String followURLString = TransportFeatures.get(_url).getWithHost(followURL).getURLString();
        log.info("run: following redirect to " + followURLString);
        redirect = createConnection(followURLString);
        redirect.start();
        // The returned Hello is not checked. Reaching this line without an exception counts as a
        // successful redirect.
        waitForHello(redirect);
      } catch (Throwable t) {
        log.info("run: redirect failed, continuing with original connection: "
            + t);
        if (redirect != null) {
          redirect.close(new EOFException("Redirect aborted"));
          redirect = null;
        }
      }
      if (redirect != null) {
        // If that second connection also succeeded, close the original
        // connection and
        // substitute the followed connection for it.
        try {
          // The original is closed only once the redirect has answered. A failure to close it does
          // not stop the switch.
          conn.close(new EOFException("Redirected to " + redirect.getURL()));
        } catch (Exception e) {
          log.info("run: close failed, continuing with redirected connection: "
              + e);
        }
        conn = redirect;
      }
    }
    _owner.connectThreadSucceeded(this, conn);
  }

  public String toString() {
    return _url;
  }
}
