/*
 * Reads what LayeredDataSink wrote, handing out buffers that never extend past the end of the
 * current chunk. fillImpl first takes back the unread bytes of the previous buffer. It then loads
 * further chunks, shifting their data over the 4-byte length between them, until ensureAtLeast
 * bytes are contiguous or the end marker is found. closeImpl skips whatever is left, unread chunks
 * included, through the end marker, so the underlying source is left just after this layer.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

/**
 * A class for reading framed data chunks out of a data stream that doesn't trust
 * the receiver to read the correct amount of data.  See <tt>LayeredDataSink</tt>
 * for the write part.
 */
public class LayeredDataSource extends PackedDataSource {
    private final PackedDataSource _underlying;
    /**
     * The underlying buffer most recently used, either returned directly or sliced from; null
     * after the end marker.
     */
    private ByteBuffer _underlyingBuffer;
    private int _avail;
    /**
     * Set once the end marker has been consumed; fillImpl then hands out only what is left, and
     * closeImpl returns at once.
     */
    private boolean _eof;

    public LayeredDataSource(PackedDataSource source) {
        super(EMPTY_BYTE_BUFFER);
        _underlying = source;
    }

    public PackedDataSource getUnderlying() {return _underlying;}

    // _avail is the number of bytes of the current chunk not yet handed out
    // in a returned buffer; skip lengths between chunks are removed here.
    protected ByteBuffer fillImpl(ByteBuffer bb, int ensureAtLeast) throws IOException {
        // Unread bytes of the buffer being given back count toward the current chunk again.
        _avail += bb.remaining();
        // A returned slice has its own position, so its consumed bytes must be applied to the
        // underlying buffer; when the underlying buffer itself was returned, its position has
        // already moved.
        if (bb != _underlyingBuffer && _underlyingBuffer != null) {
            _underlyingBuffer.position(_underlyingBuffer.position() + bb.position());
        }

        for (;;) {
            // enough data before the next skip length: pass it on
            if (_avail >= ensureAtLeast) {
                _underlyingBuffer = _underlying.ensure(ensureAtLeast);
                break;
            }

            // no more chunks follow, hand out what is left
            if (_eof) {
                _underlyingBuffer = _underlying.ensure(_avail);
                break;
            }

            // load the available bytes plus the skip length after them
            _underlyingBuffer = _underlying.ensure(_avail + 4);

            int pos = _underlyingBuffer.position();
            // The int just after the current chunk's bytes is the next chunk's length or the end
            // marker.
            int skipLen = _underlyingBuffer.getInt(pos + _avail);
            
            if (skipLen == LayeredDataSink.EOF_SKIP_LENGTH) {
                // return the remaining data and move past the end marker;
                // the caller will see EOF on its next read attempt.
                int lim = _underlyingBuffer.limit();
                // Limits the slice to exactly the remaining _avail bytes, then restores the limit
                // and moves past the 4-byte marker.
                _underlyingBuffer.limit(pos + _avail);
                ByteBuffer ret = _underlyingBuffer.slice().order(_underlyingBuffer.order());
                _underlyingBuffer.limit(lim);
                _underlyingBuffer.position(pos + _avail + 4);
                _underlyingBuffer = null;
                _avail = 0;
                _eof = true;
                return ret;
            }

            if (skipLen <= 0) {throw new StreamCorruptedException("got invalid skip length " + skipLen);}

            // the skip length needs to be popped out from our buffer, so shift the
            // available bytes up by four over it.
            for (int i = _avail-1; i >= 0; i--) {
                // Copies from the top down because source and destination overlap; for example,
                // with _avail 3 at pos 0, bytes 2, 1 and 0 move to 6, 5 and 4, covering the length
                // at 3 to 6, so the data now runs straight into the next chunk at 7.
                _underlyingBuffer.put(pos+4+i, _underlyingBuffer.get(pos+i));
            }
            // The four bytes now before the data are stale and are skipped.
            _underlyingBuffer.position(pos+4);

            // The next chunk's bytes now follow the shifted data directly, so they count as
            // available.
            _avail += skipLen;
        }

        int rem = _underlyingBuffer.remaining();
        ByteBuffer ret;
        if (_avail < rem) {
            // the underlying buffer holds more than the current chunk; chop off
            // the difference between avail and rem, and mark _avail back down to 0.
            int lim = _underlyingBuffer.limit();
            // For example, rem 50 and _avail 20 lower the limit by 30, giving a 20-byte slice.
            _underlyingBuffer.limit(lim - (rem-_avail));
            ret = _underlyingBuffer.slice().order(_underlyingBuffer.order());
            _underlyingBuffer.limit(lim);
            _avail = 0;
        } else {
            ret = _underlyingBuffer;
            // The whole underlying buffer belongs to the chunk, so its size is taken off what
            // remains.
            _avail -= rem;
        }
        return ret;
    }

    protected void closeImpl(ByteBuffer bb) throws IOException {
        if (_eof) {return;} // the end marker was already read

        // Same giveback as in fillImpl, so _avail counts every unread byte of the current chunk.
        _avail += bb.remaining();
        if (bb != _underlyingBuffer && _underlyingBuffer != null) {
            _underlyingBuffer.position(_underlyingBuffer.position() + bb.position());
        }

        // skip all remaining chunks up to and including the end marker
        for (;;) {
            _underlyingBuffer = _underlying.ensure(4);

            // At a chunk boundary the next int is a length or the end marker.
            if (_avail == 0) {
                int skipLen = _underlyingBuffer.getInt();

                if (skipLen == LayeredDataSink.EOF_SKIP_LENGTH) {
                    // we're done, we read the last framed packet
                    _eof = true;
                    return;
                }
                if (skipLen <= 0) {throw new StreamCorruptedException("got invalid skip length " + skipLen);}
                _avail = skipLen;
                continue;
            }

            // The rest of the buffer lies inside the chunk, so it is all consumed and more is
            // loaded.
            if (_avail >= _underlyingBuffer.remaining()) {
                _avail -= _underlyingBuffer.remaining();
                _underlyingBuffer.position(_underlyingBuffer.limit());
                continue;
            }

            // The chunk ends inside this buffer; moving to its end lets the next pass read the
            // following length.
            _underlyingBuffer.position(_underlyingBuffer.position() + _avail);
            _avail = 0;
        }
    }
}
