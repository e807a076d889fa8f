/*
 * Implements the self swap event over AbstractDealEvent. It maps the first user to the
 * non-aggressor order's user and the second to the aggressor's, reads self markup from the net
 * financials, and takes near and far days from the deal's swap days.
 */
package com.tallero.util.event;

import com.tallero.user.User;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Day;

class SelfSwapEventImpl extends AbstractDealEvent implements
                                                 SelfSwapEvent {

  @Override
  public User getFirstUserValue() {
    return get(getNonAggressorOrderValue().getUser());
  }

  @Override
  public User getSecondUserValue() {
    return get(getAggressorOrderValue().getUser());
  }

  @Override
  public DecimalValue getSelfMarkup() {
    return getNetFinancials().getPrice();
  }

  @Override
  public DecimalValue getSelfMarkupAmount() {
    return getNetFinancials().getCounterAmount();
  }

  @Override
  public boolean isAggressorBuyingNear() {
    // The near leg runs opposite to the deal's aggressor side and the far leg matches it, as in
    // PassthroughSwapEventImpl.
    return !getDealValue().isAggressorBuying();
  }

  @Override
  public boolean isAggressorBuyingFar() {
    return getDealValue().isAggressorBuying();
  }

  @Override
  public Day getNearValueDay() {
    return getDealValue().getSwapNearDay();
  }

  @Override
  public Day getFarValueDay() {
    return getDealValue().getSwapFarDay();
  }

  @Override
  public PrimaryKey getReversalEventKey() {
    return null;
  }
}
