/*
 * Holds one shared packer per boxed primitive type, each reading and writing a single fixed-width
 * value. Every packer except BooleanPacker reserves one value as a null marker and a second as an
 * escape. A real value equal to either is written escaped and restored on read, so null and every
 * real value stay distinguishable. BooleanPacker uses the tristate byte instead and reports
 * mergesSharedRefs, so readSharedRef passes it the stream with no slot number.
 */
package com.sydatro.nio;

import java.io.IOException;

public class PrimitiveWrapperPacker {
    /**
     * The packers keep no instance state, so one instance of each serves every stream.
     */
    public static final BooleanPacker BOOLEAN_PACKER = new BooleanPacker();
    public static final BytePacker BYTE_PACKER = new BytePacker();
    public static final ShortPacker SHORT_PACKER = new ShortPacker();
    public static final CharacterPacker CHARACTER_PACKER = new CharacterPacker();
    public static final IntegerPacker INTEGER_PACKER = new IntegerPacker();
    public static final FloatPacker FLOAT_PACKER = new FloatPacker();
    public static final LongPacker LONG_PACKER = new LongPacker();
    public static final DoublePacker DOUBLE_PACKER = new DoublePacker();

    public final static class BooleanPacker extends AbstractPacker {
        public Object readPacked(PackedDataSource dataSource) throws IOException {
            return dataSource.readTristate();
        }

        public void writePacked(PackedDataSink dataSink, Object obj) throws IOException {
            Boolean booleanObj = (Boolean)obj;
            dataSink.writeTristate(booleanObj);
        }

        /**
         * True makes readSharedRef skip the slot int and call readPacked directly.
         */
        public boolean mergesSharedRefs() {
            return true;
        }
    }

    public final static class BytePacker extends AbstractPacker {
        /**
         * A byte has no room for a flag, so an escaped byte is written as ESCAPE followed by the
         * raw value: -76 becomes -76, -76 and -77 becomes -76, -77, while any other byte takes one
         * byte.
         */
        private static final byte ESCAPE = (byte)-76;
        private static final byte ENCODED_NULL = (byte)-77;

        public Object readPacked(PackedDataSource dataSource) throws IOException {
            byte result = dataSource.readByte();
            if (result == ENCODED_NULL) {
                return null;
            }
            // The byte after ESCAPE is taken as the value as is, even when it equals ENCODED_NULL.
            if (result == ESCAPE) {
                result = dataSource.readByte();
            }
            return result;
        }

        public void writePacked(PackedDataSink dataSink, Object obj) throws IOException {
            if (obj == null) {
                dataSink.writeByte(ENCODED_NULL);
            }
            else {
                // The cast throws ClassCastException for anything that is not a Byte.
                byte value = (Byte)obj;
                if (value == ESCAPE || value == ENCODED_NULL) {
                    dataSink.writeByte(ESCAPE);
                }
                dataSink.writeByte(value);
            }
        }
    }

    public final static class ShortPacker extends AbstractPacker {
        /**
         * Both sides go through ensure(2) with getShort and putShort, so each value takes exactly
         * two bytes in the buffer's byte order.
         */
        private static final short ESCAPE = (short)17924;
        private static final short ENCODED_NULL = (short)17923;


        public Object readPacked(PackedDataSource dataSource) throws IOException {
            short result = dataSource.ensure(2).getShort();
            if (result == ENCODED_NULL) {
                return null;
            }
            // Only two values are ever escaped, so a boolean after ESCAPE picks between them: true
            // restores ENCODED_NULL, false keeps ESCAPE.
            if (result == ESCAPE) {
                if (dataSource.readBoolean()) {
                    result = ENCODED_NULL;
                }
            }
            return result;
        }

        public void writePacked(PackedDataSink dataSink, Object result) throws IOException {
            if (result == null) {
                dataSink.ensure(2).putShort(ENCODED_NULL);
            }
            else {
                short value = (Short)result;
                // E.g. 17923 is written as 17924 then true, 17924 as 17924 then false, and null as
                // the single short 17923.
                if (value == ESCAPE || value == ENCODED_NULL) {
                    dataSink.ensure(2).putShort(ESCAPE);
                    // true marks an escaped ENCODED_NULL, false an escaped ESCAPE
                    dataSink.writeBoolean(value != ESCAPE);
                }
                else {
                    dataSink.ensure(2).putShort(value);
                }
            }
        }
    }

    public final static class CharacterPacker extends AbstractPacker {
        private static final char ESCAPE = (char)17926;
        private static final char ENCODED_NULL = (char)17925;


        public Object readPacked(PackedDataSource dataSource) throws IOException {
            char result = dataSource.readChar();
            if (result == ENCODED_NULL) {
                return null;
            }
            if (result == ESCAPE) {
                if (dataSource.readBoolean()) {
                    result = ENCODED_NULL;
                }
            }
            return result;
        }

