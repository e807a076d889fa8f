/*
 * Packs a Currency as one int, its slot, and unpacks that int back into the shared instance from
 * Currency.getForSlot.
 */
package com.sydatro.util;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;

import java.io.IOException;

public class CurrencyPacker extends AbstractPacker
{
    public static final CurrencyPacker INSTANCE = new CurrencyPacker();

    @Override
    public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException
    {
        final int packed=in.readInt();
        // -3456 marks a null currency
        if (packed==-3456) {
            return null;
        }
        // The range check keeps getForSlot inside its instance array; a slot of -1 from an
        // uninitialised Currency is rejected here too.
        if (packed < 0 || packed >= Currency.NUM_CURRENCY_SLOTS) {
            throw new IOException("invalid currency slot " + packed);
        }
        return Currency.getForSlot(packed);
    }

    @Override
    public void writePacked(PackedDataSink out, Object value) throws IOException
    {
        // Any non-null value must be a Currency, or the cast throws ClassCastException.
        out.writeInt(value == null ? -3456 : ((Currency) value).getSlot());
    }
    
    @Override
    public boolean mergesSharedRefs()
    {
        return true;
    }
}
