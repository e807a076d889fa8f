package com.sydatro.client;

import com.sydatro.log.LoggingContext;
import com.sydatro.map.MapDelta;
import com.sydatro.util.Matcher;
import com.sydatro.util.MatcherHierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * Client-side task controller for table subscriptions.
 * <p>
 * Subscriptions on the same data source are pooled in a matcher hierarchy so that only root nodes of the hierarchy
 * issue an upstream subscription; child nodes derive their result sets and updates from their parent node.
 */
class TableSubscriptionController implements TaskController<TableSubscription> {
    /**
     * Per-class logger.
     */
    protected final LoggingContext log;

    private final SessionImpl _session;

    public static class PoolNode extends MatcherHierarchy.Node<TableSubscription> {
        public PoolNode(
            MatcherHierarchy<TableSubscription> owner,
            MatcherHierarchy.Node<TableSubscription> parent,
            TableSubscription data,
            String dataSource,
            MatcherHierarchy.Event<TableSubscription> event)
        {
            // The node's matcher is the query of the subscription that created it. The retry limit
            // also comes from that first subscription.
            super(owner, parent, data.getQuery(), data, event);
            _dataSource = dataSource;
            _retryLimit = data.getNumRetriesAllowed();
        }

        /**
         * Name of the data source this node subscribes to.
         */
        private final String _dataSource;

        private Map _resultMap;

        private boolean _updatesValid = false;

        /**
         * Rows that newly appeared in this node's result set with the latest update.
         */
        private Map _insertMap;

        /**
         * Deltas for rows that were already in this node's result set and still are.
         */
        private Map _deltaMap;

        /**
         * New values of rows that were already in this node's result set and still are.
         */
        private Map _updateMap;

        private Set _removeSet;

        /**
         * -1 until the node starts as a root. Child nodes keep -1, and toString then leaves the
         * slot out.
         */
        private int _slot = -1;

        private int _retryCount;

        private int _retryLimit;

        public void setSlot(int slot) {
            _slot = slot;
        }

        public int getSlot() {
            return _slot;
        }

        public int getRetryCount() {
            return _retryCount;
        }

        public void setRetryCount(int retryCount) {
            _retryCount = retryCount;
        }

        public int getRetryLimit() {
            return _retryLimit;
        }

        public String getDataSource() {
            return _dataSource;
        }

        public Query getQuery() {
            return (Query) getMatcher();
        }

        protected <K, V, D> void processBegin(Connection.TableSubscriptionBeginResponse<K, V, D> response) {
            // the first begin response simply becomes the result map; later ones are turned into updates
            changedForDebug = true;
            // On the first begin response the node takes the map as is and leaves _updatesValid
            // false. Subscriptions then get this full map through getResultMap, not an update.
            if (_resultMap == null) {
                _resultMap = response.getResultMap();
                return;
            }

            final List deltaList = MapDelta.getDeltaList(_resultMap, response.getResultMap());

            // we now have a delta list from the previous result map to the new one, just like any other update
            _updatesValid = true;
            // A second begin response, for example after a reconnect, is diffed against the old
            // result map. The maps are reset so nothing from an earlier update leaks in. Each map
            // is created only when a change of its kind appears, and null means no such change.
            _insertMap = null;
            _deltaMap = null;
            _updateMap = null;
            _removeSet = null;
            if (deltaList != null) {
                for (Object o : deltaList) {
                    MapDelta delta = (MapDelta) o;
                    // op codes: 2 = insert, 3 = remove, 4 = delta
                    switch (delta.getOp()) {
                        case MapDelta.UPDATE: {
                            if (_deltaMap == null) {
                                _deltaMap = new HashMap();
                            }
                            if (_updateMap == null) {
                                _updateMap = new HashMap();
                            }
                            // The delta must be computed against the old value, so this has to run
                            // before applyDeltaList below overwrites _resultMap.
                            _deltaMap.put(delta.getKey(), response.computeDelta((V) _resultMap.get(delta.getKey()), (V) delta.getValue()));
                            _updateMap.put(delta.getKey(), delta.getValue());
                            break;
                        }
                        case MapDelta.ADD: {
                            if (_insertMap == null) {
                                _insertMap = new HashMap();
                            }
                            _insertMap.put(delta.getKey(), delta.getValue());
                            break;
                        }
                        case MapDelta.REMOVE: {
                            if (_removeSet == null) {
                                _removeSet = new HashSet();
                            }
                            _removeSet.add(delta.getKey());
                            break;
                        }
                    }
                }
            }

            // now apply this list of deltas (which will set resultMap to the latest value)
            MapDelta.applyDeltaList(_resultMap, deltaList);
        }

