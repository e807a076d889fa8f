/*
 * Provides the shared base of a client connection and the full set of conversation items that
 * travel over it. A connection keeps a one-time closed flag with its cause, notifies close
 * listeners, and hands arriving bundles of items to a single conversation listener; bundles that
 * arrive while no listener is set are queued and drained in arrival order once one is. Each nested
 * item carries a slot number and has two encodings: a compact binary form through writeExternal
 * and readExternal built on IOUtil packed primitives, and an XML form through encodeToElement plus
 * a static decodeFromElement that first lets the base class create the instance and read the slot.
 * Most writers end with fireSerializationCallback, so registered callbacks run only after the item
 * has been written.
 */
package com.sydatro.client;

import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.StringUtil;
import com.sydatro.util.UnlimitedPoolExecutor;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * The closed flag, the close cause, the conversation listener and its pending queue are all
 * guarded by _lock; close listeners sit in a copy-on-write list and are called without any lock
 * held.
 */
public abstract class AbstractConnection implements Connection, LoggingContext.Identity {
  /**
   * The logger identifies itself through getLoggingIdentityString, so log lines from a connection
   * carry its URL.
   */
  protected final LoggingContext log = LoggingContext.Factory.create(getClass(), this);

  private final String _url;
  /**
   * A private monitor for _closed, _closeCause, _conversationListener and _pendingBundles; because
   * no outside code can reach it, nothing else can synchronize on the same monitor as these
   * fields.
   */
  private final Object _lock = new byte[0];
  private boolean _closed;
  private Throwable _closeCause;
  /**
   * Copy-on-write, so the fire methods iterate over a snapshot and a listener that adds or removes
   * listeners during a callback does not disturb the loop in progress.
   */
  private CopyOnWriteArrayList<CloseListener> _closeListeners = new CopyOnWriteArrayList<CloseListener>();
  private ConversationListener _conversationListener;
  /**
   * Bundles that arrived while no conversation listener was set, oldest first; kept null rather
   * than empty when nothing waits, and reset to null as soon as it is drained.
   */
  private LinkedList<ConversationItem[]> _pendingBundles = null;

  protected AbstractConnection(String url) {
    _url = url;
  }

  public String getLoggingIdentityString() {
    return getURL();
  }

  /**
   * Get the URL used to create this Connection.
   */
  public String getURL() {
    return _url;
  }

  /** 
   * @return true if this method closed the connection, false if it was already closed.
   */
  protected boolean markClosed(Throwable cause) {
    synchronized (_lock) {
      if (_closed)
        return false;

      _closed = true;
      _closeCause = cause;
      return true;
    }
  }

  public boolean isClosed() {
    synchronized (_lock) {
      return _closed;
    }
  }

  public Throwable getCloseCause() {
    synchronized (_lock) {
      return _closeCause;
    }
  }

  /**
   * Each listener runs on the calling thread; a RuntimeException from one is passed to
   * ExceptionUtil.handleExceptionOrLog and the loop moves on, so one failing listener does not
   * keep the rest from hearing of the close.
   */
  protected void fireConnectionClosing(Throwable cause) {
    log.debugCall("fireConnectionClosing", cause);
    for (CloseListener listener : _closeListeners) {
      try {
        listener.connectionClosing(this, cause);
      } catch (RuntimeException ex) {
        ExceptionUtil.handleExceptionOrLog(ex, log);
      }
    }
  }

  /**
   * Same handling as fireConnectionClosing: listeners are called in registration order from the
   * snapshot, and a RuntimeException from one does not stop the others.
   */
  protected void fireConnectionClosed() {
    log.debugCall("fireConnectionClosed");
    for (CloseListener listener : _closeListeners) {
      try {
        listener.connectionClosed(this);
      } catch (RuntimeException ex) {
        ExceptionUtil.handleExceptionOrLog(ex, log);
      }
    }
  }

  /**
   * The parameter named log is a SplitTimeLog that shadows the logger field, which is why the
   * logger is reached as this.log throughout this method; the SplitTimeLog is only passed on to
   * the listener and printed when tracing.
   */
  protected void fireConversationBundleArrived(ConversationItem[] items, SplitTimeLog log) {
    // The per-item trace strings are built only when trace logging is on, since a bundle can hold
    // many items.
    if (this.log.isTraceEnabled()) {
      if (items == null) {
        this.log.trace("fireConversationBundleArrived(null)");
      } else {
        this.log.trace("fireConversationBundleArrived(ConversationItem[" + items.length + "])");
        for (int i = 0; i < items.length; i++) {
          this.log.trace("fireConversationBundleArrived: bundle[" + i + "] = " + items[i]);
        }
      }
      if (log != null) {
        this.log.trace("fireConversationBundleArrived: " + log);
      }
    }

    ConversationListener conversationListener;
    ConversationItem[] bundle;

    // Pending bundles are delivered first, in arrival order, before the given one.
    while (true) {
      // Each pass picks exactly one bundle under _lock and then delivers it outside the lock.
      // Example: with no listener, bundles A and B arrive and are queued; a later call with null
      // then delivers A, then B (the queue becomes null), and the third pass finds neither a
      // queued bundle nor an argument and returns.
      synchronized (_lock) {
        // With no listener the given bundle is queued and the method returns at once; a null
        // argument queues nothing. Queued bundles wait until setConversationListener installs a
        // listener.
        if (_conversationListener == null) {
          if (items != null) {
            if (_pendingBundles == null)
              _pendingBundles = new LinkedList<ConversationItem[]>();
            _pendingBundles.add(items);
          }
          return;
        }

        // The listener is read again on every pass, so if it is replaced while the queue is
        // draining, the remaining bundles go to the new listener.
        conversationListener = _conversationListener;

        if (_pendingBundles != null) {
          bundle = _pendingBundles.removeFirst();
          if (_pendingBundles.isEmpty())
            _pendingBundles = null;
        } else {
          // The argument is cleared once taken, so it is delivered at most once and the next pass
          // ends the loop unless more bundles were queued meanwhile.
          if (items == null)
            return;
          bundle = items;
          items = null;
        }
      }

      try {
        // Called without _lock held, so other threads can queue bundles or change the listener
        // while this bundle is being handled.
        conversationListener.conversationBundleArrived(this, bundle, log);
      } catch (Exception e) {
        if (!isClosed())
          this.log.warn("fireConversationBundleArrived: discarding exception", e);
      }
    }
  }

  /**
   * Returns the previous listener. Setting null pauses delivery: bundles that arrive afterwards
   * queue until a listener is set again, and then arrive in their original order on the thread
   * that sets it, before this method returns.
   */
  public ConversationListener setConversationListener(ConversationListener conversationListener) {
    ConversationListener oldConversationListener;
    synchronized (_lock) {
      oldConversationListener = _conversationListener;
      _conversationListener = conversationListener;
    }

    // Force fireConversationBundleArrived to deliver any pending bundles.
    fireConversationBundleArrived(null, null);

    return oldConversationListener;
  }

