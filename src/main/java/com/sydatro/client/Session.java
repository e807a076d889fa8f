package com.sydatro.client;

import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

import java.io.EOFException;
import java.security.Principal;
import java.util.Set;

/**
 * A Session holds the references and configuration for a connection to
 * a remote server and the authentication information for a specific
 * user or "logon".
 */
public abstract class Session {

    /**
     * Replaces the singleton Session.
     * @return old value of the singleton Session
     */
    public static synchronized Session setInstance(Session session) {
       // Swaps the singleton under the class lock and returns the previous one, so a caller can
       // restore it later. Passing null clears the singleton.
       Session old = _instance;
       _instance = session;
       return old;
    }
    
    /**
     * Synchronized with setInstance so every thread sees the latest replacement. Returns null
     * until setInstance has been called.
     */
    public static synchronized Session getInstance() {
        return _instance;
    }

    /**
     * Returns the thread model for the client program's relationship
     * to the Session.
     *
     * @see SwingThreadModel
     */
    public abstract ThreadModel getThreadModel();

    /**
     * Invokes a runnable in the session's thread model.
     * @see #getThreadModel()
     */
    public abstract void invokeLater(Runnable taskWithNoArguments);

    /**
     * Invokes a runnable in the session's thread model after the given delay.
     * @see #getThreadModel()
     */
    public abstract void invokeLater(Runnable taskWithNoArguments, int millisDelay);

    /**
     * Schedules the given task to be run after the user is logged on.
     */
    public abstract void invokeAfterLogon(Runnable taskWithNoArguments);

    /**
     * Sets the outbound connection factory used for the next connection.
     */
    public abstract void setConnectionFactory(Connection.Factory factory);

    /**
     * Sets the primary URL to which to connect.
     */
    public abstract void setURL(String url);

    /**
     * Gets the configured URL to which to connect.
     */
    public abstract String getURL();

    /**
     * Sets the login to use when connecting.
     */
    public abstract void setLogin(String login);

    /**
     * Gets the login.
     */
    public abstract String getLogin();

    /**
     * Sets the user agent - an identifying string used when making requests.
     */
    public abstract void setUserAgent(String userAgent);

    /**
     * Gets the currently configured user agent.
     */
    public abstract String getUserAgent();

    /**
     * Sets the preferred maximum amount of time in milliseconds that the server will allow
     * to elapse between bytes of data before it considers the channel busy.
     */
    public abstract void setDesiredSlowLinkThreshold(int preference);

    /**
     * Gets the preferred maximum amount of time in milliseconds that the server
     * will allow to elapse between bytes of data before it considers the channel busy.
     */
    public abstract int getDesiredSlowLinkThreshold();

    /**
     * Gets the maximum amount of time in milliseconds that the server will allow
     * to elapse between bytes of data before it considers the channel busy.
     */
    public abstract int getNegotiatedSlowLinkThreshold();

    /**
     * Returns true if HTTP redirects are followed when connecting.
     */
    public abstract boolean isFollowRedirects();

    /**
     * Sets whether HTTP redirects are followed when connecting.
     */
    public abstract void setFollowRedirects(boolean followRedirects);

    /**
     * Gets the alternate server URLs configured for this session.
     */
    public abstract String[] getAlternateURLs();

    /**
     * Sets the alternate server URLs for this session.
     */
    public abstract void setAlternateURLs(String[] url);

    /**
     * Adds a callback for authentication by scheme.
     */
    public abstract void addAuthenticationScheme(AuthenticationCallback callback);

    /**
     * Removes a callback added by addAuthenticationScheme.
     */
    public abstract void removeAuthenticationScheme(AuthenticationCallback callback);

    public abstract int getPingInterval();

    public abstract void setPingInterval(int pingInterval);

    /**
     * Gets the currently open connection, or null if none is currently open
     */
    public abstract Connection getConnection();

    /**
     * Gets the currently active connection.
     * @see #getConnection()
     */
    public abstract Connection getActiveConnection();

    /**
     * Gets the set of this user's principals.
     */
    public abstract Set<Principal> getPrincipals();

    /**
     * Returns the difference between the client and server clocks.
     */
    public abstract long getTimeMilliCorrection();

    /**
     * Gets the default maximum amount of time to wait for a task to complete
     */
    public abstract int getDefaultExecutionTimeout();

    /** Sets the default maximum amount of time to wait for a task to complete */
    public abstract void setDefaultExecutionTimeout(int milliseconds);

    /** Gets the default maximum amount of time to wait for a task to stop */
    public abstract int getDefaultStopTimeout();

     /** Sets the default maximum amount of time to wait for a task to stop */
    public abstract void setDefaultStopTimeout(int milliseconds);

    /**
     * Gets the object which contains code that will be run in response to logon events
     */
    public abstract LogonHooks getLogonHooks();

    /**
     * Gets the object that will reconnect after lost connections or failed login attempts
     */
    public abstract SessionReconnector getReconnector();

    /**
     * Issues a new connect request.
     */
    public abstract void beginConnect();

    /**
     * Issues a disconnect request.
     */
    public abstract void beginDisconnect();

    /**
     * Issues a new logon request to renew an existing connection's authentication.
     */
    public abstract void beginReauthenticate();

    /**
     * Adds the listener to the set of listeners receiving callbacks about
     * this session's connections.
     */
    public abstract void addSessionListener(Listener listener);

