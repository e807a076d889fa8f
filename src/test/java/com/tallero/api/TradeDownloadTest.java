/*
 * Checks trade download against the rule's sample data, logged in as trader1 before each test: by
 * trade day, after a sequence number, and with a malformed date. Each report is flattened to one
 * string, so a whole download compares as one list.
 */
package com.tallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class TradeDownloadTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    private TalleroApi api;

    @Before
    public void connect() throws Exception
    {
        api = server.connect("trader1", "secret1");
    }

    /**
     * Keeps the array order and writes B for buying and S for selling, so the order of the
     * download is part of the comparison.
     */
    private static List<String> describe(ExecutionReport[] reports)
    {
        List<String> result = new ArrayList<String>();
        for (ExecutionReport r : reports)
            result.add(r.getTradeID() + " " + r.getSymbol() + " " + r.getTradeDate() + " " + r.getSpotDate()
                       + (r.isBuying() ? " B " : " S ") + r.getAmount() + " " + r.getCounterAmount()
                       + " @" + r.getRate() + " " + r.getOurOrderID());
        return result;
    }

    @Test
    public void downloadsTheExecutionReportsOfTheSampleDealsOfADay() throws Exception
    {
        assertEquals(Arrays.asList("102 EURUSD 2026-12-11 2026-12-15 B 1000000.00 1085100.00 @1.08510 Order:91",
                                   "103 USDJPY 2026-12-11 2026-12-15 S 2000000.00 300520000 @150.260 Order:93"),
                     describe(api.downloadTrades("20261211")));
        // A dashed date is also accepted, and a day without sample deals yields an empty array
        // rather than null.
        assertEquals(0, api.downloadTrades("2026-12-10").length);
    }

    @Test
    public void downloadsTheTradesAfterASequenceNumber() throws Exception
    {
        ExecutionReport[] all = api.downloadTrades(0L);
        assertEquals(2, all.length);
        // The bound is exclusive: the first trade's number returns only the later trade, and the
        // last trade's number returns none.
        ExecutionReport[] later = api.downloadTrades(all[0].getSequenceNumber());
        assertEquals(1, later.length);
        assertEquals("103", later[0].getTradeID());
        assertEquals(0, api.downloadTrades(all[1].getSequenceNumber()).length);
    }

    @Test
    public void aBadDateStringIsAUsageError() throws Exception
    {
        try
        {
            api.downloadTrades("11 Dec 2026");
            fail();
        }
        catch (ApiUsageException e)
        {
            assertEquals("API USAGE ERROR: Invalid date format '11 Dec 2026'", e.getMessage());
        }
    }
}
