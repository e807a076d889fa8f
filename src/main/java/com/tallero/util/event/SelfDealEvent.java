package com.tallero.util.event;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.deal.Deal;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.ParticipantInfo;
import com.tallero.order.Order;
import com.tallero.user.User;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/**
 * A trade model event for either a user's deal with itself using two orders, or
 * as a match requested by an order on the same side and different company as a
 * passive order.
 * <p>
 * Objects of this type should be considered immutable. Thread-safe subject to
 * thread-safe underlying model data.
 * </p>
 *
 */
public interface SelfDealEvent extends DealEvent, SelfSpotFwdEvent {

  Deal getDealValue();

  /**
   * getFirstUserValue reads this order's user on the non-aggressor side, and getSecondUserValue
   * reads it on the aggressor side.
   */
  Order getAggressorOrderValue();

  Order getNonAggressorOrderValue();

  String getEncodedAggressorID();

  ParticipantInfo getAggressorInfo();

  String getEncodedNonAggressorID();

  ParticipantInfo getNonAggressorInfo();

  /**
   * In SelfDealEventImpl, first is the non-aggressor order's user and second is the aggressor
   * order's user.
   */
  User getFirstUserValue();

  User getSecondUserValue();

  /**
   * In SelfDealEventImpl, first is the maker's financials and second is the taker's.
   */
  DealFinancials getFirstFinancials();

  DealFinancials getSecondFinancials();

  /**
   * Net price. getSelfMarkupAmount is the net counter amount.
   */
  DecimalValue getSelfMarkup();

  DecimalValue getSelfMarkupAmount();

  boolean isPaidVsGiven();

  boolean isAggressorBuying();

  Currency getAmountCurrency();

  Currency getCounterCurrency();

  CurrencyPair getCurrencyPairValue();

  boolean isCurrencyPairInverted();

  Day getTradeDay();

  Day getSpotDay();

  Day getValueDay();
}