    /**
     * Removes a listener added by earlier addSessionListener call
     */
    public abstract void removeSessionListener(Listener listener);

    /**
     * Executes a task with separate limits, in milliseconds, for sending it and for its execution.
     */
    public abstract void execute(
            ClientTask clientTask, int milliSendTimeout, int milliExecutionTimeout);

    /**
     * Executes a task with the given execution timeout.
     */
    public abstract void execute(
            ClientTask clientTask, int milliExecutionTimeoutAfterSend);

    /**
     * Executes a task with the default timeouts.
     */
    public abstract void execute(ClientTask clientTask);

    /**
     * Stops execution of the given task.
     * @param clientTask is a task that was previously submitted for execution.
     * @param failure the reason for stopping, may be null
     * @param milliTimeout maximum time to wait for the task to stop
     */
    public abstract void stop(ClientTask clientTask, Throwable failure, int milliTimeout);

    /**
     * Convenience form of the normal stop method with the default stop timeout.
     */
    public abstract void stop(ClientTask clientTask, Throwable failure);

    /**
     * Waits until all pending work has been processed.
     */
    public abstract void flush() throws InterruptedException;

    /**
     * Supplied by the client to take part in authentication for a scheme.
     */
    public static interface AuthenticationCallback {

        /** @return the scheme's name. */
        String getSchemeName();
        /** @return data sent to the server when authentication begins. */
        Object getInitialData();
        /** @param challenge data received from the server
         * @return the response to the challenge
         */
        byte[] compute(String serverName, byte[] challenge);
    }

    /**
     * Callbacks for the lifecycle of the session's connections.
     */

    public static interface Listener {
        void sessionConnecting(Session session);
        
        void sessionConnected(Session session, Connection connection);

        void sessionAuthenticated(Session session, Connection connection);

        void sessionConnectFailed(Session session, Throwable t);

        /**
         * t may be an AdministrativeDisconnectException or an AuthenticationRevokedException,
         * after which no automatic reconnect is made.
         */
        void sessionDisconnected(Session session, Connection connection, Throwable t);

        /**
         * millis is one latency measurement, in milliseconds, for the given connection.
         */
        void sessionLatencyDataPoint(Session session, Connection connection, int millis);

        /**
         * Posts a data point of the estimated difference between the server clock
         * and the system clock.
         */
        void sessionClockSkewDataPoint(Session session, Connection connection, long estMillis);
    }

    /**
     * Every callback is a no-op, so a listener need only override the ones it uses.
     */
    public static class Adapter implements Listener {
        public void sessionConnecting(Session session) {
        }

        public void sessionConnected(Session session, Connection connection) {
        }

        public void sessionAuthenticated(Session session, Connection connection) {
        }

        public void sessionConnectFailed(Session session, Throwable t) {
        }

        public void sessionDisconnected(Session session, Connection connection, Throwable t) {
        }

        public void sessionLatencyDataPoint(Session session, Connection connection, int millis) {
        }

        public void sessionClockSkewDataPoint(Session session, Connection connection, long estMillis) {
        }
    }
    
    /**
     * The server disconnected the session administratively; no automatic reconnect is made.
     */
    public static class AdministrativeDisconnectException extends EOFException implements WireCompatible {

        /**
         * AdministrativeDisconnectException extends EOFException, so handlers that treat an
         * EOFException as a closed stream also catch it. The UID comes from SerialVersionHelper
         * instead of a literal, and Java serialization requires it to match on both ends for the
         * exception to be read back.
         */
        private static final long serialVersionUID = SerialVersionHelper.getUID(AdministrativeDisconnectException.class);

        public AdministrativeDisconnectException() {
        }

        public AdministrativeDisconnectException(String reason) {
            super(reason);
        }
    }

    /**
     * The session's authentication was revoked; no automatic reconnect is made.
     */
    public static class AuthenticationRevokedException extends Exception implements WireCompatible {

        /**
         * The UID must match on both ends of the wire, as for AdministrativeDisconnectException.
         */
        private static final long serialVersionUID = SerialVersionHelper.getUID(AuthenticationRevokedException.class);

        public AuthenticationRevokedException() {
        }

        public AuthenticationRevokedException(String reason) {
            super(reason);
        }
    }

    /**
     * Guarded by the class lock; it is only read and written by the synchronized static methods
     * setInstance and getInstance.
     */
    private static Session _instance;
    public static final int INITIAL_PING_INTERVAL = 25000;
    /**
     * Starting execution timeout, 15000 ms (15 s). setDefaultExecutionTimeout also takes
     * milliseconds.
     */
    protected static final int INITIAL_DEFAULT_EXECUTION_TIMEOUT = 15000;
    /**
     * Starting stop timeout, 15000 ms (15 s), in the same milliseconds as setDefaultStopTimeout.
     */
    protected static final int INITIAL_DEFAULT_STOP_TIMEOUT = 15000;
    /**
     * Slow link threshold, 10000 ms (10 s), used when the slow.link.threshold property gives no
     * preference.
     */
    protected static final int DEFAULT_INITIAL_DESIRED_SLOW_LINK_THRESHOLD = 10000;
    /** System property supplying a preferred slow link threshold, in milliseconds. */
    protected static final String SLOW_LINK_THRESHOLD_PROPERTY =
            "slow.link.threshold";
}
