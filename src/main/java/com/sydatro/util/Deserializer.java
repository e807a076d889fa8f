/*
 * Rebuilds Java objects from serialized bytes that carry no stream header, read either from a
 * slice of a byte array or from a PackedDataSource. The static block captures the header that
 * ObjectOutputStream writes, plus the bytes a reset followed by one zero byte produce. Both input
 * streams replay that header ahead of the payload, so the ObjectInputStream constructor accepts
 * the data. The byte-array path keeps a pool of streams. After each object it feeds the reset
 * bytes, so the next use starts with an empty handle table. When substitution is permitted,
 * streams forward class and object resolution to this instance's overridable resolveClass and
 * resolveObject.
 */
package com.sydatro.util;

import com.sydatro.nio.PackedDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class Deserializer
{
    /**
     * Shared default instance with a null protocol version and a null dictionary.
     */
    public static final Deserializer  INSTANCE = new Deserializer(null, null);
    /**
     * Upper bound on pooled streams; a stream finished while the pool is full is dropped.
     */
    private static final int          MAX_BYTE_ARRAY_POOL_SIZE = 16;
    static final byte[]               OBJECT_STREAM_HEADER;
    static final byte[]               OBJECT_STREAM_RESET;
    /**
     * Written once in the static block; it picks the stream type in createObjectInputStream.
     */
    private static boolean            canUseDelegatingStream;
    private final ArrayList<DirectAccessByteArrayInputStream>
                                      _byteArrayPool = new ArrayList<DirectAccessByteArrayInputStream>();
    final String                      _protocolVersion;
    final IODictionary                _dict;

    /**
     * Reusable InputStream over a byte range that load swaps in, with an ObjectInputStream built
     * once on top of it and kept for the stream's whole life.
     */
    private class DirectAccessByteArrayInputStream
        extends InputStream
    {
        public final ObjectInputStream
                          _objectInputStream;
        private int       _pos;
        private int       _limit;
        private byte[]    _data;

        DirectAccessByteArrayInputStream()
        {
            _pos = 0;
            // The stream starts over the header bytes, so the ObjectInputStream constructor can
            // read and check its header here.
            _limit = OBJECT_STREAM_HEADER.length;
            _data = OBJECT_STREAM_HEADER;
            try {
                _objectInputStream = createObjectInputStream(this);
                // The constructor must consume exactly the captured header; any bytes left mean
                // the header read did not line up.
                if (_pos != _limit) {
                    throw new RuntimeException((_limit - _pos) +
                                               " bytes remaining in header");
                }
            } catch (IOException e) {
                throw new RuntimeException("unexpected", e);
            }
        }

        public int read()
            throws IOException
        {
            return (_pos == _limit) ? -1 : _data[_pos++]&0xff;
        }

        public int read(byte[] buf, int offset, int length)
            throws IOException
        {
            int n = _limit - _pos;
            // Copies at most length bytes and returns -1 only once the range is used up; with
            // length 0 and bytes left, n becomes 0 and it returns 0.
            if (n > length) n = length;
            else if (n == 0) return -1;
            System.arraycopy(_data, _pos, buf, offset, n);
            _pos += n;
            return n;
        }

        /**
         * Points the stream at data[pos, pos+length) without copying or bounds checks; bytes left
         * over from the previous range are discarded.
         */
        void load(byte[] data, int pos, int length)
        {
            _data = data;
            _pos = pos;
            _limit = pos + length;
        }

        /**
         * Replays the captured reset bytes through the ObjectInputStream. The trailing zero must
         * read back as 0, which shows the reset was consumed and the handle table cleared;
         * anything else throws.
         */
        public void reset()
            throws IOException
        {
            _data = OBJECT_STREAM_RESET;
            _pos = 0;
            _limit = OBJECT_STREAM_RESET.length;
            if (_objectInputStream.readByte() != 0) {
                throw new StreamCorruptedException();
            }
        }
    }

    /**
     * One-shot InputStream that yields the stream header first and then bytes pulled from the
     * PackedDataSource.
     */
    private static class PrependedDataSourceInputStream
        extends InputStream
    {
        private int                 _prefixRemaining;
        private final PackedDataSource
                                    _source;

        PrependedDataSourceInputStream(PackedDataSource source)
        {
            _prefixRemaining = OBJECT_STREAM_HEADER.length;
            _source = source;
        }

        public int read()
            throws IOException
        {
            if (_prefixRemaining > 0) {
                // Counts the prefix down from the header length; with a 4-byte header, the reads
                // take indexes 0, 1, 2 and 3 as _prefixRemaining goes from 4 to 1.
                return OBJECT_STREAM_HEADER[OBJECT_STREAM_HEADER.length-
                                            _prefixRemaining--]&0xff;
            } else {
                return _source.readByte()&0xff;
            }
        }

        public int read(byte[] buf, int offset, int length)
            throws IOException
        {
            if (_prefixRemaining > 0) {
                int numRead = 0;
                // Copies as much of the remaining header as fits, then fills the rest of the same
                // request from the source; if the header used up the request, the source is asked
                // for 0 bytes.
                while (_prefixRemaining > 0 && length > 0) {
                    buf[offset++] = OBJECT_STREAM_HEADER
                                        [OBJECT_STREAM_HEADER.length-
                                         _prefixRemaining--];
                    length--;
                    numRead++;
                }
                return numRead + _source.readPartially(buf, offset, length);
            } else {
                return _source.readPartially(buf, offset, length);
            }
        }

        public int available()
            throws IOException
        {
            // The header bytes still pending plus whatever the source already has buffered.
            return _prefixRemaining + _source.ensure(0).remaining();
        }
    }

    static {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The ObjectOutputStream constructor writes the stream header; flush pushes it into
            // bout so the header can be captured alone.
            ObjectOutputStream objectOut = new ObjectOutputStream(bout);
            objectOut.flush();
            OBJECT_STREAM_HEADER = bout.toByteArray();
            objectOut.reset();
            objectOut.writeByte(0);
            objectOut.flush();
            byte[] resetData = bout.toByteArray();
            // The reset bytes are everything written after the header: the reset marker and the
            // single zero byte.
            OBJECT_STREAM_RESET = new byte[resetData.length-
                                           OBJECT_STREAM_HEADER.length];
            System.arraycopy(resetData,
                             OBJECT_STREAM_HEADER.length,
                             OBJECT_STREAM_RESET,
                             0,
                             OBJECT_STREAM_RESET.length);

            try {
                // DelegatingObjectInputStream calls enableResolveObject(true), which needs
                // SUBSTITUTION_PERMISSION when a security manager is installed. If the check is
                // refused, plain ObjectInputStreams are used and the resolve hooks are never
                // called.
                SecurityManager secMgr = System.getSecurityManager();
                if (secMgr != null) {
                    secMgr.checkPermission(ObjectInputStream.
                                              SUBSTITUTION_PERMISSION);
                }
                canUseDelegatingStream = true;
            } catch (SecurityException e) {
                System.err.println("Deserializer: " +
                                   e + ", will use default ObjectInputStream");
                canUseDelegatingStream = false;
            }
        } catch (Exception e) {
            // Any failure here aborts class initialization, so no Deserializer can be used.
            throw new RuntimeException(ExceptionUtil.getStackTrace(e));
        }
    }

    protected Deserializer(String protocolVersion, IODictionary dict)
    {
        _protocolVersion = protocolVersion;
        _dict = dict;
    }

    public Object
    deserialize(byte[] data, int offset, int length)
        throws ClassNotFoundException, IOException
    {
        DirectAccessByteArrayInputStream bais = null;
        // Takes the most recently pooled stream, or builds a new one when the pool is empty.
        synchronized (_byteArrayPool) {
            int n = _byteArrayPool.size();
            if (n > 0) {
                bais = _byteArrayPool.remove(n-1);
            }
        }
        if (bais == null) {
            bais = new DirectAccessByteArrayInputStream();
        }
        bais.load(data, offset, length);
        // If readObject throws, the stream is not returned to the pool and is simply dropped.
        Object obj = SerializationUtil.readObject(bais._objectInputStream);
        try {
            // The stream is pooled only after a successful reset. A failed reset is printed and
            // the stream is dropped, but the object already read is still returned.
            bais.reset();
            synchronized (_byteArrayPool) {
                if (_byteArrayPool.size() < MAX_BYTE_ARRAY_POOL_SIZE) {
                    _byteArrayPool.add(bais);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public Object
    deserialize(PackedDataSource source)
        throws ClassNotFoundException, IOException
    {
        // The source path builds a fresh stream and header for every call and pools nothing.
        return SerializationUtil.readObject(
                createObjectInputStream(
                    new PrependedDataSourceInputStream(source)));
    }

    final ObjectInputStream
    createObjectInputStream(InputStream in)
        throws IOException
    {
        // Delegating streams route resolution through this instance; plain streams use
        // ObjectInputStream's own defaults.
        return canUseDelegatingStream
                    ? new DelegatingObjectInputStream(in)
                    : new ObjectInputStream(in);
    }

    // Non-static: forwards resolveClass/resolveObject to the enclosing
    // Deserializer instance
    class DelegatingObjectInputStream
        extends ObjectInputStream
        implements IODictionary.Provider, IODictionary.ProtocolVersionProvider
    {
        DelegatingObjectInputStream(InputStream in)
            throws IOException
        {
            super(in);
            enableResolveObject(true);
        }

        protected Class
        resolveClass(ObjectStreamClass osc)
            throws IOException, ClassNotFoundException
        {
            return Deserializer.this.resolveClass(osc);
        }

        protected Object
        resolveObject(Object obj)
            throws IOException
        {
            return Deserializer.this.resolveObject(obj);
        }

        public String
        getProtocolVersion()
        {
            return Deserializer.this._protocolVersion;
        }

        public IODictionary
        getIODictionary()
        {
            return Deserializer.this._dict;
        }
    }

    /**
     * Uses the local class bound to the descriptor when there is one, otherwise loads the class by
     * its stream name through ReflectUtil.
     */
    protected Class
    resolveClass(ObjectStreamClass osc)
        throws IOException, ClassNotFoundException
    {
        Class cls = osc.forClass();
        if (cls == null) {
            cls = ReflectUtil.getClassForName(osc.getName());
        }
        return cls;
    }

    protected boolean
    isResolveClassCached(Class cls)
    {
        // Passes this instance's dictionary, which may be null as it is for INSTANCE.
        return SerializationUtil.isResolveClassCached(cls, _dict);
    }

    /**
     * Default hook returns each object unchanged; subclasses may substitute objects.
     */
    protected Object
    resolveObject(Object obj)
        throws IOException
    {
        return obj;
    }
}
