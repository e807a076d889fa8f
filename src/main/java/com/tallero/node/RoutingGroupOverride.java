/*
 * An immutable rule that fixes the routing group used on one node for either a single user or a
 * routing role, never both. Instances come from explicit fields or from a colon-delimited string
 * of node, user-or-role, group and comment, and both constructors end in validate. The same value
 * moves through Java externalization, the packed binary format via the nested packer, and DOM text
 * written from toString and parsed back by the string constructor. isApplicable matches a lookup
 * against the node and whichever target is set, while compareTo orders overrides by node, then
 * user, then role.
 */
package com.tallero.node;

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

import org.w3c.dom.Element;

public class RoutingGroupOverride implements Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable, Comparable<RoutingGroupOverride> {

    private static final long serialVersionUID = SerialVersionHelper.getUID (RoutingGroupOverride.class);

    private NodePK _targetNode;
    private UserPK _targetUser;
    /**
     * Set only when _targetUser is null; validate requires exactly one of the two.
     */
    private RoutingRole _targetRoutingRole;
    /**
     * Either -1 for disabled or a value in 2 to 11.
     */
    private int _routingGroup;
    private String _comment;

    /**
     * Externalizable needs a public no-argument constructor so it can create the object before
     * calling readExternal; readPackedImpl also starts from it.
     */
    public RoutingGroupOverride () {}

    public RoutingGroupOverride (String encoded) {
        // Only the first three delimiters are located, so the comment may itself contain colons.
        // For "7:BUY_SIDE_MANUAL:3:note", p1=1, p2=17 and p3=19, which gives node "7", role
        // "BUY_SIDE_MANUAL", group "3" and comment "note".
        final int p1 = encoded.indexOf (DELIM);
        final int p2 = encoded.indexOf (DELIM, p1 + 1);
        final int p3 = encoded.indexOf (DELIM, p2 + 1);
        // A missing delimiter at any position rejects the whole string before any field is set.
        if (p1 < 0 || p2 < 0 || p3 < 0) {
            throw new IllegalArgumentException ("Invalid routing group override format");
        }
        _targetNode = NodePK.get (encoded.substring (0, p1));
        // The first character of the second segment decides the kind of target: a digit means a
        // numeric user key, anything else a role name. An empty segment such as "7::3:x" reaches
        // RoutingRole.valueOf("") and throws IllegalArgumentException.
        final char t = encoded.charAt (p1 + 1);
        if (Character.isDigit (t)) {
            _targetUser = UserPK.get (Integer.parseInt (encoded.substring (p1 + 1, p2)));
            _targetRoutingRole = null;
        } else {
            _targetUser = null;
            _targetRoutingRole = RoutingRole.valueOf (encoded.substring (p1 + 1, p2));
        }
        // parseInt accepts "-1", so disabled overrides parse the same way as numbered groups.
        _routingGroup = Integer.parseInt (encoded.substring (p2 + 1, p3));
        _comment = encoded.substring (p3 + 1);
        validate ();
    }

    /**
     * Note constructor supports empty comment "".
     *
     * @param tn            not null
     * @param tu            null implies routing group applies to lookup on tr, non-null gives more specific behaviour than targetRoutingRole and should be used instead
     * @param tr            null if tu is specified, otherwise not null
     * @param routingGroup  numeric routing group, or -1 for disable
     * @param comment       may be null, treated as empty string
     */
    public RoutingGroupOverride (
            final NodePK tn,
            final UserPK tu,
            final RoutingRole tr,
            final int routingGroup,
            final String comment) {
        _targetNode = tn;
        _targetUser = tu;
        _targetRoutingRole = tr;
        _routingGroup = routingGroup;
        _comment = comment == null ? "" : comment;
        validate ();
    }

    /**
     * Shared by both constructors. A group of -1 passes, while 1 or 12 is rejected.
     */
    private void validate () {
        if (_targetNode == null) {
            throw new IllegalArgumentException ("targetNode cannot be null");
        }
        if (_targetUser != null && _targetRoutingRole != null) {
            throw new IllegalArgumentException ("targetUser and targetRoutingRole should not be specified simultaneously");
        }
        if (_targetUser == null && _targetRoutingRole == null) {
            throw new IllegalArgumentException ("one of targetUser or targetRoutingRole must be specified");
        }
        if (_routingGroup != -1 && (_routingGroup < 2 || _routingGroup > 11)) {
            throw new IllegalArgumentException ("routing group must be -1 or between 2 and 11 inclusive, was " + _routingGroup);
        }
    }

