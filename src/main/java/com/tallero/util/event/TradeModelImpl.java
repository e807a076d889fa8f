/*
 * Turns incoming trade-related business objects into published trade events, one for each
 * perspective node on a trade's route, filtered by a private copy of the query model. Values
 * arrive through a weakly referenced listener, either from lifetime-bounded managers
 * (sliding-window mode) or from table subscriptions (historical and trade-date-tracking modes).
 * Each value that can root an event starts a PendingEvent, which gathers the root's
 * associated-value closure by requesting keys. A key-to-Deliverable index routes later arrivals to
 * pending closures, recomputations and published events. Completed pending events are processed in
 * root-key order on the session's invokeLater queue, and start-up ends once none remain.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentDelta;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.adj.BalanceAdjustmentPKSet;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.ctrpty.CounterpartyPK;
import com.tallero.deal.Deal;
import com.tallero.deal.DealDelta;
import com.tallero.deal.DealPK;
import com.tallero.deal.ParticipantInfo;
import com.tallero.edge.EdgePK;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowDelta;
import com.tallero.flow.FlowPK;
import com.tallero.house.HousePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.node.NodePKSet;
import com.tallero.node.RoutingRole;
import com.tallero.order.Order;
import com.tallero.order.OrderDelta;
import com.tallero.order.OrderPK;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.pti.PostTradeInstructionDelta;
import com.tallero.pti.PostTradeInstructionPK;
import com.tallero.quote.Quote;
import com.tallero.quote.QuotePK;
import com.tallero.quotereq.QuoteRequestPK;
import com.tallero.room.RoomPK;
import com.tallero.security.SecurityUtil;
import com.tallero.security.UserPrincipal;
import com.tallero.sess.SessionRecord;
import com.tallero.sess.SessionRecordDelta;
import com.tallero.sess.SessionRecordPK;
import com.tallero.sess.SessionRecordQuery;
import com.tallero.user.User;
import com.tallero.user.UserDelta;
import com.tallero.user.UserPK;
import com.tallero.user.UserPKSet;
import com.tallero.user.UserQuery;
import com.tallero.util.AbstractMgr;
import com.tallero.util.AbstractWeakSingleton;
import com.tallero.util.BalanceAdjustmentMgr;
import com.tallero.util.BusinessObjectFetcher;
import com.tallero.util.DealMgr;
import com.tallero.util.FeeSubscription;
import com.tallero.util.FilledOrderMgr;
import com.tallero.util.FlowMgr;
import com.tallero.util.NetworkSubscription;
import com.tallero.util.OrderMgr;
import com.tallero.util.PostTradeInstructionMgr;
import com.tallero.util.QuoteMgr;
import com.tallero.util.QuoteRequestMgr;
import com.tallero.util.RoomSubscription;
import com.tallero.util.TradeModel;
import com.tallero.util.TradeQueryModel;
import com.tallero.util.TradingCalendar;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.client.ClientTask;
import com.sydatro.client.Session;
import com.sydatro.client.SessionImpl;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Perishable;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.log.LoggingContext;
import com.sydatro.map.LongTreeMap;
import com.sydatro.map.MutableLongTreeMap;
import com.sydatro.map.MutableLongTreeSet;
import com.sydatro.util.ClassPreloader;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds three key-addressed structures that must stay consistent with each other: _index, which
 * maps a key to every Deliverable waiting on or built from that key; _pendingEvents, the closures
 * still being gathered; and _events, the published events by sequence number. Values enter through
 * deliverAndProcess and leave through remove when their source expires. Listeners are told of
 * changes through the handleTradeModelEvent callbacks of the superclass.
 */
public class TradeModelImpl extends TradeModel implements LoggingContext.Identity
{
    private final LoggingContext log = LoggingContext.Factory.create(getClass(), this);

    private final Session _session;

    /**
     * Null unless the mode is sliding window. In that mode the seven managers are either obtained
     * per session (shared model) or created for this model alone (unshared), and disconnect treats
     * these two cases differently.
     */
    private final BalanceAdjustmentMgr _balanceAdjustmentMgr;
    private final FlowMgr _flowMgr;

    /**
     * Set only by startTableSubscriptions. These are null in sliding-window mode, and in
     * trade-date-tracking mode until a trade day is known. They are replaced whenever the tracked
     * trade day changes.
     */
    private TableSubscription<FlowPK, Flow, FlowDelta> _flowSubscription;
    private TableSubscription<BalanceAdjustmentPK, BalanceAdjustment, BalanceAdjustmentDelta> _balanceAdjustmentSubscription;
    private TableSubscription<DealPK, Deal, DealDelta> _dealSubscription;
    private TableSubscription<OrderPK, Order, OrderDelta> _filledOrderSubscription;
    private TableSubscription<PostTradeInstructionPK, PostTradeInstruction, PostTradeInstructionDelta> _acceptedPostTradeInstructionSubscription;

    private final DealMgr _dealMgr;
    private final FilledOrderMgr _filledOrderMgr;
    private final PostTradeInstructionMgr _instructionMgr;
    private final QuoteRequestMgr _quoteRequestMgr;
    private final QuoteMgr _quoteMgr;

    /**
     * Static-data sources that getAvailableValue consults for nodes, houses, counterparties,
     * edges, rooms and currency pairs. Each one is watched for freshness through the weak
     * listener.
     */
    private final NetworkSubscription _network;
    private final TradingCalendar _tradingCalendar;
    private final FeeSubscription _feeSubscription;
    private final RoomSubscription _roomSubscription;
    /**
     * Active users only. Serves as the value source for UserPK keys and turns user keys into login
     * names in getParticipantInfoString.
     */
    private final TableSubscription<UserPK, User, UserDelta> _activeUserSubscription;

    private final TableSubscription<SessionRecordPK, SessionRecord, SessionRecordDelta> _sessionRecordSubscription;

    /**
     * Marker placed in _index under every associated key of a published event, so that a later
     * change to any of those values can find the event. It never receives values through the
     * Deliverable methods, which throw. Each indexAdd makes a new wrapper, so removal matches on
     * the wrapped event, not on the wrapper.
     */
    private static class DummyEventDeliverable implements Deliverable
    {
        private final AbstractTradeModelEvent _event;

        DummyEventDeliverable(AbstractTradeModelEvent event)
        {
            _event = event;
        }
        public void deliver(PrimaryKey primaryKey, BusinessObject value)
        {
            throw new UnsupportedOperationException(
                "DummyEventDeliverable.deliver() should not be called");
        }
        public boolean isPendingOn(PrimaryKey learned)
        {
            throw new UnsupportedOperationException(
                "DummyEventDeliverable.isPendingOn() should not be called");
        }
        public AbstractTradeModelEvent getEvent()
        {
            return _event;
        }
        @Override public String toString()
        {
            return getEventDesc(_event);
        }
    }

    /**
     * Collects the associated-value closure for one root key before any event exists. It is
     * indexed under each key it requests and receives values through deliver. Once isComplete
     * holds, processPendingEvents calls createEvents and then unindexes it, using the value map
     * that createEvents fills in.
     */
    private class PendingEvent implements Deliverable, Comparable<PendingEvent>, LoggingContext.Identity
    {
        private final LoggingContext log;

        private final AssociatedValueClosure _closure;
        /**
         * Session bundle time taken at construction. Drives both the delayed-delivery report and
         * the 60-second blockage warning in processPendingEvents.
         */
        private final long _bundleBeginTime;

        /**
         * These four fields stay null or -1 until createEvents runs. init relies on createEvents
         * having already set _valueByKey and _rootValue.
         */
        private Map<PrimaryKey,BusinessObject> _valueByKey; // valid after completion
        private BusinessObject _rootValue;    // valid after completion
        private short _rootIndex = -1;        // valid after completion
        private BusinessObject[] _values;     // valid after completion
        /**
         * Set by remove when the root key expires before the event is published.
         * processPendingEvents then removes the root key right after publishing, and its
         * sliding-window discard check tolerates values recorded as expired.
         */
        private boolean _expireASAP;

        PendingEvent(PrimaryKey rootKey)
        {
            _closure = new AssociatedValueClosure(rootKey);

            log = LoggingContext.Factory.create(getClass(), this);
            log.debugCall("<init>");

            // use session's timestamp, not realtime clock
            _bundleBeginTime = ((SessionImpl) _session).getBundleBeginTime();
        }

        /**
         * Appends the root key minor to the model's identity. Example: a model whose description
         * is X, with root minor 7, logs as "X /TXN:7".
         */
        public String getLoggingIdentityString()
        {
            return TradeModelImpl.this.getLoggingIdentityString()
                + " /TXN:" + _closure.getRootKey().getLockOrderMinor();
        }

        boolean isExpireASAP()
        {
            return _expireASAP;
        }

        void setExpireASAP(boolean expire)
        {
            log.debugCall("setExpireASAP", expire);

            _expireASAP = expire;
        }

        PrimaryKey getRootKey()
        {
            return _closure.getRootKey();
        }

        /**
         * Starts the closure from the root key. request indexes this event under that key and then
         * either delivers at once or schedules a fetch.
         */
        void beginRequests()
        {
            log.debugCall("beginRequests");

            request(getRootKey(), this);
        }

        /**
         * AssociatedValueClosure.addValue records the value and returns the keys it now needs,
         * given the model's node set. Each returned key is requested, which indexes this event
         * under it and may deliver synchronously, recursing back into this method.
         */
        public void deliver(PrimaryKey primaryKey, BusinessObject value)
        {
            log.debugCall("deliver",
                primaryKey, value == null ? "null" : "non-null");

            List<PrimaryKey> requests = _closure.addValue(primaryKey, value, getNodes());

            for(int i = requests.size() - 1; i >= 0; i--)
            {
                PrimaryKey request = requests.get(i);

                request(request, this);
            }
        }

        /**
         * The deferred fetch in request calls this so it can skip keys whose values arrived in the
         * meantime.
         */
        public boolean isPendingOn(PrimaryKey primaryKey)
        {
            return _closure.isPendingOn(primaryKey);
        }
        boolean isComplete()
        {
            return _closure.isComplete();
        }

        /**
         * Prepares one event for one perspective node. The value array and root index are built on
         * the first call and reused for every event from this closure, so the same array is passed
         * to each of them. The missing-key array is rebuilt on every call. sidePathIndex is the
         * node's position in the path from getPathPerspectiveNodes.
         */
        void init(AbstractTradeModelEvent event, NodePK side, short sidePathIndex)
        {
            if(log.isDebugEnabled())
            {
                log.debugCall("init", event.getClass().getName(),
                    side, sidePathIndex);
            }

            if(_values == null)
            {
                _values = AbstractTradeModelEvent.buildValueArray(_valueByKey.values());
                _rootIndex = AbstractTradeModelEvent.getRootIndex(_rootValue.getPrimaryKey(), _values);
            }
            PrimaryKey[] missingKeys = AbstractTradeModelEvent.buildKeyArray(getMissingKeys(_valueByKey));

            event.init(
                TradeModelImpl.this,
                side,
                sidePathIndex,
                _rootIndex,
                _values,
                missingKeys);
        }

