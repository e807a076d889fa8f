/*
 * Opens a TCP connection to the server, either directly or through an HTTP CONNECT tunnel when the
 * global proxy configuration asks for one, then exchanges length-prefixed packets over it.
 * Construction only records the features; start() must run first, because it opens the socket,
 * caches its two streams and writes the magic bytes and the URL as a handshake. After that, send()
 * and receive() each take a stream reference under the lock and do their blocking I/O outside it.
 * close() nulls all three resources, so any later call fails with EOFException. Slow-link queries
 * delegate to the TimingSocket held in the same field.
 */
package com.sydatro.client.net;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.IOUtil;
import com.sydatro.util.ProxyConfig;
import com.sydatro.util.StringUtil;
import com.sydatro.util.TimingSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * <code>SocketPacketTransportClient</code> establishes a socket connection
 * and communicates over that socket by sending and receiving
 * length-encoded {@link #receive} packets.
 */
public class SocketPacketTransportClient implements PacketTransport
{
   protected final LoggingContext log =
         LoggingContext.Factory.create(getClass(), this);

   /**
    * The same object as {@link #log} if critical path debug logging was
    * enabled when this object was created, otherwise <code>null</code>.
    * Used for critical path or intensive logging to minimize the overhead.
    * See {@link com.sydatro.log.LoggingContext.Factory#isCriticalPathDebugEnabled}.
    */
   private final LoggingContext cpdLog =
         (LoggingContext.Factory.isCriticalPathDebugEnabled() ? log : null);

   //--------------------------------------------------------------------------
   // Network magic number.
   //--------------------------------------------------------------------------

   public static final byte[] MAGIC = { 0x14, 0x2C, 0x58, 0x1C, 0x0D };

   //--------------------------------------------------------------------------
   // Private state
   //--------------------------------------------------------------------------

   private final TransportFeatures _features;

   /**
    * The socket name as returned by {@link #toString}.
    */
   private String           _name;

   /**
    * The socket input stream.
    * <p>
    * Set to <code>null</code> when the resources are {@link #close closed}.
    */
   private InputStream      _xi;

   /**
    * The socket output stream.
    * <p>
    * Set to <code>null</code> when the resources are {@link #close closed}.
    */
   private OutputStream     _xo;

   /**
    * The socket that {@link #_xi} and {@link #_xo} belong to, used to
    * close the entire socket rather than just the streams.
    * <p>
    * Set to <code>null</code> when the resources are {@link #close closed}.
    */
   private Socket           _socket;

   //--------------------------------------------------------------------------
   // PacketTransportClient interface
   //--------------------------------------------------------------------------

   /**
    * Create the client.
    * <p>
    * Also sets the {@link #_name} for this instance.
    *
    * @param features the features that define the connection
    *
    */
   public SocketPacketTransportClient( TransportFeatures features )
   {
      log.debugCall( "<init>", features );
      _features = features;
      // Starts as the URL form of the features; start() later appends the local and remote
      // endpoints, so log lines before and after connecting can be told apart.
      _name = _features.toString();
   }

   /**
    * Open socket and I/O streams.
    * <p>
    * Also sets the {@link #_name} for this instance to include socket
    * connection information.
    */
   public synchronized void start() throws IOException
   {
      log.debugCall( "start" );
      // Until this assignment and the two stream assignments below complete, _xi and _xo are null,
      // so isClosed() reports true and send/receive throw EOFException.
      _socket = openSocket();
      // Produces a suffix of the form " (localHost:localPort -> remoteHost:remotePort)", using
      // numeric addresses rather than host names.
      _name += " (" +
               _socket.getLocalAddress().getHostAddress() + ":" +
               _socket.getLocalPort() + " -> " +
               _socket.getInetAddress().getHostAddress() + ":" +
               _socket.getPort() + ")";
      _xi = _socket.getInputStream();
      _xo = _socket.getOutputStream();

      // The URL sent to the other side leaves out the bind address.

      String url = _features.getWithBindAddress( null ).getURLString();
      // The peer receives exactly this sequence before any packet: the magic bytes, then the URL
      // as a packed string; flushing makes sure the handshake leaves the buffer even if no packet
      // follows soon.
      _xo.write( MAGIC );
      IOUtil.writePackedString( _xo, url );
      _xo.flush();
   }

   /**
    * Returns a socket that is already connected, either to the target host or, through a proxy
    * tunnel, effectively to it; the caller owns the socket and must close it.
    */
   protected synchronized Socket openSocket() throws IOException
   {
      Socket socket;
      int port = _features.getPort() < 0 ? getDefaultPort() :
                                           _features.getPort();

      ProxyConfig pc = ProxyConfig.getInstance();
      
      // In tunnel mode the TCP connection goes to the proxy, and doProxyConnect asks it to relay
      // to the real host and port before any handshake bytes are written.
      if (pc.getType() == ProxyConfig.ProxyType.HTTP_CONNECT) {
            // Use proxy server with CONNECT method to tunnel connection.

         String base64encoded_prcred = null;
         if (pc.isSendUsernamePassphrase()) {
            // Basic proxy authentication sends "username:passphrase" Base64-encoded in a single
            // line, as the Proxy-authorization header below expects.
            String creds = pc.getUsername()+":"+pc.getPassphrase();
            base64encoded_prcred = IOUtil.encodeBase64Line(creds.getBytes());
         }

         log.info("openSocket: Using HTTP CONNECT tunnel via " +
                  pc.getProxyHost() + ":" + pc.getProxyPort() +
                  (base64encoded_prcred == null ? "" : " with BASIC authentication"));

         // When a bind address is configured, it is resolved and used as the local address of the
         // outgoing connection; local port 0 lets the system pick one.
         if (_features.getBindAddress() != null) {
           InetAddress addr = InetAddress.getByName(_features.getBindAddress());
           socket = new TimingSocket(pc.getProxyHost(), pc.getProxyPort(), addr, 0, 0);
         } else {
           socket = new TimingSocket(pc.getProxyHost(), pc.getProxyPort(), 0);
         }
         try {
           doProxyConnect(socket, getFeatures().getHost(), port,
                          base64encoded_prcred);
         } catch (IOException e) {
           // On a failed CONNECT the half-set-up socket would otherwise leak, so it is closed here
           // and the original exception is rethrown, not any close error.
           try { socket.close(); } catch (IOException ce) {/*ignore*/}
           throw e;
         }

      } else {
        if (_features.getBindAddress() != null) {
          InetAddress addr = InetAddress.getByName(_features.getBindAddress());
          socket = new TimingSocket(_features.getHost(), port, addr, 0, 0);
        } else {
          socket = new TimingSocket(_features.getHost(), port, 0);
        }
      }

      // Turns off Nagle's algorithm so that small packets are written at once instead of waiting
      // to coalesce with later data.
      socket.setTcpNoDelay(true);


      try {
         // If this won't work, report it but continue.
         //
         // The IPTOS_LOWDELAY value is IP_TOS 0x10 since Java defines:
         //   IPTOS_LOWCOST       (0x02)
         //   IPTOS_RELIABILITY   (0x04)
         //   IPTOS_THROUGHPUT    (0x08)
         //   IPTOS_LOWDELAY      (0x10)

         socket.setTrafficClass( 0x10 );
      }
      catch ( SocketException e )
      {
         log.info( "openSocket: could not set TOS to LOWDELAY: " + e );
      }

      return socket;
   }

   /**
    * Used only when the features carry a negative port.
    */
   protected int getDefaultPort()
   {
      return 80;
   }

   public TransportFeatures getFeatures()
   {
      return _features;
   }

   public synchronized String toString()
   {
      return _name;
   }

   public boolean isSecure()
   {
      return false;
   }

   //--------------------------------------------------------------------------
   // Slow link detection
   //--------------------------------------------------------------------------

   protected synchronized TimingSocket getTimingSocket()
   {
      // Returns null before start() and after close(), because _socket is null then.
      return ( TimingSocket )_socket;
   }
   
   public boolean isSlowLinkDetectionAvailable()
   {
      // Reports false while no socket is open, so callers can check this before using the other
      // slow-link methods.
      return getTimingSocket() != null;
   }

   public void setSlowLinkThreshold( final int millis )
   {
      try
      {
         // SocketException is wrapped in an unchecked exception because this method declares no
         // checked exceptions.
         getTimingSocket().setSlowReadThreshold( millis );
      }
      catch ( SocketException e )
      {
         throw new RuntimeException( e );
      }
   }
   
   public boolean isSlowLinkDetected()
   {
      return getTimingSocket().isBlockedInSlowRead();
   }
   
   public void addSlowLinkListener( final SlowLinkListener listener )
   {
      // Adapts the socket listener so that callbacks name this transport, not the underlying
      // socket, as the source of the status change.
      getTimingSocket().addTimingSocketListener(
         new TimingSocket.Listener()
         {
            public void timingSocketStateChange( TimingSocket socket,
                                                 boolean slowReadStatus )
            {
               listener.packetTransportSlowLinkStatusChanged(
                     SocketPacketTransportClient.this, slowReadStatus );
            }
         }
      );
   }
   
   //--------------------------------------------------------------------------
   // Closing and sending/receiving
   //--------------------------------------------------------------------------

   public synchronized boolean isClosed()
   {
      // True both before start() and after close(), since both streams are null in each state.
      return _xi == null || _xo == null;
   }

   public void close()
   {
      log.debugCall( "close" );

      // Holding the lock explicitly avoids the possibility of doing
      // two closes at once or having a "half-closed" object that
      // throws NullPointerException.

      final InputStream xi;
      final OutputStream xo;
      final Socket socket;

      synchronized( this )
      {
         // Makes a second or concurrent close() a no-op: only the first caller, holding the lock,
         // sees the fields still set.
         if ( isClosed() )
            return;

         xi = _xi;
         _xi = null;
         xo = _xo;
         _xo = null;
         socket = _socket;
         _socket = null;
      }

      // Close the streams first and then the socket.

      try { xi.close(); } catch ( Exception e ) {/*ignore*/}
      // Each close is attempted on its own, so a failure on one stream still lets the other stream
      // and the socket be closed.
      try { xo.close(); } catch ( Exception e ) {/*ignore*/}
      if ( socket != null )
         try { socket.close(); } catch ( Exception e ) {/*ignore*/}
   }

   /**
    * Blocks until one length-encoded packet can be read from the I/O stream.
    * Returns that packet contents.
    *
    * @throws EOFException if the connection was already closed before reading
    */
   public ByteBuffer receive( IncomingStatsCollector incomingStats ) 
         throws IOException
   {
      try
      {
         final InputStream xi;

         // No need to lock while blocking.
         synchronized ( this )
         {
            // Only the stream reference is read under the lock; the blocking read below runs
            // without the monitor, so close() from another thread is not held up behind it.
            xi = _xi;
         }

         // Detect if close() was called already.

         if ( xi == null )
            throw new EOFException( "connection already closed" );

         log.debug( "receive: blocking for input" );
         int incomingPacketSize;
         // A read timeout on the socket surfaces as InterruptedIOException; it is retried only
         // while waiting for the length prefix, before any packet bytes have been consumed.
         while (true) {
            try {
               incomingPacketSize = IOUtil.readPackedUnsignedInt( xi );
               break;
            } catch (InterruptedIOException e) {
               // Ignore and retry.
            }
         }
         // The statistics callback fires only after the length is known, so idle time spent
         // waiting for a packet is not counted as read time.
         if ( incomingStats != null )
            incomingStats.incomingPacketReadStarted( false );

         // Reads exactly incomingPacketSize bytes after the prefix, so the stream stays positioned
         // at the next length prefix.
         final ByteBuffer incomingPacket =
            IOUtil.readFully( xi, incomingPacketSize );

         final int ilen = incomingPacket.remaining();

         if ( incomingStats != null )
            incomingStats.incomingPacketRead( ilen );

         // Optionally dump the packet to the log. Otherwise there is minimal
         // overhead to show the object size.

         if ( cpdLog != null && cpdLog.isDebugEnabled() )
         {
            if ( cpdLog.isTraceEnabled() )
            {
               // Reserves about five characters per byte plus room for the header, to avoid
               // growing the builder during the dump.
               StringBuilder b = new StringBuilder( 15 + 5*ilen );
               b.append( "receive:\n" );

               if ( incomingPacket.hasArray() )
               {
                  // The dump starts at arrayOffset plus position because the backing array may be
                  // shared and begin before the buffer's own data.
                  StringUtil.appendHexDump( 
                     b, incomingPacket.array(),
                     incomingPacket.arrayOffset()+incomingPacket.position(),
                     ilen, "\n");
               }
               else
               {
                  byte[] copy = new byte[ilen];
                  // slice() is read instead of the buffer itself so that the returned packet's
                  // position stays at the start of the data.
                  incomingPacket.slice().get( copy );
                  StringUtil.appendHexDump( b, copy, 0, ilen, "\n" );
               }

               cpdLog.trace( b );
            }
            cpdLog.debug( "receive: returning " + incomingPacket );
         }

         return incomingPacket;
      }
      catch ( RuntimeException rx )
      {
         log.debug( "receive: rethrowing", rx );
         throw rx;
      }
      catch ( IOException iox )
      {
         log.debug( "receive: rethrowing", iox );
         throw iox;
      }
   }

   public void send( ByteBuffer bufToSend ) throws IOException
   {
      log.debugCall( "send", bufToSend );

      final OutputStream xo;
      synchronized ( this )
      {
         xo = _xo;
      }
      if ( xo == null )
         throw new EOFException( "connection already closed" );

      // Only the bytes between position and limit are sent; lenCodingSize is how many bytes the
      // packed encoding of that count takes.
      final int bufLen = bufToSend.remaining();
      final int lenCodingSize = IOUtil.getPackedUnsignedIntSize( bufLen );
      final int newPos;

      // Example: arrayOffset 0, position 4, lenCodingSize 1 gives newPos 3, which is at least 0,
      // so the length goes into byte 3 and bytes 3 through 4+bufLen-1 are written in one call;
      // position 0 would give -1 and take the copying branch.
      if ( bufToSend.hasArray() &&
           (newPos = bufToSend.arrayOffset() + bufToSend.position() - lenCodingSize) >= bufToSend.arrayOffset() )
      {
         // The ByteBuffer provided a regular accessible array and there is
         // room for the length encoding before the current position, so the
         // packet length bytes are written "underneath" the data, avoiding
         // a temporary byte array to hold the contiguous packet.

         IOUtil.encodePackedUnsignedInt( bufToSend.array(), newPos, bufLen );

         if ( cpdLog != null && cpdLog.isDebugEnabled() )
         {
            cpdLog.debug( "send: overwrote previous " +lenCodingSize+ " byte(s) " +
                          "to avoid a " +bufLen+ "-byte copy" );

            if ( cpdLog.isTraceEnabled() )
            {
               StringBuilder b = new StringBuilder( 15 + 5*bufLen );
               b.append( "send:\n" );
               StringUtil.appendHexDump( b, bufToSend.array(), newPos,
                                         lenCodingSize+bufLen, "\n" );
               cpdLog.trace( b );
            }
         }

         // This overwrites the caller's bytes just before position, so those bytes must be
         // expendable headroom.
         xo.write( bufToSend.array(), newPos, lenCodingSize+bufLen );
         // Marks the buffer as fully consumed, matching what get() does to it in the copying
         // branch.
         bufToSend.position( bufToSend.limit() );
      }
      else
      {
         // No accessible ByteBuffer array, or no room before the current
         // position to put the packet size in. We have to make a second
         // copy of the data here.

         byte[] buf = new byte[lenCodingSize + bufLen];
         IOUtil.encodePackedUnsignedInt( buf, 0, bufLen );
         // The payload is copied in directly after the length bytes, which also advances bufToSend
         // to its limit.
         bufToSend.get( buf, lenCodingSize, bufLen );
         if ( cpdLog != null && cpdLog.isDebugEnabled() )
         {
            cpdLog.debug( "send: [INEFFICIENT] copied " +bufLen+ " bytes to " +
                          "prepend " +lenCodingSize+ "-byte length value" );

            if ( cpdLog != null && cpdLog.isTraceEnabled() )
            {
               StringBuilder b = new StringBuilder( 15 + 5*bufLen );
               b.append( "send:\n" );
               StringUtil.appendHexDump( b, buf, 0, buf.length, "\n" );
               cpdLog.trace( b );
            }
         }
         xo.write( buf );
      }
      // Flushing after each packet means the peer never waits on bytes buffered locally.
      xo.flush();
   }


   /**
    * Send a CONNECT request to the proxy and read its reply.
    * @param socket             socket to write the request to and read the reply from
    * @param targetHost         host name
    * @param targetPort         port
    * @param base64encoded_prcred credential string or null if not exist
    * @throws IOException if the proxy does not establish the connection
    */
   protected void doProxyConnect(Socket socket, String targetHost, int targetPort,
                                 String base64encoded_prcred)
      throws IOException {

    OutputStream os;
    byte[] outbuf;

    // Writes a request such as "CONNECT host:443 HTTP/1.1" with a User-Agent header, an optional
    // Proxy-authorization header and a blank line, then reads the reply on the same socket.
    os = socket.getOutputStream();
    String proxyauth = "";
    if (base64encoded_prcred != null)
      proxyauth = "Proxy-authorization: basic "+base64encoded_prcred+"\r\n";
    String connReq = "CONNECT "+targetHost+":"+targetPort+" HTTP/1.1\r\n" +
                     "User-Agent: " + createUserAgentName() + "\r\n" +
                     proxyauth +
                     "\r\n";
    try {
            outbuf = connReq.getBytes("ASCII7");
    } catch (UnsupportedEncodingException uee) {
            outbuf = connReq.getBytes();
    }
        os.write(outbuf);
    os.flush();
    // Read the response until an empty line has been seen, keeping only
    // the first line, up to the size of the buffer.
    byte[] rspBuf = new byte[200];
    String rsp;
    int rdpos = 0;
    int detectedcr = 0;
    boolean skippedheader = false;
    InputStream is = socket.getInputStream();
    int r;
    // detectedcr counts consecutive line feeds while carriage returns are ignored, so "HTTP/1.1
    // 200 OK\r\n\r\n" stops after the second \n; any other byte resets the count, and only bytes
    // before the first \n are kept.
    while (detectedcr < 2) {
      r = is.read();
      if (r < 0)
        throw new IOException("Unexpected EOF from proxy");
      if (r == '\n') {
        skippedheader = true;
        detectedcr++;
      } else if (r != '\r') {
        detectedcr=0;
        if (!skippedheader) {
          // Status lines longer than the 200-byte buffer are cut off silently instead of failing.
          if (rdpos<rspBuf.length)
            rspBuf[rdpos++]=(byte)r;
        }
      }
    }

    try {
       rsp = new String(rspBuf, 0, rdpos, "ASCII7");
    } catch (UnsupportedEncodingException uee) {
       rsp = new String(rspBuf, 0, rdpos);
    }
    // Accepts any HTTP version followed by status 200 and optional text, for example "HTTP/1.0 200
    // Connection established"; a 407 or any other status raises IOException.
    if (!rsp.matches("(?s)\\s*HTTP/\\S+\\s+200(\\s.*)?")) {
      System.out.println("proxy returns:\n"+rsp);
      throw new IOException("Proxy returns \""+rsp+"\"");
    }
   }

  /**
   * Builds "title version; JRE javaVersion; osName osVersion osArch", using the simple class name
   * in place of title and version when the package has no implementation title.
   */
  protected String createUserAgentName() {
    StringBuilder sb = new StringBuilder();

    Package p = this.getClass().getPackage();
    if (p != null && p.getImplementationTitle() != null) {
      sb.append(p.getImplementationTitle());
          sb.append(' ').append(p.getImplementationVersion());
    } else {
      String cn = this.getClass().getName();
      sb.append(cn.substring(cn.lastIndexOf('.')+1));
    }

    sb.append("; JRE ").append(System.getProperty("java.version"));
    sb.append("; ").append(System.getProperty("os.name"));
    sb.append(' ').append(System.getProperty("os.version"));
    sb.append(' ').append(System.getProperty("os.arch"));
    return sb.toString();
  }

}
