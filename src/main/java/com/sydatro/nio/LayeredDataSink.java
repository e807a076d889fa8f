/*
 * Writes straight into the underlying sink's buffer, reserving a 4-byte placeholder before each
 * chunk. On drain or flush the placeholder is overwritten with the number of bytes written after
 * it; a placeholder with nothing after it is taken back out. close fills in the last length and
 * writes EOF_SKIP_LENGTH, which LayeredDataSource treats as the end of this layer.
 */
package com.sydatro.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A "layer"--a DataSink wrapper--that frames its output with sized chunks.  This
 * enables clients to perform "skip" reads using LayeredDataSource and to be certain
 * of having read a paricular object, even if the read attempts to skip over some
 * of it.
 */
public class LayeredDataSink extends PackedDataSink {
    /**
     * Both markers are negative, so neither can be mistaken for a real chunk length, which the
     * reader requires to be positive.
     */
    static final int PENDING_SKIP_LENGTH = -55555555;
    static final int EOF_SKIP_LENGTH = -44444444;
    private final PackedDataSink _underlying;
    /**
     * Absolute position of the pending placeholder in the underlying buffer; -1 means none has
     * been reserved yet.
     */
    private int _skipLengthLocation = -1;

    public LayeredDataSink(PackedDataSink underlying) {
        // An empty buffer holds no room, so nothing is written until drainImpl or flushImpl
        // supplies an underlying buffer with a placeholder already reserved.
        super(EMPTY_BYTE_BUFFER);
        _underlying = underlying;
    }

    /**
     * For completeness
     *
     * @return the underlying PackedDataSink
     */
    public PackedDataSink getUnderlying() {return _underlying;}

    protected ByteBuffer drainImpl(ByteBuffer bb, int ensureAtLeast) throws IOException {
        fillInSkipLength(bb);

        // reserve room for the next chunk's skip length
        ByteBuffer xbb = _underlying.ensure(4+ensureAtLeast);
        // The returned buffer is the underlying one, so this position is where the next chunk's
        // length will be written.
        _skipLengthLocation = xbb.position();
        xbb.putInt(PENDING_SKIP_LENGTH);
        return xbb;
    }

    // replaces the pending skip length with the size of the chunk written after it
    private void fillInSkipLength(ByteBuffer bb) {
        int currentPosition = bb.position();
        if (_skipLengthLocation != -1) {
            if (currentPosition == _skipLengthLocation + 4) {
                // nothing was written after the skip length, so take
                // the pending skip length back out
                bb.position(currentPosition - 4);
            } else {
                // For example, a placeholder at 10 and a current position of 110 give a 100-byte
                // chunk; the absolute putInt leaves the position unchanged.
                int skipLength = currentPosition - (_skipLengthLocation + 4);
                bb.putInt(_skipLengthLocation, skipLength);
            }
        }
    }

    protected ByteBuffer flushImpl(ByteBuffer bb) throws IOException {
        fillInSkipLength(bb);
        // The finished chunk is flushed before a new placeholder is reserved, so flushed output
        // never ends in an unfilled placeholder.
        _underlying.flush();

        // Room for the 4-byte placeholder plus at least one byte of data.
        ByteBuffer xbb = _underlying.ensure(5);
        _skipLengthLocation = xbb.position();
        xbb.putInt(PENDING_SKIP_LENGTH);
        return xbb;
    }

    protected void closeImpl(ByteBuffer bb) throws IOException {
        fillInSkipLength(bb);
        // Written after the last length is filled in, so the marker directly follows the final
        // chunk.
        _underlying.writeInt(EOF_SKIP_LENGTH);
        _skipLengthLocation = -2;
    }
}
