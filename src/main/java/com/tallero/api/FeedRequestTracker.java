package com.tallero.api;

import java.util.Map;

/**
 * Tracks feeds requested by Tallero for products
 * handled by a Client.
 * Capabilities of FeedRequestTracker:
 * <ul>
 * <li>Registration of {@link FeedRequestHandler} instances for callbacks
 * informing client of requests.
 * <li>Access to current {@link FeedRequest} instances for products.
 * </ul>
 */
public interface FeedRequestTracker
{
    /**
     * Returns a map with the current {@link FeedRequest} instances for products,
     * keyed by product stream symbol.
     * @return a map of current requests by symbol
     */
    Map<String,FeedRequest> getRequestsBySymbol();
    
    /**
     * Adds a {@link FeedRequestHandler} that is invoked whenever
     * requested feeds change.
     * @param handler the {@code FeedRequestHandler} that handles this event
     * @param includeCurrent whether current requests are also delivered to
     * {@link FeedRequestHandler#onFeedRequestAdded(FeedRequestTracker, FeedRequest)}
     */
    void addFeedRequestHandler(FeedRequestHandler handler, boolean includeCurrent);
    
    /**
     * Removes a {@link FeedRequestHandler} from receiving future notices.
     * @param handler the {@code FeedRequestHandler} to remove
     * @param includeCurrent whether current requests are also delivered to
     * {@link FeedRequestHandler#onFeedRequestCanceled(FeedRequestTracker, FeedRequest)}
     */
    void removeFeedRequestHandler(FeedRequestHandler handler, boolean includeCurrent);
}
