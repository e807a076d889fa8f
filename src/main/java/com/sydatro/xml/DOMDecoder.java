/*
 * Rebuilds Java objects from DOM elements by choosing a decoding route for each element. The route
 * depends on its "ref", "classpath", "class" and "isnull" attributes, on the type the caller
 * expects, and on whether the element holds text or child elements. decode is the single entry
 * point and recurses into children through itself. One name-to-object map is shared by a decoder
 * and every decoder made from it with newDecoder, so a "ref" attribute only resolves if the
 * element carrying the matching "name" was decoded earlier through the same map. Static caches
 * hold the factory methods and interface implementations that were found. main decodes a file or
 * standard input and prints the result re-encoded through DOMEncoder.
 */
package com.sydatro.xml;

import com.sydatro.log.LoggingContext;
import com.sydatro.log.RuntimeLoggingConfig;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.FrontLoader;
import com.sydatro.util.IOUtil;
import com.sydatro.util.ReflectUtil;
import com.sydatro.util.StringUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOMDecoder reverses the process of DOMEncoder, and reconstitutes an Object
 * from a DOM element.<p>
 * <p>
 * Decoding can be customized by implementing DOMCustomCreatable (with a public
 * static decodeFromElement method) or DOMCreatable in the target class.<p>
 * <p>
 * For convenience, a command can be invoked with an XML-encoded instance file,
 * and DOMDecoder will decode and reprint the instance as canonical XML.
 * Should this fail, the stack-trace of the error is dumped to standard output.
 *
 * @see DOMEncoder
 */
public class DOMDecoder {
    /**
     * A class which retains information about an element and its children,
     * but allows the elements to be removed one-by-one to ensure that all
     * elements are explicitly processed.
     */
    public static class ElementList {
        /**
         * Starts as a fresh list from getElementChildren, so comments and whitespace text are
         * already gone; the remove methods shrink it in place.
         */
        private final ArrayList<Element> _elements;

        /**
         * Throws at construction if the element has non-whitespace text or other non-element
         * children, because getElementChildren rejects them.
         */
        public ElementList(DOMDecoder decoder, Element element) {
            _elements = decoder.getElementChildren(element);
        }

        public boolean isEmpty() {
            return _elements.isEmpty();
        }

        public List<Element> getRemainingElements() {
            return Collections.unmodifiableList(_elements);
        }

        /**
         * Takes the first child with that tag name, in document order. A missing child is an error
         * here, while removeIfPresent returns null instead.
         */
        public Element remove(String name) {
            Element element = removeIfPresent(name);
            if (element != null) {
                return element;
            }
            throw new IllegalArgumentException(
                    "expected an XML element named '" + name + "', but none found");
        }

        /**
         * The cached size c stays valid because the method returns straight after the only
         * removal. Duplicate tag names are consumed one per call, first one first.
         */
        public Element removeIfPresent(String name) {
            int c = _elements.size();
            for (int i = 0; i < c; i++) {
                Element element = _elements.get(i);
                if (element.getTagName().equals(name)) {
                    _elements.remove(i);
                    return element;
                }
            }
            return null;
        }

        /**
         * Takes children positionally, for formats where order rather than tag name identifies
         * each part.
         */
        public Element removeNext() {
            if (_elements.isEmpty()) {
                throw new IllegalStateException("no more XML elements available");
            }
            return _elements.remove(0);
        }

        /**
         * Marks every remaining child as handled, so decode3's check for unconsumed children after
         * a decodeFromElement call passes.
         */
        public void removeAll() {
            _elements.clear();
        }

        /**
         * Same first-match search as removeIfPresent but leaves the list unchanged.
         */
        public Element peek(String name) {
            for (Element element : _elements) {
                if (element.getTagName().equals(name)) {
                    return element;
                }
            }
            return null;
        }

        /**
         * Returns null on an empty list rather than throwing, unlike removeNext.
         */
        public Element peekNext() {
            return _elements.isEmpty() ? null : _elements.get(0);
        }

    }

    /**
     * Caches only successful lookups, keyed by class name. Two threads missing at once both search
     * and store the same Method, which is harmless.
     */
    private static final Map<String, Method> factoryMethod =
            new ConcurrentHashMap<String, Method>();