        public void writePacked(PackedDataSink dataSink, Object result) throws IOException {
            if (result == null) {
                dataSink.writeChar(ENCODED_NULL);
            }
            else {
                char value = (Character)result;
                // Same escape scheme as ShortPacker, on a two-byte char.
                if (value == ESCAPE || value == ENCODED_NULL) {
                    dataSink.writeChar(ESCAPE);
                    dataSink.writeBoolean(value != ESCAPE);
                }
                else {
                    dataSink.writeChar(value);
                }
            }
        }
    }

    public final static class IntegerPacker extends AbstractPacker {
        private static final int ESCAPE = 17928;
        private static final int ENCODED_NULL = 17927;


        public Object readPacked(PackedDataSource dataSource) throws IOException {
            int result = dataSource.readInt();
            if (result == ENCODED_NULL) {
                return null;
            }
            if (result == ESCAPE) {
                // E.g. reading 17928 followed by true yields 17927, while a bare 17927 is null.
                if (dataSource.readBoolean()) {
                    result = ENCODED_NULL;
                }
            }
            return result;
        }

        public void writePacked(PackedDataSink dataSink, Object resultObj) throws IOException {
            if (resultObj == null) {
                dataSink.writeInt(ENCODED_NULL);
            }
            else {
                int value = (Integer)resultObj;
                if (value == ESCAPE || value == ENCODED_NULL) {
                    dataSink.writeInt(ESCAPE);
                    dataSink.writeBoolean(value != ESCAPE);
                }
                else {
                    dataSink.writeInt(value);
                }
            }
        }
    }

    public final static class FloatPacker extends AbstractPacker {
        private static final float ESCAPE = 0.42343F;
        private static final float ENCODED_NULL = 0.42342F;


        public Object readPacked(PackedDataSource dataSource) throws IOException {
            float result = dataSource.ensure(4).getFloat();
            // Sentinels are compared with ==, so NaN never matches and passes through unescaped.
            if (result == ENCODED_NULL) {
                return null;
            }
            if (result == ESCAPE) {
                if (dataSource.readBoolean()) {
                    result = ENCODED_NULL;
                }
            }
            return result;
        }

        public void writePacked(PackedDataSink dataSink, Object result) throws IOException {
            if (result == null) {
                dataSink.ensure(4).putFloat(ENCODED_NULL);
            }
            else {
                float value = (Float)result;
                // Only values exactly equal to the float constants are escaped; any other float is
                // written as is in four bytes.
                if (value == ESCAPE || value == ENCODED_NULL) {
                    dataSink.ensure(4).putFloat(ESCAPE);
                    dataSink.writeBoolean(value != ESCAPE);
                }
                else {
                    dataSink.ensure(4).putFloat(value);
                }
            }
        }
    }

    public final static class LongPacker extends AbstractPacker {
        private static final long ESCAPE = 17930L;
        private static final long ENCODED_NULL = 17929L;


        public Object readPacked(PackedDataSource dataSource) throws IOException {
            long result = dataSource.readLong();
            if (result == ENCODED_NULL) {
                return null;
            }
            // Same scheme on eight bytes: ESCAPE plus true means ENCODED_NULL, and ESCAPE plus
            // false means ESCAPE itself.
            if (result == ESCAPE) {
                if (dataSource.readBoolean()) {
                    result = ENCODED_NULL;
                }
            }
            return result;
        }

        public void writePacked(PackedDataSink dataSink, Object resultObj) throws IOException {
            if (resultObj == null) {
                dataSink.writeLong(ENCODED_NULL);
            }
            else {
                long value = (Long)resultObj;
                if (value == ESCAPE || value == ENCODED_NULL) {
                    dataSink.writeLong(ESCAPE);
                    dataSink.writeBoolean(value != ESCAPE);
                }
                else {
                    dataSink.writeLong(value);
                }
            }
        }
    }

    public final static class DoublePacker extends AbstractPacker {
        private static final double ESCAPE = 0.17926D;
        private static final double ENCODED_NULL = 0.17925D;


        public Object readPacked(PackedDataSource dataSource) throws IOException {
            double result = dataSource.ensure(8).getDouble();
            // As in FloatPacker, NaN never equals a sentinel, so it is always written unescaped.
            if (result == ENCODED_NULL) {
                return null;
            }
            if (result == ESCAPE) {
                if (dataSource.readBoolean()) {
                    result = ENCODED_NULL;
                }
            }
            return result;
        }

        public void writePacked(PackedDataSink dataSink, Object result) throws IOException {
            if (result == null) {
                dataSink.ensure(8).putDouble(ENCODED_NULL);
            }
            else {
                double value = (Double)result;
                if (value == ESCAPE || value == ENCODED_NULL) {
                    dataSink.ensure(8).putDouble(ESCAPE);
                    dataSink.writeBoolean(value != ESCAPE);
                }
                else {
                    dataSink.ensure(8).putDouble(value);
                }
            }
        }
    }
}