        /**
         * Builds zero or more events from the completed closure. It first rejects closures too
         * incomplete to publish, then walks the perspective path. One event is made for each
         * distinct, unfiltered node whose event type the filter includes and whose initialised
         * event the filter matches. Returns an empty list, never null, when nothing is produced.
         */
        List<AbstractTradeModelEvent> createEvents()
        {
            log.debugCall("createEvents");

            // Must run before everything else: init, indexRemove(PendingEvent) and the checks
            // below all read _valueByKey.
            _valueByKey = _closure.shareValues();

            ArrayList<PrimaryKey> missingKeys =
                getMissingKeys(_valueByKey);
            boolean quoteRequestPending = false;

            _rootValue = _valueByKey.get(getRootKey());

            // A null root means the closure could not obtain the root value itself, so no event
            // can be built.
            if(_rootValue == null)
            {
                log.info("createEvents: closure failed to fetch root value");
                return Collections.emptyList();
            }

            /*
             * Conditions which cause us to return early...
             */

            // Verify that each balance adjustment is fully represented...
            if(_rootValue instanceof BalanceAdjustment)
            {
                BalanceAdjustment root = (BalanceAdjustment) _rootValue;

                // In a balance-adjustment closure, missing values are tolerated only for a pending
                // quote request. Partially canceled adjustments and aggregation ('G') closures
                // produce nothing. Other adjustment types fall through, and their missing keys are
                // only logged below.
                if(!missingKeys.isEmpty())
                {
                    if(!root.getCanceledFlows().isEmpty())
                    {
                        // Partially canceled adjusted does not produce any
                        // event.
                        return Collections.emptyList();
                    }

                    if(root.getAdjustmentType() == 'Q')
                    {
                        /*
                         * There are two types of quote requests,
                         * completed/pending.
                         *
                         *      + In a completed quote request, the quote has a
                         *        Node != null and a RequestingNode != null.
                         *        also, the root value (balance adjustment) is
                         *        available.
                         *
                         *      + In a pending quote request, neither the
                         *        Node nor the RequestingNode has been set and
                         *        the root value (balance adjustment) is missing.
                         *
                         * In pending quote requests, the only acceptable
                         * missing value is the request itself; in completed
                         * quote requests, no values are acceptable missings.
                         */
                        if(missingKeys.size() != 1
                            || !(missingKeys.get(0) instanceof QuoteRequestPK))
                        {
                            // Incomplete quote request detected
                            return Collections.emptyList();
                        }

                        // The quote is read from the closure. A pending request is recognised by
                        // the quote having neither a node nor a requesting node yet.
                        Quote quote = (Quote) _valueByKey.get(root.getQuote());

                        if((quote.getNode() != null)
                            || (quote.getRequestingNode() != null))
                        {
                            // Incomplete quote request detected (wrong state.)
                            return Collections.emptyList();
                        }

                        // Pending Quote Request
                        quoteRequestPending = true;
                    }

                    // Aggregation closures which are missing values are
                    // not allowed to produce ANY events.
                    else if(root.getAdjustmentType() == 'G')
                    {
                        return Collections.emptyList();
                    }
                }
            }

            // Verify that the allocation is completely represented if
            // its first target balance adjustment is present.
            if(_rootValue instanceof PostTradeInstruction)
            {
                // An allocation with missing values is dropped only when its first target
                // adjustment is present and is an aggregation. In every other case the missing
                // keys are merely logged.
                if(!missingKeys.isEmpty())
                {
                    PostTradeInstruction root =
                        (PostTradeInstruction) _rootValue;

                    BalanceAdjustmentPKSet adjustmentPKs =
                        root.getBalanceAdjustments();
                    BalanceAdjustment adjustment = null;

                    if(!adjustmentPKs.isEmpty())
                    {
                        adjustment = (BalanceAdjustment) _valueByKey.get(
                            adjustmentPKs.first());
                    }

                    if((null != adjustment)
                        && (adjustment.getAdjustmentType() == 'G'))
                    {
                        return Collections.emptyList();
                    }
                }
            }

            // Report any unexpected missing keys.
            if(!missingKeys.isEmpty() && !quoteRequestPending)
            {
                // Missing keys of a pending quote request are expected, so only the other cases
                // reach this log.
                for(PrimaryKey key : missingKeys)
                {
                    log.info("createEvents: " + key + " is unavailable");
                }
            }

            /*
             * Create and pass all the events for side & route holop filters...
             */

            final TradeQueryModel filter = getFilter();
            // Path entries outside the model's node set have been nulled, and the loop below skips
            // them.
            final NodePK[] sides = getPathPerspectiveNodes();

            List<AbstractTradeModelEvent> result = null;

            // Worked example with the path [A, B, B, C] from a two-hop route. At i=0, A is not a
            // route hop and its index is even, so isSideA is false. At i=1, B equals the next
            // entry, so it is a passthrough hop and counts as side A. At i=2, B repeats the
            // previous entry and is skipped. At i=3, C is last and its index is odd, so it is side
            // A. i is also passed to init as the path index.
            for(short i = 0; i < sides.length; i++)
            {
                NodePK node = sides[i];

                // Consecutive duplicates mark the node where two hops meet, and only the first
                // occurrence is handled.
                if(node != null && (i <= 0 || !node.equals(sides[i-1])))
                {
                    boolean isRouteHolop = (i + 1 < sides.length) && node.equals(sides[i+1]);
                    // Odd positions and route hops count as side A. Only the endpoint event
                    // constructors use this flag.
                    boolean isSideA = isRouteHolop || ((i & 0x01) == 1);

                    AbstractTradeModelEvent event;

                    /*
                     * Once we can tell by an object or type of object what
                     * kind of event we should expect, we have two
                     * possibilities:
                     *
                     *      * The user filter will allow the event, which means
                     *        that we may as well invest the time to handle it
                     *        properly
                     *      * The user filter will not allow the event, which
                     *        means we can drop it right here without having
                     *        to work out all of the details.
                     *
                     * When one of these conditions is discovered, as early as
                     * possible and assign event accordingly.
                     */
                    if(_rootValue instanceof PostTradeInstruction)
                    {
                        // Each branch checks the event class against the filter's inclusion list
                        // before constructing anything, so excluded types cost no initialisation.
                        // continue moves on to the next path node.
                        if(!filter.isIncluding(AllocationEvent.class))
                            continue;
                        event = new AllocationEventImpl();
                    }

                    /*
                     * If the root value is a Deal, we may possibly construct
                     * any of:
                     *
                     *      * SelfDealEvent / SelfSwapEvent
                     *      * PassthroughDealEvent / PassthroughSwapEvent
                     *      * EndpointDealEvent / EndpointSwapEvent
                     *
                     * And so we need to check the type of filtering that
                     * is required:
                     *
                     *      * If the deal has no host nodes, it is a self-deal.
                     */
                    else if(_rootValue instanceof Deal)
                    {
                        // Deal events split first on swap versus outright, then on whether the
                        // deal has host nodes (none means a self-deal), and then on whether this
                        // node is a route hop.
                        Deal deal = (Deal) _rootValue;

                        if(deal.isSwap())
                        {
                            if(deal.getHostNodes().isEmpty())
                            {
                                if(!filter.isIncluding(SelfSwapEvent.class))
                                    continue;
                                event = new SelfSwapEventImpl();
                            }
                            else if(isRouteHolop)
                            {
                                if(!filter.isIncluding(PassthroughSwapEvent.class))
                                    continue;
                                event = new PassthroughSwapEventImpl();
                            }
                            else
                            {
                                if(!filter.isIncluding(EndpointSwapEvent.class))
                                    continue;
                                event = new EndpointSwapEventImpl(isSideA);
                            }
                        }
                        else
                        {
                            if(deal.getHostNodes().isEmpty())
                            {
                                if(!filter.isIncluding(SelfDealEvent.class))
                                    continue;
                                event = new SelfDealEventImpl();
                            }
                            else if(isRouteHolop)
                            {
                                if(!filter.isIncluding(PassthroughDealEvent.class))
                                    continue;
                                event = new PassthroughDealEventImpl();
                            }
                            else
                            {
                                if(!filter.isIncluding(EndpointDealEvent.class))
                                    continue;
                                event = new EndpointDealEventImpl(isSideA);
                            }
                        }
                    }

                    /*
                     * If the root value is a BalanceAdjustment (and not a deal)
                     * then we can handle all the balance adjustment events here.
                     */
                    else
                    {
                        // Roots that are neither allocations nor deals are balance adjustments.
                        // Quote-type adjustments split into passthrough and endpoint events, as
                        // deals do. Every other type letter maps to exactly one event class.
                        BalanceAdjustment adjustment = (BalanceAdjustment) _rootValue;

                        if(adjustment.getAdjustmentType() == 'Q')
                        {
                            if(isRouteHolop)
                            {
                                if(!filter.isIncluding(PassthroughAQEvent.class))
                                    continue;
                                event = new PassthroughAQEventImpl();
                            }
                            else
                            {
                                if(!filter.isIncluding(EndpointAQEvent.class))
                                    continue;
                                event = new EndpointAQEventImpl(isSideA);
                            }
                        }
                        else
                        {
                            switch(adjustment.getAdjustmentType())
                            {
                                case 'B':
                                    if(!filter.isIncluding(BalanceResetEvent.class))
                                        continue;
                                    event = new BalanceResetEventImpl();
                                    break;

                                case 'C':
                                    if(!filter.isIncluding(CreditDebitEvent.class))
                                        continue;
                                    event = new CreditDebitEventImpl();
                                    break;

                                case 'R':
                                    if(!filter.isIncluding(ReversalEvent.class))
                                        continue;
                                    event = new ReversalEventImpl();
                                    break;

                                case 'S':
                                    if(!filter.isIncluding(ExternalSpotFwdEvent.class))
                                        continue;
                                    event = new ExternalSpotFwdEventImpl();
                                    break;

                                case 'P':
                                    if(!filter.isIncluding(ExternalSwapEvent.class))
                                        continue;
                                    event = new ExternalSwapEventImpl();
                                    break;

                                case 'G':
                                    if(!filter.isIncluding(AggregationEvent.class))
                                        continue;
                                    event = new AggregationEventImpl();
                                    break;

                                default:
                                    // Any adjustment type letter not listed above throws instead
                                    // of being dropped.
                                    throw new RuntimeException("logic error");
                            }
                        }
                    }

                    /*
                     * Now that we know what we want and the filter allows it, we
                     * can try to initialize the trade and throw it to the filter.
                     * By doing all this here we can drop it as soon as the filter
                     * indicates that we should.
                     */
                    init(event, node, i);
                    // init must run before matches, because the filter is given the initialised
                    // event. Rejected events are simply discarded.
                    if(filter.matches(event))
                    {
                        if(result == null)
                        {
                            // Sized for about one event per hop. Example: 4 path entries give a
                            // capacity of 3.
                            result = new ArrayList<AbstractTradeModelEvent>(sides.length / 2 + 1);
                        }
                        result.add(event);

                        // skip reports while the model is starting
                        if(!TradeModelImpl.this.isStarting())
                        {
                            // The delay is measured from the session bundle time, so it includes
                            // the time spent fetching the closure.
                            reportDelayedDelivery(event, _bundleBeginTime);
                        }
                    }
                }
            }
            return result == null ? Collections.<AbstractTradeModelEvent>emptyList() : result;
        }

        /**
         * Derives the ordered route of perspective nodes for the root. Allocations give [target
         * node, instructing node] and self deals give just the aggressor. Routed deals, quotes and
         * adjustments give a host/client pair per hop via getPathNodes. Every branch returns a
         * newly built array, so nulling filtered entries never touches the root value's own node
         * lists.
         */
        NodePK[] getPathPerspectiveNodes()
        {
            NodePK sides[];

            if(_rootValue instanceof PostTradeInstruction)
            {
                PostTradeInstruction pti
                    = (PostTradeInstruction) _rootValue;

                sides = new NodePK[] { pti.getTargetNode(), pti.getNode() };
            }
            else if(_rootValue instanceof Deal)
            {
                Deal deal = (Deal) _rootValue;

                if(deal.getHostNodes().isEmpty()) // self deals
                {
                    sides = new NodePK[] { deal.getAggressorNode() };
                }
                else
                {
                    sides = getPathNodes(
                        deal.getHostNodes(),
                        deal.getClientNodes(),
                        deal.getClientNearerNonAggressorMask());
                }
            }
            else
            {
                // Root value is a balance adjustment.  We expect to find the
                // host/client route information in:
                //
                //      => The balance adjustment itself, in common cases.
                //      => The quote which is owned by the balance adjustment,
                //         when the adjustment is a quote creation balance
                //         adjustment.
                //
                // In the case of a Reversal balance adjustment, we need to
                // search the chain to find a deal or a quote-related
                // balance adjustment, and continue with the path nodes
                // determined from that object.
                //
                BalanceAdjustment adjustment = (BalanceAdjustment) _rootValue;

                // A quote-linked adjustment takes its route from the quote, oriented by the
                // quote's from-client mask. The quote must be in the closure, or this throws.
                if(null != adjustment.getQuote())
                {
                    Quote quote = (Quote) _valueByKey.get(adjustment.getQuote());

                    if(null == quote)
                    {
                        throw new RuntimeException("unable to locate Quote value"
                            + " attached to BalanceAdjustment " + adjustment);
                    }

                    sides = getPathNodes(
                        quote.getHostNodes(),
                        quote.getClientNodes(),
                        quote.getQuoteFromClientMask());
                }
                else
                {
                    // An external swap uses the adjustment's own node lists with mask 0, so every
                    // hop is ordered host first, then client.
                    if(adjustment.getAdjustmentType() == 'P')
                    {
                        // External swap does not have a deal; its path is
                        // taken from the adjustment's own host and client
                        // nodes, like a bilateral deal.

                        sides = getPathNodes(
                            adjustment.getHostNodes(),
                            adjustment.getClientNodes(), 0);
                    }
                    else if(adjustment.getAdjustmentType() == 'R')
                    {
                        // A reversal is routed like the thing it reverses. Only the first canceled
                        // flow is examined; its deal, or failing that its originating adjustment,
                        // supplies the path. Each lookup throws if the closure lacks the value.
                        FlowPK pk =
                            adjustment.getCanceledFlows().getPK(0);
                        Flow flow = (Flow) _valueByKey.get(pk);

                        if(null == flow)
                        {
                            throw new RuntimeException("Cannot retrieve "
                                + pk + " attached to " + adjustment.getPK());
                        }

                        if(null != flow.getDeal())
                        {
                            Deal deal = (Deal)
                                _valueByKey.get(flow.getDeal());

                            if(null == deal)
                            {
                                throw new RuntimeException("Cannot retrieve "
                                    + flow.getDeal() + " attached to "
                                    + adjustment.getPK());
                            }

                            sides = getPathNodes(
                                deal.getHostNodes(),
                                deal.getClientNodes(),
                                deal.getClientNearerNonAggressorMask());
                        }
                        else
                        {
                            BalanceAdjustment canceled = (BalanceAdjustment)
                                _valueByKey.get(flow.getBalanceAdjustment());

                            if(null == canceled)
                            {
                                throw new RuntimeException("Cannot retrieve "
                                    + flow.getBalanceAdjustment() + " attached to "
                                    + adjustment.getPK());
                            }

                            if(canceled.getAdjustmentType() == 'Q')
                            {
                                Quote quote = (Quote)
                                    _valueByKey.get(canceled.getQuote());

                                if(null == quote)
                                {
                                    throw new RuntimeException("Cannot retrieve "
                                        + canceled.getQuote() + " attached to "
                                        + adjustment.getPK());
                                }

                                sides = getPathNodes(
                                    quote.getHostNodes(),
                                    quote.getClientNodes(),
                                    quote.getQuoteFromClientMask());
                            }
                            else
                            {
                                // A canceled adjustment that is not quote-linked is treated as one
                                // hop: its first host, then its first client.
                                sides = new NodePK[] {
                                    canceled.getHostNodes().getPK(0),
                                    canceled.getClientNodes().getPK(0) };
                            }
                        }
                    }
                    else
                    {
                        // Not external swap or reversal, so the route is only
                        // one host and one client.

                        if(adjustment.getHostNodes().size() != 1
                            || adjustment.getClientNodes().size() != 1)
                        {
                            throw new RuntimeException(
                                "non-quote creation balance adjustment"
                                    + " should be 1 hop");
                        }

                        sides = new NodePK[] {
                            adjustment.getHostNodes().getPK(0),
                            adjustment.getClientNodes().getPK(0) };
                    }
                }
            }

            // With no node restriction (a null set), every path entry is kept.
            NodePKSet filterNodes = getNodes();

            if(filterNodes != null)
            {
                for(int i = sides.length - 1; i >= 0; i--)
                {
                    if(!filterNodes.contains(sides[i]))
                    {
                        sides[i] = null;
                    }
                }
            }
            return sides;
        }

