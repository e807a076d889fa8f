package com.sydatro.client;

/**
 * A ClientTask represents the initiation of one or more commands to the server.
 * This interface exposes call state and result data.
 *
 */
public interface ClientTask
{
    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    /**
     * Representing the state of the task immediately after creation.
     */
    int STATE_CREATED = 0;
    /**
     * Representing the state of the task while it is being worked on.
     */
    int STATE_WORKING = 1;
    /**
     * Representing the state of the task while it is being canceled.
     */
    int STATE_CANCELING = 2;
    /**
     * Representing the state of the task when it has finished.
     */
    int STATE_DONE = 3;
    /**
     * Representing the fresh state of the task.
     */
    int STATE_FRESH = 4;
    /**
     * Representing the stale state of the task.
     */
    int STATE_STALE = 5;

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    /**
     * @return the name of this task
     */
    String getName ();

    /**
     * @return the short String for this task during logging
     */
    String toShortString ();

    /**
     * Use this method to decide if a particular transport requires
     * authentication.
     */
    boolean isAuthRequired ();

    /**
     * In AbstractClientTask this is null until the task starts working.
     */
    Session getSession ();

    int getState ();

    /**
     * Null unless a failure was recorded while canceling or finishing.
     */
    Throwable getFailure ();

    void addClientTaskListener (
        ClientTask.Listener listener );

    void removeClientTaskListener (
        ClientTask.Listener listener );

    /**
     * Receives the previous and new state constants. AbstractClientTask calls it while holding the
     * task's lock.
     */
    public interface Listener
    {
        void clientTaskStateChanged ( ClientTask clientTask, int prevState, int state );
    }
}
