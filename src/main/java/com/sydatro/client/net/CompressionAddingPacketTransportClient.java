/*
 * Wraps another packet transport so that every outgoing packet is compressed with raw deflate
 * before it is passed on, and every incoming packet is inflated after it arrives. Start-up,
 * closing, features, security and slow-link queries all go straight to the next hop; only send and
 * receive change the bytes. One Deflater and one Inflater live as long as this object and are
 * reset for each packet, so sends must not overlap each other, and receives must not overlap each
 * other. Both ends must use headerless deflate, because nowrap is set on both.
 */
package com.sydatro.client.net;

import com.sydatro.log.LoggingContext;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Adds compression.
 */
public class CompressionAddingPacketTransportClient implements PacketTransport {
    protected final LoggingContext log=LoggingContext.Factory.create(getClass(), this);
    
    private final PacketTransport _nextHop;
    private final Deflater _deflater;
    private final Inflater _inflater;
    
    public CompressionAddingPacketTransportClient(PacketTransport nextHop) {
        _nextHop=nextHop;
        log.debugCall("<init>");
        _deflater=new Deflater(Deflater.BEST_COMPRESSION,true);
        _inflater=new Inflater(true);
    }
    
    public void start() throws IOException {
        log.debugCall("start");
        _nextHop.start();
    }

    @Override
    public TransportFeatures getFeatures() {
        return _nextHop.getFeatures();
    }

    @Override
    public boolean isSecure() {
        return _nextHop.isSecure();
    }

    @Override
    public boolean isSlowLinkDetectionAvailable() {
        return _nextHop.isSlowLinkDetectionAvailable();
    }

    @Override
    public void setSlowLinkThreshold(int slowLinkThresholdMillis) {
        _nextHop.setSlowLinkThreshold(slowLinkThresholdMillis);
    }

    @Override
    public boolean isSlowLinkDetected() {
        return _nextHop.isSlowLinkDetected();
    }

    @Override
    public void addSlowLinkListener(final SlowLinkListener listener) {
        // The wrapper reports this transport, not the next hop, as the source, so listeners see
        // the object they registered with.
        _nextHop.addSlowLinkListener(new SlowLinkListener() {
            public void packetTransportSlowLinkStatusChanged(PacketTransport source, boolean slow) {
                listener.packetTransportSlowLinkStatusChanged(CompressionAddingPacketTransportClient.this,slow);
            }
        });
    }

    @Override
    public boolean isClosed() {
        return _nextHop.isClosed();
    }

    @Override
    public void close() {
        _nextHop.close();
    }

    @Override
    public ByteBuffer receive(com.sydatro.client.net.IncomingStatsCollector ISC) throws IOException {
        log.debug("receive: blocking for input");
        ByteBuffer in=_nextHop.receive(ISC);
        if (log.isDebugEnabled())
            log.debug("receive: got "+in+" to be decompressed");
        final int length=in.remaining();
        final byte[] inData;
        final int inDataOffset;
        // A buffer backed by an array is read in place and marked consumed by moving its position
        // to its limit; a direct buffer is copied out, which also consumes it.
        if (in.hasArray()) {
            inData=in.array();
            inDataOffset=in.arrayOffset()+in.position();
            in.position(in.limit());
        } else {
            inData=new byte[length];
            in.get(inData);
            inDataOffset=0;
        }
        // we don't know how big it is, but we can take a guess and enlarge the output  buffer if needed.
        int outputSize=length*4;
        // Ten unused bytes are left before the inflated data, and the returned buffer wraps the
        // array from that offset.
        final int bufferOffset=10;
        for(;;) {
            byte[] outData=new byte[bufferOffset+outputSize];
            // Each attempt restarts inflation from the first input byte, so a retry throws away
            // the earlier partial output.
            _inflater.reset();
            _inflater.setInput(inData,inDataOffset,length);
            final int outLength;
            try {
                outLength=_inflater.inflate(outData,bufferOffset,outputSize);
            } catch (DataFormatException e) {
                log.debug("receive: rethrowing",e);
                throw (IOException) new StreamCorruptedException("decompression failure").initCause(e);
            }
            // This is also reached for an empty packet: zero input gives a zero output size, and
            // inflate then returns 0.
            if (outLength==0) {
                // assume we ran out of input data
                throw new StreamCorruptedException("decompression failure"); 
            }
            // Output shorter than the buffer means the data has ended. An exact fill is ambiguous,
            // so for example 400 of 400 bytes retries with 800, and that attempt returns 400.
            if (outLength!=outputSize) {
                if (ISC!=null)
                    ISC.incomingPacketDecompressed(outLength);
                // The result keeps the byte order of the received buffer.
                ByteBuffer out=ByteBuffer.wrap(outData,bufferOffset,outLength).order(in.order());
                if (log.isDebugEnabled())
                    log.debug("receive: returning "+out);
                return out;
            } else {
                // buffer was filled up; we don't know if there is more data - try to enlarge the buffer.
                outputSize*=2;
                continue;
            }
        }
    }

    @Override
    public void send(ByteBuffer buffer) throws IOException {
        log.debugCall("send",buffer);
        final int length=buffer.remaining();
        final byte[] inData;
        final int inDataOffset;
        if (buffer.hasArray()) {
            inData=buffer.array();
            inDataOffset=buffer.arrayOffset() + buffer.position();
            buffer.position(buffer.limit());
        } else {
            inData=new byte[length];
            buffer.get(inData);
            inDataOffset=0;
        }
        // Example: 1000 bytes give 1000 + 100 + 32 = 1132.
        int outputSize=length+length/10+32; // the worst case
        for(;;) {
            _deflater.reset();
            _deflater.setInput(inData,inDataOffset,length);
            // finish() makes deflate flush all of its output in this one call instead of holding
            // data back for more input.
            _deflater.finish();
            final byte[] outData=new byte[outputSize];
            final int outLength=_deflater.deflate(outData);
            // As on receive, a full buffer may hide output that was not flushed, so only a short
            // result is sent; it wraps the array from offset 0 and keeps the caller's byte order.
            if (outLength!=outputSize) {
                ByteBuffer compressed=ByteBuffer.wrap(outData,0,outLength).order(buffer.order());
                if (log.isDebugEnabled())
                    log.debug("send: sending "+compressed);
                _nextHop.send(compressed);
                break;
            }
            // the output filled the buffer; retry with a larger one until the deflater can finish its input
            outputSize*=2;
        }
    }

    public String toString() {
        return _nextHop+" + COMPRESSION";
    }
}
