/*
 * Keeps one ByteBuffer window in _buffer and swaps it through fill whenever a read needs more
 * bytes than remain, adjusting _filledByteCount on each swap so the total consumed survives every
 * replacement. Single values go through ensure and then a relative get. Bulk reads loop: copy what
 * is buffered, then ask fillForImmediateGet for the next window. readSharedRef, loadSharedRef,
 * install and forgetSharedRefs share the slot table, and a new slot number must be exactly one
 * above the highest slot seen so far.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Reads packed primitive data from a ByteBuffer that subclasses refill on demand.
 *
 * It also keeps a table of recursive references, so that objects which refer back
 * to parts of themselves or their containers can be unpacked: a packer installs
 * the instance it is building into its slot while reading it, and later reads of
 * that slot number return the installed instance.
 */
public abstract class PackedDataSource {
    /**
     * Has no remaining bytes, so a source built on it calls fillImpl on its very first read.
     */
    protected static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);

    /**
     * Starts the count at minus the initial position so getReadByteCount reports 0 before any
     * read, even when initialData is already partly consumed; e.g. position 5 gives -5 + 5 = 0.
     */
    protected PackedDataSource(ByteBuffer initialData) {
        _buffer = initialData;
        _filledByteCount = -initialData.position();
    }

    /**
     * Receives the exhausted window with its position after the last byte read and should return a
     * window with at least allocateMore unread bytes; fewer makes fillForImmediateGet throw
     * BufferUnderflowException, and the typed gets fail the same way.
     */
    protected abstract ByteBuffer fillImpl(ByteBuffer data, int allocateMore) throws IOException;
    /**
     * Called at most once, from close, with the window at its final position.
     */
    protected abstract void closeImpl(ByteBuffer lastData) throws IOException;

    /**
     * Detaches the buffer before calling closeImpl, so a second close does nothing and the final
     * position is already folded into _filledByteCount for getReadByteCount.
     */
    public void close() throws IOException {
        final ByteBuffer buf = _buffer;
        _buffer = null;
        if (buf != null) {
            _filledByteCount += buf.position();
            closeImpl(buf);
        }
    }

    /**
     * Bytes from earlier windows plus the current position; e.g. 100 bytes read from a first
     * window, then 4 from a refilled window that started at position 0, gives 100 + 4 = 104.
     */
    public long getReadByteCount() {
        return _filledByteCount + (_buffer == null ? 0 : _buffer.position());
    }

    /**
     * Returns the current buffer when at least bytes are unread, else refills; the refilled buffer
     * is not rechecked, so a short window surfaces as BufferUnderflowException from the caller's
     * relative get.
     */
    public final ByteBuffer ensure(int bytes) throws IOException {
        ByteBuffer currentBuffer = _buffer;
        if (currentBuffer.remaining() < bytes) {
            currentBuffer = fill(bytes);
        }
        return currentBuffer;
    }

    /**
     * Adds the old position to the count before handing the buffer off and subtracts the new
     * buffer's position afterwards, so the count stays equal to all bytes consumed wherever the
     * new window starts; _buffer is null while fillImpl runs.
     */
    private ByteBuffer fill(int allocateMore) throws IOException {
        ByteBuffer data = _buffer;
        _buffer = null;
        _filledByteCount += data.position();
        try {
            data = fillImpl(data, allocateMore);
        } finally {
            // Restore the buffer (the new one, or the old one if filling failed)
            _buffer = data;
            // If fillImpl threw, data is still the old buffer and this exactly undoes the addition
            // above.
            _filledByteCount -= data.position();
        }
        return data;
    }

    /**
     * Used by bulk loops that read right after refilling, so a refill that yields too few bytes
     * ends the loop with an exception instead of copying nothing and asking again.
     */
    private ByteBuffer fillForImmediateGet(int allocateMore) throws IOException {
        final ByteBuffer data = fill(allocateMore);
        if (data.remaining() < allocateMore) {
            throw new BufferUnderflowException();
        }
        return data;
    }

    public final byte readByte() throws IOException {
        return ensure(1).get();
    }

    /**
     * Only byte 102 (false) and 116 (true) are accepted; anything else means the stream is out of
     * step with the writer.
     */
    public final boolean readBoolean() throws IOException {
        switch (ensure(1).get()) {
            case 102:
                return false;
            case 116:
                return true;
            default:
                throw new StreamCorruptedException("invalid encoded boolean");
        }
    }

    /**
     * Same codes as readBoolean plus byte 110 for null, so a nullable Boolean fits in one byte.
     */
    public final Boolean readTristate() throws IOException {
        switch (ensure(1).get()) {
            case 102:
                return Boolean.FALSE;
            case 110:
                return null;
            case 116:
                return Boolean.TRUE;
            default:
                throw new StreamCorruptedException("invalid encoded tristate");
        }
    }

    /**
     * Multi-byte values use the buffer's current byte order.
     */
    public final char readChar() throws IOException {
        return ensure(2).getChar();
    }

    public final short readShort() throws IOException {
        return ensure(2).getShort();
    }

    public final int readInt() throws IOException {
        return ensure(4).getInt();
    }

    public final long readLong() throws IOException {
        return ensure(8).getLong();
    }

    /**
     * Copies up to maxLen bytes but never more than the current window holds, refilling only when
     * it is empty, so it returns at least 1 whenever maxLen > 0; e.g. 3 buffered and maxLen 4
     * returns 3 without refilling.
     */
    public int readPartially(byte[] dst, int offset, int maxLen) throws IOException {
        if (maxLen <= 0) {
            return 0;
        }
        ByteBuffer currentBuffer = _buffer;
        int remaining = currentBuffer.remaining();
        if (remaining < 1) {
            currentBuffer = fillForImmediateGet(1);
            remaining = currentBuffer.remaining();
        }
        if (remaining > maxLen) {
            remaining = maxLen;
        }
        currentBuffer.get(dst, offset, remaining);
        return remaining;
    }

    public void readFully(byte [] dst) throws IOException {
        readFully(dst, 0, dst.length);
    }

    /**
     * Copies whatever is buffered and refills until length bytes are placed; e.g. length 10 with 4
     * buffered copies 4, moves offset on by 4, leaves 6 and refills.
     */
    public void readFully(byte [] dst, int offset, int length) throws IOException {
        if (length <= 0)
            return;

        ByteBuffer src = _buffer;
        int available = src.remaining();
        for (;;) {
            if (available < 1) {
                src = fillForImmediateGet(1);
                available = src.remaining();
            }

            if (available >= length) {
                src.get(dst, offset, length);
                return;
            } else {
                src.get(dst, offset, available);
                offset += available;
                length -= available;
                available = 0;
            }
        }
    }


    /**
     * Fills exactly output.remaining() bytes, possibly across several windows.
     */
    public void readFully(ByteBuffer output) throws IOException {
        final int wantedLength = output.remaining();
        if (wantedLength <= 0) {
            return;
        }
        ByteBuffer src = _buffer;
        int availableLen = src.remaining();
        int leftToRead = wantedLength;
        for (;;) {
            if (availableLen < 1) {
                src = fillForImmediateGet(1);
                availableLen = src.remaining();
            }

            // put(ByteBuffer) copies everything remaining in src, so the limit is lowered to stop
            // after leftToRead bytes and then set back to originalPosition + availableLen, which
            // is the original limit.
            if (leftToRead <= availableLen) {
                final int originalPosition = src.position();
                final int desiredLimit = originalPosition + leftToRead;
                src.limit(desiredLimit);
                output.put(src);
                src.limit(originalPosition + availableLen);
                return;
            } else {
                output.put(src);
                leftToRead -= availableLen; // now positions are all at limits
                availableLen = 0;
            }
        }
    }

    public void readFully(short [] dst) throws IOException {
        readFully(dst, 0, dst.length);
    }


    /**
     * Up to 40 elements are read one getShort at a time; longer runs go through the ShortBuffer
     * overload, where wrap makes exactly length elements from offset remaining.
     */
    public void readFully(short [] dst, int offset, int length) throws IOException {
        if (length <= 40) {
            ByteBuffer src = _buffer;
            int availableLen = src.remaining();
            final int lengthPastOffset = offset + length;
            for (int i = offset; i < lengthPastOffset; ++i) {
                // A single leftover byte also triggers a refill, since a short needs two; fill is
                // not rechecked, so a short refill fails in getShort.
                if (availableLen < 2) {
                    src = fill(2);
                    availableLen = src.remaining();
                }
                dst[i] = src.getShort();
                availableLen -= 2;
            }
        } else {
            readFully(ShortBuffer.wrap(dst, offset, length));
        }
    }

    /**
     * Per window, copies as many whole shorts as are buffered, capped at what dst still needs;
     * e.g. 10 bytes buffered and 100 wanted copies 5 and refills, while an odd trailing byte gives
     * 0 copied and is left in the window passed to fillImpl.
     */
    public void readFully(ShortBuffer dst) throws IOException {
        int remaining = dst.remaining();
        if (remaining <= 0) {
            return;
        }
        ByteBuffer src = ensure(2);
        for (;;) {
            int numInProcessBuffer = src.remaining() / 2;
            if (numInProcessBuffer > remaining) {
                numInProcessBuffer = remaining;
            }
            if (numInProcessBuffer <= 40) {
                for (int i = numInProcessBuffer - 1; i >= 0; --i) {
                    dst.put(src.getShort());
                }
            } else {
                // The view starts at src's position and shares its bytes but has its own position,
                // so src is advanced by hand, two bytes per copied element.
                ShortBuffer view = src.asShortBuffer();
                view.limit(numInProcessBuffer);
                dst.put(view);
                src.position(src.position() + numInProcessBuffer * 2);
            }
            remaining -= numInProcessBuffer;
            if (remaining == 0) {
                return;
            }
            src = fillForImmediateGet(2);
        }
    }

    public void readFully(char [] dst) throws IOException {
        readFully(dst, 0, dst.length);
    }

    /**
     * Same scheme as the short[] overload, two bytes per char.
     */
    public void readFully(char [] dst, int offset, int length) throws IOException {
        if (length <= 40) {
            ByteBuffer src = _buffer;
            int availableLen = src.remaining();
            final int lengthPastOffset = offset + length;
            for (int i = offset; i < lengthPastOffset; ++i) {
                if (availableLen < 2) {
                    src = fill(2);
                    availableLen = src.remaining();
                }
                dst[i] = src.getChar();
                availableLen -= 2;
            }
        } else {
            readFully(CharBuffer.wrap(dst, offset, length));
        }
    }

    /**
     * Mirrors readFully(ShortBuffer) for two-byte chars.
     */
    public void readFully(CharBuffer dst) throws IOException {
        int remaining = dst.remaining();
        if (remaining <= 0) {
            return;
        }
        ByteBuffer src = ensure(2);
        for (;;) {
            int numInProcessBuffer = src.remaining() / 2;
            if (numInProcessBuffer > remaining) {
                numInProcessBuffer = remaining;
            }
            if (numInProcessBuffer <= 40) {
                for (int i = numInProcessBuffer - 1; i >= 0; --i) {
                    dst.put(src.getChar());
                }
            } else {
                CharBuffer view = src.asCharBuffer();
                view.limit(numInProcessBuffer);
                dst.put(view);
                src.position(src.position() + numInProcessBuffer * 2);
            }
            remaining -= numInProcessBuffer;
            if (remaining == 0) {
                return;
            }
            src = fillForImmediateGet(2);
        }
    }

    public void readFully(int [] dst) throws IOException {
        readFully(dst, 0, dst.length);
    }

    /**
     * Same scheme with four-byte ints.
     */
    public void readFully(int [] dst, int offset, int length) throws IOException {
        if (length <= 40) {
            ByteBuffer src = _buffer;
            int availableLen = src.remaining();
            final int lengthPastOffset = offset + length;
            for (int i = offset; i < lengthPastOffset; ++i) {
                if (availableLen < 4) {
                    src = fill(4);
                    availableLen = src.remaining();
                }
                dst[i] = src.getInt();
                availableLen -= 4;
            }
        } else {
            readFully(IntBuffer.wrap(dst, offset, length));
        }
    }

    /**
     * Mirrors readFully(ShortBuffer) with four bytes per element and a view advanced by 4 per int.
     */
    public void readFully(IntBuffer dst) throws IOException {
        int remaining = dst.remaining();
        if (remaining <= 0) {
            return;
        }
        ByteBuffer src = ensure(4);
        for (;;) {
            int numInProcessBuffer = src.remaining() / 4;
            if (numInProcessBuffer > remaining) {
                numInProcessBuffer = remaining;
            }
            if (numInProcessBuffer <= 40) {
                for (int i = numInProcessBuffer - 1; i >= 0; --i) {
                    dst.put(src.getInt());
                }
            } else {
                IntBuffer view = src.asIntBuffer();
                view.limit(numInProcessBuffer);
                dst.put(view);
                src.position(src.position() + numInProcessBuffer * 4);
            }
            remaining -= numInProcessBuffer;
            if (remaining == 0) {
                return;
            }
            src = fillForImmediateGet(4);
        }
    }

    public void readFully(long [] dst) throws IOException {
        readFully(dst, 0, dst.length);
    }

    /**
     * Same scheme with eight-byte longs.
     */
    public void readFully(long [] dst, int offset, int length) throws IOException {
        if (length <= 40) {
            ByteBuffer src = _buffer;
            int availableLen = src.remaining();
            final int lengthPastOffset = offset + length;
            for (int i = offset; i < lengthPastOffset; ++i) {
                if (availableLen < 8) {
                    src = fill(8);
                    availableLen = src.remaining();
                }
                dst[i] = src.getLong();
                availableLen -= 8;
            }
        } else {
            readFully(LongBuffer.wrap(dst, offset, length));
        }
    }

    public void readFully(LongBuffer dst) throws IOException {
        int remaining = dst.remaining();
        if (remaining <= 0) {
            return;
        }
        ByteBuffer src = ensure(8);
        for (;;) {
            int numInProcessBuffer = src.remaining() / 8;
            if (numInProcessBuffer > remaining) {
                numInProcessBuffer = remaining;
            }
            // Element-by-element batches are capped at 20 here rather than 40.
            if (numInProcessBuffer <= 20) {
                for (int i = numInProcessBuffer - 1; i >= 0; --i) {
                    dst.put(src.getLong());
                }
            } else {
                LongBuffer view = src.asLongBuffer();
                view.limit(numInProcessBuffer);
                dst.put(view);
                src.position(src.position() + numInProcessBuffer * 8);
            }
            remaining -= numInProcessBuffer;
            if (remaining == 0) {
                return;
            }
            src = fillForImmediateGet(8);
        }
    }

    /**
     * Skips size bytes across windows by moving the position, without copying; e.g. size 10 with 4
     * buffered moves to the limit, leaves 6 and refills at least one byte.
     */
    public void discard(int size) throws IOException {
        if (size <= 0) {
            return;
        }
        ByteBuffer src = ensure(1);
        for (;;) {
            final int available = src.remaining();
            if (size <= available) {
                src.position(src.position() + size);
                return;
            } else {
                src.position(src.limit());
                size -= available;
                src = fillForImmediateGet(1);
            }
        }
    }

    /**
     * For packers that do not merge shared refs, the value is preceded by a slot int: a slot at or
     * below _maxValidRecursiveRef is a back-reference and returns the stored instance without
     * reading more, and a higher one must be the next new slot.
     */
    public Object readSharedRef(Packer packer) throws IOException, ClassNotFoundException {
        // -2 means the packer does not track shared refs and reads the value directly
        int slotNum = -2;
        if (!packer.mergesSharedRefs()) {
            slotNum = readInt();
            if (slotNum < 0) {
                throw new StreamCorruptedException("invalid reverse ref slot");
            }
            // This includes a slot still being unpacked further up the call stack, which yields
            // whatever the packer has installed so far.
            if (slotNum <= _maxValidRecursiveRef) {
                return _recursiveRefs[slotNum];
            }
        }
        return loadSharedRef(slotNum, packer);
    }

    private Object loadSharedRef(int slotNum, Packer packer) throws IOException, ClassNotFoundException {
        if (slotNum == -2) {
            return packer.readPacked(this);
        }

        if (slotNum != _maxValidRecursiveRef + 1) {
            throw new StreamCorruptedException("reverse refs arrived out of order");
        }

        // Claimed before readPacked runs so nested readSharedRef calls treat this slot as already
        // valid and resolve it to the instance the packer installs.
        _maxValidRecursiveRef = slotNum;

        // Slots grow one at a time, so the table is full exactly when slotNum reaches its length;
        // doubling keeps slotNum in range, e.g. length 8 and slot 8 give a 16-entry table.
        if (_recursiveRefs.length == slotNum) {
            final Object[] temp = new Object[slotNum << 1];
            System.arraycopy(_recursiveRefs, 0, temp, 0, slotNum);
            _recursiveRefs = temp;
        }

        final Object deserializedWhileInProcess = packer.readPacked(this, slotNum);

        // The packer must call install for its slot during readPacked; the value returned is
        // readPacked's own, not reread from the slot.
        if (_recursiveRefs[slotNum] == null) {
            throw new RuntimeException("reverse ref not filled in by " + packer);
        }

        return deserializedWhileInProcess;
    }


    /**
     * Each slot may be filled once, and index must lie inside the current table, which holds for
     * the slot passed to readPacked.
     */
    public void install(int index, Object ref) {
        if (_recursiveRefs[index] != null) {
            throw new IllegalStateException("duplicate installation into slot");
        }
        _recursiveRefs[index] = ref;
    }

    /**
     * Drops all slots and sizes the new table from the previous high-water mark clamped to 8..64,
     * e.g. 3 gives 8, 20 gives 20 and 100 gives 64; the next new slot is 1 again.
     */
    public void forgetSharedRefs() {
        int size = _maxValidRecursiveRef;
        if (size < 8) {
            size = 8;
        }
        else {
            if (size > 64) {
                size = 64;
            }
        }

        _recursiveRefs = new Object[size];

        _maxValidRecursiveRef = 0;
    }

    /**
     * Bytes consumed from windows already handed to fillImpl, minus the current window's starting
     * position.
     */
    private long _filledByteCount;
    /**
     * Current window; null while fillImpl runs and after close.
     */
    private ByteBuffer _buffer;
    /**
     * Indexed by slot number; only entries up to _maxValidRecursiveRef are meaningful.
     */
    private Object [] _recursiveRefs = new Object[8];
    /**
     * Highest slot claimed so far; starting at 0 makes the first new slot 1.
     */
    private int _maxValidRecursiveRef;
}
