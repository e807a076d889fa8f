package com.sydatro.text;

import com.sydatro.locks.PrimaryKey;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formatter for PrimaryKey objects that merely reflects the entity's
 * "minor" lock order id value.  See
 * {@link #format(Object, StringBuffer, FieldPosition)}.
 */
public class PrimaryKeyFormat extends Format {

    /**
     * Formats stringified PrimaryKey objects as just the entity's "minor"
     * lock order id.
     */
    public static final PrimaryKeyFormat MINOR_ONLY = new PrimaryKeyFormat();

    // prevent others from instantiating
    private PrimaryKeyFormat() {}

    /**
     * Append a representation of the specified PrimaryKey object to
     * the specified {@link StringBuffer}, where the output is the
     * entity's "minor" lock order value.
     * @param obj PrimaryKey object to format
     * @param output sink for the formatted output
     * @param ignored unsupported FieldPosition argument
     * @return <code>output</code> after appending the object's "minor" key value.
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer output, FieldPosition ignored) {
        // Any other object type throws ClassCastException. The FieldPosition is neither read nor
        // updated.
        PrimaryKey pk = (PrimaryKey)obj;
        return output.append(pk.getLockOrderMinor());
    }

    /** Not implemented; throws UnsupportedOperationException */
    @Override
    public Object parseObject(String str, ParsePosition pos) {
        // The output holds only the minor lock order id, so parsing is not offered. This also
        // makes the inherited parseObject(String) throw.
        throw new UnsupportedOperationException();
    }

}
