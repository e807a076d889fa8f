/*
 * Exposes the flows cancelled by a trade-model event, both as keys and as loaded values, together
 * with the balance adjustment behind them.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowPKList;

public interface FlowCancellationEvent extends TradeModelEvent {


	public BalanceAdjustment getBalanceAdjustmentValue();


	/**
	 * Returns the canceled flows.
	 */
	public FlowPKList getCanceledFlows();

	public Flow[] getCanceledFlowValues();

}