        /**
         * Apply an update received from the server to this node's result map.
         */
        protected <K, V, D> void applyUpdate(Connection.TableSubscriptionUpdate<K, V, D> update) {
            changedForDebug = true;
            // An update for a slot whose begin response has not arrived cannot be applied to
            // anything.
            if (_resultMap == null) {
                throw new NullPointerException("update arrived with null resultMap\n" +
                    "   slot = " + getSlot() + "\n" +
                    "   query = " + getQuery() + "\n" +
                    "   update = " + update);
            }

            // Root updates come straight from the server, so they are valid as soon as they are
            // applied, and computeUpdates never recomputes them.
            _updatesValid = true;
            _insertMap = update.getInsertMap();
            _deltaMap = update.getDeltaMap();
            _removeSet = update.getRemoveSet();
            // Removes run before deltas and inserts, so a key that is both removed and inserted in
            // one update ends up in the result map.
            if (_removeSet != null) {
                for (Object o : update.getRemoveSet()) {
                    _resultMap.remove(o);
                }
            }
            if (_deltaMap != null) {
                _updateMap = new HashMap();
                for (Object o : update.getDeltaMap().entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    Object k = entry.getKey();
                    Object d = entry.getValue();
                    Object prev = _resultMap.get(k);
                    // A delta for a row this node does not hold is logged and skipped, so it gets
                    // no entry in _updateMap.
                    if (prev == null) {
                        System.out.println("unexpected: received delta for " + k + " but prev was null");
                    }
                    else {
                        V newValue = update.applyDelta((V) prev, (D) d);
                        _resultMap.put(k, newValue);
                        _updateMap.put(k, newValue);
                    }
                }
            }
            if (_insertMap != null) {
                for (Object o : _insertMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    _resultMap.put(entry.getKey(), entry.getValue());
                }
            }
        }

        protected void discardUpdates() {
            changedForDebug = true;
            _updatesValid = false;
            _insertMap = null;
            _deltaMap = null;
            _updateMap = null;
            _removeSet = null;
        }

        /**
         * A child's result map is built on first use by filtering the parent's rows through this
         * node's query. For example, parent rows {a, b, c} with only a and c matching give {a, c}.
         * After that, computeUpdates keeps it current. It stays null while the root has no begin
         * response.
         */
        public Map getResultMap() {
            if ((_resultMap == null) && (getParent() != null)) {
                Map parentResultMap = ((PoolNode) getParent()).getResultMap();
                if (parentResultMap != null) {
                    _resultMap = new HashMap();
                    Query query = getQuery();
                    for (Object o : parentResultMap.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        Object row = entry.getValue();
                        if (query.isMatch(row)) {
                            _resultMap.put(entry.getKey(), row);
                        }
                    }
                }
            }
            return _resultMap;
        }

