/*
 * Defines the properties of a trading room as a business object. It covers its key, the currency
 * pair and global book it belongs to, its names, its currencies and lot size, its price increment
 * and pip, its display precision, its settlement and session timing, its day counts and whether it
 * is active. Res supplies user-interface names and descriptions for several of these under keys of
 * the form Room.<property>.name and Room.<property>.desc.
 */
package com.tallero.room;

import com.tallero.book.BookPK;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.gbook.GlobalBookPK;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;

import java.text.Format;

public interface Room extends BusinessObject {
  
  /**
   * Maximum lengths for the symbol, tenor, fixed name, relative name and trading session rule
   * strings. Nothing in this interface checks them.
   */
  public static final int MAX_SYMBOL_LENGTH                     =  20;
  public static final int MAX_TENOR_LENGTH                      =  20;
  public static final int MAX_FIXED_NAME_LENGTH                 =  40;
  public static final int MAX_RELATIVE_NAME_LENGTH              =  40;
  public static final int MAX_TRADING_SESSION_RULE_LENGTH       = 200;

  /**
   * Returns a copy of this Room.
   */
  public Room clone();
  
  /**
   * Each property from here to setActive is a getter and setter pair. getBook, getName, getSummary
   * and format only read.
   */
  public RoomPK getPK();
  public void setPK(RoomPK key);
  
  public String getSymbol();
  public void setSymbol(String symbol);
  
  public String getTenor();
  public void setTenor(String tenor);

  public CurrencyPairPK getCurrencyPair();
  public void setCurrencyPair(CurrencyPairPK key);
  
  public boolean isCurrencyPairInverted();
  public void setCurrencyPairInverted(boolean flag);
  
  public GlobalBookPK getGlobalBook();
  public void setGlobalBook(GlobalBookPK key);

  public String getFixedName();
  public void setFixedName(String fixedName);

  public String getRelativeName();
  public void setRelativeName(String relativeName);
  
  public Currency getLotCurrency();
  public void setLotCurrency(Currency lotCurrency);

  public Currency getQuotedCurrency();
  public void setQuotedCurrency(Currency quotedCurrency);
  
  /**
   * Res describes every deal as moving a whole multiple of the lot size in the lot currency. For
   * example, with a lot size of 1,000,000, an amount of 2,000,000 fits, but 2,500,000 does not.
   */
  public DecimalValue getLotSize();
  public void setLotSize(DecimalValue lotSize);

  /**
   * Res describes every order price in the room as a multiple of this value. For example, with an
   * increment of 0.0001, 1.2345 is allowed but 1.23455 is not.
   */
  public DecimalValue getPriceIncrement();
  public void setPriceIncrement(DecimalValue priceIncrement);

  public DecimalValue getOnePip();
  public void setOnePip(DecimalValue onePip);

  /**
   * Res describes this as the minimum number of digits shown after the decimal point, so prices
   * may print with more.
   */
  public int getDisplayPrecision();
  public void setDisplayPrecision(int priceDisplayPrecision);

  /**
   * Res describes the settlement time as noon GMT on the settlement day; here it is held as a
   * long.
   */
  public long getSettlementTime();
  public void setSettlementTime(long settlementTime);
  
  public String getTradingSessionRule();
  public void setTradingSessionRule(String tradingSessionRule);

  public long getTradingSessionTime();
  public void setTradingSessionTime(long time);

  public int getBusinessDaysFromNow();
  public void setBusinessDaysFromNow(int daysFromNow);
  
  public int getCalendarDaysFromNow();
  public void setCalendarDaysFromNow(int daysFromNow);
  
  public int getBusinessDaysFromSpot();
  public void setBusinessDaysFromSpot(int daysFromSpot);

  public int getCalendarDaysFromSpot();
  public void setCalendarDaysFromSpot(int daysFromSpot);
  
  public boolean isActive();
  public void setActive(boolean flag);

  public BookPK getBook();

  public String getName();
  public String getSummary();
  
  /**
   * Renders the room with the Format the caller supplies, as opposed to the fixed text from
   * getSummary.
   */
  public String format(Format format);

}
