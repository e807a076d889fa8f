/*
 * Views an accepted-quote event from one side of the deal, fixed at construction by the aggressor
 * flag. Rates, counter amounts, markups and financials are read from the accepted side of the
 * quote, meaning bid lists when a bid was accepted and offer lists otherwise. The aggressor uses
 * the last two entries of each list and the other side the first two. Both financials objects are
 * built lazily and cached until reinit clears them for the instance's next use.
 */
package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealFinancialsImpl;
import com.tallero.deal.ParticipantInfo;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.quote.Quote;
import com.tallero.user.User;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableDecimalValueList;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;

import java.math.RoundingMode;

/**
 * User-relative event implementation for AQEvents.
 */

class EndpointAQEventImpl
  extends AbstractAQEvent
  implements EndpointAQEvent {

  private final boolean _aggressor;
  /**
   * Lazy caches for getFinancials and getInternalFinancials; null means not yet computed for the
   * current contents.
   */
  private DealFinancials _financials, _internalFinancials;

  EndpointAQEventImpl(final boolean isAggressor) {
    _aggressor = isAggressor;
  }

  void reinit(
    final short contextualKind,
    final BusinessObject[] associatedValues,
    final PrimaryKey[] associatedKeys
  ) {
    super.reinit(contextualKind, associatedValues, associatedKeys);
    // Cleared after the superclass reloads its values so cached financials never describe the
    // previous event.
    _financials = _internalFinancials = null;
  }

//------------------------------------------------------------------------------
// Counterparty financials
//------------------------------------------------------------------------------

  public DealFinancials getFinancials() {
    if (_financials == null) {
      final Quote quote = getQuoteValue();
      // A non-null accepted bid selects the bid counter amounts, otherwise the offer ones.
      final ImmutableDecimalValueList counterAmounts = quote.getBidAccepted() != null ? quote.getBidCounterAmounts() : quote.getOfferCounterAmounts();
      final DecimalValue amount = quote.getAmount();
      // The relevant entry is second from the end for the aggressor and index 1 otherwise; with
      // four counter amounts that is index 2 or index 1.
      final DecimalValue counterAmount = counterAmounts.get(_aggressor ? (counterAmounts.size() - 2) : 1);
      // Price is counter amount over quote amount, rounded half-even, so 110,050 over 100,000
      // gives 1.1005.
      _financials = new DealFinancialsImpl(
        getPipDecimals(getAmountCurrency(), getCounterCurrency()),
        counterAmount.divide(amount, RoundingMode.HALF_EVEN),
        amount,
        counterAmount
      );
    }
    return _financials;
  }

  public DealFinancials getInternalFinancials() {
    if (_internalFinancials == null) {
      final Quote quote = getQuoteValue();
      final ImmutableDecimalValueList counterAmounts = quote.getBidAccepted() != null ? quote.getBidCounterAmounts() : quote.getOfferCounterAmounts();
      final DecimalValue amount = quote.getAmount();
      // The internal side is one step further out: the last entry for the aggressor, index 0
      // otherwise.
      final DecimalValue counterAmount = counterAmounts.get(_aggressor ? (counterAmounts.size() - 1) : 0);
      _internalFinancials = new DealFinancialsImpl(
        getPipDecimals(getAmountCurrency(), getCounterCurrency()),
        counterAmount.divide(amount, RoundingMode.HALF_EVEN),
        amount,
        counterAmount
      );
    }
    return _internalFinancials;
  }

  public boolean isAggressor() {
    return _aggressor;
  }

  /**
   * The aggressor buys when the requester buys; the other side takes the opposite direction.
   */
  public boolean isBuying() {
    if (_aggressor) {
      return isRequesterBuying();
    } else {
      return !isRequesterBuying();
    }
  }

  public boolean isPaidVsGiven() {
    return isRequesterBuying();
  }


//------------------------------------------------------------------------------
// Miscellaneous Deal details
//------------------------------------------------------------------------------

  public ParticipantInfo getUltimateCounterpartyInfo() {
    // Picks the party at the opposite end: the quoter for the aggressor, the requester otherwise.
    return (isAggressor() ? getQuoterInfo() : getRequesterInfo());
  }

  public ImmutableProperties getBusinessProperties() {
    return (isClient() ? getBalanceAdjustmentValue().getClientProperties() : getBalanceAdjustmentValue().getHostProperties());
  }

  public Counterparty getCounterpartyValue() {
    // The counterparty comes from the edge of the first created flow.
    return getCounterpartyOf(get(getCreatedFlows().getPK(0)).getEdge());
  }

  public PrimaryKey getAggregationEventKey() {
    return getCancelingAdjustmentKey(getCreatedFlows().getPK(0), 'G');
  }

  public PrimaryKey getAllocationEventKey() {
    final PostTradeInstruction pti = get(isAggressor() ? getBalanceAdjustmentValue().getRequesterAllocationInstruction() : getBalanceAdjustmentValue().getResponderAllocationInstruction());
    // A missing or unapplied instruction yields null instead of a key.
    return (pti == null || !pti.isApplied() ? null : pti.getPK());
  }

  public PostTradeInstruction getAppliedAllocationInstruction() {
    final PostTradeInstruction pti = get(isAggressor() ? getBalanceAdjustmentValue().getRequesterAllocationInstruction() : getBalanceAdjustmentValue().getResponderAllocationInstruction());
    return (pti == null || !pti.isApplied() ? null : pti);
  }

  public DecimalValue getQuotedRate() {
    final Quote quote = getQuoteValue();
    final ImmutableDecimalValueList rates = quote.getBidAccepted() != null ? quote.getBidRates() : quote.getOfferRates();
    // Same index choice as getFinancials, applied to the rates of the accepted side.
    return rates.get(_aggressor ? (rates.size() - 2) : 1);
  }

  public DecimalValue getInternalQuotedRate() {
    final Quote quote = getQuoteValue();
    final ImmutableDecimalValueList rates = quote.getBidAccepted() != null ? quote.getBidRates() : quote.getOfferRates();
    return rates.get(_aggressor ? (rates.size() - 1) : 0);
  }

  public DecimalValue getConfiguredInternalMarkup() {
    final ImmutableDecimalValueList markups = getQuoteValue().getMarkups();
    // Markups are one list not split into bid and offer: the last entry for the aggressor, the
    // first otherwise.
    return markups.get(_aggressor ? (markups.size() - 1) : 0);
  }

  public DecimalValue getInternalMarkup() {
    // A markup amount of 50 on a quote amount of 100,000 gives 0.0005.
    return getInternalMarkupAmount().divide(getQuoteValue().getAmount(), RoundingMode.HALF_EVEN);
  }

  public DecimalValue getInternalMarkupAmount() {
    final Quote quote = getQuoteValue();
    final ImmutableDecimalValueList counterAmounts = (quote.getBidAccepted() != null ? quote.getBidCounterAmounts() : quote.getOfferCounterAmounts());
    if (_aggressor) {
      // Absolute difference of the same two counter amounts that getFinancials and
      // getInternalFinancials use, so it equals the gap between their counter amounts.
      return counterAmounts.get(counterAmounts.size() - 1).subtract(counterAmounts.get(counterAmounts.size() - 2)).abs();
    } else {
      return counterAmounts.get(0).subtract(counterAmounts.get(1)).abs();
    }
  }

  public User getUserValue() {
    // For the aggressor the user comes from the quote request, so without one the result is null;
    // the other side uses the quote's user.
    if (_aggressor && getQuoteRequestValue() == null) {
      return null;
    }
    return get(_aggressor ? getQuoteRequestValue().getUser() : getQuoteValue().getUser());
  }

}
