package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;

/**
 * A trade model event for passthrough CCY pair strategies.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface PassthroughEvent extends TradeModelEvent {

  /**
   * The shown implementations take first as the non-aggressor side and second as the aggressor
   * side.
   */
  Counterparty getFirstCounterpartyValue();

  Counterparty getSecondCounterpartyValue();

  ParticipantInfo getFirstUltimateCounterpartyInfo();

  ParticipantInfo getSecondUltimateCounterpartyInfo();

  DealFinancials getFirstFinancials();

  DealFinancials getSecondFinancials();

  /**
   * The passthrough implementations read markup values from here.
   */
  DealFinancials getNetFinancials();

  boolean isPaidVsGiven();
}
