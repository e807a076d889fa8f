/*
 * Provides an immutable chained hash map. Its bucket array is built once and then only read.
 * withPut and withRemove return new maps that share untouched chains with this one. Lookups go
 * through find, which hashes the key, picks a bucket with hashMod, and walks that chain comparing
 * stored hashes before calling equals. The key, value and entry views wrap the same bucket array
 * and size, and their iterators walk the buckets in order and each chain front to back. Every
 * mutating Map method throws UnsupportedOperationException, and the map can be externalized,
 * packed through ImmutableHashMapPacker, or encoded to and decoded from DOM elements.
 */
package com.sydatro.map;

import com.sydatro.nio.Packable;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A simple immutable Map implementation.
 */
public class ImmutableHashMap<K,V>
    implements Map<K,V>, Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable
{
    // an empty entryimpl array, shared by all empty maps
    private static final EntryImpl[] EMPTY_ENTRY_IMPL = new EntryImpl[0];

    // empty map, useful instance for quickly creating modified versions
    public static final ImmutableHashMap EMPTY = new ImmutableHashMap();
    
    // return an empty map
    @SuppressWarnings("unchecked")
    public static <K,V> ImmutableHashMap<K,V> empty()
    {
        // EMPTY holds no entries, so one shared instance serves for any K and V.
        return (ImmutableHashMap<K,V>) EMPTY;
    }
    
    /**
     * Computed from the class by SerialVersionHelper when the class initializes, rather than
     * written as a literal.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(ImmutableHashMap.class);

    // a simple impl of Map.Entry
    static class EntryImpl<K,V> implements Map.Entry<K,V>, Immutable, DOMCustomRecreatable
    {
        /**
         * Entries form one singly linked chain per bucket. The code here never changes an entry
         * once it is linked into a finished map, which lets several maps share the same chain
         * tails.
         */
        K _key;
        /**
         * Cached key.hashCode(), or 0 for a null key. find compares it before calling equals, and
         * hashCode reuses it.
         */
        int _keyHash;
        V _value;
        /**
         * Next entry in the same bucket, or null at the end of the chain.
         */
        EntryImpl<K,V> _next;

        EntryImpl (K key, int keyHash, V value, EntryImpl<K,V> next)
        {
            _key = key;
            _keyHash = keyHash;
            _value = value;
            _next = next;
        }

        public K getKey()
        {
            return _key;
        }

        public V getValue()
        {
            return _value;
        }

        public V setValue(V value)
        {
            // An entry may be shared by several maps, so changing its value in place would change
            // every one of them.
            throw disallow("Entry.setValue");
        }

        @Override
        public boolean equals(Object object)
        {
            if (!(object instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<K,V> other = (Map.Entry<K,V>)object;
            // Matches any Map.Entry whose key and value are both equal, treating nulls through eq
            // as the Map.Entry contract requires.
            return eq(_key, other.getKey()) ?
                   eq(_value, other.getValue()) : false;
        }

        @Override
        public int hashCode()
        {
            // Key hash xor value hash, the Map.Entry formula; _keyHash is already 0 for a null
            // key. For a key hash of 5 and a value hash of 3 the result is 6.
            return _keyHash ^ (_value == null ? 0 : _value.hashCode());
        }

        @Override
        public String toString()
        {
            return _key + "=" + _value;
        }

        // from interface DOMCustomRecreatable
        public String defaultElementName ()
        {
            return "Entry";
        }

        // from interface DOMCustomRecreatable
        public void encodeToElement (DOMEncoder encoder, Element element)
        {
            // Pairs with decodeFromElement below, which reads child elements named key and value.
            encoder.encodeAsJavaBean(element, this);
        }

        // from interface DOMCustomRecreatable
        public static Object decodeFromElement (
            DOMDecoder decoder, DOMDecoder.ElementList children)
        {
            // Recomputes the key hash the same way putImpl does, so a decoded entry agrees with a
            // stored one under equals and hashCode. Its chain link is null because it sits in no
            // bucket.
            Object key = decoder.decode(children.remove("key"));
            return new EntryImpl(
                key, (key == null ? 0 : key.hashCode()),
                decoder.decode(children.remove("value")), null);
        }
    }

    /**
     * Base iterator class that implements the advance() method.
     */
    static class IteratorImpl 
    {
        // the buckets containing the entries to iterate over
        private final EntryImpl[] _buckets;

        // index of the next bucket to examine once _nextEntry is exhausted
        private int _nextBucket;
            
        // the next entry to return.
        protected EntryImpl _nextEntry = null;
            
        /**
         * Create an IteratorImpl for the provided buckets.
         */
        IteratorImpl (EntryImpl[] buckets)
        {
            // The bucket array is shared with the map, not copied; the iterator only reads it.
            _buckets = buckets;
            // Positions on the first entry straight away, so hasNext is correct before the first
            // next call. For a zero-length array it leaves _nextEntry null.
            advance();
        }

        /**
         * Get ready for the next element.
         */
        protected void advance ()
        {
            // if we have an entry, just advance
            if (_nextEntry != null) {
                // Finish the current chain before moving on to later buckets.
                _nextEntry = _nextEntry._next;
            }
                
            // loop until we either have an entry or are finished
            while (_nextEntry == null) {
                // see if we're finished
                if (_nextBucket == _buckets.length) {
                    // All buckets are used up, so _nextEntry stays null and hasNext becomes false.
                    return;
                }
                // otherwise, get the next bucket
                _nextEntry = _buckets[_nextBucket++];
            }
        }

        public boolean hasNext ()
        {
            return (_nextEntry != null);
        }
            
        public void remove ()
        {
            // Removal would alter a bucket array that is shared with the map, so it is refused.
            throw disallow("Iterator.remove");
        }
    }
        
    // an iterator that returns just the keys
    static class KeyIteratorImpl<K> extends IteratorImpl
        implements Iterator<K>
    {
        KeyIteratorImpl (EntryImpl[] buckets)
        {
            super(buckets);
        }

        public K next ()
        {
            // The value to return is computed before the finally block advances, so the current
            // key is captured first. When hasNext is false, advance finds no more buckets and
            // returns at once before the exception propagates.
            try {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return (K)_nextEntry._key;
                    
            } finally {
                advance();
            }
        }
    }
        
    // an iterator that returns just the values
    static class ValueIteratorImpl<V> extends IteratorImpl
        implements Iterator<V>
    {
        ValueIteratorImpl (EntryImpl[] buckets)
        {
            super(buckets);
        }

        public V next ()
        {
            try {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Same capture-then-advance order as KeyIteratorImpl.next.
                return (V)_nextEntry._value;
                    
            } finally {
                advance();
            }
        }
    }
        
    // an iterator that returns the entries
    static class EntryIteratorImpl<K,V> extends IteratorImpl
        implements Iterator<Map.Entry<K,V>>
    {
        EntryIteratorImpl (EntryImpl[] buckets)
        {
            super(buckets);
        }

        public Map.Entry<K,V> next ()
        {
            try {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Returns the stored EntryImpl itself; its setValue throws, so the map cannot be
                // changed through it.
                return (Map.Entry<K,V>)_nextEntry;
                    
            } finally {
                advance();
            }
        }
    }
        
    // an immutable UnsupportedOperationException-throwing Set impl
    static class KeySetImpl<K>
        extends AbstractSet<K>
        implements Immutable
    {
        /**
         * Taken from the map instead of counted from the chains, so size() runs in constant time.
         */
        private final int _size;
        private final EntryImpl[] _buckets;
            
        KeySetImpl (int size, EntryImpl[] buckets)
        {
            _size = size;
            _buckets = buckets;
        }

        @Override
        public int size ()
        {
            return _size;
        }

        /**
         * Overridden so membership uses hashing rather than AbstractSet's linear scan through the
         * iterator.
         */
        @Override
        public boolean contains (Object key)
        {
            // same lookup as containsKey
            return (ImmutableHashMap.find(_buckets, key) != null);
        }

        @Override
        public Iterator<K> iterator ()
        {
            // Each call builds a fresh iterator that starts at bucket 0.
            return new KeyIteratorImpl<K>(_buckets);
        }

        /**
         * Every mutator from here on throws through disallow. Read methods inherited from
         * AbstractSet work through iterator and size.
         */
        @Override
        public boolean add (K element)
        {
            throw disallow("keySet.add");
        }

        @Override
        public boolean remove (Object element)
        {
            throw disallow("keySet.remove");
        }

        @Override
        public boolean addAll (Collection<? extends K> elements)
        {
            throw disallow("keySet.addAll");
        }

        @Override
        public boolean removeAll (Collection<?> elements)
        {
            throw disallow("keySet.removeAll");
        }

        @Override
        public boolean retainAll (Collection<?> elements)
        {
            throw disallow("keySet.retainAll");
        }

        @Override
        public void clear ()
        {
            throw disallow("keySet.clear");
        }
    }

    // an unmodifiable values collection impl
    static class ValuesImpl<V>
        extends AbstractCollection<V>
        implements Immutable
    {
        private final int _size;
        private final EntryImpl[] _buckets;
            
        ValuesImpl (int size, EntryImpl[] buckets)
        {
            _size = size;
            _buckets = buckets;
        }

        @Override
        public int size ()
        {
            return _size;
        }

        /**
         * contains is inherited from AbstractCollection and scans every value; containsValue
         * relies on that scan.
         */
        @Override
        public Iterator<V> iterator ()
        {
            return new ValueIteratorImpl<V>(_buckets);
        }

        @Override
        public boolean add (V element)
        {
            throw disallow("values.add");
        }

        @Override
        public boolean remove (Object element)
        {
            throw disallow("values.remove");
        }

        @Override
        public boolean addAll (Collection<? extends V> elements)
        {
            throw disallow("values.addAll");
        }

        @Override
        public boolean removeAll (Collection<?> elements)
        {
            throw disallow("values.removeAll");
        }

        @Override
        public boolean retainAll (Collection<?> elements)
        {
            throw disallow("values.retainAll");
        }

        @Override
        public void clear ()
        {
            throw disallow("values.clear");
        }
    }

    // an unmodifiable entrySet impl
    static class EntrySetImpl<K,V>
        extends AbstractSet<Map.Entry<K,V>>
        implements Immutable
    {
        private final int _size;
        private final EntryImpl[] _buckets;
            
        EntrySetImpl (int size, EntryImpl[] buckets)
        {
            _size = size;
            _buckets = buckets;
        }

        @Override
        public int size ()
        {
            return _size;
        }

        @Override
        public boolean contains (Object element)
        {
            // look up the key, then compare the whole entry
            if (!(element instanceof Map.Entry)) {
                return false;
            }
            // Only the matching key's bucket is searched, and the found entry must then also match
            // on value. If the map holds k=1 and the argument is k=2, find succeeds but equals
            // returns false.
            EntryImpl found = ImmutableHashMap.find(
                _buckets, ((Map.Entry<K,V>)element).getKey());
            return (found != null) ? found.equals(element) : false;
        }

        @Override
        public Iterator<Map.Entry<K,V>> iterator ()
        {
            return new EntryIteratorImpl<K,V>(_buckets);
        }

        /**
         * As in KeySetImpl, every mutator below throws.
         */
        @Override
        public boolean add (Map.Entry<K,V> element)
        {
            throw disallow("entrySet.add");
        }

        @Override
        public boolean remove (Object element)
        {
            throw disallow("entrySet.remove");
        }

        @Override
        public boolean addAll (Collection<? extends Map.Entry<K,V>> elements)
        {
            throw disallow("entrySet.addAll");
        }

        @Override
        public boolean removeAll (Collection<?> elements)
        {
            throw disallow("entrySet.removeAll");
        }

        @Override
        public boolean retainAll (Collection<?> elements)
        {
            throw disallow("entrySet.retainAll");
        }

        @Override
        public void clear ()
        {
            throw disallow("entrySet.clear");
        }
    }

    /**
     * Equals with nulls.
     */
    private static boolean eq (Object o1, Object o2)
    {
        // first try ==, then do equals if neither are null
        return (o1 == o2) || (o1 != null && o1.equals(o2));
    }

    /**
     * Hash the provided object and mod it.
     */
    private static int hashMod (Object key, int numBuckets)
    {
        // A null key always lands in bucket 0, matching the hash of 0 that find and putImpl give a
        // null key.
        return (key == null) ? 0 : hashMod(key.hashCode(), numBuckets);
    }

    // helper method that throws an UnsupportedOperationException with the
    // method name in the message
    private static UnsupportedOperationException disallow (String method)
    {
        // disallow throws by itself, so the throw written at each call site never runs. The return
        // type only lets a caller end a value-returning method with throw disallow(...).
        throw new UnsupportedOperationException(
            method + " not supported on ImmutableHashMap");
    }
        
    /**
     * Hash and Mod the provided raw hashcode.
     */
    private static int hashMod (int hashcode, int numBuckets)
    {
        // a simplified version of what's in HashMap
        return (hashcode & 0x7fffffff) % numBuckets;
    }
        
    /**
     * Return the MapEntry in the provided buckets matching the given key.
     */
    private static EntryImpl find (EntryImpl[] buckets, Object key)
    {
        // handle an empty map
        if (buckets.length == 0) {
            // With zero buckets hashMod would divide by zero, so an empty map returns null before
            // hashing.
            return null;
        }

        // a null key hashes to 0
        final int hashcode = (key == null) ? 0 : key.hashCode();
        // hashMod clears the sign bit before taking the remainder, so the index is never negative.
        // A hash of -1 becomes 2147483647, which with 6 buckets gives bucket 1.
        for (EntryImpl me=buckets[hashMod(hashcode, buckets.length)];
             me != null; me = me._next) {
            // Comparing the stored hash first skips equals for keys that merely share a bucket.
            if (me._keyHash == hashcode && eq(key, me._key)) {
                return me;
            }
        }

        // not found.
        return null;
    }

    /**
     * Used to create optimally sized hashtables in the copying methods.
     */
    private static int defaultNumBuckets (int size)
    {
        // simplification of the HashMap implementation.
        return (size * 4) / 3 + 2;
    }

    /**
     * Used for incremental modification methods.
     */
    private static int minNumBuckets (int size)
    {
        // keep the default bucket size until we get higher than the
        // loadfactor
        return (size * 3) / 4 + 2;
    }

    /** 
     * An empty map.
     */
    public ImmutableHashMap ()
    {
        // Every empty map points at the one zero-length array, and find handles its length of 0
        // separately.
        _size = 0;
        _buckets = EMPTY_ENTRY_IMPL;
    }

    /**
     * Construct an ImmutableHashMap that is a clone of the provided Map.
     */
    public ImmutableHashMap (Map<K,V> source)
    {
        // An ImmutableHashMap's buckets are only ever cloned before being changed, so they are
        // reused directly and no entry is copied.
        if (source instanceof ImmutableHashMap) { // immutable, so the buckets can be shared
            ImmutableHashMap shared = (ImmutableHashMap)source;
            _size = source.size();
            _buckets = shared._buckets;

        } else if (source.isEmpty()) {
            // _size keeps its default of 0 here.
            _buckets = EMPTY_ENTRY_IMPL;

        } else {
            // Sized at about four thirds of the entry count; 3 entries give 3*4/3+2 = 6 buckets.
            copyFrom(source, defaultNumBuckets(source.size()));
        }
    }

    /**
     * Allows this class to be sub-classed.
     */
    protected ImmutableHashMap<K,V> newInstance ()
    {
        // default impl
        return new ImmutableHashMap<K,V>();
    }

    /**
     * Get an empty ImmutableHashMap.
     */
    protected ImmutableHashMap<K,V> emptyInstance ()
    {
        // default impl
        return EMPTY;
    }

    /**
     * Copy the provided source Map into this Map.
     */
    private void copyFrom (Map<K,V> source, int numBuckets)
    {
        // _size is taken from the source up front, because putImpl does not count the entries it
        // adds.
        _size = source.size();
        // A new array each time, so any buckets the source has are left untouched.
        _buckets = new EntryImpl[numBuckets];
            
        // add the elements
        if (_size > 0) {
            for (Map.Entry<K,V> mine : source.entrySet()) {
                // Each entry is prepended to its chain, so within one bucket the order is the
                // reverse of the source's iteration order.
                putImpl(mine.getKey(), mine.getValue());
            }
        }
    }

    /**
     * Put a new key/value pair in the new map.
     */
    private void putImpl (K key, V value)
    {
        // Uses the same null-to-0 hashing as find, so a stored entry is always found again under
        // its own key.
        final int hash = (key == null) ? 0 : key.hashCode();
        final int bucket = hashMod(hash, _buckets.length);
        // Prepends without checking for an equal key already present. Callers must make sure the
        // key is absent, as withPut does by removing it first.
        _buckets[bucket] = new EntryImpl<K,V>(key, hash, value, _buckets[bucket]);
    }

    public int size ()
    {
        return _size;
    }

    public boolean isEmpty ()
    {
        return (_size == 0);
    }

    public boolean containsKey (Object key)
    {
        return (find(_buckets, key) != null);
    }

    public boolean containsValue (Object value)
    {
        // values().contains is the inherited linear scan, so the cost grows with the size of the
        // map.
        return values().contains(value);
    }

    public V get (Object key)
    {
        EntryImpl<K,V> entry = (EntryImpl<K,V>)find(_buckets, key);
        return (entry != null) ? entry.getValue() : null;
    }

    public V get (K key, V defaultValue)
    {
        EntryImpl<K,V> entry = (EntryImpl<K,V>)find(_buckets, key);
        // Unlike a missing key, a key mapped to null returns null rather than defaultValue,
        // because the entry exists.
        return (entry != null) ? entry.getValue() : defaultValue;
    }

    public V put (K key, V value)
    {
        // immutable
        throw disallow("put");
    }

    public V remove (Object key)
    {
        // immutable
        throw disallow("remove");
    }

    public void putAll (Map<? extends K, ? extends V> t)
    {
        // immutable
        throw disallow("putAll");
    }

    public void clear ()
    {
        // immutable
        throw disallow("clear");
    }

    /**
     * Get the set of keys in this Map.
     */
    public Set<K> keySet ()
    {
        // Views are created lazily and cached, and they capture _size and _buckets as they are at
        // that moment. A map must therefore be complete before any view is requested; withPut and
        // withRemove ensure this by finishing all changes before they return.
        if (_keySet == null) {
            _keySet = new KeySetImpl<K>(_size, _buckets);
        }
        return _keySet;
    }
    private KeySetImpl<K> _keySet;
        
    /**
     * Get the collection of values in this Map.
     */
    public Collection<V> values ()
    {
        if (_values == null) {
            _values = new ValuesImpl<V>(_size, _buckets);
        }
        return _values;
    }
    private ValuesImpl<V> _values;

    /**
     * Get the set of entries in this Map.
     */
    public Set<Map.Entry<K,V>> entrySet ()
    {
        if (_entrySet == null) {
            _entrySet = new EntrySetImpl<K,V>(_size, _buckets);
        }
        return _entrySet;
    }
    private EntrySetImpl<K,V> _entrySet;

    /**
     * Return a copy of this ImmutableHashMap with the specified key/value added
     * to it.
     */
    public ImmutableHashMap<K,V> withPut (final K key, final V value)
    {
        ImmutableHashMap<K,V> newMap;
        // The existing entry decides among three outcomes: a new map with one more entry, this map
        // unchanged, or a copy with the value replaced.
        EntryImpl<K,V> me = (EntryImpl<K,V>)find(_buckets, key);
        if (me == null) { // key not present yet
            // newInstance lets a subclass receive a new map of its own type.
            newMap = newInstance();

            // try to maintain the same buckets if we can
            if (minNumBuckets(_size + 1) > _buckets.length) {
                // Rehash when the next size would pass about three quarters of the bucket count.
                // With 6 buckets, minNumBuckets(7) = 21/4+2 = 7 > 6, so a 7th entry moves to
                // defaultNumBuckets(7) = 11 buckets. An empty map always rehashes, since
                // minNumBuckets(1) = 2 > 0.
                newMap.copyFrom(this, defaultNumBuckets(_size + 1));
            } else {
                // The shallow clone shares every chain with this map. putImpl only replaces a slot
                // in the clone, so this map's chains stay intact.
                newMap._buckets = (EntryImpl[]) _buckets.clone();
            }

            // add to buckets the entry we are putting
            newMap._size = _size + 1;
            // copyFrom left _size at the old count; the line above overwrites it before the new
            // entry is prepended.
            newMap.putImpl(key, value);

        } else if (eq(me.getValue(), value)) { // same, return me

            // The value is already equal, so this map is the result and no copy is made.
            return this;

        } else {
            // first re-make this map without the key in it
            newMap = withRemove(key);

            // now, add the new key/value pair
            newMap._size++;
            // withRemove dropped the old entry and lowered _size by one, and the increment above
            // restores it. The bucket count is unchanged because the size ends up the same.
            newMap.putImpl(key, value);
        }

        return newMap;
    }

    /**
     * Returns a copy of this ImmutableHashMap with the selected key removed.
     *
     * @return this map if the key was not in this map, or a new copy of this
     * map without the specified key if present.
     */
    public ImmutableHashMap<K,V> withRemove (K key) 
    {
        // A missing key returns this same map, so a caller can compare references to tell whether
        // anything changed.
        EntryImpl<K,V> target = (EntryImpl<K,V>)find(_buckets, key);
        if (target == null) {
            return this; // not found
        }
            
        ImmutableHashMap<K,V> m = newInstance();
        m._size = _size - 1;
        // Only the target's bucket is rebuilt; every other bucket keeps its chain shared with this
        // map.
        m._buckets = (EntryImpl[]) _buckets.clone();

        // Hashing the key here gives the target's bucket, since both paths map null to 0 and
        // otherwise use hashCode.
        final int bucket = hashMod(key, _buckets.length);
        // If the target heads its chain, the cloned slot simply skips it and no entry is copied.
        if (target == m._buckets[bucket]) { // special case
            // us being the first of the bucket, this is easier
            m._buckets[bucket] = target._next;

        } else {
            // Otherwise the entries before the target are copied, so that relinking leaves this
            // map's chain alone. For a chain A->B->T->C, A and B are copied and the new chain is
            // A'->B'->C, with C still shared.
            EntryImpl<K,V> head = m._buckets[bucket];
            // copy the entries that precede the target
            EntryImpl<K,V> cur = new EntryImpl<K,V>(
                head._key, head._keyHash, head._value, head._next);
            m._buckets[bucket] = cur;
                
            // find proved the target is in this chain, so the loop reaches it before cur._next can
            // become null.
            while (cur._next != target) {
                EntryImpl<K,V> nex = cur._next;
                EntryImpl<K,V> oth =
                    new EntryImpl<K,V>(nex._key, nex._keyHash, nex._value, nex._next);
                cur._next = oth;
                cur = oth;
            }
                
            // now tack on the entries following the target
            cur._next = target._next;
        }

        // and we're done
        return m;
    }

    // from interface Externalizable
    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        // count checks that iterating the entries yields exactly _size pairs.
        int count = _size;
        // The size goes first so readExternal knows how many key/value pairs follow.
        IOUtil.writePackedUnsignedInt(out, _size);

        for (Entry entry : entrySet()) {
            count--;
            IOUtil.writeObject(out, entry.getKey());
            IOUtil.writeObject(out, entry.getValue());
        }
        if (count != 0) {
            // A mismatch means _size and the buckets disagree, and readExternal would misread the
            // stream.
            throw new RuntimeException("help, " + count + " left");
        }
    }

    public void readExternal (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Externalizable builds the object through the public no-arg constructor first, so this
        // fills an empty map in place.
        _size = IOUtil.readPackedUnsignedInt(in);
        // Large maps are read into a HashMap first; copyFrom then rebuilds the buckets from it and
        // resets _size to the HashMap's count.
        if (_size > 1000) {
            Map tmp = new HashMap();
            for (int ii=_size - 1; ii >= 0; ii--) {
                tmp.put(IOUtil.readObject(in), IOUtil.readObject(in));
            }
            copyFrom(tmp, defaultNumBuckets(_size));
        } else {
            // Smaller maps are read straight into buckets sized by defaultNumBuckets, reading key
            // before value in the order writeExternal wrote them.
            _buckets = new EntryImpl[defaultNumBuckets(_size)];
            for (int ii=_size - 1; ii >= 0; ii--) {
                // Each pair is prepended with no duplicate check, so the keys written must be
                // distinct.
                putImpl((K) IOUtil.readObject(in), (V) IOUtil.readObject(in));
            }
        }
    }

   // from Packable
    public Packer getPacker ()
    {
        // Every map shares the generic packer, which packs keys and values with GenericPacker and
        // allows nulls in both.
        return ImmutableHashMapPacker.GENERIC;
    }

    // from interface DOMCustomRecreatable
    public String defaultElementName ()
    {
        return null;
    }

    // from interface DOMCustomRecreatable
    public void encodeToElement (DOMEncoder encoder, Element element)
    {
        encoder.encodeMapEntries(element, this);
    }

    // from interface DOMCustomRecreatable
    public static Object decodeFromElement (
        DOMDecoder decoder, Element element)
    {
        // Entries are gathered in a HashMap first because this map cannot be filled after it is
        // built; the copying constructor then makes the buckets.
        Map tmp = new HashMap();
        decoder.decodeMapEntries(element, tmp);
        return new ImmutableHashMap(tmp);
    }

    @Override
    public boolean equals (Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Map)) {
            return false;
        }

        Map other = (Map)obj;
        // Maps of different sizes are never equal, which avoids comparing entry sets at all.
        if (_size != other.size()) {
            return false;
        }
        // AbstractSet.equals checks that each of the other map's entries is contained here, which
        // goes through EntrySetImpl.contains and its hashed lookup.
        return (_size == 0) ? true : entrySet().equals(
            ((Map<K,V>)other).entrySet());
    }

    @Override
    public int hashCode ()
    {
        // 0 marks the hash as not yet computed, so a map whose entries sum to 0, such as an empty
        // map, recomputes it on every call with the same result.
        if (_hash == 0) {
            int h = 0; // sum of the entry hash codes, as the Map contract requires
            for (Map.Entry<K,V> ent : entrySet()) {
                // int addition wraps on overflow, and the sum stays consistent because it does not
                // depend on iteration order.
                h += ent.hashCode();
            }
            _hash = h;
        }
        return _hash;
    }

    @Override
    public String toString ()
    {
        // Rendered through XMLUtil.toDebugString rather than as key=value pairs.
        return XMLUtil.toDebugString(this, 2);
    }

    // the size of this map
    private int _size;

    // the cached hash code of this map
    private int _hash;

    // the buckets of this map
    private EntryImpl<K,V>[] _buckets;
}
