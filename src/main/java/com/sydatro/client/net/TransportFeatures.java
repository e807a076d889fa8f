/*
 * Holds an immutable description of a packet transport endpoint: wire type, host, port and a map
 * of named parameters. It converts both ways between that description and a URL whose protocol,
 * path and query string carry the same information; get() parses a URL and getURL() builds one.
 * Every change goes through getWith methods that return a new instance, or this one when nothing
 * changed, and the constructed URL and its string are cached. The wire type also picks a client
 * class loaded by reflection, which newPacketTransportClientInstance wraps in encryption and
 * compression layers when those flags are set.
 */
package com.sydatro.client.net;

import com.sydatro.log.LoggingContext;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.util.Immutable;
import com.sydatro.util.ReflectUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/** 
 * This class represents all the features of a 
 * {@link PacketTransport} that must be identified by the client and server.
 * <p>
 * The protocol handler package for the special URL protocols is installed
 * when this class is initialized.
 */
public final class TransportFeatures implements Immutable
{
   private static final LoggingContext log = 
      LoggingContext.Factory.create( TransportFeatures.class );

   //--------------------------------------------------------------------------
   // Static initialization
   //--------------------------------------------------------------------------

   static
   {
      // Install a handler for the special protocols, ignoring a
      // SecurityException when the system property may not be set.
      try { installProtocolHandlerPkg(); } catch ( SecurityException e )  {}
   }
   
   //--------------------------------------------------------------------------
   // Wire types
   //--------------------------------------------------------------------------

   public static final int NO_WIRE        = 0;
   /**
    * Each wire type constant is an index into wireTypeClientClassName and wireTypeName, so both
    * arrays must keep this exact order.
    */
   public static final int PLAIN_SOCKET   = 1;
   public static final int SSL_SOCKET     = 2;
   public static final int HTTP_N_PLUS_ONE = 3;
   public static final int HTTPS_N_PLUS_ONE = 4;
   public static final int FIX43_TUNNEL  = 5;
   public static final int FIX44_TUNNEL  = 6;

   /**
    * Most entries are plain class names loaded only when needed, so a missing implementation
    * causes a failure only when that wire type is actually requested.
    */
   private static final String[] wireTypeClientClassName = {
	      "com.sydatro.client.net.DirectPacketTransportClient",
         SocketPacketTransportClient.class.getName(),
         SSLPacketTransportClient.class.getName(),
         "com.sydatro.client.net.NPlusOnePacketTransportClient",
		 "com.sydatro.client.net.NPlusOnePacketTransportClient",
		 "com.tallero.fix.QFTunnelPacketTransportClient",
		 "com.tallero.fix.QFTunnelPacketTransportClient",
   };

   private static final String[] wireTypeName = {
         "NO_WIRE",
         "PLAIN_SOCKET",
         "SSL_SOCKET",
         "HTTP_N_PLUS_ONE",
         "HTTPS_N_PLUS_ONE",
         "FIX43_TUNNEL",
         "FIX44_TUNNEL",
   };

   /**
    * True only if the index is in range, the named class loads, and it has a public constructor
    * taking TransportFeatures; any failure, including an out-of-range index, yields false.
    */
   public static boolean isWireTypeSupported(int wireType) {
		try {
			String clazzname = wireTypeClientClassName[wireType];
			Class<?> clazz = ReflectUtil.getClassForName(clazzname);
			clazz.getConstructor(TransportFeatures.class);
		} catch (Exception e) {
			return false;
		}
		return true;
   }

   //--------------------------------------------------------------------------

   public static final TransportFeatures IN_PROCESS =
         new TransportFeatures( NO_WIRE, null, -1 );

   //--------------------------------------------------------------------------
   // Coding standards
   //--------------------------------------------------------------------------

   /**
    * Coding bit that omits field item byte counts.
    */
   public static final int CODING_BIT_OMIT_ITEM_BYTE_COUNTS = 0x01;

   /**
    * Coding bit for server timestamps.
    */
   public static final int CODING_BIT_SERVER_TIMESTAMPS     = 0x02;

   /**
    * Coding bit for client timestamps.
    */
   public static final int CODING_BIT_CLIENT_TIMESTAMPS     = 0x04;

   /**
    * The legacy coding with no coding bits set.
    */
   public static final int CODING_LEGACY    = 0x00;

   /**
    * The standard coding, which omits field item byte counts.
    */
   public static final int CODING_STANDARD = CODING_BIT_OMIT_ITEM_BYTE_COUNTS;

