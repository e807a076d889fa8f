package com.sydatro.client;

import com.sydatro.gui.Perishable;
import com.sydatro.util.ExceptionUtil;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A subscription to messages of a particular type from a particular data source.
 */
public class MessageSubscription<T> extends AbstractClientTask implements Perishable {

    /** The default data source.  Used iff data source is not specified and query is non-null. */
    public static String getDefaultDataSource(Query query) {
        // Subscriptions that give a query but no data source share one data source per query
        // class. For example, a query of class a.b.Q gives "default:a.b.Q", so they end up in the
        // same controller tree.
        return "default:" + query.getClass().getName();
    }
    
    private final String _dataSource;
    private final Query _query;
    /** message missed during server-side startup */
    private boolean _missedMessage;
    private LinkedList<T> _messages;

    // ========================================================================
	// Constructors
    // ========================================================================
    
    /**
     * Construct a subscription.  At least one of dataSource or query must be non-null.  If
     * name is null, a default name is used.
     */
    public MessageSubscription(String name, String dataSource, Query query) {
        if (dataSource == null && query == null){
            throw new IllegalArgumentException("dataSource and query both null");
        }

        // Exactly one default applies when one argument is null. The constructor has already
        // rejected the case where both are null.
        _dataSource = dataSource != null ? dataSource : getDefaultDataSource(query);
        _query = query != null ? query : Query.ALL_MATCH;
        // The default name is built from the resolved values, for example "ds -> " followed by the
        // query's string form, so it is never built from a null.
        setName(name != null ? name : _dataSource + " -> " + _query);
    }

    // ========================================================================
	// Simple Operations
    // ========================================================================
    
    public String toShortString() {
        return "MessageSubscription:" + getLoggingIdentityString();
    }

    /** The subscription's data source. */
    public String getDataSource(){
        return _dataSource;
    }
    
    public Query getQuery(){
        return _query;
    }

    /** list of the messages that matched the subscription query in chronological order */
    public LinkedList<T> getMessages() {
        return _messages;
    }
    
    /** true if a messages were missed while connecting the to server */
    public boolean isMissedMessage() {
        return _missedMessage;
    }

    // ========================================================================
    // Life Cycle: Fresh
    // ========================================================================

    void setupFresh(LinkedList<T> messages, boolean missedMessage) {
        // Only class names are logged, never message contents. The list is walked only when debug
        // logging is on.
        if (clientTaskLog.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer("setupFresh(");
            if (messages == null) {
                buf.append("null");
            } else {
                buf.append("[");
                String sep = "";
                for (Object msg : messages) {
                    buf.append(sep); sep = ", ";
                    buf.append(msg == null ? "null" : msg.getClass().getName());
                }
                buf.append("]");
            }
            buf.append(", ").append(missedMessage).append(")");
            clientTaskLog.debug(buf.toString());
        }

        // The list is the one the owning pool node held. The controller then drops its own
        // reference via clearMessages, so this list stays intact here until cleanupFresh.
        _messages = messages;
        _missedMessage = missedMessage;
        // STATE_FRESH is the value isFresh() tests for.
        setState(STATE_FRESH);
    }
        
    void executeFresh() {
        clientTaskLog.debugCall("executeFresh");
        fireClientTaskStateChanged();
        // Client task listeners hear every fresh update. Perishable listeners hear only the change
        // into STATE_FRESH, not repeated deliveries while already fresh.
        if (getPrevState() != STATE_FRESH ) {
            firePerishableStateChanged();
        }
    }
    
    void cleanupFresh() {
        clientTaskLog.debugCall("cleanupFresh");
        // Messages are only available between setupFresh and cleanupFresh. Outside that window
        // getMessages() returns null.
        _messages = null;
    }
    
    // ========================================================================
    // Life Cycle: Stale
    // ========================================================================

    void setupStale() {
        clientTaskLog.debugCall("setupStale");
        setState(STATE_STALE);
    }

    void executeStale() {
        clientTaskLog.debugCall("executeStale");
        fireClientTaskStateChanged();
        // Unlike fresh, entering stale always notifies perishable listeners.
        firePerishableStateChanged();
    }
    
    void cleanupStale() {
        clientTaskLog.debugCall("cleanupStale");
    }

    // ========================================================================
    // Life Cycle: Done
    // ========================================================================

    @Override
    void executeDone() {
        // no data to dispose
        
        super.executeDone();
        // This fires after super.executeDone() so that listeners observe the final state.
        firePerishableStateChanged();
    }

    @Override
    void cleanupDone() {
        // no data to dispose
        
        super.cleanupDone();
    }

    // ========================================================================
	// Other Life Cycle Methods
    // ========================================================================
    
    public void disconnect() {
        if (!isDisconnected()) {
            // Stopping goes through the session. A subscription whose state is 3 is left alone.
            getSession().stop(this, null);
        }
    }
    
    // ========================================================================
	// State Accessors
    // ========================================================================
    
    public boolean isFresh() {
        return getState() == STATE_FRESH;
    }
    
    public boolean isDisconnected() {
        return getState() == STATE_DONE;
    }

    // ========================================================================
	// Perishable state changed
    // ========================================================================
    
    /** The listeners of state changed events. */
    private final CopyOnWriteArrayList<Perishable.Listener> _perishableListeners = new CopyOnWriteArrayList<Perishable.Listener>();

    public void addPerishableListener(Perishable.Listener listener) {
        _perishableListeners.add(listener);
    }

    public void removePerishableListener(Perishable.Listener listener)
    {
        _perishableListeners.remove(listener);
    }

    protected void firePerishableStateChanged() {
        boolean isFresh;
        boolean isDisconnected;
        // Both flags are read together under this object's monitor so listeners get a consistent
        // pair. The listeners themselves are called after the monitor is released.
        synchronized(this) {
            isFresh = isFresh();
            isDisconnected = isDisconnected();
        }
        // Iterating the copy-on-write list lets listeners add or remove listeners during the
        // callback. A RuntimeException from one listener is handed to ExceptionUtil and does not
        // stop the rest.
        for (Perishable.Listener listener : _perishableListeners) {
            try {
                listener.perishableStateChanged(this, isFresh, isDisconnected);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrPrintOOPS(e);
            }
        }
    }
}
