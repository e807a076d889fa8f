package com.tallero.sess;

import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.order.OrderPKSet;
import com.tallero.quote.QuotePKSet;
import com.tallero.quotereq.QuoteRequestPKSet;
import com.tallero.room.RoomPKSet;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.tallero.user.UserPermissions;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableLongTreeMap;

import java.text.Format;

/**
 * The SessionRecord is a BusinessObject that represents
 * a single logical session for a user or automated agent connected to the
 * server.
 */

public interface SessionRecord
  extends BusinessObject
{
  /**
   * The maximum number of characters in the loginName.
   */

  int MAX_LOGIN_NAME_LENGTH = 20;

  /**
   * The maximum length of the user agent.
   */

  int MAX_USER_AGENT_LENGTH = 200;

  /**
   * The maximum length of the inet address string.
   */

  int MAX_INET_ADDRESS_LENGTH = 40;

  /**
   * The maximum length of a LoginContext session connection info string.
   */

  int MAX_BOUND_CONNECTION_LENGTH = 80;

  /** The SessionRecord session ends 60 seconds after a disconnect. */

  int SESSION_TIMEOUT = 1000 * 60;

  /** The status of this session is CONNECTED. */

  char STATUS_CONNECTED = ' ';

  /** The status of this session is CONNECTED, but with a degraded connection. */

  char STATUS_CONNECTED_DEGRADED = 'D';

  /** The status of this session is DISCONNECTED_ORDERLY. */

  char STATUS_DISCONNECTED_ORDERLY = 'O';

  /** The status of this session is DISCONNECTED_TIMEDOUT. */

  char STATUS_DISCONNECTED_TIMEDOUT = 'T';
  
  /** The session was killed, code 1 */
char STATUS_KILLED_1 = '1'; 

/** The session was killed, code 2 */
char STATUS_KILLED_2 = '2'; 

  /** The session was killed, code 3 */
  char STATUS_KILLED_3 = '3'; 
  
  /** The session was killed, code 9 */
  char STATUS_KILLED_9 = '9'; 
  
  /**
   * get a copy of this object
   *
   * @return a copy of this object
   */

  SessionRecord clone();

  /**
   * get this object's primary key.
   *
   * @return the object's primary key
   */

  SessionRecordPK getPK();

  /**
   * set the object's primary key.
   *
   * @param pk the object's new primary key
   */

  void setPK(SessionRecordPK pk);

  /**
   * get the loginName of this session record
   *
   * @return the loginName of this session record
   */

  String getLoginName();

  /**
   * set the loginName of this session record
   *
   * @param loginName the new loginName of this session
   * record
   */

  void setLoginName(String loginName);

  /**
   * get the userAgent of your client
   *
   * @return the userAgent of your client
   */

  String getUserAgent();

  /**
   * set the userAgent of your client
   *
   * @param userAgent the userAgent of your client
   */

  void setUserAgent(String userAgent);

  /**
   * get the inetAddress of your client
   *
   * @return the inetAddress of your client
   */

  String getInetAddress();

  /**
   * set the inetAddress of your client
   *
   * @param inetAddress the inetAddress of your client
   */

  void setInetAddress(String inetAddress);

  /**
   * get the user of your client
   *
   * @return the user of your client
   */

  UserPK getUser();

  /**
   * set the user of your client
   *
   * @param user the user of your client
   */

  void setUser(UserPK user);

  /**
   * get the node of your client
   *
   * @return the node of your client
   */

  NodePK getNode();

  /**
   * set the node of your client
   *
   * @param node the node of your client
   */

  void setNode(NodePK node);

  /**
   * get the permissions of your client
   *
   * @return the permissions of your client
   */

  UserPermissions getPermissions();

  /**
   * set the permissions of your client
   *
   * @param permissions the permissions of your client.
   */

  void setPermissions(UserPermissions permissions);

  /**
   * get the connect time of your client.
   *
   * @return the connect time of your client.
   */

  public long getConnectTime();

  /**
   * set the connect time of your client.
   *
   * @param connectTime the connect time of your client.
   */

  public void setConnectTime(long connectTime);

  /**
   * get the disconnect time of your client.
   *
   * @return the disconnect time of your client.
   */

  public long getDisconnectTime();

  /**
   * set the disconnect time of your client.
   *
   * @param disconnectTime the disconnect time of your client.
   */

  public void setDisconnectTime(long disconnectTime);

  /**
   * get the last active time of the client.
   *
   * @return the last active time of the client.
   */

  public long getLastActiveTime();

  /**
   * set the last active time of the client.
   *
   * @param lastActiveTime the last active time of the client.
   */

  public void setLastActiveTime(long lastActiveTime);

  /**
   * get the status of this session
   *
   * @return the status of this session
   */

  public char getStatus();

  /**
   * set the status of this session
   *
   * @param status the session status for this session
   */

  public void setStatus(char status);

  /**
   * get the OrderPKSet of the orders active in this session
   *
   * @return the OrderPKSet of the active orders
   */

  public OrderPKSet getActiveSessionOrders();

  /**
   * set the OrderPKSet of the active orders in this session
   *
   * @param orders the OrderPKSet of the active orders
   */

  public void setActiveSessionOrders(OrderPKSet orders);

  /**
   * get the QuoteRequestPKSet of the quote requests active in
   * this session
   *
   * @return the QuoteRequestPKSet of the active quote requests
   */

  public QuoteRequestPKSet getActiveSessionQuoteRequests();

  /**
   * set the QuoteRequestPKSet of the active quote requests in
   * this session
   *  
   * @param quoteRequests the QuoteRequestPKSet of the active
   * quote requests
   */

  public void setActiveSessionQuoteRequests(QuoteRequestPKSet quoteRequests);

  /**
   * get the QuotePKSet of the quotes active in this session
   *  
   * @return the QuotePKSet of the active quotes
   */

  public QuotePKSet getActiveSessionQuotes();

  /**
   * set the QuotePKSet of the active quotes in this session
   *
   * @param quotes the QuotePKSet of the active quotes
   */

  public void setActiveSessionQuotes(QuotePKSet quotes);

  /**
   * get the ImmutableLongTreeMap of recent Deals
   *
   * @return the ImmutableLongTreeMap of recent Deals
   */

  public ImmutableLongTreeMap<Long> getRecentDeals();

  /**
   * set the ImmutableLongTreeMap of recent Deals
   * @param recentDeals the ImmutableLongTreeMap of recent Deals
   */

  public void setRecentDeals(ImmutableLongTreeMap<Long> recentDeals);

  /**
   * get the ImmutableLongTreeMap of recently accepted Quotes
   *
   * @return the ImmutableLongTreeMap of recently accepted Quotes
   */

  public ImmutableLongTreeMap<Long> getRecentAcceptedQuotes();

  /**
   * set the ImmutableLongTreeMap of recently accepted Quotes
   *
   * @param recentAcceptedQuotes the ImmutableLongTreeMap of recently accepted Quotes
   */

  public void setRecentAcceptedQuotes(ImmutableLongTreeMap<Long> recentAcceptedQuotes);

  /**
   * get the bound connection info
   *
   * @return the bound connection info
   */

  public String getBoundConnection();

  /**
   * set the bound connection info
   *
   * @param boundConnection the bound connection info
   */

  public void setBoundConnection(String boundConnection);

  /**
   * get the set of rooms for which this session is subscribing to prices.
   *    
   * @return the subscribed rooms
   */

  public RoomPKSet getSubscribedRooms();

  /**
   * store the set of rooms for which this session is subscribing to prices.
   *    
   * @param subscribedRooms the subscribed rooms
   */

  public void setSubscribedRooms(RoomPKSet subscribedRooms);

  /**
   * Generate a single-line summary of the attributes of this session record.
   *
   * @param viewer the viewer on whose behalf the conversion is being done
   * @param viewNode the viewer's node context 
   * @return the human-readable session summary
   */

  String getSummary(User viewer, Node viewNode);

  /**
   * Generate a single-line summary of the attributes of this session record,
   * without the disconnect time. 
   *
   * @param viewer the viewer on whose behalf the conversion is being done
   * @param viewNode the viewer's node context 
   * @return the human-readable session summary
   */

  String getSummaryWithoutDisconnect(User viewer, Node viewNode);

  /**
   * Format this session record instance for display in a browser.
   *
   * @param messageFormat the message format to use
   * @param viewer the user to format this session record for,
   * @param viewNode the node of the user
   *
   * @return the formatted session record
   */

  String format(Format messageFormat, User viewer, Node viewNode);

}