  public void addOrFireCloseListener(CloseListener closeListener) {
    log.debugCall("addOrFireCloseListener", closeListener);
    // If the connection is already closed, the listener is called right away on this thread,
    // closing with the recorded cause and then closed, and it is not added to the list; otherwise
    // it waits for the fire methods.
    if (isClosed()) {
      closeListener.connectionClosing(this, getCloseCause());
      closeListener.connectionClosed(this);
    } else {
      _closeListeners.add(closeListener);
    }
  }

  public void removeCloseListener(CloseListener closeListener) {
    // Removing a listener that was never added, or one that was fired immediately by
    // addOrFireCloseListener, leaves the list unchanged.
    _closeListeners.remove(closeListener);
  }

  @Override
  public String toString() {
    // Wraps the URL in angle brackets, e.g. a URL u prints as <u>.
    return "<" + getLoggingIdentityString() + ">";
  }

  /**
   * Subclasses need a public no-argument constructor, because both Externalizable deserialization
   * and decodeFromElement create an empty instance through it before filling in the fields.
   */
  public static abstract class AbstractConversationItem implements ConversationItem, Externalizable, DOMCustomRecreatable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(AbstractConversationItem.class);

    /**
     * The only state written by the base class, placed first in the binary form; subclasses append
     * their own fields after super.writeExternal and must read them back in the same order after
     * super.readExternal.
     */
    private int _slot;
    /**
     * Transient, so it is never part of the wire form and a deserialized item starts with no
     * callback.
     */
    private transient Runnable _serializationCallback;
    /**
     * Cache for getTypeString; transient, so it is rebuilt lazily after deserialization rather
     * than sent.
     */
    protected transient String _typeString;

    // For Externalizable.
    protected AbstractConversationItem() {
    }

    protected AbstractConversationItem(int slot) {
      _slot = slot;
    }

    public int getSlot() {
      return _slot;
    }

    /**
     * Callbacks are chained rather than replaced. Example: adding r1 and then r2 leaves a wrapper
     * that runs r1 and then r2; an exception from r1 would stop r2 from running in that chain.
     */
    public synchronized void addSerializationCallback(Runnable serializationCallback) {
      if (_serializationCallback == null) {
        _serializationCallback = serializationCallback;
      } else {
        final Runnable prev = _serializationCallback;
        _serializationCallback = new Runnable() {
          public void run() {
            prev.run();
            serializationCallback.run();
          }
        };
      }
    }

    /**
     * The chain is submitted to UnlimitedPoolExecutor, so callbacks run asynchronously on a pool
     * thread, not on the writing thread; clearing the field means each registered callback fires
     * at most once, and callbacks added afterwards wait for the next write.
     */
    synchronized void fireSerializationCallback() {
      if (_serializationCallback != null) {
        UnlimitedPoolExecutor.getInstance().execute(_serializationCallback);
        _serializationCallback = null;
      }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
      // Written as a packed unsigned int, so small slot numbers take few bytes.
      IOUtil.writePackedUnsignedInt(out, _slot);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      _slot = IOUtil.readPackedUnsignedInt(in);
    }

    @Override
    public String toString() {
      return toShortString();
    }

    public String getTypeString() {
      // Computed once and cached. For a top-level class name with no '$', lastIndexOf('$') is -1
      // and the last '.' decides where the simple name starts; a name not ending in "Impl" is kept
      // whole.
      if (_typeString == null) {
        // Form something like "CommandRequest" from something like:
        // com.sydatro.client.AbstractConnection$CommandRequestImpl
        String s = getClass().getName();
        int end = s.length();
        if (s.endsWith("Impl"))
          end -= 4;
        _typeString = s.substring(Math.max(s.lastIndexOf('$'), s.lastIndexOf('.')) + 1, end);
      }
      return _typeString;
    }

    /**
     * Same trimming as getTypeString, but the first letter is lowercased and nothing is cached.
     * Example: a name ending in "$PingImpl" gives end at the 'I', start just after '$', and
     * returns "ping"; "$MultiCommandAcknowledgementImpl" gives "multiCommandAcknowledgement".
     */
    public String defaultElementName() {
      String s = getClass().getName();
      int end = s.length();
      if (s.endsWith("Impl"))
        end -= 4;
      int start = Math.max(s.lastIndexOf('$'), s.lastIndexOf('.')) + 1;
      return Character.toLowerCase(s.charAt(start)) + s.substring(start + 1, end);
    }

