package com.tallero.security;

import com.tallero.house.HousePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.tallero.user.UserPermissions;
import com.sydatro.client.security.AbstractPrincipal;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

import org.w3c.dom.Element;

/**
 *  This class represents session authorization information it provides
 *  information about the User, their Node, and the House that provided 
 *  the authorization credentials.
 *
 */

public class UserPrincipal extends AbstractPrincipal
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(UserPrincipal.class);

  /**
   *  create a new UserPrincipal from the passed User object
   */

  public static UserPrincipal get(User user, NodePKSet houseNodes)
  {
    // Whatever is left in the map after the removals below becomes the extra info, and a non-empty
    // extra info is appended to the principal's name.
    UserAuthenticationMap authMap = new UserAuthenticationMap(user.getSuperAuthenticationInfo());
    
    // remove these authentication mechanisms from the extra info

    authMap.remove("CRYPTOCard");
    authMap.remove("ip");
    authMap.remove("localhost");
    authMap.remove("nologin");
    authMap.remove("pw");
    authMap.remove("pubkey");
    authMap.remove("radius-pap");
    authMap.remove("RSASecurID");
    authMap.remove("smartcard");

    // create new UserPrincipal instance

    return new UserPrincipal(user.getPK(), user.getNode(), user.getHouse(), 
                             houseNodes, user.getPermissions(), authMap.toString());
  }

  /**
   *  find the first UserPrincipal in the given set
   *
   *  @return the UserPrincipal, or null if there is none
   */

  public static UserPrincipal getUserPrincipal(Set principals)
  {
    // A null set is treated like a set without a UserPrincipal.
    if (principals == null)
    {
      return null;
    }

    for (Object obj : principals)
    {
      // If several UserPrincipals are present, the set's iteration order decides which one is
      // returned.
      if (obj instanceof UserPrincipal)
      {
        return (UserPrincipal)obj;
      }
    }

    return null;
  }

  /** the user associated with the principal */
  private UserPK _user;

  /** the node of the user associated with the principal */
  private NodePK _node;

  /** the house of the node associated with the principal */
  private HousePK _house;

  /** the set of all nodes in this user's house */
  private NodePKSet _houseNodes;

  /** the permissions of the given user */
  private UserPermissions _permissions;

  /** the additional information about the principal */
  private transient String _extraInfo = "";

  /**
   *  default constructor for Externalizable
   */

  public UserPrincipal()
  {
    // The fields are filled by readExternal. _extraInfo keeps its "" initializer unless the name
    // carries a fourth part.
    super();
  }

  /**
   *  internal constructor
   */

  private UserPrincipal(UserPK user, NodePK node, HousePK house,
                        NodePKSet houseNodes,
                        UserPermissions permissions, String extraInfo)
  {
    // The name is "UserPrincipal:<lock order minor>:<permission summary>". Both user and
    // permissions must be non-null here.
    super("UserPrincipal:" + user.getLockOrderMinor() + ":" + permissions.getSummaryString());

    this._user        = user;

    this._node        = node;
    this._house       = house;
    this._houseNodes  = houseNodes;
    this._permissions = permissions;

    this._extraInfo   = extraInfo;

    // extraInfo must be non-null. When it is empty, the name keeps only three colon-separated
    // parts.
    if (extraInfo.length() > 0)
    {
      // The extra info becomes the fourth colon-separated part, and readExternal recovers it from
      // that position. The permission summary and the extra info must contain no ':'. A ':' in the
      // extra info would cut it at the first one on reading.
      setName(getName() + ":" + extraInfo);
    }
  }

  /**
   * get the UserPK associated with this principal
   *
   * @return the UserPK associated with this principal
   */

  public UserPK getUser()
  {
    return _user;
  }

  /**
   *  get the NodePK associated with this principal
   *
   *  @return the NodePK associated with this principal
   */

  public NodePK getNode()
  {
    return _node;
  }

  /**
   *  get the HousePK associated with this principal
   *
   *  @return the HousePK associated with this principal
   */

  public HousePK getHouse()
  {
    return _house;
  }

  /**
   *  get the set of all valid NodePKs in this user's house
   */

  public NodePKSet getHouseNodes()
  {
    return _houseNodes;
  }

  /**
   *  get the UserPermissions associated with this principal
   *
   *  @return the UserPermissions associated with this principal
   */

  public UserPermissions getPermissions()
  {
    return _permissions;
  }

  /**
   *  return a String representation of information about this
   *  UserPrincipal.
   *
   *  @return a String representation of information about this
   *  UserPrincipal
   */

  public String getExtraInfo()
  {
    return _extraInfo;
  }

  /* externalizable implementation */

  @Override
  public void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // The name is read first, as the superclass writes it. The field reads below must stay in the
    // same order as the writes in writeExternal.
    setName(IOUtil.readPackedString(in));

    this._user          = (UserPK)IOUtil.readObject(in);
    this._node          = (NodePK)IOUtil.readObject(in);
    this._house         = (HousePK)IOUtil.readObject(in);
    this._houseNodes    = (NodePKSet)IOUtil.readObject(in);
    this._permissions   = (UserPermissions)IOUtil.readObject(in);

    // the extra info is the fourth part of the name
    String[] principalParts = getName().split(":");

    if (principalParts.length > 3)
    {
      this._extraInfo = principalParts[3];
    }
  }

  /* externalizable implementation */

  @Override
  public void writeExternal(ObjectOutput out) throws java.io.IOException
  {
    // The superclass writes the name, which is the only carrier of the extra info in this form.
    super.writeExternal(out);

    IOUtil.writeObject(out, this._user);
    IOUtil.writeObject(out, this._node);
    IOUtil.writeObject(out, this._house);
    IOUtil.writeObject(out, this._houseNodes);
    IOUtil.writeObject(out, this._permissions);
  }

  @Override
  public boolean equals(Object o)
  {
    // The cast below relies on super.equals having returned false for objects of other classes.
    // _user and _extraInfo are not compared here.
    if (super.equals(o) == false)
    {
      return false;
    }

    // The UserPrincipal with the same contents must be equal.

    UserPrincipal principal = (UserPrincipal)o;

    return (_node.equals(principal._node) &&
            _house.equals(principal._house) &&
            _houseNodes.equals(principal._houseNodes) &&
            _permissions.equals(principal._permissions));
  }

  /**
   * The element names must match those read in decodeFromElement. Here the extra info is written
   * as its own element rather than inside the name.
   */
  public void encodeToElement(DOMEncoder encoder, Element element)
  {
    element.appendChild(encoder.encode("user", UserPK.class,
                                       this._user));
    element.appendChild(encoder.encode("node", NodePK.class, this._node));
    element.appendChild(encoder.encode("house", HousePK.class,
                                       this._house));
    element.appendChild(encoder.encode("houseNodes", NodePKSet.class, 
                                       this._houseNodes));
    element.appendChild(encoder.encode("permissions", UserPermissions.class,
                                       this._permissions));
    element.appendChild(encoder.encodeString("extraInfo", this._extraInfo));
  }

  /**
   * Decoding goes through the private constructor, so the name is rebuilt from the decoded parts.
   */
  public static UserPrincipal decodeFromElement(DOMDecoder decoder,
                                                DOMDecoder.ElementList list)
  {
    // get user

    UserPK user =
      (UserPK)decoder.decode(list.remove("user"), UserPK.class);

    // get node

    NodePK node =
      (NodePK)decoder.decode(list.remove("node"), NodePK.class);

    // get house

    HousePK house =
      (HousePK)decoder.decode(list.remove("house"), HousePK.class);
    
    // get house nodes
    
    NodePKSet houseNodes =
      (NodePKSet)decoder.decode(list.remove("houseNodes"), NodePKSet.class);

    // get permissions

    UserPermissions permissions =
      (UserPermissions)decoder.decode(list.remove("permissions"),
                                      UserPermissions.class);

    // get extra info

    String extraInfo = decoder.decodeString(list.remove("extraInfo"));

    // return new UserPrincipal

    return new UserPrincipal(user, node, house,
                             houseNodes, permissions,
                             extraInfo);
  }

}
