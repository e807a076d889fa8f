/*
 * Stores a read-only String-to-String map in one of two forms: an ImmutableHashMap, or the text
 * that java.util.Properties reads and writes. Whichever form is missing is built lazily on first
 * need. map() parses the text through properties() when the map is absent, and toString() stores
 * the map through properties() when the text is absent. All Map reads go through map(), mutators
 * throw, and the with* methods wrap a changed map in a new instance. Serialization, XML and
 * packing carry only the text, so a receiver rebuilds the map on its first lookup.
 */
package com.sydatro.map;

import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Provides an Immutable, packable, properties map, held either as an
 * ImmutableHashMap or as its java.util.Properties string form.
 */
public class ImmutableProperties
    implements Map<String,String>, Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable 
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(ImmutableProperties.class);

    /**
     * Has a return type but always throws, so callers write throw disallow(...) and satisfy the
     * compiler in non-void methods.
     */
    static private UnsupportedOperationException disallow(String name) {
        throw new UnsupportedOperationException(name+" not supported on ImmutableProperties");
    }
    
    /**
     * The singleton empty properties. 
     */
    public static final ImmutableProperties EMPTY = new ImmutableProperties();
    
    /**
     * Constructs an empty properties collection.
     */
    public ImmutableProperties() {
        // Both forms are set, so neither lazy path ever runs for an empty instance.
        _stringForm = "";
        _map = ImmutableHashMap.empty();
    }
    public ImmutableProperties(Map<String,String> map) {
        // An ImmutableHashMap is kept as the same instance; _stringForm stays null until toString
        // builds it.
        if (map instanceof ImmutableHashMap) _map = (ImmutableHashMap) map;
        else {
            if (map.isEmpty()) { 
                _stringForm = "";
                _map = ImmutableHashMap.empty();
            } else {
                // Other non-empty maps go through the ImmutableHashMap constructor, leaving the
                // text form null.
                _map = new ImmutableHashMap<String,String>(map);
            }
        }
    }
    public ImmutableProperties(String string) {
        _stringForm = string;
        // A non-empty string leaves _map null, so parsing waits until map() is first called, and
        // any load failure surfaces at that first lookup rather than here.
        if (string.length() == 0) _map = ImmutableHashMap.empty();
    }
    
    /**
     * Builds the map once by adding each entry of properties() with withPut, starting from the
     * empty map, then caches it; later calls return the cached map.
     */
    private ImmutableHashMap<String,String> map() {
        if (_map == null) {
            ImmutableHashMap<String,String> hm = ImmutableHashMap.empty();
            for (Map.Entry<Object,Object> entry : properties().entrySet()) { 
                hm = hm.withPut((String) entry.getKey(), (String) entry.getValue());
            }
            _map = hm;
        }
        return _map;
    }
    
    /**
     * Returns a fresh Properties from whichever form is present, preferring the map; with only
     * text it loads _stringForm's bytes, and an IOException becomes an IllegalArgumentException.
     */
    private Properties properties() { 
        Properties props = new Properties();
        if (_map != null) { 
            for (Map.Entry<String,String> entry : _map.entrySet()) { 
                props.setProperty(entry.getKey(), entry.getValue());
            }
        } else { 
            try { 
                props.load(new ByteArrayInputStream(_stringForm.getBytes()));
            } catch (IOException x) { 
                throw new IllegalArgumentException(x);
            }
        }
        return props;
    }
    
    private ImmutableHashMap<String,String> _map;
    private String _stringForm;
    
    /**
     * Builds and caches the text once by storing properties() with the comment "fmt=1.0".
     * Properties.store also writes a timestamp comment line, so equal maps built separately can
     * yield different strings.
     */
    public String toString() { 
        if (_stringForm == null) { 
            ByteArrayOutputStream stream = new ByteArrayOutputStream(4000);
            try { 
                properties().store(stream, "fmt=1.0");
            } catch (IOException x) { 
                throw new RuntimeException(x);
            }
            _stringForm = stream.toString();
            
        }
        return _stringForm;
    }
    
    // --------------------------------------------------------
    // Map implementation.
    
    public int size() {
        return map().size();
    }
    public boolean isEmpty() {
        return map().isEmpty();
    }
    public boolean containsKey(Object key) {
        return map().containsKey(key);
    }
    public boolean containsValue(Object value) {
        return map().containsValue(value);
    }
    public String get(Object key) {
        return map().get(key);
    }
    public String get(String key, String defaultValue) {
        return map().get(key,defaultValue);
    }
    public String put(String key, String value) {
        throw disallow("put");
    }
    public String remove(Object key) {
        throw disallow("put");
    }
    public void putAll(Map<? extends String,? extends String> t) {
        throw disallow("put");
    }
    public void clear() {
        throw disallow("put");
    }
    public Set<String> keySet() {
        return map().keySet();
    }
    public Collection<String> values() {
        return map().values();
    }
    public Set<Map.Entry<String,String>> entrySet() {
        return map().entrySet();
    }
    /**
     * Identity short-cuts; otherwise the result is whatever the cached map's equals gives for o.
     */
    public boolean equals(Object o) {
        return o == this || map().equals(o);
    }
    public int hashCode() {
        return map().hashCode();
    }

    /**
     * When the map's withPut returns the same instance, this is returned instead of a new wrapper,
     * so a no-op put allocates nothing here.
     */
    public ImmutableProperties withPut(String key, String value) {
        ImmutableHashMap<String,String> map = map();
        ImmutableHashMap<String,String> map2 = map.withPut(key,value);
        return (map == map2) ? this : new ImmutableProperties(map2);
    }
    public ImmutableProperties withRemove(String key) {
        ImmutableHashMap<String,String> map = map();
        ImmutableHashMap<String,String> map2 = map.withRemove(key);
        return (map == map2) ? this : new ImmutableProperties(map2);    
    }
    /**
     * Stores the decimal text of the int, e.g. 42 becomes "42", which getIntProperty can read
     * back.
     */
    public ImmutableProperties withPutInt(String key, int value) {
        return withPut(key,String.valueOf(value));
    }
    public ImmutableProperties withPutBoolean(String key, boolean value) {
        return withPut(key,String.valueOf(value));
    }
    
    public String getProperty(String key) {
        return get(key);
    }
    public String getProperty(String key, String def) {
        String value = get(key);    
        return value == null ? def : value;
    }
    /**
     * A present but non-numeric value makes Integer.parseInt throw NumberFormatException instead
     * of returning def.
     */
    public int getIntProperty(String key, int def) {
        String value = get(key);
        return value == null ? def : Integer.parseInt(value);
    }
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; any other present value,
     * such as "yes", gives false, not def.
     */
    public boolean getBooleanProperty(String key, boolean def) {
        String value = get(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }
    public DecimalValue getDecimalValueProperty(String key, DecimalValue def) {
        String value = get(key);
        return value == null ? def : DecimalValue.parseDecimalValue(value);
    }

    // -----------------------------------------------------------
    // Externalizable implementation.
    //
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes only the text form, building it through toString if needed.
        IOUtil.writePackedString(out,toString());
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A non-empty string clears _map so map() reparses it later; an empty one gets the shared
        // empty map, as the constructors do.
        _stringForm = IOUtil.readPackedString(in);
        if (_stringForm.length() == 0) _map = ImmutableHashMap.empty();
        else _map = null; 
    }
    
    // -----------------------------------------------------------
    // DOMCustomRecreatable implementation.
    //
    
    public String defaultElementName() {
        return null;
    }
    
    public void encodeToElement(DOMEncoder enc, Element parent) {
        // Writes the text form as the element's text child; decodeFromElement reads it back
        // through the String constructor.
        parent.appendChild(enc.createTextNode(toString()));
    }
    public static ImmutableProperties decodeFromElement(DOMDecoder dec, Element parent) {
        return new ImmutableProperties(dec.getChildTextValue(parent));
    }
    
    // -----------------------------------------------------------
    // Packable implementation.
    //
    public Packer getPacker() {
        return PACKER;
    }
    
    /**
     * Packs an instance as its text through StringPacker; null is written as null and read back as
     * null.
     */
    public static class P extends AbstractPacker { 
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            String string = (String) StringPacker.INSTANCE.readPacked(in);
            return string == null ? null : new ImmutableProperties(string);
        }
        public void writePacked(PackedDataSink out, Object value) throws IOException {
            StringPacker.INSTANCE.writePacked(out,value == null ? null : value.toString());
        }
    }
    
    public static final P PACKER = new P();

}