        /**
         * Turn the parent's latest updates into updates for just this node, i.e. into the changes to this node's
         * resultMap.
         */
        private void computeUpdates() {
            // Relies on discardUpdates having nulled the four maps after the last pass, because
            // this only adds to them. It also relies on _resultMap having been filled by
            // getResultMap. A subscription gets incremental maps only after it has taken the full
            // map once, which ensures that.
            if ((!_updatesValid) && (getParent() != null)) {
                Query query = getQuery();
                PoolNode parent = (PoolNode) getParent();

                // These getters run computeUpdates on the parent first, so changes flow down from
                // the root one level at a time.
                Map insertMap = parent.getInsertMap();
                Map deltaMap = parent.getDeltaMap();
                Set removeSet = parent.getRemoveSet();
                Map parentResultMap = parent.getResultMap();

                if (removeSet != null) {
                    for (Object key : removeSet) {
                        if (_resultMap.containsKey(key)) {
                            if (_removeSet == null) {
                                _removeSet = new HashSet();
                            }
                            _removeSet.add(key);
                            _resultMap.remove(key);
                        }
                    }
                }
                if (deltaMap != null) {
                    for (Object o : deltaMap.entrySet()) {
                        Map.Entry entry2 = (Map.Entry) o;
                        Object key = entry2.getKey();
                        boolean containsKeyBefore = _resultMap.containsKey(key);
                        // The parent's result map already holds the new row, so a changed row is
                        // matched as it is after the change. A row the child held that stops
                        // matching becomes a remove. A row it lacked that starts matching becomes
                        // an insert carrying the full row.
                        Object rowAfter = parentResultMap.get(key);
                        boolean containsKeyAfter = query.isMatch(rowAfter);
                        if (containsKeyBefore) {
                            if (!containsKeyAfter) {
                                // we used to have this key but now we don't
                                if (_removeSet == null) {
                                    _removeSet = new HashSet();
                                }
                                _removeSet.add(key);
                                _resultMap.remove(key);
                            }
                            else {
                                // we have this key before and also now
                                if (_deltaMap == null) {
                                    _deltaMap = new HashMap();
                                }
                                if (_updateMap == null) {
                                    _updateMap = new HashMap();
                                }
                                // The parent's delta is reused as is, because the child holds the
                                // very same row under this key.
                                _deltaMap.put(key, entry2.getValue());
                                _updateMap.put(key, rowAfter);
                                _resultMap.put(key, rowAfter);
                            }
                        }
                        else { // we didn't have this key before
                            if (containsKeyAfter) {
                                // but we have it now
                                if (_insertMap == null) {
                                    _insertMap = new HashMap();
                                }
                                _insertMap.put(key, rowAfter);
                                _resultMap.put(key, rowAfter);
                            }
                            // else -- any updates to rows that don't match our query leave us unchanged
                        }
                    }
                }
                if (insertMap != null) {
                    for (Object o : insertMap.entrySet()) {
                        Map.Entry entry2 = (Map.Entry) o;
                        Object row = entry2.getValue();
                        if (query.isMatch(row)) {
                            // our query matches this insert -- so now we have it too
                            Object key = entry2.getKey();
                            if (_insertMap == null) {
                                _insertMap = new HashMap();
                            }
                            _insertMap.put(key, row);
                            _resultMap.put(key, row);
                        }
                        // else -- we don't match so nothing to add
                    }
                }
                // Marking the updates valid makes later getters in the same pass return the cached
                // maps instead of applying the parent's changes to _resultMap a second time.
                _updatesValid = true;
            }
            // else -- a root node's updates were already set by processBegin or applyUpdate
        }

        public Map getInsertMap() {
            computeUpdates();
            return _insertMap;
        }

        public Map getUpdateMap() {
            computeUpdates();
            return _updateMap;
        }

        public Map getDeltaMap() {
            computeUpdates();
            return _deltaMap;
        }

        public Set getRemoveSet() {
            computeUpdates();
            return _removeSet;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (_slot >= 0) {
                builder.append("[slot=").append(_slot).append("] ");
            }
            builder
                .append(getDataSource())
                .append(" -> ")
                .append(getQuery())
                .append(": ")
                .append((_resultMap == null) ? "PENDING" : String.valueOf(_resultMap.size()))
                .append(" rows (")
                .append(getTargets().size())
                .append(" targets)")
            ;
            return builder.toString();
        }
    }

    public static class PoolEvent extends MatcherHierarchy.Event<TableSubscription> {
        private ArrayList<PoolNode> _retryNodes;

        public ArrayList<PoolNode> getRetryNodes() {
            return _retryNodes;
        }

        /**
         * A root can fail more than once in one bundle, and it must be stopped and started only
         * once.
         */
        public void addRetryNode(PoolNode retryNode) {
            if (_retryNodes == null) {
                _retryNodes = new ArrayList<PoolNode>();
            }
            if (!_retryNodes.contains(retryNode)) {
                _retryNodes.add(retryNode);
            }
        }
    }

    private static class MH extends MatcherHierarchy<TableSubscription> {
        private final String _dataSource;

        MH(String dataSource) {
            _dataSource = dataSource;
        }

        @Override
        protected MatcherHierarchy.Node<TableSubscription> newNode(
            MatcherHierarchy.Node<TableSubscription> parent,
            Matcher matcher,
            TableSubscription data,
            MatcherHierarchy.Event<TableSubscription> event)
        {
            // Every node in the hierarchy is a PoolNode, which the casts throughout this class
            // rely on.
            return new PoolNode(this, parent, data, _dataSource, event);
        }
    }

    /**
     * Sends the begin and end requests for the root nodes of a pool event and notifies the created, fresh, stale
     * and closed targets, each group in its own pass of setup, execute and cleanup.
     */
    private class PoolEventAction extends SessionImpl.Action {
        private final PoolEvent _event;

        private int _numPasses = 0;

        private int _createdPass = -1;

        private int _freshPass = -1;

        private int _stalePass = -1;

        private int _closedPass = -1;

        private final boolean _subscriptionIsAuthRequired;

        private final int _timeout;

        private final Throwable _failure;

