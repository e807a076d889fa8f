/*
 * Keeps one compatibility object per protocol version and converts objects between the current
 * classes and same-named classes loaded from that version's compatibility jar. get() reduces a
 * version string to its numeric part, and on the first request create() opens the jar, reads its
 * fingerprint, and has each add...Translations method fill two maps of translators keyed by class
 * name. A method registers entries only when the fingerprint's serialVersionUID for its class
 * equals a fixed constant. Translators either rebuild an object field by field through getField,
 * setField and copyField, or are GenericDOMTranslator subclasses that edit a Document. The
 * finished instance hands its maps, loader and dictionary to the serializer and deserializer it
 * creates.
 */
package com.sydatro.client.compat;

import com.sydatro.log.LogMessage;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.Deserializer;
import com.sydatro.util.FrontLoader;
import com.sydatro.util.IODictionary;
import com.sydatro.util.Serializer;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Translations between the current and a previous protocol version.
 *
 * @hidden
 */
public class PreviousVersionSupport
{
  private static final LoggingContext log = LoggingContext.Factory.create(PreviousVersionSupport.class);
  /**
   * Set once, when the class is loaded, from the log.translations system property; it stays false
   * if the property is absent or reading it throws SecurityException.
   */
  static boolean logTranslations;

  static
  {
    try
    {
      // Boolean.valueOf(String) yields true only for "true" in any letter case, so any other
      // value, such as "yes", leaves translation logging off.
      logTranslations = Boolean.valueOf(System.getProperty("log.translations", "false"));
    }
    catch (SecurityException e)
    {
      // do nothing
    }
  }

  /**
   * Group 1 captures major.minor.patch, where the major is one digit from 3 to 9 and minor and
   * patch are 0 or 1 to 99 with no leading zero. An optional -betaNN or _NN suffix must match for
   * the whole string to pass, but it stays out of group 1. For example, "4.0.12_07" and
   * "4.0.12-beta03" both give "4.0.12" and so share one support object, while "10.1.1" and
   * "4.01.0" do not match.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("((?:[3-9])\\.(?:0|[1-9][0-9]?)\\.(?:0|[1-9][0-9]?))(-beta[0-9][0-9]|_[0-9][0-9])?");

  /**
   * Shared GenericDOMTranslator whose translateDocument is not overridden here; it is registered
   * wherever an object only has to be rebuilt under the other loader, with no element removed.
   */
  static final Translator PASSTHROUGH_BY_DOM = new GenericDOMTranslator();

  /**
   * Rebuilds a key object under the target loader from its integer form. It loads the class with
   * the same name through that loader, then calls the static get(int) with the value's
   * getLockOrderMinor() result. A null input gives null.
   */
  static final Translator TRANSLATE_PK = new Translator()
  {
    @SuppressWarnings("unchecked")
    @Override
    public Object translate(Object value, ClassLoader oldVersionLoader) throws Exception
    {
      if (value == null)
        return null;

      // Initializing the class (true) runs its static initializer in the target loader before its
      // static factory is called.
      Class newClass = Class.forName(value.getClass().getName(), true, oldVersionLoader);
      return newClass.getMethod("get", Integer.TYPE).invoke(null, value.getClass().getMethod("getLockOrderMinor").invoke(value));
    }
  };

  /**
   * Rebuilds a value under the target loader by passing the value's toString() to the static
   * get(String) of the same-named class there, so that class's string form must parse back through
   * its get(String).
   */
  static final Translator TRANSLATE_BY_STRING_FACTORY = new Translator()
  {
    @SuppressWarnings("unchecked")
    @Override
    public Object translate(Object value, ClassLoader oldVersionLoader) throws Exception
    {
      if (value == null)
        return null;

      Class newClass = Class.forName(value.getClass().getName(), true, oldVersionLoader);
      return newClass.getMethod("get", String.class).invoke(null, value.toString());
    }
  };

  /**
   * Rebuilds a value under the target loader through a public constructor taking the value's
   * toString() result. It is used for amounts, prices and set-like values whose text form
   * round-trips.
   */
  static final Translator TRANSLATE_BY_STRING_CONSTRUCTOR = new Translator()
  {
    @SuppressWarnings("unchecked")
    @Override
    public Object translate(Object value, ClassLoader oldVersionLoader) throws Exception
    {
      if (value == null)
        return null;

      Class newClass = Class.forName(value.getClass().getName(), true, oldVersionLoader);
      return newClass.getConstructor(String.class).newInstance(value.toString());
    }
  };

  /**
   * Cache from numeric version, such as "4.0.12", to its support object. get() guards it by
   * synchronizing on the map itself. A failed create() stores null, and because get() treats a
   * null entry like a missing one, creation is tried again on the next request for that version.
   */
  private static final Map<String, PreviousVersionSupport> supportByProtocolVersion = new HashMap<String, PreviousVersionSupport>();

  /**
   * Obtain support for the specified version of the protocol.
   *
   * @param version the protocol version
   * @return the version support, or none if not available
   */
  public static PreviousVersionSupport get(String version)
  {
    log.debugCall("get", version);
    // A null version gives null, without any lookup or logging beyond the call trace.
    if (version == null)
      return null;

    Matcher matcher = VERSION_PATTERN.matcher(version);
    // matches() requires the whole string to fit the pattern, so trailing text makes the version
    // unknown. A match keeps only group 1, which drops the beta or underscore suffix.
    String actualVersion = matcher.matches() ? matcher.group(1) : null;
    if (actualVersion == null)
    {
      if (log.isDebugEnabled())
        log.debug("get: unknown version");

      return null;
    }

    PreviousVersionSupport support;
    // create() runs while this lock is held, so concurrent first requests, even for different
    // versions, wait for it, and two threads cannot both open the jar for one version at the same
    // moment.
    synchronized (supportByProtocolVersion)
    {
      support = supportByProtocolVersion.get(actualVersion);
      if (support == null)
        supportByProtocolVersion.put(actualVersion, support = create(actualVersion));
    }

    return support;
  }

  /**
   * Builds support for one numeric version. It locates and checks the jar, loads the fingerprint,
   * registers translators, and returns null on any exception or when nothing version-specific was
   * found.
   */
  private static PreviousVersionSupport create(String version)
  {
    log.debugCall("create", version);
    Map<String, Translator> currentToOld = new HashMap<String, Translator>();
    Map<String, Translator> oldToCurrent = new HashMap<String, Translator>();
    Fingerprint fingerprint;
    FrontLoader loader;

    try
    {
      // Base URL for resolving the jar spec. A relative spec such as "compat-4.0.12.jar" resolves
      // against the file scheme's current directory, while a spec carrying its own protocol
      // ignores this base.
      URL dummyURL = new URL("file:.");
      // The system property compat.jar.<version> can point at a different jar; without it the name
      // is compat-<version>.jar, for example compat-4.0.12.jar.
      String jarSpec = System.getProperty("compat.jar." + version, "compat-" + version + ".jar");
      URL jarURL = new URL(dummyURL, jarSpec);
      // Opening and then closing a stream only checks that the jar can be read. If it cannot, the
      // exception reaches the catch below and the version gets no support.
      jarURL.openStream().close();

      loader = new FrontLoader(new URL[] { jarURL });
      // findResource looks up the resource in this loader's own URLs, so here it searches only the
      // compatibility jar.
      URL fingerprintURL = loader.findResource("META-INF/fingerprint.txt");
      if (fingerprintURL == null)
        throw new FileNotFoundException("META-INF/fingerprint.txt not found in " + jarURL);

      // The fingerprint supplies the serialVersionUIDs that every add...Translations method
      // compares against, and it also supplies the optional dictionary.
      fingerprint = Fingerprint.loadFrom(fingerprintURL.openStream());

      // The methods below write disjoint sets of class-name keys, so calling them in another order
      // gives the same maps. The methods that declare Exception can abort the whole version
      // through the catch below, for example when a reflective lookup made at registration time
      // fails.
      addBalanceAdjustmentTranslations(fingerprint, currentToOld, oldToCurrent);
      addCounterpartyTranslations(fingerprint, currentToOld, oldToCurrent);
      addCurrencyPairTranslations(fingerprint, currentToOld, oldToCurrent);
      addDealTranslations(fingerprint, currentToOld, oldToCurrent);
      addFeedHandshakeTranslations(fingerprint, currentToOld, oldToCurrent);
      addFeedTranslations(fingerprint, currentToOld, oldToCurrent);
      addHandshakeTranslations(fingerprint, currentToOld, oldToCurrent);
      addHouseTranslations(fingerprint, currentToOld, oldToCurrent);
      addNodeTranslations(fingerprint, currentToOld, oldToCurrent);
      addOrderTranslations(fingerprint, currentToOld, oldToCurrent);
      addPostTradeInstructionTranslations(fingerprint, currentToOld, oldToCurrent);
      addUserTranslations(fingerprint, currentToOld, oldToCurrent);
    }
    catch (Exception e)
    {
      // Any failure, including a missing jar, a missing fingerprint or a failed lookup while
      // registering, is logged at notice level and turns into a null result.
      log.notice("get: unable to install support for version " + version + ": " + e);
      return null;
    }

    // A jar whose fingerprint matched none of the known UIDs and that carries no dictionary yields
    // no support object.
    if (currentToOld.isEmpty() && oldToCurrent.isEmpty() && fingerprint.getDictionary() == null)
    {
      if (log.isDebugEnabled())
        log.debug("create: no translations found");

      return null;
    }

    // The logging domain is changed only after the version is accepted, using the suffix "compat-"
    // plus the numeric version.
    alterLoggingDomain(loader, "compat-" + version);

    // The constructor takes oldToCurrent before currentToOld, which is the reverse of the order in
    // which the maps are declared above, so keep the arguments in this order.
    return new PreviousVersionSupport(version, loader, oldToCurrent, currentToOld, fingerprint.getDictionary());
  }

