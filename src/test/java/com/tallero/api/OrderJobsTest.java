/*
 * Drives TalleroApi against a stub server started by a JUnit rule, with a fresh login before each
 * test. It sends, queries and cancels EURUSD orders, then checks two lower-level pieces: creating
 * an OCO pair in OrderMgr, and the replacement order RepriceOrderCmd builds when it merges resting
 * orders. Status checks that depend on the server catching up poll through activeAfter instead of
 * reading once.
 */
package com.tallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallero.order.Order;
import com.tallero.order.OrderDelta;
import com.tallero.order.OrderImpl;
import com.tallero.order.OrderPK;
import com.tallero.order.OrderPKSet;
import com.tallero.order.cmds.RepriceOrderCmd;
import com.tallero.util.OrderMgr;
import com.sydatro.math.DecimalValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class OrderJobsTest
{
    /**
     * JUnit creates a new rule, and so a new stub server, for each test; connect below logs into
     * it.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private TalleroApi api;

    @Before
    public void connect() throws Exception
    {
        api = server.connect("trader1", "secret1");
    }

    private String buy(String price) throws ApiException
    {
        // Buys 1,000,000 as an order quantity with no cash quantity, limited at the given price,
        // and passes one property string carrying a client order id.
        return api.sendOrder("EURUSD", "BUY", new BigDecimal("1000000"), null, new BigDecimal(price), "ClOrdID=t1");
    }

    /**
     * Polls orderStatus up to 100 times, 50 ms apart (about five seconds), until the active flag
     * equals wanted, and returns the last flag seen. Starting from !wanted forces at least one
     * query, and the fills list passed in is thrown away each time.
     */
    private boolean activeAfter(String orderId, boolean wanted) throws Exception
    {
        boolean active = !wanted;
        for (int i = 0; i < 100 && active != wanted; i++)
        {
            if (i > 0) Thread.sleep(50);
            active = api.orderStatus(orderId, new ArrayList<ExecutionReport>());
        }
        return active;
    }

    @Test
    public void sendOrderBlockingAndWithListenerReturnsTheOrderIds() throws Exception
    {
        String blockingId = buy("1.0500");
        // Order ids must be numeric; parseInt throws, failing the test, if the id is not.
        Integer.parseInt(blockingId);

        final BlockingQueue<String> accepted = new ArrayBlockingQueue<String>(1);
        api.sendOrder("EURUSD", "SELL", null, new BigDecimal("500000"), new BigDecimal("1.2000"), null, new OrderListener()
        {
            public void orderStatusUnknown(TalleroApi a, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, FIXCompatibleProperties props) { }
            public void orderAccepted(TalleroApi a, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, FIXCompatibleProperties props, String internalOrderID)
            {
                accepted.add(symbol + " " + side + " " + cashOrderQty + " " + limitPrice + " " + internalOrderID);
            }
            public void orderMatched(TalleroApi a, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, FIXCompatibleProperties props, String internalOrderID, Set<String> dealIDs, BigDecimal lotSize, BigDecimal cashSize, BigDecimal avgP) { }
            public void orderFrozen(TalleroApi a, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty, BigDecimal limitPrice, FIXCompatibleProperties props, String internalOrderID, String frozenReason) { }
        });
        // Waits up to 15 seconds for the accept callback; null means it never came.
        String listened = accepted.poll(15, TimeUnit.SECONDS);
        assertNotNull(listened);
        // The listener gets the cash quantity 500000 as given and the next order id, one above the
        // blocking order's; for example, id 41 makes this 42.
        assertEquals("EURUSD SELL 500000 1.2000 " + (Integer.parseInt(blockingId) + 1), listened);
    }

    @Test
    public void orderStatusTellsActiveAndFills() throws Exception
    {
        String resting = buy("1.0500");
        ArrayList<ExecutionReport> fills = new ArrayList<ExecutionReport>();
        // A buy at 1.0500 stays below the best offer of 1.08520, so it rests, active and with no
        // fills.
        assertTrue(api.orderStatus(resting, fills));
        assertEquals(0, fills.size());

        String filled = buy("1.0860"); // crosses the book's best offer, 1.08520
        // Waits until the crossing order is no longer active before reading its fill.
        assertFalse(activeAfter(filled, false));
        assertFalse(api.orderStatus(filled, fills));
        assertEquals(1, fills.size());
        assertEquals(new BigDecimal("1.08520"), fills.get(0).getRate());
        assertEquals(new BigDecimal("1000000.00"), fills.get(0).getAmount());
        // The counter amount is amount times rate: 1000000 × 1.08520 = 1085200.00.
        assertEquals(new BigDecimal("1085200.00"), fills.get(0).getCounterAmount());

        fills.clear(); // a cash quantity that crosses fills too, 1085200 USD being 1000000 EUR at 1.08520
        String cash = api.sendOrder("EURUSD", "BUY", null, new BigDecimal("1085200"), new BigDecimal("1.0860"), null);
        assertFalse(activeAfter(cash, false));
        // the shared trade model can hear of the deal after the order manager sees the order filled
        for (int i = 0; i < 100 && fills.isEmpty(); i++, Thread.sleep(50))
            assertFalse(api.orderStatus(cash, fills));
        // If the poll above ran out without a fill, get(0) throws, which still fails the test.
        assertEquals(new BigDecimal("1000000.00"), fills.get(0).getAmount());
    }

    @Test
    public void cancelAndCancelAllMakeOrdersInactive() throws Exception
    {
        String first = buy("1.0500");
        String second = buy("1.0400");
        String third = buy("1.0300");
        // Only the first order is cancelled, so it is polled until inactive while the second must
        // still be active.
        api.cancel(first);
        assertFalse(activeAfter(first, false));
        assertTrue(api.orderStatus(second, new ArrayList<ExecutionReport>()));
        // cancelAll then has to take out both orders that remain.
        api.cancelAll();
        assertFalse(activeAfter(second, false));
        assertFalse(activeAfter(third, false));
    }

    @Test
    public void ocoOrdersGiveTheProcessingTypeToTheLimitOrderAsTheOtherOcoPathDoes() throws Exception
    {
        // Bypasses the API and builds an OCO pair through the order manager of the API's session;
        // the 'I' among the arguments is the processing type under test.
        OrderMgr.Entry[] pair = OrderMgr.getInstance(((TalleroApiImpl) api)._session).createOcoOrders("EURUSD",
            new DecimalValue("1000000"), null, null, null, new DecimalValue("1.0500"), new DecimalValue("1.1000"), null,
            null, null, -1, null, 'I', false, 0L, "oco1", "oco2", null, null, null, 0, 0, false);
        // Only the first entry of the pair takes 'I'; the second keeps the blank ' '.
        assertEquals('I', pair[0].getValue().getProcessingType());
        assertEquals(' ', pair[1].getValue().getProcessingType());
    }

    /**
     * Builds an unfilled order for 1,000,000 EUR/USD, all of it shown, with the given key and
     * expiration time and in state 'S', ready to be merged by the reprice command.
     */
    private static Order resting(int pk, long expirationTime)
    {
        OrderImpl order = new OrderImpl();
        order.setPK(OrderPK.get(pk));
        order.setSymbol("EUR/USD");
        order.setSize(new DecimalValue("1000000"));
        order.setSizeToShow(new DecimalValue("1000000"));
        order.setFilledSize(DecimalValue.ZERO);
        order.setState('S');
        order.setExpirationTime(expirationTime);
        return order;
    }

    @Test
    public void repricingOrdersTogetherKeepsTheEarliestExpirationUnlessTheDeltaSetsOne() throws Exception
    {
        List<Order> orders = Arrays.asList(resting(1, 1800000000000L), resting(2, 1700000000000L));
        OrderPKSet pks = new OrderPKSet(OrderPK.get(1));
        // With a no-change delta, the replacement adds up the sizes, 1000000 + 1000000 = 2000000,
        // and takes the earlier expiration: 1700000000000 over 1800000000000.
        Order replacement = new RepriceOrderCmd(pks, null, OrderDelta.NO_CHANGE).computeReplacementOrderValue(orders);
        assertEquals(new DecimalValue("2000000"), replacement.getSize());
        assertEquals(1700000000000L, replacement.getExpirationTime());
        // A delta that sets an expiration wins over that choice, even though 1900000000000 is
        // later than both orders' expirations.
        replacement = new RepriceOrderCmd(pks, null, OrderDelta.NO_CHANGE.withSetExpirationTime(1900000000000L))
            .computeReplacementOrderValue(orders);
        assertEquals(1900000000000L, replacement.getExpirationTime());
    }
}