   /**
    * The standard coding with server and client timestamps.
    */
   public static final int CODING_WITH_TIMESTAMPS = 
      CODING_STANDARD | CODING_BIT_SERVER_TIMESTAMPS | CODING_BIT_CLIENT_TIMESTAMPS;

   //--------------------------------------------------------------------------
   // URL query parameter names
   //--------------------------------------------------------------------------

   /**
    * Param name for packet encryption.
    */
   private static final String ENCRYPTED_PARAM = "e";
   
   /**
    * Param name for packet compression.
    */
   private static final String COMPRESSED_PARAM = "z";
   
   /**
    * Param name for the time coding.
    */
   private static final String TIME_CODING_PARAM = "t";
   
   /**
    * Param name for the number of router hops.
    */
   private static final String ROUTER_HOPS_PARAM = "r";
   
   /**
    * Param name for the transport bind address.
    */
   private static final String BIND_ADDRESS_PARAM = "b";

   /**
    * Param name for the version.
    */
   private static final String VERSION_PARAM = "v";

   //--------------------------------------------------------------------------
   // Static Factory
   //--------------------------------------------------------------------------

   /**
    * Use the URL created by {@link #getURLString} to construct a new 
    * TransportFeatures object.
    */
   public static TransportFeatures get( String urlString )
   {
      log.debugCall( "get", urlString );

      URL url;
      
      try { url = new URL( urlString ); }
      catch ( MalformedURLException x ) { throw new RuntimeException( x ); }

      String host = url.getHost();
      // -1 when the URL has no port, which is carried through unchanged and resolved later by the
      // client.
      int port = url.getPort();
      // The N-plus-one variants differ from the plain socket types only by this path prefix, which
      // getURLInternal writes for them.
      boolean nPlusOne = url.getFile().startsWith( "/proxy/NPlusOne" );
      TransportFeatures t;

      // The inproc case returns the shared IN_PROCESS instance and ignores the URL's host and
      // port, though query parameters are still applied.
      if ( url.getProtocol().equals( "inproc" ) )
         t = IN_PROCESS;
      else if ( url.getProtocol().equals( "http" ) )
         t = nPlusOne ? new TransportFeatures( HTTP_N_PLUS_ONE, host, port ) :
                        new TransportFeatures( PLAIN_SOCKET, host, port );
      else if ( url.getProtocol().equals( "https" ) )
         t = nPlusOne ? new TransportFeatures( HTTPS_N_PLUS_ONE, host, port ) :
                        new TransportFeatures( SSL_SOCKET, host, port );
      else if ( url.getProtocol().equals( "fix43" ))
         t = new TransportFeatures( FIX43_TUNNEL, host, port );
      else if ( url.getProtocol().equals( "fix44" ))
         t = new TransportFeatures( FIX44_TUNNEL, host, port );
      else
         throw new IllegalArgumentException(
            "unsupported protocol: " + url.getProtocol() );
         
      String query = url.getQuery();
      if (query != null && query.length() > 0) {
        // Both ';' and '&' separate parameters; each token is applied in turn to the result of the
        // previous one.
        StringTokenizer tok = new StringTokenizer(query, ";&");
        while (tok.hasMoreTokens())
          t = t.getWithFeature(tok.nextToken());
      }

      return t;
   }

   //--------------------------------------------------------------------------
   // Private state
   //--------------------------------------------------------------------------
   
   /**
    * Storage for all queryable parameters.
    */
   private final ImmutableHashMap<String, Object> _params;
   
   /**
    * The wire type (see the wire type constants above).
    */
   private final int _wireType;
   
   /**
    * The host.
    */
   private final String _host;
   
   /**
    * The port.
    */
   private final int _port;
   
   
   //--------------------------------------------------------------------------
   // Lazy instance fields
   //--------------------------------------------------------------------------
   
   /**
    * The <code>URL</code> for this object. Lazy-initialized by 
    * {@link #getURL}.
    */
   private URL _url;

   /**
    * The <code>URL.toString</code> for this object. 
    * Lazy-initialized by {@link #getURLString}.
    */
   private String _urlString;

   //--------------------------------------------------------------------------
   // Construction
   //--------------------------------------------------------------------------

   /**
    * Convenience constructor with an empty parameter map.
    * See the specific
    * <code>getWith</code> methods for a more semantic way of constructing
    * new objects.
    */
   public TransportFeatures( int wireType, String host, int port )
   {
      // Uses the shared empty parameter map, so every object starts without encryption,
      // compression, time coding, router hops, bind address or version.
      this( wireType, host, port, ImmutableHashMap.empty() );
   }
   
