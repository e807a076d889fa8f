/*
 * Keeps one valuation per session that converts between currencies using a live subscription to
 * the time series named FedG5. Updates arrive through WeakHandler, which loads each currency-pair
 * series into _valuesBySymbol keyed by time, deletes removed points, and toggles the fresh flag;
 * processUpdates fires availability and rate-change events for both directions of a pair. Rate
 * queries go through IntermediateValuationUtil with a callback onto getDirectRate, which finds the
 * stored pair or its inverse and picks the point nearest a day's noon. Current rates pass
 * Day.MAX_VALUE, while PriorMonthValuation pins a chosen day.
 */
package com.tallero.util;

import com.tallero.ts.TimeSeries;
import com.tallero.ts.TimeSeriesDelta;
import com.tallero.ts.TimeSeriesPK;
import com.tallero.ts.TimeSeriesQuery;
import com.tallero.utilx.IntermediateValuationUtil;
import com.sydatro.client.ClientTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.log.LoggingContext;
import com.sydatro.map.LongTreeMap;
import com.sydatro.map.MutableLongTreeMap;
import com.sydatro.map.MutableLongTreeSet;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Currency conversion based on FedG5 rates.
 */
public class FedG5Valuation
    extends AbstractValuationSingleton<Session, FedG5Valuation>
{
    private static final LoggingContext log =
        LoggingContext.Factory.create(FedG5Valuation.class);
    
    /**
     * Creates the instance for a session on demand; getInstance() with no argument uses
     * Session.getInstance() as the key.
     */
    private static final AbstractWeakSingleton.InstanceHolder<Session, FedG5Valuation> 
        singletonHolder = new AbstractWeakSingleton.InstanceHolder<Session, FedG5Valuation>() {
            protected FedG5Valuation newInstance(
                Session session,
                AbstractWeakSingleton.InstanceHolder<Session, FedG5Valuation> holder) {
                return new FedG5Valuation(session, this);
        }
    };
    
    public static FedG5Valuation getInstance(Session session) {
        return singletonHolder.getInstance(session);
    }

    public static FedG5Valuation getInstance() {
        return singletonHolder.getInstance(Session.getInstance());
    }
    
    private final TableSubscription<TimeSeriesPK, TimeSeries, TimeSeriesDelta> _tsSubscription;
    /**
     * Direct lookups for the current rates pass Day.MAX_VALUE, so headMapLastEntry in
     * getDirectRate picks the latest stored point of the pair.
     */
    private final IntermediateValuationUtil.Callback _directRateCallback = new IntermediateValuationUtil.Callback() {
        public DecimalValue getRate(Currency from, Currency to, DecimalValue amt) {
            return getDirectRate(from, to, Day.MAX_VALUE);
        }
    };
    /**
     * Maps a currency-pair symbol to its series points keyed by getTime0. A symbol is present only
     * while it holds at least one point, because processUpdates stores a point right after
     * creating a map and processRemoves drops emptied maps.
     */
    private final Map<String, MutableLongTreeMap<TimeSeries>> _valuesBySymbol = new HashMap<String, MutableLongTreeMap<TimeSeries>>();

    private static final DecimalValue IDENTITY_RATE = DecimalValue.ONE_IDENTITY_UNITS;

    private FedG5Valuation(Session session, AbstractWeakSingleton.InstanceHolder<Session, FedG5Valuation> holder) {
        super(session, holder);
        log.debugCall("<init>");
        
        // The listener holds this valuation only weakly, so the subscription does not keep it
        // reachable; once the reference is cleared, WeakHandler unregisters itself.
        WeakHandler listener = new WeakHandler(new WeakReference<FedG5Valuation>(this));
        Query query = TimeSeriesQuery.seriesName().isEqual("FedG5");
        _tsSubscription = new TableSubscription<TimeSeriesPK, TimeSeries, TimeSeriesDelta>(
            query,
            Integer.MAX_VALUE);
        _tsSubscription.addClientTaskListener(listener);
        session.execute(_tsSubscription, Integer.MAX_VALUE);
    }

    // override
    public void disconnect() {
        _tsSubscription.disconnect();
        super.disconnect();
    }

    public Session getSession() {
        // The session is the singleton's key, so the instance key is the session.
        return getInstanceKey();
    }
    
    /**
     * Returns {@link BasicValuation} using the rates nearest to the
     * specified day.
     * @return new instance
     */
    public BasicValuation getPriorMonthValuation(Day day) {
        return new PriorMonthValuation(this, day);
    }
    
    final void processUpdates(Map<TimeSeriesPK, TimeSeries> updateMap) {
        for (TimeSeries ts : updateMap.values()) {
            String symbol = ts.getSymbol();
            if (!SymbolUtil.isCurrencyPairSymbol(symbol)) {
                continue;
            }
            
            Currency ccy1 = SymbolUtil.getFirstCurrencyOf(symbol);
            Currency ccy2 = SymbolUtil.getSecondCurrencyOf(symbol);
            
            // Availability is checked before the point is stored, so the availability events below
            // fire only when the pair first appears in either order.
            boolean ccy1ccy2Before = isDirectRateAvailable(ccy1, ccy2);
            
            MutableLongTreeMap<TimeSeries> values = _valuesBySymbol.get(symbol);
            if (values == null) {
                values = MutableLongTreeMap.newInstance();
                _valuesBySymbol.put(symbol, values);
            }
            
            values.put(ts.getTime0(), ts);
            
            if (!ccy1ccy2Before) {
                fireRateAvailabilityChanged(ccy1, ccy2, true);
                fireRateAvailabilityChanged(ccy2, ccy1, true);
            }
            
            // Rate-change events go out in both directions on every update, whether or not the
            // pair was new.
            fireRatesChanged(ccy1, ccy2);
            fireRatesChanged(ccy2, ccy1);
        }
    }
    
    /**
     * For each symbol, collects the times whose point's primary key is in removeSet and deletes
     * them after the scan, so the map is not changed while it is being iterated. A symbol left
     * with no points is dropped through the iterator, and no events are fired here.
     */
    final void processRemoves(Set<TimeSeriesPK> removeSet) {
        Iterator<Map.Entry<String, MutableLongTreeMap<TimeSeries>>> it = 
            _valuesBySymbol.entrySet().iterator();
        while(it.hasNext()) {
            MutableLongTreeMap<TimeSeries> ts = it.next().getValue();
            MutableLongTreeSet keys = new MutableLongTreeSet();
            for (LongTreeMap.Entry<TimeSeries> ent : ts.entrySet()) {
                if (removeSet.contains(ent.getValue().getPK())) {
                    keys.add(ent.getKey());
                }
            }
            
            ts.removeAll(keys);
            
            if (ts.size() == 0) {
                it.remove();
            }
        }
    }
    
    public Collection<String> getAvailableCcyPairs() {
        HashSet<String> ret = new HashSet<String>();
        
        for (String symbol : _valuesBySymbol.keySet()) {
            ret.add(symbol);
            // Each stored pair is offered in both directions, since getDirectRate can invert it.
            ret.add(SymbolUtil.getInverseSymbol(symbol));
        }
        
        return ret;
    }
    
    public boolean isRateAvailable(Currency from, Currency to) {
        return isRateAvailable(from, to, false);
    }
    
    public boolean isRateAvailable(Currency from, Currency to, boolean history) {
        getSession().getThreadModel().verifyInThreadModel();
        
        return getRateNonDirectional(from, to) != null;
    }
    
    private boolean isDirectRateAvailable(Currency from, Currency to) {
        // Only pairs held directly, in either order, count here; a currency paired with itself
        // always does.
        return from.equals(to) ||
               _valuesBySymbol.containsKey(SymbolUtil.toSymbol(from, to)) ||
               _valuesBySymbol.containsKey(SymbolUtil.toSymbol(to, from));
    }
        
    public DecimalValue getRateNonDirectional(Currency from, Currency to) {
        getSession().getThreadModel().verifyInThreadModel();

        // Reads _valuesBySymbol only after the thread-model check, then lets
        // IntermediateValuationUtil query direct rates through _directRateCallback.
        return IntermediateValuationUtil.getRate(_directRateCallback, from, to, null);
    }
    
    final DecimalValue getDirectRate(Currency from, Currency to, Day date) {
        if (from.equals(to)) {
            return IDENTITY_RATE;
        }
        
        boolean inverted = false;
        
        // The pair is looked up as from-to first and then as to-from, and only the second case
        // marks the result for inversion. Example: USD to EUR with only EURUSD stored at 1.25
        // returns its inverse, 0.8.
        MutableLongTreeMap<TimeSeries> values = _valuesBySymbol.get(SymbolUtil.toSymbol(from, to));
        if (values == null) {
            values = _valuesBySymbol.get(SymbolUtil.toSymbol(to, from));
            inverted = true;
        }
        
        if (values == null) {
            return null;
        }
        
        // latest value at or before noon of the day, else the earliest after it
        LongTreeMap.Entry<TimeSeries> ent = values.headMapLastEntry(date.getTimeNoonUTC());
        if (ent == null) {
            ent = values.tailMapFirstEntry(date.getTimeNoonUTC());
        }
        
        if (ent == null) {
            return null;
        }
            
        DecimalValue rate = new DecimalValue(ent.getValue().getRawData());
        if (rate == null) {
            return null;
        }
        
        return inverted ? rate.inverse() : rate; 
    }
    
    private static class WeakHandler implements ClientTask.Listener {
        private final WeakReference<FedG5Valuation> _modelRef;
        
        WeakHandler(WeakReference<FedG5Valuation> ref) {
            _modelRef = ref;
        }
        
        @SuppressWarnings("unchecked") 
        public void clientTaskStateChanged(ClientTask task, int oldState, int newState) {
            // A cleared reference means the valuation was collected, so the handler detaches
            // itself from the task instead of forwarding to it.
            FedG5Valuation model = _modelRef.get();
            if (model == null) {
                task.removeClientTaskListener(this);
            } else {
                TableSubscription<TimeSeriesPK, TimeSeries, TimeSeriesDelta> subscription =
                    (TableSubscription<TimeSeriesPK, TimeSeries, TimeSeriesDelta>)task;
                
                // state 4: the subscription is delivering results
                if (newState == 4) {
                    // On entering state 4, the full result map is loaded and the valuation is
                    // marked fresh. While the task stays in state 4, only the insert, update and
                    // remove deltas that are present are applied, with updates before removes.
                    if (oldState != 4) {
                        model.setFresh(true);
                        model.processUpdates(subscription.getResultMap());
                    } else {
                        if (subscription.getInsertMap() != null) {
                            model.processUpdates(subscription.getInsertMap());
                        }
                        
                        if (subscription.getUpdateMap() != null) {
                            model.processUpdates(subscription.getUpdateMap());
                        }
                        
                        if (subscription.getRemoveSet() != null) {
                            model.processRemoves(subscription.getRemoveSet());
                        }
                    }
                } else {
                    // Leaving state 4 for any other state marks the rates as not fresh; the stored
                    // values are kept.
                    if (oldState == 4) {
                        if (newState != 4) {
                            model.setFresh(false);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Valuation pinned to one day: every direct lookup that IntermediateValuationUtil makes
     * through getRate uses _day instead of Day.MAX_VALUE, while isRateAvailable is answered by the
     * parent.
     */
    private static class PriorMonthValuation 
        implements BasicValuation, IntermediateValuationUtil.Callback
    {
        private final FedG5Valuation _parent;
        private final Day _day;
        
        PriorMonthValuation(FedG5Valuation parent, Day day) {
            _parent = parent;
            _day = day;
        }
        
        public boolean isRateAvailable(Currency from, Currency to) {
            return _parent.isRateAvailable(from, to);
        }
        
        public DecimalValue getRateNonDirectional(Currency from, Currency to) {
            return IntermediateValuationUtil.getRate(this, from, to, null);
        }
        
        public DecimalValue getRate(Currency from, Currency to, DecimalValue amt) {
            return _parent.getDirectRate(from, to, _day);
        }
    }
}
