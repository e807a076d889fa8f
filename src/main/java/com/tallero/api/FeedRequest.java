package com.tallero.api;

import java.util.Set;

/**
 * Represents a feed that Tallero requests the client quote.
 * Instances of this interface are maintained by {@link FeedRequestTracker}.
 */
public interface FeedRequest
{
     /**
      * Returns true if feeds are being requested for this product.
      * @return true if feeds are being requested for this product
      */
    boolean isRequested();
    
    /**
     * Returns the requested product stream symbol, e.g. EURUSD.
     * @return the product stream symbol
     */
    String getSymbol();

    /**
     * Returns the requested trade date.
     * @return the trade date
     */
    String getTradeDate();
    
    /**
     * Returns the requested spot date.
     * @return the spot date
     */
    String getSpotDate();
    
    /**
     * Returns the set of swap dates that are being requested.
     * @return a set of swap dates
     */
    Set<String> getSwapDates();
}
