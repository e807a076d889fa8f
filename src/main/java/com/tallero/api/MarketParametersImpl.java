/*
 * Presents a book's room settings and the viewer's limits as MarketParameters. The book and its
 * room are kept, and each getter reads them when called. Firm names are resolved through the
 * session's NetworkSubscription.
 */
package com.tallero.api;

import com.tallero.book.Book;
import com.tallero.room.Room;
import com.tallero.util.NetworkSubscription;
import com.sydatro.util.Day;

import java.math.BigDecimal;

final class MarketParametersImpl implements MarketParameters {
  private final NetworkSubscription _network;
  private final Book _bookValue;
  private final Room _roomValue;

  MarketParametersImpl(TalleroApiImpl api, Book bookValue) {
    _network = NetworkSubscription.getInstance(api._session);
    _bookValue = bookValue;
    _roomValue = bookValue.getRoomValue();
  }

  public String getSymbol() {
    return _roomValue.getSymbol();
  }

  public String getTradeDate() {
    // The trade date is the Day containing the room's trading session time, as a string.
    return Day.get(_roomValue.getTradingSessionTime()).toString();
  }

  public String getValueDate() {
    return Day.get(_roomValue.getSettlementTime()).toString();
  }

  public int getDisplayPrecision() {
    return _roomValue.getDisplayPrecision();
  }

  public BigDecimal getOnePip() {
    // Trailing zeros are stripped, so the pip size carries no padding scale.
    return _roomValue.getOnePip().bigDecimalValue().stripTrailingZeros();
  }

  public BigDecimal getPriceIncrement() {
    return _roomValue.getPriceIncrement().bigDecimalValue().stripTrailingZeros();
  }

  public String getViewingFirmName() {
    return _network.getNodeName(_bookValue.getViewingNode());
  }

  public String getViewingUserName() {
    return _bookValue.getViewingUser().toString();
  }

  public long getMaxBuyAmount() {
    // A missing limit is reported as Long.MAX_VALUE, meaning there is no limit.
    return _bookValue.getTotalBuyLimit() == null? Long.MAX_VALUE : _bookValue.getTotalBuyLimit().longValue();
  }

  public long getMaxSellAmount() {
    return _bookValue.getTotalSellLimit() == null? Long.MAX_VALUE : _bookValue.getTotalSellLimit().longValue();
  }
}
