/*
 * Keeps a live subscription of fee records for one session and answers which fees apply to a deal.
 * The constructor starts the subscription. Each time its task enters the live state,
 * reloadMappings rebuilds two snapshots under the object lock: fees by primary key and fees by
 * paying node. It then marks the data fresh and notifies Listeners. getFee and getApplicableFees
 * read those snapshots under the same lock, and matches filters each candidate by time window,
 * paying user and property rules. Registered listeners keep setAllowsGC(false) in force, and it is
 * lifted only once both listener lists are empty.
 */
package com.tallero.util;

import com.tallero.fee.Fee;
import com.tallero.fee.FeeDelta;
import com.tallero.fee.FeeImpl;
import com.tallero.fee.FeePK;
import com.tallero.fee.FeeProperty;
import com.tallero.fee.FeeQuery;
import com.tallero.node.NodePK;
import com.tallero.util.event.EndpointDealEvent;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Perishable;
import com.sydatro.log.LoggingContext;
import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.map.LongTreeMap;
import com.sydatro.map.MutableLongTreeMap;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.Units;
import com.sydatro.util.Currency;
import com.sydatro.util.ExceptionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class FeeSubscription
    extends AbstractWeakSingleton<Session, FeeSubscription>
{
    /**
     * Called with the node whose fee list changed, or with null when several nodes changed at once
     * or on the first callback from addAndFireListener.
     */
    public interface Listener {
        void feesUpdated(FeeSubscription feeSubscription, NodePK node);
    }

    private final LoggingContext log = LoggingContext.Factory.create(getClass());

    /**
     * Creates one FeeSubscription per Session key, handed out through getInstance.
     */
    private static final InstanceHolder<Session, FeeSubscription> 
            singletonHolder = new InstanceHolder<Session, FeeSubscription>() {
        protected FeeSubscription newInstance(Session session,
            InstanceHolder<Session, FeeSubscription> holder)
        {
            return new FeeSubscription(session, this);
        }
    };
    
    public static FeeSubscription getInstance(Session session) {
        return singletonHolder.getInstance(session); 
    }
    
    /**
     * Keys on Session.getInstance(), so it returns the same object as getInstance(session) for
     * that session.
     */
    public static FeeSubscription getInstance() {
        return FeeSubscription.getInstance(Session.getInstance());
    }

    private final Currency USD = Currency.get("USD");
    /**
     * Fallback list for a node with no fees of its own. E1 has no properties, so its rules never
     * reject it. E2 (MATCH_NODE_DAY_VOLUME_MAX) and E3 (MATCH_NODE_DAY_VOLUME_MIN) share one
     * threshold, so a known node day volume selects just one of them: 50000000 picks E2 and
     * 100000000 picks E3. A null volume lets both through, adding a message for each.
     */
    private final ImmutableList<Fee> EXAMPLE_FEES = new ImmutableList<Fee>(new Fee[] {
        new FeeImpl(null, 0, Long.MAX_VALUE, false, "Example Fee E1", 
            new DecimalValue(0.05, Units.get(USD)), USD, 'a', null, null, null, 
            ImmutableProperties.EMPTY), 
        new FeeImpl(null, 0, Long.MAX_VALUE, false, "Example Fee E2", 
            new DecimalValue(10L, Units.get(USD)), USD, 'a', null, null, null, 
            new ImmutableProperties("FACTOR=mmUSD\nMATCH_NODE_DAY_VOLUME_MAX=100000000")), 
        new FeeImpl(null, 0, Long.MAX_VALUE, false, "Example Fee E3", 
            new DecimalValue(5L, Units.get(USD)), USD, 'a', null, null, null, 
            new ImmutableProperties("FACTOR=mmUSD\nMATCH_NODE_DAY_VOLUME_MIN=100000000"))});

    /**
     * Splits on comma or pipe without trimming the pieces: "A|B" gives "A" and "B", but "A, B"
     * gives "A" and " B", and " B" never equals "B".
     */
    private static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("[,|]");
    
    private TableSubscription<FeePK, Fee, FeeDelta> _subscription;
    /**
     * Both snapshots are replaced whole inside reloadMappings and never changed in place. They
     * start empty, so queries before the first load find nothing.
     */
    private Map<FeePK, Fee> _valuesByKey = Collections.emptyMap();
    /**
     * Keyed by the paying node's long value; each list holds every fee paid by that node.
     */
    private ImmutableLongTreeMap<ImmutableList<Fee>> _valuesByNode = ImmutableLongTreeMap.empty();
    /**
     * Copy-on-write lets fireFeesUpdated iterate while listeners are added or removed on other
     * threads.
     */
    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

    FeeSubscription(Session session, InstanceHolder<Session, FeeSubscription> holder) {
        super(session, holder,true);
        log.debugCall("<init>", session);
        _subscription = new TableSubscription<FeePK, Fee, FeeDelta>(FeeQuery.TRUE, Integer.MAX_VALUE) {
            public void clientTaskStateChanged(int oldState, int newState) {
                // The subscription is started inside the constructor, so the callback waits for
                // initialization before it touches any fields.
                FeeSubscription.this.waitUntilFullyInitialized();
                // state 4: subscription is live
                if (newState == 4) {
                    FeeSubscription.this.reloadMappings();
                } else if (oldState == 4) {
                    // Leaving the live state only clears freshness; the last loaded snapshots stay
                    // readable.
                    FeeSubscription.this.setFresh(false);
                }
            }
        };
        // Runs last, after _subscription has been assigned, so callbacks never find it null.
        session.execute(_subscription, Integer.MAX_VALUE);
    }

    public void disconnect() {
        log.debugCall("disconnect");
        _subscription.disconnect();
        // Stops the table subscription before the singleton's own disconnect logic runs.
        super.disconnect();
    }

    public Session getSession() {
        return getInstanceKey();
    }

    public void addPerishableListener(Perishable.Listener listener) {
        super.addPerishableListener(listener);
        setAllowsGC(false);
    }

    public void removePerishableListener(Perishable.Listener listener) {
        super.removePerishableListener(listener);
        // GC stays disabled while either a fee Listener or a perishable listener remains
        // registered.
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    @SuppressWarnings("unchecked")
    void reloadMappings() {
        log.debugCall("reloadMappings");
        Map<FeePK, Fee> resultMap = _subscription.getResultMap();
        // The new index is built outside the lock. For example, fees f1 and f2 paid by node 7 and
        // f3 by node 9 give {7:[f1,f2], 9:[f3]}.
        MutableLongTreeMap<ImmutableList<Fee>>valuesByNode = MutableLongTreeMap.newInstance();
        for (Fee fee : resultMap.values()) {
            long node = fee.getPayingNode().longValue();
            ImmutableList<Fee> oldList = valuesByNode.get(node, ImmutableList.<Fee>empty());
            valuesByNode.put(node, oldList.withAdd(fee));
        }

        boolean oldFresh;
        final Iterator<LongTreeMap.EntryPair<ImmutableList<Fee>, ImmutableList<Fee>>> diffIter;
        // The diff against the old node map is taken and both snapshots are swapped in one locked
        // step, so readers never see a key map and node map from different loads.
        synchronized (this) {
            oldFresh = isFresh();
            diffIter = _valuesByNode.diffIterator(valuesByNode);
            // Copies the result map, so later subscription updates cannot change _valuesByKey
            // between reloads.
            _valuesByKey = new HashMap<FeePK, Fee>(resultMap);
            _valuesByNode = valuesByNode.immutableClone();
         }
        // Freshness changes only on a stale-to-fresh transition and outside the lock.
        if (!oldFresh) {
            setFresh(true);
        }

        // No changed nodes fires nothing, exactly one fires that node, and two or more fire null.
        // Listeners run on the calling thread.
        if (!diffIter.hasNext()) {
            log.debug("reloadMappings: no change");
        } else {
            LongTreeMap.EntryPair<ImmutableList<Fee>, ImmutableList<Fee>> changedNodePair = diffIter.next();
            if (diffIter.hasNext()) {
                log.debug("reloadMappings: multiple nodes have changed");
                fireFeesUpdated(null);
            } else {
                // Turns the long map key back into the int node id that NodePK.get expects.
                int changedNodeID = NodePK.lockOrderMinor(changedNodePair.getKey());
                log.debug("reloadMappings: only node #" + changedNodeID + " has changed");
                fireFeesUpdated(NodePK.get(changedNodeID));
            }
        }
    }

    /**
     * Returns the fee with the given pk, or
     * <tt>null</tt> if the fee does not exist.
     */
    public synchronized Fee getFee(FeePK feePK) {
        // Returns null until the first reload has filled the key map.
        return _valuesByKey.get(feePK);
    }

    /**
     * Returns the fees that are applicable to the given deal.
     */
    public synchronized Collection<Fee> getApplicableFees(
        EndpointDealEvent dealEvent, 
        DecimalValue nodeDayVolume,
        DecimalValue nodeMonthVolume,
        DecimalValue userDayVolume, 
        DecimalValue userMonthVolume, 
        Collection<String> messages)
    {
        ImmutableList<Fee> result = ImmutableList.empty();
        // A null deal yields an empty list. Otherwise messages must be non-null, since both the
        // fallback and matches may add to it.
        if (dealEvent == null) return result;
        // Looks up by the deal's perspective node against paying-node keys. A missing node returns
        // the EXAMPLE_FEES object itself, which the identity check below detects.
        ImmutableList<Fee> nodeFees = _valuesByNode.get(dealEvent.getPerspectiveNode().longValue(), EXAMPLE_FEES);
        if (nodeFees == EXAMPLE_FEES) {
            messages.add("Using Example Fees");
        }
        for (Fee fee : nodeFees) {
            if (matches(fee, dealEvent, nodeDayVolume, nodeMonthVolume, userDayVolume, userMonthVolume, messages)) {
                result = result.withAdd(fee);
            }
        }
        return result;
    }

    /**
     * Reads the live subscription map, not the reloadMappings snapshot, and must be called from
     * the session's thread model.
     */
    public Map<FeePK, Fee> getResultMap() {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        return _subscription.getResultMap();
    }

    /**
     * @param mask a value indicating which delta fields to consider
     *             in determining whether the current update represents a real change.
     */
    public boolean isChanging(long mask) {
        getSession().getThreadModel().verifyInThreadModel();
        waitUntilFullyInitialized();
        // Any insert or removal counts as a change, whatever the mask.
        if (_subscription.getInsertMap() != null || _subscription.getRemoveSet() != null) return true;

        // A delta counts only if its changed bits overlap the mask: mask 0b0110 and changed 0b0100
        // give true, and mask 0 ignores deltas entirely.
        if (mask != 0L && _subscription.getDeltaMap() != null) {
            for (FeeDelta feeDelta : _subscription.getDeltaMap().values()) {
                if ((feeDelta.getChanged() & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addListener(Listener listener) {
        _listeners.add(listener);
        setAllowsGC(false);
    }
    
    /**
     * The listener is registered first, then a single null-node callback is queued on the session
     * through invokeLater.
     */
    public void addAndFireListener(final Listener newListener) {
    	addListener(newListener);
    	getSession().invokeLater(new Runnable() {
    		public void run() {
    			newListener.feesUpdated(FeeSubscription.this, null);
    		}
    	});
    }

    public void removeListener(Listener listener) {
        _listeners.remove(listener);
        setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
    }

    void fireFeesUpdated(NodePK node) {
        log.debugCall("fireFeesUpdated");
        // A RuntimeException from one listener is handed to ExceptionUtil, and the remaining
        // listeners still run.
        for (Listener listener : _listeners) {
            try {
                listener.feesUpdated(this, node);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
    }

    private boolean matches(Fee fee, EndpointDealEvent dealEvent,
        DecimalValue nodeDayVolume,
        DecimalValue nodeMonthVolume,
        DecimalValue userDayVolume,
        DecimalValue userMonthVolume,
        Collection<String> messages)
    {
        // The valid window is half-open: a fee matches at exactly its start time but not at
        // exactly its end time.
        if (fee.getStartTime() > dealEvent.getTransactionTime()) return false;
        if (fee.getEndTime() <= dealEvent.getTransactionTime()) return false;
        // An unknown deal user does not reject a user-specific fee; it only adds a message.
        if (fee.getPayingUser() != null) {
            if (dealEvent.getUserValue() == null) {
                messages.add("Unable to determine user");
            } else if (!dealEvent.getUserValue().getPK().equals(fee.getPayingUser())) {
                return false;
            }
        }
        // Each property can only reject the fee, and a fee that no property rejects matches.
        for (Map.Entry<String, String> entry : fee.getFeeProperties().entrySet()) {
            try {
                // A key that is not a FeeProperty name throws here. An unparsable number in new
                // DecimalValue(value) also throws. Either way the catch adds a message and skips
                // the property without rejecting the fee.
                FeeProperty property = FeeProperty.valueOf(entry.getKey());
                String value = entry.getValue().trim();
                switch (property) {
                    case MATCH_SYMBOL:
                        if (!matchesOneOf(dealEvent.getDealValue().getSymbol(), COMMA_SPLIT_PATTERN.split(value))) {
                            return false;
                        }
                        break;
                        
                    case MATCH_CCY1:
                        if (!matchesOneOf(dealEvent.getAmountCurrency().getName(), COMMA_SPLIT_PATTERN.split(value))) {
                            return false;
                        }
                        break;
                        
                    case MATCH_CCY2:
                        if (!matchesOneOf(dealEvent.getCounterCurrency().getName(), COMMA_SPLIT_PATTERN.split(value))) {
                            return false;
                        }
                        break;
                        
                    // The taker-only and maker-only rules test only the aggressor flag; the
                    // property's value is ignored.
                    case MATCH_TAKER_ONLY:
                        if (!dealEvent.isAggressor()) {
                            return false;
                        }
                        break;
                        
                    case MATCH_MAKER_ONLY:
                        if (dealEvent.isAggressor()) {
                            return false;
                        }
                        break;
                        
                    case MATCH_LOGIN:
                        if (dealEvent.getUserValue() == null) {
                            messages.add("Unable to determine user");
                        } else if (!matchesOneOf(dealEvent.getUserValue().getLoginName(), COMMA_SPLIT_PATTERN.split(value))) {
                            return false;
                        }
                        break;
                        
                    // MIN bounds are inclusive and MAX bounds exclusive: MIN=100 with MAX=200
                    // accepts 100 up to just below 200.
                    case MATCH_NODE_DAY_VOLUME_MIN:
                        if (nodeDayVolume == null) {
                            messages.add("Daily volume for node not available");
                        } else if (nodeDayVolume.compareTo(new DecimalValue(value)) < 0) {
                            return false;
                        }
                        break;
                        
                    case MATCH_USER_DAY_VOLUME_MIN:
                        if (userDayVolume == null) {
                            messages.add("Daily volume for user not available");
                        } else if (userDayVolume.compareTo(new DecimalValue(value)) < 0) {
                            return false;
                        }
                        break;

                    case MATCH_NODE_DAY_VOLUME_MAX:
                        if (nodeDayVolume == null) {
                            messages.add("Daily volume for node not available");
                        } else if (nodeDayVolume.compareTo(new DecimalValue(value)) >= 0) {
                            return false;
                        }
                        break;
                        
                    case MATCH_USER_DAY_VOLUME_MAX:
                        if (userDayVolume == null) {
                            messages.add("Daily volume for user not available");
                        } else if (userDayVolume.compareTo(new DecimalValue(value)) >= 0) {
                            return false;
                        }
                        break;

                    case MATCH_NODE_MONTH_VOLUME_MIN:
                        if (nodeMonthVolume == null) {
                            messages.add("Month-to-date volume for node not available");
                        } else if (nodeMonthVolume.compareTo(new DecimalValue(value)) < 0) {
                            return false;
                        }
                        break;
                        
                    case MATCH_USER_MONTH_VOLUME_MIN:
                        if (userMonthVolume == null) {
                            messages.add("Month-to-date volume for user not available");
                        } else if (userMonthVolume.compareTo(new DecimalValue(value)) < 0) {
                            return false;
                        }
                        break;

                    case MATCH_NODE_MONTH_VOLUME_MAX:
                        if (nodeMonthVolume == null) {
                            messages.add("Month-to-date volume for node not available");
                        } else if (nodeMonthVolume.compareTo(new DecimalValue(value)) >= 0) {
                            return false;
                        }
                        break;

                    case MATCH_USER_MONTH_VOLUME_MAX:
                        if (userMonthVolume == null) {
                            messages.add("Month-to-date volume for user not available");
                        } else if (userMonthVolume.compareTo(new DecimalValue(value)) >= 0) {
                            return false;
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                messages.add("Invalid fee property " + entry.getKey());
            }
        }
        return true;
    }

    /**
     * Exact, case-sensitive comparison against each split piece.
     */
    private boolean matchesOneOf(String str, String[] array) {
        for (String arrayElem : array) {
            if (str.equals(arrayElem)) return true;
        }
        return false;
    }
}
