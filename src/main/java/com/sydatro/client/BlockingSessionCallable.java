package com.sydatro.client;

import com.sydatro.gui.Perishable;

import java.util.concurrent.Callable;

/**
 * This implements a pattern that occurs whenever a non-Session thread needs
 * data that has no clear synchronization to come from a session.  We start by
 * overriding {@link #setup} to add some dependencies, then {@link #call} to
 * retrieve the data after all dependencies are resolved,  then pick a thread
 * to run {@link #blockingCall} on.
 */
public abstract class BlockingSessionCallable<T> implements Callable<T>
{
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private final Perishable.Group _requiredFresh = new Perishable.Group ();
    private final Session _session;
    /**
     * _done, _result and _failure are guarded by this object's monitor and written together in
     * doCall.
     */
    private boolean _done;
    private T _result;
    private Throwable _failure;
    private final Fwd _fwd = new Fwd ();

    // -------------------------------------------------------------------------
    // Abstract methods
    // -------------------------------------------------------------------------

    protected abstract void setup (
        Session session, Perishable.Group requiredFresh );

    public abstract T call () throws Exception;

    /**
     * @return the value to return to user, when the blocking call times out
     */
    protected T timeout ()
    {
        // By default a timed-out blocking call returns null.
        return null;
    }

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    public BlockingSessionCallable ( Session session )
    {
        _session = session;
        // prevent racing into setup() by default
        _requiredFresh.add ( Perishable.NEVER_FRESH );
        // The group tells _fwd when it turns fresh. NEVER_FRESH keeps that from happening until
        // doSetup removes it, after setup has added its dependencies.
        _requiredFresh.addPerishableListener ( _fwd );
    }

    /**
     * Blocking invocation method.  Returns {@link #timeout} if no result
     * arrives within the given number of milliseconds.
     */
    public T blockingCall ( long timeoutMillis )
    {
        // Refuses to run on the session's thread model thread, which this blocking call would
        // stall.
        _session.getThreadModel ().verifyNotInThreadModel ();
        // _fwd.run() calls doSetup, so registering it as a logon hook is what starts setup.
        _session.getLogonHooks ().addLogonHook ( _fwd );
        long endTime = System.currentTimeMillis () + timeoutMillis;
        while ( true )
        {
            synchronized ( this )
            {
                if ( _done )
                {
                    if ( _failure == null )
                    {
                        return _result;
                    }
                    if ( _failure instanceof RuntimeException )
                    {
                        throw (RuntimeException) _failure;
                    }
                    if ( _failure instanceof Error )
                    {
                        throw (Error) _failure;
                    }
                    // Checked exceptions from call() are wrapped in a RuntimeException; unchecked
                    // ones and Errors are rethrown as is.
                    throw new RuntimeException ( _failure );
                }
                try
                {
                    // Waking every second rechecks the deadline even without a notify. Interrupts
                    // are swallowed, so the call lasts until a result arrives or the timeout
                    // passes.
                    wait ( 1000 );
                }
                catch ( InterruptedException ex )
                {
                    // for now, ignore
                }
            }
            if ( System.currentTimeMillis () >= endTime )
            {
                break;
            }
        }
        _session.getLogonHooks ().removeLogonHook ( _fwd );
        return timeout ();
    }

    // -------------------------------------------------------------------------
    // Internal methods
    // -------------------------------------------------------------------------

    final void doSetup ()
    {
        setup ( _session, _requiredFresh );
        _requiredFresh.remove ( Perishable.NEVER_FRESH );
    }

    /**
     * Only Exceptions from call() are captured. An Error propagates to the caller of doCall and
     * _done stays false.
     */
    final void doCall ()
    {
        Exception failure = null;
        T result = null;

        try
        {
            result = call ();
        }
        catch ( Exception ex )
        {
            failure = ex;
        }

        synchronized ( this )
        {
            _result = result;
            _failure = failure;
            _done = true;
            // can be only, but notifyAll for safety
            notifyAll ();
        }
    }

    private class Fwd implements Runnable, Perishable.Listener
    {
        public void run ()
        {
            doSetup ();
        }

        public void perishableStateChanged (
            Perishable source, boolean fresh, boolean scopeChange )
        {
            if ( fresh )
            {
                // Removed before calling, so later freshness changes do not run call() again.
                source.removePerishableListener ( this );
                doCall ();
            }
        }
    }
}
