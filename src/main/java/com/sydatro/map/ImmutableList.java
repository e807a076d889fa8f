/*
 * Stores elements in one of two fields by count and never changes them once a constructor or
 * readExternal has filled them; withAdd builds a new list of the same class through newInstance.
 * Every read, including iteration, equality, hashing and both encoders, goes through get, so
 * subclasses that use _data for a single element still work. DOM decoding always yields a plain
 * ImmutableList.
 */
package com.sydatro.map;

import com.sydatro.nio.Packable;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;

/**
 * An immutable list. A single element is kept in _singletonData; more than one in _data. Some
 * subclasses fill _data for a single element too, so get() reads _data whenever it is set.
 */
public class ImmutableList<E> extends AbstractCollection<E>
    implements ImmutableCollection<E>, WireCompatible, Externalizable, Packable, DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(ImmutableList.class);

    /**
     * Raw shared instance for the empty list; empty() hands it out under any element type, since
     * it holds no elements.
     */
    public static final ImmutableList EMPTY = new ImmutableList();

    @SuppressWarnings("unchecked")
    public static <E> ImmutableList<E> empty() {
        return (ImmutableList<E>) EMPTY;
    }

    /**
     * Invariant kept by setData and withAdd: size 0 leaves both storage fields null, size 1 uses
     * _singletonData, larger sizes use _data of exactly _size entries.
     */
    protected int _size;
    protected Object[] _data;
    protected Object _singletonData;

    public ImmutableList() {
    }

    public ImmutableList(E element) {
        _size = 1;
        _singletonData = element;
    }

    /**
     * A range of more than one element is copied, so later writes to the caller's array do not
     * reach the list; a single element is kept by reference.
     */
    public ImmutableList(E[] elements) {
        this(elements, 0, elements.length);
    }

    public ImmutableList(E[] elements, int offset, int length) {
        setData(elements, offset, length);
    }

    public ImmutableList(Collection<E> elements) {
        // toArray takes a snapshot, so later changes to the collection are not seen.
        Object[] data = elements.toArray();
        setData(data, 0, data.length);
    }

    public ImmutableList(List<E> elements, int offset, int length) {
        // subList gives a view from offset to offset + length, which the collection constructor
        // then copies; a bad range throws from subList.
        this(elements.subList(offset, offset + length));
    }

    private void setData(Object[] elements, int offset, int length) {
        _size = length;
        if (length == 1) {
            _singletonData = elements[offset];
        } else if (length > 1) {
            _data = new Object[length];
            System.arraycopy(elements, offset, _data, 0, length);
        }
    }

    /**
     * Subclasses override this so withAdd returns their own class.
     */
    protected ImmutableList<E> newInstance() {
        return new ImmutableList<E>();
    }

    protected ImmutableList<E> emptyInstance() {
        return empty();
    }

    @SuppressWarnings("unchecked")
    public E get(int index) {
        if (index < 0 || index >= _size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + _size);
        }
        // When _data is null only a one-element list gets here, so index has already been checked
        // to be 0.
        return (E) (_data != null ? _data[index] : _singletonData);
    }

    public int size() {
        return _size;
    }

    public boolean isEmpty() {
        return _size == 0;
    }

    public Iterator<E> iterator() {
        return new Iterator<E>() {
            int _next = 0;

            public boolean hasNext() {
                return _next < _size;
            }

            public E next() {
                if (!hasNext()) throw new NoSuchElementException();
                return get(_next++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Returns a list of the same class with element appended.
     */
    public ImmutableList<E> withAdd(E element) {
        ImmutableList<E> list = newInstance();
        list._size = _size + 1;
        // Example: appending b to [a] sets _size to 2 and copies a and b into a new two-entry
        // _data, leaving _singletonData null; appending to an empty list fills only
        // _singletonData.
        if (_size == 0) {
            list._singletonData = element;
        } else {
            list._data = new Object[_size + 1];
            for (int i = 0; i < _size; i++) {
                list._data[i] = get(i);
            }
            list._data[_size] = element;
        }
        return list;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Any two ImmutableList instances, of whatever subclass, can compare equal; a
        // java.util.List with the same elements does not.
        if (!(obj instanceof ImmutableList)) return false;
        ImmutableList that = (ImmutableList) obj;
        if (that._size != _size) return false;
        for (int i = 0; i < _size; i++) {
            Object a = get(i);
            Object b = that.get(i);
            if (a == null ? b != null : !a.equals(b)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Same formula as java.util.List.hashCode: for [null] the result is 31 * 1 + 0 = 31.
        int h = 1;
        for (int i = 0; i < _size; i++) {
            Object o = get(i);
            h = 31 * h + (o == null ? 0 : o.hashCode());
        }
        return h;
    }

    // from Externalizable
    public void writeExternal(ObjectOutput out) throws IOException {
        // The count first, as a packed unsigned int, then each element; readExternal reads them
        // back in the same order.
        IOUtil.writePackedUnsignedInt(out, _size);
        for (int i = 0; i < _size; i++) {
            IOUtil.writeObject(out, get(i));
        }
    }

    // from Externalizable
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        Object[] data = new Object[IOUtil.readPackedUnsignedInt(in)];
        for (int i = 0; i < data.length; i++) {
            data[i] = IOUtil.readObject(in);
        }
        // setData puts a one-element stream into _singletonData, the same layout the constructors
        // produce.
        setData(data, 0, data.length);
    }

    // from Packable
    public Packer getPacker() {
        return ImmutableListPacker.GENERIC;
    }

    // from DOMCustomRecreatable
    public String defaultElementName() {
        return null;
    }

    // from DOMCustomRecreatable
    public void encodeToElement(DOMEncoder encoder, Element element) {
        element.setAttribute("size", String.valueOf(_size));
        for (int i = 0; i < _size; i++) {
            element.appendChild(encoder.encode("item", get(i)));
        }
    }

    // from DOMCustomRecreatable; one element per child element, the "size" attribute is not read
    public static ImmutableList decodeFromElement(DOMDecoder decoder, Element element) {
        ArrayList children = decoder.getElementChildren(element);
        Object[] data = new Object[children.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = decoder.decode((Element) children.get(i));
        }
        return new ImmutableList<Object>(data);
    }
}
