package com.tallero.user;

import com.tallero.house.House;
import com.tallero.house.HousePK;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sess.SessionRecordPK;
import com.tallero.sess.SessionRecordPKSet;
import com.tallero.userauth.UserAuthorizationPKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.util.Day;

import java.text.Format;
import java.util.Map;

/**
 * Represents a user that can access the central server.
 * A user has login credentials (login name and authentication data)
 * and a node to which most business records are assigned.
 * <p>
 * The permissions granted to a User are defined by the User's node
 * and by the User's flags (such as allowed price taking or allowed rfq).
 **/

public interface User extends BusinessObject
{

  /**
   * The maximum length ({@value}) 
   * of a {@see #getLoginName} value.
   * @see #setLoginName
   **/
  public static final int MAX_LOGIN_NAME_LENGTH = 20;

  /**
   * The maximum length ({@value}) 
   * of a {@see #getCustomData} value.
   * @see #setCustomData
   **/
  public static final int MAX_CUSTOM_DATA_LENGTH = 100;

  /**
   * The maximum length ({@value}) 
   * of a {@see #getUserAuthenticationInfo} value.
   * @see #setUserAuthenticationInfo
   **/
  public static final int MAX_USER_AUTHENTICATION_INFO_LENGTH = 2000;

  /**
   * The maximum length ({@value}) 
   * of a {@see #getSuperAuthenticationInfo} value.
   * @see #setSuperAuthenticationInfo
   **/
  public static final int MAX_SUPER_AUTHENTICATION_INFO_LENGTH = 2000;

  /**
   * {@inheritDoc}
   **/

  public User clone();

  /**
   * Returns the primary key of this object, which is a number
   * that uniquely identifies the user inside the server.
   **/

  public UserPK getPK();

  /**
   * Sets the primary key of this object.
   **/

  public void setPK(UserPK pk);

  /**
   * The login name of the user - the unique identifier that
   * the user must type into the "login" or "username" field 
   * of a login screen.  It has no leading/trailing spaces and
   * has no more than {@see #MAX_LOGIN_NAME_LENGTH} characters.  
   **/

  public String getLoginName();

  /**
   * Sets the login name of the user -- the unique identifier that
   * the user must type into the "login" or "username" field 
   * of a login screen.  
   * @throws IllegalArgumentException if the given loginName 
   * has leading or trailing spaces or is more than
   * {@see #MAX_LOGIN_NAME_LENGTH} characters long.
   **/

  public void setLoginName(String loginName);

  /**
   * Some customer-specific data associated with the customer,
   * such as the user's "regular" email address (written in a
   * human-readable format).
   **/

  public String getCustomData();

  /**
   * Sets the customer-specific data associated with the customer.
   **/

  public void setCustomData(String customData);
 

  /**
   * This field contains user-alterable authentication information, 
   * such as a password hash.
   **/

  public String getUserAuthenticationInfo();

  /**
   * This field contains user-alterable authentication information, 
   * such as a password hash.
   **/

  public void setUserAuthenticationInfo(String userAuthenticationInfo);

  /**
   * This field contains supervisor-alterable authentication information, 
   * such as IP-address restrictions and a smart card public key.
   **/

  public String getSuperAuthenticationInfo();

  /**
   * This field contains supervisor-alterable authentication information, 
   * such as IP-address restrictions and a smart card public key.
   **/

  public void setSuperAuthenticationInfo(String superAuthenticationInfo);


  /**
   * These are the primary keys of User Authorization objects
   * which contain counterparty-specified authentication information
   * such as IP-address restrictions or two-factor authentication token.
   **/

  public UserAuthorizationPKSet getUserAuthorizations();

  /**
   * Sets the externally-specified authentication instances for this object.
   **/

  public void setUserAuthorizations(UserAuthorizationPKSet userAuthorizations);


  /**
   * Users who are not active cannot log in.
   **/

  public boolean isActive();

  /**
   * Use this method to activate and deactivate users.  Note
   * that deactivating a User will immediately disconnect all
   * current sessions for that user.
   **/

  public void setActive(boolean active);

  /**
   * Returns the credit node (firm or branch) to which this
   * object belongs.  Assets that are transferred to another
   * node must leave a blank "tombstone" behind that identifies the
   * object's new node.  When an object is transferred from one node
   * to another, the originating node will support access to the
   * object indefinitely to support receipt of external messages.
   * All changes to an object must be done while in possession of
   * the object's "current node."  The exception is inter-house
   * tombstone recovery, in which the object can be changed
   * on the binding node even in the absense of the other two nodes.
   **/

  public NodePK getNode();

  /**
   * Sets the node
   **/

  public void setNode(NodePK node);

