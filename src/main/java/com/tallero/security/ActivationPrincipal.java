/*
 * Principal recording which user authorization, user and node an activation belongs to. It is
 * built from a UserAuthorization and found again in a principal set by type. Externalization
 * carries the superclass state plus all three keys, while the DOM methods here write and read only
 * the three keys, as named child elements.
 */
package com.tallero.security;

import com.tallero.node.NodePK;
import com.tallero.user.UserPK;
import com.tallero.userauth.UserAuthorization;
import com.tallero.userauth.UserAuthorizationPK;
import com.sydatro.client.security.AbstractPrincipal;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

public class ActivationPrincipal extends AbstractPrincipal
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(ActivationPrincipal.class);

  private UserAuthorizationPK _userAuthorization;
  private UserPK _user;
  private NodePK _node;

  // --- accessors -----------------------------------------------------------

  public static ActivationPrincipal get(UserAuthorization userAuthorization)
  {
    // Takes the key, user and sublicensee node from the given authorization; a null argument
    // throws NullPointerException.
    return new ActivationPrincipal(userAuthorization.getPK(), userAuthorization.getUser(), userAuthorization.getSublicenseeNode());
  }

  /**
   * Returns the first ActivationPrincipal in the set's iteration order, or null when the set is
   * null or holds none.
   */
  public static ActivationPrincipal getActivationPrincipal(Set principals)
  {
    if (principals == null) return null;
    Iterator i = principals.iterator();
    while (i.hasNext())
    {
      Object principal = i.next();
      if (principal instanceof ActivationPrincipal)
        return (ActivationPrincipal) principal;
    }
    return null;
  }

  /**
   * Used when reading the externalized form; the fields stay null until readExternal fills them.
   */
  public ActivationPrincipal() {}

  private ActivationPrincipal(UserAuthorizationPK userAuthorization, UserPK user, NodePK node)
  {
    // The name is the prefix plus the authorization key's lock order minor value, so
    // userAuthorization must not be null.
    super("ActivationPrincipal:" + userAuthorization.getLockOrderMinor());
    _userAuthorization = userAuthorization;
    _user = user;
    _node = node;
  }

  public UserAuthorizationPK getUserAuthorization() { return _userAuthorization; }
  public UserPK getUser() { return _user; }
  public NodePK getNode() { return _node; }

  // --- method overrides ----------------------------------------------------

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Reads in exactly the order writeExternal writes: superclass state, then authorization, user,
    // node.
    super.readExternal(in);
    _userAuthorization = (UserAuthorizationPK) IOUtil.readObject(in);
    _user = (UserPK) IOUtil.readObject(in);
    _node = (NodePK) IOUtil.readObject(in);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    IOUtil.writeObject(out, _userAuthorization);
    IOUtil.writeObject(out, _user);
    IOUtil.writeObject(out, _node);
  }

  @Override
  public boolean equals(Object o)
  {
    // Fields are compared only after the superclass check passes, and each must be non-null on
    // this object or equals throws NullPointerException.
    if (!super.equals(o)) return false;
    ActivationPrincipal ap = (ActivationPrincipal) o;
    return _userAuthorization.equals(ap._userAuthorization)
      && _user.equals(ap._user)
      && _node.equals(ap._node);
  }

  // --- wire-codable implementation -----------------------------------------

  private static final String USERAUTHORIZATION = "userAuthorization";
  private static final String USER = "user";
  private static final String NODE = "node";

  public void encodeToElement(DOMEncoder encoder, Element element)
  {
    element.appendChild(encoder.encode(USERAUTHORIZATION, _userAuthorization));
    element.appendChild(encoder.encode(USER, _user));
    element.appendChild(encoder.encode(NODE, _node));
  }

  public static ActivationPrincipal decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elements) throws Exception
  {
    // Children are looked up by name and removed, so their order in the element does not matter;
    // the names must match those used in encodeToElement.
    NodePK node = (NodePK) decoder.decode(elements.remove(NODE));
    UserPK user = (UserPK) decoder.decode(elements.remove(USER));
    UserAuthorizationPK userAuthorization = (UserAuthorizationPK) decoder.decode(elements.remove(USERAUTHORIZATION));
    return new ActivationPrincipal(userAuthorization, user, node);
  }

  // -------------------------------------------------------------------------

}
