/*
 * Converts numbers and strings to and from a compact variable-length byte format, in one version
 * for byte arrays and one for each stream type: DataInput/DataOutput, InputStream/OutputStream,
 * Object streams, and the PackedDataSource/PackedDataSink types. Within a group, the encode,
 * write, read and size methods must agree byte for byte, so a change to the layout in one of them
 * has to be made in all of them. Raw blocks are read through readFully, which checks every length
 * against the shared maxByteArrayReadSize limit. The rest passes object and Throwable transport to
 * the serialization helpers, and adds a small base64 encoder and decoder that use ByteBuffers.
 */
package com.sydatro.util;

import com.sydatro.nio.ByteBufferDataSink;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.StreamCorruptedException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IOUtil {

    /**
     * Private so the class is only used through its static methods.
     */
    private IOUtil() {}

    /**
     * Global limit shared by every caller of checkByteArrayReadSize, and so by every readFully and
     * by readPackedString when it reads a raw block; the default puts no practical cap on sizes.
     */
    private static int maxByteArrayReadSize = Integer.MAX_VALUE;


    static public int getMaxByteArrayReadSize() {
        return maxByteArrayReadSize;
    }

    /**
     * Only positive limits are accepted, so the halving in checkByteArrayReadSize never yields a
     * negative threshold.
     */
    static public void setMaxByteArrayReadSize(int maxByteArrayReadSize) {
        if (maxByteArrayReadSize <= 0)
            throw new IllegalArgumentException("maxReadSize must be positive");
        IOUtil.maxByteArrayReadSize = maxByteArrayReadSize;
    }


    /**
     * Rejects negative sizes and sizes above the limit with StreamCorruptedException, and only
     * prints a warning for sizes above half the limit. For example, with a limit of 1000, a size
     * of 600 prints a warning, 1001 throws, and 500 passes silently.
     */
    public static void checkByteArrayReadSize(int size) throws StreamCorruptedException {
        if (size < 0)
            throw new StreamCorruptedException("negative packet size");
        final int halfLimit = maxByteArrayReadSize >> 1;
        if (size > halfLimit) {
            if (size > maxByteArrayReadSize)
                throw new StreamCorruptedException(
                        "maxByteArrayReadSize exceeded" +
                                ", attempt to read " + size + " bytes");
            System.err.println("WARNING: read large packet of " + size + " bytes" +
                    ", failures will occur above " + maxByteArrayReadSize + " bytes");
        }
    }


    /**
     * Signed packed layout: each byte before the last carries 7 low-order bits with bit 7 clear,
     * and the last byte has bit 7 set with a 7-bit two's-complement value on top. off is a
     * one-element cursor that is moved past the bytes consumed, so calls can be chained over one
     * array.
     */
    public static int decodePackedInt(byte[] b, int[] off) {
        int v = 0;
        for (int s = 0; true; s += 7) {
            byte x = b[off[0]++];
            if ((x & 0x80) != 0) {
                // Shifting left one place and then right as a byte sign-extends bit 6 of the final
                // group. For 0xFF, (byte)0xFE is -2, and shifting right gives -1, so a single byte
                // 0xFF decodes to -1.
                v |= (byte) (x << 1) >> 1 << s;
                return v;
            }
            v |= x << s;
        }
    }

    /**
     * Same decoding as decodePackedInt, with bytes taken from a DataInput, which throws
     * EOFException when the input ends.
     */
    public static int readPackedInt(DataInput in) throws IOException {
        int v = 0;
        for (int s = 0; true; s += 7) {
            int c = in.readUnsignedByte();
            if ((c & 0x80) != 0) {
                v |= (byte) (c << 1) >> 1 << s;
                return v;
            }
            v |= c << s;
        }
    }

    /**
     * read() returns -1 at end of input, and -1 has bit 7 set, so the end-of-input check only
     * needs to sit inside the final-byte branch.
     */
    public static int readPackedInt(InputStream in) throws IOException {
        int v = 0;
        for (int s = 0; true; s += 7) {
            int c = in.read();
            if ((c & 0x80) != 0) {
                if (c == -1) throw new EOFException();
                v |= (byte) (c << 1) >> 1 << s;
                return v;
            }
            v |= c << s;
        }
    }

    public static int readPackedInt(java.io.ObjectInputStream in) throws IOException {
        return readPackedInt((InputStream) in);
    }

    /**
     * Emits 7-bit groups, least significant first, until the rest fits into a signed 7-bit value
     * in [-64, 63], then marks that last byte with 0x80 and returns the byte count. For 100: 0x64
     * is written, the shift leaves 0, and 0x80 is written, giving 2 bytes.
     */
    public static int encodePackedInt(byte[] b, int off, int val) {
        int soff = off;
        while (true) {
            // Shifting by >> keeps the sign, so negative values always end at -1 and then stop, in
            // the same way positive values end at 0.
            if (val < 64 && val >= -64) {
                b[off++] = (byte) (val | 0x80);
                return off - soff;
            }
            // A byte with bit 7 clear tells the reader that more bytes follow.
            b[off++] = (byte) (val & 0x7f);
            val >>= 7;
        }
    }

    public static void writePackedInt(DataOutput out, int val) throws IOException {
        while (true) {
            if (val < 64 && val >= -64) {
                out.writeByte(val | 0x80);
                return;
            }
            out.writeByte(val & 0x7f);
            val >>= 7;
        }
    }

    public static void writePackedInt(OutputStream out, int val) throws IOException {
        while (true) {
            if (val < 64 && val >= -64) {
                out.write(val | 0x80);
                return;
            }
            out.write(val & 0x7f);
            val >>= 7;
        }
    }

    public static void writePackedInt(java.io.ObjectOutputStream out, int val) throws IOException {
        writePackedInt((DataOutput) out, val);
    }

    /**
     * Gives the byte count of encodePackedInt without writing anything. The thresholds are 2^6,
     * 2^13, 2^20 and 2^27, one for each added 7-bit group.
     */
    public static int getPackedIntSize(int val) {
        if (val < 0) {
            // ~val maps -1..-64 onto 0..63, matching the [-64, 63] range of the final byte, so -65
            // becomes 64 and needs 2 bytes.
            val = ~val;
        }
        if (val < 64) return 1;
        else if (val < 8192) return 2;
        else if (val < 1048576) return 3;
        else if (val < 134217728) return 4;
        else return 5;
    }


    /**
     * Unsigned packed layout: every byte holds 7 value bits, and the byte with bit 7 set is the
     * last. The final group is not sign-extended, so 0x2C then 0x82 decodes as 44 + (2 << 7) =
     * 300.
     */
    public static int decodePackedUnsignedInt(byte[] b, int[] off) {
        int v = 0;
        for (int s = 0; true; s += 7) {
            byte x = b[off[0]++];
            v |= (x & 0x7f) << s;
            if ((x & 0x80) != 0) {
                return v;
            }
        }
    }

    public static int readPackedUnsignedInt(DataInput in) throws IOException {
        int v = 0;
        for (int s = 0; true; s += 7) {
            int c = in.readUnsignedByte();
            v |= (c & 0x7f) << s;
            if ((c & 0x80) != 0) {
                return v;
            }
        }
    }

    /**
     * The source's readByte signals the end of its data with BufferUnderflowException, which is
     * turned into EOFException so callers see the same exception as with the stream versions.
     */
    public static int readPackedUnsignedInt(PackedDataSource in) throws IOException {
        try {
            int v = 0;
            for (int s = 0; true; s += 7) {
                byte x = in.readByte();
                v |= (x & 0x7f) << s;
                if ((x & 0x80) != 0) {
                    return v;
                }
            }
        } catch (BufferUnderflowException ex) {
            throw new EOFException("end of input");
        }
    }

    /**
     * Unlike the signed version, -1 must be checked before masking, because (c & 0x7f) would
     * otherwise fold the end-of-input marker into the value.
     */
    public static int readPackedUnsignedInt(InputStream in) throws IOException {
        int v = 0;
        for (int s = 0; true; s += 7) {
            int c = in.read();
            if (c == -1) throw new EOFException();
            v |= (c & 0x7f) << s;
            if ((c & 0x80) != 0) {
                return v;
            }
        }
    }

    public static int readPackedUnsignedInt(java.io.ObjectInputStream in) throws IOException {
        return readPackedUnsignedInt((InputStream) in);
    }

    /**
     * Writes groups until no bits above the low 7 remain. >>> shifts in zeros, so a negative int
     * is written as a 32-bit unsigned value in 5 bytes.
     */
    public static int encodePackedUnsignedInt(byte[] b, int off, int val) {
        int soff = off;
        while (true) {
            if ((val & ~0x7f) == 0) {
                b[off++] = (byte) (val | 0x80);
                return off - soff;
            }
            b[off++] = (byte) (val & 0x7f);
            val >>>= 7;
        }
    }

    public static void writePackedUnsignedInt(DataOutput out, int val) throws IOException {
        while (true) {
            if ((val & ~0x7f) == 0) {
                out.writeByte(val | 0x80);
                return;
            }
            out.writeByte(val & 0x7f);
            val >>>= 7;
        }
    }

    public static void writePackedUnsignedInt(OutputStream out, int val) throws IOException {
        while (true) {
            if ((val & ~0x7f) == 0) {
                out.write(val | 0x80);
                return;
            }
            out.write(val & 0x7f);
            val >>>= 7;
        }
    }

    public static void writePackedUnsignedInt(PackedDataSink out, int val) throws IOException {
        while (true) {
            if ((val & ~0x7f) == 0) {
                out.writeByte((byte) (val | 0x80));
                return;
            }
            out.writeByte((byte) (val & 0x7f));
            val >>>= 7;
        }
    }

    public static void writePackedUnsignedInt(java.io.ObjectOutputStream out, int val) throws IOException {
        writePackedUnsignedInt((DataOutput) out, val);
    }

    /**
     * Negative values have their top bit set and always take the full 5 bytes; the other
     * thresholds are 2^7, 2^14, 2^21 and 2^28.
     */
    public static int getPackedUnsignedIntSize(int val) {
        if (val < 0) {
            return 5;
        }
        if (val < 128) return 1;
        else if (val < 16384) return 2;
        else if (val < 2097152) return 3;
        else if (val < 268435456) return 4;
        else return 5;
    }


    /**
     * Decodes as a signed int and keeps the low 16 bits, so the short writers, which widen through
     * writePackedInt, read back unchanged.
     */
    public static short readPackedShort(DataInput in) throws IOException {
        return (short) readPackedInt(in);
    }

    public static short readPackedShort(InputStream in) throws IOException {
        return (short) readPackedInt(in);
    }

    public static short readPackedShort(java.io.ObjectInputStream in) throws IOException {
        return readPackedShort((InputStream) in);
    }

    /**
     * Chars use the unsigned layout, because a char value is never negative.
     */
    public static char readPackedChar(DataInput in) throws IOException {
        return (char) readPackedUnsignedInt(in);
    }

    public static char readPackedChar(InputStream in) throws IOException {
        return (char) readPackedUnsignedInt(in);
    }

    public static char readPackedChar(java.io.ObjectInputStream in) throws IOException {
        return readPackedChar((InputStream) in);
    }

    public static int encodePackedShort(byte[] b, int off, short val) {
        return encodePackedInt(b, off, val);
    }

    public static void writePackedShort(DataOutput out, short val) throws IOException {
        writePackedInt(out, val);
    }

    public static void writePackedShort(OutputStream out, short val) throws IOException {
        writePackedInt(out, val);
    }

    public static void writePackedShort(java.io.ObjectOutputStream out, short val) throws IOException {
        writePackedShort((DataOutput) out, val);
    }

    public static void writePackedChar(DataOutput out, char val) throws IOException {
        writePackedUnsignedInt(out, val & 0xffff);
    }

    public static void writePackedChar(OutputStream out, char val) throws IOException {
        writePackedUnsignedInt(out, val & 0xffff);
    }

    public static void writePackedChar(java.io.ObjectOutputStream out, char val) throws IOException {
        writePackedChar((DataOutput) out, val);
    }

    public static int getPackedShortSize(short val) {
        return getPackedIntSize(val);
    }


    public static short readPackedUnsignedShort(DataInput in) throws IOException {
        return (short) readPackedUnsignedInt(in);
    }

    public static short readPackedUnsignedShort(InputStream in) throws IOException {
        return (short) readPackedUnsignedInt(in);
    }

    public static short readPackedUnsignedShort(java.io.ObjectInputStream in) throws IOException {
        return readPackedUnsignedShort((InputStream) in);
    }

    public static int encodePackedUnsignedShort(byte[] b, int off, short val) {
        return encodePackedInt(b, off, val & 0xffff);
    }

    public static void writePackedUnsignedShort(DataOutput out, short val) throws IOException {
        writePackedUnsignedInt(out, val & 0xffff);
    }

    public static void writePackedUnsignedShort(OutputStream out, short val) throws IOException {
        writePackedUnsignedInt(out, val & 0xffff);
    }

    public static void writePackedUnsignedShort(java.io.ObjectOutputStream out, short val) throws IOException {
        writePackedUnsignedShort((DataOutput) out, val);
    }

    public static int getPackedUnsignedShortSize(short val) {
        return getPackedIntSize(val & 0xffff);
    }


    /**
     * Same layout as readPackedInt with long arithmetic, so groups beyond bit 31 are kept; the
     * 10th byte brings s to 63.
     */
    public static long readPackedLong(DataInput in) throws IOException {
        long v = 0;
        for (int s = 0; true; s += 7) {
            int c = in.readUnsignedByte();
            if ((c & 0x80) != 0) {
                // The cast to long comes after the byte cast, so the sign extension of the final
                // group reaches all 64 bits.
                v |= (long) (byte) (c << 1) >> 1 << s;
                return v;
            }
            v |= (long) c << s;
        }
    }

    public static long readPackedLong(InputStream in) throws IOException {
        long v = 0;
        for (int s = 0; true; s += 7) {
            int c = in.read();
            if ((c & 0x80) != 0) {
                if (c == -1) throw new EOFException();
                v |= (long) (byte) (c << 1) >> 1 << s;
                return v;
            }
            v |= (long) c << s;
        }
    }

    public static long readPackedLong(ObjectInputStream in) throws IOException {
        return readPackedLong((InputStream) in);
    }

    /**
     * Same algorithm as encodePackedInt over 64 bits. The int cast only affects the low 7 bits
     * that get stored, so it does not lose data.
     */
    public static int encodePackedLong(byte[] b, int off, long val) {
        int soff = off;
        while (true) {
            if (val < 64 && val >= -64) {
                b[off++] = (byte) ((int) val | 0x80);
                return off - soff;
            }
            b[off++] = (byte) ((int) val & 0x7f);
            val >>= 7;
        }
    }

    public static void writePackedLong(DataOutput out, long val) throws IOException {
        // 10 bytes is the largest size getPackedLongSize returns, so one encode always fits before
        // the single write call.
        byte[] buffer = new byte[10];
        out.write(buffer, 0, encodePackedLong(buffer, 0, val));
    }

    public static void writePackedLong(OutputStream out, long val) throws IOException {
        byte[] buffer = new byte[10];
        out.write(buffer, 0, encodePackedLong(buffer, 0, val));
    }

    public static void writePackedLong(java.io.ObjectOutputStream out, long val) throws IOException {
        writePackedLong((DataOutput) out, val);
    }

    /**
     * Each step adds 7 bits, from 2^6 up to 2^62. Values whose ones' complement is 2^62 or more
     * need the 10th byte.
     */
    public static int getPackedLongSize(long val) {
        if (val < 0) {
            val = ~val;
        }
        if (val < 64) return 1;
        else if (val < 8192) return 2;
        else if (val < 1048576) return 3;
        else if (val < 134217728) return 4;
        else if (val < 17179869184L) return 5;
        else if (val < 2199023255552L) return 6;
        else if (val < 281474976710656L) return 7;
        else if (val < 36028797018963968L) return 8;
        else if (val < 4611686018427387904L) return 9;
        else return 10;
    }


    /**
     * The sign of the leading packed length chooses the layout: a non-negative length is followed
     * by that many unsigned-packed chars, and a negative length by that many raw 2-byte chars.
     */
    public static String readPackedString(DataInput in) throws IOException {
        int len = readPackedInt(in);
        char[] ca;
        // A negative length marks the raw form that encodePackedString falls back to.
        if (len < 0) {
            len = -len;
            // Limits the count so 2 * len stays within int range before readFully checks it
            // against maxByteArrayReadSize.
            if (len >= 1073741823) throw new StreamCorruptedException();
            ByteBuffer bb = readFully(in, 2 * len);
            ca = new char[len];
            for (int i = 0; i < len; i++) {
                // The high byte comes first. Single-byte get() calls ignore the little-endian
                // order set by readFully, so bytes 0x4E 0x2D give the char 0x4E2D.
                ca[i] = (char) ((((int) bb.get() & 0xff) << 8) | ((int) bb.get() & 0xff));
            }
        } else {
            // In this branch each char is one unsigned packed value, and the upper bits beyond 16
            // are dropped by the cast.
            ca = new char[len];
            for (int i = 0; i < len; i++) {
                int c = readPackedUnsignedInt(in);
                ca[i] = (char) c;
            }
        }
        return new String(ca);
    }

    public static String readPackedString(InputStream in) throws IOException {
        int len = readPackedInt(in);
        char[] ca;
        if (len < 0) {
            len = -len;
            if (len >= 1073741823) throw new StreamCorruptedException();
            ByteBuffer bb = readFully(in, 2 * len);
            ca = new char[len];
            for (int i = 0; i < len; i++) {
                ca[i] = (char) ((((int) bb.get() & 0xff) << 8) | ((int) bb.get() & 0xff));
            }
        } else {
            ca = new char[len];
            for (int i = 0; i < len; i++) {
                int c = readPackedUnsignedInt(in);
                ca[i] = (char) c;
            }
        }
        return new String(ca);
    }

    public static String readPackedString(ObjectInputStream in) throws IOException {
        return readPackedString((InputStream) in);
    }

    /**
     * Writes the length and then each char in unsigned packed form. If those bytes reach 2 bytes
     * per char, it rewrites from the start with a negated length and raw big-endian chars. "ab"
     * becomes 0x82 0x61 0xE1? No: 'a' is 97, written as 0xE1, so "ab" is 3 bytes. A single char
     * 0x4E2D would pack to 3 bytes, which reaches 2, so it becomes 0xFF 0x4E 0x2D. An empty string
     * is just 0x80.
     */
    public static int encodePackedString(byte[] b, int off, String val) {
        int len = val.length();
        int soff = off;
        // The length uses the signed layout so that its sign can mark the raw fallback for
        // readPackedString.
        off += IOUtil.encodePackedInt(b, off, len);
        int ooff = off;
        for (int i = 0; i < len; i++) {
            off += IOUtil.encodePackedUnsignedInt(b, off, val.charAt(i));
            // The check runs after every char, so packing stops at most 2 bytes past 2 * len. With
            // up to 5 length bytes, the output stays within the 7 + 2 * length buffers the writers
            // allocate.
            if (off - ooff >= 2 * len) {
                // Fallback to uncompressed form; the negative length may take fewer bytes
                off = soff + encodePackedInt(b, soff, -len);
                // Reuses i from the outer loop; the break after this loop ends the outer one, so
                // the packed chars written earlier are fully overwritten.
                for (i = 0; i < len; i++) {
                    char c = val.charAt(i);
                    b[off++] = (byte) (c >>> 8);
                    b[off++] = (byte) (c >>> 0);
                }
                break;
            }
        }
        return off - soff;
    }

    public static void writePackedString(PackedDataSink out, String s) throws IOException {
        // 7 + 2 * length is the worst case for encodePackedString, as worked out at its overflow
        // check, so the array never needs to grow.
        byte[] b = new byte[7 + 2 * s.length()];
        out.writeFully(b, 0, encodePackedString(b, 0, s));
    }

    public static void writePackedString(DataOutput out, String s) throws IOException {
        byte[] b = new byte[7 + 2 * s.length()];
        out.write(b, 0, encodePackedString(b, 0, s));
    }

    public static void writePackedString(OutputStream out, String s) throws IOException {
        byte[] b = new byte[7 + 2 * s.length()];
        out.write(b, 0, encodePackedString(b, 0, s));
    }

    public static void writePackedString(java.io.ObjectOutputStream out, String s) throws IOException {
        writePackedString((DataOutput) out, s);
    }

    /**
     * Caps the char bytes at 2 * length, as the encoder does. The length is sized as positive, and
     * a negated length never takes more bytes, so the result is never below the encoded size; at
     * length 64 it is one byte above it.
     */
    public static int getPackedStringSize(String s) {
        int sz = 0;
        int strLen = s.length();
        for (int i = 0; i < strLen; i++) {
            sz += getPackedUnsignedIntSize(s.charAt(i));
        }
        if (sz > 2 * strLen) sz = 2 * strLen;
        return sz + getPackedIntSize(strLen);
    }


    /**
     * Loops because read may return fewer bytes than asked for; it stops only when the array is
     * full and throws EOFException if the stream ends first.
     */
    private static void readFully(InputStream in, byte[] buf, int off) throws IOException {
        int len = buf.length - off;
        while (len > 0) {
            int l = in.read(buf, off, len);
            if (l < 0) throw new EOFException();
            off += l;
            len -= l;
        }
    }

    /**
     * Size is checked before the array is allocated, so an untrusted negative or oversized length
     * fails as StreamCorruptedException rather than running out of memory.
     */
    public static ByteBuffer readFully(InputStream in, int len) throws IOException {
        checkByteArrayReadSize(len);
        byte[] b = new byte[len];
        readFully(in, b, 0);
        // The returned buffer is little-endian, so multi-byte get calls read in that order, while
        // single-byte reads do not depend on it.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static ByteBuffer readFully(DataInput in, int len) throws IOException {
        checkByteArrayReadSize(len);
        byte[] b = new byte[len];
        in.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static ByteBuffer readFully(ObjectInputStream in, int len) throws IOException {
        return readFully((DataInput) in, len);
    }


    public static void setDictionary(String[] dictionary) {
        SerializationUtil.setDefaultDictionary(newDictionaryInstance(dictionary));
    }


    public static int getDictionaryMaxSlot() {
        return SerializationUtil.getDictionaryMaxSlot();
    }


    public static String getDictionaryEntry(int slot) {
        return SerializationUtil.getDictionaryEntry(slot);
    }

    public static IODictionary newDictionaryInstance(String[] dictionary) {
        return new SerializationUtil.IODictionaryImpl(dictionary);
    }


    /**
     * Looks up the protocol version when the stream implements ProtocolVersionProvider and
     * compares it as a String. The comparison is lexicographic, so "10" sorts before "9".
     */
    public static int compareToProtocolVersion(ObjectInput in, String pv) {
        if (!(in instanceof IODictionary.ProtocolVersionProvider)) {
            // A stream with no version, or a null version, returns 1, so it is treated as newer
            // than any pv being tested.
            return 1;
        }
        String s = ((IODictionary.ProtocolVersionProvider) in).getProtocolVersion();
        if (s == null) {
            return 1;
        }
        return s.compareTo(pv);
    }

    public static int compareToProtocolVersion(ObjectOutput out, String pv) {
        if (!(out instanceof IODictionary.ProtocolVersionProvider)) {
            return 1;
        }
        String s = ((IODictionary.ProtocolVersionProvider) out).getProtocolVersion();
        if (s == null) {
            return 1;
        }
        return s.compareTo(pv);
    }

    public static Object readObject(ObjectInput in) throws IOException, ClassNotFoundException {
        return SerializationUtil.readObject(in);
    }

    public static void writeObject(ObjectOutput out, Object obj) throws IOException {
        SerializationUtil.writeObject(out, obj);
    }

    public static byte[] serialize(Object obj) throws NotSerializableException {
        return Serializer.INSTANCE.serialize(obj);
    }

    public static Object deserialize(byte[] b) throws ClassNotFoundException, IOException {
        return deserialize(b, 0, b.length);
    }

    public static Object deserialize(byte[] b, int off, int len) throws ClassNotFoundException, IOException {
        return Deserializer.INSTANCE.deserialize(b, off, len);
    }

    /**
     * The Throwable goes over the wire as a byte array written as a single object, and null is
     * written for a null Throwable, so readThrowable must be paired with this method.
     */
    public static void writeThrowable(ObjectOutput out, Throwable o) throws IOException {
        byte[] ts = null;
        if (o != null) {
            ts = IOUtil.serialize(o);
        }
        writeObject(out, ts);
    }

    /**
     * Returns null when null was written. A payload that cannot be deserialized is replaced by a
     * plain Exception, so callers always get a Throwable or null.
     */
    public static Throwable readThrowable(ObjectInput in) throws IOException {
        byte[] ts = null;
        try {
            ts = (byte[]) readObject(in);
        } catch (ClassNotFoundException ex) {
            // The payload is expected to be a byte[], whose class is always present, so a
            // ClassNotFoundException here is reported as unchecked.
            throw new RuntimeException("unexpected", ex);
        }
        if (ts == null) return null;
        try {
            return (Throwable) deserialize(ts);
        } catch (Exception ex) {
            // Any failure, including a ClassCastException from a non-Throwable payload, leads to
            // this placeholder.
            return new Exception("original exception lost");
        }
    }


    /**
     * Decodes base64 in atoms of four characters into a PackedDataSink, using '=' padding to work
     * out how many bytes (1 to 3) an atom holds.
     */
    private static class BASE64Decoder {
        private static final char pem_array[] =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

        /**
         * Reverse lookup from a character code to its 6-bit value; codes outside the alphabet hold
         * -1.
         */
        private static final byte pem_convert_array[] = new byte[256];

        static {
            // Every entry is cleared first and the alphabet is written afterwards, so the 64
            // alphabet codes end up with their indices and all other codes keep the marker.
            for (int i = 0; i < 255; i++) {
                pem_convert_array[i] = -1;
            }
            for (int i = 0; i < pem_array.length; i++) {
                pem_convert_array[pem_array[i]] = (byte) i;
            }
        }

        byte decode_buffer[];

        public BASE64Decoder() {
            decode_buffer = new byte[4];
        }

        private final static int BYTES_PER_ATOM = 4;

        /**
         * rem is how many characters to take for this atom. Padding lowers it, and it then sets
         * how many bytes are written: 2 characters give 1 byte, 3 give 2, and 4 give 3.
         */
        void decodeAtom(PushbackInputStream inStream, PackedDataSink outStream, int rem) throws IOException {
            int i;
            byte a = -1;
            byte b = -1;
            byte c = -1;
            byte d = -1;

            if (rem < 2) {
                throw new IllegalStateException("BASE64Decoder: Not enough bytes for an atom.");
            }

            // CR and LF are skipped only before an atom's first character. A line break in the
            // middle of an atom would be taken as data.
            do {
                i = inStream.read();
                if (i == -1) {
                    throw new CEStreamExhausted();
                }
            }
            while (i == '\n' || i == '\r');

            decode_buffer[0] = (byte) i;
            // Only a stream that ends right after the first character is treated as exhausted
            // here; a count of 1 or more goes on to decoding.
            if (readTilFullOrEOF(inStream, decode_buffer, 1, rem - 1) == -1) {
                throw new CEStreamExhausted();
            } else {
                // Checks from the end so that "==" lowers rem to 2 and a single "=" lowers it to
                // 3. For example, "TWE=" gives rem 3.
                if (rem > 3 && decode_buffer[3] == '=')
                    rem = 3;
                if (rem > 2 && decode_buffer[2] == '=')
                    rem = 2;
                // The fall-through cases convert only the characters that carry data, so padding
                // characters are never looked up.
                switch (rem) {
                    case 4:
                        d = pem_convert_array[decode_buffer[3] & 0xff];
                        // fall through
                    case 3:
                        c = pem_convert_array[decode_buffer[2] & 0xff];
                        // fall through
                    case 2:
                        b = pem_convert_array[decode_buffer[1] & 0xff];
                        a = pem_convert_array[decode_buffer[0] & 0xff];
                        break;
                    default:
                }
                // Joins the 6-bit values into bytes. For "TWE=", a=19, b=22 and c=4 give (76 | 1)
                // = 77 and (96 | 1) = 97, which is the bytes of "Ma".
                switch (rem) {
                    case 2:
                        outStream.ensure(1).put((byte) (((a << 2) & 0xfc) | ((b >>> 4) & 3)));
                        break;
                    case 3:
                        outStream.ensure(2)
                                .put((byte) (((a << 2) & 0xfc) | ((b >>> 4) & 3)))
                                .put((byte) (((b << 4) & 0xf0) | ((c >>> 2) & 0xf)));
                        break;
                    case 4:
                        outStream.ensure(3)
                                .put((byte) (((a << 2) & 0xfc) | ((b >>> 4) & 3)))
                                .put((byte) (((b << 4) & 0xf0) | ((c >>> 2) & 0xf)))
                                .put((byte) (((c << 6) & 0xc0) | (d & 0x3f)));
                        break;
                    default:
                }
            }
        }

        /**
         * Returns -1 only when the very first read hits end of input, and otherwise returns the
         * number of bytes stored starting at writeAt.
         */
        private int readTilFullOrEOF(InputStream is, byte target[], int writeAt, int nBytes) throws IOException {
            for (int i = 0; i < nBytes; i++) {
                int b = is.read();
                if (b == -1) {
                    // Telling "nothing read" from "partly read" is what lets decodeAtom tell clean
                    // exhaustion apart from a short atom.
                    return i == 0 ? -1 : i;
                }
                target[i + writeAt] = (byte) b;
            }
            return nBytes;
        }

        /**
         * Decodes atom by atom with no fixed end. The loop only stops when decodeAtom throws
         * CEStreamExhausted at the start of an atom, and that exception is swallowed as the normal
         * end.
         */
        public void decodeBuffer(InputStream in, PackedDataSink out) throws IOException {
            PushbackInputStream inStream = new PushbackInputStream(in);
            try {
                while (true) {
                    // Each pass decodes 18 four-character atoms: 17 inside the for loop and one
                    // more when i reaches 68. Newlines are skipped per atom, so this grouping does
                    // not need to match the input's line breaks.
                    int length = 72;
                    int i;
                    for (i = 0; (i + BYTES_PER_ATOM) < length; i += BYTES_PER_ATOM) {
                        decodeAtom(inStream, out, BYTES_PER_ATOM);
                    }
                    if ((i + BYTES_PER_ATOM) == length) {
                        decodeAtom(inStream, out, BYTES_PER_ATOM);
                    } else {
                        decodeAtom(inStream, out, length - i);
                    }
                }
            } catch (CEStreamExhausted e) {
            }
        }

        /**
         * String.getBytes(int, int, byte[], int) keeps the low 8 bits of each char, which is
         * enough for the ASCII base64 alphabet.
         */
        public ByteBuffer decodeBuffer(String data) throws IOException {
            int len = data.length();
            byte[] bytes = new byte[len];
            // Base64 always decodes to fewer bytes than it has characters, so a buffer of len
            // bytes is large enough for the output.
            data.getBytes(0, len, bytes, 0);
            ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
            ByteBufferDataSink outStream = new ByteBufferDataSink(ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN), true);
            decodeBuffer(inStream, outStream);
            ByteBuffer bb = outStream.getBuffer();
            // Flipping turns the written region into the readable region, so callers see exactly
            // the decoded bytes.
            bb.flip();
            return bb;
        }

    }

    /**
     * Encodes a ByteBuffer into base64 characters three input bytes at a time, with optional line
     * breaks.
     */
    private static class BASE64Encoder {
        private static final char pem_array[] =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        /**
         * 57 input bytes make 19 atoms, or 76 output characters per line.
         */
        private static final int BYTES_PER_LINE = 57;
        private static final int BYTES_PER_ATOM = 3;

        BASE64Encoder() {
        }

        /**
         * Consumes up to three bytes from the buffer and always writes four characters, with one
         * or two '=' when only 2 or 1 bytes remain. For the bytes 77 and 97 it writes "TWE=".
         */
        void encodeAtom(OutputStream outStream, ByteBuffer oneAtom) throws IOException {
            int rem = oneAtom.remaining();
            if (rem == 1) {
                byte a = oneAtom.get();
                outStream.write(pem_array[(a >>> 2) & 0x3F]);
                outStream.write(pem_array[((a << 4) & 0x30)]);
                outStream.write('=');
                outStream.write('=');
            } else if (rem == 2) {
                byte a = oneAtom.get();
                byte b = oneAtom.get();
                outStream.write(pem_array[(a >>> 2) & 0x3F]);
                outStream.write(pem_array[((a << 4) & 0x30) + ((b >>> 4) & 0xf)]);
                outStream.write(pem_array[((b << 2) & 0x3c)]);
                outStream.write('=');
            } else {
                byte a = oneAtom.get();
                byte b = oneAtom.get();
                byte c = oneAtom.get();
                outStream.write(pem_array[(a >>> 2) & 0x3F]);
                outStream.write(pem_array[((a << 4) & 0x30) + ((b >>> 4) & 0xf)]);
                outStream.write(pem_array[((b << 2) & 0x3c) + ((c >>> 6) & 0x3)]);
                outStream.write(pem_array[c & 0x3F]);
            }
        }

        /**
         * Reads the buffer from its position to its limit and leaves it empty. n counts input
         * bytes, so a newline only ever goes between whole atoms, which the decoder then skips.
         */
        public void encode(ByteBuffer buf, OutputStream out, boolean wrap) throws IOException {
            int n = 0;
            while (buf.remaining() > 0) {
                // No newline is written after the last line or before the first one.
                if (wrap && n == BYTES_PER_LINE) { // start a new line after each full line of input bytes
                    n = 0;
                    out.write('\n');
                }
                encodeAtom(out, buf);
                n += BYTES_PER_ATOM;
            }
        }

        /**
         * The starting capacity of twice the input size is above the roughly 4/3 growth base64
         * gives, so the stream never needs to grow.
         */
        public String encode(ByteBuffer buf, boolean wrap) {
            ByteArrayOutputStream os = new ByteArrayOutputStream(2 * buf.remaining());
            try {
                encode(buf, os, wrap);
                // ISO-8859-1 turns each output byte into the char of the same code, which rebuilds
                // the ASCII alphabet exactly.
                return os.toString("8859_1");
            } catch (Exception ex) {
                throw new Error("encode internal error");
            }
        }
    }

    /**
     * Used only as the end signal for BASE64Decoder.decodeBuffer; it is caught there and never
     * escapes.
     */
    public static class CEStreamExhausted extends IOException {
    }

    public static String encodeBase64Line(ByteBuffer bb) {
        return new BASE64Encoder().encode(bb, false);
    }

    public static String encodeBase64Line(byte[] b) {
        return encodeBase64Line(ByteBuffer.wrap(b));
    }

    /**
     * Goes through the same path as decodeBase64Data, since the decoder skips CR and LF between
     * atoms either way.
     */
    public static byte[] decodeBase64Line(String s) throws IOException {
        return decodeBase64Data(s);
    }

    public static String encodeBase64Data(ByteBuffer bb, boolean wrap) {
        return new BASE64Encoder().encode(bb, wrap);
    }

    public static String encodeBase64Data(byte[] b, boolean wrap) {
        return encodeBase64Data(ByteBuffer.wrap(b), wrap);
    }

    public static ByteBuffer decodeBase64ToByteBuffer(String s) throws IOException {
        return new BASE64Decoder().decodeBuffer(s);
    }

    /**
     * Copies only the flipped, decoded region, so the array length equals the number of decoded
     * bytes.
     */
    public static byte[] decodeBase64Data(String s) throws IOException {
        ByteBuffer bb = decodeBase64ToByteBuffer(s);
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        return b;
    }

}
