/*
 * Implements a client session that keeps connection settings, runs a connect and disconnect life
 * cycle, and sends incoming conversation bundles and task execute or stop requests to three task
 * controllers. Most state changes run in synchronized methods on the thread model. doConnect
 * starts a ConnectThread, and its success or failure is posted back through invokeLater. That
 * result is kept only if the thread is still the current _connectThread. Each connect,
 * authentication, bundle or close event makes every controller return an Action; these are folded
 * into CompoundActions and run in passes by runAction. A Tickler held by weak reference sends
 * empty keep-alive items on the current connection.
 */
package com.sydatro.client;

import com.sydatro.client.net.NetConnection;
import com.sydatro.client.net.TransportFeatures;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ArrayUtil;
import com.sydatro.util.ClockTickThread;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.FIFOSemaphore;
import com.sydatro.util.Semaphore;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.ThreadPool;

import java.io.EOFException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;

public class SessionImpl extends Session {
    /**
     * Uses the runtime class, so a subclass logs under its own class name.
     */
    protected final LoggingContext log = LoggingContext.Factory.create(getClass());

    static final int CREATE_CONNECTION_TIMEOUT = 10000;
    static final int HELLO_TIMEOUT = 15000;

    /**
     * Read once when the class loads. Later changes to the system property only take effect
     * through setDesiredSlowLinkThreshold.
     */
    static final int INITIAL_DESIRED_SLOW_LINK_THRESHOLD = getInitialDesiredSlowLinkThreshold();
    /**
     * Any RuntimeException is swallowed and the default is returned, so class initialization
     * cannot fail. This covers a NumberFormatException from a non-numeric value and a
     * SecurityException from the property read.
     */
    static private int getInitialDesiredSlowLinkThreshold() {
        try {
            String value = System.getProperty(SLOW_LINK_THRESHOLD_PROPERTY);
            if (value != null) return Integer.parseInt(value);
        } catch (RuntimeException ex) {
            // ignore
        }
        return DEFAULT_INITIAL_DESIRED_SLOW_LINK_THRESHOLD;
    }

    /**
     * Bundling is on unless the "no.task.bundles" property parses as true. For example, "TRUE"
     * gives value true and the method returns false, while an absent property or "yes" returns
     * true.
     */
    static final boolean INITIAL_TASK_BUNDLING_ENABLED = getInitialTaskBundlingEnabled();
    static private boolean getInitialTaskBundlingEnabled() {
        boolean value = false;
        try {
            String property = System.getProperty("no.task.bundles");
            if (property != null) value = Boolean.parseBoolean(property);
        }
        catch (RuntimeException ex) {
            // ignore
        }
        // Inverted because the property names the disabling case.
        return !value;
    }


    /**
     * All listener notifications and controller Actions are expected to run on this thread model;
     * the handle and fire methods check this with verifyInThreadModel.
     */
    private final ThreadModel _threadModel;
    /**
     * The three helpers are built in the constructor with a back-reference to this session and
     * live as long as it does.
     */
    private final LogonHooks _logonHooks;
    private final SessionReconnector _reconnector;
    private final ClockSkewData _clockSkewData;

    /**
     * A unit of work run by runAction. It first gets enqueue against the current connection, then
     * setupPhase, executePhase and cleanupPhase for each pass from 0 to numPasses()-1. The base
     * class has zero passes, so running it only calls enqueue.
     */
    public static class Action {
        public void enqueue(Connection conn) { }
        public int numPasses() { return 0; }
        public void setupPhase(int pass) { }
        public void executePhase(int pass) { }
        public void cleanupPhase(int pass) { }
    }

    /**
     * Joins two Actions so the results of several controllers run as one. A chain of
     * CompoundActions nests to the left, so three controllers give <<a, b>, c>.
     */
    protected static class CompoundAction extends Action {
        private final Action _first;
        private final int _firstNumPasses;
        private final Action _second;
        private final int _secondNumPasses;

        /**
         * Pass counts are read once here, so later changes to a child's numPasses are not seen.
         */
        protected CompoundAction(Action first, Action second) {
            _first = first;
            _firstNumPasses = first.numPasses();
            _second = second;
            _secondNumPasses = second.numPasses();
        }

        /**
         * Both children are enqueued against the same connection, the first before the second.
         */
        public void enqueue(Connection conn) {
            _first.enqueue(conn);
            _second.enqueue(conn);
        }
        /**
         * Runs as many passes as the longer child. For example, children with 2 and 3 passes give
         * 3 passes, and in pass 2 only the second child's phases are called.
         */
        public int numPasses() { return Math.max(_firstNumPasses, _secondNumPasses); }
        /**
         * Each phase calls the first child before the second. Because runAction runs all three
         * phases per pass, pass 0 calls first.setup, second.setup, first.execute, second.execute,
         * first.cleanup, second.cleanup.
         */
        public void setupPhase(int pass) {
            if (pass < _firstNumPasses) _first.setupPhase(pass);
            if (pass < _secondNumPasses) _second.setupPhase(pass);
        }
        public void executePhase(int pass) {
            if (pass < _firstNumPasses) _first.executePhase(pass);
            if (pass < _secondNumPasses) _second.executePhase(pass);
        }
        public void cleanupPhase(int pass) {
            if (pass < _firstNumPasses) _first.cleanupPhase(pass);
            if (pass < _secondNumPasses) _second.cleanupPhase(pass);
        }
        public String toString() { return "<" + _first + ", " + _second + ">"; }
    }


    /**
     * A clock tick callback that sends keep-alive items while a slow link threshold is negotiated.
     * It holds the session only weakly, and it unregisters itself on the first tick after the
     * session is garbage collected.
     */
    private static class Tickler implements ClockTickThread.Callback {
        private final WeakReference<SessionImpl> _sessionRef;

        /**
         * _elapsed is the time counted since the last keep-alive. _lastCallback is the wall-clock
         * time of the previous tick, seeded at construction.
         */
        private long _elapsed, _lastCallback;

        Tickler(SessionImpl session)
        {
            _sessionRef = new WeakReference<SessionImpl>(session);
            _lastCallback = System.currentTimeMillis();
        }

        public void clockTickElapsed(ClockTickThread thread)
        {
            SessionImpl session = _sessionRef.get();
            if (session == null) {
                thread.removeClockTickCallback(this);
                return;
            }

            long now = System.currentTimeMillis();
            // Each tick counts at least 500 ms, even when the clock shows less time or runs
            // backwards. _elapsed also keeps growing while no connection exists, so the first tick
            // after a connection is set may send at once.
            _elapsed += Math.max(500, now - _lastCallback);

            int slThreshold;
            Connection connection;

            // The threshold and connection are copied under the session lock, and the enqueue
            // happens after the lock is released.
            synchronized (session) {
                slThreshold = session._negotiatedSlowLinkThreshold;
                connection = session._connection;
            }

            // A keep-alive is sent once the counted time passes a third of the threshold. For
            // example, a threshold of 30000 sends after more than 10000 ms; with 500 ms ticks that
            // is the 21st tick (10500). A threshold of 0 or less, or no active connection, sends
            // nothing.
            if (connection != null && slThreshold > 0 && _elapsed > (slThreshold / 3)) {
                _elapsed = 0;

                try {
                    // enqueue an empty conversation item
                    connection.enqueueConversationItem(null);
                } catch (RuntimeException ex) {
                    // Failures are handled here so the tick thread keeps running; _lastCallback is
                    // still updated below.
                    ExceptionUtil.handleExceptionOrPrintOOPS(ex);
                }
            }

            _lastCallback = now;
        }
    }


