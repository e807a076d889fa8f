/*
 * Subscribes to EURUSD market data and checks that the first update lists the stub server's book.
 * That book has two bids and two offers, each entry with position, size, price and the entering
 * firm's name.
 */
package com.tallero.api;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class MarketDataTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void theBookOfASymbolArrivesAsMarketDataEntries() throws Exception
    {
        TalleroApi api = server.connect("trader1", "secret1");
        // add throws IllegalStateException once the 10 slots are full.
        final BlockingQueue<String> books = new ArrayBlockingQueue<String>(10);
        api.addMarketDataListener("EURUSD", null, new MarketDataListener()
        {
            public void marketDataChanged(TalleroApi a, String symbol, String props, MarketParameters params, List<MarketDataEntry> entries)
            {
                StringBuilder sb = new StringBuilder(symbol);
                for (MarketDataEntry e : entries)
                    sb.append(e.getSide() == MarketDataEntry.BID_SIDE ? " bid" : " offer").append(e.getPositionNum())
                      .append(' ').append(e.getSize()).append('@').append(e.getPrice()).append(' ').append(e.getEnteringFirmName());
                books.add(sb.toString());
            }
        });
        // poll waits up to 15 s, and a null result fails the comparison.
        assertEquals("EURUSD bid1 1000000.00000@1.08500 BANKB1 bid2 3000000.00000@1.08490 BANKB1"
                     + " offer1 2000000.00000@1.08520 BANKB1 offer2 5000000.00000@1.08530 BANKB1",
                     books.poll(15, TimeUnit.SECONDS));
    }
}
