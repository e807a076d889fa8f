/*
 * Immutable pair of a target node and an edge list, with three interchangeable forms. Java
 * externalization writes the two fields in order. toString builds a compact string that the String
 * constructor parses back. A DOM element is written as a JavaBean and read back by
 * decodeFromElement under the property names targetNode and edgeList.
 */
package com.tallero.quotereq;

import com.tallero.edge.EdgePKList;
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

public class QuoteRequestRouteInfo
        implements Immutable, Externalizable, DOMCustomRecreatable, WireCompatible {

    private static final long serialVersionUID = SerialVersionHelper.getUID(QuoteRequestTargetInfo.class);

    public QuoteRequestRouteInfo() {
        // empty
    }

    public QuoteRequestRouteInfo(NodePK targetNode, EdgePKList edgeList) {
        _targetNode = targetNode;
        _edgeList = edgeList;
    }

    /**
     * Takes the leading run of decimal digits as the target node key and the rest as the edge list
     * text. This splits a toString result correctly only when the edge list text begins with a
     * non-digit. A string of digits alone runs charAt past the end and throws
     * StringIndexOutOfBoundsException.
     */
    public QuoteRequestRouteInfo(String s) {
        int i = 0;
        for (;;) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                break;
            i++;
        }
        _targetNode = NodePK.get(s.substring(0, i));
        _edgeList = new EdgePKList(s.substring(i));
    }

    // accessors
    public NodePK getTargetNode() {
        return _targetNode;
    }

    public EdgePKList getEdgeList() {
        return _edgeList;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        _targetNode = (NodePK) IOUtil.readObject(in);
        _edgeList = (EdgePKList) IOUtil.readObject(in);
    }

    /**
     * Field order must match readExternal.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtil.writeObject(out, _targetNode);
        IOUtil.writeObject(out, _edgeList);
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof QuoteRequestRouteInfo))
            return false;
        QuoteRequestRouteInfo o = (QuoteRequestRouteInfo) other;
        // equals and hashCode dereference both fields, so a constructor or readExternal must set
        // them first.
        if (!_targetNode.equals(o._targetNode))
            return false;
        if (!_edgeList.equals(o._edgeList))
            return false;
        return true;
    }

    public int hashCode() {
        // Example: field hashes 3 and 5 give 29*3+5 = 92.
        return 29 * _targetNode.hashCode() + _edgeList.hashCode();
    }

    // string form parsed by the String constructor
    public String toString() {
        StringBuffer sb = new StringBuffer(16);
        sb.append(_targetNode.getLockOrderMinor());
        sb.append(_edgeList.toString());
        return sb.toString();
    }

    public String defaultElementName() {
        return null;
    }

    public void encodeToElement(DOMEncoder en, Element el) {
        en.encodeAsJavaBean(el, this);
    }

    /**
     * The element names match the getter property names targetNode and edgeList.
     */
    public static QuoteRequestRouteInfo decodeFromElement(DOMDecoder de, DOMDecoder.ElementList els) {
        NodePK targetNode = (NodePK) de.decode(els.remove("targetNode"), NodePK.class);
        EdgePKList edgeList = (EdgePKList) de.decode(els.remove("edgeList"), EdgePKList.class);
        return new QuoteRequestRouteInfo(targetNode, edgeList);
    }

    // internal state
    private NodePK _targetNode;
    private EdgePKList _edgeList;
}
