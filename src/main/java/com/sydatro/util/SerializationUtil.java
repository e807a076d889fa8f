/*
 * Encodes and decodes single values in a compact binary form. Each value starts with one type-code
 * byte: negative codes mark null, a fallback to standard Java serialization, an object array or a
 * short inline string, and other codes select a slot in an IODictionary. writeObject and
 * readObject mirror each other byte for byte, so any change to one needs the same change in the
 * other. Both take the dictionary from the stream when it is an IODictionary.Provider, or else
 * from the static default. Static caches for writeReplace/readResolve lookups and
 * ObjectStreamClass descriptors are shared by all threads.
 */
package com.sydatro.util;

import X.X_2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.security.auth.Subject;

/**
 * A static-only helper; the private constructor keeps it from being instantiated.
 */
class SerializationUtil {
    private SerializationUtil() {}
    /* This class groups the encoding and decoding logic for a compact serialization protocol.
     * Classes listed in the IO dictionary are encoded by slot number; everything else
     * falls back to the object stream encoding.
     */
    private final static byte MAPPED_OBJECT = (byte) 0;
    /**
     * Negative codes never collide with dictionary slots, because writeObject writes a slot as a
     * bare byte only for slots 1 to 127; every other slot goes after a MAPPED_OBJECT byte.
     */
    private final static byte NULL_OBJECT = (byte) -1;
    private final static byte UNMAPPED_OBJECT = (byte) -2;
    private final static byte OBJECT_ARRAY = (byte) -3;
    private final static byte SHORT_STRING_CODE = (byte) -4; // any value <= this code represents a string (length=SHORT_STRING_CODE - code)
    /**
     * With at most 124 chars, the lowest short-string code is -4 - 124 = -128, the smallest signed
     * byte, so every short-string code fits in one byte. For example, a 3-char string gets code
     * -7.
     */
    private final static int MAX_SHORT_STRING = 124;

    /**
     * Filled by the static block near the end of the class. IODictionaryImpl reads it only in its
     * constructor, so only dictionary entries whose names exactly match a key get a custom
     * marshaller.
     */
    private static final Map<String, IODictionary.CustomMarshaller> marshallersByName = new HashMap<String, IODictionary.CustomMarshaller>();
    /**
     * Used by every encode and decode whose stream supplies no dictionary. When it is null, mapped
     * classes cannot be read and all non-special values fall back to serialization.
     */
    private static IODictionary defaultDictionary;
    
    static void setDefaultDictionary(IODictionary defaultDictionary) {
        SerializationUtil.defaultDictionary = defaultDictionary;
    }
    /**
     * Returns -1 when no default dictionary is loaded.
     */
    static int getDictionaryMaxSlot() {
        return defaultDictionary == null ? -1 : defaultDictionary.getMaxSlot();
    }
    /**
     * Turns a type-code byte into a readable label. Negative codes map to fixed labels, and codes
     * at or below -4 report the string length; for example, -10 gives length 6. Any other value is
     * treated as a dictionary slot.
     */
    static String getDictionaryEntry(int slot) {
        if (slot == NULL_OBJECT)
            return "[NULL_OBJECT]";
        else if (slot == MAPPED_OBJECT)
            return "[MAPPED_OBJECT]";
        else if (slot == UNMAPPED_OBJECT)
            return "[UNMAPPED_OBJECT]";
        else if (slot == OBJECT_ARRAY)
            return "[OBJECT_ARRAY]";
        else if (slot <= SHORT_STRING_CODE)
            return "[String length=" + (SHORT_STRING_CODE - slot) + "]";
        // A missing dictionary, or a slot with no class name, gives "[unmapped]".
        String name = defaultDictionary == null ? null : defaultDictionary.getClassNameAt(slot);
        return name == null ? "[unmapped]" : name;
    }
    
    // wrap mapped Externalizable instances so they go through this encoding
    static Object getReplacement(Object obj, IODictionary dict) {
        // Only Externalizable objects whose exact class name has a slot in the given dictionary,
        // or else in the default one, get wrapped in X_2. Everything else is returned unchanged,
        // including when no dictionary exists at all.
        if ( !(obj instanceof Externalizable) )
            return obj;
        if (dict == null) {
            if (defaultDictionary == null)
                return obj;
            dict = defaultDictionary;
        }
        return dict.getSlotForClassName(obj.getClass().getName()) == null ? obj : new X_2(obj);
    }
    /**
     * Returns false only when a dictionary exists, the class is mapped in it and the class is
     * Externalizable, which are exactly the classes that readExternal in this class builds itself.
     */
    static boolean isResolveClassCached(Class clazz, IODictionary dict) {
        if (dict == null)
            dict = defaultDictionary;
        return dict == null || dict.getSlotForClassName(clazz.getName()) == null || !Externalizable.class.isAssignableFrom(clazz);
    }
    
