package com.tallero.util;

import com.tallero.alloc.Account;
import com.tallero.ctrpty.Counterparty;
import com.tallero.ctrpty.CounterpartyDelta;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.ctrpty.CounterpartyQuery;
import com.tallero.edge.Edge;
import com.tallero.edge.EdgeDelta;
import com.tallero.edge.EdgePK;
import com.tallero.edge.EdgeQuery;
import com.tallero.house.House;
import com.tallero.house.HouseDelta;
import com.tallero.house.HousePK;
import com.tallero.house.HouseQuery;
import com.tallero.node.Node;
import com.tallero.node.NodeDelta;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.node.NodeQuery;
import com.tallero.security.SecurityUtil;
import com.tallero.security.UserPrincipal;
import com.sydatro.client.ClientTask;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Perishable;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ExceptionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A per-Session singleton which subscribes to Houses, Nodes, open Edges and
 * open Counterparties and exposes information derived from them.
 * <p>An additional listener interface is provided for clients
 * that are interested in receiving notifications of updates to
 * the subscribed network data.
 * <p>The instance permits garbage-collection only while no listeners
 * are attached.
 */
public class NetworkSubscription
        extends AbstractWeakSingleton<Session, NetworkSubscription>
{
// DATA:

    /** Our logger */
    private static final LoggingContext log =
            LoggingContext.Factory.create(NetworkSubscription.class);


// INSTANCE REGISTRATION:

    /** Instance registration into static factory */
    private static final InstanceHolder<Session,NetworkSubscription>
        singletonHolder =
            new InstanceHolder<Session,NetworkSubscription>() {
                @Override
                protected NetworkSubscription newInstance(
                        Session        session,
                        InstanceHolder<Session,NetworkSubscription>
                                       holder )
                {
                    return new NetworkSubscription(session, this);
                }
            };

    /**
     * A static factory singleton for the case of multiple Sessions.
     * Specifies Session to associate.
     */
    public static NetworkSubscription getInstance(Session session) {
        return singletonHolder.getInstance(session);
    }

    /**
     * A static factory singleton overloading which calls with the default
     * Session instance.
     */
    public static NetworkSubscription getInstance() {
        return getInstance(Session.getInstance());
    }


// INTERNAL CLASSES:

    /**
     * A listener shared by all four subscriptions which holds only a weak
     * reference to the {@link NetworkSubscription}, so that the subscriptions
     * do not keep it from being garbage collected.
     */
    private static class WeakListener
            implements Perishable.Listener, ClientTask.Listener {

        /** A weak reference to the NetworkSubscription being driven */
        private final WeakReference<NetworkSubscription> _modelRef;

        /** A counter of non-fresh subscriptions */
        private       int _nonFreshCount;

        /** A constructor specifying the NetworkSubscription of interest */
        WeakListener(NetworkSubscription subscription) {
            _modelRef = new WeakReference<NetworkSubscription>(subscription);
        }

        /** Attaches this listener to the specified Perishable */
        void attachPerishableListener(Perishable perishable) {
            // Counted before the listener is attached, so the later change to fresh decrements a
            // count that already includes this subscription. With all four attached, an initial
            // count of 0 means everything started fresh.
            if (!perishable.isFresh()) {
                _nonFreshCount++;
            }
            perishable.addPerishableListener(WeakListener.this);
        }

        /** Tracks freshness and rebuilds and notifies once all are fresh */
        public void perishableStateChanged(
                Perishable     perishable,
                boolean        isFresh,
                boolean        wasFresh )
        {
            // Each reported transition moves the count by one, so it stays equal to the number of
            // the four subscriptions not yet fresh only if every change is reported exactly once.
            // The count is kept even after the model has been collected.
            _nonFreshCount += (isFresh ? -1 : 1);
            NetworkSubscription subscription = _modelRef.get();
            if (subscription != null) {
                boolean nowFresh = (_nonFreshCount == 0);
                if (nowFresh) {
                    // Maps are rebuilt before the fresh flag is set, so anything reacting to
                    // freshness already sees the new maps.
                    subscription.rebuildMaps();
                }
                subscription.setFresh(nowFresh);
                // Invoke a network changed if became fresh
                if (nowFresh) {
                    // Fired after setFresh so listeners calling isFresh() during the callback see
                    // true.
                    subscription.fireNetworkChanged();
                }
            }
        }

        /** Rebuilds and notifies on updates to a task in state 4 */
        public void clientTaskStateChanged(
                ClientTask task,
                int        oldState,
                int        newState )
        {
            NetworkSubscription subscription = _modelRef.get();
            // Only notifications where the task stays in state 4 trigger a rebuild. Moves into or
            // out of that state reach the model through the freshness path instead.
            if (subscription != null
                && (oldState==4)
                && (newState==4))
            {
                // Notify listeners if model was fresh:
                if (subscription.isFresh()) {
                    subscription.rebuildMaps();
                    subscription.fireNetworkChanged();
                }
            }
        }
    }

    // EXTERNAL CLASS:

    /**
     * A listener interface receiving notifications of changes to the
     * network data.
     */
    public interface Listener {

        /**
         * Invoked to signal that the network has changed
         * @param model the subject data
         */
        void networkChanged(NetworkSubscription model);
    }


// DATA MEMBERS:

    /** The Subscription of our House data */
    private final TableSubscription<HousePK, House, HouseDelta> _houseSubscription;

    /** The Subscription of our nodes data */
    private final TableSubscription<NodePK, Node, NodeDelta> _nodeSubscription;

    /** The Subscription of our edges data */
    private final TableSubscription<EdgePK, Edge, EdgeDelta> _edgeSubscription;

    /** The Subscription of our counterparties data */
    private final TableSubscription<CounterpartyPK, Counterparty, CounterpartyDelta> _ctrptySubscription;


// DATA MEMBERS OF DERIVED DATA:

    /** A sorted map of all Nodes by ShortName */
    private SortedMap<String, Node> _nodesByName = new TreeMap<String, Node>();

    /**
     * A map keyed by own Node PK storing all the counterparty data available
     * from the perspective of each PK.
     */
    private Map<NodePK, CounterpartyData> _ctrptyDataMap = new HashMap<NodePK, CounterpartyData>();

    /**
     * A list of currently attached listener instances.
     * <br>A COWAL is used here because listeners can both subscribe and
     * remove-and-replace themselves.
     */
    private final CopyOnWriteArrayList<Listener>
            _listeners = new CopyOnWriteArrayList<Listener>();

    /** A single listener instance shared with all observed objects */
    private final WeakListener _weakListener;


// LIFECYCLE:

    /**
     * Protected constructor to associate a Session.
     *
     * @param session          The Session to be associated
     * @param holder           An (inner class) instance holder to be notified
     *                         when this instance can be garbage collected due
     *                         to lack of interest in the Session data
     */
    protected NetworkSubscription(
            Session           session,
            InstanceHolder<Session,NetworkSubscription>
                              holder )
    {
        super(session, holder, true);
        log.debugCall("<init>", session);

        // Initialize listener that is shared across subscriptions:
        _weakListener = new WeakListener(NetworkSubscription.this);

        // Build our collection of Query subscriptions:
        _houseSubscription    = new TableSubscription<HousePK, House, HouseDelta>(HouseQuery.TRUE, Integer.MAX_VALUE);
        _nodeSubscription     = new TableSubscription<NodePK, Node, NodeDelta>(NodeQuery.TRUE, Integer.MAX_VALUE);
        // Only edges whose closed flag is FALSE are fetched. The counterparty query below applies
        // the same filter to the counterparty's edge.
        _edgeSubscription     = new  TableSubscription<EdgePK, Edge, EdgeDelta>(EdgeQuery.closed().isEqual(Boolean.FALSE), Integer.MAX_VALUE);
        _ctrptySubscription   = new TableSubscription<CounterpartyPK, Counterparty, CounterpartyDelta>(CounterpartyQuery.edgeClosed().isEqual(Boolean.FALSE), Integer.MAX_VALUE);

        // Attach to the perishable beneath our Subscriptions:
        _weakListener.attachPerishableListener(_houseSubscription);
        // Listeners are attached before the subscriptions are submitted below, so no freshness or
        // task change can be missed.
        _weakListener.attachPerishableListener(_nodeSubscription);
        _weakListener.attachPerishableListener(_edgeSubscription);
        _weakListener.attachPerishableListener(_ctrptySubscription);

        // Listen to these ClientTasks:
        _houseSubscription.addClientTaskListener(_weakListener);
        _nodeSubscription.addClientTaskListener(_weakListener);
        _edgeSubscription.addClientTaskListener(_weakListener);
        _ctrptySubscription.addClientTaskListener(_weakListener);

        // Submit our subscriptions to the Session:
        session.execute(_houseSubscription, Integer.MAX_VALUE);
        session.execute(_nodeSubscription, Integer.MAX_VALUE);
        session.execute(_edgeSubscription, Integer.MAX_VALUE);
        session.execute(_ctrptySubscription, Integer.MAX_VALUE);
    }

    /** {@inheritDoc} define our behavior on disconnect */
    @Override
    public synchronized void disconnect() {
        log.debugCall("disconnect");

        // Disconnect our Subscriptions:
        _houseSubscription.disconnect();
        _nodeSubscription.disconnect();
        _edgeSubscription.disconnect();
        _ctrptySubscription.disconnect();

        // Disconnect this subscription last:
        super.disconnect();
    }


// PUBLIC METHODS:

    /** Returns the Session associated with this subscription instance */
    public Session getSession() {
        return getInstanceKey();
    }

    /**
     * Starts listening for network updates.
     */
    public void addListener(NetworkSubscription.Listener listener) {
        // Enqueue the listener:
        _listeners.add(listener);
        // Any registered listener pins the instance against collection.
        setAllowsGC(false);
    }

    /**
     * Starts listening for network updates, updating the listener right
     * away if the data is fresh.
     */
    public void addAndUpdateListener(NetworkSubscription.Listener listener) {
        // Enqueue the listener:
        _listeners.add(listener);
        // When the data is not yet fresh, the listener first hears of it through
        // fireNetworkChanged(). An exception from the immediate call is logged, and the listener
        // stays registered.
        if (isFresh()) {
            try {
                // Update this listener right away:
                listener.networkChanged(NetworkSubscription.this);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
        // The instance is pinned even when the immediate update threw.
        setAllowsGC(false);
    }

    /**
     * Stops listening for network updates.
     */
    public void removeListener(NetworkSubscription.Listener listener) {
        // Dequeue the listener:
        _listeners.remove(listener);
        // OK to allow re-fetch if this was the last listener:
        setAllowsGC(_listeners.isEmpty() &&
                    getPerishableListeners().isEmpty());
    }

    /** No GC while there's interest in network */
    @Override
    public void addPerishableListener(Perishable.Listener listener) {
        // Perishable listeners also count as interest and pin the instance.
        super.addPerishableListener(listener);
        setAllowsGC(false);
    }

    /** Permits GC when there's no interest in network */
    @Override
    public void removePerishableListener(Perishable.Listener listener) {
        // Collection is allowed again only when both listener lists are empty. Removing one
        // registration of a listener added twice leaves the other in place.
        super.removePerishableListener(listener);
        // OK to allow re-fetch if this was the last listener:
        setAllowsGC(_listeners.isEmpty() &&
                    getPerishableListeners().isEmpty());
    }

    /**
     * Fires network change notifications to all registered listeners.
     */
    protected void fireNetworkChanged()
    {
        log.debugCall("fireNetworkChanged");
        // The list iterator walks a snapshot, so listeners added or removed during a callback do
        // not affect this pass. A throwing listener is logged and does not stop the others.
        Iterator<Listener> it = _listeners.iterator();
        while (it.hasNext()) {
            Listener listener = it.next();
            try {
                listener.networkChanged(this);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    /**
     * Rebuilds the various party maps.
     */
    protected void rebuildMaps() {
        // Decline to rebuild if any of the required model data is not yet fresh.
        // This is expected to be called again when the dependency does become fresh:
        if (!(_houseSubscription.isFresh()
              && _nodeSubscription.isFresh()
              && _edgeSubscription.isFresh()
              && _ctrptySubscription.isFresh()))
        {
            // Returns early and leaves the previous maps in place. The freshness listener calls
            // this again once the last subscription becomes fresh.
            return;
        }
        waitUntilFullyInitialized();
        // Both derived maps are replaced under this monitor. The synchronized getters read them
        // under the same lock, so they see either the old pair or the new pair.
        synchronized (NetworkSubscription.this) {
            Set<NodePK> thisTeam;
            Set principals = getSession().getPrincipals();
            if (SecurityUtil.isAdmin(principals)
                || SecurityUtil.isSystem(principals)
                || SecurityUtil.isSupport(principals)
                || SecurityUtil.isMIS(principals))
            {
                // admin, MIS, support or system: nodes collection includes all nodes
                thisTeam = getNodes().keySet();
            } else {
                // everyone else: nodes collection includes house nodes only
                thisTeam = NodePKSet.EMPTY;
                UserPrincipal userPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
                if (userPrincipal != null) {
                    thisTeam = userPrincipal.getHouseNodes();
                }
            }

            // Reset nodes map:
            _nodesByName = new TreeMap<String, Node>();
            // Index all nodes by name:
            for (Node node : _nodeSubscription.getResultMap().values()) {
                // Nodes sharing a short name overwrite each other, and the last one iterated wins.
                _nodesByName.put(node.getShortName(), node);
            }

            // Reset the counterparty by node maps:
            _ctrptyDataMap = new HashMap<NodePK, CounterpartyData>();
            // Add all of the perspective nodes:
            for (NodePK perspectiveNode : thisTeam) {
                // Only team nodes get an entry, which limits whose perspectives can be looked up.
                _ctrptyDataMap.put(perspectiveNode, new CounterpartyData(perspectiveNode));
            }
            // Now index all counterparties under their owning node:
            for (Counterparty counterparty : _ctrptySubscription.getResultMap().values()) {
                CounterpartyData data = _ctrptyDataMap.get(counterparty.getOwningNode());
                // Counterparties owned by a node outside the team are skipped.
                if (data != null) {
                    data.addOwnedCounterparty(counterparty);
                }
            }
            // Finally, disambiguate collisions in name lookup maps:
            for (CounterpartyData data : _ctrptyDataMap.values()) {
                // Runs only after every counterparty has been added, because a collision needs
                // both colliding entries to be present.
                data.resolveCollisions();
            }
        } // (end synchronized data access)
    }


// EXPOSED NETWORK DATA:

    /** @return the map of houses (by house PK) */
    public Map<HousePK,House> getHouses() {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return _houseSubscription.getResultMap();
    }

    /** @return the map of available nodes (by node PK) */
    public Map<NodePK,Node> getNodes() {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return _nodeSubscription.getResultMap();
    }

    /** @return the map of non-closed edges (by edge PK) */
    public Map<EdgePK,Edge> getEdges() {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return _edgeSubscription.getResultMap();
    }

    /**
     * @return map of counterparties of non-closed edges
     **/
    public Map<CounterpartyPK, Counterparty> getCounterparties() {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return _ctrptySubscription.getResultMap();
    }

    /**
     * @return counterparty nodes set of the current user's node
     **/
    public synchronized NodePKSet getAllCounterpartyNodes() {
        // With no user principal the node is null, the map lookup finds nothing, and EMPTY is
        // returned.
        return getAllCounterpartyNodes(getUserNode());
    }
    public synchronized NodePKSet getAllCounterpartyNodes(NodePK node) {
        CounterpartyData data = _ctrptyDataMap.get(node);
        return (data == null) ? NodePKSet.EMPTY : data.getCounterpartyNodes();
    }

    /**
     * @return current user's node
     **/
    public NodePK getUserNode() {
        UserPrincipal userPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
        return (userPrincipal == null) ? null : userPrincipal.getNode();
    }

    /**
     * Gets the counterparty of current user that leads to specified node.
     *
     * @return the counterparty instance
     **/
    public synchronized Counterparty getCounterpartyByOtherNode(NodePK otherNode) {
        return getCounterpartyByOtherNode(otherNode, getUserNode());
    }
    public synchronized Counterparty getCounterpartyByOtherNode(NodePK otherNode, NodePK forPerspective) {
        CounterpartyData data = _ctrptyDataMap.get(forPerspective);
        // Null when the perspective has no entry or no counterparty leads to that node.
        return  (data == null) ? null : data._ctrptyByOtherNode.get(otherNode);
    }

    /**
     * @return the house for the given key
     **/
    public House getHouseValue(HousePK pk)
    {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return
            (_houseSubscription.getResultMap() == null ? null
                                                       : _houseSubscription.getResultMap().get(pk));
    }

    /** @return the node for the given key */
    public Node getNodeValue(NodePK pk)
    {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return
            (_nodeSubscription.getResultMap() == null ? null
                                                      : _nodeSubscription.getResultMap().get(pk));
    }

    /** @return name of the given node */
    public String getNodeName(NodePK pk)
    {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        if (_nodeSubscription.getResultMap() != null) {
            Node node = _nodeSubscription.getResultMap().get(pk);
            if (node != null) {
                return node.getShortName();
            }
        }
        // Nodes missing from the node map may still be known through counterparties
        synchronized(NetworkSubscription.this) {
            // prefer the current user's own counterparties:
            CounterpartyData data = _ctrptyDataMap.get(getUserNode());
            if (data != null) {
                Counterparty counterparty = data._ctrptyByOtherNode.get(pk);
                if (counterparty != null) {
                    return counterparty.getShortName();
                }
            }
            // HashMap iteration order is unspecified, so when several perspectives know the node,
            // which name is returned is not fixed.
            for (CounterpartyData otherData : _ctrptyDataMap.values()) {
                Counterparty counterparty = otherData._ctrptyByOtherNode.get(pk);
                if (counterparty != null) {
                    return counterparty.getShortName();
                }
            }
        }
        // Null only when neither the nodes nor any counterparty know the key.
        return null;
    }

    /** @return edge by key */
    public Edge getEdgeValue(EdgePK pk)
    {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return
            (_edgeSubscription.getResultMap() == null ? null
                                                      : _edgeSubscription.getResultMap().get(pk));
    }

    /**
     * @return an unmodifiable SortedMap view of nodes by name
     **/
    public synchronized SortedMap<String, Node> getNodesByName() {
        // The view wraps the current map object, so a later rebuild does not change what callers
        // already hold.
        return Collections.unmodifiableSortedMap(_nodesByName);
    }

    /**
     * @return an unmodifiable SortedMap view of the current user's
     *         counterparties by name
     **/
    public synchronized SortedMap<String, Counterparty> getAllCounterpartiesByName() {
        return getAllCounterpartiesByName(getUserNode());
    }
    public synchronized SortedMap<String, Counterparty> getAllCounterpartiesByName(NodePK forPerspective) {
        CounterpartyData data = _ctrptyDataMap.get(forPerspective);
        if (data == null) {
            // One shared unmodifiable instance, so callers cannot add to it.
            return emptySortedMap();
        }
        // A view of this rebuild's data. A later rebuild creates a new CounterpartyData and leaves
        // this view unchanged.
        return Collections.unmodifiableSortedMap(data._allCounterparties);
    }

    /**
     * @return counterparties for which current user is host
     **/
    public synchronized SortedMap<String, Counterparty> getHostCounterpartiesByName() {
        return getHostCounterpartiesByName(getUserNode());
    }
    public synchronized SortedMap<String, Counterparty> getHostCounterpartiesByName(NodePK forPerspective) {
        CounterpartyData data = _ctrptyDataMap.get(forPerspective);
        if (data == null) {
            return emptySortedMap();
        }
        return Collections.unmodifiableSortedMap(data._hostCounterparties);
    }

    /**
     * @return counterparties for which current user is client
     **/
    public synchronized SortedMap<String, Counterparty> getClientCounterpartiesByName() {
        return getClientCounterpartiesByName(getUserNode());
    }
    public synchronized SortedMap<String, Counterparty> getClientCounterpartiesByName(NodePK forPerspective) {
        CounterpartyData data = _ctrptyDataMap.get(forPerspective);
        if (data == null) {
            return emptySortedMap();
        }
        return Collections.unmodifiableSortedMap(data._clientCounterparties);
    }

    /** @return counterparty by key */
    public Counterparty getCounterpartyValue(CounterpartyPK pk)
    {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return
            (_ctrptySubscription.getResultMap() == null ? null
                                                        : _ctrptySubscription.getResultMap().get(pk));
    }

    /**
     * @return Counterparty corresponding to the specified Edge if the current
     *         user is a member
     */
    public Counterparty getCounterpartyOf(EdgePK edge) {
        UserPrincipal userPrincipal = UserPrincipal.getUserPrincipal(getSession().getPrincipals());
        if (userPrincipal == null) {
            return null;
        } else {
            return getCounterpartyOf(edge, userPrincipal.getNode(), userPrincipal.getHouseNodes());
        }
    }

    /**
     * @return Counterparty corresponding to the specified Edge if the specified
     *         inputs is a host or member of the Counterparty for non-closed
     *         edge, otherwise returns null
     */
    public Counterparty getCounterpartyOf(EdgePK edge, NodePK userNode, NodePKSet houseNodes)
    {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        if (_edgeSubscription.getResultMap() == null  ||   _ctrptySubscription.getResultMap() == null) {
            return null;
        } else {
            Edge e = _edgeSubscription.getResultMap().get(edge);
            if (e != null) {
                // The user's own node wins over house nodes, and the host side is checked before
                // the client side. When both ends are house nodes, the host counterparty is
                // returned.
                if (e.getHostNode().equals(userNode)) {
                    return _ctrptySubscription.getResultMap().get(e.getHostCounterparty());
                } else if (e.getClientNode().equals(userNode)) {
                    return _ctrptySubscription.getResultMap().get(e.getClientCounterparty());
                } else if ((houseNodes != null) && houseNodes.contains(e.getHostNode())) {
                    return _ctrptySubscription.getResultMap().get(e.getHostCounterparty());
                } else if ((houseNodes != null) && houseNodes.contains(e.getClientNode())) {
                    return _ctrptySubscription.getResultMap().get(e.getClientCounterparty());
                }
            }
            // Also null for an edge absent from the open-edge map, for example a closed edge.
            return null;
        }
    }

    /**
     * Gets the counterparty name for the specified Edge
     */
    public String getCounterpartyName(EdgePK edge) {
        Counterparty counterparty = getCounterpartyOf(edge);
        // Never null. An unknown counterparty falls back to the edge key's string plus "-ctrpty".
        return (counterparty == null) ? edge + "-ctrpty" : counterparty.getShortName();
    }

    /**
     * Gets the counterparty name for the specified Edge
     */
    public String getCounterpartyName(EdgePK edge, NodePK userNode, NodePKSet houseNodes) {
        Counterparty counterparty = getCounterpartyOf(edge, userNode, houseNodes);
        return (counterparty == null) ? edge + "-ctrpty" : counterparty.getShortName();
    }

    /**
     * @return the specified account
     */
    public Account getAccount(CounterpartyPK pk, String id)
    {
        Counterparty counterparty = getCounterpartyValue(pk);
        if (counterparty == null) {
            return null;
        }
        for (Account acct : counterparty.getAccounts()) {
            // The first account with a matching ID wins. Null when the counterparty is unknown or
            // has no such account.
            if (acct.getID().equals(id)) {
                return acct;
            }
        }
        return null;
    }

    /**
     * The map is never modified, so a single raw instance can serve every key and value type.
     */
    private static final SortedMap EMPTY_SORTED_MAP = Collections.unmodifiableSortedMap(
            new TreeMap());

    @SuppressWarnings("unchecked")   // result is empty and immutable
    private static <K, V> SortedMap<K, V> emptySortedMap() {
        return EMPTY_SORTED_MAP;
    }


// DERIVED DATA CLASS:

    /**
     * Compilation of counterparty data from the perspective of one node.
     * A new instance is created on every rebuild of the maps.
     **/
    private static class CounterpartyData {

    // DATA MEMBERS:

        /** Node from whose perspective this data is compiled */
        private final NodePK _perspectiveNode;

        /** Currently known non-closed counterparty network compilation */
        private NodePKSet _ctrptyNodes = NodePKSet.EMPTY;

        /** Collection of all owned counterparties by name */
        final SortedMap<String, Counterparty>
                _allCounterparties = new TreeMap<String, Counterparty>();

        /**
         * Cache of non-closed counterparties for which the perspective node is host
         */
        final SortedMap<String, Counterparty>
                _hostCounterparties = new TreeMap<String, Counterparty>();

        /**
         * Cache of non-closed counterparties for which the perspective node is client
         */
        final SortedMap<String, Counterparty>
                _clientCounterparties = new TreeMap<String, Counterparty>();

        /**
         * Cache of non-closed counterparties by the node on the other side.
         */
        final SortedMap<NodePK, Counterparty>
                _ctrptyByOtherNode = new TreeMap<NodePK, Counterparty>();

        /**
         * List of counterparties whose names collided in the
         * _allCounterparties map; they are re-added with the node
         * number appended to disambiguate the names in the various maps.
         */
        final ArrayList<Counterparty> _collisions = new ArrayList<Counterparty>();

    // LIFECYCLE:

        CounterpartyData(NodePK pk) {
            _perspectiveNode = pk;
        }

    // METHODS:

        public NodePKSet getCounterpartyNodes() {
            return _ctrptyNodes;
        }

        public void addOwnedCounterparty(Counterparty counterparty) {
            // rebuildMaps only passes counterparties found under their owning node, so a mismatch
            // is logged and ignored.
            if (!counterparty.getOwningNode().equals(_perspectiveNode)) {
                log.warn("addOwnedCounterparty: unexpected");
                return;
            }
            // withAdd returns a set rather than changing this one, so the result must be stored
            // back.
            _ctrptyNodes = (NodePKSet) _ctrptyNodes.withAdd(counterparty.getCounterpartyNode());
            // One counterparty per other node; a later one for the same node replaces the earlier.
            _ctrptyByOtherNode.put(counterparty.getCounterpartyNode(), counterparty);
            String name = counterparty.getShortName();
            // Index by name but watch for collisions:
            Counterparty preCollision = _allCounterparties.put(name, counterparty);
            if (preCollision != null) {
                _collisions.add(preCollision);
                _collisions.add(counterparty);
            } else {
                // no collision:
                if (counterparty.isClient()) {
                    _clientCounterparties.put(name, counterparty);
                } else {
                    _hostCounterparties.put(name, counterparty);
                }
            }
        }

        public void resolveCollisions() {
            Iterator<Counterparty> it = _collisions.iterator();
            while (it.hasNext()) {
                Counterparty counterparty = it.next();
                // The plain name is dropped and the entry is re-added with the other node's
                // lock-order minor appended. For example, two "ACME" counterparties whose other
                // nodes have minors 3 and 7 become "ACME node #3" and "ACME node #7".
                _allCounterparties.remove(counterparty.getShortName());
                _clientCounterparties.remove(counterparty.getShortName());
                _hostCounterparties.remove(counterparty.getShortName());
                String name = counterparty.getShortName() + " node #"
                        + counterparty.getCounterpartyNode().getLockOrderMinor();
                _allCounterparties.put(name, counterparty);
                if (counterparty.isClient()) {
                    _clientCounterparties.put(name, counterparty);
                } else {
                    _hostCounterparties.put(name, counterparty);
                }
            }
        }
    }
}
