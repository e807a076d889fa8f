package com.tallero.util.event;

import com.tallero.flow.Flow;
import com.tallero.flow.FlowPKList;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;

/**
 * Base of flow creation events. The only behavior implemented herein
 * is that of caching the flow values for the results of a call to
 * getCreatedFlows.
 */

abstract class AbstractFlowCreationEvent extends AbstractTradeModelEvent
    implements FlowCreationEvent {
    /**
     * Resolved Flow values, in the same order and at the same indexes as getCreatedFlows.
     */
    private Flow[] _createdFlowValues;


    void reinit(short numDeps,
                BusinessObject[] dependents,
                PrimaryKey[] dependentKeys) {
        super.reinit(numDeps, dependents, dependentKeys);
        // Cleared so the next getCreatedFlowValues call resolves against the new dependents.
        _createdFlowValues = null;
    }

    /**
     * See {@link #getCreatedFlows} for a definition of order.
     */
    public Flow[] getCreatedFlowValues() {
        if (_createdFlowValues == null) {
            FlowPKList flowPKs = getCreatedFlows();
            _createdFlowValues = new Flow[flowPKs.size()];
            // Each slot q holds the flow for key q, whatever the loop direction.
            for (int q=flowPKs.size()-1; q>=0; --q) {
                _createdFlowValues[q] = get(flowPKs.getPK(q));
            }
        }
        return _createdFlowValues;
    }
}
