/*
 * Shared helpers for reporting throwables. handleException looks up a handler class named by a
 * system property and calls its handle(Throwable). exitOnOops checks per-code, per-class and
 * global properties to decide whether to exit or halt the VM. The handleExceptionOr* methods try
 * those two in order before their fallback: rethrowing, printing or logging. Short codes from
 * getOopsCode tag every "OOPS" line.
 */
package com.sydatro.util;

import com.sydatro.log.LoggingContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * Helper class for common tasks re: {@link Throwable}:
 *   - {@link #getShortTypeAndMessage(Throwable)} returns a concise description
 *     of a throwable (e.g. IllegalStateException: blah blah)
 *   - {@link #getStackTrace(Throwable)} returns the full stack trace from a throwable
 *   - {@link #handleException(Throwable)} passes an uncaught throwable to
 *     a designated handler (if any)
 *   - {@link #handleExceptionOrLog(Throwable, LoggingContext)} is a convenience routine that
 *     handles an uncaught throwable by first checking for a designated handler, and 
 *     writing an error or warning log statement if no handler is available.
 */
public class ExceptionUtil
{
    /**
     * System property that names a class with a public no-arg constructor and a handle(Throwable)
     * method.
     */
    private static final String handlerPropName = "sun.awt.exception.handler";
    /** Cached name of the user-specified handler class.
     *  The handler itself is created anew on each call.
     */
    private static String       handlerClassName = null;
    /**
     * Sentinel compared with ==, so only this exact instance marks the lookup as failed. Once set,
     * handleException returns false for the rest of the process.
     */
    private static String       NO_HANDLER = "NO_HANDLER";

    private ExceptionUtil() {}

    public static boolean
    handleException(Throwable t)
    {
        try {
            if (handlerClassName == NO_HANDLER) return false;
            // The property is read once; after that, the cached name or the sentinel decides each
            // call.
            if (handlerClassName == null) {
                try {
                    handlerClassName =
                        System.getProperty(handlerPropName);
                } catch (Exception e) {}
                if (handlerClassName == null) {
                    handlerClassName = NO_HANDLER;
                    return false;
                }
            }
            Method handleMethod;
            Object handlerObject;
            try {
                // Look for the method handle(Throwable) in the handler class
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class<?> handlerClass = 
                             Class.forName(handlerClassName, true, cl);
                handleMethod = 
                             handlerClass.getMethod("handle", Throwable.class);
                // Create an instance of handlerClass
                handlerObject = handlerClass.newInstance();
            } catch (Throwable ex) {
                // Failing to load the class, find handle or construct an instance disables the
                // handler for good. A failure inside handle itself returns false but leaves the
                // handler in place.
                handlerClassName = NO_HANDLER;
                return false;
            }
            // Invoke method handle(Throwable) in handlerObject instance
            handleMethod.invoke(handlerObject, t);
            return true;
        } catch (Throwable bugEx) {
            return false;
        }
    }

    /**
     * Action lookup order, for example with an IllegalStateException whose code is ISE1234:
     * oops.handler.ISE1234, then oops.handler.IllegalStateException, then oops.handler. Only
     * "exit" or "halt", in any case, end the VM; any other value returns false.
     */
    public static boolean
    exitOnOops(Throwable t)
    {
        String action;
        String oopsCode = getOopsCode(t);
        action = System.getProperty("oops.handler." + oopsCode);
        if (action == null) {
            String className = t.getClass().getName();
            className = className.substring(className.lastIndexOf('.')+1);
            action = System.getProperty("oops.handler." + className);
        }
        if (action == null) {
            action = System.getProperty("oops.handler");
        }
        if ("exit".equalsIgnoreCase(action)) {
            System.err.println("OOPS " + oopsCode);
            t.printStackTrace();
            // Exit is started from a new thread, while halt stops the VM at once with no shutdown
            // hooks.
            ShutdownUtil.exitFromNewThread(-1);
            return true;
        } else if ("halt".equalsIgnoreCase(action)) {
            System.err.println("OOPS " + oopsCode);
            t.printStackTrace();
            Runtime.getRuntime().halt(-1);
            return true;
        } else {
            return false;
        }
    }

    public static void
    handleExceptionOrRethrow(RuntimeException r)
    {
        if (!handleException(r) && !exitOnOops(r)) throw r;
    }

    public static void
    handleExceptionOrPrintOOPS(Throwable t)
    {
        if (!handleException(t) && !exitOnOops(t)) {
            System.out.println("OOPS " + getOopsCode(t));
            t.printStackTrace(System.out);
        }
    }

    public static void
    handleExceptionOrLog(Throwable t,
                         LoggingContext log)
    {
        if (!handleException(t) && !exitOnOops(t)) {
            // Errors are logged at error level and all other throwables at warn.
            if (t instanceof Error) {
                log.error("OOPS " + getOopsCode(t), t);
            } else {
                log.warn("OOPS " + getOopsCode(t), t);
            }
        }
    }

    public static String
    getShortTypeAndMessage(Throwable t)
    {
        return appendShortTypeAndMessage(new StringBuilder(), t).toString();
    }

    public static StringBuilder
    appendShortTypeAndMessage(StringBuilder sb, Throwable t)
    {
        if (t == null) {
            return sb.append("null");
        }
        StringUtil.appendShortClassName(sb, t.getClass(), null);
        if (t.getMessage() != null && t.getMessage().length() > 0) {
            sb.append(": ").append(t.getMessage());
        }
        return sb;
    }

    public static Throwable
    getRootCause(Throwable t)
    {
        while (t != null && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    public static StringBuilder
    appendStackTrace(StringBuilder sb, Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        // printStackTrace ends with a line break; this drops the buffer's last character.
        sw.getBuffer().setLength(sw.getBuffer().length()-1);//remove extra newline
        return sb.append(sw);
    }

    public static String
    getStackTrace(Throwable t)
    {
        return appendStackTrace(new StringBuilder(500), t).toString();
    }

    /**
     * Code is the uppercase letters of the simple class name, with '-' for each '$', followed by a
     * hash of the cause chain. For example, java.lang.IllegalStateException gives ISE, and a name
     * with no uppercase letters gives err. A null throwable gives "0".
     */
    public static String
    getOopsCode(Throwable t)
    {
        if (t == null) return "0";
        StringBuilder sb = new StringBuilder();
        String className = t.getClass().getName();
        char ch;
        for (int i = className.lastIndexOf('.')+1; i < className.length(); i++) {
            ch = className.charAt(i);
            if (Character.isUpperCase(ch)) {
                sb.append(ch);
            } else if (ch == '$') {
                sb.append('-');
            }
        }
        if (sb.length() == 0) {
            sb.append("err");
        }
        // Folds each throwable in the chain into the hash with multiplier 29, using its top stack
        // frame, or its toString when it has no frames.
        int hashCode = 0;
        while (t != null) {
            if (t.getStackTrace().length == 0) {
                hashCode = hashCode*29 + t.toString().hashCode();
            } else {
                hashCode = hashCode*29 + t.getStackTrace()[0].hashCode();
            }
            t = t.getCause();
        }
        // The remainder is taken before abs, so the suffix always falls in 0..9999, as in ISE1234.
        sb.append(Math.abs(hashCode%10000));
        return sb.toString();
    }
}
