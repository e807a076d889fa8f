package com.tallero.api;

import java.math.BigDecimal;
import java.util.List;

/** Represents an external feed, with functionality beyond that in the base feed API. */
public interface ExternalFeedApi extends FeedApi
{
    /** Property key for the handshake wire format. */
    String HANDSHAKE_WIRE_FORMAT = "HWF";

    
    /** Property key for backing off after a reject. */
    String BACKOFF_AFTER_REJECT_PROPERTY = "BAR";


    /**
     * Sets the tiers of liquidity on the book at this feed.
     *
     * @param bidTiers   A list of bid tier sizes
     * @param offerTiers A list of offer tier sizes
     * @param fopIndex   A tier index
     * @param contraAlp  The contra ALP ID
     * @param context    A context object
     */
    void setSpotTiers(List<BigDecimal> bidTiers, List<BigDecimal> offerTiers, int fopIndex, String contraAlp, Object context);


    /**
     * Sets the swap rates at this feed.
     *
     * @param bids - The bid amounts for each swap tier
     * @param offers - The offer amounts for each swap tier
     * @param nearDate - The date of the near-leg of the swaps.
     * @param farDate - The date of the far-leg of the swaps.
     * @param tenor - the tenor of the swaps
     */
    void setSwapRates(List<BigDecimal> bids, List<BigDecimal> offers, String nearDate, String farDate, String tenor);

    
    /**
     * Convenience method to set many tenors at once from a single string.
     * 
     * @param tenors the swap rates for each tenor
     */
    void setSwapRates(String tenors);

    
    /** Clears cached swaps rates. */
    void clearSwapRates();
    
    
    /** 
     * Sets deposit rates.  
     * 
     * @param tenors the deposit rates for each tenor
     */
    void setDepositRates(String tenors);
    
    /**
     * Called by the client when deciding to accept a handshake.
     *
     * @param handshake       The Handshake
     * @param price           The price
     * @param customOrderInfo Optional info which will be included in the custom info field of the resulting order
     */
    void acceptHandshake(Handshake handshake, BigDecimal price, String customOrderInfo);


    /**
     * Called by the client when handshaking an outright.
     *
     * @param handshake       The Handshake
     * @param bid             The bid
     * @param offer           The offer
     * @param customOrderInfo Optional info which will be included in the custom info field of the resulting order
     */
    void acceptOutright(Handshake handshake, BigDecimal bid, BigDecimal offer, String customOrderInfo);	    


    /**
     * Called by the client when handshaking a swap.
     *
     * @param handshake       The Handshake
     * @param bid             The bid
     * @param offer           The offer
     * @param customOrderInfo Optional info which will be included in the custom info field of the resulting order
     */
    void acceptSwap(Handshake handshake, BigDecimal bid, BigDecimal offer, String customOrderInfo);
 

    /**
     * Called by the client when rejecting a handshake.
     *
     * @param handshake       The Handshake
     * @param customOrderInfo Optional custom order info
     */
    void rejectHandshake(Handshake handshake, String customOrderInfo);

  
    /**
     * Called by the client when the status of a handshake is unknown.
     *
     * @param handshake       The Handshake
     * @param customOrderInfo Optional custom order info
     */
    void statusUnknown(Handshake handshake, String customOrderInfo);
}