    /**
     * Example: class B extends A and both declare public static decodeFromElement(DOMDecoder,
     * Element). getMethods returns both in no fixed order, and either order ends with B's method.
     * If A's comes first, B's declaring class is assignable to A, so it replaces it. If B's comes
     * first, A's is skipped because A is not a subclass of B. Two acceptable overloads in the same
     * most-derived class set complicated and throw.
     */
    static Method getFactoryMethod(String className) {
        Method method = factoryMethod.get(className);
        if (method == null) {
            Class key;
            try {
                key = getClassForName(className);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(
                        "cannot locate class '" + className + "'");
            }
            catch (Exception e) {
                throw new RuntimeException(
                        "unexpected exception while trying to locate class '" + className + "'", e);
            }
            // Tracks the most-derived class seen so far that declares an acceptable method.
            Class declaredInClass = null;
            boolean complicated = false;
            // A candidate must be public static and named decodeFromElement. Every parameter must
            // be one of DOMDecoder, Element, Class or ElementList, since decode3 can only supply
            // those four kinds of argument.
            for (Method m : key.getMethods()) {
                if (!m.getName().equals("decodeFromElement") || !Modifier.isPublic(m.getModifiers()) || !Modifier.isStatic(m.getModifiers()))
                    continue;
                // any legal arguments ?
                boolean ok = true;
                for (int i = 0; i < m.getParameterTypes().length; i++) {
                    Class c = m.getParameterTypes()[i];
                    if (!c.equals(DOMDecoder.class) && !c.equals(Element.class) && !c.equals(Class.class) && !c.equals(ElementList.class)) {
                        ok = false;
                        break;
                    }
                }
                if (!ok)
                    continue;
                // Skips methods from a class that is not a subclass of the current best, so an
                // inherited method never displaces an override.
                if (declaredInClass != null && !declaredInClass.isAssignableFrom(m.getDeclaringClass())) {
                    continue;
                }
                // A more-derived declaring class starts the search afresh. This drops any
                // ambiguity recorded among the superclass's own overloads.
                if (declaredInClass != m.getDeclaringClass()) {
                    method = null;
                    complicated = false;
                }
                // A second acceptable method in the same declaring class marks the choice as
                // ambiguous.
                if (method != null) {
                    complicated = true;
                }
                method = m;
                declaredInClass = m.getDeclaringClass();
            }
            if (method == null) {
                throw new IllegalArgumentException(key +
                        " should implement a public static decodeFromElement method (see DOMCustomRecreatable)");
            }
            if (complicated) {
                throw new RuntimeException(
                        "multiple decodeFromElement methods found in " +
                                declaredInClass);
            }
            // Stored only after both checks, so a class that fails is searched again, and fails
            // again, on every call.
            factoryMethod.put(className, method);
        }
        return method;
    }

    /**
     * Weak keys let an interface class be unloaded even though it is cached here.
     */
    private static final Map<Class, Class> implementationClass =
            Collections.synchronizedMap(
                    new WeakHashMap<Class, Class>());

    /**
     * For interface Foo it tries to load FooImpl and keeps it only if it implements Foo. Otherwise
     * the interface itself is returned, and decode3 may later fail to instantiate it. Null and
     * non-interface types pass through unchanged.
     */
    static Class guessImplementationClass(Class c) {
        // A null javaBeanType returns null, and decode3 treats that like Object.class.
        if (c == null || !c.isInterface()) return c;
        Class implC = implementationClass.get(c);
        // A failed guess is cached as the interface itself, so the lookup is not retried.
        if (implC == null) {
            // see if we can find the matching class
            try {
                // Any failure, from a missing class to one that does not implement c, falls into
                // the catch below.
                implC = getClassForName(c.getName() + "Impl");
                if (!c.isAssignableFrom(implC)) {
                    throw new Exception();
                }
            }
            catch (Exception e) {
                implC = c;
            }
        }
        // Runs on cache hits as well, writing back the same value.
        implementationClass.put(c, implC);
        return implC;
    }

    /**
     * Uses Object.class, so the root element needs a "class" attribute or must be plain text or a
     * list of children.
     */
    public static Object decode(Document document) {
        return decode(document, Object.class);
    }

    /**
     * Each call uses a fresh decoder, so "ref" links cannot reach objects from other documents.
     */
    public static Object decode(Document document, Class javaBeanType) {
        return new DOMDecoder().decode(document.getDocumentElement(), javaBeanType);
    }

    // ****************************
    // ****** Instance Code *******
    // ****************************

    private final Map<String, Object> _objectByName;
    private final DOMEncoder.ClassNameObfuscator _obfuscator;

    /**
     * Starts with no class-name mapper and an empty name map.
     */
    public DOMDecoder() {
        this(null, null);
    }

    /**
     * A supplied map is shared, not copied. That sharing is what lets decoders made by newDecoder
     * resolve each other's references.
     */
    private DOMDecoder(DOMEncoder.ClassNameObfuscator obfuscator, Map<String, Object> objectByName) {
        _obfuscator = obfuscator;
        _objectByName = objectByName != null ? objectByName : new HashMap<String, Object>();
    }

    /**
     * The new decoder shares this decoder's name map but uses the given mapper for "class"
     * attributes. Names registered through either one are visible to both.
     */
    public DOMDecoder newDecoder(DOMEncoder.ClassNameObfuscator suffix) {
        return new DOMDecoder(suffix, _objectByName);
    }

    /**
     * Clears the shared name map, which affects every decoder made from this one with newDecoder.
     */
    public void reset() {
        _objectByName.clear();
    }

    /**
     * With Object.class the element's own attributes and content must determine the result type.
     */
    public Object decode(Element element) {
        return decode(element, Object.class);
    }

