package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.deal.ParticipantInfo;
import com.tallero.quote.Quote;
import com.tallero.quotereq.QuoteRequest;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * <p>Event containing the balance adjustments needed for persisting a newly accepted quote.</p>
 *
 */
public interface AcceptedQuoteEvent extends SpotFwdEvent
{
    /** The new {@link BalanceAdjustment} for a new accepted Quote. */
    BalanceAdjustment getBalanceAdjustmentValue();

    /** The {@link Quote} which was accepted. */
    Quote getQuoteValue();

    /** The {@link QuoteRequest} which the {@link #getQuoteValue quote} was for. */
    QuoteRequest getQuoteRequestValue();

    /** The Encoded ID of the original Quote Requester */
    String getEncodedRequesterID();

    /**
     * Get the identity of the requesting user, as presented by the quoter.
     * This usually is the quoter's client.  It may be <code>null</code>
     * if the quoter did not return any info about the requester user.
     *
     * @return Information describing the participant that requested the quote.
     */
    ParticipantInfo getRequesterInfo();

    /** The Encoded ID of the original quoter */
    String getEncodedQuoterID();

    /**
     * Get the identity of the quoting user, as presented by the quoter.
     * This usually is the quoter itself, but may identify specific line.
     *
     * @return Information describing the participant that provided the quote.
     */
    ParticipantInfo getQuoterInfo();

    /** True for a requestor buying the abstract amountCcy, otherwise false */
    boolean isRequesterBuying();

    /** Amount Currency - always non-Null. */
    Currency getAmountCurrency();

    /** Opposite CCY */
    Currency getCounterCurrency();

    /** The directional {@link CurrencyPair} applied to this trade, if available. */
    CurrencyPair getCurrencyPairValue();

    /**
     * Is the {@link #getCurrencyPairValue directional currency pair}
     * inverted?
     */
    boolean isCurrencyPairInverted();

    /** the {@link Day} on which this fwd or spot was closed */
    Day getTradeDay();

    /**
     * Spot day of the accepted trade, a whole Day with no time of day, like getTradeDay.
     */
    Day getSpotDay();

    /**
     * Value day of the accepted trade. Implementations must return it as a Day like the trade and
     * spot days above.
     */
    Day getValueDay();
}
