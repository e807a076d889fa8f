/*
 * Disconnects a session when the JVM shuts down, and offers helpers that end the process when a
 * window closes. The constructor registers the instance with ShutdownUtil, and dispose removes it
 * again. When the hook runs it calls blockingDisconnect. That method posts a close-listener
 * registration into the session's thread model, starts the disconnect, then blocks on a shared
 * flag until the connection reports closed or the timeout passes.
 */
package com.sydatro.client;

import com.sydatro.gui.Disposable;
import com.sydatro.util.ShutdownUtil;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.ref.WeakReference;

/**
 * A convenience for shutting down clients cleanly.
 *
 * Registers a shutdown hook that disconnects the session and waits a limited
 * time for the connection to close.
 * <pre>
 *   SessionShutdownHook shutdown = new SessionShutdownHook(session);
 *   SessionShutdownHook.exitOnClosed(frame);
 * </pre>
 */
public class SessionShutdownHook implements Runnable, Disposable {

    /**
     * Held weakly so the registered hook does not keep the session reachable; if the session has
     * been collected, run does nothing.
     */
    private final WeakReference<Session> _sessionRef;
    /**
     * Upper bound, in milliseconds, that run waits for the connection to close.
     */
    private final long _timeout = 5000;

    public SessionShutdownHook(Session session) {
        _sessionRef = new WeakReference<Session>(session);
        ShutdownUtil.addShutdownHook(this, 5);
    }

    @Override
    public String toString() {
        return "Quillmark SessionShutdownHook";
    }

    @Override
    public void run() {
        Session session = _sessionRef.get();
        try {
            if (session != null) {
                blockingDisconnect(session, _timeout);
            }
        } catch (Throwable ex) {
            // Any throwable from the disconnect is reported here rather than thrown out of the
            // hook.
            System.err.println("SessionShutdownHook error:");
            ex.printStackTrace();
        }
    }

    public void dispose() {
        ShutdownUtil.removeShutdownHook(this);
    }

    /**
     * One stateless listener is shared by every window. windowClosed fires once the window has
     * been disposed, and the process then exits with status 0.
     */
    private final static WindowListener EXIT_ON_CLOSED_LISTENER = new WindowAdapter() {

        @Override
        public void windowClosed(WindowEvent e) {
            ShutdownUtil.exitFromNewThread(0);
        }
    };

    public static void exitOnClosed(Frame frame) {
        frame.addWindowListener(EXIT_ON_CLOSED_LISTENER);
    }

    public static void exitOnClosed(Window window) {
        window.addWindowListener(EXIT_ON_CLOSED_LISTENER);
    }
    
    public static void exitOnClosed(Dialog dialog) {
        dialog.addWindowListener(EXIT_ON_CLOSED_LISTENER);
    }
    
    /**
     * Starts the Session's disconnect and waits for timeoutMillis for it to actually
     * finish.
     * @return true if the connection was closed in time
     */
    public static boolean blockingDisconnect(Session session, long timeoutMillis) {
        // A one-element array serves as the completion flag that the anonymous listener can set,
        // and as the monitor that both sides synchronize on.
        final boolean[] doneRef = {false};
        final Connection.CloseListener listener = new Connection.CloseListener() {

            @Override
            public void connectionClosing(Connection connection, Throwable reason) {
            }

            @Override
            public void connectionClosed(Connection connection) {
                synchronized (doneRef) {
                    doneRef[0] = true;
                    doneRef.notifyAll();
                }
            }
        };

        // The listener is attached from inside the session's thread model. With no open connection
        // it is fired at once, so the waiter below is released without a wait.
        session.invokeLater(new Runnable() {

            @Override
            public void run() {
                Connection conn = session.getConnection();
                if (conn == null) {
                    listener.connectionClosed(null);
                } else {
                    conn.addOrFireCloseListener(listener);
                }
            }
        });

        // The disconnect is requested only after the registration has been posted.
        session.beginDisconnect();

        boolean didStop;
        synchronized (doneRef) {
            // Checking the flag under the lock before waiting means a notification sent before
            // this thread arrived is not missed. As with Object.wait, a timeout of 0 waits with no
            // limit, and an interrupt just ends the wait early.
            if (!doneRef[0]) {
                try {
                    doneRef.wait(timeoutMillis);
                } catch (InterruptedException ex) {
                }
            }
            if (!doneRef[0]) {
                System.err.println("SessionShutdownHook: giving up on clean connection close");
            }
            // The result is whatever the flag holds after the wait: true only if connectionClosed
            // ran.
            didStop = doneRef[0];
        }
        return didStop;
    }
}