        /**
         * Interleaves the hop lists into two entries per hop, and bit i of the mask swaps hop i so
         * that its client comes first. Example: hosts [H0, H1], clients [C0, C1], mask 2 (binary
         * 10). Hop 0 gives H0 then C0; hop 1 is flipped and gives C1 then H1, so the result is
         * [H0, C0, C1, H1]. clientNodes must be at least as long as hostNodes.
         */
        NodePK[] getPathNodes(
            NodePKList hostNodes,
            NodePKList clientNodes,
            int nearerClientMask)
        {
            NodePK[] result = new NodePK[(hostNodes.size()) * 2];

            for(int i = 0, j = 0; i < hostNodes.size(); i++)
            {
                boolean flip = ((nearerClientMask >> i) & 0x01) == 1;
                result[j++] = (flip ? clientNodes : hostNodes).get(i);
                result[j++] = (flip ? hostNodes : clientNodes).get(i);
            }
            return result;
        }

        /**
         * Orders _pendingEvents by root-key minor, so processing follows that order. The TreeSet
         * treats two pending events with the same minor as one element.
         */
        public int compareTo(PendingEvent other)
        {
            return this.getRootKey().getLockOrderMinor()
                - other.getRootKey().getLockOrderMinor();
        }
        @Override public String toString()
        {
            return "PendingEvent[" + getRootKey() + "]";
        }
    }

    /**
     * Rebuilds the closure of an already published event after one of its core values changed,
     * reusing the same event object. The follow-up in deliver indexes it under the event's root
     * key, and it collects values as a PendingEvent does. When complete, it goes to
     * completePendingClosureRecomputation, which reinitialises the event and re-indexes it.
     */
    private class PendingClosureRecomputation
        implements Deliverable, LoggingContext.Identity
    {
        private final LoggingContext log = LoggingContext.Factory.create(getClass(), this);
        private final AbstractTradeModelEvent _event;
        private final AssociatedValueClosure _closure; // closure's root key == event's root value's primary key
        private Map<PrimaryKey,BusinessObject> _valueByKey; // valid after completion

        PendingClosureRecomputation(AbstractTradeModelEvent event)
        {
            _event = event;
            if(log.isDebugEnabled())
            {
                log.debugCall("<init>");
            }
            _closure = new AssociatedValueClosure(
                event.getRootValue().getPrimaryKey());
        }

        public String getLoggingIdentityString()
        {
            return TradeModelImpl.this.getLoggingIdentityString()
                + " " + getEventDesc(_event);
        }

        /**
         * Seeds the closure directly with a value instead of requesting it. That value is the
         * changed root when the update was to the root itself, and otherwise the event's current
         * root.
         */
        void beginRequests(BusinessObject rootValue)
        {
            log.debugCall("beginRequests", rootValue);
            deliver(_event.getRootValue().getPrimaryKey(),
                rootValue == null ? _event.getRootValue() : rootValue);
        }

        public void deliver(PrimaryKey primaryKey, BusinessObject value)
        {
            log.debugCall("deliver",
                primaryKey, value == null ? "null" : "non-null");

            List<PrimaryKey> requests = _closure.addValue(primaryKey, value, getNodes());

            for(int i = requests.size() - 1; i >= 0; i--)
            {
                PrimaryKey request = requests.get(i);

                request(request, this);
            }
        }

        public boolean isPendingOn(PrimaryKey primaryKey)
        {
            return _closure.isPendingOn(primaryKey);
        }

        boolean isComplete()
        {
            return _closure.isComplete();
        }

        AbstractTradeModelEvent getEvent()
        {
            return _event;
        }

        /**
         * Replaces the event's values and missing keys with those of the rebuilt closure. The root
         * index is recomputed against the new value array.
         */
        void updateEvent()
        {
            log.debugCall("updateEvent");

            _valueByKey = _closure.shareValues();
            BusinessObject[] values
                = AbstractTradeModelEvent.buildValueArray(_valueByKey.values());
            PrimaryKey[] missingKeys
                = AbstractTradeModelEvent.buildKeyArray(getMissingKeys(_valueByKey));
            short rootIndex = AbstractTradeModelEvent.getRootIndex(
                _closure.getRootKey(), values);

            _event.reinit(rootIndex, values, missingKeys);
        }
    }

    /**
     * Keys whose closure entry is null are the ones that could not be obtained. The result follows
     * the map's iteration order and is empty when nothing is missing.
     */
    static ArrayList<PrimaryKey> getMissingKeys(
        Map<PrimaryKey,BusinessObject> valueByKey)
    {
        ArrayList<PrimaryKey> result = new ArrayList<PrimaryKey>();

        for(Map.Entry<PrimaryKey,BusinessObject> ent : valueByKey.entrySet())
        {
            if(ent.getValue() == null)
            {
                result.add(ent.getKey());
            }
        }

        return result;
    }

    /**
     * A single listener registered on every manager, subscription, the calendar and the fetcher.
     * It reaches the model through a weak reference, so these registrations do not by themselves
     * keep the model reachable, and each callback does nothing once the model is collected. It
     * also tracks which perishable sources are stale, in order to compute overall freshness.
     */
    private static class WeakListener implements
        BalanceAdjustmentMgr.Listener,
        DealMgr.Listener,
        FlowMgr.Listener,
        OrderMgr.Listener,
        PostTradeInstructionMgr.Listener,
        QuoteMgr.Listener,
        QuoteRequestMgr.Listener,
        ClientTask.Listener,
        BusinessObjectFetcher.Callback,
        Perishable.Listener,
        PropertyChangeListener
    {
        private final WeakReference<TradeModelImpl> _tradeModelRef;
        /**
         * Identity-keyed set of sources that are not fresh at present. Overall freshness requires
         * this set to be empty.
         */
        private final IdentityHashMap<Perishable,Boolean> _nonFreshItems =
            new IdentityHashMap<Perishable,Boolean>();

        WeakListener(TradeModelImpl i)
        {
            _tradeModelRef = new WeakReference<TradeModelImpl>(i);
        }

        /**
         * Records the source as stale if it is not yet fresh, then starts listening and recomputes
         * freshness. Because this runs for each source during construction, freshness can be
         * evaluated before the constructor finishes.
         */
        void attachPerishableListener(Perishable p)
        {
            if(!p.isFresh())
            {
                _nonFreshItems.put(p, Boolean.TRUE);
            }
            p.addPerishableListener(this);
            checkFresh();
        }
        void detachPerishableListener(Perishable p)
        {
            _nonFreshItems.remove(p);
            p.removePerishableListener(this);
            checkFresh();
        }
        public void balanceAdjustmentEntryAdded(
            BalanceAdjustmentMgr m, BalanceAdjustmentMgr.Entry e)
        {
            entryAdded(e);
        }
        public void balanceAdjustmentEntryChanged(
            BalanceAdjustmentMgr m, int i, BalanceAdjustmentMgr.Entry e)
        {
            entryChanged(e);
        }
        public void balanceAdjustmentEntryExpired(
            BalanceAdjustmentMgr m, BalanceAdjustmentMgr.Entry e)
        {
            entryExpired(e);
        }
        public void dealEntryAdded(DealMgr m, DealMgr.Entry e)
        {
            entryAdded(e);
        }
        public void dealEntryChanged(DealMgr m, int i, DealMgr.Entry e)
        {
            entryChanged(e);
        }
        public void dealEntryExpired(DealMgr m, DealMgr.Entry e)
        {
            entryExpired(e);
        }
        public void flowEntryAdded(FlowMgr m, FlowMgr.Entry e)
        {
            entryAdded(e);
        }
        public void flowEntryChanged(FlowMgr m, int i, FlowMgr.Entry e)
        {
            entryChanged(e);
        }
        public void flowEntryExpired(FlowMgr m, FlowMgr.Entry e)
        {
            entryExpired(e);
        }
        public void instructionEntryAdded(
            PostTradeInstructionMgr pm, PostTradeInstructionMgr.Entry e)
        {
            entryAdded(e);
        }
        public void instructionEntryChanged(
            PostTradeInstructionMgr pm, int i, PostTradeInstructionMgr.Entry e)
        {
            entryChanged(e);
        }
        public void instructionEntryExpired(
            PostTradeInstructionMgr pm, PostTradeInstructionMgr.Entry e)
        {
            entryExpired(e);
        }
        /**
         * Failed cancels lead to no event processing.
         */
        public void instructionCancelFailed(
                PostTradeInstructionMgr pm, PostTradeInstructionMgr.Entry e)
        {
        }
        public void orderEntryAdded(
            OrderMgr pm, OrderMgr.Entry e)
        {
            entryAdded(e);
        }
        public void orderEntryChanged(
            OrderMgr pm, int i, OrderMgr.Entry e)
        {
            entryChanged(e);
        }
        public void orderEntryExpired(
                OrderMgr pm, OrderMgr.Entry e)
        {
            entryExpired(e);
        }
        public void quoteEntryAdded(QuoteMgr m, QuoteMgr.Entry e)
        {
            entryAdded(e);
        }
        public void quoteEntryChanged(QuoteMgr m, int i, QuoteMgr.Entry e)
        {
            entryChanged(e);
        }
        public void quoteEntryExpired(QuoteMgr m, QuoteMgr.Entry e)
        {
            entryExpired(e);
        }
        public void quoteCancelFailed(
            QuoteMgr pm, QuoteMgr.Entry e)
        {
        }
        public void quoteRequestEntryAdded(QuoteRequestMgr m, QuoteRequestMgr.Entry e)
        {
            entryAdded(e);
        }
        public void quoteRequestEntryChanged(QuoteRequestMgr m, int i, QuoteRequestMgr.Entry e)
        {
            entryChanged(e);
        }
        public void quoteRequestEntryExpired(QuoteRequestMgr m, QuoteRequestMgr.Entry e)
        {
            entryExpired(e);
        }
        /**
         * Applies a subscription's latest delta in the order removals, updates, inserts. Only
         * transitions into state 4 are handled. From state 4 or 5 the delta is applied; from any
         * other old state this throws.
         */
        public void clientTaskStateChanged(ClientTask t, int oldState, int newState)
        {
            if(newState != 4)
            {
                // Only transitions to fresh are handled here; failures are
                // reported through perishableStateChanged.
                return;
            }

            TableSubscription sub = (TableSubscription) t;

            if(oldState == 5
                || oldState == 4)
            {
                if(sub.getRemoveSet() != null)
                {
                    for(PrimaryKey oldKey : (Set<PrimaryKey>) sub.getRemoveSet())
                    {
                        keyRemoved(oldKey);
                    }
                }
                if(sub.getUpdateMap() != null)
                {
                    for(BusinessObject oldValue : (Collection<BusinessObject>) sub.getUpdateMap().values())
                    {
                        valueChanged(oldValue);
                    }
                }
                if(sub.getInsertMap() != null)
                {
                    for(BusinessObject newValue : (Collection<BusinessObject>) sub.getInsertMap().values())
                    {
                        valueAdded(newValue);
                    }
                }
            }
            else
            {
                throw new RuntimeException(
                    "only fresh->fresh and stale->fresh transitions should be seen by _weakListener");
            }
        }

        /**
         * Reacts only to trade-day changes. It updates the model's trade day, which may
         * resubscribe in tracking mode, and re-evaluates freshness, since freshness depends on a
         * known trade day.
         */
        public void propertyChange(PropertyChangeEvent e)
        {
            TradeModelImpl i = _tradeModelRef.get();
            if(i != null && TradingCalendar.TRADE_DAY_PROPERTY.equals(e.getPropertyName()))
            {
                i.setTradeDay((Day) e.getNewValue());
                checkFresh();
            }
        }

        /**
         * Fetched values take the same path as manager updates.
         */
        public void businessObjectReceived(
            BusinessObjectFetcher fetcher, PrimaryKey primaryKey, BusinessObject o)
        {
            TradeModelImpl i = _tradeModelRef.get();
            if(i != null)
            {
                i.criticalDeliverAndProcess(primaryKey, o);
            }
        }

        /**
         * Additions and changes are handled identically: both hand the current value to
         * deliverAndProcess. That method decides between starting a pending event and updating
         * indexed work.
         */
        void entryAdded(AbstractMgr.AbstractEntry e)
        {
            valueAdded(e.getValue());
        }
        void valueAdded(BusinessObject value)
        {
            TradeModelImpl i = _tradeModelRef.get();
            if(i != null)
            {
                i.criticalDeliverAndProcess(value.getPrimaryKey(), value);
            }
        }
        void entryChanged(AbstractMgr.AbstractEntry e)
        {
            valueChanged(e.getValue());
        }
        void valueChanged(BusinessObject value)
        {
            TradeModelImpl i = _tradeModelRef.get();
            if(i != null)
            {
                i.criticalDeliverAndProcess(value.getPrimaryKey(), value);
            }
        }
        void entryExpired(AbstractMgr.AbstractEntry e)
        {
            // Expiry passes on only the entry's key; remove decides which indexed work that key
            // affects.
            keyRemoved(e.getValue().getPrimaryKey());
        }
        void keyRemoved(PrimaryKey pk)
        {
            TradeModelImpl i = _tradeModelRef.get();
            if(i != null)
            {
                i.remove(pk);
            }
        }
        /**
         * A source going stale is remembered; if it is a table subscription with a failure, the
         * failure is also reported to the model. A source becoming fresh is forgotten.
         */
        public void perishableStateChanged(Perishable p, boolean nowFresh, boolean wasFresh)
        {
            Throwable t;

            if(!nowFresh)
            {
                _nonFreshItems.put(p, Boolean.TRUE);

                if(p instanceof TableSubscription)
                {
                    t = ((TableSubscription) p).getFailure();

                    if(t != null)
                    {
                        TradeModelImpl i = _tradeModelRef.get();
                        if(i != null)
                        {
                            i.fireFailure(t);
                        }
                    }
                }
            }
            else
            {
                _nonFreshItems.remove(p);
            }
            checkFresh();
        }
        /**
         * The model is fresh only when no source is stale and a trade day is known. When fresh,
         * any previously reported failure is cleared by firing null.
         */
        void checkFresh()
        {
            TradeModelImpl i = _tradeModelRef.get();

            if(i != null)
            {
                boolean fresh = _nonFreshItems.isEmpty()
                    && (i.getTradeDay() != null);

                i.setUnderlyingFresh(fresh);
                if(fresh)
                {
                    i.fireFailure(null);
                }
            }
        }
    }