   /**
    * The core constructor and the one called by all others.
    */
   private TransportFeatures( int wireType, String host, int port,
                              ImmutableHashMap<String,Object> params )
   {
      // The level check avoids building the varargs array when debug logging is off.
      if ( log.isDebugEnabled() )
         log.debugCall( "<init>", wireType, host, port, "..." );

      _wireType = wireType;
      _host = host;
      _port = port;
      _params = params;
   }

   //--------------------------------------------------------------------------
   // Parameter coercion
   //--------------------------------------------------------------------------
   
   /**
    * Construct a new <code>TransportFeatures</code> object that differs from 
    * this object only in "setting" the feature specified by 
    * <code>nameEqValue</code>. This will interpret the <code>name</code>
    * and <code>value</code>, and also accepts a long name for some
    * features.
    * <p>
    * The intended use of this is to directly handle parameters specified
    * like this:
    * <pre>
    *    http://hostname/path?e=1;z&amp;b=10.0.0.99&amp;t=7
    * </pre>
    * A parameter specified as a "flag", i.e. without an equals sign, 
    * is interpreted as "turn the flag on". A parameter specified 
    * as <code>name=0</code> turns a flag off, which is the same as
    * being missing from the URL entirely.
    * 
    * @throws IllegalArgumentException if value is invalid for the
    *    specified name
    */
   public TransportFeatures getWithFeature( String nameEqValue )
   {
      String name = nameEqValue;
      // A bare name such as "z" is treated as "z=1", which turns the flag on.
      String value = "1";
      
      int equalsPos = nameEqValue.indexOf( '=' );
      if ( equalsPos >= 0 )
      {
         name = nameEqValue.substring( 0, equalsPos );
         value = nameEqValue.substring( equalsPos + 1 );
      }
      
      TransportFeatures r;
      if ( name.equals( ENCRYPTED_PARAM ) || name.equals( "encrypted" ) )
      {
         // Any value greater than 0 turns the flag on, so "e=2" also enables encryption, while
         // "e=0" or a negative value removes it; a non-numeric value throws NumberFormatException,
         // which is an IllegalArgumentException.
         r = getWithEncryption( Integer.parseInt( value ) > 0 );
      }
      else if ( name.equals( COMPRESSED_PARAM ) || name.equals( "compressed" ) )
      {
         r = getWithCompression( Integer.parseInt( value ) > 0 );
      }
      else if ( name.equals( TIME_CODING_PARAM ) ||
                name.equals( "timecoding" ) )
      {
         // The time coding is stored as an Integer, and 0 or less removes it; for example "t=7"
         // stores 7 and is written back as "t=7".
         r = getWithTimeCoding( Integer.parseInt( value ) );
      }
      else if ( name.equals( ROUTER_HOPS_PARAM ) )
      {
         r = getWithRouterHops( Integer.parseInt( value ) );
      }
      else if ( name.equals( BIND_ADDRESS_PARAM ) ||
                name.equals( "bind_addr" ) )
      {
         // Bind and version values are stored as strings without validation, apart from the length
         // limit in getWithParam.
         r = getWithBindAddress( value );
      }
      else if ( name.equals( VERSION_PARAM ) ||
                name.equals( "version" ) )
      {
         r = getWithVersion( value );
      }
      else
      {
         // Unknown names are kept as strings, so a bare flag "x" is stored as "1" and later
         // written back as "x=1" rather than as "x".
         r = getWithParam( name, value );
      }

      return r;
   }
   
   //--------------------------------------------------------------------------
   // Construction from other TransportFeatures objects.
   // 
   // Each method returns this object if nothing changes.
   //--------------------------------------------------------------------------
   
   public TransportFeatures getWithWireType( int wireType )
   {
      // Like the other getWith methods, this shares the existing parameter map, which is safe
      // because the map is immutable.
      return wireType == _wireType ? 
         this : new TransportFeatures( wireType, _host, _port, _params );
   }


   public TransportFeatures getWithHost( String host )
   {
      // Comparing with equals, not ==, returns this for an equal host string, so callers can rely
      // on identity to detect "no change".
      return host.equals(_host) ? 
         this : new TransportFeatures( _wireType, host, _port, _params );
   }


