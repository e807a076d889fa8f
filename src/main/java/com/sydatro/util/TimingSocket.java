package com.sydatro.util;

import com.sydatro.log.LoggingContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A version of java.net.Socket that tracks blocking read() operations.
 * You can register to be called whenever the socket transitions to or
 * from "slow".
 */
public class TimingSocket extends Socket
{
    /**
     * Called on the reading thread while it holds this socket's lock, so a slow listener delays
     * that read and blocks other callers of this socket's synchronized methods.
     */
    public interface Listener
    {
        void timingSocketStateChange (TimingSocket socket, boolean isSlow);
    }
    
    private static final LoggingContext log = LoggingContext.Factory.create(TimingSocket.class);
    
    private static final boolean DEBUG_ENABLED = false;
    
    /**
     * Retries reads that hit the shortened real SO_TIMEOUT, so a slow read can be flagged while
     * the caller's own timeout still applies.
     */
    private class WrappedInputStream extends InputStream
    {
        private final InputStream _delegate;
        private final byte[] _singleByteBuffer = new byte[1];
        
        WrappedInputStream (InputStream delegate)
        {
            _delegate = delegate;
        }

        @Override
        public int available () throws IOException
        {
            return _delegate.available();
        }

        @Override
        public void close () throws IOException
        {
            _delegate.close();
        }

        @Override
        public void reset () throws IOException
        {
            _delegate.reset();
        }

        @Override
        public synchronized int read () throws IOException
        {
            int actualReadBytes;
            // Loops until at least one byte or end of stream arrives, so 0 is never returned as
            // data. Masking gives 0..255, leaving -1 only for end of stream.
            while ((actualReadBytes = read(_singleByteBuffer, 0, 1)) == 0) {}
            if (actualReadBytes < 0) {
                return -1;
            } else {
                return (_singleByteBuffer[0] & 0xFF);
            }
        }

        @Override
        public synchronized int read (byte[] b, int off, int len) throws IOException
        {
            // Besides clearing any stale flag, the first read applies a real SO_TIMEOUT deferred
            // by the protected constructor.
            setBlockedInSlowRead(false);
            long start = System.currentTimeMillis();
            try {
                while (true) {
                    // Timeouts are swallowed and retried below, so an interrupt is the only way
                    // out of a read without a caller timeout. The check also clears the interrupt
                    // flag.
                    if (Thread.interrupted()) {
                        throw new InterruptedIOException();
                    }
                    
                    try {
                        // SocketTimeoutException is an InterruptedIOException, so each
                        // real-timeout expiry lands in the catch and the read is retried.
                        return _delegate.read(b, off, len);
                        
                    } catch (InterruptedIOException e) {
                        // Measured from the start of the whole call, not from the latest retry.
                        long readTook = System.currentTimeMillis() - start; 
                        int realSoTimeout = getSoTimeout();
                        
                        // getSoTimeout() returns the caller's value, not the shortened real one.
                        // With a caller timeout of 0 this never rethrows and the read retries
                        // until data, end of stream or an interrupt.
                        if (realSoTimeout > 0 && readTook >= realSoTimeout) {
                            // Timeout for real.
                            throw e;
                        }

                        // Still within the caller's timeout: mark the socket
                        // slow once the read has blocked past the threshold.
                        long thisSlowThreshold = getSlowReadThreshold();
                        if (thisSlowThreshold > 0 && readTook >= thisSlowThreshold) {
                            setBlockedInSlowRead(true);
                        }
                    }
                }
            } finally {
                // Every exit, whether data, end of stream or exception, clears the slow flag and
                // notifies listeners if it was set.
                setBlockedInSlowRead(false);
            }
        }
    }
    
    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Created once, so all reads share one wrapper, one monitor and one slow flag.
     */
    private WrappedInputStream _inputStream;
    private int _soTimeout;
    private boolean _setRealSoTimeoutNeeded;
    private boolean _blockedInSlowRead;
    private int _slowReadThreshold;
    
    protected TimingSocket (SocketImpl impl, int slowReadThreshold) throws SocketException
    {
        super(impl);
        _slowReadThreshold = slowReadThreshold;
        // The real SO_TIMEOUT is set on the first read, not here.
        _setRealSoTimeoutNeeded = true;
    }
    
    public TimingSocket (String host, int port, int slowReadThreshold) throws UnknownHostException, IOException
    {
        super(host, port);
        // If the threshold is 0 nothing changes, and the real SO_TIMEOUT stays at its default.
        setSlowReadThreshold(slowReadThreshold);
    }
    
