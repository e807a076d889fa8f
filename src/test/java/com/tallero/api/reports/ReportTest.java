/*
 * Checks the TR1000 and TR2000 reports computed from the sample deals of 2026-12-11 for two
 * viewers who see different ends. Each viewer logs in through the server rule and downloads both
 * reports for the day. cells reads chosen columns of one row into a list string, so each expected
 * row reads as one compact list. The supervisor's results fix both report layouts, while trader1's
 * results show which rows drop out when only one end of a deal is visible.
 */
package com.tallero.api.reports;

import static org.junit.Assert.assertEquals;

import com.tallero.api.StubServerRule;
import com.tallero.api.TalleroApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * supervisor1 supervises House:1 (Node:11 and Node:13): of the sample deals of 2026-12-11 it sees
 * both ends of Deal:104 (trader3 at Node:13 bought from supervisor1) and one end of Deal:102 and
 * Deal:103 (trader1 at Node:11 against Bank B's Node:12).
 */
public class ReportTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Uses each enum constant's ordinal as the column index, so TR1000Columns and TR2000Columns
     * must keep the reports' column order.
     */
    private static String cells(Report report, int row, Enum<?>... columns)
    {
        List<String> result = new ArrayList<String>();
        for (Enum<?> column : columns)
            result.add(report.getCell(row, column.ordinal()));
        return result.toString();
    }

    /**
     * Every sample user shares the password secret1, and the rule disposes each connection after
     * the test, so a second call opens a new one.
     */
    private Report[] download(String user, String day) throws Exception
    {
        TalleroApi api = server.connect(user, "secret1");
        return new Report[] { api.downloadReport("TR1000", day), api.downloadReport("TR2000", day) };
    }

    @Test
    public void rowsAreComputedFromTheDealsEnds() throws Exception
    {
        Report[] reports = download("supervisor1", "20261211");
        // TR1000: one row per deal, end 1 the maker and end 2 the aggressor; USD counter amounts are the USD value
        assertEquals("[EURUSD, Paid, Sold, Bought, 3000000, 3255600, 3255600, 3255600, 98, 97, supervisor1, trader3, DEMO1, DEMO2]",
                     cells(reports[0], 0, TR1000Columns.SYMBOL, TR1000Columns.PAID_GIVEN, TR1000Columns.SIDE_1, TR1000Columns.SIDE_2,
                           TR1000Columns.BASE_AMOUNT_2, TR1000Columns.COUNTER_AMOUNT_2,
                           TR1000Columns.USD_EQUIVALENT_AMOUNT_1, TR1000Columns.USD_EQUIVALENT_AMOUNT_2,
                           TR1000Columns.ORDER_ID_1, TR1000Columns.ORDER_ID_2, TR1000Columns.END_USER_NAME_1,
                           TR1000Columns.END_USER_NAME_2, TR1000Columns.END_NODE_NAME_1, TR1000Columns.END_NODE_NAME_2));
        // TR2000: one row per visible end, by deal, the maker before the aggressor; a USD base amount is its USD value;
        // the day volume of a user adds up its ends' USD values in trade time order
        String[] expected = {
            "[102, true, Bought, 1085100, trader1, 3085100]",
            "[103, true, Sold, 2000000, trader1, 3085100]",
            "[104, false, Sold, 3255600, supervisor1, 3255600]",
            "[104, true, Bought, 3255600, trader3, 3255600]" };
        // Worked day volume for trader1: deal 102's USD value 1085100 (the counter amount, since
        // the EURUSD base is not USD) plus deal 103's 2000000 (a USD base amount) gives 3085100.
        assertEquals(expected.length, reports[1].getRowCount());
        for (int row = 0; row < expected.length; row++)
            assertEquals(expected[row], cells(reports[1], row, TR2000Columns.DEAL_ID, TR2000Columns.AGGRESSOR, TR2000Columns.SIDE,
                                                TR2000Columns.USD_EQUIVALENT_AMOUNT, TR2000Columns.END_USER_NAME,
                                                TR2000Columns.VOLUME_DAY_USER));
        // a deal of which the viewer sees only one end has no TR1000 row
        reports = download("trader1", "20261211");
        assertEquals(0, reports[0].getRowCount());
        // Column index 0 is read directly here and compared with deal IDs, as DEAL_ID is read
        // through cells above.
        assertEquals(Arrays.asList("102", "103"), Arrays.asList(reports[1].getCell(0, 0), reports[1].getCell(1, 0)));
    }
}
