/*
 * Implements the self deal event over AbstractDealEvent. The first side maps to the deal's maker
 * financials and the non-aggressor order's user, the second to the taker financials and the
 * aggressor order's user. Self markup is read from the net financials' price and counter amount.
 */
package com.tallero.util.event;

import com.tallero.deal.DealFinancials;
import com.tallero.user.User;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;

class SelfDealEventImpl extends AbstractDealEvent implements
                                                 SelfDealEvent {

  @Override
  public DealFinancials getFirstFinancials() {
    return getDealValue().getMakerFinancials();
  }

  @Override
  public DealFinancials getSecondFinancials() {
    return getDealValue().getTakerFinancials();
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
  public User getFirstUserValue() {
    return get(getNonAggressorOrderValue().getUser());
  }

  @Override
  public User getSecondUserValue() {
    return get(getAggressorOrderValue().getUser());
  }

  @Override
  public PrimaryKey getReversalEventKey() {
    // No reversal event is linked to a self deal.
    return null;
  }
}
