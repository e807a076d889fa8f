/*
 * Identifies a deal participant by a node, a user and a routing role, kept both as parsed objects
 * and as a compact "node-user-role" string. The string is the identity: equals, hashCode and
 * toString use it, and Java serialization and DOM decoding rebuild the parts by re-parsing it
 * through init. The packer instead writes and restores all four fields directly, so no parsing
 * happens on unpacking. A string that fails the pattern is still kept, but its node, user and role
 * are null.
 */
package com.tallero.deal;

import com.tallero.node.NodePK;
import com.tallero.node.RoutingRole;
import com.tallero.user.UserPK;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

@SuppressWarnings({"ClassNamePrefixedWithPackageName"})
public class ParticipantInfo
 implements Immutable, WireCompatible, DOMCustomRecreatable, Externalizable,
            Packable
{
    private static final long serialVersionUID
     = SerialVersionHelper.getUID(ParticipantInfo.class);

    //
    //    NODE-USER-ROLE:
    //    each part is a number or "?"; the role may also be
    //    three characters, each 'T', 'F' or '?'
    //
    private static final Pattern PATTERN
     = Pattern.compile("([0-9]*|[?])-([0-9]*|[?])-([0-9]*|[?]|[?TF][?TF][?TF])");

    // Kept as given even when it does not parse, so equality still tells unparsable inputs apart.
    private String                  _encodedForm;
    private NodePK _node;
    private UserPK _user;
    private RoutingRole             _routingRole;

    //
    //CONSTRUCTION
    //

    public ParticipantInfo(){}

    public ParticipantInfo(final String encodedForm)
    {
        init(encodedForm);
    }

    // Builds the encoded form from the parts' numeric values, writing "?" for each null part: node
    // 3, user 17 and a role whose intValue is 2 give "3-17-2". This constructor never produces the
    // three-letter role form.
    public ParticipantInfo(final NodePK node, final UserPK user,
                           final RoutingRole routingRole)
    {
        _encodedForm = ((node == null) ? "?":String.valueOf(node.getLockOrderMinor()))
                        + "-" + ((user == null) ? "?":String.valueOf(user.getLockOrderMinor()))
                        + "-" + ((routingRole == null) ? "?":String.valueOf(routingRole.intValue()));
        _node           = node;
        _user           = user;
        _routingRole    = routingRole;
    }

    private void init(final String encodedForm)
    {
        _encodedForm = encodedForm;
        // matches requires the whole string to fit the pattern; groups 1 and 2 are either "?" or
        // digits, which go through Integer.parseInt and the PK lookups.
        final Matcher _matcher = PATTERN.matcher(encodedForm);
        if (_matcher.matches()) {
            _node = (_matcher.group(1).equals("?")) ? null
                :NodePK.get(Integer.parseInt(_matcher.group(1)));
            _user = (_matcher.group(2).equals("?")) ? null
                :UserPK.get(Integer.parseInt(_matcher.group(2)));
            final String _roleEncoded = _matcher.group(3);
            // Group 3 has three shapes. Digits go through RoutingRole.valueOf. A single non-digit
            // character can only be "?", and any '?' among three letters leaves the role unknown;
            // both cases give null.
            if (Character.isDigit(_roleEncoded.charAt(0)))
            {
                //
                // role is encoded N°
                //
                _routingRole = RoutingRole.valueOf(Integer.parseInt(_roleEncoded));
            }
            else if ((_roleEncoded.length() == 1) || (_roleEncoded.indexOf('?') >= 0))
            {
                //
                // role is encoded '?'
                //
                _routingRole = null;
            }
            else                
            {
                //
                // role is encoded as TFT[|TFF|...]
                //
                final boolean _userExternal        = (_roleEncoded.charAt(0) == 'T');
                final boolean _nodeExposed    = (_roleEncoded.charAt(1) == 'T');
                final boolean _tradingVenue        = (_roleEncoded.charAt(2) == 'T');
                // Node exposure picks the side. If exposed, an external user gives SELL_SIDE_FEED,
                // otherwise the venue flag picks SALES or PROP. If not exposed, the user flag
                // picks AUTOMATED or MANUAL and the venue flag is ignored. For example, "FTT"
                // gives SELL_SIDE_SALES and "TFF" gives BUY_SIDE_AUTOMATED.
                _routingRole = (_nodeExposed) ?
                                    ((_userExternal) ?RoutingRole.SELL_SIDE_FEED :((_tradingVenue) ?RoutingRole.SELL_SIDE_SALES :RoutingRole.SELL_SIDE_PROP)) :
                                    ((_userExternal) ?RoutingRole.BUY_SIDE_AUTOMATED :RoutingRole.BUY_SIDE_MANUAL);
            }
        }
        else
        {
            // A non-matching string clears every parsed part but remains the encoded form.
            _node           = null;
            _user           = null;
            _routingRole    = null;
        }
    }
    
    //
    //ACCESSORS
    //

    public String getEncodedForm() { return _encodedForm; }
    public NodePK getNode() { return _node; }
    public UserPK getUser() { return _user; }
    public RoutingRole getRoutingRole() { return _routingRole; }

    //
    //ObjectInputOutput
    //

    public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException
    {
        // Only the string is stored, so reading derives node, user and role again through init.
        init(IOUtil.readPackedString(in));
    }

    public void writeExternal(final ObjectOutput out)
      throws IOException
    {
        IOUtil.writePackedString(out, _encodedForm);
    }

    //
    //Object OVERRIDES
    //

    public String toString() { return _encodedForm; }

    // Compares only encoded forms and requires exactly the same class, so a subclass instance
    // never equals a plain ParticipantInfo.
    public boolean equals(final Object that_)
    {
        if (this == that_) return true;
        if ((that_ == null) || (this.getClass() != that_.getClass())) return false;
        return _encodedForm.equals(((ParticipantInfo)that_)._encodedForm);
    }

    public int hashCode() { return _encodedForm.hashCode(); }

    //
    //PACKING
    //

    public static final P PACKER = new P();

    public Packer getPacker()
    {
        return PACKER;
    }

    // Writes a presence flag, then the encoded string and the three parts, each with its own
    // packer. readPacked must read them in that same order and assigns the fields directly, so the
    // parts come from the packed data rather than from the string.
    public static class P
     extends AbstractPacker
    {
        public Object readPacked(final PackedDataSource in)
         throws IOException, ClassNotFoundException
        {
            final Object _result;
            if (in.readBoolean())
            {
                final ParticipantInfo _packThis = new ParticipantInfo();
                _packThis._encodedForm = (String)StringPacker.INSTANCE.readPacked(in);
                _packThis._node         = (NodePK)NodePK.PACKER.readPacked(in);
                _packThis._user         = (UserPK)UserPK.PACKER.readPacked(in);
                _packThis._routingRole = (RoutingRole)RoutingRole.PACKER.readPacked(in);
                _result = _packThis;
            }
            else
            {
                _result = null;
            }
            return _result;
        }

        public void writePacked(final PackedDataSink out, final Object obj)
         throws IOException
        {
            if (obj == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                
                final ParticipantInfo _packThis = (ParticipantInfo)obj;
                StringPacker.INSTANCE.writePacked(out, _packThis.getEncodedForm());
                NodePK.PACKER.writePacked(out, _packThis.getNode());
                UserPK.PACKER.writePacked(out, _packThis.getUser());
                RoutingRole.PACKER.writePacked(out, _packThis.getRoutingRole());
            }
        }
    }

    // DOM Encoding
    public String defaultElementName() { return null; }
    // Writes the parts only when they are non-null, but decodeFromElement uses only encodedForm
    // and rebuilds the parts by parsing it.
    public void encodeToElement(DOMEncoder encoder, Element root) {
        root.appendChild(encoder.encodeString("encodedForm", getEncodedForm()));
        if (getNode() != null) root.appendChild(encoder.encode("node", NodePK.class, getNode()));
        if (getUser() != null) root.appendChild(encoder.encode("user", UserPK.class, getUser()));
        if (getRoutingRole() != null) root.appendChild(encoder.encode("routingRole", RoutingRole.class, getRoutingRole()));
    }
    public static ParticipantInfo decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList root) {
        final String Xencoded = decoder.decodeString(root.remove("encodedForm"));
        // The optional part elements are removed from the list without being read.
        root.removeIfPresent("node");
        root.removeIfPresent("user");
        root.removeIfPresent("routingRole");
        return new ParticipantInfo(Xencoded);
    }
}
