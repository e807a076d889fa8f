package com.tallero.util;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.holiday.HolidayTableMgr;
import com.tallero.room.Room;
import com.sydatro.client.Session;
import com.sydatro.gui.Perishable;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.ExceptionUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One calendar per session, fed by the holiday table, room and currency pair subscriptions. State
 * changes reach listeners only through fireCallbacks, which runs via the session's invokeLater.
 */
public class TradingCalendar extends AbstractWeakSingleton<Session, TradingCalendar> {
    private final LoggingContext log = LoggingContext.Factory.create(getClass());

    public static final String SPOT = "SPOT";
    // Redirect to TradingSessionUtil
    public static final Set<String> TENOR_NAMES = TradingSessionUtil.TENOR_NAMES;
    public static final Set<String> CANONICAL_TENOR_NAMES = TradingSessionUtil.CANONICAL_TENOR_NAMES;


    // Property name for tradeDay
    public static final String TRADE_DAY_PROPERTY = "tradeDay";

    // Property name for nzReferenceDay (populated from the room with the Kiwi trading session rule)
    public static final String NZ_REFERENCE_DAY_PROPERTY = "nzReferenceDay";

    // Property name for nextRollTime
    public static final String NEXT_ROLL_TIME_PROPERTY = "nextRollTime";

    // Property name for holidayTableMgr
    public static final String HOLIDAY_TABLE_MGR_PROPERTY = "holidayTableMgr";

    // Property name for daysToSpot (change event fired when the currency pair data may have changed)
    public static final String DAYS_TO_SPOT_PROPERTY = "daysToSpot";

    // Property name for currencyPairKeys
    public static final String CURRENCY_PAIR_KEYS_PROPERTY = "currencyPairKeys";

    // Property name for currencyPairNames
    public static final String CURRENCY_PAIR_NAMES_PROPERTY = "currencyPairNames";

    private static final InstanceHolder<Session, TradingCalendar> singletonHolder =
            new InstanceHolder<Session, TradingCalendar>() {
                // Called by the holder to create the single instance for a session key. The holder
                // is passed so the instance is tied to it.
                protected TradingCalendar newInstance(Session key, InstanceHolder<Session, TradingCalendar> holder) {
                    return new TradingCalendar(key, this);
                }
            };

    public static TradingCalendar getInstance(Session session) {
        return singletonHolder.getInstance(session);
    }

    /**
     * Uses the default session, so it returns the same instance as
     * getInstance(Session.getInstance()).
     */
    public static TradingCalendar getInstance() {
        return getInstance(Session.getInstance());
    }

    private final HolidayTableMgr _holMgr;
    private final RoomSubscription _roomSubscription;
    private final CurrencyPairSubscription _ccypairSubscription;

    boolean _pendingFresh;
    boolean _pendingHolidaysChanged;
    boolean _pendingDaysToSpotChanged;
    Set<CurrencyPairPK> _pendingCurrencyPairKeys;
    Set<String> _pendingCurrencyPairNames;
    Day _pendingTradeDay;
    Day _pendingNZReferenceDay;
    private Runnable _notifier;
    private Set<CurrencyPairPK> _currencyPairKeys;
    private Set<String> _currencyPairNames;
    private Day _tradeDay;
    private Day _nzReferenceDay;
    private long _nextRollTime;

