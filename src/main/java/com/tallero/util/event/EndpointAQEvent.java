package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;
import com.tallero.quote.Quote;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.user.User;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * User-relative event interface for AQEvents
 * (accepted-quotes). An AQEvent represents the deal started
 * by a quote-acceptance. Mirror of AQEvent.
 */

public interface EndpointAQEvent
  extends AcceptedQuoteEvent, EndpointSpotFwdEvent {

  /**
   * Returns true if this user is the client buying the
   * counter-currency, or the host that is selling it to or
   * buying the counter-currency from the client.
   */

  public boolean isBuying();

  /**
   * Returns true if this user is the aggressor party.
   */

  public boolean isAggressor();


//------------------------------------------------------------------------------
// Counterparty financials
//------------------------------------------------------------------------------

  /**
   * Returns the relevant financials, that is, the most-recent
   * acceptance if the user is a client (requester), or the
   * host's counter-aggressor if a host (aggressor).
   */

  public DealFinancials getFinancials();

  /**
   * Internal markup financials. This is either between
   * Requester and its internal, or between Aggressor and its
   * internal.
   */
  public DealFinancials getInternalFinancials();


//------------------------------------------------------------------------------
// Internal markup
//------------------------------------------------------------------------------

  /**
   * Returns the quoted rate being impressed (either
   * Aggressor's acceptance pair, or Responder's matching
   * quote pair, in the case that the User is the Requester).
   */
  public DecimalValue getQuotedRate();

  /**
   * Returns the internal quoted rate accepted by the
   * aggressor and matched on to the requester.
   */
  public DecimalValue getInternalQuotedRate();

  /**
   * Returns the configured markup of the Quote for this user's side,
   * i.e., the innermost markup for the aggressor and the outermost one
   * otherwise.
   */
  public DecimalValue getConfiguredInternalMarkup();

  /**
   * A convenience method that returns the markup added to the quoted rate,
   * that is, the internal markup amount divided by the quoted amount.
   */

  public DecimalValue getInternalMarkup();

  /**
   * Returns the markup amount, that is, the absolute difference between the
   * counter amounts of the relevant and the internal financials.
   */

  public DecimalValue getInternalMarkupAmount();


//------------------------------------------------------------------------------
// Miscellaneous Deal details
//------------------------------------------------------------------------------

  /**
   * Returns the counterparty, i.e., the host if the user is a
   * client (requester), or the client if a host (reponder).
   */

  public Counterparty getCounterpartyValue();

  /**
   * Returns the primary balance adjustment. If the AQEvent
   * relates to a 2-leg trade, such as a roll, this will be
   * the spot/near leg.
   */

  public BalanceAdjustment getBalanceAdjustmentValue();

  /**
   * Returns the inverse quoteValue, which is the resulting aggressor's
   * accepted quote that has been passed to the responder/DealMaker, which
   * then in turn has been used to construct the matching quote.
   */

  public Quote getQuoteValue();

  /**
   * Returns the original valid quote request that was used to construct
   * the quote, or null if the client did not initiate this through
   * a quote.
   */

  public QuoteRequest getQuoteRequestValue();

  /**
   * Returns the user ID at the beginning of the chain, either the owning
   * user of the QuoteRequest, if exists, or the owning user of the Quote.
   */

  public String getEncodedRequesterID();

  /**
   * Returns information about the originator of the deal at
   * the beginning of the chain, either the owning user of the
   * QuoteRequest, if it exists, or the owning user of the
   * Quote.
   */

  public ParticipantInfo getRequesterInfo();

  /**
   * Returns the user that produced a quote for the requester
   * to evaluate. This is the DealMaker or the owner of the
   * Aggressing Quote when dealing OnRequest.
   */

  public String getEncodedQuoterID();

  /**
   * Returns information about the partner at the visible end
   * of the chain; i.e., the DealMaker or the owner of the
   * Matching Quote if one has been requested. If there was no
   * quoter (ReadyFX), this will be the host. Returns null if
   * the requester is the host.
   */

  public ParticipantInfo getQuoterInfo();

  /**
   * Short-cut on quoteRequest.isBuying()
   */

  public boolean isRequesterBuying();

  /**
   * Short-cut on quoteRequest.isPaidVsGiven()
   */

  public boolean isPaidVsGiven();

  /**
   * Returns the user at the visible end of the chain; i.e.,
   * the DealMaker or the owner of the Matching Quote if one
   * has been requested. If there was no quoter (ReadyFX),
   * this will be the host.
   */

  public User getUserValue();

  /**
   * Returns the ultimate counterparty to this quote-response
   * event. This will be the client if this user is the DBS,
   * and the ultimate DBS if the user is a quote-provider to
   * the DBS.
   */

  public ParticipantInfo getUltimateCounterpartyInfo();

  /**
   * Like BalanceAdjustment.getXXXProperties(), returns ultimate counterparty
   * properties.
   */

  public ImmutableProperties getBusinessProperties();

  /**
   * Returns the externalization key of the associated deal aggregation event,
   * if exists.
   */

  public PrimaryKey getAggregationEventKey();

  /**
   * Returns the base-currency for the associated aggregated quote.
   */

  public Currency getAmountCurrency();

  /**
   * Returns the counter-currency for the associated aggregated quote.
   */

  public Currency getCounterCurrency();

  /**
   * Short-cut on getQuoteValue().getCurrencyPairValue()
   */

  public CurrencyPair getCurrencyPairValue();

  /**
   * Short-cut on getQuoteValue().isCurrencyPairInverted()
   */

  public boolean isCurrencyPairInverted();

  /**
   * Returns the trade date for this AQEvent.
   */

  public Day getTradeDay();

  /**
   * Returns the spot date for this AQEvent.
   */

  public Day getSpotDay();

  /**
   * Returns the value date for this AQEvent.
   */

  public Day getValueDay();


}