   public TransportFeatures getWithPort( int port )
   {
      return port == _port ? 
         this : new TransportFeatures( _wireType, _host, port, _params );
   }


   public TransportFeatures getWithEncryption( boolean flag )
   {
      ImmutableHashMap<String, Object> newParams =
         flag ? _params.withPut( ENCRYPTED_PARAM, Boolean.TRUE ) :
                _params.withRemove( ENCRYPTED_PARAM );

      // The identity check returns this only when withPut or withRemove hands back the same map
      // instance; otherwise a new object is built around the new map.
      return newParams == _params ?
         this : new TransportFeatures( _wireType, _host, _port, newParams );
   }
   
   public TransportFeatures getWithCompression( boolean flag )
   {
      ImmutableHashMap<String, Object> newParams =
         flag ? _params.withPut( COMPRESSED_PARAM, Boolean.TRUE) :
                _params.withRemove( COMPRESSED_PARAM );
      
      return newParams == _params ?
         this : new TransportFeatures( _wireType, _host, _port, newParams );
   }
   
   public TransportFeatures getWithTimeCoding( int coding )
   {
      // Zero and negative codings are both treated as "not set" and removed, so getTimeCoding()
      // then returns 0.
      ImmutableHashMap<String, Object> newParams =
         coding > 0 ? _params.withPut( TIME_CODING_PARAM, coding ) :
                        _params.withRemove( TIME_CODING_PARAM );
      
      return newParams == _params ?
         this : new TransportFeatures( _wireType, _host, _port, newParams );
   }
   
   public TransportFeatures getWithRouterHops( int hops )
   {
      // Same rule as time coding: a hop count of 0 or less removes the parameter, and
      // getRouterHops() then reports 0.
      ImmutableHashMap<String, Object> newParams =
         hops > 0 ? _params.withPut( ROUTER_HOPS_PARAM, hops ) :
                    _params.withRemove( ROUTER_HOPS_PARAM );
      
      return newParams == _params ?
         this : new TransportFeatures( _wireType, _host, _port, newParams );
   }

   public TransportFeatures getWithVersion(String version)
   {
     // Versions, unlike flags, are stored as strings, so getVersion() returns exactly what was
     // passed in.
     return getWithParam(VERSION_PARAM, version);
   }

   public TransportFeatures getWithBindAddress(String bindAddress)
   {
     // Passing null removes the bind address, which start() in the socket client uses to leave it
     // out of the URL sent to the peer.
     return getWithParam(BIND_ADDRESS_PARAM, bindAddress);
   }

   public TransportFeatures getWithParam( String name, String value )
   {
      // Values longer than 1500 characters are rejected before any change is made; null is allowed
      // and means "remove".
      if (value != null && value.length() > 1500) {
        throw new IllegalArgumentException("parameter value too large");
      }
      ImmutableHashMap<String, Object> newParams =
         value != null ?
              _params.withPut( name, value ) :
              _params.withRemove( name );
      
      return newParams == _params ?
         this : new TransportFeatures( _wireType, _host, _port, newParams );
   }

   //--------------------------------------------------------------------------
   // Internal helper methods
   //--------------------------------------------------------------------------

   /**
    * Calls {@link #appendFeaturesToURLQueryString} on a new
    * <code>StringBuilder</code> with no initial data and returns
    * the result of calling <code>StringBuilder.toString</code> on the
    * query string.
    *
    */
   private String getURLQueryString()
   {
      // Yields "" when there are no parameters, otherwise a string such as "?e;t=7".
      StringBuilder b = new StringBuilder();
      appendFeaturesToURLQueryString( b );
      return b.toString();
   }

   /**
    * Each parameter in the map creates one parameter in the query string.
    * <p>
    * The order of the parameters follows the iteration order of the
    * parameter map, not the order in which they were added.
    *
    *
    * @param u the string builder to craft the query string in
    */
   private StringBuilder appendFeaturesToURLQueryString( StringBuilder u )
   {
      // A boolean "true" feature is formatted as just the key,
      // and every other non-null value is specified as key=value.
      
      for ( Iterator<Map.Entry<String, Object>> i = _params.entrySet().iterator();
            i.hasNext(); )
      {
         Map.Entry<String, Object> e = i.next();
         String k = e.getKey();
         
         // Boolean true is written as a bare key; Boolean false is not skipped here and is written
         // as "key=false", while null values are skipped.
         if ( e.getValue() instanceof Boolean && (Boolean)e.getValue() )
            appendURLQueryParam( u, k );
         else if ( e.getValue() != null )
            appendURLQueryParam( u, k + '=' + e.getValue() );
      }

      return u;
   }

