/*
 * Buffers primitive values into a ByteBuffer and hands it to subclass hooks. drainImpl runs when
 * space runs short, flushImpl on flush, and closeImpl on close. drainImpl and flushImpl return the
 * buffer to keep writing into. A running count tracks every byte written across buffer swaps. Bulk
 * writers cover arrays and buffers of bytes, shorts, chars, ints and longs, writing short runs
 * element by element and longer ones through typed buffer views. writeSharedRef gives each object
 * identity an integer id, so an object repeated in the output is written in full only once.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.IdentityHashMap;

public abstract class PackedDataSink
{
    /**
     * Has zero capacity. After close, any write finds no room and goes through drain.
     */
    protected static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);
    
    private ByteBuffer _buffer;
    /**
     * Maps each object written through a back reference to its id, compared by identity. It is
     * created lazily on the first non-null shared reference. Ids start at 1, and 0 is reserved for
     * null.
     */
    private IdentityHashMap<Object, Integer> _recursiveRefs;
    /**
     * Holds the bytes handed to the hooks so far, minus the position of the current buffer at the
     * moment it was taken on. getWrittenByteCount adds the current position back.
     */
    private long _drainedByteCount;
    
    protected PackedDataSink(ByteBuffer initialBuffer)
    {
        _buffer = initialBuffer;
        // A starting buffer already at position 10 gives -10, so those 10 bytes are not counted as
        // written.
        _drainedByteCount = -_buffer.position();
    }
    
    protected abstract ByteBuffer drainImpl(ByteBuffer buffer, int minSpace)
        throws IOException;
    
    protected abstract ByteBuffer flushImpl(ByteBuffer buffer)
        throws IOException;
    
    protected abstract void closeImpl(ByteBuffer buffer)
        throws IOException;
    
    /**
     * Hand the buffered data to closeImpl and replace the buffer
     * with an empty one.
     */
    public void close()
        throws IOException
    {
        ByteBuffer buf = _buffer;
        // The empty buffer is installed before closeImpl runs, so the sink holds it even if
        // closeImpl throws.
        _buffer = EMPTY_BYTE_BUFFER;
        _drainedByteCount += buf.position();
        closeImpl(buf);
    }

    /**
     * Hand the buffered data to flushImpl and continue with the buffer
     * it returns.
     */
    public void flush()
        throws IOException
    {
        ByteBuffer buf = _buffer;
        // While the hook runs, _buffer is null, which getWrittenByteCount allows for. The finally
        // block restores a buffer even when flushImpl throws: buf is then still the old one, and
        // subtracting its position undoes the addition above.
        _buffer = null;
        _drainedByteCount += buf.position();
        try {
            buf = flushImpl(buf);
        } finally {
            _buffer = buf;
            // If a buffer at position 100 comes back at position 30 with unsent data, the count
            // rises by 100 - 30 = 70. Adding the position 30 later still totals 100.
            _drainedByteCount -= buf.position();
        }
    }
    
    public long getWrittenByteCount()
    {
        return _drainedByteCount + (_buffer == null ? 0 : _buffer.position());
    }
    
    /**
     * Drains only when fewer than minBytes remain. Callers must write into the returned buffer,
     * because drain may replace _buffer.
     */
    public final ByteBuffer ensure(int minBytes)
        throws IOException
    {
        ByteBuffer buf = _buffer;
        if (buf.remaining() < minBytes) {
            buf = drain(minBytes);
        }
        return buf;
    }
    
    private ByteBuffer drain(int minSpace)
        throws IOException
    {
        // Uses the same bookkeeping as flush. The hook receives minSpace so it can return a buffer
        // with room for the pending value.
        ByteBuffer buf = _buffer;
        _buffer = null;
        _drainedByteCount += buf.position();
        try {
            buf = drainImpl(buf, minSpace);
        } finally {
            _buffer = buf;
            _drainedByteCount -= buf.position();
        }
        return buf;
    }
    
    public final void writeByte(byte b)
        throws IOException
    {
        ensure(1).put(b);
    }
    
    public final void writeBoolean(boolean b)
        throws IOException
    {
        // Booleans take one byte, 't' or 'f'. writeTristate adds 'n' for null, and its boolean
        // form writes the same bytes as writeBoolean.
        ensure(1).put(b ? (byte) 't' : (byte) 'f');
    }

    public final void writeTristate(Boolean b)
        throws IOException
    {
        ensure(1).put(b == null ?
                (byte) 'n' : b.booleanValue() ? (byte) 't' : (byte) 'f');
    }

    public final void writeTristate(boolean b)
        throws IOException
    {
        writeBoolean(b);
    }

    public final void writeShort(short val)
        throws IOException
    {
        ensure(2).putShort(val);
    }

    public final void writeChar(char val)
        throws IOException
    {
        ensure(2).putChar(val);
    }

    public final void writeInt(int val)
        throws IOException
    {
        ensure(4).putInt(val);
    }

    public void writeLong(long val)
        throws IOException
    {
        ensure(8).putLong(val);
    }

    /**
     * Write all the bytes from the array.
     */
    public void writeFully(byte[] bs)
        throws IOException
    {
        writeFully(bs, 0, bs.length);
    }

    /**
     * Write len bytes from the array starting at offset off.
     */
    public void writeFully(byte[] bs, int off, int len)
        throws IOException
    {
        // Fills whatever room is left, then drains with a minimum of 1 and repeats. With 10 bytes
        // and 4 free, 4 are put, the buffer is drained, then the other 6 are put.
        if (len <= 0) return;
        ByteBuffer buf = ensure(1);
        for (;;) {
            int rem = buf.remaining();
            if (rem >= len) {
                buf.put(bs, off, len);
                return;
            } else {
                buf.put(bs, off, rem);
                off += rem;
                len -= rem;
                buf = drain(1);
            }
        }
    }

    public void writeFully(ByteBuffer src)
        throws IOException
    {
        ByteBuffer buf;
        // pos follows src's position through each partial put.
        int limit = src.limit(), pos = src.position();
        if (pos >= limit) return;
        try {
            buf = ensure(1);
            for (;;) {
                int rem = buf.remaining();
                // Once the remainder of src fits, the loop ends, and the final put after the
                // finally block copies it.
                if (rem >= limit - pos) break;
                // Narrowing src's limit makes buf.put copy exactly as many bytes as fit. The
                // finally block restores the caller's limit even if drain throws.
                src.limit(pos + rem);
                buf.put(src);
                pos += rem;
                buf = drain(1);
            }
        } finally {
            src.limit(limit);
        }
        buf.put(src);
    }
    
    public void writeFully(short[] shorts)
        throws IOException
    {
        writeFully(shorts, 0, shorts.length);
    }

    public void writeFully(short[] shorts, int off, int len)
        throws IOException
    {
        if (len <= 0) return;
        // Runs of up to 40 elements are written one at a time, with the free space tracked in a
        // local variable. Longer runs go through a wrapped ShortBuffer and its bulk path.
        if (len <= 40) {
            ByteBuffer buf = _buffer;
            int rem = buf.remaining();
            for (int i = off, e = off + len; i < e; i++) {
                // Draining asks for at least 2 bytes, the size of one short.
                if (rem < 2) {
                    buf = drain(2);
                    rem = buf.remaining();
                }
                buf.putShort(shorts[i]);
                rem -= 2;
            }
            return;
        }
        
        writeFully(ShortBuffer.wrap(shorts, off, len));
    }
    
    public void writeFully(ShortBuffer src)
        throws IOException
    {
        int limit = src.limit(), pos = src.position();
        if (pos >= limit) return;
        ByteBuffer buf = _buffer;
        int rem = buf.remaining();
        do {
            if (rem < 2) {
                buf = drain(2);
                rem = buf.remaining();
            }
            // Counts the whole shorts that fit, capped at what src has left. With 9 bytes free, 4
            // shorts go in and 1 byte remains, so the next round drains.
            int dstLen = rem / 2;
            if (dstLen > limit - pos) {
                dstLen = limit - pos;
            }
            if (dstLen <= 40) {
                // Small batches are put one by one. Larger ones go through an asShortBuffer view,
                // which uses the buffer's byte order just as putShort does.
                for (int i = dstLen - 1; i >= 0; i--) {
                    buf.putShort(src.get());
                }
            } else {
                ShortBuffer buf2 = buf.asShortBuffer();
                // The view has its own position, so src is narrowed to exactly dstLen elements,
                // buf is advanced by hand, and the limit is then restored.
                src.limit(pos + dstLen);
                buf2.put(src);
                buf.position(buf.position() + dstLen * 2);
                src.limit(limit);
            }
            pos += dstLen;
            rem -= dstLen * 2;
        } while (pos < limit);
    }

    public void writeFully(char[] chars)
        throws IOException
    {
        writeFully(chars, 0, chars.length);
    }

    public void writeFully(char[] chars, int off, int len)
        throws IOException
    {
        if (len <= 0) return;
        // Same scheme as the short version: single puts for up to 40 chars, otherwise a wrapped
        // CharBuffer.
        if (len <= 40) {
            ByteBuffer buf = _buffer;
            int rem = buf.remaining();
            for (int i = off, e = off + len; i < e; i++) {
                if (rem < 2) {
                    buf = drain(2);
                    rem = buf.remaining();
                }
                buf.putChar(chars[i]);
                rem -= 2;
            }
            return;
        }
        
        writeFully(CharBuffer.wrap(chars, off, len));
    }
    
    public void writeFully(CharBuffer src)
        throws IOException
    {
        int limit = src.limit(), pos = src.position();
        if (pos >= limit) return;
        ByteBuffer buf = _buffer;
        int rem = buf.remaining();
        do {
            if (rem < 2) {
                buf = drain(2);
                rem = buf.remaining();
            }
            // Counts the whole chars that fit in the free space, at 2 bytes each, capped at what
            // remains in src.
            int dstLen = rem / 2;
            if (dstLen > limit - pos) {
                dstLen = limit - pos;
            }
            if (dstLen <= 40) {
                for (int i = dstLen - 1; i >= 0; i--) {
                    buf.putChar(src.get());
                }
            } else {
                CharBuffer buf2 = buf.asCharBuffer();
                src.limit(pos + dstLen);
                buf2.put(src);
                buf.position(buf.position() + dstLen * 2);
                src.limit(limit);
            }
            pos += dstLen;
            rem -= dstLen * 2;
        } while (pos < limit);
    }

    public void writeFully(int[] ints)
        throws IOException
    {
        writeFully(ints, 0, ints.length);
    }

    public void writeFully(int[] ints, int off, int len)
        throws IOException
    {
        if (len <= 0) return;
        // Single puts for up to 40 ints, draining for 4 bytes at a time; longer runs go through
        // IntBuffer.
        if (len <= 40) {
            ByteBuffer buf = _buffer;
            int rem = buf.remaining();
            for (int i = off, e = off + len; i < e; i++) {
                if (rem < 4) {
                    buf = drain(4);
                    rem = buf.remaining();
                }
                buf.putInt(ints[i]);
                rem -= 4;
            }
            return;
        }
        
        writeFully(IntBuffer.wrap(ints, off, len));
    }
    
    public void writeFully(IntBuffer src)
        throws IOException
    {
        int limit = src.limit(), pos = src.position();
        if (pos >= limit) return;
        ByteBuffer buf = _buffer;
        int rem = buf.remaining();
        do {
            if (rem < 4) {
                buf = drain(4);
                rem = buf.remaining();
            }
            // Counts the whole ints that fit, at 4 bytes each. Bulk copies through asIntBuffer
            // start above 40 elements.
            int dstLen = rem / 4;
            if (dstLen > limit - pos) {
                dstLen = limit - pos;
            }
            if (dstLen <= 40) {
                for (int i = dstLen - 1; i >= 0; i--) {
                    buf.putInt(src.get());
                }
            } else {
                IntBuffer buf2 = buf.asIntBuffer();
                src.limit(pos + dstLen);
                buf2.put(src);
                buf.position(buf.position() + dstLen * 4);
                src.limit(limit);
            }
            pos += dstLen;
            rem -= dstLen * 4;
        } while (pos < limit);
    }

    public void writeFully(long[] longs)
        throws IOException
    {
        writeFully(longs, 0, longs.length);
    }

    public void writeFully(long[] longs, int off, int len)
        throws IOException
    {
        if (len <= 0) return;
        // Single puts for up to 40 longs, draining for 8 bytes at a time; longer runs go through
        // LongBuffer.
        if (len <= 40) {
            ByteBuffer buf = _buffer;
            int rem = buf.remaining();
            for (int i = off, e = off + len; i < e; i++) {
                if (rem < 8) {
                    buf = drain(8);
                    rem = buf.remaining();
                }
                buf.putLong(longs[i]);
                rem -= 8;
            }
            return;
        }
        
        writeFully(LongBuffer.wrap(longs, off, len));
    }
    
    public void writeFully(LongBuffer src)
        throws IOException
    {
        int limit = src.limit(), pos = src.position();
        if (pos >= limit) return;
        ByteBuffer buf = _buffer;
        int rem = buf.remaining();
        do {
            if (rem < 8) {
                buf = drain(8);
                rem = buf.remaining();
            }
            int dstLen = rem / 8;
            if (dstLen > limit - pos) {
                dstLen = limit - pos;
            }
            // For longs, the switch to the asLongBuffer bulk copy happens above 20 elements, not
            // 40.
            if (dstLen <= 20) {
                for (int i = dstLen - 1; i >= 0; i--) {
                    buf.putLong(src.get());
                }
            } else {
                LongBuffer buf2 = buf.asLongBuffer();
                src.limit(pos + dstLen);
                buf2.put(src);
                buf.position(buf.position() + dstLen * 8);
                src.limit(limit);
            }
            pos += dstLen;
            rem -= dstLen * 8;
        } while (pos < limit);
    }
    
    /**
     * If the packer merges shared refs, no id is written and the object is packed in full every
     * time. Otherwise backRef writes an id, and only the first occurrence is followed by packed
     * data. Writing A, A, then B gives id 1 with data, id 1 alone, then id 2 with data.
     */
    public void writeSharedRef(Packer packer, Object obj)
        throws IOException
    {
        if (packer.mergesSharedRefs() || !backRef(obj)) {
            packer.writePacked(this, obj);
        }
    }

    /**
     * Drops every recorded id. Ids then restart at 1, and objects already written are written in
     * full again.
     */
    public void forgetSharedRefs()
    {
        _recursiveRefs = null;
    }

    // Writes a reference id; returns true if the object needs no further data.
    private boolean backRef(Object obj)
        throws IOException
    {
        // A null is always written as id 0 with no data after it.
        if (obj == null) {
            writeInt(0);
            return true;
        } else if (_recursiveRefs == null) {
            _recursiveRefs = new IdentityHashMap<Object, Integer>();
        } else {
            Integer oldId = _recursiveRefs.get(obj);
            if (oldId != null) {
                writeInt(oldId.intValue());
                return true;
            }
        }
        // Ids run in sequence from 1, because each new object takes the map's size plus one. The
        // id comes before the data the caller then writes.
        int id = _recursiveRefs.size() + 1;
        writeInt(id);
        _recursiveRefs.put(obj, Integer.valueOf(id));
        return false;
    }
}