    /**
     * Pairs a removal time with the removed key, so _expiredAsapTupleSet stays ordered oldest
     * first. That lets remove prune entries older than one day by scanning from the front. Ties on
     * time are broken by key order, so two keys removed in the same millisecond are both kept.
     */
    private static class ExpiredAsapTuple implements Comparable<ExpiredAsapTuple>
    {
        private final long _removeTime;
        private final PrimaryKey _removedKey;

        ExpiredAsapTuple(long removeTime, PrimaryKey removedKey)
        {
            _removeTime = removeTime;
            _removedKey = removedKey;
        }
        @Override public boolean equals(Object o)
        {
            if(this == o)
                return true;
            if(!(o instanceof ExpiredAsapTuple))
                return false;
            ExpiredAsapTuple other = (ExpiredAsapTuple) o;
            return _removeTime == other._removeTime
                && _removedKey.equals(other._removedKey);
        }
        public int compareTo(ExpiredAsapTuple other)
        {
            if(_removeTime < other._removeTime)
            {
                return -1;
            }
            else if(_removeTime > other._removeTime)
            {
                return 1;
            }
            else
            {
                return _removedKey.compareTo(other._removedKey);
            }
        }
        @Override public int hashCode()
        {
            // Mixes the high and low 32 bits of the time with the key's hash, consistent with
            // equals.
            return 29 * ((int)(_removeTime ^ (_removeTime >>> 32)))
                + _removedKey.hashCode();
        }
    }

    private final WeakListener _weakListener = new WeakListener(this);
    private final BusinessObjectFetcher _queryQueue;

    /**
     * Pending closures ordered by root minor. Only the first is ever checked for completeness, so
     * an incomplete early one holds back all later ones.
     */
    private final SortedSet<PendingEvent> _pendingEvents = new TreeSet<PendingEvent>();

    /**
     * Maps a key's long value to every Deliverable interested in that key: pending events,
     * recomputations and published-event markers. A key's entry is removed when its set becomes
     * empty.
     */
    private final MutableLongTreeMap<Collection<Deliverable>> _index = MutableLongTreeMap.newInstance();
    /**
     * Published events keyed by sequence number. getEvent relies on the high 32 bits holding the
     * root key's minor, so all events of one root form a contiguous range.
     */
    private final MutableLongTreeMap<TradeModelEvent> _events = MutableLongTreeMap.newInstance();
    /**
     * Read-only view returned by getEvents. It reads _events directly rather than copying it.
     */
    private final UnmodifiableSortedEventSet _publicEvents
        = new UnmodifiableSortedEventSet(_events);
    /**
     * Keys marked expire-ASAP within the last day, with their times kept in _expiredAsapTupleSet
     * for pruning. processPendingEvents consults this set so it does not discard events whose
     * values were removed while they were pending.
     */
    private final MutableLongTreeSet _expiredAsapKeys = new MutableLongTreeSet();
    private final TreeSet<ExpiredAsapTuple> _expiredAsapTupleSet =
        new TreeSet<ExpiredAsapTuple>();

    private final TradeQueryModel _filter;

    /**
     * Delay thresholds in milliseconds for INFO and WARN delivery reports. WARN needs a delay
     * beyond Integer.MAX_VALUE ms until setDelayedDeliveryTime2 lowers it.
     */
    private int _delayedDeliveryTime1 = 1000;
    private int _delayedDeliveryTime2 = Integer.MAX_VALUE;
    /**
     * Time of the last INFO or WARN report, which throttles those reports to one per minute.
     */
    private long _lastDelayedDeliveryInfo;
    /**
     * The last pending event reported as blocked. It is held weakly so the warning is logged once
     * per blocker without keeping that event alive.
     */
    private WeakReference<PendingEvent> _lastBlockageRef = new WeakReference<PendingEvent>(null);

    /**
     * Coalesces scheduling, so at most one processPendingEvents run is queued at a time.
     */
    private boolean _pendingEventProcessorScheduled;
    /**
     * True until the first processPendingEvents run that finds the sources fresh and nothing
     * pending.
     */
    private boolean _starting = true;
    /**
     * The requested sliding window, saved when the start-up window was widened. 0 means there is
     * nothing to restore.
     */
    private long _pendingInactiveEntryLifetime;
    private boolean _underlyingFresh;
    /**
     * True until listeners are attached after the first fresh transition. Trade-date tracking
     * resets it on resubscription, so the new subscriptions are listened to and replayed.
     */
    private boolean _firstFresh = true;
    private Day _tradeDay;
    /**
     * Lets setUnderlyingFresh ignore fresh transitions reported while the constructor is still
     * running.
     */
    private volatile boolean _constructed;
    /**
     * True when the model was created through a holder. Shared models use per-session managers,
     * cannot shrink their window and only unregister on disconnect.
     */
    private final boolean _shared;

    /**
     * Sliding-window mode reads from managers; historical mode subscribes once at construction;
     * tracking mode subscribes once per trade day.
     */
    private static final int MODE_HISTORICAL = 0;
    private static final int MODE_SLIDING_WINDOW = 1;
    private static final int MODE_TRACKING_TRADE_DATE = 2;
    private final int _mode;

    static
    {
        ClassPreloader.bgLoad(
            Collections.singleton(TradeModelImpl.class.getName()),
            2);
    }

    /**
     * Builds an adjusted private copy of the filter and picks the mode. It may widen the sliding
     * window for a starting sequence number, narrows nodes and users by the session principals,
     * and then wires up the data sources. Nothing is delivered here; delivery starts when
     * setUnderlyingFresh sees a fresh transition after _constructed has been set.
     */
    public TradeModelImpl(
        TradeModel.SessionAndFilter sessionAndFilter,
        AbstractWeakSingleton.InstanceHolder<TradeModel.SessionAndFilter,TradeModel> holder,
        Session session,
        TradeQueryModel filter)
    {
        super(sessionAndFilter, holder, true);

        _session = session;
        _queryQueue = new BusinessObjectFetcher(session);

        // Take defensive copy.
        _filter = filter.clone();
        // A model created without a holder is private to its caller and gets its own managers.
        _shared = holder != null;

        long inactiveEntryLifetime = 120000L;

        if(filter.isTrackingCurrentTradeDate())
        {
            _mode = MODE_TRACKING_TRADE_DATE;
        }
        else if(filter.getSlidingWindowMillis() == null)
        {
            _mode = MODE_HISTORICAL;
        }
        else
        {
            _mode = MODE_SLIDING_WINDOW;
            inactiveEntryLifetime = _filter.getSlidingWindowMillis();
        }

        // When the filter asks to start from a sequence number older than the window, the managers
        // must keep entries back to that point. Example: with a 600000 ms window and a start
        // timestamp 30 minutes ago, the age is 1800000 + 120000 = 1920000 ms, which exceeds the
        // window. Managers then get 1920000, the filter window becomes Long.MAX_VALUE / 2, and
        // 600000 is saved for restoring once start-up ends.
        if((_filter.getStartingSequenceNumber() != 0L)
            && (_mode == MODE_SLIDING_WINDOW))
        {
            long currentTimeMillis = System.currentTimeMillis();
            // Takes the earlier of local time and the session-corrected time.
            long frontOfTime = Math.min(currentTimeMillis,
                currentTimeMillis + session.getTimeMilliCorrection());
            long eventTimeRelativeToNow = frontOfTime
                - (AbstractTradeModelEvent.getSequenceNumberTimestamp(_filter.getStartingSequenceNumber())
                - 120000L);

            if(eventTimeRelativeToNow > inactiveEntryLifetime)
            {
                // widen the window during start-up; the requested lifetime is restored once fresh
                _pendingInactiveEntryLifetime = inactiveEntryLifetime;

                inactiveEntryLifetime = eventTimeRelativeToNow;
                _filter.setSlidingWindowMillis(Long.MAX_VALUE / 2);
            }
        }

        if(session.getPrincipals() == null)
        {
            System.err.println("WARNING: TradeModel initialized before login");
        }

        UserPrincipal up = UserPrincipal.getUserPrincipal(session.getPrincipals());

        // Supervisors keep any requested node set, and otherwise get all of their full-access
        // nodes. Other logged-in users are always limited to their full-access nodes, intersected
        // with any requested set. Without a user principal, the node set is left as requested.
        if(up != null && SecurityUtil.isLicenseeSupervisor(session.getPrincipals()))
        {
            if(_filter.getNodes() == null)
            {
                _filter.setNodes(SecurityUtil.getFullAccessNodes(session.getPrincipals()));
            }
        }
        else if(up != null)
        {
            NodePKSet sharedNodes = SecurityUtil.getFullAccessNodes(session.getPrincipals());

            if(_filter.getNodes() != null)
            {
                sharedNodes = (NodePKSet) sharedNodes.withRetainAll(_filter.getNodes());
            }
            _filter.setNodes(sharedNodes);
        }

        /* For interbank dealers limit monitored trades to those which they are part of. */
        if(up != null && up.getPermissions().isInterbankDealer())
        {
            _filter.setUsers(new UserPKSet(up.getUser()));

            // ...and exclude passthrough events.
            _filter.setIncluding(PassthroughEvent.class, false);
        }

        // The description is recomputed after these adjustments, so the logging identity and
        // toString show the effective filter.
        _filter.setDescription(_filter.computeDescription(null));
        log.debug("<init>: adjusted filter to " + _filter.getDescription());

        _network = NetworkSubscription.getInstance(_session);
        _weakListener.attachPerishableListener(_network);
        _tradingCalendar = TradingCalendar.getInstance(_session);
        _weakListener.attachPerishableListener(_tradingCalendar);
        _tradingCalendar.addPropertyChangeListener(
            TradingCalendar.TRADE_DAY_PROPERTY,
            _weakListener);

        // In sliding-window mode the manager content listeners are added later, in
        // setUnderlyingFresh; here only freshness is watched.
        if(_mode == MODE_SLIDING_WINDOW)
        {
            if(_shared)
            {
                _flowMgr =
                    FlowMgr.getInstance(
                        session,
                        inactiveEntryLifetime);
                _balanceAdjustmentMgr =
                    BalanceAdjustmentMgr.getInstance(
                        session,
                        inactiveEntryLifetime);
                _dealMgr =
                    DealMgr.getInstance(
                        session,
                        inactiveEntryLifetime);
                _filledOrderMgr =
                    (FilledOrderMgr) FilledOrderMgr.getInstance(
                        session,
                        inactiveEntryLifetime);
                _instructionMgr =
                    PostTradeInstructionMgr.getInstance(
                        session,
                        inactiveEntryLifetime);

                _quoteRequestMgr =
                    QuoteRequestMgr.getInstance(
                        session,
                        inactiveEntryLifetime);

                _quoteMgr =
                    QuoteMgr.getInstance(
                        session,
                        inactiveEntryLifetime);
            }
            else
            {
                _flowMgr =
                    new FlowMgr(
                        session,
                        inactiveEntryLifetime);
                _balanceAdjustmentMgr =
                    new BalanceAdjustmentMgr(
                        session,
                        inactiveEntryLifetime);
                _dealMgr =
                    new DealMgr(
                        session,
                        inactiveEntryLifetime);
                _filledOrderMgr =
                    new FilledOrderMgr(
                        session,
                        inactiveEntryLifetime);
                _instructionMgr =
                    new PostTradeInstructionMgr(
                        session,
                        inactiveEntryLifetime);

                _quoteRequestMgr =
                    new QuoteRequestMgr(
                        session,
                        inactiveEntryLifetime);

                _quoteMgr =
                    new QuoteMgr(
                        session,
                        inactiveEntryLifetime);
            }

            _weakListener.attachPerishableListener(_flowMgr);
            _weakListener.attachPerishableListener(_balanceAdjustmentMgr);
            _weakListener.attachPerishableListener(_dealMgr);
            _weakListener.attachPerishableListener(_filledOrderMgr);
            _weakListener.attachPerishableListener(_instructionMgr);
            _weakListener.attachPerishableListener(_quoteRequestMgr);
            _weakListener.attachPerishableListener(_quoteMgr);
        }
        else
        {
            _flowMgr = null;
            _balanceAdjustmentMgr = null;
            _dealMgr = null;
            _filledOrderMgr = null;
            _instructionMgr = null;
            _quoteRequestMgr = null;
            _quoteMgr = null;

            // Historical mode subscribes immediately. Tracking mode waits for a trade day, which
            // comes through setTradeDay below or through the calendar's property change.
            if(_mode == MODE_HISTORICAL)
            {
                startTableSubscriptions();
            }
        }

        // In tracking mode, with the model still starting, this setTradeDay call is what starts
        // the subscriptions.
        if(_tradingCalendar.isReady())
        {
            setTradeDay(_tradingCalendar.getTradeDay());
        }

        _feeSubscription = FeeSubscription.getInstance(_session);
        _weakListener.attachPerishableListener(_feeSubscription);

        _roomSubscription = RoomSubscription.getInstance(_session);
        _weakListener.attachPerishableListener(_roomSubscription);

        // acquire direct reference to active user map...
        _activeUserSubscription = new TableSubscription<UserPK, User, UserDelta>(
            UserQuery.active().isEqual(Boolean.TRUE),
            Integer.MAX_VALUE);
        _weakListener.attachPerishableListener(_activeUserSubscription);
        session.execute(_activeUserSubscription, Integer.MAX_VALUE);

        // Subscribe to all session records...
        _sessionRecordSubscription = new TableSubscription<SessionRecordPK, SessionRecord, SessionRecordDelta>(
            SessionRecordQuery.TRUE,
            Integer.MAX_VALUE);
        _weakListener.attachPerishableListener(_sessionRecordSubscription);
        session.execute(_sessionRecordSubscription, Integer.MAX_VALUE);

        // Set just before the final freshness check. setUnderlyingFresh attaches listeners only
        // once this flag is true.
        _constructed = true;
        _weakListener.checkFresh();
    }

