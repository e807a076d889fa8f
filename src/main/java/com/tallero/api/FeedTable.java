/*
 * Keeps the local registry of feed APIs by name and, from a subscription to server Feed records,
 * maps each feed owned by this session to the local API with the same symbol and stream key. The
 * mappings are rebuilt from the subscription's remove, insert and delta sets when it enters state
 * 4 and are cleared when it leaves that state. FirmFeedApiFactoryImpl reads _firmApiByFeed to
 * route deals to feeds. The table also holds the master switch: scram, and switching it from on to
 * off, send CancelAllFeedsCmd to the server.
 */
package com.tallero.api;

import com.tallero.feed.Feed;
import com.tallero.feed.FeedDelta;
import com.tallero.feed.FeedPK;
import com.tallero.feed.FeedQuery;
import com.tallero.feed.cmds.CancelAllFeedsCmd;
import com.tallero.security.SessionRecordPrincipal;
import com.tallero.sess.SessionRecordPK;
import com.sydatro.client.ClientTask;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Disposable;
import com.sydatro.log.LoggingContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of local FeedApi instances keyed by unique name. It also maps server Feed keys owned by
 * this session to their API. _firmApiByFeed holds FirmFeedApi entries and _externalApiByFeed
 * holds all others.
 */
final class FeedTable implements ClientTask.Listener, Disposable
{
    private final LoggingContext log = LoggingContext.Factory.create(getClass());
    private final Session _session;
    private final Map<String,FeedApi> _apiByName = new HashMap<String,FeedApi>();
    private final TableSubscription<FeedPK,Feed,FeedDelta> _feedSubscription;
    
    final Map<FeedPK,FeedApi> _firmApiByFeed = new HashMap<FeedPK,FeedApi>();
    final Map<FeedPK,FeedApi> _externalApiByFeed = new HashMap<FeedPK,FeedApi>();
    
    /**
     * Starts true; dispose and scram set it false, and isScrammed is just its negation, so
     * setMasterSwitchEnabled(true) also ends a scram.
     */
    private volatile boolean _masterSwitchEnabled = true;
    
    FeedTable(Session session)
    {
        this._session = session;
        _feedSubscription = new TableSubscription<FeedPK,Feed,FeedDelta>(FeedQuery.TRUE, Integer.MAX_VALUE);
        // The listener is attached before the subscription is executed, so its first state change
        // is delivered here.
        _feedSubscription.addClientTaskListener(this);
        _session.execute(_feedSubscription, Integer.MAX_VALUE);
    }
    
    public Session getSession()
    {
        return _session;
    }
    
    <T extends FeedApi>  T register(T nameApiPair)
    {
        log.debugCall("register", nameApiPair.getName());
        // A duplicate name throws and leaves the existing entry in place; the same instance is
        // returned so callers can register and assign in one step.
        if (_apiByName.containsKey(nameApiPair.getName()))
            throw new IllegalStateException("FeedApi already registered for " + nameApiPair.getName());

        _apiByName.put(nameApiPair.getName(), nameApiPair);
        return nameApiPair;
    }
    
    void unregister(FirmFeedApi api)
    {
        log.debugCall("unregister", api.getName());
        _apiByName.remove(api.getName());
        // Linear search by identity; the loop breaks right after removing, so iteration does not
        // continue over a map that has just been modified.
        for (Map.Entry<FeedPK,FeedApi> entry : _firmApiByFeed.entrySet())
        {
            if (entry.getValue() == api)
            {
                _firmApiByFeed.remove(entry.getKey());
                break;
            }
        }
    }
    
    void unregister(ExternalFeedApi api)
    {
        log.debugCall("unregister", api.getName());
        _apiByName.remove(api.getName());
        for (Map.Entry<FeedPK,FeedApi> entry : _externalApiByFeed.entrySet())
        {
            if (entry.getValue() == api)
            {
                _externalApiByFeed.remove(entry.getKey());
                break;
            }
        }
    }
    
    public boolean isFresh()
    {
        return _feedSubscription.isFresh();
    }
    
    public void dispose()
    {
        log.debugCall("dispose");
        // Unlike scram, dispose turns the switch off without sending a cancel command; it only
        // disconnects the subscription.
        _masterSwitchEnabled = false;
        _feedSubscription.disconnect();
    }
    
    public void scram()
    {
        log.debugCall("scram");
        _masterSwitchEnabled = false;
        // Sends the cancel on every call, even when the switch is already off.
        _session.execute(new CommandTask(new CancelAllFeedsCmd()));
    }
    
    public boolean isScrammed()
    {
        return !_masterSwitchEnabled;
    }

