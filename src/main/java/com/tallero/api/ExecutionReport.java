package com.tallero.api;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * A container for trade execution data and the related order data.
 */
public interface ExecutionReport
{
    /**
     * Returns the sequence number of this report.
     *
     * @return The sequence number.
     */
    long getSequenceNumber();


    /** Returns the timestamp. */
    Date getTimestamp();


    /** Returns the trade ID. */
    String getTradeID();


    /** Returns the FIX symbol. */
    String getSymbol();


    /** Returns {@code true} if the trade is a spot. */
    boolean isSpot();


    /** Returns {@code true} if the trade is a forward. */
    boolean isForward();


    /** Returns {@code true} if the trade is a swap. */
    boolean isSwap();


    /** Returns the trade date. */
    String getTradeDate();


    /** Returns the spot date. */
    String getSpotDate();


    /** Returns the forward date. */
    String getForwardDate();


    /** Returns the swap near date. */
    String getSwapNearDate();


    /** Returns the swap far date. */
    String getSwapFarDate();


    /** Returns the counterparty ID. */
    String getCounterPartyID();


    /** Returns your party ID. */
    String getOurPartyID();


    /** Returns your order ID. */
    String getOurOrderID();


    /** Returns the custom info field associated with your order. */
    String getOurCustomOrderInfo();


    /** Returns the rest of your order properties. */
    FIXCompatibleProperties getOurOrderProperties();


    /** Returns the counterparty's order ID. */
    String getOtherOrderID();


    /** Returns the custom info field associated with the counterparty's order. */
    String getOtherCustomOrderInfo();


    /** Returns the rest of the counterparty's order properties. */
    FIXCompatibleProperties getOtherOrderProperties();


    /** Returns {@code true} if your order was buying, {@code false} if selling. */
    boolean isBuying();


    /** Returns the base-currency amount. */
    BigDecimal getAmount();


    /** Returns the equivalent counter-currency amount. */
    BigDecimal getCounterAmount();


    /** Returns the far leg base-currency amount. */
    BigDecimal getFarAmount();


    /** Returns the far leg equivalent counter-currency amount. */
    BigDecimal getFarCounterAmount();


    /** Returns the rate. */
    BigDecimal getRate();


    /** Returns the spot rate. */
    BigDecimal getSpotRate();


    /** Returns the swap rate. */
    BigDecimal getSwapRate();


    /** Returns the forward points. */
    BigDecimal getForwardPoints();


    /** Returns the near leg rate for swaps. */
    BigDecimal getSwapNearRate();


    /** Returns the far leg rate for swaps. */
    BigDecimal getSwapFarRate();


    /** Returns all parties to the trade in a Map keyed by the FIX party role. */
    Map<FIXPartyRole, String> getParties();


    /** Acknowledges this execution report. */
    void acknowledge();
}
