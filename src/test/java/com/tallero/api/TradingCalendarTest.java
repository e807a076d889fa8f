/*
 * Checks TradingCalendar value dates for the sample trade day. Each test fetches the calendar
 * after the data is refreshed, then polls it until it knows the trade date.
 */
package com.tallero.api;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The sample rooms fix the trade day at Friday 2026-12-11; the sample holidays include JPY 2026-12-22.
 */
public class TradingCalendarTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    private TradingCalendar calendar;

    @Before
    public void connect() throws Exception
    {
        TalleroApi api = server.connect("trader1", "secret1");
        api.downloadTrades(0L); // the holidays, rooms and pairs are already fresh when the calendar is asked for
        calendar = api.getTradingCalendar();
        // Waits up to 150 × 100 ms, fifteen seconds, while getTradeDate is still null, so the
        // assertions don't depend on when the calendar fills in.
        for (int i = 0; i < 150 && calendar.getTradeDate() == null; i++)
            Thread.sleep(100);
    }

    @Test
    public void givesTheTradeDayAndTheSpotDateOfAPair()
    {
        assertEquals("2026-12-11", calendar.getTradeDate());
        assertEquals("2026-12-15", calendar.getSpotDate("EURUSD"));
    }

    @Test
    public void valueDatesSkipWeekendsAndTheHolidaysOfThePairsCurrencies()
    {
        // TOM of a Friday is the Monday; a single tenor pairs with spot
        assertEquals("2026-12-14", calendar.getNearDate("EURUSD", "TOM"));
        assertEquals("2026-12-15", calendar.getFarDate("EURUSD", "TOM"));
        // 1W from spot Tuesday 15: EURUSD keeps Tuesday 22, USDJPY moves past the JPY holiday
        assertEquals("2026-12-22", calendar.getFarDate("EURUSD", "1W"));
        assertEquals("2026-12-23", calendar.getFarDate("USDJPY", "1W"));
        // With two tenors, the near date comes from the first and the far date from the second:
        // Monday 14 as for TOM, and Wednesday 23 as for USDJPY 1W.
        assertEquals("2026-12-14", calendar.getNearDate("USDJPY", "TOM/1W"));
        assertEquals("2026-12-23", calendar.getFarDate("USDJPY", "TOM/1W"));
    }
}