   /**
    * If a ? or semicolon is not already at the end of the not-URL-escaped
    * sequence of parameters specified so far, an appropriate delimiter is 
    * appended. The specified <code>name=value</code> pair is appended without
    * URL escaping.
    *  
    * @param u the <code>StringBuilder</code> to append to
    * @param nameEqValue the parameter to append
    * 
    * @return the result of appending to <code>u</code>
    */
   private static StringBuilder appendURLQueryParam( StringBuilder u,
                                                     String nameEqValue )
   {
      // For example, "e" on an empty builder gives "?e", and then "t=7" gives "?e;t=7"; ';' is
      // used because get() splits on it.
      if ( u.length() == 0 )
         u.append( '?' );
      else if ( u.charAt( u.length() - 1 ) != '?' )
         u.append( ';' );
      
      return u.append( nameEqValue );
   }

   /**
    * Return <code>true</code> iff the specified parameter is present
    * and set equal to <code>true</code>. Returns <code>false</code>
    * for anything else, including missing.
    */
   private boolean getBooleanParam( String name )
   {
      // The cast assumes the value is a Boolean, which holds for the encryption and compression
      // keys when they are set through their own getWith methods.
      Boolean b = (Boolean)_params.get( name );
      return b != null && b.booleanValue();
   }

   //--------------------------------------------------------------------------
   // Attributes
   //--------------------------------------------------------------------------
   
   /**
    * Return the URL object that can be used to obtain any of the wire 
    * parameters. This creates the URL the first time called and
    * then caches the result.
    */
   public URL getURL()
   {
      // Built once, on the first call, and then reused; this is safe only because every field it
      // reads is final.
      if ( _url == null )
      {
         String query = getURLQueryString();
         // A query of only "?" is dropped so the URL does not end with an empty query marker.
         if ( query.equals( "?" ) ) query = "";
         return _url = getURLInternal( query );
      }

      return _url;
   }

   /** Calls URL.toString on the result of {@link #getURL}. */
   public String toString()
   {
      return getURLString();
   }

   /** Cached version of URL.toString on the result of {@link #getURL}. */
   public String getURLString() {
      // Caches the string form separately from the URL, so toString() on frequently logged objects
      // does not rebuild it.
      if ( _urlString == null )
         _urlString = getURL().toString();
      return _urlString;
   }

   /**
    * Throws an exception if no protocol string is assigned to the
    * specified wire type.
    */
   private URL getURLInternal( String formattedQuery )
   {
      try
      {
         // The protocol string for each wire type must match a branch in get(), otherwise a round
         // trip through the URL string would fail.
         switch ( _wireType )
         {
            case NO_WIRE:
               return new URL( "inproc", _host, _port, formattedQuery );
            case PLAIN_SOCKET:
               return new URL( "http", _host, _port, formattedQuery );
            case SSL_SOCKET:
               return new URL( "https", _host, _port, formattedQuery );
            case HTTP_N_PLUS_ONE:
               // The query goes after the fixed path, for example "/proxy/NPlusOne?z".
               return new URL( "http", _host, _port, "/proxy/NPlusOne" + formattedQuery  );
            case HTTPS_N_PLUS_ONE:
               return new URL( "https", _host, _port, "/proxy/NPlusOne" + formattedQuery );
            case FIX43_TUNNEL:
               return new URL( "fix43", _host, _port, formattedQuery );
            case FIX44_TUNNEL:
               return new URL( "fix44", _host, _port, formattedQuery );
            default:
               // Reached for any wire type outside the constants; it is unchecked and is not
               // wrapped like MalformedURLException.
               throw new IllegalArgumentException(
                  "unknown wire type " + _wireType );
         }
      }
      catch ( MalformedURLException x )
      {
         throw new RuntimeException( x );
      }
   }
   
   public int getWireType() { return _wireType; }
   public String getHost() { return _host; }
   public int getPort() { return _port; }

   /**
    * Get the String value of the parameter specified by <code>name</code>.
    *
    * @return the value or null if not specified
    */
   public String getParam( String name )
   {
      // Converts the stored value with toString, so flags set through their own methods read back
      // as "true" and numeric parameters as their decimal text.
      Object value = _params.get( name );
      return value == null ? null : value.toString();
   }

   public String getBindAddress() { return getParam(BIND_ADDRESS_PARAM); }
   public String getVersion() { return getParam(VERSION_PARAM); }

