/*
 * Describes an externally booked spot or forward trade using the balance adjustment's created
 * flows. The first flow gives the client's direction, the amount currency, the counterparty and
 * both days, and the second flow gives the counter currency. Financials are derived from the sizes
 * of the first two created flows and cached until reinit clears them.
 */
package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealFinancialsImpl;
import com.tallero.flow.Flow;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.math.RoundingMode;

class ExternalSpotFwdEventImpl extends AbstractCreationAdjEvent implements ExternalSpotFwdEvent {

	/**
	 * Built lazily by getFinancials; null means it has not yet been computed for the current
	 * entities.
	 */
	private DealFinancials				_financials;

	@Override
	void reinit(short version, BusinessObject[] entities, PrimaryKey[] inLocks) {
		super.reinit(version, entities, inLocks);
		// Cleared so the next getFinancials call recomputes from the entities just supplied.
		_financials = null;
	}

	public DealFinancials getFinancials() {
		if (_financials == null) {
			Flow[] flows = getCreatedFlowValues();
			DecimalValue amount = flows[0].getSize().abs();
			DecimalValue counter = flows[1].getSize().abs();
			// The rate is counter over amount, both taken as absolute values. Sizes of 100 and
			// -135 give 135 / 100 = 1.35, rounded half-even.
			_financials = new DealFinancialsImpl(getPipDecimals(getAmountCurrency(), getCounterCurrency()),
					counter.divide(amount, RoundingMode.HALF_EVEN), amount, counter);
		}
		return _financials;
	}

	public Counterparty getCounterpartyValue() {
		return getCounterpartyOf(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getEdge());
	}

	public boolean isClientBuying() {
		// A positive size on the first created flow counts as the client buying; zero or a
		// negative size counts as selling.
		return get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getSize().signum() > 0;
	}

	public boolean isPaidVsGiven() {
		return isClientBuying();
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

	public Day getTradeDay() {
		return Day.get(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getTradingSessionTime());
	}

	public Day getSpotDay() {
		return getValueDay();
	}

	public Day getValueDay() {
		return Day.get(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getSettlementTime());
	}
}
