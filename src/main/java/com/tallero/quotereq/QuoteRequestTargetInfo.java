/*
 * Immutable record of one target node for a quote request: the target, the node before it, and
 * whether manual and automatic quoting are allowed. Like QuoteRequestRouteInfo, it round-trips
 * through Java externalization, a compact string (toString and the String constructor), and a DOM
 * JavaBean element rebuilt by decodeFromElement.
 */
package com.tallero.quotereq;

import com.tallero.node.NodePK;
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

public class QuoteRequestTargetInfo
        implements Immutable, Externalizable, DOMCustomRecreatable, WireCompatible {

    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteRequestTargetInfo.class);

    public QuoteRequestTargetInfo() {
        // empty
    }

    public QuoteRequestTargetInfo(NodePK targetNode, NodePK previousNode, boolean manualQuoteAllowed,
            boolean autoQuoteAllowed) {
        _targetNode = targetNode;
        _previousNode = previousNode;
        _manualQuoteAllowed = manualQuoteAllowed;
        _autoQuoteAllowed = autoQuoteAllowed;
    }

    /**
     * Parses the toString form: leading digits give the target node key, then one flag character,
     * then the previous node key. Traces: "12am7" sets both flags with previous "7"; "12a7" sets
     * auto only, since '7' is not 'm'; "12m7" sets manual only; "12 7" sets neither, because ' '
     * matches no branch. Flags are recognised only in the order a then m, as toString writes them.
     */
    public QuoteRequestTargetInfo(String s) {
        int i = 0;
        for (;;) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                break;
            i++;
        }
        _targetNode = NodePK.get(s.substring(0, i));
        // i++ skips the flag character whatever it is, which is how the space written when neither
        // flag is set gets consumed.
        char c = s.charAt(i++);
        if (c == 'a') {
            _autoQuoteAllowed = true;
            // Peeks without advancing; i moves only when a second flag 'm' follows.
            c = s.charAt(i);
            if (c == 'm') {
                i++;
                _manualQuoteAllowed = true;
            }
        }
        else if (c == 'm') {
            _manualQuoteAllowed = true;
        }
        _previousNode = NodePK.get(s.substring(i));
    }

    // accessors
    public NodePK getTargetNode() {
        return _targetNode;
    }

    public NodePK getPreviousNode() {
        return _previousNode;
    }

    public boolean isManualQuoteAllowed() {
        return _manualQuoteAllowed;
    }

    public boolean isAutoQuoteAllowed() {
        return _autoQuoteAllowed;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        _targetNode = (NodePK) IOUtil.readObject(in);
        _previousNode = (NodePK) IOUtil.readObject(in);
        _manualQuoteAllowed = in.readBoolean();
        _autoQuoteAllowed = in.readBoolean();
    }

    /**
     * Field order must match readExternal: the two node keys, then manual before auto.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtil.writeObject(out, _targetNode);
        IOUtil.writeObject(out, _previousNode);
        out.writeBoolean(_manualQuoteAllowed);
        out.writeBoolean(_autoQuoteAllowed);
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof QuoteRequestTargetInfo))
            return false;
        QuoteRequestTargetInfo o = (QuoteRequestTargetInfo) other;
        if (_autoQuoteAllowed != o._autoQuoteAllowed)
            return false;
        if (_manualQuoteAllowed != o._manualQuoteAllowed)
            return false;
        if (!_previousNode.equals(o._previousNode))
            return false;
        if (!_targetNode.equals(o._targetNode))
            return false;
        return true;
    }

    public int hashCode() {
        // Example: target hash 1, previous hash 2, manual true, auto false gives
        // 29*(29*(29*1+2)+1)+0 = 29*900 = 26100.
        return 29 * (29 * (29 * _targetNode.hashCode() + _previousNode.hashCode()) + (_manualQuoteAllowed ? 1 : 0))
               + (_autoQuoteAllowed ? 1 : 0);
    }

    // string form parsed by the String constructor
    public String toString() {
        StringBuffer sb = new StringBuffer(16);
        sb.append(_targetNode.getLockOrderMinor());
        if (_autoQuoteAllowed)
            sb.append('a');
        if (_manualQuoteAllowed)
            sb.append('m');
        // Without this space the two node keys would run together as one digit string, and the
        // parser could not split them.
        if (!_manualQuoteAllowed && !_autoQuoteAllowed)
            sb.append(' ');
        sb.append(_previousNode.getLockOrderMinor());
        return sb.toString();
    }

    public String defaultElementName() {
        return null;
    }

    public void encodeToElement(DOMEncoder en, Element el) {
        en.encodeAsJavaBean(el, this);
    }

    /**
     * Reads the four elements named after the getter properties and passes them to the full
     * constructor.
     */
    public static QuoteRequestTargetInfo decodeFromElement(DOMDecoder de, DOMDecoder.ElementList els) {
        NodePK targetNode = (NodePK) de.decode(els.remove("targetNode"), NodePK.class);
        NodePK previousNode = (NodePK) de.decode(els.remove("previousNode"), NodePK.class);
        boolean manualQuoteAllowed = de.decodeBoolean(els.remove("manualQuoteAllowed"));
        boolean autoQuoteAllowed = de.decodeBoolean(els.remove("autoQuoteAllowed"));
        return new QuoteRequestTargetInfo(targetNode, previousNode, manualQuoteAllowed, autoQuoteAllowed);
    }

    // internal state
    private NodePK _targetNode;
    private NodePK _previousNode;
    private boolean _manualQuoteAllowed;
    private boolean _autoQuoteAllowed;
}
