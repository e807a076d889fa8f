package com.tallero.api;

/**
 * Receives notices from a {@link FeedRequestTracker} about
 * feed requests being added, modified or canceled.
 */
public interface FeedRequestHandler
{
    /**
     * Callback invoked when a FeedRequest is added for a product.
     * @param tracker the tracker delivering the notice
     * @param request the request that was added
     */
    void onFeedRequestAdded(FeedRequestTracker tracker, FeedRequest request);
    
    /**
     * Callback invoked when the dates requested for a product
     * are changed in some way.
     * @param tracker the tracker delivering the notice
     * @param oldRequest the old {@code FeedRequest}
     * @param newRequest the new {@code FeedRequest}
     */
    void onFeedRequestModified(FeedRequestTracker tracker, FeedRequest oldRequest, FeedRequest newRequest);
    
    /**
     * Callback invoked when a FeedRequest is canceled.
     * @param tracker the tracker delivering the notice
     * @param oldRequest the request canceled
     */
    void onFeedRequestCanceled(FeedRequestTracker tracker, FeedRequest oldRequest);
}