    /**
     * Bridges all four source callbacks into the pending fields of the calendar. Once the calendar
     * has been collected, every callback is a no-op.
     */
    private static class WeakListener
            implements Perishable.Listener,
                       HolidayTableMgr.Listener,
                       RoomSubscription.Listener,
                       CurrencyPairSubscription.Listener {
        private final WeakReference<TradingCalendar> _calRef;
        private int _nonFreshCount;

        WeakListener(TradingCalendar cal) {
            _calRef = new WeakReference<TradingCalendar>(cal);
        }

        /**
         * A source that is already stale when attached counts toward the stale total from the
         * start. Later transitions are then balanced against it.
         */
        void attachPerishableListener(Perishable p) {
            if (!p.isFresh()) {
                _nonFreshCount++;
            }
            p.addPerishableListener(this);
        }

        public void perishableStateChanged(Perishable source, boolean fresh, boolean invalid) {
            // Each state change moves the count by one, so this assumes sources only report real
            // transitions. For example, with two of three sources stale at attach time the count
            // starts at 2, and two fresh reports bring it to 0. Only then does the calendar see
            // itself as fresh.
            _nonFreshCount = _nonFreshCount + (fresh ? -1 : 1);
            TradingCalendar cal = _calRef.get();
            if (cal != null) {
                cal._pendingFresh = _nonFreshCount == 0;
                cal.updateState();
            }
        }

        public void holidayTableChanged(HolidayTableMgr holMgr) {
            TradingCalendar cal = _calRef.get();
            if (cal != null) {
                cal._pendingHolidaysChanged = true;
                cal.updateState();
            }
        }

        public void currencyPairsUpdated(CurrencyPairSubscription src) {
            TradingCalendar cal = _calRef.get();
            if (cal != null) {
                // The first branch replaces keys and names and also marks days to spot. The second
                // only marks days to spot. A source that reports both is handled by the first
                // branch alone.
                if (src.isChanging(0L)) {
                    cal._pendingCurrencyPairKeys = src.getKeys();
                    cal._pendingCurrencyPairNames = src.getNames();
                    
                    // Days to spot are reported as changed together with the keys and names
                    cal._pendingDaysToSpotChanged = true;
                    cal.updateState();
                     
                } else if (src.isChanging(8L)) {
                    cal._pendingDaysToSpotChanged = true;
                    cal.updateState();
                }
            }
        }

        public void roomDataChanged(RoomSubscription src) {
            final TradingCalendar cal = _calRef.get();
            // With no rooms at all, the pending days are left untouched and no run is queued.
            if (cal == null || src.getRooms() == null) {
                return;
            }

            Day nyTrd = null;
            Day sydTrd = null;
            
            // Iterate over the rooms in the subscription
            for (Room r : src.getRooms().values()) {
                
                // The first room with the rule wins, and later rooms with the same rule are
                // ignored. The rule strings must match the one passed in getNZReferenceDay(long).
                if (nyTrd == null && "bus: NewYork".equals(r.getTradingSessionRule())) {
                    nyTrd = Day.get(r.getTradingSessionTime());
                }
                
                if (sydTrd == null && "bus: Kiwi".equals(r.getTradingSessionRule())) {
                    sydTrd = Day.get(r.getTradingSessionTime());
                }
                
                // If we've found both trading sessions then no point checking anymore rooms
                if (nyTrd != null && sydTrd != null) break;
            }

            // Fall back to the corrected session clock when no room carries the rule
            cal._pendingTradeDay = nyTrd != null ? nyTrd : cal.getTradeDay(System.currentTimeMillis() + cal.getSession().getTimeMilliCorrection());
            // If no room carries the Kiwi rule, the NZ reference day falls back to the same
            // corrected session clock as the trade day.
            cal._pendingNZReferenceDay = sydTrd != null ? sydTrd : cal.getNZReferenceDay(System.currentTimeMillis() + cal.getSession().getTimeMilliCorrection());
            cal.updateState();
        }
    }

    public static interface Listener {
        void tradingCalendarChanged(TradingCalendar source);
    }

    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Sources hold only this weak wrapper, so their registration alone does not keep the calendar
     * reachable. Only the listeners registered on the calendar itself block collection.
     */
    private final WeakListener _weakListener = new WeakListener(this);
    private final PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Constructs a TradingCalendar for the specified session
     *
     * @param session session for which this instance is to be constructed. May not be <code>null</code>.
     */
    public TradingCalendar(Session session) {
        // Passes no holder, so this instance is separate from the one returned by getInstance.
        this(session, null);
    }

