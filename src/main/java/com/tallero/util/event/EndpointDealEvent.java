package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.Deal;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;
import com.tallero.order.Order;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.user.User;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * User-relative event interface for EndpointDealEvents.
 */

public interface EndpointDealEvent
  extends DealEvent, EndpointSpotFwdEvent {

  /**
   * Returns the other party to the deal. This will either be
   * the aggressor or non-aggressor depending on whether
   * the current User is themselves one of these.
   */

  public Counterparty getCounterpartyValue();

  /**
   * Returns true if this user is buying the counter-currency.
   */

  public boolean isBuying();

  /**
   * Returns true if this user is the aggressor party.
   */

  public boolean isAggressor();

  /**
   * Returns the encoded ID of the aggressor party to this deal.
   */

  public String getEncodedAggressorID();

  /**
   * Returns information about the aggressor party at the time of the deal.
   */

  public ParticipantInfo getAggressorInfo();

  /**
   * Returns the encoded ID of the other party to this deal.
   */

  public String getEncodedNonAggressorID();

  /**
   * Returns information about the non aggressor party at the time of the deal.
   */

  public ParticipantInfo getNonAggressorInfo();

  /**
   * Returns true if the aggressor is buying the counter currency.
   */

  public boolean isAggressorBuying();

  /**
   * Returns true if this is PaidVsGiven
   */

  public boolean isPaidVsGiven();


//------------------------------------------------------------------------------
// Financials
//------------------------------------------------------------------------------

  /**
   * Returns the relevant financials, that is, the most-recent
   * acceptance if the user is a client (requester), or the
   * aggressor's counter-aggressor if a host (aggressor).
   */

  public DealFinancials getFinancials();

  /**
   * For the aggressor side, returns the internal responder's financials
   * that the aggressor is filled against. If responder is a host, then
   * its financials are equivalent to the responder's and this returns
   * the same as #getFinancials(). If responder is a client (like DBS),
   * then this returns a non-deployed set of financials from the responder,
   * strictly used for markup purposes.
   */

  public DealFinancials getInternalFinancials();

  /**
   * Returns the markup rate, that is, the absolute difference between the
   * prices of the relevant and the internal financials.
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
   * Returns the associated deal.
   */

  public Deal getDealValue();

  /**
   * Returns the user of the order on this user's side of the deal,
   * or null if there is no such order.
   */

  public User getUserValue();

  /**
   * Returns the user at the visible end of the chain; i.e.,
   * the DealMaker or the owner of the Matching Quote if one
   * has been requested. If the current user is the initiating
   * party (client), this will be the ultimate counterparty to
   * this deal - the user opposite in the chain.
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
   * Returns the externalization key of the associated allocation instruction,
   * or null if no applied instruction exists.
   */

  public PrimaryKey getAllocationEventKey();

  /**
   * Short-cut for: <code>getDealValue().getX11AllocationInstruction()</code>,
   * where X11 is Aggressor xor NonAggressor, depending on whether the current
   * user is the aggressor; null if the instruction is not applied.
   */

  public PostTradeInstruction getAppliedAllocationInstruction();

  /**
   * Returns the base-currency for the associated deal.
   */

  public Currency getAmountCurrency();

  /**
   * Returns the counter-currency for the associated deal.
   */

  public Currency getCounterCurrency();

  /**
   * Returns the CurrencyPair value for the associated deal.
   */

  public CurrencyPair getCurrencyPairValue();

  /**
   * Returns the inversion flag for the associated deal.
   */

  public boolean isCurrencyPairInverted();

  /**
   * Returns the trade date for this DealEvent.
   */

  public Day getTradeDay();

  /**
   * Returns the spot date for this DealEvent.
   */

  public Day getSpotDay();

  /**
   * Returns the value date for this DealEvent.
   */

  public Day getValueDay();

  /**
   * Returns the order on this user's side of the deal, i.e., the aggressor
   * order if this user is the aggressor, otherwise the non-aggressor order.
   */

  Order getOrderValue();

}
