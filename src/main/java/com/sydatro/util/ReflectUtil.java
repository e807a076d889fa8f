package com.sydatro.util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * offers assorted Class-related utility methods.
 */
public class ReflectUtil {

    /**
     * Only the eight primitive keywords are mapped. Any other name, "void" included, falls through
     * to the class loader lookups.
     */
    private static final Map<String, Class> PRIMITIVE_BY_NAME = new HashMap<String, Class>();

    static {
        PRIMITIVE_BY_NAME.put("byte", byte.class);
        PRIMITIVE_BY_NAME.put("short", short.class);
        PRIMITIVE_BY_NAME.put("int", int.class);
        PRIMITIVE_BY_NAME.put("long", long.class);
        PRIMITIVE_BY_NAME.put("float", float.class);
        PRIMITIVE_BY_NAME.put("double", double.class);
        PRIMITIVE_BY_NAME.put("boolean", boolean.class);
        PRIMITIVE_BY_NAME.put("char", char.class);
    }

    private ReflectUtil() {
        // prevent instantiation
    }

    /**
     * returns the Class object for the specified class name, as determined by
     * ReflectUtil.getClassForName(className,null,false).
     * 
     * @throws ClassNotFoundException
     *             if the class cannot be found
     */
    public static Class getClassForName(String className)
            throws ClassNotFoundException {
        return getClassForName(className, null, false);
    }

    /**
     * returns the Class object for the specified class name. Trailing "[]"
     * pairs yield the corresponding array class. The following will be tried
     * in order until one succeeds (or all fail, in which case the first
     * ClassNotFoundException encountered will be thrown): - lookup as a
     * primitive type - Class.forName(className) - the current thread's
     * context ClassLoader (and its parents, if getParentLoaderRecursively) -
     * the ClassLoader of parentLoaderHint (and its parents, if
     * getParentLoaderRecursively)
     * 
     * @throws ClassNotFoundException
     *             if the class cannot be found
     */
    public static Class getClassForName(String className,
            Class parentLoaderHint, boolean getParentLoaderRecursively)
            throws ClassNotFoundException {
        // Each trailing "[]" pair is stripped and counted. For example, "int[][]" becomes "int"
        // with rank 2, which resolves to int[][].class.
        int rank = 0;
        while (className.endsWith("[]")) {
            // array
            rank++;
            className = className.substring(0, className.length() - 2);
        }
        Class c = getClassForName2(className, parentLoaderHint,
                getParentLoaderRecursively);
        // Adds one array dimension per rank by taking the class of an empty array of the current
        // type. String with rank 1 gives String[].
        for (; rank-- > 0;) {
            c = Array.newInstance(c, 0).getClass();
        }
        return c;
    }

    /**
     * logic invoked by getClassForName() to determine the component class
     */
    private static Class getClassForName2(String className,
            Class parentLoaderHint, boolean getParentLoaderRecursively)
            throws ClassNotFoundException {
        try {
            // Primitives are checked first because Class.forName("int") throws
            // ClassNotFoundException.
            Class c = PRIMITIVE_BY_NAME.get(className);
            if (c != null)
                return c;

            ClassNotFoundException firstCnfe = null;
            try {
                // This uses the loader that defined ReflectUtil and initializes the class.
                return Class.forName(className);
            }
            catch (ClassNotFoundException e) {
                // Every later failure is dropped, so the exception finally thrown is always this
                // one.
                firstCnfe = e;
            }

            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            while (cl != null) {
                try {
                    // Passing true runs static initializers. Their failures surface as
                    // ExceptionInInitializerError and are handled below, not as a not-found.
                    return Class.forName(className, true, cl);
                }
                catch (ClassNotFoundException e) {
                    if (firstCnfe == null)
                        firstCnfe = e;
                    // When the search is not recursive, the loop ends after the context loader
                    // alone.
                    cl = getParentLoaderRecursively ? cl.getParent() : null;
                }
            }

            // Classes from the bootstrap loader report a null loader, so a hint such as
            // String.class skips this step entirely.
            cl = parentLoaderHint == null ? null
                    : parentLoaderHint.getClassLoader();
            while (cl != null) {
                System.err.println("looking for " + className + " in "
                        + cl);
                try {
                    return Class.forName(className, true, cl);
                }
                catch (ClassNotFoundException e) {
                    if (firstCnfe == null)
                        firstCnfe = e;
                    cl = getParentLoaderRecursively ? cl.getParent() : null;
                }
            }

            throw firstCnfe;
        }
        catch (ExceptionInInitializerError e) {
            System.err
                    .println("ERROR: problem during class initialization of '"
                            + className + "':");
            e.printStackTrace(System.err);
            throw e;
        }
    }

