package com.sydatro.client;

import com.sydatro.log.LoggingContext;
import com.sydatro.log.LoggingContext.Severity;
import com.sydatro.security.DestroyUtil;
import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import javax.security.auth.Destroyable;

import org.w3c.dom.Element;

public class CommandTask extends AbstractClientTask implements DOMCustomPrintable {
    public static String getServerTransactionStatusName(int serverTransactionStatus)
    {
        switch (serverTransactionStatus)
        {
        case SERVER_TRANSACTION_COMMITTED:
            return "SERVER_TRANSACTION_COMMITTED";

        case SERVER_TRANSACTION_ROLLEDBACK:
            return "SERVER_TRANSACTION_ROLLEDBACK";

        case SERVER_TRANSACTION_STATUS_UNKNOWN:
            return "SERVER_TRANSACTION_STATUS_UNKNOWN";

        default:
            // Unrecognised codes keep their value for debugging, for example 13 gives
            // "ILLEGAL_STATUS[13]".
            return "ILLEGAL_STATUS[" + serverTransactionStatus + "]";
        }
    }

    /**
     * These are the codes getServerTransactionStatusName names. Any other value is reported as
     * illegal.
     */
    public static final int SERVER_TRANSACTION_COMMITTED = 10;
    public static final int SERVER_TRANSACTION_ROLLEDBACK = 11;
    public static final int SERVER_TRANSACTION_STATUS_UNKNOWN = 12;

    private final Command _command;
    private Object _returnValue;
    /**
     * The status stays UNKNOWN until setupDone supplies one.
     */
    private int _serverTransactionStatus = SERVER_TRANSACTION_STATUS_UNKNOWN;
    private boolean _done;

    /**
     * The level of severity to log a failure at.
     * 
     * If this value is null, logging will be skipped.
     * 
     * This value can be set in the constructor or by the
     * {@link #setFailureLogLevel(Severity)} method.
     */
    private Severity _failureLogLevel;
    private boolean _responseExpected;

    /**
     * Creates the ClientTask that will run the given command.
     * 
     * The name is derived from the command's class and failures are logged at
     * {@link com.sydatro.log.LoggingContext.Severity#INFO INFO} level.
     * 
     * @param command
     *            the command to handle.
     * @see #commandFailed(Throwable)
     * @see #commandSucceeded(Object)
     */
    public CommandTask(Command command) {
        // The name is null, so it is derived from the command's class, and the failure log level
        // becomes INFO through the two-argument constructor.
        this(null, command);
    }

    /**
     * Creates the ClientTask that will run the given command.
     * 
     * The name is derived from the command's class.
     * 
     * @param command
     *            the command to handle.
     * @param failureLogLevel
     *            the level to log failures at.
     * @see #commandFailed(Throwable)
     * @see #commandSucceeded(Object)
     */
    public CommandTask(Command command, Severity failureLogLevel) {
        // The name is null, so it is derived from the command's class.
        this(null, command, failureLogLevel);
    }

    /**
     * Creates the ClientTask that will run the given command.
     * 
     * Log failures at
     * {@link com.sydatro.log.LoggingContext.Severity#INFO INFO} level.
     * 
     * @param name
     *            the task name, or null to derive it from the command's class.
     * @param command
     *            the command to handle.
     * @see #commandFailed(Throwable)
     * @see #commandSucceeded(Object)
     */
    public CommandTask(String name, Command command) {
        this(name, command, LoggingContext.INFO);
    }

    /**
     * Creates the ClientTask that will run the given command.
     * 
     * @param name
     *            the task name, or null to derive it from the command's class.
     * @param command
     *            the command to handle.
     * @param failureLogLevel
     *            the level to log failures at.
     * @see #commandFailed(Throwable)
     * @see #commandSucceeded(Object)
     */
    public CommandTask(String name, Command command, Severity failureLogLevel)
    {
        clientTaskLog.debugCall("<init>", name, command);
        _command = command;
        _failureLogLevel = failureLogLevel;

        if (name == null) {
            // if the name wasn't specified derive it from the
            // command
            String commandName = command.getClass().getName();

            // This keeps the simple class name, for example "com.x.SaveCommand" becomes
            // "SaveCommand". A name with no dot gives lastIndexOf -1 + 1 = 0, so the whole name is
            // kept. The command is dereferenced only on this branch, so a null command fails here
            // only when name is null.
            setName(commandName.substring(commandName.lastIndexOf('.') + 1));
        }
        else {
            setName(name);
        }
    }

    public String toShortString() {
        return "CommandTask:" + getLoggingIdentityString();
    }

    /**
     * @return the command this CommandTask is running
     */
    public Command getCommand() {
        return _command;
    }

    public Severity getFailureLogLevel() {
        return _failureLogLevel;
    }

    /**
     * Set the level to log failures at.
     * 
     * Any current failure is then logged at the new level.
     * 
     * @param failureLogLevel
     */
    public void setFailureLogLevel(Severity failureLogLevel) {
        // A null level disables logging. Otherwise any failure already recorded is logged again at
        // the new level.
        _failureLogLevel = failureLogLevel;
        logFailure();
    }

    public boolean isResponseExpected() {
        return true;
    }

    public int getSlot() {
        return CommandTaskController.getSlot(this);
    }

