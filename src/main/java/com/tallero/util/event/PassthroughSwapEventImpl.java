/*
 * Implements the passthrough swap event over AbstractDealEvent. It takes hop counterparties from
 * created flows 0 and 4, ultimate counterparties from the deal's non-aggressor and aggressor info,
 * and near and far value days from the deal's swap days.
 */
package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.ParticipantInfo;
import com.sydatro.util.Day;

class PassthroughSwapEventImpl extends AbstractDealEvent implements
                                                       PassthroughSwapEvent {

  @Override
  public boolean isAggressorBuyingNear() {
    // Near leg runs opposite to the aggressor's side; the far leg matches it, so an aggressor that
    // buys gives near false, far true.
    return !isAggressorBuying();
  }

  @Override
  public boolean isAggressorBuyingFar() {
    return isAggressorBuying();
  }

  @Override
  public Counterparty getFirstCounterpartyValue() {
    return getCounterpartyOf(get(getCreatedFlows().getPK(0)).getEdge());
  }

  @Override
  public Counterparty getSecondCounterpartyValue() {
    // The second hop is at position 4 here, not 2 as in the spot and forward deal event.
    return getCounterpartyOf(get(getCreatedFlows().getPK(4)).getEdge());
  }

  @Override
  public ParticipantInfo getFirstUltimateCounterpartyInfo() {
    return getDealValue().getNonAggressorInfo();
  }

  @Override
  public ParticipantInfo getSecondUltimateCounterpartyInfo() {
    return getDealValue().getAggressorInfo();
  }

  @Override
  public Day getNearValueDay() {
    return getDealValue().getSwapNearDay();
  }

  @Override
  public Day getFarValueDay() {
    return getDealValue().getSwapFarDay();
  }
}