    public boolean isMasterSwitchEnabled()
    {
        return _masterSwitchEnabled;
    }
    
    public void setMasterSwitchEnabled(boolean masterSwitchEnabled)
    {
        log.debugCall("setMasterSwitchEnabled", Boolean.valueOf(masterSwitchEnabled));
        final boolean value1 = _masterSwitchEnabled;
        final boolean value2 = masterSwitchEnabled;

        // Only a change of value has an effect, and only the true-to-false change sends a cancel:
        // calling with false twice sends one command, and switching back to true sends nothing.
        if (value1 == value2)
        {
            return;
        }
        _masterSwitchEnabled = value2;

        if (value1 && !value2)
        {
            _session.execute(new CommandTask(new CancelAllFeedsCmd()));            
        }
    }
    
    // Rebuild mappings when the subscription enters state 4, drop them when it leaves it.
    public void clientTaskStateChanged(final ClientTask task, final int oldState, final int newState)
    {
        // Any transition out of state 4 clears both maps; transitions between other states are
        // ignored.
        if (newState == 4)
        {
            updateMappings();
        }
        else if (oldState == 4)
        {
            clearMappings();
        }
    }

    private void updateMappings()
    {
        log.debugCall("updateMappings");
        // Each set is checked for null before use; removals are applied first, then inserts, then
        // session changes.
        if (_feedSubscription.getRemoveSet() != null)
        {
            for (FeedPK toRemove : _feedSubscription.getRemoveSet())
            {
                _firmApiByFeed.remove(toRemove);
                _externalApiByFeed.remove(toRemove);
            }
        }
        if (_feedSubscription.getInsertMap() != null)
        {
            // Only inserted feeds whose session equals this session's record key are mapped; feeds
            // owned by other sessions are skipped.
            SessionRecordPK localSessionKey = SessionRecordPrincipal.getSessionRecordPrincipal(_session.getPrincipals()).getSessionRecord();
            for (Feed feed : _feedSubscription.getInsertMap().values())
            {
                if (localSessionKey.equals(feed.getSession()))
                {
                    mapFeedKeyToApi(feed);
                }
            }
        }
        if (_feedSubscription.getDeltaMap() != null)
        {
            for (Map.Entry<FeedPK,FeedDelta> entry : _feedSubscription.getDeltaMap().entrySet())
            {
                final FeedPK feedKey = entry.getKey();
                final FeedDelta delta = entry.getValue();
                // Only deltas that change the owning session matter: a feed moving to this session
                // is mapped unless it already is, and a feed moving away is dropped from both
                // maps.
                if (delta.isSessionChanged())
                {
                    SessionRecordPK localSessionKey = SessionRecordPrincipal.getSessionRecordPrincipal(_session.getPrincipals()).getSessionRecord();
                    if (localSessionKey.equals(delta.getNewSession()))
                    {
                        if (!_firmApiByFeed.containsKey(feedKey) && !_externalApiByFeed.containsKey(feedKey))
                        {
                            // The full Feed is taken from the subscription's result map because
                            // the delta carries only the key and the change.
                            Feed feed = _feedSubscription.getResultMap().get(feedKey);
                            mapFeedKeyToApi(feed);
                        }
                    }
                    else
                    {
                        _firmApiByFeed.remove(feedKey);
                        _externalApiByFeed.remove(feedKey);
                    }
                }
            }
        }
    }
    
    private void mapFeedKeyToApi(Feed feed)
    {
        // The first registered API whose symbol and stream key both match wins, and the loop
        // returns after mapping it.
        for (FeedApi api : _apiByName.values())
        {
            if (feed.getSymbol().equals(api.getSymbol()) &&
                feed.getStreamKey() == api.getStreamKey())
            {
                // FirmFeedApi instances go to the firm map; every other API type goes to the
                // external map.
                if (api instanceof FirmFeedApi)
                {
                    _firmApiByFeed.put(feed.getPK(), api);
                }
                else
                {
                    _externalApiByFeed.put(feed.getPK(), api);
                }
                return;
            }
        }
        
        // With no matching API the feed stays unmapped, so its deals are not routed to any API.
        log.warn("mapFeedKeyToApi: could not find local FeedApi for " + feed.getSummary(null));
    }
    
    private void clearMappings()
    {
        log.debugCall("clearMappings");
        // The count is logged only when at least one mapping is dropped.
        int count = _firmApiByFeed.size() + _externalApiByFeed.size();
        if (count != 0)
        {
            log.info("clearMappings: no longer tracking " + count + " Feed records");
        }
        _firmApiByFeed.clear();
        _externalApiByFeed.clear();
    }
}
