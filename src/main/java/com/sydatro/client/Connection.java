package com.sydatro.client;

import com.sydatro.util.Immutable;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMRecreatable;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Represents a single connection between this client and a server.
 */
public interface Connection {
  /**
   * The name of the label attached to a ConversationItem when it was delivered
   * to the client .
   */
  //---------------------------------------------------------------------
  // Data structures required for usage
  //---------------------------------------------------------------------

  public static final String ITEM_RECEIVED_TIME_LABEL = "itemRcvd";

  /**
   * Represents an item delivered over the conversational interface.
   */
  public interface ConversationItem extends Immutable, DOMRecreatable, WireCompatible {
    /**
     * Returns the conversation slot associated with this item.
     */
    public int getSlot();

    /**
     * Returns a string describing the type of ConversationItem for logging
     * and debug purposes. Typically the name of the class, without package.
     */
    public String getTypeString();

    /**
     * Returns a short string describing this instance for logging and debug
     * purposes.
     */
    public String toShortString();
  }

  /**
   * The object that creates {@link Connection} instances.
   */
  public interface Factory {
    /**
     * Create a new (unconnected) Connection.
     *
     * @param url
     *          The point at which the connection attempts to connect.
     */
    public Connection createConnection(String url) throws IOException;
  }

  /**
   * The subset of ConversationItem that handles negotiation at the beginning
   * and end of a conversation.
   */
  //---------------------------------------------------------------------
  // Hello, start-up (authentication), and shutdown
  //---------------------------------------------------------------------

  public interface Hello extends ConversationItem {
    /**
     * Returns the value under key, or defaultVal when absent. ConnectThread reads "redirect" with
     * a null default and casts the result to String, so that key must hold a String when present.
     */
    public <T> T getProperty(String key, T defaultVal);
  }

  /**
   * Each entry names a host, optionally with a port, that may be connected to instead.
   */
  public interface NetworkStatus extends ConversationItem {
    /** Return a list of strings containing alternate hosts (and optional ports) to which we can connect. */
    public List<String> getAlternateHosts();
  }

  public interface ConversationEnd extends ConversationItem {
    public Throwable getCause();
  }

  /**
   * Opens authentication with the login, user agent, requested slow-link threshold, earlier
   * principals and every scheme the client offers.
   */
  public interface LoginRequest extends ConversationItem {
    /**
     * Get the login specified by the client.
     */
    public String getLogin();

    public String getUserAgent();

    /**
     * This is the requested value; AuthenticationStatus reports a threshold of its own.
     */
    public int getRequestedSlowLinkThreshold();

    public Set<Principal> getPreviousPrincipals();

    /**
     * Get the set of authentication methods supported by this client. This is a
     * grab-bag of method-dependent objects - passwords, current security
     * tokens, etc.
     */
    public Map<String, Object> getAuthenticationSchemes();
  }

  /**
   * A challenge names one scheme and carries its input bytes. The client answers with an
   * AuthenticationResponse holding output bytes for that scheme.
   */
  public interface AuthenticationChallenge extends ConversationItem {
    public String getAuthenticationScheme();

    public byte[] getInput();
  }

  public interface AuthenticationResponse extends ConversationItem {
    public byte[] getOutput();
  }

  /**
   * Ends the exchange: whether the login was accepted, the principals, an explanation and the
   * slow-link threshold.
   */
  public interface AuthenticationStatus extends ConversationItem {
    public boolean isAccepted();

    public Set<Principal> getPrincipals();

    public String getExplanation();

    public int getSlowLinkThreshold();
  }

  //---------------------------------------------------------------------
  // Remote procedure calls
  //---------------------------------------------------------------------

  public interface CommandRequest extends ConversationItem {
    public com.sydatro.client.Command getCommand();

    public int getTimeout();
  }

  /**
   * Reports a command's outcome, either as a return value or as a Throwable from getFailure.
   */
  public interface CommandResponse extends ConversationItem {
    public Object getReturnValue();

    public Throwable getFailure();
  }

  public interface MultiCommandAcknowledgement extends ConversationItem {
    /**
     * Return a bit vector showing which calls succeeded.
     */
    public int[] getSlotArray();
  }

  //---------------------------------------------------------------------
  // Bulk data queries
  //---------------------------------------------------------------------

  public interface MessageSubscriptionBeginRequest extends ConversationItem {
    public String getDataSource();

    public Query getQuery();

    public int getTimeout();

    /**
     * Missed messages come back in MessageSubscriptionBeginResponse.getMissedMessages, keyed by a
     * long in ascending order, the same type as MessageSubscriptionDelivery.getSerial.
     */
    public long getRestartSerial();
  }

  public interface MessageSubscriptionBeginResponse<T> extends ConversationItem {
    public boolean isSuccessful();

    public SortedMap<Long, T> getMissedMessages();

    /**
     * Separate from isSuccessful: a subscription may begin while its restart does not succeed.
     */
    public boolean isRestartSuccessful();

    public Throwable getFailure();
  }

  public interface MessageSubscriptionDelivery<T> extends ConversationItem {
    public long getSerial();

    public T getMessage();
  }

  public interface TableSubscriptionBeginRequest extends ConversationItem {
    public String getDataSource();

    public Query getQuery();

    public int getTimeout();
  }

