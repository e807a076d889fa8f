package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;
import com.tallero.order.Order;
import com.tallero.user.User;
import com.sydatro.map.ImmutableProperties;

public interface EndpointSwapEvent extends
EndpointEvent,
DealEvent,
SwapEvent {

	/**
	 * True when the perspective node buys on the near leg; the implementation always returns the
	 * opposite of isBuyingFar.
	 */
	public abstract boolean isBuyingNear();

	public abstract boolean isBuyingFar();

	/**
	 * Same as {@link #isBuyingFar}
	 */
	public boolean isBuying();

	/**
	 * 'true' if perspective node's BO is the aggressor; 'false' if it is the passive.
	 */
	public boolean isAggressor();

	/**
	 * If perspective node's user is the aggressor, the second-to-last financials are returned;
	 * otherwise, the second financials are returned.
	 */
	public abstract DealFinancials getFinancials();

	/**
	 * Returns the internal financials from the perspective of this node; these financials contain
	 * the end-to-end price, while the {@link #getFinancials} financials contain a hop-to-hop price.
	 */
	public DealFinancials getInternalFinancials();

	/**
	 * Null when the perspective side's order is null.
	 */
	public abstract User getUserValue();

	public abstract Counterparty getCounterpartyValue();

	/**
	 * Info of the party at the other end of the deal: the non-aggressor for an aggressor, and the
	 * aggressor otherwise.
	 */
	public abstract ParticipantInfo getUltimateCounterpartyInfo();

	public abstract ImmutableProperties getBusinessProperties();

	public abstract Order getOrderValue();

}