    /**
     * Passed to each ConnectThread created in doConnect.
     */
    private Connection.Factory _connectionFactory = null;
    /**
     * Replaced as a whole under the session lock on add or remove. The fire methods iterate it
     * while holding the same lock.
     */
    private Session.Listener[] _sessionListeners = new Session.Listener[0];
    private String _url;
    private String _login;
    private String _userAgent;
    /**
     * Sent to the server in every login request built by beginReauthenticate. The value actually
     * used comes back in AuthenticationStatus and is kept in _negotiatedSlowLinkThreshold.
     */
    private int _desiredSlowLinkThreshold = INITIAL_DESIRED_SLOW_LINK_THRESHOLD;
    private boolean _taskBundlingEnabled = INITIAL_TASK_BUNDLING_ENABLED;
    private boolean _followRedirects;
    /**
     * Caller-supplied URLs that doConnect rotates through on reconnect retries. They take priority
     * over _serverAlternateHosts.
     */
    private String[] _clientAlternateUrls;
    /**
     * Replaced by each NetworkStatus item from the server. doConnect uses it only on retries, when
     * no client alternates are set and redirects are followed.
     */
    private String[] _serverAlternateHosts;
    /**
     * Holds at most one callback per scheme name as long as callbacks are added through
     * addAuthenticationScheme, because a matching name replaces the existing entry.
     */
    private Session.AuthenticationCallback[] _authenticationCallbacks
            = new Session.AuthenticationCallback[0];
    /**
     * Used by the execute and stop overloads that take no timeout argument.
     */
    private int _defaultExecutionTimeout = INITIAL_DEFAULT_EXECUTION_TIMEOUT,
            _defaultStopTimeout = INITIAL_DEFAULT_STOP_TIMEOUT;

    /**
     * _connection is the active connection and is cleared on disconnect. _latestValidConnection is
     * set on each successful connect but is never cleared here, so getConnection can still return
     * a connection that was dropped.
     */
    private Connection _connection, _latestValidConnection;
    /**
     * True from the first accepted AuthenticationStatus on a connection until that connection is
     * dropped.
     */
    private boolean _authenticated;
    /**
     * Stays 0 until the first AuthenticationStatus arrives; until then the Tickler sends nothing.
     */
    private int _negotiatedSlowLinkThreshold;
    /**
     * Null until the first accepted authentication. It is not cleared on disconnect, so the next
     * login request carries the previous principals.
     */
    private Set<Principal> _principals;

    /**
     * Non-null only while a connect attempt is wanted. Its identity is compared when results
     * arrive so that results from cancelled or replaced attempts are dropped.
     */
    private Thread _connectThread;

    /**
     * The order matters: findController returns the first controller that accepts a task, and
     * Actions are combined in this order.
     */
    protected final TaskController[] _controllers = new TaskController[] {
        new CommandTaskController(this),
        new TableSubscriptionController(this),
        new MessageSubscriptionController(this),
    };

    /**
     * Slot numbers are handed out from 100 upward.
     */
    private int _nextSlot = 100;

    /**
     * Counts bundles accepted for the current connection. It is written only on the thread model
     * in doConversationBundleArrived.
     */
    private long _incomingBundleNumber = 0;
    private long _bundleBeginTime = 0;

    /**
     * Passed to Connection.close for every connection closed through asyncClose.
     */
    protected Throwable _closeNotificationCause = null;

    /**
     * One forwarding listener is shared by every connection this session opens;
     * handleSessionConnected registers it on each one.
     */
    private final Fwd _fwd = new Fwd();

    /**
     * Counts getDebuggingTreeModel calls that have no matching release yet. The tree is torn down
     * when the count returns to zero.
     */
    private int _debuggingRefCount = 0;
    private DefaultTreeModel _debuggingTreeModel;
    private javax.swing.tree.MutableTreeNode _debuggingConnectionTreeNode;


    /**
     * The helpers get this session as a back-reference before the Tickler is registered. After
     * registration, the clock thread may call into the session while it is still being set up.
     */
    public SessionImpl(ThreadModel threadModel)
    {
        _threadModel = threadModel;
        _logonHooks = new LogonHooks(this);
        _reconnector = new SessionReconnector(this);
        _clockSkewData = new ClockSkewData(this);

        // Register a Tickler as a ClockTickThread.Callback so that this
        // Session is tickled periodically.
        // To avoid a memory leak, the Tickler references the Session
        // weakly instead of being an inner class of it.

        ClockTickThread.getInstance(1)
                .addClockTickCallback(new Tickler(this));

    }


    @Override
    public ThreadModel getThreadModel() { return _threadModel; }

    @Override
    public void invokeLater(Runnable runnable) { _threadModel.invokeLater(runnable); }

    @Override
    public void invokeLater(Runnable runnable, int delay) { _threadModel.invokeLater(runnable, delay); }

    @Override
    public void invokeAfterLogon(Runnable runnable) { _logonHooks.addLogonHook(runnable); }

    /**
     * Synchronized, so concurrent callers get distinct numbers: 100, then 101, and so on.
     */
    synchronized int getSlotNumber() { return _nextSlot++; }

    /**
     * Returns the most recently arrived incoming conversation item bundle number.
     * This number is useful for deciding whether enough time has passed for
     * table or message subscription data to have come in from the server after
     * a new subscription request was sent to the server.
     * <br>{@link ThreadModel}-confined read-only access.
     */
    public long getIncomingBundleNumber() {
        // The counter is written on the thread model without a lock, so reads are limited to that
        // thread.
        _threadModel.verifyInThreadModel();
        return _incomingBundleNumber;
    }

    /**
     * Returns the number of milliseconds (from wall clock system time) since
     * 1-Jan 1970 that the most recently arrived incoming conversation item
     * bundle's processing began.  This number is useful for correlating
     * server activity with client activity and for gauging client performance.
     * <br>{@link ThreadModel}-confined read-only access.
     */
    public long getBundleBeginTime() {
        _threadModel.verifyInThreadModel();
        return _bundleBeginTime;
    }

    protected boolean isAuthenticated()
    {
        return _authenticated;
    }

    /**
     * Returns the slow link threshold value negotiated with the server
     * for the connection.
     */
    @Override
    public synchronized int getNegotiatedSlowLinkThreshold()
    {
        return _negotiatedSlowLinkThreshold;
    }

    /**
     * Called from doConversationBundleArrived for every AuthenticationStatus, accepted or not. The
     * Tickler reads the field under the same lock.
     */
    private synchronized void setNegotiatedSlowLinkThreshold(int threshold)
    {
        if (log.isDebugEnabled()) log.debugCall("setNegotiatedSlowLinkThreshold", threshold);
        _negotiatedSlowLinkThreshold = threshold;
    }

    /**
     * Returns an immutable collection of principals representing the
     * effective permissions the user is granted at the server.  Before the
     * first successful authentication, this returns <code>null</code>.
     */
    @Override
    public Set<Principal> getPrincipals()
    {
        // Not synchronized. The field is replaced only on the thread model, each time with an
        // unmodifiable view.
        return _principals;
    }