    /**
     * Log any failure this ClientTask has encountered.
     * 
     * This implementation does nothing if the {@link #getFailureLogLevel()
     * log level} is null or not enabled.
     * 
     * Otherwise it logs failures that are not {@link InterruptedException}s.
     * This class may be extended to change this behavior.
     */
    protected void logFailure() {
        clientTaskLog.debugCall("logFailure");
        // The field is read once, so a concurrent setFailureLogLevel cannot change the level
        // between the enabled check and the log call.
        Severity failureLogLevel = _failureLogLevel;

        if (failureLogLevel != null && clientTaskLog.isEnabled(failureLogLevel)) {
            Throwable failure = getFailure();

            // InterruptedException failures are never logged, at any level.
            if (failure != null && !(failure instanceof InterruptedException)) {
                String msg = "logFailure: "
                        + XMLUtil.toDebugString(getCommand(), 2) + " failed";

                clientTaskLog.log(failureLogLevel, msg, failure);
            }
        }
    }

    void setupDone(Object returnValue, Throwable failure, int serverTransactionStatus) {
        if (clientTaskLog.isDebugEnabled()) {
            clientTaskLog.debugCall("_setupDoneReturnValue", returnValue, failure,
                    getServerTransactionStatusName(serverTransactionStatus));
        }
        // The return value and status are stored before super.setupDone(failure), so they are
        // already set for whatever that call triggers.
        _returnValue = returnValue;
        _serverTransactionStatus = serverTransactionStatus;
        super.setupDone(failure);
    }

    @Override
    void cleanupDone() {
        // allow the command to release its resources
        Command command = _command;

        // Null or non-Destroyable commands are skipped, because instanceof is false for them.
        if (command instanceof Destroyable) {
            DestroyUtil.destroy((Destroyable) command, LoggingContext.DEBUG, LoggingContext.WARN);
        }

        // allow the return value to release its resources
        Object returnValue = _returnValue;

        if (returnValue instanceof Destroyable) {
            DestroyUtil.destroy((Destroyable) returnValue, LoggingContext.DEBUG, LoggingContext.WARN);
        }

        // The command and return value are destroyed before the superclass cleanup runs.
        super.cleanupDone();
    }

    /**
     * Get the return value of a completed CommandTask.
     * 
     * @return the return value of a completed CommandTask.
     * @throws IllegalStateException
     *             if this CommandTask is not in the completed
     *             {@link #getState() state}
     */
    public Object getReturnValue() {
        if (getState() != STATE_DONE) {
            throw new IllegalStateException(
                    "return value not accessible from CommandTask in state "
                            + getStateName(getState()));
        }
        return _returnValue;
    }

    /**
     * Get the status of the server transaction that performed this CommandTask.
     * 
     * This method may be used to determine if the command was committed,
     * rolled-back, or if the outcome is unknown.
     */
    public int getServerTransactionStatus() {
        return _serverTransactionStatus;
    }

    /**
     * Called with the return value when this CommandTask has completed
     * without a failure.
     * 
     * This implementation does nothing. Sub-classes may override this method to
     * perform any processing based on the return value.
     * 
     * @param returnValue
     */
    public void commandSucceeded(Object returnValue) {
        // nothing to do.
    }

    /**
     * Called when this CommandTask has completed with a failure.
     * 
     * This implementation does nothing. Sub-classes may override this method to
     * perform any processing on the failure.
     * 
     * @param failure
     */
    public void commandFailed(Throwable failure) {
        // nothing to do.
    }

    @Override
    void fireClientTaskStateChanged()
    {
        super.fireClientTaskStateChanged();

        // Callbacks run after super has notified listeners. A RuntimeException from a subclass
        // callback is logged and dropped so that _done is still set below.
        try
        {
            // STATE_DONE is the completed state, the same one getReturnValue requires, so
            // getReturnValue cannot throw on this path.
            if (getState() == STATE_DONE)
            {
                if (getFailure() != null)
                {
                    logFailure();
                    commandFailed(getFailure());
                }
                else
                {
                    commandSucceeded(getReturnValue());
                }
            }
        }
        catch (RuntimeException re)
        {
            clientTaskLog.warn("fireClientTaskStateChanged: discarding exception", re);
        }

        // This runs even when a callback threw a RuntimeException, because that exception is
        // discarded above. Waiters are woken only after commandSucceeded or commandFailed has
        // returned.
        if (getState() == STATE_DONE)
        {
            synchronized (this)
            {
                _done = true;
                notifyAll();
            }
        }
    }

    /**
     * Waits for this CommandTask to {@link #getState() complete execution}.
     * 
     * If this task has a session, this method MUST NOT be called from the
     * session's thread model.
     */
    public void waitUntilDone()
    {
        Session session = getSession();

        if (session != null)
        {
            // This check runs before the monitor is taken, so a call from the session's thread
            // model fails before blocking.
            session.getThreadModel().verifyNotInThreadModel();
        }

        synchronized (this)
        {
            // The loop re-checks _done, so a wakeup before completion just waits again.
            while (!_done)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ie)
                {
                    // keep waiting until done
                }
            }
        }
    }

    public String defaultElementName()
    {
        return null;
    }

    public void encodeToElement(DOMEncoder e, Element parent)
    {
        parent.appendChild(e.encodeString("name", getName()));
        parent.appendChild(e.encode("cmd", _command));
        parent.appendChild(e.encodeString("state", getStateName(getState())));
        parent.appendChild(e.encode("returnValue", _returnValue));
        parent.appendChild(e.encode("failure", getFailure()));
        parent.appendChild(e.encodeString("serverTransactionStatus", getServerTransactionStatusName(getServerTransactionStatus())));
    }
}
