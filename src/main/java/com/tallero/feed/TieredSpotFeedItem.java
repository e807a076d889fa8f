package com.tallero.feed;

import com.tallero.deal.DealPKSet;
import com.tallero.gbook.GlobalBookEntry;
import com.sydatro.log.LoggingContext;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.ByteBufferDataSink;
import com.sydatro.nio.ByteBufferDataSource;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Represents one item of feed information, in wire format WF4, WF5, WF7, WF8
 * or WF9.
 *
 * Holds its properties in the form of string-valued properties.
 */
public abstract class TieredSpotFeedItem implements DOMCustomPrintable, Packable {

    private static final LoggingContext log = LoggingContext.Factory.create(TieredSpotFeedItem.class);

    /**
     * Constructs an instance appropriate to the wire format specified by
     * the bytes in a packed data source.
     */
    public static TieredSpotFeedItem unpack(PackedDataSource in)
      throws IOException, ClassNotFoundException
    {
        // Layout: a presence boolean, an int wire format, then the subclass fields. Because the
        // writer below emits only the boolean, each writePackedImpl must write its own wire format
        // number first.
        if (!in.readBoolean()) {
            return null;
        }
        final int wf = in.readInt();
        switch (wf) {
            case 4:
                return new TieredSpotFeedItemWF4(in);
            case 5:
                return new TieredSpotFeedItemWF5(in);
            case 7:
                return new TieredSpotFeedItemWF7(in);
            case 8:
                return new TieredSpotFeedItemWF8(in);
            case 9:
                return new TieredSpotFeedItemWF9(in);
            default:
                // An unknown format returns null without consuming the remaining bytes.
                log.info("<init>: unrecognized wire format " + wf);
                return null;
        }
    }

    /**
     * Constructs an instance of the wire format and data specified in
     * <TT>str</TT>, which must be the same as returned by the {@link #getStringForm}
     * method.
     */
    public static TieredSpotFeedItem unpack(String str) {
        log.debugCall("<init>", str);
        // An empty string gives null. A null str throws NullPointerException before the try.
        if (str.length() == 0) {
            return null;
        }
        try {
            final byte[] bytes = IOUtil.decodeBase64Line(str);
            // Little-endian, matching the buffer getStringForm packs into.
            final ByteBufferDataSource in = new ByteBufferDataSource(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
            final TieredSpotFeedItem result = (TieredSpotFeedItem) PACKER.readPacked(in);
            if (result != null) {
                // Keeps the exact input, so getStringForm returns it without packing again.
                result._stringForm = str;
            }
            return result;
        } catch (Exception e) {
            log.info("<init>: " + e);
            // A bad Base64 string, a failed read or a wrong type all end here as null.
            return null;
        }
    }


    /**
     * Computed once and cached. overrideProperty clears it; no other setter does, so later number
     * changes do not alter the returned form.
     */
    String _stringForm;
    protected Map _properties;
    protected int _feedItemNum;
    protected Day _feedValueDate;
    protected abstract void writePackedImpl(PackedDataSink out) throws IOException;

    protected TieredSpotFeedItem() {}

    public abstract int getScope();
    public abstract int getNumPrices();
    public abstract GlobalBookEntry[] getEntries();

    /**
     * @return All name=value pairs, as provided by the wire format.
     *         All calls to {@link #getProperty(String)} will be
     *         satisfied by at least one of these properties.
     */
    public Map getProperties() {
        return _properties;
    }

    /**
     * Returns the string-valued named property contained in this
     * feed item, or <TT>null</TT> if the named property is not
     * contained in this feed item.
     *   @param propertyName The name of the property to return.
     *   @return the string value, or <TT>null</TT> if not set.
     */
    public String getProperty(String propertyName) {
        return (_properties == null) ? null : (String) _properties.get(propertyName);
    }

    /**
     * Overrides a named property in this feed item.
     *   @param key The name of the property to override.
     *   @param value The new string value to set. (May be <TT>null</TT>.)
     */
    public void overrideProperty(String key, String value) {
        // Copy on write: an Immutable map is replaced by a mutable copy before the put.
        // _properties must not be null here.
        if (_properties instanceof Immutable) {
            _properties = new HashMap(_properties);
        }
        _properties.put(key, value);
        _stringForm = null;
    }

    /**
     * Returns the property value, substituting the given default
     * value if the named property is not contained in this feed item.
     *   @param propertyName The name of the property to return.
     *   @param defaultValue The default value to return.
     *   @return the string value, or <TT>defaultValue</TT> if not set.
     */
    public String getProperty(String propertyName, String defaultValue) {
        final String value = getProperty(propertyName);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Get the sequence number of this feed item relative to its
     * feed.
     */
    public int getFeedItemNum() {
        return _feedItemNum;
    }

    /**
     * Set the sequence number of this feed item relative to its feed.
     */
    public void setFeedItemNum(int feedItemNum) {
        _feedItemNum = feedItemNum;
    }

    /**
     * Sets the value date of this feed item.
     */
    public void setFeedValueDate(Day feedValueDate) {
        _feedValueDate = feedValueDate;
    }

    /**
     * Returns the value date of this feed item, or <TT>null</TT> if not set.
     */
    public Day getFeedValueDate() {
        return _feedValueDate;
    }

    /**
     * Gets some object specific to this implementation; <TT>null</TT> by default.
     */
    public Object getUserData() {
        return null;
    }

    /**
     * Specify a set of deals no longer in flight. Unsupported by default.
     */
    public void setDealsNoLongerInFlight(DealPKSet dealNosNoLongerInFlight) {
        // Subclasses that track deals must override both methods.
        throw new UnsupportedOperationException("DNLIF unsupported for WF7");
    }

    /** Returns the set of deals no longer in flight. Unsupported by default. */
    public DealPKSet getDealsNoLongerInFlight() {
        throw new UnsupportedOperationException("DNLIF unsupported for WF7");
    }

    /**
     * Returns the string form of this feed item.
     */
    public String getStringForm() {
        if (_stringForm == null) {
            // The packed item must fit the 1500-byte buffer. An IOException is rethrown unchecked,
            // because callers expect a string.
            final ByteBufferDataSink out = new ByteBufferDataSink(ByteBuffer.allocate(1500).order(ByteOrder.LITTLE_ENDIAN), true);
            try {
                PACKER.writePacked(out, this);
            } catch (IOException ioe) {
                throw new RuntimeException("unable to pack feed item", ioe);
            }
            final ByteBuffer bb = out.getBuffer();
            // flip sets the limit to the bytes written, so the array holds only the packed form.
            bb.flip();
            final byte[] byteArray = new byte[bb.limit()];
            bb.get(byteArray);
            _stringForm = IOUtil.encodeBase64Line(byteArray);
        }
        return _stringForm;
    }

    public String defaultElementName() {
        return null;
    }

    public void encodeToElement(DOMEncoder enc, Element el) {
        el.appendChild(enc.encodeInt("feedItemNum", getFeedItemNum()));
    }


    /********************************************************************************
     * Packer implementation
     */
    public Packer getPacker() { return PACKER; }
    public static final P PACKER = new P();
    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            // unpack reads the presence boolean itself, so the two paths share one layout.
            return TieredSpotFeedItem.unpack(in);
        }
        public void writePacked(PackedDataSink out, Object obj) throws IOException {
            if (obj == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                ((TieredSpotFeedItem) obj).writePackedImpl(out);
            }
        }
    }



}
