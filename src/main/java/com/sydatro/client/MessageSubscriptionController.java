/*
 * Routes the message subscriptions of one session through a matcher hierarchy per data source,
 * where only root nodes hold a server conversation and child nodes take their messages from their
 * parent by filtering. execute adds a subscription as a target in its data source's tree, and the
 * resulting MatcherHierarchy.Event is wrapped in an EventAction: its enqueue sends begin or end
 * requests for created or closed roots, keyed by a slot in _rootNodeBySlot and tracked in
 * _started, and its passes run setup, execute and cleanup on the subscriptions for created, fresh,
 * stale and closed targets, in that order. Server replies come in through
 * processConversationBundle, which finds the root by slot, caches delivered messages on it and
 * marks it fresh or closes it. Connection open, authentication and close restart or stale the
 * roots, and an optional Swing tree mirrors the roots and their children for debugging.
 */
package com.sydatro.client;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Matcher;
import com.sydatro.util.MatcherHierarchy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/** Handles {@link MessageSubscription}s within a session. */
class MessageSubscriptionController implements TaskController<MessageSubscription> {
    protected final LoggingContext log = LoggingContext.Factory.create(getClass());

    // ========================================================================
    // Pool Nodes and Data Sources
    // ========================================================================
    
    public static class PoolNode extends MatcherHierarchy.Node<MessageSubscription> {
        /**
         * Copied from the owning MH, so every node in one tree reports the same data source in
         * begin requests and toString.
         */
        private final String _dataSource;

        /**
         * Highest serial ever added here; -1 means none yet, and reconnects then request from
         * serial -1 instead of _lastSerial + 1.
         */
        private long _lastSerial = -1;

        // if _messages == null, then messages are obtained from the parent on demand
        private LinkedList<Long> _serials;
        /**
         * Parallel to _serials: index i of one list belongs with index i of the other, and both
         * are created and cleared together.
         */
        private LinkedList<Object> _messages;
        /**
         * Set from a begin response whose restart failed and reset after the fresh pass, so each
         * fresh update reports the gap at most once.
         */
        private boolean _messageMissed;
        /**
         * Stays -1 for child nodes; EventAction.enqueue assigns a session slot number only to root
         * nodes.
         */
        private int _slot = -1;
        
        /**
         * The node's matcher is the query of the subscription whose target caused the node to be
         * created.
         */
        public PoolNode(
                MatcherHierarchy<MessageSubscription> owner,
                MatcherHierarchy.Node<MessageSubscription> parent,
                MessageSubscription data,
                String dataSource,
                MatcherHierarchy.Event<MessageSubscription> event) {
            super(owner, parent, data.getQuery(), data, event);
            _dataSource = dataSource;
        }
        
        public void setSlot(int slot) {
            _slot = slot;
        }
        
        public int getSlot() {
            return _slot;
        }
        
        public String getDataSource() {
            return _dataSource;
        }
        
        public Query getQuery() {
            return (Query)getMatcher();
        }
        
        /**
         * changedForDebug tells updateDebuggingTree to send nodeChanged for this node on its next
         * run.
         */
        public void setMessageMissed(boolean messageMissed) {
            changedForDebug = true;
            _messageMissed = messageMissed;
        }
        
        public boolean isMessageMissed() {
            return _messageMissed;
        }
        
        /**
         * Both lists are created lazily on the first message. _lastSerial keeps the maximum, so
         * serials 5 then 3 leave it at 5.
         */
        public void addMessage(long serial, Object message) {
            changedForDebug = true;
            if (_messages == null) {
                _serials = new LinkedList<Long>();
                _messages = new LinkedList<Object>();
            }
            // must be added in chronological order
            _serials.add(serial);
            _messages.add(message);
            if (serial > _lastSerial) {
                _lastSerial = serial;
            }
        }
        