    /**
     * Undoes the registrations made by the constructor and by startTableSubscriptions. Shared
     * managers, obtained per session, are only unlistened; private ones are disconnected outright.
     * In the subscription modes, only subscriptions that were actually started are disconnected.
     */
    @Override public void disconnect()
    {
        super.disconnect();

        if(_mode == MODE_SLIDING_WINDOW)
        {
            if(_shared)
            {
                _balanceAdjustmentMgr.removeBalanceAdjustmentMgrListener(
                    _weakListener);
                _balanceAdjustmentMgr.removePerishableListener(_weakListener);

                _flowMgr.removeFlowMgrListener(_weakListener);
                _flowMgr.removePerishableListener(_weakListener);

                _dealMgr.removeDealMgrListener(_weakListener);
                _dealMgr.removePerishableListener(_weakListener);

                _filledOrderMgr.removeOrderMgrListener(_weakListener);
                _filledOrderMgr.removePerishableListener(_weakListener);

                _instructionMgr.removePostTradeInstructionMgrListener(
                    _weakListener);
                _instructionMgr.removePerishableListener(_weakListener);

                _quoteRequestMgr.removeQuoteRequestMgrListener(_weakListener);
                _quoteRequestMgr.removePerishableListener(_weakListener);

                _quoteMgr.removeQuoteMgrListener(_weakListener);
                _quoteMgr.removePerishableListener(_weakListener);
            }
            else
            {
                _balanceAdjustmentMgr.disconnect();
                _flowMgr.disconnect();
                _dealMgr.disconnect();
                _filledOrderMgr.disconnect();
                _instructionMgr.disconnect();
                _quoteRequestMgr.disconnect();
                _quoteMgr.disconnect();
            }
        }
        else
        {
            if(_flowSubscription != null)
            {
                _flowSubscription.disconnect();
            }
            if(_balanceAdjustmentSubscription != null)
            {
                _balanceAdjustmentSubscription.disconnect();
            }
            if(_dealSubscription != null)
            {
                _dealSubscription.disconnect();
            }
            if(_filledOrderSubscription != null)
            {
                _filledOrderSubscription.disconnect();
            }
            if(_acceptedPostTradeInstructionSubscription != null)
            {
                _acceptedPostTradeInstructionSubscription.disconnect();
            }
        }
        // Static sources are per-session instances, so only this model's listener is removed from
        // them. The two subscriptions created here are disconnected.
        _network.removePerishableListener(_weakListener);
        _tradingCalendar.removePerishableListener(_weakListener);
        _tradingCalendar.removePropertyChangeListener(
            TradingCalendar.TRADE_DAY_PROPERTY,
            _weakListener);
        _feeSubscription.removePerishableListener(_weakListener);
        _roomSubscription.removePerishableListener(_weakListener);
        _sessionRecordSubscription.disconnect();
        _activeUserSubscription.disconnect();
        // Disposing the fetcher stops any outstanding fetches that request queued.
        _queryQueue.dispose();
    }

    /**
     * Returns a copy, so callers cannot alter the model's filter.
     */
    @Override public TradeQueryModel getFilter()
    {
        return _filter.clone();
    }
    @Override public Session getSession()
    {
        return _session;
    }
    public void setDelayedDeliveryTime1(int wait)
    {
        _delayedDeliveryTime1 = wait;
    }
    public void setDelayedDeliveryTime2(int wait)
    {
        _delayedDeliveryTime2 = wait;
    }
    /**
     * Picks a log level from the delay since beginTime. Within 60 s of the last INFO or WARN
     * report, everything logs at DEBUG. Otherwise a delay above time2 logs at WARN and one above
     * time1 at INFO, and either level restarts the minute. Example with defaults: a 1500 ms delay
     * with no report in the last minute logs at INFO.
     */
    protected void reportDelayedDelivery(AbstractTradeModelEvent event, long beginTime)
    {
        long now = System.currentTimeMillis();
        long delay = now - beginTime;
        LoggingContext.Severity severity;

        if(now - _lastDelayedDeliveryInfo < 60000L)
        {
            severity = LoggingContext.DEBUG;
        }
        else if(delay > _delayedDeliveryTime2)
        {
            severity = LoggingContext.WARN;
            _lastDelayedDeliveryInfo = now;
        }
        else if(delay > _delayedDeliveryTime1)
        {
            severity = LoggingContext.INFO;
            _lastDelayedDeliveryInfo = now;
        }
        else
        {
            severity = LoggingContext.DEBUG;
        }

        if(log.isEnabled(severity))
        {
            log.log(severity, "reportDelayedDelivery: " + delay + " ms for "
                + getEventDesc(event));
        }
    }

    /**
     * A missing window means unbounded history, reported as Long.MAX_VALUE.
     */
    @Override public long getInactiveEntryLifetime()
    {
        Long sw = _filter.getSlidingWindowMillis();

        return sw == null ? Long.MAX_VALUE : sw;
    }

    /**
     * Shrinks the window of an unshared sliding-window model: the filter and all seven managers
     * get the new lifetime. processPendingEvents also calls it at the end of start-up to restore a
     * widened window.
     */
    @Override public void reduceInactiveEntryLifetime(long newLifetime)
    {
        if(_mode != MODE_SLIDING_WINDOW)
        {
            throw new UnsupportedOperationException(
                "reduceInactiveEntryLifetime is only valid for TradeModel with a sliding history window");
        }
        if(_shared)
        {
            throw new UnsupportedOperationException(
                "reduceInactiveEntryLifetime is only valid for unshared TradeModel");
        }

        _filter.setSlidingWindowMillis(newLifetime);
        _balanceAdjustmentMgr.reduceInactiveEntryLifetime(newLifetime);
        _flowMgr.reduceInactiveEntryLifetime(newLifetime);
        _dealMgr.reduceInactiveEntryLifetime(newLifetime);
        _filledOrderMgr.reduceInactiveEntryLifetime(newLifetime);
        _instructionMgr.reduceInactiveEntryLifetime(newLifetime);
        _quoteRequestMgr.reduceInactiveEntryLifetime(newLifetime);
        _quoteMgr.reduceInactiveEntryLifetime(newLifetime);
    }

    /**
     * Creates and runs the five trade subscriptions from the filter's queries. Content listeners
     * are not added here; setUnderlyingFresh adds them on the next first-fresh transition.
     */
    private void startTableSubscriptions()
    {
        TradeQueryModel queryModel = _filter;

        // trade day filter is installed for dynamic trackers to constrain initial load.
        if(_mode == MODE_TRACKING_TRADE_DATE)
        {
            // Example: with trade day D, the initial load covers D and later days, with no upper
            // bound.
            queryModel = _filter.clone();
            queryModel.setMinTradeDay(_tradeDay);
            queryModel.setMaxTradeDay(null);
        }
        _flowSubscription = new TableSubscription<FlowPK, Flow, FlowDelta>(
            queryModel.getFlowQuery(), Integer.MAX_VALUE);
        _balanceAdjustmentSubscription =
            new TableSubscription<BalanceAdjustmentPK, BalanceAdjustment, BalanceAdjustmentDelta>(
            queryModel.getBalanceAdjustmentQuery(), Integer.MAX_VALUE);
        _dealSubscription = new TableSubscription<DealPK, Deal, DealDelta>(
            queryModel.getDealQuery(), Integer.MAX_VALUE);
        _filledOrderSubscription =
            new TableSubscription<OrderPK, Order, OrderDelta>(
            queryModel.getFilledOrderQuery(), Integer.MAX_VALUE);
        _acceptedPostTradeInstructionSubscription = new TableSubscription<PostTradeInstructionPK, PostTradeInstruction, PostTradeInstructionDelta>(
            queryModel.getAcceptedInstructionQuery(), Integer.MAX_VALUE);

        // Freshness listeners are attached before execution, so each subscription counts as stale
        // until it reports fresh.
        _weakListener.attachPerishableListener(_flowSubscription);
        _weakListener.attachPerishableListener(_balanceAdjustmentSubscription);
        _weakListener.attachPerishableListener(_dealSubscription);
        _weakListener.attachPerishableListener(_filledOrderSubscription);
        _weakListener.attachPerishableListener(_acceptedPostTradeInstructionSubscription);
        _session.execute(_flowSubscription, Integer.MAX_VALUE);
        _session.execute(_balanceAdjustmentSubscription, Integer.MAX_VALUE);
        _session.execute(_dealSubscription, Integer.MAX_VALUE);
        _session.execute(_filledOrderSubscription, Integer.MAX_VALUE);
        _session.execute(_acceptedPostTradeInstructionSubscription, Integer.MAX_VALUE);
    }

    /**
     * Expires every event built on the subscription's current results before dropping it, so
     * values loaded for the previous trade day also leave the model.
     */
    private void detach(TableSubscription<? extends PrimaryKey, ?, ?> ts)
    {
        if(ts != null)
        {
            if(ts.getResultMap() != null)
            {
                for(PrimaryKey expiredKey : ts.getResultMap().keySet())
                {
                    remove(expiredKey);
                }
            }
            _weakListener.detachPerishableListener(ts);
            ts.disconnect();
        }
    }

    Day getTradeDay()
    {
        return _tradeDay;
    }
    /**
     * Precondition: tradeDay is non-null. Calls with the same day are ignored, and only
     * trade-date-tracking mode resubscribes. After start-up, the old subscriptions are detached
     * and _firstFresh is reset, so the new ones are listened to and replayed when they become
     * fresh.
     */
    final void setTradeDay(Day tradeDay)
    {
        log.debugCall("setTradeDay", tradeDay);

        if(tradeDay.equals(_tradeDay))
            return;

        _tradeDay = tradeDay;

        if(_mode != MODE_TRACKING_TRADE_DATE)
            return;

        if(_starting)
        {
            // starting; just do subscription
            startTableSubscriptions();
        }
        else
        {
            // reset tracked subscriptions
            detach(_flowSubscription);
            detach(_balanceAdjustmentSubscription);
            detach(_dealSubscription);
            detach(_filledOrderSubscription);
            detach(_acceptedPostTradeInstructionSubscription);
            _firstFresh = true;

            startTableSubscriptions();
        }
    }

    // Property accessors

    @Override public boolean isStarting()
    {
        return _starting;
    }
    @Override public NodePKSet getNodes()
    {
        return _filter.getNodes();
    }

    @Override public RoomSubscription getRoomSubscription()
    {
        return _roomSubscription;
    }
    @Override public NetworkSubscription getNetworkSubscription()
    {
        return _network;
    }
    @Override public FeeSubscription getFeeSubscription()
    {
        return _feeSubscription;
    }
    @Override public TradingCalendar getTradingCalendar()
    {
        return _tradingCalendar;
    }

    @Override public TableSubscription<UserPK, User, UserDelta>
    getActiveUserSubscription() {
        return _activeUserSubscription;
    }

    @Override public TableSubscription<SessionRecordPK, SessionRecord, SessionRecordDelta>
    getSessionRecordSubscription() {
        return _sessionRecordSubscription;
    }

    @Override public CurrencyPair getCurrencyPairValue(CurrencyPairPK key)
    {
        return _tradingCalendar.getCurrencyPairSubscription().getCurrencyPair(key);
    }

    @Override public SortedSet<TradeModelEvent> getEvents()
    {
        return _publicEvents;
    }

    /**
     * Scans the sequence-number range belonging to the root key for the event seen from the given
     * node, and returns null if none matches. Example: root minor 7 gives a low bound of 7 << 32 =
     * 30064771072 and a high bound of 30064771072 + 4294967295.
     */
    @Override public TradeModelEvent getEvent(PrimaryKey rootKey, NodePK node)
    {
        if(rootKey == null || node == null)
        {
            throw new IllegalArgumentException(
                "Key and perspective node are required");
        }

        long lowRange = ((long) rootKey.getLockOrderMinor()) << 32;
        long highRangeExclusive = lowRange + 0x00000000FFFFFFFFL;
        for(LongTreeMap.Entry<TradeModelEvent> ent :
            _events.subMapEntrySet(lowRange, highRangeExclusive))
        {
            TradeModelEvent tme = ent.getValue();

            if(node.equals(tme.getPerspectiveNode()))
            {
                return tme;
            }
        }

        return null;
    }

    /**
     * Uses the same range as getEvent but returns every perspective's event, in sequence order.
     * The list is empty when the root has no events.
     */
    @Override public List<TradeModelEvent> getEvents(PrimaryKey rootKey)
    {
        if(rootKey == null)
        {
            throw new IllegalArgumentException(
                "Key and perspective node are required");
        }

        long lowRange = ((long) rootKey.getLockOrderMinor()) << 32;
        long highRangeExclusive = lowRange + 0x00000000FFFFFFFFL;
        List<TradeModelEvent> result = new ArrayList<TradeModelEvent>();

        for(LongTreeMap.Entry<TradeModelEvent> ent :
            _events.subMapEntrySet(lowRange, highRangeExclusive))
        {
            result.add(ent.getValue());
        }
        return result;
    }

    /**
     * Looks up each of the order's deals from the perspective of the order's node, skipping deals
     * that have no published event. Returns an empty list when the order is unavailable or has no
     * deals.
     */
    @Override public List<TradeModelEvent> getEventsForOrder(OrderPK orderPK)
    {
        Order order = (Order) getAvailableValue(orderPK);

        if(order == null || order.getDeals().isEmpty())
        {
            return Collections.emptyList();
        }

        NodePK node = order.getNode();
        List<TradeModelEvent> result = new ArrayList<TradeModelEvent>();

        for(DealPK dealPK : order.getDeals())
        {
            TradeModelEvent event = getEvent(dealPK, node);

            if(event != null)
                result.add(event);
        }
        return result;
    }