    public NodePK getTargetNode () {
        return _targetNode;
    }

    /**
     * @return may be null
     */
    public UserPK getTargetUser () {
        return _targetUser;
    }

    /**
     * @return may be null
     */
    public RoutingRole getTargetRoutingRole () {
        return _targetRoutingRole;
    }

    /**
     * @return -1 = disable, or [2,11]
     */
    public int getRoutingGroup () {
        return _routingGroup;
    }

    /**
     * @return not null, may be empty string ""
     */
    public String getComment () {
        return _comment;
    }

    /**
     * @param tn       not null
     * @param maybeTu  may be null
     * @param maybeTr  may be null
     * @return true if this override applies to targetNode and either targetUser or targetRoutingRole matches maybeTu or maybeTr
     */
    public boolean isApplicable (final NodePK tn, final UserPK maybeTu, final RoutingRole maybeTr) {
        // The node must match before either target is considered.
        if (!_targetNode.equals (tn)) {
            return false;
        }
        // Only the target that is set is compared, so a user override ignores maybeTr. RoutingRole
        // does not override equals, so the role comparison is by identity, which works because
        // valueOf always returns the shared instances; a null maybeTr gives false.
        if (_targetUser != null) {
            return _targetUser.equals (maybeTu);
        } else {
            return _targetRoutingRole.equals (maybeTr);
        }
    }

    /**
     * Routing group and comment are not compared, so two overrides that differ only in those
     * fields compare as 0 even though equals returns false.
     */
    public int compareTo (final RoutingGroupOverride other) {
        int ret = _targetNode.compareTo (other._targetNode);
        if (ret == 0) {
            // null user sorts last
            final int li = (_targetUser == null) ? Integer.MAX_VALUE : _targetUser.getLockOrderMinor ();
            final int lo = (other._targetUser == null) ? Integer.MAX_VALUE : other._targetUser.getLockOrderMinor ();
            // An explicit three-way comparison is used here, since subtracting from MAX_VALUE
            // could overflow.
            ret = li == lo ? 0 : li < lo ? -1 : 1;
        }
        if (ret == 0) {
            // null role sorts last
            final int li = (_targetRoutingRole == null) ? Integer.MAX_VALUE : _targetRoutingRole.intValue ();
            final int lo = (other._targetRoutingRole == null) ? Integer.MAX_VALUE : other._targetRoutingRole.intValue ();
            ret = li == lo ? 0 : li < lo ? -1 : 1;
        }
        return ret;
    }

    public void readExternal (final ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields must be read in exactly the order writeExternal writes them.
        _targetNode = NodePK.get (IOUtil.readPackedUnsignedInt (in));
        _targetUser = (UserPK) IOUtil.readObject (in);
        // A role index is present in the stream only when no user was written, which mirrors the
        // conditional write below.
        _targetRoutingRole = _targetUser != null ? null : RoutingRole.valueOf (IOUtil.readPackedUnsignedInt (in));
        _routingGroup = IOUtil.readPackedUnsignedInt (in);
        _comment = (String) IOUtil.readObject (in);
    }

    public void writeExternal (final ObjectOutput out) throws IOException {
        // The node is written as its lock-order number and restored with NodePK.get on that
        // number.
        IOUtil.writePackedUnsignedInt (out, _targetNode.getLockOrderMinor ());
        IOUtil.writeObject (out, _targetUser);
        if (_targetUser == null) {
            IOUtil.writePackedUnsignedInt (out, _targetRoutingRole.intValue ());
        }
        IOUtil.writePackedUnsignedInt (out, _routingGroup);
        IOUtil.writeObject (out, _comment);
    }

    /**
     * Start packable implementation.
     */
    public static final P PACKER = new P ();

    public Packer getPacker () {
        return PACKER;
    }

    /**
     * Delegates to the static read and write helpers, so the packed format is defined in one
     * place.
     */
    public static class P extends AbstractPacker {

