/*
 * Builds one in-memory table of English user-interface texts while the class initializes, and
 * serves it through the standard ResourceBundle lookup. Each static constant is registered through
 * makeRes, which stores the text under a dotted key and returns the key itself, so the constants
 * are lookup keys rather than display text. The static block at the end loads the rows of the
 * property-browser array into the same table. Field order matters: the logger and the map must
 * exist before the first makeRes call, and the array must exist before the block that reads it.
 */
package com.tallero.user;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * {@code ResourceBundle} implementation for user international text.
 **/

public class Res extends ResourceBundle
{

  /**
   * Initialized before _values and before every makeRes call, because makeRes logs each entry
   * while the static fields are still being set up in textual order.
   */
  private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());

  /**
   * Looks the bundle up by this class's fully qualified name for the default locale, so
   * ResourceBundle can create this class through its implicit public no-argument constructor;
   * callers then pass the constants below to getString.
   */
  public static ResourceBundle getBundle()
  {
    return getBundle(Res.class.getName());
  }

  /**
   * {@inheritDoc}
   **/

  public Object handleGetObject(String name)
  {
    // An unknown key returns null here, which lets ResourceBundle try any parent bundle and then
    // throw MissingResourceException instead of handing null to the caller.
    return _values.get(name);
  }

  /**
   * {@inheritDoc}
   **/

  public Enumeration<String> getKeys()
  {
    // Keys come out in HashMap order, which is unspecified, so callers should not rely on the
    // order in which entries were registered.
    return Iterators.asEnumeration(_values.keySet());
  }

  /**
   * The table of key/value pairs that make up this {@code ResourceBundle}.
   **/

  private static final Map<String, Object> _values = new HashMap<>();

  /**
   * Each constant holds the key, not the text: for example PRICE_TAKING_PERMISSION_NAME is
   * "price.taking.permission.name", and getString on it yields "Price Taking". The fields are
   * package-private, so only code in this package reads them.
   */
  static final String HOUSE_SUPERVISOR_PERMISSION_NAME = makeRes("house.supervisor.permission.name", "House Supervisor");
  static final String NODE_SUPERVISOR_PERMISSION_NAME = makeRes("node.supervisor.permission.name", "Node Supervisor");
  static final String PRICE_TAKING_PERMISSION_NAME = makeRes("price.taking.permission.name", "Price Taking");
  static final String PRICE_MAKING_PERMISSION_NAME = makeRes("price.making.permission.name", "Price Making");
  static final String RFQ_PERMISSION_NAME = makeRes("rfq.permission.name", "RFQ Trading");
  static final String QUOTING_PERMISSION_NAME = makeRes("quoting.permission.name", "RFQ Reply");
  static final String AUTOMATED_TRADING_PERMISSION_NAME = makeRes("automated.trading.permission.name", "Automated Trading");
  static final String HOLIDAY_UPDATE_PERMISSION_NAME = makeRes("holiday.update.permission.name", "Holiday Update");
  static final String INSTRUMENT_UPDATE_PERMISSION_NAME = makeRes("instrument.update.permission.name", "Instrument Update");
  static final String BOOK_VIEWING_PERMISSION_NAME = makeRes("book.viewing.permission.name", "Book Viewing");
  static final String INTERBANK_DEALER_PERMISSION_NAME = makeRes("interbank.dealer.permission.name", "Interbank Dealer");
  static final String GLOBAL_CANCEL_PERMISSION_NAME = makeRes("global.cancel.permission.name", "Global Cancel");
  static final String PROBLEM_REPORTING_PERMISSION_NAME = makeRes("problem.reporting.permission.name", "Problem Reporting");
  static final String AUTOMATED_STP_PERMISSION_NAME = makeRes("automated.stp.permission.name", "Automated STP");
  static final String AUTOMATED_BOOK_VIEWING_PERMISSION_NAME = makeRes("automated.book.viewing.permission.name", "Automated Book Viewing");
  static final String SALES_TRADER_PERMISSION_NAME = makeRes("sales.trader.permission.name", "Sales Trader");
  static final String TICKER_VIEWING_PERMISSION_NAME = makeRes("ticker.viewing.permission.name", "Ticker Viewing");
  static final String PRICE_FEED_PERMISSION_NAME = makeRes("price.feed.permission.name", "Price Feed");
  static final String CONNECTION_INFO_PERMISSION_NAME = makeRes("connection.info.permission.name", "Connection Information");
  /**
   * One-letter mnemonics, one for each permission name above; the nineteen letters are all
   * different, so keeping them distinct means choosing a letter not yet taken.
   */
  static final String HOUSE_SUPERVISOR_PERMISSION_MNEMONIC = makeRes("house.supervisor.permission.mnemonic", "H");
  static final String NODE_SUPERVISOR_PERMISSION_MNEMONIC = makeRes("node.supervisor.permission.mnemonic", "N");
  static final String PRICE_TAKING_PERMISSION_MNEMONIC = makeRes("price.taking.permission.mnemonic", "T");
  static final String PRICE_MAKING_PERMISSION_MNEMONIC = makeRes("price.making.permission.mnemonic", "M");
  static final String RFQ_PERMISSION_MNEMONIC = makeRes("rfq.permission.mnemonic", "R");
  static final String QUOTING_PERMISSION_MNEMONIC = makeRes("quoting.permission.mnemonic", "Q");
  static final String AUTOMATED_TRADING_PERMISSION_MNEMONIC = makeRes("automated.trading.permission.mnemonic", "A");
  static final String HOLIDAY_UPDATE_PERMISSION_MNEMONIC = makeRes("holiday.update.permission.mnemonic", "O");
  static final String INSTRUMENT_UPDATE_PERMISSION_MNEMONIC = makeRes("instrument.update.permission.mnemonic", "I");
  static final String BOOK_VIEWING_PERMISSION_MNEMONIC = makeRes("book.viewing.permission.mnemonic", "B");
  static final String INTERBANK_DEALER_PERMISSION_MNEMONIC = makeRes("interbank.dealer.permission.mnemonic", "D");
  static final String GLOBAL_CANCEL_PERMISSION_MNEMONIC = makeRes("global.cancel.permission.mnemonic", "C");
  static final String PROBLEM_REPORTING_PERMISSION_MNEMONIC = makeRes("problem.reporting.permission.mnemonic", "P");
  static final String AUTOMATED_STP_PERMISSION_MNEMONIC = makeRes("automated.stp.permission.mnemonic", "S");
  static final String AUTOMATED_BOOK_VIEWING_PERMISSION_MNEMONIC = makeRes("automated.book.viewing.permission.mnemonic", "V");
  static final String SALES_TRADER_PERMISSION_MNEMONIC = makeRes("sales.trader.permission.mnemonic", "L");
  static final String TICKER_VIEWING_PERMISSION_MNEMONIC = makeRes("ticker.viewing.permission.mnemonic", "K");
  static final String PRICE_FEED_PERMISSION_MNEMONIC = makeRes("price.feed.permission.mnemonic", "F");
  static final String CONNECTION_INFO_PERMISSION_MNEMONIC = makeRes("connection.info.permission.mnemonic", "E");

  //------------------------------------------------------------------------
  // Messages from com.tallero.user
  //------------------------------------------------------------------------

  /**
   * The default format string ("MessageFormat-style" message) for a {@see User}.
   **/

  public static final String DEFAULT_SUMMARY_FMT = "user #{0} {1}{3,choice,0#, not active|1#}, node #{4} \"{5}\", house #{7} \"{8}\"";

  /**
   * Stores DEFAULT_SUMMARY_FMT under the key "user.summary". The text is a MessageFormat pattern
   * in which argument 3 below 1 adds ", not active", 1 or more adds nothing, and arguments 2 and 6
   * are never used. For example, arguments 42, "jdoe", unused, 0, 7, "Branch", unused, 2, "East"
   * give: user #42 jdoe, not active, node #7 "Branch", house #2 "East".
   */
  public static final String SUMMARY_FMT = makeRes("user.summary", DEFAULT_SUMMARY_FMT);

  //------------------------------------------------------------------------

  protected static String makeRes(String key, Object value)
  {
    // Logs every definition at debug level, including the long HTML descriptions loaded from
    // browserProps.
    log.debug("makeRes: " + key + "=" + value);

    // A repeated key replaces the earlier value, so the last definition wins, and only a warning
    // records it; class initialization still completes.
    if (_values.put(key, value) != null)
      log.warn("makeRes: duplicate definition for " + key);

    // Returning the key lets each constant be declared and registered in a single statement.
    return key;
  }

  /**
   * Each row pairs a key with its text. Keys follow User.<property>.<attribute>, with the
   * attributes name, desc, mnemonic, hidden and expert, and flags are stored as the string "true"
   * rather than a Boolean. Only the first two elements of a row are read.
   */
  private static final String[][] browserProps =
    {

      { "User.PK.name", "Primary Key" },
      { "User.PK.desc", "<html>The number that uniquely identifies a single User<br>inside the server.</html>" },
      { "User.PK.hidden", "true" },

      { "User.name.name", "Full Name" },
      { "User.name.desc", "<html>The user's full name.</html>" },

      { "User.loginName.name", "Login Name" },
      { "User.loginName.mnemonic", "L" },
      { "User.loginName.desc", "<html>The login name of the user, which is the unique identifier<br>(no leading/trailing spaces and no more than 20 characters) that<br>the user must type into the \"login\" or \"username\" field of the<br>login screen.</html>" },

      { "User.customData.name", "Custom Data" },
      { "User.customData.mnemonic", "D" },
      { "User.customData.desc", "<html>Custom data associated with the user.</html>" },

      { "User.userAuthenticationInfo.name", "User-specified Authentication Data" },
      { "User.userAuthenticationInfo.desc", "<html>This field contains user-alterable authentication information<br>such as a password hash.</html>" },

      { "User.superAuthenticationInfo.name", "Supervisor-specified Authentication Data" },
      { "User.superAuthenticationInfo.desc", "<html>This field contains supervisor-alterable authentication information<br>such as IP-address restrictions and a smart card public key.</html>" },

      { "User.userAuthorizations.expert", "true" },
      { "User.userAuthorizations.name", "Externally-specified Authorizations" },
      { "User.userAuthorizations.desc", "<html>These are the primary keys of User Authorization objects<br>which contain counterparty-specified authentication information<br>such as IP-address restrictions or two-factor authentication token.</html>" },

      { "User.active.name", "User is Active" },
      { "User.active.mnemonic", "V" },
      { "User.active.desc", "<html>An active user is allowed to connect to the server.  Marking a<br>User as inactive will immediately cause their sessions to be<br>disconnected.</html>" },

      { "User.node.name", "User's Node" },
      { "User.node.mnemonic", "E10" },
      { "User.node.desc", "<html>This is the credit node (firm or branch) to which this User belongs.</html>" },

      { "User.house.name", "User's House" },
      { "User.house.mnemonic", "H" },
      { "User.house.desc", "<html>This is the \"house\", or group of credit nodes, to which<br>this User belongs.</html>" },

      { "User.permissions.name", "User Permissions" },
      { "User.permissions.desc", "<html>The permissions that the given User has, such as:<br>" +
          "- <i>Price Taking</i> to permit trading using IOC and FOK orders<br>" +
          "- <i>Price Making</i> to permit trading using limit orders (\"work the balance\")<br>" +
          "- <i>RFQ Trading</i> to permit sending of RFQs<br>" +
          "- <i>RFQ Reply</i> to permit responding to RFQs<br>" +
          "- <i>Book Viewing</i> to permit viewing the markets even if trading is not permitted<br>" +
          "- <i>Global Cancel</i> to permit canceling other users' orders and quotes<br>" +
          "- <i>Automated Trading</i> to permit use of a customized trading program<br>" +
          "- <i>Automated STP</i> to permit use of a customized STP program<br>" +
          "- <i>Automated Book Viewing</i> to permit use of a customized program with authority to view books<br>" +
          "- <i>Interbank Dealer</i> identifies interbank desk (as opposed to credit/prime-brokerage staff)<br>" +
          "- <i>Sales Trader</i> identifies bank sales staff (as opposed to proprietary traders)<br>" +
          "- <i>Price Feed</i> identifies price feeds" +
          "</html>" },

      { "User.connectedSessionRecords.hidden", "true" },

      { "User.lastConnectedSessionRecord.hidden", "true" },

      { "User.quotaXML.name", "Quota Configuration" },
      { "User.quotaXML.mnemonic", "Q" },
      { "User.quotaXML.desc", "<html>XML specifying restrictions on server-side resource usage, such as a<br>cap on room subscriptions.</html>" },

      { "User.allowedViewingNodes.expert", "true" },
      { "User.allowedViewingNodes.name", "Allowed Viewing Nodes" },
      { "User.allowedViewingNodes.desc", "<html>Controls access to this User instance.  Stores the set of Nodes<br>that are allowed at least read-only access to this instance.to this instance.</html>" },

    };

  /**
   * Runs after browserProps is assigned because static initializers execute in textual order;
   * placed above the array, it would iterate a null reference and fail class initialization.
   */
  static
  {
    // These keys share one table with the constants above, so a browser key equal to a constant's
    // key would trigger the duplicate warning and overwrite that constant's text.
    for (String[] line : browserProps)
      makeRes(line[0], line[1]);
  }

}

/* End of Res.java */
