package com.tallero.alloc;

import com.tallero.ctrpty.CounterpartyPK;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.HashMapPacker;
import com.sydatro.nio.MapPacker;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * A collection of rules which translate a total amount into allocations to a collection of accounts.
 * The rules are specified on a per-counterparty basis.
 */
public class AllocationStrategy implements Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(AllocationStrategy.class);


    /**
     * Associates each counterparty to an AllocationTemplate
     */
    private Map _allocationMap = new HashMap();

    /**
     * Packer for the allocation map.
     */
    private static final MapPacker MAP_PACKER =
            new HashMapPacker(CounterpartyPK.PACKER, false,
                    AllocationTemplate.PACKER, false);

    /**
     * Delimiter used to separate elements when parsing this type from a string.
     */
    public static final char ELEMENT_DELIM = '+';

    /**
     * Create a new empty instance of this type.
     */
    public AllocationStrategy() {
    }

    /**
    * Create a new instance of this type from a String.
    *
    * @param str string representation of allocation strategy.
    */
    public AllocationStrategy(String str) {
        if (str == null)
            throw new IllegalArgumentException("String is required");
        // Each '+'-separated token is one template. Empty tokens are skipped, so "" and "+" both
        // give zero tokens and are rejected.
        final StringTokenizer tok = new StringTokenizer(str, String.valueOf(ELEMENT_DELIM));
        if (tok.countTokens() == 0) {
            throw new IllegalArgumentException("At least one allocation template is required");
        }
        while (tok.hasMoreTokens()) {
            AllocationTemplate t = new AllocationTemplate(tok.nextToken());
            // put returns the template previously stored under the same counterparty. A non-null
            // result therefore means a duplicate counterparty, and construction fails.
            if (_allocationMap.put(t.getCounterparty(), t) != null)
                throw new IllegalArgumentException("Multiple allocation templates specified for " + t.getCounterparty());
        }
    }

    /**
     * Create a new instance of this type from the given allocation map.
     * @param allocationMap map from counterparty to AllocationTemplate
     */
    public AllocationStrategy(Map allocationMap){
        if (allocationMap == null)
            throw new IllegalArgumentException("Allocation template map is required");

        if (allocationMap.isEmpty())
            throw new IllegalArgumentException("Allocation template map cannot be empty");

        for(Iterator it = allocationMap.entrySet().iterator(); it.hasNext();){
            Map.Entry entry = (Map.Entry) it.next();
            // instanceof is false for null, so this check also rejects null keys and null values.
            if (!(entry.getKey() instanceof CounterpartyPK))
                throw new IllegalArgumentException("Allocation template map keys should be non-null CounterpartyPK instances");
            if (!(entry.getValue() instanceof AllocationTemplate))
                throw new IllegalArgumentException("Allocation template map values should be non-null AllocationTemplate instances");
            // Entries are copied into this object's own map, so later changes to the caller's map
            // are not seen here.
            _allocationMap.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Return the AllocationTemplate for the given counterparty.
     *
     * @param cParty counterparty whose allocation template is to be returned.
     */
    public AllocationTemplate getAllocationTemplate(CounterpartyPK cParty) {
        // Returns null when no template is registered for the counterparty.
        return (AllocationTemplate) _allocationMap.get(cParty);
    }

    /**
     * Returns an immutable map where the keys represents counterparties, and the values represent allocation templates
     * which define how amounts for that counterparty will be distributed among accounts.
     */
    public Map getAllocationMap() {
        // This is a read-only view of the internal map. Changes through it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(_allocationMap);
    }


    /**
     * Serialization routine.
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // The whole map is replaced by whatever was written by writeExternal.
        _allocationMap = (Map) IOUtil.readObject(in);
    }

    /**
     * Serialization routine.
     */
    public void writeExternal(ObjectOutput out)
            throws IOException {
        IOUtil.writeObject(out, _allocationMap);
    }

    /**
     * Packer.
     */
    public Packer getPacker() {
        return PACKER;
    }

    /**
     * Packer.
     */
    public static final P PACKER = new P();

    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource in)
                throws IOException, ClassNotFoundException {
            return readPackedImpl(in);
        }

        public void writePacked(PackedDataSink out, Object obj)
                throws IOException {
            writePackedImpl(out, (AllocationStrategy) obj);
        }
    }

    /**
     * Packing routine.
     */
    private static AllocationStrategy readPackedImpl(PackedDataSource in)
            throws IOException, ClassNotFoundException {
        // The presence flag comes first; the map follows only when the flag is true.
        if (in.readBoolean()) {
            final AllocationStrategy allocationStrategy = new AllocationStrategy();
            allocationStrategy._allocationMap = (Map) MAP_PACKER.readPacked(in);
            return allocationStrategy;
        } else {
            return null;
        }
    }

    /**
     * Packing routine.
     */
    private static void writePackedImpl(PackedDataSink out, AllocationStrategy allocationStrategy)
            throws IOException {
        if (allocationStrategy == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            MAP_PACKER.writePacked(out, allocationStrategy._allocationMap);
        }
    }

    /**
     * Determines whether this object is equal to the <code>obj</code> given.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AllocationStrategy))
            return false;
        final AllocationStrategy that = (AllocationStrategy) obj;
        // Map equality ignores iteration order, so strategies built in different orders still
        // compare equal.
        return (this._allocationMap.equals(that._allocationMap));
    }

    public int hashCode() {
        return _allocationMap.hashCode();
    }

    public String toString() {
        // The capacity is only a sizing estimate per template.
        final StringBuilder sb = new StringBuilder(43 * _allocationMap.size());
        // HashMap iteration order is unspecified, so equal strategies can print their templates in
        // different orders. Each template ends with '+', which the string constructor skips when
        // parsing.
        for (Iterator i = _allocationMap.values().iterator(); i.hasNext();) {
            final AllocationTemplate v = (AllocationTemplate)i.next();
            sb.append(v).append(ELEMENT_DELIM);
        }
        return sb.toString();
    }

    // DOM Encodable implementation

    /**
     * Return the element name used when encoding this type.
     */
    public String defaultElementName() {
        return null;
    }

    /**
     * Encode this object to an element with the given DOM encoder.
     */
    public void encodeToElement(DOMEncoder encoder, Element element) {
        element.appendChild(encoder.encode("allocationMap", Map.class, _allocationMap));
    }

    /**
     * Recreate an instance of this type from a DOM element using the supplied decoder.
     */
    public static AllocationStrategy decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList eList) {
        final Map allocationMap = (Map) decoder.decode(eList.remove("allocationMap"), Map.class);
        // The decoded map goes through the map constructor, so an empty map or wrong key or value
        // types throw IllegalArgumentException.
        return new AllocationStrategy(allocationMap);
    }

}
