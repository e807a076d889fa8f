package com.sydatro.util;

import com.sydatro.log.LoggingContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class has a variety of process-related utility methods.  It also has
 * a command-line main method which can be used to invoke a "chained" main
 * method in a way that the exiting or daemonizing modes of that method can
 * be controlled.
 */
public class ProcessUtil {

    private static boolean isMacOS() {
        return System.getProperty("os.name").startsWith("Mac OS");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    private static boolean isLinux() {
        return System.getProperty("os.name").startsWith("Linux");
    }

    private static boolean isLinux24() {
        return IS_LINUX && System.getProperty("os.version", "").startsWith("2.4");
    }

    private static boolean isSunOS() {
        return System.getProperty("os.name").startsWith("SunOS");
    }

    /**
     * Name of system property to override the hostname which is returned
     * by ProcessUtil.getHostName().  (If the system property is set, then
     * the property's value will result in a shortcut return from
     * getHostName()).
     */
    public static final String HOSTNAME_OVERRIDE_PROPERTY = "hostname.override";

    /**
     * Name of system property to override the PID value which is returned
     * by ProcessUtil.getPid().  (If the system property is set, then
     * the property's value will result in a shortcut return from
     * getPid()).
     */
    public static final String PID_OVERRIDE_PROPERTY = "pid.override";

    public static final boolean IS_MAC_OS = isMacOS();

    public static final boolean IS_WINDOWS = isWindows();

    public static final boolean IS_LINUX = isLinux();

    /**
     * This must stay below IS_LINUX, because isLinux24() reads IS_LINUX during static
     * initialization. If the order were swapped, IS_LINUX would still be false when read, and
     * IS_LINUX_2_4 would always be false.
     */
    public static final boolean IS_LINUX_2_4 = isLinux24();

    public static final boolean IS_SUN_OS = isSunOS();

    private ProcessUtil() {
    }

    private static String hostname = null;

    /**
     * Returns the name of the current host.  Cached after the first call.
     */
    public static synchronized String getHostName() {

        if (hostname == null) {

            String hostname_override = null;

            try {
                hostname_override = System.getProperty(HOSTNAME_OVERRIDE_PROPERTY);
            } catch (RuntimeException ex) {
                /* Thrown by System.getProperty() if a security manager
                 * denies access.  Just ignore the exception. */
            }

            if (hostname_override != null) {
                // The override is cached and never read again.
                hostname = hostname_override;
                return hostname;
            }

            // This is set before the lookup so that a failed lookup leaves "#errhost" cached.
            // Later calls then return it without retrying.
            hostname = "#errhost";

            try {
                if (IS_WINDOWS) {
                    // getCanonicalHostName may do a reverse lookup and return a fully qualified
                    // name. Other platforms use the node name from uname.
                    java.net.InetAddress addr = java.net.InetAddress.getLocalHost();
                    hostname = addr.getCanonicalHostName();
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    runCoprocess(new String[] { "uname", "-n" },
                                 new byte[0], baos);
                    // trim() strips the newline that ends uname's output.
                    hostname = new String(baos.toByteArray()).trim();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return hostname;
    }

    private static int pid = 0;

    /**
     * Return the current pid (a.k.a. this process' pid).
     */
    public static  synchronized int getPid() {

        if (pid == 0) {

            int gPid_override = 0;

            try {
                // parseInt(null) throws NumberFormatException when the property is unset, and that
                // lands in the catch below. A value of zero or less is ignored.
                gPid_override = Integer.parseInt(System.getProperty(PID_OVERRIDE_PROPERTY));
            } catch (RuntimeException ex) {
                /* Thrown if the property is missing or not a number, or if
                 * a security manager denies access.  Just ignore the exception. */
            }

            if (gPid_override > 0) {
                pid = gPid_override;
                return pid;
            }

            // This is set before the lookup, so a failure leaves -1 cached and later calls return
            // -1. This includes a NumberFormatException from parsing the output, which is not
            // caught here.
            pid = -1;

            try {
                // The parent of the spawned shell is this process,
                // so its $PPID is our pid

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (IS_LINUX_2_4) {
                    // Parse /proc to walk up the process tree as long as
                    // the process' command is still java, and print the
                    // topmost java process' pid.
                    runCoprocess(new String[] { "bash", "-c",
                                                "X=$PPID; Y=$X; while [ -n \"$X\" ]; do Z=$Y; Y=$X; " +
                                                "X=`awk '$1==\"Name:\" && $2==\"java\" {x=1} x && $1==\"PPid:\" {print $2}' " +
                                                "/proc/$X/status 2>/dev/null` ; done ; echo $Z" },
                                 null, baos);
                } else {
                    runCoprocess(new String[] { "bash", "-c", "echo $PPID" },
                                 null, baos);
                }

                pid = Integer.parseInt(new String(baos.toByteArray()).trim());

            } catch (IOException ioex) {
                throw new RuntimeException(ioex);
            } catch (InterruptedException iex) {
                throw new RuntimeException(iex);
            }
        }

        return pid;
    }

    /**
     * Return the current JMX remote port, or 0 if it can't be determined.  The
     * current JMX remote port is that port which was specified via the system
     * property "com.sun.management.jmxremote.port".
     */
    public static int getJMXRemotePort() {
        try {
            // An unset property gives "0", and a non-numeric value gives 0 through the catch.
            return Integer.parseInt(System.getProperty("com.sun.management.jmxremote.port", "0"));
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /**
     * <p>
     * Expand a pattern of embedded markers.  The current supported markers
     * are:
     * <dl>
     * <dt>{@code %%}
     * <dd>the literal character '%'
     * <dt>{@code %h}
     * <dd>the current host name (see getHostName())
     * <dt>{@code %m}
     * <dd>the current JMX remote port (see getJMXRemotePort())
     * <dt>{@code %p}
     * <dd>the current pid (see getPid())
     * </dl>
     */
    public static String expandPattern(String pattern) {
        int idx;
        // The scan stops one short of the end, so a trailing lone '%' is left as is. After a
        // replacement the scan resumes one past the start of the inserted text, so "%%p" gives
        // "%p" and not the pid. Unknown markers such as "%x" are left unchanged.
        for (idx = 0; idx < pattern.length() - 1; idx++) {
            if (pattern.charAt(idx) != '%') {
                continue;
            }

            String repl;

            switch (pattern.charAt(idx + 1)) {

            case '%':
                repl = "%";
                break;

            case 'h':
                repl = getHostName();
                break;

            case 'm':
                repl = String.valueOf(getJMXRemotePort());
                break;

            case 'p':
                repl = String.valueOf(getPid());
                break;

            default:
                continue;
            }

            // For example, "log-%p.txt" with pid 1234 gives "log-1234.txt".
            pattern = pattern.substring(0, idx) + repl + pattern.substring(idx + 2);
        }
        return pattern;
    }

    /**
     * Write the current pid to a file named by the template, with every '*'
     * replaced by the pid.  The file is removed on exit.  Returns the file name.
     */
    public static synchronized String createPidFile(String template) throws IOException {

        String pid = String.valueOf(getPid());

        int idx;

        // Every '*' is replaced. The pid text holds no '*', so the loop ends. For example,
        // "/tmp/app.*.pid" with pid 42 gives "/tmp/app.42.pid".
        while ((idx = template.indexOf('*')) >= 0) {
            template = template.substring(0, idx) + pid + template.substring(idx + 1);
        }

        File pid_file = new File(template);
        // FileOutputStream truncates an existing file of the same name.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(pid_file), "UTF-8"));
        pw.println(pid);
        pw.close();
        // The file is only removed on normal JVM termination.
        pid_file.deleteOnExit();

        return template;
    }

    /**
     * <p>
     * Run an arbitrary program.  If the specified input is not null, then its
     * content will be piped into the program.  Everything written to the
     * program's stdout will be written to the specified output stream.
     * </p>
     *
     * <p>
     * Wait until the program terminates before returning.
     * </p>
     */
    public static int runCoprocess(String[] cmd, final byte[] input,
                                   final OutputStream outstream)
                                   throws IOException, InterruptedException {

        final Process proc = Runtime.getRuntime().exec(cmd);
        // A one-element array serves both as a counter the anonymous classes can change and as the
        // monitor they notify on.
        final int[] finished = new int[1];

        final Runnable inthread = new Runnable() {
            public void run() {
                try {
                    OutputStream infd = proc.getOutputStream();
                    try {
                        if (input != null) {
                            for (byte b : input) {
                                infd.write(b);
                            }
                        }
                    } finally {
                        // Closing stdin gives the child end of file. With null input it is closed
                        // at once.
                        infd.close();
                    }
                } catch (Exception ignored) {
                }
            }
        };

        final Runnable errthread = new Runnable() {
            public void run() {
                try {
                    InputStream infd = proc.getErrorStream();
                    int b;
                    // stderr is drained on its own thread for the same reason, and each byte is
                    // forwarded to this process's stderr.
                    while ((b = infd.read()) >= 0) {
                        System.err.write(b);
                        System.err.flush();
                    }
                } catch (Exception ignored) {
                } finally {
                    synchronized (finished) {
                        finished[0] += 1;
                        finished.notifyAll();
                    }
                }
            }
        };

        final Runnable outthread = new Runnable() {
            public void run() {
                try {
                    InputStream infd = proc.getInputStream();
                    int b;
                    while ((b = infd.read()) >= 0) {
                        // With a null stream the output is still read and discarded, so the child
                        // does not block on a full pipe.
                        if (outstream != null) {
                            outstream.write(b);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    synchronized (finished) {
                        finished[0] += 1;
                        finished.notifyAll();
                    }
                }
            }
        };

        Thread in_thread = null;
        Thread out_thread = null;
        Thread err_thread = null;

        try {
            in_thread = new Thread(inthread, "input copying thread");
            // The copier threads are daemon threads, so a blocked copier cannot keep the JVM
            // alive.
            in_thread.setDaemon(true);
            in_thread.start();

            err_thread = new Thread(errthread, "error copying thread");
            err_thread.setDaemon(true);
            err_thread.start();

            out_thread = new Thread(outthread, "output copying thread");
            out_thread.setDaemon(true);
            out_thread.start();

            // Wait until both copier threads are finished

            synchronized (finished) {
                // Only the stdout and stderr copiers add to the count, so this waits until the
                // child has closed both streams. The stdin writer is not waited for.
                while (finished[0] < 2) {
                    finished.wait();
                }
            }
        } finally {
            // This runs on every exit path, including an interrupted wait, so the child and the
            // copier threads are not left running. On the normal path both streams have already
            // reached end of file before the child is destroyed.
            proc.destroy();

            if (in_thread != null) {
                in_thread.interrupt();
            }

            if (out_thread != null) {
                out_thread.interrupt();
            }

            if (err_thread != null) {
                err_thread.interrupt();
            }
        }

        proc.waitFor();
        return proc.exitValue();
    }

    /**
     * Kill process p_pid and all of its descendants.
     */
    public static int recursivelyKillProcesses(int p_pid)
            throws IOException, InterruptedException {

        LoggingContext lc = LoggingContext.Factory.create(ProcessUtil.class);
        lc.debugCall("recursivelyKillProcesses", Integer.valueOf(p_pid));

        Map<String, ProcessTableEntry> table = getProcessTable();

        // We should normally not have to use a Set for seen_list because
        // process lineage should be a tree, but we use it in order to
        // be robust in face of the (perhaps unlikely) occurance of such
        // a lineage loop.
        Set<String> seen_list = new HashSet<String>();

        // Breadth-first order puts each parent on the kill command line before its children. For
        // example, 100 with child 200 gives "kill 100 200".
        LinkedList<String> kill_list = new LinkedList<String>();
        kill_list.add(String.valueOf(p_pid));

        StringBuffer kmd = new StringBuffer("kill");

        while (!kill_list.isEmpty()) {

            String pid = kill_list.removeFirst();

            // add() returns false for a pid already handled, which guards against a loop in the
            // parent links.
            if (!seen_list.add(pid)) {
                continue;
            }

            ProcessTableEntry ste = table.get(pid);

            if (ste == null) {
                lc.warn("recursivelyKillProcesses(" + p_pid
                        + "): process " + pid + " was not found");
                continue;
            }

            kmd.append(' ').append(ste.getPid());
            kill_list.addAll(ste.getChildren());
        }

        // Here 4 is the length of "kill". If nothing was appended, no pid was found, and 1 is
        // returned without running a command.
        if (kmd.length() == 4) {
            return 1;
        }

        lc.info("recursivelyKillProcesses(" + p_pid + "): sending SIGTERM: " + kmd);

        // This returns the exit status of the shell that ran kill. kill sends SIGTERM by default.
        return runCoprocess(new String[] { "/bin/sh", "-c", kmd.toString() },
                            null, System.out);
    }

    public static String backtick(String cmd) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            runCoprocess(new String[] { "/bin/sh", "-c", cmd }, null, baos);
        } catch (Exception ignored) {
        }
        // Any exception is ignored, so partial or empty output is returned. Only one trailing
        // newline is removed.
        String res = baos.toString();
        if (res.length() > 0 && res.charAt(res.length() - 1) == '\n') {
            return res.substring(0, res.length() - 1);
        } else {
            return res;
        }
    }

    private static Map<String, ProcessTableEntry> getProcessTable() throws IOException, InterruptedException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (IS_SUN_OS) {
            runCoprocess(new String[] { "/usr/bin/ps", "-e", "-o",
                                        "pid,ppid,fname" }, null, baos);
        } else if (IS_MAC_OS) {
            runCoprocess(new String[] { "/bin/ps", "-ax", "-o",
                                        "pid,ppid,ucomm" }, null, baos);
        } else {
            // On Linux the "h" option drops the header line.
            runCoprocess(new String[] { "/bin/ps", "h", "-e", "-o",
                                        "pid,ppid,ucomm" }, null, baos);
        }

        String psres = baos.toString("UTF-8");

        Map<String, ProcessTableEntry> res = new TreeMap<String, ProcessTableEntry>();

        // Only lines ended by '\n' are parsed. A final line without a newline is dropped.
        for (int idx = 0; idx < psres.length(); ) {
            int nlx = psres.indexOf('\n', idx);
            if (nlx < 0) {
                break;
            }

            String line = psres.substring(idx, nlx).trim();
            idx = nlx + 1;

            // A limit of 3 keeps a command name that contains spaces whole in fields[2].
            String[] fields = line.split("\\s+", 3);

            ProcessTableEntry proc = res.get(fields[0]);
            if (proc == null) {
                proc = new ProcessTableEntry(fields[0]);
                res.put(fields[0], proc);
            }

            // A parent is entered even if its own row has not been read yet, so children can be
            // attached in any order. A parent that never gets a row of its own keeps a null
            // command. Keys are strings, so the TreeMap orders them as text: "10" sorts before
            // "9".
            ProcessTableEntry parent = res.get(fields[1]);
            if (parent == null) {
                parent = new ProcessTableEntry(fields[1]);
                res.put(fields[1], parent);
            }

            proc.setCommand(fields[2]);
            proc.setParent(fields[1]);

            parent.addChild(fields[0]);
        }

        return res;
    }

    private static class ProcessTableEntry {

        private final String _pid;
        private String _parent;
        private String _command;
        private Set<String> _children;

        ProcessTableEntry(String pid) {
            _pid = pid;
        }

        public void setParent(String pid) {
            _parent = pid;
        }

        public void setCommand(String cmd) {
            _command = cmd;
        }

        public String getPid() {
            return _pid;
        }

        public String getParent() {
            return _parent;
        }

        public String getCommand() {
            return _command;
        }

        public void addChild(String child) {
            // The child set is created lazily. getChildren() returns this live set, or an
            // immutable empty set when there are no children.
            if (_children == null) {
                _children = new TreeSet<String>();
            }
            _children.add(child);
        }

        public Set<String> getChildren() {
            return _children == null ? Collections.<String>emptySet() : _children;
        }
    }

    private static int usage(String msg) {
        if (msg != null) {
            System.err.println(msg);
            System.err.println("Try '" + ProcessUtil.class.getName() + " --help' for more information.");
            return 1;
        } else {
            System.out.println("Usage: " + ProcessUtil.class.getName() + " [OPTIONS] chain.class.name [chain-args]\n"
                    + "Options:\n"
                    + "  --daemon             If chained main() returns, wait forever instead of exiting\n"
                    + "  -P, --pid-file FILE  Write pid to FILE and remove FILE on exit.  Any\n"
                    + "                       occurrences of '*' in FILE will be replaced with\n"
                    + "                       the value of the pid.\n"
                    + "  --massacre PID       Kill PID and all of its children, then exit\n"
                    + "  --show-tree          Display all processes in a tree form, then exit\n"
                    + "  --show-host          Display this host's name, then exit\n");
            return 0;
        }
    }

    public static void main(String[] my_args) {

        int idx = 0;

        /* True if daemon mode is enabled */
        boolean daemon_mode = false;

        /* Pid file name */
        String pid_file = null;

        // Options are read until the first argument not starting with '-', or until "--".
        // --massacre, --show-tree and --show-host exit at once, so options after them are ignored.
        for (; idx < my_args.length; idx++) {
            try {
                if (!my_args[idx].startsWith("-")) {
                    break;
                }
                if (my_args[idx].equals("--")) {
                    idx += 1;
                    break;
                }

                if (my_args[idx].equals("-h") || my_args[idx].equals("--help")) {
                    System.exit(usage(null));
                } else if (my_args[idx].equals("--daemon")) {
                    daemon_mode = true;
                } else if (my_args[idx].equals("-P") ||
                           my_args[idx].equals("--pid-file") ||
                           my_args[idx].equals("--pidfile")) {
                    // Reading past the last argument throws ArrayIndexOutOfBoundsException, which
                    // is reported below as a missing option argument.
                    pid_file = my_args[++idx];
                } else if (my_args[idx].equals("--massacre")) {
                    int pid = Integer.parseInt(my_args[++idx]);
                    massacreAndExit(pid);
                } else if (my_args[idx].equals("--show-tree")) {
                    showTreeAndExit();
                } else if (my_args[idx].equals("--show-host")) {
                    showHostAndExit();
                } else {
                    System.exit(usage("Unrecognized option " + my_args[idx]));
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.exit(usage("Option requires an argument."));
            }
        }

        if (idx >= my_args.length) {
            System.exit(usage("Missing chain class name."));
        }

        String main_cls = my_args[idx++];

        String[] main_args = new String[my_args.length - idx];
        System.arraycopy(my_args, idx, main_args, 0, main_args.length);

        try {
            // The pid file is written before the chained main starts, so it exists for the whole
            // run.
            if (pid_file != null) {
                pid_file = createPidFile(pid_file);
                LoggingContext lc = LoggingContext.Factory.create(ProcessUtil.class);
                lc.info("main: created pid file: " + pid_file);
            }

            Class cls = Class.forName(main_cls);
            Method main_method = cls.getMethod("main", String[].class);

            // The String[] is wrapped in an Object[] so it is passed as the single main argument
            // instead of being spread as varargs. An exception thrown by the chained main arrives
            // as InvocationTargetException and ends in exit status 1.
            main_method.invoke(null, new Object[] { main_args });

            // No other code can reach sync_lock to notify it, so this thread blocks with the JVM
            // kept alive.
            if (daemon_mode) {
                byte[] sync_lock = new byte[0];
                synchronized (sync_lock) {
                    sync_lock.wait();
                }
            } else {
                // This returns rather than calling System.exit, so threads started by the chained
                // main keep running.
                return;
            }

        } catch (Exception ex) {
            LoggingContext lc = LoggingContext.Factory.create(ProcessUtil.class);
            lc.error("main: error invoking " + main_cls + ".main", ex);

            System.err.println("ProcessUtil.main: error invoking "
                    + main_cls + ".main:\n" + ex);
            System.exit(1);
        }
    }

    private static void massacreAndExit(int pid) {
        try {
            ProcessUtil.recursivelyKillProcesses(pid);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void showTreeAndExit() {
        try {
            String current_pid = String.valueOf(ProcessUtil.getPid());
            Map<String, ProcessTableEntry> table = getProcessTable();

            LinkedList<String> pq = new LinkedList<String>();
            pq.addAll(table.keySet());

            Set<String> seen = new HashSet<String>();

            int depth = 0;

            // This is a depth-first walk. A null pushed ahead of a child list marks its end and
            // undoes that level's indent of 4. Every pid is queued at the start, and the seen set
            // stops a pid from printing twice.
            while (!pq.isEmpty()) {
                String ent = pq.remove(0);
                // A null entry marks the end of a child list
                if (ent == null) {
                    depth -= 4;
                    continue;
                }
                if (seen.contains(ent)) {
                    continue;
                }

                ProcessTableEntry pts = table.get(ent);
                // Entries created only as a parent have no command and are not printed, but their
                // children are queued at this level.
                if (pts.getCommand() == null) {
                    pq.addAll(0, pts.getChildren());
                    continue;
                }

                StringBuffer sb = new StringBuffer();

                // The line for this process is indented with '>' instead of spaces.
                int fill_up = ent.equals(current_pid) ? '>' : ' ';
                for (int idx = 0; idx < depth; idx++) {
                    sb.append((char) fill_up);
                }

                sb.append(pts.getCommand()).append('(').append(ent).append(')');
                System.out.println(sb.toString());
                seen.add(ent);

                if (!pts.getChildren().isEmpty()) {
                    depth += 4;
                    pq.addFirst(null);
                    pq.addAll(0, pts.getChildren());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void showHostAndExit() {
        System.out.println(ProcessUtil.getHostName());
        System.exit(0);
    }
}
