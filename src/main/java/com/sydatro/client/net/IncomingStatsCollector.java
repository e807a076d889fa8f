/*
 * Records, for one incoming packet at a time, when each receive stage finished and how many bytes
 * it produced. Every call overwrites the previous packet's values, and incomingPacketReadStarted
 * must come first because it sets the time base.
 */
package com.sydatro.client.net;

import com.sydatro.internal.Time;

public class IncomingStatsCollector {
    /**
     * Offset from the monotonic clock to the absolute clock, fixed when the read starts.
     */
    private long _epoch;
    private long _readStartedMicros;
    private long _readMicros;
    private long _decryptedMicros;
    private long _decompressedMicros;
    private long _deserializedMicros;
    private int _readByteCount;
    private int _decryptedByteCount;
    private int _decompressedByteCount;
    private boolean _inproc;

    public void incomingPacketReadStarted(boolean isInproc) {
        long m=Time.ABSOLUTE.currentMicroseconds();
        // Later stamps are epoch plus monotonic time, so they sit on the absolute scale while
        // following the monotonic clock. Example: absolute 1,000,000 and monotonic 50 give an
        // epoch of 999,950, and a later monotonic reading of 80 becomes 1,000,030.
        _epoch=m-Time.MONOTONIC.currentMicroseconds(); // we use monotonic microseconds through the execution, to ensure that all values measured using them correctly compare with each other.
        _readStartedMicros=m;
        _inproc=isInproc;
    }
    
    public void incomingPacketRead(int byteCount) {
        // Each stage stamp is taken when that stage reports, so the gap between two getters gives
        // how long a stage took.
        _readMicros=_epoch+Time.MONOTONIC.currentMicroseconds();
        _readByteCount=byteCount;
    }

    public void incomingPacketDecrypted(int byteCount) {
        _decryptedMicros=_epoch+Time.MONOTONIC.currentMicroseconds();
        _decryptedByteCount=byteCount;
    }

    public void incomingPacketDecompressed(int byteCount) {
        _decompressedMicros=_epoch+Time.MONOTONIC.currentMicroseconds();
        _decompressedByteCount=byteCount;
    }

    public void incomingPacketDeserialized() {
        _deserializedMicros=_epoch+Time.MONOTONIC.currentMicroseconds();
    }

    public long getReadStartedMicros() {
        return _readStartedMicros;
    }

    public long getReadMicros() {
        return _readMicros;
    }

    public long getDecryptedMicros() {
        return _decryptedMicros;
    }

    public long getDecompressedMicros() {
        return _decompressedMicros;
    }

    public long getDeserializedMicros() {
        return _deserializedMicros;
    }

    public int getReadByteCount() {
        return _readByteCount;
    }

    public int getDecryptedByteCount() {
        return _decryptedByteCount;
    }

    public int getDecompressedByteCount() {
        return _decompressedByteCount;
    }

    public boolean isInproc() {
        return _inproc;
    }
}
