/*
 * Publishes tiered spot quotes for one stream by uploading feed items through the session and
 * turns deals on this stream into execution reports for the caller's handler. Each report carries
 * a callback that acknowledges the deal; the deal key is then added to a pending set, and the next
 * feed item built takes the whole set as deals no longer in flight. Uploads are skipped while the
 * API is disposed or disconnected, or while the master switch is off. Disposing uploads an item
 * with no content when connected and then unregisters the API from the table.
 */
package com.tallero.api;

import com.tallero.deal.DealPK;
import com.tallero.deal.DealPKSet;
import com.tallero.feed.TieredSpotFeedItem;
import com.tallero.feed.TieredSpotFeedItemWF5;
import com.tallero.feed.cmds.UploadFeedItemCmd;
import com.tallero.util.event.EndpointDealEvent;
import com.tallero.util.event.SelfDealEvent;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Session;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class FirmFeedApiImpl extends FeedApiImpl implements FirmFeedApi
{
    private final Session _session;
    private final FirmFeedApiFactoryImpl _parent;
    private final ExecutionHandler _handler;
    /**
     * Deal keys acknowledged since the last upload; each upload swaps in EMPTY, so a key goes out
     * with the next item built, and while uploads are skipped keys keep accumulating.
     */
    private final AtomicReference<DealPKSet> _recentlyProcessedDeals = new AtomicReference<DealPKSet>(DealPKSet.EMPTY);
    /**
     * Volatile so that other threads calling setSpotTiers or clearSpotTiers see the flag and
     * return early once dispose has started.
     */
    private volatile boolean _disposed;
    
    FirmFeedApiImpl(Session session, FirmFeedApiFactoryImpl parent, String streamSymbol, int streamKey, ExecutionHandler handler)
    {
        super(streamSymbol, streamKey);
        this._session = session;
        this._parent = parent;
        this._handler = handler;
    }

    @Override
    public void dispose()
    {
        log.debugCall("dispose");
        _disposed = true;
       
        // The empty item is sent only while connected, but the API is unregistered in every case.
        if (_parent.isConnected())
        {
            // Upload an empty item for the stream.
            UploadFeedItemCmd cmd2 = new UploadFeedItemCmd('T',
                    null,
                    _symbol,
                    _streamKey,
                    0,
                    null,
                    null);

            CommandTask task2 = new CommandTask(cmd2);
            this._session.execute(task2, FEED_UPLOAD_TIMEOUT);
        }

        _parent.unregister(this);
   }
    
    @Override
    public void setSpotTiers(List<BigDecimal> bidTiers, List<BigDecimal> offerTiers, int feedItemNum, String feedValueDate, Object fxTierOptions)
    {
        log.debugCall("setSpotTiers");
        // A suppressed quote is dropped silently, and the pending deal keys stay queued for a
        // later item.
        if (_disposed || !_parent.isConnected() || !_parent.isMasterSwitchEnabled())
        {
            return;
        }
        
        TieredSpotFeedItem feedItem = new TieredSpotFeedItemWF5(
                toDecimalValueArray(bidTiers),
                toDecimalValueArray(offerTiers),
                _properties);
        feedItem.setFeedItemNum(feedItemNum);
        // A null or malformed date leaves the value date null, because toDay returns null for
        // both.
        feedItem.setFeedValueDate(toDay(feedValueDate));
        // Taking the set and resetting it in one atomic step keeps an acknowledgement that arrives
        // at the same moment from being lost or sent twice.
        feedItem.setDealsNoLongerInFlight(_recentlyProcessedDeals.getAndSet(DealPKSet.EMPTY));
        
        UploadFeedItemCmd cmd2 = new UploadFeedItemCmd('T',
            null,
            _symbol,
            _streamKey,
            0,
            null,
            feedItem);
 
        CommandTask task2 = new CommandTask(cmd2);
        _session.execute(task2, FEED_UPLOAD_TIMEOUT);
    }
    
    public void clearSpotTiers()
    {
        log.debugCall("clearSpotTiers");
        if (_disposed || !_parent.isConnected() || !_parent.isMasterSwitchEnabled())
        {
            return;
        }
        
        TieredSpotFeedItem tieredSpot = new TieredSpotFeedItemWF5(EMPTY_DECIMAL_VALUE_ARRAY, EMPTY_DECIMAL_VALUE_ARRAY, _properties);
        tieredSpot.setDealsNoLongerInFlight(_recentlyProcessedDeals.getAndSet(DealPKSet.EMPTY));
        
        UploadFeedItemCmd cmd2 = new UploadFeedItemCmd('T',
            null,
            _symbol,
            _streamKey,
            0,
            null,
            tieredSpot);
        
        CommandTask task2 = new CommandTask(cmd2);
        _session.execute(task2, FEED_UPLOAD_TIMEOUT);
    }
    
    final void handleExecution(final EndpointDealEvent deal, final boolean initial)
    {
        // The Runnable given to the report acknowledges only this session's side of the deal: the
        // aggressor side when the deal reports it as aggressor, otherwise the non-aggressor side.
        ExecutionReportImpl report = new ExecutionReportImpl(deal, new Runnable(){
            @Override
            public void run()
            {
                FirmFeedApiImpl.this.acknowledge(deal.getDeal(), deal.isAggressor(), !deal.isAggressor());
            }
        });
        _handler.onExecution(this, report, initial);
    }
    
    final void handleExecution(final SelfDealEvent selfDeal, final boolean feedIsAggressor, final boolean initial)
    {
        ExecutionReportImpl report = new ExecutionReportImpl(selfDeal, feedIsAggressor, new Runnable(){
            @Override
            public void run()
            {
                // For a self-deal each local side acknowledges only itself, so a deal between two
                // local feeds is acknowledged once per side.
                FirmFeedApiImpl.this.acknowledge(selfDeal.getDeal(), feedIsAggressor, !feedIsAggressor);
            }
        });
        _handler.onExecution(this, report, initial);
    }
    
    final void acknowledge(DealPK pk, boolean ackAggressor, boolean ackNonAggressor)
    {
        // Record the deal so the next uploaded feed item reports it as no longer in flight.
        DealPKSet oldValue;
        DealPKSet newValue;
        // The compare-and-set loop retries when another thread replaced the set between get and
        // compareAndSet, for example an upload draining it, so no key is lost.
        do
        {
            oldValue = _recentlyProcessedDeals.get();
            newValue = (DealPKSet) oldValue.withAdd(pk);
        }
        while (!_recentlyProcessedDeals.compareAndSet(oldValue, newValue));

        // The key is queued for the next feed item before the acknowledged property is set on the
        // deal.
        new SetAcknowledgedProperty(_session, pk, ackAggressor, ackNonAggressor).run();
    }
} // FirmFeedApiImpl
