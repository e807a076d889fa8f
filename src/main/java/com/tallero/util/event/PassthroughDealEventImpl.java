/*
 * Implements the passthrough deal event over AbstractDealEvent, resolving each hop from the
 * event's own data. Counterparties come from the edges of created flows 0 and 2, ultimate
 * counterparties from the deal's non-aggressor and aggressor info, and markup from the net
 * financials. Allocation accessors fetch each side's allocation instruction through get and expose
 * it only when it is applied and targets the event's perspective node, so one deal can yield an
 * instruction from one node's perspective and null from another's.
 */
package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.ParticipantInfo;
import com.tallero.pti.PostTradeInstruction;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;

class PassthroughDealEventImpl extends AbstractDealEvent implements
                                                    PassthroughDealEvent {

  @Override
  public Counterparty getFirstCounterpartyValue() {
    // The first hop is the created flow at position 0; the counterparty is found through that
    // flow's edge.
    return getCounterpartyOf(get(getCreatedFlows().getPK(0)).getEdge());
  }

  @Override
  public Counterparty getSecondCounterpartyValue() {
    // The second hop is read from created flow 2, so the created flow list must hold at least
    // three entries.
    return getCounterpartyOf(get(getCreatedFlows().getPK(2)).getEdge());
  }

  @Override
  public ParticipantInfo getFirstUltimateCounterpartyInfo() {
    // The first hop's ultimate party is the deal's non-aggressor; the second hop below uses the
    // aggressor.
    return getDealValue().getNonAggressorInfo();
  }

  @Override
  public ParticipantInfo getSecondUltimateCounterpartyInfo() {
    return getDealValue().getAggressorInfo();
  }

  @Override
  public PrimaryKey getFirstHopAggregationEventKey() {
    // Derives the key from the first hop's created flow, passing the type code 'G'.
    return getCancelingAdjustmentKey(getCreatedFlows().getPK(0), 'G');
  }

  @Override
  public PrimaryKey getSecondHopAggregationEventKey() {
    return getCancelingAdjustmentKey(getCreatedFlows().getPK(2), 'G');
  }

  @Override
  public PrimaryKey getFirstHopAllocationEventKey() {
    // The first hop pairs with the non-aggressor's allocation instruction.
    PostTradeInstruction allocInstr = get(getDealValue()
      .getNonAggressorAllocationInstruction());
    // All three checks must pass; a missing, unapplied or other-node instruction gives null, not
    // an error.
    if ( allocInstr != null && allocInstr.isApplied()
          && getPerspectiveNode().equals(allocInstr.getTargetNode()) )
    {
      return allocInstr.getPK();
    }
    else {
      return null;
    }
  }

  @Override
  public PrimaryKey getSecondHopAllocationEventKey() {
    PostTradeInstruction allocInstr = get(getDealValue()
      .getAggressorAllocationInstruction());
    if ( allocInstr != null && allocInstr.isApplied()
          && getPerspectiveNode().equals(allocInstr.getTargetNode()) )
    {
      return allocInstr.getPK();
    }
    else {
      return null;
    }
  }

  @Override
  public PostTradeInstruction getFirstHopAppliedAllocationInstruction() {
    // Same test as getFirstHopAllocationEventKey, but returns the instruction itself rather than
    // its key.
    PostTradeInstruction allocInstr = get(getDealValue()
      .getNonAggressorAllocationInstruction());
    return allocInstr != null && allocInstr.isApplied()
          && getPerspectiveNode().equals(allocInstr.getTargetNode()) ? allocInstr
                                                                    : null;
  }

  @Override
  public PostTradeInstruction getSecondHopAppliedAllocationInstruction() {
    PostTradeInstruction allocInstr = get(getDealValue()
      .getAggressorAllocationInstruction());
    return allocInstr != null && allocInstr.isApplied()
          && getPerspectiveNode().equals(allocInstr.getTargetNode()) ? allocInstr
                                                                    : null;
  }

  @Override
  public DecimalValue getMarkup() {
    // Markup is the net financials' price; the markup amount below is their counter amount.
    return getNetFinancials().getPrice();
  }

  @Override
  public DecimalValue getMarkupAmount() {
    return getNetFinancials().getCounterAmount();
  }
}
