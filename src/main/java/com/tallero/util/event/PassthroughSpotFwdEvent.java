/*
 * Declares the passthrough view for spot and forward pairs, merging PassthroughEvent's two-hop
 * counterparties and financials with SpotFwdEvent's currency and day accessors. It adds the
 * created flows and per-hop markup, aggregation and allocation accessors. In the shown deal
 * implementation, the first hop is read from created flow 0 and the second from created flow 2.
 */
package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowPKList;
import com.tallero.pti.PostTradeInstruction;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * A trade model event for passthrough style spot or forward CCY pair strategies.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface PassthroughSpotFwdEvent extends PassthroughEvent, SpotFwdEvent {

  /**
   * Keys of the flows this event created; implementations pick each hop's flow by position, so the
   * list's order matters.
   */
  FlowPKList getCreatedFlows();

  Flow[] getCreatedFlowValues();

  Counterparty getFirstCounterpartyValue();

  Counterparty getSecondCounterpartyValue();

  ParticipantInfo getFirstUltimateCounterpartyInfo();

  ParticipantInfo getSecondUltimateCounterpartyInfo();

  DealFinancials getFirstFinancials();

  DealFinancials getSecondFinancials();

  DealFinancials getNetFinancials();

  boolean isPaidVsGiven();

  DecimalValue getMarkup();

  DecimalValue getMarkupAmount();

  PrimaryKey getFirstHopAggregationEventKey();

  PrimaryKey getSecondHopAggregationEventKey();

  /**
   * In the shown implementation this is null unless the hop has an applied allocation instruction
   * aimed at the perspective node.
   */
  PrimaryKey getFirstHopAllocationEventKey();

  PrimaryKey getSecondHopAllocationEventKey();

  PostTradeInstruction getFirstHopAppliedAllocationInstruction();

  PostTradeInstruction getSecondHopAppliedAllocationInstruction();

  Currency getAmountCurrency();

  Currency getCounterCurrency();

  CurrencyPair getCurrencyPairValue();

  boolean isCurrencyPairInverted();

  Day getTradeDay();

  Day getSpotDay();

  Day getValueDay();
}
