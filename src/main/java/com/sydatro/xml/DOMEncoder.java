package com.sydatro.xml;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
import com.sydatro.util.ReflectUtil;
import com.sydatro.util.StringUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.Subject;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A simple Java to XML encoder. Instances aren't necessary for simple encoding, just use
 * {@link #encodeToDocument(Object)}, which creates an encoder per call.
 */
@SuppressWarnings({"unchecked", "deprecation", "PMD.UseVarargs"})
public class DOMEncoder implements DOMNodeFactory {
    /** Attribute name referring back to an element that carries a {@link #NAME_ATTR}. */
    public static final String REF_ATTR = "ref";
    /** Attribute name naming an element as a back-link target. */
    public static final String NAME_ATTR = "name";
    /** Attribute name indicating the correct class name. */
    public static final String CLASS_NAME_ATTR = "class";
    /** Attribute name indicating class path references. */
    public static final String CLASSPATH_ATTR = "classpath";
    /** Attribute name indicating a null object reference. */
    public static final String ISNULL_ATTR = "isnull";
    /** Attribute name marking a URL-encoded value. */
    public static final String URL_ENCODED_ATTR = "urlencoded";

    /** Attribute name for the key of a scalar map entry. */
    public static final String MAP_KEY_ATTR = "key";

    /** Legacy attribute name for the key of a map entry. */
    public static final String MAP_LEGACY_KEY_ATTR = "id";

    /** Element name for a map entry. */
    public static final String MAP_ENTRY_ELEMENT = "entry";
    /** The name of an object-valued map entry key. */
    public static final String MAP_KEY_ELEMENT = "key";
    /** The name of an object-valued map entry value. */
    public static final String MAP_VALUE_ELEMENT = "value";

    /** The attribute name holding an array index. */
    public static final String ARRAY_INDEX_ATTR = "index";
    /** The attribute name holding an array length. */
    public static final String ARRAY_LENGTH_ATTR = "length";

    /** The attribute name holding the length of a collection. */
    public static final String COLLECTION_SIZE_ATTR = "size";
    /** The element name of a collection item. */
    public static final String COLLECTION_ITEM_ELEMENT = "item";

    /** Primitive types keyed by their wrapper classes. */
    static final Map<Class, Class> PRIMITIVE_BY_WRAPPER = new HashMap<>();

    // Keyed by identity, not equals(), so only the very same instance becomes a back-link. This
    // map is per encoder; child encoders start with an empty one.
    private final Document _document;
    private final DOMNodeFactory _nodeFactory;
    private final ClassNameObfuscator _obfuscator;
    private final IdentityHashMap<Object, Element> _entityByEncodedObject;
    // Shared with child encoders, so back-link names stay unique across the whole document. The
    // int[] is a mutable counter per base name.
    private final Map<String, int[]> _refsByTagName;
    // Every back-link name emitted so far, with its object. It is shared with child encoders and
    // used to catch duplicate names and custom encoders that set the name attribute.
    private final Map<String, Object> _encodedObjectByNameAttrValue;

    static {
        PRIMITIVE_BY_WRAPPER.put(Byte.class, byte.class);
        PRIMITIVE_BY_WRAPPER.put(Short.class, short.class);
        PRIMITIVE_BY_WRAPPER.put(Integer.class, int.class);
        PRIMITIVE_BY_WRAPPER.put(Long.class, long.class);
        PRIMITIVE_BY_WRAPPER.put(Float.class, float.class);
        PRIMITIVE_BY_WRAPPER.put(Double.class, double.class);
        PRIMITIVE_BY_WRAPPER.put(Boolean.class, boolean.class);
        PRIMITIVE_BY_WRAPPER.put(Character.class, char.class);
    }

    /**
     * Callback to customize class names at encoding time.
     */
    public interface ClassNameObfuscator {
        /**
         * Callback to customize class names at encoding time.
         * @param className The real one.
         * @return An equivalent name to print in the XML, typically the same unless there is some customization.
         */
        String obfuscate(String className);
        /**
         * Reverses {@link #obfuscate(String)}.
         * @param className The class name pulled from the XML.
         * @return The corresponding real one.
         */
        String unobfuscate(String className);
    }

    /**
     * Utility to encode an Object to a filled in Document.
     * @param o what to print. The root element will be named for o's type.
     * @return what can be made into a file.
     */
    public static Document encodeToDocument(Object o) {
        return encodeToDocument(null, Object.class, o);
    }

    /**
     * Utility to encode an Object of known type to a filled in Document.
     * @param name The root name.
     * @param decl What type to advertise for that root element.
     * @param value What to encode (in the {@link #encode(String, Class, Object)} sense).
     * @return what can be made into a file.
     */
    public static Document encodeToDocument(String name, Class decl, Object value) {
        return encodeToDocument(XMLUtil.newDocument(), name, decl, value);
    }

    /**
     * Utility to encode an Object of known type to a caller-supplied Document.
     * @param doc What to scribble in.
     * @param name The root name.
     * @param decl What type to advertise for that root element.
     * @param value What to encode (in the {@link #encode(String, Class, Object)} sense).
     * @return what can be made into a file.
     */
    public static Document encodeToDocument(Document doc, String name, Class decl, Object value) {
        // A Document takes only one element child, so doc must not already have a root.
        doc.appendChild(new DOMEncoder(doc).encode(name, decl, value));
        return doc;
    }

    public DOMEncoder(Document doc) {
        this(doc, null, null, null);
    }

    public DOMEncoder(Document doc, ClassNameObfuscator obf) {
        this(doc, null, null, obf);
    }

    public DOMEncoder(DOMNodeFactory nodeFac) {
        this(null, nodeFac, null, null);
    }

    public DOMEncoder(DOMNodeFactory nodeFac, ClassNameObfuscator obf) {
        this(null, nodeFac, null, obf);
    }

    // One of doc and nodeFac must be non-null or node creation throws NullPointerException; doc
    // wins when both are given.
    private DOMEncoder(Document doc, DOMNodeFactory nodeFac, DOMEncoder p, ClassNameObfuscator obf) {
        _document = doc;
        _nodeFactory = nodeFac;
        _obfuscator = obf;
        _entityByEncodedObject = new IdentityHashMap();
        _refsByTagName = p != null ? p._refsByTagName : new HashMap();
        _encodedObjectByNameAttrValue = p != null ? p._encodedObjectByNameAttrValue : new HashMap();
    }

    // The child shares name bookkeeping with this encoder but not the identity map, so objects it
    // encodes never back-link to ones this encoder saw.
    public DOMEncoder newChildEncoder() {
        return new DOMEncoder(_document, _nodeFactory, this, _obfuscator);
    }

    // The default keeps array items, collection items and map values in this encoder, so repeats
    // inside them become back-links.
    protected DOMEncoder getChildEncoder(Object parent) {
        return this;
    }

    public Element createElement(String name) throws DOMException {
        return _document != null ? _document.createElement(name) : _nodeFactory.createElement(name);
    }

    public Text createTextNode(String data) {
        return _document != null ? _document.createTextNode(data) : _nodeFactory.createTextNode(data);
    }

    public Comment createComment(String data) {
        return _document != null ? _document.createComment(data) : _nodeFactory.createComment(data);
    }

    public Attr createAttribute(String name) throws DOMException {
        return _document != null ? _document.createAttribute(name) : _nodeFactory.createAttribute(name);
    }

    /**
     * Derives a name for the tag element from value.
     * @param value What somebody wants to print for real, may be {@code null}.
     * @return lowercase the short class name or something.
     */
    public static String getDefaultName(Object value) {
        if (value == null) {
            return "object";
        }

        // Worked example: "URLThing[]" loses "[]", then its first three letters are lowercased,
        // giving "urlThing".
        final StringBuilder buf = new StringBuilder(StringUtil.getShortClassName(value.getClass()));
        final int ai = buf.indexOf("["); // truncate any [...] suffix
        if (ai > 0) {
            buf.delete(ai, buf.length());
        }

        // Keep only the last dot-separated segment that doesn't start with a digit.
        for (int di; (di = buf.lastIndexOf(".")) > 0; ) {
            if (!Character.isDigit(buf.charAt(di + 1))) {
                buf.delete(0, di + 1);
                break;
            }
            buf.setLength(di);
        }

        // Lowercases only the leading run of capitals, stopping once the letter two ahead is
        // lowercase. "ABC" becomes "abc", "Inner" becomes "inner".
        for (int ii = 0; ii < buf.length(); ++ii) {
            buf.setCharAt(ii, Character.toLowerCase(buf.charAt(ii)));
            if (ii + 2 < buf.length() && Character.isLowerCase(buf.charAt(ii + 2))) {
                break;
            }
        }
        return buf.toString();
    }

    public Element encode(Object o) {
        return encode(null, Object.class, o);
    }

    public Element encode(String name, Object o) {
        return encode(name, Object.class, o);
    }

    public Element encode(String name, Class decl, Object o) {
        if (name == null) {
            // We'd rather they pass something specific, but in case they can't...
            if (o instanceof DOMCustomPrintable) {
                name = ((DOMCustomPrintable) o).defaultElementName();
            }
            if (name == null) {
                name = getDefaultName(o);
            }
        }
        if (decl == null) {
            // With no declared type, the runtime class is declared, so no class attribute is
            // written for the root.
            decl = o == null ? Object.class : o.getClass();
        }

        // Indulge common type mix...
        if (o instanceof String && decl == Object.class) {
            decl = String.class;
        }

        // The class a decoder would guess for the declared type; used to decide whether a class attribute is needed.
        final Class tagClass = DOMDecoder.guessImplementationClass(decl);

        final Element elem = createElement(name);

        // Null is never back-linked; each null gets its own isnull element.
        if (o != null) {
            Element backLink = _entityByEncodedObject.get(o);
            // First sighting: remember the element. The name attribute is only added to it if the
            // object recurs, so unreferenced elements stay unnamed.
            if (backLink == null) {
                // Remember the element so repeated (identical) objects are encoded as back-links.
                if (isEligibleForBackLink(o)) {
                    _entityByEncodedObject.put(o, elem);
                }
            } else {
                final String backLinkName;
                final Attr backLinkAttr = backLink.getAttributeNode(NAME_ATTR);
                // Third and later sightings reuse the name given at the second.
                if (backLinkAttr != null) {
                    backLinkName = backLinkAttr.getValue();
                } else {
                    // Worked example: default "string" with earlier text "stringRed" shares 6
                    // letters, leaving the suffix "Red", so the name is "string_Red".
                    String defaultName = getDefaultName(o);

                    // If the earlier element holds just text, its text may lend a distinguishing suffix to the name.
                    if (backLink.getChildNodes().getLength() == 1
                            && backLink.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE) {

                        final String label = backLink.getChildNodes().item(0).getNodeValue();
                        // Skip the prefix the label shares with the default name.
                        int li = 0;
                        while(li < defaultName.length() && li < label.length()
                                && Character.toLowerCase(defaultName.charAt(li)) == Character.toLowerCase(label.charAt(li))) {
                            ++li;
                        }
                        // A label "urlA" against the default "url" keeps li = 0, so the suffix is
                        // the whole "urlA".
                        if (li <= 3) {
                            li = 0; // 3 or less wouldn't help.
                        }
                        // The suffix must be 1 to 16 letters, digits or characters of "-.,;:".
                        boolean labelWorthy = label.length() - li > 0 && label.length() - li <= 16;
                        for (int ci = label.length() - 1; ci >= li && labelWorthy; --ci) {
                            final char ch = label.charAt(ci);
                            labelWorthy = Character.isLetterOrDigit(ch) || "-.,;:".indexOf(ch) >= 0;
                        }

                        if (labelWorthy) {
                            // Colons become underscores. A suffix starting with '-', '.', ',' or
                            // ';' is appended with no separator.
                            String suffix = label.substring(li).replace(':', '_');
                            if (Character.isLetterOrDigit(suffix.charAt(0))) {
                                suffix = '_' + suffix;
                            }
                            defaultName = defaultName + suffix;
                        }
                    }

                    // The first name for a base is plain, e.g. "point"; later ones are "point_2",
                    // "point_3" and so on.
                    int[] i = _refsByTagName.get(defaultName);
                    if (i == null) {
                        i = new int[] {0};
                        _refsByTagName.put(defaultName, i);
                    }
                    String candidate;
                    do {
                        candidate = ++i[0] == 1 ? defaultName : defaultName + "_" + i[0];
                    } while (_encodedObjectByNameAttrValue.containsKey(candidate));
                    backLinkName = candidate;

                    // Note a custom encoder can override this later, so we do need to hang onto
                    // references to encoded assets to catch persistent conflicts.
                    backLink.setAttribute(NAME_ATTR, backLinkName);
                    // A label-derived name can equal a counter-derived one, e.g. "string" + "_2".
                    // The loop above skips names already taken, so no two targets share one name.
                    if (_encodedObjectByNameAttrValue.put(backLinkName, o) != null) {
                        throw new RuntimeException("back-link name '" + backLinkName + "' emitted twice");
                    }
                }

                // A back-link element carries only the ref and returns early, with no content and
                // no class attribute.
                elem.setAttribute(REF_ATTR, backLinkName);
                return elem;
            }
        }

        if (o instanceof DOMCustomPrintable) {
            ((DOMCustomPrintable) o).encodeToElement(this, elem);

            // Looks up the decoder's factory method for the class a decoder would see: the custom
            // class attribute if present, else the runtime class. The result is discarded.
            if (o instanceof DOMCustomCreatable) {
                final Attr classAttr = elem.getAttributeNode(CLASS_NAME_ATTR);
                DOMDecoder.getFactoryMethod(classAttr == null ? o.getClass().getName() : unobfuscate(classAttr.getValue()));
            }

            // Custom encoders must leave the back-link attributes alone.
            final Attr namedAttr = elem.getAttributeNode(NAME_ATTR);
            // A name can only be here legitimately when o was referenced from inside its own
            // custom encoding. Then DOMEncoder itself registered that name for o.
            if (namedAttr != null && _encodedObjectByNameAttrValue.get(namedAttr.getValue()) != o) {
                throw new RuntimeException(
                        "custom encoder for " + o.getClass()
                        + " specified a value for the '" + NAME_ATTR
                        + "' attribute but DOMEncoder needs it for back-links");
            }

            final Attr isNullAttr = elem.getAttributeNode(ISNULL_ATTR);
            if (isNullAttr != null) {
                final String nilString = isNullAttr.getValue();
                // o is non-null on this path, so only "false" is consistent.
                if (!nilString.equals("false")) {
                    throw new RuntimeException(
                            "custom encoder for " + o.getClass()
                            + " specified an illogical value for the '" + ISNULL_ATTR + "' attribute");
                }
            }

            final Attr backLink = elem.getAttributeNode(REF_ATTR);
            if (backLink != null) {
                throw new RuntimeException(
                        "custom encoder for " + o.getClass()
                        + " used the '" + REF_ATTR
                        + "' attribute but DOMEncoder needs it for back-links");
            }
        } else if (o instanceof DOMPrintable) {
            encodeAsJavaBean(elem, o);
        } else if (o == null) {
            // Null elements never get a class attribute, since that step below requires a non-null
            // o.
            elem.setAttribute("isnull", "true");
        } else {
            String s;
            // Order matters. String forms come first, so byte[] becomes one base64 text rather
            // than one element per byte. Subject must precede Serializable because Subject is
            // Serializable. Serializable is last since arrays, collections and maps often are too.
            if ((s = encodeAsString(o)) != null) {
                elem.appendChild(createTextNode(s));
            } else if (o.getClass().isArray()) {
                final Class type = o.getClass().getComponentType();
                final int length = Array.getLength(o);
                elem.setAttribute(ARRAY_LENGTH_ATTR, String.valueOf(length));
                for (int ii = 0; ii < length; ++ii) {
                    final Object item = Array.get(o, ii);
                    // Items declare the component type, so a class attribute appears only for
                    // items of another class. The index is set even on back-link elements.
                    final Element childElem = getChildEncoder(o).encode(null, type, item);
                    childElem.setAttribute(ARRAY_INDEX_ATTR, String.valueOf(ii));
                    elem.appendChild(childElem);
                }
            } else if (o instanceof Collection) {
                final Collection c = (Collection) o;
                // The size is written before the items. Items declare Object and are all named
                // "item".
                elem.setAttribute(COLLECTION_SIZE_ATTR, String.valueOf(c.size()));
                for (Object item : (Collection<Object>) c) {
                    elem.appendChild(getChildEncoder(o).encode(COLLECTION_ITEM_ELEMENT, item));
                }
            } else if (o instanceof Map) {
                encodeMapEntries(elem, (Map<Object, Object>) o);
            } else if (o instanceof Subject) {
                // Encoded with this encoder itself, not a child encoder.
                final Subject s2 = (Subject) o;
                elem.appendChild(encodeBoolean("readOnly", s2.isReadOnly()));
                elem.appendChild(encode("principals", null, s2.getPrincipals()));
                elem.appendChild(encode("publicCredentials", null, s2.getPublicCredentials()));
                elem.appendChild(encode("privateCredentials", null, s2.getPrivateCredentials()));
            } else if (o instanceof Serializable) {
                final byte[] data;
                try {
                    data = IOUtil.serialize(o);
                } catch (IOException e) {
                    throw new IllegalArgumentException("unable to serialize " + o.getClass() + " for DOMEncoder", e);
                }
                // The serialized bytes go through the byte[] string form, i.e. base64.
                elem.appendChild(createTextNode(encodeAsString(data)));
            } else {
                throw new IllegalArgumentException("unable to encode " + o.getClass() + " instance for DOMEncoder");
            }
        }

        final Attr attr = elem.getAttributeNode(CLASS_NAME_ATTR);
        if (attr != null) {
            // Drop a custom encoder's class attribute when the guessed class already satisfies it.
            try {
                // The attribute is dropped when the class a decoder would guess already is, or
                // extends, the named class.
                if (ReflectUtil.getClassForName(unobfuscate(attr.getValue())).isAssignableFrom(tagClass)) {
                    elem.removeAttribute(CLASS_NAME_ATTR);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(
                        "custom encoder specified a class of " + attr.getValue()
                        + ", unable to locate", e);
            }
        } else if (o != null) {
            final Class oc;
            // A TimeZone is written by its ID, so it advertises TimeZone instead of its runtime
            // subclass.
            if (o instanceof TimeZone) {
                oc = TimeZone.class;
            } else {
                oc = o.getClass();
            }
            // If guessing the class gets the same answer, don't emit redundancy in the form of a class name.
            final boolean write;
            if (tagClass == oc) {
                write = false;
            } else {
                // E.g. declared int with an Integer value: the wrapper matches the primitive, so
                // no attribute is needed.
                if (tagClass == PRIMITIVE_BY_WRAPPER.get(oc)) {
                    write = false;
                } else {
                    write = true;
                }
            }

            if (write) {
                // Arrays are written as the element class name followed by one "[]" per dimension.
                String className = "";
                Class cll = oc;
                for (; cll.isArray(); cll = cll.getComponentType()) {
                    className += "[]";
                }
                className = cll.getName() + className;
                elem.setAttribute(CLASS_NAME_ATTR, obfuscate(className));
            }
        }
        return elem;
    }

    private String obfuscate(String className) {
        return _obfuscator == null ? className : _obfuscator.obfuscate(className);
    }

    private String unobfuscate(String className) {
        return _obfuscator == null ? className : _obfuscator.unobfuscate(className);
    }

    // Wrappers, Currency, Day and AbstractPrimaryKey are written in full at every occurrence.
    // Strings and other objects can become back-links.
    protected boolean isEligibleForBackLink(Object o) {
        return !PRIMITIVE_BY_WRAPPER.containsKey(o.getClass()) && !(o instanceof Currency) && !(o instanceof Day)
                && !(o instanceof AbstractPrimaryKey);
    }

    public void encodeAsJavaBean(Element beanElem, Object o) {
        BeanEncoderDecoder.get(o.getClass()).encode(this, beanElem, o);
    }

    /**
     * Append the property values of <var>o</var> to <var>e</var> as bean properties of <var>decl</var>.
     * @param e What to append property elements to.
     * @param o Object to print out.
     * @param decl What declares the interface we care about.
     */
    public void encodeAsJavaBean(Element e, Object o, Class decl) {
        BeanEncoderDecoder.get(decl).encode(this, e, o);
    }

    /**
     * Encode a single JavaBean property, by name, according to the specified class.
     * @param decl The Class whose bean properties you are re-enacting.
     * @param property The name of the property.
     * @param val i.e. what to encode as the named property.
     * @return The element for the property.
     */
    public Element encodeBeanProperty(Class decl, String property, Object val) {
        return BeanEncoderDecoder.get(decl).encodeProperty(this, property, val);
    }

    /**
     * Encode the key-value pairs of a map as per-entry XML format.
     * @param list A map element to receive the entry elements.
     * @param map The data to encode.
     */
    public <K, V> void encodeMapEntries(Element list, Map<K, V> map) {
        // Only keys of exactly class String use the compact form: the value's element with a key
        // attribute, named after the value. Null keys, String subclasses and other keys get entry
        // elements with key and value children.
        list.setAttribute(COLLECTION_SIZE_ATTR, String.valueOf(map.size()));
        for (Map.Entry entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getKey().getClass() != String.class) { // null or non-String keys
                final Element mapEntry = createElement(MAP_ENTRY_ELEMENT);
                // The key uses this encoder directly and the value uses the child encoder, so only
                // values follow getChildEncoder overrides.
                mapEntry.appendChild(encode(MAP_KEY_ELEMENT, entry.getKey()));
                mapEntry.appendChild(getChildEncoder(map).encode(MAP_VALUE_ELEMENT, entry.getValue()));
                list.appendChild(mapEntry);
            } else {
                final Element scalarItem = getChildEncoder(map).encode(entry.getValue());
                scalarItem.setAttribute(MAP_KEY_ATTR, (String) entry.getKey());
                list.appendChild(scalarItem);
            }
        }
    }

    /**
     * Generate the single line equivalent for a simple object. The results are the same as {@link #encode} gives for primitive types.
     * @param o The object to generate a single line string from. Strings, the simple types listed in {@link #PRIMITIVE_BY_WRAPPER},
     * byte arrays, awt Point, Rectangle and Dimension. Also {@link Date}, {@link java.util.TimeZone}, {@link java.net.URL} and {@link java.net.InetAddress}.
     * @return The single line string, or {@code null} if the object has no single line form.
     */
    protected String encodeAsString(Object o) {
        // o must be non-null; a null reaches o.getClass() below.
        if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Character) {
            final char ch = ((Character) o).charValue();
            // Codes below 32 become caret notation: '\n' (10) gives 10 + 64 = 74, so "^J", and 0
            // gives "^@".
            return ch < 32 ? '^' + String.valueOf((char) (ch + 64)) : String.valueOf(ch);
        } else if (PRIMITIVE_BY_WRAPPER.containsKey(o.getClass())) {
            return o.toString();
        } else if (o instanceof byte[]) {
            return IOUtil.encodeBase64Data((byte[]) o, true);
        } else if (o instanceof Point) {
            final Point pt = (Point) o;
            // E.g. Point(3, 4) gives "3,4"; Rectangle(1, 2, 30, 40) gives "1,2,30,40".
            return String.valueOf(pt.x) + ',' + pt.y;
        } else if (o instanceof Dimension) {
            final Dimension d = (Dimension) o;
            return String.valueOf(d.width) + ',' + d.height;
        } else if (o instanceof Rectangle) {
            final Rectangle r = (Rectangle) o;
            return String.valueOf(r.x) + ',' + r.y + ',' + r.width + ',' + r.height;
        } else if (o instanceof java.util.Date) {
            return StringUtil.milliToISOString(((Date) o).getTime());
        } else if (o instanceof java.util.TimeZone) {
            return ((TimeZone) o).getID();
        } else if (o instanceof URL) {
            return o.toString();
        } else if (o instanceof InetAddress) {
            // The IP address, not the host name.
            return ((InetAddress) o).getHostAddress();
        } else {
            return null;
        }
    }

    public Element encodeBoolean(String name, boolean val) {
        return encode(name, boolean.class, Boolean.valueOf(val));
    }

    public Element encodeChar(String name, char val) {
        return encode(name, char.class, Character.valueOf(val));
    }

    public Element encodeInt(String name, int val) {
        return encode(name, int.class, Integer.valueOf(val));
    }

    public Element encodeLong(String name, long val) {
        return encode(name, long.class, Long.valueOf(val));
    }

    public Element encodeFloat(String name, float val) {
        return encode(name, float.class, Float.valueOf(val));
    }

    public Element encodeDouble(String name, double data) {
        return encode(name, double.class, Double.valueOf(data));
    }

    public Element encodeString(String name, String s) {
        return encode(name, String.class, s);
    }

    public Element encodeByteArray(String name, byte[] arr) {
        return encode(name, byte[].class, arr);
    }

    public Element encodePoint(String name, java.awt.Point p) {
        return encode(name, java.awt.Point.class, p);
    }

    public Element encodeDimension(String name, java.awt.Dimension d) {
        return encode(name, java.awt.Dimension.class, d);
    }

    public Element encodeRectangle(String name, java.awt.Rectangle r) {
        return encode(name, java.awt.Rectangle.class, r);
    }

    public Element encodeDate(String name, java.util.Date when) {
        return encode(name, java.util.Date.class, when);
    }

    public Element encodeDay(String name, Day d) {
        return encode(name, Day.class, d);
    }

    public Element encodeDecimalValue(String name, DecimalValue val) {
        return encode(name, DecimalValue.class, val);
    }

    /**
     * Encodes a decimal value with its units dropped.
     * @param name element name to use.
     * @param val What maybe has units.
     * @return An encoded decimal value for val, without units.
     */
    public Element encodeDecimalValueNoUnits(String name, DecimalValue val) {
        return encode(name, DecimalValue.class, val == null ? null : val.overrideUnits(null));
    }

    public Element encodeCurrency(String name, Currency cy) {
        return encode(name, Currency.class, cy);
    }

    /**
     * Produce an attribute name=value pair.
     * @param name What to name the attribute.
     * @param value what it should hold.
     * @return <tt>name='value'</tt> nodiness.
     */
    public Attr encodeStringAttribute(String name, String value) {
        // The attribute is not attached to any element; the caller must add it.
        final Attr attr = createAttribute(name);
        attr.setValue(value);
        return attr;
    }

    public Attr encodeBooleanAttribute(String name, boolean val) {
        return encodeStringAttribute(name, encodeAsString(val));
    }

    public Attr encodeByteAttribute(String name, byte val) {
        return encodeStringAttribute(name, encodeAsString(val));
    }

    public Attr encodeCharAttribute(String name, char val) {
        return encodeStringAttribute(name, encodeAsString(val));
    }

    public Attr encodeShortAttribute(String name, short val) {
        return encodeStringAttribute(name, encodeAsString(val));
    }

    public Attr encodeIntAttribute(String name, int val) {
        return encodeStringAttribute(name, encodeAsString(val));
    }

    public Attr encodeLongAttribute(String name, long val) {
        return encodeStringAttribute(name, encodeAsString(val));
    }

    public Attr encodeFloatAttribute(String name, float val) {
        return encodeStringAttribute(name, encodeAsString(val));
    }

    public Attr encodeDoubleAttribute(String name, double val) {
        return encodeStringAttribute(name, encodeAsString(val));
    }
}
