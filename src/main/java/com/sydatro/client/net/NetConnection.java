package com.sydatro.client.net;

import com.sydatro.client.AbstractConnection;
import com.sydatro.client.ClientServerIncompatibilityException;
import com.sydatro.client.Connection;
import com.sydatro.client.ExecutorThreadModel;
import com.sydatro.client.compat.PreviousVersionSupport;
import com.sydatro.nio.ByteBufferDataSource;
import com.sydatro.util.Deserializer;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.Serializer;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.StringUtil;
import com.sydatro.util.UnlimitedPoolExecutor;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMPrintable;
import com.sydatro.xml.XMLUtil;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Encapsulates the network connection to the server. It lets you enqueue
 * updates for the server and it delivers updates received from the server
 * to the connection's listeners.
 * <h4>Internal network packet format:</h4>
 * <p>Network packets consist of 
 * <em><var>sequence_number</var>&nbsp;<var>item_count</var>&nbsp;(<var>item_size</var>&nbsp;<var>item</var>)*&nbsp;(<var>split_time_log</var>)</em>,
 * where sequence_number is a monotonically increasing number
 * encoded as a {@link IOUtil#writePackedUnsignedInt packed unsigned integer},
 * item_count is also a packed unsigned integer,
 * each optional item_size is a packed unsigned integer byte size count of its item,
 * each item is a serialized {@linkplain ConversationItem},
 * and the optional split time log is a serialized {@link SplitTimeLog}
 * included when timestamps were requested.
 * </p>
 */
public class NetConnection extends AbstractConnection implements PacketTransport.SlowLinkListener {

    public static class Factory implements Connection.Factory {
        public Connection createConnection(String url) throws IOException {
            return new NetConnection(url);
        }
    }

    private String _name;
    private final PacketTransport _transport;
    private final boolean _itemByteCounts;
    private final boolean _serverTimestamps;
    private final boolean _clientTimestamps;
    private Hello _serverHello;

    /**
     * Sent by either side when it closes. On receipt, inputLoop rethrows the cause, and
     * class-loading failures in it become ClientServerIncompatibilityException.
     */
    public static class CloseNotificationImpl implements WireCompatible, Externalizable, DOMPrintable {
        private static final long serialVersionUID = SerialVersionHelper.getUID(CloseNotificationImpl.class);
        
        private Throwable _cause;

        /**
         * Externalizable needs a public no-argument constructor to rebuild the object when it is
         * read.
         */
        public CloseNotificationImpl() {}

        public CloseNotificationImpl(Throwable cause) {
            super();
            _cause = cause;
        }

        public void setCause(Throwable cause) {
            _cause = cause;
        }

        public Throwable getCause() {
            return _cause;
        }

        /**
         * readExternal reads back exactly what this writes, which is the cause alone.
         */
        public void writeExternal(ObjectOutput output) throws IOException {
            IOUtil.writeThrowable(output, _cause);
        }

        public void readExternal(ObjectInput input)
                throws IOException, ClassNotFoundException {
            _cause = IOUtil.readThrowable(input);
        }

        @Override
        public String toString() {
            return XMLUtil.toDebugString(this, 2);
        }
    }

    /** thread safety: accessed by construction/stop thread, and outputThread and inputThread */
    private Thread _inputThread;

    private final ExecutorThreadModel _outbound;
    private final Serializer _serializer;
    private final Deserializer _deserializer;

    private final CloseNotifier _closeNotifier = new CloseNotifier();

    /**
     * Listeners may be added or removed while an event is firing. Each firing pass iterates a
     * snapshot of the list.
     */
    private final CopyOnWriteArrayList<SerializedSizeListener> _sizeListeners =
            new CopyOnWriteArrayList<SerializedSizeListener>();

    /**
     * Incoming events run on the input thread, before the bundle listeners. Outgoing events run on
     * the sending thread, after the packet has been handed to the transport.
     */
    public static interface SerializedSizeListener {
        /**
         * Fired when a bundle is received
         */
        void netConnectionIncomingBundle(
                NetConnection connection, final ConversationItem[] bundle, final int[] sizes,
                final int total_size, SplitTimeLog st_log, IncomingStatsCollector shared_size_collector);

        void netConnectionOutgoingBundle(
                NetConnection connection, final Object bundle, final int bundle_size, final int total_size);

    }

    public NetConnection(String url) throws IOException {
        super(url);
        _name = url;
        log.debugCall("<init>", url);
        log.info("<init>: connecting");
        TransportFeatures features = TransportFeatures.get(url);

        // time coding flags of the transport features
        int timeCoding = features.getTimeCoding();
        // Bit 1 clear means each incoming item is preceded by its byte size. Bit 2 means the
        // server appends a SplitTimeLog, and bit 4 means this side appends one. Example: 6 gives
        // byte counts and both logs; 1 gives neither.
        _itemByteCounts = (timeCoding & TransportFeatures.CODING_BIT_OMIT_ITEM_BYTE_COUNTS) == 0;
        _serverTimestamps = (timeCoding & TransportFeatures.CODING_BIT_SERVER_TIMESTAMPS) != 0;
        _clientTimestamps = (timeCoding & TransportFeatures.CODING_BIT_CLIENT_TIMESTAMPS) != 0;

        /*
         * Deserializer/Serializer:
         * 
         * If the version is "none", or no version is requested and the wire
         * type is NO_WIRE, then the default Serializer/Deserializer are used and no
         * version is set on the features. If a version is requested then
         * PreviousVersionSupport provides the Serializer/Deserializer for
         * that version.
         */
        final String version = features.getVersion();
        if ("none".equals(version) || 
            (version == null && features.getWireType() == TransportFeatures.NO_WIRE)) {
            // default networking format
            _serializer = Serializer.INSTANCE;
            _deserializer = Deserializer.INSTANCE;
            features = features.getWithVersion(null);
        } else  {
            if (version != null) { // need to install compatibility transformers
                PreviousVersionSupport pvs = PreviousVersionSupport.get(
                        version);
                // An unknown version fails construction instead of falling back to the default
                // format.
                if (pvs == null) {
                    throw new IOException("protocol version " + version + 
                    " not available");
                }
                _serializer = pvs.newSerializerInstance();
                _deserializer = pvs.newDeserializerInstance();
                log.info("<init>: " + version +
                " protocol requested, compatibility translations installed");
            } else {  
                // use default serializers but request the package's specification version
                _serializer = Serializer.INSTANCE;
                _deserializer = Deserializer.INSTANCE;
                final Package pkg = getClass().getPackage();
                String v = pkg == null ? null : pkg.getSpecificationVersion();
                // If the package manifest has no specification version, the features stay
                // unversioned.
                if (v != null) {
                    features = features.getWithVersion(v);
                }
            }
        }
        final URL our_url = features.getURL();

        // transport will start within this object's start method
        _transport = features.newPacketTransportClientInstance();
        if (_transport.isSlowLinkDetectionAvailable()) {
            // 30000 ms, which is 30 seconds.
            _transport.setSlowLinkThreshold(30000);
            _transport.addSlowLinkListener(this);
        }

        // Created here but started in start(), after the transport.
        _inputThread = new Thread(new Runnable() {
            public void run() { inputLoop(); }
        }, our_url + " input thread");
        // A daemon thread, so a reader blocked on input does not keep the JVM alive.
        _inputThread.setDaemon(true);

        _outbound = new ExecutorThreadModel(
                UnlimitedPoolExecutor.getInstance(), our_url + " output task");
    }

    public synchronized void start() throws IOException {
        log.debugCall("start");
        // The transport starts first because the input thread begins receiving from it at once.
        _transport.start();
        _inputThread.start();
        // set connection name from the started transport
        _name = _transport.toString();
    }

    /**
     * Uses the transport name once one is available.
     */
    @Override
    public synchronized String getLoggingIdentityString() {
        return _name;
    }

    public void packetTransportSlowLinkStatusChanged(
            PacketTransport transport, boolean slow) {
        if (slow) {
            // Only the change to slow has an effect; a later recovery report is ignored. Because
            // the cause is an EOFException, close logs it without a stack trace.
            close(new EOFException("connection timeout waiting for data"));
        }
    }

    /**
     * @return whether the transport of this connection is secure
     */
    public boolean isSecure() {
        return _transport.isSecure();
    }

    public synchronized String getServerDescription() {
        // Null until the first bundle carrying a Hello has arrived.
        return this._serverHello == null ? null : _serverHello
                .getProperty("serverDescription", (String) null);
    }

    public synchronized Hello getServerHello() {
        return _serverHello;
    }

    /**
     * Gets the transport between this client and the server.
     * @return the transport
     */
    public PacketTransport getTransport() {
        return _transport;
    }

    public void close(Throwable cause) {
        log.debugCall("close", cause);
        // ignore repeated close calls
        if (!markClosed(cause))
            return;

        // for EOF/socket errors, don't give stack trace
        if (cause instanceof EOFException || (cause instanceof SocketException))
            log.info("close: " + cause);
        else
            log.info("close", cause);
        fireConnectionClosing(cause);

        // The outbound queue is closed before the close notification is sent. After this,
        // enqueueWriteTask treats the resulting IllegalStateException as a closed connection.
        _outbound.close();
        
        // send the close notification and shut down the transport on a worker thread
        _closeNotifier.setCause(cause);
        UnlimitedPoolExecutor.getInstance().execute(_closeNotifier);
        
        synchronized (this) {
            // Null once inputLoop has ended. It is checked under the same lock that inputLoop uses
            // to clear it.
            if (_inputThread != null) {
                _inputThread.interrupt();
            }
        }
    }

    /**
     * Runs on the input thread; reads packets until the connection is closed.
     */
    protected void inputLoop() {
        log.debugCall("inputLoop");
        while (!isClosed()) {
            try {
                // gather incoming stats
                IncomingStatsCollector ibs = new IncomingStatsCollector();
                ByteBuffer buffer = _transport.receive(ibs);
                // take the size before the buffer goes to the deserializer
                int total_bytes = buffer.remaining();

                ByteBufferDataSource bb = new ByteBufferDataSource(buffer);
                int seq = IOUtil.readPackedUnsignedInt(bb);
                // A positive gap means bundles were skipped, and it is accepted only in a bundle
                // that carries a close notification. Example: expecting 3 and receiving 5 gives a
                // gap of 2.
                int gap = seq - _nextIncomingSeq;
                if (gap < 0) {
                    // out of sequence
                    throw new StreamCorruptedException("expected sequence number " + _nextIncomingSeq + ", got " + seq);
                }

                _nextIncomingSeq++;
                int count = IOUtil.readPackedUnsignedInt(bb);
                // The count comes straight off the wire, so it is bounded before it sizes the
                // arrays below.
                if (count > 10000 || count < 0) { // sanity check of the item count
                    throw new StreamCorruptedException("invalid update count (" + count + " items claimed for one bundle)");
                }
                ConversationItem[] items = new ConversationItem[count];
                int[] sizes = new int[count];
                int i = 0;
                while (i < count) {
                    // The size prefix is read only to skip past it; the deserializer finds where
                    // the item ends by itself.
                    if (_itemByteCounts) IOUtil.readPackedUnsignedInt(bb);
                    long bytes_before = bb.getReadByteCount();
                    Object in = _deserializer.deserialize(bb);
                    // The bytes the deserializer consumed for this item, not counting any size
                    // prefix. Example: a read count of 12 before and 52 after gives 40.
                    sizes[i] = (int) (bb.getReadByteCount() - bytes_before);
                    if (in instanceof ConversationItem) {
                        if (gap > 0) {
                            throw new StreamCorruptedException("sequence number gap detected: " + gap + " bundle(s) lost");
                        }
                        items[i] = (ConversationItem) in;
                        i++;
                    } else if (in instanceof CloseNotificationImpl) {
                        if (gap > 0) {
                            log.info("inputLoop: " + gap + " bundle(s) lost during close");
                        }
                        // The server's cause is thrown here, an Error wrapped in an IOException,
                        // so that the catch below closes this side with that cause.
                        Throwable cause = ((CloseNotificationImpl) in).getCause();
                        if (cause instanceof ClassNotFoundException || cause instanceof InvalidClassException) {
                            throw new ClientServerIncompatibilityException(cause);
                        }
                        if (cause instanceof Exception) {
                            throw (Exception) cause;
                        }
                        if (cause instanceof Error) {
                            throw new IOException("connection closed by server", cause);
                        }
                        // server closed without a usable cause
                        throw new EOFException("connection closed by server");
                    } else {
                        // handled by the catch code below
                        throw new ClientServerIncompatibilityException(
                                "unexpected object: " +
                                StringUtil.getShortClassNameForInstance(in));
                    }
                }
                ibs.incomingPacketDeserialized();
                SplitTimeLog st = null;
                if (_serverTimestamps) {
                    st = (SplitTimeLog) _deserializer.deserialize(bb);
                }
                fireNetConnectionIncomingBundle(items, sizes, total_bytes, st,
                        ibs);
                // remember the server hello from the first bundle
                if (seq == 1 && items.length >= 1
                        && items[0] instanceof Hello) {
                    synchronized (this) {
                        _serverHello = (Hello) items[0];
                    }
                }
                fireConversationBundleArrived(items, st);
            } catch (Exception e) {
                // Once the connection is closed, read failures are dropped, and the loop ends at
                // its next check.
                if (!isClosed()) { // suppress error if close pending
                    log.info("inputLoop: input error, closing connection", e);
                    // CNF and IC exceptions are translated into
                    // CSIE so user can be informed
                    if (e instanceof ClassNotFoundException || e instanceof InvalidClassException) {
                        e = new ClientServerIncompatibilityException(e);
                    }
                    close(e);
                }
            } catch (Error e) {
                // Errors are logged and rethrown, which ends the input thread.
                ExceptionUtil.handleExceptionOrLog(e, log);
                throw e;
            }
        }
        synchronized (this) {
            // The field is cleared only if it still names this thread, under the same lock close
            // uses to interrupt it.
            if (_inputThread == Thread.currentThread()) _inputThread = null;
        }
        log.debug("inputLoop: shutting down");
    }

    // _nextOutgoingSeq must be accessed while synchronized on _outbound
    private int _nextIncomingSeq = 1,
            _nextOutgoingSeq = 1;


    /**
     * Queues serialization of the item or bundle with the next outgoing
     * sequence number.
     */
    private void enqueueWriteTask(final Object itemOrBundle) {
        try {
            // Each queued task gets its own sink.
            final DataSinkWithExtraRoom sink = new DataSinkWithExtraRoom(
                    1520,
                    10);
            int seq;
            // The number is taken and the task queued under one lock, so numbers are handed out in
            // queueing order. serializeAndSendThenClose takes its number under the same lock, so
            // the two never share a number.
            synchronized (_outbound) {
                seq = _nextOutgoingSeq++;
                _outbound.invokeLater(new Runnable() {
                    public void run() {
                        serializeAndSendUnlessClosed(sink, itemOrBundle, seq);
                    }
                });
            }
        } catch (IllegalStateException e) {
            // closing or closed
            if (itemOrBundle != null && !(itemOrBundle instanceof Ping)) {
                // pings are not worth reporting
                log.info("enqueueWriteTask: connection already closed, discarding " + debugStr(itemOrBundle));
            }
        }
    }

    /**
     * Serializes and sends unless the connection is already closed;
     * an output error closes the connection.
     */
    void serializeAndSendUnlessClosed(DataSinkWithExtraRoom sink, Object out, int seq) {
        // A task queued shortly before close still runs; this check stops it from sending once the
        // connection is closed.
        if (isClosed()) {
            log.debug("serializeAndSendUnlessClosed: connection is already closed, bailing before serialization");
            return;
        }
        try {
            serializeAndSend(sink, out, seq);
        } catch (Exception e) {
            if (!isClosed()) {
                log.info("serializeAndSendUnlessClosed: output error, closing connection");
                close(e);
            }
        } catch (Error e) {
            log.error("serializeAndSendUnlessClosed: failed", e);
            throw e;
        }
    }

    void serializeAndSendThenClose(DataSinkWithExtraRoom sink, Object out) {
        log.debugCall("serializeAndSendThenClose");
        try {
            // The close notification draws from the same outgoing counter as queued tasks, so it
            // takes the next number handed out.
            synchronized (_outbound) {
                serializeAndSend(sink, out, _nextOutgoingSeq++);
            }
        } catch (Exception e) {
            // just go ahead and shut down
        }
        // Reached even when the notification could not be sent, so the transport is always closed
        // and connectionClosed always fires after it.
        _transport.close();
        // fire after close of transport
        fireConnectionClosed();
    }

    void serializeAndSend(DataSinkWithExtraRoom sink, Object out, int seq)
            throws IOException {
        // bundle content wrapper
        IOUtil.writePackedUnsignedInt(sink, seq);
        long bytes_before = sink.getWrittenByteCount();
        _serializer.serialize(out, sink);
        long bytes_after = sink.getWrittenByteCount();
        // bundle_size covers only the serialized object. bytes_after also counts the sequence
        // prefix and any client timestamp log. Example: a 1-byte sequence number and a 40-byte
        // item give 40 and 41.
        int bundle_size = (int) (bytes_after - bytes_before);

        if (_clientTimestamps) {
            SplitTimeLog st = new SplitTimeLog(5);
            _serializer.serialize(st, sink);
            bytes_after = sink.getWrittenByteCount();
        }
        sink.close();
        _transport.send(sink.getBufferForWrite());
        if (log.isTraceEnabled()) {
            log.trace("serializeAndSend: sent " + bytes_after + " bytes");
        }
        fireNetConnectionOutgoingBundle(out, bundle_size, (int) bytes_after);
    }

    public void enqueueConversationItem(ConversationItem item) {
        enqueueWriteTask(item);
    }

    public void enqueueConversationBundle(ConversationItem[] update) {
        enqueueWriteTask(update);
    }

    public void enqueueConversationItem(ConversationItem item, SplitTimeLog st) {
        enqueueWriteTask(item);
    }

    public void enqueueConversationBundle(
            ConversationItem[] update, SplitTimeLog st) {
        enqueueWriteTask(update);
    }

    @Override
    public synchronized String toString() {
        return _name;
    }


    public void addSerializedSizeListener(SerializedSizeListener sl) {
        _sizeListeners.add(sl);
    }

    public void removeSerializedSizeListener(SerializedSizeListener sl) {
        _sizeListeners.remove(sl);
    }

    void fireNetConnectionIncomingBundle(
            final ConversationItem[] bundle, final int[] sizes,
            final int total_size, SplitTimeLog st_log,
            IncomingStatsCollector shared_size_collector) {
        if (log.isTraceEnabled()) {
            log.trace("fireNetConnectionIncomingBundle(" + debugStr(bundle) +
                    ", " + debugStr(sizes) + ", " +
                    total_size + ", " + st_log + ")");
        }
        for (SerializedSizeListener sl : _sizeListeners) {
            sl.netConnectionIncomingBundle(
                    this, bundle, sizes, total_size, st_log,
                    shared_size_collector);
        }
    }

    void fireNetConnectionOutgoingBundle(
            Object bundle, final int bundle_size, final int total_size) {
        if (log.isTraceEnabled()) {
            log.trace("fireNetConnectionOutgoingBundle(" + debugStr(bundle) +
                    ", " + bundle_size + ", " + total_size + ")");
        }
        for (SerializedSizeListener sl : _sizeListeners) {
            sl.netConnectionOutgoingBundle(
                    this, bundle, bundle_size, total_size);
        }
    }

    // formats arrays for trace logging
    private static String debugStr(Object o) {
        // Everything else, including null, goes through String.valueOf.
        if (o instanceof Object[]) {
            return Arrays.asList((Object[]) o).toString();
        } else if (o instanceof int[]) {
            int[] a = (int[]) o;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < a.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(a[i]);
            }
            sb.append("]");
            return sb.toString();
        }
        return String.valueOf(o);
    }
    /**
     * Holds the item and sink that close sends. It runs on a pool thread so that close does not
     * block on the final send.
     */
    private class CloseNotifier implements Runnable {
        private final CloseNotificationImpl _item = new CloseNotificationImpl();

        private final DataSinkWithExtraRoom _sink = new DataSinkWithExtraRoom(
                1520,
                10);

        CloseNotifier() {
        }

        public void setCause(Throwable cause) {
            _item.setCause(cause);
        }

        public void run() {
            serializeAndSendThenClose(_sink, _item);
        }

        @Override
        public String toString() {
            return "socket shutdown thread";
        }
    }
}
