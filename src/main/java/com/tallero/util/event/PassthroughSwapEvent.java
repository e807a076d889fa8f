package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;

/**
 * A trade model event for dealing in passthrough style swap CCY pair strategies.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface PassthroughSwapEvent extends PassthroughEvent, DealEvent,
                                                                SwapEvent {

  /**
   * The legs run in opposite directions. Near is the negation of isAggressorBuying and far equals
   * it.
   */
  boolean isAggressorBuyingNear();

  boolean isAggressorBuyingFar();

  /**
   * The swap implementation takes the second counterparty from created flow 4, not flow 2 as
   * spot/forward does.
   */
  Counterparty getFirstCounterpartyValue();

  Counterparty getSecondCounterpartyValue();

  ParticipantInfo getFirstUltimateCounterpartyInfo();

  ParticipantInfo getSecondUltimateCounterpartyInfo();

  DealFinancials getFirstFinancials();

  DealFinancials getSecondFinancials();

  DealFinancials getNetFinancials();

  boolean isPaidVsGiven();
}
