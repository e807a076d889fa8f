/*
 * Wraps one BookEntry as a MarketDataEntry. Side and position come from MDTranslator, and the firm
 * and user names are resolved once when it is built. Price, size, limits, order ID and swap dates
 * are read from the BookEntry on every call. Price and size use the room's display precision,
 * while the match increment and minimum quantity have trailing zeros stripped.
 */
package com.tallero.api;

import com.tallero.book.Book;
import com.tallero.book.BookEntry;
import com.tallero.util.NetworkSubscription;

import java.math.BigDecimal;

final class MarketDataEntryImpl implements MarketDataEntry {
  private final int _displayPrecision;
  private final BookEntry _bookEntry;
  private final int _side;
  private final int _positionNum;
  private final String _enteringFirmName;
  private final String _enteringUserName;

  MarketDataEntryImpl(NetworkSubscription network, Book book, BookEntry bookEntry, int side, int positionNum) {
    // The display precision is captured once from the book's room and used for every price and
    // size this entry returns.
    _displayPrecision = book.getRoomValue().getDisplayPrecision();
    _bookEntry        = bookEntry;
    _side             = side;
    _positionNum      = positionNum;
    // A null node or user leaves the matching name null.
    _enteringFirmName = bookEntry.getNode() == null? null : network.getNodeName(bookEntry.getNode());
    _enteringUserName = bookEntry.getUser() == null? null : bookEntry.getUser().toString();
  }

  public int getSide() {
    return _side;
  }

  public BigDecimal getPrice() {
    // Converted using the display precision captured in the constructor.
    return _bookEntry.getPrice().bigDecimalValue(_displayPrecision);
  }

  public BigDecimal getSize() {
    return _bookEntry.getSize().bigDecimalValue(_displayPrecision);
  }

  public BigDecimal getMatchIncrement() {
    // stripTrailingZeros can switch to exponent form; for example, 1000.00 becomes 1E+3.
    return _bookEntry.getMatchSizeIncrement() == null? null :
      _bookEntry.getMatchSizeIncrement().bigDecimalValue().stripTrailingZeros();
  }

  public BigDecimal getMinQty() {
    return _bookEntry.getMinimumMatchSize() == null? null :
      _bookEntry.getMinimumMatchSize().bigDecimalValue().stripTrailingZeros();
  }

  public String getOrderID() {
    // The order ID is the order's lock-order-minor number written as a decimal string.
    return _bookEntry.getOrder() == null? null : String.valueOf(_bookEntry.getOrder().getLockOrderMinor());
  }

  public String getEnteringFirmName() {
    return _enteringFirmName;
  }

  public String getEnteringUserName() {
    return _enteringUserName;
  }

  public boolean isRestrictedBySelfDealRule() {
    return _bookEntry.isRestrictedBySelfDealRule();
  }

  public boolean isAON() {
    return _bookEntry.isAON();
  }

  public int getScope() {
    return _bookEntry.getScope();
  }

  public int getPositionNum() {
    return _positionNum;
  }

  public String getSwapNearDate() {
    return _bookEntry.getSwapNearDay() == null? null : _bookEntry.getSwapNearDay().toString();
  }

  public String getSwapFarDate() {
    return _bookEntry.getSwapFarDay() == null? null : _bookEntry.getSwapFarDay().toString();
  }

  public String toString() {
    final StringBuilder sb = new StringBuilder(100);
    sb.append("MarketDataEntry[");
    // Swap dates are printed only when the entry has them.
    if (_bookEntry.getSwapNearDay() != null) sb.append("swapNearDate=").append(_bookEntry.getSwapNearDay()).append(", ");
    if (_bookEntry.getSwapFarDay()  != null) sb.append("swapFarDate=").append(_bookEntry.getSwapFarDay()).append(", ");
    // Any side other than BID_SIDE prints as OFFER.
    sb.append("side=").append(_side == MarketDataEntry.BID_SIDE? "BID, " : "OFFER, ");
    sb.append("positionNum=").append(_positionNum).append(", ");
    sb.append("size=").append(getSize()).append(", ");
    sb.append("price=").append(getPrice()).append("]");
    return sb.toString();
  }
}
