/*
 * Drives a firm feed for EURUSD through FirmFeedApiFactory and watches the feed item stored on the
 * stub server. It uploads two offer tiers, clears them and uploads them again. A second trader
 * then fills one tier, and the test checks the execution reported to the handler. Turning the
 * master switch off, and scram, must both remove the stored item; scram also leaves the switch
 * off.
 */
package com.tallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallero.feed.Feed;
import com.tallero.feed.TieredSpotFeedItem;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class FirmFeedTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    // the WF5 item takes the first list as tier sizes (a negative size offers) and the second as their prices
    private static final List<BigDecimal> SIZES = Arrays.asList(new BigDecimal("-1000000"), new BigDecimal("-2000000"));
    /**
     * Each price belongs to the size at the same index.
     */
    private static final List<BigDecimal> PRICES = Arrays.asList(new BigDecimal("1.0851"), new BigDecimal("1.0852"));

    /** The last item the server stores for the only feed, once it has the given number of tiers (-1: none). */
    private TieredSpotFeedItem storedItem(int tiers) throws InterruptedException
    {
        // Polls up to 100 times, 50 ms apart, and returns the last item seen even if the count
        // never matched, so callers' asserts catch a timeout.
        TieredSpotFeedItem item = null;
        for (int i = 0; i < 100; i++, Thread.sleep(50))
        {
            List<Feed> feeds = server.getServer().all(Feed.class);
            item = feeds.isEmpty() ? null : (TieredSpotFeedItem) feeds.get(0).getLastItemUploaded();
            // -1 waits for no stored item at all; otherwise it waits for an item with exactly that
            // many entries.
            if (item == null ? tiers == -1 : item.getEntries().length == tiers)
                break;
        }
        return item;
    }

    @Test
    public void feedUploadsTiersGetsExecutionsAndIsCanceledBySwitchAndScram() throws Exception
    {
        TalleroApi maker = server.connect("trader1", "secret1");
        FirmFeedApiFactory factory = maker.getFirmFeedApiFactory();
        final BlockingQueue<ExecutionReport> executions = new LinkedBlockingQueue<ExecutionReport>();
        // The handler only queues executions, so the test thread can wait on them with a timeout.
        FirmFeedApi feed = factory.createFirmFeedApi("EURUSD", 3, new ExecutionHandler()
        {
            public void onExecution(FeedApi api, ExecutionReport execution, boolean participation)
            {
                executions.add(execution);
            }
        });
        // Waits up to about 5 s for the factory to connect before uploading.
        for (int i = 0; i < 100 && !factory.isConnected(); i++)
            Thread.sleep(50);

        feed.setSpotTiers(SIZES, PRICES, 1, "2026-12-16", null);
        // The item number passed with the tiers, 1, comes back on the stored item.
        assertEquals(1, storedItem(2).getFeedItemNum());
        feed.clearSpotTiers();
        // Clearing leaves a stored item with zero entries, not an empty slot.
        assertNotNull(storedItem(0));

        feed.setSpotTiers(SIZES, PRICES, 2, "2026-12-16", null);
        storedItem(2);
        TalleroApi taker = server.connect("trader2", "secret2");
        // Buying 1000000 at 1.0851 meets the first tier, which offers 1000000 at 1.0851.
        taker.sendOrder("EURUSD", "BUY", new BigDecimal("1000000"), null, new BigDecimal("1.0851"), null);
        ExecutionReport execution = executions.poll(15, TimeUnit.SECONDS);
        assertNotNull(execution);
        // The reported rate and amount carry more scale than the inputs, so the expected values
        // are written as 1.08510 and 1000000.00.
        assertEquals(new BigDecimal("1.08510"), execution.getRate());
        assertEquals(new BigDecimal("1000000.00"), execution.getAmount());

        factory.setMasterSwitchEnabled(false);
        // With the master switch off, the server keeps no item for the feed.
        assertNull(storedItem(-1));
        factory.setMasterSwitchEnabled(true);
        feed.setSpotTiers(SIZES, PRICES, 3, "2026-12-16", null);
        storedItem(2);
        factory.scram();
        assertNull(storedItem(-1));
        // scram is still reported afterwards and leaves the master switch off, so it must be
        // turned back on before any further use.
        assertTrue(factory.isScrammed());
        assertFalse(factory.isMasterSwitchEnabled());
    }
}
