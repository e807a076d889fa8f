/*
 * Table model contract for a currency basket, with one row per BasketComponent and NUM_COLS
 * columns indexed by the COL_ constants. It also exposes the basket's settings, its latest index
 * prices and amounts, and control of an order-sending job. The per-side arrays let callers pick a
 * column by BASKET_SELL or BASKET_BUY without branching: COL_FWD_AMOUNT[BASKET_BUY] is
 * COL_ASK_FWD_AMOUNT, column 11.
 */
package com.tallero.utilx;

import com.tallero.util.OrderMgr;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.util.Day;

import java.util.Map;

import javax.swing.table.TableModel;

public interface BasketTableModel extends TableModel
  {
  /**
   * BID_SIDE and BASKET_SELL share 0, and ASK_SIDE and BASKET_BUY share 1, so in the arrays below
   * selling maps to bid columns and buying to ask columns.
   */
  public final static int BID_SIDE=0;
  public final static int ASK_SIDE=1;

  public final static int BASKET_SELL=0;
  public final static int BASKET_BUY=1;

  /**
   * Columns come in bid/ask pairs, with bid at even and ask at odd indexes, spot at 2 to 7 and
   * forward at 8 to 13.
   */
  public final static int COL_CCY=0;
  public final static int COL_WEIGHT=1;
  public final static int COL_BID_SPOT_PRICE=2;
  public final static int COL_ASK_SPOT_PRICE=3;
  public final static int COL_BID_SPOT_AMOUNT=4;
  public final static int COL_ASK_SPOT_AMOUNT=5;
  public final static int COL_BID_SPOT_COUNTER_AMOUNT=6;
  public final static int COL_ASK_SPOT_COUNTER_AMOUNT=7;
  public final static int COL_BID_FWD_PRICE=8;
  public final static int COL_ASK_FWD_PRICE=9;
  public final static int COL_BID_FWD_AMOUNT=10;
  public final static int COL_ASK_FWD_AMOUNT=11;
  public final static int COL_BID_FWD_COUNTER_AMOUNT=12;
  public final static int COL_ASK_FWD_COUNTER_AMOUNT=13;

  /**
   * Must equal the highest COL_ index plus one; adding a column means updating this and the
   * per-side arrays.
   */
  public final static int NUM_COLS=14;

  // Indexed by sell/buy
  public final static int[] COL_SPOT_PRICE = {COL_BID_SPOT_PRICE,COL_ASK_SPOT_PRICE};
  public final static int[] COL_SPOT_AMOUNT = {COL_BID_SPOT_AMOUNT,COL_ASK_SPOT_AMOUNT};
  public final static int[] COL_SPOT_COUNTER_AMOUNT = {COL_BID_SPOT_COUNTER_AMOUNT,COL_ASK_SPOT_COUNTER_AMOUNT};
  public final static int[] COL_FWD_PRICE = {COL_BID_FWD_PRICE,COL_ASK_FWD_PRICE};
  public final static int[] COL_FWD_AMOUNT = {COL_BID_FWD_AMOUNT,COL_ASK_FWD_AMOUNT};
  public final static int[] COL_FWD_COUNTER_AMOUNT = {COL_BID_FWD_COUNTER_AMOUNT,COL_ASK_FWD_COUNTER_AMOUNT};

  // Basket details
  public String getBasketName();
  public String getBasketDescription();
  public BasketType getBasketType();
  public Units getBasketUnits();
  public DecimalValueFormat getBasketPriceFormat();

  // Multiplier for basket
  public double getMultiplier();

  // Trade size
  public double getTradeSize();
  public void setTradeSize(double amount);

  // Forward tenor
  public String getTenor();
  public void setTenor(String tenor);
  public Day getMinSpotDay();
  public Day getMinForwardDay();

  // Market data refresh interval
  public int getRefreshInterval();
  public void setRefreshInterval(int refreshInterval);

  // Spacing between orders sent
  public int getOrderSpacing();
  public void setOrderSpacing(int orderSpacing);

  // Component details
  public BasketComponent getComponent(int row);

  // Latest index prices/amounts
  public DecimalValue latestIndexPrice(int what, boolean spot);
  public DecimalValue latestIndexAmount(int what, boolean spot);

  // Start/stop sending orders/cancels
  public void beginSendingOrders(int type, boolean spot);
  public boolean isBusy();
  public void cancelJob();
  public Map<BasketComponent,OrderMgr.Entry> getActiveOrdersByComponent();

  // Wait for orders to fill
  public Map<BasketComponent,OrderMgr.Entry> waitForFills();

  // Is spot/forward market data fresh?
  public boolean isSpotFresh();
  public boolean isForwardFresh();
  }
