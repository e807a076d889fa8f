/*
 * Principal tying a password change to a user and node. It is created by get, located in a
 * principal set by type, and carried by externalization or as named DOM child elements. Its name
 * includes the user's lock order minor value, and equality is left to the superclass, so the
 * stored user and node are not compared here.
 */
package com.tallero.security;

import com.tallero.node.NodePK;
import com.tallero.user.UserPK;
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

public class PasswordChangePrincipal extends AbstractPrincipal
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(PasswordChangePrincipal.class);

  private UserPK _user;
  private NodePK _node;

  // --- accessors -----------------------------------------------------------

  public static PasswordChangePrincipal get(UserPK user, NodePK node)
  {
    return new PasswordChangePrincipal(user, node);
  }

  /**
   * Returns the first PasswordChangePrincipal in the set's iteration order, or null when the set
   * is null or holds none.
   */
  public static PasswordChangePrincipal getPasswordChangePrincipal(Set principals)
  {
    if (principals == null) return null;
    Iterator i = principals.iterator();
    while (i.hasNext())
    {
      Object principal = i.next();
      if (principal instanceof PasswordChangePrincipal)
        return (PasswordChangePrincipal) principal;
    }
    return null;
  }

  /**
   * Used for reading the externalized form; readExternal then fills the user and node.
   */
  public PasswordChangePrincipal() {}

  protected PasswordChangePrincipal(UserPK user, NodePK node)
  {
    // A null user throws NullPointerException when the name is built.
    super("PasswordChangePrincipal:" + user.getLockOrderMinor());
    _user = user;
    _node = node;
  }

  public UserPK getUser() { return _user; }
  public NodePK getNode() { return _node; }

  // --- method overrides ----------------------------------------------------

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // The read order must stay superclass, user, node, matching writeExternal.
    super.readExternal(in);
    _user = (UserPK) IOUtil.readObject(in);
    _node = (NodePK) IOUtil.readObject(in);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    IOUtil.writeObject(out, _user);
    IOUtil.writeObject(out, _node);
  }

  @Override
  public boolean equals(Object o)
  {
    // Delegates entirely to the superclass; user and node are left out of the comparison.
    return super.equals(o);
  }

  // --- wire-codable implementation -----------------------------------------

  public void encodeToElement(DOMEncoder encoder, Element element)
  {
    // Encodes each key with its declared class, which decodeFromElement passes back when decoding
    // the child of the same name.
    element.appendChild(encoder.encode("user", UserPK.class, _user));
    element.appendChild(encoder.encode("node", NodePK.class, _node));
  }

  public static PasswordChangePrincipal decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elements)
  {
    UserPK user = (UserPK) decoder.decode(elements.remove("user"), UserPK.class);
    NodePK node = (NodePK) decoder.decode(elements.remove("node"), NodePK.class);
    return new PasswordChangePrincipal(user, node);
  }

  // -------------------------------------------------------------------------

}
