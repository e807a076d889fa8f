/*
 * Describes an externally booked swap from the created flows, taken in the order near amount, near
 * counter, far amount, far counter. Financials combine prices parsed from the balance adjustment's
 * info text with rates implied by those flows, and are cached until reinit clears them. The near
 * leg's first flow decides the client's direction on both legs and supplies the trade day and near
 * value day.
 */
package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealFinancialsImpl;
import com.tallero.flow.Flow;
import com.tallero.hs.FIXHandshakeProperties;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.ExceptionUtil;

import java.math.RoundingMode;

class ExternalSwapEventImpl extends AbstractCreationAdjEvent implements ExternalSwapEvent {

	private DealFinancials				_financials;

	@Override
	void reinit(short version, BusinessObject[] entities, PrimaryKey[] inLocks) {
		super.reinit(version, entities, inLocks);
		// Cleared so prices cached for the previous entities are not returned.
		_financials = null;
	}

	public DealFinancials getFinancials() {
		if (_financials == null) {
			Flow[] flows = getCreatedFlowValues();
			DecimalValue nearAmount = flows[0].getSize().abs();
			DecimalValue nearCounterAmount = flows[1].getSize().abs();
			DecimalValue farAmount = flows[2].getSize().abs();
			DecimalValue farCounterAmount = flows[3].getSize().abs();

			// Attempt to retrieve embedded price information from the BO.
			FIXHandshakeProperties info = null;
			DecimalValue price = null;
			DecimalValue nearPrice = null;
			DecimalValue farPrice = null;
			try {
				// Any runtime failure while parsing or reading is reported through ExceptionUtil
				// and swallowed. Prices not yet assigned stay null and fall back to flow-implied
				// rates below.
				info = FIXHandshakeProperties.parse(getBalanceAdjustmentValue().getInfo());
				price = info.getSpotRate();
				nearPrice = info.getSwapNearRate();
				farPrice = info.getSwapFarRate();
			} catch (RuntimeException x) {
				ExceptionUtil.handleExceptionOrPrintOOPS(x);
			}
			// If any of the prices are missing, fall back on the rate implied by the flow amounts.
			if (price == null) {
				// The spot price falls back to the near leg's implied rate, so without embedded
				// rates price and nearPrice are equal.
				price = nearCounterAmount.divide(nearAmount, RoundingMode.HALF_EVEN);
			}
			if (nearPrice == null) {
				nearPrice = nearCounterAmount.divide(nearAmount, RoundingMode.HALF_EVEN);
			}
			if (farPrice == null) {
				farPrice = farCounterAmount.divide(farAmount, RoundingMode.HALF_EVEN);
			}

			// Compute the swap points as the price spread between the near and far prices.
			DecimalValue points = farPrice.subtract(nearPrice);

			// Example with no embedded rates: near 1,000,000 against 1,350,000 and far 1,000,000
			// against 1,352,000 give a near price of 1.35, a far price of 1.352 and points of
			// 0.002.
			_financials = new DealFinancialsImpl(getPipDecimals(getAmountCurrency(), getCounterCurrency()),
					points, price, nearPrice, farPrice,
					nearAmount, nearCounterAmount, farAmount, farCounterAmount);
		}
		return _financials;
	}

	public Counterparty getCounterpartyValue() {
		return getCounterpartyOf(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getEdge());
	}

	public boolean isClientBuyingNear() {
		return get(getCreatedFlows().getPK(0)).getSize().signum() > 0;
	}

	public boolean isClientBuyingFar() {
		// The far direction is always the opposite of the near one.
		return !isClientBuyingNear();
	}

	public Day getTradeDay() {
		return Day.get(get(getCreatedFlows().getPK(0)).getTradingSessionTime());
	}

	public Day getSpotDay() {
		return getNearValueDay();
	}

	public Day getNearValueDay() {
		return Day.get(get(getCreatedFlows().getPK(0)).getSettlementTime());
	}

	public Day getFarValueDay() {
		// Index 2 is the far leg's amount flow, so its settlement time gives the far value day.
		return Day.get(get(getCreatedFlows().getPK(2)).getSettlementTime());
	}

	public Currency getAmountCurrency() {
		return get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getCurrency();
	}

	public Currency getCounterCurrency() {
		return get(getBalanceAdjustmentValue().getCreatedFlows().getPK(1)).getCurrency();
	}

	public CurrencyPair getCurrencyPairValue() {
		return getCurrencyPairValueImpl(getAmountCurrency(), getCounterCurrency());
	}

	public boolean isCurrencyPairInverted() {
		return isCurrencyPairInvertedImpl(getAmountCurrency(), getCounterCurrency());
	}

	public int getMinRatePrecision() {
		return getMinRatePrecisionImpl(getAmountCurrency(), getCounterCurrency());
	}

}