        PoolEventAction(PoolEvent event, boolean subscriptionIsAuthRequired, int timeout, Throwable failure) {
            _event = event;
            _subscriptionIsAuthRequired = subscriptionIsAuthRequired;
            _timeout = timeout;
            _failure = failure;
            // Passes are numbered only for groups that exist, in the order created, fresh, stale,
            // closed. A group left at -1 never matches a phase. For example, fresh and closed
            // targets alone give freshPass 0, closedPass 1 and two passes.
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

        @Override
        public void enqueue(Connection connection) {
            // Begin and end items are collected first so they can go out as one bundle. Starts
            // come before stops, and retries come last.
            final ArrayList<Connection.ConversationItem> bundle = new ArrayList<Connection.ConversationItem>();
            if (_event.getCreatedNodes() != null) {
                for (MatcherHierarchy.Node node : _event.getCreatedNodes()) {
                    enqueueStart(connection, (PoolNode) node, bundle);
                }
            }
            if (_event.getClosedNodes() != null) {
                for (MatcherHierarchy.Node node : _event.getClosedNodes()) {
                    enqueueStop(connection, (PoolNode) node, bundle);
                }
            }
            if (_event.getRetryNodes() != null) {
                // A retry is a stop followed by a start. The stop drops the old slot from
                // _rootNodeBySlot and _started, and the start takes a fresh slot number. Late
                // responses for the old slot then no longer match a root and stay in the bundle.
                for (PoolNode retryNode : _event.getRetryNodes()) {
                    enqueueStop(connection, retryNode, bundle);
                    enqueueStart(connection, retryNode, bundle);
                }
            }
            final int bundleSize = bundle.size();
            if (bundleSize == 1) {
                // no point in sending a bundle of just one
                connection.enqueueConversationItem(bundle.get(0));
            }
            else if (bundleSize != 0) {
                final Connection.ConversationItem[] items = bundle.toArray(new Connection.ConversationItem[bundleSize]);
                if (_session.isTaskBundlingEnabled()) {
                    connection.enqueueConversationBundle(items);
                }
                else {
                    // unbundle them to send separately
                    for (int i = 0; i < bundleSize; i++) {
                        connection.enqueueConversationItem(items[i]);
                    }
                }
            }

            // With no passes, executePhase never runs, so the debugging tree is refreshed here
            // instead.
            if ((_debuggingTreeModel != null) && (_numPasses == 0)) {
                updateDebuggingTree();
            }
        }

        private void enqueueStart(Connection connection, PoolNode node, ArrayList<Connection.ConversationItem> bundle) {
            if (node.getParent() != null) {
                // we are not a root node ... don't do anything
            }
            else {
                // we are a root node
                int slot = _session.getSlotNumber();
                Integer key = slot;
                _rootNodeBySlot.put(key, node);
                node.setSlot(slot);
                if (connection != null) {
                    if (_authenticated || (!_subscriptionIsAuthRequired)) {
                        // Only roots whose begin request was actually sent are recorded, so
                        // enqueueStop sends an end only for those, and connectionAuthenticated
                        // does not send a begin twice.
                        _started.add(key);
                        // either we are authenticated or we don't need to be, so we can send our request
                        bundle.add(
                            new AbstractConnection.TableSubscriptionBeginRequestImpl(
                                slot,
                                node.getDataSource(),
                                node.getQuery(),
                                _timeout));
                    }
                    // else -- we aren't authenticated but need to be ... so defer until we are
                }
                // else -- there's no connection so we can't send yet either
            }
        }

        private void enqueueStop(Connection connection, PoolNode node, ArrayList<Connection.ConversationItem> bundle) {
            if (node.getParent() != null) {
                // we are not a root node ... don't do anything
            }
            else {
                // we are a root node ... stop us
                Integer key = node.getSlot();
                _rootNodeBySlot.remove(key);
                boolean hadStarted = _started.remove(key);
                if (hadStarted && (connection != null)) {
                    // there's a connection so send notice so the server can close the conversation
                    bundle.add(new AbstractConnection.ConversationEndImpl(node.getSlot(), _failure));
                }
                // else -- the begin request was never sent or there is no connection at the moment
            }
        }

        @Override
        public int numPasses() {
            return _numPasses;
        }

        @Override
        public void setupPhase(int phase) {
            if (phase == _createdPass) {
                // stop later reads the target back from the session data set here.
                for (MatcherHierarchy.Target t : _event.getCreatedTargets()) {
                    ((TableSubscription) t.getData()).setSessionData(t);
                    ((TableSubscription) t.getData()).setupWorking(_session);
                }
            }
            else if (phase == _freshPass) {
                for (MatcherHierarchy.Target t : _event.getFreshTargets()) {
                    PoolNode node = (PoolNode) t.getOwner();
                    TableSubscription sub = ((TableSubscription) t.getData());
                    // A subscription that has never been fresh has no result map yet, and this
                    // test tells the first fresh event apart from later ones.
                    if (sub.getResultMap() == null) {
                        // this is the first time this subscription has been fresh ==> send the whole result map
                        // everybody else gets incremental update events from now on
                        sub.setupFresh(node.getResultMap());
                    }
                    else {
                        sub.setupFresh(node.getInsertMap(), node.getUpdateMap(), node.getDeltaMap(), node.getRemoveSet());
                    }
                }
            }
            else if (phase == _stalePass) {
                for (MatcherHierarchy.Target t : _event.getStaleTargets()) {
                    ((TableSubscription) t.getData()).setupStale();
                }
            }
            else if (phase == _closedPass) {
                for (MatcherHierarchy.Target t : _event.getClosedTargets()) {
                    ((TableSubscription) t.getData()).setupDone(_failure);
                }
            }
        }

        @Override
        public void executePhase(int phase) {
            if (phase == _createdPass) {
                for (MatcherHierarchy.Target t : _event.getCreatedTargets()) {
                    ((TableSubscription) t.getData()).executeWorking();
                }
            }
            else if (phase == _freshPass) {
                for (MatcherHierarchy.Target t : _event.getFreshTargets()) {
                    PoolNode node = (PoolNode) t.getOwner();
                    // Setup for every fresh target has already copied this node's maps before any
                    // execute step runs, so they can be cleared here. Children derive their
                    // updates from the parent's maps. Doing this in setupPhase instead would hand
                    // children empty updates.
                    node.discardUpdates();
                    ((TableSubscription) t.getData()).executeFresh();
                }
            }
            else if (phase == _stalePass) {
                for (MatcherHierarchy.Target t : _event.getStaleTargets()) {
                    ((TableSubscription) t.getData()).executeStale();
                }
            }
            else if (phase == _closedPass) {
                for (MatcherHierarchy.Target t : _event.getClosedTargets()) {
                    ((TableSubscription) t.getData()).executeDone();
                }
            }
            // The debugging tree is refreshed once, after the final pass has been executed.
            final int lastPass = _numPasses - 1;
            if ((_debuggingTreeModel != null) && (phase == lastPass)) {
                updateDebuggingTree();
            }
        }

        @Override
        public void cleanupPhase(int phase) {
            if (phase == _createdPass) {
                for (MatcherHierarchy.Target t : _event.getCreatedTargets()) {
                    ((TableSubscription) t.getData()).cleanupWorking();
                }
            }
            else if (phase == _freshPass) {
                for (MatcherHierarchy.Target t : _event.getFreshTargets()) {
                    ((TableSubscription) t.getData()).cleanupFresh();
                }
            }
            else if (phase == _stalePass) {
                for (MatcherHierarchy.Target t : _event.getStaleTargets()) {
                    ((TableSubscription) t.getData()).cleanupStale();
                }
            }
            else if (phase == _closedPass) {
                for (MatcherHierarchy.Target t : _event.getClosedTargets()) {
                    ((TableSubscription) t.getData()).cleanupDone();
                }
            }
        }
    }

