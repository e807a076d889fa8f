/*
 * Keeps an open/high/low/close bar for both bid and offer in the eight slots of the inherited
 * field array, with each slot's index taken from the FIELD ordinal, which also fixes the order in
 * text form. Bars start from parsed text, a single bid/offer pair or a copy, then grow by folding
 * in quotes or whole bars: a later one replaces the close, an earlier one the open, and both widen
 * the highs and lows.
 */
package com.tallero.ts;

import com.sydatro.math.DecimalValue;

import java.text.ParsePosition;

public class BarTuple extends AbstractTuple {

    /**
     * Declaration order must match the text layout and the constructor argument order; reordering
     * it changes which slot each getter reads.
     */
    private static enum FIELD {
        openBid, highBid, lowBid, closeBid, openOffer, highOffer, lowOffer, closeOffer,
    };

    /**
     * Parse an BarTuple encoded as text. Must have exactly 8 values Encoded as
     * openBid/highBid/lowBid/closeBid/openOffer/highOffer/lowOffer/closeOffer
     * 
     * @param str
     */
    public BarTuple(String str) {
        // Parsing starts at index 0 and needs all eight values; a missing or bad field throws from
        // the base constructor.
        super(str, FIELD.values().length, new ParsePosition(0));
    }

    /**
     * Creates a BarTuple with all four bid values set to the bid and all four
     * offer values set to the offer.
     * 
     * @param bid
     * @param offer
     */
    public BarTuple(DecimalValue bid, DecimalValue offer) {
        // Every open, high, low and close starts at the one price, so later updates measure
        // against it: after (1.10, 1.12) then addLaterQuote(1.15, 1.17), closeBid and highBid are
        // 1.15, while lowBid and openBid stay 1.10.
        super(bid, bid, bid, bid, offer, offer, offer, offer);
    }

    /**
     * Copy Constructor
     * 
     * @param that
     */
    public BarTuple(BarTuple that) {
        // The base varargs constructor clones this array, so later changes to the copy's slots do
        // not reach the source bar.
        super(that._fields);
    }
    /************************************************************************/

    public void addLaterQuote(DecimalValue bid, DecimalValue offer) {
        _fields[FIELD.closeBid.ordinal()] = bid;
        _fields[FIELD.closeOffer.ordinal()] = offer;
        updateHighLow(bid, offer);
    }

    public void addEarierQuote(DecimalValue bid, DecimalValue offer) {
        _fields[FIELD.openBid.ordinal()] = bid;
        _fields[FIELD.openOffer.ordinal()] = offer;
        updateHighLow(bid, offer);
    }

    private void updateHighLow(DecimalValue bid, DecimalValue offer) {
        // Comparisons are strict, so a value equal to the current high or low leaves that slot
        // unchanged.
        if (bid.compareTo(getHighBid()) > 0) {
            _fields[FIELD.highBid.ordinal()] = bid;
        }
        if (bid.compareTo(getLowBid()) < 0) {
            _fields[FIELD.lowBid.ordinal()] = bid;
        }
        if (offer.compareTo(getHighOffer()) > 0) {
            _fields[FIELD.highOffer.ordinal()] = offer;
        }
        if (offer.compareTo(getLowOffer()) < 0) {
            _fields[FIELD.lowOffer.ordinal()] = offer;
        }
    }

    /************************************************************************/

    public void addLaterBar(BarTuple b) {
        _fields[FIELD.closeBid.ordinal()] = b.getCloseBid();
        _fields[FIELD.closeOffer.ordinal()] = b.getCloseOffer();
        // Uses b's high and low slots, so b's open and close only count through them.
        updateHighLow(b);
    }

    public void addEarlierBar(BarTuple b) {
        _fields[FIELD.openBid.ordinal()] = b.getOpenBid();
        _fields[FIELD.openOffer.ordinal()] = b.getOpenOffer();
        updateHighLow(b);
    }

    private void updateHighLow(BarTuple b) {
        if (b.getHighBid().compareTo(getHighBid()) > 0) {
            _fields[FIELD.highBid.ordinal()] = b.getHighBid();
        }
        if (b.getLowBid().compareTo(getLowBid()) < 0) {
            _fields[FIELD.lowBid.ordinal()] = b.getLowBid();
        }
        if (b.getHighOffer().compareTo(getHighOffer()) > 0) {
            _fields[FIELD.highOffer.ordinal()] = b.getHighOffer();
        }
        if (b.getLowOffer().compareTo(getLowOffer()) < 0) {
            _fields[FIELD.lowOffer.ordinal()] = b.getLowOffer();
        }
    }

    /************************************************************************/

    public DecimalValue getOpenBid() {
        return _fields[FIELD.openBid.ordinal()];
    }

    public DecimalValue getHighBid() {
        return _fields[FIELD.highBid.ordinal()];
    }

    public DecimalValue getLowBid() {
        return _fields[FIELD.lowBid.ordinal()];
    }

    public DecimalValue getCloseBid() {
        return _fields[FIELD.closeBid.ordinal()];
    }

    public DecimalValue getOpenOffer() {
        return _fields[FIELD.openOffer.ordinal()];
    }

    public DecimalValue getHighOffer() {
        return _fields[FIELD.highOffer.ordinal()];
    }

    public DecimalValue getLowOffer() {
        return _fields[FIELD.lowOffer.ordinal()];
    }

    public DecimalValue getCloseOffer() {
        return _fields[FIELD.closeOffer.ordinal()];
    }
}
