package com.tallero.api;

import java.math.BigDecimal;

/** Extension to the original ExecutionReport interface with a second set of amounts and rates. */
public interface ExecutionReport2 extends ExecutionReport
{
    /** Returns the base-currency amount. */
    BigDecimal getAmount2();

    /** Returns the counter-currency amount. */
    BigDecimal getCounterAmount2();

    /** Returns the far leg base-currency amount. */
    BigDecimal getFarAmount2();

    /** Returns the far leg equivalent counter-currency amount.*/
    BigDecimal getFarCounterAmount2();

    /** Returns the rate. */
    BigDecimal getRate2();

    /** Returns the spot rate. */
    BigDecimal getSpotRate2();

    /** Returns the swap rate. */
    BigDecimal getSwapRate2();

    /** Returns the forward points. */
    BigDecimal getForwardPoints2();

    /** Returns the near leg rate for swaps. */
    BigDecimal getSwapNearRate2();

    /** Returns the far leg rate for swaps. */
    BigDecimal getSwapFarRate2();


}
