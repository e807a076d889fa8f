package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * Spot or forward trade booked through a balance adjustment whose first two created flows carry
 * the amount and counter currencies.
 */
public interface ExternalSpotFwdEvent extends AdjustmentEvent, SpotFwdEvent {

	public BalanceAdjustment getBalanceAdjustmentValue();

	public Counterparty getCounterpartyValue();

	public boolean isClient();

	/**
	 * True only when the first created flow has a positive size; a zero size counts as selling.
	 */
	public boolean isClientBuying();

	/**
	 * Same as isClientBuying.
	 */
	public boolean isPaidVsGiven();

	public DealFinancials getFinancials();

	public Currency getAmountCurrency();

	public Currency getCounterCurrency();

	public CurrencyPair getCurrencyPairValue();

	/**
	 * Indicates whether the convention CurrencyPair#getBase() => amountCurrency() is inverted
	 * (that is, whether it's CurrencyPair#getQuote() => amountCurrency()).
	 */
	public boolean isCurrencyPairInverted();

	/**
	 * Returns the date on which the trade occurred (assuming realtime booking).
	 */
	public Day getTradeDay();

	/**
	 * Returns the date the trade settles if it settles on a normal 'spot' date from the trade date;
	 * Same as {@link #getValueDay}()
	 */
	public Day getSpotDay();

	/**
	 * Returns the date the trade settles, based on the date input by the user that may be
	 * completely arbitrary.
	 */
	public Day getValueDay();

}