    /**
     * Constructs a TradingCalendar for the specified session and instance holder
     *
     * @param session session for which this instance is to be constructed. May not be <code>null</code>.
     * @param holder holder used to obtain this TradingCalendar instance via <code>getInstance</code>
     */
    protected TradingCalendar(Session session, InstanceHolder<Session, TradingCalendar> holder) {
        super(session, holder, true);
        log.debugCall("<init>", session);

        _holMgr = HolidayTableMgr.getInstance(session);
        _roomSubscription = RoomSubscription.getInstance(session);
        _ccypairSubscription = CurrencyPairSubscription.getInstance(session);

        // Perishable listeners are attached first so the stale count is settled before the room
        // and currency pair listeners are added below and start feeding pending values.
        _weakListener.attachPerishableListener(_holMgr);
        _weakListener.attachPerishableListener(_roomSubscription);
        _weakListener.attachPerishableListener(_ccypairSubscription);
        _pendingFresh = _weakListener._nonFreshCount == 0;
        _holMgr.addHolidayTableMgrListener(_weakListener);
        // Any callbacks raised here only set pending fields and queue a run through updateState.
        // fireCallbacks never runs inside this constructor.
        _roomSubscription.addAndFireListener(_weakListener);
        _ccypairSubscription.addAndFireListener(_weakListener);
    }

    /**
     * Disconnects this TradingCalendar instance
     */
    @Override
    public synchronized void disconnect() {
        log.debugCall("disconnect");
        // The holiday table manager is disconnected here, as well as unsubscribed from.
        _holMgr.disconnect();
        _holMgr.removeHolidayTableMgrListener(_weakListener);
        _roomSubscription.removeListener(_weakListener);
        _ccypairSubscription.removeListener(_weakListener);
        super.disconnect();
    }

    /**
     * Returns the session for which this instance obtains data
     *
     * @return session for which this instance obtains data
     */
    public Session getSession() {
        return getInstanceKey();
    }

    /**
     * Returns the HolidayTableMgr on which this instance is based
     *
     * @return HolidayTableMgr on which this instance is based
     */
    public HolidayTableMgr getHolidayTableMgr() {
        return _holMgr;
    }

    /**
     * Returns the CurrencyPairSubscription on which this instance is based
     *
     * @return CurrencyPairSubscription on which this instance is based
     */
    public CurrencyPairSubscription getCurrencyPairSubscription() {
        return _ccypairSubscription;
    }

    /**
     * Returns the current set of keys of the supported set of currency pairs
     *
     * @return current set of keys of the supported set of currency pairs
     */
    public Set<CurrencyPairPK> getCurrencyPairKeys() {
        return _ccypairSubscription.getKeys();
    }

    /**
     * Returns the current set of names of the supported set of currency pairs
     *
     * @return current set names of the supported set of currency pairs
     */
    public Set<String> getCurrencyPairNames() {
        return _ccypairSubscription.getNames();
    }

    /**
     * Returns the number of days to spot for the specified currency pair
     *
     * @param currencyPairKey key of the currency pair
     * @return number of days to spot for the specified currency pair, or Integer.MAX_VALUE if the key is not in the
     * supported set of currency pairs.
     */
    public int getDaysToSpot(CurrencyPairPK currencyPairKey) {
        final CurrencyPair cp = _ccypairSubscription.getCurrencyPair(currencyPairKey);
        // Integer.MAX_VALUE is the sentinel for an unknown pair. Callers that add it to a day
        // count would overflow.
        return cp == null ? Integer.MAX_VALUE : cp.getDaysToSpot();
    }

    /**
     * Adds a listener for receiving notification of changes to this TradingCalendar instance's state
     * <p>
     * A strong reference to the listener is maintained. Therefore, it is recommended to <code>removeListener</code>
     * after the listener is no longer used, to prevent a memory leak.
     * </p>
     * <p>
     * While at least one listener is registered, this TradingCalendar will not be reclaimed by
     * the garbage collector.
     * </p>
     *
     * @param listener listener for receiving notification of changes to this instance's state
     */
    public void addListener(Listener listener) {
        _listeners.add(listener);
        // Any single listener of any kind pins the calendar. Only the remove methods can release
        // it again.
        setAllowsGC(false);
    }

