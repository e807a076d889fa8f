package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;
import com.tallero.user.User;
import com.sydatro.map.ImmutableProperties;

/**
 * Base interface for events seen from one user's side of a trade. In the implementations here,
 * isAggressor decides which side counterparty, financials, user, allocation and business
 * properties are read from. getFinancials and getInternalFinancials are adjacent entries picked
 * from opposite ends of the same list, depending on that side.
 */
public interface EndpointEvent
  extends TradeModelEvent {


  /**
   * Returns the other party to the deal. This will either be
   * the aggressor or non-aggressor depending on whether
   * the current User is themselves one of these.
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


}
