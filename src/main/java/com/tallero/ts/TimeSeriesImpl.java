package com.tallero.ts;

import com.tallero.node.NodePKSet;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;

import org.w3c.dom.Element;

/**
 *  A timeseries object.
 */
public class TimeSeriesImpl
    extends AbstractBusinessObject
    implements TimeSeries, Externalizable, Packable, DOMCustomRecreatable
{
    /**
     * The UID comes from the helper for this class; XOR with 0L leaves that value unchanged.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(TimeSeriesImpl.class)
                                               ^ 0L;
    
    /**
     *  Primary key for this object.
     */
    private TimeSeriesPK _pk;
    
    /**
     *  return the start time of the data in this object
     */
    private long _time0;
    
    /**
     *  return the finish time of the data in this object
     */
    private long _time1;
    
    /**
     *  return the server commit time of this object
     */
    private long _time2;
    
    /**
     *  return the instrument symbol for this series.
     */
    private String _symbol;
    
    /**
     *  return the name of this series
     */
    private String _seriesName;
    
    /**
     *  The data for this timeseries object
     */
    private String _rawData;
    
    /**
     *  return the current age bracket of this object.
     */
    private long _ageBracket;
    
    /**
     *  The set of nodes allowed to view this object.
     */
    private com.tallero.node.NodePKSet _allowedViewingNodes;
    
    /**
     *  Empty constructor
     */
    public TimeSeriesImpl()
    {
    }
    
    /**
     *  Constructor given all properties
     */
    public TimeSeriesImpl(TimeSeriesPK pk,
                          long time0,
                          long time1,
                          long time2,
                          String symbol,
                          String seriesName,
                          String rawData,
                          long ageBracket,
                          com.tallero.node.NodePKSet allowedViewingNodes)
    {
        // The setters run before the locking level is set below, so their write checks and change
        // notifications see the level the new object starts with.
        setPK(pk);
        setTime0(time0);
        setTime1(time1);
        setTime2(time2);
        setSymbol(symbol);
        setSeriesName(seriesName);
        setRawData(rawData);
        setAgeBracket(ageBracket);
        setAllowedViewingNodes(allowedViewingNodes);
        
        // Objects built here and by clone get level 3, while objects read by readExternal or
        // unpacked get level 1.
        _setLockingLevel(3);
    }

    /**
     *  Constructor used by unpacking classes
     */
    TimeSeriesImpl(TimeSeriesPK pk,
                   long time0,
                   long time1,
                   long time2,
                   String symbol,
                   String seriesName,
                   String rawData,
                   long ageBracket,
                   com.tallero.node.NodePKSet allowedViewingNodes,
                   int hash)
    {
        // fields are assigned directly and the hash is taken as given instead of being recomputed
        
        _pk = pk;
        _time0 = time0;
        _time1 = time1;
        _time2 = time2;
        _symbol = symbol;
        _seriesName = seriesName;
        _rawData = rawData;
        _ageBracket = ageBracket;
        _allowedViewingNodes = allowedViewingNodes;
        
        // The given hash must equal what hashCodeImpl gives for these fields, or be 0 so it is
        // computed on first use. equals rejects on a hash mismatch before it compares any field.
        _hash = hash;
    }
    
    /**
     *  Initialize this object with a copy of the state of another object
     */
    public void copyFrom(BusinessObject source)
    {
        // Copies by taking the difference from this object to the source and applying it to this.
        // A source that is not a TimeSeries throws ClassCastException.
        TimeSeriesDelta delta = new TimeSeriesDelta(this, (TimeSeries)source);
        delta.applyTo(this);
    }

    /**
     *  Return a copy of this object that has a different identity.
     */
    public TimeSeries clone()
    {
        // The copy carries time2 and ageBracket, whose getters make a non-const read check, so the
        // same check is made before copying.
        checkNonConstPropertyRead();
        
        TimeSeriesImpl copy = (TimeSeriesImpl)super.clone();
        // The copy is always set to level 3, whatever level this object has.
        copy._setLockingLevel(3);

        return copy;
    }
    
    /**
     *  Return the unique primary key for this object
     */
    public PrimaryKey getPrimaryKey()
    {
        return getPK();
    }
    
    /**
     *  Return the difference between this object and another business object.
     */
    public BusinessObjectDelta deltaTo(BusinessObject destination)
    {
        return new TimeSeriesDelta(this, (TimeSeries)destination);
    }

    /**
     *  Return the differences between two business objects
     */
    public BusinessObjectDelta deltaTo(BusinessObject destination, long escalationIgnoreMask)
    {
        return new TimeSeriesDelta(this, (TimeSeries)destination, escalationIgnoreMask);
    }

    /**
     *  Return the differences between two business objects
     */
    public BusinessObjectDelta deltaTo(BusinessObject destination, boolean doNotEscalateIdentityOrRange)
    {
        // true passes -1L, a mask with every bit set; false passes -376L, which leaves some bits
        // clear. deltaFrom maps the flag to the same two values.
        return new TimeSeriesDelta(this, (TimeSeries)destination, doNotEscalateIdentityOrRange ? -1L : -376L);
    }

    /**
     *  Return the difference between another business object and this object
     *
     *  this is equivalent to <code>destination.deltaTo(this)</code>
     */
    public BusinessObjectDelta deltaFrom(BusinessObject destination)
    {
        // The destination is passed first and this object second, the reverse of deltaTo.
        return new TimeSeriesDelta((TimeSeries)destination, this);
    }

    /**
     *  Return the difference between another business object and this object
     *
     *  this is equivalent to <code>destination.deltaTo(this)</code>
     */
    public BusinessObjectDelta deltaFrom(BusinessObject destination, long escalationIgnoreMask)
    {
        return new TimeSeriesDelta((TimeSeries)destination, this, escalationIgnoreMask);
    }

    /**
     *  Return the difference between another business object and this object
     *
     *  this is equivalent to <code>destination.deltaTo(this)</code>
     */
    public BusinessObjectDelta deltaFrom(BusinessObject destination, boolean doNotEscalateIdentityOrRange)
    {
        return new TimeSeriesDelta((TimeSeries)destination, this, doNotEscalateIdentityOrRange ? -1L : -376L);
    }

    /**
     *  Return the primary key for this object
     */
    public TimeSeriesPK getPK()
    {
        return _pk;
    }
    
    /**
     *  Set the primary key for this object
     */
    public void setPK(TimeSeriesPK pk)
    {
        // PK, time0, time1, symbol, seriesName, rawData and allowedViewingNodes use the const
        // write check. time2 and ageBracket use the non-const one.
        checkConstPropertyWrite();
        
        // The after notification is in finally, so it always gets the state returned by the before
        // call, even if the body throws.
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            _pk = pk;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  return the start time of the data in this object
     */
    public long getTime0()
    {
        return _time0;
    }
    
    /**
     *  return the start time of the data in this object
     */
    public void setTime0(long time0)
    {
        checkConstPropertyWrite();
        
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            _time0 = time0;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  return the finish time of the data in this object
     */
    public long getTime1()
    {
        return _time1;
    }
    
    /**
     *  return the finish time of the data in this object
     */
    public void setTime1(long time1)
    {
        checkConstPropertyWrite();
        
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            _time1 = time1;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  return the server commit time of this object
     */
    public long getTime2()
    {
        // Only time2 and ageBracket make a check before being read; the other getters return their
        // field directly.
        checkNonConstPropertyRead();
        
        return _time2;
    }
    
    /**
     *  return the server commit time of this object
     */
    public void setTime2(long time2)
    {
        checkNonConstPropertyWrite();
        
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            _time2 = time2;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  return the instrument symbol for this series.
     */
    public String getSymbol()
    {
        return _symbol;
    }
    
    /**
     *  return the instrument symbol for this series.
     */
    public void setSymbol(String symbol)
    {
        checkConstPropertyWrite();
        
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            _symbol = symbol;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  return the name of this series
     */
    public String getSeriesName()
    {
        return _seriesName;
    }
    
    /**
     *  return the name of this series
     */
    public void setSeriesName(String seriesName)
    {
        checkConstPropertyWrite();
        
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            _seriesName = seriesName;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  The data for this timeseries object
     */
    public String getRawData()
    {
        return _rawData;
    }
    
    /**
     *  The data for this timeseries object
     */
    public void setRawData(String rawData)
    {
        checkConstPropertyWrite();
        
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            _rawData = rawData;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  return the current age bracket of this object.
     */
    public long getAgeBracket()
    {
        checkNonConstPropertyRead();
        return _ageBracket;
    }
    
    /**
     *  return the current age bracket of this object.
     */
    public void setAgeBracket(long ageBracket)
    {
        checkNonConstPropertyWrite();
        
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            _ageBracket = ageBracket;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  The set of nodes allowed to view this object.
     */
    public com.tallero.node.NodePKSet getAllowedViewingNodes()
    {
        return _allowedViewingNodes;
    }
    
    /**
     *  The set of nodes allowed to view this object.
     */
    public void setAllowedViewingNodes(com.tallero.node.NodePKSet allowedViewingNodes)
    {
        checkConstPropertyWrite();
        
        Object transientState = fireBusinessObjectBeforeTransientChange();
        try
        {
            // null is stored as the empty set
            if( allowedViewingNodes == null ) allowedViewingNodes = com.tallero.node.NodePKSet.EMPTY;
            _allowedViewingNodes = allowedViewingNodes;
        }
        finally
        {
            fireBusinessObjectAfterTransientChange(transientState);
        }
    }
    
    /**
     *  Load this object with data from the stream
     */
    public void readExternal(ObjectInput in)
        throws ClassNotFoundException, IOException
    {
        // force the hash to be recomputed for the new state
        _hash = 0;

        // Fields are read in the same order and encodings that writeExternal writes them, so any
        // change must be made in both. Going through the setters runs their write checks and
        // change notifications, and turns a null node set into NodePKSet.EMPTY.
        setPK((TimeSeriesPK)IOUtil.readObject(in));
        setTime0(IOUtil.readPackedLong(in));
        setTime1(IOUtil.readPackedLong(in));
        setTime2(IOUtil.readPackedLong(in));
        setSymbol((String)IOUtil.readObject(in));
        setSeriesName((String)IOUtil.readObject(in));
        setRawData((String)IOUtil.readObject(in));
        setAgeBracket(IOUtil.readPackedLong(in));
        setAllowedViewingNodes((com.tallero.node.NodePKSet)IOUtil.readObject(in));
        
        // Level 1 is set only after all setters have run.
        _setLockingLevel(1);
    }
    
    /**
     *  Write this object to the stream
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        IOUtil.writeObject(out, _pk);
        IOUtil.writePackedLong(out, _time0);
        IOUtil.writePackedLong(out, _time1);
        IOUtil.writePackedLong(out, _time2);
        IOUtil.writeObject(out, _symbol);
        IOUtil.writeObject(out, _seriesName);
        IOUtil.writeObject(out, _rawData);
        IOUtil.writePackedLong(out, _ageBracket);
        IOUtil.writeObject(out, _allowedViewingNodes);
    }

    /**
     * This is the first int of the packed form, and its bitwise complement, 24080839, is written
     * in place of a null object. Readers reject any other value, so a change to the layout below
     * needs a new constant.
     */
    static final int PACKED_FORM_VERSION = -24080840;
    public static final P PACKER = new P();
    public Packer getPacker()
    {
        return PACKER;
    }
    public static class P
        extends AbstractPacker
    {
        public Object readPacked(PackedDataSource in)
            throws IOException, ClassNotFoundException
        {
            return _readPackedImpl(in);
        }

        public void writePacked(PackedDataSink out, Object val)
            throws IOException
        {
            _writePackedImpl(out, (TimeSeriesImpl)val);
        }
    }
    static TimeSeriesImpl _readPackedImpl(PackedDataSource in)
        throws IOException, ClassNotFoundException
    {
        final int version = in.readInt();
        // A complemented version means the writer was given null.
        if( version == ~PACKED_FORM_VERSION ) return null;
        if( version != PACKED_FORM_VERSION ) throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
        
        // the hash is read back from the packed form rather than recomputed
        final TimeSeriesImpl impl = new TimeSeriesImpl();
        // Fields are assigned directly. No write checks or change notifications run, and whatever
        // the node set packer returns is stored without the setter's null-to-EMPTY rule.
        impl._pk = (TimeSeriesPK)TimeSeriesPK.PACKER.readPacked(in);
        impl._time0 = in.readLong();
        impl._time1 = in.readLong();
        impl._time2 = in.readLong();
        impl._symbol = (String)com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        impl._seriesName = (String)com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        impl._rawData = (String)com.sydatro.nio.StringPacker.INSTANCE.readPacked(in);
        impl._ageBracket = in.readLong();
        impl._allowedViewingNodes = (com.tallero.node.NodePKSet)com.tallero.node.NodePKSet.PACKER.readPacked(in);
        // The writer stores the cached hash, which is 0 if hashCode had not been called. A 0 makes
        // hashCode compute it on first use.
        impl._hash = in.readInt();
        
        impl._setLockingLevel(1);
        
        return impl;
    }
    static void _writePackedImpl(PackedDataSink out,
                                 TimeSeriesImpl obj)
        throws IOException
    {
        if( obj == null )
        {
            out.writeInt(~PACKED_FORM_VERSION);
        }
        else
        {
            out.writeInt(PACKED_FORM_VERSION);
            // The order and kinds here must match _readPackedImpl field for field. Times and the
            // age bracket go out through writeLong, not the packed longs used by writeExternal.
            TimeSeriesPK.PACKER.writePacked(out, obj._pk);
            out.writeLong(obj._time0);
            out.writeLong(obj._time1);
            out.writeLong(obj._time2);
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, obj._symbol);
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, obj._seriesName);
            com.sydatro.nio.StringPacker.INSTANCE.writePacked(out, obj._rawData);
            out.writeLong(obj._ageBracket);
            com.tallero.node.NodePKSet.PACKER.writePacked(out, obj._allowedViewingNodes);
            out.writeInt(obj._hash);
        }
    }

    /**
     *  Determine if the object is equal to some other object.
     */
    public boolean equals(Object obj)
    {
        if( obj == this ) return true;

        // important for obj == null
        if( obj == null || hashCode() != obj.hashCode() ) return false;

        return equalsImpl(obj);
    }
    /**
     *  Determine if the object is equal to some other object.  Should only be used when you know they have matching hashCode
     */
    private boolean equalsImpl(Object obj)
    {
        // This accepts any TimeSeries, not only this class, and compares through the getters, so
        // time2 and ageBracket make their read checks on both objects.
        if( !(obj instanceof TimeSeries) ) return false;
        TimeSeries that = (TimeSeries)obj;

        return same(this.getPK(), that.getPK())
            && this.getTime0() == that.getTime0()
            && this.getTime1() == that.getTime1()
            && this.getTime2() == that.getTime2()
            && same(this.getSymbol(), that.getSymbol())
            && same(this.getSeriesName(), that.getSeriesName())
            && same(this.getRawData(), that.getRawData())
            && this.getAgeBracket() == that.getAgeBracket()
            && same(this.getAllowedViewingNodes(), that.getAllowedViewingNodes())
            ;
    }

    /**
     *  Null-safe equality of two property values
     */
    private static boolean same(Object a, Object b)
    {
        // True when both are null, or when both are non-null and a.equals(b) holds.
        return a == b || (a != null && b != null && a.equals(b));
    }

    /**
     *  Return the hash code for this object
     */
    public int hashCode()
    {
        // The hash is cached in _hash, where 0 means not yet computed. hashCodeImpl never returns
        // 0.
        return _hash == 0 ? (_hash = hashCodeImpl()) : _hash;
    }
    
    private int hashCodeImpl()
    {
        // Each step is (hash * 29) ^ value, since * binds tighter than ^, and the accumulator is a
        // long. Int hash codes are sign-extended before the XOR. For example, with a null PK the
        // first step gives 222 * 29 ^ 0 = 6438.
        long hash = 222;
    
        TimeSeriesPK pk = getPK();
        hash = hash * 29 ^ (pk == null ? 0 : pk.hashCode());
        long time0 = getTime0();
        // This folds the 64-bit value into 32 bits the same way Long.hashCode does.
        hash = hash * 29 ^ (int)(time0 ^ (time0 >>> 32));
        long time1 = getTime1();
        hash = hash * 29 ^ (int)(time1 ^ (time1 >>> 32));
        long time2 = getTime2();
        hash = hash * 29 ^ (int)(time2 ^ (time2 >>> 32));
        String symbol = getSymbol();
        hash = hash * 29 ^ (symbol == null ? 0 : symbol.hashCode());
        String seriesName = getSeriesName();
        hash = hash * 29 ^ (seriesName == null ? 0 : seriesName.hashCode());
        String rawData = getRawData();
        hash = hash * 29 ^ (rawData == null ? 0 : rawData.hashCode());
        long ageBracket = getAgeBracket();
        hash = hash * 29 ^ (int)(ageBracket ^ (ageBracket >>> 32));
        com.tallero.node.NodePKSet allowedViewingNodes = getAllowedViewingNodes();
        hash = hash * 29 ^ (allowedViewingNodes == null ? 0 : allowedViewingNodes.hashCode());

        // This folds the high and low 32 bits of the accumulator into the int result.
        int result = (int)(hash >>> 32) ^ (int)hash;
        // zero marks a hash that has not been computed yet
        if( result == 0 ) result = 222;
        return result;
    }
    
    /**
     *  Return this object represented as an xml fragment
     */
    public String toString()
    {
        // The string form is this object's XML fragment.
        return XMLUtil.getXMLFragment(this);
    }
    
    /**
     *  Return the xml element name used for objects of this type when written to XML.
     */
    public String defaultElementName()
    {
        return "TimeSeries";
    }
    
    /**
     *  Write this object to the xml element.
     */
    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        encoder.encodeAsJavaBean(element, this);
    }
    
    /**
     *  Construct an object from xml.
     */
    public static Object decodeFromElement(DOMDecoder decoder, Element element)
    {
        return decoder.decodeAsJavaBean(element, TimeSeriesImpl.class);
    }
}
