/*
 * Implements the balance reset event by taking the counterparty from the edge of the adjustment's
 * first created flow; it never reports a reversal key.
 */
package com.tallero.util.event;

import com.tallero.ctrpty.Counterparty;
import com.sydatro.locks.PrimaryKey;

class BalanceResetEventImpl extends AbstractCreationAdjEvent implements BalanceResetEvent {

    public Counterparty getCounterpartyValue () {
        return getCounterpartyOf(get(getBalanceAdjustmentValue().getCreatedFlows().getPK(0)).getEdge());
    }

    public PrimaryKey getReversalEventKey () {
        return null;
    }

}
