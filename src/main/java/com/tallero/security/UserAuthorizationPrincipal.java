/*
 * Principal for one user authorization, carrying its key, its sublicense and the node that issued
 * it. get copies these three from a UserAuthorization, and the private constructor names the
 * principal after the authorization key's getLockOrderMinor value. The same three fields travel
 * through Externalizable streams and through named XML elements. getAuthorizerNodes gathers the
 * issuing nodes of all such principals in a set, and equals adds the sublicense and issuing node
 * to the superclass comparison.
 */
package com.tallero.security;

import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.sublic.SublicensePK;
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
import java.util.Set;

import org.w3c.dom.Element;

public class UserAuthorizationPrincipal
    extends AbstractPrincipal
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(UserAuthorizationPrincipal.class);

    private UserAuthorizationPK _userAuthorization;
    private SublicensePK _sublicense;
    private NodePK _issuingNode;

    public static UserAuthorizationPrincipal get(
        final UserAuthorization userAuthorization)
    {
        // Stores the authorization's key, not the authorization object itself.
        return new UserAuthorizationPrincipal(
            userAuthorization.getPK(),
            userAuthorization.getSublicense(),
            userAuthorization.getIssuingNode());
    }
    public static NodePKSet getAuthorizerNodes(
        final Set principals)
    {
        // Starts from the shared empty set and keeps the result of each withAdd, so a null set, or
        // one without these principals, gives an empty set. Example: principals issued by nodes A
        // and B give {A, B}.
        NodePKSet nodes = NodePKSet.EMPTY;
        if(principals != null)
        {
            for(Object p : principals)
            {
                if(p instanceof UserAuthorizationPrincipal)
                    nodes = (NodePKSet)nodes.withAdd(((UserAuthorizationPrincipal)p).getIssuingNode());
            }
        }
        return nodes;
    }
    /**
     * Required by the interface java.io.Externalizable
     */
    public UserAuthorizationPrincipal()
    {
    }
    private UserAuthorizationPrincipal(
        final UserAuthorizationPK userAuthorization,
        final SublicensePK sublicense,
        final NodePK issuingNode)
    {
        super("UserAuthorizationPrincipal:" + userAuthorization.getLockOrderMinor());
        _userAuthorization = userAuthorization;
        _sublicense = sublicense;
        _issuingNode = issuingNode;
    }
    public UserAuthorizationPK getUserAuthorization()
    {
        return _userAuthorization;
    }
    public SublicensePK getSublicense()
    {
        return _sublicense;
    }
    public NodePK getIssuingNode()
    {
        return _issuingNode;
    }
    public void readExternal(
        final ObjectInput in)
        throws IOException,
            ClassNotFoundException
    {
        // Reads the three fields in the order writeExternal writes them, after the superclass
        // state; reordering either side breaks the stream.
        super.readExternal(in);
        _userAuthorization = (UserAuthorizationPK)IOUtil.readObject(in);
        _sublicense = (SublicensePK)IOUtil.readObject(in);
        _issuingNode = (NodePK)IOUtil.readObject(in);
    }
    public void writeExternal(
        final ObjectOutput out)
        throws IOException
    {
        super.writeExternal(out);
        IOUtil.writeObject(out, _userAuthorization);
        IOUtil.writeObject(out, _sublicense);
        IOUtil.writeObject(out, _issuingNode);
    }
    public boolean equals(
        final Object that)
    {
        // Beyond the superclass comparison, both the sublicense and the issuing node must be
        // equal.
        return
            super.equals(that) &&
            _sublicense.equals(((UserAuthorizationPrincipal)that)._sublicense) &&
            _issuingNode.equals(((UserAuthorizationPrincipal)that)._issuingNode);
    }

    private static final String USER_AUTHORIZATION = "userAuthorization";
    private static final String SUBLICENSE = "sublicense";
    private static final String ISSUING_NODE = "issuingNode";
    public void encodeToElement(
        final DOMEncoder out,
        final Element e)
    {
        e.appendChild(out.encode(USER_AUTHORIZATION, _userAuthorization));
        e.appendChild(out.encode(SUBLICENSE, _sublicense));
        e.appendChild(out.encode(ISSUING_NODE, _issuingNode));
    }
    public static UserAuthorizationPrincipal decodeFromElement(
        final DOMDecoder in,
        final DOMDecoder.ElementList list)
        throws Exception
    {
        // Each field is taken from the list by the element name encodeToElement uses, and the
        // principal is rebuilt through the private constructor so its name is derived again from
        // the key.
        UserAuthorizationPK userAuthorization = (UserAuthorizationPK)in.decode(list.remove(USER_AUTHORIZATION));
        SublicensePK sublicense = (SublicensePK)in.decode(list.remove(SUBLICENSE));
        NodePK issuingNode = (NodePK)in.decode(list.remove(ISSUING_NODE));
        return new UserAuthorizationPrincipal(userAuthorization, sublicense, issuingNode);
    }
}