        public Object readPacked (final PackedDataSource pin)
                throws IOException, ClassNotFoundException {
            return readPackedImpl (pin);
        }

        public void writePacked (final PackedDataSink pout, final Object object)
                throws IOException {
            writePackedImpl (pout, (RoutingGroupOverride) object);
        }
    }

    static RoutingGroupOverride readPackedImpl (final PackedDataSource pin)
            throws IOException, ClassNotFoundException {
        // A leading boolean marks whether an object follows, which lets a null override be packed.
        if (!pin.readBoolean ()) {
            return null;
        }
        final RoutingGroupOverride ret = new RoutingGroupOverride ();
        ret._targetNode = (NodePK) NodePK.PACKER.readPacked (pin);
        ret._targetUser = (UserPK) UserPK.PACKER.readPacked (pin);
        // The role packer stores null as byte -1, so user-targeted overrides carry that marker
        // here.
        ret._targetRoutingRole = (RoutingRole) RoutingRole.PACKER.readPacked (pin);
        ret._routingGroup = pin.readInt ();
        ret._comment = (String) StringPacker.INSTANCE.readPacked (pin);
        return ret;
    }

    static void writePackedImpl (final PackedDataSink pout, final RoutingGroupOverride ov)
        throws IOException {
        if (ov == null) {
            pout.writeBoolean (false);
            return;
        }
        pout.writeBoolean (true);
        NodePK.PACKER.writePacked (pout, ov._targetNode);
        UserPK.PACKER.writePacked (pout, ov._targetUser);
        RoutingRole.PACKER.writePacked (pout, ov._targetRoutingRole);
        // The group is written as a full int, so -1 keeps its value in this format.
        pout.writeInt (ov._routingGroup);
        StringPacker.INSTANCE.writePacked (pout, ov._comment);
    }

    // End packable implementation.

    public boolean equals (final Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means an instance of a subclass never equals a plain override.
        if (o == null || getClass () != o.getClass ()) {
            return false;
        }
        final RoutingGroupOverride that = (RoutingGroupOverride) o;
        if (_routingGroup != that._routingGroup) {
            return false;
        }
        if (!_comment.equals (that._comment)) {
            return false;
        }
        if (!_targetNode.equals (that._targetNode)) {
            return false;
        }
        if (_targetRoutingRole != null ? !_targetRoutingRole.equals (that._targetRoutingRole) : that._targetRoutingRole != null) {
            return false;
        }
        if (_targetUser != null ? !_targetUser.equals (that._targetUser) : that._targetUser != null) {
            return false;
        }

        return true;
    }

    public int hashCode () {
        // Uses the same five fields as equals, treating a null target as 0.
        int hash = _targetNode.hashCode ();
        hash = 29 * hash + (_targetUser != null ? _targetUser.hashCode () : 0);
        hash = 29 * hash + (_targetRoutingRole != null ? _targetRoutingRole.hashCode () : 0);
        hash = 29 * hash + _routingGroup;
        hash = 29 * hash + _comment.hashCode ();
        return hash;
    }

    public String toString () {
        // Produces the delimited form that encodeToElement writes; node 7, role BUY_SIDE_MANUAL,
        // group 3 and comment "note" give "7:BUY_SIDE_MANUAL:3:note". The buffer is sized at 40
        // characters plus the comment length.
        return new StringBuffer (40 + _comment.length ())
                .append (_targetNode.getLockOrderMinor ()).append (DELIM)
                .append (_targetUser != null ? String.valueOf (_targetUser.getLockOrderMinor ()) : _targetRoutingRole.toString ()).append (DELIM)
                .append (_routingGroup).append (DELIM)
                .append (_comment)
                .toString ();
    }

    /**
     * Used both to split the encoded form and to join it in toString.
     */
    private static final char DELIM = ':';

    public String defaultElementName () {
        return null;
    }

    public void encodeToElement (final DOMEncoder encoder, final Element element) {
        element.appendChild (encoder.createTextNode (toString ()));
    }

    public static RoutingGroupOverride decodeFromElement (final DOMDecoder decoder, final Element element) {
        // Decoding goes through the string constructor, so the same format and validate rules
        // apply.
        return new RoutingGroupOverride (decoder.getChildTextValue (element));
    }
}
