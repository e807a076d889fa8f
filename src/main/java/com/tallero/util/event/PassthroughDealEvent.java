/*
 * Declares the read-only view of a passthrough spot or forward deal event, joining the deal
 * accessors of DealEvent with the two-hop accessors of PassthroughSpotFwdEvent and restating many
 * of them in one place. Most members come in first and second pairs (counterparties, ultimate
 * counterparty info, financials, aggregation and allocation keys), beside net financials, markup
 * and the deal's currency and day data.
 */
package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.Deal;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealPK;
import com.tallero.deal.ParticipantInfo;
import com.tallero.pti.PostTradeInstruction;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * A trade model event for dealing in the passthrough ccy pair model.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface PassthroughDealEvent extends DealEvent, PassthroughSpotFwdEvent {

  Counterparty getFirstCounterpartyValue();

  Counterparty getSecondCounterpartyValue();

  ParticipantInfo getFirstUltimateCounterpartyInfo();

  ParticipantInfo getSecondUltimateCounterpartyInfo();

  DealFinancials getFirstFinancials();

  DealFinancials getSecondFinancials();

  DealFinancials getNetFinancials();

  DecimalValue getMarkup();

  DecimalValue getMarkupAmount();

  PrimaryKey getFirstHopAggregationEventKey();

  PrimaryKey getSecondHopAggregationEventKey();

  /**
   * In the shown implementation this is null unless the hop's allocation instruction exists, has
   * been applied and targets the perspective node.
   */
  PrimaryKey getFirstHopAllocationEventKey();

  PrimaryKey getSecondHopAllocationEventKey();

  PostTradeInstruction getFirstHopAppliedAllocationInstruction();

  PostTradeInstruction getSecondHopAppliedAllocationInstruction();

  /**
   * Returns the resolved Deal object, while getDeal returns only its key.
   */
  Deal getDealValue();

  DealPK getDeal();

  String getEncodedAggressorID();

  ParticipantInfo getAggressorInfo();

  String getEncodedNonAggressorID();

  ParticipantInfo getNonAggressorInfo();

  boolean isAggressorBuying();

  boolean isPaidVsGiven();

  Currency getAmountCurrency();

  Currency getCounterCurrency();

  CurrencyPair getCurrencyPairValue();

  boolean isCurrencyPairInverted();

  Day getTradeDay();

  Day getSpotDay();

  Day getValueDay();
}
