/*
 * Reports the result of replacing an OCO pair: the two original order values and the two
 * replacement values, each returned as is or wrapped into a fresh pair. It can be written through
 * Java Externalizable or through the nested packer. Both write the four orders in one order,
 * originals before replacements and first before second, and the matching read methods take them
 * back by position. toString renders it as an XML debug string.
 */
package com.tallero.oco.cmds;

import com.tallero.oco.OcoPair;
import com.tallero.oco.OcoPairImpl;
import com.tallero.order.Order;
import com.tallero.order.OrderImpl;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMPrintable;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OcoOrderReplacementResponse
implements WireCompatible, Externalizable, DOMPrintable, Packable
{
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(OcoOrderReplacementResponse.class);


    // =========================================================================

    private Order _originalFirstOrderValue;

    private Order _originalSecondOrderValue;

    private Order _replacementFirstOrderValue;

    private Order _replacementSecondOrderValue;

    // =========================================================================

    public OcoOrderReplacementResponse(
        Order firstOrder,
        Order secondOrder,
        Order replacementFirstOrder,
        Order replacementSecondOrder)
    {
        // Stores the four references as given; the originals and replacements are not checked
        // against each other here.
        _originalFirstOrderValue = firstOrder;
        _originalSecondOrderValue = secondOrder;

        _replacementFirstOrderValue = replacementFirstOrder;
        _replacementSecondOrderValue = replacementSecondOrder;
    }

    public OcoPair getOriginalPair()
    {
        // A new pair is built on each call; the response keeps only the four order values, not
        // pair objects.
        return new OcoPairImpl(_originalFirstOrderValue, _originalSecondOrderValue);
    }

    public OcoPair getReplacementPair()
    {
        return new OcoPairImpl(_replacementFirstOrderValue, _replacementSecondOrderValue);
    }

    public Order getOriginalFirstOrderValue()
    {
        return _originalFirstOrderValue;
    }

    public Order getOriginalSecondOrderValue()
    {
        return _originalSecondOrderValue;
    }

    public Order getReplacementFirstOrderValue()
    {
        return _replacementFirstOrderValue;
    }

    public Order getReplacementSecondOrderValue()
    {
        return _replacementSecondOrderValue;
    }

    // =========================================================================
    // Externalizable Interface
    // =========================================================================

    public OcoOrderReplacementResponse()
    { }

    /**
     * Uses the getters rather than the fields; for this class they return the fields unchanged.
     * The order must match readExternal.
     */
    public void writeExternal(ObjectOutput out)
    throws IOException
    {
        IOUtil.writeObject(out, getOriginalFirstOrderValue());
        IOUtil.writeObject(out, getOriginalSecondOrderValue());

        IOUtil.writeObject(out, getReplacementFirstOrderValue());
        IOUtil.writeObject(out, getReplacementSecondOrderValue());
    }

    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        _originalFirstOrderValue = (Order) IOUtil.readObject(in);
        _originalSecondOrderValue = (Order) IOUtil.readObject(in);

        _replacementFirstOrderValue = (Order) IOUtil.readObject(in);
        _replacementSecondOrderValue = (Order) IOUtil.readObject(in);
    }

    // =========================================================================
    // PackedObject Externalization
    // =========================================================================

    public static class P extends AbstractPacker
    {
        public Object readPacked(PackedDataSource in)
        throws IOException, ClassNotFoundException
        {
            // A false flag stands for a null response and nothing else follows it.
            if(!in.readBoolean()) {
                return null;
            }

            // Created through newInstance, so a subclass of P can supply a subclass of the
            // response while reusing this read logic.
            OcoOrderReplacementResponse o = newInstance();

            // Each order is read with OrderImpl.PACKER in the order writePacked wrote them:
            // original first, original second, replacement first, replacement second. Assigning
            // the private fields works because P is nested in this class.
            o._originalFirstOrderValue = (Order) OrderImpl.PACKER.readPacked(in);
            o._originalSecondOrderValue = (Order) OrderImpl.PACKER.readPacked(in);

            o._replacementFirstOrderValue = (Order) OrderImpl.PACKER.readPacked(in);
            o._replacementSecondOrderValue = (Order) OrderImpl.PACKER.readPacked(in);

            return o;
        }

        protected OcoOrderReplacementResponse newInstance()
        {
            return new OcoOrderReplacementResponse();
        }

        protected void verifyExactClass(Object o)
        {
            verifyExactClass(o, OcoOrderReplacementResponse.class);
        }

        public void writePacked(PackedDataSink out, Object ox)
        throws IOException
        {
            if(ox == null) {
                out.writeBoolean(false);
                return;
            }

            // Written before anything else so readPacked can tell a null response from a present
            // one.
            out.writeBoolean(true);

            OcoOrderReplacementResponse o = (OcoOrderReplacementResponse) ox;

            // The order values go through OrderImpl.PACKER, the same packer readPacked uses, not
            // the shared-reference packing used by the command classes.
            OrderImpl.PACKER.writePacked(out, o.getOriginalFirstOrderValue());
            OrderImpl.PACKER.writePacked(out, o.getOriginalSecondOrderValue());
            OrderImpl.PACKER.writePacked(out, o.getReplacementFirstOrderValue());
            OrderImpl.PACKER.writePacked(out, o.getReplacementSecondOrderValue());
        }
    }

    public static final P PACKER = new P();

    public Packer getPacker()
    {
        return PACKER;
    }

    @Override
    public String toString()
    {
        return XMLUtil.toDebugString(this, 2);
    }
}