    private final Map<Integer, PoolNode> _rootNodeBySlot = new HashMap<Integer, PoolNode>();

    private final Map<String, MH> _treeByDataSource = new HashMap<String, MH>();

    /**
     * The root nodes whose begin request has been sent on the current connection.  Cleared whenever the connection
     * is closed.
     */
    private final Set<Integer> _started = new HashSet<Integer>();

    /**
     * True once the current connection has been authenticated.
     */
    private boolean _authenticated = false;

    /**
     * If there is a tree, this is the model for updates.
     */
    private DefaultTreeModel _debuggingTreeModel = null;

    /**
     * If there is a debugging tree, then this is the root node of the tree.
     */
    private MutableTreeNode _debuggingTreeNode = null;

    TableSubscriptionController(SessionImpl session) {
        log = LoggingContext.Factory.create(getClass());
        log.debugCall("<init>", session);
        _session = session;
    }

    public boolean canExecute(ClientTask task) {
        // This controller accepts only table subscriptions.
        return task instanceof TableSubscription;
    }

    public SessionImpl.Action connectionClosed(Throwable e) {
        log.debugCall("connectionClosed", e);
        // remember to send a begin command again if a new connection is opened
        _started.clear();
        // and remember to ask for a new auth as well
        _authenticated = false;
        // everything becomes stale
        PoolEvent event = new PoolEvent();
        // Every root goes stale, so subscriptions are told their data is no longer live until a
        // new begin response arrives.
        for (PoolNode node : _rootNodeBySlot.values()) {
            node.makeStale(event);
        }
        return new PoolEventAction(event, true, -1, e);
    }