    /**
     * Returns the configured pair only when fixed is its base currency, and null otherwise.
     */
    @Override public CurrencyPair getDirectionalCurrencyPairValue(Currency fixed, Currency independant)
    {
        CurrencyPair result = _tradingCalendar.getCurrencyPairSubscription().getCurrencyPair(fixed, independant);

        return result == null || !fixed.equals(result.getBaseCurrency())
            ? null : result;
    }

    @Override public CurrencyPair getCurrencyPairValue(Currency fixed, Currency independant)
    {
        return _tradingCalendar.getCurrencyPairSubscription().getCurrencyPair(fixed, independant);
    }

    /**
     * A configured pair decides by its base currency. Otherwise EUR, then GBP, then USD win in
     * that priority; failing those, the currency that is lower in natural order comes first.
     * Example: USD against GBP with no configured pair. EUR matches neither, then GBP matches
     * currencyB, so the result is false.
     */
    @Override public boolean isCurrencyPairOrderingPreferred(Currency currencyA, Currency currencyB)
    {
        CurrencyPair value = _tradingCalendar.getCurrencyPairSubscription().getCurrencyPair(currencyA, currencyB);
        if(value != null)
        {
            return currencyA.equals(value.getBaseCurrency());
        }
        for(int c = 0; c < 3; ++c)
        {
            Currency priority = Currency.get(c == 0 ? "EUR" : c == 1 ? "GBP" : "USD");

            if(currencyA.equals(priority))
                return true;
            else if(currencyB.equals(priority))
                return false;
        }
        return currencyA.compareTo(currencyB) < 0;
    }

    /**
     * Formats node, user, role and mode as "node - user - role - mode", e.g. "N - login - Bank
     * Trader - Automated". A null info gives an empty string and incomplete info gives its encoded
     * form. Unknown nodes and users fall back to their key minors.
     */
    @Override public String getParticipantInfoString(ParticipantInfo pInfo)
    {
        if(pInfo == null)
        {
            return "";
        }

        // Doesn't make any sense to generate String For Incomplete Participant Info...
        if( (pInfo.getNode() == null) ||
            (pInfo.getUser() == null) ||
            (pInfo.getRoutingRole() == null)) {
            return pInfo.getEncodedForm();
        }

        StringBuilder sb = new StringBuilder();

        // Lookup Node by NodePK...
        String nodePart = _network.getNodeName(pInfo.getNode());
        if(null == nodePart)
        {
            nodePart = String.valueOf(pInfo.getNode().getLockOrderMinor());
        }

        sb.append(nodePart);
        sb.append(" - ");

        // Lookup User Login by UserPK, Use UserPK As Login If Not Found In Cache Map...
        String userPart = null;
        // A null result map is treated like an unknown user.
        User user = _activeUserSubscription.getResultMap() == null
            ? null
            : _activeUserSubscription.getResultMap().get(pInfo.getUser());
        if(user == null) {
            userPart = String.valueOf(pInfo.getUser().getLockOrderMinor());
        } else {
            userPart = user.getLoginName();
        }

        sb.append(userPart);
        sb.append(" - ");

        String rolePart = null;

        RoutingRole role = pInfo.getRoutingRole();
        if( role == RoutingRole.BUY_SIDE_AUTOMATED ||
            role == RoutingRole.BUY_SIDE_MANUAL ) {
            rolePart = "Client Trader";
        } else if( role == RoutingRole.SELL_SIDE_FEED ||
            role == RoutingRole.SELL_SIDE_PROP ) {
            rolePart = "Bank Trader";
        } else if( role == RoutingRole.SELL_SIDE_SALES ) {
            rolePart = "Sales Trader";
        } else {
            rolePart = role.toString();
        }

        sb.append(rolePart);
        sb.append(" - ");

        String managedPart = null;

        if(role.isManual()) {
            managedPart = "Manual";
        } else {
            // Non-manual roles are automated...
            managedPart = "Automated";
        }

        sb.append(managedPart);

        return sb.toString();
    }

    //////////////////////////////////////////////////////////////////////////
    // Event handling

    void setUnderlyingFresh(boolean fresh)
    {
        // WeakListener.checkFresh calls this with the combined freshness of all sources, and only
        // changes are acted on. The public fresh flag stays false while starting. On the first
        // fresh transition after construction, listeners are attached and values already loaded
        // are replayed through deliverAndProcess. A pending-event pass is then scheduled, except
        // while construction is still running.
        log.debugCall("setUnderlyingFresh", fresh);

        if(fresh == _underlyingFresh)
        {
            return;
        }
        _underlyingFresh = fresh;

        setFresh(_underlyingFresh && !_starting);

        if(fresh && _firstFresh)
        {
            if(!_constructed)
            {
                return; // during construction, early manager results complicate index
            }
            // Cleared before the replay, so this block runs once per subscription generation.
            _firstFresh = false;

            if(_mode == MODE_SLIDING_WINDOW)
            {
                _flowMgr.addFlowMgrListener(_weakListener);
                _balanceAdjustmentMgr.addBalanceAdjustmentMgrListener(_weakListener);
                _dealMgr.addDealMgrListener(_weakListener);
                _filledOrderMgr.addOrderMgrListener(_weakListener);
                _instructionMgr.addPostTradeInstructionMgrListener(_weakListener);
                _quoteRequestMgr.addQuoteRequestMgrListener(_weakListener);
                _quoteMgr.addQuoteMgrListener(_weakListener);

                // Feed the flows/deals/PTIs loaded before the listeners were
                // attached into the processor; otherwise they would have no
                // way of triggering pending events.

                for(FlowMgr.Entry ent : _flowMgr.getEntries())
                {
                    Flow flow = ent.getValue();

                    deliverAndProcess(flow.getPK(), flow);
                }
                // For adjustments, deals and instructions, only the kinds that can root an event
                // are replayed: reversals, self deals and accepted allocations. Every flow is
                // replayed, because each flow roots at its deal or its adjustment. Other values
                // still reach closures through request and getAvailableValue.
                for(BalanceAdjustmentMgr.Entry ent : _balanceAdjustmentMgr.getEntries())
                {
                    BalanceAdjustment adjustment = ent.getValue();

                    if(isReversal(adjustment))
                    {
                        deliverAndProcess(adjustment.getPK(), adjustment);
                    }
                }
                for(DealMgr.Entry ent : _dealMgr.getEntries())
                {
                    Deal deal = ent.getValue();

                    if(isSelfDeal(deal))
                    {
                        deliverAndProcess(deal.getPK(), deal);
                    }
                }
                for(PostTradeInstructionMgr.Entry ent : _instructionMgr.getEntries())
                {
                    PostTradeInstruction instruction = ent.getValue();

                    if(isAcceptedAllocation(instruction))
                    {
                        deliverAndProcess(instruction.getPK(), instruction);
                    }
                }
            }
            else
            {
                // Subscriptions get client-task listeners for future deltas, and their current
                // results are replayed here once, every kind in full.
                _flowSubscription.addClientTaskListener(_weakListener);
                _balanceAdjustmentSubscription.addClientTaskListener(_weakListener);
                _dealSubscription.addClientTaskListener(_weakListener);
                _filledOrderSubscription.addClientTaskListener(_weakListener);
                _acceptedPostTradeInstructionSubscription.addClientTaskListener(_weakListener);
                deliver(_flowSubscription.getResultMap().values());
                deliver(_balanceAdjustmentSubscription.getResultMap().values());
                deliver(_dealSubscription.getResultMap().values());
                deliver(_filledOrderSubscription.getResultMap().values());
                deliver(_acceptedPostTradeInstructionSubscription.getResultMap().values());
            }
        }
        scheduleProcessPendingEvents();
    }
    private void deliver(Collection<? extends BusinessObject> objects)
    {
        for(BusinessObject object : objects)
        {
            deliverAndProcess(object.getPrimaryKey(), object);
        }
    }

    /**
     * A deal whose aggressor and non-aggressor are the same node; such a deal roots its own event.
     */
    private static boolean isSelfDeal(Deal d)
    {
        NodePK aggressor = d.getAggressorNode();
        return aggressor != null && aggressor.equals(d.getNonAggressorNode());
    }
    private static boolean isReversal(BalanceAdjustment ba)
    {
        return ba.getAdjustmentType() == 'R';
    }
    /**
     * Only instructions passing this test root an allocation event in deliverAndProcess.
     */
    private static boolean isAcceptedAllocation(PostTradeInstruction i)
    {
        return i.getFreezeReason() == 'a'
            && (i.getInstructionType() == 'A'
                || i.getInstructionType() == 'C');
    }

    /**
     * A flow's event is rooted at its deal when it has one, and otherwise at its balance
     * adjustment.
     */
    private static PrimaryKey getRootKey(Flow flow)
    {
        DealPK dealPK = flow.getDeal();

        return dealPK != null ? dealPK : flow.getBalanceAdjustment();
    }

    /**
     * Adds the deliverable to the key's set, creating the set on first use. The HashSet absorbs
     * duplicate adds of the same deliverable.
     */
    private void indexAdd(PrimaryKey pk, Deliverable deliverable)
    {
        if(log.isDebugEnabled())
        {
            log.debugCall("indexAdd", pk, deliverable.toString());
        }

        Collection<Deliverable> deliverables = _index.get(pk.longValue());

        if(deliverables == null)
        {
            deliverables = new HashSet<Deliverable>();
            _index.put(pk.longValue(), deliverables);
        }
        deliverables.add(deliverable);
    }
    /**
     * Drops the key's entry once its set is empty, keeping _index free of empty sets.
     */
    private void indexRemove(PrimaryKey pk, Deliverable deliverable)
    {
        if(log.isDebugEnabled())
        {
            log.debugCall("indexRemove", pk, deliverable.toString());
        }

        Collection<Deliverable> deliverables = _index.get(pk.longValue());

        if(deliverables != null && deliverables.remove(deliverable))
        {
            if(deliverables.isEmpty())
            {
                _index.remove(pk.longValue());
            }
        }
    }

    /**
     * Indexes a published event under the key of each associated value, using one shared marker.
     */
    private void indexAdd(AbstractTradeModelEvent evt)
    {
        BusinessObject[] values = evt.getAssociatedValues();
        DummyEventDeliverable ded = new DummyEventDeliverable(evt);

        for(int i = values.length - 1; i >= 0; i--)
        {
            indexAdd(values[i].getPrimaryKey(), ded);
        }
    }
    /**
     * Removes every marker that wraps this event from each associated key. Markers are matched by
     * event equality, because each indexAdd made a new wrapper.
     */
    private void indexRemove(AbstractTradeModelEvent evt)
    {
        BusinessObject[] values = evt.getAssociatedValues();

        for(BusinessObject bo : values)
        {
            PrimaryKey pk = bo.getPrimaryKey();
            Collection<Deliverable> deliverables = _index.get(pk.longValue());

            if(deliverables != null)
            {
                Iterator<Deliverable> i = deliverables.iterator();

                while(i.hasNext())
                {
                    Deliverable deliverable = i.next();
                    if(deliverable instanceof DummyEventDeliverable
                        && ((DummyEventDeliverable) deliverable).getEvent().equals(evt))
                    {
                        i.remove();
                    }
                }
                if(deliverables.isEmpty())
                {
                    _index.remove(pk.longValue());
                }
            }
        }
    }
    /**
     * Relies on createEvents having set _valueByKey, which is why processPendingEvents calls this
     * only afterwards.
     */
    private void indexRemove(PendingEvent evt)
    {
        Iterator<PrimaryKey> i = evt._valueByKey.keySet().iterator();

        while(i.hasNext())
        {
            PrimaryKey pk = i.next();

            indexRemove(pk, evt);
        }
    }
    /**
     * A complete recomputation uses the map captured by updateEvent. An incomplete one, reached
     * through remove, uses the keys its closure holds so far.
     */
    private void indexRemove(PendingClosureRecomputation recomputation)
    {
        if(recomputation.isComplete())
        {
             // prefer the fully updated closure....
            Iterator<PrimaryKey> i = recomputation._valueByKey.keySet().iterator();

            while(i.hasNext())
            {
                PrimaryKey pk = i.next();

                indexRemove(pk, recomputation);
            }
        }
        else
        {
            // incomplete closure is still acceptable!
            Map<PrimaryKey, BusinessObject> keys =
                recomputation._closure.shareValues();

            for(PrimaryKey pk : keys.keySet())
            {
                indexRemove(pk, recomputation);
            }
        }
    }

    /**
     * True when the deliverable is rooted at lockPk. For a pending event that is its root key; for
     * a marker or a recomputation, it is the key of its event's root value. Any other deliverable
     * type is never a target.
     */
    private boolean isTargetForRootKey(PrimaryKey lockPk, Deliverable deliverable)
    {
        if(deliverable instanceof PendingEvent)
        {
            if(log.isDebugEnabled())
            {
                log.debug("isTargetForRootKey: key=" + lockPk + ", "
                    + deliverable.getClass().getName() + ".root="
                    + ((PendingEvent) deliverable).getRootKey());
            }
            return((PendingEvent) deliverable).getRootKey().equals(lockPk);
        }
        else if(deliverable instanceof DummyEventDeliverable)
        {
            if(log.isDebugEnabled())
            {
                log.debug("isTargetForRootKey: key=" + lockPk + ", "
                    + deliverable);
            }
            return ((DummyEventDeliverable) deliverable).getEvent()
                .getRootValue().getPrimaryKey().equals(lockPk);
        }
        else if(deliverable instanceof PendingClosureRecomputation)
        {
            if(log.isDebugEnabled())
            {
                log.debug("isTargetForRootKey: key=" + lockPk + ", "
                    + deliverable.getClass().getName() + "->"
                    + getEventDesc(((PendingClosureRecomputation) deliverable).getEvent()));
            }
            return ((PendingClosureRecomputation) deliverable).getEvent()
                .getRootValue().getPrimaryKey().equals(lockPk);
        }
        else
        {
            if(log.isDebugEnabled())
            {
                log.debug("isTargetForRootKey: key=" + lockPk + ", "
                    + (deliverable == null ? null : deliverable.getClass().getName()));
            }
        }
        return false;
    }

