/*
 * Represents a system reversal built from a root BalanceAdjustment. Its canceled flow keys are
 * narrowed through getRelevantEdgeBasedKeys when they belong to a deal or a quote adjustment,
 * resolved to Flow objects and reduced to the distinct deal or adjustment keys behind them. Both
 * derived arrays are cached lazily in fields that reinit clears.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.deal.Deal;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowPKList;
import com.tallero.quote.Quote;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;

import java.util.HashSet;
import java.util.Set;

class ReversalEventImpl extends AbstractTradeModelEvent implements
                                                       ReversalEvent {

  /**
   * Null means not yet computed; filled on the first call to getReversedTradeKeys.
   */
  private PrimaryKey[] _reversedTradeKeys;
  private Flow[]       _canceledFlowValues;

  @Override
  void reinit(short flags, BusinessObject[] cbos, PrimaryKey[] keys) {
    super.reinit(flags, cbos, keys);
    // Clearing both caches keeps a reinitialised instance from returning the previous event's
    // arrays.
    _reversedTradeKeys = null;
    _canceledFlowValues = null;
  }

  @Override
  public BalanceAdjustment getBalanceAdjustmentValue() {
    return (BalanceAdjustment)getRootValue();
  }

  @Override
  public FlowPKList getCanceledFlows() {
    FlowPKList fullList = getBalanceAdjustmentValue().getCanceledFlows();
    // Only the first canceled flow chooses the filter, so the list must be non-empty and all its
    // flows are taken to share its deal or adjustment.
    Flow firstCanceledFlow = get(fullList.getPK(0));
    // Note: We are assuming that if deal is non-null, all canceled flows are for
    // that deal.
    if ( firstCanceledFlow.getDeal() != null ) {
      Deal deal = get(firstCanceledFlow.getDeal());
      return (FlowPKList)getRelevantEdgeBasedKeys(deal.getHostNodes(),
                                                  deal.getClientNodes(),
                                                  deal.getClientNearerNonAggressorMask(),
                                                  fullList);
    }
    else {
      // Note: We are assuming that if BA is non-null, all canceled flows are for
      // that BA.
      BalanceAdjustment ba = get(firstCanceledFlow.getBalanceAdjustment());
      // Type 'Q' filters by the quote's host and client nodes and client mask; any other
      // adjustment type returns the full list unfiltered.
      if ( ba.getAdjustmentType() == 'Q' ) {
        Quote quote = get(ba.getQuote());
        return (FlowPKList)getRelevantEdgeBasedKeys(quote.getHostNodes(),
                                                    quote.getClientNodes(),
                                                    quote.getQuoteFromClientMask(),
                                                    fullList);
      }
      else {
        return fullList;
      }
    }
  }

  public Flow[] getCanceledFlowValues() {
    // Flows are resolved once per event; later calls return the same array.
    if ( _canceledFlowValues == null ) {
      FlowPKList canceledFlows = getCanceledFlows();
      _canceledFlowValues = new Flow[canceledFlows.size()];
      for (int ii = canceledFlows.size() - 1; ii >= 0; ii--) {
        _canceledFlowValues[ii] = get(canceledFlows.get(ii));
      }
    }

    return _canceledFlowValues;
  }

  public PrimaryKey[] getReversedTradeKeys() {
    if ( _reversedTradeKeys == null ) {
      // A set keeps each trade once, so three canceled flows of one deal give a single key; the
      // array order follows HashSet iteration and is not defined.
      Set<PrimaryKey> reversedTradeKeys = new HashSet<PrimaryKey>();
      Flow[] canceledFlows = getCanceledFlowValues();
      for (Flow nextFlow : canceledFlows) {
        if ( nextFlow.getDeal() != null ) {
          reversedTradeKeys.add(nextFlow.getDeal());
        }
        else {
          // Flows with no deal are credited to their balance adjustment instead.
          reversedTradeKeys.add(nextFlow.getBalanceAdjustment());
        }
      }
      _reversedTradeKeys = reversedTradeKeys.toArray(new PrimaryKey[0]);
    }

    return _reversedTradeKeys;
  }

  @Override
  public PrimaryKey getReversalEventKey() {
    // A reversal links to no further reversal event.
    return null;
  }
}
