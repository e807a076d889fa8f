package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.pti.PostTradeInstruction;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * An {@link AggregationEvent} accompanies the allocation by a dealer
 * of an aggregated inventory trade position.
 */
public interface AggregationEvent extends AdjustmentEvent, SpotFwdEvent, FlowCancellationEvent // FlowCreationEvent implied
{
    /** current PTI for the allocation */
    PostTradeInstruction getAggregationInstructionValue();

    /** Amount Currency - always non-null. */
    Currency getAmountCurrency();

    /** Opposite CCY - always non-null. */
    Currency getCounterCurrency();

    /**
     * The directional {@link CurrencyPair} applied to the purchase-like
     * component of the event.
     */
    CurrencyPair getCurrencyPairValue();

    /** Is the {@link #getCurrencyPairValue directional currency pair} inverted? */
    boolean isCurrencyPairInverted();

    /**
     * Get the {@link DealFinancials} describing the aggregated inventory
     * position.
     */
    DealFinancials getAggregatedFinancials();

    /**
     * Are/were the client(s) part of the aggregation allocation buying the
     * {@link #getAmountCurrency}? If so, the issuing node is selling that
     * amountCccy.
     */
    boolean isClientBuying();

    /** True if the paid {@link BalanceFlowElement} is final, otherwise false. */
    boolean isPaidVsGiven();

    /** The Deal keys which are the source of the aggregation */
    PrimaryKey[] getAggregatedTradeKeys();

    /**
     * The aggregated Deals, should the caller want to inspect forward rates
     * etc. that are not represented by Flows.
     *
     * @return The aggregated Deals array, corresponding to the keys
     *    returned by {@link #getAggregatedTradeKeys}.
     */
    BusinessObject[] getAggregatedTradeValues();

    /**
     * The key for the new side of each allocation Flow.
     */
    PrimaryKey getAllocationEventKey();

    /** The applied allocation PTI for the cancel of the aggregated Deals. */
    PostTradeInstruction getAppliedAllocationInstruction();

	/**
	 * The new {@link BalanceAdjustment} comprising the adjustment.
	 */
	BalanceAdjustment getBalanceAdjustmentValue();

	/**
	 * Get the relevant {@link Counterparty} of the current node.
	 */
	Counterparty getCounterpartyValue();

	/**
	 * True if this clientNode was the originator of the adjustment
	 */
	boolean isClient();

	/** the {@link Day} on which this fwd or spot was closed */
	Day getTradeDay();
	/**
	 * Spot day of the allocation. A matching declaration in any superinterface is satisfied by
	 * this one implementation, like the redeclared adjustment methods above.
	 */
	Day getSpotDay();
	/**
	 * Value day of the allocation, returned as a Day like getTradeDay and getSpotDay.
	 */
	Day getValueDay();
}
