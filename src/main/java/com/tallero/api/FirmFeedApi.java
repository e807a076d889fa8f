package com.tallero.api;

import java.math.BigDecimal;
import java.util.List;

/**
 * Interface for publishing tiered spot quotes on a firm feed.
 * Use {@link FirmFeedApiFactory#createFirmFeedApi(String, int, ExecutionHandler)}
 * to get an instance for a stream.
 */

public interface FirmFeedApi extends FeedApi
{
    /** 
     * Sets tiered deep quote.
     * 
     * @param bidTiers         The bid tiers, starting from best price
     * @param offerTiers       The offer tiers, starting from best price
     * @param feedItemNum      A sequential ID.
     * @param feedValueDate    Value date for which this feed is applicable, as YYYY-MM-DD or YYYYMMDD.
     * @param fxTierOptions    Optional argument that can be left null.
     */
    void setSpotTiers(List<BigDecimal> bidTiers,
                            List<BigDecimal> offerTiers,
                            int feedItemNum,
                            String feedValueDate,
                            Object fxTierOptions);
}
