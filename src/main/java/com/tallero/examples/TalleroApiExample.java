/*
 * Walks a trading client through one TalleroApi session: it builds the instance from a URL and a
 * username/password Properties, connects, and sends a limit buy. It then checks the order's
 * status, cancels it, polls until it is inactive, and checks again. Finally it downloads a day's
 * trades and the TR2000 report. The finally block always disconnects and disposes the api once
 * connect has succeeded.
 */
package com.tallero.examples;

import com.tallero.api.ExecutionReport;
import com.tallero.api.TalleroApi;
import com.tallero.api.reports.Report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/******
 * a trading program's round trip through the TalleroApi: logs in, sends a
 * limit order, reads its status, cancels it and reads the status again, then
 * downloads the trades and the TR2000 report of a day and prints them.
 * arguments: serverUrl username password day(yyyyMMdd) [symbol price]
 ******/

public class TalleroApiExample {

  public static void main(String[] args) throws Exception {
    // Exit code 2 means bad usage, 1 means no connection, and 0 means a complete run.
    if (args.length < 4) {
      System.err.println("usage: TalleroApiExample serverUrl username password yyyyMMdd [symbol price]");
      System.exit(2);
    }
    String symbol = args.length > 4 ? args[4] : "EURUSD";
    // The price is built from its string form, so the limit stays an exact decimal. It defaults to
    // 1.05 on EURUSD.
    BigDecimal price = new BigDecimal(args.length > 5 ? args[5] : "1.05");

    Properties props = new Properties();
    props.setProperty(TalleroApi.USERNAME, args[1]);
    props.setProperty(TalleroApi.PASSWORD, args[2]);
    TalleroApi api = TalleroApi.createInstance(args[0], props);
    if (!api.connect()) {
      System.out.println("not connected: " + api.getConnectionStatus());
      // The api is disposed here because the try/finally below has not started yet.
      api.dispose();
      System.exit(1);
    }
    try {
      // buy 1,000,000 of the symbol at the limit price
      String orderId = api.sendOrder(symbol, "BUY", new BigDecimal("1000000"), null, price, "ClOrdID=example-1");
      System.out.println("order id: " + orderId);
      printStatus(api, orderId, "before cancel");
      // The cancel only requests cancellation. The following loop gives up after 50 polls of 100
      // ms, so after about 5 s the second status may still show the order as active.
      api.cancel(orderId);
      // the cancel is asynchronous: wait until the order is no longer active
      for (int i = 0; i < 50 && api.orderStatus(orderId, new ArrayList<ExecutionReport>()); i++) {
        Thread.sleep(100);
      }
      printStatus(api, orderId, "after cancel");

      // args[3] is the day, passed unchanged as yyyyMMdd to both downloads.
      ExecutionReport[] trades = api.downloadTrades(args[3]);
      System.out.println("trades of " + args[3] + ": " + trades.length);
      for (ExecutionReport trade : trades) {
        System.out.println("  " + trade);
      }

      Report report = api.downloadReport("TR2000", args[3]);
      System.out.println("report " + report.getReportID() + " (" + report.getRowCount() + " rows): "
          + Arrays.asList(report.getColumns()));
      for (String[] row : report.getContents()) {
        System.out.println("  " + Arrays.asList(row));
      }
    } finally {
      // Disconnect comes before dispose and runs even if an order or download call throws.
      api.disconnect();
      api.dispose();
    }
    System.exit(0);
  }

  private static void printStatus(TalleroApi api, String orderId, String when) throws Exception {
    ArrayList<ExecutionReport> fills = new ArrayList<ExecutionReport>();
    // orderStatus fills the list with the order's execution reports and returns whether the order
    // is still active.
    boolean active = api.orderStatus(orderId, fills);
    System.out.println("status " + when + ": " + (active ? "active" : "inactive") + ", fills " + fills);
  }
}