    public TimingSocket (InetAddress address, int port, int slowReadThreshold) throws IOException
    {
        super(address, port);
        setSlowReadThreshold(slowReadThreshold);
    }
    
    public TimingSocket(String host, int port, InetAddress localAddr, int localPort, int slowReadThreshold)
    throws IOException
    {
        super(host, port, localAddr, localPort);
        setSlowReadThreshold(slowReadThreshold);
    }
    
    public TimingSocket(InetAddress address, int port, InetAddress localAddr, int localPort, int slowReadThreshold)
    throws IOException
    {
        super(address, port, localAddr, localPort);
        setSlowReadThreshold(slowReadThreshold);
    }
    
    @Override
    public synchronized InputStream getInputStream () throws IOException
    {
        if (_inputStream == null) {
            _inputStream = new WrappedInputStream(super.getInputStream());
        }
        return _inputStream;
    }
    
    /**
     * The returned value will always match whatever you passed into
     * setSoTimeout().
     * 
     * <p>The socket's real SO_TIMEOUT is derived from both this value and
     * the slow read threshold, so that blocking reads can be noticed
     * before the requested timeout expires.  See also setSoTimeout().
     */
    @Override
    public synchronized int getSoTimeout() throws SocketException
    {
        return _soTimeout;
    }
    
    /**
     * When you use this class, it is your responsibility to set the
     * socket's SO_TIMEOUT for reads.  In addition to honoring
     * that value to throw InterruptedIOExceptions, this class will
     * set a real SO_TIMEOUT based on the slowReadThreshold, allowing
     * this class to know about read()s that block for a long time.
     */
    @Override
    public synchronized void setSoTimeout (int timeout) throws SocketException
    {
        _soTimeout = timeout;
        setRealSoTimeout();
    }
    
    /**
     * @return the number of milliseconds a read on this socket
     * can take before it's considered to be blocking.
     */
    public synchronized int getSlowReadThreshold() throws SocketException
    {
        return _slowReadThreshold;
    }
    
    /**
     * @param nowSlowThreshold is the number of milliseconds a read on this
     * socket can take before it's considered to be blocking.
     */
    public synchronized void setSlowReadThreshold (int nowSlowThreshold) throws SocketException
    {
        if (_slowReadThreshold != nowSlowThreshold) {
            _slowReadThreshold = nowSlowThreshold;
            setRealSoTimeout();
        }
    }
    
    private synchronized void setRealSoTimeout() throws SocketException
    {
        _setRealSoTimeoutNeeded = false;
        int realSoTimeout;
        // With either value 0, the nonzero one, or 0 for no timeout, is used unchanged.
        if (_soTimeout == 0 || _slowReadThreshold == 0) {
            realSoTimeout = Math.max(_soTimeout, _slowReadThreshold);
        } else {
	        // Halve the slow read threshold until it is below twice
	        // the requested read timeout.
	        for (realSoTimeout = _slowReadThreshold; realSoTimeout >= _soTimeout * 2; realSoTimeout /= 2)
	            ;
        }
        
        // Example: threshold 1000, timeout 300 gives 1000, then 500, stopping below 600, so reads
        // wake every 500 ms. Threshold 200 with timeout 5000 stays 200.
        super.setSoTimeout(realSoTimeout);
    }
    
    /**
     * @return true if some thread is currently executing a blocking read
     * on this socket.  A "blocking read" is a read() for which this class
     * waited at least as long as the threshold returned by
     * getSlowReadThreshold() - i.e., if that method returns 0, then no read()
     * is ever considered blocking.
     */
    public synchronized boolean isBlockedInSlowRead()
    {
        return _blockedInSlowRead;
    }
    
    synchronized void setBlockedInSlowRead (boolean b)
    {
        if (_setRealSoTimeoutNeeded) {
            try {
                setRealSoTimeout();
            } catch (SocketException e) {
                // SocketException is checked and this is called from read paths, so it is rethrown
                // unchecked.
                throw new RuntimeException("deferred real setSoTimeout failed", e);
            }
        }
        
        if (b != _blockedInSlowRead) {
            _blockedInSlowRead = b;
            
            // The copy-on-write list lets listeners be added or removed during notification
            // without this lock.
            for (Listener listener : _listeners) {
                listener.timingSocketStateChange(this, b);
            }
        }
    }
    
    public void addTimingSocketListener (Listener l)
    {
        _listeners.add(l);
    }
    
    public void removeTimingSocketListener (Listener l)
    {
        _listeners.remove(l);
    }
}