    @Override
    public synchronized void setConnectionFactory(Connection.Factory factory)
    {
        log.debugCall("setConnectionFactory", factory);
        _connectionFactory = factory;
    }

    @Override
    public synchronized void setURL(String url)
    {
        log.debugCall("setURL", url);
        _url = url;
    }

    @Override
    public synchronized String getURL() { return _url; }

    @Override
    public synchronized void setLogin(String login)
    {
        log.debugCall("setLogin", login);
        // Lowercased using the default locale; a null login throws NullPointerException before the
        // field changes.
        _login = login.toLowerCase();  // normalize case
    }

    @Override
    public synchronized String getLogin() { return _login; }

    @Override
    public synchronized void setUserAgent(String userAgent)
    {
        log.debugCall("setUserAgent", userAgent);
        _userAgent = userAgent;
    }

    @Override
    public synchronized String getUserAgent() { return _userAgent; }

    @Override
    public synchronized void setDesiredSlowLinkThreshold(int value)
    {
        log.debugCall("setDesiredSlowLinkThreshold", value);
        _desiredSlowLinkThreshold = value;
    }

    @Override
    public synchronized int getDesiredSlowLinkThreshold() { return _desiredSlowLinkThreshold; }

    public void setTaskBundlingEnabled(boolean enabled) { _taskBundlingEnabled = enabled; }

    public boolean isTaskBundlingEnabled() { return _taskBundlingEnabled; }

    @Override
    public synchronized boolean isFollowRedirects() { return _followRedirects; }
    @Override
    public synchronized void setFollowRedirects(boolean followRedirects) { _followRedirects = followRedirects; }

    @Override
    public String[] getAlternateURLs() { return _clientAlternateUrls; }
    /**
     * Stores a copy, so later changes to the caller's array do not affect the URL rotation. A null
     * argument throws NullPointerException.
     */
    @Override
    public synchronized void setAlternateURLs(String[] urls) { _clientAlternateUrls = urls.clone(); }

    @Override
    public synchronized void addAuthenticationScheme(Session.AuthenticationCallback scheme)
    {
        log.debugCall("addAuthenticationScheme", scheme);
        // Searches for a callback with the same scheme name and replaces it in place, keeping its
        // position. Only when no name matches is the scheme appended. For example, adding a second
        // "X" callback replaces the first one.
        for (int i = _authenticationCallbacks.length - 1; i >= 0; i--) {
            if (_authenticationCallbacks[i].getSchemeName().equals(scheme.getSchemeName())) {
                _authenticationCallbacks[i] = scheme;
                return;
            }
        }
        _authenticationCallbacks = (Session.AuthenticationCallback[]) ArrayUtil.add(_authenticationCallbacks, scheme);
    }

    @Override
    public synchronized void removeAuthenticationScheme(Session.AuthenticationCallback scheme)
    {
        log.debugCall("removeAuthenticationScheme", scheme);
        _authenticationCallbacks = (Session.AuthenticationCallback[]) ArrayUtil.remove(_authenticationCallbacks, scheme);
    }

    /**
     * handleSessionConnected uses this to start the pinger right away only when no scheme is
     * registered; otherwise the pinger waits for authentication.
     */
    private synchronized boolean hasAuthenticationSchemes()
    {
        return _authenticationCallbacks.length != 0;
    }

    @Override
    public int getPingInterval() { return _clockSkewData.getPingInterval(); }
    @Override
    public void setPingInterval(int value) {
        if (log.isDebugEnabled()) log.debugCall("setPingInterval", value);
        _clockSkewData.setPingInterval(value);
    }
    public void beginQuickPingSequence(int interval, int pingTimeout, boolean notify) {
        if (log.isDebugEnabled()) log.debug("beginQuickPingSequence(" + interval + "," + pingTimeout + "," + notify + ")");
        _clockSkewData.beginQuickPingSequence(interval, pingTimeout, notify);
    }


    @Override
    public synchronized void beginReauthenticate()
    {
        // With no open connection nothing is sent. handleSessionConnected calls this again once a
        // new connection is set.
        if (_connection == null || _connection.isClosed()) {
            // ignore, a login request is sent when the connection opens
            return;
        }

        // A TreeMap keeps the initial responses ordered by scheme name.
        Map initialResponses = new TreeMap();

        for (Session.AuthenticationCallback scheme : _authenticationCallbacks)
            initialResponses.put(scheme.getSchemeName(), scheme.getInitialData());

        // The request carries the normalized login, the user agent, the desired threshold, the
        // principals from the previous authentication (null the first time) and one initial
        // response per scheme.
        AbstractConnection.LoginRequestImpl lq =
                new AbstractConnection.LoginRequestImpl(_login, _userAgent,
                    _desiredSlowLinkThreshold, _principals, initialResponses);

        if (_connection instanceof NetConnection) {
            // Mark the request as new version when the server hello carries a cluster name.
            NetConnection nc = (NetConnection) _connection;
            if (nc.getServerHello().getProperty("clusterName", (String)null) != null) {
                lq._newver = true;
            }
        }

        // Only queued here. The server's answer comes back as an AuthenticationStatus, handled in
        // doConversationBundleArrived.
        _connection.enqueueConversationItem(lq);
    }


    @Override
    public long getTimeMilliCorrection() { return _clockSkewData.getTimeMilliCorrection(); }

    @Override
    public int getDefaultExecutionTimeout() { return _defaultExecutionTimeout; }

    @Override
    public synchronized void setDefaultExecutionTimeout(int timeoutMillis) { _defaultExecutionTimeout = timeoutMillis; }

    @Override
    public int getDefaultStopTimeout()  { return _defaultStopTimeout; }

    @Override
    public synchronized void setDefaultStopTimeout(int timeoutMillis) { _defaultStopTimeout = timeoutMillis; }


    @Override
    public LogonHooks getLogonHooks()
    {
        return _logonHooks;
    }

    @Override
    public SessionReconnector getReconnector() {
        return _reconnector;
    }



    @Override
    public synchronized void addSessionListener(Session.Listener listener)
    {
        log.debugCall("addSessionListener", listener);
        // The array is reassigned under the lock, so a notification loop already running keeps
        // iterating the array it started with.
        _sessionListeners = (Session.Listener[]) ArrayUtil.add(_sessionListeners, listener);
    }

    @Override
    public synchronized void removeSessionListener(Session.Listener listener)
    {
        log.debugCall("removeSessionListener", listener);
        _sessionListeners = (Session.Listener[]) ArrayUtil.remove(_sessionListeners, listener);
    }

