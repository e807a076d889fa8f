/*
 * Checks that an OrderMgr.Entry holds the entries it replaced only weakly. Once nothing else
 * refers to the replaced entry, garbage collection clears it, and getReplacedOrder then returns
 * null.
 */
package com.tallero.util;

import static org.junit.Assert.assertNull;

import com.tallero.order.OrderImpl;
import com.tallero.order.OrderPK;

import java.util.Collections;

import org.junit.Test;

public class OrderMgrTest
{
    @Test
    public void replacedOrderIsNullOnceTheReplacedEntryIsCollected() throws Exception
    {
        OrderImpl replaced = new OrderImpl();
        replaced.setPK(OrderPK.get(7));
        OrderMgr.Entry replacement = new OrderMgr.Entry(null, true, 0, new OrderImpl(), 0L, 0L, null, true);
        // The replaced entry is built inline so that only the replacement refers to it; the order
        // inside stays reachable through the local variable, but its entry does not.
        replacement.setReplacedEntries(Collections.singletonList(new OrderMgr.Entry(null, true, 0, replaced, 0L, 0L, null, true)));
        // A collection is not guaranteed on request, so GC is asked for up to 100 times, 10 ms
        // apart, until the replaced entry reads back as null.
        for (int i = 0; i < 100 && replacement.getReplacedEntries().iterator().next() != null; i++)
        {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(replacement.getReplacedEntries().iterator().next());
        assertNull(replacement.getReplacedOrder());
    }
}
