package com.tallero.util;

import com.sydatro.util.Currency;

import java.util.Collection;

/**
 * Interface for data required for valuing positions
 */
public interface Valuation extends BasicValuation {

    /**
     * Callback to be used when rates are updated in the Valuation model.
     * 
     */
    public static interface Listener {

        /**
         * Called when there is a new update to the valuation rates
         * 
         * @param aValuation
         *            The source of the values
         * @param aCcy1
         *            One side of the currency pair that has changed
         * @param aCcy2
         *            The other side of the currency pair that has changed
         */
        void ratesChanged(Valuation aValuation, Currency aCcy1, Currency aCcy2);

        /**
         * Called when the availability of a rate changes.
         * 
         * @param aValuation
         *            The source of the rates changes
         * @param aCcy1
         *            One side of the currency pair
         * @param aCcy2
         *            The other side of the currency pair
         * @param aIsAvailable
         *            The new availability state of the rate.
         */
        void rateAvailabilityChanged(Valuation aValuation, Currency aCcy1,
                Currency aCcy2, boolean aIsAvailable);
    }

    /**
     * Add a new listener to receive rate updates
     * 
     * @param aListener
     *            The new listener
     */
    public void addValuationListener(Listener aListener);

    /**
     * Remove a listener from receiving rate updates
     * 
     * @param aListener
     *            The listener to be removed
     */
    public void removeValuationListener(Listener aListener);

    /**
     * Return the currency pairs valued by this implementation
     * 
     * @return The currency pair names valued by this implementation
     */
    public Collection<String> getAvailableCcyPairs();

    /**
     * Return true if the exchange rate is available; Return false otherwise.
     * 
     * @param ccy1
     *            One side of the pair we are interested in.
     * @param ccy2
     *            The other side of the pair we are interested in.
     * @param isOnTheFly
     *            Set this flag to true if on-the-fly rates are acceptable
     * @return whether the exchange rate is available
     */
    public boolean isRateAvailable(Currency ccy1, Currency ccy2,
            boolean isOnTheFly);

}
