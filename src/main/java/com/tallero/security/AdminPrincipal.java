/*
 * Holds a single admin principal instance and offers static checks of whether the current
 * access-control subject holds it. Deserialization and DOM decoding both resolve to that instance.
 */
package com.tallero.security;

import com.sydatro.client.security.AbstractPrincipal;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.security.AccessController;
import java.util.Set;

import javax.security.auth.Subject;

import org.w3c.dom.Element;

public class AdminPrincipal extends AbstractPrincipal
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(AdminPrincipal.class);

  private static final AdminPrincipal instance = new AdminPrincipal(true);

  // --- accessors -----------------------------------------------------------

  public static AdminPrincipal get() { return instance; }

  public AdminPrincipal() {}

  private AdminPrincipal(boolean t)
  {
    super("AdminPrincipal");
  }

  // ------------------------------------------------------------------------

  public Object readResolve()
  {
    // A deserialized copy is accepted only if its name matches the singleton's, and it is then
    // replaced by the singleton, so set lookups see the shared object.
    if (!getName().equals(instance.getName()))
      throw new RuntimeException("unexpected deserialized AdminPrincipal name '" + getName() + "'");
    return instance;
  }

  // ------------------------------------------------------------------------

  public static boolean isPresent() { return isPresent(Subject.getSubject(AccessController.getContext())); }
  public static boolean isPresent(Subject subject) { return subject != null && isPresent(subject.getPrincipals()); }
  public static boolean isPresent(Set principals) { return principals != null && principals.contains(instance); }
  public static void require()
  {
    // Throws SecurityException when the current subject lacks the admin principal.
    if (!isPresent())
      throw new SecurityException("admin privileges required but not found");
  }

  // --- wire-codable implementation ------------------------------------------

  public void encodeToElement(DOMEncoder encoder, Element element)
  {
  }

  /**
   * Reads no child elements and returns the singleton, matching the empty encodeToElement.
   */
  public static AdminPrincipal decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elements) throws Exception
  {
    return instance;
  }

  // ------------------------------------------------------------------------

}
