package com.tallero.util.event;

import com.tallero.adj.BalanceAdjustment;
import com.tallero.ctrpty.Counterparty;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * Funnel event indicating a client was credited or debited.
 * <p>
 *
 * <pre>
 * This event should be handled as follows:
 *
 *   if (event.isClient()) {
 *       use event.isClientCredited() to determine & display whether the client was credited or debited.
 *   }
 * </pre>
 *
 */
public interface CreditDebitEvent extends AdjustmentEvent
{
   boolean isClientCredited ();
   /**
    * Never negative; use isClientCredited for the direction.
    */
   DecimalValue getAmount ();
   Currency getAmountCurrency ();

   BalanceAdjustment getBalanceAdjustmentValue ();

   Counterparty getCounterpartyValue ();

   boolean isClient ();

   /**
    * Taken from the trading session and settlement times of the created flow.
    */
   Day getTradeDay ();
   Day getValueDay ();
}
