package com.tallero.ts;

import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;

import java.text.ParsePosition;

/**
 * Base class for tuples of decimal values, written and parsed with their
 * fields slash-separated.
 */

public class AbstractTuple {

    /**
     * Field order is the text order, and subclasses read fields by their enum ordinal.
     */
    protected final DecimalValue[] _fields;

    /**
     * Parse the given number of slash-separated decimal fields from the text,
     * starting at the given position.
     * 
     * @param textCsvLine
     * @param expectedLineLen
     * @param pp
     */
    protected AbstractTuple(String textCsvLine, int expectedLineLen, ParsePosition pp) {
        _fields = new DecimalValue[expectedLineLen];
        for (int i = 0; i < expectedLineLen; i++) {
            // One '/' before any field is skipped, so "/1.1/1.2" and "1.1/1.2" both parse. Text
            // that ends before all fields are read makes charAt throw. Text after the last field
            // is not checked.
            if (textCsvLine.charAt(pp.getIndex()) == '/') {
                pp.setIndex(pp.getIndex() + 1);
            }
            _fields[i] = (DecimalValue) DecimalValueFormat.DEFAULT.parseObject(textCsvLine, pp);
            // The parser returns null on failure. The reported field number is 1-based.
            if (_fields[i] == null) {
                throw new RuntimeException("invalid TimeSeries field " + (i + 1) + " of " + expectedLineLen + " in '"
                        + textCsvLine + "'");
            }
        }

    }

    /**
     * This constructor is meant to be used by Child classes defining their own
     * construtor. The given fields are copied.
     * 
     * @param fields
     */
    protected AbstractTuple(DecimalValue... fields) {
        // Only the array is copied, so later writes to this tuple's fields leave the caller's
        // array unchanged.
        _fields = fields.clone();
    }

    public StringBuilder appendTo(StringBuilder sb) {
        for (int i = 0; i < _fields.length; i++) {
            if (i != 0) {
                sb.append('/');
            }
            sb.append(_fields[i]);
        }
        return sb;
    }

    @Override
    public String toString() {
        // 400 is only the starting capacity.
        return appendTo(new StringBuilder(400)).toString();
    }

}