    /**
     * returns the non-primitive equivalent class object; formily, replaces eg
     * 'int' with 'Integer'
     */
    public static Class getNonPrimitiveClass(Class c) {
        // void.class is primitive but has no case below, so it reaches the RuntimeException.
        if (c.isPrimitive()) {
            if (c == boolean.class)
                return Boolean.class;
            if (c == byte.class)
                return Byte.class;
            if (c == char.class)
                return Character.class;
            if (c == short.class)
                return Short.class;
            if (c == int.class)
                return Integer.class;
            if (c == long.class)
                return Long.class;
            if (c == float.class)
                return Float.class;
            if (c == double.class)
                return Double.class;
            throw new RuntimeException("logic error");
        }
        return c;
    }

    /**
     * returns the "version" property from META-INF/[jarName].properties, or
     * the default value if the property cannot be found. The property file is
     * searched for according to <code>cl.getResource()</code> semantics.
     */
    public static String getJARVersion(ClassLoader cl, String jarName,
            String defaultVersion) {
        // For example, jarName "foo" looks up "META-INF/foo.properties".
        String name = "META-INF/" + jarName + ".properties";
        try {
            // The fallbacks run in order: the given loader, then the system loader, then the
            // context loader. A RuntimeException from either lookup is ignored so the next
            // fallback still gets a chance.
            if (cl == null)
                cl = ClassLoader.getSystemClassLoader();
        }
        catch (RuntimeException e) {
        }

        try {
            if (cl == null)
                cl = Thread.currentThread().getContextClassLoader();
        }
        catch (RuntimeException e) {
        }

        if (cl != null) {
            URL url = cl.getResource(name);
            if (url != null) {
                try {
                    Properties p = new Properties();
                    // A failure to open or parse the file yields defaultVersion, and so does a
                    // file without a "version" key.
                    p.load(url.openStream());
                    return p.getProperty("version", defaultVersion);
                }
                catch (IOException e) {
                }
            }
        }
        return defaultVersion;
    }

    /**
     * helper method for reflective invocation techniques. the throwable must
     * be the result of a reflective method invocation. this method re-throws
     * Errors, and returns Exceptions as-is. all other throwables are wrapped
     * in an Exception with the message 'msg'.
     * 
     * @throws Error
     */
    public static Exception getExceptionAfterInvoke(String msg, Throwable t) {
        // Only one level of InvocationTargetException is unwrapped.
        if (t instanceof InvocationTargetException)
            t = ((InvocationTargetException)t).getTargetException();
        // Errors are thrown rather than returned, so a caller writing "throw
        // getExceptionAfterInvoke(...)" still propagates them unwrapped.
        if (t instanceof Error)
            throw (Error)t;
        if (t instanceof Exception)
            return (Exception)t;
        return new Exception(msg, t);
    }

