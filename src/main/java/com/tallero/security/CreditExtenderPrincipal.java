/*
 * Holds a single credit-extender principal instance and provides a lookup in a principal set plus
 * static presence checks against the current access-control subject. Deserialization and DOM
 * decoding both yield that instance.
 */
package com.tallero.security;

import com.sydatro.client.security.AbstractPrincipal;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.security.AccessController;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

import org.w3c.dom.Element;

public class CreditExtenderPrincipal extends AbstractPrincipal
{
  private static final long serialVersionUID = SerialVersionHelper.getUID(CreditExtenderPrincipal.class);

  private static final CreditExtenderPrincipal instance = new CreditExtenderPrincipal(true);

  // --- accessors -----------------------------------------------------------

  public static CreditExtenderPrincipal get() { return instance; }

  /**
   * Returns the first CreditExtenderPrincipal in the set's iteration order, or null when the set
   * is null or holds none.
   */
  public static CreditExtenderPrincipal getCreditExtenderPrincipal(Set principals)
  {
    if (principals == null) return null;
    Iterator i = principals.iterator();
    while (i.hasNext())
    {
      Object principal = i.next();
      if (principal instanceof CreditExtenderPrincipal)
        return (CreditExtenderPrincipal) principal;
    }
    return null;
  }

  /**
   * Used when deserializing; readResolve then exchanges the result for the singleton.
   */
  public CreditExtenderPrincipal() {}

  private CreditExtenderPrincipal(boolean t)
  {
    super("CreditExtenderPrincipal");
  }

  // ------------------------------------------------------------------------

  public Object readResolve()
  {
    // The name check rejects a stream carrying a different principal name rather than quietly
    // returning the singleton.
    if (!getName().equals(instance.getName()))
      throw new RuntimeException("unexpected deserialized CreditExtenderPrincipal name '" + getName() + "'");
    return instance;
  }

  // ------------------------------------------------------------------------

  public static boolean isPresent() { return isPresent(Subject.getSubject(AccessController.getContext())); }
  public static boolean isPresent(Subject subject) { return subject != null && isPresent(subject.getPrincipals()); }
  public static boolean isPresent(Set principals) { return principals != null && principals.contains(instance); }

  // --- wire-codable implementation ------------------------------------------

  public void encodeToElement(DOMEncoder encoder, Element element)
  {
  }

  /**
   * Ignores the elements and returns the singleton, since encodeToElement writes nothing.
   */
  public static CreditExtenderPrincipal decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList elements) throws Exception
  {
    return instance;
  }

  // ------------------------------------------------------------------------

}
