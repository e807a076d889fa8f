package com.tallero.api;

import java.math.BigDecimal;
import java.util.List;

/** Represents a feed. */
public interface FeedApi
{   
    /** Match size increment property */
    String MATCH_SIZE_INCREMENT_PROPERTY = "MSI";    
    
    /** Minimum match size property */
    String MINIMUM_MATCH_SIZE_PROPERTY = "MMS";
    
    /** Routing group mask property */
    String ROUTING_GROUP_MASK_PROPERTY = "RGM";
    
    /** Flags property */
    String FLAGS_PROPERTY = "FLG";   
    
    /** Expire times property */
    String EXPIRE_TIMES_PROPERTY = "EXP";   
    
    /** Liquidity restore delay property */
    String LIQUIDITY_RESTORE_DELAY_PROPERTY = "LRD";   
        
    /**
     * Gets the FIX symbol.
     *
     * @return The symbol.
     */
    String getSymbol();
    
    /**
     * Gets the key.
     * This is used to disambiguate between different feeds on the same symbol.
     *
     * @return The key.
     */
    int getStreamKey();


    /**
     * Gets the feed name.
     *
     * @return The name.
     */
    String getName();
    
    /**
     * Puts a feed property.
     * These update or add feed properties
     */
    void putFeedProperty(String property, String value);          
    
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
     * Clears the tiers at this feed.
     */
    void clearSpotTiers();

    /** Disposes of this feed */
    void dispose();
}
