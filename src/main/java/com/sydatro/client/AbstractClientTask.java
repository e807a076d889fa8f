/*
 * Base for client tasks that package code drives through a fixed state machine. Each state has a
 * setup, an execute and a cleanup step: setup changes the state under the task's lock, execute
 * notifies registered listeners and then the overridable clientTaskStateChanged hook, and cleanup
 * only logs. A task moves from STATE_CREATED to STATE_WORKING exactly once, may pass through
 * STATE_CANCELING, and ends in STATE_DONE, where setupDone keeps any failure already stored by
 * setupCanceling. When the system property tallero.stack.traces is true, a Throwable records where
 * the task was created or last changed state, and it becomes the cause when setupWorking rejects
 * reuse.
 */
package com.sydatro.client;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.ArrayUtil;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.xml.DOMPrintable;

public abstract class AbstractClientTask implements ClientTask, LoggingContext.Identity,
        DOMPrintable
{
    // -------------------------------------------------------------------------
    // Logging
    // -------------------------------------------------------------------------

    protected final LoggingContext clientTaskLog = LoggingContext.Factory.create ( getClass (),
                                                                                   this );

    // -------------------------------------------------------------------------
    // Stack traces
    // -------------------------------------------------------------------------

    private final static boolean stackTracesEnabled = Boolean.parseBoolean ( System.getProperty ( "tallero.stack.traces" ) );

    /**
     * Maps a state constant to its name for logs; any value outside the six constants, e.g. 7,
     * yields ILLEGAL_STATE[7] instead of throwing.
     */
    public static String getStateName ( int state )
    {
        String result;
        switch ( state )
        {
            case STATE_CREATED:
                result = "STATE_CREATED";
                break;
            case STATE_WORKING:
                result = "STATE_WORKING";
                break;
            case STATE_CANCELING:
                result = "STATE_CANCELING";
                break;
            case STATE_DONE:
                result = "STATE_DONE";
                break;
            case STATE_FRESH:
                result = "STATE_FRESH";
                break;
            case STATE_STALE:
                result = "STATE_STALE";
                break;
            default:
                result = "ILLEGAL_STATE[" + state + "]";
                break;
        }
        return result;
    }

    /**
     * Used to identify the client task in log messages.
     */
    private String _name;

    /**
     * Defaults to true, so a task requires authentication unless a caller turns it off.
     */
    private boolean _authRequired = true;

    /**
     * Set by setupWorking after the state has moved to STATE_WORKING; null before that.
     */
    private Session _session;

    private Object _sessionData;

    /**
     * The pair is updated together in setState under the task lock and passed to listeners as
     * (previous, new).
     */
    private int _prevState = STATE_CREATED;
    private int _state = STATE_CREATED;
    private Throwable _failure;

    /**
     * Replaced as a whole by add and remove instead of being changed in place, so a loop over the
     * old array is unaffected by a listener registering or removing during notification.
     */
    private Listener[] _clientTaskListeners = new Listener[0];
	private Throwable _stackTraces;

    /**
     * Constructor.
     */
    protected AbstractClientTask ()
    {
        if ( stackTracesEnabled )
        {
        	// Captures where the task was built so a later reuse attempt can show it as the cause.
        	_stackTraces = new Throwable ( "here is where the task was originally created" );
        }
    }

    /**
     * Sets task name, used to identify the client task in log messages.
     */
    protected void setName ( String name )
    {
        _name = name;
    }

    /**
     * @return an identification string for logging
     */
    public String getLoggingIdentityString ()
    {
        // A named task gives, e.g., load:STATE_WORKING; an unnamed one gives 0x plus its hex
        // identity hash, so unnamed tasks stay distinguishable in logs.
        return (_name != null) ?
            (_name + ":" + getStateName ( getState () )) :
            ("0x" + Integer.toHexString ( System.identityHashCode ( this ) ) + ":" +
             getStateName ( getState () ));
    }

    public String getName ()
    {
        return _name;
    }

    /**
     * Use this method to decide if a particular transport requires
     * authentication.
     */
    public boolean isAuthRequired ()
    {
        return _authRequired;
    }

    public void setAuthRequired ( boolean authRequired )
    {
        _authRequired = authRequired;
    }

    public Session getSession ()
    {
        return _session;
    }

    public synchronized int getState ()
    {
        return _state;
    }

    public Throwable getFailure ()
    {
        return _failure;
    }

    // -------------------------------------------------------------------------
    // Listener API
    // -------------------------------------------------------------------------

    public void clientTaskStateChanged ( int prevState, int newState )
    {
    }

    /**
     * Runs while holding the task's monitor, so listeners see a consistent prev/new pair and no
     * setState can interleave with them. A RuntimeException from one listener goes to
     * ExceptionUtil.handleExceptionOrLog, and the remaining listeners and the hook still run;
     * Errors are not caught.
     */
    void fireClientTaskStateChanged ()
    {
        synchronized ( this )
        {
            if ( clientTaskLog.isDebugEnabled () )
            {
                clientTaskLog.debug (
                    "fireClientTaskStateChanged(): new state = " +
                    getStateName ( _state )  + ", prev state = " +
                    getStateName ( _prevState ) );
            }

            for ( Listener listener : _clientTaskListeners )
            {
                try
                {
                    listener.clientTaskStateChanged (
                        this, _prevState, _state );
                }
                catch ( RuntimeException ex )
                {
                    ExceptionUtil.handleExceptionOrLog (
                        ex, clientTaskLog );
                }
            }

            try
            {
                // The subclass hook runs after all external listeners.
                clientTaskStateChanged ( _prevState, _state );
            }
            catch ( RuntimeException ex )
            {
                ExceptionUtil.handleExceptionOrLog ( ex, clientTaskLog );
            }
        }
    }

    public synchronized void addClientTaskListener (
        Listener listener )
    {
        _clientTaskListeners = (Listener[]) ArrayUtil.add ( _clientTaskListeners,
            listener );
    }

    public synchronized void removeClientTaskListener (
        Listener listener )
    {
        _clientTaskListeners = (Listener[]) ArrayUtil.remove ( _clientTaskListeners,
            listener );
    }

    /**
     * Notifies no one; notification happens in the matching execute step.
     */
    protected synchronized void setState ( int state )
    {
    	if ( stackTracesEnabled )
    	{
    		_stackTraces = new Throwable ( "here is where the state changed to " + getStateName ( state ) );
    	}

        _prevState = _state;
        _state = state;
    }

    protected synchronized int getPrevState ()
    {
        return _prevState;
    }

    // -------------------------------------------------------------------------
    // State machine internals
    // -------------------------------------------------------------------------

    void setSessionData ( Object o )
    {
        _sessionData = o;
    }

    Object getSessionData ()
    {
        return _sessionData;
    }

    void setupWorking ( Session session )
    {
        clientTaskLog.debugCall ( "setupWorking", session );

		// The reuse check comes before the null check, so a reused task given a null session
		// reports reuse; the attached cause is the recorded trace, which is null when tracing is
		// off.
		synchronized ( this )
		{
			if ( _state != STATE_CREATED )
			{
				throw new IllegalArgumentException (
						"invalid state transition, possible attempt to reuse task " +
						this.toShortString (),
						_stackTraces );
			}
			if ( session == null )
			{
				throw new IllegalArgumentException (
						"Session may not be null" );
			}

			setState ( STATE_WORKING );
		}
		// Assigned after leaving the lock, so getSession can still return null for a moment after
		// the state reads STATE_WORKING.
		_session = session;
    }

    void executeWorking ()
    {
        clientTaskLog.debugCall ( "executeWorking" );
        fireClientTaskStateChanged ();
    }

    void cleanupWorking ()
    {
        clientTaskLog.debugCall ( "cleanupWorking" );
    }

    void setupCanceling ( Throwable failure )
    {
        clientTaskLog.debugCall ( "setupCanceling" );
        // No state check here: any earlier failure is overwritten, including with null.
        _failure = failure;
        setState ( STATE_CANCELING );
    }

    void executeCanceling ()
    {
        clientTaskLog.debugCall ( "executeCanceling" );
        fireClientTaskStateChanged ();
    }

    void cleanupCanceling ()
    {
        clientTaskLog.debugCall ( "cleanupCanceling" );
    }

    void setupDone ( Throwable failure )
    {
        if ( clientTaskLog.isDebugEnabled () )
        {
            clientTaskLog.debugCall ( "setupDone", failure );
        }

        // Entering STATE_DONE a second time throws, so setupDone succeeds at most once per task;
        // the recorded trace is dropped once the task is finished.
        synchronized ( this )
        {
            if ( _state == STATE_DONE )
            {
                throw new IllegalStateException (
                    "STATE_DONE already the current state" );
            }
            setState ( STATE_DONE );
            _stackTraces = null;
        }

        /**
         * If passed in failure is null and _failure already has a failure, do not
         * overwrite existing failure with null
         */
        if ( _failure == null )
        {
            _failure = failure;
        }
    }

    void executeDone ()
    {
        clientTaskLog.debugCall ( "executeDone" );
        fireClientTaskStateChanged ();
    }

    void cleanupDone ()
    {
        clientTaskLog.debugCall ( "cleanupDone" );
    }

    /**
     * toShortString is not defined in this class, so each concrete subclass supplies the text.
     */
    @Override
    public String toString ()
    {
        return toShortString ();
    }
}