    /**
     * Reads one type code and dispatches on it. Negative codes need no dictionary; zero and
     * positive codes must resolve through one, or an InvalidClassException is thrown.
     */
    static Object readObject(ObjectInput inStream) throws IOException, ClassNotFoundException {
        byte slot = inStream.readByte();
        if (slot < 0) {
            if (slot == NULL_OBJECT)
                return null;
            if (slot == UNMAPPED_OBJECT)
                return inStream.readObject();
            if (slot == OBJECT_ARRAY) {
                // The element count is packed; a negative result is rejected as corrupt before any
                // element is read.
                int length = IOUtil.readPackedUnsignedInt(inStream);
                if (length < 0)
                    throw new StreamCorruptedException();
                // The component class name is itself an encoded value (usually a short string). A
                // null name stands for Object[].
                String componentName = (String) readObject(inStream);
                Class componentClass = componentName == null ? null : ReflectUtil.getClassForName(componentName);
                // Elements are gathered first and then copied into an array of exactly that size.
                // toArray fills that array in place, and throws ArrayStoreException if an element
                // does not fit the component type.
                ArrayList<Object> items = new ArrayList<Object>();
                for (int i=0; i<length; i++)
                    items.add(readObject(inStream));
                Object[] objects;
                if (componentClass == null)
                    objects = new Object[items.size()];
                else
                    objects = (Object[]) Array.newInstance(componentClass, items.size());
                return items.toArray(objects);
            }
            // Each char was written as a packed unsigned int. For example, code -6 means 2 chars
            // follow.
            if (slot <= SHORT_STRING_CODE) {
                int sLength = SHORT_STRING_CODE - slot;
                char[] chars = new char[sLength];
                for (int i=0; i<sLength; i++)
                    chars[i] = (char) IOUtil.readPackedUnsignedInt(inStream);
                return new String(chars);
            }
            throw new InvalidClassException("invalid type code " + slot + ", unknown custom type?");
        }
        // assume mappable class name
        IODictionary dictionary = null;
        // The dictionary is chosen in the same order as in writeObject (stream provider first,
        // then the default). Reader and writer must end up with the same slot table.
        if (inStream instanceof IODictionary.Provider)
            dictionary = ((IODictionary.Provider) inStream).getIODictionary();
        if (dictionary == null) {
            dictionary = defaultDictionary;
        }
        if (dictionary == null)
            throw new InvalidClassException("IO optimization dictionary was not loaded, unable to decode byte " + slot);
        // Byte 0 means the real slot follows as a packed int; a positive byte is the slot itself.
        // For example, byte 5 means slot 5, and bytes 0 then packed 300 mean slot 300.
        int classSlot = slot == MAPPED_OBJECT ? IOUtil.readPackedUnsignedInt(inStream) : slot;
        // A custom marshaller takes priority. Without one, the slot's class must be Externalizable
        // and have an accessible no-arg constructor.
        IODictionary.CustomMarshaller marshaller = dictionary.getCustomMarshallerAt(classSlot);
        if (marshaller != null)
            return marshaller.readObject(inStream);
        return readExternal(inStream, dictionary.getClassAt(classSlot));
    }
    /**
     * Builds the instance with its no-arg constructor and checks the 16-bit folded serial version
     * UID. It then calls readExternal, follows any readResolve chain and finally applies the
     * stream's resolveObject hook, in that order.
     */
    private static Object readExternal(ObjectInput inStream, Class clazz) throws IOException, ClassNotFoundException {
        ObjectStreamClass descriptor = objectStreamClassLookup(clazz);
        if (inStream instanceof ObjectInputStream) { // allow override by subclass of ObjectInputStream
            // An ObjectInputStream subclass may substitute another class. In that case the
            // descriptor is looked up again, so the UID check uses the substituted class.
            Class override = resolveClass((ObjectInputStream) inStream, descriptor);
            if (override != clazz) {
                clazz = override;
                descriptor = objectStreamClassLookup(clazz);
            }
        }
        Object object;
        try {
            // Any failure to instantiate is wrapped in an unchecked exception rather than an
            // IOException, so stream-level handlers will not catch it.
            object = clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("unable to create instance of " + clazz.getName(), e); // likely programming error
        }
        // writeObject writes this short just before the writeExternal data, so it must be consumed
        // here, before readExternal.
        if (compressUID(descriptor.getSerialVersionUID()) != inStream.readShort()) {
            throw new InvalidClassException("serial version UID mismatch while loading " + clazz.getName() + " instance");
        }
        ((Externalizable) object).readExternal(inStream);
        object = followReadResolve(object);
        // allow override by subclass of ObjectInputStream
        if (inStream instanceof ObjectInputStream)
            object = resolveObject((ObjectInputStream) inStream, object);
        return object;
    }
    /**
     * Folds the 64-bit UID to 16 bits by XOR-ing its four 16-bit quarters; the cast to short drops
     * the sign-extended upper bits. For example, 0x0000000100000002L gives high=1 and low=2, and
     * 0^1^0^2 = 3.
     */
    private static short compressUID(long value) {
        int high = (int) (value >>> 32);
        int low = (int) value;
        return (short) ((high >> 16) ^ high ^ (low >> 16) ^ low);
    }
    
