package com.sydatro.util;

import com.sydatro.log.LoggingContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utility class that makes it simpler to preload certain classes
 * that will be needed later on to avoid the runtime overhead of
 * loading those classes at first use.  The programmer identifies
 * <i>anchor classes</i> and then asks this class for the full set of
 * classes referenced by those anchor classes (optionally including
 * their recursive dependencies), which can then be loaded, possibly
 * in a low priority background thread that may be
 * {@linkplain #setBgLoadEnabled paused and resumed}.
 * <p>
 * References are found by parsing the constant pool of each class
 * file.  Running this class's main prints the list of classes that
 * would be preloaded for the specified anchor classes.
 */
public class ClassPreloader {

    /**
     * Static logging context.
     *
     * @see com.sydatro.log.LoggingContext
     */
    private final static LoggingContext log =
        LoggingContext.Factory.create(ClassPreloader.class);

    /** Retrieve all classes referenced by a class at any depth of recursion. */
    public static final int INFINITE_DEPTH = -1;

    /**
     * Number of bytes (including the tag byte) of a Class File Constant
     * Pool entry, indexed using the constant pool tags defined in the
     * JVM specification.
     */
    private static final int[] POOL_ENTRY_SIZES = {
        0,                      // UNUSED
        0,                      // CONSTANT_Utf8, variable length
        0,                      // UNUSED
        5,                      // CONSTANT_Integer
        5,                      // CONSTANT_Float
        9,                      // CONSTANT_Long
        9,                      // CONSTANT_Double
        3,                      // CONSTANT_Class
        3,                      // CONSTANT_String
        5,                      // CONSTANT_FieldRef
        5,                      // CONSTANT_MethodRef
        5,                      // CONSTANT_InterfaceMethodRef
        5,                      // CONSTANT_NameAndType
        0,                      // UNUSED
        0,                      // UNUSED
        4,                      // CONSTANT_MethodHandle
        3,                      // CONSTANT_MethodType
        5,                      // CONSTANT_Dynamic
        5,                      // CONSTANT_InvokeDynamic
        3,                      // CONSTANT_Module
        3,                      // CONSTANT_Package
    };

    /** Executor for scheduling background load. We only need one. */
    private static final Executor bgExecutor = new LimitedPoolExecutor(1);

    /**
     * Set by a shutdown hook to stop the background load.
     */
    private static boolean shuttingDown = false;

    /**
     * Controls whether the background load may proceed or must pause.
     */
    private static boolean bgLoadEnabled = true;

    /**
     * Returns a collection of fully-qualified class names that the
     * specified class refers to.  This is implemented by reading in
     * and parsing the .class file named by the class.  For an array
     * class name, the component class name is returned.
     *
     * @param className Name of the class that needs its references computed
     * @throws IOException if the class file could not be located or read
     */
    public static Collection<String> getReferences(String className) throws IOException {
        log.debugCall("getReferences", className);
        // An array descriptor such as "[[Lcom.foo.Bar;" yields "com.foo.Bar": skip each '[', then
        // the 'L', and drop the trailing ';'.
        if (className.charAt(0) == '[') {
            // class reference to an array implicitly references the component class
            int depth = 1;
            while (className.charAt(depth) == '[') ++depth;
            // skip the 'L' of an object component type; the trailing ';' is cut below
            if (className.charAt(depth) != 'L') return Collections.emptySet(); // primitive component
            ++depth;
            return Collections.singleton(className.substring(depth, className.length() - 1));
        } else {
            // openClassFile throws FileNotFoundException when neither loader finds the file. Once
            // opened, the stream is closed in the finally block.
            DataInputStream in = new DataInputStream(ClassPreloader.openClassFile(className));
            try {
                Map<Integer, byte[]> byteSources = new HashMap<Integer, byte[]>();
                Collection<Integer> byteReferences = new ArrayList<Integer>();
                // The class file starts with magic (4 bytes), minor version (2) and major version
                // (2). Next comes the unsigned u2 constant_pool_count, and valid indices run from
                // 1 to count - 1.
                byte[] junk = new byte[8]; // skip up to constant pool
                in.readFully(junk); int poolCount = in.readShort() & 0xFFFF;
                // Iterate over the constant pool extracting class references and UTF-8 values
                for (int idx = 1; idx < poolCount;) {
                    int slotLen = 1;
                    int tag = in.readByte() & 0xFF;
                    switch (tag) {
                        case 1:
                            // CONSTANT_Utf8
                            byte[] theField = new byte[in.readShort() & 0xFFFF];
                            in.readFully(theField);
                            byteSources.put(idx, theField);
                            break;
                        case 7:
                            // A CONSTANT_Class entry holds only the index of its UTF-8 name.
                            // Resolution waits until the whole pool is read, because the name may
                            // come later.
                            byteReferences.add(in.readShort() & 0xFFFF);
                            break;
                        case 5:
                        case 6:
                            // long and double entries take two pool slots
                            slotLen = 2;
                        default:
                            // Table sizes include the tag byte that was already read, hence the
                            // -1. skipBytes may skip fewer bytes than asked, so the loop runs
                            // until none remain.
                            for (int len = POOL_ENTRY_SIZES[tag] - 1; len > 0; len -= in.skipBytes(len));
                            break;
                    }
                    // Long and double take two indices. Without this, every later index shifts by
                    // one and class names resolve to the wrong entries.
                    idx += slotLen;
                }
                // Now go back, and for each class reference, reconstruct
                // the string that was referenced
                Collection<String> retval = new ArrayList<String>(byteReferences.size());
                for (Integer reference : byteReferences) {
                    byte[] bytes = byteSources.get(reference);
                    // Internal '/' separators become '.', so "java/lang/String" becomes
                    // "java.lang.String". Array descriptors come out as is and are handled by the
                    // '[' branch on the next level.
                    char[] text = new char[bytes.length];
                    for (int n = 0; n < bytes.length; ++n)
                        text[n] = (bytes[n] == '/') ? '.' : (char)(bytes[n] & 0xFF);
                    retval.add(new String(text));
                }
                if (log.isDebugEnabled()) {
                    log.debug("getReferences(" + className + "): returning " + retval);
                }
                return retval;
            } finally {
                try { in.close(); } catch (Exception ex) {}
            }
        }
    }

    private static InputStream openClassFile(String className) throws IOException {
        String path = className.replace('.', '/') + ".class";
        // This class's own loader is tried first, then the thread's context loader.
        InputStream in = ClassPreloader.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
            if (in == null)
                throw new FileNotFoundException("unable to locate .class file for: " + className);
        }
        return in;
    }

    /**
     * Returns a collection of fully-qualified class names that the
     * specified classes refer directly or indirectly to, including
     * the specified classes themselves.  Classes are examined level
     * by level, down the specified number of levels of recursion.
     *
     * @param classNames names of the classes to start with.
     * @param recursionDepth Number of levels down to recurse,
     * or {@link #INFINITE_DEPTH} to compute all classes recursively.
     */
    public static Collection<String> getRecursiveReferences(Collection<String> classNames, int recursionDepth) {
        if (log.isDebugEnabled())
            log.debugCall("getRecursiveReferences", StringUtil.getShortClassNameForInstance(classNames) + "<" + classNames.size() + ">", recursionDepth);
        // Holds every class already examined, so each is parsed once and reference cycles end.
        Set<String> set = new HashSet<String>();
        Collection<String> temp = new TreeSet<String>(classNames); // put these into predictable order
        // With a non-negative depth, exactly that many levels are examined. With a negative one,
        // the loop runs until a level yields no new names. Depth 0 returns just the anchors, and
        // depth 1 returns the anchors plus their direct references.
        for (int n = 0; (recursionDepth < 0 || n < recursionDepth) && (recursionDepth >= 0 || !temp.isEmpty()); ++n) {
            // Invariant: "n" is how many levels we've gone down; "temp" holds the list of references for the level that we're currently looking at
            Iterator<String> i = temp.iterator();
            temp = new TreeSet<String>(); // collects the references of the next level
            while (i.hasNext()) {
                String className = i.next();
                if (set.add(className)) {
                    // first time this class has been seen
                    try { temp.addAll(getReferences(className)); } catch (Exception ex) {
                        log.debug(": discarding exception", ex);
                    }
                }
            }
        }
        // The last level's names were never examined but are still included. The TreeSet gives
        // sorted output without duplicates.
        temp.addAll(set);
        if (log.isDebugEnabled())
            log.debug("getRecursiveReferences: returning " + temp.size() + " class names");
        return temp;
    }

    /**
     * Loads all classes in the specified <code>classNames</code>
     * collection by calling Class.forName on each.  This method
     * does <i>not</i> make a recursive pass looking for classes each
     * class refers to.  Loading is performed using the classloader that
     * loaded the ClassPreloader class, falling back to the thread's
     * context classloader.  Loading pauses while background loading is
     * disabled and stops when shutdown is detected.
     */
    public static void loadAll(Collection<String> classNames) {
        if (log.isDebugEnabled()) log.debugCall("loadAll", classNames);
        long start = System.currentTimeMillis();
        long pause = 0, paused = 0; int count = 0;

        log.info("loadAll: loading " + classNames.size() + " classes");

        ClassLoader defaultLoader = com.sydatro.util.ClassPreloader.class.getClassLoader();

        ClassLoader ccl = null;
        // getContextClassLoader() may throw SecurityException. In that case ccl stays null and
        // only the default loader is used.
        try {
            ccl = Thread.currentThread().getContextClassLoader();
        } catch (RuntimeException ex) {
            log.debug("loadAll: discarding exception", ex);
        }

        loadAllLoop:
        for (String className : classNames) {
            // The same monitor guards the flags in setBgLoadEnabled and the shutdown hook, and
            // wait() needs it held.
            synchronized (ClassPreloader.class) {
                wait:
                while (true) {
                    // Shutdown takes precedence over enablement. Any open pause is added to the
                    // total before leaving, so the summary stays consistent.
                    if (shuttingDown) {
                        log.info("loadAll: shutdown detected");
                        if (pause != 0) {
                            paused += System.currentTimeMillis() - pause;
                            pause = 0;
                        }
                        break loadAllLoop;
                    }
                    if (bgLoadEnabled) {
                        if (pause != 0) {
                            long timeSinceLastPause = System.currentTimeMillis() - pause;
                            paused += timeSinceLastPause;
                            pause = 0;
                            log.info("loadAll: resuming after " + timeSinceLastPause + " ms pause");
                        }
                        break wait;
                    }
                    // pause holds when the current wait began, and 0 means not paused. The summed
                    // waiting time is subtracted in the final log line.
                    if (pause == 0) {
                        pause = System.currentTimeMillis();
                        log.info("loadAll: background loading paused");
                    }
                    // Woken by notify() in setBgLoadEnabled. An interrupt only causes the flags to
                    // be rechecked.
                    try { ClassPreloader.class.wait(); } catch (InterruptedException ex) {}
                }
            }
            if (log.isDebugEnabled()) log.debug("loadAll: loading " + className);
            try {
                try {
                    // Passing true runs the static initializers now, so their cost is paid here
                    // rather than at first use.
                    Class.forName(className, true, defaultLoader);
                    ++count;
                } catch (ClassNotFoundException ex) {
                    if (ccl == null) {
                        log.debug("loadAll: discarding exception", ex);
                    } else {
                        Class.forName(className, true, ccl);
                        ++count;
                    }
                }
            } catch (Throwable ex) {
                log.debug("loadAll: discarding exception", ex);
            }
        }
        long end = System.currentTimeMillis() - start;
        log.info("loadAll: loaded " + classNames.size() + " classes"
            + " (" + count + " successfully) in " + end + " ms"
            + ((paused == 0) ? "" : " (" + (end - paused) + " ms excluding pauses)"));
    }

    /**
     * Computes the recursive references of the specified classes and
     * loads them in a background thread at low priority, unless the
     * system property <code>disable.class.preloading</code> is
     * <code>true</code>.
     *
     * @param classNames the anchor classes to start with.
     * @param depth number of levels down to recurse, or
     * {@link #INFINITE_DEPTH}.
     * @see #loadAll(Collection)
     */
    public static void bgLoad(Collection<String> classNames, final int depth) {
        if (log.isDebugEnabled()) log.debugCall("bgLoad", classNames, depth);
        try {
            // Only the value "true", in any letter case, disables preloading.
            if ("true".equalsIgnoreCase(System.getProperty("disable.class.preloading"))) {
                log.info("bgLoad: skipping due to disable.class.preloading=true");
                return;
            }
        } catch (SecurityException ex) {
            // property not readable; class preloading stays enabled
        }

        final Runnable shutdownHook = new Runnable() {
            public void run() {
                synchronized (ClassPreloader.class) {
                    shuttingDown = true;
                }
            }
        };
        ShutdownUtil.addShutdownHook(shutdownHook, 0);
        // A copy, so later changes to the caller's collection do not affect the background run.
        final ArrayList<String> names = new ArrayList<String>(classNames);
        bgExecutor.execute(new Runnable() {
            public void run() {
                log.debugCall("bgLoad.run");
                // -1 means no priority was read, so the finally block restores only a priority
                // that was actually obtained. If setPriority fails, loading continues at the old
                // priority.
                int priority = -1;
                try {
                    try {
                        priority = Thread.currentThread().getPriority();
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    } catch (Throwable ex) {}
                    loadAll(getRecursiveReferences(names, depth));
                    // The hook is no longer needed once loading has ended.
                    ShutdownUtil.removeShutdownHook(shutdownHook);
                } finally {
                    if (priority >= 0)
                        Thread.currentThread().setPriority(priority);
                }
            }
        });
    }

    /**
     * Enables or disables background loading.  While disabled, a
     * running background load pauses until it is enabled again.
     *
     * @param enable new background loading state to set.
     */
    public synchronized static void setBgLoadEnabled(boolean enable) {
        bgLoadEnabled = enable;
        // Wakes one thread waiting in loadAll so it rechecks both flags.
        ClassPreloader.class.notify();
    }

    /** @return current background loading state. */
    public synchronized static boolean isBgLoadEnabled() { return bgLoadEnabled; }

    // HELP ==========================================================================================================

    /**
     * Prints a usage message and exits.  If <code>status</code> is
     * non-zero, a hint is sent to stderr and <code>System.exit</code>
     * is called with <code>status</code>; otherwise the usage is sent
     * to stdout and the exit status is 0.
     *
     * @param status of program
     */
    private static void exitUsage(int status) {
        if (status != 0) {
            System.err.println("Try '" + ClassPreloader.class.getName() + " --help' for more information.");
            // A non-zero status exits here without printing the usage text.
            System.exit(status);
        }
        System.out.println("Usage: " + ClassPreloader.class.getName() + " [OPTIONS] anchor.class.name ...\n"
            + "Options:\n"
            + "  -d, --depth N             Recurse to depth N (default is infinite)\n"
            + "  -F, --format-as-filename  Display 'com/foo/Bar.class' instead of default 'com.foo.Bar'"
            );
        System.exit(0);
    }

    /**
     * Prints the recursive class references of the anchor classes
     * named on the command line.
     *
     * @param argv command-line arguments.
     */
    public static void main(String[] argv)
    throws Exception {
        // -1 equals INFINITE_DEPTH. Any negative value given with -d also means no limit.
        int depth = -1;
        boolean fmtAsFile = false;
        int n;
        // Options end at the first argument without a leading dash or just after "--". Everything
        // after that is an anchor class name.
        for (n = 0; n < argv.length; ++n) {
            try {
                if (!argv[n].startsWith("-")) {
                    break;
                }
                if (argv[n].equals("--")) {
                    ++n;
                    break;
                }
                // Matches -h, -help and --help. The other options accept the same one- or two-dash
                // forms.
                if (argv[n].matches("^(-h|-[-]?help)$")) {
                    exitUsage(0);
                } else if (argv[n].matches("^(-d|-[-]?depth)$")) {
                    // ++n consumes the value. A missing value raises
                    // ArrayIndexOutOfBoundsException, which is caught below.
                    depth = Integer.parseInt(argv[++n]);
                } else if (argv[n].matches("^(-F|-[-]?format-as-filename)$")) {
                    fmtAsFile = true;
                } else {
                    System.err.println("Unrecognized option " + argv[n]);
                    exitUsage(3);
                }
            } catch (NumberFormatException ex) {
                System.err.println("Invalid numeric argument.");
                exitUsage(2);
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.err.println("Option requires an argument.");
                exitUsage(2);
            }
        }
        if (n >= argv.length) {
            System.err.println("At least one anchor class name must be specified.");
            exitUsage(2);
        }
        for (String className : ClassPreloader.getRecursiveReferences(Arrays.asList(argv).subList(n, argv.length), depth)) {
            if (fmtAsFile) {
                // Uses the platform separator, e.g. "com/foo/Bar.class" on Unix.
                className = className.replace('.', File.separatorChar) + ".class";
            }
            System.out.println(className);
        }
    }

}