    /**
     * A "ref" element is answered from the name map without looking at its class, content or
     * javaBeanType.
     */
    public Object decode(Element element, Class javaBeanType) {
        Attr backRef = element.getAttributeNode("ref");
        if (backRef != null) {
            String backRefValue = backRef.getValue();
            // A null from get is ambiguous: containsKey tells a name registered with a null value
            // apart from an unknown name.
            Object referencedObject = _objectByName.get(backRefValue);
            if (referencedObject == null &&
                    !_objectByName.containsKey(backRefValue)) {
                throw new RuntimeException("invalid back-link \"" + backRefValue +
                        "\", check that elements are being decoded in the " +
                        "same order they were encoded, also see DOMDecoder.registerDecodingInstance");
            }
            return referencedObject;
        }
        // Arrays, collections and maps register themselves before decoding their children, so a
        // child can refer back to its container. This second registration stores the same object
        // again.
        Object result = decode2(element, javaBeanType);
        // register under the element's name once decoded, so later
        // elements can refer back to the result
        registerDecodingInstance(element, result);
        return result;
    }

    /** Registers *decoded* under the "name" attribute of *element*, so that later "ref" attributes can refer to it. */
    public void registerDecodingInstance(Element element, Object decoded) {
        // Elements without a "name" attribute are never registered. A repeated name overwrites the
        // earlier object, so later refs see the newest one.
        Attr nameAttr = element.getAttributeNode("name");
        if (nameAttr != null) {
            _objectByName.put(nameAttr.getValue(), decoded);
        }
    }

    /**
     * Returning null makes decode3 throw IllegalArgumentException for the missing class. A
     * subclass can override this to return a replacement object.
     */
    protected Object substituteForClassNotFound(Element element, Class javaBeanType, String classNotFound) {
        return null; // we don't know of a substitute for this missing class
    }