    /**
     * This is true only when every target in the subtree requires auth, and also for a null or
     * empty tree. A single target that does not need auth lets the whole root start before
     * authentication.
     */
    static boolean areRootAndChildrenAuthRequired(PoolNode parent) {
        if (parent != null) {
            for (MatcherHierarchy.Target x : parent.getTargets()) {
                if (!((TableSubscription) x.getData()).isAuthRequired()) {
                    return false;
                }
            }
            for (MatcherHierarchy.Node node : parent.getChildren()) {
                if (!areRootAndChildrenAuthRequired((PoolNode) node)) {
                    return false;
                }
            }
        }
        return true;
    }

    public SessionImpl.Action connectionOpened() {
        log.debugCall("connectionOpened");
        return new SessionImpl.Action() {
            @Override
            public void enqueue(Connection connection) {
                for (Map.Entry<Integer, PoolNode> entry : _rootNodeBySlot.entrySet()) {
                    PoolNode rootNode = entry.getValue();
                    // Each new connection gives every root a fresh set of retries.
                    rootNode.setRetryCount(0);
                    if (!areRootAndChildrenAuthRequired(rootNode)) {
                        _started.add(entry.getKey());
                        // some subscription in this tree does not require auth ==> send off the subscription
                        connection.enqueueConversationItem(new AbstractConnection.TableSubscriptionBeginRequestImpl(rootNode.getSlot(), rootNode.getDataSource(), rootNode.getQuery(), -1));
                    }
                    // else -- every subscription in this tree requires auth, so wait until authenticated
                }
                if (_debuggingTreeModel != null) {
                    updateDebuggingTree();
                }
            }
        };
    }

    public SessionImpl.Action connectionAuthenticated() {
        log.debugCall("connectionAuthenticated");
        // A repeated authentication returns no action, so no begin request is sent twice.
        if (_authenticated) {
            return null;
        }
        _authenticated = true;
        return new SessionImpl.Action() {
            @Override
            public void enqueue(Connection connection) {
                for (Map.Entry<Integer, PoolNode> entry : _rootNodeBySlot.entrySet()) {
                    PoolNode rootNode = entry.getValue();
                    // add returns false for roots already started by connectionOpened, so only the
                    // deferred ones are sent now.
                    if (_started.add(entry.getKey())) {
                        // this root was not already started ==> go ahead and start it.
                        int slot = entry.getKey();
                        connection.enqueueConversationItem(new AbstractConnection.TableSubscriptionBeginRequestImpl(slot, rootNode.getDataSource(), rootNode.getQuery(), -1));
                    }
                }
                if (_debuggingTreeModel != null) {
                    updateDebuggingTree();
                }
            }
        };
    }

    public void scheduleExecute(final TableSubscription data, final int timeout) {
        // The deadline is fixed at scheduling time, so any wait before run() counts against the
        // timeout. For example, a 5000 ms timeout that runs 1200 ms later leaves 3800 ms.
        final long expirationTime = System.currentTimeMillis() + timeout;
        _session.invokeLater(new Runnable() {
            public void run() {
                int remainingTime = (int) Math.max(1, expirationTime - System.currentTimeMillis());
                int state = data.getState();
                if (state != ClientTask.STATE_DONE) {
                    if ((remainingTime > 0) && (state != ClientTask.STATE_CANCELING)) {
                        _session.runAction(execute(data, remainingTime));
                    }
                    else {
                        _session.runAction(stoppedBeforeExecute(data, new InterruptedException("exceeded client timeout of " + timeout + " ms before task sent to server")));
                    }
                }
            }
        });
    }

    public SessionImpl.Action stoppedBeforeExecute(final TableSubscription data, final Throwable cause) {
        return new SessionImpl.Action() {
            @Override
            public int numPasses() {
                return 1;
            }

            @Override
            public void setupPhase(int phase) {
                data.setupDone(cause);
            }

            @Override
            public void executePhase(int phase) {
                data.executeDone();
            }

            @Override
            public void cleanupPhase(int phase) {
                data.cleanupDone();
            }
        };
    }