  /**
   * Returns the fingerprint's UID for the class, treating 0 as missing and logging a warning. The
   * 0 is still returned, so it equals none of the nonzero constants the callers compare against
   * and their translations are skipped.
   */
  private static long getUID(Fingerprint fingerprint, String classKey)
  {
    long result = fingerprint.getUID(classKey);
    if (result == 0L)
      log.warn("getUID: unable to load serialVersionUID for " + classKey + " from fingerprint");

    return result;
  }

  /**
   * Registers translators for three balance-adjustment classes when the Impl UID matches. Outgoing
   * Impl and delta objects lose the same four elements. Incoming Impl, delta and query objects,
   * and outgoing queries, are only rebuilt through the DOM.
   */
  private static void addBalanceAdjustmentTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent)
  {
    // removed: tradeDay, superProperties, hostProperties, clientProperties
    if (getUID(fingerprint, BALANCE_ADJUSTMENT_IMPL) == 3976919117028687496L)
    {
      // The Impl uses removeElementByName, and the delta below uses the IfExists variant of the
      // same four removals.
      currentToOld.put(BALANCE_ADJUSTMENT_IMPL, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByName(document, "tradeDay");
          removeElementByName(document, "superProperties");
          removeElementByName(document, "hostProperties");
          removeElementByName(document, "clientProperties");
        }
      });
      oldToCurrent.put(BALANCE_ADJUSTMENT_IMPL, PASSTHROUGH_BY_DOM);

      currentToOld.put(BALANCE_ADJUSTMENT_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "tradeDay");
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "hostProperties");
          removeElementByNameIfExists(document, "clientProperties");
        }
      });
      oldToCurrent.put(BALANCE_ADJUSTMENT_DELTA, PASSTHROUGH_BY_DOM);

      currentToOld.put(BALANCE_ADJUSTMENT_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(BALANCE_ADJUSTMENT_QUERY, PASSTHROUGH_BY_DOM);
    }
  }

  /**
   * Fully qualified class names used both as map keys and for Class.forName in the target loader.
   * Translation assumes each name exists in both versions.
   */
  static final String BALANCE_ADJUSTMENT = "com.tallero.adj.BalanceAdjustment";
  static final String BALANCE_ADJUSTMENT_IMPL = "com.tallero.adj.BalanceAdjustmentImpl";
  static final String BALANCE_ADJUSTMENT_DELTA = "com.tallero.adj.BalanceAdjustmentDelta";
  static final String BALANCE_ADJUSTMENT_QUERY = "com.tallero.adj.BalanceAdjustmentQuery";
  static final String ORDER = "com.tallero.order.Order";
  static final String ORDER_IMPL = "com.tallero.order.OrderImpl";
  static final String ORDER_DELTA = "com.tallero.order.OrderDelta";
  static final String ORDER_QUERY = "com.tallero.order.OrderQuery";
  static final String OCO_DELTA = "com.tallero.oco.OcoDelta";
  static final String CREATE_ORDER_CMD = "com.tallero.order.cmds.CreateOrderCmd";
  static final String CREATE_OCO_ORDERS_CMD = "com.tallero.oco.cmds.CreateOcoOrdersCmd";

  /**
   * Set whenever addOrderTranslations finds the matching ORDER_IMPL UID. The create-order command
   * translators read this field when they run, not when they are registered, so they use whatever
   * translator it holds at that moment.
   */
  static Translator TRANSLATE_ORDER_IMPL_FROM_499;

  /**
   * Registers order translators when the OrderImpl UID matches. Impl and delta objects are rebuilt
   * field by field in both directions. The delta translators also remap the _changed bit set and
   * convert between _timeInForce and _processingType. Queries pass through the DOM, an incoming
   * OCO delta loses one element, and the two create commands rebuild their embedded orders.
   */
  @SuppressWarnings("unchecked")
  private static void addOrderTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent) throws Exception
  {
    if (getUID(fingerprint, ORDER_IMPL) == -3025739741322974924L)
    {
      // Outgoing OrderImpl. Each listed field is copied under its own name, and any field not
      // listed keeps whatever the older class's no-argument constructor gives it.
      currentToOld.put(ORDER_IMPL, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(ORDER_IMPL, true, oldVersionLoader);
          // newInstance needs an accessible no-argument constructor in the target class, and it
          // propagates any exception that constructor throws.
          Object replacement = newClass.newInstance();
          // The state is read before any copying because it decides whether _state and
          // _freezeReason are copied or overwritten further down. The cast and unboxing assume
          // _state holds a Character.
          boolean convertFrozenToGone = (Character) getField(obj, "_state") == '6';

          // Key fields use TRANSLATE_PK, currencies use the string factory, and amount or set
          // values use the string constructor. A null translator copies the same object, which
          // works only when the field's type is the same class under both loaders, as with
          // wrappers of primitives or String.
          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_symbol", null);
          copyField(obj, replacement, oldVersionLoader, "_swapSpec", null);
          copyField(obj, replacement, oldVersionLoader, "_room", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_lotCurrency", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_quotedCurrency", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_size", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_sizeToShow", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_cashSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_price", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_stopPrice", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_matchSizeIncrement", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_minimumMatchSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_routingGroupMask", null);
          copyField(obj, replacement, oldVersionLoader, "_targetNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_session", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_user", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_node", TRANSLATE_PK);
          // The processing type comes from the current object's getProcessingType() method rather
          // than from a field of the same name, and it is written into the older object's
          // _processingType field.
          setField(replacement, "_processingType", obj.getClass().getMethod("getProcessingType").invoke(obj));
          copyField(obj, replacement, oldVersionLoader, "_sourceType", null);
          copyField(obj, replacement, oldVersionLoader, "_ocos", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_killedOnDisconnect", null);
          // When the state was '6', the older object gets state 'G' and a blank freeze reason, so
          // the character '6' never reaches the older class through this path.
          if (convertFrozenToGone)
          {
            setField(replacement, "_state", 'G');
            setField(replacement, "_freezeReason", ' ');
          }
          else
          {
            copyField(obj, replacement, oldVersionLoader, "_state", null);
            copyField(obj, replacement, oldVersionLoader, "_freezeReason", null);
          }
          copyField(obj, replacement, oldVersionLoader, "_createdTime", null);
          copyField(obj, replacement, oldVersionLoader, "_expirationTime", null);
          copyField(obj, replacement, oldVersionLoader, "_placedTime", null);
          copyField(obj, replacement, oldVersionLoader, "_frozenTime", null);
          copyField(obj, replacement, oldVersionLoader, "_filledSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_averageFillPrice", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_deals", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_customOrderInfo", null);
          copyField(obj, replacement, oldVersionLoader, "_allocationStrategy", null);
          copyField(obj, replacement, oldVersionLoader, "_flags", null);
          return replacement;
        }
      });

      // Incoming OrderImpl. The same field set is copied back, and the translator object is also
      // stored in the static field for the command translators. The loader argument is whichever
      // loader the caller passes to build under; here it names the side being built, despite the
      // parameter name.
      oldToCurrent.put(ORDER_IMPL, TRANSLATE_ORDER_IMPL_FROM_499 = new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(ORDER_IMPL, true, oldVersionLoader);
          Object replacement = newClass.newInstance();

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_symbol", null);
          copyField(obj, replacement, oldVersionLoader, "_swapSpec", null);
          copyField(obj, replacement, oldVersionLoader, "_room", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_lotCurrency", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_quotedCurrency", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_size", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_sizeToShow", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_cashSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_price", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_stopPrice", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_matchSizeIncrement", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_minimumMatchSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_routingGroupMask", null);
          copyField(obj, replacement, oldVersionLoader, "_targetNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_session", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_user", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_node", TRANSLATE_PK);
          // The current class is given the processing type through its setProcessingType(char)
          // setter rather than by a field write. The boxed Character read from the older object is
          // unboxed by Method.invoke.
          replacement.getClass().getMethod("setProcessingType", Character.TYPE).invoke(replacement, getField(obj, "_processingType"));
          copyField(obj, replacement, oldVersionLoader, "_sourceType", null);
          copyField(obj, replacement, oldVersionLoader, "_ocos", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_killedOnDisconnect", null);
          copyField(obj, replacement, oldVersionLoader, "_state", null);
          copyField(obj, replacement, oldVersionLoader, "_freezeReason", null);
          copyField(obj, replacement, oldVersionLoader, "_createdTime", null);
          copyField(obj, replacement, oldVersionLoader, "_expirationTime", null);
          copyField(obj, replacement, oldVersionLoader, "_placedTime", null);
          copyField(obj, replacement, oldVersionLoader, "_frozenTime", null);
          copyField(obj, replacement, oldVersionLoader, "_filledSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_averageFillPrice", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_deals", TRANSLATE_BY_STRING_CONSTRUCTOR);

          // Fields that exist only in the current class are set to empty strings and to
          // OrderPKSet.EMPTY, so they are not left at constructor defaults. The single-argument
          // Class.forName resolves OrderPKSet through this class's own loader.
          setField(replacement, "_handshakeData", "");
          setField(replacement, "_clientOrderID", "");
          setField(replacement, "_ifDoneChildren", Class.forName("com.tallero.order.OrderPKSet").getField("EMPTY").get(null));
          setField(replacement, "_fixData", "");

          copyField(obj, replacement, oldVersionLoader, "_customOrderInfo", null);
          copyField(obj, replacement, oldVersionLoader, "_allocationStrategy", null);
          copyField(obj, replacement, oldVersionLoader, "_flags", null);

          setField(replacement, "_fragmentPriorities", "");

          return replacement;
        }
      });

      // Outgoing OrderDelta. It is rebuilt like the Impl, and in addition the _changed bit set is
      // renumbered and the time-in-force value becomes a processing type.
      currentToOld.put(ORDER_DELTA, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(ORDER_DELTA, true, oldVersionLoader);
          Object replacement = newClass.newInstance();
          // Reads the current delta's _changed bit set, which the expression below renumbers.
          long changedFields = (Long) getField(obj, "_changed");

          // Keeps bits 0-5, moves bits 8-30 down by 2 to 6-28, bits 32-33 down by 3 to 29-30, and
          // bits 42-45 down by 11 to 31-34. All other bits are dropped, including bits 6, 7, 31
          // and 34-41. For example, 0x100 (bit 8) becomes 0x40, and 0x40000000000 (bit 42) becomes
          // 0x80000000 (bit 31).
          setField(replacement, "_changed", (changedFields & 0x3FL) |
              ((changedFields & 0x7FFFFF00L) >> 2) |
              ((changedFields & 0x300000000L) >> 3) |
              ((changedFields & 0x3C0000000000L) >> 11));

          // Same '6'-to-'G' state conversion as in the outgoing Impl translator.
          boolean convertFrozenToGone = (Character) getField(obj, "_state") == '6';

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_room", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_symbol", null);
          copyField(obj, replacement, oldVersionLoader, "_swapSpec", null);
          copyField(obj, replacement, oldVersionLoader, "_lotCurrency", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_quotedCurrency", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_size", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_sizeToShow", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_cashSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_price", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_stopPrice", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_matchSizeIncrement", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_minimumMatchSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_routingGroupMask", null);
          copyField(obj, replacement, oldVersionLoader, "_targetNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_session", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_user", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_node", TRANSLATE_PK);

          // The current delta stores _timeInForce and the older one stores _processingType.
          char tif = (Character) getField(obj, "_timeInForce");
          // '\000' stays '\000', '3' becomes 'I', '4' becomes 'K', and any other value becomes a
          // blank. For example, '1' and '2' both map to ' '.
          setField(replacement, "_processingType", tif == '\000' ? '\000' : (tif == '3') ? 'I' : (tif == '4') ? 'K' : ' ');

          copyField(obj, replacement, oldVersionLoader, "_sourceType", null);
          copyField(obj, replacement, oldVersionLoader, "_ocos", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_killedOnDisconnect", null);
          if (convertFrozenToGone)
          {
            setField(replacement, "_state", 'G');
            setField(replacement, "_freezeReason", ' ');
          }
          else
          {
            copyField(obj, replacement, oldVersionLoader, "_state", null);
            copyField(obj, replacement, oldVersionLoader, "_freezeReason", null);
          }
          copyField(obj, replacement, oldVersionLoader, "_createdTime", null);
          copyField(obj, replacement, oldVersionLoader, "_expirationTime", null);
          copyField(obj, replacement, oldVersionLoader, "_placedTime", null);
          copyField(obj, replacement, oldVersionLoader, "_frozenTime", null);
          copyField(obj, replacement, oldVersionLoader, "_filledSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_averageFillPrice", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_deals", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_customOrderInfo", null);
          copyField(obj, replacement, oldVersionLoader, "_allocationStrategy", null);
          copyField(obj, replacement, oldVersionLoader, "_flags", null);
          return replacement;
        }
      });

      // Incoming OrderDelta. It applies the inverse renumbering of _changed and maps the
      // processing type back to a time-in-force value, and it copies _state and _freezeReason
      // unchanged.
      oldToCurrent.put(ORDER_DELTA, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(ORDER_DELTA, true, oldVersionLoader);
          Object replacement = newClass.newInstance();
          long changedFields = (Long) getField(obj, "_changed");

          // Inverse of the outgoing shifts: bits 0-5 stay, bits 6-28 move up by 2 to 8-30, bits
          // 29-30 up by 3 to 32-33, and bits 31-34 up by 11 to 42-45. For example, 0x40 (bit 6)
          // becomes 0x100, and 0x80000000 (bit 31) becomes bit 42. Bits above 34 are dropped.
          setField(replacement, "_changed", (changedFields & 0x3FL) |
              ((changedFields & 0x1FFFFFC0L) << 2) |
              ((changedFields & 0x60000000L) << 3) |
              ((changedFields & 0x780000000L) << 11));

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_room", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_symbol", null);
          copyField(obj, replacement, oldVersionLoader, "_swapSpec", null);
          copyField(obj, replacement, oldVersionLoader, "_lotCurrency", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_quotedCurrency", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_size", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_sizeToShow", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_cashSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_price", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_stopPrice", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_matchSizeIncrement", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_minimumMatchSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_routingGroupMask", null);
          copyField(obj, replacement, oldVersionLoader, "_targetNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_session", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_user", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_node", TRANSLATE_PK);

          char pti = (Character) getField(obj, "_processingType");
          // '\000' stays '\000', 'I' becomes '3', 'K' becomes '4', and anything else, blank
          // included, becomes '1'. So a current '2' that went out as ' ' comes back as '1', not
          // '2'.
          setField(replacement, "_timeInForce", (pti == '\000') ? '\000' : (pti == 'I') ? '3' : (pti == 'K') ? '4' : '1');

          copyField(obj, replacement, oldVersionLoader, "_sourceType", null);
          copyField(obj, replacement, oldVersionLoader, "_ocos", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_killedOnDisconnect", null);
          copyField(obj, replacement, oldVersionLoader, "_state", null);
          copyField(obj, replacement, oldVersionLoader, "_freezeReason", null);
          copyField(obj, replacement, oldVersionLoader, "_createdTime", null);
          copyField(obj, replacement, oldVersionLoader, "_expirationTime", null);
          copyField(obj, replacement, oldVersionLoader, "_placedTime", null);
          copyField(obj, replacement, oldVersionLoader, "_frozenTime", null);
          copyField(obj, replacement, oldVersionLoader, "_filledSize", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_averageFillPrice", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_deals", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_customOrderInfo", null);
          copyField(obj, replacement, oldVersionLoader, "_allocationStrategy", null);
          copyField(obj, replacement, oldVersionLoader, "_flags", null);
          return replacement;
        }
      });

      currentToOld.put(ORDER_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(ORDER_QUERY, PASSTHROUGH_BY_DOM);

      currentToOld.put(OCO_DELTA, PASSTHROUGH_BY_DOM);

      // Incoming OCO deltas are rebuilt through the DOM after the stopOrderProcessingType element
      // is removed, if present; outgoing ones pass through unchanged.
      oldToCurrent.put(OCO_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "stopOrderProcessingType");
        }
      });

      // Only the _order field is carried over, converted with the incoming OrderImpl translator
      // held in the static field. Any other command field keeps its default in the new instance.
      oldToCurrent.put(CREATE_ORDER_CMD, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader loader) throws Exception
        {
          Object replacement = Class.forName(CREATE_ORDER_CMD, true, loader).newInstance();
          copyField(obj, replacement, loader, "_order", TRANSLATE_ORDER_IMPL_FROM_499);
          return replacement;
        }
      });

      // Both embedded orders go through the same incoming OrderImpl translator; a null order is
      // copied as null without calling it.
      oldToCurrent.put(CREATE_OCO_ORDERS_CMD, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader loader) throws Exception
        {
          Object replacement = Class.forName(CREATE_OCO_ORDERS_CMD, true, loader).newInstance();
          copyField(obj, replacement, loader, "_firstOrder", TRANSLATE_ORDER_IMPL_FROM_499);
          copyField(obj, replacement, loader, "_secondOrder", TRANSLATE_ORDER_IMPL_FROM_499);
          return replacement;
        }
      });
    }
  }

  static final String CURRENCY_PAIR = "com.tallero.ccypair.CurrencyPair";
  static final String CURRENCY_PAIR_IMPL = "com.tallero.ccypair.CurrencyPairImpl";
  static final String CURRENCY_PAIR_DELTA = "com.tallero.ccypair.CurrencyPairDelta";
  static final String CURRENCY_PAIR_QUERY = "com.tallero.ccypair.CurrencyPairQuery";
  static final String CREATE_CURRENCY_PAIR_CMD = "com.tallero.ccypair.cmds.CreateCurrencyPairCmd";
  static final String UPDATE_CURRENCY_PAIR_CMD = "com.tallero.ccypair.cmds.UpdateCurrencyPairCmd";

  /**
   * Two UID branches register the same keys. A fingerprint holds one UID per class, so at most one
   * branch runs. The second branch also removes viewerData from outgoing Impl and delta documents.
   */
  private static void addCurrencyPairTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent)
  {
    // removed superProperties, businessProperties
    if (getUID(fingerprint, CURRENCY_PAIR_IMPL) == -6160761234575842597L)
    {
      currentToOld.put(CURRENCY_PAIR_IMPL, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByName(document, "superProperties");
          removeElementByName(document, "businessProperties");
        }
      });
      oldToCurrent.put(CURRENCY_PAIR_IMPL, PASSTHROUGH_BY_DOM);

      currentToOld.put(CURRENCY_PAIR_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "businessProperties");
        }
      });
      oldToCurrent.put(CURRENCY_PAIR_DELTA, PASSTHROUGH_BY_DOM);

      currentToOld.put(CURRENCY_PAIR_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(CURRENCY_PAIR_QUERY, PASSTHROUGH_BY_DOM);
    }

    // removed viewerData
    if (getUID(fingerprint, CURRENCY_PAIR_IMPL) == 7110200617276948585L)
    {
      currentToOld.put(CURRENCY_PAIR_IMPL, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByName(document, "viewerData");
          removeElementByName(document, "superProperties");
          removeElementByName(document, "businessProperties");
        }
      });
      oldToCurrent.put(CURRENCY_PAIR_IMPL, PASSTHROUGH_BY_DOM);

      currentToOld.put(CURRENCY_PAIR_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "viewerData");
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "businessProperties");
        }
      });
      oldToCurrent.put(CURRENCY_PAIR_DELTA, PASSTHROUGH_BY_DOM);

      currentToOld.put(CURRENCY_PAIR_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(CURRENCY_PAIR_QUERY, PASSTHROUGH_BY_DOM);
    }
  }

  static final String COUNTERPARTY = "com.tallero.ctrpty.Counterparty";
  static final String COUNTERPARTY_IMPL = "com.tallero.ctrpty.CounterpartyImpl";
  static final String COUNTERPARTY_DELTA = "com.tallero.ctrpty.CounterpartyDelta";
  static final String COUNTERPARTY_QUERY = "com.tallero.ctrpty.CounterpartyQuery";
  static final String UPDATE_COUNTERPARTY_CMD = "com.tallero.ctrpty.cmds.UpdateCounterpartyCmd";

  /**
   * Beyond the properties named in the comment below, outgoing Impl and delta documents also lose
   * firstReportableDay and lastReportableDay. Incoming Impl, delta and query objects pass through
   * the DOM, as do outgoing queries.
   */
  @SuppressWarnings("unchecked")
  private static void addCounterpartyTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent)
  {
    // removed superProperties, businessProperties
    if (getUID(fingerprint, COUNTERPARTY_IMPL) == 2431450044872019514L)
    {
      currentToOld.put(COUNTERPARTY_IMPL, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByName(document, "firstReportableDay");
          removeElementByName(document, "lastReportableDay");
          removeElementByName(document, "superProperties");
          removeElementByName(document, "businessProperties");
        }
      });

      oldToCurrent.put(COUNTERPARTY_IMPL, PASSTHROUGH_BY_DOM);

      currentToOld.put(COUNTERPARTY_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "firstReportableDay");
          removeElementByNameIfExists(document, "lastReportableDay");
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "businessProperties");
        }
      });
      oldToCurrent.put(COUNTERPARTY_DELTA, PASSTHROUGH_BY_DOM);

      currentToOld.put(COUNTERPARTY_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(COUNTERPARTY_QUERY, PASSTHROUGH_BY_DOM);

      // Incoming update command: the counterparty key is rebuilt through TRANSLATE_PK, and the
      // nested delta is rebuilt by DOM round trip with no element removed.
      oldToCurrent.put(UPDATE_COUNTERPARTY_CMD, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(UPDATE_COUNTERPARTY_CMD, true, oldVersionLoader);
          Object replacement = newClass.newInstance();
          copyField(obj, replacement, oldVersionLoader, "_counterparty", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_delta", PASSTHROUGH_BY_DOM);
          return replacement;
        }
      });
    }
  }

  static final String FEED = "com.tallero.feed.Feed";
  static final String FEED_IMPL = "com.tallero.feed.FeedImpl";
  static final String FEED_DELTA = "com.tallero.feed.FeedDelta";
  static final String FEED_QUERY = "com.tallero.feed.FeedQuery";
  static final String FEED_HANDSHAKE_IMPL = "com.tallero.feed.HandshakeImpl";

  /**
   * Outgoing Impl and delta documents lose lastItemUploaded and handshakeData. Deltas and queries
   * are registered for the incoming direction, and queries for the outgoing direction as well.
   */
  private static void addFeedTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent)
  {
    // removed lastItemUploaded, handshakeData
    if (getUID(fingerprint, FEED_IMPL) == -9175079285627144364L)
    {
      currentToOld.put(FEED_IMPL, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByName(document, "lastItemUploaded");
          removeElementByName(document, "handshakeData");
        }
      });

      currentToOld.put(FEED_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "lastItemUploaded");
          removeElementByNameIfExists(document, "handshakeData");
        }
      });
      oldToCurrent.put(FEED_DELTA, PASSTHROUGH_BY_DOM);

      currentToOld.put(FEED_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(FEED_QUERY, PASSTHROUGH_BY_DOM);
    }
  }

  /**
   * Registers one outgoing translator for the feed-side HandshakeImpl, which builds the older
   * object from the current object's getters instead of copying its fields.
   */
  @SuppressWarnings({"unchecked", "RedundantCast"})
  private static void addFeedHandshakeTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent) throws Exception
  {
    if (getUID(fingerprint, FEED_HANDSHAKE_IMPL) == -172191471444088574L)
    {
      currentToOld.put(FEED_HANDSHAKE_IMPL, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class objClass = obj.getClass();
          // The packed party IDs are read from the object held in _delegate, not from the
          // handshake itself.
          Object delegate = getField(obj, "_delegate");

          String packedPartyIDs = (String) delegate.getClass().getMethod("getPackedParties").invoke(delegate);

          Class newClass = Class.forName(FEED_HANDSHAKE_IMPL, true, oldVersionLoader);
          Object replacement = newClass.newInstance();
          setField(replacement, "_handshakeID", objClass.getMethod("getHandshakeID").invoke(obj));
          setField(replacement, "_symbol", objClass.getMethod("getSymbol").invoke(obj));
          // TRANSLATE_BY_STRING_CONSTRUCTOR is called directly here; it returns null for a null
          // getter result, so absent amounts stay null.
          setField(replacement, "_matchPrice", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(objClass.getMethod("getMatchPrice").invoke(obj), oldVersionLoader));
          setField(replacement, "_matchAmount", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(objClass.getMethod("getMatchAmount").invoke(obj), oldVersionLoader));
          setField(replacement, "_matchCounterAmount", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(objClass.getMethod("getMatchCounterAmount").invoke(obj), oldVersionLoader));
          // Method.invoke returns primitives boxed, and Field.set unboxes them again for primitive
          // fields in the older class.
          setField(replacement, "_dealRHS", objClass.getMethod("isDealRHS").invoke(obj));
          setField(replacement, "_feedItemNum", objClass.getMethod("getFeedItemNum").invoke(obj));
          setField(replacement, "_entryNum", objClass.getMethod("getEntryNum").invoke(obj));
          setField(replacement, "_matchNum", objClass.getMethod("getMatchNum").invoke(obj));
          setField(replacement, "_matchTime", objClass.getMethod("getMatchTime").invoke(obj));
          setField(replacement, "_lastFeedUpdateTime", objClass.getMethod("getLastFeedUpdateTime").invoke(obj));
          // Every character with code 30 in the packed string is replaced by the character with
          // code 1 before it is stored. A null result from getPackedParties would throw here.
          setField(replacement, "_packedParties", packedPartyIDs.replace((char) 30, (char) 1));
          // The older object gets a new SplitTimeLog built with the argument 15 under the target
          // loader, not a copy of any current timing data.
          setField(replacement, "_splitTimes", Class.forName(SPLIT_TIME_LOG, true, oldVersionLoader).getConstructor(Integer.TYPE).newInstance(15));
          return replacement;
        }
      });
    }
  }

  static final String SPLIT_TIME_LOG = "com.sydatro.util.SplitTimeLog";

  static final String DEAL = "com.tallero.deal.Deal";
  static final String DEAL_IMPL = "com.tallero.deal.DealImpl";
  static final String DEAL_DELTA = "com.tallero.deal.DealDelta";
  static final String DEAL_QUERY = "com.tallero.deal.DealQuery";

  /**
   * Two UID branches for deals; at most one can match. The first copies DealImpl fields unchanged.
   * The second derives size, prices, forward points, swap price and session time from the current
   * financial objects.
   */
  @SuppressWarnings({"unchecked", "RedundantCast"})
  private static void addDealTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent) throws Exception
  {
    // Besides the outgoing Impl translator, this branch registers an outgoing delta translator and
    // an incoming query passthrough.
    if (getUID(fingerprint, DEAL_IMPL) == 9109756603593532960L)
    {
      currentToOld.put(DEAL_IMPL, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(DEAL_IMPL, true, oldVersionLoader);
          Object replacement = newClass.newInstance();

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_tradeTime", null);
          copyField(obj, replacement, oldVersionLoader, "_tradeDay", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_spotDay", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_type", null);
          copyField(obj, replacement, oldVersionLoader, "_symbol", null);
          copyField(obj, replacement, oldVersionLoader, "_swapSpec", null);
          copyField(obj, replacement, oldVersionLoader, "_currencyPair", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_currencyPairInverted", null);
          copyField(obj, replacement, oldVersionLoader, "_room", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_aggressorOrder", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_aggressorNode", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_encodedAggressorID", null);
          copyField(obj, replacement, oldVersionLoader, "_aggressorAllocationInstruction", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_nonAggressorOrder", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_nonAggressorNode", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_encodedNonAggressorID", null);
          copyField(obj, replacement, oldVersionLoader, "_nonAggressorAllocationInstruction", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_aggressorBuying", null);
          copyField(obj, replacement, oldVersionLoader, "_financials", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_fixData", null);
          copyField(obj, replacement, oldVersionLoader, "_edges", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_hostNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_clientNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_clientNearerNonAggressorMask", null);
          copyField(obj, replacement, oldVersionLoader, "_flows", TRANSLATE_BY_STRING_CONSTRUCTOR);
          return replacement;
        }
      });

      // Outgoing deal deltas lose the three property elements, each only if present.
      currentToOld.put(DEAL_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "aggressorProperties");
          removeElementByNameIfExists(document, "nonAggressorProperties");
        }
      });

      oldToCurrent.put(DEAL_QUERY, PASSTHROUGH_BY_DOM);
    }


    if (getUID(fingerprint, DEAL_IMPL) == -1587193987324261536L)
    {
      // Builds the older DealImpl: every derived value is computed from the current object first
      // and then written, each converted through the string constructor under the target loader.
      currentToOld.put(DEAL_IMPL, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(DEAL_IMPL, true, oldVersionLoader);
          Object replacement = newClass.newInstance();

          // The sign follows the aggressor's side: a buying aggressor passes 1 to withSign, and a
          // selling one passes -1.
          boolean aggressorBuying = (Boolean) getField(obj, "_aggressorBuying");

          Object financials = getField(obj, "_financials");
          // The amount comes from the _amount field of the object returned by
          // getTakerFinancials(), not from _financials.
          Object takerAmount = getField(obj.getClass().getMethod("getTakerFinancials").invoke(obj), "_amount");
          Object signedAmount = takerAmount.getClass().getMethod("withSign", Integer.TYPE).invoke(takerAmount, aggressorBuying ? 1 : -1);

          Object prices = financials.getClass().getMethod("toPriceList").invoke(financials);
          Object forwardPoints = financials.getClass().getMethod("toForwardPoints").invoke(financials);
          Object swapPrice = financials.getClass().getMethod("toSwapPrice").invoke(financials);

          Object tradeDay = getField(obj, "_tradeDay");

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_tradeTime", null);
          // The older class stores a time instead of a trade day; the value comes from the trade
          // day's getTimeNoonUTC() method.
          setField(replacement, "_tradingSessionTime", tradeDay.getClass().getMethod("getTimeNoonUTC").invoke(tradeDay));
          copyField(obj, replacement, oldVersionLoader, "_type", null);
          copyField(obj, replacement, oldVersionLoader, "_symbol", null);
          copyField(obj, replacement, oldVersionLoader, "_currencyPair", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_currencyPairInverted", null);
          copyField(obj, replacement, oldVersionLoader, "_room", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_aggressorOrder", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_aggressorNode", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_encodedAggressorID", null);
          copyField(obj, replacement, oldVersionLoader, "_aggressorAllocationInstruction", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_nonAggressorOrder", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_nonAggressorNode", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_encodedNonAggressorID", null);
          copyField(obj, replacement, oldVersionLoader, "_nonAggressorAllocationInstruction", TRANSLATE_PK);
          setField(replacement, "_size", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(signedAmount, oldVersionLoader));
          setField(replacement, "_prices", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(prices, oldVersionLoader));
          setField(replacement, "_forwardPoints", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(forwardPoints, oldVersionLoader));
          setField(replacement, "_swapPrice", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(swapPrice, oldVersionLoader));
          copyField(obj, replacement, oldVersionLoader, "_edges", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_hostNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_clientNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_clientNearerNonAggressorMask", null);
          copyField(obj, replacement, oldVersionLoader, "_flows", TRANSLATE_BY_STRING_CONSTRUCTOR);
          return replacement;
        }
      });

      currentToOld.put(DEAL_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "aggressorProperties");
          removeElementByNameIfExists(document, "nonAggressorProperties");
        }
      });

      // Resolved once at registration through this class's own loader. If the class or method is
      // missing, the exception leaves addDealTranslations and create() gives no support for the
      // version.
      final Method getTradeDayMethod = Class.forName("com.tallero.util.TradingSessionUtil").getMethod("getTradeDay", Long.TYPE);

      // query elements on tradingSessionTime are rewritten to the equivalent tradeDay
      oldToCurrent.put(DEAL_QUERY, new GenericDOMTranslator()
      {
        // Starts the recursive rewrite at the document's root element.
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          convertTradeDayValues(document.getDocumentElement());
        }

        // Walks the element tree depth first. An element whose property attribute is
        // tradingSessionTime is replaced by an element with the same tag whose property is
        // tradeDay and whose value is the trade day computed from the millisecond value. Every
        // other element is searched through its child elements.
        private void convertTradeDayValues(Element element) throws Exception
        {
          if ("tradingSessionTime".equals(element.getAttribute("property")))
          {
            // getAttribute returns an empty string for a missing attribute, so hasAttribute keeps
            // a missing class distinct from an empty one.
            String valueClass = element.hasAttribute("class") ? element.getAttribute("class") : null;
            // getElementsByTagName searches all descendants, so the first value element at any
            // depth is the one parsed.
            Element valueElement = (Element) element.getElementsByTagName("value").item(0);
            // The text must parse as a long, such as "1700000000000"; any other text throws
            // NumberFormatException out of the translator.
            long millis = Long.parseLong(getChildTextValue(valueElement));
            Object tradeDay = getTradeDayMethod.invoke(null, millis);

            Document ownerDocument = element.getOwnerDocument();
            // The parent is captured before removal, because a DOM node that has been removed
            // reports no parent.
            Node parent = element.getParentNode();

            removeElement(ownerDocument, element);

            Element newValue = ownerDocument.createElement("value");
            newValue.appendChild(ownerDocument.createTextNode(tradeDay.toString()));

            Element newElement = ownerDocument.createElement(element.getTagName());
            if (valueClass != null)
              newElement.setAttribute("class", valueClass);

            newElement.setAttribute("property", "tradeDay");
            newElement.appendChild(newValue);

            // The new element goes at the end of the parent's children, not where the old one
            // stood, so the children's order changes.
            parent.appendChild(newElement);
          }
          else
          {
            // getChildNodes is live, so removals and appends made by the recursive call show up in
            // it at once.
            NodeList children = element.getChildNodes();
            for (int nodeIndex = 0; nodeIndex < children.getLength(); nodeIndex++)
            {
              Node node = children.item(nodeIndex);
              if (node.getNodeType() == Node.ELEMENT_NODE)
              {
                convertTradeDayValues((Element) node);
                // If the child was replaced, everything after it shifted down by one, so the index
                // steps back to visit the next sibling. For [a, b, c] where b is converted, the
                // list becomes [a, c, b'], the index returns to 1 to reach c, and b' is visited
                // last but not converted again because its property is now tradeDay.
                if (node.getParentNode() != element)
                  nodeIndex--;
              }
            }
          }
        }
      });
    }
  }

  static final String HANDSHAKE = "com.tallero.hs.Handshake";
  static final String HANDSHAKE_IMPL = "com.tallero.hs.HandshakeImpl";
  static final String HANDSHAKE_DELTA = "com.tallero.hs.HandshakeDelta";
  static final String HANDSHAKE_QUERY = "com.tallero.hs.HandshakeQuery";

  /**
   * Two UID branches for the hs HandshakeImpl; at most one matches. The first copies fields
   * unchanged. The second derives price, amount, deal and accept values from the current financial
   * objects, deal set and response orders.
   */
  @SuppressWarnings({"unchecked", "RedundantCast"})
  private static void addHandshakeTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent) throws Exception
  {
    // removed superProperties, feedBusinessProperties, orderBusinessProperties
    if (getUID(fingerprint, HANDSHAKE_IMPL) == 5113037168442291736L)
    {
      currentToOld.put(HANDSHAKE_IMPL, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(HANDSHAKE_IMPL, true, oldVersionLoader);
          Object replacement = newClass.newInstance();

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feed", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_order", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feedNode", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feedUser", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feedSession", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feedTraderID", null);
          copyField(obj, replacement, oldVersionLoader, "_orderNode", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_orderUser", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_orderSession", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_orderTraderID", null);
          copyField(obj, replacement, oldVersionLoader, "_room", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_symbol", null);
          copyField(obj, replacement, oldVersionLoader, "_swapSpec", null);
          copyField(obj, replacement, oldVersionLoader, "_tradeDay", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_spotDay", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_feedAggressor", null);
          copyField(obj, replacement, oldVersionLoader, "_feedBuying", null);
          copyField(obj, replacement, oldVersionLoader, "_proposedFinancials", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_dealType", null);
          copyField(obj, replacement, oldVersionLoader, "_dealRHS", null);
          copyField(obj, replacement, oldVersionLoader, "_lastFeedUpdateTime", null);
          copyField(obj, replacement, oldVersionLoader, "_matchTime", null);
          copyField(obj, replacement, oldVersionLoader, "_feedItemNum", null);
          copyField(obj, replacement, oldVersionLoader, "_entryNum", null);
          copyField(obj, replacement, oldVersionLoader, "_matchNum", null);
          copyField(obj, replacement, oldVersionLoader, "_fixData", null);
          copyField(obj, replacement, oldVersionLoader, "_packedParties", null);
          copyField(obj, replacement, oldVersionLoader, "_competingFeeds", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_respondByTime", null);
          copyField(obj, replacement, oldVersionLoader, "_responseTime", null);
          copyField(obj, replacement, oldVersionLoader, "_rejectDetails", null);
          copyField(obj, replacement, oldVersionLoader, "_verbalResolutionRequest", null);
          copyField(obj, replacement, oldVersionLoader, "_edges", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_hostNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_clientNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_clientNearerNonAggressorMask", null);

          return replacement;
        }
      });

      // Outgoing handshake deltas lose the three property elements, each only if present.
      currentToOld.put(HANDSHAKE_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "feedBusinessProperties");
          removeElementByNameIfExists(document, "orderBusinessProperties");
        }
      });

      oldToCurrent.put(HANDSHAKE_QUERY, PASSTHROUGH_BY_DOM);
    }

    if (getUID(fingerprint, HANDSHAKE_IMPL) == -6865627662608424051L)
    {
      // Every source value is read up front, and then the older object's fields are written in
      // their declared order.
      currentToOld.put(HANDSHAKE_IMPL, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(HANDSHAKE_IMPL, true, oldVersionLoader);
          Object replacement = newClass.newInstance();

          Object proposedFinancials = getField(obj, "_proposedFinancials");
          Object feedFinancials = obj.getClass().getMethod("getFeedFinancials").invoke(obj);
          // The match quantity and price come from the _amount and _price fields of the object
          // returned by getFeedFinancials().
          Object matchRequestQuantity = getField(feedFinancials, "_amount");
          Object matchRequestPrice = getField(feedFinancials, "_price");
          Object prices = proposedFinancials.getClass().getMethod("toPriceList").invoke(proposedFinancials);
          Object matchAmount = matchRequestQuantity;
          Object counterAmounts = proposedFinancials.getClass().getMethod("toCounterAmountList").invoke(proposedFinancials);
          Object forwardPoints = proposedFinancials.getClass().getMethod("toForwardPoints").invoke(proposedFinancials);
          Object swapPrice = proposedFinancials.getClass().getMethod("toSwapPrice").invoke(proposedFinancials);
          Object deals = getField(obj, "_deals");
          Object responseOrders = getField(obj, "_responseOrders");

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feed", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_order", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feedNode", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feedUser", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feedSession", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_feedTraderID", null);
          copyField(obj, replacement, oldVersionLoader, "_orderNode", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_orderUser", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_orderSession", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_orderTraderID", null);
          copyField(obj, replacement, oldVersionLoader, "_room", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_symbol", null);
          copyField(obj, replacement, oldVersionLoader, "_swapSpec", null);
          copyField(obj, replacement, oldVersionLoader, "_tradeDay", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_spotDay", TRANSLATE_BY_STRING_FACTORY);
          copyField(obj, replacement, oldVersionLoader, "_feedAggressor", null);
          copyField(obj, replacement, oldVersionLoader, "_feedBuying", null);
          setField(replacement, "_prices", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(prices, oldVersionLoader));
          setField(replacement, "_matchAmount", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(matchAmount, oldVersionLoader));
          setField(replacement, "_counterAmounts", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(counterAmounts, oldVersionLoader));
          copyField(obj, replacement, oldVersionLoader, "_dealType", null);
          copyField(obj, replacement, oldVersionLoader, "_dealRHS", null);
          copyField(obj, replacement, oldVersionLoader, "_lastFeedUpdateTime", null);
          copyField(obj, replacement, oldVersionLoader, "_matchTime", null);
          copyField(obj, replacement, oldVersionLoader, "_feedItemNum", null);
          copyField(obj, replacement, oldVersionLoader, "_entryNum", null);
          copyField(obj, replacement, oldVersionLoader, "_matchNum", null);
          setField(replacement, "_forwardPoints", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(forwardPoints, oldVersionLoader));
          setField(replacement, "_swapPrice", TRANSLATE_BY_STRING_CONSTRUCTOR.translate(swapPrice, oldVersionLoader));
          copyField(obj, replacement, oldVersionLoader, "_packedParties", null);
          copyField(obj, replacement, oldVersionLoader, "_competingFeeds", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_responseTime", null);
          // Only the first deal key, obtained from the set's first() method, reaches the single
          // _deal field; a null set gives a null deal.
          setField(replacement, "_deal", deals == null ? null : TRANSLATE_PK.translate(deals.getClass().getMethod("first").invoke(deals), oldVersionLoader));
          // The accept price and accept details are set only when _responseOrders is non-null. The
          // details are the set's string form, and the price is the feed financials' price.
          setField(replacement, "_acceptPrice", responseOrders == null ? null : TRANSLATE_BY_STRING_CONSTRUCTOR.translate(matchRequestPrice, oldVersionLoader));
          setField(replacement, "_acceptDetails", responseOrders == null ? null : String.valueOf(responseOrders));
          copyField(obj, replacement, oldVersionLoader, "_rejectDetails", null);
          copyField(obj, replacement, oldVersionLoader, "_verbalResolutionRequest", null);
          copyField(obj, replacement, oldVersionLoader, "_edges", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_hostNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_clientNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_clientNearerNonAggressorMask", null);

          return replacement;
        }
      });

      currentToOld.put(HANDSHAKE_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          // Outgoing handshake deltas also drop the deals and responseOrders elements, which the
          // older delta has no field for.
          removeElementByNameIfExists(document, "deals");
          removeElementByNameIfExists(document, "responseOrders");
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "feedBusinessProperties");
          removeElementByNameIfExists(document, "orderBusinessProperties");
        }
      });
      oldToCurrent.put(HANDSHAKE_QUERY, PASSTHROUGH_BY_DOM);
    }
  }

  static final String PTI = "com.tallero.pti.PostTradeInstruction";
  static final String PTI_IMPL = "com.tallero.pti.PostTradeInstructionImpl";
  static final String PTI_DELTA = "com.tallero.pti.PostTradeInstructionDelta";
  static final String PTI_QUERY = "com.tallero.pti.PostTradeInstructionQuery";

  @SuppressWarnings({"unchecked", "RedundantCast"})
  private static void addPostTradeInstructionTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent)
  {
    if (getUID(fingerprint, PTI_IMPL) == -4769554200886960961L)
    {
      // Outgoing post-trade instruction, copied field by field. Only _instructionType is altered
      // on the way.
      currentToOld.put(PTI_IMPL, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(PTI_IMPL, true, oldVersionLoader);
          Object replacement = newClass.newInstance();

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_user", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_node", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_respondingUser", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_targetNode", TRANSLATE_PK);
          char type = (Character) getField(obj, "_instructionType");
          // The instruction type 'A' becomes 'C', and every other character is copied as is.
          setField(replacement, "_instructionType", type == 'A' ? 'C' : type);
          copyField(obj, replacement, oldVersionLoader, "_currencyPair", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_tradingSessionTime", null);
          copyField(obj, replacement, oldVersionLoader, "_settlementTime", null);
          copyField(obj, replacement, oldVersionLoader, "_allocation", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_deals", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_balanceAdjustments", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_flows", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_totalBaseAmount", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_totalCounterAmount", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_applied", null);
          copyField(obj, replacement, oldVersionLoader, "_freezeReason", null);
          copyField(obj, replacement, oldVersionLoader, "_createdTime", null);
          copyField(obj, replacement, oldVersionLoader, "_frozenTime", null);
          return replacement;
        }
      });
    }
  }

  static final String HOUSE = "com.tallero.house.House";
  static final String HOUSE_IMPL = "com.tallero.house.HouseImpl";
  static final String HOUSE_DELTA = "com.tallero.house.HouseDelta";
  static final String HOUSE_QUERY = "com.tallero.house.HouseQuery";

  /**
   * When the HouseImpl UID matches, outgoing Impl and delta documents lose two property elements,
   * and everything else registered here passes through the DOM.
   */
  private static void addHouseTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent)
  {
    // removed superProperties, businessProperties
    if (getUID(fingerprint, HOUSE_IMPL) == -6303055718977455060L)
    {
      currentToOld.put(HOUSE_IMPL, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByName(document, "superProperties");
          removeElementByName(document, "businessProperties");
        }
      });

      oldToCurrent.put(HOUSE_IMPL, PASSTHROUGH_BY_DOM);

      currentToOld.put(HOUSE_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "businessProperties");
        }
      });

      oldToCurrent.put(HOUSE_DELTA, PASSTHROUGH_BY_DOM);

      currentToOld.put(HOUSE_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(HOUSE_QUERY, PASSTHROUGH_BY_DOM);
    }
  }

  static final String NODE = "com.tallero.node.Node";
  static final String NODE_IMPL = "com.tallero.node.NodeImpl";
  static final String NODE_DELTA = "com.tallero.node.NodeDelta";
  static final String NODE_QUERY = "com.tallero.node.NodeQuery";
  static final String UPDATE_NODE_CMD = "com.tallero.node.cmds.UpdateNodeCmd";

  /**
   * Outgoing NodeImpl is rebuilt field by field, while the outgoing delta is edited as a DOM.
   * Incoming Impl, delta and query objects pass through the DOM, and incoming update commands are
   * rebuilt field by field.
   */
  @SuppressWarnings("unchecked")
  private static void addNodeTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent)
  {
    // removed: superProperties, businessProperties, routingGroupNames, firstReportableDay, lastReportableDay
    if (getUID(fingerprint, NODE_IMPL) == -8845524534988580958L)
    {
      currentToOld.put(NODE_IMPL, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(NODE_IMPL, true, oldVersionLoader);
          Object replacement = newClass.newInstance();

          copyField(obj, replacement, oldVersionLoader, "_pk", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_shortName", null);
          copyField(obj, replacement, oldVersionLoader, "_longName", null);
          copyField(obj, replacement, oldVersionLoader, "_house", TRANSLATE_PK);

          copyField(obj, replacement, oldVersionLoader, "_activeUsers", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_activeClientEdges", TRANSLATE_BY_STRING_CONSTRUCTOR);
          copyField(obj, replacement, oldVersionLoader, "_activeHostedEdges", TRANSLATE_BY_STRING_CONSTRUCTOR);

          copyField(obj, replacement, oldVersionLoader, "_creditExtender", null);
          copyField(obj, replacement, oldVersionLoader, "_routingGroupNames", TRANSLATE_BY_STRING_CONSTRUCTOR);
          // Nested rule and allocation objects are rebuilt under the target loader by DOM round
          // trip, not copied, because their classes differ between loaders.
          copyField(obj, replacement, oldVersionLoader, "_routingGroupOverrides", PASSTHROUGH_BY_DOM);
          copyField(obj, replacement, oldVersionLoader, "_matchingRuleSet", PASSTHROUGH_BY_DOM);
          copyField(obj, replacement, oldVersionLoader, "_rfqRuleSet", PASSTHROUGH_BY_DOM);
          copyField(obj, replacement, oldVersionLoader, "_allocationData", PASSTHROUGH_BY_DOM);
          copyField(obj, replacement, oldVersionLoader, "_facilitiesXML", null);
          copyField(obj, replacement, oldVersionLoader, "_allowedViewingNodes", TRANSLATE_BY_STRING_CONSTRUCTOR);

          return replacement;
        }
      });

      oldToCurrent.put(NODE_IMPL, PASSTHROUGH_BY_DOM);

      currentToOld.put(NODE_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "routingGroupNames");
          removeElementByNameIfExists(document, "firstReportableDay");
          removeElementByNameIfExists(document, "lastReportableDay");
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "businessProperties");
        }
      });

      oldToCurrent.put(NODE_DELTA, PASSTHROUGH_BY_DOM);

      currentToOld.put(NODE_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(NODE_QUERY, PASSTHROUGH_BY_DOM);

      // Incoming update command: the node key is rebuilt from its integer form, and the delta is
      // rebuilt through the DOM.
      oldToCurrent.put(UPDATE_NODE_CMD, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(UPDATE_NODE_CMD, true, oldVersionLoader);
          Object replacement = newClass.newInstance();
          copyField(obj, replacement, oldVersionLoader, "_node", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_delta", PASSTHROUGH_BY_DOM);
          return replacement;
        }
      });
    }
  }

  static final String USER = "com.tallero.user.User";
  static final String USER_IMPL = "com.tallero.user.UserImpl";
  static final String USER_DELTA = "com.tallero.user.UserDelta";
  static final String USER_QUERY = "com.tallero.user.UserQuery";
  static final String UPDATE_USER_CMD = "com.tallero.user.cmds.UpdateUserCmd";

  @SuppressWarnings("unchecked")
  private static void addUserTranslations(Fingerprint fingerprint, Map<String, Translator> currentToOld, Map<String, Translator> oldToCurrent)
  {
    // removed superProperties, businessProperties, firstReportableDay, lastReportableDay
    if (getUID(fingerprint, USER_IMPL) == -171716928984121113L)
    {
      // Outgoing Impl and delta documents lose four elements; incoming Impl, delta and query
      // objects pass through the DOM, as do outgoing queries.
      currentToOld.put(USER_IMPL, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByName(document, "firstReportableDay");
          removeElementByName(document, "lastReportableDay");
          removeElementByName(document, "superProperties");
          removeElementByName(document, "businessProperties");
        }
      });
      oldToCurrent.put(USER_IMPL, PASSTHROUGH_BY_DOM);

      currentToOld.put(USER_DELTA, new GenericDOMTranslator()
      {
        @Override
        protected void translateDocument(Document document) throws Exception
        {
          removeElementByNameIfExists(document, "firstReportableDay");
          removeElementByNameIfExists(document, "lastReportableDay");
          removeElementByNameIfExists(document, "superProperties");
          removeElementByNameIfExists(document, "businessProperties");
        }
      });
      oldToCurrent.put(USER_DELTA, PASSTHROUGH_BY_DOM);

      currentToOld.put(USER_QUERY, PASSTHROUGH_BY_DOM);
      oldToCurrent.put(USER_QUERY, PASSTHROUGH_BY_DOM);

      // The password and import mode are copied as the same objects, and the user key and delta
      // are rebuilt under the target loader.
      oldToCurrent.put(UPDATE_USER_CMD, new Translator()
      {
        @Override
        public Object translate(Object obj, ClassLoader oldVersionLoader) throws Exception
        {
          Class newClass = Class.forName(UPDATE_USER_CMD, true, oldVersionLoader);
          Object replacement = newClass.newInstance();
          copyField(obj, replacement, oldVersionLoader, "_user", TRANSLATE_PK);
          copyField(obj, replacement, oldVersionLoader, "_delta", PASSTHROUGH_BY_DOM);
          copyField(obj, replacement, oldVersionLoader, "_updatedPassword", null);
          copyField(obj, replacement, oldVersionLoader, "_importMode", null);
          return replacement;
        }
      });
    }
  }

  /**
   * Copies one same-named field from source to destination and returns the value that was stored.
   * A null value is stored without calling the translator, and storing null into a primitive field
   * makes Field.set throw IllegalArgumentException.
   */
  static Object copyField(Object source, Object destination, ClassLoader oldVersionLoader, String fieldName, Translator translator) throws Exception
  {
    Object value = getField(source, fieldName);
    if (translator != null && value != null)
      value = translator.translate(value, oldVersionLoader);

    setField(destination, fieldName, value);
    return value;
  }

  /**
   * Starts at the object's runtime class and walks up the superclasses until one declares the
   * field, so a subclass field hides a superclass field with the same name. Primitive values come
   * back boxed.
   */
  static Object getField(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException
  {
    Class objectClass = object.getClass();
    do
    {
      try
      {
        Field field = objectClass.getDeclaredField(fieldName);
        // setAccessible lets the reflective read reach private fields of classes from either
        // loader.
        field.setAccessible(true);
        return field.get(object);
      }
      catch (NoSuchFieldException e)
      {
        objectClass = objectClass.getSuperclass();
        // Past Object the superclass is null, so the last NoSuchFieldException is rethrown with
        // the field name.
        if (objectClass == null)
          throw e;
      }
    }
    while (true);
  }

  /**
   * Uses the same superclass walk as getField. Field.set unboxes wrappers into primitive fields,
   * and it throws IllegalArgumentException when the value's class does not fit, such as an object
   * from one loader written into a field typed by the other.
   */
  static void setField(Object object, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException
  {
    Class objectClass = object.getClass();
    do
    {
      try
      {
        Field field = objectClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(object, value);
        return;
      }
      catch (NoSuchFieldException e)
      {
        objectClass = objectClass.getSuperclass();
        if (objectClass == null)
          throw e;
      }
    }
    while (true);
  }

  /**
   * Numeric version without suffix, for example "4.0.12".
   */
  private final String _protocolVersion;
  /**
   * The compatibility jar's loader, kept open for as long as this support object is in use.
   */
  private final ClassLoader _previousVersionLoader;
  /**
   * Maps an older class name to the translator that builds its current counterpart; it is
   * read-only after construction.
   */
  private final Map<String, Translator> _oldToCurrent;
  /**
   * Maps a current class name to the translator that builds its older counterpart; it is read-only
   * after construction.
   */
  private final Map<String, Translator> _currentToOld;
  /**
   * Dictionary from the fingerprint, possibly null; create() keeps a support object that has only
   * a dictionary and no translators.
   */
  private final IODictionary _dictionary;

  private PreviousVersionSupport(String version, ClassLoader previousVersionLoader, Map<String, Translator> oldToCurrent, Map<String, Translator> currentToOld,
      IODictionary dictionary)
  {
    log.debugCall("<init>", version, "..", "Map[" + oldToCurrent.size() + "]", "Map[" + currentToOld.size() + "]");
    _protocolVersion = version;
    _previousVersionLoader = previousVersionLoader;
    _oldToCurrent = oldToCurrent;
    _currentToOld = currentToOld;
    _dictionary = dictionary;
  }

  /**
   * Get the previous API version.
   *
   * @return the API version
   */
  public String getProtocolVersion()
  {
    return _protocolVersion;
  }

  /**
   * Get a class loader capable of loading previous version classes.
   *
   * @return the previous version class loader
   */
  public ClassLoader getPreviousVersionLoader()
  {
    return _previousVersionLoader;
  }

  /**
   * Get a translator that will convert previous version object to the current version.
   *
   * @param typeName type name of previous version object
   * @return the translator, or none if no translation is installed
   */
  public Translator getOldToCurrentTranslator(String typeName)
  {
    log.debugCall("getOldToCurrentTranslator", typeName);
    // Returns null for a type with no registered translator; callers have to handle that case
    // themselves.
    return _oldToCurrent.get(typeName);
  }

  /**
   * Get a translator that will convert current version objects to the previous version.
   *
   * @param typeName type name of current object
   * @return the translator, or none if no translation is installed
   */
  public Translator getCurrentToOldTranslator(String typeName)
  {
    log.debugCall("getCurrentToOldTranslator", typeName);
    return _currentToOld.get(typeName);
  }

  /**
   * Create a new serializer.
   *
   * @return the serializer
   */
  public Serializer newSerializerInstance()
  {
    // Each call returns a new serializer tied to this support object's translators and loader.
    return new TranslatingSerializer(this);
  }

  /**
   * Create a new deserializer.
   *
   * @return the deserializer
   */
  public Deserializer newDeserializerInstance()
  {
    // Each call returns a new deserializer tied to this support object.
    return new TranslatingDeserializer(this);
  }

  /**
   * @hidden
   */
  public IODictionary getDictionary()
  {
    return _dictionary;
  }

  /**
   * Set the logging domain of the LogMessage class defined by the old version loader, if that loader
   * defines its own copy.
   *
   * @param oldVersionLoader the old version loader
   * @param actualVersion    the suffix for the logging domain
   */
  private static void alterLoggingDomain(ClassLoader oldVersionLoader, String actualVersion)
  {
    String existingDomain = LogMessage.getLoggingDomain();
    String domain;
    // With an existing domain "app" and suffix "compat-4.0.12", the result is "app-compat-4.0.12".
    // A null or empty existing domain gives just "compat-4.0.12".
    if (existingDomain == null || existingDomain.length() == 0)
      domain = actualVersion;
    else
      domain = existingDomain + '-' + actualVersion;

    try
    {
      // Loads LogMessage by name through the older loader, which may return this same class if
      // that loader delegates the lookup elsewhere.
      Class<?> imposterClass = Class.forName(LogMessage.class.getName(), true, oldVersionLoader);
      // The domain is set only when the class really came from the older loader; otherwise the
      // call would rename the current LogMessage's own domain.
      if (imposterClass.getClassLoader() == oldVersionLoader)
        imposterClass.getMethod("setLoggingDomain", String.class).invoke(null, domain);
    }
    catch (Exception e)
    {
      // A failure is logged at info level and not passed on, so create() still returns the support
      // object.
      log.info("alterLoggingDomain: failed: " + e);
    }
  }
}