    /**
     * Finds work already rooted at the key, so deliverAndProcess does not start a second pending
     * event for a root that is pending, published or being recomputed.
     */
    private Deliverable getTargetForRootKey(PrimaryKey lockPk)
    {
        log.debugCall("getTargetForRootKey", lockPk);

        Collection<Deliverable> deliverables = _index.get(lockPk.longValue());

        if(deliverables != null)
        {
            for(Deliverable deliverable : deliverables)
            {
                if(isTargetForRootKey(lockPk, deliverable))
                {
                    return deliverable;
                }
            }
        }
        return null;
    }

    /**
     * Entry point used by WeakListener; it behaves exactly like deliverAndProcess.
     */
    void criticalDeliverAndProcess(PrimaryKey key, BusinessObject value)
    {
        deliverAndProcess(key, value);
    }

    // Called on an update of a business object
    void deliverAndProcess(PrimaryKey key, BusinessObject value)
    {
        // First decides whether the value roots an event. A flow roots at its deal or adjustment,
        // while reversals, self deals and accepted allocations root at themselves. A new
        // PendingEvent is created only when nothing is rooted there yet. The value then goes to
        // every deliverable indexed under its own key, and a pending-event pass is scheduled. If
        // nothing is indexed under the key, the method returns before scheduling.
        if(log.isDebugEnabled())
        {
            log.debugCall("deliverAndProcess", key, value == null ? "null" : "non-null");
        }
        PrimaryKey rootKey = null;

        if(value instanceof Flow)
        {
            rootKey = getRootKey((Flow) value);
        }
        else if(value instanceof BalanceAdjustment && isReversal((BalanceAdjustment) value))
        {
            rootKey = key;
        }
        else if(value instanceof Deal && isSelfDeal((Deal) value))
        {
            rootKey = key;
        }
        else if(value instanceof PostTradeInstruction && isAcceptedAllocation((PostTradeInstruction) value))
        {
            rootKey = key;
        }

        if(rootKey != null)
        {
            if(getTargetForRootKey(rootKey) == null)
            {
                PendingEvent evt = new PendingEvent(rootKey);

                _pendingEvents.add(evt);

                // request in beginRequests indexes the event under the same key again, and the set
                // keeps a single entry.
                indexAdd(rootKey, evt);
                evt.beginRequests();
            }
        }

        List<Runnable> tail = null;
        Collection<Deliverable> deliverables =
            _index.get(key.longValue());

        if(deliverables == null)
        {
            return; // no registered listeners; nothing to do
        }

        for(Deliverable e : deliverables)
        {
            tail = deliver(key, value, e, tail);
        }

        // do any follow-up processing after delivery
        if(tail != null)
        {
            for(Runnable r : tail)
            {
                r.run();
            }
        }

        scheduleProcessPendingEvents();
    }

    /*package private*/ void scheduleProcessPendingEvents()
    {
        // Queues at most one processPendingEvents run, and none while sources are stale;
        // setUnderlyingFresh schedules again when freshness returns.
        if(_underlyingFresh && !_pendingEventProcessorScheduled)
        {
            _pendingEventProcessorScheduled = true;

            getSession().invokeLater(new Runnable() {
                public void run()
                {
                    processPendingEvents();
                }
                @Override public String toString()
                {
                    return TradeModelImpl.this.toString() + ".processPendingEvents()";
                }
            });
        }
    }

