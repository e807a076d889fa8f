/*
 * Exposes the flows created by a trade-model event, both as primary keys and as loaded flow
 * values.
 */
package com.tallero.util.event;

import com.tallero.flow.Flow;
import com.tallero.flow.FlowPKList;

public interface FlowCreationEvent extends TradeModelEvent {


	/**
	 * Returns the created flows.
	 */
	public FlowPKList getCreatedFlows();

	public Flow[] getCreatedFlowValues();

}