    public void encodeToElement(DOMEncoder encoder, Element element) {
      // The decodeFromElement methods drop typeString and slotArray elements if present, because
      // those values are rebuilt from other fields instead of being read back.
      encoder.encodeAsJavaBean(element, this);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      AbstractConversationItem ci;
      try {
        // Uses the public no-argument constructor of the concrete type; any failure, including a
        // missing or inaccessible constructor, is wrapped in a RuntimeException that names the
        // type.
        ci = (AbstractConversationItem) type.newInstance();
      } catch (Exception ex) {
        throw new RuntimeException("unable to create new " + type.getName() + " instance", ex);
      }
      // Each subclass decoder calls this first and then removes its own elements, so whatever
      // stays in unusedElements afterwards is what no decoder consumed.
      ci._slot = decoder.decodeInt(unusedElements.remove("slot"));
      unusedElements.removeIfPresent("typeString");
      return ci;
    }
  }

  /**
   * Carries a property map. The wire form is chosen on write by the new.hello system property and
   * recognized on read by the first string, so a reader accepts all three forms regardless of its
   * own setting.
   */
  public static class HelloImpl extends AbstractConversationItem implements Hello {
    /**
     * Read once when the class is initialized; it selects only the serialVersionUID below.
     */
    private static final boolean newver = Boolean.parseBoolean(System.getProperty("new.hello"));

    /**
     * With new.hello set at class initialization the UID comes from SerialVersionHelper, otherwise
     * the fixed literal is used; Java serialization compares these UIDs, so both ends must make
     * the same choice.
     */
    private static final long serialVersionUID = newver ? SerialVersionHelper.getUID(HelloImpl.class) : 2423224515895336954L;

    private Map<String, Object> _properties;

    public HelloImpl() {
    }

    public HelloImpl(Map<String, Object> properties) {
      // The map is copied, so later changes to the caller's map do not reach the item.
      _properties = new HashMap<String, Object>(properties);
    }

    // Implementation of Hello interface:
    public <T> T getProperty(String name, T defaultValue) {
      // An absent or null-valued property returns defaultValue. The cast is unchecked, so a stored
      // value of another type fails with ClassCastException only where the caller uses the result
      // as T.
      Object value = _properties.get(name);
      return value == null ? defaultValue : (T) value;
    }

    public String toShortString() {
      return "Hello(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);

      // Unlike newver, the property is read again on every write. This form writes the "!v1"
      // marker and then the whole map, keeping values of any type.
      if (Boolean.parseBoolean(System.getProperty("new.hello"))) {
        IOUtil.writePackedString(out, "!v1");
        IOUtil.writeObject(out, _properties);
      } else {
        // The other form sends only String-valued entries as one string, each followed by '|'.
        // Example: {host="a", port=80} writes "|host=a|"; port is dropped because its value is not
        // a String. Entry order follows HashMap iteration.
        StringBuilder s = new StringBuilder(200);
        s.append("|");
        for (Map.Entry entry : _properties.entrySet()) {
          if (entry.getValue() instanceof String)
            s.append((String) entry.getKey()).append('=').append(entry.getValue()).append('|');
        }
        IOUtil.writePackedString(out, s.toString());
      }

      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      // The first string tells the forms apart: exactly "!v1" means a serialized map follows, a
      // leading '|' means the pipe-joined pairs, and anything else is a bare text.
      String s = IOUtil.readPackedString(in);
      if ("!v1".equals(s)) {
        _properties = (Map<String, Object>) IOUtil.readObject(in);
      } else if (s.startsWith("|")) {
        _properties = new HashMap<String, Object>();
        // Example: "|host=a|" splits into "" and "host=a", since String.split drops trailing empty
        // pieces; "" has no '=' and is skipped, giving {host=a}. Splitting at the first '=' keeps
        // later ones in the value, so "a=b=c" gives a mapped to "b=c", and a piece starting with
        // '=' has an empty key and is skipped.
        for (String pair : s.split("[|]")) {
          int equals = pair.indexOf('=');
          if (equals > 0) {
            _properties.put(pair.substring(0, equals), pair.substring(equals + 1));
          }
        }
      } else {
        // Any other string is stored as the single property serverDescription; singletonMap is
        // immutable, so these properties cannot be changed afterwards.
        _properties = Collections.<String, Object>singletonMap("serverDescription", s);
      }
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      HelloImpl hello = (HelloImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      // The properties element is decoded into a HashMap.
      hello._properties = (Map<String, Object>) decoder.decode(unusedElements.remove("properties"), HashMap.class);
      return hello;
    }
  }


  /**
   * Carries a list of alternate host strings, stored exactly as given with no copy.
   */
  public static class NetworkStatusImpl extends AbstractConversationItem implements NetworkStatus {
    private static final long serialVersionUID = SerialVersionHelper.getUID(NetworkStatusImpl.class);

    private List<String> _alternateHosts;

    public NetworkStatusImpl() {
    }

    public NetworkStatusImpl(List<String> alternateHosts) {
      _alternateHosts = alternateHosts;
    }

    // Implementation of NetworkStatus interface:
    public List<String> getAlternateHosts() {
      return _alternateHosts;
    }

    public String toShortString() {
      return "NetworkStatus(alternateHosts=" + getAlternateHosts() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // The list goes through IOUtil.writeObject, so a null list is sent and read back as null by
      // readExternal.
      IOUtil.writeObject(out, _alternateHosts);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _alternateHosts = (List<String>) IOUtil.readObject(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      NetworkStatusImpl networkStatus = (NetworkStatusImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      networkStatus._alternateHosts = (List<String>) decoder.decode(unusedElements.remove("alternateHosts"));
      return networkStatus;
    }
  }

  /**
   * Carries the slot of a conversation together with an optional cause.
   */
  public static class ConversationEndImpl extends AbstractConversationItem implements ConversationEnd {
    private static final long serialVersionUID = SerialVersionHelper.getUID(ConversationEndImpl.class);

    private Throwable _cause;

    public ConversationEndImpl() {
    }

    public ConversationEndImpl(int slot, Throwable cause) {
      super(slot);
      _cause = cause;
    }

    // Implementation of ConversationEnd interface:
    public Throwable getCause() {
      return _cause;
    }

    public String toShortString() {
      return "ConversationEnd(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // The cause goes through IOUtil.writeThrowable and comes back through readThrowable, the
      // same pairing CommandResponse and the subscription responses use for failures.
      IOUtil.writeThrowable(out, _cause);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _cause = IOUtil.readThrowable(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      ConversationEndImpl conversationEnd = (ConversationEndImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      conversationEnd._cause = (Throwable) decoder.decode(unusedElements.remove("cause"), Throwable.class);
      return conversationEnd;
    }
  }

  /**
   * Login requests always use slot 0 when built by the constructor.
   */
  public static class LoginRequestImpl extends AbstractConversationItem implements LoginRequest {
    /**
     * A fixed literal UID, unlike most items here that take theirs from SerialVersionHelper.
     */
    private static final long serialVersionUID = -8821973466465954678L;

    private String _login;
    private String _userAgent;
    private int _requestedSlowLinkThreshold;
    private Set<Principal> _previousPrincipals;
    private Map<String, Object> _authenticationSchemes;

    public LoginRequestImpl() {
    }

    public LoginRequestImpl(String login, String userAgent, int requestedSlowLinkThreshold, Set<Principal> previousPrincipals, Map<String, Object> authenticationSchemes) {
      super(0);
      // A null login is stored as "", so items built by this constructor never hand a null login
      // to getLogin or to the packed-string writer.
      _login = login == null ? "" : login;
      _userAgent = userAgent;
      _requestedSlowLinkThreshold = requestedSlowLinkThreshold;
      // The principals are copied; null stays null, and toShortString prints "reconnecting" only
      // when previous principals are present.
      _previousPrincipals = previousPrincipals == null ? null : new HashSet<Principal>(previousPrincipals);
      _authenticationSchemes = authenticationSchemes;
    }


    // Implementation of LoginRequest interface:
    public String getLogin() {
      return _login;
    }

    public String getUserAgent() {
      return _userAgent;
    }

    public int getRequestedSlowLinkThreshold() {
      return _requestedSlowLinkThreshold;
    }

    public Set<Principal> getPreviousPrincipals() {
      return _previousPrincipals;
    }

    public Map<String, Object> getAuthenticationSchemes() {
      return _authenticationSchemes;
    }

    public String toShortString() {
      return "LoginRequest(" + _login + (getPreviousPrincipals() == null ? ")" : ",reconnecting)");
    }

    /**
     * Package-private and false by default; it alone decides which of the two binary forms
     * writeExternal produces.
     */
    boolean _newver;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // Marked form: "!v1" first, then every field, with the authentication-scheme map sent whole
      // including its values.
      if (_newver) {
        IOUtil.writePackedString(out, "!v1");
        IOUtil.writePackedString(out, _login);
        IOUtil.writePackedString(out, _userAgent);
        IOUtil.writePackedInt(out, _requestedSlowLinkThreshold);
        IOUtil.writeObject(out, _previousPrincipals);
        IOUtil.writeObject(out, _authenticationSchemes);
      } else {
        // Unmarked form starts directly with the login and sends only the scheme names as a
        // String[], so scheme values are not carried; this branch needs a non-null scheme map.
        IOUtil.writePackedString(out, _login);
        IOUtil.writePackedString(out, _userAgent);
        IOUtil.writePackedInt(out, _requestedSlowLinkThreshold);
        IOUtil.writeObject(out, _previousPrincipals);
        IOUtil.writeObject(out, _authenticationSchemes.keySet().toArray(new String[0]));
      }
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      // The first string is either the "!v1" marker or, in the unmarked form, the login itself.
      String s = IOUtil.readPackedString(in);
      if (s.equals("!v1")) {
        _login = IOUtil.readPackedString(in);
        _userAgent = IOUtil.readPackedString(in);
        _requestedSlowLinkThreshold = IOUtil.readPackedInt(in);
        _previousPrincipals = (Set<Principal>) IOUtil.readObject(in);
        _authenticationSchemes = (Map<String, Object>) IOUtil.readObject(in);
      } else {
        _login = s;
        _userAgent = IOUtil.readPackedString(in);
        _requestedSlowLinkThreshold = IOUtil.readPackedInt(in);
        _previousPrincipals = (Set<Principal>) IOUtil.readObject(in);

        // The unmarked form rebuilds the schemes as a TreeMap of names to null values. Example:
        // ["B","A"] reads back as {A=null, B=null}, sorted by name.
        _authenticationSchemes = new TreeMap<String, Object>();
        for (String name : (String[]) IOUtil.readObject(in)) {
          _authenticationSchemes.put(name, null);
        }
      }
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      LoginRequestImpl loginRequest = (LoginRequestImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      loginRequest._login = decoder.decodeString(unusedElements.remove("login"));
      loginRequest._userAgent = decoder.decodeString(unusedElements.remove("userAgent"));
      loginRequest._requestedSlowLinkThreshold = decoder.decodeInt(unusedElements.remove("requestedSlowLinkThreshold"));
      loginRequest._previousPrincipals = (Set<Principal>) decoder.decode(unusedElements.remove("previousPrincipals"));
      // The authenticationSchemes element is decoded into a TreeMap, matching the map type used
      // when reading the unmarked binary form.
      loginRequest._authenticationSchemes = (Map<String, Object>) decoder.decode(unusedElements.remove("authenticationSchemes"), TreeMap.class);
      return loginRequest;
    }
  }

  /**
   * Carries a named authentication scheme with a byte array of challenge input.
   */
  public static class AuthenticationChallengeImpl extends AbstractConversationItem implements AuthenticationChallenge {
    private static final long serialVersionUID = SerialVersionHelper.getUID(AuthenticationChallengeImpl.class);

    private String _authenticationScheme;
    private byte[] _input;

    public AuthenticationChallengeImpl() {
    }

    public AuthenticationChallengeImpl(int slot, String authenticationScheme, byte[] input) {
      super(slot);
      _authenticationScheme = authenticationScheme;
      // The input is cloned, so later edits by the caller do not reach the item; a null input
      // would throw NullPointerException here. getInput hands out the stored array itself.
      _input = input.clone();
    }

    // Implementation of AuthenticationChallenge interface:
    public String getAuthenticationScheme() {
      return _authenticationScheme;
    }

    public byte[] getInput() {
      return _input;
    }

    public String toShortString() {
      return "AuthenticationChallenge(" + getSlot() + "," + _authenticationScheme + ")";
    }

    @Override
    public String getTypeString() {
      // Includes the scheme, e.g. scheme S gives "AuthenticationChallenge(S)"; cached, so the
      // scheme at the first call fixes the text.
      if (_typeString == null)
        _typeString = "AuthenticationChallenge(" + _authenticationScheme + ")";
      return _typeString;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      IOUtil.writePackedString(out, _authenticationScheme);
      // The input array goes through IOUtil.writeObject, while the scheme uses a packed string;
      // readExternal reads them in that order.
      IOUtil.writeObject(out, _input);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _authenticationScheme = IOUtil.readPackedString(in);
      _input = (byte[]) IOUtil.readObject(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      AuthenticationChallengeImpl authenticationChallenge = (AuthenticationChallengeImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      authenticationChallenge._authenticationScheme = decoder.decodeString(unusedElements.remove("authenticationScheme"));
      authenticationChallenge._input = decoder.decodeByteArray(unusedElements.remove("input"));
      return authenticationChallenge;
    }
  }

  /**
   * Carries the outcome of authentication: whether it was accepted, the granted principals, an
   * explanation and a slow-link threshold.
   */
  public static class AuthenticationStatusImpl extends AbstractConversationItem implements AuthenticationStatus {
    private static final long serialVersionUID = SerialVersionHelper.getUID(AuthenticationStatusImpl.class);

    private boolean _accepted;
    private Set<Principal> _principals;
    private String _explanation;
    private int _slowLinkThreshold;

    public AuthenticationStatusImpl() {
    }

    public AuthenticationStatusImpl(int slot, boolean accepted, Set<Principal> principals, String explanation, int slowLinkThreshold) {
      super(slot);
      _accepted = accepted;
      // The principals are copied, with null kept as null.
      _principals = principals == null ? null : new HashSet<Principal>(principals);
      _explanation = explanation;
      _slowLinkThreshold = slowLinkThreshold;
    }

    // Implementation of AuthenticationStatus interface:
    public boolean isAccepted() {
      return _accepted;
    }

    public Set<Principal> getPrincipals() {
      return _principals;
    }

    public String getExplanation() {
      return _explanation;
    }

    public int getSlowLinkThreshold() {
      return _slowLinkThreshold;
    }

    public String toShortString() {
      return "AuthenticationStatus(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // Field order here is the wire order and must match readExternal exactly; the explanation is
      // sent through writeObject, so a null explanation survives the round trip.
      out.writeBoolean(_accepted);
      IOUtil.writeObject(out, _principals);
      IOUtil.writeObject(out, _explanation);
      IOUtil.writePackedInt(out, _slowLinkThreshold);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _accepted = in.readBoolean();
      _principals = (Set<Principal>) IOUtil.readObject(in);
      _explanation = (String) IOUtil.readObject(in);
      _slowLinkThreshold = IOUtil.readPackedInt(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      AuthenticationStatusImpl authenticationStatus = (AuthenticationStatusImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      authenticationStatus._accepted = decoder.decodeBoolean(unusedElements.remove("accepted"));
      authenticationStatus._principals = (Set<Principal>) decoder.decode(unusedElements.remove("principals"));
      authenticationStatus._explanation = decoder.decodeString(unusedElements.remove("explanation"));
      authenticationStatus._slowLinkThreshold = decoder.decodeInt(unusedElements.remove("slowLinkThreshold"));
      return authenticationStatus;
    }
  }

  /**
   * Carries the client's answer bytes for an authentication challenge.
   */
  public static class AuthenticationResponseImpl extends AbstractConversationItem implements AuthenticationResponse {
    private static final long serialVersionUID = SerialVersionHelper.getUID(AuthenticationResponseImpl.class);

    private byte[] _output;

    public AuthenticationResponseImpl() {
    }

    public AuthenticationResponseImpl(int slot, byte[] output) {
      super(slot);
      // Unlike the challenge input, a null output is allowed and kept as null; a non-null one is
      // cloned.
      _output = output == null ? null : output.clone();
    }

    // Implementation of AuthenticationResponse interface:
    public byte[] getOutput() {
      return _output;
    }

    public String toShortString() {
      return "AuthenticationResponse(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      IOUtil.writeObject(out, _output);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _output = (byte[]) IOUtil.readObject(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      AuthenticationResponseImpl authenticationResponse = (AuthenticationResponseImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      authenticationResponse._output = decoder.decodeByteArray(unusedElements.remove("output"));
      return authenticationResponse;
    }
  }

  /**
   * Carries a command with a timeout, bound to a slot.
   */
  public static class CommandRequestImpl extends AbstractConversationItem implements CommandRequest {
    private static final long serialVersionUID = SerialVersionHelper.getUID(CommandRequestImpl.class);

    /**
     * Transient, and its initializer runs on every instantiation, including the no-argument
     * construction used by deserialization and decodeFromElement; on the receiving side it is
     * therefore the time the item was rebuilt, not when the sender made it.
     */
    private final transient long _constructionTime = System.currentTimeMillis();

    private Command _command;
    private int _timeout;

    public CommandRequestImpl() {
    }

    public CommandRequestImpl(int slot, Command command, int timeout) {
      super(slot);
      _command = command;
      _timeout = timeout;
    }

    // Implementation of CommandRequest interface:
    public Command getCommand() {
      return _command;
    }

    public int getTimeout() {
      return _timeout;
    }

    public long getConstructionTime() {
      return _constructionTime;
    }

    public String toShortString() {
      return "CommandRequest(" + getSlot() + "," + _command.toShortString() + "," + _timeout + ")";
    }

    @Override
    public String getTypeString() {
      if (_typeString == null)
        _typeString = "CommandRequest(" + StringUtil.getShortClassName(_command.getClass()) + ")";
      return _typeString;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      IOUtil.writeObject(out, _command);
      IOUtil.writePackedInt(out, _timeout);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _command = (Command) IOUtil.readObject(in);
      _timeout = IOUtil.readPackedInt(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      CommandRequestImpl commandRequest = (CommandRequestImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      commandRequest._command = (Command) decoder.decode(unusedElements.remove("command"));
      commandRequest._timeout = decoder.decodeInt(unusedElements.remove("timeout"));
      return commandRequest;
    }
  }

  /**
   * Carries a command result: a return value and a failure, written one after the other and each
   * allowed to be null.
   */
  public static class CommandResponseImpl extends AbstractConversationItem implements CommandResponse {
    private static final long serialVersionUID = SerialVersionHelper.getUID(CommandResponseImpl.class);

    private Object _returnValue;
    private Throwable _failure;

    public CommandResponseImpl() {
    }

    public CommandResponseImpl(int slot, Object returnValue, Throwable failure) {
      super(slot);
      _returnValue = returnValue;
      _failure = failure;
    }

    // Implementation of CommandResponse interface:
    public Object getReturnValue() {
      return _returnValue;
    }

    public Throwable getFailure() {
      return _failure;
    }

    public String toShortString() {
      return "CommandResponse(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // The return value uses writeObject and the failure writeThrowable; readExternal reads them
      // back in the same order.
      IOUtil.writeObject(out, _returnValue);
      IOUtil.writeThrowable(out, _failure);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _returnValue = IOUtil.readObject(in);
      _failure = IOUtil.readThrowable(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      CommandResponseImpl commandResponse = (CommandResponseImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      commandResponse._returnValue = decoder.decode(unusedElements.remove("returnValue"));
      commandResponse._failure = (Throwable) decoder.decode(unusedElements.remove("failure"), Throwable.class);
      return commandResponse;
    }
  }

  /**
   * Acknowledges a set of slots at once and sends them in a compact run form.
   */
  public static class MultiCommandAcknowledgementImpl extends AbstractConversationItem implements MultiCommandAcknowledgement {
    private static final long serialVersionUID = SerialVersionHelper.getUID(MultiCommandAcknowledgementImpl.class);

    /**
     * Both views are transient: construction fills only the set, a binary read fills only the
     * array, and the missing view is built on demand by its getter.
     */
    private transient Set<Integer> _slotSet;
    private transient int[] _slotArray;

    public MultiCommandAcknowledgementImpl() {
    }

    public MultiCommandAcknowledgementImpl(Set<Integer> slotSet) {
      // The item's own slot is the first element of the set's iteration; writeExternal relies on
      // this because the first run's start is never written and the reader starts counting from
      // getSlot(). An empty set throws NoSuchElementException here.
      super(slotSet.iterator().next());
      _slotSet = slotSet;
    }

    // Implementation of MultiCommandAcknowledgement interface:
    public String toShortString() {
      return "MultiCommandAcknowledgement(" + getSlotSet() + ")";
    }

    public Set<Integer> getSlotSet() {
      if (_slotSet == null) {
        // Rebuilt as a TreeSet, so after a binary read the slots iterate in ascending order.
        _slotSet = new TreeSet<Integer>();
        for (int slot : _slotArray) {
          _slotSet.add(slot);
        }
      }
      return _slotSet;
    }

    public int[] getSlotArray() {
      if (_slotArray == null) {
        // Filled in the set's iteration order, which is ascending for a TreeSet.
        _slotArray = new int[_slotSet.size()];
        int i = 0;
        for (int slot : _slotSet) {
          _slotArray[i++] = slot;
        }
      }
      return _slotArray;
    }

    // Slots are written as runs: a run length, then the start of each following run and its length.
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // Example: slots {3,4,5,9,10} with slot 3 write size 5, then count 3, then start 9 and count
      // 2. A set with no gaps writes just the size and one count.
      IOUtil.writePackedUnsignedInt(out, getSlotSet().size());
      Iterator<Integer> i = getSlotSet().iterator();
      int start = i.next(), count = 1;
      while (i.hasNext()) {
        int next = i.next();
        // A value that extends the current run only grows the count; any other value closes the
        // run by writing its count and then writes the new start.
        if (next == start + count) {
          count++;
        } else {
          IOUtil.writePackedUnsignedInt(out, count);
          start = next;
          IOUtil.writePackedUnsignedInt(out, start);
          count = 1;
        }
      }
      // The last run's count is always written, even when it is the only run.
      IOUtil.writePackedUnsignedInt(out, count);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      int size = IOUtil.readPackedUnsignedInt(in);
      _slotArray = new int[size];
      int i = 0;
      // The first run starts at the slot read by super.readExternal, since the writer never sent
      // it.
      int next = getSlot();
      while (true) {
        // Copies count consecutive values starting at next. Example: next 3 and count 3 fill 3, 4,
        // 5; then next is read as 9 and count 2 fills 9, 10.
        for (int count = IOUtil.readPackedUnsignedInt(in); count-- > 0; )
          _slotArray[i++] = next++;
        // Stops once size slots are filled, so no start value is expected after the last count.
        if (i == size)
          break;
        next = IOUtil.readPackedUnsignedInt(in);
      }
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      MultiCommandAcknowledgementImpl multiCommandAcknowledgement = (MultiCommandAcknowledgementImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      // The slotSet element is decoded into a TreeSet, and any slotArray element is dropped
      // because the array is rebuilt from the set when needed.
      multiCommandAcknowledgement._slotSet = (Set<Integer>) decoder.decode(unusedElements.remove("slotSet"), TreeSet.class);
      unusedElements.removeIfPresent("slotArray");
      return multiCommandAcknowledgement;
    }
  }

  /**
   * Asks to begin a message subscription on a data source and query, with a restart serial and a
   * timeout.
   */
  public static class MessageSubscriptionBeginRequestImpl extends AbstractConversationItem implements MessageSubscriptionBeginRequest {
    private static final long serialVersionUID = SerialVersionHelper.getUID(MessageSubscriptionBeginRequestImpl.class);

    private String _dataSource;
    private Query _query;
    private long _restartSerial;
    private int _timeout;

    public MessageSubscriptionBeginRequestImpl() {
    }

    public MessageSubscriptionBeginRequestImpl(int slot, String dataSource, Query query, long restartSerial, int timeout) {
      super(slot);
      _dataSource = dataSource;
      _query = query;
      _restartSerial = restartSerial;
      _timeout = timeout;
    }

    // Implementation of MessageSubscriptionBeginRequest interface:
    public String getDataSource() {
      return _dataSource;
    }

    public Query getQuery() {
      return _query;
    }

    public long getRestartSerial() {
      return _restartSerial;
    }

    public int getTimeout() {
      return _timeout;
    }

    public String toShortString() {
      return "MessageSubscriptionBegin(" + getSlot() + "," + _dataSource + "," + _query + "," + _restartSerial + "," + _timeout + ")";
    }

    @Override
    public String getTypeString() {
      // Built from the data source and the query's matching class, so it needs a non-null query;
      // cached after the first call.
      if (_typeString == null)
        _typeString = "MessageSubscriptionBegin(" + _dataSource + "," + StringUtil.getShortClassName(_query.getMatchingClass()) + ")";
      return _typeString;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // The data source is sent through writeObject rather than as a packed string, so null
      // survives; the serial and timeout use packed numbers.
      IOUtil.writeObject(out, _dataSource);
      IOUtil.writeObject(out, _query);
      IOUtil.writePackedLong(out, _restartSerial);
      IOUtil.writePackedInt(out, _timeout);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _dataSource = (String) IOUtil.readObject(in);
      _query = (Query) IOUtil.readObject(in);
      _restartSerial = IOUtil.readPackedLong(in);
      _timeout = IOUtil.readPackedInt(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      MessageSubscriptionBeginRequestImpl messageSubscriptionBeginRequest = (MessageSubscriptionBeginRequestImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      messageSubscriptionBeginRequest._dataSource = decoder.decodeString(unusedElements.remove("dataSource"));
      messageSubscriptionBeginRequest._query = (Query) decoder.decode(unusedElements.remove("query"));
      messageSubscriptionBeginRequest._restartSerial = decoder.decodeLong(unusedElements.remove("restartSerial"));
      messageSubscriptionBeginRequest._timeout = decoder.decodeInt(unusedElements.remove("timeout"));
      return messageSubscriptionBeginRequest;
    }
  }

  /**
   * Answers a message subscription request with success flags, an optional sorted map of missed
   * messages by serial, and an optional failure.
   */
  public static class MessageSubscriptionBeginResponseImpl<T> extends AbstractConversationItem implements MessageSubscriptionBeginResponse<T> {
    private static final long serialVersionUID = SerialVersionHelper.getUID(MessageSubscriptionBeginResponseImpl.class);

    private boolean _successful;
    private SortedMap<Long, T> _missedMessages;
    private boolean _restartSuccessful;
    private Throwable _failure;

    public MessageSubscriptionBeginResponseImpl() {
    }

    public MessageSubscriptionBeginResponseImpl(int slot, boolean successful, SortedMap<Long, T> missedMessages, boolean restartSuccessful, Throwable failure) {
      super(slot);
      _successful = successful;
      _missedMessages = missedMessages;
      _restartSuccessful = restartSuccessful;
      _failure = failure;
    }

    // Implementation of MessageSubscriptionBeginResponse interface:
    public boolean isSuccessful() {
      return _successful;
    }

    public SortedMap<Long, T> getMissedMessages() {
      return _missedMessages;
    }

    public boolean isRestartSuccessful() {
      return _restartSuccessful;
    }

    public Throwable getFailure() {
      return _failure;
    }

    public String toShortString() {
      return "MessageSubscriptionBeginResponse(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      out.writeBoolean(_successful);
      // A count of -1 stands for a null map; otherwise the count is followed by serial and message
      // pairs in the map's order, which is ascending by serial for a SortedMap.
      if (_missedMessages == null) {
        IOUtil.writePackedInt(out, -1);
      } else {
        IOUtil.writePackedInt(out, _missedMessages.size());
        for (Map.Entry<Long, T> entry : _missedMessages.entrySet()) {
          IOUtil.writePackedLong(out, entry.getKey());
          IOUtil.writeObject(out, entry.getValue());
        }
      }
      out.writeBoolean(_restartSuccessful);
      IOUtil.writeThrowable(out, _failure);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _successful = in.readBoolean();
      int missedMessageCount = IOUtil.readPackedInt(in);
      // Any negative count is read as a null map.
      if (missedMessageCount < 0) {
        _missedMessages = null;
      } else {
        // Rebuilt as a TreeMap, so missed messages come back sorted by serial whatever order they
        // were sent in.
        _missedMessages = new TreeMap<Long, T>();
        for (int i = 0; i < missedMessageCount; i++) {
          long serial = IOUtil.readPackedLong(in);
          _missedMessages.put(serial, (T) IOUtil.readObject(in));
        }
      }
      _restartSuccessful = in.readBoolean();
      _failure = IOUtil.readThrowable(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      MessageSubscriptionBeginResponseImpl messageSubscriptionBeginResponse = (MessageSubscriptionBeginResponseImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      messageSubscriptionBeginResponse._successful = decoder.decodeBoolean(unusedElements.remove("successful"));
      // In the XML form the whole map is decoded in one step, with its type taken from the
      // decoder.
      messageSubscriptionBeginResponse._missedMessages = (SortedMap) decoder.decode(unusedElements.remove("missedMessages"));
      messageSubscriptionBeginResponse._restartSuccessful = decoder.decodeBoolean(unusedElements.remove("restartSuccessful"));
      messageSubscriptionBeginResponse._failure = (Throwable) decoder.decode(unusedElements.remove("failure"), Throwable.class);
      return messageSubscriptionBeginResponse;
    }
  }

  /**
   * Carries one message with its serial for a subscription slot.
   */
  public static class MessageSubscriptionDeliveryImpl<T> extends AbstractConversationItem implements MessageSubscriptionDelivery<T> {
    private static final long serialVersionUID = SerialVersionHelper.getUID(MessageSubscriptionDeliveryImpl.class);

    private long _serial;
    private T _message;

    public MessageSubscriptionDeliveryImpl() {
    }

    public MessageSubscriptionDeliveryImpl(int slot, long serial, T message) {
      super(slot);
      _serial = serial;
      _message = message;
    }

    // Implementation of MessageSubscriptionDelivery interface:
    public long getSerial() {
      return _serial;
    }

    public T getMessage() {
      return _message;
    }

    public String toShortString() {
      // Prints the message's short class name, so it needs a non-null message.
      return "MessageSubscriptionDelivery(" + getSlot() + "," + _serial + "," + StringUtil.getShortClassName(_message.getClass()) + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      IOUtil.writePackedLong(out, _serial);
      IOUtil.writeObject(out, _message);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _serial = IOUtil.readPackedLong(in);
      _message = (T) IOUtil.readObject(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      MessageSubscriptionDeliveryImpl messageSubscriptionDelivery = (MessageSubscriptionDeliveryImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      messageSubscriptionDelivery._serial = decoder.decodeLong(unusedElements.remove("serial"));
      messageSubscriptionDelivery._message = decoder.decode(unusedElements.remove("message"));
      return messageSubscriptionDelivery;
    }
  }

  /**
   * Asks to begin a table subscription on a data source and query, with a timeout.
   */
  public static class TableSubscriptionBeginRequestImpl extends AbstractConversationItem implements TableSubscriptionBeginRequest {
    private static final long serialVersionUID = SerialVersionHelper.getUID(TableSubscriptionBeginRequestImpl.class);

    private String _dataSource;
    private Query _query;
    private int _timeout;

    public TableSubscriptionBeginRequestImpl() {
    }

    public TableSubscriptionBeginRequestImpl(int slot, String dataSource, Query query, int timeout) {
      super(slot);
      _dataSource = dataSource;
      _query = query;
      _timeout = timeout;
    }

    // Implementation of TableSubscriptionBeginRequest interface:
    public String getDataSource() {
      return _dataSource;
    }

    public Query getQuery() {
      return _query;
    }

    public int getTimeout() {
      return _timeout;
    }

    public String toShortString() {
      return "TableSubscriptionBeginRequest(" + getSlot() + "," + _dataSource + "," + _query + "," + _timeout + ")";
    }

    @Override
    public String getTypeString() {
      if (_typeString == null)
        _typeString = "TableSubscriptionBegin(" + _dataSource + "," + StringUtil.getShortClassName(_query.getMatchingClass()) + ")";
      return _typeString;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // Same field order as readExternal: data source, query, then the packed timeout.
      IOUtil.writeObject(out, _dataSource);
      IOUtil.writeObject(out, _query);
      IOUtil.writePackedInt(out, _timeout);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _dataSource = (String) IOUtil.readObject(in);
      _query = (Query) IOUtil.readObject(in);
      _timeout = IOUtil.readPackedInt(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      TableSubscriptionBeginRequestImpl tableSubscriptionBeginRequest = (TableSubscriptionBeginRequestImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      tableSubscriptionBeginRequest._dataSource = decoder.decodeString(unusedElements.remove("dataSource"));
      tableSubscriptionBeginRequest._query = (Query) decoder.decode(unusedElements.remove("query"));
      tableSubscriptionBeginRequest._timeout = decoder.decodeInt(unusedElements.remove("timeout"));
      return tableSubscriptionBeginRequest;
    }
  }

  // For use by TableSubscriptionBeginResponseImpl and TableSubscriptionUpdateImpl writeExternal and
  // readExternal: the size is written first, with -1 standing for a null collection.
  protected static <K, V> void writePackedMap(ObjectOutput out, Map<K, V> map) throws IOException {
    if (map == null) {
      IOUtil.writePackedInt(out, -1);
    } else {
      // Each entry is written key first, then value, in the map's iteration order; the reader
      // rebuilds a HashMap, so that order is not kept.
      IOUtil.writePackedInt(out, map.size());
      for (Map.Entry<K, V> entry : map.entrySet()) {
        IOUtil.writeObject(out, entry.getKey());
        IOUtil.writeObject(out, entry.getValue());
      }
    }
  }

  protected static <K, V> HashMap<K, V> readPackedMap(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads a map written by writePackedMap; -1 gives null.
    int size = IOUtil.readPackedInt(in);
    if (size < 0) {
      // -1 is the only valid negative count; any other negative value means the stream is out of
      // step and throws StreamCorruptedException.
      if (size != -1)
        throw new StreamCorruptedException();
      return null;
    }
    // Example: size 100 gives initial capacity 150, and 150 × 0.75 = 112.5 is at least 100, so a
    // HashMap at its default load factor holds every entry without rehashing. Counts of 10000 or
    // more start at the default capacity and grow as entries arrive, so a large count read from
    // the stream does not preallocate a table of that size.
    HashMap<K, V> map = size < 10000 ? new HashMap<K, V>(size * 3 / 2) : new HashMap<K, V>();
    // The loop runs exactly size times; within each pass the key is read before the value,
    // matching the writer.
    for (int i = size - 1; i >= 0; i--)
      map.put((K) IOUtil.readObject(in), (V) IOUtil.readObject(in));
    return map;
  }

  /**
   * Same -1-for-null convention as writePackedMap, followed by the elements in iteration order.
   */
  protected static <T> void writePackedSet(ObjectOutput out, Set<T> set) throws IOException {
    if (set == null) {
      IOUtil.writePackedInt(out, -1);
    } else {
      IOUtil.writePackedInt(out, set.size());
      for (T element : set) {
        IOUtil.writeObject(out, element);
      }
    }
  }

  protected static <T> HashSet<T> readPackedSet(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads a set written by writePackedSet, with the same -1 rule and the same
    // StreamCorruptedException for other negative counts.
    int size = IOUtil.readPackedInt(in);
    if (size < 0) {
      if (size != -1)
        throw new StreamCorruptedException();
      return null;
    }
    // Same presizing rule as readPackedMap: capacity size × 3 / 2 below 10000, default capacity
    // above.
    HashSet<T> set = size < 10000 ? new HashSet<T>(size * 3 / 2) : new HashSet<T>();
    for (int i = size - 1; i >= 0; i--)
      set.add((T) IOUtil.readObject(in));
    return set;
  }

  /**
   * Answers a table subscription with the initial result map or a failure, and computes deltas
   * between successive values.
   */
  public static class TableSubscriptionBeginResponseImpl<K, V, D> extends AbstractConversationItem implements TableSubscriptionBeginResponse<K, V, D> {
    private static final long serialVersionUID = SerialVersionHelper.getUID(TableSubscriptionBeginResponseImpl.class);

    private Map<K, V> _resultMap;
    private Throwable _failure;

    public TableSubscriptionBeginResponseImpl() {
    }

    public TableSubscriptionBeginResponseImpl(int slot, Map<K, V> resultMap, Throwable failure) {
      super(slot);
      _resultMap = resultMap;
      _failure = failure;
    }

    // Implementation of TableSubscriptionBeginResponse interface:
    public Map<K, V> getResultMap() {
      return _resultMap;
    }

    public Throwable getFailure() {
      return _failure;
    }

    public D computeDelta(V oldValue, V newValue) {
      // When both values are BusinessObjects the delta comes from deltaTo; for any other pair the
      // new value itself serves as the delta, which applyDelta in TableSubscriptionUpdateImpl then
      // uses as the replacement value.
      if (oldValue instanceof BusinessObject && newValue instanceof BusinessObject)
        return (D) ((BusinessObject) oldValue).deltaTo((BusinessObject) newValue);
      return (D) newValue;
    }

    public String toShortString() {
      return "TableSubscriptionBeginResponse(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // The result map uses the shared -1-for-null map encoding before the failure.
      writePackedMap(out, _resultMap);
      IOUtil.writeThrowable(out, _failure);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _resultMap = readPackedMap(in);
      _failure = IOUtil.readThrowable(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      TableSubscriptionBeginResponseImpl tableSubscriptionBeginResponse = (TableSubscriptionBeginResponseImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      tableSubscriptionBeginResponse._resultMap = (Map) decoder.decode(unusedElements.remove("resultMap"));
      tableSubscriptionBeginResponse._failure = (Throwable) decoder.decode(unusedElements.remove("failure"), Throwable.class);
      return tableSubscriptionBeginResponse;
    }
  }

  /**
   * Carries one round of changes to a table subscription: inserted entries, deltas for changed
   * keys, and removed keys.
   */
  public static class TableSubscriptionUpdateImpl<K, V, D> extends AbstractConversationItem implements TableSubscriptionUpdate<K, V, D> {
    private static final long serialVersionUID = SerialVersionHelper.getUID(TableSubscriptionUpdateImpl.class);

    private Map<K, V> _insertMap;
    private Map<K, D> _deltaMap;
    private Set<K> _removeSet;

    public TableSubscriptionUpdateImpl() {
    }

    public TableSubscriptionUpdateImpl(int slot, Map<K, V> insertMap, Map<K, D> deltaMap, Set<K> removeSet) {
      super(slot);
      _insertMap = insertMap;
      _deltaMap = deltaMap;
      _removeSet = removeSet;
    }

    // Implementation of TableSubscriptionUpdate interface:
    public V applyDelta(V oldValue, D delta) {
      // A BusinessObjectDelta on a BusinessObject is applied to a clone rather than to oldValue
      // itself; in every other case the delta is returned as the new value.
      if (oldValue instanceof BusinessObject && delta instanceof BusinessObjectDelta) {
        BusinessObject copy = ((BusinessObject) oldValue).clone();
        // The clone is set to WRITE only while the delta is applied, and set to READ before it is
        // returned.
        copy._setLockingLevel(BusinessObject.LockingLevel.WRITE);
        ((BusinessObjectDelta)delta).applyTo(copy);
        copy._setLockingLevel(BusinessObject.LockingLevel.READ);
        return (V) copy;
      }
      return (V) delta;
    }

    public Map<K, V> getInsertMap() {
      return _insertMap;
    }

    public Map<K, D> getDeltaMap() {
      return _deltaMap;
    }

    public Set<K> getRemoveSet() {
      return _removeSet;
    }

    public String toShortString() {
      return "TableSubscriptionUpdate(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // Inserts, then deltas, then removals; readExternal reads them back in that order, and each
      // part may be null.
      writePackedMap(out, _insertMap);
      writePackedMap(out, _deltaMap);
      writePackedSet(out, _removeSet);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _insertMap = readPackedMap(in);
      _deltaMap = readPackedMap(in);
      _removeSet = readPackedSet(in);
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      TableSubscriptionUpdateImpl tableSubscriptionUpdate = (TableSubscriptionUpdateImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      tableSubscriptionUpdate._insertMap = (Map) decoder.decode(unusedElements.remove("insertMap"));
      tableSubscriptionUpdate._deltaMap = (Map) decoder.decode(unusedElements.remove("deltaMap"));
      tableSubscriptionUpdate._removeSet = (Set) decoder.decode(unusedElements.remove("removeSet"));
      return tableSubscriptionUpdate;
    }
  }

  /**
   * Carries four timestamps for a round trip: originator send, responder receive, responder reply,
   * and originator receive.
   */
  public static class PingImpl extends AbstractConversationItem implements Ping {
    private static final long serialVersionUID = SerialVersionHelper.getUID(PingImpl.class);

    private long _originatorSendTime;
    private long _responderReceiveTime;
    private long _responderReplyTime;
    private long _originatorReceiveTime;

    public PingImpl() {
    }

    public PingImpl(int slot, long originatorSendTime, long responderReceiveTime, long responderReplyTime, long originatorReceiveTime) {
      super(slot);
      _originatorSendTime = originatorSendTime;
      _responderReceiveTime = responderReceiveTime;
      _responderReplyTime = responderReplyTime;
      _originatorReceiveTime = originatorReceiveTime;
    }

    // Implementation of Ping interface:
    public long getOriginatorSendTime() {
      return _originatorSendTime;
    }

    public long getResponderReceiveTime() {
      return _responderReceiveTime;
    }

    public long getResponderReplyTime() {
      return _responderReplyTime;
    }

    public long getOriginatorReceiveTime() {
      return _originatorReceiveTime;
    }

    public String toShortString() {
      return "Ping(" + getSlot() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      // Later times are written as 2 * (offset from the send time) + 1, so that 0 still means "not set".
      super.writeExternal(out);
      // The send time is written as is; the other three are encoded relative to it.
      IOUtil.writePackedLong(out, _originatorSendTime);
      // Example: send 1000 and receive 1005 write 2 × 5 + 1 = 11; an unset receive time of 0
      // writes 0. A receive time equal to the send time writes 1, so it stays distinct from "not
      // set".
      IOUtil.writePackedLong(out, _responderReceiveTime == 0 ? 0 : 2 * (_responderReceiveTime - _originatorSendTime) + 1);
      IOUtil.writePackedLong(out, _responderReplyTime == 0 ? 0 : 2 * (_responderReplyTime - _originatorSendTime) + 1);
      IOUtil.writePackedLong(out, _originatorReceiveTime == 0 ? 0 : 2 * (_originatorReceiveTime - _originatorSendTime) + 1);
      fireSerializationCallback();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      _originatorSendTime = IOUtil.readPackedLong(in);
      long responderReceiveOffset = IOUtil.readPackedLong(in);
      // Reverses the encoding: 11 / 2 = 5 in integer division, and 5 + 1000 gives 1005 again; 1 /
      // 2 = 0 gives back the send time, and 0 stays 0.
      _responderReceiveTime = responderReceiveOffset == 0 ? 0 : responderReceiveOffset / 2 + _originatorSendTime;
      long responderReplyOffset = IOUtil.readPackedLong(in);
      _responderReplyTime = responderReplyOffset == 0 ? 0 : responderReplyOffset / 2 + _originatorSendTime;
      long originatorReceiveOffset = IOUtil.readPackedLong(in);
      _originatorReceiveTime = originatorReceiveOffset == 0 ? 0 : originatorReceiveOffset / 2 + _originatorSendTime;
    }

    public static AbstractConversationItem decodeFromElement(DOMDecoder decoder, Class type, DOMDecoder.ElementList unusedElements) {
      PingImpl ping = (PingImpl)AbstractConversationItem.decodeFromElement(decoder, type, unusedElements);
      // The XML form stores all four times as absolute values, without the offset encoding used in
      // the binary form.
      ping._originatorSendTime = decoder.decodeLong(unusedElements.remove("originatorSendTime"));
      ping._responderReceiveTime = decoder.decodeLong(unusedElements.remove("responderReceiveTime"));
      ping._responderReplyTime = decoder.decodeLong(unusedElements.remove("responderReplyTime"));
      ping._originatorReceiveTime = decoder.decodeLong(unusedElements.remove("originatorReceiveTime"));
      return ping;
    }
  }
}