    /**
     * helper method for reflective invocation techniques. the throwable must
     * be the result of a reflective method invocation. this method re-throws
     * Errors, and returns RuntimeExceptions as-is. all other throwables are
     * wrapped in a RuntimeException with the message 'msg'.
     * 
     * @throws Error
     */
    public static RuntimeException getRuntimeExceptionAfterInvoke(String msg,
            Throwable t) {
        if (t instanceof InvocationTargetException)
            t = ((InvocationTargetException)t).getTargetException();
        // Errors propagate directly. Checked exceptions come back wrapped, with the original as
        // the cause.
        if (t instanceof Error)
            throw (Error)t;
        if (t instanceof RuntimeException)
            return (RuntimeException)t;
        return new RuntimeException(msg, t);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * creates an instance of the specified type from a single argument. the
     * instantiator is one of: a static "get[ShortTypeName]" method, else a
     * static "get" method, taking argType and returning a type-assignable
     * result; otherwise a one-arg constructor accepting argType. the chosen
     * instantiator is cached against the specified cache.
     * 
     * @throws NoSuchMethodException
     *             if no instantiator is found per the above rules
     */
    @SuppressWarnings("unchecked")
    public static <T, P> T createInstance(Map<Class, Object> cache,
            Class<T> type, Class<? extends P> argType, P arg)
            throws NoSuchMethodException, InstantiationException,
            InvocationTargetException, IllegalAccessException {
        // The cache is keyed by type alone. A later call with a different argType reuses whichever
        // instantiator was chosen first. The lock is held on the cache itself, so every thread
        // using the same map shares it.
        Constructor constructor = null;
        Method factoryMethod = null;

        synchronized (cache) {
            Object o = cache.get(type);
            if (o instanceof Method) {
                factoryMethod = (Method)o;
            }
            else if (o instanceof Constructor) {
                constructor = (Constructor)o;
            }
            else {
                // Messages collect from each failed lookup and are used only when nothing
                // qualifies.
                String diagnostics = "";
                try {
                    constructor = type.getConstructor(argType);
                }
                catch (NoSuchMethodException e) {
                    diagnostics = "neither " + e.getMessage();
                }
                try {
                    // getMethod sees public methods only, inherited ones included.
                    factoryMethod = type.getMethod("get", argType);
                    // assure static & returns T
                    int modifiers = factoryMethod.getModifiers();
                    if ((modifiers & Modifier.STATIC) == 0
                            || !type.isAssignableFrom(factoryMethod
                                    .getReturnType()))
                        factoryMethod = null;
                }
                catch (NoSuchMethodException e) {
                    diagnostics += " nor " + e.getMessage();
                }

                // This lookup runs second and overwrites factoryMethod, so "get<ShortName>" wins
                // over "get". If it exists but is not static or has an unsuitable return type,
                // factoryMethod is cleared, discarding a qualifying "get" as well. If it is
                // absent, the "get" result stands.
                try {
                    String typeName = type.getName();
                    // The text after the last '.' is used. "a.b.Foo" gives "getFoo", and a nested
                    // "a.b.Outer$Inner" gives "getOuter$Inner".
                    String shortTypeName = typeName.substring(typeName
                            .lastIndexOf('.') + 1);
                    factoryMethod = type.getMethod("get" + shortTypeName,
                            argType);
                    // assure static & returns T
                    int modifiers = factoryMethod.getModifiers();
                    if ((modifiers & Modifier.STATIC) == 0
                            || !type.isAssignableFrom(factoryMethod
                                    .getReturnType()))
                        factoryMethod = null;
                }
                catch (NoSuchMethodException e) {
                    diagnostics += " nor " + e.getMessage();
                }

                if (factoryMethod == null && constructor == null)
                    throw new NoSuchMethodException(diagnostics);

                // A factory method is cached in preference to a constructor when both qualify.
                cache
                        .put(type, factoryMethod != null ? (Object)factoryMethod
                                : (Object)constructor);
            }
        }
        // The call is made outside the lock, so a slow instantiator does not block other callers
        // of the same cache.
        if (factoryMethod != null)
            return (T)factoryMethod.invoke(null, arg);
        return (T)constructor.newInstance(arg);
    }

    /**
     * reflectively invokes a public method or constructor. if the instance is
     * null and the method name is "new", a matching public constructor is
     * invoked; otherwise a matching public method is invoked (only static
     * methods are considered if the instance is null). a method or
     * constructor matches if its parameter count equals the number of args
     * and each arg is assignable to its parameter type, by boxing rules.
     * 
     * @throws IllegalArgumentException
     *             if no method/constructor matches, or if more than one does
     * @throws RuntimeException
     *             if the invocation fails
     */
    public static <T> Object invoke(Class<T> clazz, T instance, String methodName,
            Object[] args) {
        // "new" means a constructor only when instance is null. With an instance, a method
        // literally named "new" is sought instead.
        if (methodName.equals("new") && instance == null)
            return invokeConstructor(clazz, args);
        else
            return invokeMethod(clazz, instance, methodName, args);
    }

    private static <T> T invokeConstructor(Class<T> clazz, Object[] args) {
        Constructor[] constructors = clazz.getConstructors();
        Constructor match = null;
        // Every candidate is examined rather than stopping at the first, so an ambiguous call is
        // rejected whatever order getConstructors returns.
        for (int i = constructors.length - 1; i >= 0; i--) {
            if (signatureMatches(constructors[i].getParameterTypes(), args)) {
                if (match != null)
                    throw new IllegalArgumentException(
                            "ReflectUtil.invoke: parameters do not distinguish "
                                    + "call to " + clazz.getName()
                                    + " constructor");
                match = constructors[i];
            }
        }
        if (match == null)
            throw new IllegalArgumentException(
                    "ReflectUtil.invoke: no matching constructor for "
                            + clazz.getName());
        try {
            // Exceptions from the constructor arrive wrapped in InvocationTargetException and are
            // unwrapped by the helper.
            return (T)match.newInstance(args);
        }
        catch (Exception e) {
            throw getRuntimeExceptionAfterInvoke("while constructing "
                    + clazz.getName() + ": " + e, e);
        }
    }

    private static <T> Object invokeMethod(Class<T> clazz, T instance, String methodName,
            Object[] args) {
        Method[] methods = clazz.getMethods();
        Method match = null;
        for (int i = methods.length - 1; i >= 0; i--) {
            // With a null instance only static methods qualify. With an instance, both static and
            // instance methods do.
            if (methods[i].getName().equals(methodName)
                    && (instance != null || Modifier.isStatic(methods[i]
                            .getModifiers()))
                    && signatureMatches(methods[i].getParameterTypes(), args)) {
                if (match != null)
                    throw new IllegalArgumentException(
                            "ReflectUtil.invoke: "
                                    + "parameters do not distinguish call to "
                                    + methodName);
                match = methods[i];
            }
        }
        if (match == null)
            throw new IllegalArgumentException(
                    "ReflectUtil.invoke: no matching method named " + methodName);
        try {
            return match.invoke(instance, args);
        }
        catch (Exception e) {
            throw getRuntimeExceptionAfterInvoke("while calling "
                    + clazz.getName() + "." + methodName + ": " + e, e);
        }
    }

    /**
     * A null arg matches any non-primitive parameter. Primitive parameters are compared through
     * their wrapper class, with no widening: an int parameter accepts an Integer but not a Long or
     * a Short.
     */
    private static boolean signatureMatches(Class[] params, Object[] args) {
        if (params.length != args.length)
            return false;

        for (int i = args.length - 1; i >= 0; i--) {
            if (args[i] == null) {
                if (params[i].isPrimitive())
                    return false;
            }
            else if (!getNonPrimitiveClass(params[i]).isAssignableFrom(
                    args[i].getClass()))
                return false;
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // well-known special handling

    private static Boolean isWebStart = null;

    /**
     * determines whether the JVM may be running in Java WebStart environment,
     * based on reflective invocation of the javax.jnlp API.
     */
    public static boolean isWebStart() {
        // The result is computed once and cached. Concurrent first calls may each compute it, but
        // they store the same value.
        if (isWebStart == null) {
            boolean m = false;
            try {
                Class sm = Class.forName("javax.jnlp.ServiceManager");
                // The lookup succeeds only inside a JNLP environment. A missing class, or a lookup
                // failure wrapped in InvocationTargetException, leaves m false.
                sm.getMethod("lookup", new Class[] { String.class }).invoke(
                        null, new Object[] { "javax.jnlp.BasicService" });
                m = true;
            }
            catch (SecurityException e) {
                // A SecurityException is still counted as Web Start.
                m = true;
                e.printStackTrace();
            }
            catch (Exception e) {
            }
            isWebStart = m;
        }
        return isWebStart.booleanValue();
    }

}
