package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * A space efficient integer bit set, suited for small and large
 * values alike. Values are grouped in 32-bit masks, which are stored
 * in an <code>IntHashMap</code> keyed by <code>value >>> 5</code>.
 */
public class IntHashSet implements
	IntIterable,
	WireCompatible,
	Externalizable,
        Packable,
        DOMCustomRecreatable {

    /**
     * Mixing in IntHashMap.SUID ties this UID to the mask map's UID.
     */
    private static final long serialVersionUID =
	SerialVersionHelper.getUID(IntHashSet.class) ^
	IntHashMap.SUID;

    /**
     * Value v is bit (v & 31) of the mask at key v >>> 5: 70 is bit 6 of key 2. The unsigned shift
     * puts negatives under large positive keys; -1 is bit 31 of key 0x07FFFFFF. No mask stored
     * here is ever 0.
     */
    private final IntHashMap _masks;
    /**
     * This counts values, meaning set bits, not masks.
     */
    private int _size;

    /** Default constructor. */
    public IntHashSet() {
	// Rounded up to capacity 8.
	_masks = new IntHashMap(4);
    }

    /** Creates a set from a string such as <code>[1,2,3]</code>. */
    public IntHashSet(String string) {
	this();
	StringTokenizer sk = new StringTokenizer(string, "[,]{}");
	while (sk.hasMoreTokens())
	    add(Integer.parseInt(sk.nextToken()));
    }

    /** Creates a set that contains all the specified index values. */
    public IntHashSet(int[] indexes) {
	this();
	int i = indexes.length - 1;
	while (i >= 0) {
	    add(indexes[i]);
	    i--;
	}
    }

    /** Wraps already built masks with their known value count. */
    private IntHashSet(IntHashMap newMasks, int size) {
        _masks = newMasks;
        _size = size;
    }

    /** Removes all the entries in this set. */
    public void clear() {
	_masks.clear();
	_size = 0;
    }

    /** Indicates if this set contains any entry
	for the specified value. */
    public boolean contains(int value) {
	int mask = _masks.get(value >>> 5, 0);
	return ((mask >>> (value & 31)) & 1) != 0;
    }

    /** Sets the bit for the specified value. */
    public boolean add(int value) {
	// A new mask starts at 0, but a bit is always set before returning on that path, so no zero
	// mask is left behind.
	IntHashMap.Entry entry = _masks.getOrCreateEntry(value >>> 5, 0);
	int bit = 1 << (value & 31);
	int mask = entry.getValue();
	if ((mask & bit) != 0) {
	    return false;
	}
	entry.setValue(mask | bit);
	_size++;
	return true;
    }

    /** Adds all the specified values. */
    public boolean addAll(int[] values) {
	return addAll(values, 0, values.length);
    }

    /** Adds the specified range of values from the specified array. */
    public boolean addAll(int[] values, int offset, int length) {
	int size = _size;
	for (int i = 0; i < length; i++) {
	    add(values[offset + i]);
	}
	return size != _size;
    }

    /** Adds all values of the specified set; returns <code>true</code>
	if this set changed. */
    public boolean addAll(IntHashSet set) {
	final int oldSize = _size;
	Iterator<IntHashMap.Entry> iterator = set._masks.entrySetIterator();
	while (iterator.hasNext()) {
	    IntHashMap.Entry vector = iterator.next();
	    IntHashMap.Entry thisVector = _masks.getOrCreateEntry(vector.getKey(), 0);
	    int thisValue = thisVector.getValue();
	    int newValue = thisValue | vector.getValue();
	    if (thisValue != newValue) {
		thisVector.setValue(newValue);
		// Counts only newly set bits: 0b0101 | 0b0110 adds bit 0b0010, so +1.
		_size += bitCount(newValue & ~thisValue);
	    }
	}
	return oldSize != _size;
    }

    /** Clears the bit field of the corresponding value,
	and removes its mask entry once empty. */
    public boolean remove(int value) {
	IntHashMap.Entry entry = _masks.getEntry(value >>> 5);
	if (entry == null) return false;
	final int mask = 1 << (value & 31);
	int vector = entry.getValue();
	if ((vector & mask) == 0) return false; 
	// The value's bit is the only one set, so the entry is dropped rather than left as a zero
	// mask.
	if (vector == mask) {
	    _masks.remove(value >>> 5);
	} else {
	    entry.setValue(vector & ~mask);
	}
	--_size;
	return true;
    }

    /** Returns the number of entries in this set. */
    public final int size() {
	return _size;
    }

    /** Indicates if this set is empty. */
    public final boolean isEmpty() {
	return _size == 0;
    }

    //// Complex data structure code follows. ///////////////////////////////

    /** Iterator implementation used to iterate over the set values. */
    private static class IteratorImpl implements IntIterator {
	private final Iterator _underlying;
	/**
	 * Counts down from the set's size, so iteration depends on _size matching the number of set
	 * bits.
	 */
	private int _remaining;
	private int _availKey;
	private int _availMask;
	IteratorImpl(Iterator i, int size) {
	    _underlying = i;
	    _remaining = size;
	}
	public boolean hasNext() {
	    return _remaining > 0;
	}
	public int next() {
	    if (_remaining == 0)
		throw new NoSuchElementException("!hasNext()");
	    _remaining--;
	    // A new mask is fetched only when the current one is used up; this relies on stored masks
	    // never being 0.
	    if (_availMask == 0) { // Advance.
		IntHashMap.Entry vector = (IntHashMap.Entry) _underlying.next();
		_availKey = vector.getKey();
		_availMask = vector.getValue();
	    }
	    // Key 2 with lowest bit 6 gives 64 + 6 = 70; key 0x07FFFFFF with bit 31 gives -32 + 31 =
	    // -1.
	    int offset = (_availKey << 5) + 
		numberOfTrailingZeros(_availMask);
	    // key << 5 has zero low bits, so offset & 31 is the bit just returned.
	    _availMask &= ~(1 << (offset & 31));
	    return offset;
	}
	public void remove() {
	    throw new UnsupportedOperationException();
	}
    }

    /** Returns an iterator over this set's values. */
    public IntIterator iterator() {
	return new IteratorImpl(_masks.entrySetIterator(), _size);
    }

    /** Returns an iterator over this set's sorted values. */
    public IntIterator sortedIterator() {
	if (_size <= 1) return iterator();
	// The values are copied, so later changes to the set do not show in this iterator.
	final int[] sorted = new int[_size];
	int i = 0;
	IntIterator it = iterator();
	while (it.hasNext()) {
	    sorted[i++] = it.next();
	}
	Arrays.sort(sorted);
	return new IntIterator() {
	    int _pos = 0;
	    public boolean hasNext() {
		return _pos < sorted.length;
	    }
	    public int next() {
		if (!hasNext()) throw new NoSuchElementException();
		return sorted[_pos++];
	    }
	    public void remove() {
		throw new UnsupportedOperationException();
	    }
	};
    }

    /** Compares sets by content. */
    public @Override boolean equals(Object obj) {
	if ((obj == null) || (obj.getClass() != this.getClass())) 
	    return false;
	IntHashSet that = (IntHashSet) obj;
        // The masks hold every value, so equal masks plus equal sizes mean equal sets.
        return (_size == that._size) && 
            _masks.equals(that._masks);
    }
    
    /** Returns the hash code of the underlying masks. */
    public @Override int hashCode() {
	return _masks.hashCode();
    }

    /** Current implementation's interoperable string form. */
    public @Override String toString() {
	IntIterator itr = iterator();
	if (!itr.hasNext()) return "[]";
	StringBuilder ssb = new StringBuilder();
	ssb.append('[').append(itr.next());
	while (itr.hasNext()) {
	    ssb.append(',').append(itr.next());
	}
	return ssb.append(']').toString();
    }

    /** Reads the value count followed by the masks. */
    public void readExternal (ObjectInput in) throws 
	IOException, ClassNotFoundException {
	// The size is taken as written and not recounted from the masks.
	_size = in.readInt();
	_masks.readExternal(in); // IntHashMap.
    }

    /** Writes the value count followed by the masks. */
    public void writeExternal(ObjectOutput out) throws IOException {
	out.writeInt(_size);
	_masks.writeExternal(out); // IntHashMap.
    }

    /** Shared packer; a <code>null</code> set is written as a size of -1. */
    public static final P PACKER =
	new P();

    public static class P extends AbstractPacker {
        public @Override Object readPacked(PackedDataSource in) 
	    throws IOException, ClassNotFoundException {
	    // -1 marks null; otherwise the masks follow in IntHashMap's packed form.
	    final int size = in.readInt();
	    if (size == -1) return null;
	    IntHashMap newM = (IntHashMap)IntHashMap.PACKER.readPacked(in);
	    return new IntHashSet(newM, size);
	}

        public @Override void writePacked(PackedDataSink out, Object object)
	    throws IOException {
	    if (object == null) {
		out.writeInt(-1); 
		return;
	    }

	    final IntHashSet set = (IntHashSet) object;
	    out.writeInt(set.size());

	    IntHashMap.PACKER.writePacked(out, set._masks);
	}
    }

    public Packer getPacker() {
        return PACKER;
    }

    public String defaultElementName() {
	return null;
    }

    public void encodeToElement(DOMEncoder encoder, Element context) {
	// decodeFromElement does not read this attribute.
	context.setAttribute("size", String.valueOf(_size));
	IntIterator iter = iterator();
	while (iter.hasNext())
	    context.appendChild(encoder.encodeInt("element", iter.next()));
    }

    public static IntHashSet
         decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList context) {
	Element element;
	IntHashSet result = new IntHashSet();
	while ((element = context.removeIfPresent("element")) != null)
	    result.add(decoder.decodeInt(element));
        return result;
    }

    /// Bit helpers: numberOfTrailingZeros(n), bitCount(n).

    static int numberOfTrailingZeros(int i) {
	// Binary search on shifted copies; 0 gives 32. For 8, n goes 31, 15, 7, 3 and the last step
	// subtracts 0, giving 3.
	if (i == 0) return 32;
	int n = 31;
	int y = i <<16;
	if (y != 0) {n = n -16; i = y;}
	y = i << 8;
	if (y != 0) {n = n - 8; i = y;}
	y = i << 4;
	if (y != 0) {n = n - 4; i = y;}
	y = i << 2;
	if (y != 0) {n = n - 2; i = y;}
	return n - ((i << 1) >>> 31);
    }
    
    static int bitCount(int i) {
	// Sums bits in 2-, 4- and then 8-bit fields; the total is at most 32, so 6 bits hold it. 0xFF
	// gives 8.
	i = i - ((i >>> 1) & 0x55555555);
	i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
	i = (i + (i >>> 4)) & 0x0f0f0f0f;
	i = i + (i >>> 8);
	i = i + (i >>> 16);
	return i & 0x3f;
    }
    
} // IntHashSet