  /**
   * This is the house to which this instance belongs.
   **/

  public HousePK getHouse();

  /**
   * Sets the house
   **/

  public void setHouse(HousePK house);


  /**
   * Compact representation of the permissions (such as price taking and
   * price making) that the User has.
   **/

  public UserPermissions getPermissions();

  /**
   * Sets the UserPermissions object for this instance.
   **/

  public void setPermissions(UserPermissions permissions);


  /**
   * The collection of SessionRecords that have this user
   * logged on and not yet logged off.  This lifts litter 
   * out of the Session records, making them almost stateless 
   * by moving responsibility to track connections into the User 
   * object, which is presumably more stable.  
   * (This also makes crash recovery easier.)
   **/

  public SessionRecordPKSet getConnectedSessionRecords();

  /**
   * Use this method to maintain the set of SessionRecords that 
   * link this User to the set of servers to which it is connected.
   **/

  public void setConnectedSessionRecords(SessionRecordPKSet connectedSessionRecords);


  /**
   * This is the SessionRecord that represents the last completed 
   * login session for this user (or null if there is no such record).
   **/

  public SessionRecordPK getLastConnectedSessionRecord();

  /**
   * Use this method to specify the SessionRecord associated
   * with the last completed login session for this User 
   * (or null if there is no such record).
   **/

  public void setLastConnectedSessionRecord(SessionRecordPK sr);


  /**
   * Returns the XML that defines quota limitations for this user, such as
   * the maximum number of room streams, or (for a model subscriber) the
   * ability to define projects and personas.
   * @see UserQuotaManager
   **/

  public String getQuotaXML();

  /**
   * Sets the XML that defines quota limitations for this user, such as
   * the maximum number of room streams, or (for a model subscriber) the
   * ability to define projects and personas.
   * @see UserQuotaManager
   **/

  public void setQuotaXML(String quotaXML);

  /**
   * Controls access to this User instance.  Stores the set of Nodes
   * that are allowed at least read-only access to this instance.
   **/

  public NodePKSet getAllowedViewingNodes();

  /**
   * Controls access to this User instance.  Stores the set of Nodes
   * that are allowed at least read-only access to this instance.
   **/

  public void setAllowedViewingNodes(NodePKSet allowedViewingNodes);


  /**
   * Optional first day that a report extracted by this user
   * is allowed to cover.  (Null if no lower-limit on report day range.)
   * This is an inclusive limit.  This allows a trader to be restricted
   * to viewing only current positions, for example.  This restriction
   * is applied to any report day range inputed by the user
   * and also to enforce the user's right to create nodes only for
   * dates on or after the defined day.
   **/

  public Day getFirstReportableDay();

  /**
   * Sets the firstReportableDay
   * @see #getFirstReportableDay
   **/

  public void setFirstReportableDay(Day day);


  /**
   * Optional last day that a report extracted by this user
   * is allowed to cover.  (Null if no upper-limit on report day range.)
   * This is an inclusive limit.  This allows a trader to be restricted
   * to viewing only current positions, for example.  This restriction
   * is applied to any report day range inputed by the user
   * and also to enforce the user's right to create nodes only for
   * dates on or before the defined day.
   **/

  public Day getLastReportableDay();

  /**
   * Sets the lastReportableDay
   * @see #getLastReportableDay
   **/

  public void setLastReportableDay(Day day);


  /**
   * Properties that are only visible to supervisors (human
   * administrators), such as the ability to specify ever-jumping
   * login IP-address.
   **/

  public ImmutableProperties getSuperProperties();

  /**
   * Sets the SuperProperties
   * @see #getSuperProperties
   **/

  public void setSuperProperties(ImmutableProperties superProperties);


  /**
   * Properties that may be viewed or modified
   * by the user in a web-browser or trading program,
   * defaults for trading operations, catch-all for user configuration.
   **/

  public ImmutableProperties getBusinessProperties();

  /**
   * Sets the BusinessProperties
   * @see #getBusinessProperties
   **/

  public void setBusinessProperties(ImmutableProperties businessProperties);


  /**
   * Returns an approximate quota map produced from the XML returned from getQuotaXML();
   **/

  public Map getQuotaMap();


  /**
   * Returns a String description of this User instance, using
   * default values used to resolve most indirect references.
   **/

  public String getSummary(
    Node containingNode,
    House containingHouse
  );

  /**
   * Formats a user instance as a single string,
   * using the given Format and using the 
   * given containing node and containing house
   * to resolve the indirect (String value) references
   * that are stored in the instance.
   **/

  public String format(
    Format messageFormat,
    Node containingNode,
    House containingHouse
  );


}

/* User.java */
