/*
 * Presents an allocation post-trade instruction, which is the event's root value, as an
 * AllocationEvent. The currency pair, totals, days and allocated trade are read from the
 * instruction. The counterparty and the client check both go through the edge of the instruction's
 * first flow. Only the financials are cached, and reinit clears them. The event reports no created
 * flows and no reversal key.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustmentPKSet;
import com.tallero.alloc.Allocation;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealFinancialsImpl;
import com.tallero.deal.DealPKSet;
import com.tallero.flow.FlowPKList;
import com.tallero.pti.PostTradeInstruction;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.math.RoundingMode;

class AllocationEventImpl extends AbstractFlowCreationEvent implements AllocationEvent {
    private DealFinancials _financials;

    @Override
    void reinit (short type, BusinessObject[] cboValues, PrimaryKey[] pkValues) {
        super.reinit(type, cboValues, pkValues);
        // Clearing the cache after the superclass reset keeps a reinitialized instance from
        // returning the previous instruction's financials.
        _financials = null;
    }

    public DealFinancials getFinancials () {
        if (_financials == null) {
            // The rate is the ratio of the absolute totals, rounded half-even. For example, base
            // 2,000,000 and counter -2,700,000 give 2,700,000 / 2,000,000 = 1.35. Direction comes
            // from isClientBuying instead.
            DecimalValue dvTotalBaseAmount = getAllocationInstructionValue().getTotalBaseAmount().abs();
            DecimalValue dvTotalCounterAmount = getAllocationInstructionValue().getTotalCounterAmount().abs();
            _financials = new DealFinancialsImpl(getPipDecimals(getAmountCurrency(), getCounterCurrency()),
                dvTotalCounterAmount.divide(dvTotalBaseAmount, RoundingMode.HALF_EVEN),
                dvTotalBaseAmount, dvTotalCounterAmount);
        }
        return _financials;
    }

    public PostTradeInstruction getAllocationInstructionValue () {
        // The event must be initialized with a PostTradeInstruction as its root, or this cast
        // throws ClassCastException.
        return (PostTradeInstruction)getRootValue();
    }

    public CurrencyPair getCurrencyPairValue () {
        return get(getAllocationInstructionValue().getCurrencyPair());
    }

    public Currency getAmountCurrency () {
        return getCurrencyPairValue().getBaseCurrency();
    }

    public Currency getCounterCurrency () {
        return getCurrencyPairValue().getCounterCurrency();
    }

    public boolean isCurrencyPairInverted () {
        return false;
    }

    public int getMinRatePrecision () {
        return getCurrencyPairValue().getSpotDisplayPrecision();
    }

    public Counterparty getCounterpartyValue () {
        // The counterparty is taken from the edge of the instruction's first flow.
        return getCounterpartyOf(get(getAllocationInstructionValue().getFlows().first()).getEdge());
    }

    public boolean isClientBuying () {
        return getAllocationInstructionValue().getTotalBaseAmount().signum() > 0;
    }

    public boolean isPaidVsGiven () {
        return isClientBuying();
    }

    public FlowPKList getCreatedFlows () {
        // Fixed empty list: this event reports no flows as created.
        return FlowPKList.EMPTY;
    }

    public PrimaryKey getAllocatedTradeKey () {
        DealPKSet dealPKSet = getAllocationInstructionValue().getDeals();
        BalanceAdjustmentPKSet dealAdjustmentPKSet = getAllocationInstructionValue().getBalanceAdjustments();
        // Deals take precedence; the first adjustment is used only when the instruction has no
        // deals.
        return (dealPKSet.isEmpty()) ? dealAdjustmentPKSet.first() : dealPKSet.first();
    }

    public BusinessObject getAllocatedTradeValue () {
        return getAssociatedValue(getAllocatedTradeKey());
    }

    public Allocation getAllocation () {
        return getAllocationInstructionValue().getAllocation();
    }

    public Day getTradeDay () {
        return Day.get(getAllocationInstructionValue().getTradingSessionTime());
    }

    public Day getSpotDay () {
        return getValueDay();
    }

    public Day getValueDay () {
        return Day.get(getAllocationInstructionValue().getSettlementTime());
    }

    public boolean isClient () {
        // True when the client node of the first flow's edge equals the perspective node.
        return get(get(getAllocationInstructionValue().getFlows().first()).getEdge()).getClientNode()
             .equals(getPerspectiveNode());
    }

    public PrimaryKey getReversalEventKey () {
        return null;
    }

}
