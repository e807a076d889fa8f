/*
 * Filters trade-model events in memory and builds store queries for flows, balance adjustments,
 * deals, filled orders and accepted post-trade instructions from one shared set of criteria. The
 * criteria are node, user and edge sets, two currencies, value-day and trade-day ranges, timestamp
 * bounds, an ID substring, a starting sequence number, and include/exclude flags keyed by
 * event-type name. matches tests one event against every criterion in turn, while each get...Query
 * method turns the same fields into Query conditions for stored records. The same fields also feed
 * a readable description built from a precomputed recipe table, equals/hashCode, and XML encoding
 * and decoding.
 */
package com.tallero.util;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentQuery;
import com.tallero.deal.Deal;
import com.tallero.deal.DealQuery;
import com.tallero.deal.ParticipantInfo;
import com.tallero.edge.EdgePKSet;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowPK;
import com.tallero.flow.FlowQuery;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.order.Order;
import com.tallero.order.OrderQuery;
import com.tallero.pti.PostTradeInstructionQuery;
import com.tallero.quote.Quote;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.security.SecurityUtil;
import com.tallero.security.UserPrincipal;
import com.tallero.user.User;
import com.tallero.user.UserPKSet;
import com.tallero.util.event.AbstractTradeModelEvent;
import com.tallero.util.event.AcceptedQuoteEvent;
import com.tallero.util.event.AdjustmentEvent;
import com.tallero.util.event.AggregationEvent;
import com.tallero.util.event.AllocationEvent;
import com.tallero.util.event.BalanceResetEvent;
import com.tallero.util.event.CcyPairEvent;
import com.tallero.util.event.CreditDebitEvent;
import com.tallero.util.event.DealEvent;
import com.tallero.util.event.EndpointAQEvent;
import com.tallero.util.event.EndpointDealEvent;
import com.tallero.util.event.EndpointEvent;
import com.tallero.util.event.ExternalSpotFwdEvent;
import com.tallero.util.event.FlowCancellationEvent;
import com.tallero.util.event.FlowCreationEvent;
import com.tallero.util.event.PassthroughAQEvent;
import com.tallero.util.event.PassthroughDealEvent;
import com.tallero.util.event.PassthroughEvent;
import com.tallero.util.event.ReversalEvent;
import com.tallero.util.event.SelfDealEvent;
import com.tallero.util.event.SelfEvent;
import com.tallero.util.event.SpotFwdEvent;
import com.tallero.util.event.SwapEvent;
import com.tallero.util.event.TradeModelEvent;
import com.tallero.utilx.AbstractQueryModel;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.client.Query;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.log.LoggingContext;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class TradeQueryModel
    extends AbstractQueryModel
    implements DOMCustomRecreatable
{
    //-------------------------------------------------------------------------
    private static final LoggingContext log = LoggingContext.Factory.create(TradeQueryModel.class);
    
    public static final long MIN_SLIDING_WINDOW_MILLIS = 60*1000*2;//Default to 2 minutes
    /**
     * Long so that adding it to a Day's time value or dividing a long timestamp span stays in long
     * arithmetic; its value is 86,400,000.
     */
    private static final long MILLIS_PER_DAY = 1000L*60*60*24;
    
    //-------------------------------------------------------------------------
    private ImmutableHashMap<String,Boolean> _eventTypeFilter = ImmutableHashMap.empty();
    /**
     * Answer given by isIncluding for any event type that the filter map does not settle,
     * including every type while the map is empty.
     */
    private boolean _includingUnmappedTypes = true;
    /**
     * Static, so one count is shared by every instance; it keeps filter from logging more than one
     * hierarchy conflict for the whole process.
     */
    private static int _eventHierarchyConflictsReported = 0;
    
    // really useful filter properties beyond AbstractQueryModel:
    private EdgePKSet _edges;
    private Currency _currency1;  // first currency in trade
    private Currency _currency2;  // second currency in trade
    /**
     * Value-day bounds are inclusive Days; either may be null for an open end, and both null
     * disables the value-day test.
     */
    private Day _minValueDay;
    private Day _maxValueDay;
    /**
     * Trade-day bounds, inclusive at the Day level; in queries they become trading-session times
     * through TradingSessionUtil.
     */
    private Day _minTradeDay;
    private Day _maxTradeDay;
    private String _idSubstring;  // substring matched against participant info, ignoring case
    
    private boolean _trackingCurrentTradeDate;  // if true, limits the model to the current trade date
    private long _startingSequenceNumber = 0;  // only events with a sequence number greater than or equal to this are included
    /**
     * Transient and excluded from equals, hashCode and encoding; constructors and
     * decodeFromElement recompute it from the filters.
     */
    private transient String _description;
    //-------------------------------------------------------------------------
    public TradeQueryModel()
    {   super( MIN_SLIDING_WINDOW_MILLIS );
        // The description is computed last so it reflects the defaults already in place: an empty
        // type filter with unmapped types included.
        setDescription(computeDescription(null));
    }
    
    /**
     * A null pk leaves the node filter unset, and Long.MAX_VALUE for the window leaves the window
     * that the superclass constructor set.
     */
    public TradeQueryModel (final NodePK pk, long slidingWindowMillis)
    {
        super(MIN_SLIDING_WINDOW_MILLIS);
        
        if (pk != null)
        {
            setNodes(new NodePKSet (pk));
        }
        // Long.MAX_VALUE acts as a "no change" marker; any other value, including zero or negative
        // ones, goes to setSlidingWindowMillis.
        if (slidingWindowMillis != Long.MAX_VALUE)
        {
            setSlidingWindowMillis(slidingWindowMillis);
        }
        setDescription(computeDescription(null));
    }
    
    //-------------------------------------------------------------------------
    @Override
    public void copyFrom (final AbstractQueryModel _other)
    {
        // The superclass copies its own filters first, so a non-TradeQueryModel source still
        // transfers nodes, users, timestamps and window.
        super.copyFrom(_other);

        // When the source is only an AbstractQueryModel, the fields of this class keep their
        // current values.
        if (_other instanceof TradeQueryModel == false)
        {
            return;
        }

        final TradeQueryModel other = (TradeQueryModel) _other;
        // Plain reference assignment, so both models then share the same filter map, sets and Day
        // objects.
        _eventTypeFilter = other._eventTypeFilter;
        _includingUnmappedTypes = other._includingUnmappedTypes;
        _edges = other._edges;
        _currency1 = other._currency1;
        _currency2 = other._currency2;
        _minValueDay = other._minValueDay;
        _maxValueDay = other._maxValueDay;
        _minTradeDay = other._minTradeDay;
        _maxTradeDay = other._maxTradeDay;
        _idSubstring = other._idSubstring;

        _trackingCurrentTradeDate = other._trackingCurrentTradeDate;
        _startingSequenceNumber = other._startingSequenceNumber;
        // The description is copied as is rather than recomputed, so it matches the source's
        // filters as they were when that description was set.
        _description = other._description;
    }
    
    @Override
    public TradeQueryModel clone()
    {
        // Narrows the superclass clone to this type so callers need no cast.
        return (TradeQueryModel) super.clone();
    }
    //-------------------------------------------------------------------------
    /**
     * Applies the node (and optionally user) filters that are local to the
     * specified user.  Effectively points the model in the direction of living
     * in a specific security set.
     *
     * @param securitySet
     *              a security set; may be null
     */
    public void applyPerspectiveFor (final Set securitySet)
    {
        // A null security set, or one without a principal, leaves every filter unchanged.
        UserPrincipal up = UserPrincipal.getUserPrincipal(securitySet);
        if (up != null)
        {
            // Interbank dealers get a node filter and a user filter narrowed to themselves, plus
            // an explicit exclusion of passthrough events in the type map.
            if (up.getPermissions().isInterbankDealer())
            {
                // applies both node and user filters
                setNodes(new NodePKSet (up.getNode()));
                setUsers(new UserPKSet (up.getUser()));
                
                // interbank dealers cannot see broker messages by default
                setIncluding(PassthroughEvent.class, false);
            }
            else
            {
                // Other principals get the set of nodes they have full access to, and any user
                // filter set earlier stays as it was.
                setNodes(SecurityUtil.getFullAccessNodes(securitySet));
                // do not set user in this case
            }
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Estimates and returns the biggest number of days for which this model
     * might match events.
     * In other words, this is an upper bound on the number days that could
     * match the query.
     *
     * @return the estimated number of days, never negative
     */
    public int estimateDaysIncluded()
    {
        // Tracking the current trade date overrides every other bound, so the estimate is exactly
        // one day.
        if (_trackingCurrentTradeDate)
        {
            return 1;
        }

        // Each bound present can only lower this limit; with no bounds at all the result stays
        // Integer.MAX_VALUE.
        int limit = Integer.MAX_VALUE;

        if ((_minValueDay != null) && (_maxValueDay != null))
        {
            // The extra 1 makes an inclusive day range count both ends; for example min and max on
            // the same day give 1 plus 0, which is 1.
            limit = Math.min(limit, 1//count the partial day
                                    + _maxValueDay.subtract(_minValueDay));
        }

        if ((_minTradeDay != null) && (_maxTradeDay != null))
        {
            limit = Math.min(limit, 1//count the partial day
                                    + _maxTradeDay.subtract(_minTradeDay));
        }

        if ((getMinTimestamp() != null) && (getMaxTimestamp() != null))
        {
            // Integer division drops any fraction of a day, so a 36-hour span gives 1 plus 1,
            // which is 2; the cast is safe because limit is already an int.
            limit = (int) Math.min(limit, 1 //count the partial day
                                        + ((getMaxTimestamp() - getMinTimestamp()) / MILLIS_PER_DAY));
        }

        if (getSlidingWindowMillis() != null)
        {
            // A sliding window shorter than one day, such as the two-minute minimum of 120,000 ms,
            // gives 1 plus 0, which is 1 day.
            limit = (int) Math.min(limit,
                                   1 //count the partial day
                                   + (getSlidingWindowMillis() / MILLIS_PER_DAY));
        }

        // Clamps to zero when a max bound lies before its min bound and the difference is
        // negative.
        return Math.max(0, limit);
    }

    //-------------------------------------------------------------------------
    public boolean matches (final TradeModelEvent event)
    {
        // sensitive to order for optimization purposes -- aim for
        // the likeliest failure to be tested first.
        
        if (!isIncluding(event.getEventType())) { return false; }
        // Each test returns true when its filter is unset, so an unfiltered model passes every
        // event; the first failing test ends the check.
        if (!matchesUsers(getUsers(), event)) { return false; }
        if (!matchesNodes(getNodes(), event)) { return false; }
        if (!matchesEdges(_edges, event)) { return false; }  // hmm, could be fairly expensive for AllocationEvents
        if (!matchesCurrency(_currency1, event)) { return false; }
        if (!matchesCurrency(_currency2, event)) { return false; }
        if (!matchesValueDay(_minValueDay, _maxValueDay, event)) { return false; }
        if (!matchesTradeDay(_minTradeDay, _maxTradeDay, event)) { return false; }
        if (!matchesTimestamp(getMinTimestamp() ,getMaxTimestamp(), event)) { return false; }
        // With the default starting number of zero, any event with a non-negative sequence number
        // passes this test.
        if (!matchesStartingSequenceNumber(_startingSequenceNumber, event)) { return false; }
        if (!matchesIDSubstring(_idSubstring, event)) { return false; }
        
        // Reached only when every filter accepted the event.
        return true;
    }
    //-------------------------------------------------------------------------
    // Query generating methods
    public Query getFlowQuery ()
    {
        // Starts from an always-true query so each present filter can be ANDed on without a
        // special first case.
        Query flowQuery = FlowQuery.TRUE;
        NodePKSet nodes = getNodes();
        if (nodes != null)
        {
            // A flow matches when either its client node or its host node is in the set.
            flowQuery = flowQuery.and(FlowQuery.clientNode().isIn(nodes).or(FlowQuery.hostNode().isIn(nodes)));
        }
        if (_edges != null)
        {
            flowQuery = flowQuery.and(FlowQuery.edge().isIn(_edges));
        }
        // The currency condition is added only when both currencies are set and differ, and then a
        // flow in either currency qualifies.
        if (_currency1!=null && _currency2!=null && !_currency1.equals(_currency2))
        {
            //Need to include both currencies
            ArrayList<Currency> currencies = new ArrayList<Currency>(2);
            currencies.add (_currency1);
            currencies.add (_currency2);
            flowQuery = flowQuery.and(FlowQuery.currency().isIn(currencies));
        }

        // Value-day bounds are left off when BalanceResetEvents are included, in step with
        // matchesValueDay, which passes those events without any day test.
        if (!isIncluding(BalanceResetEvent.class))
        {
            if (_minValueDay != null)
            {
                long timeOfDay = _minValueDay.getTime();
                flowQuery = flowQuery.and(FlowQuery.settlementTime().isGreaterThanOrEqual(timeOfDay));
            }
            if (_maxValueDay != null)
            {
                // One day past the max day's time value with a strict less-than, so settlement
                // times anywhere within the max day itself are kept.
                long timeOfDay = _maxValueDay.getTime() +
                                    MILLIS_PER_DAY;
                flowQuery = flowQuery.and(FlowQuery.settlementTime().isLessThan(timeOfDay));
            }
        }
        if (_minTradeDay != null)
        {
            // Trade days become a half-open trading-session range: start of the min day inclusive,
            // end of the max day exclusive.
            long minTradingTime = TradingSessionUtil.getStartOfTradeDay(_minTradeDay);
            flowQuery = flowQuery.and(FlowQuery.tradingSessionTime().isGreaterThanOrEqual(minTradingTime));
        }
        if (_maxTradeDay != null)
        {
            long maxTradingTime = TradingSessionUtil.getEndOfTradeDay(_maxTradeDay);
            flowQuery = flowQuery.and(FlowQuery.tradingSessionTime().isLessThan(maxTradingTime));
        }
        if (getMinTimestamp() != null)
        {
            // Timestamp bounds apply to flow creation time and are inclusive at both ends.
            flowQuery = flowQuery.and(FlowQuery.createdTime().isGreaterThanOrEqual(getMinTimestamp()));
        }
        if (getMaxTimestamp() != null)
        {
            flowQuery = flowQuery.and(FlowQuery.createdTime().isLessThanOrEqual(getMaxTimestamp()));
        }
        return flowQuery;
    }
    //-------------------------------------------------------------------------
    public Query getBalanceAdjustmentQuery ()
    {
        // Users are checked against the adjustment's entry user, unlike getFlowQuery, which has no
        // user condition.
        NodePKSet nodes = getNodes();
        UserPKSet users = getUsers();
        Query     query = BalanceAdjustmentQuery.TRUE;

        if (nodes != null)
        {
            // containsOneOf is used because an adjustment carries sets of client and host nodes
            // rather than a single node.
            query = query.and(BalanceAdjustmentQuery.clientNodes().containsOneOf(nodes).or(BalanceAdjustmentQuery.hostNodes().containsOneOf(nodes)));
        }

        if (users != null)
        {
            query = query.and(BalanceAdjustmentQuery.entryUser().isIn(users));
        }

        if (_edges != null)
        {
            query = query.and(BalanceAdjustmentQuery.edges().containsOneOf(_edges));
        }

        // Demand and limit are set timestamp limits.
        Long demand = getMinTimestamp();
        // Trade-day bounds are folded into these two timestamps instead of adding a separate
        // trading-session condition.
        Long limit  = getMaxTimestamp();

        if (_minTradeDay != null)
        {
            long trading = TradingSessionUtil.getStartOfTradeDay(_minTradeDay);

            // Keeps the later of the two lower bounds; for example a min timestamp of 09:00 and a
            // trade-day start of 17:00 the day before leaves demand at 09:00.
            if ((demand == null) || (demand < trading))
            {
                demand = trading;
            }
        }

        if (_maxTradeDay != null)
        {
            long trading = TradingSessionUtil.getEndOfTradeDay(_maxTradeDay);

            // Keeps the earlier of the two upper bounds, so the narrower limit wins.
            if ((limit == null) || (limit > trading))
            {
               limit = trading;
            }
        }

        // Both entry-time bounds are inclusive, including one that came from the end of a trade
        // day.
        if (demand != null)
        {
            query = query.and(BalanceAdjustmentQuery.entryTime().isGreaterThanOrEqual(demand));
        }

        if (limit != null)
        {
            query = query.and(BalanceAdjustmentQuery.entryTime().isLessThanOrEqual(limit));
        }

        if (log.isDebugEnabled())
        {
            log.debug("getBalanceAdjustmentQuery: result = " + query);
        }

        return query;
    }

    /**
     * Only node, trade-day and timestamp filters apply to deals; users, edges, currencies and
     * value days add no condition here.
     */
    public Query getDealQuery ()
    {
        NodePKSet nodes = getNodes();
        Query dealQuery = DealQuery.TRUE;

        if (nodes != null)
        {
            // A deal matches if any of its host nodes or client nodes is in the set, or its
            // aggressor node is.
            dealQuery =
                dealQuery.and
                    (DealQuery.hostNodes().containsOneOf(nodes).or(
                        DealQuery.clientNodes().containsOneOf(nodes)).or(
                        DealQuery.aggressorNode().isIn(nodes)));
        }

        if (_minTradeDay != null)
        {
            // Deal trade days are compared as Days directly, inclusive at both ends, without
            // conversion to session times.
            dealQuery = dealQuery.and(DealQuery.tradeDay().isGreaterThanOrEqual(_minTradeDay));
        }

        if (_maxTradeDay != null)
        {
            dealQuery = dealQuery.and(DealQuery.tradeDay().isLessThanOrEqual(_maxTradeDay));
        }
        if (getMinTimestamp() != null)
        {
            // Timestamp bounds are applied to the deal's trade time.
            dealQuery = dealQuery.and(DealQuery.tradeTime().isGreaterThanOrEqual(getMinTimestamp()));
        }
        if (getMaxTimestamp() != null)
        {
            dealQuery = dealQuery.and(DealQuery.tradeTime().isLessThanOrEqual(getMaxTimestamp()));
        }
        if (log.isDebugEnabled())
        {
            log.debug("getDealQuery: result = " + dealQuery);
        }
        return dealQuery;
    }
    //-------------------------------------------------------------------------
    public Query getFilledOrderQuery ()
    {
        // Orders are filtered by a single node and user each, compared with isIn.
        NodePKSet filledOrderQuery_nodes = getNodes();
        UserPKSet filledOrderQuery_users = getUsers();

        // Must have a filled size to include a filled order.
        Query filledOrderQuery = OrderQuery.filledSize().isNotEqual(DecimalValue.ZERO);

        if (filledOrderQuery_nodes != null)
        {
            filledOrderQuery = filledOrderQuery.and(OrderQuery.node().isIn(filledOrderQuery_nodes));
        }

        if (filledOrderQuery_users != null)
        {
            filledOrderQuery = filledOrderQuery.and(OrderQuery.user().isIn(filledOrderQuery_users));
        }

        // Each currency independently requires the order's lot or quoted currency to equal it, so
        // setting both requires the order to involve both.
        if (_currency1 != null)
        {
            filledOrderQuery = filledOrderQuery.and(OrderQuery.lotCurrency().isEqual(_currency1).or(
                               OrderQuery.quotedCurrency().isEqual(_currency1)));
        }

        if (_currency2 != null)
        {
            filledOrderQuery = filledOrderQuery.and(OrderQuery.lotCurrency().isEqual(_currency2).or(
                               OrderQuery.quotedCurrency().isEqual(_currency2)));
        }

        // Demand and limit are set timestamp limits.
        Long demand = getMinTimestamp();
        // As in getBalanceAdjustmentQuery, demand becomes the later and limit the earlier of each
        // pair of bounds.
        Long limit  = getMaxTimestamp();

        if (_minTradeDay != null)
        {
            long trading = TradingSessionUtil.getStartOfTradeDay(_minTradeDay);

            if ((demand == null) || (demand < trading))
            {
                demand = trading;
            }
        }

        if (_maxTradeDay != null)
        {
            long trading = TradingSessionUtil.getEndOfTradeDay(_maxTradeDay);

            if ((limit == null) || (limit > trading))
            {
                limit = trading;
            }
        }

        // The max value day is also turned into an end-of-trade-day time and can narrow the
        // placed-time limit further.
        if (_maxValueDay != null)
        {
            long trading = TradingSessionUtil.getEndOfTradeDay(_maxValueDay);

            if ((limit == null) || (limit > trading))
            {
                limit = trading;
            }
        }

        // Min timestamp limits frozen time.
        if (demand != null)
        {
            // Orders with a frozen time of zero pass the lower bound whatever demand is; others
            // need a frozen time at or after demand.
            filledOrderQuery = filledOrderQuery.and(OrderQuery.frozenTime().isEqual(0L).or(
                               OrderQuery.frozenTime().isGreaterThanOrEqual(demand)));
        }

        // Max timestamp limits placed time.
        if (limit != null)
        {
            // The upper bound is tested on placed time, not frozen time, so an order placed before
            // the limit qualifies even if frozen later.
            filledOrderQuery = filledOrderQuery.and(OrderQuery.placedTime().isLessThanOrEqual(limit));
        }

        if (log.isDebugEnabled())
        {
            log.debug("getFilledOrderQuery: result = " + filledOrderQuery);
        }

        return filledOrderQuery;
    }

    //-------------------------------------------------------------------------
    public Query getAcceptedInstructionQuery()
    {
        // We can use the freezeReason field to spot accepted instructions.
        Query     query =  PostTradeInstructionQuery.freezeReason().isEqual('a');
        // Unlike getDealQuery, users are filtered here, matching either the instruction's user or
        // its responding user.
        NodePKSet nodes = getNodes();
        UserPKSet users = getUsers();

        if (nodes != null)
        {
            // An instruction matches if its own node or its target node is in the set.
            query = query.and(
                    PostTradeInstructionQuery.node().isIn(nodes).or(PostTradeInstructionQuery.targetNode().isIn(nodes)));
        }

        if (users != null)
        {
            query = query.and(PostTradeInstructionQuery.user().isIn(users).or(
                    PostTradeInstructionQuery.respondingUser().isIn(users)));
        }

        if (_minValueDay != null)
        {
            long timeOfDay = _minValueDay.getTime();
            query = query.and(PostTradeInstructionQuery.settlementTime().isGreaterThanOrEqual(timeOfDay));
        }

        if (_maxValueDay != null)
        {
            // Same exclusive next-day bound as in getFlowQuery, so settlement anywhere within the
            // max value day qualifies.
            long timeOfDay = _maxValueDay.getTime() + MILLIS_PER_DAY;
            query = query.and(PostTradeInstructionQuery.settlementTime().isLessThan(timeOfDay));
        }

        if (_minTradeDay != null)
        {
            long minTradingTime = TradingSessionUtil.getStartOfTradeDay(_minTradeDay);
            query = query.and(PostTradeInstructionQuery.tradingSessionTime().isGreaterThanOrEqual(minTradingTime));
        }

        if (_maxTradeDay != null)
        {
            long maxTradingTime = TradingSessionUtil.getEndOfTradeDay(_maxTradeDay);
            // Half-open trading-session range, like getFlowQuery: end of the max trade day is
            // excluded.
            query = query.and(PostTradeInstructionQuery.tradingSessionTime().isLessThan(maxTradingTime));
        }

        if (getMinTimestamp() != null)
        {
            query = query.and(PostTradeInstructionQuery.createdTime().isGreaterThanOrEqual(getMinTimestamp()));
        }

        if (getMaxTimestamp() != null)
        {
            query = query.and(PostTradeInstructionQuery.createdTime().isLessThanOrEqual(getMaxTimestamp()));
        }

        if (log.isDebugEnabled())
        {
            log.debug("getAcceptedInstructionQuery: result = " + query);
        }

        return query;
    }

    //-------------------------------------------------------------------------
    private static Flow[] getFlowValues (final TradeModelEvent event)
    {
        // assert: event is either FlowCreationEvent or FlowCancellationEvent
        
        return (event instanceof FlowCreationEvent) ?
                ((FlowCreationEvent)event).getCreatedFlowValues() :
                ((FlowCancellationEvent)event).getCanceledFlowValues();
    }
    //-------------------------------------------------------------------------
    private boolean matchesNodes (final NodePKSet nodes, final TradeModelEvent event)
    {
        // Events are matched by their perspective node only; a null set matches all.
        return (nodes == null) || nodes.contains(event.getPerspectiveNode());
    }

    /**
     * Dispatches on event type in this order, so an event implementing more than one of these
     * types is judged by the first branch that fits.
     */
    private boolean matchesUsers (final UserPKSet users, final TradeModelEvent event)
    {
        if (users == null)
        {
            return true;
        }
        else if (event instanceof EndpointEvent)
        {
            // Endpoint events carry one user; a null user value never matches.
            return matchesUsers(users, ((EndpointEvent)event).getUserValue());
        }
        else if (event instanceof SelfEvent)
        {
            SelfEvent se = (SelfEvent)event;
            // A self event matches if either of its two users is in the set.
            return matchesUsers(users, se.getFirstUserValue()) ||
                   matchesUsers(users, se.getSecondUserValue());
        }
        else if (event instanceof PassthroughEvent)
        {
            // can't be anyone's user
            return false;
        }
        else if (event instanceof AllocationEvent)
        {
            AllocationEvent ae = (AllocationEvent)event;
            // The allocated trade is resolved to its users through the Deal or BalanceAdjustment
            // rules of the three-argument overload.
            return matchesUsers(users, ae.getAllocatedTradeValue(), ae);
        }
        else if (event instanceof AggregationEvent)
        {
            AggregationEvent ae = (AggregationEvent)event;

            // An aggregation matches as soon as any one aggregated trade has a matching user; an
            // empty list gives false.
            for (BusinessObject aggregatedElement : ae.getAggregatedTradeValues())
            {
                if (matchesUsers(users, aggregatedElement, ae))
                {
                    return true;
                }
            }
            
            return false;
        }
        else if (event instanceof AdjustmentEvent)
        {
            // Balance adjustments compare the entry user's key directly with the set.
            return users.contains(((AdjustmentEvent)event).getBalanceAdjustmentValue().getEntryUser());
        }
        else if (event instanceof ReversalEvent)
        {
            boolean traderMatched = false;

            ReversalEvent reversal = (ReversalEvent)event;

            // For each reversed trade see if its users match.
            for (PrimaryKey reversedTradeKey : reversal.getReversedTradeKeys())
            {
                // Each reversed trade is looked up in the reversal's trade model from the same
                // perspective node, and the check recurses on that event; keys with no event are
                // skipped.
                TradeModelEvent reversedTrade = reversal.getTradeModel().getEvent(reversedTradeKey, reversal.getPerspectiveNode());

                if ((reversedTrade != null) && matchesUsers(users, reversedTrade))
                {
                    traderMatched = true;
                    break;
                }
            }

            // False when no reversed trade was found or none matched.
            return traderMatched;
        }
        else
        {
            // misconfigured filter
            throw new RuntimeException("logic error, event=" + event);
        }
    }

    /**
     * Null users never match, so callers need not check for null first.
     */
    private static boolean matchesUsers (final UserPKSet users, final User user)
    {
        return (user != null) && users.contains(user.getPK());
    }

    /**
     * Returns true when the trade's deal orders or the quote behind its balance adjustment belong
     * to a listed user; other object types log a warning and give false.
     */
    private static boolean matchesUsers (final UserPKSet users, final BusinessObject tradeValue, final TradeModelEvent event)
    {
        boolean result = false;

        if (tradeValue instanceof Deal)
        {
            // Checks the aggressor order first and reads the non-aggressor order only if the first
            // gave no match.
            Order order = event.get(((Deal)tradeValue).getAggressorOrder());

            if ((order != null) && users.contains(order.getUser()))
            {
                result = true;
            }
            else
            {
                // A missing order on either side counts as no match for that side rather than an
                // error.
                order = event.get(((Deal)tradeValue).getNonAggressorOrder());

                if ((order != null) && users.contains(order.getUser()))
                {
                    result = true;
                }
            }
        }
        else if (tradeValue instanceof BalanceAdjustment)
        {
            // Get the quote that created the BalanceAdjustment.
            Quote quote = event.get(((BalanceAdjustment)tradeValue).getQuote());

            // Without the quote, neither the quoter nor a requester can be checked, so the
            // adjustment does not match.
            if (quote == null)
            {
                // Hopefully this never happens.
                result = false;
            }
            else
            {
                // Check the quoter.
                if (users.contains(quote.getUser()))
                {
                    result = true;
                }
                else
                {
                    // Is there a quote request associated with the quote?
                    QuoteRequest quoteRequest = event.get(quote.getQuoteRequest());

                    // A quote with no resolvable quote request is judged by the quoter alone.
                    if (quoteRequest != null)
                    {
                        // Check the requester of the quote.
                        if (users.contains(quoteRequest.getUser()))
                        {
                            result = true;
                        }
                    }
                }
            }
        }
        else
        {
            // The object type is logged so an unexpected trade value can be identified; it still
            // counts as no match.
            log.warn("matchesUsers: unexpected object type " + tradeValue.getClass().getName() +
                    " found in AggregationEvent.aggregatedTradeValues");
        }

        return result;
    }

    //-------------------------------------------------------------------------
    public EdgePKSet getEdges ()
    {
        return _edges;
    }
    
    /**
     * Null clears the edge filter; an empty set is refused so that a set filter always names at
     * least one edge.
     */
    public void setEdges (final EdgePKSet edges)
    {
        if ((edges != null) && (edges.isEmpty()))
        {
            throw new IllegalArgumentException("allowed edge set must be non-empty or null");
        }
        
        Object oldValue = _edges;
        _edges = edges;
        // Fires on every call, with no check that the value changed.
        _changeSupport.firePropertyChange("edges", oldValue, edges);
    }
    
    /**
     * Allocation events test the flows named by their instruction; every other event is read
     * through getFlowValues, which accepts only flow creation and cancellation events.
     */
    private boolean matchesEdges (final EdgePKSet edges, final TradeModelEvent event)
    {
        // static semantics: edges != null && edges.isEmpty() REQUIRED to return false
        
        if (edges == null)
        {
            return true;
        }
        
        // Flows are resolved by key through the event, and keys that resolve to nothing are
        // skipped.
        if (event instanceof AllocationEvent)
        {
            // match if any of the flows in the allocation instruction is of interest
            for (FlowPK flowPK : ((AllocationEvent)event).getAllocationInstructionValue().getFlows())
            {
                Flow flow = event.get(flowPK);
                if (flow != null)
                {
                    if (edges.contains(flow.getEdge()))
                    {
                        return true;  // contains
                    }
                }
            }
            return false;
        }
        else
        {
            // Scans from the last flow backwards; the order has no effect on the result, which is
            // true as soon as any flow's edge is in the set.
            Flow[] flows = getFlowValues(event);
            for (int i=flows.length-1; i>=0; i--)
            {
                if (edges.contains(flows[i].getEdge()))
                {
                    return true;  // contains
                }
            }
            return false;
        }
    }
    //-------------------------------------------------------------------------
    /**
     * EURUSD: currency1=EUR, currency2=USD.  May be null.
     */
    public Currency getCurrency1 ()
    {
        return _currency1;
    }

    /**
     * Null clears the currency filter for this slot.
     */
    public void setCurrency1 (Currency currency)
    {
        Currency oldValue = _currency1;
        _currency1 = currency;
        // The change event fires only when the reference changes; an equal but distinct Currency
        // object still fires it.
        if (oldValue != currency) { _changeSupport.firePropertyChange("currency1", oldValue, currency); }
    }
    
    /**
     * Currency-pair events match on either side of the pair; other events match when any of their
     * flows is in the currency.
     */
    private boolean matchesCurrency (final Currency currency, final TradeModelEvent event)
    {
        if (currency == null)  // no currency filter matches every event
        {
            return true;
        }
        else if (event instanceof CcyPairEvent)
        {
            CcyPairEvent ppe = (CcyPairEvent)event;
            
            return currency.equals(ppe.getAmountCurrency()) ||
                   currency.equals(ppe.getCounterCurrency());
        }
        else
        {
            // For events that are not currency-pair events, an empty flow array gives false.
            Flow[] flows = getFlowValues(event);
            for (int i=flows.length-1; i>=0; i--)
            {
                if (currency.equals(flows[i].getCurrency()))
                {
                    return true;  // matched
                }
            }
            return false;
        }
    }
    //-------------------------------------------------------------------------
    /**
     * May be null.
     */
    public Currency getCurrency2 ()
    {
        return _currency2;
    }
    
    /**
     * Same identity-based change check as setCurrency1.
     */
    public void setCurrency2 (Currency currency)
    {
        Currency oldValue = _currency2;
        _currency2 = currency;
        if (oldValue != currency) { _changeSupport.firePropertyChange("currency2", oldValue, currency); }
    }
    
    //-------------------------------------------------------------------------
    public Day getMinValueDay ()
    {
        return _minValueDay;
    }
    
    /**
     * The change event fires only when the Day reference differs.
     */
    public void setMinValueDay (Day day)
    {
        Day oldValue = _minValueDay;
        _minValueDay = day;
        if (oldValue != day) { _changeSupport.firePropertyChange("minValueDay", oldValue, day); }
    }
    
    /**
     * Inclusive range test on the event's value days, with each null bound treated as open.
     */
    private boolean matchesValueDay (Day minDay, Day maxDay, TradeModelEvent event)
    {
        // Balance resets pass regardless of value-day bounds, matching the query side, which drops
        // value-day conditions when these events are included.
        if (event instanceof BalanceResetEvent)
        {
            return true;
        }

        if ((minDay == null) && (maxDay == null))
        {
            return true;
        }
        // Substituting the extreme Days lets a single two-sided comparison serve open-ended
        // ranges.
        if (minDay == null) { minDay = Day.MIN_VALUE; }
        if (maxDay == null) { maxDay = Day.MAX_VALUE; }
        
        if (event instanceof SpotFwdEvent)
        {
            Day eventDay = ((SpotFwdEvent)event).getValueDay();
            return (eventDay.compareTo(minDay) >= 0) && (eventDay.compareTo(maxDay) <= 0);
        }
        else if (event instanceof SwapEvent)
        {
            Day nearDay = ((SwapEvent)event).getNearValueDay();
            Day farDay  = ((SwapEvent)event).getFarValueDay();
            
            // A swap passes when either its near or its far value day is inside the range, even if
            // the other leg is outside.
            return ((nearDay.compareTo(minDay) >= 0) && (nearDay.compareTo(maxDay) <= 0)) ||
                   ((farDay.compareTo(minDay) >= 0) && (farDay.compareTo(maxDay) <= 0));
        }
        else
        {
            Flow[] flows = getFlowValues(event);
            for (int i=flows.length-1; i>=0; i--)
            {
                // Settlement times are turned into Days before comparing, so any time on a
                // boundary day falls inside the inclusive range.
                Day settlementDay = Day.get(flows[i].getSettlementTime());
                if ((settlementDay.compareTo(minDay) >= 0) && (settlementDay.compareTo(maxDay) <= 0))
                {
                    return true;
                }
            }
            return false;
        }
    }
    //-------------------------------------------------------------------------
    public Day getMaxValueDay ()
    {
        return _maxValueDay;
    }
    
    public void setMaxValueDay (Day day)
    {
        Day oldValue = _maxValueDay;
        _maxValueDay = day;
        if (oldValue != day) { _changeSupport.firePropertyChange("maxValueDay", oldValue, day); }
    }
    //-------------------------------------------------------------------------
    public Day getMinTradeDay ()
    {
        return _minTradeDay;
    }
    
    /**
     * The change event fires only when the Day reference differs.
     */
    public void setMinTradeDay (Day day)
    {
        Day oldValue = _minTradeDay;
        _minTradeDay = day;
        if (oldValue != day) { _changeSupport.firePropertyChange("minTradeDay", oldValue, day); }
    }
    
    /**
     * Spot/forward, swap and credit/debit events compare their trade Day inclusively; flow-based
     * events use a half-open trading-session range instead.
     */
    private boolean matchesTradeDay (Day minDay, Day maxDay, TradeModelEvent event)
    {
        if ((minDay == null) && (maxDay == null))
        {
            return true;
        }
        if (minDay == null) { minDay = Day.MIN_VALUE; }
        if (maxDay == null) { maxDay = Day.MAX_VALUE; }
        
        if (event instanceof SpotFwdEvent)
        {
            Day eventDay = ((SpotFwdEvent)event).getTradeDay();
            return (eventDay.compareTo(minDay) >= 0) && (eventDay.compareTo(maxDay) <= 0);
        }
        else if (event instanceof SwapEvent)
        {
            Day eventDay = ((SwapEvent)event).getTradeDay();
            return (eventDay.compareTo(minDay) >= 0) && (eventDay.compareTo(maxDay) <= 0);
        }
        else if (event instanceof CreditDebitEvent)
        {
            Day eventDay = ((CreditDebitEvent)event).getTradeDay();
            return (eventDay.compareTo(minDay) >= 0) && (eventDay.compareTo(maxDay) <= 0);
        }
        
        // For flows the Day bounds become session times, so a flow whose session time equals the
        // end of the max day is excluded.
        long min = TradingSessionUtil.getStartOfTradeDay(minDay);
        long max = TradingSessionUtil.getEndOfTradeDay(maxDay);
        
        Flow[] flows = getFlowValues(event);
        
        for (int i=flows.length-1; i>=0; i--)
        {
            long tradingSessionTime = flows[i].getTradingSessionTime();
            // The lower bound is inclusive and the upper exclusive, so adjacent trade days never
            // overlap.
            if ((tradingSessionTime >= min) && (tradingSessionTime < max))
            {
                return true;
            }
        }
        return false;
    }
    //-------------------------------------------------------------------------
    public Day getMaxTradeDay ()
    {
        return _maxTradeDay;
    }
    
    /**
     * The change event fires only when the Day reference differs.
     */
    public void setMaxTradeDay (Day day)
    {
        Day oldValue = _maxTradeDay;
        _maxTradeDay = day;
        if (oldValue != day) { _changeSupport.firePropertyChange("maxTradeDay", oldValue, day); }
    }
    //-------------------------------------------------------------------------
    private boolean matchesTimestamp (Long minTimestamp, Long maxTimestamp, TradeModelEvent event)
    {
        // Compares the event's transaction time, and both bounds are inclusive.
        long eventTime = event.getTransactionTime();
        
        return ((minTimestamp == null) || (eventTime >= minTimestamp)) &&
               ((maxTimestamp == null) || (eventTime <= maxTimestamp));
    }
    //-------------------------------------------------------------------------
    /**
     * If non-null, includes only events whose participant info contains
     * this substring, ignoring case.  If null, matches every event.
     */
    public String getIDSubstring ()
    {
        return _idSubstring;
    }
    
    /**
     * If non-null, includes only events whose participant info contains
     * this substring, ignoring case.  If null, matches every event.
     */
    public void setIDSubstring (String idSubstring)
    {
        String oldValue = _idSubstring;
        _idSubstring = idSubstring;
        // Fires on every call, with no check that the value changed.
        _changeSupport.firePropertyChange("idSubstring", oldValue, idSubstring);
    }
    //-------------------------------------------------------------------------
    public boolean isIncluding (final Class eventType)
    {
        // With an empty map the type of the event is never looked at; the unmapped default alone
        // decides.
        if (_eventTypeFilter.isEmpty())
        {
            return _includingUnmappedTypes;
        }
        else
        {
            Boolean found = filter(eventType);
            
            // filter returns null both for an unmapped type and for a conflict among its
            // interfaces, and either way the unmapped default applies.
            return (found != null) ? found : _includingUnmappedTypes;
        }
    }
    
    /**
     * Records an explicit yes or no for one event type; the type's subtypes inherit it through
     * filter unless they have their own entry.
     */
    public void setIncluding (Class eventType, boolean including)
    {
        ImmutableHashMap<String,Boolean> oldValue = _eventTypeFilter;
        
        // Only TradeModelEvent types may be keyed, since filter never walks to any other
        // interface.
        if (!TradeModelEvent.class.isAssignableFrom(eventType))
        {
            throw new IllegalArgumentException("eventType must be a " +
                                               "subclass of TradeModelEvent");
        }
        
        // The entry is keyed by simple class name, so a later call for the same type replaces the
        // earlier answer.
        _eventTypeFilter = oldValue.withPut(getMapKeyFromClass(eventType), including);
        _changeSupport.firePropertyChange("eventTypeFilter", oldValue, _eventTypeFilter);
    }
    //-------------------------------------------------------------------------
    private String getMapKeyFromClass (Class cls)
    {
        // Example: "com.tallero.util.event.SwapEvent" becomes "SwapEvent".
        String fqn = cls.getName();
        // The key is everything after the last dot, so a nested class keeps its Outer$Inner form,
        // and same-named classes in different packages share one key.
        return fqn.substring(fqn.lastIndexOf('.')+1);
    }
    //-------------------------------------------------------------------------
    /**
     * Recursive helper method.
     * @return null if not found in this map (unknown); otherwise usual boolean
     */
    private Boolean filter (Class clss)
    {
        // A direct entry for the class wins outright, even when its interfaces are mapped
        // differently.
        Boolean found = _eventTypeFilter.get(getMapKeyFromClass(clss));
        if (found != null)
        {
            return found;
        }
        else
        {
            // Only interfaces that the class declares itself are walked, recursively through their
            // own interfaces; superclasses are not consulted.
            Class[] parents = clss.getInterfaces();
            for (int i=0; i<parents.length; i++)
            {
                Class parent = parents[i];
                // Interfaces outside the TradeModelEvent hierarchy can carry no entry, so they are
                // skipped.
                if (!TradeModelEvent.class.isAssignableFrom(parent))
                {
                    continue;
                }
                
                Boolean parentFound = filter(parent);
                if (parentFound != null)
                {
                    // The first mapped ancestor sets the answer; later ones only need to agree
                    // with it.
                    if (found == null)
                    {
                        found = parentFound;
                    }
                    else if (found.equals (parentFound) == false)
                    {
                        // Lack of consistency indicates an application logic
                        // error.  Rather than blow up or report all
                        // match filter attempts, report the first one and
                        // then stop reporting them to keep the logs from
                        // becoming too large.
                        ++_eventHierarchyConflictsReported;
                        if (_eventHierarchyConflictsReported <= 1)
                        {
                            log.warn("filter: misconfiguration detected for " +
                                     "event type " + clss);
                        }
                        // When two ancestors disagree, for example one mapped to true and another
                        // to false, the type is treated as unmapped rather than choosing one.
                        return null;
                    }
                }
            }
            
            // Null here means no ancestor was mapped at all.
            return found;
        }
    }
    //-------------------------------------------------------------------------
    public boolean isIncludingUnmappedTypes ()
    {
        return _includingUnmappedTypes;
    }
    
    public void setIncludingUnmappedTypes (boolean including)
    {
        // The change event fires only when the flag actually flips.
        if (_includingUnmappedTypes != including)
        {
            boolean oldValue = _includingUnmappedTypes;
            _includingUnmappedTypes = including;
            _changeSupport.firePropertyChange("includingUnmappedTypes", oldValue, including);
        }
    }
    //-------------------------------------------------------------------------
    /**
     * If set, the model is limited to the current trade date.
     */
    public boolean isTrackingCurrentTradeDate()
    {
        return _trackingCurrentTradeDate;
    }
    
    /**
     * @param tracking
     *              if true, limits the model to the current trade date
     * @see #isTrackingCurrentTradeDate()
     */
    public void setTrackingCurrentTradeDate (boolean tracking)
    {
        boolean oldValue = _trackingCurrentTradeDate;
        _trackingCurrentTradeDate = tracking;
        // Fires on every call; matches does not test this flag, which in this class affects
        // estimateDaysIncluded, the description, equality and encoding.
        _changeSupport.firePropertyChange("trackingCurrentTradeDate", oldValue, tracking);
    }
    
    //-------------------------------------------------------------------------
    /**
     * Only TradeModelEvents with a sequence number greater than
     * or equal to this number are taken into account.  The default is zero
     * and this property is a no-op by default.
     * 
     * @return zero (default) or sequence number; if != 0, then: {@link AbstractTradeModelEvent#getSequenceNumberRootMinor(long)} &gt; 100 and {@link AbstractTradeModelEvent#getSequenceNumberTimestamp(long)} between 1041379200000L and 2145916800000L (inclusive)
     * 
     * @see #setStartingSequenceNumber(long)
     * @see #getSlidingWindowMillis()
     */
    public long getStartingSequenceNumber ()
    {
        return _startingSequenceNumber;
    }
    
    /**
     * @param sequenceNumber see {@link #getStartingSequenceNumber()}
     * 
     * @see #getStartingSequenceNumber()
     * @see #getSlidingWindowMillis()
     */
    public void setStartingSequenceNumber (long sequenceNumber)
    {
        // Zero skips validation, so the default can always be restored.
        if (sequenceNumber != 0)
        {
            final int minor = AbstractTradeModelEvent.getSequenceNumberRootMinor(sequenceNumber);
            final long timestamp = AbstractTradeModelEvent.getSequenceNumberTimestamp(sequenceNumber);
            
            // A nonzero number must decode to a minor part above 100 and a timestamp within the
            // two inclusive bounds, or it is refused before any state changes.
            if (minor <= 100 ||
                timestamp < 1041379200000L ||  // 2003-01-01 00:00:00 GMT
                timestamp > 2145916800000L)    // 2038-01-01 00:00:00 GMT
            {
                throw new IllegalArgumentException("invalid startingSequenceNumber: " + sequenceNumber);
            }
        }

        // The new value is stored only after validation, so a rejected number leaves the old one
        // in place.
        long oldValue = _startingSequenceNumber; 
        _startingSequenceNumber = sequenceNumber;
        if (oldValue != sequenceNumber)
        {
            _changeSupport.firePropertyChange("startingSequenceNumber", oldValue, sequenceNumber);
        }
    }
    
    private boolean matchesStartingSequenceNumber (final long startingSequenceNumber,
                                                   final TradeModelEvent event)
    {
        // Inclusive at the starting number, so an event carrying exactly that number is kept.
        return event.getSequenceNumber() >= startingSequenceNumber;
    }
    //-------------------------------------------------------------------------
    private boolean matchesIDSubstring (String idSubstring, TradeModelEvent event)
    {
        if (idSubstring == null)
        {
            return true;
        }
            
        // Lower-casing both the substring and each info string makes the containment test ignore
        // case, using the default locale.
        idSubstring = idSubstring.toLowerCase();
        
        // Event types other than deals and accepted quotes keep both slots null, and the trade
        // model's string for a null info is what gets tested.
        ParticipantInfo[] busInfo = { null, null };
        if (event instanceof DealEvent)
        {
            DealEvent de = (DealEvent)event;
            
            busInfo[0] = de.getNonAggressorInfo();
            busInfo[1] = de.getAggressorInfo();
        }
        else if (event instanceof AcceptedQuoteEvent)
        {
            AcceptedQuoteEvent aqe = (AcceptedQuoteEvent)event;
            busInfo[0] = aqe.getQuoterInfo();
            busInfo[1] = aqe.getRequesterInfo();
        }
        
        // Scans from the end, so the aggressor or requester info is tried before the non-aggressor
        // or quoter info; a match on either returns true.
        for (int i=busInfo.length-1; i>=0; i--)
        {
            if (event.getTradeModel().getParticipantInfoString(busInfo[i]).toLowerCase().contains(idSubstring))
            {
                return true;
            }
        }
        return false;
    }
    //-------------------------------------------------------------------------
    public String getDescription()
    {
        return _description;
    }
    
    /**
     * Final because both constructors call it; null is refused so getDescription never returns
     * null after construction.
     */
    public final void setDescription (final String description)
    {
        if (description == null)
        {
            throw new IllegalArgumentException("Description cannot be null");
        }
        _description = description;
    }
    
    /**
     * Replaces both trade-day bounds with the trade days containing the timestamp bounds, so a
     * null timestamp clears the matching trade day.
     */
    public void setTradeDatesFromTimestamps()
    {
        TradingCalendar cal = TradingCalendar.getInstance();
        
        if (getMinTimestamp() == null)
        {
            setMinTradeDay(null);
        }
        else
        {
            // Goes through the setter, so property change listeners see the new trade day.
            setMinTradeDay(cal.getTradeDay(getMinTimestamp()));
        }
        
        if (getMaxTimestamp() == null)
        {
            setMaxTradeDay(null);
        }
        else
        {
            setMaxTradeDay(cal.getTradeDay(getMaxTimestamp()));
        }
    }
    //-------------------------------------------------------------------------
    /**
     * Integer-index order; lengths engineered to make sense.
     */
    private static final Object[][] NAMES =
    {
      { Integer.valueOf(1<<0),   "ordinary deals" },
      { Integer.valueOf(1<<1),   "self-deals" },
      { Integer.valueOf(1<<2),   "passthrough deals" },
      { Integer.valueOf(1<<3),   "ordinary RFQ trades" },
      { Integer.valueOf(1<<4),   "passthrough RFQ trades" },
      { Integer.valueOf(1<<5),   "external spot/fwd trades" },
      { Integer.valueOf(1<<6),   "swap trades" },
      { Integer.valueOf(1<<7),   "aggregations" },
      { Integer.valueOf(1<<8),   "allocations" },
      { Integer.valueOf(1<<9),   "adjustments" },
      { Integer.valueOf(63),     "all spot/fwd trades" },
      { Integer.valueOf(1023),   "all txns" }
    };
    
    /**
     * Returns a human-readable String for the current set of event type
     * inclusion/exclusion flags.
     */
    protected String computeIncludingName ()
    {
        // Each tested type contributes one bit, in the same order as the first ten NAMES entries,
        // giving a mask from 0 to 1023.
        int flags = 0;
        
        // Each check goes through isIncluding, so a type settled only through its interfaces or
        // the unmapped default still sets or clears its bit.
        flags += isIncluding(EndpointDealEvent.class) ? 1 : 0;
        flags += isIncluding(SelfDealEvent.class) ? 2 : 0;
        flags += isIncluding(PassthroughDealEvent.class) ? 4 : 0;
        flags += isIncluding(EndpointAQEvent.class) ? 8 : 0;
        flags += isIncluding(PassthroughAQEvent.class) ? 16 : 0;
        flags += isIncluding(ExternalSpotFwdEvent.class) ? 32 : 0;
        flags += isIncluding(SwapEvent.class) ? 64 : 0;
        flags += isIncluding(AggregationEvent.class) ? 128 : 0;
        flags += isIncluding(AllocationEvent.class) ? 256 : 0;
        // Bit 512 is set by ReversalEvent and is described by the tenth NAMES entry.
        flags += isIncluding(ReversalEvent.class) ? 512 : 0;
        
        // With no bits set the recipe table is not consulted.
        if (flags == 0)
        {
            return "nothing";
        }
        
        // Looks up the precomputed shortest wording for this exact mask; for example 959, which is
        // every bit but 64, gives "all txns" on the include list and "swap trades" after "except".
        int recipe = RECIPE_FOR_BITS[flags];
        
        StringBuilder or_flags = null;
        StringBuilder except_flags = null;
        
        // Each NAMES entry i owns two recipe bits: bit 2i to list it plainly and bit 2i+1 to list
        // it after "except".
        for (int i=0; i<NAMES.length; i++)
        {
            // Plain entries are joined with ", " in NAMES order.
            if ((recipe & (1 << (i*2))) != 0)
            {
                if (or_flags == null)
                {
                    or_flags = new StringBuilder();
                }
                else
                {
                    or_flags.append(", ");
                }
                or_flags.append((String)NAMES[i][1]);
            }
            
            // Excepted entries are joined the same way into a second list.
            if ((recipe & (1 << (i*2+1))) != 0)
            {
                if (except_flags == null)
                {
                    except_flags = new StringBuilder();
                }
                else
                {
                    except_flags.append(", ");
                }
                except_flags.append((String)NAMES[i][1]);
            }
        }
        
        // Assumes a recipe with an except part also has at least one plain entry, which is how the
        // static table builds such recipes.
        if (except_flags != null)
        {
            or_flags.append(" except ").append(except_flags);
        }
        
        return or_flags.toString();
    }
    
    /**
     * Callers ensure at least one of start and end is non-null; an open start reads "on or before"
     * and an open end "on or after".
     */
    protected StringBuilder appendDayRange (final StringBuilder buf,
                                            final Day start, final Day end)
    {
        // Checks start first, so only a missing start gives the "on or before" wording.
        if (start == null)
        {
            buf.append("on or before ").append(end);
        }
        else if (end == null)
        {
            buf.append("on or after ").append(start);
        }
        else if (start.equals(end))
        {
            buf.append(start);
        }
        else
        {
            buf.append(start).append(" to ").append(end);
        }
        return buf;
    }
    
    // builds a human-readable description of the model's filters
    public String computeDescription (final Map<? extends PrimaryKey,String> crosscheckKeys)
    {
        // The type summary always leads, followed by ": " and each present filter ended with "; ".
        String inclusions = computeIncludingName();
        StringBuilder buf = new StringBuilder();
        String FILTER_SEP = "; ";
        
        // If no filter follows, the trailing ": " is removed at the end, leaving only the type
        // summary.
        buf.append(inclusions).append(": ");
        
        if (getUsers() != null)
        {
            // crosscheckKeys is passed through to appendNames so names can be found for the listed
            // keys; null is accepted by the constructors.
            appendNames(buf, getUsers(), crosscheckKeys).append(FILTER_SEP);
        }
        
        if (getNodes() != null)
        {
            appendNames(buf, getNodes(), crosscheckKeys).append(FILTER_SEP);
        }
        
        if (getEdges() != null)
        {
            appendNames(buf, getEdges(), crosscheckKeys).append(FILTER_SEP);
        }
        
        if ((getMinValueDay() != null) || (getMaxValueDay() != null))
        {
            buf.append("val.date ");
            appendDayRange (buf, getMinValueDay(), getMaxValueDay()).append(FILTER_SEP);
        }
        
        if ((getMinTradeDay() != null) || (getMaxTradeDay() != null))
        {
            buf.append("trd.date ");
            appendDayRange (buf, getMinTradeDay(), getMaxTradeDay()).append(FILTER_SEP);
        }
        
        if ((getMinTimestamp() != null) || (getMaxTimestamp() != null))
        {
            buf.append("timestamp (GMT) ");
            appendTimestamp(buf, getMinTimestamp(), getMaxTimestamp()).append(FILTER_SEP);
        }
        
        if ((getCurrency1() != null) || (getCurrency2() != null))
        {
            if (getCurrency1() != null)
            {
                buf.append(getCurrency1());
                
                // Two equal currencies are printed once rather than as "X and X".
                if ((getCurrency2() != null) && !getCurrency2().equals(getCurrency1()))
                {
                    buf.append(" and ").append(getCurrency2());
                }
            }
            else
            {
                buf.append(getCurrency2());
            }
            
            buf.append(FILTER_SEP);
        }
        
        if (getIDSubstring() != null)
        {
            buf.append("trader ID containing '").append(getIDSubstring())
               .append("'").append(FILTER_SEP);
        }

        if (isTrackingCurrentTradeDate())
        {
            buf.append(
                "current trade date only").append(FILTER_SEP);
        }
        
        // The window is shown in the largest whole unit that fits it exactly.
        if (getSlidingWindowMillis() != null)
        {
            buf.append("sliding ");
            
            long window = getSlidingWindowMillis();
            // Days are used only above one whole day: 172,800,000 ms reads "2 day window", while
            // exactly 86,400,000 ms fails the greater-than test and reads "24 hour window".
            if ((window > (1000 * 60 * 60 * 24)) && ((window % (1000 * 60 * 60 * 24)) == 0))
            {
                buf.append(window / (1000 * 60 * 60 * 24)).append(" day window");
            }
            else if ((window % (1000 * 60 * 60)) == 0)
            {
                buf.append(window / (1000 * 60 * 60)).append(" hour window");
            }
            else if ((window % (1000 * 60)) == 0)
            {
                buf.append(window / (1000 * 60)).append(" minute window");
            }
            else
            {
                StringUtil.appendUTCTimeOfDay(buf, window).append(" window");
            }
            
            buf.append(FILTER_SEP);
        }
        
        // Strips the separator after the last filter; for example "all txns: current trade date
        // only; " ends as "all txns: current trade date only".
        if (buf.substring(buf.length()-FILTER_SEP.length()).equals(FILTER_SEP))
        {
            buf.setLength(buf.length()-FILTER_SEP.length());
        }
        else
        {
            // Without any filter the buffer ends in the ": " added after the type summary, and
            // those two characters are removed.
            buf.setLength(buf.length()-2);  // just remove the ': ' from the end, we had no properties after all
        }
        
        return buf.toString();
    }
    //-------------------------------------------------------------------------
    public boolean equals(final Object val)
    {
        // Identity short-cut before the field-by-field comparison.
        if (this == val) return true;
        if ((val instanceof TradeQueryModel) == false) return false;

        final TradeQueryModel other = (TradeQueryModel) val;
        // Compares every filter field plus the superclass state; the description is left out
        // because it is derived text.
        return super.equals(other) &&
            obj_eq (_eventTypeFilter, other._eventTypeFilter) &&
            obj_eq (_edges, other._edges) &&
            obj_eq (_currency1, other._currency1) &&
            obj_eq (_currency2, other._currency2) &&
            obj_eq (_minValueDay, other._minValueDay) &&
            obj_eq (_maxValueDay, other._maxValueDay) &&
            obj_eq (_minTradeDay, other._minTradeDay) &&
            obj_eq (_maxTradeDay, other._maxTradeDay) &&
            obj_eq (_idSubstring, other._idSubstring) &&
            _includingUnmappedTypes == other._includingUnmappedTypes &&
            _trackingCurrentTradeDate == other._trackingCurrentTradeDate &&
            _startingSequenceNumber == other._startingSequenceNumber;
    }
    
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so models that are equal share a hash code.
        int result = super.hashCode();
        result = 29 * result + ((_eventTypeFilter != null) ? _eventTypeFilter.hashCode() : 0);
        result = 29 * result + (_includingUnmappedTypes ? 1 : 0);
        result = 29 * result + ((_edges != null) ? _edges.hashCode() : 0);
        result = 29 * result + ((_currency1 != null) ? _currency1.hashCode() : 0);
        result = 29 * result + ((_currency2 != null) ? _currency2.hashCode() : 0);
        result = 29 * result + ((_minValueDay != null) ? _minValueDay.hashCode() : 0);
        result = 29 * result + ((_maxValueDay != null) ? _maxValueDay.hashCode() : 0);
        result = 29 * result + ((_minTradeDay != null) ? _minTradeDay.hashCode() : 0);
        result = 29 * result + ((_maxTradeDay != null) ? _maxTradeDay.hashCode() : 0);
        result = 29 * result + ((_idSubstring != null) ? _idSubstring.hashCode() : 0);
        result = 29 * result + (_trackingCurrentTradeDate ? 1 : 0);
        // Folds the long's high and low 32-bit halves together with XOR, the usual way to hash a
        // long into an int.
        result = 29 * result + (int)(_startingSequenceNumber ^ (_startingSequenceNumber >>> 32));
        return result;
    }
    //-------------------------------------------------------------------------
    public String defaultElementName ()
    {
        // Returning null leaves the element name to the encoder's caller.
        return null;
    }
    
    /**
     * Writes one child element per non-default filter, including those held by the superclass,
     * under the names decodeFromElement reads back.
     */
    public void encodeToElement (DOMEncoder enc, Element els)
    {
        // Defaults are omitted: an empty filter, null bounds, false tracking and a zero sequence
        // number. Decoding starts from a fresh model, which supplies them. _includingUnmappedTypes
        // is written only when false, since the constructor's default is true.
        if (!_eventTypeFilter.isEmpty())
        {
            els.appendChild(enc.encode("eventTypeFilter", ImmutableHashMap.class, _eventTypeFilter));
        }
        if (!_includingUnmappedTypes)
        {
            els.appendChild(enc.encodeBoolean("includingUnmappedTypes", _includingUnmappedTypes));
        }
        // Nodes, users, timestamps and the sliding window come from superclass getters and are
        // written beside this class's own fields.
        if (getNodes() != null)
        {
            els.appendChild(enc.encode("nodes", NodePKSet.class, getNodes()));
        }
        if (getUsers() != null)
        {
            els.appendChild(enc.encode("users", UserPKSet.class, getUsers()));
        }
        if (_edges != null)
        {
            els.appendChild(enc.encode("edges", EdgePKSet.class, _edges));
        }
        if (_currency1 != null)
        {
            els.appendChild(enc.encodeCurrency("currency1", _currency1));
        }
        if (_currency2 != null)
        {
            els.appendChild(enc.encodeCurrency("currency2", _currency2));
        }
        if (_minValueDay != null)
        {
            els.appendChild(enc.encode("minValueDay", Day.class, _minValueDay));
        }
        if (_maxValueDay != null)
        {
            els.appendChild(enc.encode("maxValueDay", Day.class, _maxValueDay));
        }
        if (_minTradeDay != null)
        {
            els.appendChild(enc.encode("minTradeDay", Day.class, _minTradeDay));
        }
        if (_maxTradeDay != null)
        {
            els.appendChild(enc.encode("maxTradeDay", Day.class, _maxTradeDay));
        }
        if (getMinTimestamp() != null)
        {
            els.appendChild(enc.encodeLong("minTimestamp", getMinTimestamp()));
        }
        if (getMaxTimestamp() != null)
        {
            els.appendChild(enc.encodeLong("maxTimestamp", getMaxTimestamp()));
        }
        if (_idSubstring != null)
        {
            els.appendChild(enc.encodeString("IDSubstring", _idSubstring));
        }
        if (_trackingCurrentTradeDate)
        {
            els.appendChild(enc.encodeBoolean("trackingCurrentTradeDate", _trackingCurrentTradeDate));
        }
        if (getSlidingWindowMillis() != null)
        {
            els.appendChild(enc.encodeLong("slidingWindowMillis", getSlidingWindowMillis()));
        }
        // The description is never written; decoding rebuilds it from the filters.
        if (_startingSequenceNumber != 0)
        {
            els.appendChild(enc.encodeLong("startingSequenceNumber", _startingSequenceNumber));
        }
    }
    
    /**
     * Properties that must be ignored if they exist in older session XML.
     */
    private static String[] ignoredProperties =
    {
        "flowQuery",
        "selfDealQuery",
        "cancelingBalanceAdjustmentQuery",
        "acceptedInstructionQuery",
        "description",
        "rooms",
        "includedEventTypeMap",
        "includingDeals",
        "includingSelfDeals",
        "includingPassthroughs",
        "includingAcceptedQuotes",
        "includingRoutedQuotes",
        "includingExternalSpotFwds",
        "includingExternalSwaps",
        "includingCreditDebits",
        "includingReversals",
        "includingAggregationsAndAllocations",
        "includingOtherAdjustments",
        "specialAggregationUserMatching",
    };
    
    /**
     * Builds a fresh model and overlays each element that is present, so any absent element keeps
     * its constructor default.
     */
    public static TradeQueryModel decodeFromElement (DOMDecoder dec, DOMDecoder.ElementList els)
    {
        Element next;
        
        // Obsolete element names are removed first so they are consumed and discarded rather than
        // left in the list.
        for (String ignoredProperty : ignoredProperties)
        {
            els.removeIfPresent(ignoredProperty);
        }
        
        // Starting from the no-argument constructor provides the defaults that encodeToElement
        // leaves out.
        TradeQueryModel m = new TradeQueryModel();
        
        if ((next=els.removeIfPresent("eventTypeFilter")) != null)
        {
            // Fields of this class are assigned directly, so no property change events fire and
            // the checks in their setters do not run.
            m._eventTypeFilter = (ImmutableHashMap<String, Boolean>) dec.decode(next, ImmutableHashMap.class);
        }
        if ((next=els.removeIfPresent("includingUnmappedTypes")) != null)
        {
            m._includingUnmappedTypes = dec.decodeBoolean(next);
        }
        if ((next=els.removeIfPresent("nodes")) != null)
        {
            m.setNodes((NodePKSet)dec.decode(next, NodePKSet.class));
        }
        if ((next=els.removeIfPresent("users")) != null)
        {
            m.setUsers((UserPKSet)dec.decode(next, UserPKSet.class));
        }
        if ((next=els.removeIfPresent("edges")) != null)
        {
            // A decoded empty edge set is stored as is, since setEdges is bypassed.
            m._edges = (EdgePKSet)dec.decode(next, EdgePKSet.class);
        }
        if ((next=els.removeIfPresent("currency1")) != null)
        {
            m._currency1 = dec.decodeCurrency(next);
        }
        if ((next=els.removeIfPresent("currency2")) != null)
        {
            m._currency2 = dec.decodeCurrency(next);
        }
        // The current name is tried first; because || short-circuits, the old name is looked at
        // only when the current one is absent.
        if (((next=els.removeIfPresent("minValueDay")) != null) ||
            ((next=els.removeIfPresent("minSettlementDay")) != null))  // old name
        {
            m._minValueDay = (Day)dec.decode(next, Day.class);
        }
        if (((next=els.removeIfPresent("maxValueDay")) != null) ||
            ((next=els.removeIfPresent("maxSettlementDay")) != null))  // old name
        {
            m._maxValueDay = (Day)dec.decode(next, Day.class);
        }
        if ((next=els.removeIfPresent("minTradeDay")) != null)
        {
            m._minTradeDay = (Day)dec.decode(next, Day.class);
        }
        if ((next=els.removeIfPresent("maxTradeDay")) != null)
        {
            m._maxTradeDay = (Day)dec.decode(next, Day.class);
        }
        if ((next=els.removeIfPresent("minTimestamp")) != null)
        {
            m.setMinTimestamp (dec.decodeLong(next));
        }
        if ((next=els.removeIfPresent("maxTimestamp")) != null)
        {
            m.setMaxTimestamp (dec.decodeLong(next));
        }
        if ((next=els.removeIfPresent("IDSubstring")) != null)
        {
            m._idSubstring = dec.decodeString(next);
        }
        if ((next=els.removeIfPresent("trackingCurrentTradeDate")) != null)
        {
            m._trackingCurrentTradeDate = dec.decodeBoolean(next);
        }
        // The sliding window goes through the superclass setter, with the older element name
        // accepted when the current one is absent.
        if (((next=els.removeIfPresent("slidingWindowMillis")) != null) ||
            ((next=els.removeIfPresent("maxHistoryMillis")) != null))  // old name
        {
            m.setSlidingWindowMillis (dec.decodeLong(next));
        }
        if ((next=els.removeIfPresent("startingSequenceNumber")) != null)
        {
            m._startingSequenceNumber = dec.decodeLong(next);
        }
        
        // Recomputed last because the direct field assignments above never update the description.
        m._description = m.computeDescription(null);
        
        return m;
    }
    //-------------------------------------------------------------------------
    /**
     * Recipe table: RECIPE_FOR_BITS[bit mask] returns bit pairs naming the
     * NAMES entries to list (even bits) and the NAMES entries to list after
     * "except" (odd bits) for the shortest description of the bit mask.
     */
    private static final int[] RECIPE_FOR_BITS;
    
    /**
     * Initializes RECIPE_FOR_BITS
     */
    static
    {
        // One slot for each of the 1024 possible 10-bit type masks; scores hold the length of the
        // best wording found so far.
        int[] scores = new int[1024];
        int[] recipe1 = new int[1024];
        
        // 100000 marks a mask with no wording yet, large enough that any real candidate beats it.
        Arrays.fill (scores, 100000);
        
        // Each NAMES key starts with its own name as its wording, scored by the name's length.
        for (int i=0; i<NAMES.length; i++)
        {
            int key = ((Integer)NAMES[i][0]).intValue();
            scores[key] = ((String)NAMES[i][1]).length();
            recipe1[key] = 1 << (i * 2);
        }
        
        // solve or recipe: dynamic programming
        for (int i=0; i<NAMES.length; i++)
        {
            // Each entry gets one pass, and inside it masks are visited from high to low.
            int key = ((Integer)NAMES[i][0]).intValue();
            String name = (String)NAMES[i][1];
            
            // second loop is for every combination of 0/1 flags that contains key
            for (int j=scores.length-1; j>=0; j--)
            {
                // "[i] includes" -- it extends i
                if ((j & key) == key)
                {
                    // Visiting masks downward means the smaller mask, j without this key's bits,
                    // has not yet been updated in this pass, so each entry is used at most once in
                    // a wording.
                    final int minusIIndex = j & (~key);
                    final int candidate = scores[minusIIndex] +
                                          name.length() + 2;
                    
                    // The candidate adds the name plus 2 for the ", " separator; for example
                    // ordinary deals and self-deals score 14 plus 10 plus 2, which is 26.
                    if (candidate < scores[j])
                    {
                        scores[j] = candidate;
                        recipe1[j] = recipe1[minusIIndex] |
                                     (1 << (i * 2));
                    }
                }
            }
        }
        
        // Copies are taken so the except pass reads the finished plain-list scores and recipes
        // while writing its results separately.
        final int[] recipe2 = recipe1.clone();
        final int[] bestScores = scores.clone();
        
        // solve except recipe
        for (int i=0; i<NAMES.length; i++)
        {
            // Each NAMES entry can serve as the base that the except list is subtracted from.
            int key = ((Integer)NAMES[i][0]).intValue();
            String name = (String)NAMES[i][1];
            
            // second loop is for every combination of 0/1 flags that subsets key
            for (int j=key; j>=0; j--)
            {
                // Only masks j that lie wholly inside the entry's key can be excepted from it,
                // leaving key without j's bits.
                if ((key & j) == j)
                {
                    final int minusJIndex = key & (~j);
                    // The 8 is the length of " except "; for example "all txns except swap trades"
                    // scores 8 plus 8 plus 11, which is 27.
                    final int candidate = name.length() + 8 +
                                          scores[j];
                    
                    if (candidate < bestScores[minusJIndex])
                    {
                        bestScores[minusJIndex] = candidate;
                        // The plain recipe for the excepted part is shifted left one bit, moving
                        // each of its flags onto the odd bit that computeIncludingName prints
                        // after "except".
                        recipe2[minusJIndex] = (recipe1[j] << 1) |
                                               (1 << (i * 2));
                    }
                }
            }
        }
        
        // Masks no NAMES combination can reach keep a zero recipe; flag value 0 never reads the
        // table because computeIncludingName returns "nothing" first.
        RECIPE_FOR_BITS = recipe2;
    }
}
//=============================================================================
// EOF
