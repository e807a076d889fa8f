/*
 * Reads a credit or debit entirely from the adjustment's first created flow. The flow's edge gives
 * the counterparty, its signed size gives the direction and the amount, and its currency, session
 * time and settlement time give the amount currency, trade day and value day.
 */
package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

class CreditDebitEventImpl extends AbstractCreationAdjEvent implements CreditDebitEvent {

    public Counterparty getCounterpartyValue () {
        return getCounterpartyOf(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getEdge());
    }

    public boolean isClientCredited () {
        // A positive size means credited; zero or negative counts as debited. For example, a size
        // of -250 gives false here and 250 from getAmount.
        return get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getSize().signum() > 0;
    }

    public DecimalValue getAmount () {
        return get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getSize().abs();
    }

    public Currency getAmountCurrency () {
        return get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getCurrency();
    }

    public Day getTradeDay () {
        return Day.get(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getTradingSessionTime());
    }

    public Day getValueDay () {
        return Day.get(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getSettlementTime());
    }

}
