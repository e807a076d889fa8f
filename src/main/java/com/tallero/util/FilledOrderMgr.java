/*
 * Manages only orders whose filled size is non-zero: the inherited query gains a filledSize != 0
 * condition, and addExpectedValue refuses unfilled values. All create, replace and cancel entry
 * points throw UnsupportedOperationException. Shared instances come from a holder keyed by session
 * and inactive-entry lifetime.
 */
package com.tallero.util;

import com.tallero.order.Order;
import com.tallero.order.OrderDelta;
import com.tallero.order.OrderPK;
import com.tallero.order.OrderQuery;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.SplitTimeLog;

import java.util.Collection;

/**
 * An order manager that only tracks orders with a non-zero filled size.
 * It cannot be used to create or cancel orders.
 */
public class FilledOrderMgr
    extends OrderMgr
{
    /**
     * Lifetime that getInstance(Session) uses, expressed in milliseconds.
     */
    public final static long DEFAULT_INACTIVE_ENTRY_LIFETIME = 60 * 60 * 1000;  // 1 hour

    /**
     * Builds the shared FilledOrderMgr for each MgrInstanceKey made from a session and lifetime.
     */
    private static final InstanceHolder<MgrInstanceKey,AbstractMgr<OrderPK,Order,OrderDelta,OrderMgr.Entry>>
            singletonHolder = new InstanceHolder<MgrInstanceKey,AbstractMgr<OrderPK,Order,OrderDelta,OrderMgr.Entry>>() {
        protected FilledOrderMgr newInstance(MgrInstanceKey key,
            InstanceHolder<MgrInstanceKey,AbstractMgr<OrderPK,Order,OrderDelta,OrderMgr.Entry>> holder)
        {
            return new FilledOrderMgr(key, this);
        }
    };

    public static OrderMgr getInstance(Session session, long inactiveEntryLifetime) {
        return (OrderMgr) singletonHolder.getInstance(new MgrInstanceKey(session, inactiveEntryLifetime));
    }

    public static OrderMgr getInstance(Session session) {
        return getInstance(session, DEFAULT_INACTIVE_ENTRY_LIFETIME);
    }

    public static OrderMgr getInstance() {
        return getInstance(Session.getInstance());
    }

    protected FilledOrderMgr(MgrInstanceKey key,
            InstanceHolder<MgrInstanceKey,AbstractMgr<OrderPK,Order,OrderDelta,OrderMgr.Entry>> holder)
    {
        super(key, holder);
    }

    public FilledOrderMgr(Session session, long inactiveEntryLifetime) {
        super(session, inactiveEntryLifetime);
    }

    @Override
    protected Query getQuery(long minFrozenTime) {
        // Narrows the parent order query rather than replacing it, so every inherited condition
        // still applies.
        return super.getQuery(minFrozenTime).and(
            OrderQuery.filledSize().isNotEqual(DecimalValue.ZERO));
    }

    @Override
    Entry executeReplaceOrderCmdTask(CommandTask task, Collection<Entry> entries, SplitTimeLog log) {
        throw new UnsupportedOperationException("do not use FilledOrderMgr to create orders");
    }

    @Override
    Entry execute(Order order, CommandTask task, SplitTimeLog log) {
        throw new UnsupportedOperationException("do not use FilledOrderMgr to create orders");
    }

    @Override
    public void cancel(Entry entry) {
        throw new UnsupportedOperationException("do not use FilledOrderMgr to cancel orders");
    }

    @Override
    public void cancel(OrderPK orderPK) {
        throw new UnsupportedOperationException("do not use FilledOrderMgr to cancel orders");
    }

    @Override
    public void cancelAllEntries(Collection<Entry> entries) {
        throw new UnsupportedOperationException("do not use FilledOrderMgr to cancel orders");
    }

    @Override
    protected AbstractEntry addExpectedValue(CommandTask task, Order value,
        BusinessObjectFunction<Order> callback)
    {
        // A null value passes through to the parent; a value whose filled size has signum 0 is
        // refused.
        if (value != null && value.getFilledSize().signum() == 0) {
            throw new IllegalArgumentException("unfilled expected value passed to FilledOrderMgr");
        }
        return super.addExpectedValue(task, value, callback);
    }
}