    /**
     * Adds a listener for receiving notification of changes to this TradingCalendar instance's state, and updates the
     * listener with the current state if this instance is fresh
     * <p>
     * A strong reference to the specified listener is maintained. Therefore, it is recommended to call
     * <code>removeListener</code> after the listener is no longer used, to prevent a memory leak.
     * </p>
     * <p>
     * While at least one listener is registered, this TradingCalendar will not be reclaimed by
     * the garbage collector.
     * </p>
     *
     * @param listener listener for receiving notification of changes to this instance's state
     */
    public void addAndUpdateListener(Listener listener) {
        _listeners.add(listener);
        if (isFresh()) {
            // The immediate update runs on the caller's thread, not the session thread, and only
            // while the calendar is fresh.
            listener.tradingCalendarChanged(this);
        }
        setAllowsGC(false);
    }

    /**
     * Removes a listener that has been added with addListener
     *
     * @param listener the listener to remove
     */
    public void removeListener(Listener listener) {
        _listeners.remove(listener);
        recomputeAllowsGC();
    }

    /**
     * Adds the specified property change listener to receive change notifications
     * <p>
     * A strong reference to the listener is maintained. Therefore, it is recommended to
     * <code>removePropertyChangeListener</code> after the listener is no longer used,
     * to prevent a memory leak.
     * </p>
     * <p>
     * While at least one property change listener is registered, this TradingCalendar will not be reclaimed by
     * the garbage collector.
     * </p>
     *
     * @param listener property change listener to add. May not be <code>null</code>.
     * @see #addPropertyChangeListener(String, PropertyChangeListener)
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.addPropertyChangeListener(listener);
        setAllowsGC(false);
    }

    /**
     * Removes the specified property change listener
     *
     * @param listener listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(listener);
        recomputeAllowsGC();
    }

    /**
     * Adds the specified property change listener to receive change notifications of the named property
     * <p>
     * A strong reference to the listener is maintained. Therefore, it is recommended to
     * <code>removePropertyChangeListener</code> after the listener is no longer used,
     * to prevent a memory leak.
     * </p>
     * <p>
     * While at least one property change listener is registered, this TradingCalendar will not be reclaimed by
     * the garbage collector.
     * </p>
     *
     * @param propertyName name of the property for which to receive notification
     * @param listener property change listener to add. May not be <code>null</code>.
     * @see #addPropertyChangeListener(PropertyChangeListener)
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
        setAllowsGC(false);
    }

    /**
     * Removes a listener for receiving change notification of the named property
     *
     * @param propertyName name of property for which to stop receiving change notifications
     * @param listener listener to remove
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
        recomputeAllowsGC();
    }

    /**
     * Adds the state listener to this perishable object
     *
     * @param psl listener to add
     */
    @Override
    public void addPerishableListener(Perishable.Listener psl) {
        super.addPerishableListener(psl);
        setAllowsGC(false);
    }

    /**
     * Removes the specified state change listener
     *
     * @param psl listener to remove
     */
    @Override
    public void removePerishableListener(Perishable.Listener psl) {
        super.removePerishableListener(psl);
        recomputeAllowsGC();
    }

    /**
     * Collection is allowed again only when plain, property change and perishable listeners are
     * all gone. Removing one kind while another remains keeps the calendar pinned.
     */
    private void recomputeAllowsGC() {
        setAllowsGC(_listeners.isEmpty()
                && _propertyChangeSupport.getPropertyChangeListeners().length == 0
                && getPerishableListeners().isEmpty());
    }

    /**
     * Coalesces bursts of source events into one fireCallbacks run on the session's invokeLater
     * queue. While a notifier is pending, further calls only leave their pending fields and flags
     * for that run to pick up.
     */
    protected void updateState() {
        if (_notifier == null) {
            _notifier = new Runnable() {
                public void run() {
                    fireCallbacks();
                    _notifier = null;
                }
            };
            getSession().invokeLater(_notifier);
        }
    }

