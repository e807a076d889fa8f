package com.sydatro.util;

import com.sydatro.nio.ByteBufferDataSink;
import com.sydatro.nio.DataSinkWrappingOutputStream;
import com.sydatro.nio.PackedDataSink;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * serializes objects into byte arrays or PackedDataSinks using Java object
 * serialization, with object replacement through SerializationUtil and an
 * optional IODictionary and protocol version. the ObjectOutputStream used is
 * cached per thread and reset after each use.
 */
public class Serializer {

    /**
     * routes object replacement to the enclosing Serializer, and exposes its
     * IODictionary and protocol version.
     */
    class DelegatingObjectOutputStream extends ObjectOutputStream implements
            IODictionary.Provider, IODictionary.ProtocolVersionProvider {

        DelegatingObjectOutputStream(OutputStream out) throws IOException,
                SecurityException {
            super(out);
            // Under a security manager this may throw SecurityException, which the inner stream
            // catches to fall back to a plain ObjectOutputStream.
            enableReplaceObject(true);
        }

        protected Object replaceObject(Object o) throws IOException {
            return Serializer.this.replaceObject(o);
        }

        public String getProtocolVersion() {
            return _protocolVersion;
        }

        public IODictionary getIODictionary() {
            return _dict;
        }

    }

    private static final Set<String> oneTimeWarning = Collections
            .synchronizedSet(new HashSet<String>());

    /**
     * The shared instance has no protocol version and no dictionary.
     */
    public static final Serializer INSTANCE = new Serializer(null, null);

    /**
     * The cache is per Serializer and per thread, so each thread reuses its own stream.
     */
    private final ThreadLocal<DirectAccessDataSinkWrappingOutputStream> _dataSinkPool = new ThreadLocal<DirectAccessDataSinkWrappingOutputStream>();

    final String _protocolVersion;
    final IODictionary _dict;

    /**
     * constructor.
     */
    protected Serializer(String protocolVersion, IODictionary dict) {
        _protocolVersion = protocolVersion;
        _dict = dict;
    }

    /**
     * serializes the specified object into a byte array.
     * 
     * @return the serialized data
     * @throws NotSerializableException
     *             if the specified object could not be serialized for any
     *             reason
     */
    public byte[] serialize(Object o) throws NotSerializableException {
        // The default starting capacity is 1520 bytes.
        return serialize(o, 1520);
    }

    /**
     * serializes the specified object into a byte array, starting from a
     * buffer of the estimated size.
     * 
     * @return the serialized data
     * @throws NotSerializableException
     *             if the specified object could not be serialized for any
     *             reason
     */
    public byte[] serialize(Object o, int estimatedSize)
            throws NotSerializableException {
        ByteBuffer bb = ByteBuffer.allocate(estimatedSize).order(
                ByteOrder.LITTLE_ENDIAN);
        ByteBufferDataSink bbds = new ByteBufferDataSink(bb, true);
        serialize(o, bbds);
        // The buffer is read back from the sink rather than reusing bb, since the sink holds the
        // buffer actually written to.
        bb = bbds.getBuffer();
        // After flip, remaining() covers exactly the bytes written.
        bb.flip();
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        return b;
    }

    /**
     * serializes the specified object into the PackedDataSink.
     * 
     * @throws NotSerializableException
     *             if the specified object could not be serialized for any
     *             reason
     */
    public void serialize(Object o, PackedDataSink pds)
            throws NotSerializableException {
        DirectAccessDataSinkWrappingOutputStream daDsOos = _dataSinkPool.get();
        // Clearing the slot while the stream is in use means a nested serialize on this thread,
        // for example from replaceObject, never writes into the outer call's stream.
        if (daDsOos != null) {
            // take this thread's cached stream; nested calls create their own
            _dataSinkPool.set(null);
        } else {
            daDsOos = new DirectAccessDataSinkWrappingOutputStream();
        }
        try {
            daDsOos.setSink(pds);
            SerializationUtil.writeObject(daDsOos.objectOutputStream, o);
            // Without this flush, buffered object data would stay behind when the sink is
            // detached.
            daDsOos.objectOutputStream.flush();
        } catch (NotSerializableException e) {
            // the object is not serializable
            throw e;
        } catch (IOException e) {
            NotSerializableException e2 = new NotSerializableException(
                    "unexpected failure");
            e2.initCause(e);
            throw e2;
        } finally {
            try {
                // The sink is detached before reset, so, like the header, the reset data is not
                // written into pds. Reset also clears the handle table, so a later call cannot
                // back-reference objects from this one.
                daDsOos.setSink(null);
                daDsOos.objectOutputStream.reset();
                daDsOos.objectOutputStream.flush();
                // The stream returns to the pool only if the reset succeeded. Otherwise it is
                // dropped, and the next call builds a new one.
                _dataSinkPool.set(daDsOos);
            } catch (IOException e) {
                String msg = "unable to reset Serializer, continuing: " + e;
                // The warning is printed once per distinct message text.
                if (oneTimeWarning.add(msg))
                    System.err.println(msg);
            }
        }
    }

    private class DirectAccessDataSinkWrappingOutputStream extends
            DataSinkWrappingOutputStream {

        public final ObjectOutputStream objectOutputStream;

        DirectAccessDataSinkWrappingOutputStream() {
            super(null); // sink is set before each use
            try {
                // the stream header is written while no sink is set
                ObjectOutputStream tempObjectOutputStream;
                try {
                    // Tied to Serializer.this, so replacement and the dictionary follow the owning
                    // Serializer.
                    tempObjectOutputStream = new DelegatingObjectOutputStream(
                            this);
                } catch (SecurityException e) {
                    // presumably we're not approved for replaceObject; fall
                    // back to a plain ObjectOutputStream and warn once.
                    tempObjectOutputStream = new ObjectOutputStream(this);
                    String msg = "IOUtil: " + e
                            + ", continuing with default ObjectOutputStream";
                    if (oneTimeWarning.add(msg))
                        System.err.println(msg);
                }
                // This flush pushes the stream header out while no sink is set, so the header
                // never prefixes serialized output.
                tempObjectOutputStream.flush();
                objectOutputStream = tempObjectOutputStream;
            } catch (IOException e) {
                throw new RuntimeException("unexpected", e);
            }
        }

    }

    /**
     * the default replacement implementation.
     */
    protected Object replaceObject(Object o) throws IOException {
        // Subclasses may override this to change replacement for every object written.
        return SerializationUtil.getReplacement(o, _dict);
    }

}