   public boolean isCompressed() { return getBooleanParam( COMPRESSED_PARAM ); }
   public boolean isEncrypted() { return getBooleanParam( ENCRYPTED_PARAM ); }
   public int getTimeCoding()
   {
      // The Integer cast holds when the value was set through getWithTimeCoding or by the "t"
      // name, both of which parse it.
      Integer n = (Integer)_params.get( TIME_CODING_PARAM );
      return n == null ? 0 : n.intValue();
   }

   public int getRouterHops()
   {
      Integer n = (Integer)_params.get( ROUTER_HOPS_PARAM );
      return n == null ? 0 : n.intValue();
   }

   public String getWireTypeName() { return getWireTypeName( _wireType ); }

   public static String getWireTypeName( int wireType )
   {
      // Out-of-range values, including negatives, map to "UNKNOWN_WIRE_TYPE" instead of throwing.
      return wireType < 0 || wireType >= wireTypeName.length ?
         "UNKNOWN_WIRE_TYPE" : wireTypeName[wireType];
   }

   /**
    * Create a new client instance of the type of wire specified in this 
    * {@link TransportFeatures} object.
    * The client class is loaded dynamically by name.
    *
    * @return a new {@link PacketTransport} instance
    */
   public PacketTransport newWireTypeClientInstance() throws IOException
   {
      // A wire type outside the array bounds throws ArrayIndexOutOfBoundsException here, before
      // the try block.
      String className = wireTypeClientClassName[_wireType];
      try
      {
         Class<?> clazz = ReflectUtil.getClassForName( className );
         // The client class must have a public constructor that takes exactly one
         // TransportFeatures argument.
         Constructor<?> ctor = clazz.getConstructor(new Class<?>[] { TransportFeatures.class });
         return (PacketTransport)ctor.newInstance( this );
      }
      catch (InvocationTargetException e)
      {
        // Exceptions thrown by the client constructor are unwrapped, so an IOException or
        // RuntimeException reaches the caller as it was thrown; other checked causes stay wrapped.
        if (e.getTargetException() instanceof IOException)
          throw (IOException)e.getTargetException();
        if (e.getTargetException() instanceof RuntimeException)
          throw (RuntimeException)e.getTargetException();
        throw new RuntimeException(e);
      }
      catch ( Exception x ) 
      {
         // Any other reflection failure, such as a missing class, a missing constructor or an
         // abstract class, is reported as an unavailable implementation.
         throw new UnsupportedOperationException(
            "Unavailable PacketTransport implementation: " + className ); 
      }
   }
   
   /**
    * Construct a new client for the protocol implied by this 
    * <code>TransportFeatures</code> instance, and add the appropriate wrapper
    * layers for compression and encryption as necessary.
    */
   public PacketTransport newPacketTransportClientInstance() 
         throws IOException
   {
      // Logs the full URL, including every parameter, each time a client is created.
      log.info( "newPacketTransportClientInstance: " + getURLString() );

      try
      {
         PacketTransport n = newWireTypeClientInstance();

         // The encryption wrapper goes directly around the wire client; compression, if enabled,
         // then wraps the encryption wrapper and is outermost.
         if ( isEncrypted() )
            n = new EncryptionAddingPacketTransportClient( n );
         
         if ( isCompressed() )
            n = new CompressionAddingPacketTransportClient( n );
         
         return n;
      }
      catch ( LinkageError x )
      {
         // A LinkageError, such as a class that cannot be loaded on this platform, is turned into
         // an unchecked, descriptive exception.
         throw new UnsupportedOperationException(
            "This platform cannot connect to " + this + ": " + x );
      }
   }

   //--------------------------------------------------------------------------
   // Protocol handler installer
   //--------------------------------------------------------------------------

   private static void installProtocolHandlerPkg()
   {
      // The handler package list is read from the JVM-wide system property, so this change affects
      // URL parsing for the whole process.
      String old = System.getProperty(
         "java.protocol.handler.pkgs", "" );

      // The contains check keeps repeated class initialization, for example from several class
      // loaders, from adding the package twice.
      if ( !old.contains( "com.tallero.protocol" ) )
      {
         if ( old.length() > 0 )
            old += " | ";
         
         // URL construction for the non-standard protocols used above depends on a handler from
         // this package being found through this property.
         System.setProperty(
            "java.protocol.handler.pkgs",
            old + "com.tallero.protocol" );
      }
   }

}
