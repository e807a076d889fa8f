/*
 * Treats the event's root as a BalanceAdjustment and lazily works out which of its created flows
 * concern the perspective node, caching that list. For an adjustment made from a quote, the flows
 * are filtered by the inherited getRelevantEdgeBasedKeys using the quote's host nodes, client
 * nodes and mask. Otherwise the adjustment must have exactly one hop, and its flows are used
 * unchanged. The first flow of the result drives isClient and the reversal-adjustment lookup.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.adj.BalanceAdjustmentPK;
import com.tallero.flow.FlowPK;
import com.tallero.flow.FlowPKList;
import com.tallero.quote.Quote;
import com.sydatro.locks.PrimaryKey;

/**
 * Partial implementation of flow creation events whose root
 * is a BalanceAdjustment.
 */

abstract class AbstractCreationAdjEvent extends AbstractFlowCreationEvent
{
    /**
     * Null until the first getCreatedFlows call; nothing in this class clears it afterwards.
     */
    private FlowPKList _createdFlows;


    public BalanceAdjustment getBalanceAdjustmentValue() {
        return (BalanceAdjustment) getRootValue();
    }

    public boolean isClient() {
        // True when the client node on the edge of the first created flow is the perspective node.
        return get(get(getCreatedFlows().getPK(0))
                    .getEdge())
            .getClientNode().equals(getPerspectiveNode());
    }

    public FlowPKList getCreatedFlows() {
        if (_createdFlows == null) {
            BalanceAdjustment adj = getBalanceAdjustmentValue();
            if(adj.getQuote() != null) {
                Quote q = get(adj.getQuote());
                _createdFlows = (FlowPKList) getRelevantEdgeBasedKeys(q.getHostNodes(),
                                                         q.getClientNodes(),
                                                         q.getQuoteFromClientMask(),
                                                         adj.getCreatedFlows());
            } else {
                // A quote-less adjustment with, for example, two host nodes fails here with a
                // RuntimeException naming the adjustment.
                if (adj.getHostNodes().size() != 1
                    || adj.getClientNodes().size() != 1) {
                    throw new RuntimeException
                        ("non-quote creation BalanceAdjustment " +
                         "should have 1 hop: " + adj);
                }
                _createdFlows = adj.getCreatedFlows();
            }
        }
        return _createdFlows;
    }

    public PrimaryKey getReversalEventKey() {
        return getCancelingAdjustmentKey
            (getCreatedFlows().getPK(0), 'R');
    }


    protected BalanceAdjustmentPK getCancelingAdjustmentKey(FlowPK flowpk,
                                                            char type) {
        BalanceAdjustmentPK adjpk = get(flowpk)
            .getCancelingBalanceAdjustment();
        // Gives null both when the flow has no canceling adjustment and when that adjustment's
        // type differs from the requested one.
        if (adjpk == null) {
            return null;
        }
        if (get(adjpk).getAdjustmentType() == type) {
            return adjpk;
        } else {
            return null;
        }
    }

}
