package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.user.User;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;

/**
 * User-relative event interface for spot/fwd trade-model events.
 */

public interface EndpointSpotFwdEvent
  extends EndpointEvent, SpotFwdEvent {

  /**
   * Returns the ultimate counterparty, i.e., the DealMaker in the case
   * of ReadyFX, or the ultimate endpoint user if the request/reply has
   * been mediated by a Quote.
   */
  public Counterparty getCounterpartyValue();

  /**
   * Returns true if the associated order was to buy the counter-currency.
   */

  public boolean isBuying();

  /**
   * Returns true if this user is the aggressor party.
   */

  public boolean isAggressor();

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
   * strictly used for markup purposes. For Matching Quotes, this returns
   * the same financials being quoted by the reponder.
   */

  public DealFinancials getInternalFinancials();

  /**
   * Returns the markup between the relevant and the internal financials,
   * expressed as a rate.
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
   * Returns the user that initiated the related order (or quote
   * if the associated order came from a quote).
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
   * Returns the allocation instruction for this user's side, depending on
   * whether the current user is the aggressor, or null if it is not applied.
   */

  public PostTradeInstruction getAppliedAllocationInstruction();


}
