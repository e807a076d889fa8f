package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ctrpty.Counterparty;

/**
 * An {@link AdjustmentEvent} is generated whenever a flow adjustment (statement movement)
 * is external (not originated from Deal or a Deal adjustment)
 *
 */
public interface AdjustmentEvent extends FlowCreationEvent
{
    /**
     * The new {@link BalanceAdjustment} comprising the adjustment.
     */
    BalanceAdjustment getBalanceAdjustmentValue();

    /**
     * The Counterparty the adjustment belongs to; isClient tells whether it is the current node's
     * client side.
     */
    Counterparty getCounterpartyValue();

    /**
     * True if the event relates to the current node's client, otherwise false.
     */
    boolean isClient();
}