    SessionImpl.Action execute(TableSubscription data, int timeout) {
        if (log.isDebugEnabled()) {
            log.debugCall("execute", data.getName(), Integer.valueOf(timeout));
        }
        // There is one hierarchy per data source, created on first use. Subscriptions on different
        // data sources are never pooled together.
        MH tree = _treeByDataSource.get(data.getDataSource());
        if (tree == null) {
            String dataSource = data.getDataSource();
            tree = new MH(dataSource);
            _treeByDataSource.put(dataSource, tree);
        }
        PoolEvent event = new PoolEvent();
        // The hierarchy adds this target to an existing node whose query covers it, or it creates
        // new nodes. It records what changed in the event.
        tree.createTarget(data.getQuery(), data, event);
        return new PoolEventAction(event, data.isAuthRequired(), timeout, null);
    }

    public SessionImpl.Action stop(TableSubscription data, Throwable cause) {
        log.debugCall("stop", data.getName(), cause);
        // TableSubscription has recorded a Target object as its _sessionData
        MatcherHierarchy.Target target = (MatcherHierarchy.Target) data.getSessionData();
        // The hierarchy that owns the node is the one the target must be closed in.
        PoolNode poolNode = (PoolNode) target.getOwner();
        MatcherHierarchy tree = poolNode.getOwner();
        PoolEvent poolEvent = new PoolEvent();
        tree.closeTarget(target, poolEvent);
        return new PoolEventAction(poolEvent, data.isAuthRequired(), -1, cause);
    }

    public SessionImpl.Action stopFailed(TableSubscription data, String reason) {
        // Stopping a table subscription always goes through stop, never through this path.
        throw new RuntimeException("stopFailed should never happen for TableSubscriptionController: " + data + ": " + reason);
    }

    public SessionImpl.Action processConversationBundle(Connection.ConversationItem[] bundle) {
        log.debugCall("processConversationBundle", "..");
        // check the entire array, instead of just returning when we hit one null
        PoolEvent poolEvent = null;
        Throwable failure = null;
        for (int i = 0; i < bundle.length; i++) {
            // skip items that have already been consumed
            if (bundle[i] != null) {
                if (bundle[i] instanceof Connection.TableSubscriptionBeginResponse) {
                    Connection.TableSubscriptionBeginResponse response = (Connection.TableSubscriptionBeginResponse) bundle[i];
                    PoolNode rootPoolNode = _rootNodeBySlot.get(response.getSlot());
                    if (rootPoolNode != null) {
                        // Consumed items are nulled so other handlers of the same bundle skip
                        // them. Only items whose slot maps to a known root are taken.
                        bundle[i] = null;
                        if (response.getResultMap() == null) {
                            // no result so there must be an error condition
                            if (failure == null) {
                                failure = response.getFailure();
                            }
                            if (poolEvent == null) {
                                poolEvent = new PoolEvent();
                            }
                            // Security and query-usage failures are never retried. Other failures
                            // are retried until the count reaches the subscription's limit. With a
                            // limit of 2, the first two failures retry (count 0 to 1, then 1 to 2)
                            // and the third closes the root with all its children and targets.
                            if ((response.getFailure() instanceof SecurityException) ||
                                (response.getFailure() instanceof QueryUsageException) ||
                                (rootPoolNode.getRetryCount() >= rootPoolNode.getRetryLimit())) {
                                // we can't re-try (SecurityException) or (QueryUsageException),
                                // or we have already retried too many times ==> close the root pool node
                                // together with all of its child nodes and targets
                                MatcherHierarchy tree = rootPoolNode.getOwner();
                                tree.closeNode(rootPoolNode, poolEvent);
                            }
                            else {
                                // retry by stopping and starting the node again without removing it from the
                                // MatcherHierarchy pool
                                rootPoolNode.setRetryCount(rootPoolNode.getRetryCount() + 1);
                                poolEvent.addRetryNode(rootPoolNode);
                            }
                        }
                        else {
                            // we have data!  just tell the PoolNode to take the new result map.
                            rootPoolNode.processBegin(response);
                            if (poolEvent == null) {
                                poolEvent = new PoolEvent();
                            }
                            // makeFresh is called after the new data is in place, so setupPhase
                            // sees the updated maps.
                            rootPoolNode.makeFresh(poolEvent);
                        }
                    }
                }
                else if (bundle[i] instanceof Connection.TableSubscriptionUpdate) {
                    Connection.TableSubscriptionUpdate update = (Connection.TableSubscriptionUpdate) bundle[i];
                    PoolNode rootPoolNode = _rootNodeBySlot.get(update.getSlot());
                    if (rootPoolNode != null) {
                        bundle[i] = null;
                        rootPoolNode.applyUpdate(update);
                        if (poolEvent == null) {
                            poolEvent = new PoolEvent();
                        }
                        rootPoolNode.makeFresh(poolEvent);
                    }
                }
                else if (bundle[i] instanceof Connection.ConversationEnd) {
                    Connection.ConversationEnd conversationEnd = (Connection.ConversationEnd) bundle[i];
                    PoolNode rootPoolNode = _rootNodeBySlot.get(conversationEnd.getSlot());
                    if (rootPoolNode != null) {
                        // the conversation for this root node has ended, so close it
                        bundle[i] = null;
                        if (failure == null) {
                            failure = conversationEnd.getCause();
                        }
                        if (poolEvent == null) {
                            poolEvent = new PoolEvent();
                        }
                        MatcherHierarchy tree = rootPoolNode.getOwner();
                        tree.closeNode(rootPoolNode, poolEvent);
                    }
                }
                // items for slots we don't know are left in the bundle for other handlers
            }
        }
        // Auth is required and no timeout is given for any begin sent by this action. A retry
        // started before authentication is therefore deferred until connectionAuthenticated.
        return (poolEvent == null) ? null : new PoolEventAction(poolEvent, true, -1, failure);
    }

