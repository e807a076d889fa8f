package com.tallero.swap;

import com.sydatro.math.DecimalValue;
import com.sydatro.util.Day;

/**
 * A quote spans from its near day to its far day, with price, size and routing group mask carried
 * alongside.
 */
public interface SwapQuote
{
    /************************************************************************/

    int LHS = 0;
    /**
     * LHS and RHS are 0 and 1, so they can index a two-element array.
     */
    int RHS = 1;

    /************************************************************************/

    /**
     * <p>
     * Get Start date of this Quote.
     * </p>
     * 
     */
    public Day getNearDay();

    /**
     * <p>
     * Get End date of this quote.
     * </p>
     * 
     */
    public Day getFarDay();

    /**
     * <p>
     * get any info sent with the quote.
     * </p>
     * 
     */
    public String getInfo();

    /**
     * <p>
     * Get the price.
     * </p>
     * 
     */
    public DecimalValue getPrice();

    /**
     * <p>
     * Get the size.
     * </p>
     * 
     */
    public DecimalValue getSize();

    /**
     * <p>
     * Get the routing group mask.
     * </p>
     * 
     */
    public int getRoutingGroupMask();
}
