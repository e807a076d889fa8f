package com.tallero.ts;

import com.sydatro.math.DecimalValue;

import java.text.ParsePosition;

/**
 * Fields are bid then offer, at ordinals 0 and 1.
 */
public class I6sTuple extends AbstractTuple {

    private static enum FIELD {
        bid, offer,
    };

    /**
     * Parse an I6sTuple encoded as text: bid/offer
     * 
     * @param str
     */
    public I6sTuple(String str) {
        // Exactly two fields are read, as in "1.1/1.2". Anything after the offer is ignored.
        super(str, 2, new ParsePosition(0));
    }

    /**
     * 
     * @param bid
     * @param offer
     */
    public I6sTuple(DecimalValue bid, DecimalValue offer) {
        super(bid, offer);
    }

    public DecimalValue getBid() {
        return _fields[FIELD.bid.ordinal()];
    }

    public DecimalValue getOffer() {
        return _fields[FIELD.offer.ordinal()];
    }
}
