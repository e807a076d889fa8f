/*
 * A client session that, once authenticated, checks its principals: if activation or a password
 * change is still pending it disconnects with an ApiException, and otherwise it publishes a
 * connected status to the owning API before continuing the base authentication handling. On
 * disconnect it publishes a disconnected status holding the cause and the next reconnect time,
 * runs the base handling, then has the API dispose its children. dispose calls flush while a
 * connection is active and closes a single-thread model, moving to a pool thread first if it is
 * called from inside the thread model.
 */
package com.tallero.api;

import com.tallero.security.ActivationPrincipal;
import com.tallero.security.PasswordChangePrincipal;
import com.sydatro.client.Connection;
import com.sydatro.client.SessionImpl;
import com.sydatro.client.SingleThreadModel;
import com.sydatro.client.ThreadModel;
import com.sydatro.gui.Disposable;
import com.sydatro.util.UnlimitedPoolExecutor;

import java.util.Set;

/**
 * handleSessionAuthenticated / handleSessionDisconnected methods override SessionImpl to impose API-specific policies.
 */
class ApiSession extends SessionImpl implements Disposable
{
    private final TalleroApiImpl _api;


    ApiSession(TalleroApiImpl api, ThreadModel threadModel)
    {
        super(threadModel);
        _api = api;
    }


    @Override
    protected synchronized void handleSessionAuthenticated()
    {
        Set principals = getPrincipals();
        if (ActivationPrincipal.getActivationPrincipal(principals) != null)
        {
        	// Activation is checked before password change, so an account needing both is refused
        	// with the activation message only.
        	doDisconnect(new ApiException(
        			"This User ID must be activated using the Tallero " +
        			"Workstation before API access will be permitted."));
        }
        else if (PasswordChangePrincipal.getPasswordChangePrincipal(principals) != null)
        {
        	doDisconnect(new ApiException(
        			"The password for this User ID must be changed using the Tallero " +
        			"Workstation before API access will be permitted."));
        }
        else
        {
            // The fresh connected status reports 0 ms round trip and 0 ms clock skew.
            _api.setConnectionStatus(new ConnectionStatusImpl(0, 0L));
            super.handleSessionAuthenticated();
        }
    }


    @Override
    protected synchronized void handleSessionDisconnected(Connection conn, Throwable t)
    {
        // The next attempt time is read from the reconnector before the base disconnect handling
        // runs.
        _api.setConnectionStatus(new ConnectionStatusImpl(t, getReconnector().getNextAttempt()));
        super.handleSessionDisconnected(conn, t);
        _api.disposeChildren();
    }


    /**
     * Disposes the session, flushing buffered messages first while connected; if called from within the thread model,
     * the work is handed to a worker thread.
     */
    public void dispose()
    {
        if (getThreadModel().isInThreadModel())
        {
            log.debug("dispose: switching to worker thread");
            UnlimitedPoolExecutor.getInstance().execute(new Runnable()
            {
                public void run()
                {
                    ApiSession.this.dispose();
                }
            });
            // The worker re-enters dispose from outside the thread model, so it takes the path
            // below; returning here keeps this thread from doing the work too.
            return;
        }

        log.debugCall("dispose");
        try
        {
            if (getActiveConnection() != null) flush();
        }
        catch (InterruptedException ex)
        {
            // An interrupted flush is only logged, and disposal still goes on to close the thread
            // model.
            log.info("dispose: interrupted");
        }

        if (getThreadModel() instanceof SingleThreadModel)
        {
            ((SingleThreadModel)this.getThreadModel()).close();
        }

        log.info("dispose: completed");
    }
}
