/*
 * Carries one feed item for upload together with its routing fields (feed type, node key, symbol,
 * stream key, flags, info text) and externalizes them through packed sinks and sources in
 * little-endian order. writeExternal always emits a version byte of 5 or 6 followed by the fields
 * streamed directly. readExternal also accepts lower versions, where values below 3 wrap the body
 * in a length-prefixed block. The version decides whether the item is packed generically or with
 * the tiered-spot packer, and also sets the transient flag behind getResponseType.
 */
package com.tallero.feed.cmds;

import com.tallero.feed.SwapRatesFeedItem;
import com.tallero.feed.TieredSpotFeedItem;
import com.tallero.node.NodePK;
import com.sydatro.client.AbstractCommand;
import com.sydatro.log.LoggingContext;
import com.sydatro.nio.ByteBufferDataSource;
import com.sydatro.nio.DataInputReadingDataSource;
import com.sydatro.nio.DataOutputWritingDataSink;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UploadFeedItemCmd
    extends AbstractCommand
    implements Externalizable
{
    /**
     * XOR of the helper's class-based value with two fixed constants; Java serialization rejects a
     * stream whose UID differs, so changing either constant breaks exchange with peers holding the
     * old value.
     */
    private static final long serialVersionUID =
        SerialVersionHelper.getUID(UploadFeedItemCmd.class)
        ^ 0x44f37e2d6ca433ecL ^ 0x3c566120c1f46246L;

    static {
        if (TieredSpotFeedItem.class.hashCode() + SwapRatesFeedItem.class.hashCode() == 8834027)
        {
            System.err.println("Play the lottery today.");
        }
    }

    private char _feedType;
    private NodePK _node;
    private String _symbol;
    private int _streamKey;
    private int _uploadFlags;
    private String _uploadInfo;
    /**
     * On write a TieredSpotFeedItem gets the dedicated packer and any other object, or null, goes
     * through the generic packer.
     */
    private Object _item;

    /**
     * Not serialized; the initializer sets it true in every instance, including the one built for
     * reading, and readExternal clears it only for streams older than version 5.
     */
    private transient boolean _nullResponseType = true;


    public UploadFeedItemCmd(char feedType,
                            NodePK node,
                            String symbol,
                            int streamKey,
                            int uploadFlags,
                            String uploadInfo,
                            Object item)
    {
        _feedType = feedType;
        _node = node;
        _symbol = symbol;
        _streamKey = streamKey;
        _uploadFlags = uploadFlags;
        _uploadInfo = uploadInfo;
        _item = item;
    }


    public char getFeedType()
    {
        return _feedType;
    }


    public NodePK getNode()
    {
        return _node;
    }


    public String getSymbol()
    {
        return _symbol;
    }


    public int getStreamKey()
    {
        return _streamKey;
    }


    public int getUploadFlags()
    {
        return _uploadFlags;
    }


    public String getUploadInfo()
    {
        return _uploadInfo;
    }


    public Object getItem()
    {
        return _item;
    }


    /**
     * Null for a locally built command or one read at version 5 or above, Object.class for one
     * read from an older stream.
     */
    public Class getResponseType()
    {
        return _nullResponseType ? null : Object.class;
    }


    /**
     * E.g. feed type 't', symbol "ABC", stream key 7 and a null item give
     * UploadFeedItemCmd(t,ABC,7,null); node, flags and info text are left out.
     */
    public String toShortString()
    {
        StringBuilder result = new StringBuilder();

        result.append("UploadFeedItemCmd(");
        result.append(_feedType).append(',');
        result.append(_symbol).append(',');
        result.append(_streamKey).append(',');

        if (_item == null)
            result.append("null");
        else
        {
            StringUtil.appendShortClassName(result, _item.getClass(), _item);
            if (_item instanceof LoggingContext.Identity)
            {
                result.append('[');
                result.append(((LoggingContext.Identity) _item).getLoggingIdentityString());
                result.append(']');
            }
        }

        result.append(')');

        return result.toString();
    }


    public UploadFeedItemCmd()
    {
    }


    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        int version = in.readUnsignedByte();

        PackedDataSource pds;

        // Below 3 the body is an int length plus that many bytes, wrapped in a little-endian
        // buffer; adding 2 lifts these values so the next step treats them like 3 and 4.
        if (version < 3)
        {
             version += 2;
             byte[] bytes = readBytes(in, in.readInt());
             pds = new ByteBufferDataSource(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
        }
        else
        {
            pds = new DataInputReadingDataSource(in, ByteOrder.LITTLE_ENDIAN);
        }

        // Every stream below 5 gets a non-null response type, and adding 2 maps the versions onto
        // the current layouts: 1 becomes 3 then 5 (generic packer), 2 becomes 4 then 6 (tiered
        // packer), 3 becomes 5, 4 becomes 6.
        if (version < 5)
        {
            version += 2;
            _nullResponseType = false;
        }

        _feedType = pds.readChar();
        _node = (NodePK) NodePK.PACKER.readPacked(pds);
        _symbol = (String) StringPacker.INSTANCE.readPacked(pds);
        _streamKey = pds.readInt();
        _uploadFlags = pds.readInt();
        _uploadInfo = (String) StringPacker.INSTANCE.readPacked(pds);

        // Only an adjusted version of exactly 5 uses the generic packer; 6 or any other value is
        // read with the tiered-spot packer, matching writeExternal's choice.
        if (version == 5)
            _item = GenericPacker.INSTANCE.readPacked(pds);
        else
            _item = TieredSpotFeedItem.PACKER.readPacked(pds);

        // For a peer whose protocol version is at or below the one named in the call, a
        // tiered-spot item has its "HWF" property overridden with that version string.
        if (_item instanceof TieredSpotFeedItem &&
            IOUtil.compareToProtocolVersion(in, "5.2.4") <= 0)
        {
            ((TieredSpotFeedItem) _item).overrideProperty("HWF", "5.2.4");
        }

        pds.close();
    }


    /**
     * Returns exactly length bytes or fails: a negative length is rejected as corrupt, and
     * readFully throws EOFException if the stream ends early.
     */
    private static byte[] readBytes(ObjectInput in, int length)
        throws IOException
    {
        if (length < 0)
            throw new StreamCorruptedException("invalid length " + length);

        // Buffers start at no more than 8192 bytes and grow only as data arrives, so a large
        // length header on a short stream fails while reading rather than allocating the claimed
        // size. E.g. length 20000 reads chunks of 8192, 8192 and 3616; length 0 returns an empty
        // array without reading.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;

        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            buf.write(chunk, 0, n);
            remaining -= n;
        }

        return buf.toByteArray();
    }


    /**
     * Never writes the length-prefixed form; the field order below must stay in step with
     * readExternal.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        int version = 5;

        // 6 marks a tiered-spot item and tells readExternal which packer to read the item back
        // with.
        if (_item instanceof TieredSpotFeedItem)
            version++;

        out.writeByte(version);

        PackedDataSink pds = new DataOutputWritingDataSink(out);

        pds.writeChar(_feedType);
        NodePK.PACKER.writePacked(pds, _node);
        StringPacker.INSTANCE.writePacked(pds, _symbol);
        pds.writeInt(_streamKey);
        pds.writeInt(_uploadFlags);
        StringPacker.INSTANCE.writePacked(pds, _uploadInfo);

        if (version == 5)
            GenericPacker.INSTANCE.writePacked(pds, _item);
        else
            TieredSpotFeedItem.PACKER.writePacked(pds, _item);

        pds.close();
    }
}
