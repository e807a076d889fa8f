/*
 * Exposes an accepted-quote event whose root is a balance adjustment. On init and on reinit it
 * resolves the adjustment's quote once and caches it. Participant, currency and side getters then
 * read from that cached quote, and currency-pair data is derived through inherited helpers from
 * the quote's amount and counter currencies. Trade and value days come from the first created
 * flow. init or reinit must run before any getter, since _quoteValue starts out null.
 */
package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.deal.ParticipantInfo;
import com.tallero.node.NodePK;
import com.tallero.quote.Quote;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.util.TradeModel;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * Partial default implementation of AcceptedQuoteEvent
 * interface.
 */

abstract class AbstractAQEvent extends AbstractCreationAdjEvent
    implements AcceptedQuoteEvent
{
    /**
     * Quote resolved from the root adjustment by computeQuoteValue; every participant and currency
     * getter dereferences it.
     */
    private Quote _quoteValue;


    void init(TradeModel model, NodePK perspectiveNode,
              short numBOs, short numDeps,
              BusinessObject[] dependents, PrimaryKey[] dependentKeys) {
        super.init(model, perspectiveNode, numBOs, numDeps,
                   dependents, dependentKeys);
        // Caches the quote from the adjustment as it stands once the superclass init has finished.
        computeQuoteValue();
    }

    void reinit(short numDeps, BusinessObject[] dependents,
                PrimaryKey[] dependentKeys) {
        super.reinit(numDeps, dependents, dependentKeys);
        // Recomputes the cached quote after reinitialisation; without this the getters would keep
        // reporting the previous quote.
        computeQuoteValue();
    }

    private void computeQuoteValue() {
        // Resolves the adjustment's quote key into a Quote through the inherited get lookup.
        _quoteValue
            = get(getBalanceAdjustmentValue().getQuote());
    }


    // AcceptedQuoteEvent methods
    public Quote getQuoteValue() {
        return _quoteValue;
    }

    public String getEncodedQuoterID() {
        return _quoteValue.getEncodedQuoterID();
    }
    public ParticipantInfo getQuoterInfo() {
        return _quoteValue.getQuoterInfo();
    }
    public String getEncodedRequesterID() {
        return _quoteValue.getEncodedRequesterID();
    }
    public ParticipantInfo getRequesterInfo() {
        return _quoteValue.getRequesterInfo();
    }

    public boolean isRequesterBuying() {
        // The requester counts as buying exactly when the quote records an accepted offer; a null
        // getOfferAccepted gives false.
        return _quoteValue.getOfferAccepted() != null;
    }
    public QuoteRequest getQuoteRequestValue() {
        return get(getQuoteValue().getQuoteRequest());
    }

    public Currency getAmountCurrency() {
        return _quoteValue.getAmountCurrency();
    }
    public Currency getCounterCurrency() {
        return _quoteValue.getCounterCurrency();
    }
    public CurrencyPair getCurrencyPairValue() {
        return getCurrencyPairValueImpl(getAmountCurrency(),
                                   getCounterCurrency());
    }
    public boolean isCurrencyPairInverted() {
        return isCurrencyPairInvertedImpl(getAmountCurrency(),
                                     getCounterCurrency());
    }
    public int getMinRatePrecision() {
        return getMinRatePrecisionImpl(getAmountCurrency(),
                                  getCounterCurrency());
    }

    public Day getTradeDay() {
        // Reads only the flow at index 0 of getCreatedFlows, so that list must be non-empty; the
        // flow's trading-session time is reduced to a Day.
        return Day.get(get(getBalanceAdjustmentValue()
                           .getCreatedFlows().getPK(0))
                       .getTradingSessionTime());
    }
    /**  Returns the same object as {@link #getValueDay} */
    public Day getSpotDay() {
        return getValueDay();
    }
    public Day getValueDay() {
        // Same first flow as getTradeDay, but it takes the settlement time, so spot and value day
        // are the settlement day.
        return Day.get(get(getBalanceAdjustmentValue()
                           .getCreatedFlows().getPK(0))
                       .getSettlementTime());
    }

}
