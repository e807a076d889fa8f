package com.tallero.sess;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Resource values live in one static map filled while the class initializes. log and _values must
 * stay declared above the makeRes calls in field initializers, because static initializers run in
 * textual order. In the summary formats, {3,choice,-1#...|1#...} prints only {1} when argument 3
 * is below 1; an argument 3 of 5 prints "user #5 ...". The disconnect time appears only when
 * argument 9 is greater than 1.
 */
public class Res
  extends ResourceBundle
{
  /** global logging context */

  private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());

  /** map containing resource bindings */

  private static final Map<String, Object> _values = new HashMap<String, Object>();
  
  /** 
   * Default time zone for session timestamps
   */
   
  public static final String DEFAULT_TIME_FMT_TZ = "UTC";

  /** 
   * Default format string for the session summary
   */
   
  public static final String DEFAULT_SUMMARY_FMT =
    "sess #{0}, {3,choice,-1#{1}, |1#user '#'{3} {1}, }{4,choice,-1#|1#node '#'{4} \"{5}\", }{7,time,yyyy-MM-dd HH:mm:ss zzz}{9,choice,1< -> {8,time,yyyy-MM-dd HH:mm:ss zzz}}, {12} from {10,choice,0#unknown address|1#{11}}, User-Agent \"{2}\"";

  /** 
   * Default format string for the session summary, without the disconnect time.
   */
   
  public static final String DEFAULT_SUMMARY_WITHOUT_DISCONNECT_FMT =
    "sess #{0}, {3,choice,-1#{1}, |1#user '#'{3} {1}, }{4,choice,-1#|1#node '#'{4} \"{5}\", }{7,time,yyyy-MM-dd HH:mm:ss zzz} from {10,choice,0#unknown address|1#{11}}, User-Agent \"{2}\"";

  /**
   * Return resource bundle for our class.
   */

  public static ResourceBundle getBundle()
  {
    // The lookup is by class name, so this class serves as the base bundle.
    return ResourceBundle.getBundle(Res.class.getName());
  }

  /**
   * Return value of given key, or null
   */

  @Override
  public Object handleGetObject(String key)
  {
    // A null here makes ResourceBundle.getObject fall back to the parent bundle and then throw
    // MissingResourceException.
    return _values.get(key);
  }

  /**
   * Return an enumeration of all keys.
   */

  @Override
  public Enumeration<String> getKeys()
  {
    // This lists every registered key, including the format keys and all browserProps entries.
    return Iterators.asEnumeration(_values.keySet());
  }

  /**
   * Put something into the resource map, with the given key.
   *
   * @param key   the key
   * @param value the value
   *
   * @return the given key
   */

  protected static String makeRes(String key, Object value)
  {
    log.debug("makeRes: " + key + "=" + value);

    // A repeated key replaces the earlier value. The last definition wins and only a warning is
    // logged.
    if (_values.put(key, value) != null)
    {
      log.warn("makeRes: duplicate definition for " + key);
    }

    // Returning the key lets a constant both register its default and hold the key in one
    // expression.
    return key;
  }

  /**
   * The resource key of the time zone used to format session timestamps,
   * such as connect/disconnect times.
   */

  public static final String TIME_FMT_TZ =
    Res.makeRes("sess.time.fmt.tz",
                DEFAULT_TIME_FMT_TZ);

  /**
   * The resource key of the format string used to format the human-readable
   * session summary.
   */

  public static final String SUMMARY_FMT =
    Res.makeRes("sess.summary",
                DEFAULT_SUMMARY_FMT);

  /**
   * Like SUMMARY_FMT above, but for the summary format that omits the
   * disconnect time.
   */

  public static final String SUMMARY_WITHOUT_DISCONNECT_FMT =
    Res.makeRes("sess.summary.without.disconnect",
                DEFAULT_SUMMARY_WITHOUT_DISCONNECT_FMT);

  /**
   * String array of key - English text pairs, registered as resources
   * when the class is loaded
   */

  private final static String[][] browserProps =
  {
    { "SessionRecord.PK.name", "Primary Key" },
    { "SessionRecord.PK.desc",
      "<html>The number that uniquely identifies a SessionRecord<br>" +
      "which gives the login and logout times of a single logical<br>" +
      "connection to the server (reconnections within a 60 second<br>" +
      "expiration period are counted as one logical session).</html>" },
    { "SessionRecord.loginName.name", "Login Name" },
    { "SessionRecord.loginName.desc",
      "<html>The login name of the user, which is the unique identifier<br>" +
      "(no spaces and no more than 20 characters) that the user typed<br>" +
      "into the \"login\" field of the application login screen.</html>" },
    { "SessionRecord.userAgent.name", "User Agent" },
    { "SessionRecord.userAgent.desc",
      "<html>The client application name or other User-Agent string<br>" +
      "by which the client application identified itself at login.</html>" },
    { "SessionRecord.inetAddress.name", "Inet Address" },
    { "SessionRecord.inetAddress.desc",
      "<html>The IP address from which the connection was initiated in its<br>" +
      "string (dotted-quad) form, or the empty string if the initiator<br>" +
      "address could not be determined.</html>" },

    { "SessionRecord.user.name", "User" },
    { "SessionRecord.user.desc", "<html>The user whiched authenticated this session.</html>" },
    { "SessionRecord.node.name", "User's Node" },
    { "SessionRecord.node.desc",
      "<html>The credit node (firm or branch) with with the User is associated.</html>" },

    { "SessionRecord.connectTime.name", "Connect Time" },
    { "SessionRecord.connectTime.desc",
      "<html>The time that this session was first authenticated.</html>" },
    { "SessionRecord.disconnectTime.name", "Disconnect Time" },
    { "SessionRecord.disconnectTime.desc",
      "<html>The time that this session was terminated. This is either<br>the time of the explicit disconnect, or the time that the server<br>gave up waiting for the client to respond. This is the time that<br>any Kill-On-Disconnect orders were frozen.</html>" },
    { "SessionRecord.lastActiveTime.hidden", "true" },
    { "SessionRecord.lastActiveTime.name", "Last Active Time" },
    { "SessionRecord.lastActiveTime.desc",
      "<html>The last time user activity was recorded for this session.<br>Updated at periodic intervals.</html>" },
    { "SessionRecord.status.name", "Status" },
    { "SessionRecord.status.desc",
      "<html>The status of the session associated with this session<br>" +
      "record, for instance CONNECTED, DISCONNECTED_ORDERLY, or<br>" +
      "DISCONNECTED_TIMEOUT.</html>" },

    { "SessionRecord.activeSessionOrders.hidden", "true" },
    { "SessionRecord.activeSessionQuoteRequests.hidden", "true" },
    { "SessionRecord.activeSessionQuotes.hidden", "true" },
    { "SessionRecord.boundConnection.hidden", "true" },
    { "SessionRecord.subscribedRooms.hidden", "true" },
    { "SessionRecord.subscribedRooms.name", "Subscribed Rooms" },
    { "SessionRecord.subscribedRooms.desc",
      "<html>The rooms for which this session is subscribing to prices.</html>" },
  };

  /**
   * This runs after the TIME_FMT_TZ and SUMMARY initializers. A matching key here would override
   * those values.
   */
  static
  {
    for (String[] prop : browserProps)
    {
      // Each entry must have at least two elements: the key, then the English text.
      makeRes(prop[0], prop[1]);
    }
  }
}
