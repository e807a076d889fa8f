/*
 * Views a deal event from one side, fixed at construction by the aggressor flag. Financials come
 * from the deal's financials list: the aggressor reads its last two entries and the other side its
 * first two, the inner one being relevant and the outer one internal. Markups compare those two
 * entries, while user, order, properties, counterparty info and allocation instruction pick the
 * aggressor or non-aggressor variant from the deal. Nothing is cached, so every call reads the
 * deal again.
 */
package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ImmutableDealFinancialsList;
import com.tallero.deal.ParticipantInfo;
import com.tallero.order.Order;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.user.User;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;

/**
 * User-relative event implementation for EndpointDealEvents.
 */

class EndpointDealEventImpl
  extends AbstractDealEvent
  implements EndpointDealEvent {

  private final boolean _aggressor;

  EndpointDealEventImpl(final boolean aggressor) {
    _aggressor = aggressor;
  }


//------------------------------------------------------------------------------
// financials and side-relative methods.
//------------------------------------------------------------------------------

  public DealFinancials getFinancials() {
    final ImmutableDealFinancialsList financialsList = getDealValue().getFinancials();
    // The relevant entry is second from the end for the aggressor and index 1 otherwise; with a
    // list of three, both sides read index 1.
    return financialsList.get(_aggressor ? (financialsList.size() - 2) : 1);
  }

  public DealFinancials getInternalFinancials() {
    final ImmutableDealFinancialsList financialsList = getDealValue().getFinancials();
    // The outer entry: the last for the aggressor, index 0 otherwise.
    return financialsList.get(_aggressor ? (financialsList.size() - 1) : 0);
  }

  public boolean isAggressor() {
    return _aggressor;
  }

  /**
   * The non-aggressor trades the opposite direction from the aggressor.
   */
  public boolean isBuying() {
    if (_aggressor) {
      return isAggressorBuying();
    } else {
      return !isAggressorBuying();
    }
  }

  public Order getOrderValue() {
    return (_aggressor ? getAggressorOrderValue() : getNonAggressorOrderValue());
  }


//------------------------------------------------------------------------------
// value-only (no available events) methods.
//------------------------------------------------------------------------------

  public Counterparty getCounterpartyValue() {
    return getCounterpartyOf(get(getCreatedFlows().getPK(0)).getEdge());
  }

  public DecimalValue getInternalMarkup() {
    // Unlike the accepted-quote version, this is a price difference, so 1.1005 against 1.1000
    // gives 0.0005.
    return getFinancials().getPrice().subtract(getInternalFinancials().getPrice()).abs();
  }

  public DecimalValue getInternalMarkupAmount() {
    return getFinancials().getCounterAmount().subtract(getInternalFinancials().getCounterAmount()).abs();
  }

  public User getUserValue() {
    final Order o = getOrderValue();
    // No order on this side gives null rather than a lookup.
    return (o == null ? null : get(o.getUser()));
  }

  public ParticipantInfo getUltimateCounterpartyInfo() {
    return (isAggressor() ? getDealValue().getNonAggressorInfo() : getDealValue().getAggressorInfo());
  }

  public ImmutableProperties getBusinessProperties() {
    return (isAggressor() ? getDealValue().getAggressorProperties() : getDealValue().getNonAggressorProperties());
  }

  public PrimaryKey getAggregationEventKey() {
    return getCancelingAdjustmentKey(getCreatedFlows().getPK(0), 'G');
  }

  public PrimaryKey getAllocationEventKey() {
    final PostTradeInstruction pti = get(isAggressor() ? getDealValue().getAggressorAllocationInstruction() : getDealValue().getNonAggressorAllocationInstruction());
    // Only an applied instruction yields its key; a missing or unapplied one gives null.
    return (pti == null || !pti.isApplied() ? null : pti.getPK());
  }

  public PostTradeInstruction getAppliedAllocationInstruction() {
    final PostTradeInstruction pti = get(isAggressor() ? getDealValue().getAggressorAllocationInstruction() : getDealValue().getNonAggressorAllocationInstruction());
    return (pti == null || !pti.isApplied() ? null : pti);
  }

}
