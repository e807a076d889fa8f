/*
 * Presents an aggregation balance adjustment as an event. Data flows from the adjustment value
 * supplied by the superclass to its aggregation post-trade instruction, and from that instruction
 * to the currency pair, the signed totals and the sets of aggregated deals and adjustments. Three
 * derived results are computed on first request and kept in fields: the financials, the trade keys
 * and values, and the canceled flow values. reinit clears these fields so a reinitialized instance
 * does not report the previous event's results. The trade, spot and value days all come from the
 * adjustment's first created flow.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.adj.BalanceAdjustmentPKSet;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealFinancialsImpl;
import com.tallero.deal.DealPK;
import com.tallero.deal.DealPKSet;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowPK;
import com.tallero.flow.FlowPKList;
import com.tallero.pti.PostTradeInstruction;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.math.RoundingMode;

class AggregationEventImpl extends AbstractCreationAdjEvent implements AggregationEvent
{
   /**
    * Caches filled on first request; null means not yet computed, and reinit sets all four back to
    * null.
    */
   private DealFinancials _aggregatedFinancials;
   private PrimaryKey[] _aggregatedTradeKeys;
   private BusinessObject[] _aggregatedTradeValues;
   private Flow[] _canceledFlowValues;

   public PostTradeInstruction getAggregationInstructionValue () {
      return get(getBalanceAdjustmentValue().getAggregationInstruction());
   }

   public CurrencyPair getCurrencyPairValue () {
      return get(getAggregationInstructionValue().getCurrencyPair());
   }

   public Currency getAmountCurrency () {
      return getCurrencyPairValue().getBaseCurrency();
   }

   public Currency getCounterCurrency () {
      return getCurrencyPairValue().getCounterCurrency();
   }

   /**
    * Fixed at false, which matches getAmountCurrency returning the pair's base currency and
    * getCounterCurrency its counter currency.
    */
   public boolean isCurrencyPairInverted () {
      return false;
   }

   public int getMinRatePrecision () {
      return getCurrencyPairValue().getSpotDisplayPrecision();
   }

   public Counterparty getCounterpartyValue () {
      // Only the first edge of the adjustment is consulted for the counterparty.
      return getCounterpartyOf(getBalanceAdjustmentValue().getEdges().get(0));
   }

   public boolean isClientBuying () {
      // The sign of the instruction's total base amount gives the direction: +1,000,000 yields
      // true, while -500,000 or zero yields false.
      return getAggregationInstructionValue().getTotalBaseAmount().signum() > 0;
   }

   public boolean isPaidVsGiven () {
      return isClientBuying();
   }

   void reinit (short type, BusinessObject[] cboValues, PrimaryKey[] pkValues) {
      // The superclass state is reset first, then the caches are cleared; keeping the caches would
      // hand back the old aggregation's financials, keys and flows.
      super.reinit(type, cboValues, pkValues);
      _aggregatedFinancials = null;
      _aggregatedTradeKeys = null;
      _aggregatedTradeValues = null;
      _canceledFlowValues = null;
   }

   public DealFinancials getAggregatedFinancials () {
      if (_aggregatedFinancials == null) {
         // Absolute values keep the rate positive whatever the direction, which isClientBuying
         // reports separately. For example, base -1,000,000 and counter 1,085,000 give the rate
         // 1,085,000 / 1,000,000 = 1.085, rounded half-even.
         DecimalValue dvTotalBaseAmount = getAggregationInstructionValue().getTotalBaseAmount().abs();
         DecimalValue dvTotalCounterAmount = getAggregationInstructionValue().getTotalCounterAmount().abs();
         _aggregatedFinancials = new DealFinancialsImpl(getPipDecimals(getAmountCurrency(), getCounterCurrency()),
            dvTotalCounterAmount.divide(dvTotalBaseAmount, RoundingMode.HALF_EVEN),
            dvTotalBaseAmount, dvTotalCounterAmount);
      }
      return _aggregatedFinancials;
   }

   public PrimaryKey[] getAggregatedTradeKeys () {
      if (_aggregatedTradeKeys == null) {
         DealPKSet dealPKSet = getAggregationInstructionValue().getDeals();
         BalanceAdjustmentPKSet dealAdjustmentPKSet = getAggregationInstructionValue().getBalanceAdjustments();
         // The array is sized for deals plus adjustments and filled with deals first, then
         // adjustments, each in its set's iteration order; getAggregatedTradeValues depends on
         // this order.
         _aggregatedTradeKeys = new PrimaryKey[dealPKSet.size() + dealAdjustmentPKSet.size()];
         int ix = 0;
         for (DealPK dealPK : dealPKSet) {
            _aggregatedTradeKeys[ix++] = dealPK;
         }
         for (BalanceAdjustmentPK dealAdjustmentPK : dealAdjustmentPKSet) {
            _aggregatedTradeKeys[ix++] = dealAdjustmentPK;
         }
      }
      return _aggregatedTradeKeys;
   }

   public BusinessObject[] getAggregatedTradeValues () {
      if (_aggregatedTradeValues == null) {
         PrimaryKey[] keys = getAggregatedTradeKeys();
         _aggregatedTradeValues = new BusinessObject[keys.length];
         int ix = 0;
         for (PrimaryKey key : keys) {
            // Values are resolved in key order, so index i of the values array matches index i of
            // getAggregatedTradeKeys.
            _aggregatedTradeValues[ix++] = getAssociatedValue(key);
         }
      }
      return _aggregatedTradeValues;
   }

   public PrimaryKey getAllocationEventKey () {
      PostTradeInstruction allocInst = get(getBalanceAdjustmentValue().getRequesterAllocationInstruction());
      // A key is returned only when the requester allocation instruction exists and has been
      // applied; otherwise the result is null.
      return (allocInst == null || !allocInst.isApplied()) ? null
         : allocInst.getPK();
   }

   public PostTradeInstruction getAppliedAllocationInstruction () {
      PostTradeInstruction allocInst = get(getBalanceAdjustmentValue().getRequesterAllocationInstruction());
      // Follows the same applied-only rule as getAllocationEventKey but returns the instruction
      // itself.
      return (allocInst == null || !allocInst.isApplied()) ? null
         : allocInst;
   }

   /**
    * All the flows which were canceled as a result of this aggregation.
    */
   public FlowPKList getCanceledFlows () {
      // The list is built from EMPTY plus the instruction's flows on every call and is not cached;
      // only getCanceledFlowValues caches its resolved flows.
      return (FlowPKList)FlowPKList.EMPTY.withAddAll(getAggregationInstructionValue().getFlows());
   }

   /**
    * All the flows which were canceled as a result of this aggregation.
    */
   public Flow[] getCanceledFlowValues () {
      if (_canceledFlowValues == null) {
         FlowPKList flows = getCanceledFlows();
         _canceledFlowValues = new Flow[flows.size()];
         int ix = 0;
         for (FlowPK pk : flows) {
            // Each flow key is resolved in list order, so the array lines up with
            // getCanceledFlows.
            _canceledFlowValues[ix++] = get(pk);
         }
      }
      return _canceledFlowValues;
   }

   public Day getTradeDay () {
      // The trade day comes from the trading session time of the first created flow.
      return Day.get(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getTradingSessionTime());
   }

   public Day getSpotDay () {
      // The spot day is the value day.
      return getValueDay();
   }

   public Day getValueDay () {
      // The value day comes from the settlement time of the same first created flow that
      // getTradeDay uses.
      return Day.get(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getSettlementTime());
   }

}