    /**
     * Steps in order: follow writeReplace, handle null, unwrap X_2/X.X, handle object arrays,
     * inline short strings, look up a dictionary slot, and otherwise fall back to serialization.
     */
    static void writeObject(ObjectOutput outStream, Object obj) throws IOException {
        try {
            // Reflective lookup of writeReplace can throw SecurityException. The object is then
            // written with the UNMAPPED_OBJECT code and standard serialization.
            obj = followWriteReplace(obj);
        } catch (SecurityException e) {
            // The set's add returns true only the first time a class is seen, so the warning
            // prints once per class.
            if (writeReplaceUnavailableWarning.add(obj.getClass()))
                System.err.println("falling back to serialization encoding for "
                        + (obj == null ? null : obj.getClass().getName())
                        + " instance: " + e);
            outStream.writeByte(UNMAPPED_OBJECT);
            outStream.writeObject(obj);
            return;
        }
        if (obj == null) {
            outStream.writeByte(NULL_OBJECT);
            return;
        }
        // The wrapper is removed after writeReplace, so the wrapped object's own class decides the
        // encoding and the slot.
        obj = unwrapXdotX(obj);
        Class clazz = obj.getClass();
        // Primitive arrays skip this branch and go through the dictionary, where "[Z", "[B", "[C",
        // "[I" and "[J" can map to the custom marshallers, or else through serialization.
        if (clazz.isArray() && !clazz.getComponentType().isPrimitive()) {
            outStream.writeByte(OBJECT_ARRAY);
            Class componentClass = clazz.getComponentType();
            // Object[] writes a null component name so the reader builds a plain Object[]. Other
            // element types write their class name; a String[], for instance, writes
            // "java.lang.String".
            if (componentClass == Object.class) {
                // a null component name is read back as a plain Object[]
                Object objects[] = (Object[]) obj;
                IOUtil.writePackedUnsignedInt(outStream, objects.length);
                writeObject(outStream, null);
                for (Object item : objects)
                    writeObject(outStream, item);
            } else {
                // Array.getLength and Array.get are used because the array is known only as Object
                // here.
                int length = Array.getLength(obj);
                IOUtil.writePackedUnsignedInt(outStream, length);
                writeObject(outStream, componentClass.getName());
                for (int i=0; i<length; i++)
                    writeObject(outStream, Array.get(obj, i));
            }
            return;
        }
        // special handling for strings without dynamic class checks
        if (obj instanceof String) {
            String str = (String)obj;
            int sLength = str.length();
            // Strings of up to 124 chars are written inline with no dictionary lookup. For
            // example, "ab" becomes byte -6 followed by packed 'a' and packed 'b'. Longer strings
            // fall through to the dictionary (CMString when mapped) or to serialization.
            if (sLength <= MAX_SHORT_STRING) {
                outStream.writeByte((byte) (SHORT_STRING_CODE - sLength));
                for (int i=0; i<sLength; i++) {
                    IOUtil.writePackedUnsignedInt(outStream, str.charAt(i));
                }
                return;
            }
        }
        // This must pick the dictionary the same way readObject does.
        IODictionary dictionary = null;
        if (outStream instanceof IODictionary.Provider)
            dictionary = ((IODictionary.Provider) outStream).getIODictionary();
        if (dictionary == null) {
            dictionary = defaultDictionary;
        }
        Integer mapSlot = dictionary == null ? null : dictionary.getSlotForClassName(clazz.getName());
        // A TreeSet with a comparator is sent through serialization, because CMTreeSet writes only
        // the elements and reads them back into a natural-order TreeSet.
        if (mapSlot == null || (obj instanceof TreeSet && ((TreeSet<?>) obj).comparator() != null)) {
            outStream.writeByte(UNMAPPED_OBJECT);
            outStream.writeObject(obj);
            return;
        }
        int slot = mapSlot;
        // Slots 1 to 127 fit in one positive byte. Slot 0 cannot, because byte 0 is the
        // MAPPED_OBJECT marker, so it and slots above 127 use the marker plus a packed int; slot
        // 300, for instance, is written as 0 then packed 300.
        if (slot <= 0 || slot > 127) {
            outStream.writeByte(MAPPED_OBJECT);
            IOUtil.writePackedUnsignedInt(outStream, slot);
        } else {
            outStream.writeByte((byte) slot);
        }
        IODictionary.CustomMarshaller marshaller = dictionary.getCustomMarshallerAt(slot);
        if (marshaller != null) {
            marshaller.writeObject(outStream, obj);
        } else {
            Object value = obj;
            // allow override by subclass of ObjectOutputStream
            if (outStream instanceof ObjectOutputStream) {
                // The slot byte for clazz has already been written. A replaceObject result is
                // therefore unwrapped and must keep the same class name, or decoding would use the
                // wrong class.
                value = replaceObject(outStream, obj);
                value = unwrapXdotX(value);
                if (obj != value && !value.getClass().getName().equals(clazz.getName()))
                    throw new RuntimeException("illegal replaceObject, replaced "
                            + clazz.getName() + " instance with " + value.getClass().getName() + " instance"); // likely programming error
            }
            // The UID short goes before the externalized data, which is the order readExternal
            // checks it in.
            outStream.writeShort(compressUID(objectStreamClassLookup(value.getClass()).getSerialVersionUID()));
            ((Externalizable) value).writeExternal(outStream);
        }
    }
    
