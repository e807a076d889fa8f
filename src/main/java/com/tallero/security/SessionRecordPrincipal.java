/*
 * Principal that carries one session record key, so the record can be recovered from an
 * authenticated principal set. It is built through get or decodeFromElement, and both go through
 * the private constructor, which names the principal after the key's getLockOrderMinor value. The
 * public no-argument constructor leaves the key null until readExternal fills it.
 */
package com.tallero.security;

import com.tallero.sess.SessionRecordPK;
import com.sydatro.client.security.AbstractPrincipal;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

import org.w3c.dom.Element;

public class SessionRecordPrincipal
    extends AbstractPrincipal
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(SessionRecordPrincipal.class);

    private SessionRecordPK _sessionRecord;

    public static SessionRecordPrincipal get(
        final SessionRecordPK sessionRecord)
    {
        return new SessionRecordPrincipal(sessionRecord);
    }
    /**
     * Conveniently gets the first SessionRecordPrincipal from the given set of principals.
     */
    public static SessionRecordPrincipal getSessionRecordPrincipal(final Set principals)
    {
        // A null set yields null; otherwise the first match in the set's iteration order is
        // returned, so with several such principals the result depends on that order.
        if(principals == null) return null;

        for(Object p : principals)
            if(p instanceof SessionRecordPrincipal)
                return (SessionRecordPrincipal)p;

        return null;
    }
    /**
     * Required by the interface java.io.Externalizable
     */
    public SessionRecordPrincipal()
    {
    }
    private SessionRecordPrincipal(
        final SessionRecordPK sessionRecord)
    {
        super("SessionRecordPrincipal:" + sessionRecord.getLockOrderMinor());
        _sessionRecord = sessionRecord;
    }
    public SessionRecordPK getSessionRecord()
    {
        return _sessionRecord;
    }
    public void readExternal(
        final ObjectInput in)
        throws IOException,
            ClassNotFoundException
    {
        // Superclass state comes first, then the key, in the order writeExternal writes them; the
        // two methods must change together.
        super.readExternal(in);
        _sessionRecord = (SessionRecordPK)IOUtil.readObject(in);
    }
    public void writeExternal(
        final ObjectOutput out)
        throws IOException
    {
        super.writeExternal(out);
        IOUtil.writeObject(out, _sessionRecord);
    }

    private static final String SESSIONRECORD = "sessionRecord";
    public void encodeToElement(
        final DOMEncoder out,
        final Element e)
    {
        e.appendChild(out.encode(SESSIONRECORD, SessionRecordPK.class, _sessionRecord));
    }
    public static SessionRecordPrincipal decodeFromElement(
        final DOMDecoder in,
        final DOMDecoder.ElementList list)
    {
        // Takes out of the list the element named by SESSIONRECORD, the same name encodeToElement
        // writes, and rebuilds the principal so its name is derived again.
        SessionRecordPK sessionRecord = (SessionRecordPK)in.decode(list.remove(SESSIONRECORD), SessionRecordPK.class);
        return new SessionRecordPrincipal(sessionRecord);
    }
}