  /**
   * computeDelta turns an old and a current V into a D. D is the delta type that
   * TableSubscriptionUpdate carries in getDeltaMap and applies to a base V with applyDelta.
   */
  public interface TableSubscriptionBeginResponse<K, V, D> extends
      ConversationItem {
    public Map<K, V> getResultMap();

    public Throwable getFailure();

    public D computeDelta(V old, V current);
  }

  /**
   * An update combines entries inserted whole, entries changed by delta, and keys removed.
   */
  public interface TableSubscriptionUpdate<K, V, D> extends ConversationItem {
    public Map<K, V> getInsertMap();

    public V applyDelta(V base, D delta);

    public Map<K, D> getDeltaMap();

    public Set<K> getRemoveSet();
  }

  // -------------------------------------------------------------------------
  // Other status and data
  // -------------------------------------------------------------------------

  public interface Ping extends ConversationItem {
    /**
     * Returns the wall clock time on the initiating host
     * when this Ping was sent.
     */
    public long getOriginatorSendTime();

    /**
     * Returns the wall clock time on the responding host
     * when this Ping was received.
     */
    public long getResponderReceiveTime();

    /**
     * Returns the wall clock time on the responding host
     * when this Ping was sent back as a reply.
     */
    public long getResponderReplyTime();

    /**
     * Returns the wall clock time on the initiating host
     * when the Ping reply was received.
     */
    public long getOriginatorReceiveTime();
  }

  //---------------------------------------------------------------------
  // The actual Connection declaration.
  //---------------------------------------------------------------------

  /**
   * Start this connection; this must not be done before some listeners have
   * been added
   * by the caller.
   */
  public void start() throws IOException;

  /**
   * Return the immutable value that specifies where this connection was
   * intended
   * to connect.
   */
  public String getURL();

  /**
   * Return a human-readable description of the
   * server with which we are/were connected.
   */
  public String getServerDescription();

  /**
   * Return a boolean value which specifies whether this connection is indeed
   * a secure connection.
   */
  public boolean isSecure();

  /**
   * Close this connection, if it is not already closed. The given Throwable,
   * if it is not null, is the reason for the closure, and will be passed along
   * to {@link CloseListener}s.
   *
   * @param t
   *          The reason for closing this connection. May be null.
   * @see CloseListener
   */
  public void close(Throwable t);

  /**
   * Test whether or not this connection has already fully closed.
   */
  public boolean isClosed();

  /**
   * If the connection has closed, return the {@link Throwable} that was
   * passed to its {@link #close} method.
   *
   * @return null if this connection has not closed or if it was closed
   *         with null argument. Because the argument to {@link #close} may
   *         be null, reliance on the {@link #isClosed()} method is needed
   *         to distinguish these cases.
   */
  public Throwable getCloseCause();

  /**
   * A listener interface for watching for when this object fully closes.
   */
  public interface CloseListener {
    /**
     * This method is called when the connection is closing. Interested
     * listeners should use this hook to tear down state.
     */
    public void connectionClosing(Connection conn, Throwable closeCause);

    /**
     * This method is called when connection has actually closed fully.
     */
    public void connectionClosed(Connection conn);
  }

  /**
   * Add a listener for close events to this connection; such a listener can
   * be used for tearing down state from a dead (or even malfunctioning,
   * although not yet closed) connections.
   *
   * The given close listener will be added, unless a close operation is
   * already in progress, in which case the listener will be fired.
   */
  public void addOrFireCloseListener(CloseListener closeListener);

  /**
   * Remove a close listener from this connection.
   */
  public void removeCloseListener(CloseListener closeListener);

  /**
   * Used to access incoming {@link ConversationItem} messages. Only one
   * listener is allowed per connection.
   */
  public interface ConversationListener {
    /**
     * Deliver the given posted bundle to the object having interest in it.
     */
    public void conversationBundleArrived(Connection conn,
        ConversationItem[] items, SplitTimeLog stl);
  }

  /**
   * Set the listener to which items from the server will be dispatched and
   * return any listener that was previously registered.
   */
  public ConversationListener setConversationListener(ConversationListener l);

  // -------------------------------------------------------------------------
  // Message sending
  // -------------------------------------------------------------------------

  /**
   * Send a single item. Sending multiple items individually in this way
   * does not guarantee that they will be delivered on the server in
   * a single bundle.
   *
   * @see #enqueueConversationBundle
   */
  public void enqueueConversationItem(ConversationItem itm);

  /**
   * Send a single item. Sending multiple items individually in this way
   * does not guarantee that they will be delivered on the server in
   * a single bundle. Once the item is actually sent to the server, the
   * given timeLog will be logged.
   *
   * @see #enqueueConversationBundle
   */
  public void enqueueConversationItem(ConversationItem itm,
      SplitTimeLog timeLog);

  /**
   * Send a bundle of items to the server; these items will be delivered
   * as a single bundle.
   *
   * @see #enqueueConversationItem
   * @see ConversationItem
   */
  public void enqueueConversationBundle(ConversationItem[] items);

  /**
   * Send a bundle of items to the server; these items will be delivered
   * as a single bundle.
   *
   * @param timeLog
   *          If this argument is non-null, the SplitTimeLog
   *          will be logged once the bundle is sent.
   *
   * @see #enqueueConversationItem
   * @see ConversationItem
   */
  public void enqueueConversationBundle(ConversationItem[] items,
      SplitTimeLog timeLog);
}