    /*package private*/ void processPendingEvents()
    {
        // Publishes completed pending events in root-minor order and stops at the first incomplete
        // one. It then warns about a long blockage, and ends start-up once the queue is empty.
        log.debugCall("processPendingEvents");

        // Cleared first, so deliveries made during this run can queue another.
        _pendingEventProcessorScheduled = false;

        PendingEvent evt;

        while(!_pendingEvents.isEmpty()
            && (evt = _pendingEvents.first()).isComplete())
        {
            _pendingEvents.remove(evt);

            List<AbstractTradeModelEvent> events = evt.createEvents();

            // The pending event leaves the index before its events are indexed, so
            // getTargetForRootKey will find the published markers from now on.
            indexRemove(evt);
            for(AbstractTradeModelEvent newEvent : events)
            {
                /*
                 * In a sliding window, an event of a partially canceled
                 * closure whose values are no longer available is
                 * disregarded.
                 */
                if(_mode == MODE_SLIDING_WINDOW)
                {
                    // Example: a flow creation event is dropped when its flow has a canceling
                    // adjustment and its deal has already left the managers. It is kept if this
                    // pending event was marked expire-ASAP and the deal key is among the recorded
                    // expired keys.
                    if(newEvent instanceof FlowCreationEvent)
                    {
                        boolean canceled = false;
                        boolean unavailable = false;

                        for(BusinessObject o : newEvent.getAssociatedValues())
                        {
                            if(o instanceof Flow && ((Flow) o).getCancelingBalanceAdjustment() != null)
                            {
                                canceled = true;
                            }
                            if((o instanceof BalanceAdjustment
                                    || o instanceof Deal
                                    || o instanceof Flow
                                    || o instanceof PostTradeInstruction)
                                && getAvailableValue(o.getPrimaryKey()) == null)
                            {
                                if(!evt.isExpireASAP()
                                    || !_expiredAsapKeys.contains(o.getPrimaryKey().longValue()))
                                unavailable = true;
                            }
                        }

                        if(canceled && unavailable)
                        {
                            log.info("processPendingEvents: disregarding incomplete event " + getEventDesc(newEvent));
                            continue;
                        }
                    }
                }

                // Each published event is indexed under its values, stored by sequence number, and
                // then announced to listeners.
                indexAdd(newEvent);
                _events.put(newEvent.getSequenceNumber(), newEvent);

                handleTradeModelEventAdded(newEvent);

                // The root key was expired while pending; remove it now that its events are published.
                if(evt.isExpireASAP())
                {
                    final PrimaryKey rootKey = evt.getRootKey();

                    // Deferred through invokeLater so the removal runs after this pass. One
                    // removal is queued for each published event of the root.
                    getSession().invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                remove(rootKey);
                            }
                            @Override public String toString()
                            {
                                return TradeModelImpl.this.toString() + ".remove(" + rootKey + ")";
                            }
                        });
                }
            }
        }

        if(!_pendingEvents.isEmpty())
        {
            PendingEvent first = _pendingEvents.first();
            long now = System.currentTimeMillis();

            // Warns once per blocking event whose bundle began more than 60 s ago, listing the
            // keys it is still waiting for.
            if(first._bundleBeginTime + 60000L < now
                && first != _lastBlockageRef.get())
            {
                _lastBlockageRef = new WeakReference<PendingEvent>(first);
                log.crit("processPendingEvents: Delay in excess of 60 seconds; "
                    + first.toString() + " came from a bundle received at "
                    + StringUtil.milliToISOString(first._bundleBeginTime)
                    + ", pending on " + first._closure.getPendingKeys());
            }
        }

        // Start-up completes as soon as no events are pending.
        if(_starting && _underlyingFresh && _pendingEvents.isEmpty())
        {
            // Start-up completes here: the public fresh flag turns on, a widened window is
            // restored, and listeners get the initial-fresh notification.
            setFresh(true);

            _starting = false;

            if(0L != _pendingInactiveEntryLifetime)
            {
                // restore the lifetime that was widened during start-up...
                reduceInactiveEntryLifetime(_pendingInactiveEntryLifetime);
            }

            fireTradeModelInitialFresh();
        }
    }

    // Deliver the value to the pending event or update the
    // event's value.  Check to see if the event is now complete.
    private List<Runnable> deliver(
        final PrimaryKey key,
        final BusinessObject value,
        final Deliverable d,
        List<Runnable> tail)
    {
        // Returns tail, created on demand, which holds follow-ups that change the index. For a
        // published event, a changed flow, deal or adjustment triggers a full closure
        // recomputation. Any other non-null value except an instruction is swapped in place, and
        // an update is fired if replaceValue reports a replacement. A null value for a published
        // event does nothing here. Pending events and recomputations simply receive the value; a
        // recomputation that becomes complete is finished in a follow-up.
        if(log.isDebugEnabled())
        {
            log.debugCall("deliver", key, value,
                (d.getClass().getName() + " instance"), "..");
        }

        if(value != null && d instanceof DummyEventDeliverable)
        {
            final AbstractTradeModelEvent event
                = ((DummyEventDeliverable) d).getEvent();

            // Only a value that differs from the event's own copy of the same key counts as a
            // change; an equal value falls to the in-place branch.
            if((value instanceof Flow && !value.equals(event.get((FlowPK) key))
                || (value instanceof Deal && !value.equals(event.get((DealPK) key))
                    || (value instanceof BalanceAdjustment
                        && !value.equals(event.get((BalanceAdjustmentPK) key))))))
            {
                if(tail == null)
                {
                    tail = new ArrayList<Runnable>();
                }

                tail.add(new Runnable()
                {
                    public void run()
                    {
                        // The event's markers are replaced by one recomputation indexed under the
                        // root key. If every value is already at hand, the closure completes
                        // synchronously and is finished at once; otherwise later deliveries finish
                        // it.
                        PendingClosureRecomputation recomputation =
                            new PendingClosureRecomputation(event);

                        indexRemove(event);
                        indexAdd(event.getRootValue().getPrimaryKey(),
                            recomputation);

                        recomputation.beginRequests(
                            key.equals(event.getRootValue().getPrimaryKey())
                                ? value
                                : null);

                        if(recomputation.isComplete())
                        {
                            completePendingClosureRecomputation(recomputation);
                        }
                    }
                    @Override public String toString()
                    {
                        return TradeModelImpl.this.toString()
                            + " PCR Followup for " + getEventDesc(event);
                    }
                });
            }
            else
            {
                if(!(value instanceof PostTradeInstruction)
                    && event.replaceValue(value) != null)
                {
                    handleTradeModelEventUpdated(event);
                }
            }
        }
        else if(d instanceof PendingEvent)
        {
            PendingEvent pe = (PendingEvent) d;

            pe.deliver(key, value);
        }
        else if(d instanceof PendingClosureRecomputation)
        {
            final PendingClosureRecomputation pcr =
                (PendingClosureRecomputation) d;

            pcr.deliver(key, value);
            if(pcr.isComplete())
            {
                if(tail == null)
                {
                    tail = new ArrayList<Runnable>();
                }
                tail.add(new Runnable()
                    {
                        public void run()
                        {
                            completePendingClosureRecomputation(pcr);
                        }
                        @Override public String toString()
                        {
                            return TradeModelImpl.this.toString()
                                + ".completePendingClosureRecomputation("
                                + TradeModelImpl.getEventDesc(pcr.getEvent())
                                + ")";
                        }
                    });
            }
        }
        return tail;
    }

    /**
     * Reinitialises the event from the rebuilt closure, swaps the recomputation's index entries
     * for new markers under the new value set, and reports the update. The order matters, because
     * updateEvent captures the map that indexRemove(pcr) then reads.
     */
    private void completePendingClosureRecomputation(final PendingClosureRecomputation pcr)
    {
        log.debugCall("completePendingClosureRecomputation", pcr);

        pcr.updateEvent();
        indexRemove(pcr);
        indexAdd(pcr.getEvent());
        handleTradeModelEventUpdated(pcr.getEvent());
    }

    /**
     * Removes events and pending work for an expiring primary key.
     */
    void remove(PrimaryKey pk)
    {
        // Expires everything indexed under a trade key. Historical models never expire, and other
        // key kinds are ignored. A pending event is only marked expire-ASAP, so it is still
        // published and removed afterwards. Published events and recomputations are unindexed,
        // dropped from _events and reported as expired. For a flow key, only work whose adjustment
        // or event created that flow is affected.
        log.debugCall("remove", pk);

        if(_mode == MODE_HISTORICAL)
        {
            log.warn("remove: unexpected removal of " + pk
                + " from historical TradeModel");
            return;
        }

        if(!(pk instanceof DealPK)
            && !(pk instanceof BalanceAdjustmentPK)
            && !(pk instanceof FlowPK)
            && !(pk instanceof PostTradeInstructionPK))
        {
            return;
        }

        Collection<Deliverable> deliverables = _index.get(pk.longValue());

        if(deliverables == null)
        {
            return;
        }
        // Iterates over a copy because the unindexing below edits the key's set.
        for(final Deliverable deliverable
            : new ArrayList<Deliverable>(deliverables))
        {
            if(pk instanceof FlowPK)
            {
                FlowPK fpk = (FlowPK) pk;

                if(deliverable instanceof PendingEvent)
                {
                    // A flow only affects a pending balance adjustment
                    // event if the adjustment created that flow.
                    PendingEvent evt = (PendingEvent) deliverable;

                    if(evt.getRootKey() instanceof BalanceAdjustmentPK)
                    {
                        BalanceAdjustment a = (BalanceAdjustment)
                            evt._closure.getValue(evt.getRootKey());

                        // If the adjustment is not in the closure yet, the flow still marks the
                        // pending event.
                        if(a != null && !a.getCreatedFlows().contains(fpk))
                        {
                            continue;
                        }
                    }
                }
                else
                {
                    AbstractTradeModelEvent evt;

                    if(deliverable instanceof PendingClosureRecomputation)
                    {
                        evt = ((PendingClosureRecomputation) deliverable).getEvent();
                    }
                    else
                    {
                        evt = ((DummyEventDeliverable) deliverable).getEvent();
                    }

                    // A published event is affected by a flow only if the event created that flow;
                    // other events that merely reference it are left alone.
                    if(!(evt instanceof FlowCreationEvent)
                        || !((FlowCreationEvent) evt).getCreatedFlows()
                            .contains(fpk))
                    {
                        continue;
                    }
                }
            }
            if(deliverable instanceof PendingEvent)
            {
                // Before this key is recorded, entries older than 24 hours are pruned from the
                // front of the time-ordered set, stopping at the first newer one.
                long now = System.currentTimeMillis();
                long expiredAsapLimit = now - 24L * 60L * 60L * 1000L;

                Iterator<ExpiredAsapTuple> i = _expiredAsapTupleSet.iterator();

                while(i.hasNext())
                {
                    ExpiredAsapTuple t = i.next();

                    if(t._removeTime < expiredAsapLimit)
                    {
                        i.remove();

                        _expiredAsapKeys.remove(t._removedKey.longValue());
                    }
                    else
                    {
                        break;
                    }
                }

                // Remembered so that processPendingEvents does not discard this closure's events
                // for lacking the expired value.
                _expiredAsapKeys.add(pk.longValue());

                _expiredAsapTupleSet.add(new ExpiredAsapTuple(now, pk));

                ((PendingEvent) deliverable).setExpireASAP(true);
            }
            else
            {
                AbstractTradeModelEvent event;

                if(deliverable instanceof PendingClosureRecomputation)
                {
                    PendingClosureRecomputation pcr =
                        (PendingClosureRecomputation) deliverable;

                    indexRemove(pcr);
                    event = pcr.getEvent();
                }
                else
                {
                    event = ((DummyEventDeliverable) deliverable).getEvent();
                }

                indexRemove(event);
                // The event's sequence number is its key in _events, so removing it also drops it
                // from the public view.
                _events.remove(event.getSequenceNumber());

                handleTradeModelEventExpired(event);
            }
        }

        if(log.isDebugEnabled())
        {
            log.debug("remove: _events.size() = " + _events.size());
            log.debug("remove: _pendingEvents.size() = "
                + _pendingEvents.size());
            log.debug("remove: _index.size() = " + _index.size());
        }
    }

    // A request for a BO comes from either an event or a closure.
    // Find it in one of the managers and deliver it if we can.
    // Otherwise request it via the fetcher.
    void request(final PrimaryKey pk, final Deliverable target)
    {
        // Indexes the target under the key first, so any later arrival of the value reaches it. An
        // available value is delivered synchronously. Otherwise a fetch is queued for later, and
        // it is skipped if the value has arrived by then. Fetched values come back through
        // WeakListener.businessObjectReceived.
        log.debugCall("request", pk, target);
        indexAdd(pk, target);

        BusinessObject value = getAvailableValue(pk);
        if(value == null)
        {
            getSession().invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if(target.isPendingOn(pk))
                        {
                            _queryQueue.fetch(pk, _weakListener);
                        }
                    }
                    @Override public String toString()
                    {
                        return TradeModelImpl.this.toString()
                            + " possible fetch for " + pk;
                    }
                });
        }
        else
        {
            target.deliver(pk, value);
        }
    }

    // Look for the business object in a manager or subscription
    BusinessObject getAvailableValue(PrimaryKey key)
    {
        // Looks up the key by its lock-order major. Trade and quote kinds are checked in the
        // sliding-window managers, falling back to the subscriptions for kinds that have one.
        // Static kinds come from the network, room, calendar, user and session-record sources.
        // Quote requests and quotes have no subscription, so outside sliding-window mode they
        // always yield null. An unknown major throws.
        log.debugCall("getAvailableValue", key);

        AbstractMgr.AbstractEntry entry = null;
        BusinessObject value = null;

        switch(key.getLockOrderMajor())
        {
            case 40: // OrderPK
                entry = _filledOrderMgr == null
                    ? null
                    : _filledOrderMgr.getEntryForPK((OrderPK) key);
                if(entry == null)
                {
                    value = getFromSubscription(_filledOrderSubscription,
                        (OrderPK) key);
                }
                break;
            case 45: // PostTradeInstructionPK
                entry = _instructionMgr == null
                    ? null
                    : _instructionMgr.getEntryForPK((PostTradeInstructionPK) key);
                if(entry == null)
                {
                    value = getFromSubscription(
                        _acceptedPostTradeInstructionSubscription,
                        (PostTradeInstructionPK) key);
                }
                break;
            case 50: // DealPK
                entry = _dealMgr == null
                    ? null
                    : _dealMgr.getEntryForPK((DealPK) key);
                if(entry == null)
                {
                    value = getFromSubscription(_dealSubscription,
                        (DealPK) key);
                }
                break;
            case 80: // BalanceAdjustmentPK
                entry = _balanceAdjustmentMgr == null
                    ? null
                    : _balanceAdjustmentMgr.getEntryForPK((BalanceAdjustmentPK) key);
                if(entry == null)
                {
                    value = getFromSubscription(_balanceAdjustmentSubscription,
                        (BalanceAdjustmentPK) key);
                }
                break;
            case 90: // FlowPK
                entry = _flowMgr == null
                    ? null
                    : _flowMgr.getEntryForPK((FlowPK) key);
                if(entry == null)
                {
                    value = getFromSubscription(_flowSubscription,
                        (FlowPK) key);
                }
                break;
            case 60: // QuoteRequestPK
                entry = _quoteRequestMgr == null
                    ? null
                    : _quoteRequestMgr.getEntryForPK((QuoteRequestPK) key);
                break;
            case 70: // QuotePK
                entry = _quoteMgr == null
                    ? null
                    : _quoteMgr.getEntryForPK((QuotePK) key);
                break;
            // static data, subscription-based
            case 170: // HousePK
                value = _network.getHouseValue((HousePK) key);
                break;
            case 180: // CounterpartyPK
                value = _network.getCounterpartyValue((CounterpartyPK) key);
                break;
            case 160: // NodePK
                value = _network.getNodeValue((NodePK) key);
                break;
            case 120: // RoomPK
                value = _roomSubscription.getRoomValue((RoomPK) key);
                break;
            case 130: // CurrencyPairPK
                value = _tradingCalendar.getCurrencyPairSubscription().getCurrencyPair((CurrencyPairPK) key);
                break;
            case 100: // EdgePK
                value = _network.getEdgeValue((EdgePK) key);
                break;
            case 150: // UserPK
                value = getFromSubscription(_activeUserSubscription, (UserPK) key);
                break;
            case 20: // SessionRecordPK
                value = getFromSubscription(_sessionRecordSubscription, (SessionRecordPK) key);
                break;
            default:
                throw new RuntimeException("logic error: " + key);
        }

        // A manager entry, when found, takes precedence over any value gathered above.
        if(entry != null)
        {
            value = entry.getValue();
        }
        return value;
    }

    /**
     * Returns null when the subscription does not exist or has no result map yet.
     */
    private <K extends PrimaryKey,V extends BusinessObject> V getFromSubscription(
        TableSubscription<K, V, ?> sub, K key)
    {
        if(sub == null)
        {
            return null;
        }
        Map<K, V> cache = sub.getResultMap();

        return cache == null ? null : cache.get(key);
    }

    public String getLoggingIdentityString()
    {
        return _filter.getDescription();
    }

    @Override public String toString()
    {
        return "TradeModelImpl[" + _filter.getDescription() + "]";
    }

    /**
     * Short event label: the simple type name plus the root minor and transaction part of the
     * sequence number. Example: "SelfDealEvent[7.2]" for root minor 7 and part 2.
     */
    public static String getEventDesc(TradeModelEvent e)
    {
        String fullTypeName = e.getEventType().getName();
        String typeName = fullTypeName.substring(fullTypeName.lastIndexOf('.') + 1);
        int rootMinor = AbstractTradeModelEvent.getSequenceNumberRootMinor(e.getSequenceNumber());
        short txnPart = AbstractTradeModelEvent.getSequenceNumberTxnPart(e.getSequenceNumber());
        return typeName + "[" + rootMinor + "." + txnPart + "]";
    }

    /**
     * Defaults to 2500 ms, overridable with the system property tallero.event.buffer.millis. An
     * unreadable or malformed value falls back to 2500.
     */
    @Override public void addTradeModelEventListener(TradeModelEventListener listener)
    {
        int bufferMillis = 2500;

        try
        {
            String bufferProperty = System.getProperty(EVENT_BUFFER_MILLIS_PROPERTY);

            if(bufferProperty != null)
                bufferMillis = Integer.parseInt(bufferProperty);
        }
        catch(Exception e)
        {
            // NumberFormatException and SecurityException can be thrown
            staticLog.info("addTradeModelEventListener: using fallback "
                + "tallero.event.buffer.millis=2500: " + e);
        }
        // The value read here goes to the two-argument overload, so a property value of 0 or less
        // registers the listener unbuffered.
        addTradeModelEventListener(listener, bufferMillis);
    }

    /**
     * A positive buffer wraps the listener in a DelayedProxyTradeModelEventListener, which
     * removeTradeModelEventListener later finds through getUnderlying.
     */
    @Override public void addTradeModelEventListener(TradeModelEventListener listener, int bufferMillis)
    {
        if(bufferMillis <= 0)
        {
            addUnbufferedTradeModelEventListener(listener);
        }
        else
        {
            addUnbufferedTradeModelEventListener(
                new DelayedProxyTradeModelEventListener(listener, bufferMillis));
        }
    }

    @Override public synchronized void addUnbufferedTradeModelEventListener(
        TradeModelEventListener listener)
    {
        super.addUnbufferedTradeModelEventListener(listener);
    }

    @Override public synchronized void removeTradeModelEventListener(
        TradeModelEventListener listener)
    {
        // Listeners are snapshotted before removal, so any proxy wrapping the given listener can
        // still be found and cancelled afterwards.
        TradeModelEventListener[] listeners;

        synchronized(this)
        {
            listeners = getTradeModelEventListeners();
            super.removeTradeModelEventListener(listener);
        }

        // The cancel calls run outside the inner synchronized block.
        for(TradeModelEventListener candidate : listeners)
        {
            if(candidate instanceof DelayedProxyTradeModelEventListener)
            {
                DelayedProxyTradeModelEventListener proxy =
                    (DelayedProxyTradeModelEventListener) candidate;

                if(proxy.getUnderlying() == listener)
                {
                    proxy.cancel();
                }
            }
        }
    }

    /**
     * Read-only SortedSet view over _events in sequence order, in which every mutator throws.
     * Iteration, size and contains read the map directly. The range methods return unmodifiable
     * snapshot copies rather than live views. comparator returns null, meaning natural order.
     */
    private static class UnmodifiableSortedEventSet implements SortedSet<TradeModelEvent>
    {
        private MutableLongTreeMap<TradeModelEvent> _ltm;

        UnmodifiableSortedEventSet(MutableLongTreeMap<TradeModelEvent> ltm)
        {
            _ltm = ltm;
        }
        @Override public boolean equals(Object o)
        {
            return _ltm.equals(o);
        }
        @Override public int hashCode()
        {
            return _ltm.hashCode();
        }
        public Comparator<? super TradeModelEvent> comparator()
        {
            return null;
        }
        public SortedSet<TradeModelEvent> subSet(
            TradeModelEvent fromElement, TradeModelEvent toElement)
        {
            // The bounds are sequence numbers, and the upper one is reduced by 1 to leave out
            // toElement.
            SortedSet<TradeModelEvent> result = new TreeSet<TradeModelEvent>();
            for(LongTreeMap.Entry<TradeModelEvent> ent : _ltm.subMapEntrySet(
                fromElement.getSequenceNumber(),
                toElement.getSequenceNumber() - 1L))
            {
                result.add(ent.getValue());
            }
            return Collections.unmodifiableSortedSet(result);
        }
        public SortedSet<TradeModelEvent> headSet(
            TradeModelEvent toElement)
        {
            SortedSet<TradeModelEvent> result = new TreeSet<TradeModelEvent>();
            // Starts at sequence number 0, so every stored event below toElement is copied.
            for(LongTreeMap.Entry<TradeModelEvent> ent : _ltm.subMapEntrySet(
                0L, toElement.getSequenceNumber() - 1L))
            {
                result.add(ent.getValue());
            }
            return Collections.unmodifiableSortedSet(result);
        }
        public SortedSet<TradeModelEvent> tailSet(
            TradeModelEvent fromElement)
        {
            SortedSet<TradeModelEvent> result = new TreeSet<TradeModelEvent>();
            // Runs up to Long.MAX_VALUE, so every event from fromElement onward is copied.
            for(LongTreeMap.Entry<TradeModelEvent> ent : _ltm.subMapEntrySet(
                fromElement.getSequenceNumber(),
                Long.MAX_VALUE))
            {
                result.add(ent.getValue());
            }
            return Collections.unmodifiableSortedSet(result);
        }
        public TradeModelEvent first()
        {
            return _ltm.firstEntry().getValue();
        }
        public TradeModelEvent last()
        {
            return _ltm.lastEntry().getValue();
        }
        public int size()
        {
            return _ltm.size();
        }
        public boolean isEmpty()
        {
            return _ltm.isEmpty();
        }
        public boolean contains(Object o)
        {
            return _ltm.values().contains(o);
        }
        public Object[] toArray()
        {
            return _ltm.values().toArray();
        }
        public <T> T[] toArray(T[] a)
        {
            return _ltm.values().toArray(a);
        }
        @Override public String toString()
        {
            return _ltm.toString();
        }
        public Iterator<TradeModelEvent> iterator()
        {
            return _ltm.values().iterator();
        }
        public boolean add(TradeModelEvent o)
        {
            throw new UnsupportedOperationException();
        }
        public boolean remove(Object o)
        {
            throw new UnsupportedOperationException();
        }
        public boolean containsAll(Collection<?> c)
        {
            return _ltm.values().containsAll(c);
        }
        public boolean addAll(
            Collection<? extends TradeModelEvent> c)
        {
            throw new UnsupportedOperationException();
        }
        public boolean removeAll(Collection<?> c)
        {
            throw new UnsupportedOperationException();
        }
        public boolean retainAll(Collection<?> c)
        {
            throw new UnsupportedOperationException();
        }
        public void clear()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Anything indexed in _index. deliver hands it a key's value, which may be null, and
     * isPendingOn tells whether it is still waiting on that key.
     */
    private interface Deliverable
    {
        void deliver(PrimaryKey key, BusinessObject object);
        boolean isPendingOn(PrimaryKey key);
    }
}