    protected void fireCallbacks() {
        log.debugCall("fireCallbacks");
        // A stale run marks the calendar not fresh and returns without clearing any pending value
        // or flag. Everything gathered so far is applied on the first run after all sources are
        // fresh again.
        if (!_pendingFresh) {
            setFresh(false);
            return;
        }

        waitUntilFullyInitialized();

        Set<CurrencyPairPK> nKeys;
        Set<String> nNames;
        Day nTradeDay;
        Day nNZReferenceDay;

        Set<CurrencyPairPK> cKeys;
        Set<String> cNames;
        Day cTradeDay;
        Day cNZReferenceDay;
        long cNextRollTime;
        long nextRollTime;

        // Copy new values to a local copy (the firing thread)
        nKeys = _pendingCurrencyPairKeys;
        nNames = _pendingCurrencyPairNames;
        nTradeDay = _pendingTradeDay;
        nNZReferenceDay = _pendingNZReferenceDay;

        // Synch updates of tradingCalendar state fields with getters
        synchronized (this) {
            cKeys = _currencyPairKeys;
            cNames = _currencyPairNames;
            cTradeDay = _tradeDay;
            cNZReferenceDay = _nzReferenceDay;
            cNextRollTime = _nextRollTime;

            _currencyPairKeys = nKeys;
            _currencyPairNames = nNames;
            _tradeDay = nTradeDay;
            _nzReferenceDay = nNZReferenceDay;

            // Compute the next roll time, don't do this if uninitialised
            nextRollTime = (_tradeDay == null) ? 0 : getNextRollTime(_tradeDay.getTimeNoonUTC());
            // The roll time is derived from the new trade day at noon UTC. It stays 0 while no
            // trade day is known, which is the value getNextRollTime documents for that case.
            _nextRollTime = nextRollTime;
        }
        // The calendar is marked fresh before any event is fired, so property listeners that query
        // it see the fresh state.
        setFresh(true);


        if (_pendingHolidaysChanged) {
            try {
                _propertyChangeSupport.firePropertyChange(HOLIDAY_TABLE_MGR_PROPERTY, null, _holMgr);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
            // Only the two flag-style changes are cleared after firing. A listener that throws
            // does not make them fire again.
            _pendingHolidaysChanged = false;
        }

        // Pending keys, names and days are never reset to null, so they are offered again on every
        // later run. PropertyChangeSupport drops an event whose old and new values are equal and
        // non-null, so listeners only hear of real changes.
        if (_pendingCurrencyPairKeys != null) {
            try {
                _propertyChangeSupport.firePropertyChange(CURRENCY_PAIR_KEYS_PROPERTY, cKeys, _pendingCurrencyPairKeys);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }

        if (_pendingCurrencyPairNames != null) {
            try {
                _propertyChangeSupport.firePropertyChange(CURRENCY_PAIR_NAMES_PROPERTY, cNames, _pendingCurrencyPairNames);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }

        if (_pendingDaysToSpotChanged) {
            try {
                // PropertyChangeSupport still fires when both values are null, so this event goes
                // out on every run where the flag is set. Listeners must re-read days to spot from
                // getDaysToSpot.
                _propertyChangeSupport.firePropertyChange(DAYS_TO_SPOT_PROPERTY, null, null);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
            _pendingDaysToSpotChanged = false;
        }
                
        // Both-null is skipped because PropertyChangeSupport would otherwise fire a null-to-null
        // trade day event before any room has supplied one.
        if (cTradeDay != null || _pendingTradeDay != null) {
            try {
                _propertyChangeSupport.firePropertyChange(TRADE_DAY_PROPERTY, cTradeDay, _pendingTradeDay);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }

        if (cNZReferenceDay != null || _pendingNZReferenceDay != null) {
            try {
                _propertyChangeSupport.firePropertyChange(NZ_REFERENCE_DAY_PROPERTY, cNZReferenceDay, _pendingNZReferenceDay);
            } catch (RuntimeException e) {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }

        try {
            // The longs are boxed, so equal values send no event. For example, two runs before any
            // trade day both give 0 and stay silent.
            _propertyChangeSupport.firePropertyChange(NEXT_ROLL_TIME_PROPERTY, cNextRollTime, nextRollTime);
        } catch (RuntimeException e) {
            ExceptionUtil.handleExceptionOrLog(e, log);
        }

        // Listener callbacks start only once a trade day is known. From then on they go out on
        // every fresh run, even when no value changed.
        if (_pendingTradeDay != null) {
            for (Listener listener : _listeners) {
                try {
                    listener.tradingCalendarChanged(this);
                } catch (RuntimeException e) {
                    ExceptionUtil.handleExceptionOrLog(e, log);
                }
            }
        }
    }

    /**
     * Returns whether this TradingCalendar is ready and may be used
     * <p>
     * Returns <code>true</code> once a trade day has been determined.
     * </p>
     *
     * @return whether this TradingCalendar is ready and may be used
     */
    public synchronized boolean isReady() {
        // Readiness depends only on the trade day. The NZ reference day and currency pairs may
        // still be unset.
        return _tradeDay != null;
    }

    /**
     * Returns the current trading day
     * <p>
     * May be <code>null</code>.
     * </p>
     *
     * @return the current trading day
     * @see #isReady
     */
    public synchronized Day getTradeDay() {
        return _tradeDay;
    }

    /**
     * Returns the current NZ reference trading day
     * <p>
     * May be <code>null</code>.
     * </p>
     *
     * @return current NZ reference trading day
     * @see #isReady
     */
    public synchronized Day getNZReferenceDay() {
        return _nzReferenceDay;
    }

    /**
     * Returns the trading day for the specified time - handles rollovers
     *
     * @param refTimeInMillis reference current time in milliseconds
     * @return the trading day
     */
    public Day getTradeDay(long refTimeInMillis) {
        // No session time correction is applied here. Callers pass an already corrected time, as
        // roomDataChanged does.
        return TradingSessionUtil.getTradeDay(refTimeInMillis);
    }

    /**
     * Returns the NZ reference trading day
     *
     * @param refTimeInMillis reference current time in milliseconds
     * @return the reference trading day
     */
    public Day getNZReferenceDay(long refTimeInMillis) {
        // Uses the same Kiwi rule string that roomDataChanged matches against room data.
        return TradingSessionUtil.getReferenceDay("bus: Kiwi", refTimeInMillis);
    }

    /**
     * Returns the trading day for the specified pair
     * <p>
     * If either currency in the specified pair is NZD, then the NZ reference day
     * will be returned. Otherwise the trading day will be returned.<br>
     *
     * @param ccy1 1st in the currency pair
     * @param ccy2 2nd in the currency pair
     * @return trading day for the specified pair
     * @see #getTradeDay()
     * @see #getNZReferenceDay()
     */
    public Day getReferenceDay(Currency ccy1, Currency ccy2)
    {
        // The pair's order does not matter. NZD on either side selects the NZ reference day.
        final Currency nzd = Currency.get("NZD");
        if (nzd.equals(ccy1) || nzd.equals(ccy2)) {
            return getNZReferenceDay();
        }
        return getTradeDay();

    }

    /**
     * Returns the trading day for the specified pair
     * <p>
     * If either currency in the specified pair is NZD, then the NZ reference day
     * will be returned. Otherwise the trading day will be returned.<br>
     *
     * @param ccy1 1st in the currency pair
     * @param ccy2 2nd in the currency pair
     * @param refTimeInMillis reference time in milliseconds
     * @return trading day for the specified pair
     * @see #getTradeDay(long)
     * @see #getNZReferenceDay(long)
     */
    public Day getReferenceDay(Currency ccy1, Currency ccy2, long refTimeInMillis)
    {
        final Currency nzd = Currency.get("NZD");
        if (nzd.equals(ccy1) || nzd.equals(ccy2)) {
            return getNZReferenceDay(refTimeInMillis);
        }
        return getTradeDay(refTimeInMillis);

    }

    /**
     * Returns the next roll time after the current trade day
     *
     * @return the next roll time after the current trade day, or 0 if there is no trade day yet
     */
    public synchronized long getNextRollTime() {
        return _nextRollTime;
    }

    /**
     * Returns the next roll time
     *
     * @param refDate The relative date to perform the calculation
     * @return the next roll time
     */
    public long getNextRollTime(long refDate) {
        return TradingSessionUtil.getNextRollTime(refDate);
    }

    /**
     * Returns the previous roll time
     *
     * @param refDate The relative date to perform the calculation
     * @return the previous roll time
     */
    public long getPreviousRollTime(long refDate) {
        return TradingSessionUtil.getPreviousRollTime(refDate);
    }

    /**
     * Returns the start of the specified trade day
     *
     * @param tradeDay trade day for which to return the start time
     * @return start of the specified trade day
     */
    public long getStartOfTradeDay(Day tradeDay) {
        return TradingSessionUtil.getStartOfTradeDay(tradeDay);
    }

    /**
     * Returns the end of the specified trade day
     *
     * @param tradeDay trade day for which to return the end time
     * @return end of the specified trade day
     */
    public long getEndOfTradeDay(Day tradeDay) {
        return TradingSessionUtil.getEndOfTradeDay(tradeDay);
    }

    /**
     * Returns the value day (date) for the specified currency pair and tenor based on the reference day of the pair
     * <p>
     * The returned Day may be <code>null</code> if this calendar is not ready or the currency pair is not known.
     * </p>
     *
     * @param ccy1 1st in the currency pair
     * @param ccy2 2nd in the currency pair
     * @param tenorName name of the tenor for which to compute the value date
     * @return value date for the specified currency pair and tenor
     * @see #isValidTenor
     */
    public Day getValueDay(Currency ccy1, Currency ccy2, String tenorName) {
        // The spot day defaults to the cached reference day of the pair. The ready check in the
        // overload covers the case where that is still null.
        return getValueDay(ccy1, ccy2, tenorName, getReferenceDay(ccy1, ccy2));
    }

    /**
     * Returns the value day (date) for the specified currency pair, tenor and spot date
     * <p>
     * The returned Day may be <code>null</code> if this calendar is not ready or the currency pair is not known.
     * </p>
     *
     * @param currency1 the first currency in the pair being valued
     * @param currency2 the 2nd currency in the pair being valued
     * @param tenorName tenor name for which to compute the value day
     * @param spotDay spot day used as the basis for this computation
     * @return value day for the specified currency pair, tenor and spot date
     * @see #isValidTenor
     */
    public Day getValueDay(Currency currency1, Currency currency2, String tenorName, Day spotDay) {
        // Not ready means no trade day has been applied yet. In that case, as with an unknown
        // pair, null is returned before the holiday-aware calculation runs.
        if (!isReady()) {
            return null;
        }

        CurrencyPair cp = _ccypairSubscription.getCurrencyPair(currency1, currency2);
        if (cp == null) {
            return null;
        }
        return TradingSessionUtil.getValueDay(cp, tenorName, spotDay, _holMgr);
    }

    /**
     * Returns the near day (date) for the specified currency pair and tenor based on the reference day of the pair
     *
     * @param ccy1 1st in the currency pair
     * @param ccy2 2nd in the currency pair
     * @param tenorName name of the tenor for which to compute the value date
     * @return near day of the specified instrument
     * @see #isValidTenor
     */
    public Day getNearDay(Currency ccy1, Currency ccy2, String tenorName) {
        return getNearDay(ccy1, ccy2, tenorName, getReferenceDay(ccy1, ccy2));
    }

    /**
     * Returns the near day (date) for the specified currency pair, tenor and spot date
     * <p>
     * The returned Day may be <code>null</code> if this calendar is not ready or the currency pair is not known.
     * </p>
     *
     * @param currency1 the first currency in the pair being traded
     * @param currency2 the 2nd currency in the pair being traded
     * @param tenorName tenor name of the swap
     * @param spotDay spot day used as the basis for this computation
     * @return near day of the specified currency pair and tenor
     * @see #isValidTenor
     */
    public Day getNearDay(Currency currency1, Currency currency2, String tenorName, Day spotDay) {
        if (!isReady()) {
            return null;
        }
        CurrencyPair cp = _ccypairSubscription.getCurrencyPair(currency1, currency2);
        if (cp == null) {
            return null;
        }
        return TradingSessionUtil.getNearDay(cp, tenorName, spotDay, _holMgr);
    }

    /**
     * Returns the far day (date) for the specified currency pair and tenor based on the reference day of the pair
     *
     * @param ccy1 1st in the currency pair
     * @param ccy2 2nd in the currency pair
     * @param tenorName name of the tenor for which to compute the value date
     * @return far day of the specified instrument
     * @see #isValidTenor
     */
    public Day getFarDay(Currency ccy1, Currency ccy2, String tenorName) {
        return getFarDay(ccy1, ccy2, tenorName, getReferenceDay(ccy1, ccy2));
    }

    /**
     * Returns the far day (date) for the specified currency pair and tenor based on the specified spot day
     * <p>
     * The returned Day may be <code>null</code> if this calendar is not ready or the currency pair is not known.
     * </p>
     *
     * @param currency1 the first currency in the pair being traded
     * @param currency2 the 2nd currency in the pair being traded
     * @param tenorName tenor name of the swap
     * @param spotDay spot day used as the basis for this computation
     * @return far day of the specified currency pair and tenor
     * @see #isValidTenor
     */
    public Day getFarDay(Currency currency1, Currency currency2, String tenorName, Day spotDay) {
        if (!isReady()) {
            return null;
        }
        CurrencyPair cp = _ccypairSubscription.getCurrencyPair(currency1, currency2);
        if (cp == null) {
            return null;
        }

        return TradingSessionUtil.getFarDay(cp, tenorName, spotDay, _holMgr);

    }

    /**
     * Returns the tenor name for the specified value date based on the reference day of the pair
     *
     * @param ccy1 1st in the currency pair
     * @param ccy2 2nd in the currency pair
     * @param valueDay value day for which to return the tenor name
     * @return tenor name of the specified instrument
     */
    public String getTenor(Currency ccy1, Currency ccy2, Day valueDay) {
        // No supported tenor collection is passed, so the choice of tenors is left to
        // TradingSessionUtil.
        return getTenor(ccy1, ccy2, valueDay, getReferenceDay(ccy1, ccy2), null);
    }

    /**
     * Returns the tenor name for the specified value date and spot date (may be the same)
     *
     * @param currency1 the first currency in the pair being traded
     * @param currency2 the 2nd currency in the pair being traded
     * @param valueDay value day for which to return the tenor name
     * @param spotDay spot day used as the basis for this computation
     * @return tenor name of the swap
     */
    public String getTenor(Currency currency1, Currency currency2, Day valueDay, Day spotDay) {
        return getTenor(currency1, currency2, valueDay, spotDay, null);
    }

    /**
     * Returns the tenor name for the specified value date, spot date (may be the same) and
     * a list of supported tenor names
     * <p>
     * The returned value may be <code>null</code> if this calendar is not ready or the currency pair is not known.
     * </p>
     *
     * @param currency1 the first currency in the pair being traded
     * @param currency2 the 2nd currency in the pair being traded
     * @param valueDay value day for which to return the tenor name
     * @param spotDay spot day used as the basis for this computation
     * @param supportedTenors collection of supported tenors
     * @return tenor name of the swap
     */
    public String getTenor(Currency currency1, Currency currency2, Day valueDay, Day spotDay,
            Collection<String> supportedTenors) {
        if (!isReady()) {
            return null;
        }

        final CurrencyPair cp = _ccypairSubscription.getCurrencyPair(currency1, currency2);
        if (cp == null) {
            return null;
        }

        return TradingSessionUtil.getTenor(cp, valueDay, spotDay, supportedTenors, _holMgr);
    }

    /**
     * Returns whether the specified tenor name is a valid one
     *
     * @param tenor tenor to test for validity
     * @return whether the specified tenor is one of TENOR_NAMES
     */
    public boolean isValidTenor(String tenor) {
        // Checks TENOR_NAMES, not CANONICAL_TENOR_NAMES.
        return TENOR_NAMES.contains(tenor);
    }
}
