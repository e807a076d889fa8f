/*
 * Creates firm feed APIs registered in a shared FeedTable and routes this session's deals to them.
 * After logon it starts a shared TradeModel that is limited to endpoint and self-deal events, and
 * listens to it; each event is passed to the FirmFeedApiImpl mapped to the order's feed key in the
 * table's firm map, and events with no match are logged at notice. The master switch and scram are
 * delegated to the FeedTable, and isConnected requires both the feed table and the trade model to
 * be fresh.
 */
package com.tallero.api;

import com.tallero.deal.DealFinancials;
import com.tallero.feed.FeedPK;
import com.tallero.order.Order;
import com.tallero.util.TradeModel;
import com.tallero.util.TradeQueryModel;
import com.tallero.util.event.EndpointDealEvent;
import com.tallero.util.event.SelfDealEvent;
import com.tallero.util.event.TradeModelEvent;
import com.tallero.util.event.TradeModelEventListener;
import com.tallero.util.event.TradeModelImpl;
import com.sydatro.gui.Disposable;
import com.sydatro.log.LoggingContext;
import com.sydatro.math.DecimalValueFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;

public class FirmFeedApiFactoryImpl implements FirmFeedApiFactory, TradeModelEventListener, Disposable
{
    private final LoggingContext log = LoggingContext.Factory.create(getClass());
    
    private final FeedTable _feedTable;
    /**
     * Null until the logon callback runs startTradeModel and again after dispose, so isConnected
     * is false in both periods.
     */
    private TradeModel _tradeModel;

    /** Starts the trade model once the session has logged on. */
    public FirmFeedApiFactoryImpl(FeedTable feedTable)
    {
        log.debugCall("<init>");

        this._feedTable = feedTable;

        feedTable.getSession().invokeAfterLogon(new Runnable()
        {
            @Override
            public void run()
            {
                FirmFeedApiFactoryImpl.this.startTradeModel();
            }
        });
    }
    
    @Override
    public void dispose()
    {
        log.debugCall("dispose");
        // The null check makes repeated dispose calls harmless; removing the listener stops
        // further events from reaching handleEvent.
        if (_tradeModel != null)
        {
            _tradeModel.removeTradeModelEventListener(this);
            _tradeModel = null;
        }
    }
    
    @Override
    public FirmFeedApi createFirmFeedApi(String streamSymbol, int streamKey, ExecutionHandler executionHandler)
    {
        FirmFeedApi result = new FirmFeedApiImpl(_feedTable.getSession(), this, streamSymbol, streamKey, executionHandler);
        // register throws IllegalStateException if an API with the same symbol and stream key was
        // already created, and the new instance is then discarded.
        result = _feedTable.register(result);
        return result;
    }

    void unregister(FirmFeedApi api)
    {
        _feedTable.unregister(api);
    }

    public Collection<FeedApi> getFeedApis()
    {
        // Returns a copy of the firm map's values, so it lists only APIs currently mapped to a
        // feed owned by this session, not every API created, and later mapping changes do not show
        // up in it.
        return new ArrayList<FeedApi>(_feedTable._firmApiByFeed.values());
    }
    
    @Override
    public boolean isConnected()
    {
        return _feedTable.isFresh() && _tradeModel != null && _tradeModel.isFresh();
    }

    @Override
    public boolean isMasterSwitchEnabled()
    {
        return _feedTable.isMasterSwitchEnabled();
    }

    @Override
    public void setMasterSwitchEnabled(boolean enabled)
    {
        _feedTable.setMasterSwitchEnabled(enabled);
    }
    
    @Override
    public void scram()
    {
        _feedTable.scram();
    }
    
    @Override
    public boolean isScrammed()
    {
        return _feedTable.isScrammed();
    }
    
    final void startTradeModel()
    {
        TradeQueryModel tradeQueryModel = new TradeQueryModel();
        tradeQueryModel.applyPerspectiveFor(_feedTable.getSession().getPrincipals());
        // The query follows the current trade date and includes only EndpointDealEvent and
        // SelfDealEvent, which is why handleEvent treats every non-self-deal event as an endpoint
        // deal.
        tradeQueryModel.setTrackingCurrentTradeDate(true);
        tradeQueryModel.setIncludingUnmappedTypes(false);
        tradeQueryModel.setIncluding(EndpointDealEvent.class, true);
        tradeQueryModel.setIncluding(SelfDealEvent.class, true);
        this._tradeModel = TradeModel.getSharedInstance(_feedTable.getSession(), tradeQueryModel);
        // The delivery delays are applied only when the shared model is a TradeModelImpl; the
        // properties are parsed on each start, with defaults "100" and "200".
        if (_tradeModel instanceof TradeModelImpl)
        {
            ((TradeModelImpl) _tradeModel).setDelayedDeliveryTime1(Integer.parseInt(System.getProperty("event.delivery.millis.for.info", "100")));
            ((TradeModelImpl) _tradeModel).setDelayedDeliveryTime2(Integer.parseInt(System.getProperty("event.delivery.millis.for.warn", "200")));
        }
        // The listener is added last, after the query and delays are set up.
        _tradeModel.addTradeModelEventListener(this, 0);
    }
    