    public MutableTreeNode createDebuggingTreeNode(DefaultTreeModel treeModel) {
        log.debugCall("createDebuggingTreeNode", "..");
        _debuggingTreeModel = treeModel;
        _debuggingTreeNode = new DefaultMutableTreeNode("TableSubscription") {
            @Override
            public boolean isLeaf() {
                return false;
            }
        };
        updateDebuggingTree();
        return _debuggingTreeNode;
    }

    private void updateDebuggingTree() {
        // The TreeMap orders roots by slot number, so the displayed order is stable between
        // refreshes.
        updateDebuggingTree(_debuggingTreeNode, new TreeMap(_rootNodeBySlot).values()); // treemap for sorting by key order (o.w. order randomly)
    }

    /**
     * The existing child list is patched in place with model events instead of being rebuilt.
     * Entries are reused where the pool node already matches, and entries are replaced, inserted
     * or removed where it does not.
     */
    private void updateDebuggingTree(MutableTreeNode node, Collection<PoolNode> poolNodes) {
        int child = 0;
        for (PoolNode poolNode : poolNodes) {
            // see if this is what we think is there
            DefaultMutableTreeNode child_node = null;
            if (child < node.getChildCount()) {
                child_node = (DefaultMutableTreeNode) node.getChildAt(child);
            }
            if ((child_node == null) || (child_node.getUserObject() != poolNode)) {
                // we think we are missing this node ... create or replace it
                while (node.getChildCount() > poolNodes.size()) {
                    // kill all entries up to the number available
                    _debuggingTreeModel.removeNodeFromParent(child_node);
                    child_node = (DefaultMutableTreeNode) node.getChildAt(child);
                }
                if (node.getChildCount() < poolNodes.size()) {
                    // we try to insert node
                    child_node = new DefaultMutableTreeNode(poolNode);
                    _debuggingTreeModel.insertNodeInto(child_node, node, child);
                }
                else {
                    // we now hit exactly the required number, so some shuffling has happened
                    if (child_node == null) {
                        throw new RuntimeException("logic error");
                    }
                    if (child_node.getUserObject() != poolNode) {
                        // but we have the wrong node here
                        child_node.setUserObject(poolNode);
                        _debuggingTreeModel.nodeChanged(child_node);
                    }
                }
            }
            // now update if necessary and when we know the element is right
            if (poolNode.changedForDebug) {
                _debuggingTreeModel.nodeChanged(child_node);
                poolNode.changedForDebug = false;
            }
            // and recursive in the child nodes
            updateDebuggingTree(child_node, (Collection<PoolNode>) (Collection) poolNode.getChildren());
            // bump the child index
            child++;
        }
        // Trailing children left over from pool nodes that are gone are removed from the end.
        while (node.getChildCount() > poolNodes.size()) {
            // kill any extra children at the end
            MutableTreeNode extraChild = (MutableTreeNode) node.getChildAt(node.getChildCount() - 1);
            _debuggingTreeModel.removeNodeFromParent(extraChild);
        }
    }

    public void destroyDebuggingTreeNode() {
        log.debugCall("destroyDebuggingTreeNode");
        // and clean up
        _debuggingTreeModel = null;
        _debuggingTreeNode = null;
    }

    public StringBuilder appendPendingTasks(StringBuilder buf) {
        for (PoolNode node : _rootNodeBySlot.values()) {
            // Only roots that are not fresh are listed, appended after whatever the buffer already
            // holds and separated by commas.
            if (!node.isFresh()) {
                if (buf.length() != 0) {
                    buf.append(", ");
                }
                buf.append(node);
            }
        }
        return buf;
    }
}
