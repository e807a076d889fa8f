/*
 * Keeps a sorted, duplicate-free set of ints in an array whose live prefix has length size. Each
 * changed set comes back as a new instance or as this. Lookups use the binary search in find,
 * whose negative result encodes the insertion point that withAdd uses. Bulk additions append, sort
 * and compact with removeDups. The "|a|b|" string form is parsed by the String constructor and
 * used for XML. Java serialization writes the trimmed array, and the packer writes size, cached
 * hash and values.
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
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;

/** Immutable sorted set of primary keys (int only).
    Its string form is the values separated by '|'.
 */
public class ImmutableSortedIntSet 
    implements IntIterable, Immutable, 
    WireCompatible, Externalizable, Packable,
    DOMCustomRecreatable 
{
    
    private static final long serialVersionUID = SerialVersionHelper.getUID(ImmutableSortedIntSet.class);

    public static final ImmutableSortedIntSet EMPTY = new ImmutableSortedIntSet();
    
    /**
     * Can be longer than size after parsing or a bulk add, because duplicates are compacted in
     * place; only indexes below size hold members.
     */
    private int [] values = null;
    private int size = 0;
    /**
     * Cached hashCode result; 0 means not computed yet, and hashCode never caches 0 for a
     * non-empty set.
     */
    private int hash = 0;

    /**
     * Every with* method that builds a new result calls this factory, so a subclass can have them
     * return its own type.
     */
    protected ImmutableSortedIntSet newInstance() { return new ImmutableSortedIntSet(); }
    protected ImmutableSortedIntSet emptyInstance() { return EMPTY; }
        
    public static final char DELIM = '|';
    public String toString() {
        // Example: {1,5} gives "|1|5|"; the empty set gives an empty string, which the String
        // constructor maps back to an empty set.
        if (size == 0) return "";
        StringBuilder buffer = new StringBuilder();
        buffer.append(DELIM);
        for (int i = 0; i < size; ++i) {
            buffer.append(values[i]).append(DELIM);
        }
        return buffer.toString();
    }
    
    public ImmutableSortedIntSet() {
    }
    /**
     * A first pass counts delimiters to size the array, a second parses each segment, then the
     * values are sorted and deduplicated; leading and trailing '|' are optional. For "|3|1|3|",
     * end is 6 and two inner '|' give three slots, parsed as 3,1,3 and sorted to 1,3,3. size
     * becomes 2 while the array length stays 3. Any RuntimeException, such as
     * NumberFormatException on an empty segment, is rethrown with the input quoted.
     */
    public ImmutableSortedIntSet(String string) {
        try {
            int length = string.length();
            if (length > 0) { 
                char [] chars = string.toCharArray();
                int i = 0;
                if (chars[i] == DELIM) ++i;
                int size = 1;
                // end excludes a trailing delimiter, so it is neither counted nor read as an empty
                // last segment.
                int end = length - ((chars[length-1] == DELIM) ? 1 : 0);
                for (; i < end; ++i) if (chars[i] == DELIM) ++size;
                this.values = new int[size];
                size = 0;
                int last = (chars[0] == DELIM ? 1 : 0);
                for (i = last; i < end; ++i) {
                    if (chars[i] == DELIM) { 
                        int parsed = Integer.parseInt(new String(chars,last,i-last));
                        values[size++] = parsed;
                        last = i+1;
                    }
                }
                // The text after the last delimiter has no '|' following it, so it is parsed here.
                values[size++] = Integer.parseInt(new String(chars,last,end-last));
                Arrays.sort(values,0,size);
                this.size = removeDups(values,size);
            }
        } catch (RuntimeException x) {
            throw new RuntimeException("bad PK set: '"+string+"'",x);
        }
    }
    
    // We assume the list is sorted.
    private static int removeDups(int [] values, int size) { 
        int dst = 1;
        int src = dst;
        while ((src < size) && (values[src] != values[src-1])) ++src;
        dst = src++;
        while (src < size) {
            if (values[src] != values[src-1]) values[dst++] = values[src];
            ++src;
        }
        return dst;
    }
    
    public int size() {
        return size;
    }
    public boolean isEmpty() {
        return size == 0;
    }
    /**
     * Binary search over the live prefix; returns the index when found, else -1 minus the
     * insertion point. Example: in [2,5,9], find(6) narrows first to 2 and returns -3, meaning
     * insertion at 2.
     */
    private int find(int value) {
        int first = 0;
        int last = size;
        while (first < last) {
            int base = (first + last) / 2;
            int key  = values[base];
            if (key == value) return base;
            if (key < value) first = base+1;
            else last = base;
        }
        return -1-first;
    }
    public boolean contains(int value) {
        return find(value) >= 0;
    }
    
    public IntIterator iterator() { 
        return new IntIterator() {
            int i = 0;
            public boolean hasNext() {
                return i < size;
            }
            public int next() {
                if (hasNext() == false) throw new NoSuchElementException();
                return values[i++];
            }
            public void remove() {
                throw new UnsupportedOperationException("remove not supported for Immutable set");
            }
        };
    }
    
    /**
     * Decodes the insertion point from find and copies the elements before and after it around the
     * new value, so the result stays sorted; an existing value returns this.
     */
    public ImmutableSortedIntSet withAdd(int value) {
        int index = find(value);
        if (index >= 0) return this;
        index = -1-index;
        ImmutableSortedIntSet obj = newInstance();
        obj.values = new int[obj.size = (this.size+1)];
        if (index > 0) System.arraycopy(values,0,obj.values,0,index);
        obj.values[index] = value;
        if (index < this.size) {
            System.arraycopy(values,index,obj.values,index+1,this.size-index);
        }
        return obj;
    }

    public ImmutableSortedIntSet withAddAll(ImmutableSortedIntSet other) { 
        if (other.size == 0) return this;
        // When either side is empty the other set is returned as is, which works because neither
        // can change.
        if (this.size == 0) return other;
        return withAddAll(other.values);
    }
    public ImmutableSortedIntSet withAddAll(int [] values) { 
        return withAddAll(values,0,values.length);
    }
    /**
     * Concatenates the live values with the given range, sorts the whole array and compacts it.
     * The union cannot be smaller than this set, so an unchanged size means every added value was
     * already present, and this is returned.
     */
    public ImmutableSortedIntSet withAddAll(int [] values, int offset, int count) { 
        if (count == 0) return this;
        int [] other = new int[this.size + count];
        if (this.size > 0) System.arraycopy(this.values,0,other,0,this.size);
        System.arraycopy(values,offset,other,this.size,count);
        Arrays.sort(other);
        int otherSize = removeDups(other,other.length);
        if (otherSize == this.size) return this;
        ImmutableSortedIntSet obj = newInstance();
        obj.size = otherSize;
        obj.values = other;
        return obj;
    }
    
    /**
     * When the result becomes empty its values stay null; otherwise the two copies skip the
     * removed index.
     */
    public ImmutableSortedIntSet withRemove(int value) {
        int index = find(value);
        if (index < 0) return this;
        ImmutableSortedIntSet obj = newInstance();
        obj.size = this.size-1;
        if (obj.size > 0) {
            obj.values = new int[obj.size];
            if (index > 0) System.arraycopy(this.values,0,obj.values,0,index);
            if (index < this.size-1) System.arraycopy(this.values,index+1,obj.values,index,this.size-index-1);
        }
        return obj;
    }

    public ImmutableSortedIntSet withRemoveAll(ImmutableSortedIntSet other) { 
        if (other.size == 0) return this;
        return withRemoveAll(other.values);
    }
    /**
     * Marks each member matched by the given values, counting it once even if listed twice, then
     * copies unmarked members backwards. Example: {1,3,5} minus [3,3,7] marks index 1 once, giving
     * size 2 with 1,5.
     */
    public ImmutableSortedIntSet withRemoveAll(int [] values) {
        if (size == 0 || values.length == 0) return this;
        
        // Find all the indices in this set that need to be removed.
        // This is all indices that are found in the values to be removed.
        int indexCount = 0;
        boolean [] matches = new boolean[size];
        for (int i = values.length-1; i >= 0; --i) { 
            int index = find(values[i]);
            if ((index >= 0) && (matches[index] == false)) { 
                ++indexCount;
                matches[index] = true;
            }
        }
        if (indexCount == 0) return this;
        
        // Allocate a new object, and copy the values that are not in the 
        // matches.
        ImmutableSortedIntSet obj = newInstance();
        obj.size = size - indexCount;
        if (obj.size > 0) {
            obj.values = new int[obj.size];
            // Running from the end, dst reaches -1 just as the last of the obj.size survivors is
            // copied.
            for (int src = size - 1, dst = obj.size - 1; dst >= 0; --src)
                if (matches[src] == false) obj.values[dst--] = this.values[src];
        }
        return obj;
    }
    
    /**
     * Compares only the live prefixes, so arrays with spare slots still compare equal; subclass
     * instances also pass the instanceof test.
     */
    public boolean equals(Object other) {
        if (other instanceof ImmutableSortedIntSet == false) return false;
        ImmutableSortedIntSet that = (ImmutableSortedIntSet) other;
        if (this.size != that.size) return false;
        for (int i = size-1; i >= 0; --i) { 
            if (that.values[i] != this.values[i]) return false;
        }
        return true;
    }
    
    /**
     * Mixes at most the first 16 values, so sets differing only beyond them share a hash. A
     * computed 0 becomes 1 to keep 0 meaning uncached, while empty sets keep 0.
     */
    public int hashCode() {
        if ((hash == 0) && (size > 0)) {
            int len = 16;
            for (int i = 0; (i < len) && (i < this.size); ++i) {
                hash = ((hash * 137) ^ hash >>> 7) ^ values[i];
            }
            if (hash == 0) hash = 1;
        }
        return hash;
    }

    // --------------------------------------------------------------
    // Externalizable implementation.
    //
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { 
        // size comes from the array length, which is why writeExternal trims the array before
        // writing.
        this.values = (int []) IOUtil.readObject(in);
        this.size = (this.values == null) ? 0 : this.values.length;
        this.hash = 0;
    }
    /**
     * Trims spare slots so the written length equals size and writes null for an empty set; this
     * replaces this.values with the trimmed copy.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        if (this.size == 0) this.values = null;
        else if (this.values.length > this.size) {
            int [] newValues = new int[this.size];
            System.arraycopy(this.values,0,newValues,0,this.size);
            this.values = newValues;
        }
        IOUtil.writeObject(out,this.values);
    }
    
    // --------------------------------------------------------------
    // Packable implementation.
    //
    public Packer getPacker() {
        return PACKER;
    }
    
    public static class P extends AbstractPacker { 
        private static final int READ_CHUNK = 4096;

        /**
         * Reads size ints in chunks of at most READ_CHUNK. The array grows as data arrives, at
         * least doubling and capped at size, so a large declared size does not allocate everything
         * up front. Example: size 10000 starts at 4096, grows to 8192, then to 10000.
         */
        private static int [] readValues(PackedDataSource in, int size) throws IOException {
            int [] values = new int[Math.min(size, READ_CHUNK)];
            int filled = 0;
            while (filled < size) {
                int count = Math.min(size - filled, READ_CHUNK);
                if (filled + count > values.length) {
                    long grown = Math.max(filled + count, 2L * values.length);
                    values = Arrays.copyOf(values, (int) Math.min(size, grown));
                }
                int [] part = new int[count];
                in.readFully(part);
                System.arraycopy(part,0,values,filled,count);
                filled += count;
            }
            return values;
        }

        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            // -1 encodes a null set, matching writePacked; any other negative size is rejected.
            int size = in.readInt();
            if (size == -1) return null;
            if (size < 0) throw new IOException("bad PK set size: "+size);
            ImmutableSortedIntSet set = new ImmutableSortedIntSet();
            set.size = size;
            // The hash is taken from the stream, not recomputed; a written 0 just means hashCode
            // computes it later.
            set.hash = in.readInt();
            if (size > 0) {
                set.values = readValues(in, size);
            }
            return set;
        }
        public void writePacked(PackedDataSink out, Object obj) throws IOException {
            if (obj == null) { 
                out.writeInt(-1);
                return;
            }
            ImmutableSortedIntSet set = (ImmutableSortedIntSet) obj;
            int size = set.size;
            out.writeInt(size); 
            // Writes the cached hash as it stands, which is still 0 if hashCode was never called.
            out.writeInt(set.hash);
            // Only the live prefix is written, so spare array slots never reach the stream.
            if (size > 0) out.writeFully(set.values,0,size);
        }
    }
    
    public static final P PACKER = new P();
    
    // --------------------------------------------------------------
    // DOMCustomRecreatable implementation.
    //
    
    public String defaultElementName() {
        return null;
    }
    
    public void encodeToElement(DOMEncoder enc, Element element) {
        // decodeFromElement does not read this attribute; it rebuilds the set from the text alone.
        element.setAttribute("size",String.valueOf(this.size));
        if (size > 0) element.appendChild(enc.createTextNode(this.toString()));
    }
    
    public static ImmutableSortedIntSet decodeFromElement(DOMDecoder dec, Element element) {
        return new ImmutableSortedIntSet(dec.getChildTextValue(element));
    }

}
