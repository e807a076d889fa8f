/*
 * Declares the read-only view of a match between an aggressor and a non-aggressor: the deal, its
 * room, each side's order, identity and participant info, which side buys, and the currency pair
 * with its trade, spot and value days.
 */
package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.deal.Deal;
import com.tallero.deal.DealPK;
import com.tallero.deal.ParticipantInfo;
import com.tallero.order.Order;
import com.tallero.room.Room;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * Represents an aggressor/non-aggressor match.
 */
public interface DealEvent extends SpotFwdEvent
{
   Deal getDealValue ();

   DealPK getDeal ();

   Room getRoomValue ();
   Order getAggressorOrderValue ();
   Order getNonAggressorOrderValue ();

   String getEncodedAggressorID ();
   ParticipantInfo getAggressorInfo ();
   String getEncodedNonAggressorID ();
   ParticipantInfo getNonAggressorInfo ();
   boolean isAggressorBuying ();

   Currency getAmountCurrency ();
   Currency getCounterCurrency ();
   CurrencyPair getCurrencyPairValue ();
   boolean isCurrencyPairInverted();

   Day getTradeDay ();
   Day getSpotDay ();
   Day getValueDay ();
}
