/*
 * Declares the balance adjustment, counterparty and client flag that consumers read from a balance
 * reset event.
 */
package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ctrpty.Counterparty;

/**
 * Funnel event for balance reset events.
 */
public interface BalanceResetEvent extends AdjustmentEvent
{
   BalanceAdjustment getBalanceAdjustmentValue ();

   Counterparty getCounterpartyValue ();

   boolean isClient ();
}
