/*
 * Wraps an int array that is assigned only on a freshly created instance, by withSet, the packer,
 * the DOM decoder or deserialization, and is never altered afterwards; every change goes through
 * withSet, which returns a new list. Equality and hash follow the array contents. Three wire forms
 * exist: Externalizable through IOUtil, a packed count followed by the values with -1 for null,
 * and a DOM element with one item child per value.
 */
package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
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
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

/** Immutable list of ints, e.g. a routing group for each RoutingRole index.
 */
public class ImmutableIntList
    implements Immutable, WireCompatible, Externalizable, Packable,
    DOMCustomRecreatable
{

    private static final long serialVersionUID = SerialVersionHelper.getUID(ImmutableIntList.class);

    /**
     * Starts empty rather than null, so get, withSet, equals and the encoders work on a list built
     * with the no-argument constructor.
     */
    private int [] values = new int[0];

    public ImmutableIntList() {
    }

    /**
     * No bounds check of its own: an index outside 0 to length-1 throws
     * ArrayIndexOutOfBoundsException from the array.
     */
    public int get(int index) {
        return values[index];
    }

    /**
     * Returns a list with value at index; a list too short for index is extended with zeros.
     */
    public ImmutableIntList withSet(int index, int value) {
        ImmutableIntList obj = new ImmutableIntList();
        // Copies before writing, so this list is untouched. Example: on [5, 7], withSet(4, 9)
        // copies to length max(2, 5) = 5 and returns [5, 7, 0, 0, 9]; a negative index throws when
        // stored.
        obj.values = Arrays.copyOf(values, Math.max(values.length, index+1));
        obj.values[index] = value;
        return obj;
    }

    public boolean equals(Object other) {
        return other instanceof ImmutableIntList && Arrays.equals(values, ((ImmutableIntList) other).values);
    }

    public int hashCode() {
        return Arrays.hashCode(values);
    }

    // --------------------------------------------------------------
    // Externalizable implementation.
    //
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.values = (int []) IOUtil.readObject(in);
    }
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtil.writeObject(out,this.values);
    }

    // --------------------------------------------------------------
    // Packable implementation.
    //
    public Packer getPacker() {
        return PACKER;
    }

    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            // Reads exactly what writePacked writes: the count, then that many ints.
            int size = in.readInt();
            // -1 marks a null list.
            if (size == -1) return null;
            ImmutableIntList list = new ImmutableIntList();
            list.values = new int[size];
            in.readFully(list.values);
            return list;
        }
        public void writePacked(PackedDataSink out, Object obj) throws IOException {
            if (obj == null) {
                out.writeInt(-1);
                return;
            }
            int [] values = ((ImmutableIntList) obj).values;
            out.writeInt(values.length);
            out.writeFully(values,0,values.length);
        }
    }

    /**
     * One shared packer with no state, returned by every getPacker call.
     */
    public static final P PACKER = new P();

    // --------------------------------------------------------------
    // DOMCustomRecreatable implementation.
    //

    public String defaultElementName() {
        return null;
    }

    public void encodeToElement(DOMEncoder enc, Element element) {
        // The size attribute is for readers of the XML only; decodeFromElement counts the item
        // children instead.
        element.setAttribute("size",String.valueOf(values.length));
        for (int value : values) element.appendChild(enc.encodeInt("item",value));
    }

    public static ImmutableIntList decodeFromElement(DOMDecoder dec, Element element) {
        ArrayList<Element> items = dec.getElementChildren(element);
        ImmutableIntList list = new ImmutableIntList();
        list.values = new int[items.size()];
        for (int i = 0; i < list.values.length; ++i) list.values[i] = dec.decodeInt(items.get(i));
        return list;
    }

}
