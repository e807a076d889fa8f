package com.sydatro.map;

import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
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
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * A chained hash map that maps primitive <code>int</code> values to other
 * primitive <code>int</code> values. 
 * 
 * <ul>
 * <li><b>Size limit:</b> <code>IntHashMap</code>s are allocated as power-of-two
 *     arrays, so the maximum table capacity is 2<sup>30</sup>.
 * </ul>
 */
public class IntHashMap implements
	WireCompatible,
	Externalizable,
        Packable,
        DOMCustomRecreatable {

    /**
     * The UID mixes the helper's class-based value with two fixed constants; SUID exposes it so
     * IntHashSet can fold it into its own UID.
     */
    private static final long serialVersionUID =
	SerialVersionHelper.getUID(IntHashMap.class) ^
	0xe4d48a36a555bf02L ^
	0x96533d4654500460L; static final long SUID = serialVersionUID;

    /** Map entry node. */
    public static class Entry {
	/** The associated key. */
	final int _key;
	/** Value mapped to associated <code>_key</code>. */
	int _value;
	/** Next entry in chain, or <code>null</code> if last. */
	Entry _next;
	/**
	 * New entries are always pushed at the head of a bucket chain, so next is the old head or
	 * null.
	 */
	Entry(int key, int value, Entry next) {
	    _key = key;
	    _value = value;
	    _next = next;
	}
	/** Returns this entry's key (the associated key). */
	public int getKey() {
	    return _key;
	}
	/** Returns this entry's value. */
	public int getValue() {
	    return _value;
	}
	/** Allows specialized remapping of this node in O(1). */
	public void setValue(int property) {
	    _value = property;
	}
	/** Compares <code>key</code> and <code>value</code> for equality. */
	public @Override boolean equals(Object obj) {
	    // The exact class check means an Entry subclass never equals an Entry, even with the same
	    // key and value.
	    if ((obj == null) || (obj.getClass() != Entry.class))
		return false;
	    Entry entry = (Entry) obj;
	    return (_key == entry._key) && (_value == entry._value);
	}
	/** Returns the key. */
	public @Override int hashCode() {
	    // Equal entries share a key, so hashing on the key alone agrees with equals.
	    return _key;
	}
	/** Returns the entry as <code>key=>value</code> (e.g. <code>123=>456</code>). */
	public @Override String toString() {
	    return String.valueOf(_key) + "=>" + _value;
	}
    } // Entry

    /** Resizing helper. */
    private void allocate(int desiredSize) {
	_entries = new Entry[validCapacity(desiredSize)];
    }

    /**
     * Rounds up to a power of two, at least 8 and at most 2^30: 0 or a negative gives 8, 13 gives
     * 16, 16 stays 16.
     */
    private static int validCapacity(int desiredCapacity) {
	if (desiredCapacity >= (1 << 30))
	    return (1 << 30);
	int capacity = 8;
	while (capacity < desiredCapacity) capacity <<= 1;
	return capacity;
    }

    /* Mixes the key bits, then masks to the (power-of-two) capacity. */
    private static int indexFor(int key, int capacity) {
	// Folds high key bits into the low bits before masking, so keys that differ only in high bits
	// still spread across buckets.
	key = key + ~(key << 9);
	key = key ^ (key >>> 14);
	key = key + (key << 4);
	key = key ^ (key >>> 10);
	// Masking stands in for modulo only because capacity is a power of two; at capacity 16 the low
	// 4 bits are kept.
	return key & (capacity - 1);
    }

    /** Entry nodes. */
    private Entry[] _entries;

    /** Redistributes all entries into a table of the specified capacity. */
    private void rehash(int desiredSize) {
	// desiredSize is not rounded here, so callers must pass a power of two; doubling or halving
	// the current length keeps that.
	Entry[] entries = new Entry[desiredSize];
	for (int i = _entries.length - 1; i >= 0; i--) {
	    Entry entry = _entries[i];
	    while (entry != null) {
		// Saved before relinking, because the next line overwrites entry._next.
		Entry nextEntry = entry._next;
		int index = indexFor(entry._key, desiredSize);
		entry._next = entries[index];
		entries[index] = entry;
		entry = nextEntry;
	    }
	}
	// Nodes are moved, not copied, so an Entry held by a caller stays live across a rehash.
	_entries = entries;
    }

    /** Number of entries in this map. */
    private int _size;

    /** Default constructor (default capacity is 16 entries). */
    public IntHashMap() {
	this(16);
    }

    /** Preallocates the specified number of entries. */
    public IntHashMap(int capacity) {
	// capacity only sizes the table and is rounded by validCapacity; it does not limit the entry
	// count.
	allocate(capacity);
    }

    /** Maps the corresponding even-pair numbers from a string such as <code>[1=>2,3=>4]</code>. */
    public IntHashMap(String string) {
	// Each of '[', '=', '>', ',' and ']' is its own delimiter, so "1=>2" yields tokens 1 and 2;
	// spaces are not delimiters, so " 3" fails parseInt.
	StringTokenizer stk = new StringTokenizer(string,"[=>,]");
	int itemCount = stk.countTokens();
	if (itemCount % 2 == 1)
	    throw new NumberFormatException("extra number");
	// With 4 tokens, allocate(5) gives capacity 8.
	allocate(itemCount + 1);
	while (stk.hasMoreTokens()) 
	    put(Integer.parseInt(stk.nextToken()), 
		Integer.parseInt(stk.nextToken()));
    }

    /** Creates a map from an int array (length must be even). */
    public IntHashMap(int[] keyThenValue) {
	if (keyThenValue.length % 2 == 1)
	    throw new NumberFormatException("packed array must be even length");
	allocate(keyThenValue.length + 1);
	// Pairs are inserted from the end, so for a repeated key the first pair wins: {1,2,1,3} maps 1
	// to 2.
	for (int i = keyThenValue.length - 2; i >= 0; i -= 2)
	    put(keyThenValue[i], keyThenValue[i+1]);
    }

    /** Indicates if this map contains an entry with the specified key. */ 
    public final boolean containsKey(int key) {
	for (Entry entry = _entries[indexFor(key, _entries.length)];
	     entry != null; entry = entry._next) {
	    if (entry._key == key) return true;
	}
	return false;
    }
    
    /** Returns the value mapped to for the specified key or
	<code>IntHashMap.NAN_VALUE</code> if none. */
    public int get(int key) {
	// A stored value of NAN_VALUE looks the same as no mapping here; containsKey or getEntry tells
	// them apart.
	return get(key, NAN_VALUE);
    }

    /** Value returned when no mapping exists. */
    public static final int NAN_VALUE = -2147483648;

    /** Returns the value mapped to for the specified key or
	<code>default value</code> if none. */
    public int get(int key, int defaultValue) {
	for (Entry entry = _entries[indexFor(key, _entries.length)];
	     entry != null; entry = entry._next) {
	    if (entry._key == key) return entry._value;
	}
	return defaultValue;
    }
    
    /** Returns the entry for the specified key, or <code>null</code> if none. */
    public Entry getEntry(int key) {
	for (Entry entry = _entries[indexFor(key, _entries.length)];
	     entry != null; entry = entry._next) {
	    if (entry._key == key) return entry;
	}
	return null;
    }
    
    /** Associates a key with the specified value. */
    public final int put(int key, int value) {
	// Returns the previous value, or NAN_VALUE when the key is new.
	int index = indexFor(key, _entries.length);
	for (Entry entry = _entries[index]; entry != null; entry = entry._next) {
	    if (entry._key == key) {
		int oldValue = entry._value;
		entry._value = value;
		return oldValue;
	    }
	}

	_entries[index] = new Entry(key, value, _entries[index]);

	/* Checks if resize required (when load factor greater than 3/4). */
	if (++_size > (_entries.length - (_entries.length / 4))) {
	    // Growth happens when size exceeds 3/4 of capacity: at capacity 16 the 13th entry doubles
	    // the table to 32.
	    rehash(_entries.length * 2);
	}
	return NAN_VALUE;
    }

    /** Returns the entry for the specified key, creating it with
	<code>defaultValue</code> if none exists. */
    public final Entry getOrCreateEntry(int key, int defaultValue) {
	int index = indexFor(key, _entries.length);
	for (Entry entry = _entries[index]; entry != null; entry = entry._next) {
	    if (entry._key == key) return entry;
	}

	Entry entry = new Entry(key, defaultValue, _entries[index]);
	_entries[index] = entry;

	/* Checks if resize required (when load factor greater than 3/4). */
	if (++_size > (_entries.length - (_entries.length / 4))) {
	    rehash(_entries.length * 2);
	}
	// The returned node may be updated through setValue; IntHashSet depends on this to change a
	// mask in place.
	return entry;
    }

    /** Removes the entry for the specified key. */
    public final int remove(int key) {
	int index = indexFor(key, _entries.length);
	Entry prevEntry = null;
	for (Entry entry = _entries[index]; entry != null; entry = entry._next) {
	    if (entry._key == key) {
		if (prevEntry == null)  {
		    _entries[index] = entry._next;
		} else {
		    prevEntry._next = entry._next;
		}
		/* Checks if rehash required:
		 * (load decreases below 1/4 less 16). */
		if (--_size < (_entries.length / 4) - 16) {
		    // Shrinks only when size < capacity/4 - 16: at capacity 128 that means fewer than 16
		    // entries, leading to 64. At capacity 64 or less the threshold is 0 or below, so the
		    // table never shrinks.
		    rehash(_entries.length / 2);
		}
		// Returns the removed value, or NAN_VALUE when the key is absent.
		return entry._value;
	    }
	    prevEntry = entry;
	}
	return NAN_VALUE;
    }

    /** Returns the number of entries in this map. */
    public final int size() {
	return _size;
    }

    /** Removes all the entries in this map. */
    public final void clear() {
	// An empty map keeps its current table; a non-empty one is replaced by a fresh 16-slot table.
	if (_size > 0) {
	    _size = 0;
	    allocate(16);
	}
    }

    //// Complex data structure code follows. ///////////////////////////////

    /** Iterator used to iterate over the map entries. */
    private static class EntryIterImpl implements Iterator<Entry> {
	private final Entry[] _entries;
	private int _index;
	private Entry _entry;
	EntryIterImpl(Entry[] entries) {
	    _entries = entries;
	    // Starts one past the end, so the first advance lands on the highest non-empty bucket;
	    // buckets are walked downward.
	    _index = entries.length;
	    advance();
	}
	public boolean hasNext() {
	    // Once _index drops below 0, no entry is pending.
	    return _index >= 0;
	}
	public Entry next() {
	    if (!hasNext()) throw new NoSuchElementException();
	    Entry next = _entry;
	    advance();
	    return next;
	}
	private void advance() {
	    // Follows the current chain first, then moves on to the next lower non-empty bucket.
	    if ((_entry == null) || (_entry._next == null)) {
		do {
		    if (--_index < 0) break;
		    _entry = _entries[_index];
		} while (_entry == null);
	    } else {
		_entry = _entry._next;
	    }
	}
	public void remove() {
	    throw new UnsupportedOperationException();
	}
    }

    /** Allocates and returns an iterator over this map's entries. */
    public Iterator<Entry> entrySetIterator() {
	return new EntryIterImpl(_entries);
    }

    /**
     * Indicates if this map has the same keys and values as the
     * specified map.
     */
    public @Override boolean equals(Object obj) {
	if (obj == this) return true;
	if (!(obj instanceof IntHashMap)) return false;
	IntHashMap that = (IntHashMap) obj;
        // Keys are unique, so matching sizes plus finding every entry of that map here with the
        // same value proves equality.
        if (_size != that.size()) return false;
	Iterator<Entry> i = that.entrySetIterator();
	while(i.hasNext()) {
	    Entry entry = i.next();
	    Entry thisEntry = getEntry(entry.getKey());
	    if ((thisEntry == null) || 
		(thisEntry._value != entry._value)) return false;
	}
	return true;
    }
    
    /** Returns the hash code for these mappings. */
    public @Override int hashCode() {
	Iterator<Entry> i = entrySetIterator();
	int c = 0;
	while(i.hasNext()) {
	    Entry entry = i.next();
	    // A plain sum does not depend on order, so equal maps with different capacities hash the
	    // same; {1=>2} gives 1037*1+2 = 1039.
	    c += (1037 * entry._key) + entry._value;
	}
	return c;
    }

    /** Current implementation's interoperable string form. */
    public @Override String toString() {
	// The output follows bucket order, not key order, and parses back through the String
	// constructor.
	if (_size == 0) return "[]";
	StringBuilder ssb = new StringBuilder();
	ssb.append('[');
	Iterator<Entry> itr = entrySetIterator();
	while (itr.hasNext()) {
	    Entry entry = itr.next();
	    ssb.append(entry.getKey()).append("=>").
		append(entry.getValue()).append(',');
	}
	ssb.setCharAt(ssb.length() - 1,']'); // replaces last comma
	return ssb.toString();
    }

    /** Reads a packed entry count followed by key/value pairs. */
    public void readExternal(ObjectInput in) throws 
	IOException, ClassNotFoundException { 
	// Cleared first so that read entries do not merge with existing ones.
	clear();
	int newSize = IOUtil.readPackedUnsignedInt(in);
	int index = newSize - 1;
	while (index >= 0) {
	    int key = in.readInt();
	    int value = in.readInt();
	    put(key,value); // Resizes if necessary.
	    index--;
	}
    }

    /**
     * Layout is a packed unsigned count, then 4-byte key/value pairs in iteration order;
     * readExternal reads the same layout.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
	IOUtil.writePackedUnsignedInt(out,_size);
	Iterator<Entry> it = entrySetIterator();
	while (it.hasNext()) {
	    Entry entry = it.next();
	    out.writeInt(entry._key);
	    out.writeInt(entry._value);
	}
    }

    /** Shared packer; a <code>null</code> map is written as a count of -1. */
    public static final P PACKER =
	new P();

    public static class P extends AbstractPacker {
        public @Override Object readPacked(PackedDataSource in) 
	    throws IOException, ClassNotFoundException {
	    // This count is a plain int, unlike the packed count of writeExternal, so the two formats
	    // are not interchangeable; -1 marks null.
	    int itemCount = in.readInt(); 

	    if (itemCount == -1)
		return null;

	    IntHashMap map = new IntHashMap(); // Resizes as entries are read.

	    int index = itemCount - 1;
	    while (index >= 0) {
		int key = in.readInt();
		int value = in.readInt();
		map.put(key,value);
		index--;
	    }
	    return map;
	}

        public @Override void writePacked(PackedDataSink out, Object object)
	    throws IOException {
	    if (object == null) {
		out.writeInt(-1); 
		return;
	    }

	    IntHashMap map = (IntHashMap) object;
	    out.writeInt(map.size());
	    Iterator<Entry> it = map.entrySetIterator();
	    while (it.hasNext()) {
		Entry entry = it.next();
		out.writeInt(entry._key);
		out.writeInt(entry._value);
	    }
	}
    }

    /** Returns the shared <code>PACKER</code>. */
    public Packer getPacker() {
        return PACKER;
    }

    /** Returns <code>null</code>: no default element name. */
    public String defaultElementName() {
	return null;
    }

    /** Encodes each entry as an "element" child carrying a "key" attribute. */
    public void encodeToElement(DOMEncoder encoder, Element context) {
	// The size attribute is informational; decodeFromElement counts the remaining elements
	// instead.
	context.setAttribute("size", String.valueOf(size()));
        Iterator<Entry> it = entrySetIterator();
	while (it.hasNext()) {
	    Entry next = it.next();
	    Element element = encoder.encodeInt("element", next._value);
	    element.setAttribute("key", String.valueOf(next._key));
	    context.appendChild(element);
	}
    }

    /** Decodes the remaining elements into a new map. */
    public static IntHashMap decodeFromElement(DOMDecoder decoder, 
					    DOMDecoder.ElementList context) {
	// size is twice the element count and the loop steps by 2, so 3 elements give size 6, capacity
	// 8 and iterations i = 0, 2, 4.
	int size = context.getRemainingElements().size() * 2;
        IntHashMap result = new IntHashMap(size);
	for (int i = 0; i < size; i += 2) {
	    Element element = context.removeNext();
	    result.put(Integer.parseInt(element.getAttribute("key")), decoder.decodeInt(element));
	}
        return result;
    }
} // IntHashMap