    private void handleEvent(TradeModelEvent event, boolean initial)
    {
        FirmFeedApiImpl nonAggressorApi;
        FirmFeedApiImpl aggressorApi;
        
        if (event instanceof SelfDealEvent)
        {
            SelfDealEvent selfDeal = (SelfDealEvent) event;
            final int lockOrderMinor = selfDeal.getDeal().getLockOrderMinor();
            
            Order aggressorOrderValue = selfDeal.getAggressorOrderValue();
            FeedPK nonAggressorFeedPK = selfDeal.getNonAggressorOrderValue().getFeed();
            FeedPK aggressorFeedPK = aggressorOrderValue.getFeed();
            // A null feed key on either side skips the lookup; the cast relies on firm entries
            // being the FirmFeedApiImpl instances built by createFirmFeedApi.
            nonAggressorApi = nonAggressorFeedPK == null ? null : (FirmFeedApiImpl) _feedTable._firmApiByFeed.get(nonAggressorFeedPK);
            aggressorApi = aggressorFeedPK == null ? null : (FirmFeedApiImpl) _feedTable._firmApiByFeed.get(aggressorFeedPK);
            if (nonAggressorApi != null)
            {
                // Both sides can be local: a self-deal between two local feeds produces two
                // reports, the non-aggressor one first with false and then the aggressor one with
                // true.
                nonAggressorApi.handleExecution(selfDeal, false, initial);
            }
            if (aggressorApi != null)
            {
                aggressorApi.handleExecution(selfDeal, true, initial);
            }
            if (nonAggressorApi == null && aggressorApi == null)
            {
                // Neither side of the self-deal belongs to a local feed.
                DealFinancials financials = selfDeal.getFirstFinancials();
                log.notice("handleEvent(" + lockOrderMinor +
                            (initial ? ", PossDup" : "") + "): IGNORED (NON-FEED SELF-DEAL) for " +
                            financials.getAmount() + " at " + financials.getPrice().toString(DecimalValueFormat.WITH_UNITS));
            }
        }
        else
        {
            // The feed key on the order decides the outcome: no key is logged as a non-feed order,
            // a key with no local firm API is logged with the owning session, and otherwise the
            // deal is handed to that API.
            EndpointDealEvent deal = (EndpointDealEvent) event;
            DealFinancials financials = deal.getFinancials();
            final int lockOrderMinor = deal.getDeal().getLockOrderMinor();

            Order orderValue = deal.getOrderValue();
            FeedPK feedKey = orderValue.getFeed();
            if (feedKey != null)
            {
                FirmFeedApiImpl api = (FirmFeedApiImpl) _feedTable._firmApiByFeed.get(feedKey);
                if (api != null)
                {
                    api.handleExecution(deal, initial);
                }
                else
                {
                    log.notice("handleEvent(" + lockOrderMinor +
                                (initial ? ", PossDup" : "") + "): IGNORED (owned by " +
                                orderValue.getSession() + ") for " +
                                financials.getAmount() + " at " + financials.getPrice().toString(DecimalValueFormat.WITH_UNITS));
                }
            }
            else
            {
                log.notice("handleEvent(" + lockOrderMinor +
                            (initial ? ", PossDup" : "") + "): IGNORED (NON-FEED ORDER) for " +
                            financials.getAmount() + " at " + financials.getPrice().toString(DecimalValueFormat.WITH_UNITS));
            }
        }
    }

    
    @Override
    public void tradeModelInitialFresh(TradeModel model, SortedSet<TradeModelEvent> initial_events)
    {
        // Snapshot events are handled with initial set to true; the flag is passed on to the
        // execution handler and marks the log lines as PossDup.
        for (TradeModelEvent event : initial_events)
        {
            handleEvent(event, true);
       }
    }

    @Override
    public void tradeModelEventAdded(TradeModel model, TradeModelEvent event)
    {
        handleEvent(event, false);
    }

    @Override
    public void tradeModelEventUpdated(TradeModel model, TradeModelEvent event) { }

    @Override
    public void tradeModelEventExpired(TradeModel model, TradeModelEvent event) { }
}
