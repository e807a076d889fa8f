package com.sydatro.client;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.ShutdownUtil;

import java.util.Random;

/**
 * Tracks backoff and schedules reconnection events so a client needn't do so
 * explicitly.
 */
public final class SessionReconnector {

    final LoggingContext log = LoggingContext.Factory.create(getClass());

    /**
     * Schedules are indexed by the retry count, and the last entry repeats once the count passes
     * the end. This GUI schedule makes two immediate attempts, then backs off to 60000 ms.
     */
    public final static int[] DEFAULT_GUI_BACKOFF_SCHEDULE = {
        0, 0, 1000, 1000, 2000, 2000, 5000, 10000, 20000, 40000, 60000
    };

    public final static int[] DEFAULT_AGENT_BACKOFF_SCHEDULE = {
        0, 0, 2000, 4000, 8000, 15000, 30000, 60000, 120000, 180000
    };

    /** Retries for about ten minutes, then gives up (a negative entry ends the retries). */
    public final static int[] RETRY_ABOUT_TEN_MINUTES_THEN_EXIT = {
        0, 0, 60000, 120000, 180000, 240000, -1
    };

    /**
     * How long an authenticated connection must stay open before the retry count is reset.
     */
    public final static int MIN_GOOD_CONNECTION_TIME = 10000;

    final Session _session;
    private int[] _backoffSchedule;
    /**
     * Counts attempts since the last connection that stayed up for MIN_GOOD_CONNECTION_TIME, and
     * is incremented just before each beginConnect.
     */
    int _retryCount = 0;
    private long _nextAttempt;
    private boolean _connectionDesired = false;
    private boolean _exitIfCannotReconnect = false;
    private Random _rand = new Random();

    SessionReconnector(Session session) {
        _session = session;
    }

    /**
     * @param millis a schedule to use to wait between reconnect attempts, such as
     * {0, 0, 1000, 1000, 5000, 5000, 15000, 60000, 120000}
     */
    public void setBackoffSchedule(int[] millis) {
        _backoffSchedule = millis;
    }

    /**
     * @param exitPlease if true, the virtual machine exits with a non-normal status
     * code if reconnection is not possible.
     */
    public void setExitIfCannotReconnect(boolean exitPlease) {
        _exitIfCannotReconnect = exitPlease;
    }

    /**
     * Checks to see whether reconnection will occur or not.
     */
    public boolean isConnectionDesired() {
        return _connectionDesired;
    }

    /**
     * Checks to see how many attempts have been made since the last stable connection.
     */
    public int getRetryCount() {
        return _retryCount;
    }

    /**
     * Gets the system time at which the next retry is scheduled to occur.
     */
    public long getNextAttempt() {
        return _nextAttempt;
    }

    /**
     * Decides whether the given failure allows an automatic reconnect.
     */
    public static boolean isReconnectDesired(Throwable t) {
        return
                !(t instanceof Session.AdministrativeDisconnectException) &&
                        !(t instanceof Session.AuthenticationRevokedException) &&
                        !(t instanceof com.sydatro.client.ClientServerIncompatibilityException);
    }

    /**
     * Marks reconnection as desired from now on. The retry count is reset only if this same
     * connection is still open 10000 ms later.
     */
    void reportSessionAuthenticated(Connection conn) {
        log.debugCall("_listener.sessionAuthenticated", conn);
        _connectionDesired = true;
        _nextAttempt = 0;
        // Reset the retry count only once the connection has stayed up for a while.
        _session.invokeLater(new Runnable() {

            @Override
            public void run() {
                Connection conn2 = _session.getConnection();
                // Identity check. If the connection dropped and was replaced within the wait, the
                // count is kept, so a flapping link keeps backing off.
                if (conn2 == conn && !conn2.isClosed()) {
                    _retryCount = 0;
                }
            }
        }, MIN_GOOD_CONNECTION_TIME);
    }

    void retry(Throwable reason) {
        log.debugCall("retry");
        // A null reason or a missing schedule turns off reconnection entirely.
        if (reason == null || _backoffSchedule == null) {
            _connectionDesired = false;
            _nextAttempt = 0;
            return;
        }

        // Only failures on a session that had authenticated reach this check. A "status=9" message
        // forces an exit with status 2 even without setExitIfCannotReconnect.
        if (_connectionDesired && !isReconnectDesired(reason)) {
            _connectionDesired = false;
            _nextAttempt = 0;
            if (_exitIfCannotReconnect || "status=9".equals(reason.getMessage())) {
                log.fatal("retry: shutting down due to " + reason);
                com.sydatro.util.ShutdownUtil.exitFromNewThread(2);
            } else {
                log.info("retry: will not retry after a " + reason +
                         ", manual Reconnect (or restart) required");
            }
            return;
        }

        // Example: retry count 15 with the 11-entry GUI schedule reads index 10, which gives 60000
        // ms.
        int waitMillis = _backoffSchedule[Math.min(_backoffSchedule.length - 1, _retryCount)];

        if (waitMillis >= 0) {
            // wait at least a minute after a "status=2" failure
            if ("status=2".equals(reason.getMessage())) {
                waitMillis = Math.max(waitMillis, 60000);
            }

            // Before the first authentication nothing is scheduled, but this is not treated as
            // giving up.
            if (_connectionDesired) {
                _nextAttempt = System.currentTimeMillis();
                final Runnable attempt = new Runnable() {

                    @Override
                    public void run() {
                        // 1 + count is logged because the increment follows.
                        log.info("retry(" + (1 + _retryCount) + "): attempting to reconnect session: " + _session.getURL() + "[login=" + _session.getLogin() + "]");
                        
                        _retryCount += 1;
                        
                        _session.beginConnect();
                    }
                };

                // A zero wait runs the attempt synchronously on the caller's thread.
                if (waitMillis == 0) {
                    attempt.run();
                } else {
                    // jitter the wait up or down by 20% so that clients do not all reconnect at once
                    final int jitteredWaitMillis =
                            waitMillis + (_rand.nextInt(waitMillis * 2 / 5) - waitMillis / 5);
                    // Example: 10000 ms gives nextInt(4000) - 2000, a wait of 8000 to 11999 ms.
                    // Positive entries must be at least 3 so that the nextInt bound stays
                    // positive.
                    _nextAttempt += jitteredWaitMillis;
                    _session.invokeLater(attempt, jitteredWaitMillis);
                }
            }
            return;
        }

        // Exit from reconnection loop
        _connectionDesired = false;
        // A negative schedule entry ends retries. The exit status is 3 when exiting is requested.
        _nextAttempt = 0;
            
        if (_exitIfCannotReconnect) {
            log.fatal("retry: giving up and shutting down after " + _retryCount + " attempts");
            com.sydatro.util.ShutdownUtil.exitFromNewThread(3);
        } else {
            log.info("retry: giving up after " + _retryCount + " attempts, manual Reconnect (or restart) required");
        }
    }
}