    /**
     * The "classpath" attribute swaps the thread's context class loader while this element and all
     * of its nested elements are decoded.
     */
    private Object decode2(Element element, Class javaBeanType) {
        Attr classpathAttr = element.getAttributeNode("classpath");
        if (classpathAttr == null) return decode3(element, javaBeanType);
        // Saved before the swap so that the finally block can restore it even when decoding
        // throws.
        ClassLoader primordial = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(
                    getClassLoader(classpathAttr.getValue(), primordial));
            return decode3(element, javaBeanType);
        }
        finally {
            Thread.currentThread().setContextClassLoader(primordial);
        }
    }

    /**
     * Tries the routes in a fixed order: explicit null, untyped text or list, decodeFromElement
     * factory, DOMCreatable bean, decodeFromString, array, Collection, Map or Subject,
     * Serializable with text, and finally bean decoding. A route that returns null from
     * decodeFromString falls through to the later routes.
     */
    private Object decode3(Element element, Class javaBeanType) {
        // An element with no children counts as text here, with value "", and as element-only
        // below. This is how an empty element reaches both kinds of route.
        String textValue = isParentOfTextValue(element) ? getChildTextValue(element) : null;
        boolean elementChildren = isParentOfOnlyElements(element);
        // Determine java class and instantiate
        Class cl = guessImplementationClass(javaBeanType);
        // An explicit "class" attribute overrides the caller's expected type.
        Attr javaClassAttr = element.getAttributeNode("class");
        if (javaClassAttr != null) {
            // Java class specified explicitly
            String c = javaClassAttr.getValue();
            c = unobfuscate(c);
            try {
                cl = getClassForName(c);
            }
            catch (Exception e) {
                Object substitute = substituteForClassNotFound(element, javaBeanType, c);
                if (substitute != null) {
                    return substitute;
                }
                throw new IllegalArgumentException("unable to locate class '" + c + "'", e);
            }
        }
        // Only the exact strings "true" and "false" are accepted; for example "TRUE" is rejected.
        boolean isNull = false;
        Attr isNullAttr = element.getAttributeNode("isnull");
        if (isNullAttr != null) {
            if (isNullAttr.getValue().equals("true")) {
                isNull = true;
            }
            else if (!isNullAttr.getValue().equals("false")) {
                throw new IllegalArgumentException(
                        "isnull attribute should be either \"true\" or \"false\"");
            }
        }
        // Checked before any type routing, so an explicit null wins over every class.
        if (isNull) {
            // Both flags hold only when the children are nothing but comments and whitespace text,
            // for example an empty element.
            if (textValue == null || !elementChildren) {
                throw new IllegalArgumentException(
                        "isnull=\"true\" should only be set for a leaf element");
            }
            return null;
        }
        // Without a usable type, text becomes a String and element children become an ArrayList of
        // recursively decoded values.
        if (cl == null || cl.equals(Object.class)) {
            // No Java class -- dynamic type
            if (textValue != null) {
                // An empty untyped element returns "" here, because text is tested before
                // children.
                return textValue;
            }
            else if (elementChildren) {
                // handle list of elements
                ArrayList list = getElementChildren(element);
                // Each child is decoded with Object.class, so it too needs a "class" attribute or
                // must be plain text or a list.
                ArrayList childValueList = new ArrayList(list.size());
                for (Object e : list) {
                    childValueList.add(decode((Element) e));
                }
                return childValueList;
            }
            else {
                throw new IllegalArgumentException("element " + element.getTagName() +
                        " has no " + "class" + " attribute and isn't a text-only node or " +
                        "a list of decodable entities");
            }
        }
        // Class of object is specified
        if (DOMCustomCreatable.class.isAssignableFrom(cl)) {
            // Resolved by the concrete class's name, so the subclass's own decodeFromElement is
            // found.
            Method m = getFactoryMethod(cl.getName());
            try {
                // Stays null unless the factory takes an ElementList. Only then are unconsumed
                // children checked after the call.
                ElementList elementList = null;
                Class[] params = m.getParameterTypes();
                Object[] args = new Object[params.length];
                // Arguments are matched by parameter type alone, so two parameters of the same
                // type receive the same value. A Class parameter receives the resolved class cl.
                for (int i = 0; i < params.length; i++) {
                    Class c = params[i];
                    if (c.equals(DOMDecoder.class)) {
                        args[i] = this;
                    }
                    else if (c.equals(Element.class)) {
                        args[i] = element;
                    }
                    else if (c.equals(ElementList.class)) {
                        elementList = new ElementList(this, element);
                        args[i] = elementList;
                    }
                    else {
                        args[i] = cl;
                    }
                }
                // The first argument to invoke is null because the factory is static.
                final Object result = m.invoke(null, args);
                // Any child the factory did not remove is reported by tag name. The factory must
                // remove every child, or call removeAll.
                if (elementList != null && !elementList.isEmpty()) {
                    throw new RuntimeException("unknown child element " +
                            elementList.getRemainingElements().get(0).getTagName()
                            + " of element " + element.getTagName());
                }
                return result;
            }
            catch (InvocationTargetException e) {
                // Unchecked exceptions and errors thrown by the factory are rethrown unchanged;
                // checked ones are wrapped in a RuntimeException.
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException)e.getCause();
                }
                if (e.getCause() instanceof Error) {
                    throw (Error)e.getCause();
                }
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException("unexpected", e);
            }
        }
        else if (DOMCreatable.class.isAssignableFrom(cl)) {
            // generic look up of decoder
            return decodeAsJavaBean(element, cl);
        }
        else if (textValue != null) {
            // A null result means decodeFromString does not handle cl, so routing continues below.
            Object result = decodeFromString(textValue, cl);
            if (result != null) {
                return result;
            }
        }

        // Handle list of elements
        if (elementChildren) {
            // The array is sized from the child count, and each child is decoded against the
            // component type. For int[], each Integer is unboxed by Array.set.
            if (cl.isArray()) {
                ArrayList elementList = getElementChildren(element);
                int count = elementList.size();
                Object result =
                        Array.newInstance(cl.getComponentType(), count);
                // Registered before the children are decoded, so a child's "ref" can point back to
                // the array.
                registerDecodingInstance(element, result);
                for (int i = 0; i < count; i++) {
                    Array.set(result, i,
                            decode((Element)elementList.get(i), cl.getComponentType()));
                }
                return result;
            }
            else if (Collection.class.isAssignableFrom(cl)) {
                // cl must be a concrete class with an accessible no-argument constructor. An
                // interface that guessImplementationClass could not resolve fails here.
                final Collection collection;
                try {
                    //noinspection unchecked
                    collection = (Collection)cl.newInstance();
                }
                catch (Exception e) {
                    throw new RuntimeException("unexpected", e);
                }
                registerDecodingInstance(element, collection);
                for (Element childElement : getElementChildren(element)) {
                    // Children are decoded as Object, so each needs its own "class" attribute,
                    // text or list form.
                    collection.add(decode(childElement));
                }
                return collection;
            }
            else if (Map.class.isAssignableFrom(cl)) {
                final Map map;
                try {
                    //noinspection unchecked
                    map = (Map)cl.newInstance();
                }
                catch (Exception e) {
                    throw new RuntimeException("unexpected", e);
                }
                // Registered before its entries are filled in, for the same back-reference reason
                // as arrays.
                registerDecodingInstance(element, map);
                decodeMapEntries(element, map);
                return map;
            }
            else if (Subject.class.isAssignableFrom(cl)) {
                // Subject has no default constructor, so decode its parts explicitly
                ElementList elementList = new ElementList(this, element);
                // The four parts are found by tag name, so their order in the document does not
                // matter. A missing part makes ElementList.remove throw.
                boolean readOnly =
                        decodeBoolean(elementList.remove("readOnly"));
                Set principals = (Set)decode(
                        elementList.remove("principals"), HashSet.class);
                Set publicCredentials = (Set)decode(
                        elementList.remove("publicCredentials"),
                        HashSet.class);
                Set privateCredentials = (Set)decode(
                        elementList.remove("privateCredentials"),
                        HashSet.class);
                // Any child other than the four known parts is rejected.
                if (!elementList.isEmpty()) {
                    throw new IllegalArgumentException(
                            "extra element while decoding Subject: " +
                                    elementList.peekNext());
                }
                return new Subject(
                        readOnly, principals, publicCredentials, privateCredentials);
            }
        }

        // serializable, but have text entry
        if (Serializable.class.isAssignableFrom(cl) && textValue != null) {
            // An empty text value creates a blank object through the no-argument constructor
            // instead of deserializing.
            if (textValue.length() == 0) {
                // custom create a blank one
                try {
                    return cl.newInstance();
                }
                catch (Exception e) {
                    throw new RuntimeException("unable to create new instance of " +
                            cl.getName(), e);
                }
            }
            try {
                // The text is decoded as base64 into bytes, and those bytes are deserialized
                // through IOUtil.
                return IOUtil.deserialize(
                        (byte[])decodeFromString(textValue, byte[].class));
            }
            catch (Exception e) {
                throw new RuntimeException(
                        "unable to deserialize base64 packed " +
                                cl.getName() + " instance", e);
            }
        }

        // might be a java bean
        return decodeAsJavaBean(element, cl);
    }

    /**
     * With no mapper set the name is returned unchanged.
     */
    private String unobfuscate(String randomizedName) {
        return _obfuscator == null ? randomizedName :
                _obfuscator.unobfuscate(randomizedName);
    }

    /**
     * A leading ":" in pathInfo selects a standard parent-first URLClassLoader over the current
     * loader; otherwise a FrontLoader is built over the same URLs.
     */
    private ClassLoader getClassLoader(String pathInfo, ClassLoader primordial) {
        boolean local = pathInfo.startsWith(":");
        // Example: ":a.jar:b.jar" splits into "", "a.jar" and "b.jar". The empty piece is skipped,
        // leaving two URLs, and local is true.
        String[] shards = pathInfo.split(":");
        try {
            URL ref = new URL("file:.");
            ArrayList<URL> list = new ArrayList<URL>();
            // Each entry is resolved against the base URL "file:.", so relative paths become file
            // URLs.
            for (String s : shards) if (s.length() != 0) list.add(new URL(ref, s));
            // With no context loader the URLClassLoader gets the default parent, and the local
            // flag has no effect.
            if (primordial == null) {
                return new URLClassLoader(list.toArray(new URL[] {}));
            }
            else {
                return local ?
                        new URLClassLoader(list.toArray(new URL[] {}), primordial) :
                        new FrontLoader(list.toArray(new URL[] {}), primordial);
            }
        }
        catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * All class lookups in this class go through ReflectUtil with these fixed extra arguments.
     */
    private static Class getClassForName(String qualifiedName)
            throws ClassNotFoundException {
        return ReflectUtil.getClassForName(qualifiedName, null, true);
    }

    /**
     * Names are used in error messages. ELEMENT_NODE and COMMENT_NODE are not listed, so an
     * element gives "UNKNOWN[1]". TEXT_NODE keeps its suffix while the others do not.
     */
    public static String getNodeTypeName(int nodeType) {
        switch (nodeType) {
            case Node.ATTRIBUTE_NODE:
                return "ATTRIBUTE";
            case Node.TEXT_NODE:
                return "TEXT_NODE";
            case Node.CDATA_SECTION_NODE:
                return "CDATA_SECTION";
            case Node.ENTITY_REFERENCE_NODE:
                return "ENTITY_REFERENCE";
            case Node.ENTITY_NODE:
                return "ENTITY";
            case Node.PROCESSING_INSTRUCTION_NODE:
                return "PROCESSING_INSTRUCTION";
            case Node.DOCUMENT_NODE:
                return "DOCUMENT";
            case Node.DOCUMENT_TYPE_NODE:
                return "DOCUMENT_TYPE";
            case Node.DOCUMENT_FRAGMENT_NODE:
                return "DOCUMENT_FRAGMENT";
            case Node.NOTATION_NODE:
                return "NOTATION";
        }
        return "UNKNOWN[" + nodeType + "]";
    }

    /** @return true if *element* can be decoded with getChildTextValue(...) */
    public static boolean isParentOfTextValue(Element element) {
        // A childless element also returns true, which decode3 relies on for empty values.
        NodeList nodeList = element.getChildNodes();
        int count = nodeList.getLength();
        for (int i = 0; i < count; i++) {
            final short type = nodeList.item(i).getNodeType();
            if (type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE &&
                    type != Node.COMMENT_NODE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Concatenates every text and CDATA child in order and skips comments, so split text nodes
     * join back into one value.
     */
    public String getChildTextValue(Element element) {
        StringBuilder textValue = new StringBuilder();
        NodeList nodeList;
        nodeList = element.getChildNodes();
        // With urlencoded="true" each text node is URL-decoded on its own as UTF-8 before it is
        // appended.
        boolean urlEncoded =
                "true".equals(element.getAttribute("urlencoded"));
        // There will normally only be one node in this iterator -- but
        // just in case, concatenate them.
        int count = nodeList.getLength();
        for (int i = 0; i < count; i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.TEXT_NODE ||
                    node.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (urlEncoded) {
                    try {
                        textValue.append(
                                URLDecoder.decode(node.getNodeValue(), "UTF-8"));
                    }
                    catch (Exception e) {
                        throw new RuntimeException(
                                "cannot parse urlencoded value from " +
                                        getNodeTypeName(node.getNodeType()) + " node", e);
                    }
                }
                else {
                    textValue.append(node.getNodeValue());
                }
            }
            else if (node.getNodeType() != Node.COMMENT_NODE) {
                // Any child other than text, CDATA or comment ends decoding, so callers check
                // isParentOfTextValue first.
                throw new RuntimeException(
                        "cannot parse text value from " +
                                getNodeTypeName(node.getNodeType()) + " node");
            }
        }
        return textValue.toString();
    }

    /** @return true if *element* can be decoded with getElementChildren(...) */
    public static boolean isParentOfOnlyElements(Element element) {
        // Whitespace-only text is allowed because indentation between child elements produces it.
        // Any CDATA section makes this false.
        NodeList nodeList = element.getChildNodes();
        int count = nodeList.getLength();
        for (int i = 0; i < count; i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE &&
                    node.getNodeType() != Node.COMMENT_NODE &&
                    (node.getNodeType() != Node.TEXT_NODE ||
                            node.getNodeValue().trim().length() != 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects element children in document order. It skips comments and whitespace-only text, and
     * throws on anything else, so a mixed-content element cannot be read as a list.
     */
    public ArrayList<Element> getElementChildren(Element element) {
        NodeList nodeList = element.getChildNodes();
        ArrayList<Element> childList = new ArrayList<Element>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.COMMENT_NODE &&
                    (node.getNodeType() != Node.TEXT_NODE ||
                            node.getNodeValue().trim().length() != 0)) {
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    String instead;
                    if (node.getNodeType() == Node.TEXT_NODE) {
                        String x = node.getNodeValue().trim();
                        // Long text is cut for the message: a 17-character value keeps its first
                        // 13 characters plus "...", which is 16 characters in all.
                        if (x.length() > 16) x = x.substring(0, 13) + "...";
                        instead = "TEXT_NODE (\"" + x + "\")";
                    }
                    else {
                        instead = getNodeTypeName(node.getNodeType()) + "_NODE";
                    }
                    // The parent is always an Element here, since the node came from an element's
                    // child list.
                    throw new RuntimeException("unexpected " + instead + " found, " +
                            ((Element)node.getParentNode()).getTagName() +
                            " should have only ELEMENT_NODE children");
                }
                childList.add((Element)node);
            }
        }
        return childList;
    }

    /**
     * Returns the value from the nearest element, starting with node itself and moving up. It
     * stops with null at the document node, since that is not an Element.
     */
    public String getAttributeFromBranch(Node node, String attr) {
        while (node instanceof Element) {
            Node attrNode = node.getAttributes().getNamedItem(attr);
            if (attrNode != null) {
                return ((Attr)attrNode).getValue();
            }
            // keep searching higher ?
            node = node.getParentNode();
        }
        return null;
    }

    /**
     * Works through BeanEncoderDecoder for the class, passing this decoder so that nested values
     * share its name map.
     */
    public Object decodeAsJavaBean(Element element, Class javaBeanClass) {
        return BeanEncoderDecoder.get(javaBeanClass).decode(this, element);
    }

    public void decodeMapEntries(Element element, Map<?, ?> map) {
        decodeMapEntries(element, map, Object.class);
    }

    /**
     * Each child is one map entry, and Map.put lets a later duplicate key replace an earlier one.
     */
    public void decodeMapEntries(Element element, Map map, Class valueClass) {
        for (Object e : getElementChildren(element)) {
            Element cdata = (Element)e;
            // A "key" attribute is checked before "id". Both give a String key, and the child
            // element itself is decoded as the value.
            if (cdata.hasAttribute("key")) {
                map.put(cdata.getAttribute("key"), decode(cdata, valueClass));
            }
            else if (cdata.hasAttribute("id")) {
                map.put(cdata.getAttribute("id"), decode(cdata, valueClass));
            }
            else {
                // Without either attribute the entry needs exactly two children, "key" then
                // "value", in that order.
                ArrayList kvpair = getElementChildren(cdata);
                if (kvpair.size() == 2 &&
                        ((Element)kvpair.get(0)).getTagName().equals("key") &&
                        ((Element)kvpair.get(1)).getTagName().equals("value")) {
                    // The key is decoded as Object, so it needs a "class" attribute or text form.
                    // Only the value uses valueClass.
                    map.put(decode((Element)kvpair.get(0)),
                            decode((Element)kvpair.get(1), valueClass));
                }
                else {
                    throw new IllegalArgumentException(
                            "malformed map entry: expected either a value node with " +
                                    "\"key\" attribute, or an \"entry\" node with key and " +
                                    "value children");
                }
            }
        }
    }

    /**
     * @return decoded object, if <i>cl</i> is supported by this method,
     *         otherwise null.
     */
    protected Object decodeFromString(String data, Class cl) {
        // Strings are returned untrimmed; every other type parses a trimmed, shortened copy.
        if (cl.equals(String.class)) return data;
        // Only the first space-separated word is parsed after trimming. Example: " 42 units "
        // becomes "42". Tabs and newlines are not treated as separators here.
        String cleaned = data.trim();
        int trim = cleaned.indexOf(32);
        if (trim > 0) cleaned = cleaned.substring(0, trim);
        // Only a lower-case "0x" prefix followed by at least one digit counts as hexadecimal. "0x"
        // alone is parsed as decimal and throws NumberFormatException.
        boolean hexadecimal = cleaned.length() > 2 &&
                cleaned.charAt(1) == 'x' && cleaned.charAt(0) == '0';
        // Hex digits are parsed as a signed value, so "0xFF" for a byte exceeds 127 and throws
        // NumberFormatException.
        if (cl.equals(Byte.class) || cl.equals(byte.class)) {
            return hexadecimal ? Byte.parseByte(cleaned.substring(2), 16) :
                    Byte.parseByte(cleaned, 10);
        }
        if (cl.equals(Short.class) || cl.equals(short.class)) {
            return hexadecimal ? Short.parseShort(cleaned.substring(2), 16) :
                    Short.parseShort(cleaned, 10);
        }
        if (cl.equals(Integer.class) || cl.equals(int.class)) {
            return hexadecimal ? Integer.parseInt(cleaned.substring(2), 16) :
                    Integer.parseInt(cleaned, 10);
        }
        if (cl.equals(Long.class) || cl.equals(long.class)) {
            return hexadecimal ? Long.parseLong(cleaned.substring(2), 16) :
                    Long.parseLong(cleaned, 10);
        }
        // Float and double have no hexadecimal branch; the "0x" check above does not apply to
        // them.
        if (cl.equals(Float.class) || cl.equals(float.class)) {
            return Float.parseFloat(cleaned);
        }
        if (cl.equals(Double.class) || cl.equals(double.class)) {
            return Double.parseDouble(cleaned);
        }
        // Any word other than "true", ignoring case, yields false rather than an error.
        if (cl.equals(Boolean.class) || cl.equals(boolean.class)) {
            return Boolean.valueOf(cleaned);
        }
        // Uses the untrimmed data, so a single space can be a char value.
        if (cl.equals(Character.class) || cl.equals(char.class)) {
            // Accepts a quoted character such as 'a' or "a". The quotes must match and the
            // character sits at index 1.
            if (data.length() >= 3 && data.charAt(0) == data.charAt(2) &&
                    (data.charAt(0) == '\'' || data.charAt(0) == '"')) {
                return data.charAt(1);
            }
            else if (data.length() == 2 && data.charAt(0) == '^') {
                return (char)((int)data.charAt(1) - 64);
            }
            else if (data.length() == 1) {
                return data.charAt(0);
            }
            throw new IllegalArgumentException("expected a single-character string " +
                    "to encode a char value");
        }
        // Uses the untrimmed data, because base64 text may contain spaces that the cut above would
        // drop.
        if (cl.equals(byte[].class)) {
            try {
                return IOUtil.decodeBase64Data(data);
            }
            catch (IOException ie) {
                throw new IllegalArgumentException("unable to parse base-64 packed byte array", ie);
            }
        }
        // Commas and spaces both separate tokens, so "3, 4" and "3 4" both give x=3, y=4. Exactly
        // two numbers are required.
        if (cl.equals(java.awt.Point.class) || cl.equals(java.awt.Dimension.class)) {
            StringTokenizer shards = new StringTokenizer(data, ", ");
            if (shards.countTokens() != 2) {
                throw new IllegalArgumentException(
                        "expected NUM,NUM for encoded " + cl.getName() + ", not '" + data + "'");
            }
            int x = Integer.parseInt(shards.nextToken());
            int y = Integer.parseInt(shards.nextToken());
            return cl.equals(java.awt.Point.class) ? (Object)new java.awt.Point(x, y) : new java.awt.Dimension(x, y);
        }
        // The four numbers are passed in order to Rectangle's x, y, width and height constructor.
        if (cl.equals(java.awt.Rectangle.class)) {
            StringTokenizer shards = new StringTokenizer(data, ", ");
            if (shards.countTokens() != 4) {
                throw new IllegalArgumentException(
                        "expected NUM,NUM,NUM,NUM for encoded rectangle, not '" + data + "'");
            }
            return new java.awt.Rectangle(
                    Integer.parseInt(shards.nextToken()),
                    Integer.parseInt(shards.nextToken()),
                    Integer.parseInt(shards.nextToken()),
                    Integer.parseInt(shards.nextToken()));
        }
        // Parsing is done by StringUtil.isoStringToDate, and its ParseException becomes an
        // IllegalArgumentException.
        if (cl.equals(Date.class)) {
            try {
                return StringUtil.isoStringToDate(data);
            }
            catch (ParseException pe) {
                throw new IllegalArgumentException("unable to parse ISO date '" + data + "'", pe);
            }
        }
        // TimeZone.getTimeZone returns GMT for an unrecognized ID instead of failing.
        if (TimeZone.class.isAssignableFrom(cl)) {
            return TimeZone.getTimeZone(data);
        }
        if (cl.equals(URL.class)) {
            try {
                return new URL(data);
            }
            catch (MalformedURLException me) {
                throw new IllegalArgumentException("unable to parse URL '" + data + "'", me);
            }
        }
        // InetAddress.getByName may perform a DNS lookup, which can block decoding.
        if (InetAddress.class.isAssignableFrom(cl)) {
            try {
                return InetAddress.getByName(data);
            }
            catch (UnknownHostException uhe) {
                throw new IllegalArgumentException("unknown host '" + data + "'", uhe);
            }
        }
        // not understood
        return null;
    }

    /**
     * The typed helpers below all go through decode, so "ref" and "isnull" still apply. For the
     * primitive ones, an isnull element makes unboxing throw NullPointerException.
     */
    public boolean decodeBoolean(Element element) {
        return (Boolean)decode(element, boolean.class);
    }

    public char decodeChar(Element element) {
        return (Character)decode(element, char.class);
    }

    /**
     * Hexadecimal text such as "0x1F" decodes to 31, through decodeFromString.
     */
    public int decodeInt(Element element) {
        return (Integer)decode(element, int.class);
    }

    public long decodeLong(Element element) {
        return (Long)decode(element, long.class);
    }

    public float decodeFloat(Element element) {
        return (Float)decode(element, float.class);
    }

    public double decodeDouble(Element element) {
        return (Double)decode(element, double.class);
    }

    public String decodeString(Element element) {
        return (String)decode(element, String.class);
    }

    public byte[] decodeByteArray(Element element) {
        return (byte[])decode(element, byte[].class);
    }

    public Point decodePoint(Element element) {
        return (Point)decode(element, Point.class);
    }

    public Dimension decodeDimension(Element element) {
        return (Dimension)decode(element, Dimension.class);
    }

    public Rectangle decodeRectangle(Element element) {
        return (Rectangle)decode(element, Rectangle.class);
    }

    public Date decodeDate(Element element) {
        return (Date)decode(element, Date.class);
    }

    public Day decodeDay(Element element) {
        return (Day)decode(element, Day.class);
    }

    public DecimalValue decodeDecimalValue(Element element) {
        return (DecimalValue)decode(element, DecimalValue.class);
    }

    public Currency decodeCurrency(Element element) {
        return (Currency)decode(element, Currency.class);
    }

    /**
     * Only decodeFromString is used, so "ref", "class" and the other element routes do not apply
     * to attribute values.
     */
    private <T> T decodeAttributeFromBranch(Node node, String attr,
                                            Class<T> cl, T defaultValue) {
        String value = getAttributeFromBranch(node, attr);
        // Callers pass wrapper classes because cl.cast on a primitive class such as int.class
        // rejects every boxed value.
        return value == null ? defaultValue : cl.cast(decodeFromString(value, cl));
    }

    /**
     * The nearest ancestor's value is returned exactly as written, since decodeFromString returns
     * Strings untrimmed.
     */
    public String decodeStringAttributeFromBranch(
            Node node, String attr, String defaultValue) {
        return decodeAttributeFromBranch(node, attr, String.class, defaultValue);
    }

    /**
     * An inherited value other than "true", ignoring case, decodes as false rather than falling
     * back to defaultValue.
     */
    public boolean decodeBooleanAttributeFromBranch(
            Node node, String attr, boolean defaultValue) {
        return decodeAttributeFromBranch(node, attr, Boolean.class, defaultValue);
    }

    public byte decodeByteAttributeFromBranch(
            Node node, String attr, byte defaultValue) {
        return decodeAttributeFromBranch(node, attr, Byte.class, defaultValue);
    }

    public char decodeCharAttributeFromBranch(
            Node node, String attr, char defaultValue) {
        return decodeAttributeFromBranch(node, attr, Character.class, defaultValue);
    }

    public short decodeShortAttributeFromBranch(
            Node node, String attr, short defaultValue) {
        return decodeAttributeFromBranch(node, attr, Short.class, defaultValue);
    }

    public int decodeIntAttributeFromBranch(
            Node node, String attr, int defaultValue) {
        return decodeAttributeFromBranch(node, attr, Integer.class, defaultValue);
    }

    public long decodeLongAttributeFromBranch(
            Node node, String attr, long defaultValue) {
        return decodeAttributeFromBranch(node, attr, Long.class, defaultValue);
    }

    public float decodeFloatAttributeFromBranch(
            Node node, String attr, float defaultValue) {
        return decodeAttributeFromBranch(node, attr, Float.class, defaultValue);
    }

    public double decodeDoubleAttributeFromBranch(
            Node node, String attr, double defaultValue) {
        return decodeAttributeFromBranch(node, attr, Double.class, defaultValue);
    }

    // *******************************
    // ********* Main Code ***********
    // *******************************
    public static void main(String[] args) {
        // Log messages go to stderr, so that stdout holds the document alone.
        if (LoggingContext.Factory.getInstance() instanceof RuntimeLoggingConfig) {
            ((RuntimeLoggingConfig) LoggingContext.Factory.getInstance())
                    .setPrintStream(System.err);
        }
        // With no argument, the document is read from standard input.
        try {
            InputStream in = args.length == 0 ? System.in :
                    new FileInputStream(args[0]);
            // Decodes as Object, so the root element must carry its own type information, and then
            // re-encodes the result for printing.
            Document document = DOMEncoder.encodeToDocument(
                    decode(XMLUtil.parseDocument(in, LoggingContext.INFO)));
            XMLUtil.writeXML(System.out, document, false, true, 0);
        }
        catch (Exception fatal) {
            // The stack trace goes to standard output, the same stream as the XML.
            fatal.printStackTrace(System.out);
        }
    }

}
