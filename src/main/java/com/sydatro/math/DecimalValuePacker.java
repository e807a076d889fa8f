package com.sydatro.math;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

/**
 * Packs DecimalValue objects into PDS format.  Objects of this class are
 * immutable and may safely be used globally.
 *
 * Objects of this class pack a DecimalValue in a way that minimizes
 * storage by eliminating zero values of whole and fraction fields and a
 * null units field.  All packed values are preceded by a byte containing
 * flags that describe the remaining fields, if any.
 */
public class DecimalValuePacker extends AbstractPacker {

    /**
     * The instance of this class that should be used normally.
     */
    public static final DecimalValuePacker INSTANCE = new DecimalValuePacker();

    /**
     * Control byte written for a null value.
     */
    private final static byte NULL_VALUE         = 1;

    /**
     * Value of the whole-part bits indicating the whole-unit part of the
     * value is zero and omitted.
     */
    private final static byte ZERO_WHOLE        = 2;

    /**
     * Value of the whole-part bits indicating the whole-unit part of the
     * value fits in an int and is written as four bytes.  Also serves as
     * the mask for the whole-part bits.
     */
    private final static byte SMALL_WHOLE       = 6;

    /**
     * Indicates the fraction value is zero.
     */
    private final static byte ZERO_FRACTION     = 0x8;

    /**
     * Indicates the units value is null.
     */
    private final static byte NULL_UNITS        = 0x10;

    /**
     * Reads a control byte followed by the fields it announces:
     *
     * | Value        | Format | Description
     * +==============+========+============
     * |{varies}      |byte    | Control byte
     * +--------------+--------+------------
     * |{varies}      |int     | Whole part of value (only if it fits in an int and is non-zero)
     * +--------------+--------+------------
     * |{varies}      |long    | Whole part of value (only if it does not fit in an int)
     * +--------------+--------+------------
     * |{varies}      |int     | Fraction part of value (absent if zero)
     * +--------------+--------+------------
     * |{varies}      |packable| Units part of value (absent if null)
     * +--------------+--------+------------
     *
     * The whole-part bits (mask 6) are 2 for a zero whole part, 6 for a
     * whole part written as an int and 0 for one written as a long; any
     * other value is rejected as corrupt.
     *
     * A control byte of 1 stands for a null value.
     */
    @Override
    public Object readPacked(PackedDataSource src) throws IOException, ClassNotFoundException {
        // Words
        long whole;
        int fraction;
        Units units;

        // Flags
        int ctrl;
        // Thirteen bytes is the largest fixed part: one control byte, an eight-byte long whole
        // part and a four-byte fraction. The units follow through the shared-reference stream.
        ByteBuffer bb = src.ensure(13);
        // This is tested before the whole-part bits because a control byte of 1 has those bits at
        // 0, which would otherwise mean a long whole part. The writer never sets bit 0 for a
        // non-null value.
        if((ctrl = bb.get()) == NULL_VALUE) {
            return null;
        }

        // Masking with 6 leaves 0, 2, 4 or 6. Only 4 has no meaning and is rejected.
        switch(ctrl & SMALL_WHOLE) {
            case ZERO_WHOLE:
                whole = 0L;
                break;
            case SMALL_WHOLE:
                whole = bb.getInt();
                break;
            case 0:
                whole = bb.getLong();
                break;
            default:
                throw new StreamCorruptedException();
        }
        // Fields must be read in the same order writePacked writes them: whole, fraction, units.
        fraction = (ZERO_FRACTION & ctrl) != 0 ? 0 : bb.getInt();
        units = (NULL_UNITS & ctrl) != 0 ? null : (Units)src.readSharedRef(Units.PACKER);

        return new DecimalValue(whole, fraction, units);
    }

    /**
     * Considers all fields when writing, but only writes fields that are
     * non-zero/non-null.
     */
    @Override
    public void writePacked(PackedDataSink sink, Object data) throws IOException {
        byte flags = 0;
        // Space is reserved before the null test, so a null value costs exactly one byte.
        ByteBuffer bb = sink.ensure(13);

        if(data == null) {
            bb.put(NULL_VALUE);
            return;
        }

        DecimalValue v = (DecimalValue)data;
        final long whole = v.whole;
        int i;
        final int fraction = v.fraction;
        final Units units = v.units;

        // The whole part fits in an int only if it survives the cast unchanged. For example,
        // 3000000000 casts to -1294967296, so it stays a long and its whole-part bits stay 0.
        i = (int)whole;
        if(whole == i) {
            flags = i != 0 ? SMALL_WHOLE : ZERO_WHOLE;
        }

        // The flag bits do not overlap, so adding them is the same as OR-ing them.
        if(fraction == 0) flags += ZERO_FRACTION;
        if(units == null) flags += NULL_UNITS;

        bb.put(flags);

        // Write out whole value as four bytes if it fits in an int (nothing
        // if it is zero), as eight bytes if it doesn't.
        if((flags & SMALL_WHOLE) != 0) {
            if(i != 0) bb.putInt(i);
        } else {
            bb.putLong(whole);
        }

        if(fraction != 0) {
            bb.putInt(fraction);
        }
        if(units != null) {
            sink.writeSharedRef(Units.PACKER, units);
        }
    }
}
