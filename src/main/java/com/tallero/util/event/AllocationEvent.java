/*
 * Declares what consumers read from an event that allocates a trade: the allocation instruction
 * and the allocated trade, counterparty and direction, financials, currency pair, and the trade,
 * spot and value days.
 */
package com.tallero.util.event;

import com.tallero.alloc.Allocation;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.ctrpty.Counterparty;
import com.tallero.deal.DealFinancials;
import com.tallero.pti.PostTradeInstruction;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * Funnel event for events which allocates a deal.
 */
public interface AllocationEvent extends SpotFwdEvent
{
   PostTradeInstruction getAllocationInstructionValue ();

   /**
    * The allocated trade can be a deal or a balance adjustment; AllocationEventImpl takes the
    * first deal and falls back to the first adjustment when there are no deals.
    */
   PrimaryKey getAllocatedTradeKey ();
   BusinessObject getAllocatedTradeValue ();

   Allocation getAllocation ();

   Counterparty getCounterpartyValue ();

   boolean isClient ();

   /**
    * True if the client is buying.
    */
   boolean isClientBuying ();

   boolean isPaidVsGiven ();

   DealFinancials getFinancials ();

   Currency getAmountCurrency ();
   Currency getCounterCurrency ();
   CurrencyPair getCurrencyPairValue ();
   boolean isCurrencyPairInverted();

   Day getValueDay ();
   Day getSpotDay ();
   Day getTradeDay ();
}
