/*
 * Single process-wide principal that marks a support user. One instance is made at class load,
 * readResolve swaps any deserialized copy for it after checking the name, and the XML decoder
 * returns it too. The isPresent overloads test membership in a principal set, a Subject, or the
 * Subject of the current access-control context, and require throws when that last test fails.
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

/**
 * The unique SupportPrincipal.
 */
public class SupportPrincipal
    extends AbstractPrincipal
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(SupportPrincipal.class);

    private static final SupportPrincipal instance;

    static
    {
        instance = new SupportPrincipal(true);
    }

    public static SupportPrincipal get()
    {
        return instance;
    }
    public SupportPrincipal()
    {
    }
    private SupportPrincipal(final boolean x)
    {
        super("SupportPrincipal");
    }
    public Object readResolve()
    {
        // Deserialized copies with another name are refused rather than mapped onto the singleton.
        if (!getName().equals(instance.getName()))
        {
            throw new RuntimeException("unexpected deserialized SupportPrincipal name '" + getName() + "'");
        }
        return instance;
    }
    public static boolean isPresent()
    {
        // Looks at the Subject bound to the current access-control context; with none bound the
        // result is false.
        return isPresent(Subject.getSubject(AccessController.getContext()));
    }
    public static boolean isPresent(
        final Subject subject)
    {
        return subject != null && isPresent(subject.getPrincipals());
    }
    public static boolean isPresent(
        final Set principals)
    {
        return principals != null && principals.contains(instance);
    }
    public static void require()
    {
        if (!isPresent())
        {
            throw new SecurityException("Support user privileges required but not found");
        }
    }
    /**
     * Nothing is encoded because the principal has no state beyond its fixed name.
     */
    public void encodeToElement(
        final DOMEncoder out,
        final Element e)
    {
    }
    public static SupportPrincipal decodeFromElement(
        final DOMDecoder in,
        final DOMDecoder.ElementList list)
        throws Exception
    {
        return get();
    }
}
