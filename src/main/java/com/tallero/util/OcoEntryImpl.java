package com.tallero.util;

import com.tallero.oco.OcoPair;
import com.tallero.oco.OcoPairImpl;

/**
 * A pair of order entries, one limit and one stop, forming an OCO pair.
 */
class OcoEntryImpl {
// DATA MEMBERS:

    /** The order pair's limit order side */
    final private OrderMgr.Entry _limitEntry;

    /** The order pair's stop order side */
    final private OrderMgr.Entry _stopEntry;

// LIFECYCLE:

    /**
     * Constructor.
     * @param  entry      one side of the order pair
     * @param  otherEntry other side of the order pair
     * @throws IllegalArgumentException if neither order is a stop order
     */
    public OcoEntryImpl(OrderMgr.Entry entry, OrderMgr.Entry otherEntry) {
        // A stop price decides the stop side. If both entries carry one, the first argument is
        // taken as the stop order and the second as the limit.
        if (entry.getValue().getStopPrice() != null) {
            _stopEntry  = entry;
            _limitEntry = otherEntry;
        } else if (otherEntry.getValue().getStopPrice() != null) {
            _limitEntry = entry;
            _stopEntry  = otherEntry;
        } else {
            // Thrown when neither entry has a stop price.
            throw new IllegalArgumentException("One order must be a stop order");
        }
    }

// PUBLIC METHODS:

    /**
     * @return the limit order part of the OCO pair.
     */
    public OrderMgr.Entry getLimitEntry() {
        return _limitEntry;
    }

    /**
     * @return the stop order part of the OCO pair.
     */
    public OrderMgr.Entry getStopEntry() {
        return _stopEntry;
    }

    /**
     * @return a new OcoPair of the limit and stop order values.
     */
    public OcoPair getOcoPair() {
        // A new pair is built on each call, always with the limit value first and the stop value
        // second.
        return new OcoPairImpl(_limitEntry.getValue(), _stopEntry.getValue());
    }
}