        /**
         * A node with no cache fills it from its parent, keeping only messages its own matcher
         * accepts; e.g. parent holds serials 7, 8, 9 and only 8 matches, so this node caches just
         * 8. A root, or a node whose parent has nothing, returns null.
         */
        public LinkedList<Object> getMessages() {
            if (_messages == null && getParent() != null) {
                PoolNode parent = (PoolNode)getParent();
                // The recursive call makes each ancestor build its own filtered cache first, up to
                // the root, which holds the messages as delivered.
                parent.getMessages(); // force parent to cache it
                if (parent._messages != null) {
                    for (int i=0 ; i < parent._messages.size() ; i++) {
                        long serial = parent._serials.get(i);
                        Object message = parent._messages.get(i);
                        if (getMatcher().isMatch(message)) {
                            addMessage(serial, message);
                        }
                    }
                }
            }
                    
            return _messages;
        }
        
        /** clear messages cached at this node */
        public void clearMessages() {
            // Only drops this node's references; a list already handed to a subscription in
            // setupFresh stays intact, and the next addMessage starts fresh lists.
            changedForDebug = true;
            _serials = null;
            _messages = null;
        }
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Only roots have a slot, so children print without the prefix.
            if (_slot >= 0) {
                builder.append("[slot=").append(_slot).append("] ");
            }
            builder.append(getDataSource()).append(" -> ").append(getQuery());
            builder.append(": serial #").append(_lastSerial);
            builder.append(" (").append(getTargets().size()).append(" targets)");
            return builder.toString();
        }
    }
    
    /**
     * One hierarchy per data source; newNode makes every node a PoolNode, which the casts
     * throughout this class depend on.
     */
    private static class MH extends MatcherHierarchy<MessageSubscription> {
        private final String _dataSource;
        
        MH(String dataSource) {
            _dataSource = dataSource;
        }
        
        @Override
        protected MatcherHierarchy.Node<MessageSubscription> newNode(
                MatcherHierarchy.Node<MessageSubscription> parent,
                Matcher matcher,
                MessageSubscription data,
                MatcherHierarchy.Event<MessageSubscription> event) {
            return new PoolNode(MH.this, parent, data, _dataSource, event);
        }
    }

    /**
     * Wraps one MatcherHierarchy.Event: enqueue talks to the server for root nodes, then the
     * session runs setupPhase, executePhase and cleanupPhase once per pass.
     */
    public class EventAction extends SessionImpl.Action {
        private final MatcherHierarchy.Event<MessageSubscription> _event;
        /**
         * When true, newly created roots are only started after authentication; see enqueue.
         */
        private final boolean _subscriptionIsAuthRequired;
        private final int _timeout;
        private final Throwable _failure;

        /**
         * Pass indices stay -1 for kinds the event lacks; e.g. an event with only fresh and closed
         * targets gets fresh = 0, closed = 1 and two passes.
         */
        private int _numPasses = 0;
        private int _createdPass = -1;
        private int _freshPass = -1;
        private int _stalePass = -1;
        private int _closedPass = -1;

        public EventAction(
                MatcherHierarchy.Event<MessageSubscription> event,
                boolean subscriptionIsAuthRequired,
                int timeout,
                Throwable failure) {
            _event = event;
            _subscriptionIsAuthRequired = subscriptionIsAuthRequired;
            _timeout = timeout;
            _failure = failure;

            // Numbering in this order fixes the pass order as created, fresh, stale, closed.
            if (event.getCreatedTargets() != null) {
                _createdPass = _numPasses++;
            }
            if (event.getFreshTargets() != null) {
                _freshPass = _numPasses++;
            }
            if (event.getStaleTargets() != null) {
                _stalePass = _numPasses++;
            }
            if (event.getClosedTargets() != null) {
                _closedPass = _numPasses++;
            }
        }

        // ===================================================================
        // Part 1: enqueue the conversation items for created and closed root nodes
        // ===================================================================

        @Override
        public void enqueue(Connection connection) {
            if (_event.getCreatedNodes() != null) {
                // Each created node without a parent becomes a new server conversation; children
                // need none since they draw on their parent's messages.
                for (int i = _event.getCreatedNodes().size()-1 ; i >= 0 ; i--) {
                    PoolNode created = (PoolNode)_event.getCreatedNodes().get(i);
                    if (created.getParent() == null) {
                        // The slot is registered even when no begin request goes out, so
                        // connectionOpened or connectionAuthenticated can start the root later.
                        int slot = _session.getSlotNumber();
                        Integer slotKey = slot;
                        _rootNodeBySlot.put(slotKey, created);
                        created.setSlot(slot);
                        // send the subscribe request only if connected,
                        // and only if authenticated unless authentication is not required
                        if (connection != null && (_authenticated || !_subscriptionIsAuthRequired)) {
                            // Marking the slot as started lets a later close send a
                            // ConversationEnd and stops connectionAuthenticated from starting it
                            // twice.
                            _started.add(slotKey);
                            // A new root asks with serial -1 and passes on this action's timeout,
                            // unlike restarts, which resume from _lastSerial + 1.
                            connection.enqueueConversationItem(
                            		new AbstractConnection.MessageSubscriptionBeginRequestImpl(
                            				slot,
                            				created.getDataSource(),
                            				created.getQuery(),
                            				-1,
                            				_timeout));
                        }
                    }
                }
            }

            if (_event.getClosedNodes() != null) {
                for (int i = _event.getClosedNodes().size()-1 ; i >= 0 ; i--) {
                    PoolNode closed = (PoolNode)_event.getClosedNodes().get(i);
                    // Only roots hold a slot and a server conversation to end.
                    if (closed.getParent() == null) {
                        Integer slotKey = closed.getSlot();
                        _rootNodeBySlot.remove(slotKey);
                        // The slot leaves _started even without a connection; an end item goes out
                        // only for a conversation that was begun.
                        if (_started.remove(slotKey) && connection != null) {
                            connection.enqueueConversationItem(
                            		new AbstractConnection.ConversationEndImpl(
                            				closed.getSlot(),
                            				_failure));
                        }
                    }
                }
            }

            if (_debuggingTreeModel != null) {
                // With zero passes executePhase never runs, so its final-pass refresh would not
                // happen.
                if (_numPasses == 0) {
                    // no phases will follow, so update the view now
                    updateDebuggingTree();
                }
            }
        }

        @Override
        public int numPasses() {
            return _numPasses;
        }

        // ===================================================================
        // Part 2: the client task callbacks
        // ===================================================================

        @Override
        public void setupPhase(int phase) {
            // Storing the target as session data is what lets stop() find it later.
            if (phase == _createdPass) {
                for (MatcherHierarchy.Target target : _event.getCreatedTargets()) {
                    ((MessageSubscription)target.getData()).setSessionData(target);
                    ((MessageSubscription)target.getData()).setupWorking(MessageSubscriptionController.this._session);
                }
            } else if (phase == _freshPass) {
                // Every fresh list is built here, before executePhase clears any node cache, so
                // children can still filter from their parent's messages.
                for (MatcherHierarchy.Target target : _event.getFreshTargets()) {
                    PoolNode owner = (PoolNode)target.getOwner();
                    ((MessageSubscription)target.getData()).setupFresh(
                    		owner.getMessages(),
                    		owner.isMessageMissed());
                }
            } else if (phase == _stalePass) {
                for (MatcherHierarchy.Target target : _event.getStaleTargets()) {
                    ((MessageSubscription)target.getData()).setupStale();
                }
            } else if (phase == _closedPass) {
                for (MatcherHierarchy.Target target : _event.getClosedTargets()) {
                    ((MessageSubscription)target.getData()).setupDone(_failure);
                }
            }
        }

        @Override
        public void executePhase(int phase) {
            if (phase == _createdPass) {
				for (MatcherHierarchy.Target target : _event.getCreatedTargets()) {
                    ((MessageSubscription)target.getData()).executeWorking();
                }
            } else if (phase == _freshPass) {
                for (MatcherHierarchy.Target target : _event.getFreshTargets()) {
                    PoolNode owner = (PoolNode)target.getOwner();
                    // Once delivered, the node's cache and missed flag are reset so the next fresh
                    // update holds only newer messages.
                    owner.clearMessages();
                    owner.setMessageMissed(false);
                    ((MessageSubscription)target.getData()).executeFresh();
                }
            } else if (phase == _stalePass) {
            	for (MatcherHierarchy.Target target : _event.getStaleTargets()) {
                    ((MessageSubscription)target.getData()).executeStale();
                }
            } else if (phase == _closedPass) {
            	for (MatcherHierarchy.Target target : _event.getClosedTargets()) {
                    ((MessageSubscription)target.getData()).executeDone();
                }
            }

            // _numPasses - 1 matches the last pass only when there is one; the zero-pass case is
            // handled in enqueue.
            if (_debuggingTreeModel != null) {
                if (phase == _numPasses-1) {
                    // update the view after the last phase
                    updateDebuggingTree();
                }
            }
        }

        @Override
        public void cleanupPhase(int phase) {
            // Each cleanup mirrors the setup of the same pass; cleanupFresh drops the list the
            // subscription received.
            if (phase == _createdPass) {
                for (MatcherHierarchy.Target target : _event.getCreatedTargets()) {
                    ((MessageSubscription)target.getData()).cleanupWorking();
                }
            } else if (phase == _freshPass) {
                for (MatcherHierarchy.Target target : _event.getFreshTargets()) {
                    ((MessageSubscription)target.getData()).cleanupFresh();
                }
            } else if (phase == _stalePass) {
            	for (MatcherHierarchy.Target target : _event.getStaleTargets()) {
            		((MessageSubscription)target.getData()).cleanupStale();
                }
            } else if (phase == _closedPass) {
                for (MatcherHierarchy.Target target : _event.getClosedTargets()) {
                    ((MessageSubscription)target.getData()).cleanupDone();
                }
            }
        }
    }

    // ========================================================================
    // Instance Data
    // ========================================================================

    private final SessionImpl _session;
    
    /**
     * Holds root nodes only, keyed by their slot; server replies are matched to a root through
     * this map.
     */
    private final Map<Integer, PoolNode> _rootNodeBySlot = new HashMap<Integer, PoolNode>();
    /**
     * Trees are created on demand in execute, one per data source string.
     */
    private final Map<String, MH> _treeByDataSource = new HashMap<String, MH>();

    /** started but not ended */
    private final Set<Integer> _started = new HashSet<Integer>();
    
    /** true once the connection has been authenticated. */
    private boolean _authenticated = false;

    /** The tree model for debugging; non-null while the tree view is expanded. */
    private DefaultTreeModel _debuggingTreeModel = null;
    
    /** The node beneath the tree model root for debugging; non-null while the tree view is expanded. */
    private  MutableTreeNode _debuggingTreeNode = null;


    // ========================================================================
    // Constructor
    // ========================================================================

    MessageSubscriptionController(SessionImpl session) {
        log.debugCall("<init>", session);
        
        _session = session;
    }

    // ========================================================================
    // canExecute
    // ========================================================================

    public boolean canExecute(ClientTask task) {
        return task instanceof MessageSubscription;
    }

    // ========================================================================
    // Server State Changes
    // ========================================================================

    /**
     * When the connection to the server is closed, mark all root subscriptions stale.
     */
    public SessionImpl.Action connectionClosed(Throwable reason) {
        // Server-side conversations are gone, so _started is emptied and authentication is reset;
        // the roots stay registered so a reopened connection can restart them.
        log.debugCall("connectionClosed", reason);
        
        _started.clear();
        _authenticated = false;
        MatcherHierarchy.Event<MessageSubscription> event = new MatcherHierarchy.Event<MessageSubscription>();
        for (PoolNode rootNode : _rootNodeBySlot.values()) {
            // makeStale gathers stale targets into the event, which the returned action then takes
            // through the stale pass with the close reason as failure.
            rootNode.makeStale(event);
        }
        return new EventAction(event, true, -1, reason);
    }

	/**
	 * True when every subscription at this node and below requires authentication; a null node
	 * yields true. E.g. a root with two such subscriptions and a child with one that does not
	 * yields false.
	 */
	static boolean areRootAndChildrenAuthRequired(PoolNode node) {
		if (node != null) {
	        for (MatcherHierarchy.Target target : node.getTargets()) {
	            MessageSubscription subscription = (MessageSubscription)target.getData();
	            if (!subscription.isAuthRequired()) {
	                return false;
	            }
	        }
        	for (MatcherHierarchy.Node<MessageSubscription> child : node.getChildren()) {
        		if (!areRootAndChildrenAuthRequired((PoolNode)child)) {
        			return false;
        		}
        	}
		}
		return true;
	}

    /** Restarts the subscriptions that don't all require authentication. */
    public SessionImpl.Action connectionOpened() {
        log.debugCall("connectionOpened");
        // Runs on the connection: each root with at least one subscription that works without
        // authentication is begun again.
        return new SessionImpl.Action() {
            public void enqueue(Connection connection) {
                for (Map.Entry<Integer, PoolNode> entry : _rootNodeBySlot.entrySet()) {
                    PoolNode rootNode = entry.getValue();
                	// subscriptions that all require authentication wait for connectionAuthenticated
                    if (!areRootAndChildrenAuthRequired(rootNode)) {
                        // Marked started so connectionAuthenticated will skip this slot.
                        _started.add(entry.getKey());

                        // Resumes after the last serial received, e.g. 41 gives a request from 42;
                        // a root that never received anything asks with -1.
                        long serial = rootNode._lastSerial == -1 ? -1 : rootNode._lastSerial + 1;
                        connection.enqueueConversationItem(
                        		new AbstractConnection.MessageSubscriptionBeginRequestImpl(
                        				rootNode.getSlot(), rootNode.getDataSource(), rootNode.getQuery(), serial, -1));
                    }
                }
                if (_debuggingTreeModel != null) {
                    updateDebuggingTree();
                }
            }
        };
    }

    /** Starts the subscriptions that have not been started yet. */
    public SessionImpl.Action connectionAuthenticated() {
        log.debugCall("connectionAuthenticated");

        // Repeated authentication yields no action until connectionClosed resets the flag.
        if (_authenticated) {
            return null;
        }
        _authenticated = true;

        return new SessionImpl.Action() {
            public void enqueue(Connection connection) {
                for (Map.Entry<Integer, PoolNode> entry : _rootNodeBySlot.entrySet()) {
                    PoolNode rootNode = entry.getValue();
                    // Set.add returns true only for slots not yet started, so it both tests and
                    // marks; roots started on open are skipped.
                    if (_started.add(entry.getKey())) {
                    	int slot = entry.getKey();
                        long serial = rootNode._lastSerial == -1 ? -1 : rootNode._lastSerial + 1;
                        connection.enqueueConversationItem(
                        		new AbstractConnection.MessageSubscriptionBeginRequestImpl(
                        				slot, rootNode.getDataSource(), rootNode.getQuery(), serial, -1));
                    }
                }

                if (_debuggingTreeModel != null) {
                    updateDebuggingTree();
                }
            }
        };
    }

    // ========================================================================
    // Action Methods
    // ========================================================================

    public void scheduleExecute(final MessageSubscription subscription, final int executionTimeout) {
        // The deadline is fixed now so time spent waiting in the session queue counts against the
        // timeout.
        final long finishTime = System.currentTimeMillis() + executionTimeout;
        _session.invokeLater(new Runnable() {
            public void run() {
                // Clamped to at least 1 ms; e.g. a timeout of 5000 with 5200 ms already elapsed
                // gives 1.
                int remainingTimeoutInMS = (int)Math.max(1, finishTime - System.currentTimeMillis());
                int state = subscription.getState();
                // A subscription in STATE_DONE, the value isDisconnected tests, is dropped without
                // any action.
                if (state != ClientTask.STATE_DONE) {
                    // A subscription being canceled is ended through stoppedBeforeExecute with an
                    // InterruptedException instead of reaching the hierarchy.
                    if (remainingTimeoutInMS > 0 && state != ClientTask.STATE_CANCELING) {
                        _session.runAction(execute(subscription, remainingTimeoutInMS));
                    } else {
                        _session.runAction(stoppedBeforeExecute(
                        		subscription,
                        		new InterruptedException(
                        			"exceeded client timeout of " + executionTimeout + " ms before task sent to server")));
                    }
                }
            }
        });
    }

    SessionImpl.Action execute(MessageSubscription subscription, int timeout) {
        if (log.isDebugEnabled()) {
            log.debugCall("execute", subscription.getName(), timeout);
        }

        // The tree for a data source is created the first time a subscription names it.
        MH tree = _treeByDataSource.get(subscription.getDataSource());
        if (tree == null) {
            String ds = subscription.getDataSource();
            tree = new MH(ds);
            _treeByDataSource.put(ds, tree);
        }
        MatcherHierarchy.Event<MessageSubscription> event = new MatcherHierarchy.Event<MessageSubscription>();
        // Whatever nodes and targets createTarget adds are recorded in the event, which the
        // returned EventAction turns into server requests and passes.
        tree.createTarget(subscription.getQuery(), subscription, event);
    	// the timeout is passed on with the begin request of a newly created root node
        return new EventAction(event, subscription.isAuthRequired(), timeout, null);
    }

    /**
     * Completes a subscription that was stopped before it was sent to the server.
     */
    public SessionImpl.Action stoppedBeforeExecute(final MessageSubscription subscription, final Throwable cause) {
        // A single pass that ends the subscription directly, since it never got a target in any
        // hierarchy.
        return new SessionImpl.Action() {
            public int numPasses() {
                return 1;
            }
            public void setupPhase(int pass) {
                subscription.setupDone(cause);
            }
            public void executePhase(int pass) {
                subscription.executeDone();
            }
            public void cleanupPhase(int pass) {
                subscription.cleanupDone();
            }
        };
    }

    public SessionImpl.Action stop(MessageSubscription subscription, Throwable cause) {
        log.debugCall("stop", subscription.getName(), cause);
        
        // Set in the created pass of setupPhase; the target's owner is its PoolNode, whose owner
        // is the MH that closes it.
        MatcherHierarchy.Target target = (MatcherHierarchy.Target)subscription.getSessionData();
        MatcherHierarchy.Event<MessageSubscription> event = new MatcherHierarchy.Event<MessageSubscription>();
        target.getOwner().getOwner().closeTarget(target, event);
        // no timeout needed; cause is null when the client stops the subscription itself
        return new EventAction(event, subscription.isAuthRequired(), -1, cause);
    }

    public SessionImpl.Action stopFailed(MessageSubscription subscription, String failMsg) {
        // MessageSubscription is stopped through the hierarchy in stop, so this path is treated as
        // an error.
        throw new RuntimeException("stopFailed should never happen for MessageSubscription: "
                + subscription + ": " + failMsg);
    }
    
    // ========================================================================
	// AbstractConnection.ConversationCallbacks
    // ========================================================================
    
    public SessionImpl.Action processConversationBundle(Connection.ConversationItem[] items) {
        log.debugCall("processConversationBundle", "..");
        
        // Created lazily, so a bundle with no items for this controller returns null and yields no
        // action.
        MatcherHierarchy.Event<MessageSubscription> event = null;
        Throwable failure = null;
        for (int i = 0 ; i < items.length ; i++) {
            // Consumed items are nulled, both here and by other conversation callbacks, so each
            // item is handled once.
            if (items[i] == null) {
                // already been processed by another conversation callback
            } else if (items[i] instanceof Connection.MessageSubscriptionBeginResponse) {
            	Connection.MessageSubscriptionBeginResponse response = (Connection.MessageSubscriptionBeginResponse)items[i];
                // Items for slots not registered here are left in place for other callbacks.
                PoolNode poolNode = _rootNodeBySlot.get(response.getSlot());
                if ( poolNode != null ) {
                    items[i] = null;
                    if (response.isSuccessful()) {
                        // A successful begin whose restart failed means messages were lost; the
                        // flag reaches subscriptions as missedMessage.
                        poolNode.setMessageMissed(!response.isRestartSuccessful());
                        if (response.getMissedMessages() != null) {
                            // Missed messages arrive as a map from serial to message and are
                            // cached on the root like deliveries.
                            for (Map.Entry entry : (Set<Map.Entry>)response.getMissedMessages().entrySet()) {
                                poolNode.addMessage((Long)entry.getKey(), entry.getValue());
                            }
                        }
	                    if (event == null) {
	                        event = new MatcherHierarchy.Event<MessageSubscription>();
	                    }
	                    poolNode.makeFresh(event);
                    } else {
                        // Only the first failure in a bundle is kept and passed to every closed
                        // subscription.
                        if (failure == null) {
                            failure = response.getFailure();
                        }
                        if (event == null) {
                            event = new MatcherHierarchy.Event<MessageSubscription>();
                        }
                        // A failed begin closes the whole root node, and its subscriptions go
                        // through the closed pass.
                        poolNode.getOwner().closeNode(poolNode, event);
                    }
                }
            } else if (items[i] instanceof Connection.MessageSubscriptionDelivery) {
            	Connection.MessageSubscriptionDelivery delivery = (Connection.MessageSubscriptionDelivery)items[i];
                PoolNode poolNode = _rootNodeBySlot.get(delivery.getSlot());
                if ( poolNode != null ) {
                	items[i] = null;
                	// Each delivery is cached on the root, and makeFresh queues the root's targets
                	// for the fresh pass.
                	poolNode.addMessage(delivery.getSerial(), delivery.getMessage());
                    if (event == null) {
                        event = new MatcherHierarchy.Event<MessageSubscription>();
                    }
                    poolNode.makeFresh(event);
                }
            } else if (items[i] instanceof Connection.ConversationEnd) {
            	Connection.ConversationEnd end = (Connection.ConversationEnd)items[i];
                PoolNode poolNode = _rootNodeBySlot.get(end.getSlot());
                if ( poolNode != null ) {
                	items[i] = null;
                    if (failure == null) {
                        failure = end.getCause();
                    }
                    if (event == null) {
                        event = new MatcherHierarchy.Event<MessageSubscription>();
                    }
                    poolNode.getOwner().closeNode(poolNode, event);
                }
            }
        }

        if (event == null) {
            return null;
        } else {
            // The action carries the first failure to subscriptions closed by this bundle.
            return new EventAction(event, true, -1, failure);
        }
    }

    // ========================================================================
    // Debugging Tree
    // ========================================================================

    public MutableTreeNode createDebuggingTreeNode(final DefaultTreeModel debuggingTreeModel) {
        log.debugCall("createDebuggingTreeNode", "..");
        
        // A non-null model is the signal every other method checks before updating the view.
        _debuggingTreeModel = debuggingTreeModel;
        _debuggingTreeNode = new DefaultMutableTreeNode("MessageSubscription") {
            @Override
            public boolean isLeaf() {
                // Reports a non-leaf so the view shows the node as expandable even with no
                // subscriptions yet.
                return false;
            }
        };
        updateDebuggingTree();
        return _debuggingTreeNode;
    }
    
    /**
     * Copying into a TreeMap orders the roots by slot number, giving the view a stable order.
     */
    private void updateDebuggingTree() {
        // bring the debugging tree in line with the root nodes, ordered by slot
        updateDebuggingTree(_debuggingTreeNode, new TreeMap<Integer, PoolNode>(_rootNodeBySlot).values());
    }
    
    /**
     * Update the tree just under parent for collection of nodes and their descendents.
     */
    @SuppressWarnings("unchecked")
    private void updateDebuggingTree(MutableTreeNode parent, Collection<PoolNode> nodes) {
        // Walks the nodes in order, reusing the child at insertionPoint if it already shows that
        // node; otherwise surplus children are removed, a new child is inserted when there are too
        // few, or the child is relabelled. E.g. shown [A, B, C] for nodes [A, C]: at C, B is
        // removed and the next child, C, already matches.
        int insertionPoint = 0;
        for (PoolNode node : nodes) {

            // first, remove all children (and their descendents) that don't match the current node
            // (and not-matching could be because they're beyond node.size())
            DefaultMutableTreeNode curNode = null;
            if (insertionPoint < parent.getChildCount()) {
                curNode = (DefaultMutableTreeNode)parent.getChildAt(insertionPoint);
            }
            if (curNode != null && curNode.getUserObject() == node) {
                // ok
            } else {

                // Removal continues only while there are more children than nodes; after each
                // removal the next child slides into insertionPoint.
                while (parent.getChildCount() > nodes.size()) {
                    _debuggingTreeModel.removeNodeFromParent(curNode);

                    curNode = (DefaultMutableTreeNode)parent.getChildAt(insertionPoint);
                }

                // With fewer children than nodes, e.g. shown [A] for nodes [A, B], B is inserted
                // at index 1.
                if (parent.getChildCount() < nodes.size()) {
                    curNode = new DefaultMutableTreeNode(node);
                    _debuggingTreeModel.insertNodeInto(curNode, parent, insertionPoint);
                } else if (curNode == null) {
                    // should not happen
                    throw new RuntimeException("logic error");
                } else if (curNode.getUserObject() != node) {
                    curNode.setUserObject(node);
                    _debuggingTreeModel.nodeChanged(curNode);
                }
            }
            insertionPoint++;

            // Flags set by PoolNode setters are consumed here, so each change is reported to the
            // view once.
            if (node.changedForDebug) {
                _debuggingTreeModel.nodeChanged(curNode);
                node.changedForDebug = false;
            }
            // Recurses so each node's children are kept in line under its own tree node.
            updateDebuggingTree(curNode, (Collection<PoolNode>)(Collection)node.getChildren());
        }

        // remove all remaining children beyond the new collection size and their descendents
        while (parent.getChildCount() > nodes.size()) {
            // Children left beyond the node count are removed from the end.
            MutableTreeNode removedNode = (MutableTreeNode)parent.getChildAt(parent.getChildCount()-1);
            _debuggingTreeModel.removeNodeFromParent(removedNode);
        }
    }

    public void destroyDebuggingTreeNode() {
        log.debugCall("destroyDebuggingTreeNode");
        // With the model cleared, all later update calls are skipped.
        _debuggingTreeModel = null;
        _debuggingTreeNode = null;
    }

    /**
     * Lists each root that is not fresh, comma-separated after any existing text, using
     * PoolNode.toString.
     */
    public StringBuilder appendPendingTasks(StringBuilder pending) {
        for (PoolNode rootNode : _rootNodeBySlot.values()) {
            if (!rootNode.isFresh()) {
                if (pending.length() != 0) {
                    pending.append(", ");
                }
                pending.append(rootNode);
            }
        }
        return pending;
    }
}
