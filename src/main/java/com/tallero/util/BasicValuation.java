package com.tallero.util;

import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;

// valuation between any two given currencies

public interface BasicValuation
    {
    public boolean         isRateAvailable(         Currency a, Currency b);
    /**
     * Rate between the two given currencies, whichever order they come in.
     */
    public DecimalValue getRateNonDirectional(Currency a, Currency b);
    } // BasicValuation
