/*
 * Packs a Day as its int day count, with Integer.MIN_VALUE marking null; reading rebuilds it
 * through Day.valueOf, which range-checks it and reuses cached instances.
 */
package com.sydatro.util;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;

import java.io.IOException;

public class DayPacker extends AbstractPacker {

    public static final DayPacker INSTANCE = new DayPacker();

    @Override
    public Object readPacked(PackedDataSource src) throws IOException, ClassNotFoundException {
        int val = src.readInt();
        // Any other count outside 1970..2100 makes Day.valueOf throw DayOutOfRangeException.
        return val == Integer.MIN_VALUE ? null : Day.valueOf(val);
    }

    @Override
    public void writePacked(PackedDataSink sink, Object obj) throws IOException {
        sink.writeInt(obj == null ? Integer.MIN_VALUE : ((Day) obj)._dayCount);
    }

}
