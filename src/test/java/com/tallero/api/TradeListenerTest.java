/*
 * Checks live trade delivery to TradeListener callbacks on the rule's sample book, where a sell
 * with a limit below the best bid trades at once. Each listener queues only reports with
 * atInitialSnapshot false, so the sample trades already on the server are ignored. The first test
 * follows the live report through acknowledge to the server's deal. The second removes one of two
 * listeners and expects only the remaining one to be called.
 */
package com.tallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallero.deal.Deal;
import com.tallero.deal.DealPK;
import com.tallero.deal.DealProperty;

import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class TradeListenerTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void liveTradeReachesTheListenerAndAcknowledgeSetsTheDealProperty() throws Exception
    {
        TalleroApi api = server.connect("trader1", "secret1");
        final BlockingQueue<ExecutionReport> live = new LinkedBlockingQueue<ExecutionReport>();
        api.addTradeListener(0, new TradeListener()
        {
            public void tradeReported(TalleroApi source, ExecutionReport report, boolean atInitialSnapshot)
            {
                if (!atInitialSnapshot) live.add(report);
            }
        });
        api.downloadTrades(0L); // returns once the shared trade model is fresh, so the trade below is live
        // sells into the book's best bid, 1.08500
        String orderId = api.sendOrder("EURUSD", "SELL", new BigDecimal("1000000"), null, new BigDecimal("1.0800"), null);

        // Waits up to 15 seconds for the live report; a null here means none arrived.
        ExecutionReport report = live.poll(15, TimeUnit.SECONDS);
        assertNotNull(report);
        assertEquals("Order:" + orderId, report.getOurOrderID());
        // BigDecimal.equals also compares scale, so the rate must carry exactly five decimals.
        assertEquals(new BigDecimal("1.08500"), report.getRate());
        assertEquals("2026-12-15", report.getSpotDate()); // the client calendar's spot date (TradingCalendarTest)
        assertTrue(report.getSequenceNumber() > 434300182848L);

        report.acknowledge();
        DealPK deal = DealPK.get(report.getTradeID());
        String acknowledged = null;
        // The acknowledgement reaches the server asynchronously, so the deal is polled up to 100
        // times, 50 ms apart (about five seconds), until its aggressor properties hold the
        // acknowledged time.
        for (int i = 0; i < 100 && acknowledged == null; i++, Thread.sleep(50))
            acknowledged = ((Deal) server.getServer().get(deal)).getAggressorProperties()
                .getProperty(DealProperty.EXECUTION_REPORT_ACKNOWLEDGED_TIME.name());
        assertNotNull(acknowledged);
    }

    @Test
    public void removedListenerGetsNoMoreTrades() throws Exception
    {
        TalleroApi api = server.connect("trader1", "secret1");
        final BlockingQueue<ExecutionReport> removed = new LinkedBlockingQueue<ExecutionReport>();
        final BlockingQueue<ExecutionReport> kept = new LinkedBlockingQueue<ExecutionReport>();
        TradeListener listener = new TradeListener()
        {
            public void tradeReported(TalleroApi source, ExecutionReport report, boolean atInitialSnapshot)
            {
                if (!atInitialSnapshot) removed.add(report);
            }
        };
        api.addTradeListener(0, listener);
        api.addTradeListener(0, new TradeListener()
        {
            public void tradeReported(TalleroApi source, ExecutionReport report, boolean atInitialSnapshot)
            {
                if (!atInitialSnapshot) kept.add(report);
            }
        });
        api.downloadTrades(0L);
        // Removed only after downloadTrades, so both listeners were registered during the refresh;
        // from here on only the second should be called.
        api.removeTradeListener(listener);
        api.sendOrder("EURUSD", "SELL", new BigDecimal("1000000"), null, new BigDecimal("1.0800"), null);

        assertNotNull(kept.poll(15, TimeUnit.SECONDS)); // the trade came, to the listener still added
        // A short wait after the kept listener's delivery; any report arriving here would mean the
        // removal did not take effect.
        assertNull(removed.poll(500, TimeUnit.MILLISECONDS));
    }
}
