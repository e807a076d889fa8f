/*
 * Declares the read side of an externally booked swap adjustment. It covers the client's direction
 * on each leg, the counterparty, the financials, the trade day and both value days, and the
 * currency pair together with its inversion flag.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

public interface ExternalSwapEvent extends AdjustmentEvent, SwapEvent {

	public boolean isClientBuyingNear();

	public boolean isClientBuyingFar();

	public BalanceAdjustment getBalanceAdjustmentValue();

	public Counterparty getCounterpartyValue();

	public boolean isClient();

	public DealFinancials getFinancials();

	public Day getTradeDay();

	public Day getNearValueDay();

	public Day getFarValueDay();

	public Currency getAmountCurrency();

	public Currency getCounterCurrency();

	public CurrencyPair getCurrencyPairValue();

	/**
	 * Indicates whether the convention CurrencyPair#getBase() => amountCurrency() is inverted
	 * (that is, whether it's CurrencyPair#getQuote() => amountCurrency()).
	 */
	public boolean isCurrencyPairInverted();

}
