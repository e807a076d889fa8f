/*
 * Presents a swap deal from one endpoint's side, chosen by the aggressor flag fixed at
 * construction. Each accessor picks the aggressor or non-aggressor half of the deal returned by
 * getDealValue(). The deal's financials list is read from its end for the aggressor and from its
 * start for the passive side.
 */
package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ImmutableDealFinancialsList;
import com.tallero.deal.ParticipantInfo;
import com.tallero.order.Order;
import com.tallero.user.User;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.util.Day;

class EndpointSwapEventImpl extends AbstractDealEvent implements EndpointSwapEvent {

	private final boolean					_aggressor;		// false == passive

	EndpointSwapEventImpl(boolean aggressor) {
		_aggressor = aggressor;
	}

	public boolean isAggressor() {
		return _aggressor;
	}

	public boolean isBuyingNear() {
		// Near and far legs run opposite ways. If the aggressor buys and this side is the
		// aggressor, true != true gives false for near and true for far.
		return _aggressor != isAggressorBuying();
	}

	public boolean isBuyingFar() {
		return _aggressor == isAggressorBuying();
	}

	public boolean isBuying() {
		return _aggressor == isAggressorBuying();
	}

	public Counterparty getCounterpartyValue() {
		return getCounterpartyOf(get(getCreatedFlows().getPK(0)).getEdge());
	}
	public ParticipantInfo getUltimateCounterpartyInfo() {
		return _aggressor
				? getDealValue().getNonAggressorInfo() : getDealValue().getAggressorInfo();
	}

	public ImmutableProperties getBusinessProperties() {
		return _aggressor ? getDealValue().getAggressorProperties() : getDealValue().getNonAggressorProperties();
	}

	public Order getOrderValue() {
		return get(_aggressor ? getDealValue().getAggressorOrder() : getDealValue().getNonAggressorOrder());
	}

	public User getUserValue() {
		Order orderValue = getOrderValue();
		// Returns null instead of failing when this side has no order.
		return orderValue == null ? null : get(orderValue.getUser());
	}

	public DealFinancials getFinancials() {
		ImmutableDealFinancialsList financials = getDealValue().getFinancials();
		// With four financials the aggressor reads index 2 and the passive side reads index 1.
		return financials.get(_aggressor ? financials.size() - 2 : 1);
	}

	public DealFinancials getInternalFinancials() {
		ImmutableDealFinancialsList financials = getDealValue().getFinancials();
		// With four financials the aggressor reads index 3 and the passive side reads index 0, the
		// outermost entries.
		return financials.get(_aggressor ? financials.size() - 1 : 0);
	}

	public Day getNearValueDay() {
		return getDealValue().getSwapNearDay();
	}

	public Day getFarValueDay() {
		return getDealValue().getSwapFarDay();
	}

}
