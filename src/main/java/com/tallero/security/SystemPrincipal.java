/*
 * Single process-wide principal for internal components. One instance is made at class load, and
 * deserialized and XML-decoded copies resolve back to it. The isPresent overloads check a
 * principal set, a Subject, or the current context's Subject, and require throws when the last
 * check fails. newSubject builds a ready Subject holding just this principal, which callers can
 * use to act with system privileges.
 */
package com.tallero.security;

import com.sydatro.client.security.AbstractPrincipal;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.security.AccessController;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.Subject;

import org.w3c.dom.Element;

/**
 * The unique Principal for internal (system) components.
 */
public class SystemPrincipal
    extends AbstractPrincipal
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(SystemPrincipal.class);

    private static final SystemPrincipal instance;

    static
    {
        instance = new SystemPrincipal(true);
    }

    public static SystemPrincipal get()
    {
        return instance;
    }
    public static Subject newSubject()
    {
        // The first argument makes the Subject read-only; it holds only the system principal and
        // no public or private credentials.
        return new Subject(
            true,
            Collections.singleton(instance),
            Collections.EMPTY_SET,
            Collections.EMPTY_SET);
    }
    public SystemPrincipal()
    {
    }
    private SystemPrincipal(final boolean x)
    {
        super("SystemPrincipal");
    }
    public Object readResolve()
    {
        // A deserialized object must carry the singleton's name; on success the shared instance
        // replaces it.
        if (!getName().equals(instance.getName()))
        {
            throw new RuntimeException("unexpected deserialized SystemPrincipal name '" + getName() + "'");
        }
        return instance;
    }
    public static boolean isPresent()
    {
        return isPresent(Subject.getSubject(AccessController.getContext()));
    }
    public static boolean isPresent(final Subject subject)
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
        // Fails with SecurityException when the current context has no Subject or its Subject
        // lacks this principal.
        if (!isPresent())
        {
            throw new SecurityException("system privileges required but not found");
        }
    }
    public void encodeToElement(
        final DOMEncoder out,
        final Element e)
    {
    }
    public static SystemPrincipal decodeFromElement(
        final DOMDecoder in,
        final DOMDecoder.ElementList list)
        throws Exception
    {
        return get();
    }
}