    /**
     * Holds both a seeded list of classes that never trigger a warning and every class already
     * warned about, so each class warns at most once.
     */
    private static final Set<Class> notWireCompatibleWarning = Collections.synchronizedSet(new HashSet<Class>());
    static {
        // known classes that need no WireCompatible warning
        notWireCompatibleWarning.add(X_2.class);
        notWireCompatibleWarning.add(Boolean.class);
        notWireCompatibleWarning.add(Byte.class);
        notWireCompatibleWarning.add(Character.class);
        notWireCompatibleWarning.add(Double.class);
        notWireCompatibleWarning.add(Float.class);
        notWireCompatibleWarning.add(Integer.class);
        notWireCompatibleWarning.add(Long.class);
        notWireCompatibleWarning.add(Short.class);
        notWireCompatibleWarning.add(String.class);
        notWireCompatibleWarning.add(TreeSet.class);
        notWireCompatibleWarning.add(TreeMap.class);
        notWireCompatibleWarning.add(HashSet.class);
        notWireCompatibleWarning.add(HashMap.class);
        notWireCompatibleWarning.add(ArrayList.class);
        notWireCompatibleWarning.add(StackTraceElement.class);
        notWireCompatibleWarning.add(Subject.class);
        // ZoneInfo is added only if it can be loaded; lookup failures are ignored.
        try {
            notWireCompatibleWarning.add(Class.forName("sun.util.calendar.ZoneInfo"));
        } catch (SecurityException e) {
        } catch (ClassNotFoundException e) {
        }
        // These JDK implementation classes cannot be named directly, so each is taken from the
        // result of a factory call.
        notWireCompatibleWarning.add(Arrays.asList(new Object[0]).getClass());
        notWireCompatibleWarning.add(Collections.EMPTY_LIST.getClass());
        notWireCompatibleWarning.add(Collections.EMPTY_SET.getClass());
        notWireCompatibleWarning.add(Collections.EMPTY_MAP.getClass());
        notWireCompatibleWarning.add(Collections.singletonList(null).getClass());
        notWireCompatibleWarning.add(Collections.singleton(null).getClass());
        notWireCompatibleWarning.add(Collections.singletonMap(null, null).getClass());
        notWireCompatibleWarning.add(Collections.nCopies(0, null).getClass());
    }
    /**
     * Skips WireCompatible types, Throwables and arrays. Any other class not yet in the set is
     * added and warned about unless it directly declares an interface with the WireCompatible
     * name.
     */
    static void checkWireCompatible(Class clazz) {
        if (WireCompatible.class.isAssignableFrom(clazz) || Throwable.class.isAssignableFrom(clazz) || clazz.isArray())
            return;
        if (!notWireCompatibleWarning.add(clazz))
            return;
        // The name comparison also accepts a same-named interface that is a different Class
        // object. Only directly declared interfaces are checked, not inherited ones.
        Class [] interfaces = clazz.getInterfaces();
        for (Class iface : interfaces)
            if (iface.getName().equals("com.sydatro.util.WireCompatible"))
                return;
        System.err.println("IOUtil: " + clazz + " should be tagged as WireCompatible for serialized version management");
    }
    /**
     * readResolve and writeReplace use separate caches, so a class that has one method is not
     * mistaken for having the other.
     */
    private static Object followReadResolve(Object obj) {
        return followNamedMethod(obj, "readResolve", readResolveCache);
    }
    private static Object followWriteReplace(Object obj) {
        return followNamedMethod(obj, "writeReplace", writeReplaceCache);
    }
    /**
     * Repeatedly calls the class's no-arg method of the given name until a class has none, the
     * call returns the same instance, or the result is null (the loop then ends and null is
     * returned). For example, if A.writeReplace returns a B and B has no writeReplace, the result
     * is that B. Invocation failures are converted by ReflectUtil. A SecurityException from the
     * lookup propagates, and writeObject catches it.
     */
    private static Object followNamedMethod(Object obj, String name, Map<Class, Method> cache) throws SecurityException {
        while (obj != null) {
            Method m = getNamedMethod(obj.getClass(), name, cache);
            if (m == null)
                break;
            try {
                Object before = obj;
                obj = m.invoke(obj);
                if (obj == before)
                    break;
            } catch (Throwable t) {
                throw ReflectUtil.getRuntimeExceptionAfterInvoke(
                        "failed to invoke " + name, t);
            }
        }
        return obj;
    }
    /**
     * A sentinel stored in the caches to mean "looked up, none found", distinct from null, which
     * means "not looked up yet". It is compared by identity, so which declared method it holds
     * does not matter.
     */
    private static final Method NIL_METHOD;
    static {
        Method [] mlist = SerializationUtil.class.getDeclaredMethods();
        NIL_METHOD = mlist[0]; // arbitrary (recognizable)
    }
    /**
     * Weak keys stop the caches from keeping classes alive, and the synchronized wrappers allow
     * concurrent lookups.
     */
    private static final Map<Class,ObjectStreamClass> objectStreamClassByClazz =
        Collections.synchronizedMap(new WeakHashMap<Class,ObjectStreamClass>());
    private static final Map<Class,Method> readResolveCache =
        Collections.synchronizedMap(new WeakHashMap<Class,Method>());
    private static final Map<Class,Method> writeReplaceCache =
        Collections.synchronizedMap(new WeakHashMap<Class,Method>());
    /**
     * Walks from clazz up to, but not including, Object, looking for a declared no-arg method with
     * this name; private methods count too. The result, or NIL_METHOD, is cached under the
     * starting class even when the method came from a superclass.
     */
    private static Method getNamedMethod(Class clazz, String name, Map<Class, Method> cache) throws SecurityException {
        Method method = cache.get(clazz);
        if (method == NIL_METHOD) {
            return null;
        }
        if (method != null) {
            return method;
        }
        method = null;
        for (Class c=clazz; method==null && c!=Object.class; c=c.getSuperclass()) {
            try {
                method = c.getDeclaredMethod(name);
            } catch (NoSuchMethodException e) {
            } catch (AccessControlException e) {
                // For a java.* class the search stops quietly, so the method stays null and
                // NIL_METHOD is cached. For any other class the exception is rethrown with the
                // class name added.
                if (c.getName().startsWith("java")) {
                    break; // don't expect custom readResolve in sys class
                }
                String msg = "getNamedMethod: unable to get methods for class " + c.getName() + "\n" +
                        e.getMessage();
                throw new AccessControlException(msg, e.getPermission());
            }
        }
        
        if (method == null)
            cache.put(clazz, NIL_METHOD);
        else {
            // non-public methods or classes must be made accessible before invoking
            if (!Modifier.isPublic(clazz.getModifiers())
                    || !Modifier.isPublic(method.getModifiers()))
                try {
                    // writeReplace and readResolve are often private or sit in non-public classes,
                    // so access must be forced before invoke.
                    method.setAccessible(true);
                } catch (AccessControlException e) {
                    String msg = "getNamedMethod: unable to modify accessibility of method " + method.getName() + " in class " + clazz.getName() + "\n" +
                            e.getMessage();
                    throw new AccessControlException(msg, e.getPermission());
                }
            cache.put(clazz, method);
        }
        
        return method;
    }
    /**
     * Memoizes ObjectStreamClass.lookup per class. Two threads missing at the same time both look
     * up and store the same descriptor.
     */
    private static ObjectStreamClass objectStreamClassLookup(Class clazz) {
        ObjectStreamClass descriptor = objectStreamClassByClazz.get(clazz);
        if (descriptor != null)
            return descriptor;
        descriptor = ObjectStreamClass.lookup(clazz);
        objectStreamClassByClazz.put(clazz, descriptor);
        return descriptor;
    }
    /**
     * Calls the stream's resolveClass so that subclass overrides run. A
     * DelegatingObjectInputStream is called directly; any other stream goes through the reflective
     * handle. Without that handle, the class comes from the descriptor or from its name.
     */
    private static Class resolveClass(ObjectInputStream stream, ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (stream instanceof Deserializer.DelegatingObjectInputStream)
            return ((Deserializer.DelegatingObjectInputStream)stream).resolveClass(desc);
        if (objectInputStreamResolveClassMethod == null) {
            // no reflective access, resolve directly
            Class c = desc.forClass();
            if (c == null) {
                c = ReflectUtil.getClassForName(desc.getName());
            }
            return c;
        }
        try {
            return (Class) objectInputStreamResolveClassMethod.invoke(stream, desc);
        } catch (Throwable t) {
            // InvocationTargetException is unwrapped, so the override's own IOException or
            // ClassNotFoundException reaches the caller unchanged.
            Throwable cause = t;
            if (cause instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) t).getTargetException();
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException("failed to invoke "
                        + objectInputStreamResolveClassMethod.getName(), cause);
            }
        }
    }
    /**
     * These three handles are set once by the static block below; they are all null when any of
     * them could not be made accessible.
     */
    private static final Method objectInputStreamResolveClassMethod;
    private static final Method objectInputStreamResolveObjectMethod;
    private static final Method objectOutputStreamReplaceObjectMethod;
    /**
     * Lets a DelegatingObjectInputStream or an ObjectInputStream subclass substitute the decoded
     * object.
     */
    private static Object resolveObject(ObjectInputStream stream, Object obj) throws IOException {
        if (stream instanceof Deserializer.DelegatingObjectInputStream)
            return ((Deserializer.DelegatingObjectInputStream)stream).resolveObject(obj);
        return resolveOrReplaceObject(objectInputStreamResolveObjectMethod, stream, obj);
    }
    /**
     * Called only with an ObjectOutputStream; a DelegatingObjectOutputStream is asked directly.
     */
    private static Object replaceObject(ObjectOutput stream, Object obj) throws IOException {
        if (stream instanceof Serializer.DelegatingObjectOutputStream)
            return ((Serializer.DelegatingObjectOutputStream)stream).replaceObject(obj);
        return resolveOrReplaceObject(objectOutputStreamReplaceObjectMethod, stream, obj);
    }
    /**
     * When no handle is available the object is returned unchanged. Otherwise the unwrapped cause
     * is rethrown, and any other checked exception is wrapped.
     */
    private static Object resolveOrReplaceObject(Method method, Object stream, Object obj) throws IOException {
        if (method == null)
            return obj;
        try {
            return method.invoke(stream, obj);
        } catch (Throwable t) {
            Throwable cause = t;
            if (cause instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) t).getTargetException();
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException("failed to invoke " + method.getName(), cause);
            }
        }
    }
    static {
        // All three lookups share one try, so a single failure disables all three hooks together
        // and callers fall back the same way.
        Method resolveClass = null;
        Method resolveObject = null;
        Method replaceObject = null;
        try {
            resolveClass = ObjectInputStream.class
                    .getDeclaredMethod("resolveClass", ObjectStreamClass.class);
            resolveClass.setAccessible(true);
            resolveObject = ObjectInputStream.class
                    .getDeclaredMethod("resolveObject", Object.class);
            resolveObject.setAccessible(true);
            replaceObject = ObjectOutputStream.class
                    .getDeclaredMethod("replaceObject", Object.class);
            replaceObject.setAccessible(true);
        } catch (Exception e) {
            resolveClass = resolveObject = replaceObject = null;
            System.err.println("unable to get direct access to Object{Input,Output}Stream methods");
        }
        objectInputStreamResolveClassMethod = resolveClass;
        objectInputStreamResolveObjectMethod = resolveObject;
        objectOutputStreamReplaceObjectMethod = replaceObject;
    }
    /**
     * Records classes already warned about in writeObject's writeReplace fallback.
     */
    private static final Set<Class> writeReplaceUnavailableWarning = Collections
            .synchronizedSet(new HashSet<Class>());
    
    /**
     * X_2 instances are unwrapped through their readResolve directly. Instances of a class named
     * exactly "X.X" are unwrapped through a reflective public readResolve, and any failure there
     * becomes a RuntimeException. All other objects pass through unchanged.
     */
    private static Object unwrapXdotX(Object o) {
        if (o instanceof X_2)
            return ((X_2) o).readResolve();
        Class<? extends Object> clazz = o.getClass();
        if ("X.X".equals(clazz.getName())) {
            try {
                return clazz.getMethod("readResolve").invoke(o);
            } catch (Exception e) {
                throw new RuntimeException("unable to unwrap "
                        + o.getClass() + " from X.X instance");
            }
        }
        return o;
    }
    static {
        // predefined custom marshallers, keyed by class name
        marshallersByName.put("[Z", new CMBooleanArray());
        // Keys are Class.getName forms, such as "[B" for byte[].
        marshallersByName.put("[B", new CMByteArray());
        marshallersByName.put("[C", new CMCharArray());
        marshallersByName.put("[I", new CMIntegerArray());
        marshallersByName.put("[J", new CMLongArray());
        marshallersByName.put("java.lang.Integer", new CMInteger());
        marshallersByName.put("java.lang.Long", new CMLong());
        marshallersByName.put("java.lang.String", new CMString());
        marshallersByName.put("java.util.Date", new CMDate());
        marshallersByName.put("java.util.ArrayList", new CMArrayList());
        marshallersByName.put("java.util.HashSet", new CMHashSet());
        marshallersByName.put("java.util.HashMap", new CMHashMap());
        marshallersByName.put("java.util.TreeSet", new CMTreeSet());
    }
    
    /**
     * Packs eight booleans per byte, with element i stored in bit i%8 of byte i/8. For example, 10
     * elements take 2 bytes, and element 9 sets bit 1 of byte 1. The writer always leaves the
     * padding bits zero.
     */
    private static class CMBooleanArray implements IODictionary.CustomMarshaller {
        CMBooleanArray() {}
        public void writeObject(ObjectOutput outStream, Object obj)
                throws IOException {
            boolean[] booleans = (boolean[]) obj;
            byte[] bytes = new byte[(booleans.length + 7) / 8];
            for (int i = booleans.length - 1; i >= 0; i--) {
                if (booleans[i]) {
                    bytes[i / 8] |= 1 << (i % 8);
                }
            }
            IOUtil.writePackedUnsignedInt(outStream, booleans.length);
            outStream.write(bytes);
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            int limit = IOUtil.readPackedUnsignedInt(inStream);
            // The upper bound keeps limit+7 from overflowing in the byte count.
            if (limit < 0 || limit > Integer.MAX_VALUE - 7)
                throw new StreamCorruptedException();
            int nBytes = (limit + 7) / 8;
            IOUtil.checkByteArrayReadSize(nBytes);
            ByteBuffer input = IOUtil.readFully(inStream, nBytes);
            boolean[] booleans = new boolean[limit];
            try {
                int index = 0;
                // Every bit of every byte is visited. A set padding bit past limit indexes beyond
                // the array, and that is reported as StreamCorruptedException.
                for (int i = 0; i < nBytes; i++) {
                    byte b = input.get();
                    for (int j = 0; j < 8; j++) {
                        if (((b >>> j) & 1) == 1) {
                            booleans[index] = true;
                        }
                        index++;
                    }
                }
                return booleans;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new StreamCorruptedException();
            }
        }
    }
    /**
     * Writes the length followed by the raw bytes; IOUtil checks the size before the array is
     * allocated.
     */
    private static class CMByteArray implements IODictionary.CustomMarshaller {
        CMByteArray() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            byte[] bytes = (byte[]) obj;
            IOUtil.writePackedUnsignedInt(outStream, bytes.length);
            outStream.write(bytes);
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            int length = IOUtil.readPackedUnsignedInt(inStream);
            IOUtil.checkByteArrayReadSize(length);
            byte [] bytes = new byte [length];
            inStream.readFully(bytes);
            return bytes;
        }
    }
    /**
     * Each char is written with writeChar as two big-endian bytes, and the reader rebuilds it high
     * byte first.
     */
    private static class CMCharArray implements IODictionary.CustomMarshaller {
        CMCharArray() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            char[] chars = (char[]) obj;
            IOUtil.writePackedUnsignedInt(outStream, chars.length);
            for (char c : chars)
                outStream.writeChar(c);
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            int length = IOUtil.readPackedUnsignedInt(inStream);
            // The bound keeps 2*length within int range.
            if (length < 0 || length >= Integer.MAX_VALUE/2)
                throw new StreamCorruptedException();
            ByteBuffer buffer = IOUtil.readFully(inStream, 2*length);
            char [] chars = new char[length];
            for (int i=0; i<length; i++) {
                chars[i] = (char)(((buffer.get()&0xFF) << 8) + (buffer.get()&0xFF) );
            }
            return chars;
        }
    }
    /**
     * Each int is written as four big-endian bytes and rebuilt from the buffer in the same order.
     */
    private static class CMIntegerArray implements IODictionary.CustomMarshaller {
        CMIntegerArray() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            int[] ints = (int[]) obj;
            IOUtil.writePackedUnsignedInt(outStream, ints.length);
            for (int i : ints)
                outStream.writeInt(i);
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            int length = IOUtil.readPackedUnsignedInt(inStream);
            // The bound keeps 4*length within int range.
            if (length < 0 || length >= Integer.MAX_VALUE/4)
                throw new StreamCorruptedException();
            ByteBuffer buffer = IOUtil.readFully(inStream, 4*length);
            int [] ints = new int[length];
            for (int i=0; i<length; i++) {
                ints[i] = ((buffer.get()&0xFF) << 24) + ((buffer.get()&0xFF) << 16) + ((buffer.get()&0xFF) << 8) + (buffer.get()&0xFF);
            }
            return ints;
        }
    }
    /**
     * Each long is written as eight big-endian bytes.
     */
    private static class CMLongArray implements IODictionary.CustomMarshaller {
        CMLongArray() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            long[] longs = (long[]) obj;
            IOUtil.writePackedUnsignedInt(outStream, longs.length);
            for (long l : longs)
                outStream.writeLong(l);
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            int length = IOUtil.readPackedUnsignedInt(inStream);
            if (length < 0 || length >= Integer.MAX_VALUE/8)
                throw new StreamCorruptedException();
            ByteBuffer buffer = IOUtil.readFully(inStream, 8*length);
            long [] longs = new long[length];
            for (int i=0; i<length; i++) {
                // The high word is shifted left by 32, and the low word is masked to its unsigned
                // value. Without the mask, a low word of 0xFFFFFFFF would sign-extend to -1 and
                // corrupt the sum.
                longs[i] = (((long)(((buffer.get()&0xFF) << 24) + ((buffer.get()&0xFF) << 16) + ((buffer.get()&0xFF) << 8) + (buffer.get()&0xFF))) << 32) +
                        ((((buffer.get()&0xFF) << 24) + ((buffer.get()&0xFF) << 16) + ((buffer.get()&0xFF) << 8) + (buffer.get()&0xFF))&0x00000000FFFFFFFFL);
            }
            return longs;
        }
    }
    /**
     * Fixed four bytes, with no type checks beyond the cast.
     */
    private static class CMInteger implements IODictionary.CustomMarshaller {
        CMInteger() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            outStream.writeInt(((Integer)obj).intValue());
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            return Integer.valueOf(inStream.readInt());
        }
    }
    private static class CMLong implements IODictionary.CustomMarshaller {
        CMLong() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            outStream.writeLong(((Long)obj).longValue());
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            return Long.valueOf(inStream.readLong());
        }
    }
    /**
     * Used for strings longer than the inline limit when java.lang.String is mapped.
     */
    private static class CMString implements IODictionary.CustomMarshaller {
        CMString() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            String str = (String)obj;
            IOUtil.writePackedString(outStream, str);
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            return IOUtil.readPackedString(inStream);
        }
    }
    /**
     * Only the epoch milliseconds are kept. Slots match exact class names, so only plain
     * java.util.Date instances reach this marshaller.
     */
    private static class CMDate implements IODictionary.CustomMarshaller {
        CMDate() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            outStream.writeLong(((Date)obj).getTime());
        }
        public Object readObject(ObjectInput inStream) throws IOException {
            return new Date(inStream.readLong());
        }
    }
    /**
     * Writes the size and then each element as a nested encoded value, so elements can be of any
     * type and may be null. Reading restores the same order.
     */
    private static class CMArrayList implements IODictionary.CustomMarshaller {
        CMArrayList() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            ArrayList<?> list = (ArrayList<?>) obj;
            int length = list.size();
            IOUtil.writePackedUnsignedInt(outStream, length);
            for (int i=0; i<length; i++) {
                Object element = list.get(i);
                IOUtil.writeObject(outStream, element);
            }
        }
        public Object readObject(ObjectInput inStream) throws IOException, ClassNotFoundException {
            int length = IOUtil.readPackedUnsignedInt(inStream);
            if (length < 0)
                throw new StreamCorruptedException();
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i=0; i<length; i++) {
                Object element = IOUtil.readObject(inStream);
                list.add(element);
            }
            return list;
        }
    }
    /**
     * Writes exactly size() elements. A leftover element means the set grew during the write,
     * which is reported as ConcurrentModificationException.
     */
    private static class CMHashSet implements IODictionary.CustomMarshaller {
        CMHashSet() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            HashSet<?> set = (HashSet<?>) obj;
            int length = set.size();
            IOUtil.writePackedUnsignedInt(outStream, length);
            Iterator<?> elements = set.iterator();
            for (int i=0; i<length; i++) {
                Object element = elements.next();
                IOUtil.writeObject(outStream, element);
            }
            if (elements.hasNext())
                throw new ConcurrentModificationException();
        }
        public Object readObject(ObjectInput inStream) throws IOException, ClassNotFoundException {
            int length = IOUtil.readPackedUnsignedInt(inStream);
            if (length < 0)
                throw new StreamCorruptedException();
            HashSet<Object> set = new HashSet<Object>();
            for (int i=0; i<length; i++) {
                Object element = IOUtil.readObject(inStream);
                set.add(element);
            }
            return set;
        }
    }
    /**
     * Each entry is written as a nested key followed by a nested value, and read back in that same
     * order.
     */
    private static class CMHashMap implements IODictionary.CustomMarshaller {
        CMHashMap() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            HashMap<?,?> map = (HashMap<?,?>) obj;
            int length = map.size();
            IOUtil.writePackedUnsignedInt(outStream, length);
            Iterator<?> entries = map.entrySet().iterator();
            for (int i=0; i<length; i++) {
                Map.Entry<?,?> entry = (Map.Entry<?,?>) entries.next();
                IOUtil.writeObject(outStream, entry.getKey());
                IOUtil.writeObject(outStream, entry.getValue());
            }
            if (entries.hasNext())
                throw new ConcurrentModificationException();
        }
        public Object readObject(ObjectInput inStream) throws IOException, ClassNotFoundException {
            int length = IOUtil.readPackedUnsignedInt(inStream);
            if (length < 0)
                throw new StreamCorruptedException();
            HashMap<Object,Object> map = new HashMap<Object,Object>();
            for (int i=0; i<length; i++) {
                Object key = IOUtil.readObject(inStream);
                Object value = IOUtil.readObject(inStream);
                map.put(key, value);
            }
            return map;
        }
    }
    /**
     * Reading always builds a natural-order TreeSet, so the elements must be mutually Comparable.
     * This is why writeObject sends comparator-ordered sets through serialization instead.
     */
    private static class CMTreeSet implements IODictionary.CustomMarshaller {
        CMTreeSet() {}
        public void writeObject(ObjectOutput outStream, Object obj) throws IOException {
            TreeSet<?> set = (TreeSet<?>) obj;
            int length = set.size();
            IOUtil.writePackedUnsignedInt(outStream, length);
            Iterator<?> elements = set.iterator();
            for (int i=0; i<length; i++) {
                Object element = elements.next();
                IOUtil.writeObject(outStream, element);
            }
            if (elements.hasNext())
                throw new ConcurrentModificationException();
        }
        public Object readObject(ObjectInput inStream) throws IOException, ClassNotFoundException {
            int length = IOUtil.readPackedUnsignedInt(inStream);
            TreeSet<Object> set = new TreeSet<Object>();
            for (int i=0; i<length; i++) {
                Object element = IOUtil.readObject(inStream);
                set.add(element);
            }
            return set;
        }
    }
    
    /**
     * Array index equals slot. Each non-null name gets a forward entry, a reverse entry and any
     * matching predefined marshaller. Slot 0 never gets a class, because byte 0 is the
     * MAPPED_OBJECT marker. Null entries leave gaps that decode as unknown slots.
     */
    static class IODictionaryImpl implements IODictionary {
        IODictionaryImpl(String[] typeMapping) {
            int virtualLength = typeMapping.length;
            if (virtualLength > 0 && typeMapping[0] != null)
                System.err.println(SerializationUtil.class.getSimpleName() + " dictionary slot 0 is ignored.");
            _reverseTypeMapping = new HashMap<String, Integer>(virtualLength);
            _forwardTypeMapping = new String[virtualLength];
            _marshallers = new CustomMarshaller[virtualLength];
            _classMappingCache = new Class[virtualLength]; 
            for (int slot=1; slot<virtualLength && slot<typeMapping.length; slot++) {
                String name = typeMapping[slot];
                if (name == null)
                    continue;
                // When a name appears twice, the later slot wins in the reverse map, so writers
                // use that slot while both slots still decode.
                _reverseTypeMapping.put(name, slot);
                _forwardTypeMapping[slot] = name;
                _marshallers[slot] = marshallersByName.get(name);
            }
        }
        /**
         * An empty mapping array gives -1.
         */
        public int getMaxSlot() {
            return _forwardTypeMapping.length-1;
        }
        public Integer getSlotForClassName(String classname) {
            return _reverseTypeMapping.get(classname);
        }
        public String getClassNameAt(int slot) {
            return _forwardTypeMapping[slot];
        }
        /**
         * Loads the class on first use and caches it per slot under the array's lock. Two threads
         * may both load it, and they store the same class.
         */
        public Class getClassAt(int slot) throws InvalidClassException, ClassNotFoundException {
            String classname = _forwardTypeMapping[slot];
            if (classname == null)
                throw new InvalidClassException("unknown IO dictonary slot " + slot);
            Class clazz;
            synchronized(_classMappingCache) {
                clazz = _classMappingCache[slot];
            }
            if (clazz == null) {
                clazz = ReflectUtil.getClassForName(classname);
                synchronized(_classMappingCache) {
                    _classMappingCache[slot] = clazz;
                }
            }
            return clazz;
        }
        /**
         * Returns null when the slot has no predefined marshaller, which sends callers to the
         * Externalizable path.
         */
        public IODictionary.CustomMarshaller getCustomMarshallerAt(int slot) {
            return _marshallers[slot];
        }
        private final HashMap<String,Integer> _reverseTypeMapping;
        private final String [] _forwardTypeMapping;
        private final IODictionary.CustomMarshaller[] _marshallers;
        private final Class[] _classMappingCache;
    }
}