    /**
     * Runs on the thread model while holding the session lock. A listener that throws is handled,
     * and the remaining listeners are still called.
     */
    protected synchronized void fireSessionConnecting()
    {
        log.debugCall("fireSessionConnecting");
        _threadModel.verifyInThreadModel();
        for (Session.Listener sl : _sessionListeners) {
            try {
                sl.sessionConnecting(this);
            } catch (RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }
        // The debugging node exists only between getDebuggingTreeModel and its last release; it is
        // refreshed after each state change.
        if (_debuggingConnectionTreeNode != null) {
            _debuggingConnectionTreeNode.setUserObject(getConnectionStatusString(-1));
            _debuggingTreeModel.nodeChanged(_debuggingConnectionTreeNode);
        }
    }

    /**
     * Runs once _connection has been set by doConnectSucceeded. Fwd is installed first so that
     * bundles and close events for this connection reach the session. Listeners are then told, a
     * login request is queued, and the controllers' connection-opened Actions run.
     */
    protected synchronized void handleSessionConnected()
    {
        log.debugCall("handleSessionConnected");
        _threadModel.verifyInThreadModel();

        _connection.setConversationListener(_fwd);
        _connection.addOrFireCloseListener(_fwd);

        for (Session.Listener sl : _sessionListeners) {
            try {
                sl.sessionConnected(this, _connection);
            } catch (RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }

        // Queued before any controller Action, so the login request is ahead of task traffic on
        // the new connection.
        beginReauthenticate();  // send LoginRequest

        // Note the Action might not consist of any tasks.

        Action na = null;
        // Null results are skipped and the rest are folded left. If all three controllers return
        // null, na stays null and runAction returns at once.
        for (TaskController ec : _controllers) {
            Action a = ec.connectionOpened();
            if (a != null)
                na = (na == null) ? a : new CompoundAction(na, a);
        }
        runAction(na);

        // With authentication schemes registered, pinging is left to handleSessionAuthenticated.
        if (!hasAuthenticationSchemes()) _clockSkewData.startNewPinger(_connection);

        if (_debuggingConnectionTreeNode != null) {
            _debuggingConnectionTreeNode.setUserObject(getConnectionStatusString(-1));
            _debuggingTreeModel.nodeChanged(_debuggingConnectionTreeNode);
        }
    }

    /**
     * Called once per connection, from doConversationBundleArrived, when the first accepted
     * AuthenticationStatus arrives. Logon hooks run before listeners; the reconnector is then
     * told, controllers get their authenticated Actions, and the pinger is started.
     */
    protected synchronized void handleSessionAuthenticated()
    {
        log.debugCall("fireSessionAuthenticated");
        _threadModel.verifyInThreadModel();

        _logonHooks.runHooks();

        for (Session.Listener sl : _sessionListeners) {
            try {
                sl.sessionAuthenticated(this, _connection);
            } catch (RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }

        _reconnector.reportSessionAuthenticated(_connection);

        // Note the Action might not consist of any tasks.

        Action na = null;
        for (TaskController ec : _controllers) {
            Action a = ec.connectionAuthenticated();
            if (a != null)
                na = (na == null) ? a : new CompoundAction(na, a);
        }
        runAction(na);

        _clockSkewData.startNewPinger(_connection);

        if (_debuggingConnectionTreeNode != null) {
            _debuggingConnectionTreeNode.setUserObject(getConnectionStatusString(-1));
            _debuggingTreeModel.nodeChanged(_debuggingConnectionTreeNode);
        }
    }

    /**
     * The reconnector is given the failure before listeners hear of it. Both doConnectFailed and a
     * cancelled connect in doDisconnect come through here.
     */
    protected synchronized void fireSessionConnectFailed(Throwable e)
    {
        log.debugCall("fireSessionConnectFailed", e);
        _threadModel.verifyInThreadModel();

        _reconnector.retry(e);

        for (Session.Listener sl : _sessionListeners) {
            try {
                sl.sessionConnectFailed(this, e);
            } catch (RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }
        if (_debuggingConnectionTreeNode != null) {
            _debuggingConnectionTreeNode.setUserObject(getConnectionStatusString(-1));
            _debuggingTreeModel.nodeChanged(_debuggingConnectionTreeNode);
        }
    }

    /**
     * The whole body is wrapped so that a failure in a listener check or a controller Action
     * cannot escape into doDisconnect or doConnectionClosing, which have already cleared the
     * connection state.
     */
    protected synchronized void handleSessionDisconnected(Connection conn, Throwable e)
    {
        log.debugCall("handleSessionDisconnected", conn, e);
        try {
            _threadModel.verifyInThreadModel();

            for (Session.Listener sl : _sessionListeners) {
                try {
                    sl.sessionDisconnected(this, conn, e);
                } catch (RuntimeException ex) {
                    ExceptionUtil.handleExceptionOrLog(ex, log);
                }
            }

            // The cause may be null, as with a user-requested disconnect, in which case the
            // wrapper has no cause. Every controller receives the same wrapper.
            Exception ee = new Exception("disconnected from server", e);
            Action na = null;
            for (TaskController ec : _controllers) {
                Action a = ec.connectionClosed(ee);
                if (a != null)
                    na = (na == null) ? a : new CompoundAction(na, a);
            }
            runAction(na);

            if (_debuggingConnectionTreeNode != null) {
                _debuggingConnectionTreeNode.setUserObject(getConnectionStatusString(-1));
                _debuggingTreeModel.nodeChanged(_debuggingConnectionTreeNode);
            }

        } catch (RuntimeException ex) {
            ExceptionUtil.handleExceptionOrLog(ex, log);
        }
    }

    /**
     * Called with rrcv - def from a completed ping. The value is passed as the delay into the
     * debugging status text.
     */
    protected synchronized void handleSessionLatencyDataPoint(int latency)
    {
        if (log.isDebugEnabled()) log.debugCall("handleSessionLatencyDataPoint", latency);
        _threadModel.verifyInThreadModel();

        for (Session.Listener sl : _sessionListeners) {
            try {
                sl.sessionLatencyDataPoint(this, _connection, latency);
            } catch (RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }

        if (_debuggingConnectionTreeNode != null) {
            _debuggingConnectionTreeNode.setUserObject(getConnectionStatusString(latency));
            _debuggingTreeModel.nodeChanged(_debuggingConnectionTreeNode);
        }
    }

    protected synchronized void handleSessionClockSkewDataPoint(long dataPoint)
    {
        if (log.isDebugEnabled()) log.debugCall("handleSessionClockSkewDataPoint", dataPoint);
        _threadModel.verifyInThreadModel();

        // The clock skew data gets the point before listeners, so a listener calling
        // getTimeMilliCorrection sees it already included.
        _clockSkewData.reportSkewDataPoint(dataPoint);

        for (Session.Listener sl : _sessionListeners) {
            try {
                sl.sessionClockSkewDataPoint(this, _connection, dataPoint);
            } catch (RuntimeException ex) {
                ExceptionUtil.handleExceptionOrLog(ex, log);
            }
        }
    }


    //////////////////////////////////////////////////////////////
    // CONNECTION MANAGEMENT
    //

    synchronized void runAction(Action action)
    {
        // Runs with the session lock held. enqueue gets the current _connection, which is null
        // when called from the disconnect path, because _connection is cleared before
        // handleSessionDisconnected runs.
        log.debugCall("run", action);

        if (action == null) return;

        action.enqueue(_connection);

        int n = action.numPasses();
        // All three phases of one pass finish before the next pass starts.
        for (int i = 0; i < n; i++) {
            action.setupPhase(i);
            action.executePhase(i);
            action.cleanupPhase(i);
        }
    }

    @Override
    public synchronized Connection getConnection()
    {
        // Unlike getActiveConnection, this keeps the last successful connection after it is
        // dropped.
        return _latestValidConnection;
    }

    @Override
    public synchronized Connection getActiveConnection()
    {
        return _connection;
    }

    /**
     * May be called from any thread. The actual work happens in doConnect on the thread model, and
     * the network connect then runs on a ConnectThread.
     */
    @Override
    public void beginConnect()
    {
        log.debugCall("beginConnect");

        // Start connecting from the thread model; a ConnectThread then
        // establishes the connection without blocking it.

        invokeLater(new Runnable() {
            public String toString() { return "SessionConnecting notification"; }
            public void run() {
                doConnect();
            }
        });
    }

    /**
     * Called from the ConnectThread. It only posts the result, so the session state is changed on
     * the thread model.
     */
    void connectThreadSucceeded(final ConnectThread thread, final Connection conn)
    {
        invokeLater(new Runnable() {
            public void run() {
                doConnectSucceeded(thread, conn);
            }
            public String toString() { return "SessionConnected notification"; }
        });
    }

    private synchronized void doConnectSucceeded(ConnectThread thread, Connection conn)
    {
        // A different or null _connectThread means the attempt was cancelled by doDisconnect or
        // replaced. The finished connection is then closed in the background instead of being
        // adopted.
        if (_connectThread != thread) {
            log.debug("doConnectSucceeded: connection succeeded but no longer wanted");
            asyncClose(conn);
        } else {
            _connectThread = null;
            _connection = conn;
            _latestValidConnection = conn;
            handleSessionConnected();
        }
    }

    void connectThreadFailed(final ConnectThread thread, Connection conn, final Throwable e)
    {
        // A partly built connection is closed at once on the pool, before the failure is posted.
        if (conn != null) asyncClose(conn);

        invokeLater(new Runnable() {
            public void run() {
                doConnectFailed(thread, e);
            }
            public String toString() { return "SessionConnectFailed notification"; }
        });
    }

    private synchronized void doConnectFailed(ConnectThread thread, Throwable e)
    {
        // A mismatch means doDisconnect already cleared the attempt and fired a connect failure,
        // so nothing is reported twice.
        if (_connectThread != thread) {
            log.debug("connectFailed: connection failed after being canceled, failure was", e);
        } else {
            _connectThread = null;
            // These exception types are logged with their message only; any other failure is
            // logged with its stack trace.
            if (e instanceof java.net.SocketException
                    || e instanceof java.net.UnknownHostException
                    || e instanceof UnsupportedOperationException
                    || e instanceof InterruptedException) {
                // expected failures are logged without a stack trace
                log.info("connectFailed: failure connecting to " + _url + ": " + e.getMessage());
            } else {
                log.info("connectFailed: failure connecting to " + _url, e);
            }
            fireSessionConnectFailed(e);
        }
    }

    private synchronized void doConnect()
    {
        log.debugCall("doConnect");

        // Does nothing while a connection exists or an attempt is running, so repeated
        // beginConnect calls have no effect until the current attempt ends.
        if (_connection == null && _connectThread == null) {
            String u;
            boolean fr;
            // Retry path: redirects are never followed here, and the target is chosen from the
            // alternates.
            if (_reconnector.isConnectionDesired()) {
                fr = false;
                int n = _reconnector.getRetryCount();
                if (_clientAlternateUrls != null && _clientAlternateUrls.length != 0) {
                    // Retry count 0 uses the primary URL; later retries rotate through the
                    // alternates. For example, with 2 alternates, n=1 gives alternate 0, n=2 gives
                    // alternate 1, and n=3 gives alternate 0 again.
                    if (n == 0)
                        u = _url;
                    else {
                        int i = (n - 1) % _clientAlternateUrls.length;
                        u = _clientAlternateUrls[i];
                    }
                } else if (_serverAlternateHosts != null && _serverAlternateHosts.length > 0
                        && _followRedirects) {
                    // Takes the transport settings of the primary URL and swaps in one
                    // server-announced host picked at random.
                    TransportFeatures prefs = TransportFeatures.get(_url);

                    int i = new java.util.Random().nextInt(_serverAlternateHosts.length);

                    TransportFeatures spec = prefs.getWithHost(_serverAlternateHosts[i]);

                    u = spec.getURLString();

                } else {
                    u = _url;
                }
            } else {
                // Non-retry path: the primary URL is used. Redirects are followed only if enabled
                // and no client alternates are configured.
                u = _url;
                if (_clientAlternateUrls != null && _clientAlternateUrls.length != 0) {
                    fr = false;
                } else {
                    fr = _followRedirects;
                }
            }

            // Recorded before fireSessionConnecting so the status text reads CONNECTING; the
            // thread starts only after listeners have been told.
            _connectThread =
                new ConnectThread(this, _connectionFactory, u, fr);

            fireSessionConnecting();

            _connectThread.start();
        }
    }

    @Override
    public void beginDisconnect()
    {
        log.debugCall("beginDisconnect");

        // Like beginConnect, this only posts the request; doDisconnect runs on the thread model
        // with a null cause.
        invokeLater(new Runnable() {
            public String toString() { return "SessionImpl processing disconnect request"; }
            public void run() {
                doDisconnect(null);
            }
        });
    }

    protected synchronized void doDisconnect(Throwable cause)
    {
        log.debugCall("doDisconnect");

        // If a connect operation is in progress, interrupt the connect thread.
        // Otherwise, drop the current connection, notify about the disconnect
        // and close the connection asynchronously.

        if (_connectThread != null) {
            // Interrupt failures are ignored. Clearing _connectThread makes a later success or
            // failure from that thread count as stale.
            try {
                _connectThread.interrupt();
            } catch (Throwable e) {
                // don't worry about it
            }
            _connectThread = null;

            log.info("doDisconnect: connection aborted");
            // The cancelled attempt is reported as a connect failure, which also passes this
            // exception to the reconnector.
            fireSessionConnectFailed(new Exception("cancelled by beginDisconnect"));

        } else if (_connection != null) {
            // State is cleared before notification, so listeners and controllers already see the
            // session as closed.
            Connection c = _connection;
            _connection = null;
            _authenticated = false;

            _reconnector.retry(cause);
            handleSessionDisconnected(c, cause);

            // The close runs on the pool so that the lock and the thread model are not held during
            // network shutdown. If closing leads to a Fwd callback, doConnectionClosing finds the
            // connection no longer current and does nothing.
            asyncClose(c);
        }
    }

    /**
     * Close failures are only logged at debug level, because the connection has already been
     * dropped from the session.
     */
    private void asyncClose(final Connection c) {
        ThreadPool.run(
            new Runnable() {
                public void run() {
                    try {
                        c.close(_closeNotificationCause);
                        log.debug("asyncClose.run: connection close completed");
                    } catch (Exception ex) {
                        log.debug("asyncClose.run: connection close failed, discarding", ex);
                    }
                }
                public String toString() { return "SessionImpl processing connection close"; }
            }
        );
    }

    /**
     * Called from the connection's side through Fwd; the state change is posted to the thread
     * model.
     */
    private void connectionClosing(final Connection conn, final Throwable cause)
    {
        log.debugCall("connectionClosing", conn, cause);

        invokeLater(
            new Runnable() {
                public void run() { doConnectionClosing(conn, cause); }
                public String toString() { return "SessionDisconnected notification"; }
            }
        );
    }

    private synchronized void doConnectionClosing(Connection c, Throwable cause)
    {
        log.debugCall("doConnectionClosing", c, cause);

        // Only the current connection counts. A close of a connection already dropped by
        // doDisconnect, or of an older one, is ignored.
        if (c == _connection) {
            _connection = null;
            _authenticated = false;

            _reconnector.retry(cause);

            handleSessionDisconnected(c, cause);
        }
    }


    //////////////////////////////////////////////////////////////
    // TASK API METHODS
    //

    @Override
    public void execute(final ClientTask task, final int executionTimeout, final int stopTimeout) {
        // The task and timeouts are checked on the caller's thread. The first controller that
        // accepts the task schedules it, and a timer is then set that stops it if it is still
        // working when the timeout fires.
        if (task == null) {
            throw new NullPointerException("cannot execute a null task");
        }
        if (log.isDebugEnabled()) {
            log.debugCall("execute", task, executionTimeout, stopTimeout);
        }
        if (executionTimeout <= 0) {
            throw new IllegalArgumentException("invalid execution timeout of " + executionTimeout
                    + ", must be > 0");
        }
        if (stopTimeout < 0) {
            throw new IllegalArgumentException("invalid stop timeout of " + stopTimeout
                    + ", must be >= 0");
        }

        // Returns null when no controller accepts the task; that case becomes an
        // IllegalArgumentException below.
        final TaskController controller = findController(task);
        if (controller == null) {
            throw new IllegalArgumentException("unsupported task type "
                    + task.getClass().getName());
        }

        // Scheduling comes before the timeout timer, so the timer can never run before the
        // controller knows about the task.
        controller.scheduleExecute(task, executionTimeout);

        // Integer.MAX_VALUE means no execution timeout, and no timer is set.
        if (executionTimeout < Integer.MAX_VALUE) {
            // A weak reference, so the pending timer does not keep a finished or abandoned task in
            // memory.
            final WeakReference<ClientTask> taskRef = new WeakReference<ClientTask>(task);

            // Schedule an execution timeout event.

            invokeLater(new Runnable() {
                public String toString() {
                    ClientTask cancelTask = taskRef.get();
                    return "SessionImpl processing 'stop' actions for timed-out task " +
                            (cancelTask == null? "<already GCed>" : cancelTask.toShortString());
                }
                public void run() {
                    // Runs on the thread model executionTimeout ms later. The stop it issues uses
                    // stopTimeout as its own wait for a reply.
                    ClientTask cancelTask = taskRef.get();
                    // The timeout stops the task only if it is still in STATE_WORKING when the
                    // deadline fires.
                    if (cancelTask != null && cancelTask.getState() == ClientTask.STATE_WORKING)
                        doStop(controller, cancelTask,
                                new InterruptedException("client timeout of " + executionTimeout
                                        + " millis exceeded"), stopTimeout);
                }
            }, executionTimeout);
        }
    }


    @Override
    public void execute(ClientTask task, int timeoutMillis)
    {
        execute(task, timeoutMillis, getDefaultStopTimeout());
    }

    @Override
    public void execute(ClientTask task)
    {
        execute(task, getDefaultExecutionTimeout(), getDefaultStopTimeout());
    }


    @Override
    public void stop(final ClientTask task, final Throwable cause, final int timeoutMillis) {
        if (task == null) {
            throw new NullPointerException("cannot stop a null task");
        }
        if (log.isDebugEnabled()) {
            log.debugCall("stop", task, cause, timeoutMillis);
        }

        // Checked on the caller's thread to fail early. A task still in STATE_CREATED skips the
        // session check because it has not been executed anywhere.
        if (task.getState() != ClientTask.STATE_CREATED && task.getSession() != this) {
            throw new IllegalArgumentException("requested stop of a task that was not"
                    + " executed in this session");
        }

        final TaskController controller = findController(task);
        if (controller == null) {
            throw new IllegalArgumentException("unsupported task type "
                    + task.getClass().getName());
        }

        invokeLater(new Runnable() {
            public String toString() { return "SessionImpl processing 'stop' actions for " + task; }
            public void run() {
                // The state and session are checked again on the thread model, because the task
                // may have moved on since stop was called.
                int state = task.getState();
                if (state != ClientTask.STATE_CREATED && task.getSession() != SessionImpl.this) {
                    throw new IllegalArgumentException("requested stop of a task that was not"
                        + " executed in this session");
                }

                // Tasks in STATE_CANCELING or STATE_DONE are left alone.
                if (state == ClientTask.STATE_CANCELING || state == ClientTask.STATE_DONE) {
                    return;
                }

                doStop(controller, task, cause, timeoutMillis);
            }
        });
    }

    @Override
    public void stop(final ClientTask task, final Throwable cause) {
        stop(task, cause, getDefaultStopTimeout());
    }

    /**
     * Not synchronized itself; runAction takes the session lock. A task that has not been sent
     * gets a pre-execute stop, and any other task gets a regular stop.
     */
    private void doStop(final TaskController<ClientTask> controller, final ClientTask task,
        final Throwable cause, int timeoutMillis)
    {
        // A task still in STATE_CREATED has not been sent, so its controller builds a pre-execute
        // stop.
        // Otherwise a regular stop is built.
        Action a = (task.getState() == ClientTask.STATE_CREATED)
                ? controller.stoppedBeforeExecute(task, cause)
                : controller.stop(task, cause);

        // Run the stop action.
        runAction(a);

        // Schedule a check for a stop that got no reply.
        if (task.getState() != ClientTask.STATE_DONE && timeoutMillis < Integer.MAX_VALUE) {
            // Right after the stop Action runs, a task not yet in STATE_DONE gets a second timer.
            // If it is still not done after timeoutMillis, controller.stopFailed runs. A timeout
            // of 0 posts the check with no delay.
            final WeakReference<ClientTask> taskRef = new WeakReference<ClientTask>(task);

            invokeLater(new Runnable() {
                public String toString() {
                    ClientTask cancelTask = taskRef.get();
                    return "SessionImpl processing 'stop failed' actions for task " +
                        (cancelTask == null? "<already GCed>" : cancelTask.toShortString());
                }
                public void run() {
                    ClientTask cancelTask = taskRef.get();
                    if (cancelTask != null && cancelTask.getState() != ClientTask.STATE_DONE)
                        runAction(controller.stopFailed(cancelTask,
                                "no reply from server for "
                                        + timeoutMillis + " millis after cancel"));
                }
            }, timeoutMillis);
        }
    }


    //////////////////////////////////////////////////////////////
    // MESSAGE PROCESSING
    //

    void conversationBundleArrived(final Connection conn,
            final Connection.ConversationItem[] bundle, final SplitTimeLog splitTimes)
    {
        // Runs on the connection's thread. Challenges are answered from the pool, and everything
        // else is posted to the thread model.
        log.debugCall("conversationBundleArrived", conn, "..");

        // Captured before challenges are nulled out, so the description still shows the first item
        // even if it was a challenge.
        final Connection.ConversationItem firstMessage
                = bundle.length == 0 ? null : bundle[0];

        // Handle AuthenticationChallenge items before dispatching the bundle.
        // Replace each such item in the bundle being processed with a null so that
        // the Tasks don't need to bother about it.

        for (int i = bundle.length - 1; i >= 0; i--) {
            // Each challenge is nulled in this shared array before it is posted, so the
            // thread-model pass never sees challenges. The pool thread may block in the callback
            // without holding up the connection or the thread model.
            if (bundle[i] instanceof Connection.AuthenticationChallenge) {
                Connection.AuthenticationChallenge ch = (Connection.AuthenticationChallenge) bundle[i];

                bundle[i] = null;
                ThreadPool.run(new AuthChallengeResponder(conn, ch));
            }
        }

        // The same array, with challenges nulled, is processed on the thread model.
        invokeLater(
            new Runnable() {
                @Override
                public String toString() {
                    if (bundle.length == 1)
                        return "SessionImpl processing incoming " + firstMessage;
                    else
                        return "SessionImpl processing incoming bundle of " + bundle.length + " conversation item(s)";
                }

                @Override
                public void run() {
                    doConversationBundleArrived(conn, bundle, splitTimes);
                }
            }
        );
    }

    /**
     * Not synchronized. It is expected to run on the thread model and calls the synchronized
     * helpers for state changes.
     */
    void doConversationBundleArrived(Connection conn, Connection.ConversationItem[] bundle,
            SplitTimeLog sl)
    {
        if (log.isDebugEnabled())
        {
            StringBuffer buf = new StringBuffer("doConversationBundleArrived(");
            buf.append(conn).append(",{");
            for (int i = 0; i < bundle.length; i++)
            {
                if (i > 0) buf.append(", ");
                buf.append(bundle[i]);
            }
            buf.append("}, ").append(sl).append(')');
            log.debug(buf.toString());
        }

        // Bundles from a connection that is no longer current are dropped before the counters
        // change.
        if (conn != _connection) {
            // for example, connection could be closed after AuthenticationStatus but before here
            return;
        }

        // Counted before processing, so controllers running for this bundle already see the new
        // number and start time.
        _incomingBundleNumber++;
        _bundleBeginTime = System.currentTimeMillis();

        try {

            // Handle AuthenticationStatus, Ping and NetworkStatus items before
            // dispatching the bundle to the controllers.
            // Replace each such item in the bundle being processed with a
            // null so that the Tasks don't need to bother about it.

            for (int i = bundle.length - 1; i >= 0; i--) {
                // Items are handled from last to first and nulled, so controllers get the bundle
                // without these control items.
                if (bundle[i] instanceof Connection.AuthenticationStatus) {
                    Connection.AuthenticationStatus sm = (Connection.AuthenticationStatus) bundle[i];

                    bundle[i] = null;

                    // The threshold is taken from every status, whether or not it was accepted.
                    setNegotiatedSlowLinkThreshold(sm.getSlowLinkThreshold());

                    if (sm.isAccepted()) {
                        Set principals = sm.getPrincipals();
                        // Principals are replaced only when the reference differs and the sets are
                        // not equal. An unchanged set keeps the same view object.
                        if (_principals != principals
                                && (_principals == null || principals == null
                                    || !_principals.equals(principals))) {
                            _principals = Collections.unmodifiableSet(principals);
                        }
                        // The authenticated transition happens once per connection. A later
                        // accepted reauthentication only updates the principals and the threshold.
                        if (!_authenticated) {
                            _authenticated = true;
                            handleSessionAuthenticated();
                        }
                    } else {
                        // Authentication rejected: disconnect.
                        if (_authenticated) {
                            // Revocation after success disconnects with
                            // AuthenticationRevokedException and stops processing this bundle. A
                            // first-time rejection disconnects with an EOFException carrying the
                            // server's explanation, and the loop goes on.
                            log.info("doConversationBundleArrived: authentication revoked: "
                                    + sm.getExplanation());
                            doDisconnect(new Session.AuthenticationRevokedException(sm.getExplanation()));
                            return;
                        } else {
                            doDisconnect(new java.io.EOFException(sm.getExplanation()));
                        }
                    }
                } else if (bundle[i] instanceof Connection.Ping) {
                    Connection.Ping pm = (Connection.Ping) bundle[i];

                    bundle[i] = null;

                    long rcvd = System.currentTimeMillis();

                    // The four timestamps are: sent by us, received by the responder, replied by
                    // the responder, and received back by us. A zero marks a time not yet filled
                    // in.
                    long def = pm.getOriginatorSendTime();
                    long drcv = pm.getResponderReceiveTime();
                    long dsent = pm.getResponderReplyTime();
                    long rrcv = pm.getOriginatorReceiveTime();

                    // A zero responder receive time means the server started the ping, and it is
                    // discarded. A zero originator receive time means this is the reply to our
                    // ping: our receive time is stamped and the completed ping is sent back.
                    if (drcv == 0) {
                        // Ping originated by the server.
                        log.info("doConversationBundleArrived: discarding unexpected server initiated ping");
                    } else if (rrcv == 0) {
                        // Ping reply without our receive time: record it and send it back.

                        rrcv = rcvd;

                        conn.enqueueConversationItem(
                                new AbstractConnection.PingImpl(pm.getSlot(),
                                                def, drcv, dsent, rrcv));
                    }

                    // Complete ping data: compute skew and latency.
                    if (rrcv != 0) {
                        // The midpoint estimate is capped at drcv - def and then floored at dsent
                        // - rrcv. For example, def=1000, drcv=1600, dsent=1610, rrcv=1210 gives
                        // (600+400)/2=500, min(500,600)=500, max(500,400)=500, with latency 210.
                        long skewMidpoint
                                = Math.min((drcv - def + dsent - rrcv) / 2, drcv - def);

                        skewMidpoint = Math.max(skewMidpoint, dsent - rrcv);

                        if (log.isDebugEnabled()) {
                            log.debug("doConversationBundleArrived: ping data points ["
                                    + def + "," + (drcv>=def?"+":"") + (drcv - def) + "," + (dsent>=def?"+":"") + (dsent - def)
                                    + "," + (rrcv>=def?"+":"") + (rrcv - def) + ", skewMidpoint = " + skewMidpoint);
                        }

                        handleSessionClockSkewDataPoint(skewMidpoint);
                        // The round trip includes the responder's processing time between drcv and
                        // dsent.
                        handleSessionLatencyDataPoint((int) (rrcv - def));
                    }

                } else if (bundle[i] instanceof Connection.NetworkStatus) {
                    Connection.NetworkStatus sm = (Connection.NetworkStatus) bundle[i];
                    bundle[i] = null;
                    log.info("doConversationBundleArrived: " + sm.toShortString());
                    // Each NetworkStatus replaces the whole host list, and a null list clears it.
                    // doConnect reads it on later retries.
                    _serverAlternateHosts = (sm.getAlternateHosts() == null)
                            ? null : sm.getAlternateHosts().toArray(new String[0]);
                }
            }

            // Dispatch the rest of the conversation bundle to the tasks.

            // Note the Action might not consist of any tasks.

            Action na = null;
            // Every controller sees the same array, with handled control and challenge items set
            // to null.
            for (TaskController ec : _controllers) {
                Action a = ec.processConversationBundle(bundle);
                if (a != null)
                    na = (na == null) ? a : new CompoundAction(na, a);
            }
            runAction(na);

        } catch (Exception e) {
            // Failures are logged so that one bad bundle does not stop later bundles from being
            // processed.
            ExceptionUtil.handleExceptionOrLog(e, log);
        }
    }

    public synchronized TreeModel getDebuggingTreeModel()
    {
        log.debugCall("getDebuggingTreeModel");

        _threadModel.verifyInThreadModel();

        // Each call must be matched by a releaseDebuggingTreeModel call; the tree is built only on
        // the first call.
        _debuggingRefCount++;

        if (_debuggingTreeModel == null) {
            // The connection status node is always child 0, followed by one node per controller in
            // _controllers order.
            _debuggingConnectionTreeNode = new DefaultMutableTreeNode(getConnectionStatusString(-1));
            MutableTreeNode sessionMutableTreeNode = new DefaultMutableTreeNode("Session");
            sessionMutableTreeNode.insert(_debuggingConnectionTreeNode, 0);
            _debuggingTreeModel = new DefaultTreeModel(sessionMutableTreeNode);

            for (TaskController ec : _controllers) {

                sessionMutableTreeNode.insert(ec.createDebuggingTreeNode(_debuggingTreeModel),
                        sessionMutableTreeNode.getChildCount());
            }
        }

        return _debuggingTreeModel;
    }

    private synchronized String getConnectionStatusString(int latency)
    {
        // A negative latency means none is shown. For example, an authenticated session with
        // latency 42 reads "AUTHENTICATED, delay=42", and with -1 just "AUTHENTICATED".
        String suf = (latency < 0) ? "" : (", delay=" + latency);

        if (_connection == null) {
            return _connectThread != null
                    ? "CONNECTING" + suf
                    : "CLOSED" + suf;
        } else {
            return _authenticated
                    ? "AUTHENTICATED" + suf
                    : "OPEN, pending authentication" + suf;
        }
    }

    public synchronized void releaseDebuggingTreeModel()
    {
        log.debugCall("releaseDebuggingTreeModel");

        // Off the thread model, the release is posted back to it, so the count and tree change on
        // one thread.
        if (!_threadModel.isInThreadModel()) {
            invokeLater(new Runnable() {
                public void run() { releaseDebuggingTreeModel(); }
            });
        } else if (--_debuggingRefCount == 0) {
            // At zero, the nodes are detached and each controller drops its own node, so the next
            // get builds a fresh tree.
            javax.swing.tree.MutableTreeNode r
                = (javax.swing.tree.MutableTreeNode) _debuggingTreeModel.getRoot();

            for (int i = r.getChildCount()-1; i >= 0; i--)
                r.remove(i);

            for (TaskController ec : _controllers)
                ec.destroyDebuggingTreeNode();

            _debuggingTreeModel = null;
            _debuggingConnectionTreeNode = null;
        }
    }


    //////////////////////////////////////////////////////////////
    // HELPER METHODS
    //

    @Override
    public void flush() throws InterruptedException
    {
        // Runs up to ten rounds. Each round waits until no controller reports pending tasks, then
        // flushes the thread model. This waits for work that one round's flush may have queued.
        for (int pass = 0; pass < 10; pass++) {
            // The only permit is taken at once, so the second acquire blocks until the runnable
            // below releases it.
            final Semaphore sem = new FIFOSemaphore(1);
            sem.acquire();

            invokeLater(new Runnable() {
                public void run() {
                    StringBuilder pendingItems = new StringBuilder();
                    appendPendingTasks(pendingItems);
                    if (pendingItems.length() > 0) {
                        // Still waiting for items
                        if (log.isDebugEnabled()) log.debug("flush: waiting for " + pendingItems);
                        // While tasks are pending, the check reposts itself every 500 ms, so flush
                        // can block for as long as tasks stay pending.
                        invokeLater(this, 500);
                    } else {
                        sem.release();
                    }
                }
            });

            sem.acquire();

            // Runs after the pending tasks have cleared and before the next round.
            _threadModel.flush();
        }
        log.debug("flush: done");
    }

    /**
     * Each controller appends a description of its pending tasks; an empty buffer means nothing is
     * pending.
     */
    final StringBuilder appendPendingTasks(StringBuilder buf) {
        for (TaskController ec : _controllers) {
            ec.appendPendingTasks(buf);
        }
        return buf;
    }


    @SuppressWarnings("unchecked")
    private <T extends ClientTask> TaskController<T> findController(T task) {
        // The first controller that accepts the task wins, in _controllers order. The raw
        // controller is cast to the task's type without a check.
        for (TaskController controller : _controllers) {
            if (controller.canExecute(task)) {
                return controller;
            }
        }
        return null;
    }

    private class Fwd implements Connection.CloseListener, Connection.ConversationListener
    {
        /**
         * Close events are forwarded as-is; connectionClosing moves them onto the thread model.
         */
        public void connectionClosing(Connection conn, Throwable cause)
        {
            SessionImpl.this.connectionClosing(conn, cause);
        }

        /**
         * Ignored, because the session already reacts to connectionClosing.
         */
        public void connectionClosed(Connection conn) {}

        public void conversationBundleArrived(Connection conn,
                Connection.ConversationItem[] bundle, SplitTimeLog sl)
        {
            // Forwarded on the connection's thread, where challenges are split off before the
            // thread-model hop.
            SessionImpl.this.conversationBundleArrived(conn, bundle, sl);
        }
    }

    /**
     * Answers one authentication challenge on a pool thread, so a slow callback does not hold up
     * the connection or the thread model.
     */
    private class AuthChallengeResponder implements Runnable
    {
        private final Connection _conn;
        private final Connection.AuthenticationChallenge _challenge;
        private final String _sessionLogin;
        private Session.AuthenticationCallback _authCallback;

        AuthChallengeResponder(Connection conn,
                Connection.AuthenticationChallenge challenge)
        {
            _conn = conn;
            _challenge = challenge;

            // Get (and store) current values so we don't need to sync in run().

            synchronized (SessionImpl.this) {
                // The login and the first callback whose scheme name matches are copied under the
                // lock, so run() needs no locking while the callback computes.
                _sessionLogin = _login;
                for (Session.AuthenticationCallback cb : _authenticationCallbacks) {
                    if (cb.getSchemeName().equals(_challenge.getAuthenticationScheme())) {
                        _authCallback = cb;
                        break;
                    }
                }
            }
        }

        public void run()
        {
            log.debugCall("AuthChallengeResponder.run");

            try {
                byte[] response;
                // With no matching callback, a response with null data is still sent, so the
                // server receives an answer for the challenge slot.
                if (_authCallback == null) {
                    log.info("AuthChallengeResponder.run: cannot authenticate using scheme '"
                            + _challenge.getAuthenticationScheme() + "'");
                    response = null;
                } else {
                    log.debug("AuthChallengeResponder.run: invoking authentication callback");
                    response = _authCallback.compute(
                            _sessionLogin, _challenge.getInput());
                }

                // The response uses the challenge's slot, so the server can match it to its
                // challenge.
                Connection.AuthenticationResponse ar =
                    new AbstractConnection.AuthenticationResponseImpl(
                            _challenge.getSlot(), response);

                // Sending is posted to the thread model instead of being done here.
                invokeLater(new AuthResponseSender(_conn, ar));

            } catch (Exception ex) {
                // If the callback throws, no response is queued for this challenge.
                log.warn("AuthChallengeResponder.run: authentication callback failed,"
                        + " no response sent to server", ex);
            }
        }
    }

    /**
     * Queues an authentication response on the thread model, but only if the connection that
     * received the challenge is still current.
     */
    private class AuthResponseSender implements Runnable
    {
        private final Connection _conn;
        private final Connection.AuthenticationResponse _response;

        AuthResponseSender(Connection conn, Connection.AuthenticationResponse response)
        {
            _conn = conn;
            _response = response;
        }

        public void run()
        {
            log.debugCall("AuthResponseSender.run");

            // put it in the send pipeline in the same thread as everything else
            synchronized (SessionImpl.this) {
                // A reply for a connection that has since been dropped or replaced is discarded.
                if (_connection == _conn) {
                    _connection.enqueueConversationItem(_response);
                }
            }
        }
    }
}
